/*
 * JSON shape of a NOTAM reply: a version and a map from ICAO code to items carrying issue date,
 * text and provider.
 */
package co.melvetro.api.notam;

import co.melvetro.api.APIHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class QueryByIcaoResponse extends APIHandler.VerifiedResponse {
    public int version;
    public HashMap<String, List<NotamItem>> data;

    public static class NotamItem{
        public Date issued;
        public String notam;
        public String provider;
    }
}
