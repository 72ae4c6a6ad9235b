/*
 * Loads the game tables through the application's GameDataLoader and checks the records it builds.
 * The first test switches the static `ResourceIds.IS_DEFAULT_TYPE` flag to false and checks
 * themes, objects and their operating slots, art names and decoding, road pieces, levels, smiles,
 * expands and shop products. The other two tests put expansion files in place before `loadAll`: an
 * empty one is deleted with a stray file and nothing loads, and one found in the Download folder
 * is moved back into the OBB directory and serves art. `@After` restores the flag, because it is
 * static.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game tables in res/raw load into GameDataLoader's records. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Each test reaches the loader, the field manager and bitmap decoding through this one
     * application instance.
     */
    private final ApplicationMain app = (ApplicationMain) RuntimeEnvironment.getApplication();

    @After
    public void restoreFlavour() {
        // The flag is static and shared by other test classes in the same process, so it is put
        // back after each test.
        ResourceIds.IS_DEFAULT_TYPE = true;
    }

    @Test
    public void tablesLoadIntoTheLoadersRecords() {
        ResourceIds.IS_DEFAULT_TYPE = false;
        GameDataLoader loader = app.gameDataLoader;
        loader.loadAll();

        assertEquals(4, loader.themesByNumber.size());
        // `assertSame` shows that the name map and the number map hold the same record object.
        assertSame(loader.themesByName.get("Beach"), loader.themesByNumber.get(2));
        assertEquals(1001, ((ListEntry) loader.themesByNumber.get(1)).groundTile);
        assertEquals(1.5f, loader.touristSettings.progress, 1e-4f);
        assertEquals(10, loader.touristSettings.phase);

        Attraction carousel = (Attraction) loader.gameObjects.get(4001);
        assertEquals(100200, carousel.category);
        assertEquals(3, carousel.buildTime);
        assertEquals(2, carousel.doorOutX);
        // `isBitSet` tests single bit positions of `themeMask`: bit 1 is set and bit 2 is clear.
        assertTrue(ParkUtils.isBitSet(carousel.themeMask, 1));
        assertFalse(ParkUtils.isBitSet(carousel.themeMask, 2));
        // A decoration never has doors: the loader reads them for rides and stores only.
        assertEquals(-1, ((Attraction) loader.gameObjects.get(6001)).doorInX);
        // Two slots in order; the row for the ride missing from this build (4003) is skipped.
        assertEquals(2, carousel.operatingSlots.size());
        ItemPart slot = (ItemPart) carousel.operatingSlots.get(0);
        assertEquals(30, slot.operatingTime);
        assertEquals(10, slot.costGold);
        assertNull(loader.gameObjects.get(4003));

        // Object art named in the table resolves to the .isb placeholders and decodes.
        assertEquals("img_playtile_ride/play_tile_ride_carousel.isb", loader.resourceNameById(carousel.imageFrontId));
        Bitmap image = app.createBitmapFromResource(carousel.imageFrontId, 320, 1f);
        assertNotNull(image);
        // `>>> 24` takes the alpha byte of the ARGB pixel; 0xff means fully opaque.
        assertEquals(0xff, image.getPixel(1, 1) >>> 24);

        // Roads: the menu shows the first piece of the family with an icon; its size links neighbours.
        Attraction road = (Attraction) loader.gameObjects.get(2001);
        assertEquals(2001, loader.getFirstPurchasableCode(road));
        assertEquals(2, app.serverManager.adjacency);
        // A road with no neighbour is the crossing; a reload serves the reloaded pieces.
        loader.loadAll();
        // Compared with `assertSame` against the map after the second load, so the piece returned
        // is the reloaded one.
        assertSame(loader.gameObjects.get(2011), loader.findRoadTileAround(app.serverManager, road, null, 120, 120));

        // Levels, smiles, expands (the expand of the theme missing from this build is skipped), shop.
        LevelInfo two = loader.getLevelInfo(2);
        assertEquals(60, two.demandExp);
        assertEquals(6001, two.bonusItem1Code);
        assertEquals(2, two.bonusItem1Num);
        // Level 6 has no row, so the lookup gives null.
        assertNull(loader.getLevelInfo(6));
        assertEquals(3, loader.getSmileInfo(1).smileNumber);
        assertEquals(4, loader.fieldExpands.size());
        Rect rect = new Rect();
        // The given Rect is filled in place; the call returns false for a theme and step with no
        // expand.
        assertTrue(loader.getExpandRect(1, 2, rect));
        assertEquals(new Rect(102, 102, 150, 150), rect);
        assertFalse(loader.getExpandRect(3, 1, rect));
        assertEquals(2, loader.findExpandByCode(9004).expandLevel);
        assertEquals(4, loader.cashProducts.size());
        assertEquals("tstore", ((ItemData) loader.cashProducts.get(3)).market);
    }

    @Test
    public void emptyExpansionFileIsDeletedAndNothingLoads() throws Exception {
        File dir = new File(app.getExternalObbDir());
        dir.mkdirs();
        File stray = new File(dir, "main.1.other.obb");
        // A zero-length file under another OBB name, which the load is expected to delete as well.
        new FileOutputStream(stray).close();
        File obb = new File(dir, GameHarness.OBB);
        // Closing a ZipOutputStream with no entries writes a valid but empty zip.
        new ZipOutputStream(new FileOutputStream(obb)).close();

        app.gameDataLoader.loadAll();

        assertFalse(stray.exists());
        assertFalse(obb.exists());
        assertNull(app.apkZip);
        assertTrue(app.gameDataLoader.gameObjects.isEmpty());
    }

    @Test
    public void expansionFileFromTheDownloadFolderIsMovedAndServesTheArt() throws Exception {
        // `putObb` writes the expansion file into the OBB directory; it is then renamed into
        // Download, so the load has to find it there.
        GameHarness harness = new GameHarness();
        harness.putObb();
        File obb = new File(app.getExternalObbDir(), GameHarness.OBB);
        File download = new File(android.os.Environment.getExternalStorageDirectory(), "Download/" + GameHarness.OBB);
        download.getParentFile().mkdirs();
        assertTrue(obb.renameTo(download));

        app.gameDataLoader.loadAll();

        // After loading, the file is back in the OBB directory.
        assertTrue(obb.exists());
        Attraction tree = (Attraction) app.gameDataLoader.gameObjects.get(6001);
        assertEquals("img_buildicon/ui_buildicon_pinetree.isb", app.gameDataLoader.resourceNameById(tree.iconId));
        assertNotNull(app.createBitmapFromResource(tree.imageFrontId, 320, 1f));
    }
}
