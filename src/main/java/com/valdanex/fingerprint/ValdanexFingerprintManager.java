package com.valdanex.fingerprint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Fingerprint authentication over the platform FingerprintManager (SDK 23 and later). While an
 * authentication runs, a dialog asks for the finger; its Cancel button counts as the user's cancel.
 */
@TargetApi(23)
public class ValdanexFingerprintManager {
    private static final String DIALOG_TAG = "fingerprintDialog";

    public interface OnAuthCompleteListener {
        void onAuthComplete(String callbackUuid, boolean hasAccess, boolean cancelled);
    }

    private final OnAuthCompleteListener listener;
    private final FingerprintManager fingerprintManager;
    private final FragmentManager fragmentManager;
    private CancellationSignal cancellationSignal;
    private FingerprintDialogFragment dialog;

    public ValdanexFingerprintManager(OnAuthCompleteListener listener, Context context, FragmentManager fragmentManager) {
        this.listener = listener;
        this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        this.fragmentManager = fragmentManager;
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Reports once to the listener with callbackUuid: success, failure, or cancelled by the user.
     */
    public void startAuth(final String callbackUuid) {
        cancelAuth();
        if (!isFingerprintAuthAvailable()) {
            listener.onAuthComplete(callbackUuid, false, false);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;

        dialog = new FingerprintDialogFragment();
        dialog.onCancel = new Runnable() {
            @Override
            public void run() {
                finish(signal, callbackUuid, false, true);
            }
        };
        dialog.show(fragmentManager, DIALOG_TAG);

        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(signal, callbackUuid, true, false);
            }

            @Override
            public void onAuthenticationFailed() {
                finish(signal, callbackUuid, false, false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                finish(signal, callbackUuid, false, false);
            }
        }, null);
    }

    /**
     * Stops a running authentication without reporting it.
     */
    public void cancelAuth() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    private void finish(CancellationSignal signal, String callbackUuid, boolean hasAccess, boolean cancelled) {
        // A signal that is no longer current belongs to an authentication already finished.
        if (signal != cancellationSignal) {
            return;
        }
        cancelAuth();
        listener.onAuthComplete(callbackUuid, hasAccess, cancelled);
    }

    public static class FingerprintDialogFragment extends DialogFragment {
        Runnable onCancel;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Fingerprint")
                    .setMessage("Touch the fingerprint sensor")
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            onCancel(dialogInterface);
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (onCancel != null) {
                onCancel.run();
            }
        }
    }
}
