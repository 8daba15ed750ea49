/*
 * Exposes a Lua library whose functions open a full-screen camera overlay, set its framing mask,
 * and save one JPEG to a path that Lua supplies. invoke registers the functions. Those that act on
 * a session read the shared activeSession under SESSION_LOCK and post their work to the UI thread,
 * so the session's views and camera are driven from there. A CameraSession builds its views in
 * show(), starts the camera once the TextureView surface exists, and ends through closeInternal,
 * which clears activeSession and releases the camera. Results reach Lua later as runtime events
 * whose phase is captured, paused, cancelled or error.
 */
package plugin.synthesisCamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Native single-sample camera overlay.
 *
 * Shows a full-screen camera preview with an optional framing mask and
 * captures one JPEG to the requested output path.
 */
public class LuaLoader implements JavaFunction {
	/**
	 * Name put on every event built by dispatchEvent; Lua runtime-event listeners see it as the
	 * event name.
	 */
	private static final String EVENT_NAME = "synthesisCamera";
	/**
	 * Guards activeSession and maskConfig, which functions on the Lua thread read and runnables on
	 * the UI thread write.
	 */
	private static final Object SESSION_LOCK = new Object();

	/**
	 * The session currently shown, or null. open replaces it; closeActive clears it, and so does
	 * the session's own closeInternal through clearIfActive.
	 */
	private static CameraSession activeSession;
	/**
	 * Mask settings copied into each new session by its constructor, so a later open starts with
	 * the latest setMask values. The defaults are mask off, 0.70 and 0.30 of the shorter side, dim
	 * 0.48, and no inspect button.
	 */
	private static MaskConfig maskConfig = new MaskConfig(false, 0.70f, 0.30f, 0.48f, false);

	@Override
	public int invoke(LuaState luaState) {
		NamedJavaFunction[] functions = new NamedJavaFunction[] {
			new OpenFunction(),
			new CloseFunction(),
			new IsAvailableFunction(),
			new SetMaskFunction(),
			new PauseFunction(),
			new ResumeFunction(),
			new CaptureFunction()
		};
		luaState.register(luaState.toString(1), functions);
		return 1;
	}

	private static final class OpenFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "open";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Lua call open(path). Returns true once the open is queued, or false plus a reason
			// string. Camera and surface failures arrive later as error events.
			final String outputPath = luaState.toString(1);
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// The activity is checked first, so its reason is reported even when the path is also
			// missing.
			if (activity == null || outputPath == null || outputPath.length() == 0) {
				luaState.pushBoolean(false);
				luaState.pushString(activity == null ? "activity_unavailable" : "output_path_required");
				return 2;
			}
			// The overlay never asks for permission itself. Lua must hold CAMERA beforehand, or
			// this returns false and camera_permission_denied.
			if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				luaState.pushBoolean(false);
				luaState.pushString("camera_permission_denied");
				return 2;
			}

			// Views must be built on the UI thread, so the session is created inside this runnable
			// and does not yet exist when the function returns.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes any earlier session without a cancelled event, so only one overlay
					// and one open camera exist at a time.
					closeActive(false);
					CameraSession session = new CameraSession(activity, outputPath);
					// Published before show() so that pause, capture or setMask calls from Lua can
					// reach the session while its camera is still starting.
					synchronized (SESSION_LOCK) {
						activeSession = session;
					}
					session.show();
				}
			});
			luaState.pushBoolean(true);
			return 1;
		}
	}

	private static final class CloseFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "close";
		}

		@Override
		public int invoke(LuaState luaState) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeActive(false);
					}
				});
			}
			return 0;
		}
	}

	private static final class IsAvailableFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isAvailable";
		}

		@Override
		public int invoke(LuaState luaState) {
			// Reports only whether the device declares any camera. It checks neither the
			// permission nor whether a camera can actually be opened.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			boolean available = activity != null &&
				activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
			luaState.pushBoolean(available);
			return 1;
		}
	}

	private static final class SetMaskFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setMask";
		}

		@Override
		public int invoke(LuaState luaState) {
			boolean enabled = luaState.toBoolean(1);
			float widthShortRatio = (float) luaState.toNumber(2);
			float heightShortRatio = (float) luaState.toNumber(3);
			float dimAlpha = (float) luaState.toNumber(4);
			boolean inspectEnabled = luaState.toBoolean(5);
			final MaskConfig nextConfig = new MaskConfig(enabled, widthShortRatio, heightShortRatio, dimAlpha, inspectEnabled);

			// Stored globally first, so a session opened afterwards also starts with this config.
			synchronized (SESSION_LOCK) {
				maskConfig = nextConfig;
			}

			final CameraSession session;
			// If open's runnable has not yet published its session, that session still gets this
			// config, because its constructor reads maskConfig.
			synchronized (SESSION_LOCK) {
				session = activeSession;
			}
			// Only a live session is updated. The update runs on the UI thread because
			// applyMaskConfig adds and removes views.
			if (session != null) {
				session.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						session.applyMaskConfig(nextConfig);
					}
				});
			}
			return 0;
		}
	}

	private static final class PauseFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "pause";
		}

		@Override
		public int invoke(LuaState luaState) {
			final CameraSession session;
			synchronized (SESSION_LOCK) {
				session = activeSession;
			}
			if (session == null) {
				luaState.pushBoolean(false);
				return 1;
			}
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.pauseForInspection();
				}
			});
			luaState.pushBoolean(true);
			return 1;
		}
	}

	private static final class ResumeFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "resume";
		}

		@Override
		public int invoke(LuaState luaState) {
			final CameraSession session;
			synchronized (SESSION_LOCK) {
				session = activeSession;
			}
			if (session == null) {
				luaState.pushBoolean(false);
				return 1;
			}
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.resumePreview();
				}
			});
			luaState.pushBoolean(true);
			return 1;
		}
	}

	private static final class CaptureFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "capture";
		}

		@Override
		public int invoke(LuaState luaState) {
			final CameraSession session;
			synchronized (SESSION_LOCK) {
				session = activeSession;
			}
			if (session == null) {
				luaState.pushBoolean(false);
				return 1;
			}
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.capture();
				}
			});
			luaState.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Takes and clears activeSession in one locked step, so two callers cannot both pick up the
	 * same session. The close itself runs outside the lock.
	 */
	private static void closeActive(boolean cancelled) {
		CameraSession session;
		synchronized (SESSION_LOCK) {
			session = activeSession;
			activeSession = null;
		}
		if (session != null) {
			session.closeInternal(cancelled);
		}
	}

	/**
	 * Clears the global only if it still points at this session. A session closing itself after
	 * open has installed a newer one must not drop the newer one.
	 */
	private static void clearIfActive(CameraSession session) {
		synchronized (SESSION_LOCK) {
			if (activeSession == session) {
				activeSession = null;
			}
		}
	}

	/**
	 * Queues an event for the Lua runtime thread, setting path and error only when they are
	 * non-null. Without an activity or a dispatcher, the event is silently dropped. For example, a
	 * failed open yields phase "error" with error "camera_unavailable".
	 */
	private static void dispatchEvent(final String phase, final String path, final String error) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return;
		}
		CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
		if (dispatcher == null) {
			return;
		}
		dispatcher.send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				// Runs on the runtime thread, the only thread here that touches this LuaState.
				LuaState luaState = runtime.getLuaState();
				// newEvent pushes a table. Each setField(-2, ...) then pops the value just pushed
				// into that table.
				CoronaLua.newEvent(luaState, EVENT_NAME);

				luaState.pushString(phase);
				luaState.setField(-2, "phase");

				if (path != null) {
					luaState.pushString(path);
					luaState.setField(-2, "path");
				}

				if (error != null) {
					luaState.pushString(error);
					luaState.setField(-2, "error");
				}

				try {
					CoronaLua.dispatchRuntimeEvent(luaState, 0);
				} catch (Exception ignored) {
					// Dispatch failures are ignored.
				}
			}
		});
	}

	/**
	 * Converts density-independent pixels to whole pixels. At density 2.75, 52 dp becomes
	 * round(143.0) = 143 px.
	 */
	private static int dp(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Bounds value to the range from min to max; for example, clamp(1.2, 0, 0.9) gives 0.9.
	 */
	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Immutable, so one instance can be handed from the Lua thread to the UI thread without
	 * copying. The clamping keeps the mask non-empty and within the shorter screen side, and keeps
	 * the dimming at or below 90% opacity.
	 */
	private static final class MaskConfig {
		final boolean enabled;
		final float widthShortRatio;
		final float heightShortRatio;
		final float dimAlpha;
		final boolean inspectEnabled;

		MaskConfig(boolean enabled, float widthShortRatio, float heightShortRatio, float dimAlpha, boolean inspectEnabled) {
			this.enabled = enabled;
			this.widthShortRatio = clamp(widthShortRatio, 0.10f, 0.98f);
			this.heightShortRatio = clamp(heightShortRatio, 0.08f, 0.95f);
			this.dimAlpha = clamp(dimAlpha, 0.0f, 0.90f);
			this.inspectEnabled = inspectEnabled;
		}
	}

	private static final class CloseView extends View {
		/**
		 * A single Paint is reconfigured for each shape drawn in onDraw.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CloseView(Context context) {
			super(context);
			setClickable(true);
		}

		/**
		 * Draws from the view's current size, so the icon follows whatever size setCenter assigns.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float cx = getWidth() / 2.0f;
			float cy = getHeight() / 2.0f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x77000000);
			canvas.drawCircle(cx, cy, Math.min(getWidth(), getHeight()) * 0.48f, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(getContext(), 3));
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(0xffffffff);
			// Each arm reaches 11 dp from the centre, so the X spans 22 dp inside the 52 dp
			// button.
			float r = dp(getContext(), 11);
			canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
			canvas.drawLine(cx + r, cy - r, cx - r, cy + r, paint);
		}
	}

	private static final class ShutterView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ShutterView(Context context) {
			super(context);
			setClickable(true);
		}

		/**
		 * Draws a white ring and, inside it, a filled disc 7 dp smaller.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float cx = getWidth() / 2.0f;
			float cy = getHeight() / 2.0f;
			// In an 82 dp view the radius is about 35.3 dp. Half of the 4 dp stroke lies outside
			// the circle line, giving about 37.3 dp, which still fits within the 41 dp half-width.
			float radius = Math.min(getWidth(), getHeight()) * 0.43f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(getContext(), 4));
			paint.setColor(0xffffffff);
			canvas.drawCircle(cx, cy, radius, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xeeffffff);
			canvas.drawCircle(cx, cy, radius - dp(getContext(), 7), paint);
		}
	}

	private static final class EyeView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		EyeView(Context context) {
			super(context);
			setClickable(true);
		}

		/**
		 * Draws a 24 by 14 dp oval with a 3.2 dp pupil on a translucent disc.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float w = getWidth();
			float h = getHeight();
			float cx = w / 2.0f;
			float cy = h / 2.0f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x77000000);
			canvas.drawCircle(cx, cy, Math.min(w, h) * 0.48f, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(getContext(), 2.2f));
			paint.setColor(0xffffffff);
			RectF eye = new RectF(cx - dp(getContext(), 12), cy - dp(getContext(), 7), cx + dp(getContext(), 12), cy + dp(getContext(), 7));
			canvas.drawOval(eye, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, dp(getContext(), 3.2f), paint);
		}
	}

	/**
	 * Not clickable and drawn under the controls. It reads the session's mask on every draw, so it
	 * always matches the current sessionMask.
	 */
	private static final class ReticleView extends View {
		private final CameraSession session;
		private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

		ReticleView(Context context, CameraSession session) {
			super(context);
			this.session = session;
			setClickable(false);
			frame.setColor(0xffffffff);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(dp(context, 2.5f));
			cross.setColor(0xffffffff);
			cross.setStrokeWidth(dp(context, 2));
			cross.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float w = getWidth();
			float h = getHeight();
			RectF area = session.maskRect();
			// With the default 0.48, alpha is round(122.4) = 122. Shifted into the top byte, this
			// gives black at that alpha.
			int alpha = Math.round(255 * session.sessionMask.dimAlpha);
			dim.setColor(alpha << 24);
			// The top and bottom bands span the full width, while the side pieces cover only the
			// rows between them, so no area is dimmed twice and the corners do not come out
			// darker.
			canvas.drawRect(0, 0, w, area.top, dim);
			canvas.drawRect(0, area.bottom, w, h, dim);
			canvas.drawRect(0, area.top, area.left, area.bottom, dim);
			canvas.drawRect(area.right, area.top, w, area.bottom, dim);
			canvas.drawRect(area, frame);

			float cx = area.centerX();
			float cy = area.centerY();
			// The cross arms run from 7 dp to 28 dp away from the centre, leaving a 14 dp clear
			// gap in the middle.
			float gap = dp(getContext(), 7);
			float len = dp(getContext(), 28);
			canvas.drawLine(cx - len, cy, cx - gap, cy, cross);
			canvas.drawLine(cx + gap, cy, cx + len, cy, cross);
			canvas.drawLine(cx, cy - len, cx, cy - gap, cross);
			canvas.drawLine(cx, cy + gap, cx, cy + len, cross);
		}
	}

	/**
	 * Owns the overlay views and the camera for one open call. The closed, capturing and paused
	 * flags gate every action, and closed is never reset, so a closed session is never reused.
	 */
	private static final class CameraSession implements TextureView.SurfaceTextureListener {
		private final String outputPath;
		private final CoronaActivity activity;
		/**
		 * The current mask, read by maskRect and ReticleView and replaced by applyMaskConfig.
		 */
		private MaskConfig sessionMask;

		private FrameLayout root;
		private TextureView preview;
		private CloseView closeView;
		private ShutterView shutterView;
		private ReticleView reticle;
		private EyeView inspectView;
		private Camera camera;
		private Camera.CameraInfo cameraInfo;
		private Camera.Size previewSize;
		private int cameraId = -1;
		/**
		 * Set while a picture is being taken and saved, to block a second shot. resumePreview and
		 * finishPaused clear it; a capture instead ends the session.
		 */
		private boolean capturing;
		private boolean closed;
		/**
		 * Set after an inspection picture is saved. takePicture leaves the preview stopped, so
		 * resumePreview restarts it.
		 */
		private boolean paused;

		/**
		 * Snapshots the global mask under the lock. Later setMask calls reach this session through
		 * applyMaskConfig.
		 */
		CameraSession(CoronaActivity activity, String outputPath) {
			this.activity = activity;
			this.outputPath = outputPath;
			synchronized (SESSION_LOCK) {
				this.sessionMask = maskConfig;
			}
		}

		/**
		 * Builds the views in z-order: the preview at index 0, then the optional reticle at index
		 * 1 and the inspect button, then close and shutter. Controls get their final positions
		 * from layoutControls on each layout change.
		 */
		void show() {
			if (closed) {
				return;
			}

			root = new FrameLayout(activity);
			root.setBackgroundColor(0xff000000);
			root.setClickable(true);
			// Focusable in touch mode and given focus below, so the key listener receives Back.
			root.setFocusableInTouchMode(true);
			root.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back is consumed on both key down and key up, but it acts only on up, so one
					// press cancels once.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						cancel();
						return true;
					}
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});

			preview = new TextureView(activity);
			// The camera starts from onSurfaceTextureAvailable once the surface exists.
			preview.setSurfaceTextureListener(this);
			root.addView(preview, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

			// Applied after the preview is added, so index 1 places the reticle directly above it.
			applyMaskConfig(sessionMask);

			closeView = new CloseView(activity);
			root.addView(closeView, new FrameLayout.LayoutParams(dp(52), dp(52)));
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});

			shutterView = new ShutterView(activity);
			root.addView(shutterView, new FrameLayout.LayoutParams(dp(82), dp(82)));
			shutterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					capture();
				}
			});

			// Every layout pass refits the preview transform, the display orientation and the
			// control positions, which handles rotation without rebuilding the session.
			root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					applyPreviewScale();
					updateDisplayOrientation();
					layoutControls();
					layoutInspect();
				}
			});

			// Added to the activity's overlay view, full size, so it covers the runtime's content.
			activity.getOverlayView().addView(root, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
			root.requestFocus();

			// Covers a surface that already exists. startCamera returns early once the camera is
			// open, so a later callback does no harm.
			if (preview.isAvailable()) {
				startCamera(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
			}
		}

		private int dp(float value) {
			return LuaLoader.dp(activity, value);
		}

		/**
		 * A rectangle centred in root and sized from the shorter side. On a 1080 by 2340 screen
		 * with 0.70 and 0.30 it is 756 by 324 px, with left 162 and top 1008. Before show it
		 * returns an empty rect.
		 */
		private RectF maskRect() {
			if (root == null) {
				return new RectF();
			}
			float w = root.getWidth();
			float h = root.getHeight();
			float shorter = Math.min(w, h);
			float maskW = shorter * sessionMask.widthShortRatio;
			float maskH = shorter * sessionMask.heightShortRatio;
			return new RectF(
				w / 2.0f - maskW / 2.0f,
				h / 2.0f - maskH / 2.0f,
				w / 2.0f + maskW / 2.0f,
				h / 2.0f + maskH / 2.0f);
		}

		/**
		 * A null config falls back to the same defaults as maskConfig. The reticle and inspect
		 * views are rebuilt rather than updated; before show, only the config is stored.
		 */
		void applyMaskConfig(MaskConfig config) {
			sessionMask = config == null ? new MaskConfig(false, 0.70f, 0.30f, 0.48f, false) : config;
			if (root == null) {
				return;
			}

			if (reticle != null) {
				root.removeView(reticle);
				reticle = null;
			}
			if (inspectView != null) {
				root.removeView(inspectView);
				inspectView = null;
			}

			if (sessionMask.enabled) {
				reticle = new ReticleView(activity, this);
				// Just above the preview, so the dimming stays beneath the close and shutter buttons.
				root.addView(reticle, 1, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
				// The inspect button exists only with an enabled mask, so the inspect flag alone
				// has no effect.
				if (sessionMask.inspectEnabled) {
					inspectView = new EyeView(activity);
					root.addView(inspectView, new FrameLayout.LayoutParams(dp(42), dp(42)));
					inspectView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pauseForInspection();
						}
					});
				}
			}
			// Positions a newly added inspect button against the current mask rect right away.
			layoutInspect();
		}

		/**
		 * Places the view so its centre is at (cx, cy). For a 143 px view centred at 115.5, the
		 * left margin is round(44.0) = 44. TOP and LEFT gravity makes the margins count from
		 * root's top-left corner.
		 */
		private void setCenter(View view, float cx, float cy, int size) {
			if (view == null) {
				return;
			}
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			int left = Math.round(cx - size / 2.0f);
			int top = Math.round(cy - size / 2.0f);
			// setLayoutParams requests a layout, so an unchanged view is left alone.
			if (lp.width == size && lp.height == size && lp.leftMargin == left && lp.topMargin == top) {
				return;
			}
			lp.width = size;
			lp.height = size;
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.leftMargin = left;
			lp.topMargin = top;
			view.setLayoutParams(lp);
		}

		/**
		 * Judged from root's size rather than the device setting. It is false before the first
		 * layout, when both sides are 0.
		 */
		private boolean isLandscape() {
			return root != null && root.getWidth() > root.getHeight();
		}

		/**
		 * In portrait, close sits 42 dp in from the top-left and the shutter is centred 71 dp
		 * above the bottom. In landscape at ROTATION_90 the shutter goes to the right edge and
		 * close to the bottom-left; at any other landscape rotation they swap sides.
		 */
		private void layoutControls() {
			if (root == null || closeView == null || shutterView == null) {
				return;
			}
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			float w = root.getWidth();
			float h = root.getHeight();
			int closeSize = dp(52);
			int shutterSize = dp(82);
			float inset = dp(42);
			float shutterOffset = dp(71);

			if (!isLandscape()) {
				setCenter(closeView, inset, inset, closeSize);
				setCenter(shutterView, w / 2.0f, h - shutterOffset, shutterSize);
				return;
			}

			if (rotation == Surface.ROTATION_90) {
				setCenter(closeView, inset, h - inset, closeSize);
				setCenter(shutterView, w - shutterOffset, h / 2.0f, shutterSize);
			} else {
				setCenter(closeView, w - inset, h - inset, closeSize);
				setCenter(shutterView, shutterOffset, h / 2.0f, shutterSize);
			}
		}

		/**
		 * Puts the icon 23 dp inside the mask's bottom-right corner. In landscape at ROTATION_270
		 * it uses the bottom-left corner instead.
		 */
		private void layoutInspect() {
			if (root == null || inspectView == null) {
				return;
			}
			RectF area = maskRect();
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			int iconSize = dp(42);
			float inset = dp(23);
			float cx;
			if (isLandscape() && rotation == Surface.ROTATION_270) {
				cx = area.left + inset;
			} else {
				cx = area.right - inset;
			}
			setCenter(inspectView, cx, area.bottom - inset, iconSize);
		}

		/**
		 * Returns the first back-facing camera, otherwise camera 0 of any facing, or -1 when the
		 * device reports no cameras.
		 */
		private int findCameraId() {
			int count = Camera.getNumberOfCameras();
			int fallback = -1;
			for (int i = 0; i < count; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (fallback < 0) {
					fallback = i;
				}
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					return i;
				}
			}
			return fallback;
		}

		/**
		 * Order matters here: cameraInfo is read before any orientation is computed, parameters
		 * are applied before the preview starts, and the scale is applied once previewSize is
		 * known. Any exception ends the session with an error such as
		 * camera_open_failed:RuntimeException.
		 */
		private void startCamera(SurfaceTexture surface, int width, int height) {
			// Ignores repeated starts and starts after close.
			if (closed || camera != null || surface == null) {
				return;
			}
			try {
				cameraId = findCameraId();
				if (cameraId < 0) {
					fail("camera_unavailable");
					return;
				}
				cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				camera = Camera.open(cameraId);
				Camera.Parameters params = camera.getParameters();

				Camera.Size pictureSize = choosePictureSize(params.getSupportedPictureSizes());
				if (pictureSize != null) {
					params.setPictureSize(pictureSize.width, pictureSize.height);
				}

				// Chosen against the surface's own size, so the crop in applyPreviewScale stays
				// small.
				previewSize = choosePreviewSize(params.getSupportedPreviewSizes(), width, height);
				if (previewSize != null) {
					params.setPreviewSize(previewSize.width, previewSize.height);
				}

				// Prefers continuous-picture focus, then auto. Otherwise the device default is
				// left unchanged.
				List<String> focusModes = params.getSupportedFocusModes();
				if (focusModes != null) {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
				}
				params.setJpegQuality(92);
				// Set at open and set again before each shot, because the display may have rotated
				// in between.
				params.setRotation(calculateJpegRotation());

				camera.setParameters(params);
				updateDisplayOrientation();
				camera.setPreviewTexture(surface);
				camera.startPreview();
				applyPreviewScale();
			} catch (Throwable t) {
				fail("camera_open_failed:" + t.getClass().getSimpleName());
			}
		}

		/**
		 * Picks the largest size at or under 16,000,000 pixels. From 4000 by 3000 (12,000,000) and
		 * 5472 by 3648 (19,961,856) it picks 4000 by 3000. If every size is over the cap, it
		 * returns the largest overall.
		 */
		private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
			if (sizes == null || sizes.isEmpty()) {
				return null;
			}
			long maxPixels = 16000000L;
			Camera.Size best = null;
			long bestPixels = 0L;
			for (Camera.Size size : sizes) {
				long pixels = (long) size.width * size.height;
				if (pixels <= maxPixels && pixels > bestPixels) {
					best = size;
					bestPixels = pixels;
				}
			}
			if (best != null) {
				return best;
			}
			return Collections.max(sizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size a, Camera.Size b) {
					long aPixels = (long) a.width * a.height;
					long bPixels = (long) b.width * b.height;
					return aPixels < bPixels ? -1 : (aPixels == bPixels ? 0 : 1);
				}
			});
		}

		/**
		 * Sizes are compared in the camera's orientation, so a 90 or 270 rotation swaps the
		 * surface's width and height. The score is 1000 times the log ratio error plus the log
		 * pixel-count error, so aspect ratio dominates. For a 1080 by 2340 surface at 90 degrees,
		 * 1920 by 1080 scores about 198 and 1440 by 1080 about 486. A surface without a positive
		 * size gets the first listed size.
		 */
		private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
			if (sizes == null || sizes.isEmpty()) {
				return null;
			}
			if (width <= 0 || height <= 0) {
				return sizes.get(0);
			}
			int previewDegrees = calculateDisplayOrientation();
			double targetWidth = width;
			double targetHeight = height;
			if (previewDegrees == 90 || previewDegrees == 270) {
				targetWidth = height;
				targetHeight = width;
			}
			double desiredRatio = targetWidth / targetHeight;
			double bestScore = Double.MAX_VALUE;
			Camera.Size bestSize = null;
			double targetPixels = Math.max(1.0d, (double) width * height);
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				double score = Math.abs(Math.log(ratio / desiredRatio)) * 1000.0d;
				score += Math.abs(Math.log((double) size.width * size.height / targetPixels));
				if (score < bestScore) {
					bestScore = score;
					bestSize = size;
				}
			}
			return bestSize;
		}

		/**
		 * Maps the display's Surface rotation to degrees, returning 0 for ROTATION_0 or any other
		 * value.
		 */
		private int displayDegrees() {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90) {
				return 90;
			} else if (rotation == Surface.ROTATION_180) {
				return 180;
			} else if (rotation == Surface.ROTATION_270) {
				return 270;
			}
			return 0;
		}

		/**
		 * For a back camera the result is the sensor orientation minus the display angle: sensor
		 * 90 gives 90 at rotation 0 and 180 at rotation 270. For a front camera it is mirrored:
		 * sensor 270 at rotation 0 gives 90. Without cameraInfo the result is 0.
		 */
		private int calculateDisplayOrientation() {
			if (cameraInfo == null) {
				return 0;
			}
			int degrees = displayDegrees();
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;
			}
			return (cameraInfo.orientation - degrees + 360) % 360;
		}

		/**
		 * A front camera adds the display angle instead: sensor 270 at rotation 90 gives (270 +
		 * 90) % 360 = 0.
		 */
		private int calculateJpegRotation() {
			if (cameraInfo == null) {
				return 0;
			}
			int degrees = displayDegrees();
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (cameraInfo.orientation + degrees) % 360;
			}
			// Back camera: orientation 90 at display rotation 90 gives 0, as the preview needs.
			return (cameraInfo.orientation - degrees + 360) % 360;
		}

		/**
		 * Called on every layout change, and does nothing until the camera is open.
		 */
		private void updateDisplayOrientation() {
			if (camera == null) {
				return;
			}
			try {
				camera.setDisplayOrientation(calculateDisplayOrientation());
			} catch (Throwable ignored) {
				// Orientation updates are best-effort.
			}
		}

		/**
		 * Centre-crops the frame to fill the view. For a 1080 by 2340 view and a 1920 by 1080
		 * preview rotated to 1080 by 1920, the scale is max(1.0, 1.21875). The x axis is therefore
		 * stretched by 1.21875 about the centre, cropping about 118 px from each side.
		 */
		private void applyPreviewScale() {
			if (preview == null || previewSize == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) {
				return;
			}
			int degrees = calculateDisplayOrientation();
			float previewWidth = previewSize.width;
			float previewHeight = previewSize.height;
			// The TextureView stretches each frame to its bounds, so the matrix is the ratio of
			// the cropped size to the view size, computed in display orientation.
			if (degrees == 90 || degrees == 270) {
				float swap = previewWidth;
				previewWidth = previewHeight;
				previewHeight = swap;
			}
			float scale = Math.max(
				preview.getWidth() / previewWidth,
				preview.getHeight() / previewHeight);
			float scaledWidth = previewWidth * scale;
			float scaledHeight = previewHeight * scale;
			Matrix matrix = new Matrix();
			matrix.setScale(
				scaledWidth / preview.getWidth(),
				scaledHeight / preview.getHeight(),
				preview.getWidth() / 2.0f,
				preview.getHeight() / 2.0f);
			preview.setTransform(matrix);
		}

		private void capture() {
			takePicture(false);
		}

		private void pauseForInspection() {
			takePicture(true);
		}

		/**
		 * Only the JPEG callback is requested. The bytes are written on a new thread, and the
		 * result is posted back to the UI thread, because finish and fail touch the views.
		 */
		private void takePicture(final boolean inspection) {
			if (closed || capturing || paused || camera == null) {
				return;
			}
			capturing = true;
			try {
				Camera.Parameters params = camera.getParameters();
				// Refreshes the JPEG rotation so the saved image matches the current display
				// orientation.
				params.setRotation(calculateJpegRotation());
				camera.setParameters(params);
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(final byte[] data, Camera ignored) {
						// Empty picture data ends the session with empty_image, handled on the UI
						// thread.
						if (data == null || data.length == 0) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fail("empty_image");
								}
							});
							return;
						}

						// Do disk IO off the camera callback.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String error;
								try {
									File outFile = new File(outputPath);
									File parent = outFile.getParentFile();
									// The parent directories are created only when missing. A
									// mkdirs failure is reported as
									// image_write_failed:IOException.
									if (parent != null && !parent.exists() && !parent.mkdirs()) {
										throw new IOException("mkdir_failed");
									}
									// false truncates any existing file, so a repeated pause or
									// capture overwrites the same path.
									FileOutputStream out = new FileOutputStream(outFile, false);
									try {
										out.write(data);
										out.flush();
									} finally {
										out.close();
									}
									error = null;
								} catch (Throwable t) {
									error = "image_write_failed:" + t.getClass().getSimpleName();
								}
								// If the session closed while the file was being written, fail,
								// finishPaused and finishCaptured all return early, so no event is
								// sent.
								final String finalError = error;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (finalError != null) {
											fail(finalError);
										} else if (inspection) {
											finishPaused();
										} else {
											finishCaptured();
										}
									}
								});
							}
						}, "SynthesisCameraWriter").start();
					}
				});
			} catch (Throwable t) {
				fail("capture_failed:" + t.getClass().getSimpleName());
			}
		}

		/**
		 * Hides the overlay instead of removing it and keeps the camera open, so resumePreview can
		 * restart the preview. paused keeps takePicture blocked until then.
		 */
		private void finishPaused() {
			if (closed) {
				return;
			}
			capturing = false;
			paused = true;
			if (root != null) {
				root.setVisibility(View.INVISIBLE);
			}
			dispatchEvent("paused", outputPath, null);
		}

		/**
		 * The flags are cleared only after startPreview succeeds. A failure ends the session with
		 * an error event.
		 */
		private void resumePreview() {
			if (closed || !paused || camera == null) {
				return;
			}
			try {
				camera.startPreview();
				paused = false;
				capturing = false;
				if (root != null) {
					root.setVisibility(View.VISIBLE);
					root.requestFocus();
				}
			} catch (Throwable t) {
				fail("camera_resume_failed:" + t.getClass().getSimpleName());
			}
		}

		/**
		 * The session closes first, and the event carries the path where the JPEG was just
		 * written.
		 */
		private void finishCaptured() {
			if (closed) {
				return;
			}
			closeInternal(false);
			dispatchEvent("captured", outputPath, null);
		}

		/**
		 * Reached from Back or the close button. The cancelled event carries no path.
		 */
		private void cancel() {
			if (closed) {
				return;
			}
			closeInternal(false);
			dispatchEvent("cancelled", null, null);
		}

		/**
		 * The closed check means only the first failure in a session is reported.
		 */
		private void fail(String error) {
			if (closed) {
				return;
			}
			closeInternal(false);
			dispatchEvent("error", null, error);
		}

		/**
		 * Safe to call more than once, and from any thread: off the main looper it re-posts itself
		 * to the UI thread. closed is set and the global cleared first, so later Lua calls no
		 * longer find this session.
		 */
		void closeInternal(final boolean notifyCancelled) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeInternal(notifyCancelled);
					}
				});
				return;
			}

			if (closed) {
				return;
			}
			closed = true;
			clearIfActive(this);

			// Removing root destroys the surface. With the listener detached, that produces no
			// callback into this session.
			if (preview != null) {
				preview.setSurfaceTextureListener(null);
			}
			if (camera != null) {
				// Each camera step has its own try, so a failing step still lets release run.
				// camera is then nulled so later calls see no camera.
				try {
					camera.setPreviewCallback(null);
				} catch (Throwable ignored) {
				}
				try {
					camera.stopPreview();
				} catch (Throwable ignored) {
				}
				try {
					camera.release();
				} catch (Throwable ignored) {
				}
				camera = null;
			}

			if (root != null) {
				ViewGroup parent = (ViewGroup) root.getParent();
				if (parent != null) {
					parent.removeView(root);
				}
				root = null;
			}

			// Sent only when the caller asks. The session's own exits send their own event after
			// closing.
			if (notifyCancelled) {
				dispatchEvent("cancelled", null, null);
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			startCamera(surface, width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			applyPreviewScale();
			updateDisplayOrientation();
			layoutControls();
			layoutInspect();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			if (!closed) {
				fail("camera_surface_lost");
			}
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}
}
