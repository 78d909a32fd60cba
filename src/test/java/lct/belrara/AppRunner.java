/*
 * Test runner that changes only class loading. It starts from Robolectric's default loader
 * configuration and adds one exclusion, so every test class that runs with AppRunner gets the
 * org.apache.http classes from outside the instrumented jar.
 */
package lct.belrara;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host, with the app's Apache HttpClient taken whole from the class path:
 * the host's own android-all holds old org.apache.http classes that clash with it over https.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
