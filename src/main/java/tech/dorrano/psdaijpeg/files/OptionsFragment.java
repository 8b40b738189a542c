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

import androidx.lifecycle.w;

import java.util.ArrayList;
import java.util.Objects;

import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;

/**
 * Collects the target format, compression, resize percentage and output folder for the files
 * passed under "File_list". After confirmation it hands them to ConvertFragment.
 */
public final class OptionsFragment extends androidx.fragment.app.d {
    Spinner formatSpinner;
    private ArrayAdapter<String> formatAdapter;
    /**
     * The listeners compare against these exact upper-case strings. AI and PSD get no compression
     * setting. ConvertConfirmListener sends the chosen format lower-cased.
     */
    String[] formats = {"AI", "JPG", "JPEG", "PNG", "PSD", "WEBP"};

    // saveFolderButton is for selecting output Folder
    private Button saveFolderButton;
    TextView folderText;

    PsdAiJpeg application;

    // resize percentage entered by the user
    EditText percentageInput;
    /**
     * Set only when Forward is chosen. ConvertConfirmListener reads the value checked just before
     * its confirm dialog.
     */
    Double percentage;

    ArrayList<String> fileList = new ArrayList<>();
    private ArrayList<String> pendingFiles = new ArrayList<>();

    SeekBar compressionSeekBar;
    TextView valueText;

    private ConvertViewModel viewModel;

    @Override
    public void a(Bundle icicle) {
        super.a(icicle);
        n();
        fileList = (ArrayList<String>) p_2.getSerializable("File_list");
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
    }

    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_clear_files:
                // Asks before restoring the default folder, percentage and compression. The reset
                // itself happens in ResetConfirmListener.
                androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(l());
                builder.b(R.string.set_default_message)
                        .a(R.string.yes,new ResetConfirmListener(this))
                        .b(R.string.no,new ResetCancelListener(this));
                androidx.appcompat.app.d alert = builder.a();
                alert.show();

                break;

            case R.id.action_forward:
                // An empty field means 100. The accepted range is 0 to 300 inclusive: "300" goes
                // on to the confirm dialog, while "300.5" or "-1" shows the error dialog.
                String userPercentage = percentageInput.getText().toString();
                if (userPercentage.length() > 0) {
                    percentage = Double.parseDouble(userPercentage);
                } else {
                    percentage = 100.0;
                }

                if (!(percentage <= 300.0 && percentage >= 0.0)) {
                    userPercentage.equalsIgnoreCase("619");
                    androidx.appcompat.app.d.a_2 builder1 = new androidx.appcompat.app.d.a_2(l());
                    builder1.b(R.string.set_supported_percentage)
                            .a(R.string.ok,new ErrorOkListener(this));
                    androidx.appcompat.app.d alert1 = builder1.a();
                    alert1.show();

                } else {
                    String message1 = a(R.string.areYouSure);
                    androidx.appcompat.app.d.a_2 builder2 = new androidx.appcompat.app.d.a_2(l());
                    builder2.b(message1)
                            .a(R.string.yes,new ConvertConfirmListener(this))
                            .b(R.string.no,new ConvertCancelListener(this));
                    androidx.appcompat.app.d alert2 = builder2.a();
                    alert2.show();

                }
        }
        return super.a(item);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.options, container,
                false);
    }

    @Override
    public void c(Bundle savedInstanceState){
        super.c(savedInstanceState);

        viewModel = w.a(this).a(ConvertViewModel.class);
    }

    @Override
    public void a(View view) {
        androidx.fragment.app.e activity = l();
        Objects.requireNonNull(activity).setTitle(a(R.string.options));

        percentageInput = view.findViewById(R.id.percentage);

        folderText = view.findViewById(R.id.folderlocation);
        saveFolderButton = view.findViewById(R.id.saveFolder);
        formatSpinner = view.findViewById(R.id.format_spinner);

        compressionSeekBar = view.findViewById(R.id.compression_seekbar);
        valueText = view.findViewById(R.id.compression_value);

        // Spinner positions follow the order of the formats array.
        formatAdapter = new ArrayAdapter<>(l(),android.R.layout.simple_spinner_item,formats);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);

        application = (PsdAiJpeg) Objects.requireNonNull(l()).getApplication();
        folderText.setText(application.outputFolder);

        // opens the folder browser
        saveFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.a.a.c_2 dialog;
                com.a.a.c_2.a_2 builder = new com.a.a.c_2.a_2();
                builder.b = l();
                com.a.a.c_2.a_2 configured = builder.a(l().getFragmentManager());
                configured.c = true;
                configured.e = true;
                configured.d = true;
                configured.f = "dir";

                dialog = configured.a();
                com.a.a.c_2.a(new com.a.a.c_2.e() {
                    @Override
                    public void a(String path) {
                        // A trailing slash is added, so /storage/out becomes /storage/out/, like
                        // the default folder. The value lives on application, so ConvertFragment
                        // reads the same folder.
                        application.outputFolder = (path + "/");
                        folderText.setText(application.outputFolder);
                    }
                });

                dialog.a();
            }
        });

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedFormat = formatSpinner.getSelectedItem().toString();
                // Every selection resets the slider to 50. For AI and PSD the slider is disabled
                // and the value text left blank. ResetConfirmListener repeats this rule, so keep
                // the two in step.
                if (selectedFormat.equals("AI") || selectedFormat.equals("PSD")) {
                    compressionSeekBar.setProgress(50);
                    compressionSeekBar.setEnabled(false);
                    valueText.setText("");
                } else {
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
        // This runs before the change listener is attached, so it does not update valueText.
        compressionSeekBar.setProgress(50);

        compressionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }
}
