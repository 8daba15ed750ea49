/*
 * Tests the camera plug-in's Lua functions under Robolectric, calling them as the game would and
 * recording every synthesisCamera event in the order it arrives. setUp gives each test one back
 * camera, the camera feature and permission, a set-up CoronaActivity, the loaded module, the
 * listener and default mask settings. call() idles the main looper after each function, so view
 * work posted by the plug-in is done before any assertion. open() also fires the preview's surface
 * callback, and awaitEvent waits out the JPEG writer's own thread. overlay() and child() find the
 * views the plug-in adds to the activity's overlay.
 */
package plugin.synthesisCamera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import device.ShadowJpegCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class LuaLoaderTest {
	/**
	 * The event that both the back key and the close button are expected to send.
	 */
	private static final Map<String, String> CANCELLED = Map.of("name", "synthesisCamera", "phase", "cancelled");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the listener added in setUp, oldest first; awaitEvent and the assertions index
	 * into it.
	 */
	private final List<Map<?, ?>> events = new ArrayList<Map<?, ?>>();
	private ActivityController<CoronaActivity> controller;
	private LuaState lua;
	private Map<?, ?> module;
	private String path;

	@Before
	public void setUp() {
		// Each test starts with exactly one camera, a back camera with id 0. Tests that need
		// another set-up clear it and add their own.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// setup() takes the activity through onCreate, so the overlay exists and CoronaEnvironment
		// knows the activity before open is called.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		lua = controller.get().getRuntime().getLuaState();
		module = (Map<?, ?>) lua.call(new LuaLoader(), "plugin.synthesisCamera")[0];
		CoronaLua.addEventListener(lua, "synthesisCamera", luaState -> {
			events.add(luaState.toJavaObject(1, Map.class));
			return 0;
		});
		// The mask settings outlive a session, so each test starts from the defaults.
		call("setMask", false, 0.70, 0.30, 0.48, false);
		// The folder new does not exist in the fresh temporary folder, so a passing capture shows
		// that the plug-in makes the output's parent directories.
		path = new File(folder.getRoot(), "new/shot.jpg").getPath();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	private Object[] call(String name, Object... arguments) {
		Object[] results = lua.call((JavaFunction) module.get(name), arguments);
		// Idles after every call, so main-thread work the function posted has already run when the
		// caller asserts.
		shadowOf(getMainLooper()).idle();
		return results;
	}

	/** Opens a session at path and hands the preview its surface, as the renderer does. */
	private FrameLayout open() {
		assertArrayEquals(new Object[] {true}, call("open", path));
		FrameLayout root = overlay();
		TextureView preview = (TextureView) root.getChildAt(0);
		// Nothing creates a real surface under Robolectric, so the listener the plug-in set is
		// called directly with a new SurfaceTexture.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
		return root;
	}

	private FrameLayout overlay() {
		ViewGroup overlayView = controller.get().getOverlayView();
		// Gives null when the overlay view has no child, which is the state after close, cancel,
		// capture or a failed open.
		return overlayView.getChildCount() == 0 ? null : (FrameLayout) overlayView.getChildAt(0);
	}

	/**
	 * Matches on the simple class name of each direct child and returns the first match, or null
	 * when no child matches.
	 */
	private static View child(ViewGroup root, String className) {
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getClass().getSimpleName().equals(className)) {
				return root.getChildAt(i);
			}
		}
		return null;
	}

	/** Runs the main looper until the count-th event has come, as the JPEG is written on a thread of its own. */
	private Map<?, ?> awaitEvent(int count) throws InterruptedException {
		// Waits at most about 5 s (500 rounds of 10 ms). If fewer than count events have come by
		// then, events.get throws IndexOutOfBoundsException and the test fails.
		for (int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return events.get(count - 1);
	}

	@Test
	public void requireRegistersEveryFunction() {
		for (String name : new String[] {"open", "close", "isAvailable", "setMask", "pause", "resume", "capture"}) {
			assertTrue(name, module.get(name) instanceof JavaFunction);
		}
	}

	@Test
	public void isAvailableFollowsTheCameraFeature() {
		assertArrayEquals(new Object[] {true}, call("isAvailable"));
		// The answer follows the feature at each call, so turning it off after setUp is enough.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
		assertArrayEquals(new Object[] {false}, call("isAvailable"));
	}

	@Test
	public void openShowsTheOverlayAndPrefersTheBackCamera() {
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		FrameLayout root = open();
		assertSame(controller.get().getOverlayView(), root.getParent());
		// The back camera has id 1 here, and the front camera takes id 0, so this shows the back
		// camera was chosen over the lower id.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(events.isEmpty());
	}

	@Test
	public void openRefusesWithAReason() {
		// The checks are made in this order: an empty path first, then the permission, then
		// whether an activity exists.
		assertArrayEquals(new Object[] {false, "output_path_required"}, call("open", ""));
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		assertArrayEquals(new Object[] {false, "camera_permission_denied"}, call("open", path));
		// Destroying the activity makes the stub's onDestroy clear
		// CoronaEnvironment.coronaActivity, which is what gives activity_unavailable.
		controller.pause().stop().destroy();
		assertArrayEquals(new Object[] {false, "activity_unavailable"}, call("open", path));
	}

	@Test
	public void openWithNoCameraSendsCameraUnavailable() {
		ShadowCamera.clearCameraInfo();
		// With no camera, open itself still returns true, since the helper asserts it. The failure
		// comes only as an error event, and the overlay is taken down.
		open();
		assertEquals(List.of(Map.of("name", "synthesisCamera", "phase", "error", "error", "camera_unavailable")), events);
		assertNull(overlay());
	}

	@Test
	public void captureWritesTheJpegAndCloses() throws Exception {
		// Capture with no open session returns false and sends nothing.
		assertArrayEquals(new Object[] {false}, call("capture"));
		open();
		assertArrayEquals(new Object[] {true}, call("capture"));
		assertEquals(Map.of("name", "synthesisCamera", "phase", "captured", "path", path), awaitEvent(1));
		BufferedImage image = ImageIO.read(new File(path));
		// the largest of the camera's picture sizes, 320x240, 640x480 and 800x600
		assertEquals(800, image.getWidth());
		assertEquals(600, image.getHeight());
		assertNull(overlay());
		// A capture sends exactly one event, the captured one.
		assertEquals(1, events.size());
	}

	@Test
	public void captureUnderAFileReportsTheWriteFailure() throws Exception {
		// The parent of shot.jpg is a regular file, so neither the directory nor the JPEG can be
		// made. The error text starts with image_write_failed: and is followed by a detail.
		path = folder.newFile("file").getPath() + "/shot.jpg";
		open();
		call("capture");
		assertTrue(awaitEvent(1).get("error").toString().startsWith("image_write_failed:"));
	}

	@Test
	public void pauseHidesTheOverlayUntilResume() throws Exception {
		// pause and resume return false while no session is open.
		assertArrayEquals(new Object[] {false}, call("pause"));
		assertArrayEquals(new Object[] {false}, call("resume"));
		FrameLayout root = open();
		assertArrayEquals(new Object[] {true}, call("pause"));
		assertEquals(Map.of("name", "synthesisCamera", "phase", "paused", "path", path), awaitEvent(1));
		assertEquals(View.INVISIBLE, root.getVisibility());
		// Pausing also writes a non-empty file at the session's path, reported by the paused event
		// above.
		assertTrue(new File(path).length() > 0);

		call("capture");
		// While paused, capture must send nothing. The test waits 200 ms and idles so that a
		// wrongly started write would have had time to report.
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, events.size());

		assertArrayEquals(new Object[] {true}, call("resume"));
		assertEquals(View.VISIBLE, root.getVisibility());
		call("capture");
		assertEquals("captured", awaitEvent(2).get("phase"));
	}

	@Test
	public void setMaskAppliesAtOnceAndToLaterSessions() throws Exception {
		FrameLayout root = open();
		assertNull(child(root, "ReticleView"));
		// Enabling the mask while a session is open adds the reticle at once. With the last
		// argument false, no EyeView is added.
		call("setMask", true, 0.70, 0.30, 0.48, false);
		View reticle = child(root, "ReticleView");
		assertNotNull(reticle);
		assertNull(child(root, "EyeView"));
		// A lower index is drawn first, so the reticle lies under the close and shutter controls.
		assertTrue(root.indexOfChild(reticle) < root.indexOfChild(child(root, "CloseView")));
		assertTrue(root.indexOfChild(reticle) < root.indexOfChild(child(root, "ShutterView")));

		// Out of range: clamped to 0.98 and 0.08 of the shorter side.
		call("close");
		// Set while closed, so only the next open can apply it.
		call("setMask", true, 5, 0, 2, true);
		root = open();
		assertNotNull(child(root, "ReticleView"));
		View eye = child(root, "EyeView");
		float shorter = Math.min(root.getWidth(), root.getHeight());
		float inset = 23 * app.getResources().getDisplayMetrics().density;
		// On a 480x800 root at density 1, the shorter side is 480. The expected eye centre x is
		// then 240 + 480*0.98/2 - 23 = 452.2. On the next line, y is 400 + 480*0.08/2 - 23 =
		// 396.2, within one pixel.
		assertEquals(root.getWidth() / 2.0f + shorter * 0.98f / 2 - inset, eye.getLeft() + eye.getWidth() / 2.0f, 1);
		assertEquals(root.getHeight() / 2.0f + shorter * 0.08f / 2 - inset, eye.getTop() + eye.getHeight() / 2.0f, 1);

		// Tapping the eye pauses the session, just as pause does.
		eye.performClick();
		assertEquals("paused", awaitEvent(1).get("phase"));
	}

	@Test
	public void closeRemovesTheOverlayWithNoEvent() {
		open();
		call("close");
		assertNull(overlay());
		// close ends the session without any event, unlike the cancel paths in the next test.
		assertTrue(events.isEmpty());
	}

	@Test
	public void backKeyAndCloseButtonCancel() {
		open();
		// Key down alone does nothing; the cancel comes on key up.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(events.isEmpty());
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of(CANCELLED), events);
		assertNull(overlay());

		// A new session can be opened after a cancel, and its close button cancels it the same
		// way.
		child(open(), "CloseView").performClick();
		assertEquals(List.of(CANCELLED, CANCELLED), events);
		assertNull(overlay());
	}

	@Test
	public void controlsFollowTheRotation() {
		FrameLayout root = open();
		float density = app.getResources().getDisplayMetrics().density;
		View close = child(root, "CloseView");
		View shutter = child(root, "ShutterView");
		// In portrait, the close button is centred 42 dp from the top-left corner, and the shutter
		// is centred across the width, 71 dp above the bottom.
		assertEquals(42 * density, close.getLeft() + close.getWidth() / 2.0f, 1);
		assertEquals(42 * density, close.getTop() + close.getHeight() / 2.0f, 1);
		assertEquals(root.getWidth() / 2.0f, shutter.getLeft() + shutter.getWidth() / 2.0f, 1);
		assertEquals(root.getHeight() - 71 * density, shutter.getTop() + shutter.getHeight() / 2.0f, 1);

		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The engine's activity keeps running through a rotation; its window is laid out anew.
		controller.get().getWindow().setAttributes(controller.get().getWindow().getAttributes());
		shadowOf(getMainLooper()).idle();
		assertTrue(root.getWidth() > root.getHeight());
		// In landscape, the shutter moves to the right edge, 71 dp in, centred down the height.
		assertEquals(root.getWidth() - 71 * density, shutter.getLeft() + shutter.getWidth() / 2.0f, 1);
		assertEquals(root.getHeight() / 2.0f, shutter.getTop() + shutter.getHeight() / 2.0f, 1);

		TextureView preview = (TextureView) root.getChildAt(0);
		// Losing the surface while a session is open sends camera_surface_lost as the only event
		// of this test.
		preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(preview.getSurfaceTexture());
		assertEquals(List.of(Map.of("name", "synthesisCamera", "phase", "error", "error", "camera_surface_lost")), events);
	}
}
