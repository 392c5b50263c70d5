/*
 * Runs the application's startup, language and sound choice, menus, level entry and saved
 * progress. At startup onLifecycle loads assets while handleEvent answers the sound choice and
 * steps through the splash screens. The two sides meet through lock, loadStage and loadProgress,
 * and the startup call waits until the splashes end before it shows the main menu. Pause and
 * resume check gameMode, active and deferred, so a pause that arrives during loading is only
 * flagged and is dealt with when loading finishes. Progress lives in unlockedLevel and levelScores
 * and is kept in a 17-byte record read and written through the shared readPos cursor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMain
{
    /**
     * Index into menuTexts of the chosen language; -1 means none is stored yet.
     */
    private static int languageRow = -1;
    /**
     * Loaded once by buildMenu; each row holds an item label in column 0, a locale prefix in
     * column 1, a soft-key label in column 2 and a title in column 3.
     */
    private static String[][] menuTexts = null;
    /**
     * Stage reached by onLifecycle: 4 once its first assets are loaded, 5 once it waits for the
     * splashes to end.
     */
    private static int loadStage = 1;
    /**
     * Progress on the event side: 4 once screen 41 is shown, 5 after event 4 or 5, 6 during the
     * splashes and 7 when they end; onLifecycle waits on lock for it.
     */
    private static int loadProgress = 1;
    private static Object lock = new Object();
    /**
     * Index of the splash shown last, -1 before the first; case 6 of handleEvent raises it to at
     * most 2.
     */
    private static int splashStep = -1;
    /**
     * Set when a pause arrives while gameMode is 1, so resume and enterLevel leave the screen to
     * the code that is loading.
     */
    private boolean deferred = false;
    private boolean active = true;
    /**
     * Sound id queued by showScreen while inactive and played on the next resume.
     */
    private int pendingSound = -1;
    /**
     * Screen that was showing when a menu-mode pause hid it; shown again on resume.
     */
    private Screen savedScreen = null;
    /**
     * 1 while loading or switching, 2 in menus, 3 while a level is shown.
     */
    public int gameMode = 1;
    /**
     * True once a level has been started, so the next entry resumes it instead of starting it
     * anew.
     */
    public static boolean loaded = false;
    public static GameScreen world = null;
    private static short readPos;
    public static int menuFontSize = 0;
    public static short[] sineTable = new short[360];
    public static Random random = new Random();
    private static long randSeed = 0;
    /**
     * Five twelfths of the screen width, e.g. 100 for a width of 240.
     */
    public static final int cellSize = 5 * Screen.screenWidth / 12;
    /**
     * Set when the class loads, so the first updateTimer delta spans the whole startup.
     */
    private static long lastTickTime = System.currentTimeMillis();
    private static int frameDelta;
    /**
     * Milliseconds summed by updateTimer, starting at 10000; drawPointer uses it as the animation
     * phase on list screens.
     */
    private static int gameTime = 10000;
    private boolean resourcesLoaded = false;
    public static String labelFirst;
    public static String labelSecond;
    public static String labelThird;
    public static String labelFourth;
    public static byte unlockedLevel = 0;
    public static byte selectedLevel = 0;
    /**
     * Slots 0 to 5 hold level scores compared with targetScores; slot 6 is shown on its own by
     * updateMenu for screen 2, and resetSave sets slot 7 to -1.
     */
    public static short[] levelScores = new short[8];
    public static int menuWidth;
    public static short[] levelNameIds = new short[] {
        27, 28, 29, 30, 31, 32, 33
    };
    /**
     * Score shown after the slash in each level's menu entry; a level counts as complete once its
     * score reaches it.
     */
    public static short[] targetScores = new short[] {
        450, 1300, 2400, 1300, 800, 450, 0
    };

    public GameMain()
    {
        initSineTable();
    }

    // Fills the sine lookup table by incremental rotation
    private static void initSineTable()
    {
        // 20520 is 360 × 57, and each step turns the (cosine, sine) pair by about 1/57 radian,
        // near one degree, so entry k is roughly 360·sin(k°), between about -360 and 360. Trace:
        // k=0 stores 0 and sine becomes 360; k=1 stores 360/57 = 6.
        int cosine = 20520;
        int sine = 0;
        for(int k = 0; k < 360; k++)
        {
            int entry = sine / 57;
            cosine -= entry;
            sine += cosine / 57;
            sineTable[k] = (short)entry;
        }

    }

    public static int randomInRange(int from, int to, Random source)
    {
        int value;
        // Only the shared random uses its own sequence. Any other argument selects the seeded
        // generator and is otherwise ignored. Bounds are inclusive in either order, so (3, 1)
        // gives 1 to 3. value >>> 1 keeps the dividend non-negative.
        if(source == random)
            value = source.nextInt();
        else
            value = nextRandom();
        // Example: from 2, to 5 and value >>> 1 of 13 give 13 % 4 + 2 = 3.
        return from <= to ? (value >>> 1) % ((to - from) + 1) + from : (value >>> 1) % ((from - to) + 1) + to;
    }

    // Linear congruential generator using the java.util.Random constants
    private static int nextRandom()
    {
        // Keeps a 48-bit state and returns its top 32 bits, the same steps as
        // java.util.Random.next(32).
        randSeed = randSeed * 0x5deece66dL + 11L & 0xffffffffffffL;
        return (int)(randSeed >>> 16);
    }

    public static final void setSeed(long seed)
    {
        // Scrambles the seed the way java.util.Random.setSeed does, so nextRandom yields the
        // sequence nextInt gives on a Random seeded with the same value.
        randSeed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    private static ListScreen buildMenu(int row)
    {
        // Read only on the first call; later calls reuse menuTexts, and Assets.stringTable is
        // cleared afterwards.
        if(menuTexts == null)
        {
            Assets.stringTable = new String[6][];
            Assets.loadTable(22);
            menuTexts = Assets.stringTable;
            Assets.stringTable = null;
        }
        ListScreen screen = new ListScreen();
        // Without a saved language the title and the first soft key come from row 0.
        screen.setTitle(menuTexts[row != -1 ? row : 0][3], -1);
        screen.setSoftKey(0, menuTexts[row != -1 ? row : 0][2], -2, -1, true);
        // The second soft key, text 6 with event -3, appears only once a language has been chosen.
        if(row >= 0)
            screen.setSoftKey(1, Assets.getText(6), -3, 38, true);
        for(int j = 0; j < menuTexts.length; j++)
        {
            // One item per table row, each raising event 2, which stores the pick and applies it.
            MenuItem menuItem = new MenuItem(menuTexts[j][0], -1, screen);
            menuItem.event = 2;
            screen.addItem(menuItem);
        }

        // With no saved language the first two letters of the device locale pick the row, e.g.
        // "de-DE" becomes "de". The loop does not stop, so the last matching row wins; if none
        // match, nothing is preselected.
        if(row == -1)
        {
            String locale = System.getProperty("microedition.locale");
            if(locale != null)
            {
                if(locale.length() > 2)
                    locale = locale.substring(0, 2);
                for(int k = 0; k < menuTexts.length; k++)
                    if(menuTexts[k][1].startsWith(locale))
                        row = k;

            }
        }
        if(row != -1)
            screen.setSelected(row);
        return screen;
    }

    /**
     * Transition 1 runs the whole startup, 2 pauses, 3 resumes and 4 stops sound. Startup blocks
     * on lock until handleEvent moves loadProgress forward, so it relies on events being handled
     * while it waits.
     */
    public final void onLifecycle(int transition)
    {
        switch(transition)
        {
        case 1: // '\001'
            Sound.setEnabled(false);
            try
            {
                languageRow = ScreenManager.readRecord("l")[0];
            }
            catch(Exception _ex)
            {
                languageRow = -1;
            }
            // A missing or unreadable record leaves languageRow at -1, which leads to the language
            // menu (event 1) instead of applying the stored language (event 3).
            ScreenManager.dispatch(languageRow != -1 ? 3 : 1, this);
            menuWidth = 220;
            Assets.loadGroup(11);
            Assets.loadGroup(20);
            Assets.flushPending();
            // If the sound choice came first, handleEvent began at splash step 0, which raises no
            // event, so step 1 is dispatched here. Otherwise case 4/5 sees loadStage 4 and begins
            // at step 1 itself.
            synchronized(lock)
            {
                loadStage = 4;
                if(loadProgress >= 5)
                    ScreenManager.dispatch(6, this);
            }
            Assets.loadTable(19);
            ListScreen.focusRenderer = this;
            loadSave();
            loadAudio();
            synchronized(lock)
            {
                // Waits for event 4 or 5. The loop tests the condition again, so a notify sent
                // before the wait or an interrupt cannot let it pass early.
                while(loadProgress <= 4)
                    try
                    {
                        lock.wait();
                    }
                    catch(InterruptedException _ex) { }
            }
            // Resources load here only when sound was switched on; event 0 loads them later if it
            // is turned on in a menu.
            if(Sound.isEnabled())
                loadResources();
            synchronized(lock)
            {
                loadStage = 5;
                // If the splashes already ended, loadProgress is 7 and no wait happens. This
                // covers the notify that case 6 skips while loadStage is still below 5.
                while(loadProgress < 7)
                    try
                    {
                        lock.wait();
                    }
                    catch(InterruptedException _ex) { }
                showScreen(null);
                Assets.unloadGroup(11);
            }
            break;

        case 2: // '\002'
            active = false;
            // While loading (mode 1) only deferred is set; the loading code checks it before it
            // shows anything.
            if(gameMode == 1)
            {
                deferred = true;
                break;
            }
            deferred = false;
            // In a level the game is paused and resume goes through event 8; in menus the current
            // screen is kept so it can be shown again.
            if(gameMode == 3)
            {
                GameScreen.pause();
                savedScreen = null;
            } else
            {
                savedScreen = ScreenManager.current();
            }
            ScreenManager.show(null, false);
            Sound.pause();
            break;

        case 3: // '\003'
            active = true;
            if(pendingSound != -1)
            {
                Sound.playSound(pendingSound, -1);
                pendingSound = -1;
            }
            // A deferred pause is left to the loading code that is still running.
            if(deferred)
                break;
            if(gameMode == 3)
                ScreenManager.dispatch(8, this);
            else if(ScreenManager.current() == null)
            {
                showScreen(savedScreen);
                savedScreen = null;
            }
            break;

        case 4: // '\004'
            Sound.stop();
            break;
        }
    }

    /**
     * source gives the menu the event came from when it is a ListScreen or a MenuItem; otherwise
     * menuScreen stays null.
     */
    public final void handleEvent(int event, Object source)
    {
        ListScreen menuScreen = null;
        if(source instanceof ListScreen)
            menuScreen = (ListScreen)source;
        else
        if(source instanceof MenuItem)
            menuScreen = ((MenuItem)source).owner;
        switch(event)
        {
        case 19: // '\023'
        case 20: // '\024'
        case 15: // '\017'
        case 8: // '\b'
            // Leaving a level: its images and area groups are freed and collected before groups 20
            // and 23 are loaded again. Events 15 and 19 then show screen 44, event 20 shows screen
            // 43 and event 8 the main menu.
            gameMode = 1;
            ScreenManager.show(SplashScreen.createBlank(-1), true);
            Sound.stop();
            clearCaches();
            System.gc();
            loadAudio();
            if(event == 15 || event == 19)
                showScreen(ListScreen.loadScreen(44));
            else
            if(event == 20)
                showScreen(ListScreen.loadScreen(43));
            else
                showScreen(null);
            break;

        case 5: // '\005'
        // No break: after the sound choice is recorded this falls into event 6. splashStep is 0
        // if startup reached stage 4, else -1, so the sequence begins at step 1 or at step 0.
        case 4: // '\004'
            synchronized(lock)
            {
                // Event 4 turns sound on and event 5 turns it off; the notify wakes the
                // onLifecycle wait for loadProgress above 4.
                Sound.setEnabled(event == 4);
                loadProgress = 5;
                lock.notify();
                splashStep = loadStage != 4 ? -1 : 0;
            }

        case 6: // '\006'
            // Step 0 is a full-screen splash of image -1 with no event. Step 1 is a splash of
            // image 0 held for 3000, and step 2 a full-screen image 280 held for 6000. Steps 1 and
            // 2 carry event 6, the event handled here.
            if(splashStep < 2)
            {
                loadProgress = 6;
                splashStep++;
                int[] splashImages = {
                    -1, 0, 280
                };
                int[] splashColours = {
                    7605760, 7605760, 7605760
                };
                int splashDelays[] = {
                    0, 3000, 6000
                };
                SplashScreen splash;
                if(splashStep == 1)
                    splash = SplashScreen.create(splashImages[splashStep], splashColours[splashStep]);
                else
                    splash = SplashScreen.createFullScreen(splashImages[splashStep], splashColours[splashStep]);
                if(splashStep > 0)
                {
                    splash.event = 6;
                    splash.holding = true;
                    splash.setDelay(splashDelays[splashStep]);
                }
                ScreenManager.show(splash, true);
                break;
            }
            if(ScreenManager.current() instanceof SplashScreen)
                ((SplashScreen)ScreenManager.current()).event = -1;
            synchronized(lock)
            {
                // Marks the end of the splashes. The notify is sent only if onLifecycle has
                // reached stage 5; its wait loop handles the other order.
                loadProgress = 7;
                if(loadStage == 5)
                    lock.notify();
            }
            break;

        case 2: // '\002'
            // menuScreen is the list from buildMenu, so selected is the language row. A failed
            // write is ignored, and the choice then holds only for this run.
            languageRow = menuScreen.selected;
            try
            {
                ScreenManager.writeRecord(new byte[] {
                    (byte)languageRow
                }, "l");
            }
            catch(Exception _ex) { }
            // fall through to apply the chosen language

        case 3: // '\003'
            ScreenManager.show(SplashScreen.createBlank(-1), true);
            Assets.setLanguage(languageRow);
            Assets.unloadGroup(23);
            Assets.loadTable(23);
            // Reloads table 23 in the chosen language. After startup this returns to screen 38;
            // during startup loadProgress ends at 4 and screen 41 is shown.
            if(loadStage == 5)
            {
                ScreenManager.show(ListScreen.loadScreen(38), true);
                break;
            }
            synchronized(lock)
            {
                loadProgress = 3;
                loadProgress = 4;
                ScreenManager.show(ListScreen.loadScreen(41), true);
            }
            break;

        case 1: // '\001'
            ScreenManager.show(buildMenu(languageRow), true);
            break;

        case 0: // '\0'
            // Toggles sound and labels item 1 with text 24 when on or 25 when off, the same rule
            // updateMenu uses for screen 1.
            Sound.setEnabled(!Sound.isEnabled());
            if(menuScreen != null)
            {
                MenuItem menuItem = menuScreen.getItem(1);
                menuItem.setText(Assets.getText(!Sound.isEnabled() ? 25 : 24), menuItem.format.fontStyle);
            }
            // Turning sound on loads the resource groups behind a blank screen (only the first
            // time), plays sound 25 and shows the menu again.
            if(Sound.isEnabled())
            {
                ScreenManager.show(SplashScreen.createBlank(-1), true);
                loadResources();
                Sound.playSound(25, -1);
                ScreenManager.show(menuScreen, true);
            }
            break;

        case 7: // '\007'
            ScreenManager.refreshCurrent();
            break;

        case 12: // '\f'
        case 9: // '\t'
            // gameMode 1 first, so a pause during loading is deferred.
            gameMode = 1;
            int level;
            // Event 9 starts the level picked in the list from scratch; event 12 re-enters
            // GameScreen.currentLevel and resumes it if it is still loaded.
            if(event == 9)
            {
                loaded = false;
                level = menuScreen.selected;
            } else
            {
                level = GameScreen.currentLevel;
            }
            unloadAudioAndPrepare(level);
            enterLevel(level);
            break;

        case 14: // '\016'
            break;

        case 18: // '\022'
            if(GameScreen.musicId > -1)
                Sound.playSound(GameScreen.musicId, -1);
            break;

        case 11: // '\013'
            ScreenManager.show(SplashScreen.createBlank(-1), true);
            // Wipes and saves the progress record and drops the running level before showing
            // screen 38.
            resetSave();
            loaded = false;
            ScreenManager.show(ListScreen.loadScreen(38), true);
            break;

        case 13: // '\r'
            ScreenManager.show(SplashScreen.createBlank(-1), true);
            Assets.unloadGroup(24);
            String key = new String();
            // Loads 25 texts starting at id 99 into group 24 for screen 42.
            Assets.requestTexts(99, 25, key);
            Assets.loadTextGroup(24, key);
            ScreenManager.show(ListScreen.loadScreen(42), true);
            break;
        }
    }

    /**
     * Swaps each MenuItem for a SlidingItem with the same format, style, event, target and enabled
     * flag. Item i starts at -(screenWidth/2) - 100·i, so for a width of 240 item 0 starts at -120
     * and item 1 at -220.
     */
    public static void layoutMenuItems(ListScreen screen)
    {
        int itemCount = screen.itemCount();
        SlidingItem[] textItems = new SlidingItem[itemCount];
        for(int i = 0; i < itemCount; i++)
        {
            MenuItem menuItem = screen.getItem(i);
            textItems[i] = new SlidingItem(menuItem.format, screen, -(Screen.screenWidth >> 1) - i * 100);
            textItems[i].style = menuItem.style;
            textItems[i].event = menuItem.event;
            textItems[i].targetScreen = menuItem.targetScreen;
            textItems[i].enabled = menuItem.enabled;
            textItems[i].setValue(8, 0);
        }

        // Removes from the last index down, so the indices still to be removed stay valid.
        for(int i = itemCount - 1; i >= 0; i--)
            screen.removeItem(i);

        for(int i = 0; i < itemCount; i++)
            screen.addItem(textItems[i]);

    }

    /**
     * Adjusts a freshly loaded menu by its screenId, then converts its items with layoutMenuItems
     * and sets the selection.
     */
    public static void updateMenu(ListScreen screen, int screenId)
    {
        if(screenId == 0)
        {
            menuFontSize = screen.getStyleValue(5);
            // Without a level in progress the first item is removed.
            if(!loaded)
                screen.removeItem(0);
        }
        if(screenId == 1)
        {
            MenuItem menuItem = screen.getItem(1);
            menuItem.setText(Assets.getText(!Sound.isEnabled() ? 25 : 24), menuItem.format.fontStyle);
            // Item 0 stays disabled until a level has been unlocked.
            if(unlockedLevel == 0)
                screen.getItem(0).enabled = false;
        }
        if(screenId == 7)
        {
            // Level list: items past unlockedLevel, up to index 5, are disabled; unlocked ones
            // read name, score and target, e.g. "name  300/450".
            for(int i = unlockedLevel + 1; i < 6; i++)
                screen.getItem(i).enabled = false;

            for(int i = 0; i <= unlockedLevel; i++)
            {
                MenuItem menuItem = screen.getItem(i);
                menuItem.format = new TextFormat(new StringBuffer().append(Assets.getText(levelNameIds[i])).append("  ").append(levelScores[i]).append("/").append(targetScores[i]).toString(), menuItem.format.colorValue, menuItem.format.anchor, menuItem.format.fontStyle);
            }

            boolean completeAll = true;
            // If any of the first six levels is below its target, the second-to-last item is
            // disabled; otherwise it shows its name and score with no target.
            for(int i = 0; i < 6; i++)
                if(levelScores[i] < targetScores[i])
                {
                    screen.getItem(screen.itemCount() - 2).enabled = false;
                    completeAll = false;
                    break;
                }

            if(completeAll)
            {
                // This position also indexes levelNameIds and levelScores, so it must be below 7.
                // It is taken before the last item is removed.
                int itemPos = screen.itemCount() - 2;
                MenuItem menuItem = screen.getItem(itemPos);
                menuItem.format = new TextFormat(new StringBuffer().append(Assets.getText(levelNameIds[itemPos])).append("  ").append(levelScores[itemPos]).toString(), menuItem.format.colorValue, menuItem.format.anchor, menuItem.format.fontStyle);
            }
            // The last item is dropped in either case.
            screen.removeItem(screen.itemCount() - 1);
        }
        if(screenId == 2)
        {
            int totalScore = 0;
            // Item 0 shows the sum of the six level scores, item 1 shows slot 6, and item 2 is
            // removed.
            for(int i = 0; i < 6; i++)
                totalScore += levelScores[i];

            short bestLevelScore = levelScores[6];
            MenuItem menuItem = screen.getItem(0);
            menuItem.format = new TextFormat(new StringBuffer().append(Assets.getText(36)).append(" ").append(totalScore).toString(), menuItem.format.colorValue, menuItem.format.anchor, menuItem.format.fontStyle);
            menuItem = screen.getItem(1);
            menuItem.format = new TextFormat(new StringBuffer().append(Assets.getText(33)).append(" ").append(bestLevelScore).toString(), menuItem.format.colorValue, menuItem.format.anchor, menuItem.format.fontStyle);
            screen.removeItem(2);
        }
        if(screenId == 6)
        {
            // Replaces the first item with text 34 filled in with the version string.
            MenuItem versionItem = new MenuItem(Assets.formatText(34, new String[] {
                "1.13"
            }), -1, screen);
            screen.removeItem(0);
            screen.insertItem(versionItem, 0);
        }
        layoutMenuItems(screen);
        // The level list opens on the last chosen level; other screens start at the top.
        if(screenId == 7)
            screen.setSelected(selectedLevel);
        else
            screen.scrollToTop();
    }

    /**
     * Tiles sprite imageId row by row from the region's top-left corner. The clip is set to the
     * region, replacing the caller's clip until the end, so tiles that overhang the right or
     * bottom edge are cut. Example: width 100 and tile width 40 draw at x, x+40 and x+80.
     */
    public static void drawTiled(int x, int y, int regionW, int regionH, int imageId, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, regionW, regionH);
        int startX = x;
        int startY = y;
        int tileW = Assets.spriteMetric(imageId, 0);
        int tileH = Assets.spriteMetric(imageId, 1);
        while(true)
            if(startX < x + regionW)
            {
                Assets.drawSprite(startX, startY, imageId, g);
                startX += tileW;
            } else
            {
                // A new row starts only if it begins above the bottom edge. Height 80 with tile
                // height 40 gives rows at y and y+40; height 100 adds a third row at y+80.
                if(startY + tileH >= y + regionH)
                    break;
                startY += tileH;
                startX = x;
            }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void updateTimer()
    {
        // The clock runs only after both sides of the startup have finished.
        if(loadProgress >= 7 && loadStage >= 5)
        {
            long timeNow = System.currentTimeMillis();
            frameDelta = (int)(timeNow - lastTickTime);
            lastTickTime = timeNow;
            // At least 1, so the clock always moves, even when two calls fall in the same
            // millisecond.
            if(frameDelta < 1)
                frameDelta = 1;
            gameTime += frameDelta;
        }
    }

    /**
     * Draws sprites 276 and 277 on either side of an item; they swing in and out together.
     */
    public static void drawPointer(Graphics g, MenuItem menuItem, int itemX, int itemY, int itemHeight)
    {
            if(SlidingItem.pointerHidden)
                return;
            int phase = 0;
            int itemWidth = menuItem.format.cellWidth;

            Screen current = ScreenManager.current();
            // List screens centre the item on the screen and take their phase from gameTime. Game
            // screens centre it on x 120 and use GameScreen.levelTime. Any other screen keeps
            // itemX and phase 0.
            if(current instanceof ListScreen)
            {
                phase = gameTime;
                itemX = (Screen.screenWidth >> 1) - (itemWidth >> 1);
            } else
            if(current instanceof GameScreen)
            {
                phase = GameScreen.levelTime;
                itemX = 120 - (itemWidth >> 1) + 0;
            }

            // Entries of about ±360 divided by 80 give an offset from -4 to 4; with gameTime in
            // milliseconds, phase >> 1 runs through the table every 720 ms. An offset of 4 puts
            // the left sprite at itemX - 4 and the right one at itemX + itemWidth + 4, the closest
            // pair.
            int offset = sineTable[(phase >> 1) % 360] / 80;
            Assets.drawSprite(itemX + offset - 8, itemY + (itemHeight >> 1) - 1, 276, g);
            Assets.drawSprite(itemX + itemWidth - offset + 8, itemY + (itemHeight >> 1) - 1, 277, g);
    }

    private void loadResources()
    {
        // The flag is never reset, so the groups load at most once per instance.
        if(resourcesLoaded)
            return;
        resourcesLoaded = true;
        Assets.loadGroup(29);
        Assets.loadGroup(26);
        Assets.loadGroup(27);
        Assets.loadGroup(25);
        Assets.loadGroup(28);
        Assets.flushPending();
    }

    // Record layout: unlocked level byte followed by eight big-endian scores
    private static void loadSave()
    {
        try
        {
            readPos = 0;
            byte record[];
            // A missing or short record throws and is replaced by a fresh one through resetSave.
            unlockedLevel = (record = ScreenManager.readRecord("j"))[readPos++];
            // The level list opens on the highest unlocked level.
            selectedLevel = unlockedLevel;
            for(int i = 0; i <= 7; i++)
                levelScores[i] = readShort(record);
        }
        catch(Exception _ex)
        {
            resetSave();
        }
    }

    /**
     * Clears progress to level 0 with zero scores and slot 7 at -1, then writes the record at
     * once.
     */
    private static void resetSave()
    {
        unlockedLevel = 0;
        selectedLevel = 0;
        for(int i = 0; i < 7; i++)
            levelScores[i] = 0;

        levelScores[7] = -1;
        saveProgress();
    }

    private static int unsignedByte(byte b)
    {
        // Masks off sign extension: byte 0xC2 is -62 as a byte but yields 194.
        return b & 0xff;
    }

    private static short readShort(byte record[])
    {
        // Big-endian: bytes 0x01 and 0xC2 give 450; 0xFF 0xFF gives -1 after the cast.
        return (short)(unsignedByte(record[readPos++]) << 8 | unsignedByte(record[readPos++]));
    }

    private static void writeShort(byte record[], int value)
    {
        // Inverse of readShort; moves readPos on by two.
        record[readPos++] = (byte)(value >> 8 & 0xff);
        record[readPos++] = (byte)(value & 0xff);
    }

    public static void saveProgress()
    {
        // 17 bytes: unlockedLevel, then eight two-byte scores.
        byte record[] = new byte[17];
        readPos = 0;
        record[readPos++] = unlockedLevel;
        for(int i = 0; i < 8; i++)
            writeShort(record, levelScores[i]);

        try
        {
            // Write failures are dropped; progress then stays only in memory.
            ScreenManager.writeRecord(record, "j");
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Shows previous, or the main menu (screen 37) when it is null. Sound 25 plays now, or while
     * paused it is queued for the next resume; menu mode is set and deferred cleared.
     */
    private void showScreen(Screen previous)
    {
        if(active)
        {
            pendingSound = -1;
            Sound.playSound(25, -1);
        } else
        {
            pendingSound = 25;
        }
        if(previous == null)
            ScreenManager.show(ListScreen.loadScreen(37), true);
        else
            ScreenManager.show(previous, true);
        gameMode = 2;
        deferred = false;
    }

    private void enterLevel(int level)
    {
        if(!loaded)
        {
            // The first entry starts the level; later entries resume the existing GameScreen
            // state.
            GameScreen.startLevel(level);
            loaded = true;
        } else
        {
            GameScreen.resume();
        }
        // Event 18 goes to world only while the application is active.
        if(active)
            ScreenManager.dispatch(18, world);
        // A pause during loading was deferred, so event 8 is dispatched instead of showing the
        // level, and gameMode stays 1.
        if(deferred)
        {
            ScreenManager.dispatch(8, this);
            return;
        }
        ScreenManager.show(world, true);
        gameMode = 3;
    }

    private static void loadAudio()
    {
        Assets.loadGroup(20);
        Assets.loadGroup(23);
        Assets.flushPending();
    }

    private static void unloadAudio()
    {
        Assets.unloadGroup(20);
        Assets.unloadGroup(23);
    }

    private static void loadStrings(int level)
    {
        // Level data loads only for a fresh start. labelSecond takes text id 77 and labelThird id
        // 76.
        if(!loaded)
            GameScreen.loadLevelData(level);
        labelFirst = loadText(75, 24);
        labelSecond = loadText(77, 24);
        labelThird = loadText(76, 24);
        labelFourth = loadText(78, 24);
    }

    private static void loadLevelSprites(int level)
    {
        // Level 7 uses its own groups. Other levels load area groups here only when resuming, one
        // for each set bit of the current area's mask; e.g. mask 5 loads the groups at positions 0
        // and 2 of areaGroupIds.
        if(level == 7)
        {
            Assets.loadGroup(-2);
            Assets.loadGroup(12);
            Assets.loadGroup(-5);
        } else
        if(loaded)
            for(int i = 0; i < GameScreen.areaGroupIds.length; i++)
                if((GameScreen.areaMasks[GameScreen.currentArea] & 1 << i) != 0)
                    Assets.loadGroup(GameScreen.areaGroupIds[i]);

        Assets.flushPending();
    }

    private static void clearCaches()
    {
        // Drops both image references and every area group, so the caller's System.gc can reclaim
        // them.
        GameScreen.backBuffer = null;
        GameScreen.offscreenImage = null;
        for(int i = 0; i < GameScreen.areaGroupIds.length; i++)
            Assets.unloadGroup(GameScreen.areaGroupIds[i]);

    }

    private void unloadAudioAndPrepare(int level)
    {
        // Shows a blank screen, stops sound and frees groups 20 and 23 before collecting, then
        // loads the level. world is created once and reused.
        ScreenManager.show(SplashScreen.createBlank(-1), true);
        Sound.stop();
        unloadAudio();
        System.gc();
        if(world == null)
            world = new GameScreen();
        loadStrings(level);
        loadLevelSprites(level);
    }

    /**
     * Loads one text into slot stringSlot, copies it out and unloads the slot again, so only the
     * returned String remains.
     */
    public static String loadText(int stringId, int stringSlot)
    {
        String key = new String();
        Assets.requestTexts(stringId, 1, key);
        Assets.loadTextGroup(stringSlot, key);
        String text = Assets.getText(stringId);
        Assets.unloadGroup(stringSlot);
        return text;
    }

}
