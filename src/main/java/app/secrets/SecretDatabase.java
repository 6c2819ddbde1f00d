/*
 * Stores encrypted secret items and key-check metadata in SQLite, one of two database files chosen
 * when opened. Callers write items through saveSecretItem, syncSecret, updateSecretItem and the
 * delete methods, and read them through list cursors or single-row lookups. New rows are inserted
 * first and encrypted only once their row id exists, then rewritten. A separate metadata table
 * holds the data model version, the key-check values and a failure counter. checkMigration
 * verifies the key against those values, and commitMigration re-encrypts every row and replaces
 * the check values inside one transaction.
 */
package app.secrets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.crypto.CryptoProvider;
import app.support.SecretData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecretDatabase extends SQLiteOpenHelper {

    /**
     * Written to the "version" metadata key by initDatabase and upgradeDataModel; it is separate
     * from the schema version 2 passed to the helper constructor.
     */
    public static int LATEST_VERSION = 2;

    /**
     * Value dataVersion takes once check data for the newer format has been stored or found.
     */
    public static int TARGET_VERSION = 3;

    /**
     * Static, so it is shared by every instance; checkMigration and completeMigration set it, and
     * checkMigration passes it to CryptoProvider.verifyKey.
     */
    public static int dataVersion = 3;

    public static SecretDatabase openDatabase(final Context context, boolean decoy) {
        return new SecretDatabase(context, decoy);
    }

    private SecretDatabase(Context context, boolean decoy) {
        // decoy selects between two separate database files.
        super(context, decoy ? "vendor_secretf.db" : "vendor_secrets.db", null, 2);
    }

    /**
     * Writes item into the row with the same title, type and categories if item is newer;
     * otherwise it inserts item as a new row. The result carries the status and the found row, or
     * null on failure.
     */
    private SyncResult syncSecretRow(SQLiteDatabase db, SecretItem item) {
        // A zero timestamp is rejected because the newer-or-older comparison below needs a real
        // value.
        if (item.modified == 0) {
            Log.e("secretsafefull.SIP", "SecretItem.sync: Failed to sync " + item.title + ": modified is null!");
            return null;
        }
        // Plain data is read before any row is written or encrypted, and the same copy feeds both
        // branches.
        SecretData plainData = item.getPlainData();
        final String selection;
        final String[] selArgs;
        // A null category leaves categories out of the filter, so such an item matches a row with
        // the same title and type in any category; only the first match is used.
        if (item.categories == null) {
            selection = "title=? AND type=?";
            selArgs = new String[]{item.title, item.type};
        } else {
            selection = "title=? AND categories=? AND type=?";
            selArgs = new String[]{item.title, item.categories, item.type};
        }
        SecretItem foundItem;
        try (Cursor c = db.query("secretitems", SecretItem.baseColumns,
                selection, selArgs,
                null, null, null)) {
            if (c.moveToFirst()) {
                foundItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories"))
                );
            } else {
                foundItem = null;
            }
        }
        if (foundItem != null) {
            Log.e("secretsafefull.SIP", "SecretItem.sync found: " + foundItem.modified + " " + new Timestamp(foundItem.modified));
            // Ties go to the stored row: both at 1000 gives TARGET_IS_NEWER and nothing is
            // written.
            if (foundItem.modified >= item.modified) {
                return new SyncResult(foundItem, SyncResult.SyncStatus.TARGET_IS_NEWER);
            }
            // The found row id must be set on item before encrypt runs, so the ciphertext matches
            // the row it is written to.
            item.itemId = foundItem.itemId;
            try {
                item.encrypt(plainData);
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "SecretItem.sync.createTheEncodedSecret failed!", e);
                return null;
            }
            ContentValues values = new ContentValues();
            values.put("encoded_secret", item.encryptedData);
            values.put("modified", item.modified);
            // Title and type are not written because they already matched the lookup.
            values.put("categories", item.categories);
            // Only the found row is written: the secret is encrypted for its row id alone.
            int rows = db.update("secretitems", values, "_id=?", new String[]{String.valueOf(item.itemId)});
            if (rows > 0) {
                return new SyncResult(foundItem, SyncResult.SyncStatus.UPDATED);
            } else {
                Log.e("secretsafefull.SIP", "SecretItem.sync: Update of row " + item.itemId + " " + item.title + " failed!");
                return null;
            }
        } else {
            // Inserts with the caller's timestamp, since modified is non-zero here, and sets
            // item.itemId for the encrypt call below.
            insertSecret(db, item);
            try {
                item.encrypt(plainData);
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "SecretItem.sync.createTheEncodedSecret failed!", e);
                // Removes the just-inserted row so no row without a valid secret is left behind.
                deleteSecret(db, item.itemId);
                return null;
            }
            try {
                SecretItem insertedItem = updateSecret(item);
                return new SyncResult(insertedItem, SyncResult.SyncStatus.NEW);
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "SecretItem.sync.updateSecret failed!", e);
                deleteSecret(db, item.itemId);
                return null;
            }
        }
    }

    /**
     * Writes each pending ciphertext to its row and clears it on the PendingSecret once written.
     * Any row count other than exactly one throws, which stops the loop. Inside commitMigration's
     * transaction this rolls back every row written so far.
     */
    private int updateAllSecrets(SQLiteDatabase db, ArrayList<PendingSecret> secrets) {
        int nrEntries = secrets.size();
        for (PendingSecret p : secrets) {
            try {
                ContentValues values = new ContentValues();
                values.put("encoded_secret", p.encryptedData);
                int rows = db.update("secretitems", values,
                        "_id=?", new String[]{String.valueOf(p.id)});
                if (rows == 1) {
                    p.encryptedData = null;
                } else {
                    Log.e("secretsafefull.SIP", "updateAll: Failed to update row " + p.id + " of " + nrEntries);
                    throw new SQLException("Failed to update row " + p.id + " of " + nrEntries);
                }
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "updateAll: Failed to update row " + p.id + " of " + nrEntries, e);
                throw e;
            }
        }
        return nrEntries;
    }

    /**
     * Only updates; if key has no row yet, zero rows change and nothing is stored, unlike
     * putMetaValue.
     */
    private void updateMetaValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.update("metadata", values, "key=?", new String[]{key});
    }

    /**
     * Overwrites only the encrypted blob of an existing row, using the helper's own writable
     * database rather than a passed handle. Throws when no row has that id.
     */
    private SecretItem updateSecret(SecretItem item) {
        if (item.itemId <= 0L) {
            throw new IllegalArgumentException("ID for updateSecret must be > 0!");
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("encoded_secret", item.encryptedData);
        int rows = db.update("secretitems", values,
                "_id=?", new String[]{String.valueOf(item.itemId)});
        if (rows <= 0) {
            Log.e("secretsafefull.SIP", "Failed to update row " + item.itemId);
            throw new SQLException("Failed to update row " + item.itemId);
        }
        return item;
    }

    /**
     * Runs the same lookup and timestamp comparison as syncSecretRow but writes nothing, so a
     * caller can preview what a sync would do. For NEW it returns the given item, not a stored
     * row.
     */
    private SyncResult checkSecretStatus(SQLiteDatabase db, SecretItem item) {
        final String selection;
        final String[] selArgs;
        if (item.categories == null) {
            selection = "title=? AND type=?";
            selArgs = new String[]{item.title, item.type};
        } else {
            selection = "title=? AND categories=? AND type=?";
            selArgs = new String[]{item.title, item.categories, item.type};
        }
        SecretItem foundItem;
        try (Cursor c = db.query("secretitems", SecretItem.baseColumns,
                selection, selArgs,
                null, null, null)) {
            if (c.moveToFirst()) {
                foundItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories"))
                );
            } else {
                foundItem = null;
            }
        }
        if (foundItem != null) {
            if (foundItem.modified >= item.modified) {
                return new SyncResult(foundItem, SyncResult.SyncStatus.TARGET_IS_NEWER);
            } else {
                return new SyncResult(foundItem, SyncResult.SyncStatus.UPDATED);
            }
        } else {
            return new SyncResult(item, SyncResult.SyncStatus.NEW);
        }
    }

    /**
     * Returns true only if a row with that id was removed; ids of zero or less throw before any
     * query.
     */
    private boolean deleteSecret(SQLiteDatabase db, long secretId) {
        if (secretId <= 0L) {
            throw new IllegalArgumentException("ID for delete must be >= 0!");
        }
        int deleted = db.delete("secretitems", "_id=?", new String[]{String.valueOf(secretId)});
        return deleted > 0;
    }

    /**
     * A failed query, for example when the metadata table is missing, returns null like a missing
     * key, so callers cannot tell the two apart.
     */
    private String getMetaValue(SQLiteDatabase db, String key) {
        Cursor c;
        try {
            c = db.query("metadata", MetadataColumns.columns, "key=?", new String[]{key},
                    null, null, null);
        } catch (SQLiteException e) {
            Log.e("secretsafefull.SIP", "getMetaValue: key=" + key + " failed", e);
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndexOrThrow("value"));
        } finally {
            c.close();
        }
    }

    /**
     * Drops both tables before creating them so that initDatabase can call this method to wipe
     * existing data, not only on first creation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("secretsafefull.SIP", "SecretItemProvider.onCreate");
        db.execSQL("DROP TABLE IF EXISTS metadata");
        db.execSQL("DROP TABLE IF EXISTS secretitems");
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY,value TEXT);");
        db.execSQL("CREATE TABLE secretitems (_id INTEGER PRIMARY KEY,title TEXT,type TEXT,encoded_secret BLOB,modified INTEGER,categories TEXT);");
    }

    /**
     * Only logs; no schema change runs on a version change. Column changes are made by
     * upgradeDataModel instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("secretsafefull.SIP", "Upgrade for SQLLite version from " + oldVersion + " to " + newVersion + " requested!");
    }

    /**
     * Inserts title, type, timestamp, categories and, when present, the blob, then stores the new
     * row id on item. A zero timestamp becomes the current time. A negative or zero row id from
     * insert throws SQLException.
     */
    private SecretItem insertSecret(SQLiteDatabase db, SecretItem item) {
        if (db == null) {
            db = getWritableDatabase();
        }
        if (item.modified == 0) {
            item.modified = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("type", item.type);
        values.put("modified", item.modified);
        values.put("categories", item.categories);
        if (item.encryptedData != null) {
            values.put("encoded_secret", item.encryptedData);
        }
        // "title" is the null column hack, which lets the insert go through even if every value is
        // null.
        long rowId = db.insert("secretitems", "title", values);
        if (rowId <= 0) {
            Log.e("secretsafefull.SIP", "Failed to insert row into secretitems");
            throw new SQLException("Failed to insert row into secretitems");
        }
        item.itemId = rowId;
        return item;
    }

    /**
     * Own transaction; when called inside an open transaction, such as commitMigration's, it nests
     * into it.
     */
    private void deleteMetaValue(SQLiteDatabase db, String key) {
        db.beginTransaction();
        try {
            db.delete("metadata", "key=?", new String[]{key});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Items that already carry encrypted data are inserted as they are. Otherwise the row is
     * inserted empty, encrypted with its new id, and rewritten. Returns null after deleting the
     * row if either later step fails.
     */
    private SecretItem saveSecret(SQLiteDatabase db, SecretItem item) {
        if (item.encryptedData == null) {
            SecretData plainData = item.getPlainData();
            // 1. Insert without data to get the row id
            insertSecret(db, item);
            try {
                // 2. Encrypt the data now that the row id is set
                item.encrypt(plainData);
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "SecretItem.createTheEncodedSecret failed!", e);
                deleteSecret(db, item.itemId);
                return null;
            }
            try {
                return updateSecret(item);
            } catch (Exception e) {
                Log.e("secretsafefull.SIP", "SecretItem.updateSecret failed!", e);
                deleteSecret(db, item.itemId);
                return null;
            }
        } else {
            return insertSecret(db, item);
        }
    }

    /**
     * Reads and then inserts or updates inside one transaction, so the existence check and the
     * write happen together. When nested in an outer transaction, the outer one decides the
     * commit.
     */
    private void putMetaValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.beginTransaction();
        try {
            String existingValue = getMetaValue(db, key);
            if (existingValue == null) {
                db.insert("metadata", "key", values);
            } else {
                db.update("metadata", values, "key=?", new String[]{key});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the new check values under the newer keys and resets the failure count before
     * removing the older keys. If anything throws first, the older keys are still present.
     */
    private void completeMigration(SQLiteDatabase db, String[] checkDecryptionData) {
        String c_new_value = checkDecryptionData[0];
        String r_new_value = checkDecryptionData[1];
        putMetaValue(db, "c_new3", c_new_value);
        putMetaValue(db, "r_new3", r_new_value);
        putMetaValue(db, "failures", "0");
        deleteMetaValue(db, "c_new");
        deleteMetaValue(db, "r_new");
        dataVersion = TARGET_VERSION;
    }

    /**
     * Returns a cursor the caller must close; where is used as raw SQL with no bound arguments. An
     * empty or null sort order becomes case-insensitive ascending title.
     */
    public Cursor queryItems(String[] projection,
                             String where,
                             String sortOrder) {
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "title COLLATE NOCASE ASC";
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = getReadableDatabase();
        return db.query("secretitems",
                projection, where,
                null, null, null,
                orderBy);
    }

    public SecretItem saveSecretItem(SecretItem secret) {
        SQLiteDatabase db = getWritableDatabase();
        return saveSecret(db, secret);
    }

    private Cursor queryCategories() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts items per non-null category, aliased as _id and ordered by it; getCategories
        // reads the columns by position.
        String sql = "SELECT categories AS _id, count(*) as count FROM secretitems WHERE categories IS NOT NULL GROUP BY categories ORDER BY _id";
        return db.rawQuery(sql, null);
    }

    /**
     * Returns how many rows moved; from must match exactly. A null to makes the items
     * uncategorized, since the list cursors treat categories IS NULL as uncategorized.
     */
    public int renameCategory(String from, String to) {
        ContentValues values = new ContentValues();
        values.put("categories", to);
        SQLiteDatabase db = getWritableDatabase();
        return db.update("secretitems", values,
                "categories=?", new String[]{from});
    }

    /**
     * Always replaces the caller's timestamp with the current time, then writes title, blob,
     * timestamp and categories but not type. Throws if the id is not positive or no row matches.
     */
    public SecretItem updateSecretItem(SecretItem item) {
        if (item.itemId <= 0L) {
            throw new IllegalArgumentException("ID for update must be > 0!");
        }
        item.modified = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("encoded_secret", item.encryptedData);
        values.put("modified", item.modified);
        values.put("categories", item.categories);
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.update("secretitems", values,
                "_id=?", new String[]{String.valueOf(item.itemId)});
        if (rows <= 0) {
            Log.e("secretsafefull.SIP", "Failed to update row " + item.itemId);
            throw new SQLException("Failed to update row " + item.itemId);
        }
        return item;
    }

    /**
     * Re-encrypted rows and the new check metadata commit together. If updateAllSecrets or
     * completeMigration throws, setTransactionSuccessful is skipped, everything rolls back, and
     * the exception reaches the caller. Returns the number of secrets passed in.
     */
    public int commitMigration(ArrayList<PendingSecret> secrets, String[] checkDecryptionData) {
        SQLiteDatabase db = getWritableDatabase();
        int nrEntries;
        db.beginTransaction();
        try {
            nrEntries = updateAllSecrets(db, secrets);
            completeMigration(db, checkDecryptionData);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return nrEntries;
    }

    /**
     * oldVersion is only logged. The work is the same from any starting version.
     */
    public void upgradeDataModel(int oldVersion) {
        Log.i("secretsafefull.SIP", "Upgrading data model version from " + oldVersion + " to " + LATEST_VERSION);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try {
                // Probes for the categories column; the query fails if it is missing, and only
                // then is the column added. Running this twice is therefore harmless.
                db.execSQL("SELECT categories FROM secretitems LIMIT 1");
            } catch (SQLException e1) {
                db.execSQL("ALTER TABLE secretitems ADD COLUMN categories TEXT");
                Log.i("secretsafefull.SIP", "Table secretitems altered successfully.");
            }
            // updateMetaValue only changes an existing "version" row, so a database without one
            // keeps reading as -1 from getDataModelVersion.
            updateMetaValue(db, "version", Integer.toString(LATEST_VERSION));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Returns the previous failure count on success, -1 if the check data is missing, else -(failures + 2).
    public int checkMigration() {
        SQLiteDatabase db = getReadableDatabase();
        String c_new_value, r_new_value;
        c_new_value = getMetaValue(db, "c_new3");
        // If c_new3 is missing, this is version 2 data checked against c_new and r_new. If c_new3
        // is present, it is version 3 data.
        if (c_new_value == null) {
            dataVersion = 2;
            c_new_value = getMetaValue(db, "c_new");
            if (c_new_value == null) {
                Log.e("secretsafefull.SIP", "c_new not found!");
                return -1;
            }
            r_new_value = getMetaValue(db, "r_new");
            if (r_new_value == null) {
                Log.e("secretsafefull.SIP", "c_new not found!");
                return -1;
            }
        } else {
            dataVersion = TARGET_VERSION;
            r_new_value = getMetaValue(db, "r_new3");
            if (r_new_value == null) {
                Log.e("secretsafefull.SIP", "r_new3 not found!");
                return -1;
            }
        }
        // The stored values and the format version chosen above decide how
        // CryptoProvider.verifyKey checks the key.
        boolean checkSuccessful = CryptoProvider.verifyKey(c_new_value, r_new_value, dataVersion);

        String failuresString = getMetaValue(db, "failures");
        // A missing or unparsable counter counts as zero.
        if (failuresString == null) {
            failuresString = "0";
        }
        int failuresInt;
        try {
            failuresInt = Integer.parseInt(failuresString);
        } catch (NumberFormatException e) {
            failuresInt = 0;
        }
        int returnValue;
        if (checkSuccessful) {
            putMetaValue(db, "failures", "0");
            returnValue = failuresInt;
        } else {
            putMetaValue(db, "failures", Integer.toString(failuresInt + 1));
            // With 3 stored failures, a failed check stores 4 and returns -5. Adding 2 keeps the
            // result below -1, so it never collides with the missing-data code or with a success
            // value.
            returnValue = -(failuresInt + 2);
        }
        return returnValue;
    }

    /**
     * Entry point for syncSecretRow. A null result means the item was rejected or a write failed.
     */
    public SyncResult syncSecret(SecretItem item) {
        SQLiteDatabase db = getWritableDatabase();
        return syncSecretRow(db, item);
    }

    public SyncResult checkSecret(SecretItem item) {
        SQLiteDatabase db = getWritableDatabase();
        return checkSecretStatus(db, item);
    }

    /**
     * Repeats deleteSecret's id check so an invalid id throws before a database handle is opened.
     */
    public boolean deleteSecretItem(long secretId) {
        if (secretId <= 0L) {
            throw new IllegalArgumentException("ID for delete must be >= 0!");
        }
        SQLiteDatabase db = getWritableDatabase();
        return deleteSecret(db, secretId);
    }

    /**
     * Clears every item but keeps metadata, so the key-check values and version survive.
     */
    public void deleteAllSecrets() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM secretitems");
    }

    /**
     * Nothing here recreates the tables; the helper does not call onCreate again for an existing
     * file, so initDatabase must run before further use.
     */
    public void dropTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS secretitems");
        db.execSQL("DROP TABLE IF EXISTS metadata");
    }

    /**
     * Unlike getSecretItem, also reads the encoded_secret blob, so SecretItem.nullColumns must
     * include that column or getColumnIndexOrThrow throws. Returns null when no row has the id.
     */
    public SecretItem getSecretWithData(long secretId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("secretitems", SecretItem.nullColumns,
                "_id=?", new String[]{String.valueOf(secretId)},
                null, null, null)) {
            if (c.moveToFirst()) {
                return new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories")),
                        c.getBlob(c.getColumnIndexOrThrow("encoded_secret"))
                );
            }
        }
        return null;
    }

    /**
     * Reads the base columns only, leaving out the blob; returns null when no row has the id.
     */
    public SecretItem getSecretItem(long secretId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("secretitems", SecretItem.baseColumns,
                "_id=?", new String[]{String.valueOf(secretId)},
                null, null, null)) {
            if (c.moveToFirst()) {
                return new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories"))
                );
            }
        }
        return null;
    }

    public Cursor getSecretListCursor(boolean withSecret,
                                      String where,
                                      String sortOrder) {
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "title COLLATE NOCASE ASC";
        } else {
            orderBy = sortOrder;
        }
        // Both halves of the union must have eight columns in the same order. The NULL
        // placeholders stand in for categories and, when withSecret is false, for the blob.
        // Category rows get _id -1 and their item count in count_children, while item rows get
        // count_children -1. new_order 0 versus 1 sorts category rows before items, and the
        // caller's order applies within each group.
        String secretSelect;
        if (withSecret) {
            secretSelect = "SELECT _id,title,type,modified," +
                    "NULL," +   // no categories
                    "encoded_secret," +
                    "-1 AS count_children," +
                    "1 AS new_order" +
                    " FROM secretitems WHERE categories IS NULL";
        } else {
            secretSelect = "SELECT _id,title,type,modified," +
                    "NULL," +   // no categories
                    "NULL," +   // no secret
                    "-1 AS count_children," +
                    "1 AS new_order" +
                    " FROM secretitems WHERE categories IS NULL";
        }
        // Categories become one row each, followed by the uncategorized items.
        SQLiteDatabase db = getReadableDatabase();
        // where is pasted as raw SQL into both halves, so the category counts only include items
        // that match it.
        if (where != null) {
            final String rawQuery = "SELECT -1 AS _id, categories AS title, 'category' AS type, 0 as modified, NULL, NULL, count(*) AS count_children, 0 AS new_order FROM secretitems WHERE categories IS NOT NULL AND " + where + " GROUP BY categories UNION " +
                    secretSelect + " AND " + where + " ORDER BY new_order ASC" + ", " + orderBy;
            return db.rawQuery(rawQuery, null);
        } else {
            final String rawQuery = "SELECT -1 AS _id, categories AS title, 'category' AS type, 0 as modified, NULL, NULL, count(*) AS count_children, 0 AS new_order FROM secretitems WHERE categories IS NOT NULL GROUP BY categories UNION " +
                    secretSelect + " ORDER BY new_order ASC" + ", " + orderBy;
            return db.rawQuery(rawQuery, null);
        }
    }

    /**
     * Rebuilds both tables from scratch in one transaction, then writes the version, the check
     * data and the given items. A null return from saveSecret for one item does not stop the
     * others or the commit.
     */
    public void initDatabase(String[] checkDecryptionData, SecretItem[] items) {
        Log.d("secretsafefull.SIP", "SecretSafe.initDatabase");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            onCreate(db);
            putMetaValue(db, "version", Integer.toString(LATEST_VERSION));
            completeMigration(db, checkDecryptionData);
            if (items != null) {
                for (SecretItem item : items) {
                    saveSecret(db, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads category and count by position from queryCategories; the list is empty when no item
     * has a category.
     */
    public List<CategoryCount> getCategories() {
        List<CategoryCount> result = new ArrayList<>(10);
        try (Cursor c = queryCategories()) {
            if (c.moveToFirst()) {
                do {
                    String category = c.getString(0);
                    int count = c.getInt(1);
                    result.add(new CategoryCount(category, count));
                } while (c.moveToNext());
            }
        }
        return result;
    }

    /**
     * Reads the id from column 0 of SecretItem.idColumns, so that set must list _id first.
     */
    public Set<Long> getAllIds() {
        SQLiteDatabase db = getReadableDatabase();
        Set<Long> result = new HashSet<>();
        try (Cursor c = db.query("secretitems", SecretItem.idColumns,
                null, null,
                null, null, null)) {
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    result.add(id);
                } while (c.moveToNext());
            }
        }
        return result;
    }

    /**
     * Returns -1 both when the key is missing and when its value is not an integer.
     */
    public int getDataModelVersion() {
        Log.d("secretsafefull.SIP", "getDataModelVersion");
        SQLiteDatabase db = getReadableDatabase();
        String versionString = getMetaValue(db, "version");
        if (versionString == null) {
            return -1;
        }
        int versionInt = -1;
        try {
            versionInt = Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            Log.e("secretsafefull.SIP", "getDataModelVersion versionString=" + versionString + " cannot be parsed!");
        }
        Log.d("secretsafefull.SIP", "getDataModelVersion ret=" + versionInt);
        return versionInt;
    }

    /**
     * Returns the number of item rows, or -1 if the count query yields no row.
     */
    public int countSecrets() {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM secretitems", null)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return -1;
            }
        }
    }
}
