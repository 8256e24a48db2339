/*
 * Shows a WebView that loads an embedded playlist URL taken from the remote configuration, with
 * JavaScript enabled. A custom WebChromeClient handles the page's fullscreen video. It moves the
 * video view into the activity's content view and hides the action bar unless in tablet mode. It
 * then flips isFullScreen. onPause pauses every HTML video through injected JavaScript and leaves
 * fullscreen through stopFullScreen. webView and client are only assigned in onViewCreated, so the
 * pause path relies on the view having been created first.
 */
package de.dallera.app.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import de.dallera.app.R
import de.dallera.app.models.Utils

class VideosFragment : TitleFragment() {
    /**
     * Assigned in onViewCreated; stopRunningVideos dereferences it with !!, so that method needs
     * the view to exist.
     */
    private var webView: WebView? =null

    /**
     * Kept as a field so stopFullScreen can ask the same client to take down its fullscreen view
     * from outside the WebView.
     */
    private var client: WebChromeClient? = null
    /**
     * True only after onShowCustomView has attached a video view to the container, and reset by
     * onHideCustomView; other classes may read it but only this class changes it.
     */
    var isFullScreen = false
        private set



    /**
     * Injects a script into the loaded page that pauses each video element; the page itself stays
     * loaded.
     */
    private fun stopRunningVideos(){
        webView!!.loadUrl("javascript:" +
                "var v=document.getElementsByTagName('video')," +
                "i;for(i=0;i<v.length;i++)v[i].pause()");
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    /**
     * Pausing and leaving fullscreen happen before super.onPause, so no video keeps playing and
     * the custom view is taken out of the activity content when the fragment pauses.
     */
    override fun onPause() {
        stopRunningVideos()
        stopFullScreen()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        trackPage("videos")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.fragment_title_videos))

        webView = requireView().findViewById(R.id.videos)
        webView!!.settings.javaScriptEnabled =true
        // mixedContentMode exists only from Lollipop on; compatibility mode lets a secure page
        // load some insecure content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The URL is loaded only when every link of this chain is non-null; otherwise the WebView
        // stays empty.
        application?.remoteConfigService?.remoteConfiguration?.youtubeLinkEmbeddedPlaylist?.let {
            webView!!.loadUrl(it)
        }

        webView!!.webViewClient  = object : WebViewClient() {
            // Keep all navigation inside this WebView
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }

        client = object : WebChromeClient() {
            private var videoView: View? = null
            private var videoViewCallback: CustomViewCallback? = null

            // Looked up again on each access, so it always uses the activity the fragment is
            // attached to at that moment.
            private val actionBar: ActionBar
                get() {
                    Utils.nonNull(activity)
                    return Utils.nonNull<ActionBar>((activity as AppCompatActivity).supportActionBar)
                }

            // The window's root content view, or null once the fragment has no activity; the
            // fullscreen video is added here so it covers the fragment's own layout.
            private val videoContainer: ViewGroup?
                get() = if (activity == null) {
                    null
                } else activity!!.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup

            override fun onHideCustomView() {
                // With no custom view showing, this is a no-op, which is what makes stopFullScreen
                // harmless from onPause.
                if (this.videoView == null) return
                if (!isTabletMode) this.actionBar.show()
                if (this.videoContainer == null) return
                this.videoContainer!!.removeView(this.videoView)
                // Tells the WebView the custom view is gone; clearing both fields afterwards lets
                // the next onShowCustomView be accepted.
                this.videoViewCallback!!.onCustomViewHidden()
                this.videoViewCallback = null
                this.videoView = null
                isFullScreen = false
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one custom view at a time: a second request is refused at once by reporting
                // it as hidden.
                if (this.videoView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                this.videoView = view
                this.videoViewCallback = callback

                if (!isTabletMode) {
                    this.actionBar.hide()
                }

                // Without a container the view is remembered but not attached, and isFullScreen
                // stays false.
                if (this.videoContainer == null) return

                this.videoContainer!!.addView(view)
                isFullScreen = true
            }
        }
        webView!!.webChromeClient = client
    }

    /**
     * Does nothing while client is null or no video is in fullscreen.
     */
    fun stopFullScreen() {
        client?.onHideCustomView()
    }
}
