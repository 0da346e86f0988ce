/*
 * Takes a picture with the shared camera and keeps its bytes and, when they decode, its size. It
 * then has the display run run() on the UI thread, which reloads the current view.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Photo implements Runnable {
   public byte[] data;
   public int width;
   public int height;
   private Screen canvas;

   public Photo(Screen canvas, Element element) {
      this.canvas = canvas;
   }

   public final void take() throws Exception {
      this.data = ((Camera)Screen.camera).take();
      Image image = Task.createImage(this.data, 0, this.data.length);
      // If the bytes don't decode, width and height keep their earlier values.
      if(image != null) {
         this.width = image.getWidth();
         this.height = image.getHeight();
      }

      // The reload is queued through callSerially rather than run on the calling thread.
      this.canvas.display.callSerially(this);
   }

   public final void run() {
      this.canvas.view.reload(false);
   }

   public final void release() {
      // Drops the picture bytes so they can be collected.
      this.data = null;
   }
}
