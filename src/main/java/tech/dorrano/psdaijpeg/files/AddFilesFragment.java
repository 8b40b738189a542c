/*
 * Builds the list of image paths the user wants to convert and hands it to OptionsFragment through
 * the forward menu action. Paths come from shared or viewed intents read in onViewCreated, from
 * the system content picker whose result arrives in onActivityResult, and from a library file
 * picker opened in the add dialog; new paths from each route pass through validateAndAddFiles.
 * That method drops unsupported or oversized files, applies the free and absolute count limits,
 * and grows selectedFiles through moveExcessFiles and appendFiles, while the swipe list shows the
 * adapter built over that list. Paths cut off by a limit wait in overflowFiles until onResume sees
 * an unlock flag.
 */
package tech.dorrano.psdaijpeg.files;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tech.dorrano.psdaijpeg.PsdAiJpeg;
import tech.dorrano.psdaijpeg.R;
import tech.dorrano.psdaijpeg.util.AppUtils;
import tech.dorrano.psdaijpeg.util.ImageListAdapter;
import tech.dorrano.psdaijpeg.util.ScreenMetrics;
import tech.dorrano.psdaijpeg.util.UriPaths;

public final class AddFilesFragment extends Fragment {

    private ConvertViewModel viewModel;
    /**
     * Built in onViewCreated over selectedFiles; each append or clear sets it on the list view
     * again so the rows follow the list.
     */
    ImageListAdapter adapter;
    SwipeMenuListView listView;
    FloatingActionButton addButton;
    PsdAiJpeg app;
    SwipeMenuItem viewMenuItem, removeMenuItem;
    /**
     * The working selection; it is also the File_list argument passed to OptionsFragment.
     */
    private ArrayList<String> selectedFiles = new ArrayList<>();
    /**
     * Paths cut off by moveExcessFiles, held until a rewarded unlock or premium purchase lets
     * onResume append them.
     */
    private ArrayList<String> overflowFiles = new ArrayList<>();
    /**
     * Paths shared into the app before storage permission was granted, listed once it is.
     */
    private ArrayList<String> pendingSharedFiles;
    /**
     * Non-premium users without a rewarded unlock may hold at most this many files; maxFileCount
     * caps everyone else, and maxFileSizeMb rejects files above 50 * 1024 * 1024 = 52,428,800
     * bytes.
     */
    int freeFileLimit = 5;
    int maxFileCount = 500;
    int maxFileSizeMb = 50;
    /**
     * Checked by suffix in validateAndAddFiles and handed to the custom picker; the
     * unsupported-files message spells out the same list as literal text, so both must change
     * together.
     */
    String[] supportedExtensions = new String[] {"bmp", "gif", "jpeg", "jpg", "png", "psd", "webp"};

    public static AddFilesFragment newInstance() {
        return new AddFilesFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        app = (PsdAiJpeg)getActivity().getApplication();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_clear_files) {
            // The confirmation only appears when there is something to clear; with an empty list
            // the action does nothing.
            if (selectedFiles.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setMessage(R.string.reset_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                clearFiles();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog builderDialog = builder.create();
                builderDialog.show();
            }
        } else if (id == R.id.action_forward){

            if (selectedFiles.size() > 0) {
                // The transaction goes on the back stack, so back returns to this fragment with
                // its list intact.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                OptionsFragment fragment = new OptionsFragment();
                Bundle args = new Bundle();
                args.putSerializable("File_list", selectedFiles);
                fragment.setArguments(args);
                ft
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setMessage(R.string.please_select_files)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                clearFiles();
                            }
                        });
                AlertDialog builderDialog = builder.create();
                builderDialog.show();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cloned inflater applies AppTheme to this layout whatever theme the host activity
        // uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View rootView = localInflater.inflate(R.layout.add_files, container, false);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ConvertViewModel.class);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.add_files));
        adapter = new ImageListAdapter(getActivity(), selectedFiles);
        listView = view.findViewById(R.id.swipelistView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt counts only rendered rows, so taps outside the visible range are
                // ignored; with rows 3 to 9 visible, a tap on row 5 maps to child 5 - 3 = 2.
                if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                    return;
                }
                View item = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (!(item instanceof SwipeMenuLayout)) {
                    return;
                }

                // The tapped position and its SwipeMenuLayout are stored on the list view; the
                // layout stored earlier is handled first and the new one gets the list view's
                // swipe direction.
                listView.b = position;

                if (listView.c != null && listView.c.a()) {
                    listView.c.b();
                }

                listView.c = (SwipeMenuLayout) item;
                listView.c.setSwipeDirection(listView.a);
                listView.c.c();
            }
        });

        SwipeMenuCreator menuCreator;
        final ScreenMetrics metrics = new ScreenMetrics(getActivity());
        // The smaller screen side decides both the orientation lock and the values given to each
        // menu item: at or below the 720 threshold the screen is locked to portrait with 12 and 70
        // dp, otherwise to landscape with 18 and 90 dp.
        final float smallerSide = metrics.height > metrics.width ? metrics.width : metrics.height;

        // step 1. create a MenuCreator
        menuCreator = new SwipeMenuCreator() {

            @Override
            public final void create(SwipeMenu menu) {

                // create "view" item
                viewMenuItem = new SwipeMenuItem(getActivity());
                viewMenuItem.a();
                // set item title
                viewMenuItem.a = getContext().getResources().getString(R.string.view);
                // set item title fontsize

                if (smallerSide <= metrics.getDensityPx720()) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    viewMenuItem.e = 12;
                    // densityDpi / 160F turns dp into pixels: at 480 dpi, 70 * 3.0 gives 210, and
                    // the int cast drops any fraction.
                    viewMenuItem.f = (int) (70 * (getContext().getResources().getDisplayMetrics().densityDpi / 160F));
                } else {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    viewMenuItem.e = 18;
                    viewMenuItem.f = (int) (90 * (getContext().getResources().getDisplayMetrics().densityDpi / 160F));
                }
                // set item title color
                viewMenuItem.d = getContext().getResources().getColor(R.color.white);
                // set a icon
                viewMenuItem.a(R.drawable.ic_view);
                // add to menu
                menu.a(viewMenuItem);

                // create "remove" item
                removeMenuItem = new SwipeMenuItem(getActivity());
                removeMenuItem.a();
                // set item title
                removeMenuItem.a = getContext().getResources().getString(R.string.remove);
                // set item title fontsize

                if (smallerSide <= metrics.getDensityPx720()) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    removeMenuItem.e = 12;
                    removeMenuItem.f = (int) (70 * (getContext().getResources().getDisplayMetrics().densityDpi / 160F));
                } else {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    removeMenuItem.e = 18;
                    removeMenuItem.f = (int) (90 * (getContext().getResources().getDisplayMetrics().densityDpi / 160F));
                }

                // set item title color
                removeMenuItem.d = getContext().getResources().getColor(R.color.white);
                // set a icon
                removeMenuItem.a(R.drawable.ic_action_clear);
                // add to menu
                menu.a(removeMenuItem);
            }
        };
        // set creator
        listView.setMenuCreator(menuCreator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public final boolean a(int position, final int index) {
                // index follows the order items were added in create: 0 is view, 1 is remove.
                switch (index) {
                    case 0:
                        // show
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, ImageViewerFragment.newInstance(selectedFiles.get(position)))
                                .addToBackStack(null)
                                .commit();

                        return false;
                    case 1:
                        // delete
                        adapter.files.remove(position);
                        adapter.notifyDataSetChanged();
                        return false;
                    default:
                        return false;
                }
            }
        });

        addButton = view.findViewById(R.id.action_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showAddFilesDialog();
            }
        });

        // Shown on every view creation once launchCount reaches 10, until OK, Cancel or dismissing
        // the dialog sets hasReviewed.
        if (app.launchCount >= 10 && !app.hasReviewed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setMessage(R.string.review_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=tech.dorrano.psdaijpeg"));
                            AddFilesFragment fragment = AddFilesFragment.this;
                            // Fragment.startActivity needs an attached host, so a detached
                            // fragment throws a descriptive IllegalStateException here instead.
                            if (fragment.getHost() == null) {
                                throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                            }
                            fragment.startActivity(intent);
                            app.hasReviewed = true;
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            app.hasReviewed = true;
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    app.hasReviewed = true;
                }
            });
            builder
                    .setIcon(R.drawable.ic_review)
                    .setTitle(R.string.feedback);
            AlertDialog builderDialog = builder.create();
            builderDialog.show();
        }

        // VIEW reads the data URI and SEND reads the EXTRA_STREAM URI, one path each;
        // SEND_MULTIPLE collects one path per URI. Any exception while reading the intent is
        // swallowed so a bad share cannot stop the screen from showing.
        try {
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            intent.getType();

            ArrayList<String> sharedImageFiles = new ArrayList<>();

            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                Uri fileUri;
                if (Intent.ACTION_VIEW.equals(action)) {
                    // Handle view
                    fileUri = intent.getData();
                    sharedImageFiles.add(UriPaths.getPathFromUri(getActivity(), fileUri));
                } else if (Intent.ACTION_SEND.equals(action)) {
                    // Handle send
                    fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    sharedImageFiles.add(UriPaths.getPathFromUri(getActivity(), fileUri));
                }

                // With permission, the shared files replace the current list; without it they are
                // parked in pendingSharedFiles until onRequestPermissionsResult grants access.
                if (checkStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity())) {
                    clearFiles();
                    validateAndAddFiles(sharedImageFiles);
                } else {
                    pendingSharedFiles = sharedImageFiles;
                    requestStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity());
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Handle media bulk send (multiple files)
                ArrayList<Uri> imageUris =
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    for (Uri uri : imageUris) {
                        sharedImageFiles.add(UriPaths.getPathFromUri(getActivity(), uri));
                    }
                }

                if (checkStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity())) {
                    clearFiles();
                    validateAndAddFiles(sharedImageFiles);
                } else {
                    pendingSharedFiles = sharedImageFiles;
                    requestStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity());
                }
            }
        }
        catch (Throwable throwable){
            // silent
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The adapter is set again on each resume because the list view may have been created anew
        // since it was last set.
        listView.setAdapter(adapter);

        // Either unlock releases overflowFiles; both pending flags are cleared first so a later
        // resume does not append the same paths again.
        if ((app.hasRewardedUnlock && app.hasPendingRewardFiles) || (app.isPremium && app.hasPendingPremiumFiles))
        {
            app.hasPendingRewardFiles = false;
            app.hasPendingPremiumFiles = false;
            appendFiles(overflowFiles);
        }
    }

    /**
     * Besides checking, creates the .Temp working folder under the external storage root if it is
     * missing, whenever the permission is already held.
     */
    private static Boolean checkStoragePermission(String permission, Activity context) {
        if (ActivityCompat.checkSelfPermission(context, permission) !=  PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        else {
            File tempFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PsdAiJpeg" + '/' + ".Temp");
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            return true;
        }
    }

    private static void requestStoragePermission(String permission, Activity context)
    {
        // 300 is the request code matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(context, new String[]{permission}, 300);
    }

    /**
     * The Files button opens the system content picker (request 102, any MIME type, multiple
     * selection allowed), whose result comes back in onActivityResult; the other button opens the
     * library picker, whose callbacks call validateAndAddFiles directly. Either button asks for
     * the storage permission first if it is missing.
     */
    private void showAddFilesDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        builderSingle
                .setMessage(R.string.add_files)
                .setPositiveButton(R.string.files, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        if (checkStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity())) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                startActivityForResult(intent, 102);

                                AppUtils.logStringEvent("Browse", "Selected", "Native_Picker", app);
                            }
                            catch (Throwable throwable){
                                // silent
                            }
                        } else {
                            requestStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity());
                        }

                    }
                })
                .setNegativeButton(R.string.selector, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        if (checkStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity())) {
                            com.a.a.c_2.a_2 filePickerBuilder = new com.a.a.c_2.a_2();
                            filePickerBuilder.b = getActivity();
                            filePickerBuilder = filePickerBuilder.a(getActivity().getFragmentManager());
                            filePickerBuilder.c = true;
                            filePickerBuilder.d = true;
                            filePickerBuilder.f = "file";
                            ArrayList<String> extensions = new ArrayList<>(Arrays.asList(supportedExtensions));
                            filePickerBuilder.a.B = true;
                            filePickerBuilder.a.A = extensions;
                            com.a.a.c_2 filePickerDialog = filePickerBuilder.a();

                            // The single-path callback wraps its path in a one-element list so
                            // both callbacks share validateAndAddFiles.
                            com.a.a.c_2.a(new com.a.a.c_2.e() {
                                @Override
                                public final void a(String path) {
                                    ArrayList<String> selectedFile = new ArrayList<>();
                                    selectedFile.add(path);
                                    validateAndAddFiles(selectedFile);
                                }
                            });
                            com.a.a.c_2.a(new com.a.a.c_2.d() {
                                @Override
                                public final void a(ArrayList<String> files) {
                                    validateAndAddFiles(files);
                                }
                            });

                            filePickerDialog.a();

                            AppUtils.logStringEvent("Browse", "Selected", "Custom_Picker", app);
                        } else {
                            requestStoragePermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity());
                        }
                    }
                });

        AlertDialog dialog = builderSingle.create();

        // A non-premium user already at freeFileLimit gets the upgrade dialog instead of the add
        // dialog, unless a rewarded unlock is held.
        if ((selectedFiles.size() >= freeFileLimit) && !app.isPremium) {
            if (!app.hasRewardedUnlock) {
                AppUtils.logIntEvent("Feature_Limit", "Max_Already_Loaded", selectedFiles.size(), app);
                AppUtils.showUpgradeDialog(getActivity(), "Max_already_loaded", 0);
            } else {
                dialog.show();
            }
        } else {
            dialog.show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        ArrayList<String> selectedFileList = new ArrayList<>();

        // Both getData and getClipData are read because a picker may return one item either way;
        // duplicates are then collapsed through a HashSet, which also loses the pick order.
        if ((requestCode == 102 || requestCode == 101) && resultCode == Activity.RESULT_OK) {
            if (data.getData() != null){
                selectedFileList.add(UriPaths.getPathFromUri(getActivity(), data.getData()));
            }
            if (data.getClipData() != null) {
                ClipData cd = data.getClipData();
                for (int i = 0; i < cd.getItemCount(); i++) {
                    ClipData.Item item = cd.getItemAt(i);
                    selectedFileList.add(UriPaths.getPathFromUri(getActivity(), item.getUri()));
                }
            }

            ArrayList<String> nonDuplicateSelectedFileList = new ArrayList<>();
            Set<String> noDuplicates = new HashSet<>();
            noDuplicates.addAll(selectedFileList);
            nonDuplicateSelectedFileList.addAll(noDuplicates);
            // Handle bulk selection
            validateAndAddFiles(nonDuplicateSelectedFileList);
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the permission is granted, files shared while waiting for it replace the list;
            // otherwise the add dialog opens again.
            case 300: {
                // Only a single granted result counts; a denial does nothing further.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingSharedFiles != null) {
                        clearFiles();
                        validateAndAddFiles(pendingSharedFiles);
                        pendingSharedFiles = null;
                    } else {
                        showAddFilesDialog();
                    }
                    // permission was granted!
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private void validateAndAddFiles(ArrayList<String> filesSelected) {

        // An empty list or a null first path is ignored as a whole; a null path later in the list
        // makes new File throw, and the catch drops it.
        if (filesSelected.size() > 0 && filesSelected.get(0) != null) {

            AlertDialog unsupportedDialog =
                    AppUtils.buildAlertDialog(getString(R.string.unsupported_files_message) + "bmp, gif, jpeg, jpg, png, psd, webp", getActivity(), R.drawable.ic_action_problem, getString(R.string.attention));

            // Walking from the end lets remove(counter) run without shifting entries still to be
            // visited.
            for (int counter = filesSelected.size() - 1; counter >= 0; counter--) {
                try {
                    File file = new File(filesSelected.get(counter));
                    Boolean supported = false;

                    for (String extension : supportedExtensions) {
                        if (AppUtils.getExtension(filesSelected.get(counter)).endsWith(extension)) {
                            supported = true;
                            break;
                        }
                    }

                    // A path is dropped when its name has no dot after the first character, when
                    // its extension ends with none of the supported ones, or when the file exceeds
                    // the size cap; isShowing keeps the warning to one dialog however many files
                    // fail.
                    if (AppUtils.getFileName(filesSelected.get(counter)).indexOf('.') <= 0 || !supported || (file.length() > (maxFileSizeMb * 1024 * 1024)))
                    {
                        if (!unsupportedDialog.isShowing()) {
                            unsupportedDialog.show();
                        }
                        filesSelected.remove(counter);
                    }
                }
                catch (Throwable throwable){
                    filesSelected.remove(counter);
                }
            }

            // The free limit applies only when the user is not premium, lacks the rewarded unlock
            // and the named package is not installed. Example: 3 held + 4 new = 7 > 5, so
            // moveExcessFiles keeps 2 new paths and moves 2 into overflowFiles.
            if (((selectedFiles.size() + filesSelected.size()) > freeFileLimit) && !app.isPremium && !AppUtils.isAppInstalled(getActivity(), "com.example.ucon") && !app.hasRewardedUnlock) {
                AppUtils.logIntEvent("Feature_Limit","Max_Exceeded", selectedFiles.size() + filesSelected.size(), app);
                AppUtils.showUpgradeDialog(getActivity(), "Tried_to_load", filesSelected.size());

                moveExcessFiles(filesSelected, freeFileLimit);
            } else if ((selectedFiles.size() + filesSelected.size()) > maxFileCount) {
                AlertDialog maxReachedDialog = AppUtils.buildAlertDialog(getString(R.string.max_files), getActivity(), R.drawable.ic_action_problem, getString(R.string.attention));
                maxReachedDialog.show();

                moveExcessFiles(filesSelected, maxFileCount);
            } else {
                appendFiles(filesSelected);
            }
        }
    }

    /**
     * Keeps the first limit - selectedFiles.size() entries of filesSelected and moves the rest, in
     * order, into overflowFiles, replacing any earlier overflow. Expects selectedFiles.size() not
     * to exceed limit, because that difference is used directly as an index. With limit 5, 3 held
     * and 4 new, index 2 is taken twice, leaving 2 kept and 2 moved.
     */
    private void moveExcessFiles(ArrayList<String> filesSelected, int limit) {
        overflowFiles.clear();
        while (filesSelected.size() > (limit - selectedFiles.size())) {
            overflowFiles.add(filesSelected.get(limit - selectedFiles.size()));
            filesSelected.remove(limit - selectedFiles.size());
        }

        appendFiles(filesSelected);
    }

    private void appendFiles(ArrayList<String> filesSelected) {
        selectedFiles.addAll(filesSelected);

        // Setting the adapter again and then notifying it redraws the rows from selectedFiles.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the selection and deletes the .Temp working folder that checkStoragePermission
     * creates, so files left there by an earlier selection do not linger.
     */
    final void clearFiles() {
        selectedFiles.clear();

        listView.setAdapter(adapter);

        AppUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PsdAiJpeg" + '/' + ".Temp"));
    }
}
