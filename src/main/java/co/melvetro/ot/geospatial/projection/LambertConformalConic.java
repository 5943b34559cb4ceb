/*
 * Projects latitude and longitude in degrees onto a cone cut by two standard parallels, and maps
 * points on it back to degrees. The constructor works out the cone constant n, the scale F and the
 * radius rho0 at the reference latitude once. toMap and fromMap then only read these. Because y is
 * measured from rho0 and the angle from lng0, the reference point lands at (0, 0).
 */
package co.melvetro.ot.geospatial.projection;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

public class LambertConformalConic extends MapProjection
{
   private final double n;
   private final double F;
   private final double lng0;
   private final double rho0;

   public LambertConformalConic(BoundingBox bbox)
   {
      // The standard parallels sit one quarter and three quarters of the way up the box; for south
      // 40 and north 60 this gives lat1 = 60*0.25 + 40*0.75 = 45 and lat2 = 55.
      this(bbox.getCenter(), bbox.lat_North * 0.25 + bbox.lat_South * 0.75, bbox.lat_North * 0.75 + bbox.lat_South * 0.25);
   }

   public LambertConformalConic(ICoordinates refLngLat, double lat1, double lat2)
   {
      double φ0 = oT.Geometry.deg2rad(refLngLat.lat());
      this.lng0 = oT.Geometry.deg2rad(refLngLat.lng());

      double φ1 = oT.Geometry.deg2rad(lat1);
      double φ2 = oT.Geometry.deg2rad(lat2);

      double α1 = φ1 / 2 + Math.PI / 4;
      double tan1 = Math.tan(α1);

      double n;
      // Equal absolute latitudes take the single-parallel cone n = sin φ1; when both parallels
      // coincide, the general formula below would be log(1)/log(1) = 0/0.
      if(Math.abs(φ1) == Math.abs(φ2))
         n = Math.sin(φ1);
      else
      {
         double α2 = φ2 / 2 + Math.PI / 4;
         double tan2 = Math.tan(α2);
         n = Math.log(Math.cos(φ1) / Math.cos(φ2)) / Math.log(tan2 / tan1);
      }

      // savePow keeps the sign when tan1 is negative, so F stays a real number instead of NaN.
      double F = Math.cos(φ1) * savePow(tan1, n) / n;
      double rho0 = calcRho(φ0, n, F);
      this.n = n;
      this.F = F;
      this.rho0 = rho0;
   }

   private double calcRho(double l, double n, double F)
   {
      // The cotangent raised to n is the same as tan(l/2 + π/4)^-n, so rho shrinks towards the
      // pole the cone opens from.
      return oT.Geo.EARTH_RADIUS * F * savePow(1 / Math.tan((l / 2) + (Math.PI / 4)), n);
   }

   private double savePow(double base, double exp)
   {
      // Math.pow returns NaN for a negative base with a non-integer exponent, so the power is
      // taken of the magnitude and the sign put back; for example (-8, 1/3) gives -2.
      return base >= 0 ? Math.pow(base, exp) : Math.pow(-1 * base, exp) * -1;
   }

   private double calcRho(double φ)
   {
      return calcRho(φ, n, F);
   }

   @Override
   public Point toMap(ICoordinates coords)
   {
      double lat = oT.Geometry.deg2rad(coords.lat());
      double lng = oT.Geometry.deg2rad(coords.lng());
      double rho = calcRho(lat);
      // Longitude differences are scaled by n because the unrolled cone covers an angle of only n
      // times 2π.
      double theta = n * (lng - lng0);
      double x = rho * Math.sin(theta);
      // Subtracting from rho0 puts the reference latitude at y = 0 and makes y grow towards the
      // cone's apex.
      double y = rho0 - rho * Math.cos(theta);
      return new Point(x, y);
   }

   @Override
   public ICoordinates fromMap(Point p)
   {
      // rho takes the sign of n, so for a cone with negative n the inverse power below gets a
      // negative radius to match the one calcRho produced.
      double rho = Math.signum(n) * Math.sqrt(Math.pow(p.x, 2) + Math.pow((rho0 - p.y), 2));
      double theta = Math.atan(p.x / (rho0 - p.y));
      // Inverts calcRho: (R*F/rho)^(1/n) recovers tan(φ/2 + π/4), and 2*atan(...) - π/2 turns it
      // back into φ.
      double lat = Math.atan(Math.pow((oT.Geo.EARTH_RADIUS * F) / rho, 1 / n)) * 2 - Math.PI / 2;
      double lng = lng0 + theta / n;
      return new Coordinates(oT.Geometry.rad2deg(lat), oT.Geometry.rad2deg(lng));
   }
}
