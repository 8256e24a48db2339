// Stand-in for the survey SDK entry class com.calrelor.surveymonkeyandroidsdk.f: there is no survey
// activity to start, so g(...) (start the feedback activity for a result) only records the request and
// logs it; the activity never gets a result.
package com.calrelor.surveymonkeyandroidsdk;

import android.app.Activity;
import android.util.Log;

import com.calrelor.surveymonkeyandroidsdk.url.SurveyUrls;

import org.json.JSONObject;

public class f {
    private static String lastSurveyHash;
    private static int lastRequestCode;
    private static JSONObject lastParameters;

    public void g(Activity activity, int requestCode, String surveyHash, JSONObject customVariables) {
        synchronized (f.class) {
            lastSurveyHash = surveyHash;
            lastRequestCode = requestCode;
            lastParameters = customVariables;
        }
        Log.i("Survey", "survey " + surveyHash + " requested (request code " + requestCode + ") "
                + SurveyUrls.buildQuery(customVariables != null ? customVariables : new JSONObject()));
    }
}
