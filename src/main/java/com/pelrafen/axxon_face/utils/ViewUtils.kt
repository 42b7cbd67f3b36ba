/*
 * Stateless helpers for views. They hit-test touches against clickable descendants, resolve theme
 * colors and system bar sizes, size a grid to the screen and locate views on screen. The point
 * checks compare raw screen coordinates with getLocationOnScreen, so callers pass the
 * MotionEvent's raw values.
 */
package com.pelrafen.axxon_face.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.util.Size
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.pelrafen.axxon_face.R
import kotlin.math.ceil

object ViewUtils {

    /**
     * Descends only through children that lie under the raw touch point. A group with children
     * never checks its own listener, so the result is true only when some leaf or non-group view
     * under the point has a click listener.
     */
    fun isTouchInsideViewWithClickListener(view: View?, event: MotionEvent) : Boolean {
        if (view == null )return false
        if (view !is ViewGroup) return view.hasOnClickListeners()

        if (view.childCount == 0)return view.hasOnClickListeners()

        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (isPointInsideView(event.rawX, event.rawY, child) && isTouchInsideViewWithClickListener(child, event)) {
                return true
            }
        }
        return false
    }

    /**
     * Determines if given points are inside view
     *
     * @param x    - x coordinate of point
     * @param y    - y coordinate of point
     * @param view - view object to compare
     * @return true if the points are within view bounds, false otherwise
     */
    fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        //point is inside view bounds
        val location = IntArray(2).apply { view.getLocationOnScreen(this) }

        val viewX: Int = location[0]
        val viewY: Int = location[1]

        // Strict comparisons exclude points that lie exactly on the left, top, right or bottom
        // edge.
        return x > viewX && x < viewX + view.width && y > viewY && y < viewY + view.height
    }

    fun getThemeColorByAttr(context: Context, attrId : Int) : Int {
        val typedValue = TypedValue()

        val theme: Resources.Theme = context.theme
        theme.resolveAttribute(attrId, typedValue, true)
        return typedValue.data
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // Returns 0 when the platform has no status_bar_height dimension. The pixel value is
        // truncated to an int.
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimension(resourceId).toInt()
        }
        return result
    }

    fun getActionBarHeight(context: Context) : Int {
        var actionBarHeight = 0
        val tv = TypedValue()
        try {
            // The height stays 0 if the theme has no actionBarSize or if resolving it throws.
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.resources.displayMetrics)
            }
        } catch (e: Exception) {
        }
        return actionBarHeight
    }

    fun adjustToolbarLayout(toolbar: ViewGroup) {
        // The cast throws unless the toolbar's parent gives it margin layout params.
        val param = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        val context = toolbar.context
        param.topMargin = getStatusBarHeight(context) + toolbar.resources.getDimension(R.dimen.margin_m).toInt()
        toolbar.layoutParams = param
    }

    fun calcOptimalLayout(resources : Resources, desiredItemW: Float): Size {
        val density = resources.displayMetrics.density

        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        // Works in dp. A 360x640 dp screen with desiredItemW 100 gives ceil(3.6)=4 spans and an
        // item height of 81. It then gives ceil(7.9)=8 rows, returned as Size(4, 8).
        val spanCount = ceil(screenWidth/desiredItemW).toInt()
        // item height is estimated as 90% of its width
        val itemOptimalHeight = (screenWidth / spanCount) * 0.9f
        val rowCount = ceil(screenHeight.toDouble()/itemOptimalHeight).toInt()

        return Size(spanCount, rowCount)
    }

    fun adjustToScreenSize(root : View, target : View) {
        val observer = root.viewTreeObserver
        // The listener is never removed, so target's height is reset to root's measured height on
        // every global layout pass.
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutParams = target.layoutParams
                layoutParams.height = root.measuredHeight
                target.layoutParams = layoutParams
            }
        })
    }

    fun getVisibleRect(view: View): Rect {
        val offset = Point()
        val visibleRect = Rect()
        // The rect is in the root view's coordinates. The offset is filled in but not returned.
        view.getGlobalVisibleRect(visibleRect, offset)
        return visibleRect
    }

    /**
     * Returns the center of a view
     * @param view A view
     * @return Center point of give view
     */
    fun getViewCenter(view: View): Point{
        val locations = intArrayOf(0, 0)
        view.getLocationOnScreen(locations) //Default Android API
        // Integer halving rounds the center down for views with odd sizes.
        return Point(locations[0] + view.width / 2, locations[1] + view.height / 2)
    }
}
