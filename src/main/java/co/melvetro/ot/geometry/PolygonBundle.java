package co.melvetro.ot.geometry;

/**
 * A bundle of POLYGONS. In theory, there's no restriction to what two overlapping POLYGONS of a BUNDLE can be in a bundle.
 * In practice, the POLYGONS won't appear inside a hole in another BasePolygonBundle, otherwise the hole would effectively be filled.
 */
public class PolygonBundle extends BasePolygonBundle<Polygon>
{

}
