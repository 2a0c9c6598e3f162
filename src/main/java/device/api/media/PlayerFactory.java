package device.api.media;

import com.solsatra.android.wrapper.GamePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a Player for a sound's bytes: MediaPlayer plays from a file, so they go to the app's cache
 * first.
 */
public final class PlayerFactory {
    // Null when the sound can't be written or read.
    public static Player create(InputStream stream) {
        try {
            // Each sound gets its own file in the cache folder, which Player.close deletes.
            File file = File.createTempFile("sound", null, GamePaths.getContext().getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                stream.transferTo(out);
            }
            return new Player(file);
        } catch (IOException e) {
            // A failed copy or data source gives no player.
            return null;
        }
    }
}
