package com.ralvevo.themepark;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (mvn -q test -Dtest=Start): runs the game as its host would, from the logo to
 * the park, writes the frame it draws to target/start.png and prints the current scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.startPark();
            game.run(1000);
            Bitmap frame = game.draw();
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Current scene: " + game.currentScene() + " (slot " + game.activity.uiManager.getCurrentIndex()
                    + "), online: " + game.started() + ", frame: " + png.getAbsolutePath());
        } finally {
            game.close();
        }
    }
}
