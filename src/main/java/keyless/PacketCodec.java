package keyless;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class PacketCodec {


    public static byte[] buildHeader(int index, byte id, UUID uuid, boolean hash) {
        byte[] header = new byte[18];
        byte[] uuidBytes = UuidConverter.toBytes(uuid);

        byte[] dataHash = CryptoUtils.md5(uuidBytes);

        header[0] = ByteUtils.toByte(index);
        header[1] = id;

        if (hash) {
            System.arraycopy(dataHash, 0, header, 2, dataHash.length);
        } else {
            System.arraycopy(uuidBytes, 0, header, 2, uuidBytes.length);
        }

        return header;
    }

    private static byte[] buildFrame(byte cmd, byte scmd, long counter, byte[] uniqueId, boolean encrypted) {
        byte[] frame = new byte[16];

        byte[] header = new byte[]{cmd, scmd};
        byte[] counterBytes = ByteUtils.intToLittleEndian(counter);

        if (encrypted) {
            System.arraycopy(header, 0, frame, 0, header.length);
            System.arraycopy(counterBytes, 0, frame, 2, counterBytes.length);
            System.arraycopy(uniqueId, 0, frame, 6, uniqueId.length);

            byte[] checksumBytes= Arrays.copyOfRange(frame, 0, 14);
            int checksum = ChecksumUtils.checksum(checksumBytes);

            byte[] checksumByteArray = ByteUtils.shortToLittleEndian(checksum);
            System.arraycopy(checksumByteArray, 0, frame, 14, checksumByteArray.length);

        } else {
            byte[] hash = new byte[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};

            System.arraycopy(header, 0, frame, 0, header.length);
            System.arraycopy(counterBytes, 0, frame, 2, counterBytes.length);
            System.arraycopy(hash, 0, frame, 6, 10);
        }
        return frame;
    }

    public static byte[] buildEncryptedFrame(byte cmd, byte scmd, byte[] uniqueId, long counter) {
        return buildFrame(cmd, scmd, counter, uniqueId, true);
    }


    private static byte[] buildUuidBlock(byte[] data, UUID uuid) {
        byte[] block = new byte[20];
        byte[] uuidBytes = UuidConverter.toBytes(uuid);

        System.arraycopy(data, 0, block, 0, data.length);
        System.arraycopy(uuidBytes, 0, block, 4, uuidBytes.length);

        return block;
    }

    public static byte[] buildUuidFromId(String id, UUID uuid) {
        byte[] uniqueId = new byte[16];
        byte[] idBytes = ByteUtils.intToLittleEndian(Long.parseLong(id, 16));
        byte[] uuidBlock = buildUuidBlock(idBytes, uuid);
        byte[] uniqueIdSha256 = CryptoUtils.sha256(uuidBlock);

        System.arraycopy(uniqueIdSha256, 16, uniqueId, 0, 16);
        return uniqueId;
    }

    public static byte[] decryptFrame(byte[] packet, PrefsStore prefs) {
        byte[] packetBytes = new byte[16];
        try {
            packetBytes = CryptoUtils.decryptAes(packet, ByteUtils.fromHex(prefs.getSecurityKey()));
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return packetBytes;
    }

    public static byte[] encryptFrame(byte[] uniqueId, PrefsStore prefs) {
        byte[] packetBytes = new byte[16];
        try {
            packetBytes = CryptoUtils.encryptAes(uniqueId, ByteUtils.fromHex(prefs.getSecurityKey()));
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return packetBytes;
    }

    public static Frame parseFrame(byte[] packet, long counter, byte[] uniqueId, CommandListener commandListener) {
        return new Frame(packet, counter, uniqueId, commandListener);
    }

    public static void handleShortFrame(byte[] packet, byte[] uniqueId, ResponseListener responseListener) {
        new Frame(packet, uniqueId, responseListener);
    }

}
