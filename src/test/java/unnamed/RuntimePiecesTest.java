/*
 * Unit tests of small runtime pieces. They cover removing a completion node from a job's state,
 * either as the only state or from a circular list, and storing a resume result while setting the
 * top flag bit. They also check registry lookup through a loader class, cloning that keeps the
 * same reference handle, and equality of MediaSelectionOptions. Registry lookups use static
 * fields, so resetRegistry clears them after each test to keep results from leaking between tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class RuntimePiecesTest {
    /**
     * A minimal node bound to a given job that never reports completion and ignores cancellation.
     */
    static final class Node extends JobCompletionNode {
        Node(JobState job) {
            this.job = job;
        }

        @Override
        public boolean isCompleted() {
            return false;
        }

        @Override
        public void onCancelled(Throwable th) {
        }
    }

    /**
     * The class registryClass points to. Its getEmptyRegistry returns one fixed holder, which the
     * lookup is expected to return.
     */
    public static final class Loader {
        static final RegistryHolder REGISTRY = new RegistryHolder();

        public static RegistryHolder getEmptyRegistry() {
            return REGISTRY;
        }
    }

    @After
    public void resetRegistry() {
        RegistryLoader.registryClass = null;
        RegistryHolder.instance = null;
    }

    @Test
    public void disposeOfSingleNodeState() {
        JobState job = new JobState();
        Node node = new Node(job);
        job.state = node;
        // A node that is the job's whole state is disposed by replacing that state with
        // EMPTY_STATE.
        node.dispose();
        assertSame(AppUtils.EMPTY_STATE, job.state);

        Node other = new Node(job);
        job.state = other;
        // Once the job's state is another node, disposing the old node leaves that state alone.
        node.dispose();
        assertSame(other, job.state);
    }

    @Test
    public void disposeUnlinksNodeFromList() {
        JobState job = new JobState();
        Callbacks head = new Callbacks();
        Node a = new Node(job);
        Node b = new Node(job);
        ListNode[] ring = {head, a, b};
        // Links head, a and b into a circular doubly linked ring: head → a → b → head.
        for (int i = 0; i < ring.length; i++) {
            ring[i].next = ring[(i + 1) % ring.length];
            ring[(i + 1) % ring.length].prev = ring[i];
        }
        job.state = head;
        a.dispose();
        assertSame(head, job.state);
        assertSame(b, head.next);
        assertSame(head, b.prev);
        // After unlinking, a.next holds a RemovedMarker pointing at b, and b.removedRef is that
        // same marker.
        assertSame(b, ((RemovedMarker) a.next).ref);
        assertSame(a.next, b.removedRef);
    }

    @Test
    public void resumeWithStoresResultSetsTopBitAndDispatches() {
        ResumeState[] seen = new ResumeState[1];
        ResumeState state = new ResumeState((context, s) -> {
            seen[0] = s;
            return "done";
        }, null);
        state.flags = 5;
        // resumeWith returns whatever the dispatch function returns, and passes it the state
        // itself.
        assertEquals("done", state.resumeWith("value"));
        assertSame(state, seen[0]);
        assertEquals("value", state.result);
        // Flags 5 become MIN_VALUE | 5: the top bit is set and the low bits are kept.
        assertEquals(Integer.MIN_VALUE | 5, state.flags);
    }

    @Test
    public void registryWithoutLoaderIsEmptyAndCached() {
        assertSame(RegistryHolder.EMPTY_INSTANCE, RegistryHolder.getInstance());
        RegistryLoader.registryClass = Loader.class;
        // The empty result from the first lookup is cached, so setting a loader afterwards does
        // not change it.
        assertSame(RegistryHolder.EMPTY_INSTANCE, RegistryHolder.getInstance());
    }

    @Test
    public void registryComesFromLoader() {
        RegistryLoader.registryClass = Loader.class;
        assertSame(Loader.REGISTRY, RegistryHolder.getInstance());
    }

    @Test
    public void cloneCopiesOverSameHandle() {
        CloneableReference ref = new CloneableReference(new ReferenceHandle());
        Object copy = ref.clone();
        assertNotSame(ref, copy);
        assertSame(CloneableReference.class, copy.getClass());
        // The clone is a new object of the same class that shares the original's reference handle.
        assertSame(ref.getReference(), ((CloneableReference) copy).getReference());
    }

    @Test
    public void mediaSelectionOptionsEqualityHashAndText() {
        ImageSelection image = new ImageSelection();
        MediaSelectionOptions options = new MediaSelectionOptions(image);
        MediaSelectionOptions same = new MediaSelectionOptions(image);
        assertEquals(options, same);
        assertEquals(options.hashCode(), same.hashCode());
        // Options built on a different ImageSelection object are not equal.
        assertNotEquals(options, new MediaSelectionOptions(new ImageSelection()));
        assertNotEquals(options, null);
        assertNotEquals(options, "options");
        assertEquals("MediaSelectionOptions(imageSelectionOptions=" + image + ")",
                options.toString());
    }
}
