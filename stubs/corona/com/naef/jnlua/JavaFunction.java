// Stand-in for the Lua engine's jnlua binding (not served by any registry): a Java function Lua can
// call. It reads its arguments from the LuaState, pushes its results and returns how many it pushed.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState luaState);
}
