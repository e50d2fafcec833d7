package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceReader {
    // first character of the next line, read ahead after a CR
    private int pendingChar;
    private StringBuffer lineBuffer = new StringBuffer(256);

    public static String readResourceText(String name) {
        try {
            // Any failure, including a missing resource, yields null instead of an exception.
            InputStream bufferedByteInput = new BufferedByteInput(ResourceReader.class.getResourceAsStream(name));
            CharBuilder charBuilder = new CharBuilder(1024);
            while (true) {
                int readUtf8Char = readUtf8Char(bufferedByteInput);
                if (readUtf8Char < 0) {
                    break;
                }
                charBuilder.appendChar((char) readUtf8Char);
            }
            bufferedByteInput.close();
            return charBuilder.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a tab-separated resource into i column vectors of equal length; lines starting with //
     * are skipped.
     */
    public final Vector[] loadTable(String str, int i) {
        InputStream resourceAsStream = getClass().getResourceAsStream(str);
        BufferedByteInput bufferedByteInput = new BufferedByteInput(resourceAsStream);
        Vector[] vectorArr = new Vector[i];
        for (int i2 = 0; i2 < i; i2++) {
            vectorArr[i2] = new Vector();
        }
        // Clears look-ahead left by an earlier file so it does not leak into this one.
        this.pendingChar = 0;
        try {
            String readLine;
            while ((readLine = readLine(bufferedByteInput)) != null) {
                if (!readLine.startsWith("//")) {
                    int i3 = 0;
                    for (int i4 = 0; i4 < i; i4++) {
                        String substring;
                        try {
                            int indexOf = readLine.indexOf('\t', i3);
                            if (indexOf < 0) {
                                indexOf = readLine.length();
                            }
                            // An empty field or a missing trailing column is stored as null,
                            // keeping all columns aligned by row.
                            substring = i3 < indexOf ? readLine.substring(i3, indexOf) : null;
                            i3 = indexOf + 1;
                        } catch (Exception e) {
                            substring = null;
                        }
                        vectorArr[i4].addElement(substring);
                    }
                }
            }
            bufferedByteInput.close();
        } catch (Exception e2) {
            try {
                bufferedByteInput.close();
            } catch (Exception e3) {
            }
        }
        return vectorArr;
    }

    private String readLine(InputStream inputStream) throws IOException {
        StringBuffer stringBuffer = this.lineBuffer;
        stringBuffer.setLength(0);
        // Starts the line with the character read ahead after a lone CR.
        if (this.pendingChar > 0) {
            stringBuffer.append((char) this.pendingChar);
            this.pendingChar = 0;
        }
        boolean z = false;
        while (true) {
            int readUtf8Char = readUtf8Char(inputStream);
            if (readUtf8Char < 0) {
                // A final line without a terminator is still returned; null only at end with
                // nothing buffered.
                if (stringBuffer.length() == 0) {
                    return null;
                }
            } else if (readUtf8Char != 13 && readUtf8Char != 10) {
                if (!z) {
                    stringBuffer.append((char) readUtf8Char);
                    continue;
                }
                // After a CR, a non-LF character starts the next line, so it is kept for the next
                // call.
                this.pendingChar = readUtf8Char;
            } else {
                z = true;
                // CR waits for a possible LF so CRLF counts as one break; LF ends the line at
                // once.
                if (readUtf8Char != 10) {
                    continue;
                }
            }
            return stringBuffer.toString();
        }
    }

    // decodes one UTF-8 character of up to three bytes; -1 at end of stream
    private static int readUtf8Char(InputStream inputStream) throws IOException {
        int read = inputStream.read();
        if (read == -1) {
            return -1;
        }
        if (read < 128) {
            return read;
        }
        // A bare continuation byte cannot start a character.
        if (read < 192) {
            throw new IOException();
        }
        // The mask turns end of stream into 255, which no valid continuation byte equals.
        int second = inputStream.read() & 255;
        if (second == 255) {
            return -1;
        }
        if (second < 128) {
            throw new IOException();
        } else if (read < 224) {
            // Example: bytes C3 A9 give (3 << 6) | 41 = 233.
            return (read & 31) << 6 | second & 63;
        } else {
            if (read < 240) {
                int third = inputStream.read() & 255;
                if (third == 255) {
                    return -1;
                }
                if (third < 128) {
                    throw new IOException();
                }
                return (read & 15) << 12 | (second & 63) << 6 | third & 63;
            }
            // Four-byte sequences are treated as end of input.
            return -1;
        }
    }
}
