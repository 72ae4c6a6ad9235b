// Stand-in for the APK expansion library's APKExpansionPolicy (obfuscated); no licence is granted, so it holds no expansion files.
package com.google.a.b.a;

import android.content.Context;

public class b {

	public b(Context context, a obfuscator) {
	}

	// Reset the policy.
	public void a() {
	}

	// Number of expansion files.
	public int b() {
		return 0;
	}

	// URL of expansion file 0.
	public String c() {
		return null;
	}

	// Size of expansion file 0; -1 when unknown.
	public long d() {
		return -1;
	}

	// Name of expansion file by index.
	public String a(int index) {
		return null;
	}
}
