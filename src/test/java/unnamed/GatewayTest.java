/*
 * Checks the gateway path: terms before the first page, the HTTP and socket transports, a new
 * handshake after a restart, the error page when nothing answers, and the gateway test switching
 * B.B_2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GatewayTest extends Phone {
   @Test
   public void termsFirstThenThePageOverHttp() throws Exception {
      B.O = false;
      open(SITE);
      assertEquals("Terms of use", page().title());
      accept();
      assertTrue(B.O);
      assertEquals("First page", page().title());
      assertTrue(text().contains("Some |bold| and |red| text. |Second|"));
      assertTrue(B.bytesReceived > 0 && B.bytesSent > 0);
      assertEquals("c", B.Code_13[0].substring(0, 1));
   }

   @Test
   public void thePageOverSocket() throws Exception {
      B.O = true;
      B.B_2 = "socket://127.0.0.1:18090";
      open(SITE + "two.html");
      // Restored before the assertion so that a failure can't leave later tests on the socket
      // gateway.
      B.B_2 = B.Z_6[0];
      assertEquals("Page /two.html", page().title());
   }

   @Test
   public void aRestartedGatewayGetsANewHandshake() throws Exception {
      B.O = true;
      open(SITE + "two.html");
      B old = B.requestDigest;
      gateway.stop();
      gateway = Gateway.start(18089, 18090, 18091);
      open(SITE + "three.html");
      assertEquals("Page /three.html", page().title());
      // A restarted gateway must lead to a new requestDigest object rather than reusing the old
      // one.
      assertNotSame(old, B.requestDigest);
   }

   @Test
   public void noGatewayShowsTheErrorPage() throws Exception {
      gateway.stop();
      open(SITE + "two.html");
      // Restarted before asserting so that later tests still have a gateway.
      gateway = Gateway.start(18089, 18090, 18091);
      assertEquals("o:F", page().Code_3());
      assertTrue(text().startsWith("Browser|Connection failed. Check|Tools > Settings. (error:"));
   }

   @Test
   public void theGatewayTestMovesToAGatewayThatAnswers() throws Exception {
      open("o:P");
      command(10);
      // Polls up to five seconds for the gateway test job to set al_2 to 2.
      for(int wait = 0; wait < 100 && B.al_2 != 2; wait++) {
         Thread.sleep(50);
      }

      settle();
      assertEquals(1, B.gatewayResults[0]);
      assertEquals(2, B.gatewayResults[2]);
      assertEquals(B.Z_6[1], B.B_2);
      assertTrue(text().contains("A gateway answered."));
      // Restores the first gateway for the tests that follow.
      B.B_2 = B.Z_6[0];
   }
}
