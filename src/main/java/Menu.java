/*
 * Draws and navigates a grid of text items and/or icons inside a bordered panel, scrolling by
 * whole rows when there are more rows than visibleRows. Both constructors fill the grid geometry
 * through setGrid and then reset the cursor; the text constructor also wraps the label and takes
 * focus. One static focusedList decides which menu draws its highlight. handleKey moves
 * selectedIndex and firstRow and forwards select keys to the game canvas through fireAction; draw
 * reads the same fields each frame, and animate scrolls clipped lists pixel by pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 带图标和文字的网格菜单
 */
public class Menu {

    /**
     * 文字水平居中
     */
    public final static byte ALIGN_CENTER = 1;
    /**
     * 对齐方式
     */
    public byte alignMode;
    
    /** 表示当前哪个菜单处于焦点状态 */
     static Menu focusedList;

    /** 菜单项的标签名 */
    public String[] items;
    /** 工具提示 */
    public String[] hints;
    /** 菜单项的图标 */
    public Image icons[];
    /** 区域位于屏幕上的坐标x */
    public int x;
    /** 区域位于屏幕上的坐标y */
    public int y;
    /** 显示的行数 */
    public int visibleRows;
    /** 列数 */
    public int columns;
    /** 图标宽度，每列均同宽 */
    public int cellWidth;
    /** 图标高度，每行均同高 */
    public int cellHeight;
    /** 当前选项索引，-1代表没有选项 */
    int selectedIndex = -1;
    /** 表当前所在的行索引，可能当前列表过长，需要滚动。 */
    int firstRow;
    /** 总的行数=itemCount/columns，如果不整除则加1 */
    int totalRows;
    /** 整个区域是否可选择 */
    public boolean active = true;
    /** 是否显示边框 */
    public boolean bordered = true;
    /** 该列表的标题集合 */
    public String[] labels = null;
    /** 是否裁剪显示区域并自动滚动 */
    public boolean clipped;
    /** 自动滚动时的像素偏移量 */
    int scrollOffsetY;

    /**
     * Number of items or icons given to the constructor; it bounds the selection and gives
     * totalRows.
     */
    public int itemCount;

    /** 文字标签颜色 */
    int textColor = 0xffffff;
    /** 是否可见 */
    boolean visible;
    /** 为真时光标到边界不回绕 */
    boolean noWrap;
    int spacing = 2;
    /**
     * Optional per-row screen positions set by setPositions, indexed by row rather than by item.
     * When present, draw places icons at them inside a 20 px box instead of on the grid.
     */
    int[] xPositions;
    int[] yPositions;
    /**
     * While true, setVisible recenters x on every call.
     */
    boolean autoCenterX = true;
    /** 为真时用箭头图标标示选中项 */
    boolean cursorHidden;
    /** 光标图片集，[0]为每个图标的底图，[1]为选中时的图片 */
    Image[] cursorImages;
    /** 是否可用 */
    public boolean disabled = false;
    public boolean pressed = false;

    /**
     * 用于特效控制，超过10后保持不变
     */
    public int tick;
    /** 该菜单控件所占屏顶的高度 */
    public int topOffset;

    /**
     * Numbers drawn beside icons outside shop mode, looked up through GameCanvas.cellStates[index]
     * rather than by the item index.
     */
    public int values[] = null;
    
    /**
     * Colour state of the last text item; draw gives meaning only to -1 and 1, and the default 0
     * leaves its colour unchanged.
     */
    public byte lastItemState;
    
    public byte disabledIndex = -2;//不触发动作的菜单索引

    public boolean closable;

    public int hotKey;
    /**
     * 构造函数
     * 
     * @param label
     *            标题
     * @param items
     *            菜单项的标签名
     * @param x
     *            区域位于屏幕上的坐标x
     * @param y
     *            区域位于屏幕上的坐标y
     * @param visibleRows
     *            显示的行数
     * @param columns
     *            列数
     * @param cellWidth
     *            图标宽度
     */
    public Menu(String label, String[] items, int x, int y,
            int visibleRows, int columns, int cellWidth) {
        // items may be null, which gives an empty grid.
        this.items = items;
        int itemCount = this.items == null ? 0 : this.items.length;
        setGrid(itemCount, x, y, visibleRows, columns);
        this.cellWidth = cellWidth;
        // Wrapped only after cellWidth is final, because getWidth depends on it; 16 px are kept
        // for margins.
        if (label != null)
            this.labels = GameCanvas.wrapText(label, getWidth() - 16);
        // reset puts the cursor on item 0, and activate takes focus and shows the menu, centring
        // it horizontally because autoCenterX starts true.
        reset();
        activate();
    }

    /**
     * icons must be non-null, and its length becomes itemCount. Unlike the text constructor, this
     * one does not take focus, so the list stays hidden until activate or setVisible is called.
     */
    public Menu(Image[] icons, int x, int y, int visibleRows, int columns) {
        // itemCount follows the icon count and items stays null, so only icons are drawn unless
        // items is set later.
        this.icons = icons;
        setGrid(this.icons.length, x, y, visibleRows, columns);
        reset();
    }

    /**
     * Drops the panel and switches to the arrow cursor. With cursorHidden, draw reads xPositions
     * and yPositions for a selected icon, so setPositions must be called first in icon menus.
     */
    public void hideFrame() {
        this.bordered = false;
        this.cursorHidden = true;
    };

    public void centerX() {
        // Uses BaseCanvas.screenWidth as the horizontal extent. For example, 240 with a width of
        // 113 gives x 63.
        this.x = (BaseCanvas.screenWidth - getWidth()) / 2;
    }

    public void centerY() {
        // Uses BaseCanvas.screenHeight as the vertical extent, matching the clip restored at the
        // end of draw.
        this.y = (BaseCanvas.screenHeight - getHeight()) / 2;
    }

    /**
     * Both arrays need an entry for every row that draw reaches.
     */
    public void setPositions(int[] x, int[] y) {
        this.xPositions = x;
        this.yPositions = y;
    }

    /**
     * Sets noWrap: true keeps the cursor from wrapping at the ends.
     */
    public void setNoWrap(boolean noWrap) {
        this.noWrap = noWrap;
    }

    /**
     * Columns times cellWidth plus 8 px; for example, 3 columns of 35 give 113.
     */
    public int getWidth() {
        return cellWidth * (columns) + 8;
    }

    /**
     * Example: 4 visible rows of 20 with two label lines give 80 + 28 + 16 = 124.
     */
    public int getHeight() {
        int labelHeight = 0;
        if (labels != null)
            labelHeight = labels.length * 14;
        return cellHeight
                * (visibleRows)
                + labelHeight
                + 16;
    }

    /**
     * 构建参数
     * 
     * @param itemCount
     * @param x
     *            区域位于屏幕上的坐标x
     * @param y
     *            区域位于屏幕上的坐标y
     * @param visibleRows
     *            显示的行数
     * @param columns
     *            列数
     */
    private void setGrid(int itemCount, int x, int y, int visibleRows,
            int columns) {
        // Resets cellWidth to 35 and cellHeight to 20, so the text constructor sets its own
        // cellWidth afterwards. totalRows is itemCount divided by columns, rounded up: 7 items in
        // 3 columns give 2, then 3. A columns value of 0 throws ArithmeticException here.
        this.x = x;
        this.y = y;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        this.cellHeight = 20;
        this.itemCount = itemCount;
        totalRows = itemCount / this.columns;
        if (totalRows * this.columns < itemCount)
            totalRows++;
    }

    /**
     * Restarting tick also replays the pop-in animation on the next paints.
     */
    public void reset() {
        firstRow = 0;
        selectedIndex = 0;
        tick = 0;
    }

    /**
     * handleKey uses action id 0 for select keys.
     */
    protected final void fireAction(int actionId, int selected) {

        MainMidlet.gameScreen.onMenuAction(this, actionId, selected);
    }

    /**
     * 成为焦点并显示。
     */
    public void activate() {
        // Only one menu holds focus; the menu that had it loses its highlight but stays visible.
        focusedList = this;
        setVisible(true);
    }

    /**
     * 设置是否可见，如果未初始化位置，则居中显示
     */
    public void setVisible(boolean visible) {
        // Recenters horizontally on every call while autoCenterX is true, overriding any x given
        // to the constructor.
        if (this.autoCenterX)
            centerX();
        this.visible = visible;
    }

    /**
     * 测试本菜单控件是否为焦点。
     */
    public boolean isFocused() {
        return focusedList == this;
    }

    /**
     * 渲染该Menu
     */
    public void draw(Graphics g) {
        // The counter runs even while hidden and caps at 10. The first paint after reset sees 1;
        // the callers ignore keys until it passes 3 (5 for the rank menu).
        tick++;
        if (tick >= 10)
            tick = 10;
        // Hidden menus keep advancing tick, so showing one after more than two hidden frames skips
        // the pop-in.
        if (!visible)
            return;
        // 绘制标签名
        int labelHeight = labels == null ? 0 : labels.length * 18 + 2;

        int offsetY = labelHeight + topOffset;

        if (bordered) {
            // The panel extends 8 px below the grid, or 6 px when there are no rows, no columns or
            // no items.
            int bottomPadding = 8;
            if (visibleRows == 0 || columns == 0 || items == null)
                bottomPadding = 6;
            // 弹出动画：前几帧只画缩小的面板
            if (tick <= 2) {
                int panelWidth = cellWidth * columns + 12;
                int panelHeight = cellHeight * visibleRows + bottomPadding + offsetY + 6;
                // Pop-in: the first paint draws the panel at 1/6 size and the second at 1/4,
                // centred on the full panel, and nothing else. For example, panelWidth 117 gives widths
                // 19, then 29.
                int popInWidth = panelWidth / 6;
                int popInHeight = panelHeight / 6;
                if (tick == 2) {
                    popInWidth = panelWidth / 4;
                    popInHeight = panelHeight / 4;
                }

                GameCanvas.drawPanel(g, x - 2 + (panelWidth - popInWidth) / 2, y - 2
                        + (panelHeight - popInHeight) / 2, popInWidth, popInHeight, true);
                return;
            } else
                GameCanvas.drawPanel(g, x - 2, y - 2, cellWidth * columns + 12,
                        cellHeight * visibleRows + bottomPadding + offsetY + 6, true);
        }

        // Each label line is drawn twice: first in black, 1 px right and down, as a shadow, then
        // in textColor.
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                g.setColor(0x000000);
                g.drawString(labels[i], x + 8, y + i * 18 + 5 + topOffset,
                        Graphics.TOP | Graphics.LEFT);

                g.setColor(textColor);
                g.drawString(labels[i], x + 7, y + i * 18 + 4 + topOffset,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Clipping keeps a partly scrolled row inside the panel; the clip returns to the full
        // screen at the end.
        if (clipped)
            g.setClip(x + 3, y + 3, getWidth() - 6, getHeight() - 6);
        // tx and ty stay 0, so cells sit purely on the grid.
        int tx = 0;
        int ty = 0;
        int textOffsetX = 0;

        // Rows start at firstRow and cover visibleRows rows. index is row * columns + col, so with
        // 3 columns row 2, column 1 is item 7. The last row can produce indexes past the end, so
        // each use is checked against icons.length or items.length.
        for (int row = firstRow; row < firstRow + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                int cellX = x + cellWidth * col + tx;
                int cellY = y + cellHeight * (row - firstRow) + ty;
                int index = row * columns + col;
                int markColor = -1;
                if (icons != null) {
                    if (index < icons.length) {

                        // 绘制图标底图
                        if (cursorImages != null && icons[index] != null)
                            BaseCanvas.drawImageAt(g, cursorImages[0], cellX + tx
                                    + (cellWidth - icons[index].getWidth() - 1)
                                    / 2, cellY + offsetY - scrollOffsetY
                                    + ((cellHeight - icons[index].getHeight() - 1) / 2));

                        // 高亮显示
                        if (selectedIndex == index && focusedList == this && !cursorHidden) {
                            // Without cursorImages the highlight is a panel 5 px larger than the
                            // icon; with them, cursorImages[1] is drawn over the base image
                            // instead.
                            if (icons[index] != null) {
                                if (this.cursorImages == null)
                                    GameCanvas
                                            .drawPanel(
                                                    g,
                                                    cellX + tx + 2
                                                            + ((cellWidth
                                                                    - icons[index]
                                                                            .getWidth() - 1) / 2),
                                                    cellY + offsetY
                                                            - scrollOffsetY
                                                            + 2
                                                            + ((cellHeight
                                                                    - icons[index]
                                                                            .getHeight() - 1) / 2),
                                                    icons[index].getWidth() + 5,
                                                    icons[index]
                                                            .getHeight() + 5,
                                                    false);

                                else
                                    BaseCanvas
                                            .drawImageAt(
                                                    g,
                                                    cursorImages[1],
                                                    cellX
                                                            + tx
                                                            + (cellWidth
                                                                    - icons[index]
                                                                            .getWidth() - 1)
                                                            / 2,
                                                    cellY
                                                            + offsetY
                                                            - scrollOffsetY
                                                            + ((cellHeight
                                                                    - icons[index]
                                                                            .getHeight() - 1) / 2));

                            } else
                            // 当没有图标时，只显示透明块。
                                GameCanvas
                                        .drawPanel(g, cellX + tx + 4, cellY
                                                + offsetY - scrollOffsetY
                                                + 3, cellWidth, cellHeight,
                                                true);
                        }

                        // 设置焦点后的列表项
                        if (selectedIndex == index && focusedList == this) {
                            // With cursorHidden an arrow sits 8 px left of the row position;
                            // otherwise a 20 px rounded box is drawn only when positions were set.
                            g.setColor(GameCanvas.yellowColor);
                            if (cursorHidden)
                                BaseCanvas.drawImageAt(g,
                                        GameCanvas.arrowImage, xPositions[row]
                                                - 8, yPositions[row]);
                            else if (xPositions != null)
                                g.drawRoundRect(xPositions[row],
                                        yPositions[row], 20, 20, 3, 3);
                        }

                        // 未指定位置时按网格绘制
                        if (xPositions == null) {

                            if (icons[index] != null) {
                                int iconOffsetX = 0;
                                // Icons are centred in the cell only in icon-only menus; with text
                                // items they stay at the left and the text follows them.
                                if (items == null) {
                                    // 横向居中
                                    iconOffsetX = (cellWidth - icons[index].getWidth() - 1) / 2;
                                }

                                BaseCanvas.drawImageAt(g, icons[index], cellX + tx
                                        + 5 + iconOffsetX, cellY + offsetY - scrollOffsetY
                                        + 5 + (cellHeight - icons[index].getHeight() - 1) / 2);

                                // 显示数字
                                if (this.values != null)
                                    if (GameCanvas.gameMode == GameCanvas.MODE_SHOP) {

                                        BaseCanvas
                                                .drawDigits(
                                                        g,
                                                        GameCanvas.numberImage,
                                                        "",
                                                        cellX
                                                                + tx
                                                                + 14
                                                                + (cellWidth
                                                                        - icons[index]
                                                                                .getWidth() - 1)
                                                                / 2,
                                                        cellY
                                                                + offsetY
                                                                - scrollOffsetY
                                                                + 15
                                                                + (cellHeight
                                                                        - icons[index]
                                                                                .getHeight() - 1)
                                                                / 2,
                                                        6,
                                                        0);

                                    } else {
                                        BaseCanvas
                                                .drawDigits(
                                                        g,
                                                        GameCanvas.numberImage,
                                                        this.values[GameCanvas.cellStates[index]]
                                                                + "",
                                                        cellX
                                                                + tx
                                                                + 14
                                                                + (cellWidth
                                                                        - icons[index]
                                                                                .getWidth() - 1)
                                                                / 2,
                                                        cellY
                                                                + offsetY
                                                                - scrollOffsetY
                                                                + 15
                                                                + (cellHeight
                                                                        - icons[index]
                                                                                .getHeight() - 1)
                                                                / 2,
                                                        6,
                                                        0);

                                    }

                                // 绘制等级标记。
                                g.setColor(markColor);
                                if (markColor > 0 && markColor != GameCanvas.whiteColor)
                                    g.fillRect(cellX + tx
                                            + 5
                                            + (cellWidth - icons[index]
                                                    .getWidth() - 1) / 2, cellY
                                            + offsetY - scrollOffsetY + 5
                                            + (cellHeight - icons[index]
                                                    .getHeight() - 1) / 2, 3, 3);
                            }
                        }else if (icons[index] != null) {
                              // Positioned icons are centred in a 20 px box at the row's
                              // coordinates.
                              BaseCanvas.drawImageAt(g, icons[index], xPositions[row]
                                      + (20 - icons[index].getWidth() - 1) / 2 + 1,
                                      yPositions[row]
                                              + ((20 - icons[index].getHeight())) / 2 + 1);

                              g.setColor(markColor);
                              if (markColor > 0 && markColor != GameCanvas.whiteColor)
                                  g.fillRect(xPositions[row]
                                          + (20 - icons[index].getWidth() - 1) / 2
                                          + 1, yPositions[row]
                                          + (20 - icons[index].getHeight()) / 2
                                          + 1, 3, 3);
                          }
                    } else if (selectedIndex == index && focusedList == this)
                        // 该位置没有图标时只画高亮块
                        GameCanvas.drawPanel(g, cellX + tx + 4, cellY + offsetY
                                - scrollOffsetY + 3, cellWidth, cellHeight, true);
                }

                if (items != null) {

                      // The offset restarts for each item, then alignment and any icon width are
                      // added.
                      textOffsetX = 0;

                      g.setColor(0);
                    
                    // 高亮显示,如果列表项可选则
                    if (active)
                        if (selectedIndex == index && focusedList == this)
                        GameCanvas.drawPanel(g, cellX + tx + 4, cellY + offsetY
                                - scrollOffsetY + 2, cellWidth,
                                cellHeight + 3, false);


                    // Centring measures the text against the whole row width, not one cell, then
                    // shifts 5 px left. For example, 3 columns of 35 with text 45 px wide give
                    // (105 - 45) / 2 - 5 = 25.
                    if (alignMode == ALIGN_CENTER && index < items.length) {
                        textOffsetX = (cellWidth
                                * columns - GameCanvas.measureText(items[index],
                              BaseCanvas.smallFont)) / 2 - 5;
                    }

                      // The selected item is white unless it equals disabledIndex, and other items
                      // are yellow. A non-selectable list draws everything white.
                      if (selectedIndex == index && disabledIndex != index)
                          g.setColor(GameCanvas.whiteColor);
                     else
                      g.setColor(GameCanvas.yellowColor);

                      if (!active){
                          g.setColor(GameCanvas.whiteColor);
                      }
                      if (alignMode == ALIGN_CENTER && index < items.length)
                      {
                          textOffsetX = (cellWidth
                                  * columns - GameCanvas.measureText(items[index],
                                BaseCanvas.smallFont)) / 2 - 5;
                      }
                      // With icons, every item's text moves right by the first icon's width plus 5
                      // px.
                      if(icons!=null){
                          textOffsetX+=icons[0].getWidth()+5;
                      }

                      if(index < items.length){
			       // Only the last item uses lastItemState colouring: -1 greys it out, 1 makes it
			       // red, and any other value keeps the colour chosen above.
			       if(index == items.length-1){
			           
                                   if(lastItemState == -1)
	                               g.setColor(GameCanvas.backgroundColor);
	                           else if(lastItemState == 1)g.setColor(GameCanvas.redColor);
	                       }
                           g.drawString(items[index], cellX + tx+9 + textOffsetX, cellY + offsetY - scrollOffsetY+5, Graphics.LEFT| Graphics.TOP);
		       }
                      
                }
                // 绘制tip
                if (this.selectedIndex == row * columns + col && this.hints != null){
                    GameCanvas.drawPanel(g, cellX, cellY + offsetY - 23,
                        GameCanvas.measureText(this.hints[row * columns + col], BaseCanvas.smallFont) + 4, 23, true);
                    GameCanvas.drawOutlinedText(g,this.hints[row * columns + col], cellX + 3, cellY + offsetY - 20, 0, GameCanvas.whiteColor);
                }

            }

        }

        // 恢复剪辑区
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Returns -1 for an empty menu or a cursor beyond the items.
     */
    public int getSelectedIndex() {
        if (itemCount <= 0 || selectedIndex >= itemCount)
            return -1;
        return selectedIndex;
    }

    /**
     * 处理按键：方向键移动光标，软键触发选中项
     */

    public void handleKey(int key) {
        // Lists that are not selectable ignore every key.
        if (!active)
            return;

        // A select key (20, 22 or 53; never the back key 21) fires the action for the current item
        // unless it equals disabledIndex. disabledIndex defaults to -2, so no item is excluded. The
        // switch below still runs afterwards.
        if (GameCanvas.isSelectKey(key)
                && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount)
                && getSelectedIndex() != disabledIndex) {
            fireAction(0, getSelectedIndex());
        }
            switch (key) {
                case 5: // 右
                case 54: // 数字键6
                    // Single-column lists ignore left and right.
                    if (columns <= 1)
                        break;
                    if (selectedIndex < itemCount - 1) {
                        selectedIndex++;

                        // With noWrap true, the cursor stops at the row's end: stepping into the
                        // next row's first column is undone, and no scrolling happens.
                        if (noWrap) {
                            if ((selectedIndex % columns) == 0)
                                selectedIndex--;
                        } else
                        // 判断是否应该滚行并处理
                        if ((totalRows - firstRow > visibleRows)
                                && ((selectedIndex / columns - firstRow) >= visibleRows / 2))
                            firstRow++;
                        break;
                    }

                    // Past the last item, a wrapping list wraps to the first item and the top
                    // row.
                    if (!noWrap) {
                        selectedIndex = 0;
                        firstRow = 0;
                    }
                    break;
                case 2: // 左
                case 52: // 数字键4
                    if (columns <= 1)
                        break;
                    if (selectedIndex == 0) {
                        if (noWrap) {

                        }

                    }
                    if (selectedIndex >= 1) {
                        selectedIndex--;

                        // When the move lands on the previous row's last column, noWrap undoes
                        // it. Otherwise the list scrolls up once that row is in the upper half.
                        if ((selectedIndex % columns) == (columns - 1)) {
                            if (noWrap) {
                                selectedIndex++;
                                break;
                            }

                            if ((totalRows > visibleRows)
                                    && (((selectedIndex / columns) - firstRow) <= (visibleRows / 2))
                                    && firstRow > 0)
                                firstRow--;
                        }

                        break;
                    }

                    // From item 0 a wrapping list jumps to the last item and shows the final rows;
                    // for example, 5 rows with 3 visible give firstRow 2.
                    if (!noWrap) {
                        selectedIndex = itemCount - 1;
                        if (totalRows > visibleRows)
                            firstRow = totalRows - visibleRows;
                        else
                            firstRow = 0;
                    }
                    break;
                case 56: // 数字键8
                case 6: // 下

                    // Up and down do nothing when every item fits in one row.
                    if (totalRows <= 1)
                        break;
                    // The view scrolls before the move when the cursor is on the last visible row
                    // and rows remain below; a wrap further down resets it to 0.
                    if (totalRows - firstRow > visibleRows
                            && (selectedIndex / columns - firstRow) >= visibleRows - 1)
                        firstRow++;
                    // Down moves one full row: with 3 columns, item 4 becomes 7.
                    selectedIndex += columns;

                    // Past the end, a wrapping list returns to the top row in the same column:
                    // with 7 items in 3 columns, 5 + 3 = 8 becomes 2. Circular mode undoes the
                    // step.
                    if (selectedIndex > (itemCount - 1))
                        if (!noWrap) {
                            firstRow = 0;
                            selectedIndex = selectedIndex % columns;
                        } else
                            selectedIndex -= columns;

                    break;
                case 50: // 数字键2
                case 1: // 上
                    if (totalRows <= 1)
                        break;
                    // The view scrolls up before the move when the cursor is on the top visible
                    // row and the view is not already at the top.
                    if (firstRow > 0 && selectedIndex / columns - firstRow <= 0)
                        firstRow--;
                    if (selectedIndex >= columns) {
                        selectedIndex = selectedIndex - columns;
                        break;
                    }

                    // From the top row, a wrapping list wraps to the same column in the last
                    // row, or to the last item if that row is shorter. With 8 items in 3 columns,
                    // lastCol is 1, so column 0 goes to 6 and column 2 goes to 7.
                    if (!noWrap) {
                        int col = selectedIndex % columns;
                        int lastCol = (itemCount - 1) % columns;
                        if (col >= lastCol)
                            selectedIndex = itemCount - 1;
                        else
                            selectedIndex = itemCount - 1 + col - lastCol;

                        // The view then shows the last rows, or starts at 0 when every row fits.
                        if (this.visibleRows > totalRows)
                            firstRow = 0;
                        else
                            firstRow = totalRows - visibleRows;
                    }
            }
    }

    /** 自动滚动，每次调用偏移1像素，满一行后行索引加1 */
    public void animate() {
        // Only clipped lists scroll by themselves. Scrolling stops once the last row is in view,
        // so 6 rows with 4 visible stop at firstRow 2. Each row takes cellHeight calls, 20 by
        // default.
        if (!clipped)
            return;

        if (firstRow < totalRows - visibleRows) {

            scrollOffsetY++;
            if (scrollOffsetY >= cellHeight) {
                scrollOffsetY = 0;
                firstRow++;
            }
        }
    }
}
