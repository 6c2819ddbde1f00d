package app.support;

import java.text.DateFormat;
import java.util.Calendar;

/** A diary entry: a date and a text (type "diary"). The date is stored as epoch milliseconds. */
public class DiaryData extends SecretData
{
    /** The format in which the date of an entry is shown. */
    public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance( DateFormat.FULL );

    private final Calendar date;
    private final String text;

    public DiaryData( Calendar date, String text )
    {
        this.date = date;
        this.text = text;
    }

    /**
     * @param date   the date in epoch milliseconds, as getFields gives it; empty for no date
     * @throws NumberFormatException if the date is neither empty nor a number
     */
    public DiaryData( String date, String text )
    {
        this( toCalendar( date ), text );
    }

    private static Calendar toCalendar( String millis )
    {
        if ( millis == null || millis.length() == 0 ) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( Long.parseLong( millis ) );
        return calendar;
    }

    /** Reads what serialize wrote; null if the text does not hold a date and a text. */
    public static DiaryData parse( String text )
    {
        String[] fields = parseFields( text );
        if ( fields == null || fields.length != 2 ) {
            return null;
        }
        try {
            return new DiaryData( fields[0], fields[1] );
        }
        catch ( NumberFormatException e ) {
            return null;
        }
    }

    public Calendar getDate()
    {
        return date;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String getType()
    {
        return "diary";
    }

    @Override
    public String[] getFields()
    {
        return new String[] { date == null ? "" : String.valueOf( date.getTimeInMillis() ), text };
    }
}
