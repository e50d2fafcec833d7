/*
 * Reads, writes, lists and deletes device files through one FileConnection, opened lazily from the
 * stored path. Stream and read methods open the connection themselves when it is null, and close
 * drops both the connection and the cached read stream, so the next call opens afresh. read keeps
 * one sequential input stream plus the offset it has reached: forward reads continue that stream,
 * and a backward offset reopens it from the start.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class ConnectionFileAccess extends FileAccess {
    private FileConnection connection;
    private InputStream input;
    /**
     * Offset within the file of the next byte that input would return; reset to 0 whenever a
     * connection or stream is opened.
     */
    private long position;

    public ConnectionFileAccess(String path) {
        this.path = path;
    }

    public final void openConnection(boolean readOnly) throws IOException {
        // relative paths get an extra slash (file:///...)
        boolean needsSlash;
        if (this.path.length() > 0 && this.path.charAt(0) == '/') {
            needsSlash = false;
        } else if (DeviceInfo.getPlatform() != 2 && this.path.indexOf(':') >= 0) {
            needsSlash = false;
        } else if (this.path.indexOf("file") >= 0) {
            needsSlash = false;
        } else {
            needsSlash = true;
        }

        String prefix = "file://" + (needsSlash ? "/" : "");

        this.connection = (FileConnection)Connector.open(prefix + this.path, readOnly ? Connector.READ : Connector.READ_WRITE);
        this.position = 0L;
    }

    /**
     * Opens read-write if needed; an existing file is deleted and recreated so writing starts from
     * an empty file, and failures of either step are ignored.
     */
    public final OutputStream openOutputStream() throws IOException {
        if (this.connection == null) {
            this.openConnection(false);
        }

        if (!this.connection.exists()) {
            this.connection.create();
        } else {
            try {
                this.connection.delete();
            } catch (Exception e) {
            }

            try {
                this.connection.create();
            } catch (Exception e) {
            }
        }

        return this.connection.openOutputStream();
    }

    public final InputStream openInputStream() throws IOException {
        if (this.connection == null) {
            this.openConnection(true);
        }

        return this.connection.openInputStream();
    }

    /**
     * Errors from either close are ignored, and both fields are nulled so later calls reopen.
     */
    public final void close() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Throwable e) {
            }

            this.input = null;
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Throwable e) {
            }

            this.connection = null;
        }

    }

    /**
     * With no open connection, it opens one just to read size and modification time, then closes
     * it. With an open connection, only fields still at their defaults (-1 size, 0 time) are
     * filled, so earlier values are not refreshed.
     */
    public final void refreshInfo() throws IOException {
        if (this.connection == null) {
            this.openConnection(true);
            this.size = this.connection.fileSize();
            this.lastModified = this.connection.lastModified();
            this.close();
        } else {
            if (this.size == -1L) {
                this.size = this.connection.fileSize();
            }

            if (this.lastModified == 0L) {
                this.lastModified = this.connection.lastModified();
            }

        }
    }

    protected final Vector listRoots() {
        Vector roots = new Vector();
        Enumeration names = FileSystemRegistry.listRoots();

        while(names.hasMoreElements()) {
            roots.addElement((String)names.nextElement());
        }

        return roots;
    }

    /**
     * Opens read-only just for the listing and copies the names into a fresh Vector.
     */
    protected final Vector listChildren() throws IOException {
        this.openConnection(true);
        Enumeration names = this.connection.list();
        this.close();
        Vector children = new Vector();

        while(names.hasMoreElements()) {
            children.addElement((String)names.nextElement());
        }

        return children;
    }

    /**
     * Returns the count from readFully, or -1 when offset is negative or buffer is null, which
     * also closes everything. Each pass of the loop either moves position toward offset or
     * finishes, so a forward gap may take several passes.
     */
    public final int read(long offset, byte[] buffer) throws IOException {
        int result;
        while(true) {
            if (offset >= 0L && buffer != null) {
                if (this.connection == null) {
                    this.openConnection(true);
                }

                if (this.input == null) {
                    this.input = this.connection.openInputStream();
                    this.position = 0L;
                }

                // Example: position 100 and offset 3000 give a gap of 2900, handled by skip; if
                // skip returns 1000, the loop runs again with a gap of 1900. Position 100 and
                // offset 600 reads and discards 500 bytes.
                if (offset > this.position) {
                    long gap = offset - this.position;
                    // Gaps of 1024 bytes or more use skip, counting what it skipped (a skip of
                    // nothing is an IOException); smaller gaps are read and discarded so a short
                    // skip shows up as an IOException.
                    if (offset - this.position >= 1024L) {
                        long skipped;
                        if ((skipped = this.input.skip(gap)) <= 0L) {
                            throw new IOException();
                        }
                        this.position += skipped;
                    } else {
                        int skipped;
                        if ((skipped = WapTextUtils.readFully(this.input, new byte[(int)gap], (int)gap)) != gap) {
                            // -1 means the stream ended inside the gap, so the connection is
                            // closed before throwing.
                            if (skipped == -1) {
                                this.close();
                            }

                            throw new IOException();
                        }

                        this.position += skipped;
                    }
                    continue;
                }

                if (!(offset < this.position)) {
                    int count;
                    if ((count = WapTextUtils.readFully(this.input, buffer, buffer.length)) == -1) {
                        this.close();
                    } else {
                        this.position += count;
                    }

                    result = count;
                    break;
                }

                // seeking backwards: reopen the stream from the start
                try {
                    this.input.close();
                } catch (Exception e) {
                }

                // With input null, the next pass opens a new stream at position 0, and the
                // forward-gap logic then moves to offset.
                this.input = null;
                continue;
            }

            this.close();
            result = -1;
            break;
        }

        return result;
    }

    /**
     * Acts only on an already open connection; with none open it does nothing.
     */
    protected final void deleteFile() throws IOException {
        if (this.connection != null) {
            this.connection.delete();
        }

    }
}
