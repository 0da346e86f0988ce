package unnamed;

public final class Z {
   public byte[] Code;
   public int Code_3;
   public int I;

   public Z(h canvas, e element) {
   }

   public final void Code() throws Exception {
   }

   public final void Z() {
   }
}
