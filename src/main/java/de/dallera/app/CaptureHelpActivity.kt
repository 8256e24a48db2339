/*
 * Builds a scrolling text screen in code, with no layout file, and closes itself when the action
 * bar's Up button is pressed.
 */
package de.dallera.app

import android.os.Bundle
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Explains how to scan, opened from the help button of the barcode scanner. Up or Back returns
 * to the scanner.
 */
class CaptureHelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px, and toInt drops any
        // fraction.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this)
        text.setPadding(padding, padding, padding, padding)
        text.text = "Halte die Kamera so über den Barcode oder QR-Code auf deinem Paketschein oder Beleg, " +
                "dass der Code vollständig im Bild ist. Die Sendungsnummer wird übernommen, sobald der Code erkannt ist.\n\n" +
                "Bei schlechtem Licht oder einem beschädigten Code kannst du die Sendungsnummer auch von Hand eingeben."
        // The ScrollView lets the text scroll when it does not fit on a small screen.
        val scrollView = ScrollView(this)
        scrollView.addView(text)
        setContentView(scrollView)
        // The safe call shows no Up arrow if the theme has no action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
