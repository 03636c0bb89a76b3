import javax.microedition.lcdui.Graphics;

/**
 * The four public methods share the static race state declared below, while instance fields hold
 * only per-mode tables and the guided-run counters. Constructing a new RaceMode therefore resets
 * those counters but leaves static values such as trackIndex, nLaps and the lane arrays as they
 * were.
 */
public final class RaceMode extends Modo
{

    /**
     * Fills the instance lookup tables and zeroes the guided-run counters; the static race state
     * is set up later by onShow and changeStage.
     */
    public RaceMode()
    {
        (new int[1])[0] = textBase + 135;
        // Indexed by an event's side value (column 2 of a trackEvents row, 0 to 2), each row lists
        // the sprite offsets from eventSprite that drawEventSprite stacks downward; side 1 uses all
        // five parts, sides 0 and 2 use three.
        partOffsets = (new byte[][] {
            {
                0, 1, 4
            }, {
                0, 1, 2, 3, 4
            }, {
                0, 3, 4
            }
        });
        // Indexed by event type 0 to 7, giving the icon sprite that drawEventMarker shows for an
        // upcoming event; only types 1 to 5 have a non-zero id, because types 6 and 7 are finish
        // and start lines.
        markerIds = (new short[] {
            0, 157, 156, 155, 154, 154, 0, 0
        });
        // Guided-run cursor: segmentIndex picks the row of checkpointRects and textBanners for the
        // current phaseIndex, segmentTimer counts frames inside that segment, and segmentProgress
        // is the reveal count for its banner, where 0 means the banner box has not been drawn yet.
        segmentIndex = 0;
        phaseIndex = 0;
        segmentTimer = 0;
        segmentProgress = 0;
        // Column numbers into a checkpointRects row: threshold, length, then the highlight
        // rectangle's left, top, width and height. Rows in phase 1 have only the first two
        // columns.
        colThreshold = 0;
        colLength = 1;
        colLeft = 2;
        colTop = 3;
        colWidth = 4;
        colHeight = 5;
        // Banner string ids indexed by [phaseIndex][segmentIndex]: phase 0 has nine segments and
        // phase 1 has four, matching the row counts of checkpointRects, so both tables must grow
        // together.
        textBanners = (new int[][][] {
            new int[][] {
                new int[] {
                    122 + textBase
                }, new int[] {
                    123 + textBase
                }, new int[] {
                    124 + textBase
                }, new int[] {
                    125 + textBase
                }, new int[] {
                    126 + textBase
                }, new int[] {
                    127 + textBase
                }, new int[] {
                    128 + textBase
                }, new int[] {
                    129 + textBase
                }, new int[] {
                    130 + textBase
                }
            }, new int[][] {
                new int[] {
                    130 + textBase
                }, new int[] {
                    131 + textBase
                }, new int[] {
                    132 + textBase
                }, new int[] {
                    133 + textBase
                }
            }
        });
        // Phase 0 rows are timed: threshold*10 and length*10 are frame counts compared with
        // segmentTimer, so {7, 15, ...} waits 70 frames and ends at 150. The four numbers after
        // that outline the screen area to highlight, and a left of 0 means no highlight. Phase 1
        // rows instead compare the threshold with camX (world units); 197752 is the guided track's
        // finish position, and a length of 8 allows 80 frames.
        checkpointRects = (new int[][][] {
            new int[][] {
                new int[] {
                    2, 6, 0, 0, 0, 0
                }, new int[] {
                    7, 15, 10, 6, 127, 21
                }, new int[] {
                    16, 24, 3, 27, 95, 13
                }, new int[] {
                    24, 32, 3, 27, 95, 13
                }, new int[] {
                    33, 41, 107, 27, 57, 13
                }, new int[] {
                    41, 49, 107, 27, 57, 13
                }, new int[] {
                    50, 58, 152, 7, 17, 17
                }, new int[] {
                    59, 67, 0, 0, 0, 0
                }, new int[] {
                    69, 77, 0, 0, 0, 0
                }
            }, new int[][] {
                new int[] {
                    7910, 8
                }, new int[] {
                    39550, 8
                }, new int[] {
                    71191, 8
                }, new int[] {
                    197752, 8
                }
            }
        });
        // Banner ids for the win and loss screens; the second entry, 24, is the Main.texts slot
        // that changeStage rewrites with the result sentence in stages 4 and 5.
        titleIds = (new int[] {
            textBase + 44, 24
        });
        // One row per track for the briefing map: start marker sprite, end marker sprite, then
        // fromX, fromY, toX, toY of the dotted route. paint shifts every y by 22 pixels to sit on
        // the map sprite.
        trackLines = (new short[][] {
            new short[] {
                181, 181, 82, 24, 82, 24
            }, new short[] {
                181, 184, 134, 35, 33, 38
            }, new short[] {
                184, 182, 33, 38, 158, 45
            }, new short[] {
                182, 183, 112, 38, 90, 50
            }, new short[] {
                183, 185, 90, 50, 64, 72
            }, new short[] {
                185, 186, 29, 63, 144, 53
            }, new short[] {
                186, 181, 144, 53, 42, 26
            }, new short[] {
                181, 184, 134, 35, 33, 38
            }, new short[] {
                184, 182, 33, 38, 158, 45
            }, new short[] {
                182, 183, 112, 38, 90, 50
            }, new short[] {
                183, 185, 90, 50, 64, 72
            }, new short[] {
                185, 186, 29, 63, 144, 53
            }, new short[] {
                186, 181, 144, 53, 42, 26
            }
        });
        // Unused positions; the calls still advance the shared random generator
        int stars[][] = {
            {
                GameCanvas.random.nextInt() % 352 - 176, GameCanvas.random.nextInt() % 34
            }, {
                GameCanvas.random.nextInt() % 352 - 176, GameCanvas.random.nextInt() % 34
            }, {
                GameCanvas.random.nextInt() % 352 - 176, GameCanvas.random.nextInt() % 34
            }, {
                GameCanvas.random.nextInt() % 352 - 176, GameCanvas.random.nextInt() % 34
            }, {
                GameCanvas.random.nextInt() % 352 - 176, GameCanvas.random.nextInt() % 34
            }
        };
        // Scratch values for updateLane: the latest random roll, and the extra distance aimed for
        // when the next event's main type is 4.
        randomRoll = 0;
        obstacleOffset = 0;
    }

    /**
     * Chooses the track from ModoMenu.startLevel, loads the language's string table for the mode
     * and enters the first stage. For gameKind 0 the briefing runs changeStage(1), which
     * increments trackIndex before using it, so a startLevel of 2 shows track 3; gameKind 2 goes
     * straight to the race stage. Any other gameKind leaves stage as it was.
     */
    public final void onShow()
    {
        trackIndex = ModoMenu.startLevel;
        redrawNeeded = false;
        // Table 2 holds the guided-run texts and table 1 the normal ones; updateSubStage reloads
        // table 1 when the guided run ends.
        if(gameKind == 2)
            Main.texts = Main.Load1DStringArray(Main.languageFiles[ModoMenu.language], 2);
        else
            Main.texts = Main.Load1DStringArray(Main.languageFiles[ModoMenu.language], 1);
        // Prefixes strings textBase+21 to textBase+24 with string textBase+7. The loop can only
        // end through the i >= 4 branch, which also sets panelState and picks the stage. Running
        // it twice on the same loaded table would add the prefix twice, so it must only follow a
        // fresh Load1DStringArray.
        int i = 0;
        do
        {
            if(i >= 4)
            {
                // 0 means no panel is open; handleInput raises it to open the pause or quit panel.
                panelState = 0;
                if(gameKind == 2)
                    changeStage(3);
                else
                if(gameKind == 0)
                    changeStage(1);
                return;
            }
            String soundLabel = Main.texts[textBase + 21 + i];
            Main.texts[textBase + 21 + i] = (new StringBuffer()).append(Main.texts[textBase + 7]).append(soundLabel).toString();
            i++;
        } while(true);
    }

    /**
     * Prepares the screen for a stage, then records the stage and restarts stageTick. The setup
     * sits in a try block with an empty catch, so if a table lookup throws partway, the remaining
     * setup steps are skipped but stage and stageTick still change.
     */
    private static void changeStage(int newStage)
    {
        try
        {
            // Cancels any running fade, so every stage starts unfaded.
            fadeTimer = 0;
            switch(newStage)
            {
            default:
                break;

            // Map briefing for the next track: sets up the country, scenery, lap count and
            // groundType for the track that follows.
            case 1: // '\001'
                GameCanvas.releasePlayer();
                GameCanvas.playSound(1, 99);
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 4;
                // Advances to the next track; from the guided run's -2 this gives -1, which the
                // clamp below turns into track 0.
                trackIndex++;
                if(trackIndex < 0)
                    trackIndex = 0;
                // Column 1 of the track row picks the country and column 0 the scenery id.
                // Example: track 3 is {19, 2}, giving countryIndex 2, variant
                // countrySprites[2][4] = 1 and groundType 2.
                countryIndex = trackData[trackIndex][1];
                variant = countrySprites[countryIndex][4];
                // Normal races are two laps; changeStage(3) reduces this to one only for the
                // guided run.
                nLaps = 2;
                groundType = 0;
                if(trackData[trackIndex][0] == 18)
                    groundType = 1;
                else
                if(trackData[trackIndex][0] == 19)
                    groundType = 2;
                // Sprite ids this screen needs, ending with the track's map icon;
                // flushImageCache has to follow setRequestedIds before any draw uses them.
                SpriteRenderer.setRequestedIds(new short[] {
                    62, 3, 5, 23, 35, 60, 61, mapSprites[trackIndex][0]
                });
                SpriteRenderer.flushImageCache();
                Main.setFrameDelay(10);
                // paint recomputes textTop once it knows the banner's line count.
                textTop = 0;
                // Starts the shutter reveal: update counts flashTimer up to 17 and paint draws
                // shrinking black bands while it runs.
                flashTimer++;
                break;

            // Statistics screen: works out the figures that paint shows for the chosen track.
            case 2: // '\002'
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 4;
                // Every track ends with a type-6 finish event, so its position serves as the track
                // length in world units.
                trackLength = eventPositions[trackIndex][eventPositions[trackIndex].length - 1];
                raceDistance = 0;
                // Worked example for track 0: 94921 >> 4 = 5932, times 178 is 1055896, divided by
                // 176 is 5999, divided by 870 is 6. paint shows this times nLaps, giving 12.
                raceDistance = (trackLength >> 4) * 178 / 176 / 870;
                jumpCount = 0;
                // Counts events, excluding the final finish, whose main or second type is 1, 2 or
                // 3. Track 0 has five of them (indices 1, 2, 3, 4 and 6), so the screen shows 5 *
                // nLaps = 10.
                for(int event = 0; event < trackEvents[trackIndex].length - 1; event++)
                    if(trackEvents[trackIndex][event][0] == 1 || trackEvents[trackIndex][event][0] == 2 || trackEvents[trackIndex][event][0] == 3 || trackEvents[trackIndex][event][1] == 1 || trackEvents[trackIndex][event][1] == 2 || trackEvents[trackIndex][event][1] == 3)
                        jumpCount++;

                SpriteRenderer.setRequestedIds(new short[] {
                    62, 5, 23, 35, 65, trackIds[trackIndex]
                });
                SpriteRenderer.flushImageCache();
                Main.setFrameDelay(10);
                break;

            // Race start: picks sprites for the mode, places every lane on the start line and
            // opens the countdown sub-stage.
            case 3: // '\003'
                GameCanvas.releasePlayer();
                // Reseeding from the clock makes the computer riders' random choices differ from
                // race to race.
                GameCanvas.random.setSeed(System.currentTimeMillis());
                SpriteRenderer.showProgress = true;
                laneCount = 8;
                if(gameKind == 2)
                {
                    // The guided run uses only lane 0, a single lap and the last row of the event
                    // tables (row 13), whose length must be reread because trackIndex changed.
                    laneCount = 1;
                    nLaps = 1;
                    trackIndex = (byte)(trackEvents.length - 1);
                    countryIndex = trackData[trackIndex][1];
                    variant = countrySprites[countryIndex][4];
                    trackLength = eventPositions[trackIndex][eventPositions[trackIndex].length - 1];
                }
                GameCanvas.bottomEffectIndex = 0;
                GameCanvas.rightEffectIndex = 4;
                if(gameKind == 0)
                {
                    SpriteRenderer.setRequestedIds(new short[] {
                        2, 5, 11, 12, 13, 14, 16, 23, hudIds[variant][0], hudIds[variant][1], trackData[trackIndex][0], countrySprites[countryIndex][0], countrySprites[countryIndex][2], 31, 32, 33, 34, signIds[signStyles[countryIndex][0]][0], 
                        signIds[signStyles[countryIndex][1]][0]
                    });
                    // Picks three palette choices, starting from the menu option and stepping 1 and
                    // 2 further, shifted by trackIndex; the added 4 keeps the sum positive before
                    // % 4. Example: option 1 on track 3 gives index (1+4+1+3) % 4 = 1, the same as
                    // upper0, so the fallback below replaces it with index (1+4+3) % 4 = 0.
                    byte upper0 = paletteChoices[0][ModoMenu.nameChoice[1]];
                    byte upper1 = paletteChoices[0][(ModoMenu.nameChoice[1] + 4 + 1 + trackIndex) % 4];
                    byte upper2 = paletteChoices[0][(ModoMenu.nameChoice[1] + 4 + 2 + trackIndex) % 4];
                    byte lower0 = paletteChoices[1][ModoMenu.nameChoice[0]];
                    byte lower1 = paletteChoices[1][(ModoMenu.nameChoice[0] + 4 + 1 + trackIndex) % 4];
                    byte lower2 = paletteChoices[1][(ModoMenu.nameChoice[0] + 4 + 2 + trackIndex) % 4];
                    // If a step lands back on the player's own choice, fall back to fixed offsets
                    // 3 and 2 without the track shift; the lower row follows the same index so the
                    // pairs stay matched.
                    if(upper1 == upper0)
                    {
                        upper1 = paletteChoices[0][(ModoMenu.nameChoice[1] + 4 + 3) % 4];
                        lower1 = paletteChoices[1][(ModoMenu.nameChoice[0] + 4 + 3) % 4];
                    }
                    if(upper2 == upper0)
                    {
                        upper2 = paletteChoices[0][(ModoMenu.nameChoice[1] + 4 + 2) % 4];
                        lower2 = paletteChoices[1][(ModoMenu.nameChoice[0] + 4 + 2) % 4];
                    }
                    SpriteRenderer.setPaletteBytes(12, new byte[] {
                        upper0, upper1, upper2
                    });
                    SpriteRenderer.setPaletteBytes(13, new byte[] {
                        lower0, lower1, lower2
                    });
                    // Only track 10 uses scenery id 20, and it swaps in alternative frames for
                    // both country sprites and the HUD sprite.
                    if(trackData[trackIndex][0] == 20)
                    {
                        SpriteRenderer.setPaletteBytes(countrySprites[countryIndex][0], new byte[] {
                            14
                        });
                        SpriteRenderer.setPaletteBytes(countrySprites[countryIndex][2], new byte[] {
                            14
                        });
                        SpriteRenderer.setPaletteBytes(hudIds[variant][0], new byte[] {
                            15
                        });
                    }
                } else
                if(gameKind == 2)
                {
                    GameCanvas.bottomEffectIndex = 3;
                    SpriteRenderer.setRequestedIds(new short[] {
                        2, 5, 12, 13, 14, 16, 23, 60, 61, hudIds[variant][0], hudIds[variant][1], trackData[trackIndex][0], countrySprites[countryIndex][0], countrySprites[countryIndex][2], 31, 32, 33, 34, signIds[signStyles[countryIndex][0]][0], 
                        signIds[signStyles[countryIndex][1]][0]
                    });
                    SpriteRenderer.setPaletteBytes(12, new byte[] {
                        paletteChoices[0][ModoMenu.nameChoice[1]]
                    });
                    SpriteRenderer.setPaletteBytes(13, new byte[] {
                        paletteChoices[1][ModoMenu.nameChoice[0]]
                    });
                }
                SpriteRenderer.flushImageCache();
                Main.setFrameDelay(10);
                // Java's % keeps the dividend's sign, so nextInt() % 176 lies in -175..175 and the
                // first roadside sign appears between x 1 and 351.
                signX = 176 + GameCanvas.random.nextInt() % 176;
                signVariant = 0;
                // Negative rolls give remainders -5..0, which are all below 2, while non-negative
                // rolls pass only for 0 and 1, so the second sign style is picked about two times
                // in three.
                if(GameCanvas.random.nextInt() % 6 < 2)
                    signVariant = 1;
                for(int lane = 0; lane < laneCount; lane++)
                {
                    // Every lane starts at world x 474 so the field lines up; laneY comes from the
                    // fixed start row in laneStartY.
                    lanePos[lane] = 474;
                    laneY[lane] = laneStartY[lane];
                    laneState[lane] = nextLaneState[lane] = 0;
                    laneSpeed[lane] = 0;
                    animFrame[lane] = 0;
                    // drawOrder[0] holds each slot's depth and drawOrder[1] the lane drawn from
                    // that slot, starting reversed (slot 0 is lane 7); renderRace re-sorts them by
                    // depth every frame.
                    drawOrder[0][lane] = laneY[lane];
                    drawOrder[1][lane] = laneCount - lane - 1;
                    // lives starts at 3 and is lost one at a time on hits; at 0 a crash ends
                    // that lane's race.
                    lives[lane] = 3;
                    lanePhysics[0][lane] = 0;
                    lanePhysics[1][lane] = 0;
                    lanePhysics[2][lane] = 0;
                    // Every computer lane starts with a throttle period of 10 frames; updateLane
                    // widens it to 12 or narrows it to 4 depending on whether the lane is ahead of
                    // or behind the player.
                    throttlePeriod[0][lane] = 10;
                    throttlePeriod[1][lane] = throttlePeriod[0][lane];
                    lastEvent[lane] = 0;
                }

                nextEvent = 0;
                // The HUD marker starts at event 1 because event 0 is always the start line.
                eventCursor = 1;
                lifeLostTimer = 0;
                lapIndex = 0;
                finishTimer = 0;
                if(gameKind == 2)
                    laneY[0] = 2673;
                // Camera values are world units; prevCamX carries the camera's next position
                // between frames.
                camOffset = 0;
                camY = 0;
                prevCamX = 0;
                camX = 0;
                // Sub-stage 2 is the countdown; the race proper starts when updateSubStage moves
                // to 3.
                setSubStage(2);
                break;

            // Win screen: builds the result sentence in Main.texts[24], which titleIds points
            // the banner at.
            case 4: // '\004'
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 0;
                GameCanvas.releasePlayer();
                GameCanvas.playSound(2, 1);
                short sprites[] = new short[7];
                sprites[0] = 2;
                sprites[1] = 5;
                sprites[2] = 23;
                // The final track shows sprites 36 and 1 instead of 35 and 36.
                if(trackIndex == trackIds.length - 1)
                {
                    sprites[3] = 36;
                    sprites[4] = 1;
                } else
                {
                    sprites[3] = 35;
                    sprites[4] = 36;
                }
                sprites[5] = 60;
                sprites[6] = 61;
                SpriteRenderer.setRequestedIds(sprites);
                SpriteRenderer.flushImageCache();
                // Sentence is name 0, separator, name 1, then a suffix chosen by lives left (3, 2,
                // or fewer) and a track suffix: textBase+143 for the final track, or
                // textBase+137+countryIndex for the others.
                Main.texts[24] = (new StringBuffer()).append(ModoMenu.playerNames[0]).append(Main.texts[textBase + 98]).append(ModoMenu.playerNames[1]).toString();
                if(lives[0] == 3)
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 99]).toString();
                else
                if(lives[0] == 2)
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 100]).toString();
                else
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 101]).toString();
                if(trackIndex == trackIds.length - 1)
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 143]).toString();
                else
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 137 + countryIndex]).toString();
                // A second place replaces the whole sentence with a single fixed string.
                if(rank == 2)
                    Main.texts[24] = Main.texts[textBase + 136];
                Main.setFrameDelay(10);
                // Only non-final tracks call Main.saveData(0); the final track goes on to the
                // ending.
                if(trackIndex < trackIds.length - 1)
                    Main.saveData(0);
                break;

            // Loss screen: same sentence layout with a fixed textBase+102 part instead of the
            // lives suffix.
            case 5: // '\005'
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 0;
                GameCanvas.releasePlayer();
                GameCanvas.playSound(3, 1);
                SpriteRenderer.setRequestedIds(new short[] {
                    2, 5, 23, 36, 60, 61
                });
                SpriteRenderer.flushImageCache();
                Main.texts[24] = (new StringBuffer()).append(ModoMenu.playerNames[0]).append(Main.texts[textBase + 98]).append(ModoMenu.playerNames[1]).append(Main.texts[textBase + 102]).toString();
                if(trackIndex == trackIds.length - 1)
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 143]).toString();
                else
                    Main.texts[24] = (new StringBuffer()).append(Main.texts[24]).append(Main.texts[textBase + 137 + countryIndex]).toString();
                Main.setFrameDelay(10);
                break;

            // Ending screen: sets up sprite 59's frames and seeds the first burst of particles.
            case 6: // '\006'
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 0;
                SpriteRenderer.setRequestedIds(new short[] {
                    5, 23, 35, 59
                });
                SpriteRenderer.setPaletteBytes(59, new byte[] {
                    -1, 17
                });
                SpriteRenderer.flushImageCache();
                // One particle every 3 pixels down the 204-pixel height, 68 in all, at x 88 ± 87.
                // Each colour channel is 100 plus abs(nextInt() % 155), so 100..254, packed as red
                // << 16, green << 8 and blue.
                for(int y = 0; y < 204; y += 3)
                    SpriteRenderer.addParticle(88 + GameCanvas.random.nextInt() % 88, y + (-5 + GameCanvas.random.nextInt() % 10), (byte)(GameCanvas.random.nextInt() % 2), (byte)5, (byte)0, (byte)0, (byte)2, (byte)2, (byte)45, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));

                Main.setFrameDelay(10);
                textTop = 0;
                flashTimer++;
                break;
            }
        }
        catch(Exception ex) { }
        // Set after the setup so that code inside the cases still sees the previous stage.
        stage = newStage;
        stageTick = 0;
    }

    /**
     * Every sub-stage starts counting from tick 0; updateSubStage and renderRace time their
     * effects from subStageTick.
     */
    private static void setSubStage(int newSubStage)
    {
        subStage = newSubStage;
        subStageTick = 0;
    }

    /**
     * Called once per frame: advances the stage timers, runs the race while no panel is open, and
     * moves the flash and fade counters that gate stage changes.
     */
    public final void update()
    {
        // idleCount grows every frame and is reset only by controlPlayer when the brake or charge
        // key is held.
        stageTick++;
        idleCount++;
        switch(stage)
        {
        default:
            break;

        case 1: // '\001'
        case 2: // '\002'
            // While a panel is open on the briefing screens, the increment is undone so their
            // reveal animations pause.
            if(panelState > 0)
                stageTick--;
            fadeTimer = 0;
            break;

        case 3: // '\003'
            // With a panel open, panelState counts 1 to 3, so renderRace keeps drawing the race
            // under the panel for two more frames and then draws only the panel.
            if(panelState == 0)
                updateSubStage();
            else
            if(panelState == 1 || panelState == 2)
                panelState++;
            break;

        case 4: // '\004'
            // Once the fade that handleInput starts passes 17 frames, the final track (the last
            // raceSprites index) goes to the ending and every other track to the next briefing.
            if(fadeTimer > 17)
            {
                changeStage(trackIndex == raceSprites.length - 1 ? 6 : 1);
                redrawNeeded = false;
            }
            break;

        case 5: // '\005'
            // handleInput normally opens this retry panel by jumping stageTick to one past
            // 0x5f5e0ff; this opens the same panel if the tick reaches that value exactly.
            if(stageTick == 0x5f5e0ff)
                Menu.open(ModoMenu.menuItems[7], Main.texts[textBase + 16], (short)88, (short)153, 0);
            if(fadeTimer > 17)
            {
                SpriteRenderer.showProgress = true;
                Main.StartMode(new ModoMenu(4));
            }
            break;

        case 6: // '\006'
            // Fades out after 50 frames of intro, 204 frames of banner scroll and 25 frames per
            // banner line. Example: with 3 lines it starts once stageTick passes 354. paint also
            // increments stageTick in this stage, so the count moves faster than one per frame.
            if(stageTick - 50 - 204 > 25 * (SpriteRenderer.lineCount + 1) && fadeTimer == 0)
                fadeTimer++;
            if(fadeTimer > 17)
            {
                SpriteRenderer.showProgress = true;
                Main.StartMode(new ModoMenu(4));
            }
            break;
        }
        // The shutter reveal lasts 17 frames, then flashTimer returns to 0 and the screen is fully
        // shown.
        if(flashTimer > 0)
        {
            flashTimer++;
            if(flashTimer > 17)
                flashTimer = 0;
        }
        // Once started, fadeTimer climbs to 22 and holds there (23 is stepped back to 22), keeping
        // the screen dark; stage changes wait for it to pass 17.
        if(fadeTimer > 0)
        {
            fadeTimer++;
            if(fadeTimer > 22)
                fadeTimer--;
        }
    }

    /**
     * Runs one race frame. It first handles the sub-stage (2 countdown, 3 racing, 4 finished, 5
     * out of lives), then moves the camera and every lane, and finally recomputes the rank.
     */
    private void updateSubStage()
    {
        subStageTick++;
        switch(subStage)
        {
        default:
            break;

        case 2: // '\002'
            // In guided phase 0 the countdown is frozen (the tick is undone) while segmentTimer
            // plays the timed banners. Phase 0 ends only after the last segment, index 8 with
            // length 77, so 770 frames. In every other case the countdown lasts 30 ticks.
            if(gameKind == 2 && phaseIndex == 0)
            {
                subStageTick--;
                segmentTimer++;
                if(segmentTimer > checkpointRects[phaseIndex][segmentIndex][colLength] * 10 && segmentIndex >= checkpointRects[phaseIndex].length - 1)
                {
                    segmentIndex = 0;
                    segmentProgress = 0;
                    segmentTimer = 0;
                    phaseIndex++;
                    GameCanvas.bottomEffectIndex = 0;
                }
            } else
            if(subStageTick > 30)
                setSubStage(3);
            break;

        case 3: // '\003'
            // Phase 1 banners open as camX passes the next segment's threshold, for example 39550
            // for segment 1.
            if(gameKind == 2)
            {
                if(segmentIndex < checkpointRects[phaseIndex].length - 1 && camX > checkpointRects[phaseIndex][segmentIndex + 1][colThreshold])
                {
                    segmentIndex++;
                    segmentProgress = 0;
                    segmentTimer = 0;
                }
                // While a phase 1 banner is showing, the whole frame returns here, so riders and
                // camera stand still until handleInput dismisses the banner by setting
                // segmentProgress back to 0.
                if(segmentProgress > 0)
                {
                    GameCanvas.bottomEffectIndex = 1;
                    return;
                }
            }
            // When leading, gap is the largest, that is nearest, offset of an opponent behind;
            // when last, it is the smallest offset of one ahead. Either way it is converted to
            // pixels. Example: lanes 2000 and 3000 units behind give opponentGap -2000 >> 4 = -125,
            // which is below -88, so the opponents are pulled along.
            if(rank == 1)
            {
                int gap = lanePos[1] - lanePos[0];
                for(int lane = 2; lane < laneCount; lane++)
                    if(lanePos[lane] - lanePos[0] > gap)
                        gap = lanePos[lane] - lanePos[0];

                opponentGap = gap >> 4;
            } else
            if(rank == laneCount)
            {
                int gap = lanePos[1] - lanePos[0];
                for(int lane = 2; lane < laneCount; lane++)
                    if(lanePos[lane] - lanePos[0] < gap)
                        gap = lanePos[lane] - lanePos[0];

                opponentGap = gap >> 4;
            } else
            {
                opponentGap = 0;
            }
            break;

        case 4: // '\004'
            // The guided run waits 60 ticks after finishing, a normal race 30.
            int delay = 0;
            if(gameKind == 2)
                delay = 30;
            if(subStageTick > 30 + delay)
                if(gameKind == 2)
                {
                    // Ends the guided run: normal mode with trackIndex -2, which changeStage(1)
                    // increments to -1 and clamps to 0, so track 0 follows. The string table is
                    // reloaded and prefixed exactly as in onShow.
                    gameKind = 0;
                    trackIndex = -2;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[ModoMenu.language], 1);
                    for(int i = 0; i < 4; i++)
                    {
                        String soundLabel = Main.texts[textBase + 21 + i];
                        Main.texts[textBase + 21 + i] = (new StringBuffer()).append(Main.texts[textBase + 7]).append(soundLabel).toString();
                    }

                    changeStage(1);
                } else
                {
                    // On the final track only first place wins (stage 4); on other tracks first or
                    // second place wins, and anything lower goes to the loss screen (stage 5).
                    changeStage(trackIndex == raceSprites.length - 1 ? rank == 1 ? 4 : 5 : rank < 3 ? 4 : 5);
                }
            break;

        case 5: // '\005'
            // Running out of lives shows the loss screen 40 ticks later, only in normal mode.
            if(subStageTick > 40 && gameKind == 0)
                changeStage(5);
            break;
        }
        // Integrates the player's speed into prevCamX and leaves camX one step behind. Example:
        // prevCamX 1000 at speed 321 gives camX 1000 and prevCamX 1321. Because lanePos[0] starts
        // 474 ahead and gains the same speed, the player is drawn at (474 + speed) >> 4: 29 pixels
        // at rest, 49 at speed 321.
        camX = prevCamX;
        camX += laneSpeed[0];
        prevCamX = camX;
        camX -= laneSpeed[0];
        // The view rises by a quarter of the player's jump height, since lanePhysics[1] is
        // negative in the air.
        camY = -(lanePhysics[1][0] / 4);
        for(int lane = 0; lane < laneCount; lane++)
        {
            // Flag 1 selects speedCaps[1] (378) instead of 330 as the lane's speed cap and event
            // range, once events run out or the next one is the finish on the last lap.
            laneFlags[lane] = 0;
            if(nextEvent >= trackEvents[trackIndex].length || trackEvents[trackIndex][nextEvent][0] == 6 && lapIndex == nLaps - 1)
                laneFlags[lane] = 1;
            // Opponents far behind are pulled along at the player's speed, those far ahead stop
            if(lane != 0)
            {
                // opponentGap is set only while racing; at -88 or below opponents keep at least the
                // player's speed, and at 184 or above they do not move.
                if(opponentGap < -88)
                {
                    if(laneSpeed[0] > laneSpeed[lane])
                        lanePos[lane] += laneSpeed[0];
                    else
                        lanePos[lane] += laneSpeed[lane];
                } else
                if(opponentGap < 184)
                    lanePos[lane] += laneSpeed[lane];
            } else
            {
                lanePos[lane] += laneSpeed[lane];
            }
            // Steering moves the lane vertically before the steer decays later in the frame; the
            // upper clamp keeps laneY at or below 3264.
            laneY[lane] += laneSteer[lane];
            if(laneY[lane] > 3264)
                laneY[lane] = 3264;
            if(laneY[lane] < 2000)
                laneY[lane] = 2000;
            // Lane states: 0 standing, 1 riding, 2 jumping, 3 crashing with lives left, 4
            // recovering, 5 final crash, and 6 out of the race, which has no case and so never
            // changes.
            switch(laneState[lane])
            {
            case 0: // '\0'
                if(laneSpeed[lane] > 0)
                    nextLaneState[lane] = 1;
                lanePhysics[0][lane] = 0;
                lanePhysics[2][lane] = 0;
                break;

            case 1: // '\001'
                // Riding animation advances when the accumulated speed passes 8000. Example: speed
                // 321 gives 12000*321/378 = 10190, one frame per tick; speed 189 gives 6000, one
                // frame every two ticks. The four riding frames then wrap.
                speedDelta = (12000 * laneSpeed[lane]) / speedCaps[1];
                animAccum[lane] += speedDelta;
                if(animAccum[lane] >= 8000)
                {
                    animFrame[lane]++;
                    animAccum[lane] = 0;
                    if(animFrame[lane] > bodyFrames[laneState[lane]].length - 1)
                        animFrame[lane] = 0;
                }
                if(laneSpeed[lane] == 0)
                    nextLaneState[lane] = 0;
                break;

            case 2: // '\002'
                // Gravity adds 21 to the vertical speed each frame, and the height changes by 3
                // times that speed. Example: starting at -63, the height goes -126, -189, -189,
                // -126, 0, then +189, which counts as landing after six frames.
                lanePhysics[0][lane] += 21;
                lanePhysics[1][lane] += (lanePhysics[0][lane] * 30) / 10;
                if(lanePhysics[0][lane] < -63)
                    animFrame[lane] = 0;
                else
                if(lanePhysics[0][lane] < -42)
                    animFrame[lane] = 1;
                else
                if(lanePhysics[0][lane] < 21)
                    animFrame[lane] = 2;
                else
                if(lanePhysics[0][lane] <= 21)
                    animFrame[lane] = 3;
                else
                if(lanePhysics[0][lane] <= 63)
                    animFrame[lane] = 4;
                else
                if(lanePhysics[0][lane] > 63)
                    animFrame[lane] = 5;
                // Landing returns the lane to riding; the change of state at the end of the lane
                // loop also resets animFrame and the height.
                if(lanePhysics[1][lane] > 0)
                {
                    animFrame[lane]++;
                    lanePhysics[1][lane] = 0;
                    nextLaneState[lane] = 1;
                }
                break;

            case 3: // '\003'
                // A crash in mid-air applies the height step twice per frame, so it falls faster
                // than a jump.
                lanePhysics[0][lane] += 21;
                lanePhysics[1][lane] += (lanePhysics[0][lane] * 30) / 10;
                if(lanePhysics[0][lane] < 0)
                    animFrame[lane] = 0;
                else
                    animFrame[lane] = 1;
                lanePhysics[1][lane] += (lanePhysics[0][lane] * 30) / 10;
                // Touching the ground stops the lane. With no lives left it goes out (state 6),
                // and for the player that also starts sub-stage 5; otherwise it recovers in state
                // 4.
                if(lanePhysics[1][lane] > 0)
                {
                    lanePhysics[1][lane] = laneSpeed[lane] = 0;
                    nextLaneState[lane] = 4;
                    if(lives[lane] < 1)
                    {
                        nextLaneState[lane] = 6;
                        if(lane == 0)
                            setSubStage(5);
                    }
                }
                break;

            // Plays the six recovery frames of bodyFrames[4], then restarts the lane from
            // standing at 330 / 4 = 82 units per frame.
            case 4: // '\004'
                animFrame[lane]++;
                if(animFrame[lane] > bodyFrames[laneState[lane]].length - 1)
                {
                    nextLaneState[lane] = 0;
                    laneSpeed[lane] = (short)(speedCaps[0] / 4);
                    lanePhysics[2][lane] = lanePhysics[0][lane] = lanePhysics[1][lane] = 0;
                }
                break;

            // Final crash: same fall as state 3, but it always ends out of the race.
            case 5: // '\005'
                lanePhysics[0][lane] += 21;
                lanePhysics[1][lane] += (lanePhysics[0][lane] * 30) / 10;
                if(lanePhysics[0][lane] < 0)
                    animFrame[lane] = 0;
                else
                    animFrame[lane] = 1;
                lanePhysics[1][lane] += (lanePhysics[0][lane] * 30) / 10;
                if(lanePhysics[1][lane] > 0)
                {
                    lanePhysics[1][lane] = laneSpeed[lane] = 0;
                    nextLaneState[lane] = 6;
                    if(lane == 0)
                        setSubStage(5);
                }
                break;
            }
            // The player reads keys first; then, while racing or finished, it gains accelStep
            // (18) per frame up to the current cap. After the friction of 9 below, this holds at
            // 321 on a cap of 330.
            if(lane == 0)
            {
                controlPlayer();
                if((subStage == 3 || subStage == 4) && (laneState[0] == 0 || laneState[0] == 1))
                {
                    if(laneSpeed[0] <= speedCaps[laneFlags[0]])
                        laneSpeed[0] += accelStep;
                    if(laneSpeed[0] > speedCaps[laneFlags[0]])
                        laneSpeed[0] = speedCaps[laneFlags[0]];
                }
            } else
            {
                updateLane(lane);
            }
            // Checks every event whose pixel position is no more than 226 pixels (176 + 50) past
            // the camera's left edge; a second type is tested 300 units further on.
            if(nextEvent < trackEvents[trackIndex].length)
            {
                for(int event = nextEvent; event < trackEvents[trackIndex].length && eventPositions[trackIndex][event] >> 4 <= (camX >> 4) + 176 + 50; event++)
                {
                    checkTrackEvent(lane, trackEvents[trackIndex][event][0], eventPositions[trackIndex][event], trackEvents[trackIndex][event][2], event);
                    if(trackEvents[trackIndex][event][1] != 0)
                        checkTrackEvent(lane, trackEvents[trackIndex][event][1], eventPositions[trackIndex][event] + 300, trackEvents[trackIndex][event][2], event);
                }

                // This sits inside the lane loop, so nextEvent can move on once per lane per
                // frame; an event is dropped once it lies 1200 units (75 pixels) behind the
                // camera.
                if(eventPositions[trackIndex][nextEvent] < camX - 1200)
                    nextEvent++;
            }
            // Riding lanes lose 9 per frame. Opponents ahead of the player above 330 lose
            // speed/180 more, for example 9 + 2 = 11 at 378.
            if(subStage == 3 || subStage == 4)
            {
                if(laneSpeed[lane] < 0)
                    laneSpeed[lane] = 0;
                if(laneState[lane] == 1 && laneSpeed[lane] > 0)
                {
                    if(lane != 0)
                    {
                        if(laneSpeed[lane] > speedCaps[0] && lanePos[lane] > lanePos[0])
                            laneSpeed[lane] -= 9 + laneSpeed[lane] / 180;
                        else
                            laneSpeed[lane] -= 9;
                    } else
                    {
                        laneSpeed[lane] -= 9;
                    }
                }
            } else
            if(subStage == 5)
            {
                // After running out of lives, lanes slow to a third of the top speed, 126.
                if(laneSpeed[lane] > speedCaps[1] / 3)
                    laneSpeed[lane] -= 9;
            }
            // Steering decays by 45 per frame toward zero: -93 becomes -48, then -3, then 0.
            if(laneSteer[lane] > 0)
            {
                laneSteer[lane] -= 45;
                if(laneSteer[lane] < 0)
                    laneSteer[lane] = 0;
            }
            if(laneSteer[lane] < 0)
            {
                laneSteer[lane] += 45;
                if(laneSteer[lane] > 0)
                    laneSteer[lane] = 0;
            }
            // Hard cap for every lane, whatever path raised the speed this frame.
            if(laneSpeed[lane] > speedCaps[1])
                laneSpeed[lane] = speedCaps[1];
            // State changes requested during the frame take effect only here, so the whole frame
            // ran with the old state; the new state starts at frame 0 and ground height.
            if(laneState[lane] != nextLaneState[lane])
            {
                laneState[lane] = nextLaneState[lane];
                animFrame[lane] = 0;
                lanePhysics[1][lane] = 0;
            }
        }

        // By precedence the rank is refreshed in sub-stages 2 and 3 and only on the first tick of
        // 4, so the finishing rank is frozen. Rank is 1 plus the number of lanes with lives left
        // that are ahead of lane 0, and the count relies on the loop starting at lane 0.
        if(subStage == 2 || subStage == 3 || subStage == 4 && subStageTick == 0)
        {
            for(int lane = 0; lane < laneCount; lane++)
            {
                if(lane == 0)
                {
                    rank = 1;
                    activeLanes = laneCount;
                }
                if(lives[lane] > 0)
                {
                    if(lanePos[lane] > lanePos[0])
                        rank++;
                } else
                if(lane != 0)
                    activeLanes--;
            }

        }
    }

    /**
     * Applies one track event to one lane: finish and start lines handle laps, partial-width
     * obstacles penalise riders who pass on the blocked side's complement, and full-width
     * obstacles slow or crash riders who are not high enough.
     */
    private static void checkTrackEvent(int lane, int type, int position, int side, int eventIndex)
    {
        // Events act only within the lane's speed cap of their position, for example 330 units,
        // about 20 pixels.
        if(Math.abs(lanePos[lane] - position) > speedCaps[laneFlags[lane]])
            return;
        // Crossing the finish clears the lane's record of passed events so that they count again
        // on the next lap.
        if(type == 6)
            lastEvent[lane] = 0;
        if(type == 6 && lane == 0)
        {
            if(lapIndex < nLaps - 1)
            {
                // Wrap the whole field back to the start for the next lap
                camOffset = camX;
                // Shifts the camera and every lane back by the finish position minus 791, the
                // first event position shared by every track. Example: track 0 shifts by 94921 -
                // 791 = 94130. camOffset keeps the camX before the shift, and renderRace adds it
                // to the backdrop scroll; prevCamX is re-derived so the next camera step continues
                // from the shifted value.
                camX -= position - eventPositions[0][0];
                camX += laneSpeed[0];
                prevCamX = camX;
                camX -= laneSpeed[0];
                for(int i = 0; i < laneCount; i++)
                    lanePos[i] -= position - eventPositions[0][0];

                nextEvent = 0;
                eventCursor = 1;
                lapIndex++;
            } else
            {
                // On the last lap the finish line ends the race for the player.
                setSubStage(4);
            }
        }
        // Start and finish lines carry no obstacle.
        if(type == 7 || type == 6)
            return;
        // True when side 0 and laneY >= 2632, or side 2 and laneY <= 2632: the rider is on the
        // open half beside a half-width obstacle. Side 1 covers the full width and never passes
        // here.
        if(side != 1 && (side != 0 || laneY[lane] >= 2632) && (side != 2 || laneY[lane] <= 2632))
        {
            // Counted once per event by lastEvent; for the player this still costs one of its lives
            // and shows the alert with missedJump true.
            if(lastEvent[lane] < eventIndex && lanePos[lane] > position)
            {
                lastEvent[lane] = (byte)eventIndex;
                if(lane == 0)
                {
                    lives[lane]--;
                    lifeLostTimer = 30;
                    missedJump = true;
                    if(lives[0] < 1)
                        setSubStage(5);
                }
            }
            return;
        }
        // A riding lane hits the obstacle: types 4 and 5 only slow it by an eighth (330 becomes
        // 289), while any other type crashes it.
        if(laneState[lane] == 1)
        {
            if(type == 4 || type == 5)
            {
                laneSpeed[lane] -= laneSpeed[lane] / 8;
                return;
            }
            // Only the player loses a life, with sound 4 and vibration; opponents never lose
            // lives here.
            if(lane == 0)
            {
                lives[lane]--;
                lifeLostTimer = 30;
                missedJump = false;
                GameCanvas.playSound(4, 1);
                GameCanvas.vibrate();
            }
            // The crash pops the rider up at -63 and slows it to 189; state 5 ends its race when
            // no lives remain.
            nextLaneState[lane] = lives[lane] <= 0 ? (byte)5 : 3;
            lanePhysics[2][lane] = 0;
            lanePhysics[0][lane] = -63;
            laneSpeed[lane] = 189;
            lastEvent[lane] = (byte)eventIndex;
            return;
        }
        // A jumping lane crashes unless its height is at or above clearHeights for the type: -47
        // for type 1, -142 for type 2, -237 for type 3. Example: a -63 jump peaks at -189, so it
        // clears type 2 but not type 3.
        if(laneState[lane] == 2 && type != 4 && type != 5 && lanePhysics[1][lane] > -clearHeights[type])
        {
            if(lane == 0)
            {
                lives[lane]--;
                lifeLostTimer = 30;
                missedJump = false;
                GameCanvas.playSound(4, 1);
                GameCanvas.vibrate();
            }
            nextLaneState[lane] = lives[lane] <= 0 ? (byte)5 : 3;
            lanePhysics[2][lane] = 0;
            lanePhysics[0][lane] = -63;
            laneSpeed[lane] = 189;
            lastEvent[lane] = (byte)eventIndex;
        }
    }

    /**
     * Draws the current stage, then the shutter and fade bands on top.
     */
    public final void paint(Graphics graphics)
    {
        // Callers set redrawNeeded false when switching screens, which skips exactly one frame,
        // because it is set back to true at the end.
        if(redrawNeeded)
        {
            switch(stage)
            {
            case 1: // '\001'
                // With panelState 0 the briefing map is shown; otherwise a black band with the
                // panel over it.
                if(panelState == 0)
                {
                    SpriteRenderer.drawSprite(12, 0, 0, 0);
                    String title;
                    if(trackIndex == raceSprites.length - 1)
                        title = (new StringBuffer()).append(Main.texts[textBase + 104 + countryIndex]).append(Main.texts[textBase + 74]).append(" - ").append(Main.texts[15]).toString();
                    else
                        title = (new StringBuffer()).append(Main.texts[textBase + 74]).append(trackIndex + 1).append(" - ").append(Main.texts[textBase + 65 + countryIndex]).toString();
                    // Titles read track number and country; the final track uses a country-specific
                    // prefix and string 15 instead.
                    SpriteRenderer.drawText(graphics, 0, title, 88, 10, 0, 17);
                    // Map sprite drawn 22 pixels down; the route and markers use the same offset.
                    SpriteRenderer.drawSprite(mapSprites[trackIndex][1], 0, 22, 0);
                    // Animated dotted route between two map points (Bresenham line)
                    int fromX = trackLines[trackIndex][2];
                    // Integer line stepping along the longer axis: error collects the short axis
                    // delta and moves one step whenever twice the error reaches the long delta.
                    int toX = trackLines[trackIndex][4];
                    int fromY = trackLines[trackIndex][3];
                    int toY = trackLines[trackIndex][5];
                    int dx = toX - fromX;
                    int dy = toY - fromY;
                    int lineY = fromY;
                    int lineX = fromX;
                    int error = 0;
                    int stepX = 1;
                    int stepY = 1;
                    // Steps are signed and deltas made positive so that the loop always counts
                    // upward.
                    if(dx < 0)
                    {
                        stepX = -1;
                        dx = -dx;
                    }
                    if(toY < fromY)
                    {
                        stepY = -1;
                        dy = -dy;
                    }
                    // Steps along x when the route is wider than tall, otherwise along y, so there
                    // are no gaps.
                    if(dx > dy)
                    {
                        for(int step = 0; step < dx; step++)
                        {
                            // A pulse runs along the route: shade cycles 0..509 as stageTick
                            // grows. Up to 254 the dot is pure red; above it green and blue are
                            // 510 - shade, so 255 is white fading back to red by 509.
                            int shade = ((stageTick * 5 + dx) - step) * 10 % 510;
                            if(shade > 254)
                                graphics.setColor(255, 510 - shade, 510 - shade);
                            else
                                graphics.setColor(255, 0, 0);
                            // Only every third step is drawn as a 2x2 dot, and track 0 has no
                            // route.
                            if(step % 3 == 0 && trackIndex != 0)
                                graphics.fillRect(fromX + step * stepX, lineY + 22, 2, 2);
                            // A diagonal step when the doubled error reaches the long delta, then
                            // the error is reduced by that delta.
                            if((error += dy) << 1 >= dx)
                            {
                                lineY += stepY;
                                error -= dx;
                            }
                        }

                    } else
                    {
                        // Uses <= so the y-major route includes its end point.
                        for(int step = 0; step <= dy; step++)
                        {
                            int shade = ((stageTick * 5 + dy) - step) * 10 % 510;
                            if(shade > 254)
                                graphics.setColor(255, 510 - shade, 510 - shade);
                            else
                                graphics.setColor(255, 0, 0);
                            if(step % 3 == 0 && trackIndex != 0)
                                graphics.fillRect(lineX, fromY + step * stepY + 22, 2, 2);
                            if((error += dx) << 1 >= dy)
                            {
                                lineX += stepX;
                                error -= dy;
                            }
                        }

                    }
                    // Three overlapping rectangles (5x5, 3x7, 7x3) form a rounded marker 7 pixels
                    // across at the route's end.
                    graphics.fillRect(trackLines[trackIndex][4] - 2, trackLines[trackIndex][5] + 22 - 2, 5, 5);
                    graphics.fillRect(trackLines[trackIndex][4] - 1, trackLines[trackIndex][5] + 22 - 3, 3, 7);
                    graphics.fillRect(trackLines[trackIndex][4] - 3, trackLines[trackIndex][5] + 22 - 1, 7, 3);
                    // Whichever point lies lower on the map is drawn last, so it overlaps the
                    // other.
                    if(trackLines[trackIndex][3] > trackLines[trackIndex][5])
                    {
                        SpriteRenderer.drawSprite(trackLines[trackIndex][1], trackLines[trackIndex][4], trackLines[trackIndex][5] + 22, 0);
                        SpriteRenderer.drawSprite(trackLines[trackIndex][0], trackLines[trackIndex][2], trackLines[trackIndex][3] + 22, 0);
                    } else
                    {
                        SpriteRenderer.drawSprite(trackLines[trackIndex][0], trackLines[trackIndex][2], trackLines[trackIndex][3] + 22, 0);
                        SpriteRenderer.drawSprite(trackLines[trackIndex][1], trackLines[trackIndex][4], trackLines[trackIndex][5] + 22, 0);
                    }
                    // The text panel fills the space from 5 pixels below the map sprite down to 11
                    // pixels above the bottom edge (204).
                    int panelTop = 22 + (SpriteRenderer.spriteDrawTable[mapSprites[trackIndex][1]][4] + 5);
                    int panelHeight = 204 - (panelTop + 11);
                    Menu.drawPanel(graphics, panelTop, panelHeight);
                    if(stageTick - 17 > 0)
                    {
                        // After 17 ticks the reveal count passed to drawWrappedText grows by 2 per
                        // tick.
                        SpriteRenderer.drawWrappedText(graphics, 1, labelIds[trackIndex], 5, textTop, 112, 10, 0, (stageTick - 17) * 2);
                    } else
                    {
                        SpriteRenderer.drawWrappedText(graphics, 1, labelIds[trackIndex], 5, textTop, 112, 10, 0, 0);
                        // Centres the text block in the panel using SpriteRenderer.lineCount from the
                        // preceding banner call. Example: panelTop 60, height 133 and 4 lines give
                        // 60 + 66 - 20 = 106.
                        textTop = panelTop + panelHeight / 2 - (SpriteRenderer.lineCount * 10) / 2;
                    }
                    // Icon 187 sits in the bottom-right corner; overlay 188 blinks on for 4 of
                    // every 40 ticks.
                    int iconY = 204 - SpriteRenderer.spriteDrawTable[187][4];
                    int iconX = 176 - SpriteRenderer.spriteDrawTable[187][3];
                    SpriteRenderer.drawSprite(187, iconX, iconY, 0);
                    if(stageTick % 40 < 4)
                        SpriteRenderer.drawSprite(188, iconX, iconY, 0);
                } else
                {
                    // The band from y 51 to 135 with green edge lines frames the panel over the
                    // cleared screen.
                    graphics.setColor(0);
                    graphics.fillRect(0, 51, 176, 85);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 51, 176, 1);
                    graphics.fillRect(0, 136, 176, 1);
                    Menu.draw(graphics);
                }
                break;

            case 2: // '\002'
                if(panelState == 0)
                {
                    SpriteRenderer.drawSprite(12, 0, 0, 0);
                    // The track picture, centred horizontally, appears from tick 3.
                    if(stageTick > 2)
                        SpriteRenderer.drawSprite(raceSprites[trackIndex], 88 - SpriteRenderer.spriteDrawTable[raceSprites[trackIndex]][3] / 2, 45, 0);
                    String title;
                    if(trackIndex == raceSprites.length - 1)
                        title = (new StringBuffer()).append(Main.texts[textBase + 104 + countryIndex]).append(Main.texts[textBase + 74]).append(" - ").append(Main.texts[15]).toString();
                    else
                        title = (new StringBuffer()).append(Main.texts[textBase + 74]).append(trackIndex + 1).append(" - ").append(Main.texts[textBase + 65 + countryIndex]).toString();
                    SpriteRenderer.drawText(graphics, 0, title, 88, 10, 0, 17);
                    // Text rows start under the picture; sprite 9 is tiled across the full width
                    // in two rows as their backing.
                    int textY = 45 + SpriteRenderer.spriteDrawTable[raceSprites[trackIndex]][4];
                    int column = 0;
                    // Repeats while column < 176, since x is reset to column each pass.
                    for(int x = column; x < 176; x = column)
                    {
                        for(int row = 0; row < 2; row++)
                            SpriteRenderer.drawSprite(9, column, textY + 15 - SpriteRenderer.spriteDrawTable[9][4] / 8 + SpriteRenderer.spriteDrawTable[9][4] * row, 0);

                        column += SpriteRenderer.spriteDrawTable[9][3];
                    }

                    // Labels appear one per tick from tick 4; the first row uses textBase+61, and
                    // later rows skip textBase+62 and use textBase+63 and +64.
                    for(int line = 0; line < 3; line++)
                        if(line < 1)
                        {
                            if(stageTick > 3 + line)
                                SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 61 + line], 22, textY + 15 * (line + 1), 0, 4);
                        } else
                        if(stageTick > 3 + line)
                            SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 61 + line + 1], 22, textY + 15 * (line + 1), 0, 4);

                    // Values are drawn at x 154 beside the labels: groundType text, jumps times
                    // laps, and distance times laps with two unit strings.
                    if(stageTick > 3)
                        SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 106 + groundType], 154, textY += 15, 0, 6);
                    if(stageTick > 4)
                        SpriteRenderer.drawText(graphics, 0, String.valueOf(jumpCount * nLaps), 154, textY += 15, 0, 6);
                    if(stageTick > 5)
                        SpriteRenderer.drawText(graphics, 0, (new StringBuffer()).append(raceDistance * nLaps).append(Main.texts[5]).append(Main.texts[25]).toString(), 154, textY += 15, 0, 6);
                } else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 51, 176, 85);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 51, 176, 1);
                    graphics.fillRect(0, 136, 176, 1);
                    Menu.draw(graphics);
                }
                break;

            case 3: // '\003'
                renderRace(graphics);
                break;

            case 4: // '\004'
            case 5: // '\005'
                // On tick 10 the banners are laid out once so that lineCount is known, and
                // textTop centres them on y 138 at 5 pixels per line.
                if(stageTick == 10)
                {
                    SpriteRenderer.drawWrappedText(graphics, 0, bannerIds[0], 0, 0, 176, 25, 0, 1);
                    SpriteRenderer.drawWrappedText(graphics, 1, titleIds, 8, textTop, 176 - SpriteRenderer.spriteDrawTable[187][3], 10, 0x10, 0);
                    textTop = 138 - (SpriteRenderer.lineCount * 10) / 2;
                }
                int headerY = 0;
                // The header slides up 20 pixels a tick: 184 at tick 1, 24 at tick 9, 0 from tick
                // 10.
                if(stageTick < 10)
                    headerY = 204 - 20 * stageTick;
                SpriteRenderer.drawSprite(23, 0, headerY, 0);
                if(stage == 4)
                    SpriteRenderer.drawSprite(trackIndex != trackIds.length - 1 ? 22 : 24, 2, headerY + 20, 0);
                if(stageTick >= 10)
                {
                    // Ticks 10 to 29: sprite frames 174 to 177 run left to right at x =
                    // 17*(tick-10) - 88, -88 at tick 10 to 235 at tick 29, leaving a line trail
                    // behind.
                    if(stageTick < 30)
                    {
                        SpriteRenderer.drawSprite(174 + stageTick / 2 % 4, 17 * (stageTick - 10) - 88, 138, 0);
                        graphics.setColor(31, 37, 22);
                        graphics.fillRect(0, 138, 17 * (stageTick - 10) - 88, 1);
                        graphics.setColor(143, 194, 104);
                        graphics.fillRect(0, 137, 17 * (stageTick - 10) - 88, 1);
                        graphics.fillRect(0, 139, 17 * (stageTick - 10) - 88, 1);
                    } else
                    if(stageTick < 40)
                    {
                        // Ticks 30 to 39: the panel opens from y 138 outwards. Example: at tick 35
                        // it is 52 pixels tall with its top at 113.
                        Menu.drawPanel(graphics, 138 - (102 * (stageTick - 30)) / 10 / 2, (102 * (stageTick - 30)) / 10 + 1);
                    } else
                    if(stageTick <= 0x5f5e0ff)
                    {
                        Menu.drawPanel(graphics, 87, 102);
                        // Full panel; the result text reveal grows by 2 per tick after tick 40.
                        SpriteRenderer.drawWrappedText(graphics, 1, titleIds, 8, textTop, 176 - SpriteRenderer.spriteDrawTable[187][3], 10, 0x10, (stageTick - 40) * 2);
                        int iconY = 189 - SpriteRenderer.spriteDrawTable[187][4] - 1;
                        int targetX = 176 - SpriteRenderer.spriteDrawTable[187][3];
                        int enterX = 176 + SpriteRenderer.spriteDrawTable[187][3];
                        // lanePos[0] is reused here as the icon's screen x. It starts one icon
                        // width past the right edge and closes a third of the gap each tick.
                        if(stageTick == 40)
                            lanePos[0] = enterX;
                        // Integer division stops the slide 2 pixels short of the target. Example:
                        // a 20-pixel icon moves 196, 183, 169, 165, 162, 160, 159, 158 and stays
                        // there, so drawing at x - 2 lands on the target; handleInput sets the
                        // same target + 2 when it skips.
                        if(stageTick > 40)
                            lanePos[0] += (targetX - lanePos[0]) / 3;
                        SpriteRenderer.drawSprite(187, lanePos[0] - 2, iconY, 0);
                        // Win screens overlay 189 and 190 on the icon, the loss screen overlays
                        // 192.
                        if(stage != 5)
                        {
                            SpriteRenderer.drawSprite(189, lanePos[0] - 2, iconY, 0);
                            SpriteRenderer.drawSprite(190, lanePos[0] - 2, iconY, 0);
                        } else
                        {
                            SpriteRenderer.drawSprite(192, lanePos[0] - 2, iconY, 0);
                        }
                    } else
                    if(stage == 5)
                        Menu.draw(graphics);
                }
                break;

            case 6: // '\006'
                // Ending: background, sprite 27 switching to frame 1 after tick 50, two new
                // particles per frame, then the particle scene.
                graphics.setColor(130, 151, 76);
                graphics.fillRect(0, 0, 176, 204);
                SpriteRenderer.drawSprite(27, 0, 0, stageTick < 50 ? 0 : 1);
                for(int i = 0; i < 2; i++)
                    SpriteRenderer.addParticle(88 + GameCanvas.random.nextInt() % 88, -20 + GameCanvas.random.nextInt() % 15, (byte)(GameCanvas.random.nextInt() % 2), (byte)5, (byte)0, (byte)0, (byte)2, (byte)2, (byte)45, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));

                SpriteRenderer.drawParticles(graphics, 1);
                // This increments stageTick inside paint, on top of update's increment. After 50
                // ticks the banner scrolls up one pixel per tick from the bottom edge.
                if(stageTick++ > 50)
                    SpriteRenderer.drawWrappedText(graphics, 0, bannerIds[0], 17, 204 - (stageTick - 50), 141, 25, 0, -1);
                break;
            }
            // Six 34-pixel bands cover the 204-pixel height; each band is 34 - 3*flashTimer + 4*i
            // tall. Example: at flashTimer 11, band 0 is 1 pixel and band 5 is 21, so the screen
            // opens top first.
            if(flashTimer > 0)
            {
                graphics.setColor(0);
                for(int i = 0; i < 6; i++)
                    graphics.fillRect(0, 34 * i, 176, 34 - flashTimer * 3 + i * 4);

            }
            // The fade bands grow as 3*fadeTimer + 4*i; by fadeTimer 10 the top band is 30 pixels,
            // and from about 12 every band covers its 34-pixel slot.
            if(fadeTimer > 0)
            {
                graphics.setColor(0);
                for(int j = 0; j < 6; j++)
                    graphics.fillRect(0, 34 * j, 176, fadeTimer * 3 + j * 4);

            }
        }
        // Re-armed every call, so a false value only ever skips a single frame.
        redrawNeeded = true;
    }

    /**
     * Draws the race from back to front: ground colour, sky, hills, ground tiles, sign, rear
     * obstacles and lines, rider shadows, front obstacles, riders sorted by depth, then the HUD
     * and the texts for the current sub-stage.
     */
    private void renderRace(Graphics graphics)
    {
        // Screen scroll in pixels; camOffset adds the camera value saved at the last lap wrap.
        int viewX = camX + camOffset >> 4;
        int viewY = camY >> 4;
        // With a panel open, the panel is drawn over a black band; from panelState 3 the race
        // itself is skipped.
        if(panelState > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 46, 176, 124);
            graphics.setColor(143, 194, 104);
            graphics.fillRect(0, 46, 176, 1);
            graphics.fillRect(0, 170, 176, 1);
            Menu.draw(graphics);
            if(panelState > 2)
                return;
        }
        // Scenery ids 17 to 20 map to colorTable entries 0 to 3.
        graphics.setColor(colorTable[trackData[trackIndex][0] - 17]);
        graphics.fillRect(0, 68, 176, 51);
        // The sky moves at a tenth of the scroll and repeats every 176 pixels, so two copies
        // always cover the width.
        int skyX = viewX / 10 % 176;
        int skyY = viewY * 2 / 3 - 4;
        SpriteRenderer.drawSprite(trackData[trackIndex][0] + 74, -skyX, skyY, 0);
        SpriteRenderer.drawSprite(trackData[trackIndex][0] + 74, -skyX + 176, skyY, 0);
        short groundSprite = tileSets[variant][0];
        // Hills move at a fifth of the scroll, alternating two sprites every 176 pixels; four
        // copies cover the 352-pixel wrap plus one screen.
        int hillX = viewX / 5 % 352;
        SpriteRenderer.drawSprite(countrySprites[countryIndex][3], 0 - hillX, 204 - SpriteRenderer.spriteDrawTable[groundSprite][4] + viewY, 0);
        SpriteRenderer.drawSprite(countrySprites[countryIndex][1], 176 - hillX, 204 - SpriteRenderer.spriteDrawTable[groundSprite][4] + viewY, 0);
        SpriteRenderer.drawSprite(countrySprites[countryIndex][3], 352 - hillX, 204 - SpriteRenderer.spriteDrawTable[groundSprite][4] + viewY, 0);
        SpriteRenderer.drawSprite(countrySprites[countryIndex][1], 528 - hillX, 204 - SpriteRenderer.spriteDrawTable[groundSprite][4] + viewY, 0);
        // Ground tiles are tileWidth wide and scroll at full speed; four copies cover the screen.
        for(int tile = 0; tile < 4; tile++)
            SpriteRenderer.drawSprite(groundSprite, 0 - viewX % tileWidth + tile * tileWidth, 204 + viewY, 0);

        // The roadside sign moves at half speed.
        SpriteRenderer.drawSprite(signIds[signStyles[countryIndex][signVariant]][1], signX - viewX / 2, 204 - SpriteRenderer.spriteDrawTable[groundSprite][4] + viewY, 0);
        // Once the sign is 150 pixels off the left edge, it is moved 176 to 527 pixels past the
        // right edge (the random term is -175..175) with a fresh style.
        if(signX - viewX / 2 < -150)
        {
            signX = viewX / 2 + 176 + 176 + GameCanvas.random.nextInt() % 176;
            signVariant = 0;
            if(GameCanvas.random.nextInt() % 6 < 2)
                signVariant = 1;
        }
        // Only normal mode draws the sprite 97 strip.
        if(gameKind == 0)
        {
            for(int tile = 0; tile < 4; tile++)
                SpriteRenderer.drawSprite(97, -((camX >> 4) % tileWidth) + tile * tileWidth, 98 + viewY, 0);

        }
        // First event pass, drawn under the riders: second type 5 at +300, main type 4, and the
        // start line (first lap only) or finish line (last lap only).
        if(nextEvent < trackEvents[trackIndex].length)
        {
            for(int event = nextEvent; event < trackEvents[trackIndex].length && eventPositions[trackIndex][event] >> 4 <= (camX >> 4) + 176 + 50; event++)
            {
                if(trackEvents[trackIndex][event][1] == 5)
                {
                    // eventSprite holds the base sprite id for the event type in this scenery set;
                    // drawEventSprite adds its part offsets to it.
                    eventSprite = tileSets[variant][trackEvents[trackIndex][event][1]];
                    drawEventSprite(event, (eventPositions[trackIndex][event] - camX + 300) >> 4);
                }
                if(trackEvents[trackIndex][event][0] == 4)
                {
                    eventSprite = tileSets[variant][trackEvents[trackIndex][event][0]];
                    drawEventSprite(event, (eventPositions[trackIndex][event] - camX) >> 4);
                    continue;
                }
                if(trackEvents[trackIndex][event][0] == 7 && lapIndex == 0 || trackEvents[trackIndex][event][0] == 6 && lapIndex == nLaps - 1)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect((eventPositions[trackIndex][event] - camX) >> 4, (2000 + camY) >> 4, 3, tileWidth);
                    SpriteRenderer.drawSprite(20, (eventPositions[trackIndex][event] - camX) >> 4, (2000 + camY) >> 4, 0);
                }
            }

        }
        // shadowFrames sprites go under the riders and the front obstacles, at ground level
        // without the jump height.
        for(int lane = 0; lane < laneCount; lane++)
            SpriteRenderer.drawSprite(shadowFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - camX) >> 4, (laneY[lane] + camY) >> 4, 0);

        // Second pass: main types below 4 and second types other than 0 and 5 are drawn over the
        // shadows, before the riders.
        if(nextEvent < trackEvents[trackIndex].length)
        {
            for(int event = nextEvent; event < trackEvents[trackIndex].length && eventPositions[trackIndex][event] >> 4 <= (camX >> 4) + 176 + 50; event++)
            {
                if(trackEvents[trackIndex][event][0] < 4)
                {
                    eventSprite = tileSets[variant][trackEvents[trackIndex][event][0]];
                    drawEventSprite(event, (eventPositions[trackIndex][event] - camX) >> 4);
                }
                if(trackEvents[trackIndex][event][1] != 5 && trackEvents[trackIndex][event][1] != 0)
                {
                    eventSprite = tileSets[variant][trackEvents[trackIndex][event][1]];
                    drawEventSprite(event, (eventPositions[trackIndex][event] - camX + 300) >> 4);
                }
            }

        }
        // Refreshes each slot's depth from the lane that slot currently holds.
        for(int i = 0; i < laneCount; i++)
            drawOrder[0][i] = laneY[drawOrder[1][i]];

        // Sort lanes by depth so nearer riders are drawn last
        for(int pass = 0; pass < laneCount - 1; pass++)
        {
            // Swaps neighbours so that larger laneY values move toward slot 0; the order is kept
            // between frames.
            for(int i = 0; i + pass < laneCount - 1; i++)
                if(drawOrder[0][i + pass] < drawOrder[0][i + pass + 1])
                {
                    int depth = drawOrder[0][i + pass];
                    drawOrder[0][i + pass] = drawOrder[0][i + pass + 1];
                    drawOrder[0][i + pass + 1] = depth;
                    int lane = drawOrder[1][i + pass];
                    drawOrder[1][i + pass] = drawOrder[1][i + pass + 1];
                    drawOrder[1][i + pass + 1] = lane;
                }

        }

        // Drawn from the last slot to slot 0, so riders lower on the screen are drawn last and
        // appear in front.
        for(int i = laneCount - 1; i >= 0; i--)
        {
            int lane = drawOrder[1][i];
            // The player uses style 0 and opponents alternate 1 and 2 by lane parity; the body and
            // rider overlay both include the jump height.
            if(lane == 0)
                SpriteRenderer.drawSprite(bodyFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - camX) >> 4, (laneY[lane] + camY + lanePhysics[1][lane]) >> 4, 0);
            else
                SpriteRenderer.drawSprite(bodyFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - camX) >> 4, (laneY[lane] + camY + lanePhysics[1][lane]) >> 4, 1 + lane % 2);
            int riderSprite = riderFrames[laneState[lane]][animFrame[lane]];
            if(lane == 0)
                SpriteRenderer.drawSprite(riderSprite, (lanePos[lane] - camX) >> 4, (laneY[lane] + camY + lanePhysics[1][lane]) >> 4, 0);
            else
                SpriteRenderer.drawSprite(riderSprite, (lanePos[lane] - camX) >> 4, (laneY[lane] + camY + lanePhysics[1][lane]) >> 4, 1 + lane % 2);
        }

        // Progress bar, 119 pixels wide: the share of the current lap plus whole laps done.
        // Example: halfway through lap 2 of 2 gives 59 / 2 + 59 = 88. It is full once finished.
        graphics.setColor(0);
        graphics.fillRect(14, 10, 119, 13);
        graphics.setColor(230, 180, 24);
        if(subStage == 4)
            graphics.fillRect(14, 10, 119, 13);
        else
            graphics.fillRect(14, 10, (lanePos[0] * 119) / trackLength / nLaps + (119 / nLaps) * lapIndex, 13);
        SpriteRenderer.drawSprite(98, 4, 2, 0);
        SpriteRenderer.drawSprite(158, 4, 29, 0);
        // One icon per remaining life, 19 pixels apart; life ends at the next free slot.
        int life;
        for(life = 0; life < lives[0]; life++)
            SpriteRenderer.drawSprite(84, 107 + 19 * life, 27, 0);

        // For 30 renderRace calls after a hit the lost life blinks in the next slot, visible when
        // lifeLostTimer % 10 > 2.
        if(lifeLostTimer > 0)
        {
            if(lifeLostTimer % 10 > 2)
            {
                SpriteRenderer.drawSprite(84, 107 + 19 * life, 27, 0);
                // The alert text shows only while racing and not on the finish approach;
                // missedJump, set when passing beside a half-width obstacle, adds a second line.
                if(trackEvents[trackIndex][nextEvent][0] != 6 && subStage == 3)
                {
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 105], 88, 94, 0, 9);
                    if(missedJump)
                        SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 114], 88, 94, 0, 5);
                }
            }
            // lifeLostTimer is counted down by renderRace, not update.
            lifeLostTimer--;
        }
        // Speed bar: 5-pixel steps up to speed*91/378 pixels, stopping before 91. Example: 321
        // gives 77, so 16 segments. Colour moves from (210, 225, 0) toward red as bar grows.
        for(int bar = 0; bar < (laneSpeed[0] * 91) / speedCaps[1] && 5 + bar < 91; bar += 5)
        {
            graphics.setColor(210 + bar / 3, 225 - bar * 2, 0);
            graphics.fillRect(5 + bar + 1, 31, 4, 5);
        }

        if(subStage != 4 && (lapIndex != nLaps - 1 || trackEvents[trackIndex][nextEvent][0] != 6))
        {
            graphics.setColor(0xffffff);
            // Marks the speed range between the two caps: 48*91/378 = 11 pixels wide, starting at
            // x 86.
            graphics.fillRect(96 - (speedBand * 91) / speedCaps[1] + 1, 30, (speedBand * 91) / speedCaps[1], 7);
        }
        // Shows the rank over the total lane count; eliminated opponents are still counted in
        // laneCount.
        SpriteRenderer.drawText(graphics, 0, (new StringBuffer()).append(rank).append("/").append(laneCount).toString(), 160, 7, 0, 1);
        // Jump charge gauge beside the event marker, shown above 11 (more than one held frame);
        // yellow, then orange above 39, red at the maximum 79, with its height scaled to sprite
        // 152's height.
        if(lanePhysics[2][0] > 11)
        {
            graphics.setColor(0xffee00);
            if(lanePhysics[2][0] > 39)
                graphics.setColor(0xffaa00);
            if(lanePhysics[2][0] == 79)
                graphics.setColor(0xff0000);
            int gaugeX = (176 - markerWidth - markerWidth / 3 + 1) + SpriteRenderer.spriteDrawTable[152][3];
            int gaugeHeight = ((SpriteRenderer.spriteDrawTable[152][4] - 1) * lanePhysics[2][0]) / 79;
            graphics.fillRect(gaugeX, hudBaseY + SpriteRenderer.spriteDrawTable[152][4] - 1 - gaugeHeight, 4, gaugeHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(gaugeX - 1, hudBaseY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            graphics.fillRect(gaugeX + 4, hudBaseY, 1, SpriteRenderer.spriteDrawTable[152][4] - 1);
            graphics.fillRect(gaugeX, hudBaseY - 1, 4, 1);
            graphics.fillRect(gaugeX, hudBaseY + SpriteRenderer.spriteDrawTable[152][4] - 1, 4, 1);
        }
        // The upcoming event is shown once it lies less than (2816 + 7910) >> 4 = 670 pixels ahead
        // of the camera. The cursor moves on when it is within 2816 units, 176 pixels, which is
        // one screen width.
        if(eventCursor < trackEvents[trackIndex].length && eventPositions[trackIndex][eventCursor] - camX - 2816 < 7910)
        {
            if(trackEvents[trackIndex][eventCursor][0] != 6)
                drawEventMarker(graphics, trackEvents[trackIndex][eventCursor][0], trackEvents[trackIndex][eventCursor][1]);
            if(eventPositions[trackIndex][eventCursor] < camX + 2816)
                eventCursor++;
        }
        switch(subStage)
        {
        default:
            break;

        case 2: // '\002'
            // Guided phase 0: once the segment's start time passes, draws the blinking highlight
            // rectangle with tick marks and crosshair, the banner box and the banner, then returns
            // before the countdown texts.
            if(gameKind == 2 && phaseIndex == 0)
            {
                if(segmentTimer > checkpointRects[phaseIndex][segmentIndex][colThreshold] * 10)
                {
                    if(segmentProgress > 0)
                    {
                        if(checkpointRects[phaseIndex][segmentIndex][colLeft] != 0)
                        {
                            if(Main.ms_iFrame % 5 < 1)
                                graphics.setColor(0xffffff);
                            else
                                graphics.setColor(0xff0000);
                            int left = checkpointRects[phaseIndex][segmentIndex][colLeft];
                            int top = checkpointRects[phaseIndex][segmentIndex][colTop];
                            int width = checkpointRects[phaseIndex][segmentIndex][colWidth];
                            int height = checkpointRects[phaseIndex][segmentIndex][colHeight];
                            graphics.drawRect(left, top, width, height);
                            graphics.drawRect(left - 1, top - 1, width + 2, height + 2);
                            // Short tick marks, a fifth of the side long, stick out at the middle
                            // of each edge, with a 3x3 dot in the centre.
                            graphics.fillRect(left - width / 10, top + height / 2 - 1, width / 5, 2);
                            graphics.fillRect((left + width) - width / 10, top + height / 2 - 1, width / 5, 2);
                            graphics.fillRect(left + width / 2, top - height / 10, 2, height / 5);
                            graphics.fillRect(left + width / 2, (top + height) - height / 10, 2, height / 5);
                            graphics.fillRect(left + width / 2 - 1, top + height / 2 - 1, 3, 3);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(7, 49, 159, SpriteRenderer.lineCount * 10 + 4);
                        graphics.setColor(0xcccccc);
                        graphics.drawRect(7, 49, 159, SpriteRenderer.lineCount * 10 + 4);
                    }
                    // The reveal count grows by 2 characters' worth each frame through
                    // segmentProgress * 2.
                    segmentProgress++;
                    SpriteRenderer.drawWrappedText(graphics, 1, textBanners[phaseIndex][segmentIndex], 11, 51, 154, 10, 0, segmentProgress * 2);
                }
                int iconY = 204 - SpriteRenderer.spriteDrawTable[187][4];
                SpriteRenderer.drawSprite(187, 176 - SpriteRenderer.spriteDrawTable[187][3], iconY, 0);
                return;
            }
            if(gameKind == 2 && phaseIndex == 1)
            {
                int iconY = 204 - SpriteRenderer.spriteDrawTable[187][4];
                // Phase 1 countdown: the helper icon slides off to the right 4 pixels per tick.
                SpriteRenderer.drawSprite(187, 176 - SpriteRenderer.spriteDrawTable[187][3] + subStageTick * 4, iconY, 0);
            }
            graphics.setColor(0xffffff);
            // For 24 ticks the ready text blinks, visible 7 of every 10; then two copies of the go
            // text converge from 174 pixels either side and meet at the centre on tick 30.
            if(subStageTick < 24)
            {
                if(subStageTick % 10 > 2)
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 27], 88, 94, 0, 9);
            } else
            {
                SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 28], 88 - (30 - subStageTick) * 29, 94, 0, 9);
                SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 28], 88 + (30 - subStageTick) * 29, 94, 0, 9);
            }
            // A small triangle of 1-pixel columns, 2 to 8 tall, points at the player's row and
            // bobs 3 pixels every 5 frames, with its label beside it.
            int arrowX = 58;
            if(Main.ms_iFrame % 10 < 5)
                arrowX -= 3;
            for(int i = 0; i < 4; i++)
                graphics.fillRect(arrowX + i, (laneY[0] >> 4) - i - 4 - 17, 1, (i + 1) * 2);

            SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 75], 66, (laneY[0] >> 4) - 17, 0, 8);
            break;

        case 3: // '\003'
            // Phase 1 banner: shown while camX is past the segment's threshold and segmentTimer is
            // below its length; updateSubStage holds the race still while segmentProgress is above
            // 0.
            if(gameKind == 2 && camX > checkpointRects[phaseIndex][segmentIndex][colThreshold] && segmentTimer < checkpointRects[phaseIndex][segmentIndex][colLength] * 10)
            {
                if(segmentProgress > 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(8, 50, 158, SpriteRenderer.lineCount * 10 + 2);
                    graphics.setColor(0xcccccc);
                    graphics.drawRect(8, 50, 158, SpriteRenderer.lineCount * 10 + 2);
                }
                segmentProgress++;
                SpriteRenderer.drawWrappedText(graphics, 1, textBanners[phaseIndex][segmentIndex], 11, 51, 154, 10, 0, segmentProgress * 2);
            }
            if(subStageTick < 30)
            {
                // The race start flashes the screen white for one frame, and the go text blinks
                // for 3 of every 5 ticks during 30 ticks.
                if(subStageTick == 1)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 204);
                }
                if(subStageTick % 5 < 3)
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 28], 88, 94, 0, 9);
            }
            // Finish approach on the last lap: the finish text converges for 5 frames, the screen
            // flashes white on frame 6, then the text shakes by up to ±5 pixels across and ±6
            // down.
            if(trackEvents[trackIndex][nextEvent][0] == 6 && lapIndex == nLaps - 1)
            {
                finishTimer++;
                if(finishTimer == 6)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 204);
                }
                if(finishTimer < 6)
                {
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 76], 88 - (6 - finishTimer) * 29, 94, 0, 9);
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 76], 88 + (6 - finishTimer) * 29, 94, 0, 9);
                } else
                {
                    int shakeX = GameCanvas.random.nextInt() % 176 / 32;
                    int shakeY = GameCanvas.random.nextInt() % 204 / 32;
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 76], 88 + shakeX, 94 + shakeY, 0, 9);
                }
            }
            break;

        case 4: // '\004'
            // The guided run shows the last banner of its phase once finished.
            if(gameKind == 2)
            {
                if(subStageTick > 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(8, 50, 158, SpriteRenderer.lineCount * 10 + 2);
                    graphics.setColor(0xcccccc);
                    graphics.drawRect(8, 50, 158, SpriteRenderer.lineCount * 10 + 2);
                }
                SpriteRenderer.drawWrappedText(graphics, 1, textBanners[phaseIndex][textBanners[phaseIndex].length - 1], 11, 51, 154, 10, 0, subStageTick * 2);
            }
            if(subStageTick == 1)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 204);
            }
            // Normal races flash and blink the finished text for 30 ticks.
            if(subStageTick < 30 && gameKind != 2)
                if(subStageTick % 5 < 3)
                    SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 26], 88, 94, 0, 9);
            break;

        case 5: // '\005'
            // Out of lives: the text blinks, visible 7 of every 10 ticks.
            if(subStageTick % 10 > 2)
                SpriteRenderer.drawText(graphics, 0, Main.texts[textBase + 25], 88, 94, 0, 9);
            break;
        }
    }

    /**
     * Draws the upcoming-event marker at the right of the HUD: a side arrow, a frame showing the
     * hardest obstacle, a bar that fills as the event approaches, and one or two type icons.
     */
    private void drawEventMarker(Graphics graphics, int firstType, int secondType)
    {
        int markerX = 176 - markerWidth - markerWidth / 3;
        int markerY = hudBaseY;
        // Arrow 172 means side 0 and 173 side 2; it bobs 2 pixels every 5 ticks, and full-width
        // events get no arrow.
        if(trackEvents[trackIndex][eventCursor][2] == 0)
            SpriteRenderer.drawSprite(172, markerX - SpriteRenderer.spriteDrawTable[172][3] - 1, markerY + (stageTick % 10 / 5) * 2, 0);
        else
        if(trackEvents[trackIndex][eventCursor][2] == 2)
            SpriteRenderer.drawSprite(173, markerX - SpriteRenderer.spriteDrawTable[172][3] - 1, markerY + (stageTick % 10 / 5) * 2, 0);
        // Frame 153 if either type is 3, otherwise 152 for type 2, otherwise 151.
        short frameSprite = 151;
        if(firstType == 3 || secondType == 3)
            frameSprite = 153;
        else
        if(firstType == 2 || secondType == 2)
            frameSprite = 152;
        SpriteRenderer.drawSprite(frameSprite, markerX, markerY, 0);
        graphics.setColor(0);
        // The black bar is full at 2816 units ahead and empty at 2816 + 7910. Example: halfway,
        // 3955 units, it covers half of markerWidth - 4.
        graphics.fillRect(markerX + 1, markerY + markerOffsetY, (markerWidth - 4) - ((eventPositions[trackIndex][eventCursor] - camX) - 2816) * (markerWidth - 4) / 7910, 4);
        // A single icon is centred; with a second type the two sit at one third and two thirds of
        // the width.
        int iconX = markerX + (secondType != 0 ? markerWidth / 3 : markerWidth / 2);
        SpriteRenderer.drawSprite(markerIds[firstType], iconX, markerY, 0);
        if(secondType != 0)
            SpriteRenderer.drawSprite(markerIds[secondType], iconX + markerWidth / 3, markerY, 0);
    }

    /**
     * Draws an obstacle as a vertical stack of sprites from eventSprite plus the offsets in
     * partOffsets for its side, starting at ground level under the camera's vertical shift.
     */
    private void drawEventSprite(int eventIndex, int screenX)
    {
        int offsetY = 0;
        // Side 2 obstacles start lower, by the heights of parts 1 and 2 less 4 pixels.
        if(trackEvents[trackIndex][eventIndex][2] == 2)
            offsetY = (SpriteRenderer.spriteDrawTable[eventSprite + 1][4] - 4) + SpriteRenderer.spriteDrawTable[eventSprite + 2][4];
        // Each part moves the next one down by the height of sprite eventSprite + part.
        for(int part = 0; part < partOffsets[trackEvents[trackIndex][eventIndex][2]].length; part++)
        {
            SpriteRenderer.drawSprite(eventSprite + partOffsets[trackEvents[trackIndex][eventIndex][2]][part], screenX, 204 + (camY >> 4) + offsetY, 0);
            offsetY += SpriteRenderer.spriteDrawTable[eventSprite + part][4];
        }

    }

    /**
     * Reads keys for the current stage. Nothing is read while the shutter or fade runs, so a
     * transition cannot be triggered twice.
     */
    public final void handleInput()
    {
        if(flashTimer > 0 || fadeTimer > 0)
            return;
        switch(stage)
        {
        default:
            break;

        case 1: // '\001'
            if(panelState == 0)
            {
                // Secret key sequence 0,0,1,1,2,3,2,3 skips to the next track
                if(skipCodeStep < 2 && Main.isKeyPressed(0, true))
                    skipCodeStep++;
                if(skipCodeStep >= 2 && skipCodeStep < 4 && Main.isKeyPressed(1, true))
                    skipCodeStep++;
                if((skipCodeStep == 4 || skipCodeStep == 6) && Main.isKeyPressed(2, true))
                    skipCodeStep++;
                if((skipCodeStep == 5 || skipCodeStep == 7) && Main.isKeyPressed(3, true))
                    skipCodeStep++;
                // The eighth correct key restarts the briefing via changeStage(1), which moves to
                // the next track, unless this is the final track; wrong keys do not reset the
                // count.
                if(skipCodeStep == 8)
                {
                    skipCodeStep = 0;
                    if(trackIndex < trackIds.length - 1)
                        changeStage(1);
                }
            }
            // With a panel open, key 5 closes it. Choosing 0 quits to the menu, and choosing 1
            // resumes.
            if(panelState > 0)
            {
                Menu.update();
                if(Main.isKeyPressed(5, true))
                {
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    panelState = 0;
                    return;
                }
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                    {
                        GameCanvas.releasePlayer();
                        SpriteRenderer.showProgress = true;
                        Main.StartMode(new ModoMenu(4));
                        redrawNeeded = false;
                        return;
                    }
                    if(Menu.selectedIndex == 1)
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        panelState = 0;
                        return;
                    }
                    break;
                }
                break;
            }
            // Key 4 first completes the text reveal if stageTick is below half the label's length,
            // by setting stageTick to that length; a later press goes on to the statistics screen.
            if(Main.isKeyPressed(4, true))
            {
                if(stageTick < Main.texts[labelIds[trackIndex][0]].length() / 2)
                {
                    stageTick = Main.texts[labelIds[trackIndex][0]].length();
                    return;
                }
                redrawNeeded = false;
                changeStage(2);
                return;
            }
            // Key 5 opens the quit panel and sets panelState 1, which update uses to pause the
            // briefing animation.
            if(Main.isKeyPressed(5, true))
            {
                Menu.open(ModoMenu.menuItems[7], Main.texts[textBase + 103], (short)88, (short)102, 1);
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                panelState = 1;
            }
            break;

        case 2: // '\002'
            // The panel only reacts after tick 5, so the key that opened it cannot also pick a
            // choice.
            if(panelState > 0 && stageTick > 5)
            {
                Menu.update();
                if(Main.isKeyPressed(5, true))
                {
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 4;
                    panelState = 0;
                }
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                    {
                        GameCanvas.releasePlayer();
                        SpriteRenderer.showProgress = true;
                        Main.StartMode(new ModoMenu(4));
                        redrawNeeded = false;
                        return;
                    }
                    if(Menu.selectedIndex == 1)
                    {
                        GameCanvas.bottomEffectIndex = 1;
                        GameCanvas.rightEffectIndex = 4;
                        panelState = 0;
                        return;
                    }
                    break;
                }
                break;
            }
            // Key 4 starts the race. Key 5 opens the quit panel only after tick 5, because update
            // holds stageTick while the panel is open.
            if(Main.isKeyPressed(4, true))
            {
                changeStage(3);
                return;
            }
            if(stageTick > 5 && Main.isKeyPressed(5, true))
            {
                Menu.open(ModoMenu.menuItems[7], Main.texts[textBase + 103], (short)88, (short)102, 1);
                GameCanvas.bottomEffectIndex = 1;
                GameCanvas.rightEffectIndex = 2;
                panelState = 1;
            }
            break;

        case 3: // '\003'
            // Guided run controls, only while no panel is open.
            if(gameKind == 2 && panelState == 0)
            {
                // Phase 0, key 4: before the segment's start time it jumps there and shows the
                // full text (progress 100). If the text is still revealing it completes it;
                // otherwise it moves to the next segment, timed from that segment's start.
                if(phaseIndex == 0 && Main.isKeyPressed(4, true))
                    if(segmentTimer < checkpointRects[phaseIndex][segmentIndex][colThreshold] * 10)
                    {
                        segmentTimer = checkpointRects[phaseIndex][segmentIndex][colThreshold] * 10;
                        segmentProgress = 100;
                    } else
                    if(segmentIndex < checkpointRects[phaseIndex].length - 1)
                    {
                        if(segmentProgress < Main.texts[textBanners[phaseIndex][segmentIndex][0]].length() / 2)
                        {
                            segmentProgress = Main.texts[textBanners[phaseIndex][segmentIndex][0]].length() / 2;
                        } else
                        {
                            segmentIndex++;
                            segmentTimer = checkpointRects[phaseIndex][segmentIndex][colThreshold] * 10;
                            segmentProgress = 0;
                        }
                    } else
                    {
                        segmentProgress = 0;
                        segmentTimer = 0;
                        segmentIndex = 0;
                        phaseIndex++;
                        GameCanvas.bottomEffectIndex = 0;
                    }
                // Phase 1, key 4 on a shown banner: completes the text first, then dismisses it,
                // which lets updateSubStage resume the race.
                if(phaseIndex == 1 && segmentProgress > 0 && Main.isKeyPressed(4, true))
                    if(segmentProgress < Main.texts[textBanners[phaseIndex][segmentIndex][0]].length() / 2)
                    {
                        segmentProgress = Main.texts[textBanners[phaseIndex][segmentIndex][0]].length() / 2;
                    } else
                    {
                        segmentTimer = 0;
                        segmentProgress = 0;
                        segmentIndex++;
                        GameCanvas.bottomEffectIndex = 0;
                    }
            }
            // Key 5 toggles the pause panel: resume, restart, a four-step sound setting, the
            // vibration setting when feedback is available, and quit last.
            if(Main.isKeyPressed(5, true))
                if(panelState > 0)
                {
                    panelState = 0;
                    GameCanvas.bottomEffectIndex = 0;
                    GameCanvas.rightEffectIndex = 4;
                } else
                {
                    GameCanvas.bottomEffectIndex = 1;
                    GameCanvas.rightEffectIndex = 2;
                    // The item count is 4, or 5 with feedback, so the vibration entry sits at
                    // itemCount - 2 and quit at itemCount - 1.
                    ModoMenu.itemCount = 3;
                    ModoMenu.itemCount++;
                    if(GameCanvas.feedbackEnabled)
                        ModoMenu.itemCount++;
                    byte items[][] = new byte[ModoMenu.itemCount][];
                    items[0] = menuItemIds[0];
                    items[1] = menuItemIds[1];
                    items[2] = menuItemIds[2];
                    if(GameCanvas.feedbackEnabled)
                        items[ModoMenu.itemCount - 2] = menuItemIds[3];
                    items[ModoMenu.itemCount - 1] = menuItemIds[4];
                    Menu.open(items, Main.texts[textBase + 14], (short)88, (short)120, 0);
                    // Sound values 0 to 2 mean volume 3 to 1 and 3 means off; the confirmed
                    // handler below reverses this mapping.
                    if(GameCanvas.soundEnabled)
                        Menu.setOption(2, 3 - GameCanvas.volumeIndex);
                    else
                        Menu.setOption(2, 3);
                    if(GameCanvas.feedbackEnabled)
                        if(GameCanvas.vibrateEnabled)
                            Menu.setOption(ModoMenu.itemCount - 2, 0);
                        else
                            Menu.setOption(ModoMenu.itemCount - 2, 1);
                    panelState = 1;
                }
            if(panelState > 0)
            {
                Menu.update();
                // confirmed reports a change to a setting row; selected reports an action row.
                if(Menu.confirmed)
                {
                    if(Menu.selectedIndex == 2)
                        if(Menu.optionValues[2] == 0)
                        {
                            GameCanvas.soundEnabled = true;
                            GameCanvas.volumeIndex = 3;
                        } else
                        if(Menu.optionValues[2] == 1)
                        {
                            GameCanvas.soundEnabled = true;
                            GameCanvas.volumeIndex = 2;
                        } else
                        if(Menu.optionValues[2] == 2)
                        {
                            GameCanvas.soundEnabled = true;
                            GameCanvas.volumeIndex = 1;
                        } else
                        if(Menu.optionValues[2] == 3)
                            GameCanvas.soundEnabled = false;
                    // Toggling vibration on vibrates once straight away as feedback.
                    if(GameCanvas.feedbackEnabled && Menu.selectedIndex == ModoMenu.itemCount - 2)
                    {
                        if(GameCanvas.vibrateEnabled)
                        {
                            GameCanvas.vibrateEnabled = false;
                            return;
                        }
                        GameCanvas.vibrateEnabled = true;
                        GameCanvas.vibrate();
                        return;
                    }
                    return;
                }
                if(Menu.selected)
                {
                    if(Menu.selectedIndex == 0)
                    {
                        panelState = 0;
                        GameCanvas.bottomEffectIndex = 0;
                        GameCanvas.rightEffectIndex = 4;
                    }
                    // Restart clears the guided counters and rebuilds the race through
                    // changeStage(3).
                    if(Menu.selectedIndex == 1)
                    {
                        panelState = 0;
                        segmentIndex = 0;
                        phaseIndex = 0;
                        segmentTimer = 0;
                        segmentProgress = 0;
                        stageTick = 0;
                        changeStage(3);
                    }
                    if(Menu.selectedIndex == ModoMenu.itemCount - 1)
                    {
                        SpriteRenderer.showProgress = true;
                        Main.StartMode(new ModoMenu(4));
                        redrawNeeded = false;
                        return;
                    }
                }
            }
            break;

        case 4: // '\004'
            // Win screen keys act only after tick 10, when the layout has been computed.
            if(stageTick <= 10)
                break;
            if(Main.isKeyPressed(4, true))
            {
                // The first press skips the animation to tick 49999999, where the full panel is
                // drawn, and parks the icon at its final x (target + 2, as paint computes it).
                // The next press starts the fade.
                if(stageTick < 49999999)
                {
                    if(stageTick > 10)
                    {
                        stageTick = 49999999;
                        lanePos[0] = 176 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                    }
                    break;
                }
                fadeTimer++;
            }
            break;

        case 5: // '\005'
            if(stageTick <= 10)
                break;
            // No key is read here: the first call after tick 10 skips the animation, and the next
            // one sets stageTick one past 0x5f5e0ff and opens the retry panel.
            if(stageTick <= 0x5f5e0ff)
            {
                if(stageTick < 49999999)
                {
                    stageTick = 49999999;
                    lanePos[0] = 176 - SpriteRenderer.spriteDrawTable[187][3] + 2;
                    break;
                }
                stageTick = 0x5f5e100;
                Menu.open(ModoMenu.menuItems[7], Main.texts[textBase + 16], (short)88, (short)153, 0);
                // Key states are cleared and selected reset so the panel does not act on an
                // earlier press.
                GameCanvas.clearKeyStates();
                Menu.selected = false;
                break;
            }
            // From the retry panel, choice 0 restarts the race and any other choice fades out to
            // the menu (update's stage 5 branch).
            Menu.update();
            if(Menu.selected)
                if(Menu.selectedIndex == 0)
                    changeStage(3);
                else
                    fadeTimer++;
            break;

        case 6: // '\006'
            // Key 4 starts the fade, and update returns to the menu once it passes 17.
            if(Main.isKeyPressed(4, true))
                fadeTimer++;
            break;
        }
    }

    /**
     * Reads the player's keys while racing and riding: holding the brake charges a jump while
     * slowing, releasing jumps, two keys steer, and one slows down.
     */
    private void controlPlayer()
    {
        if(subStage != 3)
            return;
        if(laneState[0] == 1)
        {
            // Braking uses game action 8 or key code 53; holding it adds 11 charge per frame up to
            // 79 and costs 9 or 18 speed on alternate frames.
            boolean brakePressed = GameCanvas.consumeGameAction(8, false) || GameCanvas.consumeKey(53, false);
            if(brakePressed)
            {
                idleCount = 0;
                lanePhysics[2][0] += 11;
                laneSpeed[0] -= 9;
                if(Main.ms_iFrame % 2 == 0)
                    laneSpeed[0] -= 9;
                if(lanePhysics[2][0] > 79)
                    lanePhysics[2][0] = 79;
            } else
            if(lanePhysics[2][0] > 0)
            {
                // Releasing the key jumps with the charged power
                nextLaneState[0] = 2;
                // Jump speed is -(15 + charge), at most -79. Example: 3 held frames give charge 33
                // and speed -48; 6 frames (81) already reach the maximum.
                lanePhysics[0][0] = -Math.min(79, 15 + lanePhysics[2][0]);
                lanePhysics[2][0] = 0;
            }
            // Steering adds 93 up or down unless the current steer already exceeds 54 in that
            // direction, so holding a key gives bursts that decay by 45 per frame.
            if(Main.isKeyPressed(0, false))
                if(laneSteer[0] >= -54)
                    laneSteer[0] -= 93;
            if(Main.isKeyPressed(1, false))
                if(laneSteer[0] <= 54)
                    laneSteer[0] += 93;
            // Key 2 slows by 9 or 18 on alternate frames without charging.
            if(Main.isKeyPressed(2, false))
            {
                laneSpeed[0] -= 9;
                if(Main.ms_iFrame % 2 == 0)
                    laneSpeed[0] -= 9;
            }
        }
    }

    /**
     * Computer control for one opponent: throttle timing that adapts to the player's position,
     * automatic jumps before obstacles, lane changes to avoid half-width obstacles, and random
     * drift.
     */
    private void updateLane(int lane)
    {
        // A roll is drawn even during the countdown, so the random sequence advances once per
        // opponent per frame.
        randomRoll = GameCanvas.random.nextInt();
        if(subStage == 2)
            return;
        switch(laneState[lane])
        {
        default:
            break;

        // A standing opponent gains 45 per frame until state 1 takes over.
        case 0: // '\0'
            laneSpeed[lane] += 45;
            break;

        case 1: // '\001'
            // Throttles on 3 of every throttlePeriod frames. An opponent ahead of the player widens
            // its period toward 12 on a quarter of checks, one behind narrows it toward 4 on an
            // eighth, pulling the field toward the player.
            if(Main.ms_iFrame % throttlePeriod[1][lane] < 3)
            {
                if(lanePos[lane] > lanePos[0])
                {
                    if(randomRoll % 4 == 0)
                    {
                        throttlePeriod[1][lane]++;
                        if(throttlePeriod[1][lane] > 12)
                            throttlePeriod[1][lane] = 12;
                    }
                } else
                if(lanePos[lane] < lanePos[0] && randomRoll % 8 == 0)
                {
                    throttlePeriod[1][lane]--;
                    if(throttlePeriod[1][lane] < 4)
                        throttlePeriod[1][lane] = 4;
                }
                // Each throttle frame adds 45, capped at the lane's current limit.
                if(laneSpeed[lane] < speedCaps[laneFlags[lane]])
                    laneSpeed[lane] += 45;
                if(laneSpeed[lane] > speedCaps[laneFlags[lane]])
                    laneSpeed[lane] = speedCaps[laneFlags[lane]];
            }
            // Only obstacles (types below 6) trigger jumps; a main type 4 shifts the aim point 300
            // units, onto the event's second part.
            if(nextEvent < trackEvents[trackIndex].length && trackEvents[trackIndex][nextEvent][0] < 6)
            {
                obstacleOffset = 0;
                if(trackEvents[trackIndex][nextEvent][0] == 4)
                    obstacleOffset = 300;
                // Jump when the next obstacle is within reach
                if(Math.abs((lanePos[lane] + laneSpeed[lane]) - (eventPositions[trackIndex][nextEvent] + obstacleOffset)) < speedCaps[laneFlags[lane]] && lanePos[lane] < eventPositions[trackIndex][nextEvent] + obstacleOffset)
                {
                    // Jumps at -52 (peak about -123, enough for type 1), or at -79 with an extra 9
                    // of slowing when either type is 2 or 3. That jump peaks at -333 and stays
                    // above -237 for four frames.
                    nextLaneState[lane] = 2;
                    laneSpeed[lane] -= 9;
                    lanePhysics[0][lane] = -52;
                    lanePhysics[0][lane] = -52;
                    lanePhysics[2][lane] = 0;
                    if(trackEvents[trackIndex][nextEvent][0] == 2 || trackEvents[trackIndex][nextEvent][1] == 2 || trackEvents[trackIndex][nextEvent][0] == 3 || trackEvents[trackIndex][nextEvent][1] == 3)
                    {
                        laneSpeed[lane] -= 9;
                        lanePhysics[0][lane] = -79;
                    }
                    // A jumping opponent keeps at least 90 speed, so it does not stall on the
                    // obstacle.
                    if(laneSpeed[lane] < 90)
                        laneSpeed[lane] += 90;
                }
            }
            // Lane choice follows the HUD's upcoming event (eventCursor), which is the same for
            // every opponent regardless of its own position.
            int randomRange = 24;
            if(eventCursor < trackEvents[trackIndex].length)
                if(trackEvents[trackIndex][eventCursor][2] == 0)
                {
                    // For a side 0 event it moves up to laneY 2633 or less, gaining 9 speed; for
                    // side 2 it moves down to 2631 or more.
                    if(laneY[lane] > 2633)
                    {
                        laneSpeed[lane] += 9;
                        if(laneSteer[lane] >= -54)
                            laneSteer[lane] -= 93;
                    }
                } else
                if(trackEvents[trackIndex][eventCursor][2] == 2)
                {
                    if(laneY[lane] < 2631)
                    {
                        laneSpeed[lane] += 9;
                        if(laneSteer[lane] <= 54)
                            laneSteer[lane] += 93;
                    }
                } else
                if(laneY[lane] < laneStartY[lane])
                {
                    // Otherwise it drifts back toward its start row. A remainder of 4 comes only
                    // from non-negative rolls, so this fires about once in 48 frames.
                    if(randomRoll % 24 == 4)
                        laneSteer[lane] += 93;
                } else
                if(randomRoll % 24 == 4)
                    laneSteer[lane] -= 93;
            // Opponents far ahead off screen get a larger range, and so drift less often. Example:
            // 400 pixels ahead adds 400 / 176 = 2, giving 26.
            if(lanePos[lane] - camX >> 4 > 176)
                randomRange += (lanePos[lane] - camX >> 4) / 176;
            // Remainders 0 to 3 nudge the lane up or down with 9 extra speed; 1 to 3 arise only
            // from non-negative rolls.
            if(randomRoll % randomRange == 0 || randomRoll % randomRange == 1)
            {
                laneSpeed[lane] += 9;
                if(laneSteer[lane] >= -54)
                    laneSteer[lane] -= 93;
            } else
            if(randomRoll % randomRange == 2 || randomRoll % randomRange == 3)
            {
                laneSpeed[lane] += 9;
                if(laneSteer[lane] <= 54)
                    laneSteer[lane] += 93;
            }
            break;
        }
    }

    /**
     * Progress through the secret key sequence on the briefing screen, 0 to 8.
     */
    public static byte skipCodeStep = 0;
    /**
     * 0 while no panel is open; a panel sets 1, and in the race stage update counts it on to 3.
     */
    public static int panelState;
    public static final byte textBase = Main.textOffset;
    /**
     * Current screen: 1 map briefing, 2 statistics, 3 race, 4 win, 5 loss, 6 ending.
     */
    public static int stage;
    /**
     * Frames since the stage began; handleInput jumps it to large values to skip animations.
     */
    public static int stageTick;
    /**
     * paint draws only when this is true; setting it false skips one frame after a screen switch.
     */
    public static boolean redrawNeeded = false;
    /**
     * Shutter reveal counter, 0 when idle and 1 to 17 while running.
     */
    public static int flashTimer;
    /**
     * Fade-out counter; above 17 it triggers the pending stage change.
     */
    public static int fadeTimer;
    /**
     * Race sub-stage: 2 countdown, 3 racing, 4 finished, 5 out of lives.
     */
    public static int subStage;
    public static int subStageTick;
    /**
     * Frames since the finish approach began on the last lap, counted by renderRace.
     */
    public static int finishTimer;
    /**
     * 0 for normal racing, 2 for the guided run.
     */
    public static byte gameKind = 0;
    /**
     * Active lane count: 8 in normal races, 1 in the guided run. Its initial value also sizes
     * laneStartY during class setup.
     */
    public static byte laneCount = 8;
    /**
     * Per lane: 1 selects the higher speed cap speedCaps[1].
     */
    public static byte laneFlags[] = new byte[8];
    /**
     * Per-lane state, see the switch in updateSubStage; changes are staged in nextLaneState and
     * applied at the end of the lane's frame.
     */
    public static byte laneState[] = new byte[8];
    public static byte nextLaneState[] = new byte[8];
    /**
     * Per-lane riding animation accumulator; a frame advances when it reaches 8000.
     */
    public static int animAccum[] = new int[8];
    /**
     * Frame index into bodyFrames, riderFrames and shadowFrames[laneState], reset to 0 on every
     * state change.
     */
    public static byte animFrame[] = new byte[8];
    /**
     * World units moved per frame, kept between 0 and 378 while racing.
     */
    public static short laneSpeed[] = new short[8];
    /**
     * Per-frame vertical movement, moving 45 back toward zero each frame.
     */
    public static short laneSteer[] = new short[8];
    /**
     * Lives per lane, starting at 3.
     */
    public static byte lives[] = new byte[8];
    /**
     * Highest event index already counted for the lane, so each event penalises at most once per
     * lap.
     */
    public static byte lastEvent[] = new byte[8];
    /**
     * World x per lane, 16 units per pixel; the win and loss screens reuse lanePos[0] as an icon
     * position.
     */
    public static int lanePos[] = new int[8];
    /**
     * World y per lane; 2632 divides the upper and lower halves for half-width obstacles.
     */
    public static int laneY[] = new int[8];
    /**
     * Player's place, 1 for leading.
     */
    public static byte rank;
    /**
     * Pixel gap from the player to the nearest opponent when first or last, otherwise 0.
     */
    public static int opponentGap;
    /**
     * Lanes still in the race; the rank loop decrements it for eliminated opponents.
     */
    public byte activeLanes;
    public int idleCount;
    public int speedDelta;
    /**
     * Frames left for the lost-life blink and alert text.
     */
    public static byte lifeLostTimer;
    /**
     * Row 1 is each opponent's throttle period, 4 to 12 frames.
     */
    public static short throttlePeriod[][] = new short[2][8];
    /**
     * Rows per lane: 0 vertical speed, 1 height (negative is up, in world units), 2 jump charge, 0
     * to 79.
     */
    public static int lanePhysics[][] = new int[3][8];
    /**
     * Row 0 depth and row 1 lane number, sorted each frame for drawing order.
     */
    public static int drawOrder[][] = new int[2][8];
    /**
     * Speed caps: 330 normally, 378 near the finish and for the overall clamp.
     */
    public static final short speedCaps[] = {
        330, 378
    };
    /**
     * 48, the speed band between the two caps, drawn as the white HUD mark.
     */
    public final int speedBand = speedCaps[1] - speedCaps[0];
    /**
     * 48*378/100/10 = 18, the player's per-frame acceleration.
     */
    public final int accelStep = (48 * speedCaps[1]) / 100 / 10;
    /**
     * Body frames per lane state: 1 standing, 4 riding, 6 jumping, 6 recovering and 1 when out.
     * Frame counts bound animFrame.
     */
    public final byte bodyFrames[][] = {
        {
            30
        }, {
            31, 32, 33, 34
        }, {
            35, 36, 37, 38, 39, 40
        }, {
            39, 40
        }, {
            41, 41, 41, 41, 41, 42
        }, {
            39, 40
        }, {
            43
        }
    };
    /**
     * Rider overlay frames drawn over bodyFrames, with the same row shape.
     */
    public final byte riderFrames[][] = {
        {
            44
        }, {
            45, 46, 47, 48
        }, {
            49, 50, 51, 52, 53, 54
        }, {
            53, 54
        }, {
            55, 55, 55, 55, 55, 56
        }, {
            57, 57
        }, {
            58
        }
    };
    /**
     * Frames drawn under riders at ground level, with the same row shape.
     */
    public final byte shadowFrames[][] = {
        {
            60
        }, {
            61, 62, 63, 64
        }, {
            65, 66, 67, 68, 69, 70
        }, {
            69, 70
        }, {
            71, 71, 71, 71, 71, 72
        }, {
            69, 70
        }, {
            59
        }
    };
    /**
     * Set true when the player passes beside a half-width obstacle and false on a crash; it
     * chooses whether the second alert line shows.
     */
    public static boolean missedJump;
    /**
     * Camera world x, one frame behind prevCamX; see the camera step in updateSubStage.
     */
    public static int camX;
    public static int prevCamX;
    /**
     * camX saved at the last lap wrap, added to the backdrop scroll.
     */
    public static int camOffset;
    /**
     * Vertical camera shift in world units, a quarter of the player's jump height reversed.
     */
    public static int camY;
    /**
     * Laps completed, 0 to nLaps - 1.
     */
    public static byte lapIndex;
    public static byte nLaps = 2;
    /**
     * Width of sprite 95, used as the ground tile repeat distance and finish line height.
     */
    public static final int tileWidth = SpriteRenderer.spriteDrawTable[95][3];
    /**
     * Base sprite ids per scenery variant, indexed by event type; eventSprite takes these values
     * for drawEventSprite.
     */
    public final short tileSets[][] = {
        {
            95, 111, 106, 101, 116, 121, 121
        }, {
            99, 111, 106, 101, 116, 121, 121
        }, {
            100, 136, 131, 126, 141, 146, 146
        }
    };
    /**
     * HUD sprite pairs per scenery variant, loaded in the race setup.
     */
    public static final short hudIds[][] = {
        {
            6, 15
        }, {
            21, 15
        }, {
            22, 24
        }
    };
    /**
     * Country of the current track, from trackData column 1.
     */
    public static byte countryIndex;
    /**
     * Per track: scenery id (17 to 20) and country. Row 13 is the guided track.
     */
    public static final byte trackData[][] = {
        {
            18, 0
        }, {
            18, 5
        }, {
            17, 3
        }, {
            19, 2
        }, {
            17, 4
        }, {
            17, 1
        }, {
            19, 0
        }, {
            17, 5
        }, {
            18, 3
        }, {
            18, 2
        }, {
            20, 4
        }, {
            17, 1
        }, {
            17, 0
        }, {
            17, 0
        }
    };
    /**
     * Ground colours as 0xRRGGBB for scenery ids 17 to 20.
     */
    public static final int colorTable[] = {
        10660810, 12829892, 8752533, 16567058
    };
    /**
     * Scenery variant 0 to 2, from countrySprites column 4.
     */
    public static byte variant;
    /**
     * Index of the groundType text shown on the statistics screen: 1 for scenery 18, 2 for 19, else
     * 0.
     */
    public static byte groundType;
    /**
     * Per country: sprite ids for the two hill layers, the race sprite set and the variant in
     * column 4.
     */
    public static final byte countrySprites[][] = {
        {
            25, 85, 50, 1, 0
        }, {
            26, 86, 51, 2, 0
        }, {
            27, 87, 52, 3, 1
        }, {
            28, 88, 53, 4, 0
        }, {
            29, 89, 54, 5, 2
        }, {
            30, 90, 55, 6, 0
        }
    };
    /**
     * Statistics-screen sprite per track; its length, 13, also marks index 12 as the final track.
     */
    public static final byte trackIds[] = {
        37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 
        41, 42, 43
    };
    /**
     * Track pictures; the last index is the final track for update and paint.
     */
    public final short raceSprites[] = {
        159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 
        163, 164, 165
    };
    /**
     * Briefing text ids per track, also used to size the skip check in handleInput.
     */
    public final int labelIds[][] = {
        {
            textBase + 45
        }, {
            textBase + 46
        }, {
            textBase + 47
        }, {
            textBase + 48
        }, {
            textBase + 49
        }, {
            textBase + 50
        }, {
            textBase + 51
        }, {
            textBase + 52
        }, {
            textBase + 53
        }, {
            textBase + 54
        }, {
            textBase + 55
        }, {
            textBase + 56
        }, {
            textBase + 57
        }
    };
    /**
     * Banner ids for the result header and the ending scroll.
     */
    public final int bannerIds[][] = {
        {
            textBase + 109, textBase + 110, textBase + 111
        }
    };
    /**
     * Current track, starting at -1 before the first selection.
     */
    public static byte trackIndex = -1;
    /**
     * First event still in range; it only moves forward within a lap.
     */
    public static short nextEvent;
    /**
     * Base sprite id handed from renderRace to drawEventSprite through this field, so it must be
     * set just before each call.
     */
    public static short eventSprite;
    public static int trackLength;
    public static int raceDistance;
    public static int jumpCount;
    /**
     * Per track, rows of {main type, second type, side}. Each starts with a type-7 start line and
     * ends with a type-6 finish. Types 1 to 3 need jumps of rising height, 4 and 5 only slow
     * riders, and side 0 or 2 covers half the width while 1 covers all of it. Rows must match
     * eventPositions entry for entry.
     */
    public static final byte trackEvents[][][] = {
        {
            {
                7, 0, 1
            }, {
                1, 0, 0
            }, {
                4, 1, 2
            }, {
                2, 0, 1
            }, {
                2, 0, 1
            }, {
                4, 5, 1
            }, {
                2, 0, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 1, 1
            }, {
                2, 0, 1
            }, {
                2, 0, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                2, 0, 1
            }, {
                4, 5, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 1
            }, {
                2, 0, 1
            }, {
                1, 5, 1
            }, {
                2, 5, 1
            }, {
                4, 5, 1
            }, {
                1, 0, 0
            }, {
                1, 0, 2
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 2
            }, {
                4, 2, 1
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                1, 0, 1
            }, {
                1, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                1, 5, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 2
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                2, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 2
            }, {
                4, 3, 2
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 1, 1
            }, {
                4, 2, 1
            }, {
                4, 3, 1
            }, {
                1, 5, 0
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 5, 1
            }, {
                4, 1, 2
            }, {
                1, 2, 2
            }, {
                2, 5, 1
            }, {
                4, 5, 1
            }, {
                2, 5, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 1
            }, {
                4, 2, 1
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 0
            }, {
                4, 2, 2
            }, {
                4, 5, 1
            }, {
                4, 1, 0
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 0
            }, {
                4, 2, 0
            }, {
                4, 3, 0
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 0
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 3, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 0
            }, {
                4, 1, 2
            }, {
                4, 1, 0
            }, {
                4, 1, 2
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 2
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 3, 1
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                4, 3, 1
            }, {
                4, 3, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                1, 5, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 0
            }, {
                4, 3, 2
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 1, 2
            }, {
                4, 5, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 0
            }, {
                4, 1, 2
            }, {
                4, 1, 0
            }, {
                4, 1, 2
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 3, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 1
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 1, 2
            }, {
                4, 1, 2
            }, {
                4, 1, 2
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 1, 2
            }, {
                4, 2, 1
            }, {
                4, 3, 1
            }, {
                4, 5, 1
            }, {
                1, 1, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 2
            }, {
                2, 5, 1
            }, {
                3, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                4, 2, 2
            }, {
                3, 5, 1
            }, {
                4, 5, 1
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                4, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 1
            }, {
                4, 2, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                1, 3, 2
            }, {
                4, 2, 1
            }, {
                4, 3, 1
            }, {
                4, 2, 1
            }, {
                4, 5, 1
            }, {
                3, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 1, 0
            }, {
                4, 1, 2
            }, {
                4, 2, 1
            }, {
                4, 2, 0
            }, {
                4, 3, 2
            }, {
                4, 5, 1
            }, {
                1, 3, 0
            }, {
                6, 0, 1
            }
        }, {
            {
                7, 0, 1
            }, {
                1, 5, 1
            }, {
                4, 5, 1
            }, {
                4, 2, 0
            }, {
                4, 5, 1
            }, {
                6, 0, 1
            }
        }
    };
    /**
     * World x of each event in trackEvents, ascending and starting at 791. The last value is the
     * finish and serves as the track length.
     */
    public static final int eventPositions[][] = {
        {
            791, 23730, 34804, 55370, 64862, 68026, 75937, 94921
        }, {
            791, 22148, 33222, 44296, 47460, 63280, 75937, 79101, 102831
        }, {
            791, 23730, 28476, 34804, 47460, 55370, 63280, 68026, 79101, 91757, 
            113905
        }, {
            791, 20566, 26894, 39550, 53788, 55370, 71191, 74355, 83847, 91757, 
            96503, 99667, 118651
        }, {
            791, 18984, 34804, 44296, 56952, 60116, 75937, 80683, 85429, 98085, 
            104413, 110741, 132889
        }, {
            791, 27685, 31640, 44296, 52206, 55370, 79101, 82265, 91757, 99667, 
            107577, 110741, 124979, 148710
        }, {
            791, 18984, 31640, 39550, 47460, 50624, 63280, 75937, 83847, 91757, 
            104413, 112323, 120233, 134471, 140800, 148710, 170858
        }, {
            791, 23730, 31640, 39550, 44296, 60116, 75937, 83847, 88593, 110741, 
            120233, 137635, 143964, 166112
        }, {
            791, 19775, 23730, 39550, 50624, 58534, 61698, 77519, 82265, 94921, 
            110741, 126561, 134471, 142382, 145546, 153456, 161366, 183514
        }, {
            791, 15820, 31640, 39550, 47460, 52206, 63280, 71191, 94921, 110741, 
            113905, 120233, 123397, 147128, 155038, 162948, 170858, 196170
        }, {
            791, 28476, 33222, 37968, 47460, 55370, 58534, 63280, 68026, 82265, 
            90175, 98085, 101249, 121815, 129725, 137635, 153456, 161366, 
            169276, 178768, 186678, 193006, 215155
        }, {
            791, 15820, 31640, 47460, 52206, 63280, 71191, 79101, 85429, 98085, 
            101249, 118651, 122606, 142382, 147128, 158202, 166112, 174022, 
            181932, 189842, 197752, 205662, 210408, 234139
        }, {
            791, 23730, 28476, 36386, 50624, 64862, 68026, 75937, 85429, 101249, 
            109159, 129725, 148710, 153456, 164530, 169276, 188260, 196170, 
            204080, 211991, 226229, 234139, 243631, 249959
        }, {
            791, 118651, 134471, 150292, 166112, 197752
        }
    };
    public final byte partOffsets[][];
    /**
     * Size of marker frame sprite 151, which places the HUD marker, its fill bar (7 pixels above
     * the frame's bottom) and the charge gauge.
     */
    public static final short markerWidth = SpriteRenderer.spriteDrawTable[151][3];
    public static final short markerHeight = SpriteRenderer.spriteDrawTable[151][4];
    public static final short markerOffsetY = (short)(markerHeight - 7);
    public final short markerIds[];
    /**
     * Next event shown on the HUD marker, advanced by renderRace as events come within a screen
     * width.
     */
    public static byte eventCursor;
    /**
     * Start rows per lane, computed with laneCount 8 because that field is set earlier in class
     * setup: (133 + 9k) << 4, from 2128 for lane 0 to 3136 for lane 7.
     */
    public static final int laneStartY[] = {
        125 + laneCount + 79 / laneCount * 0 << 4, 125 + laneCount + 79 / laneCount * 1 << 4, 125 + laneCount + 79 / laneCount * 2 << 4, 125 + laneCount + 79 / laneCount * 3 << 4, 125 + laneCount + 79 / laneCount * 4 << 4, 125 + laneCount + 79 / laneCount * 5 << 4, 125 + laneCount + 79 / laneCount * 6 << 4, 125 + laneCount + 79 / laneCount * 7 << 4, 125 + laneCount + 79 / laneCount * 8 << 4
    };
    /**
     * Roadside sign position and style; changeStage(3) resets both, and renderRace respawns the
     * sign as it scrolls off.
     */
    public static int signX = 176 + GameCanvas.random.nextInt() % 176;
    public static int signVariant = GameCanvas.random.nextInt() % 2;
    /**
     * Per sign style: ids loaded by the race setup and drawn by renderRace.
     */
    public static final short signIds[][] = {
        {
            44, 166
        }, {
            45, 167
        }, {
            46, 168
        }, {
            47, 169
        }, {
            48, 170
        }, {
            49, 171
        }
    };
    /**
     * Two sign styles per country, chosen by signVariant.
     */
    public static final byte signStyles[][] = {
        {
            4, 2
        }, {
            5, 0
        }, {
            2, 1
        }, {
            4, 3
        }, {
            3, 0
        }, {
            2, 1
        }
    };
    public byte segmentIndex;
    public byte phaseIndex;
    public int segmentTimer;
    public int segmentProgress;
    public byte colThreshold;
    public byte colLength;
    public byte colLeft;
    public byte colTop;
    public byte colWidth;
    public byte colHeight;
    public final int textBanners[][][];
    public final int checkpointRects[][][];
    /**
     * Top y of banner text, recomputed whenever a banner layout is known.
     */
    public static int textTop;
    public final int titleIds[];
    public static final short mapSprites[][];
    public final short trackLines[][];
    public static final byte paletteChoices[][];
    public static final int clearHeights[];
    public static final int hudBaseY;
    public static final byte menuItemIds[][];
    public int randomRoll;
    public int obstacleOffset;

    /**
     * Static tables that depend on other statics, such as markerHeight and textBase.
     */
    static 
    {
        (new byte[1])[0] = 0;
        // Per track: map icon loaded on the briefing and the map sprite drawn there.
        mapSprites = (new short[][] {
            {
                58, 180
            }, {
                57, 179
            }, {
                57, 179
            }, {
                58, 180
            }, {
                58, 180
            }, {
                56, 178
            }, {
                56, 178
            }, {
                57, 179
            }, {
                57, 179
            }, {
                58, 180
            }, {
                58, 180
            }, {
                56, 178
            }, {
                56, 178
            }
        });
        // Palette choices by menu option; row 0 feeds sprite 12 and row 1 sprite 13 in the race
        // setup.
        paletteChoices = (new byte[][] {
            {
                -1, 6, 7, 8
            }, {
                -1, 9, 10, 11
            }
        });
        // Height a jump must reach to clear each event type; only types 1 to 3 need one.
        clearHeights = (new int[] {
            0, 47, 142, 237, 0, 0, 0
        });
        // HUD marker row, placed so the marker's bottom sits at y 164.
        hudBaseY = 164 - markerHeight;
        // Pause menu rows: resume, restart, four sound steps, two vibration choices, quit.
        menuItemIds = (new byte[][] {
            {
                (byte)(textBase + 15)
            }, {
                (byte)(textBase + 42)
            }, {
                (byte)(textBase + 21), (byte)(textBase + 22), (byte)(textBase + 23), (byte)(textBase + 24)
            }, {
                (byte)(textBase + 8), (byte)(textBase + 9)
            }, {
                (byte)(textBase + 17)
            }
        });
    }
}
