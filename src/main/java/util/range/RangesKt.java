/*
 * Static int helpers max, min and rangeTo, each passing its arguments unchanged to the IntRanges
 * method of the same name.
 */
package util.range;

public abstract class RangesKt extends IntRanges {
    public static int max(int a, int b) {
        return IntRanges.max(a, b);
    }

    public static int min(int a, int b) {
        return IntRanges.min(a, b);
    }

    public static IntProgression rangeTo(int start, int endInclusive) {
        return IntRanges.rangeTo(start, endInclusive);
    }
}
