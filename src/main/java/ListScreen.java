/*
 * Displays a vertical, scrollable list of MenuItem rows with an optional title (text and icon),
 * two soft keys and packed style settings, and builds each list from binary resource data in
 * loadScreen. Rows stack top-down: each row's offset is the sum of the heights before it plus a
 * gap style value. setSelected calls clampScroll, which moves scrollOffset so the selected row
 * lies inside the view. keyPressed only queues a key; tick then moves the selection, scrolls an
 * overlong title and runs soft-key actions through ScreenManager. The selection and scroll of each
 * screen id are kept in static arrays, and loadScreen uses the saved selection to restore the
 * list's position.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends Screen {
    /**
     * In MIDP constants this is a proportional, plain, medium font; only its height is used, to
     * size the soft-key bar as font height plus 4.
     */
    private static final Font font = Font.getFont(32, 0, 0);

    /**
     * Only checked against null: when set, paint, paintItems and loadScreen call the static
     * GameMain hooks.
     */
    public static GameMain focusRenderer = null;

    /**
     * Indexed by screenId; setSelected and clampScroll write to these only for ids 0 to 8, and
     * loadScreen reads the saved selection back.
     */
    private static int[] savedSelections = new int[9];
    private static int[] savedScrolls = new int[9];

    /**
     * -1 means the screen has no slot in the saved arrays, so nothing is recorded.
     */
    public int screenId = -1;

    private Vector items;

    /**
     * Row index or -1; changed through setSelected, which only accepts rows whose isSelectable is
     * true.
     */
    public int selected;

    /**
     * Pixels of list content hidden above the view; 0 shows the first row at the top.
     */
    private int scrollOffset;

    /**
     * Null style arrays make every lookup fall back to the default arrays below.
     */
    public int[] styleValues;

    public int[] altStyleValues;

    private TextFormat title;

    private int iconId;

    /**
     * Time accumulated in the current title-scroll phase; with the constants in tick, a 3000-unit
     * pause comes before each sweep.
     */
    private int scrollTimer;

    /**
     * Leftward shift of the title text in pixels; scrollDirection is 1 while moving left and -1
     * while returning.
     */
    private int titleScrollX;

    private int scrollDirection;

    /**
     * Per soft key: the low 16 bits hold a short id; 0x10000 and 0x100000 are always set by
     * setSoftKey; 0x20000 also reacts to keys 7 and 24; 0x40000 marks a command and 0x80000 a
     * submenu id.
     */
    private int[] softKeyFlags;
    private String[] softKeyLabels;

    /**
     * When true, scrolling past either end jumps to the other end instead of stopping.
     */
    public boolean wrapAround;

    /**
     * Key queued by keyPressed, or -1; pendingRepeat counts presses of that same key before the
     * next tick.
     */
    private int pendingKey;
    private int pendingRepeat;
    /**
     * Result of the last soft-key action; while ScreenManager.isHandled rejects it, each tick
     * drops the queued key.
     */
    private int pendingCommand;

    /**
     * Set by every setSelected call; loadScreen clears it to learn whether GameMain.updateMenu
     * chose a selection.
     */
    private boolean selectionChanged;

    /**
     * When set, this screen paints the overlay first and frames its list over it, and the title is
     * hidden.
     */
    public Screen overlay;

    private static final int[] scratchBox = new int[4];

    /**
     * Ids below the mask length (10) are bit fields of word 1, selected by these masks; ids 10 and
     * up each have their own word, id 10 at index 2.
     */
    private static final int[] styleMask = new int[]{3, 12, 16, 32, 64, 384, 512, 3072, 4096, 8192};

    /**
     * Same layout as a loaded style array; word 0 of -1 marks every id present, so these act as a
     * complete fallback.
     */
    public static final int[] defaultStyleValues = new int[]{
            -1, 14626, -1, 1, 15501860, 0, 0, 16769284, 6579300, 9868950, 11806735, 14172684
    };

    /**
     * Alt ids 0 to 6 are bit fields of word 1; id 7 onward live at index 2 + id - 7, so these 17
     * defaults cover ids up to 21.
     */
    private static final int[] altStyleMask = new int[]{1, 2, 4, 8, 48, 64, 384};

    public static final int[] defaultAltStyleValues = new int[]{
            -1, 359, 2, 2, 6, 12, 7, -12, -7, 1, 0, 0, 7605760, 10526880, 16769284, 12601355, 0
    };

    public ListScreen() {
        this.items = new Vector();
        this.selected = -1;
        this.scrollOffset = 0;
        this.styleValues = null;
        this.altStyleValues = null;
        this.title = null;
        this.iconId = -1;
        this.scrollTimer = 0;
        this.titleScrollX = 0;
        this.scrollDirection = 1;
        this.softKeyFlags = new int[2];
        this.softKeyLabels = new String[2];
        this.wrapAround = false;
        this.pendingKey = -1;
        this.pendingRepeat = 0;
        this.pendingCommand = -1;
        this.overlay = null;
        // Sets the inherited kind to 2, where the base Screen leaves it at 1.
        super.kind = 2;
    }

    /**
     * Appends through insertItem, so the same auto-select rule applies.
     */
    public final void addItem(MenuItem item) {
        insertItem(item, this.items.size());
    }

    /**
     * Auto-selects the inserted item only when nothing is selected and the item fits wholly in the
     * current view; setSelected still rejects it if it is not selectable. A selected index at or
     * after the inserted one shifts up by one.
     */
    public final void insertItem(MenuItem item, int index) {
        this.items.insertElementAt(item, index);
        // Rows point back to the list that holds them; removeItem clears the link again.
        item.owner = this;
        if (this.selected == -1 && isItemVisible(index))
            setSelected(index);
        else if (this.selected >= index)
            this.selected++;
    }

    /**
     * When the selected row is removed, the selection moves to the nearest selectable row above
     * it, otherwise to the nearest one below. Example: rows 0 to 4 with row 2 selected; removing
     * row 2 with row 1 selectable picks 1; with nothing selectable above and row 3 selectable, it
     * picks 3, which becomes 2 after the shift.
     */
    public final void removeItem(int index) {
        int replacement = this.selected;
        if (this.selected == index &&

                (replacement = findPrevSelectable(this.selected)) == -1)
            replacement = findNextSelectable(this.selected);

        // Indices after the removed row drop by one, so a replacement beyond it is adjusted before
        // use.
        if (replacement != -1 && replacement > index)
            replacement--;
        // Deselects while the old index is still valid, so the row that is about to go receives
        // setSelected(false).
        setSelected(-1);
        MenuItem item = (MenuItem) this.items.elementAt(index);
        this.items.removeElementAt(index);
        item.owner = null;
        // Also re-runs clampScroll and the soft-key refresh for the new layout; -1 leaves nothing
        // selected.
        setSelected(replacement);
    }

    /**
     * Resets the fields directly rather than through setSelected, then refreshes the soft keys so
     * a label that depends on the selection is hidden.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.scrollOffset = 0;
        this.selected = -1;
        refreshSoftKeys();
    }

    public final int itemCount() {
        return this.items.size();
    }

    public final MenuItem getItem(int index) {
        return (MenuItem) this.items.elementAt(index);
    }

    /**
     * Only a row lying fully inside the view counts; a row that is partly cut off at either edge
     * returns false.
     */
    private boolean isItemVisible(int index) {
        MenuItem item = (MenuItem) this.items.elementAt(index);
        int top = itemOffset(index);
        if (top >= this.scrollOffset && top + item.getHeight() <= this.scrollOffset + getViewHeight())
            return true;
        return false;
    }

    /**
     * An index past the end is clamped to the last row, and -1 clears the selection. The previous
     * row is deselected before the new row's isSelectable is tested.
     */
    public final void setSelected(int index) {
        this.selectionChanged = true;
        if (index >= this.items.size())
            index = this.items.size() - 1;
        // selectionChanged is already set, so even a call with no effect counts as a change for
        // loadScreen.
        if (index == this.selected)
            return;
        if (this.selected != -1)
            ((MenuItem) this.items.elementAt(this.selected)).setSelected(false);
        if (index != -1) {
            MenuItem item = (MenuItem) this.items.elementAt(index);
            if (item.isSelectable()) {
                item.setSelected(true);
                this.selected = index;
            }
        } else {
            this.selected = -1;
        }
        clampScroll();
        // Records the requested index, not the resulting selected value.
        if (this.screenId >= 0 && this.screenId < 9)
            savedSelections[this.screenId] = index;
        refreshSoftKeys();
    }

    /**
     * Returns null unless the selected row also has its own selected flag set.
     */
    private MenuItem getSelectedItem() {
        MenuItem item = (this.selected != -1) ? (MenuItem) this.items.elementAt(this.selected) : null;
        return (item != null && item.selected) ? item : null;
    }

    /**
     * The text flags combine the word-1 fields of alt ids 5 and 6 (masks 48 and 64). Resetting
     * titleScrollX makes a new title start at its left edge.
     */
    public final void setTitle(String text, int iconId) {
        int flags = 0;
        flags |= getAltStyleValue(5) >> 0;
        flags |= getAltStyleValue(6) >> 0;
        this.title = (text != null) ? new TextFormat(text, Integer.MAX_VALUE, flags) : null;
        this.iconId = iconId;
        this.titleScrollX = 0;
    }

    /**
     * Example: command 5 with repeatOnHold gives 0x110000 | 0x40000 | 0x20000 | 5 = 0x170005.
     * Command -2 is stored as 0xFFFE and read back as -2 through the short cast.
     */
    public final void setSoftKey(int softKey, String label, int command, int menuId, boolean repeatOnHold) {
        this.softKeyFlags[softKey] = 1114112;

        // Low 16 bits hold either the command or the submenu id.
        if (command == -3) {
            this.softKeyFlags[softKey] |= 0x80000;
            this.softKeyFlags[softKey] |= (short) menuId & 0xFFFF;
        } else {
            this.softKeyFlags[softKey] |= 0x40000;
            this.softKeyFlags[softKey] |= (short) command & 0xFFFF;
        }
        if (repeatOnHold) {
            this.softKeyFlags[softKey] |= 0x20000;
        }
        this.softKeyLabels[softKey] = label;
        refreshSoftKeys();
    }

    /**
     * A label is hidden when either base bit is missing, or when the key is the -2 command
     * (activate the selected row) and no row is selected.
     */
    private void refreshSoftKeys() {
        for (int i = 0; i < 2; i++) {
            if ((this.softKeyFlags[i] & 0x10000) == 0 ||
                    (this.softKeyFlags[i] & 0x100000) == 0 ||
                    ((this.softKeyFlags[i] & 0x40000) != 0 &&
                            (short) (this.softKeyFlags[i] & 0xFFFF) == -2 &&
                            getSelectedItem() == null))
                setLabel(null, i);
            else
                setLabel(this.softKeyLabels[i], i);
        }
    }

    /**
     * Sums the earlier row heights plus the alt id 14 gap after each; with heights 30 and 40 and a
     * gap of 1, row 2 starts at 31 + 41 = 72. Callers that loop over rows make the cost quadratic.
     */
    private int itemOffset(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++)
            offset += ((MenuItem) this.items.elementAt(i)).getHeight() +

                    getAltStyleValue(14);
        return offset;
    }

    /**
     * Strictly before index; -1 when none qualifies.
     */
    private int findPrevSelectable(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (((MenuItem) this.items.elementAt(i)).isSelectable())
                return i;
        }
        return -1;
    }

    /**
     * Strictly after index; -1 when none qualifies.
     */
    private int findNextSelectable(int index) {
        for (int i = index + 1; i < this.items.size(); i++) {
            if (((MenuItem) this.items.elementAt(i)).isSelectable())
                return i;
        }
        return -1;
    }

    /**
     * A positive alt id 12 is taken as a fixed width; otherwise it is an adjustment. With the
     * defaults, alt 10 is 12 and alt 12 is -12, so the width is 240 - 12 - 12 = 216.
     */
    public final int getContentWidth() {
        int w = getAltStyleValue(12);
        if (w > 0)
            return w;
        return screenWidth - getAltStyleValue(10) + w;
    }

    /**
     * A positive alt id 13 is a fixed height; otherwise the height is what remains under the
     * title, above the soft-key bar (font height + 4) and below the alt id 11 top offset. Example
     * with defaults, no title and a 16-pixel font: 299 - 0 - 20 - 7 - 7 = 265.
     */
    public final int getContentHeight() {
        int h = getAltStyleValue(13);
        if (h <= 0)
            h = screenHeight -

                    getTitleHeight() - (font.getHeight() + 4) -

                    getAltStyleValue(11) + h;
        return h;
    }

    /**
     * Includes the gaps between rows but none after the last one.
     */
    public final int getItemsHeight() {
        if (this.items.size() > 0)
            return itemOffset(this.items.size() - 1) + ((MenuItem) this.items.lastElement()).getHeight();
        return 0;
    }

    /**
     * When the rows overflow the content area, room is taken for the two arrow sprites (278 above,
     * 275 below) that paintItems draws, plus one pixel each.
     */
    private int getViewHeight() {
        int h = getContentHeight();
        if (getItemsHeight() > h)
            return h -
                    Assets.spriteMetric(278, 1) - 1 -

                    Assets.spriteMetric(275, 1) - 1;
        return h;
    }

    /**
     * The title shows only when the alt id 2 field equals 4 and there is no overlay; the default
     * word 1 of 359 gives 359 & 4 = 4. The taller of text and icon gets alt id 7 padding above and
     * below.
     */
    private int getTitleHeight() {
        if (getAltStyleValue(2) == 4 && this.overlay == null) {
            int h = (this.title != null) ? this.title.height : 0;
            if (this.iconId != -1)
                h = Math.max(h, Assets.spriteMetric(this.iconId, 1));
            return h +

                    getAltStyleValue(7) * 2;
        }

        return 0;
    }

    /**
     * With no selection, the row picked is the selectable one nearest the view that starts above
     * it and ends within 20 pixels of its top. With a selection, the previous selectable row is
     * rejected if it ends more than 20 pixels above the view; the list then scrolls 20 pixels
     * instead. Example: offset 100 and a previous row ending at 70 (below 80) gives offset 80 and
     * no jump.
     */
    public final void scrollUp() {
        if (this.items.size() == 0)
            return;
        int index = -1;
        if (this.selected == -1) {
            for (int i = 0; i < this.items.size(); i++) {
                MenuItem item = (MenuItem) this.items.elementAt(i);
                int top = itemOffset(i);
                int end = top + item.getHeight();
                if (top >= this.scrollOffset)
                    break;
                if (item.isSelectable() && end > this.scrollOffset - 20)
                    index = i;
            }
        } else if ((index = findPrevSelectable(this.selected)) != -1) {
            int prevEnd = itemOffset(index) + ((MenuItem) this.items.elementAt(index)).getHeight();
            if (prevEnd < this.scrollOffset - 20)
                index = -1;
        }
        // Wraps only once the view is already at the top; otherwise it steps 20 pixels and drops a
        // selection that is no longer fully visible.
        if (index == -1) {
            if (this.wrapAround && this.scrollOffset <= 0) {
                scrollToBottom();
            } else {
                this.scrollOffset -= 20;
                if (this.scrollOffset < 0)
                    this.scrollOffset = 0;
                if (this.selected != -1 &&
                        !isItemVisible(this.selected))
                    setSelected(-1);
            }
        } else {
            setSelected(index);
        }
    }

    /**
     * Mirrors scrollUp downward, but a next selectable row is tested by its top. Example: offset
     * 0, view 200, next row starting at 230 (beyond 220) gives offset 20 instead of a jump.
     */
    public final void scrollDown() {
        if (this.items.size() == 0)
            return;
        int index = -1;
        int itemsHeight = getItemsHeight();
        int viewHeight = getViewHeight();
        if (this.selected == -1) {
            for (int i = this.items.size() - 1; i >= 0; i--) {
                MenuItem item = (MenuItem) this.items.elementAt(i);
                int top = itemOffset(i);
                int end = top + item.getHeight();
                if (end < this.scrollOffset + viewHeight)
                    break;
                if (item.isSelectable() && end <= this.scrollOffset + viewHeight + 20)
                    index = i;
            }
        } else if ((index = findNextSelectable(this.selected)) != -1) {
            int selectedItemOffset = itemOffset(index);
            if (selectedItemOffset > this.scrollOffset + viewHeight + 20)
                index = -1;
        }
        // Wraps only when the view already shows the bottom. A short list is pinned at 0;
        // otherwise the offset is capped at itemsHeight - viewHeight.
        if (index == -1) {
            if (this.wrapAround && this.scrollOffset >= itemsHeight - viewHeight) {
                scrollToTop();
            } else {
                this.scrollOffset += 20;
                if (itemsHeight <= viewHeight) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset > itemsHeight - viewHeight) {
                    this.scrollOffset = itemsHeight - viewHeight;
                }
                if (this.selected != -1 &&
                        !isItemVisible(this.selected))
                    setSelected(-1);
            }
        } else {
            setSelected(index);
        }
    }

    /**
     * Selects the first selectable row only if every row before it is fully visible; the first row
     * that is not visible ends the search with no selection.
     */
    public final void scrollToTop() {
        this.scrollOffset = 0;
        for (int i = 0; i < this.items.size() - 1; i++) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (!isItemVisible(i)) {
                setSelected(-1);
                return;
            }
            if (item.isSelectable()) {
                setSelected(i);
                return;
            }
        }
    }

    /**
     * Puts the last rows at the bottom of the view, or at offset 0 when all rows fit, then
     * searches upward for a selectable row that is visible.
     */
    private void scrollToBottom() {
        int itemsHeight = getItemsHeight();
        this.scrollOffset = itemsHeight - getViewHeight();
        if (itemsHeight < getContentHeight())
            this.scrollOffset = 0;
        for (int i = this.items.size() - 1; i > 0; i--) {
            if (!isItemVisible(i)) {
                setSelected(-1);
                return;
            }
            if (((MenuItem) this.items.elementAt(i)).isSelectable()) {
                setSelected(i);
                return;
            }
        }
    }

    /**
     * Scrolls the least amount needed: a row above the view is aligned to the top, a row below it
     * to the bottom. Example: view 200, offset 0 and a row spanning 190 to 230 give offset 30.
     */
    private void clampScroll() {
        if (this.selected == -1)
            return;
        int top = itemOffset(this.selected);
        int end = top + ((MenuItem) this.items.elementAt(this.selected)).getHeight();
        int viewHeight = getViewHeight();
        if (top < this.scrollOffset) {
            this.scrollOffset = top;
        } else if (end > this.scrollOffset + viewHeight) {
            this.scrollOffset = end - viewHeight;
        }
        if (this.screenId >= 0 && this.screenId < 9)
            savedScrolls[this.screenId] = this.scrollOffset;
    }

    /**
     * Only queues the key; a different key pressed before the next tick is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (this.pendingKey == -1) {
            this.pendingKey = keyCode;
            this.pendingRepeat = 1;
        } else if (this.pendingKey == keyCode) {
            this.pendingRepeat++;
        }
    }

    public final void keyTyped(int keyCode, int isSpecialKey, char keyChar) {
        getSelectedItem();
    }

    /**
     * Advances the title scroll, then runs at most one queued key. After the 3000-unit pause the
     * title moves 20 pixels per 1000 units; for example, a timer of 3500 gives a shift of 10.
     */
    public final void tick(int ticks) {
        if (this.title != null) {
            int iconWidth = 0;
            if (this.iconId != -1)
                iconWidth = Assets.spriteMetric(this.iconId, 0) + getAltStyleValue(8);
            // The text slot is the screen width minus alt id 8 padding on both sides, minus the
            // icon and its gap.
            int titleWidth = screenWidth - getAltStyleValue(8) * 2;
            int textMaxWidth = titleWidth - iconWidth;
            // Scroll a title that is too wide back and forth after a pause.
            if (textMaxWidth < this.title.width) {
                if (this.scrollTimer >= 3000) {
                    if (this.scrollDirection > 0) {
                        this.titleScrollX = (this.scrollTimer - 3000) * 20 / 1000;
                        // At the far end the timer resets and the direction flips, so the title
                        // pauses again before sliding back.
                        if (this.titleScrollX > this.title.width - textMaxWidth) {
                            this.titleScrollX = this.title.width - textMaxWidth;
                            this.scrollTimer = 0;
                            this.scrollDirection = -1;
                        }
                    } else {
                        this.titleScrollX = this.title.width - textMaxWidth - (this.scrollTimer - 3000) * 20 / 1000;
                        if (this.titleScrollX <= 0) {
                            this.titleScrollX = 0;
                            this.scrollTimer = 0;
                            this.scrollDirection = 1;
                        }
                    }
                }

                // The timer runs only while the title is too wide.
                this.scrollTimer += ticks;
            }
        }

        // A queued key is dropped unless ScreenManager.isHandled accepts pendingCommand.
        if (!ScreenManager.isHandled(this.pendingCommand))
            this.pendingKey = -1;
        if (this.pendingKey != -1) {
            MenuItem item = getSelectedItem();
            // While the selected row reports MenuItem.isLocked, the key stays queued and is tried
            // again next tick.
            if (item == null || !MenuItem.isLocked()) {
                int softKey = -1;
                // Keys 1 and 2 move once per queued press. Keys 5 and 6 act as soft keys 0 and 1.
                // Keys 7 and 24 fall through to those cases only when that soft key has the
                // 0x20000 bit.
                switch (this.pendingKey) {
                    case 1:
                        for (int i = 0; i < this.pendingRepeat; i++)
                            scrollUp();
                        break;
                    case 2:
                        for (int i = 0; i < this.pendingRepeat; i++)
                            scrollDown();
                        break;
                    case 7:
                        if ((this.softKeyFlags[0] & 0x20000) == 0)
                            break;
                    case 5:
                        softKey = 0;
                        break;
                    case 24:
                        if ((this.softKeyFlags[1] & 0x20000) == 0)
                            break;
                    case 6:
                        softKey = 1;
                        break;
                }

                // A command -2 activates the selected row; any other command goes to
                // ScreenManager.dispatch. Both results become pendingCommand. A submenu id instead
                // loads and pushes that list.
                if (softKey != -1 && (this.softKeyFlags[softKey] & 0x10000) != 0) {
                    short id = (short) (this.softKeyFlags[softKey] & 0xFFFF);
                    if ((this.softKeyFlags[softKey] & 0x40000) != 0) {
                        if (id == -2) {
                            if (item != null)
                                this.pendingCommand = item.activate();
                        } else {
                            this.pendingCommand = ScreenManager.dispatch(id, this);
                        }
                    } else if ((this.softKeyFlags[softKey] & 0x80000) != 0) {
                        ScreenManager.push(loadScreen(id), false);
                    }
                }
                // The queue is cleared even when the key matched no action.
                this.pendingKey = -1;
            }
        }
    }

    /**
     * Paints in layers: background or overlay panel, title bar, soft-key bar background, then the
     * rows. The rows go last so the clip set in paintItems stays in force for them.
     */
    public final void paint(Graphics g) {
        int titleHeight = getTitleHeight();
        int softKeyHeight = font.getHeight() + 4;
        int x = getAltStyleValue(10);
        int y = titleHeight + getAltStyleValue(11);
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        // The else belongs to the inner if. With the default word 1 of 359, alt id 0 is 359 & 3 =
        // 3, so no background is drawn.
        if (getAltStyleValue(0) == 1)
            if (this.overlay == null) {
                g.setColor(getAltStyleValue(17));
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                // The panel extends alt id 9 pixels past the content on every side; the border's
                // -1 keeps it inside the filled area.
                int padding = getAltStyleValue(9);
                this.overlay.paint(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(getAltStyleValue(17));
                g.fillRect(x - padding, y - padding, contentWidth + padding * 2, contentHeight + padding * 2);
                g.setColor(getAltStyleValue(18));
                g.drawRect(x - padding, y - padding, contentWidth + padding * 2 - 1, contentHeight + padding * 2 - 1);
            }
        if (focusRenderer != null)
            GameMain.updateTimer();
        g.setClip(0, 0, screenWidth, screenHeight);
        if (titleHeight > 0) {
            int padding = getAltStyleValue(8);
            int titleY = getAltStyleValue(7);
            int iconWidth = 0;
            if (this.iconId != -1)
                iconWidth = Assets.spriteMetric(this.iconId, 0) + getAltStyleValue(8);
            int titleTextWidth = (this.title != null) ? this.title.width : 0;
            int titleWidth = screenWidth - padding * 2;
            int maxTextWidth = titleWidth - iconWidth;
            // Alt id 3 equal to 8 fills the title strip. Alt id 4 equal to 32 centres icon and
            // text, with the text width capped at its slot. Example: slot 236, no icon, text 100
            // gives x = 2 + (136 >> 1) = 70.
            if (getAltStyleValue(3) == 8) {
                g.setColor(getAltStyleValue(15));
                g.fillRect(0, 0, screenWidth, titleHeight);
            }
            int contentX = padding;
            if (getAltStyleValue(4) == 32)
                contentX += (titleWidth - iconWidth - Math.min(titleTextWidth, maxTextWidth) >> 1);
            if (this.iconId != -1)
                Assets.drawSprite(

                        contentX + Assets.spriteMetric(this.iconId, 2),

                        0 + titleY + Assets.spriteMetric(this.iconId, 3),
                        this.iconId, g);
            if (this.title != null) {
                // Clips the text to its slot with a one-pixel margin, so a scrolled title does not
                // draw over the icon or the edges.
                g.setClip(contentX - 1, -1, maxTextWidth + 2, titleHeight + 2);
                this.title.draw(g, contentX + iconWidth - this.titleScrollX, 0 + titleY, getAltStyleValue(19), getAltStyleValue(20));
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The bar height font height + 4 matches the space getContentHeight reserves.
        if (getAltStyleValue(1) == 2) {
            g.setColor(getAltStyleValue(16));
            g.fillRect(0, screenHeight - softKeyHeight, screenWidth, softKeyHeight);
        }
        paintItems(g, x, y);
    }

    /**
     * Draws the up arrow when rows are hidden above and the down arrow when rows remain below. The
     * rows then follow, skipped while they end above the view, until one starts below it.
     */
    public final void paintItems(Graphics g, int x, int y) {
        int contentWidth = getContentWidth();
        int viewHeight = getViewHeight();
        int itemsHeight = getItemsHeight();
        g.setClip(x, y, contentWidth, getContentHeight());
        if (this.scrollOffset > 0) {
            int arrowX = x +

                    Assets.spriteMetric(278, 2) +
                    (contentWidth - Assets.spriteMetric(278, 0) >> 1);
            int arrowY = y +

                    Assets.spriteMetric(278, 3);
            Assets.drawSprite(arrowX, arrowY, 278, g);
        }
        // Shifts the rows under the up-arrow space whenever the list overflows, even at offset 0,
        // so their position does not jump when the arrow appears.
        if (viewHeight < itemsHeight)
            y +=

                    1 +
                    Assets.spriteMetric(278, 1);
        if (this.scrollOffset < itemsHeight - viewHeight) {
            int arrowX = x +

                    Assets.spriteMetric(275, 2) +
                    (contentWidth - Assets.spriteMetric(275, 0) >> 1);
            int arrowY = y + viewHeight + 1 +

                    Assets.spriteMetric(275, 3);
            Assets.drawSprite(arrowX, arrowY, 275, g);
        }
        for (int i = 0; i < this.items.size(); i++) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            int top = itemOffset(i);
            if (top <= this.scrollOffset + viewHeight) {
                int itemHeight = item.getHeight();
                int itemWidth = item.getWidth();
                int end = top + itemHeight;
                if (end < this.scrollOffset)
                    continue;
                int itemX = x;
                int itemY = y + top - this.scrollOffset;
                int alignment = item.getStyleValue(7);
                if (alignment == 1024) {
                    itemX += contentWidth - itemWidth;
                } else if (alignment == 2048) {
                    // Shift binds looser than minus, so this adds half of (contentWidth -
                    // itemWidth); style 7 of 1024 right-aligns instead.
                    itemX += contentWidth - itemWidth >> 1;
                }
                // The highlight is drawn with a full-screen clip, so it can reach beyond the list
                // area. Style 8 of 4096 fills and frames the row; otherwise GameMain draws a
                // pointer.
                if (i == this.selected) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (item.getStyleValue(8) == 4096) {
                        g.setColor(item.getStyleValue(18));
                        g.fillRect(itemX, itemY, itemWidth, itemHeight);
                        g.setColor(item.getStyleValue(19));
                        g.drawRect(itemX, itemY, itemWidth - 1, itemHeight - 1);
                    } else if (focusRenderer != null) {
                        GameMain.drawPointer(g, item, itemX, itemY, itemHeight);
                    }
                }
                // The box and row content are clipped to the visible list area.
                g.setClip(x, y, contentWidth, viewHeight);
                ScreenManager.drawMenuBox(g, itemX, itemY, itemWidth, itemHeight, scratchBox);
                item.paint(g, itemX, itemY, (i == this.selected));
                continue;
            }
            break;
        }
    }

    /**
     * Record layout: a byte id; shorts for title text, icon, row count and soft-key count; screen
     * and alt style blocks. Each row has caption and icon shorts, a style block, a type byte and,
     * for types 2 and 3, a short. Each soft key has a key byte, text short, repeat boolean, action
     * byte and, for actions 2 and 3, a short. Data fetched here is released afterwards, and a read
     * failure returns null.
     */
    public static ListScreen loadScreen(int id) {
        boolean loaded = false;
        byte[] screenData = (byte[]) Assets.getData(id);
        if (screenData == null) {
            Assets.loadData(id);
            screenData = (byte[])Assets.getData(id);
            loaded = true;
        }
        try {
            DataInputStream in;

            in = new DataInputStream(new ByteArrayInputStream(screenData));

            int menuId = in.readByte();
            short titleTextRes = in.readShort();
            short iconIndex = in.readShort();
            short itemCount = in.readShort();
            short softKeyCount = in.readShort();
            int selected = savedSelections[menuId];
            String title = "";
            if (titleTextRes >= 0)
                title = Assets.getText(titleTextRes);
            ListScreen screen = new ListScreen();
            screen.screenId = menuId;
            screen.styleValues = readStyleBits(in, styleMask, 12, 19);

            screen.altStyleValues = readStyleBits(in, altStyleMask, 15, 21);

            screen.setTitle(title, iconIndex);
            // insertItem may auto-select a visible row as rows arrive; the restore below replaces
            // that choice.
            for (int i = 0; i < itemCount; ) {
                MenuItem item = new MenuItem();
                item.owner = screen;
                short captionTextRes = in.readShort();
                short captionIconIndex = in.readShort();

                item.styleBits = readStyleBits(in, styleMask, 12, 19);
                int eleType = in.readByte();
                short eleIndex = -1;
                if (eleType == 2 || eleType == 3)
                    eleIndex = in.readShort();
                if (eleType == 2) {
                    item.event = eleIndex;
                } else if (eleType == 3) {
                    item.targetScreen = eleIndex;
                }
                String caption = null;
                if (captionTextRes >= 0)
                    caption = Assets.getText(captionTextRes);
                item.setText(caption, captionIconIndex);
                screen.insertItem(item, screen.items.size());
                i++;
            }
            for (int j = 0; j < softKeyCount; j++) {
                int softKey = in.readByte();
                short textRes = in.readShort();
                boolean repeatOnHold = in.readBoolean();
                int actionType = in.readByte();
                short actionArg = -1;
                if (actionType == 2 || actionType == 3)
                    actionArg = in.readShort();
                String label = (textRes >= 0) ? Assets.getText(textRes) : "";
                if (label == null)
                    label = "";
                // Action 1 maps to command -2 (activate the selected row), 2 to a command id, and
                // 3 to a submenu id; other values leave the key unset.
                if (actionType == 1) {
                    screen.setSoftKey(softKey, label, -2, -1, repeatOnHold);
                } else if (actionType == 2) {
                    screen.setSoftKey(softKey, label, actionArg, -1, repeatOnHold);
                } else if (actionType == 3) {
                    screen.setSoftKey(softKey, label, -3, actionArg, repeatOnHold);
                }
            }
            // Cleared here so the auto-selections made during insertion do not count. Only if
            // updateMenu made no selection is the saved index restored, clamped to the rows
            // present.
            screen.selectionChanged = false;
            if (focusRenderer != null)
                GameMain.updateMenu(screen, menuId);
            if (!screen.selectionChanged) {
                if (selected >= screen.items.size())
                    selected = screen.items.size() - 1;
                if (screen.items.size() == 0)
                    selected = -1;
                screen.setSelected(selected);
            }
            if (loaded)
                Assets.releaseData(id);
            return screen;
        } catch (IOException ex) {
            return null;
        }
    }

    public final int getStyleValue(int id) {
        return decodeStyleValue(id, this.styleValues, 1);
    }

    private int getAltStyleValue(int id) {
        return decodeStyleValue(id, this.altStyleValues, 2);
    }

    public final void setStyleValue(int id, int value) {
        this.styleValues = encodeStyleValue(id, value, this.styleValues, 1);
    }

    public final void setAltStyleValue(int id, int value) {
        this.altStyleValues = encodeStyleValue(id, value, this.altStyleValues, 2);
    }

    /**
     * Flags of 0 mean no further bytes and a null array, so all defaults apply. Otherwise word 1
     * is read only if any of the low n flag bits is set, then one short for each present id from n
     * up. Example: n = 10 with bit 12 as the highest flag gives dataCount 3, so ids 10 to 12
     * occupy indices 2 to 4.
     */
    private static int[] readStyleBits(DataInputStream dataInputStream, int[] mask, int firstColor, int lastColor) throws IOException {
        int flags = dataInputStream.readInt();
        int n = mask.length;
        if (flags == 0)
            return null;
        int dataCount = 0;
        int flagCount;
        for (flagCount = n; flags >>> flagCount - 1 != 0; flagCount++)
            dataCount = flagCount - n;

        int[] values = new int[2 + dataCount];
        values[0] = flags;
        values[1] = 0;

        // -1 >>> (32 - n) keeps the low n bits, the flags of the packed ids.
        if ((flags & -1 >>> 32 - n) != 0)
            values[1] = dataInputStream.readInt();
        // Absent ids keep 0 in their word; decodeStyleValue never reads it, because their flag is
        // clear.
        for (int i = 0; i < dataCount; i++) {
            if ((values[0] & 1 << i + n) != 0)
                values[2 + i] = dataInputStream.readShort();
        }
        // Expand 15-bit RGB entries to 24-bit colours.
        for (int i = 2 + firstColor - n; i <= 2 + lastColor - n && i < values.length; i++) {
            // Shorts for ids firstColor to lastColor are 5-5-5 RGB: 0x7FFF becomes 0xF8F8F8.
            values[i] = (0 | (values[i] & 0x7C00) << 9 | (values[i] & 0x3E0) << 6 | (values[i] & 0x1F) << 3);
        }


        return values;
    }

    /**
     * A missing presence bit switches to the whole default array for this id. Packed fields are
     * returned unshifted, which is why callers compare with values such as 4 or 32. Example: alt
     * id 14 reads index 2 + 14 - 7 = 9, which defaults to 1.
     */
    public static int decodeStyleValue(int id, int[] styleValue, int styleType) {
        int[] def;
        int[] mask;
        if (styleType == 1) {
            def = defaultStyleValues;
            mask = styleMask;
        } else {
            def = defaultAltStyleValues;
            mask = altStyleMask;
        }
        int maskLength = mask.length;
        if (!hasStyleBit(id, styleValue))
            styleValue = def;
        if (id < maskLength)
            return styleValue[1] & mask[id];
        return styleValue[2 + id - maskLength];
    }

    /**
     * A null array counts as having no ids set.
     */
    public static boolean hasStyleBit(int id, int[] styleValue) {
        if (styleValue == null || (styleValue[0] & 1 << id) == 0)
            return false;
        return true;
    }

    /**
     * Grows the array to 12 or 17 words so ids up to 19 or 21 fit. Other ids still fall back to
     * defaults, because decodeStyleValue checks each id's own bit.
     */
    public static int[] encodeStyleValue(int id, int value, int[] style, int styleType) {
        int minLength;
        int[] mask;
        if (styleType == 1) {
            minLength = 12;
            mask = styleMask;
        } else {
            minLength = 17;
            mask = altStyleMask;
        }
        if (style == null) {
            style = new int[minLength];
        } else if (style.length < minLength) {
            int[] grown = new int[minLength];
            System.arraycopy(style, 0, grown, 0, style.length);
            style = grown;
        }

        style[0] = style[0] | 1 << id;
        // For a packed id the value must already sit in the field's bit position; for example, alt
        // id 2 takes 4, not 1.
        if (id < mask.length) {
            style[1] = style[1] & (mask[id] ^ 0xFFFFFFFF);
            style[1] = style[1] | value & mask[id];
        } else {
            style[2 + id - mask.length] = value;
        }
        return style;
    }

}
