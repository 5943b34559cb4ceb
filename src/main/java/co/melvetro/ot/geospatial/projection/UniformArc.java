/*
 * Gives offsets from a reference point in degrees, with the longitude offset shrunk by the cosine
 * of the latitude so east-west degrees match north-south degrees.
 */
package co.melvetro.ot.geospatial.projection;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

public class UniformArc extends MapProjection
{
   private final ICoordinates ref;

   public UniformArc(ICoordinates ref)
   {
      this.ref = ref;
   }

   @Override
   public Point toMap(ICoordinates c)
   {
      return new Point((c.lng() - ref.lng()) * Math.abs(Math.cos(oT.Geometry.deg2rad(c.lat()))), c.lat() - ref.lat());
   }

   @Override
   public ICoordinates fromMap(Point p)
   {
      // The latitude is recovered first because the longitude scale depends on it; at ±90° the
      // cosine is 0 and the longitude becomes infinite or NaN.
      return new Coordinates(p.y + ref.lat(), p.x / Math.abs(Math.cos(oT.Geometry.deg2rad(p.y + ref.lat()))) + ref.lng());
   }
}
