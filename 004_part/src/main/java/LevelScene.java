/*
 * Runs one playable level on top of Scene. It builds Hero actors from each actor's stored
 * parameters, moves the camera to follow the hero or a free-look cursor, and drives a countdown
 * clock. It also applies tile pushes and items to the hero and paints the HUD, tile sparks and an
 * end-of-level tally. Static fields such as currentHero, firstStepTime, countdownActive and the
 * three bonus values are shared by the update, paint and tile methods. advanceLevel sets
 * levelStarted, which updateState turns into state 4, the tally screen; enterState acquires that
 * screen's images and exitState releases them.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene extends Scene
{
    public LevelScene()
    {
    }

    public final void initScreen()
    {
        super.initScreen();
        // Remember the base view scale set by super.initScreen(). updateActors later snaps
        // viewTargetScale back to it once the live scale is within a tenth of it.
        savedX = viewTargetScale[0];
        savedY = viewTargetScale[1];
    }

    /**
     * The Hero casts in initActor, findBestAction and scoreTile depend on this scene's actors
     * being the Hero instances made here.
     */
    protected final Actor createActor()
    {
        return new Hero();
    }

    /**
     * Each readParam call takes the actor's next stored value, so the calls in every case must
     * keep the order and count of the data. Modes other than 3, 0, 2 and 5 keep only what
     * loadActorFromData set. Several values are scaled on read: in mode 3 a stored 5 gives
     * spawnInterval 500, and in mode 2 a stored 3 gives a timer of 30000.
     */
    public final void initActor(Actor actor)
    {
        Hero player = (Hero)actor;
        loadActorFromData(player);
        // The program's first value, which loadActorFromData keeps as angle, is the mode.
        player.mode = player.angle;
        switch(player.mode)
        {
        case 3:
            player.spawnInterval = readParam() * 100;
            player.counter = readParam();
            player.cursorY = readParam();
            // Read and dropped so the following values land in the right fields.
            readParam();
            player.bonus = readParam();
            readParam();
            readParam();
            // Only a stored 1 enables; any other value, including 2, gives false.
            player.enabled = readParam() == 1;
            player.speed = readParam();
            player.target = readParam();
            return;

        case 0:
            player.cursorY = readParam();
            // The walking speed comes from counters[4]. clearState resets that counter to 100.
            player.setSpeedPercent(EventScriptEngine.counters[4]);
            player.timer = 60000;
            // Only a phase-0 mode-0 hero becomes currentHero, which getPlayer, the HUD, the
            // countdown and the camera code use; a later such hero replaces an earlier one.
            if(player.phase == 0)
                currentHero = player;
            return;

        case 2:
            player.timer = readParam() * 10000;
            // A mode-2 actor with isLeader 0 also sets the current hero's timer, so a mode-0
            // phase-0 hero must already have been set up when this actor is read.
            if(player.isLeader == 0)
                currentHero.timer = player.timer;
            player.cursorY = readParam();
            player.cursorX = readParam() * 10000;
            player.speed = readParam();
            // 0x2710 is 10000, the same scale as timer and cursorX, so a stored 2 gives a size of
            // 20000.
            player.size[0] = readParam() * 0x2710;
            player.size[1] = readParam() * 0x2710;
            return;

        case 5:
            player.hidden = readParam() == 1;
            player.target = readParam();
            player.frozen = readParam() == 1;
            player.linked = readParam() == 1;
            player.bonus = readParam();
            return;
        }
    }

    /**
     * Returns the shared static hero rather than a per-scene value, so every LevelScene returns
     * the same actor.
     */
    public final Actor getPlayer()
    {
        return currentHero;
    }

    /**
     * Free-look selecting mode returns early, before super.updateActors, so actors do not update
     * while the player scrolls the view.
     */
    public final void updateActors(long time, long delta)
    {
        if(selecting)
        {
            // The camera is pinned to the cursor each frame. The cursor moves step = 6000 * delta
            // units per pressed direction and is clamped to cameraMin at the low end and
            // cameraLimit minus viewSize at the high end. For example, with delta 1 and cursorX
            // 3000 above cameraMin, step is 6000, so the cursor snaps to cameraMin rather than
            // passing it.
            setCamera(cursorX, 0, false);
            setCamera(cursorY, 1, false);
            int step = (int)(6000L * delta);
            // Any key in mask 0x30 leaves selecting and replaces the top command with 12; the
            // direction keys below still apply this frame.
            if((Engine.heldKeys & 0x30) != 0)
            {
                selecting = false;
                Engine.popCommand();
                Engine.pushCommand((byte)12);
            }
            if((Engine.pressedKeys & 4) != 0)
                cursorX = cursorX <= cameraMin[0] + step ? cameraMin[0] : cursorX - step;
            if((Engine.pressedKeys & 2) != 0)
                cursorY = cursorY <= cameraMin[1] + step ? cameraMin[1] : cursorY - step;
            if((Engine.pressedKeys & 8) != 0)
                cursorX = cursorX >= cameraLimit[0] - viewSize[0] - step ? cameraLimit[0] - viewSize[0] : cursorX + step;
            if((Engine.pressedKeys & 1) != 0)
                cursorY = cursorY >= cameraLimit[1] - viewSize[1] - step ? cameraLimit[1] - viewSize[1] : cursorY + step;
            return;
        }
        // Here selecting is false, so outside popups the top command is replaced by 12 every
        // frame, and inside a popup by 7 (below).
        if(!selecting && !popupActive)
        {
            Engine.popCommand();
            Engine.pushCommand((byte)12);
        }
        super.updateActors(time, delta);
        if(!popupActive)
        {
            // A key in mask 0x10 during a focus ends it: focusTimer goes back to -1, script value
            // 4 is cleared and the script state is applied.
            if(focusTimer != -1L && (Engine.heldKeys & 0x10) != 0)
            {
                focusTimer = -1L;
                EventScriptEngine.values[4] = 0;
                applyFocusAction();
                EventScriptEngine.applyState((short)8, (short)7);
            }
            // The end timer only accumulates while it is not -1, and it keeps counting during a
            // focus, but the countdown starts only once the focus has ended; firstStepTime then
            // records the start time used by the clock, backdrop and tiles.
            if(levelEndTimer != -1L && (levelEndTimer += delta) >= (long)levelEndDelay && focusTimer == -1L)
            {
                levelEndTimer = -1L;
                countdownActive = true;
                firstStepTime = time;
            }
        } else
        if(popupActive)
        {
            Engine.popCommand();
            Engine.pushCommand((byte)7);
        }
        // Integer tenths of the saved scale: with savedX 1000 the tolerance is 100, so a live
        // scale of 950 against a target of 1000 snaps the target back to 1000.
        int toleranceX = savedX / 10;
        int toleranceY = savedY / 10;
        if(Math.abs(viewTargetScale[0] - viewScale[0]) < toleranceX && Math.abs(viewTargetScale[1] - viewScale[1]) < toleranceY)
        {
            viewTargetScale[0] = savedX;
            viewTargetScale[1] = savedY;
        }
        // Free-look (mask 0x20) is allowed only before the hero's first tick and starts the cursor
        // at the current camera position; mask 0x40 opens the end-game confirmation menu. Both are
        // skipped while a popup is open.
        if(!popupActive)
            if((Engine.heldKeys & 0x20) != 0 && currentHero.firstTickTime == -1L)
            {
                selecting = true;
                cursorX = cameraPos[0];
                cursorY = cameraPos[1];
                Engine.pushCommand((byte)7);
            } else
            if((Engine.heldKeys & 0x40) != 0)
            {
                String confirmLines[] = TextBox.wrapText(DataReader.pickText(Display.endGameConfirmText), Engine.textWidth, Engine.font);
                Engine.instance.menuState = 1;
                Engine.showPanelMenu(confirmLines);
                Engine.pushCommand((byte)2);
            }
        // hintTimer advances only while it is 0 or more, which is after enterPlayState sets it to
        // 0.
        if(!popupActive && !selecting && hintTimer >= 0L)
        {
            hintTimer += delta;
            // The hint shows for 2000 ms from the start of play, or until a focus appears. It
            // then parks at -2 until the next start; loadLevel resets it to -1.
            if(hintTimer >= 2000L || focusTimer != -1L)
                hintTimer = -2L;
        }
    }

    /**
     * counters[4] is the speed percent that initActor gives mode-0 heroes, so clearing state
     * restores a speed of 100.
     */
    protected final void clearState()
    {
        super.clearState();
        EventScriptEngine.counters[4] = 100;
    }

    public final void onAdvance()
    {
        DataReader.loadProgress();
        EventScriptEngine.collectQueue();
    }

    /**
     * Per-level flags and timers are reset before super.loadLevel, and counters[0] is set first so
     * scripts see the new level number.
     */
    public final void loadLevel()
    {
        EventScriptEngine.counters[0] = (short)levelIndex;
        firstStepTime = -1L;
        countdownActive = false;
        levelEndTimer = -1L;
        levelStarted = false;
        gameFinished = false;
        stepCount = 0;
        hintTimer = -1L;
        super.loadLevel();
        coinsCollected = 0;
        // Two helper actors are spawned for Hero; a null result means no actor slot was left, and
        // loading ends with an exception. The shadow actor is marked not free only while the
        // marker is spawned.
        Hero.shadowActor = spawnActor(2, 1, false);
        if(Hero.shadowActor == null)
            throw new RuntimeException("too many actors used");
        Hero.shadowActor.free = false;
        Hero.markerActor = spawnActor(2, 2, false);
        if(Hero.markerActor == null)
            throw new RuntimeException("too many actors used");
        Hero.shadowActor.free = true;
        // pendingHeroX holds an x coordinate for the hero, carried across a level switch from
        // scoreTile. 0x7fffffff means none is pending.
        if(pendingHeroX != 0x7fffffff)
        {
            currentHero.setCoord(pendingHeroX, 0);
            currentHero.setCoord(0, 1);
            pendingHeroX = 0x7fffffff;
        }
        // Script state is applied last, after the hero and the helper actors are in place.
        EventScriptEngine.applyState((short)2, (short)3);
    }

    /**
     * The pending hero x is cleared before super.restartGame; counters[0] takes the level index as
     * it stands after super.restartGame.
     */
    protected final void restartGame()
    {
        pendingHeroX = 0x7fffffff;
        super.restartGame();
        EventScriptEngine.counters[0] = (short)levelIndex;
        nextState = 2;
        EventScriptEngine.applyState((short)2, (short)1);
    }

    /**
     * The scene clock stands still while a popup is open, during free-look, or while focusTimer is
     * exactly 0 with script value 4 equal to 4; any one of these stops it.
     */
    public final void advanceTime()
    {
        if(!popupActive && !selecting && (focusTimer != 0L || EventScriptEngine.values[4] != 4))
            super.advanceTime();
    }

    /**
     * A nonzero result from super.updateState is passed on unchanged. In state 0, levelStarted
     * (set by advanceLevel) moves to state 4. In state 4 a key in mask 0x30 shows the results and
     * returns 2 if the game is finished, or otherwise moves to state 2.
     */
    public final byte updateState()
    {
        byte r = super.updateState();
        if(r != 0)
            return r;
        switch(state)
        {
        default:
            break;

        case 0:
            if(levelStarted)
                nextState = 4;
            if(nextState != 0)
                ;
            break;

        case 4:
            if((Engine.heldKeys & 0x30) != 0)
                if(gameFinished)
                {
                    Display.showResults(score);
                    return 2;
                } else
                {
                    nextState = 2;
                }
            break;
        }
        return 0;
    }

    /**
     * Leaving state 4 undoes what enterState did on entry: the three tally images are released and
     * the command pushed there is popped.
     */
    protected final void exitState()
    {
        super.exitState();
        switch(state)
        {
        default:
            break;

        case 4:
            DataReader.releaseImage(19);
            DataReader.releaseImage(87);
            DataReader.releaseImage(125);
            Engine.popCommand();
            break;
        }
    }

    /**
     * During the countdown the first backdrop value cycles with time (1300 ms gives 1300 % 256 =
     * 20) and the other two are 0; otherwise the backdrop is fixed at 32, 48, 47.
     */
    protected final void paintBackground(Graphics g, long time)
    {
        Display.setBackdrop(g, firstStepTime != -1L && countdownActive ? (int)(time % 256L) : 32, firstStepTime != -1L && countdownActive ? 0 : 48, firstStepTime != -1L && countdownActive ? 0 : 47);
    }

    protected final void paintForeground(Graphics g, long time)
    {
        // counters[3] is read as seconds, so a value of 30 gives a 30000 ms countdown.
        int countdownDuration = EventScriptEngine.counters[3] * 1000;

        if(firstStepTime != -1L && countdownActive)
        {
            // The clock is drawn only until the hero's first tick. When it runs out, the hero is
            // given its first tick at the current time and becomes the focus.
            if(currentHero.firstTickTime == -1L && !popupActive)
            {
                // remaining is the time left until firstStepTime plus countdownDuration.
                long remaining = (firstStepTime + countdownDuration) - time;
                System.out.println("firstStepDone:"+firstStepTime);
                System.out.println("COUNTDOWN_DURATION:"+countdownDuration);
                System.out.println("time:"+time);
                if(remaining > 0L)
                {
                    // the digit box pulses with the tenths of a second
                    int pulse = (int)((time / 100L) % 10L);
                    int fw = DataReader.getImageWidth(20) + pulse;
                    int fh = DataReader.getImageHeight(20);
                    // The five cells, four digits and sprite 34 between them, start two cell
                    // widths left of the screen centre.
                    int fx = Engine.screenWidth / 2 - (fw << 1);
                    int fy = Engine.screenHeight / 3;
                    // The digits are remaining/10000, the seconds digit, then tenths and
                    // hundredths. For example, 12345 ms left shows 1 2 : 3 4.
                    int tens = (int)(remaining / 10000L);
                    int seconds = (int)((remaining % 10000L) / 1000L);
                    int tenths = (int)((remaining % 1000L) / 100L);
                    int hundredths = (int)((remaining % 100L) / 10L);
                    // The red level falls as time % 256 rises, so the box fades and then jumps
                    // back every 256 ms.
                    DataReader.setGraphicsColorRgb(g, 255 - (int)(time % 256L), 0, 0);
                    // The box grows by pulse on each side around the digits.
                    g.fillRect(fx - pulse, fy - pulse, (fw * 5) + pulse, fh + pulse * 2);
                    DataReader.drawSprite(g, tens + 20, fx, fy);
                    DataReader.drawSprite(g, seconds + 20, fx + fw, fy);
                    DataReader.drawSprite(g, 34, fx + (fw << 1), fy);
                    DataReader.drawSprite(g, tenths + 20, fx + fw * 3, fy);
                    DataReader.drawSprite(g, hundredths + 20, fx + fw * 4, fy);
                } else
                {
                    currentHero.markFirstTick(time);
                    setFocus(currentHero);
                }
            }
        } else
        {
            // Outside the countdown a HUD panel shows coinsCollected over counters[2], each as two
            // digits drawn from sprites 182 onward.
            short maxMoves = EventScriptEngine.counters[2];
            int x = Engine.screenWidth - DataReader.getImageWidth(81) - 2;
            int coinTens = coinsCollected / 10;
            int coinOnes = coinsCollected % 10;
            int maxTens = maxMoves / 10;
            int maxOnes = maxMoves % 10;
            int digitWidth = DataReader.getImageWidth(182);
            DataReader.setGraphicsColor(g, 0x20302f);
            // Past half of counters[2] the panel flashes red during one 100 ms slot out of every
            // movesLeft, which is at least 2. With counters[2] at 20 and 15 coins, movesLeft is 5,
            // so it is red for 100 ms in every 500; at 19 coins it is red every other slot.
            if(coinsCollected > maxMoves / 2)
            {
                int movesLeft = Math.max(2, maxMoves - coinsCollected);
                if((time / 100L) % movesLeft == 0L)
                    DataReader.setGraphicsColor(g, 0xff0000);
            }
            g.fillRect(x + 3, 5, 21, 21);
            // For 600 ms after flashStartTime the icon is the animated item 202 instead of the
            // still sprite 81.
            if(time - flashStartTime < 600L)
                Engine.drawItem(g, Engine.frameDelta, 202, x, 2, time, true);
            else
                DataReader.drawSprite(g, 81, x, 2);
            DataReader.drawSprite(g, coinTens + 182, x + 3, 6);
            DataReader.drawSprite(g, coinOnes + 182, x + digitWidth + 3, 6);
            DataReader.drawSprite(g, maxTens + 182, x + 8 + 3, 16);
            DataReader.drawSprite(g, maxOnes + 182, x + digitWidth + 8 + 3, 16);
        }
    }

    public final void paint(Graphics g)
    {
        // Nothing is painted while a state change is pending, that is while nextState differs from
        // state.
        if(state != nextState)
            return;
        super.paint(g);
        switch(state)
        {
        default:
            break;

        case 0:
            // In free-look, arrows blink (shown for 500 ms of each second) on each edge the cursor
            // can still move toward. Each arrow is drawn twice, black at size 10 and white at size
            // 8 one pixel inside, which gives an outline.
            if(selecting)
            {
                if(Engine.lastFrameTime % 1000L < 500L)
                {
                    if(cursorX > cameraMin[0])
                    {
                        DataReader.setGraphicsColor(g, 0);
                        TextBox.drawArrow(g, 0 + 0, Engine.centerY, 10, 2);
                        DataReader.setGraphicsColorRgb(g, 255, 255, 255);
                        TextBox.drawArrow(g, 0 + 1, Engine.centerY, 8, 2);
                    }
                    if(cursorX < cameraLimit[0] - viewSize[0])
                    {
                        DataReader.setGraphicsColor(g, 0);
                        TextBox.drawArrow(g, (Engine.textWidth - 1) + 0, Engine.centerY, 10, 3);
                        DataReader.setGraphicsColorRgb(g, 255, 255, 255);
                        TextBox.drawArrow(g, (Engine.textWidth - 1) + 0 - 1, Engine.centerY, 8, 3);
                    }
                    if(cursorY < cameraLimit[1] - viewSize[1])
                    {
                        DataReader.setGraphicsColor(g, 0);
                        TextBox.drawArrow(g, Engine.centerX, 0 + 0, 10, 0);
                        DataReader.setGraphicsColorRgb(g, 255, 255, 255);
                        TextBox.drawArrow(g, Engine.centerX, 0 + 1, 8, 0);
                    }
                    if(cursorY > cameraMin[1])
                    {
                        DataReader.setGraphicsColor(g, 0);
                        TextBox.drawArrow(g, Engine.centerX, (Engine.lineHeight - 1) + 0, 10, 1);
                        DataReader.setGraphicsColorRgb(g, 255, 255, 255);
                        TextBox.drawArrow(g, Engine.centerX, (Engine.lineHeight - 1) + 0 - 1, 8, 1);
                    }
                }
                // Minus binds tighter than >> in Java, so y is (screenHeight - fontHeight) >> 1;
                // the label shows the level number counted from 1.
                DataReader.drawCenteredText(g, DataReader.pickText(Display.levelLabel) + (levelIndex + 1), screenWidth >> 1, screenHeight - DataReader.fontHeight(g.getFont()) >> 1, 0xffffff, 3);
            }
            // The hint blinks: with hintTimer at 1250, 1250 % 500 is 250, so it shows; it is
            // hidden during the first 100 ms of each 500. Sprite 196 is used before the hero's
            // first tick and 193 after.
            if(!popupActive && !selecting && hintTimer >= 0L && hintTimer % 500L >= 100L)
            {
                int hintLabelId = currentHero.firstTickTime == -1L ? 196 : 193;
                DataReader.drawSprite(g, hintLabelId, screenWidth - DataReader.getImageWidth(hintLabelId) >> 1, screenHeight - DataReader.getImageHeight(hintLabelId) >> 1);
            }
            break;

        case 4:
            // The tally row height fits the text and both icons 87 and 125, whichever is tallest.
            int textHeight = DataReader.fontHeight(g.getFont());
            int iconHeight = DataReader.getImageHeight(87);
            int rowHeight = Math.max(textHeight, iconHeight);
            iconHeight = DataReader.getImageHeight(125);
            rowHeight = Math.max(rowHeight, iconHeight);
            DataReader.setTextColor(0, 0, 0);
            Display.setBackdrop(g, 0, 0, 0);
            int imgWidth = DataReader.getImageWidth(19);
            int imgHeight = DataReader.getImageHeight(19);
            // Image 19 is centred at the bottom; if it is shorter than the screen, the space above
            // it is filled with a solid colour.
            int imgX = screenWidth - imgWidth >> 1;
            int imgY = screenHeight - imgHeight;
            if(imgY > 0)
            {
                DataReader.setGraphicsColorRgb(g, 4, 138, 172);
                g.fillRect(imgX, 0, imgWidth, imgY);
            }
            DataReader.drawSprite(g, 19, imgX, imgY);
            // The tally box is two icon rows of height rowHeight plus four text lines, plus 3 px for
            // the rule and 3 px of gap.
            int boxHeight = (rowHeight << 1) + (textHeight << 2) + 3 + 3;
            // With the same precedence as above, the box is centred vertically, and the heading
            // goes midway in the space above it only if that space is taller than a line.
            int boxY = screenHeight - boxHeight >> 1;
            if(boxY > textHeight)
            {
                int textY = (boxY - textHeight) / 2;
                DataReader.drawCenteredText(g, TextBox.formatWithArg(DataReader.pickText(Display.levelDoneLabel), prevLevel + 1), screenWidth >> 1, textY, 0xffffff, 3);
            }
            String countText = "" + moveBonus + " ";
            String valueText = " = " + moveBonus * 100;
            // Each row of count text, icon and value text is centred as a whole: with a width of
            // 240 and parts 20, 16 and 44 wide, rowX is (240 - 80) / 2 = 80.
            int rowX = (screenWidth - DataReader.textWidth(g.getFont(), countText) - DataReader.getImageWidth(87)) - DataReader.textWidth(g.getFont(), valueText);
            rowX >>= 1;
            // The text sits at the bottom of the row while the icon is centred in it.
            DataReader.drawText(g, countText, rowX, boxY + (rowHeight - textHeight), 0xffffff, 3);
            int iconX = rowX + DataReader.textWidth(g.getFont(), countText);
            DataReader.drawSprite(g, 87, iconX, boxY + ((rowHeight - DataReader.getImageHeight(87)) / 2));
            DataReader.drawText(g, valueText, iconX + DataReader.getImageWidth(87), boxY + (rowHeight - textHeight), 0xffffff, 3);
            boxY += rowHeight;
            countText = "" + coinBonus + " ";
            valueText = " = " + coinBonus * 100;
            rowX = (screenWidth - DataReader.textWidth(g.getFont(), countText) - DataReader.getImageWidth(125)) - DataReader.textWidth(g.getFont(), valueText);
            rowX >>= 1;
            DataReader.drawText(g, countText, rowX, boxY + (rowHeight - textHeight), 0xffffff, 3);
            iconX = rowX + DataReader.textWidth(g.getFont(), countText);
            DataReader.drawSprite(g, 125, iconX, boxY + ((rowHeight - DataReader.getImageHeight(125)) / 2));
            DataReader.drawText(g, valueText, iconX + DataReader.getImageWidth(125), boxY + (rowHeight - textHeight), 0xffffff, 3);
            boxY += rowHeight;
            countText = DataReader.pickText(Display.timeLabel) + " = " + timeBonus;
            DataReader.drawCenteredText(g, countText, screenWidth >> 1, boxY, 0xffffff, 3);
            boxY += textHeight;
            g.drawLine(screenWidth / 4, boxY + 1, screenWidth - (screenWidth / 4), boxY + 1);
            boxY += 3;
            // The total uses the same formula that advanceLevel adds to the score, so the two must
            // change together.
            int totalScore = moveBonus * 100 + coinBonus * 100 + timeBonus;
            String totalText = DataReader.pickText(Display.totalLabel) + " = " + totalScore;
            DataReader.drawCenteredText(g, totalText, screenWidth >> 1, boxY, 0xffffff, 3);
            boxY += 3 + textHeight;
            String scoreText = DataReader.pickText(Display.scoreLabel);
            DataReader.drawCenteredText(g, scoreText, screenWidth >> 1, boxY, 0xffffff, 3);
            // score is the running total and already includes this level's bonuses, added by
            // advanceLevel.
            scoreText = "" + score + " " + DataReader.pickText(Display.pointsLabel);
            DataReader.drawCenteredText(g, scoreText, screenWidth >> 1, boxY + textHeight, 0xffffff, 3);
            break;
        }
    }

    protected final void enterState()
    {
        super.enterState();
        switch(state)
        {
        default:
            break;

        case 4:
            // Sprites for the tally screen. exitState releases the same ids, so both lists must
            // stay in step.
            DataReader.acquireImage(19);
            DataReader.acquireImage(87);
            DataReader.acquireImage(125);
            // The command pushed here is popped in exitState.
            Engine.pushCommand((byte)7);
            break;
        }
    }

    protected final void restartLevel()
    {
        super.restartLevel();
    }

    /**
     * On the vertical axis, and only for the current hero before its first tick with no focus, the
     * view can be pushed up or down. After a direction key has been held for 500 ms of frame time,
     * scrollOffset moves 3000 * frameDelta per call. The four-tile-height bound is checked before
     * each step, so the offset can pass it by up to one step. Releasing both keys resets the
     * offset and the timer at once.
     */
    public final void centerOnActor(Actor a, int axis, boolean instant, int offset)
    {
        if(axis == 1 && focusTimer == -1L && a == currentHero && a.firstTickTime == -1L)
        {
            int delta = 3000 * Engine.frameDelta;
            if((Engine.pressedKeys & 2) != 0)
            {
                if(scrollTimer >= 500)
                {
                    if(scrollOffset > -(tileHeight << 2))
                        scrollOffset -= delta;
                } else
                {
                    scrollTimer += Engine.frameDelta;
                }
            } else
            if((Engine.pressedKeys & 1) != 0)
            {
                if(scrollTimer >= 500)
                {
                    if(scrollOffset < tileHeight << 2)
                        scrollOffset += delta;
                } else
                {
                    scrollTimer += Engine.frameDelta;
                }
            } else
            {
                scrollOffset = 0;
                scrollTimer = 0;
            }
            updateViewSize();
            // The camera centres the actor position plus offset on the view, shifted by
            // scrollOffset.
            clampCamera((a.position[axis] + offset - viewSize[axis] / 2) + scrollOffset, axis, -1, instant);
        } else
        {
            super.centerOnActor(a, axis, instant, offset);
        }
    }

    /**
     * After the base reset, every cell is scanned row by row. The position of tile 35 is kept in
     * mapVersion and mapSeed and that of tile 31 in mapStep and mapFlag, so with duplicates the
     * last one wins. Each cell's result is recomputed. The width is taken from row 0, so the grid
     * is treated as rectangular.
     */
    public final void resetLevel()
    {
        super.resetLevel();
        for(int row = 0; row < tileGrid.length; row++)
        {
            for(int col = 0; col < tileGrid[0].length; col++)
            {
                if(tileGrid[row][col] == 35)
                {
                    mapVersion = col;
                    mapSeed = row;
                } else
                if(tileGrid[row][col] == 31)
                {
                    mapStep = col;
                    mapFlag = row;
                }
                computeTileResult(col, row);
            }

        }
    }

    public final void paintTile(Graphics g, int col, int row)
    {
        super.paintTile(g, col, row);
        long time = activeScene.timeNow;
        int tile = tileGrid[row][col];
        int cache = tileCache[row][col];
        int screenX = toScreenX(col * tileWidth);
        int screenY = toScreenY((row + 1) * tileHeight);
        // During the countdown, cells with a cache entry get item 253 on a moving diagonal. With a
        // visible width of 10, at 3000 ms the phase is 3, and in the row 2 below visibleMinY the
        // column is (3 + 10) % 10 = 3 from visibleMinX. Each row shifts five columns, and the
        // pattern steps one column per second.
        if(cache != -1)
            if(firstStepTime != -1L && countdownActive)
            {
                int COUNTDOWN_DURATION = (int)((time / 1000L) % (long)(visibleMaxX - visibleMinX));
                if(col - visibleMinX == (COUNTDOWN_DURATION + 5 * (row - visibleMinY)) % (visibleMaxX - visibleMinX))
                    Engine.drawItem(g, Engine.frameDelta, 253, screenX, screenY, time, true);
            }
        int effectStyle = -1;
        int effectType = -1;
        int effectSize = 1;
        // Paired tile ids share an effect; the higher id of each pair sets size 2 and falls
        // through to the lower id's settings. Type picks the motion (0 leftward, 1 rightward, 2
        // upward) and style picks the drawing in drawSpark.
        switch(tile)
        {
        case 19:
            effectSize = 2;
        case 18:
            effectType = 0;
            effectStyle = 0;
            break;

        case 21:
            effectSize = 2;
        case 20:
            effectType = 1;
            effectStyle = 0;
            break;

        case 26:
            effectSize = 2;
        case 25:
            effectType = 0;
            effectStyle = 1;
            break;

        case 28:
            effectSize = 2;
        case 27:
            effectType = 1;
            effectStyle = 1;
            break;

        case 30:
            effectSize = 2;
        case 29:
            effectType = 2;
            effectStyle = 1;
            break;
        }
        if(effectType != -1)
        {
            // animated particles drawn over effect tiles, clipped to the tile
            int divisor = viewScale[0];
            int tilePartWidth = tileWidth / divisor;
            int tilePartHeight = tileHeight / divisor;
            int offset = (int)((activeScene.timeNow / 15L) % tilePartHeight);
            int baseSparkX1 = 0;
            int baseSparkY1 = 0;
            int sparkX1 = screenX;
            // The ranges sparkX2 to sparkX3 and sparkY2 to sparkY3 are the bounds that drawSpark
            // checks each spark against.
            int sparkY1 = screenY + tilePartHeight / 5;
            int sparkX2 = screenX;
            int sparkX3 = screenX + tilePartWidth;
            int sparkY2 = screenY;
            int sparkY3 = screenY + tilePartHeight;
            switch(effectType)
            {
            default:
                break;

            case 0:
                sparkX1 -= offset;
                // nextInt() % 3 keeps the sign of the random int, so the jitter is between -2 and
                // 2.
                sparkY1 += random.nextInt() % 3;
                // The base spark sits one tile part behind the moving one, so as the moving spark
                // leaves the bounds its partner enters.
                baseSparkX1 = sparkX1 + tilePartWidth;
                baseSparkY1 = sparkY1;
                break;

            case 1:
                sparkX1 += offset;
                sparkY1 += random.nextInt() % 3;
                baseSparkX1 = sparkX1 - tilePartWidth;
                baseSparkY1 = sparkY1;
                break;

            case 2:
                sparkX1 += random.nextInt() % 3;
                sparkY1 -= offset;
                baseSparkX1 = sparkX1;
                baseSparkY1 = sparkY1 + tilePartHeight;
                break;
            }
            // Three pairs are drawn at fixed fractions of the tile part; drawSpark skips any whose
            // start lies outside the bounds.
            drawSpark(g, sparkX1, sparkY1, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
            drawSpark(g, baseSparkX1, baseSparkY1, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
            drawSpark(g, sparkX1 + tilePartWidth / 3, sparkY1 + tilePartHeight / 2, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
            drawSpark(g, baseSparkX1 + tilePartWidth / 3, baseSparkY1 + tilePartHeight / 2, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
            drawSpark(g, sparkX1 + (tilePartWidth * 3) / 4, sparkY1 + tilePartHeight / 4, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
            drawSpark(g, baseSparkX1 + (tilePartWidth * 3) / 4, baseSparkY1 + tilePartHeight / 4, sparkX2, sparkX3, sparkY2, sparkY3, effectStyle, effectSize);
        }
    }

    /**
     * Only the start point is tested against the bounds, so a style-0 spark can extend up to 4 *
     * sparkSize beyond them. Style 0 draws a three-segment zigzag whose height r0 is -2 to 2, with
     * 0 replaced by sparkSize so it never lies flat. Style 1 draws a square of side 2 * sparkSize,
     * and other styles draw nothing.
     */
    private static void drawSpark(Graphics g, int x, int y, int sparkMinX, int sparkMaxX, int sparkMinY, int sparkMaxY,
            int effectStyle, int sparkSize)
    {
        if(x < sparkMinX || x > sparkMaxX || y < sparkMinY || y > sparkMaxY)
            return;
        switch(effectStyle)
        {
        case 0:
            DataReader.setGraphicsColor(g, 0xab8420);
            int r0 = random.nextInt() % 3;
            r0 = r0 == 0 ? sparkSize : r0;
            g.drawLine(x, y, x + sparkSize, y + r0);
            g.drawLine(x + sparkSize, y + r0, x + sparkSize * 3, y - r0);
            g.drawLine(x + sparkSize * 3, y - r0, x + sparkSize * 4, y);
            break;

        case 1:
            DataReader.setGraphicsColor(g, 0x6c8c8c);
            g.fillRect(x, y, sparkSize * 2, sparkSize * 2);
            break;

        default:
            return;
        }
    }

    public final void paintLevel(Graphics g)
    {
        super.paintLevel(g);
        // The marker goes at the bottom centre of the cursor cell, in level coordinates, while a
        // focus is active, a cursor cell is set and script value 5 is not 3.
        if(activeScene.focusTimer != -1L && (activeScene.cursorCol != -1 || activeScene.cursorRow != -1) && EventScriptEngine.values[5] != 3)
            drawMarker(g, (activeScene.cursorCol * tileWidth) + (tileWidth / 2), (activeScene.cursorRow * tileHeight) + tileHeight);
    }

    public final int computeTileResult(int col, int row)
    {
        // Once the countdown has started, tile 31 has its time entry reset to -1 before the base
        // result is computed.
        if(tileGrid[row][col] == 31 && firstStepTime != -1L)
            tileTimes[row][col] = -1L;
        return super.computeTileResult(col, row);
    }

    public final int getTileCost(int tile)
    {
        // Tile 31 costs 1 once the countdown has started. Any other tile costs 1 only when it is
        // linked to a script value that equals 5; otherwise, including tiles with a negative link
        // id, it costs 0.
        if(tile == 31 && firstStepTime != -1L)
            return 1;
        short actorId = tileActorIds[tile];
        return ((actorId < 0 || EventScriptEngine.values[actorId] != 5) ? 0 : 1);
    }

    public final int findBestAction(Actor a, int options)
    {
        Hero player = (Hero)a;
        // A blocked hero with actionState above 0 gets action 0 without the base search.
        if(player.blocked && player.actionState > 0)
            return 0;
        // scoreTile only ORs bits into these flags, so they are cleared here each time.
        player.moveFlags = 0;
        player.touchFlags = 0;
        return super.findBestAction(a, options);
    }

    public final int scoreTile(Actor a, int col, int row, int mode)
    {
        int result = 0;
        Hero player = (Hero)a;
        result = super.scoreTile(a, col, row, mode);
        int tile = tileGrid[row][col];
        int tx = col * tileWidth + tileWidth / 2;
        int dx = Math.abs(a.getX() - tx);
        boolean standingOnTile = !isWalkable(col, row);
        // Flags and pushes apply when the cell is not walkable, or in mode 1 on minRow while no
        // item is pending. moveFlags take bits only from the centre column, touchFlags from any
        // cell.
        if(standingOnTile || mode == 1 && player.pendingItem == 0 && (row == minRow))
        {
            if(col == centerColumn)
                player.moveFlags |= tileWalkFlags[tile];
            player.touchFlags |= tileWalkFlags[tile];
            if(player.hasFlag(tileWalkFlags[tile]))
            {
                short actorId = tileActorIds[tile];
                int factor = 1;
                // A tile linked to a script value of 5 reverses its push. Pushes scale by 200 per
                // unit: tileFlagsA of 3 gives 600, or -600 when reversed, and only the largest
                // push in each direction is kept.
                if(actorId >= 0 && EventScriptEngine.values[actorId] == 5)
                    factor = -1;
                int pushX = factor * tileFlagsA[tile];
                if(pushX != 0)
                {
                    pushX = pushX * 2000 / 10;
                    if(pushX > 0)
                        player.maxPushX = Math.max(player.maxPushX, pushX);
                    else
                        player.minPushX = Math.min(player.minPushX, pushX);
                }
                int pushY = factor * tileFlagsB[tile];
                // A vertical push needs tile kind 0, or the actor within a quarter tile of the
                // cell's centre x.
                if(pushY != 0 && (getTileKind(col, row) == 0 || dx < tileWidth / 4))
                {
                    pushY = pushY * 2000 / 10;
                    if(pushY > 0)
                        player.maxPushY = Math.max(player.maxPushY, pushY);
                    else
                        player.minPushY = Math.min(player.minPushY, pushY);
                }
            }
            // On minRow in mode 1 the extra values are overwritten rather than kept at their
            // largest, at the same 200 per unit. An item is taken only within half a tile of the
            // centre, and a mode-5 hero in phase 3 or 4 then stops its horizontal step.
            if(mode == 1 && row == minRow)
            {
                byte extraA = tileFlagsC[tile];
                if(extraA != 0)
                    player.extraA = extraA * 2000 / 10;
                byte extraB = tileFlagsD[tile];
                if(extraB != 0)
                    player.extraB = extraB * 2000 / 10;
                short extra = tileExtra[tile];
                if(extra != 0 && dx < tileWidth / 2)
                {
                    player.pendingItem = extra;
                    if(player.mode == 5 && (player.phase == 3 || player.phase == 4))
                        player.moveStep[0] = 0;
                }
            }
        }
        // Tiles with walk-flag bit 2 are resolved all together, across the whole grid, when the
        // scored cell is in centerColumn and the actor is the active scene's player. Other tiles
        // are resolved one by one, except tile 35, and tile 31 is resolved only before the
        // countdown and for a mode-5 actor.
        if((tileWalkFlags[tile] & 2) != 0)
        {
            if(col == centerColumn && a == activeScene.getPlayer())
            {
                for(int r = 0; r < tileGrid.length; r++)
                {
                    for(int c = 0; c < tileGrid[0].length; c++)
                    {
                        if((tileWalkFlags[tileGrid[r][c]] & 2) != 0)
                            resolveTile(c, r, viewMode, false);
                    }

                }

            }
        } else
        if(tileGrid[row][col] != 35 && (tileGrid[row][col] != 31 || firstStepTime == -1L && player.mode == 5))
            resolveTile(col, row, viewMode, false);
        short spare = tileSpare[tile];
        // A spare value of 0 or more names a level to switch to when the hero stands exactly on it
        // before its first tick. The pending hero x is then cleared.
        if(col == centerColumn && row == centerRow && spare != -1 && (player.mode != 0 || player.phase == 0) && a.firstTickTime == -1L && spare >= 0)
        {
            getInstance().setLevel(spare);
            ((LevelScene)getInstance()).pendingHeroX = 0x7fffffff;
        }
        return result;
    }

    /**
     * The level index wraps to 0 past the last level and marks the game finished. moveBonus is
     * stepCount, coinBonus is counters[2] minus coinsCollected, and timeBonus is a tenth of the
     * time left, or 0 if the countdown never started. With counters[3] at 60 and 45000 ms elapsed,
     * timeLeft is 15000 and timeBonus is 1500; with counters[2] at 20 and 15 coins, coinBonus is
     * 5, worth 500.
     */
    public final void advanceLevel()
    {
        levelStarted = true;
        prevLevel = levelIndex;
        levelIndex++;
        if(levelIndex >= levelCount)
        {
            gameFinished = true;
            levelIndex = 0;
        }
        EventScriptEngine.counters[0] = (short)levelIndex;
        long timeLeft = 0L;
        short movesAllowed = EventScriptEngine.counters[2];
        if(firstStepTime != -1L)
        {
            int countdownDuration = EventScriptEngine.counters[3] * 1000;
            // timeLeft goes negative when the countdown is overrun, which makes timeBonus negative
            // too.
            timeLeft = countdownDuration - (timeNow - firstStepTime);
        }
        moveBonus = stepCount;
        coinBonus = movesAllowed - coinsCollected;
        timeBonus = (int)timeLeft / 10;
        addScore(moveBonus * 100 + coinBonus * 100 + timeBonus);
    }

    /**
     * score is zeroed after the base entry.
     */
    public final void enterScene()
    {
        super.enterScene();
        score = 0;
    }

    protected final void loadTextPage()
    {
        // unlockedLevel only ever rises here; progress and the record store are saved after the
        // base page load.
        if(levelIndex > Engine.unlockedLevel)
            Engine.unlockedLevel = levelIndex;
        super.loadTextPage();
        DataReader.saveProgress();
        DataReader.saveRecordStore();
    }

    protected final void enterPlayState()
    {
        super.enterPlayState();
        // Play of the level starts: the get-ready hint runs (once the level's popups are closed).
        hintTimer = 0L;
        // Audio 39 is loaded before it is played; exitPlayState stops it first and then unloads
        // it.
        DataReader.loadData(39);
        DataReader.playAudio(39, false);
    }

    protected final void exitPlayState()
    {
        super.exitPlayState();
        DataReader.stopAudio();
        DataReader.unloadData(39);
    }

    /**
     * Shared by all scenes; set by initActor for the phase-0 mode-0 hero.
     */
    public static Hero currentHero;
    /**
     * -1 until the countdown starts; after that, the scene time it started at, used by the clock,
     * the backdrop, the tile effects and the time bonus.
     */
    public static long firstStepTime = -1L;
    private static boolean countdownActive = false;
    /**
     * -1 when idle; otherwise the ms accumulated toward levelEndDelay.
     */
    public static long levelEndTimer;
    public static int levelEndDelay;
    public static long flashStartTime;
    /**
     * Reset to 0 by each loadLevel.
     */
    public static int coinsCollected;
    /**
     * Set by advanceLevel and read by updateState to enter the tally.
     */
    private boolean levelStarted;
    public static boolean gameFinished;
    /**
     * Becomes moveBonus in advanceLevel.
     */
    public int stepCount;
    /**
     * -1 before play starts, 0 or more while the hint runs, -2 once it is done.
     */
    public long hintTimer = -1L;
    public static int savedX;
    public static int savedY;
    /**
     * While true, updateActors moves cursorX and cursorY instead of updating actors, and paint
     * draws the edge arrows.
     */
    private boolean selecting;
    private int cursorX;
    private int cursorY;
    /**
     * 0x7fffffff means no x is pending; loadLevel applies any other value to the hero.
     */
    private int pendingHeroX;
    /**
     * The extra vertical camera shift from held keys, followed by the frame time those keys have
     * been held.
     */
    private int scrollOffset;
    private int scrollTimer;
    /**
     * Kept from advanceLevel until the tally is painted in state 4.
     */
    private static int moveBonus;
    private static int coinBonus;
    private static int timeBonus;

}
