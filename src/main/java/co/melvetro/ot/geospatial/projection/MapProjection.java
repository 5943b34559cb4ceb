/*
 * Base type for projections: a subclass supplies toMap and fromMap between degrees and plane
 * points. The class adds scaled versions of both, and a way to find the map rectangle that covers
 * a geographic box.
 */
package co.melvetro.ot.geospatial.projection;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geometry.Rect;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;

public abstract class MapProjection
{
   public abstract Point toMap(ICoordinates coords);

   public Point toMap(ICoordinates coords, double scale)
   {
      Point point = toMap(coords);
      return new Point(point.x * scale, point.y * scale);
   }

   public abstract ICoordinates fromMap(Point p);

   public ICoordinates fromMap(Point p, double scale)
   {
      // The point is divided by the scale before inverting, so fromMap(toMap(c, s), s) undoes the
      // scaled forward call; a scale of 0 turns the coordinates into infinities or NaN.
      Point point = new Point(p.x / scale, p.y / scale);
      return fromMap(point);
   }

   public Rect toMap(BoundingBox mapBBox)
   {
      //We use a polygon and not the bbox to make sure corners are treated correctly
      Polygon worldRegion = new Polygon(
            toMap(mapBBox.getNorthWestCoords()),
            toMap(new Coordinates(mapBBox.lat_North, mapBBox.getCenter().lng())), //North Center
            toMap(mapBBox.getNorthEastCoords()),
            toMap(mapBBox.getSouthEastCoords()),
            toMap(new Coordinates(mapBBox.lat_South, mapBBox.getCenter().lng())), //South Center
            toMap(mapBBox.getSouthWestCoords()));
      // The result is the bounding rectangle of six projected points, so a curved edge whose
      // middle bulges past its corners, as the parallels of a conic do, still lies inside it.
      return worldRegion.getBoundingRect();
   }
}
