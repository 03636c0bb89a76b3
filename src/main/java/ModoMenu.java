/*
 * Runs the game's front end as a state machine over states 0 to 15: timed splash images, language
 * and sound setup, an intro image with fades, the main menu and its submenus, options, help and
 * credits pages, name entry, paged text typed out beside a sliding portrait, and quitting. The
 * per-frame hooks update, handleInput and paint share progress through static fields, chiefly
 * state, pendingState and frameCount. handleInput reads keys and asks for a new state through
 * setPendingState, and the next update passes that request to enterState. enterState resets the
 * counters, loads the sprites, texts or Menu the state needs, and makes state and pendingState
 * equal. paint draws the current state and then overlays striped fade-in and fade-out bands, and
 * keys are ignored while either fade runs; a race starts through Main.StartMode(new RaceMode()).
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so language, sound settings, cheatActive, splashIndex and edited
 * names keep their values when a new ModoMenu is built; only portraitX and some lookup tables
 * belong to the instance.
 */
public final class ModoMenu extends Modo
{

    static
    {
        new Random();
    }

    /**
     * Progress through the credits key sequence, from 0 to 8; enterState resets it to 0 on
     * entering states 11 and 12, and 8 means the sequence was completed.
     */
    public static byte cheatStep;
    /**
     * Current state, 0 to 15; it picks the branch taken in update, paint and handleInput and
     * indexes backStates, titleIds and menuItems.
     */
    public static int state;
    /**
     * Requested next state; while it differs from state, the next call to update passes it to
     * enterState, so a change asked for during input takes effect only then.
     */
    public static int pendingState;
    /**
     * Sum of Main.ms_iFrameTicks since the last enterState, which resets it; only update adds to
     * it.
     */
    public static int elapsedTicks;
    /**
     * Updates since the last enterState; it times state 3, the arrow and prompt animations, the
     * growing panel in state 15 and, as frameCount - 40, the number of typed characters shown.
     */
    public static int frameCount;
    /**
     * Becomes 1 once the credits sequence completes; while it is 0 the submenu of state 6 hides
     * its third row and the sequence can still finish.
     */
    public static byte cheatActive = 0;
    public static int language;
    /**
     * Fade-in counter: 0 is idle, and from 1 update counts it up each frame until it passes 18 and
     * returns to 0, while paint draws shrinking black bands.
     */
    public static int fadeInTimer;
    /**
     * Fade-out counter: counts up from 1 and then holds at 22, because update lowers it again
     * whenever it passes 22; paint draws growing black bands over the screen.
     */
    public static int fadeOutTimer;
    /**
     * Number of rows in the menu last built for states 6 and 8; handleInput compares
     * Menu.selectedIndex with itemCount - 1 and itemCount - 2 to find the last rows.
     */
    public static int itemCount;
    public static byte startLevel = -1;
    // State to return to when the back key is pressed, indexed by state
    public final byte backStates[] = 
    {
        -1, -1, -1, -1, -1, 10, 5, 6, 5, 8, 
        5, 5, 5, -1, 5, 5
    }

;
    /**
     * Added to most text ids below before they index Main.texts; ids stored as byte must stay
     * within -128 to 127 after the addition, so textBase + 78 must not exceed 127.
     */
    public static final byte textBase = Main.textOffset;
    /**
     * Title text id for each state, passed to Menu.open; states without their own title use
     * Main.texts[5].
     */
    public static final byte titleIds[] = 
    {
        5, 5, (byte)(textBase + 78), 5, 5, 5, 5, 5, 5, 5, 
        (byte)(textBase + 13), 5, 5, 5, 5, 5
    }

;
    /**
     * Menu rows for each state, indexed by state, with null where the state opens no Menu from
     * this table. Each row is an array of text ids; a row with several ids, such as row 0 of state
     * 8, holds several choices that Menu.setOption selects between. The rows for states 1 and 9
     * hold plain 0 to 4, and that row index is used as the language index.
     */
    public static final byte menuItems[][][] = 
 {
        null, {
            {
                0
            }, {
                1
            }, {
                2
            }, {
                3
            }, {
                4
            }
        }, {
            {
                (byte)(textBase + 21)
            }, {
                (byte)(textBase + 22)
            }, {
                (byte)(textBase + 23)
            }, {
                (byte)(textBase + 24)
            }
        }, null, {
            {
                (byte)(textBase + 2)
            }, {
                (byte)(textBase + 3)
            }, {
                (byte)(textBase + 10)
            }, {
                (byte)(textBase + 11)
            }, {
                (byte)(textBase + 5)
            }
        }, {
            {
                (byte)(textBase + 2)
            }, {
                (byte)(textBase + 3)
            }, {
                (byte)(textBase + 10)
            }, {
                (byte)(textBase + 11)
            }, {
                (byte)(textBase + 5)
            }
        }, {
            {
                (byte)(textBase + 18)
            }, {
                (byte)(textBase + 19)
            }, {
                (byte)(textBase + 58)
            }, {
                (byte)(textBase + 17)
            }
        }, {
            {
                (byte)(textBase + 0)
            }, {
                (byte)(textBase + 1)
            }
        }, {
            {
                (byte)(textBase + 21), (byte)(textBase + 22), (byte)(textBase + 23), (byte)(textBase + 24)
            }, {
                (byte)(textBase + 8), (byte)(textBase + 9)
            }, {
                (byte)(textBase + 12)
            }, {
                (byte)(textBase + 17)
            }
        }, {
            {
                0
            }, {
                1
            }, {
                2
            }, {
                3
            }, {
                4
            }
        }, {
            {
                (byte)(textBase + 0)
            }, {
                (byte)(textBase + 1)
            }
        }, null, null, null, null, null
    }

;
    public static int splashPhase;
    /**
     * Update countdown for the menu sound: in states 3 and above each update lowers it, and when
     * it reaches 1 the player is released and sound 0 is played. From 3 the sound starts on the
     * second update spent in those states; the options screen sets 15 to replay it at a new
     * volume, or 0 to stay silent.
     */
    public static int soundDelay;
    /**
     * Time in milliseconds when the current splash image appeared; splashNow is compared with it
     * so each image stays for 2500 ms.
     */
    public static long splashStart;
    public static long splashNow;
    /**
     * Which splash is showing, 0 to 2; paint draws only indices 0 and 1, so the last 2500 ms
     * before state 1 show a black screen.
     */
    public static int splashIndex;
    /**
     * splashImages[i] is the imageCache slot measured to centre splash i, and splashSprites[i] is
     * the sprite actually drawn at that centre.
     */
    public static final byte splashImages[] = 
    {
        9, 10, 11
    }

, splashSprites[] = 
    {
        13, 14, 15
    }

;
    /**
     * Background colour under each splash; setColor(int) ignores the high byte, so 0xffffffff
     * gives white.
     */
    public static final int splashColors[] = 
    {
        0xffffffff, 0, 0
    }

;
    /**
     * Half the size of the current splash image, used to centre it at 88, 102 on the 176 by 204
     * screen.
     */
    public static int splashHalfWidth;
    public static int splashHalfHeight;
    /**
     * Page index shared by the help, credits and paged-text states; enterState resets it for
     * states 11, 12 and 15.
     */
    public static byte page;
    /**
     * Each credits page lists Main.texts indices, some with textBase added and some without; paint
     * spaces the entries of a page evenly down the screen.
     */
    public final byte creditsPages[][] = {
        {
            26, 27, 28
        }
        , {
            (byte)(textBase + 32), 13, 5, (byte)(textBase + 33), 14, 5, 29, 13
        }
        , {
            13, 6, 5, 14, 7
        }
        , {
            (byte)(textBase + 35), 5, (byte)(textBase + 36), 8
        }
        , {
            (byte)(textBase + 37), 5, (byte)(textBase + 38), 9, 5, (byte)(textBase + 39), 10, 5, (byte)(textBase + 40), 11, 
            5, (byte)(textBase + 41), 12
        }
    }

;
    /**
     * Vertical text position shared by several states; 0 means not yet measured, so paint first
     * measures the text and stores a centred value. The credits page reuses it as line spacing.
     */
    public static int textY;
    public final int helpBase = textBase + 81;
    /**
     * Fourteen help pages, each a list of Main.texts ids for drawWrappedText; the counter at the
     * bottom shows page + 1 over helpPages.length.
     */
    public final int helpPages[][] = {
        {
            helpBase - 2, 5, helpBase + 0
        }
        , {
            helpBase - 2, 5, helpBase + 1
        }
        , {
            helpBase - 2, 5, helpBase + 2
        }
        , {
            helpBase - 2, 5, helpBase + 3
        }
        , {
            helpBase - 2, 5, helpBase + 4
        }
        , {
            helpBase - 2, 5, helpBase + 5
        }
        , {
            helpBase - 2, 5, helpBase + 6
        }
        , {
            helpBase - 2, 5, helpBase + 7
        }
        , {
            helpBase - 1, 5, helpBase + 8, 5, helpBase + 9
        }
        , {
            helpBase - 1, 5, helpBase + 10
        }
        , {
            helpBase - 1, 5, helpBase + 12
        }
        , {
            helpBase - 1, 5, helpBase + 13
        }
        , {
            helpBase - 1, 5, helpBase + 14
        }
        , {
            helpBase - 1, 5, helpBase + 11
        }
    }

;
    /**
     * Name row acted on, 0 or 1, in the name screen; the arrows and the preset-cycling keys follow
     * it.
     */
    public static byte selectedRow;
    /**
     * Chosen preset, 0 to nameCount - 1, for each of the two name rows; it indexes nameIds,
     * nameChars and portraitFrames.
     */
    public static byte nameChoice[] = 
    {
        0, 0
    }

;
    /**
     * Main.texts index of each preset name per row, used without textBase; an edited name is
     * written over its entry in Main.texts.
     */
    public static final byte nameIds[][] = {
        {
            16, 17, 18, 19
        }
        , {
            20, 21, 22, 23
        }
    }

;
    /**
     * Four presets per row; it is the modulus when cycling nameChoice.
     */
    public static final int nameCount = nameIds[1].length;
    /**
     * Value passed to SpriteRenderer.setPaletteBytes for each row and choice: portraitFrames[0]
     * goes with sprite 8 and portraitFrames[1] with sprite 7.
     */
    public final byte portraitFrames[][] = {
        {
            -1, 3, 4, 5
        }
        , {
            -1, 0, 1, 2
        }
    }

;
    /**
     * True while the letter editor is open in the name screen; it switches both handleInput and
     * paint between the preset view and the editor.
     */
    public static boolean editing;
    public static final byte fontHeight = SpriteRenderer.glyphHeight[0];
    public static final byte markerSize = SpriteRenderer.defaultBaseline;
    /**
     * Letter position in editBuffer, kept within 0 to 14 by handleInput.
     */
    public static int cursor;
    /**
     * Signed hold counter for letter scrolling: it grows while game action 1 is held, falls while
     * action 6 is held, and returns to 0 when neither is.
     */
    public static int holdCounter;
    /**
     * Width of "W" in font 0, used as a fixed cell width for every letter in the editor.
     */
    public static final int charWidth = SpriteRenderer.measureText(0, String.valueOf("W"), 1);
    /**
     * Left edge that centres 14 cells on the 176-pixel screen: with charWidth 8 it is (176 - 112)
     * / 2 = 32, and the 15 letters are drawn from editLeft + 1 in steps of charWidth.
     */
    public static final int editLeft = (176 - charWidth * 14) / 2;
    /**
     * 53 characters; editBuffer and nameChars hold indices into this array, not characters.
     */
    public static char alphabet[] = new char[53];
    // Default names as indices into the alphabet, per row and choice
    public static byte nameChars[][][] = {
        {
            {
                19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 
                29, 37, 0, 0, 0
            }, {
                10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 
                31, 40, 0, 0, 0
            }, {
                4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 
                49, 27, 46, 31, 44
            }, {
                6, 44, 40, 37, 35, 31, 0, 5, 40, 33, 
                38, 27, 40, 30, 0
            }
        }, {
            {
                2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 
                38, 38, 51, 0, 0
            }, {
                1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 
                33, 31, 44, 0, 0
            }, {
                13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 
                42, 44, 35, 40, 46
            }, {
                8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 
                0, 0, 0, 0, 0
            }
        }
    }

;
    /**
     * Working copy of the 15 letter indices of the name being edited; it is written back to
     * nameChars only when the edit is confirmed.
     */
    public static byte editBuffer[] = new byte[15];
    /**
     * Current names of the two players, set from the chosen presets or from a confirmed edit.
     */
    public static String playerNames[] = new String[nameCount];
    /**
     * Set to -1 on entering the name screen; row 0 of the main menu opens the name screen instead
     * of the submenu when Main.loadData(0) returns false or this flag is -2.
     */
    public static byte nameEntryFlag;
    /**
     * Text shown in state 7, as a one-entry id list for drawWrappedText.
     */
    public final int newGameText[] = {
        textBase + 6
    }

;
    /**
     * Pages typed out in state 15; only element 0 of each page is measured when timing the typing,
     * and the last page ends with a Menu.
     */
    public final int storyPages[][] = {
        {
            textBase + 112
        }
        , {
            textBase + 115
        }
        , {
            textBase + 113
        }
        , {
            textBase + 121
        }
    }

;
    /**
     * Portrait position in state 15, drawn 2 pixels left of this value; the value 176 - width + 2
     * marks a slide cut short by a key press and stops further easing.
     */
    public int portraitX;

    static
    {
        // Space, then 'A'..'Z', then 'a'..'z'
        alphabet[0] = ' ';
        for(int i = 1; i < 27; i++)
            alphabet[i] = (char)(65 + (i - 1));

        // Lower case follows at 65 + (i + 5): i = 27 gives 97, 'a', and i = 52 gives 122, 'z'.
        for(int i = 27; i < 53; i++)
            alphabet[i] = (char)(65 + (i + 5));

        nameEntryFlag = 0;
    }

    /**
     * Loads the texts for the current language, requests the base sprites, clears the pause flag,
     * sets the frame delay to 15 and enters initialState directly, without going through
     * pendingState. itemCount counted here is replaced by enterState when states 6 or 8 build
     * their menus.
     */
    public ModoMenu(int initialState)
    {
        System.out.println("New ModoMenu !!");
        Main.ms_bPausado = false;
        soundDelay = 3;
        Main.setFrameDelay(15);
        itemCount = 0;
        itemCount++;
        if(GameCanvas.feedbackEnabled)
            itemCount++;
        Main.texts = Main.Load1DStringArray(Main.languageFiles[language], 0);
        SpriteRenderer.setRequestedIds(new short[] {
            5, 23
        });
        SpriteRenderer.setPaletteBytes(23, new byte[] {
            12
        });
        SpriteRenderer.flushImageCache();
        enterState(initialState);
    }

 /**
  * Empty hook; this mode does nothing extra when shown.
  */
 public final void onShow()
    {
    }

    /**
     * Only records the request; enterState runs on the next update, so input and drawing before
     * then still see the old state.
     */
    private static void setPendingState(int newState)
    {
        pendingState = newState;
    }

    /**
     * Clears frameCount, elapsedTicks, fadeOutTimer and both GameCanvas effect indices, then loads
     * what newState needs and finally sets state and pendingState to it so update does not enter
     * it again. States with no case get only the resets. Branches that change the requested
     * sprites call flushImageCache before the images are used, and state 0 reads imageCache right
     * after, so that order must stay.
     */
    private static void enterState(int newState)
    {
        frameCount = 0;
        elapsedTicks = 0;
        fadeOutTimer = 0;
        GameCanvas.bottomEffectIndex = 0;
        GameCanvas.rightEffectIndex = 0;
        switch(newState)
        {
        default:
            break;

        case 0: // '\0'
            SpriteRenderer.setRequestedIds(new short[] {
                5, 9, 10, 23
            });
            SpriteRenderer.setPaletteBytes(23, new byte[] {
                12
            });
            SpriteRenderer.flushImageCache();
            Main.texts = Main.Load1DStringArray(Main.languageFiles[language], 0);
            splashStart = System.currentTimeMillis();
            splashPhase = 0;
            // Half the image size centres the splash at 88, 102, the middle of the 176 by 204
            // screen.
            splashHalfWidth = ((Image)SpriteRenderer.imageCache[splashImages[splashIndex]][0]).getWidth() / 2;
            splashHalfHeight = ((Image)SpriteRenderer.imageCache[splashImages[splashIndex]][0]).getHeight() / 2;
            // Display.vibrate(0) stops any vibration and returns whether vibration can be
            // controlled; the result decides whether a vibration row appears in the options menu.
            GameCanvas.feedbackEnabled = Main.display.vibrate(0);
            break;

        case 1: // '\001'
        case 2: // '\002'
            GameCanvas.bottomEffectIndex = 1;
            SpriteRenderer.setRequestedIds(new short[] {
                62, 5, 23, 66
            });
            SpriteRenderer.setPaletteBytes(23, new byte[] {
                12
            });
            SpriteRenderer.flushImageCache();
            // States 1 and 2 share a background and open their menu centred at x 88, y 126.
            Menu.open(menuItems[newState], Main.texts[titleIds[newState]], (short)88, (short)126, 0);
            break;

        case 3: // '\003'
            SpriteRenderer.setRequestedIds(new short[] {
                4, 5, 23
            });
            SpriteRenderer.flushImageCache();
            fadeInTimer = 1;
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 9: // '\t'
            // State 4 starts a fade-in and puts the text Main.texts[textBase + 7] in front of the
            // four texts at textBase + 21 to 24, which the sound menu and the volume option show;
            // states 5, 7 and 9 set the effect indices instead.
            if(newState != 4)
            {
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
            } else
            {
                fadeInTimer = 1;
                for(int i = 0; i < 4; i++)
                {
                    String label = Main.texts[textBase + 21 + i];
                    Main.texts[textBase + 21 + i] = (new StringBuffer()).append(Main.texts[textBase + 7]).append(label).toString();
                }

            }
            SpriteRenderer.setRequestedIds(new short[] {
                0, 2, 5, 62, 63, 23
            });
            SpriteRenderer.setPaletteBytes(23, new byte[] {
                12
            });
            SpriteRenderer.flushImageCache();
            RaceMode.gameKind = 0;
            Menu.open(menuItems[newState], Main.texts[titleIds[newState]], (short)88, (short)126, 0);
            // 0 makes paint measure the new-game text before it is drawn.
            if(newState == 7)
                textY = 0;
            break;

        case 6: // '\006'
            GameCanvas.bottomEffectIndex = 1;
            GameCanvas.rightEffectIndex = 2;
            // menuItems[6] has 4 rows, so the menu has 4 rows when cheatActive is set and 3 rows,
            // built from rows 0, 1 and 3, when it is not.
            itemCount = menuItems[newState].length;
            if(cheatActive == 0)
                itemCount--;
            // Row 2 of menuItems[6] is shown only with the credits code; menuItems[6][3] is always
            // the last row.
            byte items[][] = new byte[itemCount][];
            items[0] = menuItems[6][0];
            items[1] = menuItems[6][1];
            if(cheatActive != 0)
                items[2] = menuItems[6][2];
            items[itemCount - 1] = menuItems[6][3];
            Menu.open(items, Main.texts[titleIds[newState]], (short)88, (short)126, 0);
            break;

        case 8: // '\b'
            GameCanvas.bottomEffectIndex = 1;
            GameCanvas.rightEffectIndex = 2;
            // One volume row, an optional vibration row and a last row: with feedback the rows are
            // 0, 1 and 2; without it itemCount is 2, the last row is index 1 and itemCount - 2 is
            // the volume row.
            itemCount = 1;
            itemCount++;
            if(GameCanvas.feedbackEnabled)
                itemCount++;
            byte optionItems[][] = new byte[itemCount][];
            optionItems[0] = menuItems[newState][0];
            if(GameCanvas.feedbackEnabled)
                optionItems[itemCount - 2] = menuItems[newState][1];
            optionItems[itemCount - 1] = menuItems[newState][2];
            Menu.open(optionItems, Main.texts[titleIds[newState]], (short)88, (short)126, 0);
            // Volume levels 3, 2 and 1 show as options 0, 1 and 2, and sound off as option 3, the
            // inverse of the mapping in handleInput; vibration on is option 0 and off is option 1.
            if(GameCanvas.soundEnabled)
                Menu.setOption(0, 3 - GameCanvas.volumeIndex);
            else
                Menu.setOption(0, 3);
            if(GameCanvas.feedbackEnabled)
                if(GameCanvas.vibrateEnabled)
                    Menu.setOption(itemCount - 2, 0);
                else
                    Menu.setOption(itemCount - 2, 1);
            break;

        case 10: // '\n'
            GameCanvas.bottomEffectIndex = 1;
            GameCanvas.rightEffectIndex = 2;
            Menu.open(menuItems[newState], Main.texts[titleIds[newState]], (short)88, (short)126, 1);
            break;

        case 11: // '\013'
        case 12: // '\f'
            SpriteRenderer.setRequestedIds(new short[] {
                62, 2, 5, 23
            });
            SpriteRenderer.setPaletteBytes(23, new byte[] {
                12
            });
            SpriteRenderer.flushImageCache();
            GameCanvas.bottomEffectIndex = 3;
            GameCanvas.rightEffectIndex = 2;
            page = 0;
            cheatStep = 0;
            break;

        case 13: // '\r'
            // Main.saveData(2) runs before Main.ms_Main.quit(), so leaving through this state
            // saves first.
            Main.saveData(2);
            Main.ms_Main.quit();
            break;

        case 14: // '\016'
            GameCanvas.bottomEffectIndex = 1;
            GameCanvas.rightEffectIndex = 2;
            editing = false;
            // Both rows start at preset 0 with row 0 selected and the editor closed.
            nameChoice[0] = nameChoice[1] = 0;
            selectedRow = 0;
            nameEntryFlag = -1;
            SpriteRenderer.setRequestedIds(new short[] {
                62, 5, 7, 8, 23
            });
            SpriteRenderer.flushImageCache();
            break;

        case 15: // '\017'
            GameCanvas.bottomEffectIndex = 3;
            GameCanvas.rightEffectIndex = 2;
            SpriteRenderer.setRequestedIds(new short[] {
                62, 5, 23, 60, 
                61
            });
            SpriteRenderer.flushImageCache();
            page = 0;
            textY = 0;
            // Increments rather than sets fadeInTimer, so from 0 it starts the fade at 1 and a
            // fade already running just moves one step on.
            fadeInTimer++;
            Main.saveData(0);
            break;
        }
        // Assigned after the switch so that a state entered directly, as state 0 enters state 1
        // from update, is not entered a second time by the pendingState check.
        pendingState = newState;
        state = newState;
    }

 /**
  * Applies any pending state, runs the timed logic of the current state, steps both fade counters
  * and the sound countdown, then adds the frame's ticks and 1 to frameCount.
  */
 public final void update()
    {
        if(pendingState != state)
            enterState(pendingState);
        switch(state)
        {
        default:
            break;

        case 0: // '\0'
            // Phase 2 was set on an earlier update, after the last image had been up for 2500 ms;
            // returning here skips the fade, sound and frame counters for this update.
            if(splashPhase == 2)
            {
                enterState(1);
                return;
            }
            splashNow = System.currentTimeMillis();
            if(splashNow - splashStart > 2500L)
            {
                // Each image stays 2500 ms; after index 2 the phase ends and the next update opens
                // state 1, while Math.min keeps the index at most 2.
                if(splashIndex == 2)
                    splashPhase = 2;
                else
                {
                    splashStart = System.currentTimeMillis();
                    splashIndex = Math.min(2, splashIndex + 1);
                    splashHalfWidth = ((Image)SpriteRenderer.imageCache[splashImages[splashIndex]][0]).getWidth() / 2;
                    splashHalfHeight = ((Image)SpriteRenderer.imageCache[splashImages[splashIndex]][0]).getHeight() / 2;
                }
            }
            break;

        case 3: // '\003'
            // paint starts the fade-out at frame 60, so the 20 frames before frame 80 let it cover
            // the screen before Main.loadData(2) and the move to state 4.
            if(frameCount > 80)
            {
                Main.loadData(2);
                setPendingState(4);
            }
            break;

        case 4: // '\004'
            // fadeInTimer returns to 0 about 18 updates after enterState set it to 1, and state 5
            // follows.
            if(fadeInTimer == 0)
                setPendingState(5);
            break;

        case 14: // '\016'
            // Held keys scroll the letter under the cursor, repeating after a delay
            if(GameCanvas.consumeGameAction(1, false))
                holdCounter++;
            else
            if(GameCanvas.consumeGameAction(6, false))
                holdCounter--;
            else
                holdCounter = 0;
            // The first frame of a hold steps once, and after 15 held frames it steps on every
            // third frame. Adding alphabet.length - 1 modulo 53 steps back with wrap, so 0 becomes
            // 52; the other branch steps forward, so 52 becomes 0.
            if(holdCounter == 1 || holdCounter > 15 && frameCount % 3 == 0)
                editBuffer[cursor] = (byte)((editBuffer[cursor] + (alphabet.length - 1)) % alphabet.length);
            else
            if(holdCounter == -1 || holdCounter < -15 && frameCount % 3 == 0)
                editBuffer[cursor] = (byte)((editBuffer[cursor] + 1) % alphabet.length);
            break;

        case 15: // '\017'
            if(frameCount == 990000040 && page < storyPages.length - 1)
            {
                frameCount = 40;
                textY = 0;
                page++;
            }
            // Fires only on the frame where frameCount - 40 equals the length of the last page's
            // text: 120 characters open the menu at frameCount 160. paint and handleInput test for
            // greater than, so the menu is drawn and used from the next frame.
            if(page == storyPages.length - 1 && frameCount - 40 == Main.texts[storyPages[page][0]].length())
                Menu.open(menuItems[10], Main.texts[titleIds[11]], (short)88, (short)(textY + 25), 1);
            // After a choice in the final menu has run the fade-out past 17, the race mode starts
            // with the gameKind set by that choice.
            if(fadeOutTimer > 17)
            {
                GameCanvas.releasePlayer();
                Main.StartMode(new RaceMode());
            }
            break;
        }
        // Counts from 1 to 18 and then drops to 0, so a fade-in lasts 18 updates.
        if(fadeInTimer > 0)
        {
            fadeInTimer++;
            if(fadeInTimer > 18)
                fadeInTimer = 0;
        }
        if(fadeOutTimer > 0)
        {
            fadeOutTimer++;
            // Holds the counter at 22, with the screen fully covered, until enterState clears it.
            if(fadeOutTimer > 22)
                fadeOutTimer--;
        }
        // The countdown only runs from state 3 on, so states 0 to 2 play no sound from here.
        if(state >= 3 && soundDelay > 0)
        {
            soundDelay--;
            if(soundDelay == 1)
            {
                GameCanvas.releasePlayer();
                GameCanvas.playSound(0, 99);
            }
        }
        // Not reached on the update where the splash hands over to state 1, since that branch
        // returns early.
        elapsedTicks += Main.ms_iFrameTicks;
        frameCount++;
    }

 /**
  * Draws the current state and then the fade bands; it also starts the state 3 fade-out and stores
  * measured text positions in textY, so some state changes happen while painting.
  */
 public final void paint(Graphics graphics)
    {
        switch(state)
        {
        default:
            break;

        case 0: // '\0'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            // Only indices 0 and 1 are drawn, each centred on its own background colour; index 2
            // and phase 2 leave the screen black.
            if(splashPhase < 2 && splashIndex < 2)
            {
                graphics.setColor(splashColors[splashIndex]);
                graphics.fillRect(0, 0, 176, 204);
                SpriteRenderer.drawSprite(splashSprites[splashIndex], 88 - splashHalfWidth, 102 - splashHalfHeight, 0);
            }
            break;

        case 3: // '\003'
            SpriteRenderer.drawSprite(15, 0, 0, 0);
            // The fade-out of state 3 starts here at frame 60, and update moves on after frame 80.
            if(frameCount == 60)
                fadeOutTimer = 1;
            break;

        case 1: // '\001'
        case 2: // '\002'
            paintBackground(graphics, 1);
            Menu.draw(graphics);
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
            paintBackground(graphics, 0);
            Menu.draw(graphics);
            if(state == 9)
                SpriteRenderer.drawWrappedText(graphics, 0, storyPages[2], 0, 0, 159, 10, 0, 0);
            break;

        case 7: // '\007'
            if(textY != 0)
            {
                paintBackground(graphics, 0);
                Menu.drawPanel(graphics, 36, 112);
                SpriteRenderer.drawWrappedText(graphics, 0, newGameText, 8, textY, 159, 10, 0, -1);
                Menu.draw(graphics);
                break;
            }
            // First pass only measures the text to centre it
            SpriteRenderer.drawWrappedText(graphics, 0, newGameText, 8, textY, 159, 10, 0, 0);
            // Centres the measured lines about y 64 with 10-pixel lines: 3 lines give 64 - 30 / 2
            // = 49.
            textY = 64 - SpriteRenderer.lineCount * 10 / 2;
            break;

        case 11: // '\013'
            paintBackground(graphics, 2);
            SpriteRenderer.drawWrappedText(graphics, 0, helpPages[page], 17, 20, 141, 13, 0, -1);
            // Page counter such as 1/14 at the bottom centre.
            SpriteRenderer.drawText(graphics, 0, (new StringBuffer()).append(page + 1).append("/").append(helpPages.length).toString(), 88, 199, 0, 9);
            break;

        case 12: // '\f'
            int y = 0;
            // Splits the 204-pixel height into n + 1 gaps for n lines: 3 lines give 51, so the
            // lines land at y 46, 97 and 148.
            textY = 204 / (creditsPages[page].length + 1);
            paintBackground(graphics, 2);
            for(int i = 0; i < creditsPages[page].length; i++)
                SpriteRenderer.drawText(graphics, 0, Main.texts[creditsPages[page][i]], 88, (y += textY) - 5, 0, 1);

            // Shown for 15 of every 20 frames once the key sequence has reached step 8.
            if(cheatStep == 8 && Main.ms_iFrame % 20 < 15)
                SpriteRenderer.drawText(graphics, 0, "CHEAT ON", 88, 202, 0, 9);
            break;

        case 14: // '\016'
            paintBackground(graphics, 2);
            SpriteRenderer.drawSprite(7, 88, 102, 0);
            SpriteRenderer.drawSprite(8, 88, 102, 0);
            if(editing)
            {
                graphics.setColor(31, 37, 22);
                graphics.fillRect(0, 119, 176, 51);
                graphics.setColor(143, 194, 104);
                graphics.fillRect(0, 119, 176, 1);
                graphics.fillRect(0, 170, 176, 1);
                graphics.setColor(0xffffff);
                // Blinking triangles above and below the cursor letter
                if(Main.ms_iFrame % 6 != 1)
                {
                    // Each of the markerSize / 2 rows is 2 pixels narrower than the row nearer the
                    // letter and keeps its centre at editLeft + charWidth * cursor; the markers
                    // are hidden one frame in six.
                    for(int i = 0; i < markerSize / 2; i++)
                        graphics.fillRect(editLeft + charWidth * cursor + i - markerSize / 2, 131 - i, markerSize - i * 2, 1);

                }
                if(Main.ms_iFrame % 6 != 1)
                {
                    for(int i = 0; i < markerSize / 2; i++)
                        graphics.fillRect(editLeft + charWidth * cursor + i - markerSize / 2, 136 + fontHeight + 5 + i, markerSize - i * 2, 1);

                }
                // Each of the 15 cells shows alphabet[editBuffer[i]].
                for(int i = 0; i < 15; i++)
                    SpriteRenderer.drawText(graphics, 0, String.valueOf(alphabet[editBuffer[i]]), editLeft + 1 + charWidth * i, 136, 0, 1);

                // Main.texts[textBase + 97] is drawn at 88, 102 above the editor band, which spans
                // y 119 to 170.
                SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 97], 88, 102, 0, 1);
                break;
            }
            // Preset view: two panels, each with its label above and the chosen name for row 0 at
            // y 119 and row 1 at y 153.
            Menu.drawPanel(graphics, 120, Menu.itemHeight);
            Menu.drawPanel(graphics, 154, Menu.itemHeight);
            SpriteRenderer.drawText(graphics, 0, Main.texts[nameIds[0][nameChoice[0]]], 88, 119, 0, 1);
            SpriteRenderer.drawText(graphics, 0, Main.texts[nameIds[1][nameChoice[1]]], 88, 153, 0, 1);
            SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 60], 88, 103, 0, 1);
            SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 59], 88, 137, 0, 1);
            // Half the selected name's width plus 3 sets how far the arrows sit from the centre at
            // x 88.
            int halfWidth = SpriteRenderer.measureText(0, Main.texts[nameIds[selectedRow][nameChoice[selectedRow]]], 0) / 2 + 3;
            // Row 0 gives 119 + itemHeight / 2 - 1 and row 1 gives 153 + itemHeight / 2 - 1, the
            // middle of that row's panel.
            int arrowY = 102 + (17 + 17 * (selectedRow * 2)) + Menu.itemHeight / 2 - 1;
            graphics.setColor(255, 255, 255);
            // frameCount % 16 / 4 pushes both arrows outward by 0 to 3 pixels, one step every 4
            // frames; the three rectangles on each side form a bar and a tip, mirrored on the
            // right.
            graphics.fillRect(88 - halfWidth - frameCount % 16 / 4 - 6, arrowY, 6, 3);
            graphics.fillRect(88 - halfWidth - frameCount % 16 / 4 - 7, arrowY + 1, 1, 1);
            graphics.fillRect(88 - halfWidth - frameCount % 16 / 4 - 5, arrowY - 1, 1, 5);
            graphics.fillRect(88 + halfWidth + frameCount % 16 / 4, arrowY, 6, 3);
            graphics.fillRect(88 + halfWidth + frameCount % 16 / 4 + 6, arrowY + 1, 1, 1);
            graphics.fillRect(88 + halfWidth + frameCount % 16 / 4 + 4, arrowY - 1, 1, 5);
            // The prompt shows for 12 of every 20 frames.
            if(frameCount % 20 < 12)
                SpriteRenderer.drawText(graphics, 0, (new StringBuffer()).append(Main.texts[textBase + 96]).append(Main.texts[textBase + 97]).toString(), 88, 201, 0, 9);
            break;

        case 15: // '\017'
            paintBackground(graphics, 2);
            if(frameCount > 20 && frameCount < 40)
            {
                // Between frames 20 and 40 the panel grows about y 75: at frame 30 the height is
                // 102 * 10 / 20 = 51 and the top 75 - 25 = 50; from frame 40 it stays at y 24 with
                // height 102.
                int boxY = 75 - 102 * (frameCount - 20) / 20 / 2;
                int boxHeight = 102 * (frameCount - 20) / 20;
                Menu.drawPanel(graphics, boxY, boxHeight);
            } else
            if(frameCount >= 40)
                Menu.drawPanel(graphics, 24, 102);
            // Once textY is set, frameCount - 40 characters are revealed; the last page is drawn
            // 25 pixels higher, leaving room for the Menu that update opens at textY + 25.
            if(textY != 0)
            {
                if(frameCount > 40)
                    if(page < storyPages.length - 1)
                        SpriteRenderer.drawWrappedText(graphics, 1, storyPages[page], 8, textY, 159, 10, 0, frameCount - 40);
                    else
                        SpriteRenderer.drawWrappedText(graphics, 1, storyPages[page], 8, textY - 25, 159, 10, 0, frameCount - 40);
            } else
            {
                SpriteRenderer.drawWrappedText(graphics, 1, storyPages[page], 10, textY, 159, 10, 0, 0);
                // Centres the lines about y 75, the middle of the panel: 4 lines give 75 - 20 =
                // 55.
                textY = 75 - SpriteRenderer.lineCount * 10 / 2;
            }
            // The portrait rests against the bottom and right edges. It starts one
            // SpriteRenderer.spriteDrawTable[187][3] beyond the right edge.
            int portraitY = 204 - SpriteRenderer.spriteDrawTable[187][4];
            int targetX = 176 - SpriteRenderer.spriteDrawTable[187][3];
            int startX = 176 + SpriteRenderer.spriteDrawTable[187][3];
            // Portrait slides in from the right edge
            if(portraitX != 176 - SpriteRenderer.spriteDrawTable[187][3] + 2)
            {
                if(frameCount == 40)
                    portraitX = startX;
                // Moves a third of the remaining gap each frame: with spriteDrawTable[187][3]
                // equal to 60 it goes from 236 toward 116 as 196, 170, 152 and so on, and integer
                // division stops it once the gap is under 3.
                if(frameCount > 40 && frameCount < 990000040)
                    portraitX += (targetX - portraitX) / 3;
            }
            if(frameCount >= 40)
            {
                SpriteRenderer.drawSprite(187, portraitX - 2, portraitY, 0);
                // Sprite 188 is drawn over the portrait for 4 of every 40 frames.
                if(frameCount % 40 < 4)
                    SpriteRenderer.drawSprite(188, portraitX - 2, portraitY, 0);
            }
            // The final menu is drawn only after the frame on which update opened it.
            if(page == storyPages.length - 1 && frameCount - 40 > Main.texts[storyPages[page][0]].length())
                Menu.draw(graphics);
            break;
        }
        // Six bands start at y 34 * i with height 34 - (t - 1) * 3 + 4 * i: at t 1 every band
        // covers fully, heights fall by 3 per update, and lower bands start taller by 4 per band,
        // so the screen clears from the top first.
        if(fadeInTimer > 0)
        {
            graphics.setColor(0);
            for(int i = 0; i < 6; i++)
                graphics.fillRect(0, 34 * i, 176, 34 - (fadeInTimer - 1) * 3 + i * 4);

        }
        // Height fadeOutTimer * 3 + 4 * i grows by 3 per update; band 5 covers its 34 pixels from
        // t 5 and band 0 only from t 12, so the bottom darkens first.
        if(fadeOutTimer > 0)
        {
            graphics.setColor(0);
            for(int i = 0; i < 6; i++)
                graphics.fillRect(0, 34 * i, 176, fadeOutTimer * 3 + i * 4);

        }
    }

    /**
     * Style 0 draws the rays, sprite 0, a ground strip with moving posts and an animated sprite;
     * style 1 draws sprites 12 and 11; style 2 draws only sprite 12; other values draw nothing.
     */
    private void paintBackground(Graphics graphics, int style)
    {
        if(style == 0)
        {
            paintRays(graphics, 22, 17, 132, 85);
            SpriteRenderer.drawSprite(0, 0, 0, 0);
            graphics.setColor(76, 79, 12);
            graphics.fillRect(0, 170, 176, 2);
            // Six posts 29 pixels apart move 8 pixels left per frame and wrap across 176: post 1
            // is at 147 on frame 0 and at 139 on frame 1.
            for(int i = 0; i < 6; i++)
                graphics.fillRect(176 - (29 * i + Main.ms_iFrame * 8) % 176, 170, 2, 17);

            // Cycles sprites 193 to 196, changing every 2 frames.
            SpriteRenderer.drawSprite(193 + Main.ms_iFrame / 2 % 4, 88, 199, 0);
        } else
        {
            if(style == 1)
            {
                SpriteRenderer.drawSprite(12, 0, 0, 0);
                SpriteRenderer.drawSprite(11, 0, 0, 0);
            } else
            if(style == 2)
            {
                SpriteRenderer.drawSprite(12, 0, 0, 0);
            }
            return;
        }
    }

    // Scrolling vertical colour bands, brightening towards the middle
    private static void paintRays(Graphics graphics, int x, int y, int width, int height)
    {
        int red = 145;
        int green = 160;
        int blue = 85;
        // step is the band width, 132 / 20 = 6 for the call in paintBackground, giving 22 bands;
        // the colour steps are 110, 95 and 170 divided by step and by 2, or by 4 outside state 3,
        // so red steps by 110 / 6 / 4 = 4.
        int step = width / 20;
        int redStep = 110 / step / 2;
        int greenStep = 95 / step / 2;
        int blueStep = 170 / step / 2;
        if(state != 3)
        {
            redStep = 110 / step / 4;
            greenStep = 95 / step / 4;
            blueStep = 170 / step / 4;
        }
        int scroll = Main.ms_iFrame / 2 % 200;
        // The first half of the bands brightens and the second half darkens by the same steps:
        // with a red step of 4, red climbs from 145 to 189 over 11 bands and falls back to 145.
        for(int offset = 0; offset < width; offset += step)
        {
            if(offset < width / 2)
            {
                red += redStep;
                green += greenStep;
                blue += blueStep;
            } else
            {
                red -= redStep;
                green -= greenStep;
                blue -= blueStep;
            }
            // Clamping keeps each channel within 0 to 255 before setColor.
            if(red > 255)
                red = 255;
            if(red < 0)
                red = 0;
            if(green > 255)
                green = 255;
            if(green < 0)
                green = 0;
            if(blue > 255)
                blue = 255;
            if(blue < 0)
                blue = 0;
            graphics.setColor(red, green, blue);
            // Bands shift by one step every 2 frames and wrap inside x to x + width: with scroll 1
            // the band at offset 0 is drawn at x + 6.
            graphics.fillRect(x + ((scroll * step + (offset + width)) % width), y, step, height);
        }

    }

 /**
  * Reads keys for the current state, but only while no fade runs; moves go through
  * setPendingState, apart from the choices that start a race at once.
  */
 public final void handleInput()
    {
        if(fadeInTimer <= 0 && fadeOutTimer <= 0)
        {
            // For these states key 5 requests the state in backStates; the switch still runs
            // afterwards, so a menu choice in the same call replaces that request.
            if((state == 5 || state == 6 || state == 7 || state == 14 || state == 15 || state == 8 || state == 9 || state == 10 || state == 11 || state == 12) && Main.isKeyPressed(5, true))
                setPendingState(backStates[state]);
            switch(state)
            {
            case 1: // '\001'
                Menu.update();
                if(Menu.selected)
                {
                    // The row index is the language index into Main.languageFiles, and the texts
                    // are reloaded at once so the next menu uses them.
                    language = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[language], 0);
                    setPendingState(2);
                }
                return;

            case 2: // '\002'
                Menu.update();
                if(Menu.selected)
                {
                    // Rows 0 to 2 enable sound at volume 3, 2 and 1; row 3 turns sound off and
                    // leaves volumeIndex as it was.
                    if(Menu.selectedIndex == 0)
                    {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 3;
                    } else
                    if(Menu.selectedIndex == 1)
                    {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 2;
                    } else
                    if(Menu.selectedIndex == 2)
                    {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.volumeIndex = 1;
                    } else
                    if(Menu.selectedIndex == 3)
                        GameCanvas.soundEnabled = false;
                    setPendingState(3);
                }
                return;

            case 5: // '\005'
                Menu.update();
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                        setPendingState(Main.loadData(0) && nameEntryFlag != -2 ? 6 : 14);
                    if(Menu.selectedIndex == 1)
                        setPendingState(8);
                    if(Menu.selectedIndex == 2)
                        setPendingState(11);
                    if(Menu.selectedIndex == 3)
                        setPendingState(12);
                    if(Menu.selectedIndex == 4)
                        setPendingState(10);
                }
                return;

            case 6: // '\006'
                Menu.update();
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                        setPendingState(7);
                    if(Menu.selectedIndex == 1)
                    {
                        RaceMode.gameKind = 0;
                        GameCanvas.releasePlayer();
                        Main.StartMode(new RaceMode());
                    }
                    // itemCount - 1 is the last row: 2 before the credits sequence completes and 3
                    // after.
                    if(Menu.selectedIndex == itemCount - 1)
                        setPendingState(5);
                }
                return;

            case 7: // '\007'
                Menu.update();
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                    {
                        // Row 0 sets trackIndex to -1, calls Main.loadData(0) and moves to name
                        // entry.
                        RaceMode.trackIndex = -1;
                        Main.loadData(0);
                        setPendingState(14);
                    }
                    if(Menu.selectedIndex == 1)
                        setPendingState(6);
                }
                return;

            case 13: // '\r'
            default:
                return;

            case 8: // '\b'
                Menu.update();
                // Option rows act on Menu.confirmed, while the last row uses Menu.selected to open
                // the language submenu.
                if(Menu.confirmed)
                {
                    if(Menu.selectedIndex == 0)
                    {
                        GameCanvas.releasePlayer();
                        GameCanvas.soundEnabled = true;
                        soundDelay = 15;
                        // Option values 0 to 3 map to volume 3, 2, 1 and off; off also zeroes
                        // volumeIndex and soundDelay so no preview plays.
                        if(Menu.optionValues[0] == 0)
                            GameCanvas.volumeIndex = 3;
                        else
                        if(Menu.optionValues[0] == 1)
                            GameCanvas.volumeIndex = 2;
                        else
                        if(Menu.optionValues[0] == 2)
                            GameCanvas.volumeIndex = 1;
                        else
                        if(Menu.optionValues[0] == 3)
                        {
                            GameCanvas.soundEnabled = false;
                            GameCanvas.volumeIndex = 0;
                            soundDelay = 0;
                        }
                    }
                    // itemCount - 2 is the vibration row only when feedbackEnabled is true;
                    // turning vibration on calls GameCanvas.vibrate() once.
                    if(GameCanvas.feedbackEnabled && Menu.selectedIndex == itemCount - 2)
                        if(GameCanvas.vibrateEnabled)
                            GameCanvas.vibrateEnabled = false;
                        else
                        {
                            GameCanvas.vibrateEnabled = true;
                            GameCanvas.vibrate();
                        }
                }
                if(Menu.selected && Menu.selectedIndex == itemCount - 1)
                    setPendingState(9);
                return;

            case 9: // '\t'
                Menu.update();
                if(Menu.selected)
                {
                    language = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[language], 0);
                    // Reloading the language replaces the four texts that state 4 prefixed, so the
                    // prefix from Main.texts[textBase + 7] is added again.
                    for(int i = 0; i < 4; i++)
                    {
                        String label = Main.texts[textBase + 21 + i];
                        Main.texts[textBase + 21 + i] = (new StringBuffer()).append(Main.texts[textBase + 7]).append(label).toString();
                    }

                    setPendingState(8);
                }
                return;

            case 10: // '\n'
                Menu.update();
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                        setPendingState(13);
                    if(Menu.selectedIndex == 1)
                        setPendingState(5);
                }
                return;

            case 11: // '\013'
                // Key 2 goes back a page when there is one; keys 3 and 4 go forward, and on the
                // last page return to the previous state.
                if(Main.isKeyPressed(2, true) && page > 0)
                {
                    page--;
                } else
                if(Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true))
                {
                    if(page < helpPages.length - 1)
                        page++;
                    else
                        setPendingState(backStates[state]);
                }
                return;

            case 12: // '\f'
                // A fixed sequence of keys on the credits pages unlocks the cheat
                if(Main.isKeyPressed(2, true))
                {
                    if(page > 0)
                        page--;
                    // Key 0 takes the sequence from 0 to 2, key 1 from 2 to 4, key 2 from 4 to 6,
                    // and keys 3 or 4 from 6 to 8; a key out of turn neither advances nor resets
                    // it.
                    if(cheatStep > 3 && cheatStep < 6)
                        cheatStep++;
                } else
                if(Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true))
                {
                    if(page < creditsPages.length - 1)
                        page++;
                    else
                        setPendingState(backStates[state]);
                    // The last two steps need keys 3 or 4 while cheatActive is 0, and the same
                    // presses also turn pages.
                    if(cheatStep > 5 && cheatStep < 8 && cheatActive == 0)
                    {
                        cheatStep++;
                        if(cheatStep == 8)
                        {
                            // Completing step 8 sets trackIndex to trackIds.length - 3, resets
                            // both name choices, sets fixed player names and calls Main.saveData
                            // with 0 and 1; cheatActive then stops the sequence from completing
                            // again.
                            RaceMode.trackIndex = (byte)(RaceMode.trackIds.length - 3);
                            cheatActive = 1;
                            nameChoice[0] = 0;
                            nameChoice[1] = 0;
                            playerNames[0] = "Player One";
                            playerNames[1] = "Typhon";
                            Main.saveData(0);
                            Main.saveData(1);
                        }
                    }
                } else
                if(Main.isKeyPressed(0, true))
                {
                    if(cheatStep < 2)
                        cheatStep++;
                } else
                if(Main.isKeyPressed(1, true) && cheatStep > 1 && cheatStep < 4)
                    cheatStep++;
                return;

            case 14: // '\016'
                // Preset view: keys 0 and 1 select row 0 or row 1, keys 2 and 3 cycle that row's
                // preset, and key 4 moves down a row.
                if(!editing)
                {
                    // Key code 35 is '#', which starts editing the selected name
                    if(GameCanvas.consumeKey(35, true))
                    {
                        editing = true;
                        cursor = 0;
                        for(int i = 0; i < 15; i++)
                            editBuffer[i] = nameChars[selectedRow][nameChoice[selectedRow]][i];

                    } else
                    if(Main.isKeyPressed(0, true))
                    {
                        if(selectedRow > 0)
                            selectedRow--;
                    } else
                    if(Main.isKeyPressed(1, true))
                    {
                        if(selectedRow < 1)
                            selectedRow++;
                    } else
                    if(Main.isKeyPressed(2, true))
                    {
                        // Adding nameCount - 1 modulo nameCount steps back with wrap, so preset 0
                        // becomes 3; the sprites are then requested again with the portraitFrames
                        // values for both rows' choices.
                        nameChoice[selectedRow] = (byte)((nameChoice[selectedRow] + nameCount - 1) % nameCount);
                        SpriteRenderer.setRequestedIds(new short[] {
                            62, 5, 7, 8, 23
                        });
                        SpriteRenderer.setPaletteBytes(7, new byte[] {
                            portraitFrames[1][nameChoice[1]]
                        });
                        SpriteRenderer.setPaletteBytes(8, new byte[] {
                            portraitFrames[0][nameChoice[0]]
                        });
                        SpriteRenderer.flushImageCache();
                    } else
                    if(Main.isKeyPressed(3, true))
                    {
                        nameChoice[selectedRow] = (byte)((nameChoice[selectedRow] + nameCount + 1) % nameCount);
                        SpriteRenderer.setRequestedIds(new short[] {
                            62, 5, 7, 8, 23
                        });
                        SpriteRenderer.setPaletteBytes(7, new byte[] {
                            portraitFrames[1][nameChoice[1]]
                        });
                        SpriteRenderer.setPaletteBytes(8, new byte[] {
                            portraitFrames[0][nameChoice[0]]
                        });
                        SpriteRenderer.flushImageCache();
                    } else
                    if(Main.isKeyPressed(4, true))
                    {
                        // After row 1 both names are taken from the current preset texts, and
                        // state 15 follows only when RaceMode.gameKind is 0.
                        selectedRow++;
                        if(selectedRow > 1)
                        {
                            playerNames[0] = Main.texts[nameIds[0][nameChoice[0]]];
                            playerNames[1] = Main.texts[nameIds[1][nameChoice[1]]];
                            if(RaceMode.gameKind == 0)
                            {
                                setPendingState(15);
                                return;
                            }
                        }
                    }
                } else
                if(editing)
                {
                    // Key 5 or key 35 closes the editor and drops editBuffer, leaving the stored
                    // name unchanged.
                    if(Main.isKeyPressed(5, true) || GameCanvas.consumeKey(35, true))
                    {
                        editing = false;
                        return;
                    }
                    // Game actions 2 and 5 move the cursor within 0 to 14; scrolling the letter
                    // with actions 1 and 6 happens in update.
                    if(GameCanvas.consumeGameAction(2, true) && cursor > 0)
                    {
                        cursor--;
                    } else
                    if(GameCanvas.consumeGameAction(5, true) && cursor < 14)
                    {
                        cursor++;
                    } else
                    if(Main.isKeyPressed(4, true))
                    {
                        // Confirming copies editBuffer into nameChars, so the next edit of this
                        // preset starts from it, then builds the name from alphabet and trims it,
                        // so trailing index-0 cells, which are spaces, are dropped.
                        char letters[] = new char[15];
                        for(int i = 0; i < 15; i++)
                        {
                            letters[i] = alphabet[editBuffer[i]];
                            nameChars[selectedRow][nameChoice[selectedRow]][i] = editBuffer[i];
                        }

                        playerNames[selectedRow] = (new String(letters)).trim();
                        // Writing into Main.texts makes the preset view and later screens show the
                        // edited name until Main.texts is loaded again.
                        Main.texts[nameIds[selectedRow][nameChoice[selectedRow]]] = playerNames[selectedRow];
                        editing = false;
                    }
                }
                return;

            case 15: // '\017'
                // Once the last page has finished typing, input only drives the menu: row 0 sets
                // gameKind 2 and row 1 sets 0, and both start the fade-out that update ends with
                // RaceMode.
                if(page == storyPages.length - 1 && frameCount - 40 > Main.texts[storyPages[page][0]].length())
                {
                    Menu.update();
                    if(Menu.selected)
                    {
                        if(Menu.selectedIndex == 0)
                        {
                            RaceMode.gameKind = 2;
                            fadeOutTimer++;
                        }
                        if(Menu.selectedIndex == 1)
                        {
                            RaceMode.gameKind = 0;
                            fadeOutTimer++;
                        }
                    }
                    return;
                }
                if(Main.isKeyPressed(4, true))
                {
                    // First press finishes the typing effect, the next one turns the page
                    if(frameCount - 40 < Main.texts[storyPages[page][0]].length())
                    {
                        // Jumps frameCount to the end of the typing and parks the portrait at its
                        // resting place with the +2 value that stops the easing.
                        frameCount = Main.texts[storyPages[page][0]].length() + 40;
                        if(portraitX != 176 - SpriteRenderer.spriteDrawTable[187][3] + 2)
                            portraitX = 176 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                    } else
                    if(page < storyPages.length - 1)
                    {
                        frameCount = 40;
                        textY = 0;
                        page++;
                    }
                }
                return;
            }
        }
    }
}
