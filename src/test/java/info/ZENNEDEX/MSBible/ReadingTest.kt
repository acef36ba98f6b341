/*
 * Follows reading from the main menu into the section and verse displays. open() launches the app
 * and taps through to a DisplaySectionActivity, and verseOf() double taps that screen to reach a
 * DisplayVerseActivity. Tests then swipe, double tap, open settings or tap Up on those screens,
 * and read the toolbar title, the page HTML and the last toast. Element ids such as C1V2 show
 * which chapter and verse a page holds. The swipes step across the records listed in BibleTest's
 * index comment.
 */
package info.ZENNEDEX.MSBible

import android.support.v4.app.NavUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadingTest {

    /** Starts the app and taps [book], then [button] on its chapter menu when given. */
    private fun open(book: String, button: String? = null): ActivityController<DisplaySectionActivity> {
        val main = launch().get()
        tap(main, book)
        if (button != null) tap(main, button)
        return follow(main)
    }

    /** Double taps [section] and shows the verse display that it starts. */
    private fun verseOf(section: DisplaySectionActivity): ActivityController<DisplayVerseActivity> {
        doubleTap(section)
        return follow(section)
    }

    /**
     * Collects every id of the form C<n>V<n> in page order. The html must not be null, so a screen
     * that has loaded no page fails here.
     */
    private fun verses(html: String?) = Regex("id=\"(C\\d+V\\d+)\"").findAll(html!!).map { it.groupValues[1] }.toList()

    @Test
    fun chapterButtonShowsItsRecordDecompressedAndStyled() {
        // Chapter 1 of Mrk opens record 5, MRK 1:1-5.
        val section = open("Mrk", "1").get()

        val html = page(section)!!
        assertEquals("Markus 1:1-5", toolbarTitle(section))
        assertEquals(listOf("C1V1", "C1V2", "C1V3", "C1V4", "C1V5"), verses(html))
        assertTrue(html.contains("Inilah permulaan kisah contoh tentang Yesus."))
        assertTrue(html.startsWith("<html><head><style>h1.mainTitle1"))
        assertTrue(html.contains("span.verseNumber {vertical-align:super; font-size:0.8em; color:red; }"))
    }

    @Test
    fun introductionIsTitledWithTheBookNameAloneAcrossItsRecords() {
        // The introduction spans records 3 and 4, and a left swipe moves to the second record
        // without changing the title.
        val section = open("Mrk", "Pgn").get()
        assertEquals("Markus", toolbarTitle(section))
        assertTrue(page(section)!!.contains("bahagian pertama"))

        swipe(section, left = true)
        assertEquals("Markus", toolbarTitle(section))
        assertTrue(page(section)!!.contains("bahagian kedua"))
    }

    @Test
    fun sectionSwipesFollowTheIndexAndStopAtItsEnds() {
        // Glosari is the index's last record, 10, so a left swipe only shows a toast and leaves
        // the page as it was.
        val last = open("Glosari").get()
        val glossary = page(last)
        swipe(last, left = true)
        assertEquals("Nothing after this", lastToast())
        assertEquals(glossary, page(last))

        swipe(last, left = false)
        assertEquals("2 Yohanes 1:1-4", toolbarTitle(last))

        // The toast is reset so that the next lastToast reads only what this second screen shows.
        ShadowToast.reset()
        // Prakata's Pgn is record 0, the first in the index.
        val first = open("Prakata", "Pgn").get()
        swipe(first, left = false)
        assertEquals("Nothing before this", lastToast())
        swipe(first, left = true)
        assertTrue(page(first)!!.contains("Kata pengantar"))
    }

    @Test
    fun doubleTapShowsTheFirstVerseWithItsNotes() {
        val verse = verseOf(open("Mrk", "1").get()).get()

        val html = page(verse)!!
        assertEquals("Markus 1:1", verse.title)
        assertEquals(listOf("C1V1"), verses(html))
        assertTrue(html.contains("<h3 id=\"footnotesHeader\">Footnotes</h3><p class=\"footnote\">Nota contoh: ayat ini ditulis untuk ujian.</p>"))
        assertTrue(html.contains("<h3 id=\"xrefsHeader\">Cross-references</h3><p class=\"xref\">Mrk 2:1</p>"))
    }

    @Test
    fun verseSwipesStepAcrossRecordAndChapterEndsBothWays() {
        // From 1:1, five steps reach 1:6 and move from record 5 into record 6. Three more steps go
        // 1:7, 1:8, 2:1, because chapter 1 ends at verse 8.
        val section = open("Mrk", "1").get()
        val verse = verseOf(section).get()

        swipe(verse, left = false)
        assertEquals("Nothing before this", lastToast())
        assertEquals("Markus 1:1", verse.title)
        repeat(5) { swipe(verse, left = true) }
        assertEquals("Markus 1:6", verse.title)
        repeat(3) { swipe(verse, left = true) }
        assertEquals("Markus 2:1", verse.title)
        assertEquals(listOf("C2V1"), verses(page(verse)))

        swipe(verse, left = false)
        assertEquals("Markus 1:8", verse.title)
        assertEquals(listOf("C1V8"), verses(page(verse)))
    }

    @Test
    fun verseSwipesStepThroughARecordThatCrossesAChapterBothWays() {
        // Record 7 holds 2:1 to 2:4 and then 3:1 and 3:2. The sixth step forward reaches 3:3 in
        // record 8, and stepping back from there ends at 1:8 in record 6.
        val section = open("Mrk", "3").get()
        assertEquals("Markus 2:1–3:2", toolbarTitle(section))
        val verse = verseOf(section).get()
        val titles = { left: Boolean, n: Int -> (1..n).map { swipe(verse, left); verse.title.toString() } }

        assertEquals(listOf("2:2", "2:3", "2:4", "3:1", "3:2", "3:3").map { "Markus $it" }, titles(true, 6))
        assertEquals(listOf("3:2", "3:1", "2:4", "2:3", "2:2", "2:1", "1:8").map { "Markus $it" }, titles(false, 7))
        assertEquals(listOf("C1V8"), verses(page(verse)))
    }

    @Test
    fun verseSwipeStopsAtTheBooksLastVerseAndStaysOnIt() {
        // The book's last record runs from 3:3 into chapter 4, whose one verse ends the book
        val section = open("Mrk", "3").get()
        // Record 8 is shown first, so the double tap starts at 3:3. Four steps go 3:4, 3:5, 3:6
        // and 4:1.
        swipe(section, left = true)
        val verse = verseOf(section).get()
        repeat(4) { swipe(verse, left = true) }
        assertEquals("Markus 4:1", verse.title)

        swipe(verse, left = true)
        assertEquals("Nothing after this", lastToast())
        assertEquals("Markus 4:1", verse.title)
        // After the refused step, the saved book is still MRK and has not moved on to JN2.
        assertEquals("MRK", savedValues().getString("BBB", null))
        swipe(verse, left = false)
        assertEquals("Markus 3:6", verse.title)
    }

    @Test
    fun doubleTapOnAVerseShowsItsSection() {
        val section = open("Mrk", "1").get()
        val verse = verseOf(section).get()
        // Six steps from 1:1 reach 1:7, which is inside record 6, so the double tap shows that
        // record.
        repeat(6) { swipe(verse, left = true) }

        doubleTap(verse)
        val back = follow<DisplaySectionActivity>(verse).get()
        assertEquals("Markus 1:6-8", toolbarTitle(back))
        assertEquals(listOf("C1V6", "C1V7", "C1V8"), verses(page(back)))
    }

    @Test
    fun verseOfAnIntroductionIsNotFoundAndNothingIsShown() {
        // An introduction has no verse to find, so the verse display loads no page.
        assertNull(page(verseOf(open("Mrk", "Pgn").get()).get()))
    }

    @Test
    fun displaySettingsRedrawTheRecordShownWithTheChangedStyle() {
        val section = open("Mrk", "1")
        // The swipe moves to record 6 first, so the redraw must keep the record being shown rather
        // than the one first opened.
        swipe(section.get(), left = true)
        changeSettings<DisplaySettingsActivity>(section) { prefs ->
            assertEquals(6, prefs.preferenceScreen.preferenceCount)
            assertEquals("Nombor ayat", checkBox(prefs, "verseNumberDisplay").title)
            checkBox(prefs, "verseNumberDisplay").isChecked = false
            checkBox(prefs, "wordsOfJesusDisplay").isChecked = false
        }

        val html = page(section.get())
        assertEquals("Markus 1:6-8", toolbarTitle(section.get()))
        assertEquals(listOf("C1V6", "C1V7", "C1V8"), verses(html))
        assertTrue(html!!.contains("span.verseNumber {display:None; }"))
        assertFalse(html.contains("span.WordsOfJesus"))
    }

    @Test
    fun verseIsDrawnAgainOnReturnFromDisplaySettings() {
        val section = open("Mrk", "1").get()
        val verse = verseOf(section)
        // The swipe moves to 1:2 and no box is changed, so after the return the same verse has to
        // be drawn again.
        swipe(verse.get(), left = true)
        changeSettings<DisplaySettingsActivity>(verse) { prefs ->
            assertEquals("Penanda nota kaki", checkBox(prefs, "footnoteAnchorDisplay").title)
        }

        assertEquals("Markus 1:2", verse.get().title)
        assertEquals(listOf("C1V2"), verses(page(verse.get())))
    }

    @Test
    fun upReturnsEachDisplayScreenToItsParent() {
        // NavUtils throws where no parent is named; Robolectric carries out no navigateUpTo, so
        // the parent it is handed is read from NavUtils as it builds it
        val section = open("Mrk", "1").get()
        tapUp(section)
        assertEquals(MainActivity::class.java.name, NavUtils.getParentActivityIntent(section)!!.component!!.className)

        val verse = verseOf(section).get()
        // clickMenuItem returns true only when the activity handled the Up item.
        assertTrue(shadowOf(verse).clickMenuItem(android.R.id.home))
        assertEquals(DisplaySectionActivity::class.java.name, NavUtils.getParentActivityIntent(verse)!!.component!!.className)
    }

    @Test
    fun displayMenusOpenAbout() {
        val section = open("Mrk", "1").get()
        shadowOf(section).clickMenuItem(R.id.action_about)
        follow<AboutActivity>(section)

        // The flag is turned off before the verse display is created, so its menu is built with
        // English titles.
        setFlag("nativeLanguageDisplay", false)
        val verse = verseOf(section).get()
        // RoboMenu lets the test build the options menu directly and read its item titles.
        val menu = RoboMenu(verse)
        verse.onCreateOptionsMenu(menu)
        assertEquals("About", menu.findItem(R.id.action_about).title)
        assertEquals("Settings", menu.findItem(R.id.action_settings).title)
        shadowOf(verse).clickMenuItem(R.id.action_about)
        follow<AboutActivity>(verse)
    }
}
