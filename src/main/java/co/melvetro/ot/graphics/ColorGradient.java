/*
 * Maps a number to a colour by blending between sorted value/colour stops. Input is clamped to the
 * range of the first and last stop. The two stops around the value are found and each ARGB channel
 * is blended between them. A static helper gives a repeatable random colour from a seed.
 */
package co.melvetro.ot.graphics;

import android.graphics.Color;

import co.melvetro.ot.oT;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ColorGradient
{
   public static int getRandomColor(double seed)
   {
      // The seed is cut to a long, so 3.2 and 3.9 give the same colour; alpha is always 100.
      Random r = new Random((long) seed);
      return Color.argb(100, r.nextInt(256), r.nextInt(256), r.nextInt(256));
   }

   private final List<ColorStop> stops;
   private final double min, max;

   public ColorGradient(ColorStop... stops)
   {
      if(stops.length < 2)
         throw new RuntimeException("Invalid color gradient. At least two color stops are required.");
      // Arrays.asList is backed by the varargs array, so the sort below also reorders the caller's
      // array and the list cannot grow or shrink.
      this.stops = Arrays.asList(stops);
      Collections.sort(this.stops, new Comparator<ColorStop>()
      {
         @Override
         public int compare(ColorStop a, ColorStop b) {return Double.compare(a.value, b.value);}
      });
      // min and max are read after sorting, so they hold the smallest and largest stop values
      // whatever order the stops came in.
      min = this.stops.get(0).value;
      max = this.stops.get(this.stops.size() - 1).value;
   }

   public int getColor(double v)
   {
      v = Math.max(min, Math.min(max, v));// value bound to [Min, Max].
      ColorStop clrHigh = null, clrLow = null;
      for(int i = 0; i < stops.size(); i++)// get color stops bracketing the specified value
      {
         clrHigh = stops.get(i);
         // The first stop at or above v is the upper one. When v equals the smallest value, i is 0
         // and the lower and upper stops are the same stop.
         if(clrHigh.value >= v)
         {
            clrLow = stops.get(Math.max(0, i - 1));// lower stop may not exist, hence the max(0,...)
            break;
         }
      }
      // After clamping the loop always breaks, except when v is NaN, which fails every comparison;
      // that case returns black.
      if(clrLow == null)
         return Color.BLACK;
      // Interpolate each channel between the two color stops and round it
      return Color.argb(
            (int) Math.round(oT.Geometry.interpolateLinear(clrLow.value, Color.alpha(clrLow.color), clrHigh.value, Color.alpha(clrHigh.color), v)),
            (int) Math.round(oT.Geometry.interpolateLinear(clrLow.value, Color.red(clrLow.color), clrHigh.value, Color.red(clrHigh.color), v)),
            (int) Math.round(oT.Geometry.interpolateLinear(clrLow.value, Color.green(clrLow.color), clrHigh.value, Color.green(clrHigh.color), v)),
            (int) Math.round(oT.Geometry.interpolateLinear(clrLow.value, Color.blue(clrLow.color), clrHigh.value, Color.blue(clrHigh.color), v)));
   }

   public int getColorRelative(double relativeValue)
   {
      // 0 maps to the lowest stop value and 1 to the highest; with stops 0 and 10, 0.5 gives 5.
      // Values outside 0..1 end up clamped by getColor.
      return getColor(oT.Geometry.interpolateLinear(0, getMinValue(), 1, getMaxValue(), relativeValue));
   }

   public List<ColorStop> getStops()
   {
      // This is the sorted, fixed-size list backed by the constructor's array.
      return stops;
   }

   public double getMinValue()
   {
      return stops.get(0).value;
   }

   public double getMaxValue()
   {
      return stops.get(stops.size() - 1).value;
   }

   public static class ColorStop
   {
      public final double value;
      public final int color;

      public ColorStop(double value, int color)
      {
         this.value = value;
         this.color = color;
      }
   }
}
