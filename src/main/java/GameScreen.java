/*
 * Runs one level of a two-hero game drawn in a skewed top-down projection on a Java ME canvas.
 * tick moves the heroes, enemy units and sliding pieces, fires trigger areas and steps a small
 * script interpreter, and paint draws a wrapping tile background, depth-sorted sprites, the HUD
 * and dialogs. Every field is static and shared, and many helpers return their results in the
 * scratch fields bodyW, bodyH, bodyD and bodyId, so a caller must read them before the next helper
 * call. loadLevelData must run before startLevel, which resets per-level state and calls enterArea
 * to build an area's tile grid. Each area's pieces, units, edges, fill rectangles and triggers are
 * index ranges recorded in areaRanges, and a script that waits sets phase until updateFrame or a
 * movement step calls finishOp.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    /**
     * When set, tick returns at once, so nothing moves, no script runs and no timer counts down.
     * pause sets it, and resume and startLevel clear it.
     */
    private static boolean paused;
    /**
     * Level index chosen by startLevel, -1 before any level starts. It indexes
     * GameMain.levelScores and GameMain.targetScores. Levels 0 to 6 have data in levelIds, and
     * startLevel sets up 7 without loading any area.
     */
    public static int currentLevel = -1;
    /**
     * Milliseconds played in this level, summed by tick from the clamped elapsed values and zeroed
     * by startLevel. Blinks, bobbing pieces, icon cycles and the energy bar warning all divide it,
     * so it keeps counting across areas.
     */
    public static int levelTime;
    /**
     * Resource groups that enterArea loads or unloads: bit i of areaMasks[area] selects entry i.
     * With 22 entries, only bits 0 to 21 of a mask are ever tested.
     */
    public static final short[] areaGroupIds = {1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 18, 16, 17, 13, 14, 15, -4, -5, 21, 12, -2, -3};
    /**
     * cameraOffset and cameraTarget are parallel, four entries each.
     */
    public static int[] cameraOffset = {0, 0, 0, 0};
    /**
     * Entries 0 and 1 are the world point the camera centres on, and entries 2 and 3 are the
     * previous one; moveCamera shifts the current pair into the previous pair before writing.
     * cameraOffset holds the same two points after projectIso, in screen pixels, and every world
     * draw subtracts cameraOffset[0] and [1] and then adds 120 and 139, the centre of the 240 by
     * 279 play area.
     */
    public static int[] cameraTarget = {0, 0, 0, 0};
    /**
     * Length in shorts of each script opcode 0 to 30, counting the opcode itself. loadLevelData
     * uses it to size and copy scripts, and op 25 uses it to step over ops. Op 3's 10 is the
     * opcode, six card bytes, the count mask, one skipped short and nextScript. runScriptStep must
     * read exactly length minus one operands for each op, or scriptPos drifts into the next op.
     */
    private static final byte[] codeLengths = {7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3,
            1, 1, 1, 1};
    /**
     * Trigger flag bits tested against triggerFlags. selectTarget ignores a trigger without this
     * bit; ops 4 and 9 set it, and ops 8, 11 and 12 clear it.
     */
    private static int triggerEnabledFlag = 1;
    /**
     * With this bit, the trigger's enabled bit is cleared when its script runs out in finishOp or
     * hands control on through op 9, so the trigger does not fire again until re-enabled.
     */
    private static int triggerDisableOnEndFlag = 2;
    /**
     * With neither player bit set, an area trigger fires only while both heroes touch it. With one
     * bit set, that hero touching it alone is enough.
     */
    private static int triggerPlayerOneFlag = 4;
    private static int triggerPlayerTwoFlag = 8;
    /**
     * With this bit, an area trigger fires once per entry. lastHitEntity remembers it for each
     * player until that player leaves the box.
     */
    private static int triggerOnceFlag = 16;
    /**
     * Text id for each item type shown in the quiz menu, indexed by the low five bits of a card
     * byte.
     */
    public static int[] itemTextIds = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    /**
     * Masks the item type in a card byte. The two bits above it, 32 and 64, are the answer flag
     * and the blocked flag.
     */
    private static byte itemTypeMask = 31;
    /**
     * Card bit meaning the correct answer is menu row 1. A card without it expects row 2.
     */
    private static byte answerOneFlag = 32;
    /**
     * Card bit that shows text 67 instead of the item and makes fire ignore the card. Blocked
     * cards are left out of remaining, and op 25 clears the bit inside a stored script.
     */
    private static byte flagBlocked = 64;
    /**
     * This uses the same bit, 32, as answerOneFlag.
     */
    private static byte strictQuizFlag = 32;
    /**
     * Values of pendingState once a quiz is decided. After a 1000 ms pause updateFrame pays a pass
     * or counts a failure, and a failure leaves through startNextScript.
     */
    private static byte quizPassedState = 1;
    private static byte quizFailedState = 2;
    /**
     * One row per unit kind: seven rows, matching the seven-entry unit stat arrays. Rows 0 and 1
     * are identical.
     */
    private static short[][] characterFrames = {{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75},
            {62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, {46, 46, 45, 45, 47, 47, 48, 48, 49, 44, 50, 51},
            {2, 2, 1, 1, 3, 3, 4, 4, 5, 0, 6, 7}, {10, 10, 9, 9, 11, 11, 12, 12, 13, 8, 14, 15},
            {18, 18, 17, 17, 19, 19, 20, 20, 21, 16, 22, 23}, {54, 54, 53, 53, 55, 55, 56, 56, 57, 52, 58, 59}};
    /**
     * Sprites for a unit in knockback. The row is unitType and the column is unitState 0 to 3, the
     * direction the unit is flying.
     */
    private static short[][] knockbackFrames = {{509, 508, 510, 515}, {509, 508, 510, 515}, {282, 281, 283, 288}, {49, 48, 50, 51},
            {450, 449, 451, 452}, {450, 449, 451, 452}, {486, 485, 487, 492}};
    /**
     * Sprites for a stunned unit, unitState 6. The row is unitType and the column is unitFacing.
     */
    private static short[][] stunnedFrames = {{550, 549, 551, 552}, {574, 573, 575, 576}, {310, 309, 311, 312}, {56, 53, 59, 62},
            {460, 459, 461, 462}, {472, 471, 473, 474}, {500, 499, 501, 502}};
    /**
     * Push found by the latest collision scan: x correction, y correction and a sign of plus or
     * minus one. -666 on an axis means that axis needs no correction. Callers add the correction
     * plus the sign, which leaves one unit of gap.
     */
    private static int bestDx = 0;
    private static int bestDy = 0;
    private static int bestSign = 0;
    /**
     * Per-area seed handed to GameMain.setSeed when the area is entered.
     */
    private static byte[] areaSeed;
    /**
     * Per-area music id. A negative id keeps whatever music is playing.
     */
    private static byte[] areaMusic;
    /**
     * Tile grid of the current area, gridWidth by gridHeight, with -1 for empty cells. Values up
     * to compositeBase are single sprite ids, and larger values point at a sprite pair in
     * cellMarks. Every enterArea call rebuilds it.
     */
    private static short[] cellGrid;
    /**
     * Per-area fill tile that pass 1 of enterArea paints below each edge running toward +x.
     */
    private static short[] areaParam;
    /**
     * Grid size in cells, one more than the largest edge end coordinate of the area, as computed
     * in enterArea.
     */
    private static short gridWidth;
    private static short gridHeight;
    /**
     * Totals for the whole level, read from the header by loadLevelData. Each area's share is a
     * range recorded in areaRanges.
     */
    private static short segmentCount;
    private static short areaCount;
    private static short pointCount;
    private static short rectCount;
    /**
     * Five shorts per fill rectangle: left, top, right and bottom in grid cells, then the tile to
     * fill with. Pass 2 of enterArea fills rows top to bottom - 1 and columns left to right - 1.
     */
    private static short[] rects;
    /**
     * One more than the count stored in the level data. The last index is reserved for a copy of
     * one hero, filled by spawnUnit and driven by the extra pass of updateUnits.
     */
    private static short unitCount;
    /**
     * Area shown now. homeArea is the area last entered with a full reset, and heroes move, units
     * act, triggers fire and spawns run only while the two are equal.
     */
    public static short currentArea;
    private static short homeArea;
    /**
     * One row per area plus a closing row. Columns: 0 pieces, 1 units, 2 edges, 3 fill rectangles,
     * 4 triggers. Row i holds where area i starts in each list and row i + 1 where it ends, so row
     * 0 is all zeros.
     */
    private static short[][] areaRanges;
    /**
     * Four shorts per edge: x1, y1, x2 and y2 in world units, which are grid cells shifted left by
     * 9. enterArea widens the current area's edges into one-cell boxes and keeps the loaded values
     * in savedSegments until the area is left.
     */
    private static short[] levelEdges;
    /**
     * Tile id for each edge. fillTileLine paints it along the edge, and linkNeighbor maps it to a
     * partner tile.
     */
    private static short[] segmentDirs;
    /**
     * Fixed capacity of 50 sprite pairs, two shorts each.
     */
    private static short[] cellMarks = new short[100];
    /**
     * Number of sprite pairs stored in cellMarks for the current area. Grid value compositeBase +
     * n refers to pair n - 1.
     */
    private static short pairCount;
    /**
     * Loaded copies of the current area's edges. They are written back into levelEdges when
     * another area is entered with isNew false.
     */
    private static short[] savedSegments;
    /**
     * Largest plain tile id in the grid once rectangles are filled. Grid values above it are pair
     * references into cellMarks.
     */
    private static short compositeBase;
    /**
     * Scatter table for enterArea. The first short of a row is a grid tile value and the rest are
     * candidates for a second sprite on such a cell. Bits 0x0800 and 0x1000 of a candidate set how
     * rare it is, and they are stripped before storing.
     */
    private static short[][] pairTable;
    /**
     * Resource id of the level data for levels 0 to 6.
     */
    private static final short[] levelIds = {30, 31, 32, 33, 34, 35, 36};
    /**
     * Key sequence matched by keyPressed. cheatIndex counts how many of its keys have matched in a
     * row.
     */
    private static byte[] cheatCode;
    private static byte cheatIndex;
    /**
     * Read by drawOverlay in phases 22 and 23, where a value of 1 draws the menu with its frame.
     */
    public static byte menuSelection;
    /**
     * Quiz outcome: 0 while cards are being answered, then quizPassedState or quizFailedState once
     * decided.
     */
    private static byte pendingState;
    /**
     * The six card bytes of the current quiz after missing cards are removed. Only the first
     * totalCards entries are used.
     */
    private static byte[] cardFlags;
    /**
     * Per card: -1 unanswered, 0 answered right, 1 answered wrong. Answered cards are disabled in
     * the menu and cannot be opened again.
     */
    private static byte[] cardResults;
    /**
     * Index of the highlighted card. Its menu row is cardCursor + 1, because row 0 is the title.
     */
    private static byte cardCursor;
    private static byte matchCount;
    /**
     * 0 while choosing a card, and 1 or 2 while the answer menu is open with that row highlighted.
     */
    private static byte mode;
    /**
     * Correct answers needed to pass, taken from the low three bits of op 3's mask.
     */
    private static byte targetCount;
    /**
     * Nonzero when one wrong answer fails the quiz at once.
     */
    private static byte strictQuiz;
    /**
     * Cards that can still be answered. When it reaches zero without enough correct answers, the
     * quiz fails.
     */
    private static byte remaining;
    private static byte totalCards;
    /**
     * Set after each cursor move so that the next quiz frame ignores input.
     */
    private static boolean skipFrame;
    /**
     * Trigger boxes in world units. When triggerLeft is 0 the trigger is a value trigger, and
     * triggerRight and triggerBottom hold its mode and value instead of box edges.
     */
    private static short[] triggerLeft;
    private static short[] triggerTop;
    private static short[] triggerRight;
    private static short[] triggerBottom;
    /**
     * Holds the triggerEnabledFlag, triggerDisableOnEndFlag, triggerPlayerOneFlag,
     * triggerPlayerTwoFlag and triggerOnceFlag bits.
     */
    private static byte[] triggerFlags;
    /**
     * Script of each trigger, indexed like the trigger arrays. Element 0 is the op count, followed
     * by opcodes, each with its operands as sized by codeLengths.
     */
    private static short[][] triggerScripts;
    private static short triggerCount;
    /**
     * Script to run when a quiz or question is failed or abandoned. runScriptStep resets it to -1
     * before each op, so only ops 3 and 19 leave it set.
     */
    private static short nextScript;
    /**
     * Trigger whose script is running, or -1. The value 666 marks a dialog owned by no script;
     * while it is set, selectTarget starts nothing and runScriptStep runs no op.
     */
    private static int activeEntity;
    /**
     * Per player, the once-only trigger it last fired, or -1 after it left that trigger.
     */
    private static short[] lastHitEntity;
    /**
     * Ops still to run in the active script, counted down by finishOp.
     */
    private static int opsLeft;
    private static int scriptPos;
    /**
     * -1 when no op is waiting. Otherwise it is mostly the opcode that waits (1, 3, 13, 14, 15,
     * 16, 18, 19, 24, 26, 27 or 28), or 31 and 32 for the cheat and pause menus, or 22 and 23 for
     * level 7. tick freezes the world during the dialog phases.
     */
    private static byte phase;
    /**
     * Countdown in ms for timed phases, for the pause after a quiz result and for the transition
     * animation.
     */
    private static int animTime;
    /**
     * Starting length of an op 1 wait, kept so drawWaitBar can show how much is left.
     */
    private static int waitTotal;
    /**
     * Eight spawn groups of five shorts each: x, y, kind, direction and count. An x of -1 marks a
     * free group.
     */
    private static short[] spawnGroups;
    /**
     * Milliseconds since the last spawn round. A round runs every 2000 ms.
     */
    private static int spawnTimer;
    /**
     * What ops 10, 13 and 15 act on: 0 a piece, 1 a unit, 5 a hero. scriptTarget is its index.
     */
    private static byte scriptTargetKind;
    private static short scriptTarget;
    /**
     * Direction given by op 13, or the transitionFrames row picked by ops 27 and 28.
     */
    private static byte lastKey;
    /**
     * Distance still to travel for op 13, taken down by every step of the moving target.
     */
    private static short distanceLeft;
    /**
     * Spawn point for op 5 and camera point for op 14. Op 13 stores its total distance in homeX so
     * updateMovers can slow kind 330 near the start of its path.
     */
    private static short homeX;
    private static short homeY;
    /**
     * When set, drawHud draws nothing. startLevel clears it.
     */
    private static boolean hudHidden;
    /**
     * Trigger that last ran a quiz. failedTries carries over only to another try from the same
     * trigger.
     */
    private static int lastScript;
    /**
     * Failed or abandoned quiz tries. 0 earns the full reward, 1 earns half, and more earn
     * nothing.
     */
    private static short failedTries;
    /**
     * Help page state of the quiz tutorial, explained in updateFrame. It is 0 at level start and
     * -1 once the pages are done.
     */
    private static byte helpPage;
    /**
     * Set by op 11. paint blacks out the screen behind the score summary, and fire then finishes
     * the level.
     */
    private static boolean blackout;
    /**
     * Set when a hero's energy runs out or op 12 runs. Fire on the message then finishes or
     * restarts the level.
     */
    private static boolean gameOver;
    /**
     * Music id last dispatched. startLevel resets it to -1 so the first area dispatches.
     */
    public static byte musicId;
    /**
     * Seven HUD digits, least significant first. Each holds digit × 1000 plus the progress of its
     * roll toward the next digit, so 3600 is a 3 more than halfway to 4.
     */
    private static short[] scoreDigits;
    /**
     * Digit that is rolling now. rollSpeed keeps the largest recent gain and speeds up the roll.
     */
    private static byte rollingDigit;
    private static short rollSpeed;
    public static ListScreen menu;
    /**
     * Level score, kept at zero or above by addScore.
     */
    private static short score;
    /**
     * Units killed in each area. Value triggers with mode 1 compare it with triggerBottom.
     */
    private static short[] killCount;
    /**
     * Index of the boss unit, or -1. It gets four times the hit points, moves a quarter faster,
     * hits for half as much again and pays ten times its price. Killing it clears this to -1.
     */
    private static short bossUnit;
    /**
     * Per-area bitmask of the areaGroupIds entries to keep loaded.
     */
    public static int[] areaMasks;
    /**
     * Units killed by the piece now sliding. They are paid as a combo bonus when the piece stops.
     */
    private static byte deadCount;
    /**
     * Power-ups, all cleared by resetState. fastMode shortens op 1 waits, doubleStrike makes hero
     * one's hits cost two hit points, quizHeadStart counts one answer in advance when more than
     * one is needed, and noDamage from the cheat menu blocks unit damage.
     */
    private static boolean fastMode;
    private static boolean doubleStrike;
    private static boolean quizHeadStart;
    private static boolean noDamage;
    /**
     * Per hero, set during a tick while some unit is in its attack state against that hero. tick
     * clears both at its start.
     */
    private static boolean[] underAttack;
    /**
     * Random source for scattering extra sprites in enterArea. startLevel creates a new one for
     * every level except 7.
     */
    private static Random random;
    /**
     * True while the camera eases toward the active hero or an op 14 point. Once it arrives, the
     * camera locks onto the hero each tick while battle is on.
     */
    private static boolean cameraMoving;
    /**
     * Read cursor into the level data bytes, shared by the read helpers.
     */
    private static int readPos;
    /**
     * Unit that hero one is striking. The hit lands once heroAnimTime reaches 480.
     */
    private static int struckUnit;
    /**
     * Boxes hit so far in the current tryRect scan. The first hit seeds the best push, and later
     * hits merge into it.
     */
    private static byte hitCount;
    /**
     * showMenu takes its alternate layout only when the style argument equals this value. Every
     * call here passes defaultStyle.
     */
    private static byte menuCursor;
    private static byte defaultStyle;
    /**
     * Scratch outputs. projectIso writes a screen point to bodyW and bodyH, setCellSize writes a
     * footprint there, setEndpoints writes a box into all four, and the collision helpers write a
     * push into bodyW, bodyH and bodyD and a hit index into bodyId. Each of these calls overwrites
     * what the last one left.
     */
    private static int bodyW;
    private static int bodyH;
    private static int bodyD;
    private static int bodyId;
    /**
     * tryMove resets it to -1 and sets it to 0 when it finds a hit with checkSpecial on. A
     * sidestepping unit gives up and picks a new heading when it reads 0.
     */
    private static int contactFlag;
    /**
     * Draw list rebuilt each paint. Types are 0 hero one, 1 piece, 2 unit, 3 hero two and 4
     * particles, each with a world box and an index. drawOrder is sorted so that drawEntries can
     * paint from the last entry to the first.
     */
    private static byte[] drawTypes;
    private static short[] drawLeft;
    private static short[] drawRight;
    private static short[] drawTop;
    private static short[] drawBottom;
    private static short[] drawIds;
    private static short[] drawOrder;
    private static short drawCount;
    /**
     * Six floating labels of five shorts each: countdown in ms, which starts at 1000, then x, y, a
     * number or a text kind, and 1 for a number or 0 for a text.
     */
    private static short[] labels;
    /**
     * Eight screen transition animations of six tiles each. paint tiles the whole screen with one
     * frame of the chosen row.
     */
    private static int[][] transitionFrames;
    /**
     * Held keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 switch. Many paths clear it
     * (outside battle, on pause, on entering an area, after dialogs) so a stale key does not move
     * a hero.
     */
    private static int keyFlags;
    /**
     * Heroes are squares heroSize wide, half a 512-unit grid cell. interactBoxSize is the reach of
     * the box in front of a hero used to strike or stun units.
     */
    private static short heroSize;
    private static short interactBoxSize;
    /**
     * Hero positions in world units: index 0 is hero one and index 1 is hero two.
     */
    private static short[] heroX;
    private static short[] heroY;
    /**
     * Positions that trigger areas test. updateGame copies heroX and heroY here each tick and then
     * writes the intended new position while a hero moves.
     */
    private static short[] playerX;
    private static short[] playerY;
    /**
     * Respawn positions, saved on each full-reset area entry and restored by handleDefeat.
     */
    private static short[] savedHeroX;
    private static short[] savedHeroY;
    /**
     * Movement speed of each hero in world units per 32 ms.
     */
    private static short[] speedScale;
    private static byte[] facing;
    private static short[] energy;
    /**
     * Energy caps per hero: 100 for hero one and 50 for hero two. Each must stay nonzero because
     * drawEnergyBars divides by it.
     */
    private static byte[] maxEnergy;
    /**
     * 4 for an active hero. 5 hides it from drawing, collisions and the unit pass, and control
     * moves to the other hero.
     */
    private static byte[] heroState;
    /**
     * cooldown[0] is hero one's strike timer in ms and freezes that hero while positive.
     * cooldown[1] is no timer: each tick it starts at -1 and becomes the unit hero two has just
     * stunned, which selects hero two's action frames.
     */
    private static int[] cooldown;
    /**
     * Milliseconds a hero has spent walking or striking, reset when idle. It picks the animation
     * frame.
     */
    private static int[] heroAnimTime;
    /**
     * Milliseconds left of the hurt blink on the HUD. Each hit sets it to 600.
     */
    private static int[] hurtTimer;
    /**
     * Hero under player control, followed by the camera.
     */
    private static byte activeIndex;
    /**
     * Hero copied into the reserved last unit, or -1. While it is set, that unit walks like an
     * enemy and its position and facing are written back to the hero.
     */
    private static byte activeSlot;
    /**
     * While false, held keys are dropped, units do not damage heroes and the camera does not lock
     * onto the hero.
     */
    private static boolean battleActive;
    /**
     * Milliseconds of blinking invulnerability left, or -1.
     */
    private static int flashTimer;
    /**
     * Pushable piece hero one touched while walking, taken into grabSlot by the next fire press.
     */
    private static short pendingCell;
    /**
     * Piece hero one carries, or -1. It follows the hero, is drawn raised and is skipped by
     * collision scans.
     */
    private static short grabSlot;
    /**
     * True for a tick in which hero one pushes a piece, which selects the push pose.
     */
    private static boolean pushing;
    /**
     * Unit arrays, one entry per unit of the level plus the reserved last one. unitState: 0 to 3
     * knocked back in that direction, 4 walking, 5 gone, 6 stunned, 7 idle until a script moves
     * it. actionState while walking: 0 choose a heading, 1 walk, 2 attack, 3 blocked, 4 sidestep.
     */
    private static short[] unitX;
    private static short[] unitY;
    private static byte[] unitType;
    private static byte[] unitFacing;
    private static byte[] unitState;
    private static byte[] actionState;
    private static int[] actionTimer;
    private static byte[] hitPoints;
    private static int[] animTick;
    private static byte[] unitFlags;
    /**
     * Per unit type 0 to 6: hit points at spawn, damage per hit, speed in world units per 32 ms,
     * and the score paid for a kill.
     */
    private static byte[] characterHitPoints;
    private static byte[] characterDamage;
    private static byte[] characterSpeed;
    private static byte[] characterPrice;
    /**
     * Units are unitSize squares, unitReach is the length of their melee box, and attackSpeed is
     * ms per attack frame.
     */
    private static short unitSize;
    private static short unitReach;
    private static int attackSpeed;
    /**
     * Piece arrays for the whole level: position in world units, sprite kind and cellFlags.
     * cellFlags 0 to 3 slide the piece in that direction, 5 removes it, and any other value above
     * 3 makes it a solid piece at rest.
     */
    private static short[] cellX;
    private static short[] cellY;
    private static short[] cellKind;
    private static byte[] cellFlags;
    private static int slideSpeed;
    /**
     * Milliseconds since a power-up was collected, or -1. The marker ring around hero slotSelect
     * shows until 1500.
     */
    private static int hintTimer;
    private static int slotSelect;
    /**
     * Particle systems: hitEffect for hero strikes and the summary screen, effectsA and
     * effectPanel for the particles that emitRectEffects starts.
     */
    private static Animator hitEffect;
    private static Animator effectsA;
    /**
     * Box of the latest emitRectEffects call. buildDrawList adds it as type 4, so both particle
     * systems are depth-sorted with it.
     */
    private static int effectLeft;
    private static int effectTop;
    private static int effectRight;
    private static int effectBottom;
    private static Animator effectPanel;
    /**
     * Size of the wrapping back buffer (rounded down to even), its halves, and the pixel step of
     * one grid cell along x and y.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int cellStepX;
    private static int cellStepY;
    /**
     * Wrapping back buffer holding the tile background. drawTileMap paints into it, and
     * drawTiledBackground copies it to the screen.
     */
    public static Image offscreenImage;
    public static Graphics backBuffer;
    /**
     * True while drawTileMap paints the buffer. paint skips a frame that comes in meanwhile
     * instead of showing a half-drawn buffer.
     */
    private static boolean drawing;
    /**
     * One-shot presses for dialogs, set by keyPressed and cleared at the end of every updateFrame.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean firePressed;
    public static boolean switchPressed;

    /**
     * unitState of a walking unit. The directions below also serve as facing, unitFacing,
     * knockback states and slide flags.
     */
    public static final byte STATE_WALK = 4;
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;

    static {
        // enterArea looks rows up by their first short and picks one of the remaining entries at
        // random.
        pairTable = new short[][]{{607, 2060, 2058, 2056}, {639, 2061, 2059, 2057}, {608, 2060, 2058, 2056},
                {640, 2061, 2059, 2057}, {624, 2060, 2058, 2056}, {656, 2061, 2059, 2057}, {625, 2060, 2058, 2056},
                {657, 2061, 2059, 2057}, {626, 2060, 2058, 2056}, {658, 2061, 2059, 2057}, {634, 7, 19, 25, 42},
                {666, 15, 21, 27, 43}, {633, 19, 25, 42}, {665, 21, 27, 43},
                {605, 6, 18, 24, 28, 30, 32, 34, 36, 38, 42}, {637, 14, 20, 26, 29, 31, 33, 35, 37, 39, 43},
                {172, 1, 2064, 22}, {176, 3, 4113, 4119, 4136}, {181, 4}, {182, 5}, {175, 2}};
        cheatIndex = 0;
        // Typing these six keys in order while no script or dialog is open brings up the cheat
        // menu.
        cheatCode = new byte[]{13, 17, 12, 14, 16, 16};
        cardFlags = new byte[6];
        cardResults = new byte[6];
        lastHitEntity = new short[2];
        // 40 shorts, eight spawn groups of five.
        spawnGroups = new short[40];
        // One per HUD digit, least significant first.
        scoreDigits = new short[7];
        // A single menu shared by every dialog. showMenu clears and refills it.
        menu = new ListScreen();
        underAttack = new boolean[2];
        hitCount = 0;
        menuCursor = 0;
        defaultStyle = 1;
        // Draw list entries live in parallel arrays of 50 slots; the same index in each array
        // describes one entry.
        drawTypes = new byte[50];
        drawLeft = new short[50];
        drawRight = new short[50];
        drawTop = new short[50];
        drawBottom = new short[50];
        drawIds = new short[50];
        drawOrder = new short[50];
        // 30 shorts, six label records of five.
        labels = new short[30];
        transitionFrames = new int[][]{{122, 130, 138, 146, 154, 162}, {121, 129, 137, 145, 153, 161},
                {119, 127, 135, 143, 151, 159}, {116, 124, 132, 140, 148, 156}, {120, 128, 136, 144, 152, 160},
                {117, 125, 133, 141, 149, 157}, {118, 126, 134, 142, 150, 158}, {123, 131, 139, 147, 155, 163}};
        short[] offsets = {-181, -182, -183, -184, -185, -186};
        // World units: one grid cell is 512, so a hero is half a cell wide.
        heroSize = 256;
        interactBoxSize = 512;
        // Player arrays hold two entries: index 0 is player one and index 1 is player two, as
        // selectTarget uses them.
        heroX = new short[2];
        heroY = new short[2];
        playerX = new short[2];
        playerY = new short[2];
        savedHeroX = new short[2];
        savedHeroY = new short[2];
        speedScale = new short[2];
        facing = new byte[2];
        energy = new short[2];
        maxEnergy = new byte[2];
        heroState = new byte[2];
        cooldown = new int[2];
        heroAnimTime = new int[2];
        hurtTimer = new int[2];
        // A unit's melee reach, unitReach 340, is about 1.33 times its box, unitSize 256.
        unitSize = 256;
        unitReach = 340;
        // Sliding points move slideSpeed, 120 units, per 32 ms.
        slideSpeed = 120;
        drawing = false;
    }

    /**
     * Sets per-hero speeds and energy caps, the per-type unit tables and the three particle
     * systems. loadLevelData reads characterHitPoints and startLevel uses the particle systems, so
     * a GameScreen must be built before either runs.
     */
    public GameScreen() {
        speedScale[0] = 33;
        speedScale[1] = 33;
        maxEnergy[0] = 100;
        maxEnergy[1] = 50;
        attackSpeed = 160;
        characterHitPoints = new byte[7];
        characterDamage = new byte[7];
        characterSpeed = new byte[7];
        characterPrice = new byte[7];
        characterHitPoints[0] = 1;
        characterDamage[0] = 10;
        characterSpeed[0] = 27;
        characterPrice[0] = 10;
        characterHitPoints[1] = 1;
        characterDamage[1] = 20;
        characterSpeed[1] = 27;
        characterPrice[1] = 25;
        characterHitPoints[2] = 2;
        characterDamage[2] = 30;
        characterSpeed[2] = 33;
        characterPrice[2] = 50;
        characterHitPoints[3] = 1;
        characterDamage[3] = 5;
        characterSpeed[3] = 33;
        characterPrice[3] = 5;
        characterHitPoints[4] = 1;
        characterDamage[4] = 10;
        characterSpeed[4] = 27;
        characterPrice[4] = 15;
        characterHitPoints[5] = 1;
        characterDamage[5] = 15;
        characterSpeed[5] = 21;
        characterPrice[5] = 30;
        characterHitPoints[6] = 2;
        characterDamage[6] = 20;
        characterSpeed[6] = 27;
        characterPrice[6] = 50;
        hitEffect = new Animator(30, 0, 0, 0, 0, 1, false);
        effectsA = new Animator(100, 0, 0, 0, 0, 1, false);
        effectPanel = new Animator(100, 0, 20, 0, 0, 0, true);
    }

    // Builds the inventory menu: a "count/total" title line followed by one line per item.
    private static void showInventoryMenu() {
        String[] lines;
        (lines = new String[totalCards + 1])[0] = new StringBuffer().append(lookupText(92)).append(" ").append(matchCount).append("/").append(targetCount)
                .toString();
        for (int index = 0; index < totalCards; index++) {
            if ((cardFlags[index] & flagBlocked) == 0) {
                // The low five bits hold the item type, which indexes itemTextIds; that table
                // has 20 entries, so types must stay below 20.
                lines[index + 1] = lookupText(itemTextIds[cardFlags[index] & itemTypeMask]);
            } else {
                lines[index + 1] = lookupText(67);
            }
        }
        // compact is true, so every item row after the title gets style 16.
        showMenu(lines, null, true, defaultStyle);
        // Items already assigned cannot be chosen again.
        for (int index = 0; index < totalCards; index++) {
            if (cardResults[index] > -1) {
                menu.getItem(index + 1).enabled = false;
            }
        }
        cardCursor = 0;
    }

    /**
     * Draws the quiz menu centred on the 240 by 279 play area, with a tiled back and a border, and
     * only in phase 3.
     */
    private static void paintMenuDialog(Graphics graphics) {
        if (phase == 3) {
            graphics.setClip(0, 0, 240, 299);
            int left = 120 - (menu.getContentWidth() >> 1);
            int top = 139 - (menu.getContentHeight() >> 1);
            GameMain.drawTiled(left, top, menu.getContentWidth(), menu.getContentHeight(), 192, graphics);
            drawFrame(left, top, menu.getContentWidth(), menu.getContentHeight(), graphics);
            // Help pages, helpPage 3 to 5, are painted by drawOverlay instead.
            if (helpPage <= 2) {
                menu.paintItems(graphics, left, top);
            }
            graphics.setClip(0, 0, 240, 279);
        }
    }

    private static void startEvent(short event) {
        activeEntity = event;
        // Entry 0 of a script is its first command and scriptPos points at the next entry to
        // read. The trigger index doubles as the script index.
        opsLeft = triggerScripts[event][0];
        scriptPos = 1;
    }

    // Starts the first enabled trigger of the current map that fires: value triggers when byValue is set,
    // otherwise area triggers touched by the players.
    private static void selectTarget(boolean byValue, int value) {
        if (activeEntity == -1) {
            // A map's triggers occupy the index range from areaRanges[currentArea][4] up to the next
            // map's start, so areaRanges needs a row past the last map. Index order sets priority,
            // because the first trigger that fires returns.
            for (short trigger = areaRanges[currentArea][4]; trigger < areaRanges[currentArea + 1][4]; trigger++) {
                int touchesPlayerTwo = 0;
                int touchesPlayerOne = 0;
                if ((triggerFlags[trigger] & triggerEnabledFlag) != 0) {
                    // Value triggers have triggerLeft 0. Mode 1 in triggerRight fires when the
                    // area's kill count equals triggerBottom. Mode 0 fires when the passed value,
                    // the index of a unit just killed in updateUnits, equals it.
                    if (byValue) {
                        if (triggerLeft[trigger] == 0) {
                            if (triggerRight[trigger] == 1 && triggerBottom[trigger] == killCount[currentArea]) {
                                startEvent(trigger);
                                return;
                            }
                            if (triggerRight[trigger] == 0 && triggerBottom[trigger] == value) {
                                startEvent(trigger);
                                return;
                            }
                        }
                    } else if (triggerLeft[trigger] != 0) {
                        // Each player counts as a square of heroSize centred on its position;
                        // with 256 it reaches 128 to each side.
                        if (rectsOverlap(playerX[0] - (heroSize >> 1), playerY[0] - (heroSize >> 1), playerX[0] + (heroSize >> 1), playerY[0] + (heroSize >> 1),
                                triggerLeft[trigger], triggerTop[trigger], triggerRight[trigger], triggerBottom[trigger])) {
                            touchesPlayerOne = 1;
                        }
                        if (rectsOverlap(playerX[1] - (heroSize >> 1), playerY[1] - (heroSize >> 1), playerX[1] + (heroSize >> 1), playerY[1] + (heroSize >> 1),
                                triggerLeft[trigger], triggerTop[trigger], triggerRight[trigger], triggerBottom[trigger])) {
                            touchesPlayerTwo = 1;
                        }
                        // Fires when a hero named by the player bits touches the box, or when both
                        // heroes touch it, whatever the bits say.
                        if ((triggerFlags[trigger] & triggerPlayerOneFlag) != 0 && touchesPlayerOne != 0 || (triggerFlags[trigger] & triggerPlayerTwoFlag) != 0 && touchesPlayerTwo != 0 || touchesPlayerOne != 0 && touchesPlayerTwo != 0) {
                            if (touchesPlayerTwo != 0 && lastHitEntity[1] != trigger || touchesPlayerOne != 0 && lastHitEntity[0] != trigger || (triggerFlags[trigger] & triggerOnceFlag) == 0) {
                                if ((triggerFlags[trigger] & triggerOnceFlag) != 0) {
                                    if (touchesPlayerTwo != 0) {
                                        lastHitEntity[1] = trigger;
                                    }
                                    if (touchesPlayerOne != 0) {
                                        lastHitEntity[0] = trigger;
                                    }
                                }
                                startEvent(trigger);
                                return;
                            }
                        } else {
                            // A player left the area: the trigger may fire again on re-entry.
                            if (lastHitEntity[1] == trigger && touchesPlayerTwo == 0) {
                                lastHitEntity[1] = -1;
                            }
                            if (lastHitEntity[0] == trigger && touchesPlayerOne == 0) {
                                lastHitEntity[0] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    // Runs script operations of the active entity until one waits for a timer or input.
    private static void runScriptStep() {
        // A waiting op leaves phase set, so nothing more runs until updateFrame, a movement step
        // or a camera pan calls finishOp, which comes back here.
        if (activeEntity == -1 || phase != -1) {
            return;
        }
        // A script is a short array. Element 0 holds how many ops it runs, which startNextScript
        // copies into opsLeft. scriptPos is the read cursor, and every case must advance it
        // by exactly its operand count.
        short[] script = triggerScripts[activeEntity];
        short op = script[scriptPos++];
        // Ops that set no fallback leave -1, so abandoning their dialog simply ends the script.
        nextScript = -1;
        switch (op) {
            case 0: {
                // Op 0 moves both heroes to another area. Operands: the area, two positions stored
                // without the +512 the loader adds, and one facing shared by both heroes.
                short areaId = script[scriptPos++];
                heroX[0] = (short) (script[scriptPos++] + 512);
                heroY[0] = (short) (script[scriptPos++] + 512);
                heroX[1] = (short) (script[scriptPos++] + 512);
                heroY[1] = (short) (script[scriptPos++] + 512);
                facing[0] = (byte) script[scriptPos++];
                facing[1] = facing[0];
                // The hero held in the reserved unit is copied there again at its new position,
                // before the area changes.
                if (activeSlot == 1) {
                    spawnUnit((byte) 1);
                }
                if (activeSlot == 0) {
                    spawnUnit((byte) 0);
                }
                // isNew false writes back the edges of the area being left. fullReset true clears
                // spawn groups, saves respawn points and makes the new area home.
                enterArea(areaId, false, true, heroX[activeIndex], heroY[activeIndex]);
                break;
            }
            case 1:
                if (fastMode) {
                    // The delay operand is in whole units: 4 waits 3000 ms in fast mode and 4000
                    // ms otherwise. waitTotal keeps the starting total.
                    animTime = script[scriptPos++] * 750;
                } else {
                    animTime = script[scriptPos++] * 1000;
                }
                waitTotal = animTime;
                phase = 1;
                return;
            case 2: {
                short slot = script[scriptPos++];
                short value = script[scriptPos++];
                if (value > -1) {
                    // A negative kind leaves the piece's sprite as it is.
                    cellKind[slot] = value;
                }
                finishOp();
                return;
            }
            case 3: {
                // failedTries only carries over when the same entity runs the quiz again.
                if (lastScript != activeEntity) {
                    failedTries = 0;
                }
                lastScript = activeEntity;
                pendingState = 0;
                byte flaggedCount = 0;
                byte removedCount = 0;
                for (byte slot = 0; slot < 6; slot++) {
                    // -1 marks a missing card; only present cards are tested for flagBlocked. Each
                    // present card moves up over the missing ones, so the first totalCards slots
                    // hold them.
                    cardFlags[slot - removedCount] = (byte) script[scriptPos++];
                    if (cardFlags[slot - removedCount] == -1) {
                        removedCount++;
                    } else {
                        if ((cardFlags[slot - removedCount] & flagBlocked) != 0) {
                            flaggedCount++;
                        }
                    }
                    cardResults[slot] = -1;
                }
                totalCards = (byte) (6 - removedCount);
                remaining = (byte) (totalCards - flaggedCount);
                matchCount = 0;
                short maskBits;
                // The low three bits give the number of correct answers needed, from 0 to 7, and
                // the strictQuizFlag bit makes a wrong answer fail at once. A value of 35 gives
                // targetCount 3 with strictQuiz set.
                targetCount = (byte) ((maskBits = script[scriptPos++]) & 7);
                strictQuiz = (byte) (maskBits & strictQuizFlag);
                if (quizHeadStart && targetCount > 1) {
                    matchCount = 1;
                }
                // One operand is skipped without being read.
                scriptPos++;
                nextScript = script[scriptPos++];
                cardCursor = 0;
                mode = 0;
                keyFlags = 0;
                phase = 3;
                showInventoryMenu();
                return;
            }
            case 4:
                // Op 4 enables the trigger given as operand; op 8 below disables one.
                triggerFlags[script[scriptPos++]] |= triggerEnabledFlag;
                break;
            case 5: {
                homeX = script[scriptPos++];
                homeY = script[scriptPos++];
                short kind = script[scriptPos++];
                short direction = script[scriptPos++];
                short count = script[scriptPos++];
                boolean isNew = true;
                // spawnGroups holds groups of five shorts: x, y, kind, direction and count, with x -1
                // marking a free group. A group already at these coordinates blocks a duplicate,
                // and when no group is free the request is dropped.
                for (int i = 0; i < spawnGroups.length / 5; i++) {
                    if (spawnGroups[i * 5] == homeX && spawnGroups[i * 5 + 1] == homeY) {
                        isNew = false;
                    }
                }
                if (isNew) {
                    for (int i = 0; i < spawnGroups.length / 5; i++) {
                        if (spawnGroups[i * 5] == -1) {
                            spawnGroups[i * 5] = homeX;
                            spawnGroups[i * 5 + 1] = homeY;
                            spawnGroups[i * 5 + 2] = kind;
                            spawnGroups[i * 5 + 3] = direction;
                            spawnGroups[i * 5 + 4] = count;
                            break;
                        }
                    }
                }
                finishOp();
                return;
            }
            case 6:
                // Op 6 suspends battle: held keys drop, units stop landing hits and the camera
                // stops locking onto the hero.
                battleActive = false;
                break;
            case 7:
                // Op 7 resumes battle and lets the camera ease back to the active hero.
                cameraMoving = true;
                battleActive = true;
                break;
            case 8:
                triggerFlags[script[scriptPos++]] &= ~triggerEnabledFlag;
                break;
            case 9: {
                short target = script[scriptPos++];
                // When triggerDisableOnEndFlag is set on the running entity, its own
                // triggerEnabledFlag is cleared as control leaves it.
                if ((triggerFlags[activeEntity] & triggerDisableOnEndFlag) != 0) {
                    triggerFlags[activeEntity] &= ~triggerEnabledFlag;
                }
                phase = -1;
                triggerFlags[target] |= triggerEnabledFlag;
                lastHitEntity[0] = target;
                lastHitEntity[1] = target;
                startEvent(target);
                // The target script starts in this same call, without waiting for the next tick.
                runScriptStep();
                return;
            }
            case 10: {
                scriptTargetKind = (byte) script[scriptPos++];
                scriptTarget = script[scriptPos++];
                byte value = (byte) script[scriptPos++];
                // Kind 0 sets a piece's flags, where 0 to 3 starts it sliding. Kind 1 sets a
                // unit's state and kind 5 a hero's state; other kinds change nothing.
                switch (scriptTargetKind) {
                    case 0:
                        cellFlags[scriptTarget] = value;
                        break;
                    case 1:
                        unitState[scriptTarget] = value;
                        break;
                    case 5:
                        heroState[scriptTarget] = value;
                        break;
                }
                finishOp();
                return;
            }
            case 11: {
                triggerFlags[activeEntity] &= ~triggerEnabledFlag;
                int total = 0;
                // Op 11 ends the level with a summary: the best score is kept, total sums the best
                // scores of levels 0 to 5, and blackout makes fire call finishLevel.
                if (GameMain.levelScores[currentLevel] < score) {
                    GameMain.levelScores[currentLevel] = score;
                }
                for (int k = 0; k < 6; k++) {
                    total += GameMain.levelScores[k];
                }
                showMenu(new String[]{lookupText(70), " ", lookupText(71), new StringBuffer().append(score).append("/").append(GameMain.targetScores[currentLevel]).toString(), " ", lookupText(72), new StringBuffer().append("").append(total).toString()}, null, false, defaultStyle);
                phase = 24;
                blackout = true;
                return;
            }
            case 12:
                triggerFlags[activeEntity] &= ~triggerEnabledFlag;
                keyFlags = 0;
                // Op 12 shows text 68 as a game-over message. Fire then finishes or restarts the
                // level through the gameOver branch in updateFrame.
                showMenu(new String[]{lookupText(68)}, null, false, defaultStyle);
                phase = 24;
                activeEntity = 666;
                gameOver = true;
                return;
            case 13: {
                scriptTargetKind = (byte) script[scriptPos++];
                scriptTarget = script[scriptPos++];
                // Op 13 moves a target a set distance in one direction. The op finishes when
                // distanceLeft runs out in updateMovers, updateUnits or updateGame.
                lastKey = (byte) script[scriptPos++];
                distanceLeft = script[scriptPos++];
                homeX = distanceLeft;
                phase = 13;
                switch (scriptTargetKind) {
                    // For a piece, the direction becomes its cellFlags, so updateMovers slides it.
                    case 0:
                        cellFlags[scriptTarget] = lastKey;
                        break;
                    case 1:
                        // An idle unit in state 7 is woken to walk. It keeps lastKey as heading,
                        // because case 1 of updateUnits skips re-aiming for the scripted unit.
                        if (unitState[scriptTarget] == 7) {
                            unitState[scriptTarget] = STATE_WALK;
                        }
                        unitFacing[scriptTarget] = lastKey;
                        actionState[scriptTarget] = 1;
                        return;
                    case 5:
                        // For a hero, control switches to it, and updateGame turns lastKey into a
                        // held-key bit.
                        activeIndex = (byte) scriptTarget;
                        return;
                }
                return;
            }
            case 14:
                // Op 14 pans the camera to a point. updateGame finishes the op once the projected
                // offset reaches it.
                homeX = (short) (script[scriptPos++] + 512);
                homeY = (short) (script[scriptPos++] + 512);
                cameraMoving = false;
                phase = 14;
                return;
            case 15: {
                scriptTargetKind = (byte) script[scriptPos++];
                scriptTarget = script[scriptPos++];
                // Op 15 plays one attack of a unit. updateUnits finishes the op when the attack
                // animation ends.
                phase = 15;
                switch (scriptTargetKind) {
                    case 1:
                        if (unitState[scriptTarget] == 7) {
                            unitState[scriptTarget] = STATE_WALK;
                        }
                        setActionState(scriptTarget, (byte) 2);
                        animTick[scriptTarget] = 0;
                        return;
                    case 5:
                        activeIndex = (byte) scriptTarget;
                        return;
                }
                return;
            }
            case 16:
                // Op 16 waits 500 ms, drawn without a bar.
                animTime = 500;
                phase = 16;
                return;
            case 17: {
                byte kind = (byte) script[scriptPos++];
                short amount = script[scriptPos++];
                switch (kind) {
                    case 6:
                        // The change is applied only while score + amount stays at or above zero.
                        // Otherwise a message is shown and the script ends through the 666
                        // sentinel.
                        if (score + amount >= 0) {
                            addScore(amount, heroX[activeIndex], heroY[activeIndex]);
                            finishOp();
                            return;
                        }
                        showMenu(new String[]{lookupText(74)}, null, false, defaultStyle);
                        phase = 24;
                        activeEntity = 666;
                        opsLeft = 1;
                        return;
                    case 7:
                        // Kind 7 adds energy to the controlled hero, capped by addHealth.
                        addHealth(activeIndex, amount);
                        finishOp();
                        break;
                }
                return;
            }
            case 18: {
                keyFlags = 0;
                short textId = script[scriptPos++];
                // Op 18 shows one text and skips its other three operands. Fire continues the
                // script.
                scriptPos++;
                scriptPos++;
                scriptPos++;
                showMenu(new String[]{lookupText(textId)}, null, false, defaultStyle);
                phase = 18;
                return;
            }
            case 19: {
                keyFlags = 0;
                // Op 19 asks a question with two answers. Row 1 continues the script, and the
                // other row jumps to nextScript.
                short textA = script[scriptPos++];
                short textB = script[scriptPos++];
                short textC = script[scriptPos++];
                nextScript = script[scriptPos++];
                showMenu(new String[]{lookupText(textA), lookupText(textB), lookupText(textC)}, null, true, defaultStyle);
                phase = 19;
                return;
            }
            case 20:
                battleActive = false;
                // Op 20 moves to another area without a full reset, so homeArea stays and that
                // area's world stays still until a return. Operands are evaluated left to right:
                // area, then x, then y.
                enterArea(script[scriptPos++], false, false, (short) (script[scriptPos++] + 512), (short) (script[scriptPos++] + 512));
                break;
            case 21:
                // Op 21 returns to the home area at the controlled hero's position.
                enterArea(homeArea, false, false, heroX[activeIndex], heroY[activeIndex]);
                break;
            case 22:
                // Ops 22, 29 and 30 finish at once; op 23 does the same through the break.
                finishOp();
                return;
            case 23:
                break;
            case 24: {
                keyFlags = 0;
                short textId = script[scriptPos++];
                short item = script[scriptPos++];
                // Op 24 shows a text with an item id attached to its row.
                showMenu(new String[]{lookupText(textId)}, new short[]{item}, false, defaultStyle);
                phase = 24;
                return;
            }
            case 25: {
                // Op 25 unblocks one card of a quiz stored in another script. Operands: that
                // script, how many ops come before the quiz, and the card slot.
                short scriptIndex = script[scriptPos++];
                short count = script[scriptPos++];
                short slot = script[scriptPos++];
                // Skip over the first operations to find the card flags of the target op
                short offset = 1;
                for (int i = 0; i < count; i++) {
                    short code = triggerScripts[scriptIndex][offset];
                    offset += codeLengths[code];
                }
                // offset + 1 skips the quiz's opcode. Example: count 1 with a first op of code 1
                // (length 2) gives offset 3, so the quiz is at 3 and card 0 at 4.
                triggerScripts[scriptIndex][(short) (offset + 1) + slot] &= ~flagBlocked;
                break;
            }
            case 26: {
                // Op 26 shows an item message with text 79 below it on a black screen. Fire
                // continues the script.
                animTime = 3000;
                keyFlags = 0;
                battleActive = false;
                short textId = script[scriptPos++];
                short item = script[scriptPos++];
                showMenu(new String[]{new StringBuffer().append(lookupText(textId)).append("\n").append(lookupText(79)).toString()}, new short[]{item}, false, defaultStyle);
                phase = 26;
                return;
            }
            case 27:
            case 28:
                do {
                    // Any row whose first frame is negative is picked again.
                    lastKey = (byte) GameMain.randomInRange(0, transitionFrames.length - 1, GameMain.random);
                } while (transitionFrames[lastKey][0] < 0);
                animTime = 800;
                // Op 27 plays a transition forwards and turns battle off. Op 28 plays it
                // backwards. Both finish when the 800 ms run out.
                if (op == 27) {
                    phase = 27;
                    battleActive = false;
                    return;
                }
                phase = 28;
                return;
            case 29:
                finishOp();
                return;
            case 30:
                finishOp();
                return;
            default:
                return;
        }
        // Ops that break out of the switch finish here and go straight on to the next op.
        finishOp();
    }

    // Advances a waiting script operation and handles input for its dialog.
    private static void updateFrame(int elapsed) {
        // Serves only a waiting op. The one-shot presses are still cleared at the end either way.
        if (activeEntity != -1 && phase != -1) {
            switch (phase) {
                case 1:
                case 16:
                case 27:
                case 28:
                    animTime -= elapsed;
                    // A timed op finishes once its countdown is 1 or less, and the next op runs
                    // straight away.
                    if (animTime <= 1) {
                        finishOp();
                        break;
                    }
                    break;
                case 3:
                    // On help pages, up and down scroll the text instead of moving the card
                    // cursor.
                    if (helpPage > 2) {
                        if (upPressed) {
                            menu.scrollUp();
                        } else if (downPressed) {
                            menu.scrollDown();
                        }
                    }
                    quiz: {
                        // helpPage steps through three pages once. 0 shows text 115 and moves to
                        // 3, and fire on 3 sets 1. 1 shows 116 and moves to 4, and fire on 4 sets
                        // 2. 2 shows 117 and moves to 5, and fire on 5 returns to the cards with
                        // -1. Only currentLevel 0 starts this sequence.
                        if (currentLevel == 0 && helpPage == 0) {
                            showMenu(new String[]{lookupText(115)}, null, false, defaultStyle);
                            helpPage = 3;
                        } else if (helpPage == 1) {
                            showMenu(new String[]{lookupText(116)}, null, false, defaultStyle);
                            helpPage = 4;
                        } else if (helpPage == 2) {
                            showMenu(new String[]{lookupText(117)}, null, false, defaultStyle);
                            helpPage = 5;
                        } else {
                            if (pendingState <= 0) {
                                // skipFrame swallows one frame after each cursor move.
                                if (skipFrame) {
                                    skipFrame = false;
                                    break quiz;
                                }
                                if (upPressed) {
                                    if (helpPage <= 2) {
                                        if (mode == 0) {
                                            cardCursor--;
                                            if (cardCursor < 0) {
                                                cardCursor = (byte) (totalCards - 1);
                                            }
                                            skipFrame = true;
                                            // Row 0 of the menu is the title, so card n sits in
                                            // row n + 1.
                                            menu.setSelected(cardCursor + 1);
                                        } else {
                                            // The answer menu has the title in row 0 and the
                                            // choices in rows 1 and 2, and the cursor wraps
                                            // between them.
                                            mode--;
                                            if (mode < 1) {
                                                mode = 2;
                                            }
                                            menu.setSelected(mode);
                                        }
                                    }
                                    break quiz;
                                }
                                if (downPressed) {
                                    if (helpPage <= 2) {
                                        if (mode == 0) {
                                            cardCursor++;
                                            if (cardCursor > totalCards - 1) {
                                                cardCursor = 0;
                                            }
                                            skipFrame = true;
                                            menu.setSelected(cardCursor + 1);
                                        } else {
                                            mode++;
                                            if (mode > 2) {
                                                mode = 1;
                                            }
                                            menu.setSelected(mode);
                                        }
                                    }
                                    break quiz;
                                }
                                // Blocked cards ignore fire; the help pages take it whatever card
                                // the cursor is on.
                                if (firePressed && (helpPage > 2 || (cardFlags[cardCursor] & flagBlocked) == 0)) {
                                    if (helpPage == 3) {
                                        helpPage = 1;
                                        break quiz;
                                    }
                                    if (helpPage == 4) {
                                        helpPage = 2;
                                        break quiz;
                                    }
                                    if (helpPage == 5) {
                                        showInventoryMenu();
                                        helpPage = -1;
                                        break quiz;
                                    }
                                    if (mode != 0) {
                                        boolean failNow = false;
                                        // A card with answerOneFlag set expects answer 1; a card
                                        // without it expects answer 2.
                                        if (((cardFlags[cardCursor] & answerOneFlag) != 0 && mode == 1) || ((cardFlags[cardCursor] & answerOneFlag) == 0 && mode == 2)) {
                                            // Example: targetCount 3 with quizHeadStart starts
                                            // matchCount at 1, so two right answers in a row pass.
                                            matchCount++;
                                            if (matchCount == targetCount) {
                                                pendingState = quizPassedState;
                                                animTime = 1000;
                                            }
                                            cardResults[cardCursor] = 0;
                                        } else {
                                            // A wrong answer takes back one correct answer, never
                                            // going below zero. With strictQuiz set, it also fails
                                            // the quiz at once.
                                            matchCount--;
                                            if (matchCount < 0) {
                                                matchCount = 0;
                                            }
                                            if (strictQuiz != 0) {
                                                failNow = true;
                                            }
                                            cardResults[cardCursor] = 1;
                                        }
                                        // Every answer uses up one card, right or wrong.
                                        remaining--;
                                        if ((remaining <= 0 && matchCount < targetCount) || failNow) {
                                            pendingState = quizFailedState;
                                            animTime = 1000;
                                        }
                                        mode = 0;
                                        showInventoryMenu();
                                        break quiz;
                                    }
                                    // Fire on an unanswered card opens the answer menu: title 93
                                    // with choices 94 and 95.
                                    if (cardResults[cardCursor] < 0) {
                                        mode = 1;
                                        showMenu(new String[]{lookupText(93), lookupText(94), lookupText(95)}, null, true, defaultStyle);
                                    }
                                    break quiz;
                                }
                                if (!switchPressed || helpPage > 2) {
                                    break quiz;
                                }
                                // The switch key abandons the quiz and jumps to nextScript. It
                                // counts as a failed try only when at least one card was answered.
                                for (int i = 0; i < cardResults.length; i++) {
                                    if (cardResults[i] != -1) {
                                        failedTries++;
                                        break;
                                    }
                                }
                            } else {
                                // Pause on the result, then pay for a pass or count a failure.
                                animTime -= elapsed;
                                if (animTime > 0) {
                                    break quiz;
                                }
                                if (pendingState == quizPassedState) {
                                    // The reward is 50 per required answer: targetCount 3 pays 150
                                    // on the first try and 75 on the second, and later tries pay
                                    // nothing.
                                    if (failedTries == 0) {
                                        addScore((short) (targetCount * 50), heroX[1], heroY[1]);
                                    } else if (failedTries == 1) {
                                        addScore((short) ((targetCount * 50) >> 1), heroX[1], heroY[1]);
                                    }
                                    // A pass continues the script. A failure, or abandoning with
                                    // switch, jumps to nextScript below.
                                    failedTries = 0;
                                    finishOp();
                                    break quiz;
                                }
                                failedTries++;
                            }
                            startNextScript();
                        }
                    }
                    keyFlags = 0;
                    break;
                case 18:
                case 24:
                    // Dialog phases 18 and 24: fire closes the message, and up and down scroll
                    // long text.
                    if (firePressed) {
                        if (gameOver) {
                            phase = -1;
                            activeEntity = -1;
                            // On game over, fire finishes the level when currentLevel is 6 and
                            // restarts it otherwise.
                            if (currentLevel == 6) {
                                finishLevel();
                            } else {
                                handleDefeat(false);
                            }
                        } else if (blackout) {
                            finishLevel();
                        } else if (activeEntity == 666) {
                            phase = -1;
                            activeEntity = -1;
                        } else {
                            finishOp();
                        }
                    } else if (upPressed) {
                        menu.scrollUp();
                    } else if (downPressed) {
                        menu.scrollDown();
                    }
                    keyFlags = 0;
                    break;
                case 19:
                    // Question from op 19: row 1 continues the script, and any other row jumps to
                    // nextScript.
                    if (firePressed) {
                        if (menu.selected == 1) {
                            finishOp();
                        } else {
                            startNextScript();
                        }
                    } else if (upPressed || downPressed) {
                        if (menu.selected == 1) {
                            menu.setSelected(2);
                        } else {
                            menu.setSelected(1);
                        }
                    }
                    keyFlags = 0;
                    break;
                case 26:
                    // Message from op 26: fire continues the script.
                    if (firePressed) {
                        finishOp();
                    } else if (upPressed) {
                        menu.scrollUp();
                    } else if (downPressed) {
                        menu.scrollDown();
                    }
                    keyFlags = 0;
                    break;
                // Phase 31 is the cheat menu opened from keyPressed, and phase 32 is the pause
                // menu.
                case 31:
                case 32:
                    if (firePressed) {
                        if (phase == 31) {
                            // Cheat rows: 1 adds 100 points, 2 toggles noDamage, and 3 raises
                            // every level score to its target, unlocks and selects level 5 and
                            // saves.
                            if (menu.selected == 1) {
                                addScore((short) 100, heroX[activeIndex], heroY[activeIndex]);
                            } else if (menu.selected == 2) {
                                noDamage = !noDamage;
                            } else if (menu.selected == 3) {
                                for (int i = 0; i < 7; i++) {
                                    if (GameMain.levelScores[i] < GameMain.targetScores[i]) {
                                        GameMain.levelScores[i] = GameMain.targetScores[i];
                                    }
                                }
                                if (GameMain.levelScores[7] < 0) {
                                    GameMain.levelScores[7] = 0;
                                }
                                GameMain.unlockedLevel = 5;
                                GameMain.selectedLevel = 5;
                                GameMain.saveProgress();
                            }
                            activeEntity = -1;
                            phase = -1;
                        } else if (phase == 32) {
                            // Pause row 1 gives the level up through handleDefeat(true); any other
                            // row resumes play.
                            if (menu.selected == 1) {
                                handleDefeat(true);
                            } else {
                                activeEntity = -1;
                                phase = -1;
                            }
                        }
                    } else {
                        int choice;
                        // Up and down wrap among rows 1 to itemCount - 1, skipping the title in
                        // row 0.
                        if (upPressed) {
                            if ((choice = menu.selected) > 1) {
                                menu.setSelected(choice - 1);
                            } else {
                                menu.setSelected(menu.itemCount() - 1);
                            }
                        } else if (downPressed) {
                            if ((choice = menu.selected) < menu.itemCount() - 1) {
                                menu.setSelected(choice + 1);
                            } else {
                                menu.setSelected(1);
                            }
                        }
                    }
                    keyFlags = 0;
                    break;
            }
        }
        // Clearing these every frame makes each press act only once.
        if (firePressed) {
            firePressed = false;
        }
        if (switchPressed) {
            switchPressed = false;
        }
        if (upPressed) {
            upPressed = false;
        }
        if (downPressed) {
            downPressed = false;
        }
    }

    /**
     * Ends the current op and starts the next at once, so a chain of instant ops runs within one
     * call.
     */
    private static void finishOp() {
        phase = -1;
        // opsLeft counts the ops left. At zero the entity ends, and the runScriptStep below
        // returns at its guard.
        opsLeft--;
        if (opsLeft <= 0) {
            if ((triggerFlags[activeEntity] & triggerDisableOnEndFlag) != 0) {
                triggerFlags[activeEntity] &= ~triggerEnabledFlag;
            }
            activeEntity = -1;
        }
        runScriptStep();
    }

    /**
     * Abandons the running script and starts the fallback script from its first op, or ends
     * scripting when nextScript is -1. The new script's first op runs on the next runScriptStep.
     */
    private static void startNextScript() {
        phase = -1;
        activeEntity = -1;
        if (nextScript > -1) {
            activeEntity = nextScript;
            opsLeft = triggerScripts[nextScript][0];
            scriptPos = 1;
        }
    }

    /**
     * Every 2000 ms, each spawn group with units left tries to place one more unit at its point.
     */
    private static void spawnSprites(int dt) {
        spawnTimer += dt;
        if (spawnTimer >= 2000) {
            spawnTimer = 0;
            for (int i = 0; i < spawnGroups.length / 5; i++) {
                if (spawnGroups[i * 5] != -1 && spawnGroups[i * 5 + 4] > 0) {
                    // Spawn points are stored without the +512 the loader adds to positions.
                    short cx = (short) (spawnGroups[i * 5] + 512);
                    short cy = (short) (spawnGroups[i * 5 + 1] + 512);
                    // Spawns only when tryMove returns false for a unitSize square centred on the
                    // stored point.
                    if (!tryMove(cx - (unitSize >> 1), cy - (unitSize >> 1), cx + (unitSize >> 1), cy + (unitSize >> 1), unitFacing[i], (byte) 1, (short) -1, true)) {
                        // Reuses the first type-5 sprite from this level's start up to the next
                        // level's start, so areaRanges needs a row after currentArea. If no such
                        // sprite exists, the count stays and the spawn is retried next cycle.
                        for (short idx = areaRanges[currentArea][1]; idx < areaRanges[currentArea + 1][1]; idx++) {
                            if (unitState[idx] == 5) {
                                unitX[idx] = cx;
                                unitY[idx] = cy;
                                unitType[idx] = (byte) spawnGroups[i * 5 + 2];
                                unitFacing[idx] = (byte) spawnGroups[i * 5 + 3];
                                unitState[idx] = STATE_WALK;
                                setActionState(idx, (byte) 0);
                                actionTimer[idx] = 0;
                                unitFlags[idx] = 0;
                                hitPoints[idx] = characterHitPoints[unitType[idx]];
                                animTick[idx] = 0;
                                spawnGroups[i * 5 + 4]--;
                                if (spawnGroups[i * 5 + 4] <= 0) {
                                    spawnGroups[i * 5] = -1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Text ids 8 to 10 come from text table 23, and every other id from table 24.
     */
    private static String lookupText(int id) {
        if (id == 8 || id == 9 || id == 10) {
            return GameMain.loadText(id, 23);
        }
        return GameMain.loadText(id, 24);
    }

    /**
     * Fills the shared menu with one item per line, optionally tagging each with an id, and lays
     * it out. With compact set, every line after the first gets style 16. Style values are passed
     * through to ListScreen unchanged.
     */
    private static void showMenu(String[] lines, short[] ids, boolean compact, byte style) {
        menu.clear();
        if (style == menuCursor) {
            short[] layout = Assets.getLayout(-3, 0);
            menu.setAltStyleValue(12, layout[22] - layout[20] - 8);
            menu.setStyleValue(12, 0);
            menu.setStyleValue(5, 0);
        } else {
            menu.setAltStyleValue(12, GameMain.menuWidth);
            menu.setStyleValue(12, 16769284);
            menu.setStyleValue(13, 0);
            menu.setStyleValue(15, 16777215);
            menu.setStyleValue(16, 6579300);
            menu.setStyleValue(17, 9868950);
            menu.setStyleValue(5, GameMain.menuFontSize);
        }
        for (int i = 0; i < lines.length; i++) {
            short id = -1;
            if (ids != null) {
                id = ids[i];
            }
            MenuItem item = new MenuItem(lines[i], id, menu);
            if (i != 0 && compact) {
                item.style = 16;
            }
            menu.addItem(item);
        }
        int height;
        // The menu is at most 269 pixels tall; longer text scrolls.
        if ((height = menu.getItemsHeight()) > 269) {
            height = 269;
        }
        menu.setAltStyleValue(13, height);
        GameMain.layoutMenuItems(menu);
        menu.scrollToTop();
    }

    // Big-endian reads from the current read position.
    private static int readInt(byte[] data) {
        return toUnsigned(data[readPos++]) << 24 | toUnsigned(data[readPos++]) << 16 | toUnsigned(data[readPos++]) << 8 | toUnsigned(data[readPos++]);
    }

    private static short readShort(byte[] data) {
        return (short) (toUnsigned(data[readPos++]) << 8 | toUnsigned(data[readPos++]));
    }

    private static byte readByte(byte[] data) {
        return data[readPos++];
    }

    /**
     * Masks to 0..255 so that bytes above 127 do not sign-extend when shifted.
     */
    private static int toUnsigned(byte b) {
        return b & 255;
    }

    // Integer square root, computed one bit at a time.
    private static int isqrt(int value) {
        int result = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int s = shift;
            shift = s - 1;
            int candidate;
            // candidate is (2 × result + bit) × bit, how much result² grows if bit is added.
            // Example: 100 takes bit 8 (64, leaving 36), then bit 2 (36, leaving 0), giving 10.
            if (value >= (candidate = (result << 1) + bit << s)) {
                result += bit;
                value -= candidate;
            }
        } while ((bit >>= 1) != 0);
        return result;
    }

    /**
     * Tests whether two segments intersect, with parameters in 8-bit fixed point: s and t from 0
     * to 256 put the crossing inside both. Parallel segments, even overlapping collinear ones,
     * give a zero denominator and return false.
     */
    private static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        if ((denominator = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return false;
        }
        int s = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denominator;
        int t = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denominator;
        if (0 <= s && s <= 256 && 0 <= t && t <= 256) {
            return true;
        }
        return false;
    }

    /**
     * Rolls the HUD digits toward score, one digit at a time. shown is the number the digits
     * display now.
     */
    private static void updateScoreRoll(int elapsed) {
        int shown = 0;
        int factor = 1;
        for (int digit = 0; digit < scoreDigits.length; digit++) {
            shown += scoreDigits[digit] / 1000 * factor;
            factor *= 10;
        }
        if (score - shown == 0) {
            rollingDigit = 0;
            rollSpeed = 0;
            return;
        }
        int before = scoreDigits[rollingDigit] / 1000;
        int step;
        // The step is (rollSpeed + 5) × elapsed / 2 thousandths of a digit, at most one whole
        // digit. rollSpeed 10 at 40 ms gives 300.
        if ((step = (rollSpeed + 5) * elapsed >> 1) > 1000) {
            step = 1000;
        }
        scoreDigits[rollingDigit] += step;
        if (scoreDigits[rollingDigit] >= 10000) {
            scoreDigits[rollingDigit] -= 10000;
        }
        int after = scoreDigits[rollingDigit] / 1000;
        // Wrapping from 9 to 0 carries into the next digit, which rolls next.
        if (before == 9 && after == 0) {
            scoreDigits[rollingDigit] = (short) (after * 1000);
            rollingDigit++;
            return;
        }
        // Any other change of digit settles this one and starts over from the lowest digit.
        if (before != after) {
            scoreDigits[rollingDigit] = (short) (after * 1000);
            rollingDigit = 0;
        }
    }

    /**
     * Starts a text label of the given kind at a world point in the first free slot. When all six
     * slots are busy, the label is dropped.
     */
    private static void setRewardLabel(int kind, short x, short y) {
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

    /**
     * Shows the change as a numeric label, then applies it. Example: score 30 with delta -50
     * becomes delta -30 and score 0.
     */
    private static void addScore(short delta, short x, short y) {
        int slot = 0;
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
        if (score + delta < 0) {
            delta = (short) -score;
        }
        score += delta;
        if (delta > 0) {
            // Gains roll in. rollSpeed keeps the largest gain so far, and it is reset to 0 once
            // the digits catch up, so big gains roll faster.
            if (rollSpeed < delta) {
                rollSpeed = delta;
                return;
            }
        } else if (delta < 0) {
            // a loss is shown at once, without rolling
            short remaining = score;
            int digit = 0;
            while (remaining != 0) {
                scoreDigits[digit] = (short) (remaining % 10 * 1000);
                remaining /= 10;
                digit++;
            }
            for (int rest = digit; rest < scoreDigits.length; rest++) {
                scoreDigits[rest] = 0;
            }
        }
    }

    /**
     * Adds energy, capped at the hero's maximum; there is no lower bound here.
     */
    private static void addHealth(int index, short amount) {
        energy[index] += amount;
        if (energy[index] > maxEnergy[index]) {
            energy[index] = maxEnergy[index];
        }
    }

    /**
     * Projects a world point to screen pixels. One grid cell (512 units) along x moves 24 right
     * and 6 down, and along y 12 left and 12 down. Example: (512, 0) gives (24, 6).
     */
    private static void projectIso(int x, int y) {
        bodyW = x * 24 + y * -12 >> 9;
        bodyH = y * 12 + x * 6 >> 9;
    }

    /**
     * Sets a new camera point and returns whether its projection moved, which tells callers to
     * repaint background strips.
     */
    private static boolean moveCamera(int x, int y) {
        cameraTarget[2] = cameraTarget[0];
        cameraTarget[3] = cameraTarget[1];
        cameraTarget[0] = x;
        cameraTarget[1] = y;
        projectIso(x, y);
        int screenX = bodyW;
        int screenY = bodyH;
        cameraOffset[2] = cameraOffset[0];
        cameraOffset[3] = cameraOffset[1];
        cameraOffset[0] = screenX;
        cameraOffset[1] = screenY;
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

    /**
     * Orders the list so that an entry lying wholly left of or above another, while the other
     * reaches past its left and top, is drawn before it. drawEntries paints from the last index
     * down, so entries moved toward index 0 end up in front. After a swap, the same position is
     * checked again.
     */
    private static void sortDrawOrder() {
        for (short current = 0; current < drawCount; current++) {
            for (int other = current + 1; other < drawCount; other++) {
                if (drawRight[drawOrder[other]] > drawLeft[drawOrder[current]] && drawBottom[drawOrder[other]] > drawTop[drawOrder[current]]
                        && (drawRight[drawOrder[current]] < drawLeft[drawOrder[other]] || drawBottom[drawOrder[current]] < drawTop[drawOrder[other]])) {
                    swapDrawOrder(current, other);
                    current--;
                    break;
                }
            }
        }
    }

    /**
     * True when a screen point is within 40 pixels of the 240 by 279 play area.
     */
    private static boolean isOnScreen(int screenX, int screenY) {
        if (screenX >= -40 && screenY >= -40 && screenX <= 280 && screenY <= 319) {
            return true;
        }
        return false;
    }

    /**
     * Culls by the projected centre of the box, then appends. Entries beyond the 50 slots are
     * dropped.
     */
    private static void addEntry(byte type, int left, int top, int right, int bottom, short id) {
        projectIso(left + right >> 1, top + bottom >> 1);
        if (!isOnScreen(bodyW - cameraOffset[0] + 120 + 0, bodyH - cameraOffset[1] + 139 + 0)) {
            return;
        }
        short entry;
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

    /**
     * Paints the sorted list from the back entry, index drawCount - 1, to the front one.
     */
    private static void drawEntries(Graphics graphics) {
        for (int entry = drawCount - 1; entry >= 0; entry--) {
            switch (drawTypes[drawOrder[entry]]) {
                case 0:
                    drawPlayerOne(graphics);
                    break;
                case 1:
                    drawCell(drawIds[drawOrder[entry]], graphics);
                    break;
                case 2:
                    drawUnit(drawIds[drawOrder[entry]], graphics);
                    break;
                case 3:
                    drawPlayerTwo(graphics);
                    break;
                case 4:
                    // Type 4 draws both particle systems at the depth of the latest effect box.
                    drawEffects(effectsA, 79, 800, graphics, true);
                    drawEffects(effectPanel, 9999, 500, graphics, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawWaitBar(Graphics graphics) {
        projectIso(heroX[1], heroY[1]);
        int x = bodyW - cameraOffset[0] + 120 + 0;
        int y = bodyH - cameraOffset[1] + 139 + 0 + 7 + 2;
        // waitTotal must be at least 7, or step is zero and the division fails. For example,
        // waitTotal 70 and animTime 45 give step 10 and frame 2. Frame 0 is a full bar and frame 6
        // the emptiest.
        int step = waitTotal / 7;
        int frame;
        if ((frame = (waitTotal - animTime) / step) > 6) {
            frame = 6;
        }
        Assets.drawSpriteFrame(x, y, 78, frame, graphics);
    }

    /**
     * Draws each live label. With centered set, all of them sit at the screen centre. A label
     * rises as its countdown falls: the y offset is countdown / 30 - 40, so -7 at 1000 and -40 at
     * 0.
     */
    private static void drawLabels(Graphics graphics, boolean centered) {
        for (int slot = 0; slot < labels.length / 5; slot++) {
            if (labels[slot * 5] > 0) {
                projectIso(labels[slot * 5 + 1], labels[slot * 5 + 2]);
                int x;
                int y;
                if (centered) {
                    x = 120;
                    y = 139;
                } else {
                    x = bodyW - cameraOffset[0] + 120 + 0;
                    y = bodyH - cameraOffset[1] + 139 + 0;
                }
                graphics.setColor(16777215);
                // Flag 1 prints the number; otherwise kinds 75 to 78 pick one of four texts from
                // GameMain.
                if (labels[slot * 5 + 4] == 1) {
                    graphics.drawString(new StringBuffer().append("").append(labels[slot * 5 + 3]).toString(), x,
                            y + labels[slot * 5] / 30 - 40, 17);
                } else {
                    String text = "";
                    switch (labels[slot * 5 + 3]) {
                        case 75:
                            text = GameMain.labelFirst;
                            break;
                        case 76:
                            text = GameMain.labelSecond;
                            break;
                        case 77:
                            text = GameMain.labelThird;
                            break;
                        case 78:
                            text = GameMain.labelFourth;
                            break;
                        default:
                            break;
                    }
                    graphics.drawString(text, x, y + labels[slot * 5] / 30 - 40, 17);
                }
            }
        }
    }

    /**
     * Rebuilds the draw list for this frame: heroes only in the home area, visible pieces except
     * special and alt kinds (paint draws those itself), live units, and the effect box.
     */
    private static void buildDrawList() {
        drawCount = 0;
        if (currentArea == homeArea) {
            if (heroState[0] != 5) {
                addEntry((byte) 0, heroX[0] - (heroSize >> 1), heroY[0] - (heroSize >> 1), heroX[0] + (heroSize >> 1), heroY[0] + (heroSize >> 1),
                        (short) -1);
            }
            if (heroState[1] != 5) {
                addEntry((byte) 3, heroX[1] - (heroSize >> 1), heroY[1] - (heroSize >> 1), heroX[1] + (heroSize >> 1), heroY[1] + (heroSize >> 1),
                        (short) -1);
            }
        }
        // areaRanges[r + 1] ends the range of room r, so it holds one row more than there are
        // rooms.
        for (short piece = areaRanges[currentArea][0]; piece < areaRanges[currentArea + 1][0]; piece++) {
            if (cellFlags[piece] != 5 && !isSpecialKind(cellKind[piece]) && !isAltKind(cellKind[piece])) {
                // The piece's width and height are read from bodyW and bodyH after this call
                // and halved below.
                setCellSize(cellKind[piece]);
                addEntry((byte) 1, cellX[piece] - (bodyW >> 1), cellY[piece] - (bodyH >> 1), cellX[piece] + (bodyW >> 1), cellY[piece] + (bodyH >> 1), piece);
            }
        }
        for (short object = areaRanges[currentArea][1]; object < areaRanges[currentArea + 1][1]; object++) {
            if (unitState[object] != 5) {
                addEntry((byte) 2, unitX[object] - (unitSize >> 1), unitY[object] - (unitSize >> 1), unitX[object] + (unitSize >> 1), unitY[object] + (unitSize >> 1), object);
            }
        }
        addEntry((byte) 4, effectLeft, effectTop, effectRight, effectBottom, (short) -1);
    }

    private static boolean tryMove(int x1, int y1, int x2, int y2, byte side, byte moverKind, short moverIndex, boolean checkSpecial) {
        int hit = 0;
        contactFlag = -1;
        short skipPiece = -1;
        short skipObject = -1;
        byte skipPlayer = -1;
        // Mover kind 0 skips its own piece. Kind 1 skips its own object and, for the last object,
        // also skips the partner player.
        if (moverKind == 0) {
            skipPiece = moverIndex;
        } else if (moverKind == 1) {
            skipObject = moverIndex;
            if (moverIndex == unitCount - 1) {
                skipPlayer = activeSlot;
            }
        }
        // Walls come first and seed the best push; the hits below merge into it.
        if (tryLines(x1, y1, x2, y2, side)) {
            bestDx = bodyW;
            bestDy = bodyH;
            bestSign = bodyD;
            hit = 1;
        }
        // The || stops at the first group that reports a hit, so players shadow pieces and
        // pieces shadow objects. Objects are tested only when checkSpecial is set.
        if (tryPlayers(x1, y1, x2, y2, side, skipPlayer) || tryPieces(x1, y1, x2, y2, side, skipPiece, false) || checkSpecial && tryObjects(x1, y1, x2, y2, side, skipObject)) {
            keepMaxExtents();
            hit = 1;
            if (checkSpecial && contactFlag == -1) {
                contactFlag = 0;
            }
        }
        // On a hit, bodyW holds the x push, bodyH the y push and bodyD the direction
        // sign.
        if (hit != 0) {
            bodyW = bestDx;
            bodyH = bestDy;
            bodyD = bestSign;
            return true;
        }
        return false;
    }

    // keeps the larger push of each axis
    private static void keepMaxExtents() {
        if (Math.abs(bodyW) > Math.abs(bestDx)) {
            bestDx = bodyW;
        }
        if (Math.abs(bodyH) > Math.abs(bestDy)) {
            bestDy = bodyH;
        }
        if (Math.abs(bodyD) > Math.abs(bestSign)) {
            bestSign = bodyD;
        }
    }

    /**
     * Whether a segment, such as a ranged unit's line to its target, crosses a wall, a solid piece
     * or any unit other than skipObject.
     */
    private static boolean isBlocked(int x1, int y1, int x2, int y2, int skipObject) {
        if (!hitsWall(x1, y1, x2, y2) && !hitsPiece(x1, y1, x2, y2) && !hitsObject(x1, y1, x2, y2, skipObject)) {
            return false;
        }
        return true;
    }

    /**
     * Edges are axis-aligned boxes, so the corners are ordered to hand crossesRect its left-top
     * corner first.
     */
    private static boolean hitsWall(int x1, int y1, int x2, int y2) {
        for (short wall = areaRanges[currentArea][2]; wall < areaRanges[currentArea + 1][2]; wall++) {
            short wallX1 = levelEdges[wall << 2];
            short wallY1 = levelEdges[(wall << 2) + 1];
            short wallX2 = levelEdges[(wall << 2) + 2];
            short wallY2 = levelEdges[(wall << 2) + 3];
            if (wallX1 <= wallX2 && wallY1 <= wallY2) {
                if (crossesRect(x1, y1, x2, y2, wallX1, wallY1, wallX2, wallY2)) {
                    return true;
                }
            } else if (crossesRect(x1, y1, x2, y2, wallX2, wallY2, wallX1, wallY1)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hitsPiece(int x1, int y1, int x2, int y2) {
        for (short piece = areaRanges[currentArea][0]; piece < areaRanges[currentArea + 1][0]; piece++) {
            // Only pieces in a state above 3, other than 5, block, and grabSlot is skipped as
            // well.
            if (piece != grabSlot && cellFlags[piece] != 5 && cellFlags[piece] > 3 && !isSpecialKind(cellKind[piece]) && !isAltKind(cellKind[piece]) && !isPickupKind(cellKind[piece])) {
                setCellSize(cellKind[piece]);
                if (crossesRect(x1, y1, x2, y2, cellX[piece] - (bodyW >> 1), cellY[piece] - (bodyH >> 1), cellX[piece] + (bodyW >> 1), cellY[piece] + (bodyH >> 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any live unit other than skipObject whose box the segment crosses.
     */
    private static boolean hitsObject(int x1, int y1, int x2, int y2, int skipObject) {
        for (short object = areaRanges[currentArea][1]; object < areaRanges[currentArea + 1][1]; object++) {
            if (object != skipObject && unitState[object] != 5
                    && crossesRect(x1, y1, x2, y2, unitX[object] - (unitSize >> 1), unitY[object] - (unitSize >> 1), unitX[object] + (unitSize >> 1), unitY[object] + (unitSize >> 1))) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryPieces(int x1, int y1, int x2, int y2, byte side, short skipPiece, boolean special) {
        hitCount = 0;
        for (short piece = areaRanges[currentArea][0]; piece < areaRanges[currentArea + 1][0]; piece++) {
            if (piece != skipPiece && piece != grabSlot && cellFlags[piece] != 5 && cellFlags[piece] > 3 && !isSpecialKind(cellKind[piece]) && (special || !isAltKind(cellKind[piece]))
                    && (!special || isPickupKind(cellKind[piece]))) {
                setCellSize(cellKind[piece]);
                // In special mode no push is computed: the first overlapping special piece is
                // returned at once, with its index in bodyId.
                if (!special) {
                    tryRect(x1, y1, x2, y2, side, piece, cellX, cellY, bodyW, bodyH);
                } else if (rectsOverlap(x1, y1, x2, y2, cellX[piece] - (bodyW >> 1), cellY[piece] - (bodyH >> 1), cellX[piece] + (bodyW >> 1),
                        cellY[piece] + (bodyH >> 1))) {
                    bodyId = piece;
                    return true;
                }
            }
        }
        if (hitCount > 0) {
            bodyW = bestDx;
            bodyH = bestDy;
            bodyD = bestSign;
            return true;
        }
        return false;
    }

    /**
     * Scans the area's live units, except skipObject, for overlap. On a hit, bodyW, bodyH and
     * bodyD hold the merged push and bodyId the last unit hit.
     */
    private static boolean tryObjects(int x1, int y1, int x2, int y2, byte side, short skipObject) {
        hitCount = 0;
        for (short object = areaRanges[currentArea][1]; object < areaRanges[currentArea + 1][1]; object++) {
            if (object != skipObject && unitState[object] != 5) {
                tryRect(x1, y1, x2, y2, side, object, unitX, unitY, unitSize, unitSize);
            }
        }
        if (hitCount > 0) {
            bodyW = bestDx;
            bodyH = bestDy;
            bodyD = bestSign;
            return true;
        }
        return false;
    }

    /**
     * The same scan over both heroes, skipping skipPlayer and hidden heroes.
     */
    private static boolean tryPlayers(int x1, int y1, int x2, int y2, byte side, byte skipPlayer) {
        hitCount = 0;
        for (short player = 0; player < 2; player++) {
            if (player != skipPlayer && heroState[player] != 5) {
                tryRect(x1, y1, x2, y2, side, player, heroX, heroY, heroSize, heroSize);
            }
        }
        if (hitCount > 0) {
            bodyW = bestDx;
            bodyH = bestDy;
            bodyD = bestSign;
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
        // The first overlap seeds the best push, and later ones are merged by keepMaxExtents. bodyId
        // ends on the last overlapping index.
        if (rectsOverlap(x1, y1, x2, y2, left, top, right, bottom)) {
            computePush(x1, y1, x2, y2, left, top, right, bottom, side);
            bodyId = index;
            if (hitCount != 0) {
                keepMaxExtents();
                return false;
            }
            bestDx = bodyW;
            bestDy = bodyH;
            bestSign = bodyD;
            hitCount++;
        }
        return true;
    }

    /**
     * Returns on the first wall box that the given box overlaps, with its push in bodyW, bodyH and
     * bodyD; walls after it are not examined.
     */
    private static boolean tryLines(int x1, int y1, int x2, int y2, byte side) {
        for (short wall = areaRanges[currentArea][2]; wall < areaRanges[currentArea + 1][2]; wall++) {
            short wallX1 = levelEdges[wall << 2];
            short wallY1 = levelEdges[(wall << 2) + 1];
            short wallX2 = levelEdges[(wall << 2) + 2];
            short wallY2 = levelEdges[(wall << 2) + 3];
            if (wallX1 <= wallX2 && wallY1 <= wallY2) {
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
    private static void setEndpoints(int x, int y, byte side, int size, int reach) {
        // This uses the same side numbering as computePush and leaves the result in
        // bodyW..bodyId. For example, x 100, y 100, size 16, reach 20 and side 0 give (90,
        // 72) to (110, 92).
        switch (side) {
            case DIR_UP:
                bodyW = x - (reach >> 1);
                bodyH = y - (size >> 1) - reach;
                bodyD = x + (reach >> 1);
                bodyId = y - (size >> 1);
                return;
            case DIR_DOWN:
                bodyW = x - (reach >> 1);
                bodyH = y + (size >> 1);
                bodyD = x + (reach >> 1);
                bodyId = y + (size >> 1) + reach;
                return;
            case DIR_LEFT:
                bodyW = x - reach - (size >> 1);
                bodyH = y - (reach >> 1);
                bodyD = x - (size >> 1);
                bodyId = y + (reach >> 1);
                return;
            default:
                bodyW = x + (size >> 1);
                bodyH = y - (reach >> 1);
                bodyD = x + (size >> 1) + reach;
                bodyId = y + (reach >> 1);
                return;
        }
    }

    // -666 marks the axis that is not pushed
    private static void computePush(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, byte side) {
        // Example: moving right with the box's right edge at 1040 into a box whose left is 1000
        // gives bodyW -40 and sign -1. The caller adds both, ending at 999, one unit clear.
        switch (side) {
            case DIR_UP:
                bodyW = -666;
                bodyH = bottom - y1;
                bodyD = 1;
                return;
            case DIR_RIGHT:
                bodyW = left - x2;
                bodyH = -666;
                bodyD = -1;
                break;
            case DIR_DOWN:
                bodyW = -666;
                bodyH = top - y2;
                bodyD = -1;
                return;
            case DIR_LEFT:
                bodyW = right - x1;
                bodyH = -666;
                bodyD = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Inclusive on every edge, so boxes that only touch count as overlapping.
     */
    private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        if (y2 >= top && x1 <= right && y1 <= bottom && x2 >= left) {
            return true;
        }
        return false;
    }

    // whether the segment crosses any edge of the rectangle
    private static boolean crossesRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // A segment wholly beyond one side is rejected at once. A segment wholly inside the
        // rectangle crosses no edge, so it also returns false.
        if (y1 < top && y2 < top || y1 > bottom && y2 > bottom || x1 < left && x2 < left || x1 > right && x2 > right) {
            return false;
        }
        if (!segmentsCross(x1, y1, x2, y2, left, top, right, top) && !segmentsCross(x1, y1, x2, y2, right, top, right, bottom)
                && !segmentsCross(x1, y1, x2, y2, left, bottom, right, bottom) && !segmentsCross(x1, y1, x2, y2, left, top, left, bottom)) {
            return false;
        }
        return true;
    }

    /**
     * Paints a tile along one grid edge: a horizontal edge fills row y1 from x1 to x2 - 1, and a
     * vertical edge fills column x1 from y1 to y2 - 1. Side 0 moves the line one row up and side 3
     * one column left.
     */
    private static void fillTileLine(short x1, short y1, short x2, short y2, short tile, byte side) {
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
        if (y1 == y2) {
            for (short column = x1; column < x2; column++) {
                cellGrid[y1 * gridWidth + column] = tile;
            }
            return;
        }
        for (short row = y1; row < y2; row++) {
            cellGrid[row * gridWidth + x1] = tile;
        }
    }

	private static void linkNeighbor(short x, short y, short kind, byte dir, byte prevDir) {
		int target = -1;

		// Maps an edge's tile kind to its partner tile. Kinds not listed leave target at -1, and
		// nothing is stored.
		switch (kind) {
			case -467:
				target = -459;
				break;
			case -465:
				target = -457;
				break;
			case -463:
				target = -455;
				break;
			case -462:
				target = -454;
				break;
			case 603:
				target = 635;
				break;
			case 628:
				target = 603;
				break;
			case 635:
				target = 660;
				break;
			case 637:
				target = 605;
				break;
			case 639:
				target = 607;
				break;
			case 640:
				target = 608;
				break;
			case 643:
				target = 611;
				break;
			case 644:
				target = 612;
				break;
			case 645:
				target = 613;
				break;
			case 646:
				target = 614;
				break;
			case 647:
				target = 615;
				break;
			case 648:
				target = 616;
				break;
			case 649:
				target = 617;
				break;
			case 650:
				target = 618;
				break;
			case 656:
				target = 624;
				break;
			case 657:
				target = 625;
				break;
			case 658:
				target = 626;
				break;
			case 665:
				target = 633;
				break;
			case 666:
				target = 634;
				break;
		}

		if (target != -1) {
			// Only four dir/prevDir pairs make a link, each writing one of the cells up-left, up,
			// current or left of (x, y); other pairs and unlisted kinds write nothing.
			if (prevDir == 0 && dir == 3) {
				addLinkEntry((y - 1) * gridWidth + (x - 1), kind, (short) target);
				return;
			}

			if (prevDir == 1 && dir == 0) {
				addLinkEntry((y - 1) * gridWidth + x, kind, (short) target);
				return;
			}

			if (prevDir == 2 && dir == 1) {
				addLinkEntry(y * gridWidth + x, kind, (short) target);
				return;
			}

			if (prevDir == 3 && dir == 2) {
				addLinkEntry(y * gridWidth + (x - 1), kind, (short) target);
			}
		}
	}

	// Reuses an existing (kind, value) pair if one is stored, otherwise appends a new one.
	private static void addLinkEntry(int cell, short kind, short value) {
		// Negative partner values are not stored.
		if (value < 0) {
			return;
		}

		for (short entry = 0; entry < pairCount; entry++) {
			if (cellMarks[entry * 2] == kind && cellMarks[(entry * 2) + 1] == value) {
				// Example: with compositeBase 700, the first pair stored is referenced as 701.
				cellGrid[cell] = (short) (compositeBase + entry + 1);
				return;
			}
		}

		// cellMarks has room for 50 pairs, so one area may store at most 50 distinct pairs.
		cellMarks[pairCount * 2] = kind;
		cellMarks[(pairCount * 2) + 1] = value;

		pairCount++;
		cellGrid[cell] = (short) (compositeBase + pairCount);
	}

	/**
	 * For each column x0 to x1 - 1, fills cells downward from the row of the smaller of y0 and y1
	 * until it meets a cell already set or the grid's last row.
	 */
	private static void fillBlockedRange(short x0, short y0, short x1, short y1, short value) {
		short startRow = (short) (y0 - 1);
		short lastRow = (short) (y1 - 1);

		if (startRow > lastRow) {
			startRow = lastRow;
		}

		for (short col = x0; col < x1; col++) {
			for (int row = startRow + 1; row < gridHeight; row++) {
				if (cellGrid[row * gridWidth + col] != -1) {
					break;
				}

				cellGrid[row * gridWidth + col] = value;
			}
		}
	}

	/**
	 * Draws the bottom bar: panel sprites, rolling score digits, icons for the controlled hero and
	 * the reserved unit, hurt blinks and energy bars.
	 */
	private static void drawHud(Graphics graphics) {
		if (hudHidden) {
			return;
		}

		graphics.setColor(7605760);
		graphics.fillRect(0, 279, 240, 1);

		// Panel sprites go at x 143, 105, 67 and 29.
		for (int x = 143; x > 0; x -= 38) {
			Assets.drawSprite(x, 299, 201, graphics);
		}
		Assets.drawSprite(240, 299, 208, graphics);

		graphics.setClip(0, 283, 240, 14);

		// Digit i is drawn 10 pixels left of digit i - 1, starting at x 221, inside the clip set
		// above.
		for (int i = 0; i < scoreDigits.length; i++) {
			int whole = scoreDigits[i] / 1000;
			int part;

			// Part 0 to 499 slides the current digit down from y 286 by part / 50. From 500, the
			// next digit slides down from y 276. Example: 3600 draws frame 213 at y 278.
			if ((part = scoreDigits[i] % 1000) >= 500) {
				whole++;
			}

			if (whole > 9) {
				whole = 0;
			}

			int frame = 209 + whole;

			if (part < 500) {
				Assets.drawSprite(221 - (i * 10), 286 + (part / 50), frame, graphics);
			} else {
				Assets.drawSprite(221 - (i * 10), 266 + (part / 50), frame, graphics);
			}
		}

		graphics.setClip(0, 0, 240, 299);
		Assets.drawSprite(0, 299, 207, graphics);

		if (activeIndex == 0) {
			Assets.drawSprite(0, 299, 220, graphics);
		} else {
			Assets.drawSprite(0, 299, 221, graphics);
		}

		if (activeSlot == 0) {
			Assets.drawSprite(0, 299, 204, graphics);
		} else if (activeSlot == 1) {
			Assets.drawSprite(0, 299, 206, graphics);
		}

		// A hurt hero's icon shows in the second half of every 200 ms.
		if (hurtTimer[0] > 0 && hurtTimer[0] % 200 > 100) {
			Assets.drawSprite(0, 299, 202, graphics);
		}

		if (hurtTimer[1] > 0 && hurtTimer[1] % 200 > 100) {
			Assets.drawSprite(0, 299, 203, graphics);
		}

		drawEnergyBars(true, graphics);
	}

	/**
	 * Draws both heroes' energy, in the HUD or, with hud false, as small bars under active heroes
	 * in the world.
	 */
	private static void drawEnergyBars(boolean hud, Graphics graphics) {
		for (int i = 0; i < 2; i++) {
			short value = energy[i];
			byte max = maxEnergy[i];
			int color;

			// Colour steps: at or below a third of the maximum, up to two thirds, and above.
			if (value <= max / 3) {
				// Low energy blinks between two reds every 200 levelTime units.
				if (levelTime / 200 % 2 == 0) {
					color = 16711680;
				} else {
					color = 10027008;
				}
			} else if (value <= (2 * max) / 3) {
				color = 16776960;
			} else {
				color = 65280;
			}

			// One colour replaces these while noDamage or the blink keeps damage off.
			if (noDamage || flashTimer > -1) {
				color = 255;
			}

			// Bar height is value / max scaled to 20 pixels in 8-bit fixed point; value 15 with
			// max 30 gives 128 * 20 >> 8 = 10. maxEnergy entries must be nonzero.
			int height = ((value << 8) / max) * 20 >> 8;

			if (hud) {
				graphics.setColor(color);
				graphics.fillRect(24 + (i * 30), 276 + (20 - height), 4, height);
			} else if (heroState[i] == 4) {
				projectIso(heroX[i], heroY[i]);

				int barX = (bodyW - cameraOffset[0] + 120) + 0;
				int barY = (bodyH - cameraOffset[1] + 139) + 0;

				graphics.setColor(0);
				graphics.fillRect(barX - 10 - 1, barY + 4, 22, 6);

				graphics.setColor(color);
				graphics.fillRect(barX - 10, barY + 5, height, 4);
			}
		}
	}

	/**
	 * Copies the given hero into the reserved last unit as a walking type 2 unit and records it in
	 * activeSlot. A hero not in state 4 is not copied.
	 */
	private static void spawnUnit(byte unit) {
		if (heroState[unit] == 4) {
			unitType[unitCount - 1] = 2;
			unitX[unitCount - 1] = heroX[unit];
			unitY[unitCount - 1] = heroY[unit];
			unitFacing[unitCount - 1] = facing[unit];
			unitState[unitCount - 1] = 4;
			setActionState(unitCount - 1, (byte) 0);
			actionTimer[unitCount - 1] = 0;
			unitFlags[unitCount - 1] = 0;
			animTick[unitCount - 1] = 0;
			activeSlot = unit;
		}
	}

	/**
	 * Per-tick hero logic for the home area: switching control, walking with collisions, pushing
	 * and carrying pieces, striking or stunning units, easing the camera and landing hero one's
	 * hits.
	 */
	private static void updateGame(int delta) {
		if (!battleActive) {
			keyFlags = 0;
		}

		// A scripted hero walk, op 13 on a hero, replaces the held keys with one direction bit.
		if (phase == 13 && scriptTargetKind == 5) {
			switch (lastKey) {
				case DIR_UP:
					keyFlags = 1;
					break;
				case DIR_RIGHT:
					keyFlags = 8;
					break;
				case DIR_LEFT:
					keyFlags = 4;
					break;
				default:
					keyFlags = 2;
					break;
			}
		}

		// The invulnerability blink counts down and parks at -1.
		flashTimer -= delta;

		if (flashTimer <= 0) {
			flashTimer = -1;
		}

		cooldown[0] -= delta;

		if (cooldown[0] <= 0) {
			cooldown[0] = 0;
		}

		// cooldown[1] reports only a stun made during this tick.
		pushing = false;
		cooldown[1] = -1;

		// Control moves to the other unit on a switch press, or when the active one is no longer
		// kind 4; keyFlags are cleared so the press does no more.
		if (activeIndex == 0 && (((keyFlags & 64) != 0 && heroState[1] == 4) || heroState[0] != 4)) {
			activeIndex = 1;
			cameraMoving = true;
			keyFlags = 0;

			if (activeSlot == 1) {
				spawnUnit((byte) 0);
			}
		} else if (activeIndex == 1 && (((keyFlags & 64) != 0 && heroState[0] == 4) || heroState[1] != 4)) {
			activeIndex = 0;
			cameraMoving = true;
			keyFlags = 0;

			if (activeSlot == 0) {
				spawnUnit((byte) 1);
			}
		}

		for (short slot = 0; slot < 2; slot++) {
			playerX[slot] = heroX[slot];
			playerY[slot] = heroY[slot];

			// The hurt blink counts down to zero.
			hurtTimer[slot] -= delta;

			if (hurtTimer[slot] <= 0) {
				hurtTimer[slot] = 0;
			}

			short oldY = 0;
			short oldX = 0;
			short newY = 0;
			short newX = 0;

			int grabbed = 0;

			// Hero one stands still while its strike runs, but hero two does not.
			if (cooldown[0] == 0 || slot == 1) {
				if (activeIndex == slot) {
					oldX = heroX[slot];
					oldY = heroY[slot];

					newX = heroX[slot];
					newY = heroY[slot];

					short step;

					// The step is delta × speedScale / 32, at least 1: 40 ms at 33 gives 41.
					if ((step = (short) ((delta * speedScale[slot]) >> 5)) <= 0) {
						step = 1;
					}

					if (phase == 13 && scriptTargetKind == 5 && scriptTarget == slot) {
						// During scripted walking, distanceLeft holds the distance still to travel; on
						// overshoot the step shrinks by the excess, so distanceLeft 3 with step 5 ends
						// at -2 and the step becomes 3, stopping exactly on target.
						distanceLeft -= step;

						if (distanceLeft <= 0) {
							step += distanceLeft;
							finishOp();
						}
					}

					// One axis per tick, checked in the order left, right, up, down.
					if ((keyFlags & 0x4) != 0) {
						newX -= step;
					} else if ((keyFlags & 0x8) != 0) {
						newX += step;
					} else if ((keyFlags & 0x1) != 0) {
						newY -= step;
					} else if ((keyFlags & 0x2) != 0) {
						newY += step;
					}

					if (oldX < newX) {
						facing[slot] = DIR_RIGHT;
					} else if (oldX > newX) {
						facing[slot] = DIR_LEFT;
					} else if (oldY < newY) {
						facing[slot] = DIR_DOWN;
					} else if (oldY > newY) {
						facing[slot] = DIR_UP;
					}

					if (newX != oldX || newY != oldY) {
						playerX[slot] = newX;
						playerY[slot] = newY;

						if (slot == 0) {
							pendingCell = -1;
						}

						// Hero two moving cuts short an op 1 wait: the script jumps to nextScript,
						// or ends when none is set.
						if (slot == 1 && phase == 1) {
							startNextScript();
						}

						int hitKind = 0;
						short cellSlot = -1;

						// Walls, then heroes or units, set the push. Pickups are collected next,
						// and then solid pieces are tested.
						if (tryLines(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot])) {
							bestDx = bodyW;
							bestDy = bodyH;
							bestSign = bodyD;

							hitKind = 1;
						}

						if (tryPlayers(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot], (byte) slot)
								|| tryObjects(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot], (short) -1)) {
							keepMaxExtents();
							hitKind = 1;
						}

						if (tryPieces(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot], (short) -1, true)) {
							collectPickup(bodyId);
						}

						if (tryPieces(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot], (short) -1,
								false)) {
							// Only hero one, when not already blocked, can push a pushable piece;
							// anything else just blocks.
							if (hitKind != 0 || slot != 0 || !isPushableKind(cellKind[bodyId])) {
								keepMaxExtents();
								hitKind = 1;
							} else {
								if (grabSlot == -1) {
									pendingCell = cellSlot = (short) bodyId;
								}

								bestDx = bodyW;
								bestDy = bodyH;
								bestSign = bodyD;

								// Tests again while ignoring the touched piece. If something else
								// is hit the hero is just blocked; otherwise, with nothing
								// carried, the piece is pushed.
								if (tryPieces(newX - (heroSize >> 1), newY - (heroSize >> 1), newX + (heroSize >> 1), newY + (heroSize >> 1), facing[slot], cellSlot,
										false)) {
									hitKind = 1;
									cellSlot = -1;
									pendingCell = -1;
								} else if (grabSlot == -1) {
									hitKind = 2;
								} else {
									hitKind = 1;
								}
							}
						}

						// -666 marks an axis without a collision correction.
						if (hitKind == 1) {
							if (bestDx != -666) {
								newX += bestDx + bestSign;
							} else if (bestDy != -666) {
								newY += bestDy + bestSign;
							}
						} else if (hitKind == 2) {
							pushing = true;

							if (bestDx != -666) {
								cellX[cellSlot] -= bestDx + (bestSign << 1);
							} else if (bestDy != -666) {
								cellY[cellSlot] -= bestDy + (bestSign << 1);
							}

							setCellSize(cellKind[cellSlot]);

							if (tryMove(cellX[cellSlot] - (bodyW >> 1), cellY[cellSlot] - (bodyH >> 1), cellX[cellSlot] + (bodyW >> 1),
									cellY[cellSlot] + (bodyH >> 1), facing[slot], (byte) 0, cellSlot, true)) {
								if (bodyW != -666) {
									newX += bodyW + bodyD;
									cellX[cellSlot] += bodyW + bodyD;
								} else if (bodyH != -666) {
									newY += bodyH + bodyD;
									cellY[cellSlot] += bodyH + bodyD;
								}
							}
						}

						heroX[slot] = newX;
						heroY[slot] = newY;
					}

					int free = 1;

					// Fire from hero one drops the carried piece or picks up the one last touched.
					if ((keyFlags & 16) != 0 && slot == 0) {
						if (grabSlot != -1) {
							free = 0;

							int dx = 0;
							int dy = 0;

							// The drop point lies just clear of the hero in its facing: half the
							// hero plus half the piece plus one.
							setCellSize(cellKind[grabSlot]);

							switch (facing[slot]) {
								case DIR_UP:
									dy = -((heroSize >> 1) + (bodyH >> 1) + 1);
									break;
								case DIR_RIGHT:
									dx = (heroSize >> 1) + (bodyW >> 1) + 1;
									break;
								case DIR_DOWN:
									dy = (heroSize >> 1) + (bodyH >> 1) + 1;
									break;
								case DIR_LEFT:
									dx = -((heroSize >> 1) + (bodyW >> 1) + 1);
									break;
							}

							int nextX = heroX[slot] + dx;
							int nextY = heroY[slot] + dy;

							grabbed = 1;

							setCellSize(cellKind[grabSlot]);

							// Dropped onto something, the piece breaks (flag 5) with particles.
							// Dropped in free space, its flag becomes the facing, so updateMovers
							// slides it away.
							if (tryMove((nextX - (bodyW >> 1)), (nextY - (bodyH >> 1)), (nextX + (bodyW >> 1)), (nextY + (bodyH >> 1)), facing[slot], (byte) 0,
									grabSlot, false)) {
								cellFlags[grabSlot] = 5;

								setCellSize(cellKind[grabSlot]);
								emitRectEffects(cellX[grabSlot] - (bodyW >> 1), cellY[grabSlot] - (bodyH >> 1), cellX[grabSlot] + (bodyW >> 1),
										cellY[grabSlot] + (bodyH >> 1), getUnitRadius(cellKind[grabSlot]));
							} else {
								cellFlags[grabSlot] = facing[slot];
							}

							cellX[grabSlot] = (short) nextX;
							cellY[grabSlot] = (short) nextY;

							pendingCell = -1;
							grabSlot = -1;
						} else if (pendingCell != -1 && grabSlot == -1) {
							grabSlot = pendingCell;
							pendingCell = -1;
							free = 0;
						}
					}

					// Fire not used for a piece toggles the reserved unit. With none in use, the
					// other hero is copied in if it is within 2560 world units (five cells);
					// otherwise the copy is released.
					if ((keyFlags & 16) != 0 && free != 0) {
						if (activeSlot == -1) {
							int absX = Math.abs(heroX[0] - heroX[1]);
							int absY = Math.abs(heroY[0] - heroY[1]);

							if (isqrt((absX * absX) + (absY * absY)) <= 2560) {
								if (slot == 0) {
									spawnUnit((byte) 1);
								}

								if (slot == 1) {
									spawnUnit((byte) 0);
								}
							}
						} else {
							activeSlot = -1;
						}
					}

					// Fire (16) and switch (64) are cleared so each press acts once.
					keyFlags &= -65;
					keyFlags &= -17;
				}

				// Unless hero one is carrying, a hero reaches interactBoxSize in front of itself
				// for a walking or stunned unit.
				if (heroState[slot] == 4 && ((grabSlot == -1 && grabbed == 0) || (slot == 1 && phase != 1))) {
					setEndpoints(heroX[slot], heroY[slot], facing[slot], heroSize, interactBoxSize);

					if (tryObjects(bodyW, bodyH, bodyD, bodyId, facing[slot], (short) -1)
							&& (unitState[bodyId] == STATE_WALK || unitState[bodyId] == 6)) {
						// Hero one starts a strike: a 500 ms cooldown, with the hit landing later
						// at heroAnimTime 480.
						if (slot == 0) {
							struckUnit = bodyId;
							cooldown[0] = 500;
							heroAnimTime[0] = 1;

							GameMain.randomInRange(0, 1, GameMain.random);
						} else {
							// Hero two stuns the unit for 1000 ms and turns it to face the hero.
							actionState[bodyId] = 0;
							actionTimer[bodyId] = 1000;
							unitState[bodyId] = 6;

							switch (facing[slot]) {
								case DIR_UP:
									unitFacing[bodyId] = DIR_DOWN;
									break;
								case DIR_DOWN:
									unitFacing[bodyId] = DIR_UP;
									break;
								case DIR_LEFT:
									unitFacing[bodyId] = DIR_RIGHT;
									break;
								default:
									unitFacing[bodyId] = DIR_LEFT;
									break;
							}

							cooldown[1] = bodyId;
						}
					}
				}

				// The carried piece follows hero one.
				if (grabSlot != -1 && slot == 0) {
					cellX[grabSlot] = heroX[slot];
					cellY[grabSlot] = heroY[slot];
				}
			}

			// heroAnimTime builds up while a unit moves or acts and resets when it is idle.
			if (slot != activeSlot) {
				if (((newX != oldX || newY != oldY) || (slot == 0 && cooldown[slot] > 0 && heroAnimTime[slot] != 0))
						|| (slot == 1 && cooldown[slot] != -1)) {
					heroAnimTime[slot] += delta;
				} else {
					heroAnimTime[slot] = 0;
				}
			}
		}

		// Ease the camera toward its target, limiting each step to 500 on the dominant axis.
		if (cameraMoving || phase == 14) {
			short targetX;
			short targetY;

			if (phase == 14) {
				projectIso(homeX, homeY);

				targetX = homeX;
				targetY = homeY;
			} else {
				projectIso(heroX[activeIndex], heroY[activeIndex]);

				targetX = heroX[activeIndex];
				targetY = heroY[activeIndex];
			}

			int offX = bodyW - cameraOffset[0];
			int offY = bodyH - cameraOffset[1];

			int deltaX = targetX - cameraTarget[0];
			int deltaY = targetY - cameraTarget[1];

			if (offX == 0 && offY == 0) {
				cameraMoving = false;

				if (phase == 14) {
					finishOp();
				}
			} else {
				int origX = cameraOffset[0];
				int origY = cameraOffset[1];

				// Each step is delta/128 of the remaining world distance: 1000 away at 32 ms gives
				// 250.
				int moveX = (deltaX * delta) >> 7;
				int moveY = (deltaY * delta) >> 7;

				if (Math.abs(moveX) > Math.abs(moveY)) {
					if (moveX > 500) {
						// The larger axis is capped at 500 and the other scaled to keep the ratio:
						// 1000 and 400 become 500 and 200.
						int scale = (moveX << 8) / 500;

						moveX = 500;
						moveY = ((moveY << 16) / scale) >> 8;
					}

					if (moveX < -500) {
						int scale = (moveX << 8) / -500;

						moveX = -500;
						moveY = ((moveY << 16) / scale) >> 8;
					}
				} else {
					if (moveY > 500) {
						int scale = (moveY << 8) / 500;

						moveY = 500;
						moveX = ((moveX << 16) / scale) >> 8;
					}

					if (moveY < -500) {
						int scale = (moveY << 8) / -500;

						moveY = -500;
						moveX = ((moveX << 16) / scale) >> 8;
					}
				}

				// At least one unit per axis while its projected offset is nonzero, so the ease
				// always ends.
				if (moveX == 0) {
					if (offX > 0) {
						moveX = 1;
					} else if (offX < 0) {
						moveX = -1;
					}
				}

				if (moveY == 0) {
					if (offY > 0) {
						moveY = 1;
					} else if (offY < 0) {
						moveY = -1;
					}
				}

				moveCamera(cameraTarget[0] + moveX, cameraTarget[1] + moveY);

				// A step past the target on either axis snaps to the target.
				if ((deltaX > 0 && cameraTarget[0] > targetX) || (deltaX < 0 && cameraTarget[0] < targetX) || (deltaY > 0 && cameraTarget[1] > targetY)
						|| (deltaY < 0 && cameraTarget[1] < targetY)) {
					moveCamera(targetX, targetY);
				}

				// Only the strips that scrolled into view are repainted.
				fillWrapped(origX, origY, cameraOffset[0], cameraOffset[1]);
			}
		}

		// Outside easing, the camera locks onto the active hero while battle is on.
		if (!cameraMoving && battleActive && moveCamera(heroX[activeIndex], heroY[activeIndex])) {
			fillWrapped(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
		}

		// A hit lands once heroAnimTime has built up 480 while cooldown[0] runs; doubleStrike makes it
		// cost two hit points.
		if (cooldown[0] > 0 && heroAnimTime[0] >= 480) {
			heroAnimTime[0] = 0;

			actionState[struckUnit] = 0;
			// The unit is knocked back in hero one's facing for 1280 world units.
			unitState[struckUnit] = facing[0];
			actionTimer[struckUnit] = 1280;
			hitPoints[struckUnit]--;

			if (doubleStrike) {
				hitPoints[struckUnit]--;
			}

			projectIso(unitX[struckUnit], unitY[struckUnit]);
			hitEffect.start(6, bodyW, bodyH, 20, 13, 450, 300);
		}
	}

    private static void drawPlayerOne(final Graphics g) {
        int id = 0;
        // While flashTimer runs the hero blinks, hidden for frames 0–149 of every 300.
        if (flashTimer > -1 && levelTime % 300 < 150) {
            return;
        }
        projectIso(GameScreen.heroX[0], GameScreen.heroY[0]);
        final int drawX = GameScreen.bodyW - GameScreen.cameraOffset[0] + 120 + 0;
        final int drawY = GameScreen.bodyH - GameScreen.cameraOffset[1] + 139 + 0;
        // Sprite 448 goes under every hero, every unit and pieces with a 256 by 256 footprint.
        Assets.drawSprite(drawX, drawY, 448, g);
        // With a positive cooldown, a 3-frame animation advances every 160 ms of heroAnimTime.
        if (GameScreen.cooldown[0] > 0) {
            int frame = GameScreen.heroAnimTime[0] / 160;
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
            Assets.drawSpriteFrame(drawX, drawY, sprite, frame, g);
        }
        else {
            // Walk frames last 28800 / speedScale / 4 ms: 218 at speedScale 33.
            int animInterval = 28800 / GameScreen.speedScale[0] / 4;
            int frame = GameScreen.heroAnimTime[0] / animInterval;
            frame %= 4;
            if (GameScreen.heroAnimTime[0] == 0) {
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
                Assets.drawSprite(drawX, drawY, sprite, g);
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
                Assets.drawSpriteFrame(drawX, drawY, sprite, frame, g);
            }
            // The carry or push pose is drawn over the walk or idle figure.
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
                Assets.drawSprite(drawX, drawY, sprite, g);
            }
            else if (GameScreen.pushing) {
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
                Assets.drawSprite(drawX, drawY, sprite, g);
            }
            else if (GameScreen.heroAnimTime[0] == 0) {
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
                Assets.drawSprite(drawX, drawY, sprite, g);
            }
            else {
                Assets.drawSpriteFrame(drawX, drawY, id, frame, g);
            }
        }
        // Ring shown while a power-up hint for this hero runs.
        if (GameScreen.slotSelect == 0 && GameScreen.hintTimer > -1) {
            drawTimerRing(GameScreen.heroX[0], GameScreen.heroY[0], g);
        }
    }

    private static void drawPlayerTwo(final Graphics g) {
        if (flashTimer > -1 && levelTime % 300 < 150) {
            return;
        }
        projectIso(GameScreen.heroX[1], GameScreen.heroY[1]);
        final int x = GameScreen.bodyW - GameScreen.cameraOffset[0] + 120 + 0;
        final int y = GameScreen.bodyH - GameScreen.cameraOffset[1] + 139 + 0;
        Assets.drawSprite(x, y, 448, g);
        int animInterval;
        int id;
        // A stun made this tick selects the action frames at 120 ms each; otherwise walk frames
        // last 14400 / speedScale / 4 ms, 109 at 33.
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
        if (GameScreen.heroAnimTime[1] == 0) {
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
            Assets.drawSprite(x, y, sprite, g);
        }
        else {
            Assets.drawSpriteFrame(x, y, id, GameScreen.heroAnimTime[1] / animInterval % 4, g);
        }
        if (GameScreen.slotSelect == 1 && GameScreen.hintTimer > -1) {
            drawTimerRing(GameScreen.heroX[1], GameScreen.heroY[1], g);
        }
    }

    /**
     * Entering state 3 saves the current unitFacing in actionTimer, so state 3 knows which way was
     * blocked. State 4 keeps the packed sidestep value already built in actionTimer. Every other
     * state restarts the timer at 0.
     */
    private static void setActionState(final int idx, final byte action) {
        if (action == 3) {
            GameScreen.actionTimer[idx] = GameScreen.unitFacing[idx];
        }
        else if (action != 4) {
            GameScreen.actionTimer[idx] = 0;
        }
        GameScreen.actionState[idx] = action;
    }

    private static void updateUnits(final int deltaMs) {
        boolean atEnd = false;
        int origX = 0;
        int origY = 0;
        int extraPass = 0;
        // one extra pass handles the entity at unitCount - 1, which is mirrored onto the active hero
        if (GameScreen.activeSlot != -1 && GameScreen.battleActive && GameScreen.heroState[GameScreen.activeSlot] == 4) extraPass = 1;
        // Units of the current level run from areaRanges[currentArea][1] up to, but not
        // including, areaRanges[currentArea + 1][1]. areaRanges therefore needs an entry past the
        // current level.
        for (short index = GameScreen.areaRanges[GameScreen.currentArea][1]; index < GameScreen.areaRanges[GameScreen.currentArea + 1][1] + extraPass; ++index) {
            if (index == GameScreen.areaRanges[GameScreen.currentArea + 1][1]) {
                index = (short)(GameScreen.unitCount - 1);
                atEnd = true;
            }
            boolean attackStarted = false;
            // A unit acts only in the home area, unless op 13 or op 15 targets it.
            if (GameScreen.currentArea == GameScreen.homeArea || ((GameScreen.phase == 13 || GameScreen.phase == 15) && GameScreen.scriptTargetKind == 1 && GameScreen.scriptTarget == index)) {
                if (GameScreen.unitState[index] == STATE_WALK) {
                    int newX = GameScreen.unitX[index];
                    int newY = GameScreen.unitY[index];
                    origX = newX;
                    origY = newY;
                    // Per-frame step is the characterSpeed value × deltaMs / 32. Example: 8 at 40 ms
                    // gives 10, and the boss adds a quarter to make 12. The step is clamped to at
                    // least 1 so that short frames still move the unit.
                    short spd = (short)(GameScreen.characterSpeed[GameScreen.unitType[index]] * deltaMs >> 5);
                    if (GameScreen.bossUnit == index) {
                        spd += spd / 4;
                    }
                    if (spd <= 0) {
                        spd = 1;
                    }
                    if (GameScreen.phase == 13 && GameScreen.scriptTargetKind == 1 && GameScreen.scriptTarget == index) {
                        GameScreen.distanceLeft -= spd;
                        if (GameScreen.distanceLeft <= 0) {
                            // Trim the last step so the unit stops exactly at the scripted
                            // distance. With 3 left and a step of 10, distanceLeft ends at -7
                            // and the step becomes 3.
                            spd += GameScreen.distanceLeft;
                            finishOp();
                        }
                    }
                    // Each unit chases the hero nearer by x + y distance. The reserved unit chases
                    // the hero it was not copied from.
                    boolean moveToGirl = false;
                    if (atEnd) {
                        if (GameScreen.activeSlot == 0) {
                            moveToGirl = true;
                        }
                    }
                    else if (Math.abs(GameScreen.heroX[0] - newX) + Math.abs(GameScreen.heroY[0] - newY) > Math.abs(GameScreen.heroX[1] - newX) + Math.abs(GameScreen.heroY[1] - newY)) {
                        moveToGirl = true;
                    }
                    short tx;
                    short ty;
                    int targetIdx;
                    // Slot 1 is a target only while heroState[1] is 4. Otherwise slot 0 is used,
                    // even if its own heroState is not 4.
                    if ((!moveToGirl && GameScreen.heroState[0] == 4) || GameScreen.heroState[1] != 4) {
                        tx = GameScreen.heroX[0];
                        ty = GameScreen.heroY[0];
                        targetIdx = 0;
                    }
                    else {
                        tx = GameScreen.heroX[1];
                        ty = GameScreen.heroY[1];
                        targetIdx = 1;
                    }
                    switch (GameScreen.actionState[index]) {
                        case 0: {
                            // Heading: half the time horizontal toward the target, otherwise
                            // vertical toward it.
                            final int ranVal = GameMain.randomInRange(0, 1, GameMain.random);
                            if (GameScreen.unitX[index] < tx && ranVal == 0) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_RIGHT;
                            }
                            else if (GameScreen.unitX[index] >= tx && ranVal == 0) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_LEFT;
                            }
                            else if (GameScreen.unitY[index] < ty) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_DOWN;
                            }
                            else {
                                GameScreen.unitFacing[index] = GameScreen.DIR_UP;
                            }
                            setActionState(index, (byte)1);
                            break;
                        }
                        case 1: {
                            // Walks. A collision moves it to state 3, lining up with the target
                            // turns it to face the target, and after 1500 ms without lining up it
                            // chooses a heading again.
                            final boolean collided = tryMoveUnit(GameScreen.unitFacing[index], index, spd, newX, newY);
                            newX = bodyW;
                            newY = bodyH;
                            if (GameScreen.phase == 13 && GameScreen.scriptTargetKind == 1 && GameScreen.scriptTarget == index) {
                                break;
                            }
                            if (collided) {
                                setActionState(index, (byte)3);
                                break;
                            }
                            if (faceTarget(index, tx, ty)) {
                                unitFacing[index] = (byte)GameScreen.bodyW;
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
                        // and unitFlags gets a random low bit.
                        case 2: {
                            if (atEnd) {
                                break;
                            }
                            actionTimer[index] -= deltaMs;
                            if (GameScreen.battleActive) {
                                underAttack[targetIdx] = true;
                            }
                            if (actionTimer[index] <= 0) {
                                actionTimer[index] = 1000;
                                GameScreen.animTick[index] = 1;
                                GameScreen.unitFlags[index] = (byte)GameMain.randomInRange(0, 1, GameMain.random);
                                if (GameScreen.battleActive) {
                                    // Kinds other than 4, 5 and 6 defer the hit. Slot + 1 goes
                                    // into bits 4–5 of unitFlags (0x10 for slot 0, 0x20 for slot 1),
                                    // and the damage lands when the attack animation ends. Kinds
                                    // 4, 5 and 6 hit at once, unless noDamage is set or flashTimer
                                    // is running.
                                    if (GameScreen.unitType[index] != 4 && GameScreen.unitType[index] != 5 && GameScreen.unitType[index] != 6) {
                                        GameScreen.unitFlags[index] += (byte)(targetIdx + 1 << 4);
                                    }
                                    else if (!noDamage && flashTimer == -1) {
                                        GameScreen.energy[targetIdx] -= GameScreen.characterDamage[GameScreen.unitType[index]];
                                        GameScreen.hurtTimer[targetIdx] = 600;
                                        if (GameScreen.bossUnit == index) {
                                            GameScreen.energy[targetIdx] -= GameScreen.characterDamage[GameScreen.unitType[index]] / 2;
                                        }
                                    }
                                    if (targetIdx == 1 && GameScreen.phase == 1) {
                                        startNextScript();
                                    }
                                    if (GameScreen.energy[targetIdx] <= 0) {
                                        keyFlags = 0;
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
                            if (GameScreen.unitX[index] < tx && (GameScreen.actionTimer[index] == GameScreen.DIR_UP || GameScreen.actionTimer[index] == GameScreen.DIR_DOWN)) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_RIGHT;
                            }
                            else if (GameScreen.unitX[index] >= tx && (GameScreen.actionTimer[index] == GameScreen.DIR_UP || GameScreen.actionTimer[index] == GameScreen.DIR_DOWN)) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_LEFT;
                            }
                            else if (GameScreen.unitY[index] < ty) {
                                GameScreen.unitFacing[index] = GameScreen.DIR_DOWN;
                            }
                            else {
                                GameScreen.unitFacing[index] = GameScreen.DIR_UP;
                            }
                            // the blocked direction is kept in the low three bits and repeated in the bits above
                            GameScreen.actionTimer[index] += GameScreen.actionTimer[index] << 3;
                            setActionState(index, (byte)4);
                            break;
                        }
                        // Sidestep state. The high field (actionTimer >> 3) is the direction
                        // probed each frame, and unitFacing is the sidestep direction. Example: a
                        // unit blocked going DIR_DOWN starts at 18, so both fields read 2.
                        case 4: {
                            int nextX = newX;
                            int nextY = newY;
                            if (GameScreen.actionTimer[index] >> 3 == GameScreen.DIR_LEFT) {
                                nextX -= spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == GameScreen.DIR_RIGHT) {
                                nextX += spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == GameScreen.DIR_UP) {
                                nextY -= spd;
                            }
                            else if (GameScreen.actionTimer[index] >> 3 == GameScreen.DIR_DOWN) {
                                nextY += spd;
                            }
                            // Probe one step in the probed direction. While that step is still
                            // blocked, keep walking along unitFacing.
                            if (tryMove(nextX - (GameScreen.unitSize >> 1), nextY - (GameScreen.unitSize >> 1), nextX + (GameScreen.unitSize >> 1), nextY + (GameScreen.unitSize >> 1), GameScreen.unitFacing[index], (byte)1, index, true)) {
                                final boolean collided = tryMoveUnit(GameScreen.unitFacing[index], index, spd, newX, newY);
                                newX = bodyW;
                                newY = bodyH;
                                // The sidestep itself hit something. With contactFlag at 0 the unit
                                // gives up and re-picks a heading. Otherwise the sidestep
                                // direction becomes the new probe, and the unit turns opposite to
                                // the old probe: LEFT if it was probing RIGHT, else RIGHT; DOWN if
                                // it was probing UP, else UP.
                                if (collided) {
                                    if (contactFlag == 0) {
                                        setActionState(index, (byte)0);
                                        break;
                                    }
                                    final byte oldProbe = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + (GameScreen.unitFacing[index] << 3);
                                    if (GameScreen.unitFacing[index] != GameScreen.DIR_LEFT && GameScreen.unitFacing[index] != GameScreen.DIR_RIGHT) {
                                        if (oldProbe == GameScreen.DIR_RIGHT) {
                                            GameScreen.unitFacing[index] = GameScreen.DIR_LEFT;
                                            break;
                                        }
                                        GameScreen.unitFacing[index] = GameScreen.DIR_RIGHT;
                                        break;
                                    }
                                    else {
                                        if (oldProbe == GameScreen.DIR_UP) {
                                            GameScreen.unitFacing[index] = GameScreen.DIR_DOWN;
                                            break;
                                        }
                                        GameScreen.unitFacing[index] = GameScreen.DIR_UP;
                                        break;
                                    }
                                }
                            }
                            else {
                                if (GameScreen.actionTimer[index] >> 3 == (GameScreen.actionTimer[index] & 0x7)) {
                                    GameScreen.unitFacing[index] = (byte)(GameScreen.actionTimer[index] & 0x7);
                                    setActionState(index, (byte)1);
                                    break;
                                }
                                if (GameScreen.unitFacing[index] == GameScreen.DIR_LEFT) {
                                    GameScreen.unitFacing[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 8;
                                }
                                else if (GameScreen.unitFacing[index] == GameScreen.DIR_RIGHT) {
                                    GameScreen.unitFacing[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 24;
                                }
                                else if (GameScreen.unitFacing[index] == GameScreen.DIR_UP) {
                                    GameScreen.unitFacing[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 16;
                                }
                                else {
                                    GameScreen.unitFacing[index] = (byte)(GameScreen.actionTimer[index] >> 3);
                                    GameScreen.actionTimer[index] = (GameScreen.actionTimer[index] & 0x7) + 0;
                                }
                                tryMoveUnit(GameScreen.unitFacing[index], index, spd, newX, newY);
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
                    if (GameScreen.phase != 15 || GameScreen.scriptTargetKind != 1 || GameScreen.scriptTarget != index) {
                        if (GameScreen.unitType[index] != 4 && GameScreen.unitType[index] != 5 && GameScreen.unitType[index] != 6) {
                            short extraReach = 0;
                            if (atEnd) {
                                extraReach = GameScreen.unitReach;
                            }
                            // Melee reach is a segment from the unit's position along its facing,
                            // unitReach long and doubled for the mirrored entity. It is tested
                            // against the target's heroSize box.
                            setEndpoints(newX, newY, GameScreen.unitFacing[index], GameScreen.unitSize, GameScreen.unitReach + extraReach);
                            if (rectsOverlap(GameScreen.bodyW, GameScreen.bodyH, GameScreen.bodyD, GameScreen.bodyId, tx - (GameScreen.heroSize >> 1), ty - (GameScreen.heroSize >> 1), tx + (GameScreen.heroSize >> 1), ty + (GameScreen.heroSize >> 1))) {
                                if (GameScreen.actionState[index] != 2) {
                                    setActionState(index, (byte)2);
                                    GameScreen.animTick[index] = 0;
                                    attackStarted = true;
                                }
                            }
                            else if (GameScreen.actionState[index] == 2) {
                                setActionState(index, (byte)0);
                            }
                        }
                        else {
                            // Types 4, 5 and 6 attack from range: within 1536 world units (three
                            // cells) and with a clear line to the target.
                            boolean blocked = false;
                            final int dx = Math.abs(GameScreen.unitX[index] - tx);
                            final int dy = Math.abs(GameScreen.unitY[index] - ty);
                            if (dx + dy <= 1536 && isqrt(dx * dx + dy * dy) <= 1536 && !isBlocked(GameScreen.unitX[index], GameScreen.unitY[index], tx, ty, index)) {
                                if (GameScreen.actionState[index] != 2) {
                                    setActionState(index, (byte)2);
                                    GameScreen.animTick[index] = 0;
                                    GameScreen.actionTimer[index] = 1000;
                                    attackStarted = true;
                                }
                                blocked = true;
                            }
                            if (GameScreen.actionState[index] == 2 && !blocked) {
                                setActionState(index, (byte)0);
                            }
                        }
                    }
                    // The new position is stored after the attack checks, which used it for the
                    // melee box.
                    GameScreen.unitX[index] = (short)newX;
                    GameScreen.unitY[index] = (short)newY;
                    if (atEnd) {
                        GameScreen.heroX[GameScreen.activeSlot] = GameScreen.unitX[index];
                        GameScreen.heroY[GameScreen.activeSlot] = GameScreen.unitY[index];
                        GameScreen.facing[GameScreen.activeSlot] = GameScreen.unitFacing[index];
                        // heroAnimTime is walking time and drives the hero's animation frame. It resets
                        // only when the mirrored entity stood still and the slot allows it: for
                        // slot 0, no positive cooldown or heroAnimTime already 0; for slot 1, cooldown
                        // -1. Otherwise it keeps counting even while standing.
                        if ((newX == origX && newY == origY) && (GameScreen.activeSlot != 0 || GameScreen.cooldown[GameScreen.activeSlot] <= 0 || GameScreen.heroAnimTime[GameScreen.activeSlot] == 0) && (GameScreen.activeSlot != 1 || GameScreen.cooldown[GameScreen.activeSlot] == -1)) {
                            GameScreen.heroAnimTime[GameScreen.activeSlot] = 0;
                        }
                        else {
                            GameScreen.heroAnimTime[GameScreen.activeSlot] += deltaMs;
                            if (GameScreen.activeSlot == 1 && GameScreen.phase == 1) {
                                startNextScript();
                            }
                        }
                    }
                    else if ((newX == origX && newY == origY || attackStarted) && (GameScreen.actionState[index] != 2 || GameScreen.animTick[index] == 0)) {
                        GameScreen.animTick[index] = 0;
                    }
                    else {
                        GameScreen.animTick[index] += deltaMs;
                    }
                    // The attack animation ends after frame count × attackSpeed ms. Only then is a
                    // deferred hit from unitFlags applied, or the scripted phase 15 step finished.
                    if (!atEnd && GameScreen.actionState[index] == 2 && GameScreen.animTick[index] >= Assets.spriteFrameCount(GameScreen.characterFrames[GameScreen.unitType[index]][0]) * GameScreen.attackSpeed) {
                        GameScreen.animTick[index] = 0;
                        if (GameScreen.phase == 15 && GameScreen.scriptTargetKind == 1 && GameScreen.scriptTarget == index) {
                            finishOp();
                        }
                        else if ((GameScreen.unitFlags[index] & 0x30) != 0x0) {
                            // Deferred hit: bits 4 and 5 minus one give the hero slot.
                            final int hitSlot = ((GameScreen.unitFlags[index] & 0x30) >> 4) - 1;
                            if (!noDamage && flashTimer == -1) {
                                GameScreen.energy[hitSlot] -= GameScreen.characterDamage[GameScreen.unitType[index]];
                                GameScreen.hurtTimer[hitSlot] = 600;
                                if (GameScreen.bossUnit == index) {
                                    GameScreen.energy[hitSlot] -= GameScreen.characterDamage[GameScreen.unitType[index]] / 2;
                                }
                                if (hitSlot == 1 && GameScreen.phase == 1) {
                                    startNextScript();
                                }
                                if (GameScreen.energy[hitSlot] <= 0) {
                                    keyFlags = 0;
                                    showMenu(new String[]{lookupText(69)}, null, false, GameScreen.defaultStyle);
                                    GameScreen.phase = 24;
                                    activeEntity = 666;
                                    GameScreen.gameOver = true;
                                }
                            }
                        }
                    }
                }
                else if (GameScreen.unitState[index] <= 3) {
                    int newX = GameScreen.unitX[index];
                    int newY = GameScreen.unitY[index];
                    // Knocked-back units fly in direction unitState (0–3) at 120 × deltaMs / 32,
                    // for example 150 at 40 ms. actionTimer holds the distance left.
                    short mv = (short)(120 * deltaMs >> 5);
                    if (mv <= 0) {
                        mv = 1;
                    }
                    if (GameScreen.unitState[index] == GameScreen.DIR_LEFT) {
                        newX -= mv;
                    }
                    else if (GameScreen.unitState[index] == GameScreen.DIR_RIGHT) {
                        newX += mv;
                    }
                    else if (GameScreen.unitState[index] == GameScreen.DIR_UP) {
                        newY -= mv;
                    }
                    else if (GameScreen.unitState[index] == GameScreen.DIR_DOWN) {
                        newY += mv;
                    }
                    boolean stopped = false;
                    if (tryMove(newX - (GameScreen.unitSize >> 1), newY - (GameScreen.unitSize >> 1), newX + (GameScreen.unitSize >> 1), newY + (GameScreen.unitSize >> 1), GameScreen.unitState[index], (byte)1, index, true)) {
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
                    // Knockback ends on a collision or when the distance runs out. A dead unit
                    // vanishes and pays out; any other is stunned for 1000 ms.
                    if (stopped) {
                        GameScreen.actionTimer[index] = 1000;
                        if (GameScreen.hitPoints[index] <= 0) {
                            GameScreen.unitState[index] = 5;
                            emitRectEffects(GameScreen.unitX[index] - 256, GameScreen.unitY[index] - 256, GameScreen.unitX[index] + 256, GameScreen.unitY[index] + 256, 77);
                            short reward = GameScreen.characterPrice[GameScreen.unitType[index]];
                            // A boss pays ten times its reward, and only once, because bossUnit is
                            // cleared.
                            if (GameScreen.bossUnit == index) {
                                reward *= 10;
                                GameScreen.bossUnit = -1;
                            }
                            addScore(reward, GameScreen.unitX[index], GameScreen.unitY[index]);
                            GameScreen.killCount[GameScreen.currentArea]++;
                            // Value triggers may react to this unit's index.
                            selectTarget(true, index);
                        }
                        else {
                            GameScreen.unitState[index] = 6;
                        }
                    }
                    GameScreen.unitX[index] = (short)newX;
                    GameScreen.unitY[index] = (short)newY;
                    GameScreen.animTick[index] = 0;
                }
                else if (GameScreen.unitState[index] == 6) {
                    // A stunned unit counts down, then walks again.
                    GameScreen.actionTimer[index] -= deltaMs;
                    if (GameScreen.actionTimer[index] <= 0) {
                        setActionState(index, (byte)0);
                        GameScreen.unitState[index] = STATE_WALK;
                    }
                    GameScreen.animTick[index] = 0;
                }
                else if (GameScreen.unitState[index] == 7) {
                    // An idle unit in state 7 only holds its first frame.
                    GameScreen.animTick[index] = 0;
                }
            }
        }
    }

    /**
     * Moves a unit one step of mv in direction dir and returns whether tryMove reported a hit.
     * newX and newY are copies, so the resulting position comes back only through bodyW and bodyH;
     * callers must read them straight after the call, before anything else writes those fields.
     */
    private static boolean tryMoveUnit(final byte dir, final short idx, final short mv, int newX, int newY) {
        if (dir == GameScreen.DIR_LEFT) {
            newX -= mv;
        }
        else if (dir == GameScreen.DIR_RIGHT) {
            newX += mv;
        }
        else if (dir == GameScreen.DIR_UP) {
            newY -= mv;
        }
        else if (dir == GameScreen.DIR_DOWN) {
            newY += mv;
        }
        if (tryMove(newX - (GameScreen.unitSize >> 1), newY - (GameScreen.unitSize >> 1), newX + (GameScreen.unitSize >> 1), newY + (GameScreen.unitSize >> 1), dir, (byte)1, idx, true)) {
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
     * Returns true when the target's box (width heroSize) overlaps the unit's box (width unitSize) on
     * one axis. The facing toward the target is put in bodyW, which here is a direction and not a
     * coordinate. A row overlap wins over a column overlap and gives a horizontal facing. On
     * false, bodyW is left untouched.
     */
    private static boolean faceTarget(final short idx, final short tx, final short ty) {
        boolean rowOverlap = false;
        boolean columnOverlap = false;
        // Rows overlap when the spans ty ± heroSize/2 and unitY ± unitSize/2 intersect. Example:
        // heroSize 16, unitSize 12, ty 100 and unitY 110 give 92..108 against 104..116, which
        // overlap.
        if (ty + (GameScreen.heroSize >> 1) >= GameScreen.unitY[idx] - (GameScreen.unitSize >> 1) && ty - (GameScreen.heroSize >> 1) <= GameScreen.unitY[idx] + (GameScreen.unitSize >> 1)) {
            rowOverlap = true;
        }
        else if (tx + (GameScreen.heroSize >> 1) >= GameScreen.unitX[idx] - (GameScreen.unitSize >> 1) && tx - (GameScreen.heroSize >> 1) <= GameScreen.unitX[idx] + (GameScreen.unitSize >> 1)) {
            columnOverlap = true;
        }
        if (rowOverlap) {
            if (tx < GameScreen.unitX[idx]) {
                GameScreen.bodyW = GameScreen.DIR_LEFT;
            }
            else if (tx >= GameScreen.unitX[idx]) {
                GameScreen.bodyW = GameScreen.DIR_RIGHT;
            }
            return true;
        }
        if (columnOverlap) {
            if (ty < GameScreen.unitY[idx]) {
                GameScreen.bodyW = GameScreen.DIR_UP;
            }
            else if (ty >= GameScreen.unitY[idx]) {
                GameScreen.bodyW = GameScreen.DIR_DOWN;
            }
            return true;
        }
        return false;
    }

    private static void drawUnit(short idx, Graphics g) {
        // Units with unitState 5 are not drawn at all.
        if (unitState[idx] != 5) {
            int overlaySprite = -1;
            byte type = unitType[idx];
            int numFrames;
            int frameTicks;
            short bodySprite;
            int legsSprite;
            // When attacking, columns 0 to 7 of characterFrames are picked by facing and by whether the
            // low two bits of unitFlags are set. The legs sprite (40 to 43) and the overlay (67 to
            // 74) follow facing only.
            if (actionState[idx] == 2) {
                numFrames = Assets.spriteFrameCount(characterFrames[type][0]);
                frameTicks = attackSpeed;
                switch (unitFacing[idx]) {
                    case DIR_UP:
                        if ((unitFlags[idx] & 0x03) == 0) {
                            bodySprite = characterFrames[type][0];
                        } else {
                            bodySprite = characterFrames[type][1];
                        }
                        legsSprite = 41;
                        if (type == 0) {
                            overlaySprite = 68;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((unitFlags[idx] & 0x03) == 0) {
                            overlaySprite = 72;
                            break;
                        }
                        overlaySprite = 72;
                        break;
                    case DIR_RIGHT:
                        if ((unitFlags[idx] & 0x03) == 0) {
                            bodySprite = characterFrames[type][2];
                        } else {
                            bodySprite = characterFrames[type][3];
                        }
                        legsSprite = 40;
                        if (type == 0) {
                            overlaySprite = 67;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((unitFlags[idx] & 0x03) == 0) {
                            overlaySprite = 71;
                            break;
                        }
                        overlaySprite = 71;
                        break;
                    case DIR_DOWN:
                        if ((unitFlags[idx] & 0x03) == 0) {
                            bodySprite = characterFrames[type][4];
                        } else {
                            bodySprite = characterFrames[type][5];
                        }
                        legsSprite = 42;
                        if (type == 0) {
                            overlaySprite = 69;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((unitFlags[idx] & 0x03) == 0) {
                            overlaySprite = 73;
                            break;
                        }
                        overlaySprite = 73;
                        break;
                    default:
                        if ((unitFlags[idx] & 0x03) == 0) {
                            bodySprite = characterFrames[type][6];
                        } else {
                            bodySprite = characterFrames[type][7];
                        }
                        legsSprite = 43;
                        if (type == 0) {
                            overlaySprite = 70;
                        }
                        if (type != 1) {
                            break;
                        }
                        if ((unitFlags[idx] & 0x03) == 0) {
                            overlaySprite = 74;
                            break;
                        }
                        overlaySprite = 74;
                        break;
                }
            } else {
                numFrames = Assets.spriteFrameCount(characterFrames[type][8]);
                // Walk frames last 28800 / speed / frames ms: speed 27 with 8 frames gives 133.
                frameTicks = 3600 * 8 / characterSpeed[type] / numFrames;
                switch (unitFacing[idx]) {
                    case DIR_UP:
                        bodySprite = characterFrames[type][8];
                        legsSprite = 41;
                        if (type == 0) {
                            overlaySprite = 68;
                        }
                        if (type != 1) {
                            break;
                        }
                        overlaySprite = 72;
                        break;
                    case DIR_RIGHT:
                        bodySprite = characterFrames[type][9];
                        legsSprite = 40;
                        if (type == 0) {
                            overlaySprite = 67;
                        }
                        if (type != 1) {
                            break;
                        }
                        overlaySprite = 71;
                        break;
                    case DIR_DOWN:
                        bodySprite = characterFrames[type][10];
                        legsSprite = 42;
                        if (type == 0) {
                            overlaySprite = 69;
                        }
                        if (type != 1) {
                            break;
                        }
                        overlaySprite = 73;
                        break;
                    default:
                        bodySprite = characterFrames[type][11];
                        legsSprite = 43;
                        if (type == 0) {
                            overlaySprite = 70;
                        }
                        if (type != 1) {
                            break;
                        }
                        overlaySprite = 74;
                        break;
                }
            }
            projectIso(unitX[idx], unitY[idx]);
            int drawX = (bodyW - cameraOffset[0]) + 120;
            int drawY = (bodyH - cameraOffset[1]) + 139;
            // The frame index wraps within the animation: animTick 1000, frameTicks 360 and 8
            // frames give frame 2.
            int frame = (animTick[idx] / frameTicks) % numFrames;
            Assets.drawSprite(drawX, drawY, 448, g);
            // unitState 0 to 3 is the hit pose set by updateMovers, drawn from knockbackFrames by
            // direction; 6 is drawn from stunnedFrames by facing. Both tables have 7 rows and 4
            // columns, so type must be 0 to 6. Other unitState values fall through to the
            // animated body.
            if (unitState[idx] <= 3) {
                Assets.drawSprite(drawX, drawY, knockbackFrames[type][unitState[idx]], g);
                return;
            }
            if (unitState[idx] == 6) {
                Assets.drawSprite(drawX, drawY, stunnedFrames[type][unitFacing[idx]], g);
                return;
            }
            // Type 3 draws its body alone, with its own idle sprites.
            if (type != 3) {
                if (animTick[idx] == 0) {
                    // Idle body frame is 0 for types 0 and 1 and 2 for the others.
                    frame = 2;
                    if (type == 0 || type == 1) {
                        frame = 0;
                    }
                }
                if (actionState[idx] == 2) {
                    if (type != 6 && type != 5) {
                        Assets.drawSpriteFrame(drawX, drawY, legsSprite, 0, g);
                    } else {
                        Assets.drawSpriteFrame(drawX, drawY, legsSprite, 4, g);
                    }
                } else if (animTick[idx] == 0) {
                    switch (unitFacing[idx]) {
                        case DIR_UP:
                            Assets.drawSprite(drawX, drawY, 596, g);
                            break;
                        case DIR_RIGHT:
                            Assets.drawSprite(drawX, drawY, 595, g);
                            break;
                        case DIR_DOWN:
                            Assets.drawSprite(drawX, drawY, 597, g);
                            break;
                        default:
                            Assets.drawSprite(drawX, drawY, 598, g);
                            break;
                    }
                } else {
                    // legs
                    Assets.drawSpriteFrame(drawX, drawY, legsSprite, frame, g);
                }
                Assets.drawSpriteFrame(drawX, drawY, bodySprite, frame, g);
            } else if (animTick[idx] == 0) {
                switch (unitFacing[idx]) {
                    case DIR_UP:
                        Assets.drawSprite(drawX, drawY, 55, g);
                        break;
                    case DIR_RIGHT:
                        Assets.drawSprite(drawX, drawY, 52, g);
                        break;
                    case DIR_DOWN:
                        Assets.drawSprite(drawX, drawY, 58, g);
                        break;
                    default:
                        Assets.drawSprite(drawX, drawY, 61, g);
                        break;
                }
            } else {
                Assets.drawSpriteFrame(drawX, drawY, bodySprite, frame, g);
            }
            // Only types 0 and 1 have an overlay. For other types overlaySprite stays -1 and is
            // never drawn.
            if (type != 0 && type != 1) {
                return;
            }
            // overlay attached at the body frame's anchor offset
            short[] anchor = Assets.spriteOffset(bodySprite, frame);
            if (actionState[idx] == 2) {
                Assets.drawSpriteFrame(drawX + anchor[0], drawY + anchor[1], overlaySprite, frame, g);
                return;
            }
            Assets.drawSpriteFrame(drawX + anchor[0], drawY + anchor[1], overlaySprite, 0, g);
        }
    }

    /**
     * Footprint of a piece kind in world units, returned in bodyW and bodyH. A zero side makes a
     * thin box, and unlisted kinds are 512 by 0.
     */
    private static void setCellSize(int kind) {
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

    /**
     * Kinds hero one can push, pick up and drop.
     */
    private static boolean isPushableKind(int k) {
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

    /**
     * Kinds paint draws before the sorted list, so they are always behind. They never block
     * movement.
     */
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

    /**
     * Kinds paint draws after the sorted list with bobbing or cycling frames. They never collide
     * and are not depth-sorted.
     */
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
     * This is the same set of kinds that collectPickup reacts to, so the two lists should be kept
     * in step.
     */
    private static boolean isPickupKind(int k) {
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

    /**
     * Applies a pickup and removes it. Kinds 338, 360 and 363 pay 10, 50 or 100. Kinds 366, 411
     * and 440 grant fastMode, quizHeadStart and doubleStrike with a label and a ring around a
     * hero. Kinds 367, 418 and 420 heal 30, 20 or 10.
     */
    private static void collectPickup(int cellIdx) {
        switch (cellKind[cellIdx]) {
            case 338:
                addScore((short) 10, cellX[cellIdx], cellY[cellIdx]);
                break;
            case 360:
                addScore((short) 50, cellX[cellIdx], cellY[cellIdx]);
                break;
            case 363:
                addScore((short) 100, cellX[cellIdx], cellY[cellIdx]);
                break;
            case 366:
                setRewardLabel(78, cellX[cellIdx], cellY[cellIdx]);
                slotSelect = 1;
                hintTimer = 0;
                fastMode = true;
                break;
            case 367:
            case 418:
            case 420:
                // A healing pickup stays where it is while the hero is at full energy.
                if (energy[activeIndex] == maxEnergy[activeIndex]) {
                    return;
                }
                setRewardLabel(75, cellX[cellIdx], cellY[cellIdx]);
                if (cellKind[cellIdx] == 367) {
                    addHealth(activeIndex, (short) 30);
                }
                if (cellKind[cellIdx] == 418) {
                    addHealth(activeIndex, (short) 20);
                }
                if (cellKind[cellIdx] == 420) {
                    addHealth(activeIndex, (short) 10);
                }
                break;
            case 411:
                setRewardLabel(76, cellX[cellIdx], cellY[cellIdx]);
                slotSelect = 1;
                hintTimer = 0;
                quizHeadStart = true;
                break;
            case 440:
                setRewardLabel(77, cellX[cellIdx], cellY[cellIdx]);
                slotSelect = 0;
                hintTimer = 0;
                doubleStrike = true;
                break;
            default:
                break;
        }
        cellFlags[cellIdx] = 5;
        emitRectEffects(cellX[cellIdx] - 10, cellY[cellIdx] - 10, cellX[cellIdx] + 10, cellY[cellIdx] + 10, -1);
    }

    private static void updateMovers(int dt) {
        // Row currentArea + 1 of areaRanges ends each range, so the table needs one row more than
        // there are levels. Column 0 bounds the movers and column 1 the defenders.
        for (short idx = areaRanges[currentArea][0]; idx < areaRanges[currentArea + 1][0]; idx++) {
            // Only pieces with flags 0 to 3 slide, in the home area or when a script drives them.
            if ((currentArea == homeArea || phase == 13 && scriptTargetKind == 0 && scriptTarget == idx) && cellFlags[idx] <= 3) {
                short newX = cellX[idx];
                short newY = cellY[idx];
                short step;
                // Speed is dt * slideSpeed / 32 with a floor of 1; dt 40 and slideSpeed 16 give
                // 20.
                if ((step = (short) (dt * slideSpeed >> 5)) <= 0) {
                    step = 1;
                }
                if (phase == 13 && scriptTargetKind == 0 && scriptTarget == idx) {
                    // kind 330 slows down near the start and the end of its path
                    if (cellKind[idx] == 330 && distanceLeft < 2048) {
                        // The step is scaled by (distanceLeft + 80) / 2048 in thousandths, with a floor
                        // of 1 so it never stalls. distanceLeft 1024 and step 20 give 1104*1000/2048 =
                        // 539, so the step becomes 10.
                        if ((step = (short) (step * ((distanceLeft + 80) * 1000 / 2048) / 1000)) <= 0) {
                            step = 1;
                        }
                    } else if (cellKind[idx] == 330 && homeX - distanceLeft < 2048) {
                        // This is the same scaling by the distance covered, homeX - distanceLeft. Only
                        // this branch also emits a 100-wide effect strip starting at the
                        // footprint's left edge.
                        if ((step = (short) (step * ((homeX - distanceLeft + 80) * 1000 / 2048) / 1000)) <= 0) {
                            step = 1;
                        }
                        setCellSize(cellKind[idx]);
                        emitRectEffects(cellX[idx] - (bodyW >> 1), cellY[idx] - 50, cellX[idx] - (bodyW >> 1) + 100, cellY[idx] + 50, -1);
                    }
                    // Each step is taken off distanceLeft. Once it reaches zero, flag 4 drops the piece
                    // out of the cellFlags <= 3 movers and finishOp runs.
                    distanceLeft -= step;
                    if (distanceLeft <= 0) {
                        step += distanceLeft;
                        cellFlags[idx] = 4;
                        finishOp();
                    }
                }
                if (cellFlags[idx] == DIR_LEFT) {
                    newX -= step;
                } else if (cellFlags[idx] == DIR_RIGHT) {
                    newX += step;
                } else if (cellFlags[idx] == DIR_UP) {
                    newY -= step;
                } else if (cellFlags[idx] == DIR_DOWN) {
                    newY += step;
                }
                // This call is needed again after the one above. emitRectEffects projects points into
                // bodyW and bodyH, so the footprint must be reloaded before the collision box is
                // built.
                setCellSize(cellKind[idx]);
                cellX[idx] = newX;
                cellY[idx] = newY;
                int boxL = newX - (bodyW >> 1);
                int boxT = newY - (bodyH >> 1);
                int boxR = newX + (bodyW >> 1);
                int boxB = newY + (bodyH >> 1);
                int blocked = 0;
                // A sliding piece knocks back every live unit it overlaps, in its own direction,
                // one hit point per tick.
                for (short defenderIdx = areaRanges[currentArea][1]; defenderIdx < areaRanges[currentArea + 1][1]; defenderIdx++) {
                    if (unitState[defenderIdx] != 5 && hitPoints[defenderIdx] > 0
                            && rectsOverlap(boxL, boxT, boxR, boxB, unitX[defenderIdx] - (unitSize >> 1), unitY[defenderIdx] - (unitSize >> 1),
                            unitX[defenderIdx] + (unitSize >> 1), unitY[defenderIdx] + (unitSize >> 1))) {
                        if (unitState[defenderIdx] != 7) {
                            // The hit direction (0 to 3) becomes the defender's unitState, which
                            // drawUnit uses as the column of knockbackFrames. Type 7 defenders take
                            // no damage and keep their pose, but they still block while alive.
                            unitState[defenderIdx] = cellFlags[idx];
                            actionTimer[defenderIdx] = 1280;
                            hitPoints[defenderIdx]--;
                        }
                        // A killed unit counts toward the combo; a surviving one stops the piece.
                        if (hitPoints[defenderIdx] <= 0) {
                            deadCount++;
                        } else {
                            blocked = 1;
                            computePush(boxL, boxT, boxR, boxB, unitX[defenderIdx] - (unitSize >> 1), unitY[defenderIdx] - (unitSize >> 1),
                                    unitX[defenderIdx] + (unitSize >> 1), unitY[defenderIdx] + (unitSize >> 1), cellFlags[idx]);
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
                    if (bestDx != -666) {
                        // Only one axis is pushed back, with X taking priority. bestSign is
                        // added on that axis.
                        cellX[idx] += bestDx + bestSign;
                    } else if (bestDy != -666) {
                        cellY[idx] += bestDy + bestSign;
                    }
                    // Flag 5 stops the piece, and drawCell no longer draws it at its slot.
                    cellFlags[idx] = 5;
                    setCellSize(cellKind[idx]);
                    emitRectEffects(cellX[idx] - (bodyW >> 1), cellY[idx] - (bodyH >> 1), cellX[idx] + (bodyW >> 1), cellY[idx] + (bodyH >> 1), getUnitRadius(cellKind[idx]));
                    if (phase == 13 && scriptTargetKind == 0 && scriptTarget == idx) {
                        finishOp();
                    }
                    // The combo bonus grows per kill: 3 kills pay 10 + 20 + 30 = 60.
                    if (deadCount > 0) {
                        short bonus = 0;
                        for (int j = 0; j < deadCount; j++) {
                            bonus += (j + 1) * 10;
                        }
                        addScore(bonus, heroX[0], heroY[0]);
                    }
                    deadCount = 0;
                }
            }
        }
    }

    private static void drawCell(int idx, Graphics g) {
        // index 666 selects the unit in grabSlot, drawn raised
        if (grabSlot != idx && (idx == 666 || cellFlags[idx] != 5)) {
            if (idx == 666) {
                projectIso(cellX[grabSlot], cellY[grabSlot]);
            } else {
                projectIso(cellX[idx], cellY[idx]);
            }
            // drawX and drawY must be read before setCellSize below. projectIso leaves the
            // projected point in bodyW and bodyH, and setCellSize overwrites those same two fields
            // with the kind's footprint.
            int drawX = (bodyW - cameraOffset[0]) + 120;
            int drawY = (bodyH - cameraOffset[1]) + 139;
            if (idx != 666) {
                setCellSize(cellKind[idx]);
                if (bodyW == 256 && bodyH == 256) {
                    Assets.drawSprite(drawX, drawY, 448, g);
                }
            }
            if (idx == 666) {
                if (cellKind[grabSlot] != 427 && cellKind[grabSlot] != 431 && cellKind[grabSlot] != 426) {
                    Assets.drawSprite(drawX, drawY - 42, cellKind[grabSlot], g);
                    return;
                }
                Assets.drawSprite(drawX, drawY - 30, cellKind[grabSlot], g);
                return;
            }
            // A sliding piece that no script drives is drawn 24 pixels above the ground, with
            // sprite 448 under it.
            if (cellFlags[idx] <= 3 && (phase != 13 || scriptTargetKind != 0 || scriptTarget != idx)) {
                Assets.drawSprite(drawX, drawY, 448, g);
                Assets.drawSprite(drawX, drawY - 24, cellKind[idx], g);
                return;
            }
            Assets.drawSprite(drawX, drawY, cellKind[idx], g);
        }
    }

    private static void drawTimerRing(int centerX, int centerY, Graphics g) {
        // Five markers start 100 ticks apart, and each shows while its own offset is 0 to 1000.
        // Each rises markerTime/24 pixels on an ellipse twice as wide as tall.
        for (int i = 0; i < 5; i++) {
            int markerTime = hintTimer - i * 100;
            if (markerTime >= 0 && markerTime <= 1000) {
                // angA is already below 360 from the modulo, so only angB, 90 degrees ahead, can
                // need wrapping. For example, markerTime 400 gives angA 300 and angB 30.
                int angA = 3 * (markerTime / 4) % 360;
                int angB = angA + 90;
                if (angA > 359) {
                    angA -= 360;
                }
                if (angB > 359) {
                    angB -= 360;
                }
                projectIso(centerX, centerY);
                Assets.drawSpriteFrame(GameMain.sineTable[angB] * 12 / 360 + bodyW - cameraOffset[0] + 120,
                        GameMain.sineTable[angA] * 6 / 360 - markerTime / 24 + bodyH - cameraOffset[1] + 139, 77, i, g);
            }
        }
    }

    private static void drawEffects(Animator anim, int spriteId, int duration, Graphics g, boolean worldSpace) {
        int numFrames = 0;
        int frameSlice = 0;
        int currentSprite = 9999;
        if (spriteId != 9999) {
            numFrames = Assets.spriteFrameCount(spriteId);
            frameSlice = duration / numFrames;
            currentSprite = spriteId;
        }
        // 9999 takes each particle's own sprite
        for (int i = 0; i <= anim.lastSlot; i++) {
            if (spriteId == 9999 && anim.spriteIds[i] != currentSprite) {
                numFrames = Assets.spriteFrameCount(currentSprite = anim.spriteIds[i]);
                frameSlice = duration / numFrames;
            }
            int drawX;
            int drawY;
            if (worldSpace) {
                // Positions are fixed point with 14 fractional bits, so 81920 >> 14 is 5. With
                // worldSpace the camera and centre offsets are applied; otherwise positions are
                // already screen coordinates.
                drawX = (anim.posX[i] >> 14) - cameraOffset[0] + 120;
                drawY = (anim.posY[i] >> 14) - cameraOffset[1] + 139;
            } else {
                drawX = anim.posX[i] >> 14;
                drawY = anim.posY[i] >> 14;
            }
            int timer = anim.timers[i];
            int frameIndex = 0;
            // The frame index grows as the timer falls. With duration 800 and 4 frames each slice
            // is 200, so timer 750 shows frame 0, 450 frame 1 and 150 frame 3. A sprite with no
            // frames makes the division above throw.
            for (int j = 0; j < numFrames - 1; j++) {
                if (timer < frameSlice * (j + 1)) {
                    frameIndex = numFrames - j - 1;
                    break;
                }
            }
            Assets.drawSpriteFrame(drawX, drawY, currentSprite, frameIndex, g);
        }
    }

    /**
     * Radius handed to effectPanel; it is 80 for every kind.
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
     * Starts particles across a world box, one every 256 units, beginning at the centre or 128 in
     * from the left or top, whichever is nearer. Example: width 512 puts points at 128 and 384. A
     * radius of -1 skips effectPanel.
     */
    private static void emitRectEffects(int x1, int y1, int x2, int y2, int radius) {
        effectLeft = x1;
        effectTop = y1;
        effectRight = x2;
        effectBottom = y2;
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
                effectsA.start(6, bodyW, bodyH, 8, 4, 800, 230);
                if (radius > -1) {
                    effectPanel.emitWithSize(6, bodyW, bodyH - 6, 50, 20, 180, 150, 500, 200, (short) radius);
                }
            }
            y += 256;
            x = startX;
        }
    }

    /**
     * Creates and clears the back buffer. If creation fails, backBuffer stays null and paint tries
     * again next frame.
     */
    private static void createBuffer(int width, int height, int stepX, int stepY) {
        bufferWidth = width & ~1;
        bufferHeight = height & ~1;
        halfWidth = bufferWidth >> 1;
        halfHeight = bufferHeight >> 1;
        cellStepX = stepX;
        cellStepY = stepY;
        offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        // One retry after a garbage collection.
        if (offscreenImage == null) {
            System.gc();
            offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        }
        if (offscreenImage == null) {
            return;
        }
        backBuffer = offscreenImage.getGraphics();
        backBuffer.setClip(0, 0, 240, 279);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Repaints only the columns and rows exposed when the camera moves from (oldX, oldY) to (newX,
     * newY). The buffer wraps: pixel p is stored at p modulo bufferWidth.
     */
    private static void fillWrapped(int oldX, int oldY, int newX, int newY) {
        int colTop = newY - halfHeight;
        int colBottom = newY + halfHeight - 1;
        int colLeft = newX - halfWidth;
        int colRight = oldX - halfWidth - 1;
        if (newX > oldX) {
            colLeft = oldX + halfWidth;
            colRight = newX + halfWidth - 1;
        }
        // redraw the column strip exposed by horizontal scrolling
        if (newX != oldX) {
            int spanWidth = colRight - colLeft + 1;

            // Adding four buffer widths keeps the modulo non-negative: colLeft -10 with width 240
            // gives 230.
            int startCol = (colLeft + (bufferWidth << 2)) % bufferWidth;
            backBuffer.setClip(0, 0, bufferWidth, bufferHeight);
            backBuffer.fillRect(startCol, 0, spanWidth, bufferHeight);
            // A strip running past the right edge continues at column 0.
            if (startCol + spanWidth > bufferWidth) {
                backBuffer.fillRect(0, 0, startCol + spanWidth - bufferWidth, bufferHeight);
            }
            drawTileMap(colLeft, colTop, colRight, colBottom);
        }
        int left = newX - halfWidth;
        int right = newX + halfWidth - 1;
        int top = newY - halfHeight;
        int bottom = oldY - halfHeight - 1;
        if (newY > oldY) {
            top = oldY + halfHeight;
            bottom = newY + halfHeight - 1;
        }
        // redraw the row strip exposed by vertical scrolling
        if (newY != oldY) {
            int spanHeight = bottom - top + 1;

            int startRow = (top + (bufferHeight << 2)) % bufferHeight;
            backBuffer.setClip(0, 0, bufferWidth, bufferHeight);
            backBuffer.fillRect(0, startRow, bufferWidth, spanHeight);
            if (startRow + spanHeight > bufferHeight) {
                backBuffer.fillRect(0, 0, bufferWidth, startRow + spanHeight - bufferHeight);
            }
            drawTileMap(left, top, right, bottom);
        }
    }

    /**
     * Clears and repaints the whole buffer for a camera centred at (x, y).
     */
    private static void clearAndDrawAt(int x, int y) {
        int left = x - halfWidth;
        int right = x + halfWidth - 1;
        int top = y - halfHeight;
        int bottom = y + halfHeight - 1;
        backBuffer.setClip(0, 0, bufferWidth, bufferHeight);
        backBuffer.fillRect(0, 0, bufferWidth, bufferHeight);
        drawTileMap(left, top, right, bottom);
    }

    // draws the wrapping back buffer as four quadrants around the camera position
    private static void drawTiledBackground(Graphics graphics, int camX, int camY, int destX, int destY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // tileX and tileY are the camera's position inside the wrapping buffer.
        int shiftedX = camX + (bufferWidth << 2);
        int shiftedY = camY + (bufferHeight << 2);
        int tileX = shiftedX % bufferWidth;
        int tileY = shiftedY % bufferHeight;

        int left = tileX - halfWidth;
        int top = tileY - halfHeight;
        int right = tileX + halfWidth;
        int bottom = tileY + halfHeight;

        // The view crosses a wrap seam in each axis, so the buffer is copied in four clipped
        // pieces. Each branch handles one position of the seams.
        if (left <= 0 && top <= 0) {

            graphics.setClip(-left + destX, -top + destY, bufferWidth + left, bufferHeight + top);
            graphics.drawImage(offscreenImage, -left + destX, -top + destY, 0);


            graphics.setClip(destX, -top + destY, -left, bufferHeight + top);
            graphics.drawImage(offscreenImage, -bufferWidth - left + destX, -top + destY, 0);


            graphics.setClip(destX, destY, -left, -top);
            graphics.drawImage(offscreenImage, -bufferWidth - left + destX, -bufferHeight - top + destY, 0);


            graphics.setClip(-left + destX, destY, bufferWidth + left, -top);
            graphics.drawImage(offscreenImage, -left + destX, -bufferHeight - top + destY, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overflowY = bottom - bufferHeight;


            graphics.setClip(-left + destX, destY, bufferWidth + left, bufferHeight - overflowY);
            graphics.drawImage(offscreenImage, -left + destX, -overflowY + destY, 0);


            graphics.setClip(destX, destY, -left, bufferHeight - overflowY);
            graphics.drawImage(offscreenImage, -bufferWidth - left + destX, -overflowY + destY, 0);


            graphics.setClip(destX, bufferHeight - overflowY + destY, -left, overflowY);
            graphics.drawImage(offscreenImage, -bufferWidth - left + destX, bufferHeight - overflowY + destY, 0);


            graphics.setClip(-left + destX, bufferHeight - overflowY + destY, bufferWidth + left, overflowY);
            graphics.drawImage(offscreenImage, -left + destX, bufferHeight - overflowY + destY, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overflowX = right - bufferWidth;


            graphics.setClip(destX, -top + destY, bufferWidth - overflowX, bufferHeight + top);
            graphics.drawImage(offscreenImage, -overflowX + destX, -top + destY, 0);


            graphics.setClip(bufferWidth - overflowX + destX, -top + destY, overflowX, bufferHeight + top);
            graphics.drawImage(offscreenImage, bufferWidth - overflowX + destX, -top + destY, 0);


            graphics.setClip(bufferWidth - overflowX + destX, destY, overflowX, -top);
            graphics.drawImage(offscreenImage, bufferWidth - overflowX + destX, -bufferHeight - top + destY, 0);


            graphics.setClip(destX, destY, bufferWidth - overflowX, -top);
            graphics.drawImage(offscreenImage, -overflowX + destX, -bufferHeight - top + destY, 0);
        } else {
            int overflowX = right - bufferWidth;
            int overflowY = bottom - bufferHeight;


            graphics.setClip(destX, destY, bufferWidth - overflowX, bufferHeight - overflowY);
            graphics.drawImage(offscreenImage, -overflowX + destX, -overflowY + destY, 0);


            graphics.setClip(bufferWidth - overflowX + destX, destY, overflowX, bufferHeight - overflowY);
            graphics.drawImage(offscreenImage, bufferWidth - overflowX + destX, -overflowY + destY, 0);


            graphics.setClip(bufferWidth - overflowX + destX, bufferHeight - overflowY + destY, overflowX, overflowY);
            graphics.drawImage(offscreenImage, bufferWidth - overflowX + destX, bufferHeight - overflowY + destY, 0);


            graphics.setClip(destX, bufferHeight - overflowY + destY, bufferWidth - overflowX, overflowY);
            graphics.drawImage(offscreenImage, -overflowX + destX, bufferHeight - overflowY + destY, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Limits a clip to the buffer, with no negative origin or size.
     */
    private static void setClampedClip(Graphics graphics, int x, int y, int w, int h) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (w < 0) {
            w = 0;
        }
        if (h < 0) {
            h = 0;
        }
        if (x > bufferWidth) {
            x = bufferWidth;
        }
        if (y > bufferHeight) {
            y = bufferHeight;
        }
        if (x + w > bufferWidth) {
            w = bufferWidth - x;
        }
        if (y + h > bufferHeight) {
            h = bufferHeight - y;
        }
        graphics.setClip(x, y, w, h);
    }

    /**
     * Paints every grid cell whose sprite reaches the pixel box (x0, y0) to (x1, y1) into the
     * wrapping buffer.
     */
    private static void drawTileMap(int x0, int y0, int x1, int y1) {
        drawing = true;

        Graphics buffer = backBuffer;

        // map the pixel rectangle corners back to grid cells
        int sxA = ((y0 << 8) / cellStepY - (x0 << 8) / -12) / (1536 / cellStepY - (cellStepX << 8) / -12);
        int syA = ((x0 << 8) / cellStepX - (y0 << 8) / 6) / (-3072 / cellStepX - (cellStepY << 8) / 6);
        int sxB = ((y1 << 8) / cellStepY - (x1 << 8) / -12) / (1536 / cellStepY - (cellStepX << 8) / -12);
        int syB = ((x1 << 8) / cellStepX - (y1 << 8) / 6) / (-3072 / cellStepX - (cellStepY << 8) / 6);


        int minX;
        int maxX;
        if (sxA < sxB) {
            minX = sxA;
            maxX = sxB;
        } else {
            minX = sxB;
            maxX = sxA;
        }

        int minY;
        int maxY;
        if (syA < syB) {
            minY = syA;
            maxY = syB;
        } else {
            minY = syB;
            maxY = syA;
        }


        // The other two corners can reach further cells, so they widen the range too.
        int sxC = ((y1 << 8) / cellStepY - (x0 << 8) / -12) / (1536 / cellStepY - (cellStepX << 8) / -12);
        int syC = ((x0 << 8) / cellStepX - (y1 << 8) / 6) / (-3072 / cellStepX - (cellStepY << 8) / 6);
        int sxD = ((y0 << 8) / cellStepY - (x1 << 8) / -12) / (1536 / cellStepY - (cellStepX << 8) / -12);
        int syD = ((x1 << 8) / cellStepX - (y0 << 8) / 6) / (-3072 / cellStepX - (cellStepY << 8) / 6);

        int cornerMinX;
        int cornerMaxX;
        if (sxC < sxD) {
            cornerMinX = sxC;
            cornerMaxX = sxD;
        } else {
            cornerMinX = sxD;
            cornerMaxX = sxC;
        }

        int cornerMinY;
        int cornerMaxY;
        if (syC < syD) {
            cornerMinY = syC;
            cornerMaxY = syD;
        } else {
            cornerMinY = syD;
            cornerMaxY = syC;
        }

        if (cornerMinX < minX) {
            minX = cornerMinX;
        }

        if (cornerMinY < minY) {
            minY = cornerMinY;
        }

        if (cornerMaxX > maxX) {
            maxX = cornerMaxX;
        }

        if (cornerMaxY > maxY) {
            maxY = cornerMaxY;
        }

        minX -= 1;
        minY -= 1;
        maxX += 1;
        maxY += 1;

        // extra margin for tall sprites reaching into the area
        maxX += 10;
        maxY += 10;

        // The range is clamped to the grid.
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX < 0) {
            maxX = 0;
        }
        if (maxY < 0) {
            maxY = 0;
        }
        if (minX > gridWidth - 1) {
            minX = gridWidth - 1;
        }
        if (minY > gridHeight - 1) {
            minY = gridHeight - 1;
        }
        if (maxX > gridWidth - 1) {
            maxX = gridWidth - 1;
        }
        if (maxY > gridHeight - 1) {
            maxY = gridHeight - 1;
        }


        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                int count = 1;
                int cx = col;
                int cy = row;
                short cell;
                if ((cell = cellGrid[cy * gridWidth + cx]) != -1) {

                    short cell2 = -1;

                    // ids above compositeBase refer to a pair of sprites in cellMarks
                    if (cell > compositeBase) {
                        cell2 = cellMarks[(cell - compositeBase - 1 << 1) + 1];
                        cell = cellMarks[cell - compositeBase - 1 << 1];
                        count = 2;
                    }


                    for (int part = 0; part < count; part++) {
                        if (part == 1) {
                            cell = cell2;
                        }


                        int spriteX = Assets.spriteMetric(cell, 2);
                        int spriteY = Assets.spriteMetric(cell, 3);
                        int spriteW = Assets.spriteMetric(cell, 0);
                        int spriteH = Assets.spriteMetric(cell, 1);


                        // Pixel top-left of the sprite: the cell origin minus the sprite's anchor.
                        int worldX = cx * cellStepX + cy * -12 - spriteX;
                        int worldY = cy * cellStepY + cx * 6 - spriteY;

                        int clipLeft;
                        if ((clipLeft = x0 - worldX) < 0) {
                            clipLeft = 0;
                        }
                        int clipRight;
                        if ((clipRight = x1 - worldX + 1) > spriteW) {
                            clipRight = spriteW;
                        }

                        int clipW = clipRight - clipLeft;


                        // Sprites lying outside the box in x or y are skipped.
                        if (worldX + clipLeft + clipW < x0 || worldX + clipLeft > x1) {
                            continue;
                        }

                        int clipTop;
                        if ((clipTop = y0 - worldY) < 0) {
                            clipTop = 0;
                        }
                        int clipBottom;
                        if ((clipBottom = y1 - worldY + 1) > spriteH) {
                            clipBottom = spriteH;
                        }

                        int clipH = clipBottom - clipTop;


                        if (worldY + clipTop + clipH < y0 || worldY + clipTop > y1) {
                            continue;
                        }


                        // A negative x is lifted by whole buffer widths before the modulo.
                        while (worldX < 0) {
                            worldX += bufferWidth;
                        }


                        int bufX = (worldX + bufferWidth) % bufferWidth;
                        int bufY = (worldY + bufferHeight) % bufferHeight;


                        // Draws only the visible part, then repeats it at the wrap seams.
                        setClampedClip(buffer, bufX + clipLeft, bufY + clipTop, clipW, clipH);
                        Assets.drawSprite(bufX + spriteX, bufY + spriteY, cell, buffer);


                        byte wraps = 0;

                        // repeat the parts that wrap past the right or bottom edge of the buffer
                        if (bufX + clipLeft + clipW >= bufferWidth) {
                            if (bufX + clipLeft < bufferWidth) {
                                setClampedClip(buffer, 0, bufY + clipTop, bufX + clipLeft + clipW - bufferWidth, clipH);
                            } else {
                                setClampedClip(buffer, bufX + clipLeft - bufferWidth, bufY + clipTop, clipW, clipH);
                            }
                            Assets.drawSprite(bufX - bufferWidth + spriteX, bufY + spriteY, cell, buffer);
                            wraps = 1;
                        }


                        if (bufY + clipTop + clipH >= bufferHeight) {
                            if (bufY + clipTop < bufferHeight) {
                                setClampedClip(buffer, bufX + clipLeft, 0, clipW, bufY + clipTop + clipH - bufferHeight);
                            } else {
                                setClampedClip(buffer, bufX + clipLeft, bufY + clipTop - bufferHeight, clipW, clipH);
                            }
                            Assets.drawSprite(bufX + spriteX, bufY - bufferHeight + spriteY, cell, buffer);
                            wraps++;
                        }


                        if (wraps == 2) {
                            int startX;
                            int width;
                            if (bufX + clipLeft < bufferWidth) {
                                startX = 0;
                                width = bufX + clipLeft + clipW - bufferWidth;
                            } else {
                                startX = bufX + clipLeft - bufferWidth;
                                width = clipW;
                            }

                            int startY;
                            int height;
                            if (bufY + clipTop < bufferHeight) {
                                startY = 0;
                                height = bufY + clipTop + clipH - bufferHeight;
                            } else {
                                startY = bufY + clipTop - bufferHeight;
                                height = clipH;
                            }

                            setClampedClip(buffer, startX, startY, width, height);
                            Assets.drawSprite(bufX - bufferWidth + spriteX, bufY - bufferHeight + spriteY, cell, buffer);
                        }
                    }
                }
            }
        }

        drawing = false;
    }

    /**
     * Matches the cheat sequence, then maps the key to held-key bits and one-shot presses.
     */
    public final void keyPressed(int key) {
        // Only while idle: completing the sequence opens the cheat menu in phase 31.
        if (key == cheatCode[cheatIndex] && activeEntity == -1 && phase == -1) {
            cheatIndex += 1;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;


                showMenu(new String[] { lookupText(62), lookupText(63), lookupText(64), lookupText(65), lookupText(66) }, null, true, defaultStyle);


                phase = 31;
                activeEntity = 666;


            }
        } else if (key == cheatCode[0]) {
            cheatIndex = 1;
        } else {
            cheatIndex = 0;
        }

        // Each key pair sets one bit of keyFlags: 1, 2, 4, 8, 16 or 64. keyReleased clears only bits
        // 1 to 8, so 16 and 64 stay set until cleared elsewhere or by the reset below.
        switch (key) {
            case 7:
            case 15:
                firePressed = true;
                keyFlags |= 16;
                break;
            // Key 6 opens the pause menu when nothing else is running.
            case 6:
                if (activeEntity == -1 && phase == -1) {
                    showMenu(new String[] { lookupText(73), lookupText(8), lookupText(9) }, null, true, defaultStyle);
                    phase = 32;
                    activeEntity = 666;
                }
                break;
            case 4:
            case 16:
                keyFlags |= 8;
                break;
            case 3:
            case 14:
                keyFlags |= 4;
                break;
            case 2:
            case 18:
                downPressed = true;
                keyFlags |= 2;
                break;
            case 1:
            case 12:
                upPressed = true;
                keyFlags |= 1;
                break;
            // Key 5 pauses and hands control to the screen manager.
            case 5:
                pause();
                ScreenManager.dispatch(8, this);
                break;
            case 13:
                switchPressed = true;
                keyFlags |= 64;
        }

        // Outside battle, and outside dialog phases, held-key bits are dropped at once; one-shot
        // presses stay.
        if (!battleActive && phase != 3 && phase != 31 && phase != 32 && phase != 26 && phase != 18 && phase != 24 && phase != 19 && phase != 22 && phase != 23) {
            keyFlags = 0;
        }
    }

    /**
     * Clears only the movement bits. Fire and switch bits are cleared by updateGame or by the
     * resets.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case 4:
            case 16:
                keyFlags &= ~8;
                return;
            case 3:
            case 14:
                keyFlags &= ~4;
                return;
            case 2:
            case 18:
                keyFlags &= ~2;
                return;
            case 1:
            case 12:
                keyFlags &= ~1;
                return;
            default:
                return;
        }
    }

    /**
     * Advances one frame: world updates, particles, triggers, scripts and dialog input, spawns,
     * labels and the score roll, in that order.
     */
    public final void tick(int elapsed) {
        if (paused) {
            return;
        }

        // elapsed is clamped to 1..200 ms, so one frame's movement stays bounded.
        if (elapsed > 200) {
            elapsed = 200;
        }

        if (elapsed < 1) {
            elapsed = 1;
        }

        levelTime += elapsed;

        if (hintTimer > -1) {
            hintTimer += elapsed;
            if (hintTimer >= 1500) {
                hintTimer = -1;
            }
        }

        underAttack[1] = false;
        underAttack[0] = false;

        // Dialog phases freeze heroes, units and pieces.
        if (phase != 3 && phase != 31 && phase != 32 && phase != 26 && phase != 18 && phase != 24 && phase != 19 && phase != 22 && phase != 23) {
            if (currentArea == homeArea) {
                updateGame(elapsed);
            }
            updateUnits(elapsed);
            updateMovers(elapsed);
        }

        hitEffect.advance(elapsed);
        effectsA.advance(elapsed);
        effectPanel.advance(elapsed);

        // Area triggers fire only in the home area.
        if (currentArea == homeArea) {
            selectTarget(false, -1);
        }
        runScriptStep();
        updateFrame(elapsed);

        if (currentArea == homeArea) {
            spawnSprites(elapsed);
        }

        // labels holds records of 5 shorts. The first is a countdown that stops once it
        // reaches zero or below, so 30 with elapsed 50 ends at -20.
        if (currentArea == homeArea) {
            for (int idx = 0; idx < labels.length / 5; idx++) {
                if (labels[idx * 5] > 0) {
                    labels[idx * 5] -= elapsed;
                }
            }
        }

        updateScoreRoll(elapsed);
    }

    /**
     * Draws a frame: wrapping background, back-layer pieces, sorted entries, energy bars, special
     * pieces, particles, the carried piece, the wait bar, dialogs, labels, HUD, blackout, overlay
     * and transition.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        if (drawing) {
            return;
        }
        // The first paint creates and fills the buffer.
        if (backBuffer == null) {
            createBuffer(240, 279, 24, 12);
            if (backBuffer == null) {
                return;
            }
            clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        drawTiledBackground(graphics, cameraOffset[0], cameraOffset[1], 0, 0);
        buildDrawList();
        sortDrawOrder();
        // Each area owns the half-open range from areaRanges[area][0] up to areaRanges[area +
        // 1][0], so areaRanges needs one row past the last area. Entries with cellFlags 5 are
        // skipped.
        for (short s = areaRanges[currentArea][0]; s < areaRanges[currentArea + 1][0]; s++) {
            if (cellFlags[s] != 5 && isAltKind(cellKind[s])) {
                projectIso(cellX[s], cellY[s]);
                Assets.drawSprite(bodyW - cameraOffset[0] + (240 >> 1) + 0, bodyH - cameraOffset[1] + (279 >> 1) + 0, cellKind[s], graphics);
            }
        }

        drawEntries(graphics);


        // Bars over heroes show while battle is on and at least one unit of the area is neither
        // gone nor idle.
        if (battleActive) {
            for (short s = areaRanges[currentArea][1]; s < areaRanges[currentArea + 1][1]; s++) {
                if (unitState[s] != 5 && unitState[s] != 7) {
                    drawEnergyBars(false, graphics);

                    break;
                }
            }
        }



        for (short s = areaRanges[currentArea][0]; s < areaRanges[currentArea + 1][0]; s++) {
            if (cellFlags[s] != 5 && isSpecialKind(cellKind[s])) {
                int id = cellKind[s];
                int useIcon = 0;
                if (cellKind[s] != 318 && cellKind[s] != 321) {
                    if (cellKind[s] != 319 && cellKind[s] != 320) {
                        if (cellKind[s] == 323) {
                            projectIso(cellX[s], cellY[s]);
                            // Kind 323 cycles through 7 frames of sprite 76, one every 200 ms.
                            id = levelTime / 200 % 7;
                            useIcon = 1;
                        } else {
                            projectIso(cellX[s], cellY[s]);
                        }
                    } else {
                        // levelTime / 2 % 360 completes a bob cycle every 720 time units. Kinds
                        // 318 and 321 bob sideways, and 319 and 320 bob up and down.
                        int bob = GameMain.sineTable[levelTime / 2 % 360] / 3;
                        projectIso(cellX[s], cellY[s] + bob);
                    }
                } else {
                    int bob = GameMain.sineTable[levelTime / 2 % 360] / 3;
                    projectIso(cellX[s] + bob, cellY[s]);
                }

                int drawX = bodyW - cameraOffset[0] + (240 >> 1) + 0;
                int drawY = bodyH - cameraOffset[1] + (279 >> 1) + 0;

                if (useIcon != 0) {

                    Assets.drawSpriteFrame(drawX, drawY, 76, id, graphics);
                } else if (cellKind[s] == 421) {
                    // Kind 421 draws sprite 422 while hero one is controlled.
                    if (activeIndex == 0) {
                        Assets.drawSprite(drawX, drawY + GameMain.sineTable[levelTime / 2 % 360] / 200, 422, graphics);
                    } else {
                        Assets.drawSprite(drawX, drawY + GameMain.sineTable[levelTime / 2 % 360] / 200, id, graphics);
                    }
                } else {
                    Assets.drawSprite(drawX, drawY, id, graphics);
                }
            }
        }

        if (!blackout) {
            drawEffects(hitEffect, 77, 450, graphics, true);
        }

        if (grabSlot != -1) {

            drawCell(666, graphics);
        }
        if (phase == 1) {

            drawWaitBar(graphics);
        }
        paintMenuDialog(graphics);
        if (currentArea == homeArea) {

            drawLabels(graphics, false);
        }
        graphics.setClip(0, 0, 240, 299);
        drawHud(graphics);
        graphics.setColor(16777215);
        if (blackout) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 299);

            int angleA;
            int angleB;
            int angleC;
            int px;
            int py;
            int sizeA;
            int sizeB;

            int tick20;
            // On the summary screen, a particle burst moves around the centre along a path built
            // from three sine angles.
            if (phase == 24) {
                tick20 = levelTime / 20;
                angleA = tick20 * 2 % 360;
                angleB = tick20 * 4 % 360;
                angleC = tick20 * 5 % 360;

                px = GameMain.sineTable[angleB] * GameMain.cellSize / 360 + GameMain.sineTable[angleA] * GameMain.cellSize / 2 / 360;
                py = GameMain.sineTable[angleC] * GameMain.cellSize / 360 + GameMain.sineTable[angleB] * GameMain.cellSize / 2 / 360;

                sizeA = 10000 * (GameMain.sineTable[angleA] * GameMain.cellSize / 360 + GameMain.cellSize * 2) / 10000;
                sizeB = GameMain.sineTable[90] * GameMain.cellSize / 360 + GameMain.cellSize * 2;

                int offX = 10000 * (px * sizeA / sizeB) / 10000;
                int offY = 10000 * (py * sizeA / sizeB) / 10000;
                int centerX = offX + (Screen.screenWidth >> 1);
                int centerY = offY + (Screen.screenHeight >> 1);

                hitEffect.start(6, centerX - (sizeA / 10 >> 1), centerY - (sizeA / 10 >> 1), 20, 13, 450, 300);
                drawEffects(hitEffect, 77, 450, graphics, false);
            }
        }

        drawOverlay(graphics);

        int frameIdx;

        if (phase == 27 || phase == 28) {
            // animTime 1..800 spreads across all frames of transitionFrames[lastKey]: with 8 frames, animTime
            // 400 gives 8 * 399 / 800 = 3. Phase 28 plays the frames backwards, giving frame 4
            // here. animTime must stay within 1..800 or the index leaves the array.
            frameIdx = transitionFrames[lastKey].length * (animTime - 1) / 800;

            if (phase != 27) {
                frameIdx = transitionFrames[lastKey].length - 1 - frameIdx;
            }

            GameMain.drawTiled(0, 0, 240, 299, transitionFrames[lastKey][frameIdx], graphics);
        }

        // Sprite 275 goes in the bottom-left corner of every frame.
        Assets.drawSprite(2, Screen.screenHeight - 2 - Assets.spriteMetric(275, 1), 275, graphics);
    }

    /**
     * Draws dialog menus centred on the play area: framed in message phases, unframed on help
     * pages, and over black for op 26.
     */
    private static void drawOverlay(Graphics graphics) {
        if (phase == 18 || phase == 31 || phase == 32 || phase == 26 || phase == 24 || helpPage > 2 || phase == 19 || phase == 22 && menuSelection == 1
                || phase == 23 && menuSelection == 1) {


            int menuX = 120 - (menu.getContentWidth() >> 1);
            int menuY = 139 - (menu.getContentHeight() >> 1);

            if (phase == 26) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 299);
            }

            if (phase == 18 || phase == 24 || phase == 19 || phase == 31 || phase == 32 || phase == 22 && menuSelection == 1 || phase == 23 && menuSelection == 1) {
                GameMain.drawTiled(menuX, menuY, menu.getContentWidth(), menu.getContentHeight(), 192, graphics);


                drawFrame(menuX, menuY, menu.getContentWidth(), menu.getContentHeight(), graphics);
            }

            menu.paintItems(graphics, menuX, menuY);
            graphics.setClip(0, 0, 240, 299);
        }
    }

	public static void pause() {
		// Both pause and resume clear keyFlags.
		paused = true;
		keyFlags = 0;
	}

	public static void resume() {
		paused = false;
		keyFlags = 0;
	}

	// Draws border tiles and corners around the given rectangle
	private static void drawFrame(int x, int y, int width, int height, Graphics graphics) {
		GameMain.drawTiled(x, y - 6, width, 6, 194, graphics);
		GameMain.drawTiled(x, y + height, width, 6, 197, graphics);
		GameMain.drawTiled(x - 6, y, 6, height, 200, graphics);
		GameMain.drawTiled(x + width, y, 6, height, 193, graphics);
		Assets.drawSprite(x - 1, y - 1, 196, graphics);
		Assets.drawSprite(x + width, y - 1, 195, graphics);
		Assets.drawSprite(x - 1, y + height, 199, graphics);
		Assets.drawSprite(x + width, y + height, 198, graphics);
	}

	/**
	 * Resets heroes, timers, power-ups and scripting, for a level start or a respawn.
	 */
	private static void resetState() {
		energy[0] = maxEnergy[0];
		energy[1] = maxEnergy[1];
		activeIndex = 0;
		hitEffect.lastSlot = -1;
		hintTimer = -1;
		effectsA.lastSlot = -1;
		effectPanel.lastSlot = -1;
		lastHitEntity[0] = -1;
		lastHitEntity[1] = -1;
		activeSlot = -1;
		hurtTimer[0] = 0;
		hurtTimer[1] = 0;
		heroAnimTime[0] = 0;
		heroAnimTime[1] = 0;
		cooldown[0] = 0;
		cooldown[1] = -1;
		fastMode = false;
		doubleStrike = false;
		noDamage = false;
		quizHeadStart = false;
		gameOver = false;
		activeEntity = -1;
		pendingCell = -1;
		grabSlot = -1;
		phase = -1;
		// A respawn gives 3000 ms of blinking invulnerability; startLevel clears it again.
		flashTimer = 3000;
	}

	public static void startLevel(int levelIndex) {
		resetState();
		flashTimer = -1;
		lastScript = -1;
		failedTries = 0;
		helpPage = 0;
		blackout = false;
		gameOver = false;
		paused = false;
		currentLevel = levelIndex;
		GameMain.selectedLevel = (byte) currentLevel;
		levelTime = 0;
		
		// -1 marks every label as free.
		for (short i=0; i<labels.length; i++)
			labels[i] = -1;
		
		for (short i=0; i<scoreDigits.length; i++)
			scoreDigits[i] = 0;
		
		rollingDigit = 0;
		rollSpeed = 0;
		musicId = -1;
		hudHidden = false;
		deadCount = 0;
		heroState[0] = 4;
		heroState[1] = 4;
		skipFrame = false;
		cameraMoving = false;
		battleActive = true;
		score = 0;
		keyFlags = 0;
		// Every level starts in area 0.
		currentArea = 0;
		
		for (short i=0; i<cellMarks.length; i++)
			cellMarks[i] = -1;
		
		// Level 7 loads no area and creates no Random. It starts with score at 100, which enables
		// respawning in handleDefeat.
		if (levelIndex == 7) {
			menuSelection = 0;
			phase = 22;
			score = 100;
			scoreDigits[0] = 0;
			scoreDigits[1] = 0;
			scoreDigits[2] = 1000;
			activeEntity = 0;
		} else {
			random = new Random();
			// Area 0 is entered as a new area with a full reset, so it becomes home.
			enterArea(0, true, true, heroX[activeIndex],
					heroY[activeIndex]);
		}
	}

	/**
	 * Parses a level's data: header counts, hero starts, then per area its pieces, units, fill
	 * rectangles, edges and trigger scripts, each appended after the previous area's.
	 */
	public static void loadLevelData(int levelIndex) {
		if (levelIndex == 7)
			return;
		
		readPos = 0;
		
		byte[] data;
		areaCount = readByte(data = ((byte[]) Assets
				.loadResource(levelIds[levelIndex])));
		pointCount = readShort(data);
		// One extra slot for the hero copy.
		unitCount = (short) (readShort(data) + 1);
		segmentCount = readShort(data);
		rectCount = readByte(data);
		triggerCount = readShort(data);
		// skipped value
		readInt(data);
		bossUnit = readShort(data);
		
		killCount = new short[areaCount];
		for (int i=0; i<areaCount; i++)
			killCount[i] = 0;
		
		areaParam = new short[areaCount];
		// One row more than there are areas, closing the last area's ranges.
		areaRanges = new short[areaCount + 1][5];
		areaRanges[0][0] = 0;
		areaRanges[0][1] = 0;
		areaRanges[0][2] = 0;
		areaRanges[0][3] = 0;
		areaRanges[0][4] = 0;
		
		levelEdges = new short[segmentCount << 2];
		segmentDirs = new short[segmentCount];
		areaSeed = new byte[areaCount];
		areaMasks = new int[areaCount];
		areaMusic = new byte[areaCount];
		rects = new short[rectCount * 5];
		cellX = new short[pointCount];
		cellY = new short[pointCount];
		cellKind = new short[pointCount];
		cellFlags = new byte[pointCount];
		unitX = new short[unitCount];
		unitY = new short[unitCount];
		unitType = new byte[unitCount];
		unitState = new byte[unitCount];
		unitFacing = new byte[unitCount];
		actionState = new byte[unitCount];
		actionTimer = new int[unitCount];
		unitFlags = new byte[unitCount];
		hitPoints = new byte[unitCount];
		animTick = new int[unitCount];
		triggerLeft = new short[triggerCount];
		triggerTop = new short[triggerCount];
		triggerRight = new short[triggerCount];
		triggerBottom = new short[triggerCount];
		triggerFlags = new byte[triggerCount];
		triggerScripts = new short[triggerCount][];
		
		// Stored positions get 512 added here; script ops do the same.
		heroX[0] = (short) (readShort(data) + 512);
		heroY[0] = (short) (readShort(data) + 512);
		heroX[1] = (short) (readShort(data) + 512);
		heroY[1] = (short) (readShort(data) + 512);
		facing[0] = readByte(data);
		facing[1] = facing[0];
		
		// Each area block holds its mask, seed, music, fill tile and then its lists, in this
		// order.
		for (int i = 0; i < areaCount; i++) {
			areaMasks[i] = readInt(data);
			areaSeed[i] = readByte(data);
			areaMusic[i] = readByte(data);
			areaParam[i] = readShort(data);
			short count = readShort(data);
			areaRanges[i + 1][0] = (short) (areaRanges[i][0] + count);
			
			for (int j = areaRanges[i][0],
					end = areaRanges[i + 1][0]; j < end; j++) {
				cellX[j] = (short) (readShort(data) + 512);
				cellY[j] = (short) (readShort(data) + 512);
				cellKind[j] = readShort(data);
				cellFlags[j] = readByte(data);
			}
			
			count = readShort(data);
			areaRanges[i + 1][1] = (short) (areaRanges[i][1] + count);
			
			for (int j = areaRanges[i][1],
					end = areaRanges[i + 1][1]; j < end; j++) {
				unitType[j] = readByte(data);
				if (unitType[j] != 7) {
					unitX[j] = (short) (readShort(data) + 512);
					unitY[j] = (short) (readShort(data) + 512);
					unitFacing[j] = readByte(data);
					unitState[j] = readByte(data);
					setActionState(j, (byte) 0);
					actionTimer[j] = 0;
					unitFlags[j] = 0;
					hitPoints[j] = characterHitPoints[unitType[j]];
					
					// The unit whose index equals bossUnit gets four times the table hit points.
					if (bossUnit == j)
						hitPoints[j] *= 4;
					
					animTick[j] = 0;
				} else {
					// kind 7 ends the list: the remaining units are all empty
					unitState[j] = 5;
					
					for (int k = j + 1; k < end; k++) {
						unitType[k] = 7;
						unitState[k] = 5;
					}
					break;
				}
			}
			
			count = readByte(data);
			areaRanges[i + 1][3] = (short) (areaRanges[i][3] + count);
			
			for (int j = areaRanges[i][3],
					end = areaRanges[i + 1][3]; j < end; j++) {
				// Rectangle and edge coordinates are stored as bytes and get 1 added, in grid
				// cells.
				rects[j * 5] = (short) (readByte(data) + 1);
				rects[j * 5 + 1] = (short) (readByte(data) + 1);
				rects[j * 5 + 2] = (short) (readByte(data) + 1);
				rects[j * 5 + 3] = (short) (readByte(data) + 1);
				rects[j * 5 + 4] = readShort(data);
			}
			
			count = readShort(data);
			areaRanges[i + 1][2] = (short) (areaRanges[i][2] + count);
			short lastX = 0;
			short lastY = 0;
			
			// Edges form a chain: each one starts where the previous ended
			for (int j = areaRanges[i][2],
					end = areaRanges[i + 1][2]; j < end; j++) {
				short startX;
				short startY;
				if (j == areaRanges[i][2]) {
					startX = (short) (readByte(data) + 1);
					startY = (short) (readByte(data) + 1);
				} else {
					startX = lastX;
					startY = lastY;
				}
				lastX = (short) (readByte(data) + 1);
				lastY = (short) (readByte(data) + 1);
				// Grid coordinates become world units by shifting left 9, 512 per cell.
				levelEdges[j * 4] = (short) (startX << 9);
				levelEdges[j * 4 + 1] = (short) (startY << 9);
				levelEdges[j * 4 + 2] = (short) (lastX << 9);
				levelEdges[j * 4 + 3] = (short) (lastY << 9);
				segmentDirs[j] = readShort(data);
			}
			
			count = readShort(data);
			areaRanges[i + 1][4] = (short) (areaRanges[i][4] + count);
			
			for (int j = areaRanges[i][4],
					end = areaRanges[i + 1][4]; j < end; j++) {
				// Starts at 1 to reserve triggerScripts[j][0] for the op count. Each op then takes one
				// slot for itself plus length - 1 slots for its shorts.
				short linkLength = 1;
				triggerFlags[j] = readByte(data);
				triggerLeft[j] = (short) (readShort(data) + 512);
				triggerTop[j] = (short) (readShort(data) + 512);
				triggerRight[j] = readShort(data);
				triggerBottom[j] = readShort(data);
				// triggerLeft already carries the +512, so it is zero only when the stored value was
				// -512. Then the anchor keeps its raw value.
				if (triggerLeft[j] != 0) {
					triggerRight[j] += 512;
					triggerBottom[j] += 512;
				}
				int savedPos = readPos;
				byte opCount = readByte(data);
				
				// First pass only measures the link list, then the data is read again
				for (int k = 0; k < opCount; k++) {
					byte op = readByte(data);
					// Skips the operands: length - 1 shorts of two bytes each.
					readPos += codeLengths[op] - 1 << 1;
					linkLength += codeLengths[op];
				}
				
				triggerScripts[j] = new short[linkLength];
				readPos = savedPos;
				short pos = 1;
				// The op count is read again, into slot 0.
				triggerScripts[j][0] = readByte(data);
				
				for (int k = 0; k < opCount; k++) {
					byte op = readByte(data);
					short length = codeLengths[op];
					triggerScripts[j][pos++] = op;
					
					for (int k2 = 0; k2 < length - 1; k2++)
						triggerScripts[j][pos++] = readShort(data);
				}
			}
		}
		
		Assets.unloadGroup(levelIds[levelIndex]);
	}

	/**
	 * Switches to an area: swaps resource groups and music, builds the tile grid from edges and
	 * rectangles, scatters extra sprites, moves the camera, repaints, and removes units and pieces
	 * sitting on the heroes.
	 */
	private static void enterArea(int areaIndex, boolean isNew,
			boolean fullReset, int startX, int startY) {
		// Groups missing from the area's mask are unloaded first, then the mask's groups are
		// loaded.
		for (int i = 0; i < areaGroupIds.length; i++)
			if ((areaMasks[areaIndex] & 1 << i) == 0)
				Assets.unloadGroup(areaGroupIds[i]);
		
		for (int i = 0; i < areaGroupIds.length; i++)
			if ((areaMasks[areaIndex] & 1 << i) != 0)
				Assets.loadGroup(areaGroupIds[i]);
		
		Assets.flushPending();
		playSound(areaMusic[areaIndex]);
		// The old grid is released before the collection below.
		cellGrid = null;
		
		// Restore the edges of the area being left
		if (!isNew)
			for (int i = areaRanges[currentArea][2] * 4; i < areaRanges[currentArea + 1][2] * 4; i++)
				levelEdges[i] = savedSegments[i - areaRanges[currentArea][2] * 4];
		
		savedSegments = null;
		System.gc();
		
		// A full reset clears spawn groups, breaks any carried piece and saves respawn positions.
		if (fullReset) {
			for (int i = 0; i < spawnGroups.length; i++)
				spawnGroups[i] = -1;
			
			spawnTimer = 0;
			pendingCell = -1;
			
			if (grabSlot != -1) {
				cellFlags[grabSlot] = 5;
				grabSlot = -1;
			}
			
			savedHeroX[0] = heroX[0];
			savedHeroY[0] = heroY[0];
			savedHeroX[1] = heroX[1];
			savedHeroY[1] = heroY[1];
		}
		
		keyFlags = 0;
		gridWidth = 0;
		gridHeight = 0;
		compositeBase = 0;
		pairCount = 0;
		
		for (short i=0; i<cellMarks.length; i++)
			cellMarks[i] = -1;
		
		GameMain.setSeed(areaSeed[areaIndex]);
		
		// Grid size follows the largest edge coordinates
		for (int i = areaRanges[areaIndex][2] * 4; i < areaRanges[areaIndex + 1][2] * 4; i++) {
			if (i % 2 == 0) {
				if (levelEdges[i] >> 9 > gridWidth - 1)
					gridWidth = (short) ((levelEdges[i] >> 9) + 1);
			} else if (levelEdges[i] >> 9 > gridHeight - 1)
				gridHeight = (short) ((levelEdges[i] >> 9) + 1);
		}
		
		savedSegments = new short[(areaRanges[areaIndex + 1][2] - areaRanges[areaIndex][2]) * 4];
		// Row-major: cell (row, col) is at row * gridWidth + col.
		cellGrid = new short[gridWidth * gridHeight];
		
		for (short row = 0; row < gridHeight; row++)
			for (short col = 0; col < gridWidth; col++)
				cellGrid[row * gridWidth + col] = -1;
		
		int prevDir = -1;
		
		// Five passes: 0 paints edge tiles, 1 fills below edges running toward +x, 2 fills
		// rectangles, 3 finds compositeBase and links partner tiles, 4 widens edges into one-cell
		// collision boxes and keeps the originals.
		for (short pass = 0; pass < 5; pass++)
			if (pass == 2) {
				for (short r = areaRanges[areaIndex][3]; r < areaRanges[areaIndex + 1][3]; r++) {
					short left = rects[r * 5];
					short top = rects[r * 5 + 1];
					short right = rects[r * 5 + 2];
					short bottom = rects[r * 5 + 3];
					short value = rects[r * 5 + 4];
					
					for (short row = top; row < bottom; row++)
						for (short col = left; col < right; col++)
							cellGrid[row * gridWidth + col] = value;
				}
			} else {
				if (pass == 3) {
					for (short row = 0; row < gridHeight; row++)
						for (short col = 0; col < gridWidth; col++)
							if (cellGrid[row * gridWidth + col] > compositeBase)
								compositeBase = cellGrid[row * gridWidth + col];
				}
				
				int pos = areaRanges[areaIndex][2] * 4;
				
				for (int edge = areaRanges[areaIndex][2]; edge < areaRanges[areaIndex + 1][2]; edge++) {
					short x1 = (short) (levelEdges[pos++] >> 9);
					short y1 = (short) (levelEdges[pos++] >> 9);
					short x2 = (short) (levelEdges[pos++] >> 9);
					short y2 = (short) (levelEdges[pos++] >> 9);
					int dir;
					
					// Edge direction: 0 toward +x, 1 toward +y, 2 toward -x, 3 toward -y.
					if (x2 > x1)
						dir = 0;
					else if (x2 < x1)
						dir = 2;
					else if (y2 > y1)
						dir = 1;
					else
						dir = 3;
					
					if (pass == 0)
						fillTileLine(x1, y1, x2, y2, segmentDirs[edge], (byte) dir);
					else if (pass == 1) {
						if (dir == 0)
							fillBlockedRange(x1, y1, x2, y2, areaParam[areaIndex]);
					} else if (pass == 3)
						linkNeighbor(x1, y1, segmentDirs[edge], (byte) dir,
								(byte) prevDir);
					else if (pass == 4) {
						// Widening example: an edge from (2, 5) to (6, 5) heading +x becomes the
						// box (2, 4) to (6, 5).
						switch (dir) {
						case 0:
							y1--;
							break;
						case 1:
							x2++;
							break;
						case 2:
							y1++;
							break;
						case 3:
							x2--;
						}
						
						savedSegments[pos - 4 - areaRanges[areaIndex][2] * 4] = levelEdges[pos - 4];
						savedSegments[pos - 3 - areaRanges[areaIndex][2] * 4] = levelEdges[pos - 3];
						savedSegments[pos - 2 - areaRanges[areaIndex][2] * 4] = levelEdges[pos - 2];
						savedSegments[pos - 1 - areaRanges[areaIndex][2] * 4] = levelEdges[pos - 1];
						levelEdges[pos - 4] = (short) (x1 << 9);
						levelEdges[pos - 3] = (short) (y1 << 9);
						levelEdges[pos - 2] = (short) (x2 << 9);
						levelEdges[pos - 1] = (short) (y2 << 9);
					}
					
					prevDir = dir;
				}
			}
		
		// Randomly place entries on cells; bits 0x1800 give the rarity of an entry
		for (short row = 0; row < gridHeight; row++)
			for (short col = 0; col < gridWidth; col++) {
				// Plain entries are placed when roll is 60 or less, 0x0800 entries at 10 or less,
				// and 0x1000 entries at 2 or less.
				int roll = GameMain.randomInRange(0, 100, random);
				short cell;
				// Only cells holding a plain tile get a second sprite.
				if ((cell = cellGrid[row * gridWidth + col]) <= compositeBase) {
					for (short p = 0; p < pairTable.length; p++)
						if (pairTable[p][0] == cell) {
							short entry;
							int rarity;
							if ((rarity = (entry = pairTable[p][GameMain.randomInRange(1,
									pairTable[p].length - 1, random)]) & 0x1800) == 0
									&& roll > 60
									|| rarity == 0x0800 && roll > 10
									|| rarity == 0x1000 && roll > 2) {
								break;
							}
							
							addLinkEntry((short) (row * gridWidth + col), cell,
									(short) (entry & ~0x1800));
							break;
						}
				}
			}
		
		currentArea = (short) areaIndex;
		if (fullReset)
			homeArea = currentArea;
		// The camera is placed at the start point straight away, with no easing.
		moveCamera(startX, startY);
		
		if (backBuffer == null) {
			createBuffer(240, 279, 24, 12);
			
			if (backBuffer == null)
				return;
		}
		
		// The whole buffer is repainted for the new camera.
		clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
		
		// Repeats while tryObjects reports a hit in a cell-wide box centred on the spawn. Each hit
		// unit, given by bodyId, gets unitState 5, the state used for empty units at load.
		while (tryObjects(heroX[0] - (heroSize >> 1), heroY[0] - (heroSize >> 1),
				heroX[0] + (heroSize >> 1), heroY[0] + (heroSize >> 1), facing[0], (short) -1))
			unitState[bodyId] = 5;
		
		while (tryObjects(heroX[1] - (heroSize >> 1), heroY[1] - (heroSize >> 1),
				heroX[1] + (heroSize >> 1), heroY[1] + (heroSize >> 1), facing[1], (short) -1))
			unitState[bodyId] = 5;
		
		while (tryPieces(heroX[0] - (heroSize >> 1), heroY[0] - (heroSize >> 1),
				heroX[0] + (heroSize >> 1), heroY[0] + (heroSize >> 1), facing[0], (short) -1, false))
			cellFlags[bodyId] = 5;
		
		while (tryPieces(heroX[1] - (heroSize >> 1), heroY[1] - (heroSize >> 1),
				heroX[1] + (heroSize >> 1), heroY[1] + (heroSize >> 1), facing[1], (short) -1, false))
			cellFlags[bodyId] = 5;
		
		hitEffect.lastSlot = -1;
		effectsA.lastSlot = -1;
		effectPanel.lastSlot = -1;
	}

	private static void playSound(byte sound) {
		// Negative values and repeats of the current musicId dispatch nothing. startLevel resets
		// musicId to -1, so the first area of a level always dispatches.
		if (sound > -1 && sound != musicId) {
			musicId = sound;
			ScreenManager.dispatch(18, GameMain.world);
		}
	}

	/**
	 * Saves the best score, unlocks the next level when the newest unlocked level below 5 is
	 * finished, and leaves through ScreenManager: event 20 after level 5 and 19 otherwise.
	 */
	private static void finishLevel() {
		activeEntity = -1;
		phase = -1;
		pause();
		
		if (currentLevel < 5 && currentLevel == GameMain.unlockedLevel) {
			GameMain.unlockedLevel++;
			GameMain.selectedLevel = GameMain.unlockedLevel;
		}
		
		if (GameMain.levelScores[currentLevel] < score)
			GameMain.levelScores[currentLevel] = score;
		
		GameMain.saveProgress();
		
		if (currentLevel == 5) {
			GameMain.loaded = false;
			ScreenManager.dispatch(20, GameMain.world);
			return;
		}
		
		GameMain.loaded = false;
		ScreenManager.dispatch(19, GameMain.world);
	}

	private static void handleDefeat(boolean forceEnd) {
		// Respawn at the saved position while allowed, otherwise end the game
		if (score >= 100 && !forceEnd) {
			heroX[0] = savedHeroX[0];
			heroY[0] = savedHeroY[0];
			heroX[1] = savedHeroX[1];
			heroY[1] = savedHeroY[1];
			resetState();
			moveCamera(heroX[activeIndex], heroY[activeIndex]);
			// A respawn costs 100 points, so a score below 100 ends the game instead.
			addScore((short) -100, heroX[activeIndex], heroY[activeIndex]);
			
			while (tryObjects(heroX[0] - (heroSize >> 1), heroY[0] - (heroSize >> 1),
					heroX[0] + (heroSize >> 1), heroY[0] + (heroSize >> 1), facing[0], (short) -1))
				unitState[bodyId] = 5;
			
			while (tryObjects(heroX[1] - (heroSize >> 1), heroY[1] - (heroSize >> 1),
					heroX[1] + (heroSize >> 1), heroY[1] + (heroSize >> 1), facing[1], (short) -1))
				unitState[bodyId] = 5;
			
			while (tryPieces(heroX[0] - (heroSize >> 1), heroY[0] - (heroSize >> 1),
					heroX[0] + (heroSize >> 1), heroY[0] + (heroSize >> 1), facing[0], (short) -1, false))
				cellFlags[bodyId] = 5;
			
			while (tryPieces(heroX[1] - (heroSize >> 1), heroY[1] - (heroSize >> 1),
					heroX[1] + (heroSize >> 1), heroY[1] + (heroSize >> 1), facing[1], (short) -1, false))
				cellFlags[bodyId] = 5;
			
			clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
			return;
		}
		
		// Ending the game dispatches event 15.
		activeEntity = -1;
		phase = -1;
		pause();
		GameMain.loaded = false;
		ScreenManager.dispatch(15, GameMain.world);
	}
}
