package com.ralvevo.themepark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class F1DebugTest {
    @Test
    public void debug() throws Exception {
        ShadowLog.stream = System.out;
        GameHarness game = new GameHarness();
        try {
            game.launch();
            for (int i = 0; i < 20; i++) {
                for (int k = 0; k < 20; k++) { game.run(50); game.draw(); }
                System.out.println("F1DBG t=" + i + " scene=" + game.currentScene() + " idx=" + game.activity.uiManager.getCurrentIndex()
                        + " lobby=" + game.activity.lobby + " main=" + game.activity.uiManager.hasScene(GameScene.SLOT_MAIN));
            }
        } finally {
            game.close();
        }
    }
}
