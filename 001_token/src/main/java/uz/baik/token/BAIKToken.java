package uz.baik.token;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Hex;
import org.hid4java.HidDevice;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import uz.baik.token.dto.BAIKTokenFileSystemSector;
import uz.baik.token.dto.BAIKTokenFileSystemState;
import uz.baik.token.dto.BAIKTokenState;
import uz.baik.token.dto.BAIKTokenUserData;
import uz.baik.token.exceptions.BAIKTokenBusyException;
import uz.baik.token.exceptions.BAIKTokenDeviceNotReadyException;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.baik.token.exceptions.BAIKTokenInvalidResponseException;
import uz.baik.token.exceptions.BAIKTokenInvalidSectorException;
import uz.baik.token.exceptions.BAIKTokenLockedException;
import uz.baik.token.exceptions.BAIKTokenNoConfirmationException;
import uz.baik.token.exceptions.BAIKTokenNoSessionException;
import uz.baik.token.exceptions.BAIKTokenNotInitializedException;
import uz.baik.token.hid.Commands;
import uz.baik.token.hid.HidCommand;
import uz.baik.token.hid.HidReport;

/**
 * BAIKToken USB токен класси
 */
public class BAIKToken {
    //region Fields

    /**
     * Токен билан ишлаш учун ишлатиладиган HID интерфейс
     */
    private HidDevice hidDevice;

    /**
     * HID отчётларини кутиш вақти (миллисонияда)
     */
    private final int timeout = 60000;

    /**
     * Токен хусусий калитлар жуфтлигини яратиш ва бошқа хавфсиз хисоблашлар учун
     * ишлатадиган JCA/JCE криптопровайдери
     */
    private final Provider provider;

    /**
     * Токен хусусий калитлар жуфтлигини яратиш учун ишлатадиган эллиптик эгри чизиқ параметрлари
     */
    private final ECDomainParameters dp;

    /**
     * Токен хусусий калитлар жуфтлигини яратиш учун
     * ишлатадиган эллиптик эгри чизиқ параметрлари спецификацияси
     */
    private final ECNamedCurveParameterSpec spec;

    /**
     * Токеннинг фирмваре версияси
     */
    public byte[] firmwareVersion = null;

    /**
     * Токеннинг серия рақами
     */
    public String serialNumber = null;

    /**
     * Токенга берилган ном
     */
    public String name = null;

    /**
     * Токеннинг фойдаланувчи маълумотлари учун кэш
     */
    public final Map<BAIKTokenUserData, byte[]> sectorsCache = new HashMap<>();

    //endregion

    //region Constructor

    /**
     * BAIKToken USB токен классининг янги инстанциясини яратади. Токеннинг янги
     * инстанциясини яратишдан олдин консруктор HID интерфейсини, криптопровайдерни,
     * эллиптик эгри чизиқ параметрлари ва спецификацияларини инициализация қилиши ва
     * HID интерфейс орқали хизматчи буйруқларини юбориб, токен фирмвари серия рақами ва
     * фойдаланувчи номини ҳам олиши керак. Бу маълумотлар бошқа класс хусусиятлари
     * орқали ишга тайёр ҳолатда берилиши керак.
     *
     * @param hidDevice   Токен учун HID интерфейси
     * @param provider    Токен учун криптопровайдери
     * @param spec        Токен эллиптик эгри чизиғи параметрлари спецификацияси
     * @param dp          Токен эллиптик эгри чизиғи параметрлари
     * @throws BAIKTokenException Токен ишга тайёр бўлмаса
     */
    public BAIKToken(HidDevice hidDevice, Provider provider, ECNamedCurveParameterSpec spec, ECDomainParameters dp) throws BAIKTokenException {
        //hidDevice ва параметрларни таъминлаш
        this.hidDevice = hidDevice;
        this.provider = provider;
        this.spec = spec;
        this.dp = dp;

        //hidDevice очилмаган бўлса
        if (!hidDevice.isOpen() && hidDevice.open()) {
            //hidDevice очилди
            System.out.println("Constructor: hidDevice is opened.");

        } else {
            //hidDevice очилмади ёки аввалдан очиқ
            System.out.println("Constructor: hidDevice opening failed.");
        }


        //firmwareVersion ва serialNumber доимий маълумотларни олиш
        this.firmwareVersion = this.getFirmwareVersion();
        // Each of these three calls sends a command, so the constructor throws if the device
        // cannot be opened. The first two return null on an unexpected code, while getTokenName
        // throws instead.
        this.serialNumber = this.getSerialNumber();


        //name маълумотини аниклаш
        this.name = this.getTokenName();
    }

    //endregion

    //region General properties


    public String getPath() {
        // Throws NullPointerException after close(), since the device is then null.
        return this.hidDevice.getPath();
    }

    /**
     * Токеннинг криптопровайдери
     */
    public Provider getProvider() {
        return this.provider;
    }

    /**
     * Токеннинг эллиптик эгри чизиғи параметрлари
     */
    public ECDomainParameters getECDomainParameters() {
        return this.dp;
    }

    /**
     * Токеннинг эллиптик эгри чизиғи параметрлари спецификацияси
     */
    public ECNamedCurveParameterSpec getECNamedCurveParameterSpec() {
        return this.spec;
    }


    public BAIKTokenState getState() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getStateCommand = Commands.getState();
            this.sendCommand(getStateCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то парсим полученные данные
            if (result.getCode() == 0x14) {
                BAIKTokenState state = new BAIKTokenState();

                // Data bytes are signed, so flags count as set only for 0x01 to 0x7F. The size and
                // tries values can come out negative for bytes 0x80 and above. At least 6 data
                // bytes are needed.
                state.setHasSession(result.getData()[0] > 0);
                state.setHasKeyPair(result.getData()[1] > 0);
                state.setPasswordSize(result.getData()[2]);
                state.setHasUserData(result.getData()[3] > 0);
                state.setMaxTriesLimit(result.getData()[4]);
                state.setRemainingTries(result.getData()[5]);


                //возвращаем состояние
                return state;
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        // Any code other than 0x14 gives null rather than an exception. getFileSystemState,
        // getSerialNumber, getFirmwareVersion and generateRandomBigNumber follow the same rule.
        return null;
    }

    public BAIKTokenFileSystemState getFileSystemState() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getFileSystemStateCommand = Commands.getFileSystemState();
            this.sendCommand(getFileSystemStateCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 (20), то парсим полученные данные
            if (result.getCode() == 0x14) {
                List<BAIKTokenFileSystemSector> sectors = new ArrayList<>();
                // 8 * 1024 = 8192 bytes per sector, of which 8192 - 4 = 8188 are reported as
                // usable for data.
                int sectorsSize = 8 * 1024; //размер одного сектора в байтах
                int maxAllowedDataSize = sectorsSize - 4; //размер данных в байтах в одном секторе

                // This is a signed byte, so a count of 0x80 or more becomes negative and the loop
                // yields no sectors. For 8 sectors the response needs 1 + 8 * 4 = 33 bytes.
                int sectorsCount = result.getData()[0]; //количество секторов

                // Sector numbers that are flagged as needing a session. The comparison uses the
                // byte-cast loop index.
                int[] secureSectors = {5, 6, 7}; //секторы, защищеннные паролем

                for (int i = 0; i < sectorsCount; i++) {
                    BAIKTokenFileSystemSector sector = new BAIKTokenFileSystemSector();

                    //номер сектора
                    sector.setNumber((byte) i);

                    //защищен ли сектор паролем
                    for (int j = 0; j < secureSectors.length; j++) {
                        if (secureSectors[j] == sector.getNumber()) {
                            sector.setSessionRequired(true);
                            break;
                        }
                    }

                    //размер сектора
                    sector.setSectorSize(sectorsSize);

                    //максимальный размер доступных данных
                    sector.setMaxAllowedDataSize(maxAllowedDataSize);

                    //размер данных в секторе
                    byte[] dataSizeBytes = Arrays.copyOfRange(result.getData(), i * 4 + 1, i * 4 + 5);
                    Functions.reverseByteArray(dataSizeBytes); //little-endian -> big-endian
                    sector.setDataSize(bytesToInt(dataSizeBytes, 0));

                    //добавляем сектор
                    sectors.add(sector);
                }

                //заполняем стейт
                BAIKTokenFileSystemState state = new BAIKTokenFileSystemState();
                state.setSectors(sectors);

                //возвращаем состояние файловой системы
                return state;
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return null;
    }

    public static int bytesToInt(byte[] array, int offset) {
        // Reads 4 bytes big-endian starting at offset, so offset + 4 must not exceed the array
        // length. The masks strip the sign extension that each byte gets when promoted to int. For
        // example, {0x00,0x00,0x20,0x00} gives 8192, and {0xFF,0xFF,0xFF,0xFF} gives -1.
        int b1 = (array[offset++] << 24) & ~0x00FFFFFF;
        int b2 = (array[offset++] << 16) & 0x00FF0000;
        int b3 = (array[offset++] << 8) & 0x0000FF00;
        int b4 = (array[offset++] << 0) & 0x000000FF;
        return b1 | b2 | b3 | b4;
    }

    //endregion

    //region Token work methods

    public boolean createSession(char[] password) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand createSessionCommand = Commands.createSession(password);
            this.sendCommand(createSessionCommand);
            System.out.println("Method: createSession: createSession command sent successfully.");

            //прием ответа
            HidCommand result = this.receiveCommand();
            System.out.println("Method: createSession: createSession response received successfully.");

            //если в ответе статус 0x11 и данных 0x01 то успех
            if (result.getCode() == 0x11 && result.getData()[0] == 0x01) {
                return true;
            }

            //если в ответе статус 0x11 и данных 0x02 то заблокирован
            else if (result.getCode() == 0x11 && result.getData()[0] == 0x02) {
                throw new BAIKTokenLockedException(this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return false;
    }

    public boolean generateKeyPair() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //параметры токена
            BigInteger parameter_a = this.dp.getCurve().getA().toBigInteger();
            BigInteger parameter_b = this.dp.getCurve().getB().toBigInteger();
            BigInteger parameter_p = ((ECCurve.Fp) this.dp.getCurve()).getQ();
            BigInteger parameter_n = this.dp.getN();
            BigInteger parameter_Gx = this.dp.getG().getAffineXCoord().toBigInteger();
            BigInteger parameter_Gy = this.dp.getG().getAffineYCoord().toBigInteger();
            BigInteger parameter_Gz = BigInteger.ONE;


            //отправка комманды
            HidCommand generateKeyPairCommand = Commands.generateKeyPair(
                    parameter_a.toString(),
                    parameter_b.toString(),
                    parameter_p.toString(),
                    parameter_n.toString(),
                    parameter_Gx.toString(),
                    parameter_Gy.toString(),
                    parameter_Gz.toString());
            this.sendCommand(generateKeyPairCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x06, то успешно
            if (result.getCode() == 0x06) {
                return true;
            }

            //не создана сессия
            else if (result.getCode() == 0x12) {
                throw new BAIKTokenNoSessionException(this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return false;
    }

    public BigInteger[] generateSignature(byte[] data) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand generateSignatureCommand = Commands.generateSignature(data);
            this.sendCommand(generateSignatureCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x07, то успешно
            if (result.getCode() == 0x07) {
                // The response is r and s as hexadecimal ASCII text separated by a newline.
                // Without the newline, resultStrings[1] throws ArrayIndexOutOfBoundsException
                // rather than a BAIKTokenException.
                String[] resultStrings = new String(result.getData(), StandardCharsets.US_ASCII).split("\n");

                BigInteger r = new BigInteger(resultStrings[0], 16);
                BigInteger s = new BigInteger(resultStrings[1], 16);

                // A zero r or s sends the whole signing command again through recursion. Each
                // retry is a full round trip to the token, and there is no limit on the number of
                // retries.
                if (r.equals(BigInteger.ZERO) || s.equals(BigInteger.ZERO)) {
                    //повторяем
                    return this.generateSignature(data);
                }
                return new BigInteger[]{r, s};
            }

            //не создана сессия
            else if (result.getCode() == 0x12) {
                throw new BAIKTokenNoSessionException(this.hidDevice);
            }

            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x07, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    public byte[] generateSignatureBytes(byte[] hash) throws BAIKTokenException {
        BigInteger[] resultRS = this.generateSignature(hash);

        String rString = resultRS[0].toString(16);
        // Hex.decode needs an even number of digits. For example, r = 0xABC becomes "abc", then
        // "0abc", which decodes to {0x0A, 0xBC}.
        if (rString.length() % 2 != 0) {
            rString = "0" + rString;
        }

        byte[] r = Hex.decode(rString);

        String sString = resultRS[1].toString(16);
        if (sString.length() % 2 != 0) {
            sString = "0" + sString;
        }

        byte[] s = Hex.decode(sString);
        byte[] sr = new byte[64];

        // Output is 64 bytes: s right-aligned in bytes 0 to 31, then r right-aligned in bytes 32
        // to 63. Note that s comes first. toString(16) drops leading zeros, so short values end up
        // zero-padded on the left. A value longer than 32 bytes gives a negative destination index
        // and throws.
        System.arraycopy(s, 0, sr, 32 - (s.length), s.length);
        System.arraycopy(r, 0, sr, 64 - (r.length), r.length);
        return sr;
    }

    public BigInteger calculateAgreementInToken(ECPublicKey publicKey) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {
            // The point is normalized first because the affine coordinate getters require a
            // normalized point. Coordinates go to the token as decimal strings.
            ECPoint Q = publicKey.getQ().normalize();

            if (Q.isInfinity()) {
                throw new IllegalStateException("Infinity is not a valid public key for ECDH");
            }

            //отправка комманды
            HidCommand calculateAgreementCommand = Commands.calculateAgreement(
                    Q.getAffineXCoord().toBigInteger().toString(),
                    Q.getAffineYCoord().toBigInteger().toString(),
                    Q.getZCoord(0).toBigInteger().toString());
            this.sendCommand(calculateAgreementCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x16, то успешно
            if (result.getCode() == 0x16) {
                // A successful answer is hexadecimal x and y separated by a newline. The point is
                // rebuilt on the curve, and only its affine x is returned as the agreed value.
                // Every failure inside the try, including the infinity check, is rethrown with the
                // same message and without its cause.
                if (new String(result.getData(), StandardCharsets.UTF_8).contains("\n")) {
                    try {
                        String[] resultStrings = new String(result.getData(), StandardCharsets.UTF_8).split("\n");
                        BigInteger x = new BigInteger(resultStrings[0], 16);
                        BigInteger y = new BigInteger(resultStrings[1], 16);

                        ECKeyGenerationParameters genParam = new ECKeyGenerationParameters(this.dp, new SecureRandom());

                        ECPoint P = genParam.getDomainParameters().getCurve().createPoint(x, y);

                        P = P.normalize();

                        if (P.isInfinity()) {
                            throw new InvalidAlgorithmParameterException("Infinity is not a valid agreement value for ECDH");
                        }

                        return P.getAffineXCoord().toBigInteger();
                    } catch (Exception e) {
                        throw new BAIKTokenException("Произошла ошибка при согласовании ключей.", this.hidDevice);
                    }
                }
                throw new BAIKTokenException("Произошла ошибка при согласовании ключей.", this.hidDevice);
            }

            //не создана сессия
            else if (result.getCode() == 0x12) {
                throw new BAIKTokenNoSessionException(this.hidDevice);
            }
            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x16, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }

        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    public byte[] calculateAgreementAndGenerateCipherKey(ECPublicKey publicKey) {
        throw new NotImplementedException();
    }

    public BigInteger[] getPublicKey() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getPublicKeyCommand = Commands.getPublicKey();
            this.sendCommand(getPublicKeyCommand);
            System.out.println("Method: getPublicKey: getPublicKey command sent successfully.");


            //прием ответа
            HidCommand result = this.receiveCommand();
            System.out.println("Method: getPublicKey: getPublicKey response received successfully.");


            //если в ответе статус 0x08, то успешно
            if (result.getCode() == 0x08) {
                String resultString = new String(result.getData(), StandardCharsets.US_ASCII);

                //если есть ключи, в ответе 2 параметра
                if (resultString.contains("\n")) {
                    try {
                        String[] resultStrings = resultString.split("\n");
                        // Unlike the signature and agreement responses, the public key coordinates
                        // are parsed as decimal, with no radix given.
                        BigInteger x = new BigInteger(resultStrings[0]);
                        BigInteger y = new BigInteger(resultStrings[1]);

                        return new BigInteger[]{x, y};
                    } catch (Exception e) {
                        throw new BAIKTokenException("Произошла ошибка при чтении открытого ключа!", this.hidDevice);
                    }
                }

                //если нет ключей
                else {
                    throw new BAIKTokenException("Открытый ключ не найден!", this.hidDevice);
                }
            }

            //не создана сессия
            else if (result.getCode() == 0x12) {
                throw new BAIKTokenNoSessionException(this.hidDevice);
            }

            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x08, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    public ECPublicKey getECPublicKey(String algorithmName, ECNamedCurveParameterSpec spec) throws BAIKTokenException, NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger[] publicKey = this.getPublicKey();
        return this.readECPublicKeyFromPointBigIntegers(publicKey[0], publicKey[1], algorithmName, spec);
    }

    private ECPublicKey readECPublicKeyFromPointBigIntegers(BigInteger x, BigInteger y, String algorithmName, ECNamedCurveParameterSpec spec) throws NoSuchAlgorithmException, InvalidKeySpecException {
        ECPoint point = spec.getCurve().createPoint(x, y, false);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(point, spec);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithmName, this.provider);
        return (ECPublicKey) keyFactory.generatePublic(pubKeySpec);
    }

    public PrivateKey readExtraPrivateKey(char[] password) throws BAIKTokenException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return decryptPrivateKey(this.readExtraPrivateKeyBytes(), password);
    }

    public byte[] readExtraPrivateKeyBytes() throws BAIKTokenException {
        // Goes through readUserData, so a cached copy is returned if this sector was read or
        // written earlier through this instance.
        return this.readUserData(BAIKTokenUserData.ExtraPrivateKey);
    }

    public byte[] encryptPrivateKey(PrivateKey privateKey, char[] password) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // A null or empty password returns the plain encoded key. Otherwise a fresh 160 / 8 =
        // 20-byte random salt and 1024 iterations are used, and a DER EncryptedPrivateKeyInfo is
        // returned.
        if (password != null && password.length > 0) {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBFKoilATO013Tpv556WtsMPH-OSC-IC");
            SecretKey key = keyFactory.generateSecret(pbeKeySpec);

            int iterationCount = 1024;
            int saltLength = 160 / 8;
            byte[] kSalt = new byte[saltLength];

            SecureRandom sr = new SecureRandom();
            sr.nextBytes(kSalt);


            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(kSalt, iterationCount);

            Cipher cipher = Cipher.getInstance("PBFKoilATO013Tpv556WtsMPH-OSC-IC", this.provider);
            cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
            byte[] encrypted = cipher.doFinal(privateKey.getEncoded());
            // Wrapped with the algorithm, salt and count, the form decryptPrivateKey reads.
            return new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted).getEncoded();
        }

        return privateKey.getEncoded();
    }

    public PrivateKey decryptPrivateKey(byte[] extraPrivateKey, char[] password) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        // With a non-empty password, the input must be a DER EncryptedPrivateKeyInfo, and the
        // algorithm and its parameters are taken from it. With a null or empty password, the bytes
        // are read as a plain PKCS#8 key under "OZDST-1092-2009-2" from the same provider.
        if (password != null && password.length > 0) {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

            EncryptedPrivateKeyInfo encInfo = new EncryptedPrivateKeyInfo(extraPrivateKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encInfo.getAlgName(), this.provider);
            SecretKey key = keyFactory.generateSecret(pbeKeySpec);

            Cipher cipher = Cipher.getInstance(encInfo.getAlgName(), this.provider);
            AlgorithmParameters algParams = encInfo.getAlgParameters();
            cipher.init(Cipher.DECRYPT_MODE, key, algParams);

            PKCS8EncodedKeySpec keySpec = encInfo.getKeySpec(cipher);

            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(keySpec.getEncoded());

            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(this.provider);
            return converter.getPrivateKey(pki);
        }
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(extraPrivateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("OZDST-1092-2009-2", this.provider);
        return keyFactory.generatePrivate(keySpec);
    }

    public boolean changePassword(char[] password) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand changePasswordCommand = Commands.changePassword(password);
            this.sendCommand(changePasswordCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 и данных 0x01 то успех
            if (result.getCode() == 0x14 && result.getData()[0] == 0x01) {
                return true;
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return false;
    }

    public boolean closeSession() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand closeSessionCommand = Commands.closeSession();
            this.sendCommand(closeSessionCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 и данных 0x01 то успех
            return result.getCode() == 0x14 && result.getData()[0] == 0x01;
        }
        throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
    }

    public boolean erase() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand eraseCommand = Commands.erase();
            this.sendCommand(eraseCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 и данных 0x01 то успех
            return result.getCode() == 0x14 && result.getData()[0] == 0x01;
        }
        throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
    }

    public String getSerialNumber() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getSerialNumberCommand = Commands.getSerialNumber();
            this.sendCommand(getSerialNumberCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                // For example, data {0x1a, 0x2b} gives "1A2B".
                return Hex.toHexString(result.getData()).toUpperCase();
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return null;
    }

    public byte[] getFirmwareVersion() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getFirmwareVersionCommand = Commands.getFirmwareVersion();
            this.sendCommand(getFirmwareVersionCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                // Raw version bytes as the token sends them, with no parsing.
                return result.getData();
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return null;
    }

    public boolean setMaxTryLimit(byte limit) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand setMaxTryLimitCommand = Commands.setMaxTryLimit(limit);
            this.sendCommand(setMaxTryLimitCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 и данных 0x01 то успех
            return result.getCode() == 0x14 && result.getData()[0] == 0x01;
        }
        throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
    }

    public String generateRandomBigNumber(byte length) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand generateRandomBigNumberCommand = Commands.generateRandomBigNumber(length);
            this.sendCommand(generateRandomBigNumberCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                // The random number comes back as the token's ASCII text, not as raw bytes.
                return new String(result.getData(), StandardCharsets.US_ASCII);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
        return null;
    }

    public boolean setTokenName(String name) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {
            // Names over 240 characters are cut to 240 characters plus "...", for 243 in total. A
            // null name throws NullPointerException.
            if (name.length() > 240) {
                name = name.substring(0, 240) + "...";
            }

            //отправка комманды
            HidCommand setNameCommand = Commands.setTokenName(name);
            this.sendCommand(setNameCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14 и данных 0x01 то успех
            return result.getCode() == 0x14 && result.getData()[0] == 0x01;
        }
        throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
    }

    public String getTokenName() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {


            //отправка комманды
            HidCommand getTokenNameCommand = Commands.getTokenName();
            this.sendCommand(getTokenNameCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                // Bytes are decoded as US-ASCII, so any byte above 0x7F becomes a replacement
                // character.
                return new String(result.getData(), StandardCharsets.US_ASCII);
            }
            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x14, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    public byte[] getFirmwareHash() throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand getFirmwareHashCommand = Commands.getFirmwareHash();
            this.sendCommand(getFirmwareHashCommand);

            //прием ответа
            HidCommand result = this.receiveCommand();

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                return result.getData();
            }
            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x14, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    /**
     * Only the per-report confirmations are checked, and no final response is read. It returns
     * true once every report has been confirmed. The cache then holds the caller's own array, so
     * later changes to that array show up in what readUserData returns.
     */
    public boolean writeUserData(BAIKTokenUserData sector, byte[] data) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {

            //отправка комманды
            HidCommand saveUserData = Commands.writeUserData(sector.value(), data);
            this.sendCommand(saveUserData);

            this.sectorsCache.put(sector, data);
            return true;
        }
        throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
    }

    public byte[] readUserData(BAIKTokenUserData sector) throws BAIKTokenException {
        return readUserData(sector, false);
    }

    public byte[] readUserData(BAIKTokenUserData sector, boolean ignoreCache) throws BAIKTokenException {
        //проверка кэша
        if (!ignoreCache && this.sectorsCache.containsKey(sector)) {
            return this.sectorsCache.get(sector);
        }

        //проверить готовность устройства
        if (this.isDeviceReady()) {
            //отправка комманды


            HidCommand readUserData = Commands.readUserData(sector.value());
            this.sendCommand(readUserData);


            //прием ответа
            HidCommand result = receiveCommand();


            //если в ответе статус 0x08, то успешно
            if (result.getCode() == 0x08) {
                this.sectorsCache.put(sector, result.getData());
                return result.getData();
            }

            //не создана сессия
            else if (result.getCode() == 0x12) {
                throw new BAIKTokenNoSessionException(this.hidDevice);
            }

            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x08, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    public int getSizeUserData(BAIKTokenUserData sector) throws BAIKTokenException {
        //проверить готовность устройства
        if (this.isDeviceReady()) {
            //отправка комманды


            HidCommand getSizeUserData = Commands.getSizeUserData(sector.value());
            this.sendCommand(getSizeUserData);


            //прием ответа
            HidCommand result = receiveCommand();

            //если в ответе 5 байт данных и последний байт 0x00, то неправильный номер сектора
            if (result.getCode() == 0x14 && result.getData().length == 5 && result.getData()[4] == 0x00) {
                throw new BAIKTokenInvalidSectorException(this.hidDevice);
            }

            //если в ответе статус 0x14, то успешно
            if (result.getCode() == 0x14) {
                return ByteBuffer.wrap(result.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            }

            //неправильное значение
            else {
                throw new BAIKTokenInvalidResponseException((byte) 0x08, result.getCode(), Arrays.toString(result.getData()), this.hidDevice);
            }
        } else {
            throw new BAIKTokenDeviceNotReadyException(this.hidDevice);
        }
    }

    //endregion

    //region Private helper methods

    public boolean isDeviceReady() {
        // After close() the device is null, so this returns false and every command throws
        // BAIKTokenDeviceNotReadyException. A closed but non-null device gets one attempt to
        // reopen.
        if (this.hidDevice == null) {
            System.out.println("Method: isDeviceReady: hidDevice is null");
        }
        if (this.hidDevice != null && !this.hidDevice.isOpen()) {
            System.out.println("Method: isDeviceReady: hidDevice is not opened.");
        }
        if (this.hidDevice != null && !this.hidDevice.isOpen()) {
            System.out.println("Method: isDeviceReady: hidDevice is opening...");

            if (this.hidDevice.open()) {
                System.out.println("Method: isDeviceReady: hidDevice is opened.");
            } else {
                System.out.println("Method: isDeviceReady: hidDevice opening is failed.");
            }
        }

        return this.hidDevice != null && this.hidDevice.isOpen();
    }

    /**
     * Rebuilds one response from as many 65-byte reads as the token sends. In each report, byte 0
     * is the number of reports in the package, byte 2 is the payload length of this report, byte 3
     * is this report's number, and the payload starts at byte 4; byte 1 is not read. Reading stops
     * when the report number equals the count, so numbering is 1-based. For example, a 100-byte
     * answer comes as [2,_,60,1,...] then [2,_,40,2,...]. A payload length above 60, or a negative
     * one, makes subList throw. A package whose last number never matches keeps reading until a
     * read times out.
     */
    private HidCommand receiveCommand() throws BAIKTokenException {
        //данные пакета
        List<Byte> packageBytes = new ArrayList<>();

        //код пакета
        byte reportId = 0;
        boolean lastReport = false;

        //ждем, пока не придет последний отчет из пакета
        while (!lastReport) {
            //читаем отчет
            HidReport response = readReport(this.hidDevice, this.timeout);

            if (response != null) {
                //получаем полезные данные отчета
                byte[] responseBytes = response.getData();

                //количество отчетов в пакете
                int reportsInPackage = responseBytes[0];

                //количество байт в этом отчете
                int bytesInReport = responseBytes[2];

                //номер отчета в пакете
                int reportNumber = responseBytes[3];

                //полезные данные этого отчета
                List<Byte> byteList = new ArrayList<>(responseBytes.length);
                for (byte b : responseBytes) {
                    byteList.add(b);
                }

                //записываем данные отчета в данные пакета
                packageBytes.addAll(byteList.subList(4, 4 + bytesInReport));

                //если это последний отчет из пакета
                if (reportNumber == reportsInPackage) {
                    // The report id of the last report becomes the response code that callers test
                    // (0x14, 0x08, 0x12 and so on). Ids of earlier reports are dropped.
                    reportId = response.getReportId();
                    lastReport = true;
                }
            } else {
                throw new BAIKTokenNoConfirmationException(this.hidDevice);
            }
        }
        byte[] packageBytesArray = new byte[packageBytes.size()];
        for (int i = 0; i < packageBytes.size(); i++) {
            packageBytesArray[i] = packageBytes.get(i).byteValue();
        }
        return new HidCommand(reportId, packageBytesArray);
    }

    /**
     * Reports go out one at a time, and each one must be answered by a confirmation report before
     * the next is written. Any confirmation other than a clean 0x05 throws, so a multi-report
     * command can stop part way through.
     */
    private void sendCommand(HidCommand command) throws BAIKTokenException {
        List<HidReport> reports = command.toHidReports(command.getCode());
        boolean cancel = false;
        int i = 0;
        while (i < reports.size() && !cancel) {
            //посылаем отчет токену
            writeReport(this.hidDevice, reports.get(i));

            i++;

            //прием подтверждения
            HidReport confirmationReport = readReport(this.hidDevice, this.timeout);

            if (confirmationReport != null) {
                //подтверждение приходит в виде отчета с кодом 0x05,
                //прочие отчеты обрабатываются как ошибки
                if (confirmationReport.getReportId() == 0x05) {
                    //ошибочный код подтверждения
                    if (confirmationReport.getData()[4] == 0x01) {
                        //ошибка неиницизлизированности
                        if (confirmationReport.getData()[5] == 0x01) {
                            throw new BAIKTokenNotInitializedException(this.hidDevice);
                        }

                        //ошибочный номер сектора
                        else if (confirmationReport.getData()[5] == 0x02) {
                            throw new BAIKTokenInvalidSectorException(this.hidDevice);
                        }
                        //прочие ошибки, которые не расшифровываются
                        else {
                            throw new BAIKTokenException(this.hidDevice);
                        }
                    }
                } else {
                    //отчет о том, что нет сессии
                    if (confirmationReport.getReportId() == 0x12) {
                        throw new BAIKTokenNoSessionException(this.hidDevice);
                    }
                    //устройство недоступно
                    else {
                        //Проверка есть ли данные
                        if (confirmationReport.getData()[0] == 0x00 || confirmationReport.getData()[3] == 0x00) {
                            throw new BAIKTokenNoConfirmationException(this.hidDevice);
                        }

                        //Отчет о том, что устройство занято
                        else {
                            throw new BAIKTokenBusyException(this.hidDevice);
                        }
                    }
                }
            } else {
                throw new BAIKTokenNoConfirmationException(this.hidDevice);
            }
        }
    }

    private HidReport readReport(HidDevice hidDevice, int timeout) throws BAIKTokenException {
        //буфер для приема данных, +1 это ид отчета
        byte[] result = new byte[65];

        int readBytes = hidDevice.read(result, timeout);

        //если данные прочитаны
        if (readBytes > 0) {
            //данные отчета
            byte[] dataArray = Arrays.copyOfRange(result, 1, 65);

            return new HidReport(result[0], dataArray);
        }

        //таймаут, вернем null
        return null;
    }

    private boolean writeReport(HidDevice hidDevice, HidReport report) {
        //данные отчета
        byte[] dataArray = report.getData();

        //пишем отчет
        int bytesWritten = hidDevice.write(dataArray, 64, report.getReportId());

        //если результат записи больше 0
        if (bytesWritten > 0) {
            return true;
        }


        return false;
    }

    /**
     * Clearing the field makes later calls fail as not ready instead of reusing a closed device. A
     * second call does nothing.
     */
    public void close() {
        if (this.hidDevice != null) {
            this.hidDevice.close();
            this.hidDevice = null;
        }
    }

    public void dispose() throws BAIKTokenException {
        //закрываем сессию и устройство
        try {
            this.closeSession();
        } finally {
            this.close();
        }
    }

    //endregion

}
