package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class e {
   public int Code_3;
   public int Z_2;
   public int C;
   public int f;
   public int a;
   public int b;
   public boolean I_5;
   public int J_3;
   public String[] Code;
   public String[] I_3;
   public boolean[] I_4;
   public String name;
   public String value;
   public String action;
   public int form;
   public int flags;
   public boolean checked;
   public short group;
   private int width;

   public e(int tag, String name, String value, String action, int form, int width, int flags) {
      this.Code_3 = tag;
      this.name = name;
      this.value = value == null ? "" : value;
      this.action = action;
      this.form = form;
      this.width = width;
      this.flags = flags;
   }

   public e(int tag, String name, String value, String action, int form, int width, boolean multiple, int count) {
      this(tag, name, value, action, form, width, 0);
      this.I_5 = multiple;
      this.Code = new String[count];
      this.I_3 = new String[count];
      this.I_4 = new boolean[count];
   }

   public e(int tag, String name, String value, String action, boolean checked, int form, int width, short group) {
      this(tag, name, value, action, form, width, 0);
      this.checked = checked;
      this.group = group;
   }

   public final void Code(String label, String value, boolean selected) {
      if(this.J_3 == this.Code.length) {
         return;
      }

      this.Code[this.J_3] = label;
      this.I_3[this.J_3] = value;
      this.I_4[this.J_3++] = selected;
   }

   public final int Code(boolean label) {
      Font font = B.Z_13;
      switch(this.Code_3) {
         case 104:
            return 0;
         case 105:
            return this.a;
         case 99:
         case 114:
            return 12;
         case 37:
         case 117:
            return Math.min(this.width, font.stringWidth(this.label()) + 8);
         case 115:
            int widest = 0;
            for(int index = 0; index < this.J_3; index++) {
               widest = Math.max(widest, font.stringWidth(this.Code[index] == null ? "" : this.Code[index]));
            }

            return Math.min(this.width, widest + 14);
         default:
            return Math.max(20, this.width - 24);
      }
   }

   public final int Code_5() {
      switch(this.Code_3) {
         case 104:
            return 0;
         case 105:
            return this.b;
         case 99:
         case 114:
            return Math.max(12, B.Z_13.getHeight());
         default:
            return B.Z_13.getHeight() + 4;
      }
   }

   private String label() {
      if(this.Code_3 == 115) {
         for(int index = 0; index < this.J_3; index++) {
            if(this.I_4[index]) {
               return this.Code[index];
            }
         }

         return this.J_3 > 0 && !this.I_5 ? this.Code[0] : "";
      }

      if(this.Code_3 == 112) {
         StringBuffer stars = new StringBuffer();
         for(int index = 0; index < this.value.length(); index++) {
            stars.append('*');
         }

         return stars.toString();
      }

      return this.value.length() > 0 || this.Code_3 == 120 || this.Code_3 == 85 ? this.value : ">";
   }

   public final void paint(Graphics graphics, int x, int bottom, boolean selected) {
      int width = this.Code(false);
      int height = this.Code_5();
      int y = bottom - height;
      if(this.Code_3 == 104 || this.Code_3 == 105) {
         return;
      }

      graphics.setFont(B.Z_13);
      if(this.Code_3 == 99 || this.Code_3 == 114) {
         y = bottom - 11;
         graphics.setColor(0xffffff);
         graphics.fillRect(x, y, 10, 10);
         graphics.setColor(selected ? 0x0000ff : 0x606060);
         if(this.Code_3 == 114) {
            graphics.drawArc(x, y, 10, 10, 0, 360);
            if(this.checked) {
               graphics.fillArc(x + 3, y + 3, 5, 5, 0, 360);
            }
         } else {
            graphics.drawRect(x, y, 10, 10);
            if(this.checked) {
               graphics.drawLine(x + 2, y + 5, x + 4, y + 8);
               graphics.drawLine(x + 4, y + 8, x + 8, y + 2);
            }
         }

         return;
      }

      boolean button = this.Code_3 == 37 || this.Code_3 == 117;
      graphics.setColor(button ? 0xdddddd : 0xffffff);
      graphics.fillRect(x, y + 1, width - 1, height - 2);
      graphics.setColor(selected ? 0x0000ff : 0x808080);
      graphics.drawRect(x, y + 1, width - 2, height - 3);
      graphics.setColor(0);
      graphics.setClip(x + 2, y, width - 4, height);
      graphics.drawString(this.label(), x + (button ? 4 : 2), y + 2, 20);
      if(this.Code_3 == 115) {
         graphics.fillTriangle(x + width - 10, y + height / 2 - 1, x + width - 4, y + height / 2 - 1, x + width - 7, y + height / 2 + 2);
      }
   }

   public final void query(StringBuffer query, e pressed) {
      switch(this.Code_3) {
         case 37:
         case 117:
            if(this != pressed || this.name.length() == 0) {
               return;
            }
            break;
         case 105:
            if(this == pressed) {
               this.append(query, this.name + ".x", "0");
               this.append(query, this.name + ".y", "0");
            }
            return;
         case 99:
         case 114:
            if(!this.checked) {
               return;
            }
            break;
         case 115:
            boolean chosen = false;
            for(int index = 0; index < this.J_3; index++) {
               chosen |= this.I_4[index];
            }

            for(int index = 0; index < this.J_3; index++) {
               if(this.I_4[index] || !chosen && !this.I_5 && index == 0) {
                  this.append(query, this.name, this.I_3[index]);
               }
            }
            return;
         default:
            break;
      }

      this.append(query, this.name, this.value);
   }

   private void append(StringBuffer query, String name, String value) {
      if(query.length() > 0) {
         query.append('&');
      }

      query.append(B.Code(name, true, true)).append('=').append(B.Code(value, true, true));
   }
}
