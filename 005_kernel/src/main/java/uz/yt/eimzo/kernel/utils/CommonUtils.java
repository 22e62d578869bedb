/*
 * Builds, parses and checks X.509 certificates and finds where key folders may be mounted on the
 * current operating system. The OS test and the optional DISKS_WHITELIST and
 * DEFAULT_NIX_PFX_DIRECTORY settings feed listRemovable and findDisks, which turn mount points
 * into path strings. issueTemporaryCertificate chains makeSelfSignedX509v1Certificate and
 * makeX509v3CACertificate into a three-level chain valid for 7 days. verifyContent checks a hex
 * signature against the built-in VERIFY_CERTIFICATE. verifyCertificateChainReturnTrust builds and
 * then validates a path through the cams PKI classes.
 */
package uz.yt.eimzo.kernel.utils;

import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.CertificatePathBuilderValidator;
import uz.yt.cams.us.common.pki.exception.CertificatePathBuildException;
import uz.yt.cams.us.common.pki.exception.CertificatePathValidationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class CommonUtils {
	/**
	 * Hex text of a DER certificate; verifyContent hex-decodes it and uses its public key to check
	 * signatures. Its contents are not interpreted anywhere here.
	 */
	public static final String VERIFY_CERTIFICATE = "308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A";

	/**
	 * Read once when the class loads and lowercased, so the contains checks below match any case;
	 * for example "Linux" becomes "linux" and matches "nux".
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	/**
	 * Null means findDisks does no filtering. It is applied only on Windows, and entries must end
	 * with the separator to match, e.g. "D:\".
	 */
	public static Set<String> DISKS_WHITELIST = null;

	/**
	 * macOS base directory that listRemovable scans for a DSKEYS subfolder.
	 */
	public static String DEFAULT_MACOS_VOLUMES_DIRECTORY = "/Volumes";



	// for linux-like-os
	public static String DEFAULT_NIX_PFX_DIRECTORY = ""; // empty - is default

	/**
	 * Exact, case-sensitive folder name that SubDirFilter accepts under each mount base.
	 */
	public static final String DSKEY_DIR_NAME = "DSKEYS";

	public static boolean isWindows() {
		return (OS.contains("win"));
	}

	public static boolean isMac() {
		return (OS.contains("mac"));
	}

	public static boolean isUnix() {
		return (OS.contains("nix") || OS.contains("nux") || OS.indexOf("aix") >= 0);

	}

	public static boolean isSolaris() {
		return (OS.contains("sunos"));
	}

	/**
	 * Parses DER-encoded certificate bytes through a Bouncy Castle holder, then converts the
	 * result to a JCA certificate using the given provider.
	 */
	public static X509Certificate convert(byte[] cert, Provider provider) throws IOException, CertificateException {
		X509CertificateHolder certh = new X509CertificateHolder(cert);
		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certh);
	}

	/**
	 * Reads the whole file by copying 1 KB chunks into memory; an empty file yields an empty
	 * array.
	 */
	public static byte[] loadFromFile(String fileName) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try (FileInputStream fis = new FileInputStream(fileName)) {
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
		}
		return bos.toByteArray();
	}


	/**
	 * Turns each location from listRemovable into an absolute path that ends in the separator, so
	 * "/media" becomes "/media/". The set drops duplicates.
	 */
	public static Set<String> findDisks() {
		Set<String> drives = new HashSet<>();
		File[] roots = listRemovable();
		for (File root : roots) {
			String path = root.getAbsolutePath();
			if (!path.endsWith("" + File.separatorChar)) {
				path = path + File.separatorChar;
			}

			// Paths missing from the whitelist are skipped. Paths in the whitelist are added
			// twice, and the set keeps one copy.
			if (isWindows() && DISKS_WHITELIST != null) {
				if (!DISKS_WHITELIST.contains(path)) continue;
				drives.add(path);
			}

			drives.add(path);
		}
		return drives;
	}

	/**
	 * Accepts only directories named exactly DSKEYS, so each listFiles call below yields at most
	 * one child.
	 */
	private static class SubDirFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().equals(DSKEY_DIR_NAME);
		}
	}


	/**
	 * Picks candidate locations by OS, checked in the order Windows, Mac, Unix/Solaris, other.
	 * Windows returns every filesystem root. Mac returns /Volumes plus /Volumes/DSKEYS. Linux
	 * returns /media, /media/DSKEYS and /media/<user>/DSKEYS, or the configured directory and its
	 * DSKEYS child. Other systems return only /mnt/DSKEYS. If the base directory is missing, the
	 * result is an empty array.
	 */
	public static File[] listRemovable() {
		if (isWindows()) {
			return File.listRoots();
		} else if (isMac()) {
			File media = new File(DEFAULT_MACOS_VOLUMES_DIRECTORY);
			if (media.exists() && media.isDirectory()) {
				List<File> allMounts = new ArrayList<>();
				allMounts.add(media);
				File[] mounts = media.listFiles(new SubDirFilter());
				allMounts.addAll(Arrays.asList(mounts));
				return allMounts.toArray(new File[0]);
			}
		} else if (isUnix() || isSolaris()) {
			// An empty setting selects the /media layout; any other value replaces it with that
			// single base directory.
			if (DEFAULT_NIX_PFX_DIRECTORY.isEmpty()) {

				File media = new File("/media");
				if (media.exists() && media.isDirectory()) {
					List<File> allMounts = new ArrayList<>();
					allMounts.add(media);
					File[] mounts = media.listFiles(new SubDirFilter());
					allMounts.addAll(Arrays.asList(mounts));
					String userName = System.getProperty("user.name");
					// Many Linux desktops mount removable media under /media/<user name>, so that
					// folder is also searched for DSKEYS.
					File userMedia = new File(media, userName);
					if (userMedia.exists() && userMedia.isDirectory()) {
						File[] userMounts = userMedia.listFiles(new SubDirFilter());
						allMounts.addAll(Arrays.asList(userMounts));
					}
					return allMounts.toArray(new File[0]);
				}
			} else {
				File media = new File(DEFAULT_NIX_PFX_DIRECTORY);
				if (media.exists() && media.isDirectory()) {
					List<File> allMounts = new ArrayList<>();
					allMounts.add(media);
					File[] mounts = media.listFiles(new SubDirFilter());
					allMounts.addAll(Arrays.asList(mounts));
					return allMounts.toArray(new File[0]);
				}
			}
		} else {
			// unknown system
			File media = new File("/mnt");
			if (media.exists() && media.isDirectory()) {
				return media.listFiles(new SubDirFilter());
			}
		}
		return new File[0];
	}

	/**
	 * Issuer and subject are the same name and the certificate is signed by its own private key. A
	 * v1 certificate carries no extensions. The signature algorithm is derived from the key's
	 * algorithm through DefaultAlgParams.
	 */
	public static X509Certificate makeSelfSignedX509v1Certificate(
			BigInteger serialNumber,
			KeyPair keyPair,
			String subjectX500name,
			Date validFrom,
			Date validTo,
			Provider provider
	) throws OperatorCreationException, CertificateException {
		X509v1CertificateBuilder certBldr = new JcaX509v1CertificateBuilder(
				new X500Name(subjectX500name),
				serialNumber,
				validFrom,
				validTo,
				new X500Name(subjectX500name),
				keyPair.getPublic()
		);

		ContentSigner signer = new JcaContentSignerBuilder(
				DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm())
		).setProvider(provider).build(keyPair.getPrivate());

		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certBldr.build(signer));
	}

	/**
	 * The issuer name is taken from signerCertificate, which must belong to signerPrivateKey.
	 * Despite the method name, isCa false produces an end-entity certificate without basic
	 * constraints.
	 */
	public static X509Certificate makeX509v3CACertificate(
			BigInteger serialNumber,
			PublicKey subjectPublicKey,
			String subjectX500name,
			PrivateKey signerPrivateKey,
			X509Certificate signerCertificate,
			Date validFrom,
			Date validTo,
			int keyUsage,
			PolicyInformation[] policyInformation,
			boolean isCa,
			Provider provider
	) throws NoSuchAlgorithmException, CertIOException, OperatorCreationException, CertificateException {

		X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(
				signerCertificate,
				serialNumber,
				validFrom,
				validTo,
				new X500Name(subjectX500name),
				subjectPublicKey
		);

		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

		// The authority key identifier comes from the signer's public key, and the subject key
		// identifier from the new key. Together they let path builders link child to parent.
		certBldr.addExtension(Extension.authorityKeyIdentifier, false, extUtils
				.createAuthorityKeyIdentifier(signerCertificate.getPublicKey()));
		certBldr.addExtension(Extension.subjectKeyIdentifier, false, extUtils
				.createSubjectKeyIdentifier(subjectPublicKey));
		// BasicConstraints(0) marks the subject as a CA with path length 0, so it may sign only
		// end-entity certificates.
		if (isCa)
			certBldr.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
		// The critical policies extension is added only when at least one policy is supplied; null
		// or an empty array omits it.
		if (policyInformation != null && policyInformation.length > 0)
			certBldr.addExtension(Extension.certificatePolicies, true, new CertificatePolicies(policyInformation));
		// Key usage is always added and marked critical; keyUsage is the bitwise OR of KeyUsage
		// flags.
		certBldr.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));


		ContentSigner signer = new JcaContentSignerBuilder(
				DefaultAlgParams.getDefaultSignatureAlg(signerPrivateKey.getAlgorithm())
		)
				.setProvider(provider).build(signerPrivateKey);

		return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certBldr.build(signer));

	}

	/**
	 * Builds a throwaway hierarchy for a caller-supplied public key. A new root key pair signs
	 * itself, a new CA key pair is certified by the root, and the CA certifies the subject key.
	 * All three certificates share the same 7-day window.
	 */
	public static X509Certificate[] issueTemporaryCertificate(
			PublicKey subjectPublicKey,
			String subjectX500Name,
			Provider provider
	) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, OperatorCreationException, CertificateException, CertIOException {
		Random rand = new SecureRandom();

		// The generator uses the subject key's algorithm and default parameters, so the root and
		// CA keys belong to the same algorithm family as the subject.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(subjectPublicKey.getAlgorithm(), provider);
		kpg.initialize(
				DefaultAlgParams.getDefaultKeyParamSpec(subjectPublicKey.getAlgorithm())
		);


		KeyPair rootKeyPair = kpg.generateKeyPair();
		// all temporary certificates are valid for 7 days
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.DATE, 7);
		Date then = cal.getTime();

		X509Certificate rootCertificate = makeSelfSignedX509v1Certificate(
				new BigInteger(64, rand),
				rootKeyPair,
				"CN=Temporary Root,L=Tashkent,C=UZ",
				now,
				then,
				provider
		);

		// The CA receives signing, certificate-signing and CRL-signing bits. The subject later
		// receives only keyAgreement.
		int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyAgreement | KeyUsage.keyCertSign | KeyUsage.cRLSign;

		KeyPair caKeyPair = kpg.generateKeyPair();
		X509Certificate caCertificate = makeX509v3CACertificate(
				new BigInteger(64, rand),
				caKeyPair.getPublic(),
				"CN=Temporary CA,L=Tashkent,C=UZ",
				rootKeyPair.getPrivate(),
				rootCertificate,
				now,
				then,
				keyUsage,
				null,
				true,
				provider
		);

		keyUsage = KeyUsage.keyAgreement;

		// The single policy sits under YT_OTHER branch "2". Its user notice carries the localized
		// "self.signed.certificate" text, which marks the subject certificate as coming from this
		// temporary chain.
		PolicyInformation[] policyInformations = {new PolicyInformation(
				YTObjectIdentifiers.YT_OTHER.branch("2"),
				new DERSequence(new PolicyQualifierInfo(
						PolicyQualifierId.id_qt_unotice,
						new UserNotice(
								null,
								I18n.t("self.signed.certificate")
						)
				))
		)};

		// subject certificate issued by the temporary CA
		X509Certificate subjectCertificate = makeX509v3CACertificate(
				new BigInteger(64, rand),
				subjectPublicKey,
				subjectX500Name,
				caKeyPair.getPrivate(),
				caCertificate,
				now,
				then,
				keyUsage,
				policyInformations,
				false,
				provider
		);

		// Ordered leaf first: subject, then CA, then root.
		return new X509Certificate[] {
				subjectCertificate,
				caCertificate,
				rootCertificate
		};
	}

	/**
	 * Reads every entry into a name-to-bytes map. A repeated entry name keeps the last content,
	 * and directory entries map to empty arrays.
	 */
	public static Map<String, byte[]> getZipContent(byte[] zip) throws IOException {
		Map<String, byte[]> map = new HashMap<>();
		ByteArrayInputStream bis = new ByteArrayInputStream(zip);
		ZipInputStream zis = new ZipInputStream(bis);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String name = entry.getName();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int read = 0;
			// ZipInputStream.read returns -1 at the end of the current entry, which ends this
			// inner loop before getNextEntry moves on.
			while ((read = zis.read(buf, 0, buf.length)) >= 0) {
				bos.write(buf, 0, read);
			}
			bos.close();
			byte[] content = bos.toByteArray();
			map.put(name, content);
		}
		return map;
	}

	public static void saveFile(File file, byte[] data) throws IOException {
		// Guava Files.write replaces any existing file content with data.
		Files.write(data, file);
	}

	public static byte[] loadFile(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/**
	 * Hashes content with the default digest for the built-in certificate's key algorithm. It then
	 * checks the signature over that digest, not over the raw content. Any failure returns false
	 * instead of throwing, including bad hex, an unsupported algorithm or a null argument.
	 */
	public static boolean verifyContent(byte[] content, String signature, Provider provider) {
		try {
			X509CertificateHolder cert = new X509CertificateHolder(
					Hex.decode(VERIFY_CERTIFICATE)
			);
			X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
			MessageDigest digest = MessageDigest.getInstance(
					DefaultAlgParams.getDefaultDigestAlg(
							certificate.getPublicKey().getAlgorithm()
					), provider
			);
			digest.update(content, 0, content.length);
			byte[] dig = digest.digest();
			Signature ver = Signature.getInstance(
					DefaultAlgParams.getDefaultSignatureAlg(
							certificate.getPublicKey().getAlgorithm()
					),
					provider
			);
			ver.initVerify(certificate.getPublicKey());
			ver.update(dig);
			return ver.verify(Hex.decode(signature));
		} catch (Throwable t) {
			return false;
		}
	}


	/**
	 * Appends target to allCertificates, so the caller's list must be mutable. It then builds a
	 * path from target through the pool at the given time and copies each path certificate into
	 * chain, converted with the provider. Finally it validates and returns the trust anchor
	 * certificate. Build or validation failures propagate as the declared exceptions, and chain
	 * may already be partly filled when validation fails.
	 */
	public static X509Certificate verifyCertificateChainReturnTrust(
			Provider provider,
			X509Certificate target,
			List<X509Certificate> allCertificates,
			Date time,
			List<X509Certificate> chain,
			TrustedCertificateProvider trustedCertificateProvider
	) throws CertificatePathBuildException, CertificatePathValidationException, CertificateEncodingException, CertificateException, IOException {
		allCertificates.add(target);
		CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
		PKIXCertPathBuilderResult builderResult = builderValidator.buildCertPath(
				new Context(),
				target,
				allCertificates,
				time
		);
		for (Certificate certificate: builderResult.getCertPath().getCertificates()) {
			chain.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(certificate.getEncoded())));
		}
		// Called with no arguments on the same builderValidator after buildCertPath, so the two
		// calls must stay in this order.
		PKIXCertPathValidatorResult validatorResult = builderValidator.validateCertPath();
		return validatorResult.getTrustAnchor().getTrustedCert();
	}

}
