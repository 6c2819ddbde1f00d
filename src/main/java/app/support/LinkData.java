package app.support;

/** A link, usually a URL (type "link"). */
public class LinkData extends SecretData
{
    private final String link;

    public LinkData( String link )
    {
        this.link = link;
    }

    /** Reads what serialize wrote; null if the text does not hold one field. */
    public static LinkData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length != 1 ) {
            return null;
        }
        return new LinkData( fields[0] );
    }

    public String getLink()
    {
        return link;
    }

    @Override
    public String getType()
    {
        return "link";
    }

    @Override
    public String[] getFields()
    {
        return new String[] { link };
    }
}
