// Stand-in for net.rdrei.android.dirchooser (served package needs an unserved support library): browses folders, returns the chosen one.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private DirectoryChooserConfig config;
    private File dir;
    private TextView path;
    private Button select;
    private ArrayAdapter<String> adapter;
    private final List<File> folders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        // A missing config falls back to the builder's defaults here, whereas the library throws
        // an IllegalArgumentException when EXTRA_CONFIG is absent.
        if (config == null) config = DirectoryChooserConfig.builder().build();
        String shown = savedInstanceState == null ? null : savedInstanceState.getString(RESULT_SELECTED_DIR);
        dir = shown != null ? new File(shown) : Environment.getExternalStorageDirectory();

        path = new TextView(this);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> show(folders.get(position)));

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button("..", v -> {
            if (dir.getParentFile() != null) show(dir.getParentFile());
        }));
        buttons.addView(button("+", v -> createFolder()));
        buttons.addView(button(getString(android.R.string.cancel), v -> finish()));
        select = button(getString(android.R.string.ok), v -> {
            setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, dir.getAbsolutePath()));
            finish();
        });
        buttons.addView(select);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(path);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        setContentView(root);
        show(dir);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void show(File folder) {
        dir = folder;
        path.setText(folder.getAbsolutePath());
        folders.clear();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            folders.addAll(Arrays.asList(children));
        }
        adapter.clear();
        for (File f : folders)
            adapter.add(f.getName());
        select.setEnabled(config.allowReadOnlyDirectory || folder.canWrite());
    }

    private void createFolder() {
        EditText name = new EditText(this);
        name.setText(config.newDirectoryName);
        name.setEnabled(config.allowNewDirectoryNameModification);
        new AlertDialog.Builder(this)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    File folder = new File(dir, name.getText().toString());
                    if (folder.isDirectory() || folder.mkdir()) show(folder);
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(RESULT_SELECTED_DIR, dir.getAbsolutePath());
    }
}
