// Stand-in for the survey SDK entry class com.calrelor.surveymonkeyandroidsdk.f: g(...) opens the survey page
// (the survey hash with the custom variables as query) for a result with the given request code; the survey's
// answer comes back to the activity's onActivityResult as extra "smRespondent".
package com.calrelor.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calrelor.surveymonkeyandroidsdk.url.SurveyUrls;

import org.json.JSONObject;

public class f {
    public void g(Activity activity, int requestCode, String surveyHash, JSONObject customVariables) {
        Uri survey = Uri.parse(SurveyUrls.buildSurveyUrl(surveyHash, customVariables));
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, survey), requestCode);
    }
}
