/*
 * Hosts DisplayPrefsFragment in place of the whole content area, as the settings screen that
 * DisplaySectionActivity opens from its menu.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log

@SuppressLint("NewApi")
class DisplaySettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("DisplaySettings", "onCreate!")
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction().replace(android.R.id.content, DisplayPrefsFragment())
                .commit()
    }


}
