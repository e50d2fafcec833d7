/*
 * Base for labelled single-line fields drawn as a label row above a boxed value row. The
 * constraints bits decide whether the field is editable and masked. activate opens a
 * TextBoxDialog, and the text confirmed there returns through handle with code 10. updateLayout
 * recomputes centred x positions whenever text, constraints or centering change, using the width
 * taken from the screen and later from the clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextItemBase
extends View
implements ResponseHandler,
Closable
{
    protected String label;
    private String text;
    /**
     * Left x of the label, hint and text; 2 unless centering is on.
     */
    int labelX = 2;
    int hintX = 2;
    int textX = 2;
    boolean centered = false;
    protected String hint = "";
    private int itemHeight;
    public int textColor = 0xA00000;
    protected int constraints;
    protected boolean password;
    protected boolean editable;
    /**
     * Set only by subclasses during editing; nothing here clears it.
     */
    protected boolean dirty;
    /**
     * Passed to TextBoxDialog as the character limit.
     */
    protected int maxLength = 256;
    protected ListScreen form;
    protected LengthListener lengthListener;

    public TextItemBase(String prompt, String value, int constraints) {
        // Runs before the label is set and may run a subclass override; updateLayout only reads
        // the label when centering is on, which is off at this point.
        this.setText(value);
        this.label = prompt == null || prompt.length() == 0 ? "" : prompt + ':';
        this.setConstraints(constraints);
        // Two font lines plus 3 pixels: the label row, a 1-pixel gap, and the value row.
        this.itemHeight = (FontCache.getSmallPlainFont().getHeight() << 1) + 3;
        this.width = DeviceInfo.getScreenWidth();
    }

    public final void setConstraints(int constraints) {
        this.constraints = constraints;
        // 0x20000 is TextField.UNEDITABLE and 0x10000 is TextField.PASSWORD.
        this.editable = (constraints & 0x20000) == 0;
        this.password = (constraints & 0x10000) != 0;
        this.updateLayout();
    }

    public final void enableCentering() {
        this.centered = true;
        this.updateLayout();
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        this.updateLayout();
    }

    public void paint(Graphics g, int height, boolean isCursorSelected) {
        int index;
        int w = g.getClipWidth();
        // Keeps width equal to the drawn width for later centring.
        this.width = w;
        Font f = FontCache.getSmallPlainFont();
        g.setFont(f);
        g.setColor(this.textColor);
        g.drawString(this.label, this.labelX, 1, 0);
        g.translate(0, f.getHeight() + 1);
        int h = f.getHeight();
        w -= 2;
        if (this.editable) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h - 1);
        }
        g.setColor(8947848);
        g.drawRect(0, 0, w, h - 1);
        g.clipRect(0, 0, w - 2, h);
        g.setColor(0);
        // The hint appears only while the text is empty.
        if (this.text.length() == 0 && this.hint != null) {
            g.drawString(this.hint, this.hintX, 0, 0);
        } else if (this.password) {
            // Stars are placed at fixed starWidth steps, matching the star count updateLayout uses
            // for centring.
            int starWidth = f.charWidth('*');
            index = 0;
            while (index < this.text.length()) {
                g.drawChar('*', this.textX + index * starWidth, 0, 0);
                ++index;
            }
        } else {
            g.drawString(this.text, this.textX, 0, 0);
        }
    }

    public final int getPadding() {
        return 0;
    }

    public final int getBackColor() {
        return 0xFFFFFF;
    }

    public final int getHeight() {
        return this.itemHeight;
    }

    public final int getWidth() {
        return 0;
    }

    /**
     * Read-only fields ignore activation.
     */
    public void activate() {
        if (this.editable) {
            new TextBoxDialog(this.label, this.text, this.maxLength, this, this.constraints);
        }
    }

    public final void setReadOnly(boolean readOnly) {
        this.editable = !readOnly;
    }

    public final void setHint(String s) {
        this.hint = s;
    }

    public final void setForm(ListScreen form) {
        this.form = form;
    }

    /**
     * Only read-only fields allow closing.
     */
    public final boolean canClose() {
        if (!this.editable) {
            return true;
        }
        return false;
    }

    public final void setLengthListener(LengthListener listener) {
        this.lengthListener = listener;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * Code 10 is the OK result from TextBoxDialog; it is ignored when the field is read-only. The
     * listener receives the length of the confirmed string.
     */
    public int handle(int eventType, Object event) {
        if (eventType == 10 && this.editable) {
            String inputText = (String)event;
            this.setText(inputText);
            if (this.lengthListener != null) {
                this.lengthListener.onLengthChanged(inputText.length());
            }
        }
        return 0;
    }

    void updateLayout() {
        if (this.centered) {
            int starWidth;
            String s;
            Font font = FontCache.getSmallPlainFont();
            String label = this.label;
            if (label != null) {
                // Centre offset is (width - textWidth) >> 1; a string wider than width gives a
                // negative x.
                this.labelX = this.width - font.stringWidth(label) >> 1;
            }
            if ((s = this.hint) != null) {
                this.hintX = this.width - font.stringWidth(s) >> 1;
            }
            if ((s = this.text) != null) {
                if (this.password) {
                    starWidth = font.charWidth('*');
                    this.textX = this.width - starWidth * s.length() >> 1;
                } else {
                    this.textX = this.width - font.stringWidth(s) >> 1;
                }
            }
        } else {
            this.textX = 2;
            this.hintX = 2;
            this.labelX = 2;
        }
    }
}
