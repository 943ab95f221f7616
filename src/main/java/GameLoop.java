/*
 * Drives the game from one thread. Each pass of run hands any pending vibration request to the
 * display, advances the canvas, lets SoundPlayer take one step, repaints, then spins until 60 ms
 * have passed since the pass began. attach must be called before the thread starts, because run
 * ends at once while no canvas is set. The loop ends when the canvas's next screen becomes 23, and
 * then the MIDlet quits. The static RMS helpers keep save data in record 1 of the store "CCR",
 * opening and closing the store around each access.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Contains core while loop and RMS functions.
 * 
 * @see PuzzleCanvas
 *
 */
public final class GameLoop implements Runnable {
    private static final String[] musicTracks = new String[] {
        "/tune1.mid"
    };
    private static final String[] effectTracks = new String[] {
        "/tune2.mid", "/tune3.mid", "/tune4.mid", "/tune5.mid"
    };

    private PuzzleCanvas canvas;
    private long lastFrameTime = 0;

    private int repaintCountdown;
    private ChuChuMidlet midlet;
    
    public GameLoop(ChuChuMidlet midlet) {
        this.midlet = midlet;
        canvas = null;
    }
    
    public final void attach(PuzzleCanvas canvas) {
        this.canvas = canvas;
        // Because the countdown is reset to 1 on every repaint, every pass repaints; a larger
        // reset would skip frames.
        this.repaintCountdown = 1;
        SoundPlayer.setTrackNames(musicTracks); // Sets the menu song.
        // The slot count equals the number of effects, so setupSlots forces the queue size to 0
        // and every effect can stay prefetched.
        SoundPlayer.setupSlots(effectTracks, 0, effectTracks.length);
        canvas.soundOptionCount = 1;
        canvas.vibrationOptionCount = 1;
    }
    
    /**
     * A main while loop with a 60ms gap.
     * Updates a screen, controls music and repaints screen.
     * 
     * @see PuzzleCanvas#updateScreen
     * @see SoundPlayer#update
     */
    public final void run() {
        while (canvas != null && (canvas.nextScreen != 23)) {
            lastFrameTime = System.currentTimeMillis();
            if (canvas.vibrationTime != 0) {
                if (canvas.vibrationOn)
                    vibrate(canvas.vibrationTime);
                // Clearing the request after it is handled makes each vibration fire once, even
                // when vibration is switched off.
                canvas.vibrationTime = 0;
            }
            canvas.updateScreen();
            SoundPlayer.update();
            repaintCountdown--;
            if (repaintCountdown <= 0) {
                canvas.repaint();
                canvas.serviceRepaints();
                repaintCountdown = 1;
            }
            // A pass that takes longer than 60 ms starts the next pass at once, without waiting.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - lastFrameTime < 60);
        }
        midlet.quit(); // Turns off music and exit the game app.
    }
    
    private void vibrate(int length) {
        if (canvas.vibrationOptionCount != 0) {
            try {
                midlet.display.vibrate(length);
            } catch (Exception e) {
            }
        }
    }

    public final void stopVibration() {
        vibrate(0);
    }

    // RecordStore
    private static RecordStore store; // Record storer.

    /** Opens a record store. */
    private static boolean openStore() {
        try {
            store = RecordStore.openRecordStore("CCR", true);
            return true;
        } catch (RecordStoreException ignored) {
            return false;
        }
    }

    /** Closes a record store. */
    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
    }
    
    /** Gets a record and load to a variable. */
    public static void loadRecord(byte[] source) {
        if (openStore()) {
            try {
                // Copies record 1 into source. If the record does not exist yet, it is created
                // from the current contents of source, so the first load stores those defaults.
                store.getRecord(1, source, 0);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return;
            } catch (InvalidRecordIDException ex) {
                try {
                    store.addRecord(source, 0, source.length);
                } catch (RecordStoreException ignored) {}
            } catch (RecordStoreException e) { return; }
            closeStore();
        }
    }
    
    /** Saves a variable to a RMS record. */
    public static void saveRecord(byte[] value) {
        if (openStore()) {
            try {
                // Overwrites record 1; if that record does not exist, the error is swallowed and
                // nothing is saved.
                store.setRecord(1, value, 0, value.length);
            } catch (RecordStoreException e) {}
            closeStore();
        }
    }
}
