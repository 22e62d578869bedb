/*
 * Runs a two-step enrollment of a password-protected PKCS#12 key file, exposed as plugin functions
 * that answer over a WebSocket session. Step 1 checks the input, asks the user for a disk and
 * password, and generates a key pair. It builds a PKCS#10 request with a critical
 * certificate-policies extension, packs the key with a temporary chain into an in-memory PKCS#12,
 * test-signs the data, and stores the state under the caller's guid. Step 2 needs that guid from
 * step 1. It checks the returned chain against the stored private key, writes the final file and
 * signs again. Both steps share a static lock and map, and a call made while the lock is held
 * fails at once.
 */
package uz.yt.eimzo.kernel.plugin.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PKINewPFXDialogController;
import uz.yt.eimzo.kernel.gui.controller.dto.PFXInfo;
import uz.yt.eimzo.kernel.plugin.pki.dto.PFXFileInfo;
import uz.yt.eimzo.kernel.plugin.pki.dto.PkiEnrollmentData;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep1Response;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep2Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public class PkiPlugin extends AbstractPlugin {
	private static final Logger LOG = Logger.getLogger(PkiPlugin.class.getName());

	/**
	 * Used both for the in-memory keystore in step 1 and for the file keystore written in step 2.
	 */
	public static final String KS_TYPE = "PKCS12";

	/**
	 * Assigned only in setProvider, so both enroll functions depend on setProvider having run
	 * first.
	 */
	private KeyUtils keyUtils;

	public PkiPlugin() {
		super("pki", I18n.t("plugin.works.with.pki"));
	}

	@Override
	public void setProvider(Provider provider) {
		super.setProvider(provider);
		// Rebuilt on every provider change so key generation and keystore I/O use the same
		// provider as the inherited provider field used for signing and verifying.
		keyUtils = new KeyUtils(provider);
	}

	/**
	 * Static, so it is shared by every instance; callers use tryLock and never wait, so a second
	 * call made while the disk dialog is open gets -3001 or -3000 instead of blocking.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * Maps a guid to the state left by step 1; it is a plain HashMap, touched only while the lock
	 * is held, and an entry is removed only when step 2 succeeds.
	 */
	private static final Map<String, PkiEnrollmentData> PROCESS_DATA = new HashMap<>();

	@Func(name = "enroll_pfx_step1", desc = "Шаг №1 для получения ключа PFX")
	public boolean enrollPfxStep1(WSSession wss,
			@Arg(name = "guid", desc = "Идентификатор процесса GUID") String guid,
			@Arg(name = "alg_name", desc = "Название алгоритма") String algName,
			@Arg(name = "seed", desc = "Случайные данные для инициализации генератора случайных чисел") String seed,
			@Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name,
			@Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой") String cpList,
			@Arg(name = "file_name", desc = "Имя файла без расширения (если тип носителя ключа - файл)") String fileName,
			@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64) {

		if (lock.tryLock()) {
			try {
				// Rejecting a known guid keeps a pending enrollment from being overwritten.
				if (PROCESS_DATA.containsKey(guid))
					return wss.sendJson(new JsonFailResponse(-2026, I18n.t("process.id.already.exists")));

				if (cpList.isEmpty())
					return wss.sendJson(new JsonFailResponse(-1023, I18n.t("certificate.policies.oids.are.not.passed")));

				byte[] data = Base64.decode(data_64);
				PkiEnrollmentData ped = new PkiEnrollmentData();

				// Allows one or more uppercase Latin letters or digits only, e.g. "KEY1" passes
				// while "key1" or an empty name fails with -1003.
				if (!fileName.matches("^[A-Z0-9]+$"))
					return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));

				Set<String> disks = CommonUtils.findDisks();
				if (disks.isEmpty())
					return wss.sendJson(new JsonFailResponse(-5003, I18n.t("plug.in.usb.disk.and.retry")));

				// The disks are copied out because the same set is cleared and refilled: a path
				// whose last element is DSKEYS is replaced by its parent and a trailing separator
				// is added, so "/media/usb/DSKEYS" and "/media/usb" both become "/media/usb/" and
				// collapse into one entry.
				String[] diskList = disks.toArray(new String[0]);
				disks.clear();
				for (String disk : diskList) {
					File f = new File(disk);
					String dir = disk;
					if (f.getName().equals("DSKEYS"))
						dir = f.getParent();
					dir = dir.endsWith(File.separator) ? dir : dir + File.separator;
					disks.add(dir);
				}

				PKINewPFXDialogController pkinpfxc = new PKINewPFXDialogController();
				// The dialog is given the relative target path, and the chosen disk comes back in
				// pfxi.getPath().
				PFXInfo pfxi = pkinpfxc.getPFXInfo(disks, "DSKEYS" + File.separator + fileName + ".pfx");
				if (!pfxi.isOk())
					return wss.sendJson(new JsonFailResponse(-5002, I18n.t("canceled.by.user")));


				String password = pfxi.getPassword(),
						disk = pfxi.getPath();
				File dir = new File(disk, "DSKEYS");
				if (!dir.exists() && !dir.mkdirs())
					return wss.sendJson(new JsonFailResponse(-9000, I18n.t("failed.to.create.dir")));

				File pfxFile = new File(dir, fileName + ".pfx");
				// An existing key file is never overwritten; step 2 writes to this same path
				// later.
				if (pfxFile.exists())
					return wss.sendJson(new JsonFailResponse(-2012, String.format(I18n.t("key.file.is.already.exists.s"), pfxFile.getAbsolutePath())));

				PFXFileInfo pfxInfo = new PFXFileInfo(pfxFile);
				ped.setPFXInfo(pfxInfo);

				// Uses the platform default charset to turn the seed into bytes.
				byte[] seedBytes = seed.getBytes();
				KeyPair keyPair = keyUtils.generateKeyPair(seedBytes, algName);
				ped.setKeyPair(keyPair);

				List<PolicyInformation> pliList = new LinkedList<PolicyInformation>();
				// Each comma-separated OID becomes a policy with a user-notice qualifier whose
				// text is the OID itself, e.g. "1.2.3,1.2.4" gives two policies; one unparsable
				// entry aborts the whole request with -2023.
				String[] oids = cpList.split(",");
				for (String oid : oids) {
					try {
						pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid), new DERSequence(new PolicyQualifierInfo[] {
								new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid))) })));
					} catch (Throwable t) {
						return wss.sendJson(new JsonFailResponse(-2023, I18n.t("invalid.certificate.policy.oid.passed")));
					}
				}

				Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<ASN1ObjectIdentifier, ASN1Encodable>();
				// The extension is marked critical and travels inside the PKCS#9 extensionRequest
				// attribute of the PKCS#10 request.
				Extensions extensions = new Extensions(new Extension[] { new Extension(Extension.certificatePolicies, true,
						new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")) }
				);
				attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);

				PKCS10CertificationRequest pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
				ped.setCertificationRequest(pkcs10);
				ped.setTokenType("pfx");

				// The temporary entry is keyed by the bare subject name; step 2 uses a longer
				// alias that includes serial and validity.
				String alias = subject_x500_name;

				// The chain is later indexed 0 to 2 as user, CA and root certificates.
				X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(keyPair.getPublic(), subject_x500_name, provider);
				KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
				keyStore.load(null, password.toCharArray());
				keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);
				// Step 1 keeps the PKCS#12 only as bytes; nothing is written to the chosen disk
				// except the DSKEYS directory.
				byte[] pkcs12 = keyUtils.writeKeyStore(keyStore, password);
				pfxInfo.setPKCS12(pkcs12);

				// Reloading from the bytes checks that the PKCS#12 opens with the password before
				// the key and chain are read back through fetchKeyInfo.
				KeyStore keyStore1 = KeyStore.getInstance(KS_TYPE);
				ByteArrayInputStream bais = new ByteArrayInputStream(pkcs12);
				keyStore1.load(bais, password.toCharArray());
				bais.close();

				CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore1, alias, password);

				pfxInfo.setPassword(password);

				ped.setX500Name(subject_x500_name);

				DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
				// Signs with the content attached and verifies at once, so a key that cannot
				// produce a valid signature fails step 1 before any state is stored.
				byte[] pkcs7 = signer.getPkcs7(data, true);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				verifier.verifyPkcs7Attached(new Context(), pkcs7);

				ped.setPKCS7(pkcs7);
				// State is stored only after every check has passed; an exception above leaves no
				// entry, so the same guid can be retried.
				PROCESS_DATA.put(guid, ped);
				JsonEnrollPfxStep1Response res = new JsonEnrollPfxStep1Response(guid,
						Base64.toBase64String(ped.getCertificationRequest().getEncoded()), Base64.toBase64String(ped.getPKCS7()),
						password, disk);


				// A guid containing "test" also returns the three temporary certificates in the
				// response.
				if (guid.contains("test")) {
					res.setTempUserCertificate(Base64.toBase64String(chain[0].getEncoded()));
					res.setTempCACertificate(Base64.toBase64String(chain[1].getEncoded()));
					res.setTempRootCertificate(Base64.toBase64String(chain[2].getEncoded()));
				}

				return wss.sendJson(res);

			} catch (Throwable t) {
				// Any exception is reported as a JsonRuntimeException; the finally block releases
				// the lock on every return path, including the early failure returns.
				LOG.log(Level.SEVERE, name, t);
				return wss
						.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
			} finally {
				lock.unlock();
			}
		}

		return wss.sendJson(new JsonFailResponse(-3001, I18n.t("waiting.user.input")));
	}

	@Func(name = "enroll_pfx_step2", desc = "Шаг №2 для получения ключа PFX")
	public boolean enrollPfxStep2(WSSession wss,
			@Arg(name = "guid", desc = "Идентификатор процесса GUID (полученный из Шага №1)") String guid,
			@Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
			@Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
			@Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64,
			@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64) {

		if (lock.tryLock()) {
			try {
				// Also fails for a guid that already finished, because success removes its entry.
				PkiEnrollmentData ped = PROCESS_DATA.get(guid);
				if (ped == null)
					return wss.sendJson(new JsonFailResponse(-2025, I18n.t("process.identifier.is.not.found")));

				byte[] data = Base64.decode(data_64);

				try {
					X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
					X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
					X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

					// Checks subject by CA, CA by root, and root as self-signed; a failed check
					// throws into the catch below and keeps the state for a retry.
					subjectCert.verify(caCert.getPublicKey(), provider.getName());

					caCert.verify(rootCert.getPublicKey(), provider.getName());

					rootCert.verify(rootCert.getPublicKey(), provider.getName());

					// Subject first, root last: this order becomes the key entry's certificate
					// chain.
					List<X509Certificate> certList = new LinkedList<X509Certificate>();
					certList.add(subjectCert);
					certList.add(caCert);
					certList.add(rootCert);
					X509Certificate[] chain = certList.toArray(new X509Certificate[0]);

					KeyPair keyPair = ped.getKeyPair();

					PublicKey cpubKey = subjectCert.getPublicKey();
					PrivateKey prvtKey = keyPair.getPrivate();
					PublicKey exptKey = keyPair.getPublic();

					// The if has no braces, so only a mismatch returns; when both keys are of the
					// same curve type the error shows the hex X and Y of the expected and the
					// certified public points, otherwise the generic -2021.
					if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey))
						if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
							YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey,
									cpub = (YTECOzDSTPublicKey) cpubKey;
							String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
							String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
							String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
							String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);

							return wss.sendJson(new JsonFailResponse(-2020, String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
						} else if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
							YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey,
									cpub = (YTECOzMSTPublicKey) cpubKey;
							String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
							String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
							String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
							String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);

							return wss.sendJson(new JsonFailResponse(-2020, String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
						} else
							return wss.sendJson(new JsonFailResponse(-2021, I18n.t("public.key.does.not.match.to.private.key")));

				
				File pfxFile = ped.getPFXInfo().getPfxFile();
				String password = ped.getPFXInfo().getPassword();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				// Builds the final alias from the subject, the serial in hex and the validity
				// bounds, e.g. serial 255 gives "SERIALNUMBER=ff".
				String alias = String.format("%s,SERIALNUMBER=%s,VALIDFROM=%s,VALIDTO=%s", ped.getX500Name(),
						subjectCert.getSerialNumber().toString(16), sdf.format(subjectCert.getNotBefore()),
						sdf.format(subjectCert.getNotAfter()));

				KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
				keyStore.load(null, password.toCharArray());
				keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

				// Writes to the path chosen in step 1; whether the file exists is not checked
				// again here.
				keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);

				// Reloading from disk checks that the written file opens with the password before
				// it is used to sign.
				KeyStore keyStore1 = KeyStore.getInstance(KS_TYPE);
				try (FileInputStream fis = new FileInputStream(pfxFile)) {
					keyStore1.load(fis, password.toCharArray());
				}

				CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore1, alias, password);
				DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
				byte[] pkcs7 = signer.getPkcs7(data, true);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				verifier.verifyPkcs7Attached(new Context(), pkcs7);

				// Removed only after the signature from the saved file verifies, so any earlier
				// failure leaves the enrollment open for another step 2 call.
				PROCESS_DATA.remove(guid);
				return wss.sendJson(
						new JsonEnrollPfxStep2Response(guid, Base64.toBase64String(pkcs7), alias));

				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					return wss.sendJson(
							new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
				}
			} finally {
				lock.unlock();
			}
		}

		// Returned when another enroll call holds the lock.
		return wss.sendJson(new JsonFailResponse(-3000, I18n.t("in.process")));
	}
}
