/*
 * Shows the pages of the selected PDF in a horizontal RecyclerView and keeps the page count across
 * recreation. onCreate restores a saved count, and getPreviewView builds the list and either
 * pushes that count into the adapter or reads it from the adapter before passing it to
 * setMaxPageRange. onSaveInstanceState writes the count back only when it is non-zero. A
 * main-thread Handler maps two message codes to preview states, and print attribute changes reach
 * the adapter through startUpdatePreview.
 */
package com.hihonor.print.ui.preview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

/**
 * PDF preview fragment
 */
public class PrintPdfPreviewFragment extends PrintPreviewBaseFragment {
    /**
     * Message codes for mHandler: the first shows the preview with PDF_CONVERT_SUCCEED, the second sets
     * PDF_CONVERT_FAILED.
     */
    private static final String TAG = "PrintPdfPreviewFragment";
    private static final int MSG_UPDATE_PREVIEW = 0;

    private static final int MSG_UPDATE_PREVIEW_FAILED = 1;

    /**
     * Bundle key for mPageCount; a missing key reads back as 0, which getPreviewView treats as a
     * signal to take the adapter's own count.
     */
    private static final String KEY_ITEM_COUNT = "item_count";

    private Handler mHandler;

    private int mPageCount;

    private View mDocumentPreviewView;

    private HwRecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;

    private DocPreviewRecyclerAdapter mRecyclerAdapter;

    @Override
    public View getPreviewView(ViewGroup parent) {
        mDocumentPreviewView
                = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, parent, false);
        mRecyclerView = mDocumentPreviewView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        // pages are laid out horizontally
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerAdapter =
                new DocPreviewRecyclerAdapter(mActivity, mActivity.getUris(), getHonorPrintAttributes(), this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
        // Example: a count of 5 saved before rotation comes back in onCreate, so the new adapter
        // is told 5 pages; on first launch mPageCount is 0 and the adapter's count is kept
        // instead.
        if (mPageCount != 0) {
            // restore the page count saved before recreation
            mRecyclerAdapter.setPageCount(mPageCount);
        } else {
            mPageCount = mRecyclerAdapter.getItemCount();
        }
        setMaxPageRange(mPageCount);
        return mDocumentPreviewView;
    }

    @Override
    public ParcelFileDescriptor getPdfParcelFileDescriptor() {
        // Only the first URI of the activity's list is opened, so that list must hold at least one
        // entry.
        return Util.openPdfFile(mActivity, mActivity.getUris().get(0));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The succeeded state is set straight away here, without waiting for a message to
        // mHandler.
        setPreviewState(PDF_CONVERT_SUCCEED);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter exists only once getPreviewView has run, so a configuration change before
        // that does nothing.
        if (mRecyclerAdapter != null) {
            // refresh PrintPreviewView width when screen configuration changed
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPageCount = savedInstanceState.getInt(KEY_ITEM_COUNT);
        }
        // The no-argument Handler binds to the looper of the calling thread, the main thread in
        // onCreate, so handleMessage may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_PREVIEW:
                        // after DocPreviewRecyclerAdapter collects available pages, update UI
                        mRecyclerAdapter.notifyDataSetChanged();
                        setPreviewState(PDF_CONVERT_SUCCEED);
                        break;
                    case MSG_UPDATE_PREVIEW_FAILED:
                        setPreviewState(PDF_CONVERT_FAILED);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero count is not written, so a restore then yields 0 and the adapter is asked for its
        // count again.
        if (mPageCount != 0) {
            outState.putInt(KEY_ITEM_COUNT, mPageCount);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void startUpdatePreview() {
        // after update print attributes, refreshing preview image
        mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
    }

}
