/*
 * Builds an Android Path while keeping a list of the same vertices in step with it. The path is
 * for drawing; the list supports equality, size estimates and polygon offsetting. Every moveTo and
 * lineTo appends to both, reset clears both, and close keeps the list closed like the path.
 */
package co.melvetro.ot.graphics;

import android.graphics.Path;
import android.graphics.PointF;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PolyPath implements SizeOf
{
   private final Path path;
   private final List<PointF> points;

   public PolyPath()
   {
      path = new Path();
      points = new ArrayList<>();
   }

   public PolyPath(Polygon poly)
   {
      path = new Path();
      points = new ArrayList<>();
      // Starting at the last vertex and drawing to every vertex, the last one included, closes the
      // ring. The list ends up with one more point than the polygon, and its first and last points
      // are equal.
      moveTo((float) poly.getLastPoint().x, (float) poly.getLastPoint().y);
      for(Point p : poly.getPoints())
      {
         lineTo((float) p.x, (float) p.y);
      }
   }

   public PolyPath(PointF... startAndPoints)
   {
      path = new Path();
      points = new ArrayList<>();
      // At least one point is needed; an empty argument array throws
      // ArrayIndexOutOfBoundsException.
      moveTo(startAndPoints[0]);
      for(int i = 1; i < startAndPoints.length; i++)
      {
         lineTo(startAndPoints[i]);
      }
   }

   @Override
   public int sizeOf()
   {
      // Counts two 4-byte floats per stored point; 10 points give 80.
      return points.size() * 2 * 4;
   }

   @Override
   public boolean equals(Object o)
   {
      if(!(o instanceof PolyPath))
         return false;
      PolyPath polyPath = (PolyPath) o;
      return Objects.equals(path, polyPath.path) && Objects.equals(points, polyPath.points);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(path, points);
   }

   public Path getPath()
   {
      return path;
   }

   public List<PointF> getPoints()
   {
      return points;
   }

   public void reset()
   {
      path.reset();
      points.clear();
   }

   public boolean isEmpty()
   {
      return points.isEmpty();
   }

   public void close()
   {
      path.close();
      // The start point is added only when the list does not already end on it, so an empty list
      // or an already closed one is left as it is.
      if(!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1)))
         points.add(points.get(0));
   }

   public void moveTo(float x, float y)
   {
      moveTo(new PointF(x, y));
   }

   public void moveTo(PointF point)
   {
      path.moveTo(point.x, point.y);
      // The PointF is stored as given, not copied; changing its fields later changes the list but
      // not the path.
      points.add(point);
   }

   public void lineTo(float x, float y)
   {
      lineTo(new PointF(x, y));
   }

   public void lineTo(PointF point)
   {
      path.lineTo(point.x, point.y);
      points.add(point);
   }

   public List<PolyPath> offset(float distanceToMove)
   {
      // Offsetting can yield several polygons, and each one becomes a new closed PolyPath through
      // the polygon constructor.
      return
            Polygon.fromPointFs(points).offset(distanceToMove, 0)
                  .stream().map(PolyPath::new).collect(Collectors.toList());
   }
}
