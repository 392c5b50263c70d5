import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    private static boolean paused;
    public static int nextScreen = -1;
    public static int screenParam;
    public static final short[] KEY_MAP = {1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 18, 16, 17, 13, 14, 15, -4, -5, 21, 12, -2, -3};
    /**
     * highScores and highScoreLevels are parallel, four entries each.
     */
    public static int[] highScores = {0, 0, 0, 0};
    public static int[] highScoreLevels = {0, 0, 0, 0};
    private static final byte[] ITEM_VALUES = {7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3,
            1, 1, 1, 1};
    /**
     * Trigger flag bits tested against triggerFlags: enabled, player one, player two and once each
     * use one bit.
     */
    private static int triggerEnabledFlag = 1;
    private static int triggerTouchFlag = 2;
    private static int triggerPlayerOneFlag = 4;
    private static int triggerPlayerTwoFlag = 8;
    private static int triggerOnceFlag = 16;
    public static int[] itemNameTexts = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    /**
     * Inventory bytes pack the item type in bits 0 to 4 with flags above it; 69 is type 5 with the
     * used flag set (64 + 5).
     */
    private static byte itemTypeMask = 31;
    private static byte itemKeyFlag = 32;
    private static byte itemUsedFlag = 64;
    /**
     * This uses the same bit, 32, as itemKeyFlag.
     */
    private static byte itemEquippedFlag = 32;
    private static byte playerOneBit = 1;
    private static byte playerTwoBit = 2;
    /**
     * One row per character: seven rows, matching the seven-entry characterLevels and character
     * stat arrays. Rows 0 and 1 are identical.
     */
    private static short[][] characterFrames = {{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75},
            {62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, {46, 46, 45, 45, 47, 47, 48, 48, 49, 44, 50, 51},
            {2, 2, 1, 1, 3, 3, 4, 4, 5, 0, 6, 7}, {10, 10, 9, 9, 11, 11, 12, 12, 13, 8, 14, 15},
            {18, 18, 17, 17, 19, 19, 20, 20, 21, 16, 22, 23}, {54, 54, 53, 53, 55, 55, 56, 56, 57, 52, 58, 59}};
    private static short[][] characterIdleFrames = {{509, 508, 510, 515}, {509, 508, 510, 515}, {282, 281, 283, 288}, {49, 48, 50, 51},
            {450, 449, 451, 452}, {450, 449, 451, 452}, {486, 485, 487, 492}};
    private static short[][] characterActionFrames = {{550, 549, 551, 552}, {574, 573, 575, 576}, {310, 309, 311, 312}, {56, 53, 59, 62},
            {460, 459, 461, 462}, {472, 471, 473, 474}, {500, 499, 501, 502}};
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollTimer = 0;
    private static byte[] mapTiles;
    private static byte[] mapAttributes;
    private static short[] tileLayerBack;
    private static short[] tileLayerFront;
    private static short mapWidth;
    private static short mapHeight;
    private static short cameraX;
    private static short cameraY;
    private static short cameraTargetX;
    private static short cameraTargetY;
    private static short[] mapOffsets;
    private static short mapCount;
    public static short currentMap;
    private static short previousMap;
    private static short[][] mapInfo;
    private static short[] objectX;
    private static short[] objectY;
    /**
     * Fixed capacity of 100 object states.
     */
    private static short[] objectStates = new short[100];
    private static short objectCount;
    private static short[] objectTypes;
    private static short objectIndex;
    private static short[][] spriteSequences;
    private static final short[] EFFECT_IDS = {30, 31, 32, 33, 34, 35, 36};
    private static byte[] defaultInventory;
    private static byte inventoryCursor;
    public static byte gameMode;
    private static byte inventoryPage;
    private static byte[] inventoryItems;
    private static byte[] inventoryAssignments;
    private static byte inventorySelection;
    private static byte collectedCount;
    private static byte menuRow;
    private static byte collectableTotal;
    private static byte menuColumn;
    private static byte menuMode;
    private static byte inventorySize;
    private static boolean eventsEnabled;
    private static short[] triggerLeft;
    private static short[] triggerTop;
    private static short[] triggerRight;
    private static short[] triggerBottom;
    private static byte[] triggerFlags;
    private static short[][] eventScripts;
    private static short eventWaitTimer;
    private static short eventTarget;
    private static int activeEvent;
    private static short[] lastTriggerByPlayer;
    private static int eventCommand;
    private static int eventPosition;
    private static byte dialogState;
    private static int dialogX;
    private static int dialogY;
    private static short[] dialogTextIds;
    private static int dialogLine;
    private static byte dialogSpeaker;
    private static short dialogTimer;
    private static byte dialogChoice;
    private static short shakeTimer;
    private static short shakeX;
    private static short shakeY;
    private static boolean shaking;
    private static int fadeLevel;
    private static short fadeTarget;
    private static byte dialogPhase;
    private static boolean redrawMap;
    private static boolean redrawHud;
    public static byte difficulty;
    private static short[] characterLevels;
    private static byte leaderIndex;
    private static short goldAmount;
    public static Menu menu;
    private static short menuTimer;
    private static short[] mapTriggerValues;
    private static short stepCounter;
    public static int[] savedData;
    private static byte soundMode;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean autoSave;
    private static boolean showHints;
    private static boolean[] playerActive;
    private static Random random;
    private static boolean encountersEnabled;
    private static int encounterSteps;
    private static int encounterRate;
    private static byte menuFirstVisible;
    private static byte menuCursor;
    private static byte menuStyle;
    private static int battleTimer;
    private static int battleTurn;
    private static int battleTarget;
    private static int battleDamage;
    private static int battleResult;
    private static byte[] particleTypes;
    private static short[] particleX;
    private static short[] particleY;
    private static short[] particleDx;
    private static short[] particleDy;
    private static short[] particleLife;
    private static short[] particleFrame;
    private static short particleCount;
    private static short[] enemyIds;
    private static int[][] directionFrames;
    private static int battleState;
    private static short playerBoxSize;
    private static short interactBoxSize;
    private static short[] playerTileX;
    private static short[] playerTileY;
    private static short[] playerX;
    private static short[] playerY;
    private static short[] playerDx;
    private static short[] playerDy;
    private static short[] playerSprite;
    private static byte[] playerDirection;
    private static short[] playerFrame;
    private static byte[] playerHealth;
    private static byte[] playerState;
    private static int[] playerTimers;
    private static int[] playerScores;
    private static int[] playerFlags;
    private static byte cursorX;
    private static byte cursorY;
    private static boolean gameOver;
    private static int gameTime;
    private static short targetX;
    private static short targetY;
    private static boolean targetVisible;
    private static short[] npcX;
    private static short[] npcY;
    private static byte[] npcTypes;
    private static byte[] npcDirections;
    private static byte[] npcStates;
    private static byte[] npcFrames;
    private static int[] npcTimers;
    private static byte[] npcMaps;
    private static int[] npcFlags;
    private static byte[] shopItems;
    private static byte[] characterPower;
    private static byte[] characterStamina;
    private static byte[] characterRange;
    private static byte[] characterPrice;
    private static short walkSpeed;
    private static short runSpeed;
    private static int hudY;
    private static short[] itemX;
    private static short[] itemY;
    private static short[] itemKinds;
    private static byte[] itemStates;
    private static int centerX;
    private static int centerY;
    private static int scrollOffset;
    private static Gauge timeGauge;
    private static Gauge healthGauge;
    private static int gaugeX;
    private static int gaugeY;
    private static int gaugeWidth;
    private static int gaugeHeight;
    private static Gauge powerGauge;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int offsetX;
    private static int offsetY;
    public static Image buffer;
    public static Graphics bufferGraphics;
    private static boolean bufferReady;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;

    static {
        spriteSequences = new short[][]{{607, 2060, 2058, 2056}, {639, 2061, 2059, 2057}, {608, 2060, 2058, 2056},
                {640, 2061, 2059, 2057}, {624, 2060, 2058, 2056}, {656, 2061, 2059, 2057}, {625, 2060, 2058, 2056},
                {657, 2061, 2059, 2057}, {626, 2060, 2058, 2056}, {658, 2061, 2059, 2057}, {634, 7, 19, 25, 42},
                {666, 15, 21, 27, 43}, {633, 19, 25, 42}, {665, 21, 27, 43},
                {605, 6, 18, 24, 28, 30, 32, 34, 36, 38, 42}, {637, 14, 20, 26, 29, 31, 33, 35, 37, 39, 43},
                {172, 1, 2064, 22}, {176, 3, 4113, 4119, 4136}, {181, 4}, {182, 5}, {175, 2}};
        inventoryCursor = 0;
        defaultInventory = new byte[]{13, 17, 12, 14, 16, 16};
        inventoryItems = new byte[6];
        inventoryAssignments = new byte[6];
        lastTriggerByPlayer = new short[2];
        dialogTextIds = new short[40];
        characterLevels = new short[7];
        menu = new Menu();
        playerActive = new boolean[2];
        menuFirstVisible = 0;
        menuCursor = 0;
        menuStyle = 1;
        // Particle data lives in parallel arrays of 50 slots; the same index in each array
        // describes one particle.
        particleTypes = new byte[50];
        particleX = new short[50];
        particleY = new short[50];
        particleDx = new short[50];
        particleDy = new short[50];
        particleLife = new short[50];
        particleFrame = new short[50];
        enemyIds = new short[30];
        directionFrames = new int[][]{{122, 130, 138, 146, 154, 162}, {121, 129, 137, 145, 153, 161},
                {119, 127, 135, 143, 151, 159}, {116, 124, 132, 140, 148, 156}, {120, 128, 136, 144, 152, 160},
                {117, 125, 133, 141, 149, 157}, {118, 126, 134, 142, 150, 158}, {123, 131, 139, 147, 155, 163}};
        short[] offsets = {-181, -182, -183, -184, -185, -186};
        // The interaction box is twice the player's box, 512 against 256.
        playerBoxSize = 256;
        interactBoxSize = 512;
        // Player arrays hold two entries: index 0 is player one and index 1 is player two, as
        // checkTriggers uses them.
        playerTileX = new short[2];
        playerTileY = new short[2];
        playerX = new short[2];
        playerY = new short[2];
        playerDx = new short[2];
        playerDy = new short[2];
        playerSprite = new short[2];
        playerDirection = new byte[2];
        playerFrame = new short[2];
        playerHealth = new byte[2];
        playerState = new byte[2];
        playerTimers = new int[2];
        playerScores = new int[2];
        playerFlags = new int[2];
        // runSpeed 340 against walkSpeed 256 is about 1.33 times the walking speed.
        walkSpeed = 256;
        runSpeed = 340;
        // 120 is half the 240-pixel width that paintMenuDialog also uses as its horizontal centre.
        centerX = 120;
        bufferReady = false;
    }

    public GameScreen() {
        // Player two starts with 50 health, half of player one's 100.
        playerSprite[0] = 33;
        playerSprite[1] = 33;
        playerHealth[0] = 100;
        playerHealth[1] = 50;
        hudY = 160;
        // Stat arrays are indexed by character, 0 to 6, matching the seven character frame rows.
        characterPower = new byte[7];
        characterStamina = new byte[7];
        characterRange = new byte[7];
        characterPrice = new byte[7];
        characterPower[0] = 1;
        characterStamina[0] = 10;
        characterRange[0] = 27;
        characterPrice[0] = 10;
        characterPower[1] = 1;
        characterStamina[1] = 20;
        characterRange[1] = 27;
        characterPrice[1] = 25;
        characterPower[2] = 2;
        characterStamina[2] = 30;
        characterRange[2] = 33;
        characterPrice[2] = 50;
        characterPower[3] = 1;
        characterStamina[3] = 5;
        characterRange[3] = 33;
        characterPrice[3] = 5;
        characterPower[4] = 1;
        characterStamina[4] = 10;
        characterRange[4] = 27;
        characterPrice[4] = 15;
        characterPower[5] = 1;
        characterStamina[5] = 15;
        characterRange[5] = 21;
        characterPrice[5] = 30;
        characterPower[6] = 2;
        characterStamina[6] = 20;
        characterRange[6] = 27;
        characterPrice[6] = 50;
        timeGauge = new Gauge(30, 0, 0, 0, 0, 1, false);
        healthGauge = new Gauge(100, 0, 0, 0, 0, 1, false);
        powerGauge = new Gauge(100, 0, 20, 0, 0, 0, true);
    }

    // Builds the inventory menu: a "count/total" title line followed by one line per item.
    private static void showInventoryMenu() {
        String[] lines;
        (lines = new String[inventorySize + 1])[0] = new StringBuffer().append(getText(92)).append(" ").append(collectedCount).append("/").append(collectableTotal)
                .toString();
        for (int index = 0; index < inventorySize; index++) {
            // Used items show text 67 in place of their name but keep their line, so menu
            // positions stay aligned with inventory slots.
            if ((inventoryItems[index] & itemUsedFlag) == 0) {
                // The low five bits hold the item type, which indexes itemNameTexts; that table
                // has 20 entries, so types must stay below 20.
                lines[index + 1] = getText(itemNameTexts[inventoryItems[index] & itemTypeMask]);
            } else {
                lines[index + 1] = getText(67);
            }
        }
        showMenu(lines, null, true, menuStyle);
        // Items already assigned cannot be chosen again.
        for (int index = 0; index < inventorySize; index++) {
            // -1 marks an unassigned slot. Menu item index + 1 skips the title line at item 0.
            if (inventoryAssignments[index] > -1) {
                menu.getItem(index + 1).enabled = false;
            }
        }
        // The selection starts over each time the menu is rebuilt.
        inventorySelection = 0;
    }

    private static void paintMenuDialog(Graphics graphics) {
        // The menu box is drawn only in dialog state 3.
        if (dialogState == 3) {
            // The clip is widened to 299 rows while the box is drawn, then set back to 279 rows so
            // later drawing stays within that area.
            graphics.setClip(0, 0, 240, 299);
            // Centres the menu on (120, 139); a 100 by 60 menu gets its top-left corner at (70,
            // 109).
            int left = 120 - (menu.getWidth() >> 1);
            int top = 139 - (menu.getHeight() >> 1);
            Painter.fillTranslucentRect(left, top, menu.getWidth(), menu.getHeight(), 192, graphics);
            drawFrame(left, top, menu.getWidth(), menu.getHeight(), graphics);
            // After phase 2 only the backdrop and frame remain; the menu lines are no longer
            // painted.
            if (dialogPhase <= 2) {
                menu.paint(graphics, left, top);
            }
            graphics.setClip(0, 0, 240, 279);
        }
    }

    private static void startEvent(short event) {
        activeEvent = event;
        // Entry 0 of a script is its first command and eventPosition points at the next entry to
        // read. The trigger index doubles as the script index.
        eventCommand = eventScripts[event][0];
        eventPosition = 1;
    }

    // Starts the first enabled trigger of the current map that fires: value triggers when byValue is set,
    // otherwise area triggers touched by the players.
    private static void checkTriggers(boolean byValue, int value) {
        // Only one event runs at a time. -1 means none is active, and no trigger is checked until
        // the running one ends.
        if (activeEvent == -1) {
            // A map's triggers occupy the index range from mapInfo[currentMap][4] up to the next
            // map's start, so mapInfo needs a row past the last map. Index order sets priority,
            // because the first trigger that fires returns.
            for (short trigger = mapInfo[currentMap][4]; trigger < mapInfo[currentMap + 1][4]; trigger++) {
                // Touch results are reset for every trigger, so one trigger never inherits
                // another's overlap.
                int touchesPlayerTwo = 0;
                int touchesPlayerOne = 0;
                if ((triggerFlags[trigger] & triggerEnabledFlag) != 0) {
                    if (byValue) {
                        // A left edge of 0 marks a value trigger rather than an area. Its right
                        // field picks the comparison: 1 compares bottom with the map's stored
                        // trigger value, 0 compares it with the value passed in.
                        if (triggerLeft[trigger] == 0) {
                            if (triggerRight[trigger] == 1 && triggerBottom[trigger] == mapTriggerValues[currentMap]) {
                                startEvent(trigger);
                                return;
                            }
                            if (triggerRight[trigger] == 0 && triggerBottom[trigger] == value) {
                                startEvent(trigger);
                                return;
                            }
                        }
                    } else if (triggerLeft[trigger] != 0) {
                        // Each player counts as a square of playerBoxSize centred on its position;
                        // with 256 it reaches 128 to each side.
                        if (rectsOverlap(playerX[0] - (playerBoxSize >> 1), playerY[0] - (playerBoxSize >> 1), playerX[0] + (playerBoxSize >> 1), playerY[0] + (playerBoxSize >> 1),
                                triggerLeft[trigger], triggerTop[trigger], triggerRight[trigger], triggerBottom[trigger])) {
                            touchesPlayerOne = 1;
                        }
                        if (rectsOverlap(playerX[1] - (playerBoxSize >> 1), playerY[1] - (playerBoxSize >> 1), playerX[1] + (playerBoxSize >> 1), playerY[1] + (playerBoxSize >> 1),
                                triggerLeft[trigger], triggerTop[trigger], triggerRight[trigger], triggerBottom[trigger])) {
                            touchesPlayerTwo = 1;
                        }
                        // A trigger fires for a player named in its flags, and for both players
                        // standing in it together regardless of those flags.
                        if ((triggerFlags[trigger] & triggerPlayerOneFlag) != 0 && touchesPlayerOne != 0 || (triggerFlags[trigger] & triggerPlayerTwoFlag) != 0 && touchesPlayerTwo != 0 || touchesPlayerOne != 0 && touchesPlayerTwo != 0) {
                            // Without the once flag a trigger fires on every call while touched.
                            // With it, it fires only if a touching player last fired a different
                            // trigger.
                            if (touchesPlayerTwo != 0 && lastTriggerByPlayer[1] != trigger || touchesPlayerOne != 0 && lastTriggerByPlayer[0] != trigger || (triggerFlags[trigger] & triggerOnceFlag) == 0) {
                                if ((triggerFlags[trigger] & triggerOnceFlag) != 0) {
                                    if (touchesPlayerTwo != 0) {
                                        lastTriggerByPlayer[1] = trigger;
                                    }
                                    if (touchesPlayerOne != 0) {
                                        lastTriggerByPlayer[0] = trigger;
                                    }
                                }
                                startEvent(trigger);
                                return;
                            }
                        } else {
                            // A player left the area: the trigger may fire again on re-entry.
                            if (lastTriggerByPlayer[1] == trigger && touchesPlayerTwo == 0) {
                                lastTriggerByPlayer[1] = -1;
                            }
                            if (lastTriggerByPlayer[0] == trigger && touchesPlayerOne == 0) {
                                lastTriggerByPlayer[0] = -1;
                            }
                        }
                    }
                }
            }
        }
    }
}
