/*
 * A file handle on an absolute path that returns a decrypting stream when it has a pack key and
 * the plain stream otherwise. Memory mapping is refused for keyed files because mapped bytes would
 * bypass decryption.
 */
package app.ui;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class EncryptedFileHandle extends FileHandle {

    /**
     * Null for plain files; otherwise the path string handed to PackKeys.createCipher to derive
     * the nonce.
     */
    private final String packKey;

    EncryptedFileHandle(File file, String packKey) {
        super(file, Files.FileType.Absolute);
        this.packKey = packKey;
    }

    /**
     * Derived handles go through DorvabexFiles.wrap rather than being returned as plain handles.
     */
    @Override
    public FileHandle child(String name) {
        return DorvabexFiles.wrap(super.child(name));
    }

    @Override
    public ByteBuffer map() {
        if (packKey != null) {
            throw new GdxRuntimeException("Cannot memory-map an encrypted pack file: " + packKey);
        }
        return super.map();
    }

    @Override
    public ByteBuffer map(FileChannel.MapMode mode) {
        if (packKey != null) {
            throw new GdxRuntimeException("Cannot memory-map an encrypted pack file: " + packKey);
        }
        return super.map(mode);
    }

    @Override
    public FileHandle parent() {
        return DorvabexFiles.wrap(super.parent());
    }

    @Override
    public InputStream read() {
        InputStream raw = super.read();
        if (packKey == null) {
            return raw;
        }
        // A fresh cipher per call, so every read starts decrypting at byte 0 of the file.
        return new EncryptedInputStream(raw, PackKeys.createCipher(packKey));
    }

    @Override
    public FileHandle sibling(String name) {
        return DorvabexFiles.wrap(super.sibling(name));
    }
}
