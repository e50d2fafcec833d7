package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.DeflaterOutputStream;
import com.jcraft.jzlib.JZlib;

/**
 * The zlib output side of stream compression (XEP-0138), on JZlib's deflater.
 */
public final class DeflaterStream extends DeflaterOutputStream {
    /** The zlib flush mode of flush(); 2 (Z_SYNC_FLUSH) ends every flush on a byte boundary. */
    public int mode;

    public DeflaterStream(OutputStream out) throws IOException {
        super(out);
    }

    public final void flush() throws IOException {
        setSyncFlush(mode == JZlib.Z_SYNC_FLUSH);
        super.flush();
    }
}
