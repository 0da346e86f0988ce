/*
 * A ByteArrayOutputStream whose bytes() returns the live internal array, whose bytes are valid
 * only up to size().
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Buffer extends ByteArrayOutputStream {
   public Buffer() {
   }

   public Buffer(int size) {
      super(size);
   }

   public final byte[] bytes() {
      return this.buf;
   }
}
