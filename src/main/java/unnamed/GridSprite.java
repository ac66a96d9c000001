/*
 * Moves a map character tile by tile on a 20-pixel grid and keeps the shared occupancy grid in
 * Level up to date. A step starts in a tryMove method, which checks bounds and the target tile,
 * reserves that tile and sets stepRemaining to 20. The matching move method then shifts the sprite
 * stepSize pixels per call, and once stepRemaining runs out it frees the old tile and commits
 * nextGridX or nextGridY. update drives this every tick: an unfinished step always continues
 * first, and only an idle sprite counts ticks and runs its mode (random wandering, chasing the
 * player, or a command script). Frames come from a sheet of 3 columns by 4 rows, one row per
 * facing.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GridSprite extends Sprite {
  static Random random = new Random(System.currentTimeMillis());
  private double moveProgress = 0;
  private int pixelX,pixelY;
  /**
   * stepSize is copied from speed only when a step starts, so a speed change reaches the next
   * step, not the current one.
   */
  byte gridX, gridY, facing, stepSize, speed;
  byte nextGridX, nextGridY;
  Level level;
  /**
   * Frame numbers index the 3-column sheet; each row starts at 0, 3, 6 or 9, which are the values
   * facing takes. The middle column is repeated to give a four-beat walk cycle.
   */
  static final byte[] walkUp			= { 3, 4, 5, 4 };
  static final byte[] walkDown		= { 0, 1, 2, 1 };
  static final byte[] walkLeft		= { 6, 7, 8, 7 };
  static final byte[] walkRight		= { 9, 10, 11, 10 };
  private byte frameIndex;
  byte mode;
  byte tickCounter;
  byte pauseTicks;
  boolean movingUp, movingDown, movingLeft, movingRight;
  /**
   * Pixels still to travel in the current step; any nonzero moving flag means a step is under way.
   */
  int stepRemaining;
  private Image currentImage;
  String imageName;
  private int frameColumns, frameRows, delayTicks;
  int scriptIndex;
  byte layer;
  boolean animateWalk, animating, hasNoImage, busy, jumping;
  byte startZone;
  Vector script;
  boolean loopScript, forceMove;
  /**
   * Passed to the Sprite constructor, so it has to be assigned before any GridSprite is built.
   */
  static Image blankImage;
  boolean stopped;
  
  /**
   * With an empty image name the sprite marks no tiles and so blocks nothing.
   */
  GridSprite(Level level) {
    super(blankImage, 3, 4);
    delayTicks = 0;
    scriptIndex = 0;
    animateWalk = true;
    jumping = false;
    facing = 0;
    stepSize = 1;
    speed = 1;
    pauseTicks = 4;
    frameColumns = 3;
    frameRows = 4;
    this.level = level;
    loadSprite("", frameColumns, frameRows);
    startZone = level.startZone;
    level.addObject(this);
  }
  
  GridSprite(Level level,String imageName) {
    super(blankImage,3,4);
    delayTicks = 0;
    scriptIndex = 0;
    animateWalk = true;
    jumping = false;
    facing = 0;
    stepSize = 1;
    speed = 1;
    pauseTicks = 4;
    frameColumns = 3;
    frameRows = 4;
    this.level = level;
    // Not placed yet: the tile (0,0) that loadSprite reserves is handed back as it was.
    byte origin = level.occupied[0][0];
    loadSprite(imageName, frameColumns, frameRows);
    level.occupied[0][0] = origin;
    startZone = level.startZone;
    level.addObject(this);
  }
  
  /**
   * Frame size is the image size divided by columns and rows: a 72 by 128 sheet split 3 by 4 gives
   * 24 by 32 frames. An empty name frees the tile at the current grid position, and a named image
   * reserves it.
   */
  public final void loadSprite(String imageName,int columns,int rows){
    if (imageName.equals("")) {
      currentImage = blankImage;
      hasNoImage = true;
      if(InputHandler.instance.level != null) InputHandler.instance.level.occupied[gridY][gridX] = 0;
    } else {
      hasNoImage = false;
      currentImage = InputHandler.instance.loadImage("/images/"+imageName);
      if(InputHandler.instance.level != null) markTile(gridX,gridY);
    }
    this.imageName = imageName;
    setImage(currentImage,currentImage.getWidth()/columns,currentImage.getHeight()/rows);
    placeAt(gridX,gridY);
    defineReferencePixel(getWidth()/2,getHeight()/2);
  }

  /**
   * The sprite is centred horizontally on the tile and bottom-aligned: for a 24 by 32 frame at
   * grid (2,3), x = 40 - 2 = 38 and y = 60 - 12 = 48. The occupancy grid is not touched here.
   */
  public final void placeAt(byte gridX, byte gridY) {
    this.gridX = gridX;
    this.gridY = gridY;
    movingUp = movingDown = movingLeft = movingRight = false;
    stepRemaining = 0;
    setPosition(((gridX * 20) - ((getWidth() - 20) / 2)), ((gridY * 20) - (getHeight() - 20)));
  }
  
  /**
   * Rounds down to a row start, so 7 gives 6; a negative direction leaves facing unchanged.
   */
  public final void setFrameGroup(int direction) {
    if(direction >= 9) { facing = 9; return; }
    if(direction >= 6) { facing = 6; return; }
    if(direction >= 3) { facing = 3; return; }
    if(direction >= 0) { facing = 0; return; }
  }
  
  /**
   * Refuses when no image name is set. force skips both the free-tile check and the reservation
   * but still keeps the map bounds. The reserved tile stays marked, because it becomes the
   * sprite's own tile when the step ends.
   */
  public boolean tryMoveUp(boolean force) {
    if(imageName == null) return false;
    nextGridY = (byte)(gridY - 1);
    if ((nextGridY < 0) || (!(force || isTileFree(gridX,nextGridY)))) return false;
    if (force == false) markTile(gridX,nextGridY);
    stepSize = speed;
    movingUp = true;
    stepRemaining = 20;
    return true;
  }

  public boolean tryMoveDown(boolean force) {
    if(imageName == null) return false;
    nextGridY = (byte)(gridY + 1);
    if ((nextGridY >= level.height) || (!(force || isTileFree(gridX,nextGridY)))) return false;
    if (force == false) markTile(gridX,nextGridY);
    stepSize = speed; 
    movingDown = true;
    stepRemaining = 20;
    return true;
  }

  public boolean tryMoveLeft(boolean force) {
    if(imageName == null) return false;
    nextGridX = (byte)(gridX - 1);
    if ((nextGridX < 0) || (!(force || isTileFree(nextGridX,gridY)))) return false;
    if (force == false) markTile(nextGridX,gridY);
    stepSize = speed;
    movingLeft = true;
    stepRemaining = 20;
    return true;
  }

  public boolean tryMoveRight(boolean force) {
    if(imageName == null) return false;
    nextGridX = (byte)(gridX + 1);
    if ((nextGridX >= level.width) || (!(force || isTileFree(nextGridX,gridY)))) return false;
    if (force == false) markTile(nextGridX,gridY);
    stepSize = speed;
    movingRight = true;
    stepRemaining = 20;
    return true;
  }
  
  /**
   * Sprites without an image never mark tiles, so other sprites can walk through them.
   */
  public final void markTile(int gridX,int gridY){
    if(!hasNoImage) level.occupied[gridY][gridX] = 1;
  }
  
  /**
   * While busy is set, facing is frozen; script commands 7 and 8 rely on this to step without
   * turning.
   */
  public final void faceUp() {
    if (busy == true || facing == 3) return;
    facing = 3;
    setFrame(3);
  }
    
  public final void faceDown() {
    if (busy == true || facing == 0) return;
    facing = 0;
    setFrame(0);
  }
    
  public final void faceLeft() {
    if (busy == true || facing == 6) return;
    facing = 6;
    setFrame(6);
  }
    
  public final void faceRight() {
    if (busy == true || facing == 9) return;
    facing = 9;
    setFrame(9);
  }
  
  public final void update(){    
    if (movingUp){ moveUp(); return; }
	else if(movingDown) { moveDown(); return; }
	else if(movingLeft) { moveLeft(); return; }
	else if(movingRight){ moveRight(); return; }
    // The counter freezes while a step is running. With pauseTicks 4 it climbs from 0 to 5 and the
    // mode acts on the sixth idle call.
    if (tickCounter > pauseTicks) {
      switch (mode) {
        case 1 : { chooseRandomMove(); break; }
        case 2 : { chaseTarget(); break; }
        case 3 : {
          if(delayTicks > 0){ delayTicks--; break; }
          // Without loopScript, scriptIndex stays at the end, and each later action tick only does
          // this check.
          if(scriptIndex >= script.size()){ if (loopScript) { scriptIndex = 0; } break; }
          Command command = (Command)script.elementAt(scriptIndex);
          switch (command.code) {
            case 0 : {
              // A forced move reserves nothing and skips the occupancy check, but keeps the bounds.
              if(forceMove) { tryMoveUp(true); moveUp(); } else { moveUp(); }
              break;
            }
            case 1 : {
              if(forceMove) { tryMoveDown(true); moveDown(); } else { moveDown(); }
              break;
            }
            case 2 : {
              if(forceMove) { tryMoveLeft(true); moveLeft(); } else { moveLeft(); }
              break;
            }
            case 3 : {
              if(forceMove) { tryMoveRight(true); moveRight(); } else { moveRight(); }
              break;
            }
            case 4 : { chooseRandomMove(); break; }
            case 5 : { chaseTarget(); break; }
            case 9 : { walkBy(command.arg1,command.arg2,false); break; }
            // The delay counts down one per later action tick before the next command runs.
            case 10 : { delayTicks = command.arg1; break; }
            case 11 : { faceUp(); break; }
            case 12 : { faceDown(); break; }
            case 13 : { faceLeft(); break; }
            case 14 : { faceRight(); break; }
            case 15 : { speed = command.arg1; break; }
            case 16 : { pauseTicks = command.arg1; break; }
            // Steps away from the player, trying vertical first: a player above sends it down, and
            // a player on the same row or below sends it up.
            case 6 : {
              if(forceMove){
                if((InputHandler.instance.player.gridY < gridY) && (tryMoveDown(true) == true)) {
                  moveDown();
                } else if((InputHandler.instance.player.gridY >= gridY) && (tryMoveUp(true) == true)) {
                  moveUp();
                } else if ((InputHandler.instance.player.gridX < gridX) && (tryMoveRight(true) == true)) {
                  moveRight();
                } else if ((InputHandler.instance.player.gridX >= gridX) && (tryMoveLeft(true) == true)) {
                  moveLeft();
                }
              } else {
                if((InputHandler.instance.player.gridY < gridY) && (tryMoveDown(false) == true)) {
                  moveDown();
                } else if((InputHandler.instance.player.gridY >= gridY) && (tryMoveUp(false) == true)) {
                  moveUp();
                } else if ((InputHandler.instance.player.gridX < gridX) && (tryMoveRight(false) == true)) {
                  moveRight();
                } else if ((InputHandler.instance.player.gridX >= gridX) && (tryMoveLeft(false) == true)) {
                  moveLeft();
                }
              }
			  break;
            }
            // Steps forward along the current facing.
            case 7 : {
				busy = true;
				switch(facing){
					case 0: { moveDown(); break; }
					case 3: { moveUp(); break; }
					case 6: { moveLeft(); break; }
					case 9: { moveRight(); break; }
				}
				busy = false;
			  break;
            }
            // Steps backwards while keeping the facing. busy stays set until the step lands, where
            // jumping clears it; a blocked step clears both at once.
            case 8 : {
				jumping = true;
				busy = true;
				switch(facing){
					case 0: { moveUp(); break; }
					case 3: { moveDown(); break; }
					case 6: { moveRight(); break; }
					case 9: { moveLeft(); break; }
				}
				if (!(movingUp || movingDown || movingLeft || movingRight)) { jumping = false; busy = false; }
			  break;
            }
          }
          // Each action tick consumes one command, even a blocked move. A step that has started is
          // finished by update's first branch before the next command.
          scriptIndex++;
          break;
        }
      }
      tickCounter = 0;
      // With animating set, the frames cycle even while the sprite stands still.
      if(animating) { advanceFrame(); } 
    } else { tickCounter++; }
  }
  
  private void chooseRandomMove() {
    // Math.abs of nextInt() % 10 yields 0 to 9, and only 0 to 3 start a step, so most action ticks
    // leave the sprite where it is.
    switch (Math.abs(random.nextInt() % 10)) {
      case 0 : { moveUp(); break;}
      case 1 : { moveDown(); break; }
      case 2 : { moveLeft(); break; }
      case 3 : { moveRight(); break; }
    }
  }
  
  /**
   * Moves toward the player, vertical before horizontal, and obeys forceMove through the tryMove
   * calls.
   */
  private void chaseTarget(){
	if((InputHandler.instance.player.gridY < gridY) && tryMoveUp(forceMove)) {      
		moveUp();
	} else if ((InputHandler.instance.player.gridY > gridY) && tryMoveDown(forceMove)) {      
		moveDown();
	} else if ((InputHandler.instance.player.gridX < gridX) && tryMoveLeft(forceMove)) {      
		moveLeft();
	} else if ((InputHandler.instance.player.gridX > gridX) && tryMoveRight(forceMove)) {
		moveRight();
	}
  }
  
  /**
   * frameIndex is shared by all four rows, so after a turn the cycle resumes at the same beat in
   * the new row.
   */
  public final void advanceFrame() {
    switch(facing){
      case 0: {
        setFrame(walkDown[frameIndex]);
        if(frameIndex < walkDown.length - 1) frameIndex++;
        else frameIndex = 0;
        break;
      }
      case 3: {
        setFrame(walkUp[frameIndex]);
        if(frameIndex < walkUp.length - 1) frameIndex++;
        else frameIndex = 0;
        break;
      }
      case 6: {
        setFrame(walkLeft[frameIndex]);
        if(frameIndex < walkLeft.length - 1) frameIndex++;
        else frameIndex = 0;
        break;
      }
      case 9: {
        setFrame(walkRight[frameIndex]);
        if(frameIndex < walkRight.length - 1) frameIndex++;
        else frameIndex = 0;
        break;
      }
    }
  }

  /**
   * The sprite turns first, even when the step is then refused. With speed 1, stepRemaining runs
   * 20 down to 1 and the frame advances at 16 and at 8, which is twice per tile.
   */
  public boolean moveUp() {
    faceUp();
    if ((movingUp == false) && (!tryMoveUp(forceMove))) return false;
    move(0,-stepSize);
    if(((stepRemaining % 8) == 0) && (animateWalk)) advanceFrame();
    stepRemaining -= stepSize;
    if (stepRemaining <= 0) {
      // The old tile is freed before gridY moves on; the destination was reserved earlier by
      // tryMoveUp.
      level.occupied[gridY][gridX] = 0;
      gridY = nextGridY;
      if(jumping) { jumping = false; busy = false; }
      movingUp = false;
    }
    return true;
  }
  
  public boolean moveDown() {
    faceDown();
    if ((movingDown == false) && (!tryMoveDown(forceMove))) return false;
    move(0,stepSize);
    if(((stepRemaining % 8) == 0) && (animateWalk)) advanceFrame();
    stepRemaining -= stepSize;
    if (stepRemaining <= 0) {
      level.occupied[gridY][gridX] = 0;
      gridY = nextGridY;
      if(jumping) { jumping = false; busy = false; }
      movingDown = false;
    }
    return true;
  }
  
  public boolean moveLeft() {
    faceLeft();
    if ((movingLeft == false) && (!tryMoveLeft(forceMove))) return false;
    move(-stepSize,0);
    if(((stepRemaining % 8) == 0) &&(animateWalk)) advanceFrame();
    stepRemaining -= stepSize;
    if (stepRemaining <= 0) {
      level.occupied[gridY][gridX] = 0;
      gridX = nextGridX;
      if(jumping) { jumping = false; busy = false; }
      movingLeft = false;
    }
    return true;
  }
  
  public boolean moveRight() {
    faceRight();
    if ((movingRight == false) && (!tryMoveRight(forceMove))) return false;
    move(stepSize,0);
    if(((stepRemaining % 8) == 0) && (animateWalk)) advanceFrame();
    stepRemaining -= stepSize;
    if (stepRemaining <= 0) {
      level.occupied[gridY][gridX] = 0;
      gridX = nextGridX;
      if(jumping) { jumping = false; busy = false; }
      movingRight = false;
    }
    return true;
  }
  
  /* Moves by (x, y) tiles along a quadratic curve in ten steps, repainting after each step. */
  public final void walkBy(int x,int y,boolean partial){
    byte destX = (byte)(gridX + x);
    byte destY = (byte)(gridY + y);
    // Nothing happens unless the destination lies inside the map and is unoccupied.
    if (!(destX < 0 || destX >= level.width || destY < 0 || destY >= level.height || level.occupied[destY][destX] != 0)) {
      int startX = getX();
      int startY = getY();
      int endX = (destX * 20) - ((getWidth() - 20) / 2);
      int endY = (destY * 20) - (getHeight() - 20);
      // With this control point the x formula reduces to (1-t)*startX + t*endX, a straight line.
      // The y control, lowered by endY/4, lifts the path: for endY 64 the midpoint sits 4 pixels
      // above the straight line.
      int controlX = startX + endX;
      int controlY = startY + endY - (endY / 4);
      // Blocks the calling thread for ten 50 ms sleeps and flushes the canvas after each step; a
      // full scene render happens only when partial is set.
      while(moveProgress < 10){
        moveProgress = moveProgress + 1.0;
        double t = (moveProgress / 10.0);
        pixelX = (int)(((1-t)*(1-t)*startX + (t*t*endX) + (t*(1-t)*controlX)));
        pixelY = (int)(((1-t)*(1-t)*startY + (t*t*endY) + (t*(1-t)*controlY)));
        setPosition(pixelX,pixelY);
        if(partial) InputHandler.instance.render();
        InputHandler.instance.canvas.flushGraphics();
        try { Thread.sleep(50); } catch(Exception error) { }
      }
      // The occupancy update runs only after the animation has finished.
      if((y != 0) || (x != 0)) { markTile(destX,destY); level.occupied[gridY][gridX] = 0; gridX = destX; gridY = destY; }
      moveProgress = 0;
    }
  }
  
  public final void setSpeed(byte speed) {
    this.speed = speed;
  }
    
  public final void setPauseTicks(byte ticks) {
    pauseTicks = ticks;
  }
  
  /**
   * Both grids are indexed by row first, then column.
   */
  public final boolean isTileFree(int gridX,int gridY){
    if ((level.occupied[gridY][gridX] != 0) || (level.blocked[gridY][gridX] != 0)) { return false; }
    return true;
  }
  
  /**
   * The stand frame is the middle column of the facing row.
   */
  public final void showStandFrame() {
    switch(facing){
      case 0: { setFrame(1); break; }
      case 3: { setFrame(4); break; }
      case 6: { setFrame(7); break; }
      case 9: { setFrame(10); break; }
    }
  }
}
