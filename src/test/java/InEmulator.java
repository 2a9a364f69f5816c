import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test of a class on the copy of that class that MicroEmulator's MIDlet class loader
 * loads, beside the game that GameMidlet started in the headless emulator: the game's classes
 * run as in the program, with their resource look-ups rewritten to the suite.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

	private static ClassLoader midletLoader;

	public InEmulator(Class<?> type) throws InitializationError {
		super(type);
	}

	private static synchronized ClassLoader midletLoader() {
		if (midletLoader == null) {
			Headless.main(new String[] { "--rms", "memory", "GameMidlet" });
			midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return midletLoader;
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				Class<?> twin = midletLoader().loadClass(getTestClass().getName());
				try {
					twin.getMethod(method.getName()).invoke(twin.getDeclaredConstructor().newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
