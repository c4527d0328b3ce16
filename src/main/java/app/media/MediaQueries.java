/*
 * Reads one column from the first row that a content URI returns, through the context's
 * ContentResolver, as a long or as a string. Failures are logged and the cursor is closed on every
 * path.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.server.DirectoryListingHandler;
import app.util.HttpDates;

public abstract class MediaQueries {

    /**
     * Shared warning logger for both query helpers, created once in the static block.
     */
    public static final DirectoryListingHandler logger;

    static {
        logger = HttpDates.loggers.getLogger(MediaQueries.class.getSimpleName());
    }

    /**
     * Does nothing for a null cursor. Runtime exceptions from close propagate; checked ones are
     * dropped.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Returns the column of the first row. No row, a null value, a null cursor or any failure all
     * give 0, the same as a stored zero.
     */
    public static long queryLong(Context context, Uri uri, String column) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only the requested column is projected, so index 0 is that column. No selection or
            // sort order is passed, so the first row is whatever the provider returns first.
            cursor = contentResolver.query(uri, new String[]{column}, null, null, null);
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return 0L;
            }
            return cursor.getLong(0);
        } catch (Exception e) {
            logger.logWarning("Failed query: " + e);
            return 0L;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Like queryLong, but gives null instead of 0 for no row, a null value, a null cursor or a
     * failure, so callers cannot tell these cases apart.
     */
    public static String queryString(Context context, Uri uri, String column) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{column}, null, null, null);
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getString(0);
        } catch (Exception e) {
            logger.logWarning("Failed query: " + e);
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }
}
