package com.britevo.dontstep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a FollowLine 2 ad, preserving fixed layout.
 */
public class FTL2AdView extends View {
  /** Relative vertical position of the center of the rotating ad part */
  private static final float ROTATING_PART_CENTER_HEIGHT = 0.2116f;
  
  /** Relative vertical position of the center of the pulsating ad part */
  private static final float PULSATING_PART_CENTER_HEIGHT = 0.94287f;
  
  /** Used to draw bitmaps */
  private Paint bitmapPaint;

  /** FTL2 ad background. */
  private Bitmap background;
  
  /** Part that rotates */
  private Bitmap rotatingPart;
  
  /** Part that pulsates */
  private Bitmap pulsatingPart;
  
  /** Calculated screen center horizontal coordinate */
  private float screenCenterHorizontal;
  
  /** Calculated background rectangle coordinates */
  private Rect backgroundSize = new Rect();
  
  /** Width and height of the whole screen, including letterboxing */
  private RectF screenSize = new RectF();
  
  /** Calculated rotatingPart size */
  private Rect rotatingPartSize = new Rect();
  
  /** Calculated rotatingPart position on screen */
  private RectF rotatingPartPos = new RectF();
  
  /** Calculated vertical position of the rotating part, for animation. */
  private float rotatingPartVerticalPos;
  
  /** Calculated pulsatingPart size */
  private Rect pulsatingPartSize = new Rect();
  
  /** Calculated pulsatingPart position on screen */
  private RectF pulsatingPartPos = new RectF();

  /** Calculated vertical position of the pulsating part, for animation. */
  private float pulsatingPartVerticalPos;

  
  /**
   * Listener interface so the view can tell the holding activity what's the
   * user pressing.
   */
  public interface Listener {
    public void onClosed();
    public void onClicked();
  }
  
  /** Callback to communicate with the activity */
  private Listener listener; 
  
  /**
   * Constructor.
   * 
   * @param context Context
   */
  public FTL2AdView(Context context) {
    super(context);
  }

  /**
   * Constructor with activity notifications.
   * 
   * @param context Context
   * @param listener Listener
   */
  public FTL2AdView(Context context, Listener listener) {
    super(context);
    
    this.listener = listener;
    
    bitmapPaint = new Paint();
    bitmapPaint.setFilterBitmap(true);
    
    // Decode images for use in onDraw.
    background = BitmapFactory.decodeResource(context.getResources(), R.drawable.ftl2_ad);
    rotatingPart = BitmapFactory.decodeResource(context.getResources(), R.drawable.ftl2_ad_rotating);
    pulsatingPart = BitmapFactory.decodeResource(context.getResources(), R.drawable.ftl2_ad_pulsating);
  }
  
  /**
   * Calculates layout on size changes.
   * 
   * @param w New screen width.
   * @param h New screen height.
   * @param oldw Old screen width.
   * @param oldh Old screen height.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // This is screen pixels per image pixel, fitted to height only. For example, an 800 px tall
    // image on a 1600 px tall screen gives 2.0. Width is then cropped or padded to keep
    // proportions.
    float scaleRatio = (float) h / background.getHeight();
    
    // Setting this fills the whole screen, including the parts we might not
    // get to see because the ad item is proportional.
    screenSize.set(0, 0, w, h);

    // Second, we get rectangle which represents the background image scaled
    // to fit the screen without changing the right/left proportions. Some
    // parts might be outside the screen. We calculate that to get a sense of
    // how to map different parts later.
    float backgroundWidth = w / scaleRatio;
    // Half the horizontal difference, in image pixels, between what fits on screen and the image
    // width. For example, w=900 and scaleRatio=2 give backgroundWidth=450. With a 500 px wide
    // image the margin is -25, so the source rect spans 25..475 and crops 25 px per side.
    float backgroundMargin = (backgroundWidth - background.getWidth()) / 2.0f;
    backgroundSize.set(
        (int)-backgroundMargin, 0,
        (int)(backgroundWidth - backgroundMargin), background.getHeight());
    
    // Integer division happens before the float conversion. An odd width such as 1081 gives 540.
    screenCenterHorizontal = w / 2;

    // Now that we have the basic parts of the screen, we know the bounds
    // for the rotating part as well. We also define the state of the drawing,
    // so we can center it around its central point.
    rotatingPartSize.set(0, 0, rotatingPart.getWidth(), rotatingPart.getHeight());
    rotatingPartVerticalPos = h * ROTATING_PART_CENTER_HEIGHT;
    // Width is used for both axes, so the destination is a square of side width*scaleRatio. Its
    // center must equal the rotation pivot used in onDraw, or the part wobbles instead of spinning
    // in place.
    rotatingPartPos.set(
        screenCenterHorizontal - rotatingPartSize.width() * scaleRatio / 2.0f,
        rotatingPartVerticalPos - rotatingPartSize.width() * scaleRatio / 2.0f,
        screenCenterHorizontal + rotatingPartSize.width() * scaleRatio / 2.0f,
        rotatingPartVerticalPos + rotatingPartSize.width() * scaleRatio / 2.0f);

    // We do the same for the pulsating part.
    pulsatingPartSize.set(0, 0, pulsatingPart.getWidth(), pulsatingPart.getHeight());
    pulsatingPartVerticalPos = h * PULSATING_PART_CENTER_HEIGHT;
    pulsatingPartPos.set(
        screenCenterHorizontal - pulsatingPartSize.width() * scaleRatio / 2.0f,
        pulsatingPartVerticalPos - pulsatingPartSize.width() * scaleRatio / 2.0f,
        screenCenterHorizontal + pulsatingPartSize.width() * scaleRatio / 2.0f,
        pulsatingPartVerticalPos + pulsatingPartSize.width() * scaleRatio / 2.0f);
  }
  
  /**
   * Draws the ad on canvas.
   * 
   * @param canvas Canvas on which to draw the figure.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // After recycle() the bitmaps are null. This check then skips all drawing and also stops the
    // invalidate() loop below.
    if (background != null) {
      canvas.save();      
      // One full turn every 3000 ms. The angle is computed in long arithmetic, so it advances in
      // whole degrees; 1500 ms gives 180.
      long rotation = System.currentTimeMillis() % 3000;
      canvas.rotate(360 * rotation / 3000, screenCenterHorizontal, rotatingPartVerticalPos);      
      canvas.drawBitmap(rotatingPart, rotatingPartSize, rotatingPartPos, bitmapPaint);
      canvas.restore();
      
      // The rest of the ad
      canvas.drawBitmap(background, backgroundSize, screenSize, bitmapPaint);

      // Pulsating part
      canvas.save();
      long pulsationLong = System.currentTimeMillis() % 1000;
      // pulsationLong is 0..999, so the sine argument runs one full cycle each second. The scale
      // grows from 1.0 to 1.4 and back twice a second, with no jump.
      float pulsation =
        1.0f + Math.abs((float) (Math.sin(pulsationLong / 1000.0f * 2.0f * Math.PI) * 0.4f));
      canvas.scale(
          pulsation, pulsation, screenCenterHorizontal, pulsatingPartVerticalPos);
      canvas.drawBitmap(pulsatingPart, pulsatingPartSize, pulsatingPartPos, bitmapPaint);
      canvas.restore();

      // Requesting another frame from onDraw keeps both animations running for as long as the view
      // is shown.
      invalidate();
    }
  }

  /**
   * Handles touch events: the top area closes the ad, the rest opens
   * Follow The Line 2 on the market.
   * 
   * @param event Touch event
   * @return Always true.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int eventaction = event.getAction();
    int y = (int) event.getY();

    switch (eventaction) {
      case MotionEvent.ACTION_DOWN:
        // The top 11% of the height closes the ad; on a 1920 px tall view that is y < 211.2. The
        // listener is set only by the two-argument constructor.
        if (y < getHeight() * 0.11) {
          listener.onClosed();
        } else {
          listener.onClicked();
        }
        // Custom touch handling calls performClick so that accessibility services still receive
        // the click.
        performClick();
        break;
    }
    return true;
  }

  /**
   * Performs the click through the default View handling.
   * 
   * @return Result of the default click handling.
   */
  @Override
  public boolean performClick() {
    return super.performClick();
  }
  
  /** Recycle the bitmaps, so we don't eat available memory. */
  public void recycle() {
    // After this all three bitmaps are null. onDraw then draws nothing, and a second call, such
    // as from a second quick tap on the close area, does nothing.
    if (background == null) {
      return;
    }
    background.recycle();
    background = null;
    
    rotatingPart.recycle();
    rotatingPart = null;
    
    pulsatingPart.recycle();
    pulsatingPart = null;
  }
}
