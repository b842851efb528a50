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

	/**
	 * Added to the y position passed when a fresh opponent is initialised between rounds of mode
	 * 47.
	 */
	private int bottomBarHeight;

	public PixelSurface renderSurface;

	public PixelSurface fighterFrames; 

    /**
     * Holds the soundMode value saved when entering state 23, which then clears soundMode to 0.
     */
	private int savedSoundMode;
	/**
	 * Set on a first run and cleared once saved settings load or scene 10 is left; while true,
	 * scene 11 plays no sounds.
	 */
	private boolean firstRun;
	/**
	 * Persisted in setting 28. While true, the next match start from the menu or the select screen
	 * is sent once through scene 25; the flag is then cleared and saved.
	 */
	private boolean tutorialPending;
	/**
	 * Index into a six-entry grid of three per row used by scene 11, and written to setting 0 on
	 * confirm.
	 */
	private int languageIndex;

	/**
	 * Value of languageIndex to restore when scene 11 is cancelled. When it is -1, scene 11 has no
	 * back path and confirms into scene 12 instead of 16.
	 */
	private int savedLanguageIndex;


	private Image shadowImage;
    /**
     * Read in groups of four per language, starting at languageIndex * 4: the language name, the
     * screen title, the left soft-key label and the right soft-key label.
     */
	private String[] languageTexts;
	/**
	 * Message texts indexed by message id (0 to 255), filled by loadResources; ids absent from the
	 * text file stay null.
	 */
	private String[] messageTexts;
	private DataReader textResource;
	/**
	 * Packed layout per message id: bits 0-1 hold the alignment mode, bits 2-7 the font code, and
	 * bits 8 and up the letter spacing, as unpacked by drawMessageBox and textWidth.
	 */
	private int[] messageFlags;

	/**
	 * Counts every call, including while the overlay is open.
	 */
	private int totalTicks; 

	private int pulse; 

    /**
     * Direction of the stage-4 pulse sweep: true counts up, false counts down; loadArena
     * restarts it at true with the counter at 0.
     */
	private boolean pulseRising;
	private int fontHeight;
	private Image fontImage;
	private byte[] charWidths;
	/**
	 * Vertical offset of each glyph in the font strip image, growing by one fontHeight per glyph in
	 * file order; drawGlyphs shifts the image up by this amount.
	 */
	private short[] charOffsets; 
	private int smallFontHeight;
	private Image smallFontImage;
	private byte[] smallCharWidths;
	private short[] smallCharOffsets;
	/**
	 * Counts only while popupOpen is false. Scenes zero it to time their own steps, such as 28
	 * frames for scene 4 or 112 frames for scene 6.
	 */
	private int frameCounter;
    /**
     * Set to half the screen width by states 16, 19 and 13, and to 0 by states 23 and 14.
     */
	private int inputDelayUntil;
	
	/**
	 * 0, 1 or 2. Scene 16 cycles it 0→1→2→0, it is stored in setting 26, and only value 2 plays
	 * the click and confirm sounds.
	 */
	public int soundMode;
	private boolean soundEffectsChosen;
	private boolean randomMovesEnabled;
	private Sprite nearLayerSprite;
	private Sprite farLayerSprite;
	private Sprite midLayerSprite;
	private Sprite midOverlaySprite;
	private Sprite frontLayerSprite;
	private Sprite featureSprite;
	private Sprite nearOverlaySprite; 
	private Sprite avatarSprite; 

    /**
     * Set as the overlay renderer of avatarSprite before each of the two portraits is drawn.
     */
	private PixelSurface facesFrames;
	private PixelSurface hurtFacesFrames; 
	private PixelSurface lockedFacesFrames;

	private Image logoImage; 
	private Image manImage;
	private Image floorImage;
	private Image stageImageB; 

    /**
     * Read from nearLayerSprite.animWidth, and acts as the full world width: the camera limit used in
     * resetState, updateArena and resolveCollision is nearLayerWidth - screenWidth pixels.
     */
	private int nearLayerWidth;
	private int floorWidth;
	private int farLayerWidth;
	private int midLayerWidth;
	private int nearLayerHeight;
    /**
     * Half of the floor image height once loadArena finishes; resetState turns it into cameraY by
     * shifting it left 8 bits.
     */
	private int floorHeight;
	private int farLayerHeight;
	private int midLayerHeight; 
    /**
     * drawScreen lowers this by one each time the fight scene is drawn and uses the remaining
     * value directly as a vertical offset, so a shake fades out linearly over as many frames as it
     * started with.
     */
	public int shakeTimer;
	/**
	 * Receives the player's move decisions in scenes 7 and 10. opponentFighter only ever gets neutral
	 * arguments in this method, and each fighter points to the other through opponent.
	 */
	public Fighter playerFighter;
	public Fighter opponentFighter; 

	/**
	 * When false, the settlement after a round ends in scene 7 skips the time and health tallies and
	 * goes straight to the next round or the end.
	 */
	private boolean playerWonRound; 
    /**
     * Camera offset with 8 fractional bits, so 256 is one pixel; every write in resolveCollision
     * clamps it to 0 at the low end and to the maxScroll limit at the high end.
     */
	private int cameraX;
	private int cameraY; 
    /**
     * Set to 512, which is 2 pixels in cameraX units. resolveCollision scrolls by 3/4 of it (384)
     * or 5/4 of it (640), and shifts fighters by scrollStep >> 7, >> 8 or >> 9, which is 4, 2 or 1
     * pixels.
     */
	private int scrollStep;
    /**
     * Chooses the branch for progress, opponent strength and arena choice; the shown code tests the
     * values 16, 45, 46 and 47, and the preloader sets it to 47 and then 0.
     */
	private int gameMode;
	private boolean star1Active;
	private boolean star2Active;
	private boolean star3Active;
	private boolean star4Active; 
	/**
	 * While positive, scene 7 skips the whole simulation step and only counts this down. Each tick
	 * of slowMotionSteps sets it to 4, so the simulation then steps once every five ticks.
	 */
	public int freezeTimer;
	/**
	 * star2Delay to star4Delay drop by one every scene 7 tick, floored at zero. A star flag can
	 * only clear after its count has reached zero and its sprite has finished animating.
	 */
	public int star2Delay;
	public int star3Delay;
	public int star4Delay; 
	private Sprite star1Sprite;
	private Sprite star2Sprite;
	private Sprite star3Sprite;
	private Sprite star4Sprite; 
	private boolean effect7Active;
	private boolean effect8Active;
	private boolean effect9Active; 
	private boolean effect4Active;
	private boolean effect5Active;
	private boolean effect6Active;
	private boolean effect1Active;
	private boolean effect2Active;
	private boolean effect3Active; 
	/**
	 * This and the other step counters up to effect6Delay, plus effect10Delay, effect11Delay and
	 * effect12Delay, each delay one effect sprite. While the counter is positive it drops by one per
	 * simulation step; only at zero does the paired sprite animate, and its flag clears when
	 * advanceFrame returns false.
	 */
	private int effect7Delay; 
	private int effect8Delay; 
	private int effect9Delay; 
	private int effect1Delay;
	private int effect2Delay;
	private int effect3Delay;
	private int effect4Delay;
	private int effect5Delay;
	private int effect6Delay;
	private Sprite effect1Sprite;
	private Sprite effect2Sprite;
	private Sprite effect3Sprite;
	private Sprite effect4Sprite; 
	private Sprite effect5Sprite;
	private Sprite effect6Sprite;
	private Sprite effect7Sprite;
	private Sprite effect8Sprite;
	private Sprite effect9Sprite;
	private Image bubbleImage;
	private Image bubbleAltImage;
	private boolean effect10Active;
	private boolean effect11Active;
	private boolean effect12Active; 
	private int effect10Delay;
	private int effect11Delay;
	private int effect12Delay; 
	private Sprite effect10Sprite;
	private Sprite effect11Sprite;
	private Sprite effect12Sprite; 
	public Sprite dizzyStarsSprite;
	private DataReader roundCaption; 
	private DataReader fightCaption;
	private DataReader superbCaption; 
	private DataReader winCaption;
	private DataReader loseCaption;
	private DataReader perfectCaption;
	private DataReader timeOverCaption; 
	/**
	 * timeOverTicks counts settlement ticks after timeOverShown was raised when the countdown ran
	 * out.
	 */
	private int timeOverTicks; 
	private boolean timeOverShown; 
	private Image energyImage;
	private Image barImage;
	/**
	 * Remaining time units. The intro scenes refill it up to roundTime, a round takes one unit
	 * every 23 ticks, and the settlement converts what is left into score.
	 */
	private int countdown;
	private int timeUnitTicks;
	/**
	 * talliedTime and talliedHealth accumulate the units moved out of countdown and health during the
	 * settlement tallies.
	 */
	private int talliedTime;
	private int talliedHealth;
    /**
     * Sum of stageScores over the first unlockedStages levels, rebuilt on entering states 17 and 20.
     */
	private int totalScore; 
	/**
	 * Counts settlement ticks after the round ends once slowMotionSteps has run out; the settlement acts only
	 * when it exceeds 2.
	 */
	private int tallyTimer;
	/**
	 * Rounds played. In mode 47 it picks the special opponents and the opponent level, and a value
	 * of 1 when play ends sends the player back to the menu instead of scene 28.
	 */
	private int roundNumber;
	public int firstHitPopupTimer; 
	private int popupX; 
	private int popupY;
	private int superPopupTimer;
	private int bonusPopupTimer;
	private int bonusPopupTextId;
	private String bonusPopupPoints;
	public boolean dizzyShown;
	private boolean superbBannerShown;
	private int superbBannerTimer;
    /**
     * Four walk-effect slots, spawned only beside a fighter whose characterType is 6. The X and Y
     * arrays hold screen positions, and a true forward or back flag means that slot's animation is
     * playing.
     */
	private Sprite[] walkEffectSprites;
	private int[] walkEffectXs;
	private int[] walkEffectYs;
	private boolean[] walkForwardEffectActive;
	private boolean[] walkBackEffectActive;
    /**
     * Four special-effect slots. The behind and ahead flags of slot i both write into the same sprite and the
     * same specialEffectXs/specialEffectYs entry, so a later spawn under either flag repositions and re-skins that
     * one sprite.
     */
	private Sprite[] specialEffectSprites;
	private int[] specialEffectXs;
	private int[] specialEffectYs;
	private boolean[] specialEffectAheadActive;
	private boolean[] specialEffectBehindActive; 
    /**
     * Colour of the curtain bar that grows from the middle of the screen in states 4 and 8.
     */
	private int levelBackgroundColor;
	/**
	 * Counted down once per simulation step while positive, and each step that does so holds the
	 * simulation for four more ticks.
	 */
	public int slowMotionSteps; 
	/**
	 * Set by any key during the settlement tally; it makes the tallies move 32 time units or 128
	 * health points per tick instead of 1 or 4.
	 */
	private boolean fastTally;
	/**
	 * Counts ticks after the health tally has finished; a key press or 36 ticks moves play on.
	 */
	private int tallyWaitTicks;
	public boolean roundOver;
	/**
	 * Ticks since the round ended. A fire press between ticks 43 and 83 jumps it to 84 and skips the
	 * remaining delay.
	 */
	public int roundOverTicks;
    /**
     * Only the low four bits are read here, as the blink phase while the popup is open or
     * fading.
     */
	private int popupTicks;
	/**
	 * True while the pause overlay is open; frameCounter stands still meanwhile. quitPrompt selects
	 * which of the two overlay states is shown, and popupTicks counts ticks since the overlay
	 * opened or changed state.
	 */
	private boolean popupOpen;
	private boolean quitPrompt;
 // Particle positions and velocities, in 8.8 fixed point.
	private int[] particleX;
	private int[] particleY;
	private int[] particleVX;
	private int[] particleVY;
	private int[] particleTimer;
	/**
	 * While positive, scene 7 ignores input and runs no simulation.
	 */
	public int screenFlashFrames;
    /**
     * Phase value that drawTrainingHud and drawFooter compare with 9, 10 and 11 to decide which HUD
     * parts stop blinking.
     */
	private byte tutorialStep; 
	private short tutorialStepCount; 
	private int[] tutorialTextIds; 

	/**
	 * For each stage, how many entries of tutorialMoves are valid; entry i lists playerFighter.state
	 * values that complete that stage.
	 */
	private byte[] tutorialMoveCounts; 

	private byte[][] tutorialMoves; 

	/**
	 * While true, tutorialStepTimer runs toward the 60-tick limit that ends the current stage.
	 */
	private boolean tutorialStepPassed; 

	private int tutorialStepTimer;
    /**
     * Has two uses: the preload step index in loadNextStep (0 to 23), and a menu position that
     * several states reset to 0 or, in state 18, to scoreTable.
     */
	private int cursor; 

    /**
     * In state 22, zero shows the three-item menu and any other value shows a text page. In the
     * character grid it is the sprite frame drawn in slot 7 while that slot is selected.
     */
	private int subCursor;

	/**
	 * The player's chosen slot. The bump logic around each random pick keeps opponentCharacter from
	 * equalling it.
	 */
	private int playerCharacter;
	private int opponentCharacter;
    /**
     * Values 1 to 4 switch on different sprites in drawArenaBack and drawArenaFront; 1 also skips
     * drawSkyStripes, and any other value draws only the common layers.
     */
	private int arenaNumber;


	/**
	 * Setting 2. Zero means scene 24 starts fresh progress instead of opening scene 19.
	 */
	private int ladderInProgress;
    /**
     * Used in the opponent formula for gameMode 46 and compared with 4 to pick menuPopup -1, 0 or 1.
     */
	private int unlockedCharacters;
    /**
     * Number of unlocked levels; state 20 raises it by one when the level just played is the
     * newest, and caps it at 6.
     */
	private int unlockedStages;
	private int ladderCharacter;
    /**
     * One-based level number when a level is in play (stageScores is indexed with ladderStage -
     * 1); state 13 sets it to -1.
     */
	private int ladderStage;
    /**
     * Best score per level, indexed from 0; only the first unlockedStages entries are added into
     * totalScore.
     */
	private int[] stageScores;


    /**
     * Progress flag set in states 17 and 20: -1 and 0 depend on unlockedCharacters, 2 is set by state
     * 21, 3 marks a passed score threshold, and 4 marks that all six levels are unlocked.
     */
	private int menuPopup;

	private Image footerImage; 

	private boolean survivalHintPending;


	/**
	 * Filled in scene 29: index 0 and indexes 1 to 4 each get one loadMusic result.
	 */
	private MidiPlayer[] musicTracks;
    /**
     * Index into musicTracks of the clip started by playMusic, or -1 when stopMusic has
     * stopped it.
     */
	private int playingTrack;
	/**
	 * Scene number that scene 10 enters when it is left. It is set to 13, 15 or 17 just before
	 * scene 25 is entered directly.
	 */
	private int trainingReturnScene;
	/**
	 * Current page of a paged message box; a negative value means no paging panel, and
	 * drawMessageBox itself changes it on key presses.
	 */
	private int textPage;
    /**
     * Walks from 86 to 90 as the totalScore thresholds 1000, 10000, 20000 and 40000 are passed, one
     * per visit to state 20.
     */
	private int rankTextId;
	/**
	 * Result of addHighScore after name entry, or -1 when scene 18 is opened from the menu.
	 */
	private int newScoreRank;
	private int scoreTable;
    /**
     * Six characters are read, one per name slot. A space is drawn as an underscore bar, not as a
     * glyph.
     */
	private StringBuffer playerName;
	/**
	 * Six values stored in settings 19 to 24. Mode 46 fills them with the opponent order, and
	 * scene 17 reads one as the next opponent.
	 */
	private int[] ladderOpponents; 
	/**
	 * One of 30, 60 or 90, stored in setting 25. It caps countdown and sets how many points each
	 * leftover time unit is worth.
	 */
	private int roundTime;


	private int darkColor;
	private int skyColor;
	private int accentColor;


	private int splashColor;
	private int bandLeftColor;


	private int bandRightColor;
	private int colorPanelTop;
	private int colorPanelMid;
	private int colorPanelBottom;
	private int loadBarTopColor;
	private int loadBarBottomColor;
	private int textPanelTopColor;
	private int textPanelBottomColor;
	private int borderColor;

	private int cardColorA;
	private int cardColorB;
	private int cardHighlightA;
	private int cardHighlightB;
	private int vsBandRightColor;
	private int vsBandLeftColor; 
	private boolean hasExtraOption; 
	/**
	 * clickSound plays on cursor moves and menuSelectSound on confirm and back presses, in both cases
	 * only when soundMode is 2.
	 */
	private SoundEffect clickSound;
	private SoundEffect menuSelectSound;

	public SoundEffect hitSound;
	public SoundEffect fallSound;
	public SoundEffect missSound;
	public SoundEffect fightSound; 
	/**
	 * Cleared each time a round intro scene is entered.
	 */
	public boolean fightSoundPlayed;

	/**
	 * Must run before any drawing: it fills the palette, the layout sizes and the tables that
	 * loadResources and the draw methods depend on, and it calls enterScene only after all of them
	 * are set.
	 */
	public final void init() {

		// The colors resource is read as a fixed sequence of ints, so the order of the assignments
		// below must match the file exactly.
		DataReader reader = loadData("colors");

		darkColor = reader.readInt();
		skyColor = reader.readInt();
		accentColor = reader.readInt();
		colorPanelTop = reader.readInt();
		colorPanelMid = reader.readInt();
		colorPanelBottom = reader.readInt();
		loadBarTopColor = reader.readInt();
		loadBarBottomColor = reader.readInt();
		splashColor = reader.readInt();
		// Two values in the sequence are read and discarded; dropping these reads would shift
		// every later color by two places.
		reader.readInt();
		reader.readInt();
		bandLeftColor = reader.readInt();
		bandRightColor = reader.readInt();
		textPanelTopColor = reader.readInt();
		textPanelBottomColor = reader.readInt();
		borderColor = reader.readInt();
		cardColorA = reader.readInt();
		cardColorB = reader.readInt();
		cardHighlightA = reader.readInt();
		cardHighlightB = reader.readInt();
		vsBandRightColor = reader.readInt();
		vsBandLeftColor = reader.readInt();

		// Logical layout sizes for small screens: fontHeight is the large-font line height and
		// smallFontHeight the small-font line height, as loadResources and drawGlyphs use them.
		bottomBarHeight = 15;
		smallFontHeight = 8;
		fontHeight = 9;
		if (screenHeight >= 240) { 			
			bottomBarHeight = 23;
			smallFontHeight = 10;
			fontHeight = 11;
		}

		// The mere presence of the text2 resource sets hasExtraOption, which changes which text
		// file each languageIndex maps to in loadResources.
		if (loadData("text2") == null) {

			hasExtraOption = false;
		} else
			hasExtraOption = true;

		renderSurface = loadSurface(80, 80, true, "imgBC"); 

		fighterFrames = loadFrames("klatki");

								// Four walk-effect sprites and four special-effect sprites are preallocated with
								// parallel position and active-flag arrays, all indexed 0 to 3.
								walkEffectSprites = new Sprite[4];
								walkEffectXs = new int[4];
								walkEffectYs = new int[4];
								walkForwardEffectActive = new boolean[4];
								walkBackEffectActive = new boolean[4];
								for (int i = 0; i < 4; i++) {
									walkEffectSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
								}
								specialEffectSprites = new Sprite[4];
								specialEffectXs = new int[4];
								specialEffectYs = new int[4];
								specialEffectAheadActive = new boolean[4];
								specialEffectBehindActive = new boolean[4];
								for (int i = 0; i < 4; i++) {
									specialEffectSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
								}

		ladderOpponents = new int[6]; 

		ready = true;

		totalTicks = 96;
		gameMode = 46;

		soundMode = 1;
		soundEffectsChosen = false;


		randomMovesEnabled = true;


		savedLanguageIndex = -1;
		playerCharacter = 1;
		opponentCharacter = 4; 

		// languageIndex is read from setting slot 0 before loadResources, because it picks which
		// text file is loaded.
		languageIndex = readSetting(0); 

		loadResources(true);

		survivalHintPending = true; 

		musicTracks = new MidiPlayer[5]; 


		playingTrack = -1;

		// Built at twice the logical size like all drawing here: the top half of bottomBarHeight fades from
		// colorPanelTop to colorPanelMid, the lower half to colorPanelBottom, and a white
		// (0xFFFFFF) two-pixel line caps the top.
		footerImage = createBuffer(screenWidth * 2, bottomBarHeight * 2, "panel");


		Graphics graphics = footerImage.getGraphics();
		graphics.setClip(0, 0, screenWidth * 2, bottomBarHeight * 2);
		fillGradientBand(graphics, 0, bottomBarHeight >> 1, colorPanelTop, colorPanelMid);
		fillGradientBand(graphics, bottomBarHeight >> 1, bottomBarHeight >> 1, colorPanelMid, colorPanelBottom);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth * 2, 2);

		enterScene(29); 
		return;

	}

	/**
	 * Writes fixed slots: 0 holds languageIndex, 2-5 the counters, 6-11 stageScores, 12
	 * rankTextId, 13-18 the first six chars of playerName, 19-24 ladderOpponents, 25 roundTime,
	 * and 26-28 three booleans as 0 or 1. stageScores, ladderOpponents and playerName need at least six
	 * entries, and saveSettings runs once after all writes.
	 */
	private void saveState() { 

		writeSetting(0, languageIndex);

		writeSetting(2, ladderInProgress);


		writeSetting(3, unlockedCharacters);
		writeSetting(4, unlockedStages);
		writeSetting(5, ladderCharacter);

		for (int i = 0; i < 6; i++) {
			writeSetting(i + 6, stageScores[i]);
		}


		writeSetting(12, rankTextId);


		for (int i = 0; i < 6; i++) {
			writeSetting(i + 13, playerName.charAt(i));
		}

		for (int i = 0; i < 6; i++) {
			writeSetting(i + 19, ladderOpponents[i]);
		}



		writeSetting(25, roundTime);
		if (!soundEffectsChosen) {
			writeSetting(26, 0);
		} else {
			writeSetting(26, 1);
		}
		if (!randomMovesEnabled) {
			writeSetting(27, 0);
		} else {
			writeSetting(27, 1);
		}
		if (!tutorialPending) {
			writeSetting(28, 0);
		} else {
			writeSetting(28, 1);
		}

		saveSettings();
		return;

	}


	/**
	 * With loadFonts true it builds both fonts' width and offset tables, the 24 languageTexts and the
	 * message tables. With false it only reloads the message texts, so a call with true must come
	 * first, since messageTexts and messageFlags are allocated there.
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

			// Each glyph record adds one fontHeight to offset, so the nth glyph listed sits n rows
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
				offset += fontHeight;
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

			// Same record layout for the small font, stepping by smallFontHeight per glyph.
			while (code2 != -1 && (value2 = sizeReader.readByte()) != -1) { 
				code2 = value2 & 0xff; 
				smallCharWidths[code2] = sizeReader.readByte(); 
				if (screenHeight >= 240)
					++smallCharWidths[code2]; 
				smallCharOffsets[code2] = (short) offset2; 
				offset2 += smallFontHeight;
			}

			// The space character gets fixed widths after loading, overriding any value from the
			// font data.
			charWidths[32] = 5; 
			charOffsets[32] = 8000;
			smallCharWidths[32] = 3; 
			smallCharOffsets[32] = 8000;

			messageTexts = new String[256]; 
			messageFlags = new int[256]; 

			// The lang resource supplies exactly 24 strings; if it is missing, languageTexts stays all
			// null.
			languageTexts = new String[24]; 

			DataReader langReader = loadData("lang");
			if (langReader != null) { 
				for (int langIndex = 0; langIndex < 24; langIndex++) {
					languageTexts[langIndex] = langReader.readString(); 
				}
			}
		}


		textResource = null; 

		// Without text2, text0 is always used; with it, indices 1 and 2 map to text2 and text1,
		// and any other index loads the file named "text" plus that index.
		if (!hasExtraOption) {

			textResource = loadData("text0");
		} else if (languageIndex == 1) {

			textResource = loadData("text2");
		} else if (languageIndex == 2) {

			textResource = loadData("text1");
		} else {
			textResource = loadData(new StringBuffer().append("text").append(languageIndex).toString()); 
		}
		// Format: a count byte, then for each entry a low flag byte, a message id, a high flag
		// byte and a string. Example: low byte 0x11 and high byte 2 give flags 0x211, meaning
		// alignment 1, font code 16 and spacing 2. A later entry with the same id replaces the
		// earlier one.
		int count = textResource.readByte() & 0xff; 

		for (int entry = 0; entry < count; entry++) { 
			int lowFlags = textResource.readByte() & 0xff; 
			int id = textResource.readByte() & 0xff; 
			messageFlags[id] = (textResource.readByte() & 0xff) << 8 | lowFlags; 

			messageTexts[id] = textResource.readString();

			if (id == 203) { 

				// replace the "<V>" tag with the version text
				String text = messageTexts[id];
				String result = "";

				// Rebuilds the text character by character; a '<' not followed by "V>" is copied
				// unchanged, and charIndex += 2 skips the rest of a matched tag.
				for (int charIndex = 0; charIndex < text.length(); charIndex++) {

					char ch = text.charAt(charIndex);
					if (ch == '<') { 

						if (text.charAt(charIndex + 1) == 'V' && text.charAt(charIndex + 2) == '>') { 

							result = new StringBuffer().append(result).append(versionText).toString();
							charIndex += 2; 
						} else
							result = new StringBuffer().append(result).append(ch).toString(); 
					} else
						result = new StringBuffer().append(result).append(ch).toString(); 
				}

				messageTexts[id] = result;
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

		int flags = messageFlags[id];
		int style = flags & 0xfc; 
		int spacing = flags >> 8; 


		String text = messageTexts[id];
		int length = text.length();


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

		int flags = messageFlags[id]; 
		int mode = flags & 3; 


		// A fontCode of -1 means use the font code stored in the message flags.
		if (fontCode == -1) 
			fontCode = flags & 0xfc;


		int spacing = flags >> 8; 


		String text = messageTexts[id];

		int boxHeight = this.fontHeight;
		byte[] charWidths = this.charWidths;
		if (fontCode > 4) {
			boxHeight = smallFontHeight;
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


			// A non-negative textPage turns on paging: up steps one page back, never below 0, and
			// the first skipCount lines are measured but not drawn, so the page starts at line
			// textPage * pageLines.
			if (textPage >= 0) { 
				if (upPressed) { 
					upPressed = false;
					textPage--;
					if (textPage < 0) {
						textPage = 0;
					}
				}

				// Example: pageLines 4 with fontHeight 9 gives 4 * 11 + 38 = 82 units of panel,
				// starting 25 units above y.
				int panelH = pageLines * (boxHeight + 2) + 38; 
				skipCount = textPage * pageLines; 

				int iconX = x + (width - 28 >> 1); 


				// Outside state 22, a framed gradient panel is drawn with a 26-unit avatar card
				// centred above it, the avatar set to frame 6 and advanced once; in state 22 only
				// the text and the arrow pair are drawn.
				if (state != 22) { 

					graphics.setClip((x - 5) * 2, 0, (width + 10) * 2, screenHeight * 2); 
					graphics.setColor(borderColor); 

					fillGradientBand(graphics, y - 25, panelH, textPanelTopColor, textPanelBottomColor);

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
				if (textPage > 0) {
					drawText(graphics, "{", labelX, y - 10, 2, 0); 
				}
				lastY = panelH + y; 
				x++; 
			}

			int mode2 = mode; 
			int lineWidth = 0; 
			int lineStart = 0; 
			int nextStart = 0; 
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

					// Page full with text remaining: select, confirm or touch moves textPage to
					// the next page (even from -1, which turns paging on), and the method returns
					// true without drawing the rest.
					if (++lineIndex >= skipCount + pageLines && pos + 1 < length) { 

						if (textPage >= 0) { 
							drawText(graphics, "}", labelX, lastY - 37, 2, 0);


							if (state == 22) {
								int msgY = screenHeight - 13;
								int msgX = 5;
								if (bottomBarHeight > 20) {
									msgY -= 5;
									msgX = 9;
								}
								drawMessageBox(graphics, 77, msgX, msgY, screenWidth, -1, -1);
							}
						}

						if (selectPressed || confirmPressed || touchPressed) 
						{ 
							if (soundMode == 2)
								menuSelectSound.play(); 
							clearKeys(); 
							textPage++; 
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
			if (textPage >= 0) { 
				if (state != 22) {
					drawText(graphics, messageTexts[20], screenWidth - textWidth(20) >> 1, lastY - 37, 1, 16);
				} else if (textPage >= 1) { 
					int msgY = screenHeight - 13;
					int msgX = 5;
					if (bottomBarHeight > 20) {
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
	 * drawn shifted up by that glyph's offset, while a clip fontHeight tall at y lets only that row
	 * show. Logical coordinates are doubled for the screen.
	 */
	private void drawGlyphs(Graphics graphics, String text, int spacing, int x, int y, int fontCode, int align, int width, int textWidth) {
		int boxHeight = this.fontHeight;
		byte[] charWidths = this.charWidths;
		short[] charOffsets = this.charOffsets;

		int drawY = y;

		Image fontImage = this.fontImage;
		// Font codes above 4 use the small strip and move it up by 77 rows, and by another 77 when
		// bit 2 of fontCode - 8 is clear, so different codes show different bands of one image;
		// large-font code 0 moves it up 76 rows.
		if (fontCode > 4) { 
			fontImage = smallFontImage;
			drawY -= 77 * smallFontHeight;

			if ((fontCode - 8 & 4) == 0) 
				drawY -= 77 * smallFontHeight;
			boxHeight = smallFontHeight;
			charWidths = smallCharWidths;
			charOffsets = smallCharOffsets;
		} else {
			// On layouts where bottomBarHeight is above 20, large text is raised by one unit.
			if (bottomBarHeight > 20) {
				y--;
				drawY--;
			}
			if (fontCode == 0) 
				drawY -= 76 * this.fontHeight;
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


		int length = text.length();
		int width = (length - 1) * spacing;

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


	/*
	 * Switches a two-fighter game between its screens and preloads the assets each screen needs.
	 * enterScene(state) drops every image, sprite, data reader and table the last screen loaded, asks
	 * the runtime to collect garbage, then loads only what the new state draws. States 20 and 21 load
	 * nothing: they update level progress by gameMode, save it, and call enterScene again.
	 * loadNextStep is a warm-up loader that does one step per call, chosen by cursor and gated by
	 * frameCounter. loadTutorial reads the "tut" data into per-stage tables for state 8. The ready
	 * flag stays false until a transition has finished.
	 */

    /**
     * Sets the current state and rebuilds the resources for it. The caller must wait for ready to
     * become true before drawing. States 20 and 21 recurse into another state and return at once,
     * so the nested call is the one that sets ready.
     */
    public final void enterScene(int newState) {
        // The left fighter's score is read before anything is reset, because state 20 records it
        // as the level's high score; it is 0 if no Fighter has been created yet.
        int score = 0;
        if (playerFighter != null) {
            score = playerFighter.score;
        }
        // Cleared first so nothing draws the scene while its fields are null or half loaded.
        ready = false;
        this.state = newState;

        // Drop everything loaded for the previous scene
        farLayerSprite = null;
        // Only this scene's references are dropped here; playerFighter, opponentFighter, avatarSprite and
        // the face frame sets survive every transition because the preloader creates them once.
        nearLayerSprite = null;
        frontLayerSprite = null;
        midLayerSprite = null;
        nearOverlaySprite = null;
        featureSprite = null;
        midOverlaySprite = null;
        star1Sprite = null;
        star2Sprite = null;
        star3Sprite = null;
        star4Sprite = null;
        effect7Sprite = null;
        effect8Sprite = null;
        effect9Sprite = null;
        effect1Sprite = null;
        effect2Sprite = null;
        effect3Sprite = null;
        effect4Sprite = null;
        effect5Sprite = null;
        effect6Sprite = null;
        effect10Sprite = null;
        effect11Sprite = null;
        effect12Sprite = null;
        effect7Sprite = null;
        effect8Sprite = null;
        effect10Sprite = null;
        effect11Sprite = null;
        effect12Sprite = null;
        dizzyStarsSprite = null;
        fightCaption = null;
        winCaption = null;
        loseCaption = null;
        perfectCaption = null;
        roundCaption = null;
        superbCaption = null;
        timeOverCaption = null;
        energyImage = null;
        barImage = null;
        bubbleImage = null;
        bubbleAltImage = null;
        shadowImage = null;
        logoImage = null;
        manImage = null;
        floorImage = null;
        stageImageB = null;
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleTimer = null;
        tutorialTextIds = null;
        tutorialMoveCounts = null;
        tutorialMoves = null;

        // Per-round flags go back to their starting values, so a new scene never inherits a
        // finished round or match.
        fightSoundPlayed = false;
        popupOpen = false;
        quitPrompt = false;
        popupTicks = 0;
        screenFlashFrames = 0;

        // Hint the GC to free memory before big allocations
        releaseResources();
        // Collecting twice with a short pause between gives the runtime a chance to free the
        // dropped images before the new state makes its large allocations. The sleep is only an
        // interruption-tolerant pause: an InterruptedException just skips the wait.
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {}
        runtime.gc();

        // frameCounter and cursor start again at 0, so menus and loadNextStep start from their
        // first step.
        cursor = 0;
        frameCounter = 0;
        textPage = 0;
        // Puts the avatar back to its normal face frames and shows part 1; states 4 and 8 hide
        // that part again below.
        if (avatarSprite != null) {
            avatarSprite.sourceSheet = facesFrames;
            avatarSprite.setPartVisible(1, true);
        }

        // Menu-like states 28, 26, 18, 17, 15 and 19 load the "logo" and "man" images, using
        // loadImage with "logoB" and "manB" as the second name.
        if (this.state == 28) {
            logoImage = loadImage("logo", "logoB");
            manImage = loadImage("man", "manB");
        } else if (this.state == 26) {
            logoImage = loadImage("logo", "logoB");
            manImage = loadImage("man", "manB");
            cursor = 0;
        } else if (this.state == 29) {
            // State 29 shows one full-size sprite with its own image, with setDirection(true)
            // applied.
            featureSprite = createSprite("wicked", 0, 0, 1000, 1000, 1);
            featureSprite.image = loadImage("wicked");
            featureSprite.setDirection(true);
        } else if (this.state == 23) {
            // Saves the incoming input mode and clears it, so this state starts with mode 0 and
            // the old value is still held in savedSoundMode.
            savedSoundMode = soundMode;
            soundMode = 0;
            cursor = 0;
            inputDelayUntil = 0;
            logoImage = loadImage("logo");
            manImage = loadImage("man");
        } else if (this.state == 12) {
            logoImage = loadImage("note");
        } else {
            // State 20 ends a level. For gameMode 45 and 47 it goes straight to state 13; for 46
            // it updates progress and goes to state 17. In every case it returns without loading
            // anything.
            if (this.state == 20) {
                switch (gameMode) {
                    case 45:
                        enterScene(13);
                        return;
                    case 46:
                        // Only clearing the newest unlocked level unlocks the next one; replaying
                        // an older level instead sets menuPopup to -1 (unlockedCharacters up to 4) or 0.
                        if (ladderStage == unlockedStages) {
                            unlockedStages++;
                            ladderInProgress = 1;
                        } else if (unlockedCharacters <= 4) {
                            menuPopup = -1;
                        } else {
                            menuPopup = 0;
                        }
                        ladderCharacter = playerCharacter;
                        // Keeps the higher score. For example, a stored 700 and a new score of 900
                        // on level 2 store 900 in stageScores[1].
                        if (stageScores[ladderStage - 1] < score) {
                            stageScores[ladderStage - 1] = score;
                        }
                        // Stops progress at six levels; menuPopup 4 then skips the threshold check
                        // below.
                        if (unlockedStages > 6) {
                            unlockedStages = 6;
                            menuPopup = 4;
                        }
                        totalScore = 0;
                        for (int idx = 0; idx < unlockedStages; idx++) {
                            totalScore += stageScores[idx];
                        }
                        if (menuPopup < 4) {
                            // Only the threshold matching the current rankTextId is tested, so
                            // at most one step is made per visit. For example, with rankTextId
                            // 87 and totalScore 12000, menuPopup becomes 3 and rankTextId becomes 88;
                            // the 20000 test waits for a later visit.
                            switch (rankTextId) {
                                case 86:
                                    if (totalScore > 1000) {
                                        menuPopup = 3;
                                        rankTextId++;
                                    }
                                    break;
                                case 87:
                                    if (totalScore > 10000) {
                                        menuPopup = 3;
                                        rankTextId++;
                                    }
                                    break;
                                case 88:
                                    if (totalScore > 20000) {
                                        menuPopup = 3;
                                        rankTextId++;
                                    }
                                    break;
                                case 89:
                                    if (totalScore > 40000) {
                                        menuPopup = 3;
                                        rankTextId++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The level is reset to the unlocked count before saving, so the saved
                        // state and the next scene both point at the newest level.
                        ladderStage = unlockedStages;
                        saveState();
                        enterScene(17);
                        return;
                    case 47:
                        enterScene(13);
                        return;
                    default:
                        return;
                }
            }
            // State 21 also loads nothing: gameMode 46 moves to state 17 with menuPopup 2 and no score
            // recorded, and 45 or 47 go to state 13.
            if (this.state == 21) {
                switch (gameMode) {
                    case 45:
                        enterScene(13);
                        return;
                    case 46:
                        ladderStage = unlockedStages;
                        menuPopup = 2;
                        enterScene(17);
                        return;
                    case 47:
                        enterScene(13);
                        return;
                    default:
                        return;
                }
            }
            if (this.state == 18) {
                logoImage = loadImage("logo", "logoB");
                manImage = loadImage("man", "manB");
                cursor = scoreTable;
            } else if (this.state == 22) {
                logoImage = loadImage("logo");
                manImage = loadImage("man", "manB");
                subCursor = 0;
            } else if (this.state == 17) {
                // menuPopup 0 with few attempts becomes 1 and -1 becomes 0, so the -1 set by state 20
                // lasts for exactly one visit to this screen.
                if (menuPopup == 0 && unlockedCharacters <= 4) {
                    menuPopup = 1;
                }
                if (menuPopup == -1) {
                    menuPopup = 0;
                }
                totalScore = 0;
                for (int idx = 0; idx < unlockedStages; idx++) {
                    totalScore += stageScores[idx];
                }
                ladderStage = unlockedStages;
                logoImage = loadImage("logo", "logoB");
                manImage = loadImage("man", "manB");
            } else if (this.state == 16) {
                logoImage = loadImage("logo");
                manImage = loadImage("man", "manB");
                // Half the screen width, for example 120 on a 240-pixel-wide screen.
                inputDelayUntil = screenWidth >> 1;
                cursor = 0;
            } else if (this.state == 15) {
                // Picks the arena for the coming battle: a random value is bumped by one
                // when it equals the previous arenaNumber, then wrapped into 1..4. For example, a
                // previous choice of 3 and a drawn value of 3 give 4, then (4 & 3) + 1 = 1. The
                // gameMode switch below then replaces this with a value derived from playerCharacter or
                // opponentCharacter.
                int opt = random(4);
                if (arenaNumber == opt) {
                    opt++;
                }
                arenaNumber = (opt & 3) + 1;
                switch (gameMode) {
                    case 45:
                        arenaNumber = (playerCharacter & 3) + 1;
                        break;
                    case 46:
                        arenaNumber = (opponentCharacter & 3) + 1;
                        break;
                    case 47:
                        // For gameMode 47, playerCharacter values of 5 or more keep the random pick made
                        // above.
                        if (playerCharacter < 5) {
                            arenaNumber = (playerCharacter & 3) + 1;
                        }
                        break;
                    default:
                        break;
                }
                logoImage = loadImage("logo", "logoB");
                manImage = loadImage("man", "manB");
            } else if (this.state == 19) {
                logoImage = loadImage("logo", "logoB");
                manImage = loadImage("man", "manB");
                inputDelayUntil = screenWidth >> 1;
            } else if (this.state == 13) {
                // With playingTrack set, the playing track is stopped before the screen is set
                // up and track 0 is played after.
                if (playingTrack != 0) {
                    stopMusic();
                }
                // -1 marks that no level is being played while this screen is shown.
                ladderStage = -1;
                logoImage = loadImage("logo");
                manImage = loadImage("man", "manB");
                inputDelayUntil = screenWidth >> 1;
                if (playingTrack != 0) {
                    playMusic(0);
                }
            } else if (this.state == 14) {
                logoImage = loadImage("logo", "logoB");
                manImage = loadImage("man", "manB");
                inputDelayUntil = 0;
                shadowImage = loadImageDirect("shadow");
                // Places the right fighter 30 pixels to the right of the left one, both before and
                // after the left fighter's init, so the offset follows whatever position init
                // leaves on the left sprite.
                opponentFighter.sprite.screenX = playerFighter.sprite.screenX + 30;
                opponentFighter.sprite.posX = playerFighter.sprite.posX + 30;
                playerFighter.facingLocked = true;
                // The vertical position scales with screen height: 25 * 208 / 208 = 25, and 25 *
                // 320 / 208 = 38 after integer division.
                playerFighter.init(0, this, 32, 25 * screenHeight / 208, false, 0);
                opponentFighter.sprite.screenX = playerFighter.sprite.screenX + 30;
                opponentFighter.sprite.posX = playerFighter.sprite.posX + 30;
            } else if (this.state == 11) {
                logoImage = loadImage("flagi");
            } else if (this.state == 4) {
                // State 4 is the battle. It loads the caption readers and the energy and special
                // images, and builds the same effect sprites as preload steps 8 and 9. Every
                // effect sprite draws bubbleImage, except effects 10 to 12, which draw bubbleAltImage.
                energyImage = loadImageDirect("energy");
                barImage = loadImageDirect("special");
                avatarSprite.setPartVisible(1, false);
                fightCaption = loadData("tFigth");
                winCaption = loadData("tYW");
                loseCaption = loadData("tYL");
                perfectCaption = loadData("tPerf");
                roundCaption = loadData("tRound");
                superbCaption = loadData("tSuperb");
                timeOverCaption = loadData("tTO");
                bubbleImage = loadImage("dymek");
                bubbleAltImage = loadImage("dymek", "dymekA");
                star1Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star2Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star3Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star4Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                effect7Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect8Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect9Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect1Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect2Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect3Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect4Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect5Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect6Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect10Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect11Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect12Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                dizzyStarsSprite = createSprite("stars", 10, 20, 10, 10, 255);
                star1Sprite.image = bubbleImage;
                star2Sprite.image = bubbleImage;
                star3Sprite.image = bubbleImage;
                star4Sprite.image = bubbleImage;
                effect7Sprite.image = bubbleImage;
                effect8Sprite.image = bubbleImage;
                effect9Sprite.image = bubbleImage;
                effect1Sprite.image = bubbleImage;
                effect2Sprite.image = bubbleImage;
                effect3Sprite.image = bubbleImage;
                effect4Sprite.image = bubbleImage;
                effect5Sprite.image = bubbleImage;
                effect6Sprite.image = bubbleImage;
                effect10Sprite.image = bubbleAltImage;
                effect11Sprite.image = bubbleAltImage;
                effect12Sprite.image = bubbleAltImage;
                dizzyStarsSprite.image = bubbleImage;
                shadowImage = loadImageDirect("shadow");

                // leftDifficulty and rightDifficulty are the last arguments to the left and right Fighter's
                // init; the switch below sets them by gameMode.
                roundNumber = 1;
                int leftDifficulty = 0;
                int rightDifficulty = 1;

                switch (gameMode) {
                    case 16:
                        leftDifficulty = 2 + random(5);
                        rightDifficulty = 2 + random(5);
                        break;
                    case 45:
                        rightDifficulty = 1 + random(unlockedCharacters);
                        break;
                    case 46:
                        // Opponent strength grows with level and attempts. Level 3 with
                        // unlockedCharacters 5 gives 2*4 + 1*3 = 11; level 5 with unlockedCharacters 6 gives
                        // 16 + 6 + 5 = 27. unlockedCharacters 4 on level 6 is fixed at 3, and results
                        // below 1, such as level 1 with unlockedCharacters 4 giving 0, are raised to 1.
                        rightDifficulty = (ladderStage - 1) * 4 + (unlockedCharacters - 4) * 3;
                        if (unlockedCharacters >= 6 && ladderStage > 4) {
                            rightDifficulty += 5;
                        }
                        if (unlockedCharacters == 4 && ladderStage == 6) {
                            rightDifficulty = 3;
                        }
                        if (rightDifficulty < 1) {
                            rightDifficulty = 1;
                        }
                        break;
                    case 47:
                        rightDifficulty = 1;
                        break;
                    default:
                        break;
                }
                // The right fighter starts 55 pixels from the right edge and is given true where
                // the left is given false; both are linked as each other's opponent before the
                // level loads.
                playerFighter.init((short) playerCharacter, this, 30, 9 + bottomBarHeight, false, leftDifficulty);
                opponentFighter.init((short) opponentCharacter, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, (short) rightDifficulty);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                // loadArena and resetState run after both fighters exist and are linked;
                // playMusic uses the arenaNumber chosen when state 15 was entered.
                loadArena();
                resetState();
                playMusic(arenaNumber);
            } else if (this.state == 8) {
                shadowImage = loadImageDirect("shadow");
                energyImage = loadImageDirect("energy");
                barImage = loadImageDirect("special");
                avatarSprite.setPartVisible(1, false);

                // State 8 sets up a fixed match against fighter type 4 and reads the stage tables
                // from loadTutorial.
                playerFighter.init((short) playerCharacter, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(4, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);

                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.inSpecialMove = true;
                playerFighter.facingLocked = true;
                loadTutorial();

                arenaNumber = (playerCharacter & 3) + 1;
                loadArena();
                resetState();

                // All 56 allowed states of the left fighter are turned off except state 0; this
                // runs after resetState, so these flags are the last ones written before the scene
                // is shown.
                for (int idx = 0; idx < 56; idx++) {
                    playerFighter.allowedStates[idx] = false;
                }
                playerFighter.allowedStates[0] = true;
                playMusic(arenaNumber);
            }
        }

        // Reached only by states that do not return early; setting ready here lets the scene be
        // drawn and updated.
        ready = true;
    }

    // Loads one preload step per call; returns true once the last step is done.
    private boolean loadNextStep() {
        // Waits until frameCounter has reached 2 since the last step, so each step is spread
        // across frames; frameCounter is reset to 0 after every step.
        if (frameCounter < 2) {
            return false;
        }

        // Steps 0 to 5 load the level images, two per call. Step 6 and steps 23 and up match no
        // case and do no loading.
        switch (cursor) {
            case 0:
                loadImage("l1a");
                loadImage("l1b");
                break;
            case 1:
                loadImage("l1d");
                loadImage("l2a");
                break;
            case 2:
                loadImage("l2d");
                loadImage("l2b");
                break;
            case 3:
                loadImage("l3a");
                loadImage("l3b");
                break;
            case 4:
                loadImage("l3d");
                loadImage("l4a");
                break;
            case 5:
                loadImage("l4d");
                loadImage("l4b");
                break;
            // Creates both Fighter objects and the avatar with its face frame sets. This must run
            // before steps 10 onward, which call into playerFighter and opponentFighter, and before any
            // enterScene that uses avatarSprite.
            case 7:
                playerFighter = new Fighter();
                opponentFighter = new Fighter();
                avatarSprite = createSprite("faces", 0, 0, 1000, 1000, 1);
                facesFrames = loadFrames("faces");
                hurtFacesFrames = deriveFrames(facesFrames, "facesR");
                lockedFacesFrames = deriveFrames(facesFrames, "facesB");
                avatarSprite.sourceSheet = facesFrames;
                avatarSprite.renderer = renderSurface;
                break;
            // Loads bubbleImage and bubbleAltImage before step 9, which gives them to the effect sprites it
            // creates.
            case 8:
                bubbleImage = loadImage("dymek");
                bubbleAltImage = loadImage("dymek", "dymekA");
                star1Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star2Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star3Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                star4Sprite = createSprite("starHit", 10, 20, 10, 10, 255);
                break;
            case 9: {
                effect7Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect8Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect9Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect1Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect2Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect3Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect4Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect5Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect6Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect10Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect11Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                effect12Sprite = createSprite("dymek", 10, 20, 10, 10, 255);
                dizzyStarsSprite = createSprite("stars", 10, 20, 10, 10, 255);
                star1Sprite.image = bubbleImage;
                star2Sprite.image = bubbleImage;
                star3Sprite.image = bubbleImage;
                star4Sprite.image = bubbleImage;
                effect7Sprite.image = bubbleImage;
                effect8Sprite.image = bubbleImage;
                effect9Sprite.image = bubbleImage;
                effect1Sprite.image = bubbleImage;
                effect2Sprite.image = bubbleImage;
                effect3Sprite.image = bubbleImage;
                effect4Sprite.image = bubbleImage;
                effect5Sprite.image = bubbleImage;
                effect6Sprite.image = bubbleImage;
                effect10Sprite.image = bubbleAltImage;
                effect11Sprite.image = bubbleAltImage;
                effect12Sprite.image = bubbleAltImage;
                dizzyStarsSprite.image = bubbleImage;
                // The particle and spark passes are run ten times on a 2x2 off-screen buffer, so
                // their first real use happens after this work has already been done once.
                initParticles();
                // Warm up the particle code on a throwaway buffer
                Image imgTest = createBuffer(2, 2, "_test");
                Graphics canvas = imgTest.getGraphics();
                for (int iter = 0; iter < 10; iter++) {
                    updateParticles();
                    drawParticles(canvas, 0, 0);
                }
                break;
            }
            case 10: {
                // Each fighter is set up with itself as opponent for its warm-up, before both
                // exist as a pair.
                playerFighter.init(0, this, 60, 9 + bottomBarHeight, false, 0);
                playerFighter.opponent = playerFighter;
                initSparks();
                Image imgTest2 = createBuffer(2, 2, "_test");
                Graphics canvas2 = imgTest2.getGraphics();
                for (int iter = 0; iter < 10; iter++) {
                    updateSparks();
                    drawSparks(canvas2, 0, 0);
                }
                break;
            }
            case 11:
                playerFighter.warmUp();
                break;
            case 12:
                playerFighter.preloadAll();
                break;
            case 13:
                opponentFighter.init(0, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                opponentFighter.opponent = opponentFighter;
                break;
            // Step 14 draws one battle frame off-screen with gameMode 47 and countdown 20; the
            // frameCounter value of 6 set here is replaced by 0 at the end of the step.
            case 14: {
                opponentFighter.warmUp();
                energyImage = createBuffer(2, 2, "_test");
                barImage = energyImage;
                Graphics c = energyImage.getGraphics();
                gameMode = 47;
                frameCounter = 6;
                countdown = 20;
                drawFightHud(c, 0);
                break;
            }
            // Step 15 sets the fighters' health and damage and the battle counters, then draws a
            // battle frame with state 7. It leaves state set to 23 directly, without calling
            // enterScene, so no resources are released or loaded.
            case 15:
                opponentFighter.preloadAll();
                frameCounter = 6;
                countdown = 0;
                gameMode = 0;
                playerFighter.damageTaken = 8;
                opponentFighter.damageTaken = 8;
                playerFighter.health = 40;
                opponentFighter.health = 40;
                this.state = 7;
                roundOver = false;
                superPopupTimer = 2;
                bonusPopupTimer = 2;
                firstHitPopupTimer = 2;
                energyImage = createBuffer(2, 2, "_test");
                drawFightHud(energyImage.getGraphics(), 0);
                this.state = 23;
                break;
            case 16:
                // Steps 16 and 18 to 22 set up both fighters with types 1 to 6 and call preloadAll
                // for each type.
                for (int trioPattern = 0; trioPattern < 3; trioPattern++) {
                    placeEffectTrio(trioPattern, 10, 10);
                }
                playerFighter.init(1, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(1, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            case 17:
                // Calls spawnEffect for every one of the 4 × 3 argument pairs, clearing the star,
                // effect and freeze flags before each call, so every call begins from the same state.
                for (int effectKind = 0; effectKind < 4; effectKind++) {
                    for (int effectVariant = 0; effectVariant < 3; effectVariant++) {
                        star1Active = false;
                        effect7Active = false;
                        effect8Active = false;
                        effect9Active = false;
                        effect10Active = false;
                        effect11Active = false;
                        effect12Active = false;
                        freezeTimer = 0;
                        spawnEffect(effectKind, effectVariant, 10, 10);
                    }
                }
                break;
            case 18:
                playerFighter.init(2, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(2, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            case 19:
                playerFighter.init(3, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(3, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            case 20:
                playerFighter.init(4, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(4, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            case 21:
                playerFighter.init(5, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(5, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            case 22:
                playerFighter.init(6, this, 60, 9 + bottomBarHeight, false, 0);
                opponentFighter.init(6, this, screenWidth - 30 - 25, 9 + bottomBarHeight, true, 0);
                playerFighter.opponent = opponentFighter;
                opponentFighter.opponent = playerFighter;
                playerFighter.preloadAll();
                opponentFighter.preloadAll();
                break;
            default:
                break;
        }

        // The step counter advances only after a step has run. When step 23 is reached, the method
        // returns true without advancing, so further calls keep returning true.
        frameCounter = 0;
        if (cursor == 23) {
            return true;
        }
        ++cursor;
        screenFlashFrames = 0;
        return false;
    }

    /**
     * Reads the "tut" data, which is a list of records ended by a -1 byte. Each record is a count
     * byte n, then n fighter state bytes, then one text id byte. For example, the bytes 2,5,7,9,0,3,-1 give
     * two stages: states {5,7} with text 9, and no states with text 3. This yields tutorialStepCount 2 and
     * a row width of 2.
     */
    private void loadTutorial() {
        DataReader dis = loadData("tut");

        tutorialStepCount = 0;
        byte maxMoveCount = 0;
        byte next;

        // First pass: count the entries and find the longest one
        do {
            // The first pass tracks the largest count, so every row of tutorialMoves can be sized to
            // the longest record.
            byte moveCount = dis.readByte();
            if (moveCount > maxMoveCount) {
                maxMoveCount = moveCount;
            }
            // Zero or negative counts skip nothing, so such a record holds just its text id byte.
            if (moveCount > 0) {
                dis.skipBytes(moveCount);
            }
            dis.readByte();
            tutorialStepCount++;
            // Reads ahead one byte to test for the -1 end marker; if it is not the marker, the
            // position steps back so the byte is read again as the next record's count.
            next = dis.readByte();
            if (next == -1) {
                break;
            }
            dis.position--;
        } while (next != -1);

        tutorialStep = 0;
        // The three arrays run in parallel by stage index, and tutorialStep starts at the first entry.
        tutorialMoveCounts = new byte[tutorialStepCount];
        tutorialMoves = new byte[tutorialStepCount][maxMoveCount];
        tutorialTextIds = new int[tutorialStepCount];
        // The second pass starts again from the beginning of the same data and reads exactly
        // tutorialStepCount records, so the end marker is never read again.
        dis.position = 0;

        for (int idx = 0; idx < tutorialStepCount; idx++) {
            byte moveCount = dis.readByte();
            tutorialMoveCounts[idx] = moveCount;
            for (int j = 0; j < moveCount; j++) {
                tutorialMoves[idx][j] = dis.readByte();
            }
            // The text id byte is read unsigned, so it gives 0 to 255, while the first pass read the
            // same byte signed and ignored it.
            tutorialTextIds[idx] = dis.readUnsignedByte();
        }
    }

	/*
	 * Runs one stage of a two-fighter side-view duel. It loads the images and sprites for the stage
	 * picked by arenaNumber, resets per-round state, animates scenery and short-lived effect sprites
	 * spawned beside the fighters, and scrolls a horizontal camera. The camera offset cameraX has 8
	 * fractional bits and is kept between 0 and (nearLayerWidth - screenWidth) << 8. updateArena recentres
	 * it on the pair of fighters, and resolveCollision moves it when a fighter walks into the other or
	 * towards a screen edge. loadArena must run before resetState, because resetState reads nearLayerWidth
	 * and floorHeight to place the camera.
	 */

	/**
	 * screenWidth, state, random, loadImage, createSprite and unpause are not declared here, so
	 * they come from BaseScreen.
	 */

    /**
     * Every case loads two image sheets (logoImage, stageImageB) plus floorImage, then loads the
     * sprites and repoints each sprite's image at one of the two sheets. All sprites use the same
     * 0, 0, 1000, 1000, 1 arguments, and the stage also sets levelBackgroundColor. Stages 1 and 3 also
     * set up the spark or particle effect that updateArena later steps.
     */
    private void loadArena() {
        switch (arenaNumber) {
        case 1:
            logoImage = this.loadImage("l1a");
            stageImageB = this.loadImage("l1b");
            floorImage = this.loadImage("l1d");
            featureSprite = this.createSprite("l1a1", 0, 0, 1000, 1000, 1);
            nearLayerSprite = this.createSprite("l1u", 0, 0, 1000, 1000, 1);
            nearOverlaySprite = this.createSprite("l1u1", 0, 0, 1000, 1000, 1);
            farLayerSprite = this.createSprite("l1b", 0, 0, 1000, 1000, 1);
            frontLayerSprite = this.createSprite("l1f", 0, 0, 1000, 1000, 1);
            midLayerSprite = this.createSprite("l1m", 0, 0, 1000, 1000, 1);
            midOverlaySprite = this.createSprite("l1m1", 0, 0, 1000, 1000, 1);
            // Sprites are loaded under their own keys but drawn from the shared sheets, so the
            // assignment must come after createSprite has returned the sprite.
            frontLayerSprite.image = stageImageB;
            nearLayerSprite.image = logoImage;
            nearOverlaySprite.image = stageImageB;
            featureSprite.image = stageImageB;
            farLayerSprite.image = logoImage;
            midLayerSprite.image = logoImage;
            midOverlaySprite.image = stageImageB;
            // setDirection(true) is the same call updateArena and updateFighterEffects make when an
            // animation ends, so each sprite starts in the state it returns to after every loop.
            featureSprite.setDirection(true);
            frontLayerSprite.setDirection(true);
            nearLayerSprite.setDirection(true);
            nearOverlaySprite.setDirection(true);
            farLayerSprite.setDirection(true);
            midLayerSprite.setDirection(true);
            midOverlaySprite.setDirection(true);
            initParticles();
            levelBackgroundColor = 12228856;
            break;
        case 2:
            logoImage = this.loadImage("l2a");
            floorImage = this.loadImage("l2d");
            stageImageB = this.loadImage("l2b");
            featureSprite = this.createSprite("l2l", 0, 0, 1000, 1000, 1);
            midOverlaySprite = this.createSprite("l2r", 0, 0, 1000, 1000, 1);
            nearOverlaySprite = this.createSprite("l2p", 0, 0, 1000, 1000, 1);
            nearLayerSprite = this.createSprite("l2u", 0, 0, 1000, 1000, 1);
            farLayerSprite = this.createSprite("l2b", 0, 0, 1000, 1000, 1);
            midLayerSprite = this.createSprite("l2m", 0, 0, 1000, 1000, 1);
            frontLayerSprite = this.createSprite("l2f", 0, 0, 1000, 1000, 1);
            nearLayerSprite.image = logoImage;
            featureSprite.image = stageImageB;
            nearOverlaySprite.image = stageImageB;
            midOverlaySprite.image = stageImageB;
            farLayerSprite.image = logoImage;
            midLayerSprite.image = logoImage;
            frontLayerSprite.image = stageImageB;
            featureSprite.setDirection(true);
            nearOverlaySprite.setDirection(true);
            midOverlaySprite.setDirection(true);
            nearLayerSprite.setDirection(true);
            farLayerSprite.setDirection(true);
            midLayerSprite.setDirection(true);
            frontLayerSprite.setDirection(true);
            levelBackgroundColor = 6405332;
            break;
        case 3:
            logoImage = this.loadImage("l3a");
            stageImageB = this.loadImage("l3b");
            floorImage = this.loadImage("l3d");
            nearLayerSprite = this.createSprite("l3u", 0, 0, 1000, 1000, 1);
            nearOverlaySprite = this.createSprite("l3u1", 0, 0, 1000, 1000, 1);
            farLayerSprite = this.createSprite("l3b", 0, 0, 1000, 1000, 1);
            featureSprite = this.createSprite("l3b1", 0, 0, 1000, 1000, 1);
            midLayerSprite = this.createSprite("l3m", 0, 0, 1000, 1000, 1);
            midOverlaySprite = this.createSprite("l3m1", 0, 0, 1000, 1000, 1);
            nearLayerSprite.image = logoImage;
            farLayerSprite.image = logoImage;
            featureSprite.image = stageImageB;
            nearOverlaySprite.image = stageImageB;
            midLayerSprite.image = logoImage;
            midOverlaySprite.image = stageImageB;
            nearLayerSprite.setDirection(true);
            farLayerSprite.setDirection(true);
            featureSprite.setDirection(true);
            nearOverlaySprite.setDirection(true);
            midLayerSprite.setDirection(true);
            midOverlaySprite.setDirection(true);
            initSparks();
            levelBackgroundColor = 52720;
            break;
        case 4:
            logoImage = this.loadImage("l4a");
            floorImage = this.loadImage("l4d");
            stageImageB = this.loadImage("l4b");
            featureSprite = this.createSprite("l4f", 0, 0, 1000, 1000, 1);
            nearOverlaySprite = this.createSprite("l4p", 0, 0, 1000, 1000, 1);
            nearLayerSprite = this.createSprite("l4u", 0, 0, 1000, 1000, 1);
            farLayerSprite = this.createSprite("l4b", 0, 0, 1000, 1000, 1);
            midLayerSprite = this.createSprite("l4m", 0, 0, 1000, 1000, 1);
            frontLayerSprite = this.createSprite("l4r", 0, 0, 1000, 1000, 1);
            featureSprite.image = stageImageB;
            nearOverlaySprite.image = stageImageB;
            nearLayerSprite.image = logoImage;
            farLayerSprite.image = logoImage;
            midLayerSprite.image = stageImageB;
            frontLayerSprite.image = stageImageB;
            featureSprite.setDirection(true);
            nearOverlaySprite.setDirection(true);
            nearLayerSprite.setDirection(true);
            farLayerSprite.setDirection(true);
            frontLayerSprite.setDirection(true);
            midLayerSprite.setDirection(true);
            levelBackgroundColor = 52720;
            break;
        default:
            break;
        }
        // Geometry for the floor and camera is taken from sprite sizes and the floor image size.
        // The near layer's width becomes the world width used as the camera limit.
        nearLayerWidth = this.nearLayerSprite.animWidth;
        floorWidth = floorImage.getWidth();
        farLayerWidth = this.farLayerSprite.animWidth;
        midLayerWidth = this.midLayerSprite.animWidth;
        nearLayerHeight = this.nearLayerSprite.animHeight;
        floorHeight = floorImage.getHeight();
        farLayerHeight = this.farLayerSprite.animHeight;
        midLayerHeight = this.midLayerSprite.animHeight;
        // These two lines replace the full sizes stored a few lines above with half sizes. A 40 by
        // 30 floor image gives floorWidth 20 and floorHeight 15.
        floorWidth = floorImage.getWidth() / 2;
        floorHeight = floorImage.getHeight() / 2;
        // Restarts the stage-4 sweep from 0 counting up, and fixes the camera step at 2 pixels in
        // 8-bit fixed point.
        scrollStep = 512;
        pulse = 0;
        pulseRising = true;
    }

    /**
     * Does nothing unless soundMode is 1, and only stops a clip if one is recorded. Resetting
     * playingTrack to -1 makes a second call a no-op.
     */
    private void stopMusic() {
        if (soundMode != 1)
            return;
        if (playingTrack >= 0) {
            musicTracks[playingTrack].stopAndUnregister();
            playingTrack = -1;
        }
    }

    /**
     * Stops any clip already playing before starting the new one, so at most one clip in musicTracks
     * loops at a time. trackIndex must be a valid index into musicTracks; nothing plays when soundMode is
     * not 1.
     */
    private void playMusic(int trackIndex) {
        stopMusic();
        if (soundMode == 1) {
            musicTracks[trackIndex].playLooped(-1);
            playingTrack = trackIndex;
        }
    }

    /**
     * Puts both fighters back at their start positions and clears every effect flag, timer,
     * bonusPopupPoints, effect slot and camera value for a new round. It relies on playerFighter, opponentFighter,
     * energyImage and the slot arrays already existing.
     */
    private void resetState() {
        // Health is captured before resetRound so that gameMode 47 can carry it over from round 2
        // onward.
        int prevHealth = playerFighter.health;
        int spawnOffset = 0;
        // When energyImage is wider than 161 pixels (half width above 80), both fighters start 25
        // pixels further in from their edges.
        if (energyImage.getWidth() / 2 > 80)
            spawnOffset += 25;
        // In states 4 and 7 the left fighter starts near the left edge, otherwise just left of
        // centre. With screenWidth 176 and no offset, that is x 30 or 78. The right fighter goes to
        // 176 - 0 - 30 - 25 = 121. Both stand on bottomBarHeight + 9.
        if (state == 4 || state == 7)
            playerFighter.resetRound(30 + spawnOffset, bottomBarHeight + 5 + 4, false);
        else
            playerFighter.resetRound((screenWidth >> 1) - 10, bottomBarHeight + 5 + 4, false);
        opponentFighter.resetRound(screenWidth - spawnOffset - 30 - 25, bottomBarHeight + 5 + 4, true);
        if (gameMode == 47 && roundNumber > 1)
            playerFighter.health = prevHealth;
        timeOverShown = false;
        timeOverTicks = 0;
        star1Active = false;
        star2Active = false;
        star3Active = false;
        star4Active = false;
        freezeTimer = 0;
        effect7Active = false;
        effect8Active = false;
        effect9Active = false;
        effect1Active = false;
        effect2Active = false;
        effect3Active = false;
        effect4Active = false;
        effect5Active = false;
        effect6Active = false;
        effect4Delay = 0;
        effect5Delay = 0;
        effect6Delay = 0;
        effect10Active = false;
        effect11Active = false;
        effect12Active = false;
        effect10Delay = 0;
        effect11Delay = 0;
        effect12Delay = 0;
        shakeTimer = 0;
        firstHitPopupTimer = 0;
        bonusPopupTimer = 0;
        bonusPopupTextId = 0;
        superPopupTimer = 0;
        bonusPopupPoints = "";
        // Walk-effect slots borrow the left fighter's frames and renderer, but take the right fighter's
        // when it is characterType 6, which is the only type updateFighterEffects gives walk effects. Every
        // slot is reset and marked idle.
        for (int i = 0; i < 4; i++) {
            walkEffectSprites[i].sourceSheet = playerFighter.sprite.sourceSheet;
            walkEffectSprites[i].renderer = playerFighter.sprite.renderer;
            if (opponentFighter.characterType == 6) {
                walkEffectSprites[i].sourceSheet = opponentFighter.sprite.sourceSheet;
                walkEffectSprites[i].renderer = opponentFighter.sprite.renderer;
            }
            walkEffectSprites[i].setDirection(true);
            walkForwardEffectActive[i] = false;
            walkBackEffectActive[i] = false;
        }
        // Special-effect slots start with the left fighter's frames and renderSurface; updateFighterEffects overwrites
        // frames, and for ahead effects the renderer, with those of whichever fighter spawns them.
        for (int i = 0; i < 4; i++) {
            specialEffectSprites[i].setDirection(true);
            specialEffectSprites[i].sourceSheet = playerFighter.sprite.sourceSheet;
            specialEffectSprites[i].renderer = renderSurface;
            specialEffectAheadActive[i] = false;
            specialEffectBehindActive[i] = false;
        }
        // Shift binds looser than minus, so this is ((nearLayerWidth - screenWidth) >> 1) << 8, the
        // middle of the scroll range. nearLayerWidth 400 and screenWidth 176 give 112 pixels, stored as
        // 28672.
        cameraX = nearLayerWidth - screenWidth >> 1 << 8;
        cameraY = floorHeight << 8;
        countdown = 0;
        timeUnitTicks = 0;
        slowMotionSteps = 0;
        roundOver = false;
        // roundOverTicks and tallyTimer start below zero, unlike the other counters, which restart at
        // 0.
        roundOverTicks = -30;
        tallyTimer = -60;
        dizzyShown = false;
        superbBannerTimer = 0;
        talliedTime = 0;
        talliedHealth = 0;
        totalScore = 0;
        frameCounter = 0;
        fastTally = false;
        tallyWaitTicks = 0;
    }

    /**
     * Always unpauses. Only in states 5, 6 and 7, and only when both fighters have a nonzero
     * difficulty, does it also switch to scene 13.
     */
    public final void pauseGame() {
        unpause();
        if (state == 5 || state == 6 || state == 7)
            if (playerFighter.difficulty != 0 && opponentFighter.difficulty != 0) {
                enterScene(13);
            }
    }

    /**
     * Starts the exit sequence only in states 6 and 7. A repeat call while popupOpen is
     * already true leaves popupTicks and quitPrompt untouched, so the sequence is not restarted.
     */
    public final void beginExit() {
        unpause();
        if (state == 6 || state == 7) {
            if (!popupOpen) {
                popupOpen = true;
                quitPrompt = false;
                popupTicks = 0;
            }
        }
    }

    /**
     * Spawns and steps the effect sprites beside one fighter; updateArena calls it once per fighter
     * each tick. Nothing happens after the game has ended. Each loop lets at most one new effect
     * start per call, chosen at random, and every playing slot advances one frame and frees itself
     * when advanceFrame returns false.
     */
    private void updateFighterEffects(Fighter fighter) {
        if (!roundOver) {
            // Shared by the back and forward spawns across all four walk-effect slots, so one call
            // starts at most one walk effect of either kind.
            int walkSpawned = 0;
            if (fighter.characterType == 6) {
                for (int i = 0; i < 4; i++) {
                    // A walk-back effect starts only in an idle slot, while the fighter is in state 2,
                    // when random(255) returns below 64, and if no walk effect has started yet this
                    // call.
                    if (walkBackEffectActive[i] || fighter.state != 2 || random(255) >= 64
                            || walkSpawned != 0) {
                    } else {
                        walkSpawned = 1;
                        walkBackEffectActive[i] = true;
                        // Each slot sits 11 pixels lower than the one before, plus up to
                        // random(11) of jitter. The sprite is placed 15 pixels to the side the
                        // fighter's mirrorX points at and mirrored the same way.
                        walkEffectYs[i] = fighter.sprite.screenY + random(11) + i * 11;
                        if (fighter.sprite.mirrorX) {
                            walkEffectXs[i] = fighter.sprite.screenX + 15;
                            walkEffectSprites[i].mirrorX = true;
                        } else {
                            walkEffectXs[i] = fighter.sprite.screenX - 15;
                            walkEffectSprites[i].mirrorX = false;
                        }
                    }
                    // A playing slot steps once per call; when its animation ends the slot is
                    // marked idle and reset with setDirection(true) so it can spawn again.
                    if (walkBackEffectActive[i]) {
                        if (!walkEffectSprites[i].advanceFrame()) {
                            walkBackEffectActive[i] = false;
                            walkEffectSprites[i].setDirection(true);
                        }
                    }
                    if (walkForwardEffectActive[i]) {
                    } else {
                        // State 1 spawns a walk-forward effect with the same chance as above, but on
                        // the opposite side and with the opposite mirroring.
                        if (fighter.state == 1) {
                            if (random(255) >= 64) {
                            } else {
                                if (walkSpawned == 0) {
                                    walkSpawned = 1;
                                    walkForwardEffectActive[i] = true;
                                    walkEffectYs[i] = fighter.sprite.screenY + random(11) + i * 11;
                                    if (fighter.sprite.mirrorX) {
                                        walkEffectXs[i] = fighter.sprite.screenX - 15;
                                        walkEffectSprites[i].mirrorX = false;
                                    } else {
                                        walkEffectXs[i] = fighter.sprite.screenX + 15;
                                        walkEffectSprites[i].mirrorX = true;
                                    }
                                }
                            }
                        }
                    }
                    if (walkForwardEffectActive[i]) {
                        if (!walkEffectSprites[i].advanceFrame()) {
                            walkForwardEffectActive[i] = false;
                            walkEffectSprites[i].setDirection(true);
                        }
                    }
                }
            }
            // Plays the same role as walkSpawned for the special-effect loop: one new effect per call, shared by
            // the behind and ahead kinds.
            int specialSpawned = 0;
            for (int i = 0; i < 4; i++) {
                if (specialEffectBehindActive[i]) {
                } else {
                    // Special effects spawn only while the fighter's state is 43, 44 or 45, its sprite index
                    // is below 6, and random(255) returns below 64.
                    if (fighter.state < 43) {
                    } else if (fighter.state > 45) {
                    } else {
                        if (random(255) >= 64
                                || specialSpawned != 0
                                || fighter.sprite.frameIndex >= 6) {
                        } else {
                            specialEffectSprites[i].sourceSheet = fighter.sprite.sourceSheet;
                            specialEffectSprites[i].renderer = renderSurface;
                            specialSpawned = 1;
                            specialEffectBehindActive[i] = true;
                            // Special-effect slots step down 3 pixels each, with 5 pixels of base offset and
                            // up to random(3) of jitter. A behind effect sits 20 pixels on the
                            // mirrored side and draws with renderSurface.
                            specialEffectYs[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                            if (fighter.sprite.mirrorX) {
                                specialEffectXs[i] = fighter.sprite.screenX + 20;
                                specialEffectSprites[i].mirrorX = true;
                            } else {
                                specialEffectXs[i] = fighter.sprite.screenX - 20;
                                specialEffectSprites[i].mirrorX = false;
                            }
                        }
                    }
                }
                // Advancing here, before the ahead check below, means an effect that just spawned as
                // behind already shows its second frame this call.
                if (specialEffectBehindActive[i]) {
                    if (!specialEffectSprites[i].advanceFrame()) {
                        specialEffectBehindActive[i] = false;
                        specialEffectSprites[i].setDirection(true);
                    }
                }
                // An ahead effect uses the fighter's own renderer and sits 20 pixels on the opposite
                // side with opposite mirroring. Because it shares specialEffectSprites[i] with the behind
                // flag, it rewrites that sprite if both are active in slot i.
                if (specialEffectAheadActive[i]) {
                } else {
                    if (fighter.state < 43) {
                    } else if (fighter.state > 45) {
                    } else {
                        if (random(255) >= 64
                                || specialSpawned != 0
                                || fighter.sprite.frameIndex >= 6) {
                        } else {
                            specialEffectSprites[i].sourceSheet = fighter.sprite.sourceSheet;
                            specialEffectSprites[i].renderer = fighter.sprite.renderer;
                            specialSpawned = 1;
                            specialEffectAheadActive[i] = true;
                            specialEffectYs[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                            if (fighter.sprite.mirrorX) {
                                specialEffectXs[i] = fighter.sprite.screenX - 20;
                                specialEffectSprites[i].mirrorX = false;
                            } else {
                                specialEffectXs[i] = fighter.sprite.screenX + 20;
                                specialEffectSprites[i].mirrorX = true;
                            }
                        }
                    }
                }
                if (specialEffectAheadActive[i] && !specialEffectSprites[i].advanceFrame()) {
                    specialEffectAheadActive[i] = false;
                    specialEffectSprites[i].setDirection(true);
                }
            }
        }
    }

    /**
     * Runs once per tick. It steps both fighters' effects, loops the current stage's scenery
     * animations, then drifts the camera 2 pixels towards the pair's midpoint unless state
     * is 10.
     */
    private void updateArena() {
        updateFighterEffects(playerFighter);
        updateFighterEffects(opponentFighter);
        switch (arenaNumber) {
        case 1:
            updateParticles();
            if (!featureSprite.advanceFrame())
                featureSprite.setDirection(true);
            break;
        case 2:
            if (!farLayerSprite.advanceFrame())
                farLayerSprite.setDirection(true);
            if (!featureSprite.advanceFrame())
                featureSprite.setDirection(true);
            if (!midOverlaySprite.advanceFrame())
                midOverlaySprite.setDirection(true);
            // The stage-2 combo sprite ping-pongs: when its animation ends, setDirection(false) is
            // used if the index is past 2, otherwise setDirection(true).
            if (!nearOverlaySprite.advanceFrame()) {
                if (nearOverlaySprite.frameIndex > 2)
                    nearOverlaySprite.setDirection(false);
                else
                    nearOverlaySprite.setDirection(true);
            }
            break;
        case 3:
            updateSparks();
            pulse++;
            if (!midLayerSprite.advanceFrame())
                midLayerSprite.setDirection(true);
            if (!midOverlaySprite.advanceFrame())
                midOverlaySprite.setDirection(true);
            if (!farLayerSprite.advanceFrame())
                farLayerSprite.setDirection(true);
            break;
        case 4:
            // the counter swings between 0 and 200, one step every other tick
            if ((frameCounter & 1) == 0) {
                if (pulseRising) {
                    pulse++;
                    if (pulse > 200)
                        pulseRising = false;
                } else {
                    pulse--;
                    if (pulse <= 0)
                        pulseRising = true;
                }
            }
            // The stage-4 ball sprite reverses in the same way as the stage-2 combo sprite, with
            // the turning point at index 1.
            if (!midLayerSprite.advanceFrame()) {
                if (midLayerSprite.frameIndex > 1)
                    midLayerSprite.setDirection(false);
                else
                    midLayerSprite.setDirection(true);
            }
            if (!featureSprite.advanceFrame())
                featureSprite.setDirection(true);
            if (!nearOverlaySprite.advanceFrame())
                nearOverlaySprite.setDirection(true);
            if (!nearLayerSprite.advanceFrame())
                nearLayerSprite.setDirection(true);
            break;
        default:
            break;
        }
        if (state != 10) {
            // This is the pair's midpoint minus the screen centre. With left at 40, bodyWidth 20,
            // right at 140 and screenWidth 176, (60 + 140 - 176) >> 1 = 12. That is above the
            // 4-pixel dead zone, so cameraStep is -2.
            int midpointOffset = (((playerFighter.sprite.screenX + playerFighter.bodyWidth) + opponentFighter.sprite.screenX)
                    - screenWidth) >> 1;
            int cameraStep = 0;
            if (midpointOffset > 4)
                cameraStep = -2;
            else if (midpointOffset < -4)
                cameraStep = 2;
            if (cameraStep != 0) {
                // The drift happens only while cameraX is strictly inside (512, (nearLayerWidth -
                // screenWidth - 2) << 8). For cameraStep -2, cameraX gains 512 and both fighters shift 2
                // pixels left, so their world positions stay the same while the view moves.
                if (cameraX > 512) {
                    int maxScroll = nearLayerWidth - screenWidth - 2;
                    maxScroll = maxScroll << 8;
                    if (cameraX < maxScroll) {
                        cameraX -= cameraStep << 8;
                        playerFighter.sprite.screenX += cameraStep;
                        playerFighter.sprite.posX += cameraStep;
                        opponentFighter.sprite
                                .screenX += cameraStep;
                        opponentFighter.sprite
                                .posX += cameraStep;
                    }
                }
            }
        }
    }

    /**
     * Called for one fighter against its opponent. When both share the airborne state and the
     * opponent is hittable, a fighter moving into the other is handled by scrolling, pushing or
     * undoing moves, and that returns true. Otherwise the camera scrolls when the fighter walks
     * towards a screen edge or the centre line, and the method returns false.
     */
    public final boolean resolveCollision(Fighter fighter) {
        Fighter other = fighter.opponent;
        Sprite ownSprite = fighter.sprite;
        Sprite otherSprite = other.sprite;
        // Upper limit for cameraX in fixed point, one unit below (nearLayerWidth - screenWidth) << 8.
        // The right-moving branches clamp to it.
        int maxScroll = (nearLayerWidth - screenWidth) << 8;
        maxScroll--;
        int fighterGap = ownSprite.screenX - otherSprite.screenX;
        if (fighterGap < 0)
            fighterGap = -fighterGap;
        // An empty then-branch skips all push handling. Only the edge-scrolling code after this
        // block runs.
        if (fighter.airborne != other.airborne || !other.hittable) {
        } else {
            if (fighter.movingLeft) {
                // Pixels moved left since the last frame (positive when moving left). Adding it
                // back to screenX puts the sprite back at prevScreenX, undoing this frame's step.
                int undoStep = fighter.prevScreenX - ownSprite.screenX;
                if (other.movingLeft) {
                    // Both moving left: the camera scrolls left by 384 units (1.5 pixels). When
                    // that bottoms out at 0, a fighter pinned at minX within 25 pixels of the
                    // other makes both undo their steps. Which sprite is tested depends on
                    // mirrorX.
                    cameraX -= scrollStep - (scrollStep >> 2);
                    if (cameraX <= 0) {
                        cameraX = 0;
                        if (!ownSprite.mirrorX) {
                            if (ownSprite.screenX > ownSprite.minX) {
                            } else if (fighterGap < 25) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                undoStep = other.prevScreenX - otherSprite.screenX;
                                otherSprite.screenX += undoStep;
                                otherSprite.posX += undoStep;
                            }
                        } else {
                            if (otherSprite.screenX > ownSprite.minX) {
                            } else if (fighterGap < 25) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                undoStep = other.prevScreenX - otherSprite.screenX;
                                otherSprite.screenX += undoStep;
                                otherSprite.posX += undoStep;
                            }
                        }
                    } else {
                        // With room to scroll, each fighter not on its first or last animation
                        // frame shifts right 4 pixels (scrollStep >> 7) to follow the scroll, and
                        // is clamped to minX otherwise.
                        int endFrame = 0;
                        if (ownSprite.mirrorX)
                            endFrame = ownSprite.frameCount - 1;
                        if (ownSprite.frameIndex == fighter.prevFrameIndex || ownSprite.frameIndex == endFrame) {
                        } else if (ownSprite.screenX > ownSprite.minX) {
                            ownSprite.posX += scrollStep >> 7;
                            ownSprite.screenX += scrollStep >> 7;
                        } else {
                            ownSprite.screenX = ownSprite.minX;
                        }

                        endFrame = 0;
                        if (otherSprite.mirrorX)
                            endFrame = ownSprite.frameCount - 1;
                        if (otherSprite.frameIndex == other.prevFrameIndex || otherSprite.frameIndex == endFrame) {
                        } else if (otherSprite.screenX > ownSprite.minX) {
                            otherSprite.posX += scrollStep >> 7;
                            otherSprite.screenX += scrollStep >> 7;
                        } else {
                            otherSprite.screenX = ownSprite.minX;
                        }
                    }
                    return true;
                } else if (fighterGap < 25 + undoStep) {
                    if (ownSprite.screenX > otherSprite.screenX) {
                        if (other.movingRight) {
                            ownSprite.screenX += undoStep;
                            ownSprite.posX += undoStep;
                            undoStep = other.prevScreenX - otherSprite.screenX;
                            otherSprite.screenX += undoStep;
                            otherSprite.posX += undoStep;
                            return true;
                        }
                        // If the opponent is within 30 pixels of the left edge, the camera scrolls
                        // 640 units instead, and only the mover undoes its step. When that would
                        // pass 0, it clamps and falls through to push the opponent.
                        if (otherSprite.screenX <= 30) {
                            cameraX -= scrollStep + (scrollStep >> 2);
                            if (cameraX > 0) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                return true;
                            }
                            cameraX = 0;
                        }
                        // The opponent is pushed 4 pixels left. If that takes it below minX, both
                        // moves are undone, so nobody leaves the screen.
                        otherSprite.screenX -= 4;
                        otherSprite.posX -= 4;
                        if (otherSprite.screenX < ownSprite.minX) {
                            ownSprite.screenX += undoStep;
                            ownSprite.posX += undoStep;
                            undoStep = other.prevScreenX - otherSprite.screenX;
                            otherSprite.screenX += undoStep;
                            otherSprite.posX += undoStep;
                            return true;
                        }
                        return true;
                    }
                }
            } else if (fighter.movingRight) {
                // Mirror of the left-moving case: undoStep is negative when moving right,
                // scrolling is clamped to maxScroll, and the right bound is screenWidth minus bodyWidth
                // and rightMargin.
                int undoStep = fighter.prevScreenX - ownSprite.screenX;
                if (other.movingRight) {
                    cameraX += scrollStep - (scrollStep >> 2);
                    if (cameraX > maxScroll) {
                        cameraX = maxScroll;
                        if (!ownSprite.mirrorX) {
                            if (otherSprite.screenX < screenWidth - other.bodyWidth - ownSprite.rightMargin) {
                            } else if (fighterGap < 25) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                undoStep = other.prevScreenX - otherSprite.screenX;
                                otherSprite.screenX += undoStep;
                                otherSprite.posX += undoStep;
                            }
                        } else {
                            if (ownSprite.screenX < screenWidth - fighter.bodyWidth - ownSprite.rightMargin) {
                            } else if (fighterGap < 25) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                undoStep = other.prevScreenX - otherSprite.screenX;
                                otherSprite.screenX += undoStep;
                                otherSprite.posX += undoStep;
                            }
                        }
                    } else {
                        // Here the fighters follow the scroll by moving 4 pixels left, and are
                        // clamped at screenWidth - width - rightMargin.
                        int endFrame = 0;
                        if (!ownSprite.mirrorX)
                            endFrame = ownSprite.frameCount - 1;
                        if (ownSprite.frameIndex == fighter.prevFrameIndex || ownSprite.frameIndex == endFrame) {
                        } else {
                            int rightLimit = screenWidth - ownSprite.width - ownSprite.rightMargin;
                            if (ownSprite.screenX < rightLimit) {
                                ownSprite.posX -= scrollStep >> 7;
                                ownSprite.screenX -= scrollStep >> 7;
                            } else {
                                ownSprite.screenX = rightLimit;
                            }
                        }
                        endFrame = 0;
                        if (!otherSprite.mirrorX)
                            endFrame = ownSprite.frameCount - 1;
                        if (otherSprite.frameIndex == other.prevFrameIndex || otherSprite.frameIndex == endFrame) {
                        } else {
                            int rightLimit = screenWidth - otherSprite.width - ownSprite.rightMargin;
                            if (otherSprite.screenX < rightLimit) {
                                otherSprite.posX -= scrollStep >> 7;
                                otherSprite.screenX -= scrollStep >> 7;
                            } else {
                                otherSprite.screenX = rightLimit;
                            }
                        }
                    }
                    return true;
                } else if (fighterGap < 25 + undoStep) {
                    if (ownSprite.screenX < otherSprite.screenX) {
                        if (other.movingLeft) {
                            ownSprite.screenX += undoStep;
                            ownSprite.posX += undoStep;
                            undoStep = other.prevScreenX - otherSprite.screenX;
                            otherSprite.screenX += undoStep;
                            otherSprite.posX += undoStep;
                            return true;
                        }
                        // An opponent within 30 pixels of the right edge makes the camera scroll
                        // 640 units right. Otherwise, or once clamped at maxScroll, the opponent is
                        // pushed 4 pixels right, and both moves are undone if it passes the right
                        // bound.
                        if (screenWidth - otherSprite.screenX - other.bodyWidth <= 30) {
                            cameraX += scrollStep + (scrollStep >> 2);
                            if (cameraX <= maxScroll) {
                                ownSprite.screenX += undoStep;
                                ownSprite.posX += undoStep;
                                return true;
                            }
                            cameraX = maxScroll;
                        }
                        otherSprite.screenX += 4;
                        otherSprite.posX += 4;
                        if (otherSprite.screenX > screenWidth - other.bodyWidth - otherSprite.rightMargin) {
                            ownSprite.screenX += undoStep;
                            ownSprite.posX += undoStep;
                            undoStep = other.prevScreenX - otherSprite.screenX;
                            otherSprite.screenX += undoStep;
                            otherSprite.posX += undoStep;
                            return true;
                        }
                        return true;
                    }
                }
            }
        }
        // Within 7 pixels of the left edge, moving left scrolls the camera 384 units while cameraX
        // is above 0 and the opponent is more than 5 pixels plus bodyWidth from the right edge.
        // The opponent shifts 2 pixels right to keep its world position.
        if (ownSprite.screenX < 7) {
            if (fighter.movingLeft && cameraX > 0) {
                if (otherSprite.screenX < screenWidth - other.bodyWidth - 5) {
                    cameraX -= scrollStep - (scrollStep >> 2);
                    if (cameraX <= 0)
                        cameraX = 0;
                    else {
                        otherSprite.screenX += scrollStep >> 8;
                        otherSprite.posX += scrollStep >> 8;
                    }
                }
            }
        } else if (ownSprite.screenX < screenWidth - fighter.bodyWidth >> 1) {
            if (ownSprite.screenX < otherSprite.screenX) {
                if (fighter.movingLeft) {
                    if (cameraX > 0) {
                        if (otherSprite.screenX < screenWidth - other.bodyWidth - 3) {
                            cameraX -= scrollStep - (scrollStep >> 2);
                            if (cameraX <= 0)
                                cameraX = 0;
                            else {
                                ownSprite.screenX += scrollStep >> 9;
                                ownSprite.posX += scrollStep >> 9;
                                otherSprite.screenX += scrollStep >> 8;
                                otherSprite.posX += scrollStep >> 8;
                            }
                        }
                    }
                } else if (fighter.movingRight) {
                    cameraX += scrollStep - (scrollStep >> 2);
                    if (cameraX >= maxScroll)
                        cameraX = maxScroll;
                    else {
                        ownSprite.screenX -= scrollStep >> 9;
                        ownSprite.posX -= scrollStep >> 9;
                        otherSprite.screenX -= scrollStep >> 8;
                        otherSprite.posX -= scrollStep >> 8;
                    }
                }
            }
        }
        // Right-edge mirror of the check above: within 5 pixels of screenWidth - bodyWidth, moving
        // right scrolls up to maxScroll, and the opponent shifts 2 pixels left.
        if (ownSprite.screenX > (screenWidth - fighter.bodyWidth - 5)) {
            if (fighter.movingRight && cameraX < maxScroll) {
                if (otherSprite.screenX > 5) {
                    cameraX += scrollStep - (scrollStep >> 2);
                    if (cameraX > maxScroll)
                        cameraX = maxScroll;
                    else {
                        otherSprite.screenX -= scrollStep >> 8;
                        otherSprite.posX -= scrollStep >> 8;
                    }
                }
            }
        } else if (ownSprite.screenX > screenWidth + fighter.bodyWidth >> 1) {
            if (ownSprite.screenX > otherSprite.screenX) {
                if (fighter.movingLeft) {
                    cameraX -= scrollStep - (scrollStep >> 2);
                    if (cameraX < 0)
                        cameraX = 0;
                    else {
                        ownSprite.screenX += scrollStep >> 9;
                        ownSprite.posX += scrollStep >> 9;
                        otherSprite.screenX += scrollStep >> 8;
                        otherSprite.posX += scrollStep >> 8;
                    }
                } else if (fighter.movingRight) {
                    if (cameraX < maxScroll) {
                        if (otherSprite.screenX > 5) {
                            cameraX += scrollStep - (scrollStep >> 2);
                            if (cameraX > maxScroll)
                                cameraX = maxScroll;
                            else {
                                ownSprite.screenX -= scrollStep >> 9;
                                ownSprite.posX -= scrollStep >> 9;
                                otherSprite.screenX -= scrollStep >> 8;
                                otherSprite.posX -= scrollStep >> 8;
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever no push was handled, even if the camera scrolled above, so callers can
        // tell a push from plain movement.
        return false;
    }


	/*
	 * Runs one tick of a screen state machine that switches on state. It covers name entry, a
	 * loading step that reads saved settings and sounds, the menus, character and opponent selection,
	 * a scripted stage sequence, and the round and intro screens of the duel. Each call first advances
	 * the frame counters, then lets exactly one scene handler read and clear the inherited key flags.
	 * A handler moves on either through enterScene or by assigning state and zeroing
	 * frameCounter itself. frameCounter is the shared timer for every timeout. It stops while popupOpen
	 * is set, so opening the pause overlay freezes scene timelines. Persistent values travel through
	 * numbered readSetting/writeSetting slots and saveState, and feedback sounds play only when
	 * soundMode is 2.
	 */
	
	/**
	 * Called once per frame. Exactly one branch runs per call, and most branches return as soon as
	 * they have changed scene, so no other handler sees the same key presses.
	 */
	public final void update() {
		this.totalTicks++;
		if (!this.popupOpen) {
			this.frameCounter++;
		}
		// Scene 28 ignores all input; nothing here leaves it.
		if(this.state == 28) {
			return;
		}

		// Six-character name entry. Left and right move the cursor with wrap-around from 0 to 5.
		if(this.state == 26) {
			if(this.leftPressed) {
				this.leftPressed = false;
				this.cursor--;
				if(this.cursor < 0) {
					this.cursor = 5;
				}
				if(this.soundMode == 2) {
					this.clickSound.play();
				}
			}
			if(this.rightPressed) {
				this.rightPressed = false;
				this.cursor++;
				if(this.cursor > 5) {
					this.cursor = 0;
				}
				if(this.soundMode == 2) {
					this.clickSound.play();
				}
			}
			// Read the character under the cursor, step it, and write it back. Position 0 can
			// never be a space: stepping up from 'Z' gives 'A' at cursor 0 but ' ' at cursor 3,
			// and from a space up gives 'A' while down gives 'Z'.
			char ch = this.playerName.charAt(this.cursor);
			if(this.upPressed || this.firePressed) {
				this.upPressed = false;
				this.firePressed = false;
				if(ch == ' ') {
					ch = 'A';
				}
				else if(++ch > 'Z') {
					if(this.cursor == 0) {
						ch = 'A';
					}
					else {
						ch = ' ';
					}
				}
				if(this.soundMode == 2) {
					this.clickSound.play();
				}
			}
			if(this.downPressed) {
				this.downPressed = false;
				if(ch == ' ') {
					ch = 'Z';
				}
				else if(--ch < 'A') {
					if(this.cursor == 0) {
						ch = 'Z';
					}
					else {
						ch = ' ';
					}
				}
				if(this.soundMode == 2) {
					this.clickSound.play();
				}
			}
			// Written back every frame even when unchanged, which keeps the buffer in step with
			// ch.
			this.playerName.setCharAt(this.cursor, ch);
			if(this.selectPressed) {
				if(this.soundMode == 2) {
					this.menuSelectSound.play();
				}
				// The typed name is stored together with totalScore and scoreTable, progress is
				// saved, and the resulting position is shown in scene 18.
				this.newScoreRank = addHighScore(this.totalScore, new String(this.playerName), this.scoreTable);
				this.saveState();
				this.enterScene(18);
				return;
			}
		}
		else if(this.state == 29) {
			// Waits until the title animation has finished and more than 150 frames have passed
			// before loading anything.
			boolean done = this.featureSprite.advanceFrame();
			if(this.frameCounter <= 150 || done) {
				return;
			}
			this.clickSound = this.loadSound("wMm", 0);
			this.menuSelectSound = this.loadSound("wMs", 0);
			this.hitSound = this.loadSound("wP", 0);
			this.fallSound = this.loadSound("wU", 0);
			this.missSound = this.loadSound("wW", 0);
			this.fightSound = this.loadSound("wF", 0);
			this.musicTracks[1] = this.loadMusic("mL1");
			this.musicTracks[2] = this.loadMusic("mL2");
			this.musicTracks[3] = this.loadMusic("mL3");
			this.musicTracks[4] = this.loadMusic("mL4");
			this.musicTracks[0] = this.loadMusic("mMenu");
			this.stageScores = new int[6];
			this.playerName = new StringBuffer("A     ");
			// A zero in setting 1 marks the first run. The flag is written at once, defaults are
			// set, and twenty preset score entries are added in pairs where the second value is
			// always twice the first, for example 60000 and 120000.
			if(readSetting(1) == 0) {
				this.writeSetting(1, 1);
				this.firstRun = true;
				this.tutorialPending = true;
				this.randomMovesEnabled = true;
				this.ladderInProgress = 0;
				this.unlockedCharacters = 4;
				this.rankTextId = 86;
				this.unlockedStages = 0;
				this.ladderCharacter = 0;
				this.roundTime = 60;
				this.addHighScore(60000, this.messageTexts[30], 0);
				this.addHighScore(120000, this.messageTexts[30], 1);
				this.addHighScore(55000, this.messageTexts[29], 0);
				this.addHighScore(110000, this.messageTexts[29], 1);
				this.addHighScore(50000, this.messageTexts[28], 0);
				this.addHighScore(100000, this.messageTexts[28], 1);
				this.addHighScore(45000, this.messageTexts[27], 0);
				this.addHighScore(90000, this.messageTexts[27], 1);
				this.addHighScore(40000, this.messageTexts[26], 0);
				this.addHighScore(80000, this.messageTexts[26], 1);
				this.addHighScore(30000, this.messageTexts[25], 0);
				this.addHighScore(60000, this.messageTexts[25], 1);
				this.addHighScore(20000, this.messageTexts[24], 0);
				this.addHighScore(40000, this.messageTexts[24], 1);
				this.addHighScore(10000, "RAIDER", 0);
				this.addHighScore(20000, "RAIDER", 1);
				this.addHighScore(5000, "BLAZE", 0);
				this.addHighScore(10000, "BLAZE", 1);
				this.addHighScore(1000, "ACE", 0);
				this.addHighScore(2000, "ACE", 1);
				// Cleared after the presets so the first save stores zeroed per-level values.
				for(int i = 0; i < 6; i++) {
					this.stageScores[i] = 0;
				}
				this.saveState();
				// A first run goes through scene 11 only when hasExtraOption is set.
				if(!this.hasExtraOption) {
					this.enterScene(12);
					return;
				}
				this.enterScene(11);
				return;
			}
			// Later runs restore from fixed slots: 2 to 5 hold counters, 6 to 11 the per-level
			// values, 12 rankTextId, 13 to 18 the name characters, 19 to 24 ladderOpponents, 25
			// roundTime, and 26 to 28 the sound and AI switches. Any nonzero value counts as on.
			this.firstRun = false;
			this.ladderInProgress = readSetting(2);
			this.unlockedCharacters = readSetting(3);
			this.unlockedStages = readSetting(4);
			this.ladderCharacter = readSetting(5);
			for(int i = 0; i < 6; i++) {
				this.stageScores[i] = readSetting(i + 6);
			}
			this.rankTextId = readSetting(12);
			for(int i = 0; i < 6; i++) {
				this.playerName.setCharAt(i, (char)readSetting(i + 13));
			}
			for(int i = 0; i < 6; i++) {
				this.ladderOpponents[i] = readSetting(i + 19);
			}
			if(readSetting(27) == 0) {
				this.randomMovesEnabled = false;
			}
			else {
				this.randomMovesEnabled = true;
			}
			if(readSetting(28) == 0) {
				this.tutorialPending = false;
			}
			else {
				this.tutorialPending = true;
			}
			this.roundTime = readSetting(25);
			// Setting 26 drives both soundEffectsChosen and soundMode: zero gives soundMode 1, anything else
			// gives 2.
			if(readSetting(26) == 0) {
				this.soundEffectsChosen = false;
				this.soundMode = 1;
			}
			else {
				this.soundEffectsChosen = true;
				this.soundMode = 2;
			}
			this.enterScene(12);
			return;
		}
		else if(this.state == 23) {
			// loadNextStep is retried every frame until it returns true. Only then is soundMode
			// replaced with savedSoundMode, the flag raised and keyPressed cleared; after that, fire moves
			// on to the menu.
			if(this.inputDelayUntil == 0) {
				if(this.loadNextStep()) {
					this.soundMode = this.savedSoundMode;
					this.inputDelayUntil++;
					this.keyPressed = false;
					this.playMusic(0);
				}
			}
			else if(this.firePressed) {
				this.enterScene(13);
			}
			return;
		}
		else {
			// Two-level screen. At subCursor 0 a three-entry list is browsed; confirming opens
			// level 1 with textPage 0, except entry 2, which opens with cursor 3 and textPage
			// -1.
			if(this.state == 22) {
				if(this.subCursor == 0) {
					if(this.selectPressed || this.firePressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						this.textPage = 0;
						this.subCursor = 1;
						if(this.cursor == 0) {
							this.cursor = 0;
						}
						else if(this.cursor == 1) {
							this.cursor = 1;
						}
						else if(this.cursor == 2) {
							this.cursor = 3;
							this.textPage = -1;
						}
					}
					if(this.upPressed) {
						this.upPressed = false;
						this.cursor--;
						if(this.cursor < 0) {
							this.cursor = 2;
						}
					}
					if(this.downPressed) {
						this.downPressed = false;
						this.cursor++;
						if(this.cursor > 2) {
							this.cursor = 0;
						}
					}
				}
				// Back from the sub-level returns to the top list at entry 0; back from the top
				// list goes to the menu.
				if(this.backPressed) {
					this.clearKeys();
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					if(this.subCursor == 0) {
						this.enterScene(13);
					}
					else {
						this.subCursor = 0;
						this.cursor = 0;
					}
				}
				return;
			}
			if(this.state == 18) {
				// Every 100 frames, or on any key, the page flips: cursor++ then &1 keeps it
				// alternating between 0 and 1.
				if(this.frameCounter > 100 || this.selectPressed || this.firePressed || this.leftPressed || this.rightPressed || this.upPressed || this.downPressed) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					this.clearKeys();
					this.frameCounter = 0;
					this.cursor++;
					this.cursor &= 1;
				}
				if(this.backPressed) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					this.enterScene(13);
				}
				return;
			}
			if(this.state == 17) {
				// ladderStage is clamped to 1..unlockedStages, and the click plays only when the
				// value actually changed.
				if(this.menuPopup == 0) {
					if(this.downPressed) {
						this.downPressed = false;
						this.ladderStage--;
						if(this.ladderStage < 1) {
							this.ladderStage = 1;
						}
						else if(this.soundMode == 2) {
							this.clickSound.play();
						}
					}
					if(this.upPressed) {
						this.upPressed = false;
						this.ladderStage++;
						if(this.ladderStage > this.unlockedStages) {
							this.ladderStage = this.unlockedStages;
						}
						else if(this.soundMode == 2) {
							this.clickSound.play();
						}
					}
					if(this.selectPressed || this.firePressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						// The chosen level's stored opponent becomes the one faced after scene 15.
						this.opponentCharacter = this.ladderOpponents[this.ladderStage - 1];
						this.enterScene(15);
						return;
					}
				}
				if(this.backPressed && this.menuPopup < 4) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					this.enterScene(13);
				}
				return;
			}
			if(this.state == 16) {
				// Entry 2 is skipped when hasExtraOption is false. From 1, down goes 2→3; from 3,
				// up goes 2→1; past 3 the cursor wraps to 0.
				if(this.downPressed) {
					if(this.soundMode == 2) {
						this.clickSound.play();
					}
					this.downPressed = false;
					this.cursor++;
					if(this.cursor == 2 && !this.hasExtraOption) {
						this.cursor++;
					}
					if(this.cursor >= 4) {
						this.cursor = 0;
					}
					this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
				}
				if(this.upPressed) {
					if(this.soundMode == 2) {
						this.clickSound.play();
					}
					this.upPressed = false;
					this.cursor--;
					if(this.cursor == 2 && !this.hasExtraOption) {
						this.cursor--;
					}
					if(this.cursor < 0) {
						this.cursor = 3;
					}
					this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
				}
				if(this.selectPressed || this.firePressed) {
					this.clearKeys();
					// Entry 0 cycles soundMode through 0, 1 and 2 with the matching playMusic
					// and stopMusic calls. Entry 1 cycles roundTime 30→60→90→30, and any
					// other value is left unchanged. Entry 3 toggles randomMovesEnabled.
					switch(this.cursor) {
					case 0:
						if(this.soundMode == 0) {
							this.soundMode = 1;
							this.playMusic(0);
							this.soundEffectsChosen = false;
						}
						else if(this.soundMode == 1) {
							this.stopMusic();
							this.soundMode = 2;
							this.soundEffectsChosen = true;
						}
						else {
							this.soundMode = 0;
						}
						break;

					case 1:
						if(this.roundTime == 30) {
							this.roundTime = 60;
						}
						else if(this.roundTime == 60) {
							this.roundTime = 90;
						}
						else if(this.roundTime == 90) {
							this.roundTime = 30;
						}
						break;

					case 2:
						// Remembers the current selection so that cancelling scene 11 restores it.
						// Returning here skips the confirm sound below.
						if(this.hasExtraOption) {
							this.savedLanguageIndex = this.languageIndex;
							this.enterScene(11);
							return;
						}
						return;

					case 3:
						if(!this.randomMovesEnabled) {
							this.randomMovesEnabled = true;
						}
						else {
							this.randomMovesEnabled = false;
						}
						break;

					default:
						break;
					}
					// Checks soundMode after the switch, so changing it to 2 plays the sound
					// straight away.
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
				}
				if(this.backPressed) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					// Options are saved only when leaving by back.
					this.saveState();
					this.enterScene(13);
				}
				return;
			}
			if(this.state == 15) {
				// Scene 15 shows for 70 frames before scene 4.
				if(this.frameCounter > 70) {
					this.enterScene(4);
				}
				return;
			}
			if(this.state == 14) {
				// Grid of two rows of four. Left and right step by one and wrap through the clamps
				// below; up and down move by 4 modulo 8, so 1 up becomes 5. Slot 7 stands for a
				// random pick, and slots at or above unlockedCharacters other than 7 cannot be chosen.
				if(this.menuPopup == 0) {
					int prev = this.cursor;
					if(this.leftPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.leftPressed = false;
						this.cursor--;
					}
					if(this.rightPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.rightPressed = false;
						this.cursor++;
					}
					if(this.upPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.upPressed = false;
						this.cursor -= 4;
						if(this.cursor < 0) {
							this.cursor += 8;
						}
					}
					if(this.downPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.downPressed = false;
						this.cursor += 4;
						if(this.cursor > 7) {
							this.cursor -= 8;
						}
					}
					if(this.cursor > 7) {
						this.cursor = 0;
					}
					if(this.cursor < 0) {
						this.cursor = 7;
					}
					if(prev != this.cursor) {
						// Entering a locked slot from a selectable one (or from 7) sets
						// inputDelayUntil to half the screen width ahead, and moving within locked
						// slots leaves it alone. Moving onto a selectable slot or slot 7 lowers it
						// by 200.
						if(this.cursor >= this.unlockedCharacters && this.cursor != 7) {
							if(this.cursor < this.unlockedCharacters || this.cursor == 7 || prev < this.unlockedCharacters || prev == 7) {
								this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
							}
						}
						else {
							this.inputDelayUntil -= 200;
						}
						// Re-initialises the left preview fighter whenever the highlight lands on a
						// selectable slot.
						if(this.cursor < this.unlockedCharacters) {
							this.playerFighter.init(this.cursor, this, 32, (25 * screenHeight) / 208, false, 0);
						}
					}
					if(this.selectPressed || this.firePressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						if(this.cursor < this.unlockedCharacters || this.cursor == 7) {
							// Slot 7 takes whichever slot subCursor is currently cycling through.
							if(this.cursor == 7) {
								this.playerCharacter = this.subCursor;
							}
							else {
								this.playerCharacter = this.cursor;
							}
							switch(this.gameMode) {
							// Slots 3 to 5 default to 4, 5 and 6 and three opponents are drawn. A
							// choice above 3 draws four instead, and the tail then lists the
							// special ids other than the player's: playerCharacter 5 leaves 4 and 6, and
							// playerCharacter 6 leaves 4 and 5.
							case 46:
								int count = 3;
								this.ladderOpponents[3] = 4;
								this.ladderOpponents[4] = 5;
								this.ladderOpponents[5] = 6;
								if(this.playerCharacter > 3) {
									count = 4;
									if(this.playerCharacter == 5) {
										this.ladderOpponents[4] = 4;
									}
									else if(this.playerCharacter == 6) {
										this.ladderOpponents[4] = 4;
										this.ladderOpponents[5] = 5;
									}
								}
								// pick the opponents in random order, avoiding repeats and the chosen character
								int firstVal = this.ladderOpponents[0];
								for(int i = 0; i < count; i++) {
									int card = random(255) & 3;
									if(i == 0 && firstVal == card) {
										card++;
										card &= 3;
									}
									// Each pass bumps the candidate past any earlier pick it
									// equals and past playerCharacter, wrapping within 0 to 3. Repeating
									// the pass count * 8 times gives a bump that lands on another
									// taken value further chances to move on.
									for(int j = 0; j < count * 8; j++) {
										for(int k = 0; k < i; k++) {
											if(card == this.ladderOpponents[k]) {
												card++;
											}
											int masked = card & 3;
											if(masked == this.playerCharacter) {
												masked++;
											}
											card = masked & 3;
										}
										if(card == this.playerCharacter) {
											card++;
										}
										card &= 3;
									}
									this.ladderOpponents[i] = card;
								}
								// One-shot diversion: the flag is cleared and saved, the target
								// scene is kept in trainingReturnScene, and scene 25 is entered directly.
								// The chain 25→8→9→10 later ends with enterScene(trainingReturnScene).
								if(this.tutorialPending) {
									this.tutorialPending = false;
									this.saveState();
									this.trainingReturnScene = 17;
									this.state = 25;
									this.logoImage = this.loadImage("logo", "logoB");
									this.manImage = this.loadImage("man", "manB");
									this.frameCounter = 0;
								}
								else {
									this.enterScene(17);
								}
								return;

							case 47:
								// Opponent drawn from random(4) and bumped by one, wrapping to 0,
								// when it matches the player.
								this.opponentCharacter = this.random(4);
								if(this.playerCharacter == this.opponentCharacter && ++this.opponentCharacter >= 4) {
									this.opponentCharacter = 0;
								}
								if(this.tutorialPending) {
									this.tutorialPending = false;
									this.saveState();
									this.trainingReturnScene = 15;
									this.state = 25;
									this.logoImage = this.loadImage("logo", "logoB");
									this.manImage = this.loadImage("man", "manB");
									this.frameCounter = 0;
								}
								else {
									this.enterScene(15);
								}
								return;

							default:
								return;
							}
						}
					}
				}
				// The preview fighter animates every frame, whatever the menuPopup.
				if(this.playerFighter != null) {
					this.playerFighter.updateFrame();
				}
				if(this.backPressed) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					this.enterScene(13);
					return;
				}
				// On even frames slot 7 re-rolls subCursor, bumped by one and wrapped if it
				// repeats, so the highlighted pick keeps changing.
				if((this.frameCounter & 1) == 0 && this.cursor == 7) {
					int idx;
					if((idx = this.random(this.unlockedCharacters)) == this.subCursor && ++idx >= this.unlockedCharacters) {
						idx = 0;
					}
					this.subCursor = idx;
				}
				return;
			}
			if(this.state == 25) {
				// Scene 25 lasts only long enough for the images just loaded, then hands over to
				// scene 8.
				if(this.frameCounter > 4) {
					this.enterScene(8);
				}
				return;
			}
			if(this.state == 24) {
				if(this.frameCounter > 4) {
					this.gameMode = 46;
					// No saved progress: reset the counters, save, and open selection in menuPopup 1
					// when at most four slots are unlocked, otherwise menuPopup 2.
					if(this.ladderInProgress == 0) {
						this.rankTextId = 86;
						this.unlockedStages = 1;
						for(int i = 0; i < 6; i++) {
							this.stageScores[i] = 0;
						}
						this.saveState();
						if(this.unlockedCharacters <= 4) {
							this.menuPopup = 1;
						}
						else {
							this.menuPopup = 2;
						}
						this.enterScene(14);
						return;
					}
					this.enterScene(19);
				}
				return;
			}
			if(this.state == 13) {
				// popupOpen doubles as the quit confirmation here: select saves and exits, back
				// cancels.
				if(this.popupOpen) {
					if(this.selectPressed) {
						this.saveState();
						this.stopMusic();
						this.exitApp();
					}
					if(this.backPressed) {
						this.backPressed = false;
						this.popupOpen = false;
					}
					return;
				}
				// idle on the menu starts a demo match
				if(this.frameCounter - this.inputDelayUntil > 450) {
					this.gameMode = 16;
					this.playerCharacter = this.random(this.unlockedCharacters);
					this.opponentCharacter = this.random(this.unlockedCharacters);
					if(this.playerCharacter == this.opponentCharacter && ++this.opponentCharacter >= 4) {
						this.opponentCharacter = 0;
					}
					this.enterScene(15);
					return;
				}
				if(this.downPressed) {
					this.downPressed = false;
					this.cursor++;
					if(this.cursor >= 8) {
						this.cursor = 0;
					}
					this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
					if(this.soundMode == 2) {
						this.clickSound.play();
					}
				}
				if(this.upPressed) {
					this.upPressed = false;
					this.cursor--;
					if(this.cursor < 0) {
						this.cursor = 7;
					}
					this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
					if(this.soundMode == 2) {
						this.clickSound.play();
					}
				}
				if(this.selectPressed || this.firePressed) {
					this.firePressed = false;
					this.selectPressed = false;
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					switch(this.cursor) {
					case 0:
						this.gameMode = 45;
						// The new pick must differ from the previous playerCharacter. With unlockedCharacters 4
						// and playerCharacter 2, a roll of 2 becomes 3; with playerCharacter 3, a roll of 3
						// becomes 4 and wraps to 0.
						int prev = this.random(this.unlockedCharacters);
						if(this.playerCharacter == prev) {
							this.playerCharacter = prev + 1;
						}
						else {
							this.playerCharacter = prev;
						}
						if(this.playerCharacter >= this.unlockedCharacters) {
							this.playerCharacter = 0;
						}
						this.opponentCharacter = this.random(this.unlockedCharacters);
						if(this.playerCharacter == this.opponentCharacter && ++this.opponentCharacter >= this.unlockedCharacters) {
							this.opponentCharacter = 0;
						}
						if(this.tutorialPending) {
							this.tutorialPending = false;
							this.saveState();
							this.trainingReturnScene = 15;
							this.state = 25;
							this.logoImage = this.loadImage("logo", "logoB");
							this.manImage = this.loadImage("man", "manB");
							this.frameCounter = 0;
						}
						else {
							this.enterScene(15);
						}
						return;

					case 1:
						// Set directly so that scene 24's 4-frame wait starts from zero.
						this.state = 24;
						this.frameCounter = 0;
						return;

					case 2:
						this.gameMode = 47;
						// menuPopup 3 is used once after survivalHintPending and the flag is consumed;
						// otherwise selection opens in menuPopup 0.
						if(this.survivalHintPending) {
							this.menuPopup = 3;
							this.survivalHintPending = false;
						}
						else {
							this.menuPopup = 0;
						}
						this.enterScene(14);
						return;

					case 3:
						// Always goes through scene 25 and later returns to the menu; the tutorialPending
						// flag is not consulted.
						this.trainingReturnScene = 13;
						this.playerCharacter = this.random(4);
						this.state = 25;
						this.logoImage = this.loadImage("logo", "logoB");
						this.manImage = this.loadImage("man", "manB");
						this.frameCounter = 0;
						return;

					case 4:
						this.newScoreRank = -1;
						this.enterScene(18);
						return;

					case 5:
						this.enterScene(22);
						return;

					case 6:
						this.enterScene(16);
						return;

					case 7:
						this.popupOpen = true;
						return;

					default:
						break;
					}
				}
				if(this.backPressed) {
					this.backPressed = false;
					this.popupOpen = true;
				}
				return;
			}
			if(this.state == 19) {
				// Cursor 3 is the confirmation reached from entry 1. Select wipes progress back to
				// four slots and level 1, then opens selection in menuPopup 1; back returns to entry
				// 0.
				if(this.cursor == 3) {
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.rankTextId = 86;
						this.ladderInProgress = 0;
						this.unlockedCharacters = 4;
						this.unlockedStages = 1;
						this.gameMode = 46;
						for(int i = 0; i < 6; i++) {
							this.stageScores[i] = 0;
						}
						this.saveState();
						this.menuPopup = 1;
						this.enterScene(14);
						return;
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.backPressed = false;
						this.cursor = 0;
					}
				}
				else {
					if(this.downPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.downPressed = false;
						this.cursor++;
						if(this.cursor >= 2) {
							this.cursor = 0;
						}
						this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
					}
					if(this.upPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.upPressed = false;
						this.cursor--;
						if(this.cursor < 0) {
							this.cursor = 1;
						}
						this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
					}
					if(this.selectPressed || this.firePressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						switch(this.cursor) {
						case 0:
							// Continue resumes with the remembered default slot on the level
							// screen.
							this.playerCharacter = this.ladderCharacter;
							this.enterScene(17);
							return;

						case 1:
							this.cursor = 3;
							return;

						default:
							break;
						}
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.enterScene(13);
					}
				}
				return;
			}
			if(this.state == 12) {
				if(this.selectPressed || this.firePressed) {
					this.enterScene(23);
				}
				else if(this.backPressed) {
					// Back chooses soundMode 0, though scene 23 later replaces soundMode with
					// savedSoundMode once loadNextStep succeeds.
					this.soundMode = 0;
					this.enterScene(23);
				}
				return;
			}
			if(this.state == 11) {
				if(this.leftPressed) {
					// Scene 11 plays no sounds while firstRun is set.
					if(this.soundMode == 2 && !this.firstRun) {
						this.clickSound.play();
					}
					this.leftPressed = false;
					this.languageIndex--;
				}
				if(this.rightPressed) {
					if(this.soundMode == 2 && !this.firstRun) {
						this.clickSound.play();
					}
					this.rightPressed = false;
					this.languageIndex++;
				}
				if(this.upPressed) {
					if(this.soundMode == 2 && !this.firstRun) {
						this.clickSound.play();
					}
					this.upPressed = false;
					// Up and down move by a row of three modulo 6, for example 1 up to 4; left and
					// right wrap through the clamps below.
					this.languageIndex -= 3;
					if(this.languageIndex < 0) {
						this.languageIndex += 6;
					}
				}
				if(this.downPressed) {
					if(this.soundMode == 2 && !this.firstRun) {
						this.clickSound.play();
					}
					this.downPressed = false;
					this.languageIndex += 3;
					if(this.languageIndex > 5) {
						this.languageIndex -= 6;
					}
				}
				if(this.languageIndex > 5) {
					this.languageIndex = 0;
				}
				if(this.languageIndex < 0) {
					this.languageIndex = 5;
				}
				if(this.selectPressed || this.firePressed) {
					if(this.soundMode == 2 && !this.firstRun) {
						this.menuSelectSound.play();
					}
					// Writes the choice straight to setting 0 and reloads resources before moving
					// on.
					this.writeSetting(0, this.languageIndex);
					this.saveSettings();
					this.loadResources(false);
					if(this.savedLanguageIndex == -1) {
						this.enterScene(12);
					}
					else {
						this.enterScene(16);
					}
					return;
				}
				// Back exists only when scene 11 was opened from the options screen; it restores
				// and reloads the earlier selection.
				if(this.backPressed && this.savedLanguageIndex != -1) {
					if(this.soundMode == 2 && !this.firstRun) {
						this.menuSelectSound.play();
					}
					this.languageIndex = this.savedLanguageIndex;
					this.loadResources(false);
					this.enterScene(16);
				}
				return;
			}
			if(this.state == 4) {
				// Assigned directly, not through enterScene, with frameCounter zeroed to time the
				// next scene.
				if(this.frameCounter >= 28) {
					this.frameCounter = 0;
					this.state = 5;
				}
				return;
			}
			if(this.state == 8) {
				if(this.frameCounter >= 28) {
					this.frameCounter = 0;
					this.state = 9;
				}
				return;
			}
			if(this.state == 5) {
				// Both fighters animate for 36 frames. Mode 47 then goes to the shorter intro, scene
				// 27.
				this.updateArena();
				this.playerFighter.updateFrame();
				this.opponentFighter.updateFrame();
				if(this.frameCounter >= 36) {
					this.frameCounter = 0;
					this.fightSoundPlayed = false;
					if(this.gameMode != 47) {
						this.state = 6;
					}
					else {
						this.state = 27;
					}
				}
				return;
			}
			if(this.state == 9) {
				// After 36 frames scene 10 starts with the overlay already open in its non-final
				// state and with tutorialStep 0 active.
				this.playerFighter.updateFrame();
				if(this.frameCounter >= 36) {
					this.frameCounter = 0;
					this.state = 10;
					this.playerFighter.controlLocked = false;
					this.popupOpen = true;
					this.quitPrompt = false;
					this.popupTicks = 0;
					this.tutorialStepPassed = true;
					this.tutorialStepTimer = 0;
				}
				return;
			}
			if(this.state == 7) {
				if(!this.popupOpen) {
					if(this.screenFlashFrames > 0) {
						return;
					}
					// When both fighters have a nonzero difficulty, any confirm key, or more than 40
					// settlement ticks after the round ends, ends the screen and returns to the menu.
					if(this.playerFighter.difficulty != 0 && this.opponentFighter.difficulty != 0 && (this.firePressed || this.selectPressed || this.backPressed || this.roundOver && this.tallyTimer > 40)) {
						this.enterScene(13);
						return;
					}
					// Select opens the overlay in its resumable state; back opens it with quitPrompt
					// set, from which select leaves.
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						this.popupOpen = true;
						this.quitPrompt = false;
						this.popupTicks = 0;
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.backPressed = false;
						this.popupOpen = true;
						this.quitPrompt = true;
						this.popupTicks = 0;
					}
					if(!this.roundOver) {
						// One time unit is spent every 23 ticks, because timeUnitTicks resets only
						// after passing 22. At zero the countdown stops, an event is shown and
						// both fighters are marked controlLocked.
						this.timeUnitTicks++;
						if(this.timeUnitTicks > 22) {
							this.timeUnitTicks = 0;
							this.countdown--;
							if(this.countdown <= 0) {
								this.countdown = 0;
								this.timeOverShown = true;
								this.timeOverTicks = 0;
								this.handleEvent(1, null, 0, 0);
								this.playerFighter.controlLocked = true;
								this.opponentFighter.controlLocked = true;
							}
						}
					}
					else {
						if(this.timeOverShown) {
							this.timeOverTicks++;
						}
						this.timeUnitTicks++;
						this.roundOverTicks++;
						// Fire during ticks 43 to 83 jumps straight to settlement.
						if(this.roundOverTicks > 42 && this.roundOverTicks < 84 && this.firePressed) {
							this.firePressed = false;
							this.roundOverTicks = 84;
							this.slowMotionSteps = 0;
							this.tallyTimer = 0;
						}
						if(this.slowMotionSteps <= 0) {
							this.tallyTimer++;
							if(this.tallyTimer > 2) {
								if(this.playerFighter.difficulty != 0 && this.opponentFighter.difficulty != 0) {
									this.enterScene(13);
									return;
								}
								if(!this.playerWonRound) {
									if(this.gameMode != 47) {
										// Outside mode 47 a round ends at two wins for the
										// opponent; otherwise the next round begins through scene
										// 6.
										if(this.playerFighter.opponent.roundsWon == 2) {
											this.stopMusic();
											this.enterScene(21);
											return;
										}
										this.roundNumber++;
										this.resetState();
										this.state = 6;
										this.fightSoundPlayed = false;
										return;
									}
									// Mode 47 ends here. After a single round the player goes back
									// to the menu; otherwise the score is kept for scene 28.
									this.totalScore = this.playerFighter.score;
									if(this.roundNumber == 1) {
										this.enterScene(13);
										return;
									}
									this.stopMusic();
									this.enterScene(28);
									return;
								}
								// remaining time is counted into the score
								if(this.countdown > 0) {
									if(!this.fastTally) {
										// Normal speed: one unit per tick is worth 20, 10 or 6
										// points for roundTime 30, 60 or 90, and in mode 47 also
										// adds health.
										this.countdown--;
										this.talliedTime++;
										if(this.roundTime == 30) {
											this.playerFighter.score += 20;
										}
										if(this.roundTime == 60) {
											this.playerFighter.score += 10;
										}
										if(this.roundTime == 90) {
											this.playerFighter.score += 6;
										}
										if(this.gameMode == 47) {
											if(this.roundTime == 30) {
												this.playerFighter.health += 2;
											}
											if(this.roundTime == 60) {
												this.playerFighter.health++;
											}
											if(this.roundTime == 90 && (this.frameCounter & 3) < 3) {
												this.playerFighter.health++;
											}
										}
									}
									else {
										// Fast speed takes 32 units per tick. An overshoot is
										// refunded: with roundTime 60 and 10 units left,
										// countdown becomes -22, talliedTime gains 32 - 22 = 10, and
										// the score gains 320 - 220 = 100, the same as ten slow
										// steps.
										this.countdown -= 32;
										this.talliedTime += 32;
										if(this.roundTime == 30) {
											this.playerFighter.score += 640;
										}
										if(this.roundTime == 60) {
											this.playerFighter.score += 320;
										}
										if(this.roundTime == 90) {
											this.playerFighter.score += 213;
										}
										if(this.gameMode == 47) {
											if(this.roundTime == 30) {
												this.playerFighter.health += 64;
											}
											if(this.roundTime == 60) {
												this.playerFighter.health += 32;
											}
											if(this.roundTime == 90) {
												this.playerFighter.health += 21;
											}
										}
										if(this.countdown < 0) {
											this.talliedTime += this.countdown;
											if(this.roundTime == 30) {
												this.playerFighter.score += this.countdown * 20;
											}
											if(this.roundTime == 60) {
												this.playerFighter.score += this.countdown * 10;
											}
											if(this.roundTime == 90) {
												this.playerFighter.score += this.countdown * 20 / 3;
											}
											if(this.gameMode == 47) {
												if(this.roundTime == 30) {
													this.playerFighter.health += this.countdown << 1;
												}
												if(this.roundTime == 60) {
													this.playerFighter.health += this.countdown;
												}
												if(this.roundTime == 90) {
													this.playerFighter.health += this.countdown * 2 / 3;
												}
											}
											this.countdown = 0;
										}
									}
									// Health gained from time never exceeds the 256 maximum.
									if(this.playerFighter.health > 256) {
										this.playerFighter.health = 256;
									}
								}
								else if(this.gameMode != 47) {
									// remaining health is counted into the score
									if(this.playerFighter.health > 0) {
										if(!this.fastTally) {
											// Moves 4 points per tick, or 128 once fastTally is
											// set, with the overshoot refunded. For example, 6
											// health at fast speed becomes -122, so talliedHealth and
											// score each gain exactly 6.
											this.playerFighter.health -= 4;
											this.talliedHealth += 4;
											this.playerFighter.score += 4;
											if(this.playerFighter.health < 0) {
												this.talliedHealth += this.playerFighter.health;
												this.playerFighter.score += this.playerFighter.health;
												this.playerFighter.health = 0;
											}
										}
										else {
											this.playerFighter.health -= 128;
											this.talliedHealth += 128;
											this.playerFighter.score += 128;
											if(this.playerFighter.health < 0) {
												this.talliedHealth += this.playerFighter.health;
												this.playerFighter.score += this.playerFighter.health;
												this.playerFighter.health = 0;
											}
										}
									}
									else {
										// Once the health tally is done, a key press or 36 ticks
										// decides the round: two wins for either side ends play in
										// scene 20 or 21.
										this.tallyWaitTicks++;
										if(this.keyPressed || this.tallyWaitTicks > 35) {
											if(this.playerFighter.roundsWon == 2) {
												this.stopMusic();
												this.enterScene(20);
												return;
											}
											if(this.playerFighter.opponent.roundsWon == 2) {
												this.stopMusic();
												this.enterScene(21);
												return;
											}
											this.roundNumber++;
											this.resetState();
											this.state = 6;
											this.fightSoundPlayed = false;
											return;
										}
									}
								}
								else {
									this.tallyWaitTicks++;
									if(this.keyPressed || this.tallyWaitTicks > 35) {
										this.roundNumber++;
										// The new opponent differs from both the player and the
										// previous opponent, each checked with a wrap-around bump
										// within 0 to 3.
										int previousOpponent = this.opponentCharacter;
										this.opponentCharacter = this.random(4);
										if(this.playerCharacter == this.opponentCharacter) {
											this.opponentCharacter++;
											if(this.opponentCharacter >= 4) {
												this.opponentCharacter = 0;
											}
										}
										if(previousOpponent == this.opponentCharacter) {
											this.opponentCharacter++;
											if(this.opponentCharacter >= 4) {
												this.opponentCharacter = 0;
											}
											if(this.playerCharacter == this.opponentCharacter) {
												this.opponentCharacter++;
												if(this.opponentCharacter >= 4) {
													this.opponentCharacter = 0;
												}
											}
										}
										// special opponents appear at fixed rounds
										int roundSlot = this.roundNumber & 0x1f;
										// roundSlot is roundNumber modulo 32 and level is half of
										// roundNumber. At roundNumber 25, level 12 is halved to 6 and
										// opponent 6 appears; at roundNumber 37, roundSlot 5 brings
										// opponent 4 at level 18.
										int level = this.roundNumber >> 1;
										if(roundSlot == 5) {
											this.opponentCharacter = 4;
										}
										if(roundSlot == 10) {
											this.opponentCharacter = 5;
										}
										if(roundSlot == 15) {
											this.opponentCharacter = 4;
										}
										if(roundSlot == 20) {
											this.opponentCharacter = 5;
										}
										if(roundSlot == 25) {
											level >>= 1;
											this.opponentCharacter = 6;
										}
										// If the special opponent equals the player's own special
										// slot, a different special id is substituted.
										if(this.playerCharacter == this.opponentCharacter) {
											if(this.playerCharacter == 4) {
												this.opponentCharacter = 5;
											}
											if(this.playerCharacter == 5) {
												this.opponentCharacter = 4;
											}
											if(this.playerCharacter == 6) {
												this.opponentCharacter = 5;
											}
										}
										// Level never drops below 1, for example at roundNumber 1.
										if(level < 1) {
											level = 1;
										}
										this.opponentFighter.init(this.opponentCharacter, this, screenWidth - 30 - 25, 9 + this.bottomBarHeight, true, (short)level);
										// Both links are renewed because opponentFighter has just been
										// re-initialised.
										this.playerFighter.opponent = this.opponentFighter;
										this.opponentFighter.opponent = this.playerFighter;
										this.resetState();
										this.state = 27;
										this.fightSoundPlayed = false;
										return;
									}
								}
								// Any key during the tallies switches them to fast speed.
								if(this.keyPressed) {
									this.fastTally = true;
									this.clearKeys();
								}
							}
						}
					}
					if(this.dizzyShown) {
						this.superbBannerTimer++;
					}
					// The shared effect loops by restarting whenever it finishes while either
					// fighter is in state 22.
					if((this.playerFighter.state == 22 || this.opponentFighter.state == 22) && !this.dizzyStarsSprite.advanceFrame()) {
						this.dizzyStarsSprite.setDirection(true);
					}
					// These effects end when their animation completes; stars 2 to 4 also wait for their
					// delay to reach zero.
					if(this.star1Active && !this.star1Sprite.advanceFrame()) {
						this.star1Active = false;
					}
					if(this.star2Active && this.star2Delay == 0 && !this.star2Sprite.advanceFrame()) {
						this.star2Active = false;
					}
					if(this.star3Active && this.star3Delay == 0 && !this.star3Sprite.advanceFrame()) {
						this.star3Active = false;
					}
					if(this.star4Active && this.star4Delay == 0 && !this.star4Sprite.advanceFrame()) {
						this.star4Active = false;
					}
					if(this.freezeTimer <= 0) {
						this.updateArena();
						if(!this.roundOver) {
							// The player's meter gains 1 per tick, or 1 every other tick once
							// unlockedCharacters is 7 or more. The opponent gains 1 per tick plus 1 more
							// on even ticks when characterType is 4. Both are capped at 256.
							if(this.playerFighter.superMeter < 256) {
								if(this.unlockedCharacters >= 7) {
									if((this.frameCounter & 1) == 0) {
										this.playerFighter.superMeter++;
									}
								}
								else {
									this.playerFighter.superMeter++;
								}
								if(this.playerFighter.superMeter >= 256) {
									this.playerFighter.superMeter = 256;
								}
							}
							if(this.opponentFighter.superMeter < 256) {
								this.opponentFighter.superMeter++;
								if(this.opponentFighter.characterType >= 4 && this.opponentFighter.characterType < 5 && (this.frameCounter & 1) == 0) {
									this.opponentFighter.superMeter++;
								}
								if(this.opponentFighter.superMeter >= 256) {
									this.opponentFighter.superMeter = 256;
								}
							}
						}
						// Once the round is over both fighters get neutral input.
						if(this.roundOver) {
							this.playerFighter.decideAction(0, 0, false, false, false, false);
							this.opponentFighter.decideAction(0, 0, false, false, false, false);
						}
						else {
							int kickPower = 0;
							int punchPower = 0;
							boolean leftB = this.leftPressed;
							boolean rightB = this.rightPressed;
							boolean upB = this.upPressed;
							boolean downB = this.downPressed;
							// Number keys 2, 4, 6 and 8 act as directions and key 5 as fire.
							if(this.key2Pressed) {
								upB = true;
							}
							if(this.key4Pressed) {
								leftB = true;
							}
							if(this.key5Pressed) {
								this.firePressed = true;
							}
							if(this.key6Pressed) {
								rightB = true;
							}
							if(this.key8Pressed) {
								downB = true;
							}
							if(this.randomMovesEnabled) {
								if(this.altFirePressed) {
									this.firePressed = true;
								}
								// fire picks a random move
								if(this.firePressed) {
									// random(300) gives power 1, 2 or 3 in equal thirds. The power
									// goes to kickPower with odds below 50 out of 100, or 10 for
									// characterType 3; otherwise it goes to punchPower.
									this.firePressed = false;
									this.key5Pressed = false;
									this.altFirePressed = false;
									int power;
									int r = random(300);
									if(r < 100) {
										power = 1;
									}
									else if(r < 200) {
										power = 2;
									}
									else {
										power = 3;
									}
									int threshold = 50;
									if(this.playerFighter.characterType == 3) {
										threshold = 10;
									}
									if(random(100) < threshold) {
										kickPower = power;
										punchPower = 0;
									}
									else {
										kickPower = 0;
										punchPower = power;
									}
								}
							}
							else if(!this.playerFighter.sprite.mirrorX) {
								// When several buttons are held, the last check wins, so fire
								// beats the medium button.
								if(this.punchLightPressed) {
									punchPower = 1;
								}
								if(this.punchMediumPressed) {
									punchPower = 2;
								}
								if(this.firePressed) {
									punchPower = 3;
								}
								if(this.kickLightPressed) {
									kickPower = 1;
								}
								if(this.kickMediumPressed) {
									kickPower = 2;
								}
								if(this.kickHeavyPressed) {
									kickPower = 3;
								}
							}
							else {
								// A flipped sprite mirrors the mapping: light and heavy swap
								// between 1 and 3, and medium stays 2.
								if(this.punchLightPressed) {
									punchPower = 3;
								}
								if(this.punchMediumPressed) {
									punchPower = 2;
								}
								if(this.firePressed) {
									punchPower = 1;
								}
								if(this.kickLightPressed) {
									kickPower = 3;
								}
								if(this.kickMediumPressed) {
									kickPower = 2;
								}
								if(this.kickHeavyPressed) {
									kickPower = 1;
								}
							}
							// Clears the one-shot presses; left and right stay set, so a held
							// direction keeps acting.
							this.upPressed = false;
							this.downPressed = false;
							this.key2Pressed = false;
							this.key8Pressed = false;
							this.punchLightPressed = false;
							this.punchMediumPressed = false;
							this.key5Pressed = false;
							this.kickLightPressed = false;
							this.kickMediumPressed = false;
							this.kickHeavyPressed = false;
							this.firePressed = false;
							this.playerFighter.decideAction(kickPower, punchPower, leftB, rightB, upB, downB);
							this.opponentFighter.decideAction(0, 0, false, false, false, false);
						}
						// The opponent's collision is resolved only when the player's call returns
						// false.
						if(!this.resolveCollision(this.playerFighter)) {
							this.resolveCollision(this.opponentFighter);
						}
						if(this.effect7Delay <= 0) {
							if(this.effect7Active && !this.effect7Sprite.advanceFrame()) {
								this.effect7Active = false;
							}
						}
						else {
							this.effect7Delay--;
						}
						if(this.effect8Delay <= 0) {
							if(this.effect8Active && !this.effect8Sprite.advanceFrame()) {
								this.effect8Active = false;
							}
						}
						else {
							this.effect8Delay--;
						}
						if(this.effect9Delay <= 0) {
							if(this.effect9Active && !this.effect9Sprite.advanceFrame()) {
								this.effect9Active = false;
							}
						}
						else {
							this.effect9Delay--;
						}
						if(this.effect1Delay <= 0) {
							if(this.effect1Active && !this.effect1Sprite.advanceFrame()) {
								this.effect1Active = false;
							}
						}
						else {
							this.effect1Delay--;
						}
						if(this.effect2Delay <= 0) {
							if(this.effect2Active && !this.effect2Sprite.advanceFrame()) {
								this.effect2Active = false;
							}
						}
						else {
							this.effect2Delay--;
						}
						if(this.effect3Delay <= 0) {
							if(this.effect3Active && !this.effect3Sprite.advanceFrame()) {
								this.effect3Active = false;
							}
						}
						else {
							this.effect3Delay--;
						}
						if(this.effect4Delay <= 0) {
							if(this.effect4Active && !this.effect4Sprite.advanceFrame()) {
								this.effect4Active = false;
							}
						}
						else {
							this.effect4Delay--;
						}
						if(this.effect5Delay <= 0) {
							if(this.effect5Active && !this.effect5Sprite.advanceFrame()) {
								this.effect5Active = false;
							}
						}
						else {
							this.effect5Delay--;
						}
						if(this.effect6Delay <= 0) {
							if(this.effect6Active && !this.effect6Sprite.advanceFrame()) {
								this.effect6Active = false;
							}
						}
						else {
							this.effect6Delay--;
						}
						if(this.effect10Delay <= 0) {
							if(this.effect10Active && !this.effect10Sprite.advanceFrame()) {
								this.effect10Active = false;
							}
						}
						else {
							this.effect10Delay--;
						}
						if(this.effect11Delay <= 0) {
							if(this.effect11Active && !this.effect11Sprite.advanceFrame()) {
								this.effect11Active = false;
							}
						}
						else {
							this.effect11Delay--;
						}
						if(this.effect12Delay <= 0) {
							if(this.effect12Active && !this.effect12Sprite.advanceFrame()) {
								this.effect12Active = false;
							}
						}
						else {
							this.effect12Delay--;
						}
						// Each step that spends one slowMotionSteps unit holds the simulation for the
						// next four ticks.
						if(this.slowMotionSteps > 0) {
							this.slowMotionSteps--;
							this.freezeTimer = 4;
						}
					}
					else {
						this.freezeTimer--;
					}
					// Runs every tick, even while freezeTimer holds the simulation.
					this.star2Delay--;
					this.star3Delay--;
					this.star4Delay--;
					if(this.star2Delay < 0) {
						this.star2Delay = 0;
					}
					if(this.star3Delay < 0) {
						this.star3Delay = 0;
					}
					if(this.star4Delay < 0) {
						this.star4Delay = 0;
					}
				}
				else {
					this.popupTicks++;
					// From the resumable state, select resumes and back moves to the final state.
					// From the final state, select goes to the menu and back resumes. Each state
					// change zeroes popupTicks.
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						if(this.quitPrompt) {
							this.enterScene(13);
							return;
						}
						this.popupOpen = false;
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.backPressed = false;
						if(this.quitPrompt) {
							this.popupOpen = false;
						}
						else {
							this.quitPrompt = true;
							this.popupTicks = 0;
						}
					}
				}
				return;
			}
			if(this.state == 6 || this.state == 27) {
				// Both fighters with a nonzero difficulty: any confirm key leaves for the menu.
				if(this.playerFighter.difficulty != 0 && this.opponentFighter.difficulty != 0 && (this.firePressed || this.selectPressed || this.backPressed)) {
					if(this.soundMode == 2) {
						this.menuSelectSound.play();
					}
					this.enterScene(13);
					return;
				}
				if(!this.popupOpen) {
					this.updateArena();
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						this.popupOpen = true;
						this.quitPrompt = false;
						this.popupTicks = 0;
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						this.popupOpen = true;
						this.quitPrompt = true;
						this.popupTicks = 0;
					}
					// Refills time by 2, 4 or 6 units per tick up to roundTime, so from zero at
					// roundTime 60 it is full in 15 ticks.
					if(this.roundTime == 30) {
						this.countdown += 2;
					}
					if(this.roundTime == 60) {
						this.countdown += 4;
					}
					if(this.roundTime == 90) {
						this.countdown += 6;
					}
					if(this.countdown > this.roundTime) {
						this.countdown = this.roundTime;
					}
					// Health refills 24 per tick, except the player in mode 47 after the first
					// round, who gains only 2 per tick during the first 16 frames and mostly keeps
					// the health carried over.
					if(this.gameMode != 47 || this.roundNumber == 1) {
						this.playerFighter.health += 24;
					}
					else if(this.frameCounter < 16) {
						this.playerFighter.health += 2;
					}
					if(this.playerFighter.health > 256) {
						this.playerFighter.health = 256;
					}
					this.opponentFighter.health += 24;
					if(this.opponentFighter.health > 256) {
						this.opponentFighter.health = 256;
					}
					this.playerFighter.decideAction(0, 0, false, false, false, false);
					this.opponentFighter.decideAction(0, 0, false, false, false, false);
					int limit = 112;
					if(this.firePressed) {
						this.firePressed = false;
						// Outside mode 47, fire between frames 11 and 79 skips ahead to frame 80.
						if(this.frameCounter > 10 && this.frameCounter < 80 && this.gameMode != 47) {
							this.frameCounter = 80;
						}
					}
					// Scene 6 lasts 112 frames and scene 27 only 60 before the round in scene 7
					// begins.
					if(this.state == 27) {
						limit = 60;
					}
					if(this.frameCounter > limit) {
						this.frameCounter = 0;
						this.state = 7;
						this.playerFighter.controlLocked = false;
						this.opponentFighter.controlLocked = false;
					}
				}
				else {
					this.popupTicks++;
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.clearKeys();
						if(this.quitPrompt) {
							this.enterScene(13);
						}
						else {
							this.popupOpen = false;
						}
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.menuSelectSound.play();
						}
						this.backPressed = false;
						if(this.quitPrompt) {
							this.popupOpen = false;
						}
						else {
							this.quitPrompt = true;
							this.popupTicks = 0;
						}
					}
				}
				return;
			}
			if(this.state == 10) {
				try {
					// A 5 ms pause on every tick of this scene.
					Thread.sleep(5L);
				} catch(InterruptedException interruptedexception) { /* empty */ }
				this.updateArena();
				if(!this.popupOpen) {
					if(this.selectPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						// Select opens the overlay when no stage is running or all stages are
						// done; during an active stage it adds 1000 to tutorialStepTimer so the stage
						// ends on this tick.
						if(!this.tutorialStepPassed || this.tutorialStep >= this.tutorialStepCount) {
							this.clearKeys();
							this.popupOpen = true;
							this.quitPrompt = false;
							this.popupTicks = 0;
						}
						else {
							this.tutorialStepTimer += 1000;
						}
					}
					// From tutorialStep 12 on, the superLocked flag is cleared, health and time refill,
					// and the super meter fills by 2 per tick.
					if(this.tutorialStep > 11) {
						this.playerFighter.superLocked = false;
						if(this.playerFighter.health < 256) {
							this.playerFighter.health += 4;
						}
						else {
							this.playerFighter.health = 256;
						}
						if(this.opponentFighter.health < 256) {
							this.opponentFighter.health += 4;
						}
						else {
							this.opponentFighter.health = 256;
						}
						if(this.playerFighter.superMeter < 256) {
							this.playerFighter.superMeter += 2;
						}
						else {
							this.playerFighter.superMeter = 256;
						}
						this.countdown++;
						if(this.countdown > this.roundTime) {
							this.countdown = this.roundTime;
						}
					}
					if(this.backPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.backPressed = false;
						this.popupOpen = true;
						this.quitPrompt = true;
						this.popupTicks = 0;
					}
					int kickPower = 0;
					int punchPower = 0;
					boolean leftB = this.leftPressed;
					boolean rightB = this.rightPressed;
					boolean upB = this.upPressed;
					boolean downB = this.downPressed;
					if(this.key2Pressed) {
						upB = true;
					}
					if(this.key4Pressed) {
						leftB = true;
					}
					if(this.key5Pressed) {
						this.firePressed = true;
					}
					if(this.key6Pressed) {
						rightB = true;
					}
					if(this.key8Pressed) {
						downB = true;
					}
					if(this.altFirePressed) {
						this.firePressed = true;
					}
					// Fire always picks a random move here, whatever randomMovesEnabled says.
					if(this.firePressed) {
						this.firePressed = false;
						this.key5Pressed = false;
						this.altFirePressed = false;
						int power;
						int r = random(300);
						if(r < 100) {
							power = 1;
						}
						else if(r < 200) {
							power = 2;
						}
						else {
							power = 3;
						}
						int threshold = 50;
						if(this.playerFighter.characterType == 3) {
							threshold = 10;
						}
						if(random(100) < threshold) {
							kickPower = power;
							punchPower = 0;
						}
						else {
							kickPower = 0;
							punchPower = power;
						}
					}
					this.opponentFighter.hittable = false;
					this.playerFighter.decideAction(kickPower, punchPower, leftB, rightB, upB, downB);
					// The opponent is pinned 70 pixels ahead during the player's collision check
					// and 30 pixels ahead otherwise.
					this.opponentFighter.sprite.screenX = this.playerFighter.sprite.screenX + 70;
					this.opponentFighter.sprite.posX = this.playerFighter.sprite.posX + 70;
					this.resolveCollision(this.playerFighter);
					this.opponentFighter.sprite.screenX = this.playerFighter.sprite.screenX + 30;
					this.opponentFighter.sprite.posX = this.playerFighter.sprite.posX + 30;
					this.upPressed = false;
					this.downPressed = false;
					// a stage is passed once the player performs one of its required moves
					if(this.tutorialStep < this.tutorialStepCount) {
						if(this.tutorialMoveCounts[this.tutorialStep] > 0) {
							for(int i = 0; i < this.tutorialMoveCounts[this.tutorialStep]; i++) {
								if(this.playerFighter.state == this.tutorialMoves[this.tutorialStep][i]) {
									this.tutorialStepPassed = true;
								}
							}
						}
					}
					else {
						// Keeps tutorialStep within the arrays once it has run past the last entry.
						this.tutorialStep = (byte)(this.tutorialStepCount - 1);
					}
					if(this.tutorialStepPassed && this.tutorialStep < this.tutorialStepCount) {
						// Stage timing: 1 per tick, plus 20 more on tutorialStep 0, so tutorialStep 0 passes
						// after 3 ticks (21, 42, 63) and later stages after 61.
						if(this.tutorialStep == 0) {
							this.tutorialStepTimer += 20;
						}
						this.tutorialStepTimer++;
						if(this.tutorialStepTimer > 60) {
							this.tutorialStepPassed = false;
							this.tutorialStep++;
							// Each new stage opens the overlay. A stage with no listed states
							// starts active at 50 and passes 11 ticks after resuming; otherwise
							// its listed states are allowed for the player.
							if(this.tutorialStep < this.tutorialStepCount) {
								this.clearKeys();
								this.popupOpen = true;
								this.quitPrompt = false;
								this.popupTicks = 0;
								this.tutorialStepTimer = 0;
								if(this.tutorialMoveCounts[this.tutorialStep] <= 0) {
									this.tutorialStepPassed = true;
									this.tutorialStepTimer = 50;
								}
								else {
									for(int i = 0; i < this.tutorialMoveCounts[this.tutorialStep]; i++) {
										this.playerFighter.allowedStates[this.tutorialMoves[this.tutorialStep][i]] = true;
									}
								}
							}
						}
					}
				}
				else {
					this.playerFighter.decideAction(0, 0, false, false, false, false);
					this.opponentFighter.sprite.screenX = this.playerFighter.sprite.screenX + 30;
					this.opponentFighter.sprite.posX = this.playerFighter.sprite.posX + 30;
					this.popupTicks++;
					// With quitPrompt set, select restores the sound flags, saves, and enters the
					// scene kept in trainingReturnScene. Without it, select does nothing and back first
					// switches to the final state; back again then resumes.
					if(this.selectPressed && this.quitPrompt) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.firstRun = false;
						this.stopMusic();
						this.tutorialPending = false;
						this.saveState();
						this.enterScene(this.trainingReturnScene);
					}
					else if(this.backPressed) {
						if(this.soundMode == 2) {
							this.clickSound.play();
						}
						this.backPressed = false;
						if(this.quitPrompt) {
							this.popupOpen = false;
						}
						else {
							this.quitPrompt = true;
							this.popupTicks = 0;
						}
					}
				}
			}
		}
	}


	/*
	 * Draws the heads-up display of a two-fighter match and starts short-lived effect bursts. Drawing
	 * always happens at device coordinates that are twice the logical coordinates, so every position
	 * and size is multiplied by 2 just before the Graphics call. drawTrainingHud draws the top band: frames,
	 * super meters, health bars, avatars, timer and a pop-up box. drawFooter draws the bottom strip,
	 * and drawCaptionText draws a centred message above that strip. spawnEffect and placeEffectTrio draw
	 * nothing: they place trios of sprites and set the flags and counters for one effect group.
	 * Blinking comes from the shared frameCounter and popupTicks, where (value & 0xf) <= 7 keeps an
	 * element visible for 8 of every 16 frames.
	 */

	/**
	 * One screen holds the state for both fighters, so every effect group has its own fixed sprites,
	 * flags and counters instead of a pooled list.
	 */

    // Reads a list of rectangles and then a list of dots from the reader and draws them at double scale.
    private void drawCaption(Graphics g, DataReader caption, int ox, int oy) {
        // Rewinding first lets the same reader be drawn again every frame. The data is a count
        // followed by rectangles of four bytes x0, y0, x1, y1 with inclusive ends. For example
        // x0=3 and x1=5 with ox=0 gives device x 6 and width 6.
        caption.position = 0;
        // The count is not masked, so a value that reads as zero or negative skips the list
        // entirely.
        int c = caption.readByte();
        g.setColor(0xff0000);
        while (c > 0) {
            int x0 = caption.readByte() & 0xff;
            int y0 = caption.readByte() & 0xff;
            g.fillRect((x0 + ox) * 2, (y0 + oy) * 2, ((caption.readByte() & 0xff) - x0 + 1) * 2, ((caption.readByte() & 0xff) - y0 + 1) * 2);
            c--;
        }
        g.setColor(0xffffff);
        // Second list: a count, then x, y pairs, each filling a 2x2 device block, which is one
        // logical pixel.
        c = caption.readByte();
        while (c > 0) {
            g.fillRect(((caption.readByte() & 0xff) + ox) * 2, ((caption.readByte() & 0xff) + oy) * 2, 2, 2);
            c--;
        }
    }

    // Draws the given text in a framed box near the bottom of the screen; tighter letter spacing is used if it is too wide.
    private void drawCaptionText(Graphics g, int xRel, int yRel, int msgId) {
        if (messageTexts[140] == "") {
            return;
        }
        // An empty entry for msgId draws nothing; message 144 also gets roundNumber appended after a
        // space.
        String str = messageTexts[msgId];
        if (str != "") {
            if (msgId == 144) {
                str = new StringBuffer().append(str).append(" ").append(roundNumber).toString();
            }
            // Spacing 1 is tried first and spacing 0 is used when the text would not fit within 3
            // logical pixels of each screen edge.
            int letterSpacing = 1;
            if (measureText(str, letterSpacing, true) > screenWidth - 6) {
                letterSpacing = 0;
            }
            int captionWidth = measureText(str, letterSpacing, true);
            // The xRel and yRel arguments are overwritten, so callers cannot place the box. Shift
            // binds looser than minus, so with screenWidth 176 and width 100 the text starts at
            // 38.
            xRel = screenWidth - captionWidth >> 1;
            // The box top sits fontHeight + 12 above the top of the bottom strip, which is bottomBarHeight
            // tall.
            yRel = screenHeight - bottomBarHeight - fontHeight - 12;
            g.setColor(255, 0, 89);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            // The fill and the white outline share one rectangle that pads the text by 7 on each
            // side.
            g.fillRect((xRel - 7) * 2, yRel * 2, (captionWidth + 14) * 2, (fontHeight + 7) * 2);
            g.setColor(0xffffff);
            g.drawRect((xRel - 7) * 2, yRel * 2, (captionWidth + 14) * 2, (fontHeight + 7) * 2);
            // The taller layout moves the text down one pixel so it stays centred in the box.
            if (bottomBarHeight > 20) ++yRel;
            drawText(g, str, xRel, yRel + 4, letterSpacing, 0);
        }
    }

    public final void spawnEffect(int effectKind, int effectVariant, int effectX, int effectY) {
        // In scenes 10 and 8 no effect starts.
        if (state != 10 && state != 8) {
            // Source 0 uses the effect7Sprite to effect9Sprite trio. It is refused while any of its three
            // flags is still set, so a running burst is never restarted.
            if (effectKind == 0) {
                if (effect7Active | effect8Active | effect9Active) return;

                effect7Active = effect8Active = effect9Active = true;

                effect7Sprite.posX = effectX - 6;
                effect7Sprite.posY = effectY;

                effect8Sprite.posX = effectX;
                effect8Sprite.posY = effectY;

                effect9Sprite.posX = effectX + 6;
                effect9Sprite.posY = effectY;

                // effectVariant 0 and 2 swap the two delays (0/6 or 6/0) and keep effect8Delay at 3. Any other
                // effectVariant spreads the trio by one more pixel, raises the middle sprite by 2 and uses
                // 3/0/3. Example: with effectVariant 1 and effectX 50 the sprites land at x 49, 50 and 57.
                effect8Delay = 3;
                if (effectVariant == 0) {
                    effect7Delay = 0;
                    effect9Delay = 6;
                } else if (effectVariant == 2) {
                    effect7Delay = 6;
                    effect9Delay = 0;
                } else {
                    effect7Sprite.posX--;
                    effect9Sprite.posX++;
                    effect8Sprite.posY -= 2;
                    effect7Delay = 3;
                    effect8Delay = 0;
                    effect9Delay = 3;
                }
                effect7Sprite.setDirection(true);
                effect8Sprite.setDirection(true);
                effect9Sprite.setDirection(true);
            } else if (effectKind == 1) {
                // Source 1 repeats the same pattern for the second trio, with effect11Delay,
                // effect10Delay and effect12Delay as its delays.
                if (effect10Active | effect11Active | effect12Active) return;

                effect10Active = effect11Active = effect12Active = true;

                effect10Sprite.posX = effectX - 6;
                effect10Sprite.posY = effectY;

                effect11Sprite.posX = effectX;
                effect11Sprite.posY = effectY;

                effect12Sprite.posX = effectX + 6;
                effect12Sprite.posY = effectY;

                effect11Delay = 3;
                if (effectVariant == 0) {
                    effect10Delay = 0;
                    effect12Delay = 6;
                } else if (effectVariant == 2) {
                    effect10Delay = 6;
                    effect12Delay = 0;
                } else {
                    effect10Sprite.posX--;
                    effect12Sprite.posX++;
                    effect11Sprite.posY -= 2;
                    effect10Delay = 3;
                    effect11Delay = 0;
                    effect12Delay = 3;
                }
                effect10Sprite.setDirection(true);
                effect11Sprite.setDirection(true);
                effect12Sprite.setDirection(true);
            } else if (effectKind == 2) {
                // Source 2 has no busy check, so a new call restarts the burst. effectVariant 1 drives
                // effect4Sprite to effect6Sprite and their flags; every other effectVariant drives effect1Sprite,
                // effect2Sprite and effect3Sprite. placeEffectTrio places the same trio that is armed here.
                if (effectVariant != 1) {
                    effect1Active = true;
                    effect2Active = true;
                    effect3Active = true;
                    placeEffectTrio(effectVariant, effectX, effectY);
                    effect1Delay = 0;
                    effect2Delay = 4;
                    effect3Delay = 2;
                    effect1Sprite.setDirection(true);
                    effect2Sprite.setDirection(true);
                    effect3Sprite.setDirection(true);
                } else {
                    effect4Active = true;
                    effect5Active = true;
                    effect6Active = true;
                    placeEffectTrio(effectVariant, effectX, effectY);
                    effect4Delay = 0;
                    effect5Delay = 4;
                    effect6Delay = 2;
                    effect4Sprite.setDirection(true);
                    effect5Sprite.setDirection(true);
                    effect6Sprite.setDirection(true);
                }
            } else if (effectKind == 3) {
                // Source 3 is refused while a star hit is still shown.
                if (star1Active) {
                    return;
                }
                // The vertical base always comes from the left fighter's sprite and is offset by effectY,
                // whichever fighter caused the hit.
                Sprite sp = playerFighter.sprite;
                int starY = effectY + toScreenY(sp.posY, sp.height, sp.layer);
                star1Active = true;
                star1Sprite.posX = effectX;
                star1Sprite.posY = starY;
                star1Sprite.selectAnimation("starHit");
                // effectVariant 1 adds three extra stars around the hit point (+4,+6; -5,+6; 0,-7), each
                // with its own counter, and sets freezeTimer to 8.
                if (effectVariant == 1) {
                    star2Sprite.selectAnimation("starHit");
                    star3Sprite.selectAnimation("starHit");
                    star4Sprite.selectAnimation("starHit");
                    freezeTimer = 8;

                    star2Sprite.posX = effectX + 4;
                    star2Sprite.posY = starY + 6;
                    star3Sprite.posX = effectX - 5;
                    star3Sprite.posY = starY + 6;
                    star4Sprite.posX = effectX + 0;
                    star4Sprite.posY = starY - 7;
                    star2Active = true;
                    star2Delay = 10;
                    star2Sprite.setDirection(true);
                    star3Active = true;
                    star3Delay = 3;
                    star3Sprite.setDirection(true);
                    star4Active = true;
                    star4Delay = 6;
                    star4Sprite.setDirection(true);
                }
                // Every star hit guarantees a freezeTimer of at least 3, even without the extra
                // stars.
                if (freezeTimer < 3) {
                    freezeTimer = 3;
                }
                star1Sprite.setDirection(true);
            } else if (effectKind == 4) {
                if (star1Active) return;
                Sprite sp = playerFighter.sprite;
                effectX = effectX - 6;
                int starY = effectY + (toScreenY(sp.posY, sp.height, sp.layer) - 8);
                star1Active = true;
                star1Sprite.posX = effectX;
                star1Sprite.posY = starY;
                star1Sprite.selectAnimation("starHit2");
                if (effectVariant == 1) {
                    star2Sprite.selectAnimation("starHit2");
                    star3Sprite.selectAnimation("starHit2");
                    star4Sprite.selectAnimation("starHit2");
                    freezeTimer = 8;

                    star2Sprite.posX = effectX + 4;
                    star2Sprite.posY = starY + 6;
                    star3Sprite.posX = effectX - 5;
                    star3Sprite.posY = starY + 6;
                    star4Sprite.posX = effectX + 0;
                    star4Sprite.posY = starY - 7;
                    star2Active = true;
                    star2Delay = 10;
                    star2Sprite.setDirection(true);
                    star3Active = true;
                    star3Delay = 3;
                    star3Sprite.setDirection(true);
                    star4Active = true;
                    star4Delay = 6;
                    star4Sprite.setDirection(true);
                }
                if (freezeTimer < 3) {
                    freezeTimer = 3;
                }
                star1Sprite.setDirection(true);
            }
        }
    }

    public final void placeEffectTrio(int trioPattern, int trioX, int trioY) {
        // The mode check is repeated because this method is public and may be called directly; a
        // trioPattern outside 0 to 2 moves nothing.
        if (state == 10 || state == 8) return;
        // trioPattern 0 and 2 arrange effect1Sprite to effect3Sprite in two different triangles around the
        // point; trioPattern 1 places effect4Sprite to effect6Sprite instead.
        if (trioPattern == 0) {
            effect1Sprite.posX = trioX - 2;
            effect1Sprite.posY = trioY - 1;

            effect2Sprite.posX = trioX + 2;
            effect2Sprite.posY = trioY - 7;

            effect3Sprite.posX = trioX + 4;
            effect3Sprite.posY = trioY + 1;
        } else if (trioPattern == 1) {
            effect4Sprite.posX = trioX + 2;
            effect4Sprite.posY = trioY + 3;

            effect5Sprite.posX = trioX - 4;
            effect5Sprite.posY = trioY - 5;

            effect6Sprite.posX = trioX + 5;
            effect6Sprite.posY = trioY - 9;
        } else if (trioPattern == 2) {
            effect1Sprite.posX = trioX;
            effect1Sprite.posY = trioY - 6;

            effect2Sprite.posX = trioX + 4;
            effect2Sprite.posY = trioY + 4;

            effect3Sprite.posX = trioX - 4;
            effect3Sprite.posY = trioY + 5;
        }
    }

    private void drawFooter(Graphics g, int slideY, boolean trainingMode) {
        g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        // The backdrop is drawn at the top of the bottom strip; slideY shifts the whole strip
        // vertically.
        g.drawImage(footerImage, 0, (screenHeight - bottomBarHeight + slideY) * 2, 0);
        int tNormal = 0;
        int tSpecial = 0;
        // Text sits 13 above the bottom edge, or 18 in the tall layout.
        int yText = screenHeight - 13 + slideY;
        if (bottomBarHeight > 20) {
            yText -= 5;
        }
        if (!trainingMode) {
            // Outside training mode, the strip shows the left fighter's score only when either fighter has
            // difficulty 0. The score is centred and moved 2 to the left.
            if (playerFighter.difficulty == 0 || opponentFighter.difficulty == 0) {
                String myScore = Integer.toString(playerFighter.score);

                drawText(g, myScore, (screenWidth - measureText(myScore, 1, true) >> 1) - 2, yText + 1, 1, 4);

                // Label pairs by exit phase: while playing, 9 and 10 are steady. While popupOpen, 12
                // blinks with popupTicks and 10 stays. Once exit is done, 14 and 15 blink together.
                if (!popupOpen) {
                    tNormal = 9;
                    tSpecial = 10;
                } else if (!quitPrompt) {
                    if ((popupTicks & 0xf) <= 7) {
                        tNormal = 12;
                    }
                    tSpecial = 10;
                } else if ((popupTicks & 0xf) <= 7) {
                    tNormal = 14;
                    tSpecial = 15;
                }

            } else {
                // Otherwise only label 16 is drawn, centred across the width, 3 higher when bottomBarHeight
                // is 20 or more. The early return skips the shared label drawing below.
                if (bottomBarHeight < 20) {
                    drawMessageBox(g, 16, 0, screenHeight - smallFontHeight * 2 + slideY, screenWidth, -1, -1);
                } else {
                    drawMessageBox(g, 16, 0, screenHeight - smallFontHeight * 2 + slideY - 3, screenWidth, -1, -1);
                }
                return;
            }

        } else if (!popupOpen) {
            // In training mode, label 19 appears while playing and 20 while popupOpen. The second
            // label is 10 for trainingReturnScene 13 and 65 otherwise, and after tutorialStep 11 it blinks with
            // frameCounter.
            tNormal = 19;
            if (trainingReturnScene == 13) {
                tSpecial = 10;
            } else {
                tSpecial = 65;
            }
            if (tutorialStep > 11 && (frameCounter & 0xf) <= 7) {
                tSpecial = 0;
            }
        } else if (!quitPrompt) {
            tNormal = 20;
            if (trainingReturnScene == 13) {
                tSpecial = 10;
            } else {
                tSpecial = 65;
            }
        } else if ((popupTicks & 0xf) <= 7) {
            tNormal = 14;
            tSpecial = 15;
        }
        int xText = 5;
        if (bottomBarHeight > 20) {
            xText = 9;
        }
        // A zero means no label; both labels are drawn at the same position, the second over the
        // first.
        if (tNormal != 0) {
            drawMessageBox(g, tNormal, xText, yText, screenWidth, -1, -1);
        }
        if (tSpecial != 0) {
            drawMessageBox(g, tSpecial, xText, yText, screenWidth, -1, -1);
        }
    }

    // Draws the top HUD: portraits, super meters, health bars, avatars, timer and the pop-up box.
    private void drawTrainingHud(Graphics g, int xOff) {
        int leftX = 4;
        int topY = 6;
        int barW = 64;
        int barH = 5;
        int barPad = 4;
        int healthY = 8;
        int barInset = 2;
        int meterWidth = 27;
        int gaugeH = 3;
        int textDy = 0;
        // Half the frame image width selects the layout. For example a 170-wide image gives 85,
        // which is above 80, so the larger bars, thicker gauges and extra offsets are used.
        int halfWidth = energyImage.getWidth() / 2;
        int meterY = 6 + (energyImage.getHeight() / 2 + 2);
        if (halfWidth > 80) {
            textDy = 8;
            barPad = 5;
            healthY = 8;
            barW = 84;
            barH = 7;
            barInset = 3;
            meterWidth = 32;
            gaugeH = 5;
            leftX += 2;
            topY += 3;
            healthY += 3;
            meterY += 7;
        }
        // screenWidth - leftX is the right margin, and rightImageX moves left from it by half the frame
        // width to give the right-hand frame's origin.
        int rightImageX = (screenWidth - leftX) - (energyImage.getWidth() / 2);
        g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        // Frames blink through the fade until tutorialStep passes 9.
        if ((popupTicks & 0xf) <= 7 || tutorialStep > 9) {
            g.drawImage(energyImage, (leftX + xOff) * 2, (topY) * 2, 0);
            g.drawImage(energyImage, (rightImageX - xOff) * 2, (topY) * 2, 0);
        }
        // The condition fails only when tutorialStep is exactly 11 and popupTicks is in its off half, so
        // the meters blink only in that stage.
        if ((popupTicks & 0xf) <= 7 || tutorialStep > 11 || tutorialStep < 11) {
            // leftMeterX centres the meter bar under the left frame, and it is reused as the left
            // edge of the left gauge fills.
            int leftMeterX = (leftX + xOff) + ((energyImage.getWidth() / 2) - (barImage.getWidth() / 2));
            g.drawImage(barImage, leftMeterX * 2, meterY * 2, 0);
            g.drawImage(barImage, (rightImageX - xOff) * 2, meterY * 2, 0);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            // superMeter is in 256ths of the gauge. A value of 128 with meterWidth 27 gives 13
            // pixels. At 256 or more the colours flash on 2 of every 4 frames.
            int meterFill = (meterWidth * playerFighter.superMeter) >> 8;
            g.setColor(0xff00);
            if (playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xff0000);
            }

            g.fillRect((leftMeterX + barInset) * 2, (meterY + 1) * 2, meterFill * 2, gaugeH * 2);
            g.setColor(0xd6ff00);
            if (playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xffa000);
            }
            // A 1-pixel highlight over the top of the gauge; the next fill adds a 1-pixel shade at
            // its bottom row.
            g.fillRect((leftMeterX + barInset) * 2, (meterY + 1) * 2, meterFill * 2, 2);

            g.setColor(0xb28b);
            if (playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xa00000);
            }
            g.fillRect((leftMeterX + barInset) * 2, (meterY + gaugeH) * 2, meterFill * 2, 2);
            meterFill = (meterWidth * opponentFighter.superMeter) >> 8;
            g.setColor(0xff00);
            if (opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xff0000);
            }
            int rightMeterX = (rightImageX - xOff);
            // The right gauge is anchored at the centre of its bar minus the inset and grows
            // leftward, so the mirrored gauges fill toward each other.
            g.fillRect(((rightMeterX + (barImage.getWidth() / 2)) - (barInset + meterFill)) * 2, (meterY + 1) * 2, meterFill * 2, gaugeH * 2);
            g.setColor(0xd6ff00);
            if (opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xffa000);
            }
            g.fillRect(((rightMeterX + (barImage.getWidth() / 2)) - (barInset + meterFill)) * 2, (meterY + 1) * 2, meterFill * 2, 2);
            g.setColor(0xb28b);
            if (opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1) {
                g.setColor(0xa00000);
            }
            g.fillRect(((rightMeterX + (barImage.getWidth() / 2)) - (barInset + meterFill)) * 2, (meterY + gaugeH) * 2, meterFill * 2, 2);
        }
        if ((popupTicks & 0xf) <= 7 || tutorialStep > 9) {
            // health is also in 256ths: 200 on a 64-wide bar gives 50 pixels.
            int healthL = (barW * playerFighter.health) >> 8;
            int healthR = (barW * opponentFighter.health) >> 8;
            g.setColor(0xffd02e);
            g.fillRect((leftX + barPad + xOff) * 2, (healthY) * 2, healthL * 2, barH * 2);
            // The right bar starts at barW minus its length past the pad, so it stays
            // right-aligned and shrinks toward the outer edge.
            g.fillRect(((rightImageX + barPad) + ((barW - healthR) - xOff)) * 2, (healthY) * 2, healthR * 2, barH * 2);

            g.setColor(0xffff00);
            // Each health bar gets a 1-logical-pixel top highlight and, below, a 1-pixel shade on
            // its last row.
            g.fillRect((leftX + barPad + xOff) * 2, (healthY) * 2, healthL * 2, 4);
            g.fillRect(((rightImageX + barPad) + ((barW - healthR) - xOff)) * 2, (healthY) * 2, healthR * 2, 4);

            g.setColor(0xffa45d);
            g.fillRect((leftX + barPad + xOff) * 2, (healthY + barH - 1) * 2, healthL * 2, 2);
            g.fillRect(((rightImageX + barPad) + ((barW - healthR) - xOff)) * 2, (healthY + barH - 1) * 2, healthR * 2, 2);

        }
        // A quarter of xOff shifts the avatars and the centre icons, so they slide less than the
        // frames.
        int extraDy = (xOff >> 2);
        if ((popupTicks & 0xf) <= 7 || tutorialStep > 10 || (tutorialStep == 9)) {
            // One sprite draws both portraits: playerCharacter mirrored on the left, then opponentCharacter
            // unmirrored on the right. The overlay is set again before each draw.
            avatarSprite.frameIndex = playerCharacter;
            avatarSprite.mirrorX = true;
            avatarSprite.sourceSheet = facesFrames;
            avatarSprite.advanceFrame();
            avatarSprite.renderFrame(g, 28 + textDy + (extraDy), 18 + textDy);

            // The step count is shown as X followed by the number on the left, and as the number
            // followed by X on the right, so both hug their portraits.
            String lbl = "X" + playerFighter.roundsWon;


            drawText(g, lbl, 29 + textDy + (extraDy), 30 + textDy, 1, 4);


            avatarSprite.frameIndex = opponentCharacter;
            avatarSprite.mirrorX = false;
            avatarSprite.sourceSheet = facesFrames;
            avatarSprite.advanceFrame();
            avatarSprite.renderFrame(g, screenWidth - 28 - textDy - (extraDy), 18 + textDy);

            String txtR = opponentFighter.roundsWon + "X";


            drawText(g, txtR, screenWidth - 30 - textDy - measureText(txtR, 1, true) - (extraDy), 30 + textDy, 1, 4);
        }

        if ((popupTicks & 0xf) <= 7 || tutorialStep > 10 || (tutorialStep == 9)) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            int markerX = (screenWidth - 16) >> 1;
            int markerY = 20;
            // Two small icons 7 apart start just left of centre. Each outline is drawn twice,
            // offset by one device pixel, to make it two device pixels thick: black outside, white
            // inside, then a coloured core.
            for (int marker = 0; marker < 2; markerX += 7, ++marker) {
                g.setColor(0);
                g.drawRect((markerX + 1) * 2, (markerY + (extraDy) + textDy) * 2, 10, 20);
                g.drawRect((markerX + 1) * 2 + 1, (markerY + (extraDy) + textDy) * 2 + 1, 10, 20);
                g.setColor(0xffffff);
                g.drawRect((markerX + 2) * 2, (markerY + 1 + (extraDy) + textDy) * 2, 6, 16);
                g.drawRect((markerX + 2) * 2 + 1, (markerY + 1 + (extraDy) + textDy) * 2 + 1, 6, 16);

                g.setColor(48127);
                g.drawRect((markerX + 3) * 2, (markerY + 2 + (extraDy) + textDy) * 2, 2, 12);
                g.drawRect((markerX + 3) * 2 + 1, (markerY + 2 + (extraDy) + textDy) * 2 + 1, 2, 12);
            }
        }
        if ((popupTicks & 0xf) <= 7 || tutorialStep > 9) {
            // In the large layout the timer text sits 4 pixels lower.
            if ((energyImage.getWidth() / 2) > 80) {
                extraDy += 4;
            }
            if (countdown > 0) {
                // In the last five counts the number is hidden on 4 of every 8 frames, so it
                // blinks.
                if (countdown <= 5 && (frameCounter & 7) > 3) {
                } else {
                    String text = Integer.toString(countdown);

                    drawText(g, text, screenWidth - measureText(text, 0, true) >> 1, 6 + (extraDy), 0, 4);
                }

            } else {
                // After time runs out a zero is shown if either fighter has no health left;
                // otherwise labels 7 and 8 blink together.
                if ((playerFighter.health == 0 || opponentFighter.health == 0)) {
                    String digit = "0";

                    drawText(g, digit, screenWidth - measureText(digit, 1, true) >> 1, 6 + (extraDy), 0, 4);
                } else if ((frameCounter & 0xf) <= 7) {
                    drawMessageBox(g, 7, 0, 2 + (extraDy), screenWidth, -1, -1);
                    drawMessageBox(g, 8, 0, 8 + (extraDy), screenWidth, -1, -1);
                }
            }
        }
        // The pop-up loses one from superPopupTimer on every panel draw, so it stays visible for that
        // many frames. Its box fits label 17 with 5 pixels of padding on each side.
        if (superPopupTimer > 0) {
            int bh = 15;
            if (bottomBarHeight > 20) {
                bh = 17;
            }
            --superPopupTimer;
            int tw = textWidth(17);
            g.setColor(255, 0, 89);
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            g.fillRect((popupX - 5) * 2, (popupY - 5) * 2, (tw + 10) * 2, bh * 2);
            g.setColor(16777215);
            g.drawRect((popupX - 5) * 2, (popupY - 5) * 2, (tw + 10) * 2, bh * 2);
            g.drawRect((popupX - 5) * 2 + 1, (popupY - 5) * 2 + 1, (tw + 10) * 2, bh * 2);
            drawMessageBox(g, 17, popupX, popupY - 3, -1, -1, -1);
        }
    }

	/*
	 * Draws the heads-up display for a two-fighter duel and runs two small particle effects. The
	 * display shows health bars, super meters, portraits, win markers, a timer and pop-up boxes.
	 * handleEvent records where a pop-up goes and starts its frame counter, and drawFightHud draws the
	 * pop-up and counts that counter down on every call. The particle arrays are shared: initParticles
	 * sizes them to 72 and initSparks sizes them to 8, so the matching update and draw pair must
	 * follow the last init call. Every coordinate is worked out in half-size units and doubled when
	 * drawn, and the clip is reset to the full doubled screen before each group of draws.
	 */

 // Draws the health bars, super meters, avatars, round markers and pop-up messages.
 private void drawFightHud(Graphics graphics, int slide) {
  int marginX = 4;
  int imageY = 6;
  int healthWidth = 64;
  int healthHeight = 5;
  int healthInset = 4;
  int healthY = 8;
  int meterInset = 2;
  int meterWidth = 27;
  int meterHeight = 3;
  int largeOffset = 0;
  int halfImageWidth = energyImage.getWidth() / 2;
  int meterY = imageY + (energyImage.getHeight() / 2 + 2);
  // The large layout is chosen when the energy image is wider than 160 pixels. For example, a
  // 200-pixel image gives halfImageWidth 100, which passes the test, so the health bars grow to 84
  // units and the portraits shift by 8.
  if(halfImageWidth > 80) {
   largeOffset = 8;
   healthInset = 5;
   healthY = 8;
   healthWidth = 84;
   healthHeight = 7;
   meterInset = 3;
   meterWidth = 32;
   meterHeight = 5;
   marginX += 2;
   imageY += 3;
   healthY += 3;
   meterY += 7;
  }
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  // For example, with screenWidth 120, marginX 4 and a 100-pixel image, the right edge is 116 and
  // rightImageX is 116 - 50 = 66.
  int rightImageX = screenWidth - marginX - energyImage.getWidth() / 2;
  graphics.drawImage(energyImage, (marginX + slide) * 2, imageY * 2, 0);
  graphics.drawImage(energyImage, (rightImageX - slide) * 2, imageY * 2, 0);
  int leftMeterX = marginX + slide + energyImage.getWidth() / 2 - barImage.getWidth() / 2;
  graphics.drawImage(barImage, leftMeterX * 2, meterY * 2, 0);
  graphics.drawImage(barImage, (rightImageX - slide) * 2, meterY * 2, 0);
  
  // superMeter runs from 0 up to 256 for a full meter. With meterWidth 27 and superMeter 128, the
  // fill is 27*128 >> 8 = 13 units. Once the meter is full, the colours switch on two of every
  // four frames, because (frameCounter & 3) <= 1 holds for frame values 0 and 1.
  int leftMeterFill = meterWidth * playerFighter.superMeter >> 8;
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(65280);
  if( playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(16711680);
  // Three rectangles make up each meter: the body, a 2-pixel strip over its top, and a 2-pixel
  // strip at its bottom edge.
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + 1) * 2, leftMeterFill * 2, meterHeight * 2);
  graphics.setColor(14089984);
  if( playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(16752640);
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + 1) * 2, leftMeterFill * 2, 2);
  graphics.setColor(45707);
  if( playerFighter.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(0xa00000);
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + meterHeight) * 2, leftMeterFill * 2, 2);
  
  int rightMeterFill = meterWidth * opponentFighter.superMeter >> 8;
  graphics.setColor(65280);
  if( opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(16711680);
  // The right meter fills leftward from the inner right end of its bar, so its x is the bar's
  // right end minus the inset minus the fill.
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + 1) * 2, rightMeterFill * 2, meterHeight * 2);
  graphics.setColor(14089984);
  if( opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(16752640);
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + 1) * 2, rightMeterFill * 2, 2);
  graphics.setColor(45707);
  if( opponentFighter.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(0xaf0000);
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + meterHeight) * 2, rightMeterFill * 2, 2);
  
  // Health is scaled the same way as the meter. For example, health 128 on a 64-unit bar gives 32
  // units.
  int leftHealth = healthWidth * playerFighter.health >> 8;
  int rightHealth = healthWidth * opponentFighter.health >> 8;
  // The recently lost part of the bar is drawn as a chunk next to the remaining health.
  // damageTaken drops by 2 on every draw and is clamped at 0, so the chunk drains away. For
  // example, damageTaken 40 on a 64-unit bar is 64*40 >> 8 = 10 units, and it is gone after 20
  // draws.
  if(playerFighter.damageTaken > 0) {
   graphics.setColor(13631488);
   int damage = healthWidth * playerFighter.damageTaken >> 8;
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, healthY * 2, (damage + 1) * 2, healthHeight * 2);
   graphics.setColor(16711680);
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, healthY * 2, (damage + 1) * 2, 4);
   graphics.setColor(10747904);
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, (healthY + healthHeight - 1) * 2, (damage + 1) * 2, 2);
   playerFighter.damageTaken -= 2;
   if(playerFighter.damageTaken < 0)
    playerFighter.damageTaken = 0;
  }
  if(opponentFighter.damageTaken > 0) {
   graphics.setColor(13631488);
   int damage = healthWidth * opponentFighter.damageTaken >> 8;
   // On the right side, the chunk sits just to the left of the remaining health, since the right
   // bar shrinks toward its right end.
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, healthY * 2, (damage + 1) * 2, healthHeight * 2);
   graphics.setColor(16711680);
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, healthY * 2, (damage + 1) * 2, 4);
   graphics.setColor(10747904);
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, (healthY + healthHeight - 1) * 2, (damage + 1) * 2, 2);
   opponentFighter.damageTaken -= 2;
   if(opponentFighter.damageTaken < 0)
    opponentFighter.damageTaken = 0;
  }
  // Any nonzero health shows at least one unit. Health 3 on a 64-unit bar scales to 0, but this
  // raises it to 1 so a sliver stays visible.
  if(playerFighter.health != 0 && leftHealth == 0)
   leftHealth = 1;
  if(opponentFighter.health != 0 && rightHealth == 0)
   rightHealth = 1;
  
  graphics.setColor(16764974);
  boolean leftLow = false;
  // The low-health flash needs all of these: health below 64 (a quarter of 256), frames where
  // (frameCounter & 7) >= 5 (three of every eight), state 7, and the round not yet ended.
  if(playerFighter.health < 64 && (frameCounter & 7) >= 5 && state == 7 && !roundOver)
   leftLow = true;
  if(leftLow)
   graphics.setColor(13631488);
  graphics.fillRect((marginX + healthInset + slide) * 2, healthY * 2, leftHealth * 2, (healthHeight - 1) * 2);
  graphics.setColor(16776960);
  if(leftLow)
   graphics.setColor(16711680);
  graphics.fillRect((marginX + healthInset + slide) * 2, healthY * 2, leftHealth * 2, 4);
  graphics.setColor(16753757);
  if(leftLow)
   graphics.setColor(10747904);
  graphics.fillRect((marginX + healthInset + slide) * 2, (healthY + healthHeight - 1) * 2, leftHealth * 2, 2);
  
  graphics.setColor(16764974);
  boolean rightLow = false;
  if(opponentFighter.health < 64 && (frameCounter & 7) >= 5 && state == 7 && !roundOver)
   rightLow = true;
  if(rightLow)
   graphics.setColor(13631488);
  // The right bar is offset by healthWidth - rightHealth, so it stays anchored to its outer end
  // and empties toward it.
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, healthY * 2, rightHealth * 2, (healthHeight - 1) * 2);
  graphics.setColor(16776960);
  if(rightLow)
   graphics.setColor(16711680);
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, healthY * 2, rightHealth * 2, 4);
  graphics.setColor(16753757);
  if(rightLow)
   graphics.setColor(10747904);
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, (healthY + healthHeight - 1) * 2, rightHealth * 2, 2);
  
  // The portraits move a quarter as far as the bars during a slide.
  int avatarOffset = slide >> 2;
  // One sprite draws both portraits, so frameIndex, mirroring and overlay are all set again before
  // each render. The overlay switches to hurtFacesFrames while that fighter's damageTaken is above 20.
  avatarSprite.frameIndex = playerCharacter;
  avatarSprite.mirrorX = true;
  avatarSprite.sourceSheet = facesFrames;
  if(playerFighter.damageTaken > 20)
   avatarSprite.sourceSheet = hurtFacesFrames;
  avatarSprite.advanceFrame();
  avatarSprite.renderFrame(graphics, 28 + largeOffset + avatarOffset, 18 + largeOffset);
  
  avatarSprite.frameIndex = opponentCharacter;
  avatarSprite.mirrorX = false;
  avatarSprite.sourceSheet = facesFrames;
  if(opponentFighter.damageTaken > 20)
   avatarSprite.sourceSheet = hurtFacesFrames;
  avatarSprite.advanceFrame();
  avatarSprite.renderFrame(graphics, screenWidth - 28 - largeOffset - avatarOffset, 18 + largeOffset);
  // Mode 47 shows roundNumber as one centred number. Other modes show each fighter's roundsWon
  // beside its portrait, plus roundNumber markers.
  if(gameMode != 47) {
   drawText(graphics, new StringBuffer().append("X").append(playerFighter.roundsWon).toString(), 29 + avatarOffset + largeOffset, 30 + largeOffset, 1, 4);
   String s = new StringBuffer().append(opponentFighter.roundsWon).append("X").toString();
   drawText(graphics, s, screenWidth - 30 - largeOffset - measureText(s, 1, true) - avatarOffset, 30 + largeOffset, 1, 4);
   
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   // Shift binds more loosely than subtraction, so the markers are centred as a row 7 units per
   // marker wide. For example, with screenWidth 120 and 3 rounds, (120 - 21) >> 1 gives 49.
   int markerX = screenWidth - roundNumber * 7 >> 1;
   for(int marker = 0; marker < roundNumber; marker++) {
    graphics.setColor(0);
    // Each marker is three nested rectangles, and each rectangle is drawn twice with a one-pixel
    // offset to make a 2-pixel outline at doubled scale.
    graphics.drawRect((markerX + 1) * 2, (avatarOffset + 22 + largeOffset) * 2, 5 * 2, 10 * 2);
    graphics.drawRect((markerX + 1) * 2 + 1, (avatarOffset + 22 + largeOffset) * 2 + 1, 5 * 2, 10 * 2);
    graphics.setColor(0xffffff);
    graphics.drawRect((markerX + 2) * 2, (avatarOffset + 23 + largeOffset) * 2, 3 * 2, 8 * 2);
    graphics.drawRect((markerX + 2) * 2 + 1, (avatarOffset + 23 + largeOffset) * 2 + 1, 3 * 2, 8 * 2);
    graphics.setColor(0xbbff);
    graphics.drawRect((markerX + 3) * 2, (avatarOffset + 24 + largeOffset) * 2, 1 * 2, 6 * 2);
    graphics.drawRect((markerX + 3) * 2 + 1, (avatarOffset + 24 + largeOffset) * 2 + 1, 1 * 2, 6 * 2);
    markerX += 7;
   }

  } else {
   String s = Integer.toString(roundNumber);
   drawText(graphics, s, screenWidth - measureText(s, 1, true) >> 1, avatarOffset + 22 + largeOffset, 1, 4);
  }
  // The large layout pushes the timer 4 units lower.
  if(energyImage.getWidth() / 2 > 80)
   avatarOffset += 4;
  // A countdown of 0 or less shows "0". From 1 to 5 the number blinks, visible on four of every
  // eight frames. Above 5 it stays steady.
  if(countdown <= 0)
   drawText(graphics, "0", screenWidth - measureText("0", 1, true) >> 1, 6 + avatarOffset, 0, 4);
  else
  if(countdown > 5 || (frameCounter & 7) <= 3) {
   String s = Integer.toString(countdown);
   drawText(graphics, s, screenWidth - measureText(s, 0, true) >> 1, 6 + avatarOffset, 0, 4);
  }
  // Event 2 sets superPopupTimer to 12, so this box stays for 12 draws. It uses text entry 17, and
  // the box is taller when bottomBarHeight is above 20.
  if(superPopupTimer > 0) {
   int boxHeight = 15;
   if(bottomBarHeight > 20)
    boxHeight = 17;
   superPopupTimer--;
   int boxWidth = textWidth(17);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.setColor(255, 0, 89);
   graphics.fillRect((popupX - 5) * 2, (popupY - 5) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((popupX - 5) * 2, (popupY - 5) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((popupX - 5) * 2 + 1, (popupY - 5) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, 17, popupX, popupY - 3, -1, -1, -1);
  }
  // Event 3 sets bonusPopupTimer to 25. The box takes the width of whichever is wider: the info text,
  // or the bonusPopupPoints plus label 2 with 5 units between them. Both rows are right-aligned inside the
  // box, and the bonusPopupPoints blinks.
  if(bonusPopupTimer > 0) {
   bonusPopupTimer--;
   int boxWidth = textWidth(bonusPopupTextId);
   int bannerWidth = measureText(bonusPopupPoints, 1, false) + 5 + measureText(messageTexts[2], 1, false);
   int boxHeight = 17;
   if(bottomBarHeight > 20)
    boxHeight = 22;
   if(bannerWidth > boxWidth)
    boxWidth = bannerWidth;
   graphics.setColor(255, 0, 89);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.fillRect((popupX - 5) * 2, (popupY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((popupX - 5) * 2, (popupY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((popupX - 5) * 2 + 1, (popupY - 3) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, bonusPopupTextId, popupX + boxWidth - textWidth(bonusPopupTextId), popupY - 3, -1, -1, -1);
   int bannerX = popupX + boxWidth - measureText(bonusPopupPoints, 1, false);
   if((frameCounter & 3) <= 1)
    drawText(graphics, bonusPopupPoints, bannerX, popupY + smallFontHeight - 4, 1, 16);
   drawMessageBox(graphics, 2, bannerX - (5 + measureText(messageTexts[2], 1, false)), popupY + smallFontHeight - 4, -1, -1, -1);
  }
  // Event 4 starts this count at 30. When it reaches 0 it is set to -1 instead, so firstHitPopupTimer is
  // never left at 0 after a draw. A fixed "500" blinks beside label 2.
  if(firstHitPopupTimer > 0) {
   int boxHeight = 17;
   if(bottomBarHeight > 20)
    boxHeight = 22;
   firstHitPopupTimer--;
   if(firstHitPopupTimer == 0)
    firstHitPopupTimer = -1;
   int boxWidth = textWidth(1);
   graphics.setColor(255, 0, 89);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.fillRect((popupX - 5) * 2, (popupY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((popupX - 5) * 2, (popupY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((popupX - 5) * 2 + 1, (popupY - 3) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, 1, popupX, popupY - 3, -1, -1, -1);
   int labelX = popupX + boxWidth - textWidth(2);
   if((frameCounter & 3) <= 1)
    drawText(graphics, "500", labelX - 5 - measureText("500", 1, false), popupY + smallFontHeight - 4, 1, 16);
   drawMessageBox(graphics, 2, labelX, popupY + smallFontHeight - 4, -1, -1, -1);
  }
 }

 /**
  * While state is 10, only event 2 gets through. Event 0 starts the overlay and notes which side
  * started it. Event 1 ends the round. Event 2 places the pop-up from the fighter's sprite. Events
  * 3 and 4 show score boxes, for the left fighter only.
  */
 public final void handleEvent(int event, Fighter fighter, int value, int code) {
  if(state == 10 && event != 2)
   return;
  if(event == 0) {
   freezeTimer = 0;
   dizzyShown = true;
   superbBannerTimer = 0;
   dizzyStarsSprite.setDirection(true);
   if(fighter == playerFighter) {
    superbBannerShown = true;
    return;
   }
   superbBannerShown = false;
   return;
  }
  if(event == 1) {
   // The roundOver flag makes sure a round's result is counted only once, however many times event 1
   // arrives.
   if(!roundOver) {
    slowMotionSteps = 10;
    roundOver = true;
    playerWonRound = false;
    playerFighter.doubleSpeed = false;
    opponentFighter.doubleSpeed = false;
    playerFighter.restoreVisibility();
    opponentFighter.restoreVisibility();
    // The fighter with more health gets the roundsWon point. When health is equal, the else
    // branch runs and the right fighter gets it.
    if(playerFighter.health > opponentFighter.health) {
     playerFighter.roundsWon++;
     if(playerFighter == playerFighter)
      playerWonRound = true;
    } else {
     opponentFighter.roundsWon++;
     if(opponentFighter == playerFighter)
      playerWonRound = true;
    }
    // When playerWonRound is set, screenFlashFrames becomes 2. A win at full health (256) also adds 1000 to
    // the left fighter's score.
    if(playerWonRound) {
     screenFlashFrames = 2;
     if(playerFighter.health == 256) {
      playerFighter.score += 1000;
      return;
     }
    }
   }
  } else
  if(event == 2) {
   superPopupTimer = 12;
   bonusPopupTimer = 0;
   // The extra 10 matches the padding that drawFightHud adds around the text when it draws the box.
   int boxWidth = textWidth(17) + 10;
   int x = fighter.sprite.screenX;
   int boxX;
   // An unmirrored fighter gets the box to the left of its screenX, and a mirrored one gets it to
   // the right, shifted by half of bodyWidth. The result is then kept between 8 and screenWidth -
   // 8. For example, screenX 20, boxWidth 60 and bodyWidth 16 give -32, which is clamped to 8.
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.bodyWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.bodyWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   popupX = boxX;
   popupY = fighter.sprite.screenY - 25;
   return;
  } else
  if(event == 3) {
   if(fighter != playerFighter)
    return;
   freezeTimer = 2;
   bonusPopupTimer = 25;
   bonusPopupPoints = Integer.toString(value);
   superPopupTimer = 0;
   firstHitPopupTimer = -1;
   if(code == 18)
    screenFlashFrames = 2;
   bonusPopupTextId = code;
   int boxWidth = textWidth(bonusPopupTextId) + 10;
   int x = fighter.sprite.screenX;
   int boxX;
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.bodyWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.bodyWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   popupX = boxX;
   // Unlike events 2 and 4, this box is capped at half the screen height.
   int boxY = fighter.sprite.screenY - 25;
   if(boxY > screenHeight >> 1)
    boxY = screenHeight >> 1;
   popupY = boxY;
   return;
  } else
  if(event == 4) {
   // An event 4 from the right fighter only cancels any bonus box that is showing.
   if(fighter != playerFighter) {
    firstHitPopupTimer = -1;
    return;
   }
   freezeTimer = 4;
   firstHitPopupTimer = 30;
   int boxWidth = textWidth(1);
   int x = fighter.sprite.screenX;
   int boxX;
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.bodyWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.bodyWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   popupX = boxX;
   popupY = fighter.sprite.screenY - 25;
  }
 }

 /**
  * Each of the 72 particles is respawned at an emitter and then pushed down by up to 100 random
  * pixels. This spreads them out at the start instead of bunching them at the emitters.
  */
 private void initParticles() {
  particleX = new int[72];
  particleY = new int[72];
  particleVX = new int[72];
  particleVY = new int[72];
  particleTimer = new int[72];
  for(int i = 0; i < 72; i++) {
   resetParticle(i);
   particleY[i] += random(100) << 8;
  }

 }

 private void initSparks() {
  particleX = new int[8];
  particleY = new int[8];
  particleVX = new int[8];
  particleVY = new int[8];
  particleTimer = new int[8];
  for(int i = 0; i < 8; i++)
   resetSpark(i);

 }

 /**
  * Every tick, each particle moves left by particleVX and down by particleVY, in 8.8 units, so 400
  * is about 1.5 pixels. When its delay runs out, both speeds are rolled again. floorY follows the
  * screen height relative to 208. Because shift binds last, the respawn line is (floorY +
  * random(20)) << 8, which gives each particle a ragged floor.
  */
 private void updateParticles() {
  int floorY = 190 + screenHeight - 208;
  for(int j = 0; j < 72; j++) {
   particleX[j] -= particleVX[j];
   particleY[j] += particleVY[j];
   particleTimer[j]--;
   if(particleTimer[j] <= 0) {
    particleVX[j] = random(400);
    particleVY[j] = 30 + random(400);
    particleTimer[j] = 5 + random(30);
   }
   if((particleY[j] >= floorY + random(20) << 8))
    resetParticle(j);
  }

 }

 /**
  * Sparks move right and down. Each spark respawns as soon as its short delay runs out, not when
  * it hits a floor.
  */
 private void updateSparks() {
  for(int i = 0; i < 8; i++) {
   particleX[i] += particleVX[i];
   particleY[i] += particleVY[i];
   particleTimer[i]--;
   if(particleTimer[i] <= 0)
    resetSpark(i);
  }

 }

 // Respawns a particle at one of twelve fixed emitter points.
 private void resetParticle(int i) {
  int emitterX = 243;
  int emitterY = 125;
  switch(random(12)) {
  case 0:
   emitterX = 200;
   emitterY = 135;
   break;
  case 1:
   emitterX = 250;
   emitterY = 142;
   break;
  case 2:
   emitterX = 251;
   emitterY = 118;
   break;
  case 3:
   emitterX = 243;
   emitterY = 125;
   break;
  case 4:
   emitterX = 275;
   emitterY = 116;
   break;
  case 5:
   emitterX = 290;
   emitterY = 108;
   break;
  case 6:
   emitterX = 267;
   emitterY = 142;
   break;
  case 7:
   emitterX = 290;
   emitterY = 152;
   break;
  case 8:
   emitterX = 283;
   emitterY = 130;
   break;
  case 9:
   emitterX = 300;
   emitterY = 130;
   break;
  case 10:
   emitterX = 300;
   emitterY = 113;
   break;
  case 11:
   emitterX = 296;
   emitterY = 114;
   break;
  default:
   break;
  }
  
  // Shifting by screenHeight - 208 keeps the emitters at the same distance from the bottom edge.
  // For example, screenHeight 240 moves them down 32.
  emitterY += screenHeight - 208;
  particleX[i] = emitterX << 8;
  particleY[i] = emitterY << 8;
  particleVX[i] = random(400);
  particleVY[i] = 30 + random(400);
  // The first delay is 5 plus random(10). Re-rolls in updateParticles use 5 plus random(30), so
  // the first direction change comes sooner.
  particleTimer[i] = 5 + random(10);
 }

 private void resetSpark(int i) {
  // The spark's vertical range starts 20 above the top and grows with the screen height. x always
  // starts near 170.
  int y = random(130 + screenHeight - 208) - 20;
  int velocityX = random(250);
  int x = 170 + random(4);
  particleX[i] = x << 8;
  particleY[i] = y << 8;
  particleVX[i] = velocityX;
  particleVY[i] = 300 + random(600);
  particleTimer[i] = 2 + random(8);
 }

 // Particles come in groups of four, each drawn with a different dot shape above largeDotLimitY.
 private void drawParticles(Graphics graphics, int scrollX, int scrollY) {
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(16239831);
  int largeDotLimitY = 150 + screenHeight - 208;
  for(int j4 = 0; j4 < 72; j4++) {
   int x = (particleX[j4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[j4] >> 8) - scrollY) * 2, 2, 2);
   j4++;
   x = (particleX[j4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth ) {
    int y = (particleY[j4] >> 8) - scrollY;
    if(y < largeDotLimitY )
     graphics.fillRect(x * 2, y * 2, 4, 2);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
   j4++;
   x = (particleX[j4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth ) {
    int y = (particleY[j4] >> 8) - scrollY;
    if(y < largeDotLimitY )
     graphics.fillRect(x * 2, y * 2, 2, 4);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
   j4++;
   x = (particleX[j4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth ) {
    int y = (particleY[j4] >> 8) - scrollY;
    if(y < largeDotLimitY )
     graphics.fillRect(x * 2, y * 2, 4, 4);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
  }

 }

 private void drawSparks(Graphics graphics, int scrollX, int scrollY) {
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(0xe7fd);
  graphics.setColor(0xffffff);
  // Sparks are handled in pairs: the first is a 2x2 dot and the second is twice as tall. The count
  // of 8 is even, so the second index is always in range.
  for(int i4 = 0; i4 < 8; i4++) {
   int x = (particleX[i4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[i4] >> 8) - scrollY) * 2, 2, 2);
   i4++;
   x = (particleX[i4] >> 8) - scrollX;
   if(x >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[i4] >> 8) - scrollY) * 2, 2, 4);
  }

 }

	/*
	 * Renders one frame of a two-fighter duel screen at half resolution: every logical coordinate is
	 * doubled before it reaches Graphics, so one logical row is two screen pixels. drawBackground lays
	 * the sky and ground gradients, a figure and logo in one of three layouts, a backdrop and a status
	 * message. drawArenaBack and drawArenaFront paint parallax layers, a perspective floor, effect sprites
	 * and a flash layer. drawSkyStripes and fillTriangle are further banded fills. arenaNumber picks
	 * which optional layers appear, bottomBarHeight lifts the scene above a bottom strip, and cameraX and
	 * cameraY are 8.8 fixed point.
	 */

    /**
     * Paints far layers first, then the near sprites, the floor strips and finally the arena-specific
     * foreground, so later layers cover earlier ones.
     */
    private void drawArenaBack(Graphics graphics, int lift, int offsetY) {
        int baseY = this.bottomBarHeight;
        int px = cameraX >> 8;
        // Parallax shift = px * (farLayerWidth - screenWidth) / (nearLayerWidth - screenWidth): with px 100,
        // farLayerWidth 300, screenWidth 120 and nearLayerWidth 480 this is 100 * 180 / 360 = 50, then it is
        // clamped to 0..178.
        int farSpan = farLayerWidth - screenWidth;
        int farProd = px * farSpan;
        int nearSpan = nearLayerWidth - screenWidth;

        if (this.bottomBarHeight > 20) {
            graphics.setColor(levelBackgroundColor);
            graphics.fillRect(0, 0, screenWidth * 2, 200);
        }

        int shiftA = farProd / nearSpan;
        if (shiftA < 0) shiftA = 0;
        farSpan -= 2;
        if (shiftA > farSpan) shiftA = farSpan;

        // Arena 4 ignores the caller's offsetY and anchors the far layer 14 rows above lift.
        if (arenaNumber == 4) offsetY = lift - 14;

        farLayerSprite.paintFrame(graphics, toScreenX(-shiftA, farLayerWidth, 6), toScreenY(0, farLayerHeight, 6) - baseY + offsetY);

        if (arenaNumber == 3) {
            drawSparks(graphics, shiftA, -baseY + offsetY);
            featureSprite.paintFrame(graphics, toScreenX(-shiftA, farLayerWidth, 6), toScreenY(0, farLayerHeight, 6) - baseY + offsetY);
        }

        int liftedBase = baseY - lift;
        int rightSpan = midLayerWidth - screenWidth;
        // Multiplies by the full fixed-point cameraX before shifting, keeping the fractional part
        // that the px-based layers drop.
        int rightProd = cameraX * rightSpan >> 8;

        int shiftB = rightProd / nearSpan;
        if (shiftB < 0) shiftB = 0;
        rightSpan -= 2;
        if (shiftB > rightSpan) shiftB = rightSpan;

        if (arenaNumber != 2) {
            // The (pulse >> 1) % 170 term drifts the layer left by one pixel every two pulse ticks
            // and snaps back after 170: pulse 200 gives 100, pulse 400 gives 30.
            midLayerSprite.paintFrame(graphics,
                toScreenX(-shiftB, midLayerWidth, 6) - (pulse >> 1) % 170,
                toScreenY(0, midLayerHeight, 6) - liftedBase);
        }
        if (arenaNumber == 1 || arenaNumber == 3) {
            midOverlaySprite.paintFrame(graphics,
                toScreenX(-shiftB, midLayerWidth, 6) - (pulse >> 1) % 170,
                toScreenY(0, midLayerHeight, 6) - liftedBase);
        }

        nearLayerSprite.paintFrame(graphics, toScreenX(-px, nearLayerWidth, 6), toScreenY(cameraY >> 8, nearLayerHeight, 6) - liftedBase);
        nearOverlaySprite.paintFrame(graphics, toScreenX(-px, nearLayerWidth, 6), toScreenY(cameraY >> 8, nearLayerHeight, 6) - liftedBase);

        int halfGap = floorWidth - nearLayerWidth >> 1;
        int floorSpan = floorWidth - screenWidth;
        int floorProd = cameraX * floorSpan >> 8;

        int shiftC = floorProd / nearSpan;
        if (shiftC < 0) shiftC = 0;
        floorSpan -= 2;
        if (shiftC > floorSpan) shiftC = floorSpan;

        // xAcc moves from (px + halfGap) << 8 at the top strip to shiftC << 8 at the bottom: with
        // px 40, halfGap 30, shiftC 20 and floorHeight 40, stepX = -50 * 512 / 40 = -640, and
        // twenty steps take 17920 down to 5120, which is 20 << 8.
        int stepX = (shiftC - px - halfGap << 9) / floorHeight;
        int xAcc = px + halfGap << 8;
        int rows = floorHeight;
        int startY = toScreenY(0, floorHeight, 6) - liftedBase;

        // Floor drawn as 2-pixel strips with a per-row horizontal shift for perspective
        while (rows >= 0) {
            // Each pass clips to one 4-pixel band and redraws the whole floor image at a fixed y,
            // so only that band shows at its own horizontal offset.
            graphics.setClip(0, (screenHeight - rows - liftedBase) * 2, screenWidth * 2, 4);
            graphics.drawImage(floorImage, toScreenX(-xAcc >> 8, floorWidth, 6) * 2, startY * 2, 0);
            xAcc += stepX;
            rows -= 2;
        }

        switch (arenaNumber) {
            case 1:
                featureSprite.paintFrame(graphics, toScreenX(-px, nearLayerWidth, 6), toScreenY(cameraY >> 8, nearLayerHeight, 6) - liftedBase);
                drawParticles(graphics, px, -lift + 32);
                return;
            case 2:
                featureSprite.paintFrame(graphics, toScreenX(-px, nearLayerWidth, 6), toScreenY(cameraY >> 8, nearLayerHeight, 6) - liftedBase);
                // The shadow sits 182 rows above the feature sprite, or 260 when bottomBarHeight is over 20.
                int lowerBy = 182;
                if (this.bottomBarHeight > 20) lowerBy += 78;
                midOverlaySprite.paintFrame(graphics,
                    toScreenX(-px + 290, nearLayerWidth, 6),
                    toScreenY((cameraY >> 8) - lowerBy, nearLayerHeight, 6) - liftedBase);
                return;
            case 3:
                return;
            case 4:
                featureSprite.paintFrame(graphics, toScreenX(-px, nearLayerWidth, 6), toScreenY(cameraY >> 8, nearLayerHeight, 6) - liftedBase);
                return;
        }
    }

    /**
     * Walk effects appear only when either fighter has characterType 6, and each walk or special effect is
     * drawn only while one of its flags is set; once the round is over only the flash layer can still be
     * drawn.
     */
    private void drawArenaFront(Graphics graphics, int lift) {
        if (!roundOver) {
            if (playerFighter.characterType == 6 || opponentFighter.characterType == 6) {
                for (int i = 0; i < 4; i++) {
                    if (walkBackEffectActive[i] || walkForwardEffectActive[i]) {
                        walkEffectSprites[i].renderFrame(graphics, walkEffectXs[i], lift + walkEffectYs[i]);
                    }
                }
            }

            for (int i = 0; i < 4; i++) {
                if (specialEffectBehindActive[i] || specialEffectAheadActive[i]) {
                    specialEffectSprites[i].renderFrame(graphics, specialEffectXs[i], lift + specialEffectYs[i]);
                }
            }
        }

        if (arenaNumber == 1 || arenaNumber == 2 || arenaNumber == 4) {
            int baseY = this.bottomBarHeight;
            int px = cameraX >> 8;
            int nearSpan = nearLayerWidth - screenWidth;
            int flashOrigin = frontLayerSprite.animWidth;
            int shiftY = baseY - lift;
            int spanQ = flashOrigin - screenWidth;
            int prodQ = px * spanQ;

            int shiftQ = prodQ / nearSpan;
            if (shiftQ < 0) shiftQ = 0;
            spanQ -= 2;
            if (shiftQ > spanQ) shiftQ = spanQ;

            int flashX = toScreenX(-shiftQ, flashOrigin, 6);
            // With arena 4 and bottomBarHeight below 20 the flash moves 59 logical pixels right.
            if (arenaNumber == 4 && this.bottomBarHeight < 20) flashX += 59;

            frontLayerSprite.paintFrame(graphics, flashX, toScreenY(0, nearLayerHeight, 6) - shiftY);
        }
    }

    /**
     * Draws background-colour stripes upward from a start row set by shift * 1.5: six one-row
     * lines whose gaps shrink from 6 rows to 1, then bands growing by 2 rows with 2-row gaps, then
     * a solid block that covers everything above.
     */
    private void drawSkyStripes(Graphics graphics, int shift) {
        if (arenaNumber == 1) return;

        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
        graphics.setColor(levelBackgroundColor);

        int stripeY = -10 + (shift * 3 >> 1);
        int stripeH = 7;

        int n = 0;
        while (n < 6) {
            graphics.fillRect(0, stripeY * 2, screenWidth * 2, 2);
            n++;
            stripeY -= stripeH--;
        }

        int row = 0;
        while (row < 7) {
            // The first band has height (1 - 2) * 2 = -2, for which MIDP fillRect draws nothing;
            // the visible bands are then 1, 3, 5, 7, 9 and 11 rows tall.
            graphics.fillRect(0, stripeY * 2, screenWidth * 2, (stripeH - 2) * 2);
            stripeH += 2;
            stripeY -= stripeH;
            row++;
        }

        // stripeH is 15 here, so the block spans from 165 rows above stripeY down to 13 rows below
        // it.
        graphics.fillRect(0, (stripeY - 165) * 2, screenWidth * 2, (stripeH + 163) * 2);
    }

    /**
     * Channels are held in 8.8 fixed point, so each row adds delta / rows: red 0x00 to 0xFF over
     * 15 rows steps by 65280 / 15 = 4352 and ends exactly at 0xFF00; rows of 0 divides by zero.
     */
    private void fillGradientBand(Graphics graphics, int startY, int rows, int topColor, int bottomColor) {
        int red = (topColor & 0xff0000) >> 8;
        int green = topColor & 0xff00;
        int blue = (topColor & 0xff) << 8;

        int endRed = (bottomColor & 0xff0000) >> 8;
        int endGreen = bottomColor & 0xff00;
        int endBlue = (bottomColor & 0xff) << 8;

        int dRed = endRed - red;
        int dGreen = endGreen - green;
        int dBlue = endBlue - blue;

        int steps = rows;
        int stepR = dRed / steps;
        int stepG = dGreen / steps;
        int stepB = dBlue / steps;

        int endY = rows + startY;
        while (startY < endY) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(0, startY * 2, screenWidth * 2, 2);
            red += stepR;
            green += stepG;
            blue += stepB;
            startY++;
        }

        // Paints one extra row at endY, so rows + 1 lines are drawn and the last one carries the
        // bottom colour.
        if (startY == endY) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(0, startY * 2, screenWidth * 2, 2);
        }
    }

    private void fillGradientColumns(Graphics graphics, int y, int height, int topColor, int bottomColor) {
        int red = (topColor & 0xff0000) >> 8;
        int green = topColor & 0xff00;
        int blue = (topColor & 0xff) << 8;

        int endRed = (bottomColor & 0xff0000) >> 8;
        int endGreen = bottomColor & 0xff00;
        int endBlue = (bottomColor & 0xff) << 8;

        int dRed = endRed - red;
        int dGreen = endGreen - green;
        int dBlue = endBlue - blue;

        // Columns are 4 logical pixels wide, so the colour steps screenWidth / 4 times; screenWidth
        // below 4 gives a zero divisor.
        int count = screenWidth >> 2;
        int stepR = dRed / count;
        int stepG = dGreen / count;
        int stepB = dBlue / count;

        int x = 0;
        while (x < screenWidth) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(x * 2, y * 2, 8, height * 2);
            red += stepR;
            green += stepG;
            blue += stepB;
            x += 4;
        }
    }

    /**
     * labelIdA and labelIdB are message ids for drawMessageBox; a negative one is skipped, and only when
     * both are -1 is message 32 drawn at x 0.
     */
    private void drawBackground(Graphics graphics, int labelIdA, int labelIdB, int variant) {
        int horizonY = screenHeight >> 2;
        graphics.setColor(darkColor);
        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);

        graphics.fillRect(0, horizonY * 2, screenWidth * 2, screenHeight * 2 - horizonY * 2);

        // Sky fades from skyColor to darkColor over the top quarter, and a 15-row band just above
        // the bottom strip fades from darkColor to accentColor.
        fillGradientBand(graphics, 0, horizonY, skyColor, darkColor);
        fillGradientBand(graphics, screenHeight - 15 - bottomBarHeight, 15, darkColor, accentColor);

        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);

        // Variant 1: figure clipped to a band, logo near the top.
        if (variant == 1) {
            // Logo width is in screen pixels, so it is halved before centring: screenWidth 120 and a
            // 160-pixel logo give (120 - 80) / 2 = 20.
            int logoX = screenWidth - logoImage.getWidth() / 2 >> 1;

            if (bottomBarHeight < 20) {
                int bandY = screenHeight - bottomBarHeight - 92 - 12;

                // The 184-pixel clip keeps 92 logical rows of the figure, ending 12 rows above the
                // bottom strip.
                graphics.setClip(0, bandY * 2, screenWidth * 2, 184);
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);

                graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
                int logoY = (screenHeight < 200) ? 1 : 4;
                graphics.drawImage(logoImage, logoX * 2, logoY * 2, 0);
            } else {
                int centerY = screenHeight - 119 - bottomBarHeight;
                int bandY = centerY - 13;

                graphics.setClip(0, bandY * 2, screenWidth * 2, 238);
                graphics.drawImage(manImage, (logoX + 12) * 2, bandY * 2, 0);

                graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
                graphics.drawImage(logoImage, logoX * 2, 30, 0);
            }
        }
        // Variant 3: figure and logo centred vertically.
        else if (variant == 3) {
            int logoX = screenWidth - logoImage.getWidth() / 2 >> 1;
            int logoCenterY = screenHeight - 167;
            int bandY = logoCenterY >> 1;

            if (bottomBarHeight < 20) {
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 88) * 2, 0);
            } else {
                graphics.drawImage(manImage, (logoX + 12) * 2, (bandY - 23) * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 90) * 2, 0);
            }
        }
        // Variant 2: centred in the space above the bottom bar.
        else if (variant == 2) {
            int logoX = screenWidth - logoImage.getWidth() / 2 >> 1;
            int logoCenterY = screenHeight - 167;
            // Unlike variant 3, variant 2 subtracts bottomBarHeight before halving, so the pair centres in
            // the space above the bottom strip rather than the full view.
            int bandY = logoCenterY - bottomBarHeight >> 1;

            if (bottomBarHeight < 20) {
                graphics.drawImage(manImage, (logoX + 7) * 2, bandY * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 89) * 2, 0);
            } else {
                graphics.drawImage(manImage, (logoX + 12) * 2, (bandY - 23) * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (bandY + 90) * 2, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);

        graphics.drawImage(footerImage, 0, (screenHeight - bottomBarHeight) * 2, 0);

        int statusY = screenHeight - 13;
        int textX = 5;
        if (bottomBarHeight > 20) {
            statusY -= 5;
            textX = 9;
        }

        if (labelIdA >= 0) drawMessageBox(graphics, labelIdA, textX, statusY, screenWidth, -1, -1);
        if (labelIdB >= 0) drawMessageBox(graphics, labelIdB, textX, statusY, screenWidth, -1, -1);
        if (labelIdA == -1 && labelIdB == -1) drawMessageBox(graphics, 32, 0, statusY, screenWidth, -1, -1);

        graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
    }

    /**
     * Vertices are sorted by y with three compare-swaps, then edge x positions advance in 16.16
     * fixed point one row at a time: xA follows the long edge 1 to 3, xB follows 1 to 2 and then 2
     * to 3.
     */
    private void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y2) {
            int tmpX = x2, tmpY = y2;
            x2 = x1;
            y2 = y1;
            x1 = tmpX;
            y1 = tmpY;
        }
        if (y2 > y3) {
            int tmpX = x3, tmpY = y3;
            x3 = x2;
            y3 = y2;
            x2 = tmpX;
            y2 = tmpY;
        }
        if (y1 > y2) {
            int tmpX = x2, tmpY = y2;
            x2 = x1;
            y2 = y1;
            x1 = tmpX;
            y1 = tmpY;
        }

        int dx12 = x2 - x1 << 16;
        int dx13 = x3 - x1 << 16;
        int dx23 = x3 - x2 << 16;

        int h12 = y2 - y1;
        int h13 = y3 - y1;
        int h23 = y3 - y2;

        int xA = x1 << 16;
        int stepA = 0;
        int xB = x1 << 16;

        // A flat top (y1 equal to y2) starts xB at x2 so the lower half spans from the long edge
        // to vertex 2.
        if (h12 != 0) stepA = dx12 / h12; else xB = x2 << 16;

        int stepB = 0;
        if (h13 != 0) stepB = dx13 / h13;

        int stepC = 0;
        if (h23 != 0) stepC = dx23 / h23;

        // Rows y1 up to y3 - 1 are filled and the bottom row is not: for (0,0), (8,4), (0,8) the
        // spans are 0, 2, 4, 6 wide, then 8, 6, 4, 2; equal ends give a zero-width fill that draws
        // nothing.
        while (h12 > 0) {
            int left = xA >> 16;
            int right = xB >> 16;
            if (right > left) graphics.fillRect(left * 2, y1 * 2, (right - left) * 2, 2); else graphics.fillRect(right * 2, y1 * 2, (left - right) * 2, 2);
            xA += stepB;
            xB += stepA;
            h12--;
            y1++;
        }

        while (h23 > 0) {
            int left = xA >> 16;
            int right = xB >> 16;
            if (right > left) graphics.fillRect(left * 2, y1 * 2, (right - left) * 2, 2); else graphics.fillRect(right * 2, y1 * 2, (left - right) * 2, 2);
            xA += stepB;
            xB += stepC;
            h23--;
            y1++;
        }
    }

	/*
	 * Draws each frame of a fighting game's menus and duel scenes. drawScreen picks a branch from the
	 * inherited state number and paints that screen: title, main and options menus, language choice,
	 * high-score tables and name entry, the character grid, the ladder, the versus screen, round
	 * intros and the fight itself. All geometry is worked out in logical units and doubled before it
	 * reaches Graphics, so the canvas is twice the logical size on both axes. Several branches also
	 * act on input when a text block finishes and fire or soft is pressed, changing cursor, popup or
	 * state fields, so drawing and menu flow are coupled. A white flash and a dimmed popup band are
	 * then layered over whatever branch ran.
	 */

	/**
	 * Keeps every piece of per-screen state in fields, because drawScreen holds nothing between frames
	 * except these. Most fields are only read here, so they must be set before the matching state is
	 * drawn. The fields cursor, frameCounter, inputDelayUntil and menuPopup mean different things depending
	 * on the current state.
	 */

    /**
     * Paints one frame for the current state. It expects a Graphics whose coordinate space is
     * twice the logical screen size. For text pages and popups it also consumes fire, soft and
     * arrow presses, so calling it is what moves those screens on.
     */
    public final void drawScreen(Graphics graphics) {
        // Opens the clip to the whole doubled canvas, so a narrow clip left by the previous frame
        // cannot cut this one.
        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
        // Game-over summary: shows the number of rounds cleared and the score, then routes to name
        // entry or the main menu once the text is done.
        if (state == 28) {
            drawBackground(graphics, 20, -1, 3);
            // Text top scales with height but never goes above 64. At height 208 it is 64, and at
            // 320 it is 98.
            int textY = 64 * screenHeight / 208;
            if (textY < 64) {
                textY = 64;
            }
            int lineHeight = 10 * screenHeight / 208;
            // Keys are acted on only once drawMessageBox returns false. Clearing them first stops
            // the same press from also acting on the next screen.
            if (!drawMessageBox(graphics, 105, 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                clearKeys();
                // Rank 9 is the last of the ten rows in a table, so a score that beats it
                // qualifies for table 1 and opens name entry (state 26).
                if (getHighScore(9, 1) < totalScore) {
                    scoreTable = 1;
                    enterScene(26);
                } else {
                    enterScene(13);
                }
            }
            if (bottomBarHeight >= 20) {
                textY += 5;
            }
            // Shows roundNumber - 1, so a run that stopped on round 4 reports 3.
            String rounds = Integer.toString(this.roundNumber - 1);
            drawText(graphics, rounds, this.screenWidth - measureText(rounds, 1, true) >> 1, textY + 26, 1, 4);
            String points = Integer.toString(totalScore);
            drawText(graphics, points, this.screenWidth - measureText(points, 1, true) >> 1, textY + 72, 1, 4);
        } else if (state == 29) {
            graphics.setColor(splashColor);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Centres the logo horizontally and places it 6 units above the vertical centre.
            int logoX = this.screenWidth - featureSprite.animWidth >> 1;
            int logoY = (screenHeight - featureSprite.animHeight >> 1) - 6;
            featureSprite.paintFrame(graphics, logoX, logoY);
        } else if (state == 23) {
            // The title block is 145 units tall with a small footer and 190 with a large one. It
            // is centred with the footer taken out: at height 208 with a 16-unit bar, top = (208 -
            // 167 - 16) >> 1 = 12.
            int titleHeight = 145;
            int top;
            if (bottomBarHeight < 20) {
                top = screenHeight - 167 - bottomBarHeight >> 1;
            } else {
                titleHeight = 190;
                top = screenHeight - 200 - bottomBarHeight >> 1;
            }
            graphics.setColor(darkColor);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Fills a gradient from the bottom of the title block down to 10 units above the
            // footer.
            fillGradientBand(graphics, top + titleHeight, screenHeight - top - titleHeight - 10 - bottomBarHeight, 681921, darkColor);
            if (inputDelayUntil != 0) {
                // rotating rays behind the title
                int centerX = this.screenWidth >> 1;
                int centerY = top + titleHeight;
                int fade;
                // fade ramps 16 per frame up to 255, reaching it after about 16 frames. After that
                // it follows a sine term so the ray colour pulses, and it is clamped at 256.
                if ((fade = frameCounter << 4) > 255 && (fade = (sin((frameCounter << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
                    fade = 256;
                }
                // Blue stays fixed while red and green scale with fade: at fade 128, red is 115 *
                // 128 >> 8 = 57 and green is 136 + 29 = 165.
                graphics.setColor(0xf8 | 115 * fade >> 8 << 16 | 136 + (58 * fade >> 8) << 8);
                // Clipping to rows above centerY means only the upper half of the fan of rays is
                // visible.
                graphics.setClip(0, 0, this.screenWidth * 2, centerY * 2);
                // Negative length of a screen diagonal plus 2, so every ray reaches past the
                // corners. At 176x208 this is about -274.
                int rayLength = -(sqrt(this.screenWidth * this.screenWidth + screenHeight * screenHeight) + 2);
                // sin is used in degrees with 256 as one: the 90-degree offset gives a cosine, and
                // products are shifted right by 8. Here the half width comes out near tan 7° times
                // the length, so each ray is about 14 degrees wide.
                int rayHalfWidth = sin(7) * rayLength / sin(-83);
                int rayEndX = rayLength;
                int rayEndY = -rayHalfWidth;
                // Rays are 30 degrees apart and the start angle moves one degree per frame. The
                // sequence wraps every 30 frames, and because that equals the spacing, the
                // rotation looks continuous.
                int angle = -frameCounter % 30 + 15;
                for (int ray = 0; ray <= 6; ray++) {
                    int rotSin = sin(angle);
                    int rotCos = sin(angle - 90);
                    // Each triangle is the far edge (length, ±half width) rotated by angle, plus
                    // the centre point. The >> 8 removes the fixed-point scale of sin.
                    fillTriangle(graphics, centerX + (rayLength * rotCos - rayHalfWidth * rotSin >> 8), centerY + (rayLength * rotSin + rayHalfWidth * rotCos >> 8),
                            centerX + (rayEndX * rotCos - rayEndY * rotSin >> 8), centerY + (rayEndX * rotSin + rayEndY * rotCos >> 8), centerX, centerY);
                    angle += 30;
                }
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            // Images are stored at device resolution, so their widths are halved to get logical
            // units before centring.
            int logoX = this.screenWidth - logoImage.getWidth() / 2 >> 1;
            if (bottomBarHeight < 20) {
                graphics.drawImage(manImage, (logoX + 7) * 2, top * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (top + 88) * 2, 0);
            } else {
                graphics.drawImage(manImage, (logoX + 12) * 2, top * 2, 0);
                graphics.drawImage(logoImage, logoX * 2, (top + 113) * 2, 0);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.drawImage(footerImage, 0, (screenHeight - bottomBarHeight) * 2, 0);
            // Only (cursor + 1) / 24 of the footer width gets the gradient. With cursor 5 on a
            // 176-wide screen that is 44 units.
            graphics.setClip(0, 0, this.screenWidth * (cursor + 1) / 24 * 2, screenHeight * 2);
            fillGradientBand(graphics, screenHeight - bottomBarHeight + 1, bottomBarHeight - 1, loadBarTopColor, loadBarBottomColor);
            int promptY = screenHeight - 13;
            if (bottomBarHeight > 20) {
                promptY -= 5;
            }
            // Shows text 32 while inputDelayUntil is zero. Otherwise text 3 blinks, visible in 8 frames
            // out of every 16.
            if (inputDelayUntil == 0) {
                drawMessageBox(graphics, 32, 0, promptY, this.screenWidth, -1, -1);
            } else if ((frameCounter & 0xf) <= 7) {
                drawMessageBox(graphics, 3, 0, promptY, this.screenWidth, -1, -1);
            }
            if (bottomBarHeight > 20) {
                promptY -= 5;
            }
            drawMessageBox(graphics, 41, 4, promptY - 13, this.screenWidth, -1, -1);
        } else if (state == 22) {
            // Menu mode: three rows from texts 150 to 152, with the selected row on a band and
            // blinking.
            if (subCursor == 0) {
                drawBackground(graphics, 36, 22, 1);
                int lineHeight = 12 * screenHeight / 208;
                if (lineHeight < 12) {
                    lineHeight = 12;
                }
                // Moves the list up by 4 units for every unit of extra line height. At height 320,
                // lineHeight is 18 and 115 * screenHeight / 208 is 176, so itemY = 176 - 24 = 152.
                int itemY = 115 * screenHeight / 208 - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 3; item++) {
                    int style = 0;
                    if (item == cursor) {
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        // The highlight is a thick band with a thin band just above and just below
                        // it. The same three-band pattern is used for every selected row and
                        // header in this method.
                        fillGradientColumns(graphics, itemY - 1, 11, bandLeftColor, bandRightColor);
                        fillGradientColumns(graphics, itemY - 3, 1, bandLeftColor, bandRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, bandLeftColor, bandRightColor);
                        style = 4;
                    }
                    String label = messageTexts[150 + item];
                    if ((frameCounter & 7) < 5 || item != cursor) {
                        drawText(graphics, label, this.screenWidth - measureText(label, 1, true) >> 1, itemY, 1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                // Page mode: cursor 1 and 2 share one background, and any other page has none.
                if (cursor != 1 && cursor != 2) {
                    drawBackground(graphics, -1, 22, 0);
                } else {
                    drawBackground(graphics, 77, 22, 0);
                }
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                fillGradientColumns(graphics, 11, 15, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, 27, 1, bandLeftColor, bandRightColor);
                if (cursor == 0) {
                    drawMessageBox(graphics, 150, 0, 14, this.screenWidth, -1, 4);
                } else if (cursor == 3) {
                    drawMessageBox(graphics, 152, 0, 14, this.screenWidth, -1, 4);
                } else {
                    drawMessageBox(graphics, 151, 0, 14, this.screenWidth, -1, 4);
                }
                // Page 3 is centred vertically and ignores keys here. Every other page starts at y
                // = 40 and responds to keys once its text has finished.
                if (cursor == 3) {
                    drawMessageBox(graphics, 200 + cursor, 10, screenHeight - 23 >> 1, this.screenWidth - 20, 14 * screenHeight / 208, -1);
                } else if (!drawMessageBox(graphics, 200 + cursor, 10, 40, this.screenWidth - 20, 14 * screenHeight / 208, -1) && (firePressed || softPressed || leftPressed || rightPressed)) {
                    clearKeys();
                    if (soundMode == 2) {
                        menuSelectSound.play();
                    }
                    textPage = 0;
                    // Pages 1 and 2 toggle into each other on a key press. A press on page 0 only
                    // clears keys, plays the sound and resets textPage.
                    if (cursor == 1 || cursor == 2) {
                        if (cursor == 1) {
                            cursor = 2;
                        } else if (cursor == 2) {
                            cursor = 1;
                        }
                    }
                }
            }
        } else if (state == 26) {
            // Name entry for a new high score. It shows the score and, for table 0 only, the
            // rank.
            drawBackground(graphics, 20, -1, 3);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 11, 29, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 41, 1, bandLeftColor, bandRightColor);
            drawMessageBox(graphics, 40, 0, 60 * screenHeight / 208, this.screenWidth, -1, -1);
            String points = Integer.toString(totalScore);
            drawText(graphics, points, this.screenWidth - measureText(points, 2, true) >> 1, 75 * screenHeight / 208, 1, 4);
            if (scoreTable == 0) {
                String rankText = new StringBuffer().append(messageTexts[85]).append(" ").append(messageTexts[rankTextId]).toString();
                drawText(graphics, rankText, this.screenWidth - measureText(rankText, 2, false) >> 1, 90 * screenHeight / 208, 2, 8);
            }
            drawMessageBox(graphics, 91, 0, 125 * screenHeight / 208, this.screenWidth, -1, -1);
            // Six slots 16 units apart are centred as one 96-unit row. At width 176 the first slot
            // is at x = 40 and the last at 120.
            int letterX = this.screenWidth - 96 >> 1;
            int letterY = 150 * screenHeight / 208;
            for (int slot = 0; slot < 6; slot++) {
                char letter = playerName.charAt(slot);
                String shown = new StringBuffer().append("").append(letter).toString();
                // The active slot gets brace markers above and below, and its letter is hidden in
                // 3 frames out of every 8.
                if (slot == cursor) {
                    drawText(graphics, "{", letterX + 6, letterY - 10, 1, 8);
                    drawText(graphics, "}", letterX + 6, letterY + 8, 1, 8);
                    if ((frameCounter & 7) < 3) {
                        shown = "";
                    }
                }
                if (shown != "") {
                    if (letter != ' ') {
                        drawText(graphics, shown, letterX + 8 - (measureText(shown, 1, true) >> 1), letterY, 1, 4);
                    } else {
                        // empty slot shown as an underscore
                        graphics.setColor(0);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        // A blank slot is drawn as a 9x3 dark bar with a 7x1 bar inside, so an
                        // empty position still shows.
                        graphics.fillRect((letterX + 4) * 2, (letterY + 6) * 2, 18, 6);
                        graphics.setColor(16776960);
                        graphics.fillRect((letterX + 4 + 1) * 2, (letterY + 6 + 1) * 2, 14, 2);
                    }
                }
                letterX += 16;
            }
            // Falls back to spacing 0 when spacing 1 would leave less than 2 units of margin on either
            // side.
            int titleSpacing = 1;
            if (measureText(messageTexts[49], 1, true) > this.screenWidth - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, messageTexts[49], this.screenWidth - measureText(messageTexts[49], titleSpacing, true) >> 1, 27, titleSpacing, 4);
            int tableSpacing = 1;
            if (measureText(messageTexts[46 + scoreTable], 1, true) > this.screenWidth - 4) {
                tableSpacing = 0;
            }
            drawText(graphics, messageTexts[46 + scoreTable], this.screenWidth - measureText(messageTexts[46 + scoreTable], tableSpacing, true) >> 1, 15, tableSpacing, 4);
        } else if (state == 18) {
            // Shows one of the high-score tables, with cursor choosing which.
            drawBackground(graphics, 77, 93, 3);
            int top = 12;
            if (screenHeight < 200) {
                top = 6;
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, top - 1, 29, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, top - 3, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, top + 29, 1, bandLeftColor, bandRightColor);
            int titleSpacing = 1;
            if (measureText(messageTexts[49], 1, true) > this.screenWidth - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, messageTexts[49], this.screenWidth - measureText(messageTexts[49], titleSpacing, true) >> 1, top + 3 + 13, titleSpacing, 4);
            int tableSpacing = 1;
            if (measureText(messageTexts[46 + cursor], 1, true) > this.screenWidth - 4) {
                tableSpacing = 0;
            }
            drawText(graphics, messageTexts[46 + cursor], this.screenWidth - measureText(messageTexts[46 + cursor], tableSpacing, true) >> 1, top + 3, tableSpacing, 4);
            // Row spacing scales with height but never drops below 12. At height 320, rows start
            // at 84 and are 18 apart.
            int rowY = 55 * screenHeight / 208;
            int rowHeight = 12 * screenHeight / 208;
            if (screenHeight < 200) {
                rowY -= 6;
            }
            if (rowHeight < 12) {
                rowHeight = 12;
            }
            for (int rank = 0; rank < 10; rank++) {
                String value = Integer.toString(getHighScore(rank, cursor));
                int style = 0;
                // The just-entered row is hidden in 3 frames out of every 8 and highlighted in the
                // rest, but only in the table it was entered into.
                if (newScoreRank == rank && scoreTable == cursor) {
                    if ((frameCounter & 7) < 3) {
                        style = -1;
                    } else {
                        style = 4;
                    }
                }
                if (style != -1) {
                    drawText(graphics, getHighScoreName(rank, cursor), 20, rowY, 1, style);
                    drawText(graphics, value, this.screenWidth - 20 - measureText(value, 1, true), rowY, 1, style);
                }
                rowY += rowHeight;
            }
        } else if (state == 17) {
            // Ladder screen: the player portrait on the left, a column of stage portraits on the
            // right that scrolls so the current stage lines up with the player, and an optional
            // popup on top.
            if (menuPopup < 4) {
                drawBackground(graphics, 20, 93, 3);
            } else {
                drawBackground(graphics, 20, -1, 3);
            }
            int bandY = (screenHeight >> 1) - 3;
            fillGradientColumns(graphics, bandY - 3, 1, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, bandY - 1, 11, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, bandY + 11, 1, vsBandLeftColor, vsBandRightColor);
            drawMessageBox(graphics, 63, 0, bandY, this.screenWidth, -1, -1);
            // The up arrow shows while revealed stages lie above the current one, and the down
            // arrow shows past the first stage.
            if (ladderStage != unlockedStages) {
                drawText(graphics, "{", this.screenWidth - measureText("{", 1, true) >> 1, bandY - 15, 1, 0);
            }
            if (ladderStage > 1) {
                drawText(graphics, "}", this.screenWidth - measureText("}", 1, true) >> 1, bandY + 15, 1, 0);
            }
            int portraitY = (screenHeight >> 1) - 11;
            avatarSprite.frameIndex = playerCharacter;
            avatarSprite.mirrorX = true;
            avatarSprite.advanceFrame();
            // Scales 24 units at width 176 in proportion, so the left portrait sits at x = 32 on a
            // 240-wide screen. The right column mirrors this offset.
            int portraitX = 24 * this.screenWidth / 176;
            graphics.setClip(portraitX * 2, portraitY * 2, 52, 52);
            fillGradientBand(graphics, portraitY, 26, cardColorA, cardColorB);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(borderColor);
            // The frame is a 27-unit square drawn twice one device pixel apart and offset again by
            // one unit, giving a thick border. The white 25-unit square inside outlines the
            // 26-unit portrait.
            graphics.drawRect((portraitX - 1) * 2, (portraitY - 1) * 2, 54, 54);
            graphics.drawRect((portraitX - 1) * 2 + 1, (portraitY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(portraitX * 2, portraitY * 2, 54, 54);
            graphics.drawRect(portraitX * 2 + 1, portraitY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(portraitX * 2, portraitY * 2, 50, 50);
            graphics.drawRect(portraitX * 2 + 1, portraitY * 2 + 1, 50, 50);
            avatarSprite.renderFrame(graphics, portraitX + 25, portraitY + 1);
            int ladderX = this.screenWidth - portraitX - 26;
            // Slots are stacked upward 30 units apart, starting so that slot ladderStage - 1
            // lands at portraitY. For stage 3, slot 0 is at portraitY + 60 and slot 3 at portraitY
            // - 30.
            int ladderY = portraitY + 30 * (ladderStage - 1);
            avatarSprite.mirrorX = false;
            for (int slot = 0; slot < 6; slot++) {
                int face = ladderOpponents[slot];
                avatarSprite.sourceSheet = facesFrames;
                // Unrevealed slots show face 7. Revealed slots other than the current stage use
                // the locked palette, so only the current opponent is in normal colours.
                if (slot >= unlockedStages) {
                    face = 7;
                } else if (slot != ladderStage - 1) {
                    avatarSprite.sourceSheet = lockedFacesFrames;
                }
                avatarSprite.frameIndex = face;
                // Slots are skipped unless they lie strictly between y = 20 and 40 units above the
                // bottom, which keeps them off the header and footer.
                if (ladderY > 20 && ladderY < screenHeight - 40) {
                    avatarSprite.advanceFrame();
                    graphics.setClip(ladderX * 2, ladderY * 2, 52, 52);
                    fillGradientBand(graphics, ladderY, 26, cardColorA, cardColorB);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.setColor(borderColor);
                    graphics.drawRect((ladderX - 1) * 2, (ladderY - 1) * 2, 54, 54);
                    graphics.drawRect((ladderX - 1) * 2 + 1, (ladderY - 1) * 2 + 1, 54, 54);
                    graphics.drawRect(ladderX * 2, ladderY * 2, 54, 54);
                    graphics.drawRect(ladderX * 2 + 1, ladderY * 2 + 1, 54, 54);
                    graphics.setColor(16777215);
                    graphics.drawRect(ladderX * 2, ladderY * 2, 50, 50);
                    graphics.drawRect(ladderX * 2 + 1, ladderY * 2 + 1, 50, 50);
                    avatarSprite.renderFrame(graphics, ladderX + 1, ladderY + 1);
                }
                ladderY -= 30;
            }
            avatarSprite.sourceSheet = facesFrames;
            // Paints a gradient over the top of the portrait column so slots that scroll up fade
            // under the header.
            graphics.setClip((ladderX - 4) * 2, 40, 64, 50);
            fillGradientBand(graphics, 0, screenHeight >> 2, skyColor, darkColor);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 11, 17, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 29, 1, bandLeftColor, bandRightColor);
            drawMessageBox(graphics, 46, 0, 15, this.screenWidth, -1, 4);
            // Clips to the column above the footer and fades its lower edge, so portraits sliding
            // down disappear gradually.
            graphics.setClip((ladderX - 4) * 2, 0, 64, (screenHeight - bottomBarHeight - 1) * 2);
            graphics.setColor(darkColor);
            graphics.fillRect((ladderX - 4) * 2, (screenHeight - 31) * 2, 64, 12);
            fillGradientBand(graphics, screenHeight - 15 - bottomBarHeight, 15, darkColor, accentColor);
            String stageLabel = new StringBuffer().append(messageTexts[64]).append(" ").append(ladderStage).toString();
            int labelSpacing = measureText(messageTexts[64], 2, false) + 25;
            // Copies of the label are tiled spacing apart and move left 2 units per frame. The
            // start wraps back by two copies every spacing frames, which looks seamless: with
            // spacing 100 and 10 frames, the first copy is at -120.
            for (int labelX = -(frameCounter << 1) % (labelSpacing << 1) - labelSpacing; labelX < this.screenWidth; labelX += labelSpacing) {
                drawText(graphics, stageLabel, labelX, 31, 2, 8);
            }
            // The footer lines show the current stage score, the running total and the rank.
            // Each sits 10 units above the next, measured from the bottom minus smallFontHeight and
            // the bar.
            drawText(graphics, new StringBuffer().append(messageTexts[5]).append(": ").append(stageScores[ladderStage - 1]).toString(), 16,
                    screenHeight - smallFontHeight - 23 - bottomBarHeight, 2, 8);
            drawText(graphics, new StringBuffer().append(messageTexts[84]).append(" ").append(totalScore).toString(), 16, screenHeight - smallFontHeight - 13 - bottomBarHeight, 2,
                    8);
            String rankLine = new StringBuffer().append(messageTexts[85]).append(" ").append(messageTexts[rankTextId]).toString();
            int rankSpacing = 2;
            // Drops to spacing 1 if the rank line would not fit after its 16-unit indent.
            if (16 + measureText(rankLine, 2, false) > this.screenWidth - 4) {
                rankSpacing = 1;
            }
            drawText(graphics, rankLine, 16, screenHeight - smallFontHeight - 3 - bottomBarHeight, rankSpacing, 8);
            if (menuPopup != 0) {
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(0);
                int lineEnd = screenHeight - 16;
                if (bottomBarHeight > 20) {
                    lineEnd -= 5;
                }
                // Darkens every other logical row down to just above the footer, leaving the
                // bottom prompt readable.
                for (int lineY = 0; lineY < lineEnd; lineY += 2) {
                    graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                }
                // Popup 1 shows a per-stage message (118 + ladderStage), 2 and 3 show fixed
                // texts, 4 depends on whether all 7 characters are unlocked, and 5 shows a closing
                // text.
                int textId = 118 + ladderStage;
                if (menuPopup == 2) {
                    textId = 149;
                }
                if (menuPopup == 3) {
                    textId = 146;
                }
                if (menuPopup == 4) {
                    if (unlockedCharacters >= 7) {
                        textId = 4;
                    } else {
                        textId = 33;
                    }
                }
                if (menuPopup == 5) {
                    textId = 34;
                }
                int textY = 64 * screenHeight / 208;
                if (textY < 64) {
                    textY = 64;
                }
                int lineHeight = 10 * screenHeight / 208;
                // Once the message is done, the rank or score extras are drawn and a fire or
                // soft press moves the popup on.
                if (!drawMessageBox(graphics, textId, 15, textY, this.screenWidth - 30, lineHeight, -1)) {
                    if (menuPopup == 3) {
                        int style = 0;
                        int letterSpacing = 1;
                        boolean largeFont = true;
                        // Width fallback: large font spacing 1, then large font spacing 0, then small font spacing 1 in
                        // style 16, each time checked against a 19-unit margin on each side.
                        if (measureText(messageTexts[this.rankTextId], 1, true) > this.screenWidth - 38) {
                            letterSpacing = 0;
                            if (measureText(messageTexts[this.rankTextId], 0, true) > this.screenWidth - 38) {
                                largeFont = false;
                                letterSpacing = 1;
                                style = 16;
                            }
                        }
                        drawText(graphics, messageTexts[this.rankTextId], this.screenWidth - measureText(messageTexts[this.rankTextId], letterSpacing, largeFont) >> 1, 110 * screenHeight / 208, letterSpacing, style);
                    } else if (menuPopup == 4) {
                        String points = Integer.toString(totalScore);
                        drawText(graphics, points, this.screenWidth - measureText(points, 1, true) >> 1, 130 * screenHeight / 208, 1, 4);
                        String rankText = new StringBuffer().append(messageTexts[85]).append(" ").append(messageTexts[this.rankTextId]).toString();
                        int letterSpacing = 2;
                        if (measureText(rankText, 2, false) > this.screenWidth - 38) {
                            letterSpacing = 1;
                            if (measureText(rankText, 1, false) > this.screenWidth - 38) {
                                rankText = messageTexts[this.rankTextId];
                            }
                        }
                        drawText(graphics, rankText, this.screenWidth - measureText(rankText, letterSpacing, false) >> 1, 144 * screenHeight / 208, letterSpacing, 20);
                    }
                    if (firePressed || softPressed) {
                        if (soundMode == 2) {
                            menuSelectSound.play();
                        }
                        clearKeys();
                        // Popup 4 always becomes 5. With fewer than 7 unlocked, it stops here so
                        // message 34 is read next frame; with all 7 unlocked it goes straight on
                        // to finish the ladder.
                        if (menuPopup == 4) {
                            menuPopup = 5;
                            if (unlockedCharacters < 7) {
                                return;
                            }
                        }
                        // Ends the run: resets the ladder, unlocks one more character up to a
                        // maximum of 7, and zeroes the six stage scores. A qualifying score goes
                        // to name entry for table 0 and returns; otherwise progress is saved and
                        // the main menu opens.
                        if (menuPopup == 5) {
                            ladderInProgress = 0;
                            unlockedCharacters++;
                            if (unlockedCharacters > 7) {
                                unlockedCharacters = 7;
                            }
                            unlockedStages = 1;
                            for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
                                stageScores[levelIndex] = 0;
                            }
                            if (getHighScore(9, 0) < totalScore) {
                                scoreTable = 0;
                                enterScene(26);
                                return;
                            }
                            saveState();
                            enterScene(13);
                            return;
                        }
                        // After popup 3, popup 1 follows only while four or fewer characters are
                        // unlocked; in every other case the popup closes.
                        if (menuPopup == 3 && unlockedCharacters <= 4) {
                            menuPopup = 1;
                        } else {
                            menuPopup = 0;
                        }
                    }
                } else if (menuPopup == 3) {
                    int style = 0;
                    int letterSpacing = 1;
                    boolean largeFont = true;
                    if (measureText(messageTexts[this.rankTextId], 1, true) > this.screenWidth - 38) {
                        letterSpacing = 0;
                        if (measureText(messageTexts[this.rankTextId], 0, true) > this.screenWidth - 38) {
                            largeFont = false;
                            letterSpacing = 1;
                            style = 16;
                        }
                    }
                    drawText(graphics, messageTexts[this.rankTextId], this.screenWidth - measureText(messageTexts[this.rankTextId], letterSpacing, largeFont) >> 1, 110 * screenHeight / 208, letterSpacing, style);
                } else if (menuPopup == 4) {
                    String points = Integer.toString(totalScore);
                    drawText(graphics, points, this.screenWidth - measureText(points, 1, true) >> 1, 130 * screenHeight / 208, 1, 4);
                    String rankText = new StringBuffer().append(messageTexts[85]).append(" ").append(messageTexts[this.rankTextId]).toString();
                    int letterSpacing = 2;
                    if (measureText(rankText, 2, false) > this.screenWidth - 38) {
                        letterSpacing = 1;
                        if (measureText(rankText, 1, false) > this.screenWidth - 38) {
                            rankText = messageTexts[this.rankTextId];
                        }
                    }
                    drawText(graphics, rankText, this.screenWidth - measureText(rankText, letterSpacing, false) >> 1, 144 * screenHeight / 208, letterSpacing, 20);
                }
            }
        } else if (state == 16) {
            // Options list with a help line for the selected row scrolling along the bottom.
            drawBackground(graphics, 36, 22, 1);
            // Adding the screen width to the text width keeps only one copy of the help text on
            // screen at a time.
            int spacing = textWidth(220 + cursor) + this.screenWidth;
            int scrollX = -(frameCounter - inputDelayUntil << 1) % (spacing << 1) - spacing;
            int scrollY = screenHeight - 25;
            if (bottomBarHeight > 20) {
                scrollY -= 10;
            }
            for (; scrollX < this.screenWidth; scrollX += spacing) {
                drawMessageBox(graphics, 220 + cursor, scrollX, scrollY, -1, -1, -1);
            }
            int lineHeight = 12 * screenHeight / 208;
            if (lineHeight < 12) {
                lineHeight = 12;
            }
            int itemY = 115 * screenHeight / 208 - ((lineHeight - 12) * 8 >> 1);
            // When option 2 is unavailable, item jumps from 2 to 3. Option 3 is then drawn in the
            // third row, the loop ends after three rows, and cursor 2 never matches a row.
            for (int item = 0; item < 4; item++) {
                int style = 0;
                if (item == 2 && !hasExtraOption) {
                    item++;
                }
                if (item == cursor) {
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    fillGradientColumns(graphics, itemY - 1, 11, bandLeftColor, bandRightColor);
                    fillGradientColumns(graphics, itemY - 3, 1, bandLeftColor, bandRightColor);
                    fillGradientColumns(graphics, itemY + 11, 1, bandLeftColor, bandRightColor);
                    style = 4;
                }
                String label = messageTexts[210 + item];
                // Each label gets a value: one of three sound-mode texts (mode 0, mode 1, anything
                // else), the numeric volume, a fixed text for row 2, or one of two texts depending
                // on randomMovesEnabled.
                switch (item) {
                    case 0:
                        if (soundMode == 0) {
                            label = new StringBuffer().append(label).append(" ").append(messageTexts[74]).toString();
                            break;
                        }
                        if (soundMode == 1) {
                            label = new StringBuffer().append(label).append(" ").append(messageTexts[73]).toString();
                            break;
                        }
                        label = new StringBuffer().append(label).append(" ").append(messageTexts[68]).toString();
                        break;
                    case 1:
                        label = new StringBuffer().append(label).append(" ").append(roundTime).toString();
                        break;
                    case 2:
                        label = new StringBuffer().append(label).append(" ").append(messageTexts[43]).toString();
                        break;
                    case 3:
                        if (randomMovesEnabled) {
                            label = new StringBuffer().append(label).append(" ").append(messageTexts[75]).toString();
                            break;
                        }
                        label = new StringBuffer().append(label).append(" ").append(messageTexts[76]).toString();
                        break;
                    default:
                        break;
                }
                if ((frameCounter & 7) < 5 || item != cursor) {
                    int letterSpacing = 1;
                    if (measureText(label, 1, true) > this.screenWidth - 4) {
                        letterSpacing = 0;
                    }
                    drawText(graphics, label, this.screenWidth - measureText(label, letterSpacing, true) >> 1, itemY, letterSpacing, style);
                }
                itemY += lineHeight;
            }
        } else if (state == 15) {
            // Versus screen: the player portrait on the left facing right, the opponent on the
            // right, the mode title in the header, and a tip at the bottom.
            drawBackground(graphics, -1, -1, 3);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 11, 17, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 29, 1, bandLeftColor, bandRightColor);
            int rowY = (screenHeight >> 1) - 3;
            fillGradientColumns(graphics, rowY - 3, 1, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, rowY - 1, 11, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, rowY + 11, 1, vsBandLeftColor, vsBandRightColor);
            int titleSpacing = 1;
            if (measureText(messageTexts[gameMode], 1, true) > this.screenWidth - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, messageTexts[gameMode], this.screenWidth - measureText(messageTexts[gameMode], titleSpacing, true) >> 1, 15, titleSpacing, 4);
            drawMessageBox(graphics, 63, 0, rowY, this.screenWidth, -1, -1);
            rowY -= 8;
            avatarSprite.frameIndex = playerCharacter;
            avatarSprite.mirrorX = true;
            avatarSprite.advanceFrame();
            int leftX = 24 * this.screenWidth / 176;
            graphics.setClip(leftX * 2, rowY * 2, 52, 52);
            fillGradientBand(graphics, rowY, 26, cardColorA, cardColorB);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(borderColor);
            graphics.drawRect((leftX - 1) * 2, (rowY - 1) * 2, 54, 54);
            graphics.drawRect((leftX - 1) * 2 + 1, (rowY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(leftX * 2, rowY * 2, 54, 54);
            graphics.drawRect(leftX * 2 + 1, rowY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(leftX * 2, rowY * 2, 50, 50);
            graphics.drawRect(leftX * 2 + 1, rowY * 2 + 1, 50, 50);
            avatarSprite.renderFrame(graphics, leftX + 25, rowY + 1);
            // The character's name (text 24 + character) starts one unit left of the portrait.
            drawMessageBox(graphics, 24 + playerCharacter, leftX - 1, rowY + 31, -1, -1, -1);
            int shownOpponent = this.opponentCharacter;
            // In mode 47 the opponent is hidden: it is shown as face 7 and its name as text 67.
            if (gameMode == 47) {
                shownOpponent = 7;
            }
            avatarSprite.frameIndex = shownOpponent;
            avatarSprite.mirrorX = false;
            avatarSprite.advanceFrame();
            int rightX = this.screenWidth - leftX - 26;
            graphics.setClip(rightX * 2, rowY * 2, 52, 52);
            fillGradientBand(graphics, rowY, 26, cardColorA, cardColorB);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(borderColor);
            graphics.drawRect((rightX - 1) * 2, (rowY - 1) * 2, 54, 54);
            graphics.drawRect((rightX - 1) * 2 + 1, (rowY - 1) * 2 + 1, 54, 54);
            graphics.drawRect(rightX * 2, rowY * 2, 54, 54);
            graphics.drawRect(rightX * 2 + 1, rowY * 2 + 1, 54, 54);
            graphics.setColor(16777215);
            graphics.drawRect(rightX * 2, rowY * 2, 50, 50);
            graphics.drawRect(rightX * 2 + 1, rowY * 2 + 1, 50, 50);
            avatarSprite.renderFrame(graphics, rightX + 1, rowY + 1);
            int nameIndex;
            if (gameMode == 47) {
                nameIndex = 67;
            } else {
                nameIndex = 24 + shownOpponent;
            }
            // The opponent name is right-aligned to 2 units past the portrait's right edge.
            drawMessageBox(graphics, nameIndex, rightX + 28 - textWidth(nameIndex), rowY + 31, -1, -1, -1);
            // The stage label is drawn only when ladderStage is not -1.
            if (ladderStage != -1) {
                String stageLabel = new StringBuffer().append(messageTexts[64]).append(" ").append(ladderStage).toString();
                drawText(graphics, stageLabel, this.screenWidth - measureText(stageLabel, 1, true) >> 1, 62, 1, 0);
            }
            // Text 114 is the tip heading and 114 + arenaNumber the tip itself, stacked 10 units
            // apart above the footer.
            drawText(graphics, messageTexts[114], this.screenWidth - measureText(messageTexts[114], 2, false) >> 1, screenHeight - bottomBarHeight - smallFontHeight - 13, 2, 8);
            drawText(graphics, messageTexts[114 + arenaNumber], this.screenWidth - measureText(messageTexts[114 + arenaNumber], 2, false) >> 1, screenHeight - bottomBarHeight - smallFontHeight - 3, 2, 8);
        } else if (state == 14) {
            // Locked characters get no top layer and an open popup gets its own, with slot 7
            // counted as selectable.
            if (cursor >= unlockedCharacters && cursor != 7) {
                drawBackground(graphics, -1, 22, 3);
            } else if (menuPopup != 0) {
                drawBackground(graphics, 20, 22, 3);
            } else {
                drawBackground(graphics, 36, 22, 3);
            }
            int scrollText = 62;
            int gap;
            // A locked slot scrolls text 62 with a screen-width gap, so one copy shows at a time.
            // Otherwise the character name scrolls with copies 10 units apart.
            if (cursor >= unlockedCharacters && cursor < 7) {
                gap = this.screenWidth;
            } else {
                scrollText = 24 + cursor;
                gap = 10;
            }
            int spacing = textWidth(scrollText) + gap;
            for (int scrollX = -(frameCounter - inputDelayUntil << 1) % (spacing << 1) - spacing; scrollX < this.screenWidth; scrollX += spacing) {
                drawMessageBox(graphics, scrollText, scrollX, 31, -1, -1, 8);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 11, 17, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 29, 1, bandLeftColor, bandRightColor);
            int bandY = screenHeight - 43 * screenHeight / 208;
            fillGradientColumns(graphics, bandY - 3, 1, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, bandY - 1, 11, vsBandLeftColor, vsBandRightColor);
            fillGradientColumns(graphics, bandY + 11, 1, vsBandLeftColor, vsBandRightColor);
            // Cell sizes scale with the screen but have minimum sizes. At 128x160 the scaled 28x28
            // cells grow to 33x31 and the grid top is raised to 50.
            int cellWidth = 46 * this.screenWidth / 210;
            int cellHeight = 43 * screenHeight / 238;
            int gridTop = 50 * screenHeight / 208;
            if (cellWidth < 33) {
                cellWidth = 33;
            }
            if (cellHeight < 31) {
                cellHeight = 31;
            }
            if (gridTop < 50) {
                gridTop = 50;
            }
            avatarSprite.mirrorX = false;
            for (int slot = 0; slot < 8; slot++) {
                // Two rows of four, right-aligned 3 units from the edge. At 176x208 the cells are
                // 38x37, so slot 5 (column 1, row 1) sits at (59, 87).
                int cellX = this.screenWidth - 4 * cellWidth - 3 + (slot & 3) * cellWidth;
                int cellY = gridTop + (slot >> 2) * cellHeight;
                graphics.setClip(cellX * 2, cellY * 2, 52, 52);
                avatarSprite.frameIndex = slot;
                // Slot 7 shows subCursor while selected, and the selected cell gets its own
                // gradient.
                if (slot == cursor) {
                    if (slot == 7) {
                        avatarSprite.frameIndex = subCursor;
                    }
                    fillGradientBand(graphics, cellY, 26, cardHighlightA, cardHighlightB);
                } else {
                    fillGradientBand(graphics, cellY, 26, cardColorA, cardColorB);
                }
                avatarSprite.sourceSheet = facesFrames;
                // Slots from unlockedCharacters up to 6 use the locked palette; slot 7 never does.
                if (slot >= unlockedCharacters && slot < 7) {
                    avatarSprite.sourceSheet = lockedFacesFrames;
                }
                avatarSprite.advanceFrame();
                avatarSprite.renderFrame(graphics, cellX + 1, cellY + 1);
                avatarSprite.sourceSheet = facesFrames;
                // A selected locked slot has frame 8 drawn over it.
                if (slot >= unlockedCharacters && slot < 7 && slot == cursor) {
                    avatarSprite.frameIndex = 8;
                    avatarSprite.advanceFrame();
                    avatarSprite.renderFrame(graphics, cellX + 1, cellY + 1);
                }
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(borderColor);
                graphics.drawRect((cellX - 1) * 2, (cellY - 1) * 2, 54, 54);
                graphics.drawRect((cellX - 1) * 2 + 1, (cellY - 1) * 2 + 1, 54, 54);
                graphics.drawRect(cellX * 2, cellY * 2, 54, 54);
                graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 54, 54);
                graphics.setColor(16777215);
                graphics.drawRect(cellX * 2, cellY * 2, 50, 50);
                graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 50, 50);
                // In 5 frames out of every 8, the outer frame of the selected cell is redrawn
                // white so the selection pulses.
                if (slot == cursor && (frameCounter & 7) >= 3) {
                    graphics.setColor(16777215);
                    graphics.drawRect(cellX * 2, cellY * 2, 50, 50);
                    graphics.drawRect(cellX * 2 + 1, cellY * 2 + 1, 50, 50);
                    graphics.drawRect((cellX - 1) * 2, (cellY - 1) * 2, 54, 54);
                    graphics.drawRect((cellX - 1) * 2 + 1, (cellY - 1) * 2 + 1, 54, 54);
                }
            }
            // Locked slots show text 61 instead of a name.
            int labelIndex = 61;
            if (cursor < unlockedCharacters || cursor == 7) {
                labelIndex = 24 + cursor;
            }
            int nameSpacing = 1;
            if (measureText(messageTexts[labelIndex], 1, true) > this.screenWidth - 40) {
                nameSpacing = 0;
            }
            drawText(graphics, messageTexts[labelIndex], this.screenWidth - measureText(messageTexts[labelIndex], nameSpacing, true) - 30, bandY, nameSpacing, 0);
            int titleSpacing = 1;
            if (measureText(messageTexts[37], 1, true) > this.screenWidth - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, messageTexts[37], this.screenWidth - measureText(messageTexts[37], titleSpacing, true) >> 1, 15, titleSpacing, 4);
            // Previews the player's sprite with its shadow 10 units left of and 43 units below its
            // ground point, but only for unlocked slots below 7.
            if (cursor < unlockedCharacters) {
                Sprite preview = playerFighter.sprite;
                preview.mirrorX = false;
                int shadowX = preview.screenX - 10;
                int shadowY = toScreenY(preview.posY, preview.height, preview.layer) + 43;
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                preview.renderFrame(graphics);
            }
            if (menuPopup != 0) {
                graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                graphics.setColor(0);
                int lineEnd = screenHeight - 16;
                if (bottomBarHeight > 20) {
                    lineEnd -= 5;
                }
                for (int lineY = 0; lineY < lineEnd; lineY += 2) {
                    graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                }
                // Popup 2 shows text 13 and popup 3 text 95; any other non-zero value shows text
                // 100. After the text, popup 3 moves to 4 and the others close.
                int textId = 100;
                if (menuPopup == 2) {
                    textId = 13;
                }
                if (menuPopup == 3) {
                    textId = 95;
                }
                int textY = 64 * screenHeight / 208;
                if (textY < 64) {
                    textY = 64;
                }
                int lineHeight = 10 * screenHeight / 208;
                if (!drawMessageBox(graphics, textId, 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                    if (soundMode == 2) {
                        menuSelectSound.play();
                    }
                    clearKeys();
                    textPage = 0;
                    if (menuPopup == 3) {
                        menuPopup = 4;
                    } else {
                        menuPopup = 0;
                    }
                }
            }
        } else if (state == 25) {
            drawBackground(graphics, -1, -1, 3);
        } else if (state == 24) {
            drawBackground(graphics, -1, -1, 1);
        } else if (state == 13) {
            // Main menu of eight rows (texts 45 to 52), with a help line for the selected row
            // scrolling at the bottom.
            if (!popupOpen) {
                drawBackground(graphics, 36, 10, 1);
            } else {
                drawBackground(graphics, 14, 15, 1);
            }
            int spacing = textWidth(53 + cursor) + this.screenWidth;
            int scrollX = -(frameCounter - inputDelayUntil << 1) % (spacing << 1) - spacing;
            int scrollY = screenHeight - 25;
            if (bottomBarHeight > 20) {
                scrollY -= 10;
            }
            for (; scrollX < this.screenWidth; scrollX += spacing) {
                drawMessageBox(graphics, 53 + cursor, scrollX, scrollY, 0, -1, -1);
            }
            int lineHeight = 12 * screenHeight / 208;
            if (lineHeight < 12) {
                lineHeight = 12;
            }
            // Centres the list as in the other menus but never places it above half the image
            // height plus 10, so the rows clear the image.
            int itemY = 84 * screenHeight / 208 - ((lineHeight - 12) * 8 >> 1);
            if (itemY < 10 + logoImage.getHeight() / 2) {
                itemY = logoImage.getHeight() / 2 + 10;
            }
            if (this.bottomBarHeight > 20) {
                itemY += 26;
            }
            // Screens under 200 units tall lift the list 5 units, tighten rows by 2, and show the
            // selected band without its thin edges.
            if (screenHeight < 200) {
                itemY -= 5;
                lineHeight -= 2;
            }
            for (int item = 0; item < 8; item++) {
                int style = 0;
                if (item == cursor) {
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    fillGradientColumns(graphics, itemY - 1, 11, bandLeftColor, bandRightColor);
                    if (screenHeight >= 200) {
                        fillGradientColumns(graphics, itemY - 3, 1, bandLeftColor, bandRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, bandLeftColor, bandRightColor);
                    }
                    style = 4;
                }
                if ((frameCounter & 7) < 5 || item != cursor) {
                    int letterSpacing = 1;
                    if (measureText(messageTexts[45 + item], 1, true) > this.screenWidth - 4) {
                        letterSpacing = 0;
                    }
                    drawText(graphics, messageTexts[45 + item], this.screenWidth - measureText(messageTexts[45 + item], letterSpacing, true) >> 1, itemY, letterSpacing, style);
                }
                itemY += lineHeight;
            }
        } else if (state == 19) {
            // Page 3 shows text 11 and resets textPage to -1 on every frame. The other pages
            // show a two-row menu (texts 78 and 79) with scrolling help.
            if (cursor == 3) {
                drawBackground(graphics, 14, 15, 3);
                textPage = -1;
                drawMessageBox(graphics, 11, 20, 85 * screenHeight / 208, this.screenWidth - 40, 10, -1);
            } else {
                drawBackground(graphics, 36, 22, 3);
                int spacing = textWidth(81 + cursor) + this.screenWidth;
                int scrollX = -(frameCounter - inputDelayUntil << 1) % (spacing << 1) - spacing;
                int scrollY = screenHeight - 25;
                if (bottomBarHeight > 20) {
                    scrollY -= 10;
                }
                for (; scrollX < this.screenWidth; scrollX += spacing) {
                    drawMessageBox(graphics, 81 + cursor, scrollX, scrollY, -1, -1, -1);
                }
                int lineHeight = 12 * screenHeight / 208;
                if (lineHeight < 12) {
                    lineHeight = 12;
                }
                int itemY = 100 * screenHeight / 208 - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 2; item++) {
                    int style = 0;
                    if (item == cursor) {
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        fillGradientColumns(graphics, itemY - 1, 11, bandLeftColor, bandRightColor);
                        fillGradientColumns(graphics, itemY - 3, 1, bandLeftColor, bandRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, bandLeftColor, bandRightColor);
                        style = 4;
                    }
                    if ((frameCounter & 7) < 5 || item != cursor) {
                        drawMessageBox(graphics, 78 + item, 0, itemY, this.screenWidth, -1, style);
                    }
                    itemY += lineHeight;
                }
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 11, 17, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 9, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 29, 1, bandLeftColor, bandRightColor);
            drawMessageBox(graphics, 46, 0, 15, this.screenWidth, -1, 4);
        } else if (state == 12) {
            // Shows text 44 on a band a third of the way down, with the image drawn below it.
            drawBackground(graphics, 14, 15, 0);
            int bandY = screenHeight / 3;
            graphics.drawImage(logoImage, this.screenWidth - logoImage.getWidth() / 2, (bandY + 30 * screenHeight / 208) * 2, 0);
            fillGradientColumns(graphics, bandY, 13, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, bandY - 2, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, bandY + 14, 1, bandLeftColor, bandRightColor);
            int letterSpacing = 1;
            int style = 0;
            boolean largeFont = true;
            if (measureText(messageTexts[44], 1, true) > this.screenWidth - 4) {
                letterSpacing = 0;
            }
            // If even spacing 0 is too wide, small font spacing 2 in style 16 is used and the band text
            // moves up one unit.
            if (measureText(messageTexts[44], 0, true) > this.screenWidth - 4) {
                letterSpacing = 2;
                largeFont = false;
                style = 16;
                bandY--;
            }
            drawText(graphics, messageTexts[44], this.screenWidth - measureText(messageTexts[44], letterSpacing, largeFont) >> 1, bandY + 2, letterSpacing, style);
        } else if (state == 11) {
            // language selection with flags
            int textBase = languageIndex << 2;
            // The footer holds soft-key labels: the left label always, and the right one only when
            // savedLanguageIndex is not -1.
            drawBackground(graphics, -1, -1, 0);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.drawImage(footerImage, 0, (screenHeight - bottomBarHeight) * 2, 0);
            int softkeyY = screenHeight - 13;
            int softkeyMargin = 5;
            if (bottomBarHeight > 20) {
                softkeyY -= 5;
                softkeyMargin = 9;
            }
            if (savedLanguageIndex != -1) {
                String backLabel = languageTexts[textBase + 3];
                drawText(graphics, backLabel, this.screenWidth - measureText(backLabel, 2, false) - softkeyMargin, softkeyY, 2, 16);
            }
            drawText(graphics, languageTexts[textBase + 2], softkeyMargin, softkeyY, 2, 16);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            fillGradientColumns(graphics, 30, 13, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 28, 1, bandLeftColor, bandRightColor);
            fillGradientColumns(graphics, 44, 1, bandLeftColor, bandRightColor);
            // The grid is three cells per row. 148 is three 44-wide cells plus two 8-unit gaps,
            // which is exact at height 208. A large footer switches to 66x36 cells and a 220
            // total.
            int flagX = this.screenWidth - 148 >> 1;
            int flagY = screenHeight * 64 / 208;
            if (screenHeight < 200) {
                flagY += 10;
            }
            int flagW = 44;
            int flagH = 24;
            if (bottomBarHeight > 20) {
                flagW = 66;
                flagH = 36;
                flagX = this.screenWidth - 220 >> 1;
            }
            int gap = screenHeight * 8 / 208;
            // Each flag is built from filled rectangles and lines in fixed colours. Cells step by
            // flagW + gap across and flagH + gap down.
            graphics.setColor(279952);
            graphics.fillRect(flagX * 2, flagY * 2, flagW * 2, flagH * 2);
            graphics.setColor(16646155);
            graphics.fillRect((flagX + (flagW + gap)) * 2, flagY * 2, flagW * 2, flagH * 2);
            graphics.drawLine(flagX * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine(flagX * 2, flagY * 2 + 1, (flagX + flagW - 1) * 2, (flagY + flagH - 1) * 2 + 1);
            graphics.drawLine((flagX + 1) * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 2) * 2);
            graphics.drawLine((flagX + 1) * 2, flagY * 2 + 1, (flagX + flagW - 1) * 2, (flagY + flagH - 2) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + 1) * 2, (flagX + flagW - 2) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine(flagX * 2, (flagY + 1) * 2 + 1, (flagX + flagW - 2) * 2, (flagY + flagH - 1) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, flagY * 2);
            graphics.drawLine(flagX * 2, (flagY + flagH - 1) * 2 + 1, (flagX + flagW - 1) * 2, flagY * 2 + 1);
            graphics.drawLine((flagX + 1) * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, (flagY + 1) * 2);
            graphics.drawLine((flagX + 1) * 2, (flagY + flagH - 1) * 2 + 1, (flagX + flagW - 1) * 2, (flagY + 1) * 2 + 1);
            graphics.drawLine(flagX * 2, (flagY + flagH - 2) * 2, (flagX + flagW - 2) * 2, flagY * 2);
            graphics.drawLine(flagX * 2 + 1, (flagY + flagH - 2) * 2, (flagX + flagW - 2) * 2, flagY * 2 + 1);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, flagY * 2, flagW * 2, flagH * 2);
            for (int column = 0; column < 3; column++) {
                graphics.fillRect((flagX + (flagW + gap) * column) * 2, (flagY + flagH + gap) * 2, flagW * 2, flagH * 2);
            }
            graphics.setColor(0);
            graphics.fillRect((flagX + (flagW + gap)) * 2, flagY * 2, flagW * 2, flagH / 3 * 2);
            graphics.setColor(16766208);
            graphics.fillRect((flagX + (flagW + gap)) * 2, (flagY + flagH * 2 / 3) * 2, flagW * 2, flagH / 3 * 2);
            graphics.fillRect(flagX * 2, (flagY + flagH + gap + (flagH >> 2)) * 2, flagW * 2, (flagH >> 1) * 2);
            graphics.setColor(3243552);
            graphics.fillRect((flagX + flagW + gap) * 2, (flagY + flagH + gap) * 2, flagW * 2 / 5 * 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, (flagY + flagH + gap) * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(16777215);
            graphics.drawLine(flagX * 2, (flagY + 2) * 2, (flagX + flagW - 3) * 2, (flagY + flagH - 1) * 2);
            graphics.drawLine((flagX + 2) * 2, flagY * 2, (flagX + flagW - 1) * 2, (flagY + flagH - 3) * 2);
            graphics.drawLine((flagX + 2) * 2, (flagY + flagH - 1) * 2, (flagX + flagW - 1) * 2, (flagY + 2) * 2);
            graphics.drawLine(flagX * 2, (flagY + flagH - 3) * 2, (flagX + flagW - 3) * 2, flagY * 2);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) - 3) * 2, flagW * 2, 2);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) + 3) * 2, flagW * 2, 2);
            graphics.fillRect((flagX + (flagW >> 1) - 3) * 2, flagY * 2, 2, flagH * 2);
            graphics.fillRect((flagX + (flagW >> 1) + 3) * 2, flagY * 2, 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1) + flagW / 3) * 2, (flagY + flagH + gap) * 2, flagW / 3 * 2, flagH * 2);
            graphics.fillRect((flagX + (flagW + gap << 1) + flagW / 3) * 2, flagY * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(279952);
            graphics.fillRect((flagX + (flagW + gap << 1)) * 2, flagY * 2, flagW / 3 * 2, flagH * 2);
            graphics.setColor(16646155);
            graphics.fillRect(flagX * 2, (flagY + (flagH >> 1) - 2) * 2, flagW * 2, 10);
            graphics.fillRect((flagX + (flagW >> 1) - 2) * 2, flagY * 2, 10, flagH * 2);
            // Cuts small windows out of the image onto the lower flags, using different offsets
            // for the two footer sizes.
            if (bottomBarHeight > 20) {
                graphics.setClip((flagX + 18) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 16, 16);
                graphics.drawImage(logoImage, (flagX + 5) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 0);
                graphics.setClip((flagX + flagW + gap + 20) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 26, 26);
                graphics.drawImage(logoImage, (flagX + flagW + gap + 20) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 0);
            } else {
                graphics.setClip((flagX + 8) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 16, 16);
                graphics.drawImage(logoImage, (flagX - 5) * 2, (flagY + flagH + gap + (flagH - 8 >> 1)) * 2, 0);
                graphics.setClip((flagX + flagW + gap + 10) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 26, 26);
                graphics.drawImage(logoImage, (flagX + flagW + gap + 10) * 2, (flagY + flagH + gap + (flagH - 13 >> 1)) * 2, 0);
            }
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.setColor(16777215);
            // The white selection border shows in 4 frames out of every 8 around column
            // languageIndex % 3 and row languageIndex / 3; index 4 is the middle of the second
            // row.
            if ((frameCounter & 7) < 4) {
                int selX = flagX + (flagW + gap) * (languageIndex % 3);
                int selY = flagY + (flagH + gap) * (languageIndex / 3);
                graphics.drawRect((selX - 2) * 2, (selY - 2) * 2, (flagW + 3) * 2, (flagH + 3) * 2);
                graphics.drawRect((selX - 2) * 2 + 1, (selY - 2) * 2 + 1, (flagW + 3) * 2 - 2, (flagH + 3) * 2 - 2);
                graphics.drawRect((selX - 1) * 2, (selY - 1) * 2, (flagW + 1) * 2, (flagH + 1) * 2);
                graphics.drawRect((selX - 1) * 2 + 1, (selY - 1) * 2 + 1, (flagW + 1) * 2, (flagH + 1) * 2);
            }
            // Two 8x7-unit windows 130 units apart frame the language name, each taking a
            // different part of the image as an arrow.
            int arrowLeftX = this.screenWidth - 130 >> 1;
            int arrowY = screenHeight * 140 / 208;
            if (screenHeight < 200) {
                arrowY += 15;
            }
            graphics.setClip(arrowLeftX * 2, arrowY * 2, 16, 14);
            graphics.drawImage(logoImage, arrowLeftX * 2, (arrowY - 13) * 2, 0);
            int arrowRightX = (this.screenWidth + 130 >> 1) - 8;
            graphics.setClip(arrowRightX * 2, arrowY * 2, 16, 14);
            graphics.drawImage(logoImage, (arrowRightX - 8) * 2, (arrowY - 13) * 2, 0);
            int titleSpacing = 1;
            String title = languageTexts[textBase + 1];
            if (measureText(title, 1, true) > this.screenWidth - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, title, this.screenWidth - measureText(title, titleSpacing, true) >> 1, 32, titleSpacing, 4);
            String languageName = languageTexts[textBase];
            drawText(graphics, languageName, this.screenWidth - measureText(languageName, 1, true) >> 1, arrowY - 1, 1, 0);
        } else if (state != 4 && state != 8) {
            if (state == 5) {
                // Slides the scene up from below: the offset is 250 at frame 0, 50 at frame 20,
                // and 0 from frame 25 on.
                int offset = (25 - frameCounter) * 10;
                if (offset < 0) {
                    offset = 0;
                }
                drawArenaBack(graphics, offset, offset);
                drawSkyStripes(graphics, offset);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                Sprite opponentSprite = opponentFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                // Both shadows use the player's ground line, so the two fighters share one floor.
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.screenX - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.renderFrame(graphics, 0, offset);
                opponentSprite.renderFrame(graphics, 0, offset);
                drawArenaFront(graphics, offset);
                // The health bars slide in from above, 210 units up at frame 0 and in place from
                // frame 35.
                int barSlide = (35 - frameCounter) * 6;
                if (barSlide < 0) {
                    barSlide = 0;
                }
                drawFightHud(graphics, -barSlide);
                drawFooter(graphics, offset, false);
            } else if (state == 9) {
                int offset = (25 - frameCounter) * 10;
                if (offset < 0) {
                    offset = 0;
                }
                drawArenaBack(graphics, offset, offset);
                drawSkyStripes(graphics, offset);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                playerSprite.renderFrame(graphics, 0, offset);
                drawArenaFront(graphics, offset);
                drawFooter(graphics, offset, true);
            } else if (state == 6) {
                drawArenaBack(graphics, 0, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                Sprite opponentSprite = opponentFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.screenX - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.renderFrame(graphics, 0, 0);
                opponentSprite.renderFrame(graphics, 0, 0);
                drawArenaFront(graphics, 0);
                drawFightHud(graphics, 0);
                int bannerY = (screenHeight - 29 >> 1) - 30;
                if (frameCounter > 20) {
                    // The banner grows 32 units per frame from the right after frame 20 and
                    // shrinks from frame 105, with both ends clamped. On a 176-wide screen it is
                    // full from frame 26 and gone by frame 112.
                    int bannerWidth = (frameCounter - 20) * 32;
                    if (frameCounter > 104) {
                        bannerWidth = (112 - frameCounter) * 32;
                    }
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                    if (frameCounter >= 30 && frameCounter < 76) {
                        // Captions are 115 units wide and centred. The reveal opens the clip to
                        // 25, 46, 69 and 90 units every two frames from frame 30, then fully at
                        // 38.
                        int captionX = this.screenWidth - 115 >> 1;
                        // caption revealed piece by piece
                        if (frameCounter >= 30) {
                            graphics.setClip(captionX * 2, bannerY * 2, 50, screenHeight * 2);
                        }
                        if (frameCounter >= 32) {
                            graphics.setClip(captionX * 2, bannerY * 2, 92, screenHeight * 2);
                        }
                        if (frameCounter >= 34) {
                            graphics.setClip(captionX * 2, bannerY * 2, 138, screenHeight * 2);
                        }
                        if (frameCounter >= 36) {
                            graphics.setClip(captionX * 2, bannerY * 2, 180, screenHeight * 2);
                        }
                        if (frameCounter >= 38) {
                            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        }
                        drawCaption(graphics, roundCaption, captionX, bannerY);
                        drawCaptionText(graphics, captionX, bannerY, 144);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        if (frameCounter > 46 && frameCounter < 72) {
                            // one zooming box per round
                            int scale = (56 - frameCounter) * 3;
                            // Markers are 16 units apart and centred. For 3 rounds the first is 16
                            // units left of centre.
                            int rounds = this.roundNumber;
                            int halfSpan = (rounds - 1) * 16 >> 1;
                            int boxX = (this.screenWidth >> 1) - halfSpan;
                            if (scale < 1) {
                                scale = 1;
                            }
                            // Markers appear once scale drops below 24, from frame 49 (scale 21).
                            // They shrink to scale 1 by frame 56 and are sized 10 by 30 times
                            // scale, with a border twice scale.
                            if (scale < 24) {
                                for (int box = 0; box < rounds; box++) {
                                    int boxWidth = 10 * scale;
                                    int boxHeight = 30 * scale;
                                    int border = scale << 1;
                                    int left = boxX - (boxWidth >> 1);
                                    int boxTop = bannerY + 32 - (boxHeight >> 1);
                                    graphics.setColor(48127);
                                    graphics.fillRect(left * 2, boxTop * 2, boxWidth * 2, boxHeight * 2);
                                    graphics.setColor(16777215);
                                    graphics.fillRect((left - border) * 2, (boxTop - border) * 2, border * 2, (boxHeight + (border << 1)) * 2);
                                    graphics.fillRect((left + boxWidth) * 2, (boxTop - border) * 2, border * 2, (boxHeight + (border << 1)) * 2);
                                    graphics.fillRect(left * 2, (boxTop - border) * 2, boxWidth * 2, border * 2);
                                    graphics.fillRect(left * 2, (boxTop + boxHeight) * 2, boxWidth * 2, border * 2);
                                    boxX += 16;
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    if (frameCounter >= 86 && frameCounter < 104) {
                        // The fight sound plays on the first qualifying frame with sound mode 2,
                        // and fightSoundPlayed stops it from repeating.
                        if (!fightSoundPlayed && soundMode == 2) {
                            fightSoundPlayed = true;
                            fightSound.play();
                        }
                        // The caption image shows in 2 frames out of every 4, while its text is
                        // drawn every frame.
                        if ((frameCounter & 3) <= 1) {
                            drawCaption(graphics, fightCaption, this.screenWidth - 115 >> 1, bannerY);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY, 64);
                    }
                }
                drawFooter(graphics, 0, false);
                // Prompt text 3 blinks (8 frames out of 16) while both fighters have non-zero
                // difficulty, placed higher when the footer is large.
                if (playerFighter.difficulty != 0 && opponentFighter.difficulty != 0 && (frameCounter & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 1, this.screenWidth, -1, -1);
                    } else {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 27) {
                drawArenaBack(graphics, 0, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                Sprite opponentSprite = opponentFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.screenX - 10;
                graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                playerSprite.renderFrame(graphics, 0, 0);
                opponentSprite.renderFrame(graphics, 0, 0);
                drawArenaFront(graphics, 0);
                drawFightHud(graphics, 0);
                int bannerY = (screenHeight - 29 >> 1) - 30;
                if (frameCounter > 20) {
                    int bannerWidth = (frameCounter - 20) * 32;
                    if (frameCounter > 54) {
                        bannerWidth = (112 - frameCounter) * 32;
                    }
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                    if (frameCounter >= 32 && frameCounter < 48) {
                        if (!fightSoundPlayed && soundMode == 2) {
                            fightSoundPlayed = true;
                            fightSound.play();
                        }
                        if ((frameCounter & 3) <= 1) {
                            drawCaption(graphics, fightCaption, this.screenWidth - 115 >> 1, bannerY);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY, 64);
                    }
                }
                drawFooter(graphics, 0, false);
                if (playerFighter.difficulty != 0 && opponentFighter.difficulty != 0 && (frameCounter & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 1, this.screenWidth, -1, -1);
                    } else {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 7) {
                // shakeTimer is counted down here, so the shake lasts as many drawn frames as its
                // starting value.
                int shake = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shake = shakeTimer;
                }
                int playerDrop = 0;
                int opponentDrop = 0;
                // A fighter above y = 124 pushes the scene down by a sixth of its height: y = 100
                // gives 4.
                if (playerFighter.sprite.screenY < 124 && (playerDrop = (124 - playerFighter.sprite.screenY) / 6) < 0) {
                    playerDrop = 0;
                }
                if (opponentFighter.sprite.screenY < 124 && (opponentDrop = (124 - opponentFighter.sprite.screenY) / 6) < 0) {
                    opponentDrop = 0;
                }
                int offset;
                // The larger of the two drops sets the offset, added to the shake.
                if (playerDrop > opponentDrop) {
                    offset = shake + playerDrop;
                } else {
                    offset = shake + opponentDrop;
                }
                drawArenaBack(graphics, offset, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                Sprite opponentSprite = opponentFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                int opponentShadowX = opponentSprite.screenX - 10;
                // The opponent shadow is skipped only when the opponent is invisible and all 7
                // characters are unlocked.
                if (opponentFighter.visible || unlockedCharacters < 7) {
                    graphics.drawImage(shadowImage, opponentShadowX * 2, shadowY * 2, 0);
                }
                // Draw order sets who appears in front: with opponentFighter.state above 24 the opponent
                // is drawn last, otherwise the player is.
                if (opponentFighter.state > 24) {
                    if (playerFighter.visible) {
                        playerSprite.renderFrame(graphics, 0, offset);
                    }
                    if (opponentFighter.visible) {
                        opponentSprite.renderFrame(graphics, 0, offset);
                    }
                } else {
                    if (opponentFighter.visible) {
                        opponentSprite.renderFrame(graphics, 0, offset);
                    }
                    if (playerFighter.visible) {
                        playerSprite.renderFrame(graphics, 0, offset);
                    }
                }
                // Each effect is drawn only while active and after its delay has reached zero.
                // This drawing order is also their stacking order, with overlays above all
                // effects.
                if (effect7Active && effect7Delay <= 0) {
                    effect7Sprite.paintFrame(graphics);
                }
                if (effect8Active && effect8Delay <= 0) {
                    effect8Sprite.paintFrame(graphics);
                }
                if (effect9Active && effect9Delay <= 0) {
                    effect9Sprite.paintFrame(graphics);
                }
                if (effect1Active && effect1Delay <= 0) {
                    effect1Sprite.paintFrame(graphics);
                }
                if (effect2Active && effect2Delay <= 0) {
                    effect2Sprite.paintFrame(graphics);
                }
                if (effect3Active && effect3Delay <= 0) {
                    effect3Sprite.paintFrame(graphics);
                }
                if (effect4Active && effect4Delay <= 0) {
                    effect4Sprite.paintFrame(graphics);
                }
                if (effect5Active && effect5Delay <= 0) {
                    effect5Sprite.paintFrame(graphics);
                }
                if (effect6Active && effect6Delay <= 0) {
                    effect6Sprite.paintFrame(graphics);
                }
                if (effect10Active && effect10Delay <= 0) {
                    effect10Sprite.paintFrame(graphics);
                }
                if (effect11Active && effect11Delay <= 0) {
                    effect11Sprite.paintFrame(graphics);
                }
                if (effect12Active && effect12Delay <= 0) {
                    effect12Sprite.paintFrame(graphics);
                }
                if (star1Active) {
                    star1Sprite.paintFrame(graphics);
                }
                if (star2Active) {
                    star2Sprite.paintFrame(graphics);
                }
                if (star3Active) {
                    star3Sprite.paintFrame(graphics);
                }
                if (star4Active) {
                    star4Sprite.paintFrame(graphics);
                }
                // Front scenery, health bars and the score panel go over the fighters and effects.
                drawArenaFront(graphics, offset);
                drawFightHud(graphics, 0);
                drawFooter(graphics, 0, false);
                if (dizzyShown) {
                    // The dizzy-stars sprite is drawn only while either fighter is in state 22.
                    if (playerFighter.state == 22 || opponentFighter.state == 22) {
                        dizzyStarsSprite.paintFrame(graphics);
                    }
                    if (superbBannerShown) {
                        int bannerY = (screenHeight - 29 >> 1) - 30;
                        // The banner widens 32 units per tick and shrinks after 32: at timer 38 it
                        // is 64 wide, and at 40 or more it is gone. The caption shows between 8
                        // and 32.
                        int bannerWidth = superbBannerTimer * 32;
                        if (superbBannerTimer > 32) {
                            bannerWidth = (40 - superbBannerTimer) * 32;
                        }
                        if (bannerWidth > this.screenWidth) {
                            bannerWidth = this.screenWidth;
                        }
                        if (bannerWidth < 0) {
                            bannerWidth = 0;
                        }
                        graphics.setColor(16777215);
                        graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                        graphics.fillRect((this.screenWidth - bannerWidth) * 2, (bannerY - 2) * 2, bannerWidth * 2, 70);
                        if (superbBannerTimer >= 8 && superbBannerTimer <= 32) {
                            if ((superbBannerTimer & 3) <= 1) {
                                drawCaption(graphics, superbCaption, this.screenWidth - 115 >> 1, bannerY + 2);
                            }
                            drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 2, 143);
                        }
                    }
                }
                // The notice banner is 36 units tall and drawn without the 2-unit upward shift of
                // the others; its caption image flashes in 5 frames out of every 8.
                if (timeOverShown && timeOverTicks > 8 && timeOverTicks < 80) {
                    int bannerY = (screenHeight - 29 >> 1) - 30;
                    int bannerWidth = (timeOverTicks - 8) * 32;
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth < 0) {
                        bannerWidth = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect((this.screenWidth - bannerWidth) * 2, bannerY * 2, bannerWidth * 2, 72);
                    if (timeOverTicks >= 24 && timeOverTicks <= 56) {
                        if ((timeOverTicks & 7) <= 4) {
                            drawCaption(graphics, timeOverCaption, this.screenWidth - 115 >> 1, bannerY + 8);
                        }
                        drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 8, 8);
                    }
                }
                // The result banner grows from the left edge, 25 units per tick after 30, and
                // shrinks from 57 (timer 72 gives 100). It draws only while the width is positive
                // and playerFighter.difficulty is 0.
                if (roundOverTicks > 0 && playerFighter.difficulty == 0) {
                    int bannerY = (screenHeight - 29 >> 1) - 30;
                    int bannerWidth = (roundOverTicks - 30) * 25;
                    if (bannerWidth > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.setColor(16777215);
                    if (roundOverTicks > 56 && (bannerWidth = (76 - roundOverTicks) * 25) > this.screenWidth) {
                        bannerWidth = this.screenWidth;
                    }
                    if (bannerWidth > 0) {
                        graphics.fillRect(0, bannerY * 2, bannerWidth * 2, 72);
                    }
                    if (roundOverTicks >= 40 && roundOverTicks < 68) {
                        if ((roundOverTicks & 7) <= 4) {
                            // A win at health 256 uses the 169-wide perfect caption; other wins
                            // and losses use 115-wide captions.
                            if (playerWonRound) {
                                if (playerFighter.health == 256) {
                                    drawCaption(graphics, perfectCaption, this.screenWidth - 169 >> 1, bannerY + 3);
                                } else {
                                    drawCaption(graphics, winCaption, this.screenWidth - 115 >> 1, bannerY + 5);
                                }
                            } else {
                                drawCaption(graphics, loseCaption, this.screenWidth - 115 >> 1, bannerY + 5);
                            }
                        }
                        if (playerWonRound) {
                            if (playerFighter.health == 256) {
                                drawCaptionText(graphics, this.screenWidth - 169 >> 1, bannerY + 3, 142);
                            } else {
                                drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 5, 140);
                            }
                        } else {
                            drawCaptionText(graphics, this.screenWidth - 115 >> 1, bannerY + 5, 141);
                        }
                    }
                }
                // Bonus tally after a won bout. It waits for slowMotionSteps to reach zero, needs
                // tallyTimer non-negative, and needs one fighter's difficulty to be 0.
                if (roundOver && slowMotionSteps <= 0 && tallyTimer >= 0 && playerWonRound && (playerFighter.difficulty == 0 || opponentFighter.difficulty == 0)) {
                    int lineY = (screenHeight - 29 >> 1) - 20;
                    // The time label blinks only once tallyTimer passes 50 while countdown is
                    // still positive.
                    if (tallyTimer <= 50 || countdown <= 0 || (frameCounter & 7) <= 3) {
                        drawText(graphics, new StringBuffer().append(messageTexts[7]).append(":").toString(), 11, lineY, 1, 0);
                    }
                    String timeText = Integer.toString(talliedTime);
                    drawText(graphics, timeText, this.screenWidth - 11 - measureText(timeText, 1, true), lineY, 1, 4);
                    lineY += 14;
                    int shownHealth = playerFighter.health;
                    // Mode 47 has no life row. Once the penalty has run out, shownHealth becomes 0
                    // so the score label stops blinking.
                    if (gameMode != 47) {
                        if (countdown <= 0) {
                            if (playerFighter.health <= 0 || (frameCounter & 7) <= 3) {
                                drawText(graphics, new StringBuffer().append(messageTexts[6]).append(":").toString(), 11, lineY, 1, 0);
                            }
                            // Scales talliedHealth from 0-256 to 0-100: 128 shows as 50.
                            String lifeText = Integer.toString(talliedHealth * 100 >> 8);
                            drawText(graphics, lifeText, this.screenWidth - 11 - measureText(lifeText, 1, true), lineY, 1, 4);
                        } else {
                            drawText(graphics, new StringBuffer().append(messageTexts[6]).append(":").toString(), 11, lineY, 1, 0);
                            drawText(graphics, "0", this.screenWidth - 11 - measureText("0", 1, true), lineY, 1, 4);
                        }
                        lineY += 14;
                    } else if (countdown <= 0) {
                        shownHealth = 0;
                    }
                    // The score label blinks while the shown health is above zero and stays steady
                    // once it reaches zero.
                    if (shownHealth > 0 || (frameCounter & 7) <= 3) {
                        drawText(graphics, new StringBuffer().append(messageTexts[5]).append(":").toString(), 11, lineY + 8, 1, 0);
                        String scoreText = Integer.toString(playerFighter.score);
                        drawText(graphics, scoreText, this.screenWidth - 11 - measureText(scoreText, 1, true), lineY + 8, 1, 4);
                    }
                    // A white line with a dark line just under it separates the bonuses from the
                    // score.
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    graphics.fillRect(22, (lineY + 2) * 2, (this.screenWidth - 22) * 2, 2);
                    graphics.setColor(0);
                    graphics.fillRect(22, (lineY + 2 + 1) * 2, (this.screenWidth - 22) * 2, 2);
                }
                if (playerFighter.difficulty != 0 && opponentFighter.difficulty != 0 && (frameCounter & 0xf) <= 7) {
                    if (bottomBarHeight < 20) {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 1, this.screenWidth, -1, -1);
                    } else {
                        drawMessageBox(graphics, 3, 0, screenHeight - smallFontHeight - 3, this.screenWidth, -1, -1);
                    }
                }
            } else if (state == 10) {
                int drop = 0;
                if (playerFighter.sprite.screenY < 124 && (drop = (124 - playerFighter.sprite.screenY) / 6) < 0) {
                    drop = 0;
                }
                int offset = 0 + drop;
                drawArenaBack(graphics, offset, 0);
                graphics.setClip(0, 0, this.screenWidth * 2, (screenHeight - bottomBarHeight) * 2);
                Sprite playerSprite = playerFighter.sprite;
                int shadowX = playerSprite.screenX - 10;
                int shadowY = toScreenY(playerSprite.posY, playerSprite.height, playerSprite.layer) + 43 + offset;
                graphics.drawImage(shadowImage, shadowX * 2, shadowY * 2, 0);
                playerSprite.renderFrame(graphics, 0, offset);
                drawArenaFront(graphics, offset);
                drawFooter(graphics, 0, true);
                if (popupOpen && !quitPrompt) {
                    // tutorial hint over a dimmed screen
                    graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
                    int lineY = 0;
                    // Later steps start dimming lower on the screen, at 70 * screenHeight / 208
                    // minus 24 with a floor of 70, so the training panel above stays visible.
                    if (tutorialStep > 8) {
                        lineY = 70 * screenHeight / 208;
                        if (lineY < 70) {
                            lineY = 70;
                        }
                        lineY -= 24;
                    }
                    graphics.setColor(0);
                    int lineEnd = screenHeight - 16;
                    if (bottomBarHeight > 20) {
                        lineEnd -= 5;
                    }
                    for (; lineY < lineEnd; lineY += 2) {
                        graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
                    }
                    // Shows part 1 of avatarSprite for the duration of this text call and
                    // hides it again afterwards.
                    avatarSprite.setPartVisible(1, true);
                    int textY = 70 * screenHeight / 208;
                    if (textY < 70) {
                        textY = 70;
                    }
                    int lineHeight = 9 * screenHeight / 208;
                    // Once the hint is finished, fire or soft closes it and resets textPage for
                    // the next hint.
                    if (!drawMessageBox(graphics, tutorialTextIds[tutorialStep], 15, textY, this.screenWidth - 30, lineHeight, -1) && (firePressed || softPressed)) {
                        if (soundMode == 2) {
                            clickSound.play();
                        }
                        clearKeys();
                        popupOpen = false;
                        textPage = 0;
                    }
                    avatarSprite.setPartVisible(1, false);
                    if (tutorialStep > 8) {
                        drawTrainingHud(graphics, 0);
                    }
                    // Returns early so the general flash and popup overlay below are not drawn
                    // over the tutorial.
                    return;
                }
                if (tutorialStep > 8) {
                    drawTrainingHud(graphics, 0);
                }
            }
        } else {
            // Curtain for states 4 and 8: a band of levelBackgroundColor grows 10 units per frame from the
            // middle, twice as fast above height 260. Text 32 appears once it passes 80: frame 5
            // gives 50, or 100 on a 320-tall screen.
            int barHeight = frameCounter * 10;
            if (screenHeight > 260) {
                barHeight <<= 1;
            }
            if (barHeight > screenHeight) {
                barHeight = screenHeight;
            }
            graphics.setColor(levelBackgroundColor);
            graphics.fillRect(0, (screenHeight - barHeight >> 1) * 2, this.screenWidth * 2, barHeight * 2);
            if (barHeight > 80) {
                drawMessageBox(graphics, 32, 0, screenHeight - 8 >> 1, this.screenWidth, -1, -1);
            }
        }
        // Drawn after every branch, so the white flash covers the whole scene.
        if (screenFlashFrames > 0) {
            screenFlashFrames--;
            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            graphics.fillRect(0, 0, this.screenWidth * 2, screenHeight * 2);
        }
        // General popup: dims the screen and draws a banded message. The main menu gets a band
        // half the screen tall starting a quarter of the way down.
        if (popupOpen) {
            int lineY = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            int lineEnd = screenHeight - 16;
            if (bottomBarHeight > 20) {
                lineEnd -= 5;
            }
            for (; lineY < lineEnd; lineY += 2) {
                graphics.fillRect(0, lineY * 2, this.screenWidth * 2, 2);
            }
            int textY = (screenHeight >> 1) - 10;
            graphics.setClip(0, 0, this.screenWidth * 2, screenHeight * 2);
            if (state == 13) {
                int bandY = screenHeight >> 2;
                fillGradientColumns(graphics, bandY - 3, 1, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, bandY, screenHeight >> 1, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, bandY + (screenHeight >> 1) + 2, 1, bandLeftColor, bandRightColor);
            } else {
                fillGradientColumns(graphics, textY - 3, 15, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, textY - 5, 1, bandLeftColor, bandRightColor);
                fillGradientColumns(graphics, textY + 13, 1, bandLeftColor, bandRightColor);
            }
            // The default is text 9. Prompts use 21, or in state 10 text 94 or 66 depending on
            // whether trainingReturnScene is 13. The main menu always uses 80.
            int textId = 9;
            if (quitPrompt) {
                textId = 21;
                if (state == 10) {
                    if (trainingReturnScene == 13) {
                        textId = 94;
                    } else {
                        textId = 66;
                    }
                }
            }
            if (state == 13) {
                textId = 80;
            }
            // Same width fallback as the title: spacing 1, then 0, then small font spacing 2 in style 16
            // moved up one unit.
            int letterSpacing = 1;
            int style = 0;
            boolean largeFont = true;
            if (measureText(messageTexts[textId], 1, true) > this.screenWidth - 4) {
                letterSpacing = 0;
            }
            if (measureText(messageTexts[textId], 0, true) > this.screenWidth - 4) {
                letterSpacing = 2;
                textY--;
                style = 16;
                largeFont = false;
            }
            drawText(graphics, messageTexts[textId], this.screenWidth - measureText(messageTexts[textId], letterSpacing, largeFont) >> 1, textY, letterSpacing, style);
        }
    }
}
