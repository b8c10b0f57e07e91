import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {

  public static AppTHQMXTV app;
  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  public static int originX;
  public static int originY;
  public static final String[] messages = new String[219];
  private static String currentLabel;
  public static int state;
  public static int nextState;
  public static int previousState;
  private static final Codec[] codecs;
  public static int index;
  public static int counter;
  public static int timer;
  public static int delay;
  private static int[] lookupTable;
  public static boolean running;
  public static long lastTime;
  public static int[] menuItems;
  public static int[] screenStack;
  public static byte majorVersion;
  public static byte ammo;
  public static boolean musicOn;
  public static boolean hardMode;
  public static boolean vibrateOn;
  public static int[] redValues;
  public static int[] greenValues;
  public static int[] blueValues;
  public static StringBuffer textBuffer;
  public static byte mode;
  public static byte redrawState;
  public static String currentText;
  public static byte shield;
  public static byte[] itemTypes;
  public static String secondaryLabel;
  public static int outputCount;
  public static String label;
  public static boolean updatePending;
  public static int anchorY;
  public static String rightValue;
  public static String thirdValue;
  public static int listScroll;
  public static byte[] keyValues;
  public static byte[] keyMap;
  public static byte[] upMap;
  public static byte[] downMap;
  public static byte[] altColorTableA;
  public static byte[] slotMap;
  public static byte[] resultMap;
  public static byte controlScheme;
  public static byte pageShift;
  public static int listTop;
  public static int listLeft;
  public static int listWidth;
  public static int listHeight;
  public static int listSpacing;
  public static int listCount;
  private static int lastMenuState;
  private static String cacheKey;
  private static int scrollTop;
  private static int lastSelected;
  private static int spinnerPhase;
  public static int menuIndex;
  public static int optionIndex;
  public static int scrollOffset;
  public static int listOffset;
  public static boolean dirtyTime;
  public static boolean dirtyScore;
  public static boolean updateLabel;
  public static boolean updateAny;
  public static boolean dirtyLap;
  public static String blankLabel;
  public static int bannerIndex;
  public static int bannerColor;
  public static int lapIconOffset;

  // --- Item painters: check boxes and four-bar level sliders ---
  public final void drawCheckBox(Graphics g, int x, int y, int width, int height, int checked){
    paintCheckBox(g, x, y, width, height, checked);
  }

  public final void drawCheckBoxFocused(Graphics g, int x, int y, int width, int height, int checked){
    paintCheckBox(g, x, y, width, height, checked);
  }

  public final void drawSlider(Graphics g, int x, int y, int width, int height, int level){
    paintSlider(g, x, y, width, height, level);
  }

  public final void drawSliderFocused(Graphics g, int x, int y, int width, int height, int level){
    paintSlider(g, x, y, width, height, level);
  }

  /**
   * Splits the width into four equal steps and draws bar 4 at the right end first; bars numbered
   * up to level are drawn white, the rest grey. With width 40, step is 10 and the bars start at
   * x+30, x+20, x+10 and x.
   */
  private static void paintSlider(Graphics g, int x, int y, int width, int height, int level){
    int step = width >> 2;
    int barX = x + 3 * step;
    // bars are drawn right to left; the lit ones are those up to the level
    for(int bar = 4; bar > 0; bar--){
      g.setColor(bar <= level ? 16777215 : 9737108);
      g.drawRect(barX, y, step - 2, height - 2);
      fillBox(g, barX + 2, y + 2, step - 5, height - 5);
      barX -= step;
    }
  }

  /**
   * Clears the box to black first so an unchecked box leaves no fill from an earlier frame.
   */
  private static void paintCheckBox(Graphics g, int x, int y, int width, int height, int checked){
    g.setColor(0);
    fillBox(g, x, y, width - 1, height - 1);
    g.setColor(checked != 0 ? 16777215 : 9737108);
    g.drawRect(x, y, width - 2, height - 2);
    if(checked != 0){
      fillBox(g, x + 2, y + 2, width - 5, height - 5);
    }
  }

  public static final void drawTopSlots(){
    Codec codec;
    if((codec = findSprite()) == null){return;}
    beginSection(8444627276005636L);
    codec.draw(graphics);
    endSection();
    boolean canScrollDown = false;
    beginSection(85006920436940812L);
    if(Codec.hasMoreBelow){
      canScrollDown = true;
      wipeLeft(720640, 0);
    }
    endSection();
    boolean canScrollUp = false;
    beginSection(85005786565574668L);
    if(Codec.hasMoreAbove()){
      canScrollUp = true;
      moveCursor(720640, 0);
    }
    endSection();
    // With only one arrow shown, the other arrow slot is drawn with a second colour, so both slots
    // are always painted when either one is active.
    if(canScrollDown && !canScrollUp){
      beginSection(85005786565574668L);
      moveCursor(288000, 0);
      endSection();
    }
    if(canScrollUp && !canScrollDown){
      beginSection(85006920436940812L);
      wipeLeft(288000, 0);
      endSection();
    }
  }

  public static int getRowCount(){return 6;}

  public static String getLabelText(int offset){return getString(205 + offset);}

  public static String getCurrentLabel(){return getString(192 + index);}

  /**
   * Rebuilds the cached name only when index differs from lastMenuState; lastMenuState is never
   * assigned here, so the cache is rebuilt on every call unless index equals its initial value.
   */
  public static final String getCurrentName(){
    if(index != lastMenuState){
      textBuffer.setLength(0);
      textBuffer.append(getString(205 + index));
      cacheKey = textBuffer.toString();
    }
    return cacheKey;
  }

  public static String getAppVersionText(){
    String version;
    // getAppProperty returns null when the descriptor has no MIDlet-Version entry, so a fixed text
    // is shown instead.
    if((version = ((MIDlet) app).getAppProperty("MIDlet-Version")) == null){
      version = "Not available";
    }
    StringBuffer buf;
    replacePlaceholder(buf = new StringBuffer(getString(201)), 0, version);
    return buf.toString();
  }

  public static int getItemFlags(int item){
    int kind;
    if((kind = getSlotKind(item)) == 24){
      // Kind 24 is packed as a slider item (top nibble 0x2) whose low bits come from
      // getCheatFlags, so drawMenuItem treats it as a level.
      return 0x20005000 | getCheatFlags();
    }
    if(kind >= 48 && kind <= 50){
      // Default for kind 49; kinds 48 and 50 overwrite it below.
      boolean value = hardMode;
      if(kind == 48){
        value = musicOn;
      }else if(kind == 50){
        value = vibrateOn;
      }
      // Kinds 48, 49 and 50 are packed as check-box items (top nibble 0x1) with the setting in bit
      // 0: 48 is music, 50 is vibrate, and 49 falls through to hard mode.
      return 0x10000000 | (value ? 1 : 0);
    }
    return 0;
  }

  public static final void drawMenuList(){
    // Screen 7 moves the list down 40 pixels, which leaves room for one row fewer: (248 - 40) / 40
    // = 5 rows, against 248 / 40 = 6 rows otherwise.
    int yOff = getScreenId() == 7 ? 40 : 0;
    int visible = (248 - yOff) / 40;
    beginSectionAt(5629903281586424L, 0, yOff);
    int sel = getTypedValue();
    int n = readTypedInt();
    // Scroll just far enough to keep the selection visible, then clamp so the last page is full;
    // with n = 10 and visible = 6, scrollTop never goes past 4.
    if(sel < scrollTop){scrollTop = sel;}
    if(sel >= scrollTop + visible){scrollTop = sel - visible + 1;}
    // maxOf keeps scrollTop at 0 when the list has fewer entries than fit on screen.
    if(scrollTop + visible > n){scrollTop = maxOf(0, n - visible);}
    int count = minOf(visible, readTypedInt());
    for(int i = 0; i < count; i++){drawMenuItem(i + scrollTop, i, 4);}
    endSection();
    drawScrollbar(scrollTop, visible, yOff);
  }

  public static final void drawScrollbar(int first, int visible, int yOff){
    boolean above = false;
    if(first > 0){
      above = true;
      beginSectionAt(85005786565574668L, 0, yOff);
      moveCursor(720640, 0);
      endSection();
    }
    boolean below = false;
    // The down arrow appears while rows remain past the last visible one; with 10 entries and 6
    // visible, first values 0 to 3 show it.
    if(first < readTypedInt() - visible){
      below = true;
      beginSection(85006920436940812L);
      wipeLeft(720640, 0);
      endSection();
    }
    // Same pairing as in drawTopSlots: when only one direction can scroll, the other arrow slot
    // gets the second colour.
    if(below && !above){
      beginSectionAt(85005786565574668L, 0, yOff);
      moveCursor(288000, 0);
      endSection();
    }
    if(above && !below){
      beginSection(85006920436940812L);
      wipeLeft(288000, 0);
      endSection();
    }
  }

  private static final void drawSpinner(){
    Graphics g;
    (g = graphics).setColor(16777215);
    spinnerPhase++;
    int half = screenWidth >> 1;
    // The sweep position wraps over screenWidth plus four half-widths minus 2, so the
    // eight-segment band moves fully off one edge before it starts again. spinnerPhase is reset
    // whenever the selected item changes.
    int fx = spinnerPhase * (screenWidth / 6) % (screenWidth + (half << 3) - 2);
    int step = half >> 3;
    for(int i = 0; i < 8; i++){
      int lvl;
      // Brightness rises over segments 0 to 3 and falls over 4 to 7, going from 175 up to 255 at
      // the middle; 175 + 20 * 4 stays within the 0 to 255 channel range.
      if(i < 4){
        lvl = i;
      }else{
        lvl = 8 - i;
      }
      int c = 175 + 20 * lvl;
      g.setColor(c, c, c);
      drawHLine(g, fx - half, 0, fx - half + step);
      // The bottom edge mirrors the top one horizontally, so the two bands run in opposite
      // directions.
      drawHLine(g, screenWidth - (fx - half + step), screenHeight - 1, screenWidth - (fx - half));
      fx += step;
    }
  }

  private static final void drawMenuItem(int item, int row, int yOff){
    beginSectionAt(5629903281586216L, 0, row * sectionLength(5629903281586216L) + yOff);
    Graphics g = graphics;
    boolean on = item == getTypedValue();
    if(on){
      g.setColor(9474192);
      drawHLine(g, 1, 0, screenWidth - 2);
      drawHLine(g, 1, screenHeight - 1, screenWidth - 2);
      g.setColor(4868682);
      drawHLine(g, 1, 1, screenWidth - 2);
      drawHLine(g, 1, screenHeight - 2, screenWidth - 2);
      g.setColor(3158064);
      fillBox(g, 1, 2, screenWidth - 2, screenHeight - 3);
      g.setColor(0);
      fillBox(g, 2, screenHeight >> 1, screenWidth - 4, (screenHeight >> 1) - 3);
      // A new selection restarts the sweep from the left edge.
      if(item != lastSelected){
        spinnerPhase = 0;
        lastSelected = item;
      }
      drawSpinner();
    }
    String lbl;
    // Entries equal to string 171 are shown with blankLabel in their place.
    if((lbl = getTypedString(item)).equals(getString(171))){
      lbl = blankLabel;
    }
    // Screen 7 shows strings 214 and 215 instead of strings 157 and 160.
    if(getScreenId() == 7){
      if(lbl.equals(getString(157))){
        lbl = getString(214);
      }else if(lbl.equals(getString(160))){
        lbl = getString(215);
      }
    }
    String text = mapLabelKey(lbl);
    int labelX = screenWidth >> 4;
    int value;
    // the top nibble of the value tells the item kind: 0x2 slider, 0x1 check box
    if(((value = getJValue(item)) & 0xf0000000) == 536870912){
      int icon = on ? 10 : 9;
      drawFrameFlags(g, icon, labelX + (drawText(1, text, labelX, screenHeight >> 1, 6) + (screenWidth >> 4)), screenHeight - getFrameAnchorY(icon) >> 1, value & 0xfff);
    }else if((value & 0xf0000000) == 268435456){
      int icon = on ? 8 : 7;
      drawFrameFlags(g, icon, labelX, screenHeight - getFrameAnchorY(icon) >> 1, value & 1);
      drawText(1, text, labelX + (getFrameAnchorX(icon) + (screenWidth >> 4)), screenHeight >> 1, 6);
    }else{
      drawText(1, text, labelX, screenHeight >> 1, 6);
    }
    boolean locked = false;
    boolean hard = false;
    if(text.equals(getString(188))){
      // Entry 188 stays locked until both majorVersion and ammo are at least 2.
      locked = majorVersion < 2 || ammo < 2;
    }else if(text.equals(getString(181))){
      hard = hasFlagB(item);
    }else if(text.equals(getString(182))){
      locked = isFlagSet(0, 1);
      hard = hasFlagB(item);
    }else if(text.equals(getString(183))){
      locked = isFlagSet(1, 0);
      hard = hasFlagB(item);
    }else if(text.equals(getString(184))){
      locked = isFlagSet(1, 1);
      hard = hasFlagB(item);
    }
    if(locked || hard){
      beginSection(77687531660247062L);
      drawFrame(g, locked ? 62 : 63, screenWidth >> 1, screenHeight >> 1);
      endSection();
    }
    endSection();
  }

  public static final int getUSlotLevel(){return menuIndex;}

  public static final void drawLevelList(){
    int size = getVisibleRows();
    beginSection(8444644455874812L);
    // The level list always has 6 rows of room, so the offset is clamped to keep the final page
    // full; getVisibleRows returns 4, which keeps the offset at 0.
    if(optionIndex + 6 > size){optionIndex = maxOf(0, size - 6);}
    int count = minOf(6, size);
    for(int i = 0; i < count; i++){drawLevelItem(i + optionIndex, i, 0);}
    endSection();
    drawScrollbar(optionIndex, 6, 0);
  }

  private static final void drawLevelItem(int level, int row, int yOff){
    beginSectionAt(8444644455874590L, 0, row * (sectionLength(8444644455874590L) + 7) + yOff);
    // Palette.colors is indexed by level, so it needs at least as many entries as getVisibleRows
    // returns.
    setColor(Palette.colors[level]);
    drawText(2, getString(181 + level), screenWidth >> 4, screenHeight >> 1, 6);
    String text = getString(34);
    // Mode 1 shows a time and mode 2 a best score; string 34 stays in place when no record exists
    // (-1) or in any other mode.
    if(mode == 1){
      int race;
      if((race = getRaceAt(level, menuIndex)) != -1){
        text = formatTime(redOf(race), greenOf(race), blueOf(race));
      }
    }else{
      int best;
      if(mode == 2 && (best = getBestAt(level, menuIndex)) != -1){
        text = String.valueOf(best);
      }
    }
    drawText(2, text, screenWidth - (screenWidth >> 4), screenHeight >> 1, 10);
    endSection();
  }

  public static String getPlaceholder(){return null;}

  public static int getVisibleRows(){return 4;}

  public static final void drawSoundList(boolean primary){
    int size = getVisibleColumns();
    beginSection(8444644455874812L);
    if(scrollOffset + 3 > size){scrollOffset = maxOf(0, size - 3);}
    int count = minOf(3, size);
    for(int i = 0; i < count; i++){drawToggleRow(i + scrollOffset, i, primary);}
    endSection();
    drawScrollbar(scrollOffset, 3, 0);
  }

  private static final void drawToggleRow(int item, int row, boolean primary){
    byte first = primary ? upMap[item] : altColorTableA[item];
    byte second = primary ? downMap[item] : slotMap[item];
    // The first option of the pair counts as active when resultMap holds its key; the second
    // option is marked whenever the first one is not.
    boolean active = resultMap[item] == first;
    beginSectionAt(8444644455874624L, 0, row * sectionLength(8444644455874624L) + 30);
    drawOptionRow(8444644455874590L, 14637093939052574L, 73746839037542430L, 6842216, 8882055, first, primary, active);
    drawOptionRow(8444773304893470L, 14637222788071454L, 73746967886561310L, 4473924, 7039851, second, primary, !active);
    endSection();
  }

  public static final void drawOptionRow(long rowSection, long nameSection, long markSection, int nameColor, int markColor, int key, boolean primary, boolean marked){
    beginSection(rowSection);
    setColor(nameColor);
    beginSection(nameSection);
    drawText(2, getString(getIconIndex(false, key)), 0, screenHeight >> 1, 6);
    endSection();
    beginSection(markSection);
    setColor(markColor);
    // The mark frame is drawn only for the secondary list, never when primary is true.
    if(!primary && marked){
      drawFrame(graphics, 64, screenWidth >> 1, screenHeight >> 1);
    }
    endSection();
    endSection();
  }

  public static String getPlaceholderText(){return null;}

  /**
   * With pageShift 0 this gives 16 >> 1 = 8 columns; every extra shift halves the count.
   */
  public static int getVisibleColumns(){return 16 >> pageShift >> 1;}

  public static final void drawGridList(){
    int n = getGridRows();
    beginSection(8444644455874812L);
    // Eight rows are visible and getGridRows returns 16, so listOffset stays between 0 and 8.
    if(listOffset + 8 > n){listOffset = maxOf(0, n - 8);}
    int count = minOf(8, n);
    for(int i = 0; i < count; i++){drawGridCell(i + listOffset, i);}
    endSection();
    drawScrollbar(listOffset, 8, 0);
  }

  private static final void drawGridCell(int item, int row){
    beginSectionAt(8444644455874590L, 0, row * sectionLength(8444644455874590L) + 6);
    // Rows alternate colours by item parity, not by screen row, so the striping stays with each
    // item while scrolling.
    int bg = (item & 1) == 0 ? 6842216 : 4473924;
    int fg = (item & 1) == 0 ? 8882055 : 7039851;
    setColor(bg);
    beginSection(14637093939052574L);
    drawText(2, getString(getIconIndex(false, keyMap[item])), 0, screenHeight >> 1, 6);
    endSection();
    beginSection(73746839037542430L);
    setColor(fg);
    // keyMap[item] indexes keyValues, so every keyMap entry has to be a valid keyValues index.
    String text = String.valueOf(keyValues[keyMap[item]]);
    int width = textWidth(2, text);
    drawText(2, text, (screenWidth >> 1) - (width >> 1), screenHeight >> 1, 6);
    endSection();
    endSection();
  }

  public static String getSecondPlaceholder(){return null;}

  public static int getGridRows(){return 16;}

  public static final void clearBackground(){drawBackground(false);}

  public static final void drawBackground(boolean tiled){
    setColor(8912896);
    if(tiled){
      Graphics g = graphics;
      for(int i = 0; i < 6; i++){
        for(int j = 0; j < 7; j++){
          drawFrame(g, 12, i << 6, j << 6);
        }
      }
    }
  }

  public static final void drawHighScoreScreen(){
    beginSection(2815024666771764L);
    Graphics g;
    (g = graphics).setColor(1118481);
    // Two overlapping fills leave the 10 by 10 bottom-right corner open; the diagonal and the loop
    // below draw the cut corner there.
    fillBox(g, 0, 0, screenWidth - 10, screenHeight);
    fillBox(g, 0, 0, screenWidth, screenHeight - 10);
    beginSection(5629817382240544L);
    for(int i = 0; i < 5; i++){
      for(int j = 0; j < 5; j++){
        drawFrame(g, 11, i << 6, j << 6);
      }
    }
    g.setColor(5789784);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    drawDiagonal(g, screenWidth - 10, screenHeight - 1, screenWidth - 1, screenHeight - 10);
    // Screens 7 and 28 shorten the region by 40 pixels from the top, matching the offset used in
    // drawMenuList.
    int yf = getScreenId() != 7 && getScreenId() != 28 ? 0 : 40;
    setRegion(290, 18 + yf, 8, 252 - yf);
    setColor(1118481);
    endSection();
    endSection();
    g.setColor(1118481);
    for(int i = 0; i < 10; i++){
      drawVLine(g, 322 + i, screenHeight - 10 - 1, screenHeight - i - 2);
      drawVLine(g, 322 - i - 1, screenHeight - 20 + i + 1, screenHeight - 1);
    }
    endSection();
  }

  public static final void drawDialog(String title, String subtitle, boolean arrows, boolean locked, boolean hard){
    Graphics g = graphics;
    // A null title draws the plain panel with a 16-pixel slanted right edge; any other title draws
    // the titled panel, where the subtitle and arrows are optional.
    if(title == null){
      beginSection(23068770L);
      g.setColor(0);
      fillBox(g, 0, 0, 336, screenHeight - 1);
      for(int i = 0; i < 16; i++){
        drawVLine(g, 336 + i, 0, screenHeight - 1 - i);
      }
      g.setColor(5789784);
      drawHLine(g, 0, screenHeight - 1, 336);
      drawHLine(g, 0, screenHeight - 3, 336);
      g.setColor(9671571);
      drawHLine(g, 0, screenHeight - 2, 336);
      g.setColor(5789784);
      drawDiagonal(g, 336, screenHeight - 1, 352, screenHeight - 1 - 16);
      drawDiagonal(g, 336, screenHeight - 3, 352, screenHeight - 3 - 16);
      g.setColor(9671571);
      drawDiagonal(g, 336, screenHeight - 2, 352, screenHeight - 2 - 16);
      beginSection(4503616828211288L);
      drawFrame(g, 0, screenWidth >> 1, screenHeight >> 1);
      endSection();
    }else{
      beginSection(2814784148602936L);
      int dim = screenWidth - screenHeight;
      g.setColor(1118481);
      fillBox(g, 0, 0, dim, screenHeight);
      for(int i = 0; i < screenHeight; i++){
        drawVLine(g, dim + i, i, screenHeight);
      }
      beginSection(10133176487378978L);
      drawTextInBox(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 6);
      if(locked || hard){
        drawFrame(g, locked ? 62 : 63, screenWidth - 44, screenHeight >> 1);
      }
      endSection();
      beginSection(5629740071649282L);
      setColor(12124161);
      endSection();
      if(subtitle != null){
        beginSection(10133288156528666L);
        int width = textWidth(2, subtitle);
        g.setColor(1118481);
        fillBox(g, 0, screenHeight >> 2, width, screenHeight - 1);
        drawTextInBox(g, 0, 0, screenWidth, screenHeight, subtitle, 2, 2, 6);
        endSection();
      }
      if(arrows){
        g.setColor(720640);
        beginSection(6755511110729742L);
        for(int i = 0; i < 4; i++){
          drawVLine(g, 0 + i, 7 - i, 7 + i);
        }
        endSection();
        beginSection(77687205241815054L);
        for(int i = 0; i < 4; i++){
          drawVLine(g, screenWidth - 1 - i, 7 - i, 7 + i);
        }
        endSection();
      }
    }
    endSection();
  }

  public static final void drawLabeledBox(long boxSection, long iconSection, String text, int icon){
    beginSection(boxSection);
    setColor(bannerColor);
    Graphics g;
    (g = graphics).setColor(8289900);
    int textW = textWidth(2, text);
    // The icon adds 22 pixels plus a 1-pixel gap, so text starts at 23; with no icon the text
    // starts at 1. The 4 extra pixels pad the right edge.
    int width = icon != -1 ? textW + 22 + 4 : textW + 4;
    int textX = icon != -1 ? 23 : 1;
    drawHLine(g, 0, 0, width - 1);
    drawHLine(g, 0, screenHeight - 1, width - 1);
    drawVLine(g, width, 1, screenHeight - 2);
    g.setColor(3487021);
    g.fillRect(0, 1, width, screenHeight - 2);
    drawText(2, text, textX, screenHeight >> 1, 6);
    if(icon != -1){
      beginSection(iconSection);
      drawFrame(g, icon, screenWidth >> 1, screenHeight >> 1);
      endSection();
    }
    endSection();
  }

  public static final void drawLabeledBoxRight(long boxSection, long iconSection, String text, int icon){
    beginSection(boxSection);
    setColor(bannerColor);
    Graphics g;
    (g = graphics).setColor(8289900);
    int textW = textWidth(2, text);
    // Mirror of drawLabeledBox, anchored to the right edge; the icon allowance here is 23 pixels
    // rather than 22.
    int width = icon != -1 ? textW + 23 + 4 : textW + 4;
    int labelX = screenWidth - width + 3;
    drawHLine(g, screenWidth - width + 1, 0, screenWidth);
    drawHLine(g, screenWidth - width + 1, screenHeight - 1, screenWidth);
    drawVLine(g, screenWidth - width, 1, screenHeight - 2);
    g.setColor(3487021);
    g.fillRect(screenWidth - width + 1, 1, screenWidth, screenHeight - 2);
    drawText(2, text, labelX, screenHeight >> 1, 6);
    if(icon != -1){
      beginSection(iconSection);
      drawFrame(g, icon, screenWidth >> 1, screenHeight >> 1);
      endSection();
    }
    endSection();
  }

  /**
   * dirtyLap is refreshed on every call, so updateAny is true only on the call where isAhead()
   * flips.
   */
  public static final boolean updateChangeFlags(){
    boolean prev = dirtyLap;
    dirtyLap = isAhead();
    updateAny = dirtyLap != prev;
    // Returns true if a full redraw is due or any single field changed.
    if(!needsRedraw() && !dirtyTime && !dirtyScore && !updateAny && !updateLabel){
      return false;
    }
    return true;
  }

  /**
   * Picks one of four 16-entry string blocks: large or small, then whether shield is zero. Keys 0
   * to 15 keep the blocks from overlapping, since the starts 69, 85, 101 and 117 are 16 apart.
   */
  public static final int getIconIndex(boolean large, int key){
    if(large){
      if(shield == 0){
        return 69 + key;
      }
      return 101 + key;
    }
    if(shield == 0){
      return 85 + key;
    }
    return 117 + key;
  }

  public static final void drawChangeIndicators(){
    if(updateChangeFlags()){
      boolean needsAll = needsRedraw();
      beginSection(23068744L);
      if(needsAll){setColor(bannerColor);}
      if(mode == 0){
        if(needsAll || updateAny){
          // Exactly one of the two boxes shows an icon: 56 when dirtyLap is set, otherwise 57 +
          // lapIconOffset on the second box.
          int icon = dirtyLap ? 56 : -1;
          drawLabeledBox(17191665694L, 562992904405012L, getString(getIconIndex(true, upMap[0])), icon);
          int icon2 = !dirtyLap ? 57 + lapIconOffset : -1;
          drawLabeledBox(163220553758L, 563134638325780L, getString(getIconIndex(true, downMap[0])), icon2);
        }
        if(needsAll || dirtyTime){
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, secondaryLabel, -1);
        }
        if(needsAll || updateLabel){
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, currentText, -1);
        }
      }else if(mode == 2){
        if(needsAll || dirtyTime){
          drawLabeledBox(17191665694L, 562992904405012L, secondaryLabel, -1);
        }
        if(needsAll || dirtyScore){
          // The marker goes on whichever of the two values is ahead; on a tie, outputCount equal
          // to anchorY, neither box gets it.
          int icon = outputCount > anchorY ? 61 : -1;
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, label, icon);
          int icon2 = outputCount < anchorY ? 61 : -1;
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, rightValue, icon2);
        }
      }else if(mode == 1){
        if(needsAll || updateLabel){
          drawLabeledBox(17191665694L, 562992904405012L, currentText, -1);
        }
        if(needsAll || dirtyTime){
          drawLabeledBox(163220553758L, 563134638325780L, secondaryLabel, -1);
        }
        if(needsAll){
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, rightValue, 61);
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, thirdValue, 56);
        }
      }else if(mode == 3 && (needsAll || dirtyTime)){
        drawLabeledBox(17191665694L, 562992904405012L, secondaryLabel, -1);
      }
      endSection();
      // The flags are cleared only after a draw pass, so a change stays pending until a pass
      // actually repaints it.
      dirtyTime = false;
      dirtyScore = false;
      updateAny = false;
      updateLabel = false;
    }
  }
}
