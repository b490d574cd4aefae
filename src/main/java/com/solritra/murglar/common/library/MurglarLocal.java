/*
 * Reads music entries from the Android MediaStore on external storage and turns each row into a
 * TrackLocal. getAllTracks builds a cursor through makeSongCursor, which keeps only music with a
 * non-empty title, excludes path prefixes from BlacklistStore and sorts by artist_key. getSongs
 * then walks the cursor and closes it. The callback runs synchronously on the caller's thread.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.function.BiConsumer;
import com.solritra.murglar.common.utils.player.BlacklistStore;

import java.util.ArrayList;
import java.util.List;

public class MurglarLocal {

    public static void getAllTracks(@NonNull Context context, BiConsumer<Exception, List<TrackLocal>> callback) {
        // The error argument is always null; if the query throws SecurityException the cursor is
        // null, so the callback receives an empty list instead.
        callback.accept(null, getSongs(makeSongCursor(context, null, null)));
    }

    @NonNull
    private static ArrayList<TrackLocal> getSongs(@Nullable Cursor cursor) {
        ArrayList<TrackLocal> arrayList = new ArrayList<>();
        // moveToFirst returns false for an empty cursor, so no rows are read and an empty list
        // comes back.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                arrayList.add(getSongFromCursorImpl(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }

    @NonNull
    private static TrackLocal getSongFromCursorImpl(@NonNull Cursor cursor) {
        // Column indexes follow the order of songColumns; the integer _id is turned into a String
        // id.
        String id = String.valueOf(cursor.getInt(0));
        String name = cursor.getString(1);
        int trackNumber = cursor.getInt(2);
        int year = cursor.getInt(3);
        long duration = cursor.getLong(4);
        String data = cursor.getString(5);
        // date_modified is read but not used
        cursor.getLong(6);
        int albumId = cursor.getInt(7);
        String albumName = cursor.getString(8);
        int artistId = cursor.getInt(9);
        String artistName = cursor.getString(10);

        return new TrackLocal(name, artistName, duration, id, trackNumber, year, albumId, albumName, artistId, data);
    }

    /**
     * The order here fixes the indexes read in getSongFromCursorImpl, so reordering or inserting a
     * column breaks that mapping.
     */
    protected static final String[] songColumns = new String[]{
            "_id", "title", "track", "year", "duration", "_data", "date_modified", "album_id", "album", "artist_id", "artist"
    };

    @Nullable
    private static Cursor makeSongCursor(@NonNull Context context, @Nullable String selection, String[] selectionArgs) {
        return makeSongCursor(context, selection, selectionArgs, "artist_key");
    }

    @Nullable
    private static Cursor makeSongCursor(@NonNull Context context, @Nullable String selection, String[] selectionArgs, String sortOrder) {
        // A caller selection is ANDed after the base music filter; a null or blank one leaves only
        // the base filter.
        if (selection != null && !selection.trim().isEmpty())
            selection = "is_music=1 AND title != '' AND " + selection;
        else
            selection = "is_music=1 AND title != ''";

        ArrayList<String> blackList = BlacklistStore.getInstance(context).getPaths();
        if (!blackList.isEmpty()) {
            // With two blacklisted paths the selection ends with "_data NOT LIKE ? AND _data NOT
            // LIKE ?", and the arguments gain "path1%" and "path2%".
            selection = generateBlacklistSelection(selection, blackList.size());
            selectionArgs = addBlacklistSelectionValues(selectionArgs, blackList);
        }

        try {
            // A SecurityException from the resolver is swallowed and reported as a null cursor.
            return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songColumns, selection, selectionArgs, sortOrder);
        } catch (SecurityException ignored) {
        }
        return null;
    }

    private static String generateBlacklistSelection(String selection, int blacklistSize) {
        if (selection != null && !selection.trim().isEmpty()) {
            selection = selection + " AND ";
        } else {
            selection = "";
        }

        selection = selection + MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ?";

        // The first placeholder is added above, so blacklistSize - 1 more are appended; a size of
        // 3 gives three NOT LIKE clauses.
        for (int i = 0; i < blacklistSize - 1; i++) {
            selection = selection + " AND " + MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ?";
        }

        return selection;
    }

    private static String[] addBlacklistSelectionValues(String[] selectionValues, ArrayList<String> blackList) {
        if (selectionValues == null)
            selectionValues = new String[0];

        // Caller arguments come first and blacklist values after them, matching the placeholders,
        // which sit at the end of the selection. The trailing % makes each path match as a prefix.
        String[] newSelectionValues = new String[selectionValues.length + blackList.size()];
        System.arraycopy(selectionValues, 0, newSelectionValues, 0, selectionValues.length);
        for (int i = selectionValues.length; i < newSelectionValues.length; i++) {
            newSelectionValues[i] = blackList.get(i - selectionValues.length) + "%";
        }

        return newSelectionValues;
    }
}
