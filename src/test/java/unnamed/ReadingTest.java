/*
 * Tests page reading through the Phone harness: an anchor link and the step back, decoding images
 * and the page icon, opening and closing sections, and opening a saved page while the gateway is
 * stopped. Each test starts on SITE, which is opened after B.O is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ReadingTest extends Phone {
   @Before
   public void firstPage() throws Exception {
      B.O = true;
      open(SITE);
   }

   @Test
   public void followALinkToItsAnchorAndComeBackToTheSamePlace() throws Exception {
      Code first = page();
      select(SITE + "two.html#end");
      int link = canvas.view.P_2;
      // The value -5 is a marker: after the anchor jump it must be below -100, and after J(false)
      // it must read -5 again.
      canvas.view.v_2 = -5;
      canvas.view.fire();
      settle();
      assertEquals("Page /two.html", page().title());
      assertTrue(canvas.view.v_2 < -100);
      assertNotNull(canvas.visited(SITE + "two.html#end", null));
      canvas.view.J(false);
      assertSame(first, page());
      assertEquals(link, canvas.view.P_2);
      assertEquals(-5, canvas.view.v_2);
   }

   @Test
   public void imagesAndThePageIconAreDecoded() {
      assertNotNull(page().loadImage(0));
      assertNotNull(page().icon());
   }

   @Test
   public void aClosedSectionHidesItsLinksUntilOpened() {
      int line = page().B_2[0];
      assertFalse(page().Code_13(line + 1));
      assertFalse(text().indexOf("inside") == -1);
      String links = links();
      // The trailing space stops the check from matching a longer address such as two.html#end,
      // which this page also links to.
      assertFalse(links.contains("two.html "));
      canvas.view.v_2 = page().I_5[line - 1] - page().J_2[line - 1];
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      assertTrue(page().Code_13(line + 1));
      select(SITE + "two.html");
   }

   @Test
   public void closingASectionFromNearItsEndKeepsThePageInView() throws Exception {
      open(SITE + "nested.html");
      canvas.view.v_2 = canvas.view.K_2 - page().J;
      canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
      assertTrue(-canvas.view.v_2 <= page().J);
   }

   @Test
   public void aSavedPageOpensWithoutTheGateway() throws Exception {
      canvas.view.follow(B.Z(67));
      settle();
      select(B.Z(83));
      canvas.view.fire();
      // Polls up to 100 times at 50 ms each, about five seconds, for the save to finish.
      for(int wait = 0; wait < 100 && canvas.savedPage == null; wait++) {
         Thread.sleep(50);
      }

      gateway.stop();
      open(B.Z(78));
      // The gateway is restarted before the asserts, so a failing assert cannot leave later tests
      // without one. A new instance is needed because stop() also shut down the old one's thread
      // pool.
      gateway = Gateway.start(18089, 18090, 18091);
      assertEquals("First page", page().title());
      assertTrue(text().contains("Some |bold|"));
   }
}
