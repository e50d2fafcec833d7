/*
 * Base for file access: a static factory returns the FileConnection-backed implementation only
 * when that API class loads. It also holds shared size and modification-time fields, and list
 * chooses between filesystem roots and folder contents by path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileAccess {
    /**
     * -1 here, and 0 in lastModified, mean not yet known; the implementation's refreshInfo fills
     * only such values on an open connection.
     */
    public long size = -1L;
    public long lastModified;
    // 1 once the FileConnection API was found on the device
    private static int apiState = 0;
    protected String path;

    public static FileAccess open(String path) {
        return isAvailable() ? new ConnectionFileAccess(path) : null;
    }

    /**
     * A successful lookup is cached; a failed one is retried on every call.
     */
    public static boolean isAvailable() {
        if (apiState == 0) {
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                apiState = 1;
            } catch (Throwable e) {
            }
        }

        return apiState != 0 ? true : false;
    }

    public abstract void openConnection(boolean readOnly) throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract void close();

    public abstract void refreshInfo() throws IOException;

    protected abstract Vector listRoots();

    protected abstract Vector listChildren() throws IOException;

    public abstract int read(long offset, byte[] buffer) throws IOException;

    protected abstract void deleteFile() throws IOException;

    /**
     * An empty path lists the roots; otherwise "../" is appended after the children as the entry
     * for going up.
     */
    public final Vector list() throws IOException {
        if (this.path.length() == 0) {
            return this.listRoots();
        } else {
            Vector children;
            (children = this.listChildren()).addElement("../");
            return children;
        }
    }
}
