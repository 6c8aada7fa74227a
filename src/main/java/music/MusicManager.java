/*
 * Static front end for one shared MidiPlayer. loadTracks creates the player and fills its five
 * slots, and the other methods forward to it. Playback is requested only while enabled is true.
 */
package music;

public final class MusicManager {
    public static boolean enabled = false;
    public static int currentTrack;
    private static MidiPlayer player;

    public MusicManager() {
    }

    public static void loadTracks() {
        player = new MidiPlayer();

        try {
            // A failed load skips the remaining tracks, and those loaded before it stay.
            player.loadTrack(0, "/midi/main.mid");
            player.loadTrack(1, "/midi/zhucheng.mid");
            player.loadTrack(2, "/midi/1.mid");
            player.loadTrack(3, "/midi/2.mid");
            player.loadTrack(4, "/LOGO/joy_sound.mid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playTrack(int index) {
        if (!enabled) {
            // When disabled, any current track is stopped instead.
            stopTrack();
            return;
        }

        currentTrack = index;

        try {
            // -1 makes the track loop without end. Failures, including a player not yet created,
            // are ignored.
            player.play(index, -1);
        } catch (Exception e) {
        }
    }

    public static void stopTrack() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetVolume() {
        try {
            player.setVolume(100);
        } catch (Exception e) {
        }
    }
}
