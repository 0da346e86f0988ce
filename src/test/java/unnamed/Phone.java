/*
 * Shared fixture for the UI tests. Once per run it starts the gateway, a local HTTP site and the
 * emulated MIDlet. It offers helpers that open pages, wait for loading to finish, read the shown
 * text and links, focus links or form elements, and fire soft keys. All state is static, so tests
 * share one Screen and one gateway, and each test sets what it relies on, such as B.O. Most
 * helpers end with settle so the next step sees a finished page.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

public abstract class Phone {
   static Screen canvas;
   static Gateway gateway;
   /**
    * Raw query, a space and the request body of the last page request; requests for images and
    * icons don't update it.
    */
   static String received;
   static final String SITE = "http://127.0.0.1:18000/";
   /**
    * Served at the site root; other paths get a generated page.
    */
   static final String PAGE = "<html><head><title>First page</title><link rel=icon href=dot.png></head><body>"
         + "<p>Some <b>bold</b> and <font color=red>red</font> text. <a href=two.html#end>Second</a> <a href=tel:555123>Call</a> <a href=sms:555123?body=Hello%20there>Text</a></p><img src=dot.png><hr>"
         + "<details><summary>More</summary>Hidden <a href=two.html>inside</a></details>"
         + "<form action=/form method=post><input name=t value=a><input type=password name=p>"
         + "<input type=checkbox name=c value=on><input type=radio name=r value=1 checked><input type=radio name=r value=2>"
         + "<select name=s><option value=x>X<option value=y>Y</select><select name=m multiple><option>m1<option>m2</select>"
         + "<input type=hidden name=h value=hv><input type=submit name=go value=Send></form></body></html>";

   @BeforeClass
   public static void start() throws Exception {
      // Points the gateway at the local site and gives the camera a blank 30x20 JPEG to return.
      System.setProperty("gateway.pages", "127.0.0.1:18000");
      ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File("target/photo.jpg"));
      System.setProperty("camera.picture", "target/photo.jpg");
      gateway = Gateway.start(18089, 18090, 18091);
      HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 0);
      site.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         byte[] body = Files.readAllBytes(Paths.get("src/main/resources/5"));
         // Images and icons get the bytes of src/main/resources/5 unchanged. Every other path
         // records the request and gets an HTML page: either PAGE, or one with 40 filler
         // paragraphs, an end anchor and the echoed request.
         if(!path.endsWith(".png") && !path.endsWith(".ico")) {
            received = exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes());
            String text = path.equals("/") ? PAGE : "<html><head><title>Page " + path + "</title></head><body>" + "<p>line</p>".repeat(40)
                  + "<a name=end>End</a> " + received + "</body></html>";
            // nested.html wraps that page in two open details blocks.
            text = path.equals("/nested.html") ? "<details open><summary>Outer</summary>" + text + "<details open><summary>Inner</summary>end</details></details>" : text;
            body = text.getBytes();
         }

         exchange.sendResponseHeaders(200, body.length);
         try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      site.start();
      try(FileWriter jad = new FileWriter("target/test.jad")) {
         // Ports of the form 80xx in the JAD become 180xx, so :8089 turns into :18089, matching
         // the gateway and site started above.
         jad.write(new String(Files.readAllBytes(Paths.get("browser.jad"))).replaceAll(":80(\\d\\d)", ":180$1"));
      }

      // Starts the emulator headless with the system class loader, so the MIDlet and these tests
      // see the same static fields; Screen.instance has to be set once main returns.
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "target/test.jad", "unnamed.M"});
      canvas = Screen.instance;
      assertNotNull(canvas);
      settle();
   }

   static Code page() {
      return canvas.view.currentPage;
   }

   static void settle() throws InterruptedException {
      // Polls up to 200 × 50 ms, ten seconds. It is done when nothing is loading, a page is shown
      // and the back list entry at N_2 holds that page; otherwise the test fails.
      for(int wait = 0; wait < 200; wait++) {
         Thread.sleep(50);
         B view = canvas.view;
         if(view.loading() == null && page() != null && ((Object[])view.backList.elementAt(view.N_2))[0] == page()) {
            return;
         }
      }

      fail("still loading");
   }

   static void open(String url) throws InterruptedException {
      canvas.open(url);
      settle();
   }

   static Object shown(Class type) throws InterruptedException {
      // Waits up to two seconds, then returns whatever is current, even if it is not of type.
      for(int wait = 0; wait < 40 && !type.isInstance(canvas.display.getCurrent()); wait++) {
         Thread.sleep(50);
      }

      return canvas.display.getCurrent();
   }

   static void accept() throws InterruptedException {
      open(SITE);
      select("eula:");
      canvas.view.fire();
      settle();
   }

   static String text() {
      StringBuffer text = new StringBuffer();
      Code page = page();
      // Walks the page's records with B.skip up to Code_20[b + 1]. For each record starting with
      // byte 84, it decodes UTF-8 text whose length is at pos + 3 and whose bytes start at pos +
      // 5, and ends it with '|'.
      for(int pos = 0; pos < page.Code_20[page.b + 1]; pos = B.skip(page.Code_6, pos)) {
         if(page.Code_6[pos] == 84) {
            char[] chars = new char[4096];
            text.append(chars, 0, B.decodeUtf8(page.Code_6, pos + 5, B.getShort(page.Code_6, pos + 3), chars)).append('|');
         }
      }

      return text.toString();
   }

   static String links() {
      String links = "";
      for(int link = page().nextLink(-1, false); link != -1; link = page().nextLink(link, false)) {
         links += page().linkUrl(link) + " ";
      }

      return links;
   }

   /**
    * Focuses the first link whose URL starts with url; if none does, the test fails and shows the
    * page text.
    */
   static void select(String url) {
      Code page = page();
      for(int link = page.nextLink(-1, false); link != -1; link = page.nextLink(link, false)) {
         if(page.linkUrl(link) != null && page.linkUrl(link).startsWith(url)) {
            canvas.view.P_2 = link;
            return;
         }
      }

      fail("no link " + url + " in " + text());
   }

   /**
    * Focuses a named form element through its link and returns it.
    */
   static Element element(String name) {
      for(int index = 0; index < page().Code_4.length; index++) {
         if(page().Code_4[index] != null && name.equals(page().Code_4[index].name)) {
            canvas.view.P_2 = page().b_2[page().Code_4[index].link];
            return page().Code_4[index];
         }
      }

      fail("no element " + name);
      return null;
   }

   /**
    * Sends soft key index to the canvas itself, then waits for loading to finish.
    */
   static void command(int index) throws InterruptedException {
      canvas.commandAction(Screen.softKeys[index], canvas);
      settle();
   }
}
