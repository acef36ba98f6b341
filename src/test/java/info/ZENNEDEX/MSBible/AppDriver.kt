package info.ZENNEDEX.MSBible

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/*
 * Drives the app under Robolectric as a person would: the launcher's start, taps, swipes, double
 * taps and menus, and reads what the screens show.
 */

fun settings(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun savedValues(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)

fun setFlag(key: String, value: Boolean) = settings().edit().putBoolean(key, value).commit()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app as Android's launcher does. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The activity that [from] started last, checked to be a [T], created and shown. */
inline fun <reified T : Activity> follow(from: Activity): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(T::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup()
}

fun menuButtons(main: Activity): List<Button> {
    val table = main.findViewById<TableLayout>(R.id.booksTable)
    return (0 until table.childCount).flatMap { r ->
        val row = table.getChildAt(r) as TableRow
        (0 until row.childCount).map { row.getChildAt(it) as Button }
    }
}

fun menuTexts(main: Activity) = menuButtons(main).map { it.text.toString() }

fun tap(main: Activity, text: String) {
    menuButtons(main).first { it.text.toString() == text }.performClick()
    idle()
}

fun toolbarTitle(activity: Activity) = activity.findViewById<Toolbar>(R.id.my_toolbar).title.toString()

/** The Toolbar's Up button, which a person taps. */
fun tapUp(activity: Activity) {
    val toolbar = activity.findViewById<Toolbar>(R.id.my_toolbar)
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
}

/** The HTML the screen's WebView was last given. */
fun page(activity: Activity): String? =
    shadowOf(activity.findViewById<WebView>(R.id.BibleView)).lastLoadDataWithBaseURL?.data

/** The text of the red error toast shown last. */
fun lastToast(): String? =
    ((ShadowToast.getLatestToast()?.view as? LinearLayout)?.getChildAt(0) as? TextView)?.text?.toString()

private fun touch(activity: Activity, down: Long, at: Long, action: Int, x: Float) {
    val event = MotionEvent.obtain(down, at, action, x, 200f, 0)
    activity.dispatchTouchEvent(event)
    event.recycle()
}

/** A quick horizontal fling across the screen's middle; left shows what follows. */
fun swipe(activity: Activity, left: Boolean) {
    val (from, to) = if (left) Pair(250f, 60f) else Pair(60f, 250f)
    val t = SystemClock.uptimeMillis()
    touch(activity, t, t, MotionEvent.ACTION_DOWN, from)
    touch(activity, t, t + 30, MotionEvent.ACTION_MOVE, (from + to) / 2)
    touch(activity, t, t + 60, MotionEvent.ACTION_UP, to)
    idle()
}

fun doubleTap(activity: Activity) {
    val t = SystemClock.uptimeMillis()
    touch(activity, t, t, MotionEvent.ACTION_DOWN, 150f)
    touch(activity, t, t + 20, MotionEvent.ACTION_UP, 150f)
    touch(activity, t + 100, t + 100, MotionEvent.ACTION_DOWN, 150f)
    touch(activity, t + 100, t + 120, MotionEvent.ACTION_UP, 150f)
}

/**
 * Opens [S] by the screen's settings menu item, lets [change] act on its preferences as a person
 * ticking boxes would, then closes it and returns to the screen.
 */
inline fun <reified S : Activity> changeSettings(screen: ActivityController<out Activity>, change: (PreferenceFragment) -> Unit) {
    val activity = screen.get()
    shadowOf(activity).clickMenuItem(R.id.action_settings)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(S::class.java.name, request.intent.component!!.className)
    screen.pause()
    val settingsScreen = Robolectric.buildActivity(S::class.java, request.intent).setup().get()
    change(settingsScreen.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment)
    settingsScreen.finish()
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    screen.resume()
    idle()
}

fun checkBox(fragment: PreferenceFragment, key: String) = fragment.findPreference(key) as CheckBoxPreference
