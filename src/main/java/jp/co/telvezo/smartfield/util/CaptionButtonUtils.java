package jp.co.telvezo.smartfield.util;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * キャプション付きボタンUtil
 *
 */
public class CaptionButtonUtils {

	/**
	 * ボタンとキャプションの表示を行う
	 *
	 * @param imageButton ボタン
	 * @param captionTextView キャプション
	 * @param visibility 表示/非表示
	 */
	public static void setButtonVisibility(ImageButton imageButton, TextView captionTextView, int visibility) {
		// Both views get the same visibility, so the caption is shown exactly when the button is.
		imageButton.setVisibility(visibility);
		captionTextView.setVisibility(visibility);
	}
}
