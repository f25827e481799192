import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

// Ends the MIDlet, so it runs after every other test class
@Order(Integer.MAX_VALUE)
class ExitTest {

    @Test
    void exitEndsTheMidlet() throws Throwable {
        Game.inside(ExitTest.class, "exit");
    }

    static void exit() {
        // Main menu entry 5 with key -5 requests the exit.
        Game.setScreen(7);
        Game.choose(5);
        Game.press(-5);
        Game.expect(GameCanvas.exitRequested, "exit requested");
        // A few frames let the pump end the MIDlet.
        Game.frames(3);
        Game.expect(MIDletBridge.getCurrentMIDlet() != RA.midlet, "MIDlet ended");
    }
}
