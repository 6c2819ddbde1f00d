package util.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * Yields start, start+step, ... up to end inclusive; e.g. (1, 7, 3) gives 1, 4, 7. Iteration stops
 * only when a value equals end, so end must be reachable in whole steps.
 */
public final class IntRangeIterator extends IntIterator {
    private final int m_Value;
    private final int m_Last;
    private boolean m_HasNextElement;
    private int m_Next;

    public IntRangeIterator(int start, int end, int step) {
        m_Value = step;
        m_Last = end;
        boolean z = true;
        if (step > 0) {
            if (start > end) {
                z = false;
            }
        } else if (start < end) {
            z = false;
        }
        m_HasNextElement = z;
        // An empty range parks m_Next on end, so the first nextInt throws.
        m_Next = !z ? end : start;
    }

    @Override
    public int nextInt() {
        int v = m_Next;
        if (v == m_Last) {
            if (!m_HasNextElement) {
                throw new NoSuchElementException();
            }
            m_HasNextElement = false;
        } else {
            m_Next = m_Value + v;
        }
        return v;
    }

    @Override
    public boolean hasNext() {
        return m_HasNextElement;
    }
}
