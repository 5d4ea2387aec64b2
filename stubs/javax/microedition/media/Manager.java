/*
 * Stand-in for the phone's MIDI player. MicroEmulator's own player closes itself when its music
 * ends, where a MIDP phone stops the player and keeps it PREFETCHED, so the game's later stop()
 * and close() fail there. This one plays the MIDI through Java Sound with the states of MIDP.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

public final class Manager {
    private static final int END_OF_TRACK = 47;

    /**
     * The type is ignored and every stream becomes a MIDI player, unlike MMAPI, where the type
     * picks the player and an unsupported type gives a MediaException.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        try {
            return new MidiPlayer(stream);
        } catch (MidiUnavailableException e) {
            throw new MediaException(e.getMessage());
        } catch (InvalidMidiDataException e) {
            throw new MediaException(e.getMessage());
        }
    }

    private static class MidiPlayer implements Player, MetaEventListener {
        private final Sequencer sequencer = MidiSystem.getSequencer(false);
        private final Synthesizer synthesizer = MidiSystem.getSynthesizer();
        private volatile int state = UNREALIZED;
        private int loopCount = 1;
        private int loopsLeft;

        MidiPlayer(InputStream stream) throws IOException, MidiUnavailableException, InvalidMidiDataException {
            sequencer.open();
            synthesizer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
            sequencer.setSequence(MidiSystem.getSequence(stream));
            sequencer.addMetaEventListener(this);
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        public void realize() {
            checkOpen();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            if (state == PREFETCHED) {
                loopsLeft = loopCount;
                state = STARTED;
                sequencer.start();
            }
        }

        public void stop() {
            checkOpen();
            if (state == STARTED) {
                sequencer.stop();
                state = PREFETCHED;
            }
        }

        /** At the end of the music it plays again while loops are left, else it stops. */
        public void meta(MetaMessage message) {
            if (message.getType() != END_OF_TRACK || state != STARTED) {
                return;
            }
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            if (loopsLeft != 0) {
                sequencer.setMicrosecondPosition(0);
                sequencer.start();
            } else {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state != CLOSED) {
                state = CLOSED;
                sequencer.close();
                synthesizer.close();
            }
        }

        public long setMediaTime(long now) {
            checkOpen();
            sequencer.setMicrosecondPosition(now);
            return sequencer.getMicrosecondPosition();
        }

        public long getMediaTime() {
            return state == CLOSED ? TIME_UNKNOWN : sequencer.getMicrosecondPosition();
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return sequencer.getMicrosecondLength();
        }

        /**
         * Gives a fixed type in any state, unlike MMAPI, which throws IllegalStateException when
         * the player is UNREALIZED or CLOSED.
         */
        public String getContentType() {
            return "audio/midi";
        }

        /**
         * Takes any count in any state, unlike MMAPI, which throws IllegalArgumentException for a
         * count of 0 and IllegalStateException while STARTED or CLOSED.
         */
        public void setLoopCount(int count) {
            loopCount = count;
        }

        // The game listens for no player events and uses no controls.
        public void addPlayerListener(PlayerListener playerListener) {
        }

        public void removePlayerListener(PlayerListener playerListener) {
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }
    }
}
