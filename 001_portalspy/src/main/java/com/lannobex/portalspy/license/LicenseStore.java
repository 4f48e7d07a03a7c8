/*
 * Keeps a JKS keystore file in the certs directory, seeded on first run with the bundled sutro.cer
 * certificate, and hands it to a TrueLicense LicenseManager by acting as that manager's
 * LicenseParam. The single instance is built during class initialization: the constructor loads or
 * creates the store, builds the KeyStoreParam and CipherParam callbacks, then creates the manager,
 * which reads its settings through the four overridden getters. install and verify wrap the
 * manager's result in License and accept it only when its serial equals this copy's cookie or is
 * in SPECIAL_SERIALS. The cookie is kept encrypted in this package's user Preferences node.
 */
package com.lannobex.portalspy.license;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.framework.CryptoUtils;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.StringUtils;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class provides access to a Java KeyStore for the management of the
 * License.
 * 
 */
public class LicenseStore implements LicenseParam {

	/**
	 * Logger.
	 */
	private static final Log LOG = LogFactory.getLog(LicenseStore.class);

	/**
	 * PW is used both as the keystore password and as the cipher key password.
	 */
	private static final String FILENAME = "license";
	private static final String PW = new ObfuscatedString(new long[] {
			271973488715722358L, -1724808129942418593L }).toString();
	/**
	 * KEY is the alias of the certificate entry and also the license subject.
	 */
	private static final String KEY = "sutro";
	private static final String COOKIE = "cookie";

	/**
	 * Serials on this list pass install and verify whatever the local cookie is.
	 */
	private static final List<String> SPECIAL_SERIALS = Arrays.asList(
			new String[] {
					new ObfuscatedString(new long[] { -4965232004768779470L,
							-6411829796311198007L }).toString(),
					new ObfuscatedString(new long[] { 3643019362110329048L,
							3275496701561676764L }).toString(),
					new ObfuscatedString(new long[] { -5478276704043304244L,
							-6211421524811705056L }).toString(),
					new ObfuscatedString(new long[] { -6229064100382072854L,
							8536414226731511178L }).toString(),
					new ObfuscatedString(new long[] { 5142220838303597471L,
							1455150376002819042L }).toString(),
					new ObfuscatedString(new long[] { 5561975285591289652L,
							2459368400492174443L }).toString(),
					new ObfuscatedString(new long[] { 3109570100562421337L,
							7011243615326265853L }).toString(),
					new ObfuscatedString(new long[] { 505609106949484700L,
							5195409195017726199L }).toString(),
					new ObfuscatedString(new long[] { 3689036100731379236L,
							-8800166414960266322L }).toString(),
					new ObfuscatedString(new long[] { 2457189458217576534L,
							5838708558899983751L }).toString() });

	private static final LicenseStore INSTANCE = new LicenseStore();

	private KeyStore licenseStore;
	private File licenseStoreFile;
	private KeyStoreParam keystoreParam;
	private LicenseManager licenseManager;
	private CipherParam cipherParam;

	private LicenseStore() {
		licenseStoreFile = new File(DirUtils.getCertsDir(), FILENAME);

		try {
			licenseStore = KeyStore.getInstance("JKS");

			// A new KeyStore must be loaded before use; load(null, ...) gives an empty store that
			// can then take entries.
			if (licenseStoreFile.exists()) {
				licenseStore.load(new FileInputStream(licenseStoreFile), PW
						.toCharArray());
			} else {
				licenseStore.load(null, PW.toCharArray());

				CertificateFactory certFact = CertificateFactory
						.getInstance("X509");
				X509Certificate cert = (X509Certificate) certFact
						.generateCertificate(LicenseStore.class
								.getClassLoader()
								.getResourceAsStream(
										"com/lannobex/portalspy/license/sutro.cer"));

				// The certificate is saved to disk at once because keystoreParam reads the file,
				// not the in-memory store.
				licenseStore.setCertificateEntry(KEY, cert);

				saveStore();
			}

			// getKeyPwd returns null because the store holds only a certificate entry, with no
			// private key to unlock.
			keystoreParam = new KeyStoreParam() {

				@Override
				public InputStream getStream() throws IOException {
					return new FileInputStream(licenseStoreFile);
				}

				@Override
				public String getAlias() {
					return KEY;
				}

				@Override
				public String getStorePwd() {
					return PW;
				}

				@Override
				public String getKeyPwd() {
					return null;
				}

			};

			cipherParam = new CipherParam() {

				@Override
				public String getKeyPwd() {
					return PW;
				}

			};

			// The manager is created last, after both params exist, since it takes this object as
			// its settings.
			licenseManager = new LicenseManager(this);
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public static LicenseStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Writes the whole in-memory store over the license file under PW.
	 */
	private void saveStore() throws Exception {
		OutputStream out = new FileOutputStream(licenseStoreFile);
		licenseStore.store(out, PW.toCharArray());
		out.close();
	}

	/**
	 * Returns one certificate per alias; after first-run setup that is the single KEY entry.
	 */
	public List<X509Certificate> list() throws LicenseException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();

		try {
			for (Enumeration e = licenseStore.aliases(); e.hasMoreElements();) {
				certs.add((X509Certificate) licenseStore
						.getCertificate((String) e.nextElement()));
			}
		} catch (Exception e) {
			LOG.error(e);
			throw new LicenseException(e);
		}

		return certs;
	}

	public void install(File licenseFile) throws LicenseException {
		try {
			// License throws if issued, serial number or company is missing, so a bad holder name
			// fails here before any serial check.
			License lic = new License(licenseManager.install(licenseFile));

			String licSN = lic.getSerialNumber();

			// The license is already installed at this point, so a serial mismatch must uninstall
			// it; the thrown exception is then caught below and wrapped again.
			if (!licSN.equals(getCookie()) && !SPECIAL_SERIALS.contains(licSN)) {
				uninstall();
				throw new LicenseException(
						"Invalid license file. Please email license@licensing.example for assistance.");
			}
		} catch (Exception e) {
			LOG.error(e);
			throw new LicenseException(e);
		}
	}

	public void uninstall() throws LicenseException {
		try {
			licenseManager.uninstall();
		} catch (Exception e) {
			LOG.error(e);
			throw new LicenseException(e);
		}
	}

	/**
	 * Prefers the serial of a verified license; any verification failure is logged as a warning
	 * and the cookie is returned instead.
	 */
	public String getSerialNumber() {
		String retval = null;
		try {
			retval = verify().getSerialNumber();
		} catch (LicenseException e) {
			LOG.warn(e);
		}
		if (retval == null) {
			retval = getCookie();
		}

		return retval;
	}

	/**
	 * Retrieves the serial number of the cookie that identifies this copy.
	 * 
	 * @return The serial number of this copy, if there is no license installed.
	 * 
	 */
	private String getCookie() {
		Preferences prefs = getPreferences();

		String retval = prefs.get(COOKIE, null);

		// First call: a value such as "S-" plus a new UID is stored encrypted, and later calls
		// decrypt that stored value.
		if (retval == null) {
			retval = "S-" + UniqueIDFactory.makeUID();
			prefs.put(COOKIE, CryptoUtils.encyrpt(retval));
		} else {
			retval = CryptoUtils.decrypt(retval);
		}

		// For an S- cookie the stored value is never rewritten; the current user.name is appended
		// after "?" and the result shortened on every read, so the returned serial depends on the
		// running user.
		if (retval.startsWith("S-")) {
			retval = "S-"
					+ StringUtils.shorten(retval.substring(2) + "?"
							+ System.getProperty("user.name"), true);
		} else if (retval.length() >= 32) {
			retval = "U-" + StringUtils.shorten(retval, false);
			prefs.put(COOKIE, CryptoUtils.encyrpt(retval));
		}

		return retval;
	}

	public License verify() throws LicenseException {
		License lc = null;
		try {
			// Same serial rule as install, but a mismatch only throws and leaves the license
			// installed.
			lc = new License(licenseManager.verify());

			String licSN = lc.getSerialNumber();
			if (!licSN.equals(getCookie()) && !SPECIAL_SERIALS.contains(licSN)) {
				throw new LicenseException(
						"Invalid license file. Please email license@licensing.example for assistance.");
			}

			return lc;
		} catch (Exception e) {
			LOG.error(e);
			throw new LicenseException(e);
		}
	}

	@Override
	public String getSubject() {
		return KEY;
	}

	@Override
	public Preferences getPreferences() {
		// Per-user node for this package; the cookie lives in it too.
		return Preferences.userNodeForPackage(LicenseStore.class);
	}

	@Override
	public KeyStoreParam getKeyStoreParam() {
		return keystoreParam;
	}

	@Override
	public CipherParam getCipherParam() {
		return cipherParam;
	}

	/**
	 * Manual run: configures log4j from test.properties, installs a license from a fixed path,
	 * then logs each certificate and the verified holder name.
	 */
	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("test.properties");

		LicenseStore.getInstance().install(
				new File("/Users/someuser/Desktop/portalspy.lic"));

		for (X509Certificate cert : LicenseStore.getInstance().list()) {
			LOG.debug(cert);
		}

		License lic = LicenseStore.getInstance().verify();

		LOG.debug(lic.getName());
	}
}
