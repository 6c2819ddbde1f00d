package app.support;

import java.util.Arrays;
import java.util.List;

/** A contact: field ids and values in turn (type "contact"). */
public class ContactData extends SecretData
{
    /** Every field id of a contact, as in R.array.contact_field_ids. */
    public static final List<String> contactColumns = Arrays.asList(
        "email_private", "email_work", "mobile", "phone_private", "phone_work", "phone_fax", "web" );

    private final String[] fields;

    /**
     * @param fields   field id and value in turn, e.g. {"email_work", "a@b.c", "mobile", "123"}
     */
    public ContactData( String[] fields )
    {
        this.fields = fields;
    }

    /** Reads what serialize wrote; null if the text does not hold pairs of fields. */
    public static ContactData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length % 2 != 0 ) {
            return null;
        }
        return new ContactData( fields );
    }

    @Override
    public String getType()
    {
        return "contact";
    }

    @Override
    public String[] getFields()
    {
        return fields;
    }
}
