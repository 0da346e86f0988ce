package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
   static h canvas;

   @BeforeClass
   public static void start() throws Exception {
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "browser.jad", "unnamed.M"});
      for(int wait = 0; wait < 100 && (h.Code_21 == null || h.Code_21.Code_13.Code_24 == null); wait++) {
         Thread.sleep(100);
      }

      canvas = h.Code_21;
      assertNotNull(canvas);
   }

   static String text(Code page) {
      StringBuffer text = new StringBuffer();
      byte[] buffer = page.Code_6;
      for(int pos = 0; pos < page.Code_20[page.b + 1]; pos = B.skip(buffer, pos)) {
         if(buffer[pos] == 84) {
            char[] chars = new char[4096];
            text.append(chars, 0, B.Code(buffer, pos + 5, B.Code(buffer, pos + 3), chars)).append('|');
         }
      }

      return text.toString();
   }

   @Test
   public void startPageShowsFormsAndFavourites() {
      Code page = canvas.Code_13.Code_24;
      assertEquals("o:A", page.Code_3());
      String text = text(page);
      System.out.println(text);
      assertTrue(text.contains("Bookmarks..."));
      assertTrue(text.contains("Local pages"));
      int first = canvas.Code_13.P_2;
      assertEquals(120, page.B_5(first));
      canvas.Code_13.move(true);
      assertTrue(canvas.Code_13.P_2 > first);
   }
}
