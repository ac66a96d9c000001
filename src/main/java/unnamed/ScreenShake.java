/*
 * Jitters the drawing origin of a Graphics context for a shake effect chosen by mode. Each
 * applyShake call first resets the translation to the origin, so offsets never add up across
 * calls, and the parity of frameCount flips the direction. Modes 1 to 3 shake vertically by 1, 3
 * or 5 pixels, modes 4 to 6 horizontally, and modes 7 to 9 by a random offset that the following
 * call mirrors.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ScreenShake {
  private static Random random = new Random();
  private int frameCount,i,j,mode;
  public ScreenShake(int mode) { this.mode = mode; }
  
  /** Resets the translation, then offsets it for the current shake mode. */
  public final void applyShake(Graphics g) {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    switch(mode){
      case 1 : {
        if(frameCount % 2 == 0){ g.translate(0,-1); } else { g.translate(0,1); }
        frameCount++;
        break;
      }
      case 2 : {
        if(frameCount % 2 == 0){ g.translate(0,-3); } else { g.translate(0,3); }
        frameCount++;
        break;
      }
      case 3 : {
        if(frameCount % 2 == 0){ g.translate(0,-5); } else { g.translate(0,5); }
        frameCount++;
        break;
      }
      case 4 : {
        if(frameCount % 2 == 0){ g.translate(-1,0); } else { g.translate(1,0); }
        frameCount++;
        break;
      }
      case 5 : {
        if(frameCount % 2 == 0){ g.translate(-3,0); } else { g.translate(3,0); }
        frameCount++;
        break;
      }
      case 6 : {
        if(frameCount % 2 == 0){ g.translate(-5,0); } else { g.translate(5,0); }
        frameCount++;
        break;
      }
      case 7 : {
        if(frameCount % 2 == 0){
          // A remainder keeps the sign of nextInt(), so % 2 yields -1, 0 or 1; modes 8 and 9 reach
          // up to ±3 and ±5.
          i = random.nextInt() % 2;
          j = random.nextInt() % 2;
          g.translate(i,j);
        } else {
          g.translate(-i,-j);
        }
        frameCount++;
        break;
      }
      case 8 : {
        if(frameCount % 2 == 0){
          i = random.nextInt() % 4;
          j = random.nextInt() % 4;
          g.translate(i,j);
        } else {
          g.translate(-i,-j);
        }
        frameCount++;
        break;
      }
      case 9 : {
        if(frameCount % 2 == 0){
          i = random.nextInt() % 6;
          j = random.nextInt() % 6;
          g.translate(i,j);
        } else {
          g.translate(-i,-j);
        }
        frameCount++;
        break;
      }
    }
  }
  
  /**
   * frameCount grows only in modes 1 to 9, so this is true on every fourth call there and always
   * true for any other mode.
   */
  public final boolean isShakeStart() {
    if(frameCount % 4 == 0){ return true; } else { return false; }
  }
}
