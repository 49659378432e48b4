/*
 * Holds overlay window settings set through chainable setters and turns them into
 * WindowManager.LayoutParams. toLayoutParams copies gravity, position, size and alpha. It takes
 * the window type and flags from getLayoutType and getLayoutFlags, which choose values from the
 * touch settings and OsVersion checks. The copy constructor, equals and hashCode each cover the
 * same nine fields, so a new field must be added to all three.
 */
package jp.co.telvezo.android.view.floating;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.Objects;

import jp.co.telvezo.android.OsVersion;

public class FloatingViewParams {
    /**
     * The defaults are the top-right corner, not touchable, a size that wraps the content and full
     * opacity.
     */
    private int     mGravity           = Gravity.TOP | Gravity.RIGHT;
    private boolean mTouchable         = false;
    private boolean mThroughTouchEnabled = true;
    private boolean mNoLimitAllowed    = false;
    private int     mX                 = 0;
    private int     mY                 = 0;
    private int     mWidth             = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int     mHeight            = ViewGroup.LayoutParams.WRAP_CONTENT;
    private float   mAlpha             = 1.0f;

    public FloatingViewParams() {

    }

    public FloatingViewParams(
            @NonNull FloatingViewParams src
    ) {
        Objects.requireNonNull(src, "src must be not null.");

        mGravity        = src.mGravity;
        mTouchable      = src.mTouchable;
        mThroughTouchEnabled = src.mThroughTouchEnabled;
        mNoLimitAllowed = src.mNoLimitAllowed;
        mX              = src.mX;
        mY              = src.mY;
        mWidth          = src.mWidth;
        mHeight         = src.mHeight;
        mAlpha          = src.mAlpha;
    }

    public FloatingViewParams setGravity(int gravity) {
        // check
        boolean horiz = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
        boolean vert  = (gravity & Gravity.VERTICAL_GRAVITY_MASK  ) != 0;
        // A gravity with no horizontal and no vertical bits, such as 0, is rejected, while
        // Gravity.TOP alone passes.
        if (!horiz && !vert) {
            throw new IllegalArgumentException("gravity is invalid.");
        }

        mGravity = gravity;
        return this;
    }

    public FloatingViewParams setTouchable(boolean touchable) {
        return setTouchable(touchable, true);
    }

    /**
     * throughable only affects the window type chosen in getLayoutType, not the flags.
     */
    public FloatingViewParams setTouchable(boolean touchable, boolean throughable) {
        mTouchable            = touchable;
        mThroughTouchEnabled  = throughable;
        return this;
    }

    public FloatingViewParams setNoLimitAllowed(boolean noLimit) {
        mNoLimitAllowed = noLimit;
        return this;
    }

    public FloatingViewParams setPosition(int x, int y) {
        mX = x;
        mY = y;
        return this;
    }

    public FloatingViewParams setSize(int width, int height) {
        mWidth  = width;
        mHeight = height;
        return this;
    }

    public FloatingViewParams setAlpha(float alpha) {
        // Both ends of the range are allowed, so 0.0f and 1.0f are accepted.
        if (alpha < 0.0f || 1.0f < alpha) {
            throw new IllegalArgumentException("alpha is invalid.");
        }
        mAlpha = alpha;
        return this;
    }

    public @NonNull WindowManager.LayoutParams toLayoutParams() {
        // The WRAP_CONTENT sizes here are overwritten by mWidth and mHeight below.
        WindowManager.LayoutParams v = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutType(),
                getLayoutFlags(),
                PixelFormat.TRANSLUCENT);
        v.gravity = mGravity;
        v.x       = mX;
        v.y       = mY;
        v.width   = mWidth;
        v.height  = mHeight;
        v.alpha   = mAlpha;
        return v;
    }

    @Override
    public boolean equals(Object another) {
        if (null == another                       ) { return false; }
        if (!(another instanceof FloatingViewParams)) { return false; }

        FloatingViewParams a = (FloatingViewParams)another;

        // Alpha is compared with ==, under which -0.0f equals 0.0f.
        return mGravity         == a.mGravity
            && mTouchable       == a.mTouchable
            && mThroughTouchEnabled == a.mThroughTouchEnabled
            && mNoLimitAllowed  == a.mNoLimitAllowed
            && mX               == a.mX
            && mY               == a.mY
            && mWidth           == a.mWidth
            && mHeight          == a.mHeight
            && mAlpha           == a.mAlpha;
    }

    @Override
    public int hashCode() {
        // The ternary maps -0.0f to 0.0f because their boxed hash codes differ; without it, two
        // objects that equals calls equal could hash differently.
        return Objects.hash(mGravity, mTouchable, mThroughTouchEnabled, mNoLimitAllowed,
                mX, mY, mWidth, mHeight, mAlpha == 0.0f ? 0.0f : mAlpha);
    }

    protected int getLayoutType() {
        // When isOreoOrNewer is true, the type is always TYPE_APPLICATION_OVERLAY, whatever the
        // touch settings.
        if (OsVersion.isOreoOrNewer()) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // Otherwise a non-touchable view gets TYPE_SYSTEM_OVERLAY and a touchable one gets
        // TYPE_SYSTEM_ALERT. The exception is when touches pass through and isIcsOrNewer is false,
        // which falls back to TYPE_SYSTEM_OVERLAY.
        if (!mTouchable) {    // not touchable
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        if (mThroughTouchEnabled) {
            if (OsVersion.isIcsOrNewer()) {
                return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            else {
                return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
        }
        else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    protected int getLayoutFlags() {
        int flags = 0;
        // Lets the window extend past the screen edges and be laid out against the full screen.
        if (mNoLimitAllowed) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        if (mTouchable) {
            // Example: touchable with isIcsOrNewer true gives FLAG_NOT_TOUCH_MODAL |
            // FLAG_NOT_FOCUSABLE. Touches outside the view then reach the windows behind it, and
            // the view never takes key focus.
            if (OsVersion.isIcsOrNewer()) {
                flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            else {
                flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }
        }
        else {
            // A non-touchable view takes neither focus nor touches, so every touch goes to the
            // windows beneath it.
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        return flags;
    }
}
