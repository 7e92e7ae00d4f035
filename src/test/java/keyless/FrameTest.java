package keyless;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrameTest {

    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};

    private static List<String> parse(byte[] packet, long counter) {
        final List<String> calls = new ArrayList<>();
        PacketCodec.parseFrame(packet, counter, KEY, new CommandListener() {
            public void onLock(Frame frame) { calls.add("lock " + frame.getCounter()); }
            public void onUnlock(Frame frame) { calls.add("unlock " + frame.getCounter()); }
            public void onPairing(Frame frame) { calls.add("pairing"); }
            public void onStatus(Frame frame) { calls.add("status"); }
            public void onSync(Frame frame) { calls.add("sync"); }
            public void onSetting(byte param1) { calls.add("setting"); }
            public void onConfig(byte param1) { calls.add("config"); }
            public void onReset(byte param1) { calls.add("reset"); }
            public void onUnknownCommand(byte param1) { calls.add("unknown " + param1); }
        });
        return calls;
    }

    @Test
    public void builtFrameIsParsedBackToItsCommand() {
        byte[] packet = PacketCodec.buildEncryptedFrame((byte) 0xb1, (byte) 0x01, KEY, 1000);
        assertEquals(16, packet.length);
        assertEquals(List.of("unlock 1000"), parse(packet, 990));
        assertEquals(List.of("lock 7"), parse(PacketCodec.buildEncryptedFrame((byte) 0xb1, (byte) 0x00, KEY, 7), 0));
    }

    @Test
    public void damagedStaleOrForeignFramesAreRejected() {
        byte[] packet = PacketCodec.buildEncryptedFrame((byte) 0xb1, (byte) 0x01, KEY, 1000);
        byte[] damaged = packet.clone();
        damaged[3] ^= 0x10;
        assertEquals(List.of("unknown -1"), parse(damaged, 1000));
        assertEquals(List.of("unknown -1"), parse(packet, 1050));
        assertEquals("an earlier frame sent again", List.of("unknown -1"), parse(packet, 1010));
        byte[] foreign = PacketCodec.buildEncryptedFrame((byte) 0xb1, (byte) 0x01, new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, 1000);
        assertEquals(List.of("unknown -1"), parse(foreign, 1000));
    }
}
