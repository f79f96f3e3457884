/*
 * Draws a logo splash, then a main menu whose items cycle with left and right, plus level-select
 * and sound-option overlays and the help and about forms. run, on its own thread, shows two logo
 * frames, switches to the menu and creates the GameScreen. keyPressed changes state and indexes,
 * and paint draws according to state. Settings are kept as single-byte record stores through
 * accessRecord, which always works on record ID 1. Images come from one package file read by
 * loadResource.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/** 菜单画面 */

final class MenuCanvas extends FullCanvas implements Runnable, CommandListener {

	// LOGO动画
	private boolean skipRequested = false;

	// 按键控制
	private boolean leftPressed = false;
	/**
	 * The left and right arrow flags pick sprite frame 16 while held and 17 otherwise. keyReleased
	 * clears them.
	 */
	private boolean rightPressed = false;

	/**
	 * Set by showLoading, drawn once by paint, then cleared there.
	 */
	private boolean loading = false;

	private Image logoImage;
	public Image mainImage;
	
	public Image  spriteSheet;
	/**
	 * Highest selectable level, read from "level_max" with a default of 1. The level list wraps
	 * within it and draws higher rows grey.
	 */
	public byte levelCount = 8;
	// 菜单画面
	int state;
	static final int STATE_MENU = 0;
	static final int STATE_STORY = 1;
	static final int STATE_LOGO = 2;
	static final int STATE_LEVEL_SELECT=5;
	static final int STATE_OPTIONS=6;
	/**
	 * Shared by nextRandom, and its class is used to locate resources in loadResource.
	 */
	static public Random random = new Random();
	// 菜單選項
	int menuIndex = 0;
	int levelIndex = 0;
	int optionIndex = 0;
	private final String menuItems[] = {"新游戏","继续游戏","调出记录","游戏设置",
			"帮助说明","关于","退出"};

	/**
	 * A single Sound object is shared by every playSound call.
	 */
	private static Sound sound;
	static boolean soundEnabled = true;
	private final String aboutText="示例应用平台\n更多精彩请访问：\nhttp://portal.example\n"+
	"客服电话：\n000-00000000\n"+
	"客服E-mail：\nsupport@portal.example\n"+
	"内容提供：\n示例工作室\nwww.studio.example\n";
	/**
	 * Must equal the length of menuItems, because menuIndex wraps at this count.
	 */
	private final int menuCount = 7;
	public static final byte[] soundTrackOne = {2,74,58,(byte)128,64,0,(byte)243,72,34,(byte)195,76,53,2,(byte)172,34,(byte)192,0};
	public static final byte[] soundTrackTwo = {2,74,58,(byte)128,64,1,82,72,45,2,113,73,24,32,(byte)212,18,114,0,0};
	public static final byte[] soundTrackThree = {2,74,58,(byte)128,64,0,(byte)210,(byte)200,49,3,(byte)144,35,18,(byte)176,0};

	MenuCanvas() {
		// 是否保存声音
		soundEnabled = accessByteSetting(true, 1, "soundEnable")
				!= 0;
		// On an empty record store the read writes nothing and returns the default, so a first run
		// gets sound on and level count 1.
		levelCount = accessByteSetting(true, 1, "level_max");
		byte[] sheetData = loadResource("/i.pkg", "other.png");
		spriteSheet = Image.createImage(sheetData, 0, sheetData.length);
		state = STATE_LOGO;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void paint(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (state == STATE_LOGO && logoImage != null) {
			// LOGO动画
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(logoImage, 128 / 2, 128 / 2, Graphics.VCENTER
					| Graphics.HCENTER);
		}
		if(state == STATE_MENU || state==STATE_LEVEL_SELECT||state==STATE_OPTIONS){
			// Loaded on demand because showLoading drops this image to free memory.
			if (mainImage == null) {
				byte[] mainData = loadResource("/i.pkg", "main.png");
				mainImage = Image.createImage(mainData, 0, mainData.length);
			}
			
			g.drawImage(mainImage, 128 / 2, 128 / 2, Graphics.HCENTER | Graphics.VCENTER) ;
			int w= 19;
			int y = 96;
			// Uses a translucent black band, with alpha 0xa0, behind the item name.
			dg.setARGBColor(0xa0000000);
			g.fillRect(0, y, 128, w);
			g.setColor(0xffff00);

			// "Continue" is drawn grey until a game has been shown at least once.
			if (GameMidlet.instance.gameStarted == false) {
				if (menuIndex == 1) {
					g.setColor(0x939393);
				}
			}
		    g.drawString(menuItems[menuIndex], 128 / 2, y + 3,
			    Graphics.TOP | Graphics.HCENTER);
			// The right arrow reuses the same frames with the flip path of drawSprite.
			drawSprite(spriteSheet, g, 9, y, 16, 16, leftPressed ? 16 : 17);
			drawSprite(spriteSheet, g, 104, y, 16, 16, rightPressed ? 16
					: 17, true);
	
		}
		// 关卡选择界面
			if (state == STATE_LEVEL_SELECT) {
				// 坐标系指向特定区域
				int x = 58;
				int y = 13;
				int space = 13;
				g.setClip(0, 0, 128, 128);
				g.setColor(0);
				g.fillRect(x, y, 70, 115);
				g.setColor(0xffff00);
				g.drawRect(x, y, 69, 114);
				// Draws eight rows 13 pixels apart. Rows up to levelCount are white: with
				// levelCount 3, rows 1 to 3 are white and 4 to 8 grey. The selected row turns
				// green and gets a cursor.
				for (int i = 0; i < 8; i++){
					if (levelCount >= (i+1)) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0x808080);
					}
					if ( levelIndex == i) {
						drawSprite(spriteSheet, g, x + 7, y + 5+i*space, 16,16, 17, true);
						g.setColor(0x00FF00);
					}
						g.drawString(
								"第  " + (i + 1) + "  关"+""
								,x+22, y+7 +i*space,
								 Graphics.TOP | Graphics.LEFT );
					}
		} 	
	 else if (state==STATE_OPTIONS) {
			int x = 38;
			int y = 91;
			int space=13;
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(x, y, 90, 37);
			g.setColor(0xffff00);
			g.drawRect(x, y, 89, 36);
			// Two rows. A filled 5x5 square inside the checkbox marks whichever row matches the
			// current soundEnabled value.
			for (int i=0;i<2;i++){
				g.setColor(0xa0a0a0);
				g.drawRect(x + 20, y + 7+i*space, 8, 8);
				g.setColor(0xffffff);
				if(optionIndex==i){
					drawSprite(spriteSheet, g, x+2, y+3+i*space, 16, 16, 17, true);
					g.setColor(0x00FF00);
				}
				if(i==0){
				g.drawString("开启声音", x+37, y + 5 + i*space, Graphics.TOP | Graphics.LEFT);
				if(soundEnabled){g.fillRect(x + 22, y + 9+i*space, 5, 5);}
				} else {g.drawString("关闭声音",x+37, y+5+i*space, Graphics.TOP|Graphics.LEFT);
				if (!soundEnabled) {
					 g.fillRect(x+22, y+9+i*space, 5, 5);}}}
				}			
			// The box is cleared after one draw, so only the repaint forced in showLoading shows
			// it.
			if (loading) {
			g.setColor(0);
			g.fillRect(34, 54, 60, 30);
			g.setColor(0xffffff);
			g.drawRect(34, 54, 60, 30);
			g.drawString("读取中...", 128 / 2, 128 / 2,
					Graphics.TOP | Graphics.HCENTER);
			loading = false;
		}
	}

	/** {@inheritDoc} */
	public void run() {
		// Shows logo_0 and logo_1 for up to 1.5 s each. keyPressed notifies the monitor to end a
		// wait early and sets skipRequested, which drops the remaining frame.
		for (int i = 0; i < 2; i++) {
			byte[] logoData = loadResource("/i.pkg", "logo_" + i + ".png");
			logoImage = Image.createImage(logoData, 0, logoData.length);
			repaint();
			synchronized (this) {
				try {
					this.wait(1500);
				} catch (InterruptedException ie) {
				}
			}
			if (skipRequested) {
				break;
			}
		}
		// UI-素材开始加载
		state = STATE_MENU;
		repaint();
		logoImage = null;
				
		// The game is created only after the logo, so until then the game is null. startLevel and
		// "load record" check for that.
		GameMidlet.instance.game = new GameScreen();
		System.gc();	
	}

	/** {@inheritDoc} */
	protected void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.LEFT:
			leftPressed = false;
			break;			
		case Canvas.RIGHT:
			rightPressed = false;
			break;
		}
		repaint();
	}	
	protected void keyPressed(int keyCode) {
		// During the logo, any key skips ahead instead of acting on the menu.
		if (state == STATE_LOGO) {
			// 快进
			skipRequested = true;
			synchronized (this) {
				this.notify();
			}
		} else if (keyCode == -6) {
			if(state==STATE_LEVEL_SELECT ){
				startLevel();
			}						
			else if (state==STATE_OPTIONS) {
				// Row 0 turns sound on and row 1 turns it off. The choice is written at once.
				soundEnabled=optionIndex==0;
				accessByteSetting(false,soundEnabled? 1 : 0,"soundEnable");				
			} else {
				activateItem();
			}
		} else if (keyCode == -7) {
			if (state!=STATE_MENU) {
				state(STATE_MENU);
				
			}
		} else {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// Wraps to the last unlocked level: with levelCount 4, UP from 0 goes to 3.
				if(state ==STATE_LEVEL_SELECT){
				levelIndex--;
				if (levelIndex < 0) {
					levelIndex=levelCount-1;					
				}
				}else if(state==STATE_OPTIONS){
					optionIndex--;
					if(optionIndex<0){
						optionIndex=1;			
					}					
				}
				break;
			case Canvas.LEFT:
				leftPressed = true;
				// In overlays, left and right close the overlay rather than moving the selection.
				if(state==STATE_LEVEL_SELECT || state==STATE_OPTIONS){
					state(STATE_MENU);				
				}else {
				// menuIndex wraps from 0 to 6 and, under RIGHT, from 6 to 0.
				menuIndex--;
				if (menuIndex == -1) {
					menuIndex = menuCount - 1;
				}
				}
				break;
			case Canvas.RIGHT:
				rightPressed = true;
				if(state==STATE_LEVEL_SELECT || state==STATE_OPTIONS){
					state(STATE_MENU);				
				}else{
				menuIndex++;
				if (menuIndex == menuCount) {
					menuIndex = 0;
				}
				}
				break;
			case Canvas.DOWN:
				if(state==STATE_LEVEL_SELECT){
				levelIndex++;
				if(levelIndex>levelCount-1){
					levelIndex=0;				
				}
				}else if(state==STATE_OPTIONS){
					optionIndex++;
					if(optionIndex>1){
						optionIndex=0;
					}
				}	
				break;
			case Canvas.FIRE:
				if (state ==  STATE_LEVEL_SELECT) {
					startLevel();
				}
				else if(state==STATE_OPTIONS){
					soundEnabled=optionIndex==0;
					accessByteSetting(false,soundEnabled? 1:0, "soundEnable");			
				} else {
					activateItem();
				}
				break;
		}
		}
		repaint();
	}
	// 选取关卡
	private long lastActionTime =0;
	/**
	 * Ignores presses within 1000 ms of the last accepted one, and acts only once run has created
	 * the game. The level is 1-based: levelIndex 2 starts level 3.
	 */
	private void startLevel(){
		if (System.currentTimeMillis() - lastActionTime > 1000) {
		if(GameMidlet.instance.game!=null){
		GameMidlet.instance.game.level=(byte)(levelIndex+1);	
		showLoading();
		GameMidlet.instance.startNewGame();							
		lastActionTime = System.currentTimeMillis();
	}
		}
	}
	
	// 清除对画面的引用,使GC能回收它们
	private final void showLoading() {
		loading = true;
		repaint();
		serviceRepaints();
		mainImage = null;
		logoImage = null;
		aboutForm = null;
		helpForm=null;
		helpList=null;		
		state(STATE_MENU);		
	}

	private void activateItem() {
		if (state == STATE_MENU) {
			switch (menuIndex) {
			case 0:
				// 新游戏
				state(STATE_LEVEL_SELECT);
				break;
			case 1:
				// 继续游戏
				showLoading();
				// resumeGame switches screens only if a game was already shown; otherwise the menu
				// stays, with mainImage reloaded by paint.
				GameMidlet.instance.resumeGame();				
				break;
			case 2:
				// 调出记录
				if (System.currentTimeMillis() - lastActionTime > 1000) {
					if (GameMidlet.instance.game != null) {
						// 防止重复按键
						showLoading();
						GameMidlet.instance.loadSavedGame();
						lastActionTime = System.currentTimeMillis();
					}
				}
				break;
			case 3:
				// 设置
				state(STATE_OPTIONS);
				break;
			case 4:{
				// 帮助说明
				if (helpList == null) {
					helpList = new List("游戏说明",
							Choice.IMPLICIT, helpTitles, null);
					helpList.addCommand(new Command("返回", Command.BACK, 1));
					helpList.setCommandListener(this);
				}
				if (helpForm == null) {
					helpForm = new Form("");
					helpForm.append("");			
					helpForm.addCommand(new Command("返回", Command.BACK, 1));
					helpForm.setCommandListener(this);
				}
			
					
				GameMidlet.display.setCurrent(helpList);
				break;
			}
			case 5:
				// 显示关于
				if (aboutForm == null) {
					aboutForm = new Form("关于");
					aboutForm.append(aboutText);			
					aboutForm.addCommand(new Command("返回", Command.BACK, 2));
					aboutForm.setCommandListener(this);
				}
				GameMidlet.display.setCurrent(aboutForm);
				break;
			case 6:
				// 退出游戏
				GameMidlet.instance.exitApp();
			}
		} else {
			// 其他画面-返回菜单
			state(STATE_MENU);
		}
	}

	private void state(int state) {
		this.state = state;
	}

	private Form aboutForm;
	private Form helpForm;
	private List helpList;
	private final String[] helpTitles = {"游戏简介", "使用规则",
			"操作方法" };
	
	private final String[] helpTexts = {
			"地狱猎手，为获得赏金而追捕歹徒(或猛兽)的人。\n"
					+ "长久以来，地狱猎手一直被人认为是为了金钱而追逐猎物的下等人，并不是因为他们的地位卑贱，"
					+ "而是因为：他们从不关心为什么有人会花钱雇佣他们，也不管被追杀的猎物究竟是人还是动物，地狱猎手追逐猎物只是为" +
					"了获得报酬，所以也有人说他们是站在善恶边缘的天使，亦正亦邪……",
			
			"玩家需要通过控制角色走、跳、滑铲、攀爬等一系列动作最后到达每关特定"
					+ "的位置，或杀死特定敌人即可过关。"
					+ "\n初始玩家拥有5条生命，玩家每受到一次攻击就会减少相应的生命值，当生命值为"
					+ "0时玩家便损失一条生命。\n途中会有敌人和机关阻碍玩家前进，其中机关为玩家必"
					+ "须通过的部分，而遇到敌人则可以选择不同的方法通过（杀死或跳过）。",
			
			
				
			"方向键上（或数字键2）：跳跃（下蹲状态时：站起，接近梯子时：攀爬）\n"
					+ "方向键下（或数字键8）：蹲/（下蹲状态时：滑铲，接近梯子时：攀爬）\n"
					+ "方向键左（或数字键4）：左方移动或接近箱子时越过\n"
					+ "方向键右（或数字键6）：右方移动或接近箱子时越过\n"
					+ "数字键7：左方滑铲\n" + "数字键9：右方滑铲\n"
					+ "左侧软键：游戏中弹出系统主菜单\n" + "右侧软键：存储游戏\n"
					+ "数字键5：射击/投掷手雷\n" + "数字键0：切换武器\n"
					};

	/** {@inheritDoc} */
	public void commandAction(Command c, Displayable d) {
		// Back from the about form returns to the canvas, and back from a help page returns to the
		// list. On the list, BACK returns to the canvas. Any other command is the implicit select,
		// which shows the selected entry. helpTitles and helpTexts must stay index-aligned.
		if (d instanceof Form) {
			if (d == aboutForm) {
				GameMidlet.display.setCurrent(this);
			} else {
				GameMidlet.display.setCurrent(helpList);
			}
		} else if (c.getCommandType() == Command.BACK) {
			GameMidlet.display.setCurrent(this);
		} else {
			helpForm.setTitle(helpTitles[helpList
					.getSelectedIndex()]);
			helpForm.set(0, new StringItem(null, helpTexts[helpList
					.getSelectedIndex()]));
			GameMidlet.display.setCurrent(helpForm);
		}
	}
	/**
	 * Does nothing while sound is off. The Sound is built from the first data passed. With
	 * soundPlay true it is stopped, reloaded with the given data and played once. With soundPlay
	 * false the loaded tune is played only if it is not already playing, and the passed data is
	 * not used.
	 */
	public static void playSound(byte[] sound,boolean soundPlay){
		if(soundEnabled){
			if(MenuCanvas.sound==null){				
				MenuCanvas.sound=new Sound(sound,1);
				MenuCanvas.sound.setGain(255);
			}
			if(soundPlay){
				MenuCanvas.sound.stop();
				MenuCanvas.sound.init(sound,1);
				MenuCanvas.sound.play(1);
				} else {
					if (MenuCanvas.sound.getState() != Sound.SOUND_PLAYING){
						MenuCanvas.sound.play(1);}
					}			
				}
			}
		
		// 画
		public static final  void  drawSprite(Image img, Graphics g, int x, int y, int swidth , int sheight, int seq) {
						drawSprite(img, g, x, y, swidth, sheight, seq, false);
					}
				
		/**
		 * Treats the sheet as a row-major grid of swidth by sheight frames. The early return also
		 * prevents division by zero. With 16-pixel frames on a 64-pixel-wide sheet, xPic is 4, and
		 * seq 17 gives offsets 16 and 64. In flip mode the index is mirrored to total-1-seq: on a
		 * 4x8 sheet, 17 becomes 14. The image is then drawn flipped horizontally.
		 */
		public static final  void  drawSprite(Image img, Graphics g, int x, int y, int swidth , int sheight, int seq, boolean transform) {
			if (img == null || swidth <= 0 || sheight <=0 || seq < 0) {
								return;
						}
		
						int xPic = img.getWidth() / swidth;
				
						// 翻转坐标系统
						if (transform) {
							seq = xPic * (img.getHeight() / sheight) - 1 - seq;
						}
						int xOffset = swidth * (seq % xPic);
						int yOffset =  sheight * (seq / xPic);
				
						// 图像剪切
					int  clipX1 = g.getClipX();
						int  clipY1 = g.getClipY();
						int  clipW1 = g.getClipWidth();
						int clipH1 = g.getClipHeight();
						g.setClip(x, y, swidth, sheight);
				
						// 显示精灵
						if (!transform) {
							g.drawImage(img, x - xOffset, y - yOffset, Graphics.TOP
									| Graphics.LEFT);
						} else {
							DirectUtils.getDirectGraphics(g).drawImage(img, x - xOffset, y - yOffset,
									Graphics.TOP | Graphics.LEFT,
									DirectGraphics.FLIP_HORIZONTAL);
						}
						
						// 恢复区域
						g.setClip(clipX1,clipY1,clipW1,clipH1);
					}
		
	  //读取并保存设置参数
		public static final byte accessByteSetting(boolean read,int defaultValue,String name){
			 // A read returns the first byte of record 1, or the default when there is no record
			 // or it is empty. A write stores a one-byte record and returns the default.
			 byte[] setting = accessRecord(read, new byte[] { (byte) defaultValue }, name);
	        if (setting != null && setting.length > 0) {
	            return setting[0];
	        }
	        return (byte) defaultValue;
			}
		
		/**
		 * Opens the store, creating it if needed. On an empty store a write adds the first record
		 * and a read returns null. Otherwise record 1 is read or overwritten. Only a successful
		 * read returns data. Exceptions give null, and the store is closed in every case.
		 */
		public static final byte[] accessRecord(boolean read, byte[] value, String name){
			RecordStore rms = null;
			byte[] data = null;
			if (value == null && !read) {
				return null;
			}
			try {
				rms = RecordStore.openRecordStore(name, true);
				if (rms.getNumRecords() == 0) {
					if (!read) {
						rms.addRecord(value, 0, value.length);
					}
				} else {
					// 存取 ID 1
					if (read) {
						data = rms.getRecord(1);
					} else {
						rms.setRecord(1, value, 0, value.length);
					}
				}
			} catch (Exception err) {
			 } finally {
				try { if (rms != null) rms.closeRecordStore(); } catch (Exception err) { }
			 }
			return data;
			}
		
		//ResourcePackage 素材读取
		public static final byte[] loadResource(String packageName,String entryName){
			byte[] bytes = null;
	        int i = 0;
	        int j = 0;
	        int k = -1;
	        try {
	            InputStream reader = random.getClass().getResourceAsStream(packageName);
	            DataInputStream dis1 = new DataInputStream(reader);
	            i = dis1.readInt();
	            int fileNum = dis1.readInt();
	            for (int ii = 0; ii < fileNum; ii++) {
	                String str = dis1.readUTF();
	                i = dis1.readInt();
	                if (entryName.compareTo(str) == 0) {
	                    k = i;
	                }
	                if (k == -1) {
	                    j += i;
	                }
	            }
	            if (k == -1) {
	                return null;
	            }
	            bytes = new byte[k];
	            dis1.skipBytes(j);
	            dis1.readFully(bytes);
	            dis1.close();
	            reader.close();
	        } catch (Exception e) {
	        }
	        return bytes;
			}
		//返回随机数
		static public int nextRandom () {
	        // Shifting left then unsigned right clears the sign bit, giving 0 to 2^31-1. For
	        // example, -1 becomes 0x7FFFFFFF.
	        return random.nextInt() << 1 >>> 1;
	    }
	
}
