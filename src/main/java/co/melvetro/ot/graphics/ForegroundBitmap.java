/*
 * Double buffering with two bitmaps of the same size. A caller draws into the background canvas,
 * then flip swaps the roles so that bitmap becomes the foreground. drawToCanvas paints the
 * foreground onto a display canvas. The flags are volatile, and flip and getBackgroundCanvas are
 * synchronized on the same object, so a drawing thread and a display thread see the swap
 * consistently.
 */
package co.melvetro.ot.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class ForegroundBitmap
{
   private final Bitmap bmp1, bmp2;
   private final Canvas canvas1, canvas2;

   private volatile boolean oneIsForeground = true;
   /**
    * This stays false until the first flip, and setForegroundInvalid sets it back to false until
    * the next flip.
    */
   private volatile boolean foregroundSet = false;

   public ForegroundBitmap(Rect size, Bitmap.Config cfg)
   {
      this(size.width(), size.height(), cfg);
   }

   public ForegroundBitmap(int width, int height, Bitmap.Config cfg)
   {
      bmp1 = Bitmap.createBitmap(width, height, cfg);
      bmp2 = Bitmap.createBitmap(width, height, cfg);
      //One canvas for each of the two bitmaps
      canvas1 = new Canvas(bmp1);
      canvas2 = new Canvas(bmp2);
   }

   public int getWidth()
   {
      // Both bitmaps are created with the same size, so bmp1 answers for both.
      return bmp1.getWidth();
   }

   public int getHeight()
   {
      return bmp1.getHeight();
   }

   public boolean doesSizeMatch(Rect size)
   {
      return getWidth() == size.width() && getHeight() == size.height();
   }

   public synchronized void flip()
   {
      oneIsForeground = !oneIsForeground;
      foregroundSet = true;
   }

   public boolean isForegroundSet()
   {
      return foregroundSet;
   }

   public void setForegroundInvalid()
   {
      foregroundSet = false;
   }

   public Bitmap getForegroundBitmap()
   {
      return oneIsForeground ? bmp1 : bmp2;
   }

   public Bitmap getBackgroundBitmap()
   {
      return oneIsForeground ? bmp2 : bmp1;
   }

   public synchronized Canvas getBackgroundCanvas()
   {
      Bitmap bmp = getBackgroundBitmap();
      // The background is cleared to fully transparent each time its canvas is fetched, so
      // fetching it a second time before a flip throws away what was drawn.
      bmp.eraseColor(0x000000);
      return oneIsForeground ? canvas2 : canvas1;
   }

   public void drawToCanvas(Canvas foreground, Rect displayRect)
   {
      // A null source rectangle takes the whole bitmap and scales it into displayRect.
      foreground.drawBitmap(getForegroundBitmap(), null, displayRect, null);
   }

   public void drawToCanvas(Canvas foreground, RectF displayRect)
   {
      foreground.drawBitmap(getForegroundBitmap(), null, displayRect, null);
   }
}
