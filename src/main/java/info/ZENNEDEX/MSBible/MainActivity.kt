/*
 * Drives the app's main menu. onCreate reads the display flags from the default preferences, loads
 * the per-book JSON entries from Bible and finds the views, and onResume rebuilds whichever menu
 * mMyStatus says was showing. The book menu is either a grid of coloured buttons in a TableLayout
 * or a ListView. Tapping a book button either opens text directly or fills the same table with
 * chapter or section buttons. Book and chapter buttons share one onClick, which tells them apart
 * by view id: the book index, or CHAPTER_OFFSET plus the chapter number. The chosen book, chapter
 * and verse are committed to the named SharedPreferences store before DisplaySectionActivity is
 * started, so the hand-off goes through storage rather than the Intent.
 */
package info.ZENNEDEX.MSBible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import junit.framework.Assert

import org.json.JSONArray
import org.json.JSONException

/**
 * Entry point & Main menu.
 * Displays buttons for books and books' chapters.
 * Launches another activity to display book text.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created in onCreate, where loadStartupInfo is called on it before Bible is built from it.
     */
    private var mMyGlobals: MyGlobals? = null                       // app globals

    /**
     * The named store (MyGlobals.PREFS_NAME) holds the screen size and the selected book, chapter
     * and verse; the display flags come from the default preferences instead.
     */
    private var mSharedPrefs: SharedPreferences? = null             // persistent data
    /**
     * Created lazily by the first of saveBook, goDisplayChapter or goDisplaySection and then
     * reused, so every later write goes through this one editor and is stored by commit.
     */
    private var mEditor: SharedPreferences.Editor? = null

    /**
     * Decides which menu onResume rebuilds and what onBackPressed does: at 2, back returns to the
     * book menu, and at 1 it leaves the activity.
     */
    private var mMyStatus = 0             // 1 = BookButtons, 2 = ChapterButtons
    private var mDisplayMSFlag = false    // true = ms, false = en
    /**
     * Chooses loadBookButtons over loadBookList wherever the book menu is shown.
     */
    private var mDisplayBookGridFlag = false    // true to divide books into a grid of buttons

    /**
     * Read from the named store on every onResume, with -1 when absent; all button sizes and row
     * lengths are derived from these two values.
     */
    private var mScreenWidth = 0          // setup starting parameters
    private var mScreenHeight = 0

    private var mBible: Bible? = null                               // Bible reader
    /**
     * Holds one inner array per book, indexed by position. The code reads index 0 as the BBB code,
     * 1 as grid button text, 2 as list text, 3 as the chapter-menu heading, 4 as the chapter count
     * and 5 as the section count.
     */
    private var mBooknamesJsonArray: JSONArray? = null              // book names JSON array
    /**
     * Set when a book button is clicked and kept across onResume, so the chapter menu and saveBook
     * can still use it after returning from the text display.
     */
    private var mBooknameJsonEntry: JSONArray? = null               // book name JSON entry for current BBB
    /**
     * Both counts are refreshed from fields 4 and 5 of the entry on a book click and again in
     * loadChapterButtons; onClick tests mNumChapters > 0 to decide whether a chapter-menu tap
     * means a chapter or a section.
     */
    private var mNumChapters = 0                                    // chapters in this book
    private var mNumSections = 0                                    // sections in this book

    private lateinit var myToolbar: Toolbar
    private lateinit var mBookName: TextView                        // Book name heading
    private lateinit var mBookButton: Button                        // Menu button only
    private lateinit var mBookButtonTable: TableLayout              // Menu buttons (fills width of screen)
    private lateinit var mBookButtonTableScroll: ScrollView         // Scroll box to hold buttons
    private lateinit var mBookList: ListView                        // List of books


    /**
     * Initialize this activity.
     * <ul>
     * <li>Set toolbar</li>
     * <li>Set display flags</li>
     * <li>Load startup data</li>
     * <li>Load book names</li>
     * <li>Set shared preferences</li>
     * <li>Find display items</li>
     * <li>Set list adapter</li>
     * <li>Set status</li>
     * </ul>
     *
     * @param savedInstanceState: Bundle? : Data package
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate!")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        myToolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(myToolbar)


        // Get display flags
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Both flags default to true when the preference is absent, so by default titles use the
        // MS strings and books are shown as a grid.
        mDisplayMSFlag = defaultSharedPrefs.getBoolean("nativeLanguageDisplay", true)
        mDisplayBookGridFlag = defaultSharedPrefs.getBoolean("bookGridDisplay", true)

        // Set up globals
        mMyGlobals = MyGlobals(this)           // Set up app globals
        mMyGlobals!!.loadStartupInfo()                 // Set up startup info

        // Prepare Bible access
        if (mBible == null)                         // if not already setup
            mBible = Bible(this, mMyGlobals!!)     //   set up a new Bible
        mBible!!.loadBibleHeader()                 //   save the data format version and date
        mBooknamesJsonArray = mBible!!.bookNames     //   load book names from Bible

        //   save book names in an array
        val mBooknamesArray = Array(mBooknamesJsonArray!!.length()) { mBooknamesJsonArray!!.getJSONArray(0).getString(0) }
        var i = 0
        val nnn = mBooknamesJsonArray!!.length()
        while (i < nnn) {
            var bookname: JSONArray? = null
            try {
                bookname = mBooknamesJsonArray!!.getJSONArray(i)
            } catch (e: JSONException) {
                Log.e(TAG, "booknamesArray read exception", e)
            }
            if (bookname != null) {
                try {
// DEBUG
                    val bookNameString = bookname.getString(2)
                    Log.d(TAG, "makeArray" + i + bookNameString)
// DEBUG
                    mBooknamesArray[i] = bookname.getString(2)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            ++i
        }

        // Set up persistent data
        if (mSharedPrefs == null) { // Restore settings (if not restored)
            // The reads in onResume depend on this being set; onCreate always runs before
            // onResume, so mSharedPrefs is non-null there.
            mSharedPrefs = getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)
        }

        // Prepare display data
        mBookName = findViewById(R.id.bookName)
        mBookButton = findViewById(R.id.bookButton)
        mBookButtonTable = findViewById(R.id.booksTable)
        mBookButtonTableScroll = findViewById(R.id.booksTableScroll)
        mBookList = findViewById(R.id.booksList)
        mBookButton.setOnClickListener { bookButtonClick() }

        // Set up book list
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mBooknamesArray)
        // The adapter is built once here from the array; afterwards the list is only shown or
        // hidden, never refilled.
        mBookList.adapter = adapter
        // A row stands for the book at its position, so it takes that index as id, as a book button does
        mBookList.setOnItemClickListener { _, row, position, _ -> row.id = position; onClick(row) }

        // Set up state
        mMyStatus = 1
    }


    /**
     * Called when launching from back stack to update the display.
     * Reload the screen size, save the last book, then reload the menu.
     */
    override fun onResume() {
        Log.d(TAG, "onResume!")

        // Set display in case changed by user navigation
        mScreenHeight = mSharedPrefs!!.getInt("screenHeight", -1) // Setup screen height
        mScreenWidth = mSharedPrefs!!.getInt("screenWidth", -1)  // Setup screen width

        // Save last book
        if (mBooknameJsonEntry != null) {
            var oldBBB: String? = null
            try {
                oldBBB = mBooknameJsonEntry!!.getString(0)
            } catch (e: JSONException) {
                Log.e(TAG, "Can't get BBB")
                e.printStackTrace()
            }
            saveBook(oldBBB)
        }

        // Reload current menu
        if (mMyStatus == 1) {
            if (mDisplayBookGridFlag) {
                loadBookButtons()
            } else {
                loadBookList()
            }
        } else if (mMyStatus == 2) {
            loadChapterButtons()
        }

        super.onResume()
    }


    /**
     * Create the menu from the XML.
     *
     * @param menu Menu: the menu to inflate
     * @return boolean
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu) // Inflate the menu; this adds items to the action bar if it is present.
        return true
    }


    /**
     * Handle menu selection.
     *
     * @param item MenuItem: The item selected
     * @return boolean
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than about and settings are ignored, yet true is still returned for every
        // item.
        when (item.itemId) {
            R.id.action_about -> {
                val intentA = Intent(this, AboutActivity::class.java)
                startActivity(intentA)
            }

            R.id.action_settings -> {
                val i = Intent(this, MainSettingsActivity::class.java)
                // RESULT_SETTINGS is the request code matched in onActivityResult.
                startActivityForResult(i, RESULT_SETTINGS)
            }
        }

        return true
    }


    /**
     * Just handle a data return from settings.
     *
     * @param requestCode int:  RESULT_SETTINGS for MainSettingsActivity
     * @param resultCode  int:  result code from the activity
     * @param data        Intent?: Supplementary data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RESULT_SETTINGS -> {
                // onResume then rebuilds the menu in the chosen form and language
                val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                mDisplayMSFlag = defaultSharedPrefs.getBoolean("nativeLanguageDisplay", true)
                mDisplayBookGridFlag = defaultSharedPrefs.getBoolean("bookGridDisplay", true)
            }
        }

    }


    /**
     * Load the book menu
     */
    private fun loadBookButtons() {
        var c: Int

        // Set again here because bookButtonClick and onBackPressed reach this menu from the
        // chapter menu, where the status is 2.
        mMyStatus = 1

        // Title language follows the MS flag; the chapter heading and the book menu button are
        // hidden on the book menu.
        setTitle(if (mDisplayMSFlag) R.string.app_name_version_ms else R.string.app_name_version_en)
        mBookName.visibility = View.GONE
        mBookButton.visibility = View.GONE

        // Start with a clean book selection menu
        mBookList.visibility = View.GONE
        mBookButtonTable.visibility = View.VISIBLE
        // Clears chapter buttons or an earlier grid, since addBookButton appends to the last row
        // of whatever the table already holds.
        mBookButtonTable.removeAllViews()

        // Work out available space
        var buttonHeight = mScreenHeight / 10       // 1/10 of screen height
        var buttonWidth = mScreenWidth / 8         // 1/8 of screen width

        val minHeight = 90
        val maxHeight = 110
        val minWidth = 100
        val maxWidth = 220
        buttonHeight = Math.max(Math.min(buttonHeight, maxHeight), minHeight)
        buttonWidth = Math.max(Math.min(buttonWidth, maxWidth), minWidth)
        Assert.assertTrue(buttonHeight in minHeight..maxHeight)
        Assert.assertTrue(buttonWidth in minWidth..maxWidth)

        // Continuing the example, 1080 / (135 + 10) gives 7 buttons per row, allowing 10 pixels of
        // spacing per button.
        var maxRowButtons = mScreenWidth / (buttonWidth + 10) // calculated from minButtonWidth
        // Widens the buttons to share the row evenly: 1080 / 7 - 10 = 144, still clamped to
        // 100..220. addBookButton then recomputes 1080 / (144 + 10) = 7, so the row length stays
        // the same.
        buttonWidth = Math.max(Math.min(mScreenWidth / maxRowButtons - 10, maxWidth), minWidth)
        Log.d(TAG, "screenHeight=$mScreenHeight")
        Log.d(TAG, "screenWidth=$mScreenWidth")
        Log.d(TAG, " buttonHeight=$buttonHeight ($minHeight,$maxHeight)")
        Log.d(TAG, " buttonWidth=$buttonWidth ($minWidth,$maxWidth)")
        Log.d(TAG, " maxRowButtons=$maxRowButtons")
        Assert.assertTrue(buttonHeight in minHeight..maxHeight)
        Assert.assertTrue(buttonWidth in minWidth..maxWidth)

        c = 0
        // A book whose entry or fields fail to read gets no button, but later books keep their own
        // index c as button id, so ids still match positions in mBooknamesJsonArray.
        val nnn = mBooknamesJsonArray!!.length()
        while (c < nnn) {
            var bookname: JSONArray? = null
            try {
                bookname = mBooknamesJsonArray!!.getJSONArray(c)
            } catch (e: JSONException) {
                Log.e(TAG, "booknamesArray read exception", e)
            }
            if (bookname != null) {
                try {
                    val BBB = bookname.getString(0)
                    val bookNameString = bookname.getString(1)

                    // c becomes the button id, which onClick uses to look up the same entry again.
                    addBookButton(c, BBB, bookNameString, buttonHeight, buttonWidth)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            c++
        }
    }


    /**
     *  Show book list
     */
    private fun loadBookList() {
        Log.d(TAG, "loadBookList")
        // Only switches visibility, because the adapter set in onCreate already holds the list;
        // the table is emptied so stale chapter buttons are gone.
        mMyStatus = 1

        setTitle(if (mDisplayMSFlag) R.string.app_name_version_ms else R.string.app_name_version_en)
        mBookName.visibility = View.GONE
        mBookButton.visibility = View.GONE

        // Start with a clean book selection menu
        mBookButtonTable.visibility = View.GONE
        mBookList.visibility = View.VISIBLE
        mBookButtonTable.removeAllViews()
    }


    /**
     * Set the displayed colour.
     *
     * @param b Button: button to be recoloured
     * @param colour    int:  RGB colour value
     */
    private fun setButtonBackgroundColour(colour: Int, b: Button) {
        // SRC_ATOP draws the colour over the drawable's opaque pixels only, so the button keeps
        // its shape and its existing background is tinted rather than replaced.
        val buttonDrawable = b.background
        val filter = PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
        buttonDrawable.colorFilter = filter
    }


    /**
     * Set the foreground text & background button colours depending on the book.
     *
     * @param b Button: the button we're working on
     * @param BBB String: book abbreviation
     */
    private fun setBookColours(BBB: String, b: Button) {

        // A literal like 0xFF994C00 is too large for an Int and is a Long, hence toInt().
        val blue = Color.BLUE
        val brown = 0xFF994C00.toInt()
        val lightGrey = 0xFFE0E0E0.toInt()
        val textColourCJ = Color.RED
        val textColourNT = 0xFF6600CC.toInt()     // purple-1
        val textColourD2 = 0xFF4C0099.toInt()     // purple-2
        val backgroundOT = 0xFF88FF88.toInt()     // light green
        val backgroundNT = 0xFFFF6666.toInt()     // light red

        // Set book colours
        val bookColours = object : HashMap<String, DualInts>() {
            init {
                put("GEN", DualInts(textColourCJ, backgroundOT))
                put("EXO", DualInts(textColourCJ, backgroundOT))
                put("LEV", DualInts(textColourCJ, backgroundOT))
                put("DEU", DualInts(textColourCJ, backgroundOT))
                put("NUM", DualInts(textColourCJ, backgroundOT))
                put("JOS", DualInts(blue, backgroundOT))
                put("JDG", DualInts(blue, backgroundOT))
                put("RUT", DualInts(blue, backgroundOT))
                put("SA1", DualInts(blue, backgroundOT))
                put("SA2", DualInts(blue, backgroundOT))
                put("KI1", DualInts(blue, backgroundOT))
                put("KI2", DualInts(blue, backgroundOT))
                put("CH1", DualInts(blue, backgroundOT))
                put("CH2", DualInts(blue, backgroundOT))
                put("EZR", DualInts(textColourCJ, backgroundOT))
                put("NEH", DualInts(textColourCJ, backgroundOT))
                put("EST", DualInts(textColourD2, backgroundOT))
                put("JOB", DualInts(textColourCJ, backgroundOT))
                put("PSA", DualInts(brown, backgroundOT))
                put("PRO", DualInts(brown, backgroundOT))
                put("ECC", DualInts(brown, backgroundOT))
                put("SNG", DualInts(brown, backgroundOT))
                put("ISA", DualInts(textColourCJ, backgroundOT))
                put("JER", DualInts(textColourCJ, backgroundOT))
                put("LAM", DualInts(textColourCJ, backgroundOT))
                put("EZK", DualInts(textColourCJ, backgroundOT))
                put("DAN", DualInts(textColourCJ, backgroundOT))
                put("HOS", DualInts(textColourCJ, backgroundOT))
                put("JOL", DualInts(textColourCJ, backgroundOT))
                put("AMO", DualInts(textColourCJ, backgroundOT))
                put("OBA", DualInts(textColourCJ, backgroundOT))
                put("JNA", DualInts(textColourCJ, backgroundOT))
                put("MIC", DualInts(textColourCJ, backgroundOT))
                put("NAH", DualInts(textColourCJ, backgroundOT))
                put("HAB", DualInts(textColourCJ, backgroundOT))
                put("ZEP", DualInts(textColourCJ, backgroundOT))
                put("HAG", DualInts(textColourCJ, backgroundOT))
                put("ZEC", DualInts(textColourCJ, backgroundOT))
                put("MAL", DualInts(textColourCJ, backgroundOT))
                put("MAT", DualInts(textColourCJ, backgroundNT))
                put("MRK", DualInts(textColourCJ, backgroundNT))
                put("LUK", DualInts(textColourCJ, backgroundNT))
                put("JHN", DualInts(textColourCJ, backgroundNT))
                put("ACT", DualInts(textColourD2, backgroundNT))
                put("ROM", DualInts(blue, backgroundNT))
                put("CO1", DualInts(blue, backgroundNT))
                put("CO2", DualInts(blue, backgroundNT))
                put("GAL", DualInts(blue, backgroundNT))
                put("EPH", DualInts(blue, backgroundNT))
                put("PHP", DualInts(blue, backgroundNT))
                put("COL", DualInts(blue, backgroundNT))
                put("TH1", DualInts(blue, backgroundNT))
                put("TH2", DualInts(blue, backgroundNT))
                put("TI1", DualInts(blue, backgroundNT))
                put("TI2", DualInts(blue, backgroundNT))
                put("TIT", DualInts(blue, backgroundNT))
                put("PHM", DualInts(blue, backgroundNT))
                put("HEB", DualInts(textColourD2, backgroundNT))
                put("JAM", DualInts(textColourCJ, backgroundNT))
                put("PE1", DualInts(textColourNT, backgroundNT))
                put("PE2", DualInts(textColourNT, backgroundNT))
                put("JN1", DualInts(brown, backgroundNT))
                put("JN2", DualInts(brown, backgroundNT))
                put("JN3", DualInts(brown, backgroundNT))
                put("JDE", DualInts(textColourCJ, backgroundNT))
                put("REV", DualInts(textColourCJ, backgroundNT))
            }
        }
        // Throws AssertionFailedError if an entry is dropped, or if a key is repeated, because a
        // duplicate put leaves fewer than 66 keys.
        Assert.assertTrue(bookColours.size == 66)        // make sure the code is right!

        val p = bookColours[BBB]
        val textColour: Int
        val backgroundColour: Int
        if (p != null) {
            textColour = p.int1
            backgroundColour = p.int2
        } else {
            textColour = Color.BLACK      // if there's an error
            backgroundColour = lightGrey
        }
        setButtonBackgroundColour(backgroundColour, b)
        b.setTextColor(textColour)
    }


    /**
     * Create a button table for each book.
     *
     * @param c            int: index into booklist
     * @param BBB          String: book abbreviation
     * @param bookButtonText String: book name text
     * @param buttonHeight int: in pixels
     * @param buttonWidth  int: in pixels
     */
    private fun addBookButton(c: Int, BBB: String, bookButtonText: String, buttonHeight: Int, buttonWidth: Int) {
        val newButton: Button
        var row: TableRow?
        var columnsUsed: Int
        // Buttons are appended to the last TableRow until it holds maxRowButtons, then a new row
        // is started; this relies on loadBookButtons having emptied the table first.
        val numExistingRows = mBookButtonTable.childCount
        // Recomputed from the width passed in, which loadBookButtons chose so that this gives the
        // same row length it calculated.
        val maxRowButtons = mScreenWidth / (buttonWidth + 10)   // Calculate maxRowButtons from buttonWidth

        // Locate the table row
        row = null
        columnsUsed = 0
        if (numExistingRows > 0) {
            row = mBookButtonTable.getChildAt(numExistingRows - 1) as TableRow
            columnsUsed = row.childCount
        }

        if (numExistingRows == 0 || columnsUsed == maxRowButtons) { // Create a new row
            row = TableRow(this)
            mBookButtonTable.addView(row)
            columnsUsed = 0
        }
        Assert.assertTrue(columnsUsed < maxRowButtons)

        newButton = Button(this)
        // The id is the book's index, below CHAPTER_OFFSET, which is how onClick recognises a book
        // button.
        newButton.id = c
        newButton.text = bookButtonText
        newButton.setOnClickListener(this)
        setBookColours(BBB, newButton)
        // Width and height go in as layout params, in pixels.
        row!!.addView(newButton, buttonWidth, buttonHeight)

    }


    /**
     * Show book's chapters in button grid.
     */
    private fun loadChapterButtons() {
        // Set so that onResume rebuilds the chapter menu and back returns to the books.
        mMyStatus = 2

        // Set titles
        var bookName: String? = null
        try {
            // Field 3 of the entry is the heading; if it cannot be read, the title and heading are
            // set from null.
            bookName = mBooknameJsonEntry!!.getString(3)
        } catch (e: JSONException) {
            Log.e(TAG, "loadChapterButtons can't get bookname")
            e.printStackTrace()
        }
        setTitle(bookName)
        mBookName.text = bookName
        mBookName.visibility = View.VISIBLE
        mBookButton.visibility = View.VISIBLE
        mBookButton.setText(if (mDisplayMSFlag) R.string.bookbutton_ms else R.string.bookbutton_en)

        // Start with a clean chapter selection menu
        mBookButtonTable.removeAllViews()
        Assert.assertTrue(mBooknameJsonEntry != null)
        try {
            mNumChapters = mBooknameJsonEntry!!.getInt(4)
            mNumSections = mBooknameJsonEntry!!.getInt(5)
        } catch (e: JSONException) {
            Log.e(TAG, "loadChapterButtons can't get book info")
            e.printStackTrace()
        }

        // Use sections when there are no chapters at all
        var totalButtons = mNumChapters
        if (mNumChapters == 0) {
            Log.d(TAG, " loadChapterButtons is using sections")
            totalButtons = mNumSections - 1
        }

        // Work out available space
        var buttonHeight = mScreenHeight / 10       // 1/10 of screen height
        var buttonWidth = mScreenWidth / 8         // 1/8 of screen width
        val minHeight = 100         // Around 100
        val maxHeight = 120         // Around 120
        val minWidth = 80           // Around 80
        var maxWidth = 120          // Around 120

        // Allow for 3 digit numbers
        if (totalButtons > 99) maxWidth += 20

        if (totalButtons < 30)
        // Max rows
            buttonHeight = (buttonHeight * 1.5).toInt()
        if (totalButtons > 50)
        // Min rows
            buttonHeight = (buttonHeight * 0.8).toInt()

        buttonHeight = Math.max(Math.min(buttonHeight, maxHeight), minHeight)

        Assert.assertTrue(buttonHeight in minHeight..maxHeight)
        // Width is recomputed from the screen, dropping the value above: 1080/8 = 135; 50 <
        // 1920/20 = 96 scales it to 202; 50 is not below 48; the cap then gives 120.
        buttonWidth = Math.max(mScreenWidth / 8, minWidth)
        if (totalButtons < mScreenHeight / 20) {
            Log.d(TAG, " Increase1 button width by 1.5")
            buttonWidth = (buttonWidth * 1.5).toInt()
        }
        if (totalButtons < mScreenHeight / 40) {
            Log.d(TAG, " Increase2 button width by 1.5")
            buttonWidth = (buttonWidth * 1.5).toInt()
        }
        buttonWidth = Math.min(buttonWidth, maxWidth)

        Assert.assertTrue(buttonWidth in minWidth..maxWidth)
        // Continuing, 1080 / (120 + 10) = 8 per row, and 1080 / 8 - 10 = 125 is capped back to
        // 120, so 51 buttons (chapters 0 to 50) fill 7 rows.
        val maxRowButtons = mScreenWidth / (buttonWidth + 10) // calculated from minButtonWidth
        buttonWidth = Math.max(Math.min(mScreenWidth / maxRowButtons - 10, maxWidth), minWidth)
        Log.d(TAG, "screenHeight=$mScreenHeight")
        Log.d(TAG, "screenWidth=$mScreenWidth")
        Log.d(TAG, " buttonHeight=$buttonHeight ($minHeight,$maxHeight)")
        Log.d(TAG, " buttonWidth=$buttonWidth ($minWidth,$maxWidth)")
        Log.d(TAG, " maxRowButtons=$maxRowButtons")
        Assert.assertTrue(buttonHeight in minHeight..maxHeight)
        Assert.assertTrue(buttonWidth in minWidth..maxWidth)

        // Create chapter buttons, with background colourings
        // Get display chapter 0
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this) // Set up persistent data
        // Defaults to true, so chapter 0, labelled with R.string.introAbbrev, is shown unless
        // turned off; it is read on each build, so a changed setting applies the next time the
        // menu loads.
        val mDisplayChapterZeroFlag = defaultSharedPrefs.getBoolean("chapterZeroDisplay", true)

        // Work out chapterZero offset; sections count from 0, so the first always gets a button
        var c = 1
        if (mDisplayChapterZeroFlag || mNumChapters == 0)
            c = 0
        // The bound is inclusive, so chapters 1..totalButtons all get a button, plus 0 when the
        // flag is on or the buttons are sections.
        while (c <= totalButtons) {
            addChapterButton(c, buttonHeight, buttonWidth)
            ++c
        }

    }


    /**
     * Add a chapter button to the table.
     *
     * @param c            int:  chapter
     * @param buttonHeight int: in pixels
     * @param buttonWidth  int: in pixels
     */
    private fun addChapterButton(c: Int, buttonHeight: Int, buttonWidth: Int) {
        val newButton: Button
        val numExistingRows = mBookButtonTable.childCount
        var columnsUsed: Int
        var row: TableRow?
        val maxRowButtons = mScreenWidth / (buttonWidth + 10)   // Calculate maxRowButtons from buttonWidth

        // Fill in some parts of button appearance
        newButton = Button(this)
        // Offsetting by CHAPTER_OFFSET keeps chapter ids apart from the book ids 0..65, so onClick
        // can subtract it to get the chapter number back.
        newButton.id = CHAPTER_OFFSET + c
        //   handle chapter 0
        newButton.text = if (c == 0) getString(R.string.introAbbrev) else c.toString()
        newButton.setOnClickListener(this)
        // Chapters 0, 10, 20 and so on are tinted; all others keep the default button background.
        if (c % 10 == 0)      // Colour tens differently
            setButtonBackgroundColour(0xFF99CCFF.toInt(), newButton) // Pale blue

        // Locate the table row
        row = null
        columnsUsed = 0
        if (numExistingRows > 0) {
            row = mBookButtonTable.getChildAt(numExistingRows - 1) as TableRow
            columnsUsed = row.childCount
        }

        if (numExistingRows == 0 || columnsUsed == maxRowButtons) { // Create a new row
            row = TableRow(this)
            mBookButtonTable.addView(row)
            columnsUsed = 0
        }
        // Kotlin's assert checks only when runtime assertions are enabled, unlike the junit Assert
        // calls elsewhere.
        assert(columnsUsed < maxRowButtons)
        row!!.addView(newButton, buttonWidth, buttonHeight)

    }


    /**
     * Save the book to the persistent data, resetting chapter and verse.
     *
     */
    private fun saveBook(saveBBB: String?) {

        // The editor is shared with goDisplayChapter and goDisplaySection; commit writes
        // synchronously, so the values are stored before any later read.
        if (mEditor == null) { // Fill persistent data
            mEditor = mSharedPrefs!!.edit()
        }
        mEditor!!.putString("BBB", saveBBB)
        mEditor!!.putInt("chapterNumber", 0)
        mEditor!!.putInt("verseNumber", 0)
        mEditor!!.commit()

    }


    /**
     * Load the book's chapter list, or display the chapter or section clicked.
     *
     * @param v View: the button clicked
     */
    override fun onClick(v: View) {
        val buttonID = v.id
        // Book ids are book indexes and chapter ids are CHAPTER_OFFSET plus the chapter, so any id
        // below the offset is a book.
        if (buttonID < CHAPTER_OFFSET) {    // Get the book
            var BBB: String? = null
            Log.d(TAG, " onClick book")
            // Get book data
            mBooknameJsonEntry = null
            try {
                mBooknameJsonEntry = mBooknamesJsonArray!!.getJSONArray(buttonID)
            } catch (e: JSONException) {
                Log.e(TAG, "booknamesArray read exception", e)
            }

            // Get book abbreviation
            if (mBooknameJsonEntry != null) {
                try {
                    BBB = mBooknameJsonEntry!!.getString(0)
                } catch (e: JSONException) {
                    Log.e(TAG, "onClick can't get bookname")
                    e.printStackTrace()
                }
            }
            Log.d(TAG, "onClick was at $buttonID=$BBB")
            // The book is saved with chapter and verse 0 before deciding what to show.
            saveBook(BBB)
            Assert.assertTrue(mBooknameJsonEntry != null)
            try {
                mNumChapters = mBooknameJsonEntry!!.getInt(4)
                mNumSections = mBooknameJsonEntry!!.getInt(5)
            } catch (e: JSONException) {
                Log.e(TAG, "onClick can't get book info")
                e.printStackTrace()
            }

            // Decide what to do next
            if (mNumChapters == 1) {
                Log.d(TAG, "Direct to chapter 1")
                goDisplayChapter(1)
            } else if (mNumChapters == 0 && mNumSections == 1) {
                Log.d(TAG, "Direct to section 0")
                goDisplaySection(0)
            } else {
                loadChapterButtons()
            }
        } else {     // Chapter or section button
            // For example, button id 1007 gives 7, which is shown as chapter 7 when the book has
            // chapters and as section 7 otherwise.
            val dChapter = buttonID - CHAPTER_OFFSET

            if (mNumChapters > 0)
                goDisplayChapter(dChapter)
            else   // Handle books with sections
                goDisplaySection(dChapter)
        }
    }


    /**
     *  Return to button or list menu when option button clicked.
     */
    fun bookButtonClick() {
        // Shows the book menu in whichever form the grid flag selects; both loaders also set
        // mMyStatus back to 1.
        if (mDisplayBookGridFlag) {
            loadBookButtons()
        } else {
            loadBookList()
        }
    }
    /**
     * Display desired chapter.
     *
     * @param dChapter int: chapter number
     */
    private fun goDisplayChapter(dChapter: Int) {
        Log.d(TAG, "goDisplayChapter!")
        // Chapter and verse are committed before the activity starts, so they are already stored
        // when DisplaySectionActivity begins; the verse starts at 1.
        if (mEditor == null) {
            mEditor = mSharedPrefs!!.edit()
        }
        mEditor!!.putInt("chapterNumber", dChapter)
        mEditor!!.putInt("verseNumber", 1)
        mEditor!!.commit()

        val intentC = Intent(this, DisplaySectionActivity::class.java)
        startActivity(intentC)

    }


    /**
     * Display desired section.
     *
     * @param dSection int: section number
     */
    private fun goDisplaySection(dSection: Int) {
        Log.d(TAG, "goDisplaySection!")
        if (mEditor == null) {
            mEditor = mSharedPrefs!!.edit()
        }
        // While chapterNumber holds this marker, verseNumber carries the section index instead of
        // a verse.
        mEditor!!.putInt("chapterNumber", 555)    // marks a section display
        mEditor!!.putInt("verseNumber", dSection)
        mEditor!!.commit()

        val intentC = Intent(this, DisplaySectionActivity::class.java)
        startActivity(intentC)

    }


    /**
     * Handle the back button press.
     */
    override fun onBackPressed() {
        // From the chapter menu, back returns to the book menu instead of leaving; from the book
        // menu, the default behaviour closes the activity.
        if (mMyStatus == 2) {
            if (mDisplayBookGridFlag)
                loadBookButtons()
            else
                loadBookList()
        } else
            super.onBackPressed()
    }


    companion object {

        private val TAG = MyGlobals.TAG + " Main"    // for logging

        private val RESULT_SETTINGS = 1         // settings menu
        /**
         * This separation holds as long as the book indexes used as ids stay below 1000.
         */
        private val CHAPTER_OFFSET = 1000       // offset to ensure chapter buttons have a different id from book buttons
    }


}
