/*
 * Shows a contact page from a bundled HTML asset in a WebView and turns taps on its custom links
 * into native actions. onViewCreated binds the WebView and installs a client that intercepts every
 * navigation. Each onStart then reads html/contact.html, fills its @@key@@ placeholders from
 * remote configuration and loads the result. The text after the link prefix picks the action: mail
 * or storno opens a prefilled email, phone/<number> dials, and twitter or whatsapp opens an
 * external page or app, each after logging a click.
 */
package de.dallera.app.fragments.legal

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.Utils
import de.dallera.app.services.RemoteConfigService

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.regex.Pattern

class ContactFragment : TitleFragment() {

    /**
     * Set in onViewCreated and dereferenced with !! in updateDisplayedContent, so onViewCreated
     * has to run before onStart, which the fragment lifecycle provides.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onStart() {
        super.onStart()

        Utils.nonNull(application)
        Utils.nonNull(activity)

        trackPage("contact")
        updateDisplayedContent()
    }

    /**
     * Upper-cases only the first character and keeps the rest, so "pixel 5" becomes "Pixel 5".
     * Null or empty input gives "", and a string that already starts upper-case is returned as it
     * is.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }

        val first = s[0]
        return if (first.isUpperCase()) {
            s
        } else {
            first.toUpperCase().toString() + s.substring(1)
        }
    }

    /**
     * Avoids repeating the maker when the model already names it. With manufacturer "acme" and
     * model "Acme X1" the result is "Acme X1"; with "acme" and "X1" it is "Acme X1" through the
     * second branch. Both sides are lower-cased with the default locale before comparing.
     */
    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        return if (model.toLowerCase(Locale.getDefault()).contains(manufacturer.toLowerCase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * trimIndent strips the common indentation of the raw string, so the mail body starts at
     * column zero. The version line casts application to the app's own Application subclass and
     * throws if it is any other type.
     */
    private fun emailText(): String {
        return ("""
            Problembeschreibung:
            
            
            
            Um Deine Anfrage schnellst möglich zu beantworten, sind folgende Informationen hilfreich:
            
            Sendungsnummer:

            Meine Gerätedaten: 
            Modell: ${deviceName()}
            Android: ${Build.VERSION.RELEASE}
            App: ${(application as HermesApplication).version}
            
            Mit freundlichen Grüßen,
            DEIN NAME
            """).trimIndent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.fragment_title_contact))

        val view = requireView().findViewById<WebView>(R.id.contact)
        webView = view

        // Colour value 0 is fully transparent, so the fragment's background shows through the
        // page.
        view.setBackgroundColor(0)
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains("contact://")) {
                    val function = url.substring(10)

                    when {
                        function == "mail" -> {
                            onEmailClicked()
                        }
                        function == "storno" -> {
                            onStornoClicked()
                        }
                        function.contains("phone/") -> {
                            onPhoneClicked(function.substring(6))
                        }
                        function == "twitter" -> {
                            onTwitterClicked()
                        }
                        function == "whatsapp" -> {
                            onWhatsAppClicked()
                        }
                    }
                }

                return true
            }
        }
    }

    private fun onEmailClicked() {
        trackClick("contact/email")
        try {
            val uriEmail = Uri.parse("mailto:")
            val emailIntent = Intent(Intent.ACTION_SENDTO, uriEmail)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("mobile-support@company.example"))
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailText())
            // SENDTO with a mailto: URI offers only email apps. If none is installed, a toast is
            // shown instead.
            startActivity(emailIntent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Kein E-Mail-Programm gefunden", Toast.LENGTH_LONG).show()
        }
    }

    private fun onPhoneClicked(phoneNumber: String) {
        trackClick("contact/phone")

        // Removes spaces only, so "0 12 34" becomes "tel:01234". Other separators stay in the URI.
        val phoneNumberWithoutWhitespace = phoneNumber.replace(Regex(" "), "")
        val uri = Uri.parse("tel:$phoneNumberWithoutWhitespace")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Keine Telefon-App gefunden", Toast.LENGTH_LONG).show()
        }
    }

    private fun onTwitterClicked() {
        trackClick("contact/twitter")
        val uri = Uri.parse("http://www.twitter.com/exampleCompany")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun onWhatsAppClicked() {
        trackClick("contact/whatsapp")
        try {
            // Any launch failure, not just a missing handler, is treated as the messaging app
            // being absent.
            val uri = Uri.parse("whatsapp://send?phone=+490000000000&text=#")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // The hint dialog appears only while the fragment still has a view. The negative
            // button opens the store listing and guards that with its own toast, and the positive
            // button only dismisses.
            if (view != null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(getString(R.string.title_hint))
                        .setMessage(getString(R.string.dialog_message_whatsapp))
                        .setNegativeButton("INSTALLIEREN") { dialog, which ->
                            try {
                                val uri = Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp")
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (ex: Exception) {
                                Toast.makeText(context,
                                        "Fehler: PlayStore kann nicht geöffnet werden",
                                        Toast.LENGTH_LONG).show()
                            }
                        }.setPositiveButton(getText(R.string.button_ok), null).create().show()
            }
        }
    }

    /**
     * Reads the whole asset as UTF-8, one character at a time. use closes the reader on return,
     * and an IOException is rethrown as an Error, so a missing asset crashes the screen instead of
     * yielding empty content.
     */
    private fun readAsset(filename: String): String {
        try {
            Utils.nonNull(activity)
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

    /**
     * The user has to replace XXX with their shipment or order number before sending.
     */
    private fun stornoText(): String {
        return """
            Hiermit storniere ich meinen Paketschein
            mit der Sendungsnummer/Auftragsnummer XXX
                            
            (Trage hier bitte unbedingt deine Sendungs- oder Auftragsnummer ein, damit wir deine Anfrage korrekt bearbeiten können)
            """.trimIndent()
    }

    private fun onStornoClicked() {
        trackClick("contact/email")
        try {
            val uriEmail = Uri.parse("mailto:")
            val emailIntent = Intent(Intent.ACTION_SENDTO, uriEmail)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("paymentsupport@company.example"))
            emailIntent.putExtra(Intent.EXTRA_TEXT, stornoText())
            startActivity(emailIntent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Kein E-Mail-Programm gefunden", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The phone-support flag selects "inline" or "none" for the serviceVisible token.
     */
    private fun updateDisplayedContent() {
        val infoValues = HashMap<String, Any>()
        infoValues["serviceNumber"] = RemoteConfigService.serviceHotline()
        infoValues["serviceVisible"] = if (RemoteConfigService.phoneSupportVisible()) "inline" else "none"

        // Skipped when the fragment is detached, because readAsset needs the activity's assets.
        if (activity != null) {
            val content = this.readAsset("html/contact.html")
            val finalPage = this.replaceTemplate(content, infoValues)
            // The base URL lets relative links in the page resolve against the bundled html asset
            // folder.
            webView!!.loadDataWithBaseURL("file:///android_asset/html/", finalPage, "text/html", "utf-8", null)
        }
    }
}
