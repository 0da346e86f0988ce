/*
 * Checks that calls and messages are handed to the platform. The emulator's message listener
 * records the text of each platform request; tests clear it before they run and poll until it
 * appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class CallsTest extends Phone {
   static String requested;

   static {
      // Registered once per class; every emulator message overwrites requested with its text.
      Message.addListener((level, title, text, throwable) -> requested = text);
   }

   @Before
   public void nothingRequested() {
      requested = null;
   }

   static void waitForRequest() throws InterruptedException {
      // Waits at most 40 × 50 ms, two seconds, and returns even if no request came.
      for(int wait = 0; wait < 40 && requested == null; wait++) {
         Thread.sleep(50);
      }
   }

   @Test
   public void aTypedNumberIsCalledAfterTheQuestion() throws Exception {
      open(B.g_3);
      open(B.Z(88));
      FormsTest.type(element("tno"), "5551234");
      // Soft key 5 is sent to the shown Alert, the question asked before the call.
      MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Screen.softKeys[5], (Alert)shown(Alert.class));
      waitForRequest();
      assertTrue(requested.endsWith("tel:5551234"));
      assertEquals("o:A", page().Code_3());
   }

   @Test
   public void telAndSmsLinksGoToThePlatform() throws Exception {
      B.O = true;
      open(SITE);
      // A tel link on the page is expected to set up call confirmation on soft key 5 and to
      // remember its number.
      assertTrue(page().confirmCall && page().leftSoftKey == Screen.softKeys[5] && canvas.callUrl.equals("tel:555123"));
      select("tel:");
      canvas.view.fire();
      assertEquals("o:h", page().Code_3());
      command(5);
      waitForRequest();
      assertTrue(requested.endsWith("tel:555123"));
      select("sms:");
      canvas.view.fire();
      assertTrue(text().contains("Hello there"));
      // Cleared so the wait below sees only the SMS request, whose body stays percent-encoded.
      requested = null;
      command(5);
      waitForRequest();
      assertTrue(requested.endsWith("sms:555123?body=Hello%20there"));
   }

   @Test
   public void aPhotoIsConvertedAndUploadedOnceTheTermsAreAccepted() throws Exception {
      // Terms are not accepted, so the upload has to wait for the eula link below.
      B.O = false;
      open(B.Z(117));
      // Polls up to five seconds for the converted photo, which the conversion job stores in
      // B.I_17[2].
      for(int wait = 0; wait < 100 && B.I_17[2] == null; wait++) {
         Thread.sleep(50);
      }

      settle();
      assertTrue(text().contains("30x20"));
      // The byte count is taken after conversion, and the page the site returns must echo the same
      // count.
      int size = canvas.photo.data.length;
      command(10);
      select("eula:2d5mgdfk");
      canvas.view.fire();
      settle();
      for(int wait = 0; wait < 100 && !page().title().equals("Photo"); wait++) {
         Thread.sleep(50);
      }

      assertTrue(text().contains("Photo received: " + size + " bytes,|30x20|"));
   }
}
