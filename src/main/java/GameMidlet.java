/*
 * Connects the MIDlet lifecycle to two screens, a menu canvas and a game screen, and keeps itself
 * and its Display in static fields so the menu can call back into it. The menu canvas is built
 * lazily and run on its own thread, and that thread creates the GameScreen. The new-game, resume
 * and load methods all end in showGame, which records that a game has been shown. Pausing or
 * destroying stops the game loop, and startApp restarts it when the game screen was current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public GameMidlet() {
	instance = this;
	display = Display.getDisplay(this);
    }

    /**
     * A null current screen means the first launch, so the menu is shown. Otherwise the screen
     * that was current is restored, and the game loop is restarted if that screen was the game.
     */
    public void startApp() {
	Displayable cur = display.getCurrent();
	if (cur == null) {
	    showMenu();
	} else {
	    if (cur == game) {
		game.startGame();
	    }
	    display.setCurrent(cur);
	}
    }

    public void pauseApp() {
	if (display.getCurrent() == game) {
	    game.stopGame();
	}
    }

    public void destroyApp(boolean unconditional) {
	if (game != null) {
	    game.stopGame();
	}
    }

    /**
     * The canvas and its thread are created only once, so later calls just switch the display back
     * to the menu.
     */
    void showMenu() {
	if (menuCanvas == null) {
	    menuCanvas = new MenuCanvas();
	    new Thread(menuCanvas).start();
	}
	display.setCurrent(menuCanvas);
    }

    void startNewGame() {
	// 新游戏...
	game.startLevel(GameScreen.MODE_NEW_GAME);
	showGame();
    }

    void resumeGame() {
	try {
	    if (gameStarted) {
		showGame();
	    }
	} catch (Exception err) {
	}
    }

    /**
     * Reads the "DOCSet" record, whose first byte is the saved level. With no record, or on any
     * exception, the display is left unchanged.
     */
    void loadSavedGame() {
	try {
	    byte[] data = MenuCanvas.accessRecord(true, null, "DOCSet");
	    if (data != null) {
		// 调出数据
		game.level = data[0];
		game.startLevel(GameScreen.MODE_LOAD_FULL);
		showGame();
	    }
	} catch (Exception err) {
	}
    }

    /**
     * gameStarted becomes true here and stays true. resumeGame checks it, and the menu uses it to
     * grey out "continue".
     */
    private void showGame() {
	display.setCurrent(game);
	game.startGame();
	gameStarted = true;
    }

    void exitApp() {
	destroyApp(false);
	notifyDestroyed();
    }

    static boolean paused;

    static final int SCREEN_WIDTH = 128;

    static final int SCREEN_HEIGHT = 128;

    // 主菜单
    public MenuCanvas menuCanvas;

    // 游戏
    public GameScreen game;
    boolean gameStarted;

    static GameMidlet instance;

    static Display display;

}
