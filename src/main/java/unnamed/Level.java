/*
 * Builds one map from InputHandler.instance.input, which must be open at the map's data. It reads
 * header strings, the size, the two tile arrays, the blocked cells, then each object with its
 * position, layer and pages of move route and actions. The static part keeps one MIDI music
 * player: playMusic, stopMusic and pauseMusic each close the current player first, so only one
 * tune plays at a time. A separate sound player is closed by stopSound.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/* One map, read from InputHandler.instance.input, and the music that plays on it. */
public final class Level {
    /**
     * Names the last tune requested; pauseMusic keeps it, and stopMusic clears it.
     */
    static String musicName = "";
    static String mapName = "";
    static Player soundPlayer;
    static Class resourceClass;
    private static Player musicPlayer;

    int id;
    String name;
    String tileset;
    String music;
    byte width, height, playerLayer, startZone;
    byte[] lowerTiles, upperTiles;
    /**
     * blocked holds height rows of width bytes; occupied starts all zero.
     */
    byte[][] blocked, occupied;
    byte[] objectFlags;
    Vector layer1Objects = new Vector();
    Vector layer2Objects = new Vector();
    Vector layer3Objects = new Vector();
    MapObject[] objects;

    Level(int mapId) {
        id = mapId;
        DataInputStream in = InputHandler.instance.input;
        try {
            name = in.readUTF();
            tileset = in.readUTF();
            music = in.readUTF();
            width = in.readByte();
            height = in.readByte();
            playerLayer = in.readByte();
            startZone = in.readByte();
            lowerTiles = new byte[width * height];
            in.readFully(lowerTiles);
            upperTiles = new byte[width * height];
            in.readFully(upperTiles);
            blocked = new byte[height][width];
            for (int y = 0; y < height; y++) {
                // Each row of blocked is read as width bytes in turn.
                in.readFully(blocked[y]);
            }
            occupied = new byte[height][width];
            mapName = name;
            // Shared with DebugFlags, so changes persist with the game state; null for maps
            // missing from its list.
            objectFlags = InputHandler.instance.state.mapFlags(mapId);
            objects = new MapObject[in.readByte()];
            for (int i = 0; i < objects.length; i++) {
                MapObject object = new MapObject();
                object.index = i;
                object.sprite = new GridSprite(this);
                // Java evaluates arguments left to right, so the first byte read is placeAt's
                // first argument.
                object.sprite.placeAt(in.readByte(), in.readByte());
                object.sprite.layer = in.readByte();
                // The layer is read before addObject so the sprite lands in the right draw list.
                addObject(object.sprite);
                // Each page has a step count, three bytes per route Command, then its action list.
                for (int page = in.readByte(); page > 0; page--) {
                    Vector route = new Vector();
                    for (int step = in.readByte(); step > 0; step--) {
                        route.addElement(new Command(in.readByte(), in.readByte(), in.readByte()));
                    }
                    ScriptEvent event = new ScriptEvent(object, route);
                    event.actions = ActionEffect.readActions(in);
                    object.events.addElement(event);
                }
                objects[i] = object;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* Puts the sprite in the draw list of its layer, 1 to 3. */
    final void addObject(GridSprite sprite) {
        // Any other layer value puts the sprite in no list, so render never paints it.
        switch (sprite.layer) {
            case 1: layer1Objects.addElement(sprite); break;
            case 2: layer2Objects.addElement(sprite); break;
            case 3: layer3Objects.addElement(sprite); break;
        }
    }

    final void startMusic() {
        // A loop count of -1 makes the player repeat the tune without end.
        playMusic("/sound/", music, -1);
    }

    /* The page shown by that object of the current map. */
    static ScriptEvent eventAt(int index) {
        MapObject object = InputHandler.instance.level.objects[index];
        // activeState is used as the page index.
        return (ScriptEvent) object.events.elementAt(object.activeState);
    }

    static Class loadClass(String name) {
        try {
            // An empty name gives Level.class; a missing class becomes NoClassDefFoundError, an
            // Error that callers need not declare.
            return name.equals("") ? Level.class : Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* Plays the tune, remembered as musicName, while music is on. A missing tune or synthesizer is reported and skipped. */
    static void playMusic(String directory, String name, int loops) {
        stopPlayer();
        musicName = name;
        // musicName is recorded before the check, so it names the requested tune even when nothing
        // plays.
        if (!DebugFlags.musicOn || name.equals("")) {
            return;
        }
        try {
            InputStream stream = Level.class.getResourceAsStream(directory + name);
            if (stream == null) {
                // A missing resource is turned into an IOException so the catch handles it like
                // any other failure.
                throw new IOException(directory + name);
            }
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            // The player is realized before its loops and volume control are used, and prefetched
            // before it starts.
            musicPlayer.realize();
            musicPlayer.setLoopCount(loops);
            musicPlayer.prefetch();
            setVolume(AudioConfig.volume());
            musicPlayer.start();
        } catch (Exception e) {
            System.out.println("music " + name + ": " + e);
            musicPlayer = null;
        }
    }

    static void setVolume(int volume) {
        if (musicPlayer != null) {
            VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    /* Stops the tune, lowering its volume over millis first when fade is set; nothing plays again after a battle. */
    static void stopMusic(boolean fade, int millis) {
        if (fade && musicPlayer != null) {
            // Lowers the volume by 10 per step, sleeping millis / 10 each time. Example: volume
            // 100 and millis 1000 give ten steps from 100 down to 10, 100 ms apart.
            for (int volume = AudioConfig.volume(); volume > 0; volume -= 10) {
                setVolume(volume);
                TitleScreen.sleep(millis / 10);
            }
        }
        stopPlayer();
        musicName = "";
    }

    /* Stops the tune but keeps musicName, so playMusic can bring it back. */
    static void pauseMusic() {
        // musicName is left as it is.
        stopPlayer();
    }

    static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
        }
    }

    private static void stopPlayer() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }
}
