import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
	private static boolean paused;

	public static int selectedIndex = -1;

	public static int frameCount;

	public static int[] cameraOffset = {
		0, 0, 0, 0
	};

	public static int[] cameraTarget = {
		0, 0, 0, 0
	};

	private static final byte[] codeLengths = {
		7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1
	};

	private static int bitOne = 1;
	private static int bitTwo = 2;
	private static int bitEight = 8;
	private static int bitSixteen = 16;

	private static int bestX;
	private static int bestY;
	private static int bestZ;

	private static byte[] areaMusic;

	private static short[] cellGrid;

	private static short gridWidth;
	private static short gridHeight;
	private static short unitCount;

	public static short currentLevel;

	private static short[] cellMarks = new short[100];

	private static short pairCount;
	private static short compositeBase;

	private static byte phase;
	private static byte subPhase;

	private static short heroIndex;
	private static byte lastKey;
	private static short health;
	private static short homeX;
	private static short homeY;

	private static boolean dirty2;

	private static short[] roundScores;

	public static ListScreen assets;

	private static boolean doubleCost;
	private static boolean alarm;

	private static boolean[] dirty;

	private static Random random;

	private static boolean cameraMoving;

	private static int hoverUnit;
	private static int bodyW;
	private static int bodyH;
	private static int bodyD;
	private static int bodyId;
	private static int flags;

	private static short cellW;
	private static short cellH;

	private static short[] spawnX;
	private static short[] spawnY;
	private static short[] cursorX;
	private static short[] cursorY;
	private static short[] speedScale;
	private static byte[] facing;

	private static short[] energy;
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

	private static short[] targetX;
	private static short[] targetY;

	private static short[] cellKind;
	private static byte[] cellFlags;

	private static Animator hudPanel;

	private static void linkNeighbor(short x, short y, short kind, byte from, byte to) {
		int target = -1;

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
			// Only four from/to pairs make a link, each writing one of the cells up-left, up,
			// current or left of (x, y); other pairs and unlisted kinds write nothing.
			if (to == 0 && from == 3) {
				addLinkEntry((y - 1) * gridWidth + (x - 1), kind, (short) target);
				return;
			}

			if (to == 1 && from == 0) {
				addLinkEntry((y - 1) * gridWidth + x, kind, (short) target);
				return;
			}

			if (to == 2 && from == 1) {
				addLinkEntry(y * gridWidth + x, kind, (short) target);
				return;
			}

			if (to == 3 && from == 2) {
				addLinkEntry(y * gridWidth + (x - 1), kind, (short) target);
			}
		}
	}

	// Reuses an existing (kind, value) pair if one is stored, otherwise appends a new one.
	private static void addLinkEntry(int cell, short kind, short value) {
		// Negative values leave the cell unchanged.
		if (value < 0) {
			return;
		}

		for (short entry = 0; entry < pairCount; entry++) {
			if (cellMarks[entry * 2] == kind && cellMarks[(entry * 2) + 1] == value) {
				cellGrid[cell] = (short) (compositeBase + entry + 1);
				return;
			}
		}

		// Pairs are stored flat, kind at 2i and value at 2i+1; the cell gets compositeBase + i +
		// 1, so the first pair maps to compositeBase + 1.
		cellMarks[pairCount * 2] = kind;
		cellMarks[(pairCount * 2) + 1] = value;

		pairCount++;
		cellGrid[cell] = (short) (compositeBase + pairCount);
	}

	private static void fillBlockedRange(short x0, short y0, short x1, short y1, short value) {
		short startRow = (short) (y0 - 1);
		short lastRow = (short) (y1 - 1);

		// Columns x0 to x1 - 1 are filled downward from the lower of y0 and y1 until a cell other
		// than -1 is found; y0 5 and y1 3 start at row 3.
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

	private static void drawHud(Graphics graphics) {
		if (dirty2) {
			return;
		}

		graphics.setColor(7605760);
		graphics.fillRect(0, 279, 240, 1);

		for (int x = 143; x > 0; x -= 38) {
			Assets.drawFrame(x, 299, 201, graphics);
		}
		Assets.drawFrame(240, 299, 208, graphics);

		// The clip limits the rolling digits to a 14-pixel strip; it is widened again before the
		// remaining frames are drawn.
		graphics.setClip(0, 283, 240, 14);

		for (int i = 0; i < roundScores.length; i++) {
			int whole = roundScores[i] / 1000;
			int part;

			// The thousands digit rounds up from 500 and rolls over after 9. The remainder moves
			// the digit down by part / 50 pixels, so 2700 draws digit 3 at y 280.
			if ((part = roundScores[i] % 1000) >= 500) {
				whole++;
			}

			if (whole > 9) {
				whole = 0;
			}

			int frame = 209 + whole;

			if (part < 500) {
				Assets.drawFrame(221 - (i * 10), 286 + (part / 50), frame, graphics);
			} else {
				Assets.drawFrame(221 - (i * 10), 266 + (part / 50), frame, graphics);
			}
		}

		graphics.setClip(0, 0, 240, 299);
		Assets.drawFrame(0, 299, 207, graphics);

		if (activeIndex == 0) {
			Assets.drawFrame(0, 299, 220, graphics);
		} else {
			Assets.drawFrame(0, 299, 221, graphics);
		}

		if (activeSlot == 0) {
			Assets.drawFrame(0, 299, 204, graphics);
		} else if (activeSlot == 1) {
			Assets.drawFrame(0, 299, 206, graphics);
		}

		// While the offset is positive, the frame blinks: shown for 100 of every 200 units.
		if (heroOffset[0] > 0 && heroOffset[0] % 200 > 100) {
			Assets.drawFrame(0, 299, 202, graphics);
		}

		if (heroOffset[1] > 0 && heroOffset[1] % 200 > 100) {
			Assets.drawFrame(0, 299, 203, graphics);
		}

		drawEnergyBars(true, graphics);
	}

	private static void drawEnergyBars(boolean hud, Graphics graphics) {
		for (int i = 0; i < 2; i++) {
			short value = energy[i];
			byte max = cooldownMax[i];
			int color;

			if (value <= max / 3) {
				// Low energy blinks between two reds every 200 frameCount units.
				if (frameCount / 200 % 2 == 0) {
					color = 16711680;
				} else {
					color = 10027008;
				}
			} else if (value <= (2 * max) / 3) {
				color = 16776960;
			} else {
				color = 65280;
			}

			// Alarm or an active flash overrides the bar colour.
			if (alarm || flashTimer > -1) {
				color = 255;
			}

			// Bar height is value / max scaled to 20 pixels in 8-bit fixed point; value 15 with
			// max 30 gives 128 * 20 >> 8 = 10. cooldownMax entries must be nonzero.
			int height = ((value << 8) / max) * 20 >> 8;

			if (hud) {
				graphics.setColor(color);
				graphics.fillRect(24 + (i * 30), 276 + (20 - height), 4, height);
			} else if (unitKind[i] == 4) {
				projectIso((int) spawnX[i], (int) spawnY[i]);

				int barX = (bodyW - cameraOffset[0] + 120) + 0;
				int barY = (bodyH - cameraOffset[1] + 139) + 0;

				graphics.setColor(0);
				graphics.fillRect(barX - 10 - 1, barY + 4, 22, 6);

				graphics.setColor(color);
				graphics.fillRect(barX - 10, barY + 5, height, 4);
			}
		}
	}

	private static void spawnUnit(byte unit) {
		if (unitKind[unit] == 4) {
			// The spawned entry always goes in the last slot, unitCount - 1, and its state is
			// reset.
			nodeKind[unitCount - 1] = 2;
			ballX[unitCount - 1] = spawnX[unit];
			ballY[unitCount - 1] = spawnY[unit];
			facing2[unitCount - 1] = facing[unit];
			spriteType[unitCount - 1] = 4;
			setActionState(unitCount - 1, (byte) 0);
			actionTimer[unitCount - 1] = 0;
			flags2[unitCount - 1] = 0;
			animTick[unitCount - 1] = 0;
			activeSlot = unit;
		}
	}

	private static void updateGame(int delta) {
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		int spare4 = 0;

		if (!battleActive) {
			flags = 0;
		}

		// In the scripted phase, lastKey replaces input: 0 up (1), 1 right (8), 3 left (4),
		// anything else down (2).
		if (phase == 13 && subPhase == 5) {
			switch (lastKey) {
				case 0:
					flags = 1;
					break;
				case 1:
					flags = 8;
					break;
				case 3:
					flags = 4;
					break;
				default:
					flags = 2;
					break;
			}
		}

		flashTimer -= delta;

		// -1 means no flash; drawEnergyBars tests flashTimer > -1, so 0 is never kept.
		if (flashTimer <= 0) {
			flashTimer = -1;
		}

		cooldown[0] -= delta;

		if (cooldown[0] <= 0) {
			cooldown[0] = 0;
		}

		hasTarget = false;
		// cooldown[1] only holds a cell index for the frame in which slot 1 acts on it.
		cooldown[1] = -1;

		// Control moves to the other unit on a switch press, or when the active one is no longer
		// kind 4; flags are cleared so the press does no more.
		if (activeIndex == 0 && (((flags & 64) != 0 && unitKind[1] == 4) || unitKind[0] != 4)) {
			activeIndex = 1;
			cameraMoving = true;
			flags = 0;

			if (activeSlot == 1) {
				spawnUnit((byte) 0);
			}
		} else if (activeIndex == 1 && (((flags & 64) != 0 && unitKind[0] == 4) || unitKind[1] != 4)) {
			activeIndex = 0;
			cameraMoving = true;
			flags = 0;

			if (activeSlot == 0) {
				spawnUnit((byte) 1);
			}
		}

		for (short slot = 0; slot < 2; slot++) {
			cursorX[slot] = spawnX[slot];
			cursorY[slot] = spawnY[slot];

			heroOffset[slot] -= delta;

			if (heroOffset[slot] <= 0) {
				heroOffset[slot] = 0;
			}

			short oldY = 0;
			short oldX = 0;
			short newY = 0;
			short newX = 0;

			int grabbed = 0;

			// Slot 0 cannot move while its cooldown runs; slot 1 always can.
			if (cooldown[0] == 0 || slot == 1) {
				if (activeIndex == slot) {
					oldX = spawnX[slot];
					oldY = spawnY[slot];

					newX = spawnX[slot];
					newY = spawnY[slot];

					short step;

					// The step is delta * speedScale / 32, never below 1; for example, delta 64
					// with speedScale 16 moves 32 units.
					if ((step = (short) ((delta * speedScale[slot]) >> 5)) <= 0) {
						step = 1;
					}

					if (phase == 13 && subPhase == 5 && heroIndex == slot) {
						// During scripted walking, health holds the distance still to travel; on
						// overshoot the step shrinks by the excess, so health 3 with step 5 ends
						// at -2 and the step becomes 3, stopping exactly on target.
						health -= step;

						if (health <= 0) {
							step += health;
							finishOp();
						}
					}

					// Only one direction is applied per frame, in the order left, right, up, down.
					if ((flags & 0x4) != 0) {
						newX -= step;
					} else if ((flags & 0x8) != 0) {
						newX += step;
					} else if ((flags & 0x1) != 0) {
						newY -= step;
					} else if ((flags & 0x2) != 0) {
						newY += step;
					}

					if (oldX < newX) {
						facing[slot] = 1;
					} else if (oldX > newX) {
						facing[slot] = 3;
					} else if (oldY < newY) {
						facing[slot] = 2;
					} else if (oldY > newY) {
						facing[slot] = 0;
					}

					if (newX != oldX || newY != oldY) {
						cursorX[slot] = newX;
						cursorY[slot] = newY;

						if (slot == 0) {
							pendingCell = -1;
						}

						if (slot == 1 && phase == 1) {
							startNextScript();
						}

						int hitKind = 0;
						short cellSlot = -1;

						if (isBlocked(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot])) {
							// These are copied right away because every later collision query
							// overwrites bodyW, bodyH and bodyD.
							bestX = bodyW;
							bestY = bodyH;
							bestZ = bodyD;

							hitKind = 1;
						}

						if (tryAxes(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot], (byte) slot)
								|| tryEdges(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot], (short) -1)) {
							keepMaxExtents();
							hitKind = 1;
						}

						if (tryDirection(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot], (short) -1, true)) {
							handleTrigger(bodyId);
						}

						if (tryDirection(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot], (short) -1,
								false)) {
							// Only slot 0, when nothing else has blocked it, can push a wide cell;
							// any other contact is treated as a wall.
							if (hitKind != 0 || slot != 0 || !isWideKind(cellKind[bodyId])) {
								keepMaxExtents();
								hitKind = 1;
							} else {
								if (grabSlot == -1) {
									pendingCell = cellSlot = (short) bodyId;
								}

								bestX = bodyW;
								bestY = bodyH;
								bestZ = bodyD;

								if (tryDirection(newX - (cellW >> 1), newY - (cellW >> 1), newX + (cellW >> 1), newY + (cellW >> 1), facing[slot], cellSlot,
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
							if (bestX != -666) {
								newX += bestX + bestZ;
							} else if (bestY != -666) {
								newY += bestY + bestZ;
							}
						} else if (hitKind == 2) {
							hasTarget = true;

							if (bestX != -666) {
								targetX[cellSlot] -= bestX + (bestZ << 1);
							} else if (bestY != -666) {
								targetY[cellSlot] -= bestY + (bestZ << 1);
							}

							setViewSize(cellKind[cellSlot]);

							// If the pushed cell is itself blocked, both the cell and the unit are
							// moved back by the correction.
							if (tryMove(targetX[cellSlot] - (bodyW >> 1), targetY[cellSlot] - (bodyH >> 1), targetX[cellSlot] + (bodyW >> 1),
									targetY[cellSlot] + (bodyH >> 1), facing[slot], (byte) 0, cellSlot, true)) {
								if (bodyW != -666) {
									newX += bodyW + bodyD;
									targetX[cellSlot] += bodyW + bodyD;
								} else if (bodyH != -666) {
									newY += bodyH + bodyD;
									targetY[cellSlot] += bodyH + bodyD;
								}
							}
						}

						spawnX[slot] = newX;
						spawnY[slot] = newY;
					}

					int free = 1;

					if ((flags & 16) != 0 && slot == 0) {
						if (grabSlot != -1) {
							free = 0;

							int dx = 0;
							int dy = 0;

							setViewSize(cellKind[grabSlot]);

							// A held cell is set down just past touching distance in front of the
							// unit: half its width plus half the cell's size plus 1.
							switch (facing[slot]) {
								case 0:
									dy = -((cellW >> 1) + (bodyH >> 1) + 1);
									break;
								case 1:
									dx = (cellW >> 1) + (bodyW >> 1) + 1;
									break;
								case 2:
									dy = (cellW >> 1) + (bodyH >> 1) + 1;
									break;
								case 3:
									dx = -((cellW >> 1) + (bodyW >> 1) + 1);
									break;
							}

							int nextX = spawnX[slot] + dx;
							int nextY = spawnY[slot] + dy;

							grabbed = 1;

							setViewSize(cellKind[grabSlot]);

							if (tryMove((nextX - (bodyW >> 1)), (nextY - (bodyH >> 1)), (nextX + (bodyW >> 1)), (nextY + (bodyH >> 1)), facing[slot], (byte) 0,
									grabSlot, false)) {
								// 5 marks a drop whose spot collides; otherwise the cell keeps the
								// unit's facing.
								cellFlags[grabSlot] = 5;

								setViewSize(cellKind[grabSlot]);
								renderRect(targetX[grabSlot] - (bodyW >> 1), targetY[grabSlot] - (bodyH >> 1), targetX[grabSlot] + (bodyW >> 1),
										targetY[grabSlot] + (bodyH >> 1), getUnitRadius(cellKind[grabSlot]));
							} else {
								cellFlags[grabSlot] = facing[slot];
							}

							targetX[grabSlot] = (short) nextX;
							targetY[grabSlot] = (short) nextY;

							pendingCell = -1;
							grabSlot = -1;
						} else if (pendingCell != -1 && grabSlot == -1) {
							// Without a held cell, the action picks up the cell recorded by the
							// last push.
							grabSlot = pendingCell;
							pendingCell = -1;
							free = 0;
						}
					}

					if ((flags & 16) != 0 && free != 0) {
						if (activeSlot == -1) {
							int absX = Math.abs(spawnX[0] - spawnX[1]);
							int absY = Math.abs(spawnY[0] - spawnY[1]);

							// Units within 2560 of each other can take this action; the square
							// root keeps the test a true distance.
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

					// Bits 64 (switch) and 16 (action) are cleared so each press takes effect for
					// one frame only.
					flags &= -65;
					flags &= -17;
				}

				if (unitKind[slot] == 4 && ((grabSlot == -1 && grabbed == 0) || (slot == 1 && phase != 1))) {
					setEndpoints((int) spawnX[slot], (int) spawnY[slot], facing[slot], (int) cellW, (int) cellH);

					if (tryEdges(bodyW, bodyH, bodyD, bodyId, facing[slot], (short) -1)
							&& (spriteType[bodyId] == 4 || spriteType[bodyId] == 6)) {
						if (slot == 0) {
							hoverUnit = bodyId;
							cooldown[0] = 500;
							heroVel[0] = 1;

							GameMain.randomInRange(0, 1, GameMain.random);
						} else {
							actionState[bodyId] = 0;
							actionTimer[bodyId] = 1000;
							spriteType[bodyId] = 6;

							// The target turns to face the unit, opposite its facing (0 up, 1
							// right, 2 down, 3 left).
							switch (facing[slot]) {
								case 0:
									facing2[bodyId] = 2;
									break;
								case 2:
									facing2[bodyId] = 0;
									break;
								case 3:
									facing2[bodyId] = 1;
									break;
								default:
									facing2[bodyId] = 3;
									break;
							}

							cooldown[1] = bodyId;
						}
					}
				}

				// A held cell follows slot 0's position every frame.
				if (grabSlot != -1 && slot == 0) {
					targetX[grabSlot] = spawnX[slot];
					targetY[grabSlot] = spawnY[slot];
				}
			}

			// heroVel builds up while a unit moves or acts and resets when it is idle.
			if (slot != activeSlot) {
				if (((newX != oldX || newY != oldY) || (slot == 0 && cooldown[slot] > 0 && heroVel[slot] != 0))
						|| (slot == 1 && cooldown[slot] != -1)) {
					heroVel[slot] += delta;
				} else {
					heroVel[slot] = 0;
				}
			}
		}

		// Ease the camera toward its target, limiting each step to 500 on the dominant axis.
		if (cameraMoving || phase == 14) {
			// These locals shadow the static targetX and targetY arrays.
			short targetX;
			short targetY;

			if (phase == 14) {
				projectIso((int) homeX, (int) homeY);

				targetX = homeX;
				targetY = homeY;
			} else {
				projectIso((int) spawnX[activeIndex], (int) spawnY[activeIndex]);

				targetX = spawnX[activeIndex];
				targetY = spawnY[activeIndex];
			}

			int offX = bodyW - cameraOffset[0];
			int offY = bodyH - cameraOffset[1];

			int deltaX = targetX - cameraTarget[0];
			int deltaY = targetY - cameraTarget[1];

			// The pan ends when the projected target meets the camera offset; in phase 14 reaching
			// home ends the operation.
			if (offX == 0 && offY == 0) {
				cameraMoving = false;

				if (phase == 14) {
					finishOp();
				}
			} else {
				int origX = cameraOffset[0];
				int origY = cameraOffset[1];

				// Each frame covers delta / 128 of the remaining distance, capped at 500 on the
				// dominant axis.
				int moveX = (deltaX * delta) >> 7;
				int moveY = (deltaY * delta) >> 7;

				if (Math.abs(moveX) > Math.abs(moveY)) {
					if (moveX > 500) {
						// The minor axis is scaled by the same ratio in 8-bit fixed point; moveX
						// 1000 and moveY 400 give scale 512 and moveY 200, keeping the direction.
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

				// Small deltas round to zero, so a one-unit nudge keeps the camera from stalling
				// short of its target.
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

				moveCursor(cameraTarget[0] + moveX, cameraTarget[1] + moveY);

				// If the step crossed the target on either axis, snap exactly onto it.
				if ((deltaX > 0 && cameraTarget[0] > targetX) || (deltaX < 0 && cameraTarget[0] < targetX) || (deltaY > 0 && cameraTarget[1] > targetY)
						|| (deltaY < 0 && cameraTarget[1] < targetY)) {
					moveCursor(targetX, targetY);
				}

				fillWrapped(origX, origY, cameraOffset[0], cameraOffset[1]);
			}
		}

		if (!cameraMoving && battleActive && moveCursor(spawnX[activeIndex], spawnY[activeIndex])) {
			fillWrapped(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
		}

		// A hit lands once heroVel has built up 480 while cooldown[0] runs; doubleCost makes it
		// cost two hit points.
		if (cooldown[0] > 0 && heroVel[0] >= 480) {
			heroVel[0] = 0;

			actionState[hoverUnit] = 0;
			spriteType[hoverUnit] = facing[0];
			actionTimer[hoverUnit] = 1280;
			hitPoints[hoverUnit]--;

			if (doubleCost) {
				hitPoints[hoverUnit]--;
			}

			projectIso((int) ballX[hoverUnit], (int) ballY[hoverUnit]);
			hudPanel.start(6, bodyW, bodyH, 20, 13, 450, 300);
		}
	}

}
