package com.draridor.abdulkadirsehitoglu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds and playlists carry: RFC 822 as in RSS, ISO 8601 dates, or a bare year.
 */
public final class DateParser
{
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser()
    {
    }

    /**
     * Never null: text that matches no format gives the epoch, so callers can always format it.
     */
    public static Date parse(String text)
    {
        if (text != null)
        {
            for (String format : FORMATS)
            {
                try
                {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException e)
                {
                    // try the next format
                }
            }
        }
        return new Date(0);
    }
}
