package unnamed;

import javax.microedition.lcdui.Command;

public final class B$1 extends Command {
   public final int index;

   public B$1(String label, int type, int index) {
      super(label, type, 1);
      this.index = index;
   }
}
