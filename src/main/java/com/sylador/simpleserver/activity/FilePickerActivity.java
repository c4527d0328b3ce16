package com.sylador.simpleserver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylador.simpleserver.plus.R;

import app.callbacks.RootStore;
import app.callbacks.FileItemView;
import app.callbacks.ManageStorageListener;
import app.callbacks.PermissionHelper;
import app.callbacks.PickerMenuListener;
import app.callbacks.CertificateStore;

import app.media.MediaStoreFile;

import app.files.FileEntry;
import files.LocalFileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import adapters.EntryAdapter;

public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    public ListView listView;
    public TextView pathView;
    public Button chooseButton;
    public EntryAdapter adapter;
    /**
     * Stack of opened folders, whose last entry is what the list shows. There is no duplicate
     * check, so opening the same folder twice records it twice.
     */
    public final ArrayList<FileEntry> history = new ArrayList<>();
    public static RootStore rootStore;
    public static CertificateStore certificateStore;
    /**
     * Only "folder" shows the choose button, and only "file" returns a tapped file.
     */
    public String pickType = "folder";
    public DocumentType documentType = DocumentType.RAW_FILES;

    public static void launch(Activity activity, FileEntry documentRoot, DocumentType documentType) {
        String initialPath;
        switch (documentType) {
            case RAW_FILES:
                File file = null;
                if (documentRoot instanceof LocalFileEntry) {
                    file = ((LocalFileEntry) documentRoot).file;
                }
                if (file == null) {
                    file = activity.getExternalFilesDir(null);
                    if (file == null) {
                        file = activity.getFilesDir();
                    }
                }
                initialPath = file.getAbsolutePath();
                break;
            case MEDIA_STORE:
                initialPath = "mediastore://";
                break;
            default:
                throw new IllegalArgumentException("Unknown document type");
        }
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("path", initialPath);
        // The picker is always launched in folder mode from here.
        intent.putExtra("type", "folder");
        intent.putExtra("document_type", documentType.name());
        activity.startActivityForResult(intent, 10);
    }

    public void showPath(FileEntry entry) {
        switch (documentType) {
            case RAW_FILES:
                pathView.setText(((LocalFileEntry) entry).file.getAbsolutePath());
                break;
            case MEDIA_STORE:
                // A throwaway root entry is built only to compute the entry's path relative to the
                // MediaStore root. A null or empty relative path is shown as "/".
                MediaStoreFile fakeMediaStoreRootDocFile = new MediaStoreFile(
                        this,
                        null,
                        Uri.parse("mediastore://"),
                        "MediaStore",
                        "/");
                String msPath = fakeMediaStoreRootDocFile.relativePathTo(entry);
                if (msPath == null || msPath.isEmpty()) {
                    msPath = "/";
                }
                pathView.setText(msPath);
                break;
        }
    }

    /**
     * Unreadable entries and non-directories get an error toast and leave history unchanged. The
     * adapter is created on the first push, because onCreate may still be waiting for permission;
     * later pushes just point it at the new folder.
     */
    public void pushEntry(FileEntry entry) {
        if (!entry.canRead() || !entry.isDirectory()) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        history.add(entry);
        if (adapter == null) {
            adapter = new EntryAdapter(this, entry);
            listView.setAdapter(adapter);
        } else {
            adapter.setEntry(entry);
            adapter.notifyDataSetChanged();
        }
        showPath(entry);
    }

    /**
     * Returns true with all-files access on Android 11+ and always below Android 6. Otherwise it
     * follows the runtime storage permission; on API 30 without all-files access, for example, the
     * runtime check decides.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            return true;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionHelper.checkStoragePermission(this) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android 11+ without all-files access, a dialog hands OK to ManageStorageListener with 0
     * and Cancel with 1. On Android 6 to 10 it requests READ_EXTERNAL_STORAGE at runtime, and
     * below 6 it does nothing.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.file_manager_permissions_required)
                    .setPositiveButton(android.R.string.ok, new ManageStorageListener(this, 0))
                    .setNegativeButton(android.R.string.cancel, new ManageStorageListener(this, 1))
                    .show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper.requestStoragePermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        listView = findViewById(R.id.lvList);
        pathView = findViewById(R.id.tvPath);
        chooseButton = findViewById(R.id.btnChoose);
        // The extras must be present: requireNonNull throws when the activity was started without
        // them, and valueOf throws on an unknown document_type name.
        pickType = Objects.requireNonNull(getIntent().getExtras()).getString("type", "folder");
        String documentTypeStr = getIntent().getExtras().getString("document_type", DocumentType.RAW_FILES.name());
        documentType = DocumentType.valueOf(documentTypeStr);
        switch (documentType) {
            case RAW_FILES:
                // Without permission nothing is pushed here, so the list stays empty until a
                // permission callback pushes the start folder.
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                } else {
                    String path = getIntent().getStringExtra("path");
                    FileEntry initialPathDoc = FileEntry.fromFile(new File(path));
                    pushEntry(initialPathDoc);
                }
                break;
            case MEDIA_STORE:
                boolean hasMediaPermissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13+ any one of the three media permissions is enough; images
                    // granted with audio and video denied still opens the tree.
                    hasMediaPermissions = PermissionHelper.checkMediaImagesPermission(this) == PackageManager.PERMISSION_GRANTED ||
                            PermissionHelper.checkMediaAudioPermission(this) == PackageManager.PERMISSION_GRANTED ||
                            PermissionHelper.checkMediaVideoPermission(this) == PackageManager.PERMISSION_GRANTED;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasMediaPermissions = PermissionHelper.checkStoragePermission(this) == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasMediaPermissions = true;
                }
                if (!hasMediaPermissions) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PermissionHelper.requestMediaPermission(this,
                                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO});
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (PermissionHelper.checkStoragePermission(this) != PackageManager.PERMISSION_GRANTED) {
                            List<String> permissions = new ArrayList<>();
                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            PermissionHelper.requestStoragePermission(this, permissions.toArray(new String[0]));
                        }
                    }
                } else {
                    MediaStoreFile fakeMediaStoreRootDocFile = new MediaStoreFile(
                            this,
                            null,
                            Uri.parse("mediastore://"),
                            "MediaStore",
                            "/");
                    pushEntry(fakeMediaStoreRootDocFile);
                }
                break;
        }
        listView.setOnItemClickListener(this);
        // The path label gets its click handler only when browsing local files.
        if (documentType == DocumentType.RAW_FILES) {
            pathView.setOnClickListener(new PickerMenuListener(this, 0));
        }
        if ("folder".equals(pickType)) {
            chooseButton.setOnClickListener(new PickerMenuListener(this, 1));
        } else {
            chooseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Relies on each row view being a FileItemView. A tapped folder opens in place, while a
        // tapped file is returned only in "file" mode.
        FileEntry selected = ((FileItemView) view).file;
        if (selected.isDirectory()) {
            pushEntry(selected);
        } else if ("file".equals(pickType)) {
            Intent data = new Intent();
            data.putExtra("path", selected.getUriString());
            // The entry's URI string is returned under the "path" extra, not a plain file path.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage access is rechecked through hasStoragePermission; the media permissions asked
        // from Android 13 come back granted in grantResults.
        if (requestCode == 1 && (hasStoragePermission() || documentType == DocumentType.MEDIA_STORE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Loads the same start location that onCreate would have loaded if permission had been
            // present.
            if (documentType == DocumentType.RAW_FILES) {
                String path = getIntent().getStringExtra("path");
                pushEntry(FileEntry.fromFile(new File(path)));
            } else if (documentType == DocumentType.MEDIA_STORE) {
                MediaStoreFile fakeMediaStoreRootDocFile = new MediaStoreFile(
                        this,
                        null,
                        Uri.parse("mediastore://"),
                        "MediaStore",
                        "/");
                pushEntry(fakeMediaStoreRootDocFile);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, all-files access on Android 11+ loads the start folder. Without that
        // access, the picker closes with an error toast and RESULT_CANCELED.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                if (hasStoragePermission()) {
                    String path = getIntent().getStringExtra("path");
                    pushEntry(FileEntry.fromFile(new File(path)));
                    // Simulates a tap on the path label, which runs the PickerMenuListener set up
                    // in onCreate.
                    pathView.callOnClick();
                } else {
                    requestStoragePermission();
                }
            } else {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With more than one folder open, back returns to the previous one, so history [root, a,
        // b] becomes [root, a] and shows a. With one folder or none, back leaves the activity.
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            FileEntry last = history.get(history.size() - 1);
            adapter.setEntry(last);
            adapter.notifyDataSetChanged();
            showPath(last);
        } else {
            super.onBackPressed();
        }
    }

    public enum DocumentType {
        RAW_FILES,
        MEDIA_STORE
    }
}
