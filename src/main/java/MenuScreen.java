/*
 * Runs the game's menu screens. Menu headers and row records are read once from the menus.bin
 * resource, and each menu id is rebuilt into a fixed pool of 50 MenuItem rows whenever it is
 * entered. handleKeyPress takes input and either moves the cursor, scrolls a multi-line text row,
 * goes back through handleSelect or runs the cursor row's action code in confirmAction. openMenu
 * pushes the current menu and cursor on a ten-entry back stack before switchMenu builds the next
 * menu, and handleSelect pops it again. Rows with computed text push it onto TextBuilder's
 * argument list and keep a placeholder id derived from the argument count, while paint draws the
 * visible rows each frame and sets the visibleRows value that navigation uses. All state is static
 * and shared, and loadMenuData must run before any menu is built.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Every member except the constructor and run is static, so there is a single menu state shared by
 * the whole program.
 */
final class MenuScreen implements Runnable {
   /**
    * One header int per menu, in file order; addMenuItemsFromTable reads the layout, the end
    * offset of the menu's rows and the menu id from it.
    */
   private static int[] menuData;
   /**
    * Row records, two ints per row; a menu's rows lie between the previous header's end offset and
    * its own.
    */
   private static int[] menuTable;
   /**
    * Level number that confirmAction passes to GameScreen.startLevel when menu 1 is confirmed
    * before the level is finished; it is assigned outside this file.
    */
   public static short lastKey;
   /**
    * Id picked for the use, detail and shop screens. For shop bundles it holds a text id instead
    * of an item slot, which case 86 of switchMenu tells apart by the range 0 to 10.
    */
   private static int selectedId;
   /**
    * Catalog entry whose title and description beginItemDetail loads for menu 71; case 71 also
    * checks its category and group for extra text.
    */
   private static MenuEntry currentEntry;
   /**
    * Cursor and scrollTop pairs stored at slot * 2 and slot * 2 + 1, giving five slots; slots 1, 2
    * and 4 keep menus 73, 75 and 72 on the same row across visits.
    */
   public static int[] savedCursors = new int[10];
   /**
    * Label id meaning no text. The cursor steps over rows labelled with it, and paint leaves a
    * blank row for them unless flag 64 is set.
    */
   public static final int emptyTextId = TextBuilder.idOf((short)3, (short)0);
   /**
    * Image that menus 3, 13, 23 and 25 show by assigning it to backdropImage; resetGame drops it.
    */
   public static Image backgroundImage;
   /**
    * Image paint draws behind menus below id 29, or nothing when null. When it is the same object
    * as backgroundImage it is anchored near the top instead of at the screen center.
    */
   public static Image backdropImage;
   /**
    * Row pool reused by every menu; only the first itemCount entries belong to the current menu.
    * loadMenuData creates the objects, and addItem calls App.fatal(100) once all 50 are in use.
    */
   public static MenuItem[] menuItems = new MenuItem[50];
   /**
    * Rows in use; each build of switchMenu and each exitMenu start it again from 0.
    */
   private static int itemCount;
   /**
    * Current menu id; 0 means no menu is shown, and switchMenu(0) leaves through exitMenu.
    */
   public static int menuId;
   /**
    * Menu shown before the last switchMenu. When the new id equals it, the rebuild keeps cursor
    * and scrollTop, as when menu 65 is rebuilt after a toggle.
    */
   private static int previousMenuId;
   /**
    * Index of the highlighted row in menuItems.
    */
   public static int cursor;
   /**
    * Index of the first row drawn; stepCursor and the paging keys keep cursor inside the window
    * that starts here.
    */
   private static int scrollTop;
   /**
    * Drawing mode. Layouts 5 and 7 are read-only pages that scroll without a pointer, and layout 9
    * keeps three rows of context around the cursor. addMenuItemsFromTable overwrites it from the
    * menu header.
    */
   public static int menuLayout;
   /**
    * Rows that fit on screen. paint recomputes it every frame, so stepCursor and the paging keys
    * use the value from the last paint; 0 turns off the window adjustments in stepCursor.
    */
   private static int visibleRows;
   /**
    * Decimal digits typed so far, newest in the lowest place; switchMenu and confirmAction clear
    * it.
    */
   private static int keyBuffer;
   /**
    * Constant that dirtyFlag is compared with.
    */
   private static int flagSet = 1;
   /**
    * Equals flagSet after paint has drawn the pointer, so the next paint clips to cursorRect.
    * Cursor moves and menu changes set it to 0, which makes the next frame draw unclipped.
    */
   private static int dirtyFlag;
   /**
    * Number of menus on the back stack.
    */
   private static int stackDepth = 0;
   /**
    * Menu ids on the back stack, oldest first; stackCursors holds the matching cursor at the same
    * index.
    */
   private static int[] stackIds = new int[10];
   /**
    * Cursor saved with each stacked menu, narrowed to a byte by pushMenu.
    */
   private static byte[] stackCursors = new byte[10];
   /**
    * Out-parameter that popMenu writes the restored cursor into.
    */
   private static int[] poppedCursor = new int[1];
   /**
    * Title builder that beginItemDetail obtains and that the build of menu 71 or 88 releases.
    */
   private static TextBuilder headerText;
   /**
    * Body builder paired with headerText; case 46 of switchMenu also obtains it for message lines
    * and releases it itself.
    */
   private static TextBuilder bodyText;
   /**
    * When set, exitMenu goes to state 20 instead of states 3 or 4, and selecting on menu 71 leaves
    * the menus at once.
    */
   public static boolean pendingExit;
   /**
    * Pointer area from the last paint as x, y, width and height in screen coordinates; paint clips
    * to it when dirtyFlag equals flagSet.
    */
   private static int[] cursorRect = new int[4];
   /**
    * Sound setting when menu 17 or 35 was built; handleSelect compares the current setting with
    * it.
    */
   private static boolean savedSoundOn;
   /**
    * Vibration setting when menu 17 or 35 was built, compared the same way.
    */
   private static boolean savedVibeOn;
   /**
    * Language slot when menu 23 or 36 was built; handleSelect compares TextBuilder.currentSlot
    * with it.
    */
   private static int savedLanguageSlot;

   /**
    * Reads menus.bin into menuData and menuTable, then creates the 50 row objects and clears the
    * navigation state. It returns true in every case, also after a read error has been reported.
    */
   public static final boolean loadMenuData() {
      InputStream stream = null;
      try {
         // The first 4 bytes hold two shorts: the number of menu headers and the number of table
         // ints.
         DataReader.fill(stream = App.openResource("/menus.bin"), 4);
         short menuCount = DataReader.readShort(0);
         short tableCount = DataReader.readShort(2);
         menuData = new int[menuCount];
         menuTable = new int[tableCount];
         int menuIndex = 0;
         int menuBytesRead = 0;

         int menuChunk;
         do {
            // Headers are read in chunks of at most 10240 bytes. For 3000 headers, 12000 bytes,
            // that is one chunk of 10240 bytes giving 2560 ints and one of 1760 bytes giving 440
            // ints. A count of 0 gives a single empty chunk and the loop ends.
            menuChunk = (menuCount << 2) - menuBytesRead > 10240 ? 10240 : (menuCount << 2) - menuBytesRead;
            DataReader.fill(stream, menuChunk);

            // Offsets run from 4 up to the chunk size in steps of 4, so each chunk yields chunk /
            // 4 ints, read in order from the buffer just filled.
            for(int offset = 4; offset <= menuChunk; offset += 4) {
               menuData[menuIndex++] = DataReader.readInt();
            }

            menuBytesRead += menuChunk;
         } while(menuBytesRead < menuCount << 2);

         int tableIndex = 0;
         int tableBytesRead = 0;

         int tableChunk;
         do {
            // The table ints follow the headers in the stream and are read the same way, chunk by
            // chunk.
            tableChunk = (tableCount << 2) - tableBytesRead > 10240 ? 10240 : (tableCount << 2) - tableBytesRead;
            DataReader.fill(stream, tableChunk);

            for(int offset = 4; offset <= tableChunk; offset += 4) {
               menuTable[tableIndex++] = DataReader.readInt();
            }

            tableBytesRead += tableChunk;
         } while(tableBytesRead < tableCount << 2);
      } catch (IOException e) {
         // Read failures go to App.reportError with code 21; the arrays keep what was read and the
         // setup below still runs.
         App.reportError(e, 21);
      }

      // The stream is closed in its own try, so a failure there is ignored and cannot skip the
      // reset below.
      try {
         if(stream != null) {
            stream.close();
         }
      } catch (IOException e) {
      }

      // The row objects are created once here; every later menu only reinitializes them.
      for(int index = 0; index < menuItems.length; ++index) {
         menuItems[index] = new MenuItem();
      }

      // No menu is shown afterwards: no rows, cursor at 0 and an empty key buffer.
      itemCount = 0;
      backdropImage = null;
      menuId = 0;
      cursor = 0;
      scrollTop = 0;
      menuLayout = 0;
      visibleRows = 0;
      keyBuffer = 0;
      pendingExit = false;
      return true;
   }

   // Pads the text on both sides with filler characters up to the given width.
   public static final void drawCenteredText(TextBuilder text, int width) {
      // Padding per side is computed from the length before the spaces are added. Width 20 with 6
      // characters gives (20 - 8) / 2 = 6, so the result is 6 fillers, a space, the text, a space
      // and 6 fillers: 20 characters. An odd remainder is dropped, and a width smaller than the
      // text gives no padding.
      int padding = (width - (text.length() + 2)) / 2;
      if(text.length() > 0) {
         text.insertChar(' ', 0);
         text.appendChar(' ');
      } else {
         // An empty text gets three fillers instead of the two spaces; with width 20 the padding
         // is still 9 per side, giving 21 characters.
         text.appendChar('\u0080');
         text.appendChar('\u0080');
         text.appendChar('\u0080');
      }

      // Each pass adds one filler at both ends, so the text stays in the middle.
      for(int count = 0; count < padding; ++count) {
         text.insertChar('\u0080', 0);
         text.appendChar('\u0080');
      }

   }

   private static void activateCursor() {
      // A row with flag 256 holds scrolled text, so it scrolls down by a page of visibleRows lines
      // inside that row; any other row moves the cursor on to the next selectable row.
      if((menuItems[cursor].flags & 256) != 0) {
         moveItemCursor(cursor, 1, visibleRows);
      } else {
         stepCursor(1);
      }

   }

   // Scrolls a multi-line item; its param packs line count, first visible line, visible length and start offset.
   private static boolean moveItemCursor(int itemIndex, int delta, int rows) {
      // Only rows with flag 256 scroll. The label is loaded fresh on each call and its lines are
      // split at '|'. The method returns true only when the first visible line moved.
      if(itemIndex <= itemCount && (menuItems[itemIndex].flags & 256) != 0) {
         TextBuilder text = TextBuilder.obtain();
         TextBuilder.loadById(menuItems[itemIndex].labelId, text);
         // maxLines and curLine are 6-bit fields and the two offsets 10-bit fields, so they only
         // hold 0 to 63 and 0 to 1023.
         int maxLines = menuItems[itemIndex].param >> 26 & 63;
         int curLine = menuItems[itemIndex].param >> 20 & 63;
         int pos;
         int startPos = pos = menuItems[itemIndex].param & 1023;
         int steps;
         if(delta > 0) {
            // Forward steps stop once the last line reaches the bottom row: with 10 lines, 4 rows
            // and curLine 5, at most min(delta, 1) steps are taken. Each step moves pos just past
            // the next '|'.
            for(steps = Math.min(delta, maxLines - (curLine + rows)); steps > 0; --steps) {
               pos = text.indexOf('|', pos) + 1;
               ++curLine;
            }
         } else {
            for(steps = Math.min(Math.abs(delta), curLine); steps > 0; --steps) {
               pos = text.lastIndexOf('|', pos - 1) + 1;
               --curLine;
            }
         }

         // end walks forward over the line ends of rows lines from pos; if the text runs out first
         // it stops at the text length.
         int end = pos;

         while(rows > 0) {
            if((end = text.indexOf('|', end)) == -1) {
               end = text.length();
               break;
            }

            --rows;
            ++end;
         }

         // Example: text "a|bb|ccc|dd", maxLines 4, rows 2, curLine 0 and delta 1. One step puts
         // pos at 2 and curLine at 1, end passes the bars at 4 and 8 and stops at 9, so the
         // visible length is 7 ("bb|ccc|") and the method returns true.
         menuItems[itemIndex].param = (maxLines & 63) << 26 | (curLine & 63) << 20 | (end - pos & 1023) << 10 | pos & 1023;
         text.release();
         if(pos != startPos) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Goes back one level: it pops the stack to the previous menu or, with an empty stack, leaves
    * the menus from the top-level screens. The back keys call it, and so do actions that finish a
    * screen.
    */
   private static void handleSelect() {
      int poppedMenu;
      // On leaving menu 17 or 35, settings are applied and a message is shown only if something
      // changed since switchMenu saved them.
      if((menuId == 17 || menuId == 35) && (Settings.isVibrationOn() != savedVibeOn || Settings.isSoundOn() != savedSoundOn || TextBuilder.currentSlot != savedLanguageSlot)) {
         // The change message is text 212 of bank 3, placed at a fixed offset from the screen
         // center, and GameData.applySettings is run afterwards.
         GameScreen.messageX = GameScreen.centerX - 75 + 9;
         GameScreen.redrawFlags |= 1;
         GameScreen.showMessage((short)3, (short)212);
         GameScreen.setMessageVisible(true);
         GameData.applySettings();
      }

      // With menus on the stack, this pops back to the previous menu and restores its cursor. A
      // saved cursor past the new end steps back.
      if(stackDepth != 0) {
         switchMenu(poppedMenu = popMenu(poppedCursor));
         if((cursor = poppedCursor[0]) > itemCount) {
            stepCursor(-1);
         } else if((poppedMenu == 72 || poppedMenu == 75) && (menuItems[cursor].flags & 1) != 0) {
            // The restored cursor is on a row with flag 1, which stepCursor never stops on, so
            // activateCursor moves it on.
            activateCursor();
         }

         // In shop menus 84 and 85 the window is placed so the cursor is the bottom visible row:
         // cursor 10 with 6 visible rows gives scrollTop 5, and a negative result becomes 0.
         if(poppedMenu == 84 || poppedMenu == 85) {
            scrollTop = Math.max(cursor - (visibleRows - 1), 0);
         }

      } else {
         // With nothing stacked, menus 29, 57 and 41, or a pending exit, leave the menus; menu 18
         // returns to menu 3, and any other menu stays as it is.
         if(menuId == 29 || menuId == 57 || pendingExit || menuId == 41) {
            exitMenu();
         } else if(menuId == 18) {
            switchMenu(3);
         }

      }
   }

   /**
    * Moves the cursor one row in the direction of step (callers pass -1 or 1) and keeps it inside
    * the visible window. It resets dirtyFlag so the next paint is unclipped.
    */
   private static final void stepCursor(int step) {
      dirtyFlag = 0;
      // Read-only pages move the window itself, clamped between 0 and itemCount - visibleRows, and
      // the cursor follows its top row. With 20 rows and 8 visible, scrollTop stops at 12.
      if(menuLayout == 5 || menuLayout == 7) {
         if(step < 0 && scrollTop > 0) {
            scrollTop += step;
         } else if(step > 0 && scrollTop < itemCount - visibleRows) {
            scrollTop += step;
         }

         cursor = scrollTop;
      } else {
         // Other layouts keep stepping until the row is selectable: rows labelled emptyTextId or
         // flagged with bit 0 or bit 15 (mask 32769) are passed over.
         do {
            // Passing either end wraps: below 0 goes to the last row, past the end goes to row 0,
            // and layout 9 then also scrolls back to the top. The inner loop skips unselectable
            // rows from the wrapped position in the same direction.
            if((cursor += step) >= itemCount || cursor < 0) {
               if(cursor < 0) {
                  cursor = itemCount - 1;
               } else {
                  cursor = 0;
                  if(menuLayout == 9) {
                     scrollTop = 0;
                  }
               }

               while(menuItems[cursor].labelId == emptyTextId || (menuItems[cursor].flags & 32769) != 0) {
                  cursor += step;
               }
               break;
            }
         } while(menuItems[cursor].labelId == emptyTextId || (menuItems[cursor].flags & 32769) != 0);

         // After moving up, a wrap to the end puts the cursor on the bottom row of the window, a
         // cursor above the window becomes its top, and layout 9 scrolls up by one while the
         // cursor is within 3 rows of the top.
         if(visibleRows != 0 && step < 0) {
            if(cursor - visibleRows + 1 > scrollTop) {
               scrollTop = cursor - visibleRows + 1;
               return;
            }

            if(cursor < scrollTop) {
               scrollTop = cursor;
               return;
            }

            if(menuLayout == 9 && cursor - 3 < scrollTop && scrollTop > 0) {
               --scrollTop;
               return;
            }
         } else if(visibleRows != 0) {
            // After moving down the same rules apply the other way. In layout 9 with 6 visible
            // rows and scrollTop 0, reaching row 3 gives 3 + 3 > 5, so the window scrolls to 1
            // while rows remain below.
            if(cursor > scrollTop + visibleRows - 1) {
               scrollTop = cursor - visibleRows + 1;
               return;
            }

            if(scrollTop > cursor) {
               scrollTop = cursor;
               return;
            }

            if(menuLayout == 9 && cursor + 3 > scrollTop + visibleRows - 1 && scrollTop + visibleRows < itemCount) {
               ++scrollTop;
            }
         }

      }
   }

   /**
    * Builds the rows of newMenu into menuItems and makes it current without touching the back
    * stack; openMenu pushes before calling it and handleSelect pops. Menu 0 leaves the menus
    * instead.
    */
   public static final void switchMenu(int newMenu) {
      // Typed digits are dropped and the next paint is unclipped.
      keyBuffer = 0;
      dirtyFlag = 0;
      // Menus 3, 29 and 57 are roots, so entering them empties the back stack and back from them
      // takes handleSelect's empty-stack branch.
      if(newMenu == 3 || newMenu == 29 || newMenu == 57) {
         stackDepth = 0;
      }

      if(newMenu == 25) {
         dirtyFlag = 0;
      }

      // previousMenuId is set before menuId changes, so the check below can tell a rebuild of the
      // same menu from a new one.
      previousMenuId = menuId;
      menuId = newMenu;
      if(newMenu != 0) {
         int menu = menuId;
         int extraFlags = 0;
         MenuItem[] items = menuItems;
         if(menu != previousMenuId) {
            scrollTop = 0;
            cursor = 0;
         }

         // Menu 1 is built before paint has set visibleRows for it, so the count is taken here
         // from the screen height in 12-pixel rows: 240 gives 20.
         if(menu == 1) {
            visibleRows = GameScreen.screenRect[3] / 12;
         }

         // Each build starts from row 0 and an empty argument list, so the placeholder ids from
         // currentCountIndex start again at 222. text is a scratch builder released after the
         // switch.
         itemCount = 0;
         TextBuilder text = TextBuilder.obtain();
         TextBuilder.clearArgs();
         switch(menu) {
         case 1:
            // Row 3's label and the values of rows 5 to 10 use placeholders 222 to 228, matched by
            // position to the arguments buildStatusPanel pushes below.
            addMenuItemsFromTable(menu, 0, -1);
            items[3].labelId = TextBuilder.idOf((short)3, (short)222);
            items[5].valueId = TextBuilder.idOf((short)3, (short)223);
            items[6].valueId = TextBuilder.idOf((short)3, (short)224);
            items[7].valueId = TextBuilder.idOf((short)3, (short)225);
            items[8].valueId = TextBuilder.idOf((short)3, (short)226);
            items[9].valueId = TextBuilder.idOf((short)3, (short)227);
            items[10].valueId = TextBuilder.idOf((short)3, (short)228);
            buildStatusPanel(true, false, false);
            break;
         case 3:
            // With a save present the first row resumes it through action 22; without one a blank
            // greyed row takes its place, so the table rows below keep their positions.
            if(GameData.hasSavedGame()) {
               addItem(TextBuilder.idOf((short)3, (short)69), emptyTextId, 8, 22, 0, emptyTextId);
            } else {
               addMenuItem(emptyTextId, emptyTextId, 4);
            }

            backdropImage = backgroundImage;
            addMenuItemsFromTable(menu, 0, -1);
            // When App.midlet.service is unavailable, the row labelled text 76 gets flag 32768,
            // which both paint and stepCursor skip.
            if(!App.midlet.service.isAvailable()) {
               int hiddenId = TextBuilder.idOf((short)3, (short)76);

               for(int slot = 0; slot < itemCount; ++slot) {
                  if(items[slot].labelId == hiddenId) {
                     items[slot].flags |= 32768;
                  }
               }
            }
            break;
         case 4:
         case 16:
            backdropImage = null;
            addMenuItemsFromTable(menu, 0, -1);
            break;
         case 5:
            // Menus 5 to 12 and 20 to 22 are read-only layout 5 pages without backdrop, filled
            // from bank 2 by showInfoPage.
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)4);
            break;
         case 6:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)5);
            break;
         case 7:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)6);
            break;
         case 8: {
            menuLayout = 5;
            backdropImage = null;
            TextBuilder.clearArgs();
            // Two rows come first, then rows whose text is each pushed argument in turn: text 213
            // of bank 3, then the MIDlet-Version property, or 0 when it is missing or empty, and a
            // blank row before the page text.
            addMenuItem(TextBuilder.idOf((short)3, (short)74), emptyTextId, 72);
            addMenuItem(TextBuilder.idOf((short)3, (short)133), emptyTextId, 0);
            TextBuilder text1 = TextBuilder.obtain();
            TextBuilder.load((short)3, (short)213, text1);
            TextBuilder.pushArg(text1);
            text1.release();
            addMenuItem(currentCountIndex(), emptyTextId, 0);
            String version;
            if((version = App.midlet.getAppProperty("MIDlet-Version")) != null && version.length() != 0) {
               TextBuilder.pushString(version);
            } else {
               TextBuilder.pushNumber(0);
            }

            addMenuItem(currentCountIndex(), emptyTextId, 0);
            addMenuItem(emptyTextId, emptyTextId, 1);
            showInfoPage((short)11);
            break;
         }
         case 9:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)1);
            break;
         case 10:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)2);
            break;
         case 11:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)3);
            break;
         case 12:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)7);
            break;
         case 13:
            // addTextItem adds the text rows plus OK and cancel buttons with the cursor on cancel;
            // menu 13's OK runs action 8, which calls App.midlet.quit.
            menuLayout = 4;
            backdropImage = backgroundImage;
            addTextItem((short)102, 0, 8, 0);
            break;
         case 14:
            menuLayout = 6;
            backdropImage = null;
            // Menu 14's OK runs action 1 with param 16, which opens menu 16.
            addTextItem((short)103, 0, 1, 16);
            break;
         case 15:
            menuLayout = 6;
            backdropImage = null;
            // Menu 15's OK runs action 7, which opens menu 14 or 16 depending on whether a save
            // exists.
            addTextItem((short)104, 0, 7, 0);
            break;
         case 17:
         case 35:
            // Rows 1 and 2 show the vibration and sound states, row 3 the name of the current
            // language (entry 0 of bank 14), and row 3's param picks language menu 23 or 36. The
            // snapshots below let handleSelect tell whether anything changed.
            addMenuItemsFromTable(menu, 0, -1);
            items[1].valueId = boolStringId(Settings.isVibrationOn());
            items[2].valueId = boolStringId(Settings.isSoundOn());
            items[3].valueId = TextBuilder.idOf((short)14, (short)0);
            if(menu == 17) {
               items[3].param = 23;
            } else {
               items[3].param = 36;
            }

            savedVibeOn = Settings.isVibrationOn();
            savedSoundOn = Settings.isSoundOn();
            break;
         case 20:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)8);
            break;
         case 21:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)9);
            break;
         case 22:
            menuLayout = 5;
            backdropImage = null;
            showInfoPage((short)10);
            break;
         case 23:
            // Menu 23 falls through into 36's code with a backdrop and flag 8 (centered) on every
            // row it adds; 36 uses layout 1 and 23 layout 4.
            backdropImage = backgroundImage;
            extraFlags = 8;
         case 36:
            savedLanguageSlot = TextBuilder.currentSlot;
            menuLayout = menu == 36?1:4;
            scrollTop = 0;
            // A back row with action 2 comes first unless menu 25 is on top of the stack.
            if(peekMenu() != 25) {
               text.setLength(0);
               TextBuilder.load((short)3, (short)78, text);
               // In layout 4 names are padded to at least 8 characters so short names center over
               // the same width.
               if(menuLayout == 4) {
                  while(text.length() < 8) {
                     text.appendChar(' ');
                  }
               }

               TextBuilder.pushArg(text);
               addItem(currentCountIndex(), emptyTextId, extraFlags, 2, 0, emptyTextId);
            }

            try {
               // Each of the five language slots is loaded in turn to read its own entry 0 of bank
               // 14 as the row label; each row runs action 19 with the slot as param.
               TextBuilder.openSlots();

               for(int slot = 0; slot < 5; ++slot) {
                  TextBuilder.loadSlot(slot, 14);
                  text.setLength(0);
                  TextBuilder.load((short)14, (short)0, text);
                  text.toUpperCase();
                  if(menuLayout == 4) {
                     while(text.length() < 8) {
                        text.appendChar(' ');
                     }
                  }

                  TextBuilder.pushArg(text);
                  addItem(currentCountIndex(), emptyTextId, extraFlags, 19, slot, emptyTextId);
               }

               TextBuilder.closeSlots();
               // Loading the other slots replaced bank 14, so the slot in use is loaded again
               // afterwards.
               TextBuilder.openSlots();
               TextBuilder.loadSlot(TextBuilder.currentSlot, 14);
               TextBuilder.closeSlots();
            } catch (IOException e) {
               App.reportError(e, -1);
            }
            break;
         case 24: {
            menuLayout = 5;
            backdropImage = null;
            // Menu 24 clears the stack and starts at the top; highestRank is at least 1.
            stackDepth = 0;
            scrollTop = 0;
            cursor = 0;
            int highestRank = Math.max(Player.highestRank(), 1);
            addMenuItem(emptyTextId, emptyTextId, 0);
            if(GameData.difficulty == 1) {
               addMenuItem(TextBuilder.idOf((short)3, (short)183), emptyTextId, 72);
            } else if(GameData.difficulty == 2) {
               addMenuItem(TextBuilder.idOf((short)3, (short)184), emptyTextId, 72);
            } else {
               addMenuItem(TextBuilder.idOf((short)3, (short)185), emptyTextId, 72);
            }

            int firstId;
            int secondId;
            // Ranks 3 to 6 pick fixed text pairs from bank 0, with rank 3 on difficulty 4 using
            // the rank 4 pair; lower ranks pick by difficulty, so rank 2 on difficulty 2 gives 20
            // and 21. The first text becomes a centered row and the second is wrapped below it.
            switch(highestRank) {
            case 3:
               if(GameData.difficulty == 4) {
                  firstId = 22;
                  secondId = 23;
               } else {
                  firstId = 20;
                  secondId = 21;
               }
               break;
            case 4:
               firstId = 22;
               secondId = 23;
               break;
            case 5:
               firstId = 24;
               secondId = 25;
               break;
            case 6:
               firstId = 26;
               secondId = 27;
               break;
            default:
               if(GameData.difficulty == 4) {
                  firstId = 22;
                  secondId = 23;
               } else if(GameData.difficulty == 2) {
                  firstId = 20;
                  secondId = 21;
               } else {
                  firstId = 18;
                  secondId = 19;
               }
               break;
            }

            TextBuilder.clearArgs();
            addMenuItem(emptyTextId, emptyTextId, 1);
            addMenuItem(TextBuilder.idOf((short)3, (short)186), emptyTextId, 8);
            addMenuItem(TextBuilder.idOf((short)3, Player.rankNameId(highestRank)), emptyTextId, 8);
            addMenuItem(TextBuilder.idOf((short)3, (short)187), emptyTextId, 8);
            addMenuItem(TextBuilder.idOf((short)0, (short)firstId), emptyTextId, 8);
            addMenuItem(emptyTextId, emptyTextId, 1);
            TextBuilder text1 = TextBuilder.obtain();
            TextBuilder.load((short)0, (short)secondId, text1);
            text1.wrap(GameScreen.menuTextWidth);
            addWrappedLines(text1, 8);
            text1.release();
            break;
         }
         case 25:
            // Both buttons run action 6, OK with param 1 and cancel with param 0, so either answer
            // sets the sound state and then takes confirmAction's menu 25 branch. The cursor
            // starts on OK.
            menuLayout = 4;
            backdropImage = backgroundImage;
            scrollTop = 0;
            addTextItemIndexed((short)157, 1, 6, 1, 6);
            stackDepth = 0;
            break;
         case 29:
            // Menu 29 starts on row 1. The flags set below replace the table flags outright; 4
            // greys a row so confirmAction ignores it.
            cursor = 1;
            if(Player.isDead) {
               // After a death, a row with action 33 is inserted after the first table row,
               // shifting the other rows down by one before rows 2, 3 and 7 are greyed.
               addMenuItemsFromTable(menu, 0, 1);
               addItem(TextBuilder.idOf((short)3, (short)337), emptyTextId, 0, 33, 0, TextBuilder.idOf((short)3, (short)338));
               addMenuItemsFromTable(menu, 1, -1);
               items[2].flags = 4;
               items[3].flags = 4;
               items[7].flags = 4;
            } else {
               addMenuItemsFromTable(menu, 0, -1);
               if(Player.inventory[18] == 0) {
                  items[2].flags = 4;
               }

               // Trial mode greys four rows and turns row 11 into a link to menu 58.
               if(GameData.isTrialMode()) {
                  items[3].flags = 4;
                  items[4].flags = 4;
                  items[5].flags = 4;
                  items[10].flags = 4;
                  items[11].action = 1;
                  items[11].param = 58;
               }
            }
            break;
         case 31:
            // The values of rows 4 to 20 use placeholders 222 to 238, one per argument
            // buildStatusPanel pushes with stats and details: 10 and then 7.
            addMenuItemsFromTable(menu, 0, -1);
            items[4].valueId = TextBuilder.idOf((short)3, (short)222);
            items[5].valueId = TextBuilder.idOf((short)3, (short)223);
            items[6].valueId = TextBuilder.idOf((short)3, (short)224);
            items[7].valueId = TextBuilder.idOf((short)3, (short)225);
            items[8].valueId = TextBuilder.idOf((short)3, (short)226);
            items[9].valueId = TextBuilder.idOf((short)3, (short)227);
            items[10].valueId = TextBuilder.idOf((short)3, (short)228);
            items[11].valueId = TextBuilder.idOf((short)3, (short)229);
            items[12].valueId = TextBuilder.idOf((short)3, (short)230);
            items[13].valueId = TextBuilder.idOf((short)3, (short)231);
            items[14].valueId = TextBuilder.idOf((short)3, (short)232);
            items[15].valueId = TextBuilder.idOf((short)3, (short)233);
            items[16].valueId = TextBuilder.idOf((short)3, (short)234);
            items[17].valueId = TextBuilder.idOf((short)3, (short)235);
            items[18].valueId = TextBuilder.idOf((short)3, (short)236);
            items[19].valueId = TextBuilder.idOf((short)3, (short)237);
            items[20].valueId = TextBuilder.idOf((short)3, (short)238);
            buildStatusPanel(false, true, true);
            break;
         case 32:
            // Row 3's label and the values of rows 4 to 9 use placeholders 222 to 228, as in menu
            // 1.
            addMenuItemsFromTable(menu, 0, -1);
            items[3].labelId = TextBuilder.idOf((short)3, (short)222);
            items[4].valueId = TextBuilder.idOf((short)3, (short)223);
            items[5].valueId = TextBuilder.idOf((short)3, (short)224);
            items[6].valueId = TextBuilder.idOf((short)3, (short)225);
            items[7].valueId = TextBuilder.idOf((short)3, (short)226);
            items[8].valueId = TextBuilder.idOf((short)3, (short)227);
            items[9].valueId = TextBuilder.idOf((short)3, (short)228);
            buildStatusPanel(true, false, false);
            break;
         case 33: {
            addMenuItemsFromTable(menu, 0, -1);
            // Header row: both column titles are right-aligned with fillers, the first to end at
            // column width - 7 and the second at width.
            int width = GameScreen.textColumns;
            TextBuilder.clearArgs();
            text.setLength(0);
            TextBuilder text2;
            (text2 = TextBuilder.obtain()).setLength(0);
            TextBuilder.load((short)3, (short)45, text2);
            text2.toUpperCase();

            int column;
            for(column = text.length() + text2.length(); column < width - 7; ++column) {
               text.appendChar('\u0080');
            }

            text.appendText(text2);
            text2.setLength(0);
            TextBuilder.load((short)3, (short)46, text2);
            text2.toUpperCase();

            for(column = text.length() + text2.length(); column < width; ++column) {
               text.appendChar('\u0080');
            }

            text.appendText(text2);
            text2.release();
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 1);

            // One row per level except the last entry of levelNameIds; a level is listed once it
            // has a rank or a best rank, or has been reached.
            for(int levelIndex = 0; levelIndex < GameData.levelNameIds.length - 1; ++levelIndex) {
               int levelNo;
               if(Player.levelRank(levelNo = levelIndex + 1) != 0 || Player.bestRank(levelNo) != 0 || levelNo <= GameScreen.level) {
                  TextBuilder row = text;
                  // The current level shows the live rank, the others their stored rank.
                  int rank = levelNo == GameScreen.level?Player.currentRank(false):Player.levelRank(levelNo);
                  int bestRank = Player.bestRank(levelNo);
                  row.setLength(0);
                  TextBuilder.load((short)3, GameData.levelNameIds[levelNo - 1], row);
                  row.toUpperCase();
                  TextBuilder rankText;
                  (rankText = TextBuilder.obtain()).setLength(0);
                  TextBuilder.load((short)3, Player.rankNameId(rank), rankText);
                  rankText.toUpperCase();
                  // Lengths are taken from the upper-case form, but the rank name is then appended
                  // as loaded, so the padding follows the upper-case length.
                  int textLen = rankText.length();
                  rankText.setLength(0);
                  TextBuilder.load((short)3, Player.rankNameId(rank), rankText);

                  int pad;
                  // Spaces pad the row so the rank ends at column width - 7, and the best rank is
                  // right-aligned in the last 7 columns. With width 30, a 4-letter level name and
                  // a 5-letter rank get 14 spaces and end at 23; a 4-letter best rank gets 3
                  // spaces and ends at 30.
                  for(pad = row.length() + textLen; pad < width - 7; ++pad) {
                     row.appendString(" ");
                  }

                  row.appendText(rankText);
                  rankText.setLength(0);
                  TextBuilder.load((short)3, Player.rankNameId(bestRank), rankText);
                  rankText.toUpperCase();
                  int bestLen = rankText.length();
                  rankText.setLength(0);
                  TextBuilder.load((short)3, Player.rankNameId(bestRank), rankText);

                  for(pad = bestLen; pad < 7; ++pad) {
                     row.appendString(" ");
                  }

                  row.appendText(rankText);
                  rankText.release();
                  // row is the same builder as text, so this pushes the finished row.
                  TextBuilder.pushArg(text);
                  addMenuItem(currentCountIndex(), emptyTextId, 1);
               }
            }
            break;
         }
         case 38:
            menuLayout = 5;
            showInfoPage((short)1);
            break;
         case 39:
            menuLayout = 5;
            showInfoPage((short)2);
            break;
         case 40:
            menuLayout = 5;
            showInfoPage((short)3);
            break;
         case 41:
            menuLayout = 5;
            showInfoPage((short)7);
            break;
         case 43:
            menuLayout = 5;
            showInfoPage((short)4);
            break;
         case 44:
            menuLayout = 5;
            showInfoPage((short)5);
            break;
         case 45:
            menuLayout = 5;
            showInfoPage((short)6);
            break;
         case 46: {
            // A title row and a separator row come first, then each message wrapped into rows and
            // followed by a blank row.
            bodyText = TextBuilder.obtain();
            menuLayout = 7;
            items[itemCount++].init(Options.titleId, emptyTextId, 8);
            items[itemCount++].init(emptyTextId, emptyTextId, 73);

            for(int slot = 0; slot < Player.messageCount; ++slot) {
               bodyText.setLength(0);
               int extra = 0;
               TextBuilder.load(GameScreen.textBank, Player.messageIds[slot], bodyText);
               // A locked message gets a row with text 211 and its lines are greyed with flag 4; a
               // new one gets a marker character and a space in front.
               if(Player.isMessageLocked(slot)) {
                  items[itemCount++].init(TextBuilder.idOf((short)3, (short)211), emptyTextId, 0);
                  extra = 4;
               } else if(Player.isMessageNew(slot)) {
                  bodyText.insertChar('\u0087', 0);
                  bodyText.insertString(" ", 1);
               }

               bodyText.wrap(GameScreen.gameTextWidth);
               addWrappedLines(bodyText, extra);
               items[itemCount++].init(emptyTextId, emptyTextId, 0);
            }

            // The list opens scrolled to its end: a 200-pixel view fits (200 - 26) / 12 = 14 rows,
            // so 30 rows start at row 16, and a list that fits starts at 0.
            int pageRows = (GameScreen.viewRect[3] - 26) / 12;
            int row = itemCount - pageRows;
            scrollTop = row;
            cursor = row;
            if(row < 0 || scrollTop < 0) {
               cursor = 0;
               scrollTop = 0;
            }

            bodyText.release();
            break;
         }
         case 47:
            break;
         case 49:
            menuLayout = 6;
            scrollTop = 0;
            addTextItem((short)129, 1, 3, 0);
            break;
         case 50:
            scrollTop = 0;
            cursor = 2;
            addMenuItemsFromTable(menu, 0, -1);
            break;
         case 52:
            menuLayout = 6;
            scrollTop = 0;
            addTextItem((short)127, 1, 12, 0);
            break;
         case 53:
            menuLayout = 6;
            scrollTop = 0;
            addTextItemIndexed((short)128, 1, 13, 0, 2);
            break;
         case 58:
            menuLayout = 6;
            scrollTop = 0;
            addTextItem((short)130, 0, 23, 0);
            break;
         case 59:
            menuLayout = 5;
            showInfoPage((short)8);
            break;
         case 60:
            menuLayout = 5;
            showInfoPage((short)9);
            break;
         case 61:
            menuLayout = 5;
            showInfoPage((short)10);
            break;
         case 65:
            addMenuItemsFromTable(menu, 0, -1);
            // Opened from menu 3, the first row goes back to menu 3 through action 1 instead of
            // its table action.
            if(peekMenu() == 3) {
               items[0].action = 1;
               items[0].param = 3;
            }

            // The values of rows 6 to 27 show the current switch states as on/off text; row 13
            // shows the font size through placeholder 222.
            items[6].valueId = boolStringId(Player.invincible);
            items[7].valueId = boolStringId(Catalog.showIds);
            items[8].valueId = boolStringId(GameData.debugPaths);
            items[9].valueId = boolStringId(GameData.debugTriggers);
            items[10].valueId = boolStringId(Player.freeCamera);
            items[11].valueId = boolStringId(Player.infiniteAmmo);
            items[12].valueId = boolStringId(GameScreen.showFps);
            TextBuilder.pushNumber(GameScreen.fontSize);
            items[13].valueId = TextBuilder.idOf((short)3, (short)222);
            items[14].valueId = boolStringId(GameScreen.showGrid);
            items[15].valueId = boolStringId(Options.drawShadows);
            items[16].valueId = boolStringId(Options.drawParticles);
            items[17].valueId = boolStringId(Options.drawSky);
            items[18].valueId = boolStringId(Options.drawWater);
            items[19].valueId = boolStringId(Options.drawEffects);
            items[20].valueId = boolStringId(GameScreen.showHitboxes);
            items[21].valueId = boolStringId(Options.drawHud);
            items[22].valueId = boolStringId(Options.drawFog);
            // The layer mask shows as text 279, 280 or 281 for 0, 63 and 31, otherwise as one
            // letter per set bit among bits 0 to 4, so mask 5 gives "TP".
            if(Options.layerMask == 0) {
               items[23].valueId = TextBuilder.idOf((short)3, (short)279);
            } else if(Options.layerMask == 63) {
               items[23].valueId = TextBuilder.idOf((short)3, (short)280);
            } else if(Options.layerMask == 31) {
               items[23].valueId = TextBuilder.idOf((short)3, (short)281);
            } else {
               TextBuilder text1;
               (text1 = TextBuilder.obtain()).setLength(0);
               if((Options.layerMask & 1) != 0) {
                  text1.appendChar('T');
               }

               if((Options.layerMask & 2) != 0) {
                  text1.appendChar('C');
               }

               if((Options.layerMask & 4) != 0) {
                  text1.appendChar('P');
               }

               if((Options.layerMask & 8) != 0) {
                  text1.appendChar('S');
               }

               if((Options.layerMask & 16) != 0) {
                  text1.appendChar('R');
               }

               TextBuilder.pushArg(text1);
               text1.release();
               items[23].valueId = currentCountIndex();
            }

            items[27].valueId = boolStringId(GameScreen.showMemory);
            break;
         case 66:
            menuLayout = 1;
            addItem(TextBuilder.idOf((short)3, (short)78), emptyTextId, 0, 2, 0, emptyTextId);
            // Opened from menu 77, the back row runs action 26, which pops one more level.
            if(peekMenu() == 77) {
               items[0].action = 26;
            }

            // One row per level name; action 17 starts level slot + 1.
            for(int slot = 0; slot < GameData.levelNameIds.length; ++slot) {
               addItem(TextBuilder.idOf((short)3, GameData.levelNameIds[slot]), emptyTextId, 0, 17, slot, emptyTextId);
            }
            break;
         case 67:
            // Sizes are pushed in KiB rounded up with (x + 1023) / 1024, so 1025 bytes shows as 2;
            // the values of rows 1 to 12 show the twelve pushed values in push order.
            System.gc();
            TextBuilder.clearArgs();
            TextBuilder.pushNumber((App.usedMemory() + 1023) / 1024);
            TextBuilder.pushNumber((int)(App.startMemory + 1023L) / 1024);
            TextBuilder.pushNumber((App.freeMemory() + 1023) / 1024);
            TextBuilder.pushNumber((App.heapSize() + 1023) / 1024);
            TextBuilder.pushNumber((App.imageMemory() + 1023) / 1024);
            TextBuilder.pushNumber(((int)App.peakMemory + 1023) / 1024);
            TextBuilder.pushNumber((Options.cacheSize + 1023) / 1024);
            TextBuilder.pushNumber(0);
            TextBuilder.pushNumber(0);
            TextBuilder.pushNumber(0);
            text.setLength(0);
            text.appendNumber((Options.poolUsed + 1023) / 1024);
            text.appendChar('/');
            text.appendNumber((Options.poolSize + 1023) / 1024);
            TextBuilder.pushArg(text);
            TextBuilder.pushNumber(App.frameRate);
            addMenuItemsFromTable(menu, 0, -1);
            items[1].valueId = TextBuilder.idOf((short)3, (short)222);
            items[2].valueId = TextBuilder.idOf((short)3, (short)223);
            items[3].valueId = TextBuilder.idOf((short)3, (short)224);
            items[4].valueId = TextBuilder.idOf((short)3, (short)225);
            items[5].valueId = TextBuilder.idOf((short)3, (short)226);
            items[6].valueId = TextBuilder.idOf((short)3, (short)227);
            items[7].valueId = TextBuilder.idOf((short)3, (short)228);
            items[8].valueId = TextBuilder.idOf((short)3, (short)229);
            items[9].valueId = TextBuilder.idOf((short)3, (short)230);
            items[10].valueId = TextBuilder.idOf((short)3, (short)231);
            items[11].valueId = TextBuilder.idOf((short)3, (short)232);
            items[12].valueId = TextBuilder.idOf((short)3, (short)233);
            break;
         case 71: {
            TextBuilder extraText = null;
            // Entries of category 6, group 1, the group case 73 uses for its rows, may carry extra
            // text, shown after a second separator.
            if(currentEntry != null && currentEntry.category == 6 && currentEntry.group == 1) {
               extraText = Catalog.loadExtra(currentEntry.index);
            }

            TextBuilder.clearArgs();
            menuLayout = 7;
            // Header lines are centered with flag 8, and the body follows a separator row.
            addTextBlockItems(0, headerText, GameScreen.gameTextWidth);

            for(int slot = 0; slot < itemCount; ++slot) {
               items[slot].flags |= 8;
            }

            addMenuItem(emptyTextId, emptyTextId, 73);
            addTextBlockItems(itemCount, bodyText, GameScreen.gameTextWidth);
            if(extraText != null) {
               addMenuItem(emptyTextId, emptyTextId, 73);
               addTextBlockItems(itemCount, extraText, GameScreen.gameTextWidth);
               extraText.release();
            }

            // These builders came from beginItemDetail and are released here, so each build of
            // menu 71 needs beginItemDetail to run first.
            headerText.release();
            bodyText.release();
            break;
         }
         case 72: {
            // Table rows 0 to 2 come first, then items 16 and 17 under heading 108, an ammo row
            // when ammo 3 is at least 25 and weapon bit 2 is held, items 11 and 12 under heading
            // 5, table row 3, a trade row when trading is possible, the other table rows and the
            // coin row.
            addMenuItemsFromTable(menu, 0, 3);
            boolean firstEntry = true;

            for(int slot = 16; slot < 18; ++slot) {
               short value;
               if((value = Player.inventory[slot]) > 0) {
                  if(firstEntry) {
                     firstEntry = false;
                     // Heading rows use flag 73: filled with fillers, centered and skipped by the
                     // cursor.
                     addItem(TextBuilder.idOf((short)3, (short)108), emptyTextId, 73, 0, 0, emptyTextId);
                  }

                  text.setLength(0);
                  text.appendNumber(value);
                  MenuEntry entry = MenuEntry.find(6, 0, slot);
                  TextBuilder.pushArg(text);
                  // Flag 32 makes the select key open the detail page, action 24 opens the use
                  // prompt, param is the inventory slot and the value shows the pushed count.
                  addItem(TextBuilder.idOf((short)1, entry.nameId), currentCountIndex(), 32, 24, slot, TextBuilder.idOf((short)1, entry.descriptionId));
               }
            }

            if(Player.ammo[3] >= 25 && (Player.weaponMask & 4) != 0) {
               text.setLength(0);
               text.appendNumber(Player.ammo[3]);
               MenuEntry entry = MenuEntry.find(6, 2, 3);
               TextBuilder.pushArg(text);
               // The ammo row uses param 22, which beginItemDetail maps to entry 3 of group 2.
               addItem(TextBuilder.idOf((short)1, entry.nameId), currentCountIndex(), 32, 24, 22, TextBuilder.idOf((short)1, entry.descriptionId));
            }

            firstEntry = true;

            for(int slot = 11; slot < 13; ++slot) {
               short value;
               if((value = Player.inventory[slot]) > 0) {
                  if(firstEntry) {
                     firstEntry = false;
                     addItem(TextBuilder.idOf((short)3, (short)5), emptyTextId, 73, 0, 0, emptyTextId);
                  }

                  text.setLength(0);
                  text.appendNumber(value);
                  MenuEntry entry = MenuEntry.find(6, 0, slot);
                  TextBuilder.pushArg(text);
                  addItem(TextBuilder.idOf((short)1, entry.nameId), currentCountIndex(), 32, 24, slot, TextBuilder.idOf((short)1, entry.descriptionId));
               }
            }

            addMenuItemsFromTable(menu, 3, 1);
            if(Player.canTrade()) {
               addItem(TextBuilder.idOf((short)3, (short)163), emptyTextId, 0, 1, 75, TextBuilder.idOf((short)3, (short)164));
            }

            addMenuItemsFromTable(menu, 4, -1);
            text.setLength(0);
            text.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text);
            MenuEntry coinEntry = MenuEntry.find(6, 0, 24);
            // The coin row runs action 16, which opens its detail page.
            addItem(TextBuilder.idOf((short)1, coinEntry.nameId), currentCountIndex(), 32, 16, 24, TextBuilder.idOf((short)1, coinEntry.descriptionId));
            // The saved position is restored after all rows exist; the check after the switch
            // moves the cursor if it now lies past the end or on a skipped row.
            restoreCursor(4);
            break;
         }
         case 73:
            addMenuItemsFromTable(menu, 0, -1);
            // The cursor is restored before the rows are added; the check after the switch
            // corrects it if the list got shorter.
            restoreCursor(1);

            for(int slot = 0; slot < 15; ++slot) {
               if((Player.weaponMask & 1 << slot) != 0) {
                  // While weapon 14 is equipped every other weapon row is greyed; the equipped one
                  // gets flag 1024, which paint draws as a marker before its name.
                  int flags = Player.stats.weapon == 14 && slot != 14?4:0;
                  MenuEntry entry = MenuEntry.find(6, 1, slot);
                  if(Player.stats.weapon == slot) {
                     flags |= 1024;
                  }

                  // weaponData holds 9 values per weapon; value 4 indexes Player.ammo, and 0 there
                  // gives a filler instead of a count.
                  int index = slot * 9;
                  text.setLength(0);
                  if(Catalog.weaponData[index + 4] != 0) {
                     text.appendNumber(Player.ammo[Catalog.weaponData[index + 4]]);
                  } else {
                     text.appendChar('\u0080');
                  }

                  TextBuilder.pushArg(text);
                  // Action 18 equips the weapon in param.
                  addItem(TextBuilder.idOf((short)1, entry.nameId), currentCountIndex(), flags | 32, 18, slot, TextBuilder.idOf((short)1, entry.descriptionId));
               }
            }
            break;
         case 75: {
            addMenuItemsFromTable(menu, 0, -1);
            restoreCursor(2);
            boolean hasItems = false;

            for(int slot = 0; slot < 11; ++slot) {
               short value;
               if((value = Player.inventory[slot]) > 0) {
                  hasItems = true;
                  text.setLength(0);
                  text.appendNumber(value);
                  MenuEntry entry2 = MenuEntry.find(6, 0, slot);
                  TextBuilder.pushArg(text);
                  addItem(TextBuilder.idOf((short)1, entry2.nameId), currentCountIndex(), 32, 24, slot, TextBuilder.idOf((short)1, entry2.descriptionId));
               }
            }

            // An empty list gets text 1 as a centered, unselectable row.
            if(!hasItems) {
               addItem(TextBuilder.idOf((short)3, (short)1), emptyTextId, 9, 0, 0, emptyTextId);
            }
            break;
         }
         case 77: {
            menuLayout = 6;
            scrollTop = 0;
            // The item's name is pushed as the argument of text 168; OK runs action 20 when the
            // prompt was opened from menu 75 and 21 otherwise, and the cursor starts on OK.
            MenuEntry itemEntry = MenuEntry.find(6, 0, selectedId);
            text.setLength(0);
            TextBuilder.load((short)1, itemEntry.nameId, text);
            TextBuilder.pushArg(text);
            if(peekMenu() == 75) {
               addTextItem((short)168, 1, 20, selectedId);
            } else {
               addTextItem((short)168, 1, 21, selectedId);
            }
            break;
         }
         case 83:
            // After the first table row comes a coin line: the coin count is pushed before
            // template 194 of bank 0 is loaded, and the loaded line is then pushed alone as the
            // row's argument. Menus 84 to 87 build the same line.
            addMenuItemsFromTable(menu, 0, 1);
            TextBuilder.clearArgs();
            text.setLength(0);
            text.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text);
            text.setLength(0);
            TextBuilder.load((short)0, (short)194, text);
            TextBuilder.clearArgs();
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            addMenuItemsFromTable(menu, 1, -1);
            break;
         case 84:
            addMenuItemsFromTable(menu, 0, 1);
            TextBuilder.clearArgs();
            text.setLength(0);
            text.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text);
            text.setLength(0);
            TextBuilder.load((short)0, (short)194, text);
            TextBuilder.clearArgs();
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            addMenuItemsFromTable(menu, 1, -1);

            // Each unlocked upgrade gets a row with action 28 and its getLevelValue as value.
            for(int slot = 0; slot < 11; ++slot) {
               if(Upgrades.isUnlocked(slot)) {
                  text.setLength(0);
                  text.appendNumber(Upgrades.getLevelValue(slot));
                  MenuEntry entry = MenuEntry.find(6, 0, slot);
                  TextBuilder.pushArg(text);
                  addItem(TextBuilder.idOf((short)1, entry.nameId), currentCountIndex(), 32, 28, slot, TextBuilder.idOf((short)1, entry.descriptionId));
               }
            }
            break;
         case 85: {
            addMenuItemsFromTable(menu, 0, 1);
            TextBuilder.clearArgs();
            text.setLength(0);
            text.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text);
            text.setLength(0);
            TextBuilder.load((short)0, (short)194, text);
            TextBuilder.clearArgs();
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            addMenuItemsFromTable(menu, 1, -1);
            TextBuilder priceText = text;
            // The bundle rows depend on the level: levels 1 to 3 use tier 0, levels 7 to 9 tier 2,
            // and every other level, 0 included, tier 1.
            int levelNo = GameScreen.level;
            int tier = 1;
            if(levelNo >= 1 && levelNo <= 3) {
               tier = 0;
            } else if(levelNo >= 7 && levelNo <= 9) {
               tier = 2;
            }

            // Each bundle row passes its own label id as param, so action 28 stores a text id in
            // selectedId; all rows share the one pushed value from getMaxValue.
            if(tier == 0) {
               priceText.setLength(0);
               priceText.appendNumber(Upgrades.getMaxValue());
               MenuEntry bundleEntry = MenuEntry.find(6, 0, 16);
               TextBuilder.pushArg(priceText);
               addItem(TextBuilder.idOf((short)3, (short)340), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)340), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)341), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)341), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)342), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)342), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)343), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)343), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)344), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)344), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)345), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)345), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)346), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)346), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)347), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)347), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)348), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)348), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)349), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)349), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)350), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)350), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)351), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)351), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
            } else if(tier == 1) {
               priceText.setLength(0);
               priceText.appendNumber(Upgrades.getMaxValue());
               MenuEntry bundleEntry = MenuEntry.find(6, 0, 16);
               TextBuilder.pushArg(priceText);
               addItem(TextBuilder.idOf((short)3, (short)352), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)352), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)353), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)353), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)354), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)354), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)355), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)355), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)356), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)356), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)357), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)357), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)358), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)358), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)359), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)359), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)360), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)360), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)361), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)361), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)350), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)350), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)351), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)351), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
            } else {
               priceText.setLength(0);
               priceText.appendNumber(Upgrades.getMaxValue());
               MenuEntry bundleEntry = MenuEntry.find(6, 0, 16);
               TextBuilder.pushArg(priceText);
               addItem(TextBuilder.idOf((short)3, (short)362), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)362), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)363), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)363), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)364), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)364), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)365), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)365), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)366), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)366), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)367), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)367), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)368), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)368), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)369), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)369), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)370), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)370), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)371), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)371), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)372), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)372), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
               addItem(TextBuilder.idOf((short)3, (short)351), currentCountIndex(), 0, 28, TextBuilder.idOf((short)3, (short)351), TextBuilder.idOf((short)1, bundleEntry.descriptionId));
            }
            break;
         }
         case 86: {
            // Ids 0 to 10 are upgrade slots priced by getLevelValue and bought through action 29;
            // any other id came from a bundle row, so it is the bundle's label id, priced by
            // getMaxValue and bought through action 30.
            boolean isItem = false;
            if(selectedId >= 0 && selectedId < 11) {
               isItem = true;
            }

            MenuEntry entry;
            int unitPrice;
            int nameId;
            int buyAction;
            if(isItem) {
               entry = MenuEntry.find(6, 0, selectedId);
               unitPrice = Upgrades.getLevelValue(selectedId);
               nameId = TextBuilder.idOf((short)1, entry.nameId);
               buyAction = 29;
            } else {
               entry = MenuEntry.find(6, 0, 16);
               unitPrice = Upgrades.getMaxValue();
               nameId = selectedId;
               buyAction = 30;
            }

            // handleKeyPress and action 30 read the unit price from here.
            Upgrades.unitPrice = unitPrice;
            addMenuItemsFromTable(menu, 0, 1);
            TextBuilder text1 = TextBuilder.obtain();
            TextBuilder.clearArgs();
            text1.setLength(0);
            text1.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text1);
            text1.setLength(0);
            TextBuilder.load((short)0, (short)194, text1);
            // text3 becomes template 332 with the name and the unit count, and text becomes
            // template 333 with the total, unit price times count: 50 times 3 gives 150.
            TextBuilder text3 = TextBuilder.obtain();
            TextBuilder.clearArgs();
            text3.setLength(0);
            TextBuilder.loadById(nameId, text3);
            TextBuilder.pushArg(text3);
            text3.setLength(0);
            text3.appendNumber(Upgrades.unitCount);
            TextBuilder.pushArg(text3);
            text3.setLength(0);
            TextBuilder.load((short)3, (short)332, text3);
            TextBuilder.clearArgs();
            text.setLength(0);
            text.appendNumber(unitPrice * Upgrades.unitCount);
            TextBuilder.pushArg(text);
            text.setLength(0);
            TextBuilder.load((short)3, (short)333, text);
            // The final arguments are the coin line, then the quantity line for the buy row, then
            // the total; each row takes the placeholder of the argument pushed just before it.
            TextBuilder.clearArgs();
            TextBuilder.pushArg(text1);
            text1.release();
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            addMenuItemsFromTable(menu, 1, -1);
            TextBuilder.pushArg(text3);
            text3.release();
            addItem(currentCountIndex(), emptyTextId, 0, buyAction, selectedId, TextBuilder.idOf((short)1, entry.descriptionId));
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 1);
            addMenuItem(emptyTextId, emptyTextId, 9);
            addMenuItem(TextBuilder.idOf((short)3, (short)328), emptyTextId, 9);
            addMenuItem(TextBuilder.idOf((short)3, (short)329), emptyTextId, 9);
            addMenuItem(TextBuilder.idOf((short)3, (short)330), emptyTextId, 9);
            addMenuItem(TextBuilder.idOf((short)3, (short)331), emptyTextId, 9);
            break;
         }
         case 87: {
            // Same text as menu 86, but the quantity row is not selectable and the last button
            // goes back through action 2. Menu 86 switches here without pushing, so back returns
            // to the menu below 86.
            boolean isItem = false;
            if(selectedId >= 0 && selectedId < 11) {
               isItem = true;
            }

            MenuEntry entry;
            int unitPrice;
            int nameId;
            if(isItem) {
               entry = MenuEntry.find(6, 0, selectedId);
               unitPrice = Upgrades.getLevelValue(selectedId);
               nameId = TextBuilder.idOf((short)1, entry.nameId);
            } else {
               entry = MenuEntry.find(6, 0, 16);
               unitPrice = Upgrades.getMaxValue();
               nameId = selectedId;
            }

            addMenuItemsFromTable(menu, 0, 1);
            TextBuilder text4 = TextBuilder.obtain();
            TextBuilder.clearArgs();
            text4.setLength(0);
            text4.appendNumber(Player.inventory[24]);
            TextBuilder.pushArg(text4);
            text4.setLength(0);
            TextBuilder.load((short)0, (short)194, text4);
            TextBuilder text5 = TextBuilder.obtain();
            TextBuilder.clearArgs();
            text5.setLength(0);
            TextBuilder.loadById(nameId, text5);
            TextBuilder.pushArg(text5);
            text5.setLength(0);
            text5.appendNumber(Upgrades.unitCount);
            TextBuilder.pushArg(text5);
            text5.setLength(0);
            TextBuilder.load((short)3, (short)332, text5);
            TextBuilder.clearArgs();
            text.setLength(0);
            text.appendNumber(unitPrice * Upgrades.unitCount);
            TextBuilder.pushArg(text);
            text.setLength(0);
            TextBuilder.load((short)3, (short)333, text);
            TextBuilder.clearArgs();
            TextBuilder.pushArg(text4);
            text4.release();
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            addMenuItemsFromTable(menu, 1, -1);
            TextBuilder.pushArg(text5);
            text5.release();
            addMenuItem(currentCountIndex(), emptyTextId, 1);
            TextBuilder.pushArg(text);
            addMenuItem(currentCountIndex(), emptyTextId, 1);
            addMenuItem(emptyTextId, emptyTextId, 9);
            addMenuItem(TextBuilder.idOf((short)3, (short)336), emptyTextId, 9);
            addItem(TextBuilder.idOf((short)0, (short)95), emptyTextId, 8, 2, 0, TextBuilder.idOf((short)1, entry.descriptionId));
            break;
         }
         case 88:
            TextBuilder.clearArgs();
            // Only row 0 is selectable, since every other row gets flag 1, and it runs action 28
            // with selectedId.
            menuLayout = 9;
            addTextBlockItems(0, headerText, GameScreen.gameTextWidth);

            for(int slot = 0; slot < itemCount; ++slot) {
               items[slot].flags |= 8;
            }

            addMenuItem(emptyTextId, emptyTextId, 72);
            addTextBlockItems(itemCount, bodyText, GameScreen.gameTextWidth);
            items[0].action = 28;
            items[0].param = selectedId;

            for(int slot = 1; slot < itemCount; ++slot) {
               items[slot].flags |= 1;
            }

            headerText.release();
            bodyText.release();
            break;
         default:
            // Any other menu takes all of its table rows.
            addMenuItemsFromTable(menu, 0, -1);
            break;
         }

         // After the build, a cursor past the end steps back and one on a skipped row steps
         // forward.
         text.release();
         if(cursor >= itemCount) {
            stepCursor(-1);
         } else if(menuItems[cursor].labelId == emptyTextId || (menuItems[cursor].flags & 32769) != 0) {
            stepCursor(1);
         }

         if(GameScreen.state != 1) {
            GameScreen.setState(1);
         }

      } else {
         // Menu 0 closes the menus; menuId is set to 0 after exitMenu.
         exitMenu();
         menuId = 0;
      }
   }

   /**
    * Draws the current menu: backdrop or game frame, an optional stats line, a scroll bar, the
    * visible rows from scrollTop, the pointer on the cursor row and the cursor row's description.
    * It also sets visibleRows, which the input handling relies on.
    */
   public static final void paint(DrawContext g) {
      int[] screenSize = GameScreen.screenRect;
      int[] origin = GameScreen.screenOrigin;
      int[] rect = cursorRect;
      int rowHeight = 12;
      TextBuilder text = TextBuilder.obtain();
      TextBuilder text1 = TextBuilder.obtain();
      // If the previous frame drew the pointer and nothing has reset dirtyFlag since, drawing is
      // clipped to the pointer area recorded then.
      if(dirtyFlag == flagSet) {
         g.setClip(rect[0], rect[1], rect[2], rect[3]);
      }

      MenuItem cursorItem;
      // Scroll bar and line-by-line drawing follow the cursor row's flag 256.
      int hasBar = ((cursorItem = menuItems[cursor]).flags & 256) != 0?1:0;
      boolean showPreview = false;
      // The description strip appears for a cursor row that has a description, except in menus 1
      // and 17.
      if(menuId != 1 && menuId != 17 && cursor < itemCount && cursorItem.descriptionId != emptyTextId) {
         showPreview = true;
      }

      int y = 1;
      int sidePanel = 0;
      boolean showStats = menuId >= 72 && menuId <= 82;
      // Menus from 29 up are drawn over the game: 83 to 88 get the shop header and 13-pixel rows,
      // the rest the game frame with a side panel. Lower menus clear the screen and draw the
      // backdrop.
      if(menuId >= 29) {
         if(menuId >= 83 && menuId <= 88) {
            Upgrades.paintHeader(g, menuId == 83 || menuId == 88);
            ++rowHeight;
         } else {
            GameScreen.drawFrame(g, showPreview, true, showStats, true, true);
            y = y + 8;
            sidePanel = 1;
         }
      } else {
         g.clearScreen(screenSize);
         if(backdropImage != null) {
            int height = backdropImage.getHeight();
            if(backdropImage == backgroundImage) {
               g.drawImage(backdropImage, screenSize[2] / 2, 20, 17);
            } else {
               g.drawImage(backdropImage, screenSize[2] / 2, screenSize[3] / 2, 3);
            }

            // Rows start below the backdrop's middle, and a backdrop shorter than the screen adds
            // half the spare height: height 100 on a 240-pixel screen with origin 0 gives y = 1 +
            // 54 + 70 = 125.
            y += height / 2 + 4 - origin[1];
            if(height < screenSize[3]) {
               y += (screenSize[3] - height) / 2;
            }
         }
      }

      // Fixed vertical offsets for menus 3, 19 and 25 and for layout 9.
      if(menuId == 3) {
         y -= 12;
      } else if(menuId == 19) {
         y += 15;
      } else if(menuId == 25) {
         y += 20;
      } else if(menuLayout == 9) {
         y += 13;
      }

      int avail = screenSize[3];
      int menuX;
      // Menus 72 to 82 show a line above the rows with stat 2 over 200 and stat 0 over stat 1,
      // taking one row of height.
      if(showStats) {
         text.setLength(0);
         text.appendChar('\u008b');
         text.appendNumber(Player.stats.get(2));
         text.appendString("/");
         text.appendNumber(200);
         text.appendString("   ");
         text.appendChar('\u008d');
         text.appendNumber(Player.stats.get(0));
         text.appendString("/");
         text.appendNumber(Player.stats.get(1));
         g.drawText(text, GameScreen.centerX, y - 4, 1);
         avail -= rowHeight;
         y += rowHeight;
      }

      // menuX is the left edge of the rows. Layout 5 without side panel also moves to the top, and
      // layout 6 centers the rows vertically: 8 rows of 12 on a 240-pixel screen start at 72.
      // Unlisted layouts without side panel start at mid-screen.
      if(menuLayout == 2) {
         menuX = 90;
      } else if(menuLayout == 1) {
         menuX = 0;
      } else if(menuLayout == 5 && sidePanel == 0) {
         menuX = 1;
         y = -origin[1] + 1;
      } else if(menuLayout == 7) {
         menuX = 0;
      } else if(menuLayout == 6) {
         menuX = 0;
         y = (GameScreen.screenRect[3] - itemCount * rowHeight) / 2;
      } else if(menuLayout == 8) {
         menuX = 13;
      } else if(menuLayout == 4) {
         menuX = 0;
      } else if(menuLayout == 9) {
         menuX = 0;
      } else if(sidePanel != 0) {
         menuX = 0;
      } else {
         menuX = screenSize[2] / 2;
      }

      // The description strip reserves four rows and the side panel one; 240 pixels with a strip
      // and 12-pixel rows leave 192 / 12 = 16 rows.
      if(showPreview) {
         avail -= rowHeight << 2;
      } else if(sidePanel != 0) {
         avail -= rowHeight;
      }

      visibleRows = avail / rowHeight;
      // A scrolled text row takes its bar from item 0's packed line fields; otherwise a bar
      // appears only when the rows overflow, 10 pixels further left in layout 9.
      if(hasBar != 0) {
         int packed = menuItems[0].param;
         int firstLine = packed >> 20 & 63;
         GameScreen.drawScrollBar(g, screenSize[2], y, visibleRows * rowHeight, firstLine, firstLine + visibleRows, packed >> 26 & 63, visibleRows);
      } else if(visibleRows > 0 && itemCount > visibleRows) {
         GameScreen.drawScrollBar(g, menuLayout == 9?screenSize[2] - 10:screenSize[2], y, visibleRows * rowHeight, scrollTop, scrollTop + visibleRows, itemCount, visibleRows);
      }

      MenuItem[] items = menuItems;
      int idx = scrollTop;

      while(idx < itemCount) {
         MenuItem item = items[idx];
         int textRight = screenSize[2] - 2;
         if(sidePanel != 0) {
            textRight = screenSize[2] - 12;
         }

         // Rows with flag 32768 are hidden and skipped without using any height.
         if((item.flags & 32768) != 0) {
            ++idx;
         } else {
            // A blank row draws nothing but still takes a row's height below.
            if(item.labelId != emptyTextId || (item.flags & 64) != 0) {
               text.setLength(0);
               if((item.flags & 1024) != 0) {
                  text.appendChar('\u0087');
                  text.appendString(" ");
               }

               TextBuilder.format(item.labelId, text);
               // Labels are upper-cased unless flag 2 is set or the cursor row scrolls text.
               if((item.flags & 2) == 0 && hasBar == 0) {
                  text.toUpperCase();
               }

               int valueX;
               // Flag 64 pads the label with fillers to (screen width - menuX) / 7 columns, one
               // less when a scroll bar shows, 4 less in layout 9 and 3 less with the side panel;
               // a width of 176 with menuX 0 gives 25.
               if((item.flags & 64) != 0) {
                  int padWidth = (screenSize[2] - menuX) / 7;
                  if(visibleRows > 0 && itemCount > visibleRows && sidePanel == 0) {
                     --padWidth;
                  }

                  if(menuLayout == 9) {
                     padWidth -= 4;
                  } else if(sidePanel != 0) {
                     padWidth -= 3;
                  }

                  drawCenteredText(text, padWidth);
               }

               // Flag 8 centers the label, 7 pixels further left when a scroll bar shows; other
               // rows start at a layout-dependent left edge and draw their value right-aligned.
               if((item.flags & 8) != 0) {
                  int halfWidth = text.width() >> 1;
                  if(visibleRows > 0 && itemCount > visibleRows && sidePanel == 0) {
                     valueX = GameScreen.centerX + (menuX >> 1) - 7 - halfWidth;
                  } else {
                     valueX = GameScreen.centerX + (menuX >> 1) - halfWidth;
                  }
               } else {
                  if(menuLayout == 9) {
                     valueX = 9;
                  } else if(sidePanel != 0) {
                     valueX = 12;
                  } else {
                     valueX = menuX - origin[0];
                  }

                  if(item.valueId != emptyTextId) {
                     if(visibleRows > 0 && itemCount > visibleRows && sidePanel == 0) {
                        // The value keeps clear of the scroll bar and of layout 9's inset.
                        textRight -= 7;
                     }

                     if(menuLayout == 9) {
                        textRight -= 9;
                     }

                     text1.setLength(0);
                     TextBuilder.format(item.valueId, text1);
                     if((item.flags & 2) == 0) {
                        text1.toUpperCase();
                     }

                     g.drawText(text1, textRight - 2, y, 24);
                  }
               }

               // The pointer is drawn on the cursor row except in layouts 5 and 7 and menus 86 to
               // 88. Its x steps through four cursorOffsets, moving on every 100 ticks; its 16 by
               // 16 area is kept in cursorRect for clipped repaints, and the label moves 4 pixels
               // right.
               if(menuLayout != 5 && menuLayout != 7 && menuId != 87 && menuId != 88 && menuId != 86 && idx == cursor) {
                  int pointerX = valueX + GameScreen.cursorOffsets[App.tickTime / 100 % 4];
                  dirtyFlag = flagSet;
                  rect[0] = origin[0] + valueX - 8;
                  rect[1] = origin[1] + y + rowHeight / 2 - 8;
                  rect[2] = 16;
                  rect[3] = 16;
                  g.drawPointer(pointerX, y, 8);
                  valueX += 4;
               }

               // A scrolled text row draws only the range from its start offset with its visible
               // length, one line per rowHeight.
               if(hasBar != 0) {
                  g.drawTextLines(text, valueX, y, rowHeight, 0, item.param & 1023, item.param >> 10 & 1023);
               } else {
                  g.drawText(text, valueX, y, 0);
               }

               if((item.flags & 4) != 0) {
                  int length = text.length();
                  text.setLength(0);

                  for(int count = 0; count < length; ++count) {
                     text.appendChar('\u0089');
                  }

                  g.drawText(text, valueX, y, 0);
               }

               // Flags 16384 and 8192 draw the alert icon left of the label or right after its
               // end.
               if((item.flags & 16384) != 0) {
                  g.drawRegion(SpriteSheet.alertIcon, 0, 0, 12, 12, valueX - 17, y, 0, 5);
               }

               if((item.flags & 8192) != 0) {
                  int iconX = valueX + text.width();
                  g.drawRegion(SpriteSheet.alertIcon, 0, 0, 12, 12, iconX + 5, y, 0, 6);
               }
            }

            y += rowHeight;
            // Drawing stops after the last row that fits; with visibleRows 0 every remaining row
            // is drawn.
            if(visibleRows != 0 && idx == scrollTop + visibleRows - 1) {
               break;
            }

            ++idx;
         }
      }

      // The description is drawn below the rows, one row further down when the stats line is
      // shown.
      if(showPreview) {
         int previewX = menuX;
         int previewY = visibleRows * rowHeight;
         if(showStats) {
            previewY += rowHeight;
         }

         if(menuLayout == 9) {
            previewX += 9;
            previewY += 26;
         } else {
            previewX += 12;
            previewY += 18;
         }

         TextBuilder text2 = TextBuilder.obtain();
         cursorItem.describe(text2);
         g.drawText(text2, previewX, previewY, 0);
         text2.release();
      }

      if(dirtyFlag == flagSet) {
         g.restoreClip();
      }

      text.release();
      text1.release();
   }

   private static void addTextBlockItems(int first, TextBuilder text, int width) {
      int index = first;
      // Rows are written from index first, so the rows before it stay and itemCount ends just past
      // the last line written.
      itemCount = first;
      text.wrap(width);
      int start;
      int sep;
      // Each '|' ends a line, and every line becomes one row from the first index on. The caller
      // releases the builder.
      for(start = 0; (sep = text.indexOf('|', start)) >= 0; start = sep + 1) {
         TextBuilder.pushRange(text, start, sep);
         // Flag 2 keeps the wrapped lines in their own case.
         menuItems[index++].initFull(currentCountIndex(), emptyTextId, 2, 0, 0, emptyTextId);
      }

      // The text after the last '|' always becomes a row, even when empty, unlike in
      // addWrappedLines.
      TextBuilder.pushRange(text, start, text.length());
      menuItems[index++].initFull(currentCountIndex(), emptyTextId, 2, 0, 0, emptyTextId);
      itemCount = index;
   }

   /**
    * Leaves the menus. With pendingExit set it clears the flag and switches to state 20; otherwise
    * it sets tickTime and lastTick to the current time and switches to state 4 in trial mode or 3
    * otherwise.
    */
   public static void exitMenu() {
      itemCount = 0;
      if(pendingExit) {
         GameScreen.setState(20);
         pendingExit = false;
      } else {
         App.tickTime = App.lastTick = App.now();
         if(GameData.isTrialMode()) {
            GameScreen.setState(4);
         } else {
            GameScreen.setState(3);
         }

      }
   }

   /**
    * Enters a menu as a child of the current one by pushing the current menu and cursor first;
    * opening the menu already shown pushes nothing. From outside the menus menuId is 0, so 0 is
    * pushed, and popping it later calls switchMenu(0), which exits.
    */
   public static final void openMenu(int menu) {
      if(menu != menuId) {
         pushMenu(menuId, cursor);
      }

      // Menu 19 switches GameScreen to state 26 and opens App.midlet.service instead of building
      // rows; the current menu has still been pushed.
      if(menu == 19) {
         GameScreen.setState(26);
         App.midlet.service.open();
      } else {
         switchMenu(menu);
      }
   }

   /**
    * Routes one key press: digit keys feed keyBuffer first, then the action code moves the cursor,
    * scrolls, selects or goes back.
    */
   public static final void handleKeyPress(int key, int action) {
      boolean handled;
      // Numeric key sequences trigger debug actions.
      digitCodes: {
         if(key >= 48 && key <= 57) {
            // Codes 48 to 57 are the digits 0 to 9 and are added as decimal digits, so 1 then 2
            // makes 12. A mismatch does not clear the buffer; some of the codes below do, as do
            // switchMenu and confirmAction.
            if((keyBuffer = keyBuffer * 10 + (key - 48)) == 3666) {
               keyBuffer = 0;
               cursor = 0;
               scrollTop = 0;
               openMenu(65);
               handled = true;
               break digitCodes;
            }

            if(keyBuffer == 1666 && GameData.hasSavedGame()) {
               GameScreen.startLevel(GameScreen.level, true, false);
               handled = true;
               break digitCodes;
            }

            if(keyBuffer == 4332) {
               Player.unlockAll();
            } else if(keyBuffer == 3366) {
               keyBuffer = 0;
               if(menuId >= 29) {
                  GameScreen.showDebug(false);
               }
            }
         }

         // Codes that do not end the handling fall through to the action handling below.
         handled = false;
      }

      if(!handled) {
         // Action 1 moves up. In menu 86 it raises the quantity instead, only while the coins
         // cover the price times the new count: price 50, count 2 and 140 coins need 150, so
         // nothing changes.
         if(action == 1) {
            if(menuId == 86) {
               if(Player.inventory[24] >= Upgrades.unitPrice * (Upgrades.unitCount + 1)) {
                  ++Upgrades.unitCount;
                  switchMenu(86);
               }
            } else if(menuId != 19) {
               if((menuItems[cursor].flags & 256) != 0) {
                  moveItemCursor(cursor, -1, visibleRows);
               } else {
                  stepCursor(-1);
               }
            }
         } else if(action == 2) {
            // Action 2 moves down. In menu 86 it lowers the quantity, never below 1; rebuilding 86
            // with switchMenu keeps its cursor.
            if(menuId == 86) {
               if(Upgrades.unitCount > 1) {
                  --Upgrades.unitCount;
                  switchMenu(86);
               }
            } else if(menuId != 19) {
               activateCursor();
            }
         } else {
            int startCursor;
            int step;
            // Paging moves by up to visibleRows single steps; if a step wraps past the first row,
            // one step forward undoes it and paging stops. A scrolled text row pages by
            // visibleRows lines instead.
            if(action == 3) {
               if(menuId != 19) {
                  if((menuItems[cursor].flags & 256) != 0) {
                     moveItemCursor(cursor, -visibleRows, visibleRows);
                  } else {
                     startCursor = cursor;

                     for(step = 0; step < visibleRows && cursor != 0; ++step) {
                        stepCursor(-1);
                        if(cursor >= startCursor) {
                           stepCursor(1);
                           break;
                        }
                     }
                  }
               }
            } else if(action == 4) {
               if(menuId != 19) {
                  if((menuItems[cursor].flags & 256) != 0) {
                     moveItemCursor(cursor, visibleRows, visibleRows);
                  } else {
                     startCursor = cursor;

                     // Paging down mirrors this, stopping at the last row or after undoing a wrap.
                     for(step = 0; step < visibleRows && cursor != itemCount - 1; ++step) {
                        stepCursor(1);
                        if(cursor < startCursor) {
                           stepCursor(-1);
                           break;
                        }
                     }
                  }
               }
            } else if(action == 6) {
               confirmAction();
            } else {
               // Action 7 selects: menus 24 and 1 confirm, menu 71 with a pending exit leaves,
               // layouts 5 and 7 and menu 87 ignore it, rows with flag 32 open their detail page,
               // and other rows run their action when they have one.
               if(action == 7) {
                  if(menuId == 24 || menuId == 1) {
                     confirmAction();
                     return;
                  }

                  if(menuId == 71 && pendingExit) {
                     pendingExit = false;
                     exitMenu();
                     return;
                  }

                  if(menuId != 19) {
                     if(menuLayout == 5 || menuLayout == 7 || menuId == 87) {
                        return;
                     }

                     keyBuffer = 0;
                     if((menuItems[cursor].flags & 32) == 0) {
                        if(menuItems[cursor].action != 0) {
                           confirmAction();
                        }
                     } else {
                        beginItemDetail();
                     }
                  }
               } else if(action == 5) {
                  // Action 5 goes back, except that menu 83 calls Upgrades.resetRound instead.
                  if(menuId != 19) {
                     if(menuId == 83) {
                        Upgrades.resetRound();
                     } else {
                        handleSelect();
                     }
                  }
               } else if(action == 15 && menuId != 25) {
                  // Action 15 does nothing in menu 25; menu 3 opens menu 13, menus 1, 24, 26 and
                  // 27 confirm, and the others go back like action 5.
                  if(menuId == 3) {
                     openMenu(13);
                  } else if(menuId != 1 && menuId != 26 && menuId != 24) {
                     if(menuId == 27) {
                        confirmAction();
                     } else if(menuId != 19) {
                        if(menuId == 83) {
                           Upgrades.resetRound();
                        } else {
                           handleSelect();
                        }
                     }
                  } else {
                     confirmAction();
                  }
               }
            }
         }

      }
   }

   /**
    * Runs the action code of the cursor row; greyed rows (flag 4) do nothing. Menus 24 and 1 and
    * the read-only layouts are handled before the row's action is looked at.
    */
   private static void confirmAction() {
      int index = cursor;
      keyBuffer = 0;
      dirtyFlag = 0;
      MenuItem[] items = menuItems;
      if(cursor >= itemCount || (items[cursor].flags & 4) == 0) {
         int actionType = items[index].action;
         // Any confirm in menu 24 plays sound 10 and switches to state 15.
         if(menuId == 24) {
            Settings.stopSound();
            Settings.playSound(10, 1);
            GameScreen.setState(15);
            return;
         }

         if(menuId == 1) {
            // Menu 1 starts level lastKey while the level is unfinished and otherwise opens menu
            // 24.
            if(!GameScreen.levelFinished) {
               GameScreen.startLevel(lastKey, true, false);
               return;
            }

            openMenu(24);
         } else if(menuId != 19 && (menuLayout == 5 || menuLayout == 7)) {
            if(menuId == 71 && pendingExit) {
               exitMenu();
            } else {
               handleSelect();
            }

            return;
         }

         switch(actionType) {
         case 0:
            return;
         case 1:
            int target;
            // Action 1 opens the menu in param; before 75 or 73 opens, the cursor is saved in slot
            // 4, which menu 72 restores.
            if((target = items[cursor].param) == 75 || target == 73) {
               saveCursor(4);
            }

            openMenu(target);
            return;
         case 2:
            handleSelect();
            return;
         case 3:
            GameScreen.changeScreen(GameScreen.lastScreen());
            return;
         case 4:
            int value;
            // Action 4 shows screen 259 for param 1 and 131 otherwise.
            if(items[cursor].param == 1) {
               value = 259;
            } else {
               value = 131;
            }

            GameScreen.showScreen(value);
            return;
         case 5:
            GameScreen.quit(false);
            return;
         case 6:
            // Action 6: param 255 toggles sound, any other param turns it on when nonzero. Menu 25
            // then plays sound 7, resumes the MIDlet and switches to state 2; other menus update
            // the row's on/off text and play sound 10 in menu 17 or 14 elsewhere.
            if(items[cursor].param == 255) {
               Settings.setSoundOn(!Settings.isSoundOn());
            } else {
               Settings.setSoundOn(items[cursor].param != 0);
            }

            GameScreen.soundOn = Settings.isSoundOn();
            if(!Settings.isSoundOn()) {
               Settings.stopSound();
            }

            if(menuId == 25) {
               Settings.playSound(7, 1);
               GameScreen.redrawFlags |= 1;
               App.midlet.resume();
               GameScreen.setState(2);
            } else {
               items[index].valueId = boolStringId(Settings.isSoundOn());
               if(menuId == 17) {
                  Settings.playSound(10, 1);
               } else {
                  Settings.playSound(14, 0);
               }
            }
            break;
         case 7:
            // Action 7 opens menu 14 when a save exists, otherwise 16.
            if(GameData.hasSavedGame()) {
               openMenu(14);
            } else {
               openMenu(16);
            }
            break;
         case 8:
            App.midlet.quit();
            break;
         case 9:
            // Action 9 switches GameScreen to the state in param; state 15 with level not 0 also
            // plays sound 10.
            if((target = items[index].param) == 15 && GameScreen.level != 0) {
               Settings.playSound(10, 1);
            }

            GameScreen.setState(target);
            break;
         case 10:
            // Action 10 takes the difficulty from param and starts over with a full reset.
            GameData.difficulty = (byte)items[index].param;
            GameScreen.applyDifficulty();
            resetGame(true);
            return;
         case 11:
            exitMenu();
            return;
         case 12:
            GameScreen.changeScreen(2);
            // Action 12 changes to screen 2 and shows message 179 unless it came from menu 51.
            if(menuId != 51) {
               SpriteSheet.showMessageAt((short)3, (short)179);
            }
            break;
         case 13:
            GameScreen.showScreen(67);
            break;
         case 14:
            return;
         case 15:
            // Action 15 toggles vibration, calls vibrate with 500 when it was turned on, and
            // updates the row's text.
            Settings.setVibrationOn(!Settings.isVibrationOn());
            if(Settings.isVibrationOn()) {
               GameScreen.vibrate(0, 0, 500);
            }

            items[index].valueId = boolStringId(Settings.isVibrationOn());
            break;
         case 16:
            beginItemDetail();
            break;
         case 17:
            // Action 17 starts level param + 1 from entry point 0.
            GameData.entryPoint = 0;
            GameScreen.startLevel(1 + items[cursor].param, false, false);
            break;
         case 18:
            // Action 18 saves the cursor in slot 1; rows after index 1 equip their weapon and
            // leave the menus, while the first two rows do nothing more.
            saveCursor(1);
            if(index > 1) {
               Player.equipWeapon(items[cursor].param);
               exitMenu();
               return;
            }
            break;
         case 19:
            // Action 19 selects the language slot and goes back, so handleSelect sees the changed
            // slot when returning through menu 17 or 35.
            TextBuilder.selectSlot(items[index].param);
            handleSelect();
            return;
         case 20:
         case 21:
            // Actions 20 and 21 use selectedId. A pending game event closes the menus; otherwise
            // play stays paused and, still in state 1, a true result from useItem goes back while
            // a false one opens menu 82 for id 22, 80 for ids 11 and 12, 79 for 16 and 17, and 81
            // for the rest.
            boolean owned = Player.useItem(selectedId);
            if(GameData.pendingEvent != 0) {
               exitMenu();
            } else {
               GameData.setPaused(true);
               GameData.setSelection(-1);
               if(GameScreen.state == 1) {
                  if(owned) {
                     handleSelect();
                     return;
                  }

                  if(selectedId == 22) {
                     openMenu(82);
                     return;
                  }

                  if(selectedId < 16 || selectedId >= 18) {
                     if(selectedId >= 11 && selectedId < 13) {
                        openMenu(80);
                        return;
                     }

                     openMenu(81);
                     return;
                  }

                  openMenu(79);
                  return;
               }
               break;
            }
            break;
         case 22:
            resetGame(false);
            return;
         case 23:
            GameScreen.quit(false);
            break;
         case 24:
            // Action 24 keeps the list position, stores the row's param in selectedId and opens
            // the use prompt, menu 77.
            if(menuId == 75) {
               saveCursor(2);
            } else if(menuId == 72) {
               saveCursor(4);
            }

            selectedId = items[cursor].param;
            openMenu(77);
            return;
         case 25:
            GameScreen.showScreen(7);
            break;
         case 26:
            // Action 26 drops one extra stack entry, so the back that follows returns two levels.
            popMenu(poppedCursor);
            handleSelect();
            return;
         case 27:
            if(items[index].param == 2) {
               Settings.stopSound();
               Hints.startRandomGame();
            } else if(items[index].param == 0) {
               Settings.stopSound();
               MastermindGame.startNewGame();
            } else if(items[index].param == 4) {
               Settings.stopSound();
               Upgrades.reset();
            }
            break;
         case 28:
            // Action 28 picks a shop entry with quantity 1. From menu 88 it replaces 88 with 86
            // without pushing, so back from 86 skips the detail page.
            selectedId = items[cursor].param;
            if(menuId == 88) {
               Upgrades.unitCount = 1;
               switchMenu(86);
               return;
            }

            Upgrades.unitCount = 1;
            openMenu(86);
            return;
         case 29:
            // Action 29 buys through Upgrades.spendCoins; on failure the screen is swapped for
            // menu 87 in place.
            if(Upgrades.spendCoins(selectedId)) {
               handleSelect();
               return;
            }

            switchMenu(87);
            return;
         case 30:
            // Action 30 buys bundles: 3 units at a price of 40 need 120 coins, and each unit
            // subtracts getMaxValue and gives one item 16.
            if(Player.inventory[24] < Upgrades.unitPrice * Upgrades.unitCount) {
               switchMenu(87);
               return;
            }

            for(int count = 0; count < Upgrades.unitCount; ++count) {
               Player.inventory[24] -= Upgrades.getMaxValue();
               Player.giveItem(0, 16, 1, false);
            }

            handleSelect();
            return;
         case 33:
            // Action 33 calls Player.respawn and leaves the menus.
            Player.respawn(false);
            exitMenu();
            break;
         case 102:
            Player.unlockAll();
            break;
         case 103:
            GameData.teleport(0, 0, 32, 32);
            break;
         case 104:
            // From here most actions flip a switch and rebuild menu 65; the menu id is unchanged,
            // so the cursor stays on the toggled row.
            Player.invincible = !Player.invincible;
            switchMenu(65);
            break;
         case 105:
            GameData.debugPaths = !GameData.debugPaths;
            switchMenu(65);
            break;
         case 106:
            Player.freeCamera = !Player.freeCamera;
            GameData.applySettings();
            switchMenu(65);
            break;
         case 107:
            Player.infiniteAmmo = !Player.infiniteAmmo;
            switchMenu(65);
            break;
         case 108:
            GameScreen.showFps = !GameScreen.showFps;
            switchMenu(65);
            break;
         case 109:
            // The font size goes up by one and wraps from 15 back to 2.
            if((target = GameScreen.fontSize + 1) > 15) {
               target = 2;
            }

            GameScreen.setFontSize(target);
            GameData.applySettings();
            switchMenu(65);
            return;
         case 110:
            GameScreen.showGrid = !GameScreen.showGrid;
            switchMenu(65);
            break;
         case 111:
            Options.drawShadows = !Options.drawShadows;
            switchMenu(65);
            break;
         case 112:
            Options.drawParticles = !Options.drawParticles;
            switchMenu(65);
            break;
         case 114:
            Options.drawSky = !Options.drawSky;
            switchMenu(65);
            break;
         case 115:
            Options.drawWater = !Options.drawWater;
            switchMenu(65);
            break;
         case 116:
            Options.drawEffects = !Options.drawEffects;
            switchMenu(65);
            break;
         case 117:
            GameScreen.showHitboxes = !GameScreen.showHitboxes;
            switchMenu(65);
            break;
         case 118:
            Options.drawHud = !Options.drawHud;
            switchMenu(65);
            break;
         case 119:
            Options.drawFog = !Options.drawFog;
            switchMenu(65);
            break;
         case 120:
            switchMenu(65);
            return;
         case 121:
            // The layer mask cycles 63, 31, 15, 7, 3, 1, 0 and back to 63.
            if(Options.layerMask == 0) {
               Options.layerMask = 63;
            } else {
               Options.layerMask >>= 1;
            }

            switchMenu(65);
            return;
         case 122:
            Player.skipLevel(GameScreen.level);
            break;
         case 123:
            Catalog.showIds = !Catalog.showIds;
            switchMenu(65);
            break;
         case 124:
            GameScreen.showNotice((short)3, (short)324, (byte)-1);
            exitMenu();
            return;
         case 125:
            switch(items[cursor].param + 314) {
            case 314:
               int spin = 0;

               while(spin >= 0) {
                  ++spin;
                  if(spin < 0) {
                     spin = 0;
                  }

                  try {
                     Thread.sleep(5000L);
                  } catch (Exception e) {
                     ;
                  }
               }
               return;
            case 315:
               int[] counter = new int[1];
               App.tickTime += incrementCounter(counter);
               break;
            case 316:
               Thread worker;
               (worker = new Thread(new MenuScreen())).start();

               try {
                  Thread.sleep(5000L);
                  worker.join();
               } catch (Exception e) {
                  ;
               }
            default:
               return;
            }
            break;
         case 126:
            GameData.debugTriggers = !GameData.debugTriggers;
            switchMenu(65);
            break;
         case 127:
            GameScreen.showMemory = !GameScreen.showMemory;
            switchMenu(65);
            break;
         default:
            // Unknown action codes are reported together with the code.
            App.reportError(new Exception("Unhandled Menu Action"), items[cursor].action);
         }

      }
   }

   public MenuScreen() {
   }

   private static int incrementCounter(int[] counter) {
      while(true) {
         ++counter[0];
         if(counter[0] <= 0) {
            return counter[0];
         }

         counter[0] = 0;
      }
   }

   public final void run() {
      int done = 0;

      while(done == 0) {
         done = (new int[4])[8] / 4;

         try {
            Thread.sleep(5000L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Frees loaded resources, images and sound before starting again. A full reset zeroes progress
    * and counters and switches to state 22; otherwise it returns to the last screen.
    */
   private static final void resetGame(boolean full) {
      App.unloadResources();
      // Both image fields are cleared so paint does not draw a backdrop after App.unloadImages.
      backdropImage = null;
      backgroundImage = null;
      App.unloadImages();
      Settings.stopSound();
      System.gc();
      if(full) {
         GameScreen.showMessage((short)-1, (short)-1);
         GameData.reset(true);
         GameData.playTime = 0;
         GameData.moves = 0;
         GameScreen.continues = 0;
         GameScreen.level = 0;
         GameScreen.checkpoint = 0;
         Player.resetProgress();
         Player.bonus = 0;
         Player.itemsCollected = 0;
         Player.enemiesKilled = 0;
         Player.damageTaken = 0;
         Player.distance = 0;
         Player.jumps = 0;
         Player.restarts = 0;
         GameScreen.resetState();
         GameScreen.setState(22);
      } else {
         GameScreen.changeScreen(GameScreen.lastScreen());
      }

   }

   /**
    * Adds a bank 3 text as rows followed by OK and cancel buttons, where cancel goes back through
    * action 2; focus 1 puts the cursor on OK, any other value on cancel.
    */
   private static final void addTextItem(short textId, int focus, int okAction, int okParam) {
      TextBuilder text = TextBuilder.obtain();
      TextBuilder.load((short)3, textId, text);
      addTextBlock(text, focus, okAction, okParam, 2, 0);
      text.release();
   }

   /**
    * Like addTextItem, but with a chosen cancel action and the cursor always starting on OK.
    */
   private static final void addTextItemIndexed(short textId, int focus, int okAction, int okParam, int cancelAction) {
      TextBuilder text = TextBuilder.obtain();
      TextBuilder.load((short)3, textId, text);
      addTextBlock(text, 1, okAction, okParam, cancelAction, 0);
      text.release();
   }

   /**
    * Adds the text rows, a blank row, then two buttons. The first button uses okAction with
    * okParam; the second uses cancelAction with param 0.
    */
   private static final void addTextBlock(TextBuilder text, int focus, int okAction, int okParam, int cancelAction, int spare) {
      TextBuilder.clearArgs();
      // Lines break at '\n' or '|', and each line becomes a centered, unselectable row (flags 9):
      // "ab|c\nd" gives "ab", "c" and "d".
      if(text.indexOf('\n', 0) >= 0 || text.indexOf('|', 0) >= 0) {
         int start = 0;

         int nl;
         int bar;
         while((((nl = text.indexOf('\n', start)) >= 0?1:0) | ((bar = text.indexOf('|', start)) >= 0?1:0)) != 0) {
            // When both are found the nearer one ends the line; a missing one (-1) is never used.
            if((nl <= bar || bar == -1) && nl != -1) {
               bar = nl;
            }

            TextBuilder.pushRange(text, start, bar);
            addMenuItem(currentCountIndex(), emptyTextId, 9);
            start = bar + 1;
         }

         TextBuilder.pushRange(text, start, text.length());
         addMenuItem(currentCountIndex(), emptyTextId, 9);
      } else {
         TextBuilder.pushArg(text);
         addMenuItem(currentCountIndex(), emptyTextId, 9);
      }

      addMenuItem(emptyTextId, emptyTextId, 9);
      addItem(TextBuilder.idOf((short)3, (short)181), emptyTextId, 8, okAction, okParam, emptyTextId);
      addItem(TextBuilder.idOf((short)3, (short)182), emptyTextId, 8, cancelAction, 0, emptyTextId);
      // The buttons are the last two rows, so focus 1 selects OK at itemCount - 2 and any other
      // value cancel at itemCount - 1.
      if(focus == 1) {
         cursor = itemCount - 2;
      } else {
         cursor = itemCount - 1;
      }

   }

   /**
    * Loads one page of bank 2, unloading the bank right after, and wraps it to the in-game text
    * width for menus from 29 up or the menu width below that; the page starts at its top.
    */
   private static void showInfoPage(short pageId) {
      scrollTop = 0;
      cursor = 0;
      TextBuilder text = TextBuilder.obtain();
      TextBuilder.loadBank(2);
      TextBuilder.load((short)2, pageId, text);
      TextBuilder.unloadBank(2);
      text.wrap(menuId >= 29?GameScreen.gameTextWidth:GameScreen.menuTextWidth);
      addWrappedLines(text, 0);
      text.release();
   }

   // Lines starting with '#' are added as centered headings.
   private static final void addWrappedLines(TextBuilder text, int extra) {
      // Rows get flag 2 plus extra, and headings get flag 74 (64, 8 and 2), which pads them with
      // fillers and centers them. An empty line is never a heading, and an empty line after the
      // last '|' adds no row.
      int start;
      int sep;
      for(start = 0; (sep = text.indexOf('|', start)) >= 0; start = sep + 1) {
         if(sep > start && text.charAt(start) == 35) {
            TextBuilder.pushRange(text, start + 1, sep);
            addMenuItem(currentCountIndex(), emptyTextId, 74 | extra);
         } else {
            TextBuilder.pushRange(text, start, sep);
            addMenuItem(currentCountIndex(), emptyTextId, 2 | extra);
         }
      }

      int len = text.length();
      if(start < len) {
         // A heading on the last line drops its '#' as well.
         if(text.charAt(start) == 35) {
            TextBuilder.pushRange(text, start + 1, len);
            addMenuItem(currentCountIndex(), emptyTextId, 74 | extra);
         } else {
            TextBuilder.pushRange(text, start, text.length());
            addMenuItem(currentCountIndex(), emptyTextId, 2 | extra);
         }
      }

   }

   /**
    * Replaces the contents of text with current/max, so 5 and 10 give "5/10"; a '-' is appended
    * before each negative number.
    */
   private static void formatRatio(int current, int max, TextBuilder text) {
      text.setLength(0);
      if(current < 0) {
         text.appendChar('-');
      }

      text.appendNumber(current);
      text.appendString("/");
      if(max < 0) {
         text.appendChar('-');
      }

      text.appendNumber(max);
   }

   /**
    * Writes the base value, followed by the bonus in brackets when it is nonzero: 10 and 3 give
    * "10(+3)", and 10 and 0 give "10".
    */
   private static void formatBonus(int baseValue, int bonus, TextBuilder text) {
      text.setLength(0);
      text.appendNumber(baseValue);
      if(bonus == 0) {
         return;
      }

      text.appendString(bonus > 0?"(+":"(-");
      text.appendNumber(bonus);
      text.appendChar(')');
   }

   /**
    * Pushes the arguments the status menus show, in a fixed order that their placeholder ids
    * depend on: with showStats ten values, with showClock the play time, two ratios, deaths and
    * the rank name, with showDetails the total time and six numbers. Moving one push shifts every
    * later row.
    */
   private static final void buildStatusPanel(boolean showClock, boolean showStats, boolean showDetails) {
      TextBuilder.clearArgs();
      TextBuilder text = TextBuilder.obtain();
      if(showStats) {
         formatRatio(Player.stats.get(0), Player.stats.get(1), text);
         TextBuilder.pushArg(text);
         formatRatio(Player.stats.get(2), 200, text);
         TextBuilder.pushArg(text);
         TextBuilder.pushNumber(Player.kills);
         TextBuilder.pushNumber(Player.shots);
         TextBuilder.pushNumber(Player.hits);
         // Each bonus is the current stat minus its base value, for stats 3 to 7.
         int d3 = Player.stats.get(3) - Player.baseStats.get(3);
         formatBonus(Player.baseStats.get(3), d3, text);
         TextBuilder.pushArg(text);
         int d4 = Player.stats.get(4) - Player.baseStats.get(4);
         formatBonus(Player.baseStats.get(4), d4, text);
         TextBuilder.pushArg(text);
         int d5 = Player.stats.get(5) - Player.baseStats.get(5);
         formatBonus(Player.baseStats.get(5), d5, text);
         TextBuilder.pushArg(text);
         int d6 = Player.stats.get(6) - Player.baseStats.get(6);
         formatBonus(Player.baseStats.get(6), d6, text);
         TextBuilder.pushArg(text);
         int d7 = Player.stats.get(7) - Player.baseStats.get(7);
         formatBonus(Player.baseStats.get(7), d7, text);
         TextBuilder.pushArg(text);
      }

      if(showClock) {
         // The title text is pushed first only for the clock-only panel of menus 1 and 32.
         if(showClock && !showStats && !showDetails) {
            TextBuilder.pushText((short)3, (short)(Options.titleId & 1023));
         }

         // Play time adds the time since the session started to the stored total.
         Player.formatTime(GameData.playTime + (App.tickTime - GameData.sessionStart), text);
         TextBuilder.pushArg(text);
         // updateTotals runs before the secrets and objectives ratios below are read.
         Player.updateTotals();
         formatRatio(GameData.secretsFound, GameData.secretsTotal, text);
         TextBuilder.pushArg(text);
         formatRatio(Player.objectives[0], Player.objectives[1], text);
         TextBuilder.pushArg(text);
         TextBuilder.pushNumber(Player.deaths);
         TextBuilder text1 = TextBuilder.obtain();
         TextBuilder.load((short)3, Player.rankNameId(Player.currentRank(false)), text1);
         TextBuilder.pushArg(text1);
         text1.release();
      }

      if(showDetails) {
         text.setLength(0);
         Player.formatTime(Player.totalTime + (App.tickTime - Player.timerStart), text);
         TextBuilder.pushArg(text);
         TextBuilder.pushNumber(Player.score);
         TextBuilder.pushNumber(Player.bonus);
         TextBuilder.pushNumber(Player.records[6]);
         TextBuilder.pushNumber(Player.records[7]);
         TextBuilder.pushNumber(Player.records[1]);
         TextBuilder.pushNumber(Player.records[2]);
      }

      text.release();
   }

   /**
    * Stores cursor and scrollTop in the pair for slot; slot 4 uses entries 8 and 9, the last pair
    * in the array.
    */
   private static final void saveCursor(int slot) {
      savedCursors[slot << 1] = cursor;
      savedCursors[(slot << 1) + 1] = scrollTop;
   }

   /**
    * Reads back the pair saveCursor stored; a slot never saved still holds 0 and 0.
    */
   private static final void restoreCursor(int slot) {
      cursor = savedCursors[slot << 1];
      scrollTop = savedCursors[(slot << 1) + 1];
   }

   /**
    * Opens the detail page for the cursor row: it finds the row's catalog entry by menu, loads
    * title and description into fresh builders and opens menu 71, or menu 88 from menu 84. Menus
    * without an entry release the builders and stay where they are.
    */
   private static void beginItemDetail() {
      MenuItem item = menuItems[cursor];
      bodyText = TextBuilder.obtain();
      headerText = TextBuilder.obtain();
      currentEntry = null;
      switch(menuId) {
      // Menu 75 saves its cursor and falls through to menu 47's lookup in group 0.
      case 75:
         saveCursor(2);
      case 47:
         currentEntry = MenuEntry.find(6, 0, item.param);
         break;
      case 72:
         saveCursor(4);
         // Param 22 in menu 72 is the ammo row, whose entry is index 3 of group 2.
         if(item.param == 22) {
            currentEntry = MenuEntry.find(6, 2, 3);
         } else {
            currentEntry = MenuEntry.find(6, 0, item.param);
         }
         break;
      case 73:
         saveCursor(1);
         currentEntry = MenuEntry.find(6, 1, item.param);
         break;
      case 84:
         // Menu 84 also keeps the slot in selectedId for the buy row of menu 88.
         selectedId = item.param;
         currentEntry = MenuEntry.find(6, 0, item.param);
         TextBuilder.load((short)1, currentEntry.titleId, headerText);
         TextBuilder.load((short)1, currentEntry.descriptionId, bodyText);
         openMenu(88);
         return;
      default:
         break;
      }

      if(currentEntry == null) {
         bodyText.release();
         headerText.release();
      } else {
         TextBuilder.load((short)1, currentEntry.titleId, headerText);
         TextBuilder.load((short)1, currentEntry.descriptionId, bodyText);
         openMenu(71);
      }
   }

   /**
    * Appends a row with every field; App.fatal(100) is called once the 50-row pool is full.
    */
   private static final void addItem(int label, int value, int flags, int action, int param, int descriptionId) {
      if(itemCount == 50) {
         App.fatal(100);
      }

      menuItems[itemCount++].initFull(label, value, flags, action, param, descriptionId);
   }

   /**
    * Appends a row with no action, param 0 and no description.
    */
   private static final void addMenuItem(int label, int value, int flags) {
      addItem(label, value, flags, 0, 0, emptyTextId);
   }

   // Each header packs the layout in the top byte, the end offset into the table in the middle bytes and the menu id in the low byte.
   private static final void addMenuItemsFromTable(int menu, int firstRow, int count) {
      // Menu 19 has no table rows. Otherwise the first header whose low byte equals menu is used,
      // and an id without a header calls App.fatal(29).
      if(menu != 19) {
         int length = menuData.length;

         for(int index = 0; index < length; ++index) {
            if((menuData[index] & 255) == menu) {
               int header;
               // The layout comes from the header and replaces whatever the caller set before.
               menuLayout = (header = menuData[index]) >> 24;
               int prevEnd = 0;
               // A menu's records start where the previous header's rows end, or at 0 for the
               // first header; offsets count ints, two per row.
               if(index != 0) {
                  prevEnd = (menuData[index - 1] & 16776960) >> 8;
               }

               // count -1 takes every row from firstRow on: previous end 40 and own end 56 hold 8
               // rows, so firstRow 3 gives 5 rows starting at table index 46.
               if(count == -1) {
                  count = (((header & 16776960) >> 8) - prevEnd) / 2 - firstRow;
               }

               int tableIdx = prevEnd + (firstRow << 1);

               for(int row = 0; row < count; ++row) {
                  // The first int holds the label text id in its high 16 bits and the flags in its
                  // low 16; the second holds the description id in its high 16 bits, the action in
                  // bits 8 to 15 and the param in the low byte. The flags pass through a short
                  // cast, so bit 15 is sign-extended.
                  int packed = menuTable[tableIdx];
                  int packed2 = menuTable[tableIdx + 1];
                  addItem(TextBuilder.idOf((short)3, (short)(packed >> 16)), emptyTextId, (short)packed, packed2 >> 8 & 255, packed2 & 255, TextBuilder.idOf((short)3, (short)(packed2 >> 16)));
                  tableIdx += 2;
               }

               return;
            }
         }

         App.fatal(29);
      }
   }

   /**
    * Texts 134 and 135 of bank 3 are the labels for true and false in value columns.
    */
   private static final int boolStringId(boolean value) {
      return TextBuilder.idOf((short)3, value?(short)134:(short)135);
   }

   public static int getStackDepth() {
      return stackDepth;
   }

   public static void clearStack() {
      stackDepth = 0;
   }

   /**
    * Saves a menu and its cursor on the back stack; the error is reported once depth + 1 reaches
    * 10, and the cursor is stored as a byte.
    */
   public static void pushMenu(int menu, int savedCursor) {
      if(stackDepth + 1 >= 10) {
         App.reportError(new Exception("Menu stack is full."), 0);
      }

      stackCursors[stackDepth] = (byte)savedCursor;
      stackIds[stackDepth++] = menu;
   }

   /**
    * Returns the top menu id and writes its saved cursor into cursorOut[0]; an empty stack is
    * reported as an error.
    */
   private static int popMenu(int[] cursorOut) {
      if(stackDepth - 1 < 0) {
         App.reportError(new Exception("Menu stack is empty"), 0);
      }

      cursorOut[0] = stackCursors[stackDepth - 1];
      return stackIds[--stackDepth];
   }

   /**
    * Top menu id without removing it, or -1 when the stack is empty; switchMenu uses it to adapt
    * menus 23, 36, 65, 66 and 77 to where they were opened from.
    */
   public static int peekMenu() {
      if(stackDepth - 1 < 0) {
         return -1;
      } else {
         return stackIds[stackDepth - 1];
      }
   }

   /**
    * Returns the placeholder id for the argument pushed last: with n arguments it is text 222 + n
    * - 1 of bank 3, so the first push gives 222 and the third 224. With none pushed it returns 0.
    */
   private static int currentCountIndex() {
      int index = 0;
      if(TextBuilder.argCount > 0) {
         index = TextBuilder.idOf((short)3, (short)(222 + (TextBuilder.argCount - 1)));
      }

      return index;
   }
}
