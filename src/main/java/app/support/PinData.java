package app.support;

/** A PIN with its PUK and a free text (type "pin"). */
public class PinData extends SecretData
{
    private final String pin;
    private final String puk;
    private final String info;

    public PinData( String pin, String puk, String info )
    {
        this.pin = pin;
        this.puk = puk;
        this.info = info;
    }

    /** Reads what serialize wrote; null if the text does not hold the three fields. */
    public static PinData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length != 3 ) {
            return null;
        }
        return new PinData( fields[0], fields[1], fields[2] );
    }

    public String getPin()
    {
        return pin;
    }

    public String getPuk()
    {
        return puk;
    }

    public String getInfo()
    {
        return info;
    }

    @Override
    public String getType()
    {
        return "pin";
    }

    @Override
    public String[] getFields()
    {
        return new String[] { pin, puk, info };
    }
}
