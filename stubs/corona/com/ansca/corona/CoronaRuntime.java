// Stand-in for the Lua engine's runtime (the engine is not served by any registry): holds the
// game's LuaState.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public LuaState getLuaState() {
		return luaState;
	}
}
