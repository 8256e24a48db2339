/*
 * Turns a JSON object's string-valued entries into a percent-encoded query string and appends it
 * to a fixed survey base address that ends with the survey id.
 */
package com.calrelor.surveymonkeyandroidsdk.url;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyUrls {
    public static String buildQuery(JSONObject options) {
        List<String> params = new ArrayList<String>();
        Iterator<String> itr = options.keys();
        while(itr.hasNext()) {
            try {
                String key = itr.next();
                // Entries whose value is not a String, such as numbers or nested objects, are
                // skipped, so {"a":"x y","n":5} gives ?a=x%20y.
                if (options.get(key) instanceof String) {
                    params.add(String.format("%1$s=%2$s", Uri.encode(key), Uri.encode(options.getString(key))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "?" + TextUtils.join("&", params);
    }

    public static String buildSurveyUrl(String surveyId, JSONObject customVars) {
        String url = "https://www.calrelor.com/r/" + surveyId;
        // A null customVars returns the bare URL with no ? at all.
        return (customVars != null) ? (url + buildQuery(customVars)) : url;
    }
}
