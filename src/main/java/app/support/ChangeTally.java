/*
 * Mutable counters for added, removed and skipped items, plus a limit and a lock flag, all set
 * through the constructor and public fields.
 */
package app.support;

public class ChangeTally
{
    public int added;
    public int removed;
    public int skipped;
    public int limit;
    public boolean locked;

    @SuppressWarnings("WeakerAccess")
    public ChangeTally( int limit )
    {
        this.added = 0;
        this.removed = 0;
        this.skipped = 0;
        this.limit = limit;
        this.locked = false;
    }

    @SuppressWarnings("unused")
    public int changeCount()
    {
        // Skipped items are not counted as changes.
        return this.added + this.removed;
    }
}
