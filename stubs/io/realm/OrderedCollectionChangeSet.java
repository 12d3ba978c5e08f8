// Stand-in for Realm's OrderedCollectionChangeSet (io.realm): what one committed transaction did
// to live RealmResults. Deletions use the old positions, insertions and changes the new ones.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A final class here, where Realm declares OrderedCollectionChangeSet as an interface.
 */
public final class OrderedCollectionChangeSet {

    public enum State {
        INITIAL,
        UPDATE,
        ERROR
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            return "startIndex: " + startIndex + " length: " + length;
        }
    }

    private final State state;
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    public State getState() {
        return state;
    }

    public int[] getInsertions() {
        return insertions.clone();
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }

    /** Runs of consecutive positions (the array is sorted ascending) as ranges. */
    private static Range[] ranges(int[] sorted) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < sorted.length) {
            int j = i + 1;
            while (j < sorted.length && sorted[j] == sorted[j - 1] + 1) {
                j++;
            }
            ranges.add(new Range(sorted[i], j - i));
            i = j;
        }
        return ranges.toArray(new Range[0]);
    }

    @Override
    public String toString() {
        return "OrderedCollectionChangeSet{state=" + state
                + ", deletions=" + Arrays.toString(deletions)
                + ", insertions=" + Arrays.toString(insertions)
                + ", changes=" + Arrays.toString(changes) + "}";
    }
}
