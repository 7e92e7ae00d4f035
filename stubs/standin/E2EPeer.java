/*
 * Stand-in helper (not part of the app): the device's side of the end-to-end channel that the
 * app's native library (src/main/c/native_si.c) opens through the relay: HELLO/SERVER/FINISH
 * handshake, ECDH P-256, HKDF-SHA256 keys and AES-256-GCM messages in Base64 text.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class E2EPeer {
    private final Set<String> registeredDigests;
    private final SecureRandom random = new SecureRandom();
    private byte[] clientPoint;
    private byte[] serverPoint;
    private byte[] salt;
    private PublicKey clientKey;
    private byte[] secret;
    private byte[] receiveKey;
    private byte[] sendKey;

    /** @param registeredDigests SHA-256 digests (hex) of the client certificates let in */
    public E2EPeer(Set<String> registeredDigests) {
        this.registeredDigests = registeredDigests;
    }

    public boolean isReady() {
        return sendKey != null;
    }

    /**
     * Answers one handshake line: "SERVER ..." to a HELLO, null after a valid FINISH, and
     * "ERROR remote_auth_error" for a client certificate that is not registered or a bad proof.
     */
    public String handshake(String line) throws GeneralSecurityException {
        String[] parts = line.trim().split(" ");
        if (parts[0].equals("HELLO") && parts.length == 3) {
            byte[] der = Base64.getDecoder().decode(parts[1]);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            if (!registeredDigests.contains(digest(der))) {
                return "ERROR remote_auth_error";
            }
            clientKey = certificate.getPublicKey();
            clientPoint = Base64.getDecoder().decode(parts[2]);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair ephemeral = generator.generateKeyPair();
            ECPublicKey own = (ECPublicKey) ephemeral.getPublic();
            serverPoint = encodePoint(own.getW());
            salt = new byte[32];
            random.nextBytes(salt);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(decodePoint(clientPoint, own), true);
            secret = agreement.generateSecret();
            return "SERVER " + Base64.getEncoder().encodeToString(serverPoint) + " " + Base64.getEncoder().encodeToString(salt);
        }
        if (parts[0].equals("FINISH") && parts.length == 2 && secret != null) {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(clientKey);
            verifier.update(clientPoint);
            verifier.update(serverPoint);
            verifier.update(salt);
            if (!verifier.verify(Base64.getDecoder().decode(parts[1]))) {
                return "ERROR remote_auth_error";
            }
            receiveKey = hkdf(secret, salt, "si-e2e c2s");
            sendKey = hkdf(secret, salt, "si-e2e s2c");
            return null;
        }
        return "ERROR remote_auth_error";
    }

    public String decrypt(String line) throws GeneralSecurityException {
        byte[] raw = Base64.getDecoder().decode(line.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(receiveKey, "AES"), new GCMParameterSpec(128, raw, 0, 12));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }

    public String encrypt(String text) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sendKey, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Lower-case hex SHA-256, as NativeSI.certificateDigest gives it. */
    public static String digest(byte[] der) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] hkdf(byte[] secret, byte[] salt, String info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static byte[] encodePoint(ECPoint point) {
        byte[] out = new byte[65];
        out[0] = 4;
        copyUnsigned(point.getAffineX(), out, 1);
        copyUnsigned(point.getAffineY(), out, 33);
        return out;
    }

    private static void copyUnsigned(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length > 32 ? bytes.length - 32 : 0;
        int length = bytes.length - start;
        System.arraycopy(bytes, start, out, offset + 32 - length, length);
    }

    private static PublicKey decodePoint(byte[] encoded, ECPublicKey like) throws GeneralSecurityException {
        if (encoded.length != 65 || encoded[0] != 4) {
            throw new GeneralSecurityException("bad point");
        }
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, like.getParams()));
    }
}
