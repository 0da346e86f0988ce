package unnamed;

import javax.microedition.lcdui.Image;

public final class Z implements Runnable {
   public byte[] data;
   public int width;
   public int height;
   private h canvas;

   public Z(h canvas, e element) {
      this.canvas = canvas;
   }

   public final void take() throws Exception {
      this.data = ((Camera)h.camera).take();
      Image image = g.createImage(this.data, 0, this.data.length);
      if(image != null) {
         this.width = image.getWidth();
         this.height = image.getHeight();
      }

      this.canvas.display.callSerially(this);
   }

   public final void run() {
      this.canvas.view.reload(false);
   }

   public final void release() {
      this.data = null;
   }
}
