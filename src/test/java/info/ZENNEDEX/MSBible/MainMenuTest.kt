/*
 * Checks the main screen's menus by driving the app through the AppDriver helpers: the book grid
 * or list, each book's chapter or section menu and the ways back from it, the settings and About
 * screens, and how menu buttons are coloured and sized. Each test calls launch() and then keeps
 * tapping or pressing back on that same MainActivity, so later assertions read the state that
 * earlier taps left. Flags set with setFlag before launch() change what the first screen shows.
 * Colours are read by drawing a button into a bitmap.
 */
package info.ZENNEDEX.MSBible

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * shownBackground reads real drawn pixels, so the class runs under Robolectric's native graphics
 * mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainMenuTest {

    /** The colour a person sees inside the button's edge, clear of its text. */
    private fun shownBackground(button: Button): Int {
        // The button is measured and laid out at exactly 150 by 90 first, because a view with no
        // layout has zero width and height and its background would cover no pixels.
        button.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY))
        button.layout(0, 0, 150, 90)
        val bitmap = Bitmap.createBitmap(150, 90, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(bitmap))
        // Pixel (12, 45) is 12 px in from the left edge, halfway down the 90 px height.
        return bitmap.getPixel(12, 45)
    }

    @Test
    fun startShowsBookGridUnderMalayTitle() {
        // No flags are set, so the first screen is the grid with native titles, and the books
        // appear as short labels in index order.
        val main = launch().get()

        assertEquals("Alkitab MS 1.0", toolbarTitle(main))
        assertEquals(listOf("Prakata", "Mrk", "2Yoh", "Glosari"), menuTexts(main))
        assertEquals(View.GONE, main.findViewById<ListView>(R.id.booksList).visibility)
        // The header is saved as the Bible is set up
        assertEquals(1, savedValues().getInt("dataFormatVersion", -1))
        assertEquals("2026-12-18", savedValues().getString("conversionDate", null))
    }

    @Test
    fun bookColoursComeFromTheTableOrFallBack() {
        // In that order, buttons[1] is Mrk and buttons[2] is 2Yoh.
        val buttons = menuButtons(launch().get())

        assertEquals(Color.RED, buttons[1].currentTextColor)                 // MRK
        assertEquals(0xFF994C00.toInt(), buttons[2].currentTextColor)       // JN2
        assertEquals(0xFFFF6666.toInt(), shownBackground(buttons[1]))
        // FRT has no row in the colour table, so both its text and its background take the
        // fallback values checked here.
        assertEquals(Color.BLACK, buttons[0].currentTextColor)               // FRT is not in the table
        assertEquals(0xFFE0E0E0.toInt(), shownBackground(buttons[0]))
    }

    @Test
    fun englishTitleWhenNativeLanguageIsOff() {
        // setFlag commits to the default preferences before launch(), so the English title is on
        // the very first screen.
        setFlag("nativeLanguageDisplay", false)

        assertEquals("MS Bible 1.0", toolbarTitle(launch().get()))
    }

    @Test
    fun bookListRowOpensItsBookAsTheGridButtonDoes() {
        // With the grid off, the list shows full book names instead of the grid's short labels.
        setFlag("bookGridDisplay", false)
        val main = launch().get()
        val list = main.findViewById<ListView>(R.id.booksList)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(listOf("Prakata", "Markus", "2 Yohanes", "Glosari"),
                (0 until list.count).map { list.adapter.getItem(it) })

        // Markus has chapters, so its row opens the chapter menu in place on the main screen and
        // starts no activity.
        shadowOf(list).performItemClick(1)
        assertEquals("Injil Markus", main.findViewById<TextView>(R.id.bookName).text.toString())
        assertEquals(listOf("Pgn", "1", "2", "3", "4"), menuTexts(main))

        // Back from the chapter menu shows the list again. 2 Yohanes has one chapter, so its row
        // starts the section display straight away, and follow checks that activity's class.
        main.onBackPressed()
        assertEquals(View.VISIBLE, list.visibility)
        shadowOf(list).performItemClick(2)
        assertEquals("2 Yohanes 1:1-4", toolbarTitle(follow<DisplaySectionActivity>(main).get()))
    }

    @Test
    fun chapterMenuAndItsWaysBack() {
        val main = launch().get()
        tap(main, "Mrk")

        assertEquals("Injil Markus", toolbarTitle(main))
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.bookName).visibility)
        val books = main.findViewById<Button>(R.id.bookButton)
        assertEquals("Kitab-kitab", books.text.toString())
        assertEquals(listOf("Pgn", "1", "2", "3", "4"), menuTexts(main))
        // Tens are tinted pale blue, other chapters keep the plain button
        assertEquals(0xFF99CCFF.toInt(), shownBackground(menuButtons(main)[0]))
        // A newly made Button gives the plain background to compare against, so the check does not
        // depend on the theme's exact colour.
        assertEquals(shownBackground(Button(main)), shownBackground(menuButtons(main)[1]))

        // The Kitab-kitab button goes back to the books and then hides itself.
        books.performClick()
        assertEquals(listOf("Prakata", "Mrk", "2Yoh", "Glosari"), menuTexts(main))
        assertEquals(View.GONE, books.visibility)

        tap(main, "Mrk")
        // Back from a chapter menu also returns to the books rather than finishing the activity,
        // as isFinishing confirms.
        main.onBackPressed()
        assertEquals(listOf("Prakata", "Mrk", "2Yoh", "Glosari"), menuTexts(main))
        assertFalse(main.isFinishing)
    }

    @Test
    fun introductionButtonHiddenWhenChapterZeroIsOffButNotTheFirstSection() {
        // With chapter zero off, Mrk loses its Pgn button. Prakata has no chapters, so its Pgn
        // button stands for its first section and stays.
        setFlag("chapterZeroDisplay", false)
        val main = launch().get()
        tap(main, "Mrk")

        assertEquals(listOf("1", "2", "3", "4"), menuTexts(main))
        main.onBackPressed()
        tap(main, "Prakata")
        assertEquals(listOf("Pgn", "1", "2"), menuTexts(main))
    }

    @Test
    fun bookWithoutChaptersOffersSectionsAndOpensTheChosenOne() {
        val main = launch().get()
        tap(main, "Prakata")
        assertEquals(listOf("Pgn", "1", "2"), menuTexts(main))

        // Button 2 opens Prakata's third section. The chapter number 555 is saved for a book
        // without chapters, the same value BibleTest passes to findInIndex when it counts
        // sections.
        tap(main, "2")
        assertEquals(555, savedValues().getInt("chapterNumber", 0))
        val section = follow<DisplaySectionActivity>(main).get()
        assert(page(section)!!.contains("Cara membaca"))
        assertEquals("Prakata", toolbarTitle(section))
    }

    @Test
    fun oneChapterAndOneSectionBooksOpenDirectly() {
        val main = launch().get()
        // 2Yoh has one chapter and Glosari one section, so each tap opens the section display
        // directly. C1V4 is the last verse of 2Yoh's only record.
        tap(main, "2Yoh")
        assert(page(follow<DisplaySectionActivity>(main).get())!!.contains("id=\"C1V4\""))

        tap(main, "Glosari")
        assert(page(follow<DisplaySectionActivity>(main).get())!!.contains("glossaryKeyword"))
        // The books menu is unchanged because neither tap opened a chapter menu.
        assertEquals(listOf("Prakata", "Mrk", "2Yoh", "Glosari"), menuTexts(main))
    }

    @Test
    fun mainSettingsAreLabelledInTheLanguageAndTheMenuFollowsThem() {
        val main = launch()
        // changeSettings pauses the main screen while the boxes are ticked and resumes it
        // afterwards, which is when the screen picks up the new values.
        changeSettings<MainSettingsActivity>(main) { prefs ->
            assertEquals(7, prefs.preferenceScreen.preferenceCount)
            assertEquals("Grid kitab", checkBox(prefs, "bookGridDisplay").title)
            assertEquals("Pengenalan kitab", checkBox(prefs, "chapterZeroDisplay").title)
            checkBox(prefs, "bookGridDisplay").isChecked = false
            checkBox(prefs, "nativeLanguageDisplay").isChecked = false
        }

        assertEquals(View.VISIBLE, main.get().findViewById<ListView>(R.id.booksList).visibility)
        assertEquals("MS Bible 1.0", toolbarTitle(main.get()))
        changeSettings<MainSettingsActivity>(main) { prefs ->
            assertEquals("Book grid", checkBox(prefs, "bookGridDisplay").title)
            checkBox(prefs, "bookGridDisplay").isChecked = true
        }
        assertEquals(listOf("Prakata", "Mrk", "2Yoh", "Glosari"), menuTexts(main.get()))
    }

    @Test
    fun aboutShowsItsTextsInTheChosenLanguage() {
        val main = launch().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = follow<AboutActivity>(main).get()
        assertEquals("Alkitab MS", about.findViewById<TextView>(R.id.textViewAppName).text.toString())
        assertEquals("Akan datang: penanda buku.", about.findViewById<TextView>(R.id.textViewFuture2).text.toString())

        // The flag changes while main keeps running; the next About screen is built fresh and
        // shows the English texts.
        setFlag("nativeLanguageDisplay", false)
        shadowOf(main).clickMenuItem(R.id.action_about)
        val english = follow<AboutActivity>(main).get()
        assertEquals("MS Bible", english.findViewById<TextView>(R.id.textViewAppName).text.toString())
        assertEquals("Data links: none yet.", english.findViewById<TextView>(R.id.textViewLink2).text.toString())
    }

    /**
     * Sizes come from layout params, the values the menu code set, not from a measured layout.
     */
    private fun sizes(main: MainActivity) = menuButtons(main).map { Pair(it.layoutParams.width, it.layoutParams.height) }

    /**
     * Grouping by parent TableRow gives each row's button count in row order, because groupBy
     * keeps the order in which keys are first seen.
     */
    private fun rowLengths(main: MainActivity) = menuButtons(main).groupBy { it.parent as TableRow }.values.map { it.size }

    @Test
    fun buttonsAreSizedAndRowedFromTheScreenOnASmallScreen() {
        // 320 x 470: two books a row, 150 wide and at the 90 floor; chapters 120 by the 100 floor
        val main = launch().get()
        assertEquals(List(4) { Pair(150, 90) }, sizes(main))
        assertEquals(listOf(2, 2), rowLengths(main))

        tap(main, "Mrk")
        assertEquals(List(5) { Pair(120, 100) }, sizes(main))
        assertEquals(listOf(2, 2, 1), rowLengths(main))
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    fun buttonsAreSizedAndRowedFromTheScreenOnALargeScreen() {
        // 1080 / 8 = 135 gives 7 a row, widened to 144; 1920 / 10 is capped at 110
        val main = launch().get()
        assertEquals(List(4) { Pair(144, 110) }, sizes(main))
        // All four books fit in one row, and the five chapter buttons below also share a single
        // row.
        assertEquals(listOf(4), rowLengths(main))

        tap(main, "Mrk")
        assertEquals(List(5) { Pair(120, 120) }, sizes(main))
        assertEquals(listOf(5), rowLengths(main))
    }
}
