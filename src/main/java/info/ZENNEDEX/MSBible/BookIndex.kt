/*
 * Reads a book/chapter/verse index from a JSON asset and finds which entry of that index covers a
 * given book, chapter and verse or section. Each entry is an array: book code, start chapter,
 * start verse, end chapter, end verse, offset, length. getIndexBBB and getIndexOffsetLength both
 * load an entry into mIndexEntry, and the four start/end properties then read from that stored
 * entry, so one of those calls must come first. findInIndex scans the whole index in this way.
 * Read errors are logged and reported through MyGlobals.displayOurSavedValues, and the caller gets
 * -1 or null.
 */
package info.ZENNEDEX.MSBible

import android.util.Log
import org.json.JSONArray
import org.json.JSONException

class BookIndex (private val mMyGlobals: MyGlobals) {
    private var mJsonIndex: JSONArray? = null
    /**
     * The entry the start/end properties read; replaced on every getIndexBBB or
     * getIndexOffsetLength call.
     */
    private var mIndexEntry: JSONArray? = null

    init {
        Log.d(TAG, "constructor")

        if (null == mJsonIndex) {
            Log.d(TAG, "loadIndex " + indexFilename)
            // The whole index is loaded once, when the object is built; the loop below depends on
            // it being non-null.
            mJsonIndex = mMyGlobals.loadJSONArrayFromAssetFile(indexFilename)
        }
    }
    val length: Int
        get() = mJsonIndex!!.length()
    /**
     * Slots 1 to 4 of the current entry are start chapter, start verse, end chapter and end verse;
     * each property yields -1 if its slot cannot be read as an int.
     */
    val indexStartC: Int
        get() {
            var ret = -1
            try {
                ret = mIndexEntry!!.getInt(1)
            } catch (e: JSONException) {
                Log.e(TAG, "getIndexStartC exception", e)
                mMyGlobals.displayOurSavedValues()
            }
            return ret
        }
    val indexStartV: Int
        get() {
            var ret = -1
            try {
                ret = mIndexEntry!!.getInt(2)
            } catch (e: JSONException) {
                Log.e(TAG, "getIndexStartV exception", e)
                mMyGlobals.displayOurSavedValues()
            }
            return ret
        }
    val indexEndC: Int
        get() {
            var ret = -1
            try {
                ret = mIndexEntry!!.getInt(3)
            } catch (e: JSONException) {
                Log.e(TAG, "getIndexEndC exception", e)
                mMyGlobals.displayOurSavedValues()
            }
            return ret
        }
    val indexEndV: Int
        get() {
            var ret = -1
            try {
                ret = mIndexEntry!!.getInt(4)
            } catch (e: JSONException) {
                Log.e(TAG, "getIndexEndV exception", e)
                mMyGlobals.displayOurSavedValues()
            }
            return ret
        }

    /**
     * A JSONException here, for example ix past the end, gives null.
     */
    protected fun getIndexEntry(ix: Int): JSONArray? {
        try {
            return mJsonIndex!!.getJSONArray(ix)
        } catch (e: JSONException) {
            Log.e(TAG, "jsonIndex read exception", e)
            mMyGlobals.displayOurSavedValues()
        }
        return null
    }

    fun getIndexBBB(ix: Int): String? {
        mIndexEntry = getIndexEntry(ix)
        var ret: String? = null
        try {
            ret = mIndexEntry!!.getString(0)
        } catch (e: JSONException) {
            Log.e(TAG, "getIndexBBB exception", e)
            mMyGlobals.displayOurSavedValues()
        }
        return ret
    }

    /**
     * Slots 5 and 6 are returned together as offset and length; null if either cannot be read.
     */
    fun getIndexOffsetLength(ix: Int): DualInts? {
        mIndexEntry = getIndexEntry(ix)
        try {
            val offset = mIndexEntry!!.getInt(5)
            val length = mIndexEntry!!.getInt(6)
            return DualInts(offset, length)
        } catch (e: JSONException) {
            Log.e(TAG, "getIndexOffsetLength $ix exception", e)
            mMyGlobals.displayOurSavedValues()
            return null
        }
    }

    // Look for the index entry of book BBB that contains C:V (C == 555 selects section number V)
    fun findInIndex(BBB: String, C: Int, V: Int): Int {
        Log.d(TAG, "findInIndex $BBB $C:$V")
        // The book's first entry becomes the fallback, and later partial matches replace it; if
        // the book never appears, -1 is returned.
        var bestIxLocal = -1
        var sectionCount = 0
        val entries = mJsonIndex!!.length()
        for (ixLocal in 0 until entries) {
            if (getIndexBBB(ixLocal).equals(BBB)) {
                if (bestIxLocal == -1) bestIxLocal = ixLocal
                // Sections are counted from 0 over the book's entries in order, so V = 2 picks its
                // third entry; a V past the count falls back to the book's last entry.
                if (C == 555) {
                    // Sections
                    if (sectionCount == V) {
                        Log.d(TAG, "Found section $V")
                        return ixLocal
                    }
                    sectionCount++
                    bestIxLocal = ixLocal
                    continue
                }
                if (indexStartC == C) {
                    // Found C
                    if (V >= indexStartV && (V <= indexEndV || indexEndC > C)) {
                        // No need to look further
                        return ixLocal
                    }
                    if (V > indexStartV) {
                        // V lies after this entry. The verse just after its end is guessed to be
                        // in the book's next entry (so a swipe past a chapter's end finds the next
                        // chapter there); any later V, such as 999 for a chapter's last verse,
                        // stays with this entry, which ends the chapter.
                        bestIxLocal = ixLocal
                        // For an entry 3:1 to 3:20, V = 21 moves to the next entry if it belongs
                        // to the same book, while V = 999 keeps this one.
                        if (V == indexEndV + 1 && ixLocal < entries - 1 && getIndexBBB(ixLocal + 1).equals(BBB))
                            bestIxLocal = ixLocal + 1   // look one further
                    }
                } else if (indexEndC == C) {
                    // Found ending C
                    if (V <= indexEndV) {
                        return ixLocal
                    }
                    bestIxLocal = ixLocal
                } else if (indexStartC < C && indexEndC > C) {
                    // check if it's between startC and endC
                    return ixLocal
                }
            }
        }
        Log.e(TAG, "findInIndex: Unable to find $BBB $C:$V")
        return bestIxLocal
    }

    companion object {
        private var TAG = MyGlobals.TAG + " BkIndex"

        private var indexFilename = "CB-BCV-index.1.json"
    }
}
