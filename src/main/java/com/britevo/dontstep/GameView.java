package com.britevo.dontstep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * This view represents the actual game, displaying tiles and receiving user input.
 *
 */
public class GameView extends View {
  /** Represents the different combinations of red/green tiles */
  private GameModel model;
  
  /** Used to set the dimensions within which we will draw the tile */
  private Rect tileRect = new Rect();
  
  /** Used to set the dimensions within which we will draw the foot */
  private Rect footTileRect =  new Rect();
  
  /** Paint for all the tile stuff */
  private Paint tilePaint = new Paint();
  
  /** Paint for all the tile stuff in their dark variant */
  private Paint tileDarkPaint = new Paint();

  /** Callback for the board */
  private TouchListener touchListener;

  /** Foot image */
  private Bitmap foot;
  
  /** Foot image to draw on the right of the tile */
  private Bitmap rightFoot;

  /** Foot image to draw on the left of the tile */
  private Bitmap leftFoot;

  /** Foot rect source, filled and used in onDraw */
  private Rect footRect = new Rect();
  
  /** Paint that will be used to draw the footRect */
  private Paint footPaint = new Paint();
  
  /** How many milliseconds does the move animation take? */
  private static final long MOVE_ANIMATION_TIME = 100;
  
  /** How many milliseconds does the glow (fade) animation take? */
  private static final long GLOW_ANIMATION_TIME = 500;
  
  /** Last time the user moved, because we have to animate the move */
  private long lastStepTime = 0;
  
  /** The fade-out to apply to the tile */
  private float fadeout = 0;

  /** The call-back interface for the view. */
  public interface TouchListener {
    /**
     * Calls all the way to the activity with the touched coordinate.
     * @param row Row touched
     * @param col Col touched
     */
    void onTouch(int row, int col);
  }
  
  /** 
   * If it's running on the preview then we can't create it the usual way,
   * but have to create it as a dummy.
   * 
   * @param context Context
   */
  public GameView(Context context) {
    super(context);
  }
  
  /**
   * Notifies the parent activity about button press through the listener interface.
   * 
   * @param model GameModel to get tile information from.
   * @param touchListener Callback to the main activity.
   */
  public GameView(Context context, GameModel model, TouchListener touchListener) {
    super(context);
    this.touchListener = touchListener;
    this.model = model;
    
    foot = BitmapFactory.decodeResource(context.getResources(), R.drawable.foot);
    footPaint.setFilterBitmap(true);
    
    // Mirror
    Matrix mirror = new Matrix();
    // An x scale of -1 mirrors the image horizontally, which turns the right foot into the left
    // one.
    mirror.setScale(-1, 1);
    rightFoot = foot;
    leftFoot = Bitmap.createBitmap(foot, 0, 0, foot.getWidth(), foot.getHeight(), mirror, true);
  }

  /**
   * Called by the Android system when the user interacts with the app.
   * 
   * @return Always true to indicate success.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int eventaction = event.getAction();

    // x takes on values from [0..4). While a step slides the rows down, y is the row drawn under
    // the finger, the inverse of realRow in drawElement.
    int x = (int) event.getX() * 4 / getWidth();
    int y = (int) (event.getY() * 4 / getHeight() + 1 - offset());

    switch (eventaction) { 
      case MotionEvent.ACTION_DOWN:
        if (touchListener != null) {
          // The listener receives (row, col): y is the row and x is the column.
          touchListener.onTouch(y, x);
        }
        break;
    }
    return true;
  }
  
  /**
   * Calculates what's the offset of the tiles, in order to animate 
   * any map move that's in progress. 
   */
  private float offset() {
    // Offset rises from 0 to 1 over the 100 ms after markStep, and is 1 when idle; 50 ms after a
    // step it is 0.5. While it is below 1, invalidate keeps frames coming.
    float offset = 1;
    
    long now = System.currentTimeMillis(); 
    if (now - lastStepTime < MOVE_ANIMATION_TIME) {
      offset = (now - lastStepTime) / (float) MOVE_ANIMATION_TIME;
      invalidate();
    }
    
    return offset;
  }
  
  /**
   * Used from outside to set fadeout of the tile.
   * @param fadeout Fadeout to apply (0 = no fadeout, 1 = fully faded).
   */
  public void setFadeout(float fadeout) {
    this.fadeout = fadeout;
    invalidate();
  }
  
  /**
   * Just like offset() but for glow fade-out of the feet.
   * @return Current value for the alpha.
   */
  private float glow() {
    // Glow rises from 0 toward 1 over the 500 ms after markStep, then returns to 0 once that
    // window has passed.
    float glow = 0;
    
    long now = System.currentTimeMillis(); 
    if (now - lastStepTime < GLOW_ANIMATION_TIME) {
      glow = (now - lastStepTime) / (float) GLOW_ANIMATION_TIME;
      invalidate();
    }
    
    return glow;
  }

  /**
   * Called to draw or redraw the view.
   * 
   * @param canvas The canvas on which the view is drawn.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    float offset = 1;

    long now = System.currentTimeMillis();
    // This is the same calculation as offset(), and it must stay identical to it for touch mapping
    // to match what is drawn.
    if (now - lastStepTime < MOVE_ANIMATION_TIME) {
        offset = (now - lastStepTime) / (float) MOVE_ANIMATION_TIME;      
      invalidate();
    }
    
    // Standard tiles
    for (int i = 0; i < 5; ++i) {
      for (int j = 0; j < 4; ++j) {
        // Only rows 0..2 take the external fadeout. Rows 3 and 4 are always drawn at full alpha.
        float f = i <= 2 ? fadeout : 0;
        drawElement(
            canvas, i, j, model.getTile(i, j),
            offset, f, DrawElement.TILE);
      }
    }
    
    // Glow
    for (int i = 0; i < 4; ++i) {
      // Row 3 is the row the player stands on. Glow is drawn only on its colored tile, after all
      // tiles, so it lies above them.
      GameModel.TileType tile = model.getTile(3, i);
      if (tile != GameModel.TileType.WHITE) {
        drawElement(
            canvas, 3, i, model.getTile(3, i), offset, 0, DrawElement.GLOW);
      }
    }
    
    // Footprints
    for (int i = 0; i < 4; ++i) {
      // Feet are drawn last so they sit on top of both the tiles and the glow.
      GameModel.TileType tile = model.getTile(3, i);
      if (tile != GameModel.TileType.WHITE) {
        drawElement(
            canvas, 3, i, model.getTile(3, i), offset, 0, DrawElement.FOOT);
      }
    }
  }
 
  /** 
   * What parts of the element we're going to draw.
   */
  private enum DrawElement {
    /** Just the tile itself */
    TILE,
    
    /** The footprint on the tile */
    FOOT,
    
    /** The glow off the feet */
    GLOW
  }
  
  /**
   * Draws one element (the tile, its glow or the foot) at the given grid position.
   * 
   * @param canvas The canvas to draw the element on.
   * @param row Tile row, starting from zero.
   * @param col Tile column, starting from zero.
   * @param tile Tile to draw.
   * @param offset vertical offset in case we're animating a step.
   * @param fadeout How much this particular element is faded. 0 means no fadeout, 1 means fully faded out.
   * @param drawElement What to draw - the tile itself, the glow or the foot.
   */
  private void drawElement(
      Canvas canvas, int row, int col, GameModel.TileType tile,
      float offset, float fadeout, DrawElement drawElement) {
    int strokeWidth = 3;
    
    // At rest (offset 1), row i fills grid slot i, so row 4 starts at the bottom edge, off-screen.
    // Right after a step (offset 0) everything sits one slot higher and then slides down. At
    // offset 0.5, row 3's top is at 2.5*height/4.
    float realRow = row - 1 + offset;
    // The 3 px inset on every side leaves a 6 px gap between neighboring tiles.
    tileRect.set(
        getWidth() * col / 4 + strokeWidth,
        (int)(getHeight() * realRow / 4 + strokeWidth),
        (col + 1) * getWidth() / 4 - strokeWidth, 
        (int)((1 + realRow) * getHeight() / 4 - strokeWidth));
    
    // This builds the largest centered square inside the tile, so the foot keeps its proportions.
    // A 200x300 tile gives diff 50 and a 200x200 square.
    if (tileRect.width() < tileRect.height()) {
      int diff = (tileRect.height() - tileRect.width()) / 2;
      footTileRect.set(
          tileRect.left, tileRect.top + diff,
          tileRect.right, tileRect.bottom - diff);
    } else {
      int diff = (tileRect.width() - tileRect.height()) / 2;
      footTileRect.set(
          tileRect.left + diff, tileRect.top,
          tileRect.right - diff, tileRect.bottom);
    }
    
    // Calculate glow growing.
    if (drawElement == DrawElement.GLOW) {
      // Each side grows by glow*offset of the tile's size. At glow 0.5 and offset 1, the rect
      // becomes twice as wide and twice as tall.
      float size = glow() * offset;
      int width = tileRect.width();
      int height = tileRect.height();
      tileRect.left = (int) (tileRect.left - width * size);
      tileRect.right = (int) (tileRect.right + width * size);
      tileRect.top = (int) (tileRect.top - height * size);
      tileRect.bottom = (int) (tileRect.bottom + height * size);
    }
    
    Resources resources = getResources();
        
    // A 6 px stroke is centered on the rect edge, extending 3 px outward. That matches the 3 px
    // inset, so the border reaches the cell edge.
    tileDarkPaint.setStyle(Paint.Style.STROKE);
    tileDarkPaint.setStrokeWidth(6);

    if (tile == GameModel.TileType.WHITE) {
      tilePaint.setColor(resources.getColor(R.color.white_right));
      tileDarkPaint.setColor(resources.getColor(R.color.white_left));
    } else if (tile == GameModel.TileType.GREEN) {
      tilePaint.setColor(resources.getColor(R.color.green_right));
      tileDarkPaint.setColor(resources.getColor(R.color.green_left));
    } else if (tile == GameModel.TileType.BLUE) {
      tilePaint.setColor(resources.getColor(R.color.blue_right));
      tileDarkPaint.setColor(resources.getColor(R.color.blue_left));
    } else if (tile == GameModel.TileType.RED) {
      tilePaint.setColor(resources.getColor(R.color.red_right));
      tileDarkPaint.setColor(resources.getColor(R.color.red_left));
    } else if (tile == GameModel.TileType.YELLOW) {
      tilePaint.setColor(resources.getColor(R.color.yellow_right));
      tileDarkPaint.setColor(resources.getColor(R.color.yellow_left));
    } else if (tile == GameModel.TileType.FINISH) {
      // FINISH sets only the fill. tileDarkPaint keeps whatever color the previous call left on
      // it.
      tilePaint.setColor(Color.BLUE);
    }

    if (drawElement == DrawElement.TILE) {
      // Alpha scales linearly with fadeout; for example, fadeout 0.5 gives 127.
      tilePaint.setAlpha((int)(255 * (1 - fadeout)));
        
      // Fill the rectangle.
      canvas.drawRect(tileRect, tilePaint);
          
      // Draw the border, which will be exactly on the tile boundary.
      canvas.drawRect(tileRect, tileDarkPaint);
    }
    
    if (drawElement == DrawElement.GLOW) {
      // The glow becomes more transparent as it grows, using the same glow() value that sized it.
      tilePaint.setAlpha((int) (255 * (1 - glow())));
      tileDarkPaint.setAlpha((int) (255 * (1 - glow())));
      
      // Fill the rectangle.
      canvas.drawRect(tileRect, tilePaint);
    }
    
    // Draw janky foot model.
    if (drawElement == DrawElement.FOOT) {
      footRect.set(0, 0, foot.getWidth(), foot.getHeight());  
      if (row == 3 && tile != GameModel.TileType.WHITE) {
        // Columns 0 and 1 use the mirrored left foot, and columns 2 and 3 use the right foot.
        if (col < 2) {
          canvas.drawBitmap(leftFoot, footRect, footTileRect, footPaint);
        } else {
          canvas.drawBitmap(rightFoot, footRect, footTileRect, footPaint);
        }
      }
    }
  }

  /**
   * Sets the last step time to the current time.
   */
  public void markStep() {
    // Both the move offset and the glow measure from this time, so one call restarts both
    // animations.
    lastStepTime = System.currentTimeMillis();
  }
}
