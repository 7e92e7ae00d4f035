package keyless;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteUtils {

    public static String toHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++ ) {
            Byte b = bytes[i];
            result += String.format("%02x", b);
        }
        return result;
    }

    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    public static byte toByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static byte[] shortToLittleEndian(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Short.BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.clear();
        byteBuffer.putShort((short) value);
        return byteBuffer.array();
    }

    public static byte[] intToLittleEndian(long value) {
        ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
        intBuffer.order(ByteOrder.LITTLE_ENDIAN);
        intBuffer.putInt((int) value);
        return intBuffer.array();
    }


    public static long littleEndianToLong(byte[] data) {
        ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
        intBuffer.order(ByteOrder.LITTLE_ENDIAN);
        intBuffer.put(data);
        intBuffer.position(0);
        return ((long) intBuffer.getInt()) & 0xFFFFFFFFL;
    }

}
