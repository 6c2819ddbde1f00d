/*
 * Holds one secret record, built either from a list of imported strings by fromList or from stored
 * columns through the constructors. fromList picks the data class from the type code in position
 * 0. It then reads the modification time and categories from the positions just after that type's
 * own fields. Plain data given to the third constructor stays in memory until encrypt turns the
 * supplied data into bytes keyed by a non-zero itemId; after that, getPlainData returns null.
 */
package app.secrets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.crypto.CryptoProvider;
import app.support.ContactData;
import app.support.DiaryData;
import app.support.LinkData;
import app.support.LoginData;
import app.support.NoteData;
import app.support.PinData;
import app.support.SecretData;
import app.support.Timestamps;

/**
 * Represents one secret: its title, type, modification time, categories and its data,
 * held either in plain form or encrypted. e.g. Login, Note, Link, Pin, Diary, Contact
 */
public final class SecretItem implements Serializable {

  /**
   * These are the type codes that fromList's switch accepts; any other code makes it return null.
   */
  public final static String[] itemTypes = new String[]{"up", "pin", "note", "link", "contact", "diary"};

  final static String[] idColumns = new String[]{"_id"};

  public final static String[] baseColumns = new String[]{"_id", "title", "type", "modified", "categories"};

  public final static String[] childCountColumns = new String[]{"_id", "title", "type", "modified", "categories", "count_children"};

  public final static String[] secretColumns = new String[]{"_id", "title", "type", "modified", "categories", "encoded_secret"};

  public final static String[] typedColumns = new String[]{"_id", "type", "title", "encoded_secret", "modified", "categories"};

  public final static String[] idSecretColumns = new String[]{"_id", "encoded_secret"};

  final static String[] nullColumns = null;

  public long itemId;

  public String title;

  public String type;

  public long modified;

  public String categories;

  public byte[] encryptedData;

  private SecretData plainData;

  /**
   * Missing positions read as empty strings, so a short list still builds an item. For example,
   * ["note","Shopping","milk",time,"home"] gives NoteData("milk"), a time parsed from position 3
   * and categories "home". The result has itemId 0, so encrypt fails until an id is assigned.
   */
  public static SecretItem fromList(final List<String> list) {
    final String type = list.get(0);

    final String title = list.get(1);

    String vals1 = list.size() > 2 ? list.get(2) : "";

    String vals2 = list.size() > 3 ? list.get(3) : "";

    String vals3 = list.size() > 4 ? list.get(4) : "";

    String vals4 = list.size() > 5 ? list.get(5) : "";

    //Categories of login and pin entries
    String vals5 = list.size() > 6 ? list.get(6) : "";

    final SecretData secretData;

    final long modified;

    String categories = "";

    switch (type) {
      case "up":
        secretData = new LoginData(vals1, vals2, vals3);
        modified = Timestamps.parse(vals4);
        categories = vals5;
        break;

      case "pin":
        secretData = new PinData(vals1, vals2, vals3);
        modified = Timestamps.parse(vals4);
        categories = vals5;
        break;

      case "note":
        secretData = new NoteData(vals1);
        modified = Timestamps.parse(vals2);
        categories = vals3;
        break;

      case "diary":
        secretData = new DiaryData(vals1, vals2);
        modified = Timestamps.parse(vals3);
        categories = vals4;
        break;

      case "link":
        secretData = new LinkData(vals1);
        modified = Timestamps.parse(vals2);
        categories = vals3;
        break;

      case "contact":
        List<String> valList = new ArrayList<>();
        String column = null, value;
        int listPos = 2;
        // Reads column/value pairs while the column is a known contact column. It stops at the
        // first unknown entry, which is then taken as the time, or when fewer than two entries
        // remain. With six entries and one pair at positions 2 and 3, listPos ends at 4, the time
        // comes from 4 and categories from 5.
        while (listPos < list.size() - 1) {
          column = list.get(listPos);
          if (!ContactData.contactColumns.contains(column)) break;
          value = list.get(listPos + 1);
          valList.add(column);
          valList.add(value);
          listPos += 2;
        }
        String[] values = new String[valList.size()];
        valList.toArray(values);
        secretData = new ContactData(values);
        // Unlike the other types, a missing categories position here yields null rather than an
        // empty string.
        modified = Timestamps.parse(listPos < list.size() ? list.get(listPos++) : "");
        categories = listPos < list.size() ? list.get(listPos) : null;
        break;

      default:
        return null;
    }

    // Blank or whitespace-only categories become null, so each returned item has either null or
    // non-blank categories.
    categories = categories != null && categories.trim().length() == 0 ? null : categories;

    return new SecretItem(0, title, type, modified, categories, secretData);
  }

  /**
   * Creates an item without secret data.
   */
  public SecretItem(long itemId, String title, String type, long modified, String categories) {
    this.itemId = itemId;

    this.title = title;

    this.type = type;

    this.modified = modified;

    this.categories = categories;
  }

  /**
   * Used when the bytes are already encrypted; plainData stays null.
   */
  public SecretItem(long itemId, String title, String type, long modified, String categories, byte[] encryptedData) {
    this(itemId, title, type, modified, categories);

    this.encryptedData = encryptedData;
  }

  /**
   * Used for new or imported items whose data has not been encrypted yet; encryptedData stays null
   * until encrypt runs.
   */
  public SecretItem(long itemId, String title, String type, long modified, String categories, SecretData plainData) {
    this(itemId, title, type, modified, categories);

    this.plainData = plainData;
  }

  /**
   * The argument, not the field, is encoded, and the item id is part of the key, so encryption
   * must wait until the item has a stored id. Afterwards the held plain data is cleared whatever
   * was passed.
   */
  void encrypt(SecretData plainData) {
    if (this.itemId == 0) {
      throw new IllegalStateException(
          "SecretItem \"" + this.title + "\" has no id yet!");
    }

    if (plainData == null) {
      throw new IllegalStateException("Transient plain data is null!");
    }

    //encrypt plain data into binary, keyed by the item id
    this.encryptedData = CryptoProvider.encodeSecret(plainData, this.itemId);

    //Ensure this is discarded
    this.plainData = null;
  }

  SecretData getPlainData() {
    return plainData;
  }

  @Override
  public String toString() {
    return "SecretItem(" + this.itemId + " " + this.title + " " + this.type + ")";
  }
}
