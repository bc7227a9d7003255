/*
 * Stand-in for a hardware token (stubs/hardware, see README): a token is a folder per reader under the folder
 * named by the system property tokens.dir. token.properties there says what is inserted (type = device name,
 * algorithm = GOST and/or RSA, password, serial, freeMemory); each key lives beside it in <name>.key and its
 * certificate in <name>.cer. Keys are made and used in software (BouncyCastle): GOST 34.310 on the
 * GostR3410-2001-CryptoPro-A curve and RSA. The licence check always refuses.
 */
package kz.security.stubs.hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.params.ECPrivateKeyParameters;
import kz.prilano.hardware.crypto.params.ParametersWithRandom;
import kz.prilano.hardware.crypto.signers.ECGOST3410Signer;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.JCEPublicKey;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.math.ec.ECPoint;
import kz.prilano.hardware.util.UtilCM;

public class FolderToken extends CryptoObject {
    private static final SecureRandom random = new SecureRandom();
    private File folder;

    /** Readers whose token has the algorithm (GOST or RSA), with the device name. */
    public static Map<String, String> devices(String algorithm) {
        Map<String, String> devices = new TreeMap<String, String>();
        File[] readers = new File(System.getProperty("tokens.dir", "tokens")).listFiles();
        if (readers == null) {
            return devices;
        }
        for (File reader : readers) {
            File file = new File(reader, "token.properties");
            if (file.isFile()) {
                Properties props = load(file);
                if (props.getProperty("algorithm", "").toUpperCase().contains(algorithm)) {
                    devices.put(reader.getName(), props.getProperty("type"));
                }
            }
        }
        return devices;
    }

    private static Properties load(File file) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException ex) {
            throw new JCEHardwareException(ex);
        }
        return props;
    }

    private static void store(Properties props, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    public void init(CryptoParam param) {
        folder = new File(System.getProperty("tokens.dir", "tokens"), param.getReaderName());
        if (!new File(folder, "token.properties").isFile()) {
            throw new JCEHardwareException("No token in reader '" + param.getReaderName() + "'");
        }
    }

    private Properties token() {
        return load(new File(folder, "token.properties"));
    }

    private void login(String password) {
        if (!checkPassword(password)) {
            throw new JCEHardwareException("Wrong password");
        }
    }

    private boolean isGostObject() {
        return GOST.equals(getAlgName());
    }

    public boolean checkPassword(String password) {
        return password != null && password.equals(token().getProperty("password"));
    }

    public void changePassword(String oldPassword, String newPassword) {
        login(oldPassword);
        if (newPassword == null || newPassword.length() == 0) {
            throw new JCEHardwareException("Empty password");
        }
        Properties props = token();
        props.setProperty("password", newPassword);
        store(props, new File(folder, "token.properties"));
    }

    public boolean checkLicense() {
        return false;
    }

    public String getSerialNumber() {
        return token().getProperty("serial");
    }

    /** Free memory: the token's memory less what its keys and certificates take. */
    public int getFreeMemorySize() {
        long used = 0;
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(".key") || file.getName().endsWith(".cer")) {
                used += file.length();
            }
        }
        return (int) (Integer.parseInt(token().getProperty("freeMemory", "0")) - used);
    }

    public JCEKeyPair createKey(int keyType, String declaredKey, String password) {
        login(password);
        if (declaredKey == null || declaredKey.length() == 0 || declaredKey.contains("/") || declaredKey.contains("\\")) {
            throw new JCEHardwareException("Bad object name: " + declaredKey);
        }
        Properties key = new Properties();
        key.setProperty("algId", String.valueOf(keyType));
        byte[] pKey;
        try {
            if (keyType == 1 || keyType == 2) {
                BigInteger d = new BigInteger(256, random).mod(SignatureVerifier.GOST_PARAMS.getN());
                ECPoint q = SignatureVerifier.GOST_PARAMS.getG().multiply(d);
                pKey = UtilCM.concat(toBytes(q.getX().toBigInteger()), toBytes(q.getY().toBigInteger()));
                key.setProperty("private", Base64.getEncoder().encodeToString(toBytes(d)));
            } else if (keyType >= 3 && keyType <= 8) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(keyType == 3 || keyType == 6 ? 1024 : keyType == 4 || keyType == 7 ? 2048 : 4096);
                KeyPair pair = kpg.generateKeyPair();
                pKey = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
                key.setProperty("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            } else {
                throw new JCEHardwareException("Unknown key type: " + keyType);
            }
        } catch (java.security.GeneralSecurityException ex) {
            throw new JCEHardwareException(ex);
        }
        key.setProperty("public", Base64.getEncoder().encodeToString(pKey));
        if (getFreeMemorySize() < 1024) {
            throw new JCEHardwareException("Not enough memory on the token");
        }
        store(key, new File(folder, declaredKey + ".key"));
        return new JCEKeyPair(new JCEPrivateKey(declaredKey, keyType), new JCEPublicKey(pKey), null);
    }

    /** Big-endian 32 bytes. */
    private static byte[] toBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, out, 32 - len, len);
        return out;
    }

    public Enumeration<JCEKeyPair> getKeyList(String password) {
        login(password);
        List<JCEKeyPair> list = new ArrayList<JCEKeyPair>();
        String[] names = folder.list();
        Arrays.sort(names);
        for (String fileName : names) {
            if (!fileName.endsWith(".key")) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - 4);
            Properties key = load(new File(folder, fileName));
            int algId = Integer.parseInt(key.getProperty("algId"));
            if (isGostObject() != (algId == 1 || algId == 2)) {
                continue;
            }
            File cer = new File(folder, name + ".cer");
            byte[] cert = null;
            try {
                cert = cer.isFile() ? Files.readAllBytes(cer.toPath()) : null;
            } catch (IOException ex) {
                throw new JCEHardwareException(ex);
            }
            list.add(new JCEKeyPair(new JCEPrivateKey(name, algId),
                    new JCEPublicKey(Base64.getDecoder().decode(key.getProperty("public"))), cert));
        }
        return Collections.enumeration(list);
    }

    private byte[] privateKey(JCEPrivateKey key) {
        File file = new File(folder, key.getName() + ".key");
        if (!file.isFile()) {
            throw new JCEHardwareException("Object '" + key.getName() + "' was not found");
        }
        return Base64.getDecoder().decode(load(file).getProperty("private"));
    }

    /** GOST: the hash as the device takes it (reversed digest), answer s and r, low byte first; RSA: PKCS#1 over the DigestInfo. */
    public byte[] signature(JCEPrivateKey key, byte[] hash) {
        byte[] priv = privateKey(key);
        if (key.getAlgorithm().equals("ECGOST3410")) {
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(true, new ParametersWithRandom(
                    new ECPrivateKeyParameters(new BigInteger(1, priv), SignatureVerifier.GOST_PARAMS), random));
            BigInteger[] rs = signer.generateSignature(UtilCM.inverseByte(hash));
            return UtilCM.reverseParts(UtilCM.concat(toBytes(rs[1]), toBytes(rs[0])), 0);
        }
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priv)));
            rsa.update(hash);
            return rsa.sign();
        } catch (java.security.GeneralSecurityException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    public void setCertificate(byte[] certificate, JCEPrivateKey key) {
        String name = key.getName();
        if (name.length() == 0) {
            // сертификат УЦ: хранится без ключа
            name = "ca-" + UtilCM.array2hex(UtilCM.getGostHash(certificate), 8);
        } else if (!new File(folder, name + ".key").isFile()) {
            throw new JCEHardwareException("Object '" + name + "' was not found");
        }
        try {
            Files.write(new File(folder, name + ".cer").toPath(), certificate);
        } catch (IOException ex) {
            throw new JCEHardwareException(ex);
        }
    }

    public void deleteKey(String declaredKey, String password) {
        login(password);
        if (!new File(folder, declaredKey + ".key").delete()) {
            throw new JCEHardwareException("Object '" + declaredKey + "' was not found");
        }
        new File(folder, declaredKey + ".cer").delete();
    }

    /** Shared key: the point (ukm * d) * Q of the other side's key Q (first, X and Y high byte first), ukm = second; its GOST hash. */
    public byte[] makeDH(JCEPrivateKey key, byte[] first, byte[] second) {
        BigInteger d = new BigInteger(1, privateKey(key));
        ECPoint q = SignatureVerifier.GOST_PARAMS.getCurve().createPoint(
                new BigInteger(1, UtilCM.copyByte(first, 0, 32)), new BigInteger(1, UtilCM.copyByte(first, 32, 32)), false);
        ECPoint p = q.multiply(d.multiply(new BigInteger(1, second)).mod(SignatureVerifier.GOST_PARAMS.getN()));
        byte[] point = UtilCM.concat(toBytes(p.getX().toBigInteger()), toBytes(p.getY().toBigInteger()));
        byte[] out = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(point, 0, point.length);
        digest.doFinal(out, 0);
        return out;
    }
}
