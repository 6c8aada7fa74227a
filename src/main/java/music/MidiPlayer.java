/*
 * Plays MIDI tracks held in memory through a single MIDP media Player at a time. loadTrack reads a
 * resource into one of five slots, each a byte array wrapped in a ByteArrayInputStream. For the
 * track already playing, play restarts the existing Player in place. Otherwise startAsync hands
 * the index and repeat count to a new thread, whose run calls startPlayback to create, prefetch
 * and start a fresh Player. playingTrack, repeatTimes, volume and the player reference are read
 * and written from both the caller's thread and that worker thread, which is why they are
 * volatile.
 */
package music;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {
    private byte[][] tracks = null; /* loaded tracks */
    private ByteArrayInputStream[] inputStreams = null; /* input streams */

    private volatile boolean isEnabled = true;
    private volatile int playingTrack = -1; /* currently playing track index */
    private volatile int repeatTimes = 0; /* repeat count of playing track */

    private volatile int volume = 50; /* volume to be set */

    private volatile Player player = null; /* media player */

    /**
     * tAction, tTrackIndex and tRepeatTimes carry one request from startAsync to the worker
     * thread, and run reads them when the thread starts.
     */
    private volatile int tTrackIndex = -1; /* play track index */
    private volatile int tRepeatTimes = 0; /* repeat count */
    private volatile int tAction = 0; /* action */
    /**
     * Set by startAsync and cleared at the end of run. While it is true, further startAsync
     * requests are dropped, not queued.
     */
    private volatile boolean isPlayerBusy = false; /* whether the player is busy */

    public MidiPlayer() {
        tracks = new byte[5][];
        inputStreams = new ByteArrayInputStream[5];
    }

    public final void run() {
        // Action 1 plays the requested track. Action 2 replays the track already marked as playing
        // with its stored repeat count.
        switch (tAction) {
            case 1: { /* play */
                startPlayback(tTrackIndex, tRepeatTimes);
                break;
            }
            case 2: {
                if (playingTrack != -1) {
                    if (isEnabled) {
                        startPlayback(playingTrack, repeatTimes);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Cleared even when startPlayback fails or returns early, so a later request can start a
        // new thread.
        isPlayerBusy = false;
    }

    public final void loadTrack(int index, String resourcePath) throws IOException {
        byte[] data;
        data = null;

        // 资源读写
        InputStream resourceStream;
        byte[] resourceBuffer;

        /* read resource data */
        int chunkLength;

        resourceStream = getClass().getResourceAsStream(resourcePath);
        resourceBuffer = new byte[512];

        // Reads the resource 512 bytes at a time and grows data to exactly the bytes read so far.
        // A 1,200-byte file reads 512, 512 and 176 bytes, giving arrays of 512, 1,024 and 1,200.
        chunkLength = resourceStream.read(resourceBuffer);
        while (chunkLength > 0) {
            byte[] oldData = data;
            int totalLength = length(oldData) + chunkLength;

            if (totalLength <= 0) {
                System.arraycopy(resourceBuffer, 0, data, length(oldData), chunkLength);
            } else if (oldData == null) {
                data = new byte[totalLength];
                System.arraycopy(resourceBuffer, 0, data, length(oldData), chunkLength);
            } else if (totalLength == oldData.length) {
                System.arraycopy(resourceBuffer, 0, data, length(oldData), chunkLength);
            } else {
                // Each growth allocates a new array, copies the old bytes to its start, then
                // appends the chunk at the old length.
                byte[] grownData = new byte[totalLength];
                int copyLength = totalLength < oldData.length ? totalLength : oldData.length;
                System.arraycopy(oldData, 0, grownData, 0, copyLength);
                data = grownData;
                System.arraycopy(resourceBuffer, 0, data, length(oldData), chunkLength);
            }

            chunkLength = resourceStream.read(resourceBuffer);
        }

        /* close input stream */
        resourceStream.close();

        /* request garbage collection */
        System.gc();

        /* read end */
        byte[] trackData = data;
        int dataLength = length(trackData);
        int trackIndex = index;
        int offset = 0;

        /* set object */
        if (this.tracks == null) {
            throw new NullPointerException();
        } else if (trackIndex < this.tracks.length && trackIndex >= 0 && offset < length(trackData) && dataLength > 0) {
            if (trackData == null) {
                this.tracks[trackIndex] = null;
                this.inputStreams[trackIndex] = null;
                System.gc();
            } else {
                if (dataLength > trackData.length) {
                    dataLength = trackData.length;
                }

                this.tracks[trackIndex] = null;
                this.inputStreams[trackIndex] = null;
                System.gc();

                this.tracks[trackIndex] = new byte[dataLength];
                System.arraycopy(trackData, 0, this.tracks[trackIndex], 0, dataLength);
                // The stream wraps the stored array, so startPlayback can rewind it with reset and
                // replay the same bytes.
                this.inputStreams[trackIndex] = new ByteArrayInputStream(this.tracks[trackIndex]);
            }
            System.gc();
        } else {
            throw new ArrayIndexOutOfBoundsException(trackIndex);
        }
    }

    /**
     * Treats null as length 0, so the growth loop can start from data == null.
     */
    private static int length(byte[] dataToCheck) {
        int length;

        if (dataToCheck == null) {
            length = 0;
        } else {
            length = dataToCheck.length;
        }
        return length;
    }

    /**
     * repeat goes to Player.setLoopCount, where -1 loops without end. A repeat of 0 is ignored,
     * and a disabled player ignores the call.
     */
    public final void play(int index, int repeat) throws MediaException {
        if (!isEnabled) return;
        if (repeat == 0) return;
        if (index < 0 || index >= tracks.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (index == playingTrack) {
            if (player == null) {
                startAsync(1, index, repeat);
                return;
            }

            int state;
            // 300 and 400 are Player.PREFETCHED and Player.STARTED. A started Player is stopped
            // first because setLoopCount may not be called while it is started. In any other state
            // the call has no effect.
            if ((state = player.getState()) == 300) {

                /* restart playing */
                player.setLoopCount(repeat);
                // Reapplies the stored volume before starting again.
                this.setVolume(volume);
                player.start();
                repeatTimes = repeat;
                return;
            }
            if (state == 400) {

                /* restart playing */
                player.stop();
                player.setLoopCount(repeat);
                this.setVolume(volume);
                player.start();
                repeatTimes = repeat;
                return;
            }
            return;
        }

        /* load start play flag */
        startAsync(1, index, repeat);
    }

    private void startPlayback(int index, int repeat) {
        if (!isEnabled) return;
        if (index < 0 || index >= tracks.length) {
            return;
        }
        if (repeat == 0) return;
        if (this.tracks[index] == null) {
            return;
        }
        if (player != null) {
            try {
                // stop tears down the previous Player only while playingTrack is set.
                this.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Rewinds to the start of the array, since an earlier Player may have consumed this
            // stream.
            inputStreams[index].reset();
            player = Manager.createPlayer(inputStreams[index], "audio/midi");
            if (player != null) {
                player.prefetch();
                ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).
                        setLevel(this.volume);

                // The volume is set after prefetch and before start, so playback begins at the
                // stored level.
                player.setLoopCount(repeat);
                player.start();

                // playingTrack and repeatTimes are updated only after start succeeds.
                playingTrack = index;
                repeatTimes = repeat;
            }

        } catch (Exception e) {
            // If creation or start fails, the player is marked as not playing, so a later play()
            // of the same index takes the async path again, and a Player already created is
            // closed, since stop() skips it once nothing is playing.
            playingTrack = -1;
            repeatTimes = 0;
            if (player != null) {
                player.close();
                player = null;
            }

            e.printStackTrace();
        }
    }

    public final void stop() throws MediaException {
        // Clears the playing fields before stopping, deallocating and closing the Player, so run's
        // action 2 no longer replays it.
        if (playingTrack == -1) return;
        if (!isEnabled) return;
        playingTrack = -1;
        repeatTimes = 0;

        if (player != null) {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        }
    }

    private void startAsync(int action, int index, int repeat) {
        if (isPlayerBusy) return;
        this.isPlayerBusy = true;
        this.tAction = action;
        this.tTrackIndex = index;
        this.tRepeatTimes = repeat;
        Thread thread = null;

        thread = new Thread(this);
        thread.start();
    }

    public final void setVolume(int newVolume) {
        // Clamps to 0..100, the VolumeControl level range. The value is stored even without a
        // Player, so startPlayback applies it later.
        if (newVolume < 0) newVolume = 0;
        if (newVolume > 100) newVolume = 100;
        this.volume = newVolume;

        if (player == null) return;
        if (!isEnabled) return;

        int state;
        // 200, 300 and 400 are Player.REALIZED, PREFETCHED and STARTED. In other states only the
        // stored value changes.
        if ((state = player.getState()) == 300 ||
                state == 200 || state == 400) {
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).
                    setLevel(this.volume);
        }
    }


}
