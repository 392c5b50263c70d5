import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen
{
    private static boolean paused = false;

    public static int selectedIndex = -1;
    public static int frameCount = 0;                  // elapsed time accumulated by tick()
    public static int[] cameraOffset = new int[] { 0, 0, 0, 0 };  // camera position
    private static int bitOne = 1;
    private static int bitTwo = 2;
    private static int bitEight = 8;
    private static int bitSixteen = 16;
    public static int[] keyCodes2 = new int[] { 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57 };
    private static byte cellMask = 31;
    private static short[][] frameSpriteRows = new short[][] { new short[] { 509, 508, 510, 515 }, new short[] { 509, 508, 510, 515 }, new short[] { 282, 281, 283, 288 },
            new short[] { 49, 48, 50, 51 }, new short[] { 450, 449, 451, 452 }, new short[] { 450, 449, 451, 452 }, new short[] { 486, 485, 487, 492 } };
    private static int bestZ = 0;
    private static byte[] areaMusic;
    /**
     * Cells in row-major order, gridWidth per row, with -1 for an empty cell.
     */
    private static short[] cellGrid;
    private static short gridWidth;
    private static short gridHeight;
    public static short currentLevel;
    private static short homeLevel;
    private static short[][] areaRanges;
    /**
     * Pairs of sprite ids for composite cells, two entries for each id above compositeBase.
     */
    private static short[] cellMarks = new short[100];
    private static short compositeBase;
    private static byte[] cheatCode;
    private static byte cheatIndex;
    public static byte menuSelection;
    private static int activeEntity;
    private static byte phase;                       // game state
    private static int animTime;                  // transition progress timer
    private static byte lastKey;
    private static byte menuChoice;
    private static boolean blackout;                // blackout effect active
    public static ListScreen assets;
    private static boolean[] dirty;
    private static byte defaultStyle;
    private static int bodyW;
    private static int bodyH;
    private static short[] cellOwners;
    private static int[][] grid;
    /**
     * Bitmask of input keys; keyPressed sets one bit per key group.
     */
    private static int flags;
    private static byte activeIndex;
    private static boolean battleActive;
    private static short grabSlot;
    private static byte[] spriteType;
    private static short[] targetX;
    private static short[] targetY;
    private static short[] cellKind;
    private static byte[] cellFlags;
    private static int hintTimer;                 // runs up to 1500, -1 when idle
    private static Animator hudPanel;
    private static Animator effectsA;
    private static Animator effectPanel;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int CELL_W;                   // cell width (px)
    private static int CELL_H;                   // cell height (px)
    public static Image offscreenImage;
    public static Graphics backBuffer;
    private static boolean drawing;
    public static boolean fireHeld;
    public static boolean downPressed;
    public static boolean firePressed;
    public static boolean anyKeyPressed;

    /**
     * Redraws only the strips of the wrapping back buffer that are newly exposed when the camera
     * moves from (oldX, oldY) to (newX, newY); the rest of the buffer is reused. Moving left from
     * x 100 to 90 with halfWidth 120 exposes columns -30..-21.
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

            // Adding four buffer widths keeps the left operand of % non-negative, since Java's %
            // keeps the sign of a negative value. With bufferWidth 240, colLeft -30 maps to 930 %
            // 240 = 210. Coordinates below minus four buffer widths would still come out negative.
            int startCol = (colLeft + (bufferWidth << 2)) % bufferWidth;
            backBuffer.setClip(0, 0, bufferWidth, bufferHeight);
            backBuffer.fillRect(startCol, 0, spanWidth, bufferHeight);
            // A strip running past the right edge continues at buffer column 0.
            if (startCol + spanWidth > bufferWidth) {
                backBuffer.fillRect(0, 0, startCol + spanWidth - bufferWidth, bufferHeight);
            }
            drawTileMap(colLeft, colTop, colRight, colBottom);
        }
        // The row strip spans the full new width, so a diagonal move redraws the corner square in
        // both passes.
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

        // tileX and tileY are the camera position inside the buffer, made non-negative the same
        // way as in fillWrapped. left..right and top..bottom are the view edges there, and they
        // may run past the buffer on either side.
        int shiftedX = camX + (bufferWidth << 2);
        int shiftedY = camY + (bufferHeight << 2);
        int tileX = shiftedX % bufferWidth;
        int tileY = shiftedY % bufferHeight;

        int left = tileX - halfWidth;
        int top = tileY - halfHeight;
        int right = tileX + halfWidth;
        int bottom = tileY + halfHeight;

        // Each branch handles one side of the seam: the view runs over the top-left, bottom-left
        // or top-right edges, or in the last branch the bottom-right. Four clipped draws place the
        // buffer's pieces so they join at the seam.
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

        // The caller's clip is restored because each piece changed it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Keeps a clip inside the buffer with no negative size. x is clamped before w is trimmed, so x
     * 230 with w 20 on a 240-wide buffer gives w 10.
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
     * Draws every grid cell whose sprite touches the inclusive buffer-space rectangle x0..x1,
     * y0..y1 into the wrapping back buffer. drawing stays true until the end, so paint returns
     * early while the buffer is being rebuilt.
     */
    private static void drawTileMap(int x0, int y0, int x1, int y1) {
        drawing = true;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;

        Graphics buffer = backBuffer;

        // map the pixel rectangle corners back to grid cells
        int sxA = ((y0 << 8) / CELL_H - (x0 << 8) / -12) / (1536 / CELL_H - (CELL_W << 8) / -12);
        int syA = ((x0 << 8) / CELL_W - (y0 << 8) / 6) / (-3072 / CELL_W - (CELL_H << 8) / 6);
        int sxB = ((y1 << 8) / CELL_H - (x1 << 8) / -12) / (1536 / CELL_H - (CELL_W << 8) / -12);
        int syB = ((x1 << 8) / CELL_W - (y1 << 8) / 6) / (-3072 / CELL_W - (CELL_H << 8) / 6);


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


        // All four corners are converted because the pixel rectangle becomes a rotated shape in
        // grid space. The min and max over all four bound every cell that can touch it.
        int sxC = ((y1 << 8) / CELL_H - (x0 << 8) / -12) / (1536 / CELL_H - (CELL_W << 8) / -12);
        int syC = ((x0 << 8) / CELL_W - (y1 << 8) / 6) / (-3072 / CELL_W - (CELL_H << 8) / 6);
        int sxD = ((y0 << 8) / CELL_H - (x1 << 8) / -12) / (1536 / CELL_H - (CELL_W << 8) / -12);
        int syD = ((x1 << 8) / CELL_W - (y0 << 8) / 6) / (-3072 / CELL_W - (CELL_H << 8) / 6);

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


        // Rows are the outer loop and columns the inner one. Cells drawn later overdraw earlier
        // ones, so this order decides how neighbouring sprites overlap.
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


                        int spriteX = SpriteBank.spriteInfo(cell, 2);
                        int spriteY = SpriteBank.spriteInfo(cell, 3);
                        int spriteW = SpriteBank.spriteInfo(cell, 0);
                        int spriteH = SpriteBank.spriteInfo(cell, 1);


                        // worldX and worldY are the sprite's top-left corner. spriteX and spriteY
                        // are added back when drawing because drawSprite takes the anchor point.
                        int worldX = cx * CELL_W + cy * -12 - spriteX;
                        int worldY = cy * CELL_H + cx * 6 - spriteY;

                        // clipLeft..clipRight is the part of the sprite, in its own pixels, that
                        // falls inside x0..x1.
                        int clipLeft;
                        if ((clipLeft = x0 - worldX) < 0) {
                            clipLeft = 0;
                        }
                        int clipRight;
                        if ((clipRight = x1 - worldX + 1) > spriteW) {
                            clipRight = spriteW;
                        }

                        int clipW = clipRight - clipLeft;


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


                        // Makes worldX non-negative so the modulo below cannot go negative,
                        // however far left the cell lies.
                        while (worldX < 0) {
                            worldX += bufferWidth;
                        }


                        int bufX = (worldX + bufferWidth) % bufferWidth;
                        int bufY = (worldY + bufferHeight) % bufferHeight;


                        setClampedClip(buffer, bufX + clipLeft, bufY + clipTop, clipW, clipH);
                        SpriteBank.drawSprite(bufX + spriteX, bufY + spriteY, cell, buffer);


                        // The back buffer wraps both ways, so a sprite crossing the right or
                        // bottom edge is drawn again, shifted back by one buffer size. wraps
                        // reaches 2 only when it crosses both edges, and the fourth copy fills the
                        // corner.
                        byte wraps = 0;

                        // repeat the parts that wrap past the right or bottom edge of the buffer
                        if (bufX + clipLeft + clipW >= bufferWidth) {
                            if (bufX + clipLeft < bufferWidth) {
                                setClampedClip(buffer, 0, bufY + clipTop, bufX + clipLeft + clipW - bufferWidth, clipH);
                            } else {
                                setClampedClip(buffer, bufX + clipLeft - bufferWidth, bufY + clipTop, clipW, clipH);
                            }
                            SpriteBank.drawSprite(bufX - bufferWidth + spriteX, bufY + spriteY, cell, buffer);
                            wraps = 1;
                        }


                        if (bufY + clipTop + clipH >= bufferHeight) {
                            if (bufY + clipTop < bufferHeight) {
                                setClampedClip(buffer, bufX + clipLeft, 0, clipW, bufY + clipTop + clipH - bufferHeight);
                            } else {
                                setClampedClip(buffer, bufX + clipLeft, bufY + clipTop - bufferHeight, clipW, clipH);
                            }
                            SpriteBank.drawSprite(bufX + spriteX, bufY - bufferHeight + spriteY, cell, buffer);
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
                            SpriteBank.drawSprite(bufX - bufferWidth + spriteX, bufY - bufferHeight + spriteY, cell, buffer);
                        }
                    }
                }
            }
        }

        drawing = false;
    }

    /**
     * Cheat entry only advances while no menu or entity is active (activeEntity -1 and phase -1).
     * A wrong key that equals the first code key restarts at 1 instead of 0, so a repeated first
     * key keeps the sequence alive. cheatIndex is reset on completion, so it never indexes past
     * cheatCode.
     */
    public final void keyPressed(int key) {
        if (key == cheatCode[cheatIndex] && activeEntity == -1 && phase == -1) {
            cheatIndex += 1;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;


                showMenu(new String[] { lookupText(62), lookupText(63), lookupText(64), lookupText(65), lookupText(66) }, null, true, defaultStyle);


                // activeEntity 666 marks a menu as open, which blocks both this sequence and the
                // key 6 menu until it is cleared.
                phase = 31;
                activeEntity = 666;


            }
        } else if (key == cheatCode[0]) {
            cheatIndex = 1;
        } else {
            cheatIndex = 0;
        }

        // Each key pair sets one bit of flags: 1, 2, 4, 8, 16 or 64. keyReleased clears only bits
        // 1 to 8, so 16 and 64 stay set until cleared elsewhere or by the reset below.
        switch (key) {
            case 7:
            case 15:
                firePressed = true;
                flags |= 16;
                break;
            case 6:
                if (activeEntity == -1 && phase == -1) {
                    showMenu(new String[] { lookupText(73), lookupText(8), lookupText(9) }, null, true, defaultStyle);
                    phase = 32;
                    activeEntity = 666;
                }
                break;
            case 4:
            case 16:
                flags |= 8;
                break;
            case 3:
            case 14:
                flags |= 4;
                break;
            case 2:
            case 18:
                downPressed = true;
                flags |= 2;
                break;
            case 1:
            case 12:
                fireHeld = true;
                flags |= 1;
                break;
            case 5:
                pause();
                ActionDispatcher.handleEvent(8, this);
                break;
            case 13:
                anyKeyPressed = true;
                flags |= 64;
        }

        // Outside battle and the listed menu and overlay phases, the bits are dropped at once, so
        // held-key state only persists in those modes. This phase list matches the one in tick and
        // must change together with it.
        if (!battleActive && phase != 3 && phase != 31 && phase != 32 && phase != 26 && phase != 18 && phase != 24 && phase != 19 && phase != 22 && phase != 23) {
            flags = 0;
        }
    }

    public final void keyReleased(int key) {
        switch (key) {
            case 4:
            case 16:
                flags &= ~8;
                return;
            case 3:
            case 14:
                flags &= ~4;
                return;
            case 2:
            case 18:
                flags &= ~2;
                return;
            case 1:
            case 12:
                flags &= ~1;
                return;
            default:
                return;
        }
    }

    public final void tick(int ticks) {
        if (paused) {
            return;
        }

        // Elapsed time is clamped to 1..200. A long stall advances the game by at most 200 units,
        // and a zero or negative interval still moves it forward.
        if (ticks > 200) {
            ticks = 200;
        }

        if (ticks < 1) {
            ticks = 1;
        }

        frameCount += ticks;

        if (hintTimer > -1) {
            hintTimer += ticks;
            if (hintTimer >= 1500) {
                hintTimer = -1;
            }
        }

        boolean[] dirtyRef = dirty;
        dirty[1] = false;
        dirtyRef[0] = false;

        // In these phases the world is frozen, while the animators, scripts and frame update below
        // still run.
        if (phase != 3 && phase != 31 && phase != 32 && phase != 26 && phase != 18 && phase != 24 && phase != 19 && phase != 22 && phase != 23) {
            if (currentLevel == homeLevel) {
                updateGame(ticks);
            }
            updateUnits(ticks);
            updateMovers(ticks);
        }

        hudPanel.advance(ticks);
        effectsA.advance(ticks);
        effectPanel.advance(ticks);

        if (currentLevel == homeLevel) {
            selectTarget(false, -1);
        }
        runScriptStep();
        updateFrame(ticks);

        if (currentLevel == homeLevel) {
            spawnSprites(ticks);
        }

        // cellOwners holds records of 5 shorts. The first is a countdown that stops once it
        // reaches zero or below, so 30 with ticks 50 ends at -20.
        if (currentLevel == homeLevel) {
            for (int idx = 0; idx < cellOwners.length / 5; idx++) {
                if (cellOwners[idx * 5] > 0) {
                    cellOwners[idx * 5] -= ticks;
                }
            }
        }

        tallyScore(ticks);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        if (drawing) {
            return;
        }
        // The buffer is created on first paint. If creation fails nothing is drawn; if it
        // succeeds, the buffer is filled once in full around the camera.
        if (backBuffer == null) {
            createBuffer(240, 279, 24, 12);
            if (backBuffer == null) {
                return;
            }
            clearAndDrawAt(cameraOffset[0], cameraOffset[1]);
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        drawTiledBackground(graphics, cameraOffset[0], cameraOffset[1], 0, 0);
        collectCandidates();
        sortSprites();
        int offsetX = 0;
        int offsetY = 0;
        // Each level owns the half-open range from areaRanges[level][0] up to areaRanges[level +
        // 1][0], so areaRanges needs one row past the last level. Entries with cellFlags 5 are
        // skipped.
        for (short s = areaRanges[currentLevel][0]; s < areaRanges[currentLevel + 1][0]; s++) {
            if (cellFlags[s] != 5 && isAltKind(cellKind[s])) {
                projectIso((int) targetX[s], (int) targetY[s]);
                // Screen position is world position minus the camera plus half of the 240 by 279
                // view, which puts the camera at the view centre.
                SpriteBank.drawSprite(bodyW - cameraOffset[0] + (240 >> 1) + 0, bodyH - cameraOffset[1] + (279 >> 1) + 0, cellKind[s], graphics);
            }
        }

        drawSprites(graphics);


        if (battleActive) {
            for (short s = areaRanges[currentLevel][1]; s < areaRanges[currentLevel + 1][1]; s++) {
                if (spriteType[s] != 5 && spriteType[s] != 7) {
                    // The bars are drawn once if any unit in the level's range has a type other
                    // than 5 or 7.
                    drawEnergyBars(false, graphics);

                    break;
                }
            }
        }



        int count = 0;

        for (short s = areaRanges[currentLevel][0]; s < areaRanges[currentLevel + 1][0]; s++) {
            if (cellFlags[s] != 5 && isSpecialKind(cellKind[s])) {
                int id = cellKind[s];
                int useIcon = 0;
                if (cellKind[s] != 318 && cellKind[s] != 321) {
                    if (cellKind[s] != 319 && cellKind[s] != 320) {
                        if (cellKind[s] == 323) {
                            projectIso((int) targetX[s], (int) targetY[s]);
                            // Kind 323 steps through frames 0..6 of sprite 76, one step every 200
                            // time units.
                            id = frameCount / 200 % 7;
                            useIcon = 1;
                        } else {
                            projectIso((int) targetX[s], (int) targetY[s]);
                        }
                    } else {
                        // frameCount / 2 % 360 completes a bob cycle every 720 time units. Kinds
                        // 318 and 321 bob sideways, and 319 and 320 bob up and down.
                        int bob = GameMain.sineTable[frameCount / 2 % 360] / 3;
                        projectIso(targetX[s], targetY[s] + bob);
                    }
                } else {
                    int bob = GameMain.sineTable[frameCount / 2 % 360] / 3;
                    projectIso(targetX[s] + bob, (int) targetY[s]);
                }

                int drawX = bodyW - cameraOffset[0] + (240 >> 1) + 0;
                int drawY = bodyH - cameraOffset[1] + (279 >> 1) + 0;

                if (useIcon != 0) {

                    SpriteBank.drawSprite(drawX, drawY, 76, id, graphics);
                } else if (cellKind[s] == 421) {
                    // Kind 421 shows sprite 422 instead while activeIndex is 0.
                    if (activeIndex == 0) {
                        SpriteBank.drawSprite(drawX, drawY + GameMain.sineTable[frameCount / 2 % 360] / 200, 422, graphics);
                    } else {
                        SpriteBank.drawSprite(drawX, drawY + GameMain.sineTable[frameCount / 2 % 360] / 200, id, graphics);
                    }
                } else {
                    SpriteBank.drawSprite(drawX, drawY, id, graphics);
                }
            }
        }

        if (!blackout) {
            drawEffects(hudPanel, 77, 450, graphics, true);
        }

        if (grabSlot != -1) {

            drawUnitAt(666, graphics);
        }
        if (phase == 1) {

            drawGauge(graphics);
        }
        paintPanel(graphics);
        if (currentLevel == homeLevel) {

            drawLabels(graphics, false);
        }
        // The HUD and overlays draw with a 240 by 299 clip, 20 pixels taller than the 279-pixel
        // view the background used.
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
            // Phase 24 swings the effect panel around the screen centre using three sine angles
            // that advance at different speeds.
            if (phase == 24) {
                tick20 = frameCount / 20;
                angleA = tick20 * 2 % 360;
                angleB = tick20 * 4 % 360;
                angleC = tick20 * 5 % 360;

                px = GameMain.sineTable[angleB] * GameMain.cellSize / 360 + GameMain.sineTable[angleA] * GameMain.cellSize / 2 / 360;
                py = GameMain.sineTable[angleC] * GameMain.cellSize / 360 + GameMain.sineTable[angleB] * GameMain.cellSize / 2 / 360;

                sizeA = 10000 * (GameMain.sineTable[angleA] * GameMain.cellSize / 360 + GameMain.cellSize * 2) / 10000;
                // sizeB is sizeA at the sine peak of 90 degrees, so sizeA / sizeB stays at most 1
                // and shrinks the orbit offset as sizeA shrinks.
                sizeB = GameMain.sineTable[90] * GameMain.cellSize / 360 + GameMain.cellSize * 2;

                int offX = 10000 * (px * sizeA / sizeB) / 10000;
                int offY = 10000 * (py * sizeA / sizeB) / 10000;
                int centerX = offX + (Screen.screenWidth >> 1);
                int centerY = offY + (Screen.screenHeight >> 1);

                hudPanel.setFrame(6, centerX - (sizeA / 10 >> 1), centerY - (sizeA / 10 >> 1), 20, 13, 450, 300);
                drawEffects(hudPanel, 77, 450, graphics, false);
            }
        }

        drawOverlay(graphics);

        int frameIdx;

        if (phase == 27 || phase == 28) {
            // animTime 1..800 spreads across all frames of grid[lastKey]: with 8 frames, animTime
            // 400 gives 8 * 399 / 800 = 3. Phase 28 plays the frames backwards, giving frame 4
            // here. animTime must stay within 1..800 or the index leaves the array.
            frameIdx = grid[lastKey].length * (animTime - 1) / 800;

            if (phase != 27) {
                frameIdx = grid[lastKey].length - 1 - frameIdx;
            }

            GameMain.drawTiled(0, 0, 240, 299, grid[lastKey][frameIdx], graphics);
        }

        // Drawn last so it sits above everything, 2 pixels in from the bottom-left corner.
        SpriteBank.drawSprite(2, Screen.screenHeight - 2 - SpriteBank.spriteInfo(275, 1), 275, graphics);
    }

    private static void drawOverlay(Graphics graphics) {
        // && binds tighter than ||, so the menuSelection tests apply only to phases 22 and 23.
        if (phase == 18 || phase == 31 || phase == 32 || phase == 26 || phase == 24 || menuChoice > 2 || phase == 19 || phase == 22 && menuSelection == 1
                || phase == 23 && menuSelection == 1) {


            // The list is centred on 120, 139, the middle of the 240 by 279 view.
            int menuX = 120 - (assets.getContentWidth() >> 1);
            int menuY = 139 - (assets.getContentHeight() >> 1);

            // Phase 26 blacks out the screen and shows the list without the tiled backing or the
            // frame.
            if (phase == 26) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 299);
            }

            if (phase == 18 || phase == 24 || phase == 19 || phase == 31 || phase == 32 || phase == 22 && menuSelection == 1 || phase == 23 && menuSelection == 1) {
                GameMain.drawTiled(menuX, menuY, assets.getContentWidth(), assets.getContentHeight(), 192, graphics);


                drawFrame(menuX, menuY, assets.getContentWidth(), assets.getContentHeight(), graphics);
            }

            assets.paintItems(graphics, menuX, menuY);
            graphics.setClip(0, 0, 240, 299);
        }
    }
}
