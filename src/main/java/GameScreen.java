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
     * Target length of one frame. When update and paint finish sooner, run() waits out the rest,
     * so the game runs at about 6.7 frames per second.
     */
    private static final int FRAME_INTERVAL = 150; // 帧间隔：毫秒

    private byte state = STATE_MENU;

    public static final byte STATE_MENU = 0;

    public static final byte STATE_PLAYING = 1;

    public static final byte STATE_BOOT = 2;

    public static final byte STATE_PAUSED = 3;

    public static final byte STATE_GAME_OVER = 4;

    public static final byte STATE_ERROR = 5;

    public static final byte STATE_CONFIRM = 6;

    public static final byte STATE_LEVEL_INTRO = 7;

    public static final byte MODE_NEW_GAME = 0;

    public static final byte MODE_LOAD_FULL = 2;

    public static final byte MODE_RELOAD_LEVEL = 3;

    public static final byte MODE_LOAD_PARTIAL = 4;

    public byte level = 1;

    public byte loadedLevel = 0;

    public byte stock = 5;

    Actor player;

    StoryController hud;

    long frameTime;

    private volatile Thread gameThread;

    private Image mapBack;

    private Image mapFront;

    Actor[] sprites = new Actor[20];

    byte[][] backTiles;

    byte[][] frontTiles;

    int mapWidth = 1408;

    int mapHeight = 224;

    int tileWidth = 16;

    int tileHeight = 16;

    int camX = 0;

    int camY = 0;

    int viewWidth = 0;

    int viewHeight = 0;

    static final byte VIEW_HEIGHT_DEFAULT = 106;

    /**
     * Ten effect slots of {cell x, cell y, countdown, active flag}. The flag is 1 while the slot
     * is in use and 0 when it is free.
     */
    byte[][] effects = new byte[10][4];

    /**
     * Last four camera targets. moveCamera shifts them down and keeps the newest at index 3, and
     * paint compares sums of these entries.
     */
    int[][] camHistory = new int[4][2];

    boolean cameraFrozen = false;

    private byte saveFlash = 0;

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

    byte[] savedData;

    /**
     * The map images are decoded only when not already held. stopGame drops them, so they are
     * decoded again on the next start. Each call starts a new thread, and any older loop exits
     * because it no longer matches gameThread.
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
     * Clearing gameThread is the stop signal. run() checks it only between frames, so the thread
     * can still finish a wait of up to FRAME_INTERVAL.
     */
    synchronized void stopGame()
    {
        releaseImages();
        gameThread = null;
    }

    public void run()
    {
        Thread current = Thread.currentThread();
        try
        {
            // The loop keeps going only while this thread is the current gameThread. Replacing or
            // clearing the field ends it.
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
                // The wait is on this object's monitor, which the synchronized methods share. A
                // frame that ran 150 ms or longer yields instead of sleeping.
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
        viewWidth = 128;
        viewHeight = 106;
        // Both load modes read the saved record first. MODE_LOAD_PARTIAL uses it below, and
        // savedData is cleared at the end either way.
        if (loadMode == 4 || loadMode == 2)
        {
            savedData = MenuCanvas.accessRecord(true, null, "DOCSet");
        }
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] == null)
            {
                sprites[i] = new Actor(this);
            }
            sprites[i].alive = false;
        }
        // Every slot was just marked not alive, so the search from the top returns the last slot.
        player = findIdleSprite();
        if (player != null)
        {
            player.setType((byte) 0);
            player.facingLeft = false;
            player.setCell(StoryController.spriteSizes[level - 1][0], StoryController.spriteSizes[level - 1][1]);
            if (hud == null)
            {
                hud = new StoryController(this);
            }
            hud.loadLevel(loadMode);
            switch (loadMode)
            {
                // This case falls through on purpose. A new game resets stock and then loads the
                // maps the same way a level reload does.
                case MODE_NEW_GAME:
                    stock = 5;
                case MODE_RELOAD_LEVEL:
                    // The old maps are released and collected before the new ones are allocated,
                    // so both are never held at once.
                    backTiles = null;
                    frontTiles = null;
                    System.gc();
                    backTiles = loadMap(String.valueOf(String.valueOf((new StringBuffer("map")).append(level).append("b.dat"))));
                    frontTiles = loadMap(String.valueOf(String.valueOf((new StringBuffer("map")).append(level).append("f.dat"))));
                    break;

                case MODE_LOAD_FULL:
                {
                    byte[] savedGame = MenuCanvas.accessRecord(true, null, "DOCSet");
                    backTiles = loadMap(String.valueOf(String.valueOf((new StringBuffer("map")).append(level).append("b.dat"))));
                    if (savedGame != null)
                    {
                        // The record holds 8 header bytes: level, stock, cellX, cellY, three ammo
                        // counts and health. Byte 0 is not read here, so the current level is
                        // kept.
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
                        int hRef = mapWidth / tileWidth;
                        // 1232 = 88 columns × 14 rows (1408/16 by 224/16). The record is
                        // row-major: index 100 goes to column 12, row 1.
                        for (int l = 0; l < 1232; l++)
                        {
                            frontTiles[l % hRef][l / hRef] = savedGame[l + 8];
                        }
                    }
                    else
                    {
                        frontTiles = loadMap(String.valueOf(String.valueOf((new StringBuffer("map")).append(level).append("f.dat"))));
                    }
                    break;
                }

                case MODE_LOAD_PARTIAL:
                    // The saved position is used only when the record belongs to the current
                    // level.
                    if (savedData != null && savedData[0] == level)
                    {
                        player.cellX = savedData[2];
                        player.cellY = savedData[3];
                    }
                    break;
            }
            player.snapToCell(2);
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
            setState(STATE_ERROR);
        }
    }

    public void paint(Graphics g)
    {
        // Clears the 128×106 play area with the level colour. level must be at least 1 to index
        // the palette.
        g.setColor(StoryController.palette[level - 1]);
        g.fillRect(0, 0, 128, 106);
        // The +1 covers a partly visible tile at the right and bottom edges. The result is clamped
        // to the 88×14 grid.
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
                byte tile = backTiles[tx][ty];
                byte index = frontTiles[tx][ty];
                // Negative values mean an empty cell, because loadMap stores file bytes minus one.
                if (tile >= 0)
                {
                    // Tiles are offset by the camera's sub-tile remainder. With camX 40, the first
                    // column is tile 2 and is drawn at x = -8.
                    MenuCanvas.drawSprite(mapBack, g, (tx - camX / tileWidth) * tileWidth - camX % tileWidth, (ty - camY / tileHeight) * tileHeight - camY % tileHeight, tileWidth, tileHeight, tile);
                }
                if (index >= 0)
                {
                    MenuCanvas.drawSprite(mapFront, g, (tx - camX / tileWidth) * tileWidth - camX % tileWidth, (ty - camY / tileHeight) * tileHeight - camY % tileHeight, tileWidth, tileHeight, index);
                }
            }
        }
        for (int i = 0; i < sprites.length; i++)
        {
            Actor spr = sprites[i];
            if (spr == null || !spr.alive)
            {
                continue;
            }
            spr.draw(g);
        }
        // The status bar fills the 22 pixels below the play area.
        g.setFont(Font.getFont(0, 0, 8));
        DirectGraphics gx = DirectUtils.getDirectGraphics(g);
        g.setColor(3757442);
        g.fillRect(0, 106, 128, 22);
        g.setColor(11649240);
        g.drawLine(0, 106, 128, 106);
        g.drawLine(127, 106, 127, 128);
        g.drawLine(86, 106, 86, 128);
        g.setColor(723776);
        g.fillRect(2, 110, 10, 16);
        g.fillRect(14, 110, 28, 16);
        g.fillRect(44, 110, 40, 16);
        g.setColor(16777215);
        g.drawString("".concat(String.valueOf(String.valueOf(level))), 7, 112, 16 | 1);
        MenuCanvas.drawSprite(Actor.effectsImage, g, 10, 110, 16, 16, 18);
        g.drawString("".concat(String.valueOf(String.valueOf(stock))), 34, 112, 16 | 1);
        MenuCanvas.drawSprite(Actor.effectsImage, g, 47, 110, 16, 16, Actor.weaponAmmo[Actor.weaponMode][0]);
        g.drawString("".concat(String.valueOf(String.valueOf(Actor.weaponAmmo[Actor.weaponMode][1]))), 72, 112, 16 | 1);
        int bars = 0;
        // This chain keeps the first older entry whose x+y matches the newest. The last test
        // always holds, so bars is 3 when no older entry matches. The bar width is 6 to 36 pixels.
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
        g.setColor(15539236);
        g.fillRect(89, 124, 6 + bars * 10, 2);
        hud.paint(g);
        if (state == STATE_PAUSED)
        {
            g.setColor(16776960);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 64, 1 | 16);
        }
        else if (state == STATE_ERROR)
        {
            g.setColor(16711680);
            g.drawString("\u6e38\u620f\u8fd0\u884c\u4e2d\u51fa\u9519!", 64, 64, 1 | 16);
        }
        else if (state == STATE_CONFIRM)
        {
            // An alpha of 0x80 makes these overlays half-transparent over the frozen game view.
            gx.setARGBColor(-2130771968);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16776960);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 64, 1 | 16);
        }
        else if (state == STATE_LEVEL_INTRO)
        {
            gx.setARGBColor(-2146861053);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16777215);
            g.drawString(String.valueOf(String.valueOf((new StringBuffer("\u8fdb\u5165\u7b2c ")).append(level).append(" \u5173"))), 64, 64, 1 | 16);
            g.drawString("\u7ee7\u7eed\u52aa\u529b", 64, 48, 1 | 16);
        }
        else if (state == STATE_GAME_OVER)
        {
            gx.setARGBColor(-2147483648);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16776960);
            g.drawString("\u6e38\u620f\u7ed3\u675f", 64, 56, 1 | 16);
        }
        // Saving sets this to 1. It then counts up once per paint and the text shows on multiples
        // of 3, so it blinks for about 16 paints.
        if (saveFlash > 0)
        {
            g.setColor(16777215);
            if (saveFlash % 3 == 0)
            {
                g.drawString("\u4fdd\u5b58\u8fdb\u5ea6...", 128, 2, 8 | 16);
            }
            if (saveFlash++ > 15)
            {
                saveFlash = 0;
            }
        }
    }

    public final Actor findIdleSprite()
    {
        // Searches from the highest slot down and returns null when every slot is alive.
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
     * File byte 0 becomes -1 (empty). On failure the array may be partly filled or null, and
     * loadedLevel is still set.
     */
    private final byte[][] loadMap(String path)
    {
        byte tmp[][] = null;
        try
        {
            tmp = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
            byte[] data = MenuCanvas.loadResource("/res.pkg", path);
            int hRef = mapWidth / tileWidth;
            for (int i = 0; i < data.length; i++)
            {
                tmp[i % hRef][i / hRef] = (byte)(data[i] - 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        loadedLevel = level;
        return tmp;
    }

    public void keyPressed(int keyCode)
    {
        anyKeyHeld = true;
        switch (keyCode)
        {
            case 42: // '*'
                starHeld = true;
                break;

            case 48: // '0'
                num0Held = true;
                break;

            case 55: // '7'
                num7Held = true;
                break;

            case 57: // '9'
                num9Held = true;
                break;

            default:
                break;
        }
        // -6 and -7 are the FullCanvas left and right soft keys. The state switch below still runs
        // after either branch.
        if (keyCode == -6)
        {
            switch (state)
            {
                case STATE_PLAYING:
                    stopGame();
                    GameMidlet.instance.menuCanvas.state = 0;
                    GameMidlet.instance.menuCanvas.menuIndex = 1;
                    GameMidlet.instance.showMenu();
                    break;

                default:
                    break;
            }
        }
        else if (keyCode == -7)
        {
            if (state == STATE_PLAYING)
            {
                // Layout: 8 header bytes (level, stock, cellX, cellY, three ammo counts, health)
                // followed by the 1232 front tiles. MODE_LOAD_FULL reads it back the same way.
                byte[] data = new byte[1240];
                data[0] = level;
                data[1] = stock;
                data[2] = (byte)player.cellX;
                data[3] = (byte)player.cellY;
                data[4] = (byte)Actor.weaponAmmo[1][1];
                data[5] = (byte)Actor.weaponAmmo[2][1];
                data[6] = (byte)Actor.weaponAmmo[3][1];
                data[7] = player.health;
                int hRef = mapWidth / tileWidth;
                for (int j = 0; j < 1232; j++)
                {
                    data[j + 8] = frontTiles[j % hRef][j / hRef];
                }

                MenuCanvas.accessRecord(false, data, "DOCSet");
                saveFlash = 1;
            }
        }
        else
        {

            // Key action mapping
            int action = getGameAction(keyCode);
            switch (action)
            {
                case Canvas.UP: // 1
                    // Only one direction is held at a time: a new direction clears the others.
                    // Release clears only its own flag.
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    upHeld = true;
                    break;

                case Canvas.LEFT: // 2
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    leftHeld = true;
                    break;

                case Canvas.RIGHT: // 5
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    rightHeld = true;
                    break;

                case Canvas.DOWN: // 6
                    leftHeld = rightHeld = downHeld = upHeld = false;
                    downHeld = true;
                    break;

                case Canvas.FIRE: // 8
                    fireHeld = true;
                    break;

                default:
                    break;
            }

        }
        switch (state)
        {
            case STATE_PLAYING:
                player.update();
                break;

            // Any key resumes a paused game.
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

    public void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case 42: // '*'
                starHeld = false;
                break;

            case 48: // '0'
                num0Held = false;
                break;

            case 55: // '7'
                num7Held = false;
                break;

            case 57: // '9'
                num9Held = false;
                break;

            default:
                break;
        }
        int action = getGameAction(keyCode);
        switch (action)
        {
            case Canvas.UP: // 1
                upHeld = false;
                break;

            case Canvas.LEFT: // 2
                leftHeld = false;
                break;

            case Canvas.RIGHT: // 5
                rightHeld = false;
                break;

            case Canvas.DOWN: // 6
                downHeld = false;
                break;

            case Canvas.FIRE: // 8
                fireHeld = false;
                break;

            default:
                break;
        }
    }

    public final void moveCamera(int tx, int ty, boolean wrapped)
    {
        int i = camHistory.length - 1;
        // Centres the view on the player and leads a quarter view in the facing direction. With x
        // = 300 facing right: 300 - 64 + 32 = 268.
        int targetX = tx - viewWidth / 2 + (wrapped ? (-viewWidth / 4) : (viewWidth / 4));
        if (targetX < 0)
        {
            targetX = 0;
        }
        if (targetX + viewWidth > mapWidth)
        {
            // This keeps the view inside the map. The right limit is 1408 - 128 - 1 = 1279.
            targetX = mapWidth - viewWidth - 1;
        }
        // The view sits 16 pixels higher than centred.
        int targetY = ty - viewHeight / 2 - 16;
        if (targetY < 0)
        {
            targetY = 0;
        }
        if (targetY + viewHeight > mapHeight)
        {
            targetY = mapHeight - viewHeight - 1;
        }
        for (int k = 0; k < i; k++)
        {
            camHistory[k][0] = camHistory[k + 1][0];
            camHistory[k][1] = camHistory[k + 1][1];
        }

        camHistory[i][0] = targetX;
        camHistory[i][1] = targetY;
        int sumA = 0;
        int sumB = 0;
        for (int k = 0; k <= i; k++)
        {
            sumA += camHistory[k][0];
            sumB += camHistory[k][1];
        }

        sumA /= i + 1;
        sumB /= i + 1;
        // The new position is the average of the last four targets, blended half with the current
        // position. With an average of 268 and camX 200 the result is 234.
        camX = (sumA + camX) / 2;
        camY = (sumB + camY) / 2;
    }

    public void update()
    {
        // MENU and BOOT still update. The overlay and paused states freeze the world.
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

    public final byte getFrontTile(int x, int y)
    {
        // Cells outside the map read as -1, the same as an empty cell.
        if (x < 0 || x >= mapWidth / tileWidth || y < 0 || y >= mapHeight / tileHeight)
        {
            return -1;
        }
        else
        {
            return frontTiles[x][y];
        }
    }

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
     * Only BOOT pauses the sprites, and every other state unpauses them. startLevel and hideNotify
     * set state directly and leave these flags alone.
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

    public final void addEffect(int x, int y)
    {
        // j drops to 0 when the cell already has an active effect. In that case no slot is taken.
        // When all ten slots are busy, the request is dropped.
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
                        spr.setType((byte) 23);
                        spr.setCell(effects[i][0], effects[i][1]);
                        spr.snapToCell(5);
                        spr.spawnerType = 12;
                        spr.script = Actor.dropScript;
                        spr.subState = 1;
                    }
                    setFrontTile(effects[i][0], effects[i][1], -1);
                }
                else
                {
                    // Counting down from 7, the cell shows tile 22 on even counts and stays empty
                    // on odd ones. At 0 it is cleared and a type 23 sprite is placed there, if a
                    // slot is free.
                    setFrontTile(effects[i][0], effects[i][1], effects[i][2] % 2 != 1 ? 22 : -1);
                }
            }
        }

    }

    private final void releaseImages()
    {
        mapBack = null;
        mapFront = null;
    }

    protected void hideNotify()
    {
        // Hiding the screen mid-game pauses it. The next key press resumes.
        if (state == STATE_PLAYING)
        {
            state = STATE_PAUSED;
        }
    }
}
