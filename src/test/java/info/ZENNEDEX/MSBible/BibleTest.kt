package info.ZENNEDEX.MSBible

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/*
 * The data set's index, in reading order:
 * 0-2 FRT sections, 3-4 MRK introduction, 5 MRK 1:1-5, 6 MRK 1:6-8, 7 MRK 2:1–3:2, 8 MRK 3:3–4:1,
 * 9 JN2 1:1-4, 10 GLO section.
 */
@RunWith(RobolectricTestRunner::class)
class BibleTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val globals by lazy { MyGlobals(activity) }
    private val index by lazy { BookIndex(globals) }

    @Test
    fun findInIndexGivesTheEntryHoldingAVerseOrTheBestOneBesideIt() {
        assertEquals(5, index.findInIndex("MRK", 1, 1))
        assertEquals(6, index.findInIndex("MRK", 1, 7))
        assertEquals(3, index.findInIndex("MRK", 0, 1))
        // A verse of the chapter that an entry runs into
        assertEquals(7, index.findInIndex("MRK", 3, 2))
        // The verse just after a chapter's last entry: the book's next entry, where the next chapter starts
        assertEquals(7, index.findInIndex("MRK", 1, 9))
        // 999, a chapter's last verse: the entry that ends the chapter
        assertEquals(6, index.findInIndex("MRK", 1, 999))
        // Past a book's end: its last entry, not the next book's first
        assertEquals(8, index.findInIndex("MRK", 4, 2))
        assertEquals(9, index.findInIndex("JN2", 1, 5))
    }

    @Test
    fun findInIndexCountsSectionsWithinTheBookAndKnowsNoOtherBook() {
        assertEquals(1, index.findInIndex("FRT", 555, 1))
        assertEquals(4, index.findInIndex("MRK", 555, 1))
        assertEquals(2, index.findInIndex("FRT", 555, 7))      // past the end: the last
        assertEquals(-1, index.findInIndex("REV", 1, 1))
    }

    @Test
    fun aJsonAssetThatIsMissingLoadsAsNull() {
        assertNull(globals.loadJSONArrayFromAssetFile("CBDivisionNames.1.json"))
        assertNull(globals.loadJSONObjectFromAssetFile("CBMissing.json"))
    }

    @Test
    fun dictionaryPairsApplyInOrderSoEarlierExpansionsAreExpandedFurther() {
        val entry = Bible(activity, globals).loadEntry(5)!!

        // "$" gives "~^", which the later pairs "^" and "~" then expand
        assertTrue(entry.contains("Yesus.<a class=\"footnoteLinkSymbol\" title=\"Nota contoh: ayat ini ditulis untuk ujian.\">*</a>"))
        assertTrue(entry.contains("</span></span><span class=\"verse\" id=\"C1V2\"><span class=\"verseNumberPrespace\"> </span>"))
        assertTrue(entry.endsWith("Mereka mendengar dengan tekun.</span></span></p>"))
        assertFalse(entry.any { it in "$^~`%|{}@" })
    }

    @Test
    fun stylesheetFollowsItsFlags() {
        globals.loadStartupInfo()
        val bible = Bible(activity, globals)

        val none = bible.getStylesheet(false, false, false, false, false)
        assertTrue(none.contains("span.verseOneNumber {display:None; }"))
        assertTrue(none.contains("span.verseNumber {display:None; }"))
        assertTrue(none.contains(".footnoteLinkSymbol { display:None; }"))
        assertTrue(none.contains(".xrefLinkSymbol { display:None; }"))
        assertFalse(none.contains("WordsOfJesus"))

        val all = bible.getStylesheet(true, true, true, true, false)
        assertTrue(all.contains("span.verseOneNumber {display:None; }"))
        assertTrue(all.contains("span.verseNumber {vertical-align:super; font-size:0.8em; color:red; }"))
        assertTrue(all.contains(".footnoteLinkSymbol { vertical-align:super;"))
        assertTrue(all.contains(".xrefLinkSymbol { vertical-align:super;"))
        assertTrue(all.contains("span.WordsOfJesus { color:#800000; }"))

        // One verse at a time shows every number, verse one's too, sized by the screen's width
        val individual = bible.getStylesheet(false, false, false, false, true)
        assertTrue(individual.contains("span.verseOneNumber {vertical-align:super; font-size:1.2em; color:red; }"))
        assertTrue(individual.contains("span.verseText { font-size:1.2em; }"))
        savedValues().edit().putInt("screenWidth", 1080).commit()
        assertTrue(bible.getStylesheet(false, false, false, false, true).contains("span.verseNumber {vertical-align:super; font-size:1.6em; color:red; }"))
    }
}
