/*
 * Runs one level of a scrolling game: loads it in resumable steps from resource streams, then each
 * frame updates actors, scripted tasks, the camera and several minigame modes, and paints the
 * scene and the HUD. Actors join or leave the live lists only through add and remove queues, which
 * update() drains after every actor has run, so no list changes while it is being walked. Spawn
 * entries are built up front and activated once the view focus comes within their type's range,
 * with actorStates tracking each one. Scripted tasks come from a per-stage script of slots, each a
 * chain of step blocks; a finished task starts its next step, or restarts its slot, or starts the
 * slot's children. saveState and restoreState copy camera, score, the first five tasks, bounds and
 * spawn states to and from one int array for a checkpoint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	/**
	 * Values for mode. update and paint also branch on 0, where the keys cycle selectedWeapon, and
	 * on 4 and 5, which run the aim pendulum instead of a mode branch.
	 */
	public static final int MODE_IDLE = -1;
	public static final int MODE_TARGET = 2;
	public static final int MODE_RHYTHM = 3;
	public static final int MODE_THROW = 6;
	public static final int MODE_LOCK = 7;
	/**
	 * Task kind that waits for lockWidget's animation to end, or for lockWidget to have no
	 * animation; while such a task exists, sceneBusy is set.
	 */
	private static final int TASK_MARKER = 23;

	/**
	 * 0 runs and paints the level, 2 makes update return 41, 3 ends the level; paint also draws in
	 * state 3.
	 */
	public int state;
	/**
	 * One prebuilt actor per spawn entry, indexed like spawnTypes and actorStates; each one's slot
	 * field holds that index.
	 */
	private Actor[] slotActors;
	/**
	 * Live actors kept in ascending order of their mode field by the add-queue drain in update.
	 */
	private Vector actors;
	/**
	 * Count of live actors whose mode is -10; paint draws this many actors from the front of the
	 * list before the tile layer and the rest after it.
	 */
	private int actorCount;
	/**
	 * Actors updated first each frame; fed from pendingQueue for added actors whose flags are
	 * nonzero.
	 */
	public Vector visibleActors;
	/**
	 * Every added actor except the player; findBulletBySlot and task kind 0 search it.
	 */
	public Vector bullets;
	private Vector addQueue = new Vector();
	private Vector removeQueue = new Vector();
	private Vector pendingQueue = new Vector();
	public Actor player;
	public Actor attackBox;
	public Actor cursor;
	private Widget shotTemplate;

	/**
	 * Per tile index, a row of bytes tested by isWalkable and tileValue; four extra rows follow
	 * the ones read from the map stream.
	 */
	private byte[][] tileSets;
	/**
	 * Number of tile sets read from the stream; map cells stored as -1 are turned into this index,
	 * and solidIndex, emptyIndex and aliasIndex follow it in order.
	 */
	private static int fillIndex;
	private static int solidIndex;
	private static int emptyIndex;
	private static int aliasIndex;
	/**
	 * A first byte of 1 makes isWalkable(index, 0) true for every index that shares this row.
	 */
	private static byte[] solidTile = { 1, 0, 0, 0, 0 };
	private static byte[] emptyTile = { 0, 0, 0, 0, 0 };

	private Sprite[] tiles;
	/**
	 * Drawn tile grid, mapWidth by mapHeight, row-major; tileAt reads tileMap instead.
	 */
	private byte[] tileIndices;
	public int mapWidth;
	public int mapHeight;
	public int mapPixelHeight;
	/**
	 * Matches the 24 by 24 frames that loadStep cuts from the tile and sky images.
	 */
	public int tileWidth = 24;
	public int tileHeight = 24;
	public int cameraX;
	public int cameraY;
	public int screenWidth;
	private int screenHeight;
	public int viewWidth;
	public int viewHeight;
	private int tileLeft;
	private int tileTop;
	public int tileRight;
	private int tileBottom;
	/**
	 * Camera limits in pixels, written only by setBounds.
	 */
	private int cameraMinX;
	private int cameraRangeX;
	public int cameraMinY;
	public int cameraRangeY;
	public int shakeX;
	public int shakeY;
	public Actor cameraTarget;
	/**
	 * -1 makes updateCamera follow cameraTarget; any other value is a fixed point to aim at.
	 */
	public int targetX = -1;
	public int targetY = -1;
	/**
	 * True after an updateCamera call in which neither axis moved; task kind 1 waits for it.
	 */
	public boolean cameraSettled;
	/**
	 * Camera step cap in pixels per second, -1 for none; task kind 1 puts it back to -1.
	 */
	public int maxSpeed = -1;

	private Sprite backdrop;
	private int stage;
	private int tier;
	private Sprite[] skyFrames;
	private byte[] skyMap;
	private int skyWidth;
	private int skyHeight;
	private byte[] tileMap;
	private int tileMapWidth;
	private int tileMapHeight;
	private Widget[] actorWidgets;
	private byte[][] typeData;
	private byte[] typeKinds;
	private boolean[] actorFlags;
	private int[] hitRangeX;
	private int[] hitRangeY;
	private byte[] spawnTypes;
	public short[] spawnX;
	public short[] spawnY;
	/**
	 * Per spawn entry: 0 waiting for the view, 1 added to the live lists; marker tasks finish when
	 * an entry reads 2.
	 */
	public int[] actorStates;
	/**
	 * Maps a marker number, 0 to 39, to a spawn index; filled by entry kind 1 of the map stream.
	 */
	public short[] markerActors;
	/**
	 * Per script slot: its id as used by startTask, whether it restarts itself when finished, and
	 * the ids of the slots started after it.
	 */
	private int[] slotIds;
	private boolean[] slotLoops;
	private int[][] slotChildren;
	public Vector tasks;
	public Vector taskRemovals;
	private byte[][][] taskData;
	public boolean inputAllowed = true;
	public boolean mapLocked = false;
	private int focusX;
	private int focusY;
	/**
	 * Milliseconds counted by tasks of kind 11 and 12; paint draws drawFadeBars from it while
	 * transitionKind is not -1.
	 */
	public static int transitionTime;
	public static int transitionKind;

	public Sprite scoreIcon;
	public Sprite statusIcon;
	private Sprite topBanner;
	private Sprite ammoIcon;
	private Sprite clockIcon;
	private Sprite footerIcon;
	public Sprite decorIcon;
	public static Widget pickupWidget;
	public static Widget lockWidget;
	private static Widget bulletTemplate;
	public static int score;
	/**
	 * 0 fades toward full black and then turns to 1, 1 fades back to clear and then turns to -1;
	 * fadeLevel runs 0 to 800 in milliseconds.
	 */
	private static int fadeMode = -1;
	private static int fadeLevel = 0;
	public static long elapsedTime = 0L;
	private static int savedLives = 0;
	/**
	 * Shared by formatTime and the score label in paint; each user clears it before writing.
	 */
	private static StringBuffer textBuffer = new StringBuffer(5);
	public static Sprite spareIcon;
	static int spareCounter;
	static boolean spareFlag;
	public static int bossCount;
	public static boolean sceneBusy = false;
	private static String title;
	/**
	 * Tier per stage, picking backdrop, sky and tile images; its length, 8, is also the stage
	 * count used when the level ends.
	 */
	public static final int[] levelTiers = { 0, 0, 0, 1, 1, 2, 2, 2 };
	private static int[] firstSlots = { 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Per-stage divisor for the sky's horizontal scroll, so on stages 0 and 1 the sky moves a
	 * third as fast as the map.
	 */
	private static int[] skyDivisors = { 3, 3, 1, 1, 1, 1, 1, 1 };
	private DataInputStream dataStream;
	private byte[] actorModes;
	private int startMode;
	private int startX;
	private int startY;

	/**
	 * Key sequences read one press per frame while cheats are enabled; a press that doesn't match
	 * the next key resets progress to the start.
	 */
	private static int[] cheatCodeA = { 524288, 524288, 2048 };
	private static int cheatProgressA = 0;
	private static int[] cheatCodeB = { 2048, 524288, 524288 };
	private static int cheatProgressB = 0;
	private static boolean cheatActive = false;
	static boolean invincible;
	static boolean unlimitedAmmo;
	public static boolean suppressInput;
	public static boolean controlsEnabled;
	public Actor companion;

	Sprite leftIcon;
	Sprite rightIcon;
	private int mode = MODE_IDLE;
	private Widget rangeWidget;
	/**
	 * Per-stage flags for which optional widgets loadStep creates; aimLevels, weaponLevels,
	 * rhythmLevels and lockLevels are each indexed by stage.
	 */
	private int[] aimLevels = { 0, 1, 1, 1, 1, 1, 0, 0 };
	Sprite reticleIcon;
	private int aimAngle;
	private int aimSpeed;
	private int aimAccel;
	private int aimForce;
	private int selectedWeapon;
	private Widget weaponSlot;
	private Widget weaponSlotHighlight;
	private int[] weaponLevels = { 0, 1, 1, 0, 0, 0, 0, 0 };
	Actor markerActor;
	Actor shotActor;
	private int cursorX;
	private int cursorY;
	private int cursorPhase;
	private int cursorStep;

	/**
	 * Key codes indexed by the note values in slotTable; the rhythm mode checks the one for
	 * slotTable[0].
	 */
	private static int[] levelToneTable =
		{ 1048576, 524288, 262144, 131072, 65536, 32768, 16384, 8192, 4096, 2048 };
	private static int[] noteSoundIds =
		{ 184549715, 184549713, 184549714, 184549712, 184549710, 184549709, 184549708, 184549848, 184549704,
				184549705, 184549706, 184549707, 184549701, 184549700, 184549702, 184549850, 184549695,
				184549698, 184549699, 184549696, 184549697, 184549693, 184549692, 184549849 };
	/**
	 * Scroll positions at which each rhythm note reaches the hit point; every eighth entry, where
	 * (index + 1) % 8 is 0, is a rest that holds no note.
	 */
	private static int[] laneOffsets =
		{ 36, 72, 108, 144, 180, 216, 252, 324, 540, 576, 612, 648, 684, 720, 756, 828, 1008, 1044,
				1080, 1116, 1152, 1188, 1224, 1260, 1440 };
	/**
	 * Window of up to five upcoming notes, slotTable[0] being the one at slotHead; -1 marks an
	 * empty cell or a rest.
	 */
	private static int[] slotTable = { -1, -1, -1, -1, -1 };
	private static int spawnTotal = 0;
	private boolean fireReady;
	private int scrollPos;
	private int spawnIndex;
	private int slotHead;
	private int slotFill;
	private Widget noteWidget;
	private Widget missWidget;
	private Widget hitWidget;
	private int[] rhythmLevels = { 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Six lock lanes of three ints each: lane id, or -1 once taken, then x and y.
	 */
	private static int[] lanePositions;
	private Widget lockWheel;
	private Widget lockFrame;
	private int[] lockLevels = { 0, 0, 0, 0, 0, 0, 1, 1 };
	private static int pivotX;
	private static int pivotY;
	private int pivotOrigX;
	public int sliderY;
	public int sliderMaxY;
	private int sliderVel;
	public int selectedLane = -1;
	public boolean sliderHit = false;
	private int laneStep = 0;
	private int laneSpacing = 0;
	private int timerTicks = 0;
	public boolean timeUp = false;
	private static int shotIndex = 0;
	private int scrollOffset;
	private int cameraOffsetX;
	private int cameraOffsetY;
	private int targetDeltaX;
	private int targetDeltaY;
	public static int[][] barColor = { { 0, 255, 0 }, { 255, 0, 0 } };
	private int labelX;

	// angle lookup indexed by the tenths of the x and y share of a direction
	private static final byte[] angleTable =
		{
				45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
				63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
				72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
				76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
				79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
				81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
				82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
				83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
				84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
				84, 79, 73, 68, 63, 59, 55, 51, 48, 45
		};

	/**
	 * Sine values per whole degree, scaled so that 1024 stands for 1.
	 */
	private static short[] sinTable;
	private int[] savedState;
	/**
	 * Three groups of 15 particles, positions and speeds in 10-bit fixed point; group k uses
	 * indices k*15 to k*15+14.
	 */
	private static int[] sparkX = new int[45];
	private static int[] sparkY = new int[45];
	private static int[] sparkVX = new int[45];
	private static int[] sparkVY = new int[45];
	private static int[] sparkPrevX = new int[45];
	private static int[] sparkPrevY = new int[45];
	/**
	 * True while a group waits for its timer; false while it is in flight, which is when paint
	 * draws it.
	 */
	private static boolean[] sparkActive = new boolean[3];
	private static Widget[] sparkWidgets = new Widget[3];
	private static int[] sparkColors = { 12648448, 25019, 12258436 };
	private static int[] sparkTimers = new int[3];
	/**
	 * Screen-space area in which spark bursts start, set by initSparks.
	 */
	private static int spawnMinX;
	private static int spawnMaxX;
	private static int spawnTopY;
	private static int spawnBottomY;
	public static boolean sparksEnabled = true;

	/**
	 * Points Actor.game and Task.engine at this instance so those types can reach the level, then
	 * builds the sine table; any exception is swallowed.
	 */
	public GameScreen() {
		try {
			Actor.game = this;
			Task.engine = this;
			title = Sprite.getString(570360166);

			initSinTable();
		} catch (Exception e) {
		}
	}

	// loads the level piece by piece; returns the step to continue with
	public final int loadStep(int step) {
		// Each call does one stage of loading and returns the step to pass next, until 100 is
		// returned. Every branch sets step last, so a stage that throws keeps its step and the
		// same stage runs again on the next call.
		try {
			if (step < 2) {
				Sprite.loadSprites();
				step = 2;
				bossCount = 0;
				sceneBusy = false;
			} else if (step < 5) {
				// Stage is fixed here for the whole level; tier is derived from it and later
				// clamped to the image lists.
				stage = Sprite.stageIndex;
				tier = levelTiers[stage];
				screenWidth = Sprite.screenWidth;
				screenHeight = Sprite.screenHeight;
				viewWidth = screenWidth;
				viewHeight = screenHeight;
				actors = new Vector();
				visibleActors = new Vector();
				bullets = new Vector();
				addQueue = new Vector();
				removeQueue = new Vector();
				pendingQueue = new Vector();
				actorCount = 0;
				tasks = new Vector(5);
				taskRemovals = new Vector(2);
				step = 5;
			} else if (step < 10) {
				if (aimLevels[stage] == 1) {
					rangeWidget = new Widget(60);
				}

				reticleIcon = new Sprite(Sprite.loadImageData(33554847));
				leftIcon = new Sprite(Sprite.loadImageData(33554842));
				rightIcon = new Sprite(Sprite.loadImageData(33554797));
				topBanner = new Sprite(Sprite.loadImageData(33554718));
				clockIcon = new Sprite(Sprite.loadImageData(33554902));
				footerIcon = new Sprite(Sprite.loadImageData(33554845));
				ammoIcon = new Sprite(Sprite.loadImageData(33554742));

				pickupWidget = new Widget(56);
				lockWidget = new Widget(55);
				lockWidget.setVisible(false);
				bulletTemplate = new Widget(43);
				if (lockLevels[stage] == 1) {
					lockWheel = new Widget(52);
					lockFrame = new Widget(53);
				}
				if (weaponLevels[stage] == 1) {
					weaponSlot = new Widget(42);
					weaponSlotHighlight = new Widget(weaponSlot);
				}
				if (rhythmLevels[stage] == 1) {
					noteWidget = new Widget(44);
					hitWidget = new Widget(noteWidget);
					missWidget = new Widget(noteWidget);
				}
				markerActor = newActor(17, -1);

				initSparks();
				sparksEnabled = true;
				decorIcon = new Sprite(Sprite.loadImageData(33554832));

				step = 10;
			} else if (step < 15) {
				int[] backdropIds = Sprite.getIntArray(625082637);
				// Tier 2 has no backdrop, so paint skips it.
				if (tier != 2) {
					backdrop = new Sprite(Sprite.loadImageData(backdropIds[tier]));
				}

				int[] skyIds = Sprite.getIntArray(625082627);
				if (tier > skyIds.length - 1) {
					tier = skyIds.length - 1;
				}
				skyFrames = Sprite.splitFrames(new Sprite(Sprite.loadImageData(skyIds[tier])), 24, 24);

				int[] tileIds = Sprite.getIntArray(625082634);
				if (tier > tileIds.length - 1) {
					tier = tileIds.length - 1;
				}
				tiles = Sprite.splitFrames(new Sprite(Sprite.loadImageData(tileIds[tier])), 24, 24);

				step = 15;
			} else if (step < 18) {
				int[] mapIds = Sprite.getIntArray(625082633);
				dataStream = new DataInputStream(Sprite.openStream(mapIds[stage]));
				step = 18;
			} else if (step < 22) {
				// The map stream is read in a fixed order across the next steps: optional sky
				// grid, tile sets, collision map, drawn map, actor types, spawns and start
				// entries.
				boolean hasSky = dataStream.readBoolean();
				if (hasSky) {
					skyWidth = dataStream.read();
					skyHeight = dataStream.read();
					skyMap = new byte[ skyWidth * skyHeight ];
					dataStream.readFully(skyMap);
				}
				step = 22;
			} else if (step < 25) {
				// The stored count is followed by three more fixed rows, so tileSets holds
				// fillIndex + 4 entries.
				fillIndex = dataStream.read();
				solidIndex = fillIndex + 1;
				emptyIndex = solidIndex + 1;
				aliasIndex = emptyIndex + 1;
				tileSets = new byte[ aliasIndex + 1][];

				for (int set = 0; set < fillIndex; ++set) {
					int length = dataStream.read();
					tileSets[set] = new byte[length];
					dataStream.readFully(tileSets[set]);
				}
				tileSets[fillIndex] = solidTile;
				tileSets[solidIndex] = solidTile;
				tileSets[emptyIndex] = emptyTile;
				tileSets[aliasIndex] = solidTile;
				step = 25;
			} else if (step < 30) {
				tileMapWidth = dataStream.read();
				tileMapHeight = dataStream.read();
				tileMap = new byte[ tileMapWidth * tileMapHeight ];
				dataStream.readFully(tileMap);

				for (int cell = 0; cell < tileMap.length; ++cell) {
					// A byte of -1 in the stream marks a cell that takes the fill row.
					if (tileMap[cell] == -1) {
						tileMap[cell] = (byte) fillIndex;
					}
				}
				step = 30;
			} else if (step < 40) {
				mapWidth = dataStream.read();
				mapHeight = dataStream.read();
				mapPixelHeight = mapHeight * tileHeight;
				// Bounds start as the whole map; scripts may narrow them with setBounds later.
				setBounds(0, 0, mapWidth, mapHeight);
				tileIndices = new byte[ mapWidth * mapHeight ];
				dataStream.readFully(tileIndices);
				step = 40;
			} else if (step < 50) {
				int typeCount = dataStream.read();
				actorWidgets = new Widget[typeCount];
				typeKinds = new byte[typeCount];
				typeData = new byte[typeCount][];
				actorFlags = new boolean[typeCount];
				hitRangeX = new int[typeCount];
				hitRangeY = new int[typeCount];
				actorModes = new byte[typeCount];

				for (int type = 0; type < typeCount; ++type) {
					int typeValue;
					// A type byte with the high bit set has no more data and leaves its arrays
					// empty; 127 stands for kind -1.
					if (((typeValue = dataStream.read()) & 128) == 0) {
						if (typeValue == 127) {
							typeValue = -1;
						}
						typeKinds[type] = (byte) typeValue;
						int widgetRef;
						// With the high bit set, the low 7 bits name a type whose widget is
						// shared, or whose animation set is used if that type has no widget yet.
						if (((widgetRef = dataStream.read() & 255) & 128) != 0) {
							int sharedType = widgetRef & 127;
							if (actorWidgets[sharedType] != null) {
								actorWidgets[type] = actorWidgets[sharedType];
							} else {
								actorWidgets[type] = new Widget(Widget.animationSets[sharedType]);
							}
						} else {
							actorWidgets[type] = new Widget(Widget.animationSets[widgetRef]);
						}

						actorModes[type] = dataStream.readByte();
						int frameLength = dataStream.read() - 3;
						actorFlags[type] = dataStream.read() == 1;
						byte rangeX = dataStream.readByte();
						byte rangeY = dataStream.readByte();
						// Range bytes: negative means half the view plus the sprite size, 0 means
						// the full view plus the sprite size, positive counts tiles, so 5 gives
						// 120 pixels.
						if (rangeX < 0) {
							if (actorWidgets[type] != null) {
								hitRangeX[type] = viewWidth / 2 + actorWidgets[type].getWidth();
							}
						} else if (rangeX == 0) {
							hitRangeX[type] = viewWidth + actorWidgets[type].getWidth();
						} else {
							hitRangeX[type] = (rangeX & 255) * tileWidth;
						}

						if (rangeY < 0) {
							if (actorWidgets[type] != null) {
								hitRangeY[type] = viewHeight / 2 + actorWidgets[type].getHeight();
							}
						} else if (rangeY == 0) {
							hitRangeY[type] = viewHeight + actorWidgets[type].getHeight();
						} else {
							hitRangeY[type] = (rangeY & 255) * tileHeight;
						}

						typeData[type] = new byte[frameLength];
						dataStream.readFully(typeData[type]);
					}
				}

				step = 50;
			} else if (step < 60) {
				// The spawn count is built from two bytes by Sprite.toShort rather than readShort.
				byte[] countBytes;
				(countBytes = new byte[2])[0] = dataStream.readByte();
				countBytes[1] = dataStream.readByte();
				short spawnCount = Sprite.toShort(countBytes);
				slotActors = new Actor[spawnCount];
				spawnTypes = new byte[spawnCount];
				spawnX = new short[spawnCount];
				spawnY = new short[spawnCount];
				actorStates = new int[spawnCount];

				for (int index = 0; index < spawnCount; ++index) {
					spawnTypes[index] = dataStream.readByte();
					// Spawn types of kind 9 are counted into bossCount.
					if (typeKinds[spawnTypes[index]] == 9) {
						++bossCount;
					}

					Widget widget = actorWidgets[spawnTypes[index]];
					spawnX[index] = dataStream.readShort();
					spawnY[index] = dataStream.readShort();
					// Mode 0 moves the spawn up by half the sprite height, rounding up for odd
					// heights: height 15 moves it by 7 and then 1 more, 8 in all. Mode 1 moves it
					// down by half.
					if (actorModes[spawnTypes[index]] == 0) {
						int height = widget.getHeight();
						spawnY[index] -= height >> 1;
						if (height % 2 != 0) {
							--spawnY[index];
						}
					} else if (actorModes[spawnTypes[index]] == 1) {
						spawnY[index] += widget.getHeight() >> 1;
					}
				}

				// actorModes is only needed for the adjustment above.
				actorModes = null;
				step = 60;
			} else if (step < 65) {
				markerActors = new short[40];
				short entryCount = dataStream.readShort();

				for (int entry = 0; entry < entryCount; ++entry) {
					int entryKind;
					// Kinds 0, 2, 3 and 4 set the start point and pick the player type, with later
					// entries overwriting earlier ones; kind 1 links a marker to a spawn.
					switch (entryKind = dataStream.read()) {
						case 0:
						case 2:
							startX = dataStream.readShort();
							startY = dataStream.readShort();
							startMode = entryKind;
							break;
						case 1:
							int marker = dataStream.read();
							short actorIndex = dataStream.readShort();
							markerActors[marker] = actorIndex;
							break;
						case 3:
						case 4:
							startX = dataStream.readShort();
							startY = dataStream.readShort();
							startMode = entryKind;
							break;
						default:
							break;
					}
				}

				step = 65;
			} else if (step < 68) {
				// The stream is closed here, so the stages above must run in order within one
				// load.
				dataStream.close();
				dataStream = null;
				System.gc();
				step = 68;
			} else if (step < 70) {
				// Modes 0 and 2 build the player from set 0 as kind 0, modes 3 and 4 from set 31
				// as kind 30; modes 2 and 4 also face direction 0 and start an animation.
				switch (startMode) {
					case 0:
					case 2:
						player = newActor(0, 0);
						addActor(player);
						player.setPositionAligned(startX, startY, 0);
						if (startMode == 2) {
							player.direction = 0;
							player.startAnimation(0, false);
						}
						break;
					case 3:
					case 4:
						player = newActor(31, 30);
						addActor(player);
						player.setPositionAligned(startX, startY, 0);
						if (startMode == 4) {
							player.direction = 0;
							player.startAnimation(1, false);
						}
						break;
					default:
						break;
				}

				step = 70;
			} else if (step < 90) {
				// Steps 70 to 89 each build one chunk of spawn actors. With 45 spawns the chunk is
				// 45/20+1 = 3: step 70 builds 0 to 2, step 84 builds 42 to 44, and later steps
				// find first at or past the end and build nothing.
				int chunk = spawnTypes.length / 20 + 1;
				int first = (step - 70) * chunk;
				int last = (first + chunk > spawnTypes.length) ? spawnTypes.length : (first + chunk);

				for (int index = first; index < last; ++index) {
					slotActors[index] =
						new Actor(actorWidgets[spawnTypes[index]], typeKinds[spawnTypes[index]],
							actorFlags[spawnTypes[index]], typeData[spawnTypes[index]], spawnX[index],
							spawnY[index], 2);
					slotActors[index].slot = index;
				}

				++step;
			} else if (step < 95) {
				// Starts the stage's first script slot once all spawn actors exist, since tasks
				// may refer to them.
				loadScript(stage, firstSlots[stage]);
				step = 95;
			} else if (step < 99) {
				// attackBox and cursor are created hidden; cursor is only added to the live lists
				// by setMode, applyAction and the target mode.
				attackBox = newActor(1, 4);
				attackBox.sprite.setVisible(false);
				shotTemplate = new Widget(29);
				cursor = spawnWidgetActor(shotTemplate, 25, 0, 0);
				cursor.sprite.setVisible(false);
				step = 99;
			} else if (step < 100) {
				// Last step: resets camera and input state, snaps the camera to the player, stores
				// the first checkpoint and starts a fade from full black.
				inputAllowed = true;
				mapLocked = false;
				transitionKind = -1;
				shakeX = 0;
				shakeY = 0;
				scrollOffset = 0;
				targetX = -1;
				targetY = -1;
				cameraTarget = player;
				updateCamera(0, true);
				score = 0;
				mode = MODE_IDLE;
				// Fourteen fixed fields plus one per spawn entry, matching the layout in
				// saveState.
				savedState = new int[14 + actorStates.length];
				saveState();
				state = 0;
				fadeMode = 1;
				fadeLevel = 800;
				step = 100;
				elapsedTime = 0L;
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return step;
	}

	/**
	 * Unloads the sprite groups of every widget the level made and drops all references. player,
	 * lockWidget, cursor, attackBox and every spark widget must exist, so this is only valid after
	 * loadStep has reached step 99.
	 */
	public final void release() {
		int index = actorWidgets.length;
		while (--index >= 0) {
			int animId;
			if (actorWidgets[index] != null && (animId = actorWidgets[index].sprite.animId) != -1) {
				Sprite.unloadSpriteGroup(animId, 0);
			}
		}
		Sprite.unloadSpriteGroup(player.sprite.sprite.animId, 0);
		if (pickupWidget != null) {
			Sprite.unloadSpriteGroup(pickupWidget.sprite.animId, 0);
		}
		Sprite.unloadSpriteGroup(lockWidget.sprite.animId, 0);
		if (bulletTemplate != null) {
			Sprite.unloadSpriteGroup(bulletTemplate.sprite.animId, bulletTemplate.sprite.animation);
		}
		if (lockWheel != null) {
			Sprite.unloadSpriteGroup(lockWheel.sprite.animId, 0);
		}
		if (lockFrame != null) {
			Sprite.unloadSpriteGroup(lockFrame.sprite.animId, 0);
		}
		if (weaponSlot != null) {
			Sprite.unloadSpriteGroup(weaponSlot.sprite.animId, 0);
		}
		if (noteWidget != null) {
			Sprite.unloadSpriteGroup(noteWidget.sprite.animId, 0);
		}
		if (hitWidget != null) {
			Sprite.unloadSpriteGroup(hitWidget.sprite.animId, 0);
		}
		if (missWidget != null) {
			Sprite.unloadSpriteGroup(missWidget.sprite.animId, 0);
		}
		Sprite.unloadSpriteGroup(cursor.sprite.sprite.animId, 0);
		Sprite.unloadSpriteGroup(attackBox.sprite.sprite.animId, 0);
		if (rangeWidget != null) {
			Sprite.unloadSpriteGroup(rangeWidget.sprite.animId, 0);
		}
		if (markerActor != null) {
			Sprite.unloadSpriteGroup(markerActor.sprite.sprite.animId, 0);
		}
		for (int i = 0; i < sparkWidgets.length; ++i) {
			Sprite.unloadSpriteGroup(sparkWidgets[i].sprite.animId, 0);
		}
		actors = null;
		visibleActors = null;
		bullets = null;
		addQueue = null;
		removeQueue = null;
		pendingQueue = null;
		slotActors = null;
		for (int i = 0; i < 3; ++i) {
			sparkWidgets[i] = null;
		}
		savedState = null;
		weaponSlot = null;
		weaponSlotHighlight = null;
		noteWidget = null;
		hitWidget = null;
		scoreIcon = null;
		statusIcon = null;
		ammoIcon = null;
		topBanner = null;
		clockIcon = null;
		footerIcon = null;
		decorIcon = null;
		pickupWidget = null;
		lockWidget = null;
		bulletTemplate = null;
		leftIcon = null;
		rightIcon = null;
		rangeWidget = null;
		reticleIcon = null;
		lockFrame = null;
		lockWheel = null;
		lanePositions = null;
		backdrop = null;
		skyFrames = null;
		tiles = null;
		player = null;
		attackBox = null;
		cursor = null;
		markerActor = null;
		shotActor = null;
		tileSets = null;
		tileIndices = null;
		skyMap = null;
		tileMap = null;
		actorWidgets = null;
		typeKinds = null;
		typeData = null;
		actorFlags = null;
		hitRangeX = null;
		hitRangeY = null;
		spawnTypes = null;
		spawnX = null;
		spawnY = null;
		actorStates = null;
		tasks = null;
		taskRemovals = null;
		taskData = null;
		slotChildren = null;
		slotIds = null;
		slotLoops = null;
		cameraTarget = null;
	}

	/**
	 * Turns tile bounds into camera limits. For a 240-pixel view over tiles 0 to 30, cameraMinX is
	 * 0 and cameraRangeX 720. A region narrower than the view, tiles 0 to 8 (192 pixels), gives
	 * cameraMinX -49 and a range of 241, so the range never drops below the view plus one pixel.
	 */
	public final void setBounds(int leftTile, int topTile, int rightTile, int bottomTile) {
		cameraMinX = Math.min(leftTile * tileWidth, rightTile * tileWidth - viewWidth - 1);
		cameraMinY = Math.min(topTile * tileHeight, bottomTile * tileHeight - viewHeight - 1);

		cameraRangeX = Math.max((rightTile - leftTile) * tileWidth, viewWidth + 1);
		cameraRangeY = Math.max((bottomTile - topTile) * tileHeight, viewHeight + 1);

		// tileLeft to tileRight and tileTop to tileBottom are the cells tileAt reads from tileMap;
		// outside them it returns a fixed row.
		tileLeft = (cameraMinX + 1) / tileWidth;
		tileTop = (cameraMinY + 1) / tileHeight;
		tileRight = (cameraMinX + cameraRangeX) / tileWidth;
		tileBottom = (cameraMinY + cameraRangeY) / tileHeight;
	}

	/**
	 * Script format: slot count, then per slot an id, a loop flag, child ids, and length-prefixed
	 * step blocks. A firstSlot of -1 loads the script without starting a task.
	 */
	private void loadScript(int stage, int firstSlot) throws IOException {
		int[] scriptIds = Sprite.getIntArray(625082625);

		DataInputStream stream;
		int slotCount = (stream =
			new DataInputStream(Sprite.openStream(scriptIds[stage]))).read();

		taskData = new byte[slotCount][][];
		slotChildren = new int[slotCount][];
		slotIds = new int[slotCount];
		slotLoops = new boolean[slotCount];

		for (int t = 0; t < slotCount; ++t) {
			slotIds[t] = stream.readShort();
			slotLoops[t] = stream.readBoolean();
			int childCount = stream.read();
			slotChildren[t] = new int[childCount];

			for (int child = 0; child < childCount; ++child) {
				slotChildren[t][child] = stream.readShort();
			}

			int stepCount = stream.read();
			taskData[t] = new byte[stepCount][];

			for (int step = 0; step < stepCount; ++step) {
				int length = stream.read();
				taskData[t][step] = new byte[length];
				stream.readFully(taskData[t][step]);
			}
		}
		stream.close();
		if (firstSlot != -1) {
			startTask(firstSlot);
		}
	}

	/**
	 * Removes the task, then starts its next step with the same step list and slot. After the last
	 * step, a looping slot starts itself again by id, otherwise each child slot is started. A task
	 * with no step list is only removed.
	 */
	private void advanceTask(Task task) {
		tasks.removeElement(task);
		if (task.steps != null) {
			if (task.stepIndex < task.steps.length - 1) {
				int nextStep = task.stepIndex + 1;
				Task next;
				(next = new Task(task.steps[nextStep], nextStep))
					.steps = task.steps;
				next.slotIndex = task.slotIndex;
				updateTask(next);
			} else if (task.slotIndex != -1) {

				if (slotLoops[task.slotIndex]) {
					startTask(slotIds[task.slotIndex]);
				} else {
					for (int child = 0; child < slotChildren[task.slotIndex].length; ++child) {
						startTask(slotChildren[task.slotIndex][child]);
					}
				}
			}
		}
	}

	/**
	 * A new task already in state 1 is advanced at once, so steps that finish instantly run
	 * through in one call. State 2 starts the next step but keeps this task in the list, detached
	 * from its chain, so it carries on alone.
	 */
	private void updateTask(Task task) {
		if (task.state == 1) {
			advanceTask(task);
		} else if (task.state == 2) {
			advanceTask(task);
			tasks.addElement(task);
			task.steps = null;
			task.slotIndex = -1;
		} else {
			tasks.addElement(task);
		}
	}

	/**
	 * Looks up the slot id; an unknown id starts nothing.
	 */
	private void startTask(int slot) {
		int index;
		if ((index = findIndex(slot)) != -1) {
			Task task;
			(task = new Task(taskData[index][0], 0)).steps = taskData[index];
			task.slotIndex = (byte) index;
			updateTask(task);
		}
	}

	/**
	 * Linear search from the front, so if two slots share an id the first wins.
	 */
	public final int findIndex(int slot) {
		for (int i = 0; i < slotIds.length; ++i) {
			if (slotIds[i] == slot) {
				return i;
			}
		}
		return -1;
	}

	private static Actor newActor(int animationSet, int kind) {
		return new Actor(new Widget(animationSet), kind, false, null, 0, 0, 0);
	}

	private static Actor spawnWidgetActor(Widget w, int kind, int x, int y) {
		return new Actor(w, kind, false, null, x, y, 0);
	}

	public final void setState(int newState) {
		state = newState;
	}

	/**
	 * Returns 0 while the level runs, 41 in state 2, 42 when moving on to the next stage and 47
	 * after the last stage.
	 */
	public final int update(int dt) {
		// Cheat keys are read only when Sprite.cheatEnabled is set and some key was pressed this
		// frame; sequence A raises maxStage to 7, sequence B enables the two toggles below.
		if (Sprite.cheatEnabled) {
			if (Sprite.keyPressCount != 0) {
				if (Sprite.isKeyPressed(cheatCodeA[cheatProgressA])) {
					if (++cheatProgressA == cheatCodeA.length) {
						Sprite.maxStage = 7;
						cheatProgressA = 0;
					}
				} else {
					cheatProgressA = 0;
				}
				if (Sprite.isKeyPressed(cheatCodeB[cheatProgressB])) {
					if (++cheatProgressB == cheatCodeB.length) {
						cheatActive = true;
						cheatProgressB = 0;
					}
				} else {
					cheatProgressB = 0;
				}
			}
			if (cheatActive) {
				if (Sprite.isKeyPressed(512)) {
					invincible = !invincible;
				} else if (Sprite.isKeyPressed(1024)) {
					unlimitedAmmo = !unlimitedAmmo;
				}
			}
		}
		int result = 0;
		switch (state) {
			case 0: {
				elapsedTime += (long) dt;
				// The focus is the centre of the view, used below to decide which spawns come
				// alive.
				focusX = cameraX + viewWidth / 2;
				focusY = cameraY + viewHeight / 2;
				int visibleCount = visibleActors.size();

				// Visible actors update first; the second loop then updates every live actor not
				// in that list, so each runs once per frame.
				for (int i = 0; i < visibleCount; ++i) {
					((Actor) visibleActors.elementAt(i)).update(dt);
				}

				int actorTotal = actors.size();

				for (int i = 0; i < actorTotal; ++i) {
					Actor actor = (Actor) actors.elementAt(i);
					if (!visibleActors.contains(actor)) {
						actor.update(dt);
					}
				}

				if (!sceneBusy) {
					Sprite.setSoftkeys(256);
				}

				sceneBusy = false;

				// Tasks are walked from the back, so a task removed by advanceTask shifts only
				// entries already visited and tasks appended this frame wait until the next.
				for (int i = tasks.size() - 1; i >= 0; --i) {
					Task task = (Task) tasks.elementAt(i);
					switch (task.kind) {
						case 0:
							// Kind 0 with params[0] 0 ends once the camera target's bounds overlap
							// the rectangle at params[1], params[2] with size params[3] by
							// params[4].
							if (task.params[0] == 0) {
								Widget bounds = Task.engine.cameraTarget.sprite;
								int left = bounds.x + bounds.getLeft();
								int right = left + bounds.getBoundsWidth();
								int top = bounds.y + bounds.getTop();
								int bottom = top + bounds.getBoundsHeight();
								if (left < task.params[1] + task.params[3] && right >= task.params[1]
									&& top < task.params[2] + task.params[4] && bottom >= task.params[2]) {
									task.state = 1;
								}
								break;
							}
							if (task.params[0] == 1) {
								// A bullet within params[2] pixels of the player on both axes
								// becomes the camera target and ends the task.
								if (task.params[2] > 0) {
									int playerX = Task.engine.player.sprite.x;
									int playerY = Task.engine.player.sprite.y;
									int bulletCount = Task.engine.bullets.size();

									for (int j = 0; j < bulletCount; ++j) {
										Actor bullet = (Actor) Task.engine.bullets.elementAt(j);
										if (Math.abs(playerX - bullet.sprite.x) < task.params[2]
											&& Math.abs(playerY - bullet.sprite.y) < task.params[2]) {
											Task.engine.cameraTarget = bullet;
											task.state = 1;
											break;
										}
									}
								}
								// With flags[0], the task waits on the marker in params[1]: a live
								// actor for it must stop (speed 0), or, if none is live, its spawn
								// state must read 2.
								if (task.flags[0]) {
									Actor marked;
									if ((marked = Task.engine.findBulletBySlot(task.params[1])) != null) {
										if (marked.speed == 0) {
											task.state = 1;
										}
										break;
									}
									short slot = Task.engine.markerActors[task.params[1]];
									if (Task.engine.actorStates[slot] == 2) {
										task.state = 1;
									}
								}
							}
							break;
						case 1:
							if (Task.engine.cameraSettled) {
								Task.engine.maxSpeed = -1;
								task.state = 1;
							}
							break;
						case 2:
							if (Sprite.countdown == 0) {
								Sprite.waiting = false;
								Sprite.clearInput();
								task.state = 1;
							}
							break;
						case 3:
							// Ends when player.params[12] and [13] are both -1, then sets bit 0 of
							// the player's collisionMask and clears input.
							if (Task.engine.player.params[12] == -1 && Task.engine.player.params[13] == -1) {
								Task.engine.player.collisionMask |= 1;
								Sprite.clearInput();
								Sprite.clearInput();
								task.state = 1;
							}
							break;
						case 5:
							// With flags[0], the countdown in params[0] does not start until the
							// player is grounded.
							if (task.flags[0]) {
								if (Task.engine.player.grounded) {
									task.flags[0] = false;
								}
								break;
							}
							task.params[0] -= dt;
							if (task.params[0] <= 0) {
								task.state = 1;
							}
							break;
						case 6:
							task.params[0] -= dt;
							if (task.params[0] <= 0) {
								Task.engine.shakeX = 0;
								Task.engine.shakeY = 0;
								task.state = 1;
							}
							break;
						case 7:
							task.state = 1;
							break;
						case 11:
							// Kinds 11 and 12 last 1200 ms of transitionTime; 11 also turns the
							// transition overlay off.
							if ((transitionTime += dt) >= 1200) {
								transitionKind = -1;
								task.state = 1;
							}
							break;
						case 12:
							if ((transitionTime += dt) >= 1200) {
								task.state = 1;
							}
							break;
						case 17:
							task.state = 1;
							break;
						case 22:
							if (Task.engine.mode == MODE_IDLE) {
								task.state = 1;
							}
							break;
						case TASK_MARKER:
							// Ends once lockWidget has no animation or its animation is done; in
							// the second case the region under the widget is repainted.
							if (lockWidget.sprite.animId == -1) {
								task.locked = true;
							} else if (Sprite.isAnimDone(lockWidget.sprite.spriteData)) {
								task.locked = true;
							}

							if (task.locked) {
								if (lockWidget.sprite.animId == -1) {
									Sprite.clearInput();
								} else {
									Sprite.clearInput();
									int barX = lockWidget.getLeft();
									int barBottom = lockWidget.getTop() + lockWidget.getBoundsHeight();
									int barWidth = lockWidget.getBoundsWidth();
									int barHeight = lockWidget.getBoundsHeight();
									Sprite.repaintRegion(barX,
										Sprite.screenHeight - (Sprite.screenHeight >> 4) + barBottom,
										barWidth, barHeight);
								}
								task.state = 1;
							}
							break;
						default:
							break;
					}
					// Tasks of kind 2 or 23 mark the scene busy, which hides the softkey icon in
					// paint.
					if (task.kind == 2 || task.kind == 23) {
						sceneBusy = true;
						Sprite.setSoftkeys(512);
					}
					if (task.state == 1) {
						advanceTask(task);
					}
				}
				for (int i = 0; i < taskRemovals.size(); ++i) {
					tasks.removeElement(taskRemovals.elementAt(i));
				}
				taskRemovals.removeAllElements();
				// sceneBusy is worked out again after removals so that it also covers tasks
				// started this frame.
				for (int i = tasks.size() - 1; i >= 0; --i) {
					Task task;
					if ((task = (Task) tasks.elementAt(i)).kind == 2 || task.kind == 23) {
						sceneBusy = true;
					}
				}
				if (mode != 4 && this.mode != 5) {
					if (this.mode == 0) {
						if (Sprite.isKeyPressed(64)) {
							// Adding 2 modulo 3 steps back one: 0 goes to 2, 2 goes to 1.
							selectedWeapon = (selectedWeapon + 2) % 3;
						} else if (Sprite.isKeyPressed(32)) {
							selectedWeapon = (selectedWeapon + 1) % 3;
						} else if (Sprite.isKeyPressed(16)) {
							cameraTarget.params[0] = selectedWeapon;
							cameraTarget.startAnimation(7 + selectedWeapon, true);
							cameraTarget.velX = 40960;
							setMode(MODE_IDLE);
						}
						weaponSlotHighlight.update(dt, false);
					} else if (this.mode == MODE_THROW) {
						if (Sprite.isKeyPressed(16)) {
							// Phase 0 sweeps cursorX 5 pixels a frame between centre - 30 and
							// centre + 30; the first press moves to phase 1, which sweeps cursorY
							// between 30 and 90. The second press scores 0 if both are within 10
							// pixels of (centre, 60), else 1, and phase 2 stops both.
							if (cursorPhase == 0) {
								cursorStep = 5;
								cursorPhase++;
							} else if (cursorPhase == 1) {
								if (Math.abs(cursorX - Sprite.screenWidth / 2) < 10 && Math.abs(cursorY - 60) < 10) {
									player.playAnimation(22, false);
									cursor.playAnimation(1, false);
									cursor.params[0] = 0;
								} else {
									player.playAnimation(22, false);
									cursor.playAnimation(1, false);
									cursor.params[0] = 1;
								}
								cursorPhase++;
							}
						}
						if (cursorPhase == 0) {
							cursorX += cursorStep;
							if (cursorX >= Sprite.screenWidth / 2 + 30) {
								cursorStep = -5;
							} else if (cursorX <= Sprite.screenWidth / 2 - 30) {
								cursorStep = 5;
							}
						} else if (cursorPhase == 1) {
							cursorY += cursorStep;
							if (cursorY >= 90) {
								cursorStep = -5;
							} else if (cursorY <= 30) {
								cursorStep = 5;
							}
						}
					} else if (this.mode == MODE_TARGET) {
						// The marker sits at the view's horizontal centre and a quarter of the way
						// down, shifted left 10 bits into position units.
						markerActor.setPosition(cameraX + (viewWidth >> 1) << 10, cameraY + (viewHeight >> 2) << 10);
						// While the cooldown in player.params[19] is zero and the marker idles, it
						// cycles through animations 6, 7 and 8.
						if (player.params[19] <= 0 && markerActor.isStanding()) {
							shotIndex = (shotIndex + 1) % 3;
							markerActor.playAnimation(6 + shotIndex, false);
						}
						int count = actors.size();
						Actor goal = null;
						int index = 0;
						// Only the first live actor of kind 27 is checked; the marker shows only
						// while the player overlaps it.
						while (index < count) {
							if ((goal = (Actor) actors.elementAt(index)).kind != 27) {
								index++;
								continue;
							}
							if (player.sprite.collidesWith(goal.sprite)) {
								markerActor.sprite.setVisible(true);
							} else {
								markerActor.sprite.setVisible(false);
							}
							break;
						}

						// Firing needs the player grounded, the marker shown, the fire key, a
						// cooldown of 0 and the cursor absent from the live list and both queues,
						// so one cursor shot runs at a time.
						if (player.grounded && markerActor.sprite.isVisible() && Sprite.isKeyPressed(16)
							&& !cursor.sprite.isVisible() && player.params[19] == 0 && !actors.contains(cursor)
							&& !addQueue.contains(cursor) && !removeQueue.contains(cursor)) {
							// Marker animations 6, 7 and 8 pick actions 0, 2 and 4.
							if (markerActor.hasState(6)) {
								applyAction(player, 0);
							} else if (markerActor.hasState(7)) {
								applyAction(player, 2);
							} else if (markerActor.hasState(8)) {
								applyAction(player, 4);
							}

							player.params[19] = 100;
							markerActor.playAnimation(9, false);
							Actor.resetHeroMode();
							Sprite.actionTimer = 0;
							player.params[8] = 2;
							player.playAnimation(22, false);
							if (player.sprite.collidesWith(goal.sprite)) {
								cursor.params[0] = 0;
							} else {
								cursor.params[0] = 1;
							}
						}
						// The cooldown of 100 falls by one a frame and stops at 0.
						player.params[19]--;
						if (player.params[19] < 0) {
							player.params[19] = 0;
						}
					} else if (this.mode == MODE_RHYTHM) {
						// The mode stops when player.params[6], the value drawn as icons and kept
						// as savedLives, is used up.
						if (player.params[6] <= 0) {
							player.params[8] = 0;
						} else {
							if (player.isStanding()) {
								if (player.kind == 0) {
									player.playAnimation(34 + Sprite.randomRange(0, 6), false);
								} else {
									player.playAnimation(17 + Sprite.randomRange(0, 6), false);
								}
							}
							// Once the scroll passes the second-to-last note, it only runs on
							// until the last offset and then leaves the mode.
							if (scrollPos > laneOffsets[spawnTotal - 2]) {
								scrollPos++;
								if (scrollPos > laneOffsets[spawnTotal - 1]) {
									player.params[8] = 0;
									spawnTotal = 0;
									setMode(MODE_IDLE);
								}
							} else {
								fireReady = false;
								// A note can be judged while scrollPos is within 20 of its offset:
								// for offset 36 that is 17 to 55. A wrong key there misses; the
								// right key, or a rest, hits only within 5, 32 to 40; any other
								// key on a real note misses. Each miss costs one of
								// player.params[6].
								if (Math.abs(laneOffsets[slotHead] - scrollPos) < 20) {
									if (((slotHead + 1) % 8 != 0) && !Sprite.isKeyPressed(levelToneTable[slotTable[0]])) {
										if (Sprite.keyPressCount != 0) {
											missWidget.setAnimation(12, 0, false, true);
											int k;
											for (k = 0; k < slotTable.length - 1; ++k) {
												slotTable[k] = slotTable[k + 1];
											}
											slotTable[k] = -1;
											slotHead++;
											slotFill--;
											Sprite.playSound(184549717, false);
											if (player.kind == 0) {
												player.startAnimation(40, false);
											} else {
												player.startAnimation(16, false);
											}
											player.params[6]--;
										}
									} else if (Math.abs(laneOffsets[slotHead] - scrollPos) < 5) {
										if ((slotHead + 1) % 8 != 0) {
											missWidget.setAnimation(13, 0, false, true);
											fireReady = true;
										}
										Sprite.playSound(noteSoundIds[slotHead], false);
										int k;
										for (k = 0; k < slotTable.length - 1; ++k) {
											slotTable[k] = slotTable[k + 1];
										}
										slotTable[k] = -1;
										slotHead++;
										slotFill--;
									} else if (Sprite.keyPressCount != 0 && ((slotHead + 1) % 8 != 0)) {
										missWidget.setAnimation(12, 0, false, true);
										int k;
										for (k = 0; k < slotTable.length - 1; ++k) {
											slotTable[k] = slotTable[k + 1];
										}
										slotTable[k] = -1;
										slotHead++;
										slotFill--;
										Sprite.playSound(184549717, false);
										if (player.kind == 0) {
											player.startAnimation(40, false);
										} else {
											player.startAnimation(16, false);
										}
										player.params[6]--;
									}
								} else if (laneOffsets[slotHead] < scrollPos) {
									int k;
									for (k = 0; k < slotTable.length - 1; ++k) {
										slotTable[k] = slotTable[k + 1];
									}
									slotTable[k] = -1;
									slotHead++;
									slotFill--;
									if (player.kind == 0) {
										player.startAnimation(40, false);
									} else {
										player.startAnimation(16, false);
									}
									player.params[6]--;
								}
								// Notes join the window once their offset is less than 108 ahead,
								// so the note at 36 joins when scrollPos is 0; rests join as -1.
								while (spawnIndex < spawnTotal && laneOffsets[spawnIndex] < scrollPos + 108) {
									if ((spawnIndex + 1) % 8 == 0) {
										slotTable[slotFill++] = -1;
									} else {
										slotTable[slotFill++] = Sprite.randomRange(0, 10);
									}
									spawnIndex++;
								}
								if (fireReady) {
									hitWidget.setAnimation(11, 0, false, true);
									hitWidget.setVisible(true);
								}
								hitWidget.update(dt, false);
								missWidget.update(dt, false);
								if (Sprite.isAnimDone(hitWidget.sprite.spriteData)) {
									hitWidget.setVisible(false);
								}
								// last ends below 0 only when the window holds no notes, and only
								// then is the miss widget hidden.
								int last = slotTable.length;
								while (--last >= 0 && slotTable[last] == -1) {
								}
								if (last < 0 && Sprite.isAnimDone(missWidget.sprite.spriteData)) {
									missWidget.setVisible(false);
								} else {
									missWidget.setVisible(true);
									if (Sprite.isAnimDone(missWidget.sprite.spriteData)) {
										missWidget.setAnimation(10, 0, false, true);
									}
								}
								scrollPos++;
							}
						}
					} else if (this.mode == MODE_LOCK) {
						// The lock lasts 300 frames; paint shows the remaining frames divided by
						// 20.
						timerTicks++;
						if (timerTicks >= 300) {
							setMode(MODE_IDLE);
							timeUp = true;
						} else {
							int lockLeft = pivotX + lockFrame.getLeft();
							int lockWidth = lockFrame.getBoundsWidth();
							int wrappedLane = -1;

							// Lanes drift right by laneStep a frame; one that passes the frame's
							// right edge is put laneSpacing to the left of the lane before it, so
							// the six lanes cycle as a belt.
							for (int lane = 0; lane < 6; ++lane) {
								lanePositions[lane * 3 + 1] += laneStep;
								if (lanePositions[lane * 3 + 1] >= lockLeft + lockWidth) {
									wrappedLane = lane;
								}
							}
							if (wrappedLane != -1) {
								int previous = wrappedLane - 1 < 0 ? 5 : wrappedLane - 1;
								lanePositions[wrappedLane * 3 + 1] = lanePositions[previous * 3 + 1] - laneSpacing;
							}

							sliderY += sliderVel;
							int nearest = 100;
							int halfWheel = lockWheel.getWidth() >> 1;

							// When the slider reaches the frame top it turns back and picks the
							// untaken lane whose centre is nearest pivotX; a lane within the
							// wheel's bounds width is taken, otherwise nothing is.
							if (sliderY >= pivotY + lockFrame.getTop()) {
								if (selectedLane == -1) {
									sliderVel = -3;
									for (int lane = 0; lane < 6; ++lane) {
										if (lanePositions[lane * 3] != -1
											&& nearest > Math.abs(lanePositions[lane * 3 + 1] + halfWheel - pivotX)) {
											nearest = Math.abs(lanePositions[lane * 3 + 1] + halfWheel - pivotX);
											selectedLane = lane;
										}
									}
									if (nearest <= lockWheel.getBoundsWidth()) {
										lanePositions[selectedLane * 3] = -1;
									} else {
										selectedLane = -1;
									}
								}
							} else if (sliderY <= sliderMaxY && sliderVel < 0) {
								sliderHit = true;
								sliderY = sliderMaxY;
								sliderVel = 0;
							}

							// A press starts the slider down only while it rests and no lane has
							// been taken, so one lane can be taken per mode.
							if ((Sprite.isKeyPressed(32768) || Sprite.isKeyPressed(16777216))
								&& selectedLane == -1 && sliderVel == 0) {
								sliderVel = 3;
							}
						}
					}
				} else if (Math.abs(aimSpeed) >= 36864) {
					if (this.mode == 5) {
						player.params[15] = 20;
						player.collisionMask = 0;
						setMode(MODE_IDLE);
					} else if (player.kind == 30) {
						if (player.hasState(15)) {
							player.velX = 0;
							player.playAnimation(16, false);
						} else if (player.hasState(16) && player.isStanding()) {
							player.velX = 0;
							setMode(MODE_IDLE);
						}
					} else if (player.kind == 0) {
						if (player.hasState(18)) {
							player.velX = 0;
							player.playAnimation(41, false);
						} else if (player.hasState(41) && player.isStanding()) {
							player.velX = 0;
							setMode(MODE_IDLE);
						}
					}
				} else {
					// pendulum swing of the aim bar
					if (Sprite.isKeyDown(64)) {
						// Keys push the angle 4 degrees in 10-bit fixed point; otherwise it drifts
						// a quarter degree against the swing, and from rest a random one-degree
						// push starts it.
						aimAngle += 4096;
					} else if (Sprite.isKeyDown(32)) {
						aimAngle -= 4096;
					} else if (aimSpeed < 0) {
						aimAngle += 256;
					} else if (aimSpeed > 0) {
						aimAngle -= 256;
					} else if (aimAngle == 0) {
						aimAngle = Sprite.randomRange(0, 1) == 0 ? -1024 : 1024;
					}

					// The force is -10 per whole degree of angle; it is added to aimAccel and that
					// to aimSpeed, so the swing grows over frames.
					aimForce = -10 * (aimAngle >> 10);
					aimAccel += aimForce;
					aimSpeed += aimAccel;
				}
				for (int i = 0; i < spawnTypes.length; ++i) {
					if (actorStates[i] == 0) {
						byte type = spawnTypes[i];
						// posX and posY are in 10-bit fixed point, so they are shifted to pixels
						// before comparing with the type's range.
						if (Math.abs(focusX - (slotActors[i].posX >> 10)) <= hitRangeX[type]
							&& Math.abs(focusY - (slotActors[i].posY >> 10)) <= hitRangeY[type]) {
							addActor(slotActors[i]);
							actorStates[i] = 1;
						}
					} else if (actorStates[i] == 1 && slotActors[i].collidesWithTarget()) {
						slotActors[i].release(false);
					}
				}
				for (int i = 0; i < removeQueue.size(); ++i) {
					Actor removed;
					// Removals run before additions, so an actor removed and re-added in the same
					// frame stays live.
					if ((removed = (Actor) removeQueue.elementAt(i)).mode == -10) {
						actorCount = actorCount - 1 < 0 ? 0 : actorCount - 1;
					}
					actors.removeElement(removed);
					visibleActors.removeElement(removed);
					if (removed instanceof Actor) {
						bullets.removeElement(removed);
					}
				}

				removeQueue.removeAllElements();

				for (int i = 0; i < addQueue.size(); ++i) {
					Actor added;
					if ((added = (Actor) addQueue.elementAt(i)).mode == -10) {
						// The count of mode -10 actors is capped at one more than the list size.
						actorCount = actorCount + 1 > actors.size() + 1 ? actors.size() + 1 : actorCount + 1;
					}
					// keep the actor list sorted by layer
					int count = actors.size();
					int position;
					// Inserting before the first actor of higher mode keeps actors sorted and puts
					// a new actor after others of equal mode.
					for (position = 0; position < count; ++position) {
						Actor other = (Actor) actors.elementAt(position);
						if (added.mode < other.mode) {
							actors.insertElementAt(added, position);
							break;
						}
					}
					if (position == count) {
						actors.addElement(added);
					}
					if (added != player) {
						bullets.addElement(added);
					}
				}

				addQueue.removeAllElements();

				for (int i = 0; i < pendingQueue.size(); ++i) {
					visibleActors.addElement(pendingQueue.elementAt(i));
				}

				pendingQueue.removeAllElements();
				updateCamera(dt, false);

				// Sparks run only while player.params[20] is above 0 and sparksEnabled is set.
				if (player.params[20] > 0 && sparksEnabled) {
					for (int i = 0; i < 3; ++i) {
						// When a waiting group's frame timer runs out, a random origin is chosen
						// and the first waiting group by index is launched, which need not be the
						// group whose timer ran out.
						if (sparkActive[i] && --sparkTimers[i] <= 0) {
							int originX = Sprite.randomRange(spawnMinX, spawnMaxX);
							int originY = Sprite.randomRange(spawnBottomY, spawnTopY);

							for (int k = 0; k < 3; ++k) {
								if (sparkActive[k]) {
									sparkActive[k] = false;
									sparkWidgets[k].setAnimation(k, 0, false, true);

									int first = k * 15;
									for (int p = first; p < first + 15; ++p) {
										// Each particle starts within 3 pixels of the origin
										// horizontally and within -50 to +10 pixels vertically,
										// moving up at 400 pixels a second with up to 40 sideways.
										sparkX[p] = originX + Sprite.randomRange(-3, 3) << 10;
										sparkY[p] = (originY << 10) + Sprite.randomRange(-51200, 10240);
										sparkVX[p] = Sprite.randomRange(-40960, 40960);
										sparkVY[p] = -409600;
									}
									break;
								}
							}
						}
					}

					for (int i = 0; i < 3; ++i) {
						if (!sparkActive[i]) {
							// A group whose animation is done waits again with a new timer of 0 to
							// 20 frames.
							if (Sprite.isAnimDone(sparkWidgets[i].sprite.spriteData)) {
								sparkActive[i] = true;
								sparkTimers[i] = Sprite.randomRange(0, 20);
							} else {
								sparkWidgets[i].update(dt, false);

								int first = i * 15;
								for (int p = first; p < first + 15; ++p) {
									sparkPrevX[p] = sparkX[p];
									sparkPrevY[p] = sparkY[p];
									// Speeds are per second, so each step scales by dt / 1000;
									// gravity adds 500 pixels a second every second.
									sparkX[p] += sparkVX[p] * dt / 1000;
									sparkY[p] += sparkVY[p] * dt / 1000;
									sparkVY[p] += dt * 512000 / 1000;
								}
							}
						}
					}
				}
				// Fade 0 rises to 800 and turns to 1; fade 1 falls to 0 and turns to -1.
				if (fadeMode != -1) {
					if (fadeMode == 0) {
						if ((fadeLevel += dt) > 800) {
							fadeLevel = 800;
							fadeMode = 1;
						}
					} else if ((fadeLevel -= dt) <= 0) {
						fadeLevel = 0;
						fadeMode = -1;
					}
				}
				break;
			}
			case 2:
				result = 41;
				break;
			case 3:
				// The value of player.params[6] is read before release() drops the player.
				savedLives = player.params[6];
				release();
				// Each stage but the last keeps the result, moves Sprite.stageIndex on, raises
				// maxStage if needed and returns 42; the last stage returns 47 and leaves state at
				// 3.
				if (stage + 1 < levelTiers.length) {
					Sprite.keepResult(elapsedTime, score, savedLives);
					Sprite.stageIndex = (stage + 1) % levelTiers.length;
					Sprite.maxStage = Sprite.maxStage < Sprite.stageIndex ? Sprite.stageIndex : Sprite.maxStage;
					Sprite.lastStage = false;
					result = 42;
					state = 4;
					break;
				}
				Sprite.maxStage = levelTiers.length - 1;
				Sprite.lastStage = true;
				result = 47;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Sets the mode and prepares it; -1 needs no set-up, and 4 and 5 reset the pendulum to rest.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		if (mode != 4 && mode != 5) {
			if (mode == 0) {
				selectedWeapon = 0;
				weaponSlotHighlight.setAnimation(3, 0, true, true);
			} else if (mode == MODE_THROW) {
				// The throw cursor starts at the left end of its sweep, phase 0, moving right; the
				// player is frozen and the cursor is shown and added.
				cursorX = Sprite.screenWidth / 2 - 30;
				cursorY = 30;
				cursorPhase = 0;
				cursorStep = 5;
				player.velX = 0;
				player.accelX = 0;
				player.playAnimation(23, true);
				player.params[8] = 2;
				cursor.setPosition(player.posX, player.posY);
				cursor.direction = player.direction;
				cursor.playAnimation(0, false);
				cursor.sprite.setVisible(true);
				addActor(cursor);
				// The camera leads two tiles, 48 pixels, ahead of where the player faces.
				if (player.direction == 0) {
					scrollOffset = -(tileWidth << 1);
				} else {
					scrollOffset = tileWidth << 1;
				}
			} else if (mode == MODE_TARGET) {
				shotIndex = 0;
				// Only the first live actor of kind 26 gets params[0] cleared.
				for (int i = 0; i < actors.size(); i++) {
					Actor actor;
					if ((actor = (Actor) actors.elementAt(i)).kind == 26) {
						actor.params[0] = 0;
						break;
					}
				}
				markerActor.setPosition(cameraX + (viewWidth >> 1) << 10, cameraY + (viewHeight >> 2) << 10);
				markerActor.playAnimation(6, false);
				addActor(markerActor);
			} else if (mode == MODE_RHYTHM) {
				slotHead = 0;
				slotFill = 0;
				spawnIndex = 0;
				scrollPos = 0;
				fireReady = false;
				player.params[8] = 2;
				// A kind 0 player plays all 25 note offsets; any other kind plays 8 fewer, ending
				// at offset 828.
				if (player.kind == 0) {
					player.playAnimation(34, false);
					spawnTotal = laneOffsets.length;
				} else {
					player.playAnimation(17, false);
					spawnTotal = laneOffsets.length - 8;
				}

				for (int i = 0; i < slotTable.length; i++) {
					slotTable[i] = -1;
				}

				missWidget.setAnimation(10, 0, false, true);
				hitWidget.setVisible(false);
			} else if (mode == MODE_LOCK) {
				sliderHit = false;
				selectedLane = -1;
				timeUp = false;
				timerTicks = 0;
				// The lock sits at the screen's horizontal centre and a third down; lanes start at
				// the frame's right edge and are laid out leftward, laneSpacing apart (the wheel's
				// width plus 2), and drift a quarter of the wheel's width per frame.
				pivotX = Sprite.screenWidth >> 1;
				pivotY = Sprite.screenHeight / 3;
				lockFrame.setOffset(pivotX, pivotY);
				lockFrame.setAnimation(0, 0, false, false);
				lockFrame.updateBounds();
				lockWheel.setAnimation(0, 0, false, false);
				lockWheel.updateBounds();
				laneStep = lockWheel.getBoundsWidth() >> 2;
				laneSpacing = lockWheel.getBoundsWidth() + 2;
				lanePositions = new int[18];
				pivotOrigX = pivotX;
				// The slider rests two frame heights above the pivot.
				sliderMaxY = pivotY - (lockFrame.getHeight() << 1);
				sliderY = sliderMaxY;
				int laneStart = pivotX + (lockFrame.getLeft() + lockFrame.getBoundsWidth());
				int laneTop = pivotY + lockFrame.getTop();
				for (int lane = 0; lane < 6; lane++) {
					lanePositions[lane * 3] = lane;
					lanePositions[lane * 3 + 1] = laneStart - lane * laneSpacing;
					lanePositions[lane * 3 + 2] = laneTop;
				}
			}
		} else {
			aimSpeed = 0;
			aimAngle = 0;
			aimAccel = 0;
			aimForce = 0;
		}
	}

	/**
	 * Actions act on the shared cursor for hero kinds 0 and 60, and make a new shot for kinds 26,
	 * 38 and 47. Those three return early, so only the cursor cases reach the show-and-add at the
	 * end; other kinds do nothing.
	 */
	public final void applyAction(Actor hero, int action) {
		switch (hero.kind) {
			case 0:
				switch (action) {
					case 0:
						cursor.playAnimation(11, false);
						break;
					case 1:
						cursor.playAnimation(8, false);
						break;
					case 2:
						cursor.playAnimation(5, false);
						break;
					case 3:
						cursor.playAnimation(17, false);
						break;
					case 4:
						cursor.playAnimation(20, false);
						break;
					default:
						break;
				}
				cursor.setPosition(hero.posX, hero.posY);
				cursor.direction = hero.direction;
				// params[2] and params[3] hold the hero's sprite bounds in 10-bit fixed point,
				// read from the hero's left and top.
				cursor.params[2] = -(hero.sprite.getLeft() - hero.sprite.getBoundsWidth() << 10);
				cursor.params[3] = hero.sprite.getTop() << 10;
				break;
			case 26: {
				Actor shot;
				(shot = spawnWidgetActor(shotTemplate, 25, 0, 0)).setPosition(hero.posX, hero.posY);
				shot.params[2] = -(hero.sprite.getLeft() - hero.sprite.getBoundsWidth() << 10);
				shot.params[3] = hero.sprite.getTop() << 10;
				shot.params[2] = 0;
				shot.params[3] = 0;
				// angleBetween gives the direction from the player to the shot; subtracting from
				// 180 and negating the sine turns the velocity toward the player. With the player
				// straight to the right, angleBetween is 180, the angle 0, and velX comes to
				// 81920, moving right.
				int angle = 180 - angleBetween(shot.posX, shot.posY, player.posX, player.posY);
				int speed = 81920;
				// cos and sin are scaled by 1024, so shifting right by 10 keeps the speed's
				// magnitude.
				shot.velX = cos(angle) * speed >> 10;
				shot.velY = -(sin(angle) * speed) >> 10;
				shot.playAnimation(9, false);
				shot.sprite.setVisible(true);
				addActor(shot);
				return;
			}
			case 38: {
				Actor shot;
				(shot = spawnWidgetActor(shotTemplate, 25, 0, 0)).setPosition(hero.posX, hero.posY);
				int angle = 180 - angleBetween(hero.posX, hero.posY, player.posX, player.posY);
				int speed = 122880;
				shot.velX = cos(angle) * speed >> 10;
				shot.velY = -(sin(angle) * speed) >> 10;
				shot.params[2] = -(hero.sprite.getLeft() - hero.sprite.getBoundsWidth() << 10);
				shot.params[3] = hero.sprite.getTop() << 10;
				// The shot faces the other way from the hero.
				shot.direction = (hero.direction + 1) % 2;
				shot.playAnimation(13, false);
				shot.sprite.setVisible(true);
				addActor(shot);
				return;
			}
			case 47: {
				Actor shot;
				(shot = spawnWidgetActor(shotTemplate, 25, 0, 0)).setPosition(hero.posX, hero.posY);
				shot.params[2] = 0;
				shot.params[3] = 0;
				shot.direction = hero.direction;
				// Direction 0 flies left; accelY is cleared so the shot keeps its height.
				shot.velX = (hero.direction == 0 ? -1 : 1) * 81920;
				shot.accelY = 0;
				shot.playAnimation(14, true);
				shot.sprite.setVisible(true);
				addActor(shot);
				return;
			}
			case 60:
				// The cursor starts at the hero's left edge, a third of the way down, and moves
				// left.
				cursor.setPosition(hero.posX + (hero.sprite.getLeft() << 10),
					hero.posY + (hero.sprite.getTop() + hero.sprite.getBoundsHeight() / 3 << 10));
				cursor.velX = -122880;
				cursor.direction = 1;
				if (action == 0) {
					cursor.playAnimation(22, true);
					break;
				}
				cursor.playAnimation(23, true);
				break;
			default:
				return;
		}
		cursor.sprite.setVisible(true);
		addActor(cursor);
	}

	/**
	 * Does nothing once player.params[6] is 0 or less, freezing the view. With snap, the camera
	 * jumps to its goal; otherwise it eases toward it.
	 */
	public final void updateCamera(int dt, boolean snap) {
		if (player.params[6] <= 0) {
			return;
		}

		if (snap) {
			this.cameraY = cameraMinY + cameraRangeY - viewHeight;
		}
		this.cameraX = Math.max(0, this.cameraX);
		this.cameraX = Math.min(this.cameraX, cameraMinX + cameraRangeX - viewWidth);
		this.cameraY = Math.max(0, this.cameraY);
		this.cameraY = Math.min(this.cameraY, cameraMinY + cameraRangeY - viewHeight);
		int targetX = this.targetX;
		int targetY = this.targetY;

		int anchorX = 0;
		int anchorY = 0;
		boolean followTarget = targetX == -1;
		if (followTarget) {
			anchorX = cameraTarget.sprite.getCenterX();
			anchorY = cameraTarget.sprite.getCenterY();
			int desiredX = anchorX;
			// The view aims a quarter of the view width above the target, or level with it when
			// the player's params[8] is 6.
			targetY = anchorY - (viewWidth >> 2);
			if (cameraTarget == player && cameraTarget.params[8] == 6) {
				targetY = anchorY;
			}
			if (cameraTarget != player) {
				scrollOffset = 0;
			} else if (cameraTarget.velX != 0) {
				if (cameraTarget.direction == 0) {
					scrollOffset -= 3;
					scrollOffset = Math.max(scrollOffset, -tileWidth);
				} else {
					scrollOffset += 3;
					scrollOffset = Math.min(scrollOffset, tileWidth);
				}
			}
			targetX = desiredX + scrollOffset;
		} else {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			targetDeltaX = 0;
			targetDeltaY = 0;
		}

		int newCameraX;
		int newCameraY;
		// Inside the bounds the goal centres the target and is then clamped; a region no wider
		// than the view gets a fixed centring value.
		if (cameraRangeX > viewWidth) {
			if ((newCameraX = targetX - viewWidth / 2) < cameraMinX) {
				newCameraX = cameraMinX;
			} else if (newCameraX + viewWidth > cameraMinX + cameraRangeX) {
				newCameraX = cameraMinX + cameraRangeX - viewWidth;
			}
		} else {
			newCameraX = cameraRangeX - viewWidth >> 1;
		}
		if (cameraRangeY > viewHeight) {
			if ((newCameraY = targetY - (viewHeight >> 1)) < cameraMinY) {
				newCameraY = cameraMinY;
			} else if (newCameraY + viewHeight > cameraMinY + cameraRangeY) {
				newCameraY = cameraMinY + cameraRangeY - viewHeight;
			}
		} else {
			newCameraY = cameraRangeY - viewHeight >> 1;
		}

		if (!snap) {
			int goalX = newCameraX;
			int goalY = newCameraY;
			int currentX = this.cameraX;
			int currentY = this.cameraY;
			// When following, easing works on the offset from the target, so the target's own
			// motion is matched at once and only changes of the wanted offset are eased. The
			// stored offset is reset from the current camera whenever the wanted offset changes.
			if (followTarget) {
				// follow in coordinates relative to the target
				if (targetDeltaX != newCameraX - anchorX) {
					targetDeltaX = newCameraX - anchorX;
					cameraOffsetX = this.cameraX - anchorX;
				}
				if (targetDeltaY != newCameraY - anchorY) {
					targetDeltaY = newCameraY - anchorY;
					cameraOffsetY = this.cameraY - anchorY;
				}
				goalX = targetDeltaX;
				goalY = targetDeltaY;
				currentX = cameraOffsetX;
				currentY = cameraOffsetY;
			}

			// Each frame covers a quarter of the distance left, or at least 20 pixels a second
			// (never less than 1). From 100 away the steps are 25, 18, 14 and so on; once a
			// quarter rounds to 0, minStep takes over.
			int minStep = Math.max(dt * 20 / 1000, 1);
			int deltaX = 0;
			int deltaY = 0;

			if (goalX != currentX && (deltaX = (goalX - currentX) / 4) == 0) {
				deltaX = goalX > currentX ? minStep : -minStep;
			}

			if (goalY != currentY && (deltaY = (goalY - currentY) / 4) == 0) {
				deltaY = goalY > currentY ? minStep : -minStep;
			}

			if (maxSpeed != -1) {
				int limit = Math.max(maxSpeed * dt / 1000, minStep);
				if (Math.abs(deltaX) > limit) {
					deltaX = deltaX > 0 ? limit : -limit;
				}

				if (Math.abs(deltaY) > limit) {
					deltaY = deltaY > 0 ? limit : -limit;
				}
			}

			cameraSettled = true;

			// An axis counts as moving only if its step points toward the goal, and it never
			// passes the goal.
			if (goalX > currentX && deltaX > 0 || goalX < currentX && deltaX < 0) {
				if (goalX > currentX) {
					currentX = Math.min(currentX + deltaX, goalX);
				} else {
					currentX = Math.max(currentX + deltaX, goalX);
				}

				cameraSettled = false;
			}

			if (goalY > currentY && deltaY > 0 || goalY < currentY && deltaY < 0) {
				if (goalY > currentY) {
					currentY = Math.min(currentY + deltaY, goalY);
				} else {
					currentY = Math.max(currentY + deltaY, goalY);
				}

				cameraSettled = false;
			}

			if (followTarget) {
				this.cameraX = anchorX + currentX;
				this.cameraY = anchorY + currentY;
				cameraOffsetX = currentX;
				cameraOffsetY = currentY;
			} else {
				this.cameraX = currentX;
				this.cameraY = currentY;
			}
		} else {
			this.cameraX = newCameraX;
			this.cameraY = newCameraY;
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			targetDeltaX = 0;
			targetDeltaY = 0;
		}

		this.cameraX = Math.max(0, this.cameraX);
		this.cameraX = Math.min(this.cameraX, cameraMinX + cameraRangeX - viewWidth);
		this.cameraY = Math.min(this.cameraY, cameraMinY + cameraRangeY - viewHeight);
	}

	/**
	 * Rows above the bounds read as the solid row and rows at or below them as the alias row;
	 * columns outside read as the empty row. Inside, the cell comes from tileMap, row-major by
	 * tileMapWidth.
	 */
	public final int tileAt(int col, int row) {
		if (row < tileTop) {
			return solidIndex;
		}
		if (row >= tileBottom) {
			return aliasIndex;
		}
		if (col >= tileLeft && col < tileRight) {
			return tileMap[row * tileMapWidth + col];
		}
		return emptyIndex;
	}

	/**
	 * True only when the byte is exactly 1.
	 */
	public final boolean isWalkable(int tileIndex, int frameIndex) {
		if (tileSets[tileIndex][frameIndex] == 1) {
			return true;
		}
		return false;
	}

	public final int tileValue(int tile, int frame) {
		return tileSets[tile][frame];
	}

	/**
	 * Draws, back to front: backdrop, sky, the first actorCount actors, the tile layer, the
	 * remaining actors, sparks, then HUD, mode overlays, transition bars and fade.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
			case 3: {
				int viewX = cameraX;
				int viewY = cameraY;
				if (backdrop != null) {
					backdrop.draw(g, 0, 0);
				}

				if (skyFrames != null && skyMap != null) {
					// Only the sky's horizontal scroll is divided by the stage's divisor; its
					// vertical scroll follows the camera.
					drawSpriteGrid(g, skyFrames, skyMap, skyFrames.length, viewX / skyDivisors[stage], viewY,
						screenWidth, screenHeight, skyWidth, 0, 0);
				}

				for (int i = 0; i < actorCount; ++i) {
					((Actor) actors.elementAt(i)).paint(g, -viewX, -viewY);
				}

				drawSpriteGrid(g, tiles, tileIndices, tiles.length, viewX, viewY, screenWidth, screenHeight,
					mapWidth, 0, 0);

				int count = actors.size();
				for (int i = actorCount; i < count; ++i) {
					((Actor) actors.elementAt(i)).paint(g, -viewX, -viewY);
				}

				if (player.params[20] >= 0 && sparksEnabled) {
					for (int k = 0; k < 3; ++k) {
						if (!sparkActive[k]) {
							int first = k * 15;
							for (int p = first; p < first + 15; ++p) {
								g.setColor(sparkColors[k]);
								g.drawLine(sparkPrevX[p] >> 10, sparkPrevY[p] >> 10, sparkX[p] >> 10, sparkY[p] >> 10);
								sparkWidgets[k].paintAt(g, sparkX[p] >> 10, sparkY[p] >> 10);
							}
						}
					}
				}

				if (topBanner != null) {
					topBanner.draw(g, 0, 0);
				}

				// The softkey icon is hidden while a busy task runs; Sprite.rightAligned picks the
				// screen corner.
				if (!sceneBusy) {
					if (Sprite.rightAligned) {
						labelX = Sprite.screenWidth - (footerIcon.getWidth2() >> 1);
						footerIcon.drawAligned(g, 0, Sprite.screenHeight, 36);
					} else {
						labelX = footerIcon.getWidth2() >> 1;
						footerIcon.drawAligned(g, Sprite.screenWidth, Sprite.screenHeight, 40);
					}
				}

				if (clockIcon != null) {
					if (Sprite.rightAligned) {
						labelX = Sprite.screenWidth - (clockIcon.getWidth2() << 1);
					} else {
						labelX = clockIcon.getWidth2() >> 1;
					}
					CustomFont.currentFont = CustomFont.defaultFont;
					CustomFont.drawString(g, formatTime(elapsedTime), labelX, Sprite.screenHeight, 33);
				}

				if (statusIcon != null) {
					statusIcon.draw(g, 2, 2);
				}

				g.setColor(16711680);
				// Icon x comes to 41 + 18i: 41, 59, 77.
				for (int i = 0; i < player.params[6]; i++) {
					ammoIcon.drawAligned(g, 50 + i * 9 + (i - 1) * 9, 8, 6);
				}

				labelX = Sprite.screenWidth - (Sprite.screenWidth >> 5);
				// delete with an end past the length clears the whole buffer.
				textBuffer.delete(0, textBuffer.capacity());
				textBuffer.append(title).append(score);
				CustomFont.drawString(g, textBuffer.toString(), labelX, 2, 24);
				// The icon is placed left of the score text, whose right edge is at labelX.
				scoreIcon.drawAligned(g, labelX - CustomFont.stringWidth(textBuffer.toString()), 8, 10);
				labelX = Sprite.screenWidth >> 4;

				if (mode != 4 && mode != 5) {
					if (mode == 0) {
						weaponSlot.setAnimation(selectedWeapon, 0, false, true);
						weaponSlot.paintAt(g, Sprite.screenWidth / 2, Sprite.screenHeight / 2);
						weaponSlotHighlight.paintAt(g, Sprite.screenWidth / 2, Sprite.screenHeight / 2);
					} else if (mode == MODE_THROW) {
						if (cursorPhase != 2) {
							rangeWidget.setAnimation(0, 0, false, false);
							rangeWidget.paintAt(g, Sprite.screenWidth / 2, 60);
							reticleIcon.drawAligned(g, cursorX, 60, 3);
							reticleIcon.drawAligned(g, Sprite.screenWidth / 2, cursorY, 3);
						}
					} else if (mode == MODE_RHYTHM) {
						int laneX = Sprite.screenWidth / 2;
						int laneY = Sprite.screenHeight / 3;

						for (int k = 0; k < slotTable.length; k++) {
							if (slotTable[k] != -1) {
								noteWidget.setAnimation(slotTable[k], 0, false, true);
								// Each note is drawn left of centre by how far its offset lies
								// ahead of scrollPos, so it slides right to the hit point.
								noteWidget.paintAt(g, laneX - (laneOffsets[slotHead + k] - scrollPos), laneY);
							}
						}

						missWidget.paintAt(g, laneX, laneY);
						hitWidget.paintAt(g, laneX, laneY);
					} else if (mode == MODE_LOCK) {
						if (lockFrame != null) {
							lockFrame.paintAt(g, pivotX, pivotY);
							lockFrame.updateBounds();
						}

						int lockLeft = pivotX + lockFrame.getLeft();
						int lockTop = pivotY + lockFrame.getTop();
						int lockWidth = lockFrame.getBoundsWidth();
						int lockHeight = lockFrame.getBoundsHeight();

						if (lockWheel != null) {
							if (selectedLane == -1) {
								lockWheel.setAnimation(6, 0, false, false);
							} else {
								lockWheel.setAnimation(7 + selectedLane, 0, false, false);
							}

							lockWheel.updateBounds();
							g.setColor(16777215);
							g.drawLine(pivotOrigX - 1, sliderY, pivotOrigX - 1, sliderMaxY);
							lockWheel.paintAt(g, pivotOrigX, sliderY);
							// Lanes are clipped to the frame so those outside it are hidden; the
							// clip is reset to the full screen afterwards.
							g.setClip(lockLeft, lockTop, lockWidth, lockHeight);

							for (int lane = 0; lane < 6; lane++) {
								if (lanePositions[lane * 3] != -1) {
									lockWheel.setAnimation(lanePositions[lane * 3], 0, false, false);
									lockWheel.paintAt(g, lanePositions[lane * 3 + 1], lanePositions[lane * 3 + 2]);
								}
							}

							g.setClip(0, 0, Sprite.screenWidth, Sprite.screenHeight);
						}

						int timerTop = pivotY - (50 + (lockFrame.getHeight() >> 1));
						int timerSize = CustomFont.currentFont.lineHeight + 4;

						g.setColor(15857929);
						g.fillRect((Sprite.screenWidth - timerSize >> 1) - 1, timerTop - timerSize + 2 - 1,
							timerSize + 2, timerSize + 2);
						g.setColor(328965);
						g.fillRect(Sprite.screenWidth - timerSize >> 1, timerTop - timerSize + 2, timerSize, timerSize);
						CustomFont.drawString(g, new StringBuffer().append("").append((300 - timerTicks) / 20).toString(),
							Sprite.screenWidth >> 1, timerTop, 33);
					}
				} else {
					rangeWidget.setAnimation(1, 0, false, false);
					rangeWidget.paintAt(g, Sprite.screenWidth / 2, 88);
					// The bar is 36 pixels each side of centre, tilted by the angle in whole
					// degrees; the marker sits aimSpeed / 1024 pixels along it.
					int aimX0 = Sprite.screenWidth / 2 - (36864 * cos(aimAngle >> 10) >> 20);
					int aimX1 = Sprite.screenWidth / 2 + (36864 * cos(aimAngle >> 10) >> 20);
					int aimY0 = 88 + (36864 * sin(aimAngle >> 10) >> 20);
					int aimY1 = 88 - (36864 * sin(aimAngle >> 10) >> 20);
					int markerX = Sprite.screenWidth / 2 + (aimSpeed * cos(aimAngle >> 10) >> 20);
					int markerY = 88 - (aimSpeed * sin(aimAngle >> 10) >> 20);
					g.setColor(80896);
					g.drawLine(aimX0, aimY0, aimX1, aimY1);
					g.setColor(371971);
					g.drawLine(aimX0, aimY0 - 1, aimX1, aimY1 - 1);
					reticleIcon.drawAligned(g, markerX, markerY, 33);
				}

				if (transitionKind != -1) {
					drawFadeBars(g, 0, transitionTime, 1200, transitionKind, null, 0, 0, Sprite.screenWidth,
						Sprite.screenHeight);
				}

				if (fadeMode != -1) {
					int level = fadeLevel;
					// Alpha rises linearly from 0 at level 0 to 255 at 800 and is placed in the
					// top byte of the colour.
					Launcher.fillColor(g, (level <= 0 ? 0 : level >= 800 ? 255 : level * 255 / 800) << 24, 0, 0,
						Sprite.screenWidth, Sprite.screenHeight);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * These six helpers return their argument unchanged.
	 */
	public static int fixedX(int v) {
		return v;
	}

	public static int fixedY(int v) {
		return v;
	}

	public static int scaleX(int v) {
		return v;
	}

	public static int scaleY(int v) {
		return v;
	}

	public static int toScreenX(int v) {
		return v;
	}

	public static int toScreenY(int v) {
		return v;
	}

	private static void drawSpriteGrid(Graphics g, Sprite[] base, byte[] grid,
		int limit, int scrollX, int scrollY, int width,
		int height, int gridWidth, int unusedX, int unusedY) {
		int tileW = base[0].getWidth2();
		int tileH = base[0].getHeight2();
		// Starts at the cell under the scroll point; with scrollX 50 and 24-pixel tiles, drawing
		// starts at column 2, 2 pixels left of the screen edge. Cells whose index is not below
		// limit are skipped.
		int col = scrollX / tileW;
		int row = scrollY / tileH;
		int startX = -scrollX % tileW;
		int y = -scrollY % tileH;
		int gridIndex = row * gridWidth + col;

		while (y < height) {
			int x = startX;
			int cell = gridIndex;
			while (x < width) {
				int idx;
				if ((idx = grid[cell] & 255) >= 0 && idx < limit) {
					base[idx].draw(g, x, y);
				}
				x += tileW;
				cell++;
			}
			y += tileH;
			gridIndex += gridWidth;
		}
	}

	private static void drawFadeBars(Graphics g, int unused, int elapsed, int total,
		int dir, Sprite overlay, int overlayX, int overlayY,
		int width, int height) {
		// From 1200 ms on the screen is filled black. Before that, eight bands start 75 ms apart
		// and each takes 675 ms, so the last ends at 7 × 75 + 675 = 1200.
		if (elapsed >= 1200) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			return;
		}
		int band;
		// Directions 0 and 1 split the width into columns, 2 and 3 split the height into rows; 1
		// and 3 shrink each band toward its far edge instead of growing it.
		if (dir != 0 && dir != 1) {
			band = height / 8 + 1;
		} else {
			band = width / 8 + 1;
		}

		for (int i = 0; i < 8; ++i) {
			int progress;
			if ((progress = elapsed - i * 75) < 0) {
				progress = 0;
			}

			int size;
			if (progress >= 675) {
				size = band;
			} else {
				size = band * progress / 675;
			}
			int position;
			if (dir != 1 && dir != 3) {
				position = i * band;
			} else {
				position = i * band + size;
				size = band - size;
			}

			// A band's alpha follows its share of the band width, so a full band is opaque.
			int alpha = size * 255 / band << 24;

			if (dir != 0 && dir != 1) {
				Launcher.fillColor(g, alpha, 0, position, width, size);
			} else {
				Launcher.fillColor(g, alpha, position, 0, size, height);
			}
		}
	}

	/**
	 * Draws a vertical gradient through colors, one band per pair of colours, drawing each band
	 * from its bottom line up. Steps are based on fullHeight, so a shorter bar shows only part of
	 * the gradient. Green to red with fullHeight 40 and h 20 gives a red step of 6528, reaching
	 * 127 after 20 lines.
	 */
	public static void drawBar(Graphics g, int x, int y, int w, int h,
		int[][] colors, int fullHeight, int hMax) {
		int bandHeight = h / (colors.length - 1);
		int fullBandHeight = fullHeight / (colors.length - 1);
		int step = -1;
		int red = colors[0][0] << 10;
		int green = colors[0][1] << 10;
		int blue = colors[0][2] << 10;
		if (h == fullHeight) {
			step = bandHeight;
		} else if (h < fullHeight) {
			step = fullBandHeight;
		}

		for (int i = 0; i < colors.length - 1; ++i) {
			int redStep = ((colors[i + 1][0] - colors[i][0]) << 10) / step;
			int greenStep = ((colors[i + 1][1] - colors[i][1]) << 10) / step;
			int blueStep = ((colors[i + 1][2] - colors[i][2]) << 10) / step;

			for (int line = 0; line < bandHeight; ++line) {
				red += redStep;
				green += greenStep;
				blue += blueStep;
				g.setColor(red >> 10, green >> 10, blue >> 10);
				g.drawLine(x, y + i * bandHeight + (bandHeight - 1 - line), x + w, y + i * bandHeight + (bandHeight - 1 - line));
			}
		}
	}

	/**
	 * Returns the live actor, other than the player, spawned from the marker's entry, or null if
	 * it is not live.
	 */
	public final Actor findBulletBySlot(int markerIndex) {
		short slot = markerActors[markerIndex];
		int count = bullets.size();
		for (int i = 0; i < count; i++) {
			Actor bullet;
			if ((bullet = (Actor) bullets.elementAt(i)).slot == slot) {
				return bullet;
			}
		}
		return null;
	}

	public final void addActor(Actor actor) {
		// Queues an actor that is neither live nor queued, or one that is live but queued for
		// removal; repeat calls add nothing. Actors with nonzero flags also go to pendingQueue to
		// join visibleActors.
		if (!actors.contains(actor) && !addQueue.contains(actor) || actors.contains(actor) && removeQueue.contains(actor)) {
			addQueue.addElement(actor);
			if (actor.flags != 0) {
				if (!visibleActors.contains(actor) && !pendingQueue.contains(actor)) {
					pendingQueue.addElement(actor);
				}
			}
		}
	}

	/**
	 * Calls are not checked for repeats; each queued copy removes one occurrence when drained.
	 */
	public final void removeActor(Actor actor) {
		removeQueue.addElement(actor);
	}

	// direction in degrees from the second point to the first
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		// Uses screen axes with y growing downward, so a second point above the first gives 90.
		// Off the axes, the shares of |dx| and |dy| in tenths pick a table entry, and the quadrant
		// adds 0, 90, 180 or 270. Since both deltas are nonzero, each share is 0 to 9. For dx 30,
		// dy 10 the shares are 7 and 2, giving entry 27, which is 21.
		int right = 1;
		int down = 1;
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx == 0) {
			if (dy >= 0) {
				return 90;
			}
			return 270;
		}
		if (dy == 0) {
			if (dx >= 0) {
				return 0;
			}
			return 180;
		}
		if (dy < 0) {
			down = 0;
		}
		if (dx < 0) {
			right = 0;
		}
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int sum = absX + absY;
		int shareX = absX * 10 / sum;
		int shareY = absY * 10 / sum;
		if (right == 0 && down != 0) {
			return 90 + angleTable[shareX * 10 + shareY];
		}
		if (right == 0) {
			return 180 + angleTable[shareY * 10 + shareX];
		}
		if (down == 0) {
			return 270 + angleTable[shareX * 10 + shareY];
		}
		return angleTable[shareY * 10 + shareX];
	}

	// sine table in 10-bit fixed point, one entry per degree
	private static void initSinTable() {
		// Runs a rotation recurrence with 57 steps per radian from 0 to 90 degrees, then mirrors
		// for 91 to 180 and negates for 181 to 359.
		sinTable = new short[360];
		int cosValue = 1024 * 57;
		int sinValue = 0;
		for (int angle = 0; angle <= 90; angle++) {
			int value = sinValue / 57;
			sinTable[angle] = (short) value;
			cosValue -= value;
			sinValue += cosValue / 57;
		}
		for (int angle = 1; angle <= 90; angle++) {
			sinTable[angle + 90] = sinTable[90 - angle];
		}
		for (int angle = 1; angle < 180; angle++) {
			sinTable[angle + 180] = (short) -sinTable[angle];
		}
	}

	public static int sin(int angle) {
		// Folds any angle into 0 to 359: -30 becomes 330, and -400 becomes -40 and then 320.
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sinTable[angle];
	}

	/**
	 * Cosine is read from the sine table 90 degrees further on.
	 */
	public static int cos(int angle) {
		angle += 90;
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sinTable[angle];
	}

	/**
	 * Layout: camera, input flag, score, map lock, five packed tasks, the four tile bounds, then
	 * one state per spawn entry. Each task packs slotIndex << 16 | stepIndex, so slot 3 at step 2
	 * stores 196610; unused places hold -1 and only the first five tasks are kept.
	 */
	public final void saveState() {
		savedState[0] = cameraX;
		savedState[1] = cameraY;
		savedState[2] = inputAllowed ? 1 : 0;
		savedState[3] = score;
		savedState[4] = mapLocked ? 1 : 0;
		for (int i = 0; i < 5; i++) {
			if (i < tasks.size()) {
				Task task = (Task) tasks.elementAt(i);
				savedState[i + 5] = task.slotIndex << 16 | task.stepIndex;
			} else {
				savedState[i + 5] = -1;
			}
		}
		savedState[10] = tileLeft;
		savedState[11] = tileTop;
		savedState[12] = tileRight;
		savedState[13] = tileBottom;
		System.arraycopy(actorStates, 0, savedState, 14, actorStates.length);
		player.saveState();
		for (int i = slotActors.length - 1; i >= 0; i--) {
			if (slotActors[i] != null) {
				slotActors[i].saveState();
			}
		}
	}

	/**
	 * Tasks are rebuilt through updateTask, so a restored step already done moves on at once.
	 * Active spawns go back to waiting and join again once in range; every live list is cleared
	 * and only the player is queued.
	 */
	public final void restoreState() {
		cameraX = savedState[0];
		cameraY = savedState[1];
		inputAllowed = savedState[2] != 0;
		score = savedState[3];
		mapLocked = savedState[4] != 0;
		tasks.removeAllElements();
		for (int i = 0; i < 5 && savedState[i + 5] != -1; i++) {
			int slotIndex = savedState[i + 5] >> 16;
			int stepIndex = savedState[i + 5] & 0xffff;
			if (slotIndex < 0) {
				continue; // a task kept running has no steps left to rebuild
			}
			Task task;
			(task = new Task(taskData[slotIndex][stepIndex], stepIndex)).steps = taskData[slotIndex];
			task.slotIndex = slotIndex;
			updateTask(task);
		}
		setBounds(savedState[10], savedState[11], savedState[12], savedState[13]);
		System.arraycopy(savedState, 14, actorStates, 0, actorStates.length);
		for (int i = slotActors.length - 1; i >= 0; i--) {
			if (slotActors[i] != null) {
				slotActors[i].restoreState();
				if (actorStates[i] == 1) {
					actorStates[i] = 0;
				}
			}
		}
		actors.removeAllElements();
		visibleActors.removeAllElements();
		bullets.removeAllElements();
		addQueue.removeAllElements();
		removeQueue.removeAllElements();
		pendingQueue.removeAllElements();
		actorCount = 0;
		addActor(player);
		player.restoreState();
		cameraTarget = player;
		targetX = -1;
		targetY = -1;
		mode = MODE_IDLE;
	}

	/**
	 * The shot actor is made on first use and reused. Kind -1 hides and removes it; kinds 1 and 3
	 * show it left of x by the sprite's bounds, with 3 also 10 pixels lower; kind 2 changes only
	 * params[0].
	 */
	public final void fireWeapon(int x, int y, int kind) {
		if (shotActor == null) {
			shotActor = spawnWidgetActor(bulletTemplate, 41, x, y);
		}
		int left = x - (shotActor.sprite.getLeft() + shotActor.sprite.getBoundsWidth() << 10);
		shotActor.params[0] = kind;
		switch (kind) {
			case -1:
				shotActor.sprite.setVisible(false);
				removeActor(shotActor);
				break;
			case 1:
				shotActor.sprite.setVisible(true);
				shotActor.playAnimation(0, true);
				shotActor.setPosition(left, y);
				addActor(shotActor);
				return;
			case 2:
				return;
			case 3:
				shotActor.sprite.setVisible(true);
				shotActor.playAnimation(1, true);
				shotActor.setPosition(left, y + 10240);
				addActor(shotActor);
				return;
			default:
				break;
		}
	}

	/**
	 * All three groups start waiting with 0 to 20 frame timers; bursts start in the middle half of
	 * the screen's width.
	 */
	private static void initSparks() {
		for (int i = 0; i < 3; i++) {
			sparkWidgets[i] = new Widget(57);
			sparkActive[i] = true;
			sparkTimers[i] = Sprite.randomRange(0, 20);
		}
		spawnMinX = Sprite.screenWidth / 4;
		spawnMaxX = Sprite.screenWidth * 3 / 4;
		spawnTopY = (Sprite.screenHeight << 1) / 3;
		spawnBottomY = (Sprite.screenHeight << 2) / 5;
	}

	/**
	 * Writes minutes and seconds as at least two digits each, 125000 ms giving 02:05; minutes are
	 * not capped, so 100 minutes gives 100:00. It uses the same buffer as the score label.
	 */
	public static String formatTime(long ms) {
		textBuffer.delete(0, textBuffer.capacity());
		int seconds = (int) (ms / 1000L % 60L);
		int minutes = (int) (ms / 1000L / 60L);
		textBuffer.append(minutes / 10);
		textBuffer.append(minutes % 10);
		textBuffer.append(':');
		textBuffer.append(seconds / 10);
		textBuffer.append(seconds % 10);
		return textBuffer.toString();
	}
}
