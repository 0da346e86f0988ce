/*
 * End-to-end checks on bookmarks, history and search engines, driven through the emulated screen
 * and record stores. Each test opens pages, follows menu links and fires soft keys, then compares
 * B's in-memory lists with what the stores hold.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;

public class BookmarksTest extends Phone {
   /**
    * Opens menu page B.Z(menu), focuses the link B.Z(item) and fires it, settling after each step
    * so the next action sees a finished page.
    */
   static void menuItem(int menu, int item) throws Exception {
      canvas.view.follow(B.Z(menu));
      settle();
      select(B.Z(item));
      canvas.view.fire();
      settle();
   }

   /**
    * Returns the index of the first bookmark whose entry 1 equals title, or -1.
    */
   static int find(String title) {
      for(int index = 0; index < B.Code_3.size(); index++) {
         if(title.equals(B.bookmark(index)[1])) {
            return index;
         }
      }

      return -1;
   }

   @Test
   public void aBookmarkIsAddedEditedFavouredMovedAndDeleted() throws Exception {
      B.O = true;
      open(SITE);
      menuItem(67, 90);
      command(7);
      int added = find("First page");
      // The new bookmark is expected at the end of the list.
      assertEquals(B.Code_3.size() - 1, added);
      open(B.Z(97));
      select("127.0.0.1:18000/");
      menuItem(68, 102);
      FormsTest.type(element("t"), "Mine");
      element("f");
      canvas.view.fire();
      command(7);
      assertEquals(added, find("Mine"));
      open(B.g_3);
      assertTrue(text().contains("|Mine|"));
      // Pressing 3 on the start page is expected to open the page behind the bookmark.
      canvas.keyPressed(Canvas.KEY_NUM3);
      settle();
      assertEquals("First page", page().title());
      open(B.Z(97));
      select("127.0.0.1:18000/");
      // Menu item 98 is expected to move the bookmark up one place. Item 100 asks for confirmation
      // on page o:g before command 5 removes the bookmark.
      menuItem(68, 98);
      assertEquals(added - 1, find("Mine"));
      select("127.0.0.1:18000/");
      menuItem(68, 100);
      assertEquals("o:g", page().Code_3());
      command(5);
      assertEquals(-1, find("Mine"));
      // After all the edits, the stored list must match the in-memory one.
      assertEquals(B.Code_3.size(), Code.loadList(true, "bookmarks", 0).size());
   }

   @Test
   public void visitedPagesAreInTheHistoryAndOnTheStartPage() throws Exception {
      B.O = true;
      open(SITE + "two.html");
      assertEquals(SITE + "two.html", ((Object[])Code.loadList(true, "h1", 0).elementAt(0))[0]);
      open(B.Z(87));
      assertTrue(text().startsWith("Page /two.html|"));
      open(B.g_3);
      assertTrue(text().contains("History...|Page /two.html|"));
      open(B.Z(87));
      command(9);
      assertEquals(-1, text().indexOf("two.html"));
      // Command 9 on the history page must empty the h1 store as well as the listing.
      assertEquals(0, B.readStore("h1").size());
      open(B.g_3);
      assertEquals(-1, text().indexOf("two.html"));
   }

   @Test
   public void anotherEngineIsChosenAndTheListComesFromTheGateway() throws Exception {
      B.O = true;
      open(B.Z(66));
      open("se:");
      // Loading se: fetches the engine list from the gateway, two entries, which are also written
      // to the se store.
      assertEquals(2, B.I_13.size());
      assertEquals(2, Code.loadList(true, "se", 0).size());
      open(B.Z(114));
      select("setsrh:///1");
      canvas.view.fire();
      settle();
      assertEquals(1, B.l_2);
   }

   @Test
   public void aSaveThatFailsIsTriedAgain() {
      final int[] adds = {0};
      ((MemoryRecordStoreManager)MIDletBridge.getRecordStoreManager()).setRecordListener(new ExtendedRecordListener() {
         public void recordEvent(int type, long time, RecordStore store, int id) {
            if(adds[0]++ == 0) {
               throw new RuntimeException("full");
            }
         }

         public void recordStoreEvent(int type, long time, String name) {
         }

         public void recordAdded(RecordStore store, int id) {
         }

         public void recordChanged(RecordStore store, int id) {
         }

         public void recordDeleted(RecordStore store, int id) {
         }
      });
      assertTrue(Code.saveList("bookmarks", B.Code_3));
      assertTrue(adds[0] > 1);
      assertEquals(B.Code_3.size(), Code.loadList(true, "bookmarks", 0).size());
   }
}
