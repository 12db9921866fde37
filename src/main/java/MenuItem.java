import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of sprite-font text: a list whose entries can be selected (setItems), or a panel or
 * message whose text is broken into lines and shown a page at a time (setText, setMessage).
 */
public final class MenuItem {
    /**
     * The sprite font whose glyph size lays out the lines; switchState sets it.
     */
    public static AnimSprite fontSprite;
    public int selected = 0;
    public boolean activated = false;
    /**
     * Each line is drawn on a filled white background.
     */
    public boolean solid = false;
    /**
     * The selection wraps round the ends of the list.
     */
    public boolean wrap = false;
    /**
     * Colour of the mark on entries whose flag is false.
     */
    public int color = 0;
    /**
     * One per entry; entries whose flag is false are marked apart in color.
     */
    public boolean[] flags;
    private int width;
    private int height;
    private int lineGap;
    private int margin;
    private String title;
    private boolean showTitle;
    private int spacing;
    private int top;
    private String[] items = new String[0];
    private int align = Graphics.LEFT;
    private boolean list = false;
    private Vector lines = new Vector();
    private Vector lineItems = new Vector();
    private int firstLine = 0;

    /**
     * width and height of the box; lineGap, pixels added below each line; margin, pixels kept
     * free on the left and right; title, shown above the text when showTitle is set; spacing,
     * multiplies the line height; top, pixels above the first line.
     */
    public MenuItem(int width, int height, int lineGap, int margin, String title, boolean showTitle, GameScreen screen, int spacing, int top) {
        this.width = width;
        this.height = height;
        this.lineGap = lineGap;
        this.margin = margin;
        this.title = title;
        this.showTitle = showTitle;
        this.spacing = spacing;
        this.top = top;
    }

    /**
     * Entries to select from, aligned with MIDP anchor bits (HCENTER, LEFT, RIGHT, VCENTER).
     */
    public void setItems(String[] items, int align) {
        this.align = align;
        setItems(items);
    }

    public void setItems(String[] items) {
        this.items = items;
        list = true;
        selected = 0;
        firstLine = 0;
        layout();
    }

    /**
     * Gives a panel this text in place of what it held.
     */
    public void setText(String[] text, int align) {
        this.align = align;
        items = text;
        list = false;
        selected = 0;
        layout();
    }

    public void setMessage(String[] message, int align) {
        items = message;
        this.align = align;
        list = false;
        selected = 0;
        firstLine = 0;
        layout();
    }

    /**
     * Breaks each entry into lines that fit between the margins, at the glyph width plus a
     * 1-pixel gap a character, at spaces where it can. "\n" ends a line.
     */
    public void layout() {
        lines.removeAllElements();
        lineItems.removeAllElements();
        // Each character takes the glyph width plus a 1-pixel gap, and the last one has no gap.
        // Width 120, margin 10 and glyph width 5 give (100 + 1) / 6 = 16 characters, taking 95
        // pixels. The box must fit at least one glyph.
        int perLine = (width - 2 * margin + 1) / (fontSprite.width + 1);
        for (int i = 0; i < items.length; i++) {
            String rest = items[i];
            while (true) {
                int end = rest.indexOf('\n');
                String part = end == -1 ? rest : rest.substring(0, end);
                while (part.length() > perLine) {
                    // A space at index perLine itself still counts, giving a line of exactly
                    // perLine characters.
                    int cut = part.lastIndexOf(' ', perLine);
                    // With no usable space, the word is cut hard at perLine.
                    if (cut <= 0) {
                        cut = perLine;
                    }
                    addLine(part.substring(0, cut), i);
                    // The space at the cut is dropped, so the next line does not start with it.
                    part = part.substring(part.charAt(cut) == ' ' ? cut + 1 : cut);
                }
                addLine(part, i);
                if (end == -1) {
                    break;
                }
                rest = rest.substring(end + 1);
            }
        }
    }

    private void addLine(String line, int item) {
        lines.addElement(line);
        // Keeps which entry each line came from, so the highlight and flags cover every line of a
        // wrapped entry.
        lineItems.addElement(new Integer(item));
    }

    private int lineHeight() {
        return (fontSprite.height + lineGap) * spacing;
    }

    private int rows() {
        // The first line needs the glyph's height, and each further line a lineHeight. Height 100,
        // top 10, glyph 8 and lineHeight 12 give (100 - 10 - 8) / 12 + 1 = 7 rows.
        return (height - top - fontSprite.height) / lineHeight() + 1;
    }

    public void select(int index) {
        selected = index;
    }

    public String getText() {
        // Returns the whole entry, not a wrapped line.
        return items[selected];
    }

    /**
     * Ready to show again: not activated, back at the top.
     */
    public void open() {
        activated = false;
        selected = 0;
        firstLine = 0;
    }

    /**
     * Up (15, 50) and down (17, 56) move a list's selection, or page a panel's text. A confirm
     * (19, 21, 53) at a panel's last page sets activated, before it turns the page.
     */
    public void handleKey(int code) {
        int step = 0;
        switch (code) {
            case 15:
            case 50:
                step = -1;
                break;
            case 17:
            case 56:
                step = 1;
                break;
            case 19:
            case 21:
            case 53:
                if (list) {
                    return;
                }
                // This is the last page once the shown rows reach the final line.
                if (firstLine + rows() >= lines.size()) {
                    activated = true;
                    return;
                }
                step = 1;
                break;
            default:
                return;
        }
        if (list) {
            selected += step;
            if (selected < 0) {
                // Without wrap, the selection stops at either end.
                selected = wrap ? items.length - 1 : 0;
            } else if (selected >= items.length) {
                selected = wrap ? 0 : items.length - 1;
            }
        } else {
            // Pages move by whole rows. A step outside the lines is ignored, so paging stops at
            // the first and last page.
            int page = firstLine + step * rows();
            if (page >= 0 && page < lines.size()) {
                firstLine = page;
            }
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        int glyphHeight = fontSprite.height;
        int advance = fontSprite.width + 1;
        if (showTitle) {
            drawText(graphics, title, x + width / 2, y, false, Graphics.HCENTER | Graphics.TOP);
        }
        int count = Math.min(rows(), lines.size() - firstLine);
        int lineY = y + top;
        if ((align & Graphics.VCENTER) != 0) {
            // Centres the lines actually drawn within the space below top.
            lineY += (height - top - (count - 1) * lineHeight() - glyphHeight) / 2;
        }
        for (int i = 0; i < count; i++, lineY += lineHeight()) {
            String text = (String) lines.elementAt(firstLine + i);
            int item = ((Integer) lineItems.elementAt(firstLine + i)).intValue();
            // The width leaves out the gap after the last character.
            int textWidth = text.length() * advance - 1;
            int lineX = x + margin;
            if ((align & Graphics.HCENTER) != 0) {
                lineX = x + (width - textWidth) / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                lineX = x + width - margin - textWidth;
            }
            if (list && item == selected) {
                graphics.setColor(0xfba602);
                // The highlight spans the full space between the margins. solid's white only backs
                // lines that are not selected.
                graphics.fillRect(x + margin, lineY - 1, width - 2 * margin, glyphHeight + 2);
            } else if (solid) {
                graphics.setColor(16777215);
                graphics.fillRect(lineX - 1, lineY - 1, textWidth + 2, glyphHeight + 2);
            }
            drawText(graphics, text, lineX, lineY, false, Graphics.LEFT | Graphics.TOP);
            // flags is indexed by entry, not line, so it needs one flag per entry.
            if (flags != null && !flags[item]) {
                graphics.setColor(color);
                graphics.drawLine(lineX, lineY + glyphHeight / 2, lineX + textWidth, lineY + glyphHeight / 2);
            }
        }
    }

    /**
     * Sprite-font text at a MIDP anchor: HCENTER, LEFT or RIGHT, with TOP or BOTTOM. Drawn by
     * GameScreen.drawText, which places the top edge.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, boolean numeric, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            // MIDP's BOTTOM is turned into a top edge here, because GameScreen.drawText places the
            // top edge.
            y -= (numeric ? GameScreen.digitSprite : GameScreen.fontSprite).height;
        }
        GameScreen.drawText(graphics, text, x, y, numeric, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
    }
}
