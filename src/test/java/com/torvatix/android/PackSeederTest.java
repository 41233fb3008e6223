/*
 * Checks PackSeeder.seedIfNeeded against the asset list DORVABEX/seed-files.txt. Every listed
 * asset is copied byte for byte under filesDir/DORVABEX, and a failed run writes no stamp, so the
 * next call tries again. Once a build is seeded, deleted copies stay deleted until the package's
 * update time changes.
 */
package com.torvatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackSeederTest {

    /**
     * One trimmed path per non-blank line, in file order, so the first entry is the file the test
     * blocks.
     */
    private static List<String> listed(Context context) throws Exception {
        List<String> paths = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("DORVABEX/seed-files.txt")))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) paths.add(line.trim());
            }
        }
        return paths;
    }

    @Test
    public void copiesTheListedFilesOncePerBuildAndRetriesAfterAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> paths = listed(app);
        // An empty list would let every later loop pass without checking anything.
        assertFalse(paths.isEmpty());
        File game = new File(app.getFilesDir(), "DORVABEX");
        File first = new File(game, paths.get(0));

        // A directory where the first file belongs makes the copy fail: no stamp is written.
        assertTrue(first.mkdirs());
        PackSeeder.seedIfNeeded(app);
        // Still a directory: the seeder did not replace what was in its way.
        assertTrue(first.isDirectory());

        assertTrue(first.delete());
        // With the obstacle gone and no stamp written, this call copies every listed file.
        PackSeeder.seedIfNeeded(app);
        for (String path : paths) {
            assertTrue(path, new File(game, path).isFile());
        }

        try (InputStream asset = app.getAssets().open("DORVABEX/" + paths.get(0))) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(first.toPath()));
        }

        // Seeded for this build: a deleted copy is not brought back.
        assertTrue(first.delete());
        PackSeeder.seedIfNeeded(app);
        assertFalse(first.exists());

        // A new build (here an update of the installed one) seeds again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;
        PackSeeder.seedIfNeeded(app);
        assertTrue(first.isFile());
    }
}
