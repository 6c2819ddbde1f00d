/*
 * Yields start, start+step and so on up to end as primitive ints. The constructor marks the
 * iterator empty when step and direction disagree, for example start 5, end 2, step 1; nextInt
 * then throws. The last element is recognized only by equality with m_Last, so end must be start
 * plus a whole multiple of step. Returning that element clears m_HasNextElement.
 */
package util.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    private final int m_Step;
    private final int m_Last;
    private boolean m_HasNextElement;
    private int m_Next;

    public IntRangeIterator(int start, int end, int step) {
        m_Step = step;
        m_Last = end;
        boolean hasElements = true;
        if (step > 0) {
            if (start > end) {
                hasElements = false;
            }
        } else if (start < end) {
            hasElements = false;
        }
        m_HasNextElement = hasElements;
        m_Next = !hasElements ? end : start;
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
            m_Next = m_Step + v;
        }
        return v;
    }

    @Override
    public boolean hasNext() {
        return m_HasNextElement;
    }
}
