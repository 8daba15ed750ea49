// Stand-in for the Lua engine's jnlua binding (not served by any registry): a JavaFunction that
// LuaState.register files under its name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
