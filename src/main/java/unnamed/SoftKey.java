/*
 * Command that also carries an index; every instance uses priority 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SoftKey extends Command {
   public final int index;

   public SoftKey(String label, int type, int index) {
      super(label, type, 1);
      this.index = index;
   }
}
