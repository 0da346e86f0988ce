/*
 * Background jobs run off a Timer, each picked by the code passed to the constructor. They test
 * every gateway in B.Z_6, run a page's Code_4, close queued streams and connections, convert the
 * camera photo to PNG, save a copy of the current page, or ping the current gateway and then wake
 * B.Z_12. The photo conversion decodes the image, lays its pixels out as unfiltered RGB rows,
 * wraps them in stored deflate blocks with an Adler-32 trailer, and frames the result in
 * CRC-checked chunks. Callers fill page or toClose before scheduling the jobs that read them.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;

public final class Task extends TimerTask {
   /**
    * Read only by job 11; if it is left null, that job does nothing.
    */
   public Code page;
   /**
    * Items closed by job 20; elements that are not an InputStream, OutputStream or Connection are
    * skipped.
    */
   public Vector toClose = new Vector();
   private Screen canvas;
   private int task;

   public Task(Screen canvas, int task) {
      this.canvas = canvas;
      this.task = task;
   }

   public final void run() {
      switch(this.task) {
         case 9:
            if(B.Code_9(this.canvas.view.currentPage.Code_3()) != 80) {
               this.canvas.open(B.Z(80));
            }

            // B.testedGateway is shared, so the view, reloaded before each ping, can show which
            // gateway is being tried. Each result is 1 if the ping returned and 2 if it threw.
            for(B.testedGateway = 0; B.testedGateway < B.Z_6.length; B.testedGateway++) {
               this.canvas.view.reload(false);
               B.gatewayResults[B.testedGateway] = this.ping(B.Z_6[B.testedGateway]) ? 1 : 2;
            }

            // Set only after every gateway has been tried; GatewayTest polls for this value to
            // know the run has finished.
            B.al_2 = 2;
            this.canvas.view.reload(false);
            break;
         case 11:
            if(this.page != null) {
               this.page.Code_4();
            }
            break;
         case 20:
            for(int index = 0; index < this.toClose.size(); index++) {
               Object item = this.toClose.elementAt(index);
               // Each close failure is swallowed so the remaining items still get closed.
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
         case 23:
            try {
               Photo photo = this.canvas.photo;
               Image image = Image.createImage(photo.data, 0, photo.data.length);
               int width = image.getWidth();
               int height = image.getHeight();
               // getRGB fills one int per pixel, row after row, with red in bits 16 to 23, green
               // in 8 to 15 and blue in 0 to 7.
               int[] pixels = new int[width * height];
               image.getRGB(pixels, 0, width, 0, 0, width, height);
               Buffer rows = new Buffer();
               for(int pixel = 0; pixel < pixels.length; pixel++) {
                  // Each row starts with a filter byte of 0, followed by three bytes per pixel;
                  // write keeps only the low eight bits of each shifted value. A 30x20 photo gives
                  // 20 rows of 1 + 90 bytes, 1820 in all.
                  if(pixel % width == 0) {
                     rows.write(0);
                  }

                  rows.write(pixels[pixel] >> 16);
                  rows.write(pixels[pixel] >> 8);
                  rows.write(pixels[pixel]);
               }

               Buffer png = new Buffer();
               DataOutputStream out = new DataOutputStream(png);
               out.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
               Buffer header = new Buffer();
               DataOutputStream fields = new DataOutputStream(header);
               fields.writeInt(width);
               fields.writeInt(height);
               // Width and height are followed by five fixed header bytes, which have to agree
               // with the three-bytes-per-pixel rows built above.
               fields.write(new byte[]{8, 2, 0, 0, 0});
               chunk(out, "IHDR", header.toByteArray());
               chunk(out, "IDAT", deflate(rows.toByteArray()));
               chunk(out, "IEND", new byte[0]);
               // The photo's data and size are replaced only after the whole PNG is built, so a
               // failure before this point leaves the original photo untouched.
               photo.data = png.toByteArray();
               photo.width = width;
               photo.height = height;
               B.I_17[2] = Image.createImage(photo.data, 0, photo.data.length);
            } catch (Exception ex) {
            }

            // The view is reloaded whether or not the conversion worked.
            this.canvas.view.reload(false);
            break;
         case 26:
            try {
               Code page = this.canvas.view.currentPage;
               B stream = new Code(this.canvas, this.canvas.view, page.Code_3(), null, page.Z(), null).Code(page.Code_3(), 0, 0, false, B.B_2);
               Buffer saved = new Buffer();
               // The whole reply is read to end of stream before savedPage is replaced, so a
               // failure midway keeps the earlier copy and shows the message from B.I_2(41).
               for(int value; (value = stream.Code_17.read()) != -1; ) {
                  saved.write(value);
               }

               this.canvas.savedPage = new Buffer(saved.size());
               saved.writeTo(this.canvas.savedPage);
            } catch (Exception ex) {
               this.canvas.showError(B.I_2(41));
            }
            break;
         case 25:
            this.ping(B.B_2);
            B.wake(B.Z_12);
            break;
         default:
            break;
      }
   }

   /**
    * True when a request for an empty address, with both numeric arguments -1, to the given
    * gateway completes without any exception.
    */
   private boolean ping(String gateway) {
      try {
         new Code(this.canvas, this.canvas.view, "", null, null, null).Code("", -1, -1, false, gateway);
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Writes one chunk: the data length (excluding the four type bytes), then type and data, then a
    * CRC-32 over type and data. The CRC is computed bit by bit with the reflected polynomial,
    * starting from all ones and inverted at the end. type must have at least four bytes.
    */
   private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
      byte[] named = new byte[data.length + 4];
      System.arraycopy(type.getBytes(), 0, named, 0, 4);
      System.arraycopy(data, 0, named, 4, data.length);
      int crc = -1;
      for(int index = 0; index < named.length; index++) {
         crc ^= named[index] & 0xff;
         for(int bit = 0; bit < 8; bit++) {
            crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xedb88320 : crc >>> 1;
         }
      }

      out.writeInt(data.length);
      out.write(named);
      out.writeInt(~crc);
   }

   /**
    * Wraps data in zlib form without compressing it: a two-byte header, then stored blocks of at
    * most 65535 bytes, then the Adler-32 of all the data, big-endian. Each block starts with a
    * final flag, then the length and its complement, little-endian. For 70000 bytes the blocks
    * hold 65535 and 4465 bytes, and only the second is flagged final. Empty data still gets one
    * final block of length 0.
    */
   private static byte[] deflate(byte[] data) throws IOException {
      Buffer zlib = new Buffer();
      DataOutputStream out = new DataOutputStream(zlib);
      out.write(new byte[]{120, 1});
      int a = 1;
      int b = 0;
      for(int start = 0; start < data.length || start == 0; start += 65535) {
         int length = Math.min(65535, data.length - start);
         out.write(start + length >= data.length ? 1 : 0);
         out.write(length);
         out.write(length >> 8);
         out.write(~length);
         out.write(~length >> 8);
         out.write(data, start, length);
         for(int index = start; index < start + length; index++) {
            a = (a + (data[index] & 0xff)) % 65521;
            b = (b + a) % 65521;
         }
      }

      out.writeInt(b << 16 | a);
      return zlib.toByteArray();
   }

   /**
    * Returns null instead of throwing when the bytes can't be decoded.
    */
   public static Image createImage(byte[] data, int offset, int length) {
      try {
         return Image.createImage(data, offset, length);
      } catch (Exception ex) {
         return null;
      }
   }
}
