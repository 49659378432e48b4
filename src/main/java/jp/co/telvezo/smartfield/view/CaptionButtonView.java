/*
 * A compound button made of an inflated image button and caption text, which calls its own stored
 * click listener when a touch or an Enter or D-pad center key is released while the button is
 * enabled. After each such click it ignores further clicks for BUTTON_ENABLE_TIME milliseconds,
 * using a flag cleared at the click and set again by a delayed Handler callback. Events are always
 * passed on to the normal dispatch afterwards, so the inner image button still receives them.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telvezo.smartfield.R;

public class CaptionButtonView extends LinearLayout {

    public static final String TAG = CaptionButtonView.class.getSimpleName();

    public ImageButton caption_image_button = null;
    public TextView caption_text_view = null;
    private OnClickListener listener;

    // 連打防止用
    private final long BUTTON_ENABLE_TIME = 500L;
    /**
     * Cleared at each accepted click and set again by the delayed callback in enableWaitHandler.
     */
    private boolean isClickAble = true;

    public CaptionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View layout = LayoutInflater.from(context).inflate(R.layout.view_caption_button, this);
        caption_image_button = layout.findViewById(R.id.image_button);
        caption_text_view = layout.findViewById(R.id.text_view);
        caption_image_button.performClick();
    }

    public void setImageResource(int id) {
        caption_image_button.setImageResource(id);
    }
    @Override
    public void setBackgroundResource(int id) { caption_image_button.setBackground(getResources().getDrawable(id)); }
    public void setButtonEnable(boolean enable) { caption_image_button.setEnabled(enable); }
    public void setButtonSelected(boolean selected) { caption_image_button.setSelected(selected); }
    public boolean isButtonSelected() { return caption_image_button.isSelected(); }
    public void setCaptionText(int id) {
        caption_text_view.setText(id);
    }

    public boolean isButtonEnabled() {
        return caption_image_button.isEnabled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getButtonClickAble() && isButtonEnabled()) {
            // Fires only on finger lift. Down and move events pass through without calling the
            // listener, and the position of the lift is not checked against the view bounds.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Blocks repeat clicks before invoking the listener, so a second release within
                // 500 ms is ignored.
                enableWaitHandler(BUTTON_ENABLE_TIME);
                if (this.listener != null) {
                    this.listener.onClick(this);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getButtonClickAble() && isButtonEnabled()) {
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                enableWaitHandler(BUTTON_ENABLE_TIME);
                if (this.listener != null) {
                    this.listener.onClick(this);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stored here and not handed to the superclass, so clicks reach it only through the
        // dispatch overrides above.
        this.listener = listener;
    }

    public void setButtonClickAble(boolean isClickAble) {
        this.isClickAble = isClickAble;
    }

    public boolean getButtonClickAble() {
        return this.isClickAble;
    }

    public void enableWaitHandler(long time) {
        setButtonClickAble(false);
        // A Handler created without a Looper argument binds to the calling thread's looper, so
        // this must run on a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonClickAble(true);
            }
        }, time);
    }
}
