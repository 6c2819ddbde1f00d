/*
 * Pairs a SecretItem with the sync outcome from SecretDatabase; getItemId reads the id of the item
 * passed in at construction.
 */
package app.secrets;

public class SyncResult {
    public enum SyncStatus {
        NEW,
        UPDATED,
        TARGET_IS_NEWER
    }

    private SecretItem item;
    private SyncStatus status;

    SyncResult(SecretItem item, SyncStatus status) {
        this.item = item;
        this.status = status;
    }

    public long getItemId() {
        return item.itemId;
    }

    public SyncStatus getStatus() {
        return status;
    }
}
