/*
 * Draws the sprites, markers, bars and tile shading of a MIDP game screen, mostly as filled arcs
 * and rectangles, and keeps all shared drawing state in static fields. advanceState builds the
 * cached images and lookup tables one step per call, counting state down from 10. When state
 * reaches 0, useImages turns on, and several draw methods then blit cached images instead of
 * drawing vector shapes; any exception during the build leaves useImages off. reset derives timing
 * and level tables from GameScreen2 and UnitStore values, buildImages paints the ball and cursor
 * images, and updateAnimation, given a tick, picks the colour index, stripe frame and level
 * colours that the draw methods read. Tile regions are pushed away from GameScreen2's target point
 * through offsetTable, queued by drawTileRegion and drawn with grey shadow wedges by
 * flushSegments.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the clip, animation and queue state is shared by every caller.
 */
public final class SpriteDrawer {
   /**
    * Clip rectangle stored by setClipRect. drawKnob, drawBarrierSegment and the shadow wedge
    * helpers set their own clip and then restore this one, not whatever clip the Graphics had
    * before, so it must match the clip the caller wants kept.
    */
   private static int clipX;
   private static int clipY;
   private static int clipHeight;
   private static int clipWidth;
   /**
    * Set once the build finishes or fails; after that advanceState returns at once.
    */
   private static boolean initDone;
   /**
    * When true, drawTile, drawBall, drawKnob, drawSquareCell and drawHighlight blit cached images,
    * and otherwise they draw vector shapes. drawBall and drawSquareCell clear it if drawing their
    * image throws.
    */
   private static boolean useImages;
   private static Image backImage;
   private static Image[] cursorImages;
   /**
    * Set to tileSize in build step 10 and used as the extent of the dither painted into offscreen.
    */
   public static int canvasWidth;
   public static int canvasHeight;
   /**
    * Tile-sized dithered backdrop painted in step 9; it is also copied under the knob images in
    * step 2 and under the ball image in buildImages.
    */
   public static Image offscreen;
   /**
    * Five stripe frames from drawStripeFrame; updateAnimation rotates them into bgFrame.
    */
   private static Image[] frameImages;
   /**
    * Next build step; it starts at 10 in the static block and counts down to 0.
    */
   private static int state;
   /**
    * Lookup from a coordinate's distance to the target point to that point's projected offset; the
    * index is distance plus offsetBase, so negative distances fit.
    */
   private static short[] offsetTable;
   private static short offsetBase;
   /**
    * Entries 0 to 3 hold the knob drawn in colour 0 at 0, 90, 180 and 270 degrees, and entries 4
    * to 7 hold the same knobs in the other colour.
    */
   private static Image[] arrowImages;
   /**
    * tick % 3; it selects both the cursor image and the triColors entry.
    */
   private static int colorIndex;
   /**
    * The two colours that levelColors alternates between.
    */
   private static int[] pairColors;
   private static Image currentImage;
   /**
    * tick % (2 * cycleLength); drawKnob turns it into the growing ring radius.
    */
   private static int frameOffset;
   private static Image bgFrame;
   /**
    * One colour per status level 1 to 5; -1 means the caller keeps its default colour.
    */
   private static int[] levelColors;
   /**
    * Number of segments queued since the last flush. The fourteen arrays below are parallel, each
    * with 100 slots, so at most 100 segments may be queued between flushes.
    */
   private static int queueCount;
   private static int[] queueX1;
   private static int[] queueY1;
   private static int[] queueX2;
   private static int[] queueY2;
   private static int[] queueA;
   private static int[] queueB;
   private static int[] queueC;
   private static int[] queueD;
   private static int[] queueLeft;
   private static int[] queueTop;
   private static int[] queueRight;
   private static int[] queueBottom;
   private static int[] queueWidth;
   private static int[] queueHeight;
   /**
    * Counts updateAnimation calls since the stripe frame last advanced.
    */
   private static int frameTick;
   private static int frameIndex;
   private static int tileSize;
   private static int halfTile;
   /**
    * Taken from GameScreen2.getTimeSeconds in reset; it stays 0 until then, so any method that
    * divides by it or by cycleSize2 throws ArithmeticException before reset.
    */
   private static int cycleLength;
   private static int cycleSize2;
   private static int cycleDivisor;
   private static int frameStep;
   /**
    * cellOffsets[n] is the pixel extent of n tiles, for n from 0 to 9.
    */
   private static int[] cellOffsets;
   /**
    * Base length for the marker radii that the static block derives.
    */
   private static int cellSize;
   private static int halfCell;
   private static int thirdCell;
   private static int radiusSmall;
   private static int diameter;
   private static int radius2;
   private static int diameterLarge;
   private static int radiusBig;
   private static int radiusMid;
   private static int smallDia;
   private static int bigDia;
   private static int ringDia;
   private static int ringRadius;
   /**
    * drawTileBlock has precomputed dimensions for these three sizes and computes the dimensions
    * from the width for any other size.
    */
   private static int baseSize;
   private static int sizeB;
   private static int sizeC;
   private static int doubleBase;
   private static int baseSizePlus2;
   private static int halfBasePlus1;
   private static int quarterPlus1;
   private static int quarterPlus2;
   private static int halfBase;
   private static int doubleB;
   private static int plusB2;
   private static int halfBPlus1;
   private static int quarterB1;
   private static int quarterB2;
   private static int halfB;
   private static int doubleC;
   private static int plusC2;
   private static int halfCPlus1;
   private static int quarterC1;
   private static int quarterC2;
   private static int halfC;
   /**
    * Maps an index to a shape level 0 to 3 for drawTileBlock. It has 61 slots, and reset rewrites
    * the first 3 * stepSpan + 1 of them.
    */
   private static byte[] pixelBytes;
   /**
    * 512 shape levels filled by reset and read by drawLevelIcon.
    */
   private static int[] levelCells;
   /**
    * 20 and 90 in GameScreen2's fixed point; tableC, computed in the static block, is their ratio
    * and sets how far offsetTable pushes points.
    */
   private static final int tableA = GameScreen2.toFixed(20);
   private static final int tableB = GameScreen2.toFixed(90);
   private static final int tableC;
   /**
    * Three colours cycled by colorIndex for drawFanWedge, drawColoredLine and drawArrowHead.
    */
   private static int[] triColors;
   /**
    * With dialSize 20 the static block gives dialRadius 7, dialDiameter 14, dialInner 5,
    * dialInnerAlt 5 and dialMax 13; dialPad 10 is half of dialSize, so the knob's clip box is
    * centred on its anchor.
    */
   private static int dialSize;
   private static int dialPad;
   private static int knobMax;
   private static int dialMax;
   private static int dialRadius;
   private static int dialDiameter;
   private static int dialInner;
   private static int dialInnerAlt;

   /**
    * Turns a clockwise angle into the counter-clockwise degrees that fillArc and drawArc take; for
    * example 90 becomes 270. The result may fall outside 0 to 360, and the arc calls accept that.
    */
   private static int mirrorAngle(int angle) {
      return 360 - angle;
   }

   /**
    * Only stores the rectangle; nothing is applied to a Graphics until a drawing method restores
    * it.
    */
   public static void setClipRect(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
   }

   public static int getState() {
      return state;
   }

   /**
    * Runs one build step per call until initDone is set, so a caller can spread loading over
    * several frames. Each step relies on what the earlier steps made: step 9 paints the offscreen
    * created in step 10, and step 2 copies it under the knobs.
    */
   public static void advanceState() throws Exception {
      if (!initDone) {
         // Gives drawKnob a large clip to restore while it draws into the new knob images.
         setClipRect(0, 0, 1000, 1000);
         int x = 0;

         try {
            switch (state) {
               // States 1 and 0 end the build: they turn on cached-image drawing and mark the
               // build done.
               case 0:
               case 1:
                  state = 0;
                  useImages = true;
                  initDone = true;
                  break;
               case 2:
                  // Each pass makes a black knob image and a white one for the same quarter turn.
                  arrowImages = new Image[8];

                  for (int i = 0; i < 4; i++) {
                     arrowImages[i] = Image.createImage(tileSize, tileSize);
                     arrowImages[i + 4] = Image.createImage(tileSize, tileSize);
                     Graphics pGraphic = arrowImages[i].getGraphics();
                     pGraphic.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                     // useImages is still false here, so drawKnob takes its vector path instead of
                     // reading the arrowImages it is filling.
                     drawKnob(pGraphic, i * 90, tileSize / 2, tileSize / 2, 0, false);
                     Graphics eGraphic = arrowImages[i + 4].getGraphics();
                     eGraphic.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                     drawKnob(eGraphic, i * 90, tileSize / 2, tileSize / 2, 16777215, false);
                  }
                  break;
               case 3:
                  x = 0;
                  // Allocates the segment queues; queueSegment fails once more than 100 entries
                  // are queued without a flush.
                  queueX1 = new int[100];
                  queueY1 = new int[100];
                  queueX2 = new int[100];
                  queueY2 = new int[100];
                  queueA = new int[100];
                  queueB = new int[100];
                  queueC = new int[100];
                  queueD = new int[100];
                  queueLeft = new int[100];
                  queueTop = new int[100];
                  queueRight = new int[100];
                  queueBottom = new int[100];
                  queueWidth = new int[100];
                  queueHeight = new int[100];
                  break;
               case 4:
                  cursorImages = new Image[3];

                  for (int i = 0; i < 3; i++) {
                     // Blank 5 by 5 images; buildImages paints them later.
                     cursorImages[i] = Image.createImage(5, 5);
                  }
                  break;
               case 5:
                  // Blank until buildImages copies offscreen into it and draws the ball over it.
                  backImage = Image.createImage(tileSize, tileSize);
                  break;
               case 7:
                  frameImages = new Image[5];

                  for (int i = 0; i < frameImages.length; i++) {
                     frameImages[i] = Image.createImage(tileSize, tileSize);
                     Graphics gGraphic = frameImages[i].getGraphics();
                     drawStripeFrame(gGraphic, i);
                  }
                  break;
               case 8:
                  // The table covers at least 2000 distances, centred so that offsetBase holds
                  // distance 0.
                  int nLen = Math.max(GameScreen2.screenHeight * 4 + 3, 2000);
                  offsetTable = new short[nLen];
                  offsetBase = (short)(nLen / 2);
                  int a = 0;
                  int b = -1 * (nLen / 2);

                  // Fills distances from -nLen / 2 up to 2 * screenHeight - 1, and the remaining
                  // slots stay 0. For example, with screenHeight 300: nLen = max(1203, 2000) =
                  // 2000 and offsetBase = 1000, so b runs from -1000 to 599, indices 0 to 1599 are
                  // filled and 1600 to 1999 stay 0.
                  while (b < GameScreen2.screenHeight * 2) {
                     int cw = b * tableC;
                     offsetTable[a] = (short)GameScreen2.fromFixed(cw);
                     a++;
                     b++;
                  }
                  break;
               case 9:
                  // Fills the whole offscreen with one colour and then dithers it.
                  Graphics back = offscreen.getGraphics();
                  back.setColor(3407667);
                  back.fillRect(0, 0, canvasWidth, canvasHeight);
                  drawDither(back);
                  break;
               case 10:
                  // The first step to run. pixelBytes gets placeholder levels until reset fills
                  // it, and offscreen is created here for step 9 to paint.
                  pixelBytes = new byte[61];
                  pixelBytes[0] = 0;
                  pixelBytes[1] = 1;
                  pixelBytes[2] = 2;
                  canvasWidth = tileSize;
                  canvasHeight = tileSize;
                  offscreen = Image.createImage(tileSize, tileSize);
                  break;
               default:
                  break;
            }

            // Moves on to the next step for the following call; the catch below stops the build
            // with cached images off.
            if (state <= 0) {
               return;
            } else {
               state--;
               return;
            }
         } catch (Exception ex) {
            useImages = false;
            state = 0;
            initDone = true;
         }
      }
   }

   /**
    * Paints one stripe frame: the tile is filled with cC, then three short slanted bands are
    * drawn, each made of four colour pairs shifted right one pixel per line. Band i takes colour
    * set (idx + 2 * i) % 5 from the parallel arrays, so each frame index moves the colours along.
    * For example, with tileSize 28, band 0 runs from (9, 2) to (5, 9).
    */
   private static void drawStripeFrame(Graphics g, int idx) {
      int cPs255m255 = 11184895;
      int cPe263m113 = 7829503;
      int cPe263m39 = 4474111;
      int cPe263m15 = 1118719;
      int cC = 255;
      int[] aryR = new int[] {cPe263m15, cPe263m39, cPs255m255, cC, cC};
      int[] aryG = new int[] {cC, cPe263m15, cPe263m39, cPs255m255, cC};
      int[] aryB = new int[] {cC, cC, cC, cPs255m255, cC};
      int[] aryM = new int[] {cC, cC, cC, cC, cPe263m113};
      int[] aryPieceRgb = new int[4];
      int cnt = 0;
      g.setColor(cC);
      g.fillRect(0, 0, tileSize, tileSize);
      cnt = 0;
      int aMovStart = 0;
      int aMovEnd = 0;
      int bMovStart = 0;
      int bMovEnd = 0;
      int[] aryStart = new int[] {tileSize / 3, tileSize * 2 / 3, tileSize * 3 / 4};
      int[] bryMovStart = new int[] {2, tileSize / 3, tileSize * 2 / 3};
      int[] bryMovEnd = new int[] {tileSize / 3, tileSize / 3 + 7, tileSize * 2 / 3 + 7};
      int dfrIdx_d4 = 0;

      for (int i = 0; i < aryStart.length; i++) {
         dfrIdx_d4 = 4;
         aMovStart = aryStart[i];
         bMovStart = bryMovStart[i];
         aMovEnd = aMovStart - dfrIdx_d4;
         bMovEnd = bryMovEnd[i];
         // For example, idx 3 and band 1 give (3 + 2) % 5 = 0, the first colour set.
         int tmDfrCnt = (idx + i * 2) % aryR.length;
         aryPieceRgb[0] = aryR[tmDfrCnt];
         aryPieceRgb[1] = aryG[tmDfrCnt];
         aryPieceRgb[2] = aryB[tmDfrCnt];
         aryPieceRgb[3] = aryM[tmDfrCnt];

         for (int j = 0; j < aryPieceRgb.length; j++) {
            g.setColor(aryPieceRgb[j]);
            g.drawLine(aMovStart, bMovStart, aMovEnd, bMovEnd);
            aMovStart++;
            aMovEnd++;
            bMovStart += 0;
            bMovEnd += 0;
            g.drawLine(aMovStart, bMovStart, aMovEnd, bMovEnd);
         }
      }
   }

   /**
    * Advances per-tick animation state. Before calling it, build steps 4 and 7 must have created
    * the cursor and frame images, and reset must have set cycleSize2.
    */
   public static void updateAnimation(int tick) {
      colorIndex = tick % 3;
      currentImage = cursorImages[colorIndex];
      frameOffset = tick % cycleSize2;
      frameTick++;
      // The stripe frame moves on once every frameStep calls and wraps after the fifth frame; with
      // cycleLength 20, frameStep is 5.
      if (frameTick >= frameStep) {
         frameTick = 0;
         frameIndex++;
         if (frameIndex >= frameImages.length) {
            frameIndex = 0;
         }
      }

      bgFrame = frameImages[frameIndex];
      // idx steps through 0 to 9 across ten stepSize periods. Levels whose 2 * i is below idx get
      // -1, and the rest get a colour that alternates with idx. For example, idx 5 clears levels 0
      // to 2 and gives levels 3 and 4 pairColors[0].
      int fullTurn = GameScreen2.stepSize * 10;
      int bigStep = tick % fullTurn;
      int idx = bigStep / GameScreen2.stepSize;
      int cloIdx = 0;
      cloIdx = idx % 2 == 0 ? pairColors[1] : pairColors[0];

      for (int i = 0; i < 5; i++) {
         if (i * 2 < idx) {
            levelColors[i] = -1;
         } else {
            levelColors[i] = cloIdx;
         }
      }
   }

   /**
    * Derives timing and the level tables from GameScreen2 and UnitStore. It writes into
    * pixelBytes, so build step 10 must have run first.
    */
   public static void reset() {
      cycleLength = GameScreen2.getTimeSeconds();
      cycleSize2 = cycleLength * 2;
      frameStep = cycleLength / cycleDivisor;
      frameIndex = 0;
      frameTick = 0;
      // Keeps the stripe animation from advancing on every tick when cycleLength is under 8.
      if (frameStep < 2) {
         frameStep = 2;
      }

      int b = 0;

      // Writes runs of stepSpan zeros, ones and twos, then a single 3. For example, stepSpan 5
      // gives indices 0 to 4 = 0, 5 to 9 = 1, 10 to 14 = 2 and 15 = 3. Since pixelBytes has 61
      // slots, 3 * stepSpan must be at most 60.
      for (int i = 0; i < 3 * GameScreen2.stepSpan; i++) {
         b = i / GameScreen2.stepSpan;
         pixelBytes[i] = (byte)b;
      }

      pixelBytes[3 * GameScreen2.stepSpan] = 3;
      short stepSz = UnitStore.turnSpeed;

      for (int i = 0; i < levelCells.length; i++) {
         // decRate falls from 100 as i nears turnSpeed, and each 25 of it selects a run in
         // pixelBytes. For example, turnSpeed 100, stepSpan 5 and i 50 give decRate 50, run 2,
         // index 10, level 2. An i past turnSpeed makes decRate negative, which clamps to index 0.
         // A turnSpeed of 0 throws.
         int decRate = 100 - i * 100 / stepSz;
         int bagNum = decRate / 25;
         bagNum *= GameScreen2.stepSpan;
         int idx = Math.max(0, Math.min(bagNum, pixelBytes.length - 1));
         levelCells[i] = pixelBytes[idx];
      }

      cellOffsets = new int[10];

      // Ten entries, so drawTileRegion can take lengths from 0 to 9.
      for (int i = 0; i < cellOffsets.length; i++) {
         cellOffsets[i] = i * tileSize;
      }
   }

   /**
    * Paints the ball and cursor images once the build has turned cached images on; before that it
    * does nothing.
    */
   public static void buildImages() {
      if (useImages) {
         setClipRect(0, 0, 1000, 1000);
         // Clearing the flag makes drawBall and drawSquareCell draw vector shapes into the new
         // images instead of blitting the images being painted.
         useImages = false;
         Graphics back = backImage.getGraphics();
         back.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawBall(back, offscreen.getWidth() / 2, offscreen.getHeight() / 2, 15);

         for (int i = 0; i < cursorImages.length; i++) {
            Graphics g = cursorImages[i].getGraphics();
            // Cursor image i is the yellow square shaded by i % 3, so updateAnimation's tick % 3
            // cycles its brightness.
            drawSquareCell(g, i, 3, 3, 5, 16776960);
         }

         useImages = true;
      }
   }

   /**
    * Dithers the offscreen canvas one pixel at a time. The colour comes from a running counter s
    * taken modulo tileSize / 4, which is 7 with tileSize 28; each drawRect of width 1 covers two
    * pixels square.
    */
   private static void drawDither(Graphics g) {
      int NX = canvasWidth / 1;
      int NY = canvasHeight / 1;
      int xpos = 0;
      int ypos = 0;
      int s = 0;
      int i = 0;
      int j = 0;
      int color = 0;

      for (i = 0; i <= NX; i++) {
         ypos = 0;
         // Odd columns add 3 to the counter, which shifts the colour pattern between neighbouring
         // columns.
         s += 3 * (i % 2);

         for (j = 0; j <= NY; j++) {
            // If no case matches, the colour from the previous pixel stays set.
            switch (s % (tileSize / 4)) {
               case 0:
                  color = 5635925;
                  g.setColor(color);
                  break;
               case 1:
                  color = 52224;
                  g.setColor(color);
                  break;
               case 2:
                  color = 65280;
                  g.setColor(color);
                  break;
               case 3:
                  color = 5635925;
                  g.setColor(color);
                  break;
               case 4:
                  color = 65280;
                  g.setColor(color);
                  break;
               case 5:
                  color = 52224;
                  g.setColor(color);
                  break;
               case 6:
                  color = 65280;
                  g.setColor(color);
                  break;
               case 7:
                  color = 5635925;
                  g.setColor(color);
                  break;
               case 8:
                  color = 65280;
                  g.setColor(color);
                  break;
               case 9:
                  color = 65280;
                  g.setColor(color);
                  break;
               case 10:
                  color = 5635925;
                  g.setColor(color);
                  break;
               case 11:
                  color = 52224;
                  g.setColor(color);
                  break;
               case 12:
                  color = 65280;
                  g.setColor(color);
            }

            g.drawRect(xpos, ypos, 1, 1);
            s++;
            ypos++;
         }

         xpos++;
      }
   }

   /**
    * With cached images on, it blits the dithered backdrop at its natural size and ignores w and
    * h.
    */
   public static void drawTile(Graphics g, int x, int y, int w, int h) {
      if (useImages) {
         g.drawImage(offscreen, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setColor(65280);
         g.fillRect(x, y, w, h);
      }
   }

   /**
    * Draws a fan of stages wedges of radius high spaced pitch degrees apart around dir, then a
    * disc of radius low on top. When clo is -1, the wedges are black and the disc takes colorBase,
    * which a levelColors entry for effIdx can replace. Otherwise clo colours both.
    */
   public static void drawPieSlices(Graphics g, int startX, int startY, int dir, int high, int low, int angle, int stages, int pitch, int clo, int effIdx) {
      int colorBase = 6579300;
      if (effIdx >= 1) {
         int level = Math.min(effIdx - 1, 4);
         if (levelColors[level] != -1) {
            colorBase = levelColors[level];
         }
      }

      if (clo == -1) {
         g.setColor(0, 0, 0);
      } else {
         g.setColor(clo);
      }

      int b = 0;
      int a = 0;
      // b is half the fan's spread, so the wedges centre on dir. For example, stages 3 and pitch
      // 20 give b 20, so the wedges are centred at dir - 20, dir and dir + 20.
      if (stages % 2 == 1) {
         a = (stages - 1) / 2;
         b = a * pitch;
      } else {
         b = (stages * pitch - pitch) / 2;
      }

      a = dir - b;

      for (b = 0; b < stages; b++) {
         // Each wedge is angle degrees wide and centred on a, measured clockwise.
         g.fillArc(startX - high, startY - high, high * 2, high * 2, mirrorAngle(a + angle / 2), angle);
         a += pitch;
      }

      if (clo == -1) {
         g.setColor(colorBase);
      } else {
         g.setColor(clo);
      }

      g.fillArc(startX - low, startY - low, low * 2, low * 2, 0, 360);
   }

   /**
    * With cached images on, it blits backImage with its top-left corner, not its centre, at
    * (startX, startY). Otherwise it draws three concentric discs from dark to bright.
    */
   public static void drawBall(Graphics g, int startX, int startY, int wx) {
      int high = 0;
      int low = 0;
      if (useImages) {
         try {
            g.drawImage(backImage, startX, startY, Graphics.TOP | Graphics.LEFT);
         } catch (Exception ex) {
            useImages = false;
         }
      } else {
         // For example, wx 15: high 5, so the discs have diameters 15, then 10, then 10 - 10 / 2 =
         // 5.
         low = wx;
         high = wx / 3;
         g.setColor(0, 120, 0);
         g.fillArc(startX - wx / 2, startY - wx / 2, wx, wx, 0, 360);
         wx -= high;
         low -= high;
         g.setColor(0, 180, 0);
         g.fillArc(startX - wx / 2, startY - wx / 2, wx, wx, 0, 360);
         wx -= low / 2;
         g.setColor(0, 255, 0);
         g.fillArc(startX - wx / 2, startY - wx / 2, wx, wx, 0, 360);
      }
   }

   /**
    * Draws a player marker: a core disc, a narrow wedge and a tail wedge behind dir, and a ring of
    * star arcs rotating with cursor. leftStar arcs use radiusMid and the rest use ringRadius. Any
    * clo other than -1 paints every part that colour.
    */
   public static void drawPlayerMarker(Graphics g, int cursor, int x, int y, int dir, int status, int leftStar, int rightStar, int clo) {
      boolean isSpc = false;
      if (clo != -1) {
         isSpc = true;
      }

      int ofsX = 0;
      int ofsY = 0;
      int parmDiameter = 0;
      int parmDiameterLarge = 0;
      parmDiameter = diameter;
      parmDiameterLarge = bigDia;
      // A nonzero status shrinks the marker (radius 8 instead of 10). Statuses 1 and 2 squash the
      // star ring by 4 vertically, and statuses 3 and 4 squash it horizontally.
      if (status != 0) {
         parmDiameter = radius2;
         parmDiameterLarge = diameterLarge;
         switch (status) {
            case 1:
               ofsY = 4;
               break;
            case 2:
               ofsY = 4;
               break;
            case 3:
               ofsX = 4;
               break;
            case 4:
               ofsX = 4;
         }
      }

      // The tail point lies parmDiameter behind dir.
      int tx = x + GameScreen2.fromFixed(parmDiameter * SinTable.cos(dir + 180));
      int ty = y + GameScreen2.fromFixed(parmDiameter * SinTable.sin(dir + 180));
      int clo1 = 3355443;
      int clo2 = 10040319;
      int clo3 = 16711680;
      if (isSpc) {
         clo1 = clo2 = clo3 = clo;
      }

      g.setColor(clo1);
      g.fillArc(x - radiusSmall, y - radiusSmall, smallDia, smallDia, 0, 360);
      // A 10-degree wedge and a 90-degree wedge, both centred on the direction opposite dir.
      g.fillArc(x - parmDiameter, y - parmDiameter, parmDiameterLarge, parmDiameterLarge, mirrorAngle(dir + 180 + 5), 10);
      g.fillArc(tx - radiusBig, ty - radiusBig, ringDia, ringDia, mirrorAngle(dir + 180 + 45), 90);
      int totStar = leftStar + rightStar;
      // Stars turn 24 degrees per cursor step and repeat every 15 steps. They are spread evenly,
      // so leftStar + rightStar must not be 0.
      int startDir = cursor % 15 * 24;
      int gap = 360 / totStar;

      for (int i = 0; i < totStar; i++) {
         int r2;
         if (i < leftStar) {
            g.setColor(clo2);
            r2 = radiusMid;
         } else {
            g.setColor(clo3);
            r2 = ringRadius;
         }

         // Each star is a 24-degree wedge; the offsets narrow the ellipse along the squashed axis.
         g.fillArc(x - r2 + ofsX, y - r2 + ofsY, (r2 - ofsX) * 2, (r2 - ofsY) * 2, startDir, 24);
         startDir += gap;
      }
   }

   /**
    * Draws a framed white square with three red 36-degree arcs, 120 degrees apart, that turn 18
    * degrees per cursor step. wx is rounded down to even; for example, wx 15 gives a 14-pixel
    * frame and an arc radius of 4.
    */
   public static void drawTargetIcon(Graphics g, int cursor, int x, int y, int wx) {
      int half = wx / 2;
      wx = half * 2;
      g.setColor(0);
      g.fillRect(x - half, y - half, wx, wx);
      g.setColor(16777215);
      g.fillRect(x - half + 1, y - half + 1, wx - 2, wx - 2);
      g.setColor(16711680);
      int r = wx / 3;
      int angle = 0;
      byte cnt = 20;
      int dfrIdx_d36 = 36;
      int adjY = 0;
      int adjX = 0;
      adjX = r * 2;
      adjY = r * 2;
      angle = cursor % cnt * (360 / cnt);
      g.drawArc(x - r, y - r, adjX, adjY, 0 + angle, dfrIdx_d36);
      g.drawArc(x - r, y - r, adjX, adjY, 120 + angle, dfrIdx_d36);
      g.drawArc(x - r, y - r, adjX, adjY, 240 + angle, dfrIdx_d36);
   }

   /**
    * Draws a small centre disc and two wedges pointing along dir: a 30-degree wedge of radius r
    * drawn from a point r behind, and a 90-degree wedge drawn from a point r / 2 behind.
    */
   public static void drawDial(Graphics g, int x, int y, int r, int clo, int dir, int cursor, boolean isSp) {
      int tc = 16711680;
      // When isSp is set, a cursor that divides evenly flashes the dial white. The divisor grows
      // with cursor, so flashes thin out over time; for example, time 10 and cursor 40 give
      // divisor 4, and 40 % 4 == 0. A getTimeSeconds of 0 throws.
      if (isSp && cursor % (cursor / GameScreen2.getTimeSeconds() / 2 + 2) == 0) {
         clo = 16777215;
         tc = 16777215;
      }

      int r2 = r / 2;
      int r4 = r / 4;
      g.setColor(tc);
      g.fillArc(x - r4, y - r4, r2, r2, 0, 360);
      // The point opposite dir, kept within 0 to 359 for SinTable.
      int back = (dir + 180) % 360;
      int tx = GameScreen2.fromFixedRounded(SinTable.cos(back) * r) + x;
      int ty = GameScreen2.fromFixedRounded(SinTable.sin(back) * r) + y;
      g.setColor(clo);
      // The wedge is centred on dir, so its tip reaches back to (x, y) and it spreads forward.
      g.fillArc(tx - r, ty - r, r * 2, r * 2, mirrorAngle(dir + 15), 30);
      g.fillArc(GameScreen2.fromFixedRounded(SinTable.cos(back) * r2) + x - r2, GameScreen2.fromFixedRounded(SinTable.sin(back) * r2) + y - r2, r, r,
         mirrorAngle(back + 45), 90);
   }

   /**
    * Draws a knob whose centre sits dialRadius from (x, y) along angle, either as a cached
    * quarter-turn image or as wedges clipped to a dialSize square centred on (x, y). When isShip
    * is set, a ring grows from the knob centre as frameOffset advances.
    */
   public static void drawKnob(Graphics g, int angle, int x, int y, int clo, boolean isShip) {
      int r0 = dialSize;
      int rPrg = dialPad;
      int rStr = knobMax;
      boolean isSpc = false;
      if (clo == -1) {
         clo = 0;
      } else {
         isSpc = true;
      }

      // x0 and y0 are the top-left of the clip box, and xc and yc come back to (x, y).
      int x0 = x - rPrg;
      int y0 = y - rPrg;
      int xc = x0 + rPrg;
      int yc = y0 + rPrg;
      // knob centre in fixed point
      int dx = GameScreen2.fromFixedRounded(SinTable.cos(angle) * GameScreen2.toFixed(dialRadius)) + GameScreen2.toFixed(xc);
      int dy = GameScreen2.fromFixedRounded(SinTable.sin(angle) * GameScreen2.toFixed(dialRadius)) + GameScreen2.toFixed(yc);
      if (useImages) {
         // Rounds angle to the nearest quarter turn; for example, 100 gives (145 / 90) % 4 = 1.
         // clo -1 selects the black set 0 to 3, and any other clo selects set 4 to 7, whatever its
         // value.
         int adjAngle = (angle + 45) / 90 % 4;
         if (isSpc) {
            adjAngle += 4;
         }

         g.drawImage(arrowImages[adjAngle], x - tileSize / 2, y - tileSize / 2, Graphics.TOP | Graphics.LEFT);
      } else {
         // The local copies shadow the fields so that the stored clip can be put back after the
         // box clip below.
         int clipX = SpriteDrawer.clipX;
         int clipY = SpriteDrawer.clipY;
         int clipWidth = SpriteDrawer.clipWidth;
         int clipHeight = SpriteDrawer.clipHeight;
         g.setClip(x0, y0, r0, r0);
         int clo2 = 65280;
         int rOfs0 = dialInner;
         // Keeps a rim of at least 2 pixels between the outer wedge and the green inner wedge.
         if (dialRadius - dialInner < 2) {
            rOfs0 = dialInnerAlt;
         }

         int xOfs0 = dx - GameScreen2.toFixed(dialRadius);
         int yOfs0 = dy - GameScreen2.toFixed(dialRadius);
         int xOfs1 = dx - GameScreen2.toFixed(rOfs0);
         int yOfs1 = dy - GameScreen2.toFixed(rOfs0);
         g.setColor(clo);
         // All three wedges are centred on angle + 180, facing back toward (x, y): a 150-degree
         // outer wedge, a green 200-degree inner cut, then a 20-degree spoke, with a 4-pixel dot
         // at the knob centre.
         g.fillArc(GameScreen2.fromFixed(xOfs0), GameScreen2.fromFixed(yOfs0), dialDiameter, dialDiameter, mirrorAngle(angle + 255), 150);
         g.setColor(clo2);
         int innerDia = rOfs0 * 2;
         g.fillArc(GameScreen2.fromFixedRounded(xOfs1), GameScreen2.fromFixedRounded(yOfs1), innerDia, innerDia, mirrorAngle(angle + 280), 200);
         g.setColor(clo);
         g.fillArc(GameScreen2.fromFixedRounded(xOfs0), GameScreen2.fromFixedRounded(yOfs0), dialDiameter, dialDiameter, mirrorAngle(angle - 170), 20);
         g.fillArc(GameScreen2.fromFixedRounded(dx) - 2, GameScreen2.fromFixedRounded(dy) - 2, 4, 4, 0, 360);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if (isShip) {
         int adjC = dialMax;
         // ringR grows from 0 as frameOffset runs through two cycles, and it is drawn only while
         // it is at most dialMax. For example, cycleLength 20 and frameOffset 6 give 6 * 40 / 20 =
         // 12, which is drawn; frameOffset 7 gives 14, which is not.
         int ringR = frameOffset * rStr / cycleLength;
         int ringD = ringR * 2;
         g.setColor(255);
         if (ringR <= adjC) {
            g.drawArc(GameScreen2.fromFixedRounded(dx) - ringR, GameScreen2.fromFixedRounded(dy) - ringR, ringD, ringD, 0, 360);
         }

         ringR -= 5;
         if (ringR <= 1) {
            return;
         }
      }
   }

   /**
    * Yellow with images on draws the cursor image chosen by updateAnimation, centred,
    * and ignores cursor and wh. Otherwise red is drawn as a disc with no
    * outline and other colours as a square with a black outline, both shaded by cursor % 3.
    */
   public static void drawSquareCell(Graphics g, int cursor, int x, int y, int wh, int clo) {
      if (clo == 16776960 && useImages) {
         try {
            g.drawImage(currentImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
         } catch (Exception ex) {
            useImages = false;
         }
      } else {
         g.setColor(0);
         // wh / 2 * 2 rounds wh down to even so the shape centres on (x, y). With wh 5, the black
         // backing is 6 pixels square starting at x - 3.
         g.fillRect(x - wh / 2 - 1, y - wh / 2 - 1, wh / 2 * 2 + 2, wh / 2 * 2 + 2);
         if (cursor % 3 == 0) {
            // The masks darken by clearing bits in every channel; for example, 0xFFFF00 & 0x999999
            // gives 0x999900.
            g.setColor(clo & 0x999999);
         } else if (cursor % 3 == 1) {
            g.setColor(clo & 0xeeeeee);
         } else {
            g.setColor(clo);
         }

         if (clo != 16711680) {
            g.fillRect(x - wh / 2, y - wh / 2, wh / 2 * 2, wh / 2 * 2);
         } else {
            g.fillArc(x - wh / 2, y - wh / 2, wh / 2 * 2, wh / 2 * 2, 0, 360);
         }

         if (clo != 16711680) {
            g.setColor(0);
            // This outline is one pixel wider than the coloured square and sits on the backing's
            // top-left edge.
            g.drawRect(x - wh / 2 - 1, y - wh / 2 - 1, wh / 2 * 2 + 0, wh / 2 * 2 + 0);
         }
      }
   }

   /**
    * Fills a disc of radius r centred on (x, y).
    */
   public static void drawRedDot(Graphics g, int x, int y, int r) {
      g.setColor(11141120);
      g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
   }

   /**
    * Draws an arc of radius r spanning angle degrees each side of dir. Below 180 it adds the two
    * bounding radii in clo. At 180 or more it draws only the arc, which then covers a full turn,
    * in the tick's triColors colour.
    */
   public static void drawFanWedge(Graphics g, int x, int y, int r, int clo, int dir, int angle) {
      int r0 = 0;
      int x0 = 0;
      int y0 = 0;
      int x1 = 0;
      int y1 = 0;
      boolean isFull = angle >= 180;
      if (!isFull) {
         r0 = Angle.normalizeAngle(dir - angle);
         x0 = GameScreen2.fromFixed(SinTable.cos(r0) * r) + x;
         y0 = GameScreen2.fromFixed(SinTable.sin(r0) * r) + y;
         r0 = Angle.normalizeAngle(dir + angle);
         x1 = GameScreen2.fromFixed(SinTable.cos(r0) * r) + x;
         y1 = GameScreen2.fromFixed(SinTable.sin(r0) * r) + y;
         g.setColor(clo);
         g.drawLine(x, y, x0, y0);
         g.drawLine(x1, y1, x, y);
      } else {
         g.setColor(triColors[colorIndex]);
      }

      // The start angle dir + angle, once mirrored, makes the 2 * angle sweep run clockwise back
      // to dir - angle.
      g.drawArc(x - r, y - r, r * 2, r * 2, mirrorAngle(dir + angle), angle * 2);
   }

   /**
    * Outlines a square that reaches orad from (ox, oy) on each side.
    */
   public static void drawOutlineSquare(Graphics g, int ox, int oy, int orad, int clo) {
      g.setColor(clo);
      g.drawRect(ox - orad, oy - orad, orad * 2, orad * 2);
   }

   /**
    * Draws a framed white square and puts the tile shape for an animation step inside it at
    * baseSize.
    */
   public static void drawFramedBlock(Graphics g, int stepSpan, int x, int y, int wx) {
      int half = wx / 2;
      wx = half * 2;
      g.setColor(0);
      g.fillRect(x - half, y - half, wx, wx);
      g.setColor(16777215);
      g.fillRect(x - half + 1, y - half + 1, wx - 2, wx - 2);
      // Turns the step into the start of a pixelBytes run, repeating every 12 steps. For example,
      // step 7 with stepSpan 5 gives 7 / 3 = 2, index 10, level 2 after reset; step 11 gives index
      // 15, level 3.
      stepSpan = stepSpan % 12 / 3 * GameScreen2.stepSpan;
      drawTileBlock(g, stepSpan, x, y, baseSize);
   }

   /**
    * Draws a framed white square with two red rings whose radii grow from 0 to half the frame over
    * 2 * cycleLength ticks. The second ring is shifted by cycleLength ticks, so it is half a
    * period out of step with the first.
    */
   public static void drawDualMarker(Graphics g, int cursor, int x, int y, int wx) {
      int half = wx / 2;
      wx = half * 2;
      g.setColor(0);
      g.fillRect(x - half, y - half, wx, wx);
      g.setColor(16777215);
      g.fillRect(x - half + 1, y - half + 1, wx - 2, wx - 2);
      g.setColor(16711680);
      // a and b are fractions of the period in fixed point, and multiplying by half and converting
      // back gives the ring radii.
      int frA = GameScreen2.toFixed(cursor % (2 * cycleLength));
      int a = frA / (2 * cycleLength);
      frA = GameScreen2.toFixed((cursor + cycleLength) % (2 * cycleLength));
      int b = frA / (2 * cycleLength);
      frA = GameScreen2.fromFixed(half * a);
      wx = frA * 2;
      g.drawArc(x - frA, y - frA, wx, wx, 0, 360);
      frA = GameScreen2.fromFixed(half * b);
      wx = frA * 2;
      g.drawArc(x - frA, y - frA, wx, wx, 0, 360);
   }

   /**
    * Draws a framed box, grey when clo is -1, with four 2 by 2 dots inset 3 pixels from the
    * corners and a vertical line through the centre.
    */
   public static void drawBox(Graphics g, int x, int y, int wx, int clo) {
      int half = wx / 2;
      wx = half * 2;
      g.setColor(0);
      g.fillRect(x - half, y - half, wx, wx);
      if (clo == -1) {
         g.setColor(6710886);
      } else {
         g.setColor(clo);
      }

      g.fillRect(x - half + 1, y - half + 1, wx - 2, wx - 2);
      g.setColor(0);
      // For example, wx 16 gives half 8, so the dots start at x - 5 and x + 3.
      g.fillRect(x - half + 3, y - half + 3, 2, 2);
      g.fillRect(x - half + 3, y + half - 5, 2, 2);
      g.fillRect(x + half - 5, y - half + 3, 2, 2);
      g.fillRect(x + half - 5, y + half - 5, 2, 2);
      g.drawLine(x, y - half, x, y + half - 1);
   }

   /**
    * Draws the level-idx shape at baseSize, the same shapes drawTileBlock draws for baseSize:
    * level 0 is a white disc of radius 4, level 1 a yellow 4-pixel square in a red 6-pixel one,
    * level 2 a red 2-pixel square, and level 3 a black dot. idx must be within 0 to 511.
    */
   public static void drawLevelIcon(Graphics g, int x, int y, int idx) {
      int cell = levelCells[idx];
      int size = baseSize;
      int wx = doubleBase;
      int outer = baseSizePlus2;
      int outerHalf = halfBasePlus1;
      int innerHalf = quarterPlus1;
      int inner = quarterPlus2;
      int half = halfBase;
      if (cell < 1) {
         g.setColor(16777215);
         g.fillArc(x - size, y - size, wx, wx, 0, 360);
      } else if (cell < 2) {
         g.setColor(16711680);
         g.fillRect(x - outerHalf, y - outerHalf, outer, outer);
         g.setColor(16776960);
         g.fillRect(x - half, y - half, size, size);
      } else if (cell < 3) {
         g.setColor(16711680);
         g.fillRect(x - innerHalf, y - innerHalf, inner, inner);
      } else {
         g.setColor(0);
         g.fillRect(x - 1, y - 1, 2, 2);
      }
   }

   /**
    * Draws the shape for pixelBytes[idx] at size wx. idx must be within 0 to 60.
    */
   public static void drawTileBlock(Graphics g, int idx, int x, int y, int wx) {
      boolean isNoFill = true;
      boolean isThck = true;
      boolean isSqur = true;
      int rh;
      int r2;
      int r4;
      int innerHalf;
      int inner;
      int half;
      // The three preset sizes choose whether a shape is drawn as a square or a disc. For example,
      // sizeB with level 1 draws a red disc of diameter 22 from x - 11 under a yellow disc of
      // diameter 20 from x - 10.
      if (wx == baseSize) {
         rh = doubleBase;
         r2 = baseSizePlus2;
         r4 = halfBasePlus1;
         innerHalf = quarterPlus1;
         inner = quarterPlus2;
         half = halfBase;
         isNoFill = false;
         isThck = true;
         isSqur = true;
      } else if (wx == sizeB) {
         rh = doubleB;
         r2 = plusB2;
         r4 = halfBPlus1;
         innerHalf = quarterB1;
         inner = quarterB2;
         half = halfB;
         isNoFill = false;
         isThck = false;
         isSqur = true;
      } else if (wx == sizeC) {
         rh = doubleC;
         r2 = plusC2;
         r4 = halfCPlus1;
         innerHalf = quarterC1;
         inner = quarterC2;
         half = halfC;
         isNoFill = false;
         isThck = false;
         isSqur = false;
      } else {
         // Any other width keeps all three flags set, so every level is drawn with rectangles,
         // using dimensions computed from wx.
         rh = wx * 2;
         r2 = wx + 2;
         r4 = wx / 2 + 1;
         innerHalf = wx / 4 + 1;
         inner = wx * 2 / 4 + 2;
         half = wx / 2;
      }

      byte b = pixelBytes[idx];
      if (b < 1) {
         if (isNoFill) {
            g.setColor(16777215);
            g.fillRect(x - wx, y - wx, rh, rh);
         } else {
            g.setColor(16777215);
            g.fillArc(x - wx, y - wx, rh, rh, 0, 360);
         }

      } else if (b < 2) {
         if (isThck) {
            g.setColor(16711680);
            g.fillRect(x - r4, y - r4, r2, r2);
            g.setColor(16776960);
            g.fillRect(x - half, y - half, wx, wx);
         } else {
            g.setColor(16711680);
            g.fillArc(x - r4, y - r4, r2, r2, 0, 360);
            g.setColor(16776960);
            g.fillArc(x - half, y - half, wx, wx, 0, 360);
         }

      } else if (b < 3) {
         if (isSqur) {
            g.setColor(16711680);
            g.fillRect(x - innerHalf, y - innerHalf, inner, inner);
         } else {
            g.setColor(16711680);
            g.fillArc(x - innerHalf, y - innerHalf, inner, inner, 0, 360);
         }

      } else {
         g.setColor(0);
         g.fillRect(x - 1, y - 1, 2, 2);
      }
   }

   /**
    * Records a tile rectangle, its cell index range and its projected rectangle for flushSegments.
    * Each corner moves by the offsetTable entry for its distance from GameScreen2's target point,
    * so every distance plus offsetBase must fall inside the table.
    */
   private static void queueSegment(int x1, int y1, int w, int h, int xIdx, int yIdx, int xIdxEnd, int yIdxEnd) {
      int cx = GameScreen2.targetWorldX;
      int cy = GameScreen2.targetWorldY;
      int x2 = x1 + w;
      int y2 = y1 + h;
      int index1 = x1 - cx + offsetBase;
      int index2 = y1 - cy + offsetBase;
      int index3 = x2 - cx + offsetBase;
      int index4 = y2 - cy + offsetBase;
      int bx1 = x1 + offsetTable[index1];
      int by1 = y1 + offsetTable[index2];
      int bx2 = x2 + offsetTable[index3];
      int by2 = y2 + offsetTable[index4];
      queueX1[queueCount] = x1;
      queueY1[queueCount] = y1;
      queueX2[queueCount] = x2;
      queueY2[queueCount] = y2;
      queueA[queueCount] = xIdx;
      queueB[queueCount] = yIdx;
      queueC[queueCount] = xIdxEnd;
      queueD[queueCount] = yIdxEnd;
      queueLeft[queueCount] = bx1;
      queueTop[queueCount] = by1;
      queueRight[queueCount] = bx2;
      queueBottom[queueCount] = by2;
      queueWidth[queueCount] = bx2 - bx1;
      queueHeight[queueCount] = by2 - by1;
      queueCount++;
   }

   /**
    * Draws the queued segments and then empties the queue. Each projected rectangle is filled
    * black, then grey wedges link up to two tile corners to their projected corners.
    */
   public static void flushSegments(Graphics g) {
      g.setColor(0);

      for (int i = 0; i < queueCount; i++) {
         g.fillRect(queueLeft[i], queueTop[i], queueWidth[i], queueHeight[i]);
         // Entries whose cell range touches the limits tested here get only the black fill.
         if (queueA[i] < 1 || queueC[i] >= 149 || queueB[i] < 0 || queueD[i] >= 149) {
            continue;
         }

         // The branches compare tile edges with projected edges. queueX2 > queueRight means the
         // right edge moved left, and queueX1 < queueLeft means the left edge moved right; the
         // vertical tests work the same way. Each case picks the corners whose wedges can show,
         // and each wedge is drawn only when TileMap.isSolid reports neither of the two cells
         // bordering that corner as solid.
         if (queueX2[i] > queueRight[i]) {
            if (queueY2[i] > queueBottom[i]) {
               if (!TileMap.isSolid(queueC[i] + 1, queueB[i]) && !TileMap.isSolid(queueC[i], queueB[i] - 1)) {
                  drawShadowTriangle(g, queueX2[i], queueY1[i], queueRight[i], queueTop[i]);
               }

               if (!TileMap.isSolid(queueA[i], queueD[i] + 1) && !TileMap.isSolid(queueA[i] - 1, queueD[i])) {
                  drawShadowTriangleAlt(g, queueX1[i], queueY2[i], queueLeft[i], queueBottom[i]);
               }
            } else if (queueY1[i] < queueTop[i]) {
               if (!TileMap.isSolid(queueA[i], queueB[i] - 1) && !TileMap.isSolid(queueA[i] - 1, queueB[i])) {
                  drawShadowTriangle(g, queueX1[i], queueY1[i], queueLeft[i], queueTop[i]);
               }

               if (!TileMap.isSolid(queueC[i] + 1, queueD[i]) && !TileMap.isSolid(queueC[i], queueD[i] + 1)) {
                  drawShadowTriangleAlt(g, queueX2[i], queueY2[i], queueRight[i], queueBottom[i]);
               }
            } else {
               if (!TileMap.isSolid(queueC[i] + 1, queueB[i]) && !TileMap.isSolid(queueC[i], queueB[i] - 1)) {
                  drawShadowTriangle(g, queueX2[i], queueY1[i], queueRight[i], queueTop[i]);
               }

               if (!TileMap.isSolid(queueC[i] + 1, queueD[i]) && !TileMap.isSolid(queueC[i], queueD[i] + 1)) {
                  drawShadowTriangleAlt(g, queueX2[i], queueY2[i], queueRight[i], queueBottom[i]);
               }
            }
         } else if (queueX1[i] < queueLeft[i]) {
            if (queueY2[i] > queueBottom[i]) {
               if (!TileMap.isSolid(queueC[i], queueD[i] + 1) && !TileMap.isSolid(queueC[i] + 1, queueD[i])) {
                  drawShadowTriangle(g, queueX2[i], queueY2[i], queueRight[i], queueBottom[i]);
               }

               if (!TileMap.isSolid(queueA[i] - 1, queueB[i]) && !TileMap.isSolid(queueA[i], queueB[i] - 1)) {
                  drawShadowTriangleAlt(g, queueX1[i], queueY1[i], queueLeft[i], queueTop[i]);
               }
            } else if (queueY1[i] < queueTop[i]) {
               if (!TileMap.isSolid(queueC[i], queueB[i] - 1) && !TileMap.isSolid(queueC[i] + 1, queueB[i])) {
                  drawShadowTriangleAlt(g, queueX2[i], queueY1[i], queueRight[i], queueTop[i]);
               }

               if (!TileMap.isSolid(queueA[i] - 1, queueD[i]) && !TileMap.isSolid(queueA[i], queueD[i] + 1)) {
                  drawShadowTriangle(g, queueX1[i], queueY2[i], queueLeft[i], queueBottom[i]);
               }
            } else {
               if (!TileMap.isSolid(queueA[i] - 1, queueB[i]) && !TileMap.isSolid(queueA[i], queueB[i] - 1)) {
                  drawShadowTriangleAlt(g, queueX1[i], queueY1[i], queueLeft[i], queueTop[i]);
               }

               if (!TileMap.isSolid(queueA[i] - 1, queueD[i]) && !TileMap.isSolid(queueA[i], queueD[i] + 1)) {
                  drawShadowTriangle(g, queueX1[i], queueY2[i], queueLeft[i], queueBottom[i]);
               }
            }
         } else if (queueY2[i] > queueBottom[i]) {
            if (!TileMap.isSolid(queueA[i], queueD[i] + 1) && !TileMap.isSolid(queueA[i] - 1, queueD[i])) {
               drawShadowTriangleAlt(g, queueX1[i], queueY2[i], queueLeft[i], queueBottom[i]);
            }

            if (!TileMap.isSolid(queueC[i], queueD[i] + 1) && !TileMap.isSolid(queueC[i] + 1, queueD[i])) {
               drawShadowTriangle(g, queueX2[i], queueY2[i], queueRight[i], queueBottom[i]);
            }
         } else if (queueY1[i] < queueTop[i]) {
            if (!TileMap.isSolid(queueA[i], queueB[i] - 1)) {
               if (!TileMap.isSolid(queueA[i] - 1, queueB[i])) {
                  drawShadowTriangle(g, queueX1[i], queueY1[i], queueLeft[i], queueTop[i]);
               }
            }

            if (!TileMap.isSolid(queueC[i], queueB[i] - 1) && !TileMap.isSolid(queueC[i] + 1, queueB[i])) {
               drawShadowTriangleAlt(g, queueX2[i], queueY1[i], queueRight[i], queueTop[i]);
            }
         }
      }

      // Resetting the count lets the next frame reuse the slots; nothing is cleared.
      queueCount = 0;
   }

   /**
    * Draws one tile and its projected rectangle as a wireframe box. An inner rectangle slides from
    * the tile toward the projection while an outer one shrinks about the projection's centre, both
    * repeating every 20 ticks.
    */
   public static void drawIsoBox(Graphics g, int x1, int y1, int w, int h, int clo, int tick) {
      int cx = GameScreen2.targetWorldX;
      int cy = GameScreen2.targetWorldY;
      int x2 = x1 + w;
      int y2 = y1 + h;
      int index1 = x1 - cx + offsetBase;
      int index2 = y1 - cy + offsetBase;
      int index3 = x2 - cx + offsetBase;
      int index4 = y2 - cy + offsetBase;
      int bx1 = x1 + offsetTable[index1];
      int by1 = y1 + offsetTable[index2];
      int bx2 = x2 + offsetTable[index3];
      int by2 = y2 + offsetTable[index4];
      g.setColor(clo);
      // frA is the tick's fraction of the 20-tick loop in fixed point; for example, tick 7 gives
      // 35 / 100.
      int frA = GameScreen2.toFixed(tick % 20 * 5) / 100;
      int ofsX1 = GameScreen2.fromFixed(frA * (bx1 - x1));
      int ofsX2 = GameScreen2.fromFixed(frA * (bx2 - x2));
      int ofsY1 = GameScreen2.fromFixed(frA * (by1 - y1));
      int ofsY2 = GameScreen2.fromFixed(frA * (by2 - y2));
      int x1Inr = x1 + ofsX1;
      int x2Inr = x2 + ofsX2;
      int y1Inr = y1 + ofsY1;
      int y2Inr = y2 + ofsY2;
      // The code uses 1024 as one, so shade weights 255 by 1 - frA. Adding shifted copies repeats
      // that weight in every channel, and the AND with clo masks the inner rectangle; shade2 uses
      // the opposite weight for the outer rectangle.
      int shade = GameScreen2.fromFixed(255 * (1024 - frA));
      g.setColor(clo & (shade + (shade << 8) + (shade << 16)));
      g.drawRect(x1Inr, y1Inr, x2Inr - x1Inr, y2Inr - y1Inr);
      int rest = 1024 - frA;
      int wOtr = GameScreen2.fromFixed(rest * (bx2 - bx1));
      int hOtr = GameScreen2.fromFixed(rest * (by2 - by1));
      int midX = (bx2 + bx1) / 2;
      int midY = (by2 + by1) / 2;
      int shade2 = GameScreen2.fromFixed(255 * (1024 - rest));
      g.setColor(clo & (shade2 + (shade2 << 8) + (shade2 << 16)));
      g.drawRect(midX - wOtr / 2, midY - hOtr / 2, wOtr, hOtr);
      g.setColor(clo);
      // Links each tile corner to its projected corner and crosses the projected rectangle with
      // both diagonals.
      g.drawLine(bx1, by1, x1, y1);
      g.drawLine(bx2, by1, x2, y1);
      g.drawLine(bx1, by2, x1, y2);
      g.drawLine(bx2, by2, x2, y2);
      g.drawLine(bx1, by1, bx2, by2);
      g.drawLine(bx2, by1, bx1, by2);
   }

   /**
    * Fills the part of the box spanned by a and b that lies on one side of the diagonal from a to
    * b. It does this with a 90-degree sector from a, starting along a-to-b, clipped to that box.
    * The sector radius is twice the larger box side, so it reaches past the box. The colour is put
    * back afterwards and the clip is reset to the stored rectangle.
    */
   private static void drawShadowTriangle(Graphics g, int ax, int ay, int bx, int by) {
      int left = Math.min(bx, ax);
      int top = Math.min(by, ay);
      int dx = bx - ax;
      int dy = by - ay;
      int vx = Math.abs(dx);
      int vy = Math.abs(dy);
      g.setClip(left, top, vx, vy);
      int clo = g.getColor();
      int segDir = Angle.angleOf(GameScreen2.toFixed(dx), GameScreen2.toFixed(dy));
      segDir = GameScreen2.fromFixed(segDir);
      segDir = mirrorAngle(segDir);
      int segRad = Math.max(vx, vy) * 2;
      g.setColor(8947848);
      g.fillArc(ax - segRad, ay - segRad, segRad * 2, segRad * 2, segDir, 90);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(clo);
   }

   /**
    * Same as drawShadowTriangle, but the sector sweeps -90 degrees, which fills the other half of
    * the box.
    */
   private static void drawShadowTriangleAlt(Graphics g, int ax, int ay, int bx, int by) {
      int left = Math.min(bx, ax);
      int top = Math.min(by, ay);
      int dx = bx - ax;
      int dy = by - ay;
      int vx = Math.abs(dx);
      int vy = Math.abs(dy);
      g.setClip(left, top, vx, vy);
      int clo = g.getColor();
      int segDir = Angle.angleOf(GameScreen2.toFixed(dx), GameScreen2.toFixed(dy));
      segDir = GameScreen2.fromFixed(segDir);
      segDir = mirrorAngle(segDir);
      int segRad = Math.max(vx, vy) * 2;
      g.setColor(8947848);
      g.fillArc(ax - segRad, ay - segRad, segRad * 2, segRad * 2, segDir, -90);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(clo);
   }

   /**
    * With cached images on, it blits the current stripe frame chosen by updateAnimation; otherwise
    * it fills a tile-sized rectangle.
    */
   public static void drawHighlight(Graphics g, int x, int y) {
      int w = tileSize;
      int h = tileSize;
      if (useImages) {
         g.drawImage(bgFrame, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setColor(204);
         g.fillRect(x, y, w, h);
      }
   }

   /**
    * Covers xLen by yLen tiles starting at cell (xIdx, yIdx). The lengths index cellOffsets, so
    * they must be within 0 to 9.
    */
   public static void drawTileRegion(Graphics g, int x, int y, int xIdx, int yIdx, int xLen, int yLen) {
      int xIdxEnd = xIdx + (xLen - 1);
      int yIdxEnd = yIdx + (yLen - 1);
      int w = cellOffsets[xLen];
      int h = cellOffsets[yLen];
      // With ground drawing on, the region is only queued, g is not used, and nothing shows until
      // flushSegments runs.
      if (!GameScreen2.drawGround) {
         g.setColor(8947848);
         g.fillRect(x, y, w, h);
      } else {
         queueSegment(x, y, w, h, xIdx, yIdx, xIdxEnd, yIdxEnd);
      }
   }

   /**
    * Fills one tile's projected rectangle and links its four corners to the tile's corners, grey
    * when clo is -1.
    */
   public static void drawCrossBox(Graphics g, int x, int y, int clo) {
      int w = tileSize;
      int h = tileSize;
      if (clo == -1) {
         g.setColor(5592405);
      } else {
         g.setColor(clo);
      }

      int cx = GameScreen2.targetWorldX;
      int cy = GameScreen2.targetWorldY;
      int x2 = x + w;
      int y2 = y + h;
      int index1 = x - cx + offsetBase;
      int index2 = y - cy + offsetBase;
      int index3 = x2 - cx + offsetBase;
      int index4 = y2 - cy + offsetBase;
      int bx1 = x + offsetTable[index1];
      int by1 = y + offsetTable[index2];
      int bx2 = x2 + offsetTable[index3];
      int by2 = y2 + offsetTable[index4];
      g.drawLine(bx1, by1, x, y);
      g.drawLine(bx2, by1, x2, y);
      g.drawLine(bx1, by2, x, y2);
      g.drawLine(bx2, by2, x2, y2);
      g.fillRect(bx1, by1, bx2 - bx1, by2 - by1);
   }

   /**
    * Draws a red circle centred on (x, y) whose diameter shrinks from a full tile as tick moves
    * through each cycle and jumps back at each wrap.
    */
   public static void drawRing(Graphics g, int x, int y, int tick) {
      int wx = tileSize;
      int x0 = x - halfTile;
      int y0 = y - halfTile;
      // The code uses 1024 as one here, so wx4 drops from one by the fraction of the cycle that
      // has passed.
      int wx4 = 1024 - GameScreen2.toFixed(tick % cycleLength) / cycleLength;
      int dia = GameScreen2.fromFixed(wx4 * wx);
      int r = (wx - dia) / 2;
      x0 += r;
      y0 += r;
      g.setColor(16711680);
      g.drawArc(x0, y0, dia, dia, 0, 360);
   }

   /**
    * Draws a horizontal black track centred on x with a knob at xBar. A -1 clo leaves the knob
    * black unless levelColors gives the status level a colour.
    */
   public static void drawVerticalBar(Graphics g, int x, int y, int stage, int xBar, int clo, int status) {
      int clo2 = 0;
      int clo3 = 0;
      int coreStep = 14;
      int frameStride = 1;
      // For example, stage 2 gives (2 * 14 + 1) * 2 = 58, so the track runs from x - 29 to x + 29.
      int len = (stage * coreStep + frameStride) * 2;
      x -= len / 2;
      if (clo != -1) {
         clo2 = clo3 = clo;
      }

      g.setColor(0);
      g.drawLine(x, y, x + len, y);
      if (status >= 1) {
         int level = Math.min(status - 1, 4);
         if (levelColors[level] != -1) {
            clo3 = clo2 = levelColors[level];
         }
      }

      g.setColor(clo2);
      // The knob is a 6 by 20 bar under a 12 by 12 square, both centred on (xBar, y).
      g.fillRect(xBar - 3, y - 10, 6, 20);
      g.setColor(clo3);
      g.fillRect(xBar - 6, y - 6, 12, 12);
   }

   /**
    * The same as drawVerticalBar with the axes swapped: a vertical track centred on y and a knob
    * at yBar.
    */
   public static void drawHorizontalBar(Graphics g, int x, int y, int stage, int yBar, int clo, int status) {
      int clo2 = 0;
      int clo3 = 0;
      int coreStep = 14;
      int frameStride = 1;
      int len = (stage * coreStep + frameStride) * 2;
      y -= len / 2;
      if (clo != -1) {
         clo2 = clo3 = clo;
      }

      g.setColor(0);
      g.drawLine(x, y, x, y + len);
      if (status >= 1) {
         int level = Math.min(status - 1, 4);
         if (levelColors[level] != -1) {
            clo3 = clo2 = levelColors[level];
         }
      }

      g.setColor(clo2);
      g.fillRect(x - 10, yBar - 3, 20, 6);
      g.setColor(clo3);
      g.fillRect(x - 6, yBar - 6, 12, 12);
   }

   /**
    * Draws a line in the triColors entry for the current tick.
    */
   public static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.setColor(triColors[colorIndex]);
      g.drawLine(x1, y1, x2, y2);
   }

   /**
    * Draws a disc of diameter 10 just past (x1, y1) and a 10-pixel-wide shaft w - 5 long in the
    * direction given by angle. Only 0, 90, 180 and 270 set the geometry; any other angle leaves
    * every value 0.
    */
   public static void drawArrowHead(Graphics g, int x1, int y1, int w, int angle) {
      int ax0 = 0;
      int by0 = 0;
      int xs = 0;
      int ys = 0;
      int w0 = 0;
      int h0 = 0;
      if (angle == 0) {
         ax0 = x1 + 5;
         by0 = y1;
         xs = x1 + 5;
         ys = y1 - 5;
         w0 = w - 5;
         h0 = 10;
      } else if (angle == 180) {
         ax0 = x1 - 5;
         by0 = y1;
         xs = x1 - w;
         ys = y1 - 5;
         w0 = w - 5;
         h0 = 10;
      } else if (angle == 270) {
         ax0 = x1;
         by0 = y1 - 5;
         xs = x1 - 5;
         ys = y1 - w;
         w0 = 10;
         h0 = w - 5;
      } else if (angle == 90) {
         ax0 = x1;
         by0 = y1 + 5;
         xs = x1 - 5;
         ys = y1 + 5;
         w0 = 10;
         h0 = w - 5;
      }

      g.setColor(triColors[colorIndex]);
      // For angle 0, the disc is centred 5 pixels right of (x1, y1) and the shaft starts at its
      // centre. The other angles place the disc and shaft the same way along their own axis.
      g.fillArc(ax0 - 5, by0 - 5, 10, 10, 0, 360);
      g.fillRect(xs, ys, w0, h0);
   }

   /**
    * Draws a framed white square with a black centre disc and three 24-degree wedges, 120 degrees
    * apart, that turn 24 degrees per cursor step and repeat every 15 steps. The half and w
    * parameters are reused as the rotating start angle and the wedge radius.
    */
   public static void drawSpinBall(Graphics g, int cursor, int x, int y, int w) {
      int half = w / 2;
      g.setColor(0);
      g.fillRect(x - half, y - half, w, w);
      g.setColor(16777215);
      g.fillRect(x - half + 1, y - half + 1, w - 2, w - 2);
      g.setColor(0);
      g.fillArc(x - radiusSmall, y - radiusSmall, radiusSmall * 2, radiusSmall * 2, 0, 360);
      half = cursor % 15 * 24;
      int step = 120;

      for (int i = 0; i < 3; i++) {
         g.setColor(255);
         w = radiusMid;
         g.fillArc(x - w, y - w, w * 2, w * 2, half, 24);
         half += step;
      }
   }

   public static void drawBarrierSegment(Graphics g, int cursor, int x, int y, int wx, int clo, int clo0) {
      int half = wx / 2;
      // The segment tilts by 10 degrees per cursor step and repeats every 36 steps.
      int cosOfs = SinTable.cos(cursor % 36 * 10) * half;
      int sinOfs = SinTable.sin(cursor % 36 * 10) * half;
      int left = x - half;
      int right = x + half;
      int cy = y;
      int halfCopy = half;
      int frTop = GameScreen2.toFixed(half) + sinOfs;
      int frBottom = GameScreen2.toFixed(halfCopy) - sinOfs;
      int frUpper = GameScreen2.toFixed(cy) + cosOfs;
      int frLower = GameScreen2.toFixed(cy) - cosOfs;
      // The fixed-point extents are divided by tableB to get slopes, which move the two horizontal
      // edges' x ends and y positions.
      int slopeA = GameScreen2.toFixed(frTop) / tableB;
      int slopeB = GameScreen2.toFixed(frBottom) / tableB;
      int xa0 = GameScreen2.toFixed(left) - half * slopeA;
      int xa1 = GameScreen2.toFixed(right) + half * slopeA;
      int xb0 = GameScreen2.toFixed(left) - half * slopeB;
      int xb1 = GameScreen2.toFixed(right) + half * slopeB;
      int ya = frUpper - half * slopeA;
      int yb = frLower - half * slopeB;
      if (clo0 == -1) {
         g.setColor(clo);
      } else {
         g.setColor(clo0);
      }

      int x0;
      int y0;
      int x1;
      int y1;
      int x2;
      int y2;
      int x3;
      int y3;
      // Orders the corners so that y2 and y3 are the upper edge and y0 and y1 the lower one, which
      // drawClippedSegment and the clip box below rely on.
      if (ya < yb) {
         x3 = GameScreen2.fromFixed(xa0);
         x2 = GameScreen2.fromFixed(xa1);
         y3 = GameScreen2.fromFixed(ya);
         y2 = GameScreen2.fromFixed(ya);
         y1 = GameScreen2.fromFixed(yb);
         y0 = GameScreen2.fromFixed(yb);
         x1 = GameScreen2.fromFixed(xb1);
         x0 = GameScreen2.fromFixed(xb0);
      } else {
         x3 = GameScreen2.fromFixed(xb0);
         x2 = GameScreen2.fromFixed(xb1);
         y3 = GameScreen2.fromFixed(yb);
         y2 = GameScreen2.fromFixed(yb);
         y1 = GameScreen2.fromFixed(ya);
         y0 = GameScreen2.fromFixed(ya);
         x1 = GameScreen2.fromFixed(xa1);
         x0 = GameScreen2.fromFixed(xa0);
      }

      int cliStartX = Math.min(x3, x0);
      int cliEndX = Math.max(x1, x2);
      int cliStartY = y3;
      int cliEndY = y0;
      // pulse the shade back and forth over 18 ticks
      int phase = (cursor + 9) % 18;
      // For example, cursor 0 gives phase 9, cursor 9 gives 0, and cursor 5 gives 14, which folds
      // to 4.
      if (phase > 9) {
         phase = 18 - phase;
      }

      // Scales the phase from 0 to 9 into a grey level from 0 to 255, the same in every channel.
      int level = 0xff & GameScreen2.fromFixed(255 * (GameScreen2.toFixed(phase) / 9));
      int grey = level + (level << 8) + (level << 16);
      // 16777215 - clo holds the bits clo lacks, so the grey only raises channels clo leaves dark.
      // For example, clo 0xFF0000 with level 255 gives 0xFFFFFF, and with level 0 gives clo.
      int shaded = clo | (grey & (16777215 - clo));
      if (clo0 == -1) {
         g.setColor(shaded);
      } else {
         g.setColor(clo0);
      }

      // drawClippedSegment leaves its own clip set, so the stored clip is put back afterwards.
      drawClippedSegment(g, x0, y0, x1, y1, x2, y2, x3, y3, cliStartX, cliStartY, cliEndX, cliEndY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Fills a quad from corners 0 to 3 as two large sectors, one from corner 1 and one from corner
    * 3, clipped to a box shrunk by one pixel on each side. It leaves the clip set for the caller
    * to restore.
    */
   private static void drawClippedSegment(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int cliStartX, int cliStartY, int cliEndX, int cliEndY) {
      // Returns without drawing unless corner 2 lies on the left of edge 0 to 1 as seen on screen,
      // tested only along that edge's axis. When corners 0 and 1 coincide, nothing is tested.
      if (x1 > x0) {
         if (y2 >= y1) {
            return;
         }
      } else if (x1 < x0) {
         if (y2 <= y1) {
            return;
         }
      } else if (y1 > y0) {
         if (x2 <= x1) {
            return;
         }
      } else if (y1 < y0 && x2 >= x1) {
         return;
      }

      // The y differences are negated so the angles count upward, and the angleDiff results set
      // how wide each sector sweeps.
      int dir0 = Angle.angleOf(x2 - x1, y1 - y2);
      int dir2 = Angle.angleOf(x0 - x3, y3 - y0);
      int dir1 = Angle.angleOf(x3 - x1, y1 - y3);
      int segAg0 = Angle.angleDiff(dir1, dir0);
      int segAg2 = Angle.angleDiff(dir1 + GameScreen2.toFixed(180), dir2);
      int w = cliEndX - cliStartX;
      int h = cliEndY - cliStartY;
      int r = 2 * Math.max(w, h);
      g.setClip(cliStartX + 1, cliStartY + 1, w - 2, h - 2);
      // Two degrees are added to each sweep so the sectors overlap instead of leaving a gap along
      // their shared edge.
      g.fillArc(x1 - r, y1 - r, r * 2, r * 2, GameScreen2.fromFixed(dir0), GameScreen2.fromFixed(segAg0) + 2);
      g.fillArc(x3 - r, y3 - r, r * 2, r * 2, GameScreen2.fromFixed(dir2), GameScreen2.fromFixed(segAg2) + 2);
   }

   static {
      // tableC is tableA / tableB kept in fixed point; taking toFixed of tableA before dividing
      // keeps the ratio's fraction.
      tableC = GameScreen2.toFixed(tableA) / tableB;
      initDone = false;
      useImages = false;
      // The build starts at step 10 and counts down.
      state = 10;
      offsetBase = 0;
      colorIndex = 0;
      pairColors = new int[]{10066431, 255};
      frameOffset = 0;
      bgFrame = null;
      levelColors = new int[5];
      queueCount = 0;
      frameTick = 0;
      frameIndex = 0;
      // The tile size sets the cached image sizes, the dither modulus, the stripe geometry and
      // cellOffsets.
      tileSize = 28;
      halfTile = tileSize / 2;
      cycleLength = 0;
      cycleSize2 = 0;
      cycleDivisor = 4;
      frameStep = 0;
      // With cellSize 10, the player marker uses a core radius of 3, a star radius of 10, an inner
      // star radius of 7 and a tail wedge radius of 5.
      cellSize = 10;
      halfCell = cellSize / 2;
      thirdCell = cellSize / 3;
      radiusSmall = thirdCell;
      diameter = cellSize;
      radius2 = diameter - 2;
      diameterLarge = (diameter - 2) * 2;
      radiusBig = halfCell;
      radiusMid = cellSize;
      smallDia = radiusSmall * 2;
      bigDia = diameter * 2;
      ringDia = radiusBig * 2;
      ringRadius = radiusMid * 3 / 4;
      baseSize = 4;
      sizeB = 20;
      sizeC = 30;
      doubleBase = baseSize * 2;
      baseSizePlus2 = baseSize + 2;
      halfBasePlus1 = baseSize / 2 + 1;
      // The quarter values divide by 16; for example, baseSize 4 gives 1 and 2, and sizeB 20 gives
      // 2 and 3.
      quarterPlus1 = baseSize / 16 + 1;
      quarterPlus2 = baseSize / 16 + 2;
      halfBase = baseSize / 2;
      doubleB = sizeB * 2;
      plusB2 = sizeB + 2;
      halfBPlus1 = sizeB / 2 + 1;
      quarterB1 = sizeB / 16 + 1;
      quarterB2 = sizeB / 16 + 2;
      halfB = sizeB / 2;
      doubleC = sizeC * 2;
      plusC2 = sizeC + 2;
      halfCPlus1 = sizeC / 2 + 1;
      quarterC1 = sizeC / 16 + 1;
      quarterC2 = sizeC / 16 + 2;
      halfC = sizeC / 2;
      levelCells = new int[512];
      triColors = new int[]{16711680, 16776960, 16777215};
      dialSize = 20;
      dialPad = 10;
      knobMax = 40;
      dialMax = dialSize * 2 / 3;
      dialRadius = dialSize * 3 / 8;
      dialDiameter = dialRadius * 2;
      dialInner = dialRadius * 5 / 6;
      dialInnerAlt = dialRadius - 2;
   }
}
