/*
 * Holds the three licenses that library entries refer to, each a fixed name plus a URL written
 * without scheme; the private constructor limits instances to these constants.
 */
package co.melvetro.ot.legal;

public class OpenSourceLicense {

    public static final OpenSourceLicense APACHE_V2 = new OpenSourceLicense("Apache License Version 2.0", "www.apache.org/licenses/LICENSE-2.0");
    public static final OpenSourceLicense BSD_2_CLAUSE = new OpenSourceLicense("2-clause BSD License", "opensource.org/licenses/BSD-2-Clause");
    public static final OpenSourceLicense MIT = new OpenSourceLicense("MIT License", "opensource.org/licenses/MIT");

    public final String name;
    public final String url;

    private OpenSourceLicense(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

}
