import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static AppTHQMXTV instance;
    public static int status;
    public static int tick;
    public static int phase;
    public static DataInputStream dataInput;
    public static int width;
    public static int height;
    public static int scrollX;
    public static int scrollY;
    public static int timer;
    public static Image[] images;
    public static int screenId;
    private static int[] lookupTable;
    public static final int CAMERA_LEAD_MAX;
    public static final int CAMERA_LEAD_RATE;
    public static int suspensionStiffness;
    public static int suspensionDamping;
    public static int gravity;
    public static int[] sineTable;
    public static TrackMarker[] markers;
    public static int markerCount;
    public static int[] terrainX;
    public static int[] terrainY;
    public static int terrainPointCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLead;
    public static int lastTargetY;
    public static int previousCameraX;
    public static int previousCameraLead;
    public static int normalX;
    public static int normalY;
    public static byte[] bodyType;
    public static int[] bodyParent;
    public static int[] bodyRadius;
    public static int[] bodyMass;
    public static boolean[] bodyContact;
    public static boolean[] bodyFrozen;
    public static int[] bodyX;
    public static int[] bodyY;
    public static int[] bodyOffsetX;
    public static int[] bodyOffsetY;
    public static int[] bodyVelX;
    public static int[] bodyVelY;
    public static int[] contactNormalX;
    public static int[] contactNormalY;
    public static int[] bodyAngle;
    public static int[] bodyAngularVel;
    public static boolean markerCollectionEnabled;
    public static boolean active;
    public static byte stage;
    public static short[] levelData;
    public static boolean[] levelFlags;
    public static byte[] levelBytes;

    public static final boolean updateMenuSelection() {
        if (getItemCount() == 0) {
            return false;
        }
        int current;
        int selection = current = getSelection();
        switch (screenId) {
            case 3:
            case 7:
            case 15:
            case 21:
            case 31:
            case 46:
            case 47:
            case 57:
            case 73:
            case 81:
            case 89:
                // Only these screens move the selection onto a selectable item. Other screens keep
                // the selection unchanged and return false.
                selection = nextSelectableItem(getSelection(), getItemCount(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            setSelection(selection);
            return true;
        }
        return false;
    }

    public static final void drawStyled(int style, Graphics graphics, int x, int y, int width, int height, int color) {
        switch (style) {
            case 1:
                instance.drawPlainBox(graphics, x, y, width, height, color);
                return;
            case 2:
                instance.drawRoundBox(graphics, x, y, width, height, color);
                return;
            case 3:
                instance.drawShadowBox(graphics, x, y, width, height, color);
                return;
            case 4:
                instance.drawGradientBox(graphics, x, y, width, height, color);
                return;
            default:
                return;
        }
    }

    public static final boolean isRestricted() {
        return false;
    }

    /**
     * Gravity and the sine table must be set up before any body is added or stepped, because the
     * rotation code reads sineTable. The terrain arrays hold at most 380 points and there are 10
     * marker slots.
     */
    public static final void initPhysics() {
        gravity = 94208;
        sineTable = new int[128];
        // Quarter sine wave built by incremental rotation in 24-bit fixed point
        long sinValue = 0L;
        long cosValue = 16777216L;
        long correction = 1263L;
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            long previousCos = cosValue;
            sineTable[i] = (int) (sinValue >> 8);
            cosValue -= (correction * cosValue >> 24) + (step * sinValue >> 24);
            sinValue += (step * previousCos >> 24) - (correction * sinValue >> 24);
        }
        terrainX = new int[380];
        terrainY = new int[380];
        markers = new TrackMarker[10];
        for (int i = 0; i < 10; i++) {
            markers[i] = new TrackMarker();
        }
    }

    // Fixed-point (12 bit) dot product
    public static final int fixedDot(int ax, int ay, int bx, int by) {
        // The long intermediate keeps the products from overflowing before the 12-bit shift.
        return (int) ((long) ax * bx + (long) ay * by >> 12);
    }

    public static final int dotDiv(int ax, int ay, int bx, int by, int divisor) {
        return (int) (((long) ax * bx + (long) ay * by) / divisor);
    }

    /**
     * A divisor of zero throws ArithmeticException.
     */
    public static final int mulDiv(int value, int multiplier, int divisor) {
        return (int) ((long) value * multiplier / divisor);
    }

    // Sine over 512 angle units, built from the quarter-wave table
    public static final int sin(int angle) {
        int index;
        if ((index = angle & 0x1ff) < 128) {
            return sineTable[index];
        }
        if (index < 256) {
            return sineTable[255 - index];
        }
        if (index < 384) {
            return -sineTable[index - 256];
        }
        return -sineTable[511 - index];
    }

    public static final void resetCamera() {
        cameraLead = CAMERA_LEAD_MAX;
        cameraX = 176 << 12 >> 4;
        cameraY = markers[0].y;
        lastTargetY = 0;
        previousCameraLead = CAMERA_LEAD_MAX;
    }

    public static final void updateCamera(int targetX, int targetY) {
        // Zero acts as "no previous target". A real target at y = 0 therefore resets the delta for
        // that frame.
        if (lastTargetY == 0) {
            lastTargetY = targetY;
        }
        int deltaY = targetY - lastTargetY;
        // The lead shrinks as the target rises and grows as it falls, at CAMERA_LEAD_RATE/256 of
        // the movement.
        cameraLead -= deltaY * CAMERA_LEAD_RATE >> 8;
        // Large vertical jumps adjust the lead by a further 1500 in the direction given by its
        // sign.
        if (deltaY < -4500 || deltaY > 5000) {
            cameraLead -= sign(cameraLead) * 1500;
        }
        // A lead outside 0..CAMERA_LEAD_MAX is pulled back by 800 per call, unless it grew by 3000
        // or more since the last call.
        if (cameraLead - previousCameraLead < 3000 && (cameraLead > CAMERA_LEAD_MAX || cameraLead < 0)) {
            cameraLead -= sign(cameraLead) * 800;
        }
        previousCameraX = cameraX;
        cameraX = targetX;
        cameraY = targetY + cameraLead;
        lastTargetY = targetY;
        previousCameraLead = cameraLead;
    }

    public static final void followFirstBody() {
        // The camera leads the first body by an eighth of its x speed and never goes left of
        // 45232.
        updateCamera(max(bodyX[0] + (bodyVelX[0] >> 3), 45232), bodyY[0]);
    }

    public static final void clearTrack() {
        markerCount = 0;
        terrainPointCount = 0;
    }

    // Expands the control points (x values first, then y values) into a smooth terrain curve
    public static final void buildTerrain(int count, short[] points) {
        terrainPointCount = 0;
        for (int i = 0; i < count - 1; i++) {
            if (points[i] != points[i + 1] || points[count + i] != points[count + i + 1]) {
                terrainPointCount += 6;
            }
        }
        int out = 0;
        for (int i = 0; i < count - 1; i++) {
            // The outer neighbours are clamped to the first and last control point, so the curve
            // ends use repeated endpoints as tangents.
            int x0 = points[max(0, i - 1)] << 12 >> 4;
            int y0 = (316 - points[max(count + 0, count + i - 1)]) << 12 >> 4;
            int x1 = points[i] << 12 >> 4;
            int y1 = (316 - points[count + i]) << 12 >> 4;
            int x2 = points[i + 1] << 12 >> 4;
            int y2 = (316 - points[count + i + 1]) << 12 >> 4;
            int x3 = points[min(count - 1, i + 2)] << 12 >> 4;
            int y3 = (316 - points[min(count + count - 1, count + i + 2)]) << 12 >> 4;
            if (x1 != x2 || y1 != y2) {
                for (int step = 0; step < 6; step++) {
                    terrainX[out] = hermite(x0, x1, x2, x3, fraction(step, 6));
                    terrainY[out] = hermite(y0, y1, y2, y3, fraction(step, 6));
                    out++;
                }
            }
        }
    }

    /**
     * There is no bound check, so markerCount must stay below 10. All three states start equal, so
     * resets return to the type. Coordinates get the same flip and scale as the terrain.
     */
    public static final int addMarker(int type, int x, int y) {
        TrackMarker marker;
        (marker = markers[markerCount]).primaryState = type;
        marker.secondaryState = type;
        marker.initialState = type;
        marker.x = x << 12 >> 4;
        marker.y = (316 - y) << 12 >> 4;
        return markerCount++;
    }

    public static final void resetPrimaryStates() {
        for (int i = 0; i < markerCount; i++) {
            markers[i].primaryState = markers[i].initialState;
        }
    }

    public static final void resetSecondaryStates() {
        for (int i = 0; i < markerCount; i++) {
            markers[i].secondaryState = markers[i].initialState;
        }
    }

    // Catmull-Rom style Hermite interpolation between p1 and p2, t in 12-bit fixed point
    public static final int hermite(int p0, int p1, int p2, int p3, int t) {
        // The tangents are half the neighbour differences (Catmull-Rom), and the four terms are
        // the standard Hermite basis with 4096 = 1.0.
        int tangent1 = p2 - p0 >> 1;
        int tangent2 = p3 - p1 >> 1;
        int t2 = fixedMul(t, t);
        int t3 = fixedMul(t, t2);
        return fixedMul(p1, (t3 << 1) - 3 * t2 + 4096) + fixedMul(tangent1, t3 - (t2 << 1) + t) + fixedMul(p2, 3 * t2 - (t3 << 1))
                + fixedMul(tangent2, t3 - t2);
    }

    /**
     * This is a binary search over markers sorted by ascending x, and it needs at least two
     * markers. When x is outside the range, it returns the last probed index instead of failing.
     */
    public static final int findMarker(int x) {
        int low = 0;
        int high = markerCount - 2;
        int next = markerCount >> 1;
        int index;
        do {
            index = next;
            if (markers[index].x <= x) {
                if (markers[index + 1].x >= x) {
                    return index;
                }
                next = index + high + 1 >> 1;
                low = index;
            } else {
                next = index + low >> 1;
                high = index;
            }
        } while (next != index);
        return index;
    }

    public static final void collectMarkers(int x, int range, int body) {
        int index = findMarker(x - range);
        boolean primary = isPrimaryBody(body);
        TrackMarker marker;
        do {
            marker = markers[index++];
            // A marker is taken at most once per body kind. -1 marks it as taken for primary or
            // secondary bodies separately, and resetPrimaryStates or resetSecondaryStates restore
            // it.
            if ((!primary || marker.primaryState != -1) && (primary || marker.secondaryState != -1) && marker.x < x
                    && touchesMarker(marker, primary)) {
                if (primary) {
                    marker.primaryState = -1;
                } else {
                    marker.secondaryState = -1;
                }
            }
        } while (marker.x < x + range && index < markerCount);
    }

    /**
     * This has the same search as findMarker, but it returns -1 when x is not inside any segment.
     * terrainX must be ascending.
     */
    public static final int findTerrainSegment(int x) {
        int low = 0;
        int high = terrainPointCount - 2;
        int next = terrainPointCount >> 1;
        int index;
        do {
            index = next;
            if (terrainX[index] <= x) {
                if (terrainX[index + 1] >= x) {
                    return index;
                }
                next = index + high + 1 >> 1;
                low = index;
            } else {
                next = index + low >> 1;
                high = index;
            }
        } while (next != index);
        return -1;
    }

    public static final int terrainHeightAt(int x, int segment) {
        if (segment == -1) {
            return terrainY[terrainPointCount - 1];
        }
        int t = fixedDiv(x - terrainX[segment], terrainX[segment + 1] - terrainX[segment]);
        // This is linear interpolation: (y0*(4096 - t) + y1*t) >> 12. For example, t = 2048 gives
        // the midpoint height.
        return fixedDot(terrainY[segment], terrainY[segment + 1], 4096 - t, t);
    }

    public static final void computeTerrainNormal(int segment) {
        if (segment == -1) {
            normalX = 0;
            normalY = 4096;
            return;
        }
        // (-dy, dx) is the left perpendicular of the segment, which points up for left-to-right
        // terrain. It is then scaled to unit length.
        normalX = terrainY[segment] - terrainY[segment + 1];
        normalY = terrainX[segment + 1] - terrainX[segment];
        int length = fixedSqrt(fixedDot(normalX, normalY, normalX, normalY));
        normalX = fixedDiv(normalX, length);
        normalY = fixedDiv(normalY, length);
    }

    // Bitwise integer square root of a 12-bit fixed-point value
    public static final int fixedSqrt(int value) {
        long remainder = (long) value << 12;
        long root = 0L;
        for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        return (int) root;
    }

    /**
     * Only the type is cleared. Type 0 marks a free slot, which stepBodies skips, and the other
     * arrays keep stale values until addBody.
     */
    public static final void clearBodies() {
        for (int i = 0; i < 10; i++) {
            bodyType[i] = 0;
        }
    }

    /**
     * A parent must be added before its children, since the child's start position is read from
     * the parent's position and angle. A parent of -1 makes the offset an absolute position.
     */
    public static final void addBody(int type, int parent, int mass, int radius, int offsetX, int offsetY, int index) {
        bodyType[index] = (byte) type;
        bodyParent[index] = parent;
        bodyRadius[index] = radius;
        bodyMass[index] = mass;
        bodyContact[index] = false;
        bodyFrozen[index] = false;
        if (parent != -1) {
            bodyOffsetX[index] = offsetX;
            bodyOffsetY[index] = offsetY;
            // Place the body at its offset in the parent's rotated frame
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            bodyX[index] = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * offsetX >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * offsetY >> 16);
            bodyY[index] = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * offsetY >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * offsetX >> 16);
        } else {
            bodyX[index] = offsetX;
            bodyY[index] = offsetY;
        }
        bodyVelX[index] = 0;
        bodyVelY[index] = 0;
        bodyAngle[index] = 0;
        bodyAngularVel[index] = 0;
    }

    public static final void stepBodies(int dt) {
        for (int i = 0; i < 10; i++) {
            if (bodyType[i] != 0 && !bodyFrozen[i]) {
                stepBody(dt, i);
            }
        }
    }

    public static final void stepBody(int dt, int index) {
        int radius = bodyRadius[index];
        byte type = bodyType[index];
        int parent = bodyParent[index];
        int x;
        int y;
        int velX;
        int velY;
        int angle;
        if (type == 2) {
            // Rigidly attached to the parent: position and velocity follow it
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            x = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
            y = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
            // Rigid-body point velocity is the parent velocity plus angular velocity crossed with
            // the offset (-w*dy, w*dx).
            velX = bodyVelX[parent] - fixedMul(y - bodyY[parent], bodyAngularVel[parent]);
            velY = bodyVelY[parent] + fixedMul(x - bodyX[parent], bodyAngularVel[parent]);
            angle = 0;
        } else {
            velX = bodyVelX[index];
            velY = bodyVelY[index] - fixedMul(gravity, dt);
            x = bodyX[index] + fixedMul(velX, dt);
            y = bodyY[index] + fixedMul(velY, dt);
            angle = bodyAngle[index] + fixedMul(bodyAngularVel[index], dt);
        }
        bodyContact[index] = false;
        int contactX = 0;
        int contactY = 4096;
        // If x lies outside the terrain, the segment is -1. The height then falls back to the last
        // terrain point, and the normal points straight up.
        int segment = findTerrainSegment(x);
        int groundY;
        if ((groundY = terrainHeightAt(x, segment)) > y - radius) {
            computeTerrainNormal(segment);
            contactX = normalX;
            // Contact is only handled when the normal has an upward component. Steeper or
            // overhanging normals leave the body passing through.
            if ((contactY = normalY) > 0) {
                // Push out of the ground along the normal and cancel the approaching speed
                int normalSpeed = fixedDot(velX, velY, contactX, contactY);
                // This turns the vertical overlap into a distance along the normal. Because
                // nx*nx/ny + ny equals 1/ny for a unit normal, depth is overlap * ny.
                int depth = fixedDiv(groundY - y + radius, mulDiv(contactX, contactX, contactY) + contactY);
                x += fixedMul(contactX, depth);
                y += fixedMul(contactY, depth);
                // Only an approaching speed (negative along the normal) is removed, so a body
                // already moving away keeps its velocity and does not count as touching.
                if (normalSpeed < 0) {
                    int impulseX = fixedMul(normalSpeed, contactX);
                    int impulseY = fixedMul(normalSpeed, contactY);
                    velX -= impulseX;
                    velY -= impulseY;
                    bodyContact[index] = true;
                    contactNormalX[index] = contactX;
                    contactNormalY[index] = contactY;
                }
            }
        }
        if (type == 3) {
            // Suspension: slides along the parent's axis, spring and damper act on both bodies
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            int axisX = -(int) ((long) sin(parentAngle * 5825 >> 12) * 4096 >> 16);
            int axisY = (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
            int anchorY = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
            // Suspension travel is limited to 0..2*radius along the parent's axis, measured from
            // the anchor.
            int extension = clamp(fixedDot(x - anchorX, y - anchorY, axisX, axisY), 0, bodyRadius[index] << 1);
            int jointX = anchorX + fixedMul(axisX, extension);
            int jointY = anchorY + fixedMul(axisY, extension);
            int anchorVelX = bodyVelX[parent] - fixedMul(anchorY - bodyY[parent], bodyAngularVel[parent]);
            int anchorVelY = bodyVelY[parent] + fixedMul(anchorX - bodyX[parent], bodyAngularVel[parent]);
            int axialSpeed = fixedDot(velX - anchorVelX, velY - anchorVelY, axisX, axisY);
            // The spring force is extension*stiffness plus damping times axial speed, projected
            // onto the axis. fixedDot is used here as a two-term multiply-add, not a geometric dot
            // product.
            int springX = fixedDot(extension, axisX, axisX * suspensionStiffness, axialSpeed * suspensionDamping);
            int springY = fixedDot(extension, axisY, axisY * suspensionStiffness, axialSpeed * suspensionDamping);
            int slideVelX = anchorVelX + fixedMul(axisX, axialSpeed);
            int slideVelY = anchorVelY + fixedMul(axisY, axialSpeed);
            // The force on the parent includes the correction that snapped the wheel back onto the
            // joint, scaled by the wheel mass over dt. A dt of zero would divide by zero.
            int forceX = springX + mulDiv(velX - slideVelX + fixedDiv(x - jointX, dt), bodyMass[index], dt);
            int forceY = springY + mulDiv(velY - slideVelY + fixedDiv(y - jointY, dt), bodyMass[index], dt);
            x = jointX;
            y = jointY;
            velX = slideVelX - mulDiv(springX, dt, bodyMass[parent]);
            velY = slideVelY - mulDiv(springY, dt, bodyMass[parent]);
            int impulseX = fixedMul(forceX, dt);
            int impulseY = fixedMul(forceY, dt);
            bodyVelX[parent] += fixedDiv(impulseX, bodyMass[parent]);
            bodyVelY[parent] += fixedDiv(impulseY, bodyMass[parent]);
            // Angular impulse is the cross product of the lever arm from the parent centre with
            // the impulse, divided by parent mass.
            bodyAngularVel[parent] += dotDiv(impulseX, impulseY, bodyY[parent] - y, x - bodyX[parent], bodyMass[parent]);
        } else if (type == 2) {
            if (bodyContact[index]) {
                // Transfer the ground reaction of an attached point to its parent
                int parentAngle = bodyAngle[parent] * 57 >> 12;
                int anchorX = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                        - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
                int anchorY = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                        + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
                int penetration;
                // For an attached point in contact, this is a penalty spring with gain 50000 along
                // the contact normal plus 2000 times the point velocity as damping, and it is
                // applied back to the parent.
                int pushNormalX = fixedMul(penetration = fixedDot((anchorX - x) * 50000,
                        (anchorY - y) * 50000, contactX, contactY), contactX);
                int pushX = pushNormalX + (bodyVelX[parent] - fixedMul(y - bodyY[parent], bodyAngularVel[parent])) * 2000;
                int pushNormalY = fixedMul(penetration, contactY);
                int pushY = pushNormalY + (bodyVelY[parent] + fixedMul(x - bodyX[parent], bodyAngularVel[parent])) * 2000;
                int impulseX = fixedMul(pushX, dt);
                int impulseY = fixedMul(pushY, dt);
                bodyVelX[parent] -= fixedDiv(impulseX, bodyMass[parent]);
                bodyVelY[parent] -= fixedDiv(impulseY, bodyMass[parent]);
                bodyAngularVel[parent] -= dotDiv(impulseX, impulseY, bodyY[parent] - y, x - bodyX[parent], bodyMass[parent]);
            }
        } else if (bodyContact[index]) {
            // Ground friction
            int frictionX = velX * 2000;
            int frictionY = velY * 2000;
            velX -= mulDiv(frictionX, dt, bodyMass[index]);
            velY -= mulDiv(frictionY, dt, bodyMass[index]);
        }
        // Contact propagates to the parent. Bodies are stepped in index order and each step first
        // clears its own flag, so this only survives for a parent with a lower index than the
        // child.
        if (bodyContact[index] && parent != -1) {
            bodyContact[parent] = true;
        }
        // Every step scales velocity by 4055/4096, about 1% damping.
        bodyVelX[index] = fixedMul(velX, 4055);
        bodyVelY[index] = fixedMul(velY, 4055);
        bodyX[index] = x;
        bodyY[index] = y;
        bodyAngle[index] = angle;
        // Only type 4 bodies collect markers, and only while markerCollectionEnabled is set.
        if (type == 4 && markerCollectionEnabled) {
            collectMarkers(x, radius, index);
        }
    }

    public static final void resetWorld() {
        resetCamera();
        clearTrack();
        clearBodies();
    }

    public static final void stepWorld(int dt) {
        stepBodies(dt);
    }
}
