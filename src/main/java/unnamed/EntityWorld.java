/*
 * Holds every world entity in parallel static arrays that share one slot index, and runs each
 * entity's per-tick behaviour, drawing, collision queries and saving to record stores. initEntity
 * fills a slot's stats from its type. updateEntity first folds the local coverage boost into the
 * shared scratch fields regionSize, regionPeriod and loadCount, then dispatches by type to a
 * routine that aims or slides toward the player's screen point, fires through GameCanvas2.tryFire
 * and removes the entity through TileMap once its health is gone. render, getDrawX, getDrawY,
 * isHit, distanceTo and isInView each switch on the same type numbers to pick a shape. savePage
 * and loadPage move entities in pages of 200, five bytes each, and loadPage rebuilds every slot
 * through spawnEntity and initEntity.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Entity store kept as parallel static arrays that all share one slot index. Every array has 1716
 * slots, and initArrays must run before any other method touches them. The per-entity defaults
 * come from statics that setScale fills in, so setScale must run before entities are created or
 * loaded. Until then those statics keep their initial values (50, 45, 30, 30), and turnRate stays
 * 0.
 */
public final class EntityWorld {
   /**
    * Bases built with GameCanvas2.toFixed that setScale multiplies by the scale.
    * shotSpacingDivisor is the exception: the scale is divided by it, so the default shot spacing
    * grows in proportion to the scale.
    */
   public static final int shotSpacingDivisor = GameCanvas2.toFixed(3);
   public static final int laserLifetimeBase = GameCanvas2.toFixed(5);
   public static final int burstPeriodBase = GameCanvas2.toFixed(3);
   public static final int arrowLifetimeBase = GameCanvas2.toFixed(18) / 8;
   public static final int spinnerPeriodBase = GameCanvas2.toFixed(3);
   /**
    * setScale divides toFixed of this base by the scale, so the default turn step shrinks as the
    * scale grows, down to its floor of 1024.
    */
   private static final int turnRateBase = GameCanvas2.toFixed(85);
   private static int turnRate = 0;
   public static short laserLifetime = 50;
   public static short arrowLifetime = 45;
   private static short burstPeriod = 30;
   private static short spinnerPeriod = 30;
   /**
    * Two tables of 1280 entries each. initArrays sets nine entries in the lower range and repeats
    * them 960 entries higher, and leaves every other entry at 0.
    */
   public static byte[] tileTypes;
   public static byte[] tileVariants;
   /**
    * Scratch values for the entity being updated. updateEntity derives regionSize (turn step) and
    * regionPeriod (ticks between bursts) from that entity's stats and boost just before it
    * dispatches, and the update routines read them in place of turnRates and burstPeriods. They
    * hold the values of the last entity updated, so they only mean something within one
    * updateEntity call.
    */
   private static int regionSize = 0;
   private static int regionPeriod = 0;
   /**
    * Slots 0 to entityCount - 1 are in use. allocateIndex hands out the next slot, and savePage
    * and loadPage bound their pages by this count.
    */
   public static int entityCount = 0;
   /**
    * Default spacing between shots in a burst, set by setScale and copied into shotSpacings by
    * initEntity.
    */
   private static short shotSpacing;
   private static boolean initialized = false;
   private static byte[] sizes;
   private static byte[] barrels;
   /**
    * Facing, passed through GameCanvas2.fromFixed before it is used as degrees for Sine and for
    * shot angles.
    */
   private static int[] unit_angle;
   /**
    * Centre pixel of the entity. initEntity stores x + 14, so x is the left edge of a 28-pixel
    * cell. Type 27 stores the corner instead.
    */
   private static short[] unit_pos_x;
   private static short[] unit_pos_y;
   public static byte[] type;
   /**
    * Health in toFixed units. Each update routine treats a value of 0 or less as death.
    */
   public static int[] health;
   /**
    * Per-entity turn step before the boost is applied. updateSpinner also divides by it to get its
    * sweep period.
    */
   private static int[] turnRates;
   /**
    * Health per remaining barrel, used when a turret or spinner loses a barrel and refills.
    */
   private static byte[] barrelHealths;
   /**
    * Degrees between neighbouring barrels in a fan of shots.
    */
   private static byte[] shotSpreads;
   /**
    * Shot kind passed to tryFire. Kind 4 adds the per-burst wobble in updateTurret and never
    * spawns the muzzle effect.
    */
   public static byte[] shotKinds;
   private static short[] shotLifetimes;
   private static short[] shotSpacings;
   /**
    * Shots per burst. burstLeft counts down the burst in progress, and lastShotTicks holds the
    * time of the last shot.
    */
   private static short[] burst_size;
   private static short[] burstPeriods;
   private static int[] lastShotTicks;
   private static short[] burstLeft;
   /**
    * Index into shadeColors. applyDamage sets it to shadeCount - 1 and updateEntity lowers it by
    * one per call.
    */
   private static byte[] hit_flash;
   /**
    * Bar position along its axis in toFixed units. slidesOnY picks the axis.
    */
   private static int[] slidePos;
   private static boolean[] slidesOnY;
   private static boolean[] opened;
   private static boolean[] attacking;
   private static boolean[] blocking;
   /**
    * Coverage level from GameCanvas2.coverageAt, refreshed on every update and also passed to
    * several renderers.
    */
   private static byte[] boosts;
   /**
    * Sub type 0 to 3, saved in two bits. Any value above 0 indexes colorPalette and
    * TileMap.typeCounts, blocks damage in applyDamage, and makes isHit and isInView treat the
    * entity as a 28-pixel box.
    */
   private static byte[] shieldColor;
   /**
    * Indexed by sub type 1 to 3. Index 0 is never drawn, because render only uses the palette when
    * the sub type is above 0.
    */
   public static final int[] colorPalette = new int[]{0, 16711680, 0, 255};
   public static final int angleStep = GameCanvas2.toFixed(1) / 2;
   public static byte shadeCount = 0;
   /**
    * Flash tint for each hit_flash value. Index 0 holds -1, which render uses when no flash is
    * active. setScale fills indexes 1 to shadeCount - 1 with grays.
    */
   private static int[] shadeColors = new int[GameCanvas2.fromFixed(30000 * angleStep) / 1000 + 2];
   /**
    * Header buffer shared by savePage, loadPage and getSavedCount. Slot 0 is entityCount and slot
    * 1 is TileMap.attackerCount. loadPage restores only slot 0.
    */
   private static int[] saveData = new int[2];
   /**
    * One record store per page, and recordNames[page] names it. The 17 names cover pages 0 to 16.
    */
   public static final String[] recordNames = new String[]{"h0", "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "h10", "h11", "h12", "h13", "h14", "h15", "h16"};
   /**
    * Shot spacing divided by the boost. updateEntity sets it and only updateSpinner reads it.
    * updateTurret and updateMover use shotSpacings directly.
    */
   private static int loadCount = 0;

   /**
    * Derives the scale-dependent defaults and the hit-flash shade table. The scale must not be
    * zero, because turnRate divides by it. Entities that already exist keep the values they were
    * created with.
    */
   public static void setScale(int scale) {
      // Integer division, so a scale below shotSpacingDivisor gives a spacing of 0.
      shotSpacing = (short)(scale / shotSpacingDivisor);
      turnRate = GameCanvas2.toFixed(turnRateBase) / scale;
      // Clamped to at least 1024. Several types store turnRate / 4 as their rate, and
      // updateSpinner divides by that rate, so it has to stay at 256 or more rather than fall to
      // 0.
      if (turnRate < 1024) {
         turnRate = 1024;
      }

      // Each lifetime and period is its base times the scale, brought back through fromFixedHigh.
      // These values reach entities only through initEntity.
      laserLifetime = (short)GameCanvas2.fromFixedHigh(laserLifetimeBase * scale);
      arrowLifetime = (short)GameCanvas2.fromFixedHigh(arrowLifetimeBase * scale);
      burstPeriod = (short)GameCanvas2.fromFixedHigh(burstPeriodBase * scale);
      spinnerPeriod = (short)GameCanvas2.fromFixedHigh(spinnerPeriodBase * scale);
      // shadeCount is the number of flash steps. It is kept within 1 to 126 so it fits the byte
      // and hit_flash = shadeCount - 1 never goes negative.
      shadeCount = (byte)Math.max(1, GameCanvas2.fromFixedHigh(angleStep * scale));
      shadeCount = (byte)Math.min(126, shadeCount);
      shadeColors[0] = -1;

      // Shade s gets the gray level (s + 1) / shadeCount of 255, copied into the red, green and
      // blue bytes. With shadeCount 4, shade 1 is about level 127 and shade 3 is level 255, which
      // packs to 0xFFFFFF. With shadeCount 1 the loop does not run.
      for(int shade = 1; shade < shadeCount; ++shade) {
         int level = GameCanvas2.toFixed(shade + 1);
         level /= shadeCount;
         level = GameCanvas2.fromFixed(level * 255);
         shadeColors[shade] = level + (level << 8) + (level << 16);
      }

   }

   public static boolean isOpened(int index) {
      return opened[index];
   }

   public static boolean isInitialized() {
      return initialized;
   }

   public static void initArrays() {
      // Once initialized is true this method does nothing, so a second call keeps every array as
      // it is.
      if (!initialized) {
         sizes = new byte[1716];
         barrels = new byte[1716];
         unit_angle = new int[1716];
         unit_pos_x = new short[1716];
         unit_pos_y = new short[1716];
         type = new byte[1716];
         health = new int[1716];
         turnRates = new int[1716];
         barrelHealths = new byte[1716];
         shotSpreads = new byte[1716];
         shotKinds = new byte[1716];
         shotLifetimes = new short[1716];
         shotSpacings = new short[1716];
         burst_size = new short[1716];
         burstPeriods = new short[1716];
         lastShotTicks = new int[1716];
         burstLeft = new short[1716];
         hit_flash = new byte[1716];
         slidePos = new int[1716];
         slidesOnY = new boolean[1716];
         opened = new boolean[1716];
         attacking = new boolean[1716];
         blocking = new boolean[1716];
         boosts = new byte[1716];
         shieldColor = new byte[1716];
         entityCount = 0;

         // Every slot starts as type 0. That type breaks out of initEntity's switch into the
         // empty-slot reset, so each slot gets health 0, no barrels and size 0, at position 13,
         // 13.
         for(int index = 0; index < 1716; ++index) {
            spawnDefault(-1, -1, index, 0);
         }

         // Nine entries are set, three each for types 1, 2 and 3 with variants 1 to 3. They are
         // then repeated 960 entries higher, for example 64 and 1024, or 319 and 1279.
         tileTypes = new byte[1280];
         tileVariants = new byte[1280];
         tileTypes[64] = 1;
         tileVariants[64] = 1;
         tileTypes[68] = 1;
         tileVariants[68] = 2;
         tileTypes[100] = 1;
         tileVariants[100] = 3;
         tileTypes[65] = 2;
         tileVariants[65] = 1;
         tileTypes[77] = 2;
         tileVariants[77] = 2;
         tileTypes[173] = 2;
         tileVariants[173] = 3;
         tileTypes[67] = 3;
         tileVariants[67] = 1;
         tileTypes[95] = 3;
         tileVariants[95] = 2;
         tileTypes[319] = 3;
         tileVariants[319] = 3;
         tileTypes[1024] = 1;
         tileVariants[1024] = 1;
         tileTypes[1028] = 1;
         tileVariants[1028] = 2;
         tileTypes[1060] = 1;
         tileVariants[1060] = 3;
         tileTypes[1025] = 2;
         tileVariants[1025] = 1;
         tileTypes[1037] = 2;
         tileVariants[1037] = 2;
         tileTypes[1133] = 2;
         tileVariants[1133] = 3;
         tileTypes[1027] = 3;
         tileVariants[1027] = 1;
         tileTypes[1055] = 3;
         tileVariants[1055] = 2;
         tileTypes[1279] = 3;
         tileVariants[1279] = 3;
         initialized = true;
      }

   }

   /**
    * Returns the index of the last page, not the number of pages. 450 entities give 2, and so do
    * exactly 400, in which case page 2 is written with no entities.
    */
   public static int getPageCount() {
      return entityCount / 200;
   }

   /**
    * Writes one page and returns the next page to write. It returns -1 both after the last page
    * and when any exception occurs. Page 0 also writes the "hDat" header with entityCount and the
    * attacker count, so saving has to start at page 0. Pages 0 through entityCount / 200 are all
    * written. For example, 450 entities give pages 0, 1 and 2, and page 2 holds 50 entities.
    */
   public static int savePage(int page) {
      try {
         // A page number of 0 or less becomes page 0 and rewrites the hDat header. loadPage reads
         // entityCount back from that header.
         if (page <= 0) {
            page = 0;
            saveData[0] = entityCount;
            saveData[1] = TileMap.attackerCount;
            RecordStoreUtil.saveIntArray(saveData, "hDat", -1);
         }

         int lastPage = getPageCount();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Page p covers slots from p * 200 up to, but not including, min(entityCount, p * 200 +
         // 200). recordIndex works out to the page number itself.
         int start = page * 200;
         int end = Math.min(entityCount, start + 200);
         int recordIndex = start / 200;

         for(int entity = start; entity < end; ++entity) {
            // 4 bytes: health, type with sub type in the top two bits, cell x, cell y
            byte packedHealth = (byte)GameCanvas2.fromFixed(health[entity]);
            // The type goes in bits 0 to 5 and the sub type in bits 6 and 7, so type 27 with sub
            // type 2 packs to 27 + 128 = 155. The value written is type[], so a variant such as
            // 18, which initEntity rewrote to 1, reloads as plain type 1 with type 1's stats.
            int packedType = type[entity] + (shieldColor[entity] << 6);
            // Positions are stored as 28-pixel cell numbers, one byte each, so the offset within
            // the cell is lost. Bar slide positions are not stored either, so loadPage puts
            // entities back at the cell centre and bars at their starting slide position.
            int cellX = unit_pos_x[entity] / 28;
            int cellY = unit_pos_y[entity] / 28;
            out.writeInt(packedHealth << 24 | packedType << 16 | cellX << 8 | cellY);
            // 1 byte: angle in the low nibble, shot count - 1 in the high nibble
            int packedAngle = GameCanvas2.fromFixed(unit_angle[entity] / 28);
            // The high nibble holds barrels - 1. Entities with no barrels store 0 there, which
            // loadPage restores as one barrel.
            out.writeByte((byte)(packedAngle | Math.max(0, barrels[entity] - 1) << 4));
         }

         out.flush();
         Runtime.getRuntime().gc();
         byte[] data = bytes.toByteArray();
         out.close();
         Runtime.getRuntime().gc();
         RecordStore store = RecordStore.openRecordStore(recordNames[recordIndex], true);

         try {
            if (store == null) {
               throw new Exception("rs is null after opening to save!");
            }

            // Each store keeps one record. Record 1 is overwritten when the store already has
            // records, otherwise the record is added.
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } catch (Exception storeError) {
            if (store != null) {
               store.closeRecordStore();
            }

            throw storeError;
         }

         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }

         Runtime.getRuntime().gc();
         // The return value is the page for the next call, or -1 once the last page given by
         // getPageCount has been written.
         if (page == lastPage) {
            return -1;
         }

         ++page;
      } catch (Exception error) {
         page = -1;
      }

      return page;
   }

   /**
    * Reads one page back into the arrays and returns page + 1, even after the last page. Page 0
    * restores entityCount from hDat, which sets how many slots each page fills, so loading has to
    * start at page 0. On any exception it calls initArrays and returns -1.
    */
   public static int loadPage(int page) {
      try {
         if (page <= 0) {
            page = 0;
            RecordStoreUtil.loadIntArray(saveData, "hDat");
            entityCount = saveData[0];
         }

         RecordStore store = null;
         byte[] data = null;

         try {
            store = RecordStore.openRecordStore(recordNames[page], true);

            try {
               try {
                  // Record 1 is tried first, matching what savePage writes. If it cannot be read,
                  // the enumeration supplies the first record that can be, and finding none is an
                  // error.
                  data = store.getRecord(1);
               } catch (Exception readError) {
                  // fall back to the first record that can be read
                  boolean found = false;
                  RecordEnumeration records = store.enumerateRecords(null, null, true);

                  while(!found && records.hasNextElement()) {
                     int recordId = records.nextRecordId();

                     try {
                        data = store.getRecord(recordId);
                        found = true;
                     } catch (Exception ignored) {
                     }
                  }

                  if (!found) {
                     throw new Exception("robins phone exception");
                  }
               }

               store.closeRecordStore();
            } catch (Exception innerError) {
               throw innerError;
            }
         } catch (Exception storeError) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw storeError;
         }

         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }

         Runtime.getRuntime().gc();
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         int start = page * 200;
         int end = Math.min(entityCount, start + 200);

         for(int entity = start; entity < end; ++entity) {
            int packed = in.readInt();
            // The masks undo savePage's layout. Keeping the top byte and shifting it right can
            // make packedHealth negative, and the 0xff mask below turns it back into 0 to 255.
            int packedHealth = (packed & ~0xffffff) >> 24;
            int packedType = (packed & 0xff0000) >> 16;
            int cellX = (packed & 0xff00) >> 8;
            int cellY = packed & 0xff;
            health[entity] = GameCanvas2.toFixed(0xff & packedHealth);
            // Health saved as 0 is raised to the raw value 1, so the update routines' checks for 0
            // or less do not remove the entity on its first update.
            if (health[entity] == 0) {
               health[entity] = 1;
            }

            // Bits 0 to 5 give the type back and bits 6 and 7 the sub type, so 155 unpacks to type
            // 27 with sub type 2.
            int typeBits = 0xff & packedType;
            type[entity] = (byte)(typeBits & 0x3f);
            shieldColor[entity] = (byte)((typeBits & 0xc0) >> 6);
            // Each cell number goes back to the centre of its cell: cell 3 gives 3 * 28 + 14 = 98.
            unit_pos_x[entity] = (short)((0xff & cellX) * 28 + 14);
            unit_pos_y[entity] = (short)((0xff & cellY) * 28 + 14);
            int extra = 0xff & in.readByte();
            unit_angle[entity] = GameCanvas2.toFixed((extra & 0xf) * 28);
            // The nibble plus one restores the barrel count, and anything above 4 becomes 1.
            // Nibble 15 would give 16 and is reset to 1.
            barrels[entity] = (byte)(((extra & 0xf0) >> 4) + 1);
            if (barrels[entity] > 4) {
               barrels[entity] = 1;
            }

            // spawnEntity runs initEntity for the saved type, which resets the stats, then writes
            // the saved health and barrels over them. The centre position is passed through
            // toFixed because spawnEntity expects that form.
            spawnEntity(entity, type[entity], health[entity], GameCanvas2.toFixed(unit_pos_x[entity]), GameCanvas2.toFixed(unit_pos_y[entity]), shieldColor[entity], unit_angle[entity], barrels[entity]);
         }

         in.close();
         Runtime.getRuntime().gc();
         return page + 1;
      } catch (Exception error) {
         initArrays();
         return -1;
      }
   }

   /**
    * Reads the entity count from the hDat header without touching the entity arrays. It overwrites
    * the shared saveData buffer and returns 0 on any failure, for example when no header exists.
    */
   public static int getSavedCount() {
      try {
         RecordStoreUtil.loadIntArray(saveData, "hDat");
         return saveData[0];
      } catch (Exception error) {
         return 0;
      }
   }

   /**
    * Claims the slot after the ones in use and returns its index. The caller fills it, for example
    * with initEntity.
    */
   public static int allocateIndex() {
      ++entityCount;
      return entityCount - 1;
   }

   /**
    * Only the count is set to 0. Array contents stay as they are until a slot is initialized
    * again.
    */
   public static void reset() {
      entityCount = 0;
   }

   /**
    * Rebuilds one slot from saved values and registers it on the tile map. fixedX and fixedY are
    * centre positions in toFixed units. Subtracting 14 gives the cell's top-left pixel, which
    * initEntity turns back into the centre. TileMap.tileIds gets the slot index at its cell, with
    * rows 150 cells wide, and TileMap.placeTile gets the type and sub type. Types 37 to 40 keep
    * the facing initEntity gave them and ignore the saved angle.
    */
   private static void spawnEntity(int index, byte entityType, int entityHealth, int fixedX, int fixedY, byte subType, int angle, byte shots) {
      int x = GameCanvas2.fromFixed(fixedX) - 14;
      int y = GameCanvas2.fromFixed(fixedY) - 14;
      initEntity(entityType, x, y, 0, index, subType);
      health[index] = entityHealth;
      barrels[index] = shots;
      int cellX = x / 28;
      int cellY = y / 28;
      TileMap.tileIds[cellY * 150 + cellX] = (short)index;
      TileMap.placeTile(cellX, cellY, entityType, subType, true);
      if (entityType != 39 && entityType != 40 && entityType != 37 && entityType != 38) {
         unit_angle[index] = angle;
      }

   }

   private static void spawnDefault(int x, int y, int index, int tick) {
      initEntity((byte)0, x, y, tick, index, (byte)0);
   }

   public static int getSubType(int index) {
      return shieldColor[index];
   }

   /**
    * Resets a slot to the defaults for entityType, using the scale-dependent statics set by
    * setScale. x and y are the top-left pixel of the cell, and the stored position is the cell
    * centre 14 pixels further in, except for type 27. Each case sets only the fields its type
    * uses, so other fields, such as slidePos or burstLeft, keep whatever the slot held before.
    */
   public static void initEntity(byte entityType, int x, int y, int tick, int index, byte subType) {
      unit_pos_x[index] = (short)(x + 14);
      unit_pos_y[index] = (short)(y + 14);
      type[index] = entityType;
      lastShotTicks[index] = tick;
      hit_flash[index] = 0;
      boosts[index] = 0;
      opened[index] = false;
      attacking[index] = false;
      blocking[index] = false;
      shieldColor[index] = subType;
      switch(entityType) {
      // Type 0 breaks out of the switch rather than returning, so it gets the empty-slot reset
      // below.
      case 0:
         attacking[index] = false;
         break;
      // Types 1 to 4 step up from 1 to 4 barrels and from size 10 to 18, and turn more slowly as
      // they grow: turnRate, then three quarters, half and half of it.
      case 1:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 0;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 1;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 2:
         barrels[index] = 2;
         sizes[index] = 12;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(15);
         barrelHealths[index] = 15;
         turnRates[index] = turnRate * 3 / 4;
         shotSpreads[index] = 20;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 3;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 3:
         barrels[index] = 3;
         sizes[index] = 16;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(20);
         barrelHealths[index] = 20;
         turnRates[index] = turnRate * 2 / 4;
         shotSpreads[index] = 26;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 6;
         // With a burst period of 30, the half-again period gives 45.
         burstPeriods[index] = (short)(burstPeriod * 3 / 2);
         attacking[index] = true;
         return;
      case 4:
         barrels[index] = 4;
         sizes[index] = 18;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(20);
         barrelHealths[index] = 20;
         turnRates[index] = turnRate * 2 / 4;
         // With 4 barrels 90 apart, updateTurret's spread is (4 * 90 - 90) / 2 = 135. The shots
         // leave at a - 135, a - 45, a + 45 and a + 135.
         shotSpreads[index] = 90;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 1;
         burstPeriods[index] = (short)(burstPeriod * 1 / 2);
         attacking[index] = true;
         return;
      case 5:
         attacking[index] = false;
         sizes[index] = 20;
         health[index] = GameCanvas2.toFixed(50);
         turnRates[index] = turnRate;
         unit_angle[index] = 0;
         blocking[index] = false;
         return;
      case 6:
         barrels[index] = 1;
         // For bars, sizes sets how far updateMover lets the bar slide: 1 for types 6 and 7, 2 for
         // types 8 and 9, 3 for types 10 and 11.
         sizes[index] = 1;
         unit_angle[index] = 90;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         // The slider position starts from the raw x, without the 14-pixel offset. Types 6, 8 and
         // 10 slide along x and types 7, 9 and 11 along y; slidesOnY chooses the axis.
         slidePos[index] = GameCanvas2.toFixed(x);
         slidesOnY[index] = false;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 7:
         barrels[index] = 1;
         sizes[index] = 1;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         slidePos[index] = GameCanvas2.toFixed(y);
         slidesOnY[index] = true;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 8:
         barrels[index] = 1;
         sizes[index] = 2;
         unit_angle[index] = 90;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         slidePos[index] = GameCanvas2.toFixed(x);
         slidesOnY[index] = false;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 9:
         barrels[index] = 1;
         sizes[index] = 2;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         slidePos[index] = GameCanvas2.toFixed(y);
         slidesOnY[index] = true;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 10:
         barrels[index] = 1;
         sizes[index] = 3;
         unit_angle[index] = 90;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         slidePos[index] = GameCanvas2.toFixed(x);
         slidesOnY[index] = false;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 11:
         barrels[index] = 1;
         sizes[index] = 3;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         turnRates[index] = turnRate / 4;
         slidePos[index] = GameCanvas2.toFixed(y);
         slidesOnY[index] = true;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      // Types 12, 13, 14 and 21 set no shooting fields and keep attacking false. updateCrate
      // handles their opening and collection.
      case 12:
      case 13:
      case 14:
      case 21:
         sizes[index] = 20;
         health[index] = GameCanvas2.toFixed(50);
         blocking[index] = false;
         return;
      case 15:
         barrels[index] = 1;
         sizes[index] = 12;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(20);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 0;
         // Types 15, 16, 17 and 20 fire kind 2 shots. Type 15 has a longer spacing and burst
         // period and a shot lifetime two thirds of the default.
         shotKinds[index] = 2;
         shotLifetimes[index] = (short)(laserLifetime * 2 / 3);
         shotSpacings[index] = (short)(shotSpacing * 2);
         burst_size[index] = 1;
         burstPeriods[index] = (short)(burstPeriod * 2);
         attacking[index] = true;
         return;
      case 16:
         barrels[index] = 2;
         sizes[index] = 15;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(20);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 30;
         shotKinds[index] = 2;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 1;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 17:
         barrels[index] = 3;
         sizes[index] = 18;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(30);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 45;
         shotKinds[index] = 2;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = (short)(shotSpacing * 2);
         burst_size[index] = 1;
         burstPeriods[index] = (short)(burstPeriod * 2);
         attacking[index] = true;
         return;
      // Types 18, 19, 20, 23, 24 and 25 set type to another type (1, 2, 17, 1, 2 and 10).
      // updateEntity, render and the hit tests then treat them as that type, while the stats set
      // here remain.
      case 18:
         type[index] = 1;
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 0;
         shotKinds[index] = 0;
         shotLifetimes[index] = (short)(laserLifetime * 3);
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 1;
         burstPeriods[index] = burstPeriod;
         attacking[index] = true;
         return;
      case 19:
         type[index] = 2;
         barrels[index] = 2;
         sizes[index] = 12;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(15);
         barrelHealths[index] = 15;
         turnRates[index] = turnRate * 3 / 4;
         shotSpreads[index] = 45;
         shotKinds[index] = 0;
         shotLifetimes[index] = (short)(laserLifetime * 2);
         shotSpacings[index] = (short)(shotSpacing * 3 / 3);
         burst_size[index] = 1;
         burstPeriods[index] = (short)(burstPeriod * 2 / 3);
         attacking[index] = true;
         return;
      case 20:
         barrels[index] = 3;
         sizes[index] = 18;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(30);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 55;
         shotKinds[index] = 2;
         shotLifetimes[index] = (short)(laserLifetime * 2 / 2);
         shotSpacings[index] = (short)(shotSpacing * 2);
         burst_size[index] = 1;
         burstPeriods[index] = (short)(burstPeriod * 4);
         attacking[index] = true;
         // The type is rewritten after the stats, so this entity behaves as type 17 with type 20's
         // wider spread and longer burst period.
         type[index] = 17;
         return;
      // updateLauncher reads none of these turning or burst fields. It fires once when the player
      // comes near.
      case 22:
         barrels[index] = 1;
         sizes[index] = 20;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(100);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 10;
         shotSpreads[index] = 0;
         shotKinds[index] = 5;
         shotLifetimes[index] = (short)(laserLifetime * 200);
         shotSpacings[index] = 0;
         burst_size[index] = 1;
         burstPeriods[index] = 0;
         attacking[index] = false;
         return;
      case 23:
         type[index] = 1;
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 0;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 3;
         burstPeriods[index] = burstPeriod;
         // Types 23 and 24 still fire through updateTurret as types 1 and 2. attacking only
         // changes what isAttacking reports.
         attacking[index] = false;
         return;
      case 24:
         type[index] = 2;
         barrels[index] = 2;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate;
         shotSpreads[index] = 30;
         shotKinds[index] = 0;
         shotLifetimes[index] = laserLifetime;
         shotSpacings[index] = shotSpacing;
         burst_size[index] = 3;
         burstPeriods[index] = burstPeriod;
         attacking[index] = false;
         return;
      case 25:
         type[index] = 10;
         barrels[index] = 1;
         sizes[index] = 3;
         unit_angle[index] = 90;
         health[index] = GameCanvas2.toFixed(60);
         barrelHealths[index] = 60;
         // Type 25 becomes type 10 with half the turn rate instead of a quarter and half the burst
         // period, so it slides faster and fires more often.
         turnRates[index] = turnRate / 2;
         slidePos[index] = GameCanvas2.toFixed(x);
         slidesOnY[index] = false;
         shotKinds[index] = 1;
         shotLifetimes[index] = 1;
         shotSpacings[index] = 0;
         burst_size[index] = 10;
         burstPeriods[index] = (short)(burstPeriod / 2);
         attacking[index] = false;
         return;
      // The position stays at the raw top-left x and y, without the 14 offset. For that reason
      // getDrawX, getDrawY, isHit, distanceTo and isInView treat type 27 as a box that starts at
      // the stored corner. blocking makes isBlocking true.
      case 27:
         attacking[index] = false;
         sizes[index] = 28;
         health[index] = GameCanvas2.toFixed(50);
         blocking[index] = true;
         unit_pos_x[index] = (short)x;
         unit_pos_y[index] = (short)y;
         return;
      case 31:
      case 32:
      case 33:
         sizes[index] = 28;
         health[index] = GameCanvas2.toFixed(50);
         blocking[index] = false;
         return;
      case 34:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 2;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         // Arrow types take GameCanvas2.repeatDelay as their spacing instead of the scale-based
         // shotSpacing.
         shotSpacings[index] = GameCanvas2.repeatDelay;
         // Burst size grows with the frame rate: 30000 gives 30000 * 5 / 1000 = 150, and 7000 gives
         // 35.
         burst_size[index] = (short)(GameCanvas2.getFrameRateMilli() * 5L / 1000L);
         burstPeriods[index] = 1;
         // burstLeft starts at 2, so type 34 fires its first two shots without waiting for a burst
         // period. updateTurret also lets type 34 keep turning while it fires.
         burstLeft[index] = 2;
         attacking[index] = true;
         return;
      case 35:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         // For types 35 and 36 this quarter rate is also the sweep speed, and updateSpinner
         // divides toFixed(360) by it.
         turnRates[index] = turnRate / 4;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 1;
         burstPeriods[index] = 0;
         attacking[index] = true;
         return;
      case 36:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = 0;
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate / 4;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 1;
         burstPeriods[index] = 0;
         attacking[index] = true;
         return;
      case 37:
         barrels[index] = 1;
         sizes[index] = 10;
         // Types 37 to 40 face toFixed(270), toFixed(90), toFixed(0) and toFixed(180).
         // updateSpinner never turns them, and spawnEntity keeps these facings on load.
         unit_angle[index] = GameCanvas2.toFixed(270);
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 2;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 15;
         burstPeriods[index] = spinnerPeriod;
         attacking[index] = true;
         return;
      case 38:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = GameCanvas2.toFixed(90);
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 2;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 15;
         burstPeriods[index] = spinnerPeriod;
         attacking[index] = true;
         return;
      case 39:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = GameCanvas2.toFixed(0);
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 2;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 15;
         burstPeriods[index] = spinnerPeriod;
         attacking[index] = true;
         return;
      case 40:
         barrels[index] = 1;
         sizes[index] = 10;
         unit_angle[index] = GameCanvas2.toFixed(180);
         health[index] = GameCanvas2.toFixed(10);
         barrelHealths[index] = 10;
         turnRates[index] = turnRate * 2;
         shotSpreads[index] = 22;
         shotKinds[index] = 4;
         shotLifetimes[index] = arrowLifetime;
         shotSpacings[index] = GameCanvas2.repeatDelay;
         burst_size[index] = 15;
         burstPeriods[index] = spinnerPeriod;
         attacking[index] = true;
         return;
      default:
         break;
      }

      // empty slot or unknown type
      attacking[index] = false;
      barrels[index] = 0;
      sizes[index] = 0;
      unit_angle[index] = 0;
      health[index] = 0;
      shotLifetimes[index] = -232;
   }

   public static int getType(int index) {
      return type[index];
   }

   /**
    * initEntity sets blocking only for type 27. Any entity with a sub type above 0 also counts as
    * blocking.
    */
   public static boolean isBlocking(int index) {
      return blocking[index] || shieldColor[index] > 0;
   }

   public static boolean isAttacking(int index) {
      return attacking[index];
   }

   public static int getHealth(int index) {
      return health[index];
   }

   public static int getX(int index) {
      return unit_pos_x[index];
   }

   public static int getY(int index) {
      return unit_pos_y[index];
   }

   /**
    * Advances one entity by one tick. Type 0 slots are skipped entirely, including the hit-flash
    * countdown. The boost b from coverageAt multiplies the turn step by 2b + 1, divides the burst
    * gap by b + 1 and adds 1, and divides shot spacing by b + 1. With b = 1, a step of 1024
    * becomes 3072 and a period of 30 becomes 16. Each call lowers hit_flash by one, which fades
    * the flash through shadeColors.
    */
   public static void updateEntity(int time, GameCanvas2 canvas, int index) {
      if (type[index] != 0) {
         // updateBomb lowers TileMap.typeCounts when a type 31, 32 or 33 entity dies. Once the
         // count for this entity's sub type is 0 or less, the sub type is cleared, which ends the
         // protection from applyDamage, isBlocking and the box hit shape.
         if (shieldColor[index] > 0 && TileMap.typeCounts[shieldColor[index]] <= 0) {
            shieldColor[index] = 0;
         }

         regionSize = turnRates[index];
         regionPeriod = burstPeriods[index];
         boosts[index] = GameCanvas2.coverageAt(getX(index), getY(index));
         regionSize = turnRates[index] * (boosts[index] * 2 + 1);
         // The + 1 keeps the gap above 0 even when burstPeriods is 0, as it is for types 22, 35
         // and 36.
         regionPeriod = burstPeriods[index] / (boosts[index] + 1) + 1;
         loadCount = shotSpacings[index] / (boosts[index] + 1);
         switch(type[index]) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 15:
         case 16:
         case 17:
         case 34:
            updateTurret(time, canvas, index);
            break;
         case 5:
            updateBooster(canvas, index);
            break;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            updateMover(time, canvas, boosts[index], index);
            break;
         case 12:
         case 13:
         case 14:
         case 21:
            updateCrate(index);
            break;
         case 22:
            updateLauncher(canvas, index);
            break;
         case 27:
            updateBlock(index);
            break;
         case 31:
         case 32:
         case 33:
            updateBomb(index);
            break;
         case 35:
         case 36:
            // For types 35 and 36 the boost counts at about half strength: fromFixed(toFixed(b) /
            // 2) turns b = 2 into 1, so spacing halves and the step doubles. The case then falls
            // through to the spinner update.
            loadCount = shotSpacings[index] / (GameCanvas2.fromFixed(GameCanvas2.toFixed(boosts[index]) * 1 / 2) + 1);
            regionSize = turnRates[index] * (GameCanvas2.fromFixed(GameCanvas2.toFixed(boosts[index]) * 1 / 2) + 1);
            // falls through to the shared spinner update
         case 37:
         case 38:
         case 39:
         case 40:
            updateSpinner(time, canvas, index);
            break;
         default:
            break;
         }

         if (hit_flash[index] > 0) {
            --hit_flash[index];
         }

      }
   }

   /**
    * Places nine type 35 effects in a plus shape: the centre, then 5 and 10 pixels out along each
    * axis. The last argument is 0 at the centre, 2 at distance 5 and 4 at distance 10.
    */
   private static void spawnRing(int x, int y) {
      EffectPool.spawn((byte)35, x, y, 0);
      EffectPool.spawn((byte)35, x + 5, y, 2);
      EffectPool.spawn((byte)35, x + 10, y, 4);
      EffectPool.spawn((byte)35, x - 5, y, 2);
      EffectPool.spawn((byte)35, x - 10, y, 4);
      EffectPool.spawn((byte)35, x, y - 5, 2);
      EffectPool.spawn((byte)35, x, y - 10, 4);
      EffectPool.spawn((byte)35, x, y + 5, 2);
      EffectPool.spawn((byte)35, x, y + 10, 4);
   }

   /**
    * Type 27 never moves or fires. It only plays the ring and leaves the tile map once its health
    * is gone.
    */
   private static void updateBlock(int index) {
      if (health[index] <= 0) {
         spawnRing(getDrawX(index), getDrawY(index));
         TileMap.removeEntity(index);
      }

   }

   /**
    * Each bomb lowers its own TileMap.typeCounts entry (31 lowers 1, 32 lowers 2, 33 lowers 3) and
    * reports that colour through GameCanvas2.setBombColor before it is removed.
    */
   private static void updateBomb(int index) {
      if (health[index] <= 0) {
         spawnRing(getDrawX(index), getDrawY(index));
         if (type[index] == 31) {
            TileMap.typeCounts[1]--;
            GameCanvas2.setBombColor(1);
         } else if (type[index] == 32) {
            TileMap.typeCounts[2]--;
            GameCanvas2.setBombColor(2);
         } else if (type[index] == 33) {
            TileMap.typeCounts[3]--;
            GameCanvas2.setBombColor(3);
         }

         TileMap.removeEntity(index);
      }

   }

   /**
    * The first time health reaches 0, the crate opens and is put back to 1 health instead of
    * being removed. Once open, it is collected as soon as the player's screen point lies inside
    * its box.
    */
   private static void updateCrate(int index) {
      if (opened[index]) {
         health[index] = 1;
         // The rectangle has zero size at the player's screen point, so isInView passes when that
         // point is within half the crate's size of its centre, for example 10 pixels for size 20.
         if (isInView(Tank.getScreenX(), Tank.getScreenY(), Tank.getScreenX(), Tank.getScreenY(), index)) {
            // The crate's own type is passed to the tank's handleEvent before the slot is removed.
            GameCanvas2.tank.handleEvent(type[index]);
            Tank.setFlashColors(8, 16766261, 10650112, 16766261, 10650112);
            health[index] = 0;
            TileMap.removeEntity(index);
         }
      } else if (health[index] <= 0) {
         health[index] = 1;
         if (!opened[index]) {
            opened[index] = true;
            spawnRing(getDrawX(index), getDrawY(index));
         }
      }

   }

   /**
    * Slides the bar toward the player's coordinate on its axis. Each call moves it at most
    * regionSize, and it stays within maxOffset of its own centre. A burst starts once regionPeriod
    * has passed, and shots are spaced more than shotSpacings apart.
    */
   private static void updateMover(int time, GameCanvas2 canvas, int tileModifier, int index) {
      int elapsed = time - lastShotTicks[index];
      int stepX = 0;
      int stepY = 0;
      // The slide limit on each side of the centre is size * 14 - 7 pixels: 7 for size 1, 21 for
      // size 2 and 35 for size 3.
      int maxOffset = GameCanvas2.toFixed(sizes[index] * 14 - 7);
      int remaining = regionPeriod - elapsed;
      int previousPos = slidePos[index];
      // The bar moves only while no burst is pending and less than half of regionPeriod has passed
      // since the last shot, because remaining > regionPeriod / 2 means elapsed < regionPeriod /
      // 2. A boost of 2 or more lets it move at any time.
      if (tileModifier >= 2 || remaining > regionPeriod / 2 && burstLeft[index] == 0) {
         int delta;
         if (slidesOnY[index]) {
            delta = GameCanvas2.toFixed(Tank.getScreenY()) - slidePos[index];
            if (delta > 0) {
               // Each call moves the bar toward the player by at most regionSize, and it stops
               // exactly on the target when the gap is smaller.
               stepY = Math.min(regionSize, delta);
            } else if (delta < 0) {
               stepY = -1 * Math.min(regionSize, Math.abs(delta));
            }

            slidePos[index] += stepY;
            // Clamps the bar to within maxOffset of the stored centre on its axis.
            if (slidePos[index] - GameCanvas2.toFixed(unit_pos_y[index]) < -1 * maxOffset) {
               slidePos[index] = GameCanvas2.toFixed(unit_pos_y[index]) - maxOffset;
            } else if (slidePos[index] - GameCanvas2.toFixed(unit_pos_y[index]) > maxOffset) {
               slidePos[index] = GameCanvas2.toFixed(unit_pos_y[index]) + maxOffset;
            }
         } else {
            delta = GameCanvas2.toFixed(Tank.getScreenX()) - slidePos[index];
            if (delta > 0) {
               stepX = Math.min(regionSize, delta);
            } else if (delta < 0) {
               stepX = -1 * Math.min(regionSize, Math.abs(delta));
            }

            slidePos[index] += stepX;
            if (slidePos[index] - GameCanvas2.toFixed(unit_pos_x[index]) < -1 * maxOffset) {
               slidePos[index] = GameCanvas2.toFixed(unit_pos_x[index]) - maxOffset;
            } else if (slidePos[index] - GameCanvas2.toFixed(unit_pos_x[index]) > maxOffset) {
               slidePos[index] = GameCanvas2.toFixed(unit_pos_x[index]) + maxOffset;
            }
         }
      }

      // do not slide into the player
      int boxX = Tank.screenX - Tank.boxOffset;
      int boxY = Tank.screenY - Tank.boxOffset;
      if (isInView(boxX, boxY, boxX + Tank.boxSize, boxY + Tank.boxSize, index)) {
         slidePos[index] = previousPos;
      }

      // Unlike updateTurret, the burst refills whenever the gap is reached, even while shots from
      // the last burst remain.
      if (elapsed >= regionPeriod) {
         burstLeft[index] = burst_size[index];
      }

      // shotSpacings is 0 for every bar type. While a burst is pending, a pair of shots goes out
      // on each call where time has moved on since the last shot, so burst_size 10 gives ten
      // pairs.
      if (burstLeft[index] > 0 && elapsed > shotSpacings[index]) {
         --burstLeft[index];
         lastShotTicks[index] = time;
         int offsetX = 0;
         int offsetY = 0;
         int angle;
         int shotX;
         int shotY;
         // A bar that slides along y fires along x, at angle 0 from 10 pixels to the right and at
         // 180 from 10 pixels to the left. A bar that slides along x fires at 90 and 270, offset
         // in y.
         if (slidesOnY[index]) {
            angle = 0;
            shotX = unit_pos_x[index];
            shotY = GameCanvas2.fromFixed(slidePos[index]);
            offsetX = 10;
         } else {
            angle = 90;
            shotX = GameCanvas2.fromFixed(slidePos[index]);
            shotY = unit_pos_y[index];
            offsetY = 10;
         }

         canvas.tryFire(true, shotKinds[index], shotX + offsetX, shotY + offsetY, angle, shotLifetimes[index]);
         angle += 180;
         canvas.tryFire(true, shotKinds[index], shotX - offsetX, shotY - offsetY, angle, shotLifetimes[index]);
      }

      if (health[index] <= 0) {
         spawnRing(getDrawX(index), getDrawY(index));
         TileMap.removeEntity(index);
      }

   }

   /**
    * Type 5 only turns to face the player's screen point. When its health is gone it also calls
    * GameCanvas2.clearCoverageAt at its own position before it is removed.
    */
   private static void updateBooster(GameCanvas2 canvas, int index) {
      if (health[index] <= 0) {
         spawnRing(getDrawX(index), getDrawY(index));
         GameCanvas2.clearCoverageAt(getX(index), getY(index));
         TileMap.removeEntity(index);
      } else {
         int angle = MathUtil.angleOf(GameCanvas2.toFixed(Tank.getScreenX() - getX(index)), GameCanvas2.toFixed(Tank.getScreenY() - getY(index)));
         unit_angle[index] = angle;
      }

   }

   /**
    * Aims at the player's screen point and fires fans of shots, one per barrel. Turning happens
    * only between bursts, except for type 34, which turns while it fires. regionSize caps each
    * turn step and regionPeriod separates bursts, while shots within a burst wait for more than
    * shotSpacings ticks. Losing all health costs one barrel, until the last barrel is gone.
    */
   private static void updateTurret(int time, GameCanvas2 canvas, int index) {
      int elapsed = time - lastShotTicks[index];
      int targetAngle = MathUtil.angleOf(GameCanvas2.toFixed(Tank.getScreenX() - getX(index)), GameCanvas2.toFixed(Tank.getScreenY() - getY(index)));
      int turn = targetAngle - unit_angle[index];
      if ((type[index] == 34 || burstLeft[index] == 0) && turn != 0) {
         // Wraps the turn to the short way round, in MathUtil's angle units. A target of 350
         // degrees with a facing of 10 gives a turn of 340, which wraps to -20, so the facing
         // crosses 0 instead of sweeping back.
         if (turn > MathUtil.angle180) {
            turn -= MathUtil.angle360;
         } else if (turn < -MathUtil.angle180) {
            turn = MathUtil.angle360 + turn;
         }

         int step = Math.min(regionSize, Math.abs(turn));
         if (turn < 0) {
            step *= -1;
         }

         // Keeps the facing within 0 up to, but not including, angle360.
         unit_angle[index] = unit_angle[index] + step;
         unit_angle[index] = unit_angle[index] % MathUtil.angle360;
         if (unit_angle[index] < 0) {
            unit_angle[index] += MathUtil.angle360;
         }

         if (unit_angle[index] == MathUtil.angle360) {
            unit_angle[index] = 0;
         }
      }

      if (burstLeft[index] == 0 && elapsed >= regionPeriod) {
         burstLeft[index] = burst_size[index];
      }

      // Measures from lastShotTicks again, the same as elapsed, since no shot has changed it in
      // this call.
      if (burstLeft[index] > 0 && time - lastShotTicks[index] > shotSpacings[index]) {
         --burstLeft[index];
         lastShotTicks[index] = time;
         int spread;
         // Centres the fan of shots on the aim, with the shots shotSpreads degrees apart.
         // For example, 3 shots 26 degrees apart give a - 26, a and a + 26. 2 shots 20 degrees
         // apart give a - 10 and a + 10.
         if (barrels[index] % 2 == 1) {
            spread = (barrels[index] - 1) / 2 * shotSpreads[index];
         } else {
            spread = (barrels[index] * shotSpreads[index] - shotSpreads[index]) / 2;
         }

         int shotAngle = GameCanvas2.fromFixed(unit_angle[index]) - spread;
         if (shotKinds[index] == 4) {
            // The kind 4 wobble cycles with the shots left in the burst: burstLeft % 3 * 6 - 6
            // gives -6, 0 or 6. For example, 4 shots left gives 0.
            int wobble = burstLeft[index] % 3 * 6;
            wobble -= 6;
            shotAngle += wobble;
         }

         for(int shot = 0; shot < barrels[index]; ++shot) {
            // Each shot starts at the barrel tip, sizes pixels from the centre along that shot's
            // angle.
            int shotX = unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(shotAngle) * sizes[index]);
            int shotY = unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(shotAngle) * sizes[index]);
            // The muzzle effect appears only when tryFire accepts the shot and the shot is not
            // kind 4.
            if (canvas.tryFire(true, shotKinds[index], shotX, shotY, shotAngle, shotLifetimes[index]) && shotKinds[index] != 4) {
               EffectPool.spawn((byte)34, shotX, shotY, 0);
            }

            shotAngle += shotSpreads[index];
         }
      }

      if (health[index] <= 0) {
         // A barrel is lost on each death. While one remains, the entity stays with refilled
         // health and three effects spawn along its facing, at half, two thirds and the full size.
         --barrels[index];
         if (barrels[index] >= 1) {
            // Health refills to barrelHealths times the shots left. For example, type 3 has
            // 20 per shot, so after its first death it has 2 shots and 40 health.
            health[index] = GameCanvas2.toFixed(barrelHealths[index] * barrels[index]);
            EffectPool.spawn((byte)34, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] / 2)),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] / 2)), 0);
            EffectPool.spawn((byte)35, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] * 2 / 3)),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] * 2 / 3)), 0);
            EffectPool.spawn((byte)34, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * sizes[index]),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * sizes[index]), 0);
            return;
         }

         spawnRing(getDrawX(index), getDrawY(index));
         TileMap.removeEntity(index);
      }

   }

   /**
    * Waits until the player's screen point is within 84 units, since 84 squared is 7056. It then
    * fires one kind 5 shot at angle 90 with a lifetime of 30 times GameCanvas2.getFramesPerSecond
    * and removes itself, so it fires only once.
    */
   private static void updateLauncher(GameCanvas2 canvas, int index) {
      int distanceSq = MathUtil.squaredDistance(Tank.getScreenX() - getX(index), Tank.getScreenY() - getY(index));
      if (distanceSq <= 7056) {
         canvas.tryFire(true, (byte)5, getX(index), getY(index), 90, GameCanvas2.getFramesPerSecond() * 30);
         health[index] = 0;
         spawnRing(getDrawX(index), getDrawY(index));
         TileMap.removeEntity(index);
      }

   }

   /**
    * Types 35 and 36 sweep their angle with time, one upward and one downward. Types 37 to 40 keep
    * the facing set in initEntity. Shot spacing uses the tile-scaled loadCount instead of
    * shotSpacings. The wobble is applied to every burst.
    */
   private static void updateSpinner(int time, GameCanvas2 canvas, int index) {
      int elapsed = time - lastShotTicks[index];
      if (type[index] == 35) {
         // time % (toFixed(360) / turnRates) counts the ticks within one sweep, multiplied by
         // regionSize per tick. With no boost, regionSize equals turnRates, so the angle climbs to
         // just under toFixed(360) and starts again. A boost raises regionSize but not the period,
         // so the angle then passes toFixed(360) before it resets.
         unit_angle[index] = regionSize * (time % (GameCanvas2.toFixed(360) / turnRates[index]));
      } else if (type[index] == 36) {
         // Type 36 runs the same count down from toFixed(360), so it sweeps the other way.
         unit_angle[index] = GameCanvas2.toFixed(360) - regionSize * (time % (GameCanvas2.toFixed(360) / turnRates[index]));
      }

      if (burstLeft[index] == 0 && elapsed >= regionPeriod) {
         burstLeft[index] = burst_size[index];
      }

      // Spacing within a burst uses loadCount, which updateEntity has already divided by the
      // boost.
      if (burstLeft[index] > 0 && time - lastShotTicks[index] > loadCount) {
         --burstLeft[index];
         lastShotTicks[index] = time;
         int spread;
         if (barrels[index] % 2 == 1) {
            spread = (barrels[index] - 1) / 2 * shotSpreads[index];
         } else {
            spread = (barrels[index] * shotSpreads[index] - shotSpreads[index]) / 2;
         }

         int baseAngle = GameCanvas2.fromFixed(unit_angle[index]) - spread;
         // The -6, 0 or 6 wobble applies to every spinner shot, whatever its kind.
         int wobble = burstLeft[index] % 3 * 6;
         wobble -= 6;
         int shotAngle = baseAngle + wobble;

         for(int shot = 0; shot < barrels[index]; ++shot) {
            int shotX = unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(shotAngle) * sizes[index]);
            int shotY = unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(shotAngle) * sizes[index]);
            if (canvas.tryFire(true, shotKinds[index], shotX, shotY, shotAngle, shotLifetimes[index]) && shotKinds[index] != 4) {
               EffectPool.spawn((byte)34, shotX, shotY, 0);
            }

            shotAngle += shotSpreads[index];
         }
      }

      // Same barrel loss as updateTurret: one barrel per death, health refilled to barrelHealths
      // times the barrels left, and removal after the last one.
      if (health[index] <= 0) {
         --barrels[index];
         if (barrels[index] >= 1) {
            health[index] = GameCanvas2.toFixed(barrelHealths[index] * barrels[index]);
            EffectPool.spawn((byte)34, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] / 2)),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] / 2)), 0);
            EffectPool.spawn((byte)35, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] * 2 / 3)),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * (sizes[index] * 2 / 3)), 0);
            EffectPool.spawn((byte)34, unit_pos_x[index] + GameCanvas2.fromFixed(Sine.cos(GameCanvas2.fromFixed(unit_angle[index])) * sizes[index]),
                  unit_pos_y[index] + GameCanvas2.fromFixed(Sine.sin(GameCanvas2.fromFixed(unit_angle[index])) * sizes[index]), 0);
            return;
         }

         spawnRing(getDrawX(index), getDrawY(index));
         TileMap.removeEntity(index);
      }

   }

   private static int getSpriteSize(int index) {
      return sizes[index];
   }

   /**
    * 3/5 of the size, with integer division: size 10 gives 6 and size 18 gives 10.
    */
   private static int getHitRadius(int index) {
      return sizes[index] * 3 / 5;
   }

   /**
    * Draws one entity by type, tinted by shadeColors[hit_flash] so a recent hit shows as a flash.
    * Entities with a sub type get a 28-pixel beveled box in colorPalette[subType] at their cell,
    * drawn after the entity. Type 27 draws that box first, beneath its own box, and clears its
    * local copy of the sub type so the box is not drawn twice.
    */
   public static void render(Graphics graphics, int index, int frame) {
      byte subType = shieldColor[index];
      switch(type[index]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 15:
      case 16:
      case 17:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
         GameRenderer.drawSegmentedDial(graphics, unit_pos_x[index], unit_pos_y[index], GameCanvas2.fromFixed(unit_angle[index]), getSpriteSize(index), getHitRadius(index), 8, barrels[index], shotSpreads[index], shadeColors[hit_flash[index]], boosts[index]);
         break;
      case 5:
         GameRenderer.drawKnob(graphics, GameCanvas2.fromFixed(unit_angle[index]), unit_pos_x[index], unit_pos_y[index], shadeColors[hit_flash[index]], true);
         break;
      case 6:
      case 8:
      case 10:
         GameRenderer.drawHorizontalBar(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], GameCanvas2.fromFixed(slidePos[index]), shadeColors[hit_flash[index]], boosts[index]);
         break;
      case 7:
      case 9:
      case 11:
         GameRenderer.drawVerticalBar(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], GameCanvas2.fromFixed(slidePos[index]), shadeColors[hit_flash[index]], boosts[index]);
         break;
      case 12:
         // Closed crates show a crossed square, tinted on hit. Open crates show an icon for their
         // type, animated by frame.
         if (!opened[index]) {
            GameRenderer.drawCrossedSquare(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], shadeColors[hit_flash[index]]);
            break;
         }

         GameRenderer.drawTargetDot(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index]);
         break;
      case 13:
         if (!opened[index]) {
            GameRenderer.drawCrossedSquare(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], shadeColors[hit_flash[index]]);
            break;
         }

         GameRenderer.drawDirectionalIcon(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index]);
         break;
      case 14:
         if (!opened[index]) {
            GameRenderer.drawCrossedSquare(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], shadeColors[hit_flash[index]]);
            break;
         }

         GameRenderer.drawSpinnerBox(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index]);
         break;
      case 21:
         if (!opened[index]) {
            GameRenderer.drawCrossedSquare(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], shadeColors[hit_flash[index]]);
            break;
         }

         GameRenderer.drawBoxedMarker(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index]);
         break;
      case 22:
         // Type 22 always draws with -1, the no-flash value, because applyDamage's flash is not
         // applied to it.
         GameRenderer.drawCrossedSquare(graphics, unit_pos_x[index], unit_pos_y[index], sizes[index], -1);
         break;
      case 27:
         if (subType > 0) {
            // TileMap.cellToPixel turns the cell numbers back into pixel positions for the
            // 28-pixel box.
            int cellX = unit_pos_x[index] / 28;
            int cellY = unit_pos_y[index] / 28;
            GameRenderer.drawBeveledBox(graphics, TileMap.cellToPixel[cellX], TileMap.cellToPixel[cellY], 28, 28, colorPalette[subType], frame);
         }

         // the colored tile is already drawn beneath
         subType = 0;
         GameRenderer.drawShadowedBox(graphics, unit_pos_x[index], unit_pos_y[index], shadeColors[hit_flash[index]]);
         break;
      case 31:
         GameRenderer.drawWedgeRing(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index], colorPalette[1], shadeColors[hit_flash[index]]);
         break;
      case 32:
         GameRenderer.drawWedgeRing(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index], colorPalette[2], shadeColors[hit_flash[index]]);
         break;
      case 33:
         GameRenderer.drawWedgeRing(graphics, frame, unit_pos_x[index], unit_pos_y[index], sizes[index], colorPalette[3], shadeColors[hit_flash[index]]);
         break;
      default:
         break;
      }

      if (subType > 0) {
         int cellX = unit_pos_x[index] / 28;
         int cellY = unit_pos_y[index] / 28;
         GameRenderer.drawBeveledBox(graphics, TileMap.cellToPixel[cellX], TileMap.cellToPixel[cellY], 28, 28, colorPalette[subType], frame);
      }

   }

   /**
    * Gives the x where effects such as spawnRing are centred. For a bar that slides along x it is
    * the bar's current position. For type 27 it is the middle of the box, the stored corner plus
    * half of size 28. Otherwise it is the stored position.
    */
   public static int getDrawX(int index) {
      switch(type[index]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 21:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
         return getX(index);
      case 6:
      case 8:
      case 10:
         return GameCanvas2.fromFixed(slidePos[index]);
      case 7:
      case 9:
      case 11:
         return getX(index);
      case 27:
         return getX(index) + sizes[index] / 2;
      default:
         return getX(index);
      }
   }

   /**
    * Same rule as getDrawX on the y axis: bars that slide along y use their slide position.
    */
   public static int getDrawY(int index) {
      switch(type[index]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 21:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
         return getY(index);
      case 6:
      case 8:
      case 10:
         return getY(index);
      case 7:
      case 9:
      case 11:
         return GameCanvas2.fromFixed(slidePos[index]);
      case 27:
         return getY(index) + sizes[index] / 2;
      default:
         return getY(index);
      }
   }

   /**
    * Tests whether a circle of the given radius at x, y touches the entity. Turret and spinner
    * types compare MathUtil.angleBetween of the two points with hitRadius + radius, and type 5
    * compares it with half its size plus radius. The other types use a box: the circle hits if any
    * box corner is within radius, or if the point x, y lies inside the box. A sub type above 0
    * makes any entity a 28-pixel box.
    */
   public static boolean isHit(int x, int y, int radius, int index) {
      int hitRadius = getHitRadius(index);
      byte width = 0;
      byte height = 0;
      int centerX = 0;
      int centerY = 0;
      byte shape = type[index];
      if (shieldColor[index] > 0) {
         shape = 27;
      }

      switch(shape) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 15:
      case 16:
      case 17:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
         if (MathUtil.angleBetween(getX(index), getY(index), x, y) <= hitRadius + radius) {
            return true;
         }

         return false;
      case 5: {
         int halfSize = sizes[index] / 2;
         if (MathUtil.angleBetween(getX(index), getY(index), x, y) <= halfSize + radius) {
            return true;
         }

         return false;
      }
      case 6:
      case 8:
      case 10:
         width = 12;
         height = 12;
         centerX = GameCanvas2.fromFixed(slidePos[index]);
         centerY = getY(index);
         break;
      case 7:
      case 9:
      case 11:
         width = 12;
         height = 12;
         centerY = GameCanvas2.fromFixed(slidePos[index]);
         centerX = getX(index);
         break;
      case 12:
      case 13:
      case 14:
      case 21:
      case 31:
      case 32:
      case 33:
         width = sizes[index];
         height = sizes[index];
         centerY = getY(index);
         centerX = getX(index);
         break;
      case 27:
         width = 28;
         height = 28;
         centerY = getY(index);
         centerX = getX(index);
         break;
      default:
         break;
      }

      int left;
      int top;
      int right;
      int bottom;
      // Type 27 uses its stored corner and its size. Every other box, including the 28-pixel box
      // of a sub-typed entity, is centred on its centre. A size 20 crate at 100, 100 spans 90 to
      // 110 on each axis.
      if (type[index] == 27) {
         left = unit_pos_x[index];
         top = unit_pos_y[index];
         right = left + sizes[index];
         bottom = top + sizes[index];
      } else {
         left = centerX - width / 2;
         right = centerX + width / 2;
         top = centerY - height / 2;
         bottom = centerY + height / 2;
      }

      if (MathUtil.angleBetween(left, top, x, y) <= radius) {
         return true;
      } else if (MathUtil.angleBetween(right, top, x, y) <= radius) {
         return true;
      } else if (MathUtil.angleBetween(left, bottom, x, y) <= radius) {
         return true;
      } else if (MathUtil.angleBetween(right, bottom, x, y) <= radius) {
         return true;
      } else if (x < left) {
         return false;
      } else if (x > right) {
         return false;
      } else if (y < top) {
         return false;
      } else if (y > bottom) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Passes the entity's shape to MathUtil. Turret and spinner types go to aimAngle as a circle of
    * hitRadius at their position, and every other type goes to evadeAngle as a box. Unlike isHit,
    * the box depends on the type alone. Bars use a 12 by 20 box (sliding on x) or a 20 by 12 box
    * (sliding on y) around their draw point.
    */
   public static int distanceTo(int x, int y, int radius, int index) {
      int centerX = 0;
      int centerY = 0;
      byte width = 0;
      byte height = 0;
      switch(type[index]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 15:
      case 16:
      case 17:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40: {
         int hitRadius = getHitRadius(index);
         return MathUtil.aimAngle(x, y, radius, getX(index), getY(index), hitRadius);
      }
      case 5:
         width = sizes[index];
         height = sizes[index];
         centerX = getX(index);
         centerY = getY(index);
         break;
      case 6:
      case 8:
      case 10:
         width = 12;
         height = 20;
         centerX = getDrawX(index);
         centerY = getDrawY(index);
         break;
      case 7:
      case 9:
      case 11:
         width = 20;
         height = 12;
         centerX = getDrawX(index);
         centerY = getDrawY(index);
         break;
      case 12:
      case 13:
      case 14:
      case 21:
      case 31:
      case 32:
      case 33:
         width = sizes[index];
         height = sizes[index];
         centerY = getY(index);
         centerX = getX(index);
         break;
      case 27:
         width = sizes[index];
         height = sizes[index];
         centerX = unit_pos_x[index];
         centerY = unit_pos_y[index];
         break;
      default:
         break;
      }

      int left;
      int top;
      int right;
      int bottom;
      if (type[index] == 27) {
         left = unit_pos_x[index];
         top = unit_pos_y[index];
         right = left + sizes[index];
         bottom = top + sizes[index];
      } else {
         left = centerX - width / 2;
         right = centerX + width / 2;
         top = centerY - height / 2;
         bottom = centerY + height / 2;
      }

      return MathUtil.evadeAngle(x, y, radius, left, top, right, bottom);
   }

   /**
    * Tests whether the entity's box overlaps the rectangle from left, top to right, bottom. The
    * rectangle is widened by half the entity's width and height on each side, then the entity's
    * centre is tested inside it, which gives the same result as a box overlap test. A size 20
    * crate centred at 100, 100 and a zero-size rectangle at 109, 100 overlap, since 100 lies
    * within 99 to 119.
    */
   public static boolean isInView(int left, int top, int right, int bottom, int index) {
      int hitRadius = getHitRadius(index);
      int width = 0;
      int height = 0;
      int centerX = 0;
      int centerY = 0;
      byte shape = type[index];
      if (shieldColor[index] > 0) {
         shape = 27;
      }

      switch(shape) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 15:
      case 16:
      case 17:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
         width = hitRadius * 2;
         height = hitRadius * 2;
         centerX = getX(index);
         centerY = getY(index);
         break;
      case 5:
         width = sizes[index];
         height = sizes[index];
         centerX = getX(index);
         centerY = getY(index);
         break;
      case 6:
      case 8:
      case 10:
         width = 12;
         height = 12;
         centerX = GameCanvas2.fromFixed(slidePos[index]);
         centerY = getY(index);
         break;
      case 7:
      case 9:
      case 11:
         width = 12;
         height = 12;
         centerY = GameCanvas2.fromFixed(slidePos[index]);
         centerX = getX(index);
         break;
      case 12:
      case 13:
      case 14:
      case 21:
      case 31:
      case 32:
      case 33:
         width = sizes[index];
         height = sizes[index];
         centerY = getY(index);
         centerX = getX(index);
         break;
      case 27:
         width = 28;
         height = 28;
         // For type 27 and sub-typed entities, the centre is taken as the stored position plus 14,
         // the middle of a 28-pixel box from a stored corner.
         centerY = getY(index) + 14;
         centerX = getX(index) + 14;
         break;
      default:
         break;
      }

      int minX = left - width / 2;
      int maxX = right + width / 2;
      int minY = top - height / 2;
      int maxY = bottom + height / 2;
      if (centerX < minX) {
         return false;
      } else if (centerX > maxX) {
         return false;
      } else if (centerY < minY) {
         return false;
      } else if (centerY > maxY) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Ignored while the entity has a sub type, so the entity can only be damaged again after
    * updateEntity clears that sub type. Health may go below 0, and each update routine treats 0 or
    * less as death. hit_flash starts at the last shade, shadeCount - 1, and updateEntity counts it
    * down from there.
    */
   public static void applyDamage(int amount, int index) {
      if (shieldColor[index] <= 0) {
         health[index] -= amount;
         hit_flash[index] = (byte)(shadeCount - 1);
      }

   }
}
