package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * Static helpers for text, dates, encodings, validation, keys and images.
 */
public final class WapTextUtils {
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Hours added to UTC for every date shown, see setTimeOffsetHours. */
    private static int offsetHours;
    private static final Random random = new Random();
    /**
     * Maps text, width and font to a FittedLabel. It is cleared once it reaches 100 entries.
     */
    private static final Hashtable labelCache = new Hashtable();
    /**
     * -1 never equals a real second, so the first call always builds the string.
     */
    private static long cachedDateSecond = -1L;
    private static String cachedDate;

    private WapTextUtils() {
    }

    // ---------------------------------------------------------------- base64, hex, UTF-8

    public static String base64EncodeBytes(byte[] data, int length) {
        // The capacity is 4 chars per started group of 3 bytes; for example, length 5 gives 8.
        StringBuffer out = new StringBuffer((length + 2) / 3 * 4);
        for (int i = 0; i < length; i += 3) {
            int b0 = data[i] & 255;
            // Bytes past the end are read as 0 and their output chars are replaced by '='. One
            // trailing byte ends in "==", two end in "=".
            int b1 = i + 1 < length ? data[i + 1] & 255 : 0;
            int b2 = i + 2 < length ? data[i + 2] & 255 : 0;
            out.append(BASE64.charAt(b0 >> 2));
            out.append(BASE64.charAt(((b0 & 3) << 4) | (b1 >> 4)));
            out.append(i + 1 < length ? BASE64.charAt(((b1 & 15) << 2) | (b2 >> 6)) : '=');
            out.append(i + 2 < length ? BASE64.charAt(b2 & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Base64 of the chars taken as bytes (their low 8 bits), as after toUtf8String.
     */
    public static String base64Encode(String s) {
        int length = s.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of each char are kept, so chars above 255 lose data unless the
            // string is UTF-8 converted first.
            bytes[i] = (byte) s.charAt(i);
        }
        return base64EncodeBytes(bytes, length);
    }

    /**
     * Decodes base64; whitespace and other chars outside the alphabet are skipped, and decoding
     * stops at the first '='.
     */
    public static byte[] base64DecodeBytes(String s) {
        int length = s.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            // Anything after the first '=' is ignored, even more base64.
            if (c == '=') {
                break;
            }
            // Non-ASCII chars count as outside the alphabet and are skipped.
            int value = c < 128 ? BASE64.indexOf(c) : -1;
            if (value < 0) {
                continue;
            }
            bits = (bits << 6) | value;
            // Four 6-bit values make 24 bits, written as 3 bytes. write keeps only the low 8 bits
            // of each shift.
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // The leftovers work like this: 3 values are 18 bits, giving 2 bytes after dropping 2 fill
        // bits; 2 values are 12 bits, giving 1 byte after dropping 4. A single leftover value
        // gives no byte.
        if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        } else if (count == 2) {
            out.write(bits >> 4);
        }
        return out.toByteArray();
    }

    /**
     * Decodes base64 to a string of one char per byte.
     */
    public static String base64DecodeString(String s) {
        byte[] bytes = base64DecodeBytes(s);
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The & 255 maps negative bytes to chars 128..255 instead of sign-extending them.
            chars[i] = (char) (bytes[i] & 255);
        }
        return new String(chars);
    }

    public static String bytesToHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // >> sign-extends a negative byte, and & 15 keeps just the high nibble.
            chars[2 * i] = HEX[(data[i] >> 4) & 15];
            chars[2 * i + 1] = HEX[data[i] & 15];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        // An odd last char is ignored, and a non-hex pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * A new buffer with the UTF-8 bytes of the chars, one byte per char.
     */
    public static CharBuilder toUtf8(CharBuilder chars) {
        // The result holds one char per UTF-8 byte, so each char is in 0..255.
        return appendUtf8(new CharBuilder(chars.count + 16), chars.chars, chars.count);
    }

    /**
     * The UTF-8 bytes of the string, one byte per char.
     */
    public static String toUtf8String(String s) {
        return appendUtf8(new CharBuilder(s.length() + 16), s.toCharArray(), s.length()).toString();
    }

    private static CharBuilder appendUtf8(CharBuilder out, char[] chars, int count) {
        for (int i = 0; i < count; i++) {
            int c = chars[i];
            // One, two or three bytes for below 0x80, below 0x800, and the rest of the 16-bit
            // range. For example, U+0416 gives 0xD0 0x96.
            if (c < 0x80) {
                out.appendChar((char) c);
            } else if (c < 0x800) {
                out.appendChar((char) (0xC0 | (c >> 6)));
                out.appendChar((char) (0x80 | (c & 0x3F)));
            } else if (c >= 0xD800 && c < 0xDC00 && i + 1 < count && chars[i + 1] >= 0xDC00
                    && chars[i + 1] < 0xE000) {
                // a surrogate pair is one char beyond the 16-bit range, four bytes long
                c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
                out.appendChar((char) (0xF0 | (c >> 18)));
                out.appendChar((char) (0x80 | ((c >> 12) & 0x3F)));
                out.appendChar((char) (0x80 | ((c >> 6) & 0x3F)));
                out.appendChar((char) (0x80 | (c & 0x3F)));
            } else {
                // A lone or unpaired surrogate also lands here and is written as three bytes.
                out.appendChar((char) (0xE0 | (c >> 12)));
                out.appendChar((char) (0x80 | ((c >> 6) & 0x3F)));
                out.appendChar((char) (0x80 | (c & 0x3F)));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- URLs

    /**
     * %-encodes the UTF-8 bytes of s for a URL query; letters, digits and "-_.~" stay.
     */
    public static String urlEncode(String s) {
        // Encodes UTF-8 bytes, not chars, so a non-ASCII char becomes two to four escapes.
        String utf8 = toUtf8String(s);
        int length = utf8.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) utf8.charAt(i);
        }
        return new String(urlEncodeBytes(bytes));
    }

    public static byte[] urlEncodeBytes(byte[] data) {
        // The capacity is the worst case: every byte escaped to 3.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 255;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                out.write(b);
            } else {
                out.write('%');
                // The hex digits are uppercase; for example, a space becomes "%20".
                out.write(Character.toUpperCase(HEX[b >> 4]));
                out.write(Character.toUpperCase(HEX[b & 15]));
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes %XX escapes (of UTF-8 bytes) and '+' as a space; a malformed input is returned as
     * it is.
     */
    public static String urlDecodeSafe(String s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    // A '%' within the last two chars makes substring throw, and a non-hex pair
                    // makes parseInt throw. Both end in the catch, which returns s unchanged.
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (c == '+') {
                    bytes.write(' ');
                } else {
                    // Plain chars are turned into UTF-8 bytes too, so they and the escaped bytes
                    // decode together as one UTF-8 stream.
                    String chars = toUtf8String(String.valueOf(c));
                    for (int j = 0; j < chars.length(); j++) {
                        bytes.write(chars.charAt(j));
                    }
                }
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- plain strings

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String twoDigits(int value) {
        // 0..9 get a leading zero; for example, 7 gives "07".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Splits at each separator; empty parts are kept.
     */
    public static String[] splitString(String s, String separator) {
        Vector parts = splitAt(s, separator);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Comma separated items as a Vector of trimmed, non-empty strings.
     */
    public static Vector splitList(String s) {
        Vector parts = splitAt(s, ",");
        // Walks backwards so that removing an element does not shift the ones still to be visited.
        for (int i = parts.size() - 1; i >= 0; i--) {
            String part = ((String) parts.elementAt(i)).trim();
            if (part.length() == 0) {
                parts.removeElementAt(i);
            } else {
                parts.setElementAt(part, i);
            }
        }
        return parts;
    }

    private static Vector splitAt(String s, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        // The separator must not be empty, since indexOf of "" matches at start every time and the
        // loop would not end. A trailing separator adds an empty last part: "a," gives "a" and "".
        while ((index = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /**
     * Lowercase that also covers Cyrillic capitals, which CLDC's toLowerCase may leave.
     */
    public static String toLowerCaseCyrillic(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // The capitals U+0410..U+042F sit 32 below their lowercase forms. U+0401 lies outside
            // that range, so it is mapped on its own.
            if (c >= '\u0410' && c <= '\u042F') {
                chars[i] = (char) (c + 32);
            } else if (c == '\u0401') {
                chars[i] = '\u0451';
            } else {
                chars[i] = Character.toLowerCase(c);
            }
        }
        return new String(chars);
    }

    /**
     * Indexed by the keypad digit. 0 and 1 have no letters, and each letter string holds lowercase
     * chars only.
     */
    private static final String[] KEYPAD = {
            "", "", "abc\u0430\u0431\u0432\u0433", "def\u0434\u0435\u0436\u0437\u0451",
            "ghi\u0438\u0439\u043a\u043b", "jkl\u043c\u043d\u043e\u043f", "mno\u0440\u0441\u0442\u0443",
            "pqrs\u0444\u0445\u0446\u0447", "tuv\u0448\u0449\u044a\u044b", "wxyz\u044c\u044d\u044e\u044f"};

    /**
     * The phone keypad digit of each char (Latin and Russian layouts), for search by digits: the
     * result has the same length as s. A space is '0', digits stay, any other char is '1'.
     */
    public static String toDigitCodes(String s) {
        if (s == null) {
            return null;
        }
        // Lowercasing first lets capitals match the lowercase keypad table. The length does not
        // change, because each char maps to one char.
        String lower = toLowerCaseCyrillic(s);
        char[] codes = new char[lower.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = lower.charAt(i);
            char code = '1';
            if (c >= '0' && c <= '9') {
                code = c;
            } else if (c == ' ') {
                code = '0';
            } else {
                for (int key = 2; key <= 9; key++) {
                    // The first key whose letters contain the char wins.
                    if (KEYPAD[key].indexOf(c) >= 0) {
                        code = (char) ('0' + key);
                        break;
                    }
                }
            }
            codes[i] = code;
        }
        return new String(codes);
    }

    /**
     * Escapes backslashes and double quotes with a backslash.
     */
    public static String escapeQuotes(String s) {
        StringBuffer out = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Prefixes each line with "> ", as in a reply quote.
     */
    public static String quoteLines(String s) {
        StringBuffer out = new StringBuffer(s.length() + 32);
        int start = 0;
        int length = s.length();
        // <= also emits a line after a final '\n'. "a\n" gives "> a\n> \n", and "" gives "> \n".
        while (start <= length) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = s.substring(start, end);
            // CR LF line ends lose the CR, so no CR is left inside a quoted line.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            out.append("> ").append(line).append('\n');
            start = end + 1;
        }
        return out.toString();
    }

    /**
     * Drops control chars; line breaks stay (the reply quote is made of lines), carriage returns
     * and tabs become spaces.
     */
    public static String stripControlChars(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // All other chars below the space are dropped.
            if (c >= ' ' || c == '\n') {
                out.append(c);
            } else if (c == '\r' || c == '\t') {
                out.append(' ');
            }
        }
        return out.toString();
    }

    /**
     * HTML to plain text: tags are dropped, br and block ends become line breaks, entities are
     * decoded.
     */
    public static String stripHtmlTags(String html) {
        StringBuffer out = new StringBuffer(html.length());
        int length = html.length();
        int i = 0;
        while (i < length) {
            char c = html.charAt(i);
            if (c != '<') {
                out.append(c);
                i++;
                continue;
            }
            int end = html.indexOf('>', i);
            // An unclosed '<' ends the output, and the text after it is dropped.
            if (end < 0) {
                break;
            }
            // The tag text includes any attributes, so "br/" and "br class=x" both match.
            String tag = html.substring(i + 1, end).trim().toLowerCase();
            if (tag.startsWith("br") || tag.equals("/p") || tag.equals("/div") || tag.equals("/tr")
                    || tag.equals("/li") || tag.startsWith("/h")) {
                out.append('\n');
            }
            i = end + 1;
        }
        // Entities are decoded only after the tags are removed, so an encoded "&lt;" stays text
        // and is not read as a tag.
        return HtmlTokenizer.decodeEntities(out.toString());
    }

    public static String fileNameFromPath(String path) {
        return AttachmentSaveScreen.fileNameOf(path);
    }

    /**
     * Sizes under 1 KB in bytes, under 1 MB in whole KB, larger ones in MB with one decimal.
     */
    public static String formatFileSize(long size) {
        if (size < 1024L) {
            return size + " байт";
        }
        // Adding 512 rounds to the nearest KB: 1535 gives 1 and 1536 gives 2.
        if (size < 1048576L) {
            return ((size + 512L) / 1024L) + " КБ";
        }
        // Tenths of a MB, rounded by adding half a MB: 1572864 bytes gives 15, shown as "1.5".
        long tenths = (size * 10L + 524288L) / 1048576L;
        return (tenths / 10L) + "." + (tenths % 10L) + " МБ";
    }

    // ---------------------------------------------------------------- validation

    private static boolean isLetterOrDigit(char c) {
        // A letter is any char that has an upper or lower case.
        return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    /**
     * Domain syntax: at least two dot-separated labels of letters, digits and inner hyphens.
     */
    public static boolean isValidDomain(String domain) {
        if (domain == null) {
            return false;
        }
        // Empty labels are kept, so "a..b", a leading dot and a trailing dot all fail the length
        // check below.
        Vector labels = splitAt(domain, ".");
        if (labels.size() < 2) {
            return false;
        }
        for (int i = 0; i < labels.size(); i++) {
            String label = (String) labels.elementAt(i);
            int length = label.length();
            // A label is 1 to 63 chars and neither starts nor ends with a hyphen.
            if (length == 0 || length > 63 || label.charAt(0) == '-' || label.charAt(length - 1) == '-') {
                return false;
            }
            for (int j = 0; j < length; j++) {
                char c = label.charAt(j);
                if (!isLetterOrDigit(c) && c != '-') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A login or local part: not empty, no spaces, '@' or quotes, no dot at either end and no two
     * dots in a row.
     */
    public static boolean isValidLocalPart(String s) {
        if (s == null || s.length() == 0 || s.startsWith(".") || s.endsWith(".") || s.indexOf("..") >= 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || c == '@' || c == '"' || c == '<' || c == '>' || c == ',' || c == ';') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ASCII letters and digits, plus '.', '-' and '_'.
     */
    public static boolean isAlnumAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String s) {
        if (s == null) {
            return false;
        }
        int at = s.indexOf('@');
        // at > 0 requires a non-empty local part, and the lastIndexOf check allows only one '@'.
        return at > 0 && at == s.lastIndexOf('@') && isValidLocalPart(s.substring(0, at))
                && isValidDomain(s.substring(at + 1));
    }

    /**
     * An e-mail address, optionally followed by "/path".
     */
    public static boolean isValidEmailWithPath(String s) {
        // s must not be null.
        int slash = s.indexOf('/');
        return isValidEmail(slash < 0 ? s : s.substring(0, slash));
    }

    private static final String[] SERVICE_DOMAINS = {"ya.ru", "yandex.ru", "yandex.ua", "yandex.by",
            "yandex.kz", "yandex.com", "narod.ru"};

    /**
     * Whether the domain is one of the service's own mail domains.
     */
    public static boolean isYandexDomain(String domain) {
        if (domain == null) {
            return false;
        }
        // The domain is trimmed and lowercased, then compared whole; a subdomain of a listed
        // domain does not match.
        String d = domain.trim().toLowerCase();
        for (int i = 0; i < SERVICE_DOMAINS.length; i++) {
            if (SERVICE_DOMAINS[i].equals(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the domain is the default one, which is not shown with the login.
     */
    public static boolean isDefaultDomain(String domain) {
        if (domain == null || domain.length() == 0) {
            // A missing domain counts as the default.
            return true;
        }
        String d = domain.trim().toLowerCase();
        return d.equals("ya.ru") || d.equals("yandex.ru");
    }

    /**
     * "a@b, Name <c@d>; e@f" to EmailAddress objects; empty parts are left out, and a part without
     * a valid address throws IllegalArgumentException. Commas inside quotes do not split.
     */
    public static Vector parseAddressList(String s) {
        Vector result = new Vector();
        if (s == null) {
            return result;
        }
        int length = s.length();
        int start = 0;
        boolean quoted = false;
        // The extra step at i == length acts as a final ',', so the last part is handled even
        // inside an unclosed quote.
        for (int i = 0; i <= length; i++) {
            char c = i < length ? s.charAt(i) : ',';
            if (c == '"') {
                // The quotes stay in the part, and so in the name.
                quoted = !quoted;
            } else if ((c == ',' || c == ';') && (!quoted || i == length)) {
                String part = s.substring(start, i).trim();
                start = i + 1;
                String email = part;
                String name = "";
                // The last '<' and '>' pair marks the address; without one, the whole part is
                // taken as the address.
                int open = part.lastIndexOf('<');
                int close = part.lastIndexOf('>');
                if (open >= 0 && close > open) {
                    email = part.substring(open + 1, close).trim();
                    name = part.substring(0, open).trim();
                }
                if (isValidEmail(email)) {
                    result.addElement(new EmailAddress(email, name));
                } else if (part.length() > 0) {
                    throw new IllegalArgumentException(part);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- phone numbers

    private static boolean isPhoneChar(char c) {
        return Character.isDigit(c) || c == ' ' || c == '-' || c == '(' || c == ')';
    }

    /**
     * Whether s[start, end) is a phone number: an optional '+', then digits, single spaces,
     * hyphens and parentheses, with 7 to 15 digits, starting and ending with a digit or bracket.
     */
    public static boolean isPhoneNumberAt(String s, int start, int end) {
        if (start >= end) {
            return false;
        }
        int i = start;
        if (s.charAt(i) == '+') {
            i++;
        }
        if (i >= end || !Character.isDigit(s.charAt(end - 1))
                || !(Character.isDigit(s.charAt(i)) || s.charAt(i) == '(')) {
            return false;
        }
        if (end - i == 10 && s.charAt(i + 4) == '-' && s.charAt(i + 7) == '-') {
            // an ISO date, "2010-05-31"
            return false;
        }
        int digits = 0;
        char previous = 0;
        for (; i < end; i++) {
            char c = s.charAt(i);
            // Hyphens and brackets may repeat; only two spaces in a row are refused.
            if (!isPhoneChar(c) || (c == ' ' && previous == ' ')) {
                return false;
            }
            if (Character.isDigit(c)) {
                digits++;
            }
            previous = c;
        }
        return digits >= 7 && digits <= 15;
    }

    /**
     * The next phone number at or after from, as {start, end}, or null. A number must not be part
     * of a longer word, link or number.
     */
    public static int[] findPhoneNumber(String s, int from) {
        int length = s.length();
        int i = from;
        while (i < length) {
            char c = s.charAt(i);
            if (!(Character.isDigit(c) || c == '+' || c == '(')) {
                i++;
                continue;
            }
            // The start of the text counts as a space.
            char before = i > 0 ? s.charAt(i - 1) : ' ';
            int end = i + 1;
            while (end < length && isPhoneChar(s.charAt(end))) {
                end++;
            }
            // next keeps the end of the whole run, so the search moves past it even when the
            // trimmed candidate is rejected.
            int next = end;
            // trailing spaces, hyphens and brackets are not part of the number
            while (end > i && !Character.isDigit(s.charAt(end - 1))) {
                end--;
            }
            char after = end < length ? s.charAt(end) : ' ';
            // The chars checked before and after keep digits inside words, links, addresses, ids
            // and longer numbers from matching.
            if (!isLetterOrDigit(before) && "/.=_@&%#:".indexOf(before) < 0
                    && !isLetterOrDigit(after) && after != '@' && after != '/'
                    && isPhoneNumberAt(s, i, end)) {
                return new int[]{i, end};
            }
            // The char at next is not a phone char, or lies past the end, so it is skipped too.
            i = next + 1;
        }
        return null;
    }

    /**
     * The tel: link of a phone number: its digits, with the leading '+' if there is one.
     */
    public static String keepDigits(String number) {
        // The result starts with "tel:".
        StringBuffer out = new StringBuffer("tel:");
        String s = number.trim();
        if (s.startsWith("+")) {
            out.append('+');
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- dates

    /**
     * Sets the hours (east of UTC) added to UTC for every date and time shown.
     */
    public static void setTimeOffsetHours(int hours) {
        offsetHours = hours;
    }

    private static Calendar calendar(long utcMillis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The instant is shifted by the offset and read in GMT, so the platform's own zone never
        // applies. An offset of 3 adds 10800000 ms.
        cal.setTime(new Date(utcMillis + offsetHours * 3600000L));
        return cal;
    }

    private static String hourMinute(Calendar cal) {
        return twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE));
    }

    private static String dayMonth(Calendar cal) {
        return twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(cal.get(Calendar.MONTH) + 1);
    }

    /**
     * The hour of the program's clock (GMT plus the offset).
     */
    public static int currentHourGmt() {
        return calendar(System.currentTimeMillis()).get(Calendar.HOUR_OF_DAY);
    }

    public static int currentMinuteGmt() {
        return calendar(System.currentTimeMillis()).get(Calendar.MINUTE);
    }

    /** "HH:MM" of now. */
    public static String currentHourMinute() {
        return hourMinute(calendar(System.currentTimeMillis()));
    }

    /** "HH:MM". */
    public static String formatTime(long millis) {
        return hourMinute(calendar(millis));
    }

    /**
     * "HH:MM" for today, "DD.MM" for another day of this year, else "DD.MM.YY".
     */
    public static String formatRelativeDate(long millis) {
        Calendar cal = calendar(millis);
        Calendar now = calendar(System.currentTimeMillis());
        if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            // The year is reduced to its last two digits.
            return dayMonth(cal) + "." + twoDigits(cal.get(Calendar.YEAR) % 100);
        }
        if (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
            return hourMinute(cal);
        }
        return dayMonth(cal);
    }

    /** "DD.MM.YYYY HH:MM". */
    public static String formatDetailedDate(long millis) {
        Calendar cal = calendar(millis);
        return dayMonth(cal) + "." + cal.get(Calendar.YEAR) + " " + hourMinute(cal);
    }

    /** Now as "YYYY_MM_DD_HH_MM", for file names. */
    public static String formatDateTimeUnderscore() {
        Calendar cal = calendar(System.currentTimeMillis());
        // Only digits and underscores, so the result has no ':' or spaces.
        return cal.get(Calendar.YEAR) + "_" + twoDigits(cal.get(Calendar.MONTH) + 1) + "_"
                + twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "_" + twoDigits(cal.get(Calendar.HOUR_OF_DAY))
                + "_" + twoDigits(cal.get(Calendar.MINUTE));
    }

    /**
     * Now as "YYYY-MM-DD HH:MM:SS"; the string is made once per second.
     */
    public static synchronized String currentDateCached() {
        // synchronized keeps cachedDate and cachedDateSecond consistent across threads.
        long now = System.currentTimeMillis();
        long second = now / 1000L;
        if (second != cachedDateSecond) {
            Calendar cal = calendar(now);
            cachedDate = cal.get(Calendar.YEAR) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1) + "-"
                    + twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + " " + hourMinute(cal) + ":"
                    + twoDigits(cal.get(Calendar.SECOND));
            cachedDateSecond = second;
        }
        return cachedDate;
    }

    /**
     * A date stamp to UTC milliseconds: "YYYY-MM-DDTHH:MM:SS[.fff][Z|+HH:MM|-HH:MM]" (XEP-0082) or
     * "YYYYMMDDTHH:MM:SS" (XEP-0091); other separators work too. Without a zone the stamp is UTC.
     */
    public static long parseDateMillis(String stamp) {
        // A field ends after its width in digits: 4 for the year and 2 for the others. This lets
        // "YYYYMMDD" split without separators.
        int[] widths = {4, 2, 2, 2, 2, 2};
        int[] fields = new int[6];
        int field = 0;
        int digits = 0;
        int zoneMinutes = 0;
        int length = stamp.length();
        int i = 0;
        for (; i < length && field < 6; i++) {
            char c = stamp.charAt(i);
            if (Character.isDigit(c)) {
                fields[field] = fields[field] * 10 + (c - '0');
                if (++digits == widths[field]) {
                    field++;
                    digits = 0;
                }
            } else if (field >= 4 && (c == 'Z' || c == '+' || c == '-' || c == '.')) {
                break;
            } else if (digits > 0) {
                // a separator after a short field, as in "9:05"
                field++;
                digits = 0;
            }
        }
        // Year, month and day are required.
        if (field < 3) {
            throw new IllegalArgumentException(stamp);
        }
        // skip fractions of a second, then read the zone
        while (i < length && stamp.charAt(i) != 'Z' && stamp.charAt(i) != '+' && stamp.charAt(i) != '-') {
            i++;
        }
        if (i < length && stamp.charAt(i) != 'Z') {
            int sign = stamp.charAt(i) == '-' ? -1 : 1;
            int value = 0;
            int count = 0;
            for (i++; i < length; i++) {
                char c = stamp.charAt(i);
                if (Character.isDigit(c)) {
                    value = value * 10 + (c - '0');
                    count++;
                }
            }
            // One or two digits are hours only, so "+03" gives 180. More digits are HHMM: "+05:30"
            // and "+0530" both give 330.
            zoneMinutes = sign * (count <= 2 ? value * 60 : (value / 100) * 60 + value % 100);
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.YEAR, fields[0]);
        cal.set(Calendar.MONTH, fields[1] - 1);
        cal.set(Calendar.DAY_OF_MONTH, fields[2]);
        cal.set(Calendar.HOUR_OF_DAY, fields[3]);
        cal.set(Calendar.MINUTE, fields[4]);
        cal.set(Calendar.SECOND, fields[5]);
        // getInstance starts from the current time, so the milliseconds must be cleared or they
        // would leak into the result.
        cal.set(Calendar.MILLISECOND, 0);
        // The zone offset is subtracted to reach UTC: "+03:00" moves the time 180 minutes back.
        return cal.getTime().getTime() - zoneMinutes * 60000L;
    }

    /**
     * An ISO 8601 stamp to UTC milliseconds; see parseDateMillis.
     */
    public static long parseIsoDateMillis(String stamp) {
        return parseDateMillis(stamp);
    }

    // ---------------------------------------------------------------- fitting text to widths

    /**
     * text followed by suffix; when too wide for maxWidth, text is cut and ends with "...", while
     * the suffix is kept whole.
     */
    public static String truncateWithEllipsis(String text, String suffix, int maxWidth, Font font) {
        if (text == null) {
            text = "";
        }
        if (font.stringWidth(text) + font.stringWidth(suffix) <= maxWidth) {
            return text + suffix;
        }
        // room may be negative; the loop then cuts to 0 and returns just "..." and the suffix.
        int room = maxWidth - font.stringWidth("...") - font.stringWidth(suffix);
        int end = text.length();
        int width = font.stringWidth(text);
        // Trailing spaces are cut as well, so the result never ends with " ...".
        while (end > 0 && (width > room || text.charAt(end - 1) == ' ')) {
            end--;
            width -= font.charWidth(text.charAt(end));
        }
        return text.substring(0, end) + "..." + suffix;
    }

    /**
     * The text cut to maxWidth with "...", with its width; results are cached.
     */
    public static FittedLabel getCachedLabel(String text, int maxWidth, Font font) {
        // Width and font are part of the key because the same text fits differently under them.
        // The '\0' separators keep the fields apart.
        String key = text + '\0' + maxWidth + '\0' + font.getFace() + '\0' + font.getStyle() + '\0'
                + font.getSize();
        FittedLabel label = (FittedLabel) labelCache.get(key);
        if (label == null) {
            String fitted = truncateWithEllipsis(text, "", maxWidth, font);
            label = new FittedLabel(fitted, font.stringWidth(fitted));
            // The cache is emptied whole at 100 entries, which caps its size.
            if (labelCache.size() >= 100) {
                labelCache.clear();
            }
            labelCache.put(key, label);
        }
        return label;
    }

    /**
     * Word-wraps text to maxWidth into lines, which are consecutive substrings of text (a line
     * break ending a line is left out). There is always at least one line.
     */
    public static void wrapTextInto(String text, Font font, Vector lines, int maxWidth) {
        wrapTextMaxWidth(text, font, lines, maxWidth);
    }

    /**
     * As wrapTextInto; returns the width of the widest line.
     */
    public static int wrapTextMaxWidth(String text, Font font, Vector lines, int maxWidth) {
        String rest = text == null ? "" : text;
        int widest = 0;
        while (true) {
            int cut = LayoutEngine.findBreak(rest, font, maxWidth, true);
            // A cut of 0 or less takes the whole rest as the last line.
            String line = cut <= 0 ? rest : rest.substring(0, cut);
            int end = line.length();
            while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
                end--;
            }
            line = line.substring(0, end);
            lines.addElement(line);
            widest = Math.max(widest, font.stringWidth(line));
            if (cut > 0 && cut < rest.length() && rest.charAt(cut - 1) == '\r' && rest.charAt(cut) == '\n') {
                cut++; // CR LF is one line break
            }
            // The loop ends when there is no break or the break is at the end, so even empty text
            // adds one line.
            if (cut <= 0 || cut >= rest.length()) {
                return widest;
            }
            rest = rest.substring(cut);
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * A key code (as GameCanvas delivers it) to the move mask of ScrollCanvas.applyKeyMask: the
     * direction keys give 1 up, 2 down, 4 left, 8 right and fire 16; the keypad's '2', '8', '4'
     * and '6' move a page that way (adding 256, 512, 1024, 2048) and '5' is fire. Other keys give
     * 0, which no view takes, so '1' and '3' stay free for stepping between messages.
     */
    public static int getFlagsForCode(int keyCode) {
        // Game-action constants are small ints, and digit-key codes equal the chars '0'..'9', so
        // the cases do not collide.
        switch (keyCode) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
            case '5':
                return 16;
            case '2':
                return 1 | 256;
            case '8':
                return 2 | 512;
            case '4':
                return 4 | 1024;
            case '6':
                return 8 | 2048;
            default:
                return 0;
        }
    }

    // ---------------------------------------------------------------- misc

    /**
     * A fresh non-negative random id.
     */
    public static int nextRandomInt() {
        // Clearing the sign bit keeps the result non-negative, including for MIN_VALUE, where
        // Math.abs would not.
        return random.nextInt() & 0x7FFFFFFF;
    }

    /**
     * Sorts by KeyProvider.getKey (negative: this one first), keeping the order of equal ones.
     */
    public static void sortVector(Vector items) {
        // Insertion sort; only a strictly positive key moves an element, which keeps equal ones in
        // order. Every element must be a KeyProvider.
        int count = items.size();
        for (int i = 1; i < count; i++) {
            Object item = items.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((KeyProvider) items.elementAt(j)).getKey(item) > 0) {
                items.setElementAt(items.elementAt(j), j + 1);
                j--;
            }
            items.setElementAt(item, j + 1);
        }
    }

    /**
     * Reads until length bytes are in or the stream ends; returns the count, -1 when it ended at
     * once.
     */
    public static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            // read may return fewer bytes than asked, hence the loop. length must not exceed
            // buffer.length.
            int count = in.read(buffer, total, length - total);
            if (count < 0) {
                // -1 only when no byte was read; otherwise the partial count.
                return total == 0 ? -1 : total;
            }
            total += count;
        }
        return total;
    }

    /**
     * Resizes to width x height by nearest neighbour, keeping transparency.
     */
    public static Image scaleImage(Image image, int width, int height) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        if (sourceWidth == width && sourceHeight == height) {
            return image;
        }
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Integer nearest-neighbour mapping; halving a width of 100 takes every second pixel.
            int row = (y * sourceHeight / height) * sourceWidth;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * sourceWidth / width];
            }
        }
        // true makes the alpha of each pixel apply.
        return Image.createRGBImage(target, width, height, true);
    }

    /**
     * gzip (RFC 1952) of the data.
     */
    public static byte[] gzipBytes(byte[] data) {
        Deflater deflater = new Deflater();
        // 15 window bits, plus 16 for the gzip wrapper
        deflater.init(JZlib.Z_BEST_COMPRESSION, 15 + 16);
        deflater.setInput(data, 0, data.length, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 4 + 64);
        byte[] buffer = new byte[1024];
        int err;
        // Each pass drains up to 1024 bytes. next_out_index counts the bytes written since
        // setOutput reset it to 0.
        do {
            deflater.setOutput(buffer, 0, buffer.length);
            err = deflater.deflate(JZlib.Z_FINISH);
            out.write(buffer, 0, deflater.next_out_index);
        } while (err == JZlib.Z_OK);
        // end runs before the error check, so the deflater is released on both paths.
        deflater.end();
        // Any code other than Z_OK and Z_STREAM_END, Z_BUF_ERROR among them, ends in this
        // exception.
        if (err != JZlib.Z_STREAM_END) {
            throw new IllegalStateException("gzip: " + deflater.msg);
        }
        return out.toByteArray();
    }

    /**
     * An XML text to its element tree, null for an empty or unreadable text.
     */
    public static XmlElement parseHtml(String xml) {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        // An array, because the anonymous class can only write to a final local. It ends up
        // holding the last element reported.
        final XmlElement[] root = new XmlElement[1];
        try {
            new HtmlTokenizer(new CacheBase() {
                protected void onElement(XmlElement element) {
                    root[0] = element;
                }
            }, xml.length()).parse(new StringCharReader(xml), false);
        } catch (Throwable e) {
            return null;
        }
        return root[0];
    }

    /**
     * Sends an SMS through JSR 120: 0 sent, 1 not allowed by the user or the platform, 2 failed
     * (also when the phone has no JSR 120).
     */
    public static int sendSms(String phone, String text) {
        try {
            SmsSender.send(phone, text);
            return 0;
        } catch (SecurityException e) {
            return 1;
        } catch (Throwable e) {
            return 2;
        }
    }
}
