// Stand-in for the Lua engine's jnlua binding (not served by any registry): a Lua value stack of
// Java objects (nil as null, Boolean, Number, String, tables as java.util.Map, JavaFunction),
// indexed from 1 at the bottom of the current frame and from -1 at the top, as Lua does.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
	private final List<Object> stack = new ArrayList<Object>();
	private int base;

	/**
	 * Plays the host's part of a call from Lua: runs the function on a fresh frame holding the
	 * arguments and returns the values it left as results.
	 */
	public Object[] call(JavaFunction function, Object... arguments) {
		int outerBase = base;
		base = stack.size();
		try {
			for (Object argument : arguments) {
				stack.add(argument);
			}
			int count = function.invoke(this);
			return stack.subList(stack.size() - count, stack.size()).toArray();
		} finally {
			stack.subList(base, stack.size()).clear();
			base = outerBase;
		}
	}

	private int absolute(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private Object get(int index) {
		int position = absolute(index);
		return position >= base && position < stack.size() ? stack.get(position) : null;
	}

	public boolean toBoolean(int index) {
		Object value = get(index);
		return value != null && !Boolean.FALSE.equals(value);
	}

	public double toNumber(int index) {
		Object value = get(index);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return value instanceof String ? Double.parseDouble(((String) value).trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String toString(int index) {
		Object value = get(index);
		return value instanceof String || value instanceof Number ? String.valueOf(value) : null;
	}

	public <T> T toJavaObject(int index, Class<T> type) {
		return type.cast(get(index));
	}

	public void pushBoolean(boolean value) {
		stack.add(value);
	}

	public void pushString(String value) {
		stack.add(value);
	}

	public void newTable() {
		stack.add(new HashMap<String, Object>());
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	/** Stores the value on top into the table at index under key, and pops it. */
	@SuppressWarnings("unchecked")
	public void setField(int index, String key) {
		Map<String, Object> table = toJavaObject(index, Map.class);
		table.put(key, get(-1));
		pop(1);
	}

	/** Pushes a table of the functions under their names, as require returns a module. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		// moduleName is ignored, and the table is only pushed. jnlua's register also files the
		// module under that name as a global and in package.loaded.
		newTable();
		for (NamedJavaFunction function : functions) {
			stack.add(function);
			setField(-2, function.getName());
		}
	}
}
