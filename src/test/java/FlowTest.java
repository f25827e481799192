import org.junit.jupiter.api.Test;

class FlowTest {

    // The flow back at its free start, as a run that had not passed the trial begins
    static void restart() {
        Game.set(GameCanvas.class, "idleTickCount", Integer.valueOf(0));
        Game.serially(new Runnable() {
            public void run() {
                // reset stores the free start in the record store as well as in progress.
                GameFlow.flowStart = 0;
                ((GameFlow) Game.get(GameCanvas.class, null, "gameFlow")).reset();
            }
        });
    }

    // New game through the free step 0, then the stage until the trial runs out
    static void playTheTrial() {
        restart();
        Game.setScreen(7);
        Game.choose(1);
        Game.press(-5);
        Game.waitFor(55);
        // hint is taken from options itself, so identity is the test.
        Game.expect(GameFlow.hint == GameFlow.options[0], "page of step 0");
        // Accepting page 0 costs nothing, so the step goes to 1 without billing.
        Game.press(-6);
        Game.waitFor(49);
        Game.expectEqual(1, GameFlow.progress[0], "step after the free start");
        Game.startStage();
        // The idle count jumps to where the trial ends, so page 55 follows without playing the
        // trial through.
        Game.set(GameCanvas.class, "idleTickCount", Integer.valueOf(1320));
        Game.waitFor(55);
        Game.expect(GameFlow.hint == GameFlow.options[1], "page of step 1");
    }

    @Test
    void theTrialStopsPlayAndAPurchaseNotMadeReturnsToTheMenu() throws Throwable {
        Game.inside(FlowTest.class, "unpaid");
    }

    static void unpaid() throws Exception {
        playTheTrial();
        // The page is paged with up and down
        Game.expect(GameCanvas.wrappedLines.length > 1, "page in parts");
        // Key -2 moves down a part, and -1 moves back up.
        Game.press(-2);
        Game.expectEqual(1, GameCanvas.lineIndex, "second part");
        Game.press(-1);
        Game.expectEqual(0, GameCanvas.lineIndex, "first part");
        // Accepting asks the billing stand-in, which answers unpaid
        Game.press(-6);
        Game.expectEqual(56, GameCanvas.screen, "answer page");
        // Only the first four characters are compared, as wrapping may break the first line
        // sooner.
        Game.expect(GameCanvas.wrappedLines[0].startsWith(GameFlow.options[6].substring(0, 4)), "answer text");
        Game.press(53);
        Game.expectEqual(7, GameCanvas.screen, "main menu");
        Game.expectEqual(1, GameFlow.progress[0], "step not moved on");
        Game.expectEqual(1, FrontEndTest.record("flow")[0], "step stored");
        // Declining returns to the main menu too
        Game.choose(1);
        Game.press(-5);
        Game.waitFor(55);
        Game.press(-7);
        Game.expectEqual(7, GameCanvas.screen, "main menu after declining");
        Game.expectEqual(1, GameFlow.progress[0], "step after declining");
    }

    @Test
    void aPurchaseMadeIsKeptAndReturnsWhereTheFlowWasCalled() throws Throwable {
        Game.inside(FlowTest.class, "paid");
    }

    static void paid() throws Exception {
        playTheTrial();
        // From here billing answers paid.
        Billing.answerPaid(true);
        Game.press(-6);
        Game.waitFor(10);
        Game.expectEqual(2, GameFlow.progress[0], "step bought");
        Game.expectEqual(2, FrontEndTest.record("flow")[0], "step stored");
        Game.expect(Actor.player != null && Actor.player.hitPoints > 0, "play goes on");
        Game.frames(5);
        Game.expectEqual(10, GameCanvas.screen, "no trial limit once bought");
        // The stored step outlasts the run: a new start keeps it
        new GameFlow();
        Game.expectEqual(2, GameFlow.progress[0], "step read back");
        // A retry from stage 3 asks for the next step, then reloads the stage
        Game.buyFullGame();
        Billing.answerPaid(true);
        Game.continueFrom(new byte[]{2, 0, 1, 0, 0, 0, 0, 0, 0, 0});
        Game.startStage();
        Game.destroyPlayer();
        Game.waitFor(53);
        Game.press(-6);
        Game.waitFor(55);
        Game.expect(GameFlow.hint == GameFlow.options[5], "page of step 5");
        Game.press(-6);
        // The flow was called from screen 53, so it returns to 9.
        Game.expectEqual(9, GameCanvas.screen, "stage reloads");
        Game.expectEqual(6, GameFlow.progress[0], "step bought");
        Game.waitFor(10);
        // Billing and the save go back to their defaults for the tests that follow.
        Billing.answerPaid(false);
        FrontEndTest.deleteSave();
    }
}
