// Stand-in for the Lua engine's event helpers (the engine is not served by any registry): builds
// event tables and hands them to the Runtime listeners that the game added for their name.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CoronaLua {
	private static final Map<LuaState, Map<String, List<JavaFunction>>> LISTENERS =
		new WeakHashMap<LuaState, Map<String, List<JavaFunction>>>();

	private CoronaLua() {
	}

	/** As the game's Runtime:addEventListener(name, listener). */
	public static void addEventListener(LuaState luaState, String name, JavaFunction listener) {
		LISTENERS.computeIfAbsent(luaState, k -> new HashMap<String, List<JavaFunction>>())
			.computeIfAbsent(name, k -> new ArrayList<JavaFunction>()).add(listener);
	}

	/** Pushes an event table whose field name is name. */
	public static void newEvent(LuaState luaState, String name) {
		luaState.newTable();
		luaState.pushString(name);
		luaState.setField(-2, "name");
	}

	/** Pops the event table on top and calls each listener added for its name with it. */
	public static void dispatchRuntimeEvent(LuaState luaState, int nresults) {
		// nresults is ignored and nothing is left on the stack, whereas the engine's version calls
		// Runtime:dispatchEvent and leaves that many of its results.
		Map<?, ?> event = luaState.toJavaObject(-1, Map.class);
		luaState.pop(1);
		Map<String, List<JavaFunction>> byName = LISTENERS.get(luaState);
		List<JavaFunction> listeners = byName == null ? null : byName.get(event.get("name"));
		if (listeners != null) {
			for (JavaFunction listener : new ArrayList<JavaFunction>(listeners)) {
				luaState.call(listener, event);
			}
		}
	}
}
