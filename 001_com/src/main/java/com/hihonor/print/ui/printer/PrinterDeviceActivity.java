/*
 * Lists the saved printers and lets the user pick one as default, add a printer or delete
 * printers. The list is loaded from LocalDeviceManager on every onStart and handed to
 * LocalPrinterRecyclerAdapter on the UI thread. Picking a printer, or a successful add, ends the
 * screen with RESULT_OK. A long press switches mShowMode to select mode, which shows the delete
 * bar. Deleting skips printers that a queued, started or blocked print job still uses. setShowMode
 * needs the adapter and the delete bar views, so onCreate assigns them before calling it.
 */
package com.hihonor.print.ui.printer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.ui.HonorPrinterInfo;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.job.PrintJobManager;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClickRouter;
import unnamed.DialogClickListener2;
import unnamed.DialogClickListener3;
import unnamed.PrinterInfoConsumer;

/**
 * Choose a printer: lists the saved printers, makes the chosen one the default printer, adds
 * more printers and deletes printers (long press starts the delete mode).
 */
public class PrinterDeviceActivity extends PrintBaseActivity
        implements LocalPrinterRecyclerAdapter.OnPrinterSelectedCallback,
        LocalPrinterRecyclerAdapter.OnAddMorePrinterButtonClickListener {
    private static final String TAG = "PrinterDeviceActivity";

    /**
     * Mode values are also passed to the adapter; SELECT shows the delete bar and tick boxes,
     * NORMAL hides them.
     */
    private static final int SHOW_MODE_NORMAL = 0;
    private static final int SHOW_MODE_SELECT = 1;

    /**
     * At most this many printers are saved.
     */
    private static final int MAX_LOCAL_PRINTER_NUM = 10;

    /**
     * Matched in onActivityResult to recognise the result of the add screen.
     */
    private static final int REQUEST_CODE_ADD_PRINTER = 1;

    private LocalPrinterRecyclerAdapter mAdapter;
    private View mDeleteBar;
    private Button mDeleteButton;
    /**
     * Long press only leaves NORMAL; back and the cancel button return to it.
     */
    private int mShowMode = SHOW_MODE_NORMAL;

    /**
     * Adds a saved printer to the list shown.
     *
     * @param activity the screen
     * @param printers the list shown
     * @param printerInfo the printer
     */
    public static void addPrinterInfoToList(PrinterDeviceActivity activity, List printers,
            HnPrinterInfo printerInfo) {
        printers.add(new HonorPrinterInfo(printerInfo));
    }

    /**
     * The add-limit dialog was answered.
     *
     * @param dialog dialog
     * @param which button
     */
    public static void onAddLimitDialogClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The printer-in-use dialog was answered.
     *
     * @param dialog dialog
     * @param which button
     */
    public static void onPrinterUsedDialogClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The cancel button of the delete mode.
     *
     * @param activity the screen
     * @param view the button
     */
    public static void onCancelDeleteModeClicked(PrinterDeviceActivity activity, View view) {
        activity.setShowMode(SHOW_MODE_NORMAL);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.saved_printers);
        setContentView(R.layout.activity_printer_device);
        // mShowAsBottomSheet also picks which add screen onAddMorePrinterButtonClicked opens.
        if (mShowAsBottomSheet) {
            initBottomSheet(0.2f, true);
        }
        RecyclerView recyclerView = findViewById(R.id.printer_device_list);
        mDeleteBar = findViewById(R.id.printer_delete_bar);
        mDeleteButton = findViewById(R.id.printer_delete_button);
        Button cancelButton = findViewById(R.id.printer_delete_cancel_button);
        mAdapter = new LocalPrinterRecyclerAdapter(this);
        mAdapter.setPrinterSelectedCallback(this);
        mAdapter.setOnAddMorePrinterButtonClickCallback(this);
        // Returning true consumes the long press; pressing again while already in select mode
        // changes nothing.
        mAdapter.setLongClickListener(view -> {
            if (mShowMode == SHOW_MODE_NORMAL) {
                setShowMode(SHOW_MODE_SELECT);
            }
            return true;
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        cancelButton.setOnClickListener(new ClickRouter(1, this));
        mDeleteButton.setOnClickListener(view -> deleteSelectedPrinters());
        // Must follow the view and adapter setup above, since setShowMode touches mAdapter,
        // mDeleteBar and mDeleteButton.
        setShowMode(SHOW_MODE_NORMAL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading each time the screen becomes visible keeps the list current after returning
        // from the add screen.
        loadPrinters();
    }

    private void loadPrinters() {
        LocalDeviceManager localDeviceManager = getLocalDeviceManager();
        // Without a manager the adapter keeps whatever data it already had.
        if (localDeviceManager == null) {
            return;
        }
        // The list callback may arrive off the main thread, so the adapter is only updated inside
        // runOnUiThread.
        localDeviceManager.loadLocalPrinterList(list -> runOnUiThread(() -> {
            ArrayList<HonorPrinterInfo> printers = new ArrayList<>();
            list.forEach(new PrinterInfoConsumer(this, printers));
            mAdapter.setDefaultPrinterId(localDeviceManager.getDefaultPrinterId());
            mAdapter.setDatas(printers, false);
        }));
    }

    private void setShowMode(int showMode) {
        mShowMode = showMode;
        // Every mode switch drops the ticks, so a new select mode starts with nothing chosen and
        // the delete button disabled until onDeletePrinterSelected reports a count.
        mAdapter.clearSelectedDatas();
        mAdapter.setShowMode(showMode);
        mAdapter.notifyDataSetChanged();
        mDeleteBar.setVisibility(showMode == SHOW_MODE_SELECT ? View.VISIBLE : View.GONE);
        mDeleteButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // In select mode, back only leaves select mode; a second back closes the screen.
        if (mShowMode == SHOW_MODE_SELECT) {
            setShowMode(SHOW_MODE_NORMAL);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The chosen printer becomes the default one and the screen closes with RESULT_OK.
     */
    @Override
    public void onDefaultPrinterChanged(PrinterId printerId) {
        HnLog.i(TAG, "default printer chosen");
        // The suggestion is stamped with the current time and marked as the user's own choice.
        getLocalDeviceManager().sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder()
                .setPrinterId(printerId)
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                .setTime(System.currentTimeMillis())
                .build());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDeletePrinterSelected(int count) {
        // Enabled only while at least one printer is ticked.
        mDeleteButton.setEnabled(count > 0);
    }

    @Override
    public void onAddMorePrinterButtonClicked() {
        // With 10 printers already saved, a dialog showing the limit appears and the add screen is
        // not opened.
        if (mAdapter.getDatas().size() >= MAX_LOCAL_PRINTER_NUM) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.printer_add_limit, MAX_LOCAL_PRINTER_NUM))
                    .setPositiveButton(R.string.confirm, new DialogClickListener2(1))
                    .show();
            return;
        }
        startActivityForResult(new Intent(this, mShowAsBottomSheet
                ? LocalPrinterAddBottomSheetActivity.class : LocalPrinterAddActivity.class), REQUEST_CODE_ADD_PRINTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the added printer is now the default one: hand that on
        if (requestCode == REQUEST_CODE_ADD_PRINTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Deletes the ticked printers that no print job uses; tells the user about the others.
     */
    private void deleteSelectedPrinters() {
        // Built once, before the loop, from the current print jobs.
        List<PrinterId> usedPrinters = getUsedPrinterIds();
        List<PrinterId> toDelete = new ArrayList<>();
        for (HonorPrinterInfo info : mAdapter.getSelectedDatas()) {
            if (!usedPrinters.contains(info.getPrinterId())) {
                toDelete.add(info.getPrinterId());
            }
        }
        int selectedCount = mAdapter.getSelectedDatas().size();
        // Example: 3 ticked, 1 in use gives toDelete 2 < 3, so the partial message; all 3 in use
        // gives an empty toDelete, so the all message and nothing is deleted.
        if (toDelete.size() < selectedCount) {
            new AlertDialog.Builder(this)
                    .setMessage(toDelete.isEmpty() ? R.string.printer_used_all : R.string.printer_used_partial)
                    .setPositiveButton(R.string.confirm, new DialogClickListener3(1))
                    .show();
        }
        if (!toDelete.isEmpty()) {
            LocalDeviceManager localDeviceManager = getLocalDeviceManager();
            // Read before deleteLocalPrinter, so the check below compares against the default as
            // it was before deletion.
            PrinterId defaultPrinterId = localDeviceManager.getDefaultPrinterId();
            localDeviceManager.deleteLocalPrinter(toDelete);
            if (defaultPrinterId != null && toDelete.contains(defaultPrinterId)) {
                // When the default printer was deleted, a user-select suggestion with a null
                // printer id is sent, built without setTime.
                localDeviceManager.sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder()
                        .setPrinterId(null)
                        .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                        .build());
            }
            // The result is set but the screen stays open; the caller gets RESULT_OK once the user
            // leaves.
            setResult(RESULT_OK);
        }
        // Runs even when nothing was deleted, so the ticks are always cleared and the list
        // reloaded.
        setShowMode(SHOW_MODE_NORMAL);
        loadPrinters();
    }

    /**
     * A printer counts as used while any of its jobs is queued, started or blocked; the same id
     * can appear once per such job, which does not affect the contains check.
     */
    private List<PrinterId> getUsedPrinterIds() {
        List<PrinterId> used = new ArrayList<>();
        PrintJobManager printJobManager = getPrintJobManager();
        // Without a job manager no printer counts as used, so every ticked printer can be deleted.
        if (printJobManager == null) {
            return used;
        }
        for (HnPrintJobInfo jobInfo : printJobManager.getPrintJobInfos()) {
            int state = jobInfo.getState();
            if (state == PrintJobInfo.STATE_QUEUED || state == PrintJobInfo.STATE_STARTED
                    || state == PrintJobInfo.STATE_BLOCKED) {
                used.add(jobInfo.getPrinterId());
            }
        }
        return used;
    }
}
