/*
 * Stand-in for Firebase Remote Config (its dependencies are not served). Defaults come from an XML
 * resource in Remote Config's defaults format (<defaultsMap><entry><key/><value/></entry>...). No
 * remote config server is reachable here: a fetch fails, so nothing is activated and the defaults
 * are in force.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig s_instance = null;

    private final FirebaseApp m_app;
    private final Map<String, String> m_defaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        m_app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (s_instance == null || s_instance.m_app != app) {
            s_instance = new FirebaseRemoteConfig(app);
        }
        return s_instance;
    }

    /**
     * Unlike Remote Config, the XML is parsed on the calling thread, and the task is already
     * complete when returned. A parse error gives a failed task and keeps the earlier defaults.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = m_app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) {
                        key = parser.getText().trim();
                    } else if (tag.equals("value") && key != null) {
                        defaults.put(key, parser.getText().trim());
                        key = null;
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            m_defaults.clear();
            m_defaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("No remote config server is reachable"));
    }

    private synchronized String getValue(String key) {
        return m_defaults.get(key);
    }

    /**
     * Only "true", in any case, counts as true here, while Remote Config also takes values such as
     * "1" or "yes".
     */
    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(getValue(key));
    }

    public long getLong(String key) {
        String value = getValue(key);
        try {
            return (value != null) ? Long.parseLong(value) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
