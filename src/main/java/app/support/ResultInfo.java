/*
 * Holds a result code with an optional value and message; EMPTY carries code 0.
 */
package app.support;

public class ResultInfo
{
    @SuppressWarnings("WeakerAccess")
    public static final ResultInfo EMPTY = new ResultInfo( 0 );

    private int code;
    private Object value;
    private String message;

    @SuppressWarnings("unused")
    private ResultInfo( int code )
    {
        this.code = code;
    }

    /** The result message */
    @SuppressWarnings("unused")
    public String getMessage()
    {
        return this.message;
    }

    /**
     * Is this result successful?
     *
     * @return true if result code is 0 (OK) or -99
     */
    public boolean isSuccess()
    {
        // Codes 0 and -99 both count as success; any other code, positive or negative, is a
        // failure.
        return this.code == 0 || this.code == -99;
    }

    @Override
    public String toString()
    {
        // Code 0 shows the value. Every other code shows the code and message, including -99,
        // which isSuccess still accepts.
        if ( code == 0 )
            return "ResultAndInfo(" + value + ")";
        return "ResultAndInfo(" + code + ", " + message + ")";
    }
}
