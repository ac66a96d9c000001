/*
 * Runs the splash logo, the intro, the blinking "press any key" title and the title menu, then
 * starts the game for a new or loaded save and comes back to the menu when play ends. The
 * constructor reads handset settings from the "/text/set" resource and then calls initLayout. The
 * run method goes through splash, intro, showPressAnyKey and runMainMenu in that order on a single
 * thread. Key presses land in pendingKey through keyPressed and keyRepeated, and the getKeyStates
 * override maps them to common soft-key codes. The public static layout and colour fields are
 * shared with the rest of the game once initLayout has set them.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TitleScreen extends GameCanvas implements Runnable {

    /**
     * Row selected in the list on screen: 0 to 3 in the main menu and 0 or 1 in the load list;
     * moveCursor reads it to place the cursor.
     */
    private int menuIndex = 0;
    private Sprite background;
    private Sprite cursor;
    private Sprite pressAnyKey;
    /**
     * Flips on every moveCursor call so the cursor shifts one pixel left or right on alternate
     * frames.
     */
    private boolean cursorFlip;
    private boolean menuRunning = true;
    /**
     * Size of the design area the game draws in; 176 by 200 unless the settings resource gives
     * other values. Offsets are measured against this base size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 200;
    /**
     * Real canvas size after full-screen mode; clearLowerArea blacks out whatever lies below
     * screenHeight.
     */
    private static int canvasWidth;
    public static int canvasHeight;
    private boolean smallFont;
    private LayerManager layerManager;
    /**
     * Shift that centres the 176 by 200 layout in the design area, e.g. 32 for a width of 240; it
     * is negative when the area is smaller.
     */
    public static int offsetX;
    public static int offsetY;
    private Graphics graphics = this.getGraphics();
    public static int charWidth;
    public static int lineHeight;
    /**
     * Colour set shared with other screens, read from the settings resource in the order declared
     * here; defaults are black or white (16777215 is 0xFFFFFF).
     */
    public static int backColor = 0;
    public static int textColor = 16777215;
    public static int highlightColor = 0;
    public static int borderColor = 16777215;
    public static int shadowColor = 16777215;
    public static int selectColor = 16777215;
    public static int dimColor = 16777215;
    public static int accentColor = 16777215;
    public static int hintColor = 16777215;
    private Sprite splashLogo;
    /**
     * One int per design-area row (length screenHeight), handed to ActionEffect for the fade and
     * to InputHandler for play.
     */
    private int[] lineBuffer;
    private DebugFlags gameData;
    private RecordManager recordManager;
    /**
     * Counts splash frames; run resets it to zero when the splash ends.
     */
    private byte frameCounter;
    /**
     * True while the two-slot load list is shown in place of the main menu.
     */
    private boolean inSubMenu;
    /**
     * Selects the soft-key mapping in getKeyStates; only values 0 to 4 have a mapping, and any
     * other value passes keys straight to GameCanvas.
     */
    private byte keyLayout;
    /**
     * Last key code from keyPressed or keyRepeated; getKeyStates consumes it, so each press is
     * seen once.
     */
    private int pendingKey;

    public TitleScreen() {
        // Passing false keeps key events going to keyPressed, which the soft-key handling in
        // getKeyStates needs.
        super(false);
        setFullScreenMode(true);
        InputStream resourceStream = this.getClass().getResourceAsStream("/text/set");
        // When the resource is missing, the field defaults stay in force.
        if (resourceStream != null) {
            DataInputStream stream = new DataInputStream(resourceStream);

            try {
                // The reads must follow the byte layout of the resource exactly; if one fails, the
                // earlier values stay and the later ones keep their defaults.
                screenWidth = stream.readInt();
                screenHeight = stream.readInt();
                this.keyLayout = stream.readByte();
                DebugFlags.musicOn = stream.readBoolean();
                DebugFlags.sfxOn = stream.readBoolean();
                // The third flag is read only to move past it.
                stream.readBoolean();
                this.smallFont = stream.readBoolean();
                DebugFlags.headerText = stream.readUTF();
                DebugFlags.footerText = stream.readUTF();
                backColor = stream.readInt();
                textColor = stream.readInt();
                highlightColor = stream.readInt();
                borderColor = stream.readInt();
                shadowColor = stream.readInt();
                selectColor = stream.readInt();
                dimColor = stream.readInt();
                accentColor = stream.readInt();
                hintColor = stream.readInt();
                resourceStream.close();
                stream.close();
            } catch (IOException e) {
                System.err.println("read screen size error!!");
                e.printStackTrace();
            }
        }

        // RPGMIDlet.instance must already be set when the title screen is built; the canvas is
        // shown before initLayout measures it.
        Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
        initLayout();
    }

    private void initLayout() {
        // This runs after setFullScreenMode and setCurrent, so it reads the size of the canvas
        // being shown.
        // Full-screen mode may give the canvas a new off-screen buffer, so the graphics are taken
        // again once the canvas is shown.
        graphics = this.getGraphics();
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        Font font;
        if (smallFont) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }

        graphics.setFont(font);
        lineHeight = 17;
        // Character width uses a full-width glyph, so menu labels are centred for four of those
        // glyphs.
        charWidth = font.charWidth(GameStrings.fullWidthZero);
        // Example: screenWidth 240 and screenHeight 320 give offsetX 32 and offsetY 60.
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 200) / 2;
        lineBuffer = new int[screenHeight];
        // The RecordManager is created only once, so calling initLayout again after play does not
        // replace it.
        if (recordManager == null) {
            recordManager = new RecordManager(this, graphics);
        }
        // Each sprite gets a single frame the size of its whole image.
        background = createSprite("/images/system/title_background.png", 1, 1);
        background.setPosition((screenWidth - background.getWidth()) / 2, (screenHeight - background.getHeight()) / 2);
        cursor = createSprite("/images/system/title_cursor.png", 1, 1);
        pressAnyKey = createSprite("/images/system/title_pushanykey.png", 1, 1);
        pressAnyKey.setPosition((screenWidth - pressAnyKey.getWidth()) / 2, screenHeight - pressAnyKey.getHeight());
        pressAnyKey.setVisible(false);
        layerManager = new LayerManager();
        layerManager.setViewWindow(0, 0, screenWidth, screenHeight);
        // LayerManager paints lower indices on top, so pressAnyKey is drawn above the cursor; the
        // background stays outside the manager and is painted by hand first.
        layerManager.append(pressAnyKey);
        layerManager.append(cursor);
    }

    @Override
    public final void run() {
        // The logo survives a failed load only as null; any load error is swallowed here.
        if (splashLogo == null) {
            try {
                splashLogo = new Sprite(Image.createImage("/images/system/downjoy.png"));
                splashLogo.setPosition((screenWidth - splashLogo.getWidth()) / 2, (screenHeight - splashLogo.getHeight()) / 2);
            } catch (Exception e) {
            }
        }

        // show the splash logo for a few frames, then go to the title
        while (true) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 20);
            splashLogo.paint(graphics);
            flushGraphics();
            // The post-increment makes this true when the counter was 11, which is the twelfth
            // frame, so the logo shows for about eleven 180 ms sleeps (around two seconds).
            if (frameCounter++ > 10) {
                splashLogo = null;
                frameCounter = 0;
                (new IntroScreen(this, graphics)).show();
                // Intro music is stopped before the title music starts in showPressAnyKey.
                Level.stopMusic(false, 0);
                showPressAnyKey();
                // runMainMenu loops until the game exits, so run returns only when the thread has
                // nothing more to do.
                runMainMenu();
                return;
            }

            sleep(180);
        }
    }

    private void showPressAnyKey() {
        fadeInTitle();
        // Waits until all keys are up so a key still held from the intro does not skip the title.
        waitForRelease(this);
        Level.playMusic("/sound/", "system_title.mid", -1);
        pressAnyKey.setVisible(true);
        cursor.setVisible(false);
        int blinkTimer = 0;

        // Any key at all leaves the loop, because the override returns either a mapped soft-key
        // code or the GameCanvas bitmask.
        while (getKeyStates() == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            background.paint(graphics);
            layerManager.paint(graphics, 0, 0);
            // With 200 ms frames the timer hits 1000 on every fifth frame: the prompt is hidden
            // for that one frame and shown for the other four.
            blinkTimer += 200;
            if (blinkTimer >= 1000) {
                pressAnyKey.setVisible(false);
                blinkTimer = 0;
            } else {
                pressAnyKey.setVisible(true);
            }

            clearLowerArea(graphics);
            flushGraphics();
            sleep(200);
        }

    }

    private void runMainMenu() {
        // The key that left the press-any-key screen must be released first, or it would also act
        // on the menu.
        waitForRelease(this);
        pressAnyKey.setVisible(false);
        cursor.setVisible(true);
        this.moveCursor();

        while (menuRunning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            background.paint(graphics);
            // Every label is drawn in orange, then the selected one is drawn again in red on top
            // of it.
            if (inSubMenu) {
                graphics.setColor(185, 100, 10);

                for (byte item = 0; item < GameStrings.loadProgressLabels.length; ++item) {
                    // Anchor 20 is TOP|LEFT; labels start at y = 118 + offsetY and are spaced
                    // lineHeight (17) apart, while the cursor sits 3 px lower, at 121.
                    graphics.drawString(GameStrings.loadProgressLabels[item], background.getX() + (background.getWidth() - (charWidth << 2)) / 2, 118 + offsetY + lineHeight * item, 20);
                }

                graphics.setColor(255, 0, 0);
                graphics.drawString(GameStrings.loadProgressLabels[menuIndex], background.getX() + (background.getWidth() - (charWidth << 2)) / 2, 118 + offsetY + lineHeight * menuIndex, 20);
            } else {
                graphics.setColor(185, 100, 10);

                for (byte item = 0; item < GameStrings.mainMenuItems.length; ++item) {
                    graphics.drawString(GameStrings.mainMenuItems[item], background.getX() + (background.getWidth() - (charWidth << 2)) / 2, 118 + offsetY + lineHeight * item, 20);
                }

                graphics.setColor(255, 0, 0);
                graphics.drawString(GameStrings.mainMenuItems[menuIndex], background.getX() + (background.getWidth() - (charWidth << 2)) / 2, 118 + offsetY + lineHeight * menuIndex, 20);
            }

            layerManager.paint(graphics, 0, 0);
            clearLowerArea(graphics);
            flushGraphics();
            if (inSubMenu) {
                int keyStates = getKeyStates();
                // Exact equality means pressing two keys at once matches no branch and does
                // nothing.
                if (keyStates == UP_PRESSED) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        // The load list has two entries, so the index wraps between 0 and 1.
                        menuIndex = 1;
                    }
                } else if (keyStates == DOWN_PRESSED) {
                    menuIndex++;
                    if (menuIndex > 1) {
                        menuIndex = 0;
                    }
                } else if (keyStates == FIRE_PRESSED) {
                    int slot = menuIndex;
                    initGameData();
                    RecordManager manager = new RecordManager(this, graphics);
                    // Loading goes ahead only when the chosen slot passes checkSlot; otherwise a
                    // message is shown until a key is pressed.
                    if (manager.checkSlot(true, slot)) {
                        // The title sprites are freed before the saved game is loaded.
                        releaseResources();
                        Level.stopMusic(false, 0);
                        // The slot gets one store handle, and a second handle is opened only to
                        // read records and is closed again at closeStore.
                        manager.setSlot(manager.openStore(slot));
                        RecordStore store = manager.openStore(slot);
                        // Fixed layout of a save: record 8 holds the player, 9 the switches, 10
                        // the variables, and 11 onward the map flags.
                        loadPlayerRecord(store, 8);
                        loadFlagsRecord(store, 9);
                        loadStatsRecord(store, 10);
                        loadMapFlagRecords(store, 11);
                        RecordManager.closeStore(store);
                        // The handler takes the same canvas, graphics, cursor and lineBuffer, so
                        // initLayout must run after play to rebuild the freed title sprites.
                        InputHandler handler = new InputHandler(this, graphics, cursor, lineBuffer, gameData);
                        ActionEffect.fadeOut(5);
                        System.gc();
                        handler.play();
                        // The static handler is cleared once play returns, so showText, which
                        // reads it, works only during play.
                        InputHandler.instance = null;
                        initLayout();
                        Level.stopMusic(false, 0);
                        Level.playMusic("/sound/", "system_title.mid", -1);
                        fadeInTitle();
                    } else {
                        waitForRelease(this);

                        while (getKeyStates() == 0) {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(GameStrings.noSaveFileMessage(), 0, screenHeight / 2, 0);
                            flushGraphics();
                        }
                    }

                    inSubMenu = false;
                    // Drops any key pressed during play or during the message so it does not act
                    // on the menu.
                    pendingKey = 0;
                } else if (keyStates == -7 || keyStates == 42) {
                    inSubMenu = false;
                }

                moveCursor();
            } else {
                int keyStates = getKeyStates();
                if (keyStates == UP_PRESSED) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = GameStrings.mainMenuItems.length - 1;
                    }
                } else if (keyStates == DOWN_PRESSED) {
                    menuIndex++;
                    if (menuIndex > GameStrings.mainMenuItems.length - 1) {
                        menuIndex = 0;
                    }
                } else if (keyStates == FIRE_PRESSED || keyStates == -6) {
                    switch (menuIndex) {
                        case 0: {
                            // A new game starts from fresh state; the loop below only writes
                            // records that are missing and leaves existing saves untouched.
                            initGameData();
                            RecordManager manager = new RecordManager(this, graphics);
                            if (gameData.playerName == null) {
                                gameData.playerName = "";
                            }
                            // A default save built from the fresh game data; it fills any missing
                            // slot.
                            byte[] saveBytes = (new SaveData(gameData.playerName, gameData.gold, gameData.mapId, gameData.mapX,
                                    gameData.mapY, gameData.facing, gameData.slot, "")).toBytes();
                            // make sure every record needed for a new game exists
                            if (!manager.checkHeader(false)) {
                                manager.writeHeader(true, false);
                            }

                            // Writes only the slots that checkSlot reports missing, so existing
                            // save files are kept.
                            for (byte slotIndex = 0; slotIndex < manager.slots.length; ++slotIndex) {
                                if (!manager.checkSlot(false, slotIndex)) {
                                    manager.writeSlot(gameData, saveBytes, true, false, slotIndex);
                                }
                            }

                            if (!RecordManager.validate(manager.store)) {
                                manager.applyGameData(gameData);
                                manager.saveGameData(gameData);
                            }

                            if (!manager.checkFlags(false)) {
                                manager.writeFlags(manager.saveFlags(), true);
                            }

                            // Every record is checked again after writing; if any is still absent
                            // the game shows an out-of-memory notice and quits instead of
                            // starting.
                            if (!(manager.checkHeader(false) && manager.checkSlot(false, 0) && manager.checkSlot(false, 1) && manager.checkAll() && manager.checkFlags(false))) {
                                String[] lines = GameStrings.notEnoughMemoryMessage();
                                waitForRelease(this);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(16777215);

                                for (int line = 0; line < lines.length; ++line) {
                                    graphics.drawString(lines[line], offsetX, offsetY + 30 + lineHeight * line, 0);
                                }

                                flushGraphics();
                                // Only an exact FIRE press dismisses the notice.
                                waitForKey(this, FIRE_PRESSED);
                                waitForRelease(this);
                                exitGame();
                            }

                            releaseResources();
                            Level.stopMusic(false, 0);
                            InputHandler handler = new InputHandler(this, graphics, cursor, lineBuffer, gameData);
                            System.gc();
                            handler.play();
                            InputHandler.instance = null;
                            initLayout();
                            Level.stopMusic(false, 0);
                            Level.playMusic("/sound/", "system_title.mid", -1);
                            fadeInTitle();
                            pendingKey = 0;
                            break;
                        }
                        case 1:
                            // Opening the load list resets the selection so it starts on the first
                            // slot.
                            inSubMenu = true;
                            menuIndex = 0;
                            break;
                        case 2: {
                            new AudioConfig(cursor, this, graphics).show();
                            break;
                        }
                        case 3:
                            exitGame();
                            break;
                        default:
                            break;
                    }
                }

                moveCursor();
            }

            sleep(200);
        }

    }

    private void moveCursor() {
        // The x puts the cursor just left of the labels, which are centred for four characters;
        // the y follows menuIndex using the same 17-pixel step as the labels.
        this.cursor.setPosition(this.background.getX() + (this.background.getWidth() - (charWidth << 2)) / 2 - this.cursor.getWidth(), 121 + offsetY + lineHeight * this.menuIndex);
        // Called once per frame, so the cursor moves between x - 1 and x + 1 and wiggles 2 px.
        if (this.cursorFlip) {
            this.cursorFlip = false;
            this.cursor.move(1, 0);
        } else {
            this.cursorFlip = true;
            this.cursor.move(-1, 0);
        }

    }

    private static void exitGame() {
        Level.stopMusic(false, 0);
        RPGMIDlet midlet = RPGMIDlet.instance;
        // destroyApp(true) runs the MIDlet's cleanup before notifyDestroyed tells the platform the
        // MIDlet has ended.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void openUrl(String url) {
        try {
            // Null or empty input falls back to a fixed address.
            if (url == null || url.equals("")) {
                url = "http://games.example/";
            }

            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, so the game exits in that case; errors such as an unsupported URL are only
            // printed.
            if (RPGMIDlet.instance.platformRequest(url)) {
                exitGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called before both a new game and a load, so a load fills fresh objects rather than state
     * left over from the last session.
     */
    private void initGameData() {
        ScriptEvent.skipEvents = false;
        RPGMIDlet.instance.inventory = new Inventory();
        this.gameData = new DebugFlags();
        RPGMIDlet.instance.party = new SceneStack();
        // The party starts as members 1 through 5, pushed in that order.
        RPGMIDlet.instance.party.push(1);
        RPGMIDlet.instance.party.push(2);
        RPGMIDlet.instance.party.push(3);
        RPGMIDlet.instance.party.push(4);
        RPGMIDlet.instance.party.push(5);
    }

    /**
     * The title sprites are dropped to free memory for play; initLayout must run again before
     * anything draws the title.
     */
    private void releaseResources() {
        this.layerManager = null;
        this.background = null;
        this.pressAnyKey = null;
        System.gc();
    }

    private void fadeInTitle() {
        // Resets the row buffer so the fade starts from the same state every time.
        ActionEffect.clear(this.lineBuffer, 0);
        this.background.setPosition((screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2);

        // The number of ActionEffect.draw passes falls from five on the first frame to one on the
        // last, five frames of 200 ms each.
        for (int step = 0; step < 5; ++step) {
            clearLowerArea(this.graphics);
            this.background.paint(this.graphics);

            for (int pass = step; pass < 5; ++pass) {
                ActionEffect.draw(this.graphics, this.lineBuffer);
            }

            this.flushGraphics();
            sleep(200);
        }

        this.background.setPosition((screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2);
    }

    private void loadPlayerRecord(RecordStore store, int recordId) {
        // If parsing stops early, the fields read so far are kept and the rest keep SaveData's
        // defaults; they are still copied into the game data below.
        SaveData saveData = new SaveData();

        try {
            byte[] record = store.getRecord(recordId);

            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(byteStream);
                // The field order must match the order the save writes them in.
                saveData.name = stream.readUTF();
                saveData.gold = stream.readInt();
                saveData.mapId = stream.readByte();
                saveData.mapX = stream.readByte();
                saveData.mapY = stream.readByte();
                saveData.facing = stream.readByte();
                saveData.slot = stream.readByte();
                saveData.mapName = stream.readUTF();
                stream.close();
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.gameData.playerName = saveData.name;
            this.gameData.mapY = saveData.mapY;
            this.gameData.gold = saveData.gold;
            this.gameData.mapId = saveData.mapId;
            this.gameData.mapX = saveData.mapX;
            this.gameData.facing = saveData.facing;
            this.gameData.slot = saveData.slot;
            Level.mapName = saveData.mapName;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    private void loadFlagsRecord(RecordStore store, int recordId) {
        try {
            byte[] record = store.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(byteStream);

            // A stored 0 turns a switch on; any other byte leaves it as it was. A short record
            // stops at the first missing byte.
            for (int index = 0; index < this.gameData.switches.length; ++index) {
                if (stream.readByte() == 0) {
                    this.gameData.switches[index] = true;
                }
            }

            stream.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadStatsRecord(RecordStore store, int recordId) {
        try {
            byte[] record = store.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(byteStream);

            // Four bytes per variable; e.g. 50 variables need a 200-byte record.
            for (int index = 0; index < this.gameData.variables.length; ++index) {
                this.gameData.variables[index] = stream.readInt();
            }

            stream.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadMapFlagRecords(RecordStore store, int recordId) {
        int loaded = 0;

        try {
            for (int index = 0; index < this.gameData.mapIds.length; ++index) {
                byte[] data = this.gameData.mapFlags(this.gameData.mapIds[index]);
                if (data != null) {
                    // Map flag records are packed from 11 upward with no gaps. Record 11 + k belongs
                    // to the k-th map whose mapFlags is non-null, so the save order must walk
                    // mapIds the same way.
                    byte[] record = store.getRecord(loaded + recordId);

                    // Copies one byte at a time into the array that mapFlags returns; if a record
                    // is shorter than that array the exception ends the whole load, and later maps
                    // are skipped.
                    for (int pos = 0; pos < data.length; ++pos) {
                        data[pos] = record[pos];
                    }

                    ++loaded;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Blacks out the strip between the design area and the canvas bottom, e.g. 20 px when the
     * canvas is 220 tall and screenHeight is 200; the height is zero or negative when the canvas
     * is not taller, and then nothing is filled.
     */
    public static void clearLowerArea(Graphics g) {
        g.setColor(0);
        g.fillRect(0, screenHeight, canvasWidth, canvasHeight - screenHeight);
    }

    /**
     * Returns null when the image cannot be read, after printing the path.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("\u66f4\ue5fc\u74dc\ue657" + path + "\u5cbf\u7c87");
            return null;
        }
    }

    private static Sprite createSprite(String path, int columns, int rows) {
        Image image = loadImage(path);
        return new Sprite(image, image.getWidth(), image.getHeight());
    }

    /**
     * Busy-waits with no sleep; on a TitleScreen the first call also consumes any pending key
     * through the override.
     */
    public static void waitForRelease(GameCanvas canvas) {
        while (canvas.getKeyStates() != 0) {
        }

    }

    public static void waitForKey(GameCanvas canvas, int keyState) {
        waitForRelease(canvas);

        // Polls every 100 ms until the key state equals keyState exactly, so combined presses do
        // not count.
        while (canvas.getKeyStates() != keyState) {
            sleep(100);
        }

    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires InputHandler.instance to be set, so it can be used only during play.
     */
    public static void showText(String text) {
        Graphics g = InputHandler.instance.graphics;
        // Wraps at a fixed number of characters per line, e.g. (176 - 8) / 12 = 14 characters when
        // charWidth is 12; text is cut at that count, not at word breaks.
        int columns = (screenWidth - 8) / charWidth;
        waitForRelease(InputHandler.instance.canvas);
        while (InputHandler.instance.canvas.getKeyStates() == 0) {
            fillScreen(g, 0);
            g.setColor(textColor);
            // The final line takes whatever is left, using Math.min so drawSubstring never reads
            // past the end of the text.
            for (int start = 0, line = 0; start < text.length(); start += columns, line++) {
                g.drawSubstring(text, start, Math.min(columns, text.length() - start), offsetX + 4, offsetY + 4 + lineHeight * line, 0);
            }
            InputHandler.instance.canvas.flushGraphics();
            sleep(100);
        }
        // Waits for release again so the key that closed the text does not also act on the screen
        // underneath.
        waitForRelease(InputHandler.instance.canvas);
    }

    /**
     * Covers only the design area; the strip below it is left for clearLowerArea.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // maps the last pressed soft key code to a common code for the configured handset layout
    public final int getKeyStates() {
        // The pending code is cleared before it is mapped, so a press is reported once even if it
        // matches no layout.
        int key = this.pendingKey;
        this.pendingKey = 0;
        if (keyLayout == 0) {
            switch (key) {
                case -7:
                    return -7;
                case -6:
                    return -6;
                case 35:
                    return 35;
                case 42:
                    return 42;
                default:
                    break;
            }
        } else if (keyLayout == 1) {
            switch (key) {
                case -22:
                    return -7;
                case -21:
                    return -6;
                case 35:
                    return 35;
                case 42:
                    return 42;
                default:
                    break;
            }
        } else if (keyLayout == 2) {
            switch (key) {
                case -22:
                    return -7;
                case -21:
                    return -6;
                case 35:
                    return 35;
                case 42:
                    return 42;
                default:
                    break;
            }
        } else if (keyLayout == 3) {
            // Layout 3 swaps the two soft keys.
            switch (key) {
                case -7:
                    return -6;
                case -6:
                    return -7;
                case 35:
                    return 35;
                case 42:
                    return 42;
                default:
                    break;
            }
        } else if (keyLayout == 4) {
            switch (key) {
                case -11:
                    return -7;
                case -10:
                    return -6;
                case 35:
                    return 35;
                case 42:
                    return 42;
                default:
                    break;
            }
        }
        // Any code with no mapping is dropped, and the normal GameCanvas bitmask of game keys is
        // returned in its place.
        return super.getKeyStates();
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Only the latest press is kept; a second press before the next poll replaces the first.
        this.pendingKey = keyCode;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        // Auto-repeat feeds the same slot, so a held key keeps stepping through the menu once per
        // frame.
        this.pendingKey = keyCode;
    }
}
