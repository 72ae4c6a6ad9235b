// Stand-in for the AdMob SDK's AdListener (obfuscated): a() = ad received, b() = ad failed or gone.
package com.google.ads;

public interface c_2 {

	void a();

	void b();
}
