import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FrontEndTest {

    @Test
    void startReachesTheMainMenu() throws Throwable {
        Game.inside(FrontEndTest.class, "start");
    }

    static void start() {
        assertEquals(7, GameCanvas.screen);
        assertEquals(117, GameCanvas.texts.length);
    }
}
