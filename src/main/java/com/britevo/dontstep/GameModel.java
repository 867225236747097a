package com.britevo.dontstep;

import java.util.Random;

/**
 * A Don't step on a white tile-type game model.
 *
 */
public class GameModel {
  /** A randomizer for the game map */
  private Random randomizer = new Random();

  /** Int - where to put the tile */
  private int[] tilePos = new int[5];

  /** TileType - which tile type to place there */
  private TileType[] tileColor = new TileType[5];

  /** Steps made so far */
  private int steps = 0;

  /** All the tile types possible */
  public enum TileType {
    /** Empty tile */
    WHITE,

    RED,

    GREEN,

    BLUE,

    YELLOW,

    /** A special tile that represents the finish */
    FINISH
  };

  /** Constructor. */
  public GameModel() {
    randomizer.setSeed(System.currentTimeMillis());
    for (int i = 0; i < 5; ++i) {
      // Each of the five rows gets exactly one colored tile, in column 0..3. Every other cell in
      // that row reads as WHITE.
      tilePos[i] = randomizer.nextInt(4);
      tileColor[i] = chooseColor();
    }
  }

  /**
   * Chooses a color at random.
   * @return TileType of the chosen color.
   */
  private TileType chooseColor() {
    // nextInt(4) yields only 0..3, so the WHITE fallback is never chosen and FINISH is never
    // produced here.
    int color = randomizer.nextInt(4);
    return color == 0 ? TileType.BLUE :
      (color == 1 ? TileType.GREEN :
        (color == 2 ? TileType.RED :
          (color == 3 ? TileType.YELLOW : TileType.WHITE)));
  }

  /** 
   * Gets the tile for the given position.
   * 
   * @param row Row of the tile in question.
   * @param col Column of the tile in question.
   * @return The tile at (row, col).
   */
  public TileType getTile(int row, int col) {
    // row must be 0..4. A col outside 0..3 never matches tilePos, so it returns WHITE.
    return tilePos[row] == col ? tileColor[row] : TileType.WHITE;
  }

  /** Makes one step, generating a new line at top and discarding one on the bottom */
  public void makeStep() {
    // Copying from the bottom upward reads each row before it is overwritten. Row 4 is discarded
    // and row 0 is then refilled.
    for (int i = 4; i > 0; --i) {
      tilePos[i] = tilePos[i - 1];
      tileColor[i] = tileColor[i - 1];
    }

    tilePos[0] = randomizer.nextInt(4);
    tileColor[0] = chooseColor();
    ++steps;
  }

  /**
   * Gets the number of steps made so far.
   * @return Steps made so far.
   */
  public int steps() {
    return steps;
  }

  /** Fades all the lines. */
  public void fadeAll() {
    for (int i = 0; i < 5; ++i) {
      // tilePos is left unchanged, but with every color WHITE, getTile returns WHITE for every
      // cell.
      tileColor[i] = TileType.WHITE;
    }
  }
}
