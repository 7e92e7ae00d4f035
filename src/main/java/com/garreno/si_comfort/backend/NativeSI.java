/*
 * Bridges to the native-si library for certificate handling and per-device end-to-end encryption
 * over a web socket; the library is loaded when the class is first used. Each DeviceE2E follows a
 * fixed sequence. initContext starts the handshake and registers the instance. A context pointer
 * and bytes to send arrive through passContext or passHandshake and are written to the socket.
 * completeContext finishes the handshake and sends the first encrypted command, and only after
 * that may encrypt and decrypt run. release returns the instance to the start and frees the native
 * heap once no instance remains.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;

import androidx.annotation.Keep;

import command.DeviceCommands;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.WebSocket;

public final class NativeSI {

    static {
        loadLibrary();
    }

    /**
     * Releases every registered instance before freeing the native heap. release already calls
     * cleanupHeap when the last instance leaves, and the final call here still runs when the list
     * was empty from the start.
     */
    static public void cleanup() {
        // E2E requires all devices to quit first.
        synchronized (DeviceE2E.sE2EInstances) {
            // Iterate over a copy, as release() removes the instance from the list.
            for (DeviceE2E device : new ArrayList<>(DeviceE2E.sE2EInstances)) {
                device.release();
            }
        }

        cleanupHeap();
    }

    static public void loadLibrary() {
        System.loadLibrary("native-si");
    }

    public static native boolean init(byte[] certificate);
    public static native String generateCertificate(String serial, String password);
    public static native String certificateDigest(String certificate);

    private NativeSI() {
    }

    public static native void cleanupHeap();

    public static class DeviceE2E {

        // Status codes returned by the handshake callbacks.
        private static final int HANDSHAKE_SUCCESS = 0;
        private static final int HANDSHAKE_FAILED = 1;

        /**
         * The instance is UNDEFINED before initContext and after release, HANDSHAKE_INITIALIZED
         * after initContext, and READY after completeContext.
         */
        public static final int STATE_UNDEFINED = 0;
        public static final int STATE_HANDSHAKE_INITIALIZED = 1;
        public static final int STATE_READY = 2;

        /**
         * Holds every instance whose handshake has started and is shared by all instances. cleanup
         * and release use it to decide when the native heap can be freed.
         */
        private static final List<DeviceE2E> sE2EInstances = Collections.synchronizedList(
                new LinkedList<DeviceE2E>());

        private final Context mContext;
        private final WebSocket mWebSocket;

        private final String mSerial;
        private final DeviceCommands.Request mBeginCommand;
        private int mState = STATE_UNDEFINED;

        private StatusListener mListener = null;

        /**
         * Native context handle, 0 when there is none. It is set by the pass callbacks and passed
         * to every native call.
         */
        private long mContextPtr = 0;
        /**
         * Guards mContextPtr and mState together, so a release cannot interleave with a native
         * encrypt or decrypt.
         */
        private final Object mSync = new Object();

        public DeviceE2E(Context context, String serial, WebSocket webSocket, DeviceCommands.Request beginCommand) {
            mContext = context;
            mSerial = serial;
            mWebSocket = webSocket;
            mBeginCommand = beginCommand;
        }

        @Keep
        private int passContext(long contextPtr, byte[] data) throws UnsupportedEncodingException {
            String result = new String(data, "UTF-8");
            mContextPtr = contextPtr;
            mWebSocket.send(result + "\n");
            return HANDSHAKE_SUCCESS;
        }

        private int passHandshake(long contextPtr, byte[] data) throws UnsupportedEncodingException {
            String result = new String(data, "UTF-8");
            mContextPtr = contextPtr;
            mWebSocket.send(result + "\n");
            return HANDSHAKE_SUCCESS;
        }

        private native int initContext(String certificatePath);

        private native int completeContext(long contextPtr, byte[] handshake, String keyPath);

        private native byte[] encrypt(long contextPtr, byte[] data);

        private native byte[] decrypt(long contextPtr, byte[] data);

        private native void release(long contextPtr);

        public void initContext() {
            int pass;
            synchronized (mSync) {
                // The certificate file is named after the serial and sits in the app's files
                // directory. For example, serial ABC gives ABC.pem there.
                pass = initContext(mContext.getFilesDir().getAbsolutePath()
                        + File.separatorChar + mSerial + ".pem");
            }
            if (pass != HANDSHAKE_SUCCESS) {
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Cannot initialize handshake (code %1$d).", pass));
            }
            // Added only after a successful start, so a failed initContext leaves nothing for
            // cleanup to release.
            sE2EInstances.add(this); // Register e2e handshake.
            synchronized (mSync) {
                mState = STATE_HANDSHAKE_INITIALIZED;
            }
        }

        public void completeContext(byte[] handshake) {
            int pass;
            synchronized (mSync) {
                // Uses the pointer stored by the last callback, together with the key file named
                // after the serial with a .key.pem suffix.
                pass = completeContext(mContextPtr, handshake, mContext.getFilesDir()
                        .getAbsolutePath() + File.separatorChar + mSerial + ".key.pem");
            }
            if (pass != HANDSHAKE_SUCCESS) {
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Cannot initialize context (code %1$d).", pass));
            }
            // State must reach READY before the first command is sent, because the public encrypt
            // throws in any other state.
            synchronized (mSync) {
                mState = STATE_READY;
            }
            // Send first command.
            try {
                // The payload is encoded with the platform default charset and encrypted. The
                // resulting bytes are then decoded as UTF-8 before the newline is appended.
                mWebSocket.send(new String(encrypt(mBeginCommand.payload.toString().getBytes()),
                        "UTF-8") + "\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Under the lock, runs the native release and clears the pointer and state. Outside the
         * lock, it unregisters the instance, notifies the listener, and frees the native heap if
         * this was the last instance.
         */
        public void release() {
            synchronized (mSync) {
                release(mContextPtr);
                mContextPtr = 0;
                mState = STATE_UNDEFINED;
            }
            sE2EInstances.remove(this);
            if (mListener != null) {
                mListener.onClosed();
            }
            if (sE2EInstances.isEmpty()) {
                cleanupHeap();
            }
        }

        public byte[] encrypt(byte[] data) {
            byte[] result;
            synchronized (mSync) {
                // Checked under the same lock as the native call, so a concurrent release cannot
                // free the context between the check and its use.
                if (mState != STATE_READY) {
                    throw new IllegalStateException("e2e was not ready.");
                }
                result = encrypt(mContextPtr, data);
            }

            // A null result from the native call signals failure and becomes an
            // IllegalStateException.
            if (result == null) {
                throw new IllegalStateException("An error occurred while encrypting a message.");
            }

            return result;
        }

        public byte[] decrypt(byte[] data) {
            byte[] result;
            synchronized (mSync) {
                if (mState != STATE_READY) {
                    throw new IllegalStateException("e2e was not ready.");
                }
                result = decrypt(mContextPtr, data);
            }

            if (result == null) {
                throw new IllegalStateException("An error occurred while decrypting a message.");
            }

            return result;
        }

        public int getState() {
            return mState;
        }

        public void setStatusListener(StatusListener listener) {
            mListener = listener;
        }

        public static interface StatusListener {

            void onClosed();
        }
    }
}
