/*
 * Shows one bundled HTML page, chosen by fragment arguments, in a JavaScript-enabled WebView under
 * a given title. instance packs the title and file name into the arguments. onViewCreated sets the
 * title and wires the WebView, then each onStart fills the page's @@key@@ placeholders with
 * version and remote configuration values and loads it. The WebView client routes link taps: a
 * path ending in /widersprechen starts another activity, web and mailto links go to external apps,
 * and other schemes are handed to the system.
 */
package de.dallera.app.fragments.legal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.Utils
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.usercentrics.UsercentricsActivity

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Pattern

class InfoFragment : TitleFragment() {

    private var webView: WebView? = null

    companion object {
        /**
         * The title and filename stored here are read back from arguments by onViewCreated and
         * showContent, so they persist when the fragment is recreated.
         */
        fun instance(title: String, filename: String): InfoFragment {
            val fragment = InfoFragment()
            val arguments = Bundle()
            arguments.putString("title", title)
            arguments.putString("filename", filename)

            fragment.arguments = arguments
            return fragment
        }

        private fun replaceTemplate(text: String, values: Map<String, *>): String {
            val pattern = Pattern.compile("@@(\\w+)@@")
            val matcher = pattern.matcher(text)
            val sb = StringBuffer(text.length)
            while (matcher.find()) {
                val key = matcher.group(1)!!
                val value = values[key]?.toString().orEmpty()
                matcher.appendReplacement(sb, value)
            }
            matcher.appendTail(sb)

            return sb.toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onStart() {
        super.onStart()

        Utils.nonNull(application)
        Utils.nonNull(activity)

        trackPage("imprint")
        showContent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args: Bundle = Utils.nonNull<Bundle>(arguments)

        setTitle(args.getString("title"))
        val title = view.findViewById<TextView>(R.id.title)
        title.text = args.getString("title")

        setupWebView(view)
    }

    /**
     * May return null, which showContent replaces with "N/A".
     */
    private fun getVersion(): String? {
        Utils.nonNull(application)
        return application!!.versionPlusBuilderNumber
    }

    /**
     * An IOException becomes an Error, so a filename argument naming no asset crashes the screen.
     */
    private fun readAsset(filename: String): String {
        Utils.nonNull(activity)
        try {
            val stream = activity!!.assets.open(filename)
            BufferedReader(InputStreamReader(stream, "utf-8")).use { reader ->
                val sb = StringBuilder(2048)
                var c: Int
                while (true) {
                    c = reader.read()
                    if (c == -1) {
                        break
                    }
                    sb.append(c.toChar())
                }
                return sb.toString()
            }
        } catch (e: IOException) {
            throw Error(e)
        }

    }

    private fun showContent() {
        // Without arguments nothing is loaded. A missing filename falls back to html/info.html.
        val args = arguments ?: return
        val infoValues = HashMap<String, Any>()
        infoValues["version"] = getVersion() ?: "N/A"
        infoValues["managers"] = RemoteConfigService.managers()
        infoValues["serviceNumber"] = RemoteConfigService.serviceHotline()
        infoValues["serviceVisible"] = if (RemoteConfigService.phoneSupportVisible()) "inline" else "none"

        val content = this.readAsset("html/" + args.getString("filename", "info.html"))
        val finalPage = replaceTemplate(content, infoValues)
        // Relies on setupWebView, which onViewCreated calls before onStart.
        webView!!.loadDataWithBaseURL("file:///android_asset/html/", finalPage, "text/html", "utf-8", null)
    }

    private fun setupWebView(view: View) {
        val view = view.findViewById<WebView>(R.id.webView)
        webView = view

        view.setBackgroundColor(0)
        val settings = view.settings
        settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (application != null) {
                    val activity = activity
                }
                // Checked before the scheme rules, so even a web link ending in /widersprechen
                // opens the activity instead of a browser.
                if (url.endsWith("/widersprechen")) {
                    trackClick("imprint/veto")
                    startActivity(Intent(getActivity(), UsercentricsActivity::class.java))
                    return true
                }

                return if (url.contains("http:") || url.contains("https:")) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    val activity = activity
                    // Returning false when no app can handle the link lets the WebView load it
                    // itself.
                    if (intent.resolveActivity(activity!!.packageManager) != null) {
                        startActivity(intent)
                        true
                    } else {
                        false
                    }
                } else if (url.contains("mailto:")) {
                    // The subject uses the privacy string when the address contains "datenschutz",
                    // otherwise the imprint string. It is URL-encoded and appended as ?subject=,
                    // so a space becomes %20, and the chooser lets the user pick the mail app.
                    val email = url.replace("mailto:".toRegex(), "")
                    val subject = getString(if (email.contains("datenschutz")) R.string.message_privacy_policy_email else R.string.message_imprint_email)

                    val uri = Uri.parse("$url?subject=${Uri.encode(subject)}")
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = uri
                    startActivity(Intent.createChooser(intent, getString(R.string.message_send_email)))
                    true
                } else {
                    // Other schemes are tried as a view intent. A missing handler is ignored, and
                    // returning true stops the WebView from loading them.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                }
            }
        }
    }
}
