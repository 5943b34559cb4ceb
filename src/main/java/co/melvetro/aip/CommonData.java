/*
 * Reads AIP records of type T from a file, line by line, into an in-memory list and answers
 * queries on that list. Subclasses supply the file name template, whether records span several
 * lines, how to parse and validate them, and the matching rules. The constructor resolves the file
 * name and calls loadAllToList, so every loading hook runs before the subclass's own field
 * initialisers and must not rely on them. Queries stream the list in parallel, with an optional
 * IDataFilter. isPolygonDataType decides whether items are cast to PointDataType or to
 * PolygonDataType.
 */
package co.melvetro.aip;

import android.content.Context;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class CommonData<T extends DataType<?>> implements SizeOf {
	/**
	 * a generic class to select aip objects (airports, vrps, airpaces) based on various filters.
	 */
	protected int iDataVersion = 1;
	/**
	 * Stays null unless the first line starts with "Avia".
	 */
	protected Date cycle=null;
	protected final String sFileOrIdentifier;
	private final String sFileName;
	private List<T> items = null;
	/**
	 * Item being built during reading; kept as a field because the reading lambdas cannot assign
	 * local variables.
	 */
	private T nItem = null;
	/**
	 * Counts header lines consumed: one for multi-line files, two for single-line files, where
	 * only the first is parsed as header.
	 */
	private int bSkippedLines = 0;
	/**
	 * Two-character qualifier that starts a new record; compared against the upper-cased start of
	 * each line.
	 */
	private String multiLineNewItemQualifier;
	private String[] fields;

	/**
	 * Initializes the object and reads the data from the file into a list. Single-line data types hold one item per line, multi-line data types (e.g. airspaces) spread each item over several lines.
	 * @param context Activity or service context
	 * @param sFileOrIdentifier the filename or the AIP tile identifier. in the latter case the file name template gets used.
	 */
	public CommonData(Context context, String sFileOrIdentifier){
		// A name ending in ".aip" is used as the file path, and the initial AIP is copied from
		// assets first if it is missing; otherwise the tile id fills "{tileid}", e.g. template
		// "aip/{tileid}/airports.aip" with "X1" gives "aip/X1/airports.aip".
		this.sFileOrIdentifier = sFileOrIdentifier;
		if(sFileOrIdentifier.endsWith(".aip")){
			if(!oT.IO.doesFileExist(context,sFileOrIdentifier))Tools.copyInitialAIPFromAssets(context);
			sFileName = sFileOrIdentifier;
		}else {
			sFileName = getFileNameTemplate().replace("{tileid}",sFileOrIdentifier);
		}

		loadAllToList(context);
	}

	@Override
	public int sizeOf() {
		// Estimates 4 bytes per file-name character plus 12 fixed, then adds each item's own
		// estimate; items must already be loaded.
		int memory =sFileName.length()*4+12;
		for (T item : items)memory += item.sizeOf();
		return memory;
	}

	protected abstract String getFileNameTemplate();
	protected abstract boolean checkMultiLineItem(T item);
	protected abstract T readSingleLineItem(Context context, String[] fields);
	protected abstract T instantiateNewMultiLineItem();
	public abstract boolean filterByKey(T item, String Key);
	protected abstract boolean isMultiLineDataType();
	protected abstract boolean isPolygonDataType();
	protected abstract boolean filterByIdent(T item, String key);
	protected abstract String getMultiLineNewItemQualifier();

	public List<T> getList(){return items;}

	public boolean hasData(){
		return this.items!=null && !this.items.isEmpty();
	}

	private synchronized void loadAllToList(Context context) {
		items = new ArrayList<>();
		bSkippedLines = 0;
		multiLineNewItemQualifier = getMultiLineNewItemQualifier();
		if (this.isMultiLineDataType()) {//each item spans multiple lines
			nItem = instantiateNewMultiLineItem();
			oT.IO.readFileByLine(context, sFileName, currentLine	-> {
				// After the header, lines of two characters or fewer are ignored; longer ones are
				// split into an upper-cased two-character qualifier and the trimmed rest, which
				// the current item reads, so multi-line items must be PolygonDataType.
				if (bSkippedLines>0 && currentLine.length()>2) {
 					String qualifier = currentLine.toUpperCase().substring(0,2);
					// A new-item qualifier first flushes the previous item and starts a fresh one,
					// so this line becomes the new item's first field; on the first record the
					// initial empty item is flushed too, so checkMultiLineItem must reject it.
					if(qualifier.equals(multiLineNewItemQualifier)){
						//Save existing one if needed...
						checkMultiLineItemAndAdd2List(nItem);
						//then reset for a new item
						nItem = instantiateNewMultiLineItem();
					}
					((PolygonDataType)nItem).readDataField(qualifier,currentLine.substring(2).trim());
				} else if(bSkippedLines==0){//Process first line
					readFirstLine(currentLine);
					bSkippedLines = 1;
				}

			});
			//Also process item at the end!
			checkMultiLineItemAndAdd2List(nItem);
		} else {//each row has a single line of data: read all values in the array
			oT.IO.readFileByLine(context, sFileName, currentLine -> {
				if(bSkippedLines>1){
					//Process other lines
					fields = currentLine.split(",");
					nItem = readSingleLineItem(context, fields);
					if (nItem != null) items.add(nItem);
				}else {//Process first line
					if(bSkippedLines==0) {
						readFirstLine(currentLine);
					}
					bSkippedLines++;
				}
			});

		}
	}

	/**
	 * Only a first line starting with "Avia" sets the version and cycle; otherwise iDataVersion
	 * stays 1 and cycle stays null.
	 */
	protected void readFirstLine(String currentLine){
		if(currentLine.startsWith("Avia")) {//Read version at first line
			iDataVersion = Tools.getVersionFromDataString(currentLine);
			cycle = Tools.getCycleFromDataString(currentLine);
		}//else ignore first row(s)
	}

	private void checkMultiLineItemAndAdd2List(T item){
		if(checkMultiLineItem(item)) items.add(item);
	}

	/**
	 * Compares ids with equals and returns null when nothing matches; because the parallel stream
	 * is unordered, which of several items sharing an id comes back is not fixed.
	 */
	public T getByID(Object id){
		return getList().parallelStream().unordered().filter(item -> item.id.equals(id)).findFirst().orElse(null);
	}
	
	/**
	 * Returns null for polygon types or an empty key; the key is upper-cased. Without a reference
	 * point any match is returned; with one, the match nearest by oT.Geo.getDistance is returned.
	 * The cast to TPoint is unchecked, so the caller picks the type.
	 */
	public <TPoint extends PointDataType<?>> TPoint getByIdent(String key, ICoordinates dist1Point){
		return !(this.isPolygonDataType()) && !key.isEmpty()?
			(dist1Point == null?
				(TPoint)getList()
				.parallelStream()
				.unordered()
				.filter(item -> filterByIdent(item, key.toUpperCase()))
				.findAny()
				.orElse(null):
				(TPoint)getList()
				.parallelStream()
				.unordered()
				.filter(item -> filterByIdent(item, key.toUpperCase()))
				.min(Comparator.comparingDouble(item -> oT.Geo.getDistance(((PointDataType<?>) item).coords, dist1Point)))
				.orElse(null)
		):
		null;
		 
	}

	public <TPoint extends PointDataType<?>> TPoint getByIdent(String key){
		return getByIdent(key, null);
	}

	/**
	 * A blank term yields an empty list; a null filter lets every item through; iMaxCount of zero
	 * or less means no limit, and with a limit the kept subset is not fixed since the stream is
	 * unordered.
	 */
	public List<T> getByKey(String sSearchTerm, IDataFilter<T> filter, int iMaxCount){
		String sSearchTermUC = sSearchTerm.trim().toUpperCase();
		if(sSearchTermUC.isEmpty()) return new ArrayList<>(0);
		Stream<T> stream = getList().parallelStream().unordered()
				.filter(item -> (filter == null || filter.isItemEnabled(item)))
				.filter(item -> filterByKey(item, sSearchTermUC));
		if(iMaxCount>0)stream = stream.limit(iMaxCount);
		return stream.collect(Collectors.toList());
	}

	/**
	 * Polygon types always yield an empty list; the radius test is inclusive (distance <=
	 * fRadiusMeters).
	 */
	public List<T> getWithinRadius(ICoordinates point, double fRadiusMeters, IDataFilter<T> filter, int iMaxCount){

		if(this.isPolygonDataType()) return new ArrayList<>(0);
		Stream<T> stream = getList().parallelStream().unordered()
				.filter(item -> (filter == null || filter.isItemEnabled(item)))
				.filter((item) -> oT.Geo.getDistance(point, ((PointDataType<?>) item).coords) <= fRadiusMeters);
		if(iMaxCount>0)stream = stream.limit(iMaxCount);
		return stream.collect(Collectors.toList());
	}

	/**
	 * Polygon items match when their bounding box overlaps the box; point items match when their
	 * coordinates lie inside it.
	 */
	public List<T> getByBoundingBox(BoundingBox boundingBox, IDataFilter<T> filter){
		if(this.isPolygonDataType())
			return getList().parallelStream()
					.filter(item -> filter == null || filter.isItemEnabled(item))
					.filter((item) -> ((PolygonDataType) item).BoundingBox.overlapsBoundingBox(boundingBox))
					.collect(Collectors.toList());

		return getList().parallelStream()
				.filter(item -> filter == null || filter.isItemEnabled(item))
				.filter((item) -> boundingBox.areCoordsInside(((PointDataType<?>) item).coords))
				.collect(Collectors.toList());
	}

	/**
	 * Polygon items are tested by contour overlap, using their bounding box as a polygon when they
	 * have no polygon; point items are tested by inclusion.
	 */
	public List<T> getByPolygon(Polygon polygon, IDataFilter<T> filter){
		if(this.isPolygonDataType())
			return getList().parallelStream()
					.filter(item -> filter == null || filter.isItemEnabled(item))
					.filter(
							(AGItem) -> polygon.overlapsContour(((PolygonDataType) AGItem).Polygon != null ? ((PolygonDataType) AGItem).Polygon : ((PolygonDataType) AGItem).BoundingBox.toPolygon())//Check intersection of polygon1 border with poligon2...
					)
					.collect(Collectors.toList());

		return getList().parallelStream()
				.filter(item -> filter == null || filter.isItemEnabled(item))
				.filter(
						(AGItem) -> polygon.isInside(((PointDataType<?>) AGItem).coords)//Check inclusion...
				)
				.collect(Collectors.toList());
	}
	
	/**
	 * Point types yield an empty list. The bounding box is checked first; only Airspace items must
	 * also lie inside their polygon, and other polygon types match on the box alone.
	 */
	public <TPoly extends PolygonDataType> List<TPoly> getByCoords(ICoordinates point){
		if(!this.isPolygonDataType()) return new ArrayList<>(0);
		return
			(List<TPoly>) (List) getList()
				.parallelStream()
				.unordered()
				.filter(item -> ((PolygonDataType) item).BoundingBox.areCoordsInside(point))
				.filter(item -> !(item instanceof Airspace) || ((PolygonDataType) item).Polygon.isInside(point.point()))
				.collect(Collectors.toList());
	}
}
