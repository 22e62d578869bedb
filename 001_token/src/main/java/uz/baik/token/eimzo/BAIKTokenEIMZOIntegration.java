/*
 * Adapts a BAIKToken to the EImzo interface by forwarding state, PIN, file, key, agreement and
 * signing calls to the token and shaping its answers. Certificate and secret files map one to one
 * onto token user-data sectors. The serial number, validity and X.500 name files are computed on
 * each request by parsing the stored user certificate. getAppletStateInfo refreshes the shared
 * fields state, userPINInfo and memoryInfo, which getMemoryInfo and changePIN read. writeFile of
 * the user certificate keeps the parsed certificate that personalize later uses to name the token.
 */
package uz.baik.token.eimzo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import uz.baik.token.BAIKToken;
import uz.baik.token.dto.BAIKTokenFileSystemSector;
import uz.baik.token.dto.BAIKTokenFileSystemState;
import uz.baik.token.dto.BAIKTokenState;
import uz.baik.token.dto.BAIKTokenUserData;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.eimzo.interfaces.AppletStateInfo;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.EImzo;
import uz.baik.token.eimzo.interfaces.FileInfo;
import uz.baik.token.eimzo.interfaces.FileSystemInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.MemoryInfo;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.State;
import uz.baik.token.eimzo.interfaces.UserPINInfo;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.baik.token.exceptions.BAIKTokenNotAllowedException;

public class BAIKTokenEIMZOIntegration implements EImzo {
    /**
     * Pattern for the VALIDITY file: each 14-digit stamp is read as hex, so the two stamps give 28
     * digits that decode to 14 bytes, two decimal digits per byte.
     */
    public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";
    private final BAIKToken baikToken;
    private final SecureRandom secureRandom;
    /**
     * Holds the current erase challenge, always 32 bytes, refilled at construction and by every
     * eraseChallenge call; erase accepts only a match with its present content.
     */
    private final byte[] eraseChallengeBytes = new byte[32];
    private final byte[] version;
    private final String serialNumber;
    /**
     * Holds the cached EImzo state, written by getAppletStateInfo, personalize, generateKeyPair
     * and signHash; signHash reads it.
     */
    private State state;
    private UserPINInfo userPINInfo;
    private MemoryInfo memoryInfo;
    private BAIKTokenState tokenState;
    /**
     * Stays null until a USER_CERTIFICATE write parses, and returns to null when a later one fails
     * to parse.
     */
    private X509Certificate userCertificate = null;

    /**
     * Reads the firmware version, serial number and token state once; getCardIDInfo reuses the
     * serial number. A token with no password gets a session opened with an empty PIN.
     */
    public BAIKTokenEIMZOIntegration(BAIKToken baikToken) throws BAIKTokenException {
        this.baikToken = baikToken;
        this.secureRandom = new SecureRandom();
        secureRandom.nextBytes(eraseChallengeBytes);
        this.version = baikToken.getFirmwareVersion();
        this.serialNumber = baikToken.getSerialNumber();
        this.tokenState = baikToken.getState();
        if(!tokenState.isHasPassword()){
            baikToken.createSession(new char[0]);
        }
    }

    /**
     * The version is packed as major in the high byte and minor in the low, so 2.5 becomes 0x0205; bytes above 127 turn
     * negative when widened. No key pair gives BLANK. Key pair, user data and password together
     * give PERSONALIZED. Any other mix gives KEY_GENERATED. This call also refreshes userPINInfo
     * and memoryInfo, which other methods read.
     */
    @Override
    public AppletStateInfo getAppletStateInfo() throws BAIKTokenException {
        short versionMajor = baikToken.firmwareVersion[0],
               versionMinor = baikToken.firmwareVersion[1];
        short version = (short) (versionMajor << 8 | versionMinor);
        tokenState = baikToken.getState();
        if (tokenState.isHasKeyPair()) {
            if(tokenState.isHasUserData()) {
                if(tokenState.isHasPassword()) {
                    this.state = State.PERSONALIZED;
                }else{
                    this.state = State.KEY_GENERATED;
                }
            }else{
                this.state = State.KEY_GENERATED;
            }
        } else {
            this.state = State.BLANK;
        }
        this.userPINInfo = new UserPINInfo(
                tokenState.getPasswordSize(),
                tokenState.isHasSession(),
                tokenState.getRemainingTries(),
                tokenState.getMaxTriesLimit());
        // All three figures are fixed at 0x7FFF, the largest short value, rather than read from
        // the token.
        this.memoryInfo = new MemoryInfo(
                0x7FFF,
                0x7FFF,
                0x7FFF);
        return new AppletStateInfo(version, state, userPINInfo, memoryInfo);
    }

    @Override
    public CardIDInfo getCardIDInfo() {
        // All three identifiers are the UTF-8 bytes of the serial number read at construction.
        byte[] cplc = serialNumber.getBytes(StandardCharsets.UTF_8);
        byte[] hardwareId = serialNumber.getBytes(StandardCharsets.UTF_8);
        byte[] productId = serialNumber.getBytes(StandardCharsets.UTF_8);
        return new CardIDInfo(cplc, hardwareId, productId);
    }

    @Override
    public UserPINInfo getUserPINInfo() throws BAIKTokenException {
        // Goes through getAppletStateInfo, so the cached state fields are refreshed as well.
        return getAppletStateInfo().getUserPIN();
    }

    @Override
    public MemoryInfo getMemoryInfo() {
        // Returns the value cached by the last getAppletStateInfo run, whether called directly or
        // through getUserPINInfo, validatePIN, changePIN or personalize; it is null before any
        // such call.
        return memoryInfo;
    }

    @Override
    public FileSystemInfo getFileSystemInfo() throws BAIKTokenException {
        BAIKTokenFileSystemState state = baikToken.getFileSystemState();
        List<FileInfo> fileInfos = new ArrayList<>();
        // Sectors whose number maps to none of the four listed types are left out; dataSize is
        // cast to short, so sizes above 32767 wrap negative.
        for (int i = 0; i < state.sectors.size(); i++) {
            BAIKTokenFileSystemSector sector = state.sectors.get(i);
            BAIKTokenUserData type = BAIKTokenUserData.find(sector.getNumber());
            if (type == BAIKTokenUserData.UserCertificate) {
                FileInfo fileInfo = new FileInfo(FileType.USER_CERTIFICATE, (short) sector.dataSize, false, true);
                fileInfos.add(fileInfo);
            } else if (type == BAIKTokenUserData.CACertificate) {
                FileInfo fileInfo = new FileInfo(FileType.CA_CERTIFICATE, (short) sector.dataSize, false, true);
                fileInfos.add(fileInfo);
            } else if (type == BAIKTokenUserData.RootCertificate) {
                FileInfo fileInfo = new FileInfo(FileType.ROOT_CERTIFICATE, (short) sector.dataSize, false, true);
                fileInfos.add(fileInfo);
            } else if (type == BAIKTokenUserData.ExtraPrivateKey) {
                FileInfo fileInfo = new FileInfo(FileType.USER_SECRET_1, (short) sector.dataSize, false, false);
                fileInfos.add(fileInfo);
            }
        }
        return new FileSystemInfo(fileInfos.toArray(new FileInfo[fileInfos.size()]));
    }

    @Override
    public byte[] eraseChallenge() {
        // Each call overwrites the previous challenge, so only the latest one authorizes erase;
        // the returned array is the field itself.
        secureRandom.nextBytes(eraseChallengeBytes);
        return eraseChallengeBytes;
    }

    @Override
    public void erase(byte[] challenge) throws BAIKTokenException {
        // A non-matching challenge leaves the token untouched and raises no error.
        if(eraseChallengeBytes.length>0 && Arrays.equals(challenge,eraseChallengeBytes)){
            this.baikToken.erase();
        }
    }

    @Override
    public short getFileSize(FileType fileType) throws BAIKTokenException, CertificateException {
        // Mirrors readFile but only reports the length; derived types read and parse the user
        // certificate again on each call, and unknown types give 0.
        if (fileType == FileType.ROOT_CERTIFICATE) {
            return (short) baikToken.getSizeUserData(BAIKTokenUserData.RootCertificate);
        } else if (fileType == FileType.CA_CERTIFICATE) {
            return (short) baikToken.getSizeUserData(BAIKTokenUserData.CACertificate);
        } else if (fileType == FileType.USER_CERTIFICATE) {
            return (short) baikToken.getSizeUserData(BAIKTokenUserData.UserCertificate);
        } else if (fileType == FileType.USER_SECRET_1) {
            return (short) baikToken.getSizeUserData(BAIKTokenUserData.ExtraPrivateKey);
        } else if (fileType == FileType.SERIAL_NUMBER) {
            // Length of the two's-complement form, which gains a leading zero byte when the top
            // bit of the serial is set.
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = this.convertToX509Certificate(encodedC);
            byte[] encoded = certificate.getSerialNumber().toByteArray();
            return (short) encoded.length;
        } else if (fileType == FileType.VALIDITY) {
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = this.convertToX509Certificate(encodedC);
            SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
            byte[] encoded = Hex.decode(dateFormat.format(certificate.getNotBefore()) + dateFormat.format(certificate.getNotAfter()));
            return (short) encoded.length;
        } else if (fileType == FileType.X500_NAME) {
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = convertToX509Certificate(encodedC);
            // Uses the subject string from getSubjectDN as UTF-8, so a non-ASCII name yields more
            // bytes than characters.
            byte[] encoded = certificate.getSubjectDN().getName().getBytes(StandardCharsets.UTF_8);
            return (short) encoded.length;
        }
        return 0x0000;
    }

    private X509Certificate convertToX509Certificate(byte[] encoded) throws BAIKTokenException, CertificateException {
        // Parsing goes through the token's own security provider.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509", baikToken.getProvider());
        InputStream in = new ByteArrayInputStream(encoded);
        return (X509Certificate) certFactory.generateCertificate(in);
    }

    /**
     * Writes the file's bytes to out and returns their count cast to short. Derived types use the
     * same recipes as getFileSize, so the two lengths agree. Unknown types write nothing and
     * return 0.
     */
    @Override
    public short readFile(FileType fileType, OutputStream out) throws IOException, BAIKTokenException, CertificateException {
        if (fileType == FileType.ROOT_CERTIFICATE) {
            byte[] encoded = baikToken.readUserData(BAIKTokenUserData.RootCertificate);
            out.write(encoded);
            return (short) encoded.length;
        } else if (fileType == FileType.CA_CERTIFICATE) {
            byte[] encoded = baikToken.readUserData(BAIKTokenUserData.CACertificate);
            out.write(encoded);
            return (short) encoded.length;
        } else if (fileType == FileType.USER_CERTIFICATE) {
            byte[] encoded = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            out.write(encoded);
            return (short) encoded.length;
        } else if (fileType == FileType.USER_SECRET_1) {
            byte[] encoded = baikToken.readUserData(BAIKTokenUserData.ExtraPrivateKey);
            out.write(encoded);
            return (short) encoded.length;
        } else if (fileType == FileType.SERIAL_NUMBER) {
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = this.convertToX509Certificate(encodedC);
            byte[] encoded = certificate.getSerialNumber().toByteArray();
            out.write(encoded);
            return (short) encoded.length;
        } else if (fileType == FileType.VALIDITY) {
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = this.convertToX509Certificate(encodedC);
            SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
            byte[] encoded = Hex.decode(dateFormat.format(certificate.getNotBefore()) + dateFormat.format(certificate.getNotAfter()));
            out.write(encoded);
            return (short) encoded.length;
        }else if (fileType == FileType.X500_NAME) {
            byte[] encodedC = baikToken.readUserData(BAIKTokenUserData.UserCertificate);
            X509Certificate certificate = convertToX509Certificate(encodedC);
            byte[] encoded = certificate.getSubjectDN().getName().getBytes(StandardCharsets.UTF_8);
            out.write(encoded);
            return (short) encoded.length;
        }
        return 0x0000;
    }

    /**
     * Writing the user certificate also keeps its parsed form for personalize. If parsing fails,
     * no certificate is kept. Unknown types are ignored.
     */
    @Override
    public void writeFile(FileType fileType, byte[] content) throws BAIKTokenException {
        if(fileType == FileType.ROOT_CERTIFICATE){
            baikToken.writeUserData(BAIKTokenUserData.RootCertificate, content);
        }else if(fileType == FileType.CA_CERTIFICATE){
            baikToken.writeUserData(BAIKTokenUserData.CACertificate, content);
        }else if(fileType == FileType.USER_CERTIFICATE){
            baikToken.writeUserData(BAIKTokenUserData.UserCertificate, content);
            // The raw bytes reach the token before parsing, so content that fails to parse is
            // still stored.
            try {
                this.userCertificate = this.convertToX509Certificate(content);
            }catch (CertificateException e){
                this.userCertificate = null;
            }
        }else if(fileType == FileType.USER_SECRET_1){
            baikToken.writeUserData(BAIKTokenUserData.ExtraPrivateKey, content);
        }
    }

    @Override
    public void deleteFile(FileType fileType) throws BAIKTokenException {
        if(fileType == FileType.ROOT_CERTIFICATE){
            // Deleting overwrites the sector with one zero byte instead of removing it.
            baikToken.writeUserData(BAIKTokenUserData.RootCertificate, new byte[]{0});
        }else if(fileType == FileType.CA_CERTIFICATE){
            baikToken.writeUserData(BAIKTokenUserData.CACertificate, new byte[]{0});
        }else if(fileType == FileType.USER_CERTIFICATE){
            baikToken.writeUserData(BAIKTokenUserData.UserCertificate, new byte[]{0});
        }else if(fileType == FileType.USER_SECRET_1){
            baikToken.writeUserData(BAIKTokenUserData.ExtraPrivateKey, new byte[]{0});
        }
    }

    /**
     * Packs the token's public point as 64 bytes, x then y, each unsigned big-endian and
     * right-aligned in its 32-byte half. Hex strings avoid the sign byte of toByteArray, and an
     * odd-length string gets a leading 0 so Hex.decode sees whole bytes. Example: x = 0xABC gives
     * "0abc", bytes 0x0A 0xBC, placed at offsets 30 and 31. A coordinate over 32 bytes makes
     * arraycopy throw.
     */
    @Override
    public byte[] getPublicKey() throws BAIKTokenException {
        BigInteger[] publicKey = baikToken.getPublicKey();
        String xString = publicKey[0].toString(16);
        if(xString.length()%2 != 0){
            xString = "0"+xString;
        }
        byte[] x = Hex.decode(xString);
        String yString = publicKey[1].toString(16);
        if(yString.length()%2 != 0){
            yString = "0"+yString;
        }
        byte[] y = Hex.decode(yString);
        byte[] xy = new byte[64];
        System.arraycopy(x, 0, xy, 32 - x.length, x.length);
        System.arraycopy(y, 0, xy, 64 - y.length, y.length);
        return xy;
    }

    /**
     * Builds a public-key object for the token key under the given algorithm name and the token's
     * curve parameters.
     */
    public ECPublicKey getECPublicKey(String algorithmName) throws BAIKTokenException, NoSuchAlgorithmException, InvalidKeySpecException {
        return this.baikToken.getECPublicKey(algorithmName, baikToken.getECNamedCurveParameterSpec());
    }

    /**
     * Takes the peer key in the same 64-byte x-then-y layout that getPublicKey produces.
     * validatePoint throws for a point not on the token's curve. The agreement itself is computed
     * inside the token.
     */
    @Override
    public byte[] keyExchange(byte[] publicKey, SecretKeyType keyType) throws InvalidKeySpecException, BAIKTokenException, NoSuchAlgorithmException {
        ECDomainParameters domainParameters = baikToken.getECDomainParameters();
        ECPoint Q = domainParameters
                .getCurve().validatePoint(
                        new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32)),
                        new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64))
                );
        KeyFactory keyFactory = KeyFactory.getInstance("OZDST-1092-2009-2", baikToken.getProvider());
        ECPublicKey ecPublicKey = (ECPublicKey) keyFactory.generatePublic(new ECPublicKeySpec(Q, baikToken.getECNamedCurveParameterSpec()));
        BigInteger result = baikToken.calculateAgreementInToken(ecPublicKey);
        // Always 32 bytes, the size of each coordinate of the peer key.
        return BigIntegers.asUnsignedByteArray(32, result);
    }

    /**
     * Sets the PIN. On success with a parsed user certificate, names the token as the serial in
     * hex, a space, then the subject's first CN, so that subject must contain a CN. The state set
     * here is then replaced by the one getAppletStateInfo derives from the token flags.
     */
    @Override
    public void personalize(String userPIN) throws NumberFormatException, BAIKTokenException {
        if(baikToken.changePassword(userPIN.toCharArray())) {
            if (userCertificate != null) {
                X500Principal principal = userCertificate.getSubjectX500Principal();
                X500Name x500Name = new X500Name(principal.getName());
                String CN = x500Name.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
                baikToken.setTokenName(userCertificate.getSerialNumber().toString(16) + " " + CN);
            }
            this.state = State.PERSONALIZED;
        }else{
            this.state = State.PKCS10_SIGNED;
        }
        this.getAppletStateInfo();
    }

    /**
     * State is refreshed after the attempt and before the check, so the exception carries the
     * tries left after this failure.
     */
    @Override
    public void validatePIN(String userPIN) throws NumberFormatException, BAIKTokenException, InvalidUserPINException {
        boolean result = this.baikToken.createSession(userPIN.toCharArray());
        AppletStateInfo state = this.getAppletStateInfo();
        if(!result){
            throw new InvalidUserPINException(state.getUserPIN().getTriesRemaining());
        }
    }

    /**
     * Refreshes userPINInfo first, so the current PIN is checked unless the token holds a session.
     * A new PIN the token refuses throws BAIKTokenException.
     */
    @Override
    public void changePIN(String currentUserPIN, String newUserPIN) throws NumberFormatException, BAIKTokenException, InvalidUserPINException {
        this.getAppletStateInfo();
        if(userPINInfo.isValidated()) {
            if(!this.baikToken.changePassword(newUserPIN.toCharArray())) {
                throw new BAIKTokenException("Произошла ошибка при смене PIN-кода.");
            }
        }else{
            this.validatePIN(currentUserPIN);
            // validatePIN has already thrown on a refused PIN and refreshed userPINInfo, so this
            // branch sees only an accepted PIN with the session flag as the token now reports it.
            if(userPINInfo.isValidated()) {
                if(!this.baikToken.changePassword(newUserPIN.toCharArray())) {
                    throw new BAIKTokenException("Произошла ошибка при смене PIN-кода.");
                }
            }else{
                AppletStateInfo state = this.getAppletStateInfo();
                throw new InvalidUserPINException(state.getUserPIN().getTriesRemaining());
            }
        }
    }

    @Override
    public void resetValidation() throws BAIKTokenException {
        // Ends the token session, whether opened by validatePIN or by the constructor.
        this.baikToken.closeSession();
    }

    /**
     * Opens a session with an empty PIN, then generates only when the first file-system sector
     * holds no data. A refused session, non-empty sector or failed generation all end in
     * BAIKTokenNotAllowedException. The sector list is read before the session opens and must not
     * be empty. Success returns the new key in the getPublicKey layout.
     */
    @Override
    public byte[] generateKeyPair() throws BAIKTokenException {
        BAIKTokenFileSystemState fileSystemState = baikToken.getFileSystemState();
        if(baikToken.createSession(new char[0])) {
            if (fileSystemState.sectors.get(0).dataSize == 0 && baikToken.generateKeyPair()) {
                this.state = State.KEY_GENERATED;
                return this.getPublicKey();
            }
        }
        throw new BAIKTokenNotAllowedException();
    }

    @Override
    public byte[] signHash(byte[] hash) throws BAIKTokenException {
        byte[] sr = baikToken.generateSignatureBytes(hash);
        // Only the first signature after key generation moves the cached state to PKCS10_SIGNED;
        // later calls leave it as is.
        if(this.state == State.KEY_GENERATED){
            this.state = State.PKCS10_SIGNED;
        }
        return sr;
    }

    @Override
    public byte[] getEncryptedSignedCPLC(byte[] nonce) {
        // The nonce is not used; every call returns the same fixed UTF-8 text.
        return "BAIK Technologies - BAIKToken v1".getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public BAIKToken getToken() {
        return this.baikToken;
    }

    /**
     * Generates a second key pair in software through the token's provider on the token's named
     * curve. Its encoded public key goes into the request as a DER octet string under the given
     * attribute OID. The encoded private key is returned under a USER_SECRET_1 FileInfo. Nothing
     * is written to the token here, so the caller must store those bytes, for example with
     * writeFile.
     */
    public HashMap<FileInfo,byte[]> addExtraAttributes(JcaPKCS10CertificationRequestBuilder builder) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("OZDST-1092-2009-2", baikToken.getProvider());
        ECNamedCurveGenParameterSpec genParameterSpec =  new ECNamedCurveGenParameterSpec(baikToken.getECNamedCurveParameterSpec().getName());
        keyPairGenerator.initialize(genParameterSpec);
        KeyPair extraKeyPair = keyPairGenerator.generateKeyPair();
        byte[] encodedPublicKey = extraKeyPair.getPublic().getEncoded();
        HashMap<FileInfo, byte[]> extraFiles = new HashMap<>();
        byte[] encodedPrivateKey = extraKeyPair.getPrivate().getEncoded();
        FileInfo extraPrivateKey = new FileInfo(FileType.USER_SECRET_1,(short) encodedPrivateKey.length,false,false);
        extraFiles.put(extraPrivateKey, encodedPrivateKey);
        ASN1ObjectIdentifier extraPublicKeyOid = new ASN1ObjectIdentifier("1.2.860.3.16.2.1");
        builder.addAttribute(extraPublicKeyOid, new DEROctetString(encodedPublicKey));
        return extraFiles;
    }

    public Provider getProvider(){
        return baikToken.getProvider();
    }

}
