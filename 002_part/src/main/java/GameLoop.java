/*
 * Runs one backgammon game session on its own thread as a state machine over the int field state,
 * and also plays sounds and keeps data in a record store. The constructor starts run(), which
 * idles while state is 6. Otherwise each pass advances the current state by comparing the clock
 * with lastTick against the turn, roll, move and end delays, then repaints the canvas. startGame
 * or loadGame put the machine into play, and handleInput feeds it the canvas's key presses; a
 * computer side is driven by AiPlayer choosing moves and MoveAnimator stepping them. playTurn
 * hands the turn to the other side or scores a finished game, and paintGame draws the board and,
 * in state 15, starts the next game or ends the match. Most shared data is static, so the canvas
 * and board classes read selections, dice visibility, scores and statistics straight from these
 * fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can run the state machine on its own thread; run() loops
 * forever and never returns.
 */
public final class GameLoop
  implements Runnable
{
  public static int level2PlayerRounds = 0; // Matches won by player at difficulty 2
  public static int level2AiRounds = 0; // Matches won by AI at difficulty 2
  public static int level2Rounds = 0; // Total matches at difficulty 2
  public static int level2PlayerWinPct = 0; // Player win percentage at difficulty 2
  public static int level2AiWins = 0; // AI wins at difficulty 2
  public static int level2PlayerWins = 0; // Player wins at difficulty 2
  public static int level3PlayerRounds = 0; // Matches won by player at difficulty 3
  public static int level3AiRounds = 0; // Matches won by AI at difficulty 3
  public static int level3Rounds = 0; // Total matches at difficulty 3
  public static int level3PlayerWinPct = 0; // Player win percentage at difficulty 3
  public static int level3AiWins = 0; // AI wins at difficulty 3
  public static int level3PlayerWins = 0; // Player wins at difficulty 3
  /**
   * The three weights are picked by canvas.menuIndex 0 to 2 in updateResignStats and multiplied by
   * cubeValue; index 3 sets the score straight to winTarget instead.
   */
  public static int score1 = 1; // Points for resign option 0
  public static int score2 = 2; // Points for resign option 1
  public static int score3 = 3; // Points for resign option 2
  /**
   * State code stored by pauseGame and put back by resumeGame; loadGame sets it too, so its
   * closing resumeGame call restores the loaded state.
   */
  public int savedState;
  /**
   * State codes as this class uses them: 6 idle, 7 color notice before the first roll, 1 opening
   * roll, 2 dice shown, 8 who begins, 4 player 1's turn, 5 player 2's turn, 9 player 1 has no
   * moves, 15 game over, 22 match result, 16 and 17 unfinished turns handed to the canvas, 18 and
   * 19 a human with no move waiting for key 3, 21 entered when canDouble returns true.
   */
  public int state;
  public int frameCounter = 0; // Frames shown since a game was won
  public int player1Type; // Player 1 type: 1 = AI, 2 = Human
  public int player2Type; // Player 2 type: 1 = AI, 2 = Human
  public static int turnOwner = 0; // Current turn owner: 0 = none, 1 = player1, 2 = player2
  public static boolean gameStarted = false; // Whether a game session is in progress
  public static boolean canPlayerMove = true; // Whether the human player is allowed to move
  private int startOption = 1; // Option passed to the AI setup when a game starts
  /**
   * Board instance passed to AiPlayer, MoveAnimator and BoardController and drawn by paintGame; it
   * is replaced at each game start, while liveBoard, dice and turn live in Backgammon's static
   * fields.
   */
  public Backgammon game = new Backgammon();
  public static GameCanvas2 canvas = null;
  public static int selectedFrom = -1; // Source point for highlighted move (-1 = none)
  public static int selectedTo = -1; // Destination point for highlighted move (-1 = none)
  public int lastMove = -1;
  public long startTime; // Time when the game started
  private long now; // Current time for delta calculations
  public long lastTick; // Time of last state tick update
  private long pauseTime; // Time when game was paused
  private static RecordStore recordStore = null; // RecordStore for saving/loading game data
  /**
   * The four delays are in milliseconds and are measured against lastTick, which each state resets
   * when it moves on.
   */
  private int turnDelay = 1 * 1000; // Delay before the dice are rolled
  public int rollDelay = 1 * 1000; // Delay while the rolled dice are shown
  private int moveDelay = 1 * 1000; // Delay between successive move steps
  private int endDelay = 1 * 1000; // Delay showing who begins before the first turn
  private boolean needsMoveGen = true; // Whether player 1's moves still need to be prepared for the current turn
  private boolean needsMoveGen2 = true; // Whether player 2's moves still need to be prepared for the current turn
  /**
   * Two row indices passed to drawDice; during the opening roll (states 1 and 2) they are 0 and 1,
   * afterwards both hold the mover's row, 0 for turnOwner 1 and 1 otherwise.
   */
  private int[] highlightRows = {0, 1};
  /**
   * Four flags per row, changed only through setHighlight; state 2 lights the mover's whole row
   * while the rolled dice are shown and clears both rows when it ends.
   */
  private boolean[][] highlightFlags =
    {
    {
      false, false, false, false
    }
    ,
    {
      false, false, false, false
    }
    };
  public static boolean diceShown = false; // Whether the dice are displayed
  /**
   * Written into and restored from the game record; paintGame clears it on every paint. When a
   * loaded game has it set, human input starts blocked.
   */
  public static boolean showStatus = false;
  public static boolean resumedGame = false;
  private AiPlayer aiPlayer = new AiPlayer();
  private MoveAnimator animator; // Move animator instance for AI move performing
  public BoardController inputHandler; // Input handler for human player moves
  public static boolean paused = false;
  /**
   * Both are set to 167 at every game start; canDouble reads them, and playTurn copies them into
   * the snapshots below at each turn change.
   */
  public static int pointsA = 167;
  public static int pointsB = 167;
  /**
   * savedPointsA and savedPointsB go into the game record; loadGame restores all three copies of
   * each point total from it.
   */
  public static int savedPointsA = 0;
  public static int savedPointsB = 0; // Saved snapshots of points
  public static int savedPointsA2 = 0;
  public static int savedPointsB2 = 0;
  public static boolean needsRedraw = true;
  public static boolean hasWinner = false;
  public static int winTarget = 3; // Target score to win the match
  public static int volume = 5; // Playback volume level for SFX
  public static boolean soundOn = true; // Whether sounds play (the Sound option)
  public static boolean vibrateOn = false; // Whether a hit checker vibrates the phone (the Vibrate option)
  public static int playerScore = 0; // Player cumulative score
  public static int aiScore = 0; // AI cumulative score
  public static boolean hasLastMove = false; // Whether a destination point is highlighted
  public static boolean aiThinking = false;
  public static boolean retryRequested = false;
  public static int level1PlayerRounds = 0; // Matches won by player at difficulty 1
  public static int level1AiRounds = 0; // Matches won by AI at difficulty 1
  public static int level1Rounds = 0; // Total matches at difficulty 1
  public static int level1PlayerWinPct = 0; // Player win percentage at difficulty 1
  public static int level1AiWins = 0; // AI wins at difficulty 1
  public static int level1PlayerWins = 0; // Player wins at difficulty 1
  public byte[] chosenMoves; // Moves chosen by the AI for the current turn
  public int lastWinPoints = 0; // Last match points won
  public String winnerName = ""; // Winner name for display
  public int lastPoints = 0; // Last calculated match points
  public int cubeValue = 1; // Doubling cube current value
  /**
   * canDouble only allows a double while this is -1, as set at game start, or 2; the value 2 also
   * raises canDouble's divisor from 2 to 3.
   */
  public static int doubleState = -1;
  public static boolean doubled = false;
  /**
   * Set by paintGame whenever it draws the dice buttons.
   */
  public static boolean menuShown = false;
  private Player[] soundPlayers; // Sound player instances
  private int currentSound = -1; // Currently playing sound index (-1 = none)
  /**
   * Indexed by sound number minus one in playSound, so sound 1 is the first path and sound 3 the
   * third.
   */
  public static final String[] soundPaths =
        {
        "/sound/hit.wav", "/sound/put.wav", "/sound/roll.wav", "/sound/msg.wav", "/sound/start.wav"
        }; // Sound file paths for different game events
  /**
   * Parallel to soundPaths: each entry is the content type for the path at the same index.
   */
  private static final String[] soundMimeTypes =
    {
      "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav"
    };
  public static boolean gameLoaded = false; // Whether a game has been loaded from save

  /**
   * state is set to 6 before the thread starts, so run() idles until a game is started or resumed.
   * The canvas goes into a static field so that the static loaders can reach it as well.
   */
  public GameLoop(GameCanvas2 gameCanvas)
  {
    canvas = gameCanvas;
    state = 6;
    animator = new MoveAnimator();
    Thread thread = new Thread(this);
    thread.start();
    soundPlayers = new Player[soundPaths.length];
  }

  /**
   * Each pass reads the clock once into now, so all delay checks in that pass use the same time.
   */
  public final void run()
  {
    while (true)
    {
      // While state is 6, for the menu or a pause, nothing is advanced or repainted and the loop
      // only yields.
      if (state != 6)
      {
        now = System.currentTimeMillis();
        switch(state)
        {

        // Opening roll: waits turnDelay after lastTick. In two-player mode it also waits until
        // rollDice re-enables input, resetting lastTick so the full delay starts over after the
        // press.
        case 1:
          if (this.now - this.lastTick < this.turnDelay) {
            break;
          }

          if ((canvas.twoPlayers) && (!canPlayerMove)) {
            this.lastTick = this.now;
            break;
          }

          diceShown = true;

          // While rollOpening returns true the roll is repeated after another full turnDelay; only
          // a false result moves on to showing the dice.
          if (Backgammon.rollOpening()) {
            this.lastTick = this.now;
            break;
          }

          playSound(3);
          state = 2;
          this.lastTick = this.now;

          break;

        // Shows the opening dice for rollDelay with the mover's highlight row fully lit, then
        // records the mover in turnOwner and goes to state 8.
        case 2:
          if (this.now - this.lastTick < this.rollDelay) {
            if (Backgammon.getTurn() == 1) {
              setHighlight(0, true, true, true, true);
            }
            else {
              setHighlight(1, true, true, true, true);
            }
            break;
          }

          if (Backgammon.getTurn() == 1) {
            state = 8;
            turnOwner = 1;
            // Both dice rows now point at player 1's row 0; the else branch uses row 1 for player
            // 2.
            highlightRows[0] = 0;
            highlightRows[1] = 0;
            setHighlight(0, false, false, false, false);
            setHighlight(1, false, false, false, false);
          }
          else {
            state = 8;
            turnOwner = 2;
            highlightRows[0] = 1;
            highlightRows[1] = 1;
            setHighlight(0, false, false, false, false);
            setHighlight(1, false, false, false, false);
          }

          this.lastTick = this.now;

          break;

        // Shows who begins for endDelay, then enters that side's move state with the selection on
        // its first source point.
        case 8:
          if (this.now - this.lastTick < this.endDelay) {
            break;
          }

          if (Backgammon.getTurn() == 1) {
            state = 4;
            selectedFrom = Backgammon.firstSourcePoint(1);
          } else {
            state = 5;
            selectedFrom = Backgammon.firstSourcePoint(2);
          }
          this.lastTick = this.now;

          break;

        // Player 1's turn. For a computer player the moves are chosen once per turn, guarded by
        // needsMoveGen, which playTurn sets again when the turn comes back.
        case 4:
          if (this.player1Type == 1) {
            if (this.needsMoveGen) {
              this.chosenMoves = aiPlayer.chooseMoves(this.game);
              selectedFrom = Backgammon.firstSourcePoint(1);
              selectedTo = -1;
              this.needsMoveGen = false;
            }

            // A null choice means there is nothing to move; state 9 makes paintGame show the
            // can't-move message.
            if (this.chosenMoves != null)
            {
              // The animator is stepped on every pass of the loop, not only once per moveDelay.
              animator.step(this.chosenMoves, this.game);
            }
            else {
              this.lastTick = this.now;
              state = 9;
            }

            // Once per moveDelay the animator is checked: when it has finished, the turn passes to
            // side 2; otherwise lastTick is reset and the wait starts again.
            if (this.now - this.lastTick >= this.moveDelay) {
              boolean done = animator.isFinished();
              if (done) {
                playTurn(2, this.now);
              }
              else {
                this.lastTick = this.now;
              }
            }
          } else {
            // Human player 1: BoardController.start runs once per turn. When it returns false, a
            // pending retry goes to state 16 and lets the canvas reset; otherwise input is blocked
            // and state 18 waits for key 3 in handleInput.
            if (this.needsMoveGen) {
              if (!inputHandler.start(this.game))
              {
                if (retryRequested) {
                  state = 16;
                  GameCanvas2.resetPending = true;
                } else {
                  canPlayerMove = false;
                  state = 18;
                  this.lastTick = this.now;
                }
              }
              this.needsMoveGen = false;
            }
          }
          // A retry request only counts in the pass where it is seen.
          retryRequested = false;
          break;

        case 5:
          // Player 2's turn does not advance at all while paused.
          if (!paused) {
            if (player2Type == 1) {
              // needsMoveGen2 plays the same role for player 2 that needsMoveGen plays for player 1:
              // moves are chosen once per turn.
              if (needsMoveGen2) {
                chosenMoves = aiPlayer.chooseMoves(this.game);
                if (chosenMoves != null) {
                  // If diceRolled is already set it is only cleared; otherwise a 100 ms pause and
                  // sound 3 accompany the computer's roll.
                  if (Backgammon.diceRolled) {
                    Backgammon.diceRolled = false;
                  } else {
                    try { Thread.sleep(100L); } catch (Exception e) { e.printStackTrace(); }
                    playSound(3);
                    Backgammon.diceRolled = false;
                  }
                }
                selectedTo = -1;
                needsMoveGen2 = false;
              }

              if (chosenMoves != null)
              {
                animator.step(this.chosenMoves, this.game);
              } else {
                state = 17;
                GameCanvas2.resetPending = true;
              }

              if ((this.now - this.lastTick >= this.moveDelay) && (chosenMoves != null)) {
                boolean done = animator.isFinished();
                if (done) {
                  // The turn counts as complete when the animator made four moves on a double or
                  // two on mixed dice, or the mover has won; dice 6 and 6 need moveCount 4, dice 6
                  // and 2 need 2. Anything else goes to state 17 for the canvas to reset.
                  if ((Backgammon.dice[0] == Backgammon.dice[1]) && (animator.moveCount == 4)
                      || (Backgammon.dice[0] != Backgammon.dice[1]) && (animator.moveCount == 2)
                      || Backgammon.isWin(Backgammon.getTurn()))
                  {
                    playTurn(1, this.now);
                  } else {
                    state = 17;
                    GameCanvas2.resetPending = true;
                  }
                } else {
                  this.lastTick = this.now;
                }
              }
            } else if (needsMoveGen2) {
              // Human player 2 mirrors player 1's branch, using states 17 and 19 in place of 16
              // and 18.
              if (!inputHandler.start(this.game))
              {
                if (retryRequested) {
                  state = 17;
                  GameCanvas2.resetPending = true;
                } else {
                  canPlayerMove = false;
                  state = 19;
                  this.lastTick = this.now;
                }
              }
              needsMoveGen2 = false;
            }
          }
          retryRequested = false;
          break;

        // These states only keep lastTick current, so no delay has built up by the time they are
        // left.
        case 16:
        case 17:
        case 20:
        case 21:
          lastTick = now;
          break;
        default:
          break;
        }
        // The repaint is forced and flushed on every pass, and it also runs paintGame's game-over
        // logic in state 15.
        canvas.repaint();
        canvas.serviceRepaints();
      }

      try
      {
        // Sleeping zero milliseconds only yields the processor; all pacing comes from the delay
        // checks above.
        Thread.sleep(0L);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Gives the turn to side and rolls its dice; the game argument is not used.
   */
  private static void updateBoardState(int side, Backgammon game)
  {
    Backgammon.setTurn(side);
    Backgammon.rollDice();
  }

  /**
   * Starts a new match. Unlike resetGame it also zeroes playerScore and aiScore. It rebuilds the
   * board, input handler and animator state that the loop reads once state leaves 6.
   */
  public final void startGame(int player1, int player2, int option)
  {
    startOption = option;
    player1Type = player1;
    player2Type = player2;
    pointsA = 167;
    pointsB = 167;
    Backgammon.canHit = false;
    aiThinking = false;
    cubeValue = 1;
    doubleState = -1;
    doubled = false;
    playerScore = 0;
    aiScore = 0;

    // The computer player is set up for side 1 when player 1 is the computer, and for side 2
    // otherwise.
    if (player1Type == 1)
      aiPlayer.setup(option, 1);
    else {
      aiPlayer.setup(option, 2);
    }
    inputHandler = new BoardController(this);
    needsMoveGen = true;
    needsMoveGen2 = true;
    animator.reset();
    gameStarted = true;
    selectedFrom = -1;
    selectedTo = -1;
    game = new Backgammon();
    Backgammon.setupBoard();
    // Equal types, two humans or two computers, go straight to the opening roll with input
    // blocked; mixed games first show the human's color in state 7 and wait for a key.
    if (player1Type == player2Type) {
      canPlayerMove = false;
      state = 1;
    } else {
      state = 7;
    }
    startTime = System.currentTimeMillis();
    // Backdating lastTick by turnDelay lets state 1's first check pass at once: startTime 10000
    // gives lastTick 9000, and 10000 - 9000 = 1000 is not below turnDelay.
    lastTick = (startTime - turnDelay);
    diceShown = false;
    highlightRows[0] = 0;
    highlightRows[1] = 1;
    setHighlight(0, false, false, false, false);
    setHighlight(1, false, false, false, false);
    turnOwner = 0;
  }

  /**
   * Same setup as startGame but keeps playerScore and aiScore, which is why paintGame calls it
   * between games of one match.
   */
  private void resetGame(int player1, int player2, int option)
  {
    startOption = option;
    player1Type = player1;
    player2Type = player2;
    pointsA = 167;
    pointsB = 167;
    Backgammon.canHit = false;
    aiThinking = false;
    cubeValue = 1;
    doubleState = -1;
    doubled = false;
    if (player1Type == 1)
      aiPlayer.setup(option, 1);
    else {
      aiPlayer.setup(option, 2);
    }
    inputHandler = new BoardController(this);
    needsMoveGen = true;
    needsMoveGen2 = true;
    animator.reset();
    gameStarted = true;
    selectedFrom = -1;
    selectedTo = -1;
    game = new Backgammon();
    Backgammon.setupBoard();
    if (player1Type == player2Type) {
      canPlayerMove = false;
      state = 1;
    } else {
      state = 7;
    }
    startTime = System.currentTimeMillis();
    lastTick = (startTime - turnDelay);
    diceShown = false;
    highlightRows[0] = 0;
    highlightRows[1] = 1;
    setHighlight(0, false, false, false, false);
    setHighlight(1, false, false, false, false);
    turnOwner = 0;
  }

  /**
   * State 6 is the idle state set by the constructor and by pauseGame.
   */
  public final boolean isInMenu()
  {
    if (state == 6) return true;
    return false;
  }

  public static boolean isGameStarted()
  {
    return gameStarted;
  }

  /**
   * Moves lastTick forward by the paused time so running delays continue where they stopped;
   * pausing at 5000 and resuming at 8000 shifts lastTick by 3000.
   */
  public final void resumeGame() {
    state = savedState;
    lastTick += System.currentTimeMillis() - pauseTime;
  }

  /**
   * Scores a resignation from canvas.menuIndex: indices 0 to 2 add score1 to score3 times
   * cubeValue, and index 3 sets the score to winTarget. lastPoints is cubeValue times (menuIndex +
   * 1), so cube 2 with index 1 gives 4. Any exception is only printed.
   */
  public final void updateResignStats()
  {
    try
    {
      lastPoints = (cubeValue * (canvas.menuIndex + 1));
      // Against the computer the points always go to aiScore and the winner is shown as AI.
      if (!canvas.twoPlayers) {
        switch (canvas.menuIndex) {
        case 0:
          aiScore += score1 * cubeValue;
          break;
        case 1:
          aiScore += score2 * cubeValue;
          break;
        case 2:
          aiScore += score3 * cubeValue;
          break;
        case 3:
          aiScore = winTarget;
			break;
        }
        winnerName = "AI";
      }
      else if ((Backgammon.turn == 2) && (canvas.twoPlayers)) {
        switch (canvas.menuIndex) {
        case 0:
          playerScore += score1 * cubeValue;
          break;
        case 1:
          playerScore += score2 * cubeValue;
          break;
        case 2:
          playerScore += score3 * cubeValue;
          break;
        case 3:
          playerScore = winTarget;
			break;
        }
        if (canvas.userName.compareTo("") == 0)
          winnerName = "Noname";
        else
          winnerName = canvas.userName;
      } else if ((Backgammon.turn == 1) && (canvas.twoPlayers)) {
        switch (canvas.menuIndex) {
        case 0:
          aiScore += score1 * cubeValue;
          break;
        case 1:
          aiScore += score2 * cubeValue;
          break;
        case 2:
          aiScore += score3 * cubeValue;
          break;
        case 3:
          aiScore = winTarget;
			break;
        }
        winnerName = "Player";
      } else {
        switch (canvas.menuIndex) {
        case 0:
          aiScore += score1 * cubeValue;
          break;
        case 1:
          aiScore += score2 * cubeValue;
          break;
        case 2:
          aiScore += score3 * cubeValue;
          break;
        case 3:
          aiScore = winTarget;
			break;
        }
        winnerName = "Player";
      }
    } catch (Exception e) {
      System.out.println("err in ResignStatUpdate>>" + e);
    }
  }

  /**
   * State 6 stops the loop, and pauseTime lets resumeGame shift lastTick by the length of the
   * pause.
   */
  public final void pauseGame()
  {
    savedState = state;
    pauseTime = System.currentTimeMillis();
    state = 6;
  }

  /**
   * Passes the turn to side, or ends the game if the side that just moved has won: side 1 means
   * player 2 just moved, so isWin(2) is checked first, and the reverse holds for side 2. A win
   * adds computeWinPoints to a score, sets state 15 with resetPending and returns before the
   * turn-start snapshot below.
   */
  public final void playTurn(int side, long time) {
      if (side == 1) {
        if (Backgammon.isWin(2)) {
          // A human side 2 against the computer scores as the player; in two-player mode side 2
          // keeps the aiScore tally.
          lastWinPoints = computeWinPoints(2);
          if (player2Type == 2 && !canvas.twoPlayers)
            playerScore += lastWinPoints;
          else
            aiScore += lastWinPoints;
          state = 15;
          GameCanvas2.resetPending = true;
          if (canvas.twoPlayers)
            winnerName = "Player";
          else if (player2Type == 2)
            winnerName = canvas.userName.compareTo("") == 0 ? "Noname" : canvas.userName;
          else {
            winnerName = "AI";
          }
          lastPoints = lastWinPoints;
          return;
        }
        // No win: side 1 rolls, and needsMoveGen makes state 4 prepare its moves on the next pass.
        turnOwner = 1;
        updateBoardState(1, game);
        state = 4;
        needsMoveGen = true;
      }
      else {
    	  // Player 1's win goes to playerScore when human and to aiScore otherwise; in both cases
    	  // the winner is shown under the entered name, or Noname when it is empty.
    	  if (Backgammon.isWin(1)) {
  	        turnOwner = 1;
  	        if (player1Type == 2) {
  	          lastWinPoints = computeWinPoints(1);
  	          playerScore += lastWinPoints;
  	        } else {
  	          lastWinPoints = computeWinPoints(1);
  	          aiScore += lastWinPoints;
  	        }
            state = 15;
  	        GameCanvas2.resetPending = true;
  	        if (canvas.userName.compareTo("") == 0)
  	          winnerName = "Noname";
  	        else
  	          winnerName = canvas.userName;
  	        lastPoints = lastWinPoints;
  	        return;
          }
        else {
    	  turnOwner = 2;
          updateBoardState(2, game);
          state = 5;
          needsMoveGen2 = true;
          }
      }
      // A time of 0, as handleInput passes, means the current clock; run passes its own now.
      if (time == 0L)
        lastTick = System.currentTimeMillis();
      else
        lastTick = time;
      setHighlight(0, false, false, false, false);
      setHighlight(1, false, false, false, false);
      // savedBoard and startBoard become copies of the board as the new turn begins, and the point
      // totals are snapshotted with them; saveGame writes these copies.
      for (int i = 0; i < Backgammon.savedBoard.length; i++) {
        Backgammon.savedBoard[i] = Backgammon.liveBoard[i];
        Backgammon.startBoard[i]=Backgammon.liveBoard[i];
      }
      savedPointsA = (savedPointsA2 = pointsA);
      savedPointsB = (savedPointsB2 = pointsB);
  }

  /**
   * Returns cubeValue times 4 when the winner's first listed cell is positive, times 3 when any of
   * the six listed cells holds the other sign, times 2 when the last cell is zero, else times 1.
   * Example: side 1 with cube 2, liveBoard[25] 0, cells 18 to 23 all non-negative and
   * liveBoard[27] 3 gives 2. A side other than 1 or 2, or an exception, gives 0.
   */
  private int computeWinPoints(int side) {
    try {
      if (side == 1) {
        if (Backgammon.liveBoard[25] > 0) return 4 * cubeValue;
        if ((Backgammon.liveBoard[23] < 0) || (Backgammon.liveBoard[22] < 0) || (Backgammon.liveBoard[21] < 0) || (Backgammon.liveBoard[20] < 0) || (Backgammon.liveBoard[19] < 0) || (Backgammon.liveBoard[18] < 0)) return 3 * cubeValue;
        if (Backgammon.liveBoard[27] == 0) {
          return 2 * cubeValue;
        }
        return 1 * cubeValue;
      }if (side == 2) {
        if (Backgammon.liveBoard[24] > 0) return 4 * cubeValue;
        if ((Backgammon.liveBoard[0] > 0) || (Backgammon.liveBoard[1] > 0) || (Backgammon.liveBoard[2] > 0) || (Backgammon.liveBoard[3] > 0) || (Backgammon.liveBoard[4] > 0) || (Backgammon.liveBoard[5] > 0)) {
          return 3 * cubeValue;
        }if (Backgammon.liveBoard[26] == 0) {
          return 2 * cubeValue;
        }
        return 1 * cubeValue;
      }
      return 0;
    }
    catch (Exception e) {
      System.out.println("err in typeOfWin>>" + e);
    }return 0;
  }

  /**
   * Dispatches a key press according to state. During a human turn the key goes to
   * BoardController.onKey; when that returns true and the number of moves fits the dice, the turn
   * is passed on.
   */
  public final void handleInput(int key)
  {
    // State 11 restores the canvas and then parks the loop in state 6.
    if (state == 11) {
      canvas.resumeGame();
      pauseGame();
      canvas.repaint();
    }
    else if (state == 7) {
      // Leaving the color notice starts the opening roll at once, backdating lastTick the same way
      // startGame does.
      state = 1;
      lastTick = (now - turnDelay);
    }
    else if (canPlayerMove) {
      if (isHumanTurn()) {
        if (inputHandler.onKey(key)) {
          // Complete when four moves were made on a double, two on mixed dice, or the mover has
          // won; dice 4 and 2 need moveCount 2.
          if ((Backgammon.dice[0] == Backgammon.dice[1] && inputHandler.moveCount == 4) || (Backgammon.dice[0] != Backgammon.dice[1] && inputHandler.moveCount == 2) || Backgammon.isWin(Backgammon.getTurn()))
          {
            if (canvas.twoPlayers) {
              canPlayerMove = false;
            }
            // After player 2's turn play goes to player 1. After player 1's it goes to player 2,
            // unless this is a game against the computer and canDouble returns true, which enters
            // state 21.
            if (turnOwner == 2)
              playTurn(1, 0L);
            else if ((canvas.twoPlayers) || (!canDouble()))
              playTurn(2, 0L);
            else
            {
              state = 21;
              GameCanvas2.resetPending = true;
            }
          } else {
            // An unfinished turn hands control to the canvas through state 16 or 17 and
            // resetPending.
            if (turnOwner == 2)
              state = 17;
            else if (turnOwner == 1) {
              state = 16;
            }
            GameCanvas2.resetPending = true;
          }
        }
      }
      else if (key == 3) {
        if (state == 7) {
          state = 1;
          lastTick = (System.currentTimeMillis() - turnDelay);
        } else if (state == 8) {
          if (Backgammon.getTurn() == 1)
            state = 4;
          else {
            state = 5;
          }
          lastTick = System.currentTimeMillis();
        }
      }
    }
    else if ((state == 18) && (key == 3)) {
      playSound(3);
      canPlayerMove = false;
      state = 16;
      canvas.repaint();
      return;
    }
    else if ((state == 19) && (key == 3)) {
      playSound(3);
      canPlayerMove = false;
      state = 17;
      canvas.repaint();
      return;
    }

    // Input stays enabled only while a human side is to move.
    if (!isHumanTurn()) {
      canPlayerMove = false;
    }
    canvas.repaint();
  }

  /**
   * Allows a double only while cubeValue is below 64 and below the points aiScore still needs,
   * doubleState is -1 or 2, and pointsA is not zero. Two random draws must then both be zero: one
   * below pointsB divided by difficulty times 2 (times 3 when doubleState is 2), scaled up when
   * pointsB is under 10, and one below 4 - difficulty.
   */
  public final boolean canDouble() {
    boolean result = false;
    try {
      if ((cubeValue < 64) && (cubeValue < winTarget - aiScore) && ((doubleState == 2) || (doubleState == -1)) && (pointsA != 0)) {
        // Example: pointsB 120 at difficulty 2 with doubleState -1 gives 120 / 4 = 30; pointsB 8
        // at difficulty 1 gives 8 / 2 = 4, then 4 * 5 = 20.
        int value = pointsB / (canvas.difficulty * (doubleState == 2 ? 3 : 2));
        if (pointsB < 10) value *= (canvas.difficulty * 5);
        if ((0 == Backgammon.randomBelow(value)) && (0 == Backgammon.randomBelow(4 - canvas.difficulty)))
        {
          result = true;
        }
      }
    }
    catch (Exception e) {
      // Any exception is printed and the method answers false.
      System.out.println("err in checkForDouble>>" + e);
    }return result;
  }

  /**
   * Called on a roll press: it unblocks human input, which state 1 waits for in two-player mode,
   * and clears doubled.
   */
  public static void rollDice() {
    canPlayerMove = true;
    doubled = false;
  }

  /**
   * Draws in board coordinates after shifting by boardX and an offset of 1, 2; the paused path
   * undoes both shifts and returns before any overlay is drawn.
   */
  public final void paintGame(BoardCanvas boardCanvas, Graphics graphics) {
    showStatus = false;
    boardCanvas.drawBackground(graphics);
    boardCanvas.drawGameInfo(graphics);
    graphics.translate(boardCanvas.boardX, 0);
    graphics.translate(1, 2);

    boardCanvas.drawBoard(this.game, graphics, selectedTo);
    if (paused) {
      boardCanvas.drawMovingChecker(graphics, selectedTo, game);
      graphics.translate(-1, -2);
      graphics.translate(-boardCanvas.boardX, 0);
      return;
    }
    // Dice and selection frame are drawn while the computer moves or a human may move; the dice
    // stay hidden in states 15, 20, 21 and 22, and the frame in states 16 to 21.
    if (!isHumanTurn()) {
      if ((diceShown) && (state != 21) && (state != 20)&& (state != 15) && (state != 22)) {
        if ((state == 2) || (state == 1)) {
          highlightRows[0] = 0;
          highlightRows[1] = 1;
        }
        else {
          highlightRows[0] = (turnOwner == 1 ? 0 : 1);
          highlightRows[1] = (turnOwner == 1 ? 0 : 1);
        }

        boardCanvas.drawDice(game, highlightRows, graphics);
        boardCanvas.drawHighlights(highlightFlags, graphics);
      }

      if ((state != 17) && (state != 16) && (state != 19) && (state != 18) && (state != 20) && (state != 21))
      {
        boardCanvas.drawSelectionFrame(selectedFrom, graphics);
      }

      graphics.translate(-1, -2);
    }
    else if (canPlayerMove) {
      if ((diceShown) && (state != 21) && (state != 20)&& (state != 15) && (state != 22)) {
        if ((state == 2) || (state == 1)) {
          highlightRows[0] = 0;
          highlightRows[1] = 1;
        }
        else {
          highlightRows[0] = (turnOwner == 1 ? 0 : 1);
          highlightRows[1] = (turnOwner == 1 ? 0 : 1);
        }

        boardCanvas.drawDice(game, highlightRows, graphics);
        boardCanvas.drawHighlights(highlightFlags, graphics);
      }

      if ((state != 17) && (state != 16) && (state != 19) && (state != 18) && (state != 20) && (state != 21))
      {
        boardCanvas.drawSelectionFrame(selectedFrom, graphics);
      }

      // A human mover also sees the points that BoardController found reachable.
      boardCanvas.drawPossibleMoves(inputHandler.reachableCount, inputHandler.reachable, graphics);
    }

    // hasLastMove tells whether a destination is set, and it is only updated while the destination
    // differs from the source.
    if (selectedFrom != selectedTo)
    {
      boardCanvas.drawPointHighlight(selectedTo, graphics);
      if (selectedTo != -1)
        hasLastMove = true;
      else {
        hasLastMove = false;
      }
    }

    if (cubeValue > 1) {
      boardCanvas.drawDoubleCube(graphics);
    }
    // The command bar and buttons use the whole canvas, so the clip is widened beyond the board
    // area.
    graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    if ((canvas.twoPlayers) && (state == 1)) {
      boardCanvas.drawDiceButtons(graphics);
      menuShown = true;
    }
    else if (state == 7) {
      // The color label depends on humanColor and on whether the human is player 1; the texts only
      // go to the command bar.
      if (player1Type == 2) {
        if (GameCanvas2.humanColor == 1)
          boardCanvas.drawCommandBar("You're white", graphics);
        else {
          boardCanvas.drawCommandBar("You're black", graphics);
        }

        boardCanvas.drawDiceButtons(graphics);
        menuShown = true;
      } else {
        if (GameCanvas2.humanColor == 1)
          boardCanvas.drawCommandBar("You're black", graphics);
        else {
          boardCanvas.drawCommandBar("You're white", graphics);
        }

        boardCanvas.drawDiceButtons(graphics);
        menuShown = true;
      }
    } else if (state == 8) {
      if (Backgammon.getTurn() == 1) {
        if (GameCanvas2.humanColor == 1)
          boardCanvas.drawCommandBar("White begin", graphics);
        else {
          boardCanvas.drawCommandBar("Black begin", graphics);
        }
      }
      else if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandBar("Black begin", graphics);
      else
        boardCanvas.drawCommandBar("White begin", graphics);
    }
    else if (state == 9) {
      if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandBar("White can't move", graphics);
      else {
        boardCanvas.drawCommandBar("Black can't move", graphics);
      }
    }
    else if (state == 10) {
      if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandBar("Black can't move", graphics);
      else {
        boardCanvas.drawCommandBar("White can't move", graphics);
      }
    }
    else if (state == 11) {
      if (turnOwner == 1) {
        if (GameCanvas2.humanColor == 1)
          boardCanvas.drawCommandBar("White wins!", graphics);
        else {
          boardCanvas.drawCommandBar("Black wins!", graphics);
        }
      }
      else if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandBar("Black wins!", graphics);
      else
        boardCanvas.drawCommandBar("White wins!", graphics);
    }
    else if (state == 15) {
      // frameCounter counts painted frames, not time, and does not advance while paused.
      if (!paused) {
        frameCounter += 1;
      }
      if (!paused) {
        if ((playerScore < winTarget) && (aiScore < winTarget))
        {
          boardCanvas.drawWinnerMessage(graphics);

          // After more than 30 frames of a game that did not decide the match, statistics are
          // saved and resetGame starts the next game with the match scores kept.
          if (frameCounter > 30) {
            saveStatistics();
            resetGame(player1Type, player2Type, startOption);
            gameStarted = true;
            frameCounter = 0;
          }
        }
        else
        {
          // Once the match is decided, games against the computer update the counters for
          // canvas.difficulty 1 to 3. The percentage uses integer division and its divisor is at
          // least 1 because a win count was just raised; 2 player wins and 1 AI win give 200 / 3 =
          // 66.
          if (aiScore >= winTarget) {
            if (!canvas.twoPlayers)
              switch (canvas.difficulty) {
              case 1:
                level1AiRounds += 1;
                level1AiWins += 1;
                level1PlayerWinPct = 
                  (level1PlayerWins * 100 / (level1PlayerWins + level1AiWins));
                level1Rounds += 1;
                break;
              case 2:
                level2AiRounds += 1;
                level2AiWins += 1;
                level2PlayerWinPct = 
                  (level2PlayerWins * 100 / (level2PlayerWins + level2AiWins));
                level2Rounds += 1;
                break;
              case 3:
                level3AiRounds += 1;
                level3AiWins += 1;
                level3PlayerWinPct = 
                  (level3PlayerWins * 100 / (level3PlayerWins + level3AiWins));
                level3Rounds += 1;
              }
          }
          else if (!canvas.twoPlayers) {
            switch (canvas.difficulty) {
            case 1:
              level1PlayerWins += 1;
              level1PlayerRounds += 1;
              level1PlayerWinPct = 
                (level1PlayerWins * 100 / (level1PlayerWins + level1AiWins));
              level1Rounds += 1;
              break;
            case 2:
              level2PlayerWins += 1;
              level2PlayerRounds += 1;
              level2PlayerWinPct = 
                (level2PlayerWins * 100 / (level2PlayerWins + level2AiWins));
              level2Rounds += 1;
              break;
            case 3:
              level3PlayerWins += 1;
              level3PlayerRounds += 1;
              level3PlayerWinPct = 
                (level3PlayerWins * 100 / (level3PlayerWins + level3AiWins));
              level3Rounds += 1;
            }

          }

          // State 22 shows the match result from the next paint on, and the frame counter starts
          // again from zero.
          canvas.pendingTap = false;
          frameCounter = 0;
          state = 22;
        }
      } 
    } else if (state == 22) {
      boardCanvas.drawMatchResult(graphics);
    }
	else if (state == 5) {
      if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandButtons("Black moves", graphics);
      else {
        boardCanvas.drawCommandButtons("White moves", graphics);
      }
      // For a human mover, the dice buttons appear while input is blocked and the menu button
      // otherwise.
      if (isHumanTurn()) {
        if (!canPlayerMove) {
          boardCanvas.drawDiceButtons(graphics);
          menuShown = true;
        } else {
          boardCanvas.drawMenuButton(graphics);
        }
      }
    }
    else if (state == 4) {
      if (GameCanvas2.humanColor == 1)
        boardCanvas.drawCommandButtons("White moves", graphics);
	    else {
	      boardCanvas.drawCommandButtons("Black moves", graphics);
	    }
      if (isHumanTurn()) {
        if (!canPlayerMove) {
          boardCanvas.drawDiceButtons(graphics);
          menuShown = true;
        } else {
          boardCanvas.drawMenuButton(graphics);
        }
      }
    }
    else if (state == 19) {
      boardCanvas.drawDiceButtons(graphics);
    }
    else if (state == 18) {
      boardCanvas.drawDiceButtons(graphics);
    }
    graphics.translate(-boardCanvas.boardX, 0);
  }

  /**
   * True only in state 4 with a human player 1 or in state 5 with a human player 2; every other
   * state counts as not a human turn.
   */
  public final boolean isHumanTurn() {
    if (state == 4) {
      if (player1Type == 2)
        return true;
      return false;
    }if (state == 5) {
      if (player2Type == 2)
        return true;
      return false;
    }return false;
  }

  public static void setHighlightFrom(int from) {
    selectedFrom = from;
  }

  public static void setHighlightTo(int to) {
    selectedTo = to;
  }

  /**
   * row must be 0 or 1, matching the two rows of highlightFlags.
   */
  public final void setHighlight(int row, boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
    highlightFlags[row][0] = flag0;
    highlightFlags[row][1] = flag1;
    highlightFlags[row][2] = flag2;
    highlightFlags[row][3] = flag3;
  }

  /**
   * Clears the counters of the difficulty shown on BoardCanvas.statsPage: page 0 is level 1, page
   * 1 level 2, page 2 level 3, and any other page clears nothing. Nothing is written to the store
   * here.
   */
  public static void resetStatistics() {
    switch (BoardCanvas.statsPage) {
    case 0:
      level1PlayerRounds = 0;
      level1AiRounds = 0;
      level1Rounds = 0;
      level1PlayerWinPct = 0;
      level1AiWins = 0;
      level1PlayerWins = 0;
      break;
    case 1:
      level2PlayerRounds = 0;
      level2AiRounds = 0;
      level2Rounds = 0;
      level2PlayerWinPct = 0;
      level2AiWins = 0;
      level2PlayerWins = 0;
      break;
    case 2:
      level3PlayerRounds = 0;
      level3AiRounds = 0;
      level3Rounds = 0;
      level3PlayerWinPct = 0;
      level3AiWins = 0;
      level3PlayerWins = 0;
    }
  }

  /**
   * Takes a 1-based sound number. The previous player is stopped and closed first, so only one
   * sound plays at a time. Nothing plays while the Sound option is off; a hit (sound 1) vibrates
   * the phone while the Vibrate option is on.
   */
  public final void playSound(int sound)
  {
    try {
      if (sound == 1 && vibrateOn) {
        Display.getDisplay(Main.instance).vibrate(200);
      }
      if (!soundOn) {
        return;
      }
      // index must lie within soundPaths, so the valid sound numbers are 1 to 5.
      int index = sound - 1;
      // The previous player is stopped and closed, and its slot cleared, before a new one is made.
      if (currentSound != -1) {
        soundPlayers[currentSound].stop();
        soundPlayers[currentSound].close();
        soundPlayers[currentSound] = null;
        currentSound = -1;
      }
      // A new Player is built from the resource on every call instead of reusing the old one.
      soundPlayers[index] = createPlayer(soundPaths[index], soundMimeTypes[index]);
      // Failures to rewind or prefetch are ignored, and start() is tried anyway.
      try {
        soundPlayers[index].setMediaTime(0L);
      }
      catch (Exception ignored) {
      } try {
        soundPlayers[index].prefetch();
      }
      catch (Exception ignored) {
      }
      soundPlayers[index].start();
      currentSound = index;
    }
    catch (Exception e) {
      System.out.println("err in playSound>>" + e);
    }
  }

  /**
   * The player is realized before its volume is set because MMAPI controls are only available from
   * the realized state. The level is volume times 10, so the default 5 gives 50 on VolumeControl's
   * 0 to 100 scale.
   */
  private Player createPlayer(String path, String mimeType) throws Exception
  {
    InputStream in = getClass().getResourceAsStream(path);
    Player player = Manager.createPlayer(in, mimeType);
    player.setLoopCount(1);
    player.realize();
    setVolume(player, volume * 10);
    return player;
  }

  /**
   * A player without a volume control keeps its default level, and any exception is swallowed.
   */
  private static void setVolume(Player player, int level) {
    try {
      Controllable controllable = (Controllable)player;
      VolumeControl control = (VolumeControl)controllable.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(level);
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Overwrites record 9, which openRecordStore creates on first use, and closes the store
   * afterwards.
   */
  public final void saveNumber(String number)
  {
    try {
      openRecordStore();
      recordStore.setRecord(9, number.getBytes(), 0, number.getBytes().length);
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("err in savePhoeneNumber>>" + e);
    }
  }

  /**
   * The seeded record holds "P", which is turned into an empty string. It starts as "P" so that a
   * failed read also yields "". The store is opened first, as the other loads do.
   */
  public static String loadNumber() {
    String number = "P";
    try {
      canvas.match.openRecordStore();
      number = readRecord(9);
      recordStore.closeRecordStore();
      if (number.compareTo("P") == 0) number = "";
    } catch (Exception e) {
      System.out.println("err in loadPhoeneNumber>>" + e);
    }
    return number;
  }

  /**
   * Opens the store named Backgammon, creating it when missing, and leaves it open for the caller
   * to close. A new, empty store is seeded with nine records in an order that yields the IDs the
   * other methods use: 1 game header, 2 board, 3 dice, 4 to 6 statistics per difficulty, 7 menu
   * settings, 8 option indices, 9 the number string.
   */
  public final void openRecordStore() {
    ByteArrayOutputStream outStream = null;
    DataOutputStream outputStream = null;
    String header = null; String statsA = null; String statsB = null; String statsC = null; String saveObj = null; String phoneNumber = null;
    try {
      recordStore = RecordStore.openRecordStore("Backgammon", true);
      if (recordStore.getNumRecords() == 0) {
        // The seeds follow the marker layouts that the load methods parse, and the header starts
        // with '0' so that hasSavedGame reports no saved game.
        header = "0*0:0#0!0$0%0&0a0b0c0x0y0z0^0)0A-1B1C0";
        statsA = "0f0g0h0i0j0";
        statsB = "0k0l0m0n0o0";
        statsC = "0p0q0r0s0t0";
        saveObj = "3u5vw";
        phoneNumber = "P";

        recordStore.addRecord(header.getBytes(), 0, header.length());
        recordStore.addRecord(Backgammon.savedBoard, 0, Backgammon.savedBoard.length);
        recordStore.addRecord(Backgammon.dice, 0, Backgammon.dice.length);

        recordStore.addRecord(statsA.getBytes(), 0, statsA.length());
        recordStore.addRecord(statsB.getBytes(), 0, statsB.length());
        recordStore.addRecord(statsC.getBytes(), 0, statsC.length());

        outStream = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(outStream);
        // Record 7 is written with writeUTF because loadMenu reads it with readUTF; the other text
        // records are plain bytes.
        outputStream.writeUTF(saveObj);
        recordStore.addRecord(outStream.toByteArray(), 0, outStream.toByteArray().length);

        recordStore.addRecord(GameCanvas2.optionIndices, 0, GameCanvas2.optionIndices.length);
        recordStore.addRecord(phoneNumber.getBytes(), 0, phoneNumber.length());
      }
    } catch (Exception e) {
      System.out.println("Exception in openRS" + e.toString());
    }

  }

  /**
   * Opens the store first. A record 1 starting with '0' means no resumable game. Menu and
   * statistics are loaded as a side effect.
   */
  public final boolean hasSavedGame()
  {
    boolean hasGame = false;
    try {
      openRecordStore();
      byte[] col = recordStore.getRecord(1);
      // The store is closed before loadMenu and loadStatistics run, since each of them opens and
      // closes it again.
      recordStore.closeRecordStore();
      String gameState = new String(col);
      loadMenu();
      loadStatistics();
      if (gameState.charAt(0) == '0')
        hasGame = false;
      else
        hasGame = true;
    } catch (Exception e) {
      System.out.println("err in checkForResume>>" + e);
    }
    return hasGame;
  }

  /**
   * The record bytes become a string in the default encoding; if getRecord fails, a 20-byte
   * zero-filled buffer is turned into the string instead.
   */
  private static String readRecord(int recno) {
    byte[] recData = new byte[20];
    try {
      recData = recordStore.getRecord(recno);
    } catch (Exception e) {
      System.out.println("Err in getHSRecord : " + e.toString());
    }
    return new String(recData);
  }

  /**
   * Writes the header into record 1 as values separated by one-character markers, in the order
   * loadGame looks them up, and the savedBoard and dice arrays into records 2 and 3. Every value
   * is a number or a 0/1 flag, so none contains a marker character; the board written is the
   * turn-start snapshot taken by playTurn.
   */
  public final void saveGame(boolean started, int turnOwner, int player1, int player2, int turn, long timeA, long timeB, int gameState) {
    try {
      openRecordStore();
      String saveObj = new StringBuffer().append(started ? "1" : "0").append("*").append(turnOwner).append(":").append(player1).append("#").append(player2).append("!").append(turn).append("$").append(selectedFrom).append("%").append(selectedTo).append("&").append(diceShown ? "1" : "0").append("a").append(timeA).append("b").append(timeB).append("c").append(gameState).append("x").append(savedPointsA).append("y").append(savedPointsB).append("z").append(playerScore).append("^").append(aiScore).append(")").append(showStatus ? "1" : "0").append("A").append(doubleState).append("B").append(cubeValue).append("C").append(doubled ? "1" : "0").toString();
      byte[] d = saveObj.getBytes();
      try {
        recordStore.setRecord(1, d, 0, d.length);
        recordStore.setRecord(2, Backgammon.savedBoard, 0, Backgammon.savedBoard.length);
        recordStore.setRecord(3, Backgammon.dice, 0, Backgammon.dice.length);
        recordStore.closeRecordStore();
      }
      catch (Exception e) {
        System.out.println(new StringBuffer().append("Error in Save Game1111 ").append(e.toString()).toString());
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Error in Save Game ").append(e.toString()).toString());
    }
  }

  /**
   * Restores a saved game from records 1 to 3 and puts the loop back into the saved state.
   */
  public final void loadGame()
  {
    try
    {
      openRecordStore();
      String recordData;
      recordData = readRecord(1);

      String strStarted_;
      String strTurnOwner;
      String strPlayer1Type;
      String strPlayer2Type;
      String strTurn_;
      String strSelectedFrom;
      String strSelectedTo;
      String strDiceShown;
      String strMtimeA;
      String strMtimeB;
      String strState_;
      String strSavedPointsA;
      String strSavedPointsB;
      String strPlayerScore;
      String strAiScore;
      String strShowStatus_;
      String strDoubleState_;
      String strCubeValue_;
      String strDoubled_;

      // Each code is one marker that saveGame writes: 42 is '*', 58 ':', 35 '#', 33 '!', 36 '$',
      // 37 '%', 38 '&', 97 to 99 are 'a' to 'c', 120 to 122 'x' to 'z', 94 '^', 41 ')', and 65 to
      // 67 'A' to 'C'.
      int i01 = recordData.indexOf(42);
      int i02 = recordData.indexOf(58);
      int i03 = recordData.indexOf(35);
      int i04 = recordData.indexOf(33);
      int i05 = recordData.indexOf(36);
      int i06 = recordData.indexOf(37);
      int i07 = recordData.indexOf(38);
      int i08 = recordData.indexOf(97);
      int i09 = recordData.indexOf(98);
      int i10 = recordData.indexOf(99);
      int i11 = recordData.indexOf(120);
      int i12 = recordData.indexOf(121);
      int i13 = recordData.indexOf(122);
      int i14 = recordData.indexOf(94);
      int i15 = recordData.indexOf(41);
      int i16 = recordData.indexOf(65);
      int i17 = recordData.indexOf(66);
      int i18 = recordData.indexOf(67);

      // Each value is the text between one marker and the next, and the last value runs to the end
      // of the record.
      strStarted_ = recordData.substring(0, i01);
      strTurnOwner = recordData.substring(i01 + 1, i02);
      strPlayer1Type = recordData.substring(i02 + 1, i03);
      strPlayer2Type = recordData.substring(i03 + 1, i04);
      strTurn_ = recordData.substring(i04 + 1, i05);
      strSelectedFrom = recordData.substring(i05 + 1, i06);
      strSelectedTo = recordData.substring(i06 + 1, i07);
      strDiceShown = recordData.substring(i07 + 1, i08);
      strMtimeA = recordData.substring(i08 + 1, i09);
      strMtimeB = recordData.substring(i09 + 1, i10);
      strState_ = recordData.substring(i10 + 1, i11);
      strSavedPointsA = recordData.substring(i11 + 1, i12);
      strSavedPointsB = recordData.substring(i12 + 1, i13);
      strPlayerScore = recordData.substring(i13 + 1, i14);
      strAiScore = recordData.substring(i14 + 1, i15);
      strShowStatus_ = recordData.substring(i15 + 1, i16);
      strDoubleState_ = recordData.substring(i16 + 1, i17);
      strCubeValue_ = recordData.substring(i17 + 1, i18);
      strDoubled_ = recordData.substring(i18 + 1);

      // Every header field is parsed before any is applied, so a malformed header throws into the
      // outer catch before any field changes.
      int started = Integer.parseInt(strStarted_);
      int turnOwner = Integer.parseInt(strTurnOwner);
      int player1Type = Integer.parseInt(strPlayer1Type);
      int player2Type = Integer.parseInt(strPlayer2Type);
      int turn = Integer.parseInt(strTurn_);
      int selectedFrom = Integer.parseInt(strSelectedFrom);
      int selectedTo = Integer.parseInt(strSelectedTo);
      int diceShown = Integer.parseInt(strDiceShown);
      // The two times are parsed only so that a bad value aborts the load; they are not kept.
      Long.parseLong(strMtimeA);
      Long.parseLong(strMtimeB);
      int state = Integer.parseInt(strState_);
      int savedPointsA = Integer.parseInt(strSavedPointsA);
      int savedPointsB = Integer.parseInt(strSavedPointsB);
      int playerScore = Integer.parseInt(strPlayerScore);
      int aiScore = Integer.parseInt(strAiScore);
      int showStatus = Integer.parseInt(strShowStatus_);
      int doubleState = Integer.parseInt(strDoubleState_);
      int cubeValue = Integer.parseInt(strCubeValue_);
      int doubled = Integer.parseInt(strDoubled_);

      this.gameStarted = (started == 1);
      this.turnOwner = turnOwner;
      this.player1Type = player1Type;
      this.player2Type = player2Type;
      Backgammon.turn = turn;
      this.selectedFrom = selectedFrom;
      this.selectedTo = selectedTo;
      this.diceShown = (diceShown == 1);
      // With lastTick at zero, the delays of the restored state count as already over.
      startTime = 0L;
      lastTick = 0L;
      this.savedPointsA2 = savedPointsA;
      this.savedPointsA = savedPointsA;
      this.pointsA = savedPointsA;
      this.savedPointsB2 = savedPointsB;
      this.savedPointsB = savedPointsB;
      this.pointsB = savedPointsB;
      this.playerScore = playerScore;
      this.aiScore = aiScore;
      // A set status flag marks the game as resumed and keeps human input blocked.
      resumedGame = this.showStatus = (showStatus == 1);
      canPlayerMove = (showStatus == 0);
      paused = false;
      Backgammon.canHit = false;
      inputHandler = new BoardController(this);

      // The stored board replaces savedBoard itself. liveBoard and startBoard are then filled from it
      // by index, so the stored record must be at least as long as liveBoard.
      Backgammon.savedBoard = recordStore.getRecord(2);
      for (int i = 0; i < Backgammon.liveBoard.length; i++) {
        Backgammon.liveBoard[i] = Backgammon.savedBoard[i];
        Backgammon.startBoard[i] = Backgammon.liveBoard[i];
      }
      // The dice array is replaced by the stored one rather than copied into.
      Backgammon.dice = recordStore.getRecord(3);
      this.state = state;
      this.savedState = state;
      this.doubleState = doubleState;
      this.cubeValue = cubeValue;
      this.doubled = (doubled == 1);

      // resumeGame puts savedState back into state and shifts lastTick by the time since
      // pauseTime.
      resumeGame();
      this.gameLoaded = true;

      try {
        recordStore.closeRecordStore();
      }
      catch (Exception e3) {
        System.out.println(new StringBuffer().append("Err 195").append(e3.toString()).toString());
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Eror in LOAD GAME+++ ").append(e.toString()).toString());
    }
  }

  /**
   * Writes one record per difficulty, 4 to 6, each holding six counters split by its own five
   * letters: f to j, k to o and p to t. The order is player wins, AI wins, percentage, AI rounds,
   * player rounds and rounds, as loadStatistics expects.
   */
  public final void saveStatistics()
  {
    try {
      openRecordStore();
      String saveObjBlue = new StringBuffer().append(level1PlayerWins).append("f").append(level1AiWins).append("g").append(level1PlayerWinPct).append("h").append(level1AiRounds).append("i").append(level1PlayerRounds).append("j").append(level1Rounds).toString();

      String saveObjRed = new StringBuffer().append(level2PlayerWins).append("k").append(level2AiWins).append("l").append(level2PlayerWinPct).append("m").append(level2AiRounds).append("n").append(level2PlayerRounds).append("o").append(level2Rounds).toString();

      String saveObjGreen = new StringBuffer().append(level3PlayerWins).append("p").append(level3AiWins).append("q").append(level3PlayerWinPct).append("r").append(level3AiRounds).append("s").append(level3PlayerRounds).append("t").append(level3Rounds).toString();
      byte[] dBlue = saveObjBlue.getBytes();
      byte[] dRed = saveObjRed.getBytes();
      byte[] dGreen = saveObjGreen.getBytes();
      try {
        recordStore.setRecord(4, dBlue, 0, dBlue.length);
        recordStore.setRecord(5, dRed, 0, dRed.length);
        recordStore.setRecord(6, dGreen, 0, dGreen.length);
        recordStore.closeRecordStore();
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("Error in Save Stat1111 ").append(e.toString()).toString());
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("err in saveStatistic>>").append(e).toString());
    }
  }

  /**
   * Reads records 4 to 6 back into the level 1 to 3 counters; the codes 102 to 106 are 'f' to 'j',
   * 107 to 111 'k' to 'o', and 112 to 116 'p' to 't'.
   */
  public final void loadStatistics() {
    try {
      openRecordStore();
      String recordDataBlue = readRecord(4);
      String recordDataRed = readRecord(5);
      String recordDataGreen = readRecord(6);

      String strLevel1PlayerWins;
      String strLevel1AiWins;
      String strLevel1PlayerWinPct;
      String strLevel1AiRounds;
      String strLevel1PlayerRounds;
      String strLevel1Rounds;
      String strLevel2PlayerWins;
      String strLevel2AiWins;
      String strLevel2PlayerWinPct;
      String strLevel2AiRounds;
      String strLevel2PlayerRounds;
      String strLevel2Rounds;
      String strLevel3PlayerWins;
      String strLevel3AiWins;
      String strLevel3PlayerWinPct;
      String strLevel3AiRounds;
      String strLevel3PlayerRounds;
      String strLevel3Rounds;

      int i01 = recordDataBlue.indexOf(102); 
      int i02 = recordDataBlue.indexOf(103); 
      int i03 = recordDataBlue.indexOf(104); 
      int i04 = recordDataBlue.indexOf(105); 
      int i05 = recordDataBlue.indexOf(106);

      strLevel1PlayerWins = recordDataBlue.substring(0, i01);
      strLevel1AiWins = recordDataBlue.substring(i01 + 1, i02);
      strLevel1PlayerWinPct = recordDataBlue.substring(i02 + 1, i03);
      strLevel1AiRounds = recordDataBlue.substring(i03 + 1, i04);
      strLevel1PlayerRounds = recordDataBlue.substring(i04 + 1, i05);
      strLevel1Rounds = recordDataBlue.substring(i05 + 1);
      
      // A level's counters are assigned only after all six of them parse, but a failure in a later
      // record leaves the earlier levels already loaded.
      int _strLevel1PlayerWins = Integer.parseInt(strLevel1PlayerWins);
      int _strLevel1AiWins = Integer.parseInt(strLevel1AiWins);
      int _strLevel1PlayerWinPct = Integer.parseInt(strLevel1PlayerWinPct);
      int _strLevel1AiRounds = Integer.parseInt(strLevel1AiRounds);
      int _strLevel1PlayerRounds = Integer.parseInt(strLevel1PlayerRounds);
      int _strLevel1Rounds = Integer.parseInt(strLevel1Rounds);
      level1PlayerWins = _strLevel1PlayerWins;
      level1AiWins = _strLevel1AiWins;
      level1PlayerWinPct = _strLevel1PlayerWinPct;
      level1AiRounds = _strLevel1AiRounds;
      level1PlayerRounds = _strLevel1PlayerRounds;
      level1Rounds = _strLevel1Rounds;

      i01 = recordDataRed.indexOf(107); 
      i02 = recordDataRed.indexOf(108); 
      i03 = recordDataRed.indexOf(109);
      i04 = recordDataRed.indexOf(110); 
      i05 = recordDataRed.indexOf(111);

      strLevel2PlayerWins = recordDataRed.substring(0, i01);
      strLevel2AiWins = recordDataRed.substring(i01 + 1, i02);
      strLevel2PlayerWinPct = recordDataRed.substring(i02 + 1, i03);
      strLevel2AiRounds = recordDataRed.substring(i03 + 1, i04);
      strLevel2PlayerRounds = recordDataRed.substring(i04 + 1, i05);
      strLevel2Rounds = recordDataRed.substring(i05 + 1);
      
      int _strLevel2PlayerWins = Integer.parseInt(strLevel2PlayerWins);
      int _strLevel2AiWins = Integer.parseInt(strLevel2AiWins);
      int _strLevel2PlayerWinPct = Integer.parseInt(strLevel2PlayerWinPct);
      int _strLevel2AiRounds = Integer.parseInt(strLevel2AiRounds);
      int _strLevel2PlayerRounds = Integer.parseInt(strLevel2PlayerRounds);
      int _strLevel2Rounds = Integer.parseInt(strLevel2Rounds);
      level2PlayerWins = _strLevel2PlayerWins;
      level2AiWins = _strLevel2AiWins;
      level2PlayerWinPct = _strLevel2PlayerWinPct;
      level2AiRounds = _strLevel2AiRounds;
      level2PlayerRounds = _strLevel2PlayerRounds;
      level2Rounds = _strLevel2Rounds;

      i01 = recordDataGreen.indexOf(112); 
      i02 = recordDataGreen.indexOf(113); 
      i03 = recordDataGreen.indexOf(114);
      i04 = recordDataGreen.indexOf(115); 
      i05 = recordDataGreen.indexOf(116);

      strLevel3PlayerWins = recordDataGreen.substring(0, i01);
      strLevel3AiWins = recordDataGreen.substring(i01 + 1, i02);
      strLevel3PlayerWinPct = recordDataGreen.substring(i02 + 1, i03);
      strLevel3AiRounds = recordDataGreen.substring(i03 + 1, i04);
      strLevel3PlayerRounds = recordDataGreen.substring(i04 + 1, i05);
      strLevel3Rounds = recordDataGreen.substring(i05 + 1);
      
      int _strLevel3PlayerWins = Integer.parseInt(strLevel3PlayerWins);
      int _strLevel3AiWins = Integer.parseInt(strLevel3AiWins);
      int _strLevel3PlayerWinPct = Integer.parseInt(strLevel3PlayerWinPct);
      int _strLevel3AiRounds = Integer.parseInt(strLevel3AiRounds);
      int _strLevel3PlayerRounds = Integer.parseInt(strLevel3PlayerRounds);
      int _strLevel3Rounds = Integer.parseInt(strLevel3Rounds);
      level3PlayerWins = _strLevel3PlayerWins;
      level3AiWins = _strLevel3AiWins;
      level3PlayerWinPct = _strLevel3PlayerWinPct;
      level3AiRounds = _strLevel3AiRounds;
      level3PlayerRounds = _strLevel3PlayerRounds;
      level3Rounds = _strLevel3Rounds;
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append("err in loadStatistic>>").append(e).toString());
    }
  }

  /**
   * Stores winTarget, volume and the two canvas names, separated by u, v and w, with writeUTF as
   * record 7, and the option indices as record 8. The parameters hide the static fields of the
   * same names, so the caller's values are what gets saved.
   */
  public final void saveMenu(int winTarget, int volume) {
    try {
      openRecordStore();
      String saveObj = new StringBuffer().append(winTarget).append("u").append(volume).append("v").append(canvas.lastName).append("w").append(canvas.userName).toString();
      ByteArrayOutputStream outStream = null; DataOutputStream outStream1 = null;
      outStream = new ByteArrayOutputStream();
      outStream1 = new DataOutputStream(outStream);
      outStream1.writeUTF(saveObj);
      byte[] d = outStream.toByteArray();
      try {
        recordStore.setRecord(7, d, 0, d.length);
        recordStore.setRecord(8, GameCanvas2.optionIndices, 0, GameCanvas2.optionIndices.length);
        recordStore.closeRecordStore();
      }
      catch (Exception e) {
        System.out.println(new StringBuffer().append("Error in saveMenu1111 ").append(e.toString()).toString());
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Error in saveMenu ").append(e.toString()).toString());
    }
  }

  /**
   * Reads record 7 with readUTF and splits it at the first 'u' (117), 'v' (118) and 'w' (119).
   */
  public final void loadMenu() {
    try {
      openRecordStore();
      ByteArrayInputStream inputStream = new ByteArrayInputStream(recordStore.getRecord(7));
      DataInputStream in = new DataInputStream(inputStream);
      String recordData = in.readUTF();

      int i1 = recordData.indexOf(117);
      int i2 = recordData.indexOf(118);
      int i3 = recordData.indexOf(119);

      String strWinTarget_ = recordData.substring(0, i1);
      String strVolume_ = recordData.substring(i1 + 1, i2);
      String strLastName_ = recordData.substring(i2 + 1, i3);
      String strUserName_ = recordData.substring(i3 + 1);
      
      int _winTarget = Integer.parseInt(strWinTarget_);
      int _volume = Integer.parseInt(strVolume_);

      GameLoop.winTarget = _winTarget;
      volume = _volume;
      // The names go into slot 0 of option rows 8 and 7 in both choice tables and into the canvas
      // name fields.
      canvas.activeChoices[8][0] = (canvas.optionChoices[8][0] = canvas.lastName = strLastName_);
      canvas.activeChoices[7][0] = (canvas.optionChoices[7][0] = canvas.userName = strUserName_);

      // The stored index array replaces optionIndices and needs an entry for every option row,
      // since each row's choice is reselected from it below.
      GameCanvas2.optionIndices = recordStore.getRecord(8);

      for (int i = 0; i < canvas.activeChoices.length; i++) {
        byte byteIndex = GameCanvas2.optionIndices[i];
        canvas.selectItem(canvas.activeChoices[i][byteIndex], i);
      }
      
      try {
        recordStore.closeRecordStore();
      }
      catch (Exception e3) {
        System.out.println(new StringBuffer().append("Err 195").append(e3.toString()).toString());
      }
    } catch (Exception e21) {
      System.out.println(new StringBuffer().append("Eror in LOAD MENU ").append(e21.toString()).toString());
    }
  }
}
