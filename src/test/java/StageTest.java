/*
 * Plays a stage through the game's own loop: the intro dialogue and its portrait, scrolling,
 * shooting enemies for score, hits and the view's shake, pause by key and by tap, the boss at the
 * stage's end, failure and retry, and the closing dialogue of the last stage. Most tests reach
 * play through Game.newGame and Game.startStage, then either hold key -5 down while moving the
 * player under a target or change state inside Game.serially, so the emulator's thread never sees
 * a half-made change. toBoss serves both boss tests; the saves they write are read back through
 * FrontEndTest.record and removed with deleteSave.
 */
import org.junit.jupiter.api.Test;

class StageTest {

    /**
     * The dialogue's portrait actor, read by reflection; its state is the expression shown.
     */
    static Actor dialogActor() {
        return (Actor) Game.get(GameCanvas.class, null, "dialogActor");
    }

    @Test
    void loadingShowsTheIntroWhosePortraitFollowsTheMarkersThenPlayScrolls() throws Throwable {
        Game.inside(StageTest.class, "intro");
    }

    static void intro() {
        Game.newGame();
        // With no coins, leaving the shop goes straight to loading, without the notice.
        Actor.coins = 0;
        Game.press(-5);
        Game.waitFor(16);
        // '#' in the first page turns the portrait to expression 1
        for (int i = 0; dialogActor().state != 1; i++) {
            // Bounded at 100 frames, so a page without the marker fails instead of hanging.
            Game.expect(i < 100, "expression 1 reached");
            Game.frames(1);
        }
        // The page is still being shown when the expression changes; the first press completes it
        // instead of turning it, so lineIndex stays 0.
        Game.press(-5);
        Game.expect(GameCanvas.lineIndex == 0 && GameCanvas.screen == 16, "first press shows the whole page");
        int pages = GameCanvas.wrappedLines.length;
        // One press per page turns through every page and past the last into play.
        for (int i = 0; i < pages; i++) {
            Game.press(-5);
        }
        Game.waitFor(10);
        Game.expect(pages > 1, "intro in pages");
        int scrollY = GameCanvas.scrollY;
        Game.frames(6);
        Game.expect(GameCanvas.scrollY > scrollY, "view scrolls");
        // posY has 8 fraction bits; the player must stay more than 170 pixels below the top of the
        // view as it scrolls.
        Game.expect(Actor.player.posY >> 8 > scrollY + 170, "player carried along");
    }

    @Test
    void shotsDestroyEnemiesWhichScoreAndStayAway() throws Throwable {
        Game.inside(StageTest.class, "play");
    }

    static void play() {
        Game.newGame();
        Game.startStage();
        Game.expectEqual(0, Actor.kills, "kills at the start");
        // Held, not pressed, so the key stays down across the frames while the player is moved.
        Game.hold(-5, true);
        Actor enemy = null;
        for (int i = 0; Actor.kills == 0; i++) {
            Game.expect(i < 600, "an enemy destroyed");
            // Takes the first actor in the list with kind 1 to 12 and keeps it, so the player is
            // moved under the same enemy each frame.
            for (int index = GameCanvas.listHead; enemy == null && index >= 0; index = GameCanvas.nextActor[index]) {
                if (GameCanvas.actors[index].kind >= 1 && GameCanvas.actors[index].kind <= 12) {
                    enemy = GameCanvas.actors[index];
                }
            }
            if (enemy != null) {
                final int x = enemy.posX;
                Game.serially(new Runnable() {
                    public void run() {
                        Actor.player.posX = x;
                    }
                });
            }
            Game.frames(1);
        }
        Game.hold(-5, false);
        // linkSlot is the enemy's index in the stage's records; a negative value would mean the
        // actor came from no record.
        int record = enemy.linkSlot;
        Game.expect(record >= 0, "a placed enemy");
        // With this the only kill, the score equals the value for the enemy's kind.
        Game.expectEqual(GameCanvas.scoreByKind[enemy.kind], Actor.score, "score of the enemy");
        // Flag 4 on the record keeps it back; after three frames actorSlots still holds -1 for it,
        // so no new actor took its place.
        Game.expect((GameCanvas.actorFlags[record] & 4) != 0, "record held back");
        Game.frames(3);
        short[] slots = (short[]) Game.get(GameCanvas.class, null, "actorSlots");
        Game.expectEqual(-1, slots[record], "not spawned again while in view");
    }

    @Test
    void hitsCostHitPointsAndShakeButNotTwiceInARow() throws Throwable {
        Game.inside(StageTest.class, "hits");
    }

    static void hits() {
        Game.newGame();
        Game.startStage();
        Game.expectEqual(GameCanvas.energy, Actor.player.hitPoints, "hit points at the start");
        // Two calls to hurt in one serial run, with no frame between, cost only one hit point.
        Game.serially(new Runnable() {
            public void run() {
                Actor.player.hurt();
                Actor.player.hurt();
            }
        });
        Game.expectEqual(GameCanvas.energy - 1, Actor.player.hitPoints, "hit points after two hits at once");
        // Either the shaking flag or a nonzero scrollX offset counts, as they are read after the
        // hit.
        Game.expect(((Boolean) Game.get(GameCanvas.class, null, "shaking")).booleanValue()
                || GameCanvas.scrollX != 0, "view shakes");
    }

    @Test
    void pauseFromPlayAndBackWithKeysAndTaps() throws Throwable {
        Game.inside(StageTest.class, "pause");
    }

    static void pause() {
        Game.newGame();
        Game.startStage();
        // -7 pauses and -6 resumes; the taps at (230, 300) and (40, 310) fall in the right and
        // left bottom corners of the 240 by 320 screen.
        Game.press(-7);
        Game.expectEqual(11, GameCanvas.screen, "paused");
        Game.press(-6);
        Game.expectEqual(10, GameCanvas.screen, "resumed");
        FrontEndTest.tap(230, 300);
        Game.expectEqual(11, GameCanvas.screen, "paused by a tap");
        FrontEndTest.tap(40, 310);
        Game.expectEqual(10, GameCanvas.screen, "resumed by a tap");
    }

    @Test
    void theEndStopsTheScrollForTheBossWhoseEndClearsTheStageAndSaves() throws Throwable {
        Game.inside(StageTest.class, "boss");
    }

    // Records of the stage held back by flag 0x400: the boss's, until the end is reached
    static int heldBack() {
        // Counts every record of the stage whose flags have bit 0x400 set.
        int count = 0;
        for (int i = 0; i < GameCanvas.actorFlags.length; i++) {
            if ((GameCanvas.actorFlags[i] & 0x400) != 0) {
                count++;
            }
        }
        return count;
    }

    // A new game's first stage played to its end, where the boss comes into view
    static Actor toBoss() {
        Game.newGame();
        Game.startStage();
        // Exactly one record, the boss's, is held back at the start.
        Game.expectEqual(1, heldBack(), "boss held back");
        Game.serially(new Runnable() {
            public void run() {
                // Jumps the view near the end: scrollY becomes 0xb40 - 30, which is 2850, and
                // since << binds looser than +, the player goes to (2850 + 179) << 8, 179 pixels
                // below the view's top in fixed point.
                GameCanvas.scrollY = 0xb40 - 30;
                Actor.player.posY = GameCanvas.scrollY + 179 << 8;
            }
        });
        // Reaching the end stops the scroll, lets the boss's record through and shows the arrival
        // text.
        Game.waitFor(51);
        Game.expect(!GameCanvas.scrolling, "scroll stopped");
        Game.expectEqual(0, heldBack(), "boss let through");
        Game.expect(GameCanvas.texts[70].startsWith(GameCanvas.wrappedLines[0].substring(0, 3)), "arrival text");
        // Pages through the arrival text until the screen changes.
        while (GameCanvas.screen == 51) {
            Game.press(-5);
        }
        Game.frames(3);
        // focusActor is the index of the actor the view holds on, negative when there is none.
        Game.expect(GameCanvas.focusActor >= 0, "view held on the boss");
        Actor boss = GameCanvas.actors[GameCanvas.focusActor];
        Game.expectEqual(13, boss.kind, "boss of stage 1");
        return boss;
    }

    static void boss() throws Exception {
        final Actor boss = toBoss();
        Game.serially(new Runnable() {
            public void run() {
                // With one hit point left, a single shot ends the boss.
                boss.hitPoints = 1;
            }
        });
        Game.hold(-5, true);
        // Bounded at 300 frames, with the player kept under the boss each frame.
        for (int i = 0; boss.hitPoints > 0; i++) {
            Game.expect(i < 300, "boss destroyed");
            Game.serially(new Runnable() {
                public void run() {
                    Actor.player.posX = boss.posX;
                }
            });
            Game.frames(1);
        }
        Game.hold(-5, false);
        // backdrop below 7 is read as the white flash.
        Game.expect(Actor.backdrop < 7, "white flash");
        Game.waitFor(32);
        // Every enemy destroyed and the hit points kept: five stars
        Game.serially(new Runnable() {
            public void run() {
                // The totals are parsed from numeric strings in texts, so the test follows the
                // game's own data.
                Actor.kills = Integer.parseInt(GameCanvas.texts[76]);
                Actor.player.hitPoints = Integer.parseInt(GameCanvas.texts[0]);
            }
        });
        Game.frames(2);
        byte[] saveData = (byte[]) Game.get(GameCanvas.class, null, "saveData");
        // saveData keeps stars per stage from byte 4, so byte 4 is stage 1.
        Game.expectEqual(5, saveData[4], "stars of stage 1");
        int score = Actor.score;
        // Confirming the result goes to the shop for the next stage.
        Game.press(-5);
        Game.waitFor(49);
        Game.expectEqual(1, GameCanvas.stage, "next stage");
        Game.expectEqual(2, Actor.rank, "rank raised");
        byte[] scores = FrontEndTest.record("score");
        // Stage 1's best score is the first five bytes, one decimal digit each; the digits 0, 1,
        // 2, 3, 4 would read 1234.
        Game.expectEqual(score, scores[0] * 10000 + scores[1] * 1000 + scores[2] * 100 + scores[3] * 10 + scores[4], "best score saved");
        byte[] level = FrontEndTest.record("Level");
        // The Level record now holds stage 1 (the second, counted from 0) and rank 2.
        Game.expectEqual(1, level[0], "stage saved");
        Game.expectEqual(2, level[2], "rank saved");
        Game.expectEqual(5, level[4], "stars saved");
        FrontEndTest.deleteSave();
    }

    @Test
    void theBossAndThePlayerDestroyedTogetherEndInFailureNotTheResult() throws Throwable {
        Game.inside(StageTest.class, "bossAndPlayer");
    }

    static void bossAndPlayer() {
        final Actor boss = toBoss();
        Game.serially(new Runnable() {
            public void run() {
                // The boss's full hit points and the player's last one are taken in the same
                // serial run, so both end within one frame.
                boss.hit(boss.hitPoints);
                Actor.player.hitPoints = 1;
                Actor.player.hurt();
            }
        });
        // The failure screen comes first, then the retry question.
        Game.waitFor(37);
        Game.waitFor(53);
        // The level runs on behind the retry question until the boss's countdown is over
        for (int i = 0; ((Integer) Game.get(Actor.class, boss, "waitTime")).intValue() > 0; i++) {
            Game.expect(i < 100, "boss countdown over");
            Game.frames(1);
        }
        Game.frames(2);
        // Once the boss's countdown is over, the retry question still stands instead of giving way
        // to the stage's result.
        Game.expectEqual(53, GameCanvas.screen, "retry question stands");
    }

    @Test
    void destroyedPlayerFailsAndRetriesWithoutTheIntro() throws Throwable {
        Game.inside(StageTest.class, "failure");
    }

    static void failure() {
        Game.newGame();
        Game.startStage();
        Game.destroyPlayer();
        Game.waitFor(37);
        // The level's actors are kept while the failure screen shows.
        Game.expect(Actor.player != null, "the level is still drawn");
        Game.waitFor(53);
        // -6 at the retry question goes straight back to play, without the intro, with full hit
        // points.
        Game.press(-6);
        Game.waitFor(10);
        Game.expectEqual(GameCanvas.energy, Actor.player.hitPoints, "hit points again");
        Game.destroyPlayer();
        Game.waitFor(53);
        // -7 at the question leaves to the main menu.
        Game.press(-7);
        Game.waitFor(7);
    }

    @Test
    void theLastStageEndsWithTheEndingDialogue() throws Throwable {
        Game.inside(StageTest.class, "ending");
    }

    static void ending() throws Exception {
        Game.newGame();
        Game.startStage();
        Game.serially(new Runnable() {
            public void run() {
                // Stage 5, counted from 0, is the sixth and last; its score goes to bytes 25 to 29
                // of the score record.
                GameCanvas.stage = 5;
                GameCanvas.setScreen(32);
                Actor.score = 4321;
                Actor.kills = Integer.parseInt(GameCanvas.texts[81]);
                Actor.player.hitPoints = Integer.parseInt(GameCanvas.texts[5]);
            }
        });
        Game.frames(2);
        Game.press(-5);
        Game.waitFor(40);
        // The last stage's best score and stars are saved, and the saved game starts over
        byte[] scores = FrontEndTest.record("score");
        // Same digit layout as stage 1, five bytes further on per stage: 4, 3, 2, 1 in bytes 26 to
        // 29 read 4321.
        Game.expectEqual(4321, scores[25] * 10000 + scores[26] * 1000 + scores[27] * 100 + scores[28] * 10 + scores[29], "best score of stage 6 saved");
        byte[] level = FrontEndTest.record("Level");
        // Finishing the last stage resets the save to stage 0 and rank 1, while byte 9 keeps stage
        // 6's stars.
        Game.expectEqual(0, level[0], "saved stage back to the first");
        Game.expectEqual(1, level[2], "saved rank back to the first");
        Game.expectEqual(5, level[9], "stars of stage 6 saved");
        // Pages through the ending dialogue until the screen changes.
        while (GameCanvas.screen == 40) {
            Game.press(-5);
        }
        Game.expectEqual(7, GameCanvas.screen, "main menu after the ending");
        Game.expectEqual(0, GameCanvas.stage, "stage");
        FrontEndTest.deleteSave();
    }
}
