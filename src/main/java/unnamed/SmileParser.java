package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class SmileParser implements ResultCallback {

    public static Vector codes;
    private static TrieNode root;
    private static SmileParser instance;

    private int maxWidth;
    private SpriteSheet textStyle = SpriteSheet.getRibbonIcons();

    public static synchronized SmileParser getInstance() {
        if (instance == null) {
            instance = new SmileParser("/smiles");
        }

        return instance;
    }

    private static void addTrieEntry(String s, int index) {
        TrieNode node = root;
        int i = 0;
        for (int length = s.length(); i < length; i++) {
            char ch = s.charAt(i);

            TrieNode child;
            if ((child = node.getChild(ch)) == null) {
                child = new TrieNode();
                node.children.addElement(child);
                node.key = new StringBuffer()
                        .append(node.key)
                        .append(ch)
                        .toString();
            }
            node = child;
        }

        node.index = index;
    }

    private SmileParser(String path) {
        codes = new Vector();
        root = new TrieNode();

        try {
            boolean startOfLine = true;
            boolean convertCr = false;
            boolean endOfLine = false;
            InputStream is = getClass().getResourceAsStream(path);
            int next;
            StringBuffer currToken = new StringBuffer(10);
            int index = 0;
            while ((next = is.read()) >= 0) {
                switch (next) {
                case '\t':
                    break;

                case '\r':
                case '\n':
                    if (convertCr) {
                        endOfLine = true;
                        break;
                    }
                    continue;

                default:
                    currToken.append((char) next);
                    convertCr = true;
                    continue;
                }

                String token = currToken.toString();
                if (startOfLine) {
                    codes.addElement(token);
                }

                addTrieEntry(token, index);

                currToken.setLength(0);
                startOfLine = false;

                if (endOfLine) {
                    convertCr = false;
                    endOfLine = false;
                    index++;
                    startOfLine = true;
                }
            }

            is.close();
        } catch (Exception e) {}

        // Link prefixes and inline control codes
        addTrieEntry("http://", -2);
        addTrieEntry("https://", -2);
        addTrieEntry("mailto:", -2);
        addTrieEntry("\001", 67108864);
        addTrieEntry("\002", 83886080);
        addTrieEntry("\003", 100663296);
        // colour code, followed by six hex digits
        addTrieEntry("\004", 16777216);
        addTrieEntry("\005", 117440512);
        addTrieEntry("\006", 134217728);
        addTrieEntry("\007", 50331648);
        addTrieEntry("\08", 150994944);
        addTrieEntry("\09", 167772160);
        addTrieEntry("\0A", 0);
        addTrieEntry(":imgicon", 27);
        addTrieEntry(":txticon", 28);
        addTrieEntry(":audioicon", 29);
        addTrieEntry(":arcicon", 30);
        addTrieEntry(":mapicon", 31);
    }

    public final void accept(Object parm) {
        LinkItem link = (LinkItem) parm;
        int stage = 0;
        while (stage < 2) {
            String s = stage == 0 ?
                    link.item.subject :
                    link.item.toString();
            stage++;
            LinkItem client = link;
            boolean parseCodes = AppSettings.getInstance().confirmSend;
            Vector parts = link.lines;
            if (s != null) {
                String in = s;
                int prevPos = 0;
                int[] range = WapTextUtils.findPhoneNumber(in, 0);
                if (range == null) {
                    s = in;
                } else {
                    StringBuffer out = new StringBuffer();
                    for (; range != null; ) {
                    String phone = in.substring(range[0], range[1]);
                    out.append(in.substring(prevPos, range[0]));
                    out.append("\08");
                    out.append(phone);
                    out.append("\08");
                    prevPos = range[1];

                    range = WapTextUtils.findPhoneNumber(in, prevPos);
                    }

                    int n = Math.min(prevPos, in.length());
                    out.append(in.substring(n, in.length()));
                    s = out.toString();
                }

                if (link.item.type != 2) {
                    LinkItem link2 = link;
                    String sm = s;
                    String color = "ff0000";
                    String arrow = "<";
                    if (link2.item.type == 1
                            || link2.item.type == 5) {
                        color = "0000ff";
                        arrow = ">";
                    }

                    StringBuffer out = new StringBuffer("\u0004").append(color);
                    String time;
                    if (link2.item.type == 4
                            || link2.item.type == 5) {
                        time = WapTextUtils.formatRelativeDate(link2.item.timestamp);
                    } else {
                        time = link2.item.getFormattedTime();
                    }

                    out.append(time).append(arrow).append(" ");
                    out.append("\u0004").append("000000");
                    out.append(sm);

                    s = out.toString();
                }

                s = replaceMapLinks(s);
                wrapText(s, 0, false, parseCodes, false, parts, client, this.maxWidth, this.textStyle);
            }
        }
    }

    public final void showMessage(LinkItem link, int width) {
        link.lines = new Vector();
        this.maxWidth = width;
        CallbackQueue.getInstance().post(this, link);
    }

    private static String replaceMapLinks(String s) {
        String url = "http://mobile.maps.yandex.net";
        if (s.indexOf(url) == -1) {
            return s;
        }

        CharBuilder out = new CharBuilder(s.length() + 30);
        int pos;

        while ((pos = s.indexOf(url)) != -1) {
            int coordIdx;
            String leading = "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b";

            if ((coordIdx = s.indexOf(leading)) != -1 && coordIdx < pos) {
                out
                    .appendString(
                            s.substring(0, coordIdx + leading.length()))
                    .appendString(" ");
            } else {
                out.appendString(s.substring(0, pos));
            }

            s = s.substring(pos);

            int end = s.indexOf(' ');
            char[] delims = new char[] { ' ', '\t', '\r', '\n',
                    (char) 160 };
            for (int i = 0; i < delims.length; i++) {
                int delimPos;
                if ((delimPos = s.indexOf(delims[i])) != -1
                        && (end == -1 || delimPos < end)) {
                    end = delimPos;
                }
            }
            if (end == -1) {
                end = s.length();
            }

            String link = s.substring(0, end);
            s = s.substring(end);
            out.appendString(":mapicon");
            out.appendString("\08");
            out.appendString(extractDesc(link));
            out.appendString("\08");
            out.appendString("\09");
            out.appendString(link);
            out.appendString("\09");
        }

        out.appendString(s);
        return out.toString();
    }

    public static String extractDesc(String url) {
        String tag = "desc=";
        String desc = "";

        int pos = -1;
        if ((pos = url.indexOf(tag)) != -1) {
            int end;
            if ((end =
                    url.indexOf('&',
                            pos
                                    + tag
                                            .length())) == -1) {
                end = url.length();
            }

            desc = WapTextUtils
                    .urlDecodeSafe(url.substring(pos
                            + tag.length(), end));
        }
        return desc;
    }

    public static boolean wrapText(String s, int color, boolean bold,
            boolean parseCodes, boolean oneLine, Vector lines, LayoutListener client, int maxW, SpriteSheet textStyle
            ) {
        if (root == null) {
            getInstance();
        }

        if (s == null) {
            return true;
        }

        boolean strike = false;
        boolean italic = false;
        boolean underline = false;
        boolean trackLinks = false;
        boolean skipText = false;
        int lineWidth = 0;
        int runWidth = 0;
        int runStartPos = 0;
        StringBuffer lastLinkItem = null;

        CharBuilder substr = new CharBuilder(50);
        int length = 0;
        int i = 0;
        length = s.length();
        RichText lineItem = new RichText(textStyle);
        lines.addElement(lineItem);
        Font bodyFont = FontCache.getStyledFont(false, false);
        lineItem.setFont(bodyFont);
        lineItem.addColorCode(color);
        for (; i < length; i++) {
            TrieNode node = root;
            int type = -1;
            int startPos = i;
            int endPos = i;
            for (; i < length; i++) {
                char ch = s.charAt(i);
                if (skipText) {
                    switch (ch) {
                    case ' ':
                    case '\t':
                    case '\r':
                    case '\n':
                    case 160:
                        skipText = false;
                        if (runStartPos != i) {
                            substr.appendString(s.substring(runStartPos, i));
                            runStartPos = i;
                            lineWidth += runWidth;
                            runWidth = 0;
                        }
                        if (substr.count > 0) {
                            lineItem.addItem(substr.toString());
                            lineItem.toggleStrike();
                            lineItem.setWrapped();
                            lineItem.addItem(lastLinkItem.toString());
                            lineItem.setWrapped();
                            lastLinkItem = null;
                            strike = false;
                        }
                        substr.setLength(0);
                        break;
                    }
                    break;
                } else if ((node = node.getChild(ch)) == null) {
                    break;
                } else if (node.index != -1) {
                    type = node.index;
                    endPos = i;
                }
            }

            if (type == -2
                    && !trackLinks
                    && !strike) {
                if (substr.count > 0) {
                    lineItem.addItem(substr.toString());
                }

                substr.setLength(0);
                lineItem.toggleStrike();
                skipText = true;
                strike = true;
                lastLinkItem = new StringBuffer();
            }

            if (type >= 0
                    && (!trackLinks || trackLinks
                            && type == 167772160)) {
                if (runStartPos != startPos) {
                    substr
                            .appendString(s.substring(runStartPos, startPos));
                    lineWidth += runWidth;
                    runWidth = 0;
                }

                if (substr.count > 0) {
                    lineItem.addItem(substr.toString());
                }
                substr.setLength(0);

                int smileyWidth = type < 16777216 && textStyle != null
                        ? textStyle.frameWidth
                        : 0;

                if (lineWidth + smileyWidth > maxW) {
                    if (client != null) {
                        client.onLayoutDone(false);
                    }

                    if (oneLine) {
                        if ((lineItem.items
                                .lastElement() instanceof String)) {
                            String lastItem = (String) lineItem.items
                                    .lastElement();
                            if (lastItem.endsWith(" ")) {
                                lineItem.items.removeElement(lastItem);
                                lineItem.items
                                        .addElement(lastItem.substring(0,
                                                lastItem.length() - 1));
                            }
                        }
                        return i >= length;
                    }

                    lineItem = new RichText(textStyle);
                    lines.addElement(lineItem);
                    lineItem.padding = color;
                    lineItem.setFont(bodyFont);

                    if (bold) {
                        lineItem.toggleBold();
                    }
                    if (italic) {
                        lineItem.toggleItalic();
                    }
                    if (underline) {
                        lineItem.toggleUnderline();
                    }
                    if (strike) {
                        lineItem.toggleStrike();
                    }
                    lineWidth = 0;
                }

                if (type == 16777216) {
                    color = parseHexColor(s.substring(endPos + 1, endPos
                            + 7));
                    endPos += 6;
                    lineItem.addColorCode(color);
                } else if (type == 117440512) {
                    bold = !bold;
                    lineItem.toggleBold();
                } else if (type == 134217728) {
                    italic = !italic;
                    lineItem.toggleItalic();
                } else if (type == 50331648) {
                    underline = !underline;
                    lineItem.toggleUnderline();
                } else if (type == 150994944) {
                    strike = !strike;
                    lineItem.toggleStrike();
                } else if (type == 167772160) {
                    trackLinks = !trackLinks;
                    lineItem.setWrapped();
                } else if (strike
                        || type == 16777216 || ((type < 27
                                || type > 31) && !parseCodes)) {
                    lineItem.addItem(s.substring(startPos, endPos + 1));
                } else {
                    lineItem.addCode(type);
                }

                lineWidth += smileyWidth;
                runStartPos = endPos + 1;
                i = endPos;
            } else {
                i = startPos;
                char ch = s.charAt(i);
                int minWidth = trackLinks ? 0
                        : FontCache.getStyledFont(bold, italic)
                                .charWidth(ch);
                if (skipText && lastLinkItem != null) {
                    lastLinkItem.append(ch);
                }

                if (ch != ' ') {
                    char sym = 0;
                    if (ch == '\r'
                            || ch == '\n') {
                        sym = 1;
                    }

                    if (runWidth + minWidth > maxW || sym != 0) {
                        substr
                                .appendString(s.substring(
                                        runStartPos, i));
                        lineWidth += runWidth;
                        runWidth = 0;
                        runStartPos = i;

                        if (sym != 0) {
                            runStartPos++;
                        }
                    }

                    if (lineWidth + runWidth + minWidth > maxW
                            || sym != 0) {
                        if (substr.count > 0) {
                            lineItem.addItem(substr.toString());
                        }

                        if (strike) {
                            lineItem.toggleStrike();
                        }
                        
                        substr.setLength(0);
                        lineWidth = 0;
                        if (ch == 160) {
                            lineItem.padding = 0x904090;
                        }

                        if (oneLine) {
                            if (substr.count > 0) {
                                lineItem.addItem(substr.toString());
                            }

                            if ((lineItem.items
                                    .lastElement() instanceof String)) {
                                String lastItem = (String) lineItem.items
                                        .lastElement();
                                if (lastItem.endsWith(" ")) {
                                    lineItem.items
                                            .removeElement(lastItem);
                                    lineItem.items
                                            .addElement(lastItem
                                                    .substring(0,
                                                            lastItem.length() - 1));
                                }
                            }
                            return i >= length;
                        }

                        lineItem = new RichText(textStyle);
                        lines.addElement(lineItem);

                        if (client != null) {
                            client.onLayoutDone(false);
                        }

                        lineItem.padding = color;
                        lineItem.setFont(bodyFont);
                        if (bold) {
                            lineItem.toggleBold();
                        }
                        if (italic) {
                            lineItem.toggleItalic();
                        }
                        if (underline) {
                            lineItem.toggleUnderline();
                        }
                        if (strike) {
                            lineItem.toggleStrike();
                        }
                    }
                }

                if (ch == '\t') {
                    ch = 32;
                }

                if (ch > 31) {
                    runWidth += minWidth;
                }

                if (ch == ' '
                        || ch == '@') {
                    if (i > runStartPos) {
                        substr
                                .appendString(s.substring(runStartPos,
                                        i));
                    }

                    if (ch > 31) {
                        substr.appendChar(ch);
                    }

                    lineWidth += runWidth;
                    runStartPos = i + 1;
                    runWidth = 0;
                }
            }
        }

        if (runStartPos != i) {
            substr.appendString(s.substring(runStartPos, i));
        }

        if (substr.count > 0) {
            lineItem.addItem(substr.toString());
            if (underline) {
                lineItem.toggleUnderline();
            }
            // A link that ends the message is closed as a space would close it.
            if (skipText) {
                lineItem.toggleStrike();
                lineItem.setWrapped();
                lineItem.addItem(lastLinkItem.toString());
                lineItem.setWrapped();
            }
        }

        if (lineItem.items.isEmpty()) {
            lines.removeElementAt(lines.size() - 1);
        }

        if (client != null) {
            client.onLayoutDone(true);
        }

        return true;
    }

    private static int parseHexColor(String s) {
        int r = 0;
        try {
            r = Integer.parseInt(s, 16);
        } catch (Exception e) {}

        return r;
    }

}
