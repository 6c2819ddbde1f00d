package app.support;

/** A free text note (type "note"). */
public class NoteData extends SecretData
{
    private final String note;

    public NoteData( String note )
    {
        this.note = note;
    }

    /** Reads what serialize wrote; null if the text does not hold one field. */
    public static NoteData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length != 1 ) {
            return null;
        }
        return new NoteData( fields[0] );
    }

    public String getNote()
    {
        return note;
    }

    @Override
    public String getType()
    {
        return "note";
    }

    @Override
    public String[] getFields()
    {
        return new String[] { note };
    }
}
