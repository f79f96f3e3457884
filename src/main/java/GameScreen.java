/*
 * Runs the in-game screen of a tile-scrolling game on a full-screen canvas: startGame loads the
 * two tile sheets and starts a thread whose run loop calls update and then repaints, about once
 * every 150 ms, until stopGame clears the thread. startLevel resets the input flags and the sprite
 * pool, places the player and fills the back and front tile grids from map resources or from the
 * "DOCSet" record. update moves the smoothed camera, ticks timed tile effects, the story
 * controller and every live Actor. paint draws the visible tiles, the sprites, a status bar and an
 * overlay chosen by state, while key events set held-key flags, save the game, leave to the menu
 * or change state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏（画面）
 */
final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Target length of one frame; run waits out whatever part of it update and painting did not
     * use.
     */
    private static final int FRAME_INTERVAL = 150; // 帧间隔：毫秒

    /**
     * Current screen state, one of the STATE_ constants; update works only in STATE_PLAYING,
     * STATE_MENU and STATE_BOOT, and paint picks its overlay from it.
     */
    private byte state = STATE_MENU;

    public static final byte STATE_MENU = 0;

    public static final byte STATE_PLAYING = 1;

    public static final byte STATE_BOOT = 2;

    public static final byte STATE_PAUSED = 3;

    public static final byte STATE_GAME_OVER = 4;

    public static final byte STATE_ERROR = 5;

    public static final byte STATE_CONFIRM = 6;

    public static final byte STATE_LEVEL_INTRO = 7;

    /**
     * Load modes passed to startLevel; NEW_GAME also resets stock to 5 and then reloads the maps
     * exactly as RELOAD_LEVEL does.
     */
    public static final byte MODE_NEW_GAME = 0;

    /**
     * Restores stock, player cell, ammo, health and the whole front tile grid from the saved
     * record.
     */
    public static final byte MODE_LOAD_FULL = 2;

    public static final byte MODE_RELOAD_LEVEL = 3;

    /**
     * Keeps the current tile grids and moves the player to the saved cell only when the record
     * belongs to the current level.
     */
    public static final byte MODE_LOAD_PARTIAL = 4;

    /**
     * One-based level number; paint and startLevel index StoryController tables with level - 1,
     * and map resource names are built from it.
     */
    public byte level = 1;

    /**
     * Set by loadMap to the level whose map was loaded last.
     */
    public byte loadedLevel = 0;

    /**
     * Count shown next to the level number in the status bar; set to 5 on a new game and restored
     * from byte 1 of a save.
     */
    public byte stock = 5;

    /**
     * Actor from the pool that the camera follows and whose cell and health are saved.
     */
    Actor player;

    StoryController hud;

    /**
     * Milliseconds the last frame's update and painting took.
     */
    long frameTime;

    /**
     * Thread running the frame loop; run exits once this no longer refers to it, so stopGame ends
     * the loop by setting it to null.
     */
    private volatile Thread gameThread;

    /**
     * Tile sheets cut up by MenuCanvas.drawSprite; kept across games and dropped only by
     * releaseImages.
     */
    private Image mapBack;

    private Image mapFront;

    /**
     * Fixed pool of 20 actors; inactive ones are reused through findIdleSprite instead of
     * allocating new ones.
     */
    Actor[] sprites = new Actor[20];

    /**
     * Tile grids indexed [column][row], 88 by 14 for the default 1408 by 224 pixel map with
     * 16-pixel tiles; negative values mean no tile.
     */
    byte[][] backTiles;

    byte[][] frontTiles;

    int mapWidth = 1408;

    int mapHeight = 224;

    int tileWidth = 16;

    int tileHeight = 16;

    /**
     * Top-left pixel of the view in map coordinates, moved by moveCamera.
     */
    int camX = 0;

    int camY = 0;

    /**
     * Size in pixels of the map area on screen; startLevel sets the width to the screen width and
     * the height to 106, the row where the status bar starts.
     */
    int viewWidth = 0;

    int viewHeight = 0;

    static final byte VIEW_HEIGHT_DEFAULT = 106;

    /**
     * Up to ten timed tile effects, each {cell x, cell y, countdown, active flag}; filled by
     * addEffect and ticked by updateEffects.
     */
    byte[][] effects = new byte[10][4];

    /**
     * Last four camera targets, oldest first, averaged by moveCamera and compared by paint for the
     * status bar gauge.
     */
    int[][] camHistory = new int[4][2];

    /**
     * When true, update leaves the camera where it is.
     */
    boolean cameraFrozen = false;

    /**
     * Frame counter for the save message; 0 means none, and paint advances it each frame.
     */
    private byte saveFlash = 0;

    /**
     * Held-key flags set by keyPressed and cleared by keyReleased or startLevel; a press clears
     * the other direction flags, so at most one direction is true after it.
     */
    boolean anyKeyHeld = false;

    boolean leftHeld = false;

    boolean upHeld = false;

    boolean rightHeld = false;

    boolean downHeld = false;

    boolean fireHeld = false;

    boolean starHeld = false;

    boolean num0Held = false;

    boolean num7Held = false;

    boolean num9Held = false;

    /**
     * Save record read at the start of startLevel for the two load modes and cleared at its end.
     */
    byte[] savedData;

    /**
     * Decodes each tile sheet from the "/i.pkg" package only if it is not already held, then
     * starts a new frame thread. Calling it again while a thread runs replaces gameThread, so the
     * older loop stops after its current frame.
     */
    synchronized void startGame()
    {
        if (mapBack == null)
        {
            byte[] bg = MenuCanvas.loadResource("/i.pkg", "mapb.png");
            mapBack = Image.createImage(bg, 0, bg.length);
        }
        if (mapFront == null)
        {
            byte[] fg = MenuCanvas.loadResource("/i.pkg", "mapf.png");
            mapFront = Image.createImage(fg, 0, fg.length);
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Drops the tile sheets so the next startGame reloads them; clearing gameThread makes run
     * leave its loop at the next check.
     */
    synchronized void stopGame()
    {
        releaseImages();
        gameThread = null;
    }

    /**
     * Each pass updates and paints only while the canvas is shown, then sleeps the rest of the
     * frame: a frame that took 40 ms waits 110 ms, while one of 150 ms or more only yields.
     * Waiting on this object's monitor needs the synchronized block; an interrupt ends the loop
     * silently.
     */
    public void run()
    {
        Thread current = Thread.currentThread();
        try
        {
            while (current == gameThread)
            {
                long frameStart = System.currentTimeMillis();
                if (isShown())
                {
                    update();
                    repaint();
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < FRAME_INTERVAL)
                {
                    synchronized (this)
                    {
                        wait(FRAME_INTERVAL - frameTime);
                    }

                    continue;
                }
                Thread.yield();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Clears every held-key flag so a key held through a level change does not keep acting.
     */
    public void startLevel(byte loadMode)
    {
        starHeld = false;
        num9Held = false;
        num7Held = false;
        num0Held = false;
        fireHeld = false;
        downHeld = false;
        rightHeld = false;
        upHeld = false;
        leftHeld = false;
        anyKeyHeld = false;
        viewWidth = GameMidlet.SCREEN_WIDTH;
        viewHeight = VIEW_HEIGHT_DEFAULT;
        // Both load modes need the saved record; MODE_LOAD_PARTIAL reads its level and cell from
        // savedData below.
        if (loadMode == MODE_LOAD_PARTIAL || loadMode == MODE_LOAD_FULL)
        {
            savedData = MenuCanvas.accessRecord(true, null, "DOCSet");
        }
        // Fills empty pool slots and marks every actor inactive, so findIdleSprite, scanning from
        // the end, hands the player the last slot.
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] == null)
            {
                sprites[i] = new Actor(this);
            }
            sprites[i].alive = false;
        }
        player = findIdleSprite();
        if (player != null)
        {
            player.setType(Actor.TYPE_PLAYER);
            player.facingLeft = false;
            // Places the player at the level's start cell; the load modes below may override the
            // cell.
            player.setCell(StoryController.startCells[level - 1][0], StoryController.startCells[level - 1][1]);
            if (hud == null)
            {
                hud = new StoryController(this);
            }
            // The story controller is created once and reused, and is told the load mode before
            // the maps are read.
            hud.loadLevel(loadMode);
            switch (loadMode)
            {
                // No break: a new game resets the stock and falls through to reload both maps from
                // the "/res.pkg" resources. Dropping the old grids and calling gc before loading
                // lets the old arrays be collected first.
                case MODE_NEW_GAME:
                    stock = 5;
                case MODE_RELOAD_LEVEL:
                    backTiles = null;
                    frontTiles = null;
                    System.gc();
                    backTiles = loadMap("map" + level + "b.dat");
                    frontTiles = loadMap("map" + level + "f.dat");
                    break;

                case MODE_LOAD_FULL:
                {
                    // Record layout: byte 0 level, 1 stock, 2 and 3 player cell, 4 to 6 ammo of
                    // weapons 1 to 3, 7 health, then 1232 front tiles (88 columns times 14 rows)
                    // in row order. Only the back map comes from resources; without a record the
                    // front map is loaded too.
                    byte[] savedGame = MenuCanvas.accessRecord(true, null, "DOCSet");
                    backTiles = loadMap("map" + level + "b.dat");
                    if (savedGame != null)
                    {
                        stock = savedGame[1];
                        player.cellX = savedGame[2];
                        player.cellY = savedGame[3];
                        Actor.weaponAmmo[1][1] = savedGame[4];
                        Actor.weaponAmmo[2][1] = savedGame[5];
                        Actor.weaponAmmo[3][1] = savedGame[6];
                        player.health = savedGame[7];
                        frontTiles = null;
                        System.gc();
                        frontTiles = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
                        int columns = mapWidth / tileWidth;
                        for (int l = 0; l < 1232; l++)
                        {
                            // Record index l + 8 maps to column l % columns and row l / columns;
                            // with 88 columns, l = 90 lands in column 2, row 1.
                            frontTiles[l % columns][l / columns] = savedGame[l + 8];
                        }
                    }
                    else
                    {
                        frontTiles = loadMap("map" + level + "f.dat");
                    }
                    break;
                }

                case MODE_LOAD_PARTIAL:
                    // Moves the player only when the record was saved on this level; otherwise the
                    // start cell set above stays.
                    if (savedData != null && savedData[0] == level)
                    {
                        player.cellX = savedData[2];
                        player.cellY = savedData[3];
                    }
                    break;
            }
            // Aligns the player's pixel position to its cell after any of the modes changed it.
            player.snapToCell(2);
            // Every effect slot is cleared, so blinking tiles from the previous level stop.
            for (int i = 0; i < effects.length; i++)
            {
                effects[i][0] = effects[i][1] = effects[i][2] = effects[i][3] = 0;
            }

            saveFlash = 0;
            savedData = null;
            state = STATE_PLAYING;
        }
        else
        {
            // No idle actor was found for the player, so the screen shows its error message.
            setState(STATE_ERROR);
        }
    }

    /**
     * Draws the level's background colour, then only the tiles covering the view, back sheet then
     * front, then live sprites, then the status bar and the state overlay.
     */
    public void paint(Graphics g)
    {
        g.setColor(StoryController.palette[level - 1]);
        g.fillRect(0, 0, GameMidlet.SCREEN_WIDTH, VIEW_HEIGHT_DEFAULT);
        // One column past the view covers a partly shown tile; the value is clamped to the map's
        // column count.
        int right = (camX + viewWidth) / tileWidth + 1;
        if (right > mapWidth / tileWidth)
        {
            right = mapWidth / tileWidth;
        }
        int bottom = (camY + viewHeight) / tileHeight + 1;
        if (bottom > mapHeight / tileHeight)
        {
            bottom = mapHeight / tileHeight;
        }
        for (int tx = camX / tileWidth; tx < right; tx++)
        {
            for (int ty = camY / tileHeight; ty < bottom; ty++)
            {
                byte backTile = backTiles[tx][ty];
                byte frontTile = frontTiles[tx][ty];
                if (backTile >= 0)
                {
                    // Screen x is the column offset from the first visible column minus the pixel
                    // scroll within it: with camX = 37 the first column is 2 and draws at x = -5.
                    MenuCanvas.drawSprite(mapBack, g, (tx - camX / tileWidth) * tileWidth - camX % tileWidth, (ty - camY / tileHeight) * tileHeight - camY % tileHeight, tileWidth, tileHeight, backTile);
                }
                if (frontTile >= 0)
                {
                    MenuCanvas.drawSprite(mapFront, g, (tx - camX / tileWidth) * tileWidth - camX % tileWidth, (ty - camY / tileHeight) * tileHeight - camY % tileHeight, tileWidth, tileHeight, frontTile);
                }
            }
        }
        // Sprites are drawn after the tiles, so they appear over both tile layers.
        for (int i = 0; i < sprites.length; i++)
        {
            Actor spr = sprites[i];
            if (spr == null || !spr.alive)
            {
                continue;
            }
            spr.draw(g);
        }
        // Status bar across the bottom 22 pixels from y = 106, holding the level number, stock,
        // current weapon icon with its ammo, and a red gauge.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        DirectGraphics gx = DirectUtils.getDirectGraphics(g);
        g.setColor(0x395582);
        g.fillRect(0, 106, 128, 22);
        g.setColor(0xb1c0d8);
        g.drawLine(0, 106, 128, 106);
        g.drawLine(127, 106, 127, 128);
        g.drawLine(86, 106, 86, 128);
        g.setColor(0x0b0b40);
        g.fillRect(2, 110, 10, 16);
        g.fillRect(14, 110, 28, 16);
        g.fillRect(44, 110, 40, 16);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(level), 7, 112, Graphics.TOP | Graphics.HCENTER);
        MenuCanvas.drawSprite(Actor.effectsImage, g, 10, 110, 16, 16, 18);
        g.drawString(String.valueOf(stock), 34, 112, Graphics.TOP | Graphics.HCENTER);
        MenuCanvas.drawSprite(Actor.effectsImage, g, 47, 110, 16, 16, Actor.weaponAmmo[Actor.weaponMode][0]);
        g.drawString(String.valueOf(Actor.weaponAmmo[Actor.weaponMode][1]), 72, 112, Graphics.TOP | Graphics.HCENTER);
        // Gauge length comes from the oldest camera target whose x plus y sum equals the newest's:
        // a match in slot 0 gives 0 and a 6-pixel bar, slot 1 gives 1, slot 2 gives 2, and the
        // last test compares the newest entry with itself, giving 3 and a 36-pixel bar.
        int bars = 0;
        if (camHistory[3][0] + camHistory[3][1] == camHistory[0][0] + camHistory[0][1])
        {
            bars = 0;
        }
        else if (camHistory[3][0] + camHistory[3][1] == camHistory[1][0] + camHistory[1][1])
        {
            bars = 1;
        }
        else if (camHistory[3][0] + camHistory[3][1] == camHistory[2][0] + camHistory[2][1])
        {
            bars = 2;
        }
        else if (camHistory[3][0] + camHistory[3][1] == camHistory[3][0] + camHistory[3][1])
        {
            bars = 3;
        }
        g.setColor(0xed1c24);
        g.fillRect(89, 124, 6 + bars * 10, 2);
        // The story controller paints after the status bar, so its drawing lies over the map and
        // the bar.
        hud.paint(g);
        // Overlay by state; the confirm, intro and game over overlays use translucent ARGB fills
        // from DirectGraphics across the whole screen.
        if (state == STATE_PAUSED)
        {
            g.setColor(0xffff00);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 64, Graphics.HCENTER | Graphics.TOP);
        }
        else if (state == STATE_ERROR)
        {
            g.setColor(0xff0000);
            g.drawString("\u6e38\u620f\u8fd0\u884c\u4e2d\u51fa\u9519!", 64, 64, Graphics.HCENTER | Graphics.TOP);
        }
        else if (state == STATE_CONFIRM)
        {
            gx.setARGBColor(0x80ff0000);
            g.fillRect(0, 0, GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
            g.setColor(0xffff00);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 64, Graphics.HCENTER | Graphics.TOP);
        }
        else if (state == STATE_LEVEL_INTRO)
        {
            gx.setARGBColor(0x80098003);
            g.fillRect(0, 0, GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
            g.setColor(0xffffff);
            // The intro message embeds the level number.
            g.drawString("\u8fdb\u5165\u7b2c " + level + " \u5173", 64, 64, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u7ee7\u7eed\u52aa\u529b", 64, 48, Graphics.HCENTER | Graphics.TOP);
        }
        else if (state == STATE_GAME_OVER)
        {
            gx.setARGBColor(0x80000000);
            g.fillRect(0, 0, GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
            g.setColor(0xffff00);
            g.drawString("\u6e38\u620f\u7ed3\u675f", 64, 56, Graphics.HCENTER | Graphics.TOP);
        }
        // The save message blinks: saveFlash counts up from 1 each frame, the text shows at 3, 6,
        // 9, 12 and 15, and at 16 the counter returns to 0.
        if (saveFlash > 0)
        {
            g.setColor(0xffffff);
            if (saveFlash % 3 == 0)
            {
                g.drawString("\u4fdd\u5b58\u8fdb\u5ea6...", 128, 2, Graphics.RIGHT | Graphics.TOP);
            }
            if (saveFlash++ > 15)
            {
                saveFlash = 0;
            }
        }
    }

    /**
     * Scans from the end of the pool and returns the first slot holding an inactive actor, or null
     * when every slot is live or empty.
     */
    public final Actor findIdleSprite()
    {
        for (int i = sprites.length - 1; i >= 0; i--)
        {
            if (sprites[i] == null || sprites[i].alive)
            {
                continue;
            }
            return sprites[i];
        }
        return null;
    }

    /**
     * Map files store one byte per cell in row order, and each is lowered by 1 so a stored 0
     * becomes -1, the no-tile value. A failed load is printed and the grid is returned as far as
     * it was filled, or null if allocation failed; loadedLevel is set either way.
     */
    private final byte[][] loadMap(String path)
    {
        byte tiles[][] = null;
        try
        {
            tiles = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
            byte[] data = MenuCanvas.loadResource("/res.pkg", path);
            int columns = mapWidth / tileWidth;
            for (int i = 0; i < data.length; i++)
            {
                tiles[i % columns][i / columns] = (byte)(data[i] - 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        loadedLevel = level;
        return tiles;
    }

    /**
     * Marks the pressed key as held, then handles the -6 and -7 keys or a game action, and finally
     * reacts according to state.
     */
    public void keyPressed(int keyCode)
    {
        anyKeyHeld = true;
        switch (keyCode)
        {
            case Canvas.KEY_STAR:
                starHeld = true;
                break;

            case Canvas.KEY_NUM0:
                num0Held = true;
                break;

            case Canvas.KEY_NUM7:
                num7Held = true;
                break;

            case Canvas.KEY_NUM9:
                num9Held = true;
                break;

            default:
                break;
        }
        // In play, the -6 key stops the frame loop and returns to the menu with entry 1 selected.
        if (keyCode == -6)
        {
            switch (state)
            {
                case STATE_PLAYING:
                    stopGame();
                    GameMidlet.instance.menuCanvas.state = MenuCanvas.STATE_MENU;
                    GameMidlet.instance.menuCanvas.menuIndex = 1;
                    GameMidlet.instance.showMenu();
                    break;

                default:
                    break;
            }
        }
        else if (keyCode == -7)
        {
            // In play, the -7 key saves: 8 header bytes plus the 1232 front tiles make the
            // 1240-byte "DOCSet" record that MODE_LOAD_FULL reads back, then the save message
            // starts.
            if (state == STATE_PLAYING)
            {
                byte[] data = new byte[1240];
                data[0] = level;
                data[1] = stock;
                data[2] = (byte)player.cellX;
                data[3] = (byte)player.cellY;
                data[4] = (byte)Actor.weaponAmmo[1][1];
                data[5] = (byte)Actor.weaponAmmo[2][1];
                data[6] = (byte)Actor.weaponAmmo[3][1];
                data[7] = player.health;
                int columns = mapWidth / tileWidth;
                for (int j = 0; j < 1232; j++)
                {
                    data[j + 8] = frontTiles[j % columns][j / columns];
                }

                MenuCanvas.accessRecord(false, data, "DOCSet");
                saveFlash = 1;
            }
        }
        else
        {

            // Key action mapping
            int action = getGameAction(keyCode);
            // Pressing a direction clears the other three first, so only the latest direction
            // counts as held; fire is kept alongside it.
            switch (action)
            {
                case Canvas.UP:
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    upHeld = true;
                    break;

                case Canvas.LEFT:
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    leftHeld = true;
                    break;

                case Canvas.RIGHT:
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    rightHeld = true;
                    break;

                case Canvas.DOWN:
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    downHeld = true;
                    break;

                case Canvas.FIRE:
                    fireHeld = true;
                    break;

                default:
                    break;
            }

        }
        // Any key in play gives the player an immediate update; while paused it resumes play;
        // after game over or an error it stops the loop and shows the menu; on the confirm screen
        // it restarts with the saved cell, and on the level intro it reloads the level's maps.
        switch (state)
        {
            case STATE_PLAYING:
                player.update();
                break;

            case STATE_PAUSED:
                state = STATE_PLAYING;
                break;

            case STATE_GAME_OVER:
            case STATE_ERROR:
                stopGame();
                GameMidlet.instance.showMenu();
                break;

            case STATE_CONFIRM:
                startLevel(MODE_LOAD_PARTIAL);
                break;

            case STATE_LEVEL_INTRO:
                startLevel(MODE_RELOAD_LEVEL);
                break;

            default:
                break;
        }
    }

    /**
     * Releasing clears only that key's flag; a direction already cleared by a later press stays
     * false.
     */
    public void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_STAR:
                starHeld = false;
                break;

            case Canvas.KEY_NUM0:
                num0Held = false;
                break;

            case Canvas.KEY_NUM7:
                num7Held = false;
                break;

            case Canvas.KEY_NUM9:
                num9Held = false;
                break;

            default:
                break;
        }
        int action = getGameAction(keyCode);
        switch (action)
        {
            case Canvas.UP:
                upHeld = false;
                break;

            case Canvas.LEFT:
                leftHeld = false;
                break;

            case Canvas.RIGHT:
                rightHeld = false;
                break;

            case Canvas.DOWN:
                downHeld = false;
                break;

            case Canvas.FIRE:
                fireHeld = false;
                break;

            default:
                break;
        }
    }

    /**
     * Aims at a point a quarter view ahead in the facing direction and 16 pixels above centre,
     * clamped inside the map, pushes it into camHistory, then moves the camera halfway from its
     * place to the average of the last four targets. With all history at 0 and a new target x of
     * 80, the average is 20 and a camera at 0 moves to 10.
     */
    public final void moveCamera(int tx, int ty, boolean facingLeft)
    {
        int i = camHistory.length - 1;
        int targetX = tx - viewWidth / 2 + (facingLeft ? (-viewWidth / 4) : (viewWidth / 4));
        if (targetX < 0)
        {
            targetX = 0;
        }
        if (targetX + viewWidth > mapWidth)
        {
            // Clamping at the right or bottom edge leaves a one-pixel margin, as with targetY =
            // 224 - 106 - 1 = 117 for the default map.
            targetX = mapWidth - viewWidth - 1;
        }
        int targetY = ty - viewHeight / 2 - 16;
        if (targetY < 0)
        {
            targetY = 0;
        }
        if (targetY + viewHeight > mapHeight)
        {
            targetY = mapHeight - viewHeight - 1;
        }
        // Shifts the history down one slot, dropping the oldest target.
        for (int k = 0; k < i; k++)
        {
            camHistory[k][0] = camHistory[k + 1][0];
            camHistory[k][1] = camHistory[k + 1][1];
        }

        camHistory[i][0] = targetX;
        camHistory[i][1] = targetY;
        int sumX = 0;
        int sumY = 0;
        for (int k = 0; k <= i; k++)
        {
            sumX += camHistory[k][0];
            sumY += camHistory[k][1];
        }

        sumX /= i + 1;
        sumY /= i + 1;
        camX = (sumX + camX) / 2;
        camY = (sumY + camY) / 2;
    }

    /**
     * Does nothing on an overlay or paused screen. Otherwise moves the camera unless frozen, ticks
     * tile effects and the story controller, then updates live actors from the last slot down.
     */
    public void update()
    {
        if (state == STATE_ERROR || state == STATE_CONFIRM || state == STATE_GAME_OVER || state == STATE_LEVEL_INTRO || state == STATE_PAUSED)
        {
            return;
        }
        if (!cameraFrozen)
        {
            moveCamera(player.pixelX, player.pixelY, player.facingLeft);
        }
        updateEffects();
        hud.update();
        for (int i = sprites.length - 1; i >= 0; i--)
        {
            Actor spr = sprites[i];
            if (spr == null || !spr.alive)
            {
                continue;
            }
            spr.update();
        }

    }

    /**
     * Cells outside the grid read as -1, the same as an empty cell, so callers need no bounds
     * check.
     */
    public final byte getFrontTile(int x, int y)
    {
        if (x < 0 || x >= mapWidth / tileWidth || y < 0 || y >= mapHeight / tileHeight)
        {
            return -1;
        }
        else
        {
            return frontTiles[x][y];
        }
    }

    /**
     * Writes outside the grid are ignored; the value is cast to byte.
     */
    public final void setFrontTile(int x, int y, int value)
    {
        if (x < 0 || x >= mapWidth / tileWidth || y < 0 || y >= mapHeight / tileHeight)
        {
            return;
        }
        else
        {
            frontTiles[x][y] = (byte) value;
            return;
        }
    }

    /**
     * Only STATE_BOOT pauses the actors; any other state unpauses them. Synchronized like
     * startGame and stopGame.
     */
    public final synchronized void setState(byte st)
    {
        state = st;
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] == null)
            {
                continue;
            }
            if (st == STATE_BOOT)
            {
                sprites[i].paused = true;
            }
            else
            {
                sprites[i].paused = false;
            }
        }

    }

    public final byte getState()
    {
        return state;
    }

    /**
     * Adds an effect at a cell unless an active one already holds that cell. It takes the first
     * free slot with a countdown of 7; when all ten slots are active the request is dropped.
     */
    public final void addEffect(int x, int y)
    {
        for (int i = 0,j = 1;; i++)
        {
            if (i >= effects.length)
            {
                if (j != 0)
                {
                    for (int l = 0; l < effects.length; l++)
                    {
                        if (effects[l][3] == 0)
                        {
                            effects[l][0] = (byte)x;
                            effects[l][1] = (byte)y;
                            effects[l][2] = 7;
                            effects[l][3] = 1;
                            break;
                        }
                    }

                }
                break;
            }
            if (effects[i][3] == 1 && effects[i][0] == x && effects[i][1] == y)
            {
                j = 0;
            }
        }

    }

    /**
     * Each tick lowers the countdown; even counts set tile 22 and odd ones clear the tile, so it
     * blinks: 6 sets 22, 5 clears, and so on. At 0 the slot frees, an idle actor, if any, spawns
     * on the cell with the drop script, and the tile is cleared.
     */
    private final void updateEffects()
    {
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i][3] == 1)
            {
                effects[i][2]--;
                if (effects[i][2] == 0)
                {
                    effects[i][3] = 0;
                    Actor spr = findIdleSprite();
                    if (spr != null)
                    {
                        spr.setType(Actor.STATE_SPIN);
                        spr.setCell(effects[i][0], effects[i][1]);
                        spr.snapToCell(5);
                        spr.spawnerType = Actor.TYPE_KILL_ALT;
                        spr.script = Actor.dropScript;
                        spr.subState = 1;
                    }
                    setFrontTile(effects[i][0], effects[i][1], -1);
                }
                else
                {
                    setFrontTile(effects[i][0], effects[i][1], effects[i][2] % 2 != 1 ? 22 : -1);
                }
            }
        }

    }

    /**
     * Only drops the references; startGame decodes the sheets again.
     */
    private final void releaseImages()
    {
        mapBack = null;
        mapFront = null;
    }

    /**
     * Leaving the screen mid-play pauses the game; the next key press resumes it.
     */
    protected void hideNotify()
    {
        if (state == STATE_PLAYING)
        {
            state = STATE_PAUSED;
        }
    }
}
