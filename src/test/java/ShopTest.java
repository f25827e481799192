/*
 * Checks the shop reached after a new game or a continue: weapon, rank and bonus reset or
 * restored, upgrade levels bought and refunded with coins, a preview that shows the helpers, the
 * shield and their shots, and leaving with unspent coins. Each test first gets past the purchase
 * pages through Game.buyFullGame, then drives the screens with key presses and reads the game's
 * statics directly.
 */
import org.junit.jupiter.api.Test;

class ShopTest {

    @Test
    void newGameStartsOverAndOpensTheShopAfterTheNotice() throws Throwable {
        Game.inside(ShopTest.class, "newGame");
    }

    static void newGame() {
        // These are set to nonzero values first, so the checks after the new game prove a reset
        // rather than values that were already 0.
        Actor.weapon = 2;
        Actor.rank = 3;
        Actor.bonus = 2;
        Game.buyFullGame();
        Game.setScreen(7);
        Game.choose(1);
        Game.press(-5);
        Game.waitFor(50);
        // Only the first four characters are compared, since wrappedLines holds the text broken
        // into lines.
        Game.expect(GameCanvas.wrappedLines[0].startsWith(GameCanvas.texts[109].substring(0, 4)), "notice text");
        Game.press(-5);
        Game.waitFor(49);
        // Stages count from 0, while rank starts at 1.
        Game.expectEqual(0, GameCanvas.stage, "stage");
        Game.expectEqual(0, Actor.weapon, "weapon");
        Game.expectEqual(1, Actor.rank, "rank");
        Game.expectEqual(0, Actor.bonus, "bonus");
        // The preview player must hold an actor slot; posX is fixed point with 8 fraction bits, so
        // >> 8 gives pixel 145.
        Game.expect(Actor.player != null && Actor.player.slot >= 0, "preview player");
        Game.expectEqual(145, Actor.player.posX >> 8, "preview x");
    }

    @Test
    void continueBringsBackTheSavedStage() throws Throwable {
        Game.inside(ShopTest.class, "continueGame");
    }

    static void continueGame() throws Exception {
        Game.buyFullGame();
        // Bytes 0 to 3 are stage, weapon, rank and bonus, as the checks below read them back: 2,
        // 1, 2, 1.
        Game.continueFrom(new byte[]{2, 1, 2, 1, 0, 0, 0, 0, 0, 0});
        Game.expectEqual(2, GameCanvas.stage, "stage");
        Game.expectEqual(1, Actor.weapon, "weapon");
        Game.expectEqual(2, Actor.rank, "rank");
        Game.expectEqual(1, Actor.bonus, "bonus");
        FrontEndTest.deleteSave();
    }

    @Test
    void coinsBuyLevelsAndThePreviewShowsHelpersAndShield() throws Throwable {
        Game.inside(ShopTest.class, "buy");
    }

    static void buy() {
        Game.newGame();
        // All levels start at 0 with exactly 3 coins: two helper levels and one shield level spend
        // them all, so the refusal and the refund can be counted.
        for (int i = 0; i < Actor.upgradeLevels.length; i++) {
            Actor.upgradeLevels[i] = 0;
        }
        Actor.coins = 3;
        // Item 2, the helpers: two levels
        Game.press(-2);
        Game.press(-2);
        Game.expect(GameCanvas.texts[92].equals(Game.get(GameCanvas.class, null, "nameText")), "name strip");
        // Each press of -4 raises the selected item one level for one coin.
        Game.press(-4);
        Game.press(-4);
        Game.expectEqual(2, Actor.upgradeLevels[2], "helper level");
        Game.expectEqual(2, Actor.helpers.length, "helpers in the preview");
        // Item 4, the shield
        Game.press(-2);
        Game.press(-2);
        Game.press(-4);
        Game.expectEqual(0, Actor.coins, "coins left");
        Game.expect(Actor.shield != null && Actor.shield.kind == 27, "shield in the preview");
        // No coin: refused
        Game.press(-4);
        Game.expectEqual(1, Actor.upgradeLevels[4], "shield level without a coin");
        // Lowering refunds the coin and takes the shield away; at 0 nothing more
        Game.press(-3);
        Game.press(-3);
        Game.expectEqual(0, Actor.upgradeLevels[4], "shield level");
        Game.expectEqual(1, Actor.coins, "coin refunded once");
        Game.expect(Actor.shield == null, "shield taken away");
        // The preview fires with the items bought: helpers' shots beside the player's
        int shots = 0;
        // Walks the actor list from listHead through nextActor until a negative index; shots of
        // kind 25 away from the player's x are counted as the helpers'.
        for (int index = GameCanvas.listHead; index >= 0; index = GameCanvas.nextActor[index]) {
            if (GameCanvas.actors[index].kind == 25 && GameCanvas.actors[index].posX != Actor.player.posX) {
                shots++;
            }
        }
        Game.expect(shots > 0, "helper shots");
    }

    @Test
    void leavingTheShopAsksToSpendCoinsThenLoadsTheStage() throws Throwable {
        Game.inside(ShopTest.class, "leave");
    }

    static void leave() {
        Game.newGame();
        // As in buy: every level at 0, so only the coin given here can be spent.
        for (int i = 0; i < Actor.upgradeLevels.length; i++) {
            Actor.upgradeLevels[i] = 0;
        }
        Actor.coins = 1;
        // With a coin unspent, leaving opens the notice instead of loading the stage.
        Game.press(-5);
        Game.expectEqual(50, GameCanvas.screen, "notice with coins left");
        Game.expect(GameCanvas.wrappedLines[0].startsWith(GameCanvas.texts[95].substring(0, 4)), "notice text");
        // Confirming the notice goes back to the shop, where the coin can still be spent.
        Game.press(-5);
        Game.expectEqual(49, GameCanvas.screen, "back in the shop");
        // With the coin spent on item 0, leaving goes straight to loading.
        Game.press(-4);
        Game.press(-5);
        Game.expectEqual(9, GameCanvas.screen, "stage loading");
        // Loading turns the level the shop shows into the level used in play: 1 becomes 0, and an
        // item never bought, 0 in the shop, becomes -1.
        Game.expectEqual(0, Actor.upgradeLevels[0], "level lowered for play");
        Game.expectEqual(-1, Actor.upgradeLevels[1], "not bought");
        Game.waitFor(16);
        // Left soft key from the shop: the main menu
        Game.setScreen(7);
        Game.choose(1);
        Game.press(-5);
        Game.waitFor(50);
        // The next new game shows item 0 at level 1 again in the shop's terms.
        Game.expectEqual(1, Actor.upgradeLevels[0], "level as the shop shows it");
        Game.press(-5);
        Game.waitFor(49);
        Game.press(-6);
        Game.expectEqual(7, GameCanvas.screen, "main menu");
    }
}
