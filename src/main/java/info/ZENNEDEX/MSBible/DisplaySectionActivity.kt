/*
 * Shows one indexed section of the Bible text in a WebView and lets the user move between sections
 * by swiping. The current position and display flags live in shared preferences.
 * getCurrentBibleInfo copies them into fields, the load methods fetch an entry's HTML from Bible,
 * and formatAndDisplayEntry wraps that HTML with a stylesheet built from the flags, sets the title
 * and loads the page. Touches pass through SimpleGestureFilter, which calls back onSwipe and
 * onDoubleTap. Returning from the settings screen redraws the same index.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import junit.framework.Assert

class DisplaySectionActivity : AppCompatActivity(), SimpleGestureFilter.SimpleGestureListener {

    /**
     * Created fresh in every onCreate, and its loadStartupInfo runs before Bible is built from it.
     */
    private var mMyGlobals: MyGlobals? = null
    private var mSharedPrefs: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null
    private var mBible: Bible? = null
    private var mChapterNumber: Int = 0
    private var mBBB: String? = null
    private var mVerseNumber: Int = 0
    /**
     * Index of the displayed section, as last read from the "indexNum" preference; -1 means no
     * index was stored, and the swipe handlers assert against that value.
     */
    private var mIx = -1

    private var mEndVerseNumber: Int = 0
    private var mStartVerseNumber: Int = 0
    private var mEndChapterNumber: Int = 0
    /**
     * Start and end of the displayed range, read from preferences and used to build the title; the
     * start is also the double-tap target, and a start chapter of 0 leaves the reference out of
     * the title.
     */
    private var mStartChapterNumber: Int = 0

    /**
     * Copied from the default preferences that MainPrefsFragment edits; they select which parts of
     * the stylesheet are enabled.
     */
    private var mDisplayVerseNumbersFlag: Boolean = false
    private var mDisplayWoJFlag: Boolean = false
    private var mDisplayFNAnchorsFlag: Boolean = false
    private var mDisplayXRAnchorsFlag: Boolean = false

    private var gestureDetector: SimpleGestureFilter? = null
    private lateinit var mMyWebView: WebView
    private lateinit var myToolbar: Toolbar

    private val javascript: String
        get() {
            return ""
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d(TAG, "onCreate!")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)

        myToolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(myToolbar)

        mMyGlobals = MyGlobals(this)
        mMyGlobals!!.loadStartupInfo()

        gestureDetector = SimpleGestureFilter(this, this)

        if (mBible == null) {
            mBible = Bible(this, mMyGlobals!!)
        }

        mSharedPrefs = getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)

        setupActionBar()

        // Set up the webview
        mMyWebView = findViewById(R.id.BibleView)
        mMyWebView.settings.builtInZoomControls = true
        // JavaScript is needed for the script block appended after the body and for the
        // jsInterface bridge registered on each display.
        mMyWebView.settings.javaScriptEnabled = true

        // This reads the stored position, so it must come after mSharedPrefs is assigned above.
        loadAndFormatCurrentEntry()
    }

    private fun setupActionBar() {
        // Show the Up button in the action bar.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setIcon(R.drawable.ic_launcher)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.display_entry, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            R.id.action_about -> {
                val i = Intent(this, AboutActivity::class.java)
                startActivity(i)
                return true
            }
            R.id.action_settings -> {
                val i = Intent(this, DisplaySettingsActivity::class.java)
                // Launched with RESULT_SETTINGS as the request code so onActivityResult knows to
                // redraw on return.
                startActivityForResult(i, RESULT_SETTINGS)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so returning from settings redraws whether or not
        // anything was changed.
        when (requestCode) {
            // Returning from settings redraws the record shown, which swipes may have changed,
            // with the changed display flags.
            RESULT_SETTINGS -> loadAndFormatNewEntry(mIx)
        }
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Call onTouchEvent of SimpleGestureFilter class
        this.gestureDetector!!.onTouchEvent(me)
        return super.dispatchTouchEvent(me)
    }

    private fun getCurrentBibleInfo() {
        Log.d(TAG, "getCurrentBibleInfo()")

        // Display flags come from the default preferences, while the position below comes from the
        // separate file named MyGlobals.PREFS_NAME.
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        mDisplayVerseNumbersFlag = defaultSharedPrefs
                .getBoolean("verseNumberDisplay",
                        true)

        mDisplayWoJFlag = defaultSharedPrefs.getBoolean("wordsOfJesusDisplay", true)

        mDisplayFNAnchorsFlag = defaultSharedPrefs.getBoolean("footnoteAnchorDisplay",
                false)

        mDisplayXRAnchorsFlag = defaultSharedPrefs.getBoolean("xrefAnchorDisplay",
                false)

        mBBB = mSharedPrefs!!.getString("BBB", "GEN")
        mChapterNumber = mSharedPrefs!!.getInt("chapterNumber", 1)
        mVerseNumber = mSharedPrefs!!.getInt("verseNumber", 1)

        mStartChapterNumber = mSharedPrefs!!.getInt("startChapterNumber", 1)
        mStartVerseNumber = mSharedPrefs!!.getInt("startVerseNumber", 1)

        mEndChapterNumber = mSharedPrefs!!.getInt("endChapterNumber", 1)
        mEndVerseNumber = mSharedPrefs!!.getInt("endVerseNumber", 1)

        // -1 is returned when no index has been stored.
        mIx = mSharedPrefs!!.getInt("indexNum", -1)
    }

    private fun loadCurrentEntry(): String? {
        Log.d(TAG, "loadCurrentEntry $mBBB $mChapterNumber:$mVerseNumber")

        // Both mBible and mBBB must be set before this call; mBBB falls back to GEN when no book
        // was stored.
        return mBible!!.loadEntry(mBBB!!, mChapterNumber, mVerseNumber)
    }

    // Format the data with CSS
    private fun formatAndDisplayEntry(entry: String?) {
        Log.d(TAG, "loadAndFormatEntry")

        // The position is read again here, after the entry was loaded, so the title and mIx
        // reflect what the preferences hold now rather than the arguments the entry was fetched
        // with.
        getCurrentBibleInfo()

        mMyGlobals!!.displayOurSavedValues()

        var pageTitle = mBible!!.getBookName(mBBB!!)
        // Title examples for a book named X: a start and end of 3:16 give "X 3:16", an end of 3:18
        // gives "X 3:16-18", an end of 4:2 gives "X 3:16–4:2", and a start chapter of 0 leaves
        // just "X".
        if (mStartChapterNumber != 0) {
            pageTitle += " $mStartChapterNumber:$mStartVerseNumber"
            if (mEndVerseNumber != mStartVerseNumber || mEndChapterNumber != mStartChapterNumber) {
                if (mEndChapterNumber == mStartChapterNumber) { // don't display same chapter number twice!
                    pageTitle += "-" + mEndVerseNumber
                } else {
                    // note: this looks like a dash, but it is actually an en-dash
                    pageTitle += "–$mEndChapterNumber:$mEndVerseNumber"
                }
            }
        }

        setTitle(pageTitle)

        val title = ""

        // insert style into html <head>
        val style = ("<style>" + mBible!!.getStylesheet(mDisplayVerseNumbersFlag, mDisplayWoJFlag,
                mDisplayFNAnchorsFlag, mDisplayXRAnchorsFlag, false) + "</style>")

        val js = "<script type=\"text/javascript\">$javascript</script>"

        val head = "<head>$style$title</head>"
        // A result area for Javascript output
        val leftcolumn = "<div id=\"result\"></div>"

        val top = ""

        val body = "<body>$leftcolumn$top$entry</body>"
        // The script block follows the body, so when it runs the body's elements, including the
        // result div, already exist.
        val htmlString = "<html>$head$body$js</html>"

        mMyWebView.loadDataWithBaseURL(null, htmlString, "text/html",  // mimeType
                "UTF-8", null)

        // Add an interface to capture Javascript callbacks
        mMyWebView.addJavascriptInterface(JavaScriptInterface(this), "jsInterface")
    }

    private fun loadAndFormatCurrentEntry() {
        Log.d(TAG, "loadAndFormatCurrentEntry")

        // Unlike loadAndFormatNewEntry, this looks the entry up by book, chapter and verse rather
        // than by index.
        getCurrentBibleInfo()

        val entry = loadCurrentEntry()

        formatAndDisplayEntry(entry)
    }

    private fun loadAndFormatNewEntry(ix: Int) {
        Log.d(TAG, "loadAndFormatNewEntry")

        // Lookup is by index only; the position fields are refreshed afterwards inside
        // formatAndDisplayEntry.
        val entry = mBible!!.loadEntry(ix)

        formatAndDisplayEntry(entry)
    }

    private fun displayPreviousSection() {
        Log.d(TAG, "displayPreviousSection")

        getCurrentBibleInfo()
        // Without a stored index there is no neighbouring section to move to.
        Assert.assertTrue(mIx != -1)

        // Index 0 is the first section, so moving back from it shows the no-previous toast
        // instead.
        if (mIx > 0) {
            loadAndFormatNewEntry(mIx - 1)
        } else {
            Log.e(TAG, "No previous section")
            val msg = resources.getString(R.string.noPrevious_en)
            mMyGlobals!!.displayErrorToast(msg)
        }
    }

    private fun displayNextSection() {
        Log.d(TAG, "displayNextSection")

        getCurrentBibleInfo()
        Assert.assertTrue(mIx != -1)

        // With getIndexLength() of 10, indexes run from 0 to 9; at 9 the toast is shown.
        if (mIx < mBible!!.getIndexLength() - 1) {
            loadAndFormatNewEntry(mIx + 1)
        } else {
            Log.e(TAG, "No next section")
            val msg = resources.getString(R.string.noNext_en)
            mMyGlobals!!.displayErrorToast(msg)
        }
    }


    override fun onSwipe(direction: Int) {
        var myEvent = -1
        // Only right (previous) and left (next) lead to navigation; up and down get codes but no
        // action.
        when (direction) {
            SimpleGestureFilter.SWIPE_RIGHT -> myEvent = 1
            SimpleGestureFilter.SWIPE_LEFT -> myEvent = 2
            SimpleGestureFilter.SWIPE_DOWN -> myEvent = 3
            SimpleGestureFilter.SWIPE_UP -> myEvent = 4
        }
        if (myEvent == 1) {
            displayPreviousSection()
        } else if (myEvent == 2) {
            displayNextSection()
        }
    }

    override fun onDoubleTap() {
        Log.d(TAG, "DoubleTap!")
        // The editor is created once and reused for later double taps.
        if (mEditor == null) {
            mEditor = mSharedPrefs!!.edit()
        }
        // The range start becomes the stored current chapter and verse, so they point at the start
        // of this section when the verse screen opens.
        mEditor!!.putInt("chapterNumber", mStartChapterNumber)
        mEditor!!.putInt("verseNumber", mStartVerseNumber)
        // commit writes synchronously, so the values are stored before the next activity starts.
        mEditor!!.commit()
        val i = Intent(this, DisplayVerseActivity::class.java)
        startActivity(i)
    }

    /* An instance of this class will be registered as a JavaScript interface */
    inner class JavaScriptInterface(internal var mContext: Context?) {

        /**
         * This is not called on the UI thread. Note that if you are load
         * complex data/images/etc in the java code before the toast is shown
         * the toast may be delayed since this is not being called from the UI
         * thread. Might consider adding
         * "JavaScriptInterface.this.mContext.runOnUI(new Runnable() {...})"
         */
        @JavascriptInterface
        fun showToast(toast: String): String {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
            return toast
        }

        @JavascriptInterface
        fun makeItDoubleByJava(value: Int): Int {
            // Int multiplication wraps: 21 gives 42, but values above Int.MAX_VALUE / 2 come back
            // negative.
            return value * 2
        }
    }

    companion object {

        // The tag is built from the shared prefix so log filtering by that prefix catches this
        // class.
        private var TAG = MyGlobals.TAG + " DspSection"

        /**
         * Request code matched in onActivityResult.
         */
        private var RESULT_SETTINGS = 1
    }
}
