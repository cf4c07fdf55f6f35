/*
 * Stand-in for the phone's package manager around the app (a shadow over Robolectric's): the app counts
 * as installed signed with the certificate in target/phone/app.p12 (made by stubs/packages), and a package
 * file's name comes from its manifest and its signer from its JAR signature, both read from the file.
 */
package stubs;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Packages extends ShadowApplicationPackageManager {

	/** Signs the installed app with the certificate of the keystore. */
	public static void install(Application app, String keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "android".toCharArray());
		}
		Certificate certificate = store.getCertificate("app");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(certificate.getEncoded())};
	}

	@Implementation
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			info.signatures = signers(path);
		}
		return info;
	}

	/** The one signer of every entry of the package, or null when an entry is unsigned or signed otherwise. */
	static Signature[] signers(String path) {
		Certificate signer = null;
		try (JarFile jar = new JarFile(path, true)) {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					in.readAllBytes();
				}
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null || signers.length != 1) {
					return null;
				}
				Certificate certificate = signers[0].getSignerCertPath().getCertificates().get(0);
				if (signer != null && !signer.equals(certificate)) {
					return null;
				}
				signer = certificate;
			}
			return signer == null ? null : new Signature[] {new Signature(signer.getEncoded())};
		} catch (IOException | SecurityException | java.security.cert.CertificateEncodingException e) {
			return null;
		}
	}
}
