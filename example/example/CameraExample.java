/*
 * Drives the camera plug-in once from start to end under Robolectric, the way a game would. It
 * sets up one back camera with the camera feature and permission granted, loads the module through
 * LuaLoader, and adds a Runtime listener that keeps the latest synthesisCamera event. It then
 * calls isAvailable, setMask, open and capture, printing each result. Between open and capture it
 * fires the preview's surface callback by hand, since nothing else gives the TextureView a surface
 * here. It waits for the capture event and reads the written file back to print its size and JPEG
 * dimensions.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import device.ShadowJpegCamera;
import plugin.synthesisCamera.LuaLoader;

/**
 * Plays the host's part: the engine's require, a Runtime listener, the game's Lua calls and the
 * renderer's surface, on a device with one back camera. Run it with
 * mvn -B test -Dtest=CameraExample [-Dexample.output=/some/path.jpg]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class CameraExample {
	@Test
	public void run() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// Without this feature isAvailable answers false; without the permission granted on the
		// next line, open refuses with camera_permission_denied.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		LuaState lua = activity.getRuntime().getLuaState();
		// The default path is relative, so it is made absolute against the working directory;
		// -Dexample.output replaces it.
		String path = new File(System.getProperty("example.output", "target/example/capture.jpg")).getAbsolutePath();

		// local camera = require "plugin.synthesisCamera"
		Map<?, ?> camera = (Map<?, ?>) lua.call(new LuaLoader(), "plugin.synthesisCamera")[0];
		// A one-element array, because the anonymous listener can capture only an effectively
		// final local but must still hand the event back.
		final Map<?, ?>[] last = new Map<?, ?>[1];
		CoronaLua.addEventListener(lua, "synthesisCamera", new JavaFunction() {
			@Override
			public int invoke(LuaState luaState) {
				// dispatchRuntimeEvent calls each listener with the event table as its only
				// argument, so it sits at index 1.
				last[0] = luaState.toJavaObject(1, Map.class);
				System.out.println("event: " + last[0]);
				return 0;
			}
		});
		System.out.println("isAvailable() -> " + Arrays.toString(lua.call((JavaFunction) camera.get("isAvailable"))));
		System.out.println("setMask(true, 0.7, 0.3, 0.48, true) -> "
			+ Arrays.toString(lua.call((JavaFunction) camera.get("setMask"), true, 0.7, 0.3, 0.48, true)));
		System.out.println("open(" + path + ") -> " + Arrays.toString(lua.call((JavaFunction) camera.get("open"), path)));
		// Lets anything open posted to the main thread run before the overlay is looked up below.
		shadowOf(Looper.getMainLooper()).idle();

		// The renderer hands the preview its surface.
		ViewGroup overlay = (ViewGroup) activity.getOverlayView().getChildAt(0);
		TextureView preview = (TextureView) overlay.getChildAt(0);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());

		System.out.println("capture() -> " + Arrays.toString(lua.call((JavaFunction) camera.get("capture"))));
		// Waits at most 500 rounds of 10 ms, about 5 s, and stops as soon as the listener has
		// stored an event. If none comes, the loop just ends and the file read below runs anyway.
		for (int i = 0; i < 500 && last[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		BufferedImage image = ImageIO.read(new File(path));
		System.out.println(path + ": " + new File(path).length() + " bytes, JPEG " + image.getWidth() + "x" + image.getHeight());
	}
}
