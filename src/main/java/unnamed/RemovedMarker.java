package unnamed;

/**
 * Stored as the next of a removed node: marks that node removed and holds its successor.
 */
public final class RemovedMarker {
    public final ListNode ref;

    public RemovedMarker(ListNode ref) {
        this.ref = ref;
    }
}
