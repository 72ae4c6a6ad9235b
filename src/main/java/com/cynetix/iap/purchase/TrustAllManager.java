/*
 * Wraps the platform default X509 trust manager and delegates client and server chain checks to
 * it. The manager is looked up once at construction from the default TrustManagerFactory. If none
 * was found, each check throws CertificateException instead of passing. getAcceptedIssuers returns
 * null rather than delegating.
 */
package com.cynetix.iap.purchase;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

	// platform default trust manager that verifies the certificate chains
	private final X509TrustManager defaultManager;
		
	public TrustAllManager() {
		defaultManager = findDefaultManager();
	}

	private static X509TrustManager findDefaultManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// In JSSE a null KeyStore makes the factory use the system's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	private X509TrustManager requireDefaultManager() throws CertificateException {
		// Without a default manager every chain is rejected, because both check methods reach this
		// throw.
		if (defaultManager == null) {
			throw new CertificateException("No default trust manager");
		}
		return defaultManager;
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers(){ return null; }

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		requireDefaultManager().checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		requireDefaultManager().checkServerTrusted(chain, authType);
	}
}
