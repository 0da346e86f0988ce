/*
 * Drives the start page and a web form through typed text, soft keys and focus moves, then checks
 * what the local site received as query and body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class FormsTest extends Phone {
   @Before
   public void home() throws Exception {
      B.O = true;
      open(B.g_3);
   }

   /**
    * Fires the focused element, waits for its TextBox, fills it and confirms with soft key 10. The
    * element must already be focused; the argument itself is not read.
    */
   static void type(Element element, String text) throws Exception {
      canvas.view.fire();
      TextBox box = (TextBox)shown(TextBox.class);
      box.setString(text);
      canvas.commandAction(Screen.softKeys[10], box);
      settle();
   }

   @Test
   public void anAddressTypedOnTheStartPageIsOpened() throws Exception {
      type(element("q"), "127.0.0.1:18000/typed.html");
      assertEquals("Page /typed.html", page().title());
      canvas.view.follow(B.Z(81));
      assertEquals("127.0.0.1:18000/typed.html", ((List)shown(List.class)).getString(1));
   }

   @Test
   public void wordsTypedInTheSearchFieldGoToTheEngine() throws Exception {
      ((Object[])B.I_13.elementAt(0))[0] = SITE + "search?q=%s";
      // Engine 0 now points at the local site, with %s replaced by the encoded words.
      B.l_2 = 0;
      canvas.view.move(true);
      type(page().Code_4[1], "two words");
      assertEquals("Page /search", page().title());
      // The query, then a space, then an empty body, since the search is sent as a GET.
      assertEquals("q=two%20words ", received);
   }

   @Test
   public void aWebFormSendsExactlyItsValues() throws Exception {
      open(SITE);
      type(element("t"), "typed");
      type(element("p"), "secret");
      element("c");
      canvas.view.fire();
      canvas.view.P_2 = page().b_2[page().Code_4[4].link];
      canvas.view.fire();
      element("s");
      canvas.view.fire();
      select("fcb://");
      canvas.view.move(true);
      canvas.view.fire();
      element("m");
      canvas.view.fire();
      canvas.view.fire();
      canvas.view.move(true);
      canvas.view.fire();
      command(10);
      element("go");
      canvas.view.fire();
      settle();
      // The string starts with null because the form posts with no query string. Only the chosen
      // values must appear, in form order.
      assertEquals("null t=typed&p=secret&c=on&r=2&s=y&m=m1&m=m2&h=hv&go=Send", received);
   }
}
