import javax.microedition.lcdui.Graphics;

/**
 * One entry of GameCanvas's actor pool. kind is the sprite slot: 0 player, 1 to 12 enemies, 13 to
 * 18 the bosses, 19 explosion, 20 to 22 enemy shots, 23 laser, 24 item, 25 player shot, 26
 * helper, 27 shield; 32 is the unseen trigger at the end of a stage. Positions are map pixels with
 * 8 fraction bits.
 */
public final class Actor {

    static Actor player;
    static Actor shield;
    static Actor[] helpers;
    // Shop levels of the five items. In play they are one lower, so -1 means not bought.
    static int[] upgradeLevels = new int[5];
    static int coins;
    static int weapon;
    /**
     * Weapon rank. Firing clamps it to 1 to 3 and uses rank minus one as the column of the weapon
     * rows.
     */
    static int rank = 1;
    /**
     * Extra damage on every player shot. Items of state 2 and above raise it, never past 3.
     */
    static int bonus;
    static int score;
    // Enemies destroyed this stage
    static int kills;
    // 0 flashes the screen white; GameCanvas counts it up through the flat fills
    static int backdrop = 10;
    // Map y where the trail image ends
    static int trailEnd;
    // Made anew before each stage from the shop. flags[0]: the boss arrival was told; flags[3]:
    // the player entered play, so the levels stand one lower
    static boolean[] flags;
    static short[] tmpBox = new short[4];

    // Number rows from the string table (see GameCanvas.loadStrings)
    // Enemy kinds 1 to 12: fire interval, item left behind (-1 none)
    static short[][] enemyStats;
    // Bosses of stages 1 to 6: speed, fire interval, shots a volley
    static short[][] bossStats;
    // Shop items 0 to 4: the effect at play levels 0, 1 and 2
    static short[][] itemEffects;
    // Weapons 0 to 2, by rank 1 to 3: damage, fire interval and shot speed
    static short[][] weaponDamage;
    static short[][] weaponFireTimes;
    static short[][] weaponShotSpeeds;
    // Player: speed, frames unhurt after a hit, frames from destruction to the failure screen
    static short[][] playerStats;
    // Stages 1 to 6, one row each: enemy shot speed
    static short[][] shotSpeedStage1;
    static short[][] shotSpeedStage2;
    static short[][] shotSpeedStage3;
    static short[][] shotSpeedStage4;
    static short[][] shotSpeedStage5;
    static short[][] shotSpeedStage6;

    // Wanted kind of the next spawned actor; attach reads it for actors no record placed
    private static int spawnKind;

    int slot = -1;
    /**
     * Record index in the stage data, negative for spawned actors. free marks only records with a
     * non-negative index.
     */
    int linkSlot;
    int kind;
    int drawOrder;
    int posX;
    int posY;
    // Hit points; the player's are the HUD icons
    int hitPoints;
    SpriteData sprite;
    int state;
    boolean finished;
    // Frame shown, resolved from state and step by advance
    int frame;
    private int step;
    private int stepTime;
    private boolean flip;
    private int speedX;
    private int speedY;
    private int point;
    private int pointTime;
    private int fireTime;
    // Frames left unhurt (player) or before the next screen after destruction
    private int waitTime;
    private int param;

    /**
     * Parses each text as comma-separated integers, one row per text: " 12, -1" gives {12, -1}. An
     * empty value, such as one after a trailing comma, makes parseInt throw. Values outside the
     * short range are cut by the cast.
     */
    static short[][] makeTexts(int first, int count) {
        short[][] rows = new short[count][];
        for (int i = 0; i < count; i++) {
            String text = GameCanvas.texts[first + i];
            int values = 1;
            for (int c = text.indexOf(','); c >= 0; c = text.indexOf(',', c + 1)) {
                values++;
            }
            rows[i] = new short[values];
            int start = 0;
            for (int j = 0; j < values; j++) {
                int end = text.indexOf(',', start);
                if (end < 0) {
                    end = text.length();
                }
                rows[i][j] = (short) Integer.parseInt(text.substring(start, end).trim());
                start = end + 1;
            }
        }
        return rows;
    }

    // Activates an actor that no record placed
    static Actor spawn(int kind, int state, int x, int y, boolean flip) {
        // attach reads this for an actor with no record, so it must be set before activating.
        spawnKind = kind;
        Actor actor = GameCanvas.activateActor(-1, false);
        if (actor != null) {
            actor.posX = x;
            actor.posY = y;
            actor.flip = flip;
            // restart true replays the animation from its first step, even when the state matches
            // the one attach set.
            actor.show(state, true);
        }
        return actor;
    }

    // Forget the helpers and shield of the last scene and end a flash; the player stays drawn
    static void clearAll() {
        shield = null;
        helpers = null;
        backdrop = 10;
    }

    /**
     * Brings the levels back to what the shop shows, after a stage lowered them, and rebuilds the
     * helpers and shield of the player's preview.
     */
    static void resetAll() {
        // flags[3] is cleared here, so a second call cannot raise the levels twice.
        if (flags != null && flags[3]) {
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i]++;
            }
            flags[3] = false;
        }
        if (player != null && GameCanvas.screen == 49) {
            // makeHelpers reads play levels, which are one lower than the shop levels in force
            // here. The level is lowered for the call only, so shop level 1 gives one helper.
            upgradeLevels[2]--;
            helpers = makeHelpers();
            upgradeLevels[2]++;
            // A shop level above 0 is play level 0 or more, the same test onActivate uses.
            if (upgradeLevels[4] > 0) {
                spawnShield();
            }
        }
    }

    // The shield, in front of the player
    private static void spawnShield() {
        shield = spawn(27, 0, player.posX, player.posY + (20 << 8), false);
    }

    // The helpers of helper level upgradeLevels[2], beside and behind the player; null for none
    static Actor[] makeHelpers() {
        if (upgradeLevels[2] < 0 || player == null) {
            return null;
        }
        // Play level n gives n + 1 helpers. The index in param picks the place: 0 left, 1 right, 2
        // behind.
        Actor[] helpers = new Actor[upgradeLevels[2] + 1];
        for (int i = 0; i < helpers.length; i++) {
            helpers[i] = spawn(26, 0, player.posX, player.posY, false);
            helpers[i].param = i;
        }
        return helpers;
    }

    /**
     * Always returns true. clearSlot runs first, then kind, position, state and hit points are set
     * here.
     */
    final boolean attach(int index, int levelSlot) {
        clearSlot();
        slot = index;
        linkSlot = levelSlot;
        if (levelSlot >= 0) {
            // Actor record in the stage data, after the length (bytes 0-1): kind (2-3), path or,
            // for the trigger, the boss record (4-5), flags (6-7), x and y in pixels (8-11),
            // animation state (12-13), activation box (14-21)
            byte[] data = GameCanvas.packedData;
            int offset = GameCanvas.actorOffsets[levelSlot];
            kind = GameCanvas.bytesToInt(data, offset + 2, 2);
            // Read as a signed short, so 0xFFFF becomes -1, a path updateEnemy ignores.
            param = (short) GameCanvas.bytesToInt(data, offset + 4, 2);
            // Pixels shifted into 8 fraction bits, so x 100 becomes 25600.
            posX = GameCanvas.bytesToInt(data, offset + 8, 2) << 8;
            posY = GameCanvas.bytesToInt(data, offset + 10, 2) << 8;
            state = GameCanvas.bytesToInt(data, offset + 12, 2);
        } else {
            kind = spawnKind;
        }
        // The trigger (kind 32) keeps a null sprite, so it is neither animated nor drawn.
        if (kind < 32) {
            sprite = GameCanvas.spriteDefs[kind];
            // The definition is shared by every actor of the kind, so this image serves all of
            // them.
            if (GameCanvas.spriteSlots[kind] != null) {
                sprite.sprite = GameCanvas.spriteSlots[kind];
            }
            show(state, true);
        }
        hitPoints = GameCanvas.hitPointsByKind[kind];
        // The player gets 3, enemies and bosses 1, everything else 2.
        drawOrder = kind == 0 ? 3 : kind < 19 ? 1 : 2;
        if (kind == 0) {
            player = this;
            // Item 1 adds to the stored energy. Without it the player has the energy alone.
            hitPoints = GameCanvas.energy + levelEffect(1, 0);
            fireTime = 0;
        } else if (kind >= 1 && kind <= 12) {
            // A new enemy waits one full interval before its first shot.
            fireTime = enemyStats[kind - 1][0];
        } else if (kind == 27) {
            hitPoints = levelEffect(4, 1);
        }
        return true;
    }

    final boolean detach() {
        if (slot < 0) {
            return false;
        }
        slot = -1;
        return true;
    }

    final void clearSlot() {
        sprite = null;
        state = 0;
        flip = false;
        speedX = 0;
        speedY = 0;
        point = 0;
        pointTime = 0;
        waitTime = 0;
        param = 0;
    }

    // Runs for actors placed by a record
    final void onActivate() {
        // trailEnd lies 141 px ahead of the player's starting y.
        if (kind == 0) {
            trailEnd = posY + (141 << 8);
            GameCanvas.initScroll();
            flags[3] = true;
            shield = null;
            helpers = makeHelpers();
            // Play levels are one lower here, so 0 already means bought.
            if (upgradeLevels[4] >= 0) {
                spawnShield();
            }
        } else if (kind == 32) {
            // The end of the stage: the scroll stops and the boss may come
            GameCanvas.scrolling = false;
            // For the trigger, param is the boss record.
            GameCanvas.actorFlags[param] &= ~0x400;
            free(true);
            // flags is remade each stage, so the arrival text shows once a stage.
            if (!flags[0]) {
                flags[0] = true;
                GameCanvas.wrapText(GameCanvas.texts[70 + GameCanvas.stage]);
                GameCanvas.setScreen(51);
            }
        } else if (kind >= 13 && kind <= 18) {
            GameCanvas.focusActor = slot;
        }
    }

    final void show(int newState, boolean restart) {
        // Asking again for the running state does nothing unless restart is set, so callers may
        // ask every frame.
        if (sprite == null || newState == state && !restart) {
            return;
        }
        state = newState;
        step = 0;
        stepTime = 0;
        finished = false;
        frame = sprite.anims[state][0];
    }

    // One frame of the animation; finished is set once it has played through
    final void advance() {
        // Steps are frame and duration pairs. With {4, 3, 5, 2}, frame 4 shows for 3 frames and
        // frame 5 for 2. Then frame 4 returns and finished is set. A duration of 0 or 1 lasts one
        // frame.
        byte[] steps = sprite.anims[state];
        if (++stepTime >= steps[step + 1]) {
            stepTime = 0;
            step += 2;
            if (step >= steps.length) {
                step = 0;
                finished = true;
            }
            frame = steps[step];
        }
    }

    final void update() {
        if (sprite != null) {
            advance();
        }
        // The preview screen 49 has no scroll, so its view starts at y 0.
        int viewY = GameCanvas.screen == 49 ? 0 : GameCanvas.scrollY;
        if (kind == 0) {
            updatePlayer();
        } else if (kind <= 12) {
            updateEnemy();
        } else if (kind <= 18) {
            updateBoss();
        } else if (kind == 19) {
            if (finished) {
                free(false);
            }
        } else if (kind <= 23 || kind == 25) {
            // Shots
            posX += speedX;
            posY += speedY;
            // Shots travel 20 px beyond a 240 by 320 view before they are freed.
            if (posY >> 8 < viewY - 20 || posY >> 8 > viewY + 340 || posX >> 8 < -20 || posX >> 8 > 260) {
                free(false);
            } else if (kind >= 20 && kind <= 22) {
                // The shield takes a shot before the player does, losing one hit point a shot.
                if (shield != null && shield.slot >= 0 && touches(shield)) {
                    free(false);
                    if (--shield.hitPoints <= 0) {
                        GameCanvas.deactivateActor(shield.slot);
                        shield = null;
                    }
                } else if (player != null && player.hitPoints > 0 && touches(player)) {
                    free(false);
                    player.hurt();
                }
            } else if (GameCanvas.screen != 49) {
                // Only the first target touched is hit. param carries the shot's damage.
                for (int index = GameCanvas.listHead; index >= 0; index = GameCanvas.nextActor[index]) {
                    Actor target = GameCanvas.actors[index];
                    if (target.kind >= 1 && target.kind <= 18 && target.hitPoints > 0 && touches(target)) {
                        target.hit(param);
                        free(false);
                        break;
                    }
                }
            }
        } else if (kind == 24) {
            // Items drift half a pixel a frame, 128 in 8 fraction bits.
            posY += 1 << 7;
            if (posY >> 8 < viewY - 20) {
                free(false);
            } else if (player != null && player.hitPoints > 0 && touches(player)) {
                // state is the item: 0 a coin, 1 the next of the three weapons, higher a bonus
                // point.
                if (state == 0) {
                    coins++;
                } else if (state == 1) {
                    weapon = (weapon + 1) % 3;
                } else if (bonus < 3) {
                    bonus++;
                }
                free(false);
            }
        } else if (kind == 26 && player != null) {
            // Helpers keep beside (0, 1) or behind (2) the player
            posX = player.posX + (param == 0 ? -22 : param == 1 ? 22 : 0) * 256;
            posY = player.posY - (param == 2 ? 22 : 4) * 256;
            // Item 2 sets the interval, 12 frames when not bought. Helper shots go 8 px a frame
            // and deal 1.
            if (--fireTime <= 0 && player.hitPoints > 0) {
                fireTime = levelEffect(2, 12);
                shoot(25, 0, 8, 1);
            }
        } else if (kind == 27 && player != null) {
            posX = player.posX;
            posY = player.posY + (20 << 8);
        }
    }

    private void updatePlayer() {
        if (hitPoints <= 0) {
            // Destroyed: the failure screen follows
            if (--waitTime == 0 && GameCanvas.screen == 10) {
                GameCanvas.setScreen(37);
            }
            return;
        }
        if (waitTime > 0) {
            waitTime--;
        }
        if (GameCanvas.screen == 10) {
            // + binds tighter than <<, so a speed of 3 and an effect of 1 give 4 << 8, 4 px a
            // frame.
            int speed = playerStats[0][0] + levelEffect(3, 0) << 8;
            if (GameCanvas.isHeld(1)) {
                posY -= speed;
            }
            if (GameCanvas.isHeld(2)) {
                posY += speed;
            }
            if (GameCanvas.isHeld(4)) {
                posX -= speed;
            }
            if (GameCanvas.isHeld(8)) {
                posX += speed;
            }
            if (GameCanvas.scrolling) {
                posY += GameCanvas.scrollDx << 8;
            }
            // Within the view, left of the HUD
            posX = Math.max(12 << 8, Math.min(posX, 196 << 8));
            posY = Math.max(GameCanvas.scrollY + 20 << 8, Math.min(posY, GameCanvas.scrollY + 300 << 8));
        }
        // In the preview the player fires without input.
        if (--fireTime <= 0 && (GameCanvas.screen == 49 || GameCanvas.fireHeld || GameCanvas.isHeld(1049088))) {
            int level = Math.max(1, Math.min(rank, 3)) - 1;
            int w = weapon % 3;
            fireTime = weaponFireTimes[w][level];
            int damage = weaponDamage[w][level] + levelEffect(0, 0) + bonus;
            if (w == 0) {
                // Cannon: one shot a rank, side by side
                for (int i = 0; i <= level; i++) {
                    // Level 2 gives three shots 12 px apart, at -12, 0 and 12.
                    shoot(25, (i * 2 - level) * 6, weaponShotSpeeds[w][level], damage);
                }
            } else if (w == 1) {
                // Spread: one shot a rank and one more, fanned out
                for (int i = 0; i <= level + 1; i++) {
                    Actor shot = shoot(25, 0, weaponShotSpeeds[w][level], damage);
                    if (shot != null) {
                        // Level 1 gives three shots at -1, 0 and 1 px a frame sideways. Level 0
                        // gives two, at -0.5 and 0.5.
                        shot.speedX = (i * 2 - level - 1) << 7;
                    }
                }
            } else {
                shoot(23, 0, weaponShotSpeeds[w][level], damage);
            }
        }
    }

    private void updateEnemy() {
        // A placed enemy's param is its path
        int path = param;
        if (path >= 0 && path < GameCanvas.paths.length) {
            // Path point: speed x and y (8 fraction bits), frame count, then unused values
            short[][] points = GameCanvas.paths[path];
            // Past the last point with no return point, the enemy stops where it is.
            if (point < points.length) {
                posX += points[point][0];
                posY += points[point][1];
                if (++pointTime >= points[point][2]) {
                    pointTime = 0;
                    // At the end the path goes back to the point named in pathInfo, if any
                    if (++point >= points.length && GameCanvas.pathInfo[path][0] >= 0) {
                        point = GameCanvas.pathInfo[path][0];
                    }
                }
            }
        }
        // An interval of 0 or less means the kind never fires.
        if (--fireTime <= 0 && enemyStats[kind - 1][0] > 0) {
            fireTime = enemyStats[kind - 1][0];
            aim(22);
        }
        if (player != null && player.hitPoints > 0 && touches(player)) {
            player.hurt();
            // Ramming costs the enemy all its hit points, so it is destroyed and scores.
            hit(hitPoints);
        } else if (posY >> 8 < GameCanvas.scrollY - 30 || posX >> 8 < -30 || posX >> 8 > 270) {
            // Left behind
            free(true);
        }
    }

    private void updateBoss() {
        if (hitPoints <= 0) {
            // After a boss falls, waitTime counts down from 40. Explosions come at 36, 30, 24, 18,
            // 12 and 6, then screen 32 at 0.
            if (--waitTime == 0 && GameCanvas.screen == 10) {
                GameCanvas.setScreen(32);
            } else if (waitTime % 6 == 0) {
                spawn(19, 0, posX + (GameCanvas.randomRange(-24, 24) << 8), posY + (GameCanvas.randomRange(-16, 16) << 8), false);
            }
            return;
        }
        short[] row = bossStats[kind - 13];
        // Side to side across the view, shots in volleys
        if (speedX == 0) {
            speedX = row[0] << 8;
        }
        posX += speedX;
        if (posX >> 8 < 40 || posX >> 8 > 170) {
            speedX = -speedX;
        }
        if (--fireTime <= 0) {
            fireTime = row[1];
            for (int i = 0; i < row[2]; i++) {
                Actor shot = aim(20 + GameCanvas.stage % 2);
                if (shot != null) {
                    // A volley fans out, so three shots get -1, 0 and 1 px a frame sideways.
                    shot.speedX += (i * 2 - row[2] + 1) << 7;
                }
            }
        }
    }

    // Enemy shot toward the player
    private Actor aim(int shotKind) {
        if (player == null || player.hitPoints <= 0) {
            return null;
        }
        int dx = (player.posX - posX) >> 8;
        int dy = (player.posY - posY) >> 8;
        // Distance is |dx| + |dy|, at least 1 so the division below never divides by zero.
        int distance = Math.max(1, Math.abs(dx) + Math.abs(dy));
        int speed = stageRow()[0];
        Actor shot = spawn(shotKind, 0, posX, posY, false);
        if (shot != null) {
            // The speed is split along the way to the player. dx 30, dy 40 and speed 2 give 219
            // and 292, about 0.86 and 1.14 px a frame.
            shot.speedX = (dx * speed << 8) / distance;
            shot.speedY = (dy * speed << 8) / distance;
        }
        return shot;
    }

    private static short[] stageRow() {
        short[][][] rows = {shotSpeedStage1, shotSpeedStage2, shotSpeedStage3, shotSpeedStage4, shotSpeedStage5, shotSpeedStage6};
        return rows[GameCanvas.stage][0];
    }

    // Player or helper shot, offset sideways by dx, going ahead at speed pixels a frame
    private Actor shoot(int shotKind, int dx, int speed, int damage) {
        // Shots start 8 px ahead of the shooter.
        Actor shot = spawn(shotKind, 0, posX + (dx << 8), posY + (8 << 8), false);
        if (shot != null) {
            shot.speedY = speed << 8;
            shot.param = damage;
        }
        return shot;
    }

    // Effect of shop item at its play level, or none when it is not bought
    private static int levelEffect(int item, int none) {
        int level = upgradeLevels[item];
        // Levels above 2 give the level-2 effect.
        return level < 0 ? none : itemEffects[item][Math.min(level, 2)];
    }

    final void hurt() {
        // Hits during the unhurt frames, or after destruction, do nothing.
        if (waitTime > 0 || hitPoints <= 0) {
            return;
        }
        GameCanvas.startShake();
        waitTime = playerStats[0][1];
        if (--hitPoints <= 0) {
            drawOrder = -1;
            // From here waitTime counts down to the failure screen.
            waitTime = playerStats[0][2];
            spawn(19, 0, posX, posY, false);
        }
    }

    // Damage to an enemy or boss; destroyed, it explodes, scores and may leave an item
    final void hit(int damage) {
        hitPoints -= damage;
        if (hitPoints > 0) {
            return;
        }
        kills++;
        score += GameCanvas.scoreByKind[kind];
        spawn(19, 0, posX, posY, false);
        // Bosses stay active to play their destruction in updateBoss. backdrop 0 starts the white
        // flash, and the record is marked to stay away.
        if (kind >= 13) {
            GameCanvas.focusActor = -1;
            backdrop = 0;
            drawOrder = -1;
            waitTime = 40;
            GameCanvas.actorFlags[linkSlot] |= 4;
            return;
        }
        // The item's state comes from the kind's row. -1 leaves no item.
        if (enemyStats[kind - 1][1] >= 0) {
            spawn(24, enemyStats[kind - 1][1], posX, posY, false);
        }
        free(true);
    }

    // Frees this actor; a placed one that is destroyed or passed stays away
    private void free(boolean keepAway) {
        if (keepAway && linkSlot >= 0) {
            GameCanvas.actorFlags[linkSlot] |= 4;
        }
        GameCanvas.deactivateActor(slot);
    }

    private boolean touches(Actor other) {
        // The boxes are squares of summed half-sides. Sizes 6 and 8 touch while both offsets are
        // under 14 px.
        int reach = GameCanvas.spriteDefs[kind].size + GameCanvas.spriteDefs[other.kind].size;
        return Math.abs(posX - other.posX) >> 8 < reach && Math.abs(posY - other.posY) >> 8 < reach;
    }

    final void draw(Graphics graphics) {
        // The player is skipped on even ticks while unhurt, so it blinks.
        if (sprite == null || kind == 0 && waitTime > 0 && GameCanvas.tickCount % 2 == 0) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        // The preview draws in screen coordinates.
        if (GameCanvas.screen != 49) {
            x -= GameCanvas.scrollX;
            y -= GameCanvas.scrollY;
        }
        sprite.draw(0, frame, x, y, flip, false);
    }
}
