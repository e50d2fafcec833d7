/*
 * Provides multi-tap text entry for phone keypads, plus direct character keys and a native text
 * box fallback. handleKey takes one queued key per call. A digit key inserts a pending character
 * at the cursor, a repeat of the same key replaces it with the next letter of
 * keyChars[mode][digit], and one second of inactivity commits it by moving the cursor past it. The
 * text lives in buffer, not in the inherited text, and getText and setText are overridden to
 * match. paint and handleKey are synchronized on the item, and paint also draws a small popup
 * showing the input mode or the letters of the key being tapped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class InputTextItem
extends TextItemBase
implements MenuCommandHost {
    private boolean focused;
    /**
     * Rows used by direct character keys: the key code minus the range start (1072, 1040, 97 or
     * 65) indexes rows 0 to 3 respectively.
     */
    private static final String[] charSets = new String[]{"абвгдежзийклмнопрстуфхцчшщъыьэюя", "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"};
    /**
     * Indexed by mode 0 to 4; mode also selects the keyChars row, so keyChars needs a row for each
     * of these five modes.
     */
    private static final String[] modeNames = new String[]{"рус", "РУС", "eng", "ENG", "123"};
    private int mode = 0;
    /**
     * keyChars[mode][digit] lists the letters cycled by that digit key; its last character is what
     * a long press enters.
     */
    public static String[][] keyChars;
    private StringBuffer buffer;
    /**
     * While a multi-tap character is pending, cursor points at that character rather than after
     * it.
     */
    private int cursor;
    /**
     * Long.MAX_VALUE means no commit timeout is pending, because now minus it is negative and
     * never exceeds 1000.
     */
    private long lastKeyTime;
    private int repeatIndex;
    /**
     * True while a tentative multi-tap character sits at the cursor.
     */
    private boolean multiTap;
    /**
     * True when the current press repeats the previous key, so the character at the cursor is
     * replaced instead of inserted.
     */
    private boolean cycling;
    /**
     * -99999 means no key is remembered, so the next digit press always starts a new character.
     */
    private int lastKey;
    private int clipWidth;
    private int lineHeight;
    private Font font;
    private String modeLabel = "";
    private int modeLabelWidth = 0;
    /**
     * -1 makes the popup show the mode name with an icon; otherwise it is the index in modeLabel
     * of the letter to highlight.
     */
    private int highlightIndex;
    private long highlightTime;
    private static Command insertSymbolCmd = new Command("Вставить символ", Command.SCREEN, 98);
    private static Command languageCmd = new Command("Язык", Command.SCREEN, 99);
    private static Command clearCmd = new Command("Очистить", Command.SCREEN, 100);
    private Vector commands;
    /**
     * Zero or negative; adjustScroll moves it in 30-pixel steps to keep the cursor visible.
     */
    private int scrollOffset = 0;
    private final boolean smallScreen = DeviceInfo.getPlatform() == 1;

    public InputTextItem(String title, String text, int constraints, int initialMode) {
        super(title, text, constraints);
        this.mode = initialMode;
        this.lastKeyTime = Long.MAX_VALUE;
        this.highlightTime = Long.MAX_VALUE;
        this.repeatIndex = -1;
        this.lastKey = -99999;
        this.font = FontCache.getSmallPlainFont();
        this.lineHeight = this.font.getHeight() + 2;
        this.modeLabelWidth = 0;
        for (int i = 0; i < modeNames.length; ++i) {
            this.modeLabelWidth = Math.max(this.modeLabelWidth, this.font.stringWidth(modeNames[i]));
        }
        // The popup box width is the widest mode name plus 4 pixels, so every mode fits without
        // resizing.
        this.modeLabelWidth += 4;
        if (text == null) {
            text = "";
        }
        this.buffer = new StringBuffer(text);
        // Editing starts with the cursor after the existing text.
        this.cursor = this.buffer.length();
        this.commands = new Vector(2);
        this.commands.addElement(clearCmd);
        // Touch devices get only the clear command; the symbol and language commands also need a
        // keypad, and the language command needs constraints that allow switching.
        if (!DeviceInfo.touchScreen) {
            this.commands.addElement(insertSymbolCmd);
            if (this.allowsLanguageSwitch()) {
                this.commands.addElement(languageCmd);
            }
        }
        this.updateLayout();
    }

    /**
     * Handles at most one queued key per call, then runs the one-second timeouts and refreshes the
     * screen. Any exception abandons the remaining steps, but the refresh still happens.
     */
    public synchronized void handleKey() {
        try {
            if (this.form == null) {
                return;
            }
            long now = System.currentTimeMillis();
            int key = this.form.dequeueKey();
            // The mode key is pound on platform 1 and star elsewhere. With language switching it
            // cycles modes 0 to 4 and wraps; otherwise it only toggles Latin lower case (2) and
            // upper case (3).
            if (key == (DeviceInfo.getPlatform() == 1 ? Canvas.KEY_POUND : Canvas.KEY_STAR)) {
                if (this.allowsLanguageSwitch()) {
                    ++this.mode;
                    if (this.mode == 5) {
                        this.mode = 0;
                    }
                } else {
                    this.mode = this.mode == 2 ? 3 : 2;
                }
                this.showModeLabel();
            }
            // A held digit replaces the character at the cursor with the last character of that
            // key's row. This relies on the cursor still resting on the pending character from the
            // first press.
            if (ListScreen.isKeyHeld()) {
                int held = ListScreen.getLastDigit();
                if (held >= Canvas.KEY_NUM0 && held <= Canvas.KEY_NUM9) {
                    int keyIndex = held - Canvas.KEY_NUM0;
                    String chars = keyChars[this.mode][keyIndex];
                    int lastIdx = chars.length() - 1;
                    String last = chars.substring(lastIdx, lastIdx + 1);
                    this.dirty = true;
                    this.buffer.deleteCharAt(this.cursor);
                    this.buffer.insert(this.cursor, last);
                    this.buffer.length();
                    this.notifyChanged();
                }
                ListScreen.resetKeyState();
            }
            if (key != 0) {
                // Digit keys are ignored once the buffer reaches 255 characters.
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && this.buffer.length() < 255) {
                    int digit = key - Canvas.KEY_NUM0;
                    if (key == this.lastKey) {
                        ++this.repeatIndex;
                        // Cycles through the key's letters; with a 4-letter row the index goes 0,
                        // 1, 2, 3, then back to 0.
                        this.repeatIndex %= keyChars[this.mode][digit].length();
                        this.multiTap = true;
                        this.cycling = true;
                    } else {
                        // A different key while a character is pending first steps past it, which
                        // commits it before the new one is inserted.
                        if (this.multiTap) {
                            ++this.cursor;
                        }
                        this.repeatIndex = 0;
                        this.lastKey = key;
                        this.multiTap = true;
                        this.cycling = false;
                        this.adjustScroll();
                    }
                    this.lastKeyTime = now;
                    String ch = keyChars[this.mode][digit].substring(this.repeatIndex, this.repeatIndex + 1);
                    // The popup shows the whole letter row with repeatIndex highlighted, for one
                    // second from highlightTime.
                    this.modeLabel = keyChars[this.mode][digit];
                    this.highlightIndex = this.repeatIndex;
                    this.highlightTime = now;
                    this.dirty = true;
                    // On a repeat the old tentative letter is removed. The cursor is not advanced
                    // after inserting, so it stays on the new letter.
                    if (this.cycling) {
                        this.buffer.deleteCharAt(this.cursor);
                    }
                    this.buffer.insert(this.cursor, ch);
                    this.buffer.length();
                    this.notifyChanged();
                } else if (InputTextItem.isInputChar(key) && this.buffer.length() < 255) {
                    int idx;
                    String ch = " ";
                    if (key >= 1072 && key <= 1103) {
                        idx = key - 1072;
                        ch = charSets[0].substring(idx, idx + 1);
                    } else if (key >= 1040 && key <= 1071) {
                        idx = key - 1040;
                        ch = charSets[1].substring(idx, idx + 1);
                    } else if (key >= 97 && key <= 122) {
                        idx = key - 97;
                        ch = charSets[2].substring(idx, idx + 1);
                    } else if (key >= 65 && key <= 90) {
                        idx = key - 65;
                        ch = charSets[3].substring(idx, idx + 1);
                    }
                    this.dirty = true;
                    this.buffer.insert(this.cursor, ch);
                    this.buffer.length();
                    this.notifyChanged();
                    this.moveCursor(1);
                } else if (key == 2 && key != Canvas.KEY_NUM4) {
                    this.moveCursor(0);
                    this.lastKey = 2;
                    if (this.multiTap) {
                        this.multiTap = false;
                    }
                } else if (key == 5 && key != Canvas.KEY_NUM6) {
                    this.moveCursor(1);
                    this.lastKey = 5;
                    if (this.multiTap) {
                        this.multiTap = false;
                    }
                } else if ((key == 1231231 || key == CommandMenu.keyBack || key == CommandMenu.keyMenu) && this.buffer.length() > 0) {
                    if (this.multiTap) {
                        this.moveCursor(1);
                    }
                    this.multiTap = false;
                    this.cycling = false;
                    this.lastKey = 1231231;
                    this.dirty = true;
                    this.buffer.deleteCharAt(Math.max(0, this.cursor - 1));
                    this.buffer.length();
                    this.notifyChanged();
                    this.moveCursor(0);
                }
            }
            // After one second without a digit press, the pending letter is committed by moving
            // the cursor past it, clamped to the length. Clearing lastKey makes the same key start
            // a new letter next time.
            if (now - this.lastKeyTime > 1000) {
                this.lastKey = -99999;
                this.lastKeyTime = Long.MAX_VALUE;
                this.cursor = Math.min(this.buffer.length(), this.cursor + 1);
                this.multiTap = false;
                this.adjustScroll();
            }
            // Hides the popup one second after it was last shown.
            if (now - this.highlightTime > 1000) {
                this.highlightTime = Long.MAX_VALUE;
                this.modeLabel = "";
                this.highlightIndex = -1;
            }
        }
        catch (Exception e) {
        }
        ListScreen.refreshScreen();
    }

    /**
     * Reports the new length to the listener, then recomputes the centred positions from the
     * buffer.
     */
    private void notifyChanged() {
        if (this.lengthListener != null) {
            this.lengthListener.onLengthChanged(this.buffer.length());
        }
        this.updateLayout();
    }

    public void showModeLabel() {
        this.highlightTime = System.currentTimeMillis();
        this.modeLabel = modeNames[this.mode];
        this.highlightIndex = -1;
    }

    /**
     * The first frame after gaining focus shows the mode name popup. Every selected frame
     * registers this item with the TaskThread singleton, and losing focus hides the popup.
     */
    public synchronized void paint(Graphics g, int width, boolean selected) {
        try {
            TaskThread task = TaskThread.getInstance();
            long now = System.currentTimeMillis();
            if (selected) {
                if (!this.focused) {
                    this.modeLabel = modeNames[this.mode];
                    this.highlightTime = now;
                }
                task.setTask(this);
            } else {
                this.highlightTime = Long.MAX_VALUE;
                this.modeLabel = "";
                this.highlightIndex = -1;
            }
            this.focused = selected;
            this.clipWidth = g.getClipWidth();
            g.setFont(this.font);
            g.setColor(this.textColor);
            g.drawString(this.label, this.labelX, 1, 0);
            g.translate(0, this.font.getHeight() + 1);
            int h = this.font.getHeight();
            int w = this.clipWidth - 4;
            if (this.editable) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h - 1);
            }
            g.setColor(8947848);
            g.drawRect(0, 0, w, h - 1);
            g.clipRect(0, 0, w - 2, h);
            g.setColor(0);
            // Once scrolled, the text starts at the left margin instead of the centred textX.
            int x = this.scrollOffset != 0 ? 2 : this.textX;
            String visibleText = this.getDisplayText();
            int cursorPixX = x + this.getCursorPixelX() + this.scrollOffset;
            int drawX = x + this.scrollOffset;
            g.setColor(0);
            g.clipRect(2, 0, this.clipWidth, this.lineHeight);
            g.drawString(visibleText, drawX, 0, 0);
            g.setColor(0);
            if (selected) {
                // A pending letter is drawn on a highlight block as wide as the character, or at
                // least a star's width in password mode. Otherwise a caret blinks on an 800 ms
                // cycle, visible for the first 400 ms.
                if (this.multiTap) {
                    char currentChar = this.buffer.charAt(this.cursor);
                    int charW = this.font.charWidth(currentChar);
                    if (this.password) {
                        charW = Math.max(charW, this.font.charWidth('*'));
                    }
                    g.setColor(10930431);
                    g.fillRect(cursorPixX, 1, charW, this.lineHeight - 2);
                    g.setColor(0);
                    g.drawChar(currentChar, cursorPixX, 0, 0);
                } else if (now % 800 < 400) {
                    g.setColor(0);
                    g.fillRect(cursorPixX - 1, 0, 2, this.lineHeight);
                }
            }
            if (selected) {
                g.translate(0, -(this.font.getHeight() + 1));
                InputTextItem self = this;
                // The popup is right-aligned on the label row. It is modeLabelWidth wide, plus an
                // emoticon frame and 2 pixels when showing the mode name.
                int startX = this.modeLabelWidth;
                if (self.highlightIndex == -1) {
                    SpriteSheet emoticons = SpriteSheet.getEmoticons();
                    startX += 2 + (emoticons == null ? 0 : emoticons.frameWidth);
                }
                int boxX = this.clipWidth - 2 - startX;
                int boxY = 1;
                int boxW = startX;
                int boxH = this.lineHeight - 1;
                if (!DeviceInfo.touchScreen && this.modeLabel != null && this.modeLabel.length() > 0 && System.currentTimeMillis() - this.highlightTime < 1000) {
                    int shiftX = 2;
                    int prevClipX = g.getClipX();
                    int prevClipY = g.getClipY();
                    int prevClipW = g.getClipWidth();
                    int prevClipH = g.getClipHeight();
                    int prevColor = g.getColor();
                    Font prevFont = g.getFont();
                    g.setClip(boxX, boxY, boxW, boxH);
                    g.setColor(14474460);
                    g.fillRect(boxX, boxY + 1, boxW, boxH - 1);
                    if (this.highlightIndex == -1) {
                        int modeLabelOffset = 0;
                        SpriteSheet emoticons = SpriteSheet.getEmoticons();
                        if (emoticons != null) {
                            emoticons.draw(g, this.smallScreen ? 1 : 0, boxX + 2, boxY + (boxH - emoticons.frameHeight) / 2 + 2);
                            modeLabelOffset = emoticons.frameWidth;
                        }
                        g.setColor(0);
                        g.drawString(this.modeLabel, boxX + 2 + modeLabelOffset + 2, 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // If the highlighted letter would pass the box's right edge, the row
                        // shifts left so that letter ends at mid-box. With boxW 40, offX 50 and
                        // curW 8, shiftX = 2 - (58 - 20) = -36.
                        int offX = prevFont.stringWidth(this.modeLabel.substring(0, this.highlightIndex));
                        int curW = prevFont.stringWidth(this.modeLabel.substring(this.highlightIndex, this.highlightIndex + 1));
                        if (offX + curW > boxW) {
                            shiftX = 2 - (offX + curW - boxW / 2);
                        }
                        g.setColor(0);
                        g.drawString(this.modeLabel, boxX + shiftX, 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(10930431);
                        g.fillRect(boxX + offX + shiftX, boxY + 2, curW, boxH - 3);
                        g.setColor(0);
                        g.drawString(this.modeLabel.substring(this.highlightIndex, this.highlightIndex + 1), boxX + offX + shiftX, 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(9210508);
                    g.drawRect(boxX, boxY + 1, boxW - 1, boxH - 2);
                    g.setColor(prevColor);
                    // Restores the clip and colour saved above so later drawing is unaffected; the
                    // font is not changed here.
                    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Masks with one '*' per character, so cursor positions are measured on the same string that
     * is drawn.
     */
    private String getDisplayText() {
        if (!this.password) {
            return this.buffer.toString();
        }
        StringBuffer masked = new StringBuffer();
        int i = 0;
        while (i < this.buffer.length()) {
            masked.append('*');
            ++i;
        }
        return masked.toString();
    }

    private void moveCursor(int direction) {
        if (direction == 0) {
            this.cursor = Math.max(0, this.cursor - 1);
        } else if (direction == 1) {
            this.cursor = Math.min(this.buffer.length(), this.cursor + 1);
        }
        this.adjustScroll();
    }

    /**
     * Moves by at most one 30-pixel step per call. It scrolls right when the cursor is left of the
     * box, and left when the cursor is within 30 pixels of the right edge.
     */
    private void adjustScroll() {
        int cursorX = this.getCursorPixelX() + this.scrollOffset;
        if (cursorX < 0) {
            this.scrollOffset += 30;
        } else if (cursorX > this.clipWidth - 30) {
            this.scrollOffset -= 30;
        }
    }

    /**
     * The width of the displayed text before the cursor.
     */
    private int getCursorPixelX() {
        String display = this.getDisplayText();
        return this.font.stringWidth(display.substring(0, this.cursor));
    }

    @Override
    public String getText() {
        return this.buffer.toString();
    }

    @Override
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.cursor > text.length()) {
            this.cursor = text.length();
        }
        this.cycling = false;
        this.lastKeyTime = Long.MAX_VALUE;
        this.highlightTime = Long.MAX_VALUE;
        this.repeatIndex = -1;
        this.lastKey = -99999;
        this.multiTap = false;
        this.modeLabel = "";
        this.highlightIndex = -1;
        this.scrollOffset = 0;
        this.buffer = new StringBuffer(text);
        text.length();
        this.notifyChanged();
    }

    public Vector getCommands() {
        return this.commands;
    }

    /**
     * Language switching swaps Cyrillic and Latin but keeps the case: 0↔2 and 1↔3, while mode 4
     * stays. Clear puts the back key in the form queue and calls handleKey immediately.
     */
    public void onMenuCommand(Command cmd) {
        if (cmd == insertSymbolCmd) {
            this.showTextBox();
        } else if (cmd == languageCmd) {
            int newMode = this.mode;
            if (this.allowsLanguageSwitch()) {
                if (newMode == 2) {
                    newMode = 0;
                } else if (newMode == 3) {
                    newMode = 1;
                } else if (newMode == 0) {
                    newMode = 2;
                } else if (newMode == 1) {
                    newMode = 3;
                }
            }
            this.mode = newMode;
            this.showModeLabel();
        } else if (cmd == clearCmd) {
            if (this.form != null) {
                this.form.enqueueKey(CommandMenu.keyBack);
            }
            this.handleKey();
        }
    }

    public void activate() {
        this.showTextBox();
    }

    /**
     * The text box result comes back through the inherited handle with code 10, whose setText call
     * runs this class's override and so replaces buffer.
     */
    public void showTextBox() {
        if (this.editable) {
            new TextBoxDialog(this.label, this.buffer.toString(), this.maxLength, this, this.constraints);
        }
    }

    /**
     * Accepts space, a to z, A to Z and the two 32-code ranges starting at 1040 and 1072.
     */
    public static boolean isInputChar(int c) {
        return c >= 1072 && c <= 1103 || c == 32 || c >= 97 && c <= 122 || c >= 1040 && c <= 1071 || c >= 65 && c <= 90;
    }

    private boolean allowsLanguageSwitch() {
        // Exact comparisons, so combining flags such as ANY plus SENSITIVE disables switching.
        return this.constraints == TextField.ANY || this.constraints == TextField.PASSWORD;
    }

    final void updateLayout() {
        // Only reads buffer when centering is on. That keeps this safe while the superclass
        // constructor runs and buffer is still null. Centring is (width - textWidth) >> 1; for
        // example, width 176 with 60-pixel text gives 58.
        if (this.centered) {
            int starWidth;
            String value;
            Font font = FontCache.getSmallPlainFont();
            String labelText = this.label;
            if (labelText != null) {
                this.labelX = this.width - font.stringWidth(labelText) >> 1;
            }
            if ((value = this.hint) != null) {
                this.hintX = this.width - font.stringWidth(value) >> 1;
            }
            if ((value = this.buffer.toString()) != null) {
                if (this.password) {
                    starWidth = font.charWidth('*');
                    this.textX = this.width - starWidth * value.length() >> 1;
                } else {
                    this.textX = this.width - font.stringWidth(value) >> 1;
                }
            }
        } else {
            this.textX = 2;
            this.hintX = 2;
            this.labelX = 2;
        }
    }
}
