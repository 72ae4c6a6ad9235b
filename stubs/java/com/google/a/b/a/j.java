// Stand-in for the License Verification Library's LicenseChecker (obfuscated): the licence server always refuses.
package com.google.a.b.a;

import android.content.Context;

public class j {

	// Policy.NOT_LICENSED
	private static final int NOT_LICENSED = 561;

	public j(Context context, b policy, String encodedPublicKey) {
	}

	// Check access: the answer is always "not licensed".
	public void a(n callback) {
		callback.b(NOT_LICENSED);
	}

	// Disconnect from the licensing service.
	public void a() {
	}
}
