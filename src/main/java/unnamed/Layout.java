package unnamed;

import java.util.Random;

/* Fixed screen coordinates shared by the screens. A class, not an interface: MicroEmulator cannot load an interface with a static method. */
public abstract class Layout {
  /**
   * Read from TitleScreen once, when this class is initialised.
   */
  static int baseY = TitleScreen.offsetY;
  static Random random = new Random(System.currentTimeMillis());
  static int[] upperLine = createArrowCoords();
  static int[] barCorners = {32,240,32,247,151,240,151,247};
  static int[] boxCorners = {75,236,75,253,150,236,150,253};
  static int[] arcPoints = {96,219,102,207,115,202,128,207,134,219};
  static int[] arcCenter = {113,220};
  static int[] panelRects = {0,40,144,112,0,152,144,32};
  /**
   * Uses panelRects[4] and [5], so panelRects must stay declared above this line.
   */
  static int[] layoutOffsets = {0,0,TitleScreen.screenWidth / 2,5,36,7,200,8,panelRects[4],panelRects[5] + 6};
  static int[] lowerLine = {40,222,180,222};

  static int[] createArrowCoords() {
    return new int[]{55,200,146,200};
  }
}
