package com.solritra.murglar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands for the system's media provider (the host's part, which Robolectric lacks): at each query
 * it scans the device's external storage and public folders for MP3 files, as the media scanner does, into an audio
 * table filled from their ID3 tags, and runs the query on that table.
 */
public class DeviceMusic extends ContentProvider {

    public static void install() {
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
    }

    /** Copies the MP3 files of a folder into the device's Music folder; returns the copies' folder. */
    public static File copyFrom(File folder) throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        for (File file : folder.listFiles((dir, name) -> name.endsWith(".mp3"))) {
            Files.copy(file.toPath(), new File(music, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return music;
    }

    /** Puts a copy of an MP3 file at a path of the device's storage, tagged with a title, an artist and lyrics (or none). */
    public static File put(File source, String path, String title, String artist, String lyrics) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Mp3File mp3 = new Mp3File(source);
        ID3v2 tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum("Device");
        tag.setLyrics(lyrics);
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, track INTEGER, year INTEGER, duration INTEGER, "
                + "_data TEXT, date_modified INTEGER, album_id INTEGER, album TEXT, artist_id INTEGER, artist TEXT, "
                + "artist_key TEXT, is_music INTEGER)");
        File storage = Environment.getExternalStorageDirectory();
        scan(db, storage);
        // Robolectric keeps the public folders (Music, where Saver writes) apart from the storage root.
        File publicFolders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        if (!publicFolders.toPath().startsWith(storage.toPath())) {
            scan(db, publicFolders);
        }
        try (Cursor rows = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)) {
            MatrixCursor answer = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rows.getString(i);
                }
                answer.addRow(row);
            }
            return answer;
        } finally {
            db.close();
        }
    }

    private static void scan(SQLiteDatabase db, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(db, file);
            } else if (file.getName().endsWith(".mp3")) {
                try {
                    Mp3File mp3 = new Mp3File(file);
                    ID3v2 tag = mp3.getId3v2Tag();
                    String artist = tag != null && tag.getArtist() != null ? tag.getArtist() : "<unknown>";
                    String album = tag != null && tag.getAlbum() != null ? tag.getAlbum() : folder.getName();
                    ContentValues row = new ContentValues();
                    row.put("title", tag != null && tag.getTitle() != null ? tag.getTitle() : file.getName().replace(".mp3", ""));
                    row.put("track", tag != null && tag.getTrack() != null ? tag.getTrack() : "0");
                    row.put("year", tag != null && tag.getYear() != null ? tag.getYear() : "0");
                    row.put("duration", mp3.getLengthInMilliseconds());
                    row.put("_data", file.getAbsolutePath());
                    row.put("date_modified", file.lastModified() / 1000);
                    row.put("album_id", album.hashCode() & 0xffff);
                    row.put("album", album);
                    row.put("artist_id", artist.hashCode() & 0xffff);
                    row.put("artist", artist);
                    row.put("artist_key", artist.toLowerCase());
                    row.put("is_music", 1);
                    db.insert("audio", null, row);
                } catch (Exception e) {
                    // Not an audio file the scanner can read: left out, as the media scanner does.
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
