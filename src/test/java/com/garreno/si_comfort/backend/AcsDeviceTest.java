package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AcsDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void protocolDataIsParsedIntoTheEventLog() {
        AcsDevice keypad = AcsDevice.create(context, DeviceType.KEYPAD);
        ByteBuffer blob = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        blob.putInt(0).putInt(7).putInt(4259840).putInt(0);
        blob.putInt(60).putInt(0).putInt(99).putInt(0);
        keypad.setProtocolData0(Base64.encodeToString(blob.array(), Base64.NO_WRAP));

        String[] lines = keypad.getEventLog().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains(context.getString(2131821028) + " - Merkmal ID 7"));
        assertTrue(lines[1], lines[1].endsWith("Unbekannter lastFunctionCall"));
    }
}
