import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static int screenWidth;
    public static final String[] strings = new String[219];

    private static boolean fontsReady;

    private static byte[] pixelBuffer;

    public static int lastReleaseTime;

    public static int localeCount;
    public static int colCount;
    public static int timer;
    public static int langIndex;

    public static int phase;
    public static int gear;
    public static int xPos;

    public static int elapsed;
    public static int baseY;

    public static byte[] flags2;
    public static boolean[] keysDown;

    public static int[] angles;
    public static int[] carSpeed;

    // Fixed-point angles; (value * 57) >> 12 converts one to degrees.
    public static int[] angles2;
    public static int[] limits;
    public static int[] gearThresholds;
    public static int[] raceTimes;
    public static int[] bestTimes;

    public static StringBuffer textBuffer;

    public static byte gameMode;

    public static int outputCount;

    public static int trackFlag;
    public static int aiGearIndexB;
    public static int lastDragB, lastForceB;

    public static boolean showSky;

    public static boolean canAct;

    /** Set once the replay has reached its end and the wind-down is running. */
    public static boolean brakeLit;

    /** Tick at which the wind-down started. */
    public static int finishTick;

    public static int clock;
    public static int anchorY;

    public static int anchorX;

    public static int minutes;

    public static int seconds;

    public static int hundredths;

    public static boolean introDone;

    // Message queue: a six-slot ring buffer of text, kind, display time and flag.
    public static String[] labels;

    public static int[] sizeTable;

    /** Display time of each queued message. */
    public static int[] keyTable;

    public static boolean[] flags;

    public static int queueHead;
    public static int queueTail;
    public static int bgIndex;
    public static int activeSlot;

    public static int savedMinutes;
    public static int carDrawIndex, savedHundredths, drawFlag;

    /** True once a best run has been stored. */
    public static boolean multiplayer;

    /** Recording buffer; two input events are packed into each byte. */
    public static byte[] imageBytes;
    public static int penaltyCount;

    /** Best-run buffer played back by the replay. */
    public static byte[] buffer;

    /** Number of events stored in the best-run buffer. */
    public static int lapCountTotal;

    /** Playback position in the best-run buffer. */
    public static int hitCount;

    public static int accumulatedA;

    public static String thirdValue;

    public static boolean buttonLocked;

    public static int accumulatedB;
    public static int rowOffset;
    public static int columnOffset;
    public static int cellSize;
    public static int spawnDelay;

    public static int beatCount;

    public static boolean wrapped;

    public static boolean stopScan;

    public static boolean pendingHold, pendingStart;

    public static int beatTotal;

    /** Eight packed slots: token in the low byte, count in the high byte, -1 when empty. */
    public static short[] pairSlots;

    public static int sortedCount;

    public static boolean raceActive;

    public static int endRaceTimer;

    public static int crashTimer;

    public static int stateKind;

    public static int trackIndex;

    public static boolean turned, inverted;

    public static int queueLength;

    public static int speedLevel;

    public static boolean pairDone;

    public static boolean sixDone;

    public static boolean fiveDone;

    public static int energy;

    /** Eight packed slots with the same encoding as pairSlots. */
    public static short[] bonusSlots;

    public static int anchorRow;
    public static byte codeD;

    public static boolean battleOver;

    public static boolean redrawLap;

    private static String cacheKey;

    public static boolean needsRepaint;

    /** Remove all queued messages. Also clears the active display slot. */
    public static final void resetQueue() {
        queueHead = 0;
        queueTail = 0;
        bgIndex = 0;
        activeSlot = -1;
        for (int i = 0; i < 6; i++) {
            sizeTable[i] = 0;
        }
    }

    /** Number of messages currently waiting in the queue (not yet shown). */
    public static final int queueCount() {
        // Subtracting tail from head and adding 6 when negative gives the wrapped distance in the
        // six-slot ring; for example head 1 and tail 4 gives 1 - 4 + 6 = 3 waiting messages.
        int v = queueHead - queueTail;
        if (v < 0) {
            v += 6;
        }
        return v;
    }

    /**
     * Enqueue a notification with explicit parameters.
     * Drops the message if five messages are already waiting.
     * Advances the internal commit index after writing.
     */
    public static final void enqueueMessage(String text, int bannerIntParam, int kOffset, boolean bannerBoolParam) {
        // Only five of the six slots are ever filled, so head never catches up with tail and an
        // equal head and tail always means an empty queue rather than a full one.
        if (queueCount() < 5) {
            int idx = queueHead;
            labels[idx] = text;
            sizeTable[idx] = bannerIntParam;
            keyTable[idx] = kOffset;
            flags[idx] = bannerBoolParam;
            // The modulo keeps head inside slots 0 to 5; head wraps from 5 back to 0.
            queueHead = (queueHead + 1) % 6;
            needsRepaint = true;
        }
    }

    /**
     * Once the active message has been shown long enough, pop the next queued one,
     * or clear the active slot if nothing is waiting.
     * A message of kind 2 never expires on its own.
     */
    public static final void insertScore() {
        int t = currentTime();
        int slot = activeSlot;
        int gate;
        if (slot != -1) {
            // The active message stays up until its start time plus its own display time; with
            // bgIndex 4000 and a display time of 800 it expires after 4800.
            gate = bgIndex + keyTable[slot];
            if (sizeTable[slot] == 2) {
                // Moving the gate one unit past the current time each call means a kind 2 message
                // is replaced only when something else resets the queue.
                gate = t + 1000;
            }
        } else {
            // With nothing active the gate is 0, so the next queued message is popped at once.
            gate = 0;
        }
        if (t <= gate) {
            return;
        }
        if (queueCount() > 0) {
            activeSlot = queueTail;
            queueTail = (queueTail + 1) % 6;
            // The pop time is stored so that the display time of the new message is counted from
            // now.
            bgIndex = t;
            needsRepaint = true;
        } else if (activeSlot != -1) {
            activeSlot = -1;
            needsRepaint = true;
        }
    }

    /**
     * Show the active message: flagged ones as a plain label, others with a sound.
     * Does nothing if activeSlot is empty.
     */
    public static final void showQueued() {
        int slot = activeSlot;
        if (slot == -1) return;
        if (flags[slot]) {
            showLabel(0, labels[slot], 3);
            needsRepaint = true;
            return;
        }
        playNote(6194124544933914L);
        showLabel(2, labels[slot], 3);
        clearNotice();
    }

    /** Clear the recording counters and the stored best run. */
    public static final void resetBest() {
        penaltyCount = 0;
        lapCountTotal = 0;
        multiplayer = false;
        savedMinutes = -1;
        carDrawIndex = -1;
        savedHundredths = -1;
        accumulatedA = -1;
        drawFlag = -1;
    }

    /** Clear the currently recording buffer. Should be called before every new recording. */
    public static final void resetRecord() {
        penaltyCount = 0;
        hitCount = 0;
        resetEnergy();
        resetScore();
        drawFlag = -1;
        thirdValue = multiplayer ? formatTime(savedMinutes, carDrawIndex, savedHundredths) : getString(34);
    }

    /** Copy the just-completed recording into the best-run buffer. */
    public static final void saveBest() {
        multiplayer = true;
        savedMinutes = minutes;
        carDrawIndex = seconds;
        savedHundredths = hundredths;
        // Half the event count is copied, so with an odd count the byte holding the last event is
        // left out, while lapCountTotal below still counts that event.
        for (int i = 0; i < penaltyCount >> 1; i++) {
            buffer[i] = imageBytes[i];
        }
        lapCountTotal = penaltyCount;
        // Rewinding the playback position makes the next replay start from the first stored event.
        hitCount = 0;
        accumulatedA = drawFlag;
    }

    /**
     * Record one input event: h as nibble bits 0-1 and v as bits 2-3,
     * two events packed per byte. Nothing is recorded if the buffer is full.
     */
    public static final void recordInput(int h, int v) {
        // Each byte holds two events, so the buffer has room for twice its length; a 100-byte
        // buffer stores 200 events.
        if (penaltyCount >= (imageBytes.length << 1)) {
            return;
        }
        // An even event starts a fresh byte, while an odd event keeps the low nibble already
        // written by the event before it.
        byte b = (penaltyCount & 1) == 0 ? 0 : imageBytes[penaltyCount >> 1];
        // The bit base is 1 for the low nibble and 16 for the high nibble, so the same shifts
        // below land in the right half of the byte.
        int b2 = (penaltyCount & 1) == 0 ? 1 : 16;
        if (h == 1) {
            // Right uses bit 0 of the nibble and left bit 1; a value of 0 leaves both clear, and
            // up and down use bits 2 and 3 in the same way.
            b |= b2;
        } else if (h == -1) {
            b |= (b2 << 1);
        }
        if (v == 1) {
            b |= (b2 << 2);
        } else if (v == -1) {
            b |= (b2 << 3);
        }
        // The byte must be written back before the count advances, because the next odd event
        // reads it back to add its high nibble.
        imageBytes[penaltyCount >> 1] = b;
        penaltyCount++;
    }

    /** True if the recorder can accept more input. */
    public static final boolean hasInputRoom() {
        if (penaltyCount >= (imageBytes.length << 1)) {
            return false;
        }
        return true;
    }

    /**
     * Advance the replay by one frame. When key 8 goes down the replay is frozen
     * and, 30 ticks later, ended.
     */
    public static final void updateReplay() {
        // Pressing key 8 stops the replay car, clears its trick and energy state, and notes the
        // tick so the wind-down can be timed.
        if (!brakeLit && keysDown[8]) {
            flags2[8]       = 0;
            carSpeed[5]     = 0;
            brakeLit        = true;
            resetEnergy();
            resetScore();
            finishTick = clock;
        }

        if (!brakeLit) {
            playNextReplayEvent();
            // A trick is scored only when keys 6 and 7 are both down while a hold is pending, and
            // the pending flag is cleared so the same trick is not scored twice.
            if (pendingHold && keysDown[7] && keysDown[6]) {
                scorePairs();
                pendingHold = false;
                return;
            }
        } else {
            // Thirty ticks after the stop the replay ends: the flag is cleared and battleOver is
            // set for the end of the round.
            if (clock - finishTick > 30) {
                brakeLit = false;
                battleOver      = true;
                lastForceB      = 0;
                lastDragB       = 0;
                resetSliceB();
                return;
            }
            // Between ticks 26 and 30 of the wind-down, battleOver is held false.
            if (clock - finishTick > 25) {
                battleOver = false;
            }
        }
    }

    /** Decode the next recorded event and drive the replay car with it. */
    public static final void playNextReplayEvent() {
        if (hitCount < lapCountTotal) {
            int power = 0;
            int direction = 0;
            // Even events use the low nibble, odd events the high nibble.
            byte eventByte = buffer[getMapCell(hitCount >> 1, (lapCountTotal >> 1) - 1)];
            // The event parity picks the nibble, matching the layout written by recordInput.
            int mask = ((hitCount & 1) == 0) ? 1 : 16;
            hitCount++;
            if ((eventByte & mask) != 0) {
                direction = 1;
            } else if ((eventByte & (mask << 1)) != 0) {
                direction = -1;
            }
            if ((eventByte & (mask << 2)) != 0) {
                power = 1;
            } else if ((eventByte & (mask << 3)) != 0) {
                power = -1;
            }

            int cap2 = scaleToRange(energy);

            updateTurnState(direction, power);

            int xDirection = direction == 0 ? 1 : direction;

            // Above the top speed limit, raised by the energy bonus, forward drive is cut to 0
            // while a backward value is kept.
            if (carSpeed[5] > limits[0] + cap2) {
                xDirection = (xDirection > 0) ? 0 : xDirection;
            }

            // The gear moves by at most one step per frame, up past the threshold of the current
            // gear or down to or below the threshold of the gear beneath it, staying within gears
            // 0 to 3.
            if (aiGearIndexB < 3 && carSpeed[5] > gearThresholds[aiGearIndexB]) {
                aiGearIndexB++;
            } else if (aiGearIndexB > 0 && carSpeed[5] <= gearThresholds[aiGearIndexB - 1]) {
                aiGearIndexB--;
            }

            setArrowFlag(power);

            moveCar(5, 6, 7,
                    xDirection, power,
                    energy, cap2,
                    aiGearIndexB);
            return;
        }
        // Once every stored event has been played, the replay flags are cleared and the car gets
        // no further input.
        battleOver      = false;
        redrawLap = false;
    }

    /** Reset all trick scoring state to defaults. */
    public static final void resetScore() {
        buttonLocked = false;
        accumulatedB = 0;
        columnOffset = -1;
        beatTotal = 0;
        clearPairSlots();
    }

    /** Clear the 8-slot score accumulator — set all slots to empty (-1). */
    public static final void clearPairSlots() {
        for (int i = 0; i < 8; i++) {
            pairSlots[i] = -1;
        }
    }

    /**
     * Add up the recorded trick slots and pass a tenth of the total,
     * capped at 1000 points, to addEnergy.
     */
    public static final void scorePairs() {
        int totalTexts = 0, totalPts = 0;
        int count;
        stopScan = false;

        for (int idx = 0; idx < 8; idx++) {
            // The first empty slot ends the list, because addPairSlot fills the slots from the
            // front.
            if (pairSlots[idx] == -1 || stopScan) {
                break;
            }
            int tk = pairSlots[idx] & 0xFF;   // token
            // The high byte holds the count of full turns; for example 0x0302 is token 2 with a
            // count of 3.
            count  = pairSlots[idx] >> 8;     // turn count
            switch (tk) {
                case 2: // a run of equal tokens counts once, with the last count
                {
                    // Matching tokens next to each other are merged, so a run of spins counts once
                    // and uses the count of its last entry.
                    while (idx < 7 && (pairSlots[idx + 1] & 0xFF) == tk) {
                        idx += 1;
                        count = pairSlots[idx] >> 8;
                    }
                    totalTexts++;
                    // A count of 0 counts as 1, and any other count is doubled; a count of 3 gives
                    // 6 × 200 = 1200 points before the multiplier.
                    totalPts += (count == 0 ? 1 : (count << 1)) * 200;
                    break;
                }
                case 3:
                    totalTexts++;
                    totalPts += 50;
                    break;
                case 4:
                    totalTexts++;
                    totalPts += 150;
                    break;
                case 5:
                {
                    while (idx < 7 && (pairSlots[idx + 1] & 0xFF) == tk) {
                        idx += 1;
                        count = pairSlots[idx] >> 8;
                    }
                    totalTexts++;
                    totalPts += (count == 0 ? 1 : (count << 1)) * 550;
                    break;
                }
                case 6:
                {
                    while (idx < 7 && (pairSlots[idx + 1] & 0xFF) == tk) {
                        idx += 1;
                        count = pairSlots[idx] >> 8;
                    }
                    totalTexts++;
                    totalPts += (count == 0 ? 1 : (count << 1)) * 750;
                    break;
                }
                case 11: // flat 1000 points, ends the scan
                    totalPts = 1000;
                    totalTexts = 1;
                    stopScan = true;
                    break;
            }
        }

        // The points are multiplied by the number of tricks; three tricks worth 400 give 1200,
        // which is then capped at 1000, so at most 100 is passed to addEnergy.
        totalPts *= totalTexts;
        if (totalPts != 0) {
            if (totalPts > 1000) {
                totalPts = 1000;
            }
            addEnergy(totalPts / 10);
        }
    }

    /** Push a trick slot to the accumulator list. Drops the entry if the list is full. */
    public static final void addPairSlot(int tk, int cnt) {
        for (int i = 0; i < 8; i++) {
            if (pairSlots[i] == -1) {
                // The high byte keeps only the low 8 bits of the count, so counts above 255 wrap
                // around.
                pairSlots[i] = (short) ((tk | (cnt << 8)) & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Trick state machine of the replay car, run while none of keys 6, 7 and 8 is down.
     * Completed tricks are recorded through setSize.
     */
    public static final void updateTurnState(int dir, int state) {
        // The trick machine runs only while keys 6, 7 and 8 are all released; pressing any of them
        // ends the run in the else branch below.
        if (!keysDown[7] && !keysDown[6] && !keysDown[8]) {
            if (!buttonLocked) {
                buttonLocked = true;
                rowOffset  = clock;
                columnOffset  = 2;
                // The fixed-point angle of car 5 is turned into degrees, as in the field comment,
                // and the start angles of the run are stored.
                accumulatedB    = (angles2[5] * 57) >> 12;
                cellSize  = (angles2[5] * 57) >> 12;
                clearPairSlots();
                beatTotal  = 0;
                spawnDelay  = (angles2[5] * 57) >> 12;
                wrapped = false;
                stopScan = false;
                beatCount  = 0;
                canAct = false;
            } else if (columnOffset == 2 && dir == 1) {
                columnOffset  = 1;
                rowOffset  = clock;
                cellSize  = (angles2[5] * 57) >> 12;
                beatTotal  = 0;
            } else if (columnOffset == 1) {
                if (dir == 1 && beatTotal >= 1 && beatTotal < 4) {
                    columnOffset  = 4;
                    rowOffset  = clock;
                    beatTotal  = 0;
                } else if (dir == 1 && beatTotal == 0 && clock - rowOffset > 2) {
                    columnOffset  = 3;
                    rowOffset  = clock;
                    beatTotal  = 0;
                } else if (beatTotal >= 4) {
                    columnOffset = 2;
                    beatTotal = 0;
                }
            } else {
                // A state 3 or 4 that has turned more than 180 degrees from its start angle
                // becomes state 5 or 6, the spinning form of the same trick.
                if (columnOffset >= 3 && columnOffset <= 4 && ((angles2[5] * 57) >> 12) - cellSize > 180) {
                    columnOffset += 2;
                    beatTotal = 0;
                } else if (columnOffset >= 5 && columnOffset <= 6) {
                    int scale3     = (angles2[5] * 57) >> 12;
                    // The first spin needs more than 180 degrees; later spins need 270 so that one
                    // turn is not counted twice.
                    int threshold = wrapped ? 270 : 180;
                    // A spin is also counted only when the angle lies in 0–90 or 180–359 degrees,
                    // which keeps it away from the 91–179 band.
                    if (scale3 - spawnDelay > threshold && (scale3 % 360 <= 90 || scale3 % 360 >= 180)) {
                        setSize(columnOffset, scale3 - cellSize);
                        spawnDelay = scale3;
                        wrapped = true;
                        beatCount++;
                    }
                    if (state != 1 && dir != 1) {
                        // Letting go of both drive and right input moves state 5 or 6 on to 9 or
                        // 10, which closes the spin without scoring.
                        columnOffset += 4;
                    }
                } else if (columnOffset >= 3 && columnOffset <= 4 && beatTotal > 4 && state != 1 && dir != 1) {
                    columnOffset += 4;
                } else if (columnOffset >= 7 && columnOffset <= 8) {
                    // State 7 or 8 scores the trick by its length in ticks and then goes back to
                    // state 2.
                    setSize(columnOffset, clock - rowOffset);
                    columnOffset = 2;
                    beatTotal = 0;
                    beatCount++;
                } else if (columnOffset >= 9 && columnOffset <= 10) {
                    accumulatedB = (angles2[5] * 57) >> 12;
                    columnOffset = 2;
                    beatTotal = 0;
                }
            }

            if (columnOffset == 2) {
                int tickScale     = (angles2[5] * 57) >> 12;
                int threshold = wrapped ? 270 : 180;
                if (tickScale - spawnDelay > threshold && (tickScale % 360 <= 90 || tickScale % 360 >= 180)) {
                    setSize(columnOffset, tickScale - accumulatedB);
                    spawnDelay = tickScale;
                    wrapped = true;
                    beatCount++;
                } else if (tickScale - spawnDelay < -270) {
                    columnOffset = 11;
                    setSize(columnOffset, tickScale - spawnDelay);
                    spawnDelay = tickScale;
                    columnOffset = 2;
                }
            }

            if (dir == 0) {
                beatTotal++;
            }
        } else if (buttonLocked) {
            buttonLocked = false;
            pendingHold  = true;
            // Letting go in the middle of a trick (states 3 to 10) sets the car angle to 10000 and
            // cancels the pending score.
            if (columnOffset >= 3 && columnOffset <= 10) {
                angles2[5] = 10000;
                pendingHold = false;
            }
            columnOffset = -1;
            wrapped = false;
        }
    }

    /** Record the trick that finished in the given state. */
    public static final void setSize(int titleState, int val) {
        switch (titleState) {
            case 0:  addPairSlot(0, val); return;
            case 2:  addTurnEvent(2, val); return;
            case 5:  addTurnEvent(5, val); return;
            // Unlike the other cases this one falls out through break, which has the same effect
            // as return here.
            case 6:  addTurnEvent(6, val); break;
            case 7:  addPairSlot(3, 0); return;
            case 8:  addPairSlot(4, 0); return;
            case 11: addTurnEvent(11, val); return;
            default: break;
        }
    }

    /** Turn an angle in degrees into full turns and push it to the accumulator. */
    public static final void addTurnEvent(int type, int sub) {
        // The value is cut to full turns, so 719 degrees gives 1 and values under 360 give 0.
        int deg = sub / 360;
        addPairSlot(type, deg);
    }

    /** Pick the trackFlag value from the trick state and the given input. */
    public static final void setArrowFlag(int dir) {
        if (columnOffset == 4 || columnOffset == 6) {
            // For the first two ticks of a state, flag 3 or 5 is shown, and after that 4 or 6.
            trackFlag = (clock - rowOffset < 2) ? 3 : 4;
        } else if (columnOffset == 8 || columnOffset == 10) {
            trackFlag = 3;
        } else if (columnOffset == 3 || columnOffset == 5) {
            trackFlag = (clock - rowOffset < 2) ? 5 : 6;
        } else if (columnOffset == 1 || columnOffset == 7 || columnOffset == 9) {
            trackFlag = 5;
        } else if (columnOffset != 12 && dir < 0) {
            trackFlag = 1;
        } else if (columnOffset != 12 && dir > 0) {
            trackFlag = 2;
        } else {
            trackFlag = 0;
        }
    }

    /** Reset all bonus scoring state. */
    public static final void resetComboState() {
        raceActive = false;
        sortedCount = 0;
        endRaceTimer = -1;
        stateKind = -1;
        anchorRow = 0;
        clearBonusSlots();
    }

    /** Clear the bonus slots. */
    public static final void clearBonusSlots() {
        for (int i = 0; i < 8; i++) {
            bonusSlots[i] = -1;
        }
    }

    /** Append a multiplier and its points to textBuffer, as in "4 [ 200". */
    public static final void appendMultiplier(int idx, int pts) {
        textBuffer.append((char) ('0' + idx));
        textBuffer.append(' ');
        textBuffer.append('[');
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(pts));
    }

    /**
     * Score the bonus slots: build the summary text in textBuffer, add the points
     * to outputCount and pass a tenth of them, capped at 1000, to addPressure.
     */
    public static final void scoreBonuses() {
        int nScored = 0, totalPts = 0, dbgPre = outputCount;
        textBuffer.setLength(0);
        inverted = false;
        pairDone = false;
        sixDone = false;
        fiveDone = false;
        for (int i = 0; i < 8 && bonusSlots[i] != -1 && !inverted; i++) {
            int tk = bonusSlots[i] & 0xFF;
            int pts = bonusSlots[i] >> 8;
            // The separator is added before the token is checked, so the case for a repeated token
            // removes the three characters of " + " again.
            if (tk != 0 && nScored > 0) {
                textBuffer.append(" + ");
            }
            switch (tk) {
                case 0:
                    // Token 0 scores 25 only as the first entry and only when its value is over
                    // 20.
                    if (nScored == 0 && pts > 20) {
                        textBuffer.append(getString(67));
                        outputCount += 25;
                    }
                    break;
                case 2:
                    if (!pairDone) {
                        // The last slot with this token holds the count.
                        for (int j = 7; j >= 0; j--) {
                            // The search runs from slot 7 down, so the count comes from the last
                            // slot holding this token.
                            if ((bonusSlots[j] & 0xFF) == tk) {
                                pts = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        nScored++;
                        int idx = pts == 0 ? 1 : (pts << 1);
                        if (idx > 1) {
                            appendMultiplier(idx, 200);
                        } else {
                            textBuffer.append(200);
                        }
                        totalPts += idx * 200;
                        if (gameMode == 3) {
                            triggerPhase4();
                        }
                        pairDone = true;
                    } else {
                        // Drop the " + " added for a repeated token.
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 3:
                    textBuffer.append(50);
                    nScored++;
                    totalPts += 50;
                    if (gameMode == 3) {
                        triggerPhase2();
                    }
                    break;
                case 4:
                    textBuffer.append(150);
                    nScored++;
                    totalPts += 150;
                    if (gameMode == 3) {
                        triggerPhase3();
                    }
                    break;
                case 5:
                    if (!fiveDone) {
                        for (int j = 7; j >= 0; j--) {
                            if ((bonusSlots[j] & 0xFF) == tk) {
                                pts = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        nScored++;
                        int idx = pts == 0 ? 1 : pts << 1;
                        if (idx > 1) {
                            appendMultiplier(idx, 550);
                        } else {
                            textBuffer.append(550);
                        }
                        totalPts += idx * 550;
                        if (gameMode == 3) {
                            triggerPhase5();
                        }
                        fiveDone = true;
                    } else {
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 6:
                    if (!sixDone) {
                        for (int j = 7; j >= 0; j--) {
                            if ((bonusSlots[j] & 0xFF) == tk) {
                                pts = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        nScored++;
                        int idx = pts == 0 ? 1 : pts << 1;
                        if (idx > 1) {
                            appendMultiplier(idx, 750);
                        } else {
                            textBuffer.append(750);
                        }
                        totalPts += idx * 750;
                        if (gameMode == 3) {
                            triggerPhase5();
                        }
                        sixDone = true;
                    } else {
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 11: // flat 1000 points, replaces everything else
                    // Token 11 clears the text and replaces the total, and setting inverted stops
                    // the loop.
                    textBuffer.setLength(0);
                    textBuffer.append(1000);
                    totalPts = 1000;
                    nScored = 1;
                    inverted = true;
                    break;
                default:
                    break;
            }
        }
        if (textBuffer.length() > 0) {
            if (nScored > 1) {
                textBuffer.append(")");
                textBuffer.insert(0, "(");
                // With more than one trick, the text is wrapped as "N [ (…)"; two tricks worth 200
                // and 50 give "2 [ (200 + 50)".
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, '[');
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, (char) ('0' + nScored));
                if (gameMode == 3) {
                    triggerPhase5();
                }
            }
            if (gameMode == 2) {
                enqueueMessage(textBuffer.toString(), 0, 800, false);
            }
            // The total is multiplied by the number of tricks before it is added to outputCount,
            // so 250 × 2 adds 500.
            totalPts *= nScored;
            outputCount += totalPts;
        }
        // Comparing with the starting value means a lone token 0 bonus of 25 still updates the
        // score text but passes nothing to addPressure.
        if (outputCount != dbgPre) {
            if (totalPts != 0 && nScored >= 1) {
                addPressure((totalPts > 1000 ? 1000 : totalPts) / 10);
            }
            if (gameMode == 2) {
                updateScoreText();
            }
        }
    }

    /** Push a bonus slot to the accumulator list. Drops the entry if the list is full. */
    public static final void addBonusSlot(int tk, int cnt) {
        for (int i = 0; i < 8; i++) {
            if (bonusSlots[i] == -1) {
                bonusSlots[i] = (short) ((tk | (cnt << 8)) & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Bonus state machine of the player car, run while none of keys 1, 2 and 3 is down.
     * Completed tricks are recorded through appendStatus.
     */
    public static final void updateBonusState(int steer, int power) {
        if (!keysDown[2] && !keysDown[1] && !keysDown[3]) {
            if (!raceActive) {
                raceActive = true;
                // angles[0] is stored at the start so the landing difference can be measured when
                // the keys are pressed again.
                endRaceTimer = angles[0];
                crashTimer = clock;
                stateKind = 2;
                sortedCount = (angles2[0] * 57) >> 12;
                speedLevel = (angles2[0] * 57) >> 12;
                clearBonusSlots();
                anchorRow = 0;
                textBuffer.setLength(0);
                trackIndex = (angles2[0] * 57) >> 12;
                turned = false;
                inverted = false;
                showSky = false;
                queueLength = 0;
            } else if (stateKind == 2 && steer == 1) {
                stateKind = 1;
                crashTimer = clock;
                speedLevel = (angles2[0] * 57) >> 12;
                anchorRow = 0;
            } else if (stateKind == 1) {
                if (steer == 1 && anchorRow >= 1 && anchorRow < 4) {
                    stateKind = 4;
                    crashTimer = clock;
                    anchorRow = 0;
                } else if (steer == 1 && anchorRow == 0 && clock - crashTimer > 2) {
                    stateKind = 3;
                    crashTimer = clock;
                    anchorRow = 0;
                } else if (anchorRow >= 4) {
                    stateKind = 2;
                    anchorRow = 0;
                }
            } else {
                if (stateKind >= 3 && stateKind <= 4 && ((angles2[0] * 57) >> 12) - speedLevel > 180) {
                    stateKind += 2;
                    anchorRow = 0;
                } else if (stateKind >= 5 && stateKind <= 6) {
                    int timeScale = (angles2[0] * 57) >> 12;
                    int threshold = turned ? 270 : 180;
                    if (timeScale - trackIndex > threshold && (timeScale % 360 <= 90 || timeScale % 360 >= 180)) {
                        appendStatus(stateKind, timeScale - speedLevel);
                        trackIndex = timeScale;
                        turned = true;
                        queueLength++;
                    }
                    if (power != 1 && steer != 1) {
                        stateKind += 4;
                    }
                } else if (stateKind >= 3 && stateKind <= 4 && anchorRow > 4 && power != 1 && steer != 1) {
                    stateKind += 4;
                } else if (stateKind >= 7 && stateKind <= 8) {
                    appendStatus(stateKind, clock - crashTimer);
                    stateKind = 2;
                    anchorRow = 0;
                    queueLength++;
                } else if (stateKind >= 9 && stateKind <= 10) {
                    sortedCount = (angles2[0] * 57) >> 12;
                    stateKind = 2;
                    anchorRow = 0;
                }
            }

            if (stateKind == 2) {
                int timeScale     = (angles2[0] * 57) >> 12;
                int threshold = turned ? 270 : 180;
                if (timeScale - trackIndex > threshold && (timeScale % 360 <= 90 || timeScale % 360 >= 180)) {
                    appendStatus(stateKind, timeScale - sortedCount);
                    trackIndex = timeScale;
                    turned = true;
                    queueLength++;
                } else if (timeScale - trackIndex < -270) {
                    stateKind = 11;
                    appendStatus(stateKind, timeScale - trackIndex);
                    trackIndex = timeScale;
                    stateKind = 2;
                }
            }

            if (steer == 0) {
                anchorRow++;
            }
        } else if (raceActive) {
            raceActive = false;
            pendingStart = true;
            // A release during states 3 to 10 sets the angle to 10000 and cancels the pending
            // start, the same rule as in updateTurnState.
            if (stateKind >= 3 && stateKind <= 10) {
                angles2[0] = 10000;
                pendingStart = false;
            }

            if (gameMode == 2 && pendingStart) {
                // In mode 2, the change in angle shifted right by 12 bits, taken as a positive
                // value, is stored as token 0, which scoreBonuses treats as a landing bonus when
                // it is over 20.
                int replayDiff = (angles[0] - endRaceTimer) >> 12;
                appendStatus(0, replayDiff < 0 ? -replayDiff : replayDiff);
            }

            stateKind = -1;
            turned = false;
        }
    }

}
