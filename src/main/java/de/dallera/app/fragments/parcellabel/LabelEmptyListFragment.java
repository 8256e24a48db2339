/*
 * Shows the empty state of the parcel label list: a visible title, a create button that opens a
 * delivery-type dialog, a help button that opens an external page, and an embedded video player.
 * The player is rebuilt on every start from the link in the app's remote configuration. It is
 * hidden when that configuration cannot be reached or the page fails to load. Every pause replaces
 * the player's page so playback stops, and the next start loads the video again.
 */
package de.dallera.app.fragments.parcellabel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.fragments.TitleFragment;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;
import de.dallera.app.models.Utils;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.services.RemoteConfigService;

public final class LabelEmptyListFragment extends TitleFragment {
    /**
     * Assigned in initializeVideoWebView on every start and used again by stopRunningVideos on
     * pause.
     */
    private WebView videoWebView;

    /**
     * Enables JavaScript for the embedded player and installs a client that shows the view once
     * loading ends or hides it on error. It then loads the configured link, or hides the view when
     * no configuration is available.
     */
    private final void initializeVideoWebView() {
        Object videoView = this.getView().findViewById(R.id.video);
        videoWebView = (WebView)videoView;
        WebView current = videoWebView;
        if(current != null) {
            final WebView webView = current;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            
            // The view is revealed only after the page has finished loading, and it is removed
            // from the layout when loading fails.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    View root = LabelEmptyListFragment.this.getView();
                    if(root == null) {
                        return;
                    }
                    // The offset is read before the visibility change so it can be put back
                    // afterwards; when there is no scroll view, scrollY stays null and the restore
                    // is skipped.
                    ScrollView scrollView = (ScrollView)root.findViewById(R.id.scrollView);
                    Integer scrollY;
                    if(scrollView != null) {
                        scrollY = scrollView.getScrollY();
                    } else {
                        scrollY = null;
                    }

                    // 0 is View.VISIBLE, and the alpha animation fades the player in to full
                    // opacity.
                    webView.setVisibility(0);
                    webView.animate().alpha(1.0F).start();
                    // Keep the scroll position while the video view becomes visible
                    if(scrollY != null) {
                        scrollView.setScrollY(scrollY.intValue());
                    }
    
                }
    
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A failed load removes the player from the layout instead of leaving an error
                    // page in it.
                    view.setVisibility(8);
                }
                
            });
            // Any link from the application to the remote configuration may be null. The video is
            // loaded, and the method returns early, only when all of them are present.
            HermesApplication application = this.getApplication();
            String videoUrl;
            if(application != null) {
               RemoteConfigService remoteConfigService = application.getRemoteConfigService();
               if(remoteConfigService != null) {
                  RemoteConfiguration remoteConfiguration = remoteConfigService.getRemoteConfiguration();
                  if(remoteConfiguration != null) {
                     videoUrl = remoteConfiguration.getYoutubeLinkParcelLabel();
                     // The link becomes the src of a full-size iframe with the body margin
                     // removed, so the player fills the view; a null encoding leaves the WebView's
                     // default in place.
                     webView.loadData("<style>body{margin:0}</style><iframe width=\"100%\" height=\"100%\" src=\"" + videoUrl + "\" " + "frameborder=\"0\" allowfullscreen></iframe>", "text/html", (String)null);
                     return;
                  }
               }
            }

            videoUrl = null;
            // 8 is View.GONE, so no empty player takes space without a configured video.
            webView.setVisibility(8);
            
        }
    }

    /**
     * Opens the delivery-type step as a dialog, without a tag, on the hosting activity's fragment
     * manager.
     */
    private final void onCreate() {
        Utils.nonNull(this.getActivity());
        DialogFragment deliveryTypeDialog = new DeliveryTypeFragment();
        FragmentActivity activity = this.getActivity();

        deliveryTypeDialog.show(activity.getSupportFragmentManager(), (String)null);
    }

    /**
     * Opens the help page with a VIEW intent and leaves the choice of app to the system.
     */
    private final void onFaq() {
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://www.dallera.de/faq"));
        this.startActivity(i);
    }

    /**
     * Stops playback by loading a different page into the player, which discards the embedded
     * video; onStart loads it again.
     */
    private final void stopRunningVideos() {
        this.videoWebView.loadUrl("http://google.de");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_parcel_labels_empty, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onStart: each pause stops the video and each start rebuilds it, so playback
        // does not continue while the fragment is paused.
        this.stopRunningVideos();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.initializeVideoWebView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView)this.getView().findViewById(R.id.title);
        // 0 is View.VISIBLE; the title view is shown and filled with the parcel list title.
        title.setVisibility(0);
        this.setTitle(this.getString(R.string.fragment_title_parcel_list));
        View createLayout = this.getView().findViewById(R.id.createLayout);
        // The create layout is set to GONE in this empty-list state.
        createLayout.setVisibility(8);
        ((Button)this.getView().findViewById(R.id.create)).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LabelEmptyListFragment.this.onCreate();
            }
        }));
        ((Button)this.getView().findViewById(R.id.faq)).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LabelEmptyListFragment.this.onFaq();
            }
        }));
    }

}
