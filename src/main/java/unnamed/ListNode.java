package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a circular doubly-linked handler list. A new node links to itself. A node is removed
 * once its next holds a RemovedMarker; the successor then corrects its back link.
 */
public class ListNode {
    /** The next node, or a RemovedMarker once this node is removed. */
    public volatile Object next = this;
    public volatile ListNode prev = this;
    /** The marker a removed predecessor stores as its next, cached on this node for reuse. */
    public volatile RemovedMarker removedRef;

    public static final AtomicReferenceFieldUpdater<ListNode, Object> nextUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "next");
    public static final AtomicReferenceFieldUpdater<ListNode, RemovedMarker> removedRefUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ListNode.class, RemovedMarker.class, "removedRef");

    /**
     * Called on this node after its predecessor was marked removed: walks the back links past
     * removed nodes to the nearest live one, points that node's next at this node and makes it
     * this node's prev. Retries if the live node's next changed meanwhile.
     */
    public final void correctPrevious() {
        while (true) {
            ListNode live = prev;
            Object liveNext;
            while ((liveNext = live.next) instanceof RemovedMarker) {
                live = live.prev;
            }
            if (liveNext == this || nextUpdater.compareAndSet(live, liveNext, this)) {
                prev = live;
                return;
            }
        }
    }
}
