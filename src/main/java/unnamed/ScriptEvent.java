/*
 * Holds one conditional page of a map object's behaviour, read from the map data stream, and runs
 * that page's list of action effects. tryExecute tests switches, an object flag bit and a variable
 * against the shared state in InputHandler.instance. When the page becomes the active one it
 * restyles the host sprite, and it fires the action list according to the trigger type, the
 * player's position and the action key. onTrigger covers the triggers that need no player input.
 * runActions dispatches on ActionEffect.type and blocks in its own drawing and key-polling loops
 * until each effect is done; while the static skipEvents flag is set, it passes over the actions
 * it is given.
 */
package unnamed;

import current.RPGMIDlet;
import current.SceneEntry;
import current.SceneStack;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * each instance is tied to one host MapObject; the host's activeState stores the stateIndex of the
 * event whose look was last applied to the host sprite, which lets tryExecute skip reapplying it
 * on later calls.
 */
public final class ScriptEvent {

    /**
     * the list run by the trigger checks in tryExecute and onTrigger; it starts empty and is
     * separate from the vector passed to the first constructor, which is stored in script instead.
     */
    Vector actions = new Vector();
    /**
     * image name loaded onto the host sprite; with an empty name tryExecute still loads it and
     * sets the frame, but skips copying the movement and display settings.
     */
    private String name = "";
    private byte frame = 0;
    private byte speed;
    /**
     * pauseTicks and mode keep these defaults of 4 when the stream carries no extended block.
     */
    private byte pauseTicks = 4;
    private byte mode = 4;
    /**
     * -1 matches no case in tryExecute or onTrigger, so an event left at the default runs no
     * actions through them; 0 runs from onTrigger, 1 when the player stands on the host's tile, 2
     * on the action key while facing the host from the next tile, 3 on each exact check or from
     * onTrigger while its switch is on, 4 on the action key while on the host's tile.
     */
    private byte triggerType = -1;
    /**
     * lowest value the variable at variableIndex must hold for the page to apply, compared with
     * >=.
     */
    private short variableValue;
    /**
     * index into state.switches for the first condition; a negative index turns the check off.
     */
    private short switchIndex;
    /**
     * movement script handed to the host sprite when this page becomes active.
     */
    private Vector script;
    private boolean loopFlag;
    private boolean forceMove;
    private boolean visibleFlag;
    private boolean animateWalk;
    private boolean stopFlag;
    private boolean animating;
    /**
     * 0 keeps the sprite on its layer; any other value is the layer it is moved to.
     */
    private byte layerChange;
    private boolean busy;
    /**
     * secondSwitchIndex indexes state.switches and thirdSwitchIndex state.globalSwitches; like the
     * other conditions, a negative value turns the check off.
     */
    private short secondSwitchIndex;
    private short variableIndex;
    /**
     * 0 to 3 picks one of the four low bits of the host's entry in level.objectFlags; any other
     * non-negative value fails the check.
     */
    private byte bitIndex;
    private short thirdSwitchIndex;
    private MapObject host;
    /**
     * compared with host.activeState to tell whether this page's look is already applied.
     */
    private byte stateIndex;
    /**
     * shared by all events; while true, runActions passes over each action without running it.
     */
    public static boolean skipEvents = false;
    /**
     * set after this event performs a map transfer; it stops tryExecute from updating the host
     * sprite afterwards.
     */
    private boolean executed = false;

    /**
     * reads the page from InputHandler.instance.input in a fixed order, so any change here must
     * match the stream layout field for field; the extended block is read only when the leading
     * boolean is true. A read failure is printed and leaves the remaining fields at their
     * defaults.
     */
    public ScriptEvent(MapObject host, Vector actions) {
        try {
            this.host = host;
            this.script = actions;
            boolean hasExtended = InputHandler.instance.input.readBoolean();
            this.triggerType = InputHandler.instance.input.readByte();
            this.switchIndex = InputHandler.instance.input.readShort();
            this.secondSwitchIndex = InputHandler.instance.input.readShort();
            this.variableIndex = InputHandler.instance.input.readShort();
            this.variableValue = InputHandler.instance.input.readShort();
            this.bitIndex = InputHandler.instance.input.readByte();
            this.thirdSwitchIndex = InputHandler.instance.input.readShort();
            // stateIndex is the number of events the host already holds, which is this event's
            // index if it is appended to host.events next.
            this.stateIndex = (byte)host.events.size();
            if (hasExtended) {
                this.pauseTicks = InputHandler.instance.input.readByte();
                this.mode = InputHandler.instance.input.readByte();
                this.speed = InputHandler.instance.input.readByte();
                this.loopFlag = InputHandler.instance.input.readBoolean();
                this.forceMove = InputHandler.instance.input.readBoolean();
                this.name = InputHandler.instance.input.readUTF();
                this.frame = InputHandler.instance.input.readByte();
                this.visibleFlag = InputHandler.instance.input.readBoolean();
                this.animateWalk = InputHandler.instance.input.readBoolean();
                this.stopFlag = InputHandler.instance.input.readBoolean();
                this.animating = InputHandler.instance.input.readBoolean();
                this.layerChange = InputHandler.instance.input.readByte();
                this.busy = InputHandler.instance.input.readBoolean();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * builds a bare event with no host, script or extended data; onTrigger uses only the two
     * values set here, and runActions checks host for null before using the sprite. The other
     * fields keep their field defaults, so bitIndex and the second and third indices are 0 rather
     * than negative.
     */
    public ScriptEvent(byte triggerType, short switchIndex) {
        this.triggerType = triggerType;
        this.switchIndex = switchIndex;
    }

    /**
     * the conditions are ANDed in order: switch, object flag bit, second switch, variable at least
     * variableValue, global switch. Each one is skipped when its index is negative, and the method
     * returns whether all held. Example: switch 4 on, bitIndex 1 with flags 0b0010, variable 7
     * holding 5 against variableValue 3 and the other indices -1 give true. On success the page
     * becomes active, and with checkExact the trigger type decides whether its actions run.
     */
    public final boolean tryExecute(boolean checkExact) {
        boolean flag1 = true;
        if (this.switchIndex >= 0) {
            flag1 = InputHandler.instance.state.switches[this.switchIndex];
        }
        if (flag1 && this.bitIndex >= 0) {
            boolean bitSet;
            if (this.bitIndex == -1) {
                bitSet = true;
            } else {
                // flags are kept per map object and indexed by host.index; the masks 1, 2, 4 and 8
                // test bits 0 to 3.
                byte flags = InputHandler.instance.level.objectFlags[this.host.index];
                switch (this.bitIndex) {
                    case 0:
                        bitSet = (flags & 1) != 0;
                        break;
                    case 1:
                        bitSet = (flags & 2) != 0;
                        break;
                    case 2:
                        bitSet = (flags & 4) != 0;
                        break;
                    case 3:
                        bitSet = (flags & 8) != 0;
                        break;
                    default:
                        bitSet = false;
                        break;
                }
            }
            flag1 &= bitSet;
        }
        if (flag1 && this.secondSwitchIndex >= 0) {
            flag1 &= InputHandler.instance.state.switches[this.secondSwitchIndex];
        }
        if (flag1 && this.variableIndex >= 0) {
            flag1 &= InputHandler.instance.state.variables[this.variableIndex] >= this.variableValue;
        }
        if (flag1 && this.thirdSwitchIndex >= 0) {
            flag1 &= InputHandler.instance.state.globalSwitches[this.thirdSwitchIndex];
        }
        if (flag1) {
            // the sprite is restyled only when the active page changes, so repeated calls for the
            // same page neither reload the image nor reset the sprite's settings.
            if (this.host.activeState != this.stateIndex) {
                this.host.sprite.imageName = this.name;
                // loadSprite runs with the arguments 3 and 4 even when the name is empty.
                this.host.sprite.loadSprite(this.host.sprite.imageName, 3, 4);
                if (!this.name.equals("")) {
                    this.host.sprite.script = this.script;
                    this.host.sprite.setPauseTicks(this.pauseTicks);
                    this.host.sprite.loopScript = this.loopFlag;
                    this.host.sprite.forceMove = this.forceMove;
                    this.host.sprite.mode = this.mode;
                    this.host.sprite.speed = this.speed;
                    this.host.sprite.script = this.script;
                    this.host.sprite.setVisible(this.visibleFlag);
                    this.host.sprite.animateWalk = this.animateWalk;
                    this.host.sprite.stopped = this.stopFlag;
                    this.host.sprite.animating = this.animating;
                    this.host.sprite.busy = this.busy;
                    // a layer move removes the sprite from the list of its current layer (1, 2 or
                    // 3) before changing layer and re-adding it through addObject, so it does not
                    // end up in two lists; a sprite on any other layer value is left where it is.
                    if (this.layerChange != 0) {
                        switch (this.host.sprite.layer) {
                            case 1: {
                                this.host.sprite.level.layer1Objects.removeElement(this.host.sprite);
                                this.host.sprite.layer = this.layerChange;
                                this.host.sprite.level.addObject(this.host.sprite);
                                break;
                            }
                            case 3: {
                                this.host.sprite.level.layer3Objects.removeElement(this.host.sprite);
                                this.host.sprite.layer = this.layerChange;
                                this.host.sprite.level.addObject(this.host.sprite);
                                break;
                            }
                            case 2: {
                                this.host.sprite.level.layer2Objects.removeElement(this.host.sprite);
                                this.host.sprite.layer = this.layerChange;
                                this.host.sprite.level.addObject(this.host.sprite);
                            }
                        }
                    }
                    // a stopped host gives up its cell in level.occupied, which is indexed
                    // [gridY][gridX].
                    if (this.stopFlag) {
                        this.host.sprite.level.occupied[this.host.sprite.gridY][this.host.sprite.gridX] = 0;
                    }
                }
                // the frame and frame group are set even when the name is empty.
                this.host.sprite.setFrame(this.frame);
                this.host.sprite.setFrameGroup(this.frame);
            }
            // recorded on every passing call, so the restyle above happens once per change of
            // page.
            this.host.activeState = this.stateIndex;
            if (checkExact) {
                switch (this.triggerType) {
                    case 2: {
                        // type 2 compares the player's facing code with where the host must stand:
                        // 0 needs the host one row below (gridY + 1), 3 one row above, 6 one
                        // column left and 9 one column right. The stand frame is shown on any
                        // action press while this page is active, before the position test.
                        if (InputHandler.instance.player.actionKey) {
                            InputHandler.instance.player.showStandFrame();
                            switch (InputHandler.instance.player.facing) {
                                case 0: {
                                    if (InputHandler.instance.player.gridY + 1 != this.host.sprite.gridY || InputHandler.instance.player.gridX != this.host.sprite.gridX) break;
                                    this.runActions(this.actions);
                                    break;
                                }
                                case 6: {
                                    if (InputHandler.instance.player.gridX - 1 != this.host.sprite.gridX || InputHandler.instance.player.gridY != this.host.sprite.gridY) break;
                                    this.runActions(this.actions);
                                    break;
                                }
                                case 9: {
                                    if (InputHandler.instance.player.gridX + 1 != this.host.sprite.gridX || InputHandler.instance.player.gridY != this.host.sprite.gridY) break;
                                    this.runActions(this.actions);
                                    break;
                                }
                                case 3: {
                                    if (InputHandler.instance.player.gridY - 1 != this.host.sprite.gridY || InputHandler.instance.player.gridX != this.host.sprite.gridX) break;
                                    this.runActions(this.actions);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // type 1 waits until the player has finished stepping (stepRemaining 0)
                        // and stands on the host's own tile.
                        if (InputHandler.instance.player.stepRemaining != 0 || InputHandler.instance.player.gridX != this.host.sprite.gridX || InputHandler.instance.player.gridY != this.host.sprite.gridY) break;
                        InputHandler.instance.player.showStandFrame();
                        this.runActions(this.actions);
                        break;
                    }
                    // type 3 runs the actions on each exact check while the conditions hold, with
                    // no position test.
                    case 3: {
                        InputHandler.instance.player.showStandFrame();
                        this.runActions(this.actions);
                        break;
                    }
                    // type 4 needs the action key while the player is on the host's tile.
                    case 4: {
                        if (!InputHandler.instance.player.actionKey || InputHandler.instance.player.gridX != this.host.sprite.gridX || InputHandler.instance.player.gridY != this.host.sprite.gridY) break;
                        InputHandler.instance.player.showStandFrame();
                        this.runActions(this.actions);
                    }
                }
            }
            // once this event has done a map transfer, executed stays true and the host sprite is
            // no longer updated here; nothing in this class clears it.
            if (this.host.sprite.imageName != null && !this.executed) {
                this.host.sprite.update();
            }
        }
        return flag1;
    }

    /**
     * runs the actions for the triggers that need no player input: type 0 every time, type 3 only
     * while switchIndex is valid and that switch is on. It skips tryExecute's other conditions and
     * leaves the host sprite alone, so it works with the bare constructor. Case 45 of runActions
     * reaches other events through this method.
     */
    public final void onTrigger() {
        switch (this.triggerType) {
            case 0: {
                this.runActions(this.actions);
                break;
            }
            case 3: {
                if (this.switchIndex < 0 || !InputHandler.instance.state.switches[this.switchIndex]) break;
                this.runActions(this.actions);
            }
        }
    }

    /**
     * performs each ActionEffect of list in order, dispatching on its type and casting it to the
     * matching subclass. Most cases block until their screen, sound or input work is done. Battle
     * outcomes call back into this method on the same instance. A null list does nothing. After
     * the loop, including after break actionLoop, the host sprite is turned back to the direction
     * saved here.
     */
    public final void runActions(Vector list) {
        if (list == null) {
            return;
        }
        // -1 stands for no host sprite and turns off the facing restore after the loop.
        byte facing = -1;
        if (this.host != null && this.host.sprite != null) {
            facing = this.host.sprite.facing;
        }
        actionLoop:
        for (int index = 0; index < list.size(); index++) {
            ActionEffect actionEffect = (ActionEffect)list.elementAt(index);
            // the loop continues rather than breaks, so the remaining actions are passed over one
            // by one and the facing restore still runs.
            if (ScriptEvent.skipEvents) {
                continue;
            }
            actionSwitch:
            switch (actionEffect.type) {
                // map transfer. Each field holding the current map's level, layers, images and
                // effects is nulled and System.gc is requested before the new map is opened, so
                // the old map's data can be collected before the new one loads.
                case 0: {
                    ActionPlayer actionPlayer = (ActionPlayer)actionEffect;
                    int mapId = actionPlayer.mapId;
                    byte targetX = actionPlayer.targetX;
                    byte targetY = actionPlayer.targetY;
                    byte facingAfter = actionPlayer.facing;
                    boolean changeMusic = actionPlayer.changeMusic;
                    boolean fade = actionPlayer.fade;
                    boolean showMapName = actionPlayer.showMapName;
                    if (fade) {
                        ActionEffect.fadeOut(5);
                        TitleScreen.fillScreen(InputHandler.instance.graphics, 0);
                        InputHandler.instance.canvas.flushGraphics();
                    }
                    if (changeMusic) {
                        Level.stopMusic(false, 0);
                    }
                    InputHandler handler = InputHandler.instance;
                    handler.level = null;
                    handler.tintLayer = null;
                    handler.picture = null;
                    handler.panorama = null;
                    handler.effectSprite = null;
                    handler.effectImage = null;
                    handler.effectActive = false;
                    handler.cache.clear();
                    handler.tick = 0;
                    InputHandler.instance.tileImage = null;
                    InputHandler.instance.tileData = null;
                    InputHandler.instance.lowerLayer = null;
                    InputHandler.instance.upperLayer = null;
                    InputHandler.instance.animatedTiles = null;
                    InputHandler.instance.objectImages = null;
                    InputHandler.instance.mapBuffer = null;
                    System.gc();
                    // the new map's stream stays in InputHandler.instance.input while the Level is
                    // built and the player placed; readers of that field, such as this class's
                    // first constructor, need it open, and it is closed and nulled only
                    // afterwards.
                    InputHandler.instance.input = InputHandler.instance.openMap(mapId);
                    InputHandler.instance.level = new Level(mapId);
                    InputHandler.instance.player.level = InputHandler.instance.level;
                    InputHandler.instance.player.layer = InputHandler.instance.level.playerLayer;
                    // the player is attached to the new level on that level's playerLayer before
                    // being reset and placed.
                    InputHandler.instance.player.level.addObject(InputHandler.instance.player);
                    InputHandler.instance.player.reset();
                    // the object flag bits for the new map come from state.mapFlags(mapId).
                    InputHandler.instance.level.objectFlags = InputHandler.instance.state.mapFlags(mapId);
                    InputHandler.instance.player.placeAt(targetX, targetY);
                    InputHandler.instance.player.markTile(targetX, targetY);
                    // facingAfter uses its own codes, 0 up, 1 down, 2 left and 3 right, unlike the
                    // 0, 3, 6 and 9 read from sprite facing elsewhere in this method; a negative
                    // value keeps the player's direction.
                    if (facingAfter >= 0) {
                        switch (facingAfter) {
                            case 0: {
                                InputHandler.instance.player.faceUp();
                                break;
                            }
                            case 1: {
                                InputHandler.instance.player.faceDown();
                                break;
                            }
                            case 2: {
                                InputHandler.instance.player.faceLeft();
                                break;
                            }
                            case 3: {
                                InputHandler.instance.player.faceRight();
                            }
                        }
                    }
                    try {
                        InputHandler.instance.input.close();
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                    }
                    InputHandler.instance.input = null;
                    InputHandler.instance.initMap();
                    if (changeMusic) {
                        InputHandler.instance.level.startMusic();
                    }
                    // inventory caches are cleared after the new map is set up.
                    RPGMIDlet.instance.inventory.itemCache.clear();
                    RPGMIDlet.instance.inventory.equipmentCache.clear();
                    if (showMapName) {
                        InputHandler nameHandler = InputHandler.instance;
                        String mapName = InputHandler.instance.level.name;
                        // type the map name out one character at a time
                        for (byte i2 = 0; i2 < mapName.length(); ++i2) {
                            TitleScreen.fillScreen(nameHandler.graphics, 0);
                            nameHandler.graphics.setColor(255, 255, 255);
                            // drawSubstring shows the first i2 + 1 characters, so each pass adds
                            // one; a five-letter name takes five frames with sleep(100) between
                            // them.
                            nameHandler.graphics.drawSubstring(mapName, 0, i2 + 1, TitleScreen.offsetX + 20, TitleScreen.offsetY + 50, 20);
                            nameHandler.canvas.flushGraphics();
                            TitleScreen.sleep(100);
                        }
                        boolean waiting = true;
                        // the key state is read and dropped once before waiting, so a press made
                        // while the name was typed does not end the wait at once; the loop then
                        // polls without sleeping.
                        nameHandler.canvas.getKeyStates();
                        while (waiting) {
                            if (nameHandler.canvas.getKeyStates() != 0) {
                                waiting = false;
                            }
                        }
                    }
                    System.gc();
                    InputHandler.instance.startMap();
                    if (fade) {
                        ActionEffect.fadeIn(5);
                    }
                    // mapChanged and executed mark the transfer, and break actionLoop skips the
                    // rest of this list; the facing restore after the loop still runs.
                    InputHandler.instance.mapChanged = true;
                    this.executed = true;
                    break actionLoop;
                }
                // the plugin receives this event, so it can use its host and actions.
                case 19: {
                    ActionPlugin actionPlugin = (ActionPlugin)actionEffect;
                    actionPlugin.run(this);
                    break;
                }
                // when the page was triggered by talking (type 2), the host turns toward the
                // player: player facing 0 turns it up, 3 down, 9 left and 6 right, the reverse of
                // the adjacency test in tryExecute.
                case 1: {
                    if (this.host != null && this.host.sprite != null && this.triggerType == 2) {
                        switch (InputHandler.instance.player.facing) {
                            case 0: {
                                this.host.sprite.faceUp();
                                break;
                            }
                            case 3: {
                                this.host.sprite.faceDown();
                                break;
                            }
                            case 9: {
                                this.host.sprite.faceLeft();
                                break;
                            }
                            case 6: {
                                this.host.sprite.faceRight();
                            }
                        }
                    }
                    MessageBox messageBox = (MessageBox)actionEffect;
                    // elapsed starting at 10000 and lastTime at 0 let the first character appear
                    // without a wait.
                    long lastTime = 0L;
                    int elapsed = 10000;
                    int pageStart = 0;
                    // the line count is what fits in boxHeight minus 10, capped at three;
                    // boxHeight 58 with lineHeight 16 gives 48 / 16 = 3, and boxHeight 40 gives 30
                    // / 16 = 1.
                    messageBox.maxLineCount = (InputHandler.instance.boxHeight - 10) / TitleScreen.lineHeight;
                    if (messageBox.maxLineCount > 3) {
                        messageBox.maxLineCount = 3;
                    }
                    int imageWidth = 0;
                    int imageHeight = 0;
                    // styles other than 0 load a frame image from /images/ plus secondaryText, and
                    // a second image when hasSecondaryImage is set, mirrored horizontally when
                    // iconOnRight; the frame image's size drives the layout below. With style 0
                    // both sizes stay 0.
                    if (messageBox.styleType != 0) {
                        ActionEffect.pathBuffer.delete(0, ActionEffect.pathBuffer.length());
                        ActionEffect.pathBuffer.append("/images/");
                        ActionEffect.pathBuffer.append(messageBox.secondaryText);
                        messageBox.frameImage = InputHandler.instance.loadImage(ActionEffect.pathBuffer.toString());
                        if (messageBox.iconOnRight) {
                            messageBox.frameImage = Image.createImage(messageBox.frameImage, 0, 0, messageBox.frameImage.getWidth(), messageBox.frameImage.getHeight(), Sprite.TRANS_MIRROR);
                        }
                        if (messageBox.hasSecondaryImage) {
                            ActionEffect.pathBuffer.delete(0, ActionEffect.pathBuffer.length());
                            ActionEffect.pathBuffer.append("/images/");
                            ActionEffect.pathBuffer.append(messageBox.secondaryImageName);
                            messageBox.secondaryImage = InputHandler.instance.loadImage(ActionEffect.pathBuffer.toString());
                            if (messageBox.iconOnRight) {
                                messageBox.secondaryImage = Image.createImage(messageBox.secondaryImage, 0, 0, messageBox.secondaryImage.getWidth(), messageBox.secondaryImage.getHeight(), Sprite.TRANS_MIRROR);
                            }
                        }
                        imageWidth = messageBox.frameImage.getWidth();
                        imageHeight = messageBox.frameImage.getHeight();
                    }
                    if (messageBox.pauseAfter) {
                        // replace each #n# with the value of variable n and shift the color ranges to match
                        StringBuffer stringBuffer = new StringBuffer("");
                        // copyStart and copyEnd bound the literal text still to copy, and
                        // closeIndex -1 starts the search at index 0. Each token needs a closing #
                        // with a decimal variable index between; a text without # is copied whole.
                        int copyStart = 0;
                        int copyEnd = messageBox.text.length() - 1;
                        int closeIndex = -1;
                        int shift = 0;
                        while (true) {
                            int openIndex = messageBox.text.indexOf('#', closeIndex + 1);
                            if (openIndex == -1) {
                                stringBuffer.append(messageBox.text.substring(copyStart, copyEnd + 1));
                                messageBox.caption = stringBuffer.toString();
                                break;
                            }
                            int beforeIndex;
                            // a token at index 0 has no text before it to copy.
                            if (openIndex == 0) {
                                beforeIndex = 0;
                            } else {
                                beforeIndex = openIndex - 1;
                            }
                            closeIndex = messageBox.text.indexOf('#', openIndex + 1);
                            if (openIndex != 0) {
                                stringBuffer.append(messageBox.text.substring(copyStart, beforeIndex + 1));
                            }
                            int variable = Integer.parseInt(messageBox.text.substring(openIndex + 1, closeIndex));
                            String value = String.valueOf(InputHandler.instance.state.variables[variable]);
                            stringBuffer.append(value);
                            copyStart = closeIndex + 1;
                            copyEnd = messageBox.text.length() - 1;
                            // removed is how far the caption shrinks: the token length closeIndex
                            // - openIndex + 1 minus the value's length. In "Gold: #2# coins" with
                            // variable 2 holding 7, the token at 6 to 8 gives 8 - 5 - 1 = 2;
                            // replacing "#1#" with 1234 gives -1, so later ranges move right.
                            int removed = closeIndex - (openIndex - 1) - value.length();
                            // each colorRanges row holds a start at [1] and an end at [2];
                            // openIndex - shift maps the token's place in the original text to the
                            // already shortened caption. A range holding the token loses removed
                            // characters at its end, a range starting after it moves left by
                            // removed, and ranges ending at or before it stay put.
                            for (int range = 0; range < messageBox.colorRanges.length; ++range) {
                                if (openIndex - shift >= messageBox.colorRanges[range][1] && openIndex - shift < messageBox.colorRanges[range][2]) {
                                    messageBox.colorRanges[range][2] = messageBox.colorRanges[range][2] - removed;
                                } else if (openIndex - shift < messageBox.colorRanges[range][2]) {
                                    messageBox.colorRanges[range][1] = messageBox.colorRanges[range][1] - removed;
                                    messageBox.colorRanges[range][2] = messageBox.colorRanges[range][2] - removed;
                                }
                            }
                            shift += removed;
                        }
                    } else {
                        // without substitution the caption is the text as is and colorRanges are
                        // left unchanged.
                        messageBox.caption = messageBox.text;
                    }
                    // columns is how many characters fit on a line and textX centres that block in
                    // the space beside the image. With screenWidth 176 and charWidth 12, style 0
                    // gives columns (176 - 8) / 12 = 14 and textX (176 - 168) / 2 = 4; style 1
                    // with a 40-pixel image gives 128 / 12 = 10 columns and textX 40 + (136 - 120)
                    // / 2 = 48.
                    int charWidth = TitleScreen.charWidth;
                    int columns = 0;
                    int textX = 5;
                    if (messageBox.styleType == 1) {
                        columns = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
                        textX = imageWidth + (TitleScreen.screenWidth - imageWidth - columns * charWidth) / 2;
                    } else if (messageBox.styleType == 3 && !messageBox.hasExtra) {
                        // style 3 without hasExtra: extraValue 0 reserves the image width and
                        // centres like style 1, 1 uses the full width, 2 reserves the width; for 1
                        // and 2 textX keeps its initial 5. Style 3 with hasExtra takes the
                        // full-width branch below.
                        switch (messageBox.extraValue) {
                            case 0: {
                                columns = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
                                textX = imageWidth + (TitleScreen.screenWidth - imageWidth - columns * charWidth) / 2;
                                break;
                            }
                            case 1: {
                                columns = (TitleScreen.screenWidth - 8) / charWidth;
                                break;
                            }
                            case 2: {
                                columns = (TitleScreen.screenWidth - imageWidth - 8) / charWidth;
                            }
                        }
                    } else {
                        columns = (TitleScreen.screenWidth - 8) / charWidth;
                        textX = (TitleScreen.screenWidth - columns * charWidth) / 2;
                    }
                    // messageBox.offsetX sets decorY, the box's top edge: 0 at the top, 1 centred
                    // and 2 at the bottom of the screen; other values leave decorY as it was.
                    switch (messageBox.offsetX) {
                        case 0: {
                            messageBox.decorY = 0;
                            break;
                        }
                        case 1: {
                            messageBox.decorY = (TitleScreen.screenHeight - InputHandler.instance.boxHeight) / 2;
                            break;
                        }
                        case 2: {
                            messageBox.decorY = TitleScreen.screenHeight - InputHandler.instance.boxHeight;
                        }
                    }
                    // the three line positions lie 5 pixels below the box top and one lineHeight
                    // apart.
                    messageBox.firstLineY = 0 * TitleScreen.lineHeight + 5 + messageBox.decorY;
                    messageBox.secondLineY = 1 * TitleScreen.lineHeight + 5 + messageBox.decorY;
                    messageBox.thirdLineY = 2 * TitleScreen.lineHeight + 5 + messageBox.decorY;
                    messageBox.firstLineColumns = columns;
                    messageBox.secondLineColumns = columns;
                    // the third line gets one column fewer than the first two, which the page-skip
                    // count below allows for.
                    messageBox.thirdLineColumns = columns - 1;
                    // places the image at boxX, boxY and picks a text row textY by outlineWidth.
                    // Style 1 sits inside the box with textY on line one, two or three; style 2
                    // sits above the box (boxY = decorY - imageHeight) and style 3 inside its
                    // lower edge, both with textY at the top, middle or bottom of the image.
                    // extraValue puts the image left, centred or right.
                    switch (messageBox.styleType) {
                        case 1: {
                            messageBox.boxX = 4;
                            messageBox.boxY = messageBox.decorY + 3;
                            switch (messageBox.outlineWidth) {
                                case 0: {
                                    messageBox.textY = messageBox.firstLineY;
                                    break;
                                }
                                case 1: {
                                    messageBox.textY = messageBox.secondLineY;
                                    break;
                                }
                                case 2: {
                                    messageBox.textY = messageBox.thirdLineY;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (messageBox.extraValue) {
                                case 0: {
                                    messageBox.boxX = 0;
                                    break;
                                }
                                case 1: {
                                    messageBox.boxX = (TitleScreen.screenWidth - imageWidth) / 2;
                                    break;
                                }
                                case 2: {
                                    messageBox.boxX = TitleScreen.screenWidth - imageWidth;
                                }
                            }
                            messageBox.boxY = messageBox.decorY - imageHeight;
                            switch (messageBox.outlineWidth) {
                                case 0: {
                                    messageBox.textY = messageBox.boxY;
                                    break;
                                }
                                case 1: {
                                    messageBox.textY = messageBox.boxY + (imageHeight - TitleScreen.lineHeight) / 2;
                                    break;
                                }
                                case 2: {
                                    messageBox.textY = messageBox.boxY + imageHeight - TitleScreen.lineHeight;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (messageBox.extraValue) {
                                case 0: {
                                    messageBox.boxX = 0;
                                    break;
                                }
                                case 1: {
                                    messageBox.boxX = (TitleScreen.screenWidth - imageWidth) / 2;
                                    break;
                                }
                                case 2: {
                                    messageBox.boxX = TitleScreen.screenWidth - imageWidth;
                                }
                            }
                            messageBox.boxY = messageBox.decorY + InputHandler.instance.boxHeight - 3 - imageHeight;
                            switch (messageBox.outlineWidth) {
                                case 0: {
                                    messageBox.textY = messageBox.boxY;
                                    break;
                                }
                                case 1: {
                                    messageBox.textY = messageBox.boxY + (imageHeight - TitleScreen.lineHeight) / 2;
                                    break;
                                }
                                case 2: {
                                    // with hasExtra, style 3 puts the text row just above the box,
                                    // at decorY - 3 - lineHeight.
                                    messageBox.textY = messageBox.hasExtra ? messageBox.decorY - 3 - TitleScreen.lineHeight : messageBox.boxY + imageHeight - TitleScreen.lineHeight;
                                }
                            }
                        }
                    }
                    // the page arrow sits 10 pixels left of the text block's right edge and 13
                    // above the bottom of the box.
                    int arrowX = columns * charWidth + textX - 10;
                    int arrowY = messageBox.decorY + InputHandler.instance.boxHeight - 13;
                    int shown = 0;
                    // each pass reveals one more character. elapsed is compared with
                    // messageBox.textId to pace them: the waiting branch first sleeps out the rest
                    // of a 33 ms frame measured from lastTime, then adds the time since lastTime
                    // to elapsed. A textId of 0 or less shows a character on every pass.
                    while (shown < messageBox.caption.length()) {
                        if (elapsed < messageBox.textId) {
                            long delta = System.currentTimeMillis() - lastTime;
                            if (delta < 33L) {
                                long pause = (int)(33L - delta);
                                try {
                                    Thread.sleep(pause);
                                    continue;
                                }
                                catch (Exception ex) {
                                    continue;
                                }
                            }
                            elapsed = (int)(elapsed + delta);
                            continue;
                        }
                        ++shown;
                        elapsed = 0;
                        lastTime = System.currentTimeMillis();
                        // drawText repaints the page from pageStart up to shown characters, and
                        // its result is used as the page-full signal.
                        boolean pageFull = messageBox.drawText(messageBox.caption, InputHandler.instance.graphics, messageBox.frameImage, messageBox.secondaryImage, textX, pageStart, shown, columns);
                        InputHandler.instance.canvas.flushGraphics();
                        // the last character leaves the loop before any page wait; the final wait
                        // follows the loop.
                        if (shown >= messageBox.caption.length()) break;
                        if (pageFull) {
                            int blink = 0;
                            // waiting for release first means only a new press turns the page.
                            TitleScreen.waitForRelease(InputHandler.instance.canvas);
                            int currentArrowY = arrowY;
                            // with autoText on, full pages turn without a key press. Otherwise the
                            // arrow bobs: past 10 frames it drops 3 pixels and past 20 it returns,
                            // a cycle of about 20 frames.
                            if (!InputHandler.instance.autoText) {
                                while (InputHandler.instance.canvas.getKeyStates() == 0) {
                                    if (++blink > 10) {
                                        currentArrowY = arrowY + 3;
                                    }
                                    if (blink > 20) {
                                        blink = 0;
                                        currentArrowY = arrowY;
                                    }
                                    lastTime = System.currentTimeMillis();
                                    messageBox.drawText(messageBox.caption, InputHandler.instance.graphics, messageBox.frameImage, messageBox.secondaryImage, textX, pageStart, shown, columns);
                                    InputHandler.instance.graphics.drawImage(InputHandler.instance.arrowImage, arrowX, currentArrowY, 0);
                                    InputHandler.instance.canvas.flushGraphics();
                                    MessageBox.limitFrameRate(lastTime);
                                }
                            }
                            // the next page starts at the first character not yet shown.
                            pageStart = shown;
                            TitleScreen.waitForRelease(InputHandler.instance.canvas);
                        } else {
                            MessageBox.limitFrameRate(lastTime);
                        }
                        // the fire key skips to the end of the current page
                        if (!InputHandler.instance.autoText && InputHandler.instance.canvas.getKeyStates() == 256) {
                            // limit is the most characters one page holds, columns * maxLineCount
                            // - 1, or fewer when the text ends sooner. count walks character
                            // cells, and a newline adds the cells left on its line, one fewer on
                            // the last line. Example: 14 columns, three lines, a newline as the
                            // 5th character: count 5, lineRest 5, count becomes 14, so the next
                            // character starts line two.
                            int limit = Math.min(columns * messageBox.maxLineCount - 1, messageBox.caption.length() - 1 - pageStart);
                            int count = 0;
                            int position;
                            for (position = pageStart; position < pageStart + limit; ++position) {
                                ++count;
                                if (messageBox.caption.charAt(position) == '\n') {
                                    int lineRest;
                                    if (count > columns * (messageBox.maxLineCount - 1)) {
                                        lineRest = count % columns - 1;
                                    } else {
                                        lineRest = count % columns;
                                    }
                                    count += columns - lineRest;
                                }
                                if (count > columns * messageBox.maxLineCount - 1) break;
                            }
                            // shown is set one before the stop position because ++shown at the top
                            // of the loop moves it forward before drawing.
                            shown = position - 1;
                        }
                    }
                    // after the last character the full text is redrawn at about one frame per 33
                    // ms until a key is pressed, unless autoText is on.
                    TitleScreen.waitForRelease(InputHandler.instance.canvas);
                    if (!InputHandler.instance.autoText) {
                        while (InputHandler.instance.canvas.getKeyStates() == 0) {
                            long frameStart = System.currentTimeMillis();
                            messageBox.drawText(messageBox.caption, InputHandler.instance.graphics, messageBox.frameImage, messageBox.secondaryImage, textX, pageStart, messageBox.caption.length(), columns);
                            InputHandler.instance.canvas.flushGraphics();
                            long delta = System.currentTimeMillis() - frameStart;
                            if (delta < 33L) {
                                long pause = (int)(33L - delta);
                                try {
                                    Thread.sleep(pause);
                                }
                                catch (Exception ex) {}
                            }
                        }
                    }
                    System.gc();
                    TitleScreen.waitForRelease(InputHandler.instance.canvas);
                    break;
                }
                // the fade object runs the whole effect itself.
                case 47: {
                    ActionFade actionFade = (ActionFade)actionEffect;
                    actionFade.execute();
                    break;
                }
                // the shop runs its own loop on the shared canvas and graphics; the inventory
                // caches are cleared afterwards, as after a map transfer.
                case 3: {
                    ActionDialog dialogEffect = (ActionDialog)actionEffect;
                    Vector goods = dialogEffect.goods;
                    int shopMode = dialogEffect.mode;
                    int rate = dialogEffect.rate;
                    String greeting = dialogEffect.greeting;
                    String buyPrompt = dialogEffect.buyPrompt;
                    String sellPrompt = dialogEffect.sellPrompt;
                    String confirmPrompt = dialogEffect.confirmPrompt;
                    String lackMoneyPrompt = dialogEffect.lackMoneyPrompt;
                    String farewell = dialogEffect.farewell;
                    TradeScreen tradeScreen = new TradeScreen(InputHandler.instance.canvas, InputHandler.instance.graphics, goods, shopMode, rate, greeting, buyPrompt, sellPrompt, confirmPrompt, lackMoneyPrompt, farewell);
                    tradeScreen.run();
                    RPGMIDlet.instance.inventory.itemCache.clear();
                    RPGMIDlet.instance.inventory.equipmentCache.clear();
                    System.gc();
                    TitleScreen.waitForRelease(InputHandler.instance.canvas);
                    break;
                }
                // shows an image from /images/ at param, param2 offset by the screen origin, with
                // its reference pixel at the centre, then renders and flushes once so it shows at
                // once.
                case 17: {
                    ActionData actionData = (ActionData)actionEffect;
                    String imageName = actionData.text;
                    int x = actionData.param + TitleScreen.offsetX;
                    int y = actionData.param2 + TitleScreen.offsetY;
                    Image image = null;
                    try {
                        image = Image.createImage(new StringBuffer().append("/images/").append(imageName).toString());
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    InputHandler.instance.picture = new Sprite(image, image.getWidth(), image.getHeight());
                    InputHandler.instance.picture.setPosition(x, y);
                    InputHandler.instance.picture.defineReferencePixel(image.getWidth() / 2, image.getHeight() / 2);
                    InputHandler.instance.render();
                    InputHandler.instance.canvas.flushGraphics();
                    break;
                }
                // flag and param are passed straight to Level.stopMusic.
                case 5: {
                    ActionData actionData = (ActionData)actionEffect;
                    Level.stopMusic(actionData.flag, actionData.param);
                    break;
                }
                // switch edit: param names a local switch and param2 a global one, with -1
                // skipping either, and both get the same flag. Only a global change is saved
                // through recordManager.
                case 6: {
                    ActionData actionData = (ActionData)actionEffect;
                    if (actionData.param != -1) {
                        InputHandler.instance.state.switches[actionData.param] = actionData.flag;
                    }
                    if (actionData.param2 != -1) {
                        InputHandler.instance.state.globalSwitches[actionData.param2] = actionData.flag;
                        InputHandler.instance.recordManager.saveSwitches(InputHandler.instance.state);
                    }
                    break;
                }
                case 7: {
                    ActionData actionData = (ActionData)actionEffect;
                    int operand = 0;
                    int target = actionData.param;
                    int globalTarget = actionData.param2;
                    int operation = actionData.param3;
                    int source = actionData.param4;
                    int value = actionData.param5;
                    int maxValue = actionData.param6;
                    // source picks the operand: 0 the literal value, 1 the value of variable
                    // value, 2 a random number from value to maxValue inclusive. For value 3 and
                    // maxValue 6 this is abs(nextInt) % 4 + 3, so 3 to 6. Any other source leaves
                    // the operand at 0.
                    switch (source) {
                        case 0: {
                            operand = value;
                            break;
                        }
                        case 1: {
                            operand = InputHandler.instance.state.variables[value];
                            break;
                        }
                        case 2: {
                            operand = Math.abs(GridSprite.random.nextInt()) % (maxValue - value + 1) + value;
                        }
                    }
                    // operation 0 assigns, 1 adds, 2 subtracts, 3 multiplies, 4 divides and 5
                    // takes the remainder, applied to the local target, the global target or both;
                    // other operation values change nothing.
                    switch (operation) {
                        case 0: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] = operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] = operand;
                            }
                            break;
                        }
                        case 1: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] += operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] += operand;
                            }
                            break;
                        }
                        case 2: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] -= operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] -= operand;
                            }
                            break;
                        }
                        case 3: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] *= operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] *= operand;
                            }
                            break;
                        }
                        case 4: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] /= operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] /= operand;
                            }
                            break;
                        }
                        case 5: {
                            if (target != -1) {
                                InputHandler.instance.state.variables[target] %= operand;
                            }
                            if (globalTarget != -1) {
                                InputHandler.instance.state.globalVariables[globalTarget] %= operand;
                            }
                        }
                    }
                    // only global variables are saved, and only when a global target was named.
                    if (globalTarget != -1) {
                        InputHandler.instance.recordManager.saveVariables(InputHandler.instance.state);
                    }
                    break;
                }
                // object flag edit on the host's own entry in level.objectFlags: param picks bit 0
                // to 3 and flag sets or clears it; other bit values write the byte back unchanged.
                case 8: {
                    ActionData actionData = (ActionData)actionEffect;
                    MapObject mapObject = this.host;
                    int bit = actionData.param;
                    boolean set = actionData.flag;
                    byte flags = InputHandler.instance.level.objectFlags[mapObject.index];
                    // each case sets or clears one of the four low flag bits
                    switch (bit) {
                        case 0: {
                            if (set) {
                                flags |= 1;
                            } else {
                                // the clear masks keep only the other three low bits, so clearing
                                // any bit also zeroes bits 4 to 7 of the byte; flags 0x13 cleared
                                // at bit 0 become 0x2.
                                flags &= 0xE;
                            }
                            break;
                        }
                        case 1: {
                            if (set) {
                                flags |= 2;
                            } else {
                                flags &= 0xD;
                            }
                            break;
                        }
                        case 2: {
                            if (set) {
                                flags |= 4;
                            } else {
                                flags &= 0xB;
                            }
                            break;
                        }
                        case 3: {
                            if (set) {
                                flags |= 8;
                            } else {
                                flags &= 0x7;
                            }
                        }
                    }
                    InputHandler.instance.level.objectFlags[mapObject.index] = flags;
                    break;
                }
                // the sprite action object carries out the whole effect itself.
                case 11: {
                    ActionSprite actionSprite = (ActionSprite)actionEffect;
                    actionSprite.execute();
                    break;
                }
                case 9: {
                    ActionWait actionWait = (ActionWait)actionEffect;
                    actionWait.execute();
                    // a wait action may have turned the host, so the saved direction is refreshed
                    // and the restore after the loop keeps the new one.
                    if (this.host != null && this.host.sprite != null) {
                        facing = this.host.sprite.facing;
                    }
                    break;
                }
                // sound effect: music is paused and any earlier sound stopped first. The content
                // type comes from the text after the first ".", mid or wav in any letter case, and
                // stays null for other extensions.
                case 12: {
                    ActionData actionData = (ActionData)actionEffect;
                    int loopCount = actionData.param;
                    String soundName = actionData.text;
                    if (soundName == null) {
                        soundName = "";
                    }
                    Level.pauseMusic();
                    Level.pauseMusic();
                    Level.stopSound();
                    if (!soundName.equals("")) {
                        String contentType = null;
                        String extension = soundName.substring(soundName.indexOf(".") + 1, soundName.length());
                        if (extension.toLowerCase().equals("mid")) {
                            contentType = "audio/midi";
                        } else if (extension.toLowerCase().equals("wav")) {
                            contentType = "audio/x-wav";
                        }
                        try {
                            // with sound effects on, the clip plays from /sound/ with param as its
                            // loop count, at the volume from AudioConfig. This call then blocks
                            // for sleep(3000) and stops the clip, whatever its length.
                            if (DebugFlags.sfxOn) {
                                if (Level.resourceClass == null) {
                                    Level.resourceClass = Level.loadClass("");
                                }
                                Level.soundPlayer = Manager.createPlayer(Level.resourceClass.getResourceAsStream(new StringBuffer().append("/sound/").append(soundName).toString()), contentType);
                                Level.soundPlayer.realize();
                                Level.soundPlayer.setLoopCount(loopCount);
                                Level.soundPlayer.prefetch();
                                Level.soundPlayer.start();
                                VolumeControl control = (VolumeControl)Level.soundPlayer.getControl("VolumeControl");
                                control.setLevel(AudioConfig.volume());
                                TitleScreen.sleep(3000);
                                Level.stopSound();
                            }
                        }
                        catch (IOException ex) {
                            System.out.println("");
                        }
                        catch (MediaException ex) {
                            System.out.println("");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            System.out.println("");
                        }
                    }
                    // the current music is restarted from Level.musicName after the effect,
                    // whether or not a sound played.
                    Level.playMusic("/sound/", Level.musicName, -1);
                    Level.playMusic("/sound/", Level.musicName, -1);
                    break;
                }
                case 13: {
                    ((ActionTask)actionEffect).execute();
                    break;
                }
                // shows the credits; when flag is false it also offers a save. With an existing
                // record the player is asked whether to overwrite it, with no selected at first;
                // without one the game is saved at once.
                case 35: {
                    ActionData actionData = (ActionData)actionEffect;
                    ActionEffect.showCredits(GameStrings.creditsLines());
                    if (!actionData.flag) {
                        ActionData.showMessage(null, GameStrings.chapterEndMessages());
                        RecordManager records = new RecordManager(InputHandler.instance.canvas, InputHandler.instance.graphics);
                        if (records.hasRecord(true)) {
                            String[] lines = GameStrings.overwriteRecordPrompt();
                            TitleScreen.waitForRelease(InputHandler.instance.canvas);
                            int choiceX = 30 + TitleScreen.offsetX;
                            int yesY = 172 + TitleScreen.offsetY;
                            int noY = 189 + TitleScreen.offsetY;
                            boolean yesSelected = false;
                            InputHandler.instance.graphics.setColor(0);
                            InputHandler.instance.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                            InputHandler.instance.graphics.drawImage(InputHandler.instance.arrowImage, TitleScreen.offsetX + 162, TitleScreen.offsetY + 150, 0);
                            InputHandler.instance.graphics.setColor(16777215);
                            for (int line = 0; line < lines.length; ++line) {
                                InputHandler.instance.graphics.drawString(lines[line], 4 + TitleScreen.offsetX, TitleScreen.offsetY + 30 + TitleScreen.lineHeight * line, 0);
                            }
                            InputHandler.instance.canvas.flushGraphics();
                            // the first screen waits for any key before the yes and no choice
                            // appears.
                            while (InputHandler.instance.canvas.getKeyStates() == 0) {
                            }
                            TitleScreen.waitForRelease(InputHandler.instance.canvas);
                            String yes = GameStrings.yesText();
                            String no = GameStrings.noText();
                            while (true) {
                                InputHandler.instance.graphics.setColor(0);
                                InputHandler.instance.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                                MessageBox.drawTiledFrame(0, TitleScreen.offsetY + 158, TitleScreen.screenWidth, InputHandler.instance.boxHeight, InputHandler.instance.frameImage);
                                InputHandler.instance.graphics.setColor(16777215);
                                for (int line = 0; line < lines.length; ++line) {
                                    InputHandler.instance.graphics.drawString(lines[line], 4 + TitleScreen.offsetX, TitleScreen.offsetY + 30 + TitleScreen.lineHeight * line, 0);
                                }
                                InputHandler.instance.graphics.drawString(yes, choiceX, yesY, 0);
                                InputHandler.instance.graphics.drawString(no, choiceX, noY, 0);
                                if (yesSelected) {
                                    InputHandler.instance.cursor.setPosition(8 + TitleScreen.offsetX, yesY);
                                    InputHandler.instance.cursor.paint(InputHandler.instance.graphics);
                                } else {
                                    InputHandler.instance.cursor.setPosition(8 + TitleScreen.offsetX, noY);
                                    InputHandler.instance.cursor.paint(InputHandler.instance.graphics);
                                }
                                InputHandler.instance.canvas.flushGraphics();
                                // key state 2 selects yes, 64 selects no and 256 confirms; any
                                // other state only redraws after sleep(200). Confirming yes saves,
                                // while confirming no only shows messages.
                                switch (InputHandler.instance.canvas.getKeyStates()) {
                                    case 2: {
                                        yesSelected = true;
                                        break;
                                    }
                                    case 64: {
                                        yesSelected = false;
                                        break;
                                    }
                                    case 256: {
                                        TitleScreen.waitForRelease(InputHandler.instance.canvas);
                                        if (yesSelected) {
                                            records.save(false, true);
                                            ActionData.showMessage(null, GameStrings.saveCompletedMessage());
                                            ActionData.showMessage(null, GameStrings.eighthSaveConfirm1());
                                            // break actionSwitch leaves the whole of case 35, so
                                            // the unconditional save below is not reached after
                                            // the prompt.
                                            break actionSwitch;
                                        }
                                        ActionData.showMessage(null, GameStrings.eighthSaveConfirm2());
                                        ActionData.showMessage(null, GameStrings.eighthSaveConfirm1());
                                        break actionSwitch;
                                    }
                                    default:
                                        break;
                                }
                                TitleScreen.sleep(200);
                            }
                        }
                        records.save(false, true);
                        ActionData.showMessage(null, GameStrings.saveCompletedMessage());
                        ActionData.showMessage(null, GameStrings.eighthSaveConfirm1());
                    }
                    break;
                }
                case 20: {
                    ActionData actionData = (ActionData)actionEffect;
                    boolean flag = actionData.flag;
                    InputHandler.instance.menuEnabled = flag;
                    break;
                }
                case 21: {
                    ActionData actionData = (ActionData)actionEffect;
                    // Display.vibrate takes a duration in milliseconds, here param.
                    Display.getDisplay(RPGMIDlet.instance).vibrate(actionData.param);
                    break;
                }
                case 23: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showPanorama();
                    break;
                }
                case 39: {
                    ActionData actionData = (ActionData)actionEffect;
                    boolean flag = actionData.flag;
                    InputHandler.instance.saveEnabled = flag;
                    break;
                }
                // item edit: the count is a literal (source 0) or read from a variable (source 1),
                // otherwise 0; flag true adds the item and false removes it.
                case 15: {
                    ActionData actionData = (ActionData)actionEffect;
                    int count = 0;
                    boolean flag = actionData.flag;
                    int itemId = actionData.param;
                    int source = actionData.param2;
                    int value = actionData.param3;
                    switch (source) {
                        case 0: {
                            count = value;
                            break;
                        }
                        case 1: {
                            count = InputHandler.instance.state.variables[value];
                        }
                    }
                    if (flag) {
                        RPGMIDlet.instance.inventory.addItem(itemId, count);
                        break;
                    }
                    RPGMIDlet.instance.inventory.removeItem(itemId, count);
                    break;
                }
                // money edit: the amount is chosen like the item count above; flag true adds money
                // and false spends it.
                case 16: {
                    ActionData actionData = (ActionData)actionEffect;
                    int amount = 0;
                    boolean flag = actionData.flag;
                    int source = actionData.param;
                    int value = actionData.param2;
                    switch (source) {
                        case 0: {
                            amount = value;
                            break;
                        }
                        case 1: {
                            amount = InputHandler.instance.state.variables[value];
                        }
                    }
                    if (flag) {
                        RPGMIDlet.instance.inventory.addMoney(amount);
                        break;
                    }
                    RPGMIDlet.instance.inventory.spendMoney(amount);
                    break;
                }
                case 33: {
                    ActionData.openMenu();
                    break;
                }
                case 14: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showAnimation();
                    break;
                }
                // runs the onTrigger of the event found by Level.eventAt(param), so only that
                // event's type 0 or switch-gated type 3 actions can run this way.
                case 45: {
                    ActionData actionData = (ActionData)actionEffect;
                    ScriptEvent event = Level.eventAt(actionData.param);
                    event.onTrigger();
                    break;
                }
                case 18: {
                    ActionData actionData = (ActionData)actionEffect;
                    // the action's data is applied to this event's host sprite, so this case needs
                    // a host.
                    actionData.applyTo(this.host.sprite);
                    break;
                }
                case 46: {
                    ActionData actionData = (ActionData)actionEffect;
                    TitleScreen.showText(actionData.text);
                    break;
                }
                case 24: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showTint();
                    break;
                }
                case 25: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showFog();
                    break;
                }
                case 26: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showWeather();
                    break;
                }
                case 27: {
                    ActionData actionData = (ActionData)actionEffect;
                    actionData.showFlash();
                    break;
                }
                // cases 32, 31, 28 and 29 remove the effect, tint, panorama and picture by nulling
                // their fields on InputHandler.instance.
                case 32: {
                    InputHandler.instance.effectSprite = null;
                    InputHandler.instance.effectFrame = 0;
                    InputHandler.instance.effectImage = null;
                    InputHandler.instance.effectActive = false;
                    break;
                }
                case 31: {
                    InputHandler.instance.tintLayer = null;
                    break;
                }
                case 28: {
                    InputHandler.instance.panorama = null;
                    break;
                }
                case 29: {
                    InputHandler.instance.picture = null;
                    break;
                }
                case 30: {
                    ActionData actionData = (ActionData)actionEffect;
                    int transform = actionData.param;
                    // param is passed to Sprite.setTransform; without a picture the action does
                    // nothing.
                    if (InputHandler.instance.picture != null) {
                        InputHandler.instance.picture.setTransform(transform);
                    }
                    break;
                }
                // party edit: flag true adds the member whose id is param unless three are already
                // active or the id is already there; flag false removes each active entry with
                // that id.
                case 34: {
                    ActionData actionData = (ActionData)actionEffect;
                    boolean flag = actionData.flag;
                    int memberId = actionData.param;
                    if (flag) {
                        SceneStack sceneStack = RPGMIDlet.instance.party;
                        // at most three members can be active at once
                        if (sceneStack.active.size() != 3) {
                            for (int member = 0; member < sceneStack.members.size(); ++member) {
                                SceneEntry sceneEntry = (SceneEntry)sceneStack.members.elementAt(member);
                                if (sceneEntry.id == memberId && !SceneStack.contains(sceneStack.active, memberId)) {
                                    sceneEntry.setActive(true);
                                    sceneStack.active.addElement(sceneEntry);
                                }
                            }
                        }
                        break;
                    }
                    SceneStack sceneStack = RPGMIDlet.instance.party;
                    if (sceneStack.active.size() != 0) {
                        // walking backwards keeps removeElementAt from shifting entries still to
                        // be checked.
                        for (int member = sceneStack.active.size() - 1; member >= 0; --member) {
                            SceneEntry sceneEntry = (SceneEntry)sceneStack.active.elementAt(member);
                            if (sceneEntry.id == memberId) {
                                sceneEntry.setActive(false);
                                sceneStack.active.removeElementAt(member);
                            }
                        }
                    }
                    break;
                }
                // ends this list; the facing restore after the loop still runs.
                case 36: {
                    break actionLoop;
                }
                case 49: {
                    System.gc();
                    break;
                }
                // the condition receives this event and decides what runs next.
                case 37: {
                    Condition condition = (Condition)actionEffect;
                    condition.route(this);
                    break;
                }
                case 22: {
                    ActionData actionData = (ActionData)actionEffect;
                    switch (actionData.param) {
                        case 0: {
                            try {
                                Image backImage = Image.createImage("/images/system/openimage.png");
                                Layer backLayer = new Sprite(backImage, backImage.getWidth(), backImage.getHeight());
                                Image textImage = Image.createImage("/images/system/opentext.png");
                                Layer textLayer = new Sprite(textImage, textImage.getWidth(), textImage.getHeight());
                                Image frameImage = Image.createImage("/images/system/openframe.png");
                                Sprite frameSprite = new Sprite(frameImage, frameImage.getWidth(), frameImage.getHeight());
                                // the text starts just off the left edge and the picture at x 176,
                                // the right edge of the 176 by 200 view. Each step moves them one
                                // pixel in opposite directions, so the scene lasts the text width
                                // plus 176 steps, one sleep(50) each, unless key state 256 is
                                // read.
                                textLayer.setPosition(-textLayer.getWidth(), 50);
                                backLayer.setPosition(176, 0);
                                LayerManager manager = new LayerManager();
                                manager.setViewWindow(0, 0, 176, 200);
                                manager.append(textLayer);
                                manager.append(frameSprite);
                                manager.append(backLayer);
                                InputHandler.instance.graphics.setColor(0);
                                // scroll the opening text and picture in opposite directions until done or skipped
                                while (textLayer.getX() < 176) {
                                    TitleScreen.fillScreen(InputHandler.instance.graphics, 16777215);
                                    manager.paint(InputHandler.instance.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
                                    TitleScreen.clearLowerArea(InputHandler.instance.graphics);
                                    InputHandler.instance.canvas.flushGraphics();
                                    if (InputHandler.instance.canvas.getKeyStates() == 256) break;
                                    TitleScreen.sleep(50);
                                    backLayer.move(-1, 0);
                                    textLayer.move(1, 0);
                                }
                            }
                            catch (IOException ex) {
                                System.out.println("");
                            }
                            TitleScreen.waitForRelease(InputHandler.instance.canvas);
                            // continue goes straight to the next action, which here has the same
                            // effect as break.
                            continue;
                        }
                        case 1: {
                            actionData.playEnding();
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                // quit: a prompt is centred from its length in characters and redrawn every
                // sleep(500) until a key is pressed, then exit(true) is called.
                case 40: {
                    ActionData actionData = (ActionData)actionEffect;
                    TitleScreen.fillScreen(InputHandler.instance.graphics, 0);
                    String message = GameStrings.pressAnyKeyToQuitText();
                    int messageX = (TitleScreen.screenWidth - message.length() * TitleScreen.charWidth) / 2;
                    int messageY = TitleScreen.screenHeight / 2;
                    TitleScreen.waitForRelease(InputHandler.instance.canvas);
                    while (InputHandler.instance.canvas.getKeyStates() == 0) {
                        InputHandler.instance.graphics.setColor(16777215);
                        InputHandler.instance.graphics.drawString(message, messageX, messageY, 0);
                        InputHandler.instance.canvas.flushGraphics();
                        TitleScreen.sleep(500);
                    }
                    InputHandler.instance.exit(true);
                    // skipEvents is static, so after quitting, this and any enclosing runActions
                    // call pass over their remaining actions while it stays set.
                    ScriptEvent.skipEvents = true;
                    break actionLoop;
                }
                // battle: runs a battle on the shared canvas with the music paused, then runs the
                // outcome list on this same event. Escape and win restart Level.musicName; a loss
                // with no lose list calls gameOver and ends this list, while a lose list runs
                // without restarting the music.
                case 2: {
                    if (DebugFlags.battlesEnabled) {
                        BattleScreenData battleData = (BattleScreenData)actionEffect;
                        int[] enemies = battleData.enemies;
                        Vector winActions = battleData.winActions;
                        Vector loseActions = battleData.loseActions;
                        Vector escapeActions = battleData.escapeActions;
                        Level.pauseMusic();
                        BattleScreen battleScreen = new BattleScreen(InputHandler.instance.canvas, InputHandler.instance.graphics, enemies);
                        battleScreen.run();
                        boolean won = battleScreen.won;
                        boolean escaped = battleScreen.escaped;
                        // the static active battle is cleared and System.gc requested before any
                        // outcome actions run.
                        BattleScreen.active = null;
                        System.gc();
                        if (escaped) {
                            if (escapeActions != null) {
                                this.runActions(escapeActions);
                            }
                            Level.playMusic("/sound/", Level.musicName, -1);
                        }
                        boolean gameOver;
                        if (escaped) {
                            gameOver = false;
                        } else if (won) {
                            if (winActions != null) {
                                this.runActions(winActions);
                            }
                            Level.playMusic("/sound/", Level.musicName, -1);
                            gameOver = false;
                        } else if (loseActions == null) {
                            InputHandler.instance.gameOver();
                            gameOver = true;
                        } else {
                            this.runActions(loseActions);
                            gameOver = false;
                        }
                        if (gameOver) break actionLoop;
                    }
                    break;
                }
                // a null name is replaced with an empty string before being passed to playMusic.
                case 4: {
                    ActionData actionData = (ActionData)actionEffect;
                    String musicName = actionData.text;
                    if (musicName == null) {
                        musicName = "";
                    }
                    Level.playMusic("/sound/", musicName, -1);
                    break;
                }
                // autoText makes message boxes turn pages and close without key presses.
                case 41: {
                    ActionData actionData = (ActionData)actionEffect;
                    boolean flag = actionData.flag;
                    InputHandler.instance.autoText = flag;
                    break;
                }
                // a fade out straight into a fade in, with no other work between them.
                case 42: {
                    ActionEffect.fadeOut(5);
                    ActionEffect.fadeIn(5);
                    break;
                }
                // blocks this call through TitleScreen.sleep with param.
                case 44: {
                    ActionData actionData = (ActionData)actionEffect;
                    TitleScreen.sleep(actionData.param);
                    break;
                }
                case 48: {
                    ((ActionCommand)actionEffect).execute();
                    break;
                }
                // unknown action types are ignored and the loop moves on.
                default:
                    break;
            }
        }
        // turns the host back to the direction saved at the start or after the last wait: 0 calls
        // faceDown, 3 faceUp, 9 faceRight and 6 faceLeft, the same direction codes as tryExecute's
        // adjacency test.
        if (this.host != null && this.host.sprite != null && facing != -1) {
            switch (facing) {
                case 0: {
                    this.host.sprite.faceDown();
                    return;
                }
                case 3: {
                    this.host.sprite.faceUp();
                    return;
                }
                case 9: {
                    this.host.sprite.faceRight();
                    return;
                }
                case 6: {
                    this.host.sprite.faceLeft();
                }
            }
        }
    }
}
