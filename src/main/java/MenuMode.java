import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single mode that owns every menu screen.
 * A state change is requested by any handler through {@code setNextState}; the
 * update loop calls {@code enterState} as soon as the new state differs from
 * the current one, and that method initialises the new screen (text strings,
 * images, menu items, curtain timers) before any of the per state logic runs.
 */
public final class MenuMode extends Modo {
	// progress of the credits cheat sequence.
	public static byte cheatStep = 0;
	
	// current logic state and next state.
	public static int currentState;
	public static int nextState;
	
	// elapsed time of the current state.
	public static int elapsedTicks;
	
	// number of updates since the current state was entered.
	public static int frameCounter;
	
	// set once the credits cheat has been entered.
	public static byte cheatUnlocked = 0;

	// language chosen through the menus.
	public static int languageIndex;
	
	// timers of the black curtain that opens and closes over the screen.
	public static int curtainOpenTimer;
	public static int curtainCloseTimer;
	
	// number of entries of the menu currently displayed.
	public static int menuItemCount;
	public static byte startTrack = -1;
	
	// State the back key returns to, indexed by the current state.
	public final byte[] stateTransitions = {
		-1, -1, -1, -1,
		-1, 10, 5,
		6,  5,  8,  5,
		5,  5,  -1, 5,
		5,
	};
	
	//----------------------------------------------------
	
	// first language-string index used by these menus.
	public static final byte stringBase = Main.textOffset;
	
	// index of the title string of the menu shown in each state.
	public static final byte[] menuStringIndex = {
		5, 5, (byte) (stringBase + 78), 5,
		5, 5, 5,
		5, 5, 5,
		(byte) (stringBase + 13), 5, 5,
		5, 5, 5,
	};
	
	// each menu item is listed as an array of string ids stacked line by line inside the item, indexed by state.
	public final static byte[][][] menuItemTable = {
		null,
		{
			// 1   language select
			{0, },
			{1, },
			{2, },
			{3, },
			{4, },
		},
		{
			// 2   sound select
			{(byte) (stringBase + 21), },
			{(byte) (stringBase + 22), },
			{(byte) (stringBase + 23), },
			{(byte) (stringBase + 24), },
		},
		null,
		{
			// 4   main menu
			{(byte) (stringBase + 2),  },
			{(byte) (stringBase + 3),  },
			{(byte) (stringBase + 10), },
			{(byte) (stringBase + 11), },
			{(byte) (stringBase + 5),  },
		},
		{
			// 5   main menu
			{(byte) (stringBase + 2),  },
			{(byte) (stringBase + 3),  },
			{(byte) (stringBase + 10), },
			{(byte) (stringBase + 11), },
			{(byte) (stringBase + 5),  },
		},
		{
			// 6   play menu
			{(byte) (stringBase + 18), },
			{(byte) (stringBase + 19), },
			{(byte) (stringBase + 58), },
			{(byte) (stringBase + 17), },
		},	
		{
			// 7   new game confirmation
			{(byte) (stringBase + 0), },
			{(byte) (stringBase + 1), },
		},
		{
			// 8   options
			{(byte) (stringBase + 21), (byte) (stringBase + 22), (byte) (stringBase + 23), (byte) (stringBase + 24), },
			{(byte) (stringBase + 8),  (byte) (stringBase + 9),  },
			{(byte) (stringBase + 12), },
			{(byte) (stringBase + 17), },
		},
		{
			// 9   language select from the options
			{0, },
			{1, },
			{2, },
			{3, },
			{4, },
		},
		{
			// 10  quit confirmation
			{(byte) (stringBase + 0), },
			{(byte) (stringBase + 1), },
		},
		null,
		null,
		null,
		null,
		null,
	};
	
	// string ids of the lines of each credits page.
	public final byte[][] creditLineIds = {
		{26, 27, 28},
		{(byte) (stringBase + 32), 13, 5, (byte) (stringBase + 33), 14, 5, 29, 13},
		{13, 6, 5, 14, 7},
		{(byte) (stringBase + 35), 5, (byte) (stringBase + 36), 8},
		{(byte) (stringBase + 37), 5, (byte) (stringBase + 38), 9, 5, (byte) (stringBase + 39), 10, 5,
		        (byte) (stringBase + 40), 11, 5, (byte) (stringBase + 41), 12},
	};
	
	// vertical text position (or line spacing) of the current text screen.
	public static int scrollOffset;
	
	// first string index of the strings block shared by the help pages.
	public final int helpTextBase = stringBase + 81;
	
	// string ids of each help page.
	public final int[][] helpPageTextIds = {
		{helpTextBase - 2, 5, helpTextBase + 0},
		{helpTextBase - 2, 5, helpTextBase + 1},
		{helpTextBase - 2, 5, helpTextBase + 2},
		{helpTextBase - 2, 5, helpTextBase + 3},
		{helpTextBase - 2, 5, helpTextBase + 4},
		{helpTextBase - 2, 5, helpTextBase + 5},
		{helpTextBase - 2, 5, helpTextBase + 6},
		{helpTextBase - 2, 5, helpTextBase + 7},
		{helpTextBase - 1, 5, helpTextBase + 8, 5, helpTextBase + 9},
		{helpTextBase - 1, 5, helpTextBase + 10},
		{helpTextBase - 1, 5, helpTextBase + 12},
		{helpTextBase - 1, 5, helpTextBase + 13},
		{helpTextBase - 1, 5, helpTextBase + 14},
		{helpTextBase - 1, 5, helpTextBase + 11},
	};
	
	// page or menu entry selected on the current screen.
	public static byte selectedItem;
	
	// x position of the sliding bar on the story screen.
	public int slideX;
	
	// images shown by the intro logo sequence.
	public static final byte[] introImageIds = {9, 10, 11, };
	public static final byte[] introSpriteIds = {13, 14, 15, };
	public static final int[] introBackgroundColors = { -1, 0, 0, };
	
	// cached half-size of the image drawn on an intro screen.
	public static int introImageHalfWidth;
	public static int introImageHalfHeight;
	
	// countdown until the menu music is (re)started.
	public static int musicStartDelay;
	
	// progress of the intro logo sequence.
	public static int introPhase;
	public static long introImageStartTime;
	public static long currentTime;
	public static int introImageIndex;
	
	// text shown by the new game confirmation screen.
	public final int[] confirmTextIds = {stringBase + 6, };
	// text of each page of the story screen.
	public final int[][] storyPageTextIds = {
		{stringBase + 112},
		{stringBase + 115},
		{stringBase + 113},
		{stringBase + 121},
	};

	// image frame shown for each option of a column of the name-entry screen.
	public final byte[][] optionFrameIds = {
		{-1, 3, 4, 5,},
		{-1, 0, 1, 2,},
	};
    
	// width of the arrows drawn above and below the edited letter.
	public static final byte arrowWidth = SpriteRenderer.defaultBaseline;
	
	// width of one letter slot of the edited name.
	public static final int letterSlotWidth = SpriteRenderer.measureText(0, String.valueOf("W"), 1);
	
	// X position at which the spelled-out name starts being drawn.
	public static final int letterStartX = (208 - letterSlotWidth * 14) / 2;
	
	/**
	 * Index 0 is a space, 1 to 26 are 'A' to 'Z', and 27 to 52 are 'a' to 'z', since 'A' + 27 + 5
	 * is 'a'. Names are stored as these indices.
	 */
	public static char[] alphabet = new char[53];
	
	// option selected in each of the two columns.
	public static byte[] columnSelections = {0, 0, };
	
	// string ids of every selectable option.
	public final static byte[][] columnStringIds = {
		{16, 17, 18, 19, },
		{20, 21, 22, 23, },
	};	
	
	// number of options shared by every column of the name-entry screen.
	public final static int columnOptionCount = columnStringIds[1].length;
	
	// left/right picks one of the two columns; up/down cycles through its options.
	public static byte activeColumn;
		
	// height of the font, used to place the lower arrow.
	public final static byte fontHeight = SpriteRenderer.glyphHeight[0];
			
	// letter slot currently selected by the cursor.
	public static int cursorLetter;
	
	// key repeat counter for cycling through the letters.
	public static int letterScroll;
	
	// the stored names, one per column and option, as alphabet indices.
	public static byte[][][] savedNames = {
		{
		{ 19, 35, 30, 40, 31, 51,  0,  2, 38, 27, 29, 37,  0,  0,  0},
		{ 10, 41, 34, 40, 40, 51,  0, 18, 27, 48, 31, 40,  0,  0,  0},
		{  4, 49, 35, 33, 34, 46,  0, 19, 27, 42, 49, 27, 46, 31, 44},
		{  6, 44, 40, 37, 35, 31,  0,  5, 40, 33, 38, 27, 40, 30,  0},
		},
		{
		{  2, 47, 29, 37, 35, 40, 33,  0,  2, 35, 38, 38, 51,  0,  0},
		{  1, 44, 46, 32, 47, 38,  0,  4, 41, 30, 33, 31, 44,  0,  0},
		{ 13, 35, 30, 40, 35, 33, 34, 46,  0, 19, 42, 44, 35, 40, 46},
		{  8, 31, 38, 38, 32, 35, 44, 31,  0,  0,  0,  0,  0,  0,  0},
		},	
	};
	
	// working buffer holding the name currently being edited, one letter slot per cell.
	public static byte[] nameBuffer = new byte[15];

	public static String[] playerNames = new String[columnOptionCount];
	
	// true while a name is being typed.
	public static boolean isEditingName;
	
	// set to -1 once the name-entry screen has been shown.
	public static byte nameEntryState = 0;
	
	static {
		new Random();
		alphabet[0] = ' ';
		for(int i=1; i<27; i++)
			alphabet[i] = (char) ('A' + i - 1);
		for(int i=27; i<53; i++)
			alphabet[i] = (char) ('A' + i + 5);
	}
	
	public MenuMode(int state) {
		System.out.println("New ModoMenu !!");
		Main.ms_bPausado = false;
		
		musicStartDelay = 3;		
		Main.setFrameDelay(15);
		menuItemCount = 0;
	
		menuItemCount += 1;	
		if (GameCanvas.feedbackEnabled)
		    menuItemCount += 1;
		
		
		// The strings must load before enterState, because the menus it creates take their titles
		// and items from Main.texts.
		Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
		
		SpriteRenderer.setRequestedIds(new short[]{ 5, 23 });
		SpriteRenderer.setPaletteBytes(23, new byte[] {12});			
		SpriteRenderer.flushImageCache();
		
		enterState(state);
	}
	
	public final void onShow() {}
	
	//----------------------------------------------------------------------
			
	// Requests a transition to another state; it takes effect on the next update.
	private static void setNextState(int next) {
		nextState = next;
	}
	
	// @param newState  The state being entered.
	private static void enterState(int newState) {
		// Timers and soft keys are cleared for every state; each case below sets its own soft
		// keys.
		frameCounter = 0;
		elapsedTicks = 0;
		curtainCloseTimer = 0;
		GameCanvas.bottomEffectIndex = 0;
		GameCanvas.rightEffectIndex = 0;
		
		// State-specific setup. Each state preloads the images and menu items it needs.
		switch (newState) {
    		case 0 :
    			SpriteRenderer.setRequestedIds(new short[]{ 5, 9, 10, 23 });
    			SpriteRenderer.setPaletteBytes(23, new byte[] {12});			
    			SpriteRenderer.flushImageCache();
    			
    			// Prepare the first intro screen.
    			Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
    			introImageStartTime = System.currentTimeMillis();
    			introPhase = 0;
    			
    			// Cache the half-size of the current intro image so that it can be centred when painting.
    			introImageHalfWidth  = ((Image) SpriteRenderer.imageCache[introImageIds[introImageIndex]][0]).getWidth() / 2;
    			introImageHalfHeight = ((Image) SpriteRenderer.imageCache[introImageIds[introImageIndex]][0]).getHeight() / 2;
    			GameCanvas.feedbackEnabled = false;
    			break;
    		    		
    		case 1 :
    		case 2 :
    			GameCanvas.bottomEffectIndex = 1;
    			SpriteRenderer.setRequestedIds(new short[]{ 62, 5, 23, 66 });
    			SpriteRenderer.setPaletteBytes(23, new byte[] {12});			
    			SpriteRenderer.flushImageCache();
    			// 104 is the horizontal centre of the 208-pixel screen.
    			Menu.open(menuItemTable[newState], Main.texts[menuStringIndex[newState]], (short) 104, (short) 128, 0);
    			break;
    			 
    		case 3 :
    			SpriteRenderer.setRequestedIds(new short[] { 4, 5, 23 });		
    			SpriteRenderer.flushImageCache();
    			curtainOpenTimer = 1;
    			break;    		
    		
    		case 4 :
    		case 5 :
    		case 7 :
    		case 9 :
    			
    			// prepend the shared prefix to the four option labels when the main menu is first entered.
    			if (newState == 4) {
        			curtainOpenTimer = 1;
        			for (int i=0; i<4; i++) {
        				// Main.texts is edited in place, so this prefixing must run only on a
        				// freshly loaded table, or the prefix stacks. It runs on the single entry
        				// into state 4 and right after the reload in the language handler.
        				String slot = Main.texts[stringBase + 21 + i];
        				String prefix = Main.texts[stringBase + 7];
        				Main.texts[stringBase + 21 + i] = new StringBuffer().append(prefix).append(slot).toString();
        			}
        		} else {
        			GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
        		}
    			
    			SpriteRenderer.setRequestedIds(new short[]{ 0, 2, 5, 62, 63, 23 });
    			SpriteRenderer.setPaletteBytes(23, new byte[] {12});			
    			SpriteRenderer.flushImageCache();
    			Highscores.mode = 0;
    			Menu.open(menuItemTable[newState], Main.texts[menuStringIndex[newState]], (short) 104, (short) 128, 0);
    			
    			// reset the text position of the new game confirmation.
    			if (newState == 7) scrollOffset = 0;
    			break;    			
    		
    		case 6 :
    			GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;	
    			menuItemCount = menuItemTable[newState].length;   			
    			if (cheatUnlocked==0) menuItemCount -= 1;
    			byte[][] itemArrayOne = new byte[menuItemCount][];
    			// With cheatUnlocked at 0 the menu keeps table entries 0, 1 and 3; once set, entry 2
    			// joins at index 2. The last entry stays at menuItemCount - 1, where the input
    			// handler expects it.
    			itemArrayOne[0] = menuItemTable[6][0];
    			itemArrayOne[1] = menuItemTable[6][1];
    			if (cheatUnlocked != 0) itemArrayOne[2] = menuItemTable[6][2];
    			itemArrayOne[menuItemCount - 1] = menuItemTable[6][3];    			
        		Menu.open(itemArrayOne, Main.texts[menuStringIndex[newState]], (short) 104, (short) 128, 0);
        		break;
    			
    		case 8 :           
    			GameCanvas.bottomEffectIndex = 1;
    			GameCanvas.rightEffectIndex = 2;
    			
    			// The layout is volume at 0, vibration at menuItemCount - 2 when available, and
    			// language at menuItemCount - 1. With vibration that gives 0, 1, 2; without it, 0,
    			// 1. The input handler tests these same positions.
    			menuItemCount = 1; // volume and language entries, plus vibration when available
    			menuItemCount += 1;
        		if (GameCanvas.feedbackEnabled) menuItemCount += 1;
    			byte[][] itemArrayTwo = new byte[menuItemCount][];
    			itemArrayTwo[0] = menuItemTable[newState][0];
    			if (GameCanvas.feedbackEnabled) itemArrayTwo[menuItemCount - 2] = menuItemTable[newState][1]; // vibration    			
    			itemArrayTwo[menuItemCount - 1] = menuItemTable[newState][2]; // language
    			Menu.open(itemArrayTwo, Main.texts[menuStringIndex[newState]], (short) 104, (short) 128, 0);    			    			
    			if (GameCanvas.soundEnabled) {            		 
            		// The option index is 3 - volume, so volume 3 maps to option 0 and volume 1 to
            		// option 2. Option 3 means sound off. The state 8 input handler reverses this
            		// mapping.
            		Menu.setOption(0, 3 - GameCanvas.volumeIndex);    // current volume
            	} else {
            		Menu.setOption(0, 3);					// sound off
            	}
    			if (GameCanvas.feedbackEnabled) {
            		if (GameCanvas.vibrateEnabled) {
            			// Option 0 means on and option 1 means off.
            			Menu.setOption(menuItemCount - 2, 0); // set vibration depending on previous settings
            		} else {
            			Menu.setOption(menuItemCount - 2, 1);
            		}
    			}
        		break;
    			
    		case 10 :
    			GameCanvas.bottomEffectIndex = 1;
    			GameCanvas.rightEffectIndex = 2;
    				
    			Menu.open(menuItemTable[newState], Main.texts[menuStringIndex[newState]], (short) 104, (short) 128, 1);
    			break;
    			
    		case 11 :
    		case 12 :
    			SpriteRenderer.setRequestedIds(new short[] { 62, 2, 5, 23 });
    			SpriteRenderer.setPaletteBytes(23, new byte[] {12});			
    			SpriteRenderer.flushImageCache();
    			GameCanvas.bottomEffectIndex = 3;
        		GameCanvas.rightEffectIndex = 2;
        		selectedItem = 0;
        		cheatStep = 0;
    			break;
    		
    		case 13 :
    			Main.saveData(2);
    			Main.ms_Main.quit();
    			break;
    		
    		case 14 :
    			GameCanvas.bottomEffectIndex = 1;
    			GameCanvas.rightEffectIndex = 2;
    			isEditingName = false;
    			columnSelections[0] = columnSelections[1] = 0;
    			activeColumn  = 0;
    			nameEntryState = -1;
    			
    			SpriteRenderer.setRequestedIds(new short[] {62, 5, 7, 8, 23 }); 
    			SpriteRenderer.flushImageCache();
    			break;

    		case 15 :
    			GameCanvas.bottomEffectIndex = 3;
    			GameCanvas.rightEffectIndex = 2;
    			SpriteRenderer.setRequestedIds(new short[] {62, 5, 23, 60, 61 });
    			SpriteRenderer.flushImageCache();
    			selectedItem = 0;
    			scrollOffset = 0;
				curtainOpenTimer += 1;
				Main.saveData(0);
    			break;
		}
		
		// nextState is synced as well, so update does not call enterState again. This matters when
		// enterState is called directly from the constructor or the intro.
		currentState = nextState = newState;
	}
	
	public final void update() {
		// The new state's setup runs before its per-state logic in the same update, so the code
		// below never sees stale menus or timers.
		if (nextState != currentState)
			enterState(nextState);
        
		switch (currentState) {
			case 0 :
				if (introPhase == 2) { // all intro screens are shown
					enterState(1);
					return;
				}
				
				// the intro advances to the next image as soon as the display time is over and ends after the last one.
				currentTime = System.currentTimeMillis();
				// Each intro image stays 2500 ms. When the last one (index 2) times out,
				// introPhase becomes 2 and the next update enters state 1.
				if (currentTime - introImageStartTime > 2500L) { // 2.5 s per intro image
					if (introImageIndex != 2) {
    					introImageStartTime = System.currentTimeMillis();
    					introImageIndex = Math.min(2, introImageIndex + 1);
    					
        				// Cache the dimensions of the next image as well.
        				introImageHalfWidth  = ((Image) SpriteRenderer.imageCache[introImageIds[introImageIndex]][0]).getWidth() / 2;
        				introImageHalfHeight = ((Image) SpriteRenderer.imageCache[introImageIds[introImageIndex]][0]).getHeight() / 2;
					} else {
					    introPhase = 2;
					}						
				}
				break;				

			case 3 :
				// State 3 holds for 81 updates. Its paint starts the closing curtain at update 60.
				if (frameCounter > 80) {
					Main.loadData(2); 
					setNextState(4);
				}
				break;
			
			case 4 :
				if (curtainOpenTimer == 0) setNextState(5);
				break;				
			
			case 14 :
				if (GameCanvas.consumeGameAction(1, false))  letterScroll = letterScroll + 1;
				else if (GameCanvas.consumeGameAction(6, false)) letterScroll = letterScroll - 1;
				else letterScroll = 0;
				
				// letterScroll counts consecutive held updates, negative for the other key. One
				// step fires on the first update; after more than 15 held updates it repeats every
				// third update.
				if (letterScroll == 1 || (letterScroll > 15 && (frameCounter % 3) == 0)) {
					// Adding alphabet.length - 1 before the modulo steps back without going
					// negative: index 0 wraps to 52.
					nameBuffer[cursorLetter] = (byte) ((nameBuffer[cursorLetter] + alphabet.length - 1) % alphabet.length);
				}
				else if (letterScroll == -1 || (letterScroll < -15 && (frameCounter % 3) == 0)) {
					nameBuffer[cursorLetter] = (byte) ((nameBuffer[cursorLetter] + 1) % alphabet.length);
				}
				break;
			
			case 15 :
				if (frameCounter == 990000040 && selectedItem < storyPageTextIds.length - 1) {
					frameCounter = 40;
					scrollOffset = 0;
					selectedItem += 1;
				}
				// The menu is created on the one update where frameCounter - 40 equals the text
				// length. Paint and input use it from the next update, when the count exceeds the
				// length.
				if (selectedItem == storyPageTextIds.length - 1 && (frameCounter - 40) == Main.texts[storyPageTextIds[selectedItem][0]].length()) {
					Menu.open(menuItemTable[10], Main.texts[menuStringIndex[11]], (short) 104, (short) (scrollOffset + 26), 1);
				}
				// Starting from 1, this fires on the 18th update after the curtain begins closing,
				// before it reaches its hold value of 22.
				if (curtainCloseTimer > 17) { 
				    GameCanvas.releasePlayer();
				    Main.StartMode(new Highscores());
				}
				break;
		}
		
		// Advance the curtain animations.
		if (curtainOpenTimer > 0) {
			// curtainOpenTimer runs from 1 to 18 and then resets to 0, so the opening curtain
			// lasts 18 updates. State 4 moves on to state 5 when it reaches 0.
			curtainOpenTimer += 1;
			if (curtainOpenTimer > 18) curtainOpenTimer = 0;
		}
		
		if (curtainCloseTimer > 0) {
			// curtainCloseTimer climbs and then holds at 22, so the closed curtain stays drawn
			// until the state changes.
			curtainCloseTimer += 1;
			if (curtainCloseTimer > 22) curtainCloseTimer -= 1;
		}
				
		// Restarts the menu music shortly after entering the menus or changing the volume.
		if ((currentState >= 3) && musicStartDelay > 0) {
			musicStartDelay -= 1;
			if (musicStartDelay == 1) {
				GameCanvas.releasePlayer();
			    GameCanvas.playSound(0, 99);
			}
		}
		
		elapsedTicks += Main.ms_iFrameTicks;
    	frameCounter +=  1;
	}		
	
	public final void paint(Graphics g) {
		switch (currentState) {
    		case 0 :
    			g.setColor(0);
    			g.fillRect(0, 0, 0 + 208, 0 + 208);
    			
    			// display the current intro image on its background colour.
    			if (introPhase < 2 && introImageIndex < 2) {
    				g.setColor(introBackgroundColors[introImageIndex]);
        			g.fillRect(0, 0, 0 + 208, 0 + 208);
        			SpriteRenderer.drawSprite(introSpriteIds[introImageIndex], (0 + 208 / 2) - introImageHalfWidth, (0 + 208 / 2) - introImageHalfHeight, 0);
    			}
    			break;
    			
    		case 1 :
    		case 2 :
    			drawBackdrop(g, 1);				
    			Menu.draw(g);
    			break;
    			
    		case 3 :
    			SpriteRenderer.drawSprite(15, 0, 0, 0);
    			
    			// start fading to black
    			if (frameCounter == 60) curtainCloseTimer = 1;
    			break;
    		
    		case 4 :
    		case 5 :
    		case 6 :
    		case 8 :
    		case 9 :
    		case 10 :
    			drawBackdrop(g, 0);
    			Menu.draw(g);    			
        		if (currentState == 9) SpriteRenderer.drawWrappedText(g, 0, storyPageTextIds[2], 0, 0, 180 + 8, 20 - 10, 0, 0);
        		break;
			
			case 7 :
				int itemY = 0;
				int itemX = 0;
    			
				if (scrollOffset != 0) {
    			    drawBackdrop(g, 0);
    			    Menu.drawPanel(g, 37, 114);
					SpriteRenderer.drawWrappedText(g, 0, confirmTextIds, 10, scrollOffset, 180 + 8, 20 - 10, 0, -1);
					Menu.draw(g);
				} else {
    			    SpriteRenderer.drawWrappedText(g, 0, confirmTextIds, 10, scrollOffset, 180 + 8, 20 - 10, 0, 0);
					// 0 doubles as "not yet measured". The first paint runs drawWrappedText with a last
					// argument of 0, then centres the text from the line count: 4 lines give 66 -
					// 20 = 46. The result is always 66 minus a multiple of 5, so it never falls
					// back to 0 and the measuring pass runs only once.
					scrollOffset = 66 - SpriteRenderer.lineCount * 10 / 2;
				}
    			break;
    			
    		case 11 :   		
    			drawBackdrop(g, 2);
    			SpriteRenderer.drawWrappedText(g, 0, helpPageTextIds[selectedItem], 20, 20, 174 - 7, 26 - 13, 0, -1);
    			// This draws a page counter such as "1/14" at the bottom centre.
    			SpriteRenderer.drawText(g, 0, new StringBuffer().append(selectedItem + 1).append("/").append(helpPageTextIds.length).toString(), 0 + 208 / 2, 0 + 208 - 5, 0, 9);
    			break;
			
			case 12 :
				int y = 0; 
				// Lines are spread evenly. Three lines give a spacing of 208 / 4 = 52 and are
				// drawn at 52, 104 and 156, each raised 5 pixels.
				scrollOffset = 208 / (creditLineIds[selectedItem].length + 1);
				drawBackdrop(g, 2);
				for (int i=0; i<creditLineIds[selectedItem].length; i++) {
					SpriteRenderer.drawText(g, 0, Main.texts[creditLineIds[selectedItem][i]], 0 + 208 / 2, (y += scrollOffset) - 5, 0, 1);
				}
				// The label blinks, visible for 15 of every 20 frames.
				if (cheatStep == 8 && Main.ms_iFrame % 20 < 15) SpriteRenderer.drawText(g, 0, "CHEAT ON", 0 + 208 / 2, 0 + 208 - 2, 0, 9);
				break;
    			
			case 14 :
				
				itemY = 0;
				drawBackdrop(g, 2);
				SpriteRenderer.drawSprite(7, 0 + 208 / 2, 0 + 208 / 2, 0);
				SpriteRenderer.drawSprite(8, 0 + 208 / 2, 0 + 208 / 2, 0);

				
				if (isEditingName) {
				    // name editing box.
            		g.setColor(31, 37, 22);
            		g.fillRect(0,  121, 208, 51);
            		g.setColor(143, 194, 104);
            		g.fillRect(0,  121, 208, 1);
            		g.fillRect(0,  172, 208, 1);
            		
					g.setColor(0xffffff);
					if (Main.ms_iFrame % 6 != 1) {
						for (int i=0; i < arrowWidth / 2; i++) {
							// Each row is 2 pixels narrower than the one below it, drawing upward
							// from y 133 to form a triangle above the letter. Both arrows are
							// hidden one frame in six.
							g.fillRect(letterStartX + letterSlotWidth * cursorLetter + i - arrowWidth / 2, 133 - i, arrowWidth - i * 2, 1);
						}
					}
					if (Main.ms_iFrame % 6 != 1) {
						for (int i=0; i < arrowWidth / 2; i++) {
							// This mirrors the upper arrow: rows narrow going down, forming a
							// triangle below the letter.
							g.fillRect(letterStartX + letterSlotWidth * cursorLetter + i - arrowWidth / 2, 138 + fontHeight + 5 + i, arrowWidth - i * 2, 1);
						}
					}
					for (int i=0; i<15; i++) {
						SpriteRenderer.drawText(g, 0, String.valueOf(alphabet[nameBuffer[i]]), letterStartX + 1 + letterSlotWidth * i, 138, 0, 1);
					}
					SpriteRenderer.drawText(g, 0, Main.texts[stringBase + 97], 0 + 208 / 2, 0 + 208 / 2, 0, 1);
				} else {
				    Menu.drawPanel(g, 122, Menu.itemHeight);
					Menu.drawPanel(g, 156, Menu.itemHeight);
					
					SpriteRenderer.drawText(g, 0, Main.texts[columnStringIds[0][columnSelections[0]]], 0 + 208 / 2, 121, 0, 1);
					SpriteRenderer.drawText(g, 0, Main.texts[columnStringIds[1][columnSelections[1]]], 0 + 208 / 2, 155, 0, 1);
					SpriteRenderer.drawText(g, 0, Main.texts[stringBase + 60], 0 + 208 / 2, 105, 0, 1);
					SpriteRenderer.drawText(g, 0, Main.texts[stringBase + 59], 0 + 208 / 2, 139, 0, 1);

					// arrows around the selected name
					itemX = SpriteRenderer.measureText(0, Main.texts[columnStringIds[activeColumn][columnSelections[activeColumn]]], 0)/2 + 3;
					// Column 0 gives 104 + 17 = 121 and column 1 gives 104 + 51 = 155, matching
					// the y of the two names drawn above, plus half an item height.
					itemY = 104 + (17 + 17 * (activeColumn * 2)) + Menu.itemHeight/2 - 1;
					
            		g.setColor(255, 255, 255);
            		// frameCounter % 16 / 4 moves both arrows outward by 0 to 3 pixels, one step
            		// every 4 updates.
            		g.fillRect(104 - itemX - frameCounter % 16 / 4 - 6,  itemY, 6, 3);
            		g.fillRect(104 - itemX - frameCounter % 16 / 4 - 7,  itemY + 1, 1, 1);
            		g.fillRect(104 - itemX - frameCounter % 16 / 4 - 5,  itemY - 1, 1, 5);
            		g.fillRect(104 + itemX + frameCounter % 16 / 4,  itemY, 6, 3);
            		g.fillRect(104 + itemX + frameCounter % 16 / 4 + 6,  itemY + 1, 1, 1);
            		g.fillRect(104 + itemX + frameCounter % 16 / 4 + 4,  itemY - 1, 1, 5);
            		
            		if (frameCounter % 20 < 12) SpriteRenderer.drawText(g, 0, new StringBuffer().append(Main.texts[stringBase + 96]).append(Main.texts[stringBase + 97]).toString(), 0 + 208 / 2, 0 + 208 - 3, 0, 9);
				}
				break;
    			
			case 15 :
				drawBackdrop(g, 2);
				
				y = 0;
				int slideWidth = 0;
	
				// slide the panel in
				if (frameCounter > 20 && frameCounter < 40) {
					// The panel grows from 0 to 104 high over updates 21 to 39 while staying
					// centred on y 78. At update 30 it is 52 high at y 52; from update 40 on it
					// spans 26 to 130.
					Menu.drawPanel(g, 78 - 104 * (frameCounter - 20) / 20 / 2, 104 * (frameCounter - 20) / 20);
				} else if (frameCounter >= 40) {
					Menu.drawPanel(g, 26, 104);
				}
				
				if (scrollOffset != 0) {
					if (frameCounter > 40) {
						if (selectedItem < storyPageTextIds.length - 1) {
							SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[selectedItem], 20 / 2, scrollOffset, 180 + 8, 20 - 10, 0, frameCounter - 40);
						} else { // make a last line closer to center
							SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[selectedItem], 20 / 2, scrollOffset - 26, 180 + 8, 20 - 10, 0, frameCounter - 40);
						}
					}
				} else {
					SpriteRenderer.drawWrappedText(g, 1, storyPageTextIds[selectedItem], 20 / 2, scrollOffset, 180 + 8, 20 - 10, 0, 0);
					// This uses the same measuring pass as the confirmation screen, centred on 78:
					// 3 lines give 78 - 15 = 63. 78 is not a multiple of 5, so the measured value
					// is never 0 and each page is measured once.
					scrollOffset = 78 - SpriteRenderer.lineCount * 10 / 2;
				}
				
				itemY = 208 - SpriteRenderer.spriteDrawTable[187][4];
				itemX = 208 - SpriteRenderer.spriteDrawTable[187][3];
				int startX = 208 + SpriteRenderer.spriteDrawTable[187][3];
				
				// At update 40 the bar starts at 208 plus its width, then each update moves it a
				// third of the remaining gap, truncated toward zero. Any gap of 3 or more shrinks
				// to exactly 2 (for example 5, 4, 3, 2) and stops there, which is the value tested
				// here. Drawing at slideX - 2 then puts the bar's right edge on the screen edge.
				if (slideX != 208 - SpriteRenderer.spriteDrawTable[187][3] + 2) { // animate bar movement
					if (frameCounter == 40) {
					    slideX = startX;
					}
					if (frameCounter > 40 && frameCounter < 990000000 + 40) {
					    slideX += (itemX - slideX) / 3;
					}
				}
				
				if (frameCounter >= 40) {
					SpriteRenderer.drawSprite(187, slideX - 2, itemY, 0);
					// Sprite 188 is overlaid for 4 of every 40 updates.
					if (frameCounter % 40 < 4) SpriteRenderer.drawSprite(188, slideX - 2, itemY, 0);
				}
				
				if (selectedItem == storyPageTextIds.length - 1 && (frameCounter - 40) > Main.texts[storyPageTextIds[selectedItem][0]].length()) {
					Menu.draw(g);
				}
				break;
		}
		
		// black curtain opening.
		if (curtainOpenTimer > 0) {
			g.setColor(0);
			// Strips start every 34 pixels and are 34 + 4i high at the first value, so the screen
			// starts fully covered. Each update shortens them by 3 pixels.
			for (int i=0; i<6; i++) g.fillRect(0, 208 / 6 * i, 208, 34 - (curtainOpenTimer - 1) * 3 + i * 4);
		}
		
		// black curtain closing.
		if (curtainCloseTimer > 0) {
			g.setColor(0);
			// Strip heights grow by 3 pixels per update, with lower strips 4i pixels taller.
			for (int i=0; i<6; i++) g.fillRect(0, 208 / 6 * i, 208, curtainCloseTimer * 3 + i * 4);
		}
	} 
	
	// Draws the background of a menu screen in one of three styles.
	private void drawBackdrop(Graphics g, int style) {
	    int spriteId, posX, posY;
	    if (style == 0) {
		    drawColorBars(g, (0 + 208 / 2) - 156/ 2, 17, 156, 87);
			SpriteRenderer.drawSprite(0, 0, 0, 0);		
			g.setColor(76, 79, 12);
			g.fillRect(0, 211 - 37, 208, 2);
			for(int i=0; i<6; i++) {
				// Six ticks 34 pixels apart scroll left 10 pixels per frame, wrapping at 208.
				g.fillRect(208 - (34 * i + Main.ms_iFrame * 10) % 208, 211 - 37, 2, 17);
			}
			// This cycles through sprites 193 to 196, one step every 2 frames.
			spriteId = 193 + Main.ms_iFrame / 2 % 4;
			posX = 0 + 208 / 2; posY = 214 - 11;
		} else {
	        if (style == 1) {
                SpriteRenderer.drawSprite(12, 0, 0, 0);
		    	spriteId = 11;
            } else if (style == 2) {
                spriteId = 12;
            } else {
                return;
            }
	        posX = posY = 0;
		}
		SpriteRenderer.drawSprite(spriteId, posX, posY, 0);
	}	
	
	private static void drawColorBars(Graphics g, int x_point, int y_point, int total_width, int height) {
		int barX = 0, red = 145, green = 160, blue = 85;
		int total = total_width;
		int bar_count = 20; // 20 bars across the total width
		// From here bar_count holds the bar width: 156 / 20 = 7 pixels. The colour steps are then
		// 110/7/2 = 7, 95/7/2 = 6 and 170/7/2 = 12; outside state 3 they are quartered instead,
		// giving 3, 3 and 6.
		bar_count = total_width / bar_count;
		
		int red_step = 110 / bar_count / 2;
		int green_step = 95 / bar_count / 2;
		int blue_step = 170 / bar_count / 2;
		
		if (currentState != 3) {
			red_step = 110 / bar_count / 4;
			green_step = 95 / bar_count / 4;
			blue_step = 170 / bar_count / 4;
		}
		int frame_changed_bar = (Main.ms_iFrame / 2) % 200;
		while(barX < total) {
			// Colours brighten across the first half and darken across the second, clamped to
			// 0..255.
			if(barX < (total / 2)) {
				red += red_step;
				green += green_step;
				blue += blue_step;
			} else {
				red -= red_step;
				green -= green_step;
				blue -= blue_step;
			}
			if(red > 255) red = 255;
			if(red < 0) red = 0;
			if(green > 255) green = 255;
			if(green < 0) green = 0;
			if(blue > 255) blue = 255;
			if(blue < 0) blue = 0;
			g.setColor(red & 0xff, green & 0xff, blue & 0xff);
			// Every two frames the pattern shifts by one bar width, wrapping within total_width.
			g.fillRect(x_point + (barX + total + frame_changed_bar * bar_count) % total, y_point, bar_count, height);
			barX += bar_count;
		}
	}

	public final void handleInput() {
		// While any curtain is moving or held closed, all input is blocked, including the back
		// key.
		if (curtainOpenTimer > 0 || curtainCloseTimer > 0) return;
		// return to the previous screen.
		if ((currentState == 5) 
            || (currentState == 6) 
            || (currentState == 7)
            || (currentState == 14)
            || (currentState == 15)
            || (currentState == 8)
            || (currentState == 9)
            || (currentState == 10)
            || (currentState == 11)
            || (currentState == 12)) {
			if (Main.isKeyPressed(5, true)) {
				// Every state listed above needs a valid entry in stateTransitions. For example,
				// back from 5 goes to 10 (quit confirmation), from 9 to 8, and from 7 to 6.
				setNextState(stateTransitions[currentState]);
			} 
	    }
		
    	switch (currentState) {
    		case 1 :
    			// select the language and then move on to the sound screen.
    			Menu.update();
    			if (Menu.selected) {
    				languageIndex = Menu.selectedIndex;
    				Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
    				setNextState(2);
    				return;
    			}
    			break;
    			
    			// apply the sound choice made by the player.
    		case 2 :
    			Menu.update();
    			if (Menu.selected) {
    				if (Menu.selectedIndex == 0) { 
    					GameCanvas.soundEnabled = true;
    					GameCanvas.volumeIndex = 3; 
    				} else if (Menu.selectedIndex == 1) {
    					GameCanvas.soundEnabled = true;
    					GameCanvas.volumeIndex = 2;
    				} else if (Menu.selectedIndex == 2) {
    					GameCanvas.soundEnabled = true;
    					GameCanvas.volumeIndex = 1;					
    				} else if (Menu.selectedIndex == 3) {
    					GameCanvas.soundEnabled = false;
    				}
    				
    				setNextState(3);
    				return;
    			}
    			break;
    			
    		case 5 :
    			Menu.update();
    			if (Menu.selected) {
    				// New game goes to state 6 only when loadData(0) returns true and
    				// nameEntryState is not -2. Otherwise the name-entry screen opens.
    				if (Menu.selectedIndex == 0) setNextState(Main.loadData(0) && nameEntryState != -2 ? 6 : 14);
    				if (Menu.selectedIndex == 1) setNextState(8);
    				if (Menu.selectedIndex == 2) setNextState(11);
    				if (Menu.selectedIndex == 3) setNextState(12);
    				if (Menu.selectedIndex == 4) setNextState(10);
    				break;
    			}
    			break;
    			
    		case 6 :
    			Menu.update();
    			if (Menu.selected) {
    				if (Menu.selectedIndex == 0) setNextState(7);
    				if (Menu.selectedIndex == 1) {
    					Highscores.mode = 0;
    					GameCanvas.releasePlayer();
    					Main.StartMode(new Highscores());						
    				}
    				if (Menu.selectedIndex == menuItemCount - 1) setNextState(5);
    				break;
    			}
    			break;
    			
			case 7 :
				Menu.update();
				if (Menu.selected) {
					if (Menu.selectedIndex == 0) {
						Highscores.trackIndex = -1;
						Main.loadData(0);
						setNextState(14);
					}
					if (Menu.selectedIndex == 1) setNextState(6);
				}
				break;
			
    		case 8 :	
    			Menu.update();
    			if (Menu.confirmed) {
    				if (Menu.selectedIndex == 0) {
    					GameCanvas.releasePlayer();
    					GameCanvas.soundEnabled = true;
    					musicStartDelay = 15;
    					if (Menu.optionValues[0] == 0) {
    						GameCanvas.volumeIndex = 3;	// loudest
    					} else if (Menu.optionValues[0] == 1) {
    						GameCanvas.volumeIndex = 2;
    					} else if (Menu.optionValues[0] == 2) {
    						GameCanvas.volumeIndex = 1;
    					} else if (Menu.optionValues[0] == 3) { // last setting is sound off
    						GameCanvas.soundEnabled = false;
    						GameCanvas.volumeIndex = 0;
    						musicStartDelay = 0;
    					}
    				}
    				if (GameCanvas.feedbackEnabled && Menu.selectedIndex == menuItemCount - 2) {
    					if (GameCanvas.vibrateEnabled) {
    						GameCanvas.vibrateEnabled = false; 	// vibration off
    					} else {
    						GameCanvas.vibrateEnabled = true;
    						GameCanvas.vibrate(); 	// give user a feedback how strong vibration is
    					}
    				}
    			}
    			if (Menu.selected && Menu.selectedIndex == menuItemCount - 1) setNextState(9);
    			break;
    			
    		case 9 :
    			Menu.update();
    			if (Menu.selected) {
    				languageIndex = Menu.selectedIndex;
    				Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
    				// The reload above discarded the prefixed labels, so they are rebuilt here
    				// exactly once, matching state 4.
    				for (int i=0; i<4; i++) {
        				String slot = Main.texts[stringBase + 21 + i];
    					String prefix = Main.texts[stringBase + 7];
        				Main.texts[stringBase + 21 + i] = new StringBuffer().append(prefix).append(slot).toString();
        			}
    				setNextState(8);
    				return;
    			}
    			break;
    			
    		case 10 :
    			Menu.update();
    			if (Menu.selected) {
    				if (Menu.selectedIndex == 0) setNextState(13);
    				if (Menu.selectedIndex == 1) setNextState(5);
    				break;
    			}
    			break;
    			
    		case 11 :
    			
    			if (Main.isKeyPressed(2, true) && selectedItem > 0) {
    				selectedItem -= 1;
    			} else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
    				if (selectedItem < helpPageTextIds.length - 1) selectedItem += 1;
    				else setNextState(stateTransitions[currentState]);
    			}
    			break;
    			
			case 12 :
				// Cheat progress works as follows: key 0 takes cheatStep from 0 to 2, key 1 from 2
				// to 4, key 2 from 4 to 6, and key 3 or 4 from 6 to 8. An out-of-order key is
				// ignored rather than resetting progress. Only entering state 11 or 12 resets it.
				if (Main.isKeyPressed(2, true)) {
					if (selectedItem > 0) selectedItem -= 1;
					if (cheatStep > 3 && cheatStep < 6) cheatStep += 1;
				} else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
					if (selectedItem < creditLineIds.length - 1) { 
						selectedItem += 1;
					} else {
						setNextState(stateTransitions[currentState]);
					}
					
					// credits cheat: up, up, down, down, left, left, right, right
					if (cheatStep > 5 && cheatStep < 8 && cheatUnlocked == 0) {
						cheatStep += 1;
						if (cheatStep == 8) {
							Highscores.trackIndex = (byte) (Highscores.trackIds.length - 3);
							cheatUnlocked = 1;
							columnSelections[0] = 0;
							columnSelections[1] = 0;
							
							playerNames[0] = "Player One";
							playerNames[1] = "Typhon";
							Main.saveData(0);
							Main.saveData(1);
							break;
						}
					}
				} else if (Main.isKeyPressed(0, true)) {
					if (cheatStep < 2) cheatStep += 1;
				} else if (Main.isKeyPressed(1, true)) {
					if (cheatStep > 1 && cheatStep < 4) cheatStep += 1;
				}
				break;    			
    		
    		case 14 :
    			if (isEditingName) {				
    				// 35 is the MIDP key code for '#'. It both opens and closes editing.
    				if (Main.isKeyPressed(5, true) || GameCanvas.consumeKey(35, true)) { 
    					isEditingName = false;
    				} else if (GameCanvas.consumeGameAction(2, true) && cursorLetter > 0) {
    					cursorLetter -= 1;
    				} else if (GameCanvas.consumeGameAction(5, true) && cursorLetter < 15 - 1) {
    					cursorLetter += 1;
    				} else if (Main.isKeyPressed(4, true)) { // store the edited name.
    					char[] letters = new char[15];
    					for (int i=0; i<15; i++) {
    						letters[i] = alphabet[nameBuffer[i]];
    						// The indices are stored so that reopening the editor starts from the
    						// last saved name.
    						savedNames[activeColumn][columnSelections[activeColumn]][i] = nameBuffer[i];
    					}
    					// trim drops padding spaces (alphabet index 0) at both ends; inner spaces
    					// stay.
    					playerNames[activeColumn] = new String(letters).trim();
    					Main.texts[columnStringIds[activeColumn][columnSelections[activeColumn]]] = playerNames[activeColumn];
    					isEditingName = false;
    				}
    			} else if (GameCanvas.consumeKey(35, true)) {
    				isEditingName = true;
    				cursorLetter = 0;
    				for (int i=0; i<15; i++) {
    					nameBuffer[i] = savedNames[activeColumn][columnSelections[activeColumn]][i];
    				}
    			} else if (Main.isKeyPressed(0, true)) {
    				if (activeColumn > 0) activeColumn -= 1;				
    			} else if (Main.isKeyPressed(1, true)) {
    				if (activeColumn < 2 - 1) activeColumn += 1;
    			} else if (Main.isKeyPressed(2, true)) {
    				// Adding columnOptionCount keeps the operand non-negative, since Java's %
    				// keeps the sign. Option 0 wraps to 3.
    				columnSelections[activeColumn] = (byte) ((columnSelections[activeColumn] + columnOptionCount - 1) % columnOptionCount);
    				SpriteRenderer.setRequestedIds(new short[]{ 62, 5, 7, 8, 23 });
    				// Sprite 7 shows column 1's choice and sprite 8 shows column 0's, so both are
    				// reselected whichever column changed.
    				SpriteRenderer.setPaletteBytes(7, new byte[]{optionFrameIds[1][columnSelections[1]]});
    				SpriteRenderer.setPaletteBytes(8, new byte[]{optionFrameIds[0][columnSelections[0]]});			
            		SpriteRenderer.flushImageCache();
            		break;
    			} else if (Main.isKeyPressed(3, true)) {
    				columnSelections[activeColumn] = (byte) ((columnSelections[activeColumn] + columnOptionCount + 1) % columnOptionCount);
    				SpriteRenderer.setRequestedIds(new short[]{ 62, 5, 7, 8, 23 });
    				SpriteRenderer.setPaletteBytes(7, new byte[]{optionFrameIds[1][columnSelections[1]]});
    				SpriteRenderer.setPaletteBytes(8, new byte[]{optionFrameIds[0][columnSelections[0]]});			
            		SpriteRenderer.flushImageCache();
            		break;
    			} else if (Main.isKeyPressed(4, true)) {
    				// Key 4 confirms the current column and moves to the next. After column 1,
    				// both chosen names are copied into playerNames before leaving.
    				activeColumn++;
                    if (activeColumn > 2 - 1) {
                    	playerNames[0] = Main.texts[columnStringIds[0][columnSelections[0]]] ;
                    	playerNames[1] = Main.texts[columnStringIds[1][columnSelections[1]]] ;
                        if (Highscores.mode == 0) setNextState(15);
    				}
    			}
    			break;
    			
			case 15 :
				// The final menu only takes input once frameCounter - 40 has passed the last
				// page's text length, the same condition paint uses to draw it.
				if (selectedItem == storyPageTextIds.length - 1 && (frameCounter-40) > Main.texts[storyPageTextIds[selectedItem][0]].length()) {
					Menu.update();
					if (Menu.selected) {
						if (Menu.selectedIndex == 0) {
							Highscores.mode = 2;							
							curtainCloseTimer += 1;
						}
						if (Menu.selectedIndex == 1) {
							Highscores.mode = 0;
							curtainCloseTimer += 1;
						}
					}
				} else if (Main.isKeyPressed(4, true)) {
					if (frameCounter - 40 < Main.texts[storyPageTextIds[selectedItem][0]].length()) {
						// Skipping sets frameCounter so that frameCounter - 40 equals the text
						// length, the value the reveal count runs up to.
						frameCounter = Main.texts[storyPageTextIds[selectedItem][0]].length() + 40;
						if (slideX != 208 - SpriteRenderer.spriteDrawTable[187][3] + 2) {
						    // This snaps the bar to the same resting value the slide converges to,
						    // so the animation branch stops.
						    slideX = 208 - SpriteRenderer.spriteDrawTable[187][3] + 2;
						}
					} else if (selectedItem < storyPageTextIds.length - 1) {
						// Restarting at 40 skips the panel slide-in, and clearing scrollOffset
						// makes the next paint measure the new page.
						frameCounter = 40;
						scrollOffset = 0;
						selectedItem += 1;
					}
				}
				break;
    	}
	}
}
