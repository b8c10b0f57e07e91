import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static int frameDelay = 80;
    public static Display display;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int eventCount;
    public static int frameCounter;
    private static final int[] tempBuffer = new int[16];
    public static int cameraX;
    public static int cameraY;
    public static int playerDepth;
    public static byte[][] spriteSheet;
    public static int scrollX;
    public static int scrollY;
    public static int frameTime;
    public static volatile int gameState;
    public static int currentSlot;
    public static int contentHeight;
    public static final int MAX_DIST;
    public static final int MAX_LEVEL;
    public static AnimFrame[] segments;
    public static int lapIndex;
    public static int[] currentTick;
    public static int viewX;
    public static int viewY;
    public static int lastViewX;
    public static int[] costs;
    public static int[] unlockLevels;
    public static int[] depths;
    public static int[] angles2;
    public static byte mode;
    public static byte checkpointNumber;
    public static byte shield;
    public static short[] pointData;
    public static byte[] labelIndices;
    public static int pageOffset;
    public static byte[] kinds;
    public static short[] objectX;
    public static short[] objectY;
    public static int kindCount;
    public static int colorPrimary;
    public static int trackFlag;
    public static boolean busy2;
    public static boolean showSky;
    public static boolean brakeLit;
    public static int carHalfWidth;
    public static int clock;
    public static int pressure;
    public static int energy;
    public static int dayNight;
    public static int energyStart;
    public static int hillOffset;
    public static int energyTimeout;
    public static byte[] slotMap;
    public static int bonusCount;
    public static int colorA;
    public static int trackWidthPx;
    public static int lastSegmentX;
    public static boolean blinkOn;
    public static boolean battleOver;
    public static int carX;
    public static int byteCount;
    public static int bestTime;
    public static int cloudX;
    public static int bannerTimer;
    public static int hillStep;
    public static int bandHeight;
    public static int rowH;
    public static int theme;
    public static int roadColor;
    public static int skyColorTop;
    public static int skyColorBottom;
    public static int bannerOffset;
    public static int shiftB;

    /**
     * Draws the particle burst of an effect.
     */
    public static final void drawSparks2(Car car) {
        Graphics gfx = graphics;
        int density = car.particleCount;

        int radius = 8;
        boolean cold = car.heat > 0;
        if (cold) {
            radius = 5 + car.heat / 20;
        }

        int angle = car.angle;
        // Reseeding with the angle before the loop makes the Car.random draws below depend on the
        // angle, so the burst layout does not change from frame to frame unless the angle does.
        Car.seedRandom(angle);

        // Progress of the effect in 1/1024 units. For example, age 5 of lifetime 10 gives 512. The
        // lifetime must be nonzero.
        int scale = (car.getAge() << 10) / car.getLifetime();

        int originX = unlockLevels[car.bodyIndex];
        int originY = depths[car.bodyIndex];

        // offset by radius 5
        int orbitCos = sinScaled(angle, 1024);
        // The +90 gives the quarter-turn partner of the first value, so the pair forms a direction
        // vector scaled by 1024.
        int orbitSin = -sinScaled(angle + 90, 1024);
        int xDrif3 = 5 * orbitCos;
        int yDrif3 = 5 * orbitSin;
        int offsetX = originX + xDrif3;
        int offsetY = originY + yDrif3;

        for (int i = 0; i < density; i++) {
            int distance = 5000 + Car.random(car.spread);
            int div = 512 + Car.random(512);

            // The shift by 10 removes the 1024 scale of the direction vector.
            int x2 = distance * orbitCos >> 10;
            int y2 = distance * orbitSin >> 10;

            // Particles travel outward in proportion to progress. At scale 512 they are halfway to
            // their full distance.
            int x3 = x2 * scale >> 10;
            int y3 = y2 * scale >> 10;

            int maxDrift = 256;
            int drift = -maxDrift + Car.random(2 * maxDrift);
            if (cold) {
                drift >>= 1;
            }

            // The drift is applied perpendicular to the travel direction, which is (-y, x).
            int driftX = (-y3 >> 10) * drift;
            int driftY = (x3 >> 10) * drift;

            int realX = offsetX + x3 + driftX;
            int realY = offsetY + y3 + driftY;

            // Each particle lives only while progress is below its random threshold of 512 to
            // 1023. After that it is skipped.
            if (scale < div) {
                // Here div is rescaled to progress relative to that threshold, in 1/1024 units.
                div = (scale << 10) / div;
                if (div < 1024) {
                    int spriteRadius = div * radius >> 10;

                    int r = radius >> 1;
                    if (spriteRadius > r - 1) {
                        spriteRadius = radius - 1 - spriteRadius;
                    }

                    // With div below 1024 this index is 0 to 2, since 3 * 1023 >> 10 = 2. Both
                    // palettes need at least 3 entries.
                    int paletteIndex = 3 * div >> 10;
                    int color = cold ? Palette.heatColors[paletteIndex] : Palette.dustColors[paletteIndex];
                    gfx.setColor(color);

                    // World to screen transform used throughout: offset from the view, add a fixed
                    // bias, then divide by 256 (<<4 >>12). A world x equal to viewX lands at 45056
                    // * 16 >> 12 = 176. Screen y grows as world y falls.
                    fillCircle(gfx, realX - viewX + 45056 << 4 >> 12, 40448 + viewY - realY << 4 >> 12, spriteRadius);
                }
            }
        }
    }

    /**
     * Fills a rough circle made of three rectangles.
     */
    public static final void fillCircle(Graphics g, int cx, int cy, int r) {
        // Half width of the inner square is about 0.7 of the radius. For example, r = 10 gives 10
        // * 180 >> 8 = 7.
        int rPerp = r * 180 >> 8;
        // One tall rectangle plus two side strips form a plus-shaped outline. Radii of 0 or 1 fall
        // back to a single r-by-r square.
        if (r > 1) {
            fillRect(g, cx - rPerp, cy - r, rPerp << 1, r << 1);
            fillRect(g, cx - r, cy - rPerp, r - rPerp, (rPerp << 1));
            fillRect(g, cx + rPerp, cy - rPerp, r - rPerp, (rPerp << 1));
        } else {
            fillRect(g, cx - r, cy - r, r, r);
        }
    }

    public static final void initLayout(boolean canvasInit) {
        bannerTimer = -1;
        // lapIndex must be at least 1. The last reached segment supplies the starting position.
        int currentY = segments[lapIndex - 1].x << 4;
        lastSegmentX = currentY >> 12;

        // Each track column is 32 pixels wide, so the whole track is pageOffset * 32 pixels.
        trackWidthPx = pageOffset << 5;
        rowH = 104 + theme;
        // Themes other than 0 to 2 leave bandHeight and hillStep at their previous values.
        switch (theme) {
            case 0:
                bandHeight = 118;
                hillStep = 176;
                break;
            case 1:
                bandHeight = 132;
                hillStep = 176;
                break;
            case 2:
                bandHeight = 124;
                hillStep = 176;
                break;
        }

        // The car is respawned only on a fresh layout in modes 0 and 1, not when the canvas is
        // being set up.
        if (!canvasInit && (mode == 0 || mode == 1)) {
            Car.spawnAt(segments[lapIndex - 1].x, segments[lapIndex - 1].y);
        }
    }

    public static final void drawScene() {
        startFrame(309260714300L);
        drawBackdrop();

        // bonusCount and colorA are the screen scroll of world origin (0, 80896), negated. Objects
        // and road subtract them to get screen positions.
        bonusCount = -(0 - viewX + 45056 << 4 >> 12);
        colorA = -(40448 + viewY - 80896 << 4 >> 12);

        byteCount = unlockLevels[0] - viewX + 45056 << 4 >> 12;

        if (mode != 2) {
            carX = unlockLevels[5] - viewX + 45056 << 4 >> 12;
        }

        drawObjects(false);
        if (mode == 0 || mode == 1) {
            drawCursor(false);
        }

        Car.render();

        drawRoad();

        if (mode != 2 && battleOver) {
            drawVehicle(5, 6, 7, 9, 8, brakeLit, energy > 0);
        }

        // While the music count is 41, the player vehicle blinks, toggling every 200 ticks.
        if (getMusicCount() == 41) {
            blinkOn = ((getTick() / 200) & 0x01) == 0;
        }

        if (blinkOn) {
            drawVehicle(0, 1, 2, 4, 3, busy2, pressure > 0);
        }

        drawObjects(true);

        if (mode != 2) {
            drawCursor(true);
        }

        endFrame();
    }

    /**
     * Draws the flag on its pole at the last segment.
     */
    public static final void drawCursor(boolean midlet2) {
        graphics.setColor(5588036);
        AnimFrame cursor = segments[lapIndex - 1];

        int x = cursor.x - viewX + 45056 << 4 >> 12;
        int cursorY = cursor.y;
        int y = 40448 + viewY - cursorY << 4 >> 12;

        int cursorX = 32;

        int xShift = midlet2 ? -cursorX : cursorX;
        int yShift = midlet2 ? 0 : -(cursorX >> 1);

        int frameSize = cursorX << 1;
        int barLength = frameSize >> 1;

        drawFrame(graphics, 100, x + xShift, y - barLength + (yShift >> 1));

        drawLine(graphics, x + xShift, y + (frameSize >> 1) + yShift, x + xShift, y - barLength + (yShift >> 1));
        drawLine(graphics, x + xShift - 1, y + (frameSize >> 1) + yShift, x + xShift - 1, y - barLength + (yShift >> 1));
    }

    public static final void drawObjects(boolean bonusColor) {
        Graphics gfx = graphics;

        for (int i = 0; i < kindCount; i++) {
            // Two passes are made: false draws unflagged objects before the car and road, true
            // draws flagged ones on top.
            if (bonusColor == isFlagged(i)) continue;

            int x = objectX[i] - bonusCount;
            int y = objectY[i] - colorA;

            int objectSize = 64;

            // Objects are culled with a 64-pixel margin so sprites that extend past their anchor
            // are still drawn near the edges.
            boolean inXBounds = x + objectSize >= 0 && x - objectSize <= screenWidth;
            if (!inXBounds) continue;

            boolean inYBounds = y + objectSize >= 0 && y - objectSize <= screenHeight;
            if (!inYBounds) continue;

            // Kinds 0 to 2 are single sprites. Each theme owns a block of 4 sprite indices.
            if (kinds[i] < 3) {
                drawFrame(gfx, 85 + kinds[i] + (theme << 2), x, y);
            } else {
                int side = getLevelB(i);

                // Side 2 gives an upright pole, side 0 a pole leaning 32 pixels left, and any
                // other side a lean to the right.
                int xBranchSign = side == 2?
                        0:
                        (side == 0)? - 32 : 32;

                gfx.setColor(5588036);
                drawLine(gfx, x, y, x + xBranchSign, y - objectSize);
                drawLine(gfx, x - 1, y, x + xBranchSign - 1, y - objectSize);

                drawFrame(gfx, 88 + (theme << 2), x, y);
                drawFrameFlags(gfx, 97 + getLevelA(i), x + xBranchSign, y - objectSize, side);
            }
        }
    }

    public static final boolean overlapsView() {
        int viewLt = byteCount - screenWidth;
        int viewRt = byteCount + screenWidth;

        int carLt = carX - carHalfWidth;
        int carRt = carX + carHalfWidth;

        // The car counts as visible if its center or either edge lies within one screen width of
        // byteCount.
        boolean carInside = carX > viewLt && carX < viewRt;
        boolean leftInside = carLt > viewLt && carLt < viewRt;
        boolean rightInside = carRt > viewLt && carRt < viewRt;
        if (carInside || leftInside || rightInside) return true;

        return false;
    }

    public static final void drawVehicle(int carIndex, int bodyIndex, int rear, int rl, int rr, boolean showSparks, boolean chargeShield) {
        Graphics gfx = graphics;

        int dx = 0;

        // outside mode 2 the second car is drawn only near the view, shifted when far from the first one
        if (mode != 2) {
            boolean viewable = carIndex == 5 && overlapsView();
            if (!viewable && carIndex == 5) return;
            if (viewable) {
                // If the second car is more than 1024 pixels from the first, it is pulled half its
                // width toward it.
                if ((carX > byteCount && carX - byteCount > 1024)
                        || (carX < byteCount && byteCount - carX > 1024)) {
                    dx = carX > byteCount ? -carHalfWidth : carHalfWidth;
                }
            }
        }

        int rearX = (unlockLevels[carIndex] - viewX + 45056 << 4 >> 12) + dx;
        int rearY = 40448 + viewY - depths[carIndex] << 4 >> 12;
        // body angle as one of 32 rotation frames
        int a1 = (57 * angles2[carIndex] >> 12 << 5) / 360 & 0x0000001f;

        if (shield == 1) {
            drawFrameFlags(graphics, getWheelSprite(carIndex), rearX, rearY, a1);
        }

        int chassisX = (unlockLevels[bodyIndex] - viewX + 45056 << 4 >> 12) + dx;
        int chassisY = 40448 + viewY - depths[bodyIndex] << 4 >> 12;

        // rotation frame taken from the horizontal position
        int wheelFrame = Math.abs(unlockLevels[bodyIndex]) >> 11;

        int spriteIdx2 = getBodySprite(carIndex) ;

        drawFrameFlags(gfx, spriteIdx2, chassisX, chassisY, wheelFrame);

        if (shield == 0) {
            gfx.setColor(getTint(carIndex));

            // joints
            drawLine(gfx, chassisX, chassisY, rearX, rearY);
            drawLine(gfx, chassisX + 1, chassisY, rearX + 1, rearY);
        }

        int frontX = (unlockLevels[rear] - viewX + 45056 << 4 >> 12) + dx;
        int frontY = 40448 + viewY - depths[rear] << 4 >> 12;

        drawFrameFlags(gfx, spriteIdx2, frontX, frontY, wheelFrame);

        // point on body rl, rotated by its angle from a zero offset
        int rlAngle = 57 * angles2[rl] >> 12;
        // With zero offsets the rotation terms vanish and the point equals body rl's position.
        // Setting the offsets would move it around the body.
        int rlOffsetX = 0;
        int rlOffsetY = 0;
        int rlWorldX = unlockLevels[rl] + (int) ((long) sinLookup((rlAngle + 90) * 5825 >> 12) * rlOffsetX >> 16)
                - (int) ((long) sinLookup(rlAngle * 5825 >> 12) * rlOffsetY >> 16);
        int rlWorldY = depths[rl] + (int) ((long) sinLookup((rlAngle + 90) * 5825 >> 12) * rlOffsetY >> 16)
                + (int) ((long) sinLookup(rlAngle * 5825 >> 12) * rlOffsetX >> 16);
        int rlX = (rlWorldX - viewX + 45056 << 4 >> 12) + dx;
        int rlY = 40448 + viewY - rlWorldY << 4 >> 12;

        if (shield == 0) {
            drawLine(gfx, frontX, frontY, rlX, rlY);
            drawLine(gfx, frontX + 1, frontY, rlX + 1, rlY);
        }

        if (shield == 0) {
            drawFrameFlags(graphics, getWheelSprite(carIndex), rearX, rearY, a1);
        }

        int palette = carIndex == 0 ? colorPrimary : trackFlag;

        if (!showSparks) {
            drawFrameFlags(graphics, getCarSprite(carIndex, palette), rlX, rlY, a1);
        } else {
            // same rotation for body rr
            int rrAngle = 57 * angles2[rr] >> 12;
            int rrOffsetX = 0;
            int rrOffsetY = 0;
            int rrWorldX = unlockLevels[rr] + (int) ((long) sinLookup((rrAngle + 90) * 5825 >> 12) * rrOffsetX >> 16)
                    - (int) ((long) sinLookup(rrAngle * 5825 >> 12) * rrOffsetY >> 16);
            int rrWorldY = depths[rr] + (int) ((long) sinLookup((rrAngle + 90) * 5825 >> 12) * rrOffsetY >> 16)
                    + (int) ((long) sinLookup(rrAngle * 5825 >> 12) * rrOffsetX >> 16);
            int rrX = (rrWorldX - viewX + 45056 << 4 >> 12) + dx;
            int rrY = 40448 + viewY - rrWorldY << 4 >> 12;

            drawFrameFlags(graphics, getCarSprite(carIndex, palette), rrX, rrY, a1);
        }

        // The banner countdown takes priority over the shield icon. Its frame is the remaining
        // timer value, and it is reduced by one per draw.
        if (carIndex == 0 && bannerTimer > -1) {
            drawFrameFlags(gfx, 65, rearX, rearY - 64, bannerTimer);
            bannerTimer--;
        } else {
            if (chargeShield) {
                int frame = 65;
                if (mode == 1 && carIndex == 5) {
                    frame = 66;
                }

                drawFrame(gfx, frame, rearX, rearY - 64);
            }
        }
    }

    /**
     * Gets the sprite index drawn at the rider point.
     */
    public static final int getCarSprite(int carIndex, int palette) {
        return carIndex != 0?
                mode == 1?
                        33 + palette:
                        21 + (bannerOffset * 3) + palette:
                14 + palette;
    }

    /**
     * Gets the color of the joint lines.
     */
    public static final int getTint(int carIndex) {
        return carIndex == 0 || mode != 1?
                0:
                11184810;
    }

    /**
     * Gets the sprite index drawn at both wheel points.
     */
    public static final int getBodySprite(int carIndex) {
        return carIndex == 0 || mode != 1?
                shield == 1?
                        48:
                        40:
                shield == 1?
                        49:
                        41;
    }

    /**
     * Gets the sprite index drawn at the main body point.
     */
    public static final int getWheelSprite(int carIndex) {
        return carIndex == 0 || mode != 1?
                carIndex != 0 && mode == 0?
                        shield == 1?
                                51 + shiftB:
                                43 + shiftB:
                        shield == 1?
                                50:
                                42:
                shield == 1?
                        55:
                        47;
    }

    public static final void drawBackdrop() {
        drawSky(false);
        drawHills(false);
        drawGround(false);
    }

    public static final void drawGround(boolean noScroll) {
        Graphics gfx = graphics;

        int horizon = screenHeight >> 1;

        horizon += depths[0] >> 13;
        gfx.setColor(Palette.groundColors[theme]);
        fillRect(gfx,
                0, horizon + (bandHeight >> 1),
                screenWidth, screenHeight - (horizon + (bandHeight >> 1)));

        if (noScroll) return;

        // No scrolling happens on the first frame (clock 0). Camera moves smaller than 400 units
        // are ignored so the backdrop does not jitter.
        int dx = clock == 0? 0: viewX - lastViewX;
        boolean scroll = Math.abs(dx) >= 400;
        if (!scroll) dx = 0;

        // A jump back of more than half the track length (pageOffset << 13 world units, which is
        // trackWidthPx * 256) is a wrap to the start, so the track length is added back.
        if (dx < -(pageOffset << 13) >> 1) {
            dx += pageOffset << 13;
        }

        // The ground layer moves at twice the camera delta.
        cloudX -= dx << 1;
        // cloudX is kept within (-hillStep, 0] pixels so the tiles always start at or before the
        // left edge.
        if (cloudX >> 12 <= -hillStep) cloudX += hillStep << 12;
        if (cloudX > 0) cloudX -= hillStep << 12;

        int px = cloudX >> 12;
        // Two extra tiles cover the partial tiles at both ends.
        int count = 2 + screenWidth / hillStep;
        for (int i = 0; i < count; i++) {
            drawFrame(gfx, rowH, px, horizon);
            px += hillStep;
        }
    }

    public static final void drawSky(boolean noScroll) {
        Graphics gfx = graphics;

        int top;
        int h;
        if (theme != 2) {
            top = screenHeight >> 2;
            h = screenHeight >> 2;
            if (noScroll) {
                h = screenHeight - top;
            }

            gfx.setColor(skyColorTop);
            fillRect(gfx, 0, 0, screenWidth, top);
        } else {
            top = 0;
            h = screenHeight >> 2;
            if (noScroll) {
                h = screenHeight - top;
            }

            gfx.setColor(skyColorBottom);
            fillRect(gfx, 0, h, screenWidth, (screenHeight >> 1) - h);
        }

        int y = top;
        int paddingLt = 0;

        // gradient from the top sky color to the bottom one in 4-pixel bands
        for (int yAccum = 0; yAccum < h; yAccum += 4) {
            // Blend factor 0 to 255. For example, h = 60 and yAccum = 30 give 128, the midpoint
            // color.
            int yFactor = (yAccum << 8) / h;

            gfx.setColor(blendColor(skyColorTop, skyColorBottom, yFactor));
            fillRect(gfx, paddingLt, y, screenWidth, 4);
            y += 4;
        }
    }

    /**
     * Draws the hills in the game.
     *
     * @param noScroll whether the fill below the hills reaches the bottom of the screen
     */
    public static final void drawHills(boolean noScroll) {
        Graphics gfx = graphics;

        int y = 0;
        int imageWidth = 0;
        int imageHeight = 0;

        int HILL_BASE = 101;
        int imgIndex = HILL_BASE + theme;

        if (isDisabled()) {
            y = screenHeight >> 3;
        } else {
            y = screenHeight / 3 - screenHeight / 12;
        }

        switch (theme) {
            case 0:
                imageWidth = 320 + 32;
                imageHeight = 50 + 40;
                break;
            case 1:
                imageWidth = 368 + 40;
                imageHeight = 72 + 6;
                break;
            case 2:
                imageWidth = 320 + 32;
                imageHeight = 72 + 6;
                break;
        }

        int dx = clock == 0? 0: viewX - lastViewX;
        boolean scroll = Math.abs(dx) >= 400;
        if (!scroll) dx = 0;

        if (dx < -(pageOffset << 13) >> 1) {
            dx += pageOffset << 13;
        }

        // Hills move at a quarter of the camera delta, which gives the parallax effect.
        int dist = dx >> 2;
        bestTime -= dist;
        // bestTime is wrapped into (-imageWidth, 0] pixels, the same as cloudX for the ground.
        if (bestTime >> 12 <= -imageWidth) bestTime += imageWidth << 12;
        if (bestTime > 0) bestTime -= imageWidth << 12;

        // draw
        int px = bestTime >> 12;
        int count = (screenWidth - 1) / imageWidth + 2;
        for (int i = 0; i < count; i++) {
            drawFrame(gfx, imgIndex, px, y);
            px += imageWidth;
        }

        int naturePalette = Palette.hillColors[theme];

        gfx.setColor(naturePalette);
        if (!noScroll) {
            fillRect(gfx, 0, y + imageHeight,
                    screenWidth, screenHeight - (screenHeight / 3) - (y + imageHeight));
        } else {
            fillRect(gfx, 0, y + imageHeight, screenWidth, screenHeight - (y + imageHeight));
        }
    }

    public static final void drawRoad() {
        int firstX = bonusCount >> 5;
        int columns = firstX + 12;
        int seg = getRace(columns, pageOffset - 1);

        drawRoadSurface(firstX, seg, 0);
        drawRoadDecor(firstX, seg, 0);
        // near the end of the track, the start is drawn again after it
        if (seg == pageOffset - 1 && seg - firstX < 12) {
            // Number of columns still needed to fill 12 past firstX after the track end.
            int seg1 = 12 - (seg - firstX);
            drawRoadSurface(0, seg1, trackWidthPx);
            drawRoadDecor(0, seg1, trackWidthPx);
        }
    }

    public static final void drawRoadSurface(int segStart, int segEnd, int dx) {
        Graphics gfx = graphics;

        int x = segStart * 32 - bonusCount + dx;
        int h;

        gfx.setColor(roadColor);
        for (int i = segStart; i <= segEnd; i++) {
            int type = labelIndices[i];
            int y2 = pointData[i] - colorA;
            // Columns whose top is at or below 316 are off screen and are skipped, but x still
            // advances.
            if (y2 >= 316) {
                x += 32;
                continue;
            }

            // Types 4 and 9 start the fill 32 pixels lower, types 5 and 10 start it 48 pixels
            // lower.
            if (type == 4 || type == 9) {
                y2 += 32;
            } else if (type == 5 || type == 10) {
                y2 += 32 + 16;
            }

            h = (316 - (y2 - 32));
            fillRect(gfx, x, y2 + 32, 32, h);
            x += 32;
        }
    }

    public static final void drawRoadDecor(int segStart, int segEnd, int dx) {
        Graphics gfx = graphics;

        int x = segStart * 32 - bonusCount + dx;
        int xOff = -6;

        for (int i = segStart; i <= segEnd; i++) {
            int type = labelIndices[i];
            int y = pointData[i] - colorA;
            // Types above 5 reuse the sprite of type minus 5, drawn with flag 1.
            drawFrameFlags(gfx, getDecorSprite(type), x + xOff, y, type > 5?  1 : 0);
            x += 32;
        }
    }

    public static final int getDecorSprite(int type) {
        // For example, type 7 maps to 2, giving sprite 67 + 6 * theme + 2. Each theme owns 6
        // indices.
        int typeIndex = type > 5? type - 5: type;

        int base = 67;
        int index = base + (theme * 6) + typeIndex;
        return index;
    }

    public static final void wipeLeft(int color1, int color2) {
        Graphics gfx = graphics;

        gfx.setColor(color2);
        for (int i = 0; i < screenHeight; i++) {
            // Row i starts at x = i and ends i pixels earlier, so the filled area has a diagonal
            // edge.
            drawHLine(gfx, 0 + i, 0 + i, screenWidth - 1 - i);
        }

        gfx.setColor(color1);

        // The inner pass is inset by one pixel, leaving a color2 border around the color1 fill.
        for (int i = 1; i < screenHeight - 1; i++) {
            drawHLine(gfx, 1 + i, 0 + i, (screenWidth - 1 - 1) - i);
        }
    }

    public static final void moveCursor(int color1, int color2) {
        Graphics gfx = graphics;

        gfx.setColor(color2);
        for (int i = 0; i < screenHeight; i++) {
            // This is the same as wipeLeft, but the rows are mirrored vertically, so the diagonal
            // runs the other way.
            drawHLine(gfx, 0 + i, (screenHeight - 1) - i, (screenWidth - 1) - i);
        }

        gfx.setColor(color1);

        for (int i = 1; i < screenHeight - 1; i++) {
            drawHLine(gfx, 1 + i, (screenHeight - 1) - i, ((screenWidth - 1) - 1) - i);
        }
    }

    public static final void clearToWhite() {
        Graphics gfx = graphics;
        gfx.setColor(16777215);
        for (int i = 0; i < screenHeight; i++) {
            drawHLine(gfx, 0 + i, 0 + i, (screenWidth - 1) - i);
        }
    }
}
