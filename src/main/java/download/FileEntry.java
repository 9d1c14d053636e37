/*
 * Wraps either a local java.io.File or a Storage Access Framework DocumentFile behind one API;
 * whether file is set chooses the branch in each operation. Besides the real location, an entry
 * can carry a logical path relative to a sync root, which getChild, listFiles and collectTree set
 * and which getName and getFullPath prefer. collectTree walks a folder depth-first into a map from
 * relative path to entry. Document entries keep a weak context, which writing needs through the
 * content resolver.
 */
package download;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class FileEntry {
    /**
     * Non-null marks a local entry.
     */
    private File file;
    private DocumentFile documentFile;
    private Uri uri;
    /**
     * Set only for local entries.
     */
    private String absolutePath;
    /**
     * The logical relative path; when it is set, getName and getFullPath read it first.
     */
    private String path;
    /**
     * Held weakly so an entry does not keep a context alive. openOutputStream needs it to still
     * be reachable.
     */
    private WeakReference<Context> context;

    /**
     * Every public operation branches on this test.
     */
    private boolean hasFile() {
        return(file != null);
    }

    public FileEntry(File fileArg) {
        uri = null;
        documentFile = null;
        absolutePath = fileArg.getAbsolutePath();
        file = fileArg;
    }

    /**
     * No context is set here; getChild and listFiles copy the parent's context afterwards.
     */
    public FileEntry(DocumentFile file) {
        uri = file.getUri();
        documentFile = file;
    }

    /**
     * The string is used as a local path.
     */
    public FileEntry(String url) {
        uri = null;
        documentFile = null;
        absolutePath = url;
        file = new File(url);
    }

    /**
     * Expects a tree uri; if fromTreeUri throws, documentFile stays null.
     */
    public FileEntry(Context ctx, Uri url) {
        context = new WeakReference<Context>(ctx);
        uri = url;
        file = null;
        try {
            documentFile = DocumentFile.fromTreeUri(ctx, uri);
        } catch (Exception e) {

        }
    }

    /**
     * For a local parent only the File object is made, under the parent, named by the last segment
     * of filePath; nothing is created on disk. For a document parent a file is created with the
     * mime type from the extension: "photos/a.jpg" makes "a.jpg" as image/jpeg. If createFile
     * returns null, uri stays null.
     */
    public FileEntry(Context ctx, FileEntry parent, String filePath) {
        File newFile;
        context = new WeakReference<Context>(ctx);
        path = filePath;
        File pathFile = new File(filePath);
        String filename = pathFile.getName();

        if (parent.hasFile()) {
            newFile = new File(parent.getFile(), filename);
            absolutePath = newFile.getAbsolutePath();
            file = newFile;
            documentFile = null;
        } else {
            try {
                URL url = pathFile.toURL();
                String mime = LogFormatter.getMimeType(url.toString());

                documentFile = parent.getDocumentFile().createFile(mime, filename);

                if (documentFile != null) {
                    uri = documentFile.getUri();
                }

                path = filePath;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    private DocumentFile getDocumentFile() {
        return(documentFile);
    }

    private void setPath(String path) {
        this.path = path;
    }

    private String decodeUrl(String url) {
        String decodedString = null;
        try {
            decodedString = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {}
        // Null when decoding fails.
        return(decodedString);
    }

    public boolean canRead() {
        if (hasFile()) {
            return (file.canRead());
        } else {
            return (documentFile.canRead());
        }
    }

    public boolean canWrite() {
        if (hasFile()) {
            return (file.canWrite());
        } else {
            return (documentFile.canWrite());
        }
    }

    /**
     * parentPath and subdir are joined as they are, so parentPath should end with a separator. For
     * a local entry the directory is created if missing. For a document entry the directory is
     * created, and this returns null when that fails.
     */
    public FileEntry getChild(String parentPath, String subdir) {
        if (hasFile()) {
            File newFile = new File(getFile(), subdir);
            FileEntry newFileEntry = new FileEntry(newFile);
            newFileEntry.createDirectory();
            newFileEntry.setPath(parentPath + subdir);

            return(newFileEntry);
        }
        else {
            DocumentFile childFile = getDocumentFile().createDirectory(subdir);
            if (childFile != null) {
                FileEntry entry = new FileEntry(childFile);
                entry.setPath(parentPath + subdir);
                entry.context = context;
                return (entry);
            }
            else {
                return(null);
            }
        }
    }

    public boolean delete() {
        if (hasFile()) {
            return file.delete();
        } else {
            return documentFile.delete();
        }
    }

    public boolean exists() {
        if (hasFile()) {
            return file.exists();
        } else {
            boolean exist = documentFile.exists();
            if (!exist) {
                Log.i("Moose", "on the loose");
            }
            return (exist);
        }
    }

    /**
     * For a document entry this is the decoded uri string from toString.
     */
    public String getPath() {
        if (hasFile()) {
            return file.getAbsolutePath();
        } else {
            return toString();
        }
    }

    public File getFile() {
        return (file);
    }

    /**
     * A local file is truncated when it already exists. A document entry needs its context to
     * still be reachable.
     */
    public OutputStream openOutputStream() throws FileNotFoundException {
        if (hasFile()) {
            return (new FileOutputStream(file));
        } else {
            ContentResolver resolver = context.get().getContentResolver();
            return(resolver.openOutputStream(documentFile.getUri()));
        }
    }

    /**
     * Without a logical path, a local entry uses absolutePath and a document entry uses the uri's
     * last segment.
     */
    public String getName() {
        if (path != null) {
            File pfile = new File(path);
            return(pfile.getName());
        }

        if (hasFile()) {
            File pfile = new File(absolutePath);
            return(pfile.getName());
        } else {
            return(uri.getLastPathSegment());
        }
    }

    /**
     * Same order as getName: path, then absolutePath, then the uri's path.
     */
    public String getFullPath() {
        if (path != null) {
            return(path);
        }

        if (hasFile()) {
            return (absolutePath);
        } else {
            return(uri.getPath());
        }
    }

    public boolean isDirectory() {
        if (hasFile()) {
            return (file.isDirectory());
        } else {
            return (documentFile.isDirectory());
        }
    }

    public long lastModified() {
        if (hasFile()) {
            return (file.lastModified());
        } else {
            return (documentFile.lastModified());
        }
    }

    public long length() {
        if (hasFile()) {
            return (file.length());
        } else {
            return (documentFile.length());
        }
    }

    public FileEntry[] listFiles() {
        if (hasFile()) {
            FileEntry[] fileEntries;
            File[] files = file.listFiles();
            // An unreadable folder lists as empty, as a document folder does.
            if (files == null) {
                files = new File[0];
            }
            fileEntries = new FileEntry[files.length];
            int entryIndex = 0;

            for (File file : files) {
                FileEntry entry = new FileEntry(file);
                // Each child's path gets a trailing separator, even for files: "docs/" plus
                // "a.txt" gives "docs/a.txt/".
                entry.setPath(getFullPath() + file.getName() + java.io.File.separator);
                fileEntries[entryIndex] = entry;
                entryIndex++;

            }
            return (fileEntries);
        } else {
            FileEntry[] fileEntries;
            DocumentFile[] files = documentFile.listFiles();
            fileEntries = new FileEntry[files.length];
            int entryIndex = 0;

            for (DocumentFile file : files) {
                FileEntry entry = new FileEntry(file);
                entry.setPath(getFullPath() + file.getName() + java.io.File.separator);
                entry.context = context;
                fileEntries[entryIndex] = entry;
                entryIndex++;
            }
            return (fileEntries);
        }
    }

    /**
     * mkdir makes only the last level and returns false if it already exists; document entries
     * always give false.
     */
    public boolean createDirectory() {
        if (hasFile()) {
            return file.mkdir();
        } else {
            return (false);
        }
    }

    @Override
    public String toString() {
        if (hasFile()) {
            return (absolutePath);
        } else {
            return (decodeUrl(uri.toString()));
        }
    }

    /**
     * For documents only entryTo's name is used. Returns whether the rename took place; a local
     * entry then points at its new file.
     */
    public boolean renameTo(FileEntry entryTo) {
        if (hasFile()) {
            boolean renamed = file.renameTo(entryTo.getFile());
            if (renamed) {
                file = entryTo.getFile();
                absolutePath = file.getAbsolutePath();
            }
            return renamed;
        } else {
            return documentFile.renameTo(entryTo.getName());
        }
    }

    /**
     * Keys carry no trailing separator and overwrite the path that listFiles set; a folder
     * recurses with the separator added, so "docs/" plus folder "x" gives key "docs/x" and
     * children under "docs/x/".
     */
    private void addChildrenToMap(String parentPath, HashMap fileTreeMap) {
        FileEntry[] children = listFiles();

        for (FileEntry child : children) {
            boolean isDir = child.isDirectory();

            DocumentFile childFile = child.getDocumentFile();
            File file = child.getFile();
            if (childFile != null) {
                child.setPath(parentPath + childFile.getName());
                fileTreeMap.put(parentPath + childFile.getName(), child);

                if (isDir) {
                    child.addChildrenToMap(parentPath + childFile.getName() + java.io.File.separator, fileTreeMap);
                }
            } else {
                child.setPath(parentPath + file.getName());
                fileTreeMap.put(parentPath + file.getName(), child);

                if (isDir) {
                    child.addChildrenToMap(parentPath + file.getName() + java.io.File.separator, fileTreeMap);
                }
            }

        }
    }

    /**
     * The root is stored under parentPath itself, which also becomes this entry's path.
     */
    public HashMap collectTree(String parentPath) {
        HashMap fileTreeMap = new HashMap();

        path = parentPath;
        fileTreeMap.put(parentPath, this);
        addChildrenToMap(parentPath, fileTreeMap);

        return(fileTreeMap);
    }
}
