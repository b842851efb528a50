/*
 * Sets up and draws the text and panel layer of a game screen. init reads a palette and layout
 * sizes, loads bitmap fonts and a language-dependent message table through loadResources, builds
 * sprite pools and a panel backdrop, and then enters the first scene. Messages are drawn by
 * drawMessageBox, which unpacks each message's packed flags, word-wraps and pages the text, and
 * hands each line to drawGlyphs. drawGlyphs blits glyphs out of a vertical font strip at twice the
 * logical coordinates. loadResources(true) must run before any drawing, since it allocates the
 * width, offset, text and flag tables that the drawing methods index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScene extends BaseScreen {
	private int baseY;

	public PixelSurface mainFrames;

	public PixelSurface dashboard; 

	private int pendingState;
	private boolean silentMode;
	private boolean musicOn;
	private int selectedIndex;

	private int savedSlot;


	private Image playerImage;
	private String[] labels;
	/**
	 * Message texts indexed by message id (0 to 255), filled by loadResources; ids absent from the
	 * text file stay null.
	 */
	private String[] labels2;
	private DataReader textResource;
	/**
	 * Packed layout per message id: bits 0-1 hold the alignment mode, bits 2-7 the font code, and
	 * bits 8 and up the letter spacing, as unpacked by drawMessageBox and textWidth.
	 */
	private int[] messageFlags;
	private int frameCount; 

	private int pulse; 

	private boolean pendingFlag;
	private int boxHeight;
	private Image fontImage;
	private byte[] charWidths;
	/**
	 * Vertical offset of each glyph in the font strip image, growing by one boxHeight per glyph in
	 * file order; drawGlyphs shifts the image up by this amount.
	 */
	private short[] charOffsets; 
	private int bottomMargin;
	private Image smallFontImage;
	private byte[] smallCharWidths;
	private short[] smallCharOffsets;
	private int frameCounter;
	private int inputDelayUntil;
	public int inputMode;
	private boolean autoPlay;
	private boolean aiEnabled;
	private Sprite hitSprite;
	private Sprite backgroundSprite;
	private Sprite ballSprite;
	private Sprite playerShadowSprite;
	private Sprite flashSprite;
	private Sprite carSprite;
	private Sprite comboSprite; 
	private Sprite avatarSprite; 
	private PixelSurface facesFrames;
	private PixelSurface boldFont; 
	private PixelSurface facesBlueFrames;

	private Image logoImage; 
	private Image manImage;
	private Image flagImage;
	private Image noteImage; 

	private int nearLeftX;
	private int nearRightX;
	private int farLeftX;
	private int farRightX;
	private int nearBaseY;
	private int roadHalfHeight;
	private int farBaseY;
	private int farRightBaseY; 
	public int boost;
	public Fighter leftRacer;
	public Fighter rightRacer; 

	private boolean raceStarted; 
	private int playerX;
	private int playerY; 
	private int scrollStep;
	private int gameMode;
	private boolean hasShieldItem;
	private boolean boostActiveA;
	private boolean boostActiveB;
	private boolean boostActiveC; 
	public int bumpCooldown;
	public int boostCountA;
	public int boostCountB;
	public int boostCountC; 
	private Sprite nitroTimer;
	private Sprite boostTimerA;
	private Sprite boostSprite;
	private Sprite boostTimerC; 
	private boolean fanAActive;
	private boolean fanBActive;
	private boolean fanCActive; 
	private boolean hasFireItem;
	private boolean hasSpin;
	private boolean hasCrash;
	private boolean hasBoost;
	private boolean hasBombItem;
	private boolean hasFinish; 
	private int fanAOffset; 
	private int crashTimer; 
	private int boostCooldown; 
	private int jumpCountA;
	private int bombCooldown;
	private int spinTimer;
	private int fireCooldown;
	private int rayEnd;
	private int iceCooldown;
	private Sprite bubbleSpriteA;
	private Sprite bombSprite;
	private Sprite bubbleSpriteC;
	private Sprite bubbleSpriteD; 
	private Sprite bubbleSpriteE;
	private Sprite bubbleSpriteF;
	private Sprite bubbleSpriteG;
	private Sprite bubbleSpriteH;
	private Sprite bubbleSpriteI;
	private Image bubbleImage;
	private Image bubbleAltImage;
	private boolean fanDActive;
	private boolean fanEActive;
	private boolean fanFActive; 
	private int fanDOffset;
	private int blinkTimer;
	private int fanDDelta; 
	private Sprite bubbleSpriteJ;
	private Sprite bubbleSpriteK;
	private Sprite bubbleSpriteL; 
	public Sprite boostTimerMain;
	private DataReader tRoundText; 
	private DataReader tFightText;
	private DataReader alertGraphic; 
	private DataReader bannerAltGraphic;
	private DataReader bannerGraphic;
	private DataReader bannerWideGraphic;
	private DataReader countdownGraphic; 
	private int bonusTicks; 
	private boolean bonusActive; 
	private Image energyImage;
	private Image barImage;
	private int countdown;
	private int laneCounter;
	private int cooldownA;
	private int cooldownB;
	private int bestScore; 
	private int distanceValue;
	private int lapCount;
	public int bonusCount; 
	private int messageX; 
	private int messageY;
	private int messageTimer;
	private int bonusLevel;
	private int infoCode;
	private String banner;
	public boolean hasOverlay;
	private boolean player1Active;
	private int flashPhase;
	private Sprite[] barrierSprites;
	private int[] barrierXs;
	private int[] barrierYs;
	private boolean[] barrierPassed;
	private boolean[] barrierHit;
	private Sprite[] coneSprites;
	private int[] coneXs;
	private int[] coneYs;
	private boolean[] coneHit;
	private boolean[] conePassed; 
	private int backgroundColor;
	public int delayTimer; 
	private boolean gameOver;
	private int idleTimer;
	public boolean crashed;
	public int crashTicks;
	private int fadeTimer;
	private boolean exiting;
	private boolean exitDone;
	private int[] particleX;
	private int[] particleY;
	private int[] particleVX;
	private int[] angleTable;
	private int[] delayTable;
	public int countdown2;
	private byte stage; 
	private short stageCount; 
	private int[] frameIds; 

	private byte[] stageCheckpointCounts; 

	private byte[][] stageCarIds; 

	private boolean stageActive; 

	private int stageTimer;
	private int cursor; 

	private int subCursor;

	private int carIndex;
	private int opponentLane;
	private int carChoice;


	private int holdCounter;
	private int attemptCount;
	private int activeCount;
	private int defaultSlot;
	private int currentLevel;
	private int[] highScores;


	private int phase;

	private Image backdropImage; 

	private boolean unlockedFlag;


	private MidiPlayer[] buttons;
	private int helpState;
	private int difficulty;
	/**
	 * Current page of a paged message box; a negative value means no paging panel, and
	 * drawMessageBox itself changes it on key presses.
	 */
	private int menuIndex;
	private int messageIndex;
	private int hoverSlot;
	private int nameSeed;
	private StringBuffer inputBuffer;
	private int[] cardValues; 
	private int difficulty2;


	private int darkColor;
	private int skyColor;
	private int accentColor;


	private int bgColor;
	private int shadowColor;


	private int highlightColor;
	private int colorPanelTop;
	private int colorPanelMid;
	private int colorPanelBottom;
	private int waveA;
	private int waveB;
	private int colorFrame;
	private int colorFrameEdge;
	private int borderColor;

	private int cardColorA;
	private int cardColorB;
	private int cardHighlightA;
	private int cardHighlightB;
	private int tintColorB;
	private int tintColorA; 
	private boolean hasExtraOption; 
	private SoundEffect clickSound;
	private SoundEffect cancelButton;

	public SoundEffect selectSound;
	public SoundEffect cursorSound;
	public SoundEffect confirmSound;
	public SoundEffect errorSound; 
	public boolean finishRecorded;

	/**
	 * Must run before any drawing: it fills the palette, the layout sizes and the tables that
	 * loadResources and the draw methods depend on, and it calls enterScene only after all of them
	 * are set.
	 */
	public final void init() {
		DataReader reader;

		// The colors resource is read as a fixed sequence of ints, so the order of the assignments
		// below must match the file exactly.
		reader = loadData("colors");

		darkColor = reader.readInt();
		skyColor = reader.readInt();
		accentColor = reader.readInt();
		colorPanelTop = reader.readInt();
		colorPanelMid = reader.readInt();
		colorPanelBottom = reader.readInt();
		waveA = reader.readInt();
		waveB = reader.readInt();
		bgColor = reader.readInt();
		// Two values in the sequence are read and discarded; dropping these reads would shift
		// every later color by two places.
		reader.readInt();
		reader.readInt();
		shadowColor = reader.readInt();
		highlightColor = reader.readInt();
		colorFrame = reader.readInt();
		colorFrameEdge = reader.readInt();
		borderColor = reader.readInt();
		cardColorA = reader.readInt();
		cardColorB = reader.readInt();
		cardHighlightA = reader.readInt();
		cardHighlightB = reader.readInt();
		tintColorB = reader.readInt();
		tintColorA = reader.readInt();

		// Logical layout sizes for small screens: boxHeight is the large-font line height and
		// bottomMargin the small-font line height, as loadResources and drawGlyphs use them.
		baseY = 15;
		bottomMargin = 8;
		boxHeight = 9;
		if (screenHeight >= 240) { 			
			baseY = 23;
			bottomMargin = 10;
			boxHeight = 11;
		}

		// The mere presence of the text2 resource sets hasExtraOption, which changes which text
		// file each selectedIndex maps to in loadResources.
		if ((reader = loadData("text2")) == null) {

			hasExtraOption = false;
		} else
			hasExtraOption = true;

		mainFrames = loadSurface(80, 80, true, "imgBC"); 

		dashboard = loadFrameStrip("klatki");

								// Four barrier sprites and four cone sprites are preallocated with
								// parallel position, hit and passed arrays, all indexed 0 to 3.
								barrierSprites = new Sprite[4];
								barrierXs = new int[4];
								barrierYs = new int[4];
								barrierPassed = new boolean[4];
								barrierHit = new boolean[4];
								for (int i = 0; i < 4; i++) {
									barrierSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
								}
								coneSprites = new Sprite[4];
								coneXs = new int[4];
								coneYs = new int[4];
								coneHit = new boolean[4];
								conePassed = new boolean[4];
								for (int i = 0; i < 4; i++) {
									coneSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
								}

		cardValues = new int[6]; 

		ready = true;

		frameCount = 96;
		gameMode = 46;

		inputMode = 1;
		autoPlay = false;


		aiEnabled = true;


		savedSlot = -1;
		carIndex = 1;
		opponentLane = 4; 

		// selectedIndex is read from setting slot 0 before loadResources, because it picks which
		// text file is loaded.
		selectedIndex = readSetting(0); 

		loadResources(true);

		unlockedFlag = true; 

		buttons = new MidiPlayer[5]; 


		helpState = -1;

		// Built at twice the logical size like all drawing here: the top half of baseY fades from
		// colorPanelTop to colorPanelMid, the lower half to colorPanelBottom, and a white
		// (0xFFFFFF) two-pixel line caps the top.
		backdropImage = createBuffer(screenWidth * 2, baseY * 2, "panel");

		Graphics graphics;

		(graphics = backdropImage.getGraphics()).setClip(0, 0, screenWidth * 2, baseY * 2);
		fillGradientBand(graphics, 0, baseY >> 1, colorPanelTop, colorPanelMid);
		fillGradientBand(graphics, baseY >> 1, baseY >> 1, colorPanelMid, colorPanelBottom);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth * 2, 2);

		enterScene(29); 
		return;

	}

	/**
	 * Writes fixed slots: 0 holds selectedIndex, 2-5 the counters, 6-11 highScores, 12
	 * messageIndex, 13-18 the first six chars of inputBuffer, 19-24 cardValues, 25 difficulty2,
	 * and 26-28 three booleans as 0 or 1. highScores, cardValues and inputBuffer need at least six
	 * entries, and saveSettings runs once after all writes.
	 */
	private void saveState() { 

		writeSetting(0, selectedIndex);

		writeSetting(2, holdCounter);


		writeSetting(3, attemptCount);
		writeSetting(4, activeCount);
		writeSetting(5, defaultSlot);

		for (int i = 0; i < 6; i++) {
			writeSetting(i + 6, highScores[i]);
		}


		writeSetting(12, messageIndex);


		for (int i = 0; i < 6; i++) {
			writeSetting(i + 13, inputBuffer.charAt(i));
		}

		for (int i = 0; i < 6; i++) {
			writeSetting(i + 19, cardValues[i]);
		}



		writeSetting(25, difficulty2);
		if (!autoPlay) {
			writeSetting(26, 0);
		} else {
			writeSetting(26, 1);
		}
		if (!aiEnabled) {
			writeSetting(27, 0);
		} else {
			writeSetting(27, 1);
		}
		if (!musicOn) {
			writeSetting(28, 0);
		} else {
			writeSetting(28, 1);
		}

		saveSettings();
		return;

	}


	/**
	 * With loadFonts true it builds both fonts' width and offset tables, the 24 labels and the
	 * message tables. With false it only reloads the message texts, so a call with true must come
	 * first, since labels2 and messageFlags are allocated there.
	 */
	private void loadResources(boolean loadFonts) {


		if (loadFonts) {
			smallFontImage = loadImage("fontS");
			fontImage = loadImage("font");

			DataReader fontReader = loadData("font");
			charWidths = new byte[256];
			charOffsets = new short[256];

			for (int i = 0; i < 256; i++) {
				charWidths[i] = 0;
			}

			// Each glyph record adds one boxHeight to offset, so the nth glyph listed sits n rows
			// down the font strip; on screens 240 or more high each width gets one extra pixel.
			int code = 0; 
			int offset = 0;
			byte value;

			// pairs of (character code, glyph width) until a -1 marker
			while (code != -1 && (value = fontReader.readByte()) != -1) { 
				code = value & 0xff; 
				charWidths[code] = fontReader.readByte(); 
				if (screenHeight >= 240)
					++charWidths[code]; 
				charOffsets[code] = (short) offset; 
				offset += boxHeight;
			}

			DataReader sizeReader = loadData("fontS");
			smallCharWidths = new byte[256];
			smallCharOffsets = new short[256];

			for (int i = 0; i < 256; i++) {
				smallCharWidths[i] = 0;
			}

			int code2 = 0; 
			int offset2 = 0;
			byte value2;

			// Same record layout for the small font, stepping by bottomMargin per glyph.
			while (code2 != -1 && (value2 = sizeReader.readByte()) != -1) { 
				code2 = value2 & 0xff; 
				smallCharWidths[code2] = sizeReader.readByte(); 
				if (screenHeight >= 240)
					++smallCharWidths[code2]; 
				smallCharOffsets[code2] = (short) offset2; 
				offset2 += bottomMargin;
			}

			// The space character gets fixed widths after loading, overriding any value from the
			// font data.
			charWidths[32] = 5; 
			charOffsets[32] = 8000;
			smallCharWidths[32] = 3; 
			smallCharOffsets[32] = 8000;

			labels2 = new String[256]; 
			messageFlags = new int[256]; 

			// The lang resource supplies exactly 24 strings; if it is missing, labels stays all
			// null.
			labels = new String[24]; 
			DataReader langReader;

			if ((langReader = loadData("lang")) != null) { 
				for (int langIndex = 0; langIndex < 24; langIndex++) {
					labels[langIndex] = langReader.readString(); 
				}
			}
		}


		textResource = null; 

		// Without text2, text0 is always used; with it, indices 1 and 2 map to text2 and text1,
		// and any other index loads the file named "text" plus that index.
		if (!hasExtraOption) {

			textResource = loadData("text0");
		} else if (selectedIndex == 1) {

			textResource = loadData("text2");
		} else if (selectedIndex == 2) {

			textResource = loadData("text1");
		} else {
			textResource = loadData(new StringBuffer().append("text").append(selectedIndex).toString()); 
		}
		// Format: a count byte, then for each entry a low flag byte, a message id, a high flag
		// byte and a string. Example: low byte 0x11 and high byte 2 give flags 0x211, meaning
		// alignment 1, font code 16 and spacing 2. A later entry with the same id replaces the
		// earlier one.
		int count = textResource.readByte() & 0xff; 

		for (int entry = 0; entry < count; entry++) { 
			int slot = textResource.readByte() & 0xff; 
			int id = textResource.readByte() & 0xff; 
			messageFlags[id] = (textResource.readByte() & 0xff) << 8 | slot; 

			labels2[id] = textResource.readString();

			if (id == 203) { 

				// replace the "<V>" tag with the version text
				String text = labels2[id];
				String result = "";

				// Rebuilds the text character by character; a '<' not followed by "V>" is copied
				// unchanged, and charIndex += 2 skips the rest of a matched tag.
				for (int charIndex = 0; charIndex < text.length(); charIndex++) {
					char ch;

					if ((ch = text.charAt(charIndex)) == '<') { 

						if (text.charAt(charIndex + 1) == 'V' && text.charAt(charIndex + 2) == '>') { 

							result = new StringBuffer().append(result).append(versionText).toString();
							charIndex += 2; 
						} else
							result = new StringBuffer().append(result).append(ch).toString(); 
					} else
						result = new StringBuffer().append(result).append(ch).toString(); 
				}

				labels2[id] = result;
			}


		}



	}


	/**
	 * Draws a raw string left-aligned, bypassing the message tables; fontCode follows the same
	 * rules as in drawGlyphs.
	 */
	private void drawText(Graphics graphics, String text, int x, int y, int spacing, int fontCode) {

		drawGlyphs(graphics, text, spacing, x, y, fontCode, 0, 0, 0); 
		return;

	}


	/**
	 * Width in logical units of message id: the glyph widths plus spacing between each pair, with
	 * font codes above 4 using the small widths as in drawMessageBox. Example: widths 4, 5 and 3
	 * with spacing 1 give 12 + 2 = 14.
	 */
	private int textWidth(int id) {
		int flags;

		int style = (flags = messageFlags[id]) & 0xfc; 
		int spacing = flags >> 8; 


		String text;
		int length = (text = labels2[id]).length();


		byte[] charWidths = this.charWidths; 
		if (style > 4)
			charWidths = smallCharWidths;


		int width = spacing * (length - 1);


		for (int index = 0; index < length; index++) { 
			width += charWidths[text.charAt(index) & 0xff]; 
		}

		return width;

	}


	/**
	 * Draws message id on one line when pageLines is -1, or word-wrapped and paged pageLines lines
	 * at a time. It returns true while text remains past the shown page and false once the text
	 * ends. It also reads and clears key flags, so it doubles as the input handling for paged
	 * messages.
	 */
	private boolean drawMessageBox(Graphics graphics, int id, int x, int y, int width, int pageLines, int fontCode) { 

		// id 77 draws the pair of page arrows instead of a text
		if (id == 77) { 


			// The arrows ignore the caller's clip. Each is drawn in black, then in white one unit
			// up and left, leaving a black edge below and right. The first is made of bars 1, 3, 5
			// and 7 units tall and points left; the second, 11 units further right, mirrors it.
			graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);

			y += 6; 
			x++; 


			graphics.setColor(0);


			graphics.fillRect(x * 2, y * 2, 4, 2);
			graphics.fillRect((x + 2) * 2, (y - 1) * 2, 4, 6);
			graphics.fillRect((x + 4) * 2, (y - 2) * 2, 4, 10);
			graphics.fillRect((x + 6) * 2, (y - 3) * 2, 4, 14);

			x--;
			y--;
			graphics.setColor(16777215);


			graphics.fillRect(x * 2, y * 2, 4, 2);
			graphics.fillRect((x + 2) * 2, (y - 1) * 2, 4, 6);
			graphics.fillRect((x + 4) * 2, (y - 2) * 2, 4, 10);
			graphics.fillRect((x + 6) * 2, (y - 3) * 2, 4, 14);

			x += 11;
			y++;
			graphics.setColor(0);


			graphics.fillRect((x + 2) * 2, (y - 3) * 2, 4, 14);
			graphics.fillRect((x + 4) * 2, (y - 2) * 2, 4, 10);
			graphics.fillRect((x + 6) * 2, (y - 1) * 2, 4, 6);
			graphics.fillRect((x + 8) * 2, y * 2, 4, 2);

			x--;
			y--;
			graphics.setColor(16777215);


			graphics.fillRect((x + 2) * 2, (y - 3) * 2, 4, 14);
			graphics.fillRect((x + 4) * 2, (y - 2) * 2, 4, 10);
			graphics.fillRect((x + 6) * 2, (y - 1) * 2, 4, 6);
			graphics.fillRect((x + 8) * 2, y * 2, 4, 2);

			return false; 
		}

		int mode; 
		int flags = messageFlags[id]; 
		mode = flags & 3; 


		// A fontCode of -1 means use the font code stored in the message flags.
		if (fontCode == -1) 
			fontCode = flags & 0xfc;


		int spacing = flags >> 8; 


		String text = labels2[id];

		int boxHeight = this.boxHeight;
		byte[] charWidths = this.charWidths;
		if (fontCode > 4) {
			boxHeight = bottomMargin;
			charWidths = smallCharWidths;
		}

		int length = text.length();

		// Single-line mode: any alignment other than 0 needs the total width, computed here the
		// same way as in textWidth.
		if (pageLines == -1) { 
			if (mode == 0) { 
				drawGlyphs(graphics, text, spacing, x, y, fontCode, 0, 0, 0);
			} else { 
				int totalWidth = spacing * (length - 1); 
				for (int charIndex = 0; charIndex < length; charIndex++) { 

					totalWidth += charWidths[text.charAt(charIndex) & 0xff]; 
				}

				drawGlyphs(graphics, text, spacing, -x, y, fontCode, mode, width, 
						totalWidth);
			}
		} else { 
			int skipCount = 0; 
			int labelX = 0; 
			int lastY = 0; 


			// A non-negative menuIndex turns on paging: up steps one page back, never below 0, and
			// the first skipCount lines are measured but not drawn, so the page starts at line
			// menuIndex * pageLines.
			if (menuIndex >= 0) { 
				if (upPressed) { 
					upPressed = false;
					if ((--menuIndex) < 0) {
						menuIndex = 0;
					}
				}

				// Example: pageLines 4 with boxHeight 9 gives 4 * 11 + 38 = 82 units of panel,
				// starting 25 units above y.
				int panelH = pageLines * (boxHeight + 2) + 38; 
				skipCount = menuIndex * pageLines; 

				int iconX = x + (width - 28 >> 1); 


				// Outside state 22, a framed gradient panel is drawn with a 26-unit avatar card
				// centred above it, the avatar set to frame 6 and advanced once; in state 22 only
				// the text and the arrow pair are drawn.
				if (state != 22) { 

					graphics.setClip((x - 5) * 2, 0, (width + 10) * 2, screenHeight * 2); 
					graphics.setColor(borderColor); 

					fillGradientBand(graphics, y - 25, panelH, colorFrame, colorFrameEdge);

					graphics.setColor(16777215); 
					graphics.drawRect((x - 5) * 2, (y - 25) * 2, (width + 9) * 2, panelH * 2);
					graphics.drawRect((x - 5) * 2 + 1, (y - 25) * 2 + 1, (width + 9) * 2, panelH * 2);
					graphics.drawRect((x - 4) * 2, (y - 24) * 2, (width + 7) * 2, (panelH - 2) * 2);
					graphics.drawRect((x - 4) * 2 + 1, (y - 24) * 2 + 1, (width + 7) * 2, (panelH - 2) * 2);

					avatarSprite.frameIndex = 6; 
					avatarSprite.advanceFrame(); 


					graphics.setClip(iconX * 2, (y - 39) * 2, 52, 52);
					fillGradientBand(graphics, y - 39, 26, cardColorA, cardColorB);
					graphics.setColor(16777215); 
					graphics.drawRect(iconX * 2, (y - 39) * 2, 50, 50); 
					graphics.drawRect(iconX * 2 + 1, (y - 39) * 2 + 1, 50, 50); 

					avatarSprite.renderFrame(graphics, iconX + 1, y - 38);
				}

				labelX = x + (width - 12 >> 1); 

				// '{' marks that earlier pages exist; '}' is drawn later once more pages follow.
				if (menuIndex > 0) {
					drawText(graphics, "{", labelX, y - 10, 2, 0); 
				}
				lastY = panelH + y; 
				x++; 
			}

			int mode2 = mode; 
			int lineWidth = 0; 
			int lineStart = 0; 
			int nextStart = 0; 
			int spare = 0; 
			int breakPos = -1; 
			int breakWidth = 0; 
			int lineIndex = 0; 
			int lineEnded = 0; 
			String line = ""; 

			// word wrap: breaks at the last space that fits or at a "\N" sequence
			for (int pos = 0; pos < length; pos++) { 
				// lineWidth holds the glyph widths plus the spacing after each glyph. A space
				// records breakPos and breakWidth, the width before it. On overflow, line is cut
				// back to the text before breakPos and pos is rewound to breakPos, so the next
				// line restarts just after that space.
				char ch = text.charAt(pos); 
				byte glyphW = charWidths[ch & 0xff]; 

				// Example: "ab cd" with width 10, glyphs 4 wide, space 5 wide and spacing 1. At
				// 'd' the width 21 + 4 exceeds 10, so "ab" is drawn with lineWidth 10 and the loop
				// resumes at 'c', which ends as "cd" with width 9.
				if (ch == ' ') { 
					if (breakPos != -1) { 
						if (lineWidth > width) { 
							lineEnded = 1; 
							int prevEnd = breakPos - 1; 
							nextStart = breakPos + 1; 
							pos = breakPos; 
							lineWidth = breakWidth; 
							breakPos = -1; 
							line = line.substring(0, prevEnd - lineStart + 1); 
						} else { 
							breakPos = pos; 
							breakWidth = lineWidth; 
						}
					} else { 
						breakPos = pos; 
						breakWidth = lineWidth; 
					}
				} else if (pos == length - 1) { 
					if (breakPos != -1 && lineWidth + glyphW > width) { 
						lineEnded = 1; 
						int prevEnd = breakPos - 1; 
						nextStart = breakPos + 1; 
						pos = breakPos; 
						lineWidth = breakWidth; 
						breakPos = -1; 
						line = line.substring(0, prevEnd - lineStart + 1); 
					}
				} else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') { 
					if (lineWidth > width && breakPos != -1) { 
						lineEnded = 1; 
						int prevEnd = breakPos - 1; 
						nextStart = breakPos + 1; 
						pos = breakPos; 
						lineWidth = breakWidth; 
						breakPos = -1; 

						line = line.substring(0, prevEnd - lineStart + 1); 
					} else { 
						lineEnded = 1; 
						nextStart = pos + 2; 
						pos++; 
						breakPos = -1; 
						// Justified mode 3 is turned off for a line ending in a forced break and
						// for the last line, so those lines are not stretched.
						if (mode2 == 3) {
							mode2 = 0; 
						}
					}
				}
				int nextWidth; 
				// A finished line is drawn only once lineIndex reaches skipCount; lines that
				// belong to earlier pages are only counted.
				if (lineEnded != 0 || pos == length - 1) {
					if (lineEnded == 0) { 
						line = new StringBuffer().append(line).append(ch).toString(); 
						lineWidth += glyphW; 
						if (mode2 == 3) 
							mode2 = 0; 
					}

					if (lineIndex >= skipCount) { 
						drawGlyphs(graphics, line, spacing, x, y, fontCode, mode2, width, 
								lineWidth);
						y += boxHeight + 2;
					}

					// Page full with text remaining: select, confirm or touch moves menuIndex to
					// the next page (even from -1, which turns paging on), and the method returns
					// true without drawing the rest.
					if (++lineIndex >= skipCount + pageLines && pos + 1 < length) { 

						if (menuIndex >= 0) { 
							drawText(graphics, "}", labelX, lastY - 37, 2, 0);


							if (state == 22) {
								int msgY = screenHeight - 13;
								int msgX = 5;
								if (baseY > 20) {
									msgY -= 5;
									msgX = 9;
								}
								drawMessageBox(graphics, 77, msgX, msgY, screenWidth, -1, -1);
							}
						}

						if (selectPressed || confirmPressed || touchPressed) 
						{ 
							if (inputMode == 2)
								cancelButton.play(); 
							clearKeys(); 
							menuIndex++; 
						}
						return true;
					}

					// Resets for the next line; the shared update below then starts lineWidth at
					// spacing.
					mode2 = mode; 
					nextWidth = 0; 
					lineEnded = 0; 
					lineStart = nextStart; 
					line = ""; 
				} else {
					line = new StringBuffer().append(line).append(ch).toString(); 
					nextWidth = lineWidth + glyphW;
				}



				lineWidth = nextWidth + spacing; 

			}


			// Reached only when the text ended on this page: outside state 22, message 20 is
			// centred below the panel, and in state 22 the arrows are drawn once past the first
			// page.
			if (menuIndex >= 0) { 
				if (state != 22) {
					drawText(graphics, labels2[20], screenWidth - textWidth(20) >> 1, lastY - 37, 1, 16);
				} else if (menuIndex >= 1) { 
					int msgY = screenHeight - 13;
					int msgX = 5;
					if (baseY > 20) {
						msgY -= 5;
						msgX = 9;
					}
					drawMessageBox(graphics, 77, msgX, msgY, screenWidth, -1, -1);
				}
			}
		}


		return false;

	}



	/**
	 * The font image is a vertical strip of glyph rows. For each character the whole image is
	 * drawn shifted up by that glyph's offset, while a clip boxHeight tall at y lets only that row
	 * show. Logical coordinates are doubled for the screen.
	 */
	private void drawGlyphs(Graphics graphics, String text, int spacing, int x, int y, int fontCode, int align, int width, int textWidth) {
		int boxHeight = this.boxHeight;
		byte[] charWidths = this.charWidths;
		short[] charOffsets = this.charOffsets;

		int drawY = y;

		Image fontImage = this.fontImage;
		// Font codes above 4 use the small strip and move it up by 77 rows, and by another 77 when
		// bit 2 of fontCode - 8 is clear, so different codes show different bands of one image;
		// large-font code 0 moves it up 76 rows.
		if (fontCode > 4) { 
			fontImage = smallFontImage;
			drawY -= 77 * bottomMargin;

			if ((fontCode - 8 & 4) == 0) 
				drawY -= 77 * bottomMargin;
			boxHeight = bottomMargin;
			charWidths = smallCharWidths;
			charOffsets = smallCharOffsets;
		} else {
			// On layouts where baseY is above 20, large text is raised by one unit.
			if (baseY > 20) {
				y--;
				drawY--;
			}
			if (fontCode == 0) 
				drawY -= 76 * this.boxHeight;
		}

		int length = text.length();
		// spacing and positions are kept in 20.12 fixed point
		int spacingFixed = spacing << 12;


		switch (align) {
		case 0:
		default:
			break;
		case 1:
			x += width - textWidth >> 1; 
			break;
		case 2:
			x += width - textWidth; 
			break;
		case 3:
			// Mode 3 spreads the free width evenly as extra spacing per character, never going
			// below zero. Example: width 100, textWidth 80 and length 10 give (20 << 12) / 10 =
			// 8192, two extra units per glyph.
			if (length > 0 && (spacingFixed += (width - textWidth << 12) / length) < 0) { 
				spacingFixed = 0; 
			}
			break;
		}


		int xFixed = x << 12;


		// Codes 16 and up first draw a shadow pass one unit right (4096 in fixed point) and one
		// unit down, under its own clip; the main pass then draws over it.
		if (fontCode >= 16) {

			int shadowY = y + 1;
			int shadowX = xFixed + 4096;



			graphics.setClip(0, shadowY * 2, screenWidth * 2, boxHeight * 2);

			for (int index = 0; index < length; index++) { 

				int charCode = text.charAt(index) & 0xff; 

				graphics.drawImage(fontImage, (shadowX >> 12) * 2, (shadowY - charOffsets[charCode]) * 2, 0); 
				shadowX += (charWidths[charCode] << 12) + spacingFixed; 
			}
		}


		graphics.setClip(0, y * 2, screenWidth * 2, boxHeight * 2);

		for (int index = 0; index < length; index++) { 

			int charCode = text.charAt(index) & 0xff; 

			graphics.drawImage(fontImage, (xFixed >> 12) * 2, (drawY - charOffsets[charCode]) * 2, 0); 

			xFixed += (charWidths[charCode] << 12) + spacingFixed; 
		}



	}

	/**
	 * Same sum as textWidth, but for any string: (length - 1) * spacing plus each glyph's width
	 * from the large or small table. Example: three glyphs 4 wide with spacing 2 give 4 + 12 = 16.
	 */
	private int measureText(String text, int spacing, boolean useLarge) {


		int length;
		int width = ((length = text.length()) - 1) * spacing;

		if (useLarge) {
			for (int index = 0; index < length; index++) {
				width += charWidths[text.charAt(index) & 0xff];
			}
		} else {
			for (int index = 0; index < length; index++) {
				width += smallCharWidths[text.charAt(index) & 0xff];
			}
		}

		return width;

	}

}
