/**
 * Runs level scripts, their quiz and message dialogs, and timed sprite spawns; all state is
 * static, so only one game can run at a time.
 */
public final class GameScreen extends Screen {

    private static boolean paused;
    public static int selectedIndex = -1;
    public static final short[] keyCodes = new short[]{1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 18, 16, 17, 13, 14, 15, -4, -5, 21, 12, -2, -3};
    public static int[] cameraOffset = new int[]{0, 0, 0, 0};
    private static final byte[] codeLengths = new byte[]{7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1};
    private static int bitOne = 1;
    private static int bitTwo = 2;
    private static int bitSixteen = 16;
    private static byte blankTile = 32;
    private static byte flagBlocked = 64;
    private static byte opMask = 32;
    private static byte timerStateOne = 1;
    private static byte timerStateTwo = 2;
    private static int bestZ = 0;
    public static short currentLevel;
    private static short homeLevel;
    private static short[][] areaRanges;
    private static byte pendingState;
    private static byte[] cardFlags;
    private static byte[] cardResults;
    private static byte selectedIndex2;
    private static byte matchCount;
    private static byte mode;
    private static byte targetCount;
    private static byte bonusMask;
    private static byte remaining;
    private static byte totalCards;
    private static boolean failed;
    private static byte[] bodyKinds;
    private static short[][] bodyLinks;
    private static short nextScript;
    private static int activeEntity;
    private static short[] lastHitEntity;
    private static int activeFrame;
    private static int activeFlag;
    private static byte phase;
    private static int animTime;
    private static int gaugeMax;
    private static short[] slotOwners;
    private static int tick;
    private static byte subPhase;
    private static short heroIndex;
    private static byte lastKey;
    private static short health;
    private static short homeX;
    private static short homeY;
    private static int lastScript;
    private static short comboCount;
    private static byte menuChoice;
    private static boolean blackout;
    private static boolean gameOver;
    public static ListScreen assets;
    private static short level;
    private static boolean fastMode;
    private static boolean hardMode;
    private static boolean alarm;
    private static boolean cameraMoving;
    private static int readPos;
    private static byte darkTheme;
    private static byte defaultStyle;
    private static int[][] grid;
    private static int bitPos;
    private static short[] spawnX;
    private static short[] spawnY;
    private static byte[] facing;
    private static byte[] unitKind;
    private static byte activeIndex;
    private static byte activeSlot;
    private static boolean battleActive;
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
    private static byte[] animTable;
    private static short ballSize;
    private static short[] cellKind;
    private static byte[] cellFlags;

    public static boolean fireHeld;
    public static boolean downPressed;
    public static boolean firePressed;
    public static boolean anyKeyPressed;

    // Runs script operations of the active entity until one waits for a timer or input.
    private static void runScriptStep() {
        if (activeEntity == -1 || phase != -1) {
            return;
        }
        // A script is a short array. Element 0 holds how many ops it runs, which startNextScript
        // copies into activeFrame. activeFlag is the read cursor, and every case must advance it
        // by exactly its operand count.
        short[] script = bodyLinks[activeEntity];
        short op = script[activeFlag++];
        nextScript = -1;
        // Cases that break fall through to finishOp at the end and chain into the next op at once.
        // Cases that return with phase set wait for updateFrame. The cases that call finishOp
        // themselves return so that it does not run twice.
        switch (op) {
            case 0: {
                short areaId = script[activeFlag++];
                // Script coordinates are stored relative and shifted by 512 here, so a stored -100
                // becomes 412.
                spawnX[0] = (short) (script[activeFlag++] + 512);
                spawnY[0] = (short) (script[activeFlag++] + 512);
                spawnX[1] = (short) (script[activeFlag++] + 512);
                spawnY[1] = (short) (script[activeFlag++] + 512);
                facing[0] = (byte) script[activeFlag++];
                facing[1] = facing[0];
                if (activeSlot == 1) {
                    spawnUnit((byte) 1);
                }
                if (activeSlot == 0) {
                    spawnUnit((byte) 0);
                }
                enterArea(areaId, false, true, spawnX[activeIndex], spawnY[activeIndex]);
                break;
            }
            case 1:
                if (fastMode) {
                    // The delay operand is in whole units: 4 waits 3000 ms in fast mode and 4000
                    // ms otherwise. gaugeMax keeps the starting total.
                    animTime = script[activeFlag++] * 750;
                } else {
                    animTime = script[activeFlag++] * 1000;
                }
                gaugeMax = animTime;
                phase = 1;
                return;
            case 2: {
                short slot = script[activeFlag++];
                short value = script[activeFlag++];
                // A negative value leaves the cell as it is.
                if (value > -1) {
                    cellKind[slot] = value;
                }
                finishOp();
                return;
            }
            case 3: {
                // comboCount only carries over when the same entity runs the quiz again.
                if (lastScript != activeEntity) {
                    comboCount = 0;
                }
                lastScript = activeEntity;
                pendingState = 0;
                byte flaggedCount = 0;
                byte removedCount = 0;
                for (byte slot = 0; slot < 6; slot++) {
                    cardFlags[slot] = (byte) script[activeFlag++];
                    // -1 marks a missing card; only present cards are tested for flagBlocked.
                    if (cardFlags[slot] == -1) {
                        removedCount++;
                    } else {
                        if ((cardFlags[slot] & flagBlocked) != 0) {
                            flaggedCount++;
                        }
                    }
                    cardResults[slot] = -1;
                }
                // For flags {-1, -1, 64, 0, 0, 32}, the two missing cards give totalCards 4, and
                // the one blocked card leaves remaining at 3.
                totalCards = (byte) (6 - removedCount);
                remaining = (byte) (totalCards - flaggedCount);
                matchCount = 0;
                short maskBits;
                // The low three bits give the number of correct answers needed, from 0 to 7, and
                // the opMask bit makes a wrong answer fail at once. A value of 35 gives
                // targetCount 3 with bonusMask set.
                targetCount = (byte) ((maskBits = script[activeFlag++]) & 7);
                bonusMask = (byte) (maskBits & opMask);
                // Hard mode starts one answer ahead, so a target of 3 needs only 2 more correct
                // answers.
                if (hardMode && targetCount > 1) {
                    matchCount = 1;
                }
                // One operand is skipped so that nextScript is read from the last slot of this op.
                activeFlag++;
                nextScript = script[activeFlag++];
                selectedIndex2 = 0;
                mode = 0;
                bitPos = 0;
                phase = 3;
                showInfoDialog();
                return;
            }
            case 4:
                bodyKinds[script[activeFlag++]] |= bitOne;
                break;
            case 5: {
                homeX = script[activeFlag++];
                homeY = script[activeFlag++];
                short kind = script[activeFlag++];
                short tag = script[activeFlag++];
                short count = script[activeFlag++];
                boolean found = true;
                // slotOwners holds groups of five shorts: x, y, kind, tag and count, with x -1
                // marking a free group. A group already at these coordinates blocks a duplicate,
                // and when no group is free the request is dropped.
                for (int i = 0; i < slotOwners.length / 5; i++) {
                    if (slotOwners[i * 5] == homeX && slotOwners[i * 5 + 1] == homeY) {
                        found = false;
                    }
                }
                if (found) {
                    for (int i = 0; i < slotOwners.length / 5; i++) {
                        if (slotOwners[i * 5] == -1) {
                            slotOwners[i * 5] = homeX;
                            slotOwners[i * 5 + 1] = homeY;
                            slotOwners[i * 5 + 2] = kind;
                            slotOwners[i * 5 + 3] = tag;
                            slotOwners[i * 5 + 4] = count;
                            break;
                        }
                    }
                }
                finishOp();
                return;
            }
            case 6:
                battleActive = false;
                break;
            case 7:
                cameraMoving = true;
                battleActive = true;
                break;
            case 8:
                bodyKinds[script[activeFlag++]] &= ~bitOne;
                break;
            case 9: {
                short target = script[activeFlag++];
                // When bitTwo is set on the running entity, its own bitOne is cleared as control
                // leaves it.
                if ((bodyKinds[activeEntity] & bitTwo) != 0) {
                    bodyKinds[activeEntity] &= ~bitOne;
                }
                // phase is reset so the recursive runScriptStep below is not stopped by its guard.
                phase = -1;
                bodyKinds[target] |= bitOne;
                lastHitEntity[0] = target;
                lastHitEntity[1] = target;
                setCurrentItem(target);
                runScriptStep();
                return;
            }
            case 10: {
                subPhase = (byte) script[activeFlag++];
                heroIndex = script[activeFlag++];
                byte value = (byte) script[activeFlag++];
                switch (subPhase) {
                    case 0:
                        cellFlags[heroIndex] = value;
                        break;
                    case 1:
                        spriteType[heroIndex] = value;
                        break;
                    case 5:
                        unitKind[heroIndex] = value;
                        break;
                }
                finishOp();
                return;
            }
            case 11: {
                bodyKinds[activeEntity] &= ~bitOne;
                int total = 0;
                // Only a better result replaces the stored score; the total covers the first six
                // entries.
                if (Game.levelScores[selectedIndex] < level) {
                    Game.levelScores[selectedIndex] = level;
                }
                for (int k = 0; k < 6; k++) {
                    total += Game.levelScores[k];
                }
                showMenu(new String[]{lookupText(70), " ", lookupText(71), new StringBuffer().append(level).append("/").append(Game.levelMaxScores[selectedIndex]).toString(), " ", lookupText(72), new StringBuffer().append("").append(total).toString()}, null, false, defaultStyle);
                // blackout makes the next fire press in phase 24 call finishLevel.
                phase = 24;
                blackout = true;
                return;
            }
            case 12:
                bodyKinds[activeEntity] &= ~bitOne;
                bitPos = 0;
                showMenu(new String[]{lookupText(68)}, null, false, defaultStyle);
                phase = 24;
                // 666 is a sentinel entity. In phase 24 it makes fire close the dialog without
                // finishOp, and gameOver makes fire restart or finish the level.
                activeEntity = 666;
                gameOver = true;
                return;
            case 13: {
                subPhase = (byte) script[activeFlag++];
                heroIndex = script[activeFlag++];
                lastKey = (byte) script[activeFlag++];
                health = script[activeFlag++];
                homeX = health;
                phase = 13;
                // Phase 13 stays set here, so runScriptStep does nothing more until that phase is
                // cleared.
                switch (subPhase) {
                    case 0:
                        cellFlags[heroIndex] = lastKey;
                        break;
                    case 1:
                        if (spriteType[heroIndex] == 7) {
                            spriteType[heroIndex] = 4;
                        }
                        facing2[heroIndex] = lastKey;
                        actionState[heroIndex] = 1;
                        return;
                    case 5:
                        activeIndex = (byte) heroIndex;
                        return;
                }
                return;
            }
            case 14:
                homeX = (short) (script[activeFlag++] + 512);
                homeY = (short) (script[activeFlag++] + 512);
                cameraMoving = false;
                phase = 14;
                return;
            case 15: {
                subPhase = (byte) script[activeFlag++];
                heroIndex = script[activeFlag++];
                // Phase 15 likewise stays set until it is cleared.
                phase = 15;
                switch (subPhase) {
                    case 1:
                        if (spriteType[heroIndex] == 7) {
                            spriteType[heroIndex] = 4;
                        }
                        setActionState(heroIndex, (byte) 2);
                        animTick[heroIndex] = 0;
                        return;
                    case 5:
                        activeIndex = (byte) heroIndex;
                        return;
                }
                return;
            }
            case 16:
                animTime = 500;
                phase = 16;
                return;
            case 17: {
                byte kind = (byte) script[activeFlag++];
                short amount = script[activeFlag++];
                switch (kind) {
                    case 6:
                        // The change is applied only while level + amount stays at or above zero.
                        // Otherwise a message is shown and the script ends through the 666
                        // sentinel.
                        if (level + amount >= 0) {
                            addScore(amount, spawnX[activeIndex], spawnY[activeIndex]);
                            finishOp();
                            return;
                        }
                        showMenu(new String[]{lookupText(74)}, null, false, defaultStyle);
                        phase = 24;
                        activeEntity = 666;
                        activeFrame = 1;
                        return;
                    case 7:
                        addHealth(activeIndex, amount);
                        finishOp();
                        break;
                }
                return;
            }
            case 18: {
                bitPos = 0;
                short textId = script[activeFlag++];
                // Three operands are read and ignored so the cursor stays aligned with
                // codeLengths.
                activeFlag++;
                activeFlag++;
                activeFlag++;
                showMenu(new String[]{lookupText(textId)}, null, false, defaultStyle);
                phase = 18;
                return;
            }
            case 19: {
                bitPos = 0;
                short textA = script[activeFlag++];
                short textB = script[activeFlag++];
                short textC = script[activeFlag++];
                nextScript = script[activeFlag++];
                showMenu(new String[]{lookupText(textA), lookupText(textB), lookupText(textC)}, null, true, defaultStyle);
                phase = 19;
                return;
            }
            case 20:
                battleActive = false;
                enterArea(script[activeFlag++], false, false, (short) (script[activeFlag++] + 512), (short) (script[activeFlag++] + 512));
                break;
            case 21:
                enterArea(homeLevel, false, false, spawnX[activeIndex], spawnY[activeIndex]);
                break;
            case 22:
                finishOp();
                return;
            case 23:
                break;
            case 24: {
                bitPos = 0;
                short textId = script[activeFlag++];
                short item = script[activeFlag++];
                showMenu(new String[]{lookupText(textId)}, new short[]{item}, false, defaultStyle);
                phase = 24;
                return;
            }
            case 25: {
                short unit = script[activeFlag++];
                short count = script[activeFlag++];
                short slot = script[activeFlag++];
                // Skip over the first operations to find the card flags of the target op
                short offset = 1;
                for (int i = 0; i < count; i++) {
                    short code = bodyLinks[unit][offset];
                    // Each step adds the full length of one op, opcode included, so codeLengths
                    // must match the operands every case of runScriptStep reads. Op 3 takes 10
                    // slots: the opcode, six card flags, the mask, one skipped value and
                    // nextScript.
                    offset += codeLengths[code];
                }
                // offset + 1 steps past the opcode of the reached op to its first card flag, so
                // slot 0 to 5 picks one of the six flags op 3 reads. Clearing flagBlocked lets
                // that card be chosen the next time the quiz runs.
                bodyLinks[unit][(short) (offset + 1) + slot] &= ~flagBlocked;
                break;
            }
            case 26: {
                animTime = 3000;
                bitPos = 0;
                battleActive = false;
                short textId = script[activeFlag++];
                short item = script[activeFlag++];
                showMenu(new String[]{new StringBuffer().append(lookupText(textId)).append("\n").append(lookupText(79)).toString()}, new short[]{item}, false, defaultStyle);
                phase = 26;
                return;
            }
            case 27:
            case 28:
                // Picks a random row whose first entry is non-negative. At least one such row must
                // exist, or this loop never ends.
                do {
                    lastKey = (byte) Game.randomInRange(0, grid.length - 1, Game.random);
                } while (grid[lastKey][0] < 0);
                animTime = 800;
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
        finishOp();
    }

    // Advances a waiting script operation and handles input for its dialog.
    private static void updateFrame(int elapsed) {
        if (activeEntity != -1 && phase != -1) {
            switch (phase) {
                case 1:
                case 16:
                case 27:
                case 28:
                    animTime -= elapsed;
                    // Timer phases end once one millisecond or less remains.
                    if (animTime <= 1) {
                        finishOp();
                        break;
                    }
                    break;
                case 3:
                    if (menuChoice > 2) {
                        if (fireHeld) {
                            assets.scrollUp();
                        } else if (downPressed) {
                            assets.scrollDown();
                        }
                    }
                    quiz: {
                        // menuChoice steps through three pages once. 0 shows text 115 and moves to
                        // 3, and fire on 3 sets 1. 1 shows 116 and moves to 4, and fire on 4 sets
                        // 2. 2 shows 117 and moves to 5, and fire on 5 returns to the cards with
                        // -1. Only selectedIndex 0 starts this sequence.
                        if (selectedIndex == 0 && menuChoice == 0) {
                            showMenu(new String[]{lookupText(115)}, null, false, defaultStyle);
                            menuChoice = 3;
                        } else if (menuChoice == 1) {
                            showMenu(new String[]{lookupText(116)}, null, false, defaultStyle);
                            menuChoice = 4;
                        } else if (menuChoice == 2) {
                            showMenu(new String[]{lookupText(117)}, null, false, defaultStyle);
                            menuChoice = 5;
                        } else {
                            // pendingState 0 means the player is still answering; above 0, a
                            // result timer is running.
                            if (pendingState <= 0) {
                                // failed swallows one frame after each cursor move.
                                if (failed) {
                                    failed = false;
                                    break quiz;
                                }
                                if (fireHeld) {
                                    if (menuChoice <= 2) {
                                        // Mode 0 moves between cards, wrapping at both ends, while
                                        // modes 1 and 2 are the two answer rows and wrap into each
                                        // other. List item 0 is the header, so card n sits at item
                                        // n + 1.
                                        if (mode == 0) {
                                            selectedIndex2--;
                                            if (selectedIndex2 < 0) {
                                                selectedIndex2 = (byte) (totalCards - 1);
                                            }
                                            failed = true;
                                            assets.setSelected(selectedIndex2 + 1);
                                        } else {
                                            mode--;
                                            if (mode < 1) {
                                                mode = 2;
                                            }
                                            assets.setSelected(mode);
                                        }
                                    }
                                    break quiz;
                                }
                                if (downPressed) {
                                    if (menuChoice <= 2) {
                                        if (mode == 0) {
                                            selectedIndex2++;
                                            if (selectedIndex2 > totalCards - 1) {
                                                selectedIndex2 = 0;
                                            }
                                            failed = true;
                                            assets.setSelected(selectedIndex2 + 1);
                                        } else {
                                            mode++;
                                            if (mode > 2) {
                                                mode = 1;
                                            }
                                            assets.setSelected(mode);
                                        }
                                    }
                                    break quiz;
                                }
                                // Blocked cards ignore fire.
                                if (firePressed && (cardFlags[selectedIndex2] & flagBlocked) == 0) {
                                    if (menuChoice == 3) {
                                        menuChoice = 1;
                                        break quiz;
                                    }
                                    if (menuChoice == 4) {
                                        menuChoice = 2;
                                        break quiz;
                                    }
                                    if (menuChoice == 5) {
                                        showInfoDialog();
                                        menuChoice = -1;
                                        break quiz;
                                    }
                                    if (mode != 0) {
                                        boolean hit = false;
                                        // A card with blankTile set expects answer 1; a card
                                        // without it expects answer 2.
                                        if (((cardFlags[selectedIndex2] & blankTile) != 0 && mode == 1) || ((cardFlags[selectedIndex2] & blankTile) == 0 && mode == 2)) {
                                            matchCount++;
                                            if (matchCount == targetCount) {
                                                pendingState = timerStateOne;
                                                animTime = 1000;
                                            }
                                            cardResults[selectedIndex2] = 0;
                                        } else {
                                            // A wrong answer takes back one correct answer, never
                                            // going below zero. With bonusMask set, it also fails
                                            // the quiz at once.
                                            matchCount--;
                                            if (matchCount < 0) {
                                                matchCount = 0;
                                            }
                                            if (bonusMask != 0) {
                                                hit = true;
                                            }
                                            cardResults[selectedIndex2] = 1;
                                        }
                                        remaining--;
                                        // The quiz also fails when all open cards are answered
                                        // short of the target. Both outcomes wait 1000 ms before
                                        // resolving.
                                        if ((remaining <= 0 && matchCount < targetCount) || hit) {
                                            pendingState = timerStateTwo;
                                            animTime = 1000;
                                        }
                                        mode = 0;
                                        showInfoDialog();
                                        break quiz;
                                    }
                                    // A card that has already been answered cannot be opened
                                    // again.
                                    if (cardResults[selectedIndex2] < 0) {
                                        mode = 1;
                                        showMenu(new String[]{lookupText(93), lookupText(94), lookupText(95)}, null, true, defaultStyle);
                                    }
                                    break quiz;
                                }
                                if (!anyKeyPressed || menuChoice > 2) {
                                    break quiz;
                                }
                                // Any other key abandons the quiz and jumps to nextScript. It
                                // counts as a failed try only when at least one card was answered.
                                for (int i = 0; i < cardResults.length; i++) {
                                    if (cardResults[i] != -1) {
                                        comboCount++;
                                        break;
                                    }
                                }
                            } else {
                                animTime -= elapsed;
                                if (animTime > 0) {
                                    break quiz;
                                }
                                if (pendingState == timerStateOne) {
                                    // Success pays targetCount * 50 on a first try and half that
                                    // on a second try, so a target of 3 gives 150 or 75. Later
                                    // tries pay nothing.
                                    if (comboCount == 0) {
                                        addScore((short) (targetCount * 50), spawnX[1], spawnY[1]);
                                    } else if (comboCount == 1) {
                                        addScore((short) ((targetCount * 50) >> 1), spawnX[1], spawnY[1]);
                                    }
                                    comboCount = 0;
                                    finishOp();
                                    break quiz;
                                }
                                // A failed result counts as another try before jumping to
                                // nextScript.
                                comboCount++;
                            }
                            startNextScript();
                        }
                    }
                    bitPos = 0;
                    break;
                case 18:
                case 24:
                    if (firePressed) {
                        if (gameOver) {
                            phase = -1;
                            activeEntity = -1;
                            // On game over, fire finishes the level when selectedIndex is 6 and
                            // restarts it otherwise.
                            if (selectedIndex == 6) {
                                finishLevel();
                            } else {
                                restartLevel(false);
                            }
                        } else if (blackout) {
                            finishLevel();
                        } else if (activeEntity == 666) {
                            phase = -1;
                            activeEntity = -1;
                        } else {
                            finishOp();
                        }
                    } else if (fireHeld) {
                        assets.scrollUp();
                    } else if (downPressed) {
                        assets.scrollDown();
                    }
                    bitPos = 0;
                    break;
                case 19:
                    if (firePressed) {
                        // Item 1 continues this script; any other item jumps to nextScript.
                        if (assets.selected == 1) {
                            finishOp();
                        } else {
                            startNextScript();
                        }
                    } else if (fireHeld || downPressed) {
                        if (assets.selected == 1) {
                            assets.setSelected(2);
                        } else {
                            assets.setSelected(1);
                        }
                    }
                    bitPos = 0;
                    break;
                case 26:
                    if (firePressed) {
                        finishOp();
                    } else if (fireHeld) {
                        assets.scrollUp();
                    } else if (downPressed) {
                        assets.scrollDown();
                    }
                    bitPos = 0;
                    break;
                case 31:
                case 32:
                    if (firePressed) {
                        if (phase == 31) {
                            if (assets.selected == 1) {
                                addScore((short) 100, spawnX[activeIndex], spawnY[activeIndex]);
                            } else if (assets.selected == 2) {
                                alarm = !alarm;
                            } else if (assets.selected == 3) {
                                // Raises the first seven scores to their maximums, keeps entry 7
                                // non-negative, sets both level values to 5 and saves.
                                for (int i = 0; i < 7; i++) {
                                    if (Game.levelScores[i] < Game.levelMaxScores[i]) {
                                        Game.levelScores[i] = Game.levelMaxScores[i];
                                    }
                                }
                                if (Game.levelScores[7] < 0) {
                                    Game.levelScores[7] = 0;
                                }
                                Game.unlockedLevel = 5;
                                Game.selectedLevel = 5;
                                Game.saveProgress();
                            }
                            activeEntity = -1;
                            phase = -1;
                        } else if (phase == 32) {
                            if (assets.selected == 1) {
                                restartLevel(true);
                            } else {
                                activeEntity = -1;
                                phase = -1;
                            }
                        }
                    } else {
                        int choice;
                        if (fireHeld) {
                            // Selection wraps within items 1 to itemCount - 1, so item 0 is never
                            // selected.
                            if ((choice = assets.selected) > 1) {
                                assets.setSelected(choice - 1);
                            } else {
                                assets.setSelected(assets.itemCount() - 1);
                            }
                        } else if (downPressed) {
                            if ((choice = assets.selected) < assets.itemCount() - 1) {
                                assets.setSelected(choice + 1);
                            } else {
                                assets.setSelected(1);
                            }
                        }
                    }
                    bitPos = 0;
                    break;
            }
        }
        // Input flags are cleared every frame, even when no script is waiting, so each press is
        // seen only once.
        if (firePressed) {
            firePressed = false;
        }
        if (anyKeyPressed) {
            anyKeyPressed = false;
        }
        if (fireHeld) {
            fireHeld = false;
        }
        if (downPressed) {
            downPressed = false;
        }
    }

    private static void finishOp() {
        phase = -1;
        // activeFrame counts the ops left. At zero the entity ends, and the runScriptStep below
        // returns at its guard.
        activeFrame--;
        if (activeFrame <= 0) {
            if ((bodyKinds[activeEntity] & bitTwo) != 0) {
                bodyKinds[activeEntity] &= ~bitOne;
            }
            activeEntity = -1;
        }
        runScriptStep();
    }

    private static void startNextScript() {
        phase = -1;
        activeEntity = -1;
        // A nextScript of -1 ends the chain with no script running.
        if (nextScript > -1) {
            activeEntity = nextScript;
            activeFrame = bodyLinks[nextScript][0];
            activeFlag = 1;
        }
    }

    private static void spawnSprites(int dt) {
        tick += dt;
        // Runs every 2000 ms and drops the remainder, so a step of 2100 leaves tick at 0.
        if (tick >= 2000) {
            tick = 0;
            for (int i = 0; i < slotOwners.length / 5; i++) {
                if (slotOwners[i * 5] != -1 && slotOwners[i * 5 + 4] > 0) {
                    short cx = (short) (slotOwners[i * 5] + 512);
                    short cy = (short) (slotOwners[i * 5 + 1] + 512);
                    // Spawns only when tryMove returns false for a ballSize square centred on the
                    // stored point.
                    if (!tryMove(cx - (ballSize >> 1), cy - (ballSize >> 1), cx + (ballSize >> 1), cy + (ballSize >> 1), facing2[i], (byte) 1, (short) -1, true)) {
                        // Reuses the first type-5 sprite from this level's start up to the next
                        // level's start, so areaRanges needs a row after currentLevel. If no such
                        // sprite exists, the count stays and the spawn is retried next cycle.
                        for (short idx = areaRanges[currentLevel][1]; idx < areaRanges[currentLevel + 1][1]; idx++) {
                            if (spriteType[idx] == 5) {
                                ballX[idx] = cx;
                                ballY[idx] = cy;
                                nodeKind[idx] = (byte) slotOwners[i * 5 + 2];
                                facing2[idx] = (byte) slotOwners[i * 5 + 3];
                                spriteType[idx] = 4;
                                setActionState(idx, (byte) 0);
                                actionTimer[idx] = 0;
                                flags2[idx] = 0;
                                hitPoints[idx] = animTable[nodeKind[idx]];
                                animTick[idx] = 0;
                                slotOwners[i * 5 + 4]--;
                                if (slotOwners[i * 5 + 4] <= 0) {
                                    slotOwners[i * 5] = -1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static String lookupText(int id) {
        // Ids 8 to 10 come from text table 23; all others come from table 24.
        if (id == 8 || id == 9 || id == 10) {
            return Game.loadText(id, 23);
        }
        return Game.loadText(id, 24);
    }

    private static void showMenu(String[] lines, short[] ids, boolean compact, byte style) {
        assets.clear();
        if (style == darkTheme) {
            short[] layout = Layouts.getLayout(-3, 0);
            assets.setAltStyleValue(12, layout[22] - layout[20] - 8);
            assets.setStyleValue(12, 0);
            assets.setStyleValue(5, 0);
        } else {
            assets.setAltStyleValue(12, Game.splashTime);
            assets.setStyleValue(12, 16769284);
            assets.setStyleValue(13, 0);
            assets.setStyleValue(15, 16777215);
            assets.setStyleValue(16, 6579300);
            assets.setStyleValue(17, 9868950);
            assets.setStyleValue(5, Game.bestScore);
        }
        for (int i = 0; i < lines.length; i++) {
            short id = -1;
            // When ids is given, it needs an entry for every line; otherwise items get id -1.
            if (ids != null) {
                id = ids[i];
            }
            MenuItem item = new MenuItem(lines[i], id, assets);
            // With compact set, every line after the first gets styleFlags 16.
            if (i != 0 && compact) {
                item.styleFlags = 16;
            }
            assets.addItem(item);
        }
        int height;
        // The list height is capped at 269.
        if ((height = assets.getItemsHeight()) > 269) {
            height = 269;
        }
        assets.setAltStyleValue(13, height);
        Game.showScreen(assets);
        assets.scrollToTop();
    }

    // Big-endian reads from the current read position.
    private static int readInt(byte[] data) {
        // Advances readPos by 4: bytes 00 01 02 03 give 66051.
        return toUnsigned(data[readPos++]) << 24 | toUnsigned(data[readPos++]) << 16 | toUnsigned(data[readPos++]) << 8 | toUnsigned(data[readPos++]);
    }

    private static short readShort(byte[] data) {
        // Advances readPos by 2, and the result is cast back to a signed short, so FF FF gives -1.
        return (short) (toUnsigned(data[readPos++]) << 8 | toUnsigned(data[readPos++]));
    }

    private static byte readByte(byte[] data) {
        return data[readPos++];
    }

    /**
     * Masking stops sign extension, so byte -1 becomes 255.
     */
    private static int toUnsigned(byte b) {
        return b & 255;
    }

    // Integer square root, computed one bit at a time.
    private static int isqrt(int value) {
        // Returns the floor of the square root, at most 65535. Each bit is kept when (2 * result +
        // bit) * bit, the growth from result squared to (result + bit) squared, still fits in
        // value. isqrt(17) is 4, and negative input returns 0.
        int result = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int s = shift;
            shift = s - 1;
            int candidate;
            if (value >= (candidate = (result << 1) + bit << s)) {
                result += bit;
                value -= candidate;
            }
        } while ((bit >>= 1) != 0);
        return result;
    }
}
