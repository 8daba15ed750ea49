// Stand-in for the Lua engine's environment (the engine is not served by any registry): knows the
// CoronaActivity that is between its onCreate and its onDestroy.
package com.ansca.corona;

public final class CoronaEnvironment {
	static CoronaActivity coronaActivity;

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}
}
