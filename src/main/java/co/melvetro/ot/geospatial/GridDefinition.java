/*
 * Models a regular latitude/longitude lattice over a bounding box, with rows counted north from
 * the south edge and columns east from the west edge. It maps coordinates to lattice points, flat
 * data indices and text tile keys. The constructor validates the box and steps, then setCounts
 * fixes the counts that the index lookups clamp or loop against. The private floor and ceil index
 * helpers feed the tile and box queries, and getCoordsByGridIds turns indices back into
 * coordinates.
 */
package co.melvetro.ot.geospatial;

import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GridDefinition extends BoundingBox {
  /**
   * Measured in grid steps: the constructor uses it as the limit for oT.diffToInteger of
   * span/step, and isGridPoint uses it as the margin allowed outside the lattice.
   */
  public static final double GRID_PRECISION = 0.01;
  public final double deltaLat;
  public final double deltaLng;
  /**
   * Set once by setCounts; point counts include both edges, while dataCellCount multiplies the
   * interval counts alone.
   */
  public int dataPointRowCount, dataPointColCount, dataPointCount, dataCellCount;

  public GridDefinition(final double north, final double south, final double west, final double east, final double deltaLat, final double deltaLng) {
    super(north, south, west, east);
    // A positive step may not exceed its span, so an accepted grid with positive steps has at
    // least two point rows and two point columns.
    if (deltaLat < 0 || deltaLat > north - south || deltaLng < 0 || deltaLng > east - west || north <= south || east <= west || south < -90 || north > 90 || west < -180 || east > 180 ||
            oT.diffToInteger((north - south) / deltaLat) > GRID_PRECISION || oT.diffToInteger((east - west) / deltaLng) > GRID_PRECISION) {
      throw new RuntimeException("Invalid Grid Definition.");
    }
    this.deltaLat = deltaLat;
    this.deltaLng = deltaLng;
    // Must come after the delta assignments, because setCounts divides by them.
    this.setCounts();

  }

  public GridDefinition(final BoundingBox boundingBox, final double deltaLat, final double deltaLng) {
    this(boundingBox.lat_North, boundingBox.lat_South, boundingBox.lng_West, boundingBox.lng_East, deltaLat, deltaLng);
  }

  public GridDefinition(final GridDefinition gridDefinition) {
    this(gridDefinition.lat_North, gridDefinition.lat_South, gridDefinition.lng_West, gridDefinition.lng_East, gridDefinition.deltaLat, gridDefinition.deltaLng);
  }

  private void setCounts() {
    // Example: south 0, north 10, deltaLat 0.5 gives 20 intervals and 21 rows; west 0, east 20,
    // deltaLng 1 gives 21 columns, so there are 441 points and 20 × 20 = 400 cells.
    this.dataPointRowCount = (int) Math.round((this.lat_North - this.lat_South) / this.deltaLat + 1);
    this.dataPointColCount = (int) Math.round((this.lng_East - this.lng_West) / this.deltaLng + 1);
    this.dataPointCount = this.dataPointRowCount * this.dataPointColCount;
    this.dataCellCount = (int) (Math.round((this.lat_North - this.lat_South) / this.deltaLat) * Math.round((this.lng_East - this.lng_West) / this.deltaLng));
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    } else if (!(object instanceof GridDefinition)) {
      return false;
    }
    return this.equals((GridDefinition) object);
  }

  public boolean equals(final GridDefinition gridDefinition) {
    // Deltas are compared exactly, and hashCode hashes the same three parts, so equal grids hash
    // alike.
    return super.equals(gridDefinition) && Double.compare(gridDefinition.deltaLat, this.deltaLat) == 0 && Double.compare(gridDefinition.deltaLng, this.deltaLng) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.deltaLat, this.deltaLng);
  }

  /**
   * The key names the tile whose south-west corner is the floored, clamped row and column of the
   * coordinates.
   */
  public String getTileIdentifierByCoords(final ICoordinates coordinates) {
    return this.getTileIdentiferFromLatLngIds(this.getSouthLatIdByCoords(coordinates), this.getWestLngIdByCoords(coordinates));
  }

  /**
   * Indices outside 0..count-1 are skipped, so an edge tile yields six keys and a corner tile four
   * instead of nine; rows go south first, and columns go west to east.
   */
  public List<String> getSurroundingTileIdentifiersByCoords(final ICoordinates coordinates) {
    final int latId = this.getSouthLatIdByCoords(coordinates);
    final int lngId = this.getWestLngIdByCoords(coordinates);
    final List<String> gridTileIdentifiers = new ArrayList<>(9);
    for (int i = latId - 1; i <= latId + 1; i++) {
      if (i < 0 || i >= this.dataPointRowCount) {
        continue;
      }
      for (int j = lngId - 1; j <= lngId + 1; j++) {
        if (j < 0 || j >= this.dataPointColCount) {
          continue;
        }
        gridTileIdentifiers.add(this.getTileIdentiferFromLatLngIds(i, j));
      }
    }
    return gridTileIdentifiers;
  }

  /**
   * The centre tile comes first, followed by any new key found at the given radius for the angles
   * 0, 90, 180 and 270, so one to five keys are returned; repeats are filtered with
   * String.contains on the ';'-joined text.
   */
  public List<String> getTileIdentifiersByCoordsNRadius(final ICoordinates coordinates, final double radius) {
    String surroundingTiles = this.getTileIdentifierByCoords(coordinates);
    String tileToTest = this.getTileIdentifierByCoords(oT.Geo.getDestination(coordinates, 0, radius));
    surroundingTiles += surroundingTiles.contains(tileToTest) ? "" : ";" + tileToTest;
    surroundingTiles += surroundingTiles.contains(tileToTest = this.getTileIdentifierByCoords(oT.Geo.getDestination(coordinates, 90, radius))) ? "" : ";" + tileToTest;
    surroundingTiles += surroundingTiles.contains(tileToTest = this.getTileIdentifierByCoords(oT.Geo.getDestination(coordinates, 180, radius))) ? "" : ";" + tileToTest;
    surroundingTiles += surroundingTiles.contains(tileToTest = this.getTileIdentifierByCoords(oT.Geo.getDestination(coordinates, 270, radius))) ? "" : ";" + tileToTest;
    final String[] surroundingTileIdsA = surroundingTiles.split(";");
    final List<String> surroundingTileIds = new ArrayList<>(surroundingTileIdsA.length);
    Collections.addAll(surroundingTileIds, surroundingTileIdsA);
    return surroundingTileIds;
  }

  /**
   * The north-west corner gives the top row (held in minLatId) and the west column, and the
   * south-east corner gives the bottom row (maxLatId) and the east column.
   */
  public List<String> getTileIdentifiersByBoundingBox(final BoundingBox boundingBoxToIntersect) {
    final int minLatId = this.getSouthLatIdByCoords(boundingBoxToIntersect.getNorthWestCoords());
    final int maxLatId = this.getSouthLatIdByCoords(boundingBoxToIntersect.getSouthEastCoords());
    final int minLngId = this.getWestLngIdByCoords(boundingBoxToIntersect.getNorthWestCoords());
    final int maxLngId = this.getWestLngIdByCoords(boundingBoxToIntersect.getSouthEastCoords());
// step back one tile where the box edge lies exactly on a tile border
    final int minLatId_ = oT.eq(minLatId * this.deltaLat + this.lat_South, boundingBoxToIntersect.lat_North) ? minLatId - 1 : minLatId;
    // Example: with grid south 0 and deltaLat 1, a box north of 3.0 floors to row 3, whose south
    // edge equals the box edge, so the top row becomes 2.
    final int maxLngId_ = oT.eq(maxLngId * this.deltaLng + this.lng_West, boundingBoxToIntersect.lng_East) ? maxLngId - 1 : maxLngId;
    // These max calls keep one row and one column when a zero-height or zero-width box lies on a
    // border.
    final int maxLatId_ = Math.max(maxLatId, minLatId_);
    final int maxLngId_2 = Math.max(minLngId, maxLngId_);
    final List<String> tiles = new ArrayList<>();
    for (int i = maxLatId; i <= maxLatId_; i++) {
      for (int j = minLngId; j <= maxLngId_2; j++) {
        tiles.add(this.getTileIdentiferFromLatLngIds(i, j));
      }
    }
    return tiles;
  }

  /**
   * Rounds to the nearest point and returns row × dataPointColCount + column; with south 0, west
   * 0, steps of 1 and 21 columns, lat 2.4 and lng 3.6 give 2 × 21 + 4 = 46. Latitude is not
   * clamped.
   */
  public int getDataIndexByCoords(final ICoordinates coords) {
    double lat = coords.lat();
    double lng = coords.lng();
    // A longitude exactly one turn past an edge lands on that edge, so 180 maps to a west edge of
    // -180; any other outside value is kept as it is.
    if (lng < this.lng_West || lng > this.lng_East) {
      if (lng - 360 == this.lng_West) {
        lng = this.lng_West;
      } else if (lng + 360 == this.lng_East) {
        lng = this.lng_East;
      }
    }
    return (int) (Math.round((lat - this.lat_South) / this.deltaLat) * this.dataPointColCount + Math.round((lng - this.lng_West) / this.deltaLng));
  }

  private int getSouthLatIdByCoords(final ICoordinates coordinates) {
    // Floor gives the row at or below the latitude and the north variant's ceil gives the row at
    // or above it; with deltaLat 1, 2.3 gives 2 and 3, while 2.0 gives 2 for both.
    return (int) oT.Geometry.clip(Math.floor((coordinates.lat() - this.lat_South) / this.deltaLat), 0, this.dataPointRowCount - 1);
  }

  private int getNorthLatIdByCoords(final ICoordinates coordinates) {
    return (int) oT.Geometry.clip(Math.ceil((coordinates.lat() - this.lat_South) / this.deltaLat), 0, this.dataPointRowCount - 1);
  }

  private int getWestLngIdByCoords(final ICoordinates coordinates) {
    return (int) oT.Geometry.clip(Math.floor((coordinates.lng() - this.lng_West) / this.deltaLng), 0, this.dataPointColCount - 1);
  }

  private int getEastLngIdByCoords(final ICoordinates coordinates) {
    return (int) oT.Geometry.clip(Math.ceil((coordinates.lng() - this.lng_West) / this.deltaLng), 0, this.dataPointColCount - 1);
  }

  private boolean isGridPoint(final ICoordinates coordinates) {
    final double lat = (coordinates.lat() - this.lat_South) / this.deltaLat;
    final double lng = (coordinates.lng() - this.lng_West) / this.deltaLng;
    // The point must lie within GRID_PRECISION steps of the lattice range, and its
    // oT.diffToInteger offset on each axis, scaled back to degrees, must not exceed
    // COORINATES_STEP_SIZE.
    return lat >= -GRID_PRECISION && lat <= this.dataPointRowCount - 1 + GRID_PRECISION && lng >= -GRID_PRECISION && lng <= this.dataPointColCount - 1 + GRID_PRECISION && oT.diffToInteger(lat) * this.deltaLat <= Coordinates.COORINATES_STEP_SIZE && oT.diffToInteger(lng) * this.deltaLng <= Coordinates.COORINATES_STEP_SIZE;
  }

  private String getTileIdentiferFromLatLngIds(final int latId, final int lngId) {
    // Edges are listed north, west, south, east; with south 0, west 0, steps of 1, latId 2 and
    // lngId 3, the key N3.0E3.0N2.0E4.0 becomes N3E3N2E4, and an edge of -1.5 is written W1.5.
    final double north = this.lat_South + (latId + 1) * this.deltaLat;
// hemisphere letters stand in for the sign, so only absolute values are appended
    String tileIdentifier = new StringBuilder(north >= 0 ? "N" : "S").append(Math.abs(north)).toString();
    final double west = this.lng_West + lngId * this.deltaLng;
    tileIdentifier = new StringBuilder(tileIdentifier).append(west >= 0 ? "E" : "W").append(Math.abs(west)).toString();
    final double south = north - this.deltaLat;
    tileIdentifier = new StringBuilder(tileIdentifier).append(south >= 0 ? "N" : "S").append(Math.abs(south)).toString();
    final double east = west + this.deltaLng;
    tileIdentifier = new StringBuilder(tileIdentifier).append(east >= 0 ? "E" : "W").append(Math.abs(east)).toString();
    // This strips ".0" from whole-degree values only, so a value such as 1.05 keeps its digits.
    return tileIdentifier.replaceAll("\\.0(?=[NSEW]|$)", "");
  }

  public Coordinates getClosestGridCoords(final ICoordinates coordinates) {
    // The limit here is count-1, so a coordinate beyond the north or east edge yields the
    // nearest edge point.
    final int latId = (int) oT.Geometry.limit(Math.round((coordinates.lat() - this.lat_South) / this.deltaLat), 0, this.dataPointRowCount - 1);
    final int lngId = (int) oT.Geometry.limit(Math.round((coordinates.lng() - this.lng_West) / this.deltaLng), 0, this.dataPointColCount - 1);
    return this.getCoordsByGridIds(latId, lngId);
  }

  public ICoordinates[] getSurroundingGridCoords(final ICoordinates coordinates) {
    // A matching coordinate is returned itself, not snapped to the point.
    if (this.isGridPoint(coordinates)) {
      return new ICoordinates[] { coordinates };
    }
    // Capping at count-2 keeps the +1 neighbours inside the lattice on the north and east edges;
    // corners come back south-west, south-east, north-west, north-east.
    final int southLatId = Math.min(this.getSouthLatIdByCoords(coordinates), this.dataPointRowCount - 2);
    final int westLngId = Math.min(this.getWestLngIdByCoords(coordinates), this.dataPointColCount - 2);
    final ICoordinates[] coordArray = new ICoordinates[4];
    coordArray[0] = this.getCoordsByGridIds(southLatId, westLngId);
    coordArray[1] = this.getCoordsByGridIds(southLatId, westLngId + 1);
    coordArray[2] = this.getCoordsByGridIds(southLatId + 1, westLngId);
    coordArray[3] = this.getCoordsByGridIds(southLatId + 1, westLngId + 1);

    return coordArray;
  }

  public List<Coordinates> getCoordsByBoundingBox(final BoundingBox boundingBox, final boolean outwards) {
    final List<Coordinates> coordsList = new ArrayList<>();
    final BoundingBox intersection = this.intersection(boundingBox);
    if (intersection != null) {
      final Coordinates northWestCoords = intersection.getNorthWestCoords();
      final Coordinates southEastCoords = intersection.getSouthEastCoords();
      // Outwards rounds away from the intersection so the points enclose it, while inwards keeps
      // only the points inside it. With step 1 and latitudes 2.3 to 5.7, outwards gives rows 2 to
      // 6 and inwards gives rows 3 to 5; inwards on 2.3 to 2.7 gives the range 3 to 2, which is
      // empty.
      final int maxLatId = outwards ? this.getNorthLatIdByCoords(northWestCoords) : this.getSouthLatIdByCoords(northWestCoords);
      final int minLatId = outwards ? this.getSouthLatIdByCoords(southEastCoords) : this.getNorthLatIdByCoords(southEastCoords);
      final int minLngId = outwards ? this.getWestLngIdByCoords(northWestCoords) : this.getEastLngIdByCoords(northWestCoords);
      final int maxLngId = outwards ? this.getEastLngIdByCoords(southEastCoords) : this.getWestLngIdByCoords(southEastCoords);
      for (int l = minLatId; l <= maxLatId; l++) {
        for (int j = minLngId; j <= maxLngId; j++) {
          coordsList.add(this.getCoordsByGridIds(l, j));
        }
      }
    }
    return coordsList;
  }

  public List<Coordinates> getCoordsByBoundingBox(final BoundingBox boundingBox) {
    return this.getCoordsByBoundingBox(boundingBox, false);
  }

  private Coordinates getCoordsByGridIds(final int latId, final int lngId) {
    return new Coordinates(this.lat_South + latId * this.deltaLat, this.lng_West + lngId * this.deltaLng);
  }

}
