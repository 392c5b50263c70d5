import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    public static int selectedIndex = -1;
    public static int frameCount;
    /**
     * Only entries 0 and 1 are read in this file; they are subtracted from x and y.
     */
    public static int[] cameraOffset = {0, 0, 0, 0};
    private static int stepSize = 1;
    private static int max = 2;
    private static int gridSize = 16;
    private static byte bitMask = 31;
    /**
     * Rows are indexed by unit type 0 to 6, and columns by the hit direction 0 to 3 stored in
     * spriteType.
     */
    private static short[][] r_frame_Screen = {{509, 508, 510, 515}, {509, 508, 510, 515}, {282, 281, 283, 288}, {49, 48, 50, 51},
            {450, 449, 451, 452}, {450, 449, 451, 452}, {486, 485, 487, 492}};
    /**
     * Rows are indexed by unit type and columns by facing; used for spriteType 6.
     */
    private static short[][] i_frame_Screen = {{550, 549, 551, 552}, {574, 573, 575, 576}, {310, 309, 311, 312}, {56, 53, 59, 62},
            {460, 459, 461, 462}, {472, 471, 473, 474}, {500, 499, 501, 502}};
    private static int blockOffsetX = 0;
    private static int blockOffsetY = 0;
    private static int blockMargin = 0;
    public static short currentLevel;
    private static short homeLevel;
    private static short[][] areaRanges;
    private static byte phase;
    private static byte subPhase;
    private static short heroIndex;
    private static short health;
    private static short homeX;
    public static ListScreen assets;
    private static byte deadCount;
    private static boolean fastMode;
    private static boolean doubleCost;
    private static boolean hardMode;
    private static boolean[] dirty;
    private static Random random;
    private static int bodyW;
    private static int bodyH;
    private static int[][] grid;
    private static short[] spawnX;
    private static short[] spawnY;
    private static short[] energy;
    private static byte[] cooldownMax;
    private static byte activeIndex;
    private static short grabSlot;
    private static short[] ballX;
    private static short[] ballY;
    private static byte[] nodeKind;
    private static byte[] facing2;
    private static byte[] spriteType;
    private static byte[] actionState;
    private static int[] actionTimer;
    private static byte[] hitPoints;
    private static int[] animTick;
    private static byte[] flags2;
    private static byte[] armorTable;
    private static short ballSize;
    private static int attackSpeed;
    private static short[] targetX;
    private static short[] targetY;
    private static short[] cellKind;
    private static byte[] cellFlags;
    private static int speedScale2;
    private static int hintTimer;
    private static int slotSelect;
    private static Animator effectsA;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static Animator effectPanel;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    public static Image offscreenImage;
    public static Graphics backBuffer;

    private static void drawUnit(short idx, Graphics g) {
        // Units with spriteType 5 are not drawn at all.
        if (spriteType[idx] != 5) {
            int p_sprite_id3 = -1;
            byte type = nodeKind[idx];
            int numFrames;
            int speedScale;
            short p_sprite_id2;
            int p_sprite_id4;
            // When attacking, columns 0 to 7 of unitFrames are picked by facing and by whether the
            // low two bits of flags2 are set. The legs sprite (40 to 43) and the overlay (67 to
            // 74) follow facing only.
            if (actionState[idx] == 2) {
                numFrames = Assets.spriteFrameCount(unitFrames[type][0]);
                speedScale = attackSpeed;
                switch (facing2[idx]) {
                    case 0:
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id2 = unitFrames[type][0];
                        } else {
                            p_sprite_id2 = unitFrames[type][1];
                        }
                        p_sprite_id4 = 41;
                        if (type == 0) {
                            p_sprite_id3 = 68;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id3 = 72;
                            break;
                        }
                        p_sprite_id3 = 72;
                        break;
                    case 1:
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id2 = unitFrames[type][2];
                        } else {
                            p_sprite_id2 = unitFrames[type][3];
                        }
                        p_sprite_id4 = 40;
                        if (type == 0) {
                            p_sprite_id3 = 67;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id3 = 71;
                            break;
                        }
                        p_sprite_id3 = 71;
                        break;
                    case 2:
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id2 = unitFrames[type][4];
                        } else {
                            p_sprite_id2 = unitFrames[type][5];
                        }
                        p_sprite_id4 = 42;
                        if (type == 0) {
                            p_sprite_id3 = 69;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id3 = 73;
                            break;
                        }
                        p_sprite_id3 = 73;
                        break;
                    default:
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id2 = unitFrames[type][6];
                        } else {
                            p_sprite_id2 = unitFrames[type][7];
                        }
                        p_sprite_id4 = 43;
                        if (type == 0) {
                            p_sprite_id3 = 70;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((flags2[idx] & 0x03) == 0) {
                            p_sprite_id3 = 74;
                            break;
                        }
                        p_sprite_id3 = 74;
                        break;
                }
            } else {
                // Other states use columns 8 to 11, one per facing.
                numFrames = Assets.spriteFrameCount(unitFrames[type][8]);
                // The walk frame period is 28800 / armor / frame count; armor 10 with 8 frames
                // gives 360 ticks per frame. A zero armor entry or a sprite with no frames throws
                // ArithmeticException here or in the modulo below.
                speedScale = 3600 * 8 / armorTable[type] / numFrames;
                switch (facing2[idx]) {
                    case 0:
                        p_sprite_id2 = unitFrames[type][8];
                        p_sprite_id4 = 41;
                        if (type == 0) {
                            p_sprite_id3 = 68;
                        }
                        if (type != 1) {
                            break;
                        }
                        p_sprite_id3 = 72;
                        break;
                    case 1:
                        p_sprite_id2 = unitFrames[type][9];
                        p_sprite_id4 = 40;
                        if (type == 0) {
                            p_sprite_id3 = 67;
                        }
                        if (type != 1) {
                            break;
                        }
                        p_sprite_id3 = 71;
                        break;
                    case 2:
                        p_sprite_id2 = unitFrames[type][10];
                        p_sprite_id4 = 42;
                        if (type == 0) {
                            p_sprite_id3 = 69;
                        }
                        if (type != 1) {
                            break;
                        }
                        p_sprite_id3 = 73;
                        break;
                    default:
                        p_sprite_id2 = unitFrames[type][11];
                        p_sprite_id4 = 43;
                        if (type == 0) {
                            p_sprite_id3 = 70;
                        }
                        if (type != 1) {
                            break;
                        }
                        p_sprite_id3 = 74;
                        break;
                }
            }
            projectIso(ballX[idx], ballY[idx]);
            // Adding 120 and 139 puts the camera-relative point at the middle of the 240 by 279
            // clip set in createBuffer.
            int drawX = (bodyW - cameraOffset[0]) + 120;
            int drawY = (bodyH - cameraOffset[1]) + 139;
            // The frame index wraps within the animation: animTick 1000, speedScale 360 and 8
            // frames give frame 2.
            int patp = (animTick[idx] / speedScale) % numFrames;
            Assets.drawSprite(drawX, drawY, 448, g);
            // spriteType 0 to 3 is the hit pose set by updateMovers, drawn from r_frame_Screen by
            // direction; 6 is drawn from i_frame_Screen by facing. Both tables have 7 rows and 4
            // columns, so type must be 0 to 6. Other spriteType values fall through to the
            // animated body.
            if (spriteType[idx] <= 3) {
                Assets.drawSprite(drawX, drawY, r_frame_Screen[type][spriteType[idx]], g);
                return;
            }
            if (spriteType[idx] == 6) {
                Assets.drawSprite(drawX, drawY, i_frame_Screen[type][facing2[idx]], g);
                return;
            }
            if (type != 3) {
                // A unit with animTick 0 is standing. It gets a fixed body frame (0 for types 0
                // and 1, else 2) and a still legs sprite.
                if (animTick[idx] == 0) {
                    patp = 2;
                    if (type == 0 || type == 1) {
                        patp = 0;
                    }
                }
                if (actionState[idx] == 2) {
                    // Types 5 and 6 use frame 4 of the legs sprite while attacking; other types
                    // use frame 0.
                    if (type != 6 && type != 5) {
                        Assets.drawSpriteFrame(drawX, drawY, p_sprite_id4, 0, g);
                    } else {
                        Assets.drawSpriteFrame(drawX, drawY, p_sprite_id4, 4, g);
                    }
                } else if (animTick[idx] == 0) {
                    switch (facing2[idx]) {
                        case 0:
                            Assets.drawSprite(drawX, drawY, 596, g);
                            break;
                        case 1:
                            Assets.drawSprite(drawX, drawY, 595, g);
                            break;
                        case 2:
                            Assets.drawSprite(drawX, drawY, 597, g);
                            break;
                        default:
                            Assets.drawSprite(drawX, drawY, 598, g);
                            break;
                    }
                } else {
                    // legs
                    Assets.drawSpriteFrame(drawX, drawY, p_sprite_id4, patp, g);
                }
                Assets.drawSpriteFrame(drawX, drawY, p_sprite_id2, patp, g);
            } else if (animTick[idx] == 0) {
                switch (facing2[idx]) {
                    case 0:
                        Assets.drawSprite(drawX, drawY, 55, g);
                        break;
                    case 1:
                        Assets.drawSprite(drawX, drawY, 52, g);
                        break;
                    case 2:
                        Assets.drawSprite(drawX, drawY, 58, g);
                        break;
                    default:
                        Assets.drawSprite(drawX, drawY, 61, g);
                        break;
                }
            } else {
                Assets.drawSpriteFrame(drawX, drawY, p_sprite_id2, patp, g);
            }
            // Only types 0 and 1 have an overlay. For other types p_sprite_id3 stays -1 and is
            // never drawn.
            if (type != 0 && type != 1) {
                return;
            }
            // overlay attached at the body frame's anchor offset
            short[] myTouch = Assets.spriteOffset(p_sprite_id2, patp);
            // The overlay animates in step with the body only while attacking; otherwise it holds
            // frame 0.
            if (actionState[idx] == 2) {
                Assets.drawSpriteFrame(drawX + myTouch[0], drawY + myTouch[1], p_sprite_id3, patp, g);
                return;
            }
            Assets.drawSpriteFrame(drawX + myTouch[0], drawY + myTouch[1], p_sprite_id3, 0, g);
        }
    }

    /**
     * Writes a cell kind's footprint width and height into bodyW and bodyH. These are the same
     * fields projectIso results are read from. Kinds not listed get 512 by 0.
     */
    private static void setViewSize(int kind) {
        switch (kind) {
            case -360:
            case 339:
            case 340:
            case 351:
            case 352:
            case 353:
            case 355:
            case 356:
            case 357:
            case 358:
            case 438:
            case 439:
                bodyW = 0;
                bodyH = 512;
                return;
            case 322:
                bodyW = 500;
                bodyH = 500;
                return;
            case 327:
            case 413:
                bodyW = 64;
                bodyH = 64;
                return;
            case 328:
            case 338:
            case 360:
            case 363:
            case 364:
            case 366:
            case 367:
            case 408:
            case 409:
            case 410:
            case 411:
            case 418:
            case 420:
            case 425:
            case 433:
            case 440:
                bodyW = 128;
                bodyH = 128;
                return;
            case 329:
                bodyW = 512;
                bodyH = 512;
                return;
            case 330:
                bodyW = 1280;
                bodyH = 934;
                return;
            case 331:
            case 332:
            case 333:
            case 334:
                bodyW = 192;
                bodyH = 242;
                return;
            case 335:
            case 365:
                bodyW = 32;
                bodyH = 32;
                return;
            case 336:
                bodyW = 406;
                bodyH = 32;
                return;
            case 337:
            case 423:
            case 424:
                bodyW = 1024;
                bodyH = 512;
                return;
            case 344:
                bodyW = 1024;
                bodyH = 0;
                return;
            case 354:
                bodyW = 0;
                bodyH = 1024;
                return;
            case 359:
                bodyW = 512;
                bodyH = 64;
                return;
            case 361:
                bodyW = 682;
                bodyH = 302;
                return;
            case 368:
                bodyW = 342;
                bodyH = 242;
                return;
            case 369:
                bodyW = 256;
                bodyH = 512;
                return;
            case 370:
            case 378:
            case 379:
            case 380:
            case 381:
            case 383:
            case 384:
            case 385:
            case 386:
            case 387:
            case 388:
            case 389:
            case 390:
            case 391:
            case 398:
            case 399:
            case 400:
            case 435:
                bodyW = 256;
                bodyH = 256;
                return;
            case 401:
                bodyW = 512;
                bodyH = 180;
                return;
            case 412:
                bodyW = 556;
                bodyH = 542;
                return;
            case 414:
                bodyW = 256;
                bodyH = 128;
                return;
            case 415:
                bodyW = 982;
                bodyH = 512;
                return;
            case 416:
            case 417:
                bodyW = 492;
                bodyH = 482;
                return;
            case 419:
                bodyW = 1024;
                bodyH = 542;
                return;
            case 426:
            case 432:
                bodyW = 1050;
                bodyH = 1050;
                return;
            case 427:
            case 428:
            case 429:
            case 430:
                bodyW = 1110;
                bodyH = 604;
                return;
            case 431:
                bodyW = 556;
                bodyH = 1146;
                return;
            case 436:
                bodyW = 236;
                bodyH = 512;
                return;
            default:
                bodyW = 512;
                bodyH = 0;
                return;
        }
    }

    private static boolean isWideKind(int k) {
        switch (k) {
            case 322:
            case 327:
            case 329:
            case 331:
            case 332:
            case 333:
            case 334:
            case 408:
            case 412:
            case 413:
            case 415:
            case 419:
            case 426:
            case 427:
            case 431:
            case 435:
                return true;
            default:
                return false;
        }
    }

    private static boolean isAltKind(int k) {
        switch (k) {
            case 337:
            case 367:
            case 409:
            case 410:
            case 418:
            case 420:
                return true;
            default:
                return false;
        }
    }

    private static boolean isSpecialKind(int k) {
        switch (k) {
            case 318:
            case 319:
            case 320:
            case 321:
            case 323:
            case 421:
                return true;
            default:
                return false;
        }
    }

    /**
     * This is the same set of kinds that handleTrigger reacts to, so the two lists should be kept
     * in step.
     */
    private static boolean isFastKind(int k) {
        switch (k) {
            case 338:
            case 360:
            case 363:
            case 366:
            case 367:
            case 411:
            case 418:
            case 420:
            case 440:
                return true;
            default:
                return false;
        }
    }

    private static void handleTrigger(int spriteId) {
        switch (cellKind[spriteId]) {
            case 338:
                addScore((short) 10, targetX[spriteId], targetY[spriteId]);
                break;
            case 360:
                addScore((short) 50, targetX[spriteId], targetY[spriteId]);
                break;
            case 363:
                addScore((short) 100, targetX[spriteId], targetY[spriteId]);
                break;
            case 366:
                spawnLabel(78, targetX[spriteId], targetY[spriteId]);
                // slotSelect and hintTimer restart together, and hintTimer drives drawTimerRing.
                slotSelect = 1;
                hintTimer = 0;
                fastMode = true;
                break;
            case 367:
            case 418:
            case 420:
                // A heal on a unit already at its cap returns before the cell is consumed. The
                // cell stays and can be taken later.
                if (energy[activeIndex] == cooldownMax[activeIndex]) {
                    return;
                }
                spawnLabel(75, targetX[spriteId], targetY[spriteId]);
                if (cellKind[spriteId] == 367) {
                    addHealth(activeIndex, (short) 30);
                }
                if (cellKind[spriteId] == 418) {
                    addHealth(activeIndex, (short) 20);
                }
                if (cellKind[spriteId] == 420) {
                    addHealth(activeIndex, (short) 10);
                }
                break;
            case 411:
                spawnLabel(76, targetX[spriteId], targetY[spriteId]);
                slotSelect = 1;
                hintTimer = 0;
                hardMode = true;
                break;
            case 440:
                spawnLabel(77, targetX[spriteId], targetY[spriteId]);
                slotSelect = 0;
                hintTimer = 0;
                doubleCost = true;
                break;
            default:
                break;
        }
        // Every other kind, including unlisted ones, is consumed: flag 5 is set and a 20 by 20
        // effect burst is emitted with no panel, since the radius is -1.
        cellFlags[spriteId] = 5;
        renderRect(targetX[spriteId] - 10, targetY[spriteId] - 10, targetX[spriteId] + 10, targetY[spriteId] + 10, -1);
    }

    private static void updateMovers(int dt) {
        // Row currentLevel + 1 of areaRanges ends each range, so the table needs one row more than
        // there are levels. Column 0 bounds the movers and column 1 the defenders.
        for (short idx = areaRanges[currentLevel][0]; idx < areaRanges[currentLevel + 1][0]; idx++) {
            if ((currentLevel == homeLevel || phase == 13 && subPhase == 0 && heroIndex == idx) && cellFlags[idx] <= 3) {
                short newX = targetX[idx];
                short newY = targetY[idx];
                short step;
                // Speed is dt * speedScale2 / 32 with a floor of 1; dt 40 and speedScale2 16 give
                // 20.
                if ((step = (short) (dt * speedScale2 >> 5)) <= 0) {
                    step = 1;
                }
                if (phase == 13 && subPhase == 0 && heroIndex == idx) {
                    // kind 330 slows down near the start and the end of its path
                    if (cellKind[idx] == 330 && health < 2048) {
                        // The step is scaled by (health + 80) / 2048 in thousandths, with a floor
                        // of 1 so it never stalls. Health 1024 and step 20 give 1104*1000/2048 =
                        // 539, so the step becomes 10.
                        if ((step = (short) (step * ((health + 80) * 1000 / 2048) / 1000)) <= 0) {
                            step = 1;
                        }
                    } else if (cellKind[idx] == 330 && homeX - health < 2048) {
                        // This is the same scaling by the distance covered, homeX - health. Only
                        // this branch also emits a 100-wide effect strip starting at the
                        // footprint's left edge.
                        if ((step = (short) (step * ((homeX - health + 80) * 1000 / 2048) / 1000)) <= 0) {
                            step = 1;
                        }
                        setViewSize(cellKind[idx]);
                        renderRect(targetX[idx] - (bodyW >> 1), targetY[idx] - 50, targetX[idx] - (bodyW >> 1) + 100, targetY[idx] + 50, -1);
                    }
                    // Each step is taken off health. Once it reaches zero, flag 4 drops the piece
                    // out of the cellFlags <= 3 movers and finishOp runs.
                    health -= step;
                    if (health <= 0) {
                        step += health;
                        cellFlags[idx] = 4;
                        finishOp();
                    }
                }
                // cellFlags 0 to 3 are directions: 0 up (y falls), 1 right, 2 down, 3 left. Values
                // 4 and 5 do not move.
                if (cellFlags[idx] == 3) {
                    newX -= step;
                } else if (cellFlags[idx] == 1) {
                    newX += step;
                } else if (cellFlags[idx] == 0) {
                    newY -= step;
                } else if (cellFlags[idx] == 2) {
                    newY += step;
                }
                // This call is needed again after the one above. renderRect projects points into
                // bodyW and bodyH, so the footprint must be reloaded before the collision box is
                // built.
                setViewSize(cellKind[idx]);
                targetX[idx] = newX;
                targetY[idx] = newY;
                int boxL = newX - (bodyW >> 1);
                int boxT = newY - (bodyH >> 1);
                int boxR = newX + (bodyW >> 1);
                int boxB = newY + (bodyH >> 1);
                int blocked = 0;
                for (short defenderIdx = areaRanges[currentLevel][1]; defenderIdx < areaRanges[currentLevel + 1][1]; defenderIdx++) {
                    if (spriteType[defenderIdx] != 5 && hitPoints[defenderIdx] > 0
                            && containsRect(boxL, boxT, boxR, boxB, ballX[defenderIdx] - (ballSize >> 1), ballY[defenderIdx] - (ballSize >> 1),
                            ballX[defenderIdx] + (ballSize >> 1), ballY[defenderIdx] + (ballSize >> 1))) {
                        if (spriteType[defenderIdx] != 7) {
                            // The hit direction (0 to 3) becomes the defender's spriteType, which
                            // drawUnit uses as the column of r_frame_Screen. Type 7 defenders take
                            // no damage and keep their pose, but they still block while alive.
                            spriteType[defenderIdx] = cellFlags[idx];
                            actionTimer[defenderIdx] = 1280;
                            hitPoints[defenderIdx]--;
                        }
                        // A defender is counted here only on the frame its hitPoints reach zero.
                        // After that, the hitPoints > 0 test skips it.
                        if (hitPoints[defenderIdx] <= 0) {
                            deadCount++;
                        } else {
                            blocked = 1;
                            segmentsIntersect(boxL, boxT, boxR, boxB, ballX[defenderIdx] - (ballSize >> 1), ballY[defenderIdx] - (ballSize >> 1),
                                    ballX[defenderIdx] + (ballSize >> 1), ballY[defenderIdx] + (ballSize >> 1), cellFlags[idx]);
                            keepMaxExtents();
                        }
                    }
                }
                if (tryMove(boxL, boxT, boxR, boxB, cellFlags[idx], (byte) 0, idx, false)) {
                    blocked = 1;
                    keepMaxExtents();
                }
                if (blocked != 0) {
                    // -666 marks an axis without push-back
                    if (blockOffsetX != -666) {
                        // Only one axis is pushed back, with X taking priority. blockMargin is
                        // added on that axis.
                        targetX[idx] += blockOffsetX + blockMargin;
                    } else if (blockOffsetY != -666) {
                        targetY[idx] += blockOffsetY + blockMargin;
                    }
                    // Flag 5 stops the piece, and drawUnitAt no longer draws it at its slot.
                    cellFlags[idx] = 5;
                    setViewSize(cellKind[idx]);
                    renderRect(targetX[idx] - (bodyW >> 1), targetY[idx] - (bodyH >> 1), targetX[idx] + (bodyW >> 1), targetY[idx] + (bodyH >> 1), getUnitRadius(cellKind[idx]));
                    if (phase == 13 && subPhase == 0 && heroIndex == idx) {
                        finishOp();
                    }
                    if (deadCount > 0) {
                        short bonus = 0;
                        // The bonus for n kills is 10 + 20 + ... + 10n, which is 5n(n+1) in all;
                        // three kills give 60.
                        for (int j = 0; j < deadCount; j++) {
                            bonus += (j + 1) * 10;
                        }
                        addScore(bonus, spawnX[0], spawnY[0]);
                    }
                    deadCount = -1;
                }
            }
        }
    }

    private static void drawUnitAt(int idx, Graphics g) {
        // index 666 selects the unit in grabSlot, drawn raised
        if (grabSlot != idx && (idx == 666 || cellFlags[idx] != 5)) {
            if (idx == 666) {
                projectIso(targetX[grabSlot], targetY[grabSlot]);
            } else {
                projectIso(targetX[idx], targetY[idx]);
            }
            // drawX and drawY must be read before setViewSize below. projectIso leaves the
            // projected point in bodyW and bodyH, and setViewSize overwrites those same two fields
            // with the kind's footprint.
            int drawX = (bodyW - cameraOffset[0]) + 120;
            int drawY = (bodyH - cameraOffset[1]) + 139;
            if (idx != 666) {
                setViewSize(cellKind[idx]);
                // Kinds with a 256 by 256 footprint get sprite 448 drawn beneath.
                if (bodyW == 256 && bodyH == 256) {
                    Assets.drawSprite(drawX, drawY, 448, g);
                }
            }
            if (idx == 666) {
                if (cellKind[grabSlot] != 427 && cellKind[grabSlot] != 431 && cellKind[grabSlot] != 426) {
                    // Held units are drawn 42 above their point, or 30 for kinds 426, 427 and 431.
                    Assets.drawSprite(drawX, drawY - 42, cellKind[grabSlot], g);
                    return;
                }
                Assets.drawSprite(drawX, drawY - 30, cellKind[grabSlot], g);
                return;
            }
            // Pieces still sliding, other than the hero in phase 13 step 0, are drawn 24 up over
            // sprite 448.
            if (cellFlags[idx] <= 3 && (phase != 13 || subPhase != 0 || heroIndex != idx)) {
                Assets.drawSprite(drawX, drawY, 448, g);
                Assets.drawSprite(drawX, drawY - 24, cellKind[idx], g);
                return;
            }
            Assets.drawSprite(drawX, drawY, cellKind[idx], g);
        }
    }

    private static void drawTimerRing(int centerX, int centerY, Graphics g) {
        // Five markers start 100 ticks apart, and each shows while its own offset is 0 to 1000.
        // Each rises offX/24 pixels on an ellipse twice as wide as tall.
        for (int i = 0; i < 5; i++) {
            int offX = hintTimer - i * 100;
            if (offX >= 0 && offX <= 1000) {
                // angA is already below 360 from the modulo, so only angB, 90 degrees ahead, can
                // need wrapping. For example, offX 400 gives angA 300 and angB 30.
                int angA = 3 * (offX / 4) % 360;
                int angB = angA + 90;
                if (angA > 359) {
                    angA -= 360;
                }
                if (angB > 359) {
                    angB -= 360;
                }
                projectIso(centerX, centerY);
                Assets.drawSpriteFrame(GameMain.sineTable[angB] * 12 / 360 + bodyW - cameraOffset[0] + 120,
                        GameMain.sineTable[angA] * 6 / 360 - offX / 24 + bodyH - cameraOffset[1] + 139, 77, i, g);
            }
        }
    }

    private static void drawEffects(Animator anim, int p_sprite_id, int animate, Graphics g, boolean f_moved) {
        int imgFrNum = 0;
        int time_dvid_frame = 0;
        int currentSprite = 9999;
        if (p_sprite_id != 9999) {
            imgFrNum = Assets.spriteFrameCount(p_sprite_id);
            time_dvid_frame = animate / imgFrNum;
            currentSprite = p_sprite_id;
        }
        // 9999 takes each particle's own sprite
        for (int i = 0; i <= anim.lastIndex; i++) {
            if (p_sprite_id == 9999 && anim.spriteIds[i] != currentSprite) {
                imgFrNum = Assets.spriteFrameCount(currentSprite = anim.spriteIds[i]);
                time_dvid_frame = animate / imgFrNum;
            }
            int xx;
            int yy;
            if (f_moved) {
                // Positions are fixed point with 14 fractional bits, so 81920 >> 14 is 5. With
                // f_moved the camera and centre offsets are applied; otherwise positions are
                // already screen coordinates.
                xx = (anim.posX[i] >> 14) - cameraOffset[0] + 120;
                yy = (anim.posY[i] >> 14) - cameraOffset[1] + 139;
            } else {
                xx = anim.posX[i] >> 14;
                yy = anim.posY[i] >> 14;
            }
            int tmp2 = anim.timers[i];
            int e_frame_index = 0;
            // The frame index grows as the timer falls. With animate 800 and 4 frames each slice
            // is 200, so timer 750 shows frame 0, 450 frame 1 and 150 frame 3. A sprite with no
            // frames makes the division above throw.
            for (int j = 0; j < imgFrNum - 1; j++) {
                if (tmp2 < time_dvid_frame * (j + 1)) {
                    e_frame_index = imgFrNum - j - 1;
                    break;
                }
            }
            Assets.drawSpriteFrame(xx, yy, currentSprite, e_frame_index, g);
        }
    }

    /**
     * Every kind returns 80.
     */
    private static short getUnitRadius(short type) {
        switch (type) {
            case 329:
                return 80;
            default:
                return 80;
        }
    }

    /**
     * Stores the bounds, then emits effects on a 256-unit grid. The grid starts at the rect's
     * centre, but no more than 128 in from the left and top. A 20 by 20 rect gives one point at
     * its centre; a 600-wide one gives points at x1+128 and x1+384. A negative radius skips
     * effectPanel. Each projection overwrites bodyW and bodyH.
     */
    private static void renderRect(int x1, int y1, int x2, int y2, int radius) {
        boundsLeft = x1;
        boundsTop = y1;
        boundsRight = x2;
        boundsBottom = y2;
        int width = x2 - x1;
        int height = y2 - y1;
        int x = x1 + (width >> 1);
        if (x > x1 + 128) {
            x = x1 + 128;
        }
        int y = y1 + (height >> 1);
        if (y > y1 + 128) {
            y = y1 + 128;
        }
        int startX = x;
        while (y < y2) {
            for (; x < x2; x += 256) {
                projectIso(x, y);
                effectsA.emit(6, bodyW, bodyH, 8, 4, 800, 230);
                if (radius > -1) {
                    effectPanel.emitWithSize(6, bodyW, bodyH - 6, 50, 20, 180, 150, 500, 200, (short) radius);
                }
            }
            y += 256;
            x = startX;
        }
    }

    private static void createBuffer(int width, int height, int xx, int yy) {
        // Sizes are rounded down to even so the halves are exact: 241 becomes 240, with half 120.
        bufferWidth = width & ~1;
        bufferHeight = height & ~1;
        halfWidth = bufferWidth >> 1;
        halfHeight = bufferHeight >> 1;
        bufferOffsetX = xx;
        bufferOffsetY = yy;
        offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        // A null image is retried once after garbage collection. A second null returns early,
        // leaving backBuffer as it was.
        if (offscreenImage == null) {
            System.gc();
            offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        }
        if (offscreenImage == null) {
            return;
        }
        backBuffer = offscreenImage.getGraphics();
        // The clip is fixed at 240 by 279 whatever the buffer size, while the black fill covers
        // the whole buffer.
        backBuffer.setClip(0, 0, 240, 279);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
    }
}
