/*
 * Holds survey settings; each field starts empty (empty map, empty arrays, empty text) rather than
 * null.
 */
package co.melvetro.api.phdsurvey;

import java.util.HashMap;
import java.util.Map;

public class SurveySettings {
    public Map<String, Map<String,String>> messages = new HashMap<>();
    public String[] routesToPlan = new String[0];
    public String[] routesToRate = new String[0];
    public String surveyUrl = "";
}
