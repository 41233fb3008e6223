/*
 * Maps an asset name to a FileHandle by trying, in a fixed order, an absolute path, the numbered
 * pack folder under a data directory on disk, a file-name index of that directory's pack folders,
 * the same pack folder among internal files, and finally a file-name index read from an internal
 * assets.txt. PNG names also try variants with a different numeric suffix. Both indexes are
 * static, built lazily on first use and cached, so all callers share them. The disk index is
 * rebuilt only when the data directory path changes.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssetLocator {
    /**
     * Maps a lowercased file name to the internal pack paths listed for it in assets.txt, in file
     * order; null until a lookup first falls through to it.
     */
    private static Map<String, List<String>> assetIndex;
    /**
     * Records which index file filled assetIndex; loadIndex rebuilds only when the index is null
     * or this differs from assets.txt.
     */
    private static String indexName;
    /**
     * Maps a lowercased file name to the PNG handles found directly inside each pack* folder of
     * indexedRootPath.
     */
    private static Map<String, List<FileHandle>> packPngIndex;
    /**
     * Holds the directory that packPngIndex was built for; a call with a different dataPath
     * triggers a rebuild.
     */
    private static String indexedRootPath;

    /**
     * Treats a drive-letter prefix such as C:/ or C:\ as absolute, and so is a leading slash; null
     * counts as relative.
     */
    private static boolean isAbsolutePath(String path) {
        if (path == null) {
            return false;
        }
        if (path.matches("^[A-Za-z]:[\\\\/].*")) {
            return true;
        }
        return path.startsWith("/");
    }

    /** Converte separadores para {@code /} usados pelo LibGDX. */
    private static String normalizeSeparators(String path) {
        return path == null ? "" : path.replace('\\', '/');
    }

    /**
     * Returns false for null or empty input before touching the file system.
     */
    private static boolean isExistingDirectory(String root) {
        if (root == null || root.isEmpty()) {
            return false;
        }
        FileHandle handle = Gdx.files.absolute(root);
        return handle.exists() && handle.isDirectory();
    }

    /**
     * Indexa os PNGs das pastas {@code pack*} sob {@code root}, pelo nome do arquivo em minúsculas.
     */
    private static void indexPackDirectory(String root) {
        // Skips the work when the index already belongs to this root. An empty index is also
        // cached for a missing root, so a directory created later at the same path is not seen
        // until a different root has been indexed.
        if (packPngIndex != null
                && Objects.equals(indexedRootPath, root)) {
            return;
        }
        packPngIndex = new HashMap<String, List<FileHandle>>();
        indexedRootPath = root;
        if (!isExistingDirectory(root)) {
            return;
        }
        // Indexes only direct PNG children of folders whose names start with pack; deeper
        // subfolders are skipped, and the extension test ignores case.
        FileHandle rootHandle = DorvabexFiles.fromAbsolutePath(root);
        for (FileHandle packDirectory : rootHandle.list()) {
            if (!packDirectory.isDirectory()) {
                continue;
            }
            String name = packDirectory.name();
            if (!name.startsWith("pack")) {
                continue;
            }
            for (FileHandle child : packDirectory.list()) {
                if (child.isDirectory()) {
                    continue;
                }
                String ext = child.extension();
                if (ext == null || !"png".equalsIgnoreCase(ext)) {
                    continue;
                }
                // The same file name found in several packs is appended to one list, and lookups
                // take its first entry.
                String key = child.name().toLowerCase(Locale.ROOT);
                CollectionUtil.getOrCreate(packPngIndex, key, () -> new ArrayList<FileHandle>())
                        .add(child);
            }
        }
    }

    /**
     * Looks up a bare file name in the disk index for dataPath whatever its pack number, returning
     * the first handle added or null.
     */
    private static FileHandle findIndexedPng(String dataPath, String fileName) {
        indexPackDirectory(dataPath);
        String key = fileName.toLowerCase(Locale.ROOT);
        List<FileHandle> matches = packPngIndex.get(key);
        if (matches != null && !matches.isEmpty()) {
            return matches.get(0);
        }
        return null;
    }

    /**
     * Builds the names to try: the path itself and, for names ending in lowercase .png, variants
     * with the last numeric suffix set to 4, 2 and 1. For tree.3.png this gives tree.3.png twice,
     * then tree.4.png, tree.2.png and tree.1.png. For tree.png the stem stays tree, giving
     * tree.png twice, then tree.4.png, tree.2.png and tree.1.png.
     */
    private static List<String> candidateNames(String relative) {
        String rel = normalizeSeparators(relative);
        List<String> candidates = new ArrayList<String>();
        candidates.add(rel);
        if (rel.endsWith(".png")) {
            String base = rel.substring(0, rel.length() - ".png".length());
            candidates.add(base + ".png");
            String stem = base.replaceFirst("\\.\\d+$", "");
            candidates.add(stem + ".4.png");
            candidates.add(stem + ".2.png");
            candidates.add(stem + ".1.png");
        }
        return candidates;
    }

    /**
     * Tries the candidates under packN/ among internal files and returns the first one that
     * exists.
     */
    private static FileHandle resolveInPackIndex(int index, String relative) {
        String prefix = "pack" + index + "/";
        for (String candidate : candidateNames(relative)) {
            FileHandle handle = Gdx.files.internal(prefix + candidate);
            if (handle.exists()) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Runs the same search under root/packN on disk, returning null at once when that pack folder
     * is absent.
     */
    private static FileHandle resolveInPackDir(String root, int index, String relative) {
        FileHandle base = DorvabexFiles.fromAbsolutePath(root)
                .child("pack" + index);
        if (!base.exists()) {
            return null;
        }
        for (String candidate : candidateNames(relative)) {
            FileHandle handle = base.child(candidate);
            if (handle.exists()) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Fills assetIndex once from the internal assets.txt. A missing file leaves the index empty
     * but cached, and a read error is swallowed, keeping whatever lines were indexed before it.
     */
    private static void loadIndex() {
        if (assetIndex != null && Objects.equals(indexName, "assets.txt")) {
            return;
        }
        assetIndex = new HashMap<String, List<String>>();
        indexName = "assets.txt";
        FileHandle indexFile = Gdx.files.internal("assets.txt");
        if (!indexFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(indexFile.read(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String path = normalizeSeparators(line).trim();
                // Keeps only trimmed lines that start with pack and end in lowercase .png.
                if (path.isEmpty() || !path.endsWith(".png") || !path.startsWith("pack")) {
                    continue;
                }
                // Uses the text after the last slash, lowercased, as the key, so pack2/ui/Btn.png
                // is keyed btn.png.
                String key = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                CollectionUtil.getOrCreate(assetIndex, key, () -> new ArrayList<String>()).add(path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks only the first listed path for the name; if that file is missing, it returns null
     * even when later entries exist.
     */
    private static FileHandle findInIndex(String fileName) {
        loadIndex();
        String key = fileName.toLowerCase(Locale.ROOT);
        List<String> entries = assetIndex.get(key);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Usa a primeira ocorrência.
        FileHandle handle = Gdx.files.internal(entries.get(0));
        if (handle.exists()) {
            return handle;
        }
        return null;
    }

    /**
     * Resolve um recurso respeitando caminhos absolutos, pack declarado no nome e fallback por índice.
     *
     * @param dataPath diretório no disco que contém as pastas {@code pack*}.
     */
    public static FileHandle resolve(String dataPath, String name, int defaultPack) {
        // Turns backslashes into slashes first, so Windows-style names match the pack pattern and
        // the file-name split below.
        String rel = normalizeSeparators(name);
        // An absolute name never falls back to packs or indexes: it tries the exact file, then the
        // candidate variants in the same folder, and otherwise returns null.
        if (isAbsolutePath(rel)) {
            FileHandle direct = DorvabexFiles.fromAbsolutePath(rel);
            if (direct.exists()) {
                return direct;
            }
            FileHandle parent = direct.parent();
            for (String candidate : candidateNames(direct.name())) {
                FileHandle handle = parent.child(candidate);
                if (handle.exists()) {
                    return handle;
                }
            }
            return null;
        }

        // A name like pack3/ui/btn.png selects pack 3, path ui/btn.png and file name btn.png,
        // overriding defaultPack. A digit run too large for an int makes parseInt throw
        // NumberFormatException.
        Matcher packMatcher = Pattern.compile("^pack(\\d+)/(.*)$").matcher(rel);
        if (packMatcher.find()) {
            int packIndex = Integer.parseInt(packMatcher.group(1));
            String pathInPack = packMatcher.group(2);
            String fileName = pathInPack.substring(pathInPack.lastIndexOf('/') + 1);
            // Disk lookups run only when dataPath is an existing directory, and the disk index
            // fallback may return a same-named file from any pack.
            if (isExistingDirectory(dataPath)) {
                FileHandle onDisk = resolveInPackDir(dataPath, packIndex, pathInPack);
                if (onDisk != null) {
                    return onDisk;
                }
                FileHandle indexed = findIndexedPng(dataPath, fileName);
                if (indexed != null) {
                    return indexed;
                }
            }
            // The internal pack lookup comes next, then the assets.txt index by bare file name,
            // whose result, possibly null, is final.
            FileHandle internal = resolveInPackIndex(packIndex, pathInPack);
            if (internal != null) {
                return internal;
            }
            return findInIndex(fileName);
        }

        // Names without a pack prefix go through the same four steps using defaultPack.
        String fileName = rel.substring(rel.lastIndexOf('/') + 1);
        if (isExistingDirectory(dataPath)) {
            FileHandle onDisk = resolveInPackDir(dataPath, defaultPack, rel);
            if (onDisk != null) {
                return onDisk;
            }
            FileHandle indexed = findIndexedPng(dataPath, fileName);
            if (indexed != null) {
                return indexed;
            }
        }
        FileHandle internal = resolveInPackIndex(defaultPack, rel);
        if (internal != null) {
            return internal;
        }
        return findInIndex(fileName);
    }

    /** Equivalente a {@link #resolve(String, String, int)}. */
    public static FileHandle resolveAsset(String dataPath, String name, int defaultPack) {
        // Delegates unchanged, so both entry points give identical results.
        return resolve(dataPath, name, defaultPack);
    }
}
