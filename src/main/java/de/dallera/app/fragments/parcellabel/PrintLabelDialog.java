/*
 * Shows a non-cancelable dialog that follows one Android print job. A handler-driven watchdog
 * polls the job every second and updates a status label. When the job ends, the watchdog replaces
 * the progress bar with a success or failure icon and relabels the button to OK. The job must be
 * supplied through setPrintJob before the dialog resumes, or the dialog dismisses itself. The
 * job's id is saved in the instance state and looked up through PrintService after recreation.
 * Pausing stops the watchdog and resuming starts a new one. The button cancels a running job; it
 * dismisses once the job has ended or a cancel has gone unanswered for more than three seconds.
 */
package de.dallera.app.fragments.parcellabel;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.dallera.app.R;
import de.dallera.app.models.Utils;
import de.dallera.app.services.PrintService;

public final class PrintLabelDialog extends DialogFragment {
    /**
     * How long the job may keep running after the first cancel click before the dialog treats it
     * as cancelled. With a click at 10000 ms, a poll at 13001 ms counts as timed out, while a poll
     * at 13000 ms does not, because the comparison is strict.
     */
    private static final long CANCEL_TIMEOUT_IN_MS = 3000L;
    /**
     * Bundle key for the job id; onCreateView and onSaveInstanceState use the same literal
     * directly.
     */
    public static final String STATE_KEY_PRINT_JOB_ID = "printJobId";
    public static final Companion Companion = new Companion();
    private TextView printerText;
    private TextView printJobStatusText;
    private ProgressBar printStatusProgressBar;
    private View printStatusSuccess;
    private View printStatusFailed;
    private Button printButton;
    private static final int ONE_SECOND_IN_MS = 1000;
    /**
     * Created in onCreateView on the main thread, so every watchdog run and its view updates
     * happen on that thread.
     */
    private Handler handler;
    private PrintService printService;
    private PrintJob printJob;
    private PrintLabelDialog.PrintJobWatchDog printJobWatchDog;
    /**
     * Time of the first cancel click in ms; -1 means no cancel has been requested, and later
     * clicks do not move it.
     */
    private long lastCancelledTime = -1L;

    /**
     * A missing job counts as ended, so the button then just dismisses the dialog.
     */
    private final boolean hasPrintJobEnded(PrintJob job) {
        return job == null || job.isCancelled() || job.isCompleted() || job.isFailed();
    }

    private final boolean isCancelRequestTimeout() {
        return this.lastCancelledTime > 0L && CANCEL_TIMEOUT_IN_MS < System.currentTimeMillis() - this.lastCancelledTime;
    }

    /**
     * Requires printJob to be set. Each call posts a fresh watchdog for an immediate first run; an
     * older watchdog stopped in onPause ends at its next run.
     */
    private final void startWatching() {
        if (this.printJob == null) {
            throw new RuntimeException("No print job set before starting the dialog");
        } else {
            this.printJobWatchDog = new PrintLabelDialog.PrintJobWatchDog();
            PrintLabelDialog.PrintJobWatchDog watchDog = this.printJobWatchDog;
            if (watchDog != null) {
                this.handler.post(watchDog);
            }

        }
    }

    private final void stopWatching() {
        if (this.printJobWatchDog != null) {
            this.printJobWatchDog.stopWatching();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 0, 0 selects the normal style with the default theme. Because the dialog is not
        // cancelable, back presses and outside taps do not close it; only the button does.
        this.setStyle(0, 0);
        this.setCancelable(false);
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.setTitle("Drucke Paketschein");
        }

        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            // The print service exists only while the fragment is attached, and the restore below
            // depends on it.
            this.printService = new PrintService(activity);
        }

        this.handler = new Handler();
        View view = inflater.inflate(R.layout.fragment_parcel_label_print_info_dialog, container);
        this.printerText = (TextView)view.findViewById(R.id.printInfoPrinterText);
        this.printJobStatusText = (TextView)view.findViewById(R.id.printInfoStatusText);
        this.printStatusProgressBar = (ProgressBar)view.findViewById(R.id.printInfoProgressBar);
        this.printStatusSuccess = (CheckBox)view.findViewById(R.id.printInfoSuccess);
        this.printStatusFailed = (ImageView)view.findViewById(R.id.printInfoFailed);
        this.printButton = (Button)view.findViewById(R.id.printInfoButton);
        // The button starts as a cancel button; the watchdog relabels it to OK once the job ends.
        this.printButton.setText(this.getString(R.string.button_cancel_print));
        this.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // While the job runs and no timeout has passed, each click asks the job to cancel
                // again, but only the first click records the time. After the job ends or the
                // cancel times out, a click closes the dialog.
                if (!PrintLabelDialog.this.hasPrintJobEnded(PrintLabelDialog.this.printJob) && !PrintLabelDialog.this.isCancelRequestTimeout()) {
                    PrintLabelDialog.this.printJob.cancel();
                    if (PrintLabelDialog.this.lastCancelledTime < 0L) {
                        PrintLabelDialog.this.lastCancelledTime = System.currentTimeMillis();
                    }
                } else {
                    PrintLabelDialog.this.dismiss();
                }

            }
        });
        // After recreation the job object is gone, so it is found again by the id saved in
        // onSaveInstanceState. A missing or wrongly typed entry leaves printJob unset, and
        // onResume then dismisses the dialog.
        if (savedInstanceState != null) {
            Object obj = savedInstanceState.get("printJobId");
            PrintJobId printJobId = (PrintJobId)(obj instanceof PrintJobId ? obj : null);
            if (printJobId != null) {
                this.printJob = this.printService.findPrintJob(printJobId);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopWatching();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no job, or a job already cancelled, there is nothing to watch, so the dialog closes
        // instead of polling.
        if (this.printJob != null) {
            if (!this.printJob.isCancelled()) {
                this.startWatching();
                return;
            }
        }

        this.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.printJob != null) {
            outState.putParcelable("printJobId", this.printJob.getId());
        }

    }

    /**
     * Only states 5 (completed), 6 (failed) and 7 (canceled) change the icons, using 4 for
     * INVISIBLE and 0 for VISIBLE. Any other state leaves the current icons unchanged.
     */
    public final void setEndStateIcon(int state) {
        switch(state) {
            case 5:
                this.printStatusProgressBar.setVisibility(4);
                this.printStatusSuccess.setVisibility(0);
                this.printStatusFailed.setVisibility(4);
                break;
            case 6:
            case 7:
                this.printStatusProgressBar.setVisibility(4);
                this.printStatusSuccess.setVisibility(4);
                this.printStatusFailed.setVisibility(0);
        }

    }

    /**
     * Must be called before the dialog resumes, otherwise onResume dismisses it.
     */
    public final void setPrintJob(PrintJob printJob) {
        this.printJob = printJob;
    }

    /**
     * Polls the print job state every second and updates the dialog until the job has ended.
     */
    private final class PrintJobWatchDog implements Runnable {
        /**
         * Cleared by stopWatching from onPause. It is volatile so the next run sees the change,
         * returns without reposting and ends the polling loop.
         */
        private volatile boolean isWatching = true;

        @Override
        public void run() {
            synchronized (PrintLabelDialog.this) {
                if (PrintLabelDialog.this.printJob == null || !this.isWatching) {
                    return;
                }

                // The status label is rewritten on every poll from the current state in the job
                // info.
                String status = PrintLabelDialog.Companion.printingStatus(Utils.nonNull(PrintLabelDialog.this.printJob.getInfo()).getState());
                PrintLabelDialog.this.printJobStatusText.setText(status);
                // Polling continues once a second while the job is active and no cancel has timed
                // out. Otherwise the watchdog stops reposting and shows the end state.
                if (!PrintLabelDialog.this.hasPrintJobEnded(PrintLabelDialog.this.printJob) && !PrintLabelDialog.this.isCancelRequestTimeout()) {
                    PrintLabelDialog.this.handler.postDelayed(this, (long)ONE_SECOND_IN_MS);
                } else {
                    // A cancel that has gone unanswered for more than three seconds is shown as
                    // cancelled (state 7) with the failure icon, even though the job itself has
                    // not reported an end.
                    if (PrintLabelDialog.this.isCancelRequestTimeout()) {
                        PrintLabelDialog.this.printJobStatusText.setText(PrintLabelDialog.Companion.printingStatus(7));
                        PrintLabelDialog.this.printStatusProgressBar.setVisibility(4);
                        PrintLabelDialog.this.setEndStateIcon(7);
                        PrintLabelDialog.this.printButton.setText(PrintLabelDialog.this.getString(R.string.button_ok));
                    } else {
                        // Otherwise the job's own end state selects the icon; for example, state 5
                        // shows the success check.
                        PrintLabelDialog.this.printStatusProgressBar.setVisibility(4);
                        PrintLabelDialog dialog = PrintLabelDialog.this;
                        PrintJob job = PrintLabelDialog.this.printJob;
                        dialog.setEndStateIcon(job.getInfo().getState());
                        PrintLabelDialog.this.printButton.setText(PrintLabelDialog.this.getString(R.string.button_ok));
                    }
                }
            }
        }

        public final void stopWatching() {
            this.isWatching = false;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Maps the Android PrintJobInfo states 1 to 7 (created, queued, started, blocked,
         * completed, failed, canceled) to the labels shown in the dialog; any other value gets the
         * unknown-status label.
         */
        private final String printingStatus(int state) {
            String status;
            switch(state) {
                case 1:
                    status = "Druckauftrag wurde erzeugt";
                    break;
                case 2:
                    status = "Druckauftrag in Warteschlange";
                    break;
                case 3:
                    status = "Druckauftrag gestartet";
                    break;
                case 4:
                    status = "blocked";
                    break;
                case 5:
                    status = "Druckauftrag abgeschlossen";
                    break;
                case 6:
                    status = "Drucken fehlgeschlagen";
                    break;
                case 7:
                    status = "Druckauftrag wurde abgebrochen";
                    break;
                default:
                    status = "unbekannter Status";
            }

            return status;
        }
    }
}
