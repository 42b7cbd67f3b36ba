/*
 * Extends the Material bottom-sheet behavior with a switch that blocks user gestures. Each
 * override checks one flag first. While the flag is off, it returns false without calling the
 * parent, so the sheet neither intercepts nor handles touches and never starts a nested scroll.
 * While the flag is on, every call passes straight through.
 */
package com.pelrafen.axxon_face.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * While dragging is off, touches and nested scrolls are not taken, so the sheet never moves with a
 * gesture and the child view receives it.
 */
@SuppressWarnings("unused")
public class WABottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Both constructors start this as true, so a new behavior drags like its parent until
     * setAllowUserDragging(false) is called. The next event sees any change.
     */
    private boolean mAllowUserDragging;

    public WABottomSheetBehavior() {
        mAllowUserDragging = true;
    }

    public WABottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAllowUserDragging = true;
    }

    public void setAllowUserDragging(boolean allowUserDragging) {
        mAllowUserDragging = allowUserDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!mAllowUserDragging) {
            return false;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!mAllowUserDragging) {
            return false;
        }
        return super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        // Refusing the nested scroll here stops a scrolling child inside the sheet from dragging
        // the sheet while the switch is off.
        if (!mAllowUserDragging) {
            return false;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
