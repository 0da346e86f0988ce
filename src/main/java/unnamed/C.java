package unnamed;

import java.io.ByteArrayOutputStream;

public final class C extends ByteArrayOutputStream {
   public C() {
   }

   public C(int size) {
      super(size);
   }

   public final byte[] bytes() {
      return this.buf;
   }
}
