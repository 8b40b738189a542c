/*
 * Collects the conversion settings for the file list passed in its arguments: output format,
 * compression level, resize percentage and output folder. The forward action parses and
 * range-checks the percentage, stores it in the percentage field and opens a confirmation dialog.
 * That dialog's ConvertConfirmListener reads fileList, formatSpinner, compressionSeekBar and
 * percentage straight from this fragment. The clear action opens a dialog whose
 * ResetConfirmListener writes defaults back through folderText, percentageInput, formatSpinner and
 * the compression views. The output folder lives on the shared application object, so a choice
 * made here is what ConvertFragment later reads.
 */
package tech.dorrano.psdaijpeg.files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Objects;

import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;

public final class OptionsFragment extends Fragment {
    Spinner formatSpinner;
    private ArrayAdapter<String> formatAdapter;
    /**
     * Spinner entries in display order; ConvertConfirmListener lowercases the chosen one, so
     * "WEBP" is sent as "webp", and AI or PSD lock the compression bar.
     */
    String[] formats = {"AI", "JPG", "JPEG", "PNG", "PSD", "WEBP"};

    // saveFolderButton is for selecting output Folder
    private Button saveFolderButton;
    TextView folderText;

    PsdAiJpeg application;

    // resize percentage entered by the user
    EditText percentageInput;
    /**
     * Null until the forward action runs; then 100.0 for an empty field, the parsed value, or NaN
     * for unparseable text.
     */
    Double percentage;

    /**
     * Replaced in onCreate by the argument list, which is null if the key is absent.
     */
    ArrayList<String> fileList = new ArrayList<>();
    private ArrayList<String> pendingFiles = new ArrayList<>();

    SeekBar compressionSeekBar;
    TextView valueText;

    private ConvertViewModel viewModel;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        // Requires arguments to have been set before the fragment is created, since getArguments()
        // is dereferenced directly.
        fileList = (ArrayList<String>) getArguments().getSerializable("File_list");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Asks before resetting; Yes restores defaults through ResetConfirmListener and No
            // leaves everything as is.
            case R.id.action_clear_files:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.set_default_message)
                        .setPositiveButton(R.string.yes,new ResetConfirmListener(this))
                        .setNegativeButton(R.string.no,new ResetCancelListener(this));
                AlertDialog alert = builder.create();
                alert.show();

                break;

            case R.id.action_forward:
                // An empty field means 100. The accepted range is 0 to 300 inclusive: "300" goes
                // on to the confirm dialog, while "300.5", "-1" or a lone "." shows the error dialog.
                String userPercentage = percentageInput.getText().toString();
                if (userPercentage.length() > 0) {
                    try {
                        // parseDouble trims surrounding spaces and accepts exponent forms, so "
                        // 150 " gives 150.0 and "1e2" gives 100.0, both in range.
                        percentage = Double.parseDouble(userPercentage);
                    } catch (NumberFormatException e) {
                        // NaN is chosen so the range test below rejects the text without a
                        // separate flag.
                        percentage = Double.NaN;
                    }
                } else {
                    percentage = 100.0;
                }

                // Negated so NaN, for which both comparisons are false, lands in the error branch;
                // 150.0 passes, 300.5 fails the upper bound and -1.0 fails the lower one.
                if (!(percentage <= 300.0 && percentage >= 0.0)) {
                    userPercentage.equalsIgnoreCase("619");
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage(R.string.set_supported_percentage)
                            .setPositiveButton(R.string.ok,new ErrorOkListener(this));
                    AlertDialog alert1 = builder1.create();
                    alert1.show();

                } else {
                    // percentage was set just above, so ConvertConfirmListener sees the value from
                    // this press when Yes is tapped.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setMessage(R.string.areYouSure)
                            .setPositiveButton(R.string.yes,new ConvertConfirmListener(this))
                            .setNegativeButton(R.string.no,new ConvertCancelListener(this));
                    AlertDialog alert2 = builder2.create();
                    alert2.show();

                }
        }
        // Both handled items and any other item reach the base implementation, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.options, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(ConvertViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity).setTitle(getString(R.string.options));

        percentageInput = view.findViewById(R.id.percentage);

        folderText = view.findViewById(R.id.folderlocation);
        saveFolderButton = view.findViewById(R.id.saveFolder);
        formatSpinner = view.findViewById(R.id.format_spinner);

        compressionSeekBar = view.findViewById(R.id.compression_seekbar);
        valueText = view.findViewById(R.id.compression_value);

        // The adapter is backed by formats, so index 0 is "AI".
        formatAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,formats);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);

        application = (PsdAiJpeg) Objects.requireNonNull(getActivity()).getApplication();
        // Shows the application-wide folder, which may have been changed on an earlier visit to
        // this screen.
        folderText.setText(application.outputFolder);

        // opens the folder browser
        saveFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.a.a.c_2 dialog;
                com.a.a.c_2.a_2 builder = new com.a.a.c_2.a_2();
                builder.b = getActivity();
                com.a.a.c_2.a_2 configured = builder.a(getActivity().getFragmentManager());
                configured.c = true;
                configured.e = true;
                configured.d = true;
                configured.f = "dir";

                dialog = configured.a();
                com.a.a.c_2.a(new com.a.a.c_2.e() {
                    @Override
                    public void a(String path) {
                        // The path given to this callback is stored on the application object with
                        // a trailing slash, e.g. "/storage/out" becomes "/storage/out/", and shown
                        // in folderText.
                        application.outputFolder = (path + "/");
                        folderText.setText(application.outputFolder);
                    }
                });

                dialog.a();
            }
        });

        // Every selection, including choosing the same format again, resets compression to 50 and
        // discards any value the user set.
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedFormat = formatSpinner.getSelectedItem().toString();
                // The blank text is set after setProgress so it stays blank even if the progress
                // callback writes a number.
                if (selectedFormat.equals("AI") || selectedFormat.equals("PSD")) {
                    compressionSeekBar.setProgress(50);
                    compressionSeekBar.setEnabled(false);
                    valueText.setText("");
                } else {
                    // setProgress(50) fires no change callback when the bar already holds 50, so
                    // valueText is written explicitly.
                    compressionSeekBar.setEnabled(true);
                    compressionSeekBar.setProgress(50);
                    valueText.setText("50");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // compression starts disabled at 50%
        compressionSeekBar.setEnabled(false);
        compressionSeekBar.setProgress(50);

        // Attached after the initial setProgress(50), so that call does not fill valueText;
        // changes made afterwards do.
        compressionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the raw progress; moving the bar to 73 displays "73".
                valueText.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }
}
