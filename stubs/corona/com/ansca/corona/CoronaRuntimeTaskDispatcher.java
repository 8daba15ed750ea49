// Stand-in for the Lua engine's task dispatcher (the engine is not served by any registry): runs
// each task it is sent on its runtime, at once, on the caller's thread.
package com.ansca.corona;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(CoronaRuntimeTask task) {
		// The engine's dispatcher instead queues the task for its runtime's thread.
		task.executeUsing(runtime);
	}
}
