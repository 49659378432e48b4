/*
 * Dialog base class that lets a dialog call back to the fragment or activity that opened it. Each
 * show overload stores either a fragment ID or a fragment tag in the dialog arguments and shows
 * the dialog right away. Subclasses call getCallbackListener to find that caller by ID, then by
 * tag, and fall back to the host activity when the caller does not implement the requested
 * interface.
 */
package jp.co.telvezo.smartfield.gadget;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class CallbackDialogFragment extends DialogFragment {
    /**
     * Argument keys used to locate the calling fragment. When both are present, the ID wins.
     */
    protected static final String BUNDLE_KEY_LISTENER_ID = "listener_id";
    protected static final String BUNDLE_KEY_LISTENER_TAG = "listener_tag";

    /**
     * コールバックに使用する Fragment に ID を指定して Dialog を表示します。<br>
     * 指定した ID は { getCallbackListener } で呼び出し元の Fragment を取得する際に使用されます。<br>
     * 
     * @param manager FragmentManager
     * @param tag     Dialog のタグ
     * @param id      呼び出し元 Fragment の ID
     */
    public void show(FragmentManager manager, String tag, int id) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_LISTENER_ID, id);
        setArguments(args);
        super.show(manager, tag);
        // Runs the pending transaction now, so the dialog is already added when show returns.
        manager.executePendingTransactions();
    }

    public void show(FragmentManager manager, String tag, String listenerTag) {
        // With a null listenerTag the arguments are left unchanged, so callbacks can only reach
        // the host activity or a previously stored caller.
        if (listenerTag != null) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_KEY_LISTENER_TAG, listenerTag);
            setArguments(args);
        }
        super.show(manager, tag);
        manager.executePendingTransactions();
    }

    public void show(FragmentManager manager, String tag, Bundle args, int id) {
        // The caller's bundle is modified and kept as the dialog's arguments.
        args.putInt(BUNDLE_KEY_LISTENER_ID, id);
        setArguments(args);
        super.show(manager, tag);
        manager.executePendingTransactions();
    }

    public void show(FragmentManager manager, String tag, Bundle args, String listenerTag) {
        if (listenerTag != null) {
            args.putString(BUNDLE_KEY_LISTENER_TAG, listenerTag);
        }
        setArguments(args);
        super.show(manager, tag);
        manager.executePendingTransactions();
    }

    /**
     * コールバックを実行できるリスナーを取得します。<br>
     * リスナーとは呼び出し元の { Fragment } または { FragmentActivity } のことです。
     * 
     * @return コールバック可能なリスナー
     */
    protected <I> I getCallbackListener(Class<I> interfaceClass) {
        // Returns the calling fragment if it implements the interface, otherwise the activity if
        // it does, and otherwise null.
        Fragment fragment = getCallerFragment();
        if (interfaceClass.isInstance(fragment)) {
            return interfaceClass.cast(fragment);
        }
        if (interfaceClass.isInstance(getActivity())) {
            return interfaceClass.cast(getActivity());
        }
        return null;
    }

    /**
     * コールバックを実行できる呼び出し元の Fragment を取得します。<br>
     * 呼び出し元の Fragment が設定されていない場合や Activity に紐付いていない場合は null が返ります。<br>
     * 
     * @return コールバック可能な Fragment
     */
    private Fragment getCallerFragment() {
        Bundle args = getArguments();
        // Looks the caller up in the activity's support FragmentManager, so only fragments
        // registered there are found.
        if (getActivity() != null && args != null) {
            if (args.containsKey(BUNDLE_KEY_LISTENER_ID)) {
                int id = args.getInt(BUNDLE_KEY_LISTENER_ID);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                return fragmentManager.findFragmentById(id);
            } else if (args.containsKey(BUNDLE_KEY_LISTENER_TAG)) {
                String tag = args.getString(BUNDLE_KEY_LISTENER_TAG);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                return fragmentManager.findFragmentByTag(tag);
            }
        }
        return null;
    }

}
