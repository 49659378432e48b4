/*
 * Input dialog: an EditText prefilled from the arguments, a positive button that sends the current
 * text to ICallback.onEdit, and a negative button that calls onCancel, both with this fragment's
 * tag. Button labels fall back to the ok and cancel string resources, and a title is shown only
 * when its key is present. The callback is set through setListener rather than the arguments.
 */
package jp.co.telvezo.smartfield.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.CallbackDialogFragment;

/**
 * 入力ダイアログ
 */
public class TextEditDialogFragment extends CallbackDialogFragment {

    public static final String KEY_TITLE = "title";
    public static final String KEY_HINT = "hint";
    public static final String KEY_VALUE = "value";
    public static final String KEY_POSITIVE = "positive";
    public static final String KEY_NEGATIVE = "negative";
    /**
     * When null, both buttons simply close the dialog with no report.
     */
    private ICallback mListener;

    public void setListener(ICallback listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = getArguments();
        // Bundle.getString with a default returns the default when the key is missing or holds
        // null.
        String positiveLabel = params.getString(KEY_POSITIVE, getString(R.string.ok));
        String negativeLabel = params.getString(KEY_NEGATIVE, getString(R.string.cancel));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_dialog, null);
        EditText editText = (EditText) view.findViewById(R.id.dialog_edit_text);
        // A missing value starts the field empty.
        editText.setText(params.getString(KEY_VALUE, ""));
        editText.setHint(params.getString(KEY_HINT));
        // Puts the cursor at the end of the prefilled text, for example at position 3 for "abc".
        editText.setSelection(editText.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view)
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            mListener.onCancel(getTag());
                        }
                    }
                })
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            // The text is read when the button is clicked, so it reflects the
                            // user's edits.
                            mListener.onEdit(getTag(), editText.getText().toString());
                        }
                    }
                });

        // containsKey is used, so a title key set to null still reaches setTitle.
        if (params.containsKey(KEY_TITLE)) {
            builder.setTitle(params.getString(KEY_TITLE));
        }

        return builder.create();
    }

    /**
     * Tag-based callback that lets one implementer tell several input dialogs apart.
     */
    public interface ICallback {

        void onEdit(String tag, String value);

        void onCancel(String tag);

    }

}
