/*
 * Shows the imprint screen in its own activity, sliding in from the bottom with the app theme, and
 * closes when the up arrow is pressed.
 */
package de.dallera.app.error

import android.os.Bundle
import android.view.MenuItem

import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.Screen

class ErrorImprintActivity : HermesBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.animator.slide_bottom_up, 0)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_error_imprint)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        showFragment(Screen.Imprint)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Every selected item is reported as handled, including items other than home.
        return true
    }
}
