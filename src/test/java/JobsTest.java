/*
 * Plays each of the game's jobs as a player would. Every test begins on the main menu that
 * Phone.menu restores, presses keys through the emulator, and then checks the game's fields and
 * screen pixels. The helpers build on each other: play opens the level list and starts a level,
 * and playPastDialogue also skips its opening talk. walkTo, fire and next press or hold keys, then
 * poll in 50 ms naps until the wanted change shows or a fixed number of naps runs out, so a
 * timeout surfaces as a failed assertion rather than a hang. Private fields are read and written
 * through Phone.get and Phone.set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** One test for each job of the game, played through the phone's keys. */
public class JobsTest {

    /**
     * The MIDlet the emulator created. Phone boots once per JVM, so every test gets this same
     * instance back, reset to the menu.
     */
    private GameMidlet m;

    /**
     * Runs before each test, so each one starts on menu item 0 with one level listed, the list
     * cursor at 0 and no record stores left from earlier tests.
     */
    @Before
    public void toMenu() throws Exception {
        m = Phone.menu();
    }

    /** The menu ignores a start or load within a second of the last one. */
    private static long lastStart;

    /**
     * Waits until 1100 ms have passed since the last start or load press, then presses. Example: a
     * last press at 10000 ms and a current time of 10400 ms give a 700 ms sleep; a press older
     * than 1100 ms gives a negative wait, which Math.max turns into 0. lastStart is static, so the
     * wait also holds between tests.
     */
    private static void startPress(ButtonName b) throws Exception {
        Thread.sleep(Math.max(0, lastStart + 1100 - System.currentTimeMillis()));
        Phone.press(b);
        lastStart = System.currentTimeMillis();
    }

    /** From the main menu: 新游戏, down the level list, FIRE; waits until the game shows. */
    private GameScreen play(int level) throws Exception {
        // Written into the menu before the list opens, so the list offers one entry per level up
        // to this one. Phone.menu resets it to 1, so without this line only level 1 could be
        // chosen.
        m.menuCanvas.levelCount = (byte) level;
        Phone.press(Phone.FIRE);
        // A level's entry sits at index level - 1, so level 3 takes two DOWN presses and level 1
        // none.
        for (int i = 1; i < level; i++) {
            Phone.press(Phone.DOWN);
        }
        // The start goes through startPress because the menu ignores a second start within a
        // second of the last one.
        startPress(Phone.FIRE);
        Phone.waitShown(m.game);
        return m.game;
    }

    /** Skips a level's opening dialogue with the star key. */
    private GameScreen playPastDialogue(int level) throws Exception {
        GameScreen g = play(level);
        // A 400 ms hold of the star key skips the dialogue; waitState then polls up to about 10 s
        // for play to resume.
        Phone.hold(Phone.STAR, 400);
        Phone.waitState(GameScreen.STATE_PLAYING);
        return g;
    }

    /** Holds a direction until the player reaches the column. */
    private static void walkTo(GameScreen g, int x) throws Exception {
        // The direction is chosen once, from where the player stands. If he is already on the
        // column, LEFT goes down and the loop below ends at once.
        Phone.down(x > g.player.cellX ? Phone.RIGHT : Phone.LEFT);
        // Gives up after 100 naps, about 5 s, and leaves it to the caller's assertions to report a
        // player who never arrived.
        for (int i = 0; i < 100 && g.player.cellX != x; i++) {
            Phone.nap();
        }
        // Both keys are released, so the method need not remember which one it pressed.
        Phone.up(Phone.RIGHT);
        Phone.up(Phone.LEFT);
        // Lets the game run after the release, so that pickups have been handled before the caller
        // checks them.
        Thread.sleep(200);
    }

    /** Holds FIRE until a shot flies or the game stops. */
    private static void fire(GameScreen g) throws Exception {
        // The player's shots are counted first, so a shot already in flight does not end the wait.
        // FIRE then stays down until the count rises or 20 naps, about 1 s, have passed.
        int shots = shots(g);
        Phone.down(Phone.FIRE);
        for (int i = 0; i < 20 && shots(g) <= shots; i++) {
            Phone.nap();
        }
        Phone.up(Phone.FIRE);
    }


    /**
     * Counts the live actors the player spawned whose type is STATE_FOLLOW or above; the tests use
     * this number for the player's shots in flight.
     */
    private static int shots(GameScreen g) {
        int n = 0;
        for (int i = 0; i < g.sprites.length; i++) {
            if (g.sprites[i].alive && g.sprites[i].type >= Actor.STATE_FOLLOW && g.sprites[i].spawnerType == Actor.TYPE_PLAYER) {
                n++;
            }
        }
        return n;
    }

    /** Presses the key and returns the screen it brings up. */
    private static Displayable next(ButtonName b) throws Exception {
        // Screens are compared by identity. If nothing changes within 100 naps, the old screen is
        // returned, so the caller's cast or assertSame fails.
        Displayable before = GameMidlet.display.getCurrent();
        Phone.press(b);
        for (int i = 0; i < 100 && GameMidlet.display.getCurrent() == before; i++) {
            Phone.nap();
        }
        return GameMidlet.display.getCurrent();
    }


    /** Job 1: start. */
    @Test
    public void job01StartShowsLogosThenMenu() throws Exception {
        // These flags were recorded by Phone.boot during the first Phone.menu call in this JVM,
        // before this test's own reset.
        assertTrue(Phone.logo0Shown);
        assertTrue(Phone.logo1Shown);
        assertFalse(Phone.gameBeforeMenu);
        // skipMillis runs from the FIRE press during the second logo until the game object exists.
        assertTrue("a key cuts the logo short", Phone.skipMillis < 1000);
        assertNotNull(m.game);
        assertSame(m.menuCanvas, GameMidlet.display.getCurrent());
        assertEquals(0x14285a, Phone.pixel(64, 40));
        assertTrue("menu text", Phone.count(Phone.YELLOW, 96, 114) > 0);
    }

    /** Job 2: menu. */
    @Test
    public void job02MenuWrapsAndGreysContinue() throws Exception {
        // LEFT from item 0 wraps to 6, and RIGHT from 6 wraps back to 0, so the menu has seven
        // items.
        Phone.press(Phone.LEFT);
        assertEquals(6, m.menuCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, m.menuCanvas.menuIndex);
        // Item 1 is continue. Phone.menu cleared gameStarted, so its label must be drawn grey with
        // no yellow.
        Phone.press(Phone.RIGHT);
        assertEquals(1, m.menuCanvas.menuIndex);
        Thread.sleep(200);
        assertEquals(0, Phone.count(Phone.YELLOW, 96, 114));
        assertTrue(Phone.count(Phone.GREY, 96, 114) > 0);

        // Back to item 0 to play level 1. Leaving the game with the left soft key returns to the
        // menu with continue selected, now drawn yellow.
        Phone.press(Phone.LEFT);
        playPastDialogue(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShown(m.menuCanvas);
        assertEquals(1, m.menuCanvas.menuIndex);
        Thread.sleep(200);
        assertTrue(Phone.count(Phone.YELLOW, 96, 114) > 0);
    }

    /** Job 3: new game and level select. */
    @Test
    public void job03LevelSelectStartsTheChosenLevel() throws Exception {
        // FIRE opens the level list; the right soft key and LEFT both close it without starting
        // anything.
        Phone.press(Phone.FIRE);
        assertEquals(MenuCanvas.STATE_LEVEL_SELECT, m.menuCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(MenuCanvas.STATE_MENU, m.menuCanvas.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(MenuCanvas.STATE_MENU, m.menuCanvas.state);

        // With three levels listed, UP from entry 0 wraps to 2 and DOWN from 2 wraps to 0. The
        // second UP lands on entry 2 again, so the left soft key starts level 3.
        m.menuCanvas.levelCount = 3;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        assertEquals(2, m.menuCanvas.levelIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, m.menuCanvas.levelIndex);
        Phone.press(Phone.UP);
        startPress(Phone.LEFT_SOFT);
        Phone.waitShown(m.game);
        assertSame(m.game, GameMidlet.display.getCurrent());
        assertEquals(3, m.game.level);
        assertEquals(86, m.game.player.cellX);
        assertEquals(5, m.game.stock);
    }

    /** Job 4: play a level. */
    @Test
    public void job04PlayerWalksAndTheCameraFollows() throws Exception {
        GameScreen g = playPastDialogue(1);
        // The one-second sleep lets the camera settle on the placed player before camX is taken as
        // the baseline.
        Phone.place(g.player, 20, 12);
        Thread.sleep(1000);
        int camX = g.camX;
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue(g.player.cellX >= 21);
        assertEquals(12, g.player.cellY);
        Thread.sleep(2000);
        assertTrue(g.camX > camX);
        // The camera trails the player by 32 px, within 8: a player at pixel 700 puts camX between
        // 660 and 676.
        assertEquals(g.player.pixelX - 32, g.camX, 8);
        assertEquals("status bar", 0x395582, Phone.pixel(1, 120));
        assertTrue("minimap", Phone.count(0x0a9703, 108, 122) > 0);

        // Facing left, a frame is taken from its own row of the mirrored sheet: with row 0 red
        // and row 1 white, frame 1 is drawn red.
        Phone.hold(Phone.LEFT, 300);
        assertTrue(g.player.facingLeft);
        // Stopping the game keeps its thread from changing the player's frame while the test draws
        // him by hand.
        g.stopGame();
        Thread.sleep(200);
        // A 224 by 64 sheet cut into 28 by 32 frames holds eight frames in each of two rows; only
        // the top row is painted red.
        Image sheet = Image.createImage(224, 64);
        Graphics paint = sheet.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 224, 32);
        Phone.set(g.player, "sprite", sheet);
        // The offsets are rebuilt for the new sheet, so that setFrame indexes this sheet's layout.
        Phone.set(g.player, "frameOffsets", g.player.buildFrameOffsets(sheet, 28, 32));
        g.player.setFrame(1);
        Image screen = Image.createImage(128, 128);
        g.player.draw(screen.getGraphics());
        int[] rgb = new int[1];
        // Reads the pixel at the player's map position less the camera; the mask drops the alpha
        // byte.
        screen.getRGB(rgb, 0, 1, g.player.pixelX - g.camX, g.player.pixelY - g.camY, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }

    /** Job 5: fight. */
    @Test
    public void job05ShotKillsARunnerWhoseMarkerRetires() throws Exception {
        GameScreen g = playPastDialogue(1);
        Phone.place(g.player, 59, 12);
        g.player.facingLeft = false;
        // Key 0 stays down until the weapon leaves 0, for at most 20 naps. It must land on weapon
        // 1, and the single shot takes that weapon's ammo from 5 to 4.
        Phone.down(Phone.KEY0);
        for (int i = 0; i < 20 && Actor.weaponMode == 0; i++) {
            Phone.nap();
        }
        Phone.up(Phone.KEY0);
        assertEquals(1, Actor.weaponMode);
        fire(g);
        assertEquals(4, Actor.weaponAmmo[1][1]);
        Actor runner = null;
        // Polls up to 200 naps, about 10 s. runner keeps the last live TYPE_KILL_ALT actor seen,
        // so the loop ends only once one has appeared and then died.
        for (int i = 0; i < 200 && (runner == null || runner.alive); i++) {
            Phone.nap();
            for (int s = 0; s < g.sprites.length; s++) {
                if (g.sprites[s].alive && g.sprites[s].type == Actor.TYPE_KILL_ALT) {
                    runner = g.sprites[s];
                }
            }
        }
        assertNotNull(runner);
        assertFalse(runner.alive);
        assertEquals(0, runner.health);
        // Element 3 of a marker row is 1 while armed, 0 while its actor is out and -1 once
        // retired, so the dead runner's marker 1 must read -1.
        byte[][] markers = (byte[][]) Phone.get(StoryController.class, "levelData");
        assertEquals(-1, markers[1][3]);
    }

    /** Job 6: pickups. */
    @Test
    public void job06PickupTilesActWhenWalkedOn() throws Exception {
        GameScreen g = playPastDialogue(1);
        // Health is lowered to 4 so that the pickup at column 16 shows as a rise to 10; a pickup
        // that has been used becomes an empty cell, -1.
        g.player.health = 4;
        Phone.place(g.player, 14, 12);
        walkTo(g, 17);
        assertEquals(-1, g.getFrontTile(16, 12));
        assertEquals(10, g.player.health);

        // The pickup at column 12 may add to the stock or to any weapon's ammo, so the ammo of
        // weapons 1 to 3 is summed and either rise passes.
        int stock = g.stock, ammo = Actor.weaponAmmo[1][1] + Actor.weaponAmmo[2][1] + Actor.weaponAmmo[3][1];
        Phone.place(g.player, 10, 12);
        walkTo(g, 13);
        assertEquals(-1, g.getFrontTile(12, 12));
        assertTrue(g.stock > stock || Actor.weaponAmmo[1][1] + Actor.weaponAmmo[2][1] + Actor.weaponAmmo[3][1] > ammo);

        // Standing on column 31 starts a blink on that cell; the wait ends when effect slot 0 has
        // a timer, or after 20 naps.
        Phone.place(g.player, 31, 12);
        for (int i = 0; i < 20 && g.effects[0][3] == 0; i++) {
            Phone.nap();
        }
        // Health is raised to 100 so that the damage taken at column 58 shows as a drop below 100.
        g.player.health = 100;
        Phone.place(g.player, 29, 12);
        assertEquals("the cell blinks", 1, g.effects[0][3] + g.effects[1][3]);
        // Once the timer runs out, within 40 naps, the cell is empty and exactly one STATE_SPIN
        // actor is live.
        for (int i = 0; i < 40 && g.effects[0][3] > 0; i++) {
            Phone.nap();
        }
        assertEquals(-1, g.getFrontTile(31, 12));
        assertEquals("then drops a shot", 1, Phone.alive(g, Actor.STATE_SPIN));

        Phone.place(g.player, 58, 12);
        for (int i = 0; i < 20 && g.getFrontTile(58, 12) != -1; i++) {
            Phone.nap();
        }
        assertEquals(-1, g.getFrontTile(58, 12));
        assertTrue(g.player.health < 100);
    }

    /** Job 7: story events. */
    @Test
    public void job07DialogueCutsceneAndWarp() throws Exception {
        // Level 2 starts without a skip, so its opening dialogue runs: phase is 2 while a page
        // shows its text and portrait.
        GameScreen g = play(2);
        StoryController hud = g.hud;
        for (int i = 0; i < 40 && Phone.get(hud, "pageText") == null; i++) {
            Phone.nap();
        }
        assertEquals(2, hud.phase);
        assertEquals("又见面了，猎人。", Phone.get(hud, "pageText"));
        assertNotNull(Phone.get(hud, "portrait"));
        Thread.sleep(800);
        // FIRE after the pause turns the page, taking stepIndex from 0 to 1. The star key then
        // skips the rest, and phase returns to 1.
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 60 && ((Integer) Phone.get(hud, "stepIndex")).intValue() == 0; i++) {
            Phone.nap();
        }
        assertEquals(1, Phone.get(hud, "stepIndex"));
        Phone.hold(Phone.STAR, 400);
        Phone.waitState(GameScreen.STATE_PLAYING);
        assertEquals(1, hud.phase);

        // Standing on 86,4 sets off an event that empties cells of column 85, rows 10 and 12 among
        // them, and leaves tile 18 at 86,4.
        Phone.place(g.player, 86, 4);
        for (int i = 0; i < 100 && g.getFrontTile(85, 12) != -1; i++) {
            Phone.nap();
        }
        assertEquals(-1, g.getFrontTile(85, 10));
        assertEquals(18, g.getFrontTile(86, 4));
        Phone.waitState(GameScreen.STATE_PLAYING);

        // Row 12 of column 86 warps to level 3's intro and stores 2 under level_max, which is read
        // here with 1 as the default for an empty store.
        Phone.place(g.player, 86, 12);
        Phone.waitState(GameScreen.STATE_LEVEL_INTRO);
        assertEquals(3, g.level);
        assertEquals(2, MenuCanvas.accessByteSetting(true, 1, "level_max"));
        // A key pressed during the intro must not move the player; the level then boots and opens
        // with its own dialogue.
        Phone.press(Phone.RIGHT);
        assertEquals(86, g.player.cellX);
        Phone.waitState(GameScreen.STATE_BOOT);
        assertEquals("level 3 opens with its dialogue", 2, hud.phase);
    }

    /** Job 8: death. */
    @Test
    public void job08DeathRestartsTheLevelUntilNoLivesAreLeft() throws Exception {
        GameScreen g = playPastDialogue(1);
        Phone.place(g.player, 20, 12);
        // Zero health costs one of 5 lives and asks the player to continue. RIGHT restarts the
        // level at column 2 with health back at 10.
        g.player.health = 0;
        Phone.waitState(GameScreen.STATE_CONFIRM);
        assertEquals(4, g.stock);
        Phone.press(Phone.RIGHT);
        assertEquals(GameScreen.STATE_PLAYING, g.getState());
        assertEquals(2, g.player.cellX);
        assertEquals(10, g.player.health);

        // With one life left, dying leads to game over, and RIGHT returns to the menu.
        g.stock = 1;
        g.player.health = 0;
        Phone.waitState(GameScreen.STATE_GAME_OVER);
        Phone.press(Phone.RIGHT);
        Phone.waitShown(m.menuCanvas);
        assertSame(m.menuCanvas, GameMidlet.display.getCurrent());
    }

    /** Job 9: save. */
    @Test
    public void job09RightSoftKeySavesTheGame() throws Exception {
        GameScreen g = playPastDialogue(1);
        Phone.place(g.player, 20, 12);
        Phone.nap();
        g.setFrontTile(40, 3, 19);
        Phone.press(Phone.RIGHT_SOFT);
        byte[] saved = MenuCanvas.accessRecord(true, null, "DOCSet");
        // The record holds 8 header bytes and 14 rows of 88 tiles: 8 + 14 * 88 = 1240. The header
        // holds the level, the stock, the player's column and row, the ammo of weapons 1 to 3, and
        // health. The tile at 40,3 is at index 8 + 3 * 88 + 40 = 312.
        assertEquals(1240, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(5, saved[1]);
        assertEquals(20, saved[2]);
        assertEquals(12, saved[3]);
        assertEquals(5, saved[4]);
        assertEquals(40, saved[5]);
        assertEquals(3, saved[6]);
        assertEquals(10, saved[7]);
        assertEquals(19, saved[8 + 3 * 88 + 40]);
        assertTrue(((Byte) Phone.get(g, "saveFlash")).byteValue() > 0);
    }

    /** Job 10: load. */
    @Test
    public void job10LoadRestoresTheSavedGame() throws Exception {
        // Two RIGHT presses reach item 2, load. Phone.menu emptied the stores, so there is no save
        // and the menu stays.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        startPress(Phone.FIRE);
        Thread.sleep(300);
        assertSame("no save: nothing happens", m.menuCanvas, GameMidlet.display.getCurrent());

        // A level 2 game is saved at column 30 with stock 3 and health 7, then left for the menu.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        GameScreen g = playPastDialogue(2);
        Phone.place(g.player, 30, 12);
        g.stock = 3;
        g.player.health = 7;
        Phone.nap();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShown(m.menuCanvas);
        // Playing level 1 afterwards makes sure the load brings back the saved level 2, not the
        // game last played. Leaving it puts the cursor on item 1, so one RIGHT reaches load.
        Phone.press(Phone.LEFT);
        playPastDialogue(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShown(m.menuCanvas);

        Phone.press(Phone.RIGHT);
        startPress(Phone.FIRE);
        Phone.waitShown(g);
        assertEquals(2, g.level);
        assertEquals(3, g.stock);
        assertEquals(30, g.player.cellX);
        assertEquals(12, g.player.cellY);
        assertEquals(7, g.player.health);
    }

    /** Job 11: pause and continue. */
    @Test
    public void job11PauseAndContinue() throws Exception {
        GameScreen g = playPastDialogue(1);
        // The left soft key pauses: the game thread is gone and the menu shows with continue
        // selected.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShown(m.menuCanvas);
        assertNull(Phone.get(g, "gameThread"));
        assertEquals(1, m.menuCanvas.menuIndex);
        // Continue brings the game back paused, and DOWN resumes play.
        Phone.press(Phone.FIRE);
        Phone.waitShown(g);
        assertEquals(GameScreen.STATE_PAUSED, g.getState());
        Phone.press(Phone.DOWN);
        assertEquals(GameScreen.STATE_PLAYING, g.getState());

        // The lifecycle calls come as from the phone: pauseApp stops the thread, and startApp
        // starts a live one again.
        m.pauseApp();
        assertNull(Phone.get(g, "gameThread"));
        m.startApp();
        assertTrue(((Thread) Phone.get(g, "gameThread")).isAlive());
    }

    /** Job 12: options. */
    @Test
    public void job12SoundOptionIsStoredAndObeyed() throws Exception {
        // Item 3 opens the options; DOWN and FIRE there turn sound off and store 0 under
        // soundEnable.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(MenuCanvas.STATE_OPTIONS, m.menuCanvas.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(MenuCanvas.soundEnabled);
        assertEquals(0, MenuCanvas.accessByteSetting(true, 1, "soundEnable"));
        new MenuCanvas();
        assertFalse("read at the next start", MenuCanvas.soundEnabled);

        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        GameScreen g = playPastDialogue(1);
        // Clearing the static means it can only turn non-null if firing plays a sound.
        Phone.set(MenuCanvas.class, "sound", null);
        fire(g);
        assertTrue(shots(g) > 0);
        assertNull("silent while off", Phone.get(MenuCanvas.class, "sound"));
        MenuCanvas.soundEnabled = true;
        Thread.sleep(500);
        fire(g);
        assertNotNull(Phone.get(MenuCanvas.class, "sound"));
    }

    /** Job 13: help. */
    @Test
    public void job13HelpListShowsTheChosenTopic() throws Exception {
        // Item 4 is help: a list of three topics. Each press of the left soft key goes back one
        // screen.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        List list = (List) next(Phone.FIRE);
        assertEquals(3, list.size());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("操作方法", next(Phone.FIRE).getTitle());
        assertSame(list, next(Phone.LEFT_SOFT));
        assertSame(m.menuCanvas, next(Phone.LEFT_SOFT));
    }

    /** Job 14: about. */
    @Test
    public void job14AboutAndBack() throws Exception {
        // Two LEFT presses from item 0 wrap to item 5, the about screen.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("关于", next(Phone.FIRE).getTitle());
        assertSame(m.menuCanvas, next(Phone.LEFT_SOFT));
    }
}
