/*
 * The MIDlet entry point. On the first start it records memory figures, splits the Gateways
 * property at spaces into B.Z_6 and takes the first entry as B.B_2. It then reads the support and
 * feedback URLs, loads and applies settings, builds the soft key commands and probes for a camera.
 * Finally it creates the single Screen, loads the bookmark, se and h1 lists, and opens B.g_3.
 * Later starts only show the existing screen again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
   protected final void startApp() {
      // Screen.instance is set only below, so a resume after a pause reuses the screen and its
      // state.
      if(Screen.instance != null) {
         Screen.instance.display.setCurrent(Screen.instance);
         return;
      }

      B.totalMemory = Runtime.getRuntime().totalMemory();
      B.freeMemory = Runtime.getRuntime().freeMemory();
      String gateways = this.getAppProperty("Gateways").trim();
      Vector list = new Vector();
      // Each space ends an entry, so repeated spaces yield empty entries; for example, "a  b"
      // gives "a", "", "b".
      for(int start = 0, end; start < gateways.length(); start = end + 1) {
         end = gateways.indexOf(' ', start);
         if(end == -1) {
            end = gateways.length();
         }

         list.addElement(gateways.substring(start, end));
      }

      B.Z_6 = new String[list.size()];
      list.copyInto(B.Z_6);
      B.B_2 = B.Z_6[0];
      B.supportUrl = this.getAppProperty("Support-URL");
      B.feedbackUrl = this.getAppProperty("Feedback-URL");
      B.platform = B.systemProperty("microedition.platform");
      B.load();
      B.applySettings();
      // Positions in this array are the indexes the rest of the code uses with softKeys, such as 5
      // for Yes and 11 for Cancel.
      String[] labels = {"Menu", "Select", "Options", "", "Back", "Yes", "No", "Save", "Call", "Clear", "OK", "Cancel", "", "Exit", "", "", "", ""};
      Screen.softKeys = new SoftKey[labels.length];
      for(int index = 0; index < labels.length; index++) {
         // Indexes 4, 6, 11 and 13 (Back, No, Cancel, Exit) become SCREEN commands and the rest
         // STOP; each SoftKey keeps its index so Screen.commandAction can switch on it.
         Screen.softKeys[index] = new SoftKey(labels[index], index == 4 || index == 6 || index == 11 || index == 13 ? Command.SCREEN : Command.STOP, index);
      }

      Screen.camera = Camera.find();
      B.B_6 = Screen.camera != null;
      Screen canvas = new Screen(this);
      Screen.instance = canvas;
      // Each list first tries loadList with true and falls back to the false variant with its own
      // last argument when that returns null.
      B.Code_3 = (list = Code.loadList(true, "bookmarks", 0)) != null ? list : Code.loadList(false, "bookmarks", 1);
      B.I_13 = (list = Code.loadList(true, "se", 0)) != null ? list : Code.loadList(false, "se", 2);
      // The h1 list replaces the view's Z_11 only when it loads.
      if((list = Code.loadList(true, "h1", 0)) != null) {
         canvas.view.Z_11 = list;
      }

      canvas.display.setCurrent(canvas);
      canvas.open(B.g_3);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      // Shutdown work is handed to B.Z().
      B.Z();
   }
}
