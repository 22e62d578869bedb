/*
 * Exposes time-stamp operations to WebSocket clients: it builds time-stamp requests from Base64 or
 * hex input, fetches a token from a time-stamp service URL, and decodes a token into descriptive
 * info. Each exposed function decodes its argument and does the work through the TimeStamper built
 * in setProvider. It replies with one JSON message through the session and turns any throwable
 * into a JsonRuntimeException reply instead of propagating it. The inherited provider is shared by
 * request building, certificate conversion and signature verification, so setProvider must run
 * before any function is called.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.client.TsaClient;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.dto.TimeStampBasicInfo;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampRequestResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenInfoResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.ws.WSSession;

public class TsaClientPlugin extends AbstractPlugin {

	private static final Logger LOG = Logger.getLogger(TsaClientPlugin.class.getName());

	/**
	 * Built from the provider in setProvider and reused by every request function; it stays null
	 * until then.
	 */
	private TimeStamper timeStamper;

	public TsaClientPlugin() {
		super("tsaclient", I18n.t("pkugin.works.with.tst"));
	}

	@Override
	public void setProvider(Provider provider) {
		super.setProvider(provider);

		timeStamper = new TimeStamper(provider);
	}

	@Func(name = "get_timestamp_token_for_data", desc = "Получить токен штампа времени на данные от службы штампов времени по веб-ссылке")
	public boolean getTimeStampTokenData(WSSession wss,
			@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
			@Arg(name = "tsaUrl", desc = "Веб-ссылка службы штампов времени") String tsaUrl) {
		try {
			// Base64-decodes data_64 and builds a request with the fixed algorithm string shared
			// by all four request-building functions, so a change here should be repeated in the
			// others.
			TimeStampRequest tsr = timeStamper.generateTimeStampRequest(provider, Base64.decode(data_64),
					"OZDST-1106-2009-2-A");
			// A new client is made per call from the given URL; text that new URL cannot parse,
			// such as one without a scheme, raises MalformedURLException, which is handled below.
			TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl), timeStamper);
			// The token returned by the service is DER-encoded and sent back as Base64.
			return wss.sendJson(new JsonTimeStampTokenResponse(
					Base64.toBase64String(tsaClient.getTimeStampToken(new Context(), tsr).getEncoded())));
		} catch (MalformedURLException ex) {
			LOG.log(Level.SEVERE, name, ex.getMessage());
			return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
		}
	}

	@Func(name = "get_timestamp_token_for_signature", desc = "Получить токен штампа времени на подпись от службы штампов времени по веб-ссылке")
	public boolean getTimeStampTokenSignature(WSSession wss,
			@Arg(name = "signature_hex", desc = "Подписть в формате HEX") String signature_hex,
			@Arg(name = "tsaUrl", desc = "Веб-ссылка службы штампов времени") String tsaUrl) {
		try {
			// Same flow as getTimeStampTokenData except that the input is hex; malformed hex makes
			// Hex.decode throw a runtime DecoderException, which reaches the Throwable branch.
			TimeStampRequest tsr = timeStamper.generateTimeStampRequest(provider, Hex.decode(signature_hex),
					"OZDST-1106-2009-2-A");
			TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl), timeStamper);
			return wss.sendJson(new JsonTimeStampTokenResponse(
					Base64.toBase64String(tsaClient.getTimeStampToken(new Context(), tsr).getEncoded())));
		} catch (MalformedURLException ex) {
			LOG.log(Level.SEVERE, name, ex.getMessage());
			return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
		}
	}

	@Func(name = "get_timestamp_token_request_for_data", desc = "Получить запрос на получения токена штампа времени для данных")
	public boolean getTimeStampTokenRequestData(WSSession wss,
			@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64) {
		try {
			// Builds the request only, without contacting any service, and replies with its
			// encoded form in Base64.
			TimeStampRequest tsr = timeStamper.generateTimeStampRequest(provider, Base64.decode(data_64),
					"OZDST-1106-2009-2-A");
			return wss.sendJson(new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded())));
		} catch (IOException | NoSuchAlgorithmException ex) {
			LOG.log(Level.SEVERE, name, ex.getMessage());
			return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
		}
	}

	@Func(name = "get_timestamp_token_request_for_signature", desc = "Получить запрос на получения токена штампа времени для подписи")
	public boolean getTimeStampTokenRequestSignature(WSSession wss,
			@Arg(name = "signature_hex", desc = "Подписть в формате HEX") String signature_hex) {
		try {
			// Same as getTimeStampTokenRequestData except that the input is hex-decoded.
			TimeStampRequest tsr = timeStamper.generateTimeStampRequest(provider, Hex.decode(signature_hex),
					"OZDST-1106-2009-2-A");
			return wss.sendJson(new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded())));
		} catch (IOException | NoSuchAlgorithmException ex) {
			LOG.log(Level.SEVERE, name, ex.getMessage());
			return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
		}
	}

	@Func(name = "get_timestamp_token_info", desc = "Получить информацию о токене штампа времени")
	public boolean getTimeStampTokenInfo(WSSession wss,
			@Arg(name = "timestamp_token_64", desc = "Токен штампа времени в кодировке BASE64") String timestamp_token_64) {
		try {
			// Parses the Base64 token as CMS signed data; TimeStampToken then rejects content that
			// is not a time-stamp token, and any such failure is reported through the catch below.
			CMSSignedData signedData = new CMSSignedData(Base64.decode(timestamp_token_64));
			TimeStampToken token = new TimeStampToken(signedData);
			TimeStampBasicInfo info = getTimeStampTokenInfo(token);
			// A new SimpleDateFormat is made per call from the inherited dateFormat pattern, and
			// the converter uses it to render the info's dates.
			ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
			return wss.sendJson(new JsonTimeStampTokenInfoResponse(mvc.get(info)));
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
		}
	}

	/**
	 * Copies the token's certificates and TSTInfo fields into a TimeStampBasicInfo, then tries to
	 * verify the token signature against the certificate matching the signer id. Conversion or
	 * verification failures are logged and stored on the info rather than thrown, so the caller
	 * still gets an object back.
	 */
	private TimeStampBasicInfo getTimeStampTokenInfo(TimeStampToken token) {
		TimeStampBasicInfo info = new TimeStampBasicInfo();

		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);
		Iterator<X509CertificateHolder> cit = certs.iterator();
		while (cit.hasNext()) {
			X509CertificateHolder holder = cit.next();
			X509Certificate cer;
			try {
				cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
				info.addCertificates(cer);
			} catch (CertificateException e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}

		info.setSignerId(token.getSID());
		info.setTsaPolicy(token.getTimeStampInfo().getPolicy());
		info.setTime(token.getTimeStampInfo().getGenTime());
		info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
		info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
		// The TSA name is optional in a token.
		info.setTsa(token.getTimeStampInfo().getTsa() == null ? null : token.getTimeStampInfo().getTsa().toString());
		info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
		info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());

		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> cs = token.getCertificates().getMatches(token.getSID());
		Iterator<X509CertificateHolder> iter = cs.iterator();
		// Only the first match is used; if the token carries no matching certificate, neither the
		// verified flag nor the exception is set.
		if (iter.hasNext()) {
			X509CertificateHolder cert = iter.next();

			X509Certificate cer;
			try {
				cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

				// Digest calculators come from the configured provider, and the verifier checks
				// the signature against the signer certificate converted just above.
				DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider)
						.build();
				SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).build(cer);
				try {
					// An exception thrown during the check is stored on the info in place of a
					// verified flag.
					info.setVerified(token.isSignatureValid(verifier));
				} catch (Exception t) {
					LOG.log(Level.SEVERE, "", t);
					info.setException(t);
				}
			} catch (CertificateException | OperatorCreationException e) {
				LOG.log(Level.SEVERE, "", e);
				info.setException(e);
			}
		}

		return info;
	}

}
