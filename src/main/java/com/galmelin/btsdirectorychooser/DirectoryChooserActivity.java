/*
 * Builds its own vertical layout in code and keeps one piece of state, the folder being shown,
 * which only open() changes. open() also refreshes the path label and the adapter, and the list,
 * Select and New folder handlers all act on that folder. open() runs last in onCreate, after every
 * view and listener exists, so current is set before any handler can fire.
 */
package com.galmelin.btsdirectorychooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a local folder where the system folder picker is missing. It opens at the extra
 * kStartingPath and lists the folders there; tapping one enters it ("..", the parent). Select
 * finishes with result code 1 and the folder's path in "selected_dir", refusing a folder it cannot
 * write to when kMustBeWriteable is set. New folder makes a folder named by the extra
 * directory_name in the current one and enters it.
 */
public class DirectoryChooserActivity extends Activity {
    /**
     * RESULT_OK is -1, so a caller that checks for RESULT_OK never sees this result and must
     * compare against 1.
     */
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    /**
     * Set only by open(); the handlers read it when they run, so they always act on the folder on
     * screen.
     */
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra("kStartingPath");
        boolean mustBeWriteable = getIntent().getBooleanExtra("kMustBeWriteable", false);
        String newDirectoryName = getIntent().getStringExtra("directory_name");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button selectButton = new Button(this);
        selectButton.setText("Select");
        Button newFolderButton = new Button(this);
        newFolderButton.setText("New folder");
        ListView list = new ListView(this);
        // Starts empty; every open() clears it and refills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        layout.addView(pathView);
        layout.addView(selectButton);
        layout.addView(newFolderButton);
        layout.addView(list);
        setContentView(layout);

        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            // ".." is listed only when a parent exists, so getParentFile() is not null on this
            // branch.
            open(name.equals("..") ? current.getParentFile() : new File(current, name));
        });
        selectButton.setOnClickListener(v -> {
            // Writability is checked when Select is tapped, not when the folder was opened.
            if (mustBeWriteable && !current.canWrite()) {
                Toast.makeText(this, "This folder cannot be written to", Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", current.getAbsolutePath()));
            finish();
        });
        // Without the extra the button stays disabled, because new File(current, null) throws a
        // NullPointerException.
        newFolderButton.setEnabled(newDirectoryName != null);
        newFolderButton.setOnClickListener(v -> {
            File folder = new File(current, newDirectoryName);
            // A folder that already exists is entered without being created again; if mkdir fails,
            // the view stays where it is and no message appears.
            if (folder.isDirectory() || folder.mkdir()) {
                open(folder);
            }
        });

        File startFolder = start == null ? null : new File(start);
        // A missing extra, or a path that is not a directory (for example one that was deleted),
        // falls back to external storage.
        open(startFolder != null && startFolder.isDirectory() ? startFolder : Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and then the list holds at most
        // "..".
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                names.add(child.getName());
            }
        }
        // The sort is case-sensitive, so "Music" comes before "docs". ".." is inserted after
        // sorting so that it stays at position 0.
        Collections.sort(names);
        if (folder.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
