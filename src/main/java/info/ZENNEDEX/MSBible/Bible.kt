package info.ZENNEDEX.MSBible

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.io.DataInputStream
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException

/**
 * Bible class for accessing records/verses.
 */

internal class Bible
//=====================
/**
 * Constructor

 * @param mActivity   -- the calling Activity
 * @param mMyGlobals  -- keeps globals stored in a central place
 */
(private val mActivity: Activity, private val mMyGlobals: MyGlobals) {
    private val mContext: Context
    private var mIndex: BookIndex? = null

    private var mSharedPrefs: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null
    private var mDivisionNames: JSONArray? = null
    private var mBookNames: JSONArray? = null
    private var mJsonCompressionDict: JSONArray? = null

    init {
        Log.d(TAG, "constructor")
        mContext = mActivity.applicationContext
        // mIndex is always null at this point in a new instance, so a BookIndex is built here for
        // every Bible object.
        if (mIndex == null)
            mIndex = BookIndex(mMyGlobals)  //.. builds index if not done already
    }

    /**
     * Get number of index records.
     *
     * @return integer length of index table
     */
    //--------------------------------------------------------
    fun getIndexLength(): Int {
        // Throws if mIndex is null; the init block sets it before any call can reach this getter.
        return mIndex!!.length
    }

    /**
     * Get division names.

     * @return JSONArray of division names
     */
    //------------------------------------
    protected val divisionNames: JSONArray?
        get() {
            Log.d(TAG, "getDivisionNames")
            if (mDivisionNames == null)
                mDivisionNames = mMyGlobals.loadJSONArrayFromAssetFile(divisionNamesFilename)
            return mDivisionNames
        }

    /**
     * Get book names.

     * @return JSONArray of book names
     */
    //-----------------------------------
    val bookNames: JSONArray?
        get() {
            Log.d(TAG, "getBooknames")
            if (mBookNames == null)
                mBookNames = mMyGlobals.loadJSONArrayFromAssetFile(bookNamesFilename)
            return mBookNames
        }

    /**
     * Reads the header info and saves it in shared preferences.
     */
    //------------------------------------
    fun loadBibleHeader() {
        Log.d(TAG, "loadBibleHeader")
        val mJsonHeader = mMyGlobals.loadJSONObjectFromAssetFile(headerFilename)
        // -1 and null are the values stored when the header is missing or lacks either key, so
        // readers of these preferences must treat -1 as "unknown".
        var dataFormatVersion = -1
        var conversionDate: String? = null
        try {
            // If the header file fails to load, mJsonHeader is null and the !! throws
            // NullPointerException, which is not caught by the JSONException handler.
            dataFormatVersion = mJsonHeader!!.getInt("Data format version")
            conversionDate = mJsonHeader.getString("Conversion date")
        } catch (jsE: JSONException) {
            Log.e(TAG, "json object exception", jsE)
            jsE.printStackTrace()
        }

        if (mSharedPrefs == null)
            mSharedPrefs = mActivity.getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)
        if (mEditor == null)
            mEditor = mSharedPrefs!!.edit()
        mEditor!!.putInt("dataFormatVersion", dataFormatVersion)
        mEditor!!.putString("conversionDate", conversionDate)
        // commit() writes synchronously and blocks the calling thread until the preferences are on
        // disk.
        mEditor!!.commit()
    }

    /**
     * Reads a bible record from its file.
     * Finds the record given its coordinates and calls on.

     * @param BBB  -- the book bbb
     * @param C    -- the chapter number
     * @param V    -- the verse number
     * @return The raw (compressed) entry for this book..c:v
     */
    //-----------------------------------------------
    private fun loadRawEntry(BBB: String, C: Int, V: Int): String? {
        Log.d(TAG, "loadRawEntry from " + BBB + " " + C + ":" + V)
        var result: String?
        if (mSharedPrefs == null)
            mSharedPrefs = mActivity.getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)
        // findInIndex returns -1 for coordinates that are not in the index; that case gives a null
        // result instead of an out-of-range read.
        val resultIx = mIndex!!.findInIndex(BBB, C, V)
        if (resultIx == -1) {
            Log.e(TAG, " Didn't find it!")
            result = null
        } else
            result = loadRawEntry(resultIx)
        return result
    }

    /**
     * Reads a bible record from its file
     * and stores the BBB location in the sharedprefs for later.
     *
     * @param ix  -- index location in reference table
     *
     * This gets the book (BBB) and chapter/verse locations
     * as well as the offset within the book's html file
     * so we can get the raw (compressed) entry
     *
     * @return The raw (compressed) entry for this book
     */
    //------------------------------------------
    private fun loadRawEntry(ix: Int): String? {
        Log.d(TAG, "loadRawEntry from " + ix)
        var result: String? = null
        val BBB = mIndex!!.getIndexBBB(ix)
        if (mSharedPrefs == null)
            mSharedPrefs = mActivity.getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)
        if (mEditor == null)
            mEditor = mSharedPrefs!!.edit()
        // The index number, book id and chapter/verse range are committed to shared preferences on
        // every load, before the file is read, so they are saved even when the read later fails.
        mEditor!!.putInt("indexNum", ix)
        mEditor!!.putString("BBB", BBB)
        // indexStartC and the related start and end values are read after getIndexBBB(ix) has been
        // called, so they reflect the most recent index lookup; calling them before that lookup
        // would store values from an earlier entry.
        val startC = mIndex!!.indexStartC
        val startV = mIndex!!.indexStartV
        mEditor!!.putInt("startChapterNumber", startC)
        mEditor!!.putInt("startVerseNumber", startV)
        mEditor!!.putInt("endChapterNumber", mIndex!!.indexEndC)
        mEditor!!.putInt("endVerseNumber", mIndex!!.indexEndV)
        mEditor!!.commit()

        val resultDI = mIndex!!.getIndexOffsetLength(ix)
        val fileOffset = resultDI!!.int1
        val recordLength = resultDI.int2

        Log.d(TAG, " loadRawEntry got " + BBB + " " + fileOffset + ":" + recordLength)
        Log.d(TAG, " loadRawEntry starts " + mIndex!!.indexStartC + ":" + mIndex!!.indexStartV)
        Log.d(TAG, " loadRawEntry ends " + mIndex!!.indexEndC + ":" + mIndex!!.indexEndV)
        try {
            val iS = mContext.assets.open(bookFilenameTemplate.replace("BBB", BBB!!))
            // The file is a single concatenated asset, so the record is reached by skipping
            // fileOffset bytes and then reading recordLength bytes, both taken from the index
            // entry for ix. A single skip or read may take fewer bytes, so both go on until done;
            // a file that ends first throws, and no record is given.
            val dataStream = DataInputStream(iS)
            dataStream.skipBytes(fileOffset)
            val buffer = ByteArray(recordLength)
            dataStream.readFully(buffer)
            iS.close()
            // The bytes are decoded with the platform default charset, not a charset stated by the
            // file, so the text is only correct when the asset was written in that same encoding.
            result = String(buffer, Charset.defaultCharset())
        } catch (e: Exception) {
            Log.e(TAG, "loadRawEntry read exception", e)
        }
        return result
    }

    /**
     * Expand a single record using preloaded compression characters table.

     * @param compressedEntry  raw entry from file
     * @return string expanded entry
     */
    //--------------------------------------------------------
    private fun decompressEntry(compressedEntry: String?): String? {
        // A null input is logged and returned as null; otherwise the dictionary is loaded once per
        // Bible instance and cached in mJsonCompressionDict.
        var result = compressedEntry
        Log.d(TAG, "decompressEntry")
        if (compressedEntry == null)
            Log.e(TAG, "Oops dE")
        else {
            if (mJsonCompressionDict == null)
                mJsonCompressionDict = mMyGlobals.loadJSONArrayFromAssetFile(compressionDictFilename)
            var compressionEntry: JSONArray?
            var shortString: String? = null
            var longString: String?
            result = compressedEntry
            var i = 0
            val ii = mJsonCompressionDict!!.length()
            // Replacements run in dictionary order, and each one works on the output of the
            // previous one, so reordering the dictionary can change the result. For example, with
            // pairs ["@","ab"] then ["a","X"], "@" becomes "ab" and then "Xb".
            while (i < ii) {
                compressionEntry = null
                try {
                    // An entry that cannot be read is logged and skipped; the loop still moves on
                    // to the next index.
                    compressionEntry = mJsonCompressionDict!!.getJSONArray(i)
                } catch (jaE: JSONException) {
                    Log.e(TAG, "jsonCompressionIndex read exception", jaE)
                }

                shortString = null
                longString = null
                try {
                    // Each dictionary entry is expected to be an array of [short, long]. If the
                    // entry is null, the !! throws NullPointerException, which the JSONException
                    // catch does not catch.
                    shortString = compressionEntry!!.getString(0)
                    longString = compressionEntry.getString(1)
                } catch (jsEx: JSONException) {
                    Log.e(TAG, "jsonCompressionIndex entry read exception", jsEx)
                }

                // A pair is only applied when both strings were read. An empty shortString would
                // insert longString between every character, so the dictionary must not contain
                // one.
                if (shortString != null && longString != null) {
                    result = result!!.replace(shortString, longString)
                }
                ++i
            }
        }
        return result
    }

    /**
     * Decompresses an entry that is specified by coordinates

     * @param BBB  -- Book id
     * @param C    -- Chapter number
     * @param V    -- Verse number
     * @return string -- the decompressed entry
     */
    //--------------------------------------------------
    fun loadEntry(BBB: String, C: Int, V: Int): String? {
        Log.d(TAG, "loadEntry " + BBB + " " + C + ":" + V)
        return decompressEntry(loadRawEntry(BBB, C, V))
    }

    /**
     * Decompresses an entry that is specified by index location

     * @param ix  -- location in reference table
     * @return string -- the decompressed entry
     */
    //---------------------------------------
    fun loadEntry(ix: Int): String? {
        Log.d(TAG, "loadEntry " + ix)
        return decompressEntry(loadRawEntry(ix))
    }


    /**
     * Finds the full name for a given bible book name identifier.

     * @param BBB  -- Book id
     * @return full book name
     */
    //------------------------------
    fun getBookName(BBB: String): String? {
        Log.d(TAG, "getBookName " + BBB)
        var booknameEntry: JSONArray?
        var thisBBB: String?
        var bookName: String? = null
        var i: Int
        var ii: Int
        if (mBookNames == null)
            mBookNames = mMyGlobals.loadJSONArrayFromAssetFile(bookNamesFilename)
        i = 0
        ii = mBookNames!!.length()
        // Linear search over book-name entries of the form [BBB, ?, fullName]; the first entry
        // whose element 0 equals BBB wins, and null is returned when nothing matches.
        while (i < ii) {
            booknameEntry = null
            try {
                booknameEntry = mBookNames!!.getJSONArray(i)
            } catch (jaE: JSONException) {
                Log.e(TAG, "booknames read exception", jaE)
            }

            thisBBB = null
            // bookName is reset on every pass so that a failed read of one entry cannot leak a
            // name from an earlier entry into a match.
            bookName = null
            if (booknameEntry != null) {
                try {
                    thisBBB = booknameEntry.getString(0)
                    bookName = booknameEntry.getString(2)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            if (thisBBB == BBB)
                return bookName
            ++i
        }
        return null
    }

    /**
     * Creates the stylesheet (CSS) for the reader.

     * @param displayVerseNumbersFlag -- requests separate formatting for verse numbers
     * @param displayWoJFlag -- requests formatting for words spoken by Jesus
     * @param displayFNAnchorsFlag -- requests formatting for footnote anchor symbols
     * @param displayXRAnchorsFlag -- requests formatting for cross reference symbols
     * @param individualFlag -- requests that each verse gets its own span
     * @return full stylesheet
     */
    //-----------------------------------------------------------------------------
    fun getStylesheet(displayVerseNumbersFlag: Boolean, displayWoJFlag: Boolean, displayFNAnchorsFlag: Boolean, displayXRAnchorsFlag: Boolean, individualFlag: Boolean): String {
        Log.d(TAG, "getStylesheet")

        if (mSharedPrefs == null)
            mSharedPrefs = mActivity.getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)

        // -1 is the value when screenWidth was never stored; it is below the 1000 threshold, so
        // the smaller 1.2em size is used.
        val screenWidth = mSharedPrefs!!.getInt("screenWidth", -1)

        var styles = ""
        styles += "h1.mainTitle1 { font-size:3em; text-align:center; }"
        styles += "h1.mainTitle2 { font-size:2.5em; text-align:center; }"
        styles += "h1.mainTitle3 { font-size:2em; text-align:center; }"
        styles += "h3.sectionHeading1 { text-align:center; color:brown; }"
        styles += "h3.sectionHeading2 { text-align:center; color:brown; }"
        styles += "h3.sectionHeading3 { text-align:center; color:brown; }"
        styles += "p.sectionCrossReference {text-align:center; }"
        styles += "p.descriptiveTitle {text-align:center; color:darkPurple; }"
        styles += "span.chapterNumber {font-size:2em; color:green; }"
        styles += "span.chapterNumberPostspace { }"
        styles += "p.indentedProseParagraph1 { margin-left:1em; }"
        styles += "p.indentedProseParagraph2 { margin-left:2em; }"
        styles += "p.indentedProseParagraph3 { margin-left:3em; }"
        styles += "p.indentedProseParagraph4 { margin-left:4em; }"
        styles += "p.poetryParagraph1 { margin-left:1em; }"
        styles += "p.poetryParagraph2 { margin-left:2em; }"
        styles += "p.poetryParagraph3 { margin-left:3em; }"
        styles += "p.poetryParagraph4 { margin-left:4em; }"
        styles += ".listItem1 { margin-left:1em; }"
        styles += ".listItem2 { margin-left:2em; }"
        styles += ".introductionListItem1 { margin-left:1em; }"
        styles += ".introductionListItem2 { margin-left:2em; }"

        // In individual mode every verse number is shown, including verse one, whatever
        // displayVerseNumbersFlag says; that flag only matters in the else branch.
        if (individualFlag) {
            var charSize = "1.2"
            // Widths above 1000 scale verse numbers and text up from 1.2em to 1.6em.
            if (screenWidth > 1000) {
                charSize = "1.6"
            }
            styles += "span.verseOnePrespace {font-size:1em; }"
            styles += "span.verseNumberPrespace {font-size:1em; }"
            styles += String.format("span.verseOneNumber {vertical-align:super; font-size:%sem; color:red; }", charSize)
            styles += String.format("span.verseNumber {vertical-align:super; font-size:%sem; color:red; }", charSize)
            styles += "span.verseOnePostspace {font-size:1em; }"
            styles += "span.verseNumberPostspace {font-size:1em; }"
            styles += String.format("span.verseText { font-size:%sem; }", charSize)
        } else {
            // Outside individual mode, verse one's number and its spacing spans are always hidden,
            // even when other verse numbers are shown.
            styles += "span.verseOnePrespace {display:None; }"
            styles += "span.verseOneNumber {display:None; }"
            styles += "span.verseOnePostspace {display:None; }"
            if (displayVerseNumbersFlag) {
                styles += "span.verseNumberPrespace {font-size:0.7em; }"
                styles += "span.verseNumber {vertical-align:super; font-size:0.8em; color:red; }"
                styles += "span.verseNumberPostspace {font-size:0.5em; }"
            } else {
                styles += "span.verseNumberPrespace {display:None; }"
                styles += "span.verseNumber {display:None; }"
                styles += "span.verseNumberPostspace {display:None; }"
            }
        }
        styles += "span.keyword { border-bottom:1px dotted; }"
        styles += "span.glossaryKeyword { font-weight:bold; }"

        if (displayFNAnchorsFlag) {
            styles += ".footnoteLinkSymbol { vertical-align:super; font-size:0.6em; color:orange; text-decoration:none; }"
        } else {
            styles += ".footnoteLinkSymbol { display:None; }"
        }

        if (displayXRAnchorsFlag) {
            styles += ".xrefLinkSymbol { vertical-align:super; font-size:0.6em; color:pink; text-decoration:none; }"
        } else {
            styles += ".xrefLinkSymbol { display:None; }"
        }

        if (displayWoJFlag) {
            styles += "span.WordsOfJesus { color:#800000; }"
        }
        styles += "span.boldItalic {font-weight:bold; font-style:italic; }"
        styles += "span.italic {font-style:italic; }"
        styles += "span.bold {font-weight:bold; }"
        return styles
    }

    companion object {

        private var TAG = MyGlobals.TAG + " Bible"
        private var headerFilename = "CBHeader.json"
        private var divisionNamesFilename = "CBDivisionNames.1.json"
        private var bookNamesFilename = "CBBookNames.1.json"
        /**
         * The literal "BBB" in this template is replaced by the book id to form the asset file
         * name for each book.
         */
        private var bookFilenameTemplate = "CBBook.BBB.1.html"
        private var compressionDictFilename = "CBCmprnDict.1.json"
        //============================================================
    }
}
/* =====================================================================================*
 * END OF CLASS                                                                  *
 * =================================================================================== */
