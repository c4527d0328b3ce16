/*
 * Presents MediaStore's external Files collection as a FileEntry tree. Files are real rows,
 * addressed by content URIs and placed by their RELATIVE_PATH column. Directories have no rows;
 * they are entries whose URI carries the "mediastore" scheme, found by grouping the RELATIVE_PATH
 * values of files beneath them. Directories created here live only in the shared childNames map,
 * so createChildDirectory, listFiles and delete all read or update it. Copying, moving and
 * creating files write rows whose RELATIVE_PATH comes from a destination's path field.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import app.compat.NotificationHelper;
import app.files.FileEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class MediaStoreFile extends FileEntry {
	/**
	 * Shared by all instances and guarded by synchronizing on itself. It maps a directory path
	 * such as "Download" to the names of child directories created in memory, which listFiles
	 * shows even when no file row lies under them.
	 */
	public static final HashMap<String, List<String>> childNames = new HashMap<>();

	@NonNull
	public final Context context;
	@NonNull
	public final Uri uri;
	@NonNull
	public final String name;
	/**
	 * For a directory, a path without a trailing slash such as "Download/New"; for a listed or
	 * created file, the RELATIVE_PATH read back from its row.
	 */
	@NonNull
	public final String path;

	public String mimeType;
	public long size;
	/**
	 * Milliseconds: listFiles and createFile multiply the stored DATE_MODIFIED seconds by 1000.
	 * This and size are reported as 0 for directories.
	 */
	public long lastModified;

	public MediaStoreFile(
		@NonNull Context context,
		@NonNull FileEntry parent,
		@NonNull Uri uri,
		@NonNull String name,
		@NonNull String path) {
		super(parent);
		this.context = context;
		this.uri = uri;
		this.name = name;
		this.path = path;
	}

	public MediaStoreFile(
		@NonNull Context context,
		@NonNull FileEntry parent,
		@NonNull Uri uri,
		@NonNull String name,
		String mimeType,
		long size,
		long lastModified,
		@NonNull String path) {
		super(parent);
		this.context = context;
		this.uri = uri;
		this.name = name;
		this.mimeType = mimeType;
		this.size = size;
		this.lastModified = lastModified;
		this.path = path;
	}

	/**
	 * Copies a file's bytes into a new row under destination's path; a directory returns false.
	 * destination must be a MediaStoreFile because its path is read through a cast.
	 */
	@Override
	public boolean copyTo(@NonNull FileEntry destination) {
		if (isDirectory()) {
			return false;
		}
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, ((MediaStoreFile) destination).path);

		// The row is inserted before any bytes are copied, and the stream below fills it. A copy
		// that fails removes the row again.
		Uri uri = cr.insert(MediaStore.Files.getContentUri("external"), values);
		if (uri == null) {
			return false;
		}

		try (InputStream in = cr.openInputStream(this.uri);
			 OutputStream out = cr.openOutputStream(uri)) {
			if (in == null || out == null) {
				cr.delete(uri, null, null);
				return false;
			}
			// Copies in 8192-byte chunks until read returns -1.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			cr.delete(uri, null, null);
			return false;
		}
	}

	/**
	 * Makes an in-memory child directory and inserts no row. It is allowed only inside a directory
	 * whose path plus a slash starts with "Download/" or "Documents/": "Download/a" passes, while
	 * "Downloads" becomes "Downloads/" and is refused. A name already recorded for this path
	 * returns null. Otherwise the name is added to childNames, and the new URI extends this one,
	 * so it keeps the directory scheme.
	 */
	@Override
	public FileEntry createChildDirectory(@NonNull String name) {
		if (isDirectory() && this.path != null && !this.path.isEmpty() && !this.path.equals("/")) {
			if (!(this.path + "/").startsWith("Download/") && !(this.path + "/").startsWith("Documents/")) {
				return null;
			}
			synchronized (childNames) {
				if (childNames.containsKey(this.path)) {
					List<String> children = childNames.get(this.path);
					assert children != null;
					if (children.contains(name)) {
						return null;
					}
					children.add(name);
				} else {
					List<String> children = new ArrayList<>();
					children.add(name);
					childNames.put(this.path, children);
				}
			}
			return new MediaStoreFile(
				this.context,
				this,
				Uri.withAppendedPath(this.uri, name),
				name,
				this.path + "/" + name);
		} else {
			return null;
		}
	}

	/**
	 * Inserts a row with name and mimeType under this directory's path, then queries the new URI
	 * so the returned entry holds the name, type, size, time and path MediaStore stored. Returns
	 * null at the root, for a file entry, or when the insert or read-back yields nothing.
	 */
	@Override
	public FileEntry createFile(@NonNull String mimeType, @NonNull String name) {
		if (!isDirectory() || this.path == null || this.path.isEmpty() || this.path.equals("/")) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, this.path);

		Uri contentUri = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = this.context.getContentResolver();
		Uri uri = resolver.insert(contentUri, values);

		if (uri != null) {
			String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				MediaStore.Files.FileColumns.MIME_TYPE,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.RELATIVE_PATH
			};
			try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
					String mimeTypeResult = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
					long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
					long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
					String relativePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH));
					return new MediaStoreFile(this.context, this, uri, fileName, mimeTypeResult, size, lastModified, relativePath);
				}
			}
		}
		return null;
	}

	@Override
	public boolean delete() {
		// A directory is deleted by removing every row whose RELATIVE_PATH begins with this path and
		// a slash, so nested directories go too and a sibling whose name starts with this one stays.
		if (isDirectory()) {
			ContentResolver resolver = this.context.getContentResolver();
			String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
			String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?";
			String[] selectionArgs = new String[]{this.path + "/%"};

			List<Uri> uris = new ArrayList<>();
			try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, null)) {
				if (cursor != null) {
					while (cursor.moveToNext()) {
						long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
						Uri deleteUri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), Long.toString(id));
						uris.add(deleteUri);
					}
				}
			}

			// IDs are gathered first and deleted after the cursor closes. Per-row results are not
			// checked, so a directory delete returns true.
			for (Uri deleteUri : uris) {
				resolver.delete(deleteUri, null, null);
			}

			// Drops this name from its parent's childNames list and removes the list once it is
			// empty; for "Download/New" the key is "Download". A top-level path has no slash and
			// leaves the map alone.
			int lastSlashIndex = this.path.lastIndexOf('/');
			if (lastSlashIndex != -1) {
				String parentPath = this.path.substring(0, lastSlashIndex);
				synchronized (childNames) {
					if (childNames.containsKey(parentPath)) {
						List<String> children = childNames.get(parentPath);
						assert children != null;
						children.remove(this.name);
						if (children.isEmpty()) {
							childNames.remove(parentPath);
						}
					}
				}
			}
			return true;
		} else {
			// A file counts as deleted when at least one row was removed.
			int deleted = this.context.getContentResolver().delete(this.uri, null, null);
			return deleted > 0;
		}
	}

	@Override
	public boolean exists() {
		if (isDirectory()) {
			return true;
		}
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
		try (Cursor cursor = resolver.query(this.uri, projection, null, null, null)) {
			return cursor != null && cursor.getCount() > 0;
		}
	}

	@NonNull
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Gives other's path relative to this directory after a leading slash is stripped from both
	 * and a trailing slash is added to this one. For "Download" and "Download/a/b" the result is
	 * "a/b". Returns null when this is a file, other is not a MediaStoreFile, or other lies
	 * outside.
	 */
	@Override
	public String relativePathTo(@NonNull FileEntry other) {
		if (this.isDirectory() && other instanceof MediaStoreFile) {
			String otherPath = ((MediaStoreFile) other).path;
			String currentPath = this.path;

			if (!currentPath.endsWith("/")) {
				currentPath += "/";
			}
			if (currentPath.startsWith("/")) {
				currentPath = currentPath.substring(1);
			}
			if (otherPath.startsWith("/")) {
				otherPath = otherPath.substring(1);
			}

			if (otherPath.startsWith(currentPath)) {
				return otherPath.substring(currentPath.length());
			}
		}
		return null;
	}

	@Override
	public String getContentType() {
		if (isDirectory()) {
			return "inode/directory";
		} else {
			return mimeType;
		}
	}

	@Override
	public String getUriString() {
		return uri.toString();
	}

	/**
	 * Files listed or created here get content URIs from the Files collection, so they never
	 * match.
	 */
	@Override
	public boolean isDirectory() {
		// Directory entries carry the "mediastore" scheme
		return Objects.equals(uri.getScheme(), "mediastore");
	}

	@Override
	public long getLastModified() {
		return isDirectory() ? 0 : lastModified;
	}

	@Override
	public long getSize() {
		return isDirectory() ? 0 : size;
	}

	/**
	 * Builds a directory's children in four passes: subdirectories found from distinct
	 * RELATIVE_PATH values, Download and Documents at the root, in-memory names from childNames,
	 * then the files stored directly here. directoryNames keeps the first three passes free of
	 * duplicates. A file entry returns null.
	 */
	@Override
	public FileEntry[] listFiles() {
		if (isDirectory()) {
			List<FileEntry> fileList = new ArrayList<>();
			Uri contentUri = MediaStore.Files.getContentUri("external");
			ContentResolver resolver = context.getContentResolver();
			String[] projection = new String[]{
				MediaStore.Files.FileColumns.RELATIVE_PATH,
			};

			// Fetch all relevant paths under the current directory
			Bundle state = new Bundle();
			// The relative path comes from the URI path without its leading slash; it is empty at
			// the root, where no filter is applied.
			String relativePath = this.uri.getPath() != null ? this.uri.getPath() : "";
			relativePath = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
			if (!relativePath.isEmpty()) {
				state.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?");
				String selection = relativePath + "/%";
				String path = selection.startsWith("/") ? selection.substring(1) : selection;
				state.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{path});
			}
			// Grouping and sorting by RELATIVE_PATH returns each distinct path once.
			state.putStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS, new String[]{MediaStore.Files.FileColumns.RELATIVE_PATH});
			state.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.RELATIVE_PATH});

			List<String> directoryNames = new ArrayList<>();
			try (Cursor pathCursor = NotificationHelper.queryResolver(resolver, contentUri, projection, state)) {
				if (pathCursor != null) {
					// Each path is split into segments, and the segment at this directory's depth
					// names a child. Inside "Download" (depth 1), "Download/a/b/" gives "a", while
					// "Download/" has one segment and adds nothing.
					String[] parts = relativePath.isEmpty() ? new String[0] : relativePath.split("/");
					int relativePathColumn = pathCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);

					while (pathCursor.moveToNext()) {
						String path = pathCursor.getString(relativePathColumn);
						if (path != null && !path.isEmpty()) {
							String[] segments = path.split("/");
							if (segments.length > parts.length) {
								String directoryName = segments[parts.length];
								if (!directoryNames.contains(directoryName)) {
									directoryNames.add(directoryName);
									fileList.add(new MediaStoreFile(
										this.context,
										this,
										Uri.withAppendedPath(this.uri, directoryName),
										directoryName,
										(relativePath.isEmpty() ? "" : relativePath + "/") + directoryName));
								}
							}
						}
					}
				}
			}

			// The root always offers Download and Documents, the two trees createChildDirectory
			// accepts, even when no file lies under them.
			if (this.path == null || this.path.isEmpty() || this.path.equals("/")) {
				if (!directoryNames.contains("Download")) {
					fileList.add(new MediaStoreFile(
						this.context,
						this,
						Uri.withAppendedPath(this.uri, "Download"),
						"Download",
						"Download"));
				}
				if (!directoryNames.contains("Documents")) {
					fileList.add(new MediaStoreFile(
						this.context,
						this,
						Uri.withAppendedPath(this.uri, "Documents"),
						"Documents",
						"Documents"));
				}
			}

			// Adds in-memory directories recorded under this relative path that no stored file has
			// revealed.
			synchronized (childNames) {
				if (childNames.containsKey(relativePath)) {
					List<String> children = childNames.get(relativePath);
					assert children != null;
					for (String child : children) {
						if (!directoryNames.contains(child)) {
							fileList.add(new MediaStoreFile(
								this.context,
								this,
								Uri.withAppendedPath(this.uri, child),
								child,
								relativePath + "/" + child));
						}
					}
				}
			}

			projection = new String[]{
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				MediaStore.Files.FileColumns.MIME_TYPE,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.RELATIVE_PATH
			};
			// Only rows whose RELATIVE_PATH equals this path plus a slash are direct children;
			// deeper files appeared above as subdirectories. Newest come first.
			String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " = ?";
			String[] selectionArgs = new String[]{relativePath + "/"};
			String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

			try (Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder)) {
				if (cursor != null) {
					int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
					int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
					int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
					int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
					int relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);

					while (cursor.moveToNext()) {
						long id = cursor.getLong(idColumn);
						Uri fileUri = Uri.withAppendedPath(contentUri, Long.toString(id));
						String name = cursor.getString(nameColumn);
						String mimeType = cursor.getString(mimeTypeColumn);
						long size = cursor.getLong(sizeColumn);
						long lastModified = cursor.getLong(dateModifiedColumn) * 1000;
						String relativePathFile = cursor.getString(relativePathColumn);
						fileList.add(new MediaStoreFile(this.context, this, fileUri, name, mimeType, size, lastModified, relativePathFile));
					}
				}
			}
			return fileList.toArray(new FileEntry[0]);
		} else {
			return null;
		}
	}

	/**
	 * Moves a file by rewriting its RELATIVE_PATH to parent's path; parent must be a
	 * MediaStoreFile because it is cast. Directories are refused, and true means at least one row
	 * changed.
	 */
	@Override
	public boolean moveTo(@NonNull FileEntry parent) {
		if (isDirectory()) {
			return false;
		}
		ContentResolver resolver = this.context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, ((MediaStoreFile) parent).path);
		int updated = resolver.update(this.uri, values, null, null);
		return updated > 0;
	}

	/**
	 * Directories have no content and throw IOException.
	 */
	@NonNull
	@Override
	public InputStream openInputStream() throws IOException {
		if (isDirectory()) {
			throw new IOException();
		}
		return this.context.getContentResolver().openInputStream(this.uri);
	}

	/**
	 * Renames a file by updating the DISPLAY_NAME of its row; directories have no row and return
	 * false.
	 */
	@Override
	public boolean rename(@NonNull String newName) {
		if (isDirectory()) {
			return false;
		}
		ContentResolver resolver = this.context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, newName);
		int updated = resolver.update(this.uri, values, null, null);
		return updated > 0;
	}

	@Override
	public boolean setLastModified(long lastModified) {
		// The modification time is left unchanged
		return true;
	}
}
