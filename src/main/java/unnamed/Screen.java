/*
 * The main canvas. It owns the page view and a second, half-height B used as the pound and star
 * quick menu, and draws the gradient title bar with icon, title, optional clock and a loading
 * progress strip. It routes keys, soft key commands and TextBox and List results back into the
 * view. Static fields hold the single instance, the soft key commands built by M, and the camera.
 * Helpers free cached images and page data from the back list under memory pressure, rebuild title
 * colors from a stored skin, and parse query strings and clock times.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Screen extends Canvas implements CommandListener {
   public Display display;
   public B view;
   public B overlay;
   public Buffer savedPage;
   public Photo photo;
   public Timer timer = new Timer();
   /**
    * One color per title bar row, rebuilt by applySkin whenever the title height is set.
    */
   public int[] titleColors;
   public int titleHeight;
   public String errorText;
   public String errorTitle;
   public String callUrl;
   public String smsText;
   /**
    * While either flag is set, the overlay menu is shown and the next key picks an entry from it.
    */
   public boolean poundPressed;
   public boolean starPressed;
   public boolean j;
   public static SoftKey[] softKeys;
   public static Screen instance;
   public static Object camera;
   public static boolean noTimeouts;
   M midlet;
   /**
    * Commands currently added to the canvas, compared in updateSoftKeys so unchanged keys aren't
    * removed and added again.
    */
   private Command left;
   private Command right;
   private TextBox editor;
   /**
    * The element being edited in the TextBox; null means the box is address entry.
    */
   private Element editing;

   public Screen(M midlet) {
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.setCommandListener(this);
      // Must run before the view is built, since the view's height subtracts titleHeight.
      this.sizeTitleBar();
      this.view = new B(this, this.getWidth(), this.getHeight() - this.titleHeight);
      this.overlay = new B(this, this.getWidth(), this.getHeight() / 2);
   }

   protected final void paint(Graphics graphics) {
      int width = this.getWidth();
      Code shown = this.view.currentPage;
      Code loading = this.view.loading();
      // The page is drawn first, below the title bar, and the bar and overlay are painted over it.
      this.view.paint(graphics, this.titleHeight);
      graphics.setClip(0, 0, width, this.titleHeight);
      for(int row = 0; row < this.titleHeight; row++) {
         graphics.setColor(this.titleColors[row]);
         graphics.drawLine(0, row, width, row);
      }

      int x = 2;
      Image icon = shown == null ? null : shown.icon();
      if(icon != null) {
         // Centres a 12 px icon vertically; for example, a 20 px title bar gives y = 4.
         graphics.drawImage(icon, x, this.titleHeight - 12 >> 1, Graphics.TOP | Graphics.LEFT);
         x += 14;
      }

      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(font);
      graphics.setColor(B.a_5[2]);
      String title = shown == null || shown.title() == null ? B.f_3 : B.tidyTitle(shown.title());
      if(B.showClock) {
         String time = time(-1, true, null);
         graphics.drawString(time, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
         // Narrows the title's clip so the title stops short of the clock.
         width -= font.stringWidth(time) + 4;
      }

      graphics.setClip(x, 0, width - x, this.titleHeight);
      graphics.drawString(title, x, 2, Graphics.TOP | Graphics.LEFT);
      if(this.poundPressed || this.starPressed) {
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         // The overlay is drawn along the bottom edge with K_2 as its height, framed by a
         // rectangle in palette color 7.
         this.overlay.paint(graphics, this.getHeight() - this.overlay.K_2);
         graphics.setColor(B.a_5[7]);
         graphics.drawRect(0, this.getHeight() - this.overlay.K_2, this.getWidth() - 1, this.overlay.K_2 - 1);
      }

      int total = loading == null ? 0 : loading.progressTotal();
      if(total > 0) {
         graphics.setClip(0, 0, this.getWidth(), this.titleHeight);
         graphics.setColor(B.a_5[9]);
         // The bar width scales with progress; for example, on a 240 px screen with 3 of 4 parts
         // done it is 180 px, and done is capped at total.
         graphics.fillRect(0, this.titleHeight - 3, this.getWidth() * Math.min(loading.progressDone(), total) / total, 3);
      }
   }

   protected final void keyPressed(int keyCode) {
      if(this.poundPressed || this.starPressed) {
         // The key is looked up as a character in the menu's digit string, so each key maps to an
         // entry position.
         int index = (this.poundPressed ? "1234567890#" : "0123456789*").indexOf((char)keyCode);
         boolean pound = this.poundPressed;
         this.poundPressed = false;
         this.starPressed = false;
         this.repaint();
         // Keys not in the string close the menu without action, and so does position 8 in the
         // pound menu.
         if(index == -1 || pound && index == 8) {
            return;
         }

         if(pound) {
            // The position picks one character of a fixed string, which B.Z maps to the address
            // that is followed.
            this.view.follow(B.Z("QaNAWMZI.TS".charAt(index)));
         } else if(index == 10) {
            this.view.follow(B.Z(76));
         } else if(index == 0) {
            this.view.follow("feed:start//" + System.currentTimeMillis());
         } else {
            for(int item = 0; item < B.Code_3.size(); item++) {
               // Counts down over bookmarks that have flag 1, so key '3' follows the third flagged
               // one; index keeps falling, so only one bookmark matches.
               if(Code.hasFlag(B.bookmark(item), 1) && --index == 0) {
                  this.view.follow((String)B.bookmark(item)[0]);
               }
            }
         }

         return;
      }

      if(keyCode == KEY_POUND || keyCode == KEY_STAR) {
         this.poundPressed = keyCode == KEY_POUND;
         this.starPressed = !this.poundPressed;
         // Opening either menu loads B.Z(76) into the overlay.
         this.overlay.openUrl(B.Z(76), false, false, null, null, null);
         return;
      }

      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         this.view.accessKey(keyCode);
         return;
      }

      int action = 0;
      try {
         // getGameAction can throw for codes with no game action, in which case action stays 0 and
         // nothing below matches.
         action = this.getGameAction(keyCode);
      } catch (Exception ex) {
      }

      Code page = this.view.currentPage;
      if(action == UP || action == DOWN) {
         this.view.move(action == DOWN);
      } else if(action == FIRE) {
         this.view.fire();
      } else if((action == LEFT || action == RIGHT) && page != null && page.Code_6 != null) {
         // Toggles the first section, from 0 to C_2, whose J_2 entry just before its B_2 start,
         // shifted by the view offset v_2, falls within 1..K_2; RIGHT expands it and LEFT
         // collapses it.
         for(int section = 0; section <= page.C_2; section++) {
            int bottom = page.J_2[page.B_2[section] - 1] + this.view.v_2;
            if(bottom > 0 && bottom <= this.view.K_2) {
               page.setSectionExpanded(page.B_2[section], action == RIGHT);
               break;
            }
         }
      }
   }

   protected final void keyRepeated(int keyCode) {
      // A held key repeats the full press handling, so moving and scrolling repeat.
      this.keyPressed(keyCode);
   }

   public final void choose(Vector typed) {
      // Row 0 opens empty address entry; the following rows are the typed addresses.
      List list = new List(B.I_2(42), List.IMPLICIT);
      list.append(B.I_2(42) + "...", null);
      for(int index = 0; index < typed.size(); index++) {
         list.append((String)typed.elementAt(index), null);
      }

      list.addCommand(softKeys[11]);
      list.setCommandListener(this);
      this.display.setCurrent(list);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(displayable instanceof List) {
         this.display.setCurrent(this);
         int index = ((List)displayable).getSelectedIndex();
         // Only SELECT_COMMAND acts, so Cancel just returns to the canvas.
         if(command == List.SELECT_COMMAND && index == 0) {
            this.edit(null);
         } else if(command == List.SELECT_COMMAND) {
            this.view.go(((List)displayable).getString(index));
         }

         return;
      }

      if(displayable == this.editor) {
         this.display.setCurrent(this);
         this.editor = null;
         // Only OK (softKeys[10]) applies the text; Cancel simply closes the box.
         if(command == softKeys[10]) {
            String text = ((TextBox)displayable).getString();
            if(this.editing == null) {
               this.view.go(text);
               return;
            }

            this.editing.value = text;
            // Counts the elements of the same form other than tag 104; a form with only this one
            // field is submitted as soon as it is edited.
            int fields = 0;
            Code page = this.view.currentPage;
            for(int index = 0; index < page.Code_4.length; index++) {
               if(page.Code_4[index] != null && page.Code_4[index].form == this.editing.form && page.Code_4[index].tag != 104) {
                  fields++;
               }
            }

            if(fields == 1) {
               this.view.submit(this.editing.form, null);
            }
         }

         this.repaint();
         return;
      }

      Code page = this.view.currentPage;
      // Soft keys are told apart by the index stored when M created them.
      switch(((SoftKey)command).index) {
         case 0:
            this.open(B.Z(66));
            break;
         case 1:
            this.view.fire();
            break;
         case 2:
            this.open(B.Z(68));
            break;
         case 5:
            // On a page flagged confirmExit, Yes quits the MIDlet.
            if(page.confirmExit) {
               this.midlet.notifyDestroyed();
            } else {
               this.view.yes();
            }
            break;
         case 9:
            // Clears the h1 list in memory and in storage, then redraws the page.
            this.view.Z_11.removeAllElements();
            Code.saveList("h1", this.view.Z_11);
            this.view.reload(false);
            break;
         case 10:
            this.view.ok();
            break;
         case 7:
         case 8:
            // Save and Call submit the form of the first non-null element on the page.
            for(int index = 0; index < page.Code_4.length; index++) {
               if(page.Code_4[index] != null) {
                  this.view.submit(page.Code_4[index].form, null);
                  break;
               }
            }
            break;
         case 13:
            this.open(B.Z(106));
            break;
         case 11:
            // Cancel stops the page that is loading; with none loading it falls through to the
            // default case.
            if(this.view.loading() != null) {
               this.view.loading().Code_4();
               break;
            }
         default:
            this.view.J(false);
            break;
      }
   }

   public final void edit(Element element) {
      this.editing = element;
      String text = element == null ? "" : element.value;
      // The box holds at least 1024 characters, or more if the text is longer; address entry uses
      // URL input, and an element uses its own flags as constraints.
      this.editor = new TextBox(element == null ? B.I_2(42) : element.name, text, Math.max(1024, text.length()), element == null ? TextField.URL : element.flags);
      this.editor.addCommand(softKeys[10]);
      this.editor.addCommand(softKeys[11]);
      this.editor.setCommandListener(this);
      this.display.setCurrent(this.editor);
   }

   public final void updateSoftKeys() {
      Code page = this.view.currentPage;
      Command left = page == null || page.leftSoftKey == null ? softKeys[0] : page.leftSoftKey;
      // The right key defaults to Back (4) when N_2 is positive and to Exit (13) otherwise, and
      // becomes Cancel while a page loads.
      Command right = page == null || page.rightSoftKey == null ? softKeys[this.view.N_2 > 0 ? 4 : 13] : page.rightSoftKey;
      if(this.view.loading() != null) {
         right = softKeys[11];
      }

      if(left != this.left) {
         if(this.left != null) {
            this.removeCommand(this.left);
         }

         // softKeys[17] has an empty label and is never added, so a page can use it to leave a key
         // blank.
         if(left != softKeys[17]) {
            this.addCommand(left);
         }
      }

      if(right != this.right) {
         if(this.right != null) {
            this.removeCommand(this.right);
         }

         if(right != softKeys[17]) {
            this.addCommand(right);
         }
      }

      this.left = left;
      this.right = right;
   }

   public final void showError(String message) {
      // Stores the title and text in fields before opening B.Z(70).
      this.errorTitle = B.f_3;
      this.errorText = message == null ? "" : message;
      this.open(B.Z(70));
   }

   public final void open(String url) {
      this.view.openUrl(url, false, false, null, null, null);
   }

   public final void freeImages(Code keep, boolean all) {
      // Drops the Code_14 of every back-list page other than keep and the current page.
      for(int index = 0; index < this.view.backList.size(); index++) {
         Code page = (Code)((Object[])this.view.backList.elementAt(index))[0];
         if(page != keep && page != this.view.currentPage) {
            page.Code_14 = null;
         }
      }
   }

   public final Object visited(String url, String unused) {
      // Strips any '#' fragment before comparing; for example, "a/b#top" matches an entry for
      // "a/b".
      String address = url.indexOf('#') == -1 ? url : url.substring(0, url.indexOf('#'));
      for(int index = 0; index < this.view.Z_11.size(); index++) {
         Object[] item = (Object[])this.view.Z_11.elementAt(index);
         if(address.equals(item[0])) {
            return item;
         }
      }

      return null;
   }

   public final boolean freeMemory(int level) {
      // Frees at most one page per call, the first back-list page other than the current one that
      // still holds Code_6, and returns true only if it freed one.
      for(int index = 0; index < this.view.backList.size(); index++) {
         Code page = (Code)((Object[])this.view.backList.elementAt(index))[0];
         if(page != this.view.currentPage && page.Code_6 != null) {
            page.Z_2();
            page.Code_6 = null;
            return true;
         }
      }

      return false;
   }

   public final void lowMemory(int step) {
      this.freeImages(null, true);
      // A positive step also frees one page's data.
      if(step > 0) {
         this.freeMemory(step);
      }

      System.gc();
   }

   public final void sizeTitleBar() {
      this.titleHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
      this.applySkin();
   }

   public final void settingsChanged() {
      this.repaint();
   }

   public final void freeCaches() {
      this.freeImages(null, true);
      // Repeats until no back-list page has data left to free.
      while(this.freeMemory(1)) {
      }

      if(B.Code_4 != null) {
         B.Code_4.clear();
      }
   }

   public final void skinChanged() {
      this.repaint();
   }

   public final void applySkin() {
      byte[] skin = B.record(B.g_2);
      // Reads 4-byte ints from the B.g_2 record into the palette, stopping at whichever ends
      // first; with no record, the current colors stay.
      for(int index = 0; skin != null && index < B.a_5.length && index * 4 + 3 < skin.length; index++) {
         B.a_5[index] = B.getInt(skin, index * 4);
      }

      this.titleColors = new int[this.titleHeight];
      for(int row = 0; row < this.titleHeight; row++) {
         int top = B.a_5[0];
         int bottom = B.a_5[1];
         int color = 0;
         for(int shift = 0; shift < 24; shift += 8) {
            // Blends each of the 3 low color bytes from a_5[0] at the top to a_5[1] at the bottom;
            // for example, with a height of 20 at row 5, a top byte of 200 and a bottom byte of
            // 100 give (200*15+100*5)/20 = 175.
            color |= ((top >> shift & 0xff) * (this.titleHeight - row) + (bottom >> shift & 0xff) * row) / this.titleHeight << shift;
         }

         this.titleColors[row] = color;
      }
   }

   public final void notice(int kind, String title, String text) {
      // The alert uses the default timeout, after which the display returns to this canvas.
      this.display.setCurrent(new Alert(title, text, null, null), this);
   }

   public static String queryValue(String query, String key) {
      if(query == null) {
         return null;
      }

      int start = 0;
      while(start <= query.length()) {
         int end = query.indexOf('&', start);
         if(end == -1) {
            end = query.length();
         }

         // A key matches only at the start of a pair and must be followed by '='; the value is
         // returned as it is. For example, "a=1&b=2" with key "b" gives "2", and the result is
         // null when the key is absent.
         if(query.startsWith(key + "=", start)) {
            return query.substring(start + key.length() + 1, end);
         }

         start = end + 1;
      }

      return null;
   }

   public static Calendar now(boolean shifted, boolean zone) {
      Calendar calendar = Calendar.getInstance();
      // shifted adds 30 minutes; zone adds B.zoneHours*60+B.zoneMinutes minutes, so 2 hours 30
      // adds 150 minutes, or 9,000,000 ms.
      long time = System.currentTimeMillis() + (shifted ? 1800000L : 0L) + (zone ? (B.zoneHours * 60 + B.zoneMinutes) * 60000L : 0L);
      calendar.setTime(new Date(time));
      return calendar;
   }

   public static String time(int hour, boolean zone, Calendar calendar) {
      Calendar time = calendar != null ? calendar : now(false, zone);
      // An hour of -1 takes the calendar's hour of day; the minutes always come from the calendar.
      // Both are zero-padded, so 7 and 5 give "07:05".
      int hours = hour == -1 ? time.get(Calendar.HOUR_OF_DAY) : hour;
      int minutes = time.get(Calendar.MINUTE);
      return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
   }
}
