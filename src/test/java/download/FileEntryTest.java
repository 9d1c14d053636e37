package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import testsupport.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class FileEntryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the same walk as the workers do: collect, create a folder, write a file, rename, delete. */
    private void exerciseTree(FileEntry root, File folder) throws Exception {
        new File(folder, "a").mkdir();
        Files.write(new File(folder, "a/one.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "top.txt").toPath(), "22".getBytes(StandardCharsets.UTF_8));

        assertTrue(root.exists());
        assertTrue(root.isDirectory());
        assertEquals(2, root.listFiles().length);

        HashMap tree = root.collectTree("/");
        assertEquals(new TreeSet<>(Arrays.asList("/", "/a", "/a/one.txt", "/top.txt")), new TreeSet<>(tree.keySet()));
        FileEntry top = (FileEntry) tree.get("/top.txt");
        assertEquals(2, top.length());
        assertEquals("top.txt", top.getName());
        assertFalse(top.isDirectory());
        // Entries that listFiles gives can be written, for documents too
        for (FileEntry listed : root.listFiles()) {
            if (!listed.isDirectory()) {
                try (OutputStream out = listed.openOutputStream()) {
                    out.write("333".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        assertEquals(3, new File(folder, "top.txt").length());

        FileEntry child = root.getChild("/", "b");
        assertEquals("/b", child.getFullPath());
        assertTrue(new File(folder, "b").isDirectory());

        FileEntry partial = new FileEntry(context, child, "/b/new.txt.part");
        try (OutputStream out = partial.openOutputStream()) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(partial.renameTo(new FileEntry(context, child, "/b/new.txt")));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "b/new.txt").toPath()));
        assertFalse(new File(folder, "b/new.txt.part").exists());

        assertTrue(top.delete());
        assertFalse(new File(folder, "top.txt").exists());
    }

    @Test
    public void localFolderTreeIsWalkedWrittenAndPruned() throws Exception {
        File folder = temp.newFolder("local");
        exerciseTree(new FileEntry(folder.getAbsolutePath()), folder);
    }

    @Test
    public void documentTreeIsWalkedWrittenAndPruned() throws Exception {
        File folder = temp.newFolder("tree");
        Uri treeUri = FolderDocumentsProvider.install(folder);
        exerciseTree(new FileEntry(context, treeUri), folder);
    }

    @Test
    public void missingLocalFolderDoesNotExistAndChildPathsJoinAsGiven() {
        File folder = new File(temp.getRoot(), "missing");
        FileEntry entry = new FileEntry(folder);
        assertFalse(entry.exists());
        assertEquals(folder.getAbsolutePath(), entry.getFullPath());

        FileEntry child = new FileEntry(temp.getRoot()).getChild("/base/", "made");
        assertEquals("/base/made", child.getFullPath());
        assertTrue(new File(temp.getRoot(), "made").isDirectory());
    }

    @Test
    public void localEntriesSayWhatFailedAndKeepTheirPaths() throws Exception {
        File plain = temp.newFile("plain.txt");
        // A listing that fails, as of a file, is empty
        assertEquals(0, new FileEntry(plain).listFiles().length);

        FileEntry made = new FileEntry(context, new FileEntry(temp.getRoot()), "/x/clip.mp4");
        assertEquals(new File(temp.getRoot(), "clip.mp4").getAbsolutePath(), made.toString());

        assertFalse(made.renameTo(new FileEntry(new File(temp.getRoot(), "other.mp4"))));
        FileEntry renamed = new FileEntry(plain);
        assertTrue(renamed.renameTo(new FileEntry(new File(temp.getRoot(), "moved.txt"))));
        assertEquals(new File(temp.getRoot(), "moved.txt").getAbsolutePath(), renamed.toString());
        assertTrue(renamed.exists());
    }
}
