/*
 * Runs a modal shop screen for buying (mode 1) or selling (mode 2) items and equipment, inside a
 * 176 by 200 area placed at TitleScreen's offset. run polls the key state about every 100 ms to
 * move a list cursor and a 0 to 9 quantity. A confirm press goes to runBuy or runSell, which ask
 * yes or no and then change the shared inventory's goods and money. Each frame is repainted by
 * drawBuyList or drawSellList. While painting the cursor row, these set selectedItem or
 * selectedEquip and refresh pendingSelection, the owned id and count, through loadSelection.
 * drawSlots, the quantity cap and the confirm methods read those fields afterwards, so a list draw
 * has to come before them.
 */
package unnamed;

import current.Equipment;
import current.Inventory;
import current.InventoryItem;
import current.RPGMIDlet;
import current.SceneEntry;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class TradeScreen {
    /**
     * Number of list rows shown at once; the list draws, the down-scroll test and the lower scroll
     * arrow all use it.
     */
    int visibleRows = 4;

    Graphics graphics;
    boolean running = true;
    /**
     * 1 picks the buy flow and 2 the sell flow in run, drawText and the key handling.
     */
    int mode;
    private String title;
    private Sprite infoPanelTop;
    private Sprite infoPanelMiddle;
    private Sprite infoPanelBottom;
    private Sprite itemIcon;
    private Sprite tradeCursor;
    private Sprite titleCursor;
    private Sprite moneyBg;
    private Sprite moneyDigits;
    private Sprite addDigits;
    private Sprite delDigits;
    private Sprite slot0;
    private Sprite slot1;
    private Sprite slot2;
    private Sprite arrowUp;
    private Sprite attackIcon;
    private Sprite defenseIcon;
    private Sprite addIcon;
    private Sprite delIcon;
    private Sprite arrowDown;
    private Sprite equippedIcon;
    /**
     * Pixel spacing between list rows, also used between drawText lines; row i is drawn at rowY +
     * 18 * i, so the fourth row (i = 3) sits at rowY + 54.
     */
    private int rowHeight = 18;
    /**
     * Index into entries of the highlighted row; scrollOffset is the index shown in the top row,
     * and the key handling keeps cursor between scrollOffset and scrollOffset + visibleRows - 1.
     */
    int cursor;
    int scrollOffset;
    /**
     * Id and owned count of the highlighted entry as filled by loadSelection, both 0 when the
     * inventory holds none; drawSlot may change the count for worn copies, and the sell key
     * handling caps quantity by it.
     */
    int[] pendingSelection = new int[2];
    private InventoryItem selectedItem;
    private Equipment selectedEquip;
    /**
     * Rows of the list, each drawn only if it is an InventoryItem or Equipment; in mode 2 run
     * replaces the passed vector with one built from the inventory.
     */
    Vector entries;
    /**
     * Positions add TitleScreen's offset so the shop area can sit anywhere on the display; the
     * numbers are pixels from that area's top left corner.
     */
    private int titleX = 6 + TitleScreen.offsetX;
    private int titleY = 4 + TitleScreen.offsetY;
    /**
     * Right-hand end of the money figure, since drawNumber puts the last digit at x and works
     * leftwards.
     */
    private int moneyX = 160 + TitleScreen.offsetX;
    private int moneyY = 9 + TitleScreen.offsetY;
    private int arrowUpX = 158 + TitleScreen.offsetX;
    private int arrowUpY = 58 + TitleScreen.offsetY;
    private int arrowDownX = 158 + TitleScreen.offsetX;
    private int arrowDownY = 132 + TitleScreen.offsetY;
    private int slotX = 6 + TitleScreen.offsetX;
    private int slotY = 21 + TitleScreen.offsetY;
    private int iconX = 7 + TitleScreen.offsetX;
    private int rowY = 65 + TitleScreen.offsetY;
    /**
     * Like moneyX, this is where each row's price ends, not where it starts.
     */
    private int countX = 130 + TitleScreen.offsetX;
    private int countY = 68 + TitleScreen.offsetY;
    int nameX = 88 + TitleScreen.offsetX;
    private int nameY = 138 + TitleScreen.offsetY;
    /**
     * Index just after the last '/' found in countChars; it is a field because the first count
     * draw overwrites the '/', so later draws find none and reuse the stored index.
     */
    private int slashIndex;
    private String yesLabel = GameStrings.yesText();
    private String noLabel = GameStrings.noText();
    private String emptyListLabel = GameStrings.pressAnyKeyText();
    /**
     * Template for the owned-count line, written into in place by the list draws; it needs a '/'
     * before the first count draw or slashIndex stays 0 and the index before it is used.
     */
    private char[] countChars = GameStrings.itemsPresentText();
    private char[] emptyText = GameStrings.noSuchItemText();
    private char[] buyFailText = GameStrings.tooManyItemsText();
    private char[] noMoneyText = GameStrings.noMoneyText();
    private String sellPrompt = GameStrings.confirmSellPrompt();
    private String buyPrompt = GameStrings.confirmBuyPrompt();
    private int yesX = 92 + TitleScreen.offsetX;
    private int noX = 132 + TitleScreen.offsetX;
    private int buttonY = 179 + TitleScreen.offsetY;
    private int yesCursorX = 70 + TitleScreen.offsetX;
    private int noCursorX = 112 + TitleScreen.offsetX;
    private Vector slotDefs;
    /**
     * Amount to trade, kept between 0 and 9 by run and reset to 0 when the cursor moves;
     * drawCursor leaves room for exactly one digit.
     */
    int quantity;
    /**
     * Glyphs indexed 0 to 9 by digit value; entry 10 is written over the '/' and the character
     * after it before the count digits go in.
     */
    private char[] digitChars = GameStrings.fullWidthDigits();
    /**
     * Characters per drawText line, set in the constructor from a 166 pixel width.
     */
    private int lineLength;
    private int promptX = 52 + TitleScreen.offsetX;
    private int promptY = 160 + TitleScreen.offsetY;
    private SceneEntry[] slots;
    private LayerManager layers = new LayerManager();
    GameCanvas canvas;
    /**
     * Buy prices are price times multiplier and sell prices price divided by multiplier, so a sell
     * screen needs it non-zero.
     */
    private int multiplier;
    private int normalColor = 0xFFFFFF;
    private int selectedColor = 0xEEE504;
    /**
     * Descriptions longer than this many characters scroll in drawName; with a charWidth of 12
     * this is 168 / 12 = 14.
     */
    private int maxNameLength = 168 / TitleScreen.charWidth;
    /**
     * Current left x of a scrolling description; run resets it to nameX when the cursor moves so
     * the next description starts from rest.
     */
    int nameScroll = nameX;

    /**
     * Only mode 1 shows the given entries; mode 2 rebuilds them in run. The graphics clip is
     * narrowed to the shop area here and widened again only when run returns.
     */
    public TradeScreen(GameCanvas canvas, Graphics graphics, Vector entries, int mode, int multiplier, String yesLabel, String title, String countText, String emptyText, String buyFailText, String noMoneyMessage) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.entries = entries;
        this.mode = mode;
        this.multiplier = multiplier;
        this.title = title;
        // Each non-empty argument replaces the GameStrings default set by the field initializers;
        // an empty argument keeps it.
        if (!countText.equals("")) {
            countChars = countText.toCharArray();
        }
        if (!emptyText.equals("")) {
            this.emptyText = emptyText.toCharArray();
        }
        if (!buyFailText.equals("")) {
            this.buyFailText = buyFailText.toCharArray();
        }
        if (!noMoneyMessage.equals("")) {
            noMoneyText = noMoneyMessage.toCharArray();
        }
        this.graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        loadSprites();
        // Centres drawText lines in the 176 pixel width: with charWidth 12, lineLength is 166 / 12
        // = 13, the line is 156 pixels and it starts (176 - 156) / 2 = 10 pixels in.
        lineLength = 166 / TitleScreen.charWidth;
        textX = TitleScreen.offsetX + (176 - (lineLength * TitleScreen.charWidth)) / 2;
    }

    private int textX;

    /**
     * Strips are cut into equal frames so that setFrame(n) picks picture n: the digit strips have
     * 10 frames, the item icons 6 and the arrow 2. Party portraits are cut into 3 by 4 frames and
     * placed 56 pixels apart, and the three info panel pieces are cropped from one background and
     * kept in layers.
     */
    private void loadSprites() {
        Image moneyDigitsImage = TitleScreen.loadImage("/images/system/trade_number_money.png");
        moneyDigits = new Sprite(moneyDigitsImage, moneyDigitsImage.getWidth() / 10, moneyDigitsImage.getHeight());
        Image cursorImage = TitleScreen.loadImage("/images/system/trade_cursor.png");
        tradeCursor = new Sprite(cursorImage, cursorImage.getWidth(), cursorImage.getHeight());
        tradeCursor.setPosition(TitleScreen.offsetX, rowY);
        Image titleCursorImage = TitleScreen.loadImage("/images/system/title_cursor.png");
        titleCursor = new Sprite(titleCursorImage, titleCursorImage.getWidth(), titleCursorImage.getHeight());
        Image itemImage = TitleScreen.loadImage("/images/system/item_icon.png");
        itemIcon = new Sprite(itemImage, itemImage.getWidth() / 6, itemImage.getHeight());
        Image moneyBgImage = TitleScreen.loadImage("/images/system/info_money_bg.png");
        moneyBg = new Sprite(moneyBgImage, moneyBgImage.getWidth(), moneyBgImage.getHeight());
        moneyBg.setPosition(116 + TitleScreen.offsetX, 4 + TitleScreen.offsetY);
        Image arrowImage = TitleScreen.loadImage("/images/system/arrow.png");
        arrowUp = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
        arrowDown = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
        // This rotated copy of the arrow strip draws the two quantity markers in drawCursor.
        arrowDown.setTransform(Sprite.TRANS_ROT90);
        Image atkImage = TitleScreen.loadImage("/images/system/info_atk.png");
        attackIcon = new Sprite(atkImage, atkImage.getWidth(), atkImage.getHeight());
        Image defImage = TitleScreen.loadImage("/images/system/info_def.png");
        defenseIcon = new Sprite(defImage, defImage.getWidth(), defImage.getHeight());
        Image addImage = TitleScreen.loadImage("/images/system/trade_add.png");
        addIcon = new Sprite(addImage, addImage.getWidth(), addImage.getHeight());
        Image delImage = TitleScreen.loadImage("/images/system/trade_del.png");
        delIcon = new Sprite(delImage, delImage.getWidth(), delImage.getHeight());
        Image equippedImage = TitleScreen.loadImage("/images/system/trade__usingequipment.png");
        equippedIcon = new Sprite(equippedImage, equippedImage.getWidth(), equippedImage.getHeight());
        // The active party members supply the portraits and ids that drawSlot checks against an
        // equipment's allowedMembers; the slots array has room for three.
        slotDefs = RPGMIDlet.instance.party.active;
        slots = new SceneEntry[3];
        for (int i = 0; i < slotDefs.size(); i++) {
            slots[i] = (SceneEntry) slotDefs.elementAt(i);
            Image slotImage = TitleScreen.loadImage(new StringBuffer().append("/images/").append(slots[i].imagePath).toString());
            switch (i) {
                case 0:
                    slot0 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slot0.setPosition(slotX, slotY);
                    break;
                case 1:
                    slot1 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slot1.setPosition(slotX + 56, slotY);
                    break;
                case 2:
                    slot2 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slot2.setPosition(slotX + 112, slotY);
                    break;
            }
        }
        Image infoBgImage = TitleScreen.loadImage("/images/system/info_bg2.png");
        // Each panel keeps the coordinates it had in the source image, so the cropped pieces line
        // up when layers paints them at the offset.
        infoPanelTop = new Sprite(Image.createImage(infoBgImage, 1, 23, 174, 35, 0));
        infoPanelTop.setPosition(1, 23);
        infoPanelMiddle = new Sprite(Image.createImage(infoBgImage, 2, 63, 172, 75, 0));
        infoPanelMiddle.setPosition(2, 63);
        infoPanelBottom = new Sprite(Image.createImage(infoBgImage, 2, 159, 172, 33, 0));
        infoPanelBottom.setPosition(2, 159);
        Image addAbilityImage = TitleScreen.loadImage("/images/system/trade_number_addability.png");
        this.addDigits = new Sprite(addAbilityImage, addAbilityImage.getWidth() / 10, addAbilityImage.getHeight());
        Image delAbilityImage = TitleScreen.loadImage("/images/system/trade_number_delability.png");
        delDigits = new Sprite(delAbilityImage, delAbilityImage.getWidth() / 10, delAbilityImage.getHeight());
        TitleScreen.loadImage("/images/system/trade_explainbg.png");
        // The view window matches the shop area, and layers.paint adds the offset when drawing.
        this.layers.setViewWindow(0, 0, 176, 200);
        this.layers.append(infoPanelTop);
        this.layers.append(infoPanelMiddle);
        this.layers.append(infoPanelBottom);
    }

    /**
     * Blocks until running turns false, through an exit key or, in sell mode, through an empty
     * list inside drawSellList. Key states are compared for equality, so a frame with two keys
     * held matches no action.
     */
    public final void run() {
        // Waiting for release first keeps the press that opened the screen from acting on it.
        TitleScreen.waitForRelease(canvas);
        switch (mode) {
            case 1:
                drawBuyList(true);
                canvas.flushGraphics();
                break;
            case 2:
                // Only sellable goods are offered, and items flagged keyItem are left out; each
                // inventory record is an int array whose first element is passed to getItem or
                // getEquipment.
                entries = new Vector();
                InventoryItem item = null;
                Equipment equip = null;
                int itemCount = RPGMIDlet.instance.inventory.items.size();
                for (int i = 0; i < itemCount; i++) {
                    int[] data = (int[]) RPGMIDlet.instance.inventory.items.elementAt(i);
                    item = RPGMIDlet.instance.inventory.getItem(data[0]);
                    if (!item.keyItem && item.sellable) {
                        entries.addElement(item);
                    }
                }
                itemCount = RPGMIDlet.instance.inventory.equipment.size();
                for (int i = 0; i < itemCount; i++) {
                    int[] data = (int[]) RPGMIDlet.instance.inventory.equipment.elementAt(i);
                    equip = RPGMIDlet.instance.inventory.getEquipment(data[0]);
                    if (equip.sellable) {
                        entries.addElement(equip);
                    }
                }

                drawSellList(true);
                canvas.flushGraphics();
                break;
        }
        System.gc();
        while (running) {
            int keyStates;
            switch (mode) {
                case 1:
                    // 2, 64, 4, 32 and 256 are GameCanvas UP_PRESSED, DOWN_PRESSED, LEFT_PRESSED,
                    // RIGHT_PRESSED and FIRE_PRESSED; -6 confirms like FIRE, and -7 or 42 leave
                    // the screen.
                    if ((keyStates = canvas.getKeyStates()) == 2) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        if (cursor < scrollOffset) {
                            scrollOffset = cursor;
                        }
                        // Changing rows, even when the cursor is already clamped, clears the
                        // quantity and restarts the description scroll.
                        quantity = 0;
                        nameScroll = nameX;
                    } else if (keyStates == 64) {
                        cursor++;
                        if (cursor > entries.size() - 1) {
                            cursor = entries.size() - 1;
                        }
                        // Moving past the last visible row scrolls by one: with scrollOffset 0 and
                        // cursor now 4, 4 > 0 + 4 - 1, so scrollOffset becomes 1 and rows 1 to 4
                        // are shown.
                        if (cursor > scrollOffset + visibleRows - 1) {
                            scrollOffset++;
                        }
                        quantity = 0;
                        nameScroll = nameX;
                    } else if (keyStates == 4) {
                        quantity--;
                        if (quantity < 0) {
                            quantity = 0;
                        }
                    } else if (keyStates == 32) {
                        quantity++;
                        if (quantity > 9) {
                            quantity = 9;
                        }
                    } else if (keyStates == 256 || keyStates == -6) {
                        if (quantity > 0) {
                            runBuy();
                        }
                    } else if (keyStates == -7 || keyStates == 42) {
                        running = false;
                    }
                    // Redrawn on every pass, including the pass that set running false.
                    drawBuyList(true);
                    break;
                case 2:
                    if ((keyStates = canvas.getKeyStates()) == 2) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        if (cursor < scrollOffset) {
                            scrollOffset = cursor;
                        }
                        quantity = 0;
                        nameScroll = nameX;
                    } else if (keyStates == 64) {
                        cursor++;
                        if (cursor > entries.size() - 1) {
                            cursor = entries.size() - 1;
                        }
                        if (cursor > scrollOffset + visibleRows - 1) {
                            scrollOffset++;
                        }
                        quantity = 0;
                        nameScroll = nameX;
                    } else if (keyStates == 4) {
                        quantity--;
                        if (quantity < 0) {
                            quantity = 0;
                        }
                    } else if (keyStates == 32) {
                        quantity++;
                        if (quantity > 9) {
                            quantity = 9;
                        }
                        // When the entry is owned, quantity may not pass the count in
                        // pendingSelection from the last list draw; with 3 owned, pressing right
                        // at 3 stays at 3.
                        if (pendingSelection[0] != 0 && quantity > pendingSelection[1]) {
                            quantity = pendingSelection[1];
                        }
                    } else if (keyStates == 256 || keyStates == -6) {
                        if (quantity > 0) {
                            runSell();
                        }
                    } else if (keyStates == -7 || keyStates == 42) {
                        running = false;
                    }
                    if (running) {
                        drawSellList(true);
                    }
                    break;
            }
            canvas.flushGraphics();
            // One pass is about 100 ms plus drawing, which also paces the description scroll and
            // the repeat of a held left or right key.
            TitleScreen.sleep(100);
        }
        // Restore the full-screen clip narrowed by the constructor.
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }

    /**
     * Title in black at top left and the money figure over its background, right-aligned to
     * moneyX.
     */
    private void drawHeader() {
        graphics.setColor(0);
        graphics.drawString(title, titleX, titleY, Graphics.LEFT | Graphics.TOP);
        moneyBg.paint(graphics);
        drawNumber(RPGMIDlet.instance.inventory.money, moneyX, moneyY);
    }

    /**
     * The last argument is the x where drawSlot right-aligns that member's stat change, 56 pixels
     * apart like the portraits.
     */
    private void drawSlots() {
        if (slot0 != null) {
            drawSlot(slot0, 0, 54);
        }
        if (slot1 != null) {
            drawSlot(slot1, 1, 110);
        }
        if (slot2 != null) {
            drawSlot(slot2, 2, 166);
        }
    }

    /**
     * Paints a member portrait and, when equipment is highlighted and the member may use it, the
     * attack and defense icons plus either the change in the stat of the equipment's kind or the
     * equipped marker. Kind 0 compares attack at y 28, any other kind defense at y 46. Example: a
     * piece with attack 15 against a worn one with 10 shows 5 with the add digits; against one
     * with 20 it shows 5 with the del digits. With nothing of that kind worn the full value shows.
     */
    private void drawSlot(Sprite slotSprite, int index, int xPos) {
        slotSprite.paint(graphics);
        if (selectedEquip != null) {
            // Members are matched by id against allowedMembers; a member not listed gets only the
            // portrait.
            int memberId = slots[index].id;
            boolean found = false;
            for (int i = 0; i < selectedEquip.allowedMembers.length; i++) {
                if (memberId == selectedEquip.allowedMembers[i]) {
                    found = true;
                    break;
                }
            }
            if (found) {
                attackIcon.setPosition(slotSprite.getX() + slotSprite.getWidth(), slotSprite.getY());
                attackIcon.paint(graphics);
                // The defense icon sits 7 pixels below the bottom of the attack icon.
                defenseIcon.setPosition(slotSprite.getX() + slotSprite.getWidth(), slotSprite.getY() + attackIcon.getHeight() + 7);
                defenseIcon.paint(graphics);
                // A null result is treated as nothing worn of that kind.
                Equipment equippedEquip = slots[index].getEquipped(selectedEquip.kind);
                int power;

                if (selectedEquip.kind == 0) {
                    power = 0;
                    if (equippedEquip != null) {
                        power = equippedEquip.attack;
                        if (equippedEquip.id != this.selectedEquip.id) {
                            drawSignedNumber(this.selectedEquip.attack - power, xPos + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
                        } else {
                            // The member already wears this exact piece, so the equipped marker is
                            // shown instead of a difference and the piece is counted. With none in
                            // the bag the count starts at 1. In buy mode, each member wearing it adds
                            // one to the bag count.
                            equippedIcon.setPosition(attackIcon.getX() + attackIcon.getWidth(), attackIcon.getY());
                            equippedIcon.paint(graphics);
                            if (pendingSelection[0] == 0) {
                                pendingSelection[0] = this.selectedEquip.id;
                                pendingSelection[1] = 1;
                            } else if (mode == 1) {
                                pendingSelection[1]++;
                            } else {
                                loadSelection(this.selectedEquip.id);
                            }
                        }
                    } else {
                        drawSignedNumber(this.selectedEquip.attack, xPos + TitleScreen.offsetX, 28 + TitleScreen.offsetY);
                    }
                } else {
                    // Same counting as the attack branch, but for defense, with the equipped
                    // marker beside the defense icon.
                    power = 0;
                    if (equippedEquip != null) {
                        power = equippedEquip.defense;
                        if (equippedEquip.id == this.selectedEquip.id) {
                            equippedIcon.setPosition(defenseIcon.getX() + defenseIcon.getWidth(), defenseIcon.getY());
                            equippedIcon.paint(graphics);
                            if (pendingSelection[0] == 0) {
                                pendingSelection[0] = equippedEquip.id;
                                pendingSelection[1] = 1;
                            } else if (mode == 1) {
                                pendingSelection[1]++;
                            } else {
                                loadSelection(equippedEquip.id);
                            }
                        } else {
                            drawSignedNumber(this.selectedEquip.defense - power, xPos + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
                        }
                    } else {
                        drawSignedNumber(this.selectedEquip.defense, xPos + TitleScreen.offsetX, 46 + TitleScreen.offsetY);
                    }
                }
            }
        }
    }

    /**
     * Draws the row highlight and, at its right end, the quantity between two arrow frames: frame
     * 0 ends 5 pixels from the right edge, the digit sits one digit width to its left, and frame 1
     * is one arrow width further left.
     */
    private void drawCursor(int index) {
        tradeCursor.setPosition(TitleScreen.offsetX, rowY + (rowHeight * index));
        tradeCursor.paint(graphics);
        arrowDown.setFrame(0);
        arrowDown.setPosition(176 - arrowDown.getWidth() - 5 + TitleScreen.offsetX, rowY + (rowHeight * index) + 1);
        arrowDown.paint(graphics);
        drawNumber(quantity, 176 - arrowDown.getWidth() - moneyDigits.getWidth() - 5 + TitleScreen.offsetX, rowY + (rowHeight * index) + 3);
        arrowDown.setFrame(1);
        arrowDown.setPosition(176 - (arrowDown.getWidth() << 1) - moneyDigits.getWidth() - 5 + TitleScreen.offsetX, rowY + (rowHeight * index) + 1);
        arrowDown.paint(graphics);
    }

    /**
     * Shows the highlighted entry's description at nameY, centred when short and scrolling
     * otherwise. Example with charWidth 12 and a 20 character description: the text is 240 pixels
     * wide, so nameScroll drops by 2 each frame until it is below offsetX - 240 and then jumps to
     * offsetX + 168.
     */
    private void drawName() {
        if (selectedItem != null) {
            graphics.setColor(0);
            if (selectedItem.description.length() > maxNameLength) {
                // The description moves 2 pixels per frame, about every 100 ms in run. Once its
                // whole width (length times charWidth) has passed the left edge, it restarts from
                // the right. This assumes every glyph is charWidth wide.
                nameScroll -= 2;
                if (nameScroll < -(selectedItem.description.length() * TitleScreen.charWidth) + TitleScreen.offsetX) {
                    nameScroll = (maxNameLength * TitleScreen.charWidth) + TitleScreen.offsetX;
                }
                graphics.drawString(selectedItem.description, nameScroll + 2, nameY, Graphics.LEFT | Graphics.TOP);
            } else {
                // Short text is centred on nameX + 2, and the scroll position is held at rest.
                nameScroll = nameX;
                graphics.drawString(selectedItem.description, nameScroll + 2, nameY, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (selectedEquip != null) {
            graphics.setColor(0);
            // Same scrolling as for items.
            if (selectedEquip.description.length() > maxNameLength) {
                nameScroll -= 2;
                if (nameScroll < -(selectedEquip.description.length() * TitleScreen.charWidth) + TitleScreen.offsetX) {
                    nameScroll = (maxNameLength * TitleScreen.charWidth) + TitleScreen.offsetX;
                }
                graphics.drawString(selectedEquip.description, nameScroll + 2, nameY, Graphics.LEFT | Graphics.TOP);
            } else {
                nameScroll = nameX;
                graphics.drawString(selectedEquip.description, nameScroll + 2, nameY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Up arrow when rows are hidden above, down arrow when rows remain below; with 6 entries and
     * scrollOffset 2, 2 + 4 is not below 6, so only the up arrow shows. Both use the arrowUp
     * sprite, frame 0 for up and frame 1 for down.
     */
    private void drawScrollArrows() {
        if (scrollOffset > 0) {
            arrowUp.setPosition(arrowUpX, arrowUpY);
            arrowUp.setFrame(0);
            arrowUp.paint(graphics);
        }
        if (scrollOffset + visibleRows < entries.size()) {
            arrowUp.setPosition(arrowDownX, arrowDownY);
            arrowUp.setFrame(1);
            arrowUp.paint(graphics);
        }
    }

    /**
     * Repaints the whole buy screen: frame, panels, header, visible rows priced at price times
     * multiplier, party comparison, description and scroll arrows. The selection is set while the
     * cursor row is drawn and drawSlots reads it afterwards, so that order matters. With
     * drawCountText true it ends with either the owned count or emptyText; runBuy passes false so
     * its prompt can use that space.
     */
    public final void drawBuyList(boolean drawCountText) {
        MessageBox.drawTiledFrame(TitleScreen.offsetX, TitleScreen.offsetY, 176, 192, InputHandler.instance.frameImage);
        layers.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        drawHeader();
        InventoryItem item = null;
        Equipment equip = null;
        // With fewer entries than visibleRows only that many rows are drawn; in buy mode the key
        // handling keeps scrollOffset + i inside the vector.
        int visibleCount = Math.min(entries.size(), visibleRows);
        for (int i = 0; i < visibleCount; i++) {
            Object entry = entries.elementAt(scrollOffset + i);
            if (entry instanceof InventoryItem) {
                item = (InventoryItem) entry;
                if (cursor == scrollOffset + i) {
                    graphics.setColor(selectedColor);
                    drawCursor(i);
                    selectedItem = item;
                    selectedEquip = null;
                    loadSelection(item.id);
                } else {
                    graphics.setColor(normalColor);
                }
                // Items use their own icon frame, equipment the frame given by its kind.
                itemIcon.setFrame(item.icon);
                itemIcon.setPosition(iconX, rowY + (rowHeight * i));
                itemIcon.paint(graphics);
                // Price right-aligned at countX through drawNumber.
                drawNumber(item.price * multiplier, countX, countY + (rowHeight * i));
                graphics.drawString(item.name, iconX + itemIcon.getWidth(), rowY + (rowHeight * i), 0);
            } else if (entry instanceof Equipment) {
                equip = (Equipment) entry;
                if (cursor == scrollOffset + i) {
                    graphics.setColor(selectedColor);
                    drawCursor(i);
                    selectedEquip = equip;
                    selectedItem = null;
                    loadSelection(equip.id);
                } else {
                    graphics.setColor(normalColor);
                }
                itemIcon.setFrame(equip.kind);
                itemIcon.setPosition(iconX, rowY + (rowHeight * i));
                itemIcon.paint(graphics);
                drawNumber(equip.price * multiplier, countX, countY + (rowHeight * i));
                graphics.drawString(equip.name, iconX + itemIcon.getWidth(), rowY + (rowHeight * i), 0);
            }
        }
        drawSlots();
        drawName();
        drawScrollArrows();
        if (drawCountText) {
            graphics.setColor(normalColor);
            // Find the last '/'; once it has been overwritten the loop finds nothing and
            // slashIndex keeps its earlier value.
            for (int i = 0; i < countChars.length; i++) {
                if (countChars[i] == '/') {
                    slashIndex = i + 1;
                }
            }
            // Overwrite the slash and the character after it with digit entry 10, then write the
            // count right to left ending at slashIndex. Example: a count of 7 leaves entry 10 at
            // the slash and 7 after it; 12 puts 1 at the slash and 2 after it. Counts of three or
            // more digits run into the characters before the slash.
            countChars[slashIndex - 1] = digitChars[10];
            countChars[slashIndex] = digitChars[10];
            if (pendingSelection[0] != 0) {
                int count = pendingSelection[1];
                int i = 0;
                while (count > 0) {
                    int digit = count % 10;
                    countChars[slashIndex - i] = digitChars[digit];
                    count -= digit;
                    count /= 10;
                    i++;
                }
                // drawText repaints the list before writing, so the count appears over a fresh
                // frame.
                drawText(countChars, lineLength);
            } else {
                drawText(emptyText, lineLength);
            }
        }
        TitleScreen.clearLowerArea(graphics);
    }

    /**
     * Asks yes or no to buy quantity of the selected entry, then charges only for what the
     * inventory accepts. Example: price 30, multiplier 2 and quantity 3 cost 180; with 200 money
     * and room for 2, addItem returns 2, 120 is spent and buyFailText shows. A total above the
     * money buys nothing. The outcome stays up for a second, and the method returns once all keys
     * are released.
     */
    public final void runBuy() {
        // Busy-wait for the confirm press to be released so it does not also answer the prompt.
        while (canvas.getKeyStates() != 0) {
        }
        int keyStates = canvas.getKeyStates();
        boolean selectedYes = false;
        // The choice starts at no, left picks yes and right picks no. Only FIRE_PRESSED alone
        // (256) ends the loop, and that frame is still drawn first because keys are read before
        // drawing.
        while (keyStates != 256) {
            keyStates = canvas.getKeyStates();
            drawBuyList(false);
            graphics.setColor(normalColor);
            graphics.drawString(buyPrompt, promptX, promptY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(yesLabel, yesX, buttonY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(noLabel, noX, buttonY, Graphics.LEFT | Graphics.TOP);
            switch (keyStates) {
                case 4: // left
                    selectedYes = true;
                    break;
                case 32: // right
                    selectedYes = false;
                    break;
            }
            if (selectedYes) {
                graphics.setColor(selectedColor);
                graphics.drawString(yesLabel, yesX, buttonY, Graphics.LEFT | Graphics.TOP);
                titleCursor.setPosition(yesCursorX, buttonY);
            } else {
                graphics.setColor(selectedColor);
                graphics.drawString(noLabel, noX, buttonY, Graphics.LEFT | Graphics.TOP);
                titleCursor.setPosition(noCursorX, buttonY);
            }
            titleCursor.paint(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }
        if (selectedYes) {
            if (selectedItem != null) {
                int totalCost = selectedItem.price * quantity * multiplier;
                Inventory inv = RPGMIDlet.instance.inventory;
                if (totalCost > inv.money) {
                    drawText(noMoneyText, lineLength);
                } else {
                    // addItem returns how many were taken, which may be fewer than asked.
                    int inserted = inv.addItem(selectedItem, quantity);
                    int cost = selectedItem.price * multiplier * inserted;
                    if (inserted < quantity) {
                        // Money is taken only for the inserted count, and only when it is above 0.
                        if (inserted > 0) {
                            inv.spendMoney(cost);
                        }
                        drawText(buyFailText, lineLength);
                    } else {
                        inv.spendMoney(cost);
                        loadSelection(selectedItem.id);
                        drawBuyList(true);
                    }
                }
            } else if (selectedEquip != null) {
                int totalCost = selectedEquip.price * quantity * multiplier;
                Inventory inv = RPGMIDlet.instance.inventory;
                if (totalCost > inv.money) {
                    drawText(noMoneyText, lineLength);
                } else {
                    int inserted = inv.addEquipment(selectedEquip, quantity);
                    int cost = selectedEquip.price * multiplier * inserted;
                    if (inserted < quantity) {
                        if (inserted > 0) {
                            inv.spendMoney(cost);
                        }
                        drawText(buyFailText, lineLength);
                    } else {
                        inv.spendMoney(cost);
                        loadSelection(selectedEquip.id);
                        drawBuyList(true);
                    }
                }
            }
        } else {
            drawBuyList(true);
        }
        // Hold the outcome for a second, then wait until all keys are released so run does not
        // read the same press.
        canvas.flushGraphics();
        TitleScreen.sleep(1000);
        while (canvas.getKeyStates() != 0) {
        }
    }

    /**
     * Copies the first two values of the inventory record for entryId into pendingSelection,
     * searching items before equipment; when neither holds it, both become 0, which the rest of
     * the class reads as not owned.
     */
    private void loadSelection(int entryId) {
        Inventory inv = RPGMIDlet.instance.inventory;
        int[] data = inv.findItem(entryId);
        if (data == null) {
            data = inv.findEquipment(entryId);
        }
        if (data != null) {
            pendingSelection[0] = data[0];
            pendingSelection[1] = data[1];
        } else {
            pendingSelection[0] = 0;
            pendingSelection[1] = 0;
        }
    }

    /**
     * Draws value right-aligned at x, using the add strip and addIcon when it is zero or positive,
     * or its magnitude with the del strip and delIcon when negative; the sign icon lands one step
     * left of the leading digit. Example: -12 puts 2 at x, 1 at x - w and delIcon at x - 2w, where
     * w is the money digit width used as the step for every strip.
     */
    private void drawSignedNumber(int value, int x, int y) {
        if (value >= 0) {
            addDigits.setPosition(x, y);
            int digit;
            if (value == 0) {
                addDigits.setFrame(0);
                addDigits.paint(graphics);
                addDigits.move(-moneyDigits.getWidth(), 0);
            }
            while (value > 0) {
                digit = value % 10;
                addDigits.setFrame(digit);
                addDigits.paint(graphics);
                addDigits.move(-moneyDigits.getWidth(), 0);
                value -= digit;
                value /= 10;
            }
            addIcon.setPosition(addDigits.getX(), y);
            addIcon.paint(graphics);
        } else {
            delDigits.setPosition(x, y);
            int digit;
            int abs = Math.abs(value);
            while (abs > 0) {
                digit = abs % 10;
                delDigits.setFrame(digit);
                delDigits.paint(graphics);
                delDigits.move(-moneyDigits.getWidth(), 0);
                abs -= digit;
                abs /= 10;
            }
            delIcon.setPosition(delDigits.getX(), y);
            delIcon.paint(graphics);
        }
    }

    /**
     * Draws a non-negative value with its last digit at x and each higher digit one frame width
     * further left, so 305 shows 5 at x, 0 at x - w and 3 at x - 2w. Zero draws a single 0; a
     * negative value draws nothing.
     */
    private void drawNumber(int value, int x, int y) {
        moneyDigits.setPosition(x, y);
        int digit;
        if (value == 0) {
            moneyDigits.setFrame(0);
            moneyDigits.paint(graphics);
        }
        while (value > 0) {
            digit = value % 10;
            moneyDigits.setFrame(digit);
            moneyDigits.paint(graphics);
            moneyDigits.move(-moneyDigits.getWidth(), 0);
            value -= digit;
            value /= 10;
        }
    }

    /**
     * Same layout as drawBuyList, but prices are price divided by multiplier, rounded down, so 45
     * with multiplier 2 shows 22. With drawCountText true and an empty list it shows
     * emptyListLabel, blocks polling every 500 ms until a key is down and then ends run's loop;
     * when the entry is not owned no text is drawn.
     */
    public final void drawSellList(boolean drawCountText) {
        MessageBox.drawTiledFrame(TitleScreen.offsetX, TitleScreen.offsetY, 176, 192, InputHandler.instance.frameImage);
        layers.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        drawHeader();
        InventoryItem item;
        Equipment equip;
        int visibleCount = Math.min(entries.size(), visibleRows);
        for (int i = 0; i < visibleCount; i++) {
            Object entry = entries.elementAt(scrollOffset + i);
            if (entry instanceof InventoryItem) {
                item = (InventoryItem) entry;
                if (cursor == scrollOffset + i) {
                    graphics.setColor(selectedColor);
                    drawCursor(i);
                    selectedItem = item;
                    selectedEquip = null;
                    loadSelection(item.id);
                } else {
                    graphics.setColor(normalColor);
                }
                itemIcon.setFrame(item.icon);
                itemIcon.setPosition(iconX, rowY + (rowHeight * i));
                itemIcon.paint(graphics);
                drawNumber(item.price / multiplier, countX, countY + (rowHeight * i));
                graphics.drawString(item.name, iconX + itemIcon.getWidth(), rowY + (rowHeight * i), 0);
            } else if (entry instanceof Equipment) {
                equip = (Equipment) entry;
                if (cursor == scrollOffset + i) {
                    graphics.setColor(selectedColor);
                    drawCursor(i);
                    selectedEquip = equip;
                    selectedItem = null;
                    loadSelection(equip.id);
                } else {
                    graphics.setColor(normalColor);
                }
                itemIcon.setFrame(equip.kind);
                itemIcon.setPosition(iconX, rowY + (rowHeight * i));
                itemIcon.paint(graphics);
                drawNumber(equip.price / multiplier, countX, countY + (rowHeight * i));
                graphics.drawString(equip.name, iconX + itemIcon.getWidth(), rowY + (rowHeight * i), 0);
            }
        }
        drawSlots();
        drawName();
        drawScrollArrows();
        if (drawCountText) {
            graphics.setColor(normalColor);
            for (int i = 0; i < countChars.length; i++) {
                if (countChars[i] == '/') {
                    slashIndex = i + 1;
                }
            }
            countChars[slashIndex - 1] = digitChars[10];
            countChars[slashIndex] = digitChars[10];
            
            // An empty list ends the screen from inside this draw, after the player presses any
            // key.
            if (entries.size() == 0) {
                drawText(emptyListLabel.toCharArray(), lineLength);
                canvas.flushGraphics();
                while (InputHandler.instance.canvas.getKeyStates() == 0) {
                    TitleScreen.sleep(500);
                }
                running = false;
            } else if (pendingSelection[0] != 0) {
                int count = pendingSelection[1];
                int i = 0;
                while (count > 0) {
                    int digit = count % 10;
                    countChars[slashIndex - i] = digitChars[digit];
                    count -= digit;
                    count /= 10;
                    i++;
                }
                drawText(countChars, lineLength);
            }
        }
        TitleScreen.clearLowerArea(graphics);
    }

    /**
     * Same yes or no prompt as runBuy; on yes it removes up to quantity and pays the sell price
     * for each one removed. When none remain, the row is dropped and cursor and scrollOffset each
     * move up one, not below 0; otherwise the owned count is refreshed. quantity returns to 0 only
     * on yes.
     */
    public final void runSell() {
        while (canvas.getKeyStates() != 0) {
        }
        int keyStates = canvas.getKeyStates();
        boolean selectedYes = false;
        while (keyStates != 256) {
            keyStates = canvas.getKeyStates();
            drawSellList(false);
            graphics.setColor(normalColor);
            graphics.drawString(sellPrompt, promptX, promptY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(yesLabel, yesX, buttonY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(noLabel, noX, buttonY, Graphics.LEFT | Graphics.TOP);
            switch (keyStates) {
                case 4://left
                    selectedYes = true;
                    break;
                case 32://right
                    selectedYes = false;
                    break;
            }
            if (selectedYes) {
                graphics.setColor(selectedColor);
                graphics.drawString(yesLabel, yesX, buttonY, Graphics.LEFT | Graphics.TOP);
                titleCursor.setPosition(yesCursorX, buttonY);
            } else {
                graphics.setColor(selectedColor);
                graphics.drawString(noLabel, noX, buttonY, Graphics.LEFT | Graphics.TOP);
                titleCursor.setPosition(noCursorX, buttonY);
            }
            titleCursor.paint(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }
        if (selectedYes) {
            if (selectedItem != null) {
                int removedCount = RPGMIDlet.instance.inventory.removeItem(selectedItem.id, quantity);
                // Division comes first, so the unit price is rounded down before multiplying: 3
                // removed at price 45 with multiplier 2 pay 22 * 3 = 66.
                RPGMIDlet.instance.inventory.addMoney(selectedItem.price / multiplier * removedCount);
                // A null lookup means the last copy has been sold.
                if (RPGMIDlet.instance.inventory.findItem(selectedItem.id) == null) {
                    // The row at cursor is the sold entry, because the list draw took the
                    // selection from that row.
                    entries.removeElementAt(cursor);
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    selectedItem = null;
                } else {
                    loadSelection(selectedItem.id);
                }
            } else if (selectedEquip != null) {
                int removedCount = RPGMIDlet.instance.inventory.removeEquipment(selectedEquip.id, quantity);
                RPGMIDlet.instance.inventory.addMoney(selectedEquip.price / multiplier * removedCount);
                if (RPGMIDlet.instance.inventory.findEquipment(selectedEquip.id) == null) {
                    entries.removeElementAt(cursor);
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    selectedEquip = null;
                } else {
                    loadSelection(selectedEquip.id);
                }
            }
            quantity = 0;
        }
        // Redraw with the count; if the list is now empty, drawSellList ends the screen.
        drawSellList(true);
        canvas.flushGraphics();
        TitleScreen.sleep(1000);
        TitleScreen.waitForRelease(canvas);
    }

    /**
     * Repaints the current list without count text, then writes text in lines of lineLength
     * characters from promptY, rowHeight apart. Example: 30 characters with lineLength 13 give
     * ceil(30 / 13) = 3 lines of 13, 13 and 4.
     */
    private void drawText(char[] text, int lineLength) {
        int lineCount = (int) Math.ceil((double) text.length / lineLength);
        switch (mode) {
            case 1:
                drawBuyList(false);
                break;
            case 2:
                drawSellList(false);
                break;
        }
        for (int i = 0; i < lineCount; i++) {
            graphics.setColor(normalColor);
            // The last line takes only the characters left, so drawChars stays inside the array.
            graphics.drawChars(text, i * lineLength, Math.min(text.length - (i * lineLength), lineLength), textX, promptY + (i * rowHeight), 0);
        }
    }
}
