import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public static int activeIndex = -1;
    public static int frameCount;
    public static int[] cameraOffset = {0, 0, 0, 0};
    public static int[] cameraTarget = {0, 0, 0, 0};
    private static int blockWidth = 1;
    private static int blockHeight = 2;
    private static int isoWidth = 8;
    private static int isoHeight = 16;
    public static int[] keyCodes2 = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    private static byte levelLimit = 31;
    private static short[][] characterFrames = {{509, 508, 510, 515}, {509, 508, 510, 515}, {282, 281, 283, 288}, {49, 48, 50, 51},
            {450, 449, 451, 452}, {450, 449, 451, 452}, {486, 485, 487, 492}};
    private static int bestDx = 0;
    private static int bestDy = 0;
    private static int bestSide = 0;
    private static short[] tileMap;
    private static short mapWidth;
    private static short objectCount;
    public static short currentRoom;
    private static short playerRoom;
    // per room: first enemy, first object and first wall index
    private static short[][] roomOffsets;
    // four coordinates per wall segment
    private static short[] walls;
    private static int health;
    private static int maxHealth;
    // displayed score digits, scaled by 1000 while rolling
    private static short[] scoreDigits;
    private static byte rollingDigit;
    private static short rollSpeed;
    private static short score;
    private static byte hitCount;
    private static int resultX1;
    private static int resultY1;
    private static int resultX2;
    private static int resultY2;
    private static int contactFlag;
    private static byte[] drawTypes;
    private static short[] drawLeft;
    private static short[] drawRight;
    private static short[] drawTop;
    private static short[] drawBottom;
    private static short[] drawIds;
    private static short[] drawOrder;
    private static short drawCount;
    // five values per label: timer, x, y, value, kind
    private static short[] labels;
    private static short playerSize;
    private static short[] playerX;
    private static short[] playerY;
    private static short[] playerHealth;
    private static byte[] playerMaxHealth;
    private static byte[] playerStates;
    private static byte partnerIndex;
    private static short ignoredEnemy;
    private static short[] objectX;
    private static short[] objectY;
    private static byte[] objectStates;
    private static short objectSize;
    private static short[] enemyX;
    private static short[] enemyY;
    private static short[] enemyTypes;
    private static byte[] enemyStates;
    private static Animator firstAnimator;
    private static int effectLeft;
    private static int effectTop;
    private static int effectRight;
    private static int effectBottom;
    private static Animator secondAnimator;

    private static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        // Parallel or collinear segments give a zero denominator and count as not crossing, even
        // when they overlap.
        if ((denominator = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return false;
        }
        // s and t give where the crossing lies along each segment, in 1/256 steps, so the range
        // 0..256 inclusive accepts hits at either end point. For example, a crossing at the
        // midpoint of the first segment gives s = 128. The shift applies to the whole sum, because
        // << binds looser than +.
        int s = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denominator;
        int t = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denominator;
        if (0 <= s && s <= 256 && 0 <= t && t <= 256) {
            return true;
        }
        return false;
    }

    private static void updateScoreRoll(int elapsed) {
        int shown = 0;
        int factor = 1;
        for (int digit = 0; digit < scoreDigits.length; digit++) {
            // Index 0 is the units digit, and only the integer part of each rolling digit counts.
            shown += scoreDigits[digit] / 1000 * factor;
            factor *= 10;
        }
        int difference;
        // Once caught up, both values reset, so the next gain starts at the units with base speed
        // 5.
        if ((difference = score - shown) == 0) {
            rollingDigit = 0;
            rollSpeed = 0;
            return;
        }
        int before = scoreDigits[rollingDigit] / 1000;
        int step;
        // The step is in thousandths of a digit and is capped at one whole digit per call. For
        // example, rollSpeed 15 and elapsed 40 give (20 * 40) >> 1 = 400, so the digit turns over
        // on every third call.
        if ((step = (rollSpeed + 5) * elapsed >> 1) > 1000) {
            step = 1000;
        }
        scoreDigits[rollingDigit] += step;
        if (scoreDigits[rollingDigit] >= 10000) {
            scoreDigits[rollingDigit] -= 10000;
        }
        int after = scoreDigits[rollingDigit] / 1000;
        // A wrap from 9 to 0 carries, so the next call rolls the next higher digit once.
        if (before == 9 && after == 0) {
            scoreDigits[rollingDigit] = (short) (after * 1000);
            rollingDigit++;
            return;
        }
        // Any other whole-number change snaps the digit to its integer value and restarts from the
        // units, so the display counts up like an odometer.
        if (before != after) {
            scoreDigits[rollingDigit] = (short) (after * 1000);
            rollingDigit = 0;
        }
    }

    private static void setRewardLabel(int kind, short x, short y) {
        // A slot is free once its timer, the first of its five values, is at or below zero. With
        // none free, the reward label is dropped. The kind flag 0 selects reward text in
        // drawLabels.
        for (int slot = 0; slot < labels.length / 5; slot++) {
            if (labels[slot * 5] <= 0) {
                labels[slot * 5] = 1000;
                labels[slot * 5 + 1] = x;
                labels[slot * 5 + 2] = y;
                labels[slot * 5 + 3] = (short) kind;
                labels[slot * 5 + 4] = 0;
                return;
            }
        }
    }

    private static void setScoreLabel(short delta, short x, short y) {
        int slot = 0;
        // With every slot busy the label is dropped, but the score still changes.
        while (slot < labels.length / 5) {
            if (labels[slot * 5] > 0) {
                slot++;
                continue;
            }
            labels[slot * 5] = 1000;
            labels[slot * 5 + 1] = x;
            labels[slot * 5 + 2] = y;
            labels[slot * 5 + 3] = delta;
            labels[slot * 5 + 4] = 1;
            break;
        }
        // The score never goes below zero, while the label above still shows the unclamped delta.
        if (score + delta < 0) {
            delta = (short) -score;
        }
        score += delta;
        if (delta > 0) {
            // The roll speed follows the largest pending gain, so big rewards roll faster and
            // smaller gains keep the current speed.
            if (rollSpeed < delta) {
                rollSpeed = delta;
                return;
            }
        } else if (delta < 0) {
            // a loss is shown at once, without rolling
            short remaining = score;
            int digit = 0;
            // Digits are written from the units up. A score of zero skips this loop, and the loop
            // below then clears every digit.
            while (remaining != 0) {
                int value = remaining % 10;
                scoreDigits[digit] = (short) (value * 1000);
                remaining /= 10;
                digit++;
            }
            for (int rest = digit; rest < scoreDigits.length; rest++) {
                scoreDigits[rest] = 0;
            }
        }
    }

    private static void setUnitHealth(int index, short amount) {
        // Only the upper bound is clamped, so negative amounts can take health to or below zero.
        playerHealth[index] += amount;
        if (playerHealth[index] > playerMaxHealth[index]) {
            playerHealth[index] = (short) playerMaxHealth[index];
        }
    }

    private static void projectIso(int x, int y) {
        // This maps world to screen in 1/512 fixed point: screen x = (24x - 12y) / 512 and screen
        // y = (6x + 12y) / 512. For example, (512, 0) maps to (24, 6) and (0, 512) maps to (-12,
        // 12). The shift rounds toward negative infinity.
        resultX1 = x * 24 + y * -12 >> 9;
        resultY1 = y * 12 + x * 6 >> 9;
    }

    private static boolean moveCamera(int x, int y) {
        // Slots 2 and 3 keep the previous values of slots 0 and 1.
        cameraTarget[2] = cameraTarget[0];
        cameraTarget[3] = cameraTarget[1];
        cameraTarget[0] = x;
        cameraTarget[1] = y;
        projectIso(x, y);
        int screenX = resultX1;
        int screenY = resultY1;
        cameraOffset[2] = cameraOffset[0];
        cameraOffset[3] = cameraOffset[1];
        cameraOffset[0] = screenX;
        cameraOffset[1] = screenY;
        // This returns false when the move is too small to change the projected pixel offset, even
        // though the target was updated.
        if (cameraOffset[0] == cameraOffset[2] && cameraOffset[1] == cameraOffset[3]) {
            return false;
        }
        return true;
    }

    private static void swapDrawOrder(int first, int second) {
        short swap = drawOrder[first];
        drawOrder[first] = drawOrder[second];
        drawOrder[second] = swap;
    }

    private static void sortDrawOrder() {
        for (short current = 0; current < drawCount; current++) {
            for (int other = current + 1; other < drawCount; other++) {
                // This swaps when the other entry reaches past the current one's near edges and
                // lies wholly beyond it on at least one axis, moving it toward the front of
                // drawOrder.
                if (drawRight[drawOrder[other]] > drawLeft[drawOrder[current]] && drawBottom[drawOrder[other]] > drawTop[drawOrder[current]]
                        && (drawRight[drawOrder[current]] < drawLeft[drawOrder[other]] || drawBottom[drawOrder[current]] < drawTop[drawOrder[other]])) {
                    swapDrawOrder(current, other);
                    // Decrementing before the break rescans the same position against the
                    // swapped-in entry.
                    current--;
                    break;
                }
            }
        }
    }

    private static boolean isOnScreen(int screenX, int screenY) {
        // A 40-pixel margin keeps bodies whose centre lies just off the edge in the list.
        if (screenX >= -40 && screenY >= -40 && screenX <= 280 && screenY <= 319) {
            return true;
        }
        return false;
    }

    private static void addEntry(byte type, int left, int top, int right, int bottom, short id) {
        projectIso(left + right >> 1, top + bottom >> 1);
        // Only the centre is tested, and the offsets 120 and 139 place the camera point at that
        // screen position.
        if (!isOnScreen(resultX1 - cameraOffset[0] + 120 + 0, resultY1 - cameraOffset[1] + 139 + 0)) {
            return;
        }
        short entry;
        // A full list silently drops further entries, and drawOrder starts as identity for each
        // new entry.
        if ((entry = drawCount) == drawTypes.length) {
            return;
        }
        drawTypes[entry] = type;
        drawLeft[entry] = (short) left;
        drawTop[entry] = (short) top;
        drawRight[entry] = (short) right;
        drawBottom[entry] = (short) bottom;
        drawIds[entry] = id;
        drawOrder[entry] = entry;
        drawCount++;
    }

    private static void drawEntries(Graphics graphics) {
        // This walks drawOrder backwards, so entries sorted toward the front are painted last, on
        // top.
        for (int entry = drawCount - 1; entry >= 0; entry--) {
            switch (drawTypes[drawOrder[entry]]) {
                case 0:
                    drawPlayer(graphics);
                    break;
                case 1:
                    drawEnemy((int) drawIds[drawOrder[entry]], graphics);
                    break;
                case 2:
                    drawObject(drawIds[drawOrder[entry]], graphics);
                    break;
                case 3:
                    drawPartner(graphics);
                    break;
                case 4:
                    // One effects entry paints both animators, so they are sorted as a single box
                    // given by the effect bounds.
                    drawAnimator(firstAnimator, 79, 800, graphics, true);
                    drawAnimator(secondAnimator, 9999, 500, graphics, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawHealthBar(Graphics graphics) {
        projectIso((int) playerX[1], (int) playerY[1]);
        int x = resultX1 - cameraOffset[0] + 120 + 0;
        int y = resultY1 - cameraOffset[1] + 139 + 0 + 7 + 2;
        // maxHealth must be at least 7, or step is zero and the division fails. For example,
        // maxHealth 70 and health 45 give step 10 and frame 2. Frame 0 is a full bar and frame 6
        // the emptiest.
        int step = maxHealth / 7;
        int frame;
        if ((frame = (maxHealth - health) / step) > 6) {
            frame = 6;
        }
        Sprites.drawFrame(x, y, 78, frame, graphics);
    }

    private static void drawLabels(Graphics graphics, boolean centered) {
        for (int slot = 0; slot < labels.length / 5; slot++) {
            if (labels[slot * 5] > 0) {
                projectIso((int) labels[slot * 5 + 1], (int) labels[slot * 5 + 2]);
                int x;
                int y;
                if (centered) {
                    x = 120;
                    y = 139;
                } else {
                    x = resultX1 - cameraOffset[0] + 120 + 0;
                    y = resultY1 - cameraOffset[1] + 139 + 0;
                }
                // The colour is white. The label rises from 7 pixels above its anchor at timer
                // 1000 to 40 pixels above at timer 0, and anchor 17 is HCENTER | TOP.
                graphics.setColor(16777215);
                if (labels[slot * 5 + 4] == 1) {
                    graphics.drawString(new StringBuffer().append("").append(labels[slot * 5 + 3]).toString(), x,
                            y + labels[slot * 5] / 30 - 40, 17);
                } else {
                    String text = "";
                    switch (labels[slot * 5 + 3]) {
                        case 75:
                            text = Texts.firstRewardLabel;
                            break;
                        case 76:
                            text = Texts.secondRewardLabel;
                            break;
                        case 77:
                            text = Texts.thirdRewardLabel;
                            break;
                        case 78:
                            text = Texts.fourthRewardLabel;
                            break;
                        // Unknown kinds draw an empty string.
                        default:
                            break;
                    }
                    graphics.drawString(text, x, y + labels[slot * 5] / 30 - 40, 17);
                }
            }
        }
    }

    private static void buildDrawList() {
        drawCount = 0;
        // Both players are listed only while the viewed room is theirs, and bodies in state 5 are
        // skipped throughout.
        if (currentRoom == playerRoom) {
            if (playerStates[0] != 5) {
                addEntry((byte) 0, playerX[0] - (playerSize >> 1), playerY[0] - (playerSize >> 1), playerX[0] + (playerSize >> 1), playerY[0] + (playerSize >> 1),
                        (short) -1);
            }
            if (playerStates[1] != 5) {
                addEntry((byte) 3, playerX[1] - (playerSize >> 1), playerY[1] - (playerSize >> 1), playerX[1] + (playerSize >> 1), playerY[1] + (playerSize >> 1),
                        (short) -1);
            }
        }
        // roomOffsets[r + 1] ends the range of room r, so it holds one row more than there are
        // rooms.
        for (short enemy = roomOffsets[currentRoom][0]; enemy < roomOffsets[currentRoom + 1][0]; enemy++) {
            if (enemyStates[enemy] != 5 && !isHiddenType(enemyTypes[enemy]) && !isNonSolidType(enemyTypes[enemy])) {
                // The enemy's width and height are read from resultX1 and resultY1 after this call
                // and halved below.
                loadEnemySize(enemyTypes[enemy]);
                addEntry((byte) 1, enemyX[enemy] - (resultX1 >> 1), enemyY[enemy] - (resultY1 >> 1), enemyX[enemy] + (resultX1 >> 1), enemyY[enemy] + (resultY1 >> 1), enemy);
            }
        }
        for (short object = roomOffsets[currentRoom][1]; object < roomOffsets[currentRoom + 1][1]; object++) {
            if (objectStates[object] != 5) {
                addEntry((byte) 2, objectX[object] - (objectSize >> 1), objectY[object] - (objectSize >> 1), objectX[object] + (objectSize >> 1), objectY[object] + (objectSize >> 1), object);
            }
        }
        // The effects box is always added last, subject only to the screen test and the list
        // limit.
        addEntry((byte) 4, effectLeft, effectTop, effectRight, effectBottom, (short) -1);
    }

    private static boolean resolveCollision(int x1, int y1, int x2, int y2, byte side, byte moverKind, short moverIndex, boolean checkSpecial) {
        int hit = 0;
        contactFlag = -1;
        short skipEnemy = -1;
        short skipObject = -1;
        byte skipPlayer = -1;
        // Mover kind 0 skips its own enemy. Kind 1 skips its own object and, for the last object,
        // also skips the partner player.
        if (moverKind == 0) {
            skipEnemy = moverIndex;
        } else if (moverKind == 1) {
            skipObject = moverIndex;
            if (moverIndex == objectCount - 1) {
                skipPlayer = partnerIndex;
            }
        }
        // Walls are tested first and seed the best push, and body hits are then merged into it.
        if (tryLines(x1, y1, x2, y2, side)) {
            bestDx = resultX1;
            bestDy = resultY1;
            bestSide = resultX2;
            hit = 1;
        }
        // The || stops at the first group that reports a hit, so players shadow enemies and
        // enemies shadow objects. Objects are tested only when checkSpecial is set.
        if (tryAxes(x1, y1, x2, y2, side, skipPlayer) || tryDirection(x1, y1, x2, y2, side, skipEnemy, false) || checkSpecial && tryEdges(x1, y1, x2, y2, side, skipObject)) {
            compareInt();
            hit = 1;
            // contactFlag becomes 0 for a body hit under checkSpecial and otherwise stays -1.
            if (checkSpecial && contactFlag == -1) {
                contactFlag = 0;
            }
        }
        // On a hit, resultX1 holds the x push, resultY1 the y push and resultX2 the direction
        // sign.
        if (hit != 0) {
            resultX1 = bestDx;
            resultY1 = bestDy;
            resultX2 = bestSide;
            return true;
        }
        return false;
    }

    // keeps the larger push of each axis
    private static void compareInt() {
        if (Math.abs(resultX1) > Math.abs(bestDx)) {
            bestDx = resultX1;
        }
        if (Math.abs(resultY1) > Math.abs(bestDy)) {
            bestDy = resultY1;
        }
        if (Math.abs(resultX2) > Math.abs(bestSide)) {
            bestSide = resultX2;
        }
    }

    private static boolean isBlocked(int x1, int y1, int x2, int y2, int skipObject) {
        if (!containsIndex(x1, y1, x2, y2) && !tryDirection(x1, y1, x2, y2) && !hitsObject(x1, y1, x2, y2, skipObject)) {
            return false;
        }
        return true;
    }

    private static boolean containsIndex(int x1, int y1, int x2, int y2) {
        for (short wall = roomOffsets[currentRoom][2]; wall < roomOffsets[currentRoom + 1][2]; wall++) {
            short wallX1 = walls[wall << 2];
            short wallY1 = walls[(wall << 2) + 1];
            short wallX2 = walls[(wall << 2) + 2];
            short wallY2 = walls[(wall << 2) + 3];
            // A wall whose first corner is not top-left on both axes is tested with its corners
            // swapped.
            if (wallX1 <= wallX2 && wallY1 <= wallY2) {
                if (containsRect(x1, y1, x2, y2, wallX1, wallY1, wallX2, wallY2)) {
                    return true;
                }
            } else if (containsRect(x1, y1, x2, y2, wallX2, wallY2, wallX1, wallY1)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryDirection(int x1, int y1, int x2, int y2) {
        for (short enemy = roomOffsets[currentRoom][0]; enemy < roomOffsets[currentRoom + 1][0]; enemy++) {
            // Only enemies in a state above 3, other than 5, block, and ignoredEnemy is skipped as
            // well.
            if (enemy != ignoredEnemy && enemyStates[enemy] != 5 && enemyStates[enemy] > 3 && !isHiddenType(enemyTypes[enemy]) && !isNonSolidType(enemyTypes[enemy]) && !isSpecialType(enemyTypes[enemy])) {
                loadEnemySize(enemyTypes[enemy]);
                if (containsRect(x1, y1, x2, y2, enemyX[enemy] - (resultX1 >> 1), enemyY[enemy] - (resultY1 >> 1), enemyX[enemy] + (resultX1 >> 1), enemyY[enemy] + (resultY1 >> 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hitsObject(int x1, int y1, int x2, int y2, int skipObject) {
        for (short object = roomOffsets[currentRoom][1]; object < roomOffsets[currentRoom + 1][1]; object++) {
            if (object != skipObject && objectStates[object] != 5
                    && containsRect(x1, y1, x2, y2, objectX[object] - (objectSize >> 1), objectY[object] - (objectSize >> 1), objectX[object] + (objectSize >> 1), objectY[object] + (objectSize >> 1))) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryDirection(int x1, int y1, int x2, int y2, byte side, short skipEnemy, boolean special) {
        hitCount = 0;
        for (short enemy = roomOffsets[currentRoom][0]; enemy < roomOffsets[currentRoom + 1][0]; enemy++) {
            if (enemy != skipEnemy && enemy != ignoredEnemy && enemyStates[enemy] != 5 && enemyStates[enemy] > 3 && !isHiddenType(enemyTypes[enemy]) && (special || !isNonSolidType(enemyTypes[enemy]))
                    && (!special || isSpecialType(enemyTypes[enemy]))) {
                loadEnemySize(enemyTypes[enemy]);
                // In special mode no push is computed: the first overlapping special enemy is
                // returned at once, with its index in resultY2.
                if (!special) {
                    tryRect(x1, y1, x2, y2, side, enemy, enemyX, enemyY, resultX1, resultY1);
                } else if (rectsOverlap(x1, y1, x2, y2, enemyX[enemy] - (resultX1 >> 1), enemyY[enemy] - (resultY1 >> 1), enemyX[enemy] + (resultX1 >> 1),
                        enemyY[enemy] + (resultY1 >> 1))) {
                    resultY2 = enemy;
                    return true;
                }
            }
        }
        if (hitCount > 0) {
            resultX1 = bestDx;
            resultY1 = bestDy;
            resultX2 = bestSide;
            return true;
        }
        return false;
    }

    private static boolean tryEdges(int x1, int y1, int x2, int y2, byte side, short skipObject) {
        hitCount = 0;
        for (short object = roomOffsets[currentRoom][1]; object < roomOffsets[currentRoom + 1][1]; object++) {
            if (object != skipObject && objectStates[object] != 5) {
                tryRect(x1, y1, x2, y2, side, object, objectX, objectY, objectSize, objectSize);
            }
        }
        if (hitCount > 0) {
            resultX1 = bestDx;
            resultY1 = bestDy;
            resultX2 = bestSide;
            return true;
        }
        return false;
    }

    private static boolean tryAxes(int x1, int y1, int x2, int y2, byte side, byte skipPlayer) {
        hitCount = 0;
        for (short player = 0; player < 2; player++) {
            if (player != skipPlayer && playerStates[player] != 5) {
                tryRect(x1, y1, x2, y2, side, player, playerX, playerY, playerSize, playerSize);
            }
        }
        if (hitCount > 0) {
            resultX1 = bestDx;
            resultY1 = bestDy;
            resultX2 = bestSide;
            return true;
        }
        return false;
    }

    private static boolean tryRect(int x1, int y1, int x2, int y2, byte side, short index, short[] xs, short[] ys, int width,
            int height) {
        int bottom = ys[index] + (height >> 1);
        int right = xs[index] + (width >> 1);
        int top = ys[index] - (height >> 1);
        int left = xs[index] - (width >> 1);
        // The first overlap seeds the best push, and later ones are merged by compareInt. resultY2
        // ends on the last overlapping index.
        if (rectsOverlap(x1, y1, x2, y2, left, top, right, bottom)) {
            computePush(x1, y1, x2, y2, left, top, right, bottom, side);
            resultY2 = index;
            if (hitCount != 0) {
                compareInt();
                return false;
            }
            bestDx = resultX1;
            bestDy = resultY1;
            bestSide = resultX2;
            hitCount++;
        }
        return true;
    }

    private static boolean tryLines(int x1, int y1, int x2, int y2, byte side) {
        for (short wall = roomOffsets[currentRoom][2]; wall < roomOffsets[currentRoom + 1][2]; wall++) {
            short wallX1 = walls[wall << 2];
            short wallY1 = walls[(wall << 2) + 1];
            short wallX2 = walls[(wall << 2) + 2];
            short wallY2 = walls[(wall << 2) + 3];
            if (wallX1 <= wallX2 && wallY1 <= wallY2) {
                // This stops at the first overlapping wall, so only one wall's push is reported
                // per call.
                if (rectsOverlap(x1, y1, x2, y2, wallX1, wallY1, wallX2, wallY2)) {
                    computePush(x1, y1, x2, y2, wallX1, wallY1, wallX2, wallY2, side);
                    return true;
                }
            } else if (rectsOverlap(x1, y1, x2, y2, wallX2, wallY2, wallX1, wallY1)) {
                computePush(x1, y1, x2, y2, wallX2, wallY2, wallX1, wallY1, side);
                return true;
            }
        }
        return false;
    }

    // area of the given reach in front of a body, facing the given side
    private static void computeFrontRect(int x, int y, byte side, int size, int reach) {
        // This uses the same side numbering as computePush and leaves the result in
        // resultX1..resultY2. For example, x 100, y 100, size 16, reach 20 and side 0 give (90,
        // 72) to (110, 92).
        switch (side) {
            case 0:
                resultX1 = x - (reach >> 1);
                resultY1 = y - (size >> 1) - reach;
                resultX2 = x + (reach >> 1);
                resultY2 = y - (size >> 1);
                return;
            case 2:
                resultX1 = x - (reach >> 1);
                resultY1 = y + (size >> 1);
                resultX2 = x + (reach >> 1);
                resultY2 = y + (size >> 1) + reach;
                return;
            case 3:
                resultX1 = x - reach - (size >> 1);
                resultY1 = y - (reach >> 1);
                resultX2 = x - (size >> 1);
                resultY2 = y + (reach >> 1);
                return;
            default:
                resultX1 = x + (size >> 1);
                resultY1 = y - (reach >> 1);
                resultX2 = x + (size >> 1) + reach;
                resultY2 = y + (reach >> 1);
                return;
        }
    }

    // -666 marks the axis that is not pushed
    private static void computePush(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, byte side) {
        switch (side) {
            // Side 0 moves toward -y, 1 toward +x, 2 toward +y and 3 toward -x, and the push
            // points back out of the block. For example, moving up with top 40 into a wall whose
            // bottom is 45 gives a y push of 5. Any other side leaves the results unchanged.
            case 0:
                resultX1 = -666;
                resultY1 = bottom - y1;
                resultX2 = 1;
                return;
            case 1:
                resultX1 = left - x2;
                resultY1 = -666;
                resultX2 = -1;
                break;
            case 2:
                resultX1 = -666;
                resultY1 = top - y2;
                resultX2 = -1;
                return;
            case 3:
                resultX1 = right - x1;
                resultY1 = -666;
                resultX2 = 1;
                return;
            default:
                break;
        }
    }

    private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // Edges are inclusive, so touching counts. Both rectangles must have left <= right and top
        // <= bottom.
        if (y2 >= top && x1 <= right && y1 <= bottom && x2 >= left) {
            return true;
        }
        return false;
    }

    // whether the segment crosses any edge of the rectangle
    private static boolean containsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // This is a quick reject when both ends lie beyond the same side. A segment lying wholly
        // inside crosses no edge and returns false.
        if (y1 < top && y2 < top || y1 > bottom && y2 > bottom || x1 < left && x2 < left || x1 > right && x2 > right) {
            return false;
        }
        if (!segmentsCross(x1, y1, x2, y2, left, top, right, top) && !segmentsCross(x1, y1, x2, y2, right, top, right, bottom)
                && !segmentsCross(x1, y1, x2, y2, left, bottom, right, bottom) && !segmentsCross(x1, y1, x2, y2, left, top, left, bottom)) {
            return false;
        }
        return true;
    }

    private static void fillTileLine(short x1, short y1, short x2, short y2, short tile, byte side) {
        // Sides 0 and 3 shift the line one tile up or left, onto the far side of the boundary.
        switch (side) {
            case 0:
                y1--;
                y2--;
                break;
            case 3:
                x1--;
                x2--;
                break;
            default:
                break;
        }
        if (x1 > x2) {
            short swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 > y2) {
            short swap = y1;
            y1 = y2;
            y2 = swap;
        }
        // The end is exclusive. Equal rows fill a horizontal run, and anything else fills a
        // vertical run in column x1. A zero-length line writes nothing.
        if (y1 == y2) {
            for (short column = x1; column < x2; column++) {
                tileMap[y1 * mapWidth + column] = tile;
            }
            return;
        }
        for (short row = y1; row < y2; row++) {
            tileMap[row * mapWidth + x1] = tile;
        }
    }
}
