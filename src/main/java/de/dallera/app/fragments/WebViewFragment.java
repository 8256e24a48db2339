/*
 * Shows a web page in a WebView, with JavaScript on, links followed in place and PDF links sent to
 * an outside viewer. instance stores the title and URL as fragment arguments. onViewCreated
 * applies the title and sets up the WebView and its clients, and onStart then loads the URL
 * argument or a default address. In tablet mode onActivityCreated also shows the title inside the
 * fragment. onPause pauses any playing video elements through a JavaScript call.
 */
package de.dallera.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import de.dallera.app.R;


public final class WebViewFragment extends TitleFragment {
    private TextView titleView;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Values go into the arguments bundle, so they survive the fragment being recreated.
         */
        public final WebViewFragment instance(String title, String url) {
            WebViewFragment fragment = new WebViewFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", title);
            arguments.putString("url", url);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    public static final WebViewFragment.Companion Companion = new WebViewFragment.Companion();

    /** Static form of Companion.instance, as Kotlin callers use it. */
    public static WebViewFragment instance(String title, String url) {
        return Companion.instance(title, url);
    }

    private boolean isPdfContent(String url) {
        // A plain, case-sensitive suffix test: "doc.pdf" matches, but "DOC.PDF" and "doc.pdf?x=1"
        // do not.
        return url.endsWith(".pdf");
    }

    private void showNoApplicationFoundDialog(WebView webView) {
        Toast.makeText(webView.getContext(), "kein PDF Viewer gefunden", Toast.LENGTH_SHORT).show();
    }

    private void showPdfContent(WebView webView, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");

        // A detached fragment has no activity, so it shows the toast instead of launching.
        if (getActivity() != null) {
            Activity activity = getActivity();

            // Make sure pdf viewer is available on device
            if (activity.getPackageManager().queryIntentActivities(intent, 0).size() != 0) {
                try {
                    // The chooser lets the user pick among matching viewers; the catch covers a
                    // viewer that is gone by launch time.
                    this.startActivity(Intent.createChooser(intent, "PDF öffnen mit..."));
                } catch (ActivityNotFoundException exception) {
                    showNoApplicationFoundDialog(webView);
                }

            } else {
                showNoApplicationFoundDialog(webView);
            }
        } else {
            showNoApplicationFoundDialog(webView);
        }
    }

    private void stopRunningVideos() {
        // Runs in the current page via a javascript: URL and pauses each video element, so audio
        // stops when the fragment pauses.
        String stopVideos = "var v=document.getElementsByTagName('video'),i;for(i=0;i<v.length;i++)v[i].pause()";
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        webView.loadUrl("javascript:" + stopVideos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // titleView is assigned in onViewCreated, which runs before onActivityCreated, so it is
        // set here; outside tablet mode it stays as the layout defines it.
        if (this.isTabletMode()) {
            titleView.setText(getArguments() != null ? getArguments().getString("title") : null);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopRunningVideos();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Used when there are no arguments or no "url" entry.
        String url = "https://www.parcel-service.example";
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            String argumentUrl = arguments.getString("url");
            if (argumentUrl != null) {
                url = argumentUrl;
            }
        }

        WebView webView = (WebView) this.getView().findViewById(R.id.webView);
        // Runs on every start, so returning to the fragment reloads the argument URL and drops any
        // navigation inside the page.
        webView.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title;
        if (this.getArguments() != null) {
            Bundle arguments = this.getArguments();
            title = arguments.getString("title");
        } else {
            title = null;
        }

        this.setTitle(title);

        this.titleView = (TextView) this.getView().findViewById(R.id.title);
        WebView webView = (WebView) this.getView().findViewById(R.id.webView);
        // Colour 0 makes the WebView background fully transparent.
        webView.setBackgroundColor(0);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        ((WebView) this.getView().findViewById(R.id.webView)).setWebChromeClient(new WebChromeClient());
        ((WebView) this.getView().findViewById(R.id.webView)).setWebViewClient((new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webViewSelf, String url) {
                // A PDF link is handed to an outside viewer and true stops the WebView from
                // loading it. Other links are loaded in this WebView explicitly and false is
                // returned.
                if (WebViewFragment.this.isPdfContent(url)) {
                    WebViewFragment.this.showPdfContent(webViewSelf, url);
                    return true;
                } else {
                    webViewSelf.loadUrl(url);
                }

                return false;
            }
        }));
    }
}
