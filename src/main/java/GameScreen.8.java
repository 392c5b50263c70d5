import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
	public static void pause() {
		// Both pause and resume clear flags.
		paused = true;
		flags = 0;
	}

	public static void resume() {
		paused = false;
		flags = 0;
	}

	// Draws border tiles and corners around the given rectangle
	private static void drawBorder(int x, int y, int width, int height, Graphics graphics) {
		GameMain.drawTiled(x, y - 6, width, 6, 194, graphics);
		GameMain.drawTiled(x, y + height, width, 6, 197, graphics);
		GameMain.drawTiled(x - 6, y, 6, height, 200, graphics);
		GameMain.drawTiled(x + width, y, 6, height, 193, graphics);
		// Corners sit one pixel outside the rectangle and overlap the 6-pixel strips.
		Assets.drawImage(x - 1, y - 1, 196, graphics);
		Assets.drawImage(x + width, y - 1, 195, graphics);
		Assets.drawImage(x - 1, y + height, 199, graphics);
		Assets.drawImage(x + width, y + height, 198, graphics);
	}

	private static void resetState() {
		activeKind[0] = cooldownMax[0];
		activeKind[1] = cooldownMax[1];
		activeIndex = 0;
		hudPanel.frame = -1;
		hintTimer = -1;
		effectsA.frame = -1;
		effectPanel.frame = -1;
		lastHitEntity[0] = -1;
		lastHitEntity[1] = -1;
		activeSlot = -1;
		heroOffset[0] = 0;
		heroOffset[1] = 0;
		heroVel[0] = 0;
		heroVel[1] = 0;
		cooldown[0] = 0;
		cooldown[1] = -1;
		fastMode = false;
		doubleCost = false;
		alarm = false;
		hardMode = false;
		gameOver = false;
		activeEntity = -1;
		pendingCell = -1;
		grabSlot = -1;
		phase = -1;
		flashTimer = 3000;
	}

	public static void startLevel(int levelIndex) {
		resetState();
		// Overrides the 3000 set by resetState; a respawn keeps 3000.
		flashTimer = -1;
		lastScript = -1;
		comboCount = 0;
		menuChoice = 0;
		blackout = false;
		gameOver = false;
		paused = false;
		selectedIndex = levelIndex;
		GameMain.selectedLevel = (byte) selectedIndex;
		frameCount = 0;
		
		for (short i=0; i<slotOwners.length; i++)
			slotOwners[i] = -1;
		
		for (short i=0; i<roundScores.length; i++)
			roundScores[i] = 0;
		
		digitIndex = 0;
		lives = 0;
		phaseCode = -1;
		dirty2 = false;
		choiceIndex = -1;
		unitKind[0] = 4;
		unitKind[1] = 4;
		failed = false;
		cameraMoving = false;
		battleActive = true;
		level = 0;
		flags = 0;
		currentLevel = 0;
		
		for (short i=0; i<cellMarks.length; i++)
			cellMarks[i] = -1;
		
		// Level 7 loads no area and creates no Random. It starts with level at 100, which enables
		// respawning in handleDefeat.
		if (levelIndex == 7) {
			specialStep = 0;
			phase = 22;
			level = 100;
			roundScores[0] = 0;
			roundScores[1] = 0;
			roundScores[2] = 1000;
			activeEntity = 0;
		} else {
			random = new Random();
			enterArea(0, true, true, spawnX[activeIndex],
					spawnY[activeIndex]);
		}
	}
	
	public static void loadLevelData(int levelIndex) {
		// Index 7 has no resource in levelIds; returning here avoids reading past its end.
		if (levelIndex == 7)
			return;
		
		bitPos = 0;
		
		byte[] data;
		areaCount = (short) readByte(data = ((byte[]) Assets
				.loadResource(levelIds[levelIndex])));
		pointCount = readShort(data);
		// One slot more than the stored count.
		unitCount = (short) (readShort(data) + 1);
		segmentCount = readShort(data);
		rectCount = (short) readByte(data);
		bodyCount = readShort(data);
		// skipped value
		readInt(data);
		bossArea = readShort(data);
		
		bombFuse = new short[areaCount];
		for (int i=0; i<areaCount; i++)
			bombFuse[i] = 0;
		
		areaParam = new short[areaCount];
		// One row more than areas: row i holds the first index of area i and row i + 1 its end, as
		// running totals. Columns are 0 points, 1 units, 2 edges, 3 rects, 4 bodies. Point counts
		// 3 and 2 give column 0 values 0, 3, 5.
		areaRanges = new short[areaCount + 1][5];
		areaRanges[0][0] = 0;
		areaRanges[0][1] = 0;
		areaRanges[0][2] = 0;
		areaRanges[0][3] = 0;
		areaRanges[0][4] = 0;
		
		levelEdges = new short[segmentCount << 2];
		segmentDirs = new short[segmentCount];
		areaMusic = new byte[areaCount];
		areaMasks = new int[areaCount];
		areaFlags = new byte[areaCount];
		rects = new short[rectCount * 5];
		ballX = new short[pointCount];
		ballY = new short[pointCount];
		targetX = new short[pointCount];
		cellFlags = new byte[pointCount];
		unitX = new short[unitCount];
		unitY = new short[unitCount];
		nodeKind = new byte[unitCount];
		spriteType = new byte[unitCount];
		facing2 = new byte[unitCount];
		actionState = new byte[unitCount];
		actionTimer = new int[unitCount];
		flags2 = new byte[unitCount];
		hitPoints = new byte[unitCount];
		animTick = new int[unitCount];
		bodyX = new short[bodyCount];
		bodyY = new short[bodyCount];
		anchorX = new short[bodyCount];
		anchorY = new short[bodyCount];
		bodyKinds = new byte[bodyCount];
		bodyLinks = new short[bodyCount][];
		
		// 512 is one cell in the << 9 coordinates. Edges and rects likewise add 1 to their cell
		// values.
		spawnX[0] = (short) (readShort(data) + 512);
		spawnY[0] = (short) (readShort(data) + 512);
		spawnX[1] = (short) (readShort(data) + 512);
		spawnY[1] = (short) (readShort(data) + 512);
		facing[0] = readByte(data);
		facing[1] = facing[0];
		
		for (int i = 0; i < areaCount; i++) {
			areaMasks[i] = readInt(data);
			areaMusic[i] = readByte(data);
			areaFlags[i] = readByte(data);
			areaParam[i] = readShort(data);
			short count = readShort(data);
			areaRanges[i + 1][0] = (short) (areaRanges[i][0] + count);
			
			for (int j = areaRanges[i][0],
					end = areaRanges[i + 1][0]; j < end; j++) {
				ballX[j] = (short) (readShort(data) + 512);
				ballY[j] = (short) (readShort(data) + 512);
				targetX[j] = readShort(data);
				cellFlags[j] = readByte(data);
			}
			
			count = readShort(data);
			areaRanges[i + 1][1] = (short) (areaRanges[i][1] + count);
			
			for (int j = areaRanges[i][1],
					end = areaRanges[i + 1][1]; j < end; j++) {
				nodeKind[j] = readByte(data);
				if (nodeKind[j] != 7) {
					unitX[j] = (short) (readShort(data) + 512);
					unitY[j] = (short) (readShort(data) + 512);
					facing2[j] = readByte(data);
					spriteType[j] = readByte(data);
					setActionState(j, (byte) 0);
					actionTimer[j] = 0;
					flags2[j] = 0;
					hitPoints[j] = animTable[nodeKind[j]];
					
					// The unit whose index equals bossArea gets four times the table hit points.
					if (bossArea == j)
						hitPoints[j] *= 4;
					
					animTick[j] = 0;
				} else {
					// kind 7 ends the list: the remaining units are all empty
					spriteType[j] = 5;
					
					for (int k = j + 1; k < end; k++) {
						nodeKind[k] = 7;
						spriteType[k] = 5;
					}
					break;
				}
			}
			
			count = readByte(data);
			areaRanges[i + 1][3] = (short) (areaRanges[i][3] + count);
			
			for (int j = areaRanges[i][3],
					end = areaRanges[i + 1][3]; j < end; j++) {
				rects[j * 5] = (short) (readByte(data) + 1);
				rects[j * 5 + 1] = (short) (readByte(data) + 1);
				rects[j * 5 + 2] = (short) (readByte(data) + 1);
				rects[j * 5 + 3] = (short) (readByte(data) + 1);
				rects[j * 5 + 4] = readShort(data);
			}
			
			count = readShort(data);
			areaRanges[i + 1][2] = (short) (areaRanges[i][2] + count);
			// Reset per area so an edge chain never continues from the previous area.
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
				// Grid coordinates are stored shifted left by 9. Only values up to 63 stay
				// positive in a short.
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
				// Starts at 1 to reserve bodyLinks[j][0] for the op count. Each op then takes one
				// slot for itself plus length - 1 slots for its shorts.
				short linkLength = 1;
				bodyKinds[j] = readByte(data);
				bodyX[j] = (short) (readShort(data) + 512);
				bodyY[j] = (short) (readShort(data) + 512);
				anchorX[j] = readShort(data);
				anchorY[j] = readShort(data);
				// bodyX already carries the +512, so it is zero only when the stored value was
				// -512. Then the anchor keeps its raw value.
				if (bodyX[j] != 0) {
					anchorX[j] += 512;
					anchorY[j] += 512;
				}
				int savedPos = bitPos;
				byte opCount = readByte(data);
				
				// First pass only measures the link list, then the data is read again
				for (int k = 0; k < opCount; k++) {
					byte op = readByte(data);
					// Shift binds looser than minus, so this skips (length - 1) * 2 positions: the
					// shorts after the opcode are passed over unread. Op 3 (length 10) skips 18
					// positions and adds 10 to linkLength.
					bitPos += codeLengths[op] - 1 << 1;
					linkLength += codeLengths[op];
				}
				
				bodyLinks[j] = new short[linkLength];
				// Rewinding to the op count byte makes the second pass read the same bytes the
				// first pass measured, so pos ends exactly at linkLength.
				bitPos = savedPos;
				short pos = 1;
				bodyLinks[j][0] = (short) readByte(data);
				
				for (int k = 0; k < opCount; k++) {
					byte op = readByte(data);
					short length = (short) codeLengths[op];
					bodyLinks[j][pos++] = (short) op;
					
					for (int k2 = 0; k2 < length - 1; k2++)
						bodyLinks[j][pos++] = readShort(data);
				}
			}
		}
		
		Assets.hideLayer(levelIds[levelIndex]);
	}
	
	private static void enterArea(int areaIndex, boolean isNew,
			boolean fullReset, int startX, int startY) {
		for (int i = 0; i < keyCodes.length; i++)
			if ((areaMasks[areaIndex] & 1 << i) == 0)
				Assets.hideLayer(keyCodes[i]);
		
		for (int i = 0; i < keyCodes.length; i++)
			if ((areaMasks[areaIndex] & 1 << i) != 0)
				Assets.showLayer(keyCodes[i]);
		
		Assets.flushLayers();
		playSound(areaFlags[areaIndex]);
		// References are dropped before System.gc() so the old arrays can be reclaimed before the
		// new area's arrays are allocated.
		cellGrid = null;
		
		// Restore the edges of the area being left
		if (!isNew)
			for (int i = areaRanges[currentLevel][2] * 4; i < areaRanges[currentLevel + 1][2] * 4; i++)
				levelEdges[i] = savedSegments[i - areaRanges[currentLevel][2] * 4];
		
		savedSegments = null;
		System.gc();
		
		if (fullReset) {
			for (int i = 0; i < cellOwners.length; i++)
				cellOwners[i] = -1;
			
			ownerCount = 0;
			pendingCell = -1;
			
			// A held point goes back to flag 5 when the area is fully reset.
			if (grabSlot != -1) {
				cellFlags[grabSlot] = 5;
				grabSlot = -1;
			}
			
			savedSpawnX[0] = spawnX[0];
			savedSpawnY[0] = spawnY[0];
			savedSpawnX[1] = spawnX[1];
			savedSpawnY[1] = spawnY[1];
		}
		
		flags = 0;
		bitOne = 0;
		gridHeight = 0;
		compositeBase = 0;
		areaCounter = 0;
		
		for (short i=0; i<cellMarks.length; i++)
			cellMarks[i] = -1;
		
		GameMain.playMusic(areaMusic[areaIndex]);
		
		// Grid size follows the largest edge coordinates
		for (int i = areaRanges[areaIndex][2] * 4; i < areaRanges[areaIndex + 1][2] * 4; i++) {
			if (i % 2 == 0) {
				if (levelEdges[i] >> 9 > bitOne - 1)
					bitOne = (short) ((levelEdges[i] >> 9) + 1);
			} else if (levelEdges[i] >> 9 > gridHeight - 1)
				gridHeight = (short) ((levelEdges[i] >> 9) + 1);
		}
		
		savedSegments = new short[(areaRanges[areaIndex + 1][2] - areaRanges[areaIndex][2]) * 4];
		// Row-major: cell (row, col) is at row * bitOne + col.
		cellGrid = new short[bitOne * gridHeight];
		
		for (short row = 0; row < gridHeight; row++)
			for (short col = 0; col < bitOne; col++)
				cellGrid[row * bitOne + col] = -1;
		
		int prevDir = -1;
		int scratchX = 0;
		int scratchY = 0;
		int scratchW = 0;
		int scratchH = 0;
		
		// Pass order matters. Rects in pass 2 overwrite the edge fills of passes 0 and 1. Pass 3
		// takes compositeBase as the largest cell value after rects. Pass 4 runs last because it
		// rewrites levelEdges, which the earlier passes read.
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
							cellGrid[row * bitOne + col] = value;
				}
			} else {
				if (pass == 3) {
					for (short row = 0; row < gridHeight; row++)
						for (short col = 0; col < bitOne; col++)
							if (cellGrid[row * bitOne + col] > compositeBase)
								compositeBase = cellGrid[row * bitOne + col];
				}
				
				int pos = areaRanges[areaIndex][2] * 4;
				
				for (int edge = areaRanges[areaIndex][2]; edge < areaRanges[areaIndex + 1][2]; edge++) {
					short x1 = (short) (levelEdges[pos++] >> 9);
					short y1 = (short) (levelEdges[pos++] >> 9);
					short x2 = (short) (levelEdges[pos++] >> 9);
					short y2 = (short) (levelEdges[pos++] >> 9);
					int dir;
					
					if (x2 > x1)
						dir = 0;
					else if (x2 < x1)
						dir = 2;
					else if (y2 > y1)
						dir = 1;
					else
						dir = 3;
					
					if (pass == 0)
						fillGrid(x1, y1, x2, y2, segmentDirs[edge], (byte) dir);
					else if (pass == 1) {
						if (dir == 0)
							fillBlockedRange(x1, y1, x2, y2, areaParam[areaIndex]);
					} else if (pass == 3)
						linkNeighbor(x1, y1, segmentDirs[edge], (byte) dir,
								(byte) prevDir);
					else if (pass == 4) {
						// Moves one endpoint by one cell according to direction: rightward edges
						// lower y1, downward edges raise x2, leftward edges raise y1, upward edges
						// lower x2. The originals go to savedSegments so leaving the area can undo
						// this.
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
						
						// pos has already advanced past this edge's four values, so pos - 4 is its
						// first value. Subtracting the area's first edge offset makes
						// savedSegments zero-based.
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
			for (short col = 0; col < bitOne; col++) {
				int roll = GameMain.randomInRange(0, 100, random);
				short cell;
				// Cells whose value is above compositeBase never get entries.
				if ((cell = cellGrid[row * bitOne + col]) <= compositeBase) {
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
							
							addLinkEntry((short) (row * bitOne + col), cell,
									(short) (entry & ~0x1800));
							break;
						}
				}
			}
		
		currentLevel = (short) areaIndex;
		if (fullReset)
			homeLevel = currentLevel;
		moveCursor(startX, startY);
		
		// If the buffer still can't be created, drawing and spawn clearing are skipped for this
		// entry.
		if (backBuffer == null) {
			createBuffer(240, 279, 24, 12);
			
			if (backBuffer == null)
				return;
		}
		
		clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
		
		// Repeats while tryEdges reports a hit in a cell-wide box centred on the spawn. Each hit
		// unit, given by bodyId, gets sprite type 5, the type used for empty units at load.
		while (tryEdges(spawnX[0] - (cellW >> 1), spawnY[0] - (cellW >> 1),
				spawnX[0] + (cellW >> 1), spawnY[0] + (cellW >> 1), facing[0], (short) -1))
			spriteType[bodyId] = 5;
		
		while (tryEdges(spawnX[1] - (cellW >> 1), spawnY[1] - (cellW >> 1),
				spawnX[1] + (cellW >> 1), spawnY[1] + (cellW >> 1), facing[1], (short) -1))
			spriteType[bodyId] = 5;
		
		while (tryDirection(spawnX[0] - (cellW >> 1), spawnY[0] - (cellW >> 1),
				spawnX[0] + (cellW >> 1), spawnY[0] + (cellW >> 1), facing[0], (short) -1, false))
			cellFlags[bodyId] = 5;
		
		while (tryDirection(spawnX[1] - (cellW >> 1), spawnY[1] - (cellW >> 1),
				spawnX[1] + (cellW >> 1), spawnY[1] + (cellW >> 1), facing[1], (short) -1, false))
			cellFlags[bodyId] = 5;
		
		hudPanel.frame = -1;
		effectsA.frame = -1;
		effectPanel.frame = -1;
	}
	
	private static void playSound(byte sound) {
		// Negative values and repeats of the current phaseCode dispatch nothing. startLevel resets
		// phaseCode to -1, so the first area of a level always dispatches.
		if (sound > -1 && sound != phaseCode) {
			phaseCode = sound;
			ActionDispatcher.dispatch(18, GameMain.world);
		}
	}
	
	private static void finishLevel() {
		activeEntity = -1;
		phase = -1;
		pause();
		
		// Unlocks only when finishing the newest unlocked level, and only below index 5.
		if (selectedIndex < 5 && selectedIndex == GameMain.unlockedLevel) {
			GameMain.unlockedLevel++;
			GameMain.selectedLevel = GameMain.unlockedLevel;
		}
		
		if (GameMain.bestScores[selectedIndex] < level)
			GameMain.bestScores[selectedIndex] = level;
		
		// Progress is saved before control leaves the game screen.
		GameMain.saveProgress();
		
		// Index 5 dispatches 20 instead of 19.
		if (selectedIndex == 5) {
			GameMain.inGame = false;
			ActionDispatcher.dispatch(20, GameMain.world);
			return;
		}
		
		GameMain.inGame = false;
		ActionDispatcher.dispatch(19, GameMain.world);
	}
	
	private static void handleDefeat(boolean forceEnd) {
		// Respawn at the saved position while allowed, otherwise end the game
		if (level >= 100 && !forceEnd) {
			spawnX[0] = savedSpawnX[0];
			spawnY[0] = savedSpawnY[0];
			spawnX[1] = savedSpawnX[1];
			spawnY[1] = savedSpawnY[1];
			resetState();
			moveCursor(spawnX[activeIndex], spawnY[activeIndex]);
			moveView((short) -100, spawnX[activeIndex], spawnY[activeIndex]);
			
			while (tryEdges(spawnX[0] - (cellW >> 1), spawnY[0] - (cellW >> 1),
					spawnX[0] + (cellW >> 1), spawnY[0] + (cellW >> 1), facing[0], (short) -1))
				spriteType[bodyId] = 5;
			
			while (tryEdges(spawnX[1] - (cellW >> 1), spawnY[1] - (cellW >> 1),
					spawnX[1] + (cellW >> 1), spawnY[1] + (cellW >> 1), facing[1], (short) -1))
				spriteType[bodyId] = 5;
			
			while (tryDirection(spawnX[0] - (cellW >> 1), spawnY[0] - (cellW >> 1),
					spawnX[0] + (cellW >> 1), spawnY[0] + (cellW >> 1), facing[0], (short) -1, false))
				cellFlags[bodyId] = 5;
			
			while (tryDirection(spawnX[1] - (cellW >> 1), spawnY[1] - (cellW >> 1),
					spawnX[1] + (cellW >> 1), spawnY[1] + (cellW >> 1), facing[1], (short) -1, false))
				cellFlags[bodyId] = 5;
			
			clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
			return;
		}
		
		activeEntity = -1;
		phase = -1;
		pause();
		GameMain.inGame = false;
		ActionDispatcher.dispatch(15, GameMain.world);
	}

	private static boolean paused;

	public static int selectedIndex = -1;

	public static int frameCount;

	public static final short[] keyCodes = { 1, 2, 3, 4, 6, 5, 7, 8, 9, 10, 18,
			16, 17, 13, 14, 15, -4, -5, 21, 12, -2, -3 };

	public static int[] cameraOffset = {0, 0, 0, 0};

	private static final byte[] codeLengths = { 7, 2, 3, 10, 2, 6, 1, 1, 2, 2,
			4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1 };

	private static int stepSize = 16;

	public static int[] keyCodes2 = { 39, 40, 41, 42, 43, 44, 45, 46,
			47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57 };

	private static byte cellSpacing = 32;

	private static byte[] areaMusic;

	private static byte[] areaFlags;

	private static short[] cellGrid;

	private static short[] areaParam;

	private static short bitOne;

	private static short gridHeight;

	private static short segmentCount;

	private static short areaCount;

	private static short pointCount;

	private static short rectCount;

	private static short[] rects;

	private static short unitCount;

	public static short currentLevel;

	private static short homeLevel;

	private static short[][] areaRanges;

	private static short[] levelEdges;

	private static short[] segmentDirs;

	private static short[] cellMarks = new short[100];

	private static short areaCounter;

	private static short[] savedSegments;

	private static short compositeBase;

	private static short[][] pairTable;

	private static final short[] levelIds = { 30, 31, 32, 33, 34, 35, 36 };

	public static byte specialStep;

	private static boolean failed;

	private static short[] bodyX;

	private static short[] bodyY;

	private static short[] anchorX;

	private static short[] anchorY;

	private static byte[] bodyKinds;

	private static short[][] bodyLinks;

	private static short bodyCount;

	private static int activeEntity;

	private static short[] lastHitEntity;

	private static byte phase;

	private static short[] cellOwners;

	private static int ownerCount;

	private static boolean dirty2;

	private static int lastScript;

	private static short comboCount;

	private static byte menuChoice;

	private static boolean blackout;

	private static boolean gameOver;

	public static byte phaseCode;

	private static short[] roundScores;

	private static byte digitIndex;

	private static short lives;

	private static short level;

	private static short[] bombFuse;

	private static short bossArea;

	public static int[] areaMasks;

	private static byte choiceIndex;

	private static boolean fastMode;

	private static boolean doubleCost;

	private static boolean hardMode;

	private static boolean alarm;

	private static Random random;

	private static boolean cameraMoving;

	private static int bitPos;

	private static int bodyId;

	private static short[] slotOwners;

	private static int[][] cellTable;

	private static int flags;

	private static short cellW;

	private static short[] spawnX;

	private static short[] spawnY;

	private static short[] savedSpawnX;

	private static short[] savedSpawnY;

	private static byte[] facing;

	private static short[] activeKind;

	private static byte[] cooldownMax;

	private static byte[] unitKind;

	private static int[] cooldown;

	private static int[] heroVel;

	private static int[] heroOffset;

	private static byte activeIndex;

	private static byte activeSlot;

	private static boolean battleActive;

	private static int flashTimer;

	private static short pendingCell;

	private static short grabSlot;

	private static short[] unitX;

	private static short[] unitY;

	private static byte[] nodeKind;

	private static byte[] facing2;

	private static byte[] spriteType;

	private static byte[] actionState;

	private static int[] actionTimer;

	private static byte[] hitPoints;

	private static int[] animTick;

	private static byte[] flags2;

	private static byte[] animTable;

	private static short[] ballX;

	private static short[] ballY;

	private static short[] targetX;

	private static byte[] cellFlags;

	private static int hintTimer;

	private static Animator hudPanel;

	private static Animator effectsA;

	private static Animator effectPanel;

	public static Graphics backBuffer;

}
