/*
 * Draws discs, wedges, markers, bars, tiles and projected boxes with MIDP Graphics, either with
 * drawing primitives or, once useImages is on, by blitting images prerendered during loading.
 * Loading runs in steps: each stepLoading call handles one state of a countdown from 10, creating
 * the buffer, the scratch arrays, the offset table that pushes points away from the focus, and the
 * knob and backdrop images. Any exception during loading leaves every method on primitives.
 * initLookup must follow loading and come before the animated draws, because it sets period and
 * the zone tables. advanceAnimation then runs every frame to choose the frame, highlight image and
 * level colours that the draw methods read, and box sides are queued by drawSubImage and drawn in
 * one pass by flushSegments, which empties the queue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
   /**
    * The rectangle that drawShadowWedge, drawShadowWedgeAlt, drawWedgeRing and the primitive
    * branch of drawKnob put back on the Graphics after clipping. It is only recorded by
    * setClipRect, so callers must keep it in step with the clip they really use.
    */
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Once set, stepLoading returns at once. It is set on reaching state 0 or 1, or after any
    * exception during a step.
    */
   private static boolean loadingDone = false;
   /**
    * Chooses prerendered images over primitive drawing. It stays false throughout loading, so
    * drawKnob in state 2 draws primitives into the knob images. It is cleared for good when
    * loading or an image draw throws, and cleared only briefly by redrawCache.
    */
   private static boolean useImages = false;
   /**
    * Square of CELL_SIZE holding the buffer plus the orb, painted by redrawCache and blitted by
    * drawGreenOrb.
    */
   private static Image cachedImage;
   /**
    * Three 5×5 images, one per value of tick % 3. They are created empty in state 4, painted by
    * redrawCache, then picked by advanceAnimation as highlightImage.
    */
   private static Image[] frameImages;
   /**
    * Both become CELL_SIZE in state 10; drawCheckerboard walks this area.
    */
   public static int bufferWidth = 0;
   public static int bufferHeight = 0;
   /**
    * Created in state 10 and painted in state 9. The countdown order makes it ready before state 2
    * copies it under each knob image and before redrawCache copies it into cachedImage.
    */
   public static Image bufferImage;
   /**
    * Five frames built in state 7, cycled by advanceAnimation into currentFrame for drawBackdrop.
    */
   private static Image[] animFrames;
   /**
    * Next loading step. It starts at 10 and stepLoading lowers it by one per call until 0, so a
    * caller can poll getState for progress.
    */
   private static int state = 10;
   /**
    * Displacement added to a coordinate, looked up at coordinate − focus + offsetBase and built in
    * state 8. Entries past the computed range stay 0.
    */
   private static short[] offsetTable;
   /**
    * Index of the zero offset, half the table length.
    */
   private static short offsetBase = 0;
   /**
    * Indices 0–3 hold the knob at 0, 90, 180 and 270 degrees drawn with tint 0, and indices 4–7
    * the same angles drawn with 16777215. drawKnob adds 4 for any tint other than -1.
    */
   private static Image[] rotatedImages;
   /**
    * tick % 3 from advanceAnimation; it indexes the three-entry levelPalette and frameImages.
    */
   private static int colorIndex = 0;
   /**
    * advanceAnimation alternates levelColors between these two values every scrollStep ticks.
    */
   private static int[] blinkColors = new int[]{10066431, 255};
   private static Image highlightImage;
   /**
    * tick % doublePeriod, so it runs from 0 to 2·period − 1; drawKnob turns it into the pulse
    * radius.
    */
   private static int phase = 0;
   private static Image currentFrame = null;
   /**
    * One entry per level 1–5. A value of -1 tells drawSegmentedDial and the bar methods to keep
    * their own colour; any other value replaces it for this tick.
    */
   private static int[] levelColors = new int[5];
   /**
    * Number of queued segments. The arrays below hold 100, so no more than 100 drawSubImage calls
    * may queue between two flushSegments calls.
    */
   private static int segmentCount = 0;
   /**
    * Source rectangle corners, before projection.
    */
   private static int[] segX1;
   private static int[] segY1;
   private static int[] segX2;
   private static int[] segY2;
   /**
    * First and last tile cells the segment covers, used for the TileMap neighbour checks.
    */
   private static int[] cellX1;
   private static int[] cellY1;
   private static int[] cellX2;
   private static int[] cellY2;
   /**
    * Corners after adding offsetTable displacements, together with the projected width and height.
    */
   private static int[] drawX;
   private static int[] drawY;
   private static int[] drawRight;
   private static int[] drawBottom;
   private static int[] drawWidth;
   private static int[] drawHeight;
   /**
    * frameTick counts advanceAnimation calls since the last frame change; frameIndex is the
    * animFrames entry shown.
    */
   private static int frameTick = 0;
   private static int frameIndex = 0;
   private static final int CELL_SIZE = 28;
   private static final int CELL_HALF = 14;
   /**
    * Frames per second, set by initLookup and 0 until then. drawRing, drawBoxedMarker, drawKnob
    * and advanceAnimation divide by it or by doublePeriod.
    */
   private static int period = 0;
   private static int doublePeriod = 0;
   /**
    * stepThreshold = period / framesPerStep, so the backdrop frame changes about four times a
    * second, but never more often than every 2 calls.
    */
   private static int framesPerStep = 4;
   private static int stepThreshold = 0;
   /**
    * offsetSteps[n] = n × CELL_SIZE, the pixel length of n tiles for n from 0 to 9.
    */
   private static int[] offsetSteps;
   private static final int GRID_SIZE = 10;
   private static final int GRID_HALF;
   private static final int GRID_THIRD;
   private static final int INNER_RADIUS;
   private static final int OUTER_RADIUS;
   private static final int RING_RADIUS;
   private static final int RING_DIAMETER;
   private static final int RING_HALF;
   private static final int BODY_RADIUS;
   private static final int BODY_DIAMETER;
   private static final int WEDGE_DIAMETER;
   private static final int SWEEP_DIAMETER;
   private static final int SHADE_RADIUS;
   private static final int TILE_TINY;
   private static final int TILE_SMALL;
   private static final int TILE_LARGE;
   private static final int TINY_DIAMETER;
   private static final int TINY_BOX_SIZE;
   private static final int TINY_HALF_RADIUS;
   private static final int TINY_QUARTER_STEP;
   private static final int TINY_QUARTER_BOX;
   private static final int TINY_CLIP_HALF;
   private static final int SMALL_DIAMETER;
   private static final int SMALL_BOX_SIZE;
   private static final int SMALL_HALF_RADIUS;
   private static final int SMALL_QUARTER_STEP;
   private static final int SMALL_QUARTER_BOX;
   private static final int SMALL_CLIP_HALF;
   private static final int LARGE_DIAMETER;
   private static final int LARGE_BOX_SIZE;
   private static final int LARGE_HALF_RADIUS;
   private static final int LARGE_QUARTER_STEP;
   private static final int LARGE_QUARTER_BOX;
   private static final int LARGE_CLIP_HALF;
   private static byte[] cellTypes;
   /**
    * Maps a value 0–511 to zone 0–3; filled by initLookup and read by drawTile.
    */
   private static int[] shadeLookup = new int[512];
   /**
    * toFixed is applied twice to 20 and once to 90, so fixedStep is 20/90 in one fixed-point
    * scale; state 8 multiplies it by a pixel distance.
    */
   private static final int fixed20 = GameCanvas2.toFixed(20);
   private static final int fixed90 = GameCanvas2.toFixed(90);
   private static final int fixedStep = GameCanvas2.toFixed(fixed20) / fixed90;
   /**
    * Three colours cycled by colorIndex for palette lines, arrow heads and wide angle arcs.
    */
   private static int[] levelPalette;
   /**
    * The knob's primitive drawing is clipped to a CLIP_BOX square centred on the knob centre, with
    * CLIP_MARGIN as its half. PULSE_RANGE sets how fast the selection ring grows.
    */
   private static final int CLIP_BOX = 20;
   private static final int CLIP_MARGIN = 10;
   private static final int PULSE_RANGE = 40;
   private static final int PULSE_LIMIT;
   private static final int TRACK_RADIUS;
   private static final int KNOB_DIAMETER;
   private static final int KNOB_RADIUS;
   private static final int KNOB_RADIUS_MIN;

   /**
    * MIDP arcs run counter-clockwise from 3 o'clock, while positions here add sine to the downward
    * y axis, so angles are mirrored before they reach fillArc and drawArc. Example: angle 90
    * points down and becomes 270.
    */
   private static int reverseAngle(int angle) {
      return 360 - angle;
   }

   /**
    * Only records the values; the Graphics clip is not touched here.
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

   // Creates one group of resources per call; the state counts down to 0.
   public static void stepLoading() throws Exception {
      if (loadingDone) {
         return;
      }

      // This recorded clip is what drawKnob restores after drawing the knob images in state 2, so
      // it must cover the whole 28-pixel image.
      setClipRect(0, 0, 1000, 1000);

      try {
         // Later states prepare what earlier ones use: 10 creates bufferImage, 9 paints it and 2
         // copies it. State 6 has no work.
         switch (state) {
            case 0:
            case 1:
               // Setting 0 here makes the check below skip the decrement, so the countdown ends in
               // one call from either 1 or 0.
               state = 0;
               useImages = true;
               loadingDone = true;
               break;
            case 2:
               rotatedImages = new Image[8];

               for (int i = 0; i < 4; ++i) {
                  rotatedImages[i] = Image.createImage(CELL_SIZE, CELL_SIZE);
                  rotatedImages[i + 4] = Image.createImage(CELL_SIZE, CELL_SIZE);
                  Graphics knobGfx = rotatedImages[i].getGraphics();
                  knobGfx.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                  // useImages is still false, so drawKnob takes its primitive path rather than
                  // reading rotatedImages while they are being built.
                  drawKnob(knobGfx, i * 90, CELL_SIZE / 2, CELL_SIZE / 2, 0, false);
                  Graphics litKnobGfx = rotatedImages[i + 4].getGraphics();
                  litKnobGfx.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                  drawKnob(litKnobGfx, i * 90, CELL_SIZE / 2, CELL_SIZE / 2, 16777215, false);
               }
               break;
            case 3:
               // Fixed capacity of 100 queued segments for addSegment.
               segX1 = new int[100];
               segY1 = new int[100];
               segX2 = new int[100];
               segY2 = new int[100];
               cellX1 = new int[100];
               cellY1 = new int[100];
               cellX2 = new int[100];
               cellY2 = new int[100];
               drawX = new int[100];
               drawY = new int[100];
               drawRight = new int[100];
               drawBottom = new int[100];
               drawWidth = new int[100];
               drawHeight = new int[100];
               break;
            case 4:
               frameImages = new Image[3];

               for (int i = 0; i < 3; ++i) {
                  // Left blank here; redrawCache paints them once images are on.
                  frameImages[i] = Image.createImage(5, 5);
               }
               break;
            case 5:
               cachedImage = Image.createImage(CELL_SIZE, CELL_SIZE);
               break;
            case 7:
               animFrames = new Image[5];

               for (int i = 0; i < animFrames.length; ++i) {
                  animFrames[i] = Image.createImage(CELL_SIZE, CELL_SIZE);
                  Graphics frameGfx = animFrames[i].getGraphics();
                  drawAnimFrame(frameGfx, i);
               }
               break;
            case 8: {
               // Example: screenHeight 320 gives max(1283, 2000) = 2000 entries and offsetBase
               // 1000. pos then runs from −1000 to 639, filling indices 0 to 1639 and leaving the
               // rest 0. For any height the filled count, tableSize/2 + 2·screenHeight, stays
               // within the table.
               int tableSize = Math.max(GameCanvas2.screenHeight * 4 + 3, 2000);
               offsetTable = new short[tableSize];
               offsetBase = (short)(tableSize / 2);
               int index = 0;

               for (int pos = -1 * (tableSize / 2); pos < GameCanvas2.screenHeight * 2; ++pos) {
                  // Each entry is about pos × 20/90, with the same sign as pos, so a point 90
                  // pixels from the focus moves about 20 further from it.
                  int fixedPos = pos * fixedStep;
                  offsetTable[index] = (short)GameCanvas2.fromFixed(fixedPos);
                  ++index;
               }
               break;
            }
            case 9: {
               Graphics bufferGfx = bufferImage.getGraphics();
               // Base fill; drawCheckerboard then paints over the pixels.
               bufferGfx.setColor(3407667);
               bufferGfx.fillRect(0, 0, bufferWidth, bufferHeight);
               drawCheckerboard(bufferGfx);
               break;
            }
            case 10:
               // 31 entries allow 3·tileStep + 1 zones for tileStep up to 10. The first three are
               // placeholders until initLookup refills the table.
               cellTypes = new byte[31];
               cellTypes[0] = 0;
               cellTypes[1] = 1;
               cellTypes[2] = 2;
               bufferWidth = CELL_SIZE;
               bufferHeight = CELL_SIZE;
               bufferImage = Image.createImage(CELL_SIZE, CELL_SIZE);
               break;
            default:
               break;
         }

         // Cases 0 and 1 leave state at 0, so it never drops below zero.
         if (state <= 0) {
            return;
         }

         --state;
      } catch (Exception e) {
         useImages = false;
         state = 0;
         loadingDone = true;
      }
   }

   /**
    * Paints frame index of 5: a background fill and three slanted streaks, each five columns wide.
    * Each streak takes its column colours from position (index + offset) % 5 of the colour tables,
    * so consecutive frames shift the light colours one step along the streak, and the three
    * streaks, offset by 0, 2 and 4, stay out of step. Example: in frame 0 the first streak has
    * only its first column in a non-background colour; in frame 1 its first two are coloured.
    */
   private static void drawAnimFrame(Graphics g, int index) {
      int color2 = 11184895;
      int color3 = 7829503;
      int color4 = 4474111;
      int color5 = 1118719;
      int[] colors0 = new int[]{color5, color4, color2, 255, 255};
      int[] colors1 = new int[]{255, color5, color4, color2, 255};
      int[] colors2 = new int[]{255, 255, 255, color2, 255};
      int[] colors3 = new int[]{255, 255, 255, 255, color3};
      int[] colors = new int[4];
      g.setColor(255);
      g.fillRect(0, 0, CELL_SIZE, CELL_SIZE);
      int[] offsets = new int[]{0, 2, 4};
      // With CELL_SIZE 28 the streaks start at x 9, 18 and 21 and run from y 2, 9 and 18 to y 9,
      // 16 and 25, each ending 4 pixels to the left.
      int[] startXs = new int[]{CELL_SIZE / 3, CELL_SIZE * 2 / 3, CELL_SIZE * 3 / 4};
      int[] startYs = new int[]{2, CELL_SIZE / 3, CELL_SIZE * 2 / 3};
      int[] endYs = new int[]{CELL_SIZE / 3, CELL_SIZE / 3 + 7, CELL_SIZE * 2 / 3 + 7};

      for (int line = 0; line < offsets.length; ++line) {
         int i = (index + offsets[line]) % 5;
         colors[0] = colors0[i];
         colors[1] = colors1[i];
         colors[2] = colors2[i];
         colors[3] = colors3[i];
         int startX = startXs[line];
         int startY = startYs[line];
         int endX = startX - 4;
         int endY = endYs[line];

         // Each colour draws two adjacent lines and the next colour starts on the second of them.
         // The first three colours therefore end up one column wide and the last covers two, five
         // columns in all.
         for (int c = 0; c < 4; ++c) {
            g.setColor(colors[c]);
            g.drawLine(startX, startY, endX, endY);
            ++startX;
            ++endX;
            g.drawLine(startX, startY, endX, endY);
         }
      }
   }

   /**
    * Call once per frame after initLookup; with doublePeriod 0 the modulo throws. Frame stepping
    * counts calls, not tick values.
    */
   public static void advanceAnimation(int tick) {
      colorIndex = tick % 3;
      highlightImage = frameImages[colorIndex];
      phase = tick % doublePeriod;
      ++frameTick;
      if (frameTick >= stepThreshold) {
         frameTick = 0;
         ++frameIndex;
         if (frameIndex >= animFrames.length) {
            frameIndex = 0;
         }
      }

      currentFrame = animFrames[frameIndex];
      int scrollStep = GameCanvas2.scrollStep;
      // bCount runs 0–9, one step per scrollStep ticks. Example: scrollStep 5 and tick 23 give
      // aCount 23 and bCount 4, which is even, so blinkColors[1] is used; levels 0 and 1 (2i < 4)
      // get -1 and levels 2–4 blink. As bCount rises, the lower levels drop out one by one.
      int aCount = tick % (scrollStep * 10);
      int bCount = aCount / scrollStep;
      int blinkColor;
      if (bCount % 2 == 0) {
         blinkColor = blinkColors[1];
      } else {
         blinkColor = blinkColors[0];
      }

      for (int i = 0; i < 5; ++i) {
         if (i * 2 < bCount) {
            levelColors[i] = -1;
         } else {
            levelColors[i] = blinkColor;
         }
      }
   }

   /**
    * Needs cellTypes from loading and a non-zero EntityWorld.arrowLifetime. tileStep must be at
    * most 10 so that index 3*tileStep fits the 31 entries.
    */
   public static void initLookup() {
      // Example at 20 frames per second: period 20, doublePeriod 40 and stepThreshold 5, so each
      // of the 5 backdrop frames lasts 5 calls. Below 8 frames per second the threshold would be
      // under 2 and is raised to 2.
      period = GameCanvas2.getFramesPerSecond();
      doublePeriod = period * 2;
      stepThreshold = period / framesPerStep;
      frameIndex = 0;
      frameTick = 0;
      if (stepThreshold < 2) {
         stepThreshold = 2;
      }

      // Sorts type indices into zones. With tileStep 10, indices 0–9 give 0, 10–19 give 1 and
      // 20–29 give 2, and index 30 is set to 3 below. A tileStep of 0 skips the loop, and only
      // index 0 becomes 3.
      for (int i = 0; i < 3 * GameCanvas2.tileStep; ++i) {
         cellTypes[i] = (byte)(i / GameCanvas2.tileStep);
      }

      cellTypes[3 * GameCanvas2.tileStep] = 3;
      short lifetime = EntityWorld.arrowLifetime;

      for (int i = 0; i < shadeLookup.length; ++i) {
         // Higher values give a lower zone. With lifetime 100 and tileStep 10: i 0 gives 40,
         // clamped to 30 (zone 3); i 50 gives 20 (zone 2); i 100 gives 0. Above 100 the index goes
         // negative and is clamped to 0.
         int idx = (100 - i * 100 / lifetime) / 25 * GameCanvas2.tileStep;
         idx = Math.max(0, Math.min(idx, cellTypes.length - 1));
         shadeLookup[i] = cellTypes[idx];
      }

      // Ten entries, so drawSubImage takes tile counts 0–9.
      offsetSteps = new int[10];

      for (int it = 0; it < offsetSteps.length; ++it) {
         offsetSteps[it] = it * CELL_SIZE;
      }
   }

   /**
    * Repaints cachedImage and frameImages, and only when images are on. useImages is cleared
    * meanwhile so drawGreenOrb and drawCheckerCell draw primitives instead of blitting the very
    * images being painted, then it is set again. Loading must be finished first.
    */
   public static void redrawCache() {
      if (useImages) {
         // Wide recorded clip, as in stepLoading.
         setClipRect(0, 0, 1000, 1000);
         useImages = false;
         Graphics cacheGfx = cachedImage.getGraphics();
         cacheGfx.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         // Centre of the 28-pixel buffer, (14, 14), with size 15.
         drawGreenOrb(cacheGfx, bufferImage.getWidth() / 2, bufferImage.getHeight() / 2, 15);

         for (int i = 0; i < frameImages.length; ++i) {
            Graphics frameGfx = frameImages[i].getGraphics();
            // Tick i gives frame i the colour phase that drawCheckerCell uses when tick % 3 == i.
            // Size 5 rounds down to 4, centred at (3, 3), and 16776960 is the marker value that
            // drawCheckerCell later answers with these images.
            drawCheckerCell(frameGfx, i, 3, 3, 5, 16776960);
         }

         useImages = true;
      }
   }

   /**
    * Walks every pixel of the buffer, including one past each edge, with a counter that picks one
    * of seven colours via counter % (CELL_SIZE / 4). The counter carries from one column into the
    * next and odd columns add 3 more, which skews the colour runs diagonally. Example: column 0
    * ends with counter 29 and column 1 starts at 32. MIDP drawRect with size 1 covers 2×2 pixels,
    * so neighbouring pixels overlap.
    */
   private static void drawCheckerboard(Graphics g) {
      int maxX = bufferWidth / 1;
      int maxY = bufferHeight / 1;
      int dx = 0;
      int counter = 0;

      for (int x = 0; x <= maxX; ++x) {
         int dy = 0;
         counter += 3 * (x % 2);

         for (int y = 0; y <= maxY; ++y) {
            switch (counter % (CELL_SIZE / 4)) {
               case 0:
                  g.setColor(5635925);
                  break;
               case 1:
                  g.setColor(52224);
                  break;
               case 2:
                  g.setColor(65280);
                  break;
               case 3:
                  g.setColor(5635925);
                  break;
               case 4:
                  g.setColor(65280);
                  break;
               case 5:
                  g.setColor(52224);
                  break;
               case 6:
                  g.setColor(65280);
                  break;
               case 7:
                  g.setColor(5635925);
                  break;
               case 8:
                  g.setColor(65280);
                  break;
               case 9:
                  g.setColor(65280);
                  break;
               case 10:
                  g.setColor(5635925);
                  break;
               case 11:
                  g.setColor(52224);
                  break;
               case 12:
                  g.setColor(65280);
                  break;
               default:
                  break;
            }

            g.drawRect(dx, dy, 1, 1);
            ++counter;
            ++dy;
         }

         ++dx;
      }
   }

   /**
    * With images on, the buffer image is drawn at its own CELL_SIZE size and width and height are
    * ignored.
    */
   public static void drawFallbackRect(Graphics g, int x, int y, int width, int height) {
      if (!useImages) {
         g.setColor(65280);
         g.fillRect(x, y, width, height);
      } else {
         g.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws sectionCount wedges of spanAngle degrees on the outer circle, fanned evenly around
    * startAngle sectionGap degrees apart, then an inner disc. With color -1 the wedges are black,
    * and the centre shows the levelColors entry for activeLevel (clamped to 1–5) when that entry
    * is not -1, otherwise 6579300. Any other color is used for both, and activeLevel then has no
    * effect.
    */
   public static void drawSegmentedDial(Graphics g, int x, int y, int startAngle, int outerRadius, int innerRadius, int spanAngle, int sectionCount, int sectionGap, int color, int activeLevel) {
      int centerColor = 6579300;
      if (activeLevel >= 1) {
         int level = Math.min(activeLevel - 1, 4);
         if (levelColors[level] != -1) {
            centerColor = levelColors[level];
         }
      }

      if (color == -1) {
         g.setColor(0, 0, 0);
      } else {
         g.setColor(color);
      }

      int spread;
      // Both branches give (sectionCount − 1)·sectionGap / 2. Example: 3 sections 30 apart give
      // spread 30 and centres at −30, 0 and +30; 4 sections give spread 45 and centres at −45,
      // −15, 15 and 45.
      if (sectionCount % 2 == 1) {
         spread = (sectionCount - 1) / 2 * sectionGap;
      } else {
         spread = (sectionCount * sectionGap - sectionGap) / 2;
      }

      int currentAngle = startAngle - spread;

      for (int i = 0; i < sectionCount; ++i) {
         // Starting at the mirrored angle of current + span/2 centres each wedge on currentAngle.
         g.fillArc(x - outerRadius, y - outerRadius, outerRadius * 2, outerRadius * 2, reverseAngle(currentAngle + spanAngle / 2), spanAngle);
         currentAngle += sectionGap;
      }

      if (color == -1) {
         g.setColor(centerColor);
      } else {
         g.setColor(color);
      }

      g.fillArc(x - innerRadius, y - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
   }

   /**
    * With images on, (x, y) is the top-left corner of cachedImage; in the primitive branch the
    * discs are centred on (x, y) and radius is the outer disc's diameter. A failing blit turns
    * images off for later calls but draws nothing this time.
    */
   public static void drawGreenOrb(Graphics g, int x, int y, int radius) {
      if (useImages) {
         try {
            g.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
            useImages = false;
         }

      } else {
         g.setColor(0, 120, 0);
         g.fillArc(x - radius / 2, y - radius / 2, radius, radius, 0, 360);
         // Example: radius 15 gives discs of 15, 10 and 5 pixels, darkest outside.
         int middle = radius - radius / 3;
         g.setColor(0, 180, 0);
         g.fillArc(x - middle / 2, y - middle / 2, middle, middle, 0, 360);
         int inner = middle - middle / 2;
         g.setColor(0, 255, 0);
         g.fillArc(x - inner / 2, y - inner / 2, inner, inner, 0, 360);
      }
   }

   /**
    * Draws a body disc, then a narrow back wedge and a 90-degree fan behind the centre, opposite
    * facing, then a ring of total = activeCount + inactiveCount arcs of 24 degrees, spread evenly.
    * Active arcs use the larger BODY_RADIUS (10) and inactive ones SHADE_RADIUS (7). total must be
    * above 0, since it divides 360, and a colorOverride other than -1 paints every part in that
    * colour.
    */
   public static void drawRoundSprite(Graphics g, int tick, int cx, int cy, int facing, int shape, int activeCount, int inactiveCount, int colorOverride) {
      boolean useOverride = colorOverride != -1;
      int xInset = 0;
      int yInset = 0;
      int radius = OUTER_RADIUS;
      int diameter = WEDGE_DIAMETER;
      // Shapes 1 and 2 flatten the ring arcs by 4 pixels at top and bottom, and 3 and 4 narrow
      // them by 4 on each side, keeping them centred. Any non-zero shape also shortens the back
      // wedge from OUTER_RADIUS (10) to RING_RADIUS (8).
      if (shape != 0) {
         radius = RING_RADIUS;
         diameter = RING_DIAMETER;
         switch (shape) {
            case 1:
               yInset = 4;
               break;
            case 2:
               yInset = 4;
               break;
            case 3:
               xInset = 4;
               break;
            case 4:
               xInset = 4;
               break;
            default:
               break;
         }
      }

      int backX = cx + GameCanvas2.fromFixed(radius * Sine.cos(facing + 180));
      int backY = cy + GameCanvas2.fromFixed(radius * Sine.sin(facing + 180));
      int bodyColor = 3355443;
      int activeColor = 10040319;
      int inactiveColor = 16711680;
      if (useOverride) {
         bodyColor = colorOverride;
         activeColor = colorOverride;
         inactiveColor = colorOverride;
      }

      g.setColor(bodyColor);
      g.fillArc(cx - INNER_RADIUS, cy - INNER_RADIUS, BODY_DIAMETER, BODY_DIAMETER, 0, 360);
      g.fillArc(cx - radius, cy - radius, diameter, diameter, reverseAngle(facing + 180 + 5), 10);
      g.fillArc(backX - RING_HALF, backY - RING_HALF, SWEEP_DIAMETER, SWEEP_DIAMETER, reverseAngle(facing + 180 + 45), 90);
      int total = activeCount + inactiveCount;
      // The ring turns 24 degrees per tick and repeats every 15 ticks.
      int arcStart = tick % 15 * 24;
      int arcStep = 360 / total;

      for (int i = 0; i < total; ++i) {
         int r;
         if (i < activeCount) {
            g.setColor(activeColor);
            r = BODY_RADIUS;
         } else {
            g.setColor(inactiveColor);
            r = SHADE_RADIUS;
         }

         g.fillArc(cx - r + xInset, cy - r + yInset, (r - xInset) * 2, (r - yInset) * 2, arcStart, 24);
         arcStart += arcStep;
      }
   }

   /**
    * Draws a bordered square of spinnerSize centred on (left, top), a centre disc of radius 3, and
    * three 24-degree arcs of radius 10, 120 degrees apart, rotated by variant as in
    * drawRoundSprite.
    */
   public static void drawTargetDot(Graphics g, int variant, int left, int top, int spinnerSize) {
      int cx = spinnerSize / 2;
      int cy = spinnerSize / 2;
      g.setColor(0);
      g.fillRect(left - cx, top - cy, spinnerSize, spinnerSize);
      g.setColor(16777215);
      g.fillRect(left - cx + 1, top - cy + 1, spinnerSize - 2, spinnerSize - 2);
      g.setColor(0);
      g.fillArc(left - INNER_RADIUS, top - INNER_RADIUS, INNER_RADIUS * 2, INNER_RADIUS * 2, 0, 360);
      int base = variant % 15 * 24;

      for (int i = 0; i < 3; ++i) {
         g.setColor(255);
         int r = BODY_RADIUS;
         g.fillArc(left - r, top - r, r * 2, r * 2, base, 24);
         base += 120;
      }
   }

   /**
    * Projects each edge of the box through offsetTable around the focus. It then draws two
    * rectangles that slide between the box and its projection as variant % 20 changes, lines
    * joining matching corners, and the projection's diagonals. Every coordinate minus the focus
    * must fall inside offsetTable.
    */
   public static void drawBeveledBox(Graphics g, int left, int top, int width, int height, int color, int variant) {
      int focusX = GameCanvas2.focusX;
      int focusY = GameCanvas2.focusY;
      int right = left + width;
      int bottom = top + height;
      int drawLeft = left + offsetTable[left - focusX + offsetBase];
      int drawTop = top + offsetTable[top - focusY + offsetBase];
      int drawRight = right + offsetTable[right - focusX + offsetBase];
      int drawBottom = bottom + offsetTable[bottom - focusY + offsetBase];
      g.setColor(color);
      // This is the fraction variant % 20 × 5 / 100, with 1024 standing for one here: variant 10
      // gives 512, so the outer frame sits halfway from the box towards its projection.
      int scale = GameCanvas2.toFixed(variant % 20 * 5) / 100;
      int offsetLeft = GameCanvas2.fromFixed(scale * (drawLeft - left));
      int offsetRight = GameCanvas2.fromFixed(scale * (drawRight - right));
      int offsetTop = GameCanvas2.fromFixed(scale * (drawTop - top));
      int offsetBottom = GameCanvas2.fromFixed(scale * (drawBottom - bottom));
      int frameLeft = left + offsetLeft;
      int frameRight = right + offsetRight;
      int frameTop = top + offsetTop;
      int frameBottom = bottom + offsetBottom;
      // The shade falls as the frame moves out; scale 512 gives about 127. The + terms bind before
      // &, so the colour is masked by shade in each of its three bytes.
      int shade = GameCanvas2.fromFixed(255 * (1024 - scale));
      g.setColor(color & shade + (shade << 8) + (shade << 16));
      g.drawRect(frameLeft, frameTop, frameRight - frameLeft, frameBottom - frameTop);
      // The inner rectangle moves the other way: it shrinks from the projection's full size around
      // the projection's centre while its shade rises with scale.
      int innerScale = 1024 - scale;
      int innerWidth = GameCanvas2.fromFixed(innerScale * (drawRight - drawLeft));
      int innerHeight = GameCanvas2.fromFixed(innerScale * (drawBottom - drawTop));
      int innerCenterX = (drawRight + drawLeft) / 2;
      int innerCenterY = (drawBottom + drawTop) / 2;
      int innerShade = GameCanvas2.fromFixed(255 * (1024 - innerScale));
      g.setColor(color & innerShade + (innerShade << 8) + (innerShade << 16));
      g.drawRect(innerCenterX - innerWidth / 2, innerCenterY - innerHeight / 2, innerWidth, innerHeight);
      g.setColor(color);
      g.drawLine(drawLeft, drawTop, left, top);
      g.drawLine(drawRight, drawTop, right, top);
      g.drawLine(drawLeft, drawBottom, left, bottom);
      g.drawLine(drawRight, drawBottom, right, bottom);
      g.drawLine(drawLeft, drawTop, drawRight, drawBottom);
      g.drawLine(drawRight, drawTop, drawLeft, drawBottom);
   }

   /**
    * An odd spinnerSize rounds down to even through half·2. Three 36-degree arcs, 120 degrees
    * apart on a circle a third the width of the box, turn 18 degrees per variant step and repeat
    * every 20. Example: spinnerSize 15 gives a 14-pixel box and circle radius 4.
    */
   public static void drawSpinnerBox(Graphics g, int variant, int left, int top, int spinnerSize) {
      int half = spinnerSize / 2;
      int boxSize = half * 2;
      g.setColor(0);
      g.fillRect(left - half, top - half, boxSize, boxSize);
      g.setColor(16777215);
      g.fillRect(left - half + 1, top - half + 1, boxSize - 2, boxSize - 2);
      g.setColor(16711680);
      int r = boxSize / 3;
      g.drawArc(left - r, top - r, r * 2, r * 2, 0 + variant % 20 * 18, 36);
      g.drawArc(left - r, top - r, r * 2, r * 2, 120 + variant % 20 * 18, 36);
      g.drawArc(left - r, top - r, r * 2, r * 2, 240 + variant % 20 * 18, 36);
   }

   /**
    * The ring shrinks from the full cell to nothing over period steps of variant, centred on (cx,
    * cy), then starts again. Example: period 20 and variant 5 give scale 768, a 21-pixel ring and
    * inset 3. initLookup must run first, because period is a divisor.
    */
   public static void drawRing(Graphics g, int cx, int cy, int variant) {
      int width = CELL_SIZE;
      int startX = cx - CELL_HALF;
      int startY = cy - CELL_HALF;
      int scale = 1024 - GameCanvas2.toFixed(variant % period) / period;
      int ringSize = GameCanvas2.fromFixed(scale * width);
      int inset = (width - ringSize) / 2;
      startX += inset;
      startY += inset;
      g.setColor(16711680);
      g.drawArc(startX, startY, ringSize, ringSize, 0, 360);
   }

   /**
    * Draws a line of (halfLen·14 + 1)·2 pixels centred on x, e.g. 58 for halfLen 2. markerOffset
    * is the marker's absolute x, not an offset from x. The marker is a 6×20 bar over a 12×12
    * square, both centred on (markerOffset, y), in black, in accentColor when that is not -1, or
    * in the levelColors entry for activeLevel when that entry is not -1.
    */
   public static void drawHorizontalBar(Graphics g, int x, int y, int halfLen, int markerOffset, int accentColor, int activeLevel) {
      int barLength = (halfLen * 14 + 1) * 2;
      int startX = x - barLength / 2;
      int lineColor = 0;
      int fillColor = 0;
      if (accentColor != -1) {
         lineColor = accentColor;
         fillColor = accentColor;
      }

      g.setColor(0);
      g.drawLine(startX, y, startX + barLength, y);
      if (activeLevel >= 1) {
         int level = Math.min(activeLevel - 1, 4);
         if (levelColors[level] != -1) {
            fillColor = levelColors[level];
            lineColor = levelColors[level];
         }
      }

      g.setColor(fillColor);
      g.fillRect(markerOffset - 3, y - 10, 6, 20);
      g.setColor(lineColor);
      g.fillRect(markerOffset - 6, y - 6, 12, 12);
   }

   /**
    * drawHorizontalBar turned upright: the line is centred on y and markerOffset is the marker's
    * absolute y.
    */
   public static void drawVerticalBar(Graphics g, int x, int y, int halfLen, int markerOffset, int accentColor, int activeLevel) {
      int barLength = (halfLen * 14 + 1) * 2;
      int startY = y - barLength / 2;
      int lineColor = 0;
      int fillColor = 0;
      if (accentColor != -1) {
         lineColor = accentColor;
         fillColor = accentColor;
      }

      g.setColor(0);
      g.drawLine(x, startY, x, startY + barLength);
      if (activeLevel >= 1) {
         int level = Math.min(activeLevel - 1, 4);
         if (levelColors[level] != -1) {
            fillColor = levelColors[level];
            lineColor = levelColors[level];
         }
      }

      g.setColor(fillColor);
      g.fillRect(x - 10, markerOffset - 3, 20, 6);
      g.setColor(lineColor);
      g.fillRect(x - 6, markerOffset - 6, 12, 12);
   }

   /**
    * The colour changes every tick through colorIndex.
    */
   public static void drawPaletteLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.setColor(levelPalette[colorIndex]);
      g.drawLine(x1, y1, x2, y2);
   }

   /**
    * Covers length pixels from (x, y) in the heading's direction (0 right, 90 down, 180 left, 270
    * up): a 10-pixel disc next to the point and a 10-pixel-thick bar for the remaining length − 5.
    * Any other heading keeps every value at 0, so only a disc at the origin is drawn.
    */
   public static void drawArrowHead(Graphics g, int x, int y, int length, int heading) {
      int curveX = 0;
      int curveY = 0;
      int rectX = 0;
      int rectY = 0;
      int rectWidth = 0;
      int rectHeight = 0;
      if (heading == 0) {
         curveX = x + 5;
         curveY = y;
         rectX = x + 5;
         rectY = y - 5;
         rectWidth = length - 5;
         rectHeight = 10;
      } else if (heading == 180) {
         curveX = x - 5;
         curveY = y;
         rectX = x - length;
         rectY = y - 5;
         rectWidth = length - 5;
         rectHeight = 10;
      } else if (heading == 270) {
         curveX = x;
         curveY = y - 5;
         rectX = x - 5;
         rectY = y - length;
         rectWidth = 10;
         rectHeight = length - 5;
      } else if (heading == 90) {
         curveX = x;
         curveY = y + 5;
         rectX = x - 5;
         rectY = y + 5;
         rectWidth = 10;
         rectHeight = length - 5;
      }

      g.setColor(levelPalette[colorIndex]);
      g.fillArc(curveX - 5, curveY - 5, 10, 10, 0, 360);
      g.fillRect(rectX, rectY, rectWidth, rectHeight);
   }

   /**
    * MIDP drawRect spans width + 1 pixels, so the outline covers cx − halfSize to cx + halfSize
    * inclusive, even on both sides of the centre.
    */
   public static void drawOutlineSquare(Graphics g, int cx, int cy, int halfSize, int color) {
      g.setColor(color);
      g.drawRect(cx - halfSize, cy - halfSize, halfSize * 2, halfSize * 2);
   }

   /**
    * Fills, within the box spanned by the two points, the part on one side of the line from (x1,
    * y1) to (x2, y2). It does so with a 90-degree sector centred on point 1, starting along that
    * line, whose radius is twice the box's larger side so it reaches past the far corner. The clip
    * is then set to the recorded rectangle, not to the previous Graphics clip, and the colour is
    * put back. Equal x or y values give an empty clip and draw nothing.
    */
   private static void drawShadowWedge(Graphics g, int x1, int y1, int x2, int y2) {
      int minX = Math.min(x2, x1);
      int minY = Math.min(y2, y1);
      int xDiff = x2 - x1;
      int yDiff = y2 - y1;
      int absX = Math.abs(xDiff);
      int absY = Math.abs(yDiff);
      g.setClip(minX, minY, absX, absY);
      int savedColor = g.getColor();
      // angleOf returns a fixed-point direction; fromFixed turns it into whole degrees, and it is
      // then mirrored for fillArc.
      int heading = GameCanvas2.fromFixed(MathUtil.angleOf(GameCanvas2.toFixed(xDiff), GameCanvas2.toFixed(yDiff)));
      heading = reverseAngle(heading);
      int radius = Math.max(absX, absY) * 2;
      g.setColor(8947848);
      g.fillArc(x1 - radius, y1 - radius, radius * 2, radius * 2, heading, 90);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(savedColor);
   }

   /**
    * Same as drawShadowWedge, but the sector sweeps −90 degrees and so fills the other side of the
    * line.
    */
   private static void drawShadowWedgeAlt(Graphics g, int x1, int y1, int x2, int y2) {
      int minX = Math.min(x2, x1);
      int minY = Math.min(y2, y1);
      int xDiff = x2 - x1;
      int yDiff = y2 - y1;
      int absX = Math.abs(xDiff);
      int absY = Math.abs(yDiff);
      g.setClip(minX, minY, absX, absY);
      int savedColor = g.getColor();
      int heading = GameCanvas2.fromFixed(MathUtil.angleOf(GameCanvas2.toFixed(xDiff), GameCanvas2.toFixed(yDiff)));
      heading = reverseAngle(heading);
      int radius = Math.max(absX, absY) * 2;
      g.setColor(8947848);
      g.fillArc(x1 - radius, y1 - radius, radius * 2, radius * 2, heading, -90);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(savedColor);
   }

   /**
    * Draws a black-edged square, its size rounded down to even, filled with color (6710886 when
    * -1), with four 2×2 dots 3 pixels inside the corners and a vertical line through the centre.
    */
   public static void drawCrossedSquare(Graphics g, int cx, int cy, int size, int color) {
      int half = size / 2;
      int boxSize = half * 2;
      g.setColor(0);
      g.fillRect(cx - half, cy - half, boxSize, boxSize);
      if (color == -1) {
         color = 6710886;
      }

      g.setColor(color);
      g.fillRect(cx - half + 1, cy - half + 1, boxSize - 2, boxSize - 2);
      g.setColor(0);
      g.fillRect(cx - half + 3, cy - half + 3, 2, 2);
      g.fillRect(cx - half + 3, cy + half - 5, 2, 2);
      g.fillRect(cx + half - 5, cy - half + 3, 2, 2);
      g.fillRect(cx + half - 5, cy + half - 5, 2, 2);
      g.drawLine(cx, cy - half, cx, cy + half - 1);
   }

   /**
    * Draws the same shapes as drawCell at TILE_TINY, but the zone comes from shadeLookup, so
    * lookupIndex must be 0–511 and initLookup must have run. Zone 0 is an 8-pixel disc, zone 1 a
    * 6-pixel square with a 4-pixel square on it, and zones 2 and 3 are two-pixel squares in
    * different colours.
    */
   public static void drawTile(Graphics g, int cx, int cy, int lookupIndex) {
      int zone = shadeLookup[lookupIndex];
      int radius = TILE_TINY;
      int diameter = TINY_DIAMETER;
      int boxSize = TINY_BOX_SIZE;
      int boxHalf = TINY_HALF_RADIUS;
      int dotHalf = TINY_QUARTER_STEP;
      int dotSize = TINY_QUARTER_BOX;
      int innerHalf = TINY_CLIP_HALF;
      if (zone < 1) {
         g.setColor(16777215);
         g.fillArc(cx - radius, cy - radius, diameter, diameter, 0, 360);
      } else if (zone < 2) {
         g.setColor(16711680);
         g.fillRect(cx - boxHalf, cy - boxHalf, boxSize, boxSize);
         g.setColor(16776960);
         g.fillRect(cx - innerHalf, cy - innerHalf, radius, radius);
      } else if (zone < 3) {
         g.setColor(16711680);
         g.fillRect(cx - dotHalf, cy - dotHalf, dotSize, dotSize);
      } else {
         g.setColor(0);
         g.fillRect(cx - 1, cy - 1, 2, 2);
      }
   }

   /**
    * type indexes cellTypes (0 to 3·tileStep) to pick zone 0–3, and centerSize picks the sizes.
    * Zone 0 draws a shape 2·centerSize across, zone 1 one of centerSize + 2 with one of centerSize
    * on top, zone 2 a small mark and zone 3 a 2×2 dot, all centred on (cx, cy). Example:
    * TILE_SMALL, type 15 and tileStep 10 give zone 1, with discs 22 and 20 pixels wide.
    */
   public static void drawCell(Graphics g, int type, int cx, int cy, int centerSize) {
      boolean squareOuter = true;
      boolean squareMiddle = true;
      boolean squareDot = true;
      int sprSize;
      int sprHalf;
      int spriteOffset;
      int boxSize;
      int fillOffset;
      int fillSize;
      // The three preset sizes use the constants from the static block and choose round or square
      // per zone: TILE_TINY rounds only zone 0, TILE_SMALL zones 0 and 1, and TILE_LARGE all
      // three.
      if (centerSize == TILE_TINY) {
         sprSize = TINY_DIAMETER;
         sprHalf = TINY_BOX_SIZE;
         spriteOffset = TINY_HALF_RADIUS;
         boxSize = TINY_QUARTER_STEP;
         fillOffset = TINY_QUARTER_BOX;
         fillSize = TINY_CLIP_HALF;
         squareOuter = false;
         squareMiddle = true;
         squareDot = true;
      } else if (centerSize == TILE_SMALL) {
         sprSize = SMALL_DIAMETER;
         sprHalf = SMALL_BOX_SIZE;
         spriteOffset = SMALL_HALF_RADIUS;
         boxSize = SMALL_QUARTER_STEP;
         fillOffset = SMALL_QUARTER_BOX;
         fillSize = SMALL_CLIP_HALF;
         squareOuter = false;
         squareMiddle = false;
         squareDot = true;
      } else if (centerSize == TILE_LARGE) {
         sprSize = LARGE_DIAMETER;
         sprHalf = LARGE_BOX_SIZE;
         spriteOffset = LARGE_HALF_RADIUS;
         boxSize = LARGE_QUARTER_STEP;
         fillOffset = LARGE_QUARTER_BOX;
         fillSize = LARGE_CLIP_HALF;
         squareOuter = false;
         squareMiddle = false;
         squareDot = false;
      } else {
         sprSize = centerSize * 2;
         sprHalf = centerSize + 2;
         spriteOffset = centerSize / 2 + 1;
         boxSize = centerSize / 4 + 1;
         fillOffset = centerSize * 2 / 4 + 2;
         fillSize = centerSize / 2;
      }

      byte zone = cellTypes[type];
      if (zone < 1) {
         if (squareOuter) {
            g.setColor(16777215);
            g.fillRect(cx - centerSize, cy - centerSize, sprSize, sprSize);
         } else {
            g.setColor(16777215);
            g.fillArc(cx - centerSize, cy - centerSize, sprSize, sprSize, 0, 360);
         }

      } else if (zone < 2) {
         if (squareMiddle) {
            g.setColor(16711680);
            g.fillRect(cx - spriteOffset, cy - spriteOffset, sprHalf, sprHalf);
            g.setColor(16776960);
            g.fillRect(cx - fillSize, cy - fillSize, centerSize, centerSize);
         } else {
            g.setColor(16711680);
            g.fillArc(cx - spriteOffset, cy - spriteOffset, sprHalf, sprHalf, 0, 360);
            g.setColor(16776960);
            g.fillArc(cx - fillSize, cy - fillSize, centerSize, centerSize, 0, 360);
         }

      } else if (zone < 3) {
         if (squareDot) {
            g.setColor(16711680);
            g.fillRect(cx - boxSize, cy - boxSize, fillOffset, fillOffset);
         } else {
            g.setColor(16711680);
            g.fillArc(cx - boxSize, cy - boxSize, fillOffset, fillOffset, 0, 360);
         }

      } else {
         g.setColor(0);
         g.fillRect(cx - 1, cy - 1, 2, 2);
      }
   }

   /**
    * Stores one rectangle's source corners, its tile-cell range and its projected corners at slot
    * segmentCount. The corner coordinates minus the focus must fall inside offsetTable, and
    * segmentCount must be below 100.
    */
   private static void addSegment(int x1, int y1, int sourceW, int sourceH, int cellMinX, int cellMinY, int cellMaxX, int cellMaxY) {
      int focusX = GameCanvas2.focusX;
      int focusY = GameCanvas2.focusY;
      int x2 = x1 + sourceW;
      int y2 = y1 + sourceH;
      int dx1 = x1 + offsetTable[x1 - focusX + offsetBase];
      int dy1 = y1 + offsetTable[y1 - focusY + offsetBase];
      int dx2 = x2 + offsetTable[x2 - focusX + offsetBase];
      int dy2 = y2 + offsetTable[y2 - focusY + offsetBase];
      segX1[segmentCount] = x1;
      segY1[segmentCount] = y1;
      segX2[segmentCount] = x2;
      segY2[segmentCount] = y2;
      cellX1[segmentCount] = cellMinX;
      cellY1[segmentCount] = cellMinY;
      cellX2[segmentCount] = cellMaxX;
      cellY2[segmentCount] = cellMaxY;
      drawX[segmentCount] = dx1;
      drawY[segmentCount] = dy1;
      drawRight[segmentCount] = dx2;
      drawBottom[segmentCount] = dy2;
      drawWidth[segmentCount] = dx2 - dx1;
      drawHeight[segmentCount] = dy2 - dy1;
      ++segmentCount;
   }

   /**
    * Fills each queued projection in black. Then, for segments whose cell range lies within x
    * 1–148 and y 0–148, it draws shadow wedges from source corners to projected corners. Which
    * corners get wedges depends on whether the projection shifted left or right and up or down of
    * the source, and each wedge is drawn only if neither of the two TileMap cells beside that
    * corner is solid. The queue is cleared at the end.
    */
   public static void flushSegments(Graphics g) {
      g.setColor(0);

      for(int i = 0; i < segmentCount; ++i) {
         g.fillRect(drawX[i], drawY[i], drawWidth[i], drawHeight[i]);
         if (cellX1[i] >= 1 && cellX2[i] < 149 && cellY1[i] >= 0 && cellY2[i] < 149) {
            // segX2 > drawRight means the projected right edge lies left of the source's, so the
            // projection moved left. segX1 < drawX is the rightward case, and the last two
            // branches handle purely vertical shifts.
            if (segX2[i] > drawRight[i]) {
               if (segY2[i] > drawBottom[i]) {
                  if (!TileMap.isSolid(cellX2[i] + 1, cellY1[i]) && !TileMap.isSolid(cellX2[i], cellY1[i] - 1)) {
                     drawShadowWedge(g, segX2[i], segY1[i], drawRight[i], drawY[i]);
                  }

                  if (!TileMap.isSolid(cellX1[i], cellY2[i] + 1) && !TileMap.isSolid(cellX1[i] - 1, cellY2[i])) {
                     drawShadowWedgeAlt(g, segX1[i], segY2[i], drawX[i], drawBottom[i]);
                  }
               } else if (segY1[i] < drawY[i]) {
                  if (!TileMap.isSolid(cellX1[i], cellY1[i] - 1) && !TileMap.isSolid(cellX1[i] - 1, cellY1[i])) {
                     drawShadowWedge(g, segX1[i], segY1[i], drawX[i], drawY[i]);
                  }

                  if (!TileMap.isSolid(cellX2[i] + 1, cellY2[i]) && !TileMap.isSolid(cellX2[i], cellY2[i] + 1)) {
                     drawShadowWedgeAlt(g, segX2[i], segY2[i], drawRight[i], drawBottom[i]);
                  }
               } else {
                  if (!TileMap.isSolid(cellX2[i] + 1, cellY1[i]) && !TileMap.isSolid(cellX2[i], cellY1[i] - 1)) {
                     drawShadowWedge(g, segX2[i], segY1[i], drawRight[i], drawY[i]);
                  }

                  if (!TileMap.isSolid(cellX2[i] + 1, cellY2[i]) && !TileMap.isSolid(cellX2[i], cellY2[i] + 1)) {
                     drawShadowWedgeAlt(g, segX2[i], segY2[i], drawRight[i], drawBottom[i]);
                  }
               }
            } else if (segX1[i] < drawX[i]) {
               if (segY2[i] > drawBottom[i]) {
                  if (!TileMap.isSolid(cellX2[i], cellY2[i] + 1) && !TileMap.isSolid(cellX2[i] + 1, cellY2[i])) {
                     drawShadowWedge(g, segX2[i], segY2[i], drawRight[i], drawBottom[i]);
                  }

                  if (!TileMap.isSolid(cellX1[i] - 1, cellY1[i]) && !TileMap.isSolid(cellX1[i], cellY1[i] - 1)) {
                     drawShadowWedgeAlt(g, segX1[i], segY1[i], drawX[i], drawY[i]);
                  }
               } else if (segY1[i] < drawY[i]) {
                  if (!TileMap.isSolid(cellX2[i], cellY1[i] - 1) && !TileMap.isSolid(cellX2[i] + 1, cellY1[i])) {
                     drawShadowWedgeAlt(g, segX2[i], segY1[i], drawRight[i], drawY[i]);
                  }

                  if (!TileMap.isSolid(cellX1[i] - 1, cellY2[i]) && !TileMap.isSolid(cellX1[i], cellY2[i] + 1)) {
                     drawShadowWedge(g, segX1[i], segY2[i], drawX[i], drawBottom[i]);
                  }
               } else {
                  if (!TileMap.isSolid(cellX1[i] - 1, cellY1[i]) && !TileMap.isSolid(cellX1[i], cellY1[i] - 1)) {
                     drawShadowWedgeAlt(g, segX1[i], segY1[i], drawX[i], drawY[i]);
                  }

                  if (!TileMap.isSolid(cellX1[i] - 1, cellY2[i]) && !TileMap.isSolid(cellX1[i], cellY2[i] + 1)) {
                     drawShadowWedge(g, segX1[i], segY2[i], drawX[i], drawBottom[i]);
                  }
               }
            } else if (segY2[i] > drawBottom[i]) {
               if (!TileMap.isSolid(cellX1[i], cellY2[i] + 1) && !TileMap.isSolid(cellX1[i] - 1, cellY2[i])) {
                  drawShadowWedgeAlt(g, segX1[i], segY2[i], drawX[i], drawBottom[i]);
               }

               if (!TileMap.isSolid(cellX2[i], cellY2[i] + 1) && !TileMap.isSolid(cellX2[i] + 1, cellY2[i])) {
                  drawShadowWedge(g, segX2[i], segY2[i], drawRight[i], drawBottom[i]);
               }
            } else if (segY1[i] < drawY[i]) {
               if (!TileMap.isSolid(cellX1[i], cellY1[i] - 1)) {
                  if (!TileMap.isSolid(cellX1[i] - 1, cellY1[i])) {
                     drawShadowWedge(g, segX1[i], segY1[i], drawX[i], drawY[i]);
                  }
               }

               if (!TileMap.isSolid(cellX2[i], cellY1[i] - 1) && !TileMap.isSolid(cellX2[i] + 1, cellY1[i])) {
                  drawShadowWedgeAlt(g, segX2[i], segY1[i], drawRight[i], drawY[i]);
               }
            }
         }
      }

      segmentCount = 0;
   }

   /**
    * endTileX and endTileY are tile counts 0–9, since they index offsetSteps, and endX and endY
    * are the last covered cells. Example: start (5, 7) with counts 2 and 3 gives a 56×84 rectangle
    * over cells 5–6 and 7–9. With showSegments off the rectangle is filled at once; otherwise it
    * waits in the queue for flushSegments and g is unused.
    */
   public static void drawSubImage(Graphics g, int x, int y, int startTileX, int startTileY, int endTileX, int endTileY) {
      int endX = startTileX + (endTileX - 1);
      int endY = startTileY + (endTileY - 1);
      int srcW = offsetSteps[endTileX];
      int srcH = offsetSteps[endTileY];
      if (!GameCanvas2.showSegments) {
         g.setColor(8947848);
         g.fillRect(x, y, srcW, srcH);
      } else {
         addSegment(x, y, srcW, srcH, startTileX, startTileY, endX, endY);
      }
   }

   /**
    * Projects a CELL_SIZE square at (left, top) through offsetTable, joins each corner to its
    * projection, and fills the projected square in borderColor (5592405 when -1). The source
    * square itself is not filled.
    */
   public static void drawShadowedBox(Graphics g, int left, int top, int borderColor) {
      int width = CELL_SIZE;
      int height = CELL_SIZE;
      if (borderColor == -1) {
         g.setColor(5592405);
      } else {
         g.setColor(borderColor);
      }

      int focusX = GameCanvas2.focusX;
      int focusY = GameCanvas2.focusY;
      int right = left + width;
      int bottom = top + height;
      int drawLeft = left + offsetTable[left - focusX + offsetBase];
      int drawTop = top + offsetTable[top - focusY + offsetBase];
      int drawRight = right + offsetTable[right - focusX + offsetBase];
      int drawBottom = bottom + offsetTable[bottom - focusY + offsetBase];
      g.drawLine(drawLeft, drawTop, left, top);
      g.drawLine(drawRight, drawTop, right, top);
      g.drawLine(drawLeft, drawBottom, left, bottom);
      g.drawLine(drawRight, drawBottom, right, bottom);
      g.fillRect(drawLeft, drawTop, drawRight - drawLeft, drawBottom - drawTop);
   }

   /**
    * Type variant % 12 / 3 · tileStep walks through zones 0–3, three variant steps each; e.g.
    * tileStep 10 and variant 7 give type 20, zone 2. Index 3·tileStep maps to zone 3, as set by
    * initLookup.
    */
   public static void drawDirectionalIcon(Graphics g, int variant, int left, int top, int spinnerSize) {
      int half = spinnerSize / 2;
      int boxSize = half * 2;
      g.setColor(0);
      g.fillRect(left - half, top - half, boxSize, boxSize);
      g.setColor(16777215);
      g.fillRect(left - half + 1, top - half + 1, boxSize - 2, boxSize - 2);
      drawCell(g, variant % 12 / 3 * GameCanvas2.tileStep, left, top, TILE_TINY);
   }

   /**
    * Two circles grow from the centre to half the box over 2·period steps, half a cycle apart.
    * Example: period 20, half 7 and variant 10 give fractions 10/40 and 30/40, so radii of about
    * 1.75 and 5.25 before fromFixed rounds them. initLookup must run first.
    */
   public static void drawBoxedMarker(Graphics g, int variant, int left, int top, int spinnerSize) {
      int half = spinnerSize / 2;
      int boxSize = half * 2;
      g.setColor(0);
      g.fillRect(left - half, top - half, boxSize, boxSize);
      g.setColor(16777215);
      g.fillRect(left - half + 1, top - half + 1, boxSize - 2, boxSize - 2);
      g.setColor(16711680);
      int base = GameCanvas2.toFixed(variant % (2 * period)) / (2 * period);
      int extra = GameCanvas2.toFixed((variant + period) % (2 * period)) / (2 * period);
      int baseRadius = GameCanvas2.fromFixed(half * base);
      g.drawArc(left - baseRadius, top - baseRadius, baseRadius * 2, baseRadius * 2, 0, 360);
      int extraRadius = GameCanvas2.fromFixed(half * extra);
      g.drawArc(left - extraRadius, top - extraRadius, extraRadius * 2, extraRadius * 2, 0, 360);
   }

   public static void drawCheckerCell(Graphics g, int tick, int left, int top, int size, int markerType) {
      // size is rounded down to even. Yellow with images on draws the prerendered highlightImage
      // centred.
      int width = size / 2 * 2;
      int height = size / 2 * 2;
      // highlightImage is set only by advanceAnimation. A failed blit, such as one of a null
      // image, turns images off and skips this call's drawing.
      if (markerType == 16776960 && useImages) {
         try {
            g.drawImage(highlightImage, left, top, Graphics.VCENTER | Graphics.HCENTER);
         } catch (Exception e) {
            useImages = false;
         }

      } else {
         g.setColor(0);
         g.fillRect(left - width / 2 - 1, top - height / 2 - 1, width + 2, height + 2);
         // Two masked versions and the plain colour take turns with tick % 3.
         if (tick % 3 == 0) {
            g.setColor(markerType & 10066329);
         } else if (tick % 3 == 1) {
            g.setColor(markerType & 15658734);
         } else {
            g.setColor(markerType);
         }

         // markerType 16711680 is drawn as an ellipse with no outline; every other value is drawn
         // as a rectangle with a black outline.
         if (markerType != 16711680) {
            g.fillRect(left - width / 2, top - height / 2, width, height);
         } else {
            g.fillArc(left - width / 2, top - height / 2, width, height, 0, 360);
         }

         if (markerType != 16711680) {
            g.setColor(0);
            g.drawRect(left - width / 2 - 1, top - height / 2 - 1, width + 0, height + 0);
         }

      }
   }

   /**
    * spinnerSize is the radius here, so the disc is twice that across.
    */
   public static void drawRedDot(Graphics g, int left, int top, int spinnerSize) {
      g.setColor(11141120);
      g.fillArc(left - spinnerSize, top - spinnerSize, spinnerSize * 2, spinnerSize * 2, 0, 360);
   }

   /**
    * Below 180, draws radii at angle ± halfSpan in lineColor and the arc between them; from 180
    * up, draws only the arc, in the current palette colour. Example: angle 90 and halfSpan 30 give
    * radii at 60 and 120 and an arc from MIDP angle 240 for 60 degrees, centred on straight down.
    */
   public static void drawAngleLine(Graphics g, int centerX, int centerY, int radius, int lineColor, int angle, int halfSpan) {
      if (halfSpan < 180) {
         int startAngle = MathUtil.wrapAngle(angle - halfSpan);
         int startX = GameCanvas2.fromFixed(Sine.cos(startAngle) * radius) + centerX;
         int startY = GameCanvas2.fromFixed(Sine.sin(startAngle) * radius) + centerY;
         int endAngle = MathUtil.wrapAngle(angle + halfSpan);
         int endX = GameCanvas2.fromFixed(Sine.cos(endAngle) * radius) + centerX;
         int endY = GameCanvas2.fromFixed(Sine.sin(endAngle) * radius) + centerY;
         g.setColor(lineColor);
         g.drawLine(centerX, centerY, startX, startY);
         g.drawLine(endX, endY, centerX, centerY);
      } else {
         g.setColor(levelPalette[colorIndex]);
      }

      g.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, reverseAngle(angle + halfSpan), halfSpan * 2);
   }

   /**
    * With images on, currentFrame must already have been set by advanceAnimation; nothing here
    * catches a failed blit.
    */
   public static void drawBackdrop(Graphics g, int left, int top) {
      int width = CELL_SIZE;
      int height = CELL_SIZE;
      if (useImages) {
         g.drawImage(currentFrame, left, top, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setColor(204);
         g.fillRect(left, top, width, height);
      }
   }

   /**
    * Turns variant into a rotation in 10-degree steps, 36 steps to a turn, and builds a four-point
    * shape with two horizontal edges based at centerY ± half·cos. Each edge is raised by, and
    * widened on both sides by, an amount that grows with half·(1 + sin) for one edge and half·(1 −
    * sin) for the other. The edges are ordered so that (x4, y4)–(x3, y3) is the upper one, and
    * drawClippedWedge fills the shape in a colour that pulses with variant, or in shadeColor when
    * that is not -1.
    */
   public static void drawWedgeRing(Graphics g, int variant, int centerX, int centerY, int diameter, int ringColor, int shadeColor) {
      int half = diameter / 2;
      int cosPart = Sine.cos(variant % 36 * 10) * half;
      int sinPart = Sine.sin(variant % 36 * 10) * half;
      int leftX = centerX - half;
      int rightX = centerX + half;
      int midY = centerY;
      int radius = half;
      int slopeA = GameCanvas2.toFixed(half) + sinPart;
      int slopeB = GameCanvas2.toFixed(radius) - sinPart;
      int edgeBaseA = GameCanvas2.toFixed(midY) + cosPart;
      int edgeBaseB = GameCanvas2.toFixed(midY) - cosPart;
      int ratioA = GameCanvas2.toFixed(slopeA) / fixed90;
      int ratioB = GameCanvas2.toFixed(slopeB) / fixed90;
      int leftA = GameCanvas2.toFixed(leftX) - half * ratioA;
      int rightA = GameCanvas2.toFixed(rightX) + half * ratioA;
      int leftB = GameCanvas2.toFixed(leftX) - half * ratioB;
      int rightB = GameCanvas2.toFixed(rightX) + half * ratioB;
      int edgeA = edgeBaseA - half * ratioA;
      int edgeB = edgeBaseB - half * ratioB;
      if (shadeColor == -1) {
         g.setColor(ringColor);
      } else {
         g.setColor(shadeColor);
      }

      int x1;
      int y1;
      int x2;
      int y2;
      int x3;
      int y3;
      int x4;
      int y4;
      if (edgeA < edgeB) {
         x4 = GameCanvas2.fromFixed(leftA);
         x3 = GameCanvas2.fromFixed(rightA);
         y4 = GameCanvas2.fromFixed(edgeA);
         y3 = GameCanvas2.fromFixed(edgeA);
         y2 = GameCanvas2.fromFixed(edgeB);
         y1 = GameCanvas2.fromFixed(edgeB);
         x2 = GameCanvas2.fromFixed(rightB);
         x1 = GameCanvas2.fromFixed(leftB);
      } else {
         x4 = GameCanvas2.fromFixed(leftB);
         x3 = GameCanvas2.fromFixed(rightB);
         y4 = GameCanvas2.fromFixed(edgeB);
         y3 = GameCanvas2.fromFixed(edgeB);
         y2 = GameCanvas2.fromFixed(edgeA);
         y1 = GameCanvas2.fromFixed(edgeA);
         x2 = GameCanvas2.fromFixed(rightA);
         x1 = GameCanvas2.fromFixed(leftA);
      }

      // The bounding box takes its top and bottom from the upper and lower edges.
      int left = Math.min(x4, x1);
      int right = Math.max(x2, x3);
      int top = y4;
      int bottom = y1;
      // A triangle wave over 18 steps: variant 0 gives pulse 9 and gray 255, variant 9 gives 0,
      // and variant 14 gives 5, with gray near 141.
      int pulse = (variant + 9) % 18;
      if (pulse > 9) {
         pulse = 18 - pulse;
      }

      int gray = 0xff & GameCanvas2.fromFixed(255 * (GameCanvas2.toFixed(pulse) / 9));
      int grayColor = gray + (gray << 8) + (gray << 16);
      // − binds before & and & before |, so this is ringColor | (grayColor & (16777215 −
      // ringColor)), which equals ringColor | grayColor for colours within 24 bits.
      int blendedColor = ringColor | grayColor & 16777215 - ringColor;
      if (shadeColor == -1) {
         g.setColor(blendedColor);
      } else {
         g.setColor(shadeColor);
      }

      drawClippedWedge(g, x1, y1, x2, y2, x3, y3, x4, y4, left, top, right, bottom);
      // drawClippedWedge leaves its clip set, so the recorded rectangle is put back here.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Fills the quad 1-2-3-4 as two large sectors, one from corner 2 and one from corner 4, clipped
    * to one pixel inside the box from (left, top) to (right, bottom). A quad is skipped when point
    * 3 is not on the expected side of edge 1–2 for that edge's direction; a zero-length edge is
    * never skipped. The clip is left set for the caller to restore.
    */
   private static void drawClippedWedge(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int left, int top, int right, int bottom) {
      boolean culled = false;
      if (x2 > x1) {
         if (y3 >= y2) {
            culled = true;
         }
      } else if (x2 < x1) {
         if (y3 <= y2) {
            culled = true;
         }
      } else if (y2 > y1) {
         if (x3 <= x2) {
            culled = true;
         }
      } else if (y2 < y1) {
         if (x3 >= x2) {
            culled = true;
         }
      }

      if (!culled) {
         // Directions use y2 − y3 style differences, so up is positive, as arc angles expect. Each
         // sector starts along an edge, its span comes from angleDiff against the 2–4 diagonal,
         // and the extra 2 degrees widen it. reach, twice the box's larger side, makes each sector
         // cover the box.
         int firstAngle = MathUtil.angleOf(x3 - x2, y2 - y3);
         int secondAngle = MathUtil.angleOf(x1 - x4, y4 - y1);
         int baseAngle = MathUtil.angleOf(x4 - x2, y2 - y4);
         int firstSpan = MathUtil.angleDiff(baseAngle, firstAngle);
         int secondSpan = MathUtil.angleDiff(baseAngle + GameCanvas2.toFixed(180), secondAngle);
         int width = right - left;
         int height = bottom - top;
         int reach = 2 * Math.max(width, height);
         g.setClip(left + 1, top + 1, width - 2, height - 2);
         g.fillArc(x2 - reach, y2 - reach, reach * 2, reach * 2, GameCanvas2.fromFixed(firstAngle), GameCanvas2.fromFixed(firstSpan) + 2);
         g.fillArc(x4 - reach, y4 - reach, reach * 2, reach * 2, GameCanvas2.fromFixed(secondAngle), GameCanvas2.fromFixed(secondSpan) + 2);
      }
   }

   /**
    * With blink on, the flash divisor tick / fps / 2 + 2 grows over time, so flashes thin out. At
    * 20 frames per second, ticks 0–39 flash every 2nd tick, while tick 100 uses divisor 4 and
    * flashes because 100 % 4 = 0. getFramesPerSecond must not return 0.
    */
   public static void drawSpinner(Graphics g, int cx, int cy, int radius, int ringColor, int angle, int tick, boolean blink) {
      int bodyColor = 16711680;
      if (blink && tick % (tick / GameCanvas2.getFramesPerSecond() / 2 + 2) == 0) {
         ringColor = 16777215;
         bodyColor = 16777215;
      }

      // Draws a body disc of diameter radius/2, a 30-degree wedge pointing along angle from the
      // point radius behind the centre, and a 90-degree fan of radius/2 facing backAngle around
      // the point half-way back.
      int half = radius / 2;
      int quarter = radius / 4;
      g.setColor(bodyColor);
      g.fillArc(cx - quarter, cy - quarter, half, half, 0, 360);
      int backAngle = (angle + 180) % 360;
      int tipX = GameCanvas2.fromFixedRound(Sine.cos(backAngle) * radius) + cx;
      int tipY = GameCanvas2.fromFixedRound(Sine.sin(backAngle) * radius) + cy;
      g.setColor(ringColor);
      g.fillArc(tipX - radius, tipY - radius, radius * 2, radius * 2, reverseAngle(angle + 15), 30);
      g.fillArc(GameCanvas2.fromFixedRound(Sine.cos(backAngle) * half) + cx - half, GameCanvas2.fromFixedRound(Sine.sin(backAngle) * half) + cy - half, radius, radius, reverseAngle(backAngle + 45), 90);
   }

   /**
    * knobX and knobY are fixed-point positions TRACK_RADIUS (7) pixels from the centre along
    * angle. With images on, (angle + 45) / 90 % 4 picks the nearest quarter turn, e.g. 100 gives 1
    * and 350 gives 0. Any tint other than -1 selects images 4–7, painted with 16777215 whatever
    * the tint, while -1 selects images painted with tint 0, the colour that -1 maps to.
    */
   public static void drawKnob(Graphics g, int angle, int centerX, int centerY, int colorTint, boolean selected) {
      int boxSize = CLIP_BOX;
      int margin = CLIP_MARGIN;
      int pulseRange = PULSE_RANGE;
      boolean tinted = false;
      if (colorTint == -1) {
         colorTint = 0;
      } else {
         tinted = true;
      }

      int boxX = centerX - margin;
      int boxY = centerY - margin;
      int boxCenterX = boxX + margin;
      int boxCenterY = boxY + margin;
      int knobX = GameCanvas2.fromFixedRound(Sine.cos(angle) * GameCanvas2.toFixed(TRACK_RADIUS)) + GameCanvas2.toFixed(boxCenterX);
      int knobY = GameCanvas2.fromFixedRound(Sine.sin(angle) * GameCanvas2.toFixed(TRACK_RADIUS)) + GameCanvas2.toFixed(boxCenterY);
      if (useImages) {
         int idx = (angle + 45) / 90 % 4;
         if (tinted) {
            idx += 4;
         }

         g.drawImage(rotatedImages[idx], centerX - CELL_SIZE / 2, centerY - CELL_SIZE / 2, Graphics.TOP | Graphics.LEFT);
      } else {
         // Primitive path: clip to the CLIP_BOX square, draw ring sectors and a smaller orb sector
         // around the knob point plus a 4-pixel dot, then set the clip to the recorded rectangle
         // held by these copies.
         int savedClipX = clipX;
         int savedClipY = clipY;
         int savedClipW = clipWidth;
         int savedClipH = clipHeight;
         g.setClip(boxX, boxY, boxSize, boxSize);
         int orbColor = 65280;
         int ringColor = colorTint;
         int orbRadius = KNOB_RADIUS;
         // With the current constants 7 − 5 = 2, so KNOB_RADIUS stays.
         if (TRACK_RADIUS - KNOB_RADIUS < 2) {
            orbRadius = KNOB_RADIUS_MIN;
         }

         int ringX = knobX - GameCanvas2.toFixed(TRACK_RADIUS);
         int ringY = knobY - GameCanvas2.toFixed(TRACK_RADIUS);
         int orbX = knobX - GameCanvas2.toFixed(orbRadius);
         int orbY = knobY - GameCanvas2.toFixed(orbRadius);
         g.setColor(ringColor);
         g.fillArc(GameCanvas2.fromFixed(ringX), GameCanvas2.fromFixed(ringY), KNOB_DIAMETER, KNOB_DIAMETER, reverseAngle(angle + 255), 150);
         g.setColor(orbColor);
         int orbDiameter = orbRadius * 2;
         g.fillArc(GameCanvas2.fromFixedRound(orbX), GameCanvas2.fromFixedRound(orbY), orbDiameter, orbDiameter, reverseAngle(angle + 280), 200);
         g.setColor(ringColor);
         g.fillArc(GameCanvas2.fromFixedRound(ringX), GameCanvas2.fromFixedRound(ringY), KNOB_DIAMETER, KNOB_DIAMETER, reverseAngle(angle - 170), 20);
         g.fillArc(GameCanvas2.fromFixedRound(knobX) - 2, GameCanvas2.fromFixedRound(knobY) - 2, 4, 4, 0, 360);
         g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
      }

      if (selected) {
         int limit = PULSE_LIMIT;
         int currentPhase = phase;
         // The radius grows by PULSE_RANGE every period. phase runs up to 2·period, so the radius
         // nearly reaches 80, but it is drawn only up to PULSE_LIMIT (13). Example: with period 20
         // the radius is 2·phase, visible for phase 0–6 out of every 40.
         int pulseRadius = currentPhase * pulseRange / period;
         int pulseDiameter = pulseRadius * 2;
         g.setColor(255);
         if (pulseRadius <= limit) {
            g.drawArc(GameCanvas2.fromFixedRound(knobX) - pulseRadius, GameCanvas2.fromFixedRound(knobY) - pulseRadius, pulseDiameter, pulseDiameter, 0, 360);
         }
      }
   }

   static {
      // Values with GRID_SIZE 10: GRID_HALF 5, INNER_RADIUS 3, OUTER_RADIUS 10, RING_RADIUS 8 with
      // diameter 16, RING_HALF 5, BODY_RADIUS 10, BODY_DIAMETER 6, WEDGE_DIAMETER 20,
      // SWEEP_DIAMETER 10 and SHADE_RADIUS 7.
      GRID_HALF = GRID_SIZE / 2;
      GRID_THIRD = GRID_SIZE / 3;
      INNER_RADIUS = GRID_THIRD;
      OUTER_RADIUS = GRID_SIZE;
      RING_RADIUS = OUTER_RADIUS - 2;
      RING_DIAMETER = (OUTER_RADIUS - 2) * 2;
      RING_HALF = GRID_HALF;
      BODY_RADIUS = GRID_SIZE;
      BODY_DIAMETER = INNER_RADIUS * 2;
      WEDGE_DIAMETER = OUTER_RADIUS * 2;
      SWEEP_DIAMETER = RING_HALF * 2;
      SHADE_RADIUS = BODY_RADIUS * 3 / 4;
      // drawCell compares centerSize against these three presets. The /16 terms give 0 for
      // TILE_TINY and 1 for the other two, so the zone-2 mark is 2 pixels wide for the tiny preset
      // and 3 for the others.
      TILE_TINY = 4;
      TILE_SMALL = 20;
      TILE_LARGE = 30;
      TINY_DIAMETER = TILE_TINY * 2;
      TINY_BOX_SIZE = TILE_TINY + 2;
      TINY_HALF_RADIUS = TILE_TINY / 2 + 1;
      TINY_QUARTER_STEP = TILE_TINY / 16 + 1;
      TINY_QUARTER_BOX = TILE_TINY / 16 + 2;
      TINY_CLIP_HALF = TILE_TINY / 2;
      SMALL_DIAMETER = TILE_SMALL * 2;
      SMALL_BOX_SIZE = TILE_SMALL + 2;
      SMALL_HALF_RADIUS = TILE_SMALL / 2 + 1;
      SMALL_QUARTER_STEP = TILE_SMALL / 16 + 1;
      SMALL_QUARTER_BOX = TILE_SMALL / 16 + 2;
      SMALL_CLIP_HALF = TILE_SMALL / 2;
      LARGE_DIAMETER = TILE_LARGE * 2;
      LARGE_BOX_SIZE = TILE_LARGE + 2;
      LARGE_HALF_RADIUS = TILE_LARGE / 2 + 1;
      LARGE_QUARTER_STEP = TILE_LARGE / 16 + 1;
      LARGE_QUARTER_BOX = TILE_LARGE / 16 + 2;
      LARGE_CLIP_HALF = TILE_LARGE / 2;
      levelPalette = new int[]{16711680, 16776960, 16777215};
      // Gives PULSE_LIMIT 13, TRACK_RADIUS 7, KNOB_DIAMETER 14, KNOB_RADIUS 5 and KNOB_RADIUS_MIN
      // 5.
      PULSE_LIMIT = CLIP_BOX * 2 / 3;
      TRACK_RADIUS = CLIP_BOX * 3 / 8;
      KNOB_DIAMETER = TRACK_RADIUS * 2;
      KNOB_RADIUS = TRACK_RADIUS * 5 / 6;
      KNOB_RADIUS_MIN = TRACK_RADIUS - 2;
   }
}
