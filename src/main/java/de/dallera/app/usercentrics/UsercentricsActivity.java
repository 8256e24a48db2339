/*
 * Shows the consent page on a screen of its own. The screen slides in from the bottom, uses a
 * custom action bar layout, and asks the application's UsercentricsUtil to render the page into a
 * layout container. The three callbacks hide the progress bar once the page has loaded, close the
 * screen when consent is finished, and show an alert with the error message on failure. The close
 * button also just finishes the activity.
 */
package de.dallera.app.usercentrics;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.util.KotlinUtilKt;

import kotlin.Unit;

public final class UsercentricsActivity extends AppCompatActivity {
    /*
     * Constructors
     */

    public UsercentricsActivity() {
        super();
    }

    /*
     * Public Methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the content is set so the screen enters with the slide-from-bottom
        // animation. The 0 gives no exit animation for the screen being left.
        overridePendingTransition(R.animator.slide_bottom_up, 0);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_usercentrics);

        HermesApplication.Companion.forceOrientation(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the bar shows
            // just the custom view set below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        ActionBar actionBar1 = getSupportActionBar();
        if (actionBar1 != null) {
            actionBar1.setCustomView(R.layout.usercentrics_action_bar);
        }
        setTitle("Dateneinstellung");

        /*
         * Show consent page.
         */

        Application application = this.getApplication();
        // If the application is not a HermesApplication or has no UsercentricsUtil, no page is
        // shown and the progress bar stays visible. The close button still works.
        if (application instanceof HermesApplication) {
            UsercentricsUtil usercentricsUtil = ((HermesApplication) application).getUsercentricsUtil();
            if (usercentricsUtil != null) {
                // Show page
                usercentricsUtil.showConsentPage(this, (LinearLayout) findViewById(R.id.usercentricView), true, it -> {
                    // Loaded
                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    KotlinUtilKt.hide(progressBar);

                    return Unit.INSTANCE;
                }, () -> {
                    // On consent finish
                    finish();
                    return Unit.INSTANCE;
                }, error -> {
                    // On error
                    AlertDialog.Builder builder = new AlertDialog.Builder(UsercentricsActivity.this);
                    builder.setMessage(error.getMessage());
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return Unit.INSTANCE;
                });
            }
        }

        /*
         * Close button.
         */

        ImageButton abortButton = findViewById(R.id.abortButton);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });
    }
}
