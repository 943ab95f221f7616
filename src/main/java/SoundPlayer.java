/*
 * Manages two static sound channels: one looping MIDI music player for the current track, and an
 * array of effect players indexed like slotFiles. Effect ids are tracked in two lists, both kept
 * most recent first. slots holds prefetched players kept ready, and queue holds players that are
 * only realized; tail entries are evicted when a new one needs room. requestSound only records the
 * wanted id. update, called once per frame, moves a pending request forward by one stage and
 * returns, so starting a new effect can take several frames. setMidlet, setTrackNames and
 * setupSlots must run before setMode enables sound.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays and releases sound data.
 */
public final class SoundPlayer {
    private static MIDlet midlet;
    
    private static String[] musicFiles; // Music data.
    private static int currentTrack = -1; // Current music id.
    private static boolean autoStart = true; // Starts loaded music if this var is true.
    private static Player currentPlayer; // Plays music audio.
    private static int mode = 0; // Music is enabled if mode&1 is 1.
    
    private static String[] slotFiles; // Sound data.
    private static int[] queue; // Realized sound ids in queue.
    private static int[] slots; // Prefetched sound ids.
    /**
     * Set after an effect starts that is not at slots[0]; the next update moves that effect to the
     * front of slots.
     */
    private static boolean pendingSwap;
    /**
     * The playing effect that stop was already sent to, so update sends stop only once while it
     * waits for playback to end.
     */
    private static int pendingTrack = -1;
    /**
     * The queue tail already closed for the current request, so it is not closed again on the next
     * frame.
     */
    private static int queuedSlot = -1;
    /**
     * The slots tail already evicted for the current request, kept for the same reason as
     * queuedSlot.
     */
    private static int pendingSlot = -1;
    /**
     * Number of frames during which the last effect cannot be requested again; setMidlet sets it
     * to 0, so repeats are never blocked.
     */
    private static int cooldownReset;
    private static int cooldown = 0;
    private static Player[] players; // Prepared sound processors.
    private static InputStream[] streams; // Buffered sound data.
    private static int activeSlot = -1; // Current playing sound id.
    private static int requestedSound = -1; // Requested sound id.

    /** Sets parent midlet for reading sound data. */
    public static void setMidlet(MIDlet midletValue) {
        midlet = midletValue;
        cooldownReset = 0;
    }
    /**
     * A mode is valid only if the file list for each channel it enables has been set. For example,
     * mode 3 before setupSlots is invalid, and setMode turns it into 0.
     */
    private static boolean isModeValid(int modeValue) {
        switch (modeValue) {
        case 0: return true;
        case 1: return musicFiles != null;
        case 2: return slotFiles != null;
        case 3: return slotFiles != null && musicFiles != null;
        default: return false;
        }
    }
    
    /** @see #setMode */
    public static int getMode() {
        return mode;
    }
    
    /** 
     * Use mode 0 to disable all,
     * mode&1 for enabling music and
     * mode&2 for enabling sound.
     */
    public static void setMode(int newMode) {
        int oldMode = mode;
        mode = newMode;
        if (!isModeValid(mode)) mode = 0;
        // Turning everything off also releases the effect players, not just the current sound and
        // music.
        if (oldMode != 0 && mode == 0) stopPlayback(true);
        if ((mode&1) == 0) stopMusic();
        // When sound turns on, the first slots.length effects are prefetched and listed in slots,
        // and the next queue.length effects are realized and listed in queue. With four effects
        // and four slots, all four are prefetched.
        if ((oldMode&2) == 0 && (mode&2) != 0) {
            requestedSound = -1;
            for (int i = 0; i < slots.length && i < slotFiles.length; i++) {
                if (players[i] == null) {
                    preparePlayer(i);
                    slots[i] = i;
                }
            }
            for (int i = slots.length; i-slots.length < queue.length && i < slotFiles.length; i++) {
                if (players[i] == null) {
                    loadPlayerAt(i);
                    queue[i-slots.length] = i;
                }
            }
        } else if ((oldMode&2) != 0 && (mode&2) == 0) {
            // When sound turns off, every effect player is released.
            for (int i = 0; i < players.length; i++) releasePlayer(i);
        }
    }

    /**
     * Stops playing or releases audio data.
     * @param reallocate The audio data are released if this var is true.
     */
    public static void stopPlayback(boolean reallocate) {
        // Stops only the effect that was started last, plus the music.
        stopPlayer(activeSlot);
        stopMusic();
        if (reallocate && players != null)
            for (int i = 0; i < players.length; i++)
                releasePlayer(i);
    }
    
    /** Stops playing music. */
    private static void stopMusic() {
        // The fields are reset only if stop, deallocate and close all succeed.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentTrack = -1;
                currentPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    /** Loads a music audio data to a music player. */
    private static Player loadPlayer(String location) {
        // Returns a prefetched player, or null when a step before prefetch fails; a failure after
        // prefetch, such as closing the stream, still returns the player.
        Player p = null;
        InputStream stream = null;
        try {
            stream = midlet.getClass().getResourceAsStream(location);
            p = Manager.createPlayer(stream, "audio/midi");
            p.realize();
            p.prefetch();
            stream.close();
        } catch (Exception ex) {
            if (p != null && p.getState() < Player.PREFETCHED) {
                p.close();
                p = null;
            }
            try { stream.close(); } catch (Exception e) {}
        }
        return p;
    }
    
    /** Sets music audio file names. */
    public static void setTrackNames(String[] names) {
        musicFiles = names;
    }

    /**
     * Plays a loaded music.
     * @param index Music audio id.
     */
    public static void playTrack(int index) {
        try {
            // Reloads only when the track changes or the current player is missing or not started,
            // so calling this every frame with the same index costs little. A loop count of -1
            // repeats the track forever, and a failed load leaves currentPlayer null, with the
            // error swallowed.
            if (index != currentTrack || currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
                if ((mode&1) == 1) {
                    stopMusic();
                    currentPlayer = loadPlayer(musicFiles[index]);
                    currentPlayer.setLoopCount(-1);
                    if (autoStart)
                        currentPlayer.start();
                    currentTrack = index;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sets up sound audio data slots.
     * @param files An array of Sound audio data.
     * @param slotCount A slot is used for always loaded sound.
     */
    public static void setupSlots(String[] files, int queueSize, int slotCount) {
        slotFiles = files;
        players = new Player[files.length];
        streams = new InputStream[files.length];
        // If every effect has a slot, nothing is ever queued; a queue size of 1 is raised to 2.
        if (slotCount == players.length)
            queueSize = 0;
        if (queueSize == 1)
            queueSize = 2;
        queue = new int[queueSize];
        for (int i = 0; i < queue.length; i++)
            queue[i] = -1;
        slots = new int[slotCount];
        for (int i = 0; i < slots.length; i++)
            slots[i] = -1;
        pendingSwap = false;
    }

    /** Request a sound id if not on cooldown. */
    public static void requestSound(int value) {
        if ((mode&2) != 0 && slotFiles != null) {
            if (value > -1 && value < slotFiles.length) {
                // Repeating the effect last started is ignored while cooldown runs. Any other id
                // replaces a pending request, so only the latest request made before an update is
                // played.
                if (activeSlot != value || cooldown == 0)
                    requestedSound = value;
            }
        }
    }

    /** Decrements the cooldown and also loads additional slots and requested sound audio the data. */
    public static void update() {
        if ((mode&2) != 0) {
            if (cooldown > 0)
                cooldown -= 1;
            try {
                if (pendingSwap) {
                    shiftSlots(slots, activeSlot, true);
                    pendingSwap = false;
                }
                if (requestedSound != -1) {
                    int queuedTrack;
                    // Stage 1: the requested effect has no player. If the queue tail has no player
                    // either, the requested effect is realized and moved to the front of queue.
                    // Otherwise the tail is closed first, and the request is retried on the next
                    // frame.
                    if (!hasPlayer(requestedSound) && queue.length > 0) {
                        queuedTrack = queue[queue.length-1];
                        if (!hasPlayer(queuedTrack)) {
                            loadPlayerAt(requestedSound);
                            if (requestedSound != -1) shiftSlots(queue, requestedSound, true);
                            queuedSlot = -1;
                        } else if (queuedSlot != queuedTrack) {
                            closePlayer(queuedTrack);
                            queuedSlot = queuedTrack;
                        }
                        return;
                    }
                    // Stage 2: a player exists but is not prefetched. If the slots tail (or the
                    // active effect when there are no slots) is not prefetched, the request is
                    // prefetched, moved to the front of slots and removed from queue.
                    if (!isPlayerActive(requestedSound)) {
                        queuedTrack = slots.length > 0 ? slots[slots.length-1] : activeSlot;
                        if (!isPlayerActive(queuedTrack)) {
                            preparePlayer(requestedSound);
                            if (requestedSound != -1) {
                                shiftSlots(slots, requestedSound,true);
                                shiftSlots(queue, requestedSound, false);
                            }
                            pendingSlot = -1;
                            return;
                        }
                        // Otherwise the slots tail is evicted once. With no queue it is released
                        // outright. With a queue, the queue tail is closed and the slots tail is
                        // deallocated back to realized and moved to the front of queue; if
                        // deallocating fails, that player is closed and the closed queue tail is
                        // removed from queue.
                        if (pendingSlot != queuedTrack) {
                            if (queue.length == 0) {
                                releasePlayer(queuedTrack);
                            } else {
                                int lastQueued = queue[queue.length-1];
                                closePlayer(lastQueued);
                                if (deallocatePlayer(queuedTrack))
                                    shiftSlots(queue, queuedTrack, true);
                                else
                                    shiftSlots(queue, lastQueued, false);
                            }
                            pendingSlot = queuedTrack;
                            return;
                        }
                        return;
                    }
                    // Stage 3: the request is prefetched, so wait for the current effect to stop.
                    if (!isNotPlaying(activeSlot)) {
                        if (pendingTrack != activeSlot) {
                            stopPlayer(activeSlot);
                            pendingTrack = activeSlot;
                        }
                        return;
                    }
                    // Stage 4: start the effect, clear the request and arm the cooldown; moving
                    // the effect to the front of slots waits for the next update.
                    startRequested();
                    pendingTrack = -1;
                    if (activeSlot != slots[0]) pendingSwap = true;
                    cooldown = cooldownReset;
                }
            } catch (Exception e) {}
        }
    }

    // Shift slots affected by changes for keeping players deallocation.
    private static void shiftSlots(int[] slotList, int id, boolean forward) {
        // Forward moves id to index 0 and shifts earlier entries back until id's old place, so
        // [2,0,1] with id 1 gives [1,2,0]; an absent id pushes the last entry off. It does nothing
        // when the list covers every file. Backward removes id and puts -1 at the end, so [2,0,1]
        // without 0 gives [2,1,-1]; an absent id still clears the last entry.
        if (forward) {
            if (slotList.length == slotFiles.length || slotList.length <= 0)
                return;
            int temp = -1;
            int carry = id;
            for (int i = 0; i < slotList.length && temp != id; i++) {
                temp = slotList[i];
                slotList[i] = carry;
                carry = temp;
            }
            return;
        }
        if (slotList.length <= 0)
            return;
        boolean swap = false;
        for (int i = 0; i < slotList.length-1; i++) {
            if (slotList[i] == id)
                swap = true;
            if (swap)
                slotList[i] = slotList[i+1];
        }
        slotList[slotList.length-1] = -1;
    }

    // Stops player playing audio.
    private static void stopPlayer(int slot) {
        if (slot != -1 && players[slot] != null) {
            try {
                players[slot].stop();
            } catch (MediaException e) {}
        }
    }

    private static boolean isNotPlaying(int slot) {
        if (slot == -1 || players[slot] == null || players[slot].getState() != Player.STARTED)
            return true;
        return false;
    }

    /**
     * Active means prefetched or started, not necessarily playing.
     */
    private static boolean isPlayerActive(int slot) {
        if (slot == -1 || players[slot] == null || players[slot].getState() < Player.PREFETCHED)
            return false;
        return true;
    }

    private static boolean hasPlayer(int slot) {
        if (slot == -1 || players[slot] == null)
            return false;
        return true;
    }
    /**
     * Rewinds before starting, so a replayed effect plays from its beginning. If start fails,
     * activeSlot keeps its old value, but the request is dropped either way.
     */
    private static void startRequested() {
        if (isPlayerActive(requestedSound)) {
            if (players[requestedSound].getMediaTime() != 0) {
                try {
                    players[requestedSound].setMediaTime(0);
                } catch (MediaException ex) {}
            }
            try {
                players[requestedSound].start();
                activeSlot = requestedSound;
            } catch (Exception ex) {}
        }
        requestedSound = -1;
    }

    // Prepare a sound at a slot for loading data to a player.
    private static void loadPlayerAt(int slot) {
        // Reuses a stream already stored for the slot; any failure leaves no player and drops the
        // request.
        try {
            if (streams[slot] == null)
                streams[slot] = midlet.getClass().getResourceAsStream(slotFiles[slot]);
            players[slot] = Manager.createPlayer(streams[slot], "audio/midi");
            players[slot].realize();
        } catch (Exception ex) {
            players[slot] = null;
            requestedSound = -1;
        }
    }

    // Prefetch audio data for playing.
    private static void preparePlayer(int slot) {
        // Creates the player first if needed; a prefetch failure drops the request but keeps the
        // realized player.
        if (!hasPlayer(slot))
            loadPlayerAt(slot);
        if (hasPlayer(slot)) {
            try {
                players[slot].prefetch();
            } catch (MediaException e) {
                requestedSound = -1;
            }
        }
    }
    private static void releasePlayer(int slot) {
        if (deallocatePlayer(slot))
            closePlayer(slot);
    }
    /**
     * Returns false when stopping or deallocating fails, in which case the player is closed
     * instead. activeSlot is cleared in both cases.
     */
    private static boolean deallocatePlayer(int slot) {
        boolean ret = true;
        if (isPlayerActive(slot)) {
            try { // Deallocate a player stream.
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception ex) {
                closePlayer(slot);
                ret = false;
            }
        }
        if (slot == activeSlot)
            activeSlot = -1;
        return ret;
    }
    private static void closePlayer(int slot) {
        // Discards both the player and its stream, so the next use of this slot must create both
        // again.
        if (hasPlayer(slot)) {
            try {
                players[slot].close();
                players[slot] = null;
                if (streams[slot] != null) {
                    streams[slot].close();
                    streams[slot] = null;
                }
            } catch (Exception ex) { streams[slot] = null; }
        }
        if (slot == activeSlot)
            activeSlot = -1;
    }
}
