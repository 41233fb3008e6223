/*
 * Replaces libGDX Audio in headless tests with dynamic proxies. A newSound call returns a sound
 * proxy; any other factory call returns a music proxy, which is also kept in musics. Each proxy
 * logs its calls into calls and keeps one volume of its own. Both lists are synchronized because
 * the audio code can call in from other threads while a test reads them.
 */
package app.ui;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An Audio whose sounds and musics record their calls ("file.method args") and keep a volume. */
final class RecordingAudio {
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final List<Music> musics = Collections.synchronizedList(new ArrayList<>());

    Audio create() {
        // Every Audio method other than newSound is treated as creating music, and each is assumed
        // to take a FileHandle as its first argument.
        return (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class}, (p, m, a) -> {
            String name = ((FileHandle) a[0]).name();
            if (m.getName().equals("newSound")) return recorder(Sound.class, name, new float[1]);
            Music music = (Music) recorder(Music.class, name, new float[1]);
            musics.add(music);
            return music;
        });
    }

    private Object recorder(Class<?> type, String name, float[] volume) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            StringBuilder call = new StringBuilder(name).append('.').append(m.getName());
            if (a != null) for (Object o : a) call.append(' ').append(o);
            // getVolume and isPlaying are left out of the log, so polling them adds no entries
            // that a test would have to skip.
            if (!m.getName().equals("getVolume") && !m.getName().equals("isPlaying")) calls.add(call.toString());
            // The volume is taken from the last argument, so Music.setVolume(v) and
            // Sound.setVolume(id, v) both store v; for example "setVolume 7 0.25" stores 0.25.
            if (m.getName().equals("setVolume")) volume[0] = (Float) a[a.length - 1];
            if (m.getName().equals("getVolume")) return volume[0];
            if (m.getName().equals("toString")) return name;
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == a[0];
            Class<?> r = m.getReturnType();
            // Every long result is 7, so each sound id returned by play is the same known non-zero
            // value that tests can match in logged calls.
            if (r == long.class) return 7L;
            if (r == boolean.class) return false;
            if (r == float.class) return 0f;
            return null;
        });
    }

    /** The last volume set on the music read from the file of that name. */
    float volume(String file) {
        synchronized (musics) {
            // Searches from newest to oldest, so when one file is opened several times the latest
            // music decides; -1 means no music of that name exists.
            for (int i = musics.size() - 1; i >= 0; i--)
                if (musics.get(i).toString().equals(file)) return musics.get(i).getVolume();
        }
        return -1;
    }
}
