/*
 * Turns raw touch events into swipe and double-tap callbacks on a SimpleGestureListener by feeding
 * them to a GestureDetector it owns. Its distance and velocity thresholds are scaled from the
 * screen width and height that MyGlobals saved in shared preferences. The host passes each event
 * to onTouchEvent, and the filter then rewrites the event's action according to mode, so anything
 * handling the same event afterwards sees a cancel, up or down instead. In dynamic mode a
 * confirmed single tap is dispatched to the activity again, marked with a private fake action.
 */
package info.ZENNEDEX.MSBible

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent

/**
 *
 * Detect effective user gestures
 *
 */
class SimpleGestureFilter(private val mActivity : Activity, private val mListener : SimpleGestureListener)
    : GestureDetector.SimpleOnGestureListener() {
    /**
     * These defaults are replaced in init by values scaled to the screen.
     */
    var swipeMinDistance = 100
    var swipeMaxDistance = 1200
    var swipeMinVelocity = 120
    var mode = MODE_DYNAMIC
    private var mRunningFlag = true
    private val mDetector : GestureDetector
    private var mTapFlag = false
    private var mSharedPrefs : SharedPreferences? = null
    private val mScreenWidth : Int
    private val mScreenHeight : Int

    init {
        Log.d(TAG, "SimpleGestureFilter create!")
        mDetector = GestureDetector(mActivity, this)
        mSharedPrefs = mActivity.getSharedPreferences(MyGlobals.PREFS_NAME, Context.MODE_PRIVATE)
        mScreenWidth = mSharedPrefs!!.getInt("screenWidth", -1)
        mScreenHeight = mSharedPrefs!!.getInt("screenHeight", -1)
        // For a 1080x1920 screen this gives a minimum distance of 108, a maximum of 864 and a
        // minimum velocity of 1080/6 = 180.
        swipeMinDistance = mScreenWidth/10
        Log.d(TAG, " minDist=$swipeMinDistance")
        swipeMaxDistance = swipeMinDistance*8
        Log.d(TAG, " maxDist=$swipeMaxDistance")
        swipeMinVelocity = Math.min(mScreenWidth,mScreenHeight)/6
        Log.d(TAG, " minVel=$swipeMinVelocity")
    }

    fun onTouchEvent(event : MotionEvent) {
        if (mRunningFlag) {
            val result = mDetector.onTouchEvent(event)
            // Solid mode cancels every event after the detector sees it. Dynamic mode turns the
            // fake tap into ACTION_UP, cancels events the detector consumed and turns the event
            // after a tap-up into ACTION_DOWN. Transparent mode leaves events unchanged.
            if (mode == MODE_SOLID) event.action = MotionEvent.ACTION_CANCEL
            else if (mode == MODE_DYNAMIC) {
                if (event.action == ACTION_FAKE) event.action = MotionEvent.ACTION_UP
                else if (result) event.action = MotionEvent.ACTION_CANCEL
                else if (mTapFlag) {
                    event.action = MotionEvent.ACTION_DOWN
                    mTapFlag = false
                }
            }
        }
    }

    fun setEnabled(status : Boolean) {
        mRunningFlag = status
    }

    override fun onFling(e1 : MotionEvent, e2 : MotionEvent, velocityX : Float, velocityY : Float)
        : Boolean {
        var result = false
        // A move longer than the maximum on either axis is rejected. The horizontal axis is tested
        // first, so a diagonal fling that passes both tests reports left or right. For example, x
        // going from 800 to 500 at velocity 400 gives a distance of 300, which is over 108, so
        // SWIPE_LEFT is reported.
        val xDistance = Math.abs(e1.x - e2.x)
        val yDistance = Math.abs(e1.y - e2.y)
        if (xDistance > swipeMaxDistance || yDistance > swipeMaxDistance) return false
        val vX = Math.abs(velocityX)
        val vY = Math.abs(velocityY)
        if (vX > swipeMinVelocity && xDistance > swipeMinDistance) {
            if (e1.x > e2.x) mListener.onSwipe(SWIPE_LEFT)
            else mListener.onSwipe(SWIPE_RIGHT)
            result = true
        }
        else if (vY > swipeMinVelocity && yDistance > swipeMinDistance) {
            if (e1.y > e2.y) mListener.onSwipe(SWIPE_UP)
            else mListener.onSwipe(SWIPE_DOWN)
            result = true
        }
        return result
    }

    // Invoked when a single tap occurs.
    override fun onSingleTapUp (e : MotionEvent)
        : Boolean {
        // The tap is not consumed. The flag makes the next unconsumed event in dynamic mode become
        // ACTION_DOWN.
        mTapFlag = true
        return false
    }

    override fun onDoubleTap (e : MotionEvent)
        : Boolean {
        mListener.onDoubleTap()
        return true
    }

    // Invoked when an event occurs as a result of double tap.
    override fun onDoubleTapEvent (e : MotionEvent)
        : Boolean {

        // Marking every double-tap event as consumed makes dynamic mode cancel them.
        return true
    }

    override fun onSingleTapConfirmed (e : MotionEvent)
        : Boolean {
        if (mode == MODE_DYNAMIC) {
            // The fake action marks the dispatched event. When the activity routes it back through
            // onTouchEvent in dynamic mode, it is rewritten to ACTION_UP.
            e.action = ACTION_FAKE
            mActivity.dispatchTouchEvent(e)
        }
        return false
    }

    interface SimpleGestureListener {
        fun onDoubleTap()
        fun onSwipe (direction : Int)
    }

    companion object {
        private val TAG = MyGlobals.TAG +" SmpGestFilter"
        /**
         * Direction codes passed to onSwipe.
         */
        val SWIPE_UP    = 1
        val SWIPE_DOWN  = 2
        val SWIPE_LEFT  = 3
        val SWIPE_RIGHT = 4
        /**
         * Values for mode, which onTouchEvent and onSingleTapConfirmed check.
         */
        val MODE_TRANSPARENT = 0
        val MODE_SOLID       = 1
        val MODE_DYNAMIC     = 2
        private val ACTION_FAKE = -13
    }
}
