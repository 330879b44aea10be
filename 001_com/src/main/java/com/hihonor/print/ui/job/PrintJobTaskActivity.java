/*
 * Shows the print jobs in a list with a cancel or remove button per row, and an empty-state view
 * when there are none. A map keyed by job id holds the latest info per job; onStart fills it from
 * the PrintJobManager, and state-change callbacks update or drop single entries. Each change posts
 * a fresh copy of the map's values to a Handler, which sorts it by creation time, refills the list
 * the adapter reads and rebinds the adapter.
 */
package com.hihonor.print.ui.job;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.PrinterDeviceDecoration;
import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintJobTaskActivity extends PrintBaseActivity
        implements PrintJobManager.PrintJobStateChangeListener {

    private static final String TAG = "PrintJobTaskActivity";

    /**
     * Only message code the handler acts on; messages with any other what are ignored.
     */
    private static final int MESSAGE_UPDATE_PRINT_TASK_LIST = 0;

    private HnPrintManager mHnPrintManager;

    private PrintTaskListAdapter mAdapter;

    private HwRecyclerView mPrintTaskListView;

    private LinearLayout emptyView;

    /**
     * Shared with every PrintTaskListAdapter created here, so the handler refills this list in
     * place rather than replacing it.
     */
    private List<HnPrintJobInfo> mHnPrintJobInfoList = new ArrayList<>();

    /**
     * Latest known info per job id; every list snapshot sent to the handler is built from it.
     */
    private Map<HnPrintJobId, HnPrintJobInfo> mPrintJobMap = new HashMap<>();

    private Handler mHandler;

    /**
     * Row callbacks: a running job gets a confirmation dialog before cancelPrintJob, while a
     * failed job goes to cancelPrintJob at once with no dialog.
     */
    private final PrintTaskListAdapter.OnPrintJobItemClickListener listener =
            new PrintTaskListAdapter.OnPrintJobItemClickListener() {
                @Override
                public void onDeletePrintJob(HnPrintJobInfo printJobInfo, int position, HwButton hwButton) {
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    AlertDialog alertDialog =
                            new AlertDialog.Builder(PrintJobTaskActivity.this)
                                    .setCancelable(false)
                                    .setMessage(R.string.cancel_this_print_task)
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                        // Declining re-enables the row's button; confirming leaves
                                        // it disabled until the list is rebound.
                                        hwButton.setEnabled(true);
                                    })
                                    .setPositiveButton(R.string.confirm_cancel_print_task, (dialog, which) -> {
                                        mHnPrintManager.cancelPrintJob(printJobInfo.getId());
                                        dialog.dismiss();
                                    })
                                    .create();
                    alertDialog.show();
                    // Colours are set after show() because getButton only has buttons to return
                    // once the dialog has been shown.
                    alertDialog
                            .getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(
                                    com.hihonor.uikit.hnbubble.R.color.magic_functional_red));
                    alertDialog
                            .getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(
                                    getResources().getColor(com.hihonor.uikit.hnbubble.R.color.magic_dialog_alert_button_text));
                    // Disabled while the dialog is up, so the same row cannot open a second
                    // dialog.
                    hwButton.setEnabled(false);
                }

                @Override
                public void onRemoveFailedPrintJob(HnPrintJobInfo printJobInfo, int position) {
                    mHnPrintManager.cancelPrintJob(printJobInfo.getId());
                }
            };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.ui_settings_print_manager);

        // mShowAsBottomSheet must already be set when this runs; the bottom-sheet subclass sets it
        // before calling super.onCreate.
        if (mShowAsBottomSheet) {
            setContentView(R.layout.activity_bottom_sheet_print_manager_task_list);
            initBottomSheet(0.5f, true);
            Util.adjustCurvedScreenPadding(this, R.id.task_list_bottom_sheet_layout);
        } else {
            setContentView(R.layout.activity_print_manager_task_list);
            Util.adjustCurvedScreenPadding(this, R.id.curved_padding_layout);
        }
        mPrintTaskListView = findViewById(R.id.printer_console_list);

        mAdapter = new PrintTaskListAdapter(this, mHnPrintJobInfoList, listener);

        emptyView = findViewById(R.id.print_task_empty_view);
        // Visible from the start; the handler hides it once a non-empty list arrives.
        emptyView.setVisibility(View.VISIBLE);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mPrintTaskListView.setLayoutManager(manager);
        mPrintTaskListView.setAdapter(mAdapter);

        int margin =
                getResources().getDimensionPixelSize(com.hihonor.uikit.hnbubble.R.dimen.magic_dimens_listcard_middle_2);
        mPrintTaskListView.addItemDecoration(new PrinterDeviceDecoration(margin));

        // Bound to the creating thread's looper, so list and view updates posted from state-change
        // callbacks run on that thread.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what != MESSAGE_UPDATE_PRINT_TASK_LIST) {
                    return;
                }
                // msg.obj is a fresh ArrayList copied from the map's values, so sorting it in
                // place leaves the map untouched.
                List<HnPrintJobInfo> printJobList =
                        ((msg.obj != null) ? (List) msg.obj : null);

                if (printJobList != null) {
                    // Oldest job first: creation times 300, 100, 200 become 100, 200, 300.
                    Collections.sort(
                            printJobList,
                            (job1, job2) -> Long.valueOf(job1.getCreationTime())
                                    .compareTo(Long.valueOf(job2.getCreationTime())));
                }

                mHnPrintJobInfoList.clear();
                if (printJobList != null) {
                    mHnPrintJobInfoList.addAll(printJobList);
                }
                // A new adapter is set on each update instead of notifying the old one, which
                // rebinds every row from the refilled list.
                mAdapter = new PrintTaskListAdapter(PrintJobTaskActivity.this, mHnPrintJobInfoList, listener);
                mPrintTaskListView.setAdapter(mAdapter);

                if (mHnPrintJobInfoList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        mHnPrintManager = getHnPrintManager();
        // Without a PrintJobManager no state-change callbacks arrive, and only onStart fills the
        // list.
        if (getPrintJobManager() != null) {
            getPrintJobManager().registerPrintJobStateChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the manager stops calling back into a destroyed
        // activity.
        if (getPrintJobManager() != null) {
            getPrintJobManager().unregisterPrintJobStateChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null ids are ignored; any other id makes the job be read again from the manager.
     */
    @Override
    public void onPrintJobStateChanged(HnPrintJobId printJobId) {
        if (printJobId != null) {
            updateUi(printJobId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getPrintJobManager() != null) {
            // Adds or overwrites entries only; ids already in the map that the manager no longer
            // returns are not removed here.
            for (HnPrintJobInfo jobInfo : getPrintJobManager().getPrintJobInfos()) {
                mPrintJobMap.put(jobInfo.getId(), jobInfo);
            }
        }
        // Posted even when the map is empty, so the handler shows the empty view.
        mHandler
                .obtainMessage(
                        MESSAGE_UPDATE_PRINT_TASK_LIST, new ArrayList<>(mPrintJobMap.values()))
                .sendToTarget();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void updateUi(HnPrintJobInfo printJobInfo) {
        HnPrintJobInfo printJob;
        HnPrintJobId printJobId = printJobInfo.getId();
        if (mPrintJobMap.containsKey(printJobId)) {
            printJob = mPrintJobMap.get(printJobId);
        } else {
            printJob = new HnPrintJobInfo();
        }

        printJob.setCurrentCopy(printJobInfo.getCurrentCopy());
        printJob.setTotalCopies(printJobInfo.getTotalCopies());
        printJob.setTotalPages(printJobInfo.getTotalPages());
        printJob.setCurrentPage(printJobInfo.getCurrentPage());
        mPrintJobMap.put(printJobId, printJob);
        Message message =
                mHandler.obtainMessage(MESSAGE_UPDATE_PRINT_TASK_LIST, new ArrayList<>(mPrintJobMap.values()));
        mHandler.sendMessage(message);
    }

    /**
     * A job the manager still knows replaces its entry; one it no longer returns is dropped, which
     * removes its row on the next rebind. Either way a full snapshot is posted, not just the
     * changed job.
     */
    private void updateUi(HnPrintJobId printJobId) {
        HnPrintJobInfo printJob = getPrintJobManager().getPrintJobInfo(printJobId);
        if (printJob != null) {
            mPrintJobMap.put(printJob.getId(), printJob);
        } else if (mPrintJobMap.containsKey(printJobId)) {
            mPrintJobMap.remove(printJobId);
        }
        Message message =
                mHandler.obtainMessage(MESSAGE_UPDATE_PRINT_TASK_LIST, new ArrayList<>(mPrintJobMap.values()));
        mHandler.sendMessage(message);
    }
}
