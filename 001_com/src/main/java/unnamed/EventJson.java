/*
 * Builds JSON payloads for activity lifecycle events and passes events to one of two Analytics
 * instances. buildActivityEvent starts from the extras converted by toJsonObject, then adds the
 * activity name. It adds the duration only in the pause state. JSON errors are logged rather than
 * thrown, so callers may get a partly filled object.
 */
package unnamed;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventJson {
    public static JSONObject buildActivityEvent(String activityName, long duration, LinkedHashMap<String, String> extras, String eventState) {
        JSONObject json = (extras == null) ? new JSONObject() : toJsonObject(extras);
        try {
            // Calling equals on the constant also treats a null eventState as not paused.
            if ("OnPause".equals(eventState)) {
                json.put("_event_duration", duration);
            }
            json.put("_activity_name", activityName);
        } catch (JSONException e) {
            ErrorLogger.logJsonError();
        }
        return json;
    }

    public static JSONObject toJsonObject(LinkedHashMap<String, String> extras) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            try {
                // Entries with null or empty keys are skipped.
                if (!TextUtils.isEmpty(entry.getKey())) {
                    json.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                ErrorLogger.logJsonError();
            }
        }
        return json;
    }

    public static void reportToPrimary(TaskRunnable event) {
        Analytics analytics = Analytics.getPrimary();
        if (analytics != null) {
            analytics.report(event);
        } else {
            ErrorLogger.logNotInitialized();
        }
    }

    public static void reportToSecondary(TaskRunnable event) {
        Analytics analytics = Analytics.getSecondary();
        if (analytics != null) {
            analytics.report(event);
        } else {
            ErrorLogger.logNotInitialized();
        }
    }
}
