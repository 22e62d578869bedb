/*
 * Exposes client-callable functions that generate a key pair, build base64 PKCS#10 certificate
 * requests, and decode and check a PKCS#10 request supplied by the client. The functions are
 * linked through sessionManager: generate_keypair stores a KeyPair under a new id, and
 * create_pkcs10 and create_pkcs10_from_key take such an id and act according to the stored entry's
 * type. A key-pair entry is signed directly through keyUtils, token store types are handed to a
 * TokenUIHelper chosen from a dialog, and PFX/YTKS stores are opened with a password prompt. Each
 * function replies through wss.sendJson and returns its result; setProvider must run before
 * keyUtils is used.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.view.Pkcs10InfoView;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10InfoResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class Pkcs10Plugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(Pkcs10Plugin.class.getName());

    /**
     * Stays null until setProvider runs; generate_keypair and both create functions depend on it.
     */
    private KeyUtils keyUtils;

    public Pkcs10Plugin() {
        super("pkcs10", I18n.t("plugin.to.generate.pkcs10"));
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // Rebuilt on every provider change so that key generation and request signing use the same
        // provider as the plugin itself.
        this.keyUtils = new KeyUtils(provider);
    }

    /**
     * Generates a key pair from a seed, stores it in a new session entry and replies with that
     * entry's id and type name.
     */
    @Func(name = "generate_keypair", desc = "Сгенерировать ключевую пару")
    public boolean generateKeyPair(WSSession wss,
                                   @Arg(name = "alg_name", desc = "Название алгоритма") String algName,
                                   @Arg(name = "seed", desc = "Случайные данные для инициализации генератора случайных чисел", optional = true) String seed
    ) {
        byte[] seedBytes;
        // An empty seed counts as none given, so 1024 bytes from SecureRandom are used instead.
        if (seed.isEmpty()) {
            seedBytes = new byte[1024];
            SecureRandom random = new SecureRandom();
            random.nextBytes(seedBytes);
        } else {
            // A given seed is passed as its bytes in the platform default charset, with no length
            // rule.
            seedBytes = seed.getBytes();
        }

        try {
            KeyPair keyPair = keyUtils.generateKeyPair(seedBytes, algName);

            SessionData data = new SessionData();
            // The type is stored as the enum's name, and that same string is echoed in the
            // response; "$$KEY_PAIR" is the key that create_pkcs10 reads back.
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", keyPair);
            // The returned id is what the client passes as "id" to create_pkcs10.
            String key = sessionManager.setSessionData(data);

            return wss.sendJson(new JsonIdTypeResponse(key, (String) data.get("$TYPE")));
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            // Both catches send the same reply shape: the exception's simple class name and its
            // message followed by DebugUtils.atMessage().
            LOG.log(Level.SEVERE, name, ex);
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Chooses a path by the session entry's type: a stored key pair is signed here, while each
     * token store type delegates to a TokenUIHelper after the user picks a device.
     */
    @Func(name = "create_pkcs10", desc = "Сформировать запрос на сертификат формата PKCS#10")
    public boolean createPkcs10(WSSession wss,
                                @Arg(name = "id", desc = "Идентификатор ключевой пары") String kpId,
                                @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name,
                                @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList
    ) {
        SessionData sessionData = sessionManager.getSessionData(kpId);
        SessionManager.Type type = sessionManager.getSessionDataType(kpId);

        // A null type means no session entry exists for this id, so the reply is -1011.
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1011, I18n.t("key.pair.by.id.is.not.found")));
        }

        if (type.equals(SessionManager.Type.KEY_PAIR)) {
            try {
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                PKCS10CertificationRequest pkcs10;
                // A cp_list such as "1.2.3, 1.2.4" is split on commas and each part is trimmed,
                // giving two PolicyInformation entries, each with one user-notice qualifier whose
                // text is the OID string itself.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oidStrings = cpList.split(",");
                    for (String oid : oidStrings) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()), new DERSequence(new PolicyQualifierInfo[]{new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))})));
                        } catch (Throwable t) {
                            // The first unparseable OID ends the call with -2023, and no request
                            // is built.
                            return wss.sendJson(new JsonFailResponse(-2023, I18n.t("invalid.certificate.policy.oid.passed")));
                        }
                    }
                    // The policies are DER-encoded into a certificatePolicies extension marked
                    // critical, then wrapped in a PKCS#9 extensionRequest attribute that is passed
                    // to makePKCS10Request.
                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                    Extensions extensions = new Extensions(new Extension[]{
                            new Extension(
                                    Extension.certificatePolicies,
                                    true,
                                    new CertificatePolicies(pliList.toArray(new PolicyInformation[]{})).toASN1Primitive().getEncoded("DER")
                            )
                    });
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                } else {
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                }
                // getEncoded gives the DER form, which is sent as plain base64 with no PEM header
                // lines.
                return wss.sendJson(new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded())));
            } catch (OperatorCreationException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            try {
                // The one-element array is an output slot: th.createPkcs10 fills resp[0], and that
                // response is sent unchanged.
                JsonResponse[] resp = new JsonResponse[1];
                TokenUIHelper th = SupportedTokenUIHelpers.get(CKCType.EIMZO);
                // The device list is limited to the E-IMZO helper; a null choice means the user
                // cancelled, which gives -5001.
                CKCItem ckci = chooseCKC(new TokenUIHelper[]{th});
                if (ckci == null) {
                    return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                }
                th.createPkcs10(provider, ckci.getName(), subject_x500_name, cpList, resp);
                return wss.sendJson(resp[0]);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
            }
        } else if (type.equals(SessionManager.Type.BAIK_TOKEN_KEY_STORE)) {
            try {
                JsonResponse[] resp = new JsonResponse[1];
                // Same flow as the E-IMZO branch, limited to the BAIK helper.
                TokenUIHelper th = SupportedTokenUIHelpers.get(CKCType.BAIK);
                CKCItem ckci = chooseCKC(new TokenUIHelper[]{th});
                if (ckci == null) {
                    return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                }
                th.createPkcs10(provider, ckci.getName(), subject_x500_name, cpList, resp);
                return wss.sendJson(resp[0]);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
            }
        } else if (type.equals(SessionManager.Type.CKC_STORE)) {
            try {
                JsonResponse[] resp = new JsonResponse[1];
                // Every supported helper is offered, and the helper that matches the chosen item's
                // type then builds the request.
                CKCItem ckci = chooseCKC(SupportedTokenUIHelpers.all());
                if (ckci == null) {
                    return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                }
                TokenUIHelper th = SupportedTokenUIHelpers.get(ckci.getType());
                th.createPkcs10(provider, ckci.getName(), subject_x500_name, cpList, resp);
                return wss.sendJson(resp[0]);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
            }
        }

        // Reached for any type not handled above, such as a PFX or YTKS key store id, which gives
        // -1016.
        return wss.sendJson(new JsonFailResponse(-1016, I18n.t("key.id.does.not.match.to.keypair")));
    }

    @Func(name = "create_pkcs10_from_key", desc = "Сформировать запрос на сертификат формата PKCS#10 из существующего ключа")
    public boolean createPkcs10FromKey(WSSession wss,
                                       @Arg(name = "id", desc = "Идентификато ключа") String keyId,
                                       @Arg(name = "replacement_x500_name", desc = "Имя субъекта в формате X.500 или '' если нужно получить имя из сертификата по идентификатору ключа", optional = true) String replacement_x500_name,
                                       @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList
    ) {
        // Builds a request signed by an existing stored key, with the subject taken from its
        // certificate unless a replacement name is given.
        SessionData sessionData = sessionManager.getSessionData(keyId);
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        // Only YTKS and PFX key store entries hold a key this path can open; any other type gives
        // -1015.
        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
        }

        // The prompt shows the store path from the session entry; a null password means the user
        // cancelled, which gives -5000.
        String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData);
        if (password == null) {
            return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
        }

        try {
            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                // A PFX store is reloaded from its file path on every call with the entered
                // password, whereas a YTKS entry already holds a loaded KeyStore object in the
                // session.
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }
                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            // The public half comes from the stored certificate, so the request carries the same
            // public key as that certificate.
            KeyPair keyPair = new KeyPair(cki.getCertificate().getPublicKey(), cki.getPrivateKey());
            String subject_x500_name = replacement_x500_name;
            // An empty replacement name means the certificate's subject DN string, from
            // getSubjectDN().getName(), is reused as the request subject.
            if (replacement_x500_name.isEmpty()) {
                subject_x500_name = cki.getCertificate().getSubjectDN().getName();
            }
            PKCS10CertificationRequest pkcs10;
            // Policy handling is the same as in createPkcs10: each trimmed OID becomes a policy
            // with a user-notice qualifier, and a bad OID gives -2023.
            if (!cpList.isEmpty()) {
                List<PolicyInformation> pliList = new LinkedList<>();
                String[] oidStrings = cpList.split(",");
                for (String oid : oidStrings) {
                    try {
                        pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()), new DERSequence(new PolicyQualifierInfo[]{new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))})));
                    } catch (Throwable t) {
                        return wss.sendJson(new JsonFailResponse(-2023, I18n.t("invalid.certificate.policy.oid.passed")));
                    }
                }
                Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                Extensions extensions = new Extensions(new Extension[]{
                        new Extension(
                                Extension.certificatePolicies,
                                true,
                                new CertificatePolicies(pliList.toArray(new PolicyInformation[]{})).toASN1Primitive().getEncoded("DER")
                        )
                });
                attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
            } else {
                pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
            }

            return wss.sendJson(new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded())));
        } catch (
                CertificateException
                | IOException
                | KeyStoreException
                | NoSuchAlgorithmException
                | UnrecoverableKeyException ex
        ) {
            LOG.log(Level.SEVERE, name, ex);
            // Only these checked failures, which include a wrong password while loading or reading
            // the store, call expirePassword; other throwables leave the session entry as it is.
            expirePassword(sessionData);
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Accepts a request as PEM text, base64 of PEM text or base64 of DER, and replies with its
     * details, whether its signature checks out and its base64 DER form.
     */
    @Func(name = "get_pkcs10_info", desc = "Получить информацию о запросе PKCS#10")
    public boolean getPkcs10Info(WSSession wss,
                                 @Arg(name = "pkcs10", desc = "Сертификат в кодировке BASE64 или PEM") String pkcs10) {
        try {
            JcaPKCS10CertificationRequest pkcs10req = null;
            // The three decodings are tried in order: raw PEM, base64-wrapped PEM, then plain
            // base64 DER. Any throwable moves on to the next form, and only when all three fail is
            // -1028 sent.
            try {
                //------>Checking that is pkcs10 object encoded in PEM
                PEMParser pemParser = new PEMParser(new StringReader(pkcs10));
                // A PEM block of some other object type fails this cast and falls through to the
                // next attempt.
                PKCS10CertificationRequest certRequest = (PKCS10CertificationRequest) pemParser.readObject();
                pkcs10req = new JcaPKCS10CertificationRequest(certRequest);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 AND PEM");
                try {
                    PEMParser pemParser = new PEMParser(new StringReader(new String(Base64.decode(pkcs10))));
                    PKCS10CertificationRequest certRequest = (PKCS10CertificationRequest) pemParser.readObject();
                    pkcs10req = new JcaPKCS10CertificationRequest(certRequest);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 ONLY");
                    try {
                        // This last attempt treats the decoded bytes as the DER request itself.
                        pkcs10req = new JcaPKCS10CertificationRequest(Base64.decode(pkcs10));
                    } catch (Throwable t1) {
                        LOG.log(Level.WARNING, "UNABLE TO DECODE");
                        return wss.sendJson(new JsonFailResponse(-1028, I18n.t("failed.to.open.pkcs10")));
                    }
                }
            }

            // dateFormat is the inherited pattern used to format the dates shown in the view.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            Pkcs10InfoView view = mvc.get(pkcs10req);
            // The signature is checked against the public key inside the request itself, which
            // shows the signer held the matching private key but says nothing of the subject.
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(provider).build(pkcs10req.getPublicKey());
            // When the signature does not verify, the view's verified flag is left as the
            // converter set it.
            if (pkcs10req.isSignatureValid(verifierProvider)) {
                view.setVerified(true);
            }

            // The reply always re-encodes the request as base64 DER, whatever form it arrived in.
            return wss.sendJson(new JsonPkcs10InfoResponse(view, Base64.toBase64String(pkcs10req.getEncoded())));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // Only the exception message is logged here, not the stack trace, unlike in the other
            // handlers.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }
}
