/*
 * Tests settings through the Phone harness: options chosen on a page and saved, the clock's time
 * zone, the pound shortcut, page info and resetting the byte counter, skins and a search logo, and
 * greyed menu items. The first two tests put back the loadImages and zone values that they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest extends Phone {
   @Test
   public void settingsTakeEffectAndAreKept() throws Exception {
      B.O = true;
      open(B.Z(73));
      element("I");
      canvas.view.fire();
      element("F");
      canvas.view.fire();
      select("fcb://");
      canvas.view.move(true);
      canvas.view.move(true);
      canvas.view.move(true);
      canvas.view.fire();
      command(7);
      assertFalse(B.loadImages);
      assertEquals(16, B.C_3);
      assertEquals("o:A", page().Code_3());
      // Overwriting both values in memory and then calling B.load() shows that the chosen values
      // were stored, not only held.
      B.loadImages = true;
      B.C_3 = 0;
      B.load();
      assertFalse(B.loadImages);
      assertEquals(16, B.C_3);
      open(SITE);
      String tags = "";
      // Walks Code_6 from 0 up to Code_20[b + 1], stepping with B.skip, and collects each tag
      // value. With images off, the gateway stub sends an image as tag 74 with its size only,
      // instead of tag 73 with PNG data.
      for(int pos = 0; pos < page().Code_20[page().b + 1]; pos = B.skip(page().Code_6, pos)) {
         tags += page().Code_6[pos] + " ";
      }

      assertTrue(tags.contains(" 74 ") && !tags.contains(" 73 "));
      B.loadImages = true;
      B.applySettings();
   }

   @Test
   public void theClockFollowsTheChosenTime() {
      B.zoneHours = 2;
      B.zoneMinutes = 30;
      long shift = Screen.now(false, true).getTime().getTime() - Screen.now(false, false).getTime().getTime();
      // 2 h 30 min is 150 × 60000 = 9,000,000 ms; one second of slack covers the time between the
      // two calls.
      assertTrue(Math.abs(shift - 150 * 60000) < 1000);
      B.zoneHours = 0;
      B.zoneMinutes = 0;
   }

   @Test
   public void aShortcutKeyOpensItsPage() throws Exception {
      canvas.keyPressed(Canvas.KEY_POUND);
      settle();
      assertTrue(canvas.poundPressed);
      assertTrue(canvas.overlay.currentPage.h_2);
      canvas.keyPressed(Canvas.KEY_NUM8);
      settle();
      assertFalse(canvas.poundPressed);
      assertEquals("o:I", page().Code_3());
   }

   @Test
   public void pageInfoAboutAndTheCounterReset() throws Exception {
      B.O = true;
      open(SITE);
      BookmarksTest.menuItem(67, 77);
      assertTrue(text().contains("First page"));
      assertTrue(B.bytesReceived > 0);
      open(B.Z(89));
      select(B.Z(108));
      canvas.view.fire();
      settle();
      assertEquals(0, B.bytesReceived);
      assertTrue(text().contains("|0 B|"));
   }

   @Test
   public void aSkinColoursTheCanvasAndALogoIsShown() throws Exception {
      B.O = true;
      open("sk:green");
      assertTrue(B.g_2 != -1);
      assertEquals("green", B.skinName);
      // The first int of the record kept under B.g_2 must match B.a_5[0]; for sk:green the gateway
      // stub sends twelve ints, starting with 0x2e7d32.
      assertEquals(B.getInt(B.record(B.g_2), 0), B.a_5[0]);
      open("se:");
      open(B.g_3);
      assertTrue(B.d_2 != -1 && !B.M);
      int[] pixel = new int[1];
      // The stub's logos fill their background colour and then draw a white bar from (3, 3), so
      // pixel (1, 1) of a logo is the background colour (0x3060a0 here), not white. The mask drops
      // alpha.
      B.I_17[0].getRGB(pixel, 0, 1, 1, 1, 1, 1);
      assertTrue((pixel[0] & 0xffffff) != 0xffffff);
   }

   @Test
   public void aMenuItemOpensByItsAccessKeyAndGreyedItemsCannotBeChosen() throws Exception {
      open(B.Z(97));
      open(B.Z(68));
      String links = links();
      assertTrue(text().contains("|Move up|") && !links.contains(B.Z(98)) && links.contains(B.Z(99)));
      open(B.Z(66));
      canvas.keyPressed(Canvas.KEY_NUM4);
      settle();
      assertEquals(B.g_3, page().Code_3());
   }
}
