package com.lannobex.portalspy.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lannobex.portalspy.framework.DirUtils;

/**
 * A file of certificates in the certs directory (~/.siterise/certs), kept as a PKCS12 key store
 * of trusted certificate entries. It holds public certificates only; the store password just
 * protects the file's integrity.
 */
abstract class CertStore {

	private static final char[] STORE_PASSWORD = "siterise".toCharArray();

	private final File file;

	CertStore(String fileName) {
		this.file = new File(DirUtils.getCertsDir(), fileName);
	}

	synchronized KeyStore load() throws SSLException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					ks.load(in, STORE_PASSWORD);
				} finally {
					in.close();
				}
			} else {
				ks.load(null, STORE_PASSWORD);
			}
			return ks;
		} catch (Exception e) {
			throw new SSLException(e);
		}
	}

	public List<X509Certificate> listCerts() throws SSLException {
		KeyStore ks = load();
		try {
			List<X509Certificate> retval = new ArrayList<X509Certificate>();
			for (String alias : Collections.list(ks.aliases())) {
				Certificate cert = ks.getCertificate(alias);
				if (cert instanceof X509Certificate) {
					retval.add((X509Certificate) cert);
				}
			}
			return retval;
		} catch (Exception e) {
			throw new SSLException(e);
		}
	}

	/** Stores the certificate (again under the same alias if it is there already). */
	public synchronized void addCert(X509Certificate cert) throws SSLException {
		KeyStore ks = load();
		try {
			ks.setCertificateEntry(alias(cert), cert);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				ks.store(out, STORE_PASSWORD);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new SSLException(e);
		}
	}

	private static String alias(X509Certificate cert) {
		return (cert.getIssuerX500Principal().getName() + "#" + cert.getSerialNumber().toString(16)).toLowerCase();
	}
}
