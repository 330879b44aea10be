/*
 * Binds each print job to a row showing a file-type icon, the job label, a summary of paper size,
 * orientation, colour mode and pages, a localized status line and a cancel button. The adapter
 * keeps the list it was given by reference, so the owner changes what the rows show by editing
 * that list. Status text comes from the job state, with cancelling checked first; for blocked or
 * failed jobs it comes from matching the job's status string against localized printer messages.
 * Button taps go back to the owner through OnPrintJobItemClickListener.
 */
package com.hihonor.print.ui.job;

import android.app.Activity;
import android.content.Context;
import android.print.PageRange;
import android.print.PrintJobInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.util.PageRangeUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.List;
import java.util.Locale;

public class PrintTaskListAdapter extends RecyclerView.Adapter<PrintTaskListAdapter.ViewHolder> {

    private static final String TAG = "PrintTaskListAdapter";
    /**
     * Read on every bind and count; the adapter never adds to or removes from it.
     */
    private List<HnPrintJobInfo> mHnPrintJobInfos;

    private Context context;

    private OnPrintJobItemClickListener onPrintJobItemClickListener;

    public PrintTaskListAdapter(Activity context, List<HnPrintJobInfo> hnPrintJobInfos,
                                OnPrintJobItemClickListener onPrintJobItemClickListener) {
        this.mHnPrintJobInfos = hnPrintJobInfos;
        this.context = context;
        this.onPrintJobItemClickListener = onPrintJobItemClickListener;
    }

    @Override
    public int getItemCount() {
        return mHnPrintJobInfos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(mHnPrintJobInfos.get(position), context, onPrintJobItemClickListener);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent; RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.print_manager_job_task_item, parent, false));
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        HwImageView printJobTaskIcon;

        HwTextView printJobTaskTitle;

        HwTextView printJobTaskSummary;

        HwTextView printJobTaskStatus;

        HwButton cancelButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            printJobTaskIcon = itemView.findViewById(R.id.print_job_list_type_icon);
            printJobTaskTitle = itemView.findViewById(R.id.print_job_list_name);
            printJobTaskSummary = itemView.findViewById(R.id.print_job_list_summary);
            printJobTaskStatus = itemView.findViewById(R.id.print_job_list_status);
            cancelButton = itemView.findViewById(R.id.cancel_button);
        }

        /**
         * Cancelling wins over the state, so a cancelling job shows the cancelling text whatever
         * its state is. Created and started share the progress text; any other state, such as
         * queued or completed, logs an error and yields an empty string.
         */
        private String getJobStateDescription(HnPrintJobInfo taskInfo, Context context) {
            String stateDescription = "";
            if (taskInfo.isCancelling()) {
                stateDescription = context.getString(R.string.print_job_status_cancelling);
                return stateDescription;
            }
            switch (taskInfo.getState()) {
                case PrintJobInfo.STATE_CREATED:
                case PrintJobInfo.STATE_STARTED:
                    return setStartedJobStateDesc(context, taskInfo);
                case PrintJobInfo.STATE_BLOCKED:
                    return getBlockedJobStateDescription(context, taskInfo);
                case PrintJobInfo.STATE_FAILED:
                    return getFailedJobStateDescription(context, taskInfo);
                default:
                    HnLog.e(TAG, "Unexpected printJobState = " + taskInfo.getState());
                    return stateDescription;
            }
        }

        /**
         * -1 marks an unknown count; if any of the four is -1 the row shows the waiting-to-send
         * text instead of progress. Current values are capped at their totals, so current copy 3
         * of 2 copies prints as 2 of 2.
         */
        private String setStartedJobStateDesc(Context context, HnPrintJobInfo info) {
            int pageInto = info.getCopies();
            int totalPages = info.getTotalPages();
            int totalCopies = info.getTotalCopies();
            int currentPage = info.getCurrentPage();
            int currentCopy = info.getCurrentCopy();
            HnLog.d(TAG, "getView: copy = " + pageInto);
            if ((totalCopies != -1) && (totalPages != -1) && (currentPage != -1) && (currentCopy != -1)) {
                return itemView.getContext()
                        .getString(
                                R.string.print_job_status_progress,
                                Math.min(currentCopy, totalCopies),
                                totalCopies,
                                Math.min(currentPage, totalPages),
                                totalPages);
            }
            return context.getString(com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send);
        }

        /**
         * Picks a blocked-job message by comparing the trimmed status with localized printer
         * status strings, so a match needs the status in the same wording and language as those
         * strings.
         */
        private String getBlockedJobStateDescription(Context context, HnPrintJobInfo hnPrintJobInfo) {
            String blockedJobStateDescription;
            String status = hnPrintJobInfo.getStatus();
            if (status != null) {
                String statusString = status.toString().trim();
                if (statusString.equals(context.getString(R.string.printer_out_of_paper))) {
                    blockedJobStateDescription =
                            context.getString(R.string.print_job_printer_error_out_of_paper);
                } else if (statusString.equals(context.getString(R.string.printer_jammed))) {
                    blockedJobStateDescription =
                            context.getString(R.string.print_job_printer_error_jammed);
                } else if (statusString.equals(context.getString(R.string.printer_out_of_ink))
                        || statusString.equals(context.getString(R.string.printer_out_of_toner))) {
                    blockedJobStateDescription =
                            String.format(Locale.ROOT,
                                    context.getString(R.string.print_job_printer_error_out_of_ink), status);
                } else if (statusString.equals(
                        context.getString(com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send))) {
                    blockedJobStateDescription =
                            context.getString(com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send);
                } else if (statusString.equals(context.getString(R.string.printer_busy))) {
                    blockedJobStateDescription = context.getString(R.string.print_job_printer_error_busy);
                } else {
                    // A non-null status that matches none of the strings is logged and falls back
                    // to the unknown-error text, the same text a null status gets.
                    HnLog.i(TAG, "Unknown error : " + status);
                    blockedJobStateDescription = context.getString(R.string.print_job_printer_error_unknown);
                }
            } else {
                blockedJobStateDescription = context.getString(R.string.print_job_printer_error_unknown);
            }
            return blockedJobStateDescription;
        }

        /**
         * Only an exact trimmed match with the format-error string gets its own message; anything
         * else, null included, gets the generic failure text.
         */
        private String getFailedJobStateDescription(Context context, HnPrintJobInfo hnPrintJobInfo) {
            String failedJobStateDescription;
            String res = hnPrintJobInfo.getStatus();
            if ((res != null) && res.toString().trim().equals(context.getString(R.string.format_error))) {
                failedJobStateDescription = context.getString(R.string.print_job_failed_format_error);
            } else {
                failedJobStateDescription = context.getString(R.string.print_job_failed);
            }
            return failedJobStateDescription;
        }

        /**
         * Picks the icon from the label's extension without regard to case: "photo.Jpeg"
         * upper-cases to "PHOTO.JPEG" and gets the image icon. Unmatched names clear the view, so
         * a recycled row does not keep the previous job's icon.
         */
        private void setFileTypeIcon(String name) {
            String upCaseName = name.toUpperCase(Locale.ROOT);
            if (upCaseName.endsWith(".JPG") || upCaseName.endsWith(".PNG") || upCaseName.endsWith(".JPEG")) {
                Glide.with(printJobTaskIcon).load(R.drawable.print_img_type).into(printJobTaskIcon);
            } else if (upCaseName.endsWith(".PDF")) {
                Glide.with(printJobTaskIcon).load(R.drawable.print_pdf_type).into(printJobTaskIcon);
            } else if (upCaseName.endsWith(".DOC") || upCaseName.endsWith(".DOCX")) {
                Glide.with(printJobTaskIcon)
                        .load(R.drawable.print_doc_type).into(printJobTaskIcon);
            } else if (upCaseName.endsWith(".PPT") || upCaseName.endsWith(".PPTX")) {
                Glide.with(printJobTaskIcon).load(R.drawable.print_ppt_type).into(printJobTaskIcon);
            } else if (upCaseName.contains(".XLS")) {
                Glide.with(printJobTaskIcon).load(R.drawable.print_execl_type).into(printJobTaskIcon);
            } else {
                Glide.with(printJobTaskIcon).clear(printJobTaskIcon);
                HnLog.d(TAG, "unknown icon");
            }
        }

        /**
         * Sets every view on each bind, colours and button state included, because rows are
         * recycled and would otherwise keep values from an earlier job.
         */
        void bindData(HnPrintJobInfo hnPrintJobInfo, Context context, OnPrintJobItemClickListener onPrintJobItemClickListener) {
            String printJobLabel = hnPrintJobInfo.getLabel();
            setFileTypeIcon(printJobLabel);
            printJobTaskTitle.setText(printJobLabel);

            HnPrintAttributes attributes = hnPrintJobInfo.getAttributes();
            String paperSize = Util.getMediaSizeLabel(context, attributes.getMediaSize());
            // Colour mode values start at 1: mode 1 reads labels[0], mode 2 reads labels[1].
            String colorMode =
                    context.getResources().getStringArray(R.array.color_mode_labels)[attributes.getColorMode() - 1];
            boolean isPortrait = attributes.isPortrait();
            String[] orientations = context.getResources().getStringArray(R.array.orientation_labels);
            // Index 0 is used for portrait and index 1 for any other orientation.
            String orientationLabel = isPortrait ? orientations[0] : orientations[1];
            PageRange[] pageRanges = hnPrintJobInfo.getPages();
            // Fills the last placeholder of the summary format, after paper size, orientation and
            // colour mode.
            String date = PageRangeUtils.getPageRangeDescription(context, pageRanges);
            printJobTaskSummary.setText(
                    String.format(Locale.ROOT, context.getString(R.string.print_job_summary),
                            paperSize, orientationLabel, colorMode, date));

            String stateDescription = getJobStateDescription(hnPrintJobInfo, context);
            printJobTaskStatus.setText(stateDescription);
            // Failed is always red; blocked is red unless its status equals the waiting-to-send
            // text, which gets the secondary colour like every other state.
            if (hnPrintJobInfo.getState() == PrintJobInfo.STATE_FAILED) {
                printJobTaskStatus.setTextColor(
                        context.getColor(
                                com.hihonor.uikit.hnbubble.R.color.magic_functional_red));
            } else if (hnPrintJobInfo.getState() == PrintJobInfo.STATE_BLOCKED) {
                if (context.getString(com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send)
                        .equals(hnPrintJobInfo.getStatus())) {
                    printJobTaskStatus.setTextColor(
                            context.getColor(
                                    com.hihonor.uikit.hwbutton.R.color.magic_color_text_secondary));
                } else {
                    printJobTaskStatus.setTextColor(
                            context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_red));
                }
            } else {
                printJobTaskStatus.setTextColor(
                        context.getColor(com.hihonor.uikit.hwbutton.R.color.magic_color_text_secondary));
            }
            // Disabled while the job is cancelling, so rebinding after a confirmed cancel keeps
            // the button off.
            cancelButton.setEnabled(!hnPrintJobInfo.isCancelling());
            if (hnPrintJobInfo.getState() == PrintJobInfo.STATE_FAILED) {
                cancelButton.setText(R.string.cancel_complete);
            } else {
                cancelButton.setText(R.string.cancel);
            }
            // The click checks the state of the object captured at bind time. A failed job
            // disables the button itself before asking the owner to remove it; other states pass
            // the button so the owner can re-enable it if the user backs out.
            cancelButton.setOnClickListener(v -> {
                if (hnPrintJobInfo.getState() == PrintJobInfo.STATE_FAILED) {
                    cancelButton.setEnabled(false);
                    onPrintJobItemClickListener.onRemoveFailedPrintJob(
                            hnPrintJobInfo, getAdapterPosition());
                } else {
                    onPrintJobItemClickListener.onDeletePrintJob(
                            hnPrintJobInfo, getAdapterPosition(), cancelButton);
                }
            });
        }
    }

    /**
     * Callbacks from row buttons; position is the holder's adapter position at the moment of the
     * click.
     */
    interface OnPrintJobItemClickListener {
        void onDeletePrintJob(HnPrintJobInfo info, int position, HwButton hwButton);

        void onRemoveFailedPrintJob(HnPrintJobInfo info, int position);
    }
}
