/*
 * Installs, in onCreate, a process-wide handler for uncaught throwables. The handler writes a
 * plain-text report to one file in the app's internal files directory, then passes the throwable
 * on to whatever handler was installed before it. The report holds the app version name and code,
 * the Android release and API level, the device maker and model, the thread name and the full
 * stack trace. Companion.berkasGalat is the one place that file's path is built.
 */
package com.sollanix.shield;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import kotlin.text.Charsets;

import base.StdlibSupport;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class Aplikasi extends Application {
    public static final Companion Companion = new Companion();

    /** Menangkap setiap galat yang tak tertangani dan menyimpannya ke berkas. */
    @Override
    public void onCreate() {
        super.onCreate();

        // The previous handler is captured before it is replaced, so that the normal crash
        // handling still runs after the report is saved.
        final Thread.UncaughtExceptionHandler bawaan = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, galat) -> {
            try {
                final File berkas = Companion.berkasGalat(this);
                final StringWriter jejak = new StringWriter();
                final PrintWriter penulisJejak = new PrintWriter(jejak);
                galat.printStackTrace(penulisJejak);
                penulisJejak.flush();
                final String info =
                        "Aplikasi Contoh " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
                        + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                        + " · " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                        + "Thread: " + thread.getName() + "\n\n"
                        + jejak.toString();

                // A stream opened without append truncates the file, so it only ever holds the
                // most recent crash.
                final FileOutputStream keluaran = new FileOutputStream(berkas);
                try {
                    StdlibSupport.writeText(keluaran, info, Charsets.UTF_8);
                } catch (final Throwable gagalTulis) {
                    // closeFinally closes the stream while keeping the write failure as the error
                    // that is rethrown to the outer catch.
                    CloseableKt.closeFinally(keluaran, gagalTulis);
                    throw gagalTulis;
                }
                keluaran.close();
            } catch (final Throwable ikut) {
                // Menulis galat pun gagal — abaikan, biarkan penanganan bawaan Android berjalan.
                StdlibSupport.createFailure(ikut);
            }
            // Reached whether the report was written or not, so a failed write never stops the
            // crash from reaching the earlier handler.
            if (bawaan != null) bawaan.uncaughtException(thread, galat);
        });
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Fixed name under getFilesDir, so every call with any context of the app yields the same
         * file that the crash handler overwrites.
         */
        public final File berkasGalat(final Context ctx) {
            return new File(ctx.getFilesDir(), "galat-terakhir.txt");
        }
    }

}
