import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one clip at a time through MMAPI: the WAV data of the resource with the sound's id. A
 * device that cannot play leaves the game silent.
 */
public final class Sound {
    private static boolean enabled;

    private static Player player;

    /**
     * Turning sound off stops the clip that plays.
     */
    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on)
            stop();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Replaces the clip that plays; loops -1 repeats it until stopped. Nothing plays when sound is
     * off or the clip is not loaded.
     */
    public static synchronized void playSound(int id, int loops) {
        stop();
        if (!enabled)
            return;
        try {
            byte[] data = (byte[]) Assets.getData(id);
            if (data == null)
                return;
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            stop();
        }
    }

    /**
     * Halts the clip; playSound starts it again.
     */
    public static synchronized void pause() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception ex) {
        }
    }

    public static synchronized void stop() {
        if (player != null)
            player.close();
        player = null;
    }
}
