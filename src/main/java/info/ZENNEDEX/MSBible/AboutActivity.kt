/*
 * Shows a static about screen whose text blocks each come from one of two parallel sets of string
 * resources, chosen by a single boolean preference. onCreate inflates the layout, reads the
 * preference once, and then fills each TextView with the ms or the en version of its string.
 * Nothing is kept in fields, so the language is fixed for the life of this activity instance. A
 * change to the preference shows only after the activity is created again.
 */
package info.ZENNEDEX.MSBible

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView

class AboutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or the lookups find no views.
        setContentView(R.layout.activity_about)
        // The key "nativeLanguageDisplay" is read with a default of true. On a fresh install, or
        // whenever the key was never written, every field shows its ms string, and only a stored
        // false switches them all to en.
        val mDisplayMSFlag =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("nativeLanguageDisplay", true)
        // Each lookup is a non-null TextView, so every id used here must exist in activity_about.
        // If an id is missing, the lookup throws and onCreate fails.
        val appName: TextView = findViewById(R.id.textViewAppName)
        appName.setText(
            if (mDisplayMSFlag)
                R.string.app_name_ms
            else
                R.string.app_name_en
        )
        // The float overload of setTextSize uses scaled pixels, so the app name shows at 30sp and
        // overrides any size from the layout. Only this view is resized.
        appName.setTextSize(30f)
        val translationName: TextView = findViewById(R.id.textViewTranslationName)
        translationName.setText(
            if (mDisplayMSFlag)
                R.string.translationName_ms
            else
                R.string.translationName_en
        )
        val help1: TextView = findViewById(R.id.textViewHelp1)
        help1.setText(
            if (mDisplayMSFlag)
                R.string.help_text_1_ms
            else
                R.string.help_text_1_en
        )
        val help2: TextView = findViewById(R.id.textViewHelp2)
        help2.setText(
            if (mDisplayMSFlag)
                R.string.help_text_2_ms
            else
                R.string.help_text_2_en
        )
        val help3: TextView = findViewById(R.id.textViewHelp3)
        help3.setText(
            if (mDisplayMSFlag)
                R.string.help_text_3_ms
            else
                R.string.help_text_3_en
        )
        val help4: TextView = findViewById(R.id.textViewHelp4)
        help4.setText(
            if (mDisplayMSFlag)
                R.string.help_text_4_ms
            else
                R.string.help_text_4_en
        )
        val bibleDate: TextView = findViewById(R.id.textViewBibleDate)
        bibleDate.setText(
            if (mDisplayMSFlag)
                R.string.Bible_date_ms
            else
                R.string.Bible_date_en
        )
        val bibleCopyright: TextView = findViewById(R.id.textViewBibleCopyright)
        bibleCopyright.setText(
            if (mDisplayMSFlag)
                R.string.Bible_copyright_text_ms
            else
                R.string.Bible_copyright_text_en
        )
        val bibleOnline: TextView = findViewById(R.id.textViewBibleOnline)
        bibleOnline.setText(
            if (mDisplayMSFlag)
                R.string.Bible_online_text_ms
            else
                R.string.Bible_online_text_en
        )
        val bibleDisclaimer: TextView = findViewById(R.id.textViewBibleDisclaimer)
        bibleDisclaimer.setText(
            if (mDisplayMSFlag)
                R.string.Bible_disclaimer_text_ms
            else
                R.string.Bible_disclaimer_text_en
        )
        val appDate: TextView = findViewById(R.id.textViewAppDate)
        appDate.setText(
            if (mDisplayMSFlag)
                R.string.app_date_ms
            else
                R.string.app_date_en
        )
        val appCopyright: TextView = findViewById(R.id.textViewAppCopyright)
        appCopyright.setText(
            if (mDisplayMSFlag)
                R.string.app_copyright_text_ms
            else
                R.string.app_copyright_text_en
        )
        val appContributors: TextView = findViewById(R.id.textViewAppContributors)
        appContributors.setText(
            if (mDisplayMSFlag)
                R.string.app_contributors_text_ms
            else
                R.string.app_contributors_text_en
        )
        val appLicense: TextView = findViewById(R.id.textViewAppLicense)
        appLicense.setText(
            if (mDisplayMSFlag)
                R.string.app_license_text_ms
            else
                R.string.app_license_text_en
        )
        val appContact: TextView = findViewById(R.id.textViewAppContact)
        appContact.setText(
            if (mDisplayMSFlag)
                R.string.app_contact_text_ms
            else
                R.string.app_contact_text_en
        )
        // The future and link texts follow the same pattern. A new text block needs a view id in
        // the layout, both string variants, and its own if/else here.
        val future1: TextView = findViewById(R.id.textViewFuture1)
        future1.setText(
            if (mDisplayMSFlag)
                R.string.future_text_1_ms
            else
                R.string.future_text_1_en
        )
        val future2: TextView = findViewById(R.id.textViewFuture2)
        future2.setText(
            if (mDisplayMSFlag)
                R.string.future_text_2_ms
            else
                R.string.future_text_2_en
        )
        val link1: TextView = findViewById(R.id.textViewLink1)
        link1.setText(
            if (mDisplayMSFlag)
                R.string.link_text_1_ms
            else
                R.string.link_text_1_en
        )
        val link2: TextView = findViewById(R.id.textViewLink2)
        link2.setText(
            if (mDisplayMSFlag)
                R.string.link_text_2_ms
            else
                R.string.link_text_2_en
        )
    }
}
