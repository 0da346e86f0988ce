/*
 * Wraps an input stream and counts every byte read, both in its own received total, which starts
 * at the value passed in, and in the shared B.bytesReceived.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GatewayInput extends InputStream {
   public int received;
   private InputStream in;

   public GatewayInput(InputStream in, int read) {
      this.in = in;
      this.received = read;
   }

   public final boolean needsHandshake() throws IOException {
      // Always consumes one byte; a value of 1 clears B.requestDigest and reports that a handshake
      // is needed.
      if(this.read() == 1) {
         B.requestDigest = null;
         return true;
      }

      return false;
   }

   public final int read() throws IOException {
      int value = this.in.read();
      // End of stream (-1) is not counted.
      if(value >= 0) {
         this.received++;
         B.bytesReceived++;
      }

      return value;
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      int count = this.in.read(data, offset, length);
      // A zero or -1 result from the stream leaves both counters unchanged.
      if(count > 0) {
         this.received += count;
         B.bytesReceived += count;
      }

      return count;
   }

   public final void close() throws IOException {
      this.in.close();
   }
}
