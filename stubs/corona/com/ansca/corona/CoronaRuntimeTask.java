// Stand-in for the Lua engine's runtime task (the engine is not served by any registry): work that
// the engine runs with its runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
