// Stands in for the device's MediaStore provider (authority "media"), covering only the
// MediaStore.Files collection content://media/external/file and its rows .../file/<id>.
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows live in an in-memory SQLite table; each row's bytes live in the file folder/<id>.
 * _size and date_modified (seconds, as in MediaStore) are refreshed from that file on every
 * query. relative_path is kept with a trailing "/", and a new or renamed row gets a free name
 * in its relative path ("a (1).txt") the way MediaStore does.
 */
public class MediaStoreProvider extends ContentProvider {
	public static final String AUTHORITY = "media";

	/** Where the bytes go; null means getFilesDir()/media. */
	public static volatile File folder;

	private static final String TABLE = "files";
	/**
	 * These six columns are the only ones accepted in projections, values, and sort or group
	 * columns; any other column name throws IllegalArgumentException. MediaStore accepts many
	 * more, such as _data, is_pending or date_added.
	 */
	private static final List<String> COLUMNS = Arrays.asList(
		FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.MIME_TYPE, FileColumns.SIZE,
		FileColumns.DATE_MODIFIED, FileColumns.RELATIVE_PATH);
	private static final Uri COLLECTION_URI = Uri.parse("content://" + AUTHORITY + "/external/file");
	private static final String DEFAULT_PATH = "Download/";
	private static final int COLLECTION = 1;
	private static final int ROW = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		matcher.addURI(AUTHORITY, "external/file", COLLECTION);
		matcher.addURI(AUTHORITY, "external/file/#", ROW);
		// Rows live in an in-memory database, so they are lost when this provider instance goes
		// away, while the files in the folder stay. MediaStore keeps its rows across processes.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
			+ " mime_type TEXT, _size INTEGER NOT NULL DEFAULT 0, date_modified INTEGER NOT NULL DEFAULT 0,"
			+ " relative_path TEXT)");
		return true;
	}

	private File base() {
		return MimeTable.folder(folder, getContext(), "media");
	}

	private File fileFor(long id) {
		return new File(base(), Long.toString(id));
	}

	private int match(Uri uri) {
		int code = matcher.match(uri);
		if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	private static void checkColumns(String[] columns) {
		if (columns == null) return;
		for (String column : columns) {
			if (!COLUMNS.contains(column)) throw new IllegalArgumentException("Invalid column " + column);
		}
	}

	/** As MediaStore keeps it: "Download" becomes "Download/", and no path means "Download/". */
	private static String relativePath(String path) {
		if (path == null || path.isEmpty()) return DEFAULT_PATH;
		return path.endsWith("/") ? path : path + "/";
	}

	/** Limits a selection to one row when the URI names one: "_id = ?" goes first. */
	private static String rowSelection(int code, String selection) {
		if (code != ROW) return selection;
		return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] rowArgs(Uri uri, int code, String[] selectionArgs) {
		if (code != ROW) return selectionArgs;
		List<String> args = new ArrayList<>();
		args.add(Long.toString(ContentUris.parseId(uri)));
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	/** The first of name, "name (1)", ... that no other row in this relative path uses. */
	private String freeName(String name, String relativePath, long exceptId) {
		for (int n = 0; ; n++) {
			String candidate = MimeTable.numbered(name, n);
			try (Cursor cursor = db.query(TABLE, new String[]{FileColumns._ID},
				"_display_name = ? AND relative_path = ? AND _id != ?",
				new String[]{candidate, relativePath, Long.toString(exceptId)}, null, null, null)) {
				if (cursor.getCount() == 0) return candidate;
			}
		}
	}

	/** Copies each row's file length and time into _size and date_modified. */
	private void refreshFromFiles() {
		List<Long> ids = new ArrayList<>();
		try (Cursor cursor = db.query(TABLE, new String[]{FileColumns._ID}, null, null, null, null, null)) {
			while (cursor.moveToNext()) ids.add(cursor.getLong(0));
		}
		for (long id : ids) {
			File file = fileFor(id);
			ContentValues values = new ContentValues();
			values.put(FileColumns.SIZE, file.length());
			values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
			db.update(TABLE, values, "_id = ?", new String[]{Long.toString(id)});
		}
	}

	private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
		String groupBy, String sortOrder) {
		int code = match(uri);
		checkColumns(projection);
		refreshFromFiles();
		return db.query(TABLE, projection, rowSelection(code, selection),
			rowArgs(uri, code, selectionArgs), groupBy, null, sortOrder);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return select(uri, projection, selection, selectionArgs, null, sortOrder);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
		// Only selection, sort and group arguments are read. Limit and offset, and MediaStore's
		// own arguments such as those that match pending or trashed items, are ignored. MediaStore
		// honours them.
		Bundle args = queryArgs != null ? queryArgs : Bundle.EMPTY;
		String sortOrder = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
		String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
		if (sortOrder == null && sortColumns != null) {
			checkColumns(sortColumns);
			boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, -1)
				== ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
			sortOrder = String.join(", ", sortColumns) + (descending ? " DESC" : "");
		}
		String groupBy = args.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY);
		String[] groupColumns = args.getStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS);
		if (groupBy == null && groupColumns != null) {
			checkColumns(groupColumns);
			groupBy = String.join(", ", groupColumns);
		}
		return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
			args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), groupBy, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		if (match(uri) == COLLECTION) return "vnd.android.cursor.dir/file";
		try (Cursor cursor = select(uri, new String[]{FileColumns.MIME_TYPE}, null, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != COLLECTION) throw new IllegalArgumentException("Insert needs the collection URI, not " + uri);
		ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
		checkColumns(row.keySet().toArray(new String[0]));
		row.remove(FileColumns._ID);
		String mimeType = row.getAsString(FileColumns.MIME_TYPE);
		String name = row.getAsString(FileColumns.DISPLAY_NAME);
		if (name == null || name.isEmpty()) name = Long.toString(System.currentTimeMillis());
		if (mimeType == null) {
			mimeType = MimeTable.mimeFor(name);
		} else {
			name = MimeTable.withExtension(name, mimeType);
		}
		String path = relativePath(row.getAsString(FileColumns.RELATIVE_PATH));
		row.put(FileColumns.MIME_TYPE, mimeType);
		row.put(FileColumns.RELATIVE_PATH, path);
		row.put(FileColumns.DISPLAY_NAME, freeName(name, path, -1));
		row.put(FileColumns.SIZE, 0L);
		row.put(FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		long id = db.insert(TABLE, null, row);
		if (id < 0) return null;
		try {
			// Creates the file, or empties one left under this id by an earlier provider.
			new FileOutputStream(fileFor(id)).close();
		} catch (IOException e) {
			db.delete(TABLE, "_id = ?", new String[]{Long.toString(id)});
			return null;
		}
		return ContentUris.withAppendedId(COLLECTION_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		ContentValues changes = new ContentValues(values);
		checkColumns(changes.keySet().toArray(new String[0]));
		changes.remove(FileColumns._ID);
		// Size and time follow the file, not the caller.
		changes.remove(FileColumns.SIZE);
		changes.remove(FileColumns.DATE_MODIFIED);
		if (changes.containsKey(FileColumns.RELATIVE_PATH)) {
			changes.put(FileColumns.RELATIVE_PATH, relativePath(changes.getAsString(FileColumns.RELATIVE_PATH)));
		}
		if (changes.size() == 0) return 0;
		List<Long> ids = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		try (Cursor cursor = db.query(TABLE, new String[]{FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.RELATIVE_PATH},
			rowSelection(code, selection), rowArgs(uri, code, selectionArgs), null, null, null)) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
				names.add(cursor.getString(1));
				paths.add(cursor.getString(2));
			}
		}
		for (int i = 0; i < ids.size(); i++) {
			ContentValues row = new ContentValues(changes);
			if (row.containsKey(FileColumns.DISPLAY_NAME) || row.containsKey(FileColumns.RELATIVE_PATH)) {
				String name = row.containsKey(FileColumns.DISPLAY_NAME) ? row.getAsString(FileColumns.DISPLAY_NAME) : names.get(i);
				String path = row.containsKey(FileColumns.RELATIVE_PATH) ? row.getAsString(FileColumns.RELATIVE_PATH) : paths.get(i);
				row.put(FileColumns.DISPLAY_NAME, freeName(name, path, ids.get(i)));
			}
			db.update(TABLE, row, "_id = ?", new String[]{Long.toString(ids.get(i))});
		}
		return ids.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		List<Long> ids = new ArrayList<>();
		try (Cursor cursor = db.query(TABLE, new String[]{FileColumns._ID},
			rowSelection(code, selection), rowArgs(uri, code, selectionArgs), null, null, null)) {
			while (cursor.moveToNext()) ids.add(cursor.getLong(0));
		}
		for (long id : ids) {
			db.delete(TABLE, "_id = ?", new String[]{Long.toString(id)});
			fileFor(id).delete();
		}
		return ids.size();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// No caller or permission check is made before opening the file. MediaStore limits access
		// to files owned by other apps.
		if (match(uri) != ROW) throw new FileNotFoundException("Not a row: " + uri);
		long id = ContentUris.parseId(uri);
		try (Cursor cursor = db.query(TABLE, new String[]{FileColumns._ID}, "_id = ?",
			new String[]{Long.toString(id)}, null, null, null)) {
			if (cursor.getCount() == 0) throw new FileNotFoundException("No row " + uri);
		}
		return ParcelFileDescriptor.open(fileFor(id), ParcelFileDescriptor.parseMode(mode));
	}
}
