import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen
{
    public static int selectedIndex = -1;
    public static int frameCount;
    public static final byte ACTION_WALK = 4;

    public static int[] cameraOffset = { 0, 0, 0, 0 };
    private static final byte[] codeLengths = { 7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1 };
    private static int stepUnit = 1;
    private static int stepDouble = 2;
    private static int tileSize = 16;
    public static short currentLevel;
    private static short[][] areaRanges;
    public static byte selectedMode;
    private static int bodyW;
    private static int bodyH;
    private static int bodyD;
    private static int bodyId;
    private static byte defaultStyle;
    private static short unitCount;
    private static short homeLevel;
    private static int activeEntity;
    private static byte phase;
    private static byte subPhase;
    private static short heroIndex;
    private static short scriptDistance;
    private static boolean gameOver;
    private static short[] killCount;
    private static short bossArea;
    private static int bombFuse;
    private static boolean alarm;
    private static boolean[] dirty;
    private static Random random;
    private static int idleTime;
    private static int flags;
    private static short cellW;
    private static short[] spawnX;
    private static short[] spawnY;
    private static short[] speedScale;
    private static byte[] facing;
    private static short[] energy;
    private static byte[] unitKind;
    private static int[] cooldown;
    private static int[] heroVel;
    private static int[] heroOffset;
    private static byte activeSlot;
    private static boolean battleActive;
    private static short grabSlot;
    private static boolean hasTarget;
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
    private static byte[] unitDamage;
    private static byte[] armorTable;
    private static byte[] unitReward;
    private static short ballSize;
    private static int attackSpeed;
    private static int hintTimer;
    private static int slotSelect;

    private static short unitOffset;

    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;


    /**
     * Draws hero slot 0 in layers: shadow image 448 first, then the body chosen by facing and
     * state, then an overlay.
     */
    private static void drawPrimaryUnit(final Graphics g) {
        int id = 0;
        // While a bomb fuse runs the hero blinks, hidden for frames 0–149 of every 300.
        if (bombFuse > -1 && frameCount % 300 < 150) {
            return;
        }
        // projectIso leaves the projected position in bodyW/bodyH, which are read straight away.
        projectIso((int)GameScreen.spawnX[0], (int)GameScreen.spawnY[0]);
        final int shadowX = GameScreen.bodyW - GameScreen.cameraOffset[0] + 120 + 0;
        final int shadowY = GameScreen.bodyH - GameScreen.cameraOffset[1] + 139 + 0;
        Assets.drawImage(shadowX, shadowY, 448, g);
        // With a positive cooldown, a 3-frame animation advances every 160 ms of heroVel.
        if (GameScreen.cooldown[0] > 0) {
            int speed = 0;
            int frame = GameScreen.heroVel[0] / 160;
            frame %= 3;
            int sprite;
            switch (facing[0]) {
                case DIR_UP: {
                    sprite = 26;
                    break;
                }
                case DIR_RIGHT: {
                    sprite = 25;
                    break;
                }
                case DIR_DOWN: {
                    sprite = 27;
                    break;
                }
                default: {
                    sprite = 28;
                    break;
                }
            }
            Assets.drawFrame(shadowX, shadowY, sprite, frame, g);
        }
        else {
            // Walk frame length shrinks as speedScale grows: 28800 / 30 / 4 = 240 ms per frame at
            // speedScale 30, over 4 frames. speedScale must not be 0.
            int speed = 28800 / GameScreen.speedScale[0] / 4;
            int frame = GameScreen.heroVel[0] / speed;
            frame %= 4;
            if (GameScreen.heroVel[0] == 0) {
                int sprite;
                switch (facing[0]) {
                    case DIR_UP: {
                        sprite = 596;
                        break;
                    }
                    case DIR_RIGHT: {
                        sprite = 595;
                        break;
                    }
                    case DIR_DOWN: {
                        sprite = 597;
                        break;
                    }
                    default: {
                        sprite = 598;
                        break;
                    }
                }
                Assets.drawImage(shadowX, shadowY, sprite, g);
            }
            else {
                int sprite;
                switch (facing[0]) {
                    case DIR_UP: {
                        id = 29;
                        sprite = 41;
                        break;
                    }
                    case DIR_RIGHT: {
                        id = 24;
                        sprite = 40;
                        break;
                    }
                    case DIR_DOWN: {
                        id = 30;
                        sprite = 42;
                        break;
                    }
                    default: {
                        id = 31;
                        sprite = 43;
                        break;
                    }
                }
                Assets.drawFrame(shadowX, shadowY, sprite, frame, g);
            }
            // Overlay priority is grab, then target, then idle pose, else the walking animation
            // id, drawn in the same frame as the body.
            if (GameScreen.grabSlot != -1) {
                int sprite;
                switch (facing[0]) {
                    case DIR_UP: {
                        sprite = 89;
                        break;
                    }
                    case DIR_RIGHT: {
                        sprite = 88;
                        break;
                    }
                    case DIR_DOWN: {
                        sprite = 90;
                        break;
                    }
                    default: {
                        sprite = 91;
                        break;
                    }
                }
                Assets.drawImage(shadowX, shadowY, sprite, g);
            }
            else if (GameScreen.hasTarget) {
                int sprite;
                switch (facing[0]) {
                    case DIR_UP: {
                        sprite = 99;
                        break;
                    }
                    case DIR_RIGHT: {
                        sprite = 98;
                        break;
                    }
                    case DIR_DOWN: {
                        sprite = 100;
                        break;
                    }
                    default: {
                        sprite = 101;
                        break;
                    }
                }
                Assets.drawImage(shadowX, shadowY, sprite, g);
            }
            else if (GameScreen.heroVel[0] == 0) {
                int sprite;
                switch (facing[0]) {
                    case DIR_UP: {
                        sprite = 95;
                        break;
                    }
                    case DIR_RIGHT: {
                        sprite = 78;
                        break;
                    }
                    case DIR_DOWN: {
                        sprite = 104;
                        break;
                    }
                    default: {
                        sprite = 113;
                        break;
                    }
                }
                Assets.drawImage(shadowX, shadowY, sprite, g);
            }
            else {
                Assets.drawFrame(shadowX, shadowY, id, frame, g);
            }
        }
        // The timer ring shows only for the selected slot, and only while hintTimer is above -1.
        if (GameScreen.slotSelect == 0 && GameScreen.hintTimer > -1) {
            drawTimerRing(GameScreen.spawnX[0], GameScreen.spawnY[0], g);
        }
    }
    
    private static void drawSecondaryUnit(final Graphics g) {
        if (bombFuse > -1 && frameCount % 300 < 150) {
            return;
        }
        projectIso((int)GameScreen.spawnX[1], (int)GameScreen.spawnY[1]);
        final int x = GameScreen.bodyW - GameScreen.cameraOffset[0] + 120 + 0;
        final int y = GameScreen.bodyH - GameScreen.cameraOffset[1] + 139 + 0;
        Assets.drawImage(x, y, 448, g);
        int animInterval;
        int id;
        // Any cooldown other than -1 uses a fixed 120 ms per frame. Otherwise the frame length is
        // 14400 / speedScale / 4, for example 120 ms at speedScale 30.
        if (GameScreen.cooldown[1] != -1) {
            animInterval = 120;
            switch (facing[1]) {
                case DIR_UP: {
                    id = 34;
                    break;
                }
                case DIR_RIGHT: {
                    id = 33;
                    break;
                }
                case DIR_DOWN: {
                    id = 35;
                    break;
                }
                default: {
                    id = 36;
                    break;
                }
            }
        }
        else {
            animInterval = 14400 / GameScreen.speedScale[1] / 4;
            switch (facing[1]) {
                case DIR_UP: {
                    id = 37;
                    break;
                }
                case DIR_RIGHT: {
                    id = 32;
                    break;
                }
                case DIR_DOWN: {
                    id = 38;
                    break;
                }
                default: {
                    id = 39;
                    break;
                }
            }
        }
        if (GameScreen.heroVel[1] == 0) {
            int sprite;
            switch (facing[1]) {
                case DIR_UP: {
                    sprite = 269;
                    break;
                }
                case DIR_RIGHT: {
                    sprite = 268;
                    break;
                }
                case DIR_DOWN: {
                    sprite = 270;
                    break;
                }
                default: {
                    sprite = 271;
                    break;
                }
            }
            Assets.drawImage(x, y, sprite, g);
        }
        else {
            Assets.drawFrame(x, y, id, GameScreen.heroVel[1] / animInterval % 4, g);
        }
        if (GameScreen.slotSelect == 1 && GameScreen.hintTimer > -1) {
            drawTimerRing(GameScreen.spawnX[1], GameScreen.spawnY[1], g);
        }
    }
    
    /**
     * Entering state 3 saves the current facing2 in actionTimer, so state 3 knows which way was
     * blocked. State 4 keeps the packed sidestep value already built in actionTimer. Every other
     * state restarts the timer at 0.
     */
    private static void setActionState(final int idx, final byte action) {
        if (action == 3) {
            GameScreen.actionTimer[idx] = GameScreen.facing2[idx];
        }
        else if (action != 4) {
            GameScreen.actionTimer[idx] = 0;
        }
        GameScreen.actionState[idx] = action;
    }
    
    private static void updateUnits(final int deltaMs) {
        boolean atEnd = false;
        boolean switched = false;
        int origX = 0;
        int origY = 0;
        int onActiveUnit = 0;
        boolean onSecondaryUnit = false;
        // one extra pass handles the entity at unitCount - 1, which is mirrored onto the active hero
        if (GameScreen.activeSlot != -1 && GameScreen.battleActive && GameScreen.unitKind[GameScreen.activeSlot] == 4) onActiveUnit = 1;
        // Units of the current level run from areaRanges[currentLevel][1] up to, but not
        // including, areaRanges[currentLevel + 1][1]. areaRanges therefore needs an entry past the
        // current level.
        for (short index = GameScreen.areaRanges[GameScreen.currentLevel][1]; index < GameScreen.areaRanges[GameScreen.currentLevel + 1][1] + onActiveUnit; ++index) {
            if (index == GameScreen.areaRanges[GameScreen.currentLevel + 1][1]) {
                index = (short)(GameScreen.unitCount - 1);
                atEnd = true;
            }
            boolean onFrame = false;
            // Units move only on the home level, except the one unit that scripted phase 13 or 15
            // (sub-phase 1) drives.
            if (GameScreen.currentLevel == GameScreen.homeLevel || ((GameScreen.phase == 13 || GameScreen.phase == 15) && GameScreen.subPhase == 1 && GameScreen.heroIndex == index)) {
                if (GameScreen.spriteType[index] == 4) {
                    int newX = GameScreen.ballX[index];
                    int newY = GameScreen.ballY[index];
                    origX = newX;
                    origY = newY;
                    // Per-frame step is the armorTable value × deltaMs / 32. Example: 8 at 40 ms
                    // gives 10, and the boss adds a quarter to make 12. The step is clamped to at
                    // least 1 so that short frames still move the unit.
                    short spd = (short)(GameScreen.armorTable[GameScreen.nodeKind[index]] * deltaMs >> 5);
                    if (GameScreen.bossArea == index) {
                        spd += spd / 4;
                    }
                    if (spd <= 0) {
                        spd = 1;
                    }
                    if (GameScreen.phase == 13 && GameScreen.subPhase == 1 && GameScreen.heroIndex == index) {
                        GameScreen.scriptDistance -= spd;
                        if (GameScreen.scriptDistance <= 0) {
                            // Trim the last step so the unit stops exactly at the scripted
                            // distance. With 3 left and a step of 10, scriptDistance ends at -7
                            // and the step becomes 3.
                            spd += GameScreen.scriptDistance;
                            finishOp();
                        }
                    }
                    boolean moveToGirl = false;
                    // The mirrored entity chases the other hero: with slot 0 active it heads for
                    // slot 1. Other units pick the nearer hero by Manhattan distance, with ties
                    // going to slot 0.
                    if (atEnd) {
                        if (GameScreen.activeSlot == 0) {
                            moveToGirl = true;
                        }
                    }
                    else if (Math.abs(GameScreen.spawnX[0] - newX) + Math.abs(GameScreen.spawnY[0] - newY) > Math.abs(GameScreen.spawnX[1] - newX) + Math.abs(GameScreen.spawnY[1] - newY)) {
                        moveToGirl = true;
                    }
                    short tx;
                    short ty;
                    int targetIdx;
                    // Slot 1 is a target only while unitKind[1] is 4. Otherwise slot 0 is used,
                    // even if its own unitKind is not 4.
                    if ((!moveToGirl && GameScreen.unitKind[0] == 4) || GameScreen.unitKind[1] != 4) {
                        tx = GameScreen.spawnX[0];
                        ty = GameScreen.spawnY[0];
                        targetIdx = 0;
                    }
                    else {
                        tx = GameScreen.spawnX[1];
                        ty = GameScreen.spawnY[1];
                        targetIdx = 1;
                    }
                    switch (GameScreen.actionState[index]) {
                        case 0: {
                            // Pick a heading toward the target. When the draw is 0 the horizontal
                            // heading is used, otherwise the vertical one. A target at the same x
                            // counts as left, and one at the same y as up.
                            final int ranVal = GameMain.randomInRange(0, 1, GameMain.random);
                            if (GameScreen.ballX[index] < tx && ranVal == 0) {
                                GameScreen.facing2[index] = GameScreen.DIR_RIGHT;
                            }
                            else if (GameScreen.ballX[index] >= tx && ranVal == 0) {
                                GameScreen.facing2[index] = GameScreen.DIR_LEFT;
                            }
                            else if (GameScreen.ballY[index] < ty) {
                                GameScreen.facing2[index] = GameScreen.DIR_DOWN;
                            }
                            else {
                                GameScreen.facing2[index] = 0;
                            }
                            setActionState(index, (byte)1);
                            break;
                        }
                        case 1: {
                            final boolean collided = tryMoveUnit(GameScreen.facing2[index], index, spd, newX, newY);
                            newX = bodyW;
                            newY = bodyH;
                            // During scripted phase 13 the unit only walks its heading.
                            // Collisions, alignment and the 1500 ms re-pick are all skipped.
                            if (GameScreen.phase == 13 && GameScreen.subPhase == 1 && GameScreen.heroIndex == index) {
                                break;
                            }
                            if (collided) {
                                setActionState(index, (byte)3);
                                break;
                            }
                            // Once the unit is aligned with the target on a row or column, it
                            // turns to face it and restarts the wander timer. bodyW holds the
                            // direction set by faceTarget.
                            if (faceTarget((short)index, (short)tx, (short)ty)) {
                                facing2[index] = (byte)GameScreen.bodyW;
                                actionTimer[index] = 0;
                                break;
                            }
                            actionTimer[index] += deltaMs;
                            if (actionTimer[index] >= 1500) {
                                actionTimer[index] = 0;
                                setActionState(index, (byte)0);
                                break;
                            }
                            break;
                        }
                        // Attack state. It counts actionTimer down, and the mirrored entity never
                        // strikes from here. Every 1000 ms a strike starts: animTick is set to 1
                        // and flags2 gets a random low bit.
                        case 2: {
                            if (atEnd) {
                                break;
                            }
                            actionTimer[index] -= deltaMs;
                            if (GameScreen.battleActive) {
                                dirty[targetIdx] = true;
                            }
                            if (actionTimer[index] <= 0) {
                                actionTimer[index] = 1000;
                                GameScreen.animTick[index] = 1;
                                GameScreen.flags2[index] = (byte)GameMain.randomInRange(0, 1, GameMain.random);
                                if (GameScreen.battleActive) {
                                    // Kinds other than 4, 5 and 6 defer the hit. Slot + 1 goes
                                    // into bits 4–5 of flags2 (0x10 for slot 0, 0x20 for slot 1),
                                    // and the damage lands when the attack animation ends. Kinds
                                    // 4, 5 and 6 hit at once, unless alarm is set or a bomb fuse
                                    // is running.
                                    if (GameScreen.nodeKind[index] != 4 && GameScreen.nodeKind[index] != 5 && GameScreen.nodeKind[index] != 6) {
                                        GameScreen.flags2[index] += (byte)(targetIdx + 1 << 4);
                                    }
                                    else if (!alarm && bombFuse == -1) {
                                        GameScreen.energy[targetIdx] -= GameScreen.unitDamage[GameScreen.nodeKind[index]];
                                        GameScreen.heroOffset[targetIdx] = 600;
                                        // A boss deals an extra half, rounded down: damage 7 costs
                                        // 7 + 3 = 10 energy.
                                        if (GameScreen.bossArea == index) {
                                            GameScreen.energy[targetIdx] -= GameScreen.unitDamage[GameScreen.nodeKind[index]] / 2;
                                        }
                                    }
                                    if (targetIdx == 1 && GameScreen.phase == 1) {
                                        startNextScript();
                                    }
                                    // Checked on every strike during battle, including strikes
                                    // whose damage was skipped, so energy already at or below 0
                                    // ends the game.
                                    if (GameScreen.energy[targetIdx] <= 0) {
                                        flags = 0;
                                        showMenu(new String[]{lookupText(69)}, null, false, GameScreen.defaultStyle);
                                        GameScreen.phase = 24;
                                        activeEntity = 666;
                                        GameScreen.gameOver = true;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // Blocked while moving UP or DOWN (saved value 0 or 2): sidestep
                            // horizontally toward the target. Blocked horizontally: sidestep
                            // vertically, choosing UP when the target is level or above.
                            if (GameScreen.ballX[index] < tx && (GameScreen.actionTimer[index] == 0 || GameScreen.actionTimer[index] == 2)) {
                                GameScreen.facing2[index] = GameScreen.DIR_RIGHT;
                            }
                            else if (GameScreen.ballX[index] >= tx && (GameScreen.actionTimer[index] == 0 || GameScreen.actionTimer[index] == 2)) {
                                GameScreen.facing2[index] = GameScreen.DIR_LEFT;
                            }
                            else if (GameScreen.ballY[index] < ty) {
                                GameScreen.facing2[index] = GameScreen.DIR_DOWN;
                            }
                            else {
                                GameScreen.facing2[index] = 0;
                            }
                            // the blocked direction is kept in the low three bits and repeated in the bits above
                            GameScreen.actionTimer[index] += GameScreen.actionTimer[index] << 3;
                            setActionState(index, (byte)4);
                            break;
                        }
                        // Sidestep state. The high field (actionTimer >> 3) is the direction
                        // probed each frame, and facing2 is the sidestep direction. Example: a
                        // unit blocked going DIR_DOWN starts at 18, so both fields read 2.
                        case 4: {
                            int nextX = newX;
                            int nextY = newY;
                            if (GameScreen.actionTimer[index] >> 3 == 3) {
                                nextX -= spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == 1) {
                                nextX += spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == 0) {
                                nextY -= spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == 2) {
                                nextY += spd;
                            }
                            // Probe one step in the probed direction. While that step is still
                            // blocked, keep walking along facing2.
                            if (tryMove(nextX - (GameScreen.ballSize >> 1), nextY - (GameScreen.ballSize >> 1), nextX + (GameScreen.ballSize >> 1), nextY + (GameScreen.ballSize >> 1), GameScreen.facing2[index], (byte)1, index, true)) {
                                final boolean collided = tryMoveUnit(GameScreen.facing2[index], index, spd, newX, newY);
                                newX = bodyW;
                                newY = bodyH;
                                // The sidestep itself hit something. With idleTime at 0 the unit
                                // gives up and re-picks a heading. Otherwise the sidestep
                                // direction becomes the new probe, and the unit turns opposite to
                                // the old probe: LEFT if it was probing RIGHT, else RIGHT; DOWN if
                                // it was probing UP, else UP.
                                if (collided) {
                                    if (idleTime == 0) {
                                        setActionState(index, (byte)0);
                                        break;
                                    }
                                    final byte nextAction = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + (GameScreen.facing2[index] << 3);
                                    if (GameScreen.facing2[index] != 3 && GameScreen.facing2[index] != 1) {
                                        if (nextAction == 1) {
                                            GameScreen.facing2[index] = GameScreen.DIR_LEFT;
                                            break;
                                        }
                                        GameScreen.facing2[index] = GameScreen.DIR_RIGHT;
                                        break;
                                    }
                                    else {
                                        if (nextAction == 0) {
                                            GameScreen.facing2[index] = GameScreen.DIR_DOWN;
                                            break;
                                        }
                                        GameScreen.facing2[index] = 0;
                                        break;
                                    }
                                }
                            }
                            else {
                                // The probe step is free. If the probe is the original blocked
                                // direction, the way is open again: face it and go back to plain
                                // walking.
                                if (GameScreen.actionTimer[index] >> 3 == (GameScreen.actionTimer[index] & 0x7)) {
                                    GameScreen.facing2[index] = (byte)(GameScreen.actionTimer[index] & 0x7);
                                    setActionState(index, (byte)1);
                                    break;
                                }
                                // Otherwise turn into the probed direction and make the new probe
                                // the opposite of the old sidestep. In the high field, 8 is RIGHT,
                                // 24 is LEFT, 16 is DOWN and 0 is UP. The low field, the original
                                // blocked direction, is kept.
                                if (GameScreen.facing2[index] == 3) {
                                    GameScreen.facing2[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 8;
                                }
                                else if (GameScreen.facing2[index] == 1) {
                                    GameScreen.facing2[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 24;
                                }
                                else if (GameScreen.facing2[index] == 0) {
                                    GameScreen.facing2[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 16;
                                }
                                else {
                                    GameScreen.facing2[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 0;
                                }
                                // Two steps are taken this frame, one along the new facing and one
                                // along the new probe. Each starts from the position the previous
                                // one left in bodyW/bodyH, and neither result is checked.
                                tryMoveUnit(GameScreen.facing2[index], index, spd, newX, newY);
                                newX = bodyW;
                                newY = bodyH;
                                tryMoveUnit((byte)(GameScreen.actionTimer[index] >> 3), index, spd, newX, newY);
                                newX = bodyW;
                                newY = bodyH;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Skipped for the unit that scripted phase 15 drives, so its attack state
                    // stays as set.
                    if (GameScreen.phase != 15 || GameScreen.subPhase != 1 || GameScreen.heroIndex != index) {
                        if (GameScreen.nodeKind[index] != 4 && GameScreen.nodeKind[index] != 5 && GameScreen.nodeKind[index] != 6) {
                            short type = 0;
                            if (atEnd) {
                                type = GameScreen.unitOffset;
                            }
                            // Melee reach is a segment from the unit's position along its facing,
                            // unitOffset long and doubled for the mirrored entity. It is tested
                            // against the target's cellW box.
                            setEndpoints(newX, newY, GameScreen.facing2[index], (int)GameScreen.ballSize, (int)(GameScreen.unitOffset + type));
                            if (isectBoxLine(GameScreen.bodyW, GameScreen.bodyH, GameScreen.bodyD, GameScreen.bodyId, tx - (GameScreen.cellW >> 1), ty - (GameScreen.cellW >> 1), tx + (GameScreen.cellW >> 1), ty + (GameScreen.cellW >> 1))) {
                                if (GameScreen.actionState[index] != 2) {
                                    setActionState(index, (byte)2);
                                    GameScreen.animTick[index] = 0;
                                    onFrame = true;
                                }
                            }
                            else if (GameScreen.actionState[index] == 2) {
                                setActionState(index, (byte)0);
                            }
                        }
                        else {
                            boolean blocked = false;
                            final int dx = Math.abs(GameScreen.ballX[index] - tx);
                            final int dy = Math.abs(GameScreen.ballY[index] - ty);
                            // Ranged kinds 4, 5 and 6 fire within radius 1536 when the line is not
                            // blocked. The Manhattan test rejects far targets cheaply. It also
                            // keeps dx*dx + dy*dy at most 1536² = 2,359,296, well inside int
                            // range.
                            if (dx + dy <= 1536 && isqrt(dx * dx + dy * dy) <= 1536 && !isBlocked((int)GameScreen.ballX[index], (int)GameScreen.ballY[index], (int)tx, (int)ty, (int)index)) {
                                if (GameScreen.actionState[index] != 2) {
                                    setActionState(index, (byte)2);
                                    GameScreen.animTick[index] = 0;
                                    // 1000 delays the first shot by a full interval. Melee gets
                                    // its first strike on the next update, because setActionState
                                    // resets the timer to 0.
                                    GameScreen.actionTimer[index] = 1000;
                                    onFrame = true;
                                }
                                blocked = true;
                            }
                            // Leave attack state once the target is out of range or the line is
                            // blocked.
                            if (GameScreen.actionState[index] == 2 && !blocked) {
                                setActionState(index, (byte)0);
                            }
                        }
                    }
                    GameScreen.ballX[index] = (short)newX;
                    GameScreen.ballY[index] = (short)newY;
                    if (atEnd) {
                        GameScreen.spawnX[GameScreen.activeSlot] = GameScreen.ballX[index];
                        GameScreen.spawnY[GameScreen.activeSlot] = GameScreen.ballY[index];
                        GameScreen.facing[GameScreen.activeSlot] = GameScreen.facing2[index];
                        // heroVel is walking time and drives the hero's animation frame. It resets
                        // only when the mirrored entity stood still and the slot allows it: for
                        // slot 0, no positive cooldown or heroVel already 0; for slot 1, cooldown
                        // -1. Otherwise it keeps counting even while standing.
                        if ((newX == origX && newY == origY) && (GameScreen.activeSlot != 0 || GameScreen.cooldown[GameScreen.activeSlot] <= 0 || GameScreen.heroVel[GameScreen.activeSlot] == 0) && (GameScreen.activeSlot != 1 || GameScreen.cooldown[GameScreen.activeSlot] == -1)) {
                            GameScreen.heroVel[GameScreen.activeSlot] = 0;
                        }
                        else {
                            GameScreen.heroVel[GameScreen.activeSlot] += deltaMs;
                            if (GameScreen.activeSlot == 1 && GameScreen.phase == 1) {
                                startNextScript();
                            }
                        }
                    }
                    else if ((newX == origX && newY == origY || onFrame) && (GameScreen.actionState[index] != 2 || GameScreen.animTick[index] == 0)) {
                        GameScreen.animTick[index] = 0;
                    }
                    else {
                        GameScreen.animTick[index] += deltaMs;
                    }
                    // The attack animation ends after frame count × attackSpeed ms. Only then is a
                    // deferred hit from flags2 applied, or the scripted phase 15 step finished.
                    if (!atEnd && GameScreen.actionState[index] == 2 && GameScreen.animTick[index] >= Assets.getFrameCount(GameScreen.unitAnims[GameScreen.nodeKind[index]][0]) * GameScreen.attackSpeed) {
                        GameScreen.animTick[index] = 0;
                        if (GameScreen.phase == 15 && GameScreen.subPhase == 1 && GameScreen.heroIndex == index) {
                            finishOp();
                        }
                        else if ((GameScreen.flags2[index] & 0x30) != 0x0) {
                            final int heroSlot = (GameScreen.flags2[index] & 0x30) >> 4;
                            final int hitSlot = heroSlot - 1;
                            if (!alarm && bombFuse == -1) {
                                GameScreen.energy[hitSlot] -= GameScreen.unitDamage[GameScreen.nodeKind[index]];
                                GameScreen.heroOffset[hitSlot] = 600;
                                if (GameScreen.bossArea == index) {
                                    GameScreen.energy[hitSlot] -= GameScreen.unitDamage[GameScreen.nodeKind[index]] / 2;
                                }
                                if (hitSlot == 1 && GameScreen.phase == 1) {
                                    startNextScript();
                                }
                                if (GameScreen.energy[hitSlot] <= 0) {
                                    flags = 0;
                                    showMenu(new String[]{lookupText(69)}, null, false, GameScreen.defaultStyle);
                                    GameScreen.phase = 24;
                                    activeEntity = 666;
                                    GameScreen.gameOver = true;
                                }
                            }
                        }
                    }
                }
                else if (GameScreen.spriteType[index] <= 3) {
                    int newX = (int)GameScreen.ballX[index];
                    int newY = (int)GameScreen.ballY[index];
                    // Knocked-back units fly in direction spriteType (0–3) at 120 × deltaMs / 32,
                    // for example 150 at 40 ms. actionTimer holds the distance left.
                    short mv = (short)(120 * deltaMs >> 5);
                    if (mv <= 0) {
                        mv = 1;
                    }
                    if (GameScreen.spriteType[index] == GameScreen.DIR_LEFT) {
                        newX -= mv;
                    }
                    else if (GameScreen.spriteType[index] == GameScreen.DIR_RIGHT) {
                        newX += mv;
                    }
                    else if (GameScreen.spriteType[index] == 0) {
                        newY -= mv;
                    }
                    else if (GameScreen.spriteType[index] == GameScreen.DIR_DOWN) {
                        newY += mv;
                    }
                    boolean stopped = false;
                    // A hit ends the flight at once, with the same axis correction as in
                    // tryMoveUnit.
                    if (tryMove(newX - (GameScreen.ballSize >> 1), newY - (GameScreen.ballSize >> 1), newX + (GameScreen.ballSize >> 1), newY + (GameScreen.ballSize >> 1), GameScreen.spriteType[index], (byte)1, index, true)) {
                        if (GameScreen.bodyW != -666) {
                            newX += GameScreen.bodyW + GameScreen.bodyD;
                        }
                        else if (GameScreen.bodyH != -666) {
                            newY += GameScreen.bodyH + GameScreen.bodyD;
                        }
                        stopped = true;
                    }
                    else {
                        GameScreen.actionTimer[index] -= mv;
                        if (GameScreen.actionTimer[index] <= 0) {
                            stopped = true;
                        }
                    }
                    // On landing, a unit with no hit points left dies (type 5). Otherwise it is
                    // stunned (type 6) for the 1000 ms just set, then walks again from state 0.
                    if (stopped) {
                        GameScreen.actionTimer[index] = 1000;
                        if (GameScreen.hitPoints[index] <= 0) {
                            GameScreen.spriteType[index] = 5;
                            renderRect(GameScreen.ballX[index] - 256, GameScreen.ballY[index] - 256, GameScreen.ballX[index] + 256, GameScreen.ballY[index] + 256, 77);
                            short reward = (short)GameScreen.unitReward[GameScreen.nodeKind[index]];
                            // A boss pays ten times its reward, and only once, because bossArea is
                            // cleared.
                            if (GameScreen.bossArea == index) {
                                reward *= 10;
                                GameScreen.bossArea = -1;
                            }
                            addScore(reward, GameScreen.ballX[index], GameScreen.ballY[index]);
                            GameScreen.killCount[GameScreen.currentLevel]++;
                            selectTarget(true, index);
                        }
                        else {
                            GameScreen.spriteType[index] = 6;
                        }
                    }
                    GameScreen.ballX[index] = (short)newX;
                    GameScreen.ballY[index] = (short)newY;
                    GameScreen.animTick[index] = 0;
                }
                else if (GameScreen.spriteType[index] == 6) {
                    GameScreen.actionTimer[index] -= deltaMs;
                    if (GameScreen.actionTimer[index] <= 0) {
                        setActionState(index, (byte)0);
                        GameScreen.spriteType[index] = ACTION_WALK;
                    }
                    GameScreen.animTick[index] = 0;
                }
                else if (GameScreen.spriteType[index] == 7) {
                    GameScreen.animTick[index] = 0;
                }
            }
        }
    }
    
    /**
     * Moves a unit one step of mv in direction fcg and returns whether tryMove reported a hit.
     * newX and newY are copies, so the resulting position comes back only through bodyW and bodyH;
     * callers must read them straight after the call, before anything else writes those fields.
     */
    private static boolean tryMoveUnit(final byte fcg, final short idx, final short mv, int newX, int newY) {
        if (fcg == GameScreen.DIR_LEFT) {
            newX -= mv;
        }
        else if (fcg == GameScreen.DIR_RIGHT) {
            newX += mv;
        }
        else if (fcg == 0) {
            newY -= mv;
        }
        else if (fcg == GameScreen.DIR_DOWN) {
            newY += mv;
        }
        // On a hit, bodyW and bodyH are read as per-axis corrections, with -666 meaning none. Only
        // the first axis that isn't -666 is corrected, by adding it plus bodyD. The position
        // written below then overwrites those values.
        if (tryMove(newX - (GameScreen.ballSize >> 1), newY - (GameScreen.ballSize >> 1), newX + (GameScreen.ballSize >> 1), newY + (GameScreen.ballSize >> 1), fcg, (byte)1, idx, true)) {
            if (GameScreen.bodyW != -666) {
                newX += GameScreen.bodyW + GameScreen.bodyD;
            }
            else if (GameScreen.bodyH != -666) {
                newY += GameScreen.bodyH + GameScreen.bodyD;
            }
            GameScreen.bodyW = newX;
            GameScreen.bodyH = newY;
            return true;
        }
        GameScreen.bodyW = newX;
        GameScreen.bodyH = newY;
        return false;
    }
    
    /**
     * Returns true when the target's box (width cellW) overlaps the unit's box (width ballSize) on
     * one axis. The facing toward the target is put in bodyW, which here is a direction and not a
     * coordinate. A row overlap wins over a column overlap and gives a horizontal facing. On
     * false, bodyW is left untouched.
     */
    private static boolean faceTarget(final short idx, final short tx, final short ty) {
        boolean flag = false;
        boolean flag2 = false;
        // Rows overlap when the spans ty ± cellW/2 and ballY ± ballSize/2 intersect. Example:
        // cellW 16, ballSize 12, ty 100 and ballY 110 give 92..108 against 104..116, which
        // overlap.
        if (ty + (GameScreen.cellW >> 1) >= GameScreen.ballY[idx] - (GameScreen.ballSize >> 1) && ty - (GameScreen.cellW >> 1) <= GameScreen.ballY[idx] + (GameScreen.ballSize >> 1)) {
            flag = true;
        }
        else if (tx + (GameScreen.cellW >> 1) >= GameScreen.ballX[idx] - (GameScreen.ballSize >> 1) && tx - (GameScreen.cellW >> 1) <= GameScreen.ballX[idx] + (GameScreen.ballSize >> 1)) {
            flag2 = true;
        }
        if (flag) {
            if (tx < GameScreen.ballX[idx]) {
                GameScreen.bodyW = GameScreen.DIR_LEFT;
            }
            else if (tx >= GameScreen.ballX[idx]) {
                GameScreen.bodyW = GameScreen.DIR_RIGHT;
            }
            return true;
        }
        if (flag2) {
            if (ty < GameScreen.ballY[idx]) {
                GameScreen.bodyW = 0;
            }
            else if (ty >= GameScreen.ballY[idx]) {
                GameScreen.bodyW = GameScreen.DIR_DOWN;
            }
            return true;
        }
        return false;
    }
}
