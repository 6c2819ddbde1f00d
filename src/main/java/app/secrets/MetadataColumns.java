package app.secrets;

/**
 * The columns of the metadata table.
 */
abstract class MetadataColumns {
    static final String[] columns = new String[]{"key", "value"};
}
