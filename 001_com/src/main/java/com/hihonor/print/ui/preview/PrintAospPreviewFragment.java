/*
 * Fragment that previews a PDF document, given by a URI, as a horizontal list through
 * DocPreviewRecyclerAdapter. The page count stays 0 until handleAospDocumentUpdate receives a
 * document, and a non-zero count is what marks the document as complete; before that,
 * startUpdatePreview does nothing and the preview state is converting. The count is kept in the
 * saved instance state, so a view rebuilt after recreation can give the adapter its page count and
 * set the maximum page range without waiting for a new update.
 */
package com.hihonor.print.ui.preview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

/**
 * PrintAospPreviewFragment
 *
 */
public class PrintAospPreviewFragment extends PrintPreviewBaseFragment {
    private static final String TAG = "PrintAospPreviewFragment";

    /**
     * Bundle key for the page count.
     */
    private static final String KEY_ITEM_COUNT = "item_count";

    private View mDocumentPreviewView;

    private HwRecyclerView mRecyclerView;

    private DocPreviewRecyclerAdapter mRecyclerAdapter;

    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Number of document pages; 0 means no document has arrived yet.
     */
    private int mPageCount;

    private boolean isAospDocumentComplete() {
        return mPageCount != 0;
    }

    @Override
    public ParcelFileDescriptor getPdfParcelFileDescriptor() {
        // Only the first URI from the activity is opened as the PDF.
        return Util.openPdfFile(mActivity, mActivity.getUris().get(0));
    }

    @Override
    public View getPreviewView(ViewGroup root) {
        // preview list layout
        mDocumentPreviewView = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, root,
                false);
        mRecyclerView = mDocumentPreviewView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        // Pages scroll sideways, one item per page.
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerAdapter = new DocPreviewRecyclerAdapter(mActivity, mActivity.getUris(),
                getHonorPrintAttributes(), this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));

        // update page count if aosp document ready after onCreateView() invoked.
        if (isAospDocumentComplete()) {
            // Applies a page count restored from saved state or received before this view existed.
            mRecyclerAdapter.setPageCount(mPageCount);
            setMaxPageRange(mPageCount);
        }

        return mDocumentPreviewView;
    }

    @Override
    public void handleAospDocumentUpdate(@NonNull HnPrintAttributes printAttributes,
            @NonNull Uri nextUri) {
        // Updates that arrive before getPreviewView has created the adapter are dropped.
        if (mRecyclerAdapter == null) {
            return;
        }

        HonorPrintAttributes honorPrintAttributes = getHonorPrintAttributes();
        // The incoming attributes are copied into the fragment's shared attributes object in
        // place, so every holder of that object sees them.
        honorPrintAttributes.getHnPrintAttributes().copyFrom(printAttributes);

        // update Uri to be preview.
        mRecyclerAdapter.setPdfUri(nextUri);
        // The page count is read from the adapter after it has been given the new URI.
        mPageCount = mRecyclerAdapter.getItemCount();
        setMaxPageRange(mPageCount);
        HnLog.i(TAG, "handleAospDocumentUpdate pages=" + mPageCount);
        // PDF_CONVERTING_STATE, set in onActivityCreated, is replaced by PDF_CONVERT_SUCCEED only after the adapter has the new
        // attributes.
        mRecyclerAdapter.updateAospPreviewAfterDocComplete(honorPrintAttributes);
        setPreviewState(PDF_CONVERT_SUCCEED);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The preview shows the converting state until the first document update reports success.
        setPreviewState(PDF_CONVERTING_STATE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecyclerAdapter != null) {
            // The width is measured again for the new configuration, and the adapter rebuilds its
            // target rectangle from it.
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the count saved by onSaveInstanceState; getInt returns 0 when the key is
            // absent, which leaves the document marked incomplete.
            mPageCount = savedInstanceState.getInt(KEY_ITEM_COUNT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, root, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero count is not saved, so it restores as the default 0.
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
        // Attribute changes are ignored until a document has been received.
        if (!isAospDocumentComplete()) {
            return;
        }
        mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
    }
}
