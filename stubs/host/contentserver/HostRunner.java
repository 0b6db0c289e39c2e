/*
 * Stand-in for the Android device: runs the app under Robolectric, with the stub content server
 * started once for the whole run and the app's process ended after each test (ProcessEnd). The
 * runner and the server live outside Robolectric's sandbox (package contentserver is not
 * acquired), so every test class shares one server.
 */
package contentserver;

import java.io.File;
import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import com.beldabex.mio.host.ProcessEnd;

public class HostRunner extends RobolectricTestRunner {
	/** The port that res/values config_url and url_register name. */
	public static final int PORT = 18765;

	private static ContentServer server;

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * The content server, started on first use from the data folder stubs/data.
	 */
	public static synchronized ContentServer server() {
		if (server == null) {
			try {
				server = new ContentServer(new File("stubs/data"), PORT);
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * Stops the content server; the next call of server() starts it again.
	 */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Ends the app's process after each test. */
	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return ProcessEnd.class;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("contentserver")
				.build();
	}
}
