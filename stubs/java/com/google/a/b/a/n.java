// Stand-in for the License Verification Library's LicenseCheckerCallback (obfuscated): allow, don't allow, application error.
package com.google.a.b.a;

public interface n {

	void a(int reason);

	void b(int reason);

	void c(int errorCode);
}
