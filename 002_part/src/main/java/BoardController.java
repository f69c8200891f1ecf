/**
 * Runs the human side of one backgammon turn through three keys, moving a cursor over legal source
 * cells and then over the chosen checker's destinations. start fills diceLeft from Backgammon.dice
 * and the local board from the game; then computeCandidates lists sources, computePaths lists
 * destinations of the selected source, and computeReachable previews the destinations of the
 * hovered candidate. onKey commits a move by spending a die, copying liveBoard into startBoard for
 * restart, and applying the move to both the game and board. After each commit the candidates are
 * recomputed until the dice are spent, the mover wins or no source remains.
 */
public final class BoardController {

  private Backgammon game;
  private GameLoop view;

  /**
   * Indexes 0-23 are points, 24 and 25 hold the bar checkers of the two sides (turn 1 and the
   * other), and 26/27 are their borne-off targets. On the points positive counts belong to turn 1
   * and negative counts to the other side; both bars hold positive counts.
   */
  public byte[] board = new byte[28];

  /**
   * Source cell picked with fire, or -1 while the cursor is still browsing candidates.
   */
  public int selected;
  /**
   * Cell under the cursor: a candidate while nothing is selected, otherwise an entry of pathCells.
   */
  public int target;
  /**
   * Destination of the move being committed; reset to -1 at turn start, on cancel and after a
   * commit.
   */
  public int destination;

  /**
   * Distinct source cells that have a legal move for some remaining die; 25 slots fit 24 points
   * plus one bar.
   */
  private byte[] candidates = new byte[25];
  public int candidateCount;
  private int candidateIndex;

  /**
   * Destinations of the selected checker. Slot 0 always holds selected itself, so cycling reaches
   * a cancel position; 26 or 27 mean bearing off.
   */
  private byte[] pathCells = new byte[25];
  private int pathCount;
  private int pathIndex;

  /**
   * Same kind of list as pathCells but for the hovered candidate before it is selected, exposed so
   * the view can preview it.
   */
  public byte[] reachable = new byte[25];
  public int reachableCount;
  public int reachableIndex;

  // number of moves granted by the dice roll (4 on doubles)
  public int diceCount;
  // die values still to be played, -1 once used
  private byte[] diceLeft = new byte[4];

  /**
   * Moves committed this turn; the turn ends when it reaches diceCount.
   */
  public int moveCount;

  public BoardController(GameLoop view) {
    this.view = view;
  }

  /**
   * Returns false when the roll leaves no legal move, before highlights are touched. A roll of 3-3
   * yields diceLeft = {3,3,3,3}, and 2-5 yields {2,5,-1,-1}.
   */
  public final boolean start(Backgammon game) {
    this.game = game;

    diceCount = Backgammon.dice[0] == Backgammon.dice[1] ? 4 : 2;

    int i;
    if (diceCount == 4) {
      for (i = 0; i < 4; i++) {
        diceLeft[i] = Backgammon.dice[0];
      }
    } else {
      diceLeft[0] = Backgammon.dice[0];
      diceLeft[1] = Backgammon.dice[1];
      diceLeft[2] = -1;
      diceLeft[3] = -1;
    }

    moveCount = 0;

    // Every candidate and path scan reads this local board, so it must be filled before
    // computeCandidates.
    game.snapshot(board);
    computeCandidates();

    selected = -1;
    candidateIndex = 0;
    target = candidates[candidateIndex];
    destination = -1;

    pathIndex = 0;
    if(candidateCount == 0)
      return false;
    Backgammon.canHit = false;

    view.setHighlightTo(selected);
    view.setHighlightFrom(target);
    computeReachable();

    return true;
  }

  /**
   * Undoes the current move: restores scores and liveBoard from the copies taken just before the last
   * commit, then recomputes candidates. Only moveCount is decremented, so diceLeft is rebuilt from
   * the full roll.
   */
  public final boolean restart() {
    int i;
    view.pointsA = view.savedPointsA2;
    view.pointsB = view.savedPointsB2;
    if (diceCount == 4) {
      for (i = 0; i < 4; i++) {
        diceLeft[i] = Backgammon.dice[0];
      }
    } else {
      diceLeft[0] = Backgammon.dice[0];
      diceLeft[1] = Backgammon.dice[1];
      diceLeft[2] = -1;
      diceLeft[3] = -1;
    }

    moveCount--;

    // startBoard was copied from liveBoard just before the last commit, so this rolls the game
    // back one move before board is refilled.
    for (i = 0; i < Backgammon.savedBoard.length; i++) {
      Backgammon.liveBoard[i] = Backgammon.startBoard[i];
    }
    game.snapshot(board);
    computeCandidates();

    selected = -1;
    candidateIndex = 0;
    target = candidates[candidateIndex];
    destination = -1;
    pathIndex = 0;
    if(candidateCount == 0)
      return false;

    view.setHighlightTo(selected);
    view.setHighlightFrom(target);
    computeReachable();
    return true;
  }

  // key: 1 = previous, 2 = next, 3 = fire; returns true when the turn is over
  public final boolean onKey(int key) {
    boolean checkerBehind = false;

    // With nothing selected, step back through the candidates and refresh the preview; otherwise
    // step back through pathCells. Both wrap, e.g. candidateIndex 0 with 3 candidates becomes 2.
    if (key == 1) {
      if (selected == -1) {
        candidateIndex--;
        if (candidateIndex < 0) {
          int last = candidateCount - 1;
          candidateIndex = (last < 0) ? 0 : last;
        }
        target = candidates[candidateIndex];
        computeReachable();
      } else {
        pathIndex--;
        if (pathIndex < 0) {
          pathIndex = (pathCount > 0) ? pathCount - 1 : 0;
        }
        target = pathCells[pathIndex];
      }

      // Hovering pathCells[0], the source itself, shows only the source highlight to mark the
      // cancel position.
      if (selected != -1 && selected == target) {
        view.setHighlightTo(selected);
        view.setHighlightFrom(-1);
      } else {
        view.setHighlightTo(selected);
        view.setHighlightFrom(target);
      }

    } else if (key == 2) {
      // Next mirrors key 1, wrapping from the last entry back to 0.
      if (selected == -1) {
        candidateIndex++;
        if (candidateIndex >= candidateCount) {
          candidateIndex = 0;
        }
        target = candidates[candidateIndex];
        computeReachable();
      } else {
        pathIndex++;
        if (pathIndex >= pathCount) {
          pathIndex = 0;
        }
        target = pathCells[pathIndex];
      }
      if (selected != -1 && selected == target) {
        view.setHighlightTo(selected);
        view.setHighlightFrom(-1);
      } else {
        view.setHighlightTo(selected);
        view.setHighlightFrom(target);
      }

    } else if (key == 3) {
      // Fire with nothing selected picks the hovered candidate and builds its destinations.
      if (selected == -1) {
        selected = candidates[candidateIndex];
        computePaths();
        pathIndex = 0;
        view.setHighlightTo(selected);
        view.setHighlightFrom(-1);
      } else if (selected == pathCells[pathIndex]) {
        selected = -1;
        destination = -1;
        view.setHighlightTo(selected);
        view.setHighlightFrom(candidates[candidateIndex]);
      } else {
        // Any other path cell commits the move.
        destination = pathCells[pathIndex];
        view.lastMove = destination;

        boolean hit = false;
        if (destination >= 0 && destination < 24) {
          int pipsUsed;
          // Distance moved. Turn 1 enters from the bar at die - 1, so a 3 lands on point 2 and
          // uses 2 + 1 = 3 pips. The other side enters at 24 - die, so a 3 lands on 21 and uses 24
          // - 21 = 3.
          if (Backgammon.getTurn() == 1) {
            pipsUsed = (selected == 24) ? (destination + 1) : (destination - selected);
          } else {
            pipsUsed = (selected == 25) ? (24 - destination) : (selected - destination);
          }
          int i;
          // Spends the first remaining die equal to the distance; on 3-3, {3,3,3,3} becomes
          // {-1,3,3,3}.
          for (i = 0; i < diceCount; i++) {
            if (diceLeft[i] == pipsUsed) {
              diceLeft[i] = -1;
              break;
            }
          }
          view.setHighlightTo(selected);
        } else {
          // bearing off: an exact die is needed while checkers remain further back
          int pipsUsed;
          if (Backgammon.getTurn() == 1) {
            // Turn 1 bears off past 23, so from 21 the distance is 3. The scan looks for own
            // checkers on 18 up to selected - 1, i.e. farther from the edge.
            pipsUsed = 24 - selected;
            for (int i = 18; i < selected; i++) {
              if (board[i] > 0) {
                checkerBehind = true;
                break;
              }
            }
          } else {

            // The other side bears off below 0, so from point 2 the distance is 3. The scan looks
            // for its negative counts on 5 down to selected + 1.
            pipsUsed = selected + 1;
            for (int i = 5; i > selected; i--) {
              if (board[i] < 0) {
                checkerBehind = true;
                break;
              }
            }
          }
          // With a checker further back only an exact die may be spent. Otherwise the first die at
          // least as large is spent: dice {5,2}, bearing off from 21 with 18-20 empty, clears the
          // 5.
          if (checkerBehind) {
            for (int i = 0; i < diceCount; i++) {
              if (diceLeft[i] == pipsUsed) {
                diceLeft[i] = -1;
                break;
              }
            }
          } else {
            for (int i = 0; i < diceCount; i++) {
              if (diceLeft[i] >= pipsUsed) {
                diceLeft[i] = -1;
                break;
              }
            }
          }
        }

        // The blot is checked on board before either move call changes that cell.
        if (destination < 24 && destination >= 0) {
          hit = Backgammon.hasOpponentBlot(destination, board, Backgammon.getTurn());
        }

        // Saves the board and scores as they stand before this move; restart copies them back, so
        // only the latest move can be undone.
        for (int i = 0; i < Backgammon.savedBoard.length; i++) {
          Backgammon.startBoard[i] = Backgammon.liveBoard[i];
        }

        view.savedPointsA2 = view.pointsA;
        view.savedPointsB2 = view.pointsB;
        // The game applies the move to its own state; applyMoveAt is handed this controller's
        // board, which the computeCandidates below reads.
        game.makeMove((byte)selected, (byte) destination, (byte)((hit) ? 1 : 0));
        game.applyMoveAt((byte)selected, (byte) destination, (byte)((hit) ? 1 : 0), board);
        view.setHighlightTo(-1);
        moveCount += 1;
        view.aiThinking = true;
        // The turn ends once every granted move is made or the mover has won.
        if (moveCount == diceCount || Backgammon.isWin(Backgammon.getTurn()) ) {
          view.aiThinking = false;
          return true;
        }

        // If no legal move remains for the leftover dice, the turn ends early.
        computeCandidates();
        if (candidateCount == 0) {
          view.aiThinking = false;
          return true;
        }

        selected = -1;
        candidateIndex = 0;
        destination = -1;
        pathIndex = 0;
        target = -1;

        view.setHighlightTo(-1);
        view.setHighlightFrom(candidates[candidateIndex]);
      }

      // Every fire press ends by stepping the cursor back one entry with wraparound. After a
      // selection the hover lands on the last entry of pathCells; after a commit, candidateIndex 0
      // wraps to the last candidate.
      if (selected == -1) {
        candidateIndex--;
        if (candidateIndex < 0) {
          int last = candidateCount - 1;
          candidateIndex = (last < 0) ? 0 : last;
        }
        target = candidates[candidateIndex];
      } else {
        pathIndex--;
        if (pathIndex < 0) {
          pathIndex = (pathCount > 0) ? pathCount - 1 : 0;
        }
        target = pathCells[pathIndex];
      }
      if (selected != -1 && selected == target) {
        view.setHighlightTo(selected);
        view.setHighlightFrom(-1);
      } else {
        view.setHighlightTo(selected);
        view.setHighlightFrom(target);
      }
      computeReachable();
    }

    // Dice highlights for a normal roll. On the first move, the die that the hovered destination
    // would use is shown. pipDistance's pip falls back to the larger die when it matches neither die.
    if (moveCount == 1 && diceCount == 2 && target != selected && selected != -1) {
      for (int i = 0; i < 2; i++) {
        view.setHighlight(i, true, diceLeft[i] != -1, true, diceLeft[i] != -1);
      }
    } else if (diceCount == 2 && moveCount == 1) {
      for (int i = 0; i < 2; i++) {
        view.setHighlight(i, diceLeft[i] == -1, diceLeft[i] != -1, diceLeft[i] == -1, diceLeft[i] != -1);
      }
      computeReachable();
    } else if (diceCount == 2 && moveCount == 0 && target != selected && selected != -1) {
      // For example, a pip of 4 against dice {6,1} matches neither die, so pip becomes 6 and slot
      // 0 is flagged.
      int pip = Backgammon.pipDistance(selected, target);
      if (pip != diceLeft[0] && pip != diceLeft[1]) {
        pip = (diceLeft[0] > diceLeft[1]) ? diceLeft[0] : diceLeft[1];
      }
      for (int i = 0; i < 2; i++) {
        view.setHighlight(i, diceLeft[i] == pip, true, diceLeft[i] == pip, true);
      }
    } else if (diceCount == 2 && moveCount == 0) {
      for (int i = 0; i < 2; i++) {
        view.setHighlight(i, false, true, false, true);
      }

    }
    // Doubles use two highlight slots for four moves: slot 0 covers moves 0-1 and slot 1 covers
    // moves 2-3. The computed flags hold only while a destination other than the source is
    // hovered.
    if(diceCount ==4){
      if(moveCount == 0){
        view.setHighlight(0,selected != -1 && target != -1 && target != selected,selected != -1 && target != -1 && target != selected,false,false);
        view.setHighlight(1, false, false, false, false);
      }else if(moveCount==1){
        view.setHighlight(0,true,false,selected != -1 && target != -1 && target != selected,selected != -1 && target != -1 && target != selected);
        view.setHighlight(1, false, false, false, false);
      }else if(moveCount==2){
        view.setHighlight(0,true,false,true,false);
        view.setHighlight(1,selected != -1 && target != -1 && target != selected,selected != -1 && target != -1 && target != selected,false,false);
      }else if(moveCount==3){
        view.setHighlight(0,true,false,true,false);
        view.setHighlight(1,true,false,selected != -1 && target != -1 && target != selected,selected != -1 && target != -1 && target != selected);
      }
      computeReachable();
    }
    return false;
  }

  /**
   * Cancels a selection from outside onKey, returns the highlight to the current candidate and
   * clears the view's last-move marker; diceLeft and moveCount are untouched.
   */
  public final void deselect() {
    selected = -1;
    destination = -1;
    view.setHighlightTo(selected);
    view.setHighlightFrom(candidates[candidateIndex]);
    view.hasLastMove = false;
  }

  /**
   * While the mover's bar (24 for turn 1, 25 otherwise) holds checkers, the bar is the only
   * candidate. Entry needs a point with at most one opposing checker; for turn 1 a 4 checks
   * board[3] >= -1. Otherwise every point is tested against each remaining die, upward through
   * canMoveFrom or downward through canMoveBack.
   */
  private void computeCandidates() {
    candidateCount = 0;
    if (Backgammon.getTurn() == 1) {
      if (board[24] > 0) {
        for (byte i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[diceLeft[i] - 1] >= -1) {
              addCandidate(24);
            }
          }
        }
      } else {
        for (byte i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          for (byte pt = 0; pt < 24; pt++) {
            if (game.canMoveFrom(pt, pt + diceLeft[i], diceLeft[i], board)) {
              addCandidate(pt);
            }
          }
        }
      }
    } else {
      if (board[25] > 0) {
        for (byte i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[24 - diceLeft[i]] <= 1) {
              addCandidate(25);
            }
          }
        }
      } else {
        for (byte i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          for (byte pt = 23; pt >= 0; pt--) {
            if (game.canMoveBack(pt, pt - diceLeft[i], diceLeft[i], board)) {
              addCandidate(pt);
            }
          }
        }
      }
    }
  }

  /**
   * Maps a destination past the edge to 26 for turn 1 (d >= 24) or 27 for the other side (d < 0).
   * From 22 a 3 gives d = 25, which would name the other bar, so 26 is stored; from 1 a 3 gives
   * -2, so 27 is stored.
   */
  private void computePaths() {
    pathCells[0] = (byte) selected;
    pathIndex = 0;
    pathCount = 1;

    if (Backgammon.getTurn() == 1) {
      if (selected == 24) {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[diceLeft[i] - 1] >= -1) {
              addPath(diceLeft[i] - 1);
            }
          }
        }
      } else {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          if (game.canMoveFrom(selected, selected + diceLeft[i], diceLeft[i],board)) {
            int d = selected + diceLeft[i];
            addPath((d >= 24) ? 26 : d);
          }
        }
      }
    } else {
      if (selected == 25) {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[24 - diceLeft[i]] <= 1) {
              addPath(24 - diceLeft[i]);
            }
          }
        }
      } else {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          if (game.canMoveBack(selected, selected - diceLeft[i], diceLeft[i], board)) {
            int d = selected - diceLeft[i];
            addPath((d < 0) ? 27 : d);
          }
        }
      }
    }
  }

  /**
   * The duplicate check lists a point once even when several dice move it; on doubles 4 dice over
   * 24 points could otherwise overrun the 25 slots.
   */
  private void addCandidate(int point) {
    for (int i = 0; i < candidateCount; i++) {
      if (candidates[i] == point) {
        return;
      }
    }
    candidates[candidateCount] = (byte) point;
    candidateCount++;
  }

  /**
   * Same duplicate rule as addCandidate, so two dice reaching one cell, or bearing off with both,
   * give a single entry.
   */
  private void addPath(int point) {

    for (int i = 0; i < pathCount; i++) {
      if (pathCells[i] == point) {
        return;
      }
    }
    pathCells[pathCount] = (byte) point;
    pathCount++;
  }

  /**
   * Mirrors computePaths for candidates[candidateIndex] instead of selected. It must be re-run
   * whenever candidateIndex, diceLeft or board changes, or the preview goes stale.
   */
  private void computeReachable() {
    reachable[0] = candidates[candidateIndex];
    reachableIndex = 0;
    reachableCount = 1;

    if (Backgammon.getTurn() == 1) {
      if (candidates[candidateIndex] == 24) {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[diceLeft[i] - 1] >= -1) {
              addReachable(diceLeft[i] - 1);
            }
          }
        }
      } else {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          if (game.canMoveFrom(candidates[candidateIndex], candidates[candidateIndex] + diceLeft[i], diceLeft[i],board)) {
            int d = candidates[candidateIndex] + diceLeft[i];
            addReachable((d >= 24) ? 26 : d);
          }
        }
      }
    } else {
      if (candidates[candidateIndex] == 25) {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] != -1) {
            if (board[24 - diceLeft[i]] <= 1) {
              addReachable(24 - diceLeft[i]);
            }
          }
        }
      } else {
        for (int i = 0; i < diceCount; i++) {
          if (diceLeft[i] == -1) {
            continue;
          }
          if (game.canMoveBack(candidates[candidateIndex], candidates[candidateIndex] - diceLeft[i], diceLeft[i], board)) {
            int d = candidates[candidateIndex] - diceLeft[i];
            addReachable((d < 0) ? 27 : d);
          }
        }
      }
    }
  }

  /**
   * Same duplicate rule as addPath.
   */
  private void addReachable(int point) {
    for (int i = 0; i < reachableCount; i++) {
      if (reachable[i] == point) {
        return;
      }
    }
    reachable[reachableCount] = (byte) point;
    reachableCount++;
  }
}
