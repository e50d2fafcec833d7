/*
 * Shows the smiley codes from SmileParser.codes as a grid and inserts the chosen code into a
 * ComposeScreen's text box. Each list item of the inherited ListScreen is one row of
 * columnsPerPage cells, so selected is the row and the static cursorColumn is the column. getItem
 * only records the row in currentPage and returns this same object to be painted. Left and right
 * moves go through pageUp and pageDown, which wrap into the neighbouring row, while moveDown,
 * selectFirst and selectLast keep the column inside the shorter last row. A select command or a
 * tap ends in activateSelected, which pads and trims the code, inserts it at the caret saved at
 * construction and switches back to the editor's text box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SmileyPicker
        extends ListScreen
        implements Labeled, CommandListener {
    /**
     * Margins that centre a sprite frame in its cell. On a non-touch device the cell is 4 px
     * larger than the frame, so with a 16 px frame the cell is 20 and each margin is (20-16)>>1 =
     * 2.
     */
    private final int offsetX;
    private final int offsetY;
    private int itemCount;
    private int columnsPerPage;
    /**
     * Number of cells in the final row, from 1 to columnsPerPage.
     */
    private int lastPageItemCount;
    /**
     * Static, so the column, and the row kept in lastSelectedIndex, carry over from one picker to
     * the next. The constructor puts the saved row back into selected, and the column is reused as
     * it stands.
     */
    private static int cursorColumn;
    private static int lastSelectedIndex;
    private int pageCount;
    private int cellHeight;
    private int cellWidth;
    private SpriteSheet smileyRenderer;
    private ComposeScreen editor;
    private int caretPosition;
    private Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.BACK, 100);
    private Command selectCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.OK, 1);
    /**
     * Code strings whose index matches the sprite frame drawn for the same cell, so what paint
     * shows and what getText returns agree.
     */
    private Vector codes;
    private int pressedColumn;
    private int pressedRow;
    private int pressX;
    private int pressY;
    private boolean pointerHeld;
    private int currentPage;

    public SmileyPicker(ComposeScreen editor, int caretPosition) {
        super();
        setParentForm(new ItemPanel(2, "\u0421\u043c\u0430\u0439\u043b\u044b", (String) null));
        showThis();
        this.editor = editor;
        this.caretPosition = caretPosition;
        smileyRenderer = SpriteSheet.getRibbonIcons();
        codes = SmileParser.codes;
        itemCount = codes.size();
        // Touch screens get six square cells across the screen width. Otherwise each cell is the
        // frame size plus 4 px.
        int cellSize = DeviceInfo.touchScreen ? DeviceInfo.screenWidth / 6
                : smileyRenderer.frameWidth + 4;
        int cellHeightValue = DeviceInfo.touchScreen ? DeviceInfo.screenWidth / 6
                : smileyRenderer.frameHeight + 4;
        offsetX = (cellSize - smileyRenderer.frameWidth) >> 1;
        offsetY = (cellHeightValue - smileyRenderer.frameHeight) >> 1;
        cellWidth = cellSize;
        cellHeight = cellHeightValue;
        columnsPerPage = DeviceInfo.getScreenWidth() / cellWidth;
        // Example: a 240 px touch screen has 40 px cells and 6 columns. With 20 codes this gives 3
        // full rows and a remainder of 2, so there are 4 rows and the last holds 2. With 18 codes
        // the remainder is 0, so the last of the 3 rows counts as full with 6.
        pageCount = itemCount / columnsPerPage;
        lastPageItemCount = itemCount - (pageCount * columnsPerPage);
        if (lastPageItemCount > 0) {
            pageCount++;
        } else {
            lastPageItemCount = columnsPerPage;
        }
        addCommand(selectCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        markTouched();
        // Reopens on the row that was used last time.
        selected = lastSelectedIndex;
    }

    /**
     * The list items are rows, not smileys.
     */
    public final int getItemCount() {
        return pageCount;
    }

    /**
     * A single object stands in for every row. paint ignores its index and reads the row stored
     * here, so getItem has to be called for a row before that row is painted.
     */
    public final View getItem(int itemIndex) {
        currentPage = itemIndex;
        return this;
    }

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getPadding() {
        return 0;
    }

    public final int getBackColor() {
        return 16777215;
    }

    public final void paint(Graphics g, int itemIndex, boolean focused) {
        // Only the last row can be short.
        int cellCount = currentPage == pageCount - 1 ? lastPageItemCount : columnsPerPage;
        for (int i = 0; i < cellCount; i++) {
            smileyRenderer.draw(g, currentPage * columnsPerPage + i, i * cellWidth + offsetX, offsetY);
        }
    }

    /**
     * Clears the whole row to white. It then shifts the origin to the cursor's cell, draws the
     * inherited selection and a border in skin colour 8 over just that cell, and shifts back.
     */
    protected final void drawSelection(Graphics g, int itemWidth, int itemHeight, int spacing) {
        int translateX = cursorColumn * cellWidth;
        int backgroundColor = 16777215;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, itemWidth, itemHeight);
        g.translate(translateX, 0);
        super.drawSelection(g, cellWidth, cellHeight, 0);
        g.setColor(SkinLoader.getSkinColorAt(8));
        g.drawRect(0, 0, cellWidth, cellHeight - 1);
        g.translate(-translateX, 0);
    }

    /**
     * Moves the cursor one cell left. From column 0 it wraps to the last column of the previous
     * row, and on the first row's first cell it does nothing.
     */
    public final void pageUp() {
        if (cursorColumn > 0) {
            cursorColumn--;
        } else if (selected == 0) {
            return;
        } else {
            cursorColumn = columnsPerPage - 1;
            moveUp();
            updateFocus();
        }
    }

    /**
     * Moves one cell right, up to lastPageItemCount-1 on the last row. Past the end of a row it
     * goes to column 0 of the next row, and it stops at the final cell.
     */
    public final void pageDown() {
        int maxColumn = columnsPerPage - 1;
        if (selected >= pageCount - 1) {
            maxColumn = lastPageItemCount - 1;
        }
        if (cursorColumn < maxColumn) {
            cursorColumn++;
            updateFocus();
        } else if (selected == pageCount - 1) {
            return;
        } else {
            cursorColumn = 0;
            moveDown();
        }
    }

    public final void moveDown() {
        super.moveDown();
        if (selected != pageCount - 1) {
            return;
        }
        // Moving down into the short last row pulls a column past its end back to the row's last
        // cell, so getText stays within the codes.
        if (cursorColumn >= lastPageItemCount) {
            cursorColumn = lastPageItemCount - 1;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            fireListener();
        } else if (command == selectCommand) {
            activateSelected();
        }
    }

    public final void selectLast() {
        // Jumps to the very last smiley, which is the final cell of the last row.
        super.selectLast();
        cursorColumn = lastPageItemCount - 1;
    }

    public final void selectFirst() {
        super.selectFirst();
        cursorColumn = 0;
    }

    public final String getText() {
        // Row-major index: with 6 columns, row 2 and column 3 give 2*6+3 = 15.
        int codeIndex = selected * columnsPerPage + cursorColumn;
        return (String) codes.elementAt(codeIndex);
    }

    protected final void drawHint(Graphics g, String hint) {
        // On the first row the hint goes below the cell and is anchored at its top. On later rows
        // it is anchored by its bottom at the row's top, so it sits above the cell.
        g.translate(cursorColumn * cellWidth, selected == 0 ? cellHeight : 0);
        int anchor = Graphics.TOP;
        if (selected != 0) {
            anchor = Graphics.BOTTOM;
        }
        Painter.drawLabel(g, hint, anchor);
    }

    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
    }

    public final void pointerPressed(int x, int y) {
        int itemIndex = itemAtY(y);
        int cellIndex = -1;
        if (itemIndex >= 0) {
            // Java division truncates toward zero, so a point less than one cell left of offsetX
            // still maps to column 0. A column beyond the row's cells becomes -1. Example: offsetX
            // 2, cell width 20 and x 45 give 43/20 = 2.
            cellIndex = (x - offsetX) / cellWidth;
            if (cellIndex > (itemIndex == pageCount - 1 ? lastPageItemCount - 1 : columnsPerPage - 1)) {
                cellIndex = -1;
            }
        }
        // Kept for the tap test in pointerReleased, even when nothing was hit.
        pressedRow = itemIndex;
        pressedColumn = cellIndex;
        pressX = x;
        pressY = y;
        // A hit moves the cursor at once, but activation waits for the release.
        if ((cellIndex >= 0) && (itemIndex >= 0)) {
            selected = itemIndex;
            cursorColumn = cellIndex;
            refreshScreen();
        }
        pointerHeld = true;
    }

    public final void pointerReleased(int x, int y, boolean inside) {
        if (pointerHeld && inside) {
            // Recomputes the cell exactly as pointerPressed did.
            int itemIndex = itemAtY(y);
            int cellIndex = -1;
            if (itemIndex >= 0) {
                cellIndex = (x - offsetX) / cellWidth;
                if (cellIndex > (itemIndex == pageCount - 1 ? lastPageItemCount - 1 : columnsPerPage - 1)) {
                    cellIndex = -1;
                }
            }
            // a release close to the press point on the same cell counts as a tap
            if ((cellIndex == pressedColumn) && (itemIndex == pressedRow)
                    && (Math.abs(pressX - x) < 15)
                    && (Math.abs(pressY - y) < 15)) {
                activateSelected();
            }
        }
        pointerHeld = false;
    }

    public final void activateSelected() {
        super.activateSelected();
        // Remembers the row for the next picker before inserting.
        lastSelectedIndex = selected;
        try {
            String smileyCode = getText();
            int currentCaretPosition = caretPosition;
            ComposeScreen composeScreen = editor;
            String enteredText = composeScreen.textBox.getString();
            StringBuffer buffer = new StringBuffer(smileyCode);
            // Adds a space before the code unless the caret is at the start or follows a space.
            // Adds one after unless the next character is a space, and at the end of the text one
            // is always added. Example: text "hi", caret 2 and code ":)" give " :) ".
            if (currentCaretPosition > 0
                    && enteredText.charAt(currentCaretPosition - 1) != ' ') {
                buffer.insert(0, ' ');
            }
            if (currentCaretPosition < enteredText.length()
                    && enteredText.charAt(currentCaretPosition) != ' ') {
                buffer.append(' ');
            }
            if (currentCaretPosition == enteredText.length()) {
                buffer.append(' ');
            }
            try {
                // Cuts the padded code to the room left in the box: with a maximum of 100 and 98
                // used, " :) " becomes " :". If reading the sizes fails, the code is inserted
                // untrimmed.
                int availableChars = composeScreen.textBox.getMaxSize()
                        - composeScreen.textBox.size();
                if (availableChars < buffer.length()) {
                    buffer.delete(availableChars, buffer.length());
                }
            } catch (Exception ignored) {
            }
            composeScreen.textBox.insert(buffer.toString(), currentCaretPosition);
        } catch (Exception ignored) {
        }
        // Returns to the editor's text box whether or not the insert succeeded.
        GameCanvas.showDisplayable(editor.textBox);
    }


}
