/*
 * Asks the user to confirm a phone call and, on the Yes key, passes a tel: URL for the stored
 * number to the MIDlet's platformRequest, showing any failure through the screen's error page.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class Call implements CommandListener {
   private Screen canvas;
   private String number;
   private String title;

   public Call(Screen canvas, String number, String title, boolean unused) {
      this.canvas = canvas;
      this.number = number;
      this.title = title;
   }

   public final void ask() {
      // The alert has no timeout, so it stays up until one of the two soft key commands added
      // below is chosen.
      Alert alert = new Alert(this.title, B.text(81, this.number), null, AlertType.CONFIRMATION);
      alert.setTimeout(Alert.FOREVER);
      alert.addCommand(Screen.softKeys[5]);
      alert.addCommand(Screen.softKeys[6]);
      alert.setCommandListener(this);
      this.canvas.display.setCurrent(alert);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The canvas is restored before the key is checked, so both answers return to the page and
      // only key 5 dials.
      this.canvas.display.setCurrent(this.canvas);
      if(command == Screen.softKeys[5]) {
         try {
            this.canvas.midlet.platformRequest("tel:" + this.number);
         } catch (Exception ex) {
            // A failed platformRequest shows its exception message on the error page.
            this.canvas.showError(ex.getMessage());
         }
      }
   }
}
