package unnamed;

public final class f {
   public f(h canvas, String number, String title, boolean sms) {
   }

   public final void Code() {
   }
}
