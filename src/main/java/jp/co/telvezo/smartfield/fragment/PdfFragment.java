/*
 * Shows one PDF file through the PdfPagerFragment pager, with a close button and a wipe toggle
 * whose clicks are reported to a Callback. On first creation the path comes from the arguments.
 * After recreation it comes from the saved state, together with the current page index. setPdf
 * opens the file read-only and hands the document to the pager. The file is deleted when the
 * fragment is destroyed for good. The goto, zoom and scroll methods wrap pager calls with fixed
 * animation durations.
 */
package jp.co.telvezo.smartfield.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import jp.co.telvezo.graphics.pdf.PdfDocument;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.pdf.PdfPagerFragment;

public class PdfFragment extends PdfPagerFragment implements View.OnClickListener {
    public static final String BUNDLE_KEY_PDF_PATH     = "pdf_path";
    public static final String BUNDLE_KEY_PAGE_INDEX   = "page_index";

    /**
     * Durations passed to scrollByRatio and zoomTo.
     */
    private static final long SCROLL_DURATION = 200;
    private static final long ZOOM_DURATION = 200;

    private static final String TAG = PdfFragment.class.getName();
    private String _filePath = null;
    /**
     * Set in onCreateView. onResume, onClick and the focus methods use both buttons.
     */
    public ImageButton _closeBtn = null;
    public ImageButton _wipeBtn = null;

    /**
     * Must be set through setCallback before a button is clicked, since onClick calls it without a
     * null check.
     */
    private Callback _callback = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreateView reopen the same file at the same page after recreation.
        outState.putString(BUNDLE_KEY_PDF_PATH, _filePath);
        outState.putInt(BUNDLE_KEY_PAGE_INDEX, getCurrentPageIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(BUNDLE_KEY_PDF_PATH);
            int pageIndex = savedInstanceState.getInt(BUNDLE_KEY_PAGE_INDEX);
            setPdf(path, pageIndex);
        } else {
            // On first creation the document opens at page 0.
            setPdf(getArguments().getString(BUNDLE_KEY_PDF_PATH));
        }

        ImageButton closeBtn = (ImageButton)view.findViewById(R.id.btn_pdf_close);
        closeBtn.setOnClickListener(this);
        _closeBtn = closeBtn;

        ImageButton wipeBtn = (ImageButton)view.findViewById(R.id.btn_pdf_wipe);
        wipeBtn.setOnClickListener(this);
        _wipeBtn = wipeBtn;

        // Starts in full-screen mode, so the full-screen focus order applies.
        setFullScreenFocusPattern();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _wipeBtn.requestFocus(); //focus WipeBtn
    }

    public void setCallback(Callback callback) {
        _callback = callback;
    }

    public void setPdf(String path) {
        setPdf(path, 0);
    }

    public void setPdf(String path, int pageIndex) {
        // When PdfDocument is unavailable, _filePath stays unset, and onDestroy then deletes
        // nothing.
        if (PdfDocument.isAvailable() == false) {
            return;
        }
        _filePath = path;

        File f = new File(path);
        try {
            // An IOException is only logged, and nothing is shown. The file is deleted in
            // onDestroy.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfDocument doc;
            try {
                // If the document cannot be built, the descriptor is closed and the exception
                // rethrown. An IOException reaches the catch below; a RuntimeException propagates
                // to the caller.
                doc = new PdfDocument(pfd);
            } catch (IOException | RuntimeException e) {
                pfd.close();
                throw e;
            }
            show(doc, false);
            // The page is scrolled to after show, once the pager holds the document.
            scrollToPageIndex(pageIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 閉じた後に PDF ファイルを削除する
        // A fragment made again after a configuration change or a restart reopens the saved path.
        if (_filePath != null && !requireActivity().isChangingConfigurations()) {
            new File(_filePath).delete();
        }
    }

    public void gotoPreviousPage() {
        smoothScrollToPreviousPage();
    }

    public void gotoNextPage() {
        smoothScrollToNextPage();
    }

    public void gotoFirstPage() {
        scrollToFirstPage();
    }

    public void gotoLastPage() {
        scrollToLastPage();
    }

    public void zoomOut() {
        // Halves the current scale, for example 1.0 to 0.5. zoomIn doubles it, for example 1.0 to
        // 2.0.
        float scale = 0.5f * getScale();
        zoomTo(scale, ZOOM_DURATION);
    }

    public void zoomIn() {
        float scale = 2.0f * getScale();
        zoomTo(scale, ZOOM_DURATION);
    }

    public void scrollToUp() {
        // Ratio arguments of 0 and -1 scroll one step upward. The other three methods use the
        // matching sign on each axis.
        scrollByRatio(0, -1, SCROLL_DURATION);
    }

    public void scrollToDown() {
        scrollByRatio(0, 1, SCROLL_DURATION);
    }

    public void scrollToLeft() {
        scrollByRatio(-1, 0, SCROLL_DURATION);
    }

    public void scrollToRight() {
        scrollByRatio(1, 0, SCROLL_DURATION);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id)
        {
            //閉じるボタン押下
            case R.id.btn_pdf_close:{
                Log.d(TAG, "click close");
                _callback.onCloseClicked(this);
                break;
            }
            //ワイプボタン押下
            case R.id.btn_pdf_wipe: {
                Log.d(TAG, "click wipe");
                // A selected wipe button means wipe mode is active, so the click asks for full
                // screen. Otherwise it asks for wipe mode.
                if (_wipeBtn.isSelected()) {
                    _callback.onFullScreenClicked();
                } else {
                    _callback.onWipeClicked();
                }

                // The pager is refreshed before the button toggles. Scrolling is allowed only in
                // full screen, and the full-screen focus order is restored there.
                notifyDataSetChanged();
                switchWipeButton();

                setScrollable(!_wipeBtn.isSelected());

                if(!_wipeBtn.isSelected()) setFullScreenFocusPattern();

                break;
            }
        }
    }

    private void switchWipeButton() {
        boolean selected = _wipeBtn.isSelected();
        // Flips the selection. The close button is hidden while wipe mode is selected.
        _wipeBtn.setSelected(!selected);

        // ワイプボタン選択状態によって、閉じるボタンの非表示/表示を切り替える。
        int checkStatus = _wipeBtn.isSelected() ? View.GONE : View.VISIBLE;
        _closeBtn.setVisibility(checkStatus);
    }

    /**
     * Sets a D-pad focus cycle among the wipe button, the pager list and the close button in both
     * directions.
     */
    public void setFullScreenFocusPattern() {
        Log.d(TAG, "setFullScreenFocusPattern");
        // ワイプボタン
        _wipeBtn.setNextFocusRightId(R.id.pdf_recyclerView);
        _wipeBtn.setNextFocusUpId(R.id.pdf_recyclerView);
        _wipeBtn.setNextFocusLeftId(R.id.btn_pdf_close);
        _wipeBtn.setNextFocusDownId(R.id.btn_pdf_close);

        // pdfImageページ
        mViewPager.setNextFocusRightId(R.id.btn_pdf_close);
        mViewPager.setNextFocusUpId(R.id.btn_pdf_close);
        mViewPager.setNextFocusLeftId(R.id.btn_pdf_wipe);
        mViewPager.setNextFocusDownId(R.id.btn_pdf_wipe);

        // 閉じるボタン
        _closeBtn.setNextFocusRightId(R.id.btn_pdf_wipe);
        _closeBtn.setNextFocusUpId(R.id.btn_pdf_wipe);
        _closeBtn.setNextFocusLeftId(R.id.pdf_recyclerView);
        _closeBtn.setNextFocusDownId(R.id.pdf_recyclerView);
    }

    /**
     * Implemented by the host. onClick calls it for the close button and for both directions of
     * the wipe toggle.
     */
    public interface Callback {
        void onCloseClicked(Fragment fragment);

        void onFullScreenClicked();

        void onWipeClicked();
    }

}
