/*
 * Backs a ListView with the contents of one folder under a fixed root, opening folders on click
 * and adding a ".." entry whenever the current folder is not the root. Optional long-press
 * selection opens an AppCompat action mode whose menu switches between a selection set (copy, cut,
 * rename, delete) and a paste set. The three file lists and two mode flags are shared state, kept
 * in step by showSelectionMode, showPasteMode, showNormalMode and onDestroyActionMode. Rename and
 * delete are handed to a FileSystemExplorerListener, while paste moves or copies files itself.
 * onSaveInstanceState and the constructor round-trip this state through a Bundle.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileSystemExplorerListAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private ListView _listView;
    private int _resourceId;
    private File _rootFolder;
    private File _currentFolder;
    /**
     * Files ticked in selection mode; getView reads this list to set the check marks.
     */
    private ArrayList<File> _checkedFiles = new ArrayList<>();
    /**
     * Files queued by cut and copy. They are kept while the user browses to a target folder and
     * are consumed by paste.
     */
    private ArrayList<File> _cutFiles = new ArrayList<>();
    private ArrayList<File> _copiedFiles = new ArrayList<>();
    private boolean _showHiddenFiles;
    private String[] _validExtensions;
    /**
     * _longClickEnabled and _selectionEnabled both decide whether the ListView gets this adapter
     * as its long-click listener. Selection also gates every mode change.
     */
    private boolean _longClickEnabled;
    private boolean _selectionEnabled;
    private FileSystemExplorerListener _listener;

    private boolean _selectionModeActive;
    private boolean _pasteModeActive;
    /**
     * Menu of the running action mode, assigned by onCreateActionMode; the mode methods clear and
     * reinflate it to swap menus.
     */
    private Menu _menu;

    private ActionMode _actionMode;
    private ActionMode.Callback _actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // showSelectionMode and showPasteMode use _menu right after calling
            // startSupportActionMode with this callback, so the menu is captured here.
            _actionMode = mode;
            _menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; the mode methods swap
            // the menu directly instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            boolean handled = false;

            int itemId = item.getItemId();
            if (itemId == R.id.ui_file_system_explorer_list_adapter_menu_action_copy) {
                _copiedFiles.addAll(_checkedFiles);
                showPasteMode();
                handled = true;
            }
            else if (itemId == R.id.ui_file_system_explorer_list_adapter_menu_action_cut) {
                _cutFiles.addAll(_checkedFiles);
                showPasteMode();
                handled = true;
            }
            else if (itemId == R.id.ui_file_system_explorer_list_adapter_menu_action_paste) {
                // Cut files are moved with renameTo and listed only if the move succeeded. An
                // entry is skipped when the target name already exists, or when the target would
                // lie inside the source itself. For example, pasting folder /a into /a/b gives
                // /a/b/a, which starts with "/a/".
                for (File file : _cutFiles) {
                    File dest = new File(getCurrentFolder(), file.getName());
                    if (! dest.exists() && ! dest.getAbsolutePath().startsWith(file.getAbsolutePath() + File.separator)) {
                        if (file.renameTo(dest))
                            add(dest);
                    }
                }
                // Copies follow the same skip rules; a failing copy is logged and left out of the
                // list.
                for (File file : _copiedFiles) {
                    File dest = new File(getCurrentFolder(), file.getName());
                    if (! dest.exists() && ! dest.getAbsolutePath().startsWith(file.getAbsolutePath() + File.separator)) {
                        try {
                            FileSystemHelper.copy(file, dest);
                            add(dest);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // showNormalMode ends the action mode and empties both queues, so it must come
                // after both loops. Sorting then places the pasted entries with directories first.
                showNormalMode();
                sort(new FileSystemExplorerComparator());
                handled = true;
            }
            else if (itemId == R.id.ui_file_system_explorer_list_adapter_menu_action_delete) {
                if (_listener != null)
                    _listener.onCheckedFilesSelectedForDelete();
                handled = true;
            }
            else if (itemId == R.id.ui_file_system_explorer_list_adapter_menu_action_rename) {
                // Rename is enabled only while exactly one file is checked (see
                // updateMenuItemsEnableState), so the first entry is the one to rename.
                if (_listener != null)
                    _listener.onCheckedFileSelectedForRename(_checkedFiles.get(0));
                handled = true;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the user closing it or showNormalMode calling
            // finish. It resets all selection and paste state and restores long click.
            _checkedFiles.clear();
            _cutFiles.clear();
            _copiedFiles.clear();
            _listView.setOnItemLongClickListener(FileSystemExplorerListAdapter.this);
            _listView.setLongClickable(true);
            _selectionModeActive = false;
            _pasteModeActive = false;
            notifyDataSetChanged();
        }
    };


    public FileSystemExplorerListAdapter(Context context, int resourceId, ListView listView, File rootFile, File currentFile, boolean showHiddenFiles, String[] validExtensions, Bundle savedInstanceState)
    {
        super(context, resourceId, new ArrayList<File>());
        _resourceId = resourceId;
        _listView = listView;
        _rootFolder = rootFile;
        _currentFolder = currentFile;
        _showHiddenFiles = showHiddenFiles;
        _validExtensions = validExtensions;
        _longClickEnabled = false;
        _selectionEnabled = false;
        _selectionModeActive = false;

        // Restores what onSaveInstanceState wrote, including the current folder. _selectionEnabled
        // must be read before the mode calls, since they do nothing while it is false. The checked
        // paths are added after showSelectionMode because that method clears the list.
        if (savedInstanceState != null) {
            _longClickEnabled = savedInstanceState.getBoolean("long-click-enabled");
            _selectionEnabled = savedInstanceState.getBoolean("selection-enabled");
            _currentFolder = (File) savedInstanceState.getSerializable("current-folder");
            if (savedInstanceState.getBoolean("selection-mode-active")) {
                showSelectionMode();
                ArrayList<String> checkedFilesPaths = savedInstanceState.getStringArrayList("checked-files");
                if (checkedFilesPaths != null) {
                    for (String s : checkedFilesPaths) {
                        _checkedFiles.add(new File(s));
                    }
                }
                updateMenuItemsEnableState();
            }
            else if (savedInstanceState.getBoolean("paste-mode-active")) {
                showPasteMode();
                ArrayList<String> cutFilesPaths = savedInstanceState.getStringArrayList("cut-files");
                if (cutFilesPaths != null) {
                    for (String s : cutFilesPaths) {
                        _cutFiles.add(new File(s));
                    }
                }
                ArrayList<String> copiedFilesPaths = savedInstanceState.getStringArrayList("copied-files");
                if (copiedFilesPaths != null) {
                    for (String s : copiedFilesPaths) {
                        _copiedFiles.add(new File(s));
                    }
                }
            }
        }



        // The ".." entry leads the list so the user can go up; at the root nothing lies above.
        if (! _currentFolder.equals(_rootFolder)) {
            add(new File(".."));
        }

        ArrayList<File> files = FileSystemHelper.getFilesInFolder(_currentFolder, _showHiddenFiles, _validExtensions);
        addAll(files);

        // Only item clicks are wired here. Long clicks are attached by setLongClickEnabled,
        // setSelectionEnabled or the mode methods.
        _listView.setOnItemClickListener(this);
        notifyDataSetChanged();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Files are saved as absolute path strings, which the constructor turns back into File
        // objects.
        outState.putSerializable("current-folder", getCurrentFolder());
        outState.putBoolean("selection-mode-active", isSelectionModeActive());
        outState.putBoolean("paste-mode-active", isPasteModeActive());
        outState.putBoolean("selection-enabled", _selectionEnabled);
        outState.putBoolean("long-click-enabled", _longClickEnabled);

        ArrayList<String> checkedFiles = new ArrayList<>();
        for (File f : getCheckedFiles())
            checkedFiles.add(f.getAbsolutePath());
        outState.putStringArrayList("checked-files", checkedFiles);

        ArrayList<String> cutFiles = new ArrayList<>();
        for (File f : getCutFiles())
            cutFiles.add(f.getAbsolutePath());
        outState.putStringArrayList("cut-files", cutFiles);

        ArrayList<String> copiedFiles = new ArrayList<>();
        for (File f : getCopiedFiles())
            copiedFiles.add(f.getAbsolutePath());
        outState.putStringArrayList("copied-files", copiedFiles);
    }


    public File getRootFolder()
    {
        return _rootFolder;
    }

    public File getCurrentFolder()
    {
        return _currentFolder;
    }

    public ArrayList<File> getCheckedFiles()
    {
        return _checkedFiles;
    }

    public ArrayList<File> getCutFiles()
    {
        return _cutFiles;
    }

    public ArrayList<File> getCopiedFiles()
    {
        return _copiedFiles;
    }

    public boolean isSelectionModeActive()
    {
        return _selectionModeActive;
    }

    public boolean isPasteModeActive()
    {
        return _pasteModeActive;
    }




    public void setListener(FileSystemExplorerListener listener)
    {
        _listener = listener;
    }

    public void setLongClickEnabled(boolean enabled)
    {
        _longClickEnabled = enabled;
        if (enabled) {
            _listView.setOnItemLongClickListener(this);
        }
        else {
            _listView.setOnItemLongClickListener(null);
        }
    }

    /**
     * Turning selection off keeps the long-click listener if plain long click is still enabled.
     */
    public void setSelectionEnabled(boolean enabled)
    {
        _selectionEnabled = enabled;
        if (enabled) {
            _listView.setOnItemLongClickListener(this);
        }
        else if (! _longClickEnabled) {
            _listView.setOnItemLongClickListener(null);
        }
    }


    @Override
    public long getItemId(int pos)
    {
        // Ids are positions, so they change whenever the list is reloaded or sorted.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused. The row layout holds both a plain and a checkable text view,
        // and each branch below shows one and hides the other.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(_resourceId, parent, false);
        }

        int icon;
        File file = getItem(position);
        // ".." gets the back icon, folders get the folder icon and everything else gets the place
        // icon.
        if (file.getName().equals(".."))
            icon = R.drawable.ic_action_back_dark;
        else if (file.isDirectory())
            icon = R.drawable.ic_action_folder_closed_dark;
        else
            icon = R.drawable.ic_action_place_dark;

        TextView textView = (TextView) convertView.findViewById(R.id.file_name_textview);
        CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.file_name_checkedtextview);
        // Check marks appear only in selection mode and never on the ".." entry.
        if (_selectionModeActive && !file.getName().equals(".."))
        {
            textView.setVisibility(View.GONE);
            checkedTextView.setVisibility(View.VISIBLE);
            checkedTextView.setText(file.getName());
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            checkedTextView.setChecked(_checkedFiles.contains(file));
        }
        else
        {
            textView.setVisibility(View.VISIBLE);
            checkedTextView.setVisibility(View.GONE);
            textView.setText(file.getName());
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final File file = getItem(position);

        if (_selectionModeActive)
        {
            // ".." cannot be checked, so a click on it in selection mode does nothing.
            if (file.getName().equals(".."))
                return;
            boolean checked = false;
            // Toggles membership: clicking a checked file removes it and reports checked = false.
            // The menu state is then recomputed for the new count.
            if (! _checkedFiles.contains(file)) {
                _checkedFiles.add(file);
                checked = true;
            }
            else {
                _checkedFiles.remove(file);
            }
            updateMenuItemsEnableState();
            notifyDataSetChanged();
            if (_listener != null)
                _listener.onFileCheckedChanged(file, checked);
        }
        else
        {
            // Opening a folder reloads this adapter in place, clearing the list and the checked
            // files. ".." steps to the parent of the current folder, while any other folder
            // becomes current. ".." is added again unless the new folder is the root. The cut and
            // copy queues are kept so that paste works in the new folder.
            if (file.isDirectory()) {
                clear();
                _checkedFiles.clear();
                if (file.getName().equals(".."))
                    _currentFolder = _currentFolder.getParentFile();
                else
                    _currentFolder = file;
                boolean fileToOpenIsRoot = _currentFolder.equals(_rootFolder);
                if (!fileToOpenIsRoot) {
                    add(new File(".."));
                }

                ArrayList<File> files = FileSystemHelper.getFilesInFolder(_currentFolder, _showHiddenFiles, _validExtensions);
                addAll(files);

                notifyDataSetChanged();
                // Scrolls back to the top of the new listing.
                parent.setSelection(0);

                // The listener gets the new current folder, not the clicked entry, so a ".." click
                // reports the parent.
                if (_listener != null)
                    _listener.onFileClicked(_currentFolder);
            }
            else {
                if (_listener != null)
                    _listener.onFileClicked(file);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = getItem(position);
        // A long press enters selection mode with the pressed file as the first checked one.
        // showSelectionMode clears the list, so the add must follow it.
        if (_selectionEnabled && ! file.getName().equals("..")) {
            showSelectionMode();
            _checkedFiles.add(file);
            updateMenuItemsEnableState();
            if (_listener != null)
                _listener.onFileLongClicked(file);
        }
        // Always consumes the long press, even when selection is off.
        return true;
    }

    /**
     * Does nothing unless selection is enabled. Starts a fresh action mode and discards earlier
     * checked, cut or copied files. It then swaps in the selection menu and stops long clicks from
     * starting selection again.
     */
    public void showSelectionMode()
    {
        if (_selectionEnabled) {
            ((AppCompatActivity) getContext()).startSupportActionMode(_actionModeCallback);
            _selectionModeActive = true;
            _pasteModeActive = false;
            _checkedFiles.clear();
            _cutFiles.clear();
            _copiedFiles.clear();
            _menu.clear();
            ((Activity) getContext()).getMenuInflater().inflate(R.menu.ui_file_system_explorer_list_adapter_menu_selection_mode, _menu);
            _listView.setOnItemLongClickListener(null);
            _listView.setLongClickable(false);
            notifyDataSetChanged();
        }
    }

    public void showPasteMode()
    {
        if (_selectionEnabled) {
            // Reuses the running action mode when coming from selection mode. The checked list is
            // left as is, and long click is turned back on.
            if (_actionMode == null)
                ((AppCompatActivity) getContext()).startSupportActionMode(_actionModeCallback);
            _selectionModeActive = false;
            _pasteModeActive = true;
            _menu.clear();
            ((Activity) getContext()).getMenuInflater().inflate(R.menu.ui_file_system_explorer_list_adapter_menu_paste_mode, _menu);
            _listView.setOnItemLongClickListener(this);
            _listView.setLongClickable(true);
            notifyDataSetChanged();
        }
    }

    public void showNormalMode()
    {
        // finish ends the mode and also runs onDestroyActionMode, which performs the same resets.
        _actionMode.finish();
        _checkedFiles.clear();
        _cutFiles.clear();
        _copiedFiles.clear();
        _listView.setOnItemLongClickListener(this);
        _listView.setLongClickable(true);
        _selectionModeActive = false;
        _pasteModeActive = false;
        notifyDataSetChanged();
    }

    public void updateMenuItemsEnableState()
    {
        // Copy, cut and delete need at least one checked file, while rename needs exactly one. For
        // example, with three checked, only rename is disabled.
        if (_checkedFiles.size() == 0) {
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_copy), false);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_cut), false);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_rename), false);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_delete), false);
        }
        else if (_checkedFiles.size() == 1) {
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_copy), true);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_cut), true);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_rename), true);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_delete), true);
        }
        else if (_checkedFiles.size() > 1) {
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_copy), true);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_cut), true);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_rename), false);
            setMenuItemEnabled(_menu.findItem(R.id.ui_file_system_explorer_list_adapter_menu_action_delete), true);
        }
    }

    private void setMenuItemEnabled(MenuItem item, boolean enabled)
    {
        item.setEnabled(enabled);
        // mutate keeps the dimming from reaching other users of the same drawable; disabled icons
        // drop to alpha 130 out of 255.
        item.getIcon().mutate().setAlpha(enabled ? 255 : 130);
    }


    /**
     * Receives clicks and check changes, and is asked to carry out rename and delete, which the
     * adapter does not perform itself.
     */
    public interface FileSystemExplorerListener
    {
        void onFileLongClicked(File file);
        void onFileClicked(File file);
        void onFileCheckedChanged(File file, boolean checked);
        void onCheckedFileSelectedForRename(File file);
        void onCheckedFilesSelectedForDelete();
    }
}
