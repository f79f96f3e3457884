import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// StoryController.java - Level story and cutscene controller
// ============================================================================
//
// This controller manages the storytelling elements of a level:
//
//   KEY CONCEPTS:
//     - MARKERS: Sprite spawn definitions loaded from "<level>_b.arr" in /res.pkg
//     - EVENTS:  Trigger tiles that pause gameplay and play dialogues/cutscenes
//     - PHASES:  Two modes:
//         Phase 1 = Normal gameplay (spawns markers, scans for event triggers)
//         Phase 2 = Event playback (dialogue, cutscene or warp)
//
//   EVENT DISPATCH (Phase 2):
//     Each event has a type byte:
//       9 = Dialogue (text box with speaker portrait)
//       8 = Cutscene (camera move + tile changes)
//       7 = Warp (loads next level or ends the game)
//
//   PORTRAIT SYSTEM:
//     Each dialogue line has the form "N:text".  The portrait is loaded
//     from "/headN.png"; 99 means "no portrait".
//
//   CUTSCENE SCRIPTING:
//     Some dialogue events run a script per line (stepIndex) that reacts
//     to tick counts: spawning/despawning actors and moving them.

public class StoryController {

    // --- Core references ---
    private GameScreen game;

    // --- Dialogue display state ---
    private Image portrait;
    private int playerX;

    // --- Type constants ---
    private static final byte TYPE_NONE = (byte)0;
    private static final byte TYPE_PLAYER = (byte)1;
    private static final byte TYPE_ENEMY = (byte)2;
    private static final byte TYPE_ITEM = (byte)3;

    // --- State constants ---
    private static final byte STATE_IDLE = (byte)0, STATE_RUN = (byte)1,STATE_HIT = (byte)2,STATE_DEAD = (byte)3,STATE_TALK = (byte)4;
    // --- Actors used by the scripted scenes ---
    private Actor mainActor;
    private Actor auxActor;
    private Actor talker;

    // --- Event phase tracking ---
    byte phase = 1;
    /**
     * The game state from before the event; restored when a dialogue or cutscene ends.
     */
    byte savedState = -1;

    // --- Kind constants ---
    static final byte KIND_NONE = 0, KIND_CHAR = 1, KIND_BOSS = 2;

    // --- Event playback state ---
    private int entryIndex = -1;
    private String dialogText = null;
    private int stepIndex = 0;
    /**
     * Number of the loaded portrait, or -1 for none.
     */
    private byte currentHead;
    private String pageText = null;
    /**
     * Drives waitTicks and the minimap flash.
     */
    private int frameCounter = 0;
    /**
     * Restarts at 0 on each trigger and each dialogue line; scripts and cutscenes time their
     * actions by it.
     */
    private int tickCounter = 0;
    /**
     * Minimum number of updates between two line advances.
     */
    private static final int WAIT_TICKS = 5;

    // Set once the script of the current dialogue line has finished
    private boolean stepDone = false;

    // --- Color palette (8 entries) ---
    static final int[] palette = {0xbbbbaa, 0xbbbbaa, 0xa0a0a0, 0xa0a0a0,
                             0x33aaee, 0x33aaee, 0xaa9988, 0xaa9988};

    // --- The start cell (x, y) of each level ---
    public static final byte[][] startCells = {
        {2, 12}, {4, 12}, {86, 12}, {3, 12}, {2, 12}, {3, 4},
        {3, 12}, {4, 12}
    };

    // --- Level marker data [N markers][4 fields: tileX, tileY, spriteType, spawn state] ---
    // Spawn state: 1 = ready to spawn, 0 = spawned, -1 = despawned
    private static byte[][] levelData = null;

    // =======================================================================
    // LEVEL EVENT DATA
    // =======================================================================
    // Event table [28 entries x 5 fields: tileX, tileY, type, levelNo, flag]
    //
    // Field definitions:
    //   tileX:   Tile column of the trigger (negative = hidden)
    //   tileY:   Tile row of the trigger
    //   type:    9 = dialogue, 8 = cutscene, 7 = warp
    //   levelNo: Level the event belongs to
    //   flag:    0 = not yet triggered, 1 = triggered
    private byte[][] entries = {
            {2,12,9,1,0},{27,12,8,1,0},{82,12,9,1,0},{86,12,7,1,0},    // Level 1: dialogue, cutscene, dialogue, warp
            {4,12,9,2,0},{86,4,8,2,0},{79,11,9,2,0},{86,12,7,2,0},     // Level 2: dialogue, cutscene, dialogue, warp
            {86,12,9,3,0},{3,7,8,3,0},{1,12,7,3,0},                    // Level 3: dialogue, cutscene, warp
            {50,4,8,4,0},{59,2,9,4,0},{84,3,7,4,0},                    // Level 4: cutscene, dialogue, warp
            {2,12,9,5,0},{0,2,8,5,0},{85,12,7,5,0},                    // Level 5: dialogue, cutscene, warp
            {3,4,9,6,0},{70,8,8,6,0},{21,5,9,6,0},{85,12,7,6,0},        // Level 6: dialogue, cutscene, dialogue, warp
            {3,12,9,7,0},{67,3,8,7,0},{85,12,7,7,0},{82,12,9,7,0},      // Level 7: dialogue, cutscene, warp, dialogue
            {4,12,9,8,0},{-80,12,9,8,0},{-85,12,7,8,0}                 // Level 8: dialogue, hidden dialogue, hidden warp
    };

    // Scenario dialogue text, read from /scenario.arr (one UTF string per event)
    private String[] entryTexts = new String[entries.length];

    // =======================================================================
    // CONSTRUCTOR
    // =======================================================================
    public StoryController(GameScreen gameScreen) {
        game = gameScreen;
    }

    // =======================================================================
    // LEVEL LOADING
    // =======================================================================

    /**
     * Resets markers and loads scenario text.
     * @param loadMode MODE_LOAD_PARTIAL re-arms spawned markers; any other mode loads the current level
     */
    public void loadLevel(byte loadMode) {
        // -1 means no portrait is cached, so the first line of the level loads its image unless it
        // uses 99.
        currentHead = -1;
        if (loadMode == GameScreen.MODE_LOAD_PARTIAL) {
            // Re-arm markers whose sprites have been spawned
            for (int i = 0; i < levelData.length; i++) {
                // Only markers in state 0 are re-armed; despawned markers (-1) stay down. This
                // path needs levelData from an earlier load, and it keeps the events' triggered
                // flags and texts as they are.
                if (levelData[i][3] == 0) levelData[i][3] = 1;
            }
        } else {
            // Load the marker data of the current level from the .pkg resource
            // and the scenario text of its events
            levelData = loadLevelData(game.level);
            // The data loaded follows game.level, not loadMode. Triggered flags are reset only for
            // events of that level.
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][3] == game.level) {
                    entries[i][4] = 0; // reset triggered flag
                    // The file is reopened for every event of the level and indexed by the event's
                    // position in entries, so its strings must follow the order of entries.
                    entryTexts[i] = readUtfAt("/scenario.arr", i);
                }
            }
        }
    }

    // =======================================================================
    // MAIN UPDATE LOOP
    // =======================================================================

    /**
     * Called every tick from the main game loop.  Two phases:
     *   Phase 1 (0x01): Check for markers in spawn range + event trigger tiles
     *   Phase 2 (0x02): Execute active event (dialogue/cutscene/warp)
     */
    public void update() {
        tickCounter++;
        // Wrapping to 0 just below Integer.MAX_VALUE keeps the increment from going negative.
        // frameCounter wraps the same way.
        if (tickCounter > Integer.MAX_VALUE - 10) tickCounter = 0;
        frameCounter++;
        if (frameCounter > Integer.MAX_VALUE - 10) frameCounter = 0;

        // The spawn range below is measured along the player's tile column.
        playerX = game.player.cellX;

        if (phase == 1) {
            // === PHASE 1: Game loop - check for spawns and event triggers ===

            // MARKER SPAWN CHECK: For each marker that is ready to spawn,
            // if it's within (player-12, player+12) tiles, spawn the sprite.
            for (int u = 0; u < levelData.length; u++) {
                if (levelData[u] == null) continue;
                // The bounds are strict: with the player at column 40, markers at columns 29
                // through 51 spawn. Only markers in state 1 qualify, so each marker spawns once
                // until it is re-armed.
                if ((levelData[u][0] > playerX - 12) && (levelData[u][0] < playerX + 12) && (levelData[u][3] == 1))
                {
                    Actor sprite = game.findIdleSprite();
                    // With no idle sprite the marker stays at 1 and is tried again on the next
                    // update.
                    if (sprite != null) {
                        sprite.setType(levelData[u][2]);
                        sprite.setCell(levelData[u][0], levelData[u][1]);
                        // The sprite keeps its marker index u.
                        sprite.setSlot((byte)u);
                        levelData[u][3] = 0; // mark as spawned
                    }
                }
            }

            // EVENT TRIGGER CHECK: if player is on an event's tile,
            // trigger it.  Also checks: event is un-triggered and on this level.
            for (int d = 0; d < entries.length; d++) {
                if (entries[d] == null) continue;
                // Only an exact tile match triggers, and only for an untriggered event of the
                // current level.
                if ((entries[d][0] == game.player.cellX) && (game.player.cellY == entries[d][1]) &&
                    (entries[d][4] == 0) && (entries[d][3] == game.level))
                {
                    // The state from before the event is kept so that dialogue and cutscene
                    // endings can restore it. Warps set a new state instead.
                    savedState = game.getState();
                    game.setState(GameScreen.STATE_BOOT);  // Enter "event" state (freezes gameplay)
                    entryIndex = d;
                    dialogText = entryTexts[d];
                    stepIndex = 0;
                    // From the next update on, phase 2 plays this event. tickCounter starts at 0,
                    // so cutscene and script timings count from the trigger.
                    phase = 2;
                    tickCounter = 0;
                    stepDone = false;
                }
            }

            // SPECIAL: Level 8.  Once the last marker is despawned, the two
            // hidden events (negative x) are revealed and the player is moved
            // onto the first of them.
            if((game.level == 8) && (levelData[levelData.length - 1][3] == -1) &&
               (entries[entries.length - 1][0] < 0))
            {
                // This runs once the level's last marker has been set to -1 through
                // setMarkerState. Both columns are negated once, and the guard on the last entry
                // being negative keeps this from running again. The columns are made positive
                // before the player is placed, so setCell gets column 80, and the trigger check
                // fires that dialogue on the next update.
                entries[entries.length - 2][0] = (byte)-entries[entries.length - 2][0];
                entries[entries.length - 1][0] = (byte)-entries[entries.length - 1][0];
                game.player.setCell(entries[entries.length - 2][0], entries[entries.length - 2][1]);
            }
        }
        else if (phase == 2) {
            // === PHASE 2: Event playback state machine ===

            if (entries[entryIndex][2] == 9) {
                // ===== DIALOGUE EVENT =====
                // Read next line of dialogue text
                pageText = readLine(dialogText, stepIndex);
                // Each line must start with a decimal portrait number followed by ':'; the text
                // after the colon is what gets drawn. This branch runs on every update, so the
                // parse and dispatchEntry repeat each tick for the same line.
                if (pageText != null) {
                    // Parse portrait ID: format is "N:text" where N=portrait ID
                    byte head = (byte)Integer.parseInt(pageText.substring(0, pageText.indexOf(':')));
                    pageText = pageText.substring(pageText.indexOf(':') + 1);
                    // portraitId==99 means "clear portrait"
                    if (head!=99) {
                        // New portrait requested - load if different from current
                        if (currentHead != head)
                        {
                            // The image is loaded only when the portrait number changes, not on
                            // every update of the line. If loading fails, the earlier image
                            // remains but currentHead still takes the new number.
                            try {
                                portrait = Image.createImage(("/head" + head + ".png"));
                            } catch (IOException e) { /* portrait load failed */ }
                            currentHead = head;
                        }
                    }
                    else {
                        // No portrait needed
                        portrait = null;
                    // -1 makes the next numbered portrait load even if it matches the one shown
                    // before the 99 line.
                    currentHead = -1;
                    }
                    // Execute any scripted actions for this dialogue step
                    dispatchEntry();
                } else {
                    // No more lines - dialogue finished, return to gameplay
                    phase = 1;                                      // Back to game loop
                    // The triggered flag is set only after the last line has passed. The event
                    // cannot fire again on this level until loadLevel resets it.
                    entries[entryIndex][4] = 1;                     // Mark as triggered
                    game.setState(savedState);                  // Resume game
                    stepIndex = 0;
                    portrait = null;
                }
                // When a key is pressed, enough frames have elapsed and the
                // step's script is done, advance to the next line
                    if (game.anyKeyHeld)
                    {
                        // waitTicks is checked before stepDone, so it restarts the frame count
                        // whenever it succeeds, even while the script is still running. A held key
                        // stays pending until the script sets stepDone.
                        if (waitTicks(WAIT_TICKS))
                        {
                            if (stepDone)
                            {
                                // Clearing the held flag makes one key press advance exactly one
                                // line.
                                game.anyKeyHeld = false;
                                stepIndex++;
                                // The tick count restarts with each line. update increments it
                                // before the script runs, so every script step sees tickCounter ==
                                // 1 on its first call and counts its timed actions from there.
                                tickCounter = 0;
                                stepDone = false;
                            }
                        }
                    }
                // Star key skips the rest of the dialogue
                if (game.starHeld)
                {
                    // Adding 100 moves past the last line. readLine then returns null on the next
                    // update, and the dialogue ends through the normal finish path. The scripted
                    // actors are marked not alive at once because their remaining steps will not
                    // run.
                    stepIndex += 100;
                    if (talker != null) talker.alive = false;
                    if (mainActor != null) mainActor.alive = false;
                    if (auxActor != null) auxActor.alive = false;
                }
            }
            else if (entries[entryIndex][2] == 8) {
                // ===== CUTSCENE EVENT =====
                // Freeze camera during cutscene
                game.cameraFrozen = true;
                // Move the camera to the event and change the event's tiles
                switch (entryIndex) {
                    // The cases are the entry indices of the type-8 events: 1, 5, 9, 11, 15, 18
                    // and 22. moveCamera and the trigger tile's value 18 are applied again on
                    // every tick, and the listed cells get -1 on tick 15.
                    case 1:
                        game.moveCamera(1280, 192, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter ==15)) {
                            int[][] MAP_COORDS = {{84,10},{84,11},{84,12}};
                            setTiles(MAP_COORDS,-1);
                        }
                        break;
                    case 5:
                        game.moveCamera(1360, 192, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{85,10},{85,11},{85,12}};
                            setTiles(MAP_COORDS,-1);
                        }
                        break;
                    case 9:
                        game.moveCamera(16, 192, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{1,10},{1,11},{1,12}};
                            setTiles(MAP_COORDS,-1);
                        }
                        break;
                    case 11:
                        game.moveCamera(864, 32, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{58,0},{58,1},{58,2}};
                            setTiles(MAP_COORDS,-1);

                        }
                        break;
                    case 15:
                        game.moveCamera(624, 48, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{39,1},{39,2},{39,3}};
                            setTiles(MAP_COORDS,-1);

                        }
                        break;
                    case 18:
                        game.moveCamera(1200, 96, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{74,2},{74,3},{74,4},{74,5}};
                            setTiles(MAP_COORDS,-1);

                        }
                        // A second batch at tick 20 writes value 6 into a row of four cells, after
                        // the column above it was set at tick 15.
                        if ( (tickCounter == 20)) {
                            int[][] MAP_COORDS = {{74,6},{75,6},{76,6},{77,6}};
                            setTiles(MAP_COORDS,6);

                        }
                        break;
                    case 22:
                        game.moveCamera(1312, 192, false);
                        game.setFrontTile(entries[entryIndex][0],entries[entryIndex][1],18);
                        if ( (tickCounter == 15)) {
                            int[][] MAP_COORDS = {{82,10},{82,11},{82,12}};
                            setTiles(MAP_COORDS,-1);

                        }
                        break;
                }
                // CUTSCENE DURATION: after 30 ticks, end cutscene
                if(tickCounter > 30) {
                    // The cutscene ends on tick 31, since tickCounter was 0 at the trigger and
                    // rises by one per update.
                    entries[entryIndex][4] = 1;    // Mark as triggered
                    phase = 1;                   // Back to game loop
                    game.cameraFrozen = false;           // Unfreeze camera
                    game.setState(savedState);  // Resume game
                }
            }
            else if (entries[entryIndex][2] == 7) {
                // ===== WARP EVENT =====
                entries[entryIndex][4] = 1;     // Mark as triggered
                // A warp completes in a single update and does not restore savedState; it sets
                // the next state directly.
                phase = 1;                    // Back to game loop
                byte levelMax = MenuCanvas.accessByteSetting(true,1, "level_max");     // Load current max unlocked level
                // The stored maximum is compared before game.level is incremented, so it records
                // the level just finished.
                if(game.level > levelMax)               // If player reached new level, unlock it
                {
                    GameMidlet.instance.menuCanvas.levelCount = game.level;
                    MenuCanvas.accessByteSetting(false,game.level,"level_max");
                }
                if(game.level < 8) {
                    // Advance to next level
                    ++game.level;
                    // Advancing happens only below 8, so game.level is never pushed past 8 here.
                    game.setState(GameScreen.STATE_LEVEL_INTRO);
                }
                else {
                    // Level 8 complete: despawn all actors
                    for (int o = 0; o < game.sprites.length; ++o) {
                        // Every sprite slot is released before the final state is set.
                        if (game.sprites[o] != null) game.sprites[o].alive = false;
                    }
                    Actor.godfImage = null;
                    game.setState(GameScreen.STATE_GAME_OVER);
                }
            }
        }
    }

    // =======================================================================
    // RENDERING
    // =======================================================================

    /**
     * Called every frame from paint().  In Phase 1, draws the player and event
     * dots on the minimap.  In Phase 2, draws dialogue box, portrait, and text,
     * or the cutscene bars.
     */
    public void paint(Graphics gc) {
        if (phase == 1) {
            // === PHASE 1: Minimap rendering ===
            final int MAP_X = 89, MAP_Y = 109, MAP_W = 34, MAP_H = 12;
            // Draw map background
            gc.setColor(0x0a9703);
            // The background is two pixels larger than the 34 by 12 map area, leaving a one-pixel
            // margin.
            gc.fillRect(MAP_X, MAP_Y, MAP_W + 2, MAP_H + 2);

            // Draw player position dot (flashing white, every 3rd frame)
            gc.setColor(0xffffff);
            // The dot is drawn on one frame in three, so it flashes.
            if((frameCounter % 3) ==0)
            {
                // Columns scale from 88 tiles and rows from 14 onto the map area. The
                // multiplication comes first so integer division keeps precision. Example: cell
                // (44, 7) draws at (90 + 34 * 44 / 88, 110 + 12 * 7 / 14) = (107, 116).
                final int px = MAP_X + 1 + (MAP_W * game.player.cellX / 88);
                final int py = MAP_Y + 1 + (MAP_H * game.player.cellY / 14);
                gc.drawLine(px,py,px,py);
            }

            // Draw event dots on minimap
            for(int n = 0; n < entries.length; n++)
            {
                if(entries[n] == null) continue;
                // Only cutscene (8) and warp (7) events of this level get a dot, whether or not
                // they have been triggered. Dialogue events are not drawn, nor hidden ones
                // (negative column) until they are revealed.
                if((entries[n][3]) != game.level || entries[n][0] < 0) continue;
                final int ex = MAP_X + 1 + (MAP_W * (entries[n][0] )/88);
                final int ey = MAP_Y + 1 + (MAP_H * entries[n][1] / 14);
                if( (entries[n][2] ) == 8 )
                {
                    gc.setColor(0xffff00);
                    gc.drawLine(ex,ey,ex,ey);
                }
                if( (entries[n][2] ) == 7 )
                {
                    gc.setColor(0x10ff10);
                    gc.drawLine(ex,ey,ex,ey);
                }
            }
        }
        else if (phase == 2) {
            // === PHASE 2: Event rendering ===
            if (entries[entryIndex][2] == 9) {
                // ===== DIALOGUE BOX RENDERING =====
                if (pageText != null) {
                    // Compute box height based on text length (at least 40)
                    int h = ((pageText.length() / 8) + 1) * 14 + 2;
                    // Example: 20 characters give (20 / 8 + 1) * 14 + 2 = 44 pixels; 10 characters
                    // give 30, which is raised to the 40 minimum.
                    if (h < 40) h = 40;
                    // Draw semi-transparent black background
                    DirectGraphics DG = DirectUtils.getDirectGraphics(gc);
                    // DirectGraphics fills the box at half alpha. The color is then reset to
                    // opaque white for the border and text.
                    DG.setARGBColor(0x80000000);
                    gc.fillRect(0, 0, 128, h);
                    DG.setARGBColor(0xffffffff);
                    // Draw portrait image (if any) at top-left
                    if (portrait != null)
                        gc.drawImage(portrait, 2, 2, Graphics.TOP | Graphics.LEFT);
                    // Draw box border
                    gc.drawRect(0, 0, 128, h);

                    // TEXT BUBBLE WORD WRAP: split text into 8-char lines
                    gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    // Slices are fixed at 8 characters regardless of pixel width, so the height
                    // formula above and this loop must change together.
                    for (int _dialog_ptr = 0; _dialog_ptr <pageText.length()&&_dialog_ptr<=pageText.length();
                        _dialog_ptr+=8) {
                        int _dialog_ptr_end=_dialog_ptr+8;
                        if(_dialog_ptr_end>pageText.length())_dialog_ptr_end=pageText.length();
                        // Text starts at x 32, to the right of the portrait drawn at (2, 2). Each
                        // 8-character slice goes 14 pixels lower, matching the height formula.
                        gc.drawString(pageText.substring(_dialog_ptr,_dialog_ptr_end), 32, _dialog_ptr/8*14+2,
                                           Graphics.LEFT|Graphics.TOP);
                    }
                }

                // BOTTOM BAND with blinking "continue" prompt
                final int bandY = 106;
                gc.setColor(0x000000);
                gc.fillRect(0, bandY, 128, 128 - bandY);
                gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The band covers rows 106 to 127. The icon alternates frames 16 and 17 on each
                // tick once stepDone is set, and holds frame 17 while the script is running.
                gc.setColor(0xffffff);
                // White border with 1px margin
                gc.drawRect(0, bandY, 127, 128 - bandY - 1);
                // Blinking continue icon (sprite 16 or 17 alternating)
                MenuCanvas.drawSprite(Actor.effectsImage, gc, 103, bandY + 1, 16, 16, stepDone ? 16 + tickCounter % 2 : 17, true);
                // The prompt tells the player that the star key leaves the dialogue, matching the
                // starHeld check in update.
                gc.drawString("按*退出对话", 10, bandY + 2 + 1, Graphics.LEFT | Graphics.TOP);
            } else if (entries[entryIndex][2] == 8) {
                // ===== CUTSCENE RENDERING =====
                // Black bars top and bottom (widescreen letterbox effect)
                gc.setColor(0x000000);
                // Letterbox bars: rows 0 to 19 at the top and 106 to 125 at the bottom.
                gc.fillRect(0, 0, 128, 20);
                gc.fillRect(0, 128 - 22, 128, 20);
            }
        }
    }

    // =======================================================================
    // EVENT DISPATCH
    // =======================================================================

    /**
     * Dispatches the scripted actions of the active dialogue event for the
     * current step.  Events without a script are done immediately.
     */
    private final void dispatchEntry() {
        // The keys are indices into entries; only these six dialogue events have a script. Every
        // other event is done on its first tick, so a key press can advance it.
        switch (entryIndex) {
            case 0: runIntroScene(); break;
            case 4: runSceneB(); break;
            case 8: runSceneC(); break;
            case 12: runSceneD(); break;
            case 14: runSceneE(); break;
            case 17: runSceneF(); break;
            default: stepDone = true; break;
        }
    }

    // =======================================================================
    // CUTSCENE SCRIPTS
    // =======================================================================
    // Each scene switches on the dialogue line (stepIndex) and fires actions
    // on specific tick counts.  When a step's actions are over, stepDone is set.

    /**
     * Scene for event 0: talker appears, a thrown actor and a projectile
     * sequence, then the talker runs off.
     */
    private final void runIntroScene() {
        // This switch is keyed by dialogue line. Within a step, each update runs at most one timed
        // branch and breaks. The update after the last timed action falls through and sets
        // stepDone. Lines not listed finish at once.
        switch (stepIndex) {
            case 0: // Stop the player, spawn the talker and move it left
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = false;
                        // Later steps of this scene use talker directly, so they depend on this
                        // spawn succeeding.
                        if (!spawnTalker(10, 12)) game.setState(GameScreen.STATE_ERROR);
                        break;
                    }
                    if (tickCounter == 2) {
                        talker.script = Actor.runScript;
                        break;
                    }
                    if (tickCounter > 2 && tickCounter < 28) {
                        // Ticks 3 to 27 move the talker 25 times by 4 pixels, 100 pixels left in
                        // all.
                        talker.translate(-4, 0); // Talker moves left
                        break;
                    }
                    if (tickCounter == 28) {
                        talker.script = Actor.deadScript;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 4: // Spawn a thrown actor, then a projectile from the player
                if (!stepDone) {
                    if (tickCounter == 1) {
                        mainActor = game.findIdleSprite();
                        if( mainActor != null) {
                            mainActor.setType(Actor.TYPE_KILL);
                            mainActor.setCell(10, 12);
                            mainActor.facingLeft = true;
                            mainActor.script = Actor.killWalkScript;
                            break;
                        }
                        game.setState(GameScreen.STATE_ERROR);
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 20) {
                        // Ticks 2 to 19 give 18 moves of 4 pixels, 72 pixels left.
                        mainActor.translate(-4, 0); // Moves from right to left
                        break;
                    }
                    if (tickCounter == 20) {
                        mainActor.script = Actor.standScript;
                        break;
                    }
                    if (tickCounter == 21) {
                        auxActor = game.findIdleSprite();
                        if (auxActor != null) {
                            auxActor.setPosition(game.player.pixelX + 16, game.player.pixelY - 3); // Spawn in front of the player
                            auxActor.setType(Actor.STATE_FOLLOW);
                            break;
                        }else {
                            game.setState(GameScreen.STATE_ERROR);
                        }
                        break;
                    }
                    if (tickCounter > 21 && tickCounter < 33) {
                        // Ticks 22 to 32 give 11 moves of 4 pixels, 44 pixels right, before
                        // removal at tick 33.
                        auxActor.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 33) {
                        auxActor.alive = false;
                        auxActor = null;
                        break;
                    }
                    if (tickCounter == 34) {
                        mainActor.script = Actor.killHitScript;
                        break;
                    }
                    if (tickCounter == 35) {
                        mainActor.script = Actor.dieScript;
                        mainActor.health = 0;
                        mainActor.sideways = true;
                        // Dropping the reference leaves the dying actor to its own script; this
                        // scene no longer touches it.
                        mainActor = null;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 6: // Talker runs off to the right
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.runScript;
                        talker.facingLeft = false;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 25) {
                        // Ticks 2 to 24 give 23 moves, 92 pixels right, before the talker is
                        // removed.
                        talker.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 25) {
                        talker.alive = false;
                        talker = null; // Talker leaves
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
        }
    }

    /**
     * Scene for event 4: talker appears, a thrown actor and a projectile
     * sequence, then the talker runs off.
     */
    private final void runSceneB() {
        switch (stepIndex) {
            case 0: // Stop the player and spawn the talker
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = true;
                        if (!spawnTalker(2, 12))
                        {
                            game.setState(GameScreen.STATE_ERROR);
                            break;
                        }
                        talker.facingLeft = false;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 1: // Spawn a thrown actor, then a projectile from the player
                if (!stepDone) {
                    if (tickCounter == 1) {
                        mainActor = game.findIdleSprite();
                        if( mainActor != null) {
                            mainActor.setType(Actor.TYPE_KILL);
                            mainActor.setCell(9, 12);
                            mainActor.facingLeft = true;
                            mainActor.script = Actor.killWalkScript;
                            break;
                        }
                        game.setState(GameScreen.STATE_ERROR);
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 10) {
                        // Ticks 2 to 9 give 8 moves, 32 pixels left.
                        mainActor.translate(-4, 0); // Moves from right to left
                        break;
                    }
                    if (tickCounter == 10) {
                        mainActor.script = Actor.standScript;
                        break;
                    }
                    if (tickCounter == 11) {
                        // The player faces right for the shot and left again at tick 23.
                        game.player.facingLeft = false;
                        auxActor = game.findIdleSprite();
                        if (auxActor != null) {
                            auxActor.setPosition(game.player.pixelX + 16, game.player.pixelY - 3); // Spawn in front of the player
                            auxActor.setType(Actor.STATE_FOLLOW);
                            break;
                        }
                        else
                        {
                            game.setState(GameScreen.STATE_ERROR);
                        }
                        break;
                    }
                    if (tickCounter > 11 && tickCounter < 21) {
                        // Ticks 12 to 20 give 9 moves, 36 pixels right.
                        auxActor.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 21) {
                        auxActor.alive = false;
                        auxActor = null;
                        break;
                    }
                    if (tickCounter == 22) {
                        mainActor.script = Actor.killHitScript;
                        break;
                    }
                    if (tickCounter == 23) {
                        mainActor.script = Actor.dieScript;
                        mainActor.health = 0;
                        mainActor.sideways = true;
                        mainActor = null;
                        game.player.facingLeft = true;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 3: // Talker runs off to the right
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.runScript;
                        talker.facingLeft = false;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 25) {
                        talker.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 25) {
                        talker.alive = false;
                        talker = null; // Talker despawns
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
        }
    }

    /**
     * Scene for event 8: talker appears, later runs off to the left.
     */
    private final void runSceneC() {
        switch (stepIndex) {
            case 0: // Stop the player and spawn the talker
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = true;
                        if (!spawnTalker(84, 12))
                        {
                            game.setState(GameScreen.STATE_ERROR);
                            break;
                        }
                        talker.facingLeft = false;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 6: // Talker runs off to the left
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.runScript;
                        talker.facingLeft = true;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 25) {
                        // Ticks 2 to 24 give 23 moves, 92 pixels left.
                        talker.translate(-4, 0);
                        break;
                    }
                    if (tickCounter == 25) {
                        talker.alive = false;
                        talker = null;
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
        }
    }

    /**
     * Scene for event 12: talker appears, later runs off to the right.
     */
    private final void runSceneD() {
        switch (stepIndex) {
            case 0: // Stop the player and spawn the talker
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = false;
                        if (!spawnTalker(63, 2))
                        {
                            game.setState(GameScreen.STATE_ERROR);
                            break;
                        }
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 8: // Talker runs off to the right
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.runScript;
                        talker.facingLeft = false;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 8) {
                        // Ticks 2 to 7 give 6 moves, 24 pixels right.
                        talker.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 8) {
                        talker.alive = false;
                        talker = null;
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
    }
    }

    /**
     * Scene for event 14: talker appears, player steps forward, talker
     * changes pose and later runs off.
     */
    private final void runSceneE() {
        switch (stepIndex) {
            case 0: // Stop the player and spawn the talker
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = false;
                        if (!spawnTalker(4, 12))
                        {
                            game.setState(GameScreen.STATE_ERROR);
                            break;
                        }
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 6: // Player moves forward
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.startWalkScript;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 5) {
                        // Ticks 2 to 4 give 3 moves, 12 pixels right.
                        game.player.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 5) {
                        game.player.script = Actor.idleScript;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 7: // Talker goes down
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.deadScript;
                        talker.facingLeft = false;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 8: // Talker runs off to the right
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.script = Actor.runScript;
                        talker.facingLeft = false;
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 30) {
                        // Ticks 2 to 29 give 28 moves, 112 pixels right.
                        talker.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 30) {
                        talker.alive = false;
                        talker = null;
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
    }
    }

    /**
     * Scene for event 17: talker appears, a thrown actor and two projectiles,
     * the talker is knocked down, the player moves back.
     * Uses mainActor = thrown actor, auxActor = projectile, talker = talker.
     */
    private final void runSceneF() {
        switch (stepIndex) {
            case 0: // Stop the player and spawn the talker lying down
                if (!stepDone) {
                    if (tickCounter == 1) {
                        game.player.script = Actor.idleScript;
                        game.player.facingLeft = true;
                        if (!spawnTalker(1, 4))
                        {
                            game.setState(GameScreen.STATE_ERROR);
                            break;
                        }
                        talker.facingLeft = false;
                        break;
                    }
                    if (tickCounter == 2) {
                        talker.script = Actor.deadScript;
                        talker.facingLeft = false;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 3: // Talker turns around
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.facingLeft = true;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 4: // Thrown actor, projectiles, talker knocked down, player moves back
                if (!stepDone) {
                    if (tickCounter == 1) {
                        mainActor = game.findIdleSprite();
                        if (mainActor != null) {
                            mainActor.setType(Actor.TYPE_KILL);
                            mainActor.setCell(10, 4);
                            mainActor.facingLeft = true;
                            mainActor.script = Actor.killWalkScript;
                            break;
                        }
                        game.setState(GameScreen.STATE_ERROR);
                        break;
                    }
                    if (tickCounter > 1 && tickCounter < 20) {
                        mainActor.translate(-4, 0); // Moves from right to left
                        break;
                    }
                    if (tickCounter == 20) {
                        mainActor.script = Actor.standScript;
                        break;
                    }
                    if (tickCounter == 21) {
                        auxActor = game.findIdleSprite();
                        if (auxActor != null) {
                            // Placed relative to mainActor, which at tick 21 still holds the
                            // thrown actor.
                            auxActor.setPosition(mainActor.pixelX - 16, mainActor.pixelY - 3); // Spawn in front of the thrown actor
                            auxActor.setType(Actor.STATE_BURST);
                            auxActor.facingLeft = true;
                            break;
                        } else {
                            game.setState(GameScreen.STATE_ERROR);
                        }
                        break;
                    }
                    if (tickCounter > 21 && tickCounter < 35) {
                        // Ticks 22 to 34 give 13 moves, 52 pixels left.
                        auxActor.translate(-4, 0);
                        break;
                    }
                    if (tickCounter == 35) {
                        auxActor.alive = false;
                        auxActor = null;
                        break;
                    }
                    if (tickCounter > 35 && tickCounter < 39) {
                        // Ticks 36 to 38 set the same script again on each tick.
                        talker.script = Actor.swimScript;
                        break;
                    }
                    if (tickCounter == 39) {
                        talker.script = Actor.bounceScript; // Talker is knocked down
                        talker.sideways = true;
                        talker.health = 0;
                        break;
                    }
                    if (tickCounter == 40) {
                        auxActor = game.findIdleSprite();
                        game.player.facingLeft = false;
                        if (auxActor != null) {
                            auxActor.setPosition(game.player.pixelX + 16, game.player.pixelY - 3); // Spawn in front of the player
                            auxActor.setType(Actor.STATE_FOLLOW);
                            break;
                        }
                        else
                        {
                            game.setState(GameScreen.STATE_ERROR);
                        }
                        break;
                    }
                    if (tickCounter > 40 && tickCounter < 46) {
                        // Ticks 41 to 45 give 5 moves, 20 pixels right.
                        auxActor.translate(4, 0);
                        break;
                    }
                    if (tickCounter == 46) {
                        auxActor.alive = false;
                        auxActor = null;
                        break;
                    }
                    if (tickCounter == 47) {
                        mainActor.script = Actor.killHitScript;
                        break;
                    }
                    if (tickCounter == 48) {
                        mainActor.script = Actor.dieScript;
                        mainActor.health = 0;
                        mainActor.sideways = true;
                        mainActor = null;
                        break;
                    }
                    if (tickCounter == 49) {
                        game.player.facingLeft = true;
                        game.player.script = Actor.startWalkScript;
                        break;
                    }
                    if (tickCounter > 49 && tickCounter < 53) {
                        // Ticks 50 to 52 give 3 moves of 12 pixels, 36 pixels left.
                        game.player.translate(-12, 0);
                        break;
                    }
                    if (tickCounter == 53) {
                        game.player.script = Actor.crouchScript;
                        game.player.facingLeft = false;
                        break;
                    }
                    stepDone = true;
                }
                break;
            case 7: // Talker despawns
                if (!stepDone) {
                    if (tickCounter == 1) {
                        talker.alive = false;
                        talker = null;
                        break;
                    }
                    stepDone = true;
                }
                break;
            default: stepDone = true; break;
    }
    }

    // =======================================================================
    // CUTSCENE UTILITY HELPERS
    // =======================================================================

    /**
     * Reads line N from a newline-delimited block.
     * Returns null if the requested line doesn't exist or isn't newline-terminated.
     */
    private final String readLine(String block, int line) {
        if (block != null) {
            try {
                int k = 0, m = 0;
                // Skip to the (line)-th newline-delimited entry
                for (; m < line; ) {
                    if (block.indexOf(0x0a) + 1 < block.length()) {
                        block = block.substring(block.indexOf(0x0a) + 1);
                        m++;
                        continue;
                    }
                    break;
                }
                // Take text up to next newline
                if (block.indexOf(0x0a) != -1) {
                    block = block.substring(0, block.indexOf(0x0a));
                } else {
                    // A line without a terminating newline is never returned, so the last line of
                    // a scenario entry must end with '\n'.
                    block = null;
                }
                // Not enough lines
                if (m < line) {
                    block = null;
                }
            } catch (Exception e) {
                // Safe fallback on any parsing error
            }
        }
        return block;
    }

    // Returns true (and restarts the count) once enough frames have passed
    private final boolean waitTicks(int ticks) {
        // frameCounter runs on every update and is reset only here. The wait is therefore measured
        // from the last successful wait, not from the start of the line.
        if(frameCounter >= ticks)
        {
            frameCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Spawns the scripted talker actor at the given tile.
     * Finds an idle sprite, sets type and position.
     */
    private final boolean spawnTalker(int tileX, int tileY) {
        talker = game.findIdleSprite();
        if(talker != null)
        {
            // The talker always gets KIND_CHAR and starts facing left; the scenes turn it where
            // they need to.
            talker.setType(KIND_CHAR);
            talker.setCell(tileX, tileY);
            talker.facingLeft = true;
            return true;
        }
        // With no idle sprite, talker is left null and false is returned.
        return false;
    }

    /** Sets a level marker's spawn state (1 = ready to spawn, otherwise -1 = despawned). */
    public final void setMarkerState(int idx, int val) {
        if ((idx >= 0) && (idx < levelData.length)) {
            if (levelData[idx] != null) {
                // Any value other than 1 despawns. An index outside the table or a null row is
                // ignored.
                if (val == 1) levelData[idx][3] = 1;
                else {
                    levelData[idx][3] = -1;
                }
            }
        }
    }

    // =======================================================================
    // TILE BATCH WRITER
    // =======================================================================

    /**
     * Sets each listed tile (x, y) to the given tile value.
     */
    private final void setTiles(int[][] cells, int tile) {
        if (cells == null) return;
        for (int v = 0; v < cells.length; v++) {
            // Every listed cell gets the same value.
            game.setFrontTile(cells[v][0], cells[v][1], tile);
        }
    }

    /** Reads the entry at index lineIdx from a file of consecutive UTF strings. */
    private final String readUtfAt(String path, int lineIdx) {
        String result = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = this.getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            // The file is read from the start on every call, reading lineIdx + 1 strings and
            // keeping the last. If the file holds fewer, the read fails and the last string read
            // is returned, or null when none was read.
            for (int i = 0; i <= lineIdx; i++) {
                result = dis.readUTF();
            }
            if (dis != null) dis.close();
            if (is != null) is.close();
        } catch (IOException e) {
            // Return what was read so far
        }
        return result;
    }

    /** Reads level marker data from .pkg resource and converts it to an [N][4] array. */
    private final byte[][] loadLevelData(int level) {
        // The spawn state also comes from the file, so each marker starts in whatever state the
        // data gives.
        byte[] raw = MenuCanvas.loadResource("/res.pkg", (level + "_b.arr"));
        // The resource must hold a multiple of 4 bytes: one row of tileX, tileY, sprite type and
        // spawn state per marker. A leftover byte would index a row that does not exist. Example:
        // 12 bytes give 3 markers.
        byte[][] grid = new byte[raw.length / 4][4];
        for (int i = 0; i < raw.length; i++) {
            grid[i / 4][i % 4] = raw[i];
        }
        return grid;
    }
}
