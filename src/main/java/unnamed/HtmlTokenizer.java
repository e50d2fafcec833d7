package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * XML/HTML tokenizer. It reports start tags, end tags, text and binary content to a
 * MessageHandler. Input is taken either whole (parse) or in chunks (feed), so a stanza or a tag
 * may be split between two chunks, as on the XMPP stream, whose opening tag never closes.
 *
 * When startElement returns true, the text of that element is base64 and reaches the handler
 * decoded, through binaryData, instead of characters.
 *
 * The boolean of parse, setInput and feed tells that the reader gives UTF-8 bytes, one byte per
 * char, which are decoded here.
 *
 * In lenient (HTML) mode, a '<' that starts no tag is text, attribute names are lowercased,
 * attributes may lack values or quotes, and script and style contents are raw text. Otherwise a
 * malformed tag throws ProtocolException, and text of only whitespace is not reported.
 */
public final class HtmlTokenizer {
    /** HTML mode: tolerate what is not well-formed XML. */
    public boolean lenient;

    private static final int TEXT = 0;
    private static final int TAG = 1;
    private static final int COMMENT = 2;
    private static final int CDATA = 3;
    private static final int DECLARATION = 4;
    private static final int RAW_TEXT = 5;

    private final MessageHandler handler;
    private final char[] readBuffer;
    private final CharBuilder text;
    private final CharBuilder tag;
    private int state = TEXT;
    /** The quote char while inside a quoted attribute value of a tag, else 0. */
    private char quote;
    /** Set after startElement returned true: the text is base64. */
    private boolean binary;
    /** The element whose contents are raw text (script, style) in lenient mode. */
    private String rawTag;

    private Reader input;
    private boolean utf8;
    /** UTF-8 decoding state carried between chunks: continuation bytes still due and the value. */
    private int utf8Pending;
    private int utf8Value;

    public HtmlTokenizer(MessageHandler handler, int bufSize) {
        this.handler = handler;
        // The read buffer is kept between 64 and 4096 chars, and the text buffer starts at 16 to
        // 1024.
        this.readBuffer = new char[Math.max(64, Math.min(bufSize, 4096))];
        this.text = new CharBuilder(Math.max(16, Math.min(bufSize, 1024)));
        this.tag = new CharBuilder(128);
    }

    public final void setInput(Reader reader, boolean utf8) {
        this.input = reader;
        this.utf8 = utf8;
    }

    /**
     * Tokenizes the whole input set by setInput, then reports the text left after the last tag.
     */
    public final void parse() throws IOException, ProtocolException {
        Reader reader = this.input;
        int count;
        while ((count = reader.read(this.readBuffer, 0, this.readBuffer.length)) != -1) {
            process(this.readBuffer, count);
        }
        flushText();
    }

    public final void parse(Reader reader, boolean utf8) throws IOException, ProtocolException {
        setInput(reader, utf8);
        parse();
    }

    /**
     * Tokenizes what the reader has now; an unfinished tag or text waits for the next chunk.
     */
    public final void feed(Reader reader, boolean utf8) throws IOException, ProtocolException {
        this.utf8 = utf8;
        int count;
        // Stops when read returns 0 or -1. Tokenizer and UTF-8 state stay as they are for the next
        // feed.
        while ((count = reader.read(this.readBuffer, 0, this.readBuffer.length)) > 0) {
            process(this.readBuffer, count);
        }
    }

    /**
     * Reports pending text and resets the tokenizer for new input.
     */
    public final void finish() throws ProtocolException {
        // An unfinished tag, comment or declaration is dropped, not reported.
        if (this.state == TEXT || this.state == RAW_TEXT) {
            flushText();
        }
        this.state = TEXT;
        this.text.setLength(0);
        this.tag.setLength(0);
        this.quote = 0;
        this.binary = false;
        this.rawTag = null;
        // A partly read UTF-8 sequence is dropped. utf8Value is set again by the next lead byte.
        this.utf8Pending = 0;
        this.input = null;
    }

    private void process(char[] chars, int count) throws ProtocolException {
        for (int i = 0; i < count; i++) {
            int c = chars[i];
            if (this.utf8) {
                // In UTF-8 mode each char carries one byte, so only its low 8 bits are used.
                c &= 255;
                // A continuation byte counts only while a sequence is pending. Any other byte
                // resets the state and drops a partial value, and a stray continuation byte passes
                // through as its own value.
                if (this.utf8Pending > 0 && (c & 0xC0) == 0x80) {
                    this.utf8Value = (this.utf8Value << 6) | (c & 0x3F);
                    // The decoded char is reported only after the last continuation byte. Until
                    // then nothing reaches processChar.
                    if (--this.utf8Pending > 0) {
                        continue;
                    }
                    c = this.utf8Value;
                } else if (c >= 0xF0) {
                    this.utf8Pending = 3;
                    this.utf8Value = c & 0x07;
                    continue;
                } else if (c >= 0xE0) {
                    this.utf8Pending = 2;
                    this.utf8Value = c & 0x0F;
                    continue;
                } else if (c >= 0xC0) {
                    this.utf8Pending = 1;
                    this.utf8Value = c & 0x1F;
                    continue;
                } else {
                    this.utf8Pending = 0;
                }
                if (c > 0xFFFF) {
                    // beyond the 16-bit range: a surrogate pair
                    processChar((char) (0xD7C0 + (c >> 10)));
                    c = 0xDC00 | (c & 0x3FF);
                }
            }
            processChar((char) c);
        }
    }

    private void processChar(char c) throws ProtocolException {
        switch (this.state) {
            case TEXT:
                if (c == '<') {
                    flushText();
                    this.state = TAG;
                    this.tag.setLength(0);
                    this.quote = 0;
                } else {
                    this.text.appendChar(c);
                }
                break;
            case TAG:
                processTagChar(c);
                break;
            case COMMENT:
                this.tag.appendChar(c);
                if (c == '>' && endsWith(this.tag, "--")) {
                    this.state = TEXT;
                }
                break;
            case CDATA:
                this.tag.appendChar(c);
                if (c == '>' && endsWith(this.tag, "]]")) {
                    // "![CDATA[" starts the buffer, "]]" ends it
                    String data = new String(this.tag.chars, 8, this.tag.count - 11);
                    this.state = TEXT;
                    this.handler.characters(data);
                }
                break;
            case DECLARATION:
                if (this.quote != 0) {
                    if (c == this.quote) {
                        this.quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    this.quote = c;
                } else if (c == '>') {
                    this.state = TEXT;
                }
                break;
            case RAW_TEXT:
                this.text.appendChar(c);
                if (c == '>') {
                    endRawText();
                }
                break;
            default:
                break;
        }
    }

    private void processTagChar(char c) throws ProtocolException {
        CharBuilder tagBuf = this.tag;
        if (tagBuf.count == 0) {
            // Only '!', '?', '/' or a name start may follow '<'. Anything else is text in lenient
            // mode and an error otherwise.
            if (c == '!' || c == '?' || c == '/' || isNameStart(c)) {
                tagBuf.appendChar(c);
                return;
            }
            if (this.lenient) {
                // "a < b": the '<' was text
                this.state = TEXT;
                this.text.appendChar('<');
                // For "<<" the second '<' may start a tag, so only the first one becomes text.
                if (c == '<') {
                    this.state = TAG;
                } else {
                    this.text.appendChar(c);
                }
                return;
            }
            throw new ProtocolException("bad tag start: " + c);
        }
        char first = tagBuf.chars[0];
        if (first == '!') {
            tagBuf.appendChar(c);
            if (tagBuf.count == 3 && startsWith(tagBuf, "!--")) {
                // The comment text is collected from here on, to find its end
                this.state = COMMENT;
                tagBuf.setLength(0);
            } else if (tagBuf.count == 8 && startsWith(tagBuf, "![CDATA[")) {
                this.state = CDATA;
            } else if (!startsWith("!--", tagBuf) && !startsWith("![CDATA[", tagBuf)) {
                // <!DOCTYPE ...> and other declarations are skipped
                this.state = c == '>' ? TEXT : DECLARATION;
                this.quote = 0;
            }
            return;
        }
        // Inside a quoted value, '>' and the other quote char do not end the tag.
        if (this.quote != 0) {
            if (c == this.quote) {
                this.quote = 0;
            }
            tagBuf.appendChar(c);
            return;
        }
        if (c == '"' || c == '\'') {
            this.quote = c;
            tagBuf.appendChar(c);
        } else if (c == '>') {
            this.state = TEXT;
            // Processing instructions such as "<?xml ...?>" are skipped without any callback.
            if (first == '?') {
                return;
            }
            if (first == '/') {
                endTag();
            } else {
                startTag();
            }
        } else {
            tagBuf.appendChar(c);
        }
    }

    private void startTag() throws ProtocolException {
        CharBuilder tagBuf = this.tag;
        int end = tagBuf.count;
        boolean empty = false;
        // A trailing '/' marks an empty element: "<br/>" reports a start and an end with no
        // content.
        if (end > 0 && tagBuf.chars[end - 1] == '/') {
            empty = true;
            end--;
        }
        char[] chars = tagBuf.chars;
        int pos = 0;
        while (pos < end && !isSpace(chars[pos]) && chars[pos] != '/') {
            pos++;
        }
        String name = new String(chars, 0, pos);
        Vector attributes = new Vector();
        while (pos < end) {
            while (pos < end && (isSpace(chars[pos]) || chars[pos] == '/')) {
                pos++;
            }
            if (pos >= end) {
                break;
            }
            int nameStart = pos;
            while (pos < end && chars[pos] != '=' && !isSpace(chars[pos])) {
                pos++;
            }
            String attrName = new String(chars, nameStart, pos - nameStart);
            while (pos < end && isSpace(chars[pos])) {
                pos++;
            }
            String value;
            if (pos < end && chars[pos] == '=') {
                pos++;
                while (pos < end && isSpace(chars[pos])) {
                    pos++;
                }
                if (pos < end && (chars[pos] == '"' || chars[pos] == '\'')) {
                    char quoteChar = chars[pos++];
                    int valueStart = pos;
                    while (pos < end && chars[pos] != quoteChar) {
                        pos++;
                    }
                    value = new String(chars, valueStart, pos - valueStart);
                    // Skips the closing quote.
                    pos++;
                } else if (this.lenient) {
                    int valueStart = pos;
                    while (pos < end && !isSpace(chars[pos])) {
                        pos++;
                    }
                    value = new String(chars, valueStart, pos - valueStart);
                } else {
                    throw new ProtocolException("unquoted attribute " + attrName + " in " + name);
                }
            } else if (this.lenient) {
                value = "";
            } else {
                throw new ProtocolException("attribute " + attrName + " without value in " + name);
            }
            if (this.lenient) {
                attrName = attrName.toLowerCase();
            }
            // The list alternates names and values, as findAttribute expects.
            attributes.addElement(attrName);
            attributes.addElement(decodeEntities(value));
        }
        // The return value decides whether the following text is base64. An empty element has no
        // text, so the flag is cleared at once.
        this.binary = this.handler.startElement(name, attributes);
        if (empty) {
            this.binary = false;
            this.handler.endElement(name);
        } else if (this.lenient) {
            String lower = name.toLowerCase();
            if (lower.equals("script") || lower.equals("style")) {
                this.rawTag = lower;
                this.state = RAW_TEXT;
            }
        }
    }

    private void endTag() throws ProtocolException {
        CharBuilder tagBuf = this.tag;
        int end = tagBuf.count;
        // Trailing spaces are removed; index 0 holds the '/', so the name starts at 1.
        while (end > 1 && isSpace(tagBuf.chars[end - 1])) {
            end--;
        }
        this.binary = false;
        this.handler.endElement(new String(tagBuf.chars, 1, end - 1));
    }

    /**
     * In raw text, a '>' was just added: the element ends when the text ends with "</name" and
     * optional spaces before it.
     */
    private void endRawText() throws ProtocolException {
        CharBuilder textBuf = this.text;
        int end = textBuf.count - 1;
        while (end > 0 && isSpace(textBuf.chars[end - 1])) {
            end--;
        }
        int nameLength = this.rawTag.length();
        // end excludes the '>' and any spaces before it, so for rawTag "script" and text
        // "x</script>" end is 9 and start is 1, the '<'.
        int start = end - nameLength - 2;
        if (start < 0 || textBuf.chars[start] != '<' || textBuf.chars[start + 1] != '/') {
            return;
        }
        String name = new String(textBuf.chars, start + 2, nameLength);
        // The name matches case-insensitively, but endElement gets it as written in the input.
        if (!name.toLowerCase().equals(this.rawTag)) {
            return;
        }
        // The end tag is cut off, and the text is flushed while the state is still RAW_TEXT, so
        // script and style text reaches the handler without entity decoding. The state must change
        // only after the flush.
        textBuf.setLength(start);
        flushText();
        this.state = TEXT;
        this.rawTag = null;
        this.handler.endElement(name);
    }

    private void flushText() {
        CharBuilder textBuf = this.text;
        if (textBuf.count == 0) {
            return;
        }
        String content = textBuf.toString();
        // The buffer is cleared before the handler runs, so a callback never sees this text again.
        textBuf.setLength(0);
        if (this.binary) {
            this.handler.binaryData(WapTextUtils.base64DecodeBytes(content));
        } else if (this.lenient || content.trim().length() > 0) {
            this.handler.characters(this.state == RAW_TEXT ? content : decodeEntities(content));
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isNameStart(char c) {
        // Any char above 127 may start a name.
        return Character.isUpperCase(c) || Character.isLowerCase(c) || c == '_' || c == ':' || c > 127;
    }

    /**
     * Checks the chars just before the last one, which is the '>' just added, so endsWith(buf,
     * "--") means the buffer ends with "-->".
     */
    private static boolean endsWith(CharBuilder buffer, String suffix) {
        int length = suffix.length();
        int off = buffer.count - 1 - length;
        if (off < 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (buffer.chars[off + i] != suffix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWith(CharBuilder buffer, String prefix) {
        int length = prefix.length();
        if (buffer.count < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (buffer.chars[i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the buffer is a prefix of text. */
    private static boolean startsWith(String text, CharBuilder buffer) {
        if (buffer.count > text.length()) {
            return false;
        }
        for (int i = 0; i < buffer.count; i++) {
            if (buffer.chars[i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ENTITY_NAMES and ENTITY_CHARS are parallel: the name at index i decodes to the char at index
     * i.
     */
    private static final String[] ENTITY_NAMES = {"lt", "gt", "amp", "quot", "apos", "nbsp",
            "copy", "reg", "trade", "laquo", "raquo", "mdash", "ndash", "hellip", "bull", "middot",
            "ldquo", "rdquo", "lsquo", "rsquo", "bdquo", "deg", "times", "euro", "shy"};
    private static final char[] ENTITY_CHARS = {'<', '>', '&', '"', '\'', '\u00a0',
            '\u00a9', '\u00ae', '\u2122', '\u00ab', '\u00bb', '\u2014', '\u2013', '\u2026', '\u2022',
            '\u00b7', '\u201c', '\u201d', '\u2018', '\u2019', '\u201e', '\u00b0', '\u00d7', '\u20ac',
            '\u00ad'};

    /**
     * Replaces character references and the known named entities; an unknown or unterminated one
     * is kept as it is.
     */
    public static String decodeEntities(String encoded) {
        int amp = encoded.indexOf('&');
        if (amp < 0) {
            return encoded;
        }
        int length = encoded.length();
        StringBuffer out = new StringBuffer(length);
        int last = 0;
        while (amp >= 0) {
            int semi = encoded.indexOf(';', amp);
            // A reference with more than 9 chars between '&' and ';', or with no ';', is kept as
            // text, and the search goes on after this '&'.
            if (semi < 0 || semi - amp > 10) {
                amp = encoded.indexOf('&', amp + 1);
                continue;
            }
            String name = encoded.substring(amp + 1, semi);
            int ch = -1;
            if (name.startsWith("#")) {
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        ch = Integer.parseInt(name.substring(2), 16);
                    } else {
                        ch = Integer.parseInt(name.substring(1));
                    }
                } catch (NumberFormatException e) {
                    ch = -1;
                }
                if (ch > 0x10FFFF) {
                    ch = -1;
                } else if (ch > 0xFFFF) {
                    // beyond the 16-bit range: a surrogate pair
                    out.append(encoded.substring(last, amp));
                    // The text before the reference and the high surrogate are written now. last
                    // is set to amp, so the append below adds nothing more before the low
                    // surrogate.
                    out.append((char) (0xD7C0 + (ch >> 10)));
                    last = amp;
                    ch = 0xDC00 | (ch & 0x3FF);
                }
            } else {
                for (int i = 0; i < ENTITY_NAMES.length; i++) {
                    if (ENTITY_NAMES[i].equals(name)) {
                        ch = ENTITY_CHARS[i];
                        break;
                    }
                }
            }
            if (ch >= 0) {
                out.append(encoded.substring(last, amp));
                out.append((char) ch);
                last = semi + 1;
                amp = encoded.indexOf('&', last);
            } else {
                amp = encoded.indexOf('&', amp + 1);
            }
        }
        out.append(encoded.substring(last, length));
        return out.toString();
    }

    /**
     * Value of the attribute in a name/value list, or null when absent (or when there is no list).
     */
    public static String findAttribute(String name, Vector attributes) {
        if (attributes == null) {
            return null;
        }
        int count = attributes.size();
        // Stepping by two with i + 1 < count ignores a trailing name that has no value.
        for (int i = 0; i + 1 < count; i += 2) {
            if (name.equals(attributes.elementAt(i))) {
                return (String) attributes.elementAt(i + 1);
            }
        }
        return null;
    }

    /**
     * Like findAttribute, but an absent attribute throws IllegalArgumentException.
     */
    public static String requireAttribute(String name, Vector attributes) {
        String value = findAttribute(name, attributes);
        if (value == null) {
            throw new IllegalArgumentException("missing attribute " + name);
        }
        return value;
    }
}
