/*
 * Checks the start page, o:A, with its forms and favourites. Also checks that moving down advances
 * the selection and that painting fills the top-left pixel with the first title colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Phone {
   @Test
   public void startPageHoldsItsFormsAndFavourites() {
      assertEquals("o:A", page().Code_3());
      assertTrue(text().contains("Bookmarks...|Start|Local pages|"));
      assertEquals(120, page().byteAt(canvas.view.P_2));
      assertEquals("goto:///", page().Code_4[0].action);
      assertEquals(page().leftSoftKey, null);
   }

   @Test
   public void downMovesFromLinkToLinkAndThePageIsPainted() {
      int first = canvas.view.P_2;
      canvas.view.move(true);
      assertTrue(canvas.view.P_2 > first);
      Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
      canvas.paint(screen.getGraphics());
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      // The mask drops the alpha byte that getRGB returns.
      assertEquals(canvas.titleColors[0], pixel[0] & 0xffffff);
   }
}
