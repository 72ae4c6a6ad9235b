/*
 * Robolectric tests that run the game through GameHarness and check the park's life cycle. The
 * first run seeds the field from initial_field, and after the game closes, its saved field and
 * profile load back into newly built session and field objects. A visitor balloon whose pop time
 * is set pays gold and experience from smile table 1. A build transaction's log survives a failed
 * upload and is removed once a retried upload is acknowledged. Each test builds its own harness,
 * and close shuts it down afterwards.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The running game: the park's first run and reload, smiles, transactions. */
@RunWith(RobolectricTestRunner.class)
public class ParkLifeTest {
    private GameHarness game;

    @After
    public void close() {
        // The null check covers tests that close the harness themselves and then clear the field,
        // as the first-run test does.
        if (game != null) game.close();
    }

    @Test
    public void firstRunBuildsTheInitialFieldAndASavedParkReloads() throws Exception {
        game = new GameHarness();
        game.launch();
        ApplicationMain app = game.app();
        // Polls until the first run has placed items. The count is then checked exactly, so the
        // wait must not end while seeding is still in progress.
        game.waitUntil(() -> app.serverManager.getItemCount() > 0, 60);
        // The Meadow rows of initial_field: 16 roads, the candy stand, a tree, a bench, the mascot.
        assertEquals(20, app.serverManager.getItemCount());
        assertEquals(5001, app.serverManager.findItemAt(128, 124).getType().code);
        assertEquals(2001, app.serverManager.findItemAt(110, 126).getType().code);

        ParkSession session = app.gameDataManager;
        session.addGold(-123);
        session.addExperience(7);
        // This extra attraction is the 21st item, the one the reload must bring back at 138,112.
        app.serverManager.placeItem((Attraction) app.gameDataLoader.gameObjects.get(6001), 138, 112, 0, true, false);
        long gold = session.gold.getValue();
        int cash = session.getCash();
        // Closing the game writes field_data_01. Clearing game afterwards keeps close from
        // shutting the harness a second time.
        game.close();
        game = null;
        assertTrue(new File(app.getFilesDir(), "field_data_01").exists());

        // The next start reads the saved park and profile back.
        SharedPreferences prefs = app.getSharedPreferences("preference-profile", 0);
        prefs.edit().putLong("gold64", gold + 100000).commit();
        // The reload builds fresh objects in this order: game data before the profile, then the
        // viewport from the profile's fieldRect, and only then the field load.
        app.gameDataManager = new ParkSession(app);
        app.serverManager = new FieldManager(app);
        app.gameDataLoader.loadAll();
        app.gameDataManager.loadProfile();
        app.serverManager.setViewport(1, app.gameDataManager.fieldRect);
        assertTrue(app.serverManager.load(null));
        assertEquals(21, app.serverManager.getItemCount());
        assertEquals(6001, app.serverManager.findItemAt(138, 112).getType().code);
        // A raised plain gold value is capped by the profile's scrambled copy.
        assertEquals(gold, app.gameDataManager.gold.getValue());
        assertEquals(cash, app.gameDataManager.getCash());
        assertEquals(1, app.gameDataManager.playerLevel);
        assertEquals(7, app.gameDataManager.playerExp);
    }

    @Test
    public void aPoppedSmilePaysTheSmileTable() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ApplicationMain app = game.app();
        SmileInfo smile = app.gameDataLoader.getSmileInfo(1);
        RoadLink[] balloon = new RoadLink[1];
        game.waitUntil(() -> {
            game.draw();
            balloon[0] = findBalloon(app);
            return balloon[0] != null;
        }, 60);
        // The park never has more active balloons than the smile table's smileNumber allows.
        assertTrue(app.serverManager.countActiveLinks() <= smile.smileNumber);

        long gold = app.gameDataManager.gold.getValue();
        int exp = app.gameDataManager.playerExp;
        // What FieldEditScene's tap on the balloon does; the scene pays after the pop delay.
        balloon[0].timeOffset = System.currentTimeMillis();
        // Each poll draws a frame, which lets the scene run its pop delay and pay.
        game.waitUntil(() -> {
            game.draw();
            return app.gameDataManager.gold.getValue() != gold;
        }, 30);
        assertEquals(gold + smile.dropMoney, app.gameDataManager.gold.getValue());
        assertEquals(exp + smile.dropXp, app.gameDataManager.playerExp);
        assertEquals(smile.smileNumber - 1, app.serverManager.getRemainingSmiles());
        // Paying a smile pushes the next spawn time into the future.
        assertTrue(app.gameDataManager.smileSpawnTime > System.currentTimeMillis());
    }

    @Test
    public void transactionsUploadAndLeaveTheLogWhenAcknowledged() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ApplicationMain app = game.app();
        ParkSession session = app.gameDataManager;
        // The first run's build requests went up and were acknowledged.
        assertEquals(1, buildsOf(5001, 128));

        // A failed answer keeps the log for a retry; the acknowledged upload removes it.
        game.server.failNext(1);
        // The upload count is taken first so the wait below only accepts a new upload.
        int uploadsBefore = game.server.requestCount("upload=");
        game.activity.sendBuildRequest((Attraction) app.gameDataLoader.gameObjects.get(6001), 120, 140, 0, 0);
        // The send sets lastTransactionId, which names the tran_log_ file on disk.
        int id = app.lastTransactionId;
        assertEquals(1, session.getTransactionLogCount());
        assertTrue(new File(app.getFilesDir(), "tran_log_" + id).exists());
        game.waitUntil(() -> game.server.requestCount("upload=") > uploadsBefore, 30);
        // Another second passes without a retry, so the log must still be there.
        game.run(1000);
        assertEquals(1, session.getTransactionLogCount());
        // The network waits 15 s before it retries after such an answer.
        game.advanceClock(java.time.Duration.ofSeconds(20));
        game.waitUntil(() -> session.getTransactionLogCount() == 0, 60);
        assertFalse(new File(app.getFilesDir(), "tran_log_" + id).exists());
        // At least two new uploads: the failed one and the acknowledged retry.
        assertTrue(game.server.requestCount("upload=") >= uploadsBefore + 2);
        assertEquals(1, buildsOf(6001, 120));
    }

    /**
     * Counts the build requests for one object code at one x. The lock is held because the server
     * adds to its uploads list while the test reads it.
     */
    private int buildsOf(int code, int x) {
        int n = 0;
        synchronized (game.server.uploads) {
            for (JSONObject req : game.server.uploads) {
                if ("build".equals(req.optString("req")) && req.optInt("obj_code") == code && req.optInt("x") == x) n++;
            }
        }
        return n;
    }

    /** A started visitor balloon on one of the initial field's roads (row y 126), or null. */
    private static RoadLink findBalloon(ApplicationMain app) {
        // Checks the 16 columns x = 110, 112 … 140 on row 126. A link counts as a started balloon
        // when nextTick is positive and columnIndex is not negative.
        for (int x = 110; x < 142; x += 2) {
            PlacedItem road = app.serverManager.findItemAt(x, 126);
            ObjectList links = road == null ? null : road.getQueueState();
            for (int i = 0; links != null && i < links.getCount(); i++) {
                Object o = links.getItem(i);
                if (o instanceof RoadLink && ((RoadLink) o).nextTick > 0L && ((RoadLink) o).columnIndex >= 0) return (RoadLink) o;
            }
        }
        return null;
    }
}
