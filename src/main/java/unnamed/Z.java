package unnamed;

import javax.microedition.lcdui.Image;

public final class Z implements Runnable {
   public byte[] Code;
   public int Code_3;
   public int I;
   private h canvas;

   public Z(h canvas, e element) {
      this.canvas = canvas;
   }

   public final void Code() throws Exception {
      this.Code = ((Camera)h.camera).take();
      Image image = g.Code(this.Code, 0, this.Code.length);
      if(image != null) {
         this.Code_3 = image.getWidth();
         this.I = image.getHeight();
      }

      this.canvas.display.callSerially(this);
   }

   public final void run() {
      this.canvas.view.Z(false);
   }

   public final void Z() {
      this.Code = null;
   }
}
