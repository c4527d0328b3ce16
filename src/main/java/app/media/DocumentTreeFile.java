/*
 * Represents one document of a Storage Access Framework tree as a FileEntry. It addresses the
 * document by its URI and does every read and change through the ContentResolver and
 * DocumentsContract. Name, MIME type, modification time and size sit in nullable fields. listFiles
 * fills them from a single child query; otherwise each getter fills its field on first use with
 * one MediaQueries lookup and then returns the cached value. An entry is a directory only when its
 * MIME type equals the document directory type, so copy, move and content-type logic all depend on
 * getMimeType.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.files.FileEntry;
import app.util.HttpDates;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class DocumentTreeFile extends FileEntry {
	@NonNull
	public final Context context;
	public @NonNull Uri uri;

	/**
	 * Null means not yet loaded: getName, getMimeType, getLastModified and getSize each query the
	 * provider once and keep the result.
	 */
	public String name;
	public String mimeType;
	public Long lastModified;
	public Long size;

	public DocumentTreeFile(@NonNull FileEntry parent, @NonNull Context context, @NonNull Uri uri) {
		super(parent);
		this.context = context;
		this.uri = uri;
	}

	public DocumentTreeFile(
		@NonNull FileEntry parent,
		@NonNull Context context,
		@NonNull Uri uri,
		@NonNull String name,
		@NonNull String mimeType,
		long lastModified,
		long size) {
		super(parent);
		this.context = context;
		this.uri = uri;
		this.name = name;
		this.mimeType = mimeType;
		this.lastModified = lastModified;
		this.size = size;
	}

	/**
	 * Asks the provider to create a child of the directory document self and returns the new
	 * document's URI, or null when the call throws. createChildDirectory and createFile both go
	 * through it.
	 */
	public static Uri createDocument(final Context context, final Uri self, final String mimeType, final String displayName) {
		String name = displayName;
		// The extension is removed only from a file's name, and only when the last dot is neither
		// first nor last. For example, "report.pdf" is sent as "report", while ".profile", "a." and
		// a directory "v1.2" are sent unchanged.
		int index = name.lastIndexOf(".");
		if (index > 0 && index < name.length() - 1 && !Document.MIME_TYPE_DIR.equals(mimeType)) {
			name = name.substring(0, index);
		}
		try {
			return DocumentsContract.createDocument(context.getContentResolver(),
				self, mimeType, name);
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Copies into destination under this entry's name, reusing a same-named child there if one
	 * exists. A directory is copied recursively, and every child is tried even after a failure
	 * because results are ANDed, so true means all of them succeeded. A file's bytes overwrite the
	 * reused or newly created target. A target that is a directory, or any stream error, gives
	 * false.
	 */
	@Override
	public boolean copyTo(@NonNull FileEntry destination) {
		FileEntry to;
		FileEntry toChild = destination.findChild(getName());
		if (isDirectory()) {
			to = toChild == null ? destination.createChildDirectory(getName()) : toChild;
			// A same-named file already in the destination blocks a directory copy.
			if (to == null || !to.isDirectory()) return false;
			boolean allSuccess = true;
			for (final FileEntry from : listFiles()) {
				allSuccess &= from.copyTo(to);
			}
			return allSuccess;
		} else {
			ContentResolver resolver = context.getContentResolver();
			FileEntry toChild2 = toChild == null ? destination.createFile(getContentType(), getName()) : toChild;
			if (toChild2 == null || toChild2.isDirectory()) return false;
			try (
				InputStream in = new BufferedInputStream(
					resolver.openInputStream(Uri.parse(uri.toString())));
				OutputStream out = new BufferedOutputStream(
					resolver.openOutputStream(Uri.parse(toChild2.getUriString())))) {
				HttpDates.copy(in, out);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public FileEntry createChildDirectory(@NonNull String name) {
		Uri uri2 = createDocument(context, uri, Document.MIME_TYPE_DIR, name);
		if (uri2 != null) {
			return new DocumentTreeFile(this, context, uri2);
		}
		return null;
	}

	@Override
	public FileEntry createFile(@NonNull String mimeType, @NonNull String name) {
		Uri uri2 = createDocument(this.context, this.uri, mimeType, name);
		if (uri2 != null)
			return new DocumentTreeFile(this, this.context, uri2);
		return null;
	}

	@Override
	public boolean delete() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * True when querying the document URI yields at least one row; any failure is logged and
	 * reported as false.
	 */
	@Override
	public boolean exists() {
		ContentResolver resolver = context.getContentResolver();
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[]{"document_id"}, null, null, null);
			if (cursor.getCount() > 0) {
				exists = true;
			}
		} catch (Exception e) {
			MediaQueries.logger.logWarning("Failed query: " + e);
		} finally {
			MediaQueries.closeQuietly(cursor);
		}
		return exists;
	}

	@NonNull
	@Override
	public String getName() {
		if (name == null) name = MediaQueries.queryString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
		return name;
	}

	/**
	 * Directories report null, files their MIME type.
	 */
	@Override
	public String getContentType() {
		final String mimeType = getMimeType();
		return Document.MIME_TYPE_DIR.equals(mimeType) ? null : mimeType;
	}

	@NonNull
	@Override
	public String getUriString() {
		return uri.toString();
	}

	@Override
	public boolean isDirectory() {
		return Document.MIME_TYPE_DIR.equals(getMimeType());
	}

	@Override
	public long getLastModified() {
		if (lastModified == null) {
			lastModified = MediaQueries.queryLong(context, uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
		}
		return lastModified;
	}

	@Override
	public long getSize() {
		if (size == null) {
			size = MediaQueries.queryLong(context, uri, DocumentsContract.Document.COLUMN_SIZE);
		}
		return size;
	}

	/**
	 * Lists children with one query on the tree's child-documents URI, built from this document's
	 * ID, so each child arrives with name, type, modified time and size already set. Column
	 * indices 0 to 4 follow the projection order. On an error the trace is printed and the entries
	 * read before it are still returned, possibly none.
	 */
	@Override
	public FileEntry[] listFiles() {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(this.uri, DocumentsContract.getDocumentId(this.uri));
		ArrayList<FileEntry> entries = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, new String[]{"document_id", "_display_name", "mime_type", "last_modified", "_size"}, null, null, null);
			while (cursor.moveToNext()) {
				String documentId = cursor.getString(0);
				String displayName = cursor.getString(1);
				String childMimeType = cursor.getString(2);
				entries.add(new DocumentTreeFile(
					this,
					context,
					DocumentsContract.buildDocumentUriUsingTree(this.uri, documentId),
					displayName,
					childMimeType,
					cursor.getLong(3),
					cursor.getLong(4)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (RuntimeException runtimeException) {
					throw runtimeException;
				} catch (Exception ignored) {
				}
			}
		}
		return entries.toArray(new FileEntry[0]);
	}

	/**
	 * Moves this document under parent within the tree. A same-named directory there makes the
	 * move fail. A same-named file is deleted first when this entry is a file with a non-empty
	 * MIME type, and a failed delete aborts. moveDocument needs API 24, so older systems always
	 * return false. The source parent URI comes from this entry's own parent.
	 */
	@Override
	public boolean moveTo(@NonNull FileEntry parent) {
		ContentResolver contentResolver = context.getContentResolver();
		FileEntry toChild = parent.findChild(getName());
		if (toChild != null) {
			if (toChild.isDirectory()) return false;
			String mimeType = getMimeType();
			if (!Document.MIME_TYPE_DIR.equals(mimeType) && !TextUtils.isEmpty(mimeType) && !toChild.delete()) return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				return DocumentsContract.moveDocument(contentResolver, uri, Uri.parse(this.parent.getUriString()), Uri.parse(parent.getUriString())) != null;
			} catch (FileNotFoundException ignored) {
			}
		}
		return false;
	}

	@NonNull
	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		return this.context.getContentResolver().openInputStream(this.uri);
	}

	/**
	 * On success the provider returns a URI that replaces uri, so later calls address the renamed
	 * document.
	 */
	@Override
	public boolean rename(@NonNull String name) {
		try {
			Uri renamedUri = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
			if (renamedUri != null) {
				uri = renamedUri;
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	@Override
	public boolean setLastModified(long millis) {
		// The modification time is left unchanged
		return true;
	}

	public String getMimeType() {
		if (mimeType == null) {
			mimeType = MediaQueries.queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
		}
		return mimeType;
	}
}
