package com.lannobex.portalspy.importexport;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.ssl.ServerCerts;

public class DefinitionExportImportTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void exportsAndImportsDefinitionsWithCertificates() throws Exception {
		// a public CA certificate of the JDK stands for a server certificate the user trusted
		KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
			cacerts.load(in, null);
		}
		X509Certificate cert = (X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement());
		ServerCerts.getInstance().addCert(cert);
		new PortalInstanceResource("Exported portal", "http://localhost:1/portal", "admin", "secret", null, null, false).save(false);

		File zip = Files.createTempFile("definitions", ".zip").toFile();
		DefinitionExporter exporter = new DefinitionExporter(zip);
		exporter.setIncludeUsernames(true);
		exporter.setIncludeSSL(true);
		exporter.startExport();

		// a fresh user folder: no resources, no certificates
		ResourceManager.getInstance().deleteAllResources();
		for (File f : DirUtils.getCertsDir().listFiles()) {
			f.delete();
		}
		assertTrue(ServerCerts.getInstance().listCerts().isEmpty());

		new DefinitionImporter(zip).startImport();
		List<PortalInstanceResource> pirs = (List<PortalInstanceResource>) ResourceManager.getInstance()
				.listResources(PortalInstanceResource.class);
		assertEquals(1, pirs.size());
		assertEquals("Exported portal", pirs.get(0).getDisplayName());
		assertEquals("admin", pirs.get(0).getUsername());
		assertNull(pirs.get(0).getPassword()); // passwords only when asked for
		assertEquals(cert, ServerCerts.getInstance().listCerts().get(0));
	}
}
