/*
 * Boots MicroEmulator's headless phone on a daemon thread, at most once per JVM, and watches the
 * screen to record how the start unfolds. After that, menu lets each test reset it to the main
 * menu. Keys are pressed and released through the device's input method. Waits poll in 50 ms naps
 * under fixed limits and return quietly on timeout, leaving the failure to the caller's
 * assertions. Pixels are read from the emulator's display image, and get and set reach private
 * fields, or static ones when given a Class.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone the tests play on: MicroEmulator, started once in this JVM, creates GameMidlet and
 * calls startApp as a phone does, and the tests press its keys.
 */
class Phone {

    static final ButtonName LEFT_SOFT = ButtonName.SOFT1, RIGHT_SOFT = ButtonName.SOFT2,
            FIRE = ButtonName.SELECT, UP = ButtonName.UP, DOWN = ButtonName.DOWN,
            LEFT = ButtonName.LEFT, RIGHT = ButtonName.RIGHT, STAR = ButtonName.KEY_STAR,
            KEY0 = ButtonName.KEY_NUM0;

    /** What the start showed: the two logo frames, the game screen before the menu, the skip. */
    static boolean logo0Shown, logo1Shown, gameBeforeMenu;
    static long skipMillis = -1;

    /**
     * Checked inside the synchronized menu, so the emulator boots at most once per JVM.
     */
    private static boolean started;

    /** Starts the phone once, then brings it back to the main menu with empty record stores. */
    static synchronized GameMidlet menu() throws Exception {
        if (!started) {
            started = true;
            boot();
        }
        GameMidlet m = GameMidlet.instance;
        // The game thread is stopped and given 200 ms to end before its state is reset.
        m.game.stopGame();
        Thread.sleep(200);
        // A test may leave a level in the middle of an event, which a player cannot.
        if (m.game.hud != null) {
            m.game.hud.phase = 1;
        }
        m.game.cameraFrozen = false;
        m.game.setState(GameScreen.STATE_MENU);
        // Deleting the record stores keeps one test's saves and settings out of the next.
        MIDletBridge.getRecordStoreManager().deleteStores();
        m.gameStarted = false;
        m.menuCanvas.levelCount = 1;
        m.menuCanvas.menuIndex = 0;
        m.menuCanvas.levelIndex = 0;
        m.menuCanvas.state = MenuCanvas.STATE_MENU;
        set(m.menuCanvas, "lastActionTime", Long.valueOf(0));
        m.showMenu();
        waitShown(m.menuCanvas);
        return m;
    }

    private static void boot() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // With the system class loader, the tests share GameMidlet's statics, instance and
                // display, with the running MIDlet.
                Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            }
        });
        // A daemon thread lets the JVM exit when the tests end, even though the emulator never
        // returns.
        host.setDaemon(true);
        host.start();
        // Polls up to 200 naps for the first logo's colour at the screen centre, then up to 100
        // for the second logo's, noting whether the game object already existed in the meantime.
        for (int i = 0; i < 200 && !logo0Shown; i++) {
            nap();
            logo0Shown = GameMidlet.instance != null && pixel(64, 64) == 0xc83c28;
        }
        for (int i = 0; i < 100 && !logo1Shown; i++) {
            gameBeforeMenu |= GameMidlet.instance.game != null;
            nap();
            logo1Shown = pixel(64, 64) == 0x2878c8;
        }
        long t = System.currentTimeMillis();
        // FIRE during the second logo; skipMillis is the time until the game object appears.
        press(FIRE);
        for (int i = 0; i < 100 && GameMidlet.instance.game == null; i++) {
            nap();
        }
        skipMillis = System.currentTimeMillis() - t;
    }

    static void press(ButtonName b) throws Exception {
        hold(b, 0);
        // Leaves 60 ms after the release before the caller's next step.
        Thread.sleep(60);
    }

    static void hold(ButtonName b, int millis) throws Exception {
        down(b);
        Thread.sleep(millis);
        up(b);
    }

    /**
     * The '\0' passes no typed character along with the button.
     */
    static void down(ButtonName b) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod())
                .buttonPressed(J2SEDeviceButtonsHelper.getButton(b), '\0');
    }

    static void up(ButtonName b) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod())
                .buttonReleased(J2SEDeviceButtonsHelper.getButton(b), '\0');
    }

    static void waitShown(Displayable d) throws Exception {
        for (int i = 0; i < 100 && GameMidlet.display.getCurrent() != d; i++) {
            nap();
        }
        // Waits up to 100 naps, about 5 s, then 100 ms more, and returns even if the screen never
        // showed.
        Thread.sleep(100);
    }

    static void waitState(byte state) throws Exception {
        // Waits up to 200 naps, about 10 s, and does not check the state afterwards.
        for (int i = 0; i < 200 && GameMidlet.instance.game.getState() != state; i++) {
            nap();
        }
    }

    /** The screen's pixel as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage img = (J2SEMutableImage) dd.getDisplayImage();
        // Returns -1 while the display has no image yet.
        return img == null ? -1 : ((BufferedImage) img.getImage()).getRGB(x, y) & 0xffffff;
    }

    /**
     * How many pixels of the rows y0..y1 (the game's 128 columns) are of the colour: exactly rgb,
     * or for YELLOW and GREY the shades that text of that colour is drawn in.
     */
    static int count(int rgb, int y0, int y1) {
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = 0; x < 128; x++) {
                // YELLOW and GREY are negative markers that no masked pixel can equal, so they
                // switch to tolerant tests. For example, 0xe0e020 counts as yellow, and grey needs
                // red between 0x61 and 0x9f with each channel within 7 of the next.
                int p = pixel(x, y), r = p >> 16, g = (p >> 8) & 0xff, b = p & 0xff;
                if (rgb == YELLOW ? r > 0xc0 && g > 0xc0 && b < 0x40
                        : rgb == GREY ? r > 0x60 && r < 0xa0 && Math.abs(r - g) < 8 && Math.abs(g - b) < 8
                        : p == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    static final int YELLOW = -2, GREY = -3;

    /** Puts an actor on a cell, as the level's start does with the player. */
    static void place(Actor a, int x, int y) {
        a.setCell(x, y);
        a.snapToCell(2);
    }

    /** How many live actors of the type the game has. */
    static int alive(GameScreen g, int type) {
        int n = 0;
        for (int i = 0; i < g.sprites.length; i++) {
            if (g.sprites[i].alive && g.sprites[i].type == type) {
                n++;
            }
        }
        return n;
    }

    static Object get(Object o, String name) throws Exception {
        // A Class stands for its own static field, which is read with a null receiver.
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens the private ones.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void nap() throws Exception {
        Thread.sleep(50);
    }
}
