/*
 * Builds, lays out and draws a horizontally scrolling build menu, and turns taps on its cells into
 * alerts, confirm dialogs, store purchases or placement messages. Each tab is a PanelRow created
 * by addTab and filled with ItemCell entries through addItem: onAttach adds cash products and
 * placeable objects, and refreshOwnedItems adds owned inventory. onDraw lays out a tab's cells
 * lazily into panel.slots, so any step that nulls slots forces a fresh layout on the next frame,
 * and onTouch hit-tests only those laid-out slots. setCallbacks must run before a tap is released
 * or a cell is drawn, because the menu and dialog callbacks are used without null checks. Missing
 * icons are queued by drawItem and loaded by onUpdate, which spaces the loads 100 apart on the
 * value it receives.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

final class BuildScene extends DragScrollScene {
    /**
     * Reset to false just before the tutorial message in onTouch; if markHandled runs during that
     * send, the tap is consumed and the item is not built.
     */
    private boolean handled = false;
    /**
     * Read by purchase, which refuses a "tstore" product while this is false.
     */
    private boolean tstoreInstalled = false;
    /**
     * Supplies overlay bitmaps through getBitmap and closes the menu after an item is placed.
     */
    private BuildMenuScreen modeCallback = null;
    /**
     * Shows every alert and confirm dialog raised by onTouch.
     */
    private ParkGame dialog = null;
    /**
     * Texts loaded once in the constructor; onTouch fills the [money], [cash], [gold] and [level]
     * placeholders before showing them.
     */
    private String msgNeedGold = null;
    private String msgNeedCash = null;
    private String msgNeedLevel = null;
    private String msgNeedTourist = null;
    private String msgNeedItem = null;
    private String msgConfirmCash = null;
    private String msgConfirmGold = null;
    private String msgBuy = null;
    private String msgGiftSend = null;
    private String msgGaruPurchase = null;
    private String tstoreWon = null;
    /**
     * Bit index tested against each object's themeMask when a tab is laid out; change it only
     * through setFilter so the layouts are reset.
     */
    private int filter = 0;
    /**
     * Key into tabs of the tab being drawn and touched; refreshTab also treats 0 as this value.
     */
    private int currentTab = 0;
    /**
     * Null until the first onAttach; once set, the cash tab is never filled again.
     */
    private String storeName = null;
    /**
     * The cell under the finger from ACTION_DOWN until a drag or the release clears it.
     */
    private ItemCell pressedItem = null;
    /**
     * Last vertical offset reported by onDraw, so a report is sent only when it changes.
     */
    private float lastScrollY = 0.0F;
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    /**
     * tabGap and tabWidth are scaled in onAttach and are 0 until then; they space and size the
     * cells along x.
     */
    private float tabGap = 0.0F;
    private float tabWidth = 0.0F;
    /**
     * Next value at which onUpdate recycles bitmaps; starting at 0 makes the first update do it.
     */
    private long nextPreloadTime = 0L;
    /**
     * Shared throttle for both pending loads; 0 lets the first load go at once.
     */
    private long nextImageLoadTime = 0;
    private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * Icon frame of the cell being drawn, kept so the locked overlay covers the same area.
     */
    private RectF cellBounds = new RectF();
    /**
     * Scratch rectangle reused by every draw step and by drawPriceText, so no step may rely on its
     * earlier contents.
     */
    private RectF scratchRect = new RectF();
    /**
     * Maps an Integer tab key to its PanelRow; entries exist only for keys given to addTab.
     */
    private HashMap tabs = null;
    private Sprite levelLockSprite = null;
    private Bitmap cashIcon = null;
    private Bitmap goldIcon = null;
    private Bitmap garuIcon = null;
    private Bitmap touristMinusLabel = null;
    private Bitmap timeLabel = null;
    private Bitmap garuLabel = null;
    private Bitmap goldSaleLabel = null;
    private Bitmap goldLabel = null;
    private Bitmap xpLabel = null;
    private Bitmap touristPlusLabel = null;
    private Bitmap newBackground = null;
    /**
     * pendingItemImage and pendingProductImage each hold at most one icon to load, set by drawItem
     * and cleared by the next onUpdate.
     */
    private Attraction pendingItemImage = null;
    private ItemData pendingProductImage = null;

    /**
     * Loads the dialog texts and turns on antialiasing for both paints; bitmaps and cells are
     * created later in onAttach.
     */
    public BuildScene(ApplicationMain application, ActivityMain activityMain) {
        super(application, activityMain);
        Resources resources = this.app.getResources();
        this.msgNeedGold = resources.getString(R.string.dialog_alert_gold);
        this.msgNeedCash = resources.getString(R.string.dialog_cash_need);
        this.msgNeedLevel = resources.getString(R.string.dialog_alert_level);
        this.msgNeedTourist = resources.getString(R.string.dialog_alert_tourist_need);
        this.msgNeedItem = resources.getString(R.string.dialog_alert_item_need);
        this.msgConfirmCash = resources.getString(R.string.dialog_alert_cash_buy_confirm);
        this.msgConfirmGold = resources.getString(R.string.dialog_alert_gold_buy_confirm);
        this.msgBuy = resources.getString(R.string.dialog_alert_buy);
        this.msgGiftSend = resources.getString(R.string.build_gift_send);
        this.msgGaruPurchase = resources.getString(R.string.build_garu_purchase);
        this.tstoreWon = resources.getString(R.string.tstore_won);
        this.fillPaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.tabs = new HashMap();
        // Scrolling is enabled on the first axis only, while onDraw places cells side by side
        // along x.
        setAxisEnabled(true, false);
    }

    public final void setCallbacks(BuildMenuScreen mScreen, ParkGame screen) {
        modeCallback = mScreen;
        dialog = screen;
    }

    public final void markHandled() {
        handled = true;
    }

    /**
     * Returns the owned-tab key of the first token in menuLocation that toTabIndex maps to a
     * nonzero key, or 0 when none does or menuLocation is null.
     */
    public static int getBuildTypeId(Attraction obj) {
        int[] types = parseItemTypes(obj.menuLocation);
        if (types != null) {
            for (int tabIn : types) {
                int tab = toTabIndex(tabIn);
                if (tab != 0)
                    return tab;
            }
        }
        return 0;
    }

    /**
     * Only a real change does work: every tab's slots is nulled so each one is laid out again
     * under the new filter when next drawn.
     */
    public final void setFilter(int filterPage) {
        if (filter != filterPage) {
            filter = filterPage;
            for (Integer tabKey : (Set<Integer>) tabs.keySet()) {
                PanelRow panel = (PanelRow) tabs.get(tabKey);
                panel.slots = null;
            }
        }
    }

    /**
     * Refreshes before currentTab changes, so refreshTab(0) here refreshes the tab being left.
     * panel.offsetY holds the content width from the last layout and offsetX the scroll saved
     * while drawing, so the tab opens where it was left.
     */
    public final void selectTab(int i) {
        refreshTab(i);

        PanelRow panel = (PanelRow) tabs.get(i);
        if (panel != null) {
            offset.x = panel.offsetX;
            this.setBounds(0.0F, 0.0F, Math.max(panel.offsetY, this.screenWidth), this.screenHeight);
        }
        currentTab = i;
    }

    /**
     * A value of 0 means the current tab. Only the expand tab (TAB_EXPAND) has work to do.
     */
    public final void refreshTab(int i) {
        if (i == 0) {
            i = currentTab;
        }
        if (i == ResourceIds.TAB_EXPAND) {
            PanelRow panel = (PanelRow) tabs.get(i);
            if (panel != null) {
                // Set when any cell newly reaches the unlocked state, which calls for a new
                // layout.
                boolean b = false;
                int expandItem = app.gameDataManager.getThemeExpandLevel();
                synchronized (panel.items) {
                    for (int j = 0; j < panel.items.size(); j++) {
                        ItemCell buildItemCell = (ItemCell) panel.items.get(j);
                        Attraction o = buildItemCell.objectDef;
                        // Only category 100800 cells in a MODE_BUILD panel are checked; the lock
                        // state of all other cells is left as it is.
                        if (o != null && panel.state == BuildMenuScreen.MODE_BUILD && o.category == 100800) {
                            HitArea hitArea = app.gameDataLoader.findExpandByCode(o.code);
                            // Cells whose expansion does not apply to the current theme keep their
                            // state.
                            if (hitArea != null && ParkUtils.isBitSet(hitArea.themeMask, app.gameDataManager.currentThemeNumber)) {
                                buildItemCell.locked = false;
                                // Worked example with a current expand level of 2: an expandLevel
                                // of 4 locks the cell (3 < 4), 3 leaves it buyable, and 2 marks it
                                // unlocked.
                                if (expandItem + 1 < hitArea.expandLevel) {
                                    buildItemCell.locked = true;
                                } else if (!buildItemCell.unlocked && expandItem >= hitArea.expandLevel) {
                                    buildItemCell.unlocked = true;
                                    b = true;
                                }
                            }
                        }
                    }
                    // Newly unlocked cells are left out by onDraw, so the layout must be rebuilt
                    // to drop them.
                    if (b) {
                        panel.slots = null;
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the inventory is flagged as loaded, and clears the flag at the end, so
     * each load fills the tabs once. Every MODE_EXPAND panel is rebuilt from the whole inventory
     * and keeps only the entries whose row equals its key; panel.items is locked before the
     * inventory list.
     */
    public final void refreshOwnedItems() {
        if (app.gameDataManager.isInventoryLoaded()) {
            for (Integer tabKey : (Set<Integer>) tabs.keySet()) {
                PanelRow panel = (PanelRow) tabs.get(tabKey);
                if (panel.state == BuildMenuScreen.MODE_EXPAND) {
                    synchronized (panel.items) {
                        panel.items.clear();
                        LinkedList list = this.app.gameDataManager.getInventory();
                        synchronized (list) {
                            Iterator iter = list.iterator();
                            while (iter.hasNext()) {
                                InventoryItem e = (InventoryItem) iter.next();
                                Attraction p = e.objectDef;
                                if (p != null) {
                                    // row is cached on the inventory entry, so the type list is
                                    // parsed only while it is still 0.
                                    if (e.row == 0) {
                                        int[] types = parseItemTypes(p.menuLocation);
                                        if (types != null) {
                                            for (int type : types) {
                                                // The first type that has a tab decides the row. A
                                                // row left at 0 is worked out again on the next
                                                // refresh.
                                                e.row = toTabIndex(type);
                                                if (e.row != 0) {
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Because row equals this panel's key, addItem finds the same
                                    // panel and does not return null here.
                                    if (e.row == (int) tabKey) {
                                        ItemCell buildItemCell = addItem(p, p.code, e.row);
                                        buildItemCell.label = p.name;
                                        // Owned cells always show the gold icon with a price of
                                        // "0" and the held count.
                                        buildItemCell.cashPrice = false;
                                        buildItemCell.goldPrice = true;
                                        buildItemCell.garuPrice = false;
                                        buildItemCell.priceText = "0";
                                        buildItemCell.countText = e.count + "";
                                    }
                                }
                            }
                        }
                        // Set even when nothing matched, so an emptied tab is laid out again.
                        panel.slots = null;
                    }
                }
            }
            this.app.gameDataManager.clearInventoryLoaded();
        }
    }

    /**
     * Maps a build tab type to its owned tab key; any other value, including TAB_CASH and
     * TAB_EXPAND, gives 0.
     */
    private static int toTabIndex(int type) {
        int result = 0;
        if (type == ResourceIds.TAB_CANDY) {
            result = ResourceIds.TAB_OWNED_CANDY;
        } else if (type == ResourceIds.TAB_RIDE) {
            result = ResourceIds.TAB_OWNED_RIDE;
        } else if (type == ResourceIds.TAB_MASCOT) {
            result = ResourceIds.TAB_OWNED_MASCOT;
        } else if (type == ResourceIds.TAB_STORE) {
            result = ResourceIds.TAB_OWNED_STORE;
        } else if (type == ResourceIds.TAB_ROAD) {
            result = ResourceIds.TAB_OWNED_ROAD;
        } else if (type == ResourceIds.TAB_TREE) {
            result = ResourceIds.TAB_OWNED_TREE;
        } else if (type == ResourceIds.TAB_OBJECT) {
            result = ResourceIds.TAB_OWNED_OBJECT;
        } else if (type == ResourceIds.TAB_ALPHABET) {
            result = ResourceIds.TAB_OWNED_ALPHABET;
        }
        return result;
    }

    /**
     * Loads the menu bitmaps, fills the cash tab once, and then appends one cell for each positive
     * tab type of every game object, in ascending id order.
     */
    @Override
    protected final void onAttach() {
        tstoreInstalled = TStoreManager.isTStoreInstalled(this.activity);
        tabGap = 3.0F * scale;
        tabWidth = 177.0F * scale;
        levelLockSprite = new Sprite(loadBitmap(R.drawable.ui_buildmenu_levellock));
        cashIcon = loadBitmap(R.drawable.ui_buildmenu_icon_cash);
        goldIcon = loadBitmap(R.drawable.ui_buildmenu_icon_gold);
        garuIcon = loadBitmap(R.drawable.ui_buildmenu_icon_garu);
        touristMinusLabel = loadBitmap(R.drawable.ui_buildmenu_label_touristminus);
        timeLabel = loadBitmap(R.drawable.ui_buildmenu_label_time);
        garuLabel = loadBitmap(R.drawable.ui_buildmenu_label_garu);
        goldSaleLabel = loadBitmap(R.drawable.ui_buildmenu_label_goldsale);
        goldLabel = loadBitmap(R.drawable.ui_buildmenu_label_gold);
        xpLabel = loadBitmap(R.drawable.ui_buildmenu_label_xp);
        touristPlusLabel = loadBitmap(R.drawable.ui_buildmenu_label_touristplus);
        newBackground = loadBitmap(R.drawable.ui_build_icon_newbg);

        // The cash tab is filled only once, with the products of this build's store.
        if (storeName == null) {
            // TYPE_TSTORE and TYPE_LGU pick their own stores. Any other build type falls back to
            // google.
            if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_TSTORE) {
                storeName = "tstore";
            } else if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_LGU) {
                storeName = "lg";
            } else {
                storeName = "google";
            }

            // TAB_CASH must be added with addTab before the first onAttach, because storeName is
            // already set when the panel is missing and the fill is not tried again.
            PanelRow panel = (PanelRow) tabs.get(ResourceIds.TAB_CASH);
            if (panel != null) {
                synchronized (panel.items) {
                    panel.items.clear();
                }

                // Product ids are sorted so the cash cells appear in ascending id order.
                ArrayList idList = new ArrayList(app.gameDataLoader.cashProducts.keySet());
                Collections.sort(idList);

                for (Integer id : (ArrayList<Integer>) idList) {
                    ItemData itemData = (ItemData) app.gameDataLoader.cashProducts.get(id);
                    if (itemData != null) {
                        // Products from other markets are skipped, so at most one of the three
                        // price formats below applies in a given build.
                        if (itemData.market.compareToIgnoreCase(storeName) != 0) {
                            continue;
                        }

                        ItemCell buildItemCell = addItem(null, id, ResourceIds.TAB_CASH);
                        buildItemCell.imageData = itemData;
                        buildItemCell.label = itemData.name;

                        buildItemCell.cashPrice = true;
                        buildItemCell.purchasable = true;

                        // "tstore" and "lg" show the dollar field truncated to an int followed by
                        // the tstore_won text; "google" shows "US$" with the full value.
                        if (itemData.market.compareToIgnoreCase("tstore") == 0) {
                            buildItemCell.priceText = ((int) itemData.dollar) + tstoreWon;
                        } else if (itemData.market.compareToIgnoreCase("lg") == 0) {
                            buildItemCell.priceText = ((int) itemData.dollar) + tstoreWon;
                        } else if (itemData.market.compareToIgnoreCase("google") == 0) {
                            buildItemCell.priceText = "US$" + itemData.dollar;
                        }

                        // With a multiplier above 1, the amount is split into a base and a bonus:
                        // cash 150 with multiplier 1.5 gives ceil(100.0) = 100, so costText is
                        // "100" and costSubText "100 + 50". When both cash and gameMoney are 0 no
                        // cost text is set and drawItem skips the cost line.
                        if (itemData.bonusMultiplier <= 1.0F) {
                            if (itemData.cash > 0) {
                                buildItemCell.costText = itemData.cash + "";
                            } else if (itemData.gameMoney > 0) {
                                buildItemCell.costText = itemData.gameMoney + "";
                            }
                        } else if (itemData.cash > 0) {
                            int amount = (int) FloatMath.ceil(itemData.cash/itemData.bonusMultiplier);
                            buildItemCell.costText = amount + "";
                            buildItemCell.costSubText = buildItemCell.costText + " + " + (itemData.cash - amount);
                        } else if (itemData.gameMoney > 0) {
                            int amount = (int) FloatMath.ceil(itemData.gameMoney/itemData.bonusMultiplier);
                            buildItemCell.costText = amount + "";
                            buildItemCell.costSubText = buildItemCell.costText + " + " + (itemData.gameMoney - amount);
                        }
                    }
                }

                panel.slots = null;
            }
        }


        ArrayList defIds;
        // Only the key copy is taken under the loader lock; the lookups below run without it.
        synchronized (app.gameDataLoader.lock) {
            defIds = new ArrayList(app.gameDataLoader.gameObjects.keySet());
        }
        Collections.sort(defIds);

        for (Integer id : (ArrayList<Integer>) defIds) {
            Attraction objectDef = (Attraction) app.gameDataLoader.gameObjects.get(id);
            if (objectDef != null) {
                if (objectDef.menuLocation == null) {
                    continue;
                }

                int[] tabIds = parseItemTypes(objectDef.menuLocation);
                if (tabIds != null) {
                    for (int i : tabIds) {
                        // Tokens parsed to 0 or below are skipped. addItem returns null when no
                        // tab is registered for i, so every type used in a menuLocation needs its
                        // tab added first.
                        if (i > 0) {
                            ItemCell buildItemCell = addItem(objectDef, id, i);

                            buildItemCell.label = objectDef.name;
                            // A positive priceCash shows the garu icon with that price; otherwise
                            // the gold icon shows priceGold, even when it is 0.
                            if (objectDef.priceCash > 0) {
                                buildItemCell.garuPrice = true;
                                buildItemCell.priceText = objectDef.priceCash + "";
                            } else {
                                buildItemCell.goldPrice = true;
                                buildItemCell.priceText = objectDef.priceGold + "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a comma-separated type list into type values, one per token and in order. Spaces are
     * removed first, case is ignored, and unknown tokens become 0. Example: "ride, tree" gives
     * {TAB_RIDE, TAB_TREE}. Null gives null. An empty string gives a single 0, and trailing
     * commas add nothing because split drops trailing empty tokens.
     */
    private static int[] parseItemTypes(String typeListString) {
        // Unknown tokens stay 0 because each slot is reset before the checks.
        int[] result = null;
        if (typeListString != null) {
            typeListString = typeListString.replace(" ", "");
            String[] typeStrings = typeListString.split(",");
            result = new int[typeStrings.length];
            int i = 0;
            for (String e2 : typeStrings) {
                result[i] = 0;
                if (e2.equalsIgnoreCase("cash")) {
                    result[i] = ResourceIds.TAB_CASH;
                } else if (e2.equalsIgnoreCase("candy")) {
                    result[i] = ResourceIds.TAB_CANDY;
                } else if (e2.equalsIgnoreCase("ride")) {
                    result[i] = ResourceIds.TAB_RIDE;
                } else if (e2.equalsIgnoreCase("mascot")) {
                    result[i] = ResourceIds.TAB_MASCOT;
                } else if (e2.equalsIgnoreCase("store")) {
                    result[i] = ResourceIds.TAB_STORE;
                } else if (e2.equalsIgnoreCase("road")) {
                    result[i] = ResourceIds.TAB_ROAD;
                } else if (e2.equalsIgnoreCase("tree")) {
                    result[i] = ResourceIds.TAB_TREE;
                } else if (e2.equalsIgnoreCase("object")) {
                    result[i] = ResourceIds.TAB_OBJECT;
                } else if (e2.equalsIgnoreCase("alphabet")) {
                    result[i] = ResourceIds.TAB_ALPHABET;
                } else if (e2.equalsIgnoreCase("expand")) {
                    result[i] = ResourceIds.TAB_EXPAND;
                }
                i++;
            }
            return result;
        }
        return result;
    }

    /**
     * Creates an empty tab in the given mode; reusing a key replaces the old panel and drops its
     * cells.
     */
    public final void addTab(int tabMode, int key) {
        PanelRow panel = new PanelRow(this, (byte) 0);
        panel.state = tabMode;
        tabs.put(key, panel);
    }

    /**
     * Logs and returns null when the tab is not registered. Object cells get their level and
     * tourist texts here; product cells, passed with a null p, get an empty levelText, and their
     * price fields are set by the caller.
     */
    private ItemCell addItem(Attraction p, int id, int tab) {
        PanelRow panel = (PanelRow) this.tabs.get(tab);
        if (panel == null) {
            Log.e("ThemePark", "mMapBuildTab null. " + id + " " + tab);
            return null;
        }

        ItemCell cell = new ItemCell();
        cell.id = id;
        cell.objectDef = p;

        if (p != null) {
            cell.levelText = p.buyingMinimumLevel + "";

            // A positive buying tourist point fills extraText, which a positive incomeTourist
            // below replaces.
            if (p.buyingTouristPoint > 0.0F) {
                cell.extraText = p.buyingTouristPoint + "";
            }
            // Income lines are filled only for categories 100200 and 100400 with exactly one
            // operating slot; other objects leave primaryText, secondaryText and timeText null.
            if ((p.category == 100200 || p.category == 100400) && p.operatingSlots != null) {
                if (p.operatingSlots.size() == 1) {
                    ItemPart o = (ItemPart) p.operatingSlots.get(0);
                    if (p.bonusMultiplier <= 1.0F) {
                        cell.primaryText = o.incomeGold + "";
                        cell.secondaryText = o.incomeXp + "";
                    } else {
                        // Same base and bonus split as the cash products: incomeGold 60 with
                        // multiplier 1.5 gives "40" and "40 + 20".
                        int divPrimary = (int) FloatMath.ceil(o.incomeGold / p.bonusMultiplier);
                        cell.primaryText = divPrimary + "";
                        cell.primarySub = cell.primaryText + " + " + (o.incomeGold - divPrimary);

                        int divSecondary = (int) FloatMath.ceil(o.incomeXp / p.bonusMultiplier);
                        cell.secondaryText = divSecondary + "";
                        cell.secondarySub = cell.secondaryText + " + " + (o.incomeXp - divSecondary);
                    }
                    cell.timeText = app.gameDataLoader.formatDuration(o.operatingTime);

                    if (o.incomeTourist > 0) {
                        cell.extraText = o.incomeTourist + "";
                    }
                }
            }

        } else {
            cell.levelText = "";
        }

        // Only the vertical extent is fixed here; left and right are set when onDraw lays out the
        // tab.
        cell.bounds.top = 159.0f * scale;
        cell.bounds.bottom = 480.0f * scale;

        panel.items.add(cell);
        return cell;
    }

    /**
     * Packs the center of the first cell in the tab's items, in insertion order and whether or not
     * it passed the filter, relative to the current scroll offset. Returns 0 when the tab is
     * missing or empty.
     */
    public final long getScrollTarget() {
        long scrollTarget = 0;

        PanelRow panel = (PanelRow) this.tabs.get(currentTab);
        if (panel != null) {
            synchronized (panel.items) {
                for (Object entry : panel.items) {
                    ItemCell itemCell = (ItemCell) entry;
                    scrollTarget = ParkUtils.packInts((int) (itemCell.bounds.centerX() - offset.x),
                            (int) (itemCell.bounds.centerY() - offset.y));
                    break;
                }
            }
        }

        return scrollTarget;
    }

    @Override
    protected final void onUpdate(long deltaTime) {
        Attraction pendingItem = this.pendingItemImage;
        if (pendingItem != null) {
            // deltaTime is compared as a running clock value: a load happens only once it passes
            // nextImageLoadTime.
            if (nextImageLoadTime == 0L || deltaTime > nextImageLoadTime) {
                // The item icon is loaded only when its sprite still lacks a bitmap; getBitmap
                // with true is the call that loads the overlay.
                if (pendingItem.iconSprite != null && !pendingItem.iconSprite.hasBitmap()) {
                    Bitmap btm = loadBitmap(pendingItem.iconId);
                    pendingItem.iconSprite.setBitmap(btm);
                }
                if (pendingItem.bonusIconId > 0) {
                    modeCallback.getBitmap(pendingItem.bonusIconId, true);
                }

                nextImageLoadTime = deltaTime + 100L;
            }
            // The request is cleared even when throttled; drawItem queues it again on the next
            // frame while the bitmap is still missing.
            this.pendingItemImage = null;
        }

        ItemData pendingProduct = this.pendingProductImage;
        if (pendingProduct != null) {
            // Shares the throttle with the item load, so after an item load at time t this check
            // fails until t + 100 and the product request is dropped until requeued.
            if (nextImageLoadTime == 0L || deltaTime > nextImageLoadTime) {
                if (pendingProduct.iconSprite != null) {
                    Bitmap localBitmap = loadBitmap(pendingProduct.iconId);
                    pendingProduct.iconSprite.setBitmap(localBitmap);
                }
                if (pendingProduct.bonusIconId > 0) {
                    modeCallback.getBitmap(pendingProduct.bonusIconId, true);
                }


                nextImageLoadTime = deltaTime + 100L;
            }
            this.pendingProductImage = null;
        }

        // Bitmaps are recycled once every 4000 on the same clock.
        if (nextPreloadTime < deltaTime) {
            app.gameDataLoader.recycleBitmaps(true);
            nextPreloadTime = deltaTime + 4000L;
        }
    }


    @Override
    protected final boolean onTouch(int maskedAction, int pointerId, float x, float y) {
        // Touch points are moved into content coordinates, the space where cell bounds are laid
        // out.
        float xWithScrollOffset = offset.x + x;
        float yWithScrollOffset = offset.y + y;

        if (maskedAction == MotionEvent.ACTION_DOWN) {
            PanelRow panel = (PanelRow) this.tabs.get(currentTab);
            if (panel != null) {
                ItemCell[] slots = panel.slots;
                if (slots != null) {
                    // Only the first panel.index slots hold cells that passed the filter; the rest
                    // of the array is unused.
                    int j = panel.index;
                    for (int i = 0; i < j; i++) {
                        ItemCell cell = slots[i];
                        if (cell != null) {
                            if (cell.bounds.contains(xWithScrollOffset, yWithScrollOffset)) {
                                pressedItem = cell;

                                touchDownX = x;
                                touchDownY = y;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (maskedAction == MotionEvent.ACTION_MOVE) {
            if (pressedItem != null) {
                // Moving more than scaleToScreen(10.0F) on either axis turns the touch into a drag,
                // so the release does nothing.
                if (Math.abs(touchDownX - x) > scaleToScreen(10.0F) || Math.abs(touchDownY - y) > scaleToScreen(10.0F)) {
                    pressedItem = null;
                }
            }
        } else if (maskedAction == MotionEvent.ACTION_UP) {
            if (pressedItem != null) {
                // Cash cells open a confirm dialog carrying the product id; purchase runs later
                // with that id.
                if (currentTab == ResourceIds.TAB_CASH) {
                    app.playSound(R.raw.sound_button_click);

                    if (this.activity.checkActionAllowed()) {
                        String alertMsg = null;
                        ItemData data = pressedItem.imageData;

                        // Product 196 gets a fixed alert text instead of a formatted price.
                        if (pressedItem.id == 196) {
                            alertMsg = "OBJ_CODE_TEST_PURCHASE";
                        } else if (data != null && data.cash > 0) {
                            alertMsg = msgConfirmCash.replace("[money]", "" + pressedItem.priceText);
                            alertMsg = alertMsg.replace("[cash]", "" + data.cash);
                        } else if (data != null && data.gameMoney > 0) {
                            alertMsg = msgConfirmGold.replace("[money]", "" + pressedItem.priceText);
                            alertMsg = alertMsg.replace("[gold]", "" + data.gameMoney);
                        }

                        if (alertMsg != null) {
                            Integer itemId = pressedItem.id;
                            dialog.showDialog(ParkGame.TYPE_CONFIRM, ParkGame.ACTION_SHOW_FRIENDS);
                            dialog.setDialogText(alertMsg);
                            dialog.setDialogData(itemId);
                        }
                    }
                } else {
                    // Owned cells store p.code as id and build cells the gameObjects key, and both
                    // are looked up in gameObjects here.
                    Attraction itemDef = (Attraction) app.gameDataLoader.gameObjects.get(pressedItem.id);
                    int tabMode = 0;

                    PanelRow panel = (PanelRow) tabs.get(currentTab);
                    if (panel != null) {
                        tabMode = panel.state;
                    }

                    // Check level, tourists, gold and cash needed to place the object.
                    if (tabMode == BuildMenuScreen.MODE_BUILD) {
                        if (itemDef != null) {
                            // Give the game scene a chance to handle the item first.
                            handled = false;
                            sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70927, itemDef.code);

                            if (handled) {
                                itemDef = null;
                            }
                        }

                        // The level and tourist checks are skipped while a purchase is pending;
                        // the gold and cash checks are not.
                        if (itemDef != null && !app.purchasePending) {
                            if (app.gameDataManager.playerLevel < itemDef.buyingMinimumLevel) {
                                dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);

                                String needLevelMsg = msgNeedLevel.replace("[level]", "" + itemDef.buyingMinimumLevel);
                                dialog.setDialogText(needLevelMsg);
                                itemDef = null;
                            }
                        }
                        if (itemDef != null && !app.purchasePending) {
                            if (app.gameDataManager.touristActive < itemDef.touristNeed) {
                                dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);

                                String needTouristMsg = msgNeedTourist;
                                dialog.setDialogText(needTouristMsg);
                                itemDef = null;
                            }
                        }

                        if (itemDef != null && !app.gameDataManager.hasEnoughGold(itemDef.priceGold)) {
                            dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
                            dialog.setDialogText(msgNeedGold);
                            itemDef = null;
                        } else if (itemDef != null && !app.gameDataManager.hasEnoughCash(itemDef.priceCash)) {
                            dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
                            dialog.setDialogText(msgNeedCash);
                            itemDef = null;
                        }
                    }

                    // If the item is valid, place it in the scene.
                    if (itemDef != null) {
                        app.playSound(R.raw.sound_button_click);

                        // Category 100800 items are never placed directly: they need the expand
                        // level to be at most one step short and then open a confirm dialog with
                        // the item code.
                        if (itemDef.category == 100800) {
                            HitArea hitArea = app.gameDataLoader.findExpandByCode(itemDef.code);
                            if (hitArea != null && app.gameDataManager.getThemeExpandLevel() + 1 < hitArea.expandLevel) {
                                dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
                                dialog.setDialogText(msgNeedItem);
                                itemDef = null;
                            }

                            if (itemDef != null) {
                                Integer itemId = itemDef.code;
                                dialog.showDialog(ParkGame.TYPE_CONFIRM, ParkGame.ACTION_VISIT);
                                dialog.setDialogText(msgBuy);
                                dialog.setDialogData(itemId);
                            }
                        } else {
                            // Other items go to the main scene for placement, and the menu closes
                            // without further confirmation.
                            sceneManager.sendMessage(GameScene.SLOT_MAIN, 70355, itemDef);

                            if (tabMode == BuildMenuScreen.MODE_EXPAND) {
                                sceneManager.sendMessage(GameScene.SLOT_MAIN, 70358, null);
                            }

                            sceneManager.sendMessage(GameScene.SLOT_FRONT, 70713, null);
                            modeCallback.close(false);
                        }
                    } else {
                        app.playSound(R.raw.sound_edit_cancel);
                    }
                }

                pressedItem = null;
            }
        }

        // The base scene always sees the event, so dragging scrolls even when a cell was pressed;
        // false is returned in every case.
        super.onTouch(maskedAction, pointerId, x, y);
        return false;
    }

    /**
     * Releases all loader bitmaps first. Ids 196 to 199 map to fixed product ids, but a
     * cashProducts entry replaces that mapping with its own productId. Entries for "tstore" and
     * "lg" launch their own purchase flows and return; any other id with a productId opens the
     * store on the UI thread in TYPE_GOOGLE builds only. An id with neither a mapping nor an entry
     * launches nothing.
     */
    public final void purchase(int purchaseItemId) {
        app.gameDataLoader.releaseAllBitmaps();

        String productId = null;
        switch (purchaseItemId) {
            case 196:
                productId = "android.test.purchased";
                break;
            case 197:
                productId = "android.test.canceled";
                break;
            case 198:
                productId = "android.test.refunded";
                break;
            case 199:
                productId = "android.test.item_unavailable";
                break;
            default:
                break;
        }

        // The purchase target becomes the player being visited, which is 0 when the player is in
        // their own park.
        app.gameDataManager.giftTargetPlayerId = app.gameDataManager.visitedPlayerId;
        app.gameDataManager.markNoticeDirty();

        ItemData itemData = (ItemData) app.gameDataLoader.cashProducts.get(purchaseItemId);
        if (itemData != null) {
            productId = itemData.productId;
            if (itemData.market.compareToIgnoreCase("tstore") == 0) {
                if (!tstoreInstalled) {
                    activity.showMessage("T-Store app is not installed.");
                    return;
                }

                String purchaseKey = itemData.name;
                activity.launchTStorePurchase(productId, purchaseKey);
                return;
            } else if (itemData.market.compareToIgnoreCase("lg") == 0) {
                activity.launchLGUplusPurchase(productId);
                return;
            }
        }

        if (productId != null) {
            // The store opens only in TYPE_GOOGLE builds, posted to the UI thread.
            if (ResourceIds.DEFAULT_TYPE == ResourceIds.TYPE_GOOGLE) {
                StoreOpenRunnable purchaseAction = new StoreOpenRunnable(this, productId);
                activity.runOnUiThread(purchaseAction);
            }
        }
    }

    /**
     * Lays the current tab out when its slots is null, then draws the cells that overlap the
     * screen under the loader lock, and finally draws the base scene outside the scroll transform.
     */
    @Override
    protected final void onDraw(Canvas cv, long deltaTime) {
        int tabVal = this.currentTab;
        ItemCell[] cells = null;
        PanelRow panel = (PanelRow) this.tabs.get(tabVal);
        if (panel != null) {
            if (panel.slots == null) {
                // Buffer up all visible slots in the slots array.
                synchronized (panel.items) {
                    // Sized for every item, though only the first panel.index entries are filled.
                    panel.slots = new ItemCell[panel.items.size()];

                    float top = tabGap;
                    int filtered = 0;
                    for (int i = 0; i < panel.slots.length; i++) {
                        ItemCell cell = (ItemCell) panel.items.get(i);

                        boolean include = false;
                        // The cash tab shows every product. Other tabs need the filter bit set in
                        // filterMask and leave out unlocked cells. Cells without an Attraction
                        // never show outside the cash tab.
                        if (tabVal == ResourceIds.TAB_CASH) {
                            include = true;
                        } else if (cell.objectDef != null) {
                            if (ParkUtils.isBitSet(cell.objectDef.themeMask, filter)) {
                                include = !cell.unlocked;
                            }
                        }

                        if (include) {
                            // Cells are placed left to right from tabGap: with scale 1 the first
                            // spans 3 to 180 and the second 183 to 360, leaving a content width of
                            // 363.
                            cell.bounds.left = top;
                            cell.bounds.right = cell.bounds.left + tabWidth;
                            top = cell.bounds.right + tabGap;
                            panel.slots[filtered++] = cell;
                        }
                    }

                    // index counts the cells kept and offsetY the content width, which selectTab
                    // reuses for the scroll bounds.
                    panel.index = filtered;
                    panel.offsetY = top;

                    this.setBounds(0.0F, 0.0F, Math.max(panel.offsetY, screenWidth), this.screenHeight);

                }
                // A fresh layout always starts scrolled to the left edge.
                offset.x = 0.0F;
            }

            cells = panel.slots;
        }

        applyCanvasOffset(cv, deltaTime);

        float scrollStartX = offset.x;
        if (cells != null) {
            synchronized (app.gameDataLoader.lock) {
                // The scroll position is saved on every frame so selectTab can restore it.
                panel.offsetX = offset.x;

                int j = panel.index;
                for (int i = 0; i < j; i++) {
                    ItemCell cell = cells[i];

                    float startX = cell.bounds.left;
                    // Cells outside [offset.x, offset.x + screenWidth] are skipped. Only
                    // MODE_BUILD and MODE_EXPAND panels draw their cells; the expand flag adds the
                    // count badge.
                    if (scrollStartX < startX + cell.bounds.width() && startX < scrollStartX + screenWidth) {
                        if (panel.state == BuildMenuScreen.MODE_BUILD) {
                            drawItem(cv, deltaTime, cell, false);
                        } else if (panel.state == BuildMenuScreen.MODE_EXPAND) {
                            drawItem(cv, deltaTime, cell, true);
                        }
                    }
                }
            }
        }
        restoreCanvas(cv, deltaTime);

        // A change in the vertical offset is sent as a report once per change, and only when a
        // network thread exists.
        if (this.lastScrollY != this.offset.y) {
            NetworkClient net = activity.getNetworkThread();
            if (net != null) {
                net.requestReport("Debug SceneBuild mScrollCoord.y " + this.offset.y + ".");
            }
            this.lastScrollY = this.offset.y;
        }

        super.onDraw(cv, deltaTime);
    }

    /**
     * Draws one cell from its bounds: frame, label, icon, price box, lock overlay, bonus overlay,
     * info lines and, in expand mode, the count badge. It also queues missing icons for onUpdate
     * and marks the object as in use.
     */
    private void drawItem(Canvas cv, long deltaTime, ItemCell item, boolean expand) {
        boolean found = false;
        boolean locked = false;

        Attraction def = item.objectDef;
        ItemData data = item.imageData;
        if (def != null) {
            // Cells in expand mode are never drawn locked; otherwise refreshTab's lock flag or a
            // level below buyingMinimumLevel locks them.
            if (!expand && (item.locked || this.app.gameDataManager.playerLevel < def.buyingMinimumLevel)) {
                locked = true;
            }
            def.inUse = true;
        }

        // Draw background for item in the grid.
        ParkUtils.drawPanelFrame(cv, item.bounds, this.scratchRect, this.scale, this.fillPaint);

        // Draw label above item.
        ParkUtils.drawCenteredText(cv, item.bounds, item.label, this.scale, this.fillPaint);

        // Draw item background selection border.
        this.cellBounds.set(item.bounds.centerX() - (76.0f * this.scale),
                item.bounds.top + (90.0f * this.scale),
                item.bounds.centerX() + (76.0f * this.scale),
                item.bounds.top + (209.0f * this.scale));

        this.scratchRect.set(this.cellBounds);
        ParkUtils.drawBorderBox(cv, this.scratchRect, this.scale, this.fillPaint);

        // Draw item label caption, if needed.
        if (item.hasLabel || item.purchasable) {
            this.scratchRect.set(
                    item.bounds.centerX() - (75.0f * this.scale),
                    item.bounds.top + (247.0f * this.scale),
                    item.bounds.centerX() + (75.0f * this.scale),
                    item.bounds.top + (292.0f * this.scale));

            ParkUtils.drawShadowBox(cv, this.scratchRect, this.scale, this.fillPaint);

            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setColor(0xff000000);
            this.textPaint.setTextSize(22.0f * this.scale);

            String caption = null;
            // hasLabel always shows the gift text; otherwise a purchasable cell shows the purchase
            // text at home (visitedPlayerId 0) and the gift text while visiting.
            if (!item.hasLabel) {
                if (item.purchasable) {
                    if (this.app.gameDataManager.visitedPlayerId == 0) {
                        caption = this.msgGaruPurchase;
                    } else {
                        caption = this.msgGiftSend;
                    }
                }
            } else {
                caption = this.msgGiftSend;
            }

            if (caption != null) {
                ParkUtils.drawOutlinedText(cv, caption,
                        item.bounds.centerX(), item.bounds.top + (279.0f * this.scale),
                        this.textPaint, this.scale,
                        0xffffffff, 0xff000000);
            }
        }

        // Draw item icon image.
        Sprite tipSprite = null;
        if (def != null) {
            tipSprite = def.iconSprite;
        }
        // A product sprite takes the place of an object sprite when both exist.
        if (data != null) {
            tipSprite = data.iconSprite;
        }
        if (tipSprite != null) {
            if (tipSprite.hasBitmap()) {
                tipSprite.setCenter(item.bounds.centerX(), item.bounds.top + (149.0f * this.scale));
                tipSprite.draw(cv, deltaTime);
            } else {
                // Only the first missing icon of each kind per update is queued; the others wait
                // for later frames. def or data may be null here, which queues nothing.
                if (pendingItemImage == null) {
                    pendingItemImage = def;
                }
                if (pendingProductImage == null) {
                    pendingProductImage = data;
                }
            }
        }

        // Draw item price background only if price text is set.
        if (item.priceText != null) {
            this.scratchRect.set(item.bounds.left + (44.0f * this.scale), item.bounds.top + (55.0f * this.scale),
                    item.bounds.left + (163.0f * this.scale), item.bounds.top + (84.0f * this.scale));
            ParkUtils.drawBorderBox(cv, this.scratchRect, this.scale, this.fillPaint);

            if (item.cashPrice) {
                // Draw Cash icon.
                cv.drawBitmap(this.cashIcon, item.bounds.left + (4.0f * this.scale), item.bounds.top + (52.0f * this.scale), null);
            } else if (item.goldPrice) {
                // Draw Gold icon.
                cv.drawBitmap(this.goldIcon, item.bounds.left + (4.0f * this.scale), item.bounds.top + (52.0f * this.scale), null);
            } else if (item.garuPrice) {
                // Draw Garu icon.
                cv.drawBitmap(this.garuIcon, item.bounds.left + (4.0f * this.scale), item.bounds.top + (52.0f * this.scale), null);
            }

            // Draw the price over top.
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setColor(0xff000000);
            this.textPaint.setTextSize(18.0f * this.scale);
            cv.drawText(item.priceText, item.bounds.left + (102.0f * this.scale), item.bounds.top + (77.0f * this.scale), this.textPaint);
        }

        // Cover items the player cannot buy.
        if (locked) {
            this.fillPaint.setColor(0x7fffffff);
            this.fillPaint.setStyle(Paint.Style.FILL);
            cv.drawRoundRect(this.cellBounds, 6.0f * this.scale, 6.0f * this.scale, this.fillPaint);

            // The lock sprite and required level appear only when the level is the reason; a cell
            // locked only by refreshTab gets the plain overlay.
            if (def != null && this.app.gameDataManager.playerLevel < def.buyingMinimumLevel) {
                this.levelLockSprite.setPosition(item.bounds.left + scaleToScreen(132.0F),
                        item.bounds.top + scaleToScreen(151.5F));
                this.levelLockSprite.draw(cv, deltaTime);

                // Show the required level.
                this.textPaint.setColor(0xffa52300);
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                this.textPaint.setTextSize(20.0f * this.scale);

                cv.drawText(item.levelText, this.levelLockSprite.getCenterX(),
                        this.levelLockSprite.getY() + scaleToScreen(52.0F), this.textPaint);
            }
        }

        // Draw the overlay bitmap, or queue it for loading.
        Bitmap image = null;
        if (def != null && def.bonusIconId > 0) {
            // getBitmap with false is the non-loading lookup; a null result with an overlay id
            // queues the cell so onUpdate loads it.
            image = modeCallback.getBitmap(def.bonusIconId, false);
            found = true;
        }

        if (data != null && data.bonusIconId > 0) {
            image = modeCallback.getBitmap(data.bonusIconId, false);
            found = true;
        }

        if (image != null) {
            cv.drawBitmap(image, item.bounds.left + scaleToScreen(125.0F), item.bounds.top + scaleToScreen(70.0F), null);
        } else if (found) {
            if (pendingItemImage == null) {
                pendingItemImage = def;
            }
            if (pendingProductImage == null) {
                pendingProductImage = data;
            }
        }

        // Draw bottom text info fields for market items.
        final float iconX = item.bounds.left + scaleToScreen(15.0F);
        float infoY = item.bounds.top + scaleToScreen(213.0F);
        final float INFO_TEXT_SIZE = 18.0F;
        float textX = item.bounds.left + scaleToScreen(76.5F),
                textY = item.bounds.top + scaleToScreen(232.0F);

        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setColor(0xff000000);
        this.textPaint.setTextSize(scaleToScreen(INFO_TEXT_SIZE));

        if (def != null) {
            if (item.extraText != null) {
                // Category 100200 shows the tourist minus label and every other category the plus
                // label.
                if (def.category == 100200) {
                    cv.drawBitmap(this.touristMinusLabel, iconX, infoY, null);
                } else {
                    cv.drawBitmap(this.touristPlusLabel, iconX, infoY, null);
                }
                cv.drawText(item.extraText, textX, textY, this.textPaint);
            }

            // Income rows are 24 scaled units apart; infoY ends on the time row, so a cost line on
            // the same cell would share that row.
            if (def.category == 100200 || def.category == 100400) {
                float lineHeight = scaleToScreen(24.0F);
                float iconY = infoY + lineHeight;
                textY += lineHeight;

                // Draw gold line.
                if (item.primaryText != null) {
                    cv.drawBitmap(this.goldLabel, iconX, iconY, null);
                    drawPriceText(cv, item.primaryText, item.primarySub, textX, textY, item.bounds.right);
                }
                iconY += lineHeight;
                textY += lineHeight;

                // Draw xp line.
                if (item.secondaryText != null) {
                    cv.drawBitmap(this.xpLabel, iconX, iconY, null);
                    drawPriceText(cv, item.secondaryText, item.secondarySub, textX, textY, item.bounds.right);
                }
                iconY += lineHeight;
                textY += lineHeight;
                infoY = iconY;

                // Draw time line.
                if (item.timeText != null) {
                    cv.drawBitmap(this.timeLabel, iconX, iconY, null);
                    cv.drawText(item.timeText, textX, textY, this.textPaint);
                }
            }
        }

        // Draw the amount a cash product gives.
        if (item.costText != null && data != null) {
            if (data.cash > 0) {
                cv.drawBitmap(this.garuLabel, iconX, infoY, null);
            } else if (data.gameMoney > 0) {
                cv.drawBitmap(this.goldSaleLabel, iconX, infoY, null);
            }

            drawPriceText(cv, item.costText, item.costSubText, textX, textY, item.bounds.right);
        }

        if (expand) {
            cv.drawBitmap(this.newBackground, item.bounds.left + 4.5F * scale, item.bounds.top + 87.0f * scale, null);

            if (item.countText != null) {
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                this.textPaint.setColor(0xffffffff);
                this.textPaint.setTextSize(18.0F * this.scale);
                cv.drawText(item.countText, item.bounds.left + 28.5f * scale, item.bounds.top + 108.0f * this.scale, this.textPaint);
            }
        }
    }

    /**
     * Draws str in black; with a subStr such as "100 + 50" for str "100", it first draws subStr in
     * yellow clipped to the area right of str's width, so only " + 50" shows in yellow beside the
     * black base. fitTextScale makes the longer subStr fit the width minus 10 scaled units, and
     * the text scale is reset to 1 afterwards so later text is drawn at normal width.
     */
    private void drawPriceText(Canvas canvas, String str, String subStr, float left, float top, float right) {
        if (subStr == null) {
            this.textPaint.setColor(0xff000000);
            canvas.drawText(str, left, top, this.textPaint);
        } else {
            float availWidth = right - left - scaleToScreen(10.0F);
            ParkUtils.fitTextScale(this.textPaint, subStr, availWidth);
            float actualWidth = this.textPaint.measureText(str);

            this.scratchRect.left = left + actualWidth;
            this.scratchRect.top = 0.0F;
            this.scratchRect.right = right;
            this.scratchRect.bottom = this.screenHeight;

            canvas.save();
            canvas.clipRect(this.scratchRect);
            this.textPaint.setColor(0xffffd800);
            canvas.drawText(subStr, left, top, this.textPaint);
            canvas.restore();

            this.textPaint.setColor(0xff000000);
            canvas.drawText(str, left, top, this.textPaint);

            this.textPaint.setTextScaleX(1.0F);
        }
    }
}
