/*
 * Holds one survey participation record: submitter, versions, contact permission, map settings,
 * routes, date and id.
 */
package co.melvetro.api.phdsurvey;

import java.util.Date;

public class SurveyParticipation {
    public String aipVersion;
    public int appVersion;
    public boolean allowContact;
    public String mapSettings;
    public String routes;

    public Date date;

    public long userId;
    public String userEmail;

    public long id;
}
