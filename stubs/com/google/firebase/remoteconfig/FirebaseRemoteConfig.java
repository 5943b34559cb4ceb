// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not
// served by any registry this build uses): there is no remote side, so fetches bring nothing new
// and values come from the defaults the app sets from its XML resource.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    /** Texts Remote Config reads as true. */
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> defaults = new HashMap<>();
    /** The resource the defaults were last read from, so a repeated call does not read it again. */
    private int defaultsResource;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Nothing is ever fetched, so the fetch settings change nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Nothing is fetched: the only values are the defaults. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Completes with false, as no fetched values are waiting to be activated. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /**
     * Reads the defaults map from an XML resource: a defaultsMap of entry elements, each with a key
     * and a value element.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        synchronized (this) {
            // A repeated call for the resource read last completes at once without reading it
            // again, while Firebase reads the resource and sets the defaults on every call.
            if (resourceId == defaultsResource) return Tasks.forResult(null);
        }
        Map<String, String> read = new HashMap<>();
        try {
            // The XML is parsed on the calling thread, so the returned task is already complete,
            // while Firebase completes it later on its own executor.
            Context context = FirebaseApp.getInstance().getApplicationContext();
            try (XmlResourceParser xml = context.getResources().getXml(resourceId)) {
                String tag = null, key = null, value = null;
                for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = xml.getName();
                    } else if (event == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) key = xml.getText().trim();
                        else if ("value".equals(tag)) value = xml.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                        if ("entry".equals(xml.getName())) {
                            if (key != null && value != null) read.put(key, value);
                            key = null;
                            value = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
            defaultsResource = resourceId;
        }
        return Tasks.forResult(null);
    }

    /** The default for key; false when it has none. */
    public synchronized boolean getBoolean(String key) {
        String value = defaults.get(key);
        return value != null && TRUE.matcher(value).matches();
    }
}
