/*
 * Decodes UTF-8 class-path resources into text, either whole or as tab-separated tables. Both
 * paths pull characters through readUtf8Char over a BufferedByteInput; loadTable adds readLine,
 * which accepts LF, CR or CRLF endings and carries one read-ahead character between calls.
 * lineBuffer is reused for every line an instance reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceReader {
    // first character of the next line, read ahead after a CR
    private int pendingChar;
    /**
     * Cleared at the start of every readLine, so returned strings are copies.
     */
    private StringBuffer lineBuffer = new StringBuffer(256);

    public static String readResourceText(String name) {
        try {
            // A missing resource makes the BufferedByteInput constructor throw, which, like
            // malformed UTF-8, ends in the null return.
            InputStream bufferedByteInput = new BufferedByteInput(ResourceReader.class.getResourceAsStream(name));
            CharBuilder charBuilder = new CharBuilder(1024);
            while (true) {
                int c = readUtf8Char(bufferedByteInput);
                if (c < 0) {
                    break;
                }
                charBuilder.appendChar((char) c);
            }
            bufferedByteInput.close();
            return charBuilder.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a tab-separated resource into columnCount equal-length vectors; lines starting with //
     * are skipped.
     */
    public final Vector[] loadTable(String name, int columnCount) {
        BufferedByteInput bufferedByteInput = new BufferedByteInput(getClass().getResourceAsStream(name));
        Vector[] columns = new Vector[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columns[i] = new Vector();
        }
        // Clears any character left over from an earlier table read by this instance.
        this.pendingChar = 0;
        try {
            String line;
            while ((line = readLine(bufferedByteInput)) != null) {
                if (!line.startsWith("//")) {
                    int start = 0;
                    for (int column = 0; column < columnCount; column++) {
                        String field;
                        try {
                            int end = line.indexOf('\t', start);
                            if (end < 0) {
                                end = line.length();
                            }
                            // An empty or missing field becomes null: "a\t\tc" with four columns
                            // yields "a", null, "c", null, because after the last tab start passes
                            // the line length. Fields beyond columnCount are dropped, and a blank
                            // line adds null to every column.
                            field = start < end ? line.substring(start, end) : null;
                            start = end + 1;
                        } catch (Exception e) {
                            field = null;
                        }
                        // Every column gains exactly one element per line, so row n is element n
                        // of each vector.
                        columns[column].addElement(field);
                    }
                }
            }
            bufferedByteInput.close();
        } catch (Exception e) {
            try {
                bufferedByteInput.close();
            } catch (Exception ignored) {
            }
        }
        return columns;
    }

    private String readLine(InputStream inputStream) throws IOException {
        StringBuffer stringBuffer = this.lineBuffer;
        stringBuffer.setLength(0);
        if (this.pendingChar > 0) {
            stringBuffer.append((char) this.pendingChar);
            this.pendingChar = 0;
        }
        boolean afterCr = false;
        while (true) {
            int c = readUtf8Char(inputStream);
            if (c < 0) {
                // End of stream ends the current line, and returns null only when no characters
                // are pending.
                if (stringBuffer.length() == 0) {
                    return null;
                }
            } else if (c != 13 && c != 10) {
                if (!afterCr) {
                    stringBuffer.append((char) c);
                    continue;
                }
                // A character other than LF after a CR starts the next line, so it is kept for the
                // following call.
                this.pendingChar = c;
            } else {
                afterCr = true;
                // A CR waits to see whether an LF follows; an LF ends the line at once, so a blank
                // line returns "".
                if (c != 10) {
                    continue;
                }
            }
            return stringBuffer.toString();
        }
    }

    // decodes one UTF-8 character of up to three bytes; -1 at end of stream
    private static int readUtf8Char(InputStream inputStream) throws IOException {
        int first = inputStream.read();
        if (first == -1) {
            return -1;
        }
        if (first < 128) {
            return first;
        }
        if (first < 192) {
            throw new IOException();
        }
        // End of stream reads as -1, which the mask turns into 255; no valid continuation byte is
        // 255.
        int second = inputStream.read() & 255;
        if (second == 255) {
            return -1;
        }
        if (second < 128) {
            throw new IOException();
        } else if (first < 224) {
            // Two-byte form: bytes 0xD0 0x9F give (16 << 6) | 31 = 1055.
            return (first & 31) << 6 | second & 63;
        } else {
            if (first < 240) {
                int third = inputStream.read() & 255;
                if (third == 255) {
                    return -1;
                }
                if (third < 128) {
                    throw new IOException();
                }
                // Three-byte form: 0xE2 0x82 0xAC give 8192 | 128 | 44 = 8364.
                return (first & 15) << 12 | (second & 63) << 6 | third & 63;
            }
            // Lead bytes of 0xF0 and above are treated as end of input.
            return -1;
        }
    }
}
