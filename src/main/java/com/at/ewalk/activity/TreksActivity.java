/*
 * Shows the treks folder as a browsable list of kml and kmz files and subfolders, and lets the
 * user import, create folders, rename, delete, inspect, share and open treks. The
 * FileSystemExplorerListAdapter holds the current folder and the checked files, and each dialog
 * reports back through one of the listener callbacks implemented here. Each callback changes the
 * file system, then adds or removes entries in the adapter, re-sorts, notifies, and switches
 * between the list views and the no-trek message. Importing first checks the read-storage
 * permission, then opens the file picker; gpx files are converted to kmz and other files are
 * copied. Opening a trek ends the activity with a result carrying the chosen file.
 */
package com.at.ewalk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.ui.DeleteTreksConfirmationDialog;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.FileSystemExplorerComparator;
import com.at.ewalk.ui.FileSystemExplorerListAdapter;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.NewFolderDialog;
import com.at.ewalk.ui.RenameFileDialog;
import com.at.ewalk.ui.ShareTrekDialog;
import com.at.ewalk.ui.TrekInfosDialog;
import com.at.ewalk.utils.GpxHelper;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Activity used to manage treks.
 */
public class TreksActivity extends CustomActivity implements FileSystemExplorerListAdapter.FileSystemExplorerListener, ShareTrekDialog.ShareTrekDialogListener, FilePickerDialog.FilePickerDialogListener, NewFolderDialog.NewFolderDialogListener, RenameFileDialog.RenameFileDialogListener, DeleteTreksConfirmationDialog.DeleteTrekConfirmationDialogListener, TrekInfosDialog.TrekInfosDialogListener {
    /**
     * Request code given to Utils.checkOrRequestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 0;
    /**
     * Result code set when the user opens a trek; the caller finds the chosen File under
     * EXTRA_TREK_FILE in the result intent.
     */
    public static final int ACTIVITY_RESULT_OPEN_TREK = 2;
    public static final String EXTRA_TREK_FILE = "EXTRA_TREK_FILE";
    /**
     * Fragment tags for the dialogs; onFileSelected and onItemClick compare a dialog's tag with
     * these to know which dialog answered.
     */
    private static final String IMPORT_NEW_KMZ_FILE_DIALOG = "IMPORT_NEW_KMZ_FILE_DIALOG";
    private static final String NEW_FOLDER_DIALOG = "NEW_FOLDER_DIALOG";
    private static final String RENAME_FILE_DIALOG = "RENAME_FILE_DIALOG";
    private static final String SHARE_TREK_DIALOG = "SHARE_TREK_DIALOG";
    private static final String DELETE_TREKS_CONFIRMATION_DIALOG = "DELETE_TREKS_CONFIRMATION_DIALOG";
    private static final String TREK_INFOS_DIALOG = "TREK_INFOS_DIALOG";

    /**
     * The folder label, separator and list are shown together while there are entries, and the
     * no-trek message is shown in their place when the adapter is empty.
     */
    private TextView _currentTrekFolderNameTextView;
    private View _separator;
    private ListView _listView;
    private TextView _noTrekTextView;
    /**
     * Single source of the current folder and of the checked files used by rename and delete.
     */
    private FileSystemExplorerListAdapter _trekFilesListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treks);

        // Enable the up backButton
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get an hold on views:
        _currentTrekFolderNameTextView = findViewById(R.id.current_trek_folder_name_textview);
        _separator = findViewById(R.id.separator);
        _listView = findViewById(R.id.trek_files_listview);
        _noTrekTextView = findViewById(R.id.no_trek_textview);
        // The adapter starts at the treks root, so the label starts with the root's display name
        // rather than the directory name.
        _currentTrekFolderNameTextView.setText(R.string.treks_activity_root_folder_name);

        // Create ListViewAdapter:
        File root = FileSystemHelper.getTreksFolder(this);
        // Only kmz and kml files are listed; the saved bundle is passed in alongside the state the
        // adapter writes in onSaveInstanceState.
        _trekFilesListViewAdapter = new FileSystemExplorerListAdapter(this, R.layout.ui_file_system_explorer_list_item, _listView, root, root, false, new String[]{"kmz", "kml"}, savedInstanceState);
        _trekFilesListViewAdapter.setListener(this);
        _trekFilesListViewAdapter.setSelectionEnabled(true);
        _listView.setAdapter(_trekFilesListViewAdapter);

        // If no treks:
        if (_trekFilesListViewAdapter.getCount() == 0) {
            _currentTrekFolderNameTextView.setVisibility(View.GONE);
            _separator.setVisibility(View.GONE);
            _listView.setVisibility(View.GONE);
            _noTrekTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The adapter writes its state into the bundle before the superclass saves.
        _trekFilesListViewAdapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check if all permissions has been granted:
        boolean allGranted = true;
        // An empty grantResults array leaves allGranted true, so the picker would still be shown.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        // Check for which permissions the request was:
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
                if (allGranted)
                    showFilePicker();
                else {
                    Toast.makeText(this, R.string.denied_permission_read_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu:
        getMenuInflater().inflate(R.menu.treks_activity_menu, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.treks_activity_menu_action_import_new_kmz_file) {
            // When this returns false, the picker is opened later from onRequestPermissionsResult,
            // and only if every permission was granted.
            if (Utils.checkOrRequestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION)) {
                showFilePicker();
            }
        } else if (id == R.id.treks_activity_menu_action_create_new_folder) {
            NewFolderDialog dialog = NewFolderDialog.newInstance();
            dialog.show(getFragmentManager(), NEW_FOLDER_DIALOG);
        } else if (id == R.id.treks_activity_menu_action_help) {
            // Launch WebViewActivity to show help:
            Intent intent = new Intent(this, WebViewActivity.class);
            // WebViewActivity reads the title and html-file extras to pick the page to display.
            intent.putExtra("title", getString(R.string.webview_activity_title_help));
            intent.putExtra("html-file", "html/pages/help_treks_activity.html");
            startActivity(intent);
        } else {
            // Unhandled items go to the superclass, and its answer becomes the return value.
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onFileClicked(final File file) {
        // For folders only the header label changes here; the root shows the localized root name
        // instead of its directory name.
        if (file.isDirectory()) {
            // Edit the name of the folder in _currentTrekFolderNameTextView:
            _currentTrekFolderNameTextView.setText(file.equals(_trekFilesListViewAdapter.getRootFolder()) ? getString(R.string.treks_activity_root_folder_name) : file.getName());
        } else {
            // Show the TrekInfosDialog:
            TrekInfosDialog dialog = TrekInfosDialog.newInstance(file);
            // The info dialog answers through onOpenFileButtonClicked or onShareFileButtonClicked.
            dialog.show(getSupportFragmentManager(), TREK_INFOS_DIALOG);
        }
    }

    @Override
    public void onFileLongClicked(final File file) {
    }

    @Override
    public void onFileCheckedChanged(final File file, final boolean checked) {
    }

    @Override
    public void onCheckedFileSelectedForRename(File file) {
        // Show the RenameFileDialog:
        RenameFileDialog renameFileDialog = RenameFileDialog.newInstance(FileSystemHelper.getFileBaseName(file));
        // The dialog is given the name without its extension; onNewNameChosen adds the original
        // extension back to the new name.
        renameFileDialog.show(getFragmentManager(), RENAME_FILE_DIALOG);
    }

    @Override
    public void onCheckedFilesSelectedForDelete() {
        // Show the DeleteTreksConfirmationDialog:
        DeleteTreksConfirmationDialog deleteTreksConfirmationDialog = new DeleteTreksConfirmationDialog();
        // Confirming the dialog leads to onDeleteConfirmation, which deletes every checked file.
        deleteTreksConfirmationDialog.show(getFragmentManager(), DELETE_TREKS_CONFIRMATION_DIALOG);
    }

    @Override
    public void onItemClick(ShareTrekDialog dialog, IconListAdapter.IconListItem item) {
        // Check if the dialog is the one:
        if (dialog.getTag().equals(SHARE_TREK_DIALOG)) {
            // Close the dialog:
            dialog.dismiss();

            // Send the intent:
            Intent intent = (Intent) item.getTag();
            // The item's tag carries a ready-made intent. These flags keep the target out of
            // history and let it start as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onFileSelected(FilePickerDialog dialog, File file) {
        // Check the tag to know which dialog is the one:
        switch (dialog.getTag()) {
            // Only the import dialog's tag is handled; any other tag does nothing.
            case IMPORT_NEW_KMZ_FILE_DIALOG:
                boolean success = false;
                File destFile = null;
                // Only all-lowercase or all-uppercase gpx extensions are converted; a name like
                // "walk.Gpx" is copied unchanged by the other branch.
                if (file.getName().endsWith(".gpx") || file.getName().endsWith(".GPX")) {
                    // Only the extension is replaced:
                    String kmzFileName = file.getName().replaceAll("\\.(gpx|GPX)$", ".kmz");
                    // Imports go into the folder currently being browsed, not necessarily the
                    // treks root.
                    destFile = new File(_trekFilesListViewAdapter.getCurrentFolder(), kmzFileName);
                    // If the file already exists:
                    if (destFile.exists()) {
                        Toast.makeText(this, R.string.treks_activity_import_new_kmz_file_file_already_exists_message, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // Convert the file to kmz:
                            GpxHelper.convertToKmz(file, destFile);
                            // Success is set only after the conversion returns without throwing.
                            success = true;
                        } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                            // Log the error:
                            e.printStackTrace();
                            // Remove any partial output and inform the user:
                            destFile.delete();
                            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    // kml and kmz files keep their own name and are copied into the current
                    // folder.
                    destFile = new File(_trekFilesListViewAdapter.getCurrentFolder(), file.getName());
                    // If the file already exists:
                    if (destFile.exists()) {
                        Toast.makeText(this, R.string.treks_activity_import_new_kmz_file_file_already_exists_message, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // Copy the file:
                            FileSystemHelper.copy(file, destFile);
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Remove any partial copy and inform the user:
                            destFile.delete();
                            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // On success the new entry is added, sorted into place and shown. The list views
                // are made visible because the folder may have been empty before.
                if (success) {
                    // Add the file to _trekFilesListViewAdapter and notify of change:
                    _trekFilesListViewAdapter.add(destFile);
                    _trekFilesListViewAdapter.sort(new FileSystemExplorerComparator());
                    _trekFilesListViewAdapter.notifyDataSetChanged();
                    _currentTrekFolderNameTextView.setVisibility(View.VISIBLE);
                    _separator.setVisibility(View.VISIBLE);
                    _listView.setVisibility(View.VISIBLE);
                    _noTrekTextView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onNewFolderNameChosen(NewFolderDialog dialog, String folderName) {
        // Create the new folder:
        File newFolder = new File(_trekFilesListViewAdapter.getCurrentFolder().getAbsolutePath() + File.separator + folderName);
        // mkdirs returns false when the folder already exists or cannot be created, and both cases
        // show the same error.
        if (newFolder.mkdirs()) {
            // Add the folder to _trekFilesListViewAdapter and notify of change:
            _trekFilesListViewAdapter.add(newFolder);
            _trekFilesListViewAdapter.sort(new FileSystemExplorerComparator());
            _trekFilesListViewAdapter.notifyDataSetChanged();
            _currentTrekFolderNameTextView.setVisibility(View.VISIBLE);
            _separator.setVisibility(View.VISIBLE);
            _listView.setVisibility(View.VISIBLE);
            _noTrekTextView.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, R.string.treks_activity_unable_to_create_folder_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNewNameChosen(RenameFileDialog dialog, String newName) {
        // Get the first checkedFile:
        File checkedFile = _trekFilesListViewAdapter.getCheckedFiles().get(0);

        // Build the destFile:
        File destFile;
        if (checkedFile.isDirectory()) {
            destFile = new File(checkedFile.getParentFile(), newName);
        } else {
            // For example, with "trek.kmz" checked and "hike" chosen, the target becomes
            // "hike.kmz" in the same parent folder.
            destFile = new File(checkedFile.getParentFile(), newName + "." + FileSystemHelper.getFileExtension(checkedFile));
        }

        // Rename the file:
        if (checkedFile.renameTo(destFile)) {
            // Update _trekFilesListViewAdapter and notify of change:
            _trekFilesListViewAdapter.remove(checkedFile);
            _trekFilesListViewAdapter.add(destFile);
            _trekFilesListViewAdapter.sort(new FileSystemExplorerComparator());
            _trekFilesListViewAdapter.notifyDataSetChanged();
            // Leaves selection mode after the rename.
            _trekFilesListViewAdapter.showNormalMode();
        } else {
            Toast.makeText(this, R.string.treks_activity_unable_to_rename_folder_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDeleteConfirmation() {
        // Delete the checked files:
        for (File checkedFile : _trekFilesListViewAdapter.getCheckedFiles()) {
            _trekFilesListViewAdapter.remove(checkedFile);
            FileSystemHelper.deleteRecursively(checkedFile);
        }

        // Show the normal mode:
        _trekFilesListViewAdapter.showNormalMode();

        // If no treks:
        if (_trekFilesListViewAdapter.getCount() == 0) {
            _currentTrekFolderNameTextView.setVisibility(View.GONE);
            _separator.setVisibility(View.GONE);
            _listView.setVisibility(View.GONE);
            _noTrekTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOpenFileButtonClicked(TrekInfosDialog dialog, File file) {
        // Fill the intent and set the activity result:
        Intent intent = new Intent();
        // File is Serializable, so it travels in the intent as a serializable extra.
        intent.putExtra(EXTRA_TREK_FILE, file);
        // The custom result code, not RESULT_OK, tells the caller that a trek was chosen.
        setResult(ACTIVITY_RESULT_OPEN_TREK, intent);

        // Finish the activity:
        finish();
    }

    @Override
    public void onShareFileButtonClicked(TrekInfosDialog dialog, File file) {
        // Show the share dialog:
        final ShareTrekDialog shareFileAppsDialog = ShareTrekDialog.newInstance(this, R.string.treks_activity_share_trek_dialog_title, file);
        shareFileAppsDialog.show(getFragmentManager(), SHARE_TREK_DIALOG);
    }

    /**
     * Opens the file picker dialog.
     */
    private void showFilePicker() {
        // The picker starts at the SD card folder and offers kml, kmz and gpx files; its answer
        // arrives in onFileSelected under the import tag.
        File sdcardFolder = FileSystemHelper.getSDCardFolder();
        FilePickerDialog filePickerDialog = FilePickerDialog.newInstance(this, R.string.treks_activity_import_new_kmz_file_alert_root_folder_name, R.string.treks_activity_import_new_kmz_file_alert_description, sdcardFolder, new String[]{"kml", "kmz", "gpx"});
        filePickerDialog.show(getFragmentManager(), IMPORT_NEW_KMZ_FILE_DIALOG);
    }


}
