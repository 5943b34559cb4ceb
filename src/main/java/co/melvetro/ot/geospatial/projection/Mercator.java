/*
 * Spherical Mercator in units of the earth radius, with every output shifted so that the reference
 * coordinates map to (0, 0). fromMap adds the same shift back before inverting.
 */
package co.melvetro.ot.geospatial.projection;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

public class Mercator extends MapProjection
{
   private final double lng0;
   private final Point pRef;

   public Mercator()
   {
      this(new Coordinates(0, 0));
   }

   public Mercator(ICoordinates refLngLat)
   {
      // lng0 is always 0; the reference longitude is taken into account only through the pRef
      // shift.
      this.lng0 = 0;
      // pRef is still null during this call, so toMap returns the unshifted point, which then
      // becomes the shift used from here on.
      pRef = toMap(refLngLat);
   }

   @Override
   public Point toMap(ICoordinates coords)
   {
      double x = oT.Geo.EARTH_RADIUS * (oT.Geometry.deg2rad(coords.lng()) - lng0);
      // y = R*ln(tan(φ/2 + π/4)) grows without bound towards the poles; at ±90° it becomes
      // infinite.
      double y = oT.Geo.EARTH_RADIUS * Math.log(Math.tan((oT.Geometry.deg2rad(coords.lat()) / 2) + (Math.PI / 4)));
      Point p = new Point(x, y);
      return pRef == null ? p : new Point(p.x - pRef.x, p.y - pRef.y);
   }

   @Override
   public ICoordinates fromMap(Point p)
   {
      if(pRef != null)
         p = new Point(p.x + pRef.x, p.y + pRef.y);
      // Inverse of the y formula: 2*atan(e^(y/R)) - π/2 gives the latitude back.
      double lat = Math.atan(Math.exp(p.y / oT.Geo.EARTH_RADIUS)) * 2 - Math.PI / 2;
      double lng = p.x / oT.Geo.EARTH_RADIUS + lng0;
      return new Coordinates(oT.Geometry.rad2deg(lat), oT.Geometry.rad2deg(lng));
   }
}
