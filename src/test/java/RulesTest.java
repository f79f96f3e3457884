/*
 * Checks the game's rules without keys or emulator timing. level resets through Phone.menu and
 * starts a level as a new game, and tick calls update a given number of times. The tests set the
 * held-key flags themselves, so each step is exact and needs no sleeps. Actors are spawned into
 * idle sprite slots and placed on cells. Private members are reached by reflection, and saves and
 * settings go through the record helpers of MenuCanvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game the phone started: a level is loaded and the game
 * stepped one update at a time, with the keys' flags set as GameScreen.keyPressed sets them.
 */
public class RulesTest {

    private GameScreen level(int n) throws Exception {
        GameScreen g = Phone.menu().game;
        g.level = (byte) n;
        g.startLevel(GameScreen.MODE_NEW_GAME);
        return g;
    }


    private static void tick(GameScreen g, int n) {
        for (int i = 0; i < n; i++) {
            g.update();
        }
    }

    /** Holds LEFT or RIGHT until the player reaches the column, then lets go for a few updates. */
    private static void walk(GameScreen g, int x) {
        // Takes at most 60 updates, each one pressing toward the target column; then the keys are
        // released and 4 updates let the player come to rest.
        for (int i = 0; i < 60 && g.player.cellX != x; i++) {
            g.rightHeld = g.player.cellX < x;
            g.leftHeld = g.player.cellX > x;
            g.update();
        }
        g.rightHeld = g.leftHeld = false;
        tick(g, 4);
    }

    private static Actor spawn(GameScreen g, int type, int x, int y) {
        Actor a = g.findIdleSprite();
        a.setType((byte) type);
        a.setCell(x, y);
        return a;
    }


    @Test
    public void hitBoxesCollideWhenTheyTouchOrOneHoldsTheOther() throws Exception {
        GameScreen g = level(1);
        Actor a = spawn(g, Actor.STATE_FOLLOW, 0, 0), b = spawn(g, Actor.STATE_FOLLOW, 0, 0);
        // A 2 px offset, along an edge or on the diagonal, counts as touching, and 3 px does not,
        // so the boxes' reach is pinned to the pixel.
        a.setPosition(100, 100);
        b.setPosition(102, 100);
        assertTrue("edges touch", a.collidesWith(b));
        b.setPosition(102, 102);
        assertTrue("corners touch", b.collidesWith(a));
        b.setPosition(103, 100);
        assertFalse(a.collidesWith(b));
        // An actor placed at the player's own position lies inside his box, and the check must
        // hold both ways.
        b.setPosition(g.player.pixelX, g.player.pixelY);
        assertTrue("inside the player", g.player.collidesWith(b));
        assertTrue(b.collidesWith(g.player));
    }

    @Test
    public void playerWalksClimbsStepsAndLaddersFallsAndSlides() throws Exception {
        GameScreen g = level(1);
        Actor p = g.player;
        // From column 33 the walk climbs to row 11 by column 36, then drops back to row 12 by
        // column 39.
        Phone.place(p, 33, 12);
        walk(g, 36);
        assertEquals("up the step", 11, p.cellY);
        walk(g, 39);
        assertEquals("off its far side", 12, p.cellY);

        Phone.place(p, 43, 12);
        // UP is held at column 43 until the player's script becomes crouchScript; he must then
        // stand on row 8, and holding DOWN brings him back to row 12.
        g.upHeld = true;
        for (int i = 0; i < 40 && p.script != Actor.crouchScript; i++) {
            g.update();
        }
        g.upHeld = false;
        tick(g, 4);
        assertEquals("up the ladder", 8, p.cellY);
        g.downHeld = true;
        for (int i = 0; i < 40 && p.cellY < 12; i++) {
            g.update();
        }
        g.downHeld = false;
        tick(g, 4);
        assertEquals("down again", 12, p.cellY);

        Phone.place(p, 20, 12);
        p.facingLeft = false;
        // From idle, facing right, DOWN first crouches; held longer, it turns the crouch into a
        // slide within 12 updates, and the slide carries him right.
        p.setScript(Actor.idleScript);
        g.downHeld = true;
        int x = p.pixelX;
        boolean crouched = false;
        for (int i = 0; i < 12 && p.script != Actor.slideScript; i++) {
            g.update();
            crouched |= p.script == Actor.crouchScript;
        }
        assertTrue(crouched);
        assertSame("DOWN while crouching slides", Actor.slideScript, p.script);
        tick(g, 2);
        assertTrue(p.pixelX > x);
        g.downHeld = false;
        tick(g, 6);
        x = p.pixelX;
        g.num7Held = true;
        tick(g, 4);
        g.num7Held = false;
        assertTrue("key 7 slides left", p.pixelX < x);
        assertTrue(p.facingLeft);
    }

    @Test
    public void weaponsUseAmmoAndFallBackToWeaponZero() throws Exception {
        GameScreen g = level(1);
        Phone.place(g.player, 20, 12);
        tick(g, 3);
        Actor.weaponMode = 1;
        // One update with FIRE spends one of weapon 1's ammo, 5 to 4, and puts one STATE_SHOT
        // actor out.
        g.fireHeld = true;
        tick(g, 1);
        assertEquals(4, Actor.weaponAmmo[1][1]);
        assertEquals(1, Phone.alive(g, Actor.STATE_SHOT));

        // With weapon 1 empty, the player falls back to weapon 0, whose shot is a STATE_FOLLOW
        // actor.
        Actor.weaponAmmo[1][1] = 0;
        tick(g, 3);
        assertEquals("empty: weapon 0", 0, Actor.weaponMode);
        assertEquals(1, Phone.alive(g, Actor.STATE_FOLLOW));

        // An empty weapon 3 also falls back, and the count stays at 1 because no shot leaves on
        // the tick of the fallback.
        Actor.weaponMode = 3;
        Actor.weaponAmmo[3][1] = 0;
        tick(g, 3);
        assertEquals(0, Actor.weaponMode);
        assertEquals("no shot on the tick it falls back", 1, Phone.alive(g, Actor.STATE_FOLLOW));
        g.fireHeld = false;

        // Weapon 3's last ammo is spent within three updates, and its STATE_SPIN actor is live
        // four updates after FIRE is released.
        Actor.weaponAmmo[3][1] = 1;
        Actor.weaponMode = 3;
        g.fireHeld = true;
        tick(g, 3);
        g.fireHeld = false;
        assertEquals(0, Actor.weaponAmmo[3][1]);
        tick(g, 4);
        assertEquals("thrown", 1, Phone.alive(g, Actor.STATE_SPIN));

        Actor.weaponMode = 0;
        Actor.weaponAmmo[1][1] = 0;
        g.num0Held = true;
        tick(g, 3);
        g.num0Held = false;
        assertEquals("key 0 skips the empty weapon 1", 2, Actor.weaponMode);
    }

    @Test
    public void markersSpawnWithinTwelveColumnsAndAreReArmedOrRetired() throws Exception {
        GameScreen g = level(1);
        // Marker 0 stays armed, at 1, with the player twelve columns away on 36, and it spawns, at
        // 0, when he stands on 37.
        byte[][] markers = (byte[][]) Phone.get(StoryController.class, "levelData");
        Phone.place(g.player, 36, 12);
        tick(g, 1);
        assertEquals("12 columns away: not yet", 1, markers[0][3]);
        Phone.place(g.player, 37, 12);
        tick(g, 1);
        assertEquals(0, markers[0][3]);
        Actor runner = null;
        for (int i = 0; i < g.sprites.length; i++) {
            // An actor's slot names the marker it came from.
            if (g.sprites[i].alive && g.sprites[i].slot == 0) {
                runner = g.sprites[i];
            }
        }
        assertEquals(Actor.TYPE_KILL, runner.type);

        // Going back to column 20 despawns the runner and re-arms its marker.
        Phone.place(g.player, 20, 12);
        tick(g, 1);
        assertFalse("left behind", runner.alive);
        assertEquals("re-armed", 1, markers[0][3]);

        // A partial load re-arms marker 1, which was out, but leaves the retired marker 2 at -1.
        markers[1][3] = 0;
        g.hud.setMarkerState(2, -1);
        g.startLevel(GameScreen.MODE_LOAD_PARTIAL);
        assertEquals(1, markers[1][3]);
        assertEquals("retired stays down", -1, markers[2][3]);
    }

    @Test
    public void enemyShotsHurtThePlayer() throws Exception {
        GameScreen g = level(1);
        Phone.place(g.player, 20, 12);
        spawn(g, Actor.TYPE_KILL, 24, 12);
        tick(g, 30);
        assertTrue(g.player.health < 10);
    }

    @Test
    public void readLineNeedsTheLineAndItsNewline() throws Exception {
        StoryController hud = level(1).hud;
        // readLine is private, so it is called through reflection. It returns line n whole, prefix
        // included, only when a newline ends it, and null for a missing line or null text.
        Method readLine = StoryController.class.getDeclaredMethod("readLine", new Class[] {String.class, int.class});
        readLine.setAccessible(true);
        assertEquals("1:b", readLine.invoke(hud, new Object[] {"0:a\n1:b\n", Integer.valueOf(1)}));
        assertNull("missing", readLine.invoke(hud, new Object[] {"0:a\n1:b\n", Integer.valueOf(2)}));
        assertNull("unterminated", readLine.invoke(hud, new Object[] {"0:a\n1:b", Integer.valueOf(1)}));
        assertNull(readLine.invoke(hud, new Object[] {null, Integer.valueOf(0)}));
    }

    @Test
    public void savedGameIsReadBackWholeOrAsAPosition() throws Exception {
        GameScreen g = level(1);
        // The -1 fill makes every tile read empty. The header is for level 2: stock 3, cell 30,12,
        // ammo 1, 2 and 0, health 6. Tile 20 goes to column 40 of row 5, at 8 + 5 * 88 + 40 = 488.
        byte[] save = new byte[1240];
        Arrays.fill(save, (byte) -1);
        save[0] = 2;
        save[1] = 3;
        save[2] = 30;
        save[3] = 12;
        save[4] = 1;
        save[5] = 2;
        save[6] = 0;
        save[7] = 6;
        save[8 + 5 * 88 + 40] = 20;
        MenuCanvas.accessRecord(false, save, "DOCSet");

        // The running level is 1, so a partial load ignores this level 2 save and puts the player
        // at the start column, 2.
        g.startLevel(GameScreen.MODE_LOAD_PARTIAL);
        assertEquals("a save of another level: the start", 2, g.player.cellX);

        g.level = 2;
        g.startLevel(GameScreen.MODE_LOAD_FULL);
        assertEquals(3, g.stock);
        assertEquals(30, g.player.cellX);
        assertEquals(12, g.player.cellY);
        assertArrayEquals(new int[] {1, 2, 0}, new int[] {Actor.weaponAmmo[1][1], Actor.weaponAmmo[2][1], Actor.weaponAmmo[3][1]});
        assertEquals(6, g.player.health);
        assertEquals(20, g.getFrontTile(40, 5));
        assertEquals(-1, g.getFrontTile(40, 12));

        // A later partial load brings back only the saved position; health returns to 10 instead
        // of the saved 6.
        Phone.place(g.player, 50, 12);
        g.startLevel(GameScreen.MODE_LOAD_PARTIAL);
        assertEquals(30, g.player.cellX);
        assertEquals(10, g.player.health);
    }

    @Test
    public void cameraStaysInsideTheMap() throws Exception {
        GameScreen g = level(1);
        // Twenty large moves push the camera to its far limit, which must be one or two pixels
        // short of the map size less the view size. Twenty moves back must stop at exactly 0.
        for (int i = 0; i < 20; i++) {
            g.moveCamera(5000, 5000, false);
        }
        assertTrue(g.camX <= g.mapWidth - g.viewWidth - 1 && g.camX >= g.mapWidth - g.viewWidth - 2);
        assertTrue(g.camY <= g.mapHeight - g.viewHeight - 1 && g.camY >= g.mapHeight - g.viewHeight - 2);
        for (int i = 0; i < 20; i++) {
            g.moveCamera(-500, -500, true);
        }
        assertEquals(0, g.camX);
        assertEquals(0, g.camY);
    }

    @Test
    public void effectsSkipABusyCellAndDropWhenAllSlotsAreBusy() throws Exception {
        GameScreen g = level(1);
        // A second effect on a busy cell is ignored, so only one slot holds it.
        g.addEffect(5, 6);
        g.addEffect(5, 6);
        assertEquals(1, g.effects[0][3] + g.effects[1][3]);
        // Nine more cells fill all ten slots, so the effect at column 30 is dropped. Seven updates
        // later there are ten STATE_SPIN actors.
        for (int i = 1; i < 10; i++) {
            g.addEffect(10 + i, 6);
        }
        g.addEffect(30, 6);
        for (int i = 0; i < 10; i++) {
            assertTrue(g.effects[i][0] != 30);
        }
        tick(g, 7);
        assertEquals(10, Phone.alive(g, Actor.STATE_SPIN));
    }

    @Test
    public void recordsAndPackagesAnswerEmptyOrUnknownWithNull() throws Exception {
        Phone.menu();
        // An empty store reads as null, or as the given default, 1. A second write replaces the
        // first, so the record holds the single byte 5.
        assertNull(MenuCanvas.accessRecord(true, null, "level_max"));
        assertEquals(1, MenuCanvas.accessByteSetting(true, 1, "level_max"));
        MenuCanvas.accessByteSetting(false, 4, "level_max");
        MenuCanvas.accessByteSetting(false, 5, "level_max");
        assertArrayEquals(new byte[] {5}, MenuCanvas.accessRecord(true, null, "level_max"));

        // loadResource returns null for a name the package lacks and the stored bytes for one it
        // holds.
        assertNull(MenuCanvas.loadResource("/res.pkg", "map9f.dat"));
        assertArrayEquals(new byte[] {48, 8, 11, 1, 62, 12, 12, 1, 76, 12, 11, 1},
                MenuCanvas.loadResource("/res.pkg", "1_b.arr"));
    }

    /** Job 7, level 8: the walker's death reveals the last dialogue and warp; the warp ends the game. */
    @Test
    public void walkerDeathOnLevelEightLeadsToTheEnd() throws Exception {
        // On level 8, column 40 brings out the TYPE_GODF walker within one update. Zero health
        // ends him, and within 10 updates the player is moved to column 80 and the dialogue opens.
        GameScreen g = level(8);
        Phone.place(g.player, 40, 12);
        tick(g, 1);
        Actor walker = null;
        for (int i = 0; i < g.sprites.length; i++) {
            if (g.sprites[i].alive && g.sprites[i].type == Actor.TYPE_GODF) {
                walker = g.sprites[i];
            }
        }
        walker.health = 0;
        for (int i = 0; i < 10 && Phone.get(g.hud, "pageText") == null; i++) {
            g.update();
        }
        assertEquals(80, g.player.cellX);
        assertEquals(2, g.hud.phase);
        assertEquals("首领已被打倒。", Phone.get(g.hud, "pageText"));
        // anyKeyHeld pages through to phase 1; standing on column 85 then ends in game over, with
        // no player actor alive.
        g.anyKeyHeld = true;
        tick(g, 10);
        assertEquals(1, g.hud.phase);
        Phone.place(g.player, 85, 12);
        tick(g, 3);
        assertEquals(GameScreen.STATE_GAME_OVER, g.getState());
        assertEquals(0, Phone.alive(g, Actor.TYPE_PLAYER));
    }

    /** The scenes turn their actors: level 3's talker faces the player, then runs off to the left. */
    @Test
    public void sceneActorsFaceTheWayTheyMove() throws Exception {
        GameScreen g = level(3);
        // Three updates bring out level 3's talker facing right, toward the player. Six rounds of
        // a key and six updates reach step 6, after which he turns and moves left.
        tick(g, 3);
        Actor talker = (Actor) Phone.get(g.hud, "talker");
        assertFalse("faces the player on its right", talker.facingLeft);
        for (int line = 1; line <= 6; line++) {
            g.anyKeyHeld = true;
            tick(g, 6);
        }
        assertEquals(6, Phone.get(g.hud, "stepIndex"));
        int x = talker.pixelX;
        tick(g, 5);
        assertTrue(talker.facingLeft);
        assertTrue(talker.pixelX < x);
    }
}
