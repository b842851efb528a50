/*
 * Runs one tick of a screen state machine that switches on currentScene. It covers name entry, a
 * loading step that reads saved settings and sounds, the menus, character and opponent selection,
 * a scripted stage sequence, and the round and intro screens of the duel. Each call first advances
 * the frame counters, then lets exactly one scene handler read and clear the inherited key flags.
 * A handler moves on either through enterScene or by assigning currentScene and zeroing
 * frameCounter itself. frameCounter is the shared timer for every timeout. It stops while exiting
 * is set, so opening the pause overlay freezes scene timelines. Persistent values travel through
 * numbered readSetting/writeSetting slots and saveState, and feedback sounds play only when
 * inputMode is 2.
 */
import javax.microedition.lcdui.Image;

public final class DuelScene extends BaseScreen {

	/**
	 * Added to the y position passed when a fresh opponent is initialised between rounds of mode
	 * 47.
	 */
	private int topMargin;
	public PixelSurface dashboard;
	/**
	 * Copied into inputMode once loadNextStep succeeds in scene 23.
	 */
	private int state;
	/**
	 * Set on a first run and cleared once saved settings load or scene 10 is left; while true,
	 * scene 11 plays no sounds.
	 */
	private boolean silentMode;
	/**
	 * Persisted in setting 28. While true, the next race start from the menu or the select screen
	 * is sent once through scene 25; the flag is then cleared and saved.
	 */
	private boolean musicOn;
	/**
	 * Index into a six-entry grid of three per row used by scene 11, and written to setting 0 on
	 * confirm.
	 */
	private int selectedIndex;
	/**
	 * Value of selectedIndex to restore when scene 11 is cancelled. When it is -1, scene 11 has no
	 * back path and confirms into scene 12 instead of 16.
	 */
	private int savedSlot;
	private String[] labels2;

	/**
	 * Counts every call, including while the overlay is open.
	 */
	private int frameCount;
	/**
	 * Counts only while exiting is false. Scenes zero it to time their own steps, such as 28
	 * frames for scene 4 or 112 frames for scene 6.
	 */
	private int frameCounter;
	
	/**
	 * In menus this is set to frameCounter plus half the screen width on each cursor move, and
	 * scene 13 starts a demo 450 frames after that. Scene 23 uses it as a done-once flag instead.
	 */
	private int inputDelayUntil;
	
	/**
	 * 0, 1 or 2. Scene 16 cycles it 0→1→2→0, it is stored in setting 26, and only value 2 plays
	 * the click and confirm sounds.
	 */
	public int inputMode;
	private boolean autoPlay;
	private boolean aiEnabled;
	private Sprite titleSprite;
	private Image logoImage;
	private Image manImage;
	/**
	 * Receives the player's move decisions in scenes 7 and 10. rightRacer only ever gets neutral
	 * arguments in this method, and each racer points to the other through opponent.
	 */
	public Fighter leftRacer;
	public Fighter rightRacer;
	/**
	 * When false, the settlement after a crash in scene 7 skips the time and health tallies and
	 * goes straight to the next round or the end.
	 */
	private boolean raceStarted;
	/**
	 * Values set here are 16 (idle demo), 45, 46 and 47. Mode 47 brings in a new opponent every
	 * round and also converts leftover time into health.
	 */
	private int gameMode;
	private boolean hasShieldItem;
	private boolean boostActiveA;
	private boolean boostActiveB;
	private boolean boostActiveC;
	/**
	 * While positive, scene 7 skips the whole simulation step and only counts this down. Each tick
	 * of delayTimer sets it to 4, so the simulation then steps once every five ticks.
	 */
	public int bumpCooldown;
	/**
	 * boostCountA to boostCountC drop by one every scene 7 tick, floored at zero. A boost flag can
	 * only clear after its count has reached zero and its sprite has finished animating.
	 */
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
	/**
	 * This and the other step counters up to iceCooldown, plus fanDOffset, blinkTimer and
	 * fanDDelta, each delay one effect sprite. While the counter is positive it drops by one per
	 * simulation step; only at zero does the paired sprite animate, and its flag clears when
	 * advanceFrame returns false.
	 */
	private int fanAOffset;
	private int crashTimer;
	private int boostCooldown;
	private int jumpCountA;
	private int bombCooldown;
	private int finishCooldown;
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
	/**
	 * bonusTicks counts crash-settlement ticks after bonusActive was raised when the countdown ran
	 * out.
	 */
	private int bonusTicks;
	private boolean bonusActive;
	/**
	 * Remaining time units. The intro scenes refill it up to difficulty2, a round takes one unit
	 * every 23 ticks, and the settlement converts what is left into score.
	 */
	private int countdown;
	private int laneCounter;
	/**
	 * cooldownA and cooldownB accumulate the units moved out of countdown and health during the
	 * settlement tallies.
	 */
	private int cooldownA;
	private int cooldownB;
	private int bestScore;
	/**
	 * Counts settlement ticks after a crash once delayTimer has run out; the settlement acts only
	 * when it exceeds 2.
	 */
	private int distanceValue;
	/**
	 * Rounds played. In mode 47 it picks the special opponents and the opponent level, and a value
	 * of 1 when play ends sends the player back to the menu instead of scene 28.
	 */
	private int lapCount;
	public boolean hasOverlay;
	private int flashPhase;
	/**
	 * Counted down once per simulation step while positive, and each step that does so holds the
	 * simulation for four more ticks.
	 */
	public int delayTimer;
	/**
	 * Set by any key during the settlement tally; it makes the tallies move 32 time units or 128
	 * health points per tick instead of 1 or 4.
	 */
	private boolean gameOver;
	/**
	 * Counts ticks after the health tally has finished; a key press or 36 ticks moves play on.
	 */
	private int idleTimer;
	public boolean crashed;
	/**
	 * Ticks since the crash. A fire press between ticks 43 and 83 jumps it to 84 and skips the
	 * remaining delay.
	 */
	public int crashTicks;
	private int fadeTimer;
	/**
	 * True while the pause overlay is open; frameCounter stands still meanwhile. exitDone selects
	 * which of the two overlay states is shown, and fadeTimer counts ticks since the overlay
	 * opened or changed state.
	 */
	private boolean exiting;
	private boolean exitDone;
	/**
	 * While positive, scene 7 ignores input and runs no simulation.
	 */
	public int countdown2;
	private byte stage;
	private short stageCount;
	/**
	 * For each stage, how many entries of stageCarIds are valid; entry i lists leftRacer.state
	 * values that complete that stage.
	 */
	private byte[] stageCheckpointCounts;
	private byte[][] stageCarIds;
	/**
	 * While true, stageTimer runs toward the 60-tick limit that ends the current stage.
	 */
	private boolean stageActive;
	private int stageTimer;
	/**
	 * Shared by every menu as the highlighted entry; each scene wraps it to its own range.
	 */
	private int cursor;
	private int subCursor;
	/**
	 * The player's chosen slot. The bump logic around each random pick keeps opponentLane from
	 * equalling it.
	 */
	private int carIndex;
	private int opponentLane;
	/**
	 * Setting 2. Zero means scene 24 starts fresh progress instead of opening scene 19.
	 */
	private int holdCounter;
	/**
	 * Setting 3; starts at 4. Slots below it are selectable in scene 14, and at 7 or more the
	 * player's superMeter fills at half speed.
	 */
	private int attemptCount;
	/**
	 * Setting 4; upper bound for currentLevel in scene 17.
	 */
	private int activeCount;
	private int defaultSlot;
	/**
	 * One-based level picked in scene 17; it indexes cardValues at currentLevel - 1.
	 */
	private int currentLevel;
	private int[] highScores;
	/**
	 * Sub-state of scenes 14 and 17. Input is handled only in phase 0, and scene 17 allows back
	 * only below 4.
	 */
	private int phase;
	private boolean unlockedFlag;
	/**
	 * Filled in scene 29: index 0 and indexes 1 to 4 each get one loadMusic result.
	 */
	private MidiPlayer[] buttons;
	/**
	 * Scene number that scene 10 enters when it is left. It is set to 13, 15 or 17 just before
	 * scene 25 is entered directly.
	 */
	private int difficulty;
	private int menuIndex;
	/**
	 * Setting 12; reset to 86 whenever progress restarts.
	 */
	private int messageIndex;
	/**
	 * Result of addHighScore after name entry, or -1 when scene 18 is opened from the menu.
	 */
	private int hoverSlot;
	private int nameSeed;
	private StringBuffer inputBuffer;
	/**
	 * Six values stored in settings 19 to 24. Mode 46 fills them with the opponent order, and
	 * scene 17 reads one as the next opponent.
	 */
	private int[] cardValues;
	/**
	 * One of 30, 60 or 90, stored in setting 25. It caps countdown and sets how many points each
	 * leftover time unit is worth.
	 */
	private int difficulty2;
	private boolean hasExtraOption;
	/**
	 * clickSound plays on cursor moves and cancelButton on confirm and back presses, in both cases
	 * only when inputMode is 2.
	 */
	private SoundEffect clickSound;
	private SoundEffect cancelButton;
	public SoundEffect selectSound;
	public SoundEffect cursorSound;
	public SoundEffect confirmSound;
	public SoundEffect errorSound;
	/**
	 * Cleared each time a round intro scene is entered.
	 */
	public boolean finishRecorded;
	
	/**
	 * Called once per frame. Exactly one branch runs per call, and most branches return as soon as
	 * they have changed scene, so no other handler sees the same key presses.
	 */
	public final void update() {
		this.frameCount++;
		if (!this.exiting) {
			this.frameCounter++;
		}
		// Scene 28 ignores all input; nothing here leaves it.
		if(this.currentScene == 28) {
			return;
		}

		// Six-character name entry. Left and right move the cursor with wrap-around from 0 to 5.
		if(this.currentScene == 26) {
			if(this.leftPressed) {
				this.leftPressed = false;
				this.cursor--;
				if(this.cursor < 0) {
					this.cursor = 5;
				}
				if(this.inputMode == 2) {
					this.clickSound.play();
				}
			}
			if(this.rightPressed) {
				this.rightPressed = false;
				this.cursor++;
				if(this.cursor > 5) {
					this.cursor = 0;
				}
				if(this.inputMode == 2) {
					this.clickSound.play();
				}
			}
			// Read the character under the cursor, step it, and write it back. Position 0 can
			// never be a space: stepping up from 'Z' gives 'A' at cursor 0 but ' ' at cursor 3,
			// and from a space up gives 'A' while down gives 'Z'.
			char ch = this.inputBuffer.charAt(this.cursor);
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
				if(this.inputMode == 2) {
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
				if(this.inputMode == 2) {
					this.clickSound.play();
				}
			}
			// Written back every frame even when unchanged, which keeps the buffer in step with
			// ch.
			this.inputBuffer.setCharAt(this.cursor, ch);
			if(this.selectPressed) {
				if(this.inputMode == 2) {
					this.cancelButton.play();
				}
				// The typed name is stored together with bestScore and nameSeed, progress is
				// saved, and the resulting position is shown in scene 18.
				this.hoverSlot = addHighScore(this.bestScore, new String(this.inputBuffer), this.nameSeed);
				this.saveState();
				this.enterScene(18);
				return;
			}
		}
		else if(this.currentScene == 29) {
			// Waits until the title animation has finished and more than 150 frames have passed
			// before loading anything.
			boolean done = this.titleSprite.advanceFrame();
			if(this.frameCounter <= 150 || done) {
				return;
			}
			this.clickSound = this.loadSound("wMm", 0);
			this.cancelButton = this.loadSound("wMs", 0);
			this.selectSound = this.loadSound("wP", 0);
			this.cursorSound = this.loadSound("wU", 0);
			this.confirmSound = this.loadSound("wW", 0);
			this.errorSound = this.loadSound("wF", 0);
			this.buttons[1] = this.loadMusic("mL1");
			this.buttons[2] = this.loadMusic("mL2");
			this.buttons[3] = this.loadMusic("mL3");
			this.buttons[4] = this.loadMusic("mL4");
			this.buttons[0] = this.loadMusic("mMenu");
			this.highScores = new int[6];
			this.inputBuffer = new StringBuffer("A     ");
			// A zero in setting 1 marks the first run. The flag is written at once, defaults are
			// set, and twenty preset score entries are added in pairs where the second value is
			// always twice the first, for example 60000 and 120000.
			if(readSetting(1) == 0) {
				this.writeSetting(1, 1);
				this.silentMode = true;
				this.musicOn = true;
				this.aiEnabled = true;
				this.holdCounter = 0;
				this.attemptCount = 4;
				this.messageIndex = 86;
				this.activeCount = 0;
				this.defaultSlot = 0;
				this.difficulty2 = 60;
				this.addHighScore(60000, this.labels2[30], 0);
				this.addHighScore(120000, this.labels2[30], 1);
				this.addHighScore(55000, this.labels2[29], 0);
				this.addHighScore(110000, this.labels2[29], 1);
				this.addHighScore(50000, this.labels2[28], 0);
				this.addHighScore(100000, this.labels2[28], 1);
				this.addHighScore(45000, this.labels2[27], 0);
				this.addHighScore(90000, this.labels2[27], 1);
				this.addHighScore(40000, this.labels2[26], 0);
				this.addHighScore(80000, this.labels2[26], 1);
				this.addHighScore(30000, this.labels2[25], 0);
				this.addHighScore(60000, this.labels2[25], 1);
				this.addHighScore(20000, this.labels2[24], 0);
				this.addHighScore(40000, this.labels2[24], 1);
				this.addHighScore(10000, "RAIDER", 0);
				this.addHighScore(20000, "RAIDER", 1);
				this.addHighScore(5000, "BLAZE", 0);
				this.addHighScore(10000, "BLAZE", 1);
				this.addHighScore(1000, "ACE", 0);
				this.addHighScore(2000, "ACE", 1);
				// Cleared after the presets so the first save stores zeroed per-level values.
				for(int i = 0; i < 6; i++) {
					this.highScores[i] = 0;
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
			// values, 12 messageIndex, 13 to 18 the name characters, 19 to 24 cardValues, 25
			// difficulty2, and 26 to 28 the sound and AI switches. Any nonzero value counts as on.
			this.silentMode = false;
			this.holdCounter = readSetting(2);
			this.attemptCount = readSetting(3);
			this.activeCount = readSetting(4);
			this.defaultSlot = readSetting(5);
			for(int i = 0; i < 6; i++) {
				this.highScores[i] = readSetting(i + 6);
			}
			this.messageIndex = readSetting(12);
			for(int i = 0; i < 6; i++) {
				this.inputBuffer.setCharAt(i, (char)readSetting(i + 13));
			}
			for(int i = 0; i < 6; i++) {
				this.cardValues[i] = readSetting(i + 19);
			}
			if(readSetting(27) == 0) {
				this.aiEnabled = false;
			}
			else {
				this.aiEnabled = true;
			}
			if(readSetting(28) == 0) {
				this.musicOn = false;
			}
			else {
				this.musicOn = true;
			}
			this.difficulty2 = readSetting(25);
			// Setting 26 drives both autoPlay and inputMode: zero gives inputMode 1, anything else
			// gives 2.
			if(readSetting(26) == 0) {
				this.autoPlay = false;
				this.inputMode = 1;
			}
			else {
				this.autoPlay = true;
				this.inputMode = 2;
			}
			this.enterScene(12);
			return;
		}
		else if(this.currentScene == 23) {
			// loadNextStep is retried every frame until it returns true. Only then is inputMode
			// replaced with state, the flag raised and keyPressed cleared; after that, fire moves
			// on to the menu.
			if(this.inputDelayUntil == 0) {
				if(this.loadNextStep()) {
					this.inputMode = this.state;
					this.inputDelayUntil++;
					this.keyPressed = false;
					this.selectButton(0);
				}
			}
			else if(this.firePressed) {
				this.enterScene(13);
			}
			return;
		}
		else {
			// Two-level screen. At subCursor 0 a three-entry list is browsed; confirming opens
			// level 1 with menuIndex 0, except entry 2, which opens with cursor 3 and menuIndex
			// -1.
			if(this.currentScene == 22) {
				if(this.subCursor == 0) {
					if(this.selectPressed || this.firePressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						this.menuIndex = 0;
						this.subCursor = 1;
						if(this.cursor == 0) {
							this.cursor = 0;
						}
						else if(this.cursor == 1) {
							this.cursor = 1;
						}
						else if(this.cursor == 2) {
							this.cursor = 3;
							this.menuIndex = -1;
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
					if(this.inputMode == 2) {
						this.cancelButton.play();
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
			if(this.currentScene == 18) {
				// Every 100 frames, or on any key, the page flips: cursor++ then &1 keeps it
				// alternating between 0 and 1.
				if(this.frameCounter > 100 || this.selectPressed || this.firePressed || this.leftPressed || this.rightPressed || this.upPressed || this.downPressed) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					this.clearKeys();
					this.frameCounter = 0;
					this.cursor++;
					this.cursor &= 1;
				}
				if(this.backPressed) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					this.enterScene(13);
				}
				return;
			}
			if(this.currentScene == 17) {
				// currentLevel is clamped to 1..activeCount, and the click plays only when the
				// value actually changed.
				if(this.phase == 0) {
					if(this.downPressed) {
						this.downPressed = false;
						this.currentLevel--;
						if(this.currentLevel < 1) {
							this.currentLevel = 1;
						}
						else if(this.inputMode == 2) {
							this.clickSound.play();
						}
					}
					if(this.upPressed) {
						this.upPressed = false;
						this.currentLevel++;
						if(this.currentLevel > this.activeCount) {
							this.currentLevel = this.activeCount;
						}
						else if(this.inputMode == 2) {
							this.clickSound.play();
						}
					}
					if(this.selectPressed || this.firePressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						// The chosen level's stored opponent becomes the one faced after scene 15.
						this.opponentLane = this.cardValues[this.currentLevel - 1];
						this.enterScene(15);
						return;
					}
				}
				if(this.backPressed && this.phase < 4) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					this.enterScene(13);
				}
				return;
			}
			if(this.currentScene == 16) {
				// Entry 2 is skipped when hasExtraOption is false. From 1, down goes 2→3; from 3,
				// up goes 2→1; past 3 the cursor wraps to 0.
				if(this.downPressed) {
					if(this.inputMode == 2) {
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
					if(this.inputMode == 2) {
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
					// Entry 0 cycles inputMode through 0, 1 and 2 with the matching selectButton
					// and releaseSelection calls. Entry 1 cycles difficulty2 30→60→90→30, and any
					// other value is left unchanged. Entry 3 toggles aiEnabled.
					switch(this.cursor) {
					case 0:
						if(this.inputMode == 0) {
							this.inputMode = 1;
							this.selectButton(0);
							this.autoPlay = false;
						}
						else if(this.inputMode == 1) {
							this.releaseSelection();
							this.inputMode = 2;
							this.autoPlay = true;
						}
						else {
							this.inputMode = 0;
						}
						break;

					case 1:
						if(this.difficulty2 == 30) {
							this.difficulty2 = 60;
						}
						else if(this.difficulty2 == 60) {
							this.difficulty2 = 90;
						}
						else if(this.difficulty2 == 90) {
							this.difficulty2 = 30;
						}
						break;

					case 2:
						// Remembers the current selection so that cancelling scene 11 restores it.
						// Returning here skips the confirm sound below.
						if(this.hasExtraOption) {
							this.savedSlot = this.selectedIndex;
							this.enterScene(11);
							return;
						}
						return;

					case 3:
						if(!this.aiEnabled) {
							this.aiEnabled = true;
						}
						else {
							this.aiEnabled = false;
						}
						break;

					default:
						break;
					}
					// Checks inputMode after the switch, so changing it to 2 plays the sound
					// straight away.
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
				}
				if(this.backPressed) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					// Options are saved only when leaving by back.
					this.saveState();
					this.enterScene(13);
				}
				return;
			}
			if(this.currentScene == 15) {
				// Scene 15 shows for 70 frames before scene 4.
				if(this.frameCounter > 70) {
					this.enterScene(4);
				}
				return;
			}
			if(this.currentScene == 14) {
				// Grid of two rows of four. Left and right step by one and wrap through the clamps
				// below; up and down move by 4 modulo 8, so 1 up becomes 5. Slot 7 stands for a
				// random pick, and slots at or above attemptCount other than 7 cannot be chosen.
				if(this.phase == 0) {
					int prev = this.cursor;
					if(this.leftPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.leftPressed = false;
						this.cursor--;
					}
					if(this.rightPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.rightPressed = false;
						this.cursor++;
					}
					if(this.upPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.upPressed = false;
						this.cursor -= 4;
						if(this.cursor < 0) {
							this.cursor += 8;
						}
					}
					if(this.downPressed) {
						if(this.inputMode == 2) {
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
						if(this.cursor >= this.attemptCount && this.cursor != 7) {
							if(this.cursor < this.attemptCount || this.cursor == 7 || prev < this.attemptCount || prev == 7) {
								this.inputDelayUntil = this.frameCounter + (screenWidth >> 1);
							}
						}
						else {
							this.inputDelayUntil -= 200;
						}
						// Re-initialises the left preview racer whenever the highlight lands on a
						// selectable slot.
						if(this.cursor < this.attemptCount) {
							this.leftRacer.init((short)this.cursor, this, 32, (25 * screenHeight) / 208, false, 0);
						}
					}
					if(this.selectPressed || this.firePressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						if(this.cursor < this.attemptCount || this.cursor == 7) {
							// Slot 7 takes whichever slot subCursor is currently cycling through.
							if(this.cursor == 7) {
								this.carIndex = this.subCursor;
							}
							else {
								this.carIndex = this.cursor;
							}
							switch(this.gameMode) {
							// Slots 3 to 5 default to 4, 5 and 6 and three opponents are drawn. A
							// choice above 3 draws four instead, and the tail then lists the
							// special ids other than the player's: carIndex 5 leaves 4 and 6, and
							// carIndex 6 leaves 4 and 5.
							case 46:
								int count = 3;
								this.cardValues[3] = 4;
								this.cardValues[4] = 5;
								this.cardValues[5] = 6;
								if(this.carIndex > 3) {
									count = 4;
									if(this.carIndex == 5) {
										this.cardValues[4] = 4;
									}
									else if(this.carIndex == 6) {
										this.cardValues[4] = 4;
										this.cardValues[5] = 5;
									}
								}
								// pick the opponents in random order, avoiding repeats and the chosen car
								int firstVal = this.cardValues[0];
								for(int i = 0; i < count; i++) {
									int card = random(255) & 3;
									if(i == 0 && firstVal == card) {
										card++;
										card &= 3;
									}
									// Each pass bumps the candidate past any earlier pick it
									// equals and past carIndex, wrapping within 0 to 3. Repeating
									// the pass count * 8 times gives a bump that lands on another
									// taken value further chances to move on.
									for(int j = 0; j < count * 8; j++) {
										for(int k = 0; k < i; k++) {
											if(card == this.cardValues[k]) {
												card++;
											}
											int masked;
											if((masked = card & 3) == this.carIndex) {
												masked++;
											}
											card = masked & 3;
										}
										if(card == this.carIndex) {
											card++;
										}
										card &= 3;
									}
									this.cardValues[i] = card;
								}
								// One-shot diversion: the flag is cleared and saved, the target
								// scene is kept in difficulty, and scene 25 is entered directly.
								// The chain 25→8→9→10 later ends with enterScene(difficulty).
								if(this.musicOn) {
									this.musicOn = false;
									this.saveState();
									this.difficulty = 17;
									this.currentScene = 25;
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
								this.opponentLane = this.random(4);
								if(this.carIndex == this.opponentLane && ++this.opponentLane >= 4) {
									this.opponentLane = 0;
								}
								if(this.musicOn) {
									this.musicOn = false;
									this.saveState();
									this.difficulty = 15;
									this.currentScene = 25;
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
				// The preview racer animates every frame, whatever the phase.
				if(this.leftRacer != null) {
					this.leftRacer.update();
				}
				if(this.backPressed) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					this.enterScene(13);
					return;
				}
				// On even frames slot 7 re-rolls subCursor, bumped by one and wrapped if it
				// repeats, so the highlighted pick keeps changing.
				if((this.frameCounter & 1) == 0 && this.cursor == 7) {
					int idx;
					if((idx = this.random(this.attemptCount)) == this.subCursor && ++idx >= this.attemptCount) {
						idx = 0;
					}
					this.subCursor = idx;
				}
				return;
			}
			if(this.currentScene == 25) {
				// Scene 25 lasts only long enough for the images just loaded, then hands over to
				// scene 8.
				if(this.frameCounter > 4) {
					this.enterScene(8);
				}
				return;
			}
			if(this.currentScene == 24) {
				if(this.frameCounter > 4) {
					this.gameMode = 46;
					// No saved progress: reset the counters, save, and open selection in phase 1
					// when at most four slots are unlocked, otherwise phase 2.
					if(this.holdCounter == 0) {
						this.messageIndex = 86;
						this.activeCount = 1;
						for(int i = 0; i < 6; i++) {
							this.highScores[i] = 0;
						}
						this.saveState();
						if(this.attemptCount <= 4) {
							this.phase = 1;
						}
						else {
							this.phase = 2;
						}
						this.enterScene(14);
						return;
					}
					this.enterScene(19);
				}
				return;
			}
			if(this.currentScene == 13) {
				// exiting doubles as the quit confirmation here: select saves and exits, back
				// cancels.
				if(this.exiting) {
					if(this.selectPressed) {
						this.saveState();
						this.releaseSelection();
						this.exitApp();
					}
					if(this.backPressed) {
						this.backPressed = false;
						this.exiting = false;
					}
					return;
				}
				// idle on the menu starts a demo race
				if(this.frameCounter - this.inputDelayUntil > 450) {
					this.gameMode = 16;
					this.carIndex = this.random(this.attemptCount);
					this.opponentLane = this.random(this.attemptCount);
					if(this.carIndex == this.opponentLane && ++this.opponentLane >= 4) {
						this.opponentLane = 0;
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
					if(this.inputMode == 2) {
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
					if(this.inputMode == 2) {
						this.clickSound.play();
					}
				}
				if(this.selectPressed || this.firePressed) {
					this.firePressed = false;
					this.selectPressed = false;
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					switch(this.cursor) {
					case 0:
						this.gameMode = 45;
						// The new pick must differ from the previous carIndex. With attemptCount 4
						// and carIndex 2, a roll of 2 becomes 3; with carIndex 3, a roll of 3
						// becomes 4 and wraps to 0.
						int prev = this.random(this.attemptCount);
						if(this.carIndex == prev) {
							this.carIndex = prev + 1;
						}
						else {
							this.carIndex = prev;
						}
						if(this.carIndex >= this.attemptCount) {
							this.carIndex = 0;
						}
						this.opponentLane = this.random(this.attemptCount);
						if(this.carIndex == this.opponentLane && ++this.opponentLane >= this.attemptCount) {
							this.opponentLane = 0;
						}
						if(this.musicOn) {
							this.musicOn = false;
							this.saveState();
							this.difficulty = 15;
							this.currentScene = 25;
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
						this.currentScene = 24;
						this.frameCounter = 0;
						return;

					case 2:
						this.gameMode = 47;
						// Phase 3 is used once after unlockedFlag and the flag is consumed;
						// otherwise selection opens in phase 0.
						if(this.unlockedFlag) {
							this.phase = 3;
							this.unlockedFlag = false;
						}
						else {
							this.phase = 0;
						}
						this.enterScene(14);
						return;

					case 3:
						// Always goes through scene 25 and later returns to the menu; the musicOn
						// flag is not consulted.
						this.difficulty = 13;
						this.carIndex = this.random(4);
						this.currentScene = 25;
						this.logoImage = this.loadImage("logo", "logoB");
						this.manImage = this.loadImage("man", "manB");
						this.frameCounter = 0;
						return;

					case 4:
						this.hoverSlot = -1;
						this.enterScene(18);
						return;

					case 5:
						this.enterScene(22);
						return;

					case 6:
						this.enterScene(16);
						return;

					case 7:
						this.exiting = true;
						return;

					default:
						break;
					}
				}
				if(this.backPressed) {
					this.backPressed = false;
					this.exiting = true;
				}
				return;
			}
			if(this.currentScene == 19) {
				// Cursor 3 is the confirmation reached from entry 1. Select wipes progress back to
				// four slots and level 1, then opens selection in phase 1; back returns to entry
				// 0.
				if(this.cursor == 3) {
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.messageIndex = 86;
						this.holdCounter = 0;
						this.attemptCount = 4;
						this.activeCount = 1;
						this.gameMode = 46;
						for(int i = 0; i < 6; i++) {
							this.highScores[i] = 0;
						}
						this.saveState();
						this.phase = 1;
						this.enterScene(14);
						return;
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.backPressed = false;
						this.cursor = 0;
					}
				}
				else {
					if(this.downPressed) {
						if(this.inputMode == 2) {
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
						if(this.inputMode == 2) {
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
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						switch(this.cursor) {
						case 0:
							// Continue resumes with the remembered default slot on the level
							// screen.
							this.carIndex = this.defaultSlot;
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
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.enterScene(13);
					}
				}
				return;
			}
			if(this.currentScene == 12) {
				if(this.selectPressed || this.firePressed) {
					this.enterScene(23);
				}
				else if(this.backPressed) {
					// Back chooses inputMode 0, though scene 23 later replaces inputMode with
					// state once loadNextStep succeeds.
					this.inputMode = 0;
					this.enterScene(23);
				}
				return;
			}
			if(this.currentScene == 11) {
				if(this.leftPressed) {
					// Scene 11 plays no sounds while silentMode is set.
					if(this.inputMode == 2 && !this.silentMode) {
						this.clickSound.play();
					}
					this.leftPressed = false;
					this.selectedIndex--;
				}
				if(this.rightPressed) {
					if(this.inputMode == 2 && !this.silentMode) {
						this.clickSound.play();
					}
					this.rightPressed = false;
					this.selectedIndex++;
				}
				if(this.upPressed) {
					if(this.inputMode == 2 && !this.silentMode) {
						this.clickSound.play();
					}
					this.upPressed = false;
					// Up and down move by a row of three modulo 6, for example 1 up to 4; left and
					// right wrap through the clamps below.
					this.selectedIndex -= 3;
					if(this.selectedIndex < 0) {
						this.selectedIndex += 6;
					}
				}
				if(this.downPressed) {
					if(this.inputMode == 2 && !this.silentMode) {
						this.clickSound.play();
					}
					this.downPressed = false;
					this.selectedIndex += 3;
					if(this.selectedIndex > 5) {
						this.selectedIndex -= 6;
					}
				}
				if(this.selectedIndex > 5) {
					this.selectedIndex = 0;
				}
				if(this.selectedIndex < 0) {
					this.selectedIndex = 5;
				}
				if(this.selectPressed || this.firePressed) {
					if(this.inputMode == 2 && !this.silentMode) {
						this.cancelButton.play();
					}
					// Writes the choice straight to setting 0 and reloads resources before moving
					// on.
					this.writeSetting(0, this.selectedIndex);
					this.loadResources(false);
					if(this.savedSlot == -1) {
						this.enterScene(12);
					}
					else {
						this.enterScene(16);
					}
					return;
				}
				// Back exists only when scene 11 was opened from the options screen; it restores
				// and reloads the earlier selection.
				if(this.backPressed && this.savedSlot != -1) {
					if(this.inputMode == 2 && !this.silentMode) {
						this.cancelButton.play();
					}
					this.selectedIndex = this.savedSlot;
					this.loadResources(false);
					this.enterScene(16);
				}
				return;
			}
			if(this.currentScene == 4) {
				// Assigned directly, not through enterScene, with frameCounter zeroed to time the
				// next scene.
				if(this.frameCounter >= 28) {
					this.frameCounter = 0;
					this.currentScene = 5;
				}
				return;
			}
			if(this.currentScene == 8) {
				if(this.frameCounter >= 28) {
					this.frameCounter = 0;
					this.currentScene = 9;
				}
				return;
			}
			if(this.currentScene == 5) {
				// Both racers animate for 36 frames. Mode 47 then goes to the shorter intro, scene
				// 27.
				this.updateCars();
				this.leftRacer.update();
				this.rightRacer.update();
				if(this.frameCounter >= 36) {
					this.frameCounter = 0;
					this.finishRecorded = false;
					if(this.gameMode != 47) {
						this.currentScene = 6;
					}
					else {
						this.currentScene = 27;
					}
				}
				return;
			}
			if(this.currentScene == 9) {
				// After 36 frames scene 10 starts with the overlay already open in its non-final
				// state and with stage 0 active.
				this.leftRacer.update();
				if(this.frameCounter >= 36) {
					this.frameCounter = 0;
					this.currentScene = 10;
					this.leftRacer.finished = false;
					this.exiting = true;
					this.exitDone = false;
					this.fadeTimer = 0;
					this.stageActive = true;
					this.stageTimer = 0;
				}
				return;
			}
			if(this.currentScene == 7) {
				if(!this.exiting) {
					if(this.countdown2 > 0) {
						return;
					}
					// When both racers have a nonzero difficulty, any confirm key, or more than 40
					// settlement ticks after a crash, ends the screen and returns to the menu.
					if(this.leftRacer.difficulty != 0 && this.rightRacer.difficulty != 0 && (this.firePressed || this.selectPressed || this.backPressed || this.crashed && this.distanceValue > 40)) {
						this.enterScene(13);
						return;
					}
					// Select opens the overlay in its resumable state; back opens it with exitDone
					// set, from which select leaves.
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						this.exiting = true;
						this.exitDone = false;
						this.fadeTimer = 0;
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.backPressed = false;
						this.exiting = true;
						this.exitDone = true;
						this.fadeTimer = 0;
					}
					if(!this.crashed) {
						// One time unit is spent every 23 ticks, because laneCounter resets only
						// after passing 22. At zero the countdown stops, an event is shown and
						// both racers are marked finished.
						this.laneCounter++;
						if(this.laneCounter > 22) {
							this.laneCounter = 0;
							this.countdown--;
							if(this.countdown <= 0) {
								this.countdown = 0;
								this.bonusActive = true;
								this.bonusTicks = 0;
								this.showEvent(1, null, 0, 0);
								this.leftRacer.finished = true;
								this.rightRacer.finished = true;
							}
						}
					}
					else {
						if(this.bonusActive) {
							this.bonusTicks++;
						}
						this.laneCounter++;
						this.crashTicks++;
						// Fire during ticks 43 to 83 jumps straight to settlement.
						if(this.crashTicks > 42 && this.crashTicks < 84 && this.firePressed) {
							this.firePressed = false;
							this.crashTicks = 84;
							this.delayTimer = 0;
							this.distanceValue = 0;
						}
						if(this.delayTimer <= 0) {
							this.distanceValue++;
							if(this.distanceValue > 2) {
								if(this.leftRacer.difficulty != 0 && this.rightRacer.difficulty != 0) {
									this.enterScene(13);
									return;
								}
								if(!this.raceStarted) {
									if(this.gameMode != 47) {
										// Outside mode 47 a round ends at two wins for the
										// opponent; otherwise the next round begins through scene
										// 6.
										if(this.leftRacer.opponent.roundsWon == 2) {
											this.releaseSelection();
											this.enterScene(21);
											return;
										}
										this.lapCount++;
										this.resetRound();
										this.currentScene = 6;
										this.finishRecorded = false;
										return;
									}
									// Mode 47 ends here. After a single round the player goes back
									// to the menu; otherwise the score is kept for scene 28.
									this.bestScore = this.leftRacer.score;
									if(this.lapCount == 1) {
										this.enterScene(13);
										return;
									}
									this.releaseSelection();
									this.enterScene(28);
									return;
								}
								// remaining time is counted into the score
								if(this.countdown > 0) {
									if(!this.gameOver) {
										// Normal speed: one unit per tick is worth 20, 10 or 6
										// points for difficulty2 30, 60 or 90, and in mode 47 also
										// adds health.
										this.countdown--;
										this.cooldownA++;
										if(this.difficulty2 == 30) {
											this.leftRacer.score += 20;
										}
										if(this.difficulty2 == 60) {
											this.leftRacer.score += 10;
										}
										if(this.difficulty2 == 90) {
											this.leftRacer.score += 6;
										}
										if(this.gameMode == 47) {
											if(this.difficulty2 == 30) {
												this.leftRacer.health += 2;
											}
											if(this.difficulty2 == 60) {
												this.leftRacer.health++;
											}
											if(this.difficulty2 == 90 && (this.frameCounter & 3) < 3) {
												this.leftRacer.health++;
											}
										}
									}
									else {
										// Fast speed takes 32 units per tick. An overshoot is
										// refunded: with difficulty2 60 and 10 units left,
										// countdown becomes -22, cooldownA gains 32 - 22 = 10, and
										// the score gains 320 - 220 = 100, the same as ten slow
										// steps.
										this.countdown -= 32;
										this.cooldownA += 32;
										if(this.difficulty2 == 30) {
											this.leftRacer.score += 640;
										}
										if(this.difficulty2 == 60) {
											this.leftRacer.score += 320;
										}
										if(this.difficulty2 == 90) {
											this.leftRacer.score += 213;
										}
										if(this.gameMode == 47) {
											if(this.difficulty2 == 30) {
												this.leftRacer.health += 64;
											}
											if(this.difficulty2 == 60) {
												this.leftRacer.health += 32;
											}
											if(this.difficulty2 == 90) {
												this.leftRacer.health += 21;
											}
										}
										if(this.countdown < 0) {
											this.cooldownA += this.countdown;
											if(this.difficulty2 == 30) {
												this.leftRacer.score += this.countdown * 20;
											}
											if(this.difficulty2 == 60) {
												this.leftRacer.score += this.countdown * 10;
											}
											if(this.difficulty2 == 90) {
												this.leftRacer.score += this.countdown * 20 / 3;
											}
											if(this.gameMode == 47) {
												if(this.difficulty2 == 30) {
													this.leftRacer.health += this.countdown << 1;
												}
												if(this.difficulty2 == 60) {
													this.leftRacer.health += this.countdown;
												}
												if(this.difficulty2 == 90) {
													this.leftRacer.health += this.countdown * 2 / 3;
												}
											}
											this.countdown = 0;
										}
									}
									// Health gained from time never exceeds the 256 maximum.
									if(this.leftRacer.health > 256) {
										this.leftRacer.health = 256;
									}
								}
								else if(this.gameMode != 47) {
									// remaining health is counted into the score
									if(this.leftRacer.health > 0) {
										if(!this.gameOver) {
											// Moves 4 points per tick, or 128 once gameOver is
											// set, with the overshoot refunded. For example, 6
											// health at fast speed becomes -122, so cooldownB and
											// score each gain exactly 6.
											this.leftRacer.health -= 4;
											this.cooldownB += 4;
											this.leftRacer.score += 4;
											if(this.leftRacer.health < 0) {
												this.cooldownB += this.leftRacer.health;
												this.leftRacer.score += this.leftRacer.health;
												this.leftRacer.health = 0;
											}
										}
										else {
											this.leftRacer.health -= 128;
											this.cooldownB += 128;
											this.leftRacer.score += 128;
											if(this.leftRacer.health < 0) {
												this.cooldownB += this.leftRacer.health;
												this.leftRacer.score += this.leftRacer.health;
												this.leftRacer.health = 0;
											}
										}
									}
									else {
										// Once the health tally is done, a key press or 36 ticks
										// decides the round: two wins for either side ends play in
										// scene 20 or 21.
										this.idleTimer++;
										if(this.keyPressed || this.idleTimer > 35) {
											if(this.leftRacer.roundsWon == 2) {
												this.releaseSelection();
												this.enterScene(20);
												return;
											}
											if(this.leftRacer.opponent.roundsWon == 2) {
												this.releaseSelection();
												this.enterScene(21);
												return;
											}
											this.lapCount++;
											this.resetRound();
											this.currentScene = 6;
											this.finishRecorded = false;
											return;
										}
									}
								}
								else {
									this.idleTimer++;
									if(this.keyPressed || this.idleTimer > 35) {
										this.lapCount++;
										// The new opponent differs from both the player and the
										// previous opponent, each checked with a wrap-around bump
										// within 0 to 3.
										int prevLane = this.opponentLane;
										this.opponentLane = this.random(4);
										if(this.carIndex == this.opponentLane) {
											this.opponentLane++;
											if(this.opponentLane >= 4) {
												this.opponentLane = 0;
											}
										}
										if(prevLane == this.opponentLane) {
											this.opponentLane++;
											if(this.opponentLane >= 4) {
												this.opponentLane = 0;
											}
											if(this.carIndex == this.opponentLane) {
												this.opponentLane++;
												if(this.opponentLane >= 4) {
													this.opponentLane = 0;
												}
											}
										}
										// special opponents appear at fixed rounds
										int lapSlot = this.lapCount & 0x1f;
										// lapSlot is lapCount modulo 32 and level is half of
										// lapCount. At lapCount 25, level 12 is halved to 6 and
										// opponent 6 appears; at lapCount 37, lapSlot 5 brings
										// opponent 4 at level 18.
										int level = this.lapCount >> 1;
										if(lapSlot == 5) {
											this.opponentLane = 4;
										}
										if(lapSlot == 10) {
											this.opponentLane = 5;
										}
										if(lapSlot == 15) {
											this.opponentLane = 4;
										}
										if(lapSlot == 20) {
											this.opponentLane = 5;
										}
										if(lapSlot == 25) {
											level >>= 1;
											this.opponentLane = 6;
										}
										// If the special opponent equals the player's own special
										// slot, a different special id is substituted.
										if(this.carIndex == this.opponentLane) {
											if(this.carIndex == 4) {
												this.opponentLane = 5;
											}
											if(this.carIndex == 5) {
												this.opponentLane = 4;
											}
											if(this.carIndex == 6) {
												this.opponentLane = 5;
											}
										}
										// Level never drops below 1, for example at lapCount 1.
										if(level < 1) {
											level = 1;
										}
										this.rightRacer.init((short)this.opponentLane, this, screenWidth - 30 - 25, 9 + this.topMargin, true, (short)level);
										// Both links are renewed because rightRacer has just been
										// re-initialised.
										this.leftRacer.opponent = this.rightRacer;
										this.rightRacer.opponent = this.leftRacer;
										this.resetRound();
										this.currentScene = 27;
										this.finishRecorded = false;
										return;
									}
								}
								// Any key during the tallies switches them to fast speed.
								if(this.keyPressed) {
									this.gameOver = true;
									this.clearKeys();
								}
							}
						}
					}
					if(this.hasOverlay) {
						this.flashPhase++;
					}
					// The shared effect loops by restarting whenever it finishes while either
					// racer is in state 22.
					if((this.leftRacer.state == 22 || this.rightRacer.state == 22) && !this.boostTimerMain.advanceFrame()) {
						this.boostTimerMain.start(true);
					}
					// These effects end when their animation completes; boosts also wait for their
					// count to reach zero.
					if(this.hasShieldItem && !this.nitroTimer.advanceFrame()) {
						this.hasShieldItem = false;
					}
					if(this.boostActiveA && this.boostCountA == 0 && !this.boostTimerA.advanceFrame()) {
						this.boostActiveA = false;
					}
					if(this.boostActiveB && this.boostCountB == 0 && !this.boostSprite.advanceFrame()) {
						this.boostActiveB = false;
					}
					if(this.boostActiveC && this.boostCountC == 0 && !this.boostTimerC.advanceFrame()) {
						this.boostActiveC = false;
					}
					if(this.bumpCooldown <= 0) {
						this.updateCars();
						if(!this.crashed) {
							// The player's meter gains 1 per tick, or 1 every other tick once
							// attemptCount is 7 or more. The opponent gains 1 per tick plus 1 more
							// on even ticks when characterType is 4. Both are capped at 256.
							if(this.leftRacer.superMeter < 256) {
								if(this.attemptCount >= 7) {
									if((this.frameCounter & 1) == 0) {
										this.leftRacer.superMeter++;
									}
								}
								else {
									this.leftRacer.superMeter++;
								}
								if(this.leftRacer.superMeter >= 256) {
									this.leftRacer.superMeter = 256;
								}
							}
							if(this.rightRacer.superMeter < 256) {
								this.rightRacer.superMeter++;
								if(this.rightRacer.characterType >= 4 && this.rightRacer.characterType < 5 && (this.frameCounter & 1) == 0) {
									this.rightRacer.superMeter++;
								}
								if(this.rightRacer.superMeter >= 256) {
									this.rightRacer.superMeter = 256;
								}
							}
						}
						// After a crash both racers get neutral input.
						if(this.crashed) {
							this.leftRacer.decideAction(0, 0, false, false, false, false);
							this.rightRacer.decideAction(0, 0, false, false, false, false);
						}
						else {
							int moveA = 0;
							int moveB = 0;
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
							if(this.aiEnabled) {
								if(this.altFirePressed) {
									this.firePressed = true;
								}
								// fire picks a random move
								if(this.firePressed) {
									// random(300) gives power 1, 2 or 3 in equal thirds. The power
									// goes to moveA with odds below 50 out of 100, or 10 for
									// characterType 3; otherwise it goes to moveB.
									this.firePressed = false;
									this.key5Pressed = false;
									this.altFirePressed = false;
									int r;
									int power;
									if((r = random(300)) < 100) {
										power = 1;
									}
									else if(r < 200) {
										power = 2;
									}
									else {
										power = 3;
									}
									int threshold = 50;
									if(this.leftRacer.characterType == 3) {
										threshold = 10;
									}
									if(random(100) < threshold) {
										moveA = power;
										moveB = 0;
									}
									else {
										moveA = 0;
										moveB = power;
									}
								}
							}
							else if(!this.leftRacer.sprite.flipped) {
								// When several buttons are held, the last check wins, so fire
								// beats the medium button.
								if(this.moveBLightPressed) {
									moveB = 1;
								}
								if(this.moveBMediumPressed) {
									moveB = 2;
								}
								if(this.firePressed) {
									moveB = 3;
								}
								if(this.moveALightPressed) {
									moveA = 1;
								}
								if(this.moveAMediumPressed) {
									moveA = 2;
								}
								if(this.moveAHeavyPressed) {
									moveA = 3;
								}
							}
							else {
								// A flipped sprite mirrors the mapping: light and heavy swap
								// between 1 and 3, and medium stays 2.
								if(this.moveBLightPressed) {
									moveB = 3;
								}
								if(this.moveBMediumPressed) {
									moveB = 2;
								}
								if(this.firePressed) {
									moveB = 1;
								}
								if(this.moveALightPressed) {
									moveA = 3;
								}
								if(this.moveAMediumPressed) {
									moveA = 2;
								}
								if(this.moveAHeavyPressed) {
									moveA = 1;
								}
							}
							// Clears the one-shot presses; left and right stay set, so a held
							// direction keeps acting.
							this.upPressed = false;
							this.downPressed = false;
							this.key2Pressed = false;
							this.key8Pressed = false;
							this.moveBLightPressed = false;
							this.moveBMediumPressed = false;
							this.key5Pressed = false;
							this.moveALightPressed = false;
							this.moveAMediumPressed = false;
							this.moveAHeavyPressed = false;
							this.firePressed = false;
							this.leftRacer.decideAction(moveA, moveB, leftB, rightB, upB, downB);
							this.rightRacer.decideAction(0, 0, false, false, false, false);
						}
						// The opponent's collision is resolved only when the player's call returns
						// false.
						if(!this.resolveCollision(this.leftRacer)) {
							this.resolveCollision(this.rightRacer);
						}
						if(this.fanAOffset <= 0) {
							if(this.fanAActive && !this.bubbleSpriteG.advanceFrame()) {
								this.fanAActive = false;
							}
						}
						else {
							this.fanAOffset--;
						}
						if(this.crashTimer <= 0) {
							if(this.fanBActive && !this.bubbleSpriteH.advanceFrame()) {
								this.fanBActive = false;
							}
						}
						else {
							this.crashTimer--;
						}
						if(this.boostCooldown <= 0) {
							if(this.fanCActive && !this.bubbleSpriteI.advanceFrame()) {
								this.fanCActive = false;
							}
						}
						else {
							this.boostCooldown--;
						}
						if(this.jumpCountA <= 0) {
							if(this.hasBoost && !this.bubbleSpriteA.advanceFrame()) {
								this.hasBoost = false;
							}
						}
						else {
							this.jumpCountA--;
						}
						if(this.bombCooldown <= 0) {
							if(this.hasBombItem && !this.bombSprite.advanceFrame()) {
								this.hasBombItem = false;
							}
						}
						else {
							this.bombCooldown--;
						}
						if(this.finishCooldown <= 0) {
							if(this.hasFinish && !this.bubbleSpriteC.advanceFrame()) {
								this.hasFinish = false;
							}
						}
						else {
							this.finishCooldown--;
						}
						if(this.fireCooldown <= 0) {
							if(this.hasFireItem && !this.bubbleSpriteD.advanceFrame()) {
								this.hasFireItem = false;
							}
						}
						else {
							this.fireCooldown--;
						}
						if(this.rayEnd <= 0) {
							if(this.hasSpin && !this.bubbleSpriteE.advanceFrame()) {
								this.hasSpin = false;
							}
						}
						else {
							this.rayEnd--;
						}
						if(this.iceCooldown <= 0) {
							if(this.hasCrash && !this.bubbleSpriteF.advanceFrame()) {
								this.hasCrash = false;
							}
						}
						else {
							this.iceCooldown--;
						}
						if(this.fanDOffset <= 0) {
							if(this.fanDActive && !this.bubbleSpriteJ.advanceFrame()) {
								this.fanDActive = false;
							}
						}
						else {
							this.fanDOffset--;
						}
						if(this.blinkTimer <= 0) {
							if(this.fanEActive && !this.bubbleSpriteK.advanceFrame()) {
								this.fanEActive = false;
							}
						}
						else {
							this.blinkTimer--;
						}
						if(this.fanDDelta <= 0) {
							if(this.fanFActive && !this.bubbleSpriteL.advanceFrame()) {
								this.fanFActive = false;
							}
						}
						else {
							this.fanDDelta--;
						}
						// Each step that spends one delayTimer unit holds the simulation for the
						// next four ticks.
						if(this.delayTimer > 0) {
							this.delayTimer--;
							this.bumpCooldown = 4;
						}
					}
					else {
						this.bumpCooldown--;
					}
					// Runs every tick, even while bumpCooldown holds the simulation.
					this.boostCountA--;
					this.boostCountB--;
					this.boostCountC--;
					if(this.boostCountA < 0) {
						this.boostCountA = 0;
					}
					if(this.boostCountB < 0) {
						this.boostCountB = 0;
					}
					if(this.boostCountC < 0) {
						this.boostCountC = 0;
					}
				}
				else {
					this.fadeTimer++;
					// From the resumable state, select resumes and back moves to the final state.
					// From the final state, select goes to the menu and back resumes. Each state
					// change zeroes fadeTimer.
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						if(this.exitDone) {
							this.enterScene(13);
							return;
						}
						this.exiting = false;
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.backPressed = false;
						if(this.exitDone) {
							this.exiting = false;
						}
						else {
							this.exitDone = true;
							this.fadeTimer = 0;
						}
					}
				}
				return;
			}
			if(this.currentScene == 6 || this.currentScene == 27) {
				// Both racers with a nonzero difficulty: any confirm key leaves for the menu.
				if(this.leftRacer.difficulty != 0 && this.rightRacer.difficulty != 0 && (this.firePressed || this.selectPressed || this.backPressed)) {
					if(this.inputMode == 2) {
						this.cancelButton.play();
					}
					this.enterScene(13);
					return;
				}
				if(!this.exiting) {
					this.updateCars();
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						this.exiting = true;
						this.exitDone = false;
						this.fadeTimer = 0;
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						this.exiting = true;
						this.exitDone = true;
						this.fadeTimer = 0;
					}
					// Refills time by 2, 4 or 6 units per tick up to difficulty2, so from zero at
					// difficulty2 60 it is full in 15 ticks.
					if(this.difficulty2 == 30) {
						this.countdown += 2;
					}
					if(this.difficulty2 == 60) {
						this.countdown += 4;
					}
					if(this.difficulty2 == 90) {
						this.countdown += 6;
					}
					if(this.countdown > this.difficulty2) {
						this.countdown = this.difficulty2;
					}
					// Health refills 24 per tick, except the player in mode 47 after the first
					// round, who gains only 2 per tick during the first 16 frames and mostly keeps
					// the health carried over.
					if(this.gameMode != 47 || this.lapCount == 1) {
						this.leftRacer.health += 24;
					}
					else if(this.frameCounter < 16) {
						this.leftRacer.health += 2;
					}
					if(this.leftRacer.health > 256) {
						this.leftRacer.health = 256;
					}
					this.rightRacer.health += 24;
					if(this.rightRacer.health > 256) {
						this.rightRacer.health = 256;
					}
					this.leftRacer.decideAction(0, 0, false, false, false, false);
					this.rightRacer.decideAction(0, 0, false, false, false, false);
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
					if(this.currentScene == 27) {
						limit = 60;
					}
					if(this.frameCounter > limit) {
						this.frameCounter = 0;
						this.currentScene = 7;
						this.leftRacer.finished = false;
						this.rightRacer.finished = false;
					}
				}
				else {
					this.fadeTimer++;
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.clearKeys();
						if(this.exitDone) {
							this.enterScene(13);
						}
						else {
							this.exiting = false;
						}
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.cancelButton.play();
						}
						this.backPressed = false;
						if(this.exitDone) {
							this.exiting = false;
						}
						else {
							this.exitDone = true;
							this.fadeTimer = 0;
						}
					}
				}
				return;
			}
			if(this.currentScene == 10) {
				try {
					// A 5 ms pause on every tick of this scene.
					Thread.sleep(5L);
				} catch(InterruptedException interruptedexception) { /* empty */ }
				this.updateCars();
				if(!this.exiting) {
					if(this.selectPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						// Select opens the overlay when no stage is running or all stages are
						// done; during an active stage it adds 1000 to stageTimer so the stage
						// ends on this tick.
						if(!this.stageActive || this.stage >= this.stageCount) {
							this.clearKeys();
							this.exiting = true;
							this.exitDone = false;
							this.fadeTimer = 0;
						}
						else {
							this.stageTimer += 1000;
						}
					}
					// From stage 12 on, the superLocked flag is cleared, health and time refill,
					// and the super meter fills by 2 per tick.
					if(this.stage > 11) {
						this.leftRacer.superLocked = false;
						if(this.leftRacer.health < 256) {
							this.leftRacer.health += 4;
						}
						else {
							this.leftRacer.health = 256;
						}
						if(this.rightRacer.health < 256) {
							this.rightRacer.health += 4;
						}
						else {
							this.rightRacer.health = 256;
						}
						if(this.leftRacer.superMeter < 256) {
							this.leftRacer.superMeter += 2;
						}
						else {
							this.leftRacer.superMeter = 256;
						}
						this.countdown++;
						if(this.countdown > this.difficulty2) {
							this.countdown = this.difficulty2;
						}
					}
					if(this.backPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.backPressed = false;
						this.exiting = true;
						this.exitDone = true;
						this.fadeTimer = 0;
					}
					int moveA = 0;
					int moveB = 0;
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
					// Fire always picks a random move here, whatever aiEnabled says.
					if(this.firePressed) {
						this.firePressed = false;
						this.key5Pressed = false;
						this.altFirePressed = false;
						int r;
						int power;
						if((r = random(300)) < 100) {
							power = 1;
						}
						else if(r < 200) {
							power = 2;
						}
						else {
							power = 3;
						}
						int threshold = 50;
						if(this.leftRacer.characterType == 3) {
							threshold = 10;
						}
						if(random(100) < threshold) {
							moveA = power;
							moveB = 0;
						}
						else {
							moveA = 0;
							moveB = power;
						}
					}
					this.rightRacer.canTurn = false;
					this.leftRacer.decideAction(moveA, moveB, leftB, rightB, upB, downB);
					// The opponent is pinned 70 pixels ahead during the player's collision check
					// and 30 pixels ahead otherwise.
					this.rightRacer.sprite.screenX = this.leftRacer.sprite.screenX + 70;
					this.rightRacer.sprite.posX = this.leftRacer.sprite.posX + 70;
					this.resolveCollision(this.leftRacer);
					this.rightRacer.sprite.screenX = this.leftRacer.sprite.screenX + 30;
					this.rightRacer.sprite.posX = this.leftRacer.sprite.posX + 30;
					this.upPressed = false;
					this.downPressed = false;
					// a stage is passed once the player performs one of its required moves
					if(this.stage < this.stageCount) {
						if(this.stageCheckpointCounts[this.stage] > 0) {
							for(int i = 0; i < this.stageCheckpointCounts[this.stage]; i++) {
								if(this.leftRacer.state == this.stageCarIds[this.stage][i]) {
									this.stageActive = true;
								}
							}
						}
					}
					else {
						// Keeps stage within the arrays once it has run past the last entry.
						this.stage = (byte)(this.stageCount - 1);
					}
					if(this.stageActive && this.stage < this.stageCount) {
						// Stage timing: 1 per tick, plus 20 more on stage 0, so stage 0 passes
						// after 3 ticks (21, 42, 63) and later stages after 61.
						if(this.stage == 0) {
							this.stageTimer += 20;
						}
						this.stageTimer++;
						if(this.stageTimer > 60) {
							this.stageActive = false;
							this.stage++;
							// Each new stage opens the overlay. A stage with no listed states
							// starts active at 50 and passes 11 ticks after resuming; otherwise
							// its listed states are allowed for the player.
							if(this.stage < this.stageCount) {
								this.clearKeys();
								this.exiting = true;
								this.exitDone = false;
								this.fadeTimer = 0;
								this.stageTimer = 0;
								if(this.stageCheckpointCounts[this.stage] <= 0) {
									this.stageActive = true;
									this.stageTimer = 50;
								}
								else {
									for(int i = 0; i < this.stageCheckpointCounts[this.stage]; i++) {
										this.leftRacer.allowedStates[this.stageCarIds[this.stage][i]] = true;
									}
								}
							}
						}
					}
				}
				else {
					this.leftRacer.decideAction(0, 0, false, false, false, false);
					this.rightRacer.sprite.screenX = this.leftRacer.sprite.screenX + 30;
					this.rightRacer.sprite.posX = this.leftRacer.sprite.posX + 30;
					this.fadeTimer++;
					// With exitDone set, select restores the sound flags, saves, and enters the
					// scene kept in difficulty. Without it, select does nothing and back first
					// switches to the final state; back again then resumes.
					if(this.selectPressed && this.exitDone) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.silentMode = false;
						this.releaseSelection();
						this.musicOn = false;
						this.saveState();
						this.enterScene(this.difficulty);
					}
					else if(this.backPressed) {
						if(this.inputMode == 2) {
							this.clickSound.play();
						}
						this.backPressed = false;
						if(this.exitDone) {
							this.exiting = false;
						}
						else {
							this.exitDone = true;
							this.fadeTimer = 0;
						}
					}
				}
			}
		}
	}

}
