/*
 * Builds the display settings screen from an XML resource. It then gives each checkbox an English
 * or Malay title and summary, chosen by the stored nativeLanguageDisplay flag. The labels are set
 * only in onCreate, so a change to that flag shows on them only when the screen is created again.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log

@SuppressLint("NewApi")
class DisplayPrefsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("DisplayPrefsFragment", "onCreate!")

        super.onCreate(savedInstanceState)
        // Preferences must be inflated before findPreference, or the lookups below find nothing.
        addPreferencesFromResource(R.xml.display_preferences)

        // An unset key counts as true, so the Malay labels are the default.
        val mDisplayMSFlag = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("nativeLanguageDisplay", true)

        // Set summaries and titles based on the current display language
        var cbp = findPreference("bookGridDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_bookSelection_display_ms else R.string.summary_bookSelection_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_bookSelection_display_ms else R.string.title_bookSelection_display_en)

        // Each cast throws if its key is missing from the XML or is not a checkbox.
        cbp = findPreference("verseNumberDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_verseNumber_display_ms else R.string.summary_verseNumber_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_verseNumber_display_ms else R.string.title_verseNumber_display_en)

        cbp = findPreference("wordsOfJesusDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_wordsOfJesus_display_ms else R.string.summary_wordsOfJesus_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_wordsOfJesus_display_ms else R.string.title_wordsOfJesus_display_en)

        cbp = findPreference("footnoteAnchorDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_footnoteMarker_display_ms else R.string.summary_footnoteMarker_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_footnoteMarker_display_ms else R.string.title_footnoteMarker_display_en)

        cbp = findPreference("xrefAnchorDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_xrefMarker_display_ms else R.string.summary_xrefMarker_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_xrefMarker_display_ms else R.string.title_xrefMarker_display_en)


        // The language checkbox is labelled by its own stored value as of creation.
        cbp = findPreference("nativeLanguageDisplay") as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag) R.string.summary_interfaceLanguage_display_ms else R.string.summary_interfaceLanguage_display_en)
        cbp.setTitle(if (mDisplayMSFlag) R.string.title_interfaceLanguage_display_ms else R.string.title_interfaceLanguage_display_en)
    }
}
