package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;

public final class g extends TimerTask {
   public Code Code_5;
   public Vector Code_4 = new Vector();
   private h canvas;
   private int task;

   public g(h canvas, int task) {
      this.canvas = canvas;
      this.task = task;
   }

   public final void run() {
      switch(this.task) {
         case 9:
            B.al_2 = 1;
            for(B.an_2 = 0; B.an_2 < B.Z_6.length; B.an_2++) {
               this.canvas.Code(B.Z(80));
               B.b_7[B.an_2] = this.ping(B.Z_6[B.an_2]) ? 1 : 2;
            }

            B.al_2 = 2;
            this.canvas.Code(B.Z(80));
            break;
         case 11:
            if(this.Code_5 != null) {
               this.Code_5.Code_4();
            }
            break;
         case 20:
            for(int index = 0; index < this.Code_4.size(); index++) {
               Object item = this.Code_4.elementAt(index);
               try {
                  if(item instanceof InputStream) {
                     ((InputStream)item).close();
                  } else if(item instanceof OutputStream) {
                     ((OutputStream)item).close();
                  } else if(item instanceof Connection) {
                     ((Connection)item).close();
                  }
               } catch (Exception ex) {
               }
            }
            break;
         case 25:
            this.ping(B.B_2);
            B.I(B.Z_12);
            break;
         default:
            break;
      }
   }

   private boolean ping(String gateway) {
      try {
         new Code(this.canvas, this.canvas.Code_13, "", null, null, null).Code("", -1, -1, false, gateway);
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static Image Code(byte[] data, int offset, int length) {
      try {
         return Image.createImage(data, offset, length);
      } catch (Exception ex) {
         return null;
      }
   }
}
