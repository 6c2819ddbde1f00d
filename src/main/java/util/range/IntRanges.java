/*
 * Static int helpers: the larger and smaller of two ints, and an inclusive range as an IntRange.
 */
package util.range;

public abstract class IntRanges {
    public static int max(int a, int b) {
        return a < b ? b : a;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    public static IntProgression rangeTo(int start, int endInclusive) {
        return new IntRange(start, endInclusive);
    }
}
