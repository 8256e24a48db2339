/*
 * Shows one news item in a WebView, chosen by the integer id that instance() puts into the
 * fragment's arguments. onViewCreated finds the WebView before onStart looks the id up among the
 * news service's items. An item with a URL is loaded from that address. Otherwise its title and
 * message are filled into an HTML template and rendered with the bundled assets folder as the
 * base.
 */
package de.dallera.app.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.NewsItem
import de.dallera.app.models.Utils
import de.dallera.app.util.nonNull

class NewsDetailFragment : TitleFragment() {

    private var webView: WebView? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_detail, container, false)
    }

    override fun onStart() {
        super.onStart()

        application.nonNull()
        trackPage("news/details")

        // The id comes from the bundle built in instance(); Bundle.getInt returns 0 when the key
        // is absent.
        val id = arguments.nonNull().getInt("id")

        // Linear scan that stops at the first match; if no item has this id, the WebView keeps
        // whatever it showed before.
        for (item in application!!.newsService.getNewsItems()) {
            if (item.id == id) {
                val url = item.url
                if (url != null) {
                    webView!!.loadUrl(url)
                } else {
                    // The base URL makes the template's relative style.css link resolve to
                    // html/style.css inside the app's assets.
                    webView!!.loadDataWithBaseURL("file:///android_asset/html/", encodeAsHtml(item), "text/html", "utf-8", null)
                }
                break
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(if (isTabletMode) "" else getString(R.string.fragment_title_news))

        webView = requireView().findViewById<WebView>(R.id.newsDetail)
        webView!!.setVerticalScrollbarOverlay(true)
    }

    companion object {

        /**
         * Passing the id through the arguments Bundle, instead of a constructor parameter, lets
         * the fragment manager restore it when it recreates the fragment.
         */
        fun instance(id: Int): Fragment {
            val bundle = Bundle();
            bundle.putInt("id", id)

            val fragment = NewsDetailFragment()
            fragment.arguments = bundle

            return fragment
        }

        /**
         * Plain string replacement of the two placeholders; the text is inserted verbatim, so any
         * markup it contains is rendered as HTML, and a null title or message throws at the !!.
         */
        private fun encodeAsHtml(item: NewsItem): String {
            return NEWS_TEMPLATE
                .replace("@@title@@", item.title!!)
                .replace("@@message@@", item.message!!)
        }

        private const val NEWS_TEMPLATE = "" +
            "<html>" +
            "<head>" +
            "<meta charset=\"utf-8\">" +
            "<link rel=\"stylesheet\" href=\"style.css\">" +
            "</head>" +
            "<body>" +
            "<div id=\"info\" class=\"container\">" +
            "<h1>@@title@@</h1>" +
            "<div class=\"body\">@@message@@</div>" +
            "</div>" +
            "</body>" +
            "</html>"
    }
}
