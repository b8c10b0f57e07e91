import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {

    public static int screenWidth;

    public static int frameCounter2;

    private static boolean paused;

    public static final String[] strings = new String[219];

    public static int cameraX;

    private static boolean fontsReady;

    private static boolean finished;

    private static boolean crashed;

    private static boolean maskReady;

    private static boolean initDone;

    private static boolean dirty2;

    public static int pageIndex;

    private static byte[] pixelBuffer;

    public static int cursor;

    public static int colCount;

    public static int gear;

    public static Image[] carImages;

    public static int drawDepth;

    public static int elapsed;

    private static boolean isHuman;

    private static boolean isSecondCar;

    private static boolean hasTurbo;

    public static int stiffness;

    public static int gainScale;

    public static AnimFrame[] segments;

    public static int lapIndex;

    public static int breakCount;

    public static int viewX;

    public static int baseX;

    public static int baseY;

    public static byte[] flags2;

    public static boolean[] keysDown;

    public static boolean[] achieved;

    public static int[] angles;

    public static int[] carSpeed;

    public static int[] carVelocity;

    public static int[] carAccel;

    public static int[] carMass;

    public static int[] angles2;

    public static int[] carSteer;

    public static int menuIndex;

    public static int frame;

    public boolean hasMenu;

    public static int horizon2;

    public static int[] limits;

    public static int[] forceTable;

    public static int[] gearThresholds;

    public static int[] bestTimes;

    public static StringBuffer textBuffer;

    public static byte gameMode;

    public static byte phaseIndex;

    public static byte lapNumber;

    public static byte checkpointNumber;

    public static byte raceClass;

    public static byte difficulty2;

    public static byte bitLow;

    public static byte flags4;

    public static boolean hasPrevious;

    public static int pageOffset;

    public static short[] objectX;

    public static int kindCount;

    public static Clock codec;

    public static String secondaryLabel;

    public static int outputCount;

    public static String label;

    public static int colorPrimary;

    public static int trackFlag;

    public static int aiGearIndex;

    public static int aiGearIndexB;

    public static int dragForce;

    public static int lastDrag;

    public static int lastDragB;

    public static int tempForce;

    public static int lastForce;

    public static int lastForceB;

    public static boolean endingRace;

    public static boolean busy2;

    public static int startTick;

    public static int lastSlipTime;

    public static int lastSlipTimeB;

    public static boolean showSky;

    public static boolean canAct;

    public static boolean brakeLit;

    public static int finishTick;

    public static boolean dirtyFlag;

    public static int carHalfWidth;

    public static int pendingAction;

    public static int tileLimit;

    public static int tileWrapLimit;

    public static int clipOffset;

    public static int divisor;

    public static int clock;

    public static int anchorY;

    public static String rightValue;

    public static boolean hasBest;

    public static boolean invertX;

    public static int anchorX;

    public static int minutes;

    public static int seconds;

    public static int hundredths;

    public static boolean flagX;

    public static boolean hitCheckpointB;

    public static boolean hitCheckpointC;

    public static boolean flagA;

    public static int bgIndex;

    public static int carDrawIndex;

    public static int drawFlag;

    public static boolean buttonHeld;

    public static int penaltyCount;

    public static int lapCountTotal;

    public static int accumulatedA;

    public static int columnOffset;

    public static int endRaceTimer;

    public static int crashTimer;

    public static boolean pendingStart;

    public static int pressure;

    public static int energy;

    public static byte codeA;

    public static byte savedCar;

    public static byte[] colorTableA;

    public static byte[] altColorTableB;

    public static byte codeC;

    public static byte codeE;

    public static int lineB;

    public static boolean blinkOn;

    public static boolean redrawCarB;

    public static boolean redrawHud;

    public static boolean redrawLap;

    private static String cacheKey;

    public static boolean dirtyTime;

    public static boolean dirtyScore;

    public static boolean dirtyLap;

    /**
     * Ranks the player against the opponent. Lap count is compared first, and positions only when
     * both cars are on the same lap. While hasPrevious is set the answer is always true.
     */
    public static final boolean isAhead() {
        if (!hasPrevious) {
            if (lapNumber == checkpointNumber) {
                int posA = busy2 ? angles[3] : angles[0];
                int posB = brakeLit ? angles[8] : angles[5];
                // Positions are reduced by clipOffset when a car wraps, so a raw comparison fails
                // near the end of the previous segment. When exactly one car is beyond this
                // boundary, that car counts as behind.
                int boundary = segments[lapIndex - 1].endPosition;
                if (posA > boundary && posB <= boundary) {
                    return false;
                }
                if (posB > boundary && posA <= boundary) {
                    return true;
                }
                return posA > posB;
            }
            return lapNumber > checkpointNumber;
        }
        return true;
    }

    public static final void setInput(int difficultyIn, int staminaIn) {
        difficulty2 = (byte) difficultyIn;
        bitLow = (byte) staminaIn;
        if (gameMode == 0) {
            codeA = difficulty2;
            savedCar = bitLow;
        }
    }

    /**
     * A cleared bit in flags4 means "set". Group 0 only knows bit 1 (flags4 bit 0); any other bit
     * in group 0 is always false. In other groups, bit 1 reads flags4 bit 2 and every other bit
     * reads flags4 bit 1.
     */
    public static final boolean isFlagSet(int group, int bit) {
        boolean result;
        if (group == 0) {
            result = bit == 1 ? (flags4 & 1) == 0 : false;
        } else {
            result = bit == 1
                ? (flags4 & 4) == 0
                : (flags4 & 2) == 0;
        }
        return result;
    }

    /**
     * Puts every per-race field back to its starting value, then starts the race. The steps that
     * load limits, set the clock and call startRace come last because they read the state reset
     * above them.
     */
    public static final void resetRace() {
        flagA = false;
        flagX = false;
        endingRace = false;
        colorPrimary = 0;
        trackFlag = 0;
        dirtyFlag = true;
        if (difficulty2 == 1) {
            stiffness = 70000;
            gainScale = 3000;
        } else {
            stiffness = 60000;
            gainScale = 3000;
        }
        // The HUD and lap display show only in mode 0, or in mode 1 while the button is held. They
        // never show in mode 3.
        boolean hasHud = gameMode != 3
            ? (gameMode == 0 || (gameMode == 1 && buttonHeld))
            : false;
        redrawHud = hasHud;
        redrawLap = hasHud;
        blinkOn = true;
        redrawCarB = true;
        // Shifts bind looser than + and /, so these read (pageOffset >> 1) << 13, (pageOffset / 3)
        // << 5 and (pageOffset + 10) << 13. With pageOffset 10 this gives carHalfWidth 320,
        // pendingAction 40960, tileLimit 96, tileWrapLimit 163840, clipOffset 81920 and divisor 1.
        carHalfWidth = pageOffset << 5;
        pendingAction = pageOffset >> 1 << 13;
        tileLimit = pageOffset / 3 << 5;
        tileWrapLimit = pageOffset + 10 << 13;
        clipOffset = pageOffset << 13;
        divisor = carHalfWidth / 268;
        outputCount = 0;
        updateScoreText();
        aiGearIndex = 0;
        aiGearIndexB = 0;
        clock = 0;
        invertX = false;
        anchorX = 0;
        aiGearIndex = 0;
        aiGearIndexB = 0;
        lastSlipTime = 0;
        lastSlipTimeB = 0;
        busy2 = false;
        brakeLit = false;
        dirtyLap = false;
        dragForce = 0;
        lastDrag = 0;
        lastDragB = 0;
        tempForce = 0;
        lastForce = 0;
        lastForceB = 0;
        hitCheckpointB = false;
        hitCheckpointC = false;
        // String 34 is the default right-hand value. It is replaced only when a stored record
        // exists, because -1 means there is none.
        rightValue = getString(34);
        if (gameMode == 2) {
            // Mode 2 shows the stored best score for this difficulty, stamina and phase.
            anchorY = getBest(difficulty2, bitLow, phaseIndex);
            if (anchorY != -1) {
                rightValue = String.valueOf(anchorY);
            }
        } else if (gameMode == 1) {
            // Mode 1 shows the stored race time, with its minutes, seconds and hundredths taken
            // from the packed value.
            int raceIndex = getRace(difficulty2, bitLow, phaseIndex);
            if (raceIndex != -1) {
                rightValue = formatTime(
                    blueOf(raceIndex),
                    greenOf(raceIndex),
                    redOf(raceIndex)
                );
            }
        }
        hasBest = false;
        if (gameMode == 0) {
            clearRoll();
        }
        resetCourse();
        resetPressure();
        resetEnergy();
        resetPlayerState();
        resetOpponentState();
        Car.reset();
        loadLimits(difficulty2, bitLow);
        setClock(0);
        startRace();
    }

    public static final void updateScoreText() {
        label = String.valueOf(outputCount);
        dirtyScore = true;
    }

    /**
     * Each tick counts as 8 hundredths of a second. For example, 800 ticks give 6400 hundredths,
     * which is 64 s, shown as 01, 04, 00.
     */
    public static final void setClock(int ticks) {
        int total = ticks << 3;
        hundredths = total % 100;
        seconds = total / 100;
        minutes = seconds / 60;
        seconds -= minutes * 60;
        // Modes 2 and 3 count down from 00:59.99. Once a full minute has passed, the display is
        // zeroed and the race ends. In mode 3, phase 1 advances instead if both checkpoints were
        // hit.
        if (gameMode == 2 || gameMode == 3) {
            if (minutes > 0) {
                minutes = 0;
                seconds = 0;
                hundredths = 0;
                if (gameMode == 2) {
                    endRace(true);
                }
                if (gameMode == 3) {
                    if (phaseIndex == 1 && hitCheckpointB && hitCheckpointC) {
                        triggerPhase1();
                    } else {
                        endRace(false);
                    }
                }
            } else {
                seconds = 59 - seconds;
                hundredths = 99 - hundredths;
            }
        }
        secondaryLabel = formatTime(minutes, seconds, hundredths);
        dirtyTime = true;
    }

    /**
     * Each field is zero-padded to two digits and separated by strings 53 and 54. This reuses the
     * shared textBuffer, so the caller must copy the result before calling formatTime again.
     */
    public static final String formatTime(int mins, int secs, int hunds) {
        textBuffer.setLength(0);
        if (mins < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(mins));
        textBuffer.append(getString(53));
        if (secs < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(secs));
        textBuffer.append(getString(54));
        if (hunds < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(hunds));
        return textBuffer.toString();
    }

    public static final void drawTimeDelta() {
        if (accumulatedA != -1) {
            int currentMs = minutes * 60000
                + seconds * 1000
                + hundredths;
            int delta = accumulatedA - currentMs;
            // Message 20 is used when the stored value is less than the current time, and message
            // 19 otherwise.
            int msgIndex = accumulatedA < currentMs
                ? 20
                : 19;
            int absMs = delta < 0 ? -delta : delta;
            int absSec = absMs / 1000;
            int absMin = absSec / 60;
            absSec -= absMin * 60;
            int absHun = absMs % 100;
            String text = formatTime(absMin, absSec, absHun);
            // formatTime has already returned its own String, so clearing the shared buffer here
            // does not touch the text.
            textBuffer.setLength(0);
            textBuffer.append(getString(msgIndex));
            replaceArgument(textBuffer, 0, text);
            showMessage(textBuffer.toString(), 0, 800, false);
        }
    }

    /**
     * Key 3 starts a 30-tick recovery. It stops the car, clears pressure and the player state, and
     * emits four random bursts. While the recovery runs, no driving input is read.
     */
    public static final void updateRaceStart() {
        if (!busy2 && keysDown[3]) {
            flags2[3] = 0;
            carSpeed[0] = 0;
            busy2 = true;
            colorPrimary = 0;
            if (pressure > 0) {
                showMessage(getString(32), 0, 800, false);
            }
            resetPressure();
            resetPlayerState();
            if (gameMode == 2) {
                pendingStart = false;
            }
            startTick = clock;
            // Each burst gets an x of 100 to 259, a t of 30000 to 59999 and a size of 20 to 49.
            for (int i = 0; i < 4; i++) {
                int rx = 100 + randomMod(160);
                int rt = 30000 + randomMod(30000);
                int rs = 20 + randomMod(30);
                Car.addBurst(0, rx, rt, rs);
            }
        }

        if (!busy2) {
            updateDriving();
            if (pendingStart && keysDown[2] && keysDown[1]) {
                handleLanding();
                pendingStart = false;
            }
        } else {
            // The indicator switches off after 25 ticks and driving resumes after 30 ticks, so the
            // indicator drops out shortly before control returns.
            if (clock - startTick > 30) {
                busy2 = false;
                blinkOn = true;
                lastForce = 0;
                lastDrag = 0;
                resetSliceA();
            } else if (clock - startTick > 25) {
                blinkOn = false;
            }
        }
    }

    public static final void updateRacePlayer() {
        if (!busy2 && keysDown[3]) {
            flags2[3] = 0;
            carSpeed[0] = 0;
            busy2 = true;
            resetPressure();
            startTick = clock;
            for (int i = 0; i < 4; i++) {
                int rx = 100 + randomMod(160);
                int rt = 30000 + randomMod(30000);
                int rs = 20 + randomMod(30);
                Car.addBurst(0, rx, rt, rs);
            }
        }

        if (!busy2) {
            int throttle = -1;
            int aiSteer;
            if (!keysDown[1]) {
                if (!keysDown[2]) {
                    // (a * 57) >> 12 turns the internal angle into degrees, so 4096 units come to
                    // about 57 degrees. The % 360 keeps whole turns out, but the sign stays.
                    int ang = (angles2[0] * 57) >> 12;
                    ang %= 360;
                    int tiltSign = (ang > 90 || ang < 0) ? 1 : -1;
                    // Near level, the tilt correction is flipped when steering is already strong
                    // (above 12000) in the same direction, so it does not push further.
                    if (ang < 30 || ang > 290) {
                        int steer = carSteer[0];
                        int absSteer = steer < 0 ? -steer : steer;
                        if (absSteer > 12000
                            && signum(tiltSign) == signum(carSteer[0])) {
                            tiltSign *= -1;
                        }
                    }
                    aiSteer = tiltSign;
                } else {
                    aiSteer = carSpeed[0] < 1000 ? 0 : 1;
                }
                throttle = 0;
            } else {
                aiSteer = carSpeed[0] < 1000 ? 0 : 1;
            }
            // Gear changes use hysteresis. The index goes up past the threshold of the current
            // gear and down only at or below the threshold of the previous gear, staying within 0
            // to 3. Only one step happens per call.
            if (aiGearIndex < 3 && carSpeed[0] > gearThresholds[aiGearIndex]) {
                aiGearIndex++;
            } else if (aiGearIndex > 0
                && carSpeed[0] <= gearThresholds[aiGearIndex - 1]) {
                aiGearIndex--;
            }
            updateDirection(true, aiSteer);
            moveCar(0, 1, 2, throttle, aiSteer, 0, 0, aiGearIndex);
        } else {
            if (clock - startTick > 30) {
                tempForce = 0;
                busy2 = false;
                blinkOn = true;
                resetSliceA();
            } else if (clock - startTick > 25) {
                blinkOn = false;
            }
        }
    }

    public static final void updateDriving() {
        boolean brake = isReadyA(false);
        boolean accel = isReadyB(false);
        // With both or neither of the two inputs held, the value is 0.
        int steerRaw = (accel ? 1 : 0) - (brake ? 1 : 0);
        int margin = scaleToRange(pressure);
        int gearDelta = (isRightPressed(false) ? 1 : 0) - (isLeftPressed(false) ? 1 : 0);
        applyInput(steerRaw, gearDelta);
        if (gameMode == 3 && gearDelta != 0) {
            hitCheckpointB = gearDelta == -1 ? true : hitCheckpointB;
            hitCheckpointC = gearDelta == 1 ? true : hitCheckpointC;
        }
        if (gameMode == 1) {
            recordInput(steerRaw, gearDelta);
        }
        int steerUsed = steerRaw;
        // With no input the car still drives forward with a value of 1.
        if (steerRaw == 0) {
            steerUsed = 1;
        }
        // Above limits[0] plus the pressure-based margin, forward drive is cut to 0 while braking
        // stays allowed.
        if (carSpeed[0] > limits[0] + margin) {
            steerUsed = steerUsed > 0 ? 0 : steerUsed;
        }
        if (aiGearIndex < 3 && carSpeed[0] > gearThresholds[aiGearIndex]) {
            aiGearIndex++;
        } else if (aiGearIndex > 0
            && carSpeed[0] <= gearThresholds[aiGearIndex - 1]) {
            aiGearIndex--;
        }
        updateDirection(true, gearDelta);
        moveCar(0, 1, 2, steerUsed, gearDelta, pressure, margin, aiGearIndex);
    }

    public static final void markIdle() {
        if (keysDown[1] && keysDown[2]) {
            int speed = carSpeed[0] < 0 ? -carSpeed[0] : carSpeed[0];
            int accel = carVelocity[0] < 0 ? -carVelocity[0] : carVelocity[0];
            if (speed < 5000 && accel < 5000) {
                achieved[0] = true;
                achieved[1] = true;
                achieved[2] = true;
                achieved[4] = true;
            }
        }
    }

    /**
     * The opponent gets the same 30-tick recovery as the player. It can end early once the player
     * is ahead and the view no longer overlaps.
     */
    public static final void updateSecondCar() {
        if (!brakeLit && keysDown[8]) {
            flags2[8] = 0;
            carSpeed[5] = 0;
            brakeLit = true;
            resetEnergy();
            finishTick = clock;
        }

        if (!brakeLit) {
            updateAi();
        } else {
            if ((isAhead() && !overlapsView())
                || clock - finishTick > 30) {
                brakeLit = false;
                redrawHud = true;
                lastForceB = 0;
                lastDragB = 0;
                resetSliceB();
            } else if (clock - finishTick > 25) {
                redrawHud = false;
            }
        }
    }

    public static final void updateAi() {
        int driveAi = 0;
        int steerAi = 0;
        // The AI speed cap grows with energy, just as the player's cap grows with pressure.
        int margin = scaleToRange(energy);
        boolean idle = !keysDown[5];
        if (idle) {
            int ang = (angles2[5] * 57) >> 12;
            // When idle, the AI steers back toward level once tilted more than 15 degrees either
            // way, and it counts idle calls in anchorX for updateRefuel.
            if (ang < -15 || ang > 15) {
                steerAi = ang < 0 ? 1 : -1;
            }
            anchorX++;
        } else {
            driveAi = shouldBrake();
        }
        if (!idle) {
            anchorX = 0;
            if (!keysDown[7]) {
                steerAi = -1;
            } else if (!keysDown[6]) {
                steerAi = 1;
            }
        }
        if (carSpeed[5] > menuIndex + margin) {
            driveAi = driveAi > 0 ? 0 : driveAi;
        }
        // At steep tilt the AI stops driving. Past 80 degrees with key 6 down and key 7 up it
        // reverses.
        if ((angles2[5] * 57) >> 12 > 75 && !keysDown[7]) {
            driveAi = 0;
        }
        if ((angles2[5] * 57) >> 12 > 80 && keysDown[6] && !keysDown[7]) {
            driveAi = -1;
        }
        if (aiGearIndexB < 3
            && carSpeed[5] > gearThresholds[aiGearIndexB]) {
            aiGearIndexB++;
        } else if (aiGearIndexB > 0
            && carSpeed[5] <= gearThresholds[aiGearIndexB - 1]) {
            aiGearIndexB--;
        }
        updateDirection(false, steerAi);
        moveCar(5, 6, 7, driveAi, steerAi, energy, margin, aiGearIndexB);
    }

    /**
     * Applies one frame of drive and steering to a car. Car 0 uses the player fields and car 5
     * uses the opponent's "B" fields; accelPart and brakePart index the car's wheel entries.
     */
    public static final void moveCar(
        int car,
        int accelPart,
        int brakePart,
        int drive,
        int steer,
        int pressureIn,
        int marginIn,
        int gearIdx
    ) {
        int dirChanged = signum(drive) != signum(carSpeed[car]) ? 1 : 0;
        int cell = getCellIndex(pressureIn);
        int angle = (angles2[car] * 57) >> 12;
        angle %= 360;
        if (keysDown[accelPart]) {
            int force;
            if (dirChanged == 0 && drive <= 0) {
                force = forceTable[gearIdx] + cell;
            } else {
                force = forceTable[gearIdx] + cell;
            }
            force *= drive;
            if (force == 0
                && carSpeed[car] < limits[0] + marginIn
                && carSpeed[car] > 100) {
                force -= 3;
            }
            // Negative drive waits 2 ticks from its first frame with no force. At speed 20000 or
            // below it uses the fixed force from forceTable[3]. Above that, the force ramps with
            // the elapsed ticks, capped by forceTable[0]. Any non-negative drive clears the timer.
            if (signum(drive) < 0) {
                int lastSlip = car == 0 ? lastSlipTime : lastSlipTimeB;
                // A stored time of 0 means "not started", so the first negative frame records the
                // current clock.
                if (lastSlip == 0) {
                    lastSlip = clock;
                }
                if (clock - lastSlip < 2) {
                    force = 0;
                } else if (carSpeed[car] <= 20000) {
                    if (gameMode == 3 && carSpeed[car] <= 15000) {
                        triggerPhase0();
                    }
                    force = drive * forceTable[3];
                } else {
                    int cum = drive * (clock - lastSlip);
                    force = cum;
                    force = minOf(force, forceTable[0]);
                }
                if (car == 0) {
                    lastSlipTime = lastSlip;
                } else {
                    lastSlipTimeB = lastSlip;
                }
            } else {
                if (car == 0) {
                    lastSlipTime = 0;
                } else {
                    lastSlipTimeB = 0;
                }
            }
            carSpeed[accelPart] += carMass[accelPart] * force;
            carVelocity[accelPart] -= carAccel[accelPart] * force;
            if (drive > 0) {
                Car.addTrail(car, accelPart);
            }
            if (difficulty2 == 0) {
                // Drag applies only past 65 degrees (difficulty 0) or 75 degrees, or at negative
                // angles. It is 1/20 or 1/25 of speed.
                dragForce = (angle < 0 || angle > 65) ? carSpeed[car] / 20 : 0;
            } else {
                dragForce = (angle < 0 || angle > 75) ? carSpeed[car] / 25 : 0;
            }
            if (car == 0) {
                // When drag would rise by more than 2000 over the last frame, it is set to 2000
                // for that frame.
                dragForce = dragForce - lastDrag > 2000 ? 2000 : dragForce;
                lastDrag = dragForce;
            } else {
                dragForce = dragForce - lastDragB > 2000 ? 2000 : dragForce;
                lastDragB = dragForce;
            }
            if (!keysDown[brakePart]) {
                if (carSteer[car] > 0 && angle >= 0) {
                    carSteer[car] = minOf(carSteer[car], horizon2 + dragForce);
                } else if (carSteer[car] < 0 && angle < 0) {
                    carSteer[car] = maxOf(carSteer[car], -horizon2 - dragForce);
                }
            }
            if ((angle < 60
                && carVelocity[brakePart] - carVelocity[accelPart] > 25000)
                || (!keysDown[brakePart]
                    && carSpeed[accelPart] - carSpeed[brakePart] > 55000)) {
                carVelocity[brakePart] -= (
                    carAccel[accelPart] < 0
                        ? -carAccel[accelPart]
                        : carAccel[accelPart]
                ) * force;
            }
        }

        if (keysDown[brakePart]) {
            if (dirChanged != 0) {
                int force = drive * (forceTable[gearIdx] + cell);
                if (signum(drive) < 0 && carSpeed[car] <= 20000) {
                    force = drive * forceTable[3];
                }
                carSpeed[brakePart] += carMass[brakePart] * force;
                carVelocity[brakePart] -= carAccel[brakePart] * force;
            }
            // Each frame, steering may move at most 2000 from the last stored value, within a
            // limit of ±15000.
            tempForce = car == 0 ? lastForce : lastForceB;
            if (difficulty2 != 0 && signum(carSteer[car]) < 0) {
                carSteer[car] = carSteer[car] - tempForce < -2000
                    ? tempForce - 2000
                    : carSteer[car];
                carSteer[car] = maxOf(-15000, carSteer[car]);
                tempForce = carSteer[car];
            }
            if (car == 0) {
                lastForce = tempForce;
            } else {
                lastForceB = tempForce;
            }
        } else {
            if (steer == 0
                && carVelocity[brakePart] < carVelocity[accelPart]
                && carVelocity[brakePart] - carVelocity[accelPart] > -8000) {
                carVelocity[brakePart] += carAccel[accelPart];
            }
            // The one-time steering kick fires once per race for each car, on the first negative
            // drive past 45 degrees; resetRace clears showSky and canAct are not cleared there.
            if (signum(drive) < 0 && (!showSky || !canAct)) {
                if (car == 0 && !showSky && angle > 45) {
                    showSky = true;
                    carSteer[car] -= horizon2 * 5;
                } else if (car == 5 && !canAct && angle > 45) {
                    canAct = true;
                    carSteer[car] -= horizon2 * 5;
                }
            }
        }

        if (!keysDown[brakePart]) {
            tempForce = car == 0 ? lastForce : lastForceB;
            if (signum(carSteer[car]) >= 0) {
                int sign = signum(carSteer[car]) >= 0 ? 1 : -1;
                carSteer[car] = carSteer[car] - tempForce > 2000
                    ? tempForce + 2000
                    : carSteer[car];
                carSteer[car] = sign * minOf(15000, carSteer[car] < 0 ? -carSteer[car] : carSteer[car]);
                tempForce = carSteer[car];
            }
            if (car == 0) {
                lastForce = tempForce;
            } else {
                lastForceB = tempForce;
            }
        } else if (keysDown[accelPart]) {
            tempForce = 0;
            if (car == 0) {
                lastForce = tempForce;
            } else {
                lastForceB = tempForce;
            }
        }

        if (steer != 0) {
            carSteer[car] += steer * horizon2;
        }
        // Speed never stays negative after a frame.
        if (carSpeed[car] < 0) {
            carSpeed[car] = 0;
        }

        // lineB paces the effects: drive exhaust on odd values, idle exhaust when lineB % 6 == 3,
        // and high-speed bursts every 5th value above 55000.
        if (drive > 0 && (lineB & 1) == 1) {
            Car.addExhaust(
                car,
                10 + pressureIn / 10,
                20000 + 100 * pressureIn,
                pressureIn
            );
        }
        if (drive <= 0 && lineB % 6 == 3) {
            Car.addExhaust(car, 4, 15000, -1);
        }
        if (lineB % 5 == 0 && carSpeed[car] > 55000) {
            Car.addBurst(accelPart, randomMod(180), carSpeed[car] >> 1, 4);
        }
    }

    public static final void updateScene() {
        codec.update();
        blinkOn = true;
    }

    public static final void renderScene() {
        codec.render();
    }

    public static final void releaseScene() {
        codec.release();
    }

    /**
     * Once the opponent passes tileWrapLimit, all of its positions move back by clipOffset
     * together so their spacing is kept.
     */
    public static final void wrapPositions() {
        if (angles[8] > tileWrapLimit) {
            angles[5] -= clipOffset;
            angles[7] -= clipOffset;
            angles[6] -= clipOffset;
            angles[8] -= clipOffset;
            angles[9] -= clipOffset;
            commitB();
        }
    }

    public static final void wrapLeadPositions() {
        int lead = angles[3];
        // The forward shift of objects happens once per wrap, gated by dirtyFlag, after the lead
        // passes pendingAction. It stops at the first object at or beyond tileLimit, so objectX
        // must be in ascending order.
        if (dirtyFlag && lead > pendingAction) {
            int k = 0;
            while (k < kindCount && objectX[k] < tileLimit) {
                objectX[k] += carHalfWidth;
                k++;
            }
            dirtyFlag = false;
        }

        // The player's positions move back by clipOffset together. Objects past carHalfWidth shift
        // back to match, and dirtyFlag re-arms the forward shift.
        if (lead > tileWrapLimit) {
            angles[0] -= clipOffset;
            angles[2] -= clipOffset;
            angles[1] -= clipOffset;
            angles[3] -= clipOffset;
            angles[4] -= clipOffset;
            commitA();
            Car.wrapCount++;
            dirtyFlag = true;
            if (gameMode == 3
                && hitCheckpointB && hitCheckpointC) {
                triggerPhase1();
            }
            int k = 0;
            while (k < kindCount && objectX[k] > carHalfWidth) {
                objectX[k] -= carHalfWidth;
                k++;
            }
        }
    }

    /**
     * Runs only once per race because endingRace latches. keepPrevious records whether the race
     * counts as finished, and it chooses the fixed camera or the automatic one.
     */
    public static final void endRace(boolean keepPrevious) {
        if (!endingRace) {
            resetPressure();
            resetPlayerState();
            resetEnergy();
            if (gameMode == 1) {
                resetOpponentState();
                redrawHud = false;
            }
            redrawCarB = false;
            hasPrevious = keepPrevious;
            setGameState(66);
            endingRace = true;

            if (gameMode == 2) {
                // A score at or above the phase's required value unlocks the next phase, up to
                // phase 6.
                if (phaseIndex < 6 && isSoundOn(phaseIndex + 1)
                    && outputCount >= readValueB(phaseIndex)) {
                    turnSoundOn(phaseIndex + 1);
                }
                if (!hasMode()
                    && isBestSlot(difficulty2, bitLow, phaseIndex, outputCount)) {
                    setBest(difficulty2, bitLow, phaseIndex, outputCount);
                    hasBest = true;
                }
            } else if (gameMode == 0 && isEnabled(phaseIndex)) {
                enable(phaseIndex);
            } else if (gameMode == 1 && keepPrevious) {
                if (hasTrialUnlock()) {
                    unlockTrial();
                }
                if (!hasMode()
                    && isBetter(
                        difficulty2,
                        bitLow,
                        phaseIndex,
                        minutes,
                        seconds,
                        hundredths
                    )) {
                    saveBestTime(
                        difficulty2,
                        bitLow,
                        phaseIndex,
                        minutes,
                        seconds,
                        hundredths
                    );
                    hasBest = true;
                }
            } else if (gameMode == 3 && keepPrevious) {
                setFlagA(phaseIndex);
            }

            if (hasPrevious) {
                setCameraFixed();
            } else {
                setCameraAuto();
            }
        }
    }

    public static final void updateMaxSpeed() {
        // For example, codeE 2 and codeC 3 give 40 + 30 + 12 = 82.
        frame = 40 + codeE * 3 * 5 + (codeC << 2);
    }

    public static final int shouldBrake() {
        int brake = 0;
        int span = frame;
        // When the AI is behind and out of view, the span is halved, with a floor of 30.
        if (!overlapsView() && !isAhead()) {
            span -= span >> 1;
        }
        if (span < 30) {
            span = 30;
        }
        // For a span of 82, the threshold is 400 / 82 = 4, so most frames brake. Past 55 degrees
        // of tilt the AI always returns 1.
        if (randomMod(span) > 400 / span
            || ((angles2[5] * 57) >> 12) % 360 >= 55) {
            brake = 1;
        }
        return brake;
    }

    public static final void updateRefuel() {
        // Energy is added only after more than 10 idle AI calls while the player leads out of
        // view. The count resets after each refill.
        if (!overlapsView() && anchorX > 10 && isAhead()) {
            addEnergy(frame / 10);
            anchorX = 0;
        }
    }
}
