/*
 * Maps asset paths to file handles: absolute paths go to DorvabexFiles.fromAbsolutePath, other
 * paths use the internal file if it exists, then that helper's handle if that exists, and
 * otherwise still the internal handle.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

class ExternalFileResolver implements FileHandleResolver {

    @Override
    public FileHandle resolve(String path) {
        if (Assets.isAbsolutePath(path)) {
            return DorvabexFiles.fromAbsolutePath(path);
        }
        FileHandle internal = Gdx.files.internal(path);
        if (internal.exists()) {
            return internal;
        }
        FileHandle external = DorvabexFiles.fromAbsolutePath(path);
        if (external.exists()) {
            return external;
        }
        return internal;
    }
}
