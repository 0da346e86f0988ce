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

public final class h extends Canvas implements CommandListener {
   public Display Code_10;
   public B Code_13;
   public B C_2;
   public C Code_14;
   public Z Code_2;
   public Timer Code_16 = new Timer();
   public int[] Code_6;
   public int J_4;
   public String I_11;
   public String Z_8;
   public String J_5;
   public String a_2;
   public boolean e;
   public boolean f;
   public boolean j;
   public static B$1[] Code_18;
   public static h Code_21;
   public static Object Z_3;
   public static boolean m;
   M midlet;
   private Command left;
   private Command right;
   private TextBox editor;
   private e editing;

   public h(M midlet) {
      this.midlet = midlet;
      this.Code_10 = Display.getDisplay(midlet);
      this.setCommandListener(this);
      this.I();
      this.Code_13 = new B(this, this.getWidth(), this.getHeight() - this.J_4);
      this.C_2 = new B(this, this.getWidth(), this.getHeight() / 2);
   }

   protected final void paint(Graphics graphics) {
      int width = this.getWidth();
      Code shown = this.Code_13.Code_24;
      Code loading = this.Code_13.loading();
      this.Code_13.paint(graphics, this.J_4);
      graphics.setClip(0, 0, width, this.J_4);
      for(int row = 0; row < this.J_4; row++) {
         graphics.setColor(this.Code_6[row]);
         graphics.drawLine(0, row, width, row);
      }

      int x = 2;
      Image icon = shown == null ? null : shown.Code_9();
      if(icon != null) {
         graphics.drawImage(icon, x, this.J_4 - 12 >> 1, 20);
         x += 14;
      }

      Font font = Font.getFont(64, 1, 8);
      graphics.setFont(font);
      graphics.setColor(B.a_5[2]);
      String title = shown == null || shown.J_2() == null ? B.f_3 : B.Z(shown.J_2());
      if(B.W_2) {
         String time = Code(-1, true, null);
         graphics.drawString(time, width - 2, 2, 24);
         width -= font.stringWidth(time) + 4;
      }

      graphics.setClip(x, 0, width - x, this.J_4);
      graphics.drawString(title, x, 2, 20);
      if(this.e || this.f) {
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         this.C_2.paint(graphics, this.getHeight() - this.C_2.K_2);
         graphics.setColor(B.a_5[7]);
         graphics.drawRect(0, this.getHeight() - this.C_2.K_2, this.getWidth() - 1, this.C_2.K_2 - 1);
      }

      int total = loading == null ? 0 : loading.Code_8();
      if(total > 0) {
         graphics.setClip(0, 0, this.getWidth(), this.J_4);
         graphics.setColor(B.a_5[9]);
         graphics.fillRect(0, this.J_4 - 3, this.getWidth() * Math.min(loading.I_4(), total) / total, 3);
      }
   }

   protected final void keyPressed(int keyCode) {
      if(this.e || this.f) {
         int index = (this.e ? "1234567890#" : "0123456789*").indexOf((char)keyCode);
         boolean pound = this.e;
         this.e = false;
         this.f = false;
         this.repaint();
         if(index == -1 || pound && index == 8) {
            return;
         }

         if(pound) {
            this.Code_13.follow(B.Z("QaNAWMZI.TS".charAt(index)));
         } else if(index == 10) {
            this.Code_13.follow(B.Z(76));
         } else if(index == 0) {
            this.Code_13.follow("feed:start//" + System.currentTimeMillis());
         } else {
            for(int item = 0; item < B.Code_3.size(); item++) {
               if(Code.Code(B.Code_12(item), 1) && --index == 0) {
                  this.Code_13.follow((String)B.Code_12(item)[0]);
               }
            }
         }

         return;
      }

      if(keyCode == KEY_POUND || keyCode == KEY_STAR) {
         this.e = keyCode == KEY_POUND;
         this.f = !this.e;
         this.C_2.Code_25(B.Z(76), false, false, null, null, null);
         return;
      }

      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         this.Code_13.accessKey(keyCode);
         return;
      }

      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception ex) {
      }

      Code page = this.Code_13.Code_24;
      if(action == UP || action == DOWN) {
         this.Code_13.move(action == DOWN);
      } else if(action == FIRE) {
         this.Code_13.fire();
      } else if((action == LEFT || action == RIGHT) && page != null && page.Code_6 != null) {
         for(int section = 0; section <= page.C_2; section++) {
            int bottom = page.J_2[page.B_2[section] - 1] + this.Code_13.v_2;
            if(bottom > 0 && bottom <= this.Code_13.K_2) {
               page.Code(page.B_2[section], action == RIGHT);
               break;
            }
         }
      }
   }

   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public final void choose(Vector typed) {
      List list = new List(B.I_2(42), List.IMPLICIT);
      list.append(B.I_2(42) + "...", null);
      for(int index = 0; index < typed.size(); index++) {
         list.append((String)typed.elementAt(index), null);
      }

      list.addCommand(Code_18[11]);
      list.setCommandListener(this);
      this.Code_10.setCurrent(list);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(displayable instanceof List) {
         this.Code_10.setCurrent(this);
         int index = ((List)displayable).getSelectedIndex();
         if(command == List.SELECT_COMMAND && index == 0) {
            this.edit(null);
         } else if(command == List.SELECT_COMMAND) {
            this.Code_13.go(((List)displayable).getString(index));
         }

         return;
      }

      if(displayable == this.editor) {
         this.Code_10.setCurrent(this);
         this.editor = null;
         if(command == Code_18[10]) {
            String text = ((TextBox)displayable).getString();
            if(this.editing == null) {
               this.Code_13.go(text);
               return;
            }

            this.editing.value = text;
            int fields = 0;
            Code page = this.Code_13.Code_24;
            for(int index = 0; index < page.Code_4.length; index++) {
               if(page.Code_4[index] != null && page.Code_4[index].form == this.editing.form && page.Code_4[index].Code_3 != 104) {
                  fields++;
               }
            }

            if(fields == 1) {
               this.Code_13.submit(this.editing.form, null);
            }
         }

         this.repaint();
         return;
      }

      Code page = this.Code_13.Code_24;
      switch(((B$1)command).index) {
         case 0:
            this.Code(B.Z(66));
            break;
         case 1:
            this.Code_13.fire();
            break;
         case 2:
            this.Code(B.Z(68));
            break;
         case 5:
            if(page.l_2) {
               this.midlet.notifyDestroyed();
            } else {
               this.Code_13.yes();
            }
            break;
         case 9:
            this.Code_13.Z_11.removeAllElements();
            Code.Code("h1", this.Code_13.Z_11);
            this.Code_13.Z(false);
            break;
         case 10:
            this.Code_13.ok();
            break;
         case 7:
         case 8:
            for(int index = 0; index < page.Code_4.length; index++) {
               if(page.Code_4[index] != null) {
                  this.Code_13.submit(page.Code_4[index].form, null);
                  break;
               }
            }
            break;
         case 13:
            this.Code(B.Z(106));
            break;
         case 11:
            if(this.Code_13.loading() != null) {
               this.Code_13.loading().Code_4();
               break;
            }
         default:
            this.Code_13.J(false);
            break;
      }
   }

   public final void edit(e element) {
      this.editing = element;
      String text = element == null ? "" : element.value;
      this.editor = new TextBox(element == null ? B.I_2(42) : element.name, text, Math.max(1024, text.length()), element == null ? TextField.URL : element.flags);
      this.editor.addCommand(Code_18[10]);
      this.editor.addCommand(Code_18[11]);
      this.editor.setCommandListener(this);
      this.Code_10.setCurrent(this.editor);
   }

   public final void g() {
      Code page = this.Code_13.Code_24;
      Command left = page == null || page.Code_8 == null ? Code_18[0] : page.Code_8;
      Command right = page == null || page.I == null ? Code_18[this.Code_13.N_2 > 0 ? 4 : 13] : page.I;
      if(this.Code_13.loading() != null) {
         right = Code_18[11];
      }

      if(left != this.left) {
         if(this.left != null) {
            this.removeCommand(this.left);
         }

         if(left != Code_18[17]) {
            this.addCommand(left);
         }
      }

      if(right != this.right) {
         if(this.right != null) {
            this.removeCommand(this.right);
         }

         if(right != Code_18[17]) {
            this.addCommand(right);
         }
      }

      this.left = left;
      this.right = right;
   }

   public final void Z(String message) {
      this.Z_8 = B.f_3;
      this.I_11 = message == null ? "" : message;
      this.Code(B.Z(70));
   }

   public final void Code(String url) {
      this.Code_13.Code_25(url, false, false, null, null, null);
   }

   public final void Code(Code keep, boolean all) {
      for(int index = 0; index < this.Code_13.backList.size(); index++) {
         Code page = (Code)((Object[])this.Code_13.backList.elementAt(index))[0];
         if(page != keep && page != this.Code_13.Code_24) {
            page.Code_14 = null;
         }
      }
   }

   public final Object Code_3(String url, String unused) {
      String address = url.indexOf('#') == -1 ? url : url.substring(0, url.indexOf('#'));
      for(int index = 0; index < this.Code_13.Z_11.size(); index++) {
         Object[] item = (Object[])this.Code_13.Z_11.elementAt(index);
         if(address.equals(item[0])) {
            return item;
         }
      }

      return null;
   }

   public final boolean Code_6(int level) {
      for(int index = 0; index < this.Code_13.backList.size(); index++) {
         Code page = (Code)((Object[])this.Code_13.backList.elementAt(index))[0];
         if(page != this.Code_13.Code_24 && page.Code_6 != null) {
            page.Z_2();
            page.Code_6 = null;
            return true;
         }
      }

      return false;
   }

   public final void I_2(int step) {
      this.Code(null, true);
      if(step > 0) {
         this.Code_6(step);
      }

      System.gc();
   }

   public final void I() {
      this.J_4 = Font.getFont(64, 1, 8).getHeight() + 4;
      this.j();
   }

   public final void Z() {
      this.repaint();
   }

   public final void h() {
      this.Code(null, true);
      while(this.Code_6(1)) {
      }

      if(B.Code_4 != null) {
         B.Code_4.clear();
      }
   }

   public final void i() {
      this.repaint();
   }

   public final void j() {
      byte[] skin = B.record(B.g_2);
      for(int index = 0; skin != null && index < B.a_5.length && index * 4 + 3 < skin.length; index++) {
         B.a_5[index] = B.I(skin, index * 4);
      }

      this.Code_6 = new int[this.J_4];
      for(int row = 0; row < this.J_4; row++) {
         int top = B.a_5[0];
         int bottom = B.a_5[1];
         int color = 0;
         for(int shift = 0; shift < 24; shift += 8) {
            color |= ((top >> shift & 0xff) * (this.J_4 - row) + (bottom >> shift & 0xff) * row) / this.J_4 << shift;
         }

         this.Code_6[row] = color;
      }
   }

   public final void Code(int kind, String title, String text) {
      this.Code_10.setCurrent(new Alert(title, text, null, null), this);
   }

   public static String Code(String query, String key) {
      if(query == null) {
         return null;
      }

      int start = 0;
      while(start <= query.length()) {
         int end = query.indexOf('&', start);
         if(end == -1) {
            end = query.length();
         }

         if(query.startsWith(key + "=", start)) {
            return query.substring(start + key.length() + 1, end);
         }

         start = end + 1;
      }

      return null;
   }

   public static Calendar Code(boolean shifted, boolean zone) {
      Calendar calendar = Calendar.getInstance();
      long time = System.currentTimeMillis() + (shifted ? 1800000L : 0L) + (zone ? (B.i_2 * 60 + B.j_2) * 60000L : 0L);
      calendar.setTime(new Date(time));
      return calendar;
   }

   public static String Code(int hour, boolean zone, Calendar calendar) {
      Calendar time = calendar != null ? calendar : Code(false, zone);
      int hours = hour == -1 ? time.get(11) : hour;
      int minutes = time.get(12);
      return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
   }
}
