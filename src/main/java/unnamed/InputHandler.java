/*
 * Holds the running game and drives its main loop. The constructor publishes the instance, loads
 * the system images, reads the starting map from the stream in input, places the hero from the
 * saved state, builds the tile layers and shows each object's first page. play then repeats
 * frames: read keys, move or update the hero, run the map objects' events, draw and flush, then
 * hold the frame rate. render draws through a Graphics translated so the hero is centred by
 * camera, and loadImage caches images by path.
 */
package unnamed;

import current.RPGMIDlet;
import current.SceneEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/* The game in play: the map, the hero, the events of each frame and the picture of the map. */
public final class InputHandler {
    static InputHandler instance;

    GameCanvas canvas;
    Graphics graphics;
    Sprite cursor;
    int[] lineBuffer;
    DebugFlags state;
    RecordManager recordManager;
    Hero player;
    Level level;
    DataInputStream input;
    /**
     * Only successful loads are stored, so a missing path is tried again on every call.
     */
    Hashtable cache = new Hashtable();
    int boxHeight = 64;
    Sprite frameImage;
    Image arrowImage;
    boolean autoText;
    boolean menuEnabled = true;
    boolean saveEnabled = true;
    /**
     * Cleared at the start of each runEvents pass; once set, the pass stops.
     */
    boolean mapChanged;
    boolean running;
    /**
     * Frame counter advanced by play and runFrame; render uses it to pace the weather animation.
     */
    int tick;
    Sprite picture;
    Image panorama;
    Image tintLayer;
    Sprite effectSprite;
    Image effectImage;
    int effectFrame;
    boolean effectActive;
    ScreenShake shake;
    Image tileImage;
    byte[] tileData;
    TiledLayer lowerLayer;
    TiledLayer upperLayer;
    int[] animatedTiles;
    Image[] objectImages;
    Image mapBuffer;

    InputHandler(GameCanvas canvas, Graphics graphics, Sprite cursor, int[] lineBuffer, DebugFlags state) {
        // Set first, because the Level constructor below reads instance.input and instance.state.
        instance = this;
        this.canvas = canvas;
        this.graphics = graphics;
        this.cursor = cursor;
        this.lineBuffer = lineBuffer;
        this.state = state;
        ActionEffect.canvas = canvas;
        ActionEffect.graphics = graphics;
        recordManager = new RecordManager(canvas, graphics);
        recordManager.applyGameData(state);
        RPGMIDlet.instance.inventory.money = state.gold;
        Image frame = loadImage("/images/system/frame.png");
        // Cut into a 3 by 3 grid of frames.
        frameImage = new Sprite(frame, frame.getWidth() / 3, frame.getHeight() / 3);
        arrowImage = loadImage("/images/system/text_arrow.png");
        // A fully transparent 3 by 4 image, since every ARGB value is zero and alpha is processed.
        GridSprite.blankImage = Image.createRGBImage(new int[12], 3, 4, true);
        // Level reads its data from this stream, so it is opened before the Level is built, then
        // closed and dropped once the hero is placed.
        input = openMap(state.mapId);
        Level first = new Level(state.mapId);
        // The first active party member supplies the hero's sprite sheet.
        SceneEntry leader = (SceneEntry) RPGMIDlet.instance.party.active.elementAt(0);
        player = new Hero(first, leader.imagePath);
        level = first;
        // The hero takes the map's player layer before addObject puts it in that layer's draw
        // list.
        player.layer = level.playerLayer;
        level.addObject(player);
        player.placeAt(state.mapX, state.mapY);
        player.markTile(state.mapX, state.mapY);
        player.setFrameGroup(state.facing);
        player.setFrame(player.facing);
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        initMap();
        level.startMusic();
        startMap();
    }

    /* Runs the game until it is left. */
    final void play() {
        running = true;
        while (running) {
            long frameStart = System.currentTimeMillis();
            int keyStates = canvas.getKeyStates();
            tick++;
            player.actionKey = false;
            if (keyStates < 0 || keyStates == 35 || keyStates == 42) {
                // soft keys, '#' and '*' are no directions
                if (keyStates == 42 && menuEnabled) {
                    ActionData.openMenu();
                }
                player.update();
            } else if (player.movingUp || player.movingDown || player.movingLeft || player.movingRight) {
                player.update();
            } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                player.moveUp();
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                player.moveDown();
            } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                player.moveLeft();
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                player.moveRight();
            } else {
                // FIRE is read only when the hero stands still and no direction is pressed;
                // actionKey is cleared at each frame start, so it lasts one frame.
                player.actionKey = (keyStates & GameCanvas.FIRE_PRESSED) != 0;
                player.update();
            }
            runEvents();
            // runEvents may end play, and the frame is then not drawn.
            if (running) {
                render();
                canvas.flushGraphics();
            }
            MessageBox.limitFrameRate(frameStart);
        }
    }

    /* Each object's pages from last to first until one holds; an object with none shows nothing. */
    private void runEvents() {
        mapChanged = false;
        // The level is read once, so the loop keeps walking the map the pass began on.
        Level current = level;
        for (int i = 0; i < current.objects.length && running && !mapChanged; i++) {
            MapObject object = current.objects[i];
            int page = object.events.size() - 1;
            // Pages are tried from the last down, and the first whose tryExecute(true) returns
            // true ends the search, so later pages take priority.
            while (page >= 0 && !((ScriptEvent) object.events.elementAt(page)).tryExecute(true) && !mapChanged) {
                page--;
            }
            // When no page holds, the object is marked -1 and given an empty sprite, once only,
            // because the state check skips it after that.
            if (page < 0 && object.activeState != -1) {
                object.activeState = -1;
                object.sprite.loadSprite("", 3, 4);
            }
        }
    }

    /* One frame in which the sprites move and nothing is triggered. */
    final void runFrame() {
        long frameStart = System.currentTimeMillis();
        tick++;
        for (int i = 0; i < level.objects.length; i++) {
            // Hidden objects and objects without an image are not updated.
            if (level.objects[i].activeState != -1 && level.objects[i].sprite.imageName != null) {
                level.objects[i].sprite.update();
            }
        }
        player.update();
        render();
        canvas.flushGraphics();
        MessageBox.limitFrameRate(frameStart);
    }

    final DataInputStream openMap(int mapId) {
        InputStream stream = getClass().getResourceAsStream("/map/" + mapId);
        // Null when the map has no resource.
        return stream == null ? null : new DataInputStream(stream);
    }

    /* The tile layers of the level from its tileset of 20x20 tiles. */
    final void initMap() {
        tileImage = loadImage("/images/tile/" + level.tileset);
        lowerLayer = new TiledLayer(level.width, level.height, tileImage, 20, 20);
        upperLayer = new TiledLayer(level.width, level.height, tileImage, 20, 20);
        for (int y = 0; y < level.height; y++) {
            for (int x = 0; x < level.width; x++) {
                // Tile arrays are row-major, one byte per cell at y * width + x.
                lowerLayer.setCell(x, y, level.lowerTiles[y * level.width + x]);
                upperLayer.setCell(x, y, level.upperTiles[y * level.width + x]);
            }
        }
    }

    /* Shows each object's page and draws the first frame. */
    final void startMap() {
        for (int i = 0; i < level.objects.length; i++) {
            MapObject object = level.objects[i];
            for (int page = object.events.size() - 1; page >= 0; page--) {
                // The same last-to-first search as runEvents, but through tryExecute(false).
                if (((ScriptEvent) object.events.elementAt(page)).tryExecute(false)) {
                    break;
                }
            }
        }
        render();
        canvas.flushGraphics();
    }

    /* The map around the hero: panorama, lower tiles, layers 1 and 2, upper tiles, layer 3, then picture, tint and weather. */
    final void render() {
        if (shake != null) {
            // The shake is applied before anything is drawn.
            shake.applyShake(graphics);
        }
        TitleScreen.fillScreen(graphics, 0);
        if (panorama != null) {
            graphics.drawImage(panorama, TitleScreen.offsetX, TitleScreen.offsetY, 0);
        }
        // The view is 176 by 200 pixels and tiles are 20 pixels. camera turns the hero's centre
        // into the view's edge, and subtracting that from the screen offset places the map's
        // origin.
        int mapX = TitleScreen.offsetX - camera(player.getX() + player.getWidth() / 2, level.width * 20, 176);
        int mapY = TitleScreen.offsetY - camera(player.getY() + player.getHeight() / 2, level.height * 20, 200);
        graphics.translate(mapX, mapY);
        lowerLayer.paint(graphics);
        paintAll(level.layer1Objects);
        paintAll(level.layer2Objects);
        upperLayer.paint(graphics);
        paintAll(level.layer3Objects);
        graphics.translate(-mapX, -mapY);
        if (picture != null) {
            picture.paint(graphics);
        }
        if (tintLayer != null) {
            graphics.drawImage(tintLayer, TitleScreen.offsetX, TitleScreen.offsetY, 0);
        }
        if (effectActive) {
            // Moves one animation frame every three ticks and wraps at the sequence length.
            effectFrame = tick / 3 % effectSprite.getFrameSequenceLength();
            effectSprite.setFrame(effectFrame);
            // The effect sprite is tiled across the whole 176 by 200 view.
            for (int y = 0; y < 200; y += effectSprite.getHeight()) {
                for (int x = 0; x < 176; x += effectSprite.getWidth()) {
                    effectSprite.setPosition(TitleScreen.offsetX + x, TitleScreen.offsetY + y);
                    effectSprite.paint(graphics);
                }
            }
        }
        TitleScreen.clearLowerArea(graphics);
        // Without a shake, any translation left on graphics is reset to zero; with one, it is left
        // as it is.
        if (shake == null) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
    }

    /* The left or top edge of the view that keeps the centre in the middle and inside the map. */
    private static int camera(int centre, int mapSize, int viewSize) {
        if (mapSize <= viewSize) {
            // A map no larger than the view gives a negative edge that centres it: a map 120 wide
            // in a view of 176 gives -28, so the map is drawn 28 pixels in.
            return (mapSize - viewSize) / 2;
        }
        // Otherwise the edge is clamped to 0 through mapSize - viewSize. Example: map 400, view
        // 176 and centre 390 give min(302, 224) = 224.
        return Math.max(0, Math.min(centre - viewSize / 2, mapSize - viewSize));
    }

    private void paintAll(Vector sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).paint(graphics);
        }
    }

    final Image loadImage(String path) {
        Image image = (Image) cache.get(path);
        if (image == null) {
            image = TitleScreen.loadImage(path);
            if (image != null) {
                cache.put(path, image);
            }
        }
        return image;
    }

    /* Writes the game as it stands into the slot. */
    final void saveGame(int slot) {
        state.gold = RPGMIDlet.instance.inventory.money;
        // The level id and grid position are narrowed to bytes for the save.
        state.mapId = (byte) level.id;
        state.mapX = player.gridX;
        state.mapY = player.gridY;
        state.facing = player.facing;
        state.slot = (byte) slot;
        byte[] saveBytes = new SaveData(state.playerName, state.gold, state.mapId, state.mapX, state.mapY, state.facing, state.slot, level.name).toBytes();
        recordManager.writeSlot(state, saveBytes, true, true, slot);
    }

    /* Ends play: back to the title, or out of the MIDlet. */
    final void exit(boolean leaveMidlet) {
        running = false;
        // Stops the loop and event scripts, and stops the music without a fade.
        ScriptEvent.skipEvents = true;
        Level.stopMusic(false, 0);
        if (leaveMidlet) {
            // MIDP does not call destroyApp on notifyDestroyed, so it is called here first.
            RPGMIDlet.instance.destroyApp(true);
            RPGMIDlet.instance.notifyDestroyed();
        }
    }

    final void gameOver() {
        Level.stopMusic(false, 0);
        // Shows the all-dead message, then returns to the title instead of leaving the MIDlet.
        ActionData.showMessage(null, new String[] {GameStrings.allDeadText()});
        exit(false);
    }
}
