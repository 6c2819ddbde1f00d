package app.support;

import java.io.Serializable;
import java.util.List;

/**
 * The decrypted data of one secret. It is stored as one CSV line of its fields, each in double
 * quotes (see TextUtil.quoteCsv), and travels between activities as an intent extra.
 */
public abstract class SecretData implements Serializable
{
    /** The type id of the secret: "up", "pin", "note", "link", "diary" or "contact". */
    public abstract String getType();

    /** The type's fields in CSV order. */
    public abstract String[] getFields();

    /** The fields as one CSV line, which the type's parse reads back. */
    public String serialize()
    {
        StringBuilder line = new StringBuilder();
        for ( String field : getFields() ) {
            if ( line.length() > 0 ) {
                line.append( ',' );
            }
            line.append( TextUtil.quoteCsv( field ) );
        }
        return line.toString();
    }

    /**
     * Reads the fields of a serialized line.
     *
     * @param text   the line written by serialize
     * @return the fields, or null for null text; an empty text has no fields
     */
    static String[] parseFields( final String text )
    {
        if ( text == null ) {
            return null;
        }
        if ( text.length() == 0 ) {
            return new String[0];
        }
        final List<String> fields = TextUtil.parseCsvLine( text );
        return fields.toArray( new String[0] );
    }
}
