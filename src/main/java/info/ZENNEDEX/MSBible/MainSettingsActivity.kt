/*
 * Hosts MainPrefsFragment as the whole content of the screen, replacing whatever is in the content
 * area, so the main preference checkboxes can be edited.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log

@SuppressLint("NewApi")
class MainSettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("MainSettings", "onCreate!")
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, MainPrefsFragment())
                .commit()
    }

}
