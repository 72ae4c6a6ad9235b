// Stand-in for the License Verification Library's AESObfuscator (obfuscated); nothing is stored, so nothing is obfuscated.
package com.google.a.b.a;

public class a {

	public a(byte[] salt, String applicationId, String deviceId) {
	}
}
