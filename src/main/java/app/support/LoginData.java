package app.support;

/** A login: user name, password and URL (type "up"). */
public class LoginData extends SecretData
{
    private final String user;
    private final String password;
    private final String url;

    public LoginData( String user, String password, String url )
    {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    /** Reads what serialize wrote; null if the text does not hold the three fields. */
    public static LoginData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length != 3 ) {
            return null;
        }
        return new LoginData( fields[0], fields[1], fields[2] );
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public String getType()
    {
        return "up";
    }

    @Override
    public String[] getFields()
    {
        return new String[] { user, password, url };
    }
}
