// Stand-in for the phone's camera, which MicroEmulator has not: taking a picture hands back the bytes of the
// picture file that the system property camera.picture names. It exists only when that property is set.
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Camera {
   public static Camera find() {
      return System.getProperty("camera.picture") == null ? null : new Camera();
   }

   public byte[] take() throws IOException {
      try {
         return Files.readAllBytes(Paths.get(System.getProperty("camera.picture")));
      } catch (IOException ex) {
         throw new IOException("No picture: " + ex.getMessage());
      }
   }
}
