/*
 * Wraps an Activity to give shared helpers: reading bundled asset files as text or JSON, showing a
 * large red error toast, and recording the screen size and orientation in shared preferences.
 * loadStartupInfo reads the display rotation and pixel size, turns them into an ActivityInfo
 * orientation constant and commits width, height and orientation to the preferences file named
 * PREFS_NAME. SimpleGestureFilter reads the width and height keys from that same file, so its
 * thresholds rely on this having run first. The JSON loaders go through loadAssetTextFile and
 * return null when the asset can't be read or parsed.
 */
package info.ZENNEDEX.MSBible

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.DataInputStream
import java.io.IOException
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MyGlobals (private val mActivity : Activity) {

    private val mContext : Context
    private val mWindowManager : WindowManager
    /**
     * Preferences are opened lazily by whichever method first needs them and then reused, while a
     * new editor is taken on each save.
     */
    private var mSharedPrefs : SharedPreferences? = null
    private var mEditor : SharedPreferences.Editor? = null

    init {
        Log.d(TAG, "MyGlobals onCreate!")
        mContext = mActivity.getApplicationContext()
        mWindowManager = mActivity.getWindowManager()
    }

    private fun getScreenDimensions () : DualInts {
        val dm = DisplayMetrics()
        mWindowManager.getDefaultDisplay().getMetrics(dm)
        return DualInts (dm.widthPixels, dm.heightPixels)
    }

    // Determine the user's preferred orientation based on their device's aspect ratio and
    // 'natural' orientation. This is necessary because devices with different natural
    // orientations will return different configurations corresponding to landscape vs
    // portrait on their displays for a given rotation.
    @SuppressLint("InlinedApi")
    private fun determineOrientation(rotation : Int, width : Int, height : Int)
        : Int {
        val configPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val configLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The result starts as portrait, so an unknown rotation in the first branch falls back to
        // portrait without assigning it. For example, rotation 0 at 1080x1920 takes the first
        // branch and gives PORTRAIT, while rotation 0 at 1920x1200 takes the second branch and
        // gives LANDSCAPE.
        var result = configPortrait
        // Currently treats square screen as landscape orientation as we have no setting
        // for screen orientation = square.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
            || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)
        {
            // If "natural" orientation is portrait
            when (rotation) {
                Surface.ROTATION_0 -> result = configPortrait
                Surface.ROTATION_90 -> result = configLandscape
                Surface.ROTATION_180 -> result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> Log.e(TAG, "Unknown screen orientation. " + "Defaulting to portrait.")
            }
        } else {
            // If "natural" orientation is landscape or square
            when (rotation) {
                Surface.ROTATION_0 -> result = configLandscape
                Surface.ROTATION_90 -> result = configPortrait
                Surface.ROTATION_180 -> result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    Log.e(TAG, "Unknown screen orientation. " + "Defaulting to landscape.")
                    result = configLandscape
                }
            }
        }
        return result
    }

    private fun saveScreenOrientation () : Int {
        // Check the current rotation of the display and other stuff
        val rotation = mWindowManager.getDefaultDisplay().getRotation()
        val screenDimensions = getScreenDimensions()
        val width = screenDimensions.int1
        val height = screenDimensions.int2
        val orientation = determineOrientation (rotation, width, height)
        if ( mSharedPrefs == null )
            mSharedPrefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The three values are written through a single editor and committed together, so they are
        // saved as one change.
        mEditor = mSharedPrefs!!.edit()

        mEditor!!.putInt("screenWidth", width)
        mEditor!!.putInt("screenHeight", height)
        mEditor!!.putInt("screenOrientation", orientation)

        // commit writes synchronously on the calling thread before the orientation is returned.
        mEditor!!.commit()
        return orientation
    }

    fun loadAssetTextFile (filename : String) : String? {
        val s : String?
        try {
            // open the asset as an input stream
            val input = mContext.assets.open(filename)

            // The whole asset is read into one buffer sized from available(), and readFully fills
            // that buffer or throws.
            val size = input.available()
            val buffer = ByteArray(size)

            DataInputStream(input).readFully(buffer)  // read the entire resource into a local byte buffer.
            input.close()

            // The bytes are decoded with the platform default charset. Any IOException, including
            // one from open on a missing file, is logged and turned into a null result.
            s = String(buffer, Charset.defaultCharset())
        } catch (e : IOException) {
            Log.e(TAG, "loadAssetTextFile load exception", e)
            return null
        }
        return s
    }

    fun loadJSONObjectFromAssetFile (filename : String) : JSONObject? {
        var resultObject: JSONObject? = null
        try {
            // A null text skips parsing through ?.let. A parse failure is logged and leaves the
            // result null, so callers see null for both cases.
            resultObject = loadAssetTextFile(filename)?.let { JSONObject(it) }
        } catch (e : JSONException) {
            Log.e(TAG, "loadJSONObjectFromAssetFile JSON array exception", e)
        }
        return resultObject
    }

    fun loadJSONArrayFromAssetFile (filename : String) : JSONArray? {
        Log.d (TAG, "loadJSONArrayFromAssetFile ${filename}")
        var resultArray: JSONArray? = null
        try {
            // Works like the object loader but expects a top-level JSON array.
            resultArray = loadAssetTextFile(filename)?.let { JSONArray(it) }
        } catch (e : JSONException) {
            Log.e(TAG, "loadJSONArrayFromAssetFile JSON array exception", e)
        }
        return resultArray
    }

    /**
     * Save the current screen size and orientation to shared preferences.
     */
    fun loadStartupInfo () {
        // The orientation returned by the save is dropped here, because only the stored values are
        // wanted.
        saveScreenOrientation()
    }

    /*
     * Displays a big warning error toast with red background and a app icon on the right.
     * This is for serious errors such as can't do requested operation.
     */
    fun displayErrorToast (text: String) {
        // The custom toast view is a horizontal red LinearLayout with white 25-size text, followed
        // by the launcher icon to its right. The toast is centred on screen and shown for the
        // short duration.
        val lLayout = LinearLayout(mActivity)
        lLayout.setBackgroundColor(Color.RED)
        val tv = TextView(mActivity)
        tv.text = text
        tv.textSize = 25f
        tv.setTextColor(Color.WHITE)
        tv.gravity = Gravity.CENTER_VERTICAL
        val img = ImageView(mActivity)
        img.setImageResource(R.drawable.ic_launcher)
        lLayout.addView(tv)
        lLayout.addView(img)
        val toast = Toast(mActivity)
        toast.view = lLayout
        toast.setGravity(Gravity.CENTER, 0,0)
        toast.duration=Toast.LENGTH_SHORT
        toast.show()
    }

    /**
     * Print in the debug log what our saved info currently is.
     * mostly used when debugging.
     */
    fun displayOurSavedValues () {
        Log.d(TAG, "displayOurSavedValues")
        if (mSharedPrefs == null)
            mSharedPrefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The screen keys default to 0, the position keys to -1 and BBB to "???", so missing
        // entries show up plainly in the log.
        val sw = mSharedPrefs!!.getInt("screenWidth", 0)
        val sh = mSharedPrefs!!.getInt("screenHeight", 0)
        val so = mSharedPrefs!!.getInt("screenOrientation", 0)
        var soS = "Portrait"
        // Any stored orientation other than plain portrait, including reverse portrait, is logged
        // as "Not portrait".
        if (so != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) soS = "Not portrait"
        Log.d(TAG, " Screen "+sw+"x"+sh+" "+soS)

        val ix = mSharedPrefs!!.getInt("indexNum", -1)
        Log.d(TAG, " ix="+ix)

        val BBB = mSharedPrefs!!.getString("BBB", "???")
        val chapterNumber = mSharedPrefs!!.getInt("chapterNumber", -1)
        val verseNumber = mSharedPrefs!!.getInt("verseNumber", -1)
        Log.d (TAG, " $BBB $chapterNumber:$verseNumber")

        val startChapterNumber = mSharedPrefs!!.getInt("startChapterNumber", -1)
        val startVerseNumber = mSharedPrefs!!.getInt("startVerseNumber", -1)
        Log.d (TAG, " Start: $startChapterNumber:$startVerseNumber")
        val endChapterNumber = mSharedPrefs!!.getInt("endChapterNumber", -1)
        val endVerseNumber = mSharedPrefs!!.getInt("endVerseNumber", -1)
        Log.d (TAG, " End: $endChapterNumber:$endVerseNumber")
    }


    companion object {
        /**
         * TAG also forms the preferences file name and the prefix of SimpleGestureFilter's log
         * tag.
         */
        val TAG = "MS-Bible"
        val PREFS_NAME = TAG + "-Prefs"
    }
}
