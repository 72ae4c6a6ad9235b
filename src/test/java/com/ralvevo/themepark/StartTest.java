package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start, saving, crash reports, notifications and the network's retry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /** Logo and menu, data and park loaded, a new player created and logged in, actions allowed. */
    @Test
    public void startReachesTheParkOnline() throws Exception {
        game.startPark();
        assertEquals("FieldEditScene", game.currentScene());
        assertNull(game.activity.mainMenu);
        assertTrue(game.app().serverManager.getItemCount() > 0);
        assertNotNull(game.server.playerBySid(game.app().memberSid));
        assertTrue(game.activity.checkActionAllowed());
    }

    /** The park is saved while playing and on stop, its transactions reach the server, and a restart loads it. */
    @Test
    public void parkIsSavedUploadedAndReloaded() throws Exception {
        game.skipTutorial();
        game.startPark();
        ApplicationMain app = game.app();
        int items = app.serverManager.getItemCount();
        GameServer.Player me = game.server.playerBySid(app.memberSid);
        assertEquals(items, me.field(1).size());

        File saved = new File(app.getFilesDir(), app.gameDataManager.getFieldDataKey());
        game.waitUntil(saved::exists, 10);

        Attraction fountain = (Attraction) app.gameDataLoader.gameObjects.get(6004);
        assertNotNull(app.serverManager.placeItem(fountain, 10, 10, 0, true, true));
        game.close();

        game.startPark();
        assertEquals(items + 1, app.serverManager.getItemCount());
        assertEquals(6004, app.serverManager.findItemAt(10, 10).getType().code);
        // Both logins were accepted, and no request URL holds the password: it goes in the login's body.
        assertFalse(game.server.requests.stream().anyMatch(r -> r.split(" ")[0].contains("member_pwd")));
    }

    /** An uncaught exception is written to crash_report, which the next login sends and deletes. */
    @Test
    public void crashReportIsSentAfterLogin() throws Exception {
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crasher.start();
        crasher.join();
        File report = new File(game.app().getFilesDir(), "crash_report");
        assertTrue(report.exists());

        game.startPark();
        game.waitUntil(() -> !game.server.reports.isEmpty(), 10);
        assertTrue(game.server.reports.get(0).contains("crash for the report"));
        assertFalse(report.exists());
    }

    /** Stopping schedules the soonest timer's notification; the alarm's receiver posts it. */
    @Test
    public void notificationIsScheduledOnStopAndShown() throws Exception {
        game.skipTutorial();
        game.startPark();
        ApplicationMain app = game.app();
        app.serverManager.findItemByType(5001).startConstruct(0L, 2 * 3600);
        game.close();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        game.idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(52452);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.app_name), shown.tickerText);
    }

    /** db_connect_failed keeps the request and retries it after 15 s; a dropped connection after 30 s. */
    @Test
    public void failedRequestsAreKeptAndRetried() throws Exception {
        game.skipTutorial();
        game.startPark();
        NetworkClient network = game.activity.getNetworkThread();
        int before = game.server.requestCount("req=friend_list");

        game.server.failNext("req=friend_list", 1);
        network.requestFriendList();
        game.waitUntil(() -> game.server.requestCount("req=friend_list") == before + 1, 10);
        game.run(500);
        assertEquals(before + 1, game.server.requestCount("req=friend_list"));
        game.advanceClock(Duration.ofSeconds(16));
        game.waitUntil(() -> game.server.requestCount("req=friend_list") == before + 2, 10);

        game.server.setDown(true);
        network.requestFriendList();
        game.waitUntil(() -> game.server.requestCount("req=friend_list") > before + 2, 10);
        game.run(1000);
        int dropped = game.server.requestCount("req=friend_list");
        game.server.setDown(false);
        game.advanceClock(Duration.ofSeconds(16));
        game.run(500);
        assertEquals(dropped, game.server.requestCount("req=friend_list"));
        game.advanceClock(Duration.ofSeconds(16));
        game.waitUntil(() -> game.server.requestCount("req=friend_list") == dropped + 1, 10);
    }
}
