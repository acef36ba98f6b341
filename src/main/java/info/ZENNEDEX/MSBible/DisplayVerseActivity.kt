package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.NavUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

/**
 * Display a single verse from the Bible.
 */
class DisplayVerseActivity : Activity(), SimpleGestureFilter.SimpleGestureListener {

    private var mDisplayMSFlag: Boolean = false
    private lateinit var mMyGlobals: MyGlobals
    private var mEditor: SharedPreferences.Editor? = null
    private lateinit var mSharedPrefs: SharedPreferences
    private lateinit var mMyWebView: WebView
    private lateinit var mBible: Bible
    private lateinit var gestureDetector: SimpleGestureFilter
    private var mSwipeDirection: Int = 0

    private var mBBB: String? = null
    private var mChapterNumber: Int = 0
    private var mVerseNumber: Int = 0

    private var mStartChapterNumber: Int = 0
    private var mStartVerseNumber: Int = 0
    private var mEndChapterNumber: Int = 0
    private var mEndVerseNumber: Int = 0

    companion object {
        private var TAG = MyGlobals.TAG + " DspVerse"

        private var RESULT_SETTINGS = 1
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate!")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        mDisplayMSFlag = prefs.getBoolean("nativeLanguageDisplay", true)


        mMyGlobals = MyGlobals(this)
        mMyGlobals.loadStartupInfo()

        gestureDetector = SimpleGestureFilter(this, this)

        // mBible is created only if it is not already set, so a Bible built earlier is kept.
        if (!::mBible.isInitialized) {
            mBible = Bible(this, mMyGlobals)
        }
        mSharedPrefs = getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)

        mSwipeDirection = 0

        setupActionBar()

        mMyWebView = findViewById(R.id.BibleView)

        mMyWebView.settings.setBuiltInZoomControls(true)
        mMyWebView.settings.javaScriptEnabled = true

        loadAndFormatCurrentEntry()
    }
    // end of onCreate

    // Set up the {@link ActionBar}, if the API is available.
    private fun setupActionBar() {
        val actionBar = actionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setIcon(R.drawable.ic_launcher)
        }
    }

    // Create the action bar, putting the menu into it
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.display_entry, menu)
        menu.findItem(R.id.action_settings)
                .setTitle(if (mDisplayMSFlag) R.string.action_settings_ms else R.string.action_settings_en)
        menu.findItem(R.id.action_about)
                .setTitle(if (mDisplayMSFlag) R.string.action_about_ms else R.string.action_about_en)
        return true
    }

    // Handle the menu options selection
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        // Respond to the action bar's Up/Home button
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
                startActivityForResult(i, RESULT_SETTINGS)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // called when DisplaySettingsActivity closes, to handle any preference changes
    public override fun onActivityResult(pRequestCode: Int, pResultCode: Int, pData: Intent?) {
        super.onActivityResult(pRequestCode, pResultCode, pData)

        when (pRequestCode) {
            // Settings can change the language flag and stylesheet, so the current verse is
            // rebuilt with the new settings.
            RESULT_SETTINGS -> loadAndFormatCurrentEntry()
        }

    }

    /**
     * Used to call our gesture detector for swipes and dblTaps
     */
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Call onTouchEvent of SimpleGestureFilter class
        this.gestureDetector.onTouchEvent(me)
        // The gesture filter only observes the event; the event is still passed on, so the WebView
        // keeps its own scrolling and zoom.
        return super.dispatchTouchEvent(me)
    }

    // get info to pass back to Bible objects
    private fun getCurrentBibleInfo() {
        Log.d(TAG, "getCurrentBibleInfo()")

        mBBB = mSharedPrefs.getString("BBB", "GEN")

        mChapterNumber = mSharedPrefs.getInt("chapterNumber", 1)
        mVerseNumber = mSharedPrefs.getInt("verseNumber", 1)

        mStartChapterNumber = mSharedPrefs.getInt("startChapterNumber", 1)
        mStartVerseNumber = mSharedPrefs.getInt("startVerseNumber", 1)
        mEndChapterNumber = mSharedPrefs.getInt("endChapterNumber", 1)
        mEndVerseNumber = mSharedPrefs.getInt("endVerseNumber", 1)
    } // end of getCurrentBibleInfo

    // load the full chapterVerses entry
    private fun loadCurrentEntry(): String? {
        Log.d(TAG, "loadCurrentEntry $mBBB $mChapterNumber:$mVerseNumber")

        // mBBB is set by getCurrentBibleInfo with "GEN" as the default, so callers must load the
        // preferences before this.
        return mBible.loadEntry(mBBB!!, mChapterNumber, mVerseNumber)
    } // end of loadCurrentEntry

    // given the full chapterVerses entry string, format and display it
    private fun formatAndDisplayEntry(pEntry: String) {
        Log.d(TAG, "loadAndFormatEntry")


        mMyGlobals.displayOurSavedValues()

        val pageTitle = mBible.getBookName(mBBB!!) + " " + mChapterNumber + ":" + mVerseNumber
        title = pageTitle

        val headWithTitle = ""

        val stylesheet = "<style>" +
                mBible.getStylesheet(true, true, true, true, true) + "</style>"

        val js = "<script type=\"text/javascript\">" + getJavascript() + "</script>"

        val head = "<head>" + stylesheet + headWithTitle + "</head>"

        val bottom = ""

        val body = "<body><div id=\"result\"></div>$pEntry$bottom</body>"

        val html = "<html>$head$body$js</html>"

        mMyWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

        // javascript button handling
        mMyWebView.addJavascriptInterface(JavaScriptInterface(this), "jsInterface")
    } // end of formatAndDisplayEntry

    private fun getJavascript(): String {
        return ""
    } // end of getJavascript()

    // get the div segment with the current verse
    private fun findVerseInEntry(pFullEntry: String?): String? {
        Log.d(TAG, "findVerseInEntry")

        var textSegment: String
        var nextCIX: Int
        var nextVIX: Int
        var nextIX: Int
        val dummy = 999999
        var footnotes: String
        var xrefs: String

        var searchStart: Int
        var ix: Int
        var fnStart: Int
        var fnEnd: Int
        var xrStart: Int
        var xrEnd: Int

        var infLoopCount = 0

        var wantedID = ""
        do {
            // Isolate the verse we are trying to find

            this.getCurrentBibleInfo()

            wantedID = "\"C" + mChapterNumber + "V" + mVerseNumber + "\""

            Log.d(TAG, " findVerseInEntry $wantedID")
            // The ID is searched with its surrounding quotes, so "C3V1" cannot match inside
            // "C3V12" or "C13V1". Returns -1 when the verse is absent, which drives the swipe
            // recovery below.
            var IDix = pFullEntry!!.indexOf(wantedID)
            Log.d(TAG, " IDix=$IDix")
            // step back to the start of the span holding the wanted ID
            var startIX = IDix - 23
            Log.d(TAG, " startIX=$startIX")
            if (startIX >= 0) {
                // take the entry from there on
                textSegment = pFullEntry.substring(startIX)
                // find the start of next verse or start of next chapter
                nextVIX = textSegment.indexOf("<span class=\"verse\"", 25)
                // The 999999 sentinel lets Math.min pick whichever boundary exists; when neither
                // exists the segment runs to the end of the entry.
                if (nextVIX == -1) nextVIX = dummy

                nextCIX = textSegment.indexOf("<span class=\"chapter", 25)
                if (nextCIX == -1) nextCIX = dummy

                nextIX = Math.min(nextVIX, nextCIX)
                if (nextIX != dummy) {
                    textSegment = textSegment.substring(0, nextIX)
                }

                // Now search for any footnotes
                footnotes = ""
                searchStart = 0
                while (true) {
                    ix = textSegment.indexOf("footnoteLinkSymbol", searchStart)
                    if (ix < 0)
                        break
                    // Jumps a fixed 27 characters past the start of the marker to the start of the
                    // footnote text. This relies on the exact markup around each
                    // footnoteLinkSymbol.
                    fnStart = ix + 27
                    Log.d(TAG, " fnStart=$fnStart")
                    // If no closing quote follows, fnEnd is -1 and the substring call throws.
                    fnEnd = textSegment.indexOf("\"", fnStart + 1)
                    Log.d(TAG, " fnEnd=$fnEnd")
                    footnotes += "<p class=\"footnote\">" + textSegment.substring(fnStart, fnEnd) + "</p>"
                    // Continuing from fnEnd moves past this footnote, so each marker is collected
                    // only once.
                    searchStart = fnEnd
                }
                // put on header if any footnotes
                if (footnotes.length > 0)
                    footnotes = "<h3 id=\"footnotesHeader\">Footnotes</h3>$footnotes"

                // Now search for any cross references
                xrefs = ""
                searchStart = 0
                while (true) {
                    ix = textSegment.indexOf("xrefLinkSymbol", searchStart)
                    if (ix < 0)
                        break
                    // The offset is 23 here, not 27, because the xref marker name and its markup
                    // have a different length from the footnote one.
                    xrStart = ix + 23
                    Log.d(TAG, " xrStart=$xrStart")
                    xrEnd = textSegment.indexOf("\"", xrStart + 1)
                    Log.d(TAG, " xrEnd=$xrEnd")
                    xrefs += "<p class=\"xref\">" + textSegment.substring(xrStart, xrEnd) + "</p>"
                    searchStart = xrEnd
                }
                // put on header if any cross references
                if (xrefs.length > 0)
                    xrefs = "<h3 id=\"xrefsHeader\">Cross-references</h3>$xrefs"

                // everything found, return it
                return textSegment + footnotes + xrefs
            } else {
                // todo need to test different swipe events here
                when (mSwipeDirection) {
                    0 -> {
                        Log.e(TAG, " Unable to find $wantedID")
                        return null
                    }
                    1 -> {
                        // R=P swipe
                        Log.e(TAG, " R=P Unable to find$wantedID")
                        if (mEditor == null) {
                            mEditor = mSharedPrefs.edit()
                        }
                        // A record that runs past the wanted chapter ends in a later one, so the
                        // last verse of the wanted chapter that it holds is tried instead.
                        if (mEndChapterNumber > mChapterNumber) {
                            Regex("\"C${mChapterNumber}V(\\d+)\"").findAll(pFullEntry).lastOrNull()?.let {
                                mEndChapterNumber = mChapterNumber
                                mEndVerseNumber = it.groupValues[1].toInt()
                            }
                        }
                        Log.e(TAG, "  so trying end $mEndChapterNumber:$mEndVerseNumber")
                        mEditor!!.putInt("chapterNumber", mEndChapterNumber)
                        mEditor!!.putInt("verseNumber", mEndVerseNumber)
                    }
                    2 -> {
                        Log.e(TAG, " L=N Unable to find$wantedID")
                        // L=N swipe
                        if (mEditor == null) {
                            mEditor = mSharedPrefs.edit()
                        }
                        // On a left swipe (2) past the last verse of a chapter at or after the
                        // record's start, the search moves to verse 1 of the next chapter. It stops
                        // with null once the end chapter is reached. Otherwise it falls back to the
                        // stored start position.
                        if (mStartChapterNumber < mChapterNumber || mStartChapterNumber == mChapterNumber && mStartVerseNumber <= mVerseNumber) {
                            if (mChapterNumber >= mEndChapterNumber) {
                                Log.e(TAG, " Unable to find $wantedID")
                                return null
                            }
                            Log.e(TAG, "  so trying next " + (mChapterNumber + 1) + ":1")
                            mEditor!!.putInt("chapterNumber", mChapterNumber + 1)
                            mEditor!!.putInt("verseNumber", 1)
                        } else {
                            Log.e(TAG, "  so trying start $mStartChapterNumber:$mStartVerseNumber")
                            mEditor!!.putInt("chapterNumber", mStartChapterNumber)
                            mEditor!!.putInt("verseNumber", mStartVerseNumber)
                        }
                    }
                }
                // Up/down swipes (3, 4) write nothing, so for those the loop retries the same ID
                // until the count runs out.
                if (mEditor == null) {
                    mEditor = mSharedPrefs.edit()
                }
                mEditor!!.commit()
            }
            infLoopCount++
        } while (infLoopCount <= 3)
        Log.e(TAG, "Infinite loop searching for $wantedID")
        return null
    }

    // get, extract and display the current entry
    // return false if no entry
    private fun loadAndFormatCurrentEntry(): Boolean {
        Log.d(TAG, "loadAndFormatCurrentEntry")


        getCurrentBibleInfo()

        // Any failure to locate the verse returns false without changing the displayed page.
        val verseSegment = findVerseInEntry(loadCurrentEntry()) ?: return false

        formatAndDisplayEntry(verseSegment)
        return true
    } // end of loadAndFormatCurrentEntry


    // Display the previous verse or wrap back to the previous chapter, and reload the screen
    private fun displayPreviousVerse() {
        Log.d(TAG, "displayPreviousVerse")

        var dpvResult = false
        if (mVerseNumber > 1) {
            mVerseNumber--

            Log.d(TAG, " Changed to v$mVerseNumber")
            if (mEditor == null) {
                mEditor = mSharedPrefs.edit()
            }
            mEditor!!.putInt("verseNumber", mVerseNumber)
            mEditor!!.commit()
            dpvResult = loadAndFormatCurrentEntry()
        } else { // at verse 1
            // At chapter 1 verse 1 nothing changes, and dpvResult stays false so the "no previous"
            // toast is shown.
            if (mChapterNumber > 1) {
                mChapterNumber--
                mVerseNumber = 999

                Log.d(TAG, " Changed to cv$mChapterNumber:$mVerseNumber")
                if (mEditor == null) {
                    mEditor = mSharedPrefs.edit()
                }
                mEditor!!.putInt("chapterNumber", mChapterNumber)
                mEditor!!.putInt("verseNumber", mVerseNumber)
                mEditor!!.commit()
                dpvResult = loadAndFormatCurrentEntry()
            }// end of previous chapter
        } // end of previous verse

        if (!dpvResult) {
            Log.e(TAG, "No previous verse")
            val str = resources.getString(R.string.noPrevious_en)
            mMyGlobals.displayErrorToast(str)
        }
    } // end of displayPreviousVerse

    // Display the next verse, and reload the screen
    private fun displayNextVerse() {
        Log.d(TAG, "displayNextVerse")

        var dnvResult = false
        // The next verse number is always attempted. Running past the chapter end is resolved by
        // the left-swipe branch of findVerseInEntry, which moves to the next chapter or fails.
        if (mVerseNumber < 999) {
            // not yet at end of chapter
            mVerseNumber++

            Log.d(TAG, " Changed to v$mVerseNumber")
            if (mEditor == null) {
                mEditor = mSharedPrefs.edit()
            }
            mEditor!!.putInt("verseNumber", mVerseNumber)
            mEditor!!.commit()
            dnvResult = loadAndFormatCurrentEntry()
            if (!dnvResult) {
                // nothing follows, so the stored verse goes back to the one shown
                mEditor!!.putInt("verseNumber", --mVerseNumber)
                mEditor!!.commit()
            }
        } // end of not yet at end of chapter

        if (!dnvResult) {
            Log.e(TAG, "No next verse")
            val str = resources.getString(R.string.noNext_en)
            mMyGlobals.displayErrorToast(str)
        }

    } // end of displayNextVerse

    override fun onSwipe(pDirection: Int) {
        var myEvent = -1
        var str = ""

        if (pDirection == SimpleGestureFilter.SWIPE_RIGHT) {
            myEvent = 1
            str = "Swipe right"
        } else if (pDirection == SimpleGestureFilter.SWIPE_LEFT) {
            myEvent = 2
            str = "Swipe left"
        } else if (pDirection == SimpleGestureFilter.SWIPE_DOWN) {
            myEvent = 3
            str = "Swipe down"
        } else if (pDirection == SimpleGestureFilter.SWIPE_UP) {
            myEvent = 4
            str = "Swipe up"
        }
        Log.d(TAG, str)

        // Following handles only "previous" and "next" swipe events
        mSwipeDirection = myEvent
        if (myEvent == 1)
            displayPreviousVerse()
        else if (myEvent == 2)
            displayNextVerse()

    }

    override fun onDoubleTap() {
        Log.d(TAG, "DoubleTap!")

        // todo should this instead go to the normal chapter display?

        val i = Intent(this, DisplaySectionActivity::class.java)
        startActivity(i)

    }

    inner class JavaScriptInterface(internal var mContext: Context?) {

        // Javascript button handling
        @JavascriptInterface
        fun showToast(toast: String): String {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
            return toast
        }

        @JavascriptInterface
        fun makeItDoubleByJava(value: Int): Int {
            return value * 2
        }
    }

} // end of class DisplayVerseActivity
