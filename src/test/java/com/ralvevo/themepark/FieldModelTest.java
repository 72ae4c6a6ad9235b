/*
 * Exercises the park model through three objects on the application: the catalog loader, the
 * player session (`gameDataManager`) and the field (`serverManager`). setUp loads the catalog with
 * the non-default flavour, then the profile, and only then sets the field viewport from the
 * session's theme and field rect. Tests place, move, rotate and remove items, pay for and collect
 * from a ride, spawn visitors on roads, and level up. The last test saves, empties the save file
 * and reloads through a new FieldManager. The `items` helper lists placed items through
 * `fillRenderList`, leaving out category 100100.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The park model: placing, moving, rotating and removing items on the field,
 * operating them at the catalog's prices, visitors on the roads and levelling up.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldModelTest {
    private final ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();
    private GameDataLoader catalog;
    private ParkSession session;
    private FieldManager field;

    @Before
    public void newPlayerOnAnEmptyMeadow() {
        // Reset by the `@After` method, because the flag is static.
        ResourceIds.IS_DEFAULT_TYPE = false;
        catalog = app.gameDataLoader;
        session = app.gameDataManager;
        field = app.serverManager;
        catalog.loadAll();
        session.loadProfile();
        // Must follow `loadProfile`, which sets the theme number and field rect read here.
        field.setViewport(session.currentThemeNumber, session.fieldRect);
    }

    @After
    public void restoreFlavour() {
        ResourceIds.IS_DEFAULT_TYPE = true;
    }

    private Attraction type(int code) {
        return (Attraction) catalog.gameObjects.get(code);
    }

    @Test
    public void placeMoveRotateAndRemove() {
        assertEquals(1, session.playerLevel);
        // A new profile starts at level 1 with the field from 108 to 144 on both axes.
        assertEquals(new android.graphics.Rect(108, 108, 144, 144), session.fieldRect);

        // Road pieces two tiles apart on x (118 and 120) count as neighbours, matching the
        // loader's adjacency of 2.
        PlacedItem west = field.placeItem(type(2001), 118, 118, 0, true, false);
        PlacedItem east = field.placeItem(type(2001), 120, 118, 0, true, false);
        // Adjacent roads link both ways; a road one step below the east piece would end there,
        // so it takes the north-south piece, and the east piece becomes the south-west corner.
        assertSame(east, west.getNeighbour(0));
        // The two links use opposite indices: 0 from west to east, 2 from east to west.
        assertSame(west, east.getNeighbour(2));
        assertEquals(2002, catalog.findRoadTileAround(field, type(2001), null, 120, 120).code);
        PlacedItem south = field.placeItem(type(2002), 120, 120, 0, true, false);
        assertEquals(2004, catalog.findRoadTileAround(field, type(2001), east, 120, 118).code);

        // Occupied and outside tiles are blocked, free ones are not.
        assertTrue(field.isAreaBlocked(null, 119, 119, 119, 119));
        // The area runs from 142 to 144, reaching the field edge at 144, so it is blocked.
        assertTrue(field.isAreaBlocked(null, 142, 108, 144, 109));
        assertFalse(field.isAreaBlocked(null, 128, 128, 131, 131));
        // Passing `west` leaves its own tiles out of the check, so it may stay where it is.
        assertFalse(field.isAreaBlocked(west, 118, 118, 119, 119));

        // Moving unlinks the old neighbours and frees the old tiles.
        field.moveItem(south, 128, 128, null);
        assertNull(east.getNeighbour(1));
        assertNull(field.findItemAt(120, 120));
        // (129, 129) lies inside the footprint of the piece moved to (128, 128).
        assertSame(south, field.findItemContaining(129, 129));

        // A ride's door turns with it: the exit tile (2, 3) faces the other way after a turn.
        PlacedItem ride = field.placeItem(type(4001), 110, 108, 0, true, false);
        assertEquals(2, ride.getSideIndex(false, true, true, false));
        // `setDirection(-1)` returns 1, and the same side query then gives 3 instead of 2.
        assertEquals(1, ride.setDirection(-1));
        assertEquals(3, ride.getSideIndex(false, true, true, false));
        // A freshly placed ride is still under construction, so its end time is in the future.
        assertTrue(ride.getConstructEnd() > System.currentTimeMillis());

        field.removeItem(west);
        assertNull(field.findItemAt(118, 118));
        assertNull(east.getNeighbour(2));
        // East, south and the ride remain; category 100100 items are not counted.
        assertEquals(3, countItems());
    }

    @Test
    public void operatingChargesAndPaysByTheCatalog() {
        PlacedItem ride = field.placeItem(type(4001), 110, 108, 0, true, true);
        ItemPart slot = (ItemPart) type(4001).operatingSlots.get(0);
        long gold = session.gold.getValue();
        int tourists = session.touristActive;

        // A null return means the payment went through; a refusal returns non-null, as at the end
        // of this test.
        assertNull(field.payForVisitor(ride, 0, slot.costGold, 0f, 0f));
        assertEquals(gold - slot.costGold, session.gold.getValue());
        assertEquals(tourists - slot.costTourist, session.touristActive);
        assertTrue(ride.getCollectEnd() > System.currentTimeMillis());

        // Nothing is paid out before the collect timer ends; then the slot's income is.
        field.collectProduction(ride, 0f, 0f);
        assertEquals(gold - slot.costGold, session.gold.getValue());
        // A 1 ms timer is already over, so the next collect pays the slot's income.
        ride.startCollect(1L, 0);
        field.collectProduction(ride, 0f, 0f);
        assertEquals(gold - slot.costGold + slot.incomeGold, session.gold.getValue());
        // Tourists gained are capped at the session's maximum.
        assertEquals(Math.min(tourists - slot.costTourist + slot.incomeTourist, session.getMaxTourists()), session.touristActive);
        // Experience was 0 before, so it now equals the slot's income.
        assertEquals(slot.incomeXp, session.playerExp);

        // A repair costs the catalog's fix price; without the gold an operation is refused.
        long before = session.gold.getValue();
        field.skipWait(ride);
        assertEquals(before - type(4001).durableFixCost, session.gold.getValue());
        // Gold stops at 0 rather than going negative.
        session.addGold(-1000000);
        assertEquals(0, session.gold.getValue());
        assertNotNull(field.payForVisitor(ride, 0, slot.costGold, 0f, 0f));
        assertEquals(0, session.gold.getValue());
    }

    @Test
    public void visitorsWalkTheRoadsUpToTheirLimit() {
        // Four roads at x 110, 112, 114 and 116, all on row 126.
        for (int x = 110; x < 118; x += 2) field.placeItem(type(2001), x, 126, 0, true, false);
        // 200 spawns are far more than the limit, so the count shows the cap.
        for (int i = 0; i < 200; i++) field.spawnRoadLink();
        int walking = 0;
        RoadLink visitor = null;
        for (PlacedItem road : items()) {
            walking += road.getServedCount();
            if (road.getServedCount() > 0) visitor = (RoadLink) road.getQueueState().getItem(0);
        }
        // tourist_street_generation_percent 150: four roads hold six visitors, of the visitor kinds.
        assertEquals(6, walking);
        assertEquals(100700, visitor.getItem().category);
    }

    @Test
    public void levellingUpPaysTheLevelsBonuses() {
        LevelInfo first = catalog.getLevelInfo(1);
        LevelInfo second = catalog.getLevelInfo(2);
        // A new profile has already received the level 1 bonuses.
        assertEquals(first.bonusGold, session.gold.getValue());
        assertEquals(first.bonusCash, session.getCash());

        assertFalse(session.addExperience(first.demandExp - 1));
        // After demandExp - 1 points, 6 more make demandExp + 5, so the level rises to 2 and 5
        // points carry over.
        assertTrue(session.addExperience(6));
        assertEquals(2, session.playerLevel);
        assertEquals(5, session.playerExp);
        assertEquals(first.bonusGold + second.bonusGold, session.gold.getValue());
        assertEquals(first.bonusCash + second.bonusCash, session.getCash());
        assertEquals(second.touristNumber, session.fieldTouristBase);
        InventoryItem bonus = (InventoryItem) session.getInventory().getFirst();
        assertEquals(second.bonusItem1Code, bonus.code);
        assertEquals(second.bonusItem1Num, bonus.count);
    }

    @Test
    public void anEmptySaveFallsBackToItsBackup() throws Exception {
        field.placeItem(type(6001), 120, 120, 0, true, false);
        field.markReady();
        field.save(true);
        java.io.File save = new java.io.File(app.getFilesDir(), session.getFieldDataKey());
        // Truncates the save to zero bytes, so loading has to use the backup.
        new java.io.FileOutputStream(save).close();

        // A new FieldManager, so the check reads the field from storage and not from memory.
        app.serverManager = new FieldManager(app);
        catalog.loadAll();
        app.serverManager.setViewport(1, session.fieldRect);
        assertTrue(app.serverManager.load(null));
        assertEquals(6001, app.serverManager.findItemAt(120, 120).getType().code);
        // Loading the own park clears a friend visit and refills the smile quota of the level.
        assertEquals(0, session.visitedPlayerId);
        assertEquals(catalog.getSmileInfo(1).smileNumber, app.serverManager.getRemainingSmiles());
    }

    private LinkedList<PlacedItem> items() {
        LinkedList<PlacedItem> list = new LinkedList<>();
        ObjectHolder holder = new ObjectHolder();
        // `fillRenderList` fills the LinkedList set here.
        holder.value = new LinkedList();
        field.fillRenderList(holder);
        for (Object o : (LinkedList) holder.value) {
            PlacedItem item = (PlacedItem) o;
            if (item.getType().category != 100100) list.add(item);
        }
        return list;
    }

    private int countItems() {
        return items().size();
    }
}
