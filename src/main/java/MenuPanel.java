/*
 * Builds and drives framed game panels: text lists, choice lists, value lists, side-key selectors,
 * a unit strip, a unit card, a battle forecast, a stat grid, a ticker, a score counter, a reward
 * reveal, and containers that page through child panels, all chosen by the kind byte. A caller
 * constructs a panel, fills it with one of the set methods (several of which lay out through
 * setLines and then overwrite kind), positions it, and then calls update once per tick and paint
 * whenever it is dirty. update reads keys through TextScreen.screen, moves the selection and the
 * slide animations, counts down pauseTimer, and reports choices to the shared static screen
 * through onMenuEvent. paint draws the frame with drawPanel, insets by the flags bits, translates
 * to the inner origin and draws the content for the kind. The static screen must be assigned
 * before any panel is built, and state 3 makes both update and paint return at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every panel shares the static screen, scale and gap; all other state belongs to one panel and is
 * read back by update and paint on each tick.
 */
public final class MenuPanel extends TextScreen {
    /**
     * Shared by every panel: the constructor, the layout, input and drawing code all dereference
     * it, so it has to be assigned before the first panel is constructed and again after clears.
     */
    public static GameScreen screen;
    public TextScreen linkedWidget;
    public Sprite leadingIcon;
    public Sprite[] iconSet;
    public Sprite firstItemIcon;
    public Sprite selectIcon;
    public boolean showSelectIcon = true;
    public Sprite itemIcon;
    public MenuPanel subMenu;
    /**
     * Index 0 lets update act on the confirm keys and makes paint draw soft key 0; index 1 enables
     * the back key handling at the end of update and soft key 1.
     */
    public boolean[] softKeyEnabled = {false, false};
    /**
     * Set through setFocusItem; the unit card, the stat-grid comparison arrows and the level
     * header of the reward view read it.
     */
    public Unit focusItem;
    public Unit otherItem;
    public boolean valuesRight = false;
    public String[] values;
    public Vector items;
    /**
     * Optional text colour for each row in the list kinds, indexed like lines.
     */
    public int[] itemColors;
    /**
     * Units shown by the kind 3 strip, fetched once in the constructor; itemCount is its length.
     */
    public Unit[] cells;
    public Sprite[] labelIcons;
    /**
     * When a sliding panel reaches its target, this sends it to state 3 instead of state 2.
     */
    public boolean pendingClose;
    /**
     * lastIndex and cursor go to drawPanel as its stripe count and divisor; the default -1 selects
     * 12 stripes and a divisor of 4.
     */
    public int lastIndex = -1;
    public int cursor = -1;
    public boolean visible;
    public boolean noBorder;
    public int textColor;
    public int shadowColor;
    public int themeColor;
    public static int scale;
    public static int gap;
    /**
     * 0 slides posX toward targetX, 1 closes on the next update, 2 takes input, and 3 is closed,
     * which makes update and paint return at once.
     */
    public byte state;
    /**
     * Ticks between flips of blinkPhase: 3 by default, 8 for kind 8.
     */
    public short blinkPeriod;
    public int blinkTick;
    /**
     * Alternates between 0 and 2 and is used as a pixel offset, so cursors, arrows and markers
     * bob.
     */
    public int blinkPhase;
    public boolean blinking;
    public boolean enabled = true;
    public boolean showFocusBar = true;
    public boolean hasFooter;
    public boolean locked;
    public String[] lines;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int width;
    public int height;
    public int lineHeight;
    public Font font;
    public int selected;
    public int markerIndex;
    public int itemCount;
    /**
     * Rows shown at once; for kind 3 it is the number of unit slots across.
     */
    public int visibleCount;
    /**
     * Rows the list area can hold before the count is clamped to the number of lines; paging in
     * choice lists uses this value.
     */
    public int pageSize;
    /**
     * Index of the first row drawn; in kind 3 it wraps modulo itemCount.
     */
    public int firstVisible;
    public int scrollStep;
    public int textWidth;
    /**
     * Left edge of the first ticker copy; it starts at canvasWidth and moves left by scrollStep
     * each tick.
     */
    public int scrollX;
    public byte kind;
    public byte layoutMode;
    public boolean dirty;
    public boolean forceRepaint;
    public boolean alwaysRepaint;
    public int contentHeight;
    public int yOffset;
    public int textBaseline;
    public byte iconIndexByte;
    public int leftMargin;
    /**
     * Pixel shift of the rows during a one-row scroll: positive after moving down, negative after
     * moving up, and brought back to 0 by update.
     */
    public int slideOffset;
    public String[] wrappedLines;
    /**
     * -1 disables the timer; otherwise update subtracts 50 per tick and shows linkedWidget once it
     * reaches 0.
     */
    public int pauseTimer;
    public int tickCount;
    /**
     * Fade weight out of 5 passed to blendColor. update raises it while a kind 10 panel's
     * pauseTimer is in 1..250 and otherwise lowers it to 0.
     */
    public int fadeLevel = 4;
    public boolean overflow;
    public Vector subItems;
    public int activeChild;
    public boolean selectable;
    public boolean childrenBlocked;
    public int activeColumn;
    /**
     * One more than the last page index that addChild had to cut short; paint draws the down arrow
     * only while activeColumn is below it.
     */
    public int columnCount;
    /**
     * Heights of up to five vertical pages for kind 15, created by the positioned addChild. The
     * first page starts at columnBaseWidth and each later one at that value minus the title bar
     * height.
     */
    public int[] columnWidths;
    public int columnBaseWidth;
    public int iconOffset;
    /**
     * Kind 30 counts scoreShown up toward scoreTarget plus scoreBonus.
     */
    public int scoreTarget;
    public int scoreBonus;
    public int scoreShown;
    /**
     * Floating effects spawned by paintRewards and advanced by update for kind 31.
     */
    public Vector effects;
    public String hint;
    public int flags;
    public int style;

    static {
        Static.regClass(2);
        // Derives scale and gap from the screen height once, when the class loads.
        cinitclone();
    }

    /**
     * Sets the geometry for each kind. screen must already be set, because screen.frameCorners is
     * read whatever the kind.
     */
    public MenuPanel(byte kind, int flags, int style) {
        textColor = 16777215;
        shadowColor = 6061751;
        themeColor = 6061751;
        state = 2;
        blinkPeriod = 3;
        font = TextRenderer.font;
        dirty = false;
        forceRepaint = false;
        iconIndexByte = -1;
        pauseTimer = -1;
        blinking = true;
        overflow = false;
        visible = true;
        activeChild = -1;
        iconOffset = -1;
        this.kind = kind;
        this.flags = flags;
        this.style = style;
        // Without a corner sprite, style becomes 15, which makes drawPanel skip every corner
        // frame.
        if (screen.frameCorners == null) {
            this.style = 15;
        }
        // Kinds 15 and 16 are containers, kinds 0 and 11 only get both soft keys, kind 3 is the
        // unit strip and kinds 2 and 5 are unit cards.
        if (kind != 15 && kind != 16) {
            if (kind != 0 && kind != 11) {
                if (kind == 3) {
                    contentHeight = TextRenderer.lineHeight - TextRenderer.textHeight;
                    width = screen.viewWidth;
                    cells = screen.getUnits(-1, -1, (byte) 0);
                    height = cells[0].height + 2 * gap;
                    markerIndex = -1;
                    // Flag bit 2 clear reserves a 5 px bottom border.
                    if ((flags & 2) == 0) {
                        height += 5;
                    }
                    itemCount = cells.length;
                    // Slots share the width left after both side arrows and any side borders. For
                    // example, 160 px of inner width with a 12 px cursor sprite gives 160 / 40 = 4
                    // slots of 40 px each, with a centring remainder of 0 in yOffset; 170 px gives
                    // 42 px slots and a yOffset of 1. In this kind lineHeight is a slot width and
                    // yOffset a horizontal margin.
                    int innerWidth = width - screen.sideArrows.width * 2;
                    if ((flags & 4) == 0) {
                        innerWidth -= 8;
                    }
                    if ((flags & 8) == 0) {
                        innerWidth -= 8;
                    }
                    visibleCount = innerWidth / (24 + screen.cursorSprite.width + 4);
                    // There are never more slots than units.
                    if (visibleCount > itemCount) {
                        visibleCount = itemCount;
                    }
                    lineHeight = innerWidth / visibleCount;
                    yOffset = (innerWidth - lineHeight * visibleCount) / 2;
                    state = 2;
                } else if (kind != 2 && kind != 5) {
                    if (kind == 30) {
                        lineHeight = TextRenderer.numberHeight((byte) 0);
                        height = 17 + lineHeight + 2;
                        width = 118;
                    } else if (kind == 12) {
                        height = canvasHeight;
                        width = screen.viewWidth;
                        softKeyEnabled[0] = true;
                    } else if (kind != 7 && kind == 8) {
                        blinkPeriod = 8;
                        softKeyEnabled[0] = true;
                    }
                } else {
                    blinking = false;
                    int iconHeight = 0;
                    if (itemIcon != null) {
                        iconHeight = itemIcon.height;
                    }
                    height = 31 + TextRenderer.lineHeight;
                    if (height < iconHeight) {
                        height = iconHeight;
                    }
                    width = screen.viewWidth;
                }
            } else {
                softKeyEnabled[0] = true;
                softKeyEnabled[1] = true;
            }
        } else {
            // Page height for containers is the map view less the title bar; addChild derives
            // columnWidths from it.
            columnBaseWidth = screen.mapViewHeight - screen.titleBar.height;
            blinking = true;
        }
        dirty = true;
    }

    /**
     * Collects one status icon for each set bit of statusFlags into iconSet, in the bit order 1,
     * 2, 4, 8, 0x20, 0x10. The unit card draws them 13 px apart. With no bit set, iconSet keeps
     * what it held before.
     */
    public final void setFocusItem(Unit focusItem) {
        this.focusItem = focusItem;
        Vector vector = new Vector();
        if ((focusItem.statusFlags & 1) != 0) {
            vector.addElement(screen.statusIcons.parts[0]);
        }
        if ((focusItem.statusFlags & 2) != 0) {
            vector.addElement(screen.statusIcons.parts[1]);
        }
        if ((focusItem.statusFlags & 4) != 0) {
            vector.addElement(screen.statusIcons.parts[3]);
        }
        if ((focusItem.statusFlags & 8) != 0) {
            vector.addElement(screen.statusIcons.parts[4]);
        }
        if ((focusItem.statusFlags & 0x20) != 0) {
            vector.addElement(screen.statusIcons.parts[2]);
        }
        if ((focusItem.statusFlags & 0x10) != 0) {
            vector.addElement(screen.statusIcons.parts[5]);
        }
        if (vector.size() > 0) {
            iconSet = new Sprite[vector.size()];
            vector.copyInto(iconSet);
        }
    }

    /**
     * Positions the child, then walks its targetY through the page heights to find its page. A
     * child that would cross the end of its page cuts that page short at the child's top, so
     * showColumnOf and paint count it on the next page. For example, with pages of 100 and 90 px,
     * a 20 px child at targetY 85 shrinks page 0 to 85 and sets columnCount to 1. Both soft keys
     * of the child are turned off.
     */
    public final void addChild(MenuPanel child, int x, int y, int anchor) {
        if (subItems == null) {
            subItems = new Vector();
        }
        // The page heights are built on first use. Every page after the first loses the title
        // bar's height, because paint covers that band with a strip on those pages.
        if (columnWidths == null) {
            columnWidths = new int[5];
            for (int i = 0; i < 5; i++) {
                columnWidths[i] = columnBaseWidth;
                if (i > 0) {
                    columnWidths[i] -= screen.titleBar.height;
                }
            }
        }
        // setPosition runs first because the page search needs the anchored targetY.
        child.setPosition(x, y, anchor);
        int offset = child.targetY;
        int column = 0;
        while (column < 5) {
            if (offset >= columnWidths[column]) {
                offset -= columnWidths[column];
                column++;
                continue;
            }
            // a child that does not fit ends its column
            if (offset + child.height > columnWidths[column]) {
                columnWidths[column] = offset;
                if (column + 1 > columnCount) {
                    columnCount = column + 1;
                }
            }
            break;
        }
        child.setSoftKey((byte) 0, false);
        child.setSoftKey((byte) 1, false);
        subItems.addElement(child);
    }

    /**
     * Appends without touching columnWidths, the child's position or its soft keys.
     */
    public final void addChild(MenuPanel child) {
        if (subItems == null) {
            subItems = new Vector();
        }
        subItems.addElement(child);
    }

    /**
     * Anchor bit 1 centres horizontally and bit 8 puts the right edge at x; bit 2 centres
     * vertically and bit 0x20 puts the bottom at y. width and height must already be final. posX
     * and posY jump straight to the target, so no slide runs. For example, x 120, width 60 and
     * anchor 1 give targetX 90.
     */
    public final void setPosition(int x, int y, int anchor) {
        targetX = x;
        targetY = y;
        if ((anchor & 1) != 0) {
            targetX -= width >> 1;
        } else if ((anchor & 8) != 0) {
            targetX -= width;
        }
        if ((anchor & 2) != 0) {
            targetY -= height >> 1;
        } else if ((anchor & 0x20) != 0) {
            targetY -= height;
        }
        posX = targetX;
        posY = targetY;
    }

    /**
     * Wraps the text to maxWidth less the portrait and a 2 px gap and lays it out with setLines.
     * kind becomes 7 afterwards, since setLines leaves 10. overflow is cleared, so no scroll bar
     * is drawn or given room.
     */
    public final void setMessage(String text, int maxWidth, int maxHeight, byte iconIndexByte, int unused) {
        this.iconIndexByte = iconIndexByte;
        iconOffset = 2;
        if (iconIndexByte != -1) {
            itemIcon = screen.getPortrait(iconIndexByte);
            if (itemIcon != null) {
                leftMargin = itemIcon.width;
                iconOffset = leftMargin + 2;
            }
        }
        lines = TextScreen.wrapText(text, maxWidth - leftMargin - 2, TextRenderer.font);
        setLines((String) null, lines, maxWidth, maxHeight, TextRenderer.lineHeight, (byte) 0);
        overflow = false;
        // A portrait index of 10 or more keeps the narrower wrap but drops the left margin,
        // because paint then draws that portrait at the right edge instead of the left.
        if (this.iconIndexByte >= 10) {
            leftMargin = 0;
            iconOffset = 2;
        }
        kind = 7;
    }

    /**
     * Wraps inside the margins left by the flag bits. If the result overflows, it wraps again,
     * narrower by the scroll arrow width, so the text clears the scroll bar drawn in that column.
     */
    public final void setText(Sprite leadingIcon, String title, String text, int maxWidth, int maxHeight, byte textAlign) {
        if (leadingIcon != null) {
            this.leadingIcon = leadingIcon;
        }
        // Each side border that flag bits 4 and 8 leave in place takes 8 px.
        int available = maxWidth - leftMargin;
        if ((flags & 4) == 0) {
            available -= 8;
        }
        if ((flags & 8) == 0) {
            available -= 8;
        }
        lines = TextScreen.wrapText(text, available, TextRenderer.font);
        setLines(title, lines, maxWidth, maxHeight, TextRenderer.lineHeight, textAlign);
        if (overflow) {
            lines = TextScreen.wrapText(text, available - screen.scrollArrows.width, TextRenderer.font);
            setLines(title, lines, maxWidth, maxHeight, TextRenderer.lineHeight, textAlign);
        }
    }

    /**
     * Draws enough copies of the text to cover the canvas while they scroll: with canvasWidth 176
     * and 60 px of text plus spacing, itemCount is 176 / 60 + 2 = 4. kind is not changed here; the
     * scrolling in update and the drawing in paint only happen for kind 9.
     */
    public final void setTicker(String text, int scrollStep, int spacing) {
        lines = new String[1];
        lines[0] = text;
        this.scrollStep = scrollStep;
        textWidth = font.stringWidth(text) + spacing;
        itemCount = canvasWidth / textWidth + 2;
        scrollX = canvasWidth;
        contentHeight = TextRenderer.lineHeight - TextRenderer.textHeight;
        textBaseline = contentHeight / 2;
        width = canvasWidth;
        height = TextRenderer.lineHeight;
        if ((flags & 1) == 0) {
            height += 5;
        }
        if ((flags & 2) == 0) {
            height += 5;
        }
    }

    public final void setText(String title, String text, int maxWidth, int maxHeight) {
        setText(null, title, text, maxWidth, maxHeight, (byte) 3);
    }

    /**
     * Rows are 17 px tall when label icons replace the text, otherwise one text line. After
     * setLines, kind becomes 1, so paint draws labels on the left and values at the right end of
     * each row.
     */
    public final void setValueList(String[] lines, Sprite[] labelIcons, String[] values, boolean valuesRight, int maxWidth, int maxHeight) {
        this.lines = lines;
        int rowHeight = TextRenderer.lineHeight;
        if (labelIcons != null) {
            rowHeight = 17;
            this.labelIcons = labelIcons;
        }
        this.valuesRight = valuesRight;
        this.values = values;
        setLines(null, this.lines, maxWidth, maxHeight, rowHeight, (byte) 2);
        if (overflow) {
            setLines(null, this.lines, maxWidth, maxHeight, rowHeight, (byte) 2);
        }
        // Icon rows use a fixed 4 px gap, so each row's text sits 2 px below the row top.
        if (labelIcons != null) {
            contentHeight = 4;
            textBaseline = contentHeight >> 1;
        }
        kind = 1;
    }

    /**
     * Lays out two rows of at least 13 px each, plus the 5 px borders the flags leave, no shorter
     * than minHeight and as wide as the view. Paint for kind 17 places the entries in thirds of
     * the width with the wrapped lines below. blinking is on so the comparison arrows bob.
     */
    public final void setStatGrid(String[] lines, Sprite[] labelIcons, String[] values, boolean valuesRight, String[] wrappedLines, int minHeight) {
        blinking = true;
        this.lines = lines;
        this.labelIcons = labelIcons;
        this.values = values;
        this.valuesRight = valuesRight;
        this.wrappedLines = wrappedLines;
        lineHeight = TextRenderer.lineHeight;
        if (lineHeight < 13) {
            lineHeight = 13;
        }
        height = lineHeight * 2;
        contentHeight = TextRenderer.lineHeight - TextRenderer.textHeight;
        textBaseline = contentHeight / 2;
        if ((flags & 1) == 0) {
            height += 5;
        }
        if ((flags & 2) == 0) {
            height += 5;
        }
        if (height < minHeight) {
            height = minHeight;
        }
        width = screen.viewWidth;
        kind = 17;
        state = 2;
    }

    public final void setStatGrid(String[] wrappedLines, int minHeight) {
        setStatGrid(null, null, null, false, wrappedLines, minHeight);
    }

    /**
     * A height of 0 or less lays out against screen.mapViewHeight. Below 0 it also sizes the panel
     * to its content. Callers that need another kind set it after this call, since this always
     * leaves kind 10.
     */
    public final void setLines(String title, String[] lines, int width, int height, int lineHeight, byte textAlign) {
        blinking = false;
        this.width = width;
        this.height = height;
        itemCount = lines.length;
        selected = 0;
        firstVisible = 0;
        slideOffset = 0;
        overflow = false;
        if (leadingIcon != null) {
            leftMargin = leadingIcon.width;
        }
        // Title lines wrap to the width less the leading icon and 16 px.
        int titleWidth = width - leftMargin - 16;
        if (title != null) {
            wrappedLines = TextScreen.wrapText(title, titleWidth, TextRenderer.font);
        }
        this.lines = lines;
        this.lineHeight = lineHeight;
        contentHeight = TextRenderer.lineHeight - TextRenderer.textHeight;
        textBaseline = contentHeight / 2;
        int available;
        if (height <= 0) {
            available = screen.mapViewHeight;
        } else {
            available = height;
        }
        // The borders left by flag bits 1 and 2 and any title rows come off the available height
        // before the rows are counted. For example, 100 px with both borders and a two-line title
        // at 15 px per line leaves 60, so (60 - 2) / 15 = 3 rows fit; with 5 lines overflow
        // becomes true and visibleCount stays 3.
        if ((flags & 1) == 0) {
            available -= 5;
        }
        if ((flags & 2) == 0) {
            available -= 5;
        }
        if (title != null) {
            available -= wrappedLines.length * this.lineHeight;
        }
        visibleCount = (available - 2) / this.lineHeight;
        // pageSize keeps the count from before the clamp to the number of lines, so a short list
        // still pages by the full area.
        pageSize = visibleCount;
        if (visibleCount > this.lines.length) {
            visibleCount = this.lines.length;
        } else if (visibleCount < this.lines.length) {
            overflow = true;
        }
        if (height < 0) {
            if (wrappedLines != null) {
                this.height = wrappedLines.length * this.lineHeight;
            }
            this.height += visibleCount * this.lineHeight;
            // A leading icon taller than the content raises the height to the icon's height plus
            // the line gap.
            if (leadingIcon != null && this.height < leadingIcon.height) {
                this.height = leadingIcon.height + contentHeight;
            }
            if ((flags & 1) == 0) {
                this.height += 5;
            }
            if ((flags & 2) == 0) {
                this.height += 5;
            }
            // The auto-sized height is title rows plus visible rows plus borders, never taller
            // than screen.mapViewHeight.
            if (this.height > screen.mapViewHeight) {
                this.height = screen.mapViewHeight;
            }
        } else if (textAlign == 2) {
            if (title != null) {
                yOffset = wrappedLines.length * this.lineHeight + textBaseline;
            } else {
                yOffset = textBaseline;
            }
        } else {
            yOffset = (available - visibleCount * this.lineHeight) / 2;
        }
        kind = 10;
        state = 2;
    }

    /**
     * Plain choice list: no icons or values, and the height grows with the lines.
     */
    public final void setChoiceList(String[] lines, int x, int y, int minWidth, int maxHeight, int anchor, int align, Sprite selectIcon) {
        setChoiceList(lines, null, null, false, x, y, minWidth, maxHeight, anchor, align, selectIcon, false);
    }

    /**
     * Width is the widest line plus the widest value and 4 px, plus room for one of three layouts:
     * 8 px margins, the select icon on both sides, or a 12 px icon column. iconOffset is where the
     * row text starts, and paint centres the text when it is negative. For example, 50 px of text
     * and no icons gives a width of 70; with minWidth 100 and align 4, the text starts at (100 -
     * 70) / 2 = 15 before the width is raised to 100.
     */
    public final void setChoiceList(String[] lines, Sprite[] iconSet, String[] values, boolean valuesRight, int x, int y, int minWidth,
            int maxHeight, int anchor, int align, Sprite selectIcon, boolean fixedHeight) {
        this.lines = lines;
        this.values = values;
        this.iconSet = iconSet;
        itemCount = this.lines.length;
        this.valuesRight = valuesRight;
        contentHeight = TextRenderer.lineHeight - TextRenderer.textHeight;
        lineHeight = TextRenderer.lineHeight;
        int textWidth = maxWidth(this.lines);
        if (values != null) {
            // Values are measured with number glyphs when valuesRight is set, because paint then
            // draws them with drawNumber.
            textWidth += maxWidth(values, valuesRight);
        }
        width = textWidth + 4 + 16;
        if (selectIcon != null) {
            this.selectIcon = selectIcon;
            width = textWidth + 4 + selectIcon.width * 2;
            iconOffset = selectIcon.width;
        }
        if (this.iconSet != null) {
            if (selectIcon == null) {
                width = textWidth + 4 + 24;
                iconOffset = 12;
            } else {
                width += 12;
                iconOffset += 12;
            }
        }
        if (width > canvasWidth) {
            width = canvasWidth;
        } else if (width < minWidth) {
            if (align == 4) {
                iconOffset = (minWidth - width) / 2;
            } else if (align == 0) {
                iconOffset = 8;
                if (selectIcon != null) {
                    iconOffset = selectIcon.width;
                }
                if (this.iconSet != null) {
                    if (selectIcon == null) {
                        iconOffset = 12;
                    } else {
                        iconOffset = 12 + selectIcon.width;
                    }
                }
            }
            width = minWidth;
        }
        // fixedHeight keeps maxHeight and aligns the rows to the top. Otherwise the height fits
        // every line plus the gap and 10 px of borders, capped by a positive maxHeight, and the
        // rows are centred.
        if (fixedHeight) {
            height = maxHeight;
            setLines(null, this.lines, width, height, TextRenderer.lineHeight, (byte) 2);
        } else {
            height = lineHeight * this.lines.length + contentHeight + 10;
            if (height > maxHeight && maxHeight > 0) {
                height = maxHeight;
            }
            setLines(null, this.lines, width, height, TextRenderer.lineHeight, (byte) 3);
        }
        // The scroll bar column is added after layout, only while the panel is still narrower than
        // the canvas.
        if (width < canvasWidth && overflow) {
            width += screen.scrollArrows.width;
        }
        kind = 11;
        // Positioning runs last because anchoring needs the final width and height.
        setPosition(x, y, anchor);
    }

    public final void setSelector(String[] lines, int minWidth, int height) {
        setSelector(lines, minWidth, height, null, (byte) 0);
    }

    /**
     * Shows one value at a time, which update changes with the side keys. layoutMode 0 widens the
     * panel by both side arrows, which paint draws beside the value. A negative height gives one
     * line, at least the side-arrow height, plus the 5 px borders the flags leave. Blinking is on
     * only when there is a select icon to bob.
     */
    public final void setSelector(String[] lines, int minWidth, int height, Sprite selectIcon, byte layoutMode) {
        this.lines = lines;
        itemCount = this.lines.length;
        selected = 0;
        this.layoutMode = layoutMode;
        selectable = true;
        blinking = false;
        this.height = height;
        if (selectIcon != null) {
            this.selectIcon = selectIcon;
            blinking = true;
        }
        width = maxWidth(this.lines) + 16;
        if (layoutMode == 0) {
            width += screen.sideArrows.width * 2;
        }
        if (width < minWidth) {
            width = minWidth;
        }
        lineHeight = TextRenderer.lineHeight;
        if (this.height < 0) {
            this.height = lineHeight;
            if (screen.sideArrows.height > this.height) {
                this.height = screen.sideArrows.height;
            }
            if ((flags & 1) == 0) {
                this.height += 5;
            }
            if ((flags & 2) == 0) {
                this.height += 5;
            }
        }
        kind = 14;
        state = 2;
    }

    /**
     * Five 17 px rows plus 10 px of borders make 95 px, one row less when valuesRight is set,
     * because paintRewards then skips the level header. tickCount starts at 4, so the first reveal
     * comes after four ticks instead of eight. selected -1 means no reward is waiting for its
     * effects. kind is not changed here; the reveal in update and paintRewards run only for kind
     * 31.
     */
    public final void setRewards(String[] lines, Sprite[] labelIcons, String[] values, String[] wrappedLines, boolean valuesRight) {
        width = 130;
        if (width > screen.viewWidth) {
            width = screen.viewWidth;
        }
        contentHeight = 4;
        textBaseline = contentHeight >> 1;
        lineHeight = 13 + contentHeight;
        height = 10 + lineHeight * 5;
        if (valuesRight) {
            height -= lineHeight;
        }
        this.lines = lines;
        this.labelIcons = labelIcons;
        this.values = values;
        this.wrappedLines = wrappedLines;
        this.valuesRight = valuesRight;
        tickCount = 4;
        selected = -1;
        effects = new Vector();
    }

    /**
     * Marks this panel, the screen, the sub menu and, for containers, each child for repainting.
     * The sub menu and its children are only marked dirty, without recursion.
     */
    public final void invalidate() {
        dirty = true;
        forceRepaint = true;
        if (screen != null) {
            screen.invalidate();
        }
        if (subMenu != null) {
            subMenu.dirty = true;
            subMenu.invalidateChildren(true);
        }
        invalidateChildren(false);
    }

    /**
     * markOnly just sets dirty; otherwise each child is invalidated recursively. forceRepaint is
     * then cleared on every child, so the background redraw that paint ties to forceRepaint is
     * left to this panel. Containers must already have subItems, which addChild creates.
     */
    private final void invalidateChildren(boolean markOnly) {
        if (kind == 15 || kind == 16) {
            for (int i = 0; i < subItems.size(); i++) {
                MenuPanel child = (MenuPanel) subItems.elementAt(i);
                if (markOnly) {
                    child.dirty = true;
                } else {
                    child.invalidate();
                }
                child.forceRepaint = false;
            }
        }
        if (subMenu != null) {
            subMenu.dirty = true;
        }
    }

    public final void hideNotify() {}

    public final void setSoftKey(byte index, boolean on) {
        softKeyEnabled[index] = on;
    }

    /**
     * A linked widget also enables the back soft key; the back key and the pauseTimer countdown
     * show it.
     */
    public final void setLinkedWidget(TextScreen linkedWidget) {
        this.linkedWidget = linkedWidget;
        softKeyEnabled[1] = linkedWidget != null;
    }

    /**
     * Steps from activeChild in the given direction until it lands on a selectable child, wrapping
     * both ways. Going past the end returns -1 only when no child was active yet. For example,
     * with three children, activeChild 2 and step 1, index 3 wraps to 0.
     */
    public final int nextSelectable(int step) {
        int index;
        int start = index = activeChild;
        int size = subItems.size();
        do {
            if ((index += step) < 0) {
                index = size - 1;
            } else if (index >= size) {
                if (start < 0) {
                    return -1;
                }
                index = 0;
            }
        } while (!((MenuPanel) subItems.elementAt(index)).selectable);
        return index;
    }

    /**
     * Finds the page that holds the child's targetY by subtracting page heights in turn, and
     * switches to it, invalidating only when the page changes. A targetY beyond all five pages
     * changes nothing.
     */
    public final void showColumnOf(MenuPanel child) {
        int offset = child.targetY;
        for (int i = 0; i < 5; i++) {
            if (offset < columnWidths[i]) {
                if (activeColumn != i) {
                    invalidate();
                    activeColumn = i;
                    return;
                }
                return;
            }
            offset -= columnWidths[i];
        }
    }

    /**
     * With a footer, one extra row past the lines is counted and selected, and the list scrolls so
     * that row is on the last page: 6 lines and a pageSize of 4 give itemCount 7, selected 6 and
     * firstVisible 3. Paint draws no text for that extra row, only the focus bar.
     */
    public final void resetSelection() {
        if (hasFooter) {
            itemCount = lines.length + 1;
            selected = itemCount - 1;
            firstVisible = itemCount - pageSize;
            if (firstVisible < 0) {
                firstVisible = 0;
            }
        } else {
            itemCount = lines.length;
            selected = 0;
            firstVisible = 0;
        }
        overflow = false;
        if (itemCount > pageSize) {
            overflow = true;
        }
        dirty = true;
    }

    public final void update() throws Exception {
        update(true);
    }

    /**
     * Runs one tick of animation and input. Closed panels stop first, the fade runs even while
     * disabled, then come the blink and the ticker, then keys (only when active and in state 2),
     * and the slide step last. Each branch that reports through onMenuEvent returns at once and
     * skips the slide step for that tick. The event code is 0 for confirm, 1 for back, 2 for a
     * move backward and 3 for a move forward.
     */
    public final void update(boolean active) throws Exception {
        if (state == 3) {
            return;
        }
        if (kind == 10 && pauseTimer > 0 && pauseTimer <= 250) {
            fadeLevel++;
            dirty = true;
        } else if (fadeLevel > 0) {
            fadeLevel--;
            dirty = true;
        }
        if (!enabled) {
            return;
        }
        // Every blinkPeriod ticks blinkPhase flips between 0 and 2; with the default period of 3,
        // the bob changes every third tick.
        if (blinking && ++blinkTick >= blinkPeriod) {
            if (blinkPhase == 0) {
                blinkPhase = 2;
            } else {
                blinkPhase = 0;
            }
            blinkTick = 0;
            dirty = true;
        }
        // Kind 9 ticker: once the first copy has moved a whole text width off the left edge,
        // scrollX returns to 0. This looks the same, because the copies are one text width apart.
        if (kind == 9) {
            scrollX -= scrollStep;
            if (scrollX < -textWidth) {
                scrollX = 0;
            }
            dirty = true;
        }
        if (active && state == 2) {
            // While screen.mode is 20, each tick cuts screen.delay by 50 until it is 50 or less:
            // 120 becomes 70, then 20.
            if (screen.mode == 20 && screen.delay > 50L) {
                screen.delay -= 50L;
            }
            boolean confirmed = false;
            // The confirm keys count only while soft key 0 is enabled; the keys are cleared so the
            // later checks in this tick do not see them.
            if (softKeyEnabled[0] && (TextScreen.screen.isPressed(1024) || TextScreen.screen.isPressed(16))) {
                confirmed = true;
                TextScreen.screen.clearKeys();
            }
            // Kinds 15 and 16 pass input to their children, 13 and 14 are side-key selectors, and
            // the remaining kinds are lists or displays.
            if (kind != 15 && kind != 16) {
                if (kind != 13 && kind != 14) {
                    if (kind == 3) {
                        // The strip's slide halves each tick and snaps to 0 below 2 px: 40, 20,
                        // 10, 5, 3, 2, 1, 0.
                        if (slideOffset != 0) {
                            if (Math.abs(slideOffset) < 2) {
                                slideOffset = 0;
                            } else {
                                slideOffset -= slideOffset / 2;
                            }
                            dirty = true;
                        }
                        if (confirmed) {
                            screen.onMenuEvent(this, selected, null, (byte) 0);
                            return;
                        }
                        // After wrapping, selected can be smaller than firstVisible, so it is
                        // lifted by itemCount back into the unwrapped range before it moves. For
                        // example, with 6 units, firstVisible 0 and selected 0, the left key gives
                        // -1, which becomes 5; the view then starts at 5 and slides in from the
                        // left, and the modulo keeps selected at 5.
                        if (TextScreen.screen.isPressed(4)) {
                            if (selected < firstVisible) {
                                selected += itemCount;
                            }
                            selected--;
                            if (selected < firstVisible) {
                                if (selected < 0) {
                                    selected += itemCount;
                                }
                                firstVisible = selected;
                                slideOffset = -lineHeight;
                            }
                            selected %= itemCount;
                            screen.onMenuEvent(this, selected, null, (byte) 2);
                            dirty = true;
                            return;
                        }
                        // For example, with 6 units, firstVisible 4, three slots and selected 0
                        // (shown in the third slot), selected is lifted to 6 and becomes 7. That
                        // reaches 4 + 3, so the view advances to 5 and slides, and selected ends
                        // as 7 % 6 = 1.
                        if (TextScreen.screen.isPressed(8)) {
                            if (selected < firstVisible) {
                                selected += itemCount;
                            }
                            selected++;
                            if (selected >= firstVisible + visibleCount) {
                                slideOffset = lineHeight;
                                firstVisible = (firstVisible + 1) % itemCount;
                            }
                            selected %= itemCount;
                            screen.onMenuEvent(this, selected, null, (byte) 3);
                            dirty = true;
                            return;
                        }
                    } else if (kind != 10 && kind != 1 && kind != 7 && kind != 11) {
                        if (kind == 12) {
                            if (confirmed) {
                                screen.onMenuEvent(this, 0, null, (byte) 0);
                                return;
                            }
                        } else if (kind == 17) {
                            // The stat grid repaints every tick so its comparison arrows keep
                            // bobbing.
                            dirty = true;
                        } else if (kind == 30 || kind == 31) {
                            // Kinds 30 and 31 repaint every tick. Once pauseTimer has been set,
                            // they only count it down by 50 per tick and then show linkedWidget.
                            dirty = true;
                            if (pauseTimer != -1) {
                                if (pauseTimer > 0) {
                                    pauseTimer -= 50;
                                    return;
                                }
                                TextScreen.screen.show(linkedWidget);
                                return;
                            }
                            if (kind == 30) {
                                // The counter moves a quarter of the remaining distance, capped at
                                // 10, and moves 4 when that quarter is 0 or less. With 20 left it
                                // moves 5; with 3 left the quarter is 0, so it moves 4,
                                // overshoots, is clamped to the total, and a 300 pause (six ticks)
                                // follows.
                                int total;
                                int step;
                                if ((step = ((total = scoreTarget + scoreBonus) - scoreShown) / 4) <= 0) {
                                    step = 4;
                                } else if (step > 10) {
                                    step = 10;
                                }
                                scoreShown += step;
                                if (scoreShown >= total) {
                                    scoreShown = total;
                                    pauseTimer = 300;
                                }
                            } else if (kind == 31) {
                                // every 8 ticks the next non-zero reward is revealed
                                if (++tickCount == 8) {
                                    // The reveal takes the first value that is not 0, swaps its
                                    // line for the matching wrappedLines entry and leaves its
                                    // index in selected. paintRewards then spawns the effects,
                                    // resets selected and zeroes that value, so the next reveal
                                    // finds the following reward. With no value left, selected
                                    // stays -1 and a 500 pause starts. Every value must parse as
                                    // an integer.
                                    for (int i = 0; i < values.length; i++) {
                                        if (Integer.parseInt(values[i]) != 0) {
                                            selected = i;
                                            lines[i] = wrappedLines[i];
                                            break;
                                        }
                                    }
                                    if (selected == -1) {
                                        pauseTimer = 500;
                                    }
                                    tickCount = 0;
                                }
                                int size = effects.size();
                                for (int i = 0; i < size; i++) {
                                    ((FloatingEffect) effects.elementAt(i)).update();
                                }
                            }
                        }
                    } else {
                        // pauseTimer counts down by 50 per tick and shows linkedWidget when it
                        // reaches 0; at -1 it stays off.
                        if (pauseTimer != -1) {
                            if (pauseTimer > 0) {
                                pauseTimer -= 50;
                            } else {
                                TextScreen.screen.show(linkedWidget);
                            }
                        }
                        // A row slide shrinks by a third of the line height plus 1 each tick: with
                        // 15 px rows it goes 15, 9, 3, then 0.
                        if (slideOffset > 0) {
                            slideOffset -= lineHeight / 3 + 1;
                            if (slideOffset < 0) {
                                slideOffset = 0;
                            }
                            dirty = true;
                        } else if (slideOffset < 0) {
                            slideOffset += lineHeight / 3 + 1;
                            if (slideOffset > 0) {
                                slideOffset = 0;
                            }
                            dirty = true;
                        }
                        // Keys are read only once the slide has finished, so one slide completes
                        // before the next starts.
                        if (slideOffset == 0) {
                            // Only kinds 10 and 11 report confirm; an empty list returns without
                            // an event.
                            if ((kind == 11 || kind == 10) && confirmed) {
                                if (lines.length != 0) {
                                    screen.onMenuEvent(this, selected, lines[selected], (byte) 0);
                                }
                                return;
                            }
                            // Up key: choice lists move the selection, wrapping from the top to
                            // the last row with the view on the last page; other lists only
                            // scroll. For example, 7 rows and a pageSize of 4 wrap to row 6 with
                            // firstVisible 3.
                            if (kind != 7 && TextScreen.screen.isPressed(1)) {
                                if (kind == 11) {
                                    selected--;
                                    if (selected < 0) {
                                        selected = itemCount - 1;
                                        firstVisible = itemCount - pageSize;
                                        if (firstVisible < 0) {
                                            firstVisible = 0;
                                        }
                                        if (kind == 3) {
                                            firstVisible = selected;
                                        }
                                    } else if (selected < firstVisible) {
                                        slideOffset = -lineHeight;
                                        firstVisible--;
                                    }
                                    screen.onMenuEvent(this, selected, null, (byte) 2);
                                    dirty = true;
                                } else if (firstVisible > 0) {
                                    slideOffset = -lineHeight;
                                    firstVisible--;
                                    dirty = true;
                                }
                                TextScreen.screen.clearKeys();
                            }
                            // Down key, and for messages also the keys used here for back and
                            // confirm: choice lists move down and wrap to the top, other lists
                            // scroll while rows remain hidden, and a message that is fully shown
                            // reports confirm.
                            if (TextScreen.screen.isPressed(2) || kind == 7 && (TextScreen.screen.isPressed(2048) || TextScreen.screen.isPressed(16))) {
                                if (kind == 11) {
                                    selected++;
                                    if (selected >= itemCount) {
                                        selected = 0;
                                        firstVisible = 0;
                                    } else if (selected >= firstVisible + pageSize) {
                                        slideOffset = lineHeight;
                                        firstVisible++;
                                    }
                                    screen.onMenuEvent(this, selected, null, (byte) 3);
                                    dirty = true;
                                } else if (firstVisible + visibleCount < lines.length) {
                                    slideOffset = lineHeight;
                                    firstVisible++;
                                    dirty = true;
                                } else if (kind == 7) {
                                    screen.onMenuEvent(this, 0, null, (byte) 0);
                                    return;
                                }
                                TextScreen.screen.clearKeys();
                            }
                        }
                    }
                } else if (TextScreen.screen.isPressed(4)) {
                    selected--;
                    if (selected < 0) {
                        selected = itemCount - 1;
                    }
                    if (kind == 14) {
                        screen.onMenuEvent(this, selected, null, (byte) 2);
                    }
                    dirty = true;
                } else if (TextScreen.screen.isPressed(8)) {
                    selected++;
                    if (selected >= itemCount) {
                        selected = 0;
                    }
                    if (kind == 14) {
                        screen.onMenuEvent(this, selected, null, (byte) 3);
                    }
                    dirty = true;
                } else if (confirmed) {
                    screen.onMenuEvent(this, selected, lines[selected], (byte) 0);
                    return;
                }
            } else {
                // Child navigation runs only with an active child and while children are not
                // blocked. Kind 15 moves with the up and down keys, kind 16 with the side keys.
                if (!childrenBlocked && activeChild >= 0) {
                    if (kind == 15 && TextScreen.screen.isPressed(1) || kind == 16 && TextScreen.screen.isPressed(4)) {
                        // Kind 16 does not move backward from the first page, while moving forward
                        // can wrap through nextSelectable.
                        boolean atFirst = activeChild == 0;
                        if (kind == 15) {
                            ((MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                            activeChild = nextSelectable(-1);
                            MenuPanel current;
                            (current = (MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                            showColumnOf(current);
                        } else if (!atFirst) {
                            MenuPanel previous;
                            (previous = (MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                            activeChild = nextSelectable(-1);
                            MenuPanel current;
                            (current = (MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                            // Any kind 17 child is closed at once, without the slide, while the
                            // pages move.
                            for (int i = 0; i < subItems.size(); i++) {
                                MenuPanel other;
                                if ((other = (MenuPanel) subItems.elementAt(i)).kind == 17) {
                                    other.pendingClose = false;
                                    other.state = 3;
                                }
                            }
                            // slide the old page out to the right and the new one in
                            previous.targetX = previous.width;
                            previous.posX = previous.targetX - previous.width;
                            previous.state = 0;
                            previous.pendingClose = true;
                            current.targetX = 0;
                            current.posX = current.targetX - previous.width;
                            current.state = 0;
                        }
                    } else if (kind == 15 && TextScreen.screen.isPressed(2) || kind == 16 && TextScreen.screen.isPressed(8)) {
                        MenuPanel previous;
                        (previous = (MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                        activeChild = nextSelectable(1);
                        MenuPanel current;
                        (current = (MenuPanel) subItems.elementAt(activeChild)).dirty = true;
                        if (kind == 15) {
                            showColumnOf(current);
                        } else if (previous != current) {
                            for (int i = 0; i < subItems.size(); i++) {
                                MenuPanel other;
                                if ((other = (MenuPanel) subItems.elementAt(i)).kind == 17) {
                                    other.pendingClose = false;
                                    other.state = 3;
                                }
                            }
                            // slide the old page out to the left and the new one in
                            previous.targetX = -previous.width;
                            previous.posX = previous.targetX + previous.width;
                            previous.state = 0;
                            previous.pendingClose = true;
                            current.targetX = 0;
                            current.posX = current.targetX + previous.width;
                            current.state = 0;
                        }
                    }
                }
                // Confirm in a container reports the active child's index with an empty string.
                if (confirmed) {
                    screen.onMenuEvent(this, activeChild, "", (byte) 0);
                    return;
                }
                // In kind 15 only the active child reads keys; in kind 16, or while children are
                // blocked, every child is updated as active.
                for (int i = 0; i < subItems.size(); i++) {
                    MenuPanel child = (MenuPanel) subItems.elementAt(i);
                    if (!childrenBlocked && kind != 16) {
                        child.update(i == activeChild);
                    } else {
                        child.update(true);
                    }
                }
                dirty = true;
            }
            // The key is released and cleared so the back press is not seen again. linkedWidget is
            // shown before the event so the handler can replace it. Without lines, or with none
            // selected, the index is -1.
            if (state == 2 && softKeyEnabled[1] && TextScreen.screen.isPressed(2048)) {
                TextScreen.screen.release(2048);
                TextScreen.screen.clearKeys();
                if (linkedWidget != null) {
                    TextScreen.screen.show(linkedWidget);
                }
                if (lines != null && lines.length != 0 && selected >= 0) {
                    screen.onMenuEvent(this, selected, lines[selected], (byte) 1);
                    return;
                }
                screen.onMenuEvent(this, -1, null, (byte) 1);
                return;
            }
        }
        // State 0 moves posX by half the remaining distance each tick and snaps once the step
        // drops below 2: from 0 toward 120 it goes 60, 90, 105, 112, 116, 118, then 120. A panel
        // with pendingClose then ends closed; others become active.
        switch (state) {
            case 0:
                // Kind 13 snaps to its target when tickCount reaches 2, which takes two halving
                // steps if tickCount started at 0.
                if (kind == 13) {
                    posX += (targetX - posX) / 2;
                    tickCount++;
                    if (tickCount == 2) {
                        state = 2;
                        posX = targetX;
                    }
                } else {
                    int step = (targetX - posX) / 2;
                    posX += step;
                    if (Math.abs(step) < 2) {
                        if (pendingClose) {
                            state = 3;
                            pendingClose = false;
                        } else {
                            state = 2;
                        }
                        posX = targetX;
                    }
                }
                dirty = true;
                return;
            case 1:
                // State 1 closes the panel on the next tick.
                state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the reward view. When values are not right-aligned, a header row shows the level icon,
     * the current level, a separator and the next level. Each reward then gets its icon and
     * number. The row named by selected spawns an arrow and a "+value" text effect once; selected
     * is then reset and the value set to 0, which the reveal in update relies on to move to the
     * next reward. Nothing is drawn without lines or focusItem.
     */
    public final void paintRewards(Graphics graphics) {
        if (lines != null && focusItem != null) {
            int center;
            int levelX = (center = width >> 1) - 40;
            int top = 0;
            if (!valuesRight) {
                screen.drawIcon(graphics, 13, levelX, 0 + (lineHeight >> 1), 6);
                levelX += 18;
                TextRenderer.drawNumber(graphics, String.valueOf(focusItem.level), levelX, 0 + (lineHeight >> 1) + 1, 0, 6);
                TextRenderer.drawNumber(graphics, "--", center, 0 + (lineHeight >> 1), 0, 3);
                int rightX = center + 40;
                TextRenderer.drawNumber(graphics, String.valueOf(focusItem.level + 1), rightX, 0 + (lineHeight >> 1) + 1, 0, 10);
                int iconX = rightX - TextRenderer.numberWidth((byte) 0, String.valueOf(focusItem.level + 1));
                iconX += 8;
                screen.drawIcon(graphics, 13, iconX, 0 + (lineHeight >> 1), 10);
                top = lineHeight;
            }
            int rowY = top;
            int columnX = 1;
            for (int i = 0; i < lines.length; i++) {
                int itemX = columnX;
                labelIcons[i].draw(graphics, itemX, rowY + (lineHeight >> 1), 6);
                itemX += 28;
                TextRenderer.drawNumber(graphics, lines[i], itemX, rowY + (lineHeight >> 1), 0, 6);
                int effectX = itemX + (TextRenderer.glyphWidth((byte) 0, 2) + 2);
                if (i == selected) {
                    FloatingEffect arrow;
                    (arrow = new FloatingEffect(screen.arrows)).frame = 0;
                    arrow.setPos(effectX, rowY + (lineHeight >> 1) - 3 - (screen.arrows.height >> 1));
                    effects.addElement(arrow);
                    FloatingEffect bonus;
                    (bonus = FloatingEffect.createText("+" + values[i], 0, -1, (byte) 0))
                            .setPos(effectX + TextRenderer.glyphWidth((byte) 0, 1), rowY + (lineHeight >> 1) + (TextRenderer.numberHeight((byte) 0) >> 1));
                    effects.addElement(bonus);
                    selected = -1;
                    values[i] = String.valueOf(0);
                }
                rowY += lineHeight;
                // the first four rewards fill the left column
                if (i == 3) {
                    columnX = center;
                    rowY = top;
                }
            }
            // Mode 0 effects bob with blinkPhase; the others use their own vertical offset.
            int size = effects.size();
            for (int i = 0; i < size; i++) {
                FloatingEffect effect;
                if ((effect = (FloatingEffect) effects.elementAt(i)).mode == 0) {
                    effect.draw(graphics, 0, -(blinkPhase >> 1));
                } else {
                    effect.draw(graphics, 0, effect.offsetY);
                }
            }
            return;
        }
    }

    public final void paint(Graphics graphics) {
        paint(graphics, 0, 0, false);
    }

    /**
     * Draws only when dirty or alwaysRepaint, and clears dirty first. The sub menu is painted
     * before this panel, so it lies beneath it. The frame covers the whole panel. The content is
     * drawn in coordinates translated to the inner corner after the flag insets (5 px top and
     * bottom, 8 px left and right, each when its bit is clear), and the translation is undone
     * before the soft keys.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY, boolean highlighted) {
        if (state == 3) {
            return;
        }
        if (!dirty && !alwaysRepaint) {
            return;
        }
        dirty = false;
        // The background is redrawn only for a forced repaint of the current screen, for
        // alwaysRepaint, or for kind 0.
        if (TextScreen.screen.current == this && forceRepaint || alwaysRepaint || kind == 0) {
            screen.drawBackground(graphics);
        }
        forceRepaint = false;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (subMenu != null) {
            subMenu.paint(graphics);
        }
        int x = posX + offsetX;
        int y = posY + offsetY;
        // Kinds 0, 12 and 13 draw no frame of their own.
        if (visible && kind != 0 && kind != 12 && kind != 13) {
            drawPanel(graphics, x, y, width, height, flags, themeColor, shadowColor, fadeLevel, 5, cursor, lastIndex, style);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // A message with a hint gets a tab above its top edge, one line tall and as wide as
            // the hint plus 2 px.
            if (kind == 7 && hint != null) {
                graphics.setFont(font);
                TextRenderer.setColor(graphics, 3890583);
                graphics.fillRect(x, y - TextRenderer.lineHeight, font.stringWidth(hint) + 2, TextRenderer.lineHeight);
                TextRenderer.setColor(graphics, 16777215);
                TextRenderer.drawString(graphics, hint, x + 1, y - 1, 36);
            }
        }
        int innerWidth = width;
        int innerHeight = height;
        if ((flags & 1) == 0) {
            innerHeight -= 5;
            y += 5;
        }
        if ((flags & 2) == 0) {
            innerHeight -= 5;
        }
        if ((flags & 4) == 0) {
            x += 8;
            innerWidth -= 8;
        }
        if ((flags & 8) == 0) {
            innerWidth -= 8;
        }
        graphics.translate(x, y);
        graphics.setFont(font);
        // The leading icon is drawn at the vertical centre only when there are no lines, or when
        // the first line leaves room for the icon on both sides.
        if (leadingIcon != null && (lines == null || font.stringWidth(lines[0]) < innerWidth - leadingIcon.width * 2)) {
            leadingIcon.draw(graphics, 0, innerHeight / 2, 6);
        }
        // A highlighted child gets a rounded focus bar one line tall and centred vertically, or
        // filling the panel when the panel is shorter than a line.
        if (highlighted && !noBorder) {
            graphics.setColor(6850728);
            if (innerHeight > TextRenderer.lineHeight) {
                fillRounded(graphics, 0, innerHeight - TextRenderer.lineHeight >> 1, innerWidth, TextRenderer.lineHeight);
            } else {
                fillRounded(graphics, 0, 0, innerWidth, innerHeight);
            }
        }
        paintSwitch: switch (kind) {
            case 1:
            case 7:
            case 10:
            case 11:
                {
                    graphics.setFont(font);
                    // Message portraits with an index under 10 sit at the bottom left and the
                    // others at the bottom right, clipped to the portrait's band; the other list
                    // kinds draw the icon 8 px left of the inner edge.
                    if (itemIcon != null) {
                        if (kind == 7) {
                            graphics.setClip(0, innerHeight - itemIcon.height, innerWidth, itemIcon.height);
                            if (iconIndexByte < 10) {
                                itemIcon.draw(graphics, 0, innerHeight, 36);
                            } else {
                                itemIcon.draw(graphics, innerWidth, innerHeight, 40);
                            }
                        } else {
                            itemIcon.draw(graphics, -8, innerHeight, 36);
                        }
                    }
                    int listTop = 0;
                    int rowY = 0;
                    int textAreaWidth = innerWidth - leftMargin;
                    graphics.setClip(0, 0, textAreaWidth, height - 10);
                    // Title lines are centred over the text area, and the rows start below them at
                    // listTop.
                    if (wrappedLines != null) {
                        graphics.setColor(GameScreen.blendColor(16777215, themeColor, fadeLevel, 5));
                        for (int i = 0; i < wrappedLines.length; i++) {
                            TextRenderer.drawString(graphics, wrappedLines[i], leftMargin + textAreaWidth / 2, rowY + textBaseline, 17);
                            rowY += lineHeight;
                        }
                        graphics.setColor(10463131);
                        listTop = rowY;
                    }
                    int clipTop = rowY + yOffset;
                    graphics.setColor(textColor);
                    // Choice lists draw a full page of pageSize rows and the other kinds draw
                    // visibleCount rows, both capped at itemCount.
                    int first = firstVisible;
                    int last = firstVisible + visibleCount;
                    if (kind == 11) {
                        last = firstVisible + pageSize;
                    }
                    // During a slide, one extra row is drawn on the side the rows come from: above
                    // when moving down, below when moving up.
                    if (slideOffset > 0) {
                        first--;
                        rowY -= lineHeight;
                    } else if (slideOffset < 0) {
                        last++;
                    }
                    if (last > itemCount) {
                        last = itemCount;
                    }
                    int itemY = rowY + (slideOffset + yOffset);
                    graphics.setClip(leftMargin, listTop, textAreaWidth, innerHeight - listTop);
                    int rowWidth = textAreaWidth;
                    // With a scroll bar, the rows are narrowed by its width and centred in the
                    // space that is left.
                    if (overflow) {
                        rowWidth -= screen.scrollArrows.width;
                    }
                    int centerX = leftMargin + rowWidth / 2;
                    if (iconSet != null) {
                        int iconY = itemY;
                        for (int i = first; i < last; i++) {
                            // The icons skip the footer row that resetSelection can add past the
                            // last line.
                            if (itemCount <= lines.length || i != itemCount - 1) {
                                if (iconSet[i] != null) {
                                    iconSet[i].draw(graphics, iconOffset, iconY + (lineHeight >> 1) + 1, 10);
                                }
                                iconY += lineHeight;
                            }
                        }
                    }
                    for (int i = first; i < last; i++) {
                        // rows partly outside the list area fade out
                        int clipped = 0;
                        if (itemY < clipTop) {
                            clipped = clipTop - itemY;
                        } else if (itemY + lineHeight > innerHeight - yOffset) {
                            clipped = itemY + lineHeight - innerHeight + yOffset;
                        }
                        // The colour weight is the visible part of the row: with 15 px rows and 5
                        // px clipped, blendColor gets 10 of 15, and the panel fade is applied on
                        // top of that.
                        int color;
                        // The selected choice gets the blinking select icon and the focus bar;
                        // with no lines at all, the drawing for the kind stops after the bar.
                        if (kind == 11 && i == selected) {
                            graphics.setColor(6850728);
                            if (selectIcon != null && showSelectIcon) {
                                selectIcon.draw(graphics, 0 + blinkPhase, itemY - slideOffset + lineHeight, 36);
                            }
                            if (showFocusBar) {
                                fillRounded(graphics, iconOffset, itemY, rowWidth - iconOffset, lineHeight);
                                if (lines.length == 0) {
                                    break paintSwitch;
                                }
                            }
                            // The footer row gets a bar but no text.
                            if (itemCount > lines.length && i == itemCount - 1) {
                                continue;
                            }
                            if (itemColors != null) {
                                color = GameScreen.blendColor(themeColor, itemColors[i], lineHeight - clipped, lineHeight);
                            } else {
                                color = GameScreen.blendColor(themeColor, textColor, lineHeight - clipped, lineHeight);
                            }
                        } else {
                            if (itemCount > lines.length && i == itemCount - 1) {
                                continue;
                            }
                            if (itemColors != null) {
                                color = GameScreen.blendColor(themeColor, itemColors[i], lineHeight - clipped, lineHeight);
                            } else {
                                color = GameScreen.blendColor(themeColor, textColor, lineHeight - clipped, lineHeight);
                            }
                        }
                        graphics.setColor(GameScreen.blendColor(color, themeColor, fadeLevel, 5));
                        // Value lists draw a label icon or label on the left and the value aligned
                        // to the row's right end, as a number when valuesRight is set.
                        if (kind == 1) {
                            if (labelIcons != null) {
                                if (labelIcons[i] != null) {
                                    labelIcons[i].draw(graphics, leftMargin, itemY + textBaseline, 20);
                                }
                            } else {
                                TextRenderer.drawString(graphics, lines[i], leftMargin, itemY + textBaseline, 20);
                            }
                            if (values != null) {
                                if (valuesRight) {
                                    TextRenderer.drawNumber(graphics, values[i], leftMargin + rowWidth, itemY + (lineHeight >> 1), 0, 10);
                                } else {
                                    TextRenderer.drawString(graphics, values[i], leftMargin + rowWidth, itemY + textBaseline, 24);
                                }
                            }
                        } else {
                            // A non-negative iconOffset left-aligns the text at that offset.
                            // Otherwise the rows are centred (as numbers for kind 10 with
                            // valuesRight), and the first row can carry firstItemIcon just left of
                            // its text.
                            if (iconOffset >= 0) {
                                TextRenderer.drawString(graphics, lines[i], iconOffset, itemY + textBaseline, 20);
                            } else {
                                if (kind == 10 && valuesRight) {
                                    TextRenderer.drawNumber(graphics, lines[i], centerX, itemY + (lineHeight >> 1), 0, 3);
                                } else {
                                    TextRenderer.drawString(graphics, lines[i], centerX, itemY + textBaseline, 17);
                                }
                                if (firstItemIcon != null && i == 0) {
                                    firstItemIcon.draw(graphics, centerX - 1 - (font.stringWidth(lines[i]) >> 1), itemY + textBaseline, 24);
                                }
                            }
                            if (values != null) {
                                if (valuesRight) {
                                    TextRenderer.drawNumber(graphics, values[i], leftMargin + rowWidth, itemY + (lineHeight >> 1), 0, 10);
                                } else {
                                    TextRenderer.drawString(graphics, values[i], leftMargin + rowWidth, itemY + textBaseline, 24);
                                }
                            }
                        }
                        itemY += lineHeight;
                    }
                    // The scroll bar thumb is the visible share of the track. For example,
                    // innerHeight 80 and 8 px arrows give a 62 px track; 4 of 10 rows visible give
                    // a 24 px thumb, and firstVisible 3 puts its top at 8 + 60 * 3 / 10 + 2 = 28.
                    if (overflow) {
                        int arrowHeight = screen.scrollArrows.height;
                        int arrowWidth = screen.scrollArrows.width;
                        int trackWidth = screen.scrollArrows.width / 2;
                        int trackHeight = innerHeight - arrowHeight * 2 - 2;
                        int trackX = textAreaWidth - (arrowWidth + trackWidth) / 2;
                        if (trackHeight > 2) {
                            graphics.setColor(textColor);
                            fillRounded(graphics, trackX, arrowHeight + 1, trackWidth, trackHeight);
                            int thumbHeight;
                            if ((thumbHeight = (trackHeight - 2) * visibleCount / itemCount) < 1) {
                                thumbHeight = 1;
                            }
                            graphics.setColor(2370117);
                            fillRounded(graphics, trackX + 1, arrowHeight + (trackHeight - 2) * firstVisible / itemCount + 2, trackWidth - 2, thumbHeight);
                            screen.scrollArrows.drawFrame(graphics, 0, textAreaWidth - arrowWidth, 0, 20);
                            screen.scrollArrows.drawFrame(graphics, 1, textAreaWidth - arrowWidth, innerHeight, 36);
                            break;
                        }
                        // When the area is too short for a track, only the arrows for directions
                        // with hidden rows are drawn.
                        if (firstVisible > 0) {
                            screen.scrollArrows.drawFrame(graphics, 0, textAreaWidth - arrowWidth, 0, 20);
                        }
                        if (firstVisible + visibleCount < itemCount) {
                            screen.scrollArrows.drawFrame(graphics, 1, textAreaWidth - arrowWidth, innerHeight, 36);
                        }
                    }
                    break;
                }
            case 2:
            case 5:
                {
                    graphics.setClip(0, 0, innerWidth, innerHeight);
                    graphics.setFont(font);
                    int textX;
                    // Unit card: the portrait or the unit's own sprite, then the name and
                    // description on the first line, the description coloured by side modulo 4.
                    if (itemIcon != null) {
                        itemIcon.draw(graphics, 0, 0, 20);
                        textX = 0 + itemIcon.width;
                    } else {
                        focusItem.parts[0].draw(graphics, 0, height - 5 - focusItem.height >> 1);
                        textX = 0 + focusItem.width;
                    }
                    int nameX = textX;
                    TextRenderer.setColor(graphics, 16777215);
                    TextRenderer.drawString(graphics, focusItem.displayName, nameX, 0, 0);
                    int titleX = nameX + (font.stringWidth(focusItem.displayName) + 1);
                    TextRenderer.setColor(graphics, TextRenderer.colors[focusItem.side % 4]);
                    TextRenderer.drawString(graphics, focusItem.description, titleX, 0, 0);
                    int barX = textX;
                    int rowY = 0 + TextRenderer.lineHeight;
                    // drawInfo returns the width it used, so the coin follows the bar.
                    int coinX = barX + (focusItem.drawInfo(graphics, barX, rowY, 20, focusItem.hp, -1, true, false, true) + 2);
                    screen.coinSprite.draw(graphics, coinX, rowY + 6, 6);
                    int costX = coinX + (screen.coinSprite.width + 2);
                    TextRenderer.drawNumber(graphics, String.valueOf(focusItem.experience), costX, rowY + 6, 0, 6);
                    // Third row: the level icon, the level plus one, and the status icons from
                    // setFocusItem, 13 px apart.
                    int levelX = textX;
                    rowY += 13;
                    screen.drawIcon(graphics, 13, levelX, rowY, 0);
                    levelX += 18;
                    TextRenderer.drawNumber(graphics, String.valueOf(focusItem.level + 1), levelX, rowY + 6, 0, 6);
                    int iconX = levelX + (TextRenderer.numberWidth((byte) 0, String.valueOf(focusItem.level + 1)) + 2);
                    if (iconSet != null) {
                        for (int i = 0; i < iconSet.length; i++) {
                            iconSet[i].draw(graphics, iconX, rowY + 6, 6);
                            iconX += 13;
                        }
                    }
                    break;
                }
            case 3:
                {
                    // Unit strip: slots are lineHeight wide and shift with slideOffset, and the
                    // view wraps around the units by modulo. The marker cursor sits 2 px to the
                    // right, and the selection cursor bobs left with blinkPhase.
                    graphics.setClip(0, 0, innerWidth, innerHeight);
                    int cursorBase = scale + (1 + scale) + 12;
                    int itemX = screen.sideArrows.width + slideOffset + yOffset - 10;
                    int first = firstVisible;
                    int last = firstVisible + visibleCount;
                    // During a slide, an extra slot is drawn on the side it comes from, except
                    // before the first index.
                    if (slideOffset > 0) {
                        if (first > 0) {
                            first--;
                            itemX -= lineHeight;
                        }
                    } else if (slideOffset < 0) {
                        last++;
                    }
                    for (int i = first; i < last; i++) {
                        int index;
                        if ((index = i % itemCount) < 0) {
                            index += itemCount;
                        }
                        int unitX = itemX + lineHeight / 2;
                        cells[i % itemCount].parts[0].draw(graphics, unitX, scale);
                        int cursorX = unitX - screen.cursorSprite.height;
                        int cursorY = cursorBase - screen.cursorSprite.height;
                        if (index == markerIndex) {
                            screen.cursorSprite.draw(graphics, cursorX + 2, cursorY, 20);
                        }
                        if (index == selected) {
                            screen.cursorSprite.draw(graphics, cursorX - blinkPhase, cursorY, 20);
                        }
                        itemX += lineHeight;
                    }
                    screen.sideArrows.drawFrame(graphics, 0, 0, cursorBase, 6);
                    screen.sideArrows.drawFrame(graphics, 1, innerWidth, cursorBase, 10);
                    break;
                }
            case 9:
                {
                    // The copies are drawn one text width apart, starting at scrollX.
                    int tickerX = this.scrollX;
                    for (int i = 0; i < itemCount; i++) {
                        TextRenderer.drawString(graphics, lines[0], tickerX, textBaseline, 20);
                        tickerX += textWidth;
                    }
                    break;
                }
            case 12:
                {
                    // Battle forecast: side 0 draws the active unit's panel at the top. Side 1
                    // swaps the units, draws the target's panel at the bottom (at least
                    // GameScreen.minInfoHeight tall) and checks whether the target can reach the
                    // active unit to counter.
                    byte infoHeight = 31;
                    int columnWidth = width / 3;
                    int gradientColor = 1848415;
                    int backColor = 6061751;
                    int frameFlags = 13;
                    int cornerFlags = 12;
                    Unit unit = screen.activeUnit;
                    Unit opponent = screen.targetUnits[screen.targetIndex];
                    String[] info = screen.getBattleLines(unit, opponent, true);
                    // side 0 is the active unit, side 1 the opponent's answer
                    for (int side = 0; side < 2; side++) {
                        int top = 0;
                        boolean canCounter = false;
                        if (side == 1) {
                            gradientColor = 4195840;
                            backColor = 11157567;
                            cornerFlags = 3;
                            frameFlags = 14;
                            if (infoHeight < GameScreen.minInfoHeight) {
                                infoHeight = GameScreen.minInfoHeight;
                            }
                            top = height - infoHeight;
                            unit = screen.targetUnits[screen.targetIndex];
                            opponent = screen.activeUnit;
                            canCounter = unit.canReach(unit.currentCard, opponent, opponent.gridX, opponent.gridY, false);
                            info = screen.getBattleLines(unit, opponent, canCounter);
                        }
                        // Style 15 suppresses the corners; otherwise each side uses its own corner
                        // flags.
                        drawPanel(graphics, 0, top, width, infoHeight, frameFlags, backColor, gradientColor, fadeLevel, 5, 1, 12, style == 15 ? style : cornerFlags);
                        if (side == 1) {
                            top += 5;
                        }
                        screen.drawBattleInfo(graphics, info, unit, opponent, 0, top);
                        int barOffset = TextRenderer.numberHeight((byte) 0) - 6 - 1;
                        top += 13;
                        // The advantage markers appear only for a side that will attack: side 0
                        // always, side 1 only when it can counter.
                        if (Unit.hasAdvantage(unit, opponent) && (side == 0 || side == 1 && canCounter)) {
                            TextRenderer.drawNumber(graphics, "*2", 26, top + blinkPhase, 0, 20);
                        }
                        if (screen.statusIcons != null && unit.currentCard > 0 && Unit.mapCardSlot(unit.currentCard) >= 0) {
                            screen.statusIcons.drawFrame(graphics, Unit.mapCardSlot(unit.currentCard), 26, top, 24);
                        }
                        if (screen.arrows != null && (side == 0 || side == 1 && canCounter)) {
                            if (Unit.hasAdvantage(unit, opponent)) {
                                screen.arrows.drawFrame(graphics, 0, 13, top + blinkPhase, 24);
                            } else if (Unit.hasAdvantage(opponent, unit)) {
                                screen.arrows.drawFrame(graphics, 1, 13, top + blinkPhase, 24);
                            }
                        }
                        // The health bar fills the middle third of the width, with hp/maxHp drawn
                        // after it.
                        int barX = 0 + columnWidth;
                        screen.drawHealthBar(graphics, unit, unit.hp, barX, top + barOffset, columnWidth);
                        TextRenderer.drawNumber(graphics, unit.hp + "/" + unit.maxHp, barX + columnWidth, top, 0, 20);
                        if (side == 1) {
                            screen.scrollArrows.drawFrame(graphics, 1, screen.viewWidth / 2, canvasHeight - blinkPhase, 33);
                        }
                    }
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    break;
                }
            case 14:
                {
                    // layoutMode 0 shows the selected line centred between the side arrows.
                    // Otherwise the lines sit at one quarter, three quarters and so on of the
                    // width, with the selected one in the first text colour and the select icon to
                    // its left.
                    graphics.setFont(font);
                    if (layoutMode == 0) {
                        graphics.setColor(GameScreen.blendColor(textColor, themeColor, fadeLevel, 5));
                        int arrowY = innerHeight / 2;
                        TextRenderer.drawString(graphics, lines[selected], innerWidth / 2, (innerHeight - TextRenderer.textHeight) / 2 - 1, 17);
                        screen.sideArrows.drawFrame(graphics, 0, 0, arrowY, 6);
                        screen.sideArrows.drawFrame(graphics, 1, innerWidth, arrowY, 10);
                        break;
                    }
                    int optionX = innerWidth / 4;
                    for (int i = 0; i < lines.length; i++) {
                        if (i == selected) {
                            graphics.setColor(TextRenderer.colors[0]);
                            if (selectIcon != null && showSelectIcon) {
                                selectIcon.draw(graphics, optionX - font.stringWidth(lines[selected]) / 2 - blinkPhase, 0, 24);
                            }
                        } else {
                            graphics.setColor(GameScreen.blendColor(16777215, themeColor, fadeLevel, 5));
                        }
                        TextRenderer.drawString(graphics, lines[i], optionX, 0, 17);
                        optionX += innerWidth / 2;
                    }
                    break;
                }
            case 15:
                {
                    int shift = 0;
                    int columnTop = 0;
                    // The page's top and bottom come from the page heights. For example, with
                    // heights of 95 and 90, page 1 runs from 95 to 185 and its children are
                    // shifted up by 95 less the title bar's height, so they start below its strip.
                    int columnBottom = columnWidths[0];
                    for (int i = 1; i <= activeColumn; i++) {
                        columnTop = columnBottom;
                        columnBottom += columnWidths[i];
                    }
                    if (activeColumn > 0) {
                        shift = screen.titleBar.height - columnTop;
                    }
                    for (int i = 0; i < this.subItems.size(); i++) {
                        MenuPanel child;
                        // Only children whose targetY lies in the active page are painted, shifted
                        // up into view.
                        if ((child = (MenuPanel) this.subItems.elementAt(i)).targetY >= columnTop && child.targetY < columnBottom) {
                            child.paint(graphics, 0, shift, i == this.activeChild);
                        }
                    }
                    graphics.setClip(0, 0, screen.viewWidth, screen.mapViewHeight);
                    // Pages after the first are covered at the top by a strip as tall as the title
                    // bar, with a bobbing up arrow.
                    if (activeColumn > 0) {
                        graphics.setColor(2370117);
                        graphics.fillRect(0, 0, canvasWidth, screen.titleBar.height);
                        screen.scrollArrows.drawFrame(graphics, 0, screen.viewWidth / 2, -blinkPhase, 17);
                    }
                    // Below the end of a page that was cut short, the rest of the view is filled
                    // and a down arrow shows that more pages follow; a later page gets neither.
                    if (activeColumn >= columnCount) {
                        break;
                    }
                    graphics.setColor(2370117);
                    int bottom = columnWidths[activeColumn];
                    if (activeColumn > 0) {
                        bottom += screen.titleBar.height;
                    }
                    graphics.fillRect(0, bottom, canvasWidth, screen.mapViewHeight - bottom);
                    screen.scrollArrows.drawFrame(graphics, 1, screen.viewWidth / 2, screen.mapViewHeight + blinkPhase, 33);
                    break;
                }
            case 16:
                {
                    // All children are painted each frame, so both pages show during a slide. The
                    // arrows sit half a kind 17 child's height above the canvas bottom; the left
                    // arrow appears past the first child, and the right one when columnCount
                    // exceeds 1.
                    int arrowOffset = 0;
                    for (int i = 0; i < this.subItems.size(); i++) {
                        MenuPanel child;
                        (child = (MenuPanel) this.subItems.elementAt(i)).paint(graphics, 0, 0, false);
                        if (child.kind == 17) {
                            arrowOffset = child.height >> 1;
                        }
                    }
                    graphics.setClip(0, 0, screen.canvasWidth, screen.canvasHeight);
                    if (this.activeChild > 0) {
                        screen.sideArrows.drawFrame(graphics, 0, blinkPhase, screen.canvasHeight - arrowOffset, 6);
                    }
                    if (columnCount <= 1) {
                        break;
                    }
                    screen.sideArrows.drawFrame(graphics, 1, screen.viewWidth - blinkPhase, screen.canvasHeight - arrowOffset, 10);
                    break;
                }
            case 17:
                {
                    // Stat grid: the entries sit in thirds of the width, each a label icon (with
                    // 26 px reserved) or a label, followed by the value as a number or as text.
                    int cellWidth = width / 3;
                    int rowY = 0;
                    TextRenderer.setColor(graphics, textColor);
                    if (lines != null) {
                        for (int i = 0; i < lines.length; i++) {
                            int cellX = cellWidth * (i % 3);
                            if (labelIcons != null) {
                                if (labelIcons[i] != null) {
                                    labelIcons[i].draw(graphics, cellX, rowY, 20);
                                }
                                cellX += 26;
                            } else {
                                TextRenderer.drawString(graphics, lines[i], cellX, rowY + textBaseline, 20);
                                cellX += TextRenderer.font.stringWidth(lines[i]);
                            }
                            int arrowX;
                            if (valuesRight) {
                                TextRenderer.drawNumber(graphics, values[i], cellX, rowY + 6, 0, 6);
                                arrowX = cellX + TextRenderer.numberWidth((byte) 0, values[i]);
                            } else {
                                TextRenderer.drawString(graphics, values[i], cellX, rowY + textBaseline, 20);
                                arrowX = cellX + TextRenderer.font.stringWidth(values[i]);
                            }
                            // compare the shown value with the focused unit's current stat
                            if (focusItem != null && i < 4) {
                                boolean increased = false;
                                boolean decreased = false;
                                int shown;
                                int current = shown = Integer.parseInt(values[i]);
                                // The stat is chosen by matching the label against screen.texts
                                // entries 8 to 11; an unmatched label compares the value with
                                // itself and draws no arrow. For example, a shown 12 against a
                                // current 10 draws the up arrow, bobbing by half of blinkPhase.
                                if (lines[i].equals(screen.texts[8])) {
                                    current = Unit.attackScore(focusItem, focusItem.currentCard, null, false);
                                }
                                if (lines[i].equals(screen.texts[9])) {
                                    current = Unit.hitChance(focusItem, focusItem.currentCard, null);
                                }
                                if (lines[i].equals(screen.texts[10])) {
                                    current = Unit.avoidChance(focusItem, focusItem.currentCard, null);
                                }
                                if (lines[i].equals(screen.texts[11])) {
                                    current = Unit.critChance(focusItem, focusItem.currentCard, null);
                                }
                                if (shown > current) {
                                    increased = true;
                                } else if (shown < current) {
                                    decreased = true;
                                }
                                if (increased) {
                                    screen.arrows.drawFrame(graphics, 0, arrowX, rowY + 6 - (blinkPhase >> 1), 6);
                                }
                                if (decreased) {
                                    screen.arrows.drawFrame(graphics, 1, arrowX, rowY + 6 + (blinkPhase >> 1), 6);
                                }
                            }
                            // Index 2 ends the first row and the last index ends the next one; the
                            // wrapped lines follow below.
                            if (i == 2 || i == lines.length - 1) {
                                rowY += lineHeight;
                            }
                        }
                    }
                    if (wrappedLines != null) {
                        for (int i = 0; i < wrappedLines.length; i++) {
                            TextRenderer.drawString(graphics, wrappedLines[i], 0, rowY + textBaseline, 20);
                            rowY += lineHeight;
                        }
                    }
                    break;
                }
            case 30:
                {
                    // Kind 30 shows scoreShown modulo 100 as a number and as a bar width inside a
                    // 102 px track, so 245 shows 45.
                    int progress = scoreShown % 100;
                    screen.coinSprite.draw(graphics, 58, 1 + (lineHeight >> 1), 10);
                    TextRenderer.drawNumber(graphics, String.valueOf(progress), 59, 1 + (lineHeight >> 1), 0, 6);
                    int barY = 1 + (lineHeight + 1);
                    TextRenderer.setColor(graphics, 5253120);
                    fillRounded(graphics, 8, barY, 102, 6);
                    TextRenderer.setColor(graphics, 16760371);
                    fillRounded(graphics, 9, barY + 1, progress, 4);
                    break;
                }
            case 31:
                paintRewards(graphics);
                break;
            default:
                break;
        }
        graphics.translate(-x, -y);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Soft keys are drawn in canvas coordinates, only for the current panel in state 2; kind
        // 12 never shows soft key 0.
        if (TextScreen.screen.current == this && state == 2) {
            if (softKeyEnabled[0] && kind != 12) {
                screen.drawSoftKey(graphics, 0, 0, canvasHeight);
            }
            if (softKeyEnabled[1]) {
                screen.drawSoftKey(graphics, 1, 1, canvasHeight);
            }
        }
    }

    private final int maxWidth(String[] array) {
        return maxWidth(array, false);
    }

    /**
     * Returns the widest entry in pixels, measured with number glyphs when numeric is set; a null
     * or empty array gives 0.
     */
    private final int maxWidth(String[] array, boolean numeric) {
        if (array == null) {
            return 0;
        }
        int max = 0;
        int length = array.length;
        for (int i = 0; i < length; i++) {
            int textWidth;
            if (numeric) {
                textWidth = TextRenderer.numberWidth((byte) 0, array[i]);
            } else {
                textWidth = TextRenderer.font.stringWidth(array[i]);
            }
            if (textWidth > max) {
                max = textWidth;
            }
        }
        return max;
    }

    /**
     * Two overlapping rectangles leave the four corner pixels unfilled: a 10 by 6 box at (x, y)
     * fills rows y+1 to y+4 in full, and the top and bottom rows only from x+1 to x+8. Heights of
     * 2 or less are filled as plain rectangles.
     */
    public static final void fillRounded(Graphics graphics, int x, int y, int w, int h) {
        if (h <= 2) {
            graphics.fillRect(x, y, w, h);
            return;
        }
        graphics.fillRect(x, y + 1, w, h - 2);
        graphics.fillRect(x + 1, y, w - 2, h);
    }

    /**
     * Fills the panel, shades a gradient band at its top, and draws the edges the flags leave and
     * the corner frames the cornerFlags leave. A divisor or steps of -1 picks 4 or 12.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int w, int h, int flags, int backColor, int gradientColor, int fade,
            int fadeSteps, int divisor, int steps, int cornerFlags) {
        if (divisor == -1) {
            divisor = 4;
        }
        if (steps == -1) {
            steps = 12;
        }
        graphics.setClip(x, y, w, h);
        graphics.setColor(backColor);
        graphics.fillRect(x, y, w, h);
        if (gradientColor != backColor) {
            // The band covers h / divisor px in steps stripes. For example, h 60 and divisor 4
            // give 15 px and stripes of 15 / 12 = 1 px, so 12 px are shaded; when steps exceeds
            // the band height, each pixel row is one stripe. Divisor 100 gives 12 one-pixel
            // stripes. The band starts below the top border when flag bit 1 is clear.
            int gradientHeight;
            int stripeHeight = (gradientHeight = h / divisor) / steps;
            if (steps > gradientHeight) {
                steps = gradientHeight;
                stripeHeight = 1;
            }
            if (divisor == 100) {
                steps = 12;
                stripeHeight = 1;
            }
            int stripeY = y;
            if ((flags & 1) == 0) {
                stripeY += 5;
            }
            for (int i = 0; i < steps; i++) {
                // Each stripe blends from gradientColor toward backColor by i of steps, and then
                // the panel fade is applied.
                graphics.setColor(GameScreen.blendColor(GameScreen.blendColor(gradientColor, backColor, i, steps), backColor, fade, fadeSteps));
                graphics.fillRect(x, stripeY, w, stripeHeight);
                stripeY += stripeHeight;
            }
        }
        // flags 15 means no edges. Each edge is drawn by clipping to a 5 px band and drawing the
        // whole border shape, which is stretched 5 px past any side without an edge so that its
        // ends fall outside the clip.
        if (flags != 15) {
            boolean left = (flags & 4) == 0;
            boolean right = (flags & 8) == 0;
            boolean top = (flags & 1) == 0;
            boolean bottom = (flags & 2) == 0;
            int borderX = x;
            int borderWidth = w;
            if (!left) {
                borderX -= 5;
                borderWidth += 5;
            }
            if (!right) {
                borderWidth += 5;
            }
            if (top) {
                graphics.setClip(x, y, w, 5);
                screen.drawBorder(graphics, borderX, y, borderWidth, h);
            }
            if (bottom) {
                graphics.setClip(x, y + h - 5, w, 5);
                screen.drawBorder(graphics, borderX, y, borderWidth, h);
            }
            int borderY = y;
            int borderHeight = h;
            if (!top) {
                borderY -= 5;
                borderHeight += 5;
            }
            if (!bottom) {
                borderHeight += 5;
            }
            if (left) {
                graphics.setClip(x, y, 5, h);
                screen.drawBorder(graphics, x, borderY, w, borderHeight);
            }
            if (right) {
                graphics.setClip(x + w - 5, y, 5, h);
                screen.drawBorder(graphics, x, borderY, w, borderHeight);
            }
        }
        // cornerFlags 15 draws no corners. Otherwise bit 4 clear puts a frame at the top-left, bit
        // 8 at the top-right, bit 1 at the bottom-left and bit 2 at the bottom-right. These need
        // screen.frameCorners, which the constructor covers by forcing style 15 when it is
        // missing.
        if (cornerFlags != 15) {
            boolean left = (cornerFlags & 4) == 0;
            boolean right = (cornerFlags & 8) == 0;
            boolean top = (cornerFlags & 1) == 0;
            boolean bottom = (cornerFlags & 2) == 0;
            graphics.setClip(0, 0, screen.canvasWidth, screen.canvasHeight);
            if (left) {
                screen.frameCorners.drawFrame(graphics, 0, x, y, 36);
            }
            if (right) {
                screen.frameCorners.drawFrame(graphics, 1, x + w, y, 40);
            }
            if (top) {
                screen.frameCorners.drawFrame(graphics, 2, x, y + h, 20);
            }
            if (bottom) {
                screen.frameCorners.drawFrame(graphics, 3, x + w, y + h, 24);
            }
        }
    }

    public static void cinitclone() {
        // scale is 2 on screens taller than 143 px and 1 otherwise, so gap is 5 or 3.
        scale = TextRenderer.screenHeight > 143 ? 2 : 1;
        gap = scale * 2 + 1;
    }

    /**
     * Resets the statics; screen must be assigned again before the next panel is constructed.
     */
    public static void clears() {
        screen = null;
        scale = 0;
        gap = 0;
    }
}
