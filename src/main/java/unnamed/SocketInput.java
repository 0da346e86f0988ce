/*
 * Sends one length-prefixed request over a stream connection, then serves the reply as an
 * InputStream. It counts bytes both per instance and in the shared B totals. send must run before
 * any read or close, since it opens the connection and the reply stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketInput extends InputStream {
   public int received;
   private StreamConnection connection;
   private InputStream in;

   public final void send(byte[] request, String gateway) throws IOException {
      this.connection = (StreamConnection)Connector.open(gateway);
      DataOutputStream out = this.connection.openDataOutputStream();
      out.writeInt(request.length);
      out.write(request);
      out.flush();
      // The four bytes from writeInt are counted along with the payload, so a 100-byte request
      // adds 104 to B.bytesSent.
      B.bytesSent += request.length + 4;
      this.in = this.connection.openInputStream();
   }

   public final int read() throws IOException {
      int value = this.in.read();
      if(value >= 0) {
         this.received++;
         B.bytesReceived++;
      }

      return value;
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      int count = this.in.read(data, offset, length);
      // Only positive counts are added: end of stream gives -1 and a zero-length read gives 0, and
      // neither is counted.
      if(count > 0) {
         this.received += count;
         B.bytesReceived += count;
      }

      return count;
   }

   public final void close() throws IOException {
      if(this.in != null) {
         this.in.close();
      }

      this.connection.close();
   }
}
