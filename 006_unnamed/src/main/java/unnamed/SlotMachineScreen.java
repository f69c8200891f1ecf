package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Display;
import engine.Screen;
import engine.TextInput;

/**
 * Slot machine game screen driven by key presses and display timers; gameState picks the handling:
 * 0 betting menu, 1 spinning, 2 paying out a win, 3 game over, 4 help, 5 exit prompt, 6 high score
 * name entry.
 */
public final class SlotMachineScreen implements Screen {

    private Image[] numberImages; //Possible numbers for the reels
    private Image[] reelImages; //Possible blurred reels
    private Image reelImage1; //The image for the current blurred reel 1
    private Image reelImage2; //The image for the current blurred reel 2
    private Image reelImage3; //The image for the current blurred reel 3
    private int reelImageNumber1; //The current index for the blurred reel array
    private int reelImageNumber2; //The current index for the blurred reel array
    private int reelImageNumber3; //The current index for the blurred reel array
    /**
     * Counts animation frames; reel 1 stops after 10 ticks, reel 2 after 20, reel 3 after 30, so
     * they stop left to right.
     */
    private int spinCount1; //The current spins for the reel
    private int spinCount2; //The current spins for the reel
    private int spinCount3; //The current spins for the reel
    private int winnings;
    /**
     * Set to 1 or 2 on every spin tick; at 2, symbol 0 may stay on a reel, otherwise it is mostly
     * rerolled.
     */
    private int bonusStatus = 0;
    /**
     * Symbol indexes run 0 to 5 and index numberImages, so they must stay below its length of 6.
     */
    private int reelSymbol1;
    private int reelSymbol2;
    private int reelSymbol3;
    private boolean reel1Stopped;
    private boolean reel2Stopped;
    private boolean reel3Stopped;
    /**
     * True after Bet 1 changed the bet by hand; Spin then starts the reels without the counted bet
     * step.
     */
    private boolean betChange;
    /**
     * While false, state 0 ignores every key; a spin sets it false and it is set true again once
     * all reels stop.
     */
    private boolean allowPlay = true;
    /**
     * Index 0 is drawn at the right of the button bar and index 3 at the left; drawButtons places
     * the highlight to match.
     */
    private String[] buttonLabels = {"Exit", "Bet 1", " Bet", "Spin"};
    private Display display;
    private AssetStore resources;
    private int gameState;
    private int selectedButton;
    private int menuSelectedIndex;
    private Random random;
    private MenuScreen menuScreen;
    private int credits;
    private int currentBet;
    private int collectedWinnings;
    /**
     * Y of the symbol drawn above the middle one; the draw code clips it so only part shows.
     */
    private int topSymbolY = 95;
    private int bottomSymbolY = 195;
    private int nameCursorTimer = 10; //Used for the score input
    private TextInput nameInput;
    /**
     * The total bet a spin should reach; the bet timer (id 69) counts currentBet up to it.
     */
    private int targetBet;

    private String[] gameOverMenuOptions = {"Play Again", "Exit"};
    private String[] exitMenuOptions = {"SAVE", "DON'T SAVE", "CANCEL"};

    SlotMachineScreen(final Display display, final AssetStore resources, final MenuScreen menuScreen) {
        this.display = display;
        this.resources = resources;
        this.random = new Random();
        this.menuScreen = menuScreen;

        this.nameInput = new TextInput(resources.contentFont, 180, 9, false);

        // Timer 20 drives the reel animation; onTimer acts on it only while gameState is 1.
        display.startTimer(this, 20, 100);
    }

    public void onShow() {
        startGame();
    }

    public void onAttach(final Display display) {
    }

    public boolean update(final int tick) {
        return false;
    }

    public void startGame() {
        //Sets the game state. 0 is the selecting menu state.
        this.gameState = 0;
        //Sets the menu selected value to 2 (the two is the bet 1 button)
        this.selectedButton = 2;
        //Array of all the images
        numberImages = new Image[]{resources.numberImage1, resources.numberImage2, resources.numberImage3, resources.numberImage4, resources.numberImage5, resources.numberImage6};

        //Blurred images shown while the reels spin
        reelImages = new Image[]{resources.spinImage1, resources.spinImage2, resources.spinImage3};
        //Each reel starts on a random one of the 3 blurry reels.
        reelImageNumber1 = Math.abs(random.nextInt()) % 3;
        reelImageNumber2 = Math.abs(random.nextInt()) % 3;
        reelImageNumber3 = Math.abs(random.nextInt()) % 3;
        reelImage1 = reelImages[reelImageNumber1];
        reelImage2 = reelImages[reelImageNumber2];
        reelImage3 = reelImages[reelImageNumber3];
        //Reset the spin counters
        spinCount1 = 0;
        spinCount2 = 0;
        spinCount3 = 0;
        //Show the reels as stopped
        reel1Stopped = true;
        reel2Stopped = true;
        reel3Stopped = true;

        reelSymbol1 = Math.abs(random.nextInt()) % 6;
        reelSymbol2 = Math.abs(random.nextInt()) % 6;
        reelSymbol3 = Math.abs(random.nextInt()) % 6;
        //Current player winnings is 0
        winnings = 0;

        // A saved fund of zero or less starts the game with 10 credits.
        credits = (resources.fund > 0) ? resources.fund : 10;
        //Default bet is 0
        currentBet = 0;
        //Default collected winnings is 0
        collectedWinnings = 0;
        //Reset main menu selected value
        menuSelectedIndex = 0;
        //Reset name input
        nameInput.setText("");
    }

    /**
     * Starts a new spin: every reel unlocked, frame counts back to 0 and the spin timer restarted.
     */
    private void resetReels() {
        //Setup reels
        reelImageNumber1 = Math.abs(random.nextInt()) % 3;
        reelImageNumber2 = Math.abs(random.nextInt()) % 3;
        reelImageNumber3 = Math.abs(random.nextInt()) % 3;
        spinCount1 = 0;
        spinCount2 = 0;
        spinCount3 = 0;
        reel1Stopped = false;
        reel2Stopped = false;
        reel3Stopped = false;

        winnings = 0;
        collectedWinnings = 0;
        display.startTimer(this, 20, 100);
    }

    private void returnToMenu() {
        display.setScreen(menuScreen);
    }

    public boolean handleKey(final int keyCode) {
        // Key -85 opens the exit prompt from any state except spinning, so a spin cannot be left
        // halfway. A win still being paid out is credited in full, as the payout timer stops here.
        if (keyCode == -85 && gameState != 1) {
            if (gameState == 2) {
                credits = credits + winnings;
                collectedWinnings = collectedWinnings + winnings;
                winnings = 0;
                display.stopTimer(10);
            }
            gameState = 5;
        }

        switch (gameState) {
            /*
             Normal state
             ########################
             */
            case 0:
                if (allowPlay) {
                    switch (keyCode) {
                        /*
                         Right key (-80): Set current menu selected to a lower value
                         Pre:  (NONE)
                         Post: The state is updated and the selected menu button is placed to a lower value
                         */
                        case -80:
                            if (selectedButton > 0) {
                                selectedButton--;
                            }
                            break;
                        /*
                         Middle key (-82): Chooses action based on the state
                         Pre:  The menu state and selection are in a given state
                         Post: The state is updated according to the menu state and selection (this is the MAIN BIT OF logic)
                         */
                        case -82:
                            if (selectedButton == 0) {
                                /*
                                If player is betting something, then they can spin.
                                If a bet button was pressed, but they aren't betting anything, then don't do anything
                                */
                                if (currentBet > 0) {
                                    allowPlay = false;
                                    // Spin without a Bet 1 change takes one credit and counts up
                                    // to the last bet; after a Bet 1 change the reels start at
                                    // once.
                                    if (betChange == false) {
                                        settleBet(true, currentBet);
                                    } else {
                                        betChange = false;
                                        settleBet(false, currentBet);
                                    }
                                }
                            } else if (selectedButton == 1) {
                                allowPlay = false;

                                System.out.println("BET MAX:" + credits + ":" + currentBet);
                                // Max bet is 3, or the whole balance when fewer than 3 credits are
                                // left.
                                int betMax = Math.min(credits, 3);
                                settleBet(true, betMax);
                                betChange = false;
                                allowPlay = false;
                            } else if (selectedButton == 2) { //Bet 1
                                System.out.println("BET 1:" + credits + ":" + currentBet);
                                // Always true here, since the outer case already matched -82.
                                if (keyCode == -82) {
                                    // The first press after a spin starts a new bet, as the spun bet is
                                    // spent.
                                    if (betChange == false) {
                                        currentBet = 0;
                                    }
                                    //1.) If credits allow, move one credit onto the bet
                                    if ((credits > 3 && currentBet != 3) || (credits <= 3 && credits > 0 && currentBet != 3)) {
                                        currentBet = currentBet + 1;
                                        credits = credits - 1;
                                        //2.) If bet is 3, wrap back to a bet of 1 and give the other 2 credits back
                                    } else if (currentBet == 3) {
                                        currentBet = 1;
                                        credits = credits + 2;
                                        //Else 3.) If total credits = 0, bet is whats left over
                                    } else if (credits == 0 && currentBet > 0) {
                                        credits = currentBet - 1;
                                        currentBet = 1;
                                    }
                                    betChange = true;
                                }
                            } else if (selectedButton == 3) {
                                // Index of the last score in the table; a balance above it earns a
                                // place and opens name entry.
                                final int lastRank = resources.scores.length - 1;
                                if (credits > resources.scores[lastRank]) {
                                    gameState = 6;
                                } else {
                                    menuSelectedIndex = 0; //Reset menu selected index
                                    gameState = 5;
                                }
                            }
                            break;
                        /*
                         Left key (-83): Set current menu selected to a higher value
                         Pre:  NONE
                         Post: The state is updated and the selected menu button is placed to a higher value
                         */
                        case -83:
                            // gameState is always 0 in this case, so index 0 moves up too and the
                            // highlight stops at 3.
                            if (selectedButton == 0 || gameState == 0 && selectedButton < 3) {
                                selectedButton++;
                            }
                            break;
                        /*
                         0 Key (48): Shows up the main game help screen
                         Pre:  NONE
                         Post: Sets the game state from (0) to the info state (4)
                         */
                        case 48:
                            gameState = 4;
                            break;
                        default:
                            return false;
                    }
                }
                break;

            /*
             Game over
             ########################
             */
            case 3:
                //Hold UP
                if (keyCode == -84 && menuSelectedIndex > 0) {
                    menuSelectedIndex--;
                }
                //Hold Down
                if (keyCode == -81 && menuSelectedIndex < gameOverMenuOptions.length - 1) {
                    menuSelectedIndex++;
                }
                //Middle key
                if (keyCode == -82) {
                    //Yes
                    if (menuSelectedIndex == 0) {
                        startGame();
                    } //No
                    else if (menuSelectedIndex == 1) {
                        returnToMenu();
                    }
                }
                break;

            /*
             Show info
             ########################
             */
            case 4:
                gameState = 0;
                break;

            /*
             Confirm game exit for slot machine game
             ########################
             */
            case 5:
                //Hold UP
                if (keyCode == -84 && menuSelectedIndex > 0) {
                    menuSelectedIndex--;
                }

                //Hold Down
                if (keyCode == -81 && menuSelectedIndex < exitMenuOptions.length - 1) {
                    menuSelectedIndex++;
                }

                //Middle key
                if (keyCode == -82) {
                    //Save
                    if (menuSelectedIndex == 0) {
                        // The bet on the table counts as balance when saving.
                        resources.fund = savedFund();
                        resources.saveFund(resources.fund);
                        resources.saveOldGame(false);
                        returnToMenu();
                        //Don't save
                    } else if (menuSelectedIndex == 1) {
                        resources.saveFund(10);
                        resources.saveOldGame(true);
                        returnToMenu();
                        //Cancel
                    } else if (menuSelectedIndex == 2) {
                        // With nothing left to bet, as at game over, Cancel goes back to the game
                        // over dialog.
                        if (savedFund() > 0) {
                            gameState = 0;
                        } else {
                            menuSelectedIndex = 0;
                            gameState = 3;
                        }
                    }
                }
                break;

            /*
             Name input for highscore
             ########################
             */
            case 6:
                //Middle key
                if (keyCode == -82) {
                    //Don't save
                    if (nameInput.getText().trim().equals("")) {
                        resources.saveFund(10);
                        resources.saveOldGame(true);
                        display.setScreen(menuScreen);
                    } //Save
                    else {
                        resources.addScore(credits, nameInput.getText().trim());
                        resources.fund = savedFund();
                        resources.saveFund(resources.fund);
                        resources.saveOldGame(false);
                        display.setScreen(menuScreen);
                    }
                } else if (keyCode == -85) {
                    display.setScreen(menuScreen);
                } else {
                    nameInput.keyPressed(keyCode);
                }
                break;
        }
        return true;
    }

    public void onHide() {
    }

    /*
        confirm- If true, the bet is counted up by the bet timer before the reels spin; otherwise the reels spin at once
        bet- The bet the player wants to place
    */
    private void settleBet(boolean confirm, int bet) {
        //Count the bet up, then spin the reels
        if (confirm) {
            // Without a manual bet change the bet restarts at 1, taking one credit now; timer 69
            // adds the rest.
            if (betChange == false) {
                currentBet = 1;
                credits = credits - 1;
            }
            display.startTimer(this, 69, 200);
            targetBet = bet;
        } else {
            resetReels();
            gameState = 1;
            targetBet = bet;
        }
    }

    /**
     * The balance to save: the credits, plus the bet while it is on the table (set with Bet 1, or
     * still counting up before the reels start); a spun bet is spent.
     */
    private int savedFund() {
        return (betChange || !allowPlay) ? credits + currentBet : credits;
    }

    private void drawHud(final Graphics graphics) {
        // Fill everything with the background colour to prevent glitching with canvas layers
        graphics.setClip(0, 0, display.width, display.height);
        graphics.setColor(0x2B0D07);
        graphics.fillRect(0, 0, display.width, display.height);

        graphics.drawImage(resources.mainHeaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(resources.gameMiddleImage, 0, 98, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(resources.mainFooterImage, 0, 253, Graphics.TOP | Graphics.LEFT);
        //Currently have credits
        resources.menuFont.drawString(graphics, ("$" + credits), 65, 68, false);
        //Current bet
        if (currentBet != 0) {
            resources.menuFont.drawString(graphics, ("$" + currentBet), 154, 68, false);
        }
        //Collected winnings
        if (collectedWinnings != 0) {
            resources.menuFont.drawString(graphics, ("$" + collectedWinnings), 210, 68, false);
        }
    }

    private void drawButtons(final Graphics graphics) {

        if (selectedButton == 0) {
            graphics.drawImage(resources.buttonSelectedImage, 182, 261, Graphics.TOP | Graphics.LEFT);
        } else if (selectedButton == 1) {
            graphics.drawImage(resources.buttonSelectedImage, 123, 261, Graphics.TOP | Graphics.LEFT);
        } else if (selectedButton == 2) {
            graphics.drawImage(resources.buttonSelectedImage, 64, 261, Graphics.TOP | Graphics.LEFT);
        } else if (selectedButton == 3) {
            graphics.drawImage(resources.buttonSelectedImage, 5, 261, Graphics.TOP | Graphics.LEFT);
        }

        resources.menuFont.drawString(graphics, buttonLabels[0], 32, 267, false);
        resources.menuFont.drawString(graphics, buttonLabels[1], 92, 267, false);
        resources.menuFont.drawString(graphics, buttonLabels[2], 149, 260, false);
        resources.menuFont.drawString(graphics, "Max", 149, 273, false);
        resources.menuFont.drawString(graphics, buttonLabels[3], 208, 267, false);
    }

    private void drawReels(final Graphics graphics) {
        if (!reel1Stopped) {
            graphics.drawImage(reelImage1, 59, 112, Graphics.TOP | Graphics.HCENTER);
        } else if (reel1Stopped) {
            // Neighbour symbols wrap around the 6-image strip, e.g. symbol 0 shows 5 above and 1
            // below.
            int topSymbolIndex = reelSymbol1 - 1;
            int bottomSymbolIndex = reelSymbol1 + 1;
            if (topSymbolIndex < 0) {
                topSymbolIndex = numberImages.length - 1;
            }
            if (bottomSymbolIndex > numberImages.length - 1) {
                bottomSymbolIndex = 0;
            }
            // The clip starts half an image lower, so only part of the upper neighbour shows above
            // the middle symbol.
            graphics.setClip(59 - numberImages[topSymbolIndex].getWidth() / 2, topSymbolY + numberImages[topSymbolIndex].getHeight() / 2, 38, 19);
            graphics.drawImage(numberImages[topSymbolIndex], 59, topSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);
            graphics.drawImage(numberImages[reelSymbol1], 59, 144, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(59 - numberImages[bottomSymbolIndex].getWidth() / 2, bottomSymbolY, 38, 19);
            graphics.drawImage(numberImages[bottomSymbolIndex], 59, bottomSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);
        }

        if (!reel2Stopped) {
            graphics.drawImage(reelImage2, 120, 112, Graphics.TOP | Graphics.HCENTER);
        } else if (reel2Stopped) {
            int topSymbolIndex = reelSymbol2 - 1;
            int bottomSymbolIndex = reelSymbol2 + 1;
            if (topSymbolIndex < 0) {
                topSymbolIndex = numberImages.length - 1;
            }
            if (bottomSymbolIndex > numberImages.length - 1) {
                bottomSymbolIndex = 0;
            }

            graphics.setClip(120 - numberImages[topSymbolIndex].getWidth() / 2, topSymbolY + numberImages[topSymbolIndex].getHeight() / 2, 38, 19);
            graphics.drawImage(numberImages[topSymbolIndex], 120, topSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);
            graphics.drawImage(numberImages[reelSymbol2], 120, 144, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(120 - numberImages[bottomSymbolIndex].getWidth() / 2, bottomSymbolY, 38, 19);
            graphics.drawImage(numberImages[bottomSymbolIndex], 120, bottomSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);
        }

        if (!reel3Stopped) {
            graphics.drawImage(reelImage3, 181, 112, Graphics.TOP | Graphics.HCENTER);
        } else if (reel3Stopped) {
            int topSymbolIndex = reelSymbol3 - 1;
            int bottomSymbolIndex = reelSymbol3 + 1;
            if (topSymbolIndex < 0) {
                topSymbolIndex = numberImages.length - 1;
            }
            if (bottomSymbolIndex > numberImages.length - 1) {
                bottomSymbolIndex = 0;
            }

            graphics.setClip(181 - numberImages[topSymbolIndex].getWidth() / 2, topSymbolY + numberImages[topSymbolIndex].getHeight() / 2, 38, 19);
            graphics.drawImage(numberImages[topSymbolIndex], 181, topSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);
            graphics.drawImage(numberImages[reelSymbol3], 181, 144, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(181 - numberImages[bottomSymbolIndex].getWidth() / 2, bottomSymbolY, 38, 19);
            graphics.drawImage(numberImages[bottomSymbolIndex], 181, bottomSymbolY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, display.width, display.height);

        }
    }

    private void drawWinFrame(final Graphics graphics) {
        graphics.drawImage(resources.winFrameImage, 27, 163, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(final Graphics graphics) {
        switch (gameState) {
            // Normal state
            case 0:
                drawHud(graphics);
                drawButtons(graphics);
                drawReels(graphics);
                drawWinFrame(graphics);
                //Prompt overlay for the normal state
                graphics.drawImage(resources.promptOverlayImage, display.width / 2, 230, Graphics.HCENTER | Graphics.TOP);
                
                break;

            // Spinning
            case 1:
                drawHud(graphics);
                drawButtons(graphics);
                drawReels(graphics);
                drawWinFrame(graphics);
                break;

            // Paying out a win
            case 2:
                drawHud(graphics);
                drawButtons(graphics);
                drawReels(graphics);
                drawWinFrame(graphics);
                //win bar
                graphics.drawImage(resources.winBarImage, display.width / 2, 236, Graphics.HCENTER | Graphics.VCENTER);
                break;

            // Game over
            case 3:
                drawDialog(graphics, "GAME OVER", "\n\n Your Balance is $0 \n\nChoose to play again or exit", 0xFFFFFF, gameOverMenuOptions);
                break;

            // Show info
            case 4:
                graphics.drawImage(resources.helpImage, 0, 98, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(resources.mainFooterImage, 0, 253, Graphics.TOP | Graphics.LEFT);

                resources.menuFont.drawString(graphics, buttonLabels[0], 32, 267, false);
                resources.menuFont.drawString(graphics, buttonLabels[1], 92, 267, false);
                resources.menuFont.drawString(graphics, buttonLabels[2], 149, 260, false);
                resources.menuFont.drawString(graphics, "Max", 149, 273, false);
                resources.menuFont.drawString(graphics, buttonLabels[3], 208, 267, false);
                break;

            // Confirm exit
            case 5:
                drawDialog(graphics, "EXIT?", "\n\nAre you sure you want to exit?", 0xFFFFFF, exitMenuOptions);
                break;

            // Highscore name input
            case 6:
                final int dialogEnd = drawDialog(graphics, "New High Score!", "\n\nYour score has made it onto the High Score table!\n\nPlease enter your name using the keypad and press OK to submit.\n If you do not enter a name your score will wiped.\n\n", 0x9199AB, null);
                //Input field
                graphics.setColor(0xE74F25);
                graphics.drawRect(60, dialogEnd - 33, display.width - 120, 12);
                graphics.setColor(0x000000);
                graphics.fillRect(61, dialogEnd - 31, display.width - 122, 10);
                // 0 divided by a non-zero timer is always 0, so the underscore cursor is always
                // shown.
                final String nameCursor = nameInput.getText() + ((0 / nameCursorTimer == 0) ? "_" : "");
                resources.textBoldFont.drawString(graphics, nameCursor, 63, dialogEnd - 31, true);
                break;
        }
    }

    /**
     * Draws a dialog onscreen that scales with the provided text.
     * @param g Graphics context
     * @param title Dialog title
     * @param text Text to display
     */
    private int drawDialog(final Graphics g, final String title, final String text, final int outlineColor, final String[] menuItems) {
        g.setClip(0, 0, display.width, display.height);
        final Vector lines = Display.wrapText(text, resources.textBoldFont, display.width - 28);
        // Height is 50 plus 10 per wrapped line, plus 13 per option and 4 more when there are
        // options; e.g. 3 lines and 3 options give 80 + 43 = 123.
        int height = 50 + lines.size() * 10;
        if (menuItems != null && menuItems.length > 0) {
            height += (menuItems.length * 13) + 4;
        }
        // Centres the box on screen vertically.
        final int top = (display.height - height) / 2;

        g.setColor(outlineColor);
        g.fillRoundRect(8, top - 2, display.width - 20 + 5, height + 4, 15, 15);

        g.setColor(0x553A37);
        g.fillRoundRect(10, top, display.width - 20 + 1, height, 15, 15);

        g.setColor(0x2B0D07);
        g.fillRoundRect(12, top + 2, display.width - 20 - 3, height - 4, 15, 15);

        //Dialog title
        resources.textBoldFont.drawString(g, title, display.width / 2, top + 6, false);

        //Dialog text
        display.drawLines(lines, resources.textBoldFont, display.width - 28, 14, top + 20, false);

        //Dialog menu options
        for (int i = 0; menuItems != null && i < menuItems.length; i++) {
            final int y = top + height - 30 - (menuItems.length - i) * 13 + resources.textBoldFont.getLineHeight();
            if (i == menuSelectedIndex) {
                g.setColor(0xE74F25);
                g.fillRect(14, y - 3, display.width - 28, 12);
            }
            // The highlighted row is drawn in the selected font.
            if (i == menuSelectedIndex) {
                resources.textBoldSelectedFont.drawString(g, menuItems[i], display.width / 2, y - 2, false);
            } else {
                resources.textBoldFont.drawString(g, menuItems[i], display.width / 2, y - 2, false);
            }
        }
        // Returned bottom edge of the box; the name entry field is placed above it.
        return top + height;
    }

    public boolean onTimer(final int timerId) {
        switch (gameState) {
            case 0:
                //Bet timer: move one credit at a time onto the bet until the wanted bet is reached, then spin
                if (timerId == 69) {
                    // Stops adding early when credits run out, so the bet can end below
                    // targetBet.
                    if (currentBet < targetBet && credits != 0) {
                        credits--;
                        currentBet++;
                    } else {
                        display.stopTimer(69);
                        resetReels();
                        gameState = 1;
                    }
                }
                return true;
            case 1:
                //Spin timer: animate the reels and stop them one after another
                if (timerId == 20) {
                    bonusStatus = randomInt(2) + 1;
                    if (!reel1Stopped) {
                        if (spinCount1 < 10) {
                            // Wraps the frame index so the three blurred frames repeat.
                            if (reelImageNumber1 > reelImages.length - 1) {
                                reelImageNumber1 = 0;
                            }
                            reelImage1 = reelImages[reelImageNumber1];
                            reelImageNumber1++;
                            spinCount1++;
                        } else {
                            // A reel lands on 0 only when bonusStatus is 2; otherwise a 0 is
                            // rerolled to 1 to 4.
                            reelSymbol1 = Math.abs(random.nextInt()) % 6;
                            if (reelSymbol1 == 0 && bonusStatus != 2) {
                                reelSymbol1 = randomInt(4) + 1;
                            }
                            reel1Stopped = true;
                        }
                    }
                    if (!reel2Stopped) {
                        if (spinCount2 < 20) {
                            if (reelImageNumber2 > reelImages.length - 1) {
                                reelImageNumber2 = 0;
                            }
                            reelImage2 = reelImages[reelImageNumber2];
                            reelImageNumber2++;
                            spinCount2++;
                        } else {
                            reelSymbol2 = Math.abs(random.nextInt()) % 6;
                            if (reelSymbol2 == 0 && bonusStatus != 2) {
                                // A 0 on reel 2 is rerolled unless reel 1 shows 4, so 0 can stay
                                // next to 4.
                                if (reelSymbol1 != 4) {
                                    reelSymbol2 = randomInt(4) + 1;
                                }
                            } else if (reelSymbol1 == 5 && bonusStatus != 2) {
                                reelSymbol2 = 4;
                            }
                            // Reel 2 never keeps symbol 5 at this point; only the next check sets
                            // it.
                            while (reelSymbol2 == 5) {
                                reelSymbol2 = randomInt(3) + 1;
                            }
                            // Two low symbols (1 to 3) on the first two reels force 5 on reel 2,
                            // which then forces 4 on reel 3.
                            if (countLowSymbols(new int[]{reelSymbol1, reelSymbol2}) == 2) {
                                reelSymbol2 = 5;
                            }
                            reel2Stopped = true;
                        }
                    }
                    if (!reel3Stopped) {
                        if (spinCount3 < 30) {
                            if (reelImageNumber3 > reelImages.length - 1) {
                                reelImageNumber3 = 0;
                            }
                            reelImage3 = reelImages[reelImageNumber3];
                            reelImageNumber3++;
                            spinCount3++;
                        } else {
                            reelSymbol3 = Math.abs(random.nextInt()) % 6;
                            if (reelSymbol3 == 0 && bonusStatus != 2) {
                                reelSymbol3 = randomInt(3) + 1;
                            }
                            // More than two low symbols, or a 5 on reel 2, force reel 3 to 4, so
                            // three low symbols never land.
                            if (countLowSymbols(new int[]{reelSymbol1, reelSymbol2, reelSymbol3}) > 2 || reelSymbol2 == 5) {
                                reelSymbol3 = 4;
                            }
                            reel3Stopped = true;
                        }
                    }
                    if (reel1Stopped && reel2Stopped && reel3Stopped) {
                        //Work out the payout multiplier for the stopped symbols
                        final int[] symbols = {reelSymbol1, reelSymbol2, reelSymbol3};
                        int multiplier = 0;
                        // Pairs of one symbol plus exactly one 5 pay first; the order counts, as
                        // later checks would also match some of these.
                        if (countSymbol(symbols, 0) == 2 && countSymbol(symbols, 5) == 1) {
                            multiplier = 15;
                        } else if (countSymbol(symbols, 1) == 2 && countSymbol(symbols, 5) == 1) {
                            multiplier = 10;
                        } else if (countSymbol(symbols, 2) == 2 && countSymbol(symbols, 5) == 1) {
                            multiplier = 20;
                        } else if (countSymbol(symbols, 3) == 2 && countSymbol(symbols, 5) == 1) {
                            multiplier = 30;
                        } else if (countSymbol(symbols, 4) == 2 && countSymbol(symbols, 5) == 1) {
                            multiplier = 100;
                        } else if (reelSymbol1 >= 1 && reelSymbol1 <= 3 && reelSymbol2 >= 1 && reelSymbol2 <= 3 && countSymbol(symbols, 5) == 1
                                || reelSymbol1 >= 1 && reelSymbol1 <= 3 && reelSymbol3 >= 1 && reelSymbol3 <= 3 && countSymbol(symbols, 5) == 1
                                || reelSymbol2 >= 1 && reelSymbol2 <= 3 && reelSymbol3 >= 1 && reelSymbol3 <= 3 && countSymbol(symbols, 5) == 1) {
                            multiplier = 5;
                        } else if (countSymbol(symbols, 1) != 2 && countSymbol(symbols, 2) != 2 && countSymbol(symbols, 3) != 2 || countSymbol(symbols, 5) != 1) {
                            if (countSymbol(symbols, 0) == 1 && countSymbol(symbols, 5) == 2) {
                                multiplier = 15;
                            } else if (countSymbol(symbols, 1) == 1 && countSymbol(symbols, 5) == 2) {
                                multiplier = 10;
                            } else if (countSymbol(symbols, 2) == 1 && countSymbol(symbols, 5) == 2) {
                                multiplier = 20;
                            } else if (countSymbol(symbols, 3) == 1 && countSymbol(symbols, 5) == 2) {
                                multiplier = 30;
                            } else if (countSymbol(symbols, 4) == 1 && countSymbol(symbols, 5) == 2) {
                                multiplier = 100;
                            } else if (countSymbol(symbols, 5) == 3) {
                                multiplier = 1200;
                            } else if (countSymbol(symbols, 0) == 3) {
                                multiplier = 15;
                            } else if (countSymbol(symbols, 1) == 3) {
                                multiplier = 10;
                            } else if (countSymbol(symbols, 2) == 3) {
                                multiplier = 20;
                            } else if (countSymbol(symbols, 3) == 3) {
                                multiplier = 30;
                            } else if (countSymbol(symbols, 4) == 3) {
                                multiplier = 100;
                            } else if (reelSymbol1 >= 1 && reelSymbol1 <= 3 && reelSymbol2 >= 1 && reelSymbol2 <= 3 && reelSymbol3 >= 1 && reelSymbol3 <= 3) {
                                multiplier = 5;
                            } else if (countSymbol(symbols, 0) != 2 && (countSymbol(symbols, 0) != 1 || countSymbol(symbols, 5) != 1)) {
                                if (countSymbol(symbols, 0) == 1) {
                                    multiplier = 2;
                                }
                            } else {
                                multiplier = 5;
                            }
                        } else {
                            multiplier = 5;
                        }

                        if (multiplier > 0) {
                            allowPlay = true;
                            // The payout is the multiplier times the bet, e.g. multiplier 20 on a
                            // bet of 3 gives 60 credits.
                            winnings = multiplier * currentBet;
                            int payoutDelay = 75;
                            int bigWinDuration = -1;
                            // Bigger wins pay out faster: 75 ms per credit below 10, 50 ms from 10
                            // to 40, 25 ms from 41 to 99; the big win value is only printed.
                            if (winnings >= 10 && winnings <= 40) {
                                payoutDelay = 50;
                            } else if (winnings >= 40 && winnings < 100) {
                                payoutDelay = 25;
                            } else if (winnings >= 100) {
                                bigWinDuration = 9000;
                            }
                            System.out.println(payoutDelay + " " + bigWinDuration);
                            display.stopTimer(20);
                            display.startTimer(this, 10, payoutDelay);
                            gameState = 2;
                        } else {
                            allowPlay = true;
                            // With no credits left after a loss, timer 70 waits one second, then
                            // shows game over.
                            if (credits <= 0) {
                                display.stopTimer(20);
                                display.startTimer(this, 70, 1000);
                            } else {
                                display.stopTimer(20);
                                gameState = 0;
                            }
                        }
                    }
                }
                //Game over timer: save the balance and show the game over dialog
                if (timerId == 70) {
                    // Saves the remaining balance, then shows the game over dialog with
                    // its first option chosen.
                    resources.fund = savedFund();
                    resources.saveFund(resources.fund);
                    resources.saveOldGame(true);
                    menuSelectedIndex = 0;
                    gameState = 3;
                    display.stopTimer(70);
                }
                break;
            case 2:
                //Payout timer: move the winnings into the credits one at a time
                if (timerId == 10) {
                    // Moves one credit per tick, so the counter on screen rises as the win is
                    // paid.
                    if (winnings > 0) {
                        credits++;
                        collectedWinnings++;
                        winnings--;
                    } else {
                        display.stopTimer(10);
                        gameState = 0;
                    }
                }
                return true;
            default:
                break;
        }
        return true;
    }

    //Counts the symbols 1, 2 and 3
    private static int countLowSymbols(final int[] symbols) {
        int count = 0;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] == 1 || symbols[i] == 2 || symbols[i] == 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns how many entries equal symbol; the scan order does not change the count.
     */
    private static int countSymbol(final int[] symbols, final int symbol) {
        int count = 0;
        for (int i = symbols.length - 1; i >= 0; i--) {
            if (symbols[i] == symbol) {
                count++;
            }
        }
        return count;
    }

    /**
     * Result is 0 to bound-1 except when nextInt returns Integer.MIN_VALUE, where Math.abs stays
     * negative.
     */
    private int randomInt(final int bound) {
        return Math.abs(random.nextInt()) % bound;
    }
}
