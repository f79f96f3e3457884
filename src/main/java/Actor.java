/*
 * Runs every on-screen actor (the player, three enemy kinds and the projectiles they fire) through
 * one shared set of position, animation and hit-box fields. setType picks the sprite sheet, frame
 * geometry, hit box, health and starting script for a type code, loading each sheet once into
 * static fields. update then runs the behaviour for that type, steps the animation script, clamps
 * the position to the map and recomputes cells. Behaviour reads neighbouring tiles and the sprite
 * list from the shared GameScreen, spawns shots through world.findIdleSprite, and tracks each
 * actor's state by comparing its script array reference. Weapon, ammo and power-up fields are
 * static, shared by every instance, and reset when a player is set up.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

	/**
	 * Static, so every Actor shares the GameScreen passed to the most recently constructed one;
	 * draw and every update method read the camera, map size, tiles and sprite list through it.
	 */
	private static GameScreen world;

	/**
	 * Sheet drawn for this actor; frameOffsets holds the top-left pixel of each frame within it,
	 * indexed by frameIndex.
	 */
	private Image sprite;
	/* index of the frame currently shown */
	private int frameIndex = 0;
	/**
	 * The pixel position is the actor's anchor. Cells follow from it by integer division by the
	 * tile size (setPosition, update), or are set first and scaled up (setCell). With 16 px tiles,
	 * for example, pixelX 37 gives cellX 2.
	 */
	int          pixelX = 0, cellX = 0, pixelY = 0, cellY = 0;
	/**
	 * originX/originY is the offset from the anchor to the frame's top-left corner, so a frame
	 * starts at pixelX - originX; frameWidth/frameHeight give one frame's size in the sheet.
	 */
	private int originX = 0, originY = 0, frameWidth = 0, frameHeight = 0;
	/**
	 * Index in script of the next frame to show. advanceScript wraps it to 0 when it is past the
	 * end or negative, so the jump and climb code sets it to 2000 to restart the animation on the
	 * next step.
	 */
	private int scriptPos = 0;
	/**
	 * Per-frame [x, y] pixel offsets from buildFrameOffsets, shared by every actor that uses the
	 * same sheet.
	 */
	int[][] frameOffsets;
	/* ref to the animation we are using */
	byte[] script;
	/**
	 * Number of whole frames in the sheet, computed in setType; setFrame falls back to frame 0 for
	 * any index at or past it.
	 */
	private int          frameCount = 0;
	/**
	 * Collision box as x and y offsets from the frame's top-left corner, then width and height.
	 * Each value is stored in a byte, so it must fit in -128..127.
	 */
	public byte[] hitBox     = new byte[4];
	/**
	 * Both are bytes. maxHealth is set per character type in setType and divides the health-bar
	 * width in draw; projectiles never draw that bar.
	 */
	byte health   = 10, maxHealth;

	/**
	 * sideways makes draw rotate the frame by 270 degrees (slides and dying runners). facingLeft
	 * mirrors the frame and sets the direction of movement and of spawned shots. paused skips the
	 * type behaviour in update, but the animation still steps. ducking is set while the player
	 * crouches and decides whether its shots leave low or high.
	 */
	public boolean alive   = false, sideways, facingLeft = false, paused = false, ducking = false;

	/* sprite sheets and their frame offsets */
	public static Image darteImage, moliaImage, killImage, godfImage, effectsImage;
	/**
	 * Offset tables for each sheet, built the first time the matching type is set up; effectFrames
	 * is built in the constructor.
	 */
	private static int[][] darteFrames, moliaFrames, killFrames, godfFrames, effectFrames;

	/**
	 * Each script is a sequence of frame indices into the sheet of the actor's type, and
	 * advanceScript steps through it one frame per update. Behaviour code tells states apart by
	 * comparing script references. Scripts with equal contents, such as jumpScript and fallScript
	 * or godfDuckScript and godfDuckFireScript, are therefore still separate states.
	 */
	public static final byte[] // PLAYER SCRIPTS
			idleScript      = new byte[]{0, 1},
			fireScript      = new byte[]{2, 0},
			crouchScript    = new byte[]{3, 3},
			crouchFireScript      = new byte[]{4},
			jumpScript    = new byte[]{5},
			fallScript    = new byte[]{5},
			throwScript      = new byte[]{6, 7},
			startWalkScript = new byte[]{1, 8, 1, 9},
			ladderScript      = new byte[]{10, 11},
			climbScript     = new byte[]{12, 12, 13, 13},
			stunScript      = new byte[]{14},
			slideScript     = new byte[]{15},
			deadScript      = new byte[]{0},
	// ENEMY SCRIPTS
	 runScript   = new byte[]{0, 1},
	 swimScript  = new byte[]{2},
	 bounceScript= new byte[]{3},
	 killWalkScript = new byte[]{3, 2};

	// RUNNER SCRIPTS
	public static final byte[]
			standScript     = new byte[]{0},
			killFireScript  = new byte[]{1, 0},
			shootScript     = new byte[]{4},
			killHitScript      = new byte[]{5},
			dieScript       = new byte[]{6},
			altStandScript    = new byte[]{7},
			altWalkScript = new byte[]{7, 8},
			altThrowScript  = new byte[]{8, 9, 10},
			stumbleScript   = new byte[]{11},
			sinkScript      = new byte[]{12};

	// GODF SCRIPTS
	public static final byte[]
			chaseScript     = new byte[]{2, 1, 3},
			guardScript     = new byte[]{0},
			godfFireScript   = new byte[]{1, 0},
			godfThrowScript      = new byte[]{4, 5, 6},
			godfJumpScript  = new byte[]{7, 7, 7, 8},
	 godfDuckScript       = new byte[]{9},
			godfDuckFireScript     = new byte[]{9},
			godfHitScript  = new byte[]{10},
			corpseScript    = new byte[]{11},
			flinchScript    = new byte[]{12};

	// PROJECTILE SCRIPTS
	public static final byte[]
			landScript      = new byte[]{6},
			rollScript      = new byte[]{7},
			spinScript      = new byte[]{8},
			aimScript       = new byte[]{4},
	 vanishScript       = new byte[]{9},
			burstScript     = new byte[]{12, 10, 11, 12},
			dropScript      = new byte[]{15, 13, 14, 15};
	// player states
	public static byte weaponMode = 0;

	// weapon type, ammo remaining
	public static int[][] weaponAmmo = {
			{0,100},
			{1,5},
			{2,40},
			{3,3}
	};

	/**
	 * effectPending asks for a muzzle flash on the player's next draw. The power* flags are read
	 * only by draw, to choose the icon shown above the player, and draw clears all of them
	 * together when effectTimer runs out.
	 */
	private static boolean effectPending = false, powerBomb = false, powerRapid = false, powerShield = false, powerTriple = false, powerSpeed = false;
	/**
	 * Counts player draws while an icon shows. It also bobs the icon upward by 0, 2, 4 or 6 px
	 * through effectTimer % 4 * 2.
	 */
	private static int effectTimer = 0;

	/**
	 * type stays -1 until setType runs. subState is a per-state step counter that each behaviour
	 * method reads and increments to time its phases.
	 */
	byte type = -1, subState = 0;
	/**
	 * Codes below STATE_FOLLOW are characters that get health bars; codes from STATE_FOLLOW up are
	 * projectiles drawn from the shared effects sheet. setType, draw and updateProjectile rely on
	 * this ordering through their >= and < tests.
	 */
	public static final byte
			TYPE_PLAYER    = 0,
			TYPE_MOLIA     = 1,
			TYPE_GODF      = 4,
			TYPE_KILL      = 11,
			TYPE_KILL_ALT  = 12,
			STATE_FOLLOW   = 20,
			STATE_SHOT     = 21,
			STATE_POWER    = 22,
			STATE_SPIN     = 23,
			STATE_BURST    = 29;

	/**
	 * All are pixel amounts. PAD is also the margin that update clamps positions to and at which
	 * projectiles die at the map edges.
	 */
	private static final byte
			PAD        = 5, // padding
			FRAME_SIZE = 16, // size of frames in pixels - typically 16x16
			HALF_FRAME = 8, // half of one frame's size
			STEP_X     = 3; // how many pixels to move for each step of the animation

	// timers and limits for the ai and for input throttling
	private byte waitLimit = 1, attackDelay = 12, reach = 3, waitCounter = 0, actionTimer = 0;
	/**
	 * Counts the flight steps of a STATE_SPIN projectile and shapes its arc in updateProjectile;
	 * setType resets it for that code.
	 */
	private int jumpTick = 0;

	/**
	 * Type code of the actor that launched this projectile. Shots whose spawner is TYPE_PLAYER hit
	 * enemies; any other value makes the shot hit the player.
	 */
	public  byte spawnerType = -1;
	/**
	 * lifeSpan is the most updates a projectile lasts (25). setType resets ageTicks, and
	 * updateProjectile counts it.
	 */
	public byte lifeSpan = 25, ageTicks = 0;

	/**
	 * Incremented once per update and zeroed by tickReady whenever it grants an input action. With
	 * reach 3, throttled player actions therefore succeed at most once every three updates.
	 */
	private int tickCounter = 0;
	/**
	 * index of this sprite's marker in the HUD
	 */
	public byte slot = -1;

	/**
	 * Stores the host as the shared world and takes the effects sheet from the menu canvas on
	 * every construction. effectFrames is built only on the first one.
	 * GameMidlet.instance.menuCanvas must already exist when any Actor is built.
	 */
	public Actor(GameScreen host) {
		world = host;
		effectsImage = GameMidlet.instance.menuCanvas.spriteSheet;
		if (effectFrames == null)
			effectFrames = buildFrameOffsets(effectsImage, FRAME_SIZE, FRAME_SIZE);
	}

	/**
	 * Reconfigures this actor in place for type code t, so one pooled Actor can become a character
	 * or a projectile. Character codes load their sheet from the i.pkg package on first use and
	 * keep it static for later actors. Projectile codes only pick a script in the switch, and the
	 * block after the switch gives them the effects sheet. The shared tail then computes
	 * frameCount, shows the first frame, clears the timers and marks the actor alive.
	 */
	public final void setType(byte t) {
		switch (t) {
			case TYPE_PLAYER:
				script = idleScript;
				frameWidth = 28;
				frameHeight = 32;
				originX = 14;
				originY = 16;
				if (darteImage == null) {
					byte[] imageBytes = MenuCanvas.loadResource("/i.pkg", "darte.png");
					darteImage = Image.createImage(imageBytes, 0, imageBytes.length);
					darteFrames = buildFrameOffsets(darteImage, frameWidth, frameHeight);
				}
				sprite = darteImage;
				frameOffsets = darteFrames;
				// Setting up a player also resets the shared weapon state. It selects weapon 0,
				// refills weapons 1 to 3 to 5, 40 and 3 rounds, and clears every power-up flag and
				// the pending flash. Weapon 0's count is left as it is.
				weaponMode = 0;
				setHitBox(7, 4, 14, 28);
				maxHealth = 10;
				health = 10;

				effectTimer = 0;
				powerBomb = false;
				powerTriple = false;
				powerShield = false;
				powerRapid = false;
				powerSpeed = false;
				weaponAmmo[1][1] = 5;
				weaponAmmo[2][1] = 40;
				weaponAmmo[3][1] = 3;
				effectPending = false;
				break;

			case TYPE_MOLIA:
				script = deadScript;
				frameWidth = 17;
				frameHeight = 28;
				originX = 8;
				originY = 12;
				if (moliaImage == null) {
					byte[] imageBytes = MenuCanvas.loadResource("/i.pkg", "molia.png");
					moliaImage = Image.createImage(imageBytes, 0, imageBytes.length);
					moliaFrames = buildFrameOffsets(moliaImage, frameWidth, frameHeight);
				}
				sprite = moliaImage;
				frameOffsets = moliaFrames;
				setHitBox(2, 6, 13, 22);
				maxHealth = 10;
				health = 10;
				break;

			case TYPE_GODF:
				script = guardScript;
				frameWidth = 27;
				frameHeight = 32;
				originX = 14;
				originY = 16;
				if (godfImage == null) {
					// Dropping moliaImage and requesting a collection before loading the godf
					// sheet lets that memory be reclaimed. A later TYPE_MOLIA actor then reloads
					// its sheet, because moliaImage is null again.
					moliaImage = null;
					System.gc();
					byte[] imageBytes = MenuCanvas.loadResource("/i.pkg", "godf.png");
					godfImage = Image.createImage(imageBytes, 0, imageBytes.length);
					godfFrames = buildFrameOffsets(godfImage, frameWidth, frameHeight);
				}
				sprite = godfImage;
				frameOffsets = godfFrames;
				maxHealth = 100;
				health = 100;
				setHitBox(5, 4, 17, 28);
				break;

			case TYPE_KILL:
			case TYPE_KILL_ALT:
				frameWidth = 23;
				frameHeight = 31;
				originX = 11;
				originY = 15;
				if (killImage == null) {
					byte[] imageBytes = MenuCanvas.loadResource("/i.pkg", "kill.png");
					killImage = Image.createImage(imageBytes, 0, imageBytes.length);
					killFrames = buildFrameOffsets(killImage, frameWidth, frameHeight);
				}
				sprite = killImage;
				frameOffsets = killFrames;
				setHitBox(5, 5, 14, 27);
				maxHealth = 6;
				health = 6;
				// Both runner codes share one sheet but start with different walk scripts;
				// updateRunner picks its stand, attack, hit and death scripts by the same type
				// test.
				if (t == TYPE_KILL)
					script = killWalkScript;
				else
					script = altWalkScript;
				break;

			case STATE_FOLLOW:
				script = landScript;
				break;

			case STATE_SHOT:
				script = rollScript;
				break;

			case STATE_POWER:
				script = spinScript;
				break;

			case STATE_SPIN:
				script = aimScript;
				jumpTick = 0;
				break;

			case STATE_BURST:
				script = vanishScript;
				break;
			default:
		}
		// Runs after the switch, so it overrides the geometry for every projectile code. The hit
		// box is a 2x2 square at (7, 6) inside the 16x16 frame, just off its centre.
		if (t >= STATE_FOLLOW) {
			sprite = effectsImage;
			frameWidth = frameHeight = FRAME_SIZE;
			originX = HALF_FRAME;
			originY = HALF_FRAME;
			frameOffsets = effectFrames;
			setHitBox(HALF_FRAME - 1, HALF_FRAME - 2, 2, 2);
		}
		type = t;
		// Java evaluates this left to right as (W / fw) * H / fh, the same expression
		// buildFrameOffsets uses for its array length, so setFrame keeps the index inside that
		// array. Example: a 112×64 sheet of 28×32 frames gives 4 * 64 / 32 = 8 frames.
		frameCount = sprite.getWidth() / frameWidth * sprite.getHeight() / frameHeight;
		// The script's first frame shows at once. setFrame shows frame 0 instead if that index is
		// outside this sheet.
		setFrame(script[0]);
		// Timers, the age and the sideways pose left over from the actor's previous use are
		// cleared here.
		subState = 0;
		ageTicks = 0;
		sideways = false;
		actionTimer = 0;
		waitCounter = 0;
		alive = true;
	}

	/* render the sprite onto the panel */
	public final void draw(Graphics g) {
		if (!alive)
			return;
		if (sprite == null)
			return;
		// Draws only when the frame rectangle overlaps the camera view; the edges count as
		// overlapping because the tests are inclusive.
		if ((pixelX + frameWidth - originX >= world.camX)
				&& (pixelX - originX <= world.camX + world.viewWidth)
				&& (pixelY + frameHeight - originY >= world.camY)
				&& (pixelY - originY <= world.camY + world.viewHeight)){
			// Screen position of the frame's top-left corner: the anchor minus the camera minus
			// the origin.
			int x = pixelX - world.camX - originX, y = pixelY - world.camY - originY;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// The caller's clip is saved here and restored after a sideways draw. The upright
			// branch leaves its frame clip in place until the fixed clip further down replaces it.
			int oX = g.getClipX(), oY = g.getClipY(), oW = g.getClipWidth(), oH = g.getClipHeight();
			if (!sideways) {
				// The clip exposes one frame's rectangle, and the whole sheet is drawn shifted
				// back by that frame's offset. For example, a frame at offset (28, 32) draws the
				// sheet at x - 28, y - 32.
				g.setClip(x, y, frameWidth, frameHeight);
				if (!facingLeft)
					g.drawImage(sprite, x - frameOffsets[frameIndex][0], y - frameOffsets[frameIndex][1], Graphics.LEFT | Graphics.TOP);
				else
					// the mirrored sheet keeps the rows but holds each row's frames in reverse order
					dg.drawImage(sprite, x - (sprite.getWidth() - frameWidth - frameOffsets[frameIndex][0]), y - frameOffsets[frameIndex][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				// Sideways, the clip swaps width and height because the rotated frame is
				// frameHeight wide. yOff lowers the rotated frame by 8 px for runners, 12 px (8 +
				// 8 / 2) for molia and 4 px otherwise.
				int yOff = 4;
				if (type == TYPE_KILL || type == TYPE_KILL_ALT)
					yOff = 8;
				else if (type == TYPE_MOLIA)
					yOff = HALF_FRAME + HALF_FRAME / 2;
				g.setClip(x, y + yOff, frameHeight, frameWidth);
				int angle;
				if (facingLeft) {
					angle = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
				} else {
					angle = DirectGraphics.ROTATE_270;
				}
				// The frame's y offset is taken from x and its x offset from y, to match the
				// swapped axes of the rotated draw.
				dg.drawImage(sprite, x - frameOffsets[frameIndex][1], y - frameOffsets[frameIndex][0] + yOff, Graphics.LEFT | Graphics.TOP, angle);
				g.setClip(oX, oY, oW, oH);
			}
			if (type == TYPE_PLAYER) {
				if (effectPending) {
					// The flash sits 11 px above the anchor, or 6 px higher than the crouched
					// position (8 / 2 + 2) when standing. It sits 26 px left or 12 px right of the
					// anchor, depending on facing. Clearing effectPending after one draw shows the
					// flash for a single frame per shot.
					int effY = pixelY - world.camY - HALF_FRAME - 3;
					if (ducking)
						effY = effY + HALF_FRAME / 2 + 2;

					int effX;
					if (facingLeft)
						effX = pixelX - world.camX - 26;
					else
						effX = pixelX - world.camX + 12;

					MenuCanvas.drawSprite(effectsImage, g, effX, effY, FRAME_SIZE, FRAME_SIZE, 5, facingLeft);
					effectPending = false;
				}

				// Only one icon shows, chosen in the order speed, rapid, shield, triple, bomb; -1
				// means no power-up is active.
				int icon = -1;
				if (powerSpeed)
					icon = 20;
				else if (powerRapid)
					icon = 1;
				else if (powerShield)
					icon = 2;
				else if (powerTriple)
					icon = 3;
				else if (powerBomb)
					icon = 19;

				if (icon != -1) {
					MenuCanvas.drawSprite(effectsImage, g, pixelX - world.camX - 7, pixelY + hitBox[1] - world.camY - 40 - effectTimer % 4 * 2, FRAME_SIZE, FRAME_SIZE, icon);
					// The post-increment compares the old value, so the icon lasts 17 draws.
					// effectTimer goes 0 to 16, and the draw that sees 16 resets it and clears
					// every flag. It counts draws rather than updates, and only while the player
					// is on screen.
					if (effectTimer++ > FRAME_SIZE - 1) {
						effectTimer = 0;
						powerBomb = false;
						powerTriple = false;
						powerShield = false;
						powerRapid = false;
						powerSpeed = false;
					}
				}
			}
			// A fixed 128x128 clip is set so the health bar above the frame is not cut off by the
			// frame clip.
			g.setClip(0, 0, 128, 128);
			// A red 14 px outline with a green line over it whose width is health * 14 /
			// maxHealth. For example, a runner with 3 of 6 health gets 7 px. The bar sits 25 px
			// above the top of the hit box.
			if (type < STATE_FOLLOW && health > 0) {
				g.setColor(0xFF0000);
				g.drawRect(pixelX - world.camX - 7, pixelY + hitBox[1] - world.camY - FRAME_SIZE - HALF_FRAME - 1, FRAME_SIZE - 2, 1);
				g.setColor(0x00FF00);
				g.drawRect(pixelX - world.camX - 7, pixelY + hitBox[1] - world.camY - FRAME_SIZE - HALF_FRAME - 1, health * (FRAME_SIZE - 2) / maxHealth, 1);
			}
		}
	}

	/* align to a tile */
	public final void setCell(int x, int y) {
		// Puts the anchor on the tile's top-left corner. Callers often follow with snapToCell or
		// snapToGround to place it within the tile.
		cellX = x;
		cellY = y;
		pixelX = (cellX * world.tileWidth);
		pixelY = (cellY * world.tileHeight);
	}

	/* move to an arbitrary x/y position */
	public final void setPosition(int x, int y) {
		// Cells come from truncating division, so a pixel position inside a tile maps to that
		// tile, and any small negative position maps to cell 0.
		pixelX = x;
		pixelY = y;
		cellX = (pixelX / world.tileWidth);
		cellY = (pixelY / world.tileHeight);
	}

	/* use different script for the animation */
	public final void setScript(byte[] frames) {
		// Restarts from the script's first frame and clears subState. Code that assigns script
		// directly keeps scriptPos and subState, so the new script carries on from the old
		// position.
		script = frames;
		subState = 0;
		scriptPos = 0;
		frameIndex = script[scriptPos];
	}

	/* show the given frame, or the first one if it is out of range */
	public final void setFrame(int next) {
		// Any out-of-range index, negative or at/after frameCount, shows frame 0 instead of
		// failing.
		if ((next >= 0) && (next < frameCount))
			frameIndex = next;
		else
			frameIndex = 0;
	}

	/* advance one frame and roll around - i.e. the script */
	private final void advanceScript() {
		// Shows script[scriptPos] and then increments, so scriptPos points one past the frame on
		// screen and the wrap happens at the start of the next call. For the two-frame script {0,
		// 1}, successive calls show 0, 1, 0, 1.
		if (script == null)
			return;
		if ((scriptPos >= script.length) || (scriptPos < 0))
			scriptPos = 0;
		setFrame(script[scriptPos]);
		scriptPos++;
	}

	/**
	 * Each value is cast to a byte, so anything above 127 would wrap to a negative offset or size.
	 */
	public final void setHitBox(int x, int y, int w, int h) {
		hitBox[0] = (byte) x;
		hitBox[1] = (byte) y;
		hitBox[2] = (byte) w;
		hitBox[3] = (byte) h;
	}

	/* non hierarchal collision detection method */
	public final boolean collidesWith(Actor other) {
		// Both boxes are converted to world pixels as anchor minus origin plus box offset. A
		// player at (100, 80) with origin (14, 16) and box (7, 4, 14, 28) covers x 93..107 and y
		// 68..96. A 0x0 box becomes a single point that still counts when it lies inside or on the
		// other box.
		int x1 = pixelX - originX + hitBox[0];
		int y1 = pixelY - originY + hitBox[1];
		int x2 = x1 + hitBox[2];
		int y2 = y1 + hitBox[3];

		int ox1 = other.pixelX - other.originX + other.hitBox[0];
		int oy1 = other.pixelY - other.originY + other.hitBox[1];
		int ox2 = ox1 + other.hitBox[2];
		int oy2 = oy1 + other.hitBox[3];

		// All comparisons are inclusive, so boxes that only touch at an edge or corner count as
		// colliding. Both directions are tested so that either box may be the smaller one, and
		// the last two tests catch a tall narrow box crossing a wide short one, with no corner in
		// the other.
		if (x1 >= ox1 && x1 <= ox2 && y1 >= oy1 && y1 <= oy2)
			return true;
		if (x1 >= ox1 && x1 <= ox2 && y2 >= oy1 && y2 <= oy2)
			return true;
		if (x2 >= ox1 && x2 <= ox2 && y1 >= oy1 && y1 <= oy2)
			return true;
		if (x2 >= ox1 && x2 <= ox2 && y2 >= oy1 && y2 <= oy2)
			return true;

		if (ox1 >= x1 && ox1 <= x2 && oy1 >= y1 && oy1 <= y2)
			return true;
		if (ox1 >= x1 && ox1 <= x2 && oy2 >= y1 && oy2 <= y2)
			return true;
		if (ox2 >= x1 && ox2 <= x2 && oy1 >= y1 && oy1 <= y2)
			return true;
		if (ox2 >= x1 && ox2 <= x2 && oy2 >= y1 && oy2 <= y2)
			return true;
		if (x1 >= ox1 && x2 <= ox2 && oy1 >= y1 && oy2 <= y2)
			return true;
		if (ox1 >= x1 && ox2 <= x2 && y1 >= oy1 && y2 <= oy2)
			return true;

		return false;
	}

	/* move the x and y by an arbitrary amount */
	public final void translate(int dx, int dy) {
		// No tile or bounds checks happen here; update clamps the position afterwards and
		// recomputes the cells.
		pixelX += dx;
		pixelY += dy;
	}

	/* calculate the frame's clipX and clipY values, based on the sprite's image size */
	public final int[][] buildFrameOffsets(Image img, int wide, int high) {
		if (img == null || wide == 0 || high == 0)
			throw new IllegalArgumentException("error in getFrameClip().");

		int   x = 0, y = 0, imW = img.getWidth(), imH = img.getHeight();
		int[][] frameClips = new int[imW / wide * imH / high][2];

		for (y = 0; y < (imH / high); y++)
			for (x = 0; x < (imW / wide); x++) {
				frameClips[(y * imW / wide) + x][0] = x * wide;
				frameClips[(y * imW / wide) + x][1] = y * high;
			}

		return frameClips;
	}

	/* advance this sprite by one tick */
	public final void update() {
		// Order matters. Behaviour runs first, then one animation step, then the clamp and the
		// cell recompute. Behaviour therefore always reads cells taken from the previous tick's
		// clamped position.
		if (!alive)
			return;

		tickCounter++;
		// Wrapping before overflow keeps tickCounter from turning negative, which would make
		// tickReady fail for a very long time.
		if (tickCounter > Integer.MAX_VALUE - 10)
			tickCounter = 0;

		// if we are paused we don't have to bother with this stuff
		if (!paused) {
			// TYPE_MOLIA has no case, so a molia only animates and gets clamped.
			switch (type) {
				case TYPE_PLAYER:
					updatePlayer();
					break;
				case TYPE_GODF:
					updateWalker();
					break;
				case TYPE_KILL:
				case TYPE_KILL_ALT:
					updateRunner();
					break;
				case STATE_FOLLOW:
				case STATE_SHOT:
				case STATE_POWER:
				case STATE_SPIN:
				case STATE_BURST:
					updateProjectile();
					break;
				default:
			}
		}
		advanceScript();

		// keep sprites within the level boundaries
		if (pixelX < PAD)
			pixelX = PAD;
		if (pixelY < PAD)
			pixelY = PAD;
		// With PAD at 5, an actor is held 5 px inside every map edge.
		if (pixelX > world.mapWidth - PAD)
			pixelX = world.mapWidth - PAD;
		if (pixelY > world.mapHeight - PAD)
			pixelY = world.mapHeight - PAD;
		// Cells are recomputed only after the clamp, so they always lie inside the map.
		cellX = pixelX / world.tileWidth;
		cellY = pixelY / world.tileHeight;
	}

	/**
	 * TYPE_GODF behaviour. After handling death it records which player shots sit in the eight
	 * neighbouring cells, faces the player, and runs the branch for its current script: guard
	 * (dodge or pick an attack), chase, jump, fire, throw, duck or hit. subState times phases
	 * within a script, and actionTimer spaces out attacks.
	 */
	private final void updateWalker() {
		// At zero health it is pinned to row 12 with the corpse script and its HUD marker is set
		// to -1. It returns early on every later tick and alive stays true, so the corpse keeps
		// being drawn.
		if (health <= 0) {
			health = 0;
			setCell(cellX, 12);
			script = corpseScript;
			subState = 0;
			world.hud.setMarkerState(slot, -1);
			return;
		}

		Actor player = world.player;
		// Tile codes are classified through isOpen, isBlocking and isLadder; a ladder counts as
		// neither open nor blocking.
		byte left = world.getFrontTile(cellX - 1, cellY);
		byte right = world.getFrontTile(cellX + 1, cellY);
		byte under = world.getFrontTile(cellX, cellY + 1);

		byte shotAboveLeft = 0, shotAbove = 0, shotAboveRight = 0; // player shots in the row above
		byte shotLeft = 0, shotRight = 0;           // player shots to the left and right
		byte shotUnderLeft = 0, shotUnder = 0, shotUnderRight = 0;    // player shots in the row below

		// A zero means no shot, which works because projectile codes are 20 and above. When
		// several shots share a cell, the last one in the sprite list wins. A shot in the walker's
		// own cell matches none of the eight tests and is ignored.
		int index = 0;
		while (index < world.sprites.length) {
			Actor s = world.sprites[index];
			if (s != null && s.alive && s.spawnerType == TYPE_PLAYER) {
				if (s.cellX == cellX - 1 && s.cellY == cellY - 1) {
					shotAboveLeft = s.type;
				} else {
					if (s.cellX == cellX && s.cellY == cellY - 1) {
						shotAbove = s.type;
					} else {
						if (s.cellX == cellX + 1 && s.cellY == cellY - 1) {
							shotAboveRight = s.type;
						} else {
							if (s.cellX == cellX - 1 && s.cellY == cellY) {
								shotLeft = s.type;
							} else {
								if (s.cellX == cellX + 1 && s.cellY == cellY) {
									shotRight = s.type;
								} else {
									if (s.cellX == cellX - 1 && s.cellY == cellY + 1) {
										shotUnderLeft = s.type;
									} else {
										if (s.cellX == cellX && s.cellY == cellY + 1) {
											shotUnder = s.type;
										} else {
											if (s.cellX == cellX + 1 && s.cellY == cellY + 1)
												shotUnderRight = s.type;
										}
									}
								}
							}
						}
					}
				}
			}
			index++;
		}

		// Equal x counts as facing left.
		if (player.pixelX - pixelX > 0) {
			facingLeft = false;
		} else {
			facingLeft = true;
		}
		// Only cellY is clamped, so the limit holds for the rest of this tick; update recomputes
		// cellY from pixelY afterwards.
		if (cellY > 12) {
			cellY = 12;
		}

		// shots nearby: stop throwing or reeling from a hit
		if (shotAboveLeft + shotAbove + shotAboveRight + shotLeft + shotRight + shotUnderLeft + shotUnder + shotUnderRight != 0) {
			if (script == godfThrowScript || script == godfHitScript) {
				setScript(guardScript);
			}
		}

		// Guard reactions. A spinning shot beside it makes it sidestep one 16 px tile away when
		// that side is open; other shots beside it start a jump, and shots diagonally above make
		// it duck. Several reactions can apply in one tick, and each later setScript replaces the
		// earlier one.
		if (script == guardScript) {
			if (shotLeft != 0) {
				if (isOpen(right) && shotLeft == STATE_SPIN)
					translate(FRAME_SIZE, 0);
				else
					setScript(godfJumpScript);
			}
			if (shotRight != 0) {
				if (isOpen(left) && shotRight == STATE_SPIN)
					translate(-FRAME_SIZE, 0);
				else
					setScript(godfJumpScript);
			}
			if (shotAboveLeft != 0) {
				if (shotAboveLeft == STATE_SPIN)
					translate(FRAME_SIZE, 0);
				else
					setScript(godfDuckScript);
			}
			if (shotAboveRight != 0) {
				if (shotAboveRight == STATE_SPIN)
					translate(-FRAME_SIZE, 0);
				else
					setScript(godfDuckScript);
			}
			if (shotAbove != 0) {
				if (shotAbove == STATE_SPIN) {
					if (isOpen(left))
						translate(-FRAME_SIZE, 0);
					else {
						if (isOpen(right))
							translate(FRAME_SIZE, 0);
					}
				}
			}

			if (script == guardScript) {
				// Outside the 3–7 cell band the walker chases. Inside it, once actionTimer passes
				// 15, it has a 2 in 3 chance to shoot and a 1 in 3 chance to throw.
				if (Math.abs(player.cellX - cellX) > 7 || Math.abs(player.cellX - cellX) < 3) {
					setScript(chaseScript);
				} else {
					if (actionTimer > 15) {
						switch (MenuCanvas.nextRandom() % 3) {
							case 0:
							case 1:
								if (player.ducking)
									setScript(godfDuckFireScript);
								else
									setScript(godfFireScript);
								break;
							case 2:
								setScript(godfThrowScript);
								break;
							default:
						}
						subState = 0;
						actionTimer = 0;
					}
				}
			}

			// Falls 8 px per tick while the tile below is open and snaps to the row top when it is
			// blocking. Ladder tiles do neither.
			if (isOpen(under))
				translate(0, HALF_FRAME);
			if (isBlocking(under)) {
				snapToGround();
			}

		}

		// More than 4 cells from the player, it moves 5 px toward them. Fewer than 3 cells, it
		// backs away 5 px, or jumps 32 px toward the player's side when the tile behind is not
		// open. At exactly 3 or 4 cells it returns to guard.
		if (script == chaseScript) {
			if (Math.abs(player.cellX - cellX) > 4) {
				translate(facingLeft ? -(STEP_X + 2) : (STEP_X + 2), 0);
			} else {
				if (Math.abs(player.cellX - cellX) < 3) {
					if (facingLeft) {
						if (isOpen(right))
							translate((STEP_X + 2), 0);
						else
							translate(-FRAME_SIZE * 2, 0);
					} else {
						if (isOpen(left))
							translate(-(STEP_X + 2), 0);
						else
							translate(FRAME_SIZE * 2, 0);
					}
				} else {
					setScript(guardScript);
				}
			}
		} else if (script == godfJumpScript) {
			// Jump phases by subState: 0 and 1 rise 16 px each, 2 and 3 drop 16 px each, and 4 or
			// more snaps to ground and guards again. Within 3 cells of the player, each phase also
			// drifts 8 px away from the player when that side is open. A player shot below
			// restarts the jump through setScript.
			int airMove = 0;
			if (Math.abs(player.cellX - cellX) < 3) {
				if (facingLeft) {
					if (isOpen(right)) {
						airMove = HALF_FRAME;
					}
				}
				if (!facingLeft) {
					if (isOpen(left)) {
						airMove = -HALF_FRAME;
					}
				}
			}

			if (subState == 0) {
				translate(airMove, -HALF_FRAME * 2);
			} else {
				if (subState == 1) {
					translate(airMove, -HALF_FRAME * 2);
				} else {
					if (subState == 2) {
						translate(airMove, HALF_FRAME * 2);
					} else {
						if (subState == 3) {
							translate(airMove, HALF_FRAME * 2);
						} else {
							snapToGround();
							setScript(guardScript);
						}
					}
				}
			}
			if (shotUnderLeft != 0 || shotUnder != 0 || shotUnderRight != 0) {
				setScript(godfJumpScript);
			}
		} else {
			// This spawns one STATE_POWER shot 4 px above when standing or 4 px below when
			// ducking, then switches to godfDuckScript so it fires only once.
			if (script == godfFireScript || script == godfDuckFireScript) {
				Actor shot = world.findIdleSprite();
				if (shot != null) {
					shot.setType((byte) STATE_POWER);
					if (script == godfFireScript)
						shot.setPosition(pixelX, pixelY - 4);
					else
						shot.setPosition(pixelX, pixelY + 4);
					shot.facingLeft = facingLeft;
					shot.spawnerType = type;
				}
				if (script == guardScript) {
					script = guardScript;
				} else {
					script = godfDuckScript;
				}
				subState = 0;
			} else {
				// setScript(godfThrowScript) in the guard branch leaves subState at 1 after this
				// tick's increment. It reaches 3 on the fourth update, when a STATE_SPIN shot is
				// launched from the walker's anchor.
				if (script == godfThrowScript) {
					if (subState > 2) {
						Actor shot = world.findIdleSprite();
						if (shot != null) {
							shot.setType((byte) STATE_SPIN);
							shot.setPosition(pixelX, pixelY);
							shot.facingLeft = facingLeft;
							shot.spawnerType = type;
						}
						setScript(guardScript);
					}
				} else {
					if (script == godfDuckScript) {
						// While in godfDuckScript, the hit box covers only the lower half of the frame.
						// The full box returns once no shot remains in the row above.
						setHitBox(2, 16, 25, 16);
						if (shotAboveLeft == 0 && shotAbove == 0 && shotAboveRight == 0) {
							setScript(guardScript);
							setHitBox(5, 4, 17, 28);
						}
					} else {
						// A hit sets subState to 0. The next update raises it to 1, and the one
						// after returns to guard.
						if (script == godfHitScript && subState > 0) {
							setScript(guardScript);
						}
					}
				}
			}
		}

		// subState wraps to 1 and actionTimer to 0 after 120, which keeps both counters within
		// byte range.
		subState++;
		if (subState > 120) {
			subState = 1;
		}
		actionTimer++;
		if (actionTimer > 120) {
			actionTimer = 0;
		}
	}

	/**
	 * Runner behaviour for both runner codes: patrol, stand and attack when the player is near,
	 * flinch, die and despawn. Each state uses a different script per type, chosen through the
	 * repeated ternaries.
	 */
	private final void updateRunner() {
		byte aboveLeft = world.getFrontTile(cellX - 1, cellY - 1);
		byte aboveRight = world.getFrontTile(cellX + 1, cellY - 1);

		byte left = world.getFrontTile(cellX - 1, cellY);
		byte right = world.getFrontTile(cellX + 1, cellY);

		byte underLeft = world.getFrontTile(cellX - 1, cellY + 1);
		byte underRight = world.getFrontTile(cellX + 1, cellY + 1);

		// && binds tighter than ||, so each side turns it around for an open drop diagonally
		// below, a non-ladder wall, a non-ladder ceiling tile diagonally above, or a hazard tile.
		// If both sides trigger, the second assignment wins and it faces left. It moves 3 px per
		// tick.
		if (script == (type == TYPE_KILL ? killWalkScript : altWalkScript)) {
			if (isOpen(underLeft) || !isOpen(left) && !isLadder(left)
				|| !isOpen(aboveLeft) && !isLadder(aboveLeft)
				|| isHazard(left))
				facingLeft = false;
			if (isOpen(underRight) || !isOpen(right) && !isLadder(right)
				|| !isOpen(aboveRight) && !isLadder(aboveRight)
				|| isHazard(right))
				facingLeft = true;

			if (facingLeft)
				translate(-STEP_X, 0);
			else
				translate(STEP_X, 0);
		} else {
			// Standing, it waits until waitCounter reaches waitLimit (1), then counts actionTimer
			// up to attackDelay (12) before the attack script is assigned directly.
			if (script == (type == TYPE_KILL ? standScript : altStandScript)) {
				facingLeft = (world.player.cellX - cellX) <= 0;
				if (waitCounter >= waitLimit) {
					if (actionTimer >= attackDelay) {
						script = (type == TYPE_KILL ? killFireScript : altThrowScript);
					}
					actionTimer++;
				}
			} else {
				// From the stand path, actionTimer is 13 on the first attack tick, so the shot
				// spawns then. It climbs to 15 two ticks later, at which point the fire or throw
				// script returns to standing. TYPE_KILL fires a STATE_BURST bolt 16 px ahead, 5 px
				// higher unless crouched in shootScript; the other type lobs a STATE_SPIN from 20
				// px above.
				if (script == (type == TYPE_KILL ? killFireScript : altThrowScript) || script == shootScript) {
					if (actionTimer == attackDelay + 1) {
						if (type == TYPE_KILL) {
							Actor shot = world.findIdleSprite();
							if (shot != null) {
								if (script == shootScript)
									shot.setPosition(facingLeft ? pixelX - FRAME_SIZE : pixelX + FRAME_SIZE, pixelY);
								else
									shot.setPosition(facingLeft ? pixelX - FRAME_SIZE : pixelX + FRAME_SIZE, pixelY - PAD);
								shot.setType((byte) STATE_BURST);
								shot.facingLeft = facingLeft;
								shot.spawnerType = type;
							}
						} else {
							Actor shot = world.findIdleSprite();
							if (shot != null) {
								shot.setPosition(pixelX, pixelY - 20);
								shot.setType((byte) STATE_SPIN);
								shot.facingLeft = facingLeft;
								shot.spawnerType = type;
							}
						}
					}
					if (actionTimer > attackDelay + 2) {
						actionTimer = 0;
						if (script == altThrowScript) {
							script = altStandScript;
						}
						if (script == killFireScript) {
							script = standScript;
						}
					}
					actionTimer++;
				} else {
					// A hit sets subState to 0, so the runner leaves its hit script on the third
					// update afterwards, when subState has reached 2.
					if (script == (type == TYPE_KILL ? killHitScript : stumbleScript)) {
						if (subState >= 2) {
							subState = 0;
							script = (type == TYPE_KILL ? standScript : altStandScript);
						}
						subState++;
					}
				}
			}
		}

		// The player counts as near within one row and fewer than 6 cells. On the first near tick
		// (waitCounter 0) it stands. TYPE_KILL instead crouches into shootScript on a 1 in 5 roll,
		// or always when the player is one row below. Leaving range resets both counters and
		// resumes walking.
		if (health > 0) {
			if ((world.player.cellY == cellY || world.player.cellY + 1 == cellY || world.player.cellY - 1 == cellY) && Math.abs(world.player.cellX - cellX) < 6) {
				if (waitCounter == 0) {
					script = (type == TYPE_KILL ? standScript : altStandScript);
					if (MenuCanvas.nextRandom() % 5 == 0 || (world.player.cellY - 1) == cellY) {
						if (type == TYPE_KILL)
							script = shootScript;
					}
				}

				facingLeft = (world.player.cellX - cellX) <= 0;
				if (waitCounter < waitLimit) {
					waitCounter++;
				}
			} else {
				waitCounter = 0;
				actionTimer = 0;
				if (script != (type == TYPE_KILL ? killWalkScript : altWalkScript)) {
					script = (type == TYPE_KILL ? killWalkScript : altWalkScript);
				}
			}
		}

		// The hit box is chosen every tick: a low half-height box while crouched in shootScript,
		// an empty box while dying, the full box otherwise.
		if (script == shootScript) {
			setHitBox(5, 16, 18, 16);
		} else {
			if (script == dieScript || script == sinkScript) { // hide when dead
				setHitBox(0, 0, 0, 0);
			} else {
				setHitBox(5, 4, 14, 27);
			}
		}
		// The first tick at zero health switches to the type's death script, lays the body
		// sideways, plays a sound and sets the HUD marker to -1. subState is 1 at the end of that
		// tick, so the actor disappears on the 31st death tick.
		if (health <= 0) {
			if (script != (type == TYPE_KILL ? dieScript : sinkScript)) {
				script = (type == TYPE_KILL ? dieScript : sinkScript);
				health = 0;
				subState = 0;
				sideways = true;
				MenuCanvas.playSound(MenuCanvas.soundTrackThree, true);
				world.hud.setMarkerState(slot, -1);
			}
			subState++;
		}
		if (health <= 0 && subState > 30) {
			alive = false;
		}
		// Beyond 12 cells of the player, or once the world is in STATE_CONFIRM, a living runner
		// sets its HUD marker to 1 and vanishes. A dying runner is left to finish its count.
		if (cellX > world.player.cellX + 12 || cellX < world.player.cellX - 12 || world.getState() == GameScreen.STATE_CONFIRM) {
			if (health > 0) {
				world.hud.setMarkerState(slot, 1);
				alive = false;
			}
		}

		// ducking is read by player shots to decide whether a TYPE_KILL flinches; this method
		// never sets it true.
		if (script != shootScript) {
			ducking = false;
		}
	}

	// projectiles are controlled here
	private final void updateProjectile() {
		// Only the projectile's own cell is checked against the terrain.
		byte centre = world.getFrontTile(cellX, cellY);

		// Player shots test live characters other than the player and molia, and stop at the first
		// hit in sprite order. STATE_FOLLOW and STATE_POWER deal 2 and vanish, STATE_SHOT deals 6
		// and vanishes, and STATE_SPIN deals 6 once, then switches to its drop script and lingers.
		// Enemy shots test only the player: a spin deals 6 and drops, anything else deals 2 and
		// vanishes.
		if (spawnerType == TYPE_PLAYER) {
			for (int index = 0; index < world.sprites.length; index++) {
				Actor spr = world.sprites[index];
				if (spr != null)
					if (spr.alive) {
						if (spr.type < STATE_FOLLOW && spr.type != TYPE_PLAYER && spr.type != TYPE_MOLIA) {
							if (collidesWith(spr)) {
								// Only a standing target changes to its hit script, but every hit
								// target has its subState zeroed and takes the damage.
								if (spr.type == TYPE_KILL) {
									if (!spr.ducking && spr.script == standScript) {
										spr.script = killHitScript;
									}
								} else {
									if (spr.type == TYPE_KILL_ALT) {
										if (spr.script == altStandScript) {
											spr.script = stumbleScript;
										}
									} else {
										if (spr.type == TYPE_GODF) {
											if (spr.script == guardScript) {
												spr.script = godfHitScript;
											}
										}
									}
								}
								spr.subState = 0;
								if (type == STATE_FOLLOW || type == STATE_POWER) {
									spr.health -= 2;
									alive = false;
								} else {
									if (type == STATE_SHOT) {
										spr.health -= 6;
										alive = false;
									} else {
										if (type == STATE_SPIN && script != dropScript) {
											spr.health -= 6;
											script = dropScript;
											subState = 1;
										}
									}
								}
								break;
							}
						}
					}
			}
		} else {
			boolean hitPlayer = collidesWith(world.player);
			if (hitPlayer && world.player.alive) {
				if (world.player.script == idleScript) {
					world.player.setScript(stunScript);
				}
				if (type == STATE_SPIN) {
					if (script != dropScript) {
						script = dropScript;
						subState = 1;
					}
					world.player.health -= 6;
				} else {
					alive = false;
					world.player.health -= 2;
				}
			}
		}

		// A projectile over a cell that is neither open nor ladder ends its flight: spinning shots
		// land and drop, others burst.
		if (!isOpen(centre) && !isLadder(centre)) {
			if (type == STATE_SPIN) {
				if (script != dropScript) {
					snapToGround();
					script = dropScript;
					subState = 1;
				}
			} else if (script != burstScript) {
				script = burstScript;
				subState = 1;
			}
		}

		// subState 0 means in flight; any other value means the ending animation is playing.
		if (alive) {
			if (subState == 0) {
				if (type == STATE_SPIN) {
					// Truncating integer arc: jumpTick 0 gives (0 - 10) / 3 = -3 (up), 6 gives (8
					// - 10) / 3 = 0, 12 gives (32 - 10) / 3 = 7 (down). Combined with 5 px
					// sideways per tick, the shot rises and then falls ever faster.
					int dY = (jumpTick * jumpTick * 2 / 9 - 10) / 3;
					translate(facingLeft ? -PAD : PAD, dY);
					jumpTick++;
				} else {
					if (type == STATE_POWER)
						translate(facingLeft ? -13 : 13, 0);
					else
						translate(facingLeft ? -HALF_FRAME : HALF_FRAME, 0);
				}
			} else {
				// Once it has landed or hit, a spinning shot takes a 16x16 box so its blast hits a
				// wider area, and the sound plays on every ending tick. subState counts from 1 and
				// the shot dies when it passes 4, so the ending lasts four updates including the
				// one that started it.
				if (type == STATE_SPIN) {
					setHitBox(0, 0, FRAME_SIZE, FRAME_SIZE);
					MenuCanvas.playSound(MenuCanvas.soundTrackTwo, true);
				}
				subState++;
			}
			if (subState > 4)
				alive = false;
			// Shots also die at the PAD margin, before update's clamp could hold them at the edge.
			if (pixelX <= PAD || pixelX >= world.mapWidth - PAD) {
				alive = false;
			}
		}

		// ageTicks starts at 0, so a projectile lives at most 25 updates. STATE_SHOT is cut off
		// after 6, on its 7th update.
		ageTicks++;
		if (ageTicks > lifeSpan) {
			alive = false;
		}
		if (type == STATE_SHOT) {
			if (ageTicks > 6) {
				alive = false;
			}
		}
	}

	/**
	 * The player state machine works on the current script. Walking, idle and firing read direct
	 * input. Crouch states read their own input. Jump, ladder, fall, slide, climb, stun and throw
	 * each run a timed sequence. After that come the hotkeys (7, 9, 0), facing, the hit box, the
	 * pickup tile under the player and death handling. Keys are read from boolean flags on world.
	 */
	private final void updatePlayer() {
		// the neighbouring cells
		byte aboveLeft = world.getFrontTile(cellX - 1, cellY - 1);
		byte above = world.getFrontTile(cellX, cellY - 1);
		byte aboveRight = world.getFrontTile(cellX + 1, cellY - 1);

		byte left = world.getFrontTile(cellX - 1, cellY);
		byte centre = world.getFrontTile(cellX, cellY);
		byte right = world.getFrontTile(cellX + 1, cellY);

		byte underLeft = world.getFrontTile(cellX - 1, cellY + 1);
		byte under = world.getFrontTile(cellX, cellY + 1);
		byte underRight = world.getFrontTile(cellX + 1, cellY + 1);

		/* if the player is not standing still do things */
		if (script != idleScript && script != startWalkScript && script != fireScript) {
			// Crouching and crouched firing share one input branch; every other non-walking script runs
			// its own timed sequence below.
			if (script != crouchScript && script != crouchFireScript) {
				if (script == jumpScript) {
					// Jumping into a ladder cell on the facing side grabs it at once. Otherwise
					// subStates 0 to 3 move 8 px forward and 3 px up each, and 4 to 5 move 8 px
					// forward and 8 px down. From subState 4 solid ground ends the jump, and from
					// 6 open ground below turns it into a fall.
					if (subState == 0) {
						scriptPos = 2000; /* restart the animation */
						snapToGround();
					}
					if (facingLeft) {
						if (isLadder(left)) {
							setCell(cellX - 1, cellY);
							snapToCell(2);
							script = ladderScript;
						} else {
							if (subState <= 3) {
								// The step is 8 px sideways and -5 + 8 / 3 = -3 px vertically. It
								// is undone when the cells ahead are not both open.
								int dx = -HALF_FRAME, dy = -PAD + HALF_FRAME / 3;
								translate(dx, dy);
								if (!isOpen(aboveLeft) || !isOpen(left)) {
									translate(-dx, -dy);
									if (isOpen(under))
										script = fallScript;
								}
							}

							if (subState >= 4 && subState <= 5) {
								int dx = -HALF_FRAME, dy = HALF_FRAME;
								translate(dx, dy);
								// Reaching a ledge, where the tile diagonally below ahead is solid
								// while the tiles ahead and below are open, undoes the step and
								// moves the player onto that ledge. The remaining checks then
								// cancel the horizontal step when the way ahead is not open, and
								// the vertical step when the ground below blocks.
								if (isBlocking(underLeft) && isOpen(left) && isOpen(under)) {
									translate(-dx, -dy);
									setCell(cellX - 1, cellY);
									snapToGround();
									script = idleScript;
								}
								if (!isOpen(underLeft) || !isOpen(left)) {
									translate(-dx, 0);
								}
								if (isBlocking(under)) {
									translate(0, -dy);
								}
							}
						}
					} else {
						if (isLadder(right)) {
							setCell(cellX + 1, cellY);
							snapToCell(2);
							script = ladderScript;
						} else {
							if (subState <= 3) {
								int dx = HALF_FRAME, dy = -PAD + HALF_FRAME / 3;
								translate(dx, dy);
								if (!isOpen(right) || !isOpen(aboveRight)) {
									translate(-dx, -dy);
									if (isOpen(under))
										script = fallScript;
								}
							}

							if (subState >= 4 && subState <= 5) {
								int dx = HALF_FRAME, dy = HALF_FRAME;
								translate(dx, dy);
								if (isBlocking(underRight) && isOpen(right) && isOpen(under)) {
									translate(-dx, -dy);
									setCell(cellX + 1, cellY);
									snapToGround();
									script = idleScript;
								}
								if (!isOpen(right) || !isOpen(underRight)) {
									translate(-dx, 0);
								}
								if (isBlocking(under)) {
									translate(0, -dy);
								}
							}
						}
					}
					if (!isOpen(under) && subState >= 4) {
						snapToGround();
						script = idleScript;
						subState = 0;
					}
					if (isOpen(under) && subState >= 6) {
						script = fallScript;
					}
					// The count advances only while still jumping, because the branches above may
					// have switched to ladder, fall or idle.
					if (script == jumpScript) {
						subState++;
					}
				} else {
					// On a ladder, down climbs 5 px while a ladder continues below, or else drops
					// off. Up climbs 5 px while a ladder is above, and an open tile above puts the
					// player on it crouched. Left or right either drops off into open space or
					// climbs onto a solid block with space above it.
					if (script == ladderScript) {
						if (world.downHeld) {
							if (isLadder(under)) {
								translate(0, PAD);
							} else {
								script = fallScript;
								translate(0, HALF_FRAME);
							}
						} else {
							if (world.upHeld) {
								if (isLadder(above))
									translate(0, -PAD);
								if (isOpen(above)) {
									setCell(cellX, cellY - 1);
									script = crouchScript;
									snapToCell(2);
								}
							} else {
								if (world.leftHeld) {
									if (isOpen(left) && isOpen(underLeft)) {
										script = fallScript;
										setCell(cellX - 1, cellY);
										snapToGround();
									} else {
										if ((isOpen(aboveLeft) || isLadder(aboveLeft)) && isBlocking(left)) {
											setCell(cellX - 1, cellY);
											snapToCell(2);
											setScript(climbScript);
										}
									}
								} else {
									if (world.rightHeld) {
										if (isOpen(right) && isOpen(underRight)) {
											script = fallScript;
											setCell(cellX + 1, cellY);
											snapToGround();
										} else {
											if ((isOpen(aboveRight) || isLadder(aboveRight)) && isBlocking(right)) {
												setCell(cellX + 1, cellY);
												snapToCell(2);
												setScript(climbScript);
											}
										}
									} else {
										// With no key held, stepping scriptPos back makes the
										// coming advanceScript show the same frame again, so the
										// climbing animation holds still.
										scriptPos--;
									}
								}
							}
						}
					} else {
						// Falls 8 px per tick, drifting 5 px sideways when steered and the tile
						// beside and the one diagonally below it are open; solid ground snaps the
						// player to the row top and returns to idle.
						if (script == fallScript) {
							if (isOpen(under)) {
								if (world.leftHeld && (isOpen(left) || isLadder(left)) && isOpen(underLeft)) {
									translate(-PAD, HALF_FRAME);
								} else {
									if (world.rightHeld && (isOpen(right) || isLadder(right)) && isOpen(underRight)) {
										translate(+PAD, HALF_FRAME);
									} else {
										translate(0, HALF_FRAME);
									}
								}
							} else {
								script = idleScript;
								snapToGround();
							}
							subState++;
						} else {
							// A slide moves 8 px per tick for subStates 0 to 3, at most 32 px, and
							// ends crouched after that or on hitting an obstacle. Open ground
							// below turns it into a fall.
							if (script == slideScript) {
								sideways = true;
								if (isOpen(under)) {
									script = fallScript;
									sideways = false;
								}
								if (subState < 4) {
									if (facingLeft) {
										if (isOpen(left) || isLadder(left)) {
											translate(-HALF_FRAME, 0);
										} else {
											script = crouchScript;
											sideways = false;
										}
									} else {
										if (isOpen(right) || isLadder(right)) {
											translate(+HALF_FRAME, 0);
										} else {
											script = crouchScript;
											sideways = false;
										}
									}
								} else {
									script = crouchScript;
									sideways = false;
								}
								subState++;
							} else {
								// Climb phases: 0 restarts the animation, 1 waits, 2 rises one 16
								// px tile and 3 returns to idle. Together with the 16 px sideways
								// shift made before climbing, this lifts the player onto a
								// one-tile step.
								if (script == climbScript) {
									if (subState == 0) {
										scriptPos = 2000; /* restart the animation */
									} else {
										if (subState == 1) {
										} else {
											if (subState == 2) {
												translate(0, -FRAME_SIZE);
											} else {
												script = idleScript;
											}
										}
									}
									subState++;
								} else {
									// Entered through setScript, a stun lasts two updates:
									// subState 0, then 1, then back to idle.
									if (script == stunScript) {
										if (subState >= 1) {
											script = idleScript;
										}
										subState++;
									} else {
										// setScript(throwScript) zeroes subState, so the
										// STATE_SPIN shot leaves 20 px above the anchor on the
										// fourth update, when subState reaches 3.
										if (script == throwScript) {
											if (subState >= 3) {
												script = idleScript;
												Actor shot = world.findIdleSprite();
												if (shot != null) {
													shot.setPosition(pixelX, pixelY - 20);
													shot.setType((byte) STATE_SPIN);
													shot.facingLeft = facingLeft;
													shot.spawnerType = type;
												}
											}
											subState++;
										}
									}
								}
							}
						}
					}
				}
			} else {  // if they're crouching or firing from a crouch
				// Each key test calls tickReady, and a pass zeroes the counter. A key that is held
				// but not yet ready falls through to the next test and finally to re-asserting
				// crouchScript, which also ends a crouched shot. The fire test below fails on any
				// tick where a move above used the counter.
				ducking = true;
				if (world.upHeld && tickReady(reach)) {
					if (!isBlocking(above))
						script = idleScript;
					ducking = false;
				} else {
					if (world.downHeld && tickReady(reach)) {
						if (facingLeft) {
							if (isOpen(left) || isLadder(left)) {
								setScript(slideScript);
								sideways = true;
							}
						} else {
							if (isOpen(right) || isLadder(right)) {
								setScript(slideScript);
								sideways = true;
							}
						}
					} else {
						if (world.leftHeld && tickReady(reach)) {
							if (facingLeft) {
								if (!isBlocking(above))
									script = idleScript;
								ducking = false;
							}
						} else {
							if (world.rightHeld && tickReady(reach)) {
								if (!facingLeft) {
									if (!isBlocking(above))
										script = idleScript;
									ducking = false;
								}
							} else {
								if (script != crouchScript)
									script = crouchScript;
							}
						}
					}
				}
				if (isOpen(under))
					script = fallScript;

				if (world.fireHeld && tickReady(reach)) {
					script = crouchFireScript;
					fireShot(ducking);
				} else {
					effectPending = false;
				}
			}
		} else {
			ducking = false;

			// Walking moves 5 px per tick (3 * 2 - 1). A solid tile ahead with space or ladder
			// above it starts a climb instead: snap to the cell, shift one 16 px tile, then run
			// climbScript.
			if (world.leftHeld) {
				if ((isOpen(left) || isLadder(left)) && !isBlocking(aboveLeft)) {
					if (script == idleScript)
						setScript(startWalkScript);
					translate(-STEP_X * 2 + 1, 0);
				} else {
					if (isBlocking(left) && (isOpen(aboveLeft) || isLadder(aboveLeft))) {
						snapToCell(2);
						translate(-FRAME_SIZE, 0);
						setScript(climbScript);
					}
				}
			} else {
				if (world.rightHeld) {
					if ((isOpen(right) || isLadder(right)) && !isBlocking(aboveRight)) {
						if (script == idleScript)
							setScript(startWalkScript);
						translate(STEP_X * 2 - 1, 0);
					} else {
						if (isBlocking(right) && (isOpen(aboveRight) || isLadder(aboveRight))) {
							snapToCell(2);
							translate(FRAME_SIZE, 0);
							setScript(climbScript);
						}
					}
				} else {
					// Down onto a ladder moves the player two rows down, centred in the cell;
					// otherwise down crouches. Up grabs a ladder above or jumps.
					if (world.downHeld && tickReady(reach)) {
						if (isLadder(under)) {
							script = ladderScript;
							setCell(cellX, cellY + 2);
							snapToCell(2);
						} else {
							script = crouchScript;
						}
					} else {
						if (world.upHeld && tickReady(reach)) {
							if (isLadder(above)) {
								script = ladderScript;
								snapToCell(2);
							} else {
								setScript(jumpScript);
							}
						} else {
							if (script != idleScript) {
								script = idleScript;
							}
						}
					}
				}
			}
			// Standing over an open tile starts a fall from the cell's top edge and horizontal
			// centre.
			if (isOpen(under)) {
				script = fallScript;
				snapToCell(2);
			}
			if (world.fireHeld && tickReady(reach)) {
				// Weapon 3 fires through throwScript rather than fireShot. An empty magazine drops
				// back to weapon 0 without firing this tick.
				if (weaponMode == 3) {
					if (weaponAmmo[weaponMode][1] > 0) {
						setScript(throwScript);
						weaponAmmo[weaponMode][1]--;
					} else {
						weaponMode = 0;
					}
				} else {
					script = fireScript;
					fireShot(ducking);
				}
			} else {
				effectPending = false;
			}
		}

		// direct movement
		if (world.num7Held && tickReady(reach)) {
			if ((isOpen(left) || isLadder(left)) && !isOpen(under)) {
				facingLeft = true;
				setScript(slideScript);
				sideways = true;
			}
		} else {
			if (world.num9Held && tickReady(reach)) {
				if ((isOpen(right) || isLadder(right)) && !isOpen(under)) {
					facingLeft = false;
					setScript(slideScript);
					sideways = true;
				}
			} else {
				if (world.num0Held && tickReady(reach)) {
					do {
						weaponMode++;
						if (weaponMode >= weaponAmmo.length) {
							weaponMode = 0;
						}
					} while (weaponAmmo[weaponMode][1] == 0);
				}
			}
		}

		// turning to face the correct direction
		if (world.leftHeld) {
			facingLeft = true;
		} else {
			if (world.rightHeld)
				facingLeft = false;
		}
		if (script != slideScript) {
			sideways = false;
		}

		// collision detection
		if (script == crouchScript || script == slideScript || script == crouchFireScript) {
			setHitBox(5, 16, 18, 16);
		} else {
			setHitBox(7, 4, 14, 28);
		}

		// pickup tiles under the player
		if ((centre >= 19) && (centre <= 22)) {
			// Tile 19 grants a random power-up. Tile 20 restores health to 10 and shows the bomb
			// icon. Tile 21 stuns the player and spawns a bursting STATE_SPIN at the tile centre
			// whose non-player spawner makes it damage the player. Tile 22 is handed to
			// world.addEffect and left in place by this code. Tiles 20 and 21 are cleared to -1
			// here, and spawnPowerup clears tile 19.
			if (centre == 19) {
				spawnPowerup();
			} else if (centre == 20) {
				health = 10;
				powerBomb = true;
				world.setFrontTile(cellX, cellY, -1);
			} else if (centre == 21) {
				script = stunScript;
				Actor shot = world.findIdleSprite();
				if (shot != null) {
					shot.setType(STATE_SPIN);
					shot.setCell(cellX, cellY);
					shot.spawnerType = TYPE_KILL_ALT;
					shot.snapToCell(5);
					shot.script = dropScript;
					shot.subState = 1;
				}
				world.setFrontTile(cellX, cellY, -1);
			} else if (centre == 22) {
				world.addEffect(cellX, cellY);
			}
		}

		// Each death costs one stock. Reaching zero stock ends the game; otherwise the world moves
		// to its confirm state.
		if (health <= 0) {
			MenuCanvas.playSound(MenuCanvas.soundTrackThree, true);
			if (world.stock > 0) {
				world.stock--;
			}
			if (world.stock == 0) {
				world.setState(GameScreen.STATE_GAME_OVER);
			} else {
				world.setState(GameScreen.STATE_CONFIRM);
			}
		}
	}

	/**
	 * Maps the current weapon to a projectile code: 0 basic, 1 STATE_SHOT, 2 STATE_POWER. Weapons
	 * 1 and 2 spend one round, and when empty they fall back to weapon 0 for this shot and
	 * afterwards. Weapon 3 while ducking switches to weapon 0. The shot starts 16 px ahead, 3 px
	 * lower when ducking or 3 px higher otherwise, and the flash and sound happen only when an
	 * actor was available for it.
	 */
	private final void fireShot(boolean ducking) {
		int projectile = TYPE_PLAYER;
		if (weaponMode == 3) {
			if (ducking) {
				weaponMode = 0;
			}
		}
		if (weaponMode == 0) {
			projectile = STATE_FOLLOW;
		} else {
			if (weaponMode == 1) {
				projectile = STATE_SHOT;
				if (weaponAmmo[weaponMode][1] <= 0) {
					projectile = STATE_FOLLOW;
					weaponMode = 0;
				} else {
					weaponAmmo[weaponMode][1]--;
				}
			} else if (weaponMode == 2) {
				projectile = STATE_POWER;
				if (weaponAmmo[weaponMode][1] <= 0) {
					projectile = STATE_FOLLOW;
					weaponMode = 0;
				} else {
					weaponAmmo[weaponMode][1]--;
				}
			}
		}
		Actor shot = world.findIdleSprite();
		if (shot != null) {
			if (ducking)
				shot.setPosition(facingLeft ? pixelX - FRAME_SIZE : pixelX + FRAME_SIZE, pixelY + 3);
			else
				shot.setPosition(facingLeft ? pixelX - FRAME_SIZE : pixelX + FRAME_SIZE, pixelY - 3);
			shot.setType((byte) projectile);
			shot.facingLeft = facingLeft;
			shot.spawnerType = type;
			effectPending = true;
			MenuCanvas.playSound(MenuCanvas.soundTrackOne, true);
		}
	}

	/**
	 * Clears the previous power-up, then rolls 0 to 99. 0 to 9 adds a stock (up to 10). 10 to 39
	 * adds 4 rounds to weapon 1, 40 to 69 adds 40 to weapon 2, and 70 to 99 adds 3 to weapon 3,
	 * each capped at 100 and selecting that weapon. For example, weapon 2 at 80 becomes 100, not
	 * 120. The tile is cleared afterwards.
	 */
	private final void spawnPowerup() {
		powerBomb = false;
		powerTriple = false;
		powerShield = false;
		powerRapid = false;
		powerSpeed = false;
		MenuCanvas.playSound(MenuCanvas.soundTrackTwo, true);
		int r = MenuCanvas.nextRandom() % 100;
		if (r >= 0 && r < 10) {
			powerSpeed = true;
			world.stock++;
			if (world.stock > 10)
				world.stock = 10;
		} else
			if (r >= 10 && r < 40) {
				powerRapid = true;
				if (weaponAmmo[1][1] + 4 > 100) {
					weaponAmmo[1][1] = 100;
				} else {
					weaponAmmo[1][1] += 4;
				}
				weaponMode = 1;
			} else
				if (r >= 40 && r < 70) {
					powerShield = true;
					if (weaponAmmo[2][1] + 40 > 100) {
						weaponAmmo[2][1] = 100;
					} else {
						weaponAmmo[2][1] += 40;
					}
					weaponMode = 2;
				} else
					if (r >= 70 && r < 100){
						powerTriple = true;
						weaponAmmo[3][1] += 3;
						if (weaponAmmo[3][1] > 100)
							weaponAmmo[3][1] = 100;
						weaponMode = 3;
					}
		world.setFrontTile(cellX, cellY, -1);
	}

	/**
	 * Passes once tickCounter has reached speed and zeroes it. With speed 3 and one increment per
	 * update, a held key acts at most every third update.
	 */
	private final boolean tickReady(int speed) {
		if (tickCounter >= speed) {
			tickCounter = 0;
			return true;
		}
		return false;
	}

	/**
	 * Solid tile codes that stop movement and landings. Ladders and some other codes are neither
	 * blocking nor open.
	 */
	private final boolean isBlocking(byte cellNumber) {
		if (cellNumber == 0 || cellNumber == 1 || cellNumber == 2 || cellNumber == 3 || cellNumber == 4 || cellNumber == 5 || cellNumber == 6 || cellNumber == 8 || cellNumber == 9 || cellNumber == 10 || cellNumber == 11 || cellNumber == 16)
			return true;
		return false;
	}

	/**
	 * Passable tile codes; -1 is the empty tile left after a pickup is removed.
	 */
	private final boolean isOpen(byte cellNumber) {
		if (cellNumber == -1 || (cellNumber >= 17 && cellNumber <= 30) || cellNumber == 33 || cellNumber == 34 || cellNumber == 35)
			return true;
		return false;
	}

	/**
	 * Hazard codes 21 and 22 are also open, so the player can walk onto them while runners turn
	 * back.
	 */
	private final boolean isHazard(byte cellNumber) {
		if (cellNumber == 21 || cellNumber == 22)
			return true;
		return false;
	}

	private final boolean isLadder(byte cellNumber) {
		if (cellNumber == 13 || cellNumber == 14)
			return true;
		return false;
	}

	/**
	 * Sets only y, to the top edge of the current row; x is left unchanged.
	 */
	private void snapToGround() {
		pixelY = (cellY * world.tileHeight);
	}

	/**
	 * Mode 2 puts x 8 px right of the tile's left edge and y on its top edge; mode 5 also moves y
	 * 8 px down. Any other value leaves the position unchanged. The parameter hides the type field
	 * within this method.
	 */
	public void snapToCell(int type) {
		switch (type) {
			case 2:
				pixelX = (cellX * world.tileWidth) + HALF_FRAME;
				pixelY = (cellY * world.tileHeight);
				break;
			case 5:
				pixelX = (cellX * world.tileWidth) + HALF_FRAME;
				pixelY = (cellY * world.tileHeight) + HALF_FRAME;
				break;
			default:
		}
	}

	/**
	 * Negative values are ignored, so slot keeps its previous value, which defaults to -1.
	 */
	public final void setSlot(byte value) {
		if (value >= 0)
			slot = value;
	}

}
