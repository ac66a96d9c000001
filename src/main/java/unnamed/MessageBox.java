/*
 * Reads one message box definition from a binary stream and draws its text one page at a time. The
 * constructor reads fields in a fixed order that must match how the data was written. drawText
 * colors and places the characters between two indexes over up to three lines. Before that, it may
 * tile a frame backdrop through drawTiledFrame and draw a portrait with an outlined label. The
 * layout fields (box position, line Y values, column limits) are not read from the stream and need
 * values before drawText runs; limitFrameRate pads a frame loop out to 33 ms.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBox extends ActionEffect {
	
	// Constructor
	MessageBox(DataInputStream istream) {

        super.type = 1;
		
        try {
            // The range count is a signed byte, so at most 127 ranges fit.
            this.colorRanges = new int[istream.readByte()][3];
		
			for (int i = 0; i < this.colorRanges.length; i++) {
                this.colorRanges[i][0] = istream.readInt();
				this.colorRanges[i][1] = istream.readInt();
				this.colorRanges[i][2] = istream.readInt();
			}

            this.text = istream.readUTF();
			this.textId = istream.readInt();
			this.pauseAfter = istream.readBoolean();
            this.hasSprite = istream.readBoolean();
			this.offsetX = istream.readInt();
			
			// MessageBox type
            this.styleType = istream.readInt();
			// Styles 1, 2 and 3 share the same opening: the outline flag, the outline block only
			// when that flag is set, and the icon side. Style 2 then adds extraValue, and style 3
			// adds extraValue and hasExtra; style 0 and any other value read nothing here.
			switch (this.styleType) {
				case 1:
                    this.hasOutline = istream.readBoolean();
                    
                    if (this.hasOutline) {
						this.outlineText = istream.readUTF();
						this.fillColor = istream.readInt();
						this.outlineColor = istream.readInt();
                        this.outlineWidth = istream.readInt();
					}
	
                    this.iconOnRight = istream.readBoolean(); // true if the secondary image is drawn at the right side of the box image
					break;
				case 2:
	
                    this.hasOutline = istream.readBoolean();
                    
                    if (this.hasOutline) {
						this.outlineText = istream.readUTF();
						this.fillColor = istream.readInt();
						this.outlineColor = istream.readInt();
                        this.outlineWidth = istream.readInt();
					}
	
                    this.iconOnRight = istream.readBoolean();

                    this.extraValue = istream.readInt();
					break;
				case 3:

                    this.hasOutline = istream.readBoolean();
                    
                    if (this.hasOutline) {
						this.outlineText = istream.readUTF();
						this.fillColor = istream.readInt();
						this.outlineColor = istream.readInt();
                        this.outlineWidth = istream.readInt();
					}
	
                    this.iconOnRight = istream.readBoolean();
                    this.extraValue = istream.readInt();
                    this.hasExtra = istream.readBoolean();
			}
	
			// Every nonzero style reads the secondary text and image block, including values above
			// 3 that matched no case in the switch.
			if (this.styleType != 0) {
	
                this.secondaryText = istream.readUTF();
                this.hasSecondaryImage = istream.readBoolean();
				
                if (this.hasSecondaryImage) {
                    this.secondaryImageName = istream.readUTF();
					this.secondaryX = istream.readInt();
					this.secondaryY = istream.readInt();
				}
			}
		} catch (IOException e) {
            // An IOException stops reading where it happened, and fields not yet read keep their
            // Java defaults of null, 0 or false.
            e.printStackTrace();
		}
	}
	
	// Draw this message box; returns true once all lines are filled
	final boolean drawText(String text, Graphics gfx, Image portrait, Image classImage, int dstX, int startIndex, int endIndex, int charWordLength) {
		
		int line = 0;
		int column = 0;
		
        // For two-line boxes the column limits come from the argument, with the second line one
        // shorter: charWordLength 9 gives 9 and 8. Other line counts keep the preset limits.
        if (this.maxLineCount == 2) {
            this.firstLineColumns = charWordLength; // line 0
			this.secondLineColumns = charWordLength - 1; // line 1
		}
		
        int charWidth = TitleScreen.charWidth;
		boolean stop = false;
		
		InputHandler.instance.render();
		
		// Draw the framed backdrop across the screen
		if (this.hasSprite) {
            // This draws through InputHandler.instance.graphics, not gfx.
            drawTiledFrame(0, this.decorY, TitleScreen.screenWidth, InputHandler.instance.boxHeight, InputHandler.instance.frameImage);
		}
			
		// draw portrait
		if (this.styleType != 0) {
			// With a nonzero style, portrait must not be null, because its position and width
			// place the icon.
			gfx.drawImage(portrait, this.boxX, this.boxY, Graphics.TOP | Graphics.LEFT);
			
            if (classImage != null) {
                if (this.iconOnRight) {
                    // Right-aligns the icon inside the portrait, inset by secondaryX. For example,
                    // portrait width 40, secondaryX 2 and icon width 10 put it at boxX + 28.
                    gfx.drawImage(classImage, this.boxX + portrait.getWidth() - this.secondaryX - classImage.getWidth(), this.boxY + this.secondaryY, Graphics.TOP | Graphics.LEFT);

				} else {
					gfx.drawImage(classImage, this.boxX + this.secondaryX, this.boxY + this.secondaryY, Graphics.TOP | Graphics.LEFT);
				}
			}
	
            if (this.hasOutline) {
				// Four copies drawn one pixel up, down, left and right in outlineColor, then one
				// on top in fillColor, give a one-pixel outline. fillColor also stays the current
				// color for text characters that no range covers.
				gfx.setColor(this.outlineColor);
                gfx.drawString(this.outlineText, this.boxX + 3, this.textY - 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(this.outlineText, this.boxX + 3, this.textY + 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(this.outlineText, this.boxX + 3 - 1, this.textY, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(this.outlineText, this.boxX + 3 + 1, this.textY, Graphics.TOP | Graphics.LEFT);
				gfx.setColor(this.fillColor);
				gfx.drawString(this.outlineText, this.boxX + 3, this.textY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		for (int i = startIndex; i < endIndex; i++) {
			// Every range is tested, so when ranges overlap the last matching one wins; a
			// character outside all ranges keeps whatever color was set last.
			for (int rangeIndex = 0; rangeIndex < this.colorRanges.length; rangeIndex++) {
                if (i >= this.colorRanges[rangeIndex][1] && i < this.colorRanges[rangeIndex][2]) {
					gfx.setColor(this.colorRanges[rangeIndex][0]);
				}
			}
	
            // A newline moves to the next line without being drawn or using a column. Characters
            // past the last line are not drawn, but the loop still runs through them.
            if (text.charAt(i) == '\n') {
				++line;
				column = 0;
			} else if (line < this.maxLineCount) {
				switch (line) {
					case 0: {
						gfx.drawChar(text.charAt(i), dstX + column * charWidth, this.firstLineY, Graphics.TOP | Graphics.LEFT);
						++column;
	
                        if (column >= this.firstLineColumns) {
							++line;
							column = 0;
						}
	
						break;
					}
					case 1: {
						gfx.drawChar(text.charAt(i), dstX + column * charWidth, this.secondLineY, Graphics.TOP | Graphics.LEFT);
						++column;
	
                        if (column >= this.secondLineColumns) {
							++line;
							column = 0;
						}
	
						break;
					}
					case 2:
						gfx.drawChar(text.charAt(i), dstX + column * charWidth, this.thirdLineY, Graphics.TOP | Graphics.LEFT);
						++column;
	
                        if (column >= this.thirdLineColumns) {
							++line;
						}
				}
			}
		}

		// Returns true once the text passes the last line, including when the last line is exactly
		// full. With 3 lines of 9 columns each, the 27th character sets line to 3.
		if (line >= this.maxLineCount) {
            stop = true;
		}
	
		return stop;
	}

	/**
	 * Tiles a 3x3 frame sprite: frames 0, 2, 6 and 8 are the corners, 1 and 7 the top and bottom
	 * edges, 3 and 5 the sides, and 4 the fill. Tiles are treated as square, using the sprite
	 * width for both axes, and all painting goes to InputHandler.instance.graphics.
	 */
	public static void drawTiledFrame(int startX, int startY, int width, int height, Sprite borderSprite) {
		int x = startX;
		int y = startY;
		int cornerSize = borderSprite.getWidth();
		// The loops step one tile at a time and stop on reaching or passing this limit, so the
		// frame size rounds up to whole tiles. With startX 0, width 48 and tile 8, maxX is 32:
		// edges sit at 8 to 32 and the right corner at 40, spanning exactly 48. Width 50 gives
		// edges up to 40 and a right corner at 48.
		int maxX = startX + width - (cornerSize << 1);
		int maxY = startY + height - (cornerSize << 1);
		
		// Draw top left corner
		borderSprite.setFrame(0);
        borderSprite.setPosition(x, y);
		borderSprite.paint(InputHandler.instance.graphics);

		// Draw top edge
		borderSprite.setFrame(1);
		while (x < maxX) {
			x += cornerSize;
            borderSprite.setPosition(x, y);
			borderSprite.paint(InputHandler.instance.graphics);
        }

		// Draw top right corner
		borderSprite.setFrame(2);
        borderSprite.setPosition(x + cornerSize, y);
		borderSprite.paint(InputHandler.instance.graphics);
		
		// Draw middle rows: left side, fill, right side
		while (y < maxY) {
			int i = startX;
			y += cornerSize;
			borderSprite.setFrame(3);
            borderSprite.setPosition(i, y);
			borderSprite.paint(InputHandler.instance.graphics);
			borderSprite.setFrame(4);
			
			while (i < maxX) {
				i += cornerSize;
                borderSprite.setPosition(i, y);
				borderSprite.paint(InputHandler.instance.graphics);
			}

			borderSprite.setFrame(5);
            borderSprite.setPosition(i + cornerSize, y);
			borderSprite.paint(InputHandler.instance.graphics);
		}

		// Draw bottom left corner
		int bottomX = startX;
		// One tile below the last middle row, or directly under the top row when there were no
		// middle rows.
		int bottomY = y + cornerSize;
		borderSprite.setFrame(6);
        borderSprite.setPosition(bottomX, bottomY);
		borderSprite.paint(InputHandler.instance.graphics);

		// Draw bottom edge
		borderSprite.setFrame(7);
		while (bottomX < maxX) {
			bottomX += cornerSize;
            borderSprite.setPosition(bottomX, bottomY);
			borderSprite.paint(InputHandler.instance.graphics);
		}
		// Draw bottom right corner
		borderSprite.setFrame(8);
        borderSprite.setPosition(bottomX + cornerSize, bottomY);
		borderSprite.paint(InputHandler.instance.graphics);
	}
	
	// Sleep out the rest of a 33 ms frame (about 30 fps)
	static void limitFrameRate(long frameStartTime) {
		// For example, a 20 ms frame sleeps 13 ms, and a frame of 33 ms or longer returns at once.
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - frameStartTime;
		if (elapsedTime < 33L) {
            TitleScreen.sleep((int) (33L - elapsedTime));
        }
	}

	/**
	 * Defaults to three lines; 2 is the only value for which drawText sets the column limits
	 * itself.
	 */
	int maxLineCount = 3;
	String text;
	String caption;
	int[][] colorRanges; // color, first and end character index of each range
	boolean pauseAfter;
	int textId;
 	/**
 	 * Read from the stream; when true, drawText tiles the frame across the full screen width at
 	 * decorY.
 	 */
 	private boolean hasSprite;
	int offsetX;
	int styleType; // MessageBox Type
	boolean hasExtra; // style type 3
	int extraValue; // style type 2 and 3
	private boolean hasOutline;
	private String outlineText;
	private int fillColor;
	private int outlineColor;
	int outlineWidth;
	String secondaryText;
    Image frameImage;
    boolean iconOnRight;
    boolean hasSecondaryImage;
    String secondaryImageName;
    Image secondaryImage;
    /**
     * Offsets of the icon from the portrait's top and left edge, or from its right edge when
     * iconOnRight is set.
     */
    private int secondaryX;
    private int secondaryY;
	/**
	 * Top of the full-width backdrop, whose height comes from InputHandler.instance.boxHeight.
	 */
	int decorY;
    int boxX;
    int boxY;
    int textY;
    int firstLineY;
    int secondLineY;
    int thirdLineY;
    /**
     * Characters per line before wrapping; drawText overwrites the first two when maxLineCount is
     * 2.
     */
    int firstLineColumns;
    int secondLineColumns;
    int thirdLineColumns;
}
