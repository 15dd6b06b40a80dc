// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served: there is no
// server to set up.
package tw.com.nccc.ncpayment.api;

import android.content.Context;

public final class NCPSetup {
	private NCPSetup() {
	}

	public static void initInstance(Context context, NCPServerType serverType) {
	}
}
