/*
 * Shows a running batch conversion as a timestamped log and, when it ends, a summary with
 * follow-up actions. newInstance packs the file list, format, compression and resize into the
 * arguments. onViewCreated unpacks them, passes them to the activity's conversion task and builds
 * the two broadcast receivers that onResume registers and onDestroyView unregisters.
 * ProgressReceiver appends one line per progress broadcast. ConvertCompleteReceiver hides the
 * progress bar, colours the log by outcome, stores the converted and failed file lists and the
 * retry settings, and picks the visible menu items. onOptionsItemSelected then reuses that stored
 * state to retry, share, browse the output folder or replace this screen with AddFilesFragment.
 */
package tech.dorrano.psdaijpeg.files;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import tech.dorrano.psdaijpeg.MainActivity;
import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.util.AppUtils;
import tech.dorrano.psdaijpeg.util.CancelListener;
import tech.dorrano.psdaijpeg.util.ClosedListener;

public final class ConvertFragment extends Fragment {
    // to receive broadcasts
    private ProgressReceiver progressReceiver;
    private ConvertCompleteReceiver completeReceiver;

    // for menu items access
    private MenuItem cancelItem, viewItem, retryItem, finishItem, shareItem;

    // for share and retry actions
    ArrayList<String> convertedFiles = new ArrayList<>(), failedFiles = new ArrayList<>();
    /**
     * Retry settings, written only by ConvertCompleteReceiver when the batch did not fully
     * succeed, which is also the only case that shows the retry item; until then they hold null
     * and 0.
     */
    String selectedFormat;
    Double resize;
    int compression;

    /**
     * Source of the adFree flag, the interstitial ad and the outputFolder shown in the summary.
     */
    PsdAiJpeg application;

    TextView convertingText;
    private ProgressBar progressBar;

    // converted and total file counts
    private int convertedCount, totalCount;

    private ConvertViewModel viewModel;
    private IntentFilter updateFilter, completeFilter;
    // set once the receivers are registered, so a later resume does not register them again
    private boolean receiversRegistered;

    // creates the fragment with the conversion arguments
    public static ConvertFragment newInstance(ArrayList<String> fileList, String format, int compression, Double resize) {
        final ConvertFragment fragment = new ConvertFragment();
        // These keys must match the ones read back in onViewCreated. compression is stored boxed
        // and is cast back to Integer there.
        Bundle bundle = new Bundle();
        bundle.putSerializable("File_list", fileList);
        bundle.putSerializable("Selected_formats", format);
        bundle.putSerializable("compression", compression);
        bundle.putSerializable("resize", resize);
        // Kept in the arguments Bundle so the values are still there when the system re-creates
        // the fragment.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks don't run and the cached menu item fields stay null.
        setHasOptionsMenu(true);
        // Requires an attached activity whose application object is PsdAiJpeg; otherwise
        // requireNonNull or the cast throws.
        application = (PsdAiJpeg) Objects.requireNonNull(getActivity()).getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers stay registered while paused, so a batch that ends in the background is
        // still shown; they are released with the views in onDestroyView.
        if (receiversRegistered) {
            return;
        }
        // From API 33 the flagged overload marks both receivers as not exported, so other apps
        // can't deliver these actions to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Objects.requireNonNull(getActivity())
                    .registerReceiver(progressReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(completeReceiver, completeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            Objects.requireNonNull(getActivity())
                    .registerReceiver(progressReceiver, updateFilter);
            getActivity().registerReceiver(completeReceiver, completeFilter);
        }
        receiversRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (receiversRegistered) {
            // Guarded by the flag because unregistering a receiver that isn't registered throws
            // IllegalArgumentException.
            getActivity().unregisterReceiver(progressReceiver);
            getActivity().unregisterReceiver(completeReceiver);
            // Cleared so that, if the view is built again, onResume registers the fresh receivers
            // made in onViewCreated.
            receiversRegistered = false;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.converting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment instance through ViewModelProviders.of(this).
        viewModel = ViewModelProviders.of(this).get(ConvertViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Objects.requireNonNull(getActivity()).setTitle(getString(R.string.converting));

        // The receivers and filters are created here and registered in onResume. If onResume runs
        // before this, registerReceiver gets null fields.
        progressReceiver = new ProgressReceiver();
        updateFilter = new IntentFilter("tech.dorrano.psdaijpeg.UPDATE_UI");

        completeReceiver = new ConvertCompleteReceiver();
        completeFilter = new IntentFilter("tech.dorrano.psdaijpeg.TASK_COMPLETE");

        convertingText = view.findViewById(R.id.convertingText);
        progressBar = view.findViewById(R.id.progressBar);

        // Starts the batch with the four argument values; compression was boxed by newInstance and
        // comes back as an Integer. A NullPointerException, for example from absent arguments,
        // leads to resetConversionTask instead, and any error from that call is ignored.
        try {
            ((MainActivity) Objects.requireNonNull(getActivity()))
                    .conversionTask
                    .convert((ArrayList) getArguments()
                                    .getSerializable("File_list"),
                            (String) getArguments()
                                    .getSerializable("Selected_formats"),
                            (Integer) getArguments()
                                    .getSerializable("compression"),
                            (Double) getArguments()
                                    .getSerializable("resize")
                    );
        } catch (NullPointerException e) {
            try {
                ((MainActivity) Objects.requireNonNull(getActivity())).resetConversionTask();
            } catch (Throwable ignore) {
            }
        }

        // Ad-free users skip this; otherwise the interstitial is shown, and if showing throws for
        // any reason, loadAd is called instead.
        if (!application.adFree) {
            try {
                application.interstitialAd.show();
            } catch (Throwable e) {
                application.loadAd();
            }
        }
    }

    // for menu options
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.convert_menu, menu);

        // Cached so hideMenuItems and ConvertCompleteReceiver can toggle the items later; both
        // rely on this having run first.
        cancelItem = menu.findItem(R.id.menu_cancel);
        viewItem = menu.findItem(R.id.menu_view);
        retryItem = menu.findItem(R.id.menu_retry);
        shareItem = menu.findItem(R.id.menu_share);
        finishItem = menu.findItem(R.id.menu_finish);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While the batch runs, every call hides all five items. Only the completion receiver turns
        // any of them back on, and later calls keep what it chose.
        if (progressBar.getVisibility() == View.VISIBLE) {
            hideMenuItems();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_finish:
                // A NullPointerException from this chain, for example when getActivity() returns
                // null, is ignored and this screen stays.
                try {
                    Objects.requireNonNull(getActivity())
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, new AddFilesFragment())
                            .commit();

                } catch (NullPointerException e) {
                }
                break;

            case R.id.menu_retry:
                // Puts the screen back into its running state: items hidden, log emptied and grey,
                // progress bar visible, so onPrepareOptionsMenu keeps hiding items until the next
                // completion broadcast.
                hideMenuItems();
                convertingText.setTextColor(Color.LTGRAY);
                convertingText.setText("");
                progressBar.setVisibility(View.VISIBLE);

                // Resends only failedFiles with the format, compression and resize recorded by the
                // completion receiver; any Throwable here falls back to resetConversionTask, whose
                // own errors are ignored.
                try {
                    Objects.requireNonNull(getActivity()).setTitle(getString(R.string.converting));
                    ((MainActivity) Objects.requireNonNull(getActivity())).conversionTask
                            .convert(failedFiles, selectedFormat, compression, resize);
                } catch (Throwable e) {
                    try {
                        ((MainActivity) Objects.requireNonNull(getActivity())).resetConversionTask();
                    } catch (Throwable ignore) {
                    }
                }

                break;

            case R.id.menu_view: {
                // opens the file browser in the output folder
                FragmentActivity activity = getActivity();
                String folder = application.outputFolder;
                // This is the framework android.app FragmentManager, not the support manager used
                // for the screen transactions in this class.
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                com.a.a.c_2.a_2 builder = new com.a.a.c_2.a_2();
                builder.b = activity;
                com.a.a.c_2.a_2 configured = builder.a(fragmentManager);
                configured.d = true;
                configured.e = true;
                configured.a.o = folder;
                configured.f = "file";
                com.a.a.c_2 dialog = configured.a();
                com.a.a.c_2.a(new CancelListener(activity));
                com.a.a.c_2.a(new ClosedListener(activity));
                dialog.a();
                break;
            }

            case R.id.menu_share:
                // convertedFiles is the list taken from the last completion broadcast; the share
                // item is only made visible when at least one file converted.
                AppUtils.shareFiles(getActivity(), convertedFiles);
                break;
        }

        // Every case, handled or not, ends here, so the base implementation's result is what is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs the menu item fields from onCreateOptionsMenu; it only hides, never shows.
     */
    private void hideMenuItems() {
        cancelItem.setVisible(false);
        viewItem.setVisible(false);
        retryItem.setVisible(false);
        shareItem.setVisible(false);
        finishItem.setVisible(false);
    }

    // Broadcast receiver for showing live progress
    final class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0 converted of 1 total; the completion receiver overwrites
            // both fields from its own extras before using them.
            convertedCount = intent.getIntExtra("count", 0);
            totalCount = intent.getIntExtra("tcount", 1);

            Calendar calendar = Calendar.getInstance();
            // hh is the 12-hour clock with no AM/PM marker and SSS is milliseconds, so
            // 15:04:05.067 prints as "03:04:05:067".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss:SSS");

            // Each entry ends with two newlines, leaving a blank line between entries as the log
            // grows; a missing progress extra appends the text "null".
            convertingText.append(simpleDateFormat.format(calendar.getTime()) + ": " + intent.getStringExtra("progress") + "\n\n");

        }
    }

    // Broadcast receiver to confirm task completion
    final class ConvertCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Hiding the bar stops onPrepareOptionsMenu from hiding items, so the visibility
            // chosen below survives later menu preparation.
            progressBar.setVisibility(View.GONE);

            StringBuilder toastMessage = new StringBuilder();
            try {
                // A failure to set the title, such as when the fragment has no activity, is
                // ignored.
                Objects.requireNonNull(getActivity()).setTitle(getString(R.string.finished));
            } catch (Throwable ignore) {
            }

            // Red is the outcome when nothing converted; the branch below upgrades it to yellow
            // for a partial and green for a full success.
            convertingText.setTextColor(Color.RED);
            convertedCount = intent.getIntExtra("count", 0);
            totalCount = intent.getIntExtra("tcount", 1);

            // Replaces the list object outright, so menu_share sends exactly this broadcast's
            // list.
            convertedFiles = intent.getStringArrayListExtra("convertedList");

            cancelItem.setVisible(false);

            // First summary line; for example, 2 of 3 converted gives the no_of_files text
            // followed by " 2/3".
            toastMessage.append(getString(R.string.no_of_files) + " " + convertedCount + "/" + totalCount + "\n");
            // Worked cases: 3/3 shows View and Share in green, 2/3 shows them in yellow, and 0/3
            // shows neither and stays red.
            if (convertedCount > 0) {
                // some files were converted, so show the View menu item
                viewItem.setVisible(true);
                shareItem.setVisible(true);
                toastMessage.append(getString(R.string.finished_message) + " " + application.outputFolder + "\n\n");
                convertingText.setTextColor(Color.YELLOW);
                if (convertedCount == totalCount) {
                    convertingText.setTextColor(Color.GREEN);
                    toastMessage.append(
                            AppUtils.prependNewlinesIf(
                                    intent.getBooleanExtra("wasRewarded", false),
                                    getString(R.string.premium_expired)
                            )
                    );
                }
            }

            // Runs for every outcome except a full success with at least one file, so 2/3, 0/3 and
            // also 0/0 collect failures and show Retry.
            if (!(convertedCount == totalCount && convertedCount > 0)) {
                ArrayList<String> failedUploads = intent.getStringArrayListExtra("failedUploads");
                ArrayList<String> failedConverts = intent.getStringArrayListExtra("failedConverts");
                ArrayList<String> failedDownloads = intent.getStringArrayListExtra("failedDownloads");
                // Cleared first so a retry resends only this batch's failures, ordered uploads,
                // then conversions, then downloads.
                failedFiles.clear();
                // All three failure lists must be present in the intent, even when empty, because
                // isEmpty is called on each without a null check.
                if (!failedUploads.isEmpty()) {
                    failedFiles.addAll(failedUploads);
                    toastMessage.append(getString(R.string.failedtoupload) + ":\n" + AppUtils.joinFileNames(failedUploads) + "\n");
                }

                if (!failedConverts.isEmpty()) {
                    failedFiles.addAll(failedConverts);
                    toastMessage.append(getString(R.string.failedtoconvert) + ":\n" + AppUtils.joinFileNames(failedConverts) + "\n");
                }

                if (!failedDownloads.isEmpty()) {
                    failedFiles.addAll(failedDownloads);
                    toastMessage.append(getString(R.string.failedtodownload) + ":\n" + AppUtils.joinFileNames(failedDownloads) + "\n");
                }

                // for retry options
                selectedFormat = intent.getStringExtra("selectedFormat");
                // Defaults when the extras are absent: resize 0.0 and compression 50, while
                // selectedFormat becomes null.
                resize = intent.getDoubleExtra("resize", 0.0);
                compression = intent.getIntExtra("compression", 50);

                retryItem.setVisible(true);
            }

            // Finish is shown for every outcome.
            finishItem.setVisible(true);

            // The summary goes after the progress log, all in the colour chosen above, since
            // setTextColor applies to the whole TextView.
            convertingText.append(toastMessage.toString());
        }
    }
}
