package util.range;

import kotlin.collections.IntIterator;

/**
 * The ints from start towards endInclusive in steps of step. The last element is the last one
 * reached in whole steps, e.g. (1, 8, 3) holds 1, 4, 7.
 */
public class IntProgression implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.step = step;
        if (step > 0 && start < endInclusive) {
            last = endInclusive - (int) (((long) endInclusive - start) % step);
        } else if (step < 0 && start > endInclusive) {
            last = endInclusive + (int) (((long) start - endInclusive) % -(long) step);
        } else {
            last = endInclusive;
        }
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public IntIterator iterator() {
        return new IntRangeIterator(first, last, step);
    }
}
