/*
 * Runs on each launch but copies only when the stamp saved in the launcher's preferences differs
 * from the current install's stamp. Each manifest line names an asset, which is streamed into the
 * same relative path under the app's files directory, overwriting any earlier copy. The stamp is
 * saved only after every line succeeds, so a failed run is retried in full on the next launch.
 */
package com.torvatix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies the DORVABEX pack files listed in assets/DORVABEX/seed-files.txt into the
 * app's internal storage, once per installed build.
 */
final class PackSeeder {

    private static final String TAG = "PackSeeder";
    private static final String KEY_SEEDED = "seeded-version";

    private PackSeeder() { }

    static void seedIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AndroidLauncher.PREFS, Context.MODE_PRIVATE);
        long stamp = appVersion(context);

        if (prefs.getLong(KEY_SEEDED, -1) == stamp) return;

        long started = System.currentTimeMillis();
        File game = new File(context.getFilesDir(), "DORVABEX");

        int seeded = 0;
        try (BufferedReader manifest = new BufferedReader(new InputStreamReader(
                context.getAssets().open("DORVABEX/seed-files.txt"), StandardCharsets.UTF_8))) {
            String relative;
            // One 64 KiB buffer is reused for every file.
            byte[] buf = new byte[65536];
            while ((relative = manifest.readLine()) != null) {
                relative = relative.trim();
                // Blank lines and the manifest's own name are skipped. Other lines are paths
                // relative to both the DORVABEX asset folder and files/DORVABEX.
                if (relative.isEmpty() || relative.equals("seed-files.txt")) continue;

                File target = new File(game, relative);
                File parent = target.getParentFile();
                // isDirectory is checked first because mkdirs returns false for a directory that
                // already exists.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }

                try (InputStream in = context.getAssets().open("DORVABEX/" + relative);
                     OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                seeded++;
            }
        } catch (IOException e) {
            Log.e(TAG, "pack seed failed after " + seeded + " files", e);
            return;
        }

        prefs.edit().putLong(KEY_SEEDED, stamp).apply();
        Log.i(TAG, "seeded " + seeded + " pack files into " + game
                + " in " + (System.currentTimeMillis() - started) + " ms");
    }

    private static long appVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Fold in lastUpdateTime so a reinstall with the same version
            // code still re-seeds.
            long code = pi.getLongVersionCode();
            // XOR combines both values: version code 1 with update time 1000 gives 1001.
            return code ^ pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives stamp 0, which is still saved after a successful copy.
            return 0;
        }
    }
}
