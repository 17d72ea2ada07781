/*
 * Handles the status broadcast of a PackageInstaller session used to update the app. A
 * pending-user-action status launches the confirmation screen carried in the intent. Success
 * clears the shared message in Pembaru.INSTANCE, and every other status stores a failure message
 * there and shows it in a long toast.
 */
package com.sollanix.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import base.StdlibSupport;

/** Menerima hasil instalasi sesi PackageInstaller untuk pembaruan mandiri. */
public final class HasilPasang extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent i) {
        // -999 is used when the extra is absent, so that case lands in the default branch and
        // reads "kode -999".
        final int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Perlu konfirmasi pengguna — buka dialog pemasangan.
                final Intent aksi = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (aksi != null) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is added because a receiver's context is not an
                        // activity and cannot start one into an existing task.
                        ctx.startActivity(aksi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (final Throwable galat) {
                        StdlibSupport.createFailure(galat);
                    }
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                // Clearing the message drops any earlier failure text after a successful install.
                Pembaru.INSTANCE.setPesan(null);
                break;
            default:
                // A user abort gets a retry hint. Any other failure uses the installer's status
                // message, or the numeric status when no message is given.
                Pembaru.INSTANCE.setPesan((status == PackageInstaller.STATUS_FAILURE_ABORTED)
                        ? "Pembaruan dibatalkan. Tekan Perbarui sekarang untuk mencoba lagi."
                        : "Pembaruan gagal: " + (
                        i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) != null
                                ? i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                : "kode " + status));
                // Shows the message just stored, so the toast and Pembaru's state always agree.
                Toast.makeText(ctx, Pembaru.INSTANCE.getPesan(), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
