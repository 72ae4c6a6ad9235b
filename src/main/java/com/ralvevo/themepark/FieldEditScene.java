/*
 * Runs the park field scene: it shows the isometric field, lets the player scroll, pinch-zoom and
 * tap it, and lets them place, move, rotate, store or sell objects. onUpdate loads at most one
 * missing object image per call, plus visitor sprites when no object image was tried, and turns
 * popped balloons into coin and experience rewards. onDraw eases the zoom, paints the ground,
 * objects, queued visitors, status notices and the placement menu, and records which images are
 * missing in pendingLeft, pendingRight and pendingEffect for the next update. onTouch and
 * handleTap change the FieldManager at once and send build, move, replace or delete requests
 * through the activity. onAttach must run first, because initialized gates update, touch and
 * drawing.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * Scene for the park field, built on DragScrollScene, which supplies offset, bounds, lastTime,
 * moveOffset, setBounds, applyCanvasOffset and restoreCanvas. Positions have three forms: tile
 * indices, unzoomed world coordinates from tileToScreenX/Y, and zoomed canvas coordinates made by
 * ParkUtils.lerp with zoomScale around cameraOrigin. Sprites get the zoom through setScalePivot,
 * so most world positions are stored unzoomed.
 */
public final class FieldEditScene extends DragScrollScene {
    public static int MODE_IDLE = 0;
    public static int MODE_PLACE = 1;
    public static int MODE_MOVE = 2;
    public static int MODE_EDIT = 3;
    /**
     * The mode constants and mode are static and not final, so one mode is shared by every
     * instance. Message 70003 moves IDLE to EDIT, 70355 enters PLACE, 70358 moves PLACE to MOVE,
     * and clearSelection or cancelCurrentEdit return to IDLE.
     */
    public static int mode = FieldEditScene.MODE_IDLE;

    /**
     * Multiplies density when visitor sprites are loaded and when their vertical anchor is found
     * in onDraw. At 1.0 they load at the same density as objects.
     */
    private static float SHADOW_SCALE = 1.0f;
    /**
     * Unscaled size of textPaint. onAttach scales it with scaleToScreen, and the paused debug line
     * also uses it to space itself.
     */
    private static float BASE_TEXT_SIZE = 24.0f;

    /**
     * Set only at the end of onAttach. Until then onUpdate does nothing, onTouch consumes nothing
     * and onDraw fills the screen black.
     */
    private boolean initialized = false;
    /**
     * Stays false until 500 ms pass with no new image load, or until memory runs out. It then
     * becomes true once. Message 70122 clears it so the intro runs again.
     */
    private boolean introDone = false;
    /**
     * Set when a touch-down lands within touchRadius of the moved object. While it is set, pointer
     * moves shift selectionPos and drawObjectControls scrolls near screen edges. Any full release
     * clears it.
     */
    private boolean isDraggingObject = false;
    /**
     * Down flags for pointer ids 0 and 1. When both are down, the gesture is a pinch and is never
     * treated as a tap.
     */
    private boolean leftTouchDown = false;
    private boolean rightTouchDown = false;
    /**
     * Set after a frame that marked images inUse under memory pressure. The next onUpdate calls
     * recycleUnusedBitmaps once and clears it, so recycling happens between frames and not during
     * drawing.
     */
    private boolean needsSync = false;

    /**
     * Set by message 70394 and cleared by 70383 or by a help tap. While visiting with it set, idle
     * items of category 100200 get help notice 12.
     */
    private boolean isInputBlocked = false;
    /**
     * completeBuild clears it and then sends message 70929. onMessage sets it when 70929 arrives,
     * and completeBuild then skips the finish sequence if it was set.
     */
    private boolean isLevelBlocked = false;
    /**
     * Turned off while an object is being placed or edited, which hides the tap notices. It is
     * turned back on when the edit ends through the cancel or exit paths.
     */
    private boolean showHud = true;

    /**
     * Captions drawn under the five edit buttons, in the same order as the buttons: keep, sell,
     * cancel, rotate, ok.
     */
    private String inventoryLabel = null;
    private String deleteLabel = null;
    private String cancelLabel = null;
    private String rotateLabel = null;
    private String saveLabel = null;

    /**
     * Progress texts copied into notice bundles under the key "text". The progress box in onDraw
     * draws that key while its bar fills.
     */
    private String buildStartText = null;
    private String buildFinishText = null;
    private String harvestRideText = null;
    private String harvestStoreText = null;
    private String harvestMascotText = null;
    private String cleanText = null;
    private String runRideText = null;
    private String runMascotText = null;
    private String repairFinishText = null;
    private String helpSendText = null;
    private String helpReceiveText = null;
    private String garuSpendText = null;
    /**
     * Contains the token "[level]", which completeBuild replaces with the type's
     * buyingMinimumLevel before showing the alert.
     */
    private String lowLevelAlert = null;
    private String pushInventoryAlert = null;
    private String buildingTitle = null;
    private String deleteConfirmText = null;

    /**
     * fieldListener gets 70005 events when an edit ends, and clickHandler opens the info panel for
     * tapped items. tileGrid is the app's serverManager, which holds the placed items, notices and
     * visitor links.
     */
    private ParkHudLayer fieldListener = null;
    private BuildingInfoPanel clickHandler = null;
    private GameDataLoader gameDataLoader = null;
    private FieldManager tileGrid = null;

    private Attraction balloonIcon2 = null;
    private Attraction balloonIcon3 = null;
    private Attraction balloonIcon4 = null;
    private Attraction balloonIcon6 = null;
    /**
     * Types looked up by codes 1015 to 1018, chosen by the same footprint sizes. onDraw draws them
     * over items whose construction has ended or that have a maintenance end time.
     */
    private Attraction balloonBack2 = null;
    private Attraction balloonBack3 = null;
    private Attraction balloonBack4 = null;
    private Attraction balloonBack6 = null;

    // current and requested zoom of the field.
    private volatile float zoomScale = 1.0f;
    /**
     * The zoom that onDraw moves zoomScale toward, by 8% per frame. A release snaps it to 0.5, 1
     * or 2. A pinch clamps it to 0.5–2 and sets zoomScale to it at once.
     */
    private volatile float targetZoom = 1.0f;
    /**
     * Screen point that setZoom records and recenterCamera keeps still while the zoom changes. It
     * is the pinch midpoint, the last touch-down point for a double tap, or the midpoint of both
     * touch-downs on release.
     */
    private PointF zoomFocus = new PointF();

    /**
     * Set to 160 scaled units in onAttach. It is the radius for picking up the moved object, the
     * width of the edge bands that scroll while dragging, the radius of the drawn circle, and how
     * far the button row sits from the object.
     */
    private volatile float touchRadius = 0.0f;
    /**
     * Either 0.5 or 1.0, chosen in setScreenSize. Every bitmap is loaded at this density, and it
     * sets the tile size: 40×20 or 80×40 pixels.
     */
    private float density = 1.0f; // image density.

    // ------ zoom and origin used while drawing the current frame.
    private float renderZoom = 0;
    /**
     * Copies of zoomScale and cameraOrigin made once at the start of each frame. Every
     * setScalePivot and lerp in the frame uses them, so the whole frame shares one pivot even if a
     * pinch changes the live values during drawing.
     */
    private float renderOriginX = 0;
    private float renderOriginY = 0;
    // --------------------------------------------------------------------------------------------

    private Paint textPaint = new Paint();
    /**
     * Green ground paint. applyFloorTexture gives it a repeating bitmap shader, and message 70120
     * removes the shader. onDraw paints it everywhere outside gridPath.
     */
    private Paint overlayPaint = new Paint();
    /**
     * Shared by base shapes, outlines, notice text, the button backdrop and the captions. Each
     * user sets style, colour and size before drawing, and resets textScaleX to 1 after
     * fitTextScale, because the paint carries state from call to call.
     */
    private Paint shapePaint = new Paint();
    /**
     * Colour filter with saturation 0. onDraw sets it on a sprite's paint only while that sprite
     * is drawn, for items whose collect-steal time has passed, and then removes it.
     */
    private ColorMatrixColorFilter grayFilter = null;

    /**
     * Scratch rectangles for drawObjectControls: the footprint in tile units and the bounds of the
     * red-tint layer. They are reused every frame instead of being allocated.
     */
    private Rect tmpRect = new Rect();
    private RectF tmpRectF = new RectF();

    /**
     * Rounded backdrop behind the edit buttons, in zoomed canvas coordinates. drawObjectControls
     * rebuilds it each frame.
     */
    private RectF menuRect = new RectF();
    /**
     * Visible area in unzoomed world coordinates. onDraw recomputes it from offset, the render
     * zoom and worldWidth/Height, and isInView tests against it.
     */
    private RectF viewBounds = new RectF();
    /**
     * Outline of the owned field in zoomed coordinates, rebuilt by updateLayout. onDraw clips with
     * DIFFERENCE, so the ground paint fills only the area outside it.
     */
    private Path gridPath = new Path();

    /**
     * Normally the screen size, set in onAttach. captureWorldImage widens them to the whole scroll
     * bounds, so viewBounds covers the full park during a capture.
     */
    private int worldWidth = 0;
    private int worldHeight = 0;
    /**
     * 0 means not yet decided. drawObjectControls sets it to 2 when the object is near the bottom
     * of the screen, otherwise to 1, and edge dragging can switch it. Each new selection resets it
     * to 0.
     */
    private int cameraMode = 0;

    /**
     * Reusable buffer of the visitor links to draw for one item. It grows to the longest queue
     * seen and never shrinks, and each slot is set to null after its link is drawn.
     */
    private RoadLink[] popEffectQueue = new RoadLink[1];
    /**
     * Holder whose LinkedList fillRenderList fills every frame. The list order is the draw order,
     * so items earlier in the list are drawn behind later ones.
     */
    private ObjectHolder tileList = null;

    /**
     * Eleven two-frame smile icons, one per drawable pair. Frame 0 shows a waiting smile and frame
     * 1 shows a tapped smile. Each visitor link picks one index at random and keeps it.
     */
    private AnimatedSprite[] smileIcons = null;
    private Sprite expandLeftSprite = null;
    private Sprite expandRightSprite = null;

    /**
     * Parts of the progress box for notice code 1. loadingBg is also passed to addNoticeWithTime
     * for every progress notice.
     */
    private Sprite loadingBg = null;
    private Sprite loadingBarBg = null;
    private Sprite loadingBar = null;
    /**
     * Looping two-frame status icons drawn for the notice codes 2 to 13 that onDraw assigns.
     */
    private AnimatedSprite constructIcon = null;
    private AnimatedSprite constructFinishIcon = null;
    private AnimatedSprite collectIcon = null;
    private AnimatedSprite mascotIcon = null;
    private AnimatedSprite stealIcon = null;
    private AnimatedSprite repairNeedIcon = null;
    private AnimatedSprite operatorNeedIcon = null;
    private AnimatedSprite repairIcon = null;
    private AnimatedSprite repairFinishIcon = null;
    private AnimatedSprite constructHelpIcon = null;
    private AnimatedSprite operationHelpIcon = null;
    private AnimatedSprite repairHelpIcon = null;
    /**
     * Parts of the help-photo notice, code 14. photoImage gets a new bitmap before each draw: the
     * notice's cached thumbnail or the one just loaded.
     */
    private Sprite photoFrame = null;
    private Sprite photoImage = null;

    /**
     * Drawn after restoreCanvas in screen coordinates at the top right, so onTouch hit-tests it
     * with raw x and y.
     */
    private Sprite exitButton = null;

    /**
     * Edit menu buttons. drawObjectControls places them each frame in zoomed canvas coordinates
     * and draws them without a scale pivot. That is why onTouch hit-tests them with offset-added
     * coordinates.
     */
    private Sprite keepButton = null;
    private Sprite sellButton = null;
    private Sprite cancelButton = null;
    private Sprite rotateButton = null;
    private Sprite okButton = null;

    /**
     * Half the screen and tile sizes, set in onAttach. The tile sizes scale with density.
     */
    private float halfWidth = 0;
    private float halfHeight = 0;
    private float tileWidth = 0;
    private float tileHeight = 0;
    private float halfTileWidth = 0;
    private float halfTileHeight = 0;

    /**
     * introStartTime is the intro timer. touchDownTime is 0 once the gesture can no longer be a
     * tap. lastTapTime finds a second tap within 300 ms. nextSmileTime is when the next 4-second
     * inUse marking check in onDraw is due.
     */
    private long introStartTime = 0;
    private long touchDownTime = 0;
    private long lastTapTime = 0;
    private long nextSmileTime = 0;

    /**
     * Latest positions of pointers 0 and 1. Their midpoint is the zoom focus, and pinchDistance is
     * their distance at the previous move event, or 0 before the first one.
     */
    private PointF touchDownA = new PointF();
    private PointF touchDownB = new PointF();
    private float pinchDistance = 0.0f;

    /**
     * dragLastPos is the touch-down point, used for the 5% movement test and as the focus for a
     * double-tap zoom. cameraOrigin is the pivot of the zoom, starting at the centre tile
     * (126,126). touchDownPos is the last pointer point during an object drag.
     */
    private PointF dragLastPos = new PointF();
    private PointF cameraOrigin = new PointF();
    private PointF touchDownPos = new PointF();

    /**
     * Existing item being edited. It is set by a tap in EDIT mode and takes priority over
     * selectedObject when both are set.
     */
    private volatile PlacedItem selectedTile = null;
    /**
     * Type chosen through message 70355 for a new placement. While it is set, only the cancel,
     * rotate and ok buttons are shown.
     */
    private volatile Attraction selectedObject = null;
    /**
     * Type whose mainSprite (front image) the next onUpdate should load. It is cleared on every
     * update.
     */
    private volatile Attraction pendingLeft = null;
    /**
     * Type whose extraSprite (back image) the next onUpdate should load. pendingLeft takes
     * priority when both are set.
     */
    private volatile Attraction pendingRight = null;
    /**
     * Visitor type whose two sprites should be loaded. It is served only when no object image was
     * tried in the same update.
     */
    private volatile Attraction pendingEffect = null;

    /**
     * Facing of the moved object, 0 to 3. Facings 1 and 2 are mirrored horizontally, and 2 and 3
     * use the back image. For example, 2 means the back image mirrored.
     */
    private int rotation = 0;
    /**
     * Anchor of the moved object in unzoomed world coordinates. screenToTileX/Y convert it to a
     * tile when drawing and on ok, and dragging adds pointer movement divided by the zoom.
     */
    private PointF selectionPos = new PointF();
    /**
     * Centre of the moved object's footprint diamond, in unzoomed world coordinates.
     * drawObjectControls writes it and onTouch reads it to start a drag, so both lock on it.
     */
    private PointF objectDrawPos = new PointF();

    /**
     * World points of popped smiles. onDraw adds them and onUpdate removes one per call to pay its
     * reward.
     */
    private LinkedList popPositions = new LinkedList();
    /**
     * Active CoinJumper effects, locked on the list itself. onUpdate starts and prunes them,
     * onDraw draws them and handleTap hit-tests them.
     */
    private LinkedList effectList = new LinkedList();
    /**
     * Non-null only during captureWorldImage. While it is set, onDraw loads missing images inline
     * through refreshFrame and reports progress per item.
     */
    private PointerHandler screenshotCallback = null;

    // profiling, debugging.
    private Stopwatch drawTimer = new Stopwatch();
    /**
     * Only reset together in onDraw, after drawTimer's compensation goes above 20.
     */
    private Stopwatch updateTimer = new Stopwatch();
    private Stopwatch textTimer = new Stopwatch();
    private Stopwatch effectTimer = new Stopwatch();
    private Stopwatch miscTimer = new Stopwatch();

    // ------ constructor ------
    public FieldEditScene(ApplicationMain app, ActivityMain appActivity) {
        // Lets the inherited drag scrolling move the field on both axes.
        super(app, appActivity);
        super.setAxisEnabled(true, true);

        // All UI texts are read once here and kept for the life of the scene.
        Resources res = this.app.getResources();
        inventoryLabel = res.getString(R.string.edit_button_inventory);
        deleteLabel = res.getString(R.string.edit_button_delete);
        cancelLabel = res.getString(R.string.edit_button_cancel);
        rotateLabel = res.getString(R.string.edit_button_rotate);
        saveLabel = res.getString(R.string.edit_button_save);

        buildStartText = res.getString(R.string.loading_ride_build_start);
        buildFinishText = res.getString(R.string.loading_ride_build_finish);
        harvestRideText = res.getString(R.string.loading_ride_harvest);
        harvestStoreText = res.getString(R.string.loading_store_harvest);
        harvestMascotText = res.getString(R.string.loading_mascot_harvest);
        cleanText = res.getString(R.string.loading_clean);
        runRideText = res.getString(R.string.loading_ride_run_start);
        runMascotText = res.getString(R.string.loading_mascot_run_start);
        repairFinishText = res.getString(R.string.loading_ride_repair_finish);
        helpSendText = res.getString(R.string.loading_help_send);
        helpReceiveText = res.getString(R.string.loading_help_receive);
        garuSpendText = res.getString(R.string.loading_garu_spend);

        lowLevelAlert = res.getString(R.string.dialog_alert_low_level);
        pushInventoryAlert = res.getString(R.string.dialog_alert_push_inventory);
        buildingTitle = res.getString(R.string.textfield_edit_building);
        deleteConfirmText = res.getString(R.string.dialog_confirm_delete);

        // shortcuts to the game data and field models.
        this.gameDataLoader = this.app.gameDataLoader;
        // Shortcut to the app's field model. It is the FieldManager that every item lookup, move
        // and notice in this class goes through.
        this.tileGrid = this.app.serverManager;

        shapePaint.setAntiAlias(true);

        // Builds the grey filter once. Saturation 0 turns the stolen-item sprite fully grey.
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.0f);
        grayFilter = new ColorMatrixColorFilter(grayMatrix);

        // The holder starts with an empty list, so the first frame can iterate it before
        // fillRenderList adds anything.
        tileList = new ObjectHolder();
        tileList.value = new LinkedList<PlacedItem>();
    }

    @Override
    public final void setScreenSize(int width, int height) {
        // Picks the bitmap density from uiScale. For example, uiScale 0.5 gives density 0.5 and
        // 40×20 tiles, and any larger scale gives 1.0 and 80×40 tiles. This runs before onAttach
        // computes the tile sizes.
        super.setScreenSize(width, height);
        density = (uiScale <= 0.5f) ? 0.5f : 1.0f;
    }

    /**
     * Stores the HUD listener that gets the 70005 edit-end events and the panel that handleTap
     * opens for tapped items.
     */
    public final void setController(ParkHudLayer listener, BuildingInfoPanel handler) {
        fieldListener = listener;
        clickHandler = handler;
    }

    /**
     * Isometric projection of a tile corner to unzoomed world coordinates. At density 1, tile
     * (3,1) gives x = (3−1)·40 = 80 and y = (3+1)·20 = 80.
     */
    private float tileToScreenX(int tx, int ty) {
        return (tx - ty) * halfTileWidth;
    }
    private float tileToScreenY(int tx, int ty) {
        return (tx + ty) * halfTileHeight;
    }
    /**
     * Inverse of the projection, truncated toward zero. At density 1, the point (80,80) gives x =
     * 80/80 + 80/40 = 3, and screenToTileY gives 80/40 − 80/80 = 1, which is the tile (3,1) again.
     */
    private int screenToTileX(float x, float y) {
        return (int)(x / tileWidth + y / tileHeight);
    }
    private int screenToTileY(float x, float y) {
        return (int)(y / tileHeight - x / tileWidth);
    }
    /**
     * Distance from a tile anchor to the top of the object's image plus its balloonIconPosition,
     * used to place status notices. At density 1, a type 3 tiles high with a 200-pixel image and
     * position 10 gives 120 − 200 + 10 = −70.
     */
    private float objectOffsetY(Attraction type) {
        return type.tileHeight * tileHeight - type.imageHeight * density + type.balloonIconPosition;
    }

    /**
     * Loads every sprite, sets the tile sizes from density, centres the camera and builds the
     * layout. It must follow setScreenSize, and it sets initialized last so update, touch and draw
     * wait until everything exists.
     */
    @Override
    protected final void onAttach() {
        this.app.floatingLabels.setSpeedScale(scale);
        // The view starts with screen size. Only captureWorldImage changes it, for the length of a
        // capture.
        this.worldWidth = this.screenWidth;
        this.worldHeight = this.screenHeight;

        Sprite balloonSprite1 = new Sprite(loadBitmap(R.drawable.ui_effect_baloon01));
        Sprite balloonSprite2 = new Sprite(loadBitmap(R.drawable.ui_effect_baloon02));
        this.app.floatingLabels.setLayers(balloonSprite1, balloonSprite2);
        // The drag pick radius scales with the screen, so the same physical area picks up the
        // object on every device.
        this.touchRadius = scaleToScreen(160.0f);

        textPaint.setTextSize(scaleToScreen(BASE_TEXT_SIZE));
        overlayPaint.setColor(0xFF006600);

        halfWidth = this.screenWidth * 0.5f;
        halfHeight = this.screenHeight * 0.5f;

        // Tile size depends on density. At 0.5 the field is drawn at half size, which matches the
        // bitmaps loaded at that density.
        tileWidth = FieldEditScene.this.density * 80.0f;
        tileHeight = FieldEditScene.this.density * 40.0f;
        halfTileWidth = tileWidth * 0.5f;
        halfTileHeight = tileHeight * 0.5f;
        Log.d("ThemePark", "tile dimensions. " + halfTileWidth + " " + halfTileHeight);

        // center the camera on the middle of the grid.
        cameraOrigin.x = tileToScreenX(126, 126);
        // Tile (126,126) has x = 0 and y = 252·halfTileHeight, which is 5040 at density 1.
        cameraOrigin.y = tileToScreenY(126, 126);
        // Puts cameraOrigin at the screen centre. For example, at density 1 on an 800×480 screen
        // the offset becomes (−400, 4800).
        offset.x = cameraOrigin.x - halfWidth;
        offset.y = cameraOrigin.y - halfHeight;

        // The array holds eleven entries, and onDraw picks a random index below its length, so
        // every slot must be filled here.
        smileIcons = new AnimatedSprite[11];
        loadSmileIcon(0, R.drawable.ui_smile_icon01_touch1, R.drawable.ui_smile_icon01_touch2);
        loadSmileIcon(1, R.drawable.ui_smile_icon02_touch1, R.drawable.ui_smile_icon02_touch2);
        loadSmileIcon(2, R.drawable.ui_smile_icon03_touch1, R.drawable.ui_smile_icon03_touch2);
        loadSmileIcon(3, R.drawable.ui_smile_icon04_touch1, R.drawable.ui_smile_icon04_touch2);
        loadSmileIcon(4, R.drawable.ui_smile_icon05_touch1, R.drawable.ui_smile_icon05_touch2);
        loadSmileIcon(5, R.drawable.ui_smile_icon06_touch1, R.drawable.ui_smile_icon06_touch2);
        loadSmileIcon(6, R.drawable.ui_smile_icon07_touch1, R.drawable.ui_smile_icon07_touch2);
        loadSmileIcon(7, R.drawable.ui_smile_icon08_touch1, R.drawable.ui_smile_icon08_touch2);
        loadSmileIcon(8, R.drawable.ui_smile_icon09_touch1, R.drawable.ui_smile_icon09_touch2);
        loadSmileIcon(9, R.drawable.ui_smile_icon10_touch1, R.drawable.ui_smile_icon10_touch2);
        loadSmileIcon(10, R.drawable.ui_smile_icon11_touch1, R.drawable.ui_smile_icon11_touch2);

        // Expansion arrows. updateLayout positions them in world coordinates and handleTap
        // hit-tests them.
        expandLeftSprite = new Sprite(loadBitmap(R.drawable.map_tile_expand_left));
        expandRightSprite = new Sprite(loadBitmap(R.drawable.map_tile_expand_right));

        loadingBg = new Sprite(loadBitmap(R.drawable.ui_play_loading_bg));
        loadingBarBg = new Sprite(loadBitmap(R.drawable.ui_play_loading_barbg));
        loadingBar = new Sprite(loadBitmap(R.drawable.ui_play_loading_bar));

        // Each status icon loads two frames, then resetTiming and setLooping make it alternate
        // while it is drawn.
        constructIcon = new AnimatedSprite();
        constructIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_construct01));
        constructIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_construct02));
        constructIcon.resetTiming();
        constructIcon.setLooping();

        constructFinishIcon = new AnimatedSprite();
        constructFinishIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_constructfinish01));
        constructFinishIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_constructfinish02));
        constructFinishIcon.resetTiming();
        constructFinishIcon.setLooping();

        collectIcon = new AnimatedSprite();
        collectIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operatercollect01));
        collectIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operatercollect02));
        collectIcon.resetTiming();
        collectIcon.setLooping();

        mascotIcon = new AnimatedSprite();
        mascotIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_mascot01));
        mascotIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_mascot02));
        mascotIcon.resetTiming();
        mascotIcon.setLooping();

        stealIcon = new AnimatedSprite();
        stealIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_steal01));
        stealIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_steal02));
        stealIcon.resetTiming();
        stealIcon.setLooping();

        repairNeedIcon = new AnimatedSprite();
        repairNeedIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairneed01));
        repairNeedIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairneed02));
        repairNeedIcon.resetTiming();
        repairNeedIcon.setLooping();

        operatorNeedIcon = new AnimatedSprite();
        operatorNeedIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operaterneed01));
        operatorNeedIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operaterneed02));
        operatorNeedIcon.resetTiming();
        operatorNeedIcon.setLooping();

        repairIcon = new AnimatedSprite();
        repairIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repair01));
        repairIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repair02));
        repairIcon.resetTiming();
        repairIcon.setLooping();

        repairFinishIcon = new AnimatedSprite();
        repairFinishIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairfinish01));
        repairFinishIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairfinish02));
        repairFinishIcon.resetTiming();
        repairFinishIcon.setLooping();

        constructHelpIcon = new AnimatedSprite();
        constructHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_constructhelp01));
        constructHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_constructhelp02));
        constructHelpIcon.resetTiming();
        constructHelpIcon.setLooping();

        operationHelpIcon = new AnimatedSprite();
        operationHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operationhelp01));
        operationHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_operationhelp02));
        operationHelpIcon.resetTiming();
        operationHelpIcon.setLooping();

        repairHelpIcon = new AnimatedSprite();
        repairHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairhelp01));
        repairHelpIcon.addFrame(loadBitmap(R.drawable.ui_play_icon_repairhelp02));
        repairHelpIcon.resetTiming();
        repairHelpIcon.setLooping();

        photoFrame = new Sprite(loadBitmap(R.drawable.ui_play_icon_photoframe));
        // Starts without a bitmap. The code-14 branch of onDraw supplies one before each draw.
        photoImage = new Sprite(null);

        // Takes its bitmap from the scene manager instead of loadBitmap, then aligns it to the
        // top-right corner.
        exitButton = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_screen_exit));
        exitButton.setPosition(screenWidth - exitButton.getWidth(), 0.0f);

        keepButton = new Sprite(loadBitmap(R.drawable.ui_edit_button_keep));
        sellButton = new Sprite(loadBitmap(R.drawable.ui_edit_button_sell));
        cancelButton = new Sprite(loadBitmap(R.drawable.ui_edit_button_cancel));
        rotateButton = new Sprite(loadBitmap(R.drawable.ui_edit_button_rotation));
        okButton = new Sprite(loadBitmap(R.drawable.ui_edit_button_ok));

        // The casts expect these codes to hold Attraction entries. A missing entry leaves the
        // field null, which makes onDraw skip the matching items.
        this.balloonIcon2 = (Attraction) this.app.gameDataLoader.gameObjects.get(1011);
        this.balloonIcon3 = (Attraction) this.app.gameDataLoader.gameObjects.get(1012);
        this.balloonIcon4 = (Attraction) this.app.gameDataLoader.gameObjects.get(1013);
        this.balloonIcon6 = (Attraction) this.app.gameDataLoader.gameObjects.get(1014);

        this.balloonBack2 = (Attraction) this.app.gameDataLoader.gameObjects.get(1015);
        this.balloonBack3 = (Attraction) this.app.gameDataLoader.gameObjects.get(1016);
        this.balloonBack4 = (Attraction) this.app.gameDataLoader.gameObjects.get(1017);
        this.balloonBack6 = (Attraction) this.app.gameDataLoader.gameObjects.get(1018);

        // Default gold and XP icons are stored on the data loader for use outside this scene.
        this.app.gameDataLoader.imageSlotA = new Sprite(
                this.loadBitmap(R.drawable.icon_default_gold));
        this.app.gameDataLoader.imageSlotB = new Sprite(
                this.loadBitmap(R.drawable.icon_default_xp));

        // Builds gridPath, the scroll bounds and the arrow positions. It needs the tile sizes and
        // arrow sprites made above, so it must stay after them.
        this.updateLayout();
        this.initialized = true;
    }
    /**
     * Builds one smile icon from a touch frame and a getting frame, loaded at the scene density.
     * Unlike the status icons it is not set to loop, because onDraw picks its frame with
     * setCurrentFrame.
     */
    private void loadSmileIcon(int index, int touchID, int gettingID) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.addFrame(this.app.createBitmapFromResource(touchID, 320, density));
        sprite.addFrame(this.app.createBitmapFromResource(gettingID, 320, density));
        smileIcons[index] = sprite;
    }
    /**
     * Looks up the theme by tileCode, then the backgroundTile type it names, and loads that type's
     * front image as a repeating shader on the ground paint. If any step finds nothing, it returns
     * false and leaves the current shader in place.
     */
    public final boolean applyFloorTexture(int tileCode) {
        // returns true if the texture shader has been applied.
        ListEntry info = (ListEntry) this.app.gameDataLoader.themesByNumber.get(tileCode);

        if (info != null) {
            Attraction atc = (Attraction) this.app.gameDataLoader.gameObjects.get(info.backgroundTile);
            if (atc != null) {
                Bitmap bitmap = this.app.createBitmapFromResource(atc.imageFrontId, 320, density);
                if (bitmap != null) {
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    this.overlayPaint.setShader(shader);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Stops any playing sound when the scene is shown.
     */
    @Override
    public final void onShow() {
        this.activity.requestSoundStop();
    }

    /**
     * Handles messages from other scenes by ID. Each branch changes mode, selection or flags, or
     * adds a notice, and the changes show on the next update or frame.
     */
    @Override
    protected final void onMessage(int messageID, Object param) {
        // Edit mode starts only from idle, so a message that arrives during a placement is
        // ignored.
        if (messageID == 70003) {
            if (mode == MODE_IDLE) {
                FieldEditScene.mode = MODE_EDIT;
                this.showHud = false;
            }
        } else if (messageID == 70012) {
            // Sells the selected item with refund and without returning it to inventory, the same
            // as demolishSelected(false) from the sell button.
            this.demolishSelected(false);
        } else if (messageID == 70232) {
            this.updateLayout();
        } else if (messageID == 70355) {
            // Starts placing a new type. The facing is adjusted first so it is valid for this
            // type.
            if (param != null && param instanceof Attraction) {
                this.selectedObject = (Attraction) param;
                this.cameraMode = 0;
                // A type that cannot turn keeps facing 3 only if it has a back image and the old
                // facing was not 0. Otherwise it resets to 0.
                if (!this.selectedObject.directionChange) {
                    if (this.selectedObject.imageBackId > 0 && this.rotation != 0) {
                        this.rotation = 3;
                    } else {
                        this.rotation = 0;
                    }
                }
                // With no back image, the facings that would use it are mapped to front-image
                // ones: 2 (mirrored back) becomes 1 (mirrored front) and 3 becomes 0.
                if (this.selectedObject.imageBackId == 0) {
                    if (this.rotation == 2) {
                        this.rotation = 1;
                    }
                    if (this.rotation == 3) {
                        this.rotation = 0;
                    }
                }
                // Anchors the new object at the screen centre in world terms. It is raised by half
                // the footprint height so the footprint diamond sits centred on screen.
                this.selectionPos.x = this.offset.x + halfWidth;
                this.selectionPos.y = this.offset.y + halfHeight - selectedObject.tileHeight * halfTileHeight;
                FieldEditScene.mode = MODE_PLACE;
                this.showHud = false;
            }
        } else if (messageID == 70358) {
            // Switches a new placement to MOVE. The ok handler then treats it as a return from
            // inventory and consumes that inventory item.
            if (mode == MODE_PLACE) {
                FieldEditScene.mode = MODE_MOVE;
            }
        } else if (messageID == 70212) {
            // Starts operating the item at the given tile. Its current notice is replaced by a
            // progress notice whose bundle is this message's own bundle, with command fields
            // added.
            if (param != null && param instanceof Bundle) {
                Bundle cmd = (Bundle) param;
                int tx = cmd.getInt("obj_tile_x");
                int ty = cmd.getInt("obj_tile_y");
                PlacedItem item = this.tileGrid.findItemAt(tx, ty);

                if (item != null) {
                    this.tileGrid.removeNoticeAt(item.x, item.y);
                    Attraction type = item.getType();
                    if (type != null) {
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "operate");
                        // Category 100300 gets the mascot text and every other category gets the
                        // ride text.
                        if (type.category == 100300)
                            cmd.putString("text", this.runMascotText);
                        else
                            cmd.putString("text", this.runRideText);

                        // The text coordinates are the tile anchor. The notice itself is placed
                        // higher, at the image top given by objectOffsetY.
                        float x = this.tileToScreenX(item.x, item.y);
                        float y = this.tileToScreenY(item.x, item.y);
                        cmd.putFloat("coord_text_x", x);
                        cmd.putFloat("coord_text_y", y);

                        y += this.objectOffsetY(type);
                        this.tileGrid.addNoticeWithTime(item, x, y, this.loadingBg, cmd);
                    }
                }
            }
        } else if (messageID == 70120) {
            // Drops every coin effect and removes the ground texture. The green colour stays until
            // applyFloorTexture sets a new shader.
            synchronized (this.effectList) {
                this.effectList.clear();
            }
            this.overlayPaint.setShader(null);
        } else if (messageID == 70122) {
            // prepare sprites at next update.
            this.introDone = false;
            // A zero start time makes onUpdate restart the intro timer on its next call.
            this.introStartTime = 0;
        } else if (messageID == 70383) {
            this.isInputBlocked = false;
        } else if (messageID == 70394) {
            this.isInputBlocked = true;
        } else if (messageID == 70909) {
            // Asks the tutorial for step 70912 when the string names this check and no item of
            // type 4001 is placed.
            if (param != null && param instanceof String) {
                String text = (String) param;

                if (text.compareTo("is_ride_not_exist") == 0) {
                    if (this.tileGrid.findItemByType(4001) == null) {
                        this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70912, null);
                    }
                }
            }
        } else if (messageID == 70917) {
            // Finds the tutorial target item for the named command, only in the player's own park.
            // It sends its screen position to the tutorial with message 70919 when its notice code
            // is the one the step expects.
            if (param != null && param instanceof String) {
                String command = (String) param;
                PlacedItem item = null;

                if (this.app.gameDataManager.visitedPlayerId == 0) {
                    if (command.compareTo("mascot_ready") == 0)
                        item = this.tileGrid.findItemByType(7001);
                    else if (command.compareTo("mascot_operating") == 0)
                        item = this.tileGrid.findItemByType(7001);
                    else if (command.compareTo("ride_construction") == 0)
                        item = this.tileGrid.findItemByType(4001);
                    else if (command.compareTo("ride_ready") == 0)
                        item = this.tileGrid.findItemByType(4001);
                    else if (command.compareTo("ride_operating") == 0)
                        item = this.tileGrid.findItemByType(4001);
                }

                if (item != null) {
                    float x = this.tileToScreenX(item.x, item.y);
                    float y = this.tileToScreenY(item.x, item.y);

                    // Applies the live zoom, then subtracts the offset, so dx and dy are screen
                    // pixels.
                    x = ParkUtils.lerp(x, this.cameraOrigin.x, this.zoomScale);
                    y = ParkUtils.lerp(y, this.cameraOrigin.y, this.zoomScale);

                    float dx = x - this.offset.x;
                    float dy = y - this.offset.y;
                    Attraction type = item.getType();
                    // Moves the point down half the footprint height, to the middle of the
                    // footprint diamond.
                    if (type != null) dy += type.tileHeight * this.halfTileHeight;
                    // Packs both truncated pixel values into one Long for the message.
                    Long param2 = ParkUtils.packInts((int) dx, (int) dy);

                    // The expected notice codes are 4 for mascot_ready and ride_ready, 2 for
                    // ride_construction, and 0 (no notice) for mascot_operating and
                    // ride_operating.
                    if (command.compareTo("mascot_ready") == 0) {
                        if (item.getVisitorCount() == 4)
                            this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, param2);
                    } else if (command.compareTo("mascot_operating") == 0) {
                        if (item.getVisitorCount() == 0)
                            this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, param2);
                    } else if (command.compareTo("ride_construction") == 0) {
                        if (item.getVisitorCount() == 2)
                            this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, param2);
                    } else if (command.compareTo("ride_ready") == 0) {
                        if (item.getVisitorCount() == 4)
                            this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, param2);
                    } else if (command.compareTo("ride_operating") == 0) {
                        if (item.getVisitorCount() == 0)
                            this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, param2);
                    }
                }
            }
        } else if (messageID == 70929) {
            // The message completeBuild sends before it reads isLevelBlocked. Getting it here
            // marks the finish as blocked.
            this.isLevelBlocked = true;
        }
    }

    @Override
    public final void onUpdate(long evtTime) {
        // Runs once per game tick. It serves at most one object image request, or otherwise the
        // visitor request, updates visitors and effects, pays for one popped smile, and finishes
        // the intro.
        if (this.initialized) {
            // Recycles bitmaps between frames, after onDraw has marked the ones in use.
            if (this.needsSync) {
                this.app.gameDataLoader.recycleUnusedBitmaps();
                this.needsSync = false;
            }

            // pick one pending object image to load: the primary image first, then the flipped one.
            Attraction a = null;
            // a is the front-image request and b ends up as the type to load. loadSprite true
            // means the back image goes to extraSprite.
            Attraction b = null;
            boolean loadSprite = false;

            // No request is served until the app's bitmap retry time has passed, so loading pauses
            // after a failure.
            if (this.app.bitmapRetryTime < evtTime) {
                a = this.pendingLeft;
                b = this.pendingRight;
                // A front request whose sprite already exists is dropped.
                if (a != null && a.mainSprite != null)
                    a = null;

                // With no front request, a back request is served unless its extraSprite already
                // exists. If a front request remains, it takes the slot and the back request
                // waits.
                if (a == null) {
                    if (b != null) {
                        if (b.extraSprite != null)
                            b = null;
                        else
                            loadSprite = true;
                    }
                } else
                    b = a;
            }

            // Loads the chosen image at the scene density: the back image for extraSprite,
            // otherwise the front image.
            if (b != null) {
                Bitmap image = null;

                if (loadSprite) {
                    image = this.app.createBitmapFromResource(b.imageBackId, 320, density);
                } else {
                    image = this.app.createBitmapFromResource(b.imageFrontId, 320, density);
                }

                // Goes on if the image loaded, or if the type has neither image ID. In that case a
                // Sprite around the null image is stored, so drawing stops asking for it.
                if (image != null || b.imageFrontId == 0 && b.imageBackId == 0) {
                    Sprite sprite = null;

                    // A type with an animation sheet gets a StateSprite: the loaded image plus an
                    // overlay layer. If the overlay fails, the base image is recycled and nothing
                    // is stored, so the next frame asks again.
                    if (b.zwoptexImageId != 0 && b.zwoptexPlistId != 0) {
                        Bitmap overlay = app.createBitmapFromResource(b.zwoptexImageId, 320, density);

                        if (overlay == null) {
                            if (image != null)
                                image.recycle();
                        } else {
                            StateSprite compound = new StateSprite(image);
                            sprite = compound;

                            // Size and scale are in density-scaled pixels. If the frame list does
                            // not load, this only logs it, and the sprite is still stored.
                            compound.setHalfSize(b.imageWidth * density, b.imageHeight * density);
                            compound.setScaleFactor(density);
                            compound.setPrimaryLayer(overlay, b.animationDelayTime);

                            if (!compound.loadPrimaryLayer(app.getResources(), b.zwoptexPlistId, app.xmlFactory)) {
                                Log.d("ThemePark", "texture not loaded. " + b.zwoptexPlistId +
                                        " " + this.gameDataLoader.resourceNameById(b.zwoptexPlistId));
                            }

                            // The boarding layer is optional. It is added only when its ID is set
                            // and its image loads.
                            if (b.zwoptexImageBoardingId > 0) {
                                Bitmap secondaryImage = this.app.createBitmapFromResource(b.zwoptexImageBoardingId, 320, density);

                                if (secondaryImage != null) {
                                    compound.setSecondaryLayer(secondaryImage, b.animationDelayTimeBoarding, b.animationDelayTimeSection, b.animationPlayTime);

                                    if (!compound.loadSecondaryLayer(app.getResources(), b.zwoptexPlistBoardingId, app.xmlFactory)) {
                                        Log.d("ThemePark", "texture not loaded. " + b.zwoptexPlistBoardingId +
                                                " " + this.gameDataLoader.resourceNameById(b.zwoptexPlistBoardingId));
                                    }
                                }
                            }
                        }
                    } else
                        sprite = new Sprite(image);

                    // Stored under the loader lock that onDraw holds while it reads sprites.
                    // Clearing outline drops the cached base shape, and drawBaseShape rebuilds it
                    // if that shape is still needed.
                    if (sprite != null) {
                        synchronized (this.app.gameDataLoader.lock) {
                            if (loadSprite)
                                b.extraSprite = sprite;
                            else
                                b.mainSprite = sprite;
                            b.outline = null;
                        }

                        // Each new sprite during the intro restarts its timer, so the intro ends
                        // 500 ms after the last image appears.
                        if (!introDone)
                            introStartTime = evtTime;
                        this.tileGrid.refreshItemsOfType(b);
                    }
                }
                // One load attempt per update: when an object image was tried, the visitor request
                // is dropped here, and the next frame raises it again.
                this.pendingEffect = null;
            }

            // Requests last only one update. onDraw sets them again every frame while sprites are
            // missing.
            this.pendingLeft = null;
            this.pendingRight = null;

            // always update tile effects
            this.tileGrid.spawnRoadLink();
            // Visitor spawning runs every update, whether or not any image loaded.
            this.tileGrid.spawnVisitor(evtTime);

            Attraction effector = null;
            // Visitor sprites wait for the same retry time as object images.
            if (this.app.bitmapRetryTime < evtTime) {
                effector = this.pendingEffect;
            }

            if (effector != null) {
                StateSprite sprite = null;
                StateSprite shadow = null;
                // Loads the B sheet first and the main sheet only if B loaded. If either is
                // missing, both are recycled, so a type gets both sprites or neither.
                Bitmap image = this.app.createBitmapFromResource(effector.zwoptexImageBId, 320, density * FieldEditScene.SHADOW_SCALE);
                Bitmap shade = null;

                if (image != null) {
                    shade = this.app.createBitmapFromResource(effector.zwoptexImageId, 320, density * FieldEditScene.SHADOW_SCALE);
                }

                if (image == null || shade == null) {
                    if (image != null) image.recycle();
                    if (shade != null) shade.recycle();
                } else {
                    // The B sheet becomes extraSprite and the main sheet becomes mainSprite. Their
                    // frame lists come from the matching plist IDs.
                    shadow = new StateSprite(null);
                    shadow.setScaleFactor(density * FieldEditScene.SHADOW_SCALE);
                    shadow.setPrimaryLayer(image, effector.animationDelayTime);
                    shadow.loadPrimaryLayer(app.getResources(), effector.zwoptexPlistBId, app.xmlFactory);

                    sprite = new StateSprite(null);
                    sprite.setScaleFactor(density * FieldEditScene.SHADOW_SCALE);
                    sprite.setPrimaryLayer(shade, effector.animationDelayTime);
                    sprite.loadPrimaryLayer(app.getResources(), effector.zwoptexPlistId, app.xmlFactory);
                }

                // Both are stored together under the loader lock, so drawing never sees only one
                // of them.
                if (sprite != null && shadow != null) {
                    synchronized (this.app.gameDataLoader.lock) {
                        effector.extraSprite = shadow; // shadow
                        effector.mainSprite = sprite;
                    }

                    if (!introDone)
                        introStartTime = evtTime;
                }
                this.pendingEffect = null;
            }
            // Refreshes the field's reservations after loading and visitor updates.
            this.tileGrid.refreshReservations();

            // Starts every jumper with the current time until it meets the first finished one.
            // That one is removed and the loop stops, so one finished jumper goes per update and
            // the jumpers after it are not started this time.
            synchronized (this.effectList) {
                for (int index=0; index < this.effectList.size(); index++) {
                    CoinJumper jumper = (CoinJumper)this.effectList.get(index);

                    if (jumper.isFinished()) {
                        this.effectList.remove(index);
                        break;
                    }
                    jumper.start(evtTime, this.app);
                }
            }

            // Removes floating labels whose time is over.
            this.app.floatingLabels.removeExpired();

            // start smile effects.
            PointF item = null;

            // Takes the oldest popped smile. Two pops in one frame are paid on two successive
            // updates.
            synchronized (this.popPositions) {
                if (this.popPositions.size() > 0) {
                    item = (PointF) popPositions.removeFirst();
                }
            }

            if (item != null) {
                // Reward sizes come from the player's level. If there is no entry for the level,
                // the pop is dropped with no reward.
                SmileInfo info = this.app.gameDataLoader.getSmileInfo(this.app.gameDataManager.playerLevel);

                if (info != null) {
                    int goldCount = info.dropMoney;
                    int expCount = info.dropXp;
                    CoinJumper gold = null;
                    CoinJumper exp = null;

                    // start coin and exp animation.
                    if (goldCount > 0) {
                        gold = CoinJumper.create(this.scale, item.x, item.y);
                        gold.setGoldAmount(goldCount);
                    }

                    if (expCount > 0) {
                        exp = CoinJumper.create(this.scale, item.x, item.y);
                        exp.setXpAmount(expCount);
                    }

                    synchronized (this.effectList) {
                        if (gold != null) effectList.add(gold);
                        if (exp != null) effectList.add(exp);
                    }
                    // Counts the pop and credits gold and XP at once. The jumpers are only the
                    // visible effect.
                    this.app.gameDataManager.statBalloonPopCount++;
                    this.app.gameDataManager.addGold(goldCount);
                    this.app.gameDataManager.addExperience(expCount);
                    this.tileGrid.tickVisitorQuota();
                }
            }

            // The intro ends 500 ms after its start or last load, or at once when memory runs out.
            // The background scene then gets message 70113 if it exists, and the activity gets a
            // heartbeat.
            if (!introDone) {
                if (introStartTime == 0) {
                    introStartTime = evtTime;
                }
                if (this.app.outOfMemory || introStartTime + 500 < evtTime) {
                    if (this.sceneManager.hasScene(GameScene.SLOT_BACKGROUND)) {
                        this.sceneManager.sendMessage(GameScene.SLOT_BACKGROUND, 70113, null);
                    }
                    this.activity.sendHeartbeat();
                    introDone = true;
                }
            }
        }
    }
    /**
     * Stops sounds and ends any selection. Only ending a new-object selection returns to IDLE and
     * sends event 70005 with 1, so clearing an edited item leaves EDIT mode on.
     */
    private void clearSelection() {
        this.activity.requestSoundStop();

        if (selectedTile != null) {
            selectedTile = null;
        }

        if (selectedObject != null) {
            this.selectedObject = null;
            FieldEditScene.mode = MODE_IDLE;
            this.fieldListener.onEvent(70005, 1L);
        }
    }
    /**
     * Backs out one step and returns whether anything was cancelled. PLACE and MOVE end the
     * placement. EDIT first drops a selected item, and a second call leaves EDIT with event 70005
     * and 0. In IDLE it returns false.
     */
    public final boolean cancelCurrentEdit() {
        boolean result = true;

        if (mode == MODE_PLACE || mode == MODE_MOVE) {
            this.clearSelection();
            this.showHud = true;

            this.app.playSound(R.raw.sound_edit_cancel);
        } else if (mode == MODE_EDIT) {
            this.app.playSound(R.raw.sound_edit_cancel);

            // object selector mode. or active mode
            if (this.selectedTile != null) {
                this.clearSelection();
            } else {
                FieldEditScene.mode = MODE_IDLE;
                this.showHud = true;
                this.fieldListener.onEvent(70005, 0L);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Handles pointer ids 0 and 1 by action. Down checks the exit and edit buttons, then object
     * pickup, then arms tap detection. Up resolves taps, double taps and zoom snapping. Move
     * drives pinch and object drag. It returns true only on its early exits, and other events also
     * pass to the inherited scroller.
     */
    @Override
    public final boolean onTouch(int idx, int id, float x, float y) {
        // returns true if the touch has been consumed.
        if (this.initialized && this.fadeBitmap == null) {
            // Offset-added but not unzoomed. These are the coordinates the edit buttons are placed
            // in, and handleTap removes the zoom itself.
            float x2 = offset.x + x;
            float y2 = offset.y + y;

            // Pointer ids other than 0 and 1 set no down flag, but the rest of this branch still
            // runs for them.
            if (idx == MotionEvent.ACTION_DOWN) {
                if (id == 0) {
                    this.leftTouchDown = true;
                    this.touchDownA.x = x;
                    this.touchDownA.y = y;
                } else if (id == 1) {
                    this.rightTouchDown = true;
                    this.touchDownB.x = x;
                    this.touchDownB.y = y;
                }
                // Each new pointer restarts the pinch measure, so the first move only records a
                // distance.
                this.pinchDistance = 0;
                Attraction type = this.selectedObject;

                // An existing item's menu shows the screen-space exit button. Tapping it ends the
                // selection, restores the HUD and also leaves EDIT mode.
                if (this.selectedTile != null) {
                    if (this.exitButton.containsPoint(x, y)) {
                        this.clearSelection();
                        this.showHud = true;
                        this.cancelCurrentEdit();
                        return true;
                    }
                    type = this.selectedTile.getType();
                }

                // Only an active selection has menu buttons. They are tested in order cancel,
                // keep, sell, rotate, ok, and the first hit wins.
                if (type != null) {
                    boolean processed = true;

                    if (this.cancelButton.containsPoint(x2, y2)) {
                        this.cancelCurrentEdit();
                    } else if (this.keepButton.isVisible() && this.keepButton.containsPoint(x2, y2)) {
                        this.app.playSound(R.raw.sound_button_click);

                        PlacedItem item = this.selectedTile;
                        if (item != null && item.getConstructEnd() > 0)
                            this.activity.showAlert(this.pushInventoryAlert, false);
                        else {
                            this.demolishSelected(true);
                        }
                    } else if (this.sellButton.isVisible() && this.sellButton.containsPoint(x2, y2)) {
                        if (!type.canBuildContinuous)
                            this.activity.showDialog(ParkGame.ACTION_OPEN_MAP, this.deleteConfirmText, null);
                        else
                            this.demolishSelected(false);
                    } else if (this.rotateButton.containsPoint(x2, y2)) {
                        if (type.directionChange) {
                            int heading = this.rotation + 1;

                            if (type.imageBackId == 0 && heading == 2)
                                this.rotation = 0;
                            else
                                this.rotation = heading % 4;
                            this.app.playSound(R.raw.sound_edit_rotate);
                        } else if (type.imageBackId > 0) {
                            if (this.rotation == 0)
                                this.rotation = 3;
                            else
                                this.rotation = 0;
                            this.app.playSound(R.raw.sound_edit_rotate);
                        } else
                            this.app.playSound(R.raw.sound_button_click);
                    } else if (this.okButton.containsPoint(x2, y2)) {
                        int px = this.screenToTileX(this.selectionPos.x, this.selectionPos.y);
                        int py = this.screenToTileY(this.selectionPos.x, this.selectionPos.y);
                        boolean isConflict = false;

                        // Category 100100 snaps to multiples of its width on both axes, so tile
                        // (7,5) with width 2 becomes (6,4). It conflicts only with an item of the
                        // same code at that tile.
                        if (type.category == 100100) {
                            px = (px / type.tileWidth) * type.tileWidth;
                            py = (py / type.tileWidth) * type.tileWidth;
                            isConflict = this.tileGrid.hasTypeAt(type.code, px, py);
                        } else {
                            // snap road pieces to their grid.
                            if (this.app.roadBuildSnap && type.category == 100500) {
                                px = (px / type.tileWidth) * type.tileWidth;
                                py = (py / type.tileWidth) * type.tileWidth;
                            }

                            // Other categories conflict with any item in the footprint rectangle.
                            // The edited item is passed along with the rectangle.
                            isConflict = this.tileGrid.isAreaBlocked(this.selectedTile, px, py,
                                    px+type.tileWidth-1, py+type.tileHeight-1);
                        }

                        if (isConflict) {
                            this.app.playSound(R.raw.sound_edit_cancel);
                        } else {
                            // a moved road updates the neighbors at its old place.
                            if (this.selectedTile != null && type.category == 100500) {
                                int cx = this.selectedTile.x;
                                int cy = this.selectedTile.y;

                                if (px != cx || py != cy)
                                    updateNeighbors(this.selectedTile);
                            }

                            // update neighbors of placed item.
                            Attraction sponsor = null;

                            // A 100500 piece refits its four neighbours one step away on each
                            // axis. Each change is applied locally and sent as a replace request.
                            if (type.category == 100500) {
                                PlacedItem neighbor = this.tileGrid.findItemAt(px - type.tileWidth, py);
                                Attraction correction = this.gameDataLoader.findRoadTileAt(neighbor, this.selectedTile, px, py);

                                if (correction != null) {
                                    neighbor.setType(correction);
                                    this.sendReplaceCommand(px - type.tileWidth, py, correction.code);
                                }
                                neighbor = this.tileGrid.findItemAt(px + type.tileWidth, py);
                                correction = this.gameDataLoader.findRoadTileAt(neighbor, this.selectedTile, px, py);

                                if (correction != null) {
                                    neighbor.setType(correction);
                                    this.sendReplaceCommand(px + type.tileWidth, py, correction.code);
                                }
                                neighbor = this.tileGrid.findItemAt(px, py - type.tileHeight);
                                correction = this.gameDataLoader.findRoadTileAt(neighbor, this.selectedTile, px, py);

                                if (correction != null) {
                                    neighbor.setType(correction);
                                    this.sendReplaceCommand(px, py - type.tileHeight, correction.code);
                                }
                                neighbor = this.tileGrid.findItemAt(px, py + type.tileHeight);
                                correction = this.gameDataLoader.findRoadTileAt(neighbor, this.selectedTile, px, py);

                                if (correction != null) {
                                    neighbor.setType(correction);
                                    this.sendReplaceCommand(px, py + type.tileHeight, correction.code);
                                }
                                // The piece itself may be swapped for a variant that fits its
                                // surroundings. When one is found, it is used for placement and
                                // reported as "switching".
                                sponsor = this.gameDataLoader.findRoadTileAround(this.tileGrid, type, this.selectedTile, px, py);
                            }

                            // Moving an existing item. The request carries the old footprint
                            // corners, computed before the move.
                            if (this.selectedTile != null) {
                                int cx = this.selectedTile.x;
                                int cy = this.selectedTile.y;
                                int ex = cx + type.tileWidth - 1;
                                int ey = cy + type.tileHeight - 1;

                                // Placing it where it already was only changes facing, and asks
                                // for a refresh when the facing differs.
                                if (px == cx && py == cy) {
                                    // rotation changed, but not moved.
                                    if (this.selectedTile.getDirection() != this.rotation)
                                        this.tileGrid.requestRefresh();
                                } else {
                                    // Flagging the item skips its status icons for one frame while
                                    // its notice is removed and it moves.
                                    this.selectedTile.flagged = true;
                                    this.tileGrid.removeNoticeAt(cx, cy);
                                    this.tileGrid.moveItem(this.selectedTile, px, py, sponsor);
                                }
                                // The facing is set, then the selection is cleared, which keeps
                                // EDIT mode so more items can be tapped.
                                this.selectedTile.setDirection(this.rotation);
                                this.clearSelection();

                                this.activity.addRequestParam("req", (Object) "move");
                                this.activity.addRequestParam("theme", Integer.valueOf(this.app.gameDataManager.currentThemeNumber));
                                this.activity.addRequestParam("x_begin", Integer.valueOf(cx));
                                this.activity.addRequestParam("y_begin", Integer.valueOf(cy));
                                this.activity.addRequestParam("x_end", Integer.valueOf(ex));
                                this.activity.addRequestParam("y_end", Integer.valueOf(ey));
                                this.activity.addRequestParam("dir", Integer.valueOf(this.rotation));
                                this.activity.addRequestParam("to_x", Integer.valueOf(px));
                                this.activity.addRequestParam("to_y", Integer.valueOf(py));
                                if (sponsor != null)
                                    this.activity.addRequestParam("switching", Integer.valueOf(sponsor.code));
                                this.activity.sendPendingRequests(true);
                            } else {
                                // New object. In MOVE mode it comes from inventory, so it is not
                                // charged.
                                long timestamp = System.currentTimeMillis();
                                boolean isReturn = (mode == MODE_MOVE);
                                boolean abortBuild = false;

                                if (isReturn) {
                                    // A true result from consumeInventoryItem sets abortBuild,
                                    // which ends the selection after this placement.
                                    if (this.app.gameDataManager.consumeInventoryItem(type.code))
                                        abortBuild = true;
                                    this.app.gameDataManager.saveInventory();
                                }
                                // Uses the fitted variant when there is one, for pricing as well
                                // as placement.
                                if (sponsor == null) {
                                    sponsor = type;
                                }
                                type = sponsor;
                                // Reward labels are staggered by index: gold 0, XP next, tourist
                                // points last. Labels show only for instant builds.
                                int popIdx = 0;

                                if (!isReturn) {
                                    if (type.priceGold > 0) {
                                        if (type.buildTime == 0) {
                                            this.app.floatingLabels.addRewardLabel(timestamp,
                                                    this.selectionPos.x, this.selectionPos.y,
                                                    type.priceGold,
                                                    FloatingLabels.typeGoldB, 0);
                                            popIdx = 1;
                                        }
                                        // The price is taken first, and the balance is checked
                                        // afterwards. If less than another price remains,
                                        // continuous building stops.
                                        this.app.gameDataManager.addGold(type.priceGold * -1);
                                        if (!app.gameDataManager.hasEnoughGold(type.priceGold))
                                            abortBuild = true;
                                    }

                                    if (type.priceCash > 0) {
                                        this.app.gameDataManager.addCash(type.priceCash * -1);
                                        if (!app.gameDataManager.hasEnoughCash(type.priceCash))
                                            abortBuild = true;
                                    }

                                    // XP is granted at purchase, also for timed builds, whose
                                    // label is skipped.
                                    if (type.buyingXp > 0) {
                                        if (type.buildTime == 0) {
                                            this.app.floatingLabels.addRewardLabel(timestamp,
                                                    this.selectionPos.x, this.selectionPos.y,
                                                    type.buyingXp,
                                                    FloatingLabels.typeXp, popIdx);
                                            popIdx++;
                                        }
                                        this.app.gameDataManager.addExperience(type.buyingXp);
                                    }
                                }

                                if (type.buildTime == 0 && (int)type.buyingTouristPoint > 0) {
                                    this.app.floatingLabels.addRewardLabel(timestamp,
                                            this.selectionPos.x, this.selectionPos.y,
                                            (int)type.buyingTouristPoint,
                                            FloatingLabels.typeGoldC, popIdx);
                                }

                                // place object
                                PlacedItem item = this.tileGrid.placeItem(type, px, py, this.rotation, true, isReturn);
                                // placeItem may return null. Then no request, notice or income
                                // change happens, but the profile is still saved.
                                if (item != null) {
                                    // A returned item reports its own code as origin, or for
                                    // category 100500 the first purchasable code of its group.
                                    int originCode = 0;
                                    if (isReturn) {
                                        originCode = type.code;
                                        if (type.category == 100500) {
                                            originCode = this.app.gameDataLoader.getFirstPurchasableCode(type);
                                        }
                                    }

                                    this.activity.sendBuildRequest(type, px, py, this.rotation, originCode);

                                    // A timed purchase starts with a construction progress notice
                                    // at the item's anchor.
                                    if (!isReturn && type.buildTime > 0) {
                                        Bundle cmd = new Bundle();
                                        cmd.putString("command", "field_object");
                                        cmd.putString("subcommand", "construct_begin");
                                        cmd.putString("text", this.buildStartText);
                                        cmd.putInt("obj_tile_x", item.x);
                                        cmd.putInt("obj_tile_y", item.y);
                                        float x1 = this.tileToScreenX(item.x, item.y);
                                        float y1 = this.tileToScreenY(item.x, item.y);
                                        cmd.putFloat("coord_text_x", x1);
                                        cmd.putFloat("coord_text_y", y1);
                                        this.tileGrid.addNoticeWithTime(item, x1, y1, this.loadingBg, cmd);
                                    }

                                    // The item's tourist points are added to the field's income
                                    // total, and the theme's tourist figures are updated.
                                    this.tileGrid.incomeTotal += type.buyingTouristPoint;
                                    this.app.gameDataManager.updateThemeTourists();
                                    item.updateAttraction(false);
                                }

                                // The selection stays for more copies only for continuous, instant
                                // builds that were not aborted.
                                if (!type.canBuildContinuous || type.buildTime > 0 || abortBuild) {
                                    this.clearSelection();
                                    this.showHud = true;
                                }
                                this.app.gameDataManager.saveProfile();
                            }

                            this.app.playSound(R.raw.sound_edit_complete);
                        }
                    } else {
                        processed = false;
                    }

                    // A button hit consumes the touch. Otherwise the touch may still start a drag
                    // or a scroll.
                    if (processed)
                        return true;

                    // a touch near the moved object starts dragging it.
                    float dx = 0;
                    // The touch distance is measured against the zoomed footprint centre.
                    // objectDrawPos is locked because drawing writes it.
                    float dy = 0;

                    synchronized (this.objectDrawPos) {
                        dx = x2 - ParkUtils.lerp(this.objectDrawPos.x, this.cameraOrigin.x, this.zoomScale);
                        dy = y2 - ParkUtils.lerp(this.objectDrawPos.y, this.cameraOrigin.y, this.zoomScale);
                    }

                    // Inside touchRadius the object is picked up. Returning here keeps the
                    // inherited scroller from seeing this down event.
                    if (dx * dx + dy * dy < this.touchRadius * this.touchRadius) {
                        this.touchDownPos.x = x;
                        this.touchDownPos.y = y;
                        this.isDraggingObject = true;
                        return true;
                    }
                } else if (mode == MODE_EDIT && this.exitButton.containsPoint(x, y)) {
                    this.cancelCurrentEdit();
                    return true;
                }

                // A second pointer turns the gesture into a pinch and cancels any tap.
                if (leftTouchDown && rightTouchDown) {
                    this.touchDownTime = 0; // clear click handling.
                    return true;
                }

                // double tap tracker
                this.touchDownTime = SystemClock.uptimeMillis();
                this.dragLastPos.x = x;
                this.dragLastPos.y = y;
            }
            // Nothing is resolved until both pointers are up, so lifting one finger of a pinch
            // does not count as a tap.
            if (idx == MotionEvent.ACTION_UP) {
                if (id == 0) {
                    leftTouchDown = false;
                } else if (id == 1) {
                    this.rightTouchDown = false;
                }

                if (!leftTouchDown && !this.rightTouchDown) {
                    long millis = SystemClock.uptimeMillis();
                    boolean isTap = false;
                    boolean scrolling = true;

                    this.isDraggingObject = false;
                    // A second tap within 300 ms of the first resets the zoom to 1 around the
                    // touch point and skips the snap below. A single tap records its time.
                    if (this.touchDownTime > 0) {
                        // check for double tap.
                        if (millis - this.lastTapTime < 300) {
                            setZoom(1.0f, false, this.dragLastPos.x, this.dragLastPos.y);
                            this.lastTapTime = 0;
                            scrolling = false;
                        } else {
                            this.lastTapTime = millis;
                            isTap = true;
                        }
                    }
                    this.touchDownTime = 0;

                    // An idle tap handled by handleTap clears lastTapTime, so a quick next tap is
                    // not taken as a double tap, and no smile is spawned.
                    boolean showTapEffect = true;
                    if (isTap) {
                        if (mode == MODE_IDLE) {
                            if (this.handleTap(x2, y2)) {
                                this.lastTapTime = 0;
                                showTapEffect = false;
                            }
                        } else if (mode == MODE_EDIT) {
                            // Removes the zoom to reach world coordinates, then picks the item
                            // covering the tapped tile and copies its position and facing into the
                            // edit state.
                            float x3 = ParkUtils.lerp(x2, cameraOrigin.x, 1.0f / this.zoomScale);
                            float y3 = ParkUtils.lerp(y2, cameraOrigin.y, 1.0f / this.zoomScale);
                            int tx = this.screenToTileX(x3, y3);
                            int ty = this.screenToTileY(x3, y3);

                            PlacedItem item = this.tileGrid.findItemContaining(tx, ty);

                            if (item != null) {
                                this.selectedTile = item;
                                this.cameraMode = 0;
                                this.selectionPos.x = this.tileToScreenX(item.x, item.y);
                                this.selectionPos.y = this.tileToScreenY(item.x, item.y);
                                this.rotation = this.selectedTile.getDirection();
                                this.app.playSound(R.raw.sound_button_click);
                            }
                        }
                    }

                    // The smile is placed at the unzoomed world point, because floating labels are
                    // drawn with the zoom pivot.
                    if (showTapEffect) {
                        this.spawnSmileEffect(ParkUtils.lerp(x2, this.cameraOrigin.x, 1.0f / zoomScale), ParkUtils.lerp(y2, this.cameraOrigin.y, 1.0f / zoomScale));
                    }

                    // Every release that is not a double tap snaps the zoom around the midpoint of
                    // the two touch-downs: above 1.5 to 2, above 0.8 to 1, else 0.5. For example,
                    // 1.3 becomes 1 and 0.7 becomes 0.5.
                    if (scrolling) {
                        float cx = (this.touchDownB.x + this.touchDownA.x) * 0.5f;
                        float cy = (this.touchDownB.y + this.touchDownA.y) * 0.5f;

                        if (this.zoomScale > 1.5f)
                            setZoom(2.0f, false, cx, cy);
                        else if (this.zoomScale > 0.8f)
                            setZoom(1.0f, false, cx, cy);
                        else
                            setZoom(0.5f, false, cx, cy);
                    }
                }
            }
            // During a pinch, each pointer's move updates its point. The zoom follows the ratio of
            // the new distance to the previous one.
            if (idx == MotionEvent.ACTION_MOVE) {
                if (leftTouchDown && rightTouchDown) {
                    if (id == 0) {
                        this.touchDownA.x = x;
                        this.touchDownA.y = y;
                    } else if (id == 1) {
                        this.touchDownB.x = x;
                        this.touchDownB.y = y;
                    }

                    float distance = FloatMath.sqrt((float)(Math.pow(this.touchDownB.x - this.touchDownA.x, 2.0) +
                            Math.pow(this.touchDownB.y - this.touchDownA.y, 2.0)));

                    // For example, a distance going from 200 to 220 at target 1.0 asks for 1.1.
                    // setZoom clamps the result to the 0.5–2 range.
                    if (this.pinchDistance != 0 && distance != this.pinchDistance) {
                        this.setZoom(distance / this.pinchDistance * this.targetZoom, true,
                                (this.touchDownB.x + this.touchDownA.x) * 0.5f,
                                (this.touchDownB.y + this.touchDownA.y) * 0.5f);
                    }
                    this.pinchDistance = distance;
                    // Returning here keeps the inherited scroller out of the pinch.
                    return true;
                }

                // Moving more than 5% of the screen width or height cancels both the tap and any
                // double tap.
                if (Math.abs(this.dragLastPos.x - x) > this.screenWidth * 0.05f ||
                        Math.abs(this.dragLastPos.y - y) > this.screenHeight * 0.05f) {
                    this.touchDownTime = 0;
                    this.lastTapTime = 0;
                }

                // Divides by the zoom so the object follows the finger. At zoom 2, a 20-pixel move
                // shifts it 10 world units.
                if (this.isDraggingObject) {
                    float dx = (x - this.touchDownPos.x) / zoomScale;
                    float dy = (y - this.touchDownPos.y) / zoomScale;

                    this.selectionPos.x += dx;
                    this.selectionPos.y += dy;
                    this.touchDownPos.x = x;
                    this.touchDownPos.y = y;
                }
            }
            // Reached on every action that did not return early, including object drags, so the
            // inherited scroller still gets those events.
            super.onTouch(idx, id, x, y);
        }

        // Returning false leaves the event to other handlers, even when this method acted on it.
        return false;
    }
    /**
     * Removes the selected item. With returnItem it goes back to inventory, otherwise it is sold
     * for its refund. The local model changes first, then one delete request is sent and the
     * profile is saved.
     */
    private void demolishSelected(boolean returnItem) {
        Attraction unplacedType = null;

        if (this.selectedTile != null) {
            unplacedType = this.selectedTile.getType();
        }

        if (unplacedType != null) {
            int cx = selectedTile.x;
            int cy = selectedTile.y;

            // Category 100500 refits its neighbours while the item still exists, because the refit
            // looks up the item.
            if (unplacedType.category == 100500)
                this.updateNeighbors(this.selectedTile);
            this.selectedTile.flagged = true;

            // A sale refunds refundGold with a label. A return to inventory refunds nothing.
            if (!returnItem && unplacedType.refundGold > 0) {
                long timestamp = System.currentTimeMillis();
                this.app.floatingLabels.addRewardLabel(timestamp,
                        this.selectionPos.x, this.selectionPos.y,
                        unplacedType.refundGold,
                        FloatingLabels.typeGoldA, 0);
                this.app.gameDataManager.addGold(unplacedType.refundGold);
            }

            // Undoes the tourist points the item added when it was placed.
            this.tileGrid.incomeTotal -= unplacedType.buyingTouristPoint;
            this.app.gameDataManager.updateThemeTourists();

            this.tileGrid.removeNoticeAt(cx, cy);
            this.tileGrid.removeItem(this.selectedTile);
            this.clearSelection();

            int typeCode = unplacedType.code;
            // Category 100500 items go back as the first purchasable code of their group, and that
            // code is also sent as push_code.
            if (returnItem) {
                if (unplacedType.category == 100500) {
                    typeCode = this.app.gameDataLoader.getFirstPurchasableCode(unplacedType);
                }
                this.app.gameDataManager.addInventoryItem(typeCode, 1, false);
            }

            this.activity.addRequestParam("req", (Object) "del");
            this.activity.addRequestParam("theme", Integer.valueOf(this.app.gameDataManager.currentThemeNumber));
            this.activity.addRequestParam("x", Integer.valueOf(cx));
            this.activity.addRequestParam("y", Integer.valueOf(cy));
            if (returnItem && typeCode > 0) {
                this.activity.addRequestParam("push_code", Integer.valueOf(typeCode));
            }
            this.activity.sendPendingRequests(true);
            this.app.gameDataManager.saveProfile();
            this.app.playSound(R.raw.sound_edit_sell);
        }
    }

    /**
     * Handles an idle tap given in offset-added coordinates. It tries, in order, coins, a notice,
     * smiles, the item under the tap, and then the expansion arrows. It returns true when the tap
     * was used, which also stops the smile effect.
     */
    private boolean handleTap(float x, float y) {
        // returns true if the tap has been handled.
        float x2 = ParkUtils.lerp(x, cameraOrigin.x, 1.0f / this.zoomScale);
        float y2 = ParkUtils.lerp(y, cameraOrigin.y, 1.0f / this.zoomScale);

        // Tests jumpers from newest to oldest, so the one drawn last, which is on top, is hit
        // first.
        synchronized (this.effectList) {
            for (int index=this.effectList.size()-1; index >= 0; index--) {
                CoinJumper jumper = (CoinJumper)this.effectList.get(index);

                if (jumper.containsPoint(x2, y2, this.zoomScale)) {
                    jumper.landAndReward(this.app, System.currentTimeMillis());
                    this.app.playSound(R.raw.sound_edit_sell);
                    return true;
                }
            }
        }

        int tx = this.screenToTileX(x2, y2);
        int ty = this.screenToTileY(x2, y2);
        boolean mapCompleted = (this.app.gameDataManager.visitedPlayerId > 0);
        // A notice is tried before the item's tile, so a raised icon can be tapped where it is
        // drawn.
        PlacedItem item = this.tileGrid.findNoticeAt(x2, y2);

        // check for balloon tap.
        if (item == null) {
            // A smile within 45 density-scaled pixels is popped by stamping its time. onDraw later
            // shows the tapped frame and queues the reward.
            RoadLink link = this.tileGrid.findBalloonAt(tx, ty, x2, y2, 45.0f * this.density);

            if (link != null) {
                link.timeOffset = System.currentTimeMillis();
                this.app.playSound(R.raw.sound_balloon_pop);
                return true;
            }
        }

        if (item == null)
            item = this.tileGrid.findItemContaining(tx, ty);

        if (item != null) {
            // The notice code is read through getVisitorCount. Code 1 is a running progress box,
            // so taps on it are absorbed.
            int state = item.getVisitorCount();
            Attraction type = item.getType();

            if (type != null) {
                if (state == 1)
                    return true;

                // While visiting another park, only the help icons 11, 12 and 13 respond. The tap
                // starts a help progress notice and asks the network thread for friend help at the
                // item.
                if (mapCompleted) {
                    if (state == 11 || state == 12 || state == 13) {
                        this.isInputBlocked = false;
                        this.tileGrid.removeDoneNotices();

                        float x1 = this.tileToScreenX(item.x, item.y);
                        float y1 = this.tileToScreenY(item.x, item.y);
                        y1 = this.objectOffsetY(type) + y1;

                        // help flow.
                        Bundle cmd = new Bundle();
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "help_send");
                        cmd.putFloat("coord_text_x", x);
                        cmd.putFloat("coord_text_y", y);
                        cmd.putString("text", this.helpSendText);
                        this.tileGrid.addNoticeWithTime(item, x1, y1, this.loadingBg, cmd);

                        NetworkClient client = this.activity.getNetworkThread();

                        if (client != null) {
                            client.requestFriendHelp(item.x, item.y);
                        }
                        return true;
                    }
                } else {
                    // single player flow.
                    if (state == 3 || state == 5 || state == 6 || state == 10) {
                        this.completeBuild(item, false);
                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                    if (state == 7) {
                        this.tileGrid.removeNoticeAt(item.x, item.y);
                        float x1 = this.tileToScreenX(item.x, item.y);
                        float y1 = this.tileToScreenY(item.x, item.y);
                        y1 = this.objectOffsetY(type) + y1;

                        Bundle cmd = new Bundle();
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "clean");
                        cmd.putString("text", this.cleanText);
                        this.tileGrid.addNoticeWithTime(item, x1, y1, this.loadingBg, cmd);

                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                    if (state == 8) {
                        this.app.serverManager.skipWait(item);
                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                    if (state == 14) {
                        this.tileGrid.removeNoticeAt(item.x, item.y);
                        float x1 = this.tileToScreenX(item.x, item.y);
                        float y1 = this.tileToScreenY(item.x, item.y);
                        y1 = this.objectOffsetY(type) + y1;

                        Bundle cmd = new Bundle();
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "help_receive");
                        cmd.putFloat("coord_text_x", x);
                        cmd.putFloat("coord_text_y", y);
                        cmd.putString("text", this.helpReceiveText);
                        this.tileGrid.addNoticeWithTime(item, x1, y1, this.loadingBg, cmd);

                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                    if (clickHandler.showForBuilding(item)) {
                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                }
            }
        }

        // Tapping an expansion arrow in the player's own park opens the build menu on its expand
        // tab. It still returns false, so a smile also appears.
        if (!mapCompleted && (this.expandLeftSprite.containsPoint(x2, y2) ||
                this.expandRightSprite.containsPoint(x2, y2))) {
            this.app.playSound(R.raw.sound_button_click);
            this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70628, Integer.valueOf(ResourceIds.TAB_EXPAND));
            this.sceneManager.switchScene(GameScene.SLOT_BUILD_MENU);
            this.sceneManager.sendMessage(GameScene.SLOT_BUILD_MENU, 70631, null);
        }
        return false;
    }
    /**
     * Checks the item's construction, then maintenance, then collection end times. It acts on the
     * first that is set and past: it removes the old notice and adds a progress notice whose
     * command fires later from onDraw. cashUsed swaps in the spend text and a "cash" sound.
     */
    public final void completeBuild(PlacedItem item, boolean cashUsed) {
        // check build, repair, or collect completion.
        Attraction type = item.getType();
        if (type != null) {
            long timestamp = System.currentTimeMillis();
            long target = item.getConstructEnd();

            // The tutorial gets a chance to block this finish through message 70929 before the
            // level check.
            if (target > 0 && target < timestamp) {
                // the message handler may set isLevelBlocked.
                this.isLevelBlocked = false;
                this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70929, Integer.valueOf(type.code));

                if (!this.isLevelBlocked) {
                    // purchasePending bypasses the level requirement; "[level]" in the alert text
                    // is replaced with the required level.
                    if (!this.app.purchasePending && this.app.gameDataManager.playerLevel < type.buyingMinimumLevel) {
                        // For example, with a minimum level of 12 the "[level]" token becomes
                        // "12".
                        String alert = this.lowLevelAlert.replace("[level]", "" + type.buyingMinimumLevel);
                        this.activity.showAlert(alert, false);
                    } else {
                        // begin finish sequence.
                        this.tileGrid.removeNoticeAt(item.x, item.y);

                        float x = this.tileToScreenX(item.x, item.y);
                        float y = this.tileToScreenY(item.x, item.y);

                        Bundle cmd = new Bundle();
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "construct_end");
                        // Asks for one balloon per footprint tile spread over the footprint. At
                        // density 1 a 3×3 type sends 9 balloons across x−120 to x+120 and y to
                        // y+60.
                        cmd.putInt("balloon_count", type.tileWidth * type.tileHeight);
                        cmd.putInt("balloon_coord_x_begin", (int) (x - type.tileWidth * this.halfTileWidth));
                        cmd.putInt("balloon_coord_x_end", (int) (type.tileWidth * this.halfTileWidth + x));
                        cmd.putInt("balloon_coord_y_begin", (int) y);
                        cmd.putInt("balloon_coord_y_end", (int) (type.tileHeight * this.halfTileHeight + y));

                        if (cashUsed) {
                            cmd.putString("text", this.garuSpendText);
                            cmd.putString("sound", "cash");
                        } else
                            cmd.putString("text", this.buildFinishText);

                        y = y + this.objectOffsetY(type);
                        this.tileGrid.addNoticeWithTime(item, x, y, this.loadingBg, cmd);
                    }
                }
            } else {
                // check maintenance end.
                target = item.getMaintenanceEnd();
                // Maintenance is checked only when construction is not both set and past.
                if (target > 0 && target < timestamp) {
                    // finishing repair operation.
                    this.tileGrid.removeNoticeAt(item.x, item.y);

                    float x = this.tileToScreenX(item.x, item.y);
                    float y = this.tileToScreenY(item.x, item.y) + this.objectOffsetY(type);

                    Bundle cmd = new Bundle();
                    cmd.putString("command", "field_object");
                    cmd.putString("subcommand", "ready");

                    if (cashUsed) {
                        cmd.putString("text", this.garuSpendText);
                        cmd.putString("sound", "cash");
                    } else
                        cmd.putString("text", this.repairFinishText);
                    this.tileGrid.addNoticeWithTime(item, x, y, this.loadingBg, cmd);
                } else {
                    // check collection.
                    target = item.getCollectEnd();
                    if (target > 0 && target < timestamp) {
                        this.tileGrid.removeNoticeAt(item.x, item.y);
                        float x = this.tileToScreenX(item.x, item.y);
                        float y = this.tileToScreenY(item.x, item.y);

                        Bundle cmd = new Bundle();
                        cmd.putString("command", "field_object");
                        cmd.putString("subcommand", "collect");
                        cmd.putFloat("coord_text_x", x);
                        cmd.putFloat("coord_text_y", y);

                        if (cashUsed) {
                            cmd.putString("text", this.garuSpendText);
                            cmd.putString("sound", "cash");
                        } else {
                            // Only categories 100200, 100300 and 100400 get a harvest text and
                            // gold sound. Other categories collected without cash get no text.
                            if (type.category == 100200) {
                                cmd.putString("text", this.harvestRideText);
                                cmd.putString("sound", "gold");
                            } else if (type.category == 100300) {
                                cmd.putString("text", this.harvestMascotText);
                                cmd.putString("sound", "gold");
                            } else if (type.category == 100400) {
                                cmd.putString("text", this.harvestStoreText);
                                cmd.putString("sound", "gold");
                            }
                        }

                        y = y + this.objectOffsetY(type);
                        this.tileGrid.addNoticeWithTime(item, x, y, this.loadingBg, cmd);
                    }
                }
            }
        }
    }


    /**
     * Refits the four neighbours one footprint step away against this item, using
     * findRoadTileBetween. Each changed neighbour is updated locally and sent as a replace
     * request.
     */
    private void updateNeighbors(PlacedItem item) {
        if (item != null) {
            Attraction pave = item.getType();
            if (pave != null) {
                int px = item.x;
                int py = item.y;

                PlacedItem neighbor = this.tileGrid.findItemAt(px - pave.tileWidth, py);
                Attraction correction = this.gameDataLoader.findRoadTileBetween(neighbor, item);
                if (correction != null) {
                    neighbor.setType(correction);
                    this.sendReplaceCommand(px - pave.tileWidth, py, correction.code);
                }
                neighbor = this.tileGrid.findItemAt(px + pave.tileWidth, py);
                correction = this.gameDataLoader.findRoadTileBetween(neighbor, item);
                if (correction != null) {
                    neighbor.setType(correction);
                    this.sendReplaceCommand(px + pave.tileWidth, py, correction.code);
                }
                neighbor = this.tileGrid.findItemAt(px, py - pave.tileHeight);
                correction = this.gameDataLoader.findRoadTileBetween(neighbor, item);
                if (correction != null) {
                    neighbor.setType(correction);
                    this.sendReplaceCommand(px, py - pave.tileHeight, correction.code);
                }
                neighbor = this.tileGrid.findItemAt(px, py + pave.tileHeight);
                correction = this.gameDataLoader.findRoadTileBetween(neighbor, item);
                if (correction != null) {
                    neighbor.setType(correction);
                    this.sendReplaceCommand(px, py + pave.tileHeight, correction.code);
                }
            }
        }
    }
    /**
     * Queues one replace request for the tile in the current theme and sends the pending requests
     * with false, where move and delete pass true.
     */
    private void sendReplaceCommand(int x, int y, int objectCode) {
        this.activity.addRequestParam("req", (Object) "replace");
        this.activity.addRequestParam("theme", Integer.valueOf(this.app.gameDataManager.currentThemeNumber));
        this.activity.addRequestParam("x", Integer.valueOf(x));
        this.activity.addRequestParam("y", Integer.valueOf(y));
        this.activity.addRequestParam("obj_code", Integer.valueOf(objectCode));
        this.activity.sendPendingRequests(false);
    }
    /**
     * Without adjust, only a new target is recorded, and onDraw eases toward it. With adjust
     * (pinch), the value is clamped to 0.5–2 and applied at once around the focus. A clamped value
     * equal to the target does nothing.
     */
    private void setZoom(float factorLimit, boolean adjust, float x, float y) {
        if (adjust || this.targetZoom != factorLimit) {
            zoomFocus.x = x;
            zoomFocus.y = y;

            if (!adjust) {
                this.targetZoom = factorLimit;
            } else {
                // clamp the zoom range.
                factorLimit = Math.min(Math.max(factorLimit, 0.5f), 2.0f);

                if (factorLimit != this.targetZoom) {
                    this.recenterCamera();
                    this.targetZoom = factorLimit;
                    this.zoomScale = this.targetZoom;
                    this.updateLayout();
                }
            }
        }
    }

    /**
     * Moves cameraOrigin to the world point under zoomFocus, then moves the offset so that point
     * stays at the same screen position. Zooming around the new origin then keeps the focus still.
     */
    private void recenterCamera() {
        float currentX = ParkUtils.lerp(offset.x, cameraOrigin.x, 1.0f / this.zoomScale);
        float currentY = ParkUtils.lerp(offset.y, cameraOrigin.y, 1.0f / this.zoomScale);

        // scaled focus.
        float scaledFocusX = currentX + zoomFocus.x / this.zoomScale;
        float scaledFocusY = currentY + zoomFocus.y / this.zoomScale;

        cameraOrigin.set(scaledFocusX, scaledFocusY);

        float zoomOffsetX = cameraOrigin.x - zoomFocus.x;
        float zoomOffsetY = cameraOrigin.y - zoomFocus.y;

        moveOffset(zoomOffsetX - offset.x, zoomOffsetY - offset.y);
    }
    /**
     * Rebuilds everything that depends on the zoom: the field outline, the scroll bounds and the
     * arrow positions. It runs after every zoom change.
     */
    private void updateLayout() {
        // map tile position => screen-position.
        if (this.gridPath != null) {
            this.gridPath.reset();
            this.gridPath.setFillType(Path.FillType.EVEN_ODD);

            // The four corners come from the field model's edge values, each converted to zoomed
            // coordinates around cameraOrigin.
            float x = this.tileToScreenX(this.tileGrid.leftEdge, this.tileGrid.bottomEdge);
            float y = this.tileToScreenY(this.tileGrid.leftEdge, this.tileGrid.bottomEdge);
            x = ParkUtils.lerp(x, cameraOrigin.x, this.zoomScale);
            y = ParkUtils.lerp(y, cameraOrigin.y, this.zoomScale);
            this.gridPath.moveTo(x, y);

            x = this.tileToScreenX(this.tileGrid.leftA, this.tileGrid.topA);
            y = this.tileToScreenY(this.tileGrid.leftA, this.tileGrid.topA);
            x = ParkUtils.lerp(x, cameraOrigin.x, this.zoomScale);
            y = ParkUtils.lerp(y, cameraOrigin.y, this.zoomScale);
            this.gridPath.lineTo(x, y);

            x = this.tileToScreenX(this.tileGrid.rightA, this.tileGrid.topB);
            y = this.tileToScreenY(this.tileGrid.rightA, this.tileGrid.topB);
            x = ParkUtils.lerp(x, cameraOrigin.x, this.zoomScale);
            y = ParkUtils.lerp(y, cameraOrigin.y, this.zoomScale);
            this.gridPath.lineTo(x, y);

            x = this.tileToScreenX(this.tileGrid.rightB, this.tileGrid.bottomB);
            y = this.tileToScreenY(this.tileGrid.rightB, this.tileGrid.bottomB);
            x = ParkUtils.lerp(x, cameraOrigin.x, this.zoomScale);
            y = ParkUtils.lerp(y, cameraOrigin.y, this.zoomScale);
            this.gridPath.lineTo(x, y);
        }

        // The scroll bounds extend 2 tiles past the field on three sides and 8 tiles above it, so
        // tall objects at the top edge can be scrolled into view.
        float left = this.tileToScreenX(this.tileGrid.leftEdge-2, this.tileGrid.bottomEdge+2);
        float top = this.tileToScreenY(this.tileGrid.leftA-8, this.tileGrid.topA-8);
        float right = this.tileToScreenX(this.tileGrid.rightA+2, this.tileGrid.topB-2);
        float bottom = this.tileToScreenY(this.tileGrid.rightB+2, this.tileGrid.bottomB+2);
        left = ParkUtils.lerp(left, this.cameraOrigin.x, this.zoomScale);
        top = ParkUtils.lerp(top, this.cameraOrigin.y, this.zoomScale);
        right = ParkUtils.lerp(right, this.cameraOrigin.x, this.zoomScale);
        bottom = ParkUtils.lerp(bottom, this.cameraOrigin.y, this.zoomScale);

        // widen the bounds to at least the screen size.
        float width = right - left;
        // Small fields are padded evenly up to the screen size. For example, a 600-pixel width on
        // an 800-pixel screen gains 100 pixels on each side.
        if (width < this.screenWidth) {
            left -= (this.screenWidth - width) * 0.5f;
            right += (this.screenWidth - width) * 0.5f;
        }
        float height = bottom - top;
        if (height < this.screenHeight) {
            top -= (this.screenHeight - height) * 0.5f;
            bottom += (this.screenHeight - height) * 0.5f;
        }

        this.setBounds(left, top, right, bottom);

        // field expansion buttons.
        float x2 = this.tileToScreenX(this.tileGrid.centerX, this.tileGrid.centerY);
        float y2 = this.tileToScreenY(this.tileGrid.centerX, this.tileGrid.centerY);
        float x3 = this.tileToScreenX(this.tileGrid.centerX2, this.tileGrid.centerY2);
        float y3 = this.tileToScreenY(this.tileGrid.centerX2, this.tileGrid.centerY2);

        // The arrows keep world positions, because onDraw applies the zoom through setScalePivot.
        this.expandLeftSprite.setPosition(x2 - expandLeftSprite.getWidth(), y2);
        this.expandRightSprite.setPosition(x3, y3);

        ParkUtils.lerp(x2, this.cameraOrigin.x, this.zoomScale);
        ParkUtils.lerp(y2, this.cameraOrigin.y, this.zoomScale);
        ParkUtils.lerp(x3, this.cameraOrigin.x, this.zoomScale);
        ParkUtils.lerp(y3, this.cameraOrigin.y, this.zoomScale);
    }

    /**
     * Renders the whole park into one bitmap on the calling thread. It sets zoom 1, moves the
     * offset to the scroll bounds and widens the view, then runs onDraw with the callback set so
     * missing images load inline. It restores the view afterwards and returns null if the callback
     * was disabled during the capture.
     */
    public final Bitmap captureWorldImage(PointerHandler handler) {
        this.screenshotCallback = handler;
        // adsEnabled hides notices, coins, floating labels and the debug text, so only the field
        // is captured.
        this.app.adsEnabled = true;

        float prevZoom = this.zoomScale;
        float oldTarget = this.targetZoom;
        this.zoomScale = 1;
        this.targetZoom = 1;
        this.updateLayout();

        float prevX = this.offset.x;
        float prevY = this.offset.y;
        this.offset.x = this.bounds.left;
        this.offset.y = this.bounds.top;

        int oldWorldWidth = this.worldWidth;
        int oldWorldHeight = this.worldHeight;
        // The bitmap matches the scroll bounds at zoom 1, rounded to whole pixels.
        this.worldWidth = (int)(bounds.right - bounds.left + 0.5f);
        this.worldHeight = (int)(bounds.bottom - bounds.top + 0.5f);

        // retry the allocation a few times, waiting before each attempt.
        Bitmap bitmap = null;
        // Up to three attempts, each after a 2-second sleep, so even a successful capture waits at
        // least 2 seconds. An interrupt stops the attempts and restores the interrupt flag.
        for (int loop=0; loop < 3; loop++) {
            try {
                Thread.sleep(2000);
                // RGB_565 uses two bytes per pixel and has no alpha, which suits the opaque
                // ground.
                bitmap = Bitmap.createBitmap(this.worldWidth, this.worldHeight, Bitmap.Config.RGB_565);

                if (bitmap != null) {
                    break;
                }
            } catch (OutOfMemoryError e) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.e("ThemePark", "takeWorldScreenShot. " + e.toString());
            }
        }

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            this.onDraw(canvas, System.currentTimeMillis());
        }
        this.app.adsEnabled = false;

        // immediately restore current state.
        this.zoomScale = prevZoom;
        this.targetZoom = oldTarget;
        this.updateLayout();
        this.offset.x = prevX;
        this.offset.y = prevY;

        this.worldWidth = oldWorldWidth;
        this.worldHeight = oldWorldHeight;

        // The callback can cancel by disabling itself. The rendered bitmap is then dropped.
        if (!this.screenshotCallback.isEnabled())
            bitmap = null;
        this.screenshotCallback = null;

        return bitmap;
    }

    /**
     * Loads a pending image inline during a capture. Each call costs at least 30 ms. It is called
     * while draw holds gameDataLoader.lock; onUpdate takes that lock again, which Java
     * monitors allow on the same thread.
     */
    private void refreshFrame() {
        // loads pending images outside of the update cycle.
        // called from onDraw().
        this.app.gameDataLoader.releaseAllBitmaps();

        // Gives the update 30 ms after the release call, then runs a full onUpdate so the request
        // just set is loaded at once.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.onUpdate(System.currentTimeMillis());
    }

    /**
     * Adds a floating smile label at the world point, with a random palette colour and random sway
     * in both axes.
     */
    public final void spawnSmileEffect(float sx, float sy) {
        int index = ParkUtils.randomPaletteColor(this.app.random);
        long timestamp = System.currentTimeMillis();

        float swayX = this.app.random.nextFloat();
        float swayY = this.app.random.nextFloat();
        this.app.floatingLabels.addIconLabel(timestamp, sx, sy, index, swayX, swayY);
    }

    /**
     * Draws a saved screenshot so it lines up with the live view. The matrix is shifted by how far
     * the canvas offset moved while being applied, and the background is filled with the ground
     * colour first.
     */
    public final void drawScreenshotFrame(Canvas canvas, Bitmap pic, long timestamp, Matrix mat) {
        float oldX = this.offset.x;
        float oldY = this.offset.y;

        this.applyCanvasOffset(canvas, timestamp);
        this.restoreCanvas(canvas, timestamp);

        // scale to match the screenshot position.
        mat.postTranslate(oldX-this.offset.x, oldY-this.offset.y);
        canvas.drawColor(0xFF006600);
        canvas.drawBitmap(pic, mat, null);
    }

    /**
     * Draws one frame. It eases the zoom and fixes the frame's zoom and pivot, paints the ground
     * outside the field, draws each item with its visitors and status icons, then notices, coins,
     * edit controls and labels. The screen-space overlays come last, after restoreCanvas.
     */
    @Override
    public final void onDraw(Canvas canvas, long evtTime) {
        if (this.fadeBitmap != null) {
            drawFade(canvas, evtTime);
            return;
        }

        if (this.initialized) {
            // Road links are updated and the render list refilled every frame, before any drawing.
            this.tileGrid.updateRoadLinks(evtTime);

            int tx = 0;
            int ty = 0;

            boolean mapCompleted = (this.app.gameDataManager.visitedPlayerId > 0);

            this.tileGrid.fillRenderList(this.tileList);

            float zoom = this.zoomScale;

            // approach the requested zoom step by step.
            if (this.targetZoom != this.zoomScale) {
                // Eases the zoom by at most 8% per frame around the focus. For example, going from
                // 1 to 2 takes 10 frames, because 1.08⁹ ≈ 1.999 and the tenth step is capped at 2.
                this.recenterCamera();

                if (this.targetZoom > this.zoomScale) {
                    zoom = Math.min(this.targetZoom, this.zoomScale * 1.08f);
                    this.zoomScale = zoom;
                } else if (this.targetZoom < this.zoomScale) {
                    zoom = Math.max(this.targetZoom, this.zoomScale * 0.92f);
                    this.zoomScale = zoom;
                }
                this.updateLayout();
            }

            this.renderZoom = zoom;
            this.renderOriginX = cameraOrigin.x;
            this.renderOriginY = cameraOrigin.y;

            // every 4 seconds under memory pressure, mark the images in use.
            boolean markUsed = false;

            // Every 4 seconds, and only when memory has run out, this frame marks the types it
            // draws as inUse. After the frame, needsSync lets onUpdate recycle the rest.
            if (this.nextSmileTime < evtTime) {
                if (app.outOfMemory) {
                    markUsed = true;
                }
                this.nextSmileTime = evtTime + 4000;
            }

            applyCanvasOffset(canvas, evtTime);

            // draw land tiles below object.
            canvas.save();
            // DIFFERENCE with the even-odd path paints the ground paint only outside the field
            // outline.
            canvas.clipPath(this.gridPath, Region.Op.DIFFERENCE);
            canvas.drawPaint(this.overlayPaint);
            canvas.restore();

            //============ usual object drawing ================================================

            this.viewBounds.left = ParkUtils.lerp(offset.x, this.renderOriginX, 1.0f / this.renderZoom);
            this.viewBounds.top = ParkUtils.lerp(offset.y, this.renderOriginY, 1.0f / this.renderZoom);
            // Dividing by the zoom turns the view size into world units. At zoom 2, an 800-pixel
            // screen covers 400 world units.
            this.viewBounds.right = viewBounds.left + this.worldWidth / this.renderZoom;
            this.viewBounds.bottom = viewBounds.top + this.worldHeight / this.renderZoom;

            // An edited item's current type takes priority over a type chosen for placement.
            Attraction movedObject = this.selectedObject;
            PlacedItem movedTile = this.selectedTile;
            if (movedTile != null)
                movedObject = movedTile.getType();

            if (movedObject != null) {
                // The same snapping as the ok handler, so the preview shows the tile that ok would
                // use.
                tx = screenToTileX(selectionPos.x, selectionPos.y);
                ty = screenToTileY(selectionPos.x, selectionPos.y);

                if (movedObject.category == 100100) {
                    tx = (tx / movedObject.tileWidth) * movedObject.tileWidth;
                    ty = (ty / movedObject.tileWidth) * movedObject.tileWidth;
                }
                if (this.app.roadBuildSnap && movedObject.category == 100500) {
                    tx = (tx / movedObject.tileWidth) * movedObject.tileWidth;
                    ty = (ty / movedObject.tileWidth) * movedObject.tileWidth;
                }
            }

            int counter = 0;
            int total = ((LinkedList<PlacedItem>)this.tileList.value).size();

            for (PlacedItem item : (LinkedList<PlacedItem>)this.tileList.value) {
                counter++;
                Attraction beginType = item.getType();

                if (beginType != null) {
                    Attraction type = beginType;

                    // While a 100500 piece is moved, other 100500 items are drawn with the variant
                    // they would take, which previews the joins before ok.
                    if (movedObject != null && movedObject.category == 100500 && beginType.category == 100500) {
                        Attraction movedType = this.gameDataLoader.findRoadTileAt(item, movedTile, tx, ty);
                        if (movedType != null) {
                            type = movedType;
                        }
                    }

                    int direction = item.getDirection();
                    boolean isCompleted = false;

                    // an object under construction is drawn as a base shape.
                    if (item.getConstructEnd() > 0) {
                        if (evtTime >= item.getConstructEnd()) {
                            isCompleted = true;
                        } else if (type.tileWidth == 2 && type.tileHeight == 2) {
                            type = this.balloonIcon2;
                            direction = 0;
                        } else if (type.tileWidth == 3 && type.tileHeight == 3) {
                            type = this.balloonIcon3;
                            direction = 0;
                        } else if (type.tileWidth == 4 && type.tileHeight == 4) {
                            type = this.balloonIcon4;
                            direction = 0;
                        } else if (type.tileWidth == 6 && type.tileHeight == 6) {
                            type = this.balloonIcon6;
                            direction = 0;
                        }
                    }

                    boolean hasBase = isCompleted || item.getMaintenanceEnd() > 0;

                    if (type != null) {
                        Sprite sprite = null;
                        float x = this.tileToScreenX(item.x, item.y);
                        float y = this.tileToScreenY(item.x, item.y);
                        float b = type.tileHeight * this.tileHeight + y;
                        boolean isSelected = (movedTile == item);
                        float top;

                        // Sprites are read under the loader lock, so onUpdate cannot swap them
                        // during drawing.
                        synchronized (this.app.gameDataLoader.lock) {
                            boolean viewOverlay = isInView(
                                    x - type.imageWidth * this.density * 0.5f, b - type.imageHeight * this.density,
                                    type.imageWidth * this.scale * 0.5f + x, b);

                            // Only items in view ask for images. Facings 2 and 3 use the back
                            // image. A missing sprite is requested for the next update, or loaded
                            // right away during a capture.
                            if (viewOverlay) {
                                if (direction != 2 && direction != 3) {
                                    sprite = type.mainSprite;

                                    if (sprite == null) {
                                        this.selectPending(type, null);
                                        if (this.screenshotCallback != null) {
                                            this.refreshFrame();
                                            sprite = type.mainSprite;
                                        }
                                    }
                                } else {
                                    // flipped faces.
                                    sprite = type.extraSprite;

                                    if (sprite == null) {
                                        this.selectPending(null, type);
                                        if (this.screenshotCallback != null) {
                                            this.refreshFrame();
                                            sprite = type.extraSprite;
                                        }
                                    }
                                }

                                if (markUsed) {
                                    type.inUse = true;
                                }
                            }

                            // While its image is missing, an item in view shows a coloured
                            // footprint diamond.
                            if (viewOverlay && sprite == null) {
                                drawBaseShape(canvas, type, x, y);
                            }

                            top = type.tileHeight * this.tileHeight + y - type.imageHeight * density;

                            if (sprite != null) {
                                if (sprite instanceof StateSprite) {
                                    StateSprite compound = (StateSprite)sprite;

                                    compound.setStateData(item.stateData);

                                    // pick a random display frame the first time.
                                    if (item.display == -1) {
                                        int count = compound.getPrimaryCount();

                                        if (count > 0)
                                            item.display = ParkUtils.nextRandom(count);
                                    }
                                    compound.selectPrimaryFrame(item.display);
                                }

                                float drawX = x - type.imageWidth * this.density * 0.5f;

                                boolean greyScale = false;
                                long stealTime = item.getCollectStealEnd();

                                // After the steal time passes, the item is drawn grey. The filter
                                // is removed at once because the sprite and its paint are shared
                                // by all items of the type.
                                if (stealTime > 0 && stealTime < evtTime) {
                                    sprite.getPaint().setColorFilter(this.grayFilter);
                                    greyScale = true;
                                }
                                drawSpriteAt(canvas, evtTime, sprite, drawX, top, direction, isSelected);

                                if (greyScale)
                                    sprite.getPaint().setColorFilter(null);
                            }
                        }

                        if (hasBase) {
                            Attraction backType = null;
                            if (type.tileWidth == 2 && type.tileHeight == 2) {
                                backType = this.balloonBack2;
                            } else if (type.tileWidth == 3 && type.tileHeight == 3) {
                                backType = this.balloonBack3;
                            } else if (type.tileWidth == 4 && type.tileHeight == 4) {
                                backType = this.balloonBack4;
                            } else if (type.tileWidth == 6 && type.tileHeight == 6) {
                                backType = this.balloonBack6;
                            }

                            if (backType != null) {
                                synchronized (this.app.gameDataLoader.lock) {
                                    Sprite backSprite = backType.mainSprite;

                                    if (backSprite == null) {
                                        this.selectPending(backType, null);
                                        if (this.screenshotCallback != null) {
                                            this.refreshFrame();
                                            backSprite = backType.mainSprite;
                                        }
                                    }

                                    if (backSprite != null) {
                                        drawSpriteAt(canvas, evtTime, backSprite, x - backType.imageWidth * this.density * 0.5f,
                                                backType.tileHeight * this.tileHeight + y - backType.imageHeight * this.density, 0, isSelected);
                                    }
                                }

                                if (markUsed)
                                    backType.inUse = true;
                            }
                        }

                        // show status icon
                        if (!item.flagged) {
                            float y2 = top + type.balloonIconPosition;

                            Attraction tooltip = item.getType();
                            if (tooltip != null) {
                                int stat = item.getVisitorCount();

                                // A helper's photo, code 14, comes first, before any other notice
                                // on an idle item.
                                if (stat == 0 && item.getHelpPlayerId() > 0) {
                                    this.tileGrid.addNotice(item, 14, x, y2, this.photoFrame);
                                    stat = item.getVisitorCount();
                                }

                                // In the player's own park the checks run in a fixed order, and
                                // each adds a notice only when none is set yet or when the
                                // expected earlier code is present. The order is construction 2,
                                // then finished 3, repair 9, then finished 10, repair needed 8,
                                // operator needed 4, then collect 5 or 6, then stolen 7.
                                if (!mapCompleted) {
                                    if (stat == 0 && item.getConstructEnd() > 0) {
                                        this.tileGrid.addNotice(item, 2, x, y2, this.constructIcon);
                                        stat = item.getVisitorCount();
                                    }

                                    if (stat == 2) {
                                        long timeStamp = item.getConstructEnd();

                                        if (timeStamp > 0 && timeStamp < evtTime) {
                                            this.tileGrid.addNotice(item, 3, x, y2, this.constructFinishIcon);
                                            stat = item.getVisitorCount();
                                        }
                                    }

                                    if (stat == 0 && item.getMaintenanceEnd() > 0) {
                                        this.tileGrid.addNotice(item, 9, x, y2, this.repairIcon);
                                        stat = item.getVisitorCount();
                                    }
                                    if (stat == 9) {
                                        long timeStamp = item.getMaintenanceEnd();

                                        if (timeStamp > 0 && timeStamp < evtTime) {
                                            this.tileGrid.addNotice(item, 10, x, y2, this.repairFinishIcon);
                                            stat = item.getVisitorCount();
                                        }
                                    }

                                    // check broken status.
                                    if (stat == 0 && tooltip.durableZeroTime > 0 && item.getRemainingMillis() == 0 && item.getMaintenanceEnd() == 0) {
                                        this.tileGrid.addNotice(item, 8, x, y2, this.repairNeedIcon);
                                        stat = item.getVisitorCount();
                                    }

                                    // check for missing operator.
                                    if (stat == 0 && tooltip.operatingSlots != null && item.getConstructEnd() == 0 && item.getCollectEnd() == 0) {
                                        this.tileGrid.addNotice(item, 4, x, y2, this.operatorNeedIcon);
                                        stat = item.getVisitorCount();
                                    }

                                    // A mascot notice is removed while active tourists are at the
                                    // maximum.
                                    if (stat == 6 && this.app.gameDataManager.touristActive >= this.app.gameDataManager.getMaxTourists()) {
                                        this.tileGrid.removeNoticeAt(item.x, item.y);
                                        stat = item.getVisitorCount();
                                    }

                                    if (stat == 0) {
                                        long timeStamp = item.getCollectEnd();

                                        if (timeStamp > 0 && timeStamp < evtTime) {
                                            // A finished collection on a 100300 item shows the
                                            // mascot icon only while tourists are below the
                                            // maximum. Other categories show the collect icon at
                                            // once.
                                            if (tooltip.category == 100300) {
                                                if (this.app.gameDataManager.touristActive < this.app.gameDataManager.getMaxTourists()) {
                                                    this.tileGrid.addNotice(item, 6, x, y2, this.mascotIcon);
                                                    stat = item.getVisitorCount();
                                                    item.updateAttraction(false);
                                                }
                                            } else {
                                                this.tileGrid.addNotice(item, 5, x, y2, this.collectIcon);
                                                stat = item.getVisitorCount();
                                                item.updateAttraction(false);
                                            }
                                        }
                                    }

                                    if (stat == 5) {
                                        long timeStamp = item.getCollectStealEnd();

                                        if (timeStamp > 0 && timeStamp < evtTime) {
                                            this.tileGrid.addNotice(item, 7, x, y2, this.stealIcon);
                                            stat = item.getVisitorCount();
                                        }
                                    }
                                }

                                // While visiting with input blocked, idle 100200 items ask for
                                // operation help.
                                if (mapCompleted && this.isInputBlocked && tooltip.category == 100200 && item.getVisitorCount() == 0) {
                                    this.tileGrid.addNotice(item, 12, x, y2, this.operationHelpIcon);
                                    stat = item.getVisitorCount();
                                }
                            }
                        } else
                            item.flagged = false;

                        // collect the queued visitors of this tile.
                        int queueCount = 0;

                        // Collects this item's visitor links that are ready to draw. Each gets a
                        // random frame once, a position along its path and its smile anchor.
                        ObjectList queueState = item.getQueueState();
                        if (queueState != null) {
                            queueCount = queueState.getCount();

                            if (this.popEffectQueue.length < queueCount)
                                popEffectQueue = new RoadLink[queueCount];

                            if (queueCount > 0) {
                                synchronized (queueState.getLock()) {
                                    Object entry = queueState.firstItem();
                                    int index = 0;

                                    while (entry != null) {
                                        if (entry instanceof RoadLink) {
                                            RoadLink link = (RoadLink)entry;

                                            if (link.lastUpdate <= 0) {
                                                Attraction linkType = link.getItem();

                                                if (linkType != null) {
                                                    linkType.inUse = true;
                                                    Sprite linkSprite = link.getTerrain();

                                                    if (linkSprite == null) {
                                                        this.pendingEffect = linkType;

                                                        if (this.screenshotCallback != null) {
                                                            this.refreshFrame();
                                                            linkSprite = link.getTerrain();
                                                        }
                                                    }

                                                    if (linkSprite != null) {
                                                        if (linkSprite instanceof StateSprite) {
                                                            StateSprite compound = (StateSprite)linkSprite;
                                                            if (link.rowIndex < 0) {
                                                                int row = compound.getPrimaryCount();
                                                                if (row > 0)
                                                                    link.rowIndex = ParkUtils.nextRandom(row);
                                                            }
                                                            compound.selectPrimaryFrame(link.rowIndex);
                                                        }

                                                        // Progress along the link, from the time since its
                                                        // start divided by its duration. At 0.5 with
                                                        // rotation 0 and density 1, the sprite sits 20
                                                        // pixels left and 10 pixels up from its end point.
                                                        float step = (float)(evtTime - link.startTime) / link.endTime;
                                                        float linkY = this.tileHeight + y;
                                                        float linkX;

                                                        if (link.leftIndex >= 0 && link.rightIndex >= 0) {
                                                            linkX = (link.leftIndex - link.rightIndex) * this.halfTileWidth + x;
                                                            linkY += (link.leftIndex + link.rightIndex) * this.halfTileHeight;
                                                        } else {
                                                            linkX = x;
                                                        }

                                                        float r;
                                                        // Each rotation moves along one diagonal. alpha
                                                        // becomes the horizontal scale, ±1, that mirrors the
                                                        // sprite, and r shifts the smile 8 pixels to the
                                                        // matching side.
                                                        if (link.rotation == 0) {
                                                            link.alpha = 1.0f;
                                                            r = 8.0f * this.density;
                                                            linkX += (step - 1.0f) * this.halfTileWidth;
                                                            linkY += (step - 1.0f) * this.halfTileHeight;
                                                        } else if (link.rotation == 1) {
                                                            link.alpha = -1.0f;
                                                            r = -8.0f * this.density;
                                                            linkX -= (step - 1.0f) * this.halfTileWidth;
                                                            linkY += (step - 1.0f) * this.halfTileHeight;
                                                        } else if (link.rotation == 2) {
                                                            link.alpha = -1.0f;
                                                            r = 8.0f * this.density;
                                                            linkX -= this.halfTileWidth * step;
                                                            linkY -= step * this.halfTileHeight;
                                                        } else if (link.rotation == 3) {
                                                            link.alpha = 1.0f;
                                                            r = -8.0f * this.density;
                                                            linkX += this.halfTileWidth * step;
                                                            linkY -= step * this.halfTileHeight;
                                                        } else {
                                                            r = 0.0f;
                                                        }

                                                        boolean renderThis;

                                                        // A link that is showing a tapped smile is kept even
                                                        // off screen, so its reward is still queued. Others
                                                        // are culled against the view.
                                                        if (link.nextTick > 0 && link.timeOffset > 0) {
                                                            renderThis = true;
                                                        } else {
                                                            renderThis = isInView(
                                                                    linkX - linkType.imageWidth * this.density * 0.5f, linkY - linkType.imageHeight * this.scale,
                                                                    linkType.imageWidth * this.scale * 0.5f + linkX, linkY);
                                                        }

                                                        if (renderThis) {
                                                            link.y = linkY;
                                                            float spriteY = linkY - linkType.imageHeight * this.density * 0.5f * FieldEditScene.SHADOW_SCALE;

                                                            link.spriteX = linkX;
                                                            link.spriteY = spriteY;
                                                            link.smileX = linkX + r;
                                                            link.smileY = link.spriteY - 60.0f * this.density;

                                                            // The index check keeps extra links out of the
                                                            // buffer if the queue grew after the buffer was
                                                            // sized.
                                                            if (index < this.popEffectQueue.length)
                                                                this.popEffectQueue[index++] = link;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        entry = queueState.nextItem();
                                    }
                                }
                            }
                        }

                        // draw the queued visitors from back to front.
                        for (int shadowLoop=0; shadowLoop < queueCount; shadowLoop++) {
                            float depth = 9.999999E6F;
                            int loop = -1;

                            for (int subLoop=0; subLoop < queueCount; subLoop++) {
                                if (this.popEffectQueue[subLoop] != null && this.popEffectQueue[subLoop].y < depth) {
                                    depth = this.popEffectQueue[subLoop].y;
                                    loop = subLoop;
                                }
                            }

                            if (loop >= 0) {
                                RoadLink target = this.popEffectQueue[loop];

                                if (target.nextTick > 0) {
                                    // A link shows a smile only while its nextTick is set, and
                                    // only in idle mode. Its icon index is picked at random once.
                                    if (target.columnIndex == -1)
                                        target.columnIndex = ParkUtils.nextRandom(this.smileIcons.length);

                                    AnimatedSprite smile = null;

                                    if (target.columnIndex >= 0 && target.columnIndex < this.smileIcons.length && mode == MODE_IDLE)
                                        smile = this.smileIcons[target.columnIndex];

                                    if (smile != null) {
                                        if (target.timeOffset > 0) // tapped.
                                            smile.setCurrentFrame(1);
                                        else {
                                            smile.setCurrentFrame(0);

                                            // bob up and down.
                                            int bob = (int) (evtTime - target.nextTick) & 0x3ff;
                                            target.smileY = (float) (target.smileY
                                                    - 6.0f * this.density * Math.sin(6.283185307179586 * bob / 1023.0));
                                        }

                                        smile.setScale(target.alpha, 1.0f);
                                        smile.setCenter(target.smileX, target.smileY);
                                        smile.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                        smile.draw(canvas, evtTime);

                                        // Once the delay from the tourist settings has passed
                                        // after a tap, the smile resets and its point is queued.
                                        // The next onUpdate then pays the reward.
                                        if (target.timeOffset > 0 && target.timeOffset + this.app.gameDataLoader.touristSettings.startTime < evtTime) {
                                            target.nextTick = 0;
                                            target.timeOffset = 0;
                                            target.columnIndex = -1;

                                            synchronized (this.popPositions) {
                                                this.popPositions.add(new PointF(target.spriteX, target.smileY));
                                            }
                                        }
                                    }
                                }

                                // Visitor sprites missing their image are requested through
                                // pendingEffect, or loaded at once during a capture.
                                Sprite targetSprite = target.getTerrain();

                                if (targetSprite == null) {
                                    this.pendingEffect = target.getItem();

                                    if (this.screenshotCallback != null) {
                                        this.refreshFrame();
                                        targetSprite = target.getTerrain();
                                    }
                                }

                                if (targetSprite != null) {
                                    targetSprite.setScale(target.alpha, 1.0f);
                                    targetSprite.setPosition(target.spriteX, target.spriteY);
                                    targetSprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                    targetSprite.draw(canvas, evtTime);
                                }

                                this.popEffectQueue[loop] = null;
                            }
                        }

                        // During a capture, each item costs 30 ms and reports counter/total
                        // progress. Disabling the callback stops the item loop early.
                        if (this.screenshotCallback != null) {
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            this.screenshotCallback.hitTest(counter, total);

                            if (!this.screenshotCallback.isEnabled())
                                break;
                        }
                    }
                }
            }

            this.expandLeftSprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
            this.expandLeftSprite.draw(canvas, evtTime);
            this.expandRightSprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
            this.expandRightSprite.draw(canvas, evtTime);

            // update touch notices.
            LinkedList<FieldNotice> notices = null;

            // Notices are skipped while the HUD is hidden or during a capture.
            if (this.showHud && !this.app.adsEnabled) {
                notices = this.tileGrid.getNotices();
            }

            if (notices != null) {
                synchronized (notices) {
                    for (FieldNotice notice : notices) {
                        PlacedItem item = notice.item;

                        if (item != null) {
                            int code = item.getVisitorCount();

                            // Code 1 is the progress box. Its bar fills over 1800 ms from
                            // time_display, so at 900 ms it shows 50%.
                            if (code == 1) {
                                Bundle cmd = notice.data;
                                if (cmd != null) {
                                    long timeDisplay = evtTime - cmd.getLong("time_display");

                                    if (isInView(notice.left, notice.top, notice.left + notice.width, notice.top + notice.height)) {
                                        // progress box with text.
                                        this.loadingBg.setPosition(notice.left, notice.top);
                                        this.loadingBg.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                        this.loadingBg.draw(canvas, evtTime);

                                        this.loadingBarBg.setPosition(notice.left + 13.0f * this.scale, notice.top + 33.0f * this.scale);
                                        this.loadingBarBg.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                        this.loadingBarBg.draw(canvas, evtTime);

                                        float percent = Math.max(Math.min(timeDisplay / 1800.0f, 1.0f), 0.0f);

                                        float clipX = ParkUtils.lerp(this.loadingBarBg.getX(), this.renderOriginX, this.renderZoom);
                                        float clipY = ParkUtils.lerp(this.loadingBarBg.getY(), this.renderOriginY, this.renderZoom);
                                        // Clipping the bar to percent of its zoomed width shows
                                        // the filled part only.
                                        canvas.save();
                                        canvas.clipRect(clipX, clipY,
                                                this.loadingBar.getWidth() * this.renderZoom * percent + clipX,
                                                this.loadingBar.getHeight() * this.renderZoom + clipY);

                                        this.loadingBar.setPosition(this.loadingBarBg.getX(), this.loadingBarBg.getY());
                                        this.loadingBar.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                        this.loadingBar.draw(canvas, evtTime);

                                        canvas.restore();

                                        this.shapePaint.setColor(0xFF000000);
                                        this.shapePaint.setStyle(Paint.Style.FILL);
                                        this.shapePaint.setTextSize(20.0f * this.scale * this.renderZoom);
                                        this.shapePaint.setTextAlign(Paint.Align.CENTER);

                                        String text = cmd.getString("text");
                                        if (text != null) {
                                            float maxWidth = this.loadingBg.getWidth() * this.renderZoom * 0.9f;
                                            // Squeezes the text to 90% of the box width. The scale
                                            // is reset after drawing because the paint is shared.
                                            ParkUtils.fitTextScale(this.shapePaint, text, maxWidth);

                                            canvas.drawText(text, ParkUtils.lerp(this.loadingBg.getCenterX(), this.renderOriginX, this.renderZoom),
                                                    ParkUtils.lerp(notice.top + 25.0f * this.scale, this.renderOriginY, this.renderZoom), this.shapePaint);
                                            this.shapePaint.setTextScaleX(1.0f);
                                        }

                                        float x2 = ParkUtils.lerp(notice.left + 157.0f * this.scale, this.renderOriginX, this.renderZoom);
                                        float y2 = ParkUtils.lerp(notice.top + 49.0f * this.scale, this.renderOriginY, this.renderZoom);
                                        canvas.drawText((int) (percent * 100.0f) + "%", x2, y2, this.shapePaint);
                                    }

                                    // 2100 ms after display, the notice's command is queued once,
                                    // with its tile added. This happens even off screen, and the
                                    // is_command_pushed flag stops repeats.
                                    if (timeDisplay > 2100 && !cmd.getBoolean("is_command_pushed")) {
                                        // fire the command once the progress has finished.
                                        cmd.putBoolean("is_command_pushed", true);
                                        cmd.putInt("obj_tile_x", item.x);
                                        cmd.putInt("obj_tile_y", item.y);
                                        this.activity.queueCommand(cmd);
                                    }
                                }
                            } else if (code == 2) {
                                this.drawNoticeSprite(canvas, evtTime, this.constructIcon, notice);
                            } else if (code == 3) {
                                this.drawNoticeSprite(canvas, evtTime, this.constructFinishIcon, notice);
                            } else if (code == 4) {
                                this.drawNoticeSprite(canvas, evtTime, this.operatorNeedIcon, notice);
                            } else if (code == 5) {
                                this.drawNoticeSprite(canvas, evtTime, this.collectIcon, notice);
                            } else if (code == 6) {
                                this.drawNoticeSprite(canvas, evtTime, this.mascotIcon, notice);
                            } else if (code == 7) {
                                this.drawNoticeSprite(canvas, evtTime, this.stealIcon, notice);
                            } else if (code == 8) {
                                this.drawNoticeSprite(canvas, evtTime, this.repairNeedIcon, notice);
                            } else if (code == 10) {
                                this.drawNoticeSprite(canvas, evtTime, this.repairFinishIcon, notice);
                            } else if (code == 9) {
                                this.drawNoticeSprite(canvas, evtTime, this.repairIcon, notice);
                            } else if (code == 11) {
                                this.drawNoticeSprite(canvas, evtTime, this.constructHelpIcon, notice);
                            } else if (code == 12) {
                                this.drawNoticeSprite(canvas, evtTime, this.operationHelpIcon, notice);
                            } else if (code == 13) {
                                this.drawNoticeSprite(canvas, evtTime, this.repairHelpIcon, notice);
                            } else if (code == 14) {
                                // The helper photo comes from the notice's cache, or from
                                // loadThumbnail through the background holder. A successful load
                                // is cached. A failed one uses whatever the holder held for this
                                // frame and tries again next frame.
                                if (isInView(notice.left, notice.top, notice.left + notice.width, notice.top + notice.height)) {
                                    Bitmap userImage = notice.thumbnail;

                                    if (userImage == null) {
                                        if (this.activity.loadThumbnail(item.getHelpPhotoUid(), item.getHelpFacebookId(), this.scale, this.sceneManager.background)) {
                                            notice.thumbnail = (Bitmap)this.sceneManager.background.value;
                                        }
                                        userImage = (Bitmap)this.sceneManager.background.value;
                                        this.sceneManager.background.value = null;
                                    }
                                    this.photoImage.setBitmap(userImage);

                                    float x = notice.left + notice.width * 0.5f - 0.5f;
                                    float y = notice.top + 33.5f * this.scale;
                                    this.photoImage.setCenter(x, y);
                                    this.photoImage.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                    this.photoImage.draw(canvas, evtTime);

                                    this.photoFrame.setPosition(notice.left, notice.top);
                                    this.photoFrame.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
                                    this.photoFrame.draw(canvas, evtTime);

                                    String text = item.getHelpPlayerName();
                                    if (text != null) {
                                        x = ParkUtils.lerp(notice.left + notice.width * 0.5f, this.renderOriginX, zoom);
                                        y = ParkUtils.lerp(notice.top - 8.0f * this.scale, this.renderOriginY, zoom);

                                        shapePaint.setTextAlign(Paint.Align.CENTER);
                                        this.shapePaint.setTextSize(20.0f * this.scale * this.zoomScale);
                                        ParkUtils.drawOutlinedText(canvas, text, x, y, shapePaint,
                                                scale, 0xFFFFFFFF, 0xFF000000);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Coins are drawn with the frame's zoom pivot, but not during a capture.
            if (!app.adsEnabled) {
                synchronized (this.effectList) {
                    for (CoinJumper jumper : (LinkedList<CoinJumper>)this.effectList) {
                        jumper.updateAndDraw(canvas, evtTime, this.renderZoom, this.renderOriginX, this.renderOriginY);
                    }
                }
            }

            // object edit.
            if (movedObject != null) {
                // The moved object and its menu are drawn after all items and notices, so they
                // stay on top.
                drawObjectControls(canvas, evtTime, movedObject, tx, ty);

                if (markUsed)
                    movedObject.inUse = true;
            }

            if (!app.adsEnabled)
                this.app.floatingLabels.draw(canvas, evtTime, this.renderZoom, this.renderOriginX, this.renderOriginY);

            // Everything after this point is in screen coordinates: the edit title, the exit
            // button and the debug text.
            this.restoreCanvas(canvas, evtTime);

            if (mode == MODE_EDIT) {
                if (this.selectedTile == null) {
                    shapePaint.setTextSize(scaleToScreen(30.0f));
                    shapePaint.setTextAlign(Paint.Align.CENTER);
                    ParkUtils.drawOutlinedText(canvas, this.buildingTitle, this.halfWidth, scaleToScreen(50.0f), shapePaint, scale, 0xFFFFFFFF, 0xFF000000);
                }
                this.exitButton.draw(canvas, evtTime);
            }

            // While paused, shows the seconds left until the next smile spawn, or 0 when no spawn
            // is set.
            if (SurfaceViewMain.paused) {
                long nextSpawnRemain = app.gameDataManager.smileSpawnTime;
                String speedlog = "Smile spawn left: " + (nextSpawnRemain != 0 ? nextSpawnRemain - evtTime : nextSpawnRemain) / 1000;

                if (textPaint != null) {
                    textPaint.setColor(0xFFCC6633);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(speedlog, screenWidth * 0.1f,
                            screenHeight * 0.2f + 9.0f * this.scaleToScreen(BASE_TEXT_SIZE), textPaint);
                }
            }

            // When vibration is enabled, shows total play time and experience. For example, 93784
            // seconds shows as "1D 02:03:04".
            if (!this.app.adsEnabled && this.app.vibrationEnabled) {
                textPaint.setTextSize(scaleToScreen(20.0f));
                textPaint.setColor(0xFFEEAADD);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextAlign(Paint.Align.RIGHT);

                long playTime = this.app.lastPlayTime + (evtTime - this.app.installTime);
                playTime /= 1000; // seconds.
                int days = (int)(playTime / 86400);
                playTime %= 86400;
                int hours = (int)(playTime / 3600);
                playTime %= 3600;
                int minutes = (int)(playTime / 60);
                long seconds = playTime % 60;

                String debug = String.format("play time. %dD %02d:%02d:%02d", days, hours, minutes, seconds);
                canvas.drawText(debug, screenWidth - scaleToScreen(20.0f), scaleToScreen(96.0f), textPaint);

                LevelInfo info = this.app.gameDataLoader.getLevelInfo(this.app.gameDataManager.playerLevel);
                if (info != null) {
                    debug = String.format("exp %d/%d", this.app.gameDataManager.playerExp, info.demandExp);
                    canvas.drawText(debug, screenWidth - scaleToScreen(20.0f), scaleToScreen(126.0f), textPaint);
                }
            }

            super.onDraw(canvas, evtTime);

            // Asks onUpdate to recycle unused bitmaps after a marking frame, once drawing no
            // longer holds them.
            if (markUsed)
                this.needsSync = true;

            if (this.drawTimer.getCompensation() > 20) {
                drawTimer.reset();
                updateTimer.reset();
                textTimer.reset();
                effectTimer.reset();
                miscTimer.reset();
            }
        } else {
            canvas.clipRect(0, 0, this.screenWidth, this.screenHeight);
            canvas.drawARGB(255, 0, 0, 0);
        }
    }
    /**
     * Records at most one image request per update. Category 100100 always replaces the pending
     * one, 100500 replaces anything that is not 100100, and other types only fill an empty slot.
     * Since onUpdate clears the slot, among other types the first one drawn in a frame wins.
     */
    private void selectPending(Attraction line, Attraction shade) {
        // queues one object image for loading; exactly one of the arguments is set.
        // a pave request replaces any other, a road request replaces anything but a pave.
        Attraction oldLine = (this.pendingLeft != null) ? this.pendingLeft : this.pendingRight;
        Attraction checkType = null;

        if (line != null && shade == null) {
            checkType = line;
        } else if (line == null && shade != null) {
            checkType = shade;
        } else {
            return;
        }

        if (checkType.category == 100100) {
            this.pendingLeft = line;
            this.pendingRight = shade;
        } else if (checkType.category == 100500) {
            if (oldLine == null || oldLine.category != 100100) {
                this.pendingLeft = line;
                this.pendingRight = shade;
            }
        } else {
            if (oldLine == null) {
                this.pendingLeft = line;
                this.pendingRight = shade;
            }
        }
    }
    /**
     * Draws the footprint diamond of a type, filled with its colour and outlined in grey. The
     * canvas matrix is pre-scaled by the frame zoom, so the path stays in world coordinates.
     */
    private void drawBaseShape(Canvas canvas, Attraction type, float x, float y) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        Matrix tileXform = canvas.getMatrix();
        tileXform.preScale(this.renderZoom, this.renderZoom, this.renderOriginX, this.renderOriginY);
        canvas.setMatrix(tileXform);

        // The diamond is built once per type with its top corner at the origin and cached in
        // type.outline. It is moved to x,y for drawing and moved back so the cache stays at the
        // origin.
        Path path = type.outline;
        if (path == null) {
            path = new Path();

            path.moveTo(0, 0);
            path.lineTo(type.tileWidth * halfTileWidth, type.tileHeight * halfTileHeight);
            path.lineTo(0, type.tileHeight * tileHeight + 0.0f);
            path.lineTo(-type.tileWidth * halfTileWidth, type.tileHeight * halfTileHeight);
            path.close();
            type.outline = path;
        }

        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(type.color);

        path.offset(x, y);
        canvas.drawPath(path, shapePaint);
        path.offset(-x, -y);

        // draw outline.
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(this.scale * 2.0f);
        shapePaint.setColor(0xFF999999);

        canvas.drawLine(x, y + type.tileHeight * tileHeight, x - type.tileWidth * halfTileWidth, y + type.tileHeight * halfTileHeight, shapePaint);
        canvas.drawLine(x, y + type.tileHeight * tileHeight, x + type.tileWidth * halfTileWidth, y + type.tileHeight * halfTileHeight, shapePaint);
        canvas.drawLine(x, y, x - type.tileWidth * halfTileWidth, y + type.tileHeight * halfTileHeight, shapePaint);
        canvas.drawLine(x, y, x + type.tileWidth * halfTileWidth, y + type.tileHeight * halfTileHeight, shapePaint);

        canvas.restore();

        // Under memory pressure, the type's name is written on the diamond, sized from its width.
        // For example, a width of 2 gives a text height of 18 scaled units.
        if (this.app.memoryPressure && type.category != 100500) {
            float shapeW = type.tileWidth * tileWidth * renderZoom * 0.8f; // margins.
            float shapeH = (type.tileWidth * 3 + 12) * this.scale;
            shapePaint.setTextAlign(Paint.Align.CENTER);
            shapePaint.setTextSize(renderZoom * shapeH);
            shapePaint.setStrokeWidth(this.scale * 2.0f);

            float x2 = ParkUtils.lerp(x, renderOriginX, renderZoom);
            float y2 = ParkUtils.lerp(shapeH * 0.35f + (type.tileHeight * halfTileHeight + y), renderOriginY, renderZoom);
            ParkUtils.fitTextScale(shapePaint, type.name, shapeW);
            ParkUtils.drawOutlinedText(canvas, type.name, x2, y2, shapePaint, this.scale, 0xFF000000, 0xFFCCCCCC);
            shapePaint.setTextScaleX(1.0f);
        }
    }

    /**
     * Places a shared sprite at the world position with the facing's mirroring and the frame's
     * zoom pivot. A selected item is drawn at half alpha.
     */
    private void drawSpriteAt(Canvas canvas, long evtTime,
                              Sprite sprite, float x, float y, int direction, boolean isSelected) {
        sprite.setPosition(x, y);

        if (direction == 1 || direction == 2) {
            sprite.setScale(-1.0f, 1.0f);
        } else
            sprite.setScale(1.0f, 1.0f);
        sprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);

        // the selected object is drawn half transparent.
        if (isSelected)
            sprite.getPaint().setAlpha(128);
        sprite.draw(canvas, evtTime);

        // Alpha is restored right away, because every item of the type shares the sprite's paint.
        if (isSelected)
            sprite.getPaint().setAlpha(255);
    }
    /**
     * Draws a status icon at the notice's box if the box is in view, with the frame's zoom pivot.
     */
    private void drawNoticeSprite(Canvas canvas, long evtTime, Sprite sprite, FieldNotice notice) {
        if (isInView(notice.left, notice.top, notice.left + notice.width, notice.top + notice.height)) {
            sprite.setPosition(notice.left, notice.top);
            sprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);
            sprite.draw(canvas, evtTime);
        }
    }
    /**
     * Draws the placement preview. It shows the footprint outline, the object or its diamond
     * (tinted red when blocked), the pickup circle and the button row, and scrolls the view while
     * the object is dragged near an edge. It also stores objectDrawPos for onTouch.
     */
    private void drawObjectControls(Canvas canvas, long time, Attraction type, int baseX, int baseY) {
        if (type.category == 100500) {
            Attraction fit = this.gameDataLoader.findRoadTileAround(this.tileGrid, type, this.selectedTile, baseX, baseY);
            if (fit != null)
                type = fit;
        }

        // Footprint in tile units. Its four corners are projected and zoomed, then joined into the
        // blue outline.
        this.tmpRect.set(baseX, baseY, baseX+type.tileWidth, baseY+type.tileHeight);
        Rect rect = this.tmpRect;

        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(6.0f * this.scale * renderZoom);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setColor(0xFF6666CC);

        float x1 = ParkUtils.lerp(this.tileToScreenX(rect.left, rect.top), this.renderOriginX, this.renderZoom);
        float y1 = ParkUtils.lerp(this.tileToScreenY(rect.left, rect.top), this.renderOriginY, this.renderZoom);
        float x2 = ParkUtils.lerp(this.tileToScreenX(rect.right, rect.top), this.renderOriginX, this.renderZoom);
        float y2 = ParkUtils.lerp(this.tileToScreenY(rect.right, rect.top), this.renderOriginY, this.renderZoom);
        canvas.drawLine(x1, y1, x2, y2, shapePaint);

        x1 = ParkUtils.lerp(this.tileToScreenX(rect.right, rect.bottom), this.renderOriginX, this.renderZoom);
        y1 = ParkUtils.lerp(this.tileToScreenY(rect.right, rect.bottom), this.renderOriginY, this.renderZoom);
        canvas.drawLine(x2, y2, x1, y1, shapePaint);

        x2 = ParkUtils.lerp(this.tileToScreenX(rect.left, rect.bottom), this.renderOriginX, this.renderZoom);
        y2 = ParkUtils.lerp(this.tileToScreenY(rect.left, rect.bottom), this.renderOriginY, this.renderZoom);
        canvas.drawLine(x1, y1, x2, y2, shapePaint);

        canvas.drawLine(x2, y2, ParkUtils.lerp(this.tileToScreenX(rect.left, rect.top), this.renderOriginX, this.renderZoom),
                ParkUtils.lerp(this.tileToScreenY(rect.left, rect.top), this.renderOriginY, this.renderZoom), shapePaint);

        // Sets the request fields directly instead of through selectPending, after the item loop.
        // The object being placed therefore gets the next load slot over anything the items asked
        // for.
        Sprite sprite = null;
        if (this.rotation != 2 && this.rotation != 3) {
            sprite = type.mainSprite;

            if (sprite == null) {
                this.pendingLeft = type;
                this.pendingRight = null;
            }
        } else {
            sprite = type.extraSprite;

            if (sprite == null) {
                this.pendingLeft = null;
                this.pendingRight = type;
            }
        }

        // The same conflict test as the ok button, so red here means ok would fail.
        boolean hasBlock = false;
        if (type.category == 100100) {
            hasBlock = this.tileGrid.hasTypeAt(type.code, baseX, baseY);
        } else {
            hasBlock = this.tileGrid.isAreaBlocked(this.selectedTile, baseX, baseY,
                    baseX+type.tileWidth-1, baseY+type.tileHeight-1);
        }

        float screenX = this.tileToScreenX(baseX, baseY);
        float screenY = this.tileToScreenY(baseX, baseY);
        if (sprite == null) {
            drawBaseShape(canvas, type, screenX, screenY);

            // Both branches store the footprint centre: b plus the image height, minus half the
            // footprint height, comes to screenY + tileHeight·halfTileHeight, the same value as
            // the diamond branch.
            synchronized (this.objectDrawPos) {
                this.objectDrawPos.x = screenX;
                this.objectDrawPos.y = screenY + type.tileHeight * this.halfTileHeight;
            }
        } else {
            float b = screenY + type.tileHeight * this.tileHeight - type.imageHeight * this.density;

            sprite.setPosition(screenX - type.imageWidth * this.density * 0.5f, b);

            if (this.rotation == 1 || this.rotation == 2)
                sprite.setScale(-1.0f, 1.0f);
            else
                sprite.setScale(1.0f, 1.0f);
            sprite.setScalePivot(this.renderZoom, this.renderOriginX, this.renderOriginY);

            // Draws the blocked sprite into its own layer, then paints translucent red with
            // SRC_ATOP so only the sprite's pixels are tinted.
            if (hasBlock) {
                // tint the blocked object red.
                tmpRectF.left = ParkUtils.lerp(sprite.getX(), this.renderOriginX, this.renderZoom);
                tmpRectF.right = ParkUtils.lerp(sprite.getX() + type.imageWidth * this.density, this.renderOriginX, this.renderZoom);
                tmpRectF.top = ParkUtils.lerp(sprite.getY(), this.renderOriginY, this.renderZoom);
                tmpRectF.bottom = ParkUtils.lerp(sprite.getY() + type.imageHeight * this.density, this.renderOriginY, this.renderZoom);

                canvas.saveLayer(tmpRectF, null,
                        Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                sprite.draw(canvas, time);
                canvas.drawColor(0x66FF0000, PorterDuff.Mode.SRC_ATOP);
                canvas.restore();
            } else
                sprite.draw(canvas, time);

            synchronized (this.objectDrawPos) {
                this.objectDrawPos.x = screenX;
                this.objectDrawPos.y = b + type.imageHeight * this.density - type.tileHeight * this.halfTileHeight;
            }
        }

        float centerX = ParkUtils.lerp(objectDrawPos.x, this.renderOriginX, this.renderZoom);
        float centerY = ParkUtils.lerp(objectDrawPos.y, this.renderOriginY, this.renderZoom);

        // place the menu below the object when it is near the bottom of the screen.
        if (this.cameraMode == 0) {
            if (centerY - this.offset.y > this.screenHeight - touchRadius &&
                    this.selectionPos.y < this.bounds.bottom)
                this.cameraMode = 2;
            else
                this.cameraMode = 1;
        }

        // scroll the screen while the object is dragged near its edges.
        if (this.isDraggingObject) {
            float dx = centerX - this.offset.x;
            float dy = centerY - this.offset.y;

            if (dx < this.touchRadius && this.selectionPos.x > this.bounds.left) {
                if (this.offset.x > this.bounds.left) {
                    float factor = Math.min((time-lastTime) * 0.005f, 0.5f);
                    float delta = this.touchRadius - dx;

                    moveOffset(-factor * delta, 0.0f);
                    this.selectionPos.x -= delta * factor / this.zoomScale;
                    this.selectionPos.x = Math.max(this.selectionPos.x, this.bounds.left);
                }
            } else if (dx > this.screenWidth - this.touchRadius && this.selectionPos.x < this.bounds.right
                    && this.offset.x + this.screenWidth < this.bounds.right) {
                float factor = Math.min((time-lastTime) * 0.005f, 0.5f);
                float delta = dx - this.screenWidth + this.touchRadius;

                moveOffset(delta * factor, 0.0f);
                this.selectionPos.x = delta * factor / this.zoomScale + this.selectionPos.x;
                this.selectionPos.x = Math.min(this.selectionPos.x, this.bounds.right);
            }

            if (dy < this.touchRadius && this.selectionPos.y > this.bounds.top) {
                if (this.offset.y > this.bounds.top) {
                    float factor = Math.min((time-lastTime) * 0.005f, 0.5f);
                    float delta = this.touchRadius - dy;

                    moveOffset(0.0f, -factor * delta);
                    this.selectionPos.y -= factor * delta / this.zoomScale;
                    this.selectionPos.y = Math.max(this.selectionPos.y, this.bounds.top);
                }
                // Dragging near the top forces the row below the object, and near the bottom
                // forces it above.
                this.cameraMode = 1;
            } else if (dy > this.screenHeight - this.touchRadius && this.selectionPos.y < this.bounds.bottom) {
                if (this.offset.y + this.screenHeight < this.bounds.bottom) {
                    float factor = Math.min((time-lastTime) * 0.005f, 0.5f);
                    float delta = dy - this.screenHeight + this.touchRadius;

                    moveOffset(0.0f, delta * factor);
                    this.selectionPos.y = factor * delta / this.zoomScale + this.selectionPos.y;
                    this.selectionPos.y = Math.min(this.selectionPos.y, this.bounds.bottom);
                }
                this.cameraMode = 2;
            }
        }

        if (hasBlock)
            shapePaint.setColor(0xFFFF0000);
        else
            shapePaint.setColor(0xFF00FF00);
        shapePaint.setStyle(Paint.Style.STROKE);

        // draw touch radius.
        float strokeWidth = scaleToScreen(5.0f);
        shapePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, this.touchRadius, shapePaint);

        // draw the edit buttons.
        float margin = 12.0f * this.scale;
        float pw = this.okButton.getWidth();
        float ph = this.okButton.getHeight();

        float x3 = ParkUtils.lerp(this.selectionPos.x, this.renderOriginX, this.renderZoom);
        float y3 = ParkUtils.lerp(this.selectionPos.y, this.renderOriginY, this.renderZoom);

        float boxHalfWidth = 0;
        // an already placed object also gets the keep and sell buttons.
        boolean isPlaced = (this.selectedObject == null);

        if (isPlaced) {
            // The backdrop covers 5 or 3 buttons plus one margin on each side. Its half width is
            // 2.5 or 1.5 times a button plus two margins.
            boxHalfWidth = (2.0f * margin + pw) * 2.5f;
            this.keepButton.setVisible(true);
            this.sellButton.setVisible(true);
        } else {
            boxHalfWidth = (2.0f * margin + pw) * 1.5f;
            this.keepButton.setVisible(false);
            this.sellButton.setVisible(false);
        }

        // Mode 2 lifts the row above the centre by touchRadius less half a button. Mode 1 lowers
        // it by touchRadius less one and a half buttons.
        float baseLine = y3 + (type.tileHeight * this.halfTileHeight - this.halfTileHeight);
        if (this.cameraMode == 2)
            baseLine -= this.touchRadius - 0.5f * ph;
        else
            baseLine += this.touchRadius - 1.5f * ph;

        float buttonStep = pw + 2.0f * margin;
        float pushLeft = 0;
        if (isPlaced) {
            // The five buttons are spaced one button width plus two margins apart, starting 2.5
            // buttons and 4 margins left of the centre, so the row is centred on the object.
            float keepX = x3 - 2.5f * pw - 4.0f * margin;
            this.keepButton.setPosition(keepX, baseLine);
            float sellX = keepX + buttonStep;
            this.sellButton.setPosition(sellX, baseLine);
            pushLeft = sellX + buttonStep;
        } else {
            pushLeft = x3 - 1.5f * pw - 2.0f * margin;
        }
        this.cancelButton.setPosition(pushLeft, baseLine);
        pushLeft += buttonStep;
        this.rotateButton.setPosition(pushLeft, baseLine);
        this.okButton.setPosition(pushLeft + buttonStep, baseLine);

        this.menuRect.left = x3 - boxHalfWidth;
        this.menuRect.top = baseLine - margin;
        this.menuRect.right = boxHalfWidth + x3;
        this.menuRect.bottom = baseLine + ph + margin;

        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0x99000000);
        canvas.drawRoundRect(this.menuRect, margin, margin, shapePaint);

        // Captions sit 60 scaled units below the row and are squeezed to 1.1 button widths. The
        // text scale is reset after each caption.
        float wrapWidth = pw * 1.1f;
        float outlineSize = scaleToScreen(4.0f);

        shapePaint.setTextSize(20.0f * this.scale);
        shapePaint.setTextAlign(Paint.Align.CENTER);

        if (isPlaced) {
            this.keepButton.draw(canvas, time);
            ParkUtils.fitTextScale(this.shapePaint, this.inventoryLabel, wrapWidth);
            ParkUtils.drawStrokedText(canvas, this.inventoryLabel, this.keepButton.getCenterX(), baseLine + scaleToScreen(60.0f), this.shapePaint, outlineSize);
            shapePaint.setTextScaleX(1.0f);

            this.sellButton.draw(canvas, time);
            ParkUtils.fitTextScale(this.shapePaint, this.deleteLabel, wrapWidth);
            ParkUtils.drawStrokedText(canvas, deleteLabel, this.sellButton.getCenterX(), baseLine + scaleToScreen(60.0f), this.shapePaint, outlineSize);
            shapePaint.setTextScaleX(1.0f);
        }
        this.cancelButton.draw(canvas, time);
        ParkUtils.fitTextScale(this.shapePaint, this.cancelLabel, wrapWidth);
        ParkUtils.drawStrokedText(canvas, this.cancelLabel, this.cancelButton.getCenterX(), baseLine + scaleToScreen(60.0f), this.shapePaint, outlineSize);
        shapePaint.setTextScaleX(1.0f);

        this.rotateButton.draw(canvas, time);
        ParkUtils.fitTextScale(this.shapePaint, this.rotateLabel, wrapWidth);
        ParkUtils.drawStrokedText(canvas, this.rotateLabel, this.rotateButton.getCenterX(), baseLine + scaleToScreen(60.0f), this.shapePaint, outlineSize);
        shapePaint.setTextScaleX(1.0f);

        this.okButton.draw(canvas, time);
        ParkUtils.fitTextScale(this.shapePaint, this.saveLabel, wrapWidth);
        ParkUtils.drawStrokedText(canvas, this.saveLabel, this.okButton.getCenterX(), baseLine + scaleToScreen(60.0f), this.shapePaint, outlineSize);
        shapePaint.setTextScaleX(1.0f);
    }
    /**
     * True when the rectangle overlaps viewBounds in world coordinates. Touching edges count as
     * overlap.
     */
    private boolean isInView(float left, float top, float right, float bottom) {
        if (this.viewBounds.left > right) return false;
        if (this.viewBounds.top > bottom) return false;
        if (this.viewBounds.right < left) return false;
        if (this.viewBounds.bottom < top) return false;

        return true;
    }
}
