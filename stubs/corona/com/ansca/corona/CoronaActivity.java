// Stand-in for the Lua engine's activity (the engine is not served by any registry): its content is
// the overlay FrameLayout that plug-ins add their views to, and it owns the runtime and the
// dispatcher that runs tasks on it.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CoronaActivity extends Activity {
	private final CoronaRuntime runtime = new CoronaRuntime();
	private final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
	private FrameLayout overlayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		CoronaEnvironment.coronaActivity = this;
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.coronaActivity = null;
		super.onDestroy();
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}
}
