/*
 * Shows a dialog that checks the gateway's TLS certificate on a background thread and then
 * replaces its first content with one of three results: success, certificate mismatch or
 * connection error. A custom trust manager decides the handshake and accepts only a chain that
 * meets three conditions: the platform trust store accepts it, its leaf is currently valid, and
 * the leaf names the gateway host. Every result is posted to the main looper and writes to the
 * view fields, so onCreateDialog looks those fields up before it starts the check. The volatile
 * dismissed flag is set on dismissal; after that the task stops before its network work and each
 * show method leaves the views unchanged.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.CertificateInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GatewayCertificateDialog extends DialogFragment {

    /**
     * Builds its message from both values' toString, so neither value may be null.
     */
    private static class CertificateMismatchException extends Exception {

        private CertificateMismatchException(Object o1, Object o2) {
            super("'" + o1.toString() + "' is not equal to '" + o2.toString() + "'");
        }
    }

    /**
     * A single worker thread runs checks one after another; onDestroy shuts it down, which refuses
     * new tasks but does not interrupt one that is running.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread in onDismiss and read on the worker thread, so it is volatile to
     * make the change visible there.
     */
    private volatile boolean dismissed = false;

    private TextView titleText;
    private View contentView;
    private ImageView iconView;
    private TextView messageText;

    /**
     * Throws a CertificateMismatchException if the expected value and the given value are not equal.
     */
    private void checkEqual(Object expectedValue, Object value) throws CertificateMismatchException {
        // Calls equals on the expected value, so that value must not be null and the argument
        // order decides whose equals runs.
        if (!expectedValue.equals(value)) {
            throw new CertificateMismatchException(expectedValue, value);
        }
    }

    /**
     * Verifies the certificate of the gateway.
     * @param cert to verify
     * @return whether the certificate is currently valid and issued for the gateway host
     */
    private boolean verifyCertificate(X509Certificate cert) {
        try {
            // checkValidity throws a CertificateException subclass when the current time is
            // outside the certificate's validity period, and the catch turns that into false.
            cert.checkValidity();
            CertificateInfo certInfo = new CertificateInfo(cert);
            // The subject common name must equal the fixed gateway host string; any other name
            // ends in false through the mismatch exception, however the chain was judged.
            checkEqual(certInfo.subjectCommonName, "relay.homehub.example");
        } catch (CertificateException | CertificateMismatchException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks the certificate chain against the platform's default trust store.
     * @param chain presented by the server
     * @param authType key exchange algorithm
     * @return whether the chain is trusted by the platform
     */
    private static boolean isChainTrusted(X509Certificate[] chain, String authType) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            // The first X509TrustManager found decides: the method returns true as soon as
            // checkServerTrusted accepts the chain without throwing, and a rejection reaches the
            // catch as a CertificateException.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
            return false;
        }
        // Reached only when the factory offers no X509TrustManager.
        return false;
    }

    /**
     * Verifies the gateway's SSL certificate in a background thread via SocketFactory.
     */
    private void verifyGatewayCertificate() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // getContext returns null once the fragment is detached, so the task also ends
                // without any result in that case.
                Context appContext = getContext();
                if (dismissed || appContext == null) {
                    return;
                }
                ConnectivityManager conMan = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

                // Without a connected active network, no socket is opened and the connection error
                // is shown directly.
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConnectionError();
                        }
                    });
                } else {
                    SSLSocket socket;
                    SSLContext context;
                    TrustManager trustManager = new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            // A chain passes only when it is non-empty, its leaf is non-null, the
                            // platform accepts it and verifyCertificate accepts the leaf. The
                            // success view is posted during the handshake, before startHandshake
                            // returns.
                            if (x509Certificates.length > 0) {
                                X509Certificate x509Cer = x509Certificates[0];
                                if (x509Cer != null && isChainTrusted(x509Certificates, s) && verifyCertificate(x509Cer)) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showSuccess();
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showCertificateMismatch();
                                        }
                                    });
                                    // Throwing aborts the handshake. The mismatch view posted
                                    // first stays the only result shown.
                                    throw new CertificateException("Gateway certificate rejected");
                                }
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCertificateMismatch();
                                    }
                                });
                                throw new CertificateException("Gateway certificate rejected");
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    };

                    try {
                        // The "BCJSSE" provider must be registered; otherwise
                        // NoSuchProviderException is caught below as a connection error.
                        context = SSLContext.getInstance("TLS", "BCJSSE");
                        // Installing only the custom trust manager makes it the sole judge of the
                        // server chain; the null key managers mean no client certificate is
                        // offered.
                        context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
                        // Creating the socket resolves the host and connects on port 443, so a
                        // failed name lookup surfaces here as UnknownHostException, before the
                        // trust manager can run.
                        socket = (SSLSocket) context.getSocketFactory().createSocket("relay.homehub.example", 443);
                        try {
                            socket.startHandshake();
                        } finally {
                            // Closing in finally releases the connection both when the handshake
                            // succeeds and when the trust manager aborts it.
                            socket.close();
                        }
                    } catch (UnknownHostException ex) {
                        // UnknownHostException is a subclass of IOException, so it must be caught
                        // before the broader clause; since no result can have been posted yet, it
                        // shows the connection error with no visibility check.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showConnectionError();
                            }
                        });
                    } catch (IOException | KeyManagementException | NoSuchAlgorithmException | NoSuchProviderException ex) {
                        // Other failures show the connection error, unless the trust manager
                        // already posted a result (a rejected certificate shows the mismatch).
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runnables posted to the main looper run in order, so a result
                                // the trust manager posted has already run and hidden contentView
                                // through resetViews. Example: a rejected chain posts the
                                // mismatch, then the aborted handshake's IOException lands here,
                                // finds contentView gone and leaves the mismatch shown.
                                if (contentView.getVisibility() == View.VISIBLE) {
                                    showConnectionError();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows success verification.
     */
    private void showSuccess() {
        // Results can arrive after the user has dismissed the dialog; this check keeps them from
        // touching its views.
        if (dismissed) {
            return;
        }
        resetViews();
        titleText.setText(R.string.gateway_cert_dialog_success_title);
        iconView.setImageResource(R.drawable.circle_check_24dp);
        messageText.setText(R.string.gateway_cert_dialog_success_msg);
    }

    /**
     * Shows connection error.
     */
    private void showConnectionError() {
        if (dismissed) {
            return;
        }
        resetViews();
        titleText.setText(R.string.gateway_cert_dialog_error_title);
        iconView.setImageResource(R.drawable.no_wifi_near_me_24dp);
        messageText.setText(R.string.gateway_cert_dialog_error_msg);
    }

    /**
     * Shows certificate mismatch error.
     */
    private void showCertificateMismatch() {
        if (dismissed) {
            return;
        }
        resetViews();
        titleText.setText(R.string.gateway_cert_dialog_cert_mismatch_title);
        iconView.setImageResource(R.drawable.warning_24dp);
        messageText.setText(R.string.gateway_cert_dialog_cert_mismatch_msg);
    }

    /**
     * Hides the content view and shows the result views.
     */
    private void resetViews() {
        // Hiding contentView also marks that a result has been shown, which the general failure
        // handler checks before showing the connection error.
        contentView.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.global_verify);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // From here on, every show method returns without changing the views, and a task that has
        // not yet started returns at once.
        dismissed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.certificate_dialog, null);

        builder.setView(dialogView)
                .setNegativeButton(R.string.global_cancel, null)
                .setCancelable(false);

        final AlertDialog dialog = builder.create();

        titleText = dialogView.findViewById(R.id.cert_dialog_title);
        contentView = dialogView.findViewById(R.id.cert_dialog_content);
        iconView = dialogView.findViewById(R.id.cert_dialog_icon);
        messageText = dialogView.findViewById(R.id.cert_dialog_message);

        // Called only after the view fields are assigned, because the posted results write to
        // them.
        verifyGatewayCertificate();

        return dialog;
    }
}
