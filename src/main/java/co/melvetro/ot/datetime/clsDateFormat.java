/*
 * Wraps a date pattern string in one public field.
 */
package co.melvetro.ot.datetime;

public class clsDateFormat {
    public String format;
    public clsDateFormat(String aFormat)
    {
        format=aFormat;
    }
}
