import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The purchase flow that gates the full game. progress[0] is the step reached and is kept in
 * record store "flow", so a purchase outlasts the run. Step 0 is the free start of the trial; each
 * later step is a purchase made through the billing service. next() shows the page of the step
 * (screen 55); a purchase not made shows options[6] (screen 56).
 */
public final class GameFlow {

    static int[] progress = new int[1];
    static int variant = 0;
    // The step reset() brings the flow back to
    static int flowStart;
    static String hint;
    // Texts of steps 0 to 5, then the answer to a purchase not made
    static String[] options;
    // Screen the flow was called from
    private static int returnScreen;

    GameFlow() {
        try {
            RecordStore store = RecordStore.openRecordStore("flow", true);
            if (store.getNumRecords() > 0) {
                // The step is one byte in record 1. On any failure it stays as it was, which is 0
                // on a fresh start.
                progress[0] = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("LoadFlow Exception");
            e.printStackTrace();
        }
    }

    final void reset() {
        progress[0] = flowStart;
        save();
    }

    private static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("flow", true);
            byte[] record = new byte[]{(byte) progress[0]};
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("SaveFlow Exception");
            e.printStackTrace();
        }
    }

    // Show the page of the step reached
    final void next() {
        // Texts 110 to 116 are read once, on the first call.
        if (options == null) {
            options = new String[7];
            for (int i = 0; i < options.length; i++) {
                options[i] = GameCanvas.texts[110 + i];
            }
        }
        returnScreen = GameCanvas.screen;
        hint = options[progress[0]];
        GameCanvas.setScreen(55);
        GameCanvas.startMenuSlideIn();
    }

    /**
     * The page of screen 55 and its answer: the left soft key accepts, which passes step 0 freely
     * and asks the billing service for any other; the right soft key declines.
     */
    final void draw(Graphics graphics) {
        graphics.drawImage(GameCanvas.titleImage, 0, 0, 20);
        GameCanvas.drawMenuFrame();
        GameCanvas.drawBottomBar(GameCanvas.labelOk, GameCanvas.labelBack);
        if (GameCanvas.isPressed(65536)) {
            // Step 0 passes without billing. Any other step moves on only when buy answers true.
            if (progress[0] == 0 || Billing.buy(progress[0])) {
                progress[0]++;
                save();
                // Back where the flow was called; a retry reloads the stage
                GameCanvas.setScreen(returnScreen == 53 ? 9 : returnScreen);
                // Back in the preview, the helpers and shield are rebuilt with the restored
                // levels.
                if (returnScreen == 49) {
                    Actor.resetAll();
                }
            } else {
                // The answer page starts with its own text in a clear panel
                hint = options[6];
                GameCanvas.setScreen(56);
                GameCanvas.startMenuSlideIn();
            }
        } else if (GameCanvas.isPressed(131072)) {
            // Declining goes to screen 7 and leaves the step as it was.
            GameCanvas.setScreen(7);
        }
    }

    // The panel of screen 56
    static void drawPage(Graphics graphics) {
        GameCanvas.drawMenuFrame();
    }

    // Pages the text of screen 56
    static void tick() {
        // lineIndex stays within the wrapped lines.
        if (GameCanvas.isPressed(2) && GameCanvas.lineIndex < GameCanvas.wrappedLines.length - 1) {
            GameCanvas.lineIndex++;
        } else if (GameCanvas.isPressed(1) && GameCanvas.lineIndex > 0) {
            GameCanvas.lineIndex--;
        }
    }
}
