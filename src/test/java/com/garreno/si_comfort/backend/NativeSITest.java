package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import command.DeviceCommands;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.E2EPeer;

/**
 * The app's native library: the client certificate of remote access and the end-to-end channel,
 * whose other end is the device's (the E2E stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSITest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void generatedCertificateIsWrittenAndDigested() throws Exception {
        String path = context.getFilesDir() + File.separator + "SI0000081";
        String pem = NativeSI.generateCertificate(path, "SI0000081");

        assertEquals(pem, new String(Files.readAllBytes(new File(path + ".pem").toPath()), StandardCharsets.US_ASCII));
        assertTrue(new String(Files.readAllBytes(new File(path + ".key.pem").toPath()), StandardCharsets.US_ASCII)
                .startsWith("-----BEGIN PRIVATE KEY-----"));
        X509Certificate certificate = parse(pem);
        assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=SI0000081"));
        assertEquals(E2EPeer.digest(certificate.getEncoded()), NativeSI.certificateDigest(path));
        assertNull(NativeSI.certificateDigest(context.getFilesDir() + File.separator + "none"));
    }

    @Test
    public void endToEndPairRoundTripsAndRejectsATamperedMessage() throws Exception {
        String path = context.getFilesDir() + File.separator + "SI0000082";
        String pem = NativeSI.generateCertificate(path, "SI0000082");
        E2EPeer device = new E2EPeer(Collections.singleton(E2EPeer.digest(parse(pem).getEncoded())));
        LineSocket socket = new LineSocket();
        DeviceCommands.Request begin = DeviceCommands.simpleCommand("getDeviceParams");
        NativeSI.DeviceE2E e2e = new NativeSI.DeviceE2E(context, "SI0000082", socket, begin);

        e2e.initContext();
        assertEquals(NativeSI.DeviceE2E.STATE_HANDSHAKE_INITIALIZED, e2e.getState());
        e2e.completeContext(device.handshake(socket.take()).getBytes(StandardCharsets.UTF_8));
        assertNull(device.handshake(socket.take()));
        assertEquals(NativeSI.DeviceE2E.STATE_READY, e2e.getState());
        // The first command goes out encrypted as soon as the channel stands.
        assertEquals(begin.payload.toString(), device.decrypt(socket.take()));

        String reply = "{\"id\":" + begin.id + ",\"result\":\"ok\",\"devicename\":\"Hall\"}";
        String sealed = device.encrypt(reply);
        assertEquals(reply, new String(e2e.decrypt(sealed.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertEquals("keep", device.decrypt(new String(e2e.encrypt("keep".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));

        byte[] raw = Base64.getDecoder().decode(sealed);
        raw[raw.length - 20] ^= 1;
        try {
            e2e.decrypt(Base64.getEncoder().encode(raw));
            fail("tampered message accepted");
        } catch (IllegalStateException expected) {
            // refused
        }
        e2e.release();
        assertEquals(NativeSI.DeviceE2E.STATE_UNDEFINED, e2e.getState());
    }

    private static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The WebSocket the channel writes its lines to, read back by the test. */
    private static final class LineSocket implements WebSocket {
        private final List<String> lines = new ArrayList<>();

        String take() {
            return lines.remove(0).trim();
        }

        @Override
        public boolean send(String text) {
            return lines.add(text);
        }

        @Override
        public boolean send(ByteString bytes) {
            return false;
        }

        @Override
        public Request request() {
            return null;
        }

        @Override
        public long queueSize() {
            return 0;
        }

        @Override
        public boolean close(int code, String reason) {
            return true;
        }

        @Override
        public void cancel() {
        }
    }
}
