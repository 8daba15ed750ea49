package plugin.synthesisCamera;

import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.ShadowJpegCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class LuaLoaderTest {
	@Test
	public void requireRegistersEveryFunction() {
		CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		LuaState lua = activity.getRuntime().getLuaState();
		Map<?, ?> module = (Map<?, ?>) lua.call(new LuaLoader(), "plugin.synthesisCamera")[0];
		for (String name : new String[] {"open", "close", "isAvailable", "setMask", "pause", "resume", "capture"}) {
			assertTrue(name, module.get(name) instanceof JavaFunction);
		}
	}
}
