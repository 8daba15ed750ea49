// Stand-in for the device's camera (a device can't be had here): Robolectric's camera shadow,
// but takePicture hands the jpeg callback a real JPEG of the picture size set in the camera's
// parameters, where Robolectric's own hands it an empty array.
package device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg == null) {
			return;
		}
		Camera.Size size = getParameters().getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The callback runs before takePicture returns, on the caller's thread, while a real
		// Camera delivers it later through its event looper.
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
