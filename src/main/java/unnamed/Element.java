/*
 * Holds one form control of a page: its tag, name, value and form index, plus option arrays for
 * tag 115 and a checked flag and group for tags 99 and 114. width and height size it by tag using
 * B.elementFont. paint draws it upward from a given bottom edge. query appends its name=value
 * pairs to a form's query string, using the pressed element to decide which buttons and tag 105
 * elements are sent at all.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Element {
   public int tag;
   public int Z_2;
   public int link;
   public int index;
   public int imageWidth;
   public int imageHeight;
   public boolean multiple;
   public int optionCount;
   public String[] labels;
   public String[] values;
   public boolean[] selected;
   public String name;
   public String value;
   public String action;
   public int form;
   public int flags;
   public boolean checked;
   public short group;
   /**
    * Upper bound on the drawn width; the default case in width() derives a smaller size from it.
    */
   private int width;

   public Element(int tag, String name, String value, String action, int form, int width, int flags) {
      this.tag = tag;
      this.name = name;
      // A null value becomes "", so label() and query() can call length() and append without null
      // checks.
      this.value = value == null ? "" : value;
      this.action = action;
      this.form = form;
      this.width = width;
      this.flags = flags;
   }

   /**
    * The option arrays are fixed at count entries; addOption fills them in order and keeps
    * optionCount as the number filled.
    */
   public Element(int tag, String name, String value, String action, int form, int width, boolean multiple, int count) {
      this(tag, name, value, action, form, width, 0);
      this.multiple = multiple;
      this.labels = new String[count];
      this.values = new String[count];
      this.selected = new boolean[count];
   }

   /**
    * Stores the initial checked state and group number.
    */
   public Element(int tag, String name, String value, String action, boolean checked, int form, int width, short group) {
      this(tag, name, value, action, form, width, 0);
      this.checked = checked;
      this.group = group;
   }

   public final void addOption(String label, String value, boolean selected) {
      // Options past the count given to the constructor are dropped silently.
      if(this.optionCount == this.labels.length) {
         return;
      }

      this.labels[this.optionCount] = label;
      this.values[this.optionCount] = value;
      this.selected[this.optionCount++] = selected;
   }

   /**
    * The label argument is not read; the result depends on the tag only.
    */
   public final int width(boolean label) {
      Font font = B.elementFont;
      switch(this.tag) {
         case 104:
            return 0;
         case 105:
            return this.imageWidth;
         case 99:
         case 114:
            return 12;
         case 37:
         case 117:
            // Sized to the label plus 8 px of padding, capped at width; for example, with a width
            // of 100 and a 60 px label the result is 68.
            return Math.min(this.width, font.stringWidth(this.label()) + 8);
         case 115:
            int widest = 0;
            for(int index = 0; index < this.optionCount; index++) {
               widest = Math.max(widest, font.stringWidth(this.labels[index] == null ? "" : this.labels[index]));
            }

            // The widest option label plus 14 px, which leaves room for the drop-down arrow drawn
            // in paint.
            return Math.min(this.width, widest + 14);
         default:
            // Width minus 24, but never below 20; for example, a width of 30 gives 20.
            return Math.max(20, this.width - 24);
      }
   }

   public final int height() {
      switch(this.tag) {
         case 104:
            return 0;
         case 105:
            return this.imageHeight;
         case 99:
         case 114:
            return Math.max(12, B.elementFont.getHeight());
         default:
            // Four extra pixels leave room for the one-pixel border rows drawn in paint.
            return B.elementFont.getHeight() + 4;
      }
   }

   /**
    * Returns the text drawn inside the box.
    */
   private String label() {
      if(this.tag == 115) {
         for(int index = 0; index < this.optionCount; index++) {
            if(this.selected[index]) {
               return this.labels[index];
            }
         }

         // If nothing is selected, a single-choice list shows its first option, which matches what
         // query submits; a multiple-choice list shows nothing.
         return this.optionCount > 0 && !this.multiple ? this.labels[0] : "";
      }

      // Tag 112 shows one '*' per character, so the value itself is never drawn.
      if(this.tag == 112) {
         StringBuffer stars = new StringBuffer();
         for(int index = 0; index < this.value.length(); index++) {
            stars.append('*');
         }

         return stars.toString();
      }

      // An empty value is drawn as ">" except for tags 120 and 85, which show it empty.
      return this.value.length() > 0 || this.tag == 120 || this.tag == 85 ? this.value : ">";
   }

   public final void paint(Graphics graphics, int x, int bottom, boolean selected) {
      int width = this.width(false);
      int height = this.height();
      // y is the top edge, because callers pass the bottom of the line the element sits on.
      int y = bottom - height;
      // Tags 104 and 105 draw nothing here.
      if(this.tag == 104 || this.tag == 105) {
         return;
      }

      graphics.setFont(B.elementFont);
      if(this.tag == 99 || this.tag == 114) {
         // Tags 99 and 114 draw a fixed 10 px box ending 1 px above the bottom, independent of
         // height().
         y = bottom - 11;
         graphics.setColor(0xffffff);
         graphics.fillRect(x, y, 10, 10);
         graphics.setColor(selected ? 0x0000ff : 0x606060);
         if(this.tag == 114) {
            // Tag 114 draws a circle with a filled centre dot when checked; tag 99 draws a square
            // with a two-stroke tick.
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

      boolean button = this.tag == 37 || this.tag == 117;
      graphics.setColor(button ? 0xdddddd : 0xffffff);
      graphics.fillRect(x, y + 1, width - 1, height - 2);
      graphics.setColor(selected ? 0x0000ff : 0x808080);
      graphics.drawRect(x, y + 1, width - 2, height - 3);
      graphics.setColor(0);
      // The clip keeps a long label inside the box; the clip is left set when the method returns.
      graphics.setClip(x + 2, y, width - 4, height);
      graphics.drawString(this.label(), x + (button ? 4 : 2), y + 2, Graphics.TOP | Graphics.LEFT);
      if(this.tag == 115) {
         // A small downward arrow, 6 px wide and centred vertically, near the right edge of tag
         // 115 boxes.
         graphics.fillTriangle(x + width - 10, y + height / 2 - 1, x + width - 4, y + height / 2 - 1, x + width - 7, y + height / 2 + 2);
      }
   }

   public final void query(StringBuffer query, Element pressed) {
      switch(this.tag) {
         case 37:
         case 117:
            // Tags 37 and 117 are sent only when they are the pressed element and have a non-empty
            // name.
            if(this != pressed || this.name.length() == 0) {
               return;
            }
            break;
         case 105:
            if(this == pressed) {
               // A pressed tag 105 element sends name.x and name.y, both as "0", and never its own
               // value.
               this.append(query, this.name + ".x", "0");
               this.append(query, this.name + ".y", "0");
            }
            return;
         case 99:
         case 114:
            // Tags 99 and 114 contribute only while checked.
            if(!this.checked) {
               return;
            }
            break;
         case 115:
            boolean chosen = false;
            for(int index = 0; index < this.optionCount; index++) {
               chosen |= this.selected[index];
            }

            for(int index = 0; index < this.optionCount; index++) {
               // A single-choice list with nothing selected still submits its first option,
               // matching what label() displays.
               if(this.selected[index] || !chosen && !this.multiple && index == 0) {
                  this.append(query, this.name, this.values[index]);
               }
            }
            return;
         default:
            break;
      }

      this.append(query, this.name, this.value);
   }

   /**
    * Puts '&' before every pair except the first; both name and value pass through B.Code(…, true,
    * true) before the '=' join.
    */
   private void append(StringBuffer query, String name, String value) {
      if(query.length() > 0) {
         query.append('&');
      }

      query.append(B.Code(name, true, true)).append('=').append(B.Code(value, true, true));
   }
}
