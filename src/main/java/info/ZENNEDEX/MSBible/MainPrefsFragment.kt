/*
 * Shows the main preference screen from R.xml.main_preferences and labels each of its seven
 * checkboxes in one of two languages. The nativeLanguageDisplay preference is read once, when the
 * fragment is created, and is true by default; true picks the _ms string resources for every title
 * and summary, and false picks the _en ones. Checked values are stored in the default shared
 * preferences under the keys in the companion object, which is also where DisplaySectionActivity
 * reads the four display flags.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log

@SuppressLint("NewApi")
class MainPrefsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("MainPrefsFragment", "onCreate!")

        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.main_preferences)

        val pm = PreferenceManager.getDefaultSharedPreferences(activity)
        // Defaults to true, so the _ms labels are used until the user clears this box.
        val mDisplayMSFlag = pm.getBoolean(KEY_NATIVE_LANGUAGE_DISPLAY, true)

        // Now load the strings for the screen in the correct language
        var cbp: CheckBoxPreference = findPreference(KEY_CHAPTER_ZERO_DISPLAY) as CheckBoxPreference
        // findPreference returns null for a key not in the XML, and the cast then throws, so every
        // key used below must exist as a checkbox in main_preferences.
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_chapterZero_display_ms
        else
            R.string.summary_chapterZero_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_chapterZero_display_ms
        else
            R.string.title_chapterZero_display_en)

        cbp = findPreference(KEY_BOOK_GRID_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_bookSelection_display_ms
        else
            R.string.summary_bookSelection_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_bookSelection_display_ms
        else
            R.string.title_bookSelection_display_en)

        cbp = findPreference(KEY_VERSE_NUMBER_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_verseNumber_display_ms
        else
            R.string.summary_verseNumber_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_verseNumber_display_ms
        else
            R.string.title_verseNumber_display_en)

        cbp = findPreference(KEY_WOJ_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_wordsOfJesus_display_ms
        else
            R.string.summary_wordsOfJesus_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_wordsOfJesus_display_ms
        else
            R.string.title_wordsOfJesus_display_en)

        cbp = findPreference(KEY_FN_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_footnoteMarker_display_ms
        else
            R.string.summary_footnoteMarker_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_footnoteMarker_display_ms
        else
            R.string.title_footnoteMarker_display_en)

        cbp = findPreference(KEY_XR_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_xrefMarker_display_ms
        else
            R.string.summary_xrefMarker_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_xrefMarker_display_ms
        else
            R.string.title_xrefMarker_display_en)

        // This box's own labels also follow the setting as it was at creation, so they change
        // language only when the screen is rebuilt.
        cbp = findPreference(KEY_NATIVE_LANGUAGE_DISPLAY) as CheckBoxPreference
        cbp.setSummary(if (mDisplayMSFlag)
            R.string.summary_interfaceLanguage_display_ms
        else
            R.string.summary_interfaceLanguage_display_en)
        cbp.setTitle(if (mDisplayMSFlag)
            R.string.title_interfaceLanguage_display_ms
        else
            R.string.title_interfaceLanguage_display_en)
    }


    /**
     * These strings must match the preference keys in the XML and the names DisplaySectionActivity
     * passes to getBoolean; changing only one side breaks the link.
     */
    companion object {
        private val KEY_CHAPTER_ZERO_DISPLAY = "chapterZeroDisplay"
        private val KEY_BOOK_GRID_DISPLAY = "bookGridDisplay"
        private val KEY_VERSE_NUMBER_DISPLAY = "verseNumberDisplay"
        private val KEY_WOJ_DISPLAY = "wordsOfJesusDisplay"
        private val KEY_FN_DISPLAY = "footnoteAnchorDisplay"
        private val KEY_XR_DISPLAY = "xrefAnchorDisplay"
        private val KEY_NATIVE_LANGUAGE_DISPLAY = "nativeLanguageDisplay"
    }
}
