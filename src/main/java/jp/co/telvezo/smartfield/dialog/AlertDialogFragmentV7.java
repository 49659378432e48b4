/*
 * DialogFragment that builds an AlertDialog from arguments written by its nested Builder: title,
 * message, icon and up to three buttons, each added only when present. Button clicks, key presses,
 * cancel and dismiss go to an OnDialogButtonClickListener chosen in onAttach. That listener is the
 * target fragment when one was set through create(Fragment) or showInFragment, otherwise the host
 * context. Every callback passes this fragment and its tag so one listener can tell dialogs apart.
 * If the chosen object does not implement the interface, the cast error is printed and all
 * callbacks are skipped.
 */
package jp.co.telvezo.smartfield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AlertDialogFragmentV7 extends AppCompatDialogFragment {
    /**
     * The Builder writes these argument keys and onCreateDialog plus the button helpers read them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON = "positive";
    private static final String ARG_NEGATIVE_BUTTON = "negative";
    private static final String ARG_NEUTRAL_BUTTON = "neutral";
    private static final String ARG_ICON = "icon";

    /**
     * Stays null when the target or context does not implement the interface; every callback
     * checks for this.
     */
    private OnDialogButtonClickListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Builder always sets arguments, so this is non-null for dialogs made through it.
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }

        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (message != null) {
            builder.setMessage(message);
        }

        // 0 is both the default when no icon was set and the "no icon" marker.
        int iconId = args.getInt(ARG_ICON, 0);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        // Each helper returns without adding its button when its title is missing, so a dialog
        // whose Builder set no titles has no buttons.
        setPositiveButton(builder);
        setNegativeButton(builder);
        setNeutralButton(builder);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A target fragment takes priority. If it is set but does not implement the interface,
        // mListener stays null and the context is not tried.
        if (getTargetFragment() != null) {
            try {
                mListener = (OnDialogButtonClickListener) getTargetFragment();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mListener = (OnDialogButtonClickListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListener != null) {
            // The key listener is installed only when a listener exists. Its boolean is returned
            // as-is, so true consumes the key.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return mListener.onKey(AlertDialogFragmentV7.this, getTag(), keyCode, event);
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel also dismisses the dialog, so the listener can receive onCancel and then
        // onDismiss for the same close.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel(this, getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, getTag());
        }
    }

    /**
     * All three button helpers follow the same pattern: read the title, skip if it is absent, and
     * forward the click with this fragment and its tag.
     */
    private void setPositiveButton(AlertDialog.Builder builder) {
        Bundle args = getArguments();
        CharSequence actionTitle = args.getCharSequence(ARG_POSITIVE_BUTTON);
        if (actionTitle == null) {
            return;
        }
        builder.setPositiveButton(actionTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onPositiveClick(AlertDialogFragmentV7.this, getTag());
                }
            }
        });
    }

    private void setNegativeButton(AlertDialog.Builder builder) {
        Bundle args = getArguments();
        CharSequence actionTitle = args.getCharSequence(ARG_NEGATIVE_BUTTON);
        if (actionTitle == null) {
            return;
        }

        builder.setNegativeButton(actionTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onNegativeClick(AlertDialogFragmentV7.this, getTag());
                }
            }
        });
    }

    private void setNeutralButton(AlertDialog.Builder builder) {
        Bundle args = getArguments();
        CharSequence actionTitle = args.getCharSequence(ARG_NEUTRAL_BUTTON);
        if (actionTitle == null) {
            return;
        }

        builder.setNeutralButton(actionTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onNeutralClick(AlertDialogFragmentV7.this, getTag());
                }
            }
        });
    }

    public boolean isShowing() {
        // Returns false before the dialog has been created.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Collects arguments and the cancelable flag, then creates or shows the fragment. The show
     * methods create a new fragment on each call.
     */
    public static class Builder {
        private final Context mContext;
        private final Bundle mArguments = new Bundle();
        /**
         * Defaults to not cancelable, so back presses and outside touches do not close the dialog
         * unless setCancelable(true) is called.
         */
        private boolean mCancelable = false;

        public Builder(Context context) {
            // Only the application context is kept. It is used just to resolve string resource
            // IDs.
            mContext = context.getApplicationContext();
        }

        public AlertDialogFragmentV7 create() {
            AlertDialogFragmentV7 frag = new AlertDialogFragmentV7();
            frag.setArguments(mArguments);
            frag.setCancelable(mCancelable);

            return frag;
        }

        public void showInActivity(FragmentManager fm, String tag) {
            AlertDialogFragmentV7 frag = create();
            // A null tag becomes "", so listeners always receive a non-null tag.
            frag.show(fm, tag == null ? "" : tag);
        }

        public void showInActivity(FragmentTransaction fts, String tag) {
            AlertDialogFragmentV7 frag = create();
            frag.show(fts, tag == null ? "" : tag);
        }

        public AlertDialogFragmentV7 create(Fragment callback) {
            AlertDialogFragmentV7 frag = create();
            // Request code 0. onAttach then takes this fragment as the listener.
            frag.setTargetFragment(callback, 0);
            return frag;
        }

        public void showInFragment(Fragment callback, FragmentManager fm, String tag) {
            AlertDialogFragmentV7 frag = create(callback);
            frag.show(fm, tag == null ? "" : tag);
        }

        public void showInFragment(Fragment callback, FragmentTransaction fts, String tag) {
            AlertDialogFragmentV7 frag = create(callback);
            frag.show(fts, tag == null ? "" : tag);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setIcon(int iconId) {
            mArguments.putInt(ARG_ICON, iconId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mArguments.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setTitle(int resId) {
            // The resource is resolved at once and stored as text, so the argument holds the
            // string, not the ID.
            CharSequence title = mContext.getText(resId);
            return setTitle(title);
        }

        public Builder setMessage(CharSequence message) {
            mArguments.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(mContext.getText(resId));
        }

        public Builder setPositiveButtonTitle(CharSequence buttonTitle) {
            mArguments.putCharSequence(ARG_POSITIVE_BUTTON, buttonTitle);
            return this;
        }

        public Builder setPositiveButtonTitle(int resId) {
            return setPositiveButtonTitle(mContext.getText(resId));
        }

        public Builder setNegativeButtonTitle(CharSequence buttonTitle) {
            mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, buttonTitle);
            return this;
        }

        public Builder setNegativeButtonTitle(int resId) {
            return setNegativeButtonTitle(mContext.getText(resId));
        }

        public Builder setNeutralButtonTitle(CharSequence buttonTitle) {
            mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, buttonTitle);
            return this;
        }

        public Builder setNeutralButtonTitle(int resId) {
            return setNeutralButtonTitle(mContext.getText(resId));
        }

    }

    /**
     * Every callback gets the dialog fragment and its tag so one implementer can serve several
     * dialogs.
     */
    public interface OnDialogButtonClickListener {

        void onPositiveClick(AlertDialogFragmentV7 alertDialogFragmentV7, String tag);

        void onNegativeClick(AlertDialogFragmentV7 alertDialogFragmentV7, String tag);

        void onNeutralClick(AlertDialogFragmentV7 alertDialogFragmentV7, String tag);

        void onDismiss(AlertDialogFragmentV7 alertDialogFragmentV7, String tag);

        void onCancel(AlertDialogFragmentV7 alertDialogFragmentV7, String tag);

        /**
         * Return true to consume the key event.
         */
        boolean onKey(AlertDialogFragmentV7 alertDialogFragmentV7, String tag, int keyCode, KeyEvent event);

    }
}
