/*
 * Checks the cache's bookkeeping under Robolectric: that a partial file's name parses back to its
 * key and position, how CachedContent counts cached bytes over adjoining spans and gaps, and that
 * CachedContentIndex writes lengths and tracks to its file and refuses that file once one byte has
 * changed. The span helper at the end makes a file of the wanted size in the temporary folder and
 * reads it back as a span, so each span's length is taken from the file alone.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solritra.murglar.common.library.FakeTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheIndexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void partialFileNameParsesBackInAnyLocale() {
        Locale locale = Locale.getDefault();
        // Persian formats digits with non-ASCII numerals, so a name written with default-locale
        // formatting would not parse back; the old default is restored in finally so later tests
        // run in it.
        Locale.setDefault(new Locale("fa"));
        try {
            // The key keeps its '-' and '_' through the name, and the position 4096 must come back
            // as a number.
            File file = PartialCacheSpan.getPartialFile(folder.getRoot(), "A - B", "vk-1_2", 4096);
            PartialCacheSpan span = PartialCacheSpan.fromPartialFile(file);
            assertNotNull(span);
            assertEquals("vk-1_2", span.key);
            assertEquals(4096, span.position);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cachedBytesFollowContiguousSpansAndHoles() throws Exception {
        // Content with id 1, key "k" and a known length of 40 bytes.
        CachedContent content = new CachedContent(1, "k", 40);
        content.addSpan(span("k", 0, 10));
        content.addSpan(span("k", 10, 10));
        content.addSpan(span("k", 30, 10));

        // From 0 the spans 0–10 and 10–20 join, giving 20 bytes; from 20 nothing is cached until
        // 30, and the result -10 is that gap's length as a negative number.
        assertEquals(20, content.getCachedBytes(0, 100));
        assertEquals(-10, content.getCachedBytes(20, 100));
        assertFalse(content.isFullyCached());

        // Filling 20–30 covers 0–40, the whole known length.
        content.addSpan(span("k", 20, 10));
        assertTrue(content.isFullyCached());
    }

    @Test
    public void indexKeepsLengthsAndTracksAndRejectsACorruptFile() throws Exception {
        CachedContentIndex index = new CachedContentIndex(folder.getRoot());
        // There is no index file yet, so initialize reports false.
        assertFalse(index.initialize());
        index.setContentLength("local-7", 1234, new FakeTrack("7", "Title", "Artist", "u"));
        index.store();

        CachedContentIndex reloaded = new CachedContentIndex(folder.getRoot());
        assertTrue(reloaded.initialize());
        assertEquals(1234, reloaded.getContentLength("local-7"));
        // The stored track comes back with its tag built as "Artist - Title".
        assertEquals("Artist - Title", reloaded.getTrack("local-7").getTag());

        // Flips the lowest bit of the file's last byte; the reloaded index must reject the file
        // and know no length, answering -1.
        File file = new File(folder.getRoot(), "cached_content_index.mrg");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(file.length() - 1);
            int last = raf.read();
            raf.seek(file.length() - 1);
            raf.write(last ^ 1);
        }
        CachedContentIndex corrupt = new CachedContentIndex(folder.getRoot());
        assertFalse(corrupt.initialize());
        assertEquals(-1, corrupt.getContentLength("local-7"));
    }

    private PartialCacheSpan span(String key, long position, long length) throws Exception {
        File file = PartialCacheSpan.getPartialFile(folder.getRoot(), "x", key, position);
        // The partial file's folder is created first, since opening the file for writing needs it.
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return PartialCacheSpan.fromPartialFile(file);
    }
}
