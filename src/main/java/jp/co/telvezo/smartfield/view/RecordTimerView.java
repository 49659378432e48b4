/*
 * A LinearLayout that inflates a layout holding an icon and a Chronometer, becomes visible while a
 * recording timer runs and hides when it stops. startTimer records the record type and sets the
 * chronometer's base to a given elapsed-realtime value or to now. getChronoTime hands back that
 * base, so a caller can later pass it to startTimer to resume the same count.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.telvezo.smartfield.R;

/**
 * Timer表示用のView.
 */
public class RecordTimerView extends LinearLayout {
    private static final String TAG = RecordTimerView.class.getSimpleName();

    private ImageView _icon = null;
    private Chronometer _timer = null;
    /**
     * Record type from the last startTimer call; 0 until then, and stopTimer does not reset it.
     */
    private int _recordType = 0;

    /**
     * Unlike the three-argument constructor, this one leaves the view hidden until startTimer is
     * called.
     */
    public RecordTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // レイアウトの設定.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_record_timer, this);

        // Viewの取得.
        _icon = view.findViewById(R.id.timer_icon);
        _timer = view.findViewById(R.id.timer_chronometer);
        // The tick listener only logs the displayed text on each tick.
        _timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                Log.d(TAG, "chronometer.getText() = " + chronometer.getText());
            }
        });

        // 非表示に設定.
        setVisibility(View.GONE);
    }

    public RecordTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // レイアウトの設定.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_record_timer, this);

        // Viewの取得.
        _icon = view.findViewById(R.id.timer_icon);
        _timer = view.findViewById(R.id.timer_chronometer);
        _timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                Log.d(TAG, "chronometer.getText() = " + chronometer.getText());
            }
        });
    }

    /**
     * Passing base 0 makes startTimer use the current time, so the display starts at 00:00.
     */
    public void startTimer(final int recordtype) {
        startTimer(recordtype, 0);
    }

    /**
     * base is a SystemClock.elapsedRealtime value and the Chronometer shows now minus base, so
     * base = now - 65000 shows 01:05; zero or negative means start from now.
     */
    public void startTimer(final int recordtype, final long base) {
        _recordType = recordtype;

        setVisibility(View.VISIBLE);
        if (base > 0) {
            _timer.setBase(base);
        } else {
            _timer.setBase(SystemClock.elapsedRealtime());
        }
        _timer.start();
    }

    public void stopTimer() {
        _timer.stop();
        setVisibility(View.GONE);
    }

    /**
     * Returns the base, the start point on the elapsed-realtime clock, not the elapsed duration;
     * returns 0 when no chronometer was found.
     */
    public long getChronoTime() {
        if (_timer != null) {
            return _timer.getBase();
        }
        return 0;
    }

    public int getRecordType() {
        return _recordType;
    }
}
