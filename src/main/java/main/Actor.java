/*
 * Runs the actors of a tile-based shooter level: the player, enemies, bosses, bullets, pickups and
 * spark effects, all held as instances of one class whose behaviour depends on its type. initLevel
 * and the constructor build the shared pools and tables, load reads each actor, and restartLevel
 * rewinds them. On each frame, tick clears four directional target slots, advances bullets, and
 * runs updatePlayer or updateAI on each live actor; enemies refill the slots through
 * registerTarget. updateCamera then picks a target from those slots and moves the aim point that
 * the player's shots fly toward. Positions are pixels on a 24-pixel tile grid, with 10-bit
 * fixed-point copies for smooth movement.
 */
package main;

import common.Display;
import java.io.DataInputStream;

public final class Actor {

    // === STATIC REFERENCES ===
    private static GameScreen game;
    /**
     * Milliseconds left after a boss dies before tick calls game.setState(6); only counts down
     * while bossActive is true.
     */
    public static int bossCountdown;
    public static boolean bossActive;

    // === MOVEMENT SYSTEM ===
    public static int baseSpeed;
    /**
     * Derived in the constructor from baseSpeed 51: walkSpeed is 51 - 25 = 26 for enemy approach,
     * runSpeed is 51 + 25 = 76 for charging type 7 actors.
     */
    private static int walkSpeed;
    private static int runSpeed;

    // === DIRECTION VECTORS ===
    // 8-way direction vectors, scaled by 1000
    public static final int[] dirX = { 0, 1000, 0, -1000, 707, 707, -707, -707, 0 };
    /**
     * Indices match the result of directionOf: 0 up, 1 right, 2 down, 3 left, 4 up-right, 5
     * down-right, 6 down-left, 7 up-left, with y growing downward. The ninth entry is a zero
     * vector.
     */
    public static final int[] dirY = { -1000, 0, 1000, 0, -707, 707, 707, -707, 0 };

    // === ACTOR ARRAYS ===
    public static int[] offsetX;  // X offset for each facing direction
    /**
     * Both arrays are indexed by the player's facing and give the muzzle point relative to the
     * feet position, used for bullet origins, range checks and the aim point.
     */
    public static int[] offsetY;
    /**
     * Enemy health by [difficulty & 3][type - 1] for types 1 to 3; resetActors reads it.
     */
    public static short[][] healthTable;
    /**
     * Player invulnerability time in milliseconds; takeDamage sets 600 per hit, restartLevel 1800
     * after a death, and tick counts it down and blinks the player meanwhile.
     */
    private static int hitCooldown;

    // === ENTITY POOLS ===
    public static Actor[] actors;      // Main actor pool (enemies + spawns)
    /**
     * Index 0 of actors is skipped by the overlap, probe and reset loops, which start at index 1.
     */
    public static Actor player;        // Player instance
    public static Actor boss;          // Boss instance
    /**
     * restartLevel copies this into boss and then reapplies setupBoss.
     */
    public static Actor bossSnapshot;  // Boss state restored on restart
    public static Actor[] bossSegments; // Boss multi-part segments
    public static Actor[] projectiles; // Bullet pool
    public static int projectileIndex;
    public static short spawnCount;    // Number of loaded enemies

    // === COLLISION/MAP ===
    public static byte[] tileFlags;    // Per-tile collision wall bits
    /**
     * Released alongside tileFlags; no shown method reads it.
     */
    public static byte[] tileData;

    // === COLLISION SIZE ===
    private static int collideW;
    /**
     * The 12-pixel collision cell is half a tile, so isBlocked tests one quarter of a 24-pixel
     * tile and findCellKey packs positions in 12-pixel units.
     */
    private static int collideH;
    private static int halfWidth;      // half of hit rectangle
    private static int bodyOffset;     // vertical body offset for collision

    // === EFFECTS ===
    public static Actor[] sparks;
    /**
     * Index of the spark slot used last; spawnSpark pre-increments it before writing.
     */
    public static int sparkIndex;

    // === WEAPON STATE ===
    public static final int[] reloadTimes = { 6, 4, 5 };
    /**
     * Per weapon tier (rows 0 to 4): [0] bullet damage, [1] range squared, [2] bullet flight time
     * in milliseconds, [3] range in pixels. Rebuilt from Display.screenWidth by every constructor
     * call.
     */
    public static int[][] tuning;
    /**
     * Milliseconds per tier: the pause after an enemy attack and, halved, the player's delay
     * between shots.
     */
    private static final int[] phaseDurations = { 700, 1100, 1500, 1500 };
    /**
     * Ammo per player weapon tier, indexed by player.phase; entry 0 is refilled to reloadTimes[0]
     * when it empties, the higher tiers are filled by pickups.
     */
    public static int[] phaseCounts;

    /**
     * shieldActive makes takeDamage spend shieldTimer instead of health. fireToggle marks that the
     * next trigger press reloads instead of firing.
     */
    public static boolean shieldActive = false;
    public static boolean fireToggle = false;
    public static byte lives;
    /**
     * Player maximum health, 6 plus twice Display.healthLevel; pickup kind 4 raises it by 2.
     */
    public static short healthCap;
    /**
     * Player spawn point, saved by load for type 0 and restored by restartLevel.
     */
    public static int startX;
    public static int startY;

    // === CAMERA/TARGETING ===
    public static int cameraX;
    /**
     * Aim point that player bullets are fired toward; updateCamera eases it toward player.targetX
     * and targetY.
     */
    public static int cameraY;
    /**
     * The enemy the player currently aims at; updateCamera keeps it while it stays alive and in
     * range.
     */
    public static Actor target;
    /**
     * Four candidate targets, one per side of the player (0 above, 1 right, 2 below, 3 left),
     * refilled each frame by registerTarget and read by findTarget.
     */
    public static Actor[] targetSlots;

    public int posX;
    public int posY;

    /**
     * fixedX and fixedY are posX and posY shifted left by 10 bits; movement adds velocities to
     * these and posX is recovered with a right shift of 10.
     */
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    /**
     * Counts down by frame time; enemies attack at 0 or below, the player shoots only when it is 0
     * or below, and bosses use it as a fire timer.
     */
    public int attackTimer;
    public byte aimDir;
    /**
     * Weapon tier indexing tuning and phaseDurations; for the level 4 boss it is the number of
     * active segments.
     */
    public byte phase;
    /**
     * Shots left in the current enemy burst; for the player it briefly holds the ammo count of the
     * current weapon.
     */
    public byte burstCount;
    public int tileX;
    public int tileY;
    public int spawnTileX;
    public int spawnTileY;
    /**
     * For enemies, squared distance from the player's muzzle point, set in updateAI; for bullets,
     * flight time in milliseconds used as the interpolation divisor.
     */
    public int distSq;
    public byte type;
    public byte facing;
    public byte prevFacing;
    public byte state;
    public boolean onScreen;
    public boolean exploding;
    public int frame;
    private int baseFrame;
    public int animTick;
    private int animBase;
    public boolean attacking;
    /**
     * For pickups the item kind that collectPickup switches on; for other actors the id passed to
     * the constructor.
     */
    public short kind;
    public short health;
    public short maxHealth;
    public boolean alive;
    /**
     * For enemies a loaded byte minus 1 whose value minus 11 is the pickup kind dropped on death
     * (negative means a random drop); for bosses a signed velocity.
     */
    public int speed;
    /**
     * For bullets targetX and targetY are the total displacement reached when animTick equals
     * distSq; for walking actors, the point tryMove heads to.
     */
    public int targetX;
    public int targetY;
    /**
     * Spawn pixel position; bullets interpolate from it, and the level 7 boss uses originY as its
     * vertical sweep offset.
     */
    public int originX;
    public int originY;
    /**
     * Per-segment offsets from the level 4 boss position, filled by setupBoss.
     */
    private static int[] segmentOffsetX;
    private static int[] segmentOffsetY;

    // === PICKUPS ===
    public static Actor[] pickups;
    /**
     * Next pickup slot to overwrite; dropPickup cycles it through all 8 slots, so a ninth drop
     * replaces the oldest.
     */
    public static int pickupIndex = 0;
    /**
     * Number of hits the shield still absorbs.
     */
    public static int shieldTimer;

    // === DEAD BODIES ===
    public static Actor[] deadBodies;
    /**
     * The ring index in recordDead wraps with a mask of capacity minus 1, which needs this to stay
     * a power of two.
     */
    public static int deadBodyCapacity = 8;
    public static int deadBodyIndex;      // next write slot
    public static int deadBodyCount;      // number of valid entries

    /**
     * Assign best target in directional slot.
     */
    public static final void claimTargetSlot(Actor candidate, int slot) {
        // Priority per slot: between two actors of type 4 or lower the closer one wins; any non-6
        // replaces a type 6; a type 5 replaces a type 4 or lower. In all other cases, such as two
        // type 5s, the first one claimed stays.
        if (targetSlots[slot] != null) {
            Actor current = targetSlots[slot];
            if ((current.type <= 4) && (candidate.type <= 4)) {
                if (candidate.distSq < current.distSq) {
                    targetSlots[slot] = candidate;
                    return;
                }
            } else if (((current.type == 6) && (candidate.type != 6))
                    || ((candidate.type == 5) && (current.type <= 4))) {
                targetSlots[slot] = candidate;
            }
        } else {
            targetSlots[slot] = candidate;
        }
    }

    /** Calculate direction from actor to player and assign to appropriate target slot. */
    public static final void registerTarget(Actor actor) {
        // Delta points from player to actor; r is dy/dx scaled by 128, so |r| > 128 means the
        // actor is more above or below than beside. Example: dx 10, dy -30 gives r -384, vertical,
        // dy negative, so slot 0.
        int deltaX = actor.posX - player.posX;
        int deltaY = actor.posY - player.posY;
        int direction;
        // A zero dx would divide by zero below, so straight vertical offsets are handled here.
        if (deltaX == 0) {
            direction = (deltaY >= 0) ? 2 : 0;
            claimTargetSlot(actor, direction);
            return;
        }
        int r = (deltaY << 7) / deltaX;
        if ((r > 128) || (r < -128)) {
            if (deltaY >= 0) {
                direction = 2;
            } else {
                direction = 0;
            }
        } else if (deltaX >= 0) {
            direction = 1;
        } else {
            direction = 3;
        }
        claimTargetSlot(actor, direction);
    }

    /**
     * Get target actor for given direction.
     */
    public static final Actor findTarget(int index) {
        // Level -1 returns no target at all. The requested slot is masked to 0 to 3; if it is
        // empty, the first filled slot in order 0 to 3 is returned instead.
        if (game.level == -1) {
            return null;
        }
        if (targetSlots == null) {
            return null;
        }
        int slot = index & 3;
        if (targetSlots[slot] == null) {
            for (int i = 0; i < 4; i++) {
                if (targetSlots[i] != null) {
                    return targetSlots[i];
                }
            }
            return null;
        }
        return targetSlots[slot];
    }

    /** Initialize arrays and constants for current level. */
    public static final void initLevel(GameScreen gameState) {
        // Must run before any constructor call that depends on game, and before tick, since it
        // stores the GameScreen used by every other method.
        game = gameState;
        shieldActive = false;
        // Example: healthLevel 2 gives a cap of 6 + 4 = 10.
        healthCap = (short) (6 + (Display.healthLevel << 1));
        lives = (Display.replayMode) ? (byte) 3 : Display.startLives;
        phaseCounts = new int[3];
        phaseCounts[0] = reloadTimes[0];
        // Collision cell 12 by 12; the player hit box is 6 pixels either side and 6 pixels tall
        // for probeMove.
        collideW = collideH = 12;
        halfWidth = bodyOffset = 6;
        offsetX = new int[8];
        offsetY = new int[8];
        // Muzzle offsets per facing; diagonals reuse plus or minus 6 horizontally at heights
        // between the side and the straight-up or straight-down values.
        offsetX[0] = 0;  offsetY[0] = -19;
        offsetX[2] = 0;  offsetY[2] = -2;
        offsetX[1] = 6;  offsetY[1] = -12;
        offsetX[3] = -6; offsetY[3] = -12;
        offsetX[5] = 6;  offsetY[5] = -4;
        offsetX[6] = -6; offsetY[6] = -4;
        offsetX[4] = 6;  offsetY[4] = -17;
        offsetX[7] = -6; offsetY[7] = -17;
        pickups = new Actor[8];
        int i = pickups.length;
        while (--i >= 0) {
            // Type 11 pickups; their alive flag stays true until restartLevel clears it, since
            // dropPickup and collectPickup are the only other writers.
            pickups[i] = new Actor((short) 0, (short) 0, (byte) 11, (byte) 0);
        }
        shieldTimer = 0;
        sparkIndex = 0;
        sparks = new Actor[4];
        for (short j = 0; j < sparks.length; j++) {
            sparks[j] = new Actor(j, (short) 0, (byte) 0, (byte) 0);
            sparks[j].alive = false;
            sparks[j].kind = 0;
        }
        projectiles = new Actor[24];
        for (int j = 0; j < projectiles.length; j++) {
            projectiles[j] = new Actor((short) j, (short) 0, (byte) 1, (byte) 0);
            projectiles[j].alive = false;
            // Frame 50 is the enemy bullet sprite that spawnBullets also assigns.
            projectiles[j].frame = 50;
        }
        projectileIndex = 0;
        // Resets the dead body ring for the new level.
        initDeadBodies();
    }

    /** Release all entity references. */
    public static final void clearRefs() {
        // Nulls each actors slot before dropping the array so the pooled actors are released
        // together with it.
        player = null;
        bossSnapshot = null;
        boss = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        actors = null;
        tileFlags = null;
        tileData = null;
        bossSegments = null;
        targetSlots = null;
    }

    /** Release all references and invoke garbage collection. */
    public static final void releaseAll() {
        // Clears the pools built in initLevel, then the level references through clearRefs, and
        // finally requests garbage collection. Afterwards game is null, so updateHud returns at
        // once.
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                projectiles[i] = null;
            }
        }
        projectiles = null;
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                pickups[i] = null;
            }
        }
        pickups = null;
        if (sparks != null) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i] = null;
            }
        }
        sparks = null;
        offsetX = null;
        offsetY = null;
        game = null;
        clearRefs();
        System.gc();
    }

    /** Return true if position blocked by wall. */
    private static final boolean isBlocked(int direction, int posX, int posY) {
        // Each 24-pixel tile is split into four 12-pixel quadrants, and each quadrant holds two
        // bits in tileFlags: direction 1 is walking, direction 2 is bullets and sight. Example: x
        // 30, y 40 is column 1, row 1, left quadrant (i 0) and lower quadrant (j 4), so the
        // walking mask is 1 << 4 = 16.
        int col = posX / 24;
        int row = posY / 24;
        int i = (posX - (col * 24)) < collideW ? 0 : 2;
        int j = (posY - (row * 24)) < collideH ? 0 : 4;
        // Rows and columns outside the tile map count as blocked, so actors cannot leave the grid.
        if ((row >= game.tiles.length) || (row < 0)) {
            return true;
        }
        if ((col >= game.tiles[0].length) || (col < 0)) {
            return true;
        }
        int tile = game.tiles[row][col];
        int mask = direction << (i + j);
        // Tile 0 and negative tile values are never blocked and are not looked up in tileFlags.
        if (tile > 0) {
            return (tileFlags[tile] & mask) != 0;
        }
        return false;
    }

    /** Calculate cell key for wall check. */
    private final int findCellKey(int flags) {
        // Walks the straight line from this actor to the player in 11-pixel steps, testing each
        // point with isBlocked. It returns the packed 12-pixel cell of the first blocked point, or
        // the player's own cell when nothing blocks. The cell column is shifted left 15 bits and
        // the row added, so rows must stay below 32768. The length comes from distSq, so updateAI
        // must set it first; a length of 1 or less skips the loop.
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        int len = Display.isqrt(distSq);
        int tx = 0;
        int ty = 0;
        for (int i = 1; i < len; i += 11) {
            tx = (dx * i) / len + posX;
            ty = (dy * i) / len + posY;
            if (isBlocked(flags, tx, ty)) {
                return ((tx / collideW) << 15) + ty / collideH;
            }
        }
        return ((player.posX / collideW) << 15) + player.posY / collideH;
    }

    /** Construct a new actor at default position. */
    public Actor(short id, short status, byte entity, byte dir) {
        // Every construction rewrites the shared static speed and tuning tables from
        // Display.screenWidth at that moment.
        baseSpeed = 51;
        walkSpeed = baseSpeed - (baseSpeed >> 1);
        runSpeed = baseSpeed + (baseSpeed >> 1);
        tuning = new int[5][4];
        tuning[0][0] = 2;
        tuning[1][0] = 2;
        tuning[2][0] = 5;
        tuning[3][0] = 4;
        tuning[4][0] = 6;
        // Ranges depend on screen width; with a width of 240 they are 90, 105, 180, 240 and 60
        // pixels.
        tuning[0][3] = (Display.screenWidth >> 1) - (Display.screenWidth >> 3);
        tuning[1][3] = (Display.screenWidth >> 1) - (Display.screenWidth >> 4);
        tuning[2][3] = Display.screenWidth - (Display.screenWidth >> 2);
        tuning[3][3] = Display.screenWidth;
        tuning[4][3] = Display.screenWidth >> 2;
        int[] div = { 4, 4, 6, 3, 2 };
        for (int i = 0; i < tuning.length; i++) {
            tuning[i][1] = tuning[i][3] * tuning[i][3];
            // Flight time is range times 80 divided by a per-tier divisor; with range 90 and
            // divisor 4 that is 1800 ms.
            tuning[i][2] = (tuning[i][3] * 80) / div[i];
        }
        healthTable = new short[3][3];
        healthTable[0][0] = 2;
        healthTable[1][0] = 2;
        healthTable[2][0] = 4;
        healthTable[0][1] = 2;
        healthTable[1][1] = 4;
        healthTable[2][1] = 6;
        healthTable[0][2] = 2;
        healthTable[1][2] = 4;
        healthTable[2][2] = 8;
        health = status;
        maxHealth = status;
        kind = id;
        state = 0;
        type = entity;
        alive = true;
        attacking = false;
        prevFacing = dir;
        facing = dir;
        // baseFrame is still 0 here for a new actor; load sets the real sprite base.
        frame = baseFrame;
        aimDir = facing;
    }

    /** Load actor data from stream. */
    public final boolean load(DataInputStream stream) {
        // Stream layout per actor: a signed type byte, then three unsigned bytes for speed plus 1,
        // tile column and tile row. The facing is random. A read failure returns false and can
        // leave the actor partly filled.
        boolean result = false;
        try {
            int dir = Display.randomInt(8);
            facing = (byte) dir;
            type = stream.readByte();
            speed = stream.readUnsignedByte() - 1;
            int col = stream.readUnsignedByte();
            int row = stream.readUnsignedByte();
            tileX = col;
            tileY = row;
            spawnTileX = tileX;
            spawnTileY = tileY;
            // Feet position: centred horizontally in the tile (12) and 19 pixels down; resetActors
            // uses the same formula.
            posX = 12 + tileX * 24;
            posY = 19 + tileY * 24;
            fixedX = posX << 10;
            fixedY = posY << 10;
            originX = posX;
            originY = posY;
            exploding = false;
            health = maxHealth;
            baseFrame = game.spriteOffsets[type];
            animBase = game.spriteSpacings[type];
            // Type 4 bosses take their sprite set by level: level 2 borrows set 3, level 4 set 7,
            // level 5 set 2, level 7 a fixed frame 111, and any other level frame 0.
            if (type == 4) {
                if (game.level == 2) {
                    animBase = game.spriteSpacings[3];
                    baseFrame = game.spriteOffsets[3];
                } else if (game.level == 4) {
                    animBase = game.spriteSpacings[7];
                    baseFrame = game.spriteOffsets[7];
                } else if (game.level == 5) {
                    animBase = game.spriteSpacings[2];
                    baseFrame = game.spriteOffsets[2];
                } else if (game.level == 7) {
                    animBase = 0;
                    baseFrame = 111;
                } else {
                    baseFrame = 0;
                }
            }
            frame = baseFrame + facing;
            // Type 0 is the player: it gets the level's health cap, records the spawn point, and
            // starts facing right.
            if (type == 0) {
                maxHealth = healthCap;
                health = maxHealth;
                startX = posX;
                startY = posY;
                phase = 0;
                facing = 1;
                onScreen = true;
            } else {
                if ((type == 5) || (type == 6)) {
                    maxHealth = 1;
                    health = maxHealth;
                } else if (type <= 4) {
                    // Only types 1 to 4 are counted as enemies.
                    spawnCount++;
                }
            }
            result = true;
        } catch (Exception err) {
            result = false;
        }
        return result;
    }

    /** Check if actor is within screen bounds. */
    public final void updateOnScreen() {
        // The box extends 12 pixels past the view sideways and 24 above and below, so actors at
        // the edge still update and draw.
        onScreen = (posX > game.viewX - collideW)
                && (posX < game.viewX + Display.screenWidth + collideW)
                && (posY > game.viewY - 24)
                && (posY < game.viewY + Display.screenHeight + 24);
    }

    /** Execute enemy attack sequence. */
    private final void attack() {
        // Each call either fires one shot or reloads: with shots left it fires at the player from
        // a muzzle 11 pixels along the aim (7 for diagonals) and 17 up; with none it refills the
        // burst by type (1 gives 3, 2 gives 2, 3 gives 4) without firing. The timer sets the pause
        // before the next call.
        attackTimer = phaseDurations[phase];
        animTick = 0;
        aimDir = directionOf(player.posX - posX, player.posY - posY);
        facing = aimDir;
        velX = velY = 0;
        if (burstCount > 0) {
            spawnBullets(posX + (dirX[aimDir] / 90),
                    (posY - 17) + (dirY[aimDir] / 90),
                    player.posX, player.posY - 12);
            burstCount--;
        } else if (type == 1) {
            burstCount = 3;
        } else if (type == 2) {
            burstCount = 2;
        } else if (type == 3) {
            burstCount = 4;
        }
    }

    /** Attempt movement toward target. */
    private final boolean tryMove(int dt) {
        // Moves one step of at most dt * walkSpeed in fixed point toward targetX/targetY. States 3
        // and 4, used while steering, are kept; lower states become 2 (walking).
        prevFacing = facing;
        if (state < 3) {
            state = 2;
        }
        int dx = targetX - posX;
        int dy = targetY - posY;
        int limit = dt * walkSpeed;
        int[] moveVec = Display.moveTowards(dx, dy, limit);
        velX = moveVec[0] >> 10;
        velY = moveVec[1] >> 10;
        fixedX += velX;
        fixedY += velY;
        int resultX, resultY;
        resultX = fixedX >> 10;
        resultY = fixedY >> 10;
        // The new spot is rejected if it is in a wall quadrant, outside the level's x bounds,
        // outside the y bounds measured 12 pixels above the feet, or inside a type 5 or 6 actor.
        boolean blocked = isBlocked(1, resultX, resultY)
                || (resultX < game.minX)
                || (resultX > game.maxX)
                || ((resultY - collideH) < game.minY)
                || ((resultY - collideH) > game.maxY)
                || overlapsMover(resultX, resultY);
        if (!blocked) {
            posX = resultX;
            posY = resultY;
            tileX = posX / 24;
            tileY = posY / 24;
            facing = directionOf(velX, velY);
            return true;
        } else {
            // On rejection the fixed-point position snaps back to the pixel position so the
            // fraction does not build up against the obstacle.
            fixedX = posX << 10;
            fixedY = posY << 10;
            state = 0;
            velX = velY = 0;
            animTick = 0;
            return false;
        }
    }

    /** Check if position overlaps an on-screen type 5 or 6 actor. */
    public final boolean overlapsMover(int posX, int posY) {
        // Either edge of the 12-pixel-wide body counts if it falls within 10 pixels of the other
        // actor's x and the y lies in the 20 pixels above that actor's feet. Index 0 is not
        // checked.
        int rightX = posX + halfWidth;
        int leftX = posX - halfWidth;
        int i = actors.length;
        while (--i >= 1) {
            Actor actor = actors[i];
            if (actor.onScreen && actor.alive && ((actor.type == 6) || (actor.type == 5))) {
                int minX = actor.posX - 10;
                int maxX = actor.posX + 10;
                if ((posY >= actor.posY - 20) && (posY <= actor.posY)
                        && (((rightX >= minX) && (rightX <= maxX))
                                || ((leftX >= minX) && (leftX <= maxX)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Steer around obstacles to reach target. */
    private final void steer(int tick) {
        // Circles around the player. Bit pattern (tick & 15) >= 7 picks state 3, otherwise 4, once
        // per steering run; the two states orbit in opposite directions.
        if ((state != 3) && (state != 4)) {
            state = (tick & 0xf) >= 7 ? (byte) 3 : (byte) 4;
        }
        int dx = posX - player.posX;
        int dy = posY - player.posY;
        int[] moveVec = Display.perpendicular(dx, dy);
        // Cross product of the player-to-actor vector and its perpendicular; flipping the
        // perpendicular when its sign disagrees with the state keeps state 3 on one winding and
        // state 4 on the other.
        int prod = (dx * moveVec[1]) - (dy * moveVec[0]);
        if ((prod > 0) && (state == 3)) {
            moveVec[1] = -moveVec[1];
            moveVec[0] = -moveVec[0];
        } else if ((prod < 0) && (state == 4)) {
            moveVec[1] = -moveVec[1];
            moveVec[0] = -moveVec[0];
        }
        // On level -1 steering moves only vertically.
        if (game.level == -1) {
            moveVec[0] = 0;
        }
        targetX = posX + moveVec[0];
        targetY = posY + moveVec[1];
        tryMove(tick);
        // The actor keeps facing the player while sidestepping, regardless of the direction
        // tryMove moved it.
        facing = directionOf(player.posX - posX,
                player.posY - posY);
        prevFacing = facing;
        animTick += tick;
        frame = baseFrame + game.sprites[type].frameAt(animTick, animBase + facing);
    }

    /** Update enemy AI and attack behavior. */
    private final void updateAI(int dt) {
        // Per-frame enemy logic. It measures distance to the player's muzzle point, tests line of
        // sight, animates, and then acts by type: exploding type 5s spread damage, type 4 bosses
        // run updateSpecial, type 7s charge, and the others alternate between pausing, attacking,
        // approaching and (type 3) sidestepping.
        attackTimer -= dt;
        int dx = (player.posX + offsetX[player.facing]) - posX;
        // Measures from the muzzle to a point 12 pixels above the enemy's feet, roughly its body.
        int dy = (player.posY + offsetY[player.facing]) - (posY - collideH);
        distSq = (dx * dx) + (dy * dy);
        boolean withinRange = false;
        int tx = player.posX / collideW;
        int ty = player.posY / collideH;
        int selfKey = findCellKey(2);
        // Line of sight holds when the first blocked point found by findCellKey, or the player's
        // own cell, unpacks to the player's 12-pixel cell.
        if ((tx == (selfKey >> 15)) && (ty == (selfKey & 32767))) {
            if (((type != 7) && (type != 4))) {
                facing = directionOf(dx, dy);
            }
            withinRange = true;
        }
        // State 1 is the shooting pose, so its frame set by spawnBullets is left alone.
        if ((type < 5) && (state != 1)) {
            if (prevFacing != facing) {
                animTick = 0;
                prevFacing = facing;
            }
            animTick += dt;
            if (state == 0) {
                animTick = 0;
            }
            if (type != 4) {
                frame = baseFrame + game.sprites[type].frameAt(animTick, animBase + facing);
            }
        }
        if ((withinRange) || (type == 7) || ((type == 4) && (attacking))) {
            int distance;
            targetX = player.posX;
            targetY = player.posY;
            // An exploding type 5 grows its blast radius with time, animTick * 24 / 700; at 350 ms
            // that is 12 pixels. After 700 ms it dies.
            if ((type == 5) && (exploding)) {
                frame = game.entitySprite.frameAt(animTick, 1);
                animTick += dt;
                distance = (animTick * 24) / 700;
                damageArea(posX, posY, distance);
                if (animTick > 700) {
                    alive = false;
                    onScreen = false;
                    return;
                }
                return;
            } else {
                // The range is the player's weapon range, so only enemies the player could hit
                // become aiming candidates.
                int maxRange = tuning[player.phase][3];
                if ((this != target) && (Math.abs(dx) <= maxRange)
                        && (Math.abs(dy) <= maxRange)
                        && ((type != 7)
                                || ((type == 7) && (attacking)))) {
                    registerTarget(this);
                }
                if ((type == 5) || (type == 6)) {
                    return;
                } else if (type == 4) {
                    if (attacking) {
                        updateSpecial(dt);
                    }
                    return;
                } else if (type == 7) {
                    if (attacking) {
                        // Facing up or down charges left and anything else charges right; each
                        // step is dt * 76 >> 10, so a 50 ms frame moves 3 pixels.
                        int moveDir = ((facing == 2) || (facing == 0)) ? -1 : 1;
                        distance = moveDir * ((dt * runSpeed) >> 10);
                        posX += distance;
                        tileX = posX / 24;
                        tileY = posY / 24;
                        animTick += dt;
                        frame = baseFrame + game.sprites[type].frameAt(animTick, animBase + facing);
                        damagePlayerIfNear((short) 2);
                        // Once the charger passes the player's x and leaves the screen it is sent
                        // back to its spawn tile.
                        if (((moveDir > 0) && (posX > targetX))
                                || ((moveDir < 0) && (posX < targetX))) {
                            updateOnScreen();
                            if (!onScreen) {
                                respawn();
                            }
                        }
                    }
                    return;
                } else if (attackTimer <= phaseDurations[phase] - ((type != 3) ? 400 : 700)) {
                    // A type 3 sidesteps until the timer drops to 400 and then behaves like the
                    // others.
                    if ((type == 3) && (attackTimer > 400)) {
                        steer(dt);
                        return;
                    }
                    state = 0;
                    // Attack when within the tier's range and the timer has run out; approach when
                    // beyond the tier-0 range; otherwise hold position.
                    if ((distSq <= tuning[phase][1]) && (attackTimer <= 0)) {
                        attack();
                        return;
                    } else if (distSq > tuning[0][1]) {
                        // On level -1, an approach that is blocked retries as a vertical move
                        // toward the middle of the walkable band.
                        if ((game.level == -1) && (type != 3)) {
                            if (!tryMove(dt)) {
                                targetX = posX;
                                targetY = (game.minY + game.maxY + 24) >> 1;
                                tryMove(dt);
                            }
                            return;
                        }
                        tryMove(dt);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /** Reset enemy to spawn position. */
    public final void respawn() {
        // Sends a type 7 back to its spawn tile with the set-7 sprites. Its feet go 12 pixels down
        // in the tile rather than the 19 that load uses, and it faces the low two bits of speed.
        tileX = spawnTileX;
        tileY = spawnTileY;
        posX = 12 + (tileX * 24);
        posY = 12 + (tileY * 24);
        attacking = false;
        facing = (byte) (speed & 3);
        baseFrame = game.spriteOffsets[7];
        animBase = game.spriteSpacings[7];
        frame = baseFrame + game.sprites[7].frameAt(0, animBase + facing);
    }

    /** Damage player if adjacent to enemy. */
    public final void damagePlayerIfNear(short val) {
        // Contact box: 6 pixels either side of the player and 8 above or below the player's feet.
        if (posX >= player.posX - 6
                && posX <= player.posX + 6
                && posY >= player.posY - 8
                && posY - 8 <= player.posY) {
            player.takeDamage(val);
        }
    }

    /** Setup boss-specific parameters. */
    public static final void setupBoss(int bossType) {
        // Called with the level number. The boss starts with a 500 ms timer and 20 health, then
        // gets level-specific values; level 8 keeps the 20.
        boss.attackTimer = 500;
        boss.health = boss.maxHealth = 20;
        if (bossType == 4) {
            boss.health = boss.maxHealth = 30;
            boss.speed = 4;
            boss.phase = 4;
            bossSegments = new Actor[4];
            // On level 4 phase holds the segment count, 4, and updateSpecial lowers it as the boss
            // loses health.
            segmentOffsetX = new int[boss.phase];
            segmentOffsetY = new int[boss.phase];
            boss.frame = game.spriteOffsets[7] + 2;
            boss.facing = 1;
            boss.state = 2;
            for (int i = 0; i < boss.phase; i++) {
                bossSegments[i] = new Actor(boss.kind,
                        (short) 2,
                        (byte) 7,
                        (byte) 3);
                Actor seg = bossSegments[i];
                seg.facing = 1;
                seg.frame = seg.baseFrame + game.extraSprite.frameAt(0,
                        seg.animBase + 3);
                // Segments sit at x offsets -12, 0, 12 and 24, alternating 22 pixels above and
                // below the boss.
                segmentOffsetX[i] = (-1 + i) * 12;
                segmentOffsetY[i] = ((i & 1) == 0) ? -22 : 22;
                seg.posX = segmentOffsetX[i] + boss.posX;
                seg.posY = segmentOffsetY[i] + boss.posY;
                seg.tileX = seg.posX / 24;
                seg.tileY = seg.posY / 24;
            }
        } else if (bossType == 7) {
            // Level 7 boss: velY keeps the sweep speed magnitude (9) that updateSpecial swaps the
            // sign of at the edges.
            boss.velY = 9;
            boss.speed = -7;
            boss.frame = boss.baseFrame + 2;
            boss.originY = 0;
            boss.phase = 2;
            boss.health = boss.maxHealth = 30;
        } else if (bossType == -1) {
            boss.speed = -3;
            boss.frame = boss.baseFrame + 3;
            boss.aimDir = 3;
            boss.burstCount = 0;
            boss.phase = 2;
            boss.facing = 3;
            boss.health = boss.maxHealth = 40;
        } else if (bossType == 2) {
            boss.speed = -3;
            boss.frame = boss.baseFrame + 1;
            boss.aimDir = 1;
            boss.phase = 2;
            boss.burstCount = 0;
            boss.facing = 1;
            boss.health = boss.maxHealth = 40;
        } else if (bossType == 5) {
            boss.speed = -3;
            boss.frame = boss.baseFrame + 3;
            boss.aimDir = 3;
            boss.phase = 3;
            boss.burstCount = 0;
            boss.facing = 3;
            boss.health = boss.maxHealth = 60;
        } else if (bossType == 8) {
            boss.speed = -3;
            boss.targetY = 0;
            boss.frame = boss.baseFrame;
            boss.aimDir = (byte) boss.frame;
            boss.phase = 4;
        }
        boss.tileX = boss.posX / 24;
        boss.tileY = boss.posY / 24;
    }

    /** Update a boss's movement and attacks, depending on the level. */
    private final void updateSpecial(int dt) {
        // Boss behaviour per level. Level 4 sweeps horizontally with trailing segments, level 7
        // sweeps its aim vertically, level 8 turns to track the player, and levels -1, 2 and 5
        // patrol vertically firing volleys. Other levels do nothing.
        if (game.level == 4) {
            // Speed is pixels per 60 ms; a 60 ms frame at speed 4 moves 4 pixels.
            posX += dt * speed / 60;
            if (posX < game.minX - Display.scrollMargin - (Display.scrollMargin >> 1)
                    || posX > game.maxX + Display.screenWidth + (Display.scrollMargin >> 1)) {
                // re-enter from a random side
                if ((System.currentTimeMillis() & 1L) != 0L) {
                    posX = game.minX - Display.scrollMargin;
                    speed = Math.abs(speed);
                } else {
                    posX = game.maxX + Display.screenWidth;
                    speed = -Math.abs(speed);
                }
                posY = player.posY - 8;
                // The segment count shrinks with health: at 15 of 30 health only 2 segments stay
                // active.
                phase = (byte) (4 * health / maxHealth);
            }
            prevFacing = facing;
            frame = baseFrame + game.extraSprite.frameAt(animTick, animBase + (speed > 0 ? 1 : 0));
            damagePlayerIfNear((short) 1);
            int i = phase;
            while (--i >= 0) {
                // Segments follow the shared boss position and can each hurt the player; adding i
                // << 6 to the animation time puts them out of step.
                bossSegments[i].posX = segmentOffsetX[i] + boss.posX;
                bossSegments[i].posY = segmentOffsetY[i] + boss.posY;
                bossSegments[i].damagePlayerIfNear((short) 1);
                bossSegments[i].tileX = bossSegments[i].posX / 24;
                bossSegments[i].tileY = bossSegments[i].posY / 24;
                bossSegments[i].animTick += dt;
                bossSegments[i].frame = baseFrame + game.extraSprite.frameAt(
                        bossSegments[i].animTick + (i << 6), animBase + (speed > 0 ? 3 : 2));
            }
            return;
        }
        if ((game.level != -1) && (game.level != 2) && (game.level != 5)) {
            if (game.level == 7) {
                // originY bounces between 0 and the screen height with speed plus or minus velY.
                originY += dt * speed / 60;
                if (originY > Display.screenHeight) {
                    speed = -velY;
                }
                if (originY < 0) {
                    speed = velY;
                }
                if (attackTimer <= 0) {
                    // Fires every 300 ms toward a point near the left part of the view, at the
                    // current sweep height.
                    spawnBullets(posX, posY - (game.extraSprite.heights[frame] >> 1),
                            game.viewX + (Display.scrollMargin >> 1) + Display.scrollMargin,
                            game.viewY + originY);
                    attackTimer = 300;
                }
                // The frame follows the sweep: originY * 4 / screenHeight, so mid-screen adds 2.
                frame = baseFrame + (originY << 2) / Display.screenHeight;
                return;
            }
            if (game.level == 8) {
                if (attackTimer <= 0) {
                    // Fires every 1000 ms; the muzzle moves 6 pixels down per frame step so shots
                    // leave the barrel's current angle.
                    spawnBullets(posX - 15, posY - 23 + frame * 6, player.posX, player.posY - 8);
                    attackTimer = 1000;
                }
                int dy = player.posY - boss.posY;
                int dx = player.posX - boss.posX;
                if (dx == 0) {
                    frame = (baseFrame + dy > 0) ? 4 : 0;
                    return;
                }
                // The frame is chosen by the slope |dy / dx| scaled by 128: up to 12 is the level
                // frame 2, up to 36 a shallow frame (3 or 1), and steeper a steep frame (4 or 0),
                // chosen by the same test each time.
                int slope = Math.abs((dy << 7) / dx);
                if (slope <= 12) {
                    frame = baseFrame + 2;
                    return;
                }
                if (slope <= 36) {
                    frame = (baseFrame + dy > 0) ? 3 : 1;
                    return;
                }
                frame = (baseFrame + dy > 0) ? 4 : 0;
            }
            return;
        }
        // Vertical patrol step: dt * speed / 60 scaled by 66%; a 60 ms frame at speed -3 gives
        // -198 / 100 = -1 pixel.
        int stepY = dt * speed / 60 * 66 / 100;
        int animLimit = 450;
        if (game.level == 5) {
            animLimit = 1600;
        }
        // Animation only runs in the last 450 ms (1600 on level 5) before firing.
        if (attackTimer < animLimit) {
            frame = baseFrame + game.extraSprite.frameAt(animTick, animBase + facing);
        }
        // At 0 the boss stops moving; each further 200 ms it fires one shot horizontally a screen
        // width ahead. After more than maxBurst shots (3 shots, or 2 on level 5) it waits 600 ms.
        if (attackTimer <= 0) {
            int srcY = posY - 17 + dirY[3] / 90;
            int srcOffsetX = dirX[facing] / 90;
            if (attackTimer <= -200) {
                burstCount++;
                spawnBullets(posX + srcOffsetX, srcY,
                        facing == 1 ? posX + Display.screenWidth : posX - Display.screenWidth,
                        player.posY);
                int maxBurst = 2;
                if (game.level == 5) {
                    maxBurst = 1;
                }
                if (burstCount > maxBurst) {
                    attackTimer = 600;
                    burstCount = 0;
                    state = 2;
                } else {
                    attackTimer = 0;
                }
            }
        } else if ((posY + stepY < game.maxY) && (posY + stepY - collideH - bodyOffset > game.minY)) {
            posY += stepY;
        } else {
            speed *= -1;
        }
        state = 2;
    }

    /** Eight-way angle from relative x/y. */
    public static final byte directionOf(int deltaX, int deltaY) {
        // Splits the plane into eight 45-degree sectors using tan(22.5) and tan(67.5) scaled by
        // 1000 (414 and 2414). The result indexes dirX/dirY. Example: (10, 10) gives r 1000,
        // between the limits, so 5 (down-right).
        int angleDir;
        if (deltaX == 0) {
            angleDir = (deltaY > 0) ? 2 : 0;
            return (byte) angleDir;
        }
        int r = (deltaY * 1000) / deltaX;
        if (deltaY > 0) {
            if (deltaX > 0) {
                if (r < 414) {
                    angleDir = 1;
                } else {
                    angleDir = (r > 2414) ? 2 : 5;
                }
            } else if (r > -414) {
                angleDir = 3;
            } else {
                angleDir = (r < -2414) ? 2 : 6;
            }
        } else if (deltaX > 0) {
            if (r > -414) {
                angleDir = 1;
            } else {
                angleDir = (r < -2414) ? 0 : 4;
            }
        } else if (r < 414) {
            angleDir = 3;
        } else {
            angleDir = (r > 2414) ? 0 : 7;
        }
        return (byte) angleDir;
    }

    /** Apply damage to actor. */
    public final void takeDamage(short amount) {
        // Player, type 7 and other types are handled separately. The player gets 600 ms of
        // invulnerability per hit and loses a life at zero health. Type 7 passes damage to the
        // level 4 boss or drops a health pickup. Types 1 to 6 lose health and on death record a
        // body, drop items, explode or finish the boss.
        if ((type <= 0) || (type >= 7)) {
            if (type == 0) {
                if (hitCooldown > 0) {
                    return;
                }
                hitCooldown = 600;
                // While shielded each hit costs one shield point instead of health.
                if (shieldActive) {
                    shieldTimer--;
                    if (shieldTimer <= 0) {
                        shieldActive = false;
                        health += shieldTimer;
                    }
                } else {
                    health -= amount;
                }
                if (health <= 0) {
                    // A dead player keeps health 1 and enters state 34 with the death frame;
                    // restartLevel revives it.
                    health = 1;
                    alive = false;
                    state = 34;
                    frame = baseFrame + 28;
                    animTick = 0;
                    velX = velY = 0;
                    lives--;
                    if (Display.soundOn) {
                        Display.stopAudio();
                        Display.playSound(3, false);
                    }
                }
            } else if (type == 7) {
                if (game.level == 4) {
                    if (boss.attacking) {
                        boss.takeDamage(amount);
                    }
                } else if (attacking) {
                    dropPickup((short) 3, posX, posY);
                }
            }
        } else {
            health -= amount;
            if (health <= 0) {
                frame = baseFrame + 16;
                animTick = 0;
                alive = false;
                if (this == target) {
                    target = null;
                }
                if (type <= 3) {
                    recordDead(this);
                    updateHud();
                    if (speed < 0) {
                        int roll = 0;
                        // Pseudo-random roll from the clock, reduced to 0 to 127. Example at
                        // difficulty 0: below 25 drops kind 3 (health), 25 to 49 kind 5 (score),
                        // otherwise nothing. Difficulty 1 swaps the two; higher difficulties drop
                        // score below 40 only.
                        int seed = (int) System.currentTimeMillis();
                        for (int i = 0; i < 7; i++) {
                            roll += ((seed | ((i + 1) * 3) << i) & 63);
                        }
                        int rand = roll & 127;
                        int kind;
                        if (Display.difficulty <= 1) {
                            if (rand < 25) {
                                kind = (Display.difficulty == 0) ? 3 : 5;
                            } else if (rand < 50) {
                                kind = (Display.difficulty == 0) ? 5 : 3;
                            } else {
                                kind = -1;
                            }
                        } else {
                            kind = (rand < 40) ? 5 : -1;
                        }
                        dropPickup((short) kind, posX, posY);
                    } else {
                        dropPickup((short) (speed - 11), posX, posY);
                    }
                    if (Display.soundOn) {
                        Display.playSound(9, false);
                    }
                } else if (type == 5) {
                    // A killed type 5 stays alive as an explosion; updateAI grows its blast and
                    // removes it after 700 ms.
                    alive = true;
                    exploding = true;
                    damageArea(posX, posY, 24);
                    if (Display.soundOn) {
                        Display.playSound(7, false);
                    }
                } else if (type == 6) {
                    if (speed != 0) {
                        dropPickup((short) (speed - 11), posX, posY);
                    }
                } else if (type == 4) {
                    // Boss kill: 1000 points, then the 1400 ms countdown that tick turns into a
                    // state change.
                    Display.totalScore += 1000;
                    GameScreen.score += 1000;
                    checkExtraLife();
                    frame = baseFrame + 16;
                    bossActive = true;
                    bossCountdown = 1400;
                    // Except on level 4, the dead boss changes type so its remains act like
                    // another actor: type 2 on level 5, type 3 on levels -1 and 2, and elsewhere
                    // an exploding type 5 set off by the nested takeDamage call.
                    if (game.level != 4) {
                        if (game.level != 5) {
                            if ((game.level != -1) && (game.level != 2)) {
                                type = 5;
                                takeDamage((short) 2);
                            } else {
                                type = 3;
                            }
                        } else {
                            type = 2;
                        }
                        if (type < 4) {
                            recordDead(this);
                        }
                        int i = 0;
                        // Hides the sparks in slots below sparkIndex.
                        while (i < sparkIndex) {
                            sparks[i].onScreen = false;
                            i++;
                        }
                    }
                    game.setMessageId(GameScreen.levelTextStart[game.level] - 1);
                    return;
                }
            }
        }
    }

    /** Update a projectile. */
    private final void updateProjectile(int dt) {
        // Bullets move along a straight line by time: position = origin + animTick * displacement
        // / flight time, so with distSq 1800 a bullet at 900 ms is half way. A bullet dies on
        // leaving the screen, hitting an actor or a wall quadrant, or when its flight time is used
        // up.
        if (!alive) {
            return;
        }
        animTick += dt;
        posX = originX + (((animTick * targetX) / distSq));
        posY = originY + (((animTick * targetY) / distSq));
        updateOnScreen();
        alive = onScreen;
        if (!onScreen) {
            return;
        }
        Actor actor;
        int i = actors.length;
        while (--i >= 0) {
            actor = actors[i];
            // Exactly one side must be the player: player bullets hit anything else, enemy bullets
            // hit only the player, and types 8 and up are ignored.
            if ((actor.type < 8)
                    && actor.alive
                    && ((type <= 0) || (actor.type <= 0))
                    && (type != actor.type)) {
                // The hit box is the target's current sprite size, centred on x and rising from
                // the feet.
                int halfW = (game.sprites[actor.type].widths[actor.frame]) >> 1;
                if ((posY < actor.posY)
                        && (posY > actor.posY - game.sprites[actor.type].heights[actor.frame])
                        && (posX < actor.posX + halfW)
                        && (posX > actor.posX - halfW)) {
                    // A bullet's health field carries its damage.
                    actor.takeDamage(health);
                    alive = false;
                    spawnSpark((short) 66, posX, posY);
                    return;
                }
            }
        }
        if (isBlocked(2, posX, posY)) {
            spawnSpark((short) 65, posX, posY);
            alive = false;
        } else if (distSq < animTick) {
            spawnSpark((short) 65, posX, posY);
            alive = false;
            // On level 8 a type 4 bullet splits where it ends: one shot of its own tier, then a
            // three-way spread, since type 3 with tier 1 fires three.
            if ((type == 4) && (game.level == 8)) {
                spawnBullets(posX, posY, posX + targetX, posY + targetY);
                type = 3;
                phase = 1;
                spawnBullets(posX, posY, posX + targetX, posY + targetY);
            }
        }
    }

    /** Spawn spark effect at given position. */
    private static final void spawnSpark(short startFrame, int posX, int posY) {
        // Four sparks in a ring; each lives 300 ms, counted down in tick.
        sparkIndex = (++sparkIndex) % sparks.length;
        Actor s = sparks[sparkIndex];
        s.alive = true;
        s.onScreen = true;
        s.posX = posX;
        s.posY = posY;
        s.tileY = posY / 24;
        s.tileX = posX / 24;
        s.frame = startFrame;
        s.animTick = 300;
    }

    /** Update all actors, projectiles, and effects. */
    public static final void tick(int dt) {
        // Slots are cleared first so that updateAI can refill them this frame before updateCamera
        // reads them.
        int i = targetSlots.length;
        while (--i >= 0) {
            targetSlots[i] = null;
        }
        i = projectiles.length;
        while (--i >= 0) {
            // Each bullet is advanced in two sub-steps so collision is also tested half way.
            // Player bullets use the full frame time in total, enemy bullets 80% of it.
            if (projectiles[i].type == 0) {
                projectiles[i].updateProjectile(dt >> 1);
                projectiles[i].updateProjectile(dt >> 1);
            } else {
                projectiles[i].updateProjectile((dt * 40) / 100);
                projectiles[i].updateProjectile((dt * 40) / 100);
            }
        }
        Actor actor;
        i = 0;
        while (i < actors.length) {
            actor = actors[i];
            actor.updateOnScreen();
            if (actor.alive) {
                if (actor.type == 0) {
                    actor.updatePlayer(dt);
                } else if ((actor.type < 8)
                        && ((actor.onScreen) || (actor.attacking))) {
                    actor.updateAI(dt);
                }
            }
            i++;
        }
        if (hitCooldown > 0) {
            hitCooldown -= dt;
            // During invulnerability the player is hidden whenever the low 8 bits of the timer are
            // 100 or more, giving a blink.
            if ((hitCooldown > 0) && ((hitCooldown & 255) >= 100)) {
                player.onScreen = false;
            } else {
                player.onScreen = true;
            }
        }
        // The camera runs after all actors, so the target slots are complete.
        player.updateCamera();
        i = game.layerCount;
        while (--i >= 0) {
            game.spawnLayer(dt, i);
        }
        i = sparks.length;
        while (--i >= 0) {
            sparks[i].animTick -= dt;
            if (sparks[i].animTick <= 0) {
                sparks[i].alive = false;
            }
        }
        if (game.level == -1) {
            target = null;
        }
        if (bossActive) {
            bossCountdown -= dt;
            if (bossCountdown < 0) {
                game.setState((byte) 6);
                bossActive = false;
            }
        }
    }

    /** Check movement collision and obstacles. */
    public final int probeMove(int posX, int posY) {
        // Returns 1 if any corner of the body (feet and 6 pixels up, 6 pixels either side) is in a
        // walking-blocked quadrant, 2 if the body overlaps another on-screen living actor, else 0.
        // Index 0 is not checked.
        int rightX = posX + halfWidth;
        int leftX = posX - halfWidth;
        if (isBlocked(1, leftX, posY)
                || isBlocked(1, rightX, posY)
                || isBlocked(1, leftX, posY - bodyOffset)
                || isBlocked(1, rightX, posY - bodyOffset)) {
            return 1;
        } else {
            int i = actors.length;
            while (--i >= 1) {
                Actor actor = actors[i];
                if (actor.onScreen && actor.alive) {
                    int minX = actor.posX - halfWidth;
                    int maxX = actor.posX + halfWidth;
                    if ((posY >= actor.posY - collideH)
                            && (posY <= actor.posY + collideH)
                            && ((rightX >= minX) && (rightX <= maxX)
                                    || (leftX >= minX) && (leftX <= maxX))) {
                        return 2;
                    }
                }
            }
            return 0;
        }
    }

    /** Fire weapon and spawn projectile. */
    public final void shoot() {
        // Player only. burstCount takes the current weapon's ammo. An empty higher weapon drops
        // one or two tiers, with a 500 ms delay. Otherwise the shot is either a reload press (when
        // fireToggle is set) or a real shot. Weapon tier 0 is refilled to 6 on reload.
        if (attackTimer > 0) {
            return;
        }
        burstCount = (byte) phaseCounts[player.phase];
        int cycle = reloadTimes[player.phase];
        if ((burstCount <= 0) && (player.phase != 0)) {
            // this is the player here, so phase and player.phase are the same field.
            phase = (byte) (phase - 1);
            fireToggle = false;
            if ((phaseCounts[phase] <= 0) && (phase != 0)) {
                phase = (byte) (phase - 1);
            }
            if (phase == 0) {
                phaseCounts[phase] = reloadTimes[phase];
            }
            burstCount = (byte) phaseCounts[phase];
            attackTimer = 500;
            updateHud();
            return;
        }
        int direction;
        if (fireToggle) {
            fireToggle = false;
            if (player.phase == 0) {
                phaseCounts[player.phase] = reloadTimes[player.phase];
            }
            if (Display.soundOn) {
                Display.playSound(10, false);
            }
            return;
        } else {
            burstCount = (byte) (burstCount - 1);
            // Every reloadTimes shots the next press is spent reloading. Example tier 0 with 6
            // rounds: shots leave 5 down to 0, and 0 % 6 sets the toggle.
            if ((burstCount % cycle) == 0) {
                fireToggle = true;
            }
            phaseCounts[player.phase] = burstCount;
            updateHud();
            if (target != null) {
                direction = directionOf(target.posX - posX, target.posY - posY);
                aimDir = (byte) direction;
            } else {
                direction = facing;
            }
            int startX = posX + offsetX[direction];
            int startY = posY + offsetY[direction];
            // Bullets fly toward the camera aim point, which updateCamera keeps on the target or
            // ahead of the player.
            spawnBullets(startX, startY, cameraX, cameraY);
            frame = baseFrame + 4 + direction + (player.phase << 3);
            spawnSpark((short) 67, startX, startY);
            state = 1;
            // Delay until the next shot: half the tier duration, 350 ms for tier 0.
            attackTimer = phaseDurations[phase] >> 1;
            animTick = 0;
        }
    }

    /** Handle player input, movement, pickups and animation. */
    public final void updatePlayer(int dt) {
        // Fire bits 0x10 and 0x20 are cleared as they are handled so one press fires once.
        // Direction bits: 1 up, 2 down, 4 right, 8 left; up wins over down and right over left.
        if ((GameScreen.inputFlags & 0x10) != 0 || (GameScreen.inputFlags & 0x20) != 0) {
            GameScreen.inputFlags &= ~0x10;
            GameScreen.inputFlags &= ~0x20;
            shoot();
        }
        int dx = 0;
        int dy = 0;
        if (GameScreen.inputFlags != 0) {
            if ((1 & GameScreen.inputFlags) != 0) {
                dy = -10;
            } else if ((2 & GameScreen.inputFlags) != 0) {
                dy = 10;
            }
            if ((4 & GameScreen.inputFlags) != 0) {
                dx = 10;
            } else if ((8 & GameScreen.inputFlags) != 0) {
                dx = -10;
            }
        }
        int[] moveVec = Display.moveTowards(dx, dy, dt * baseSpeed);
        velX = moveVec[0] >> 10;
        velY = moveVec[1] >> 10;
        int nextFixedX = fixedX + velX;
        int nextFixedY = fixedY + velY;
        int nextX = nextFixedX >> 10;
        int nextY = nextFixedY >> 10;
        // Facing is limited to the four sides. With no target, diagonal movement resolves to left
        // or right: down-left (6) and up-left (7 & 3) give 3, up-right (4) and down-right (5 & 3)
        // give 1.
        if (game.level == -1) {
            facing = 1;
        } else if (target != null) {
            facing = (byte) (directionOf(target.posX - posX, target.posY - posY) & 3);
        } else if ((velX != 0) || (velY != 0)) {
            byte moveDir = directionOf(velX, velY);
            if (moveDir == 6) {
                facing = 3;
            } else if (moveDir == 4) {
                facing = 1;
            } else {
                facing = (byte) (moveDir & 3);
            }
        }
        // The shooting state 1 freezes movement until its 75 ms pose ends below.
        if (state != 1) {
            if ((velX == 0) && (velY == 0)) {
                state = 0;
            } else if (game.isInside(nextX, nextY)) {
                int blocked = probeMove(nextX, nextY);
                if (blocked == 0) {
                    state = 2;
                    fixedX = nextFixedX;
                    fixedY = nextFixedY;
                    // At most one pickup per frame is collected, within about 14 pixels (squared
                    // distance below 200).
                    for (int i = pickups.length - 1; i >= 0; i--) {
                        Actor pickup = pickups[i];
                        pickup.updateOnScreen();
                        if (pickup.onScreen && pickup.alive) {
                            int px = pickup.posX - nextX;
                            int py = pickup.posY - nextY;
                            if ((px * px) + (py * py) < 200) {
                                collectPickup(i);
                                break;
                            }
                        }
                    }
                    tileX = nextX / 24;
                    tileY = nextY / 24;
                    // A fired trigger ends this update before scrolling and animation.
                    if (game.checkTriggers()) {
                        return;
                    }
                    int scrollMin;
                    // side-scrolling level: the left bound follows the player
                    if ((game.level == -1) && (velX > 0) && !boss.attacking
                            && (scrollMin = nextX - (Display.scrollMargin >> 1)) > game.minX) {
                        game.minX = scrollMin;
                    }
                } else {
                    if ((game.level != -1) && (blocked == 1)) {
                        // snap against the blocking tile edge
                        if (velX > 0) {
                            // Shift binds looser than addition, so the whole sum is shifted.
                            // Example moving right with posX 33: (33 + 6) % 12 is 3, so x becomes
                            // 33 - 1 + 9 = 41 and the right edge sits at 47, one pixel short of
                            // the next 12-pixel line.
                            fixedX = posX - 1 + (collideW - (posX + halfWidth) % collideW) << 10;
                        } else if (velX < 0) {
                            // Moving left, the left edge moves onto the 12-pixel line: posX 33
                            // gives 33 - 3 = 30, left edge 24.
                            fixedX = posX - (posX - halfWidth) % collideW << 10;
                        }
                        if (velY > 0) {
                            fixedY = posY + (collideH - posY % collideH - 1) << 10;
                        } else if (velY < 0) {
                            fixedY = posY - (posY - bodyOffset) % collideH << 10;
                        }
                    }
                    state = 0;
                }
            }
        }
        // Position is always taken from fixed point, so an unaccepted move leaves posX unchanged.
        posX = fixedX >> 10;
        posY = fixedY >> 10;
        attackTimer -= dt;
        animTick += dt;
        if ((state == 1) && (animTick > 75)) {
            state = 0;
            return;
        }
        if (state == 2) {
            if (facing != prevFacing) {
                prevFacing = facing;
                animTick = 0;
            }
            frame = baseFrame + game.sprites[0].frameAt(animTick, animBase + facing);
            return;
        }
        if (state == 0) {
            animTick = 0;
            if (state != 1) {
                frame = baseFrame + facing;
            }
        }
    }

    /** Update camera position and targeting. */
    public final void updateCamera() {
        // On level -1 the aim point is always a full range ahead to the left or right. Otherwise
        // the current target is kept unless it died or moved more than range + 5 from the muzzle;
        // the slot in the facing direction can still replace it.
        if (game.level == -1) {
            int dir = player.facing == 3 ? -1 : 1;
            cameraX = player.posX + (dir * tuning[player.phase][3]);
            cameraY = player.posY + offsetY[player.facing];
            return;
        }
        if (target != null) {
            Actor candidate = findTarget(player.facing);
            int range = tuning[player.phase][3] + 5;
            if (!target.alive
                    || Math.abs((player.posX + offsetX[player.facing])
                            - target.posX) > range
                            || Math.abs((player.posY + offsetY[player.facing])
                                    - (target.posY - collideH)) > range) {
                target = findTarget(player.facing);
            }
            // The candidate takes over if it is type 5 and the target is not, if it is type 4 or
            // lower and the target is type 6, or if both share a type and the candidate is closer.
            if ((target != null)
                    && (candidate != null)
                    && (((candidate.type == 5) && (target.type != 5))
                            || ((candidate.type <= 4) && (target.type == 6))
                            || ((candidate.type == target.type)
                                    && (candidate.distSq < target.distSq)))) {
                target = candidate;
            }
        } else {
            target = findTarget(player.facing);
        }
        if (target != null) {
            player.targetX = target.posX;
            player.targetY = target.posY - 8;
            int faceDir = directionOf(player.targetX - player.posX, player.targetY - player.posY);
            player.facing = (byte) (faceDir & 3);
        } else {
            int range = tuning[player.phase][3];
            // With no target the aim point is range pixels from the muzzle along the facing, using
            // the 1000-scaled vectors.
            player.targetX = player.posX + offsetX[player.facing] + ((range * dirX[player.facing]) / 1000);
            player.targetY = player.posY + offsetY[player.facing] + ((range * dirY[player.facing]) / 1000);
        }
        // Two half steps move the aim three quarters of the way each frame; a gap of 40 closes by
        // 20 then 10.
        cameraX += (player.targetX - cameraX) >> 1;
        cameraY += (player.targetY - cameraY) >> 1;
        cameraX += (player.targetX - cameraX) >> 1;
        cameraY += (player.targetY - cameraY) >> 1;
    }

    /** Reset level state to initial conditions. */
    public static final void restartLevel() {
        // Order matters: enemies are reset before the player, and setupBoss must follow copyTo
        // because copyTo restores only some fields. targetSlots is reallocated because clearRefs
        // may have nulled it.
        bossActive = false;
        bossCountdown = 0;
        resetActors();
        game.messageVisible = false;
        player.animTick = 0;
        // A negative loaded speed faces right; otherwise its low two bits give the facing.
        player.facing = (byte) ((player.speed < 0 ? 1 : player.speed) & 3);
        player.state = 0;
        player.posX = startX;
        player.posY = startY;
        player.tileX = player.posX / 24;
        player.tileY = player.posY / 24;
        player.fixedX = player.posX << 10;
        player.fixedY = player.posY << 10;
        // Only a player who died gets 1800 ms of invulnerability on restart.
        if (!player.alive) {
            hitCooldown = 1800;
        }
        player.health = player.maxHealth;
        player.phase = 0;
        player.aimDir = player.facing;
        player.frame = player.baseFrame + player.facing;
        player.state = 0;
        player.alive = true;
        for (int i = 1; i < phaseCounts.length; i++) {
            phaseCounts[i] = 0;
        }
        for (int i = 0; i < game.layerCount; i++) {
            if (game.layerType[i] == 7) {
                game.layerActive[i] = false;
            }
        }
        phaseCounts[0] = reloadTimes[0];
        fireToggle = false;
        shieldActive = false;
        shieldTimer = 0;
        cameraX = player.posX;
        cameraY = player.posY + offsetY[player.facing];
        game.cameraFollow = true;
        target = null;
        targetSlots = new Actor[4];
        if (boss != null && bossSnapshot != null) {
            bossSnapshot.copyTo(boss);
            setupBoss(game.level);
            if (game.level == 4) {
                int k = 0;
                // The fresh level 4 segments go into the last slots of actors, replacing the
                // previous ones.
                while (k < bossSegments.length) {
                    actors[actors.length - bossSegments.length + k] =
                            bossSegments[k];
                    k++;
                }
            }
        }
        game.setBounds(game.level);
        updateHud();
        rebuildDeadBodies();
        int i = pickups.length;
        while (--i >= 0) {
            pickups[i].alive = false;
        }
        Display.stopAudio();
    }

    /** Damage all enemies within radius. */
    private final void damageArea(int centerX, int centerY, int radius) {
        // Square area check for the blast. Already exploding type 5s are skipped so blasts do not
        // retrigger them, and types 7 and up are unaffected. The player is included, and
        // takeDamage applies the player's cooldown.
        int i = actors.length;
        while (--i >= 0) {
            Actor other = actors[i];
            if (other.onScreen && other.alive && (other.type < 7)) {
                if ((other.type != 5) || (!other.exploding)) {
                    if ((Math.abs(other.posX - centerX) <= radius)
                            && (Math.abs(other.posY - centerY) <= radius)) {
                        other.takeDamage((short) 3);
                    }
                }
            }
        }
    }

    /** Spawn pickup item. */
    public final void dropPickup(short kind, int posX, int posY) {
        // A negative kind drops nothing. The pickup's frame equals its kind.
        if (kind < 0) {
            return;
        }
        pickups[pickupIndex].alive = true;
        pickups[pickupIndex].onScreen = true;
        pickups[pickupIndex].kind = kind;
        pickups[pickupIndex].posX = posX;
        pickups[pickupIndex].posY = posY;
        pickups[pickupIndex].tileX = posX / 24;
        pickups[pickupIndex].tileY = posY / 24;
        pickups[pickupIndex].frame = kind;
        pickupIndex = ((pickupIndex + 1) % pickups.length);
    }

    /** Apply collected pickup effect. */
    public static final void collectPickup(int index) {
        // Kinds: 3 heals 1, 4 raises the cap by 2 and refills health, 6 adds a life, 0 selects
        // weapon 2 with 10 more rounds, 1 adds 8 to weapon 1 and selects it only if weapon 2 is
        // empty, 2 starts a shield of half max health in hits, 5 adds 100 points.
        Actor pick = pickups[index];
        pick.alive = false;
        switch (pick.kind) {
            case 3:
                if (player.health < player.maxHealth) {
                    player.health++;
                }
                break;
            case 4:
                healthCap += 2;
                player.maxHealth = healthCap;
                if (!Display.replayMode) {
                    Display.healthLevel++;
                }
                shieldTimer++;
                player.health = player.maxHealth;
                break;
            case 6:
                lives++;
                updateHud();
                game.showMessage(2);
                break;
            case 0:
                fireToggle = false;
                player.phase = 2;
                phaseCounts[2] += reloadTimes[2] << 1;
                updateHud();
                game.showMessage(87);
                break;
            case 1:
                phaseCounts[1] += reloadTimes[1] << 1;
                if (phaseCounts[2] == 0) {
                    fireToggle = false;
                    player.phase = 1;
                    updateHud();
                }
                if (player.phase != 2) {
                    game.showMessage(86);
                }
                break;
            case 2:
                shieldActive = true;
                shieldTimer = player.maxHealth >> 1;
                break;
            case 5:
                GameScreen.score += 100;
                if (!Display.replayMode) {
                    Display.totalScore += 100;
                    Display.bonusPending = true;
                }
                updateHud();
                checkExtraLife();
                break;
            default:
                break;
        }
        if (Display.soundOn) {
            Display.playSound(8, false);
        }
    }

    /** Award extra life if score milestone reached. */
    public static final void checkExtraLife() {
        if (Display.replayMode) {
            return;
        }
        // Each call awards at most one life, even if the score passed more than one 5000-point
        // step.
        if (Display.totalScore >= GameScreen.nextLifeScore) {
            GameScreen.nextLifeScore += 5000;
            game.showMessage(2);
            lives++;
            Display.playSound(8, false);
        }
    }

    /** Refresh HUD display values. */
    public static final void updateHud() {
        // Fills the three HUD strings: lives, spare clips of the current weapon, and score.
        // Returns at once when game is null, as after releaseAll.
        if (game == null) {
            return;
        }
        game.textBuffer.delete(0, game.textBuffer.length());
        game.hudTexts[0] = game.textBuffer.append("x").append(lives).toString();
        game.textBuffer.delete(0, game.textBuffer.length());
        // Counts whole clips beyond the one in use. Example tier 1 (clip 4) with 8 rounds: 7 - 4 =
        // 3 counts one clip, then -1 stops, showing x1. With 4 rounds the loop never runs and the
        // text is empty.
        int ammo = phaseCounts[player.phase] - 1;
        int clips = 0;
        int rest;
        for (rest = ammo - reloadTimes[player.phase]; rest >= 0;
              rest -= reloadTimes[player.phase]) {
            clips++;
        }
        if (rest == 0) {
            clips--;
        }
        if (clips > 0) {
            game.hudTexts[1] = game.textBuffer.append("x").append(clips).toString();
        } else {
            game.hudTexts[1] = "";
        }
        game.textBuffer.delete(0, game.textBuffer.length());
        game.hudTexts[2] = game.textBuffer.append("$")
                .append(Display.replayMode ? GameScreen.score : Display.totalScore)
                .toString();
    }

    /** Copy fields from this to target actor. */
    public final void copyTo(Actor target) {
        // The target keeps its own fixed-point position, velocity, spawn tile and sprite base. Its
        // frame becomes this actor's baseFrame plus frame.
        target.kind = kind;
        target.type = type;
        target.posX = posX;
        target.posY = posY;
        target.facing = facing;
        target.state = state;
        target.alive = alive;
        target.attacking = attacking;
        target.animTick = animTick;
        target.health = health;
        target.maxHealth = maxHealth;
        target.phase = phase;
        target.onScreen = onScreen;
        target.originX = originX;
        target.originY = originY;
        target.targetX = targetX;
        target.targetY = targetY;
        target.frame = baseFrame + frame;
        target.speed = speed;
        target.prevFacing = prevFacing;
        target.tileX = tileX;
        target.tileY = tileY;
    }

    /** Initialize dead body tracking array. */
    public static final void initDeadBodies() {
        deadBodies = new Actor[deadBodyCapacity];
        deadBodyCount = 0;
        deadBodyIndex = 0;
    }

    /** Record a defeated actor in the ring buffer. */
    public static final void recordDead(Actor actor) {
        // Only types below 5 are recorded; once the ring is full the oldest entry is overwritten
        // and the count stays at capacity.
        if (actor.type < 5) {
            deadBodies[deadBodyIndex] = actor;
            deadBodyIndex = (++deadBodyIndex) & deadBodyCapacity - 1;
            if (deadBodyCount < deadBodyCapacity) {
                deadBodyCount++;
            }
        }
    }

    /** Rebuild dead body tracking from current actors. */
    public static final void rebuildDeadBodies() {
        // Re-records every actor that is dead but on screen, starting the ring from slot 0.
        deadBodyIndex = 0;
        deadBodyCount = 0;
        int i = 0;
        while (i < actors.length) {
            if (!actors[i].alive && actors[i].onScreen) {
                recordDead(actors[i]);
            }
            i++;
        }
    }

    /** Fire projectiles at target. */
    private final void spawnBullets(int srcX, int srcY, int targetX,
            int targetY) {
        // Also puts the shooter in its aiming pose (state 1). Speed is the square root of
        // tuning[phase][1], which is the tier range, so each bullet's displacement has the range
        // as its length. Tier 1 fires three bullets, the others one, taken in turn from the ring
        // of 24.
        frame = baseFrame + aimDir + 8;
        state = 1;
        int speed = tuning[phase][1];
        int[] moveVec = Display.moveTowards(targetX - srcX,
                targetY - srcY,
                Display.isqrt(speed));
        int bulletVelX = moveVec[0] / 1024;
        int bulletVelY = moveVec[1] / 1024;
        int side = (bulletVelX >= 0 ? 1 : -1);
        int count = phase == 1 ? 3 : 1;
        while (--count >= 0) {
            Actor bullet = projectiles[projectileIndex];
            projectileIndex = (projectileIndex == (projectiles.length - 1)) ? 0 : (projectileIndex + 1);
            if (type == 0) {
                bullet.frame = 51;
            } else if (phase == 3) {
                bullet.frame = 68;
            } else {
                bullet.frame = 50;
            }
            bullet.alive = true;
            bullet.animTick = 0;
            bullet.type = type;
            bullet.phase = phase;
            bullet.posX = srcX;
            bullet.originX = srcX;
            bullet.posY = srcY;
            bullet.originY = srcY;
            // Enemy bullets do half the tier damage and fly 1.5 times as long. With tuning row 0
            // and a 240-pixel screen: damage 1 and 2700 ms, against 2 and 1800 ms for the player.
            if (type != 0) {
                bullet.health = (short) (tuning[phase][0] >> 1);
                bullet.distSq = tuning[phase][2] + (tuning[phase][2] >> 1);
                if ((type == 4) && (game.level == 8)) {
                    bullet.distSq = bullet.distSq >> 1;
                }
            } else {
                bullet.distSq = tuning[phase][2];
                bullet.health = (short) tuning[phase][0];
            }
            // For the spread the two side bullets add and subtract a quarter of the perpendicular,
            // then are scaled back to the same length; count 0 is the straight shot.
            if (count > 0) {
                if (count > 1) {
                    bullet.targetX = bulletVelX - ((bulletVelY * side) >> 2);
                    bullet.targetY = bulletVelY + (Math.abs(bulletVelX) >> 2);
                } else {
                    bullet.targetX = bulletVelX + ((bulletVelY * side) >> 2);
                    bullet.targetY = bulletVelY - (Math.abs(bulletVelX) >> 2);
                }
                int[] spreadVec = Display.moveTowards(bullet.targetX,
                        bullet.targetY,
                        Display.isqrt(speed));
                bullet.targetX = spreadVec[0] / 1024;
                bullet.targetY = spreadVec[1] / 1024;
            } else {
                bullet.targetX = bulletVelX;
                bullet.targetY = bulletVelY;
            }
        }
        if (Display.soundOn) {
            int sound = 4;
            switch (phase) {
                case 0:
                    sound = 4;
                    break;
                case 1:
                    sound = 6;
                    break;
                case 2:
                    sound = 5;
                    break;
                default:
                    break;
            }
            Display.playSound(sound, false);
        }
    }

    /** Reset all actor state for level restart. */
    private static final void resetActors() {
        // Revives every actor from index 1 at its spawn tile with a random facing, sets health by
        // type and difficulty, and restores each type's starting frame and burst. Then clears
        // fired triggers except those of type 1.
        pickupIndex = 0;
        int i = 1;
        while (i < actors.length) {
            Actor actor = actors[i];
            // A dead type 5 or 6 whose drop was kind 4, 5 or 6 gets speed 0, so it does not drop
            // that pickup again.
            if ((actor.type == 5) || (actor.type == 6)) {
                actor.health = actor.maxHealth = 1;
                int speedTemp = actor.speed - 11;
                if ((!actor.alive)
                        && ((speedTemp == 5)
                                || (speedTemp == 6)
                                || (speedTemp == 4))) {
                    actor.speed = 0;
                }
            }
            actor.alive = true;
            actor.exploding = false;
            actor.attacking = false;
            actor.facing = (byte) Display.randomInt(8);
            actor.frame = actor.baseFrame + actor.facing;
            actor.tileX = actor.spawnTileX;
            actor.tileY = actor.spawnTileY;
            actor.posX = 12 + (actor.tileX * 24);
            actor.posY = 19 + (actor.tileY * 24);
            actor.originX = actor.posX;
            actor.originY = actor.posY;
            actor.fixedX = actor.posX << 10;
            actor.fixedY = actor.posY << 10;
            if ((actor.type > 0) && (actor.type < 4)) {
                actor.health = actor.maxHealth = healthTable[Display.difficulty & 3][actor.type - 1];
            } else {
                actor.health = actor.maxHealth = 1;
            }
            // Types 11 and up are pickups whose kind and frame are baseFrame plus type minus 11.
            if (actor.type >= 11) {
                actor.frame = actor.kind = (short) (actor.baseFrame + actor.type - 11);
            } else if (actor.type == 6) {
                actor.frame = actor.baseFrame + 116;
            } else if (actor.type == 5) {
                actor.frame = actor.baseFrame + 116;
            } else if (actor.type == 8) {
                actor.frame = actor.baseFrame + 16;
            } else if (actor.type == 9) {
                actor.frame = actor.baseFrame + 2;
            } else if (actor.type == 10) {
                actor.frame = actor.baseFrame + 2;
            } else if (actor.type == 1) {
                actor.burstCount = 3;
                actor.phase = 0;
            } else if (actor.type == 2) {
                actor.burstCount = 4;
                actor.phase = 3;
            } else if (actor.type == 3) {
                actor.burstCount = 5;
                actor.phase = 2;
            } else if (actor.type == 7) {
                actor.respawn();
            }
            i++;
        }
        i = 0;
        while (i < game.triggerFired.length) {
            if (game.triggerType[i] != 1) {
                game.triggerFired[i] = false;
            }
            i++;
        }
    }
}
