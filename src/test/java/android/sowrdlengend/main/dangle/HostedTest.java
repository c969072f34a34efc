package android.sowrdlengend.main.dangle;

import org.junit.After;

/** A test of the program run under a Host: the host it started is stopped after each test. */
public abstract class HostedTest {
	protected Host host;

	@After
	public void stopHost() throws Exception {
		if (host != null) {
			host.stop();
		}
	}
}
