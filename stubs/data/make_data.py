#!/usr/bin/env python3
"""Writes the small sample data served by stubs/server/StandInServer (made for this project; the
aeronautical, weather and NOTAM texts are samples, not for navigation). Output is deterministic:
    python3 stubs/data/make_data.py
files/: the data server's folders (aip/, maps/, terrain/, weather/<provider>/), each with a
meta.json holding the index header; the server lists the data files into the index itself
(with their count as the AIP and maps tile_count).
api/: records for the web API (weather, NOTAMs, sync limits, survey) and tiles/<density>/."""
import io, json, math, os, sqlite3, struct, zipfile, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
TILE = "N55E5N50E10"                      # 5 x 5 degree tile of the AIP grid around Frankfurt
CYCLE, CYCLE_ISO = "23.01.2025", "2025-01-23T00:00:00.000"
WORLD = {"lat_North": 90, "lat_South": -90, "lng_West": -180, "lng_East": 180}


def put(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data if isinstance(data, bytes) else data.encode())


def put_json(path, obj):
    put(path, json.dumps(obj, indent=1) + "\n")


def zipped(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, (2025, 1, 23, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
    return buf.getvalue()


def png(fill, edge):
    """256 x 256 two-colour PNG: a tint with a one-pixel edge."""
    row_edge = b"\0" + b"\xff" * 32
    row = b"\0" + bytes([0x80]) + b"\0" * 30 + b"\x01"
    raw = row_edge + row * 254 + row_edge
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(fill + edge)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def gdf(content, elements, south, west, delta, length, dims, values):
    """Gridded Data File v1 as GriddedDataFile reads it (big-endian, 50-byte strings)."""
    s = lambda t: t.encode("ascii").ljust(50, b" ")
    out = struct.pack(">H", 1) + s(content) + struct.pack(">H", elements)
    out += struct.pack(">6d", south, west, delta, delta, length, length) + struct.pack(">H", len(dims))
    for name, vals in dims:
        out += s(name) + struct.pack(">H", len(vals)) + b"".join(s(v) for v in vals)
    return out + struct.pack(">%df" % len(values), *values)


def grid_points(delta, length):
    n = int(round(length / delta)) + 1
    return [(50 + r * delta, 5 + c * delta) for r in range(n) for c in range(n)]   # rows from the south


def aip():
    head = "Avia Map %s v18 (" + CYCLE + ")\n"
    airports = head % "airports" + "ICAO,IATA,TYPE,LAT,LNG,ELEV_FT,COUNTRY,NAME,ID,SCHEDULED,RUNWAYS,FREQUENCIES,NATIONAL_ID,WEATHER,WEATHER_ICAO,USAGE\n" \
        "EDDF,FRA,L,50.0333,8.5706,364,DE,FRANKFURT/MAIN,EDDF,Y," \
        "1$07C/25C$13123$197$C$A$07C$69$Y$110700$25C$249$Y$110300§2$18/36$13123$148$C$A$18$180$Y$$36$360$N$," \
        "119900$TWR§121900$GND§118025$ATIS,,Y,EDDF,P\n" \
        "EDFE,,S,50.0008,8.6436,384,DE,EGELSBACH,EDFE,N,3$09/27$2756$66$A$A$09$86$Y$$27$266$Y$,118400$INFO,,N,EDDF,P\n"
    navaids = head % "navaids" + "ID,IDENT,NAME,TYPE,FREQ_KHZ,LAT,LNG,ELEV_FT,COUNTRY,DME_KHZ,DME_CHANNEL,SLAVED_VAR,MAG_VAR,USAGE,POWER,AIRPORT,RANGE_M\n" \
        "FFM,FFM,FRANKFURT,W,114200,50.0536,8.6372,400,DE,114200,89X,1.0,3.5,B,H,EDDF,240000\n"
    vrp = head % "reporting points" + "ID,IDENT,LAT,LNG,TYPE\nEDFE-N,EDFE N,50.0167,8.6500,M\n"
    airspaces = head % "airspaces" + "AC D\nAN FRANKFURT CTR\nID 1\nAL GND\nAH 2500 FT MSL\nPB 50.15 8.40, 49.95 8.75\n" \
        "PP 50.15 8.40\nPP 50.15 8.75\nPP 49.95 8.75\nPP 49.95 8.40\nAT 50.11 8.66, 1000, 0, C\n"
    patterns = head % "traffic patterns" + "TC MOT\nTA EDDF\nTR 07C/25C\nID 1\nTH 1500 FT MSL\nPB 50.09 8.55, 50.07 8.60\n" \
        "DP 50.09 8.55\nDP 50.09 8.60\nDP 50.07 8.60\nDP 50.07 8.55\nDP 50.09 8.55\n"
    put("files/aip/%s.aia" % TILE, zipped([("airports.aip", airports), ("navaids.aip", navaids),
                                           ("vrp.aip", vrp), ("airspaces.aip", airspaces), ("patterns.aip", patterns)]))
    put_json("files/aip/meta.json", {"meta": {"version": 18, "cycle": "23.1.2025", "bounding_box": WORLD,
                                              "delta_lat": 5, "delta_lng": 5}})


def maps():
    path = os.path.join(ROOT, "files/maps/%s_z7_z8.mbtiles" % TILE)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("PRAGMA page_size=1024; CREATE TABLE metadata (name TEXT, value TEXT);"
                     "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);"
                     "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);")
    meta = {"name": TILE, "type": "baselayer", "version": "1", "description": "sample base map", "format": "png",
            "bounds": "5,50,10,55", "minzoom": "7", "maxzoom": "8", "updated": CYCLE}
    db.executemany("INSERT INTO metadata VALUES (?, ?)", sorted(meta.items()))
    image = png([236, 232, 220], [200, 196, 184])
    for z in (7, 8):
        n = 2 ** z
        col = lambda lng: int((lng + 180) / 360 * n)
        row = lambda lat: int((1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n)
        for x in range(col(5), col(10 - 1e-9) + 1):
            for y in range(row(55), row(50 + 1e-9) + 1):
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, x, n - 1 - y, image))   # TMS rows
    db.commit()
    db.execute("VACUUM")
    db.close()
    put_json("files/maps/meta.json", {
        "meta": {"version": 5, "bounding_box": WORLD, "delta_lat": 5, "delta_lng": 5,
                 "layer_count": 1, "zoom_min": 7, "zoom_max": 8},
        "layers": [{"id": 1, "zoom_min": 7, "zoom_max": 8}], "cycle": "23.1.2025"})


def terrain():
    # elevation in metres: a ridge in the north-west over a plain
    heights = [100 + 700 * math.exp(-((lat - 50.3) ** 2 + (lng - 8.3) ** 2) / 0.2) for lat, lng in grid_points(0.5, 5)]
    put("files/terrain/%s.gdf" % TILE, gdf("TERRAIN", 1, 50, 5, 0.5, 5, [("ELEVATION", ["VALUE"])], heights))
    put_json("files/terrain/meta.json", {"version": 1, "cycle": CYCLE_ISO, "grid": dict(WORLD, deltaLat=5, deltaLng=5)})


def weather():
    times = ["23.01.2025 12:00", "23.01.2025 15:00"]
    pts = grid_points(1, 5)
    field = lambda a, b: [a + b * (lat - 50) for lat, _ in pts]
    d2 = [("PARAMETER", ["PRECIPITATION", "CEILING AGL", "WIND SPEED GUSTS"]), ("TIME", times)]
    v2 = [v for p in ((0, 0.4), (800, 150), (8, 1.5)) for t in range(2) for v in field(p[0] + t * p[1], p[1])]
    layers = ["ENTIRE ATMOSPHERE", "WMO LOW LAYER", "WMO MEDIUM LAYER", "WMO HIGH LAYER"]
    d3 = [("PARAMETER", ["CLOUD COVER"]), ("TIME", times), ("SURFACE", layers)]
    v3 = [v for t in range(2) for s in range(4) for v in field(60 - 10 * s + 5 * t, 4)]
    wind_levels = ["SURFACE", "FLIGHT LEVEL 50", "FLIGHT LEVEL 100"]
    dw = [("PARAMETER", ["WIND"]), ("TIME", times), ("SURFACE", wind_levels)]
    vw = [v for t in range(2) for s in range(3) for _ in pts for v in (4.0 + 3 * s + t, 1.0 + s)]   # u, v in m/s
    files = [("WEATHER DATA 2D", 1, d2, v2), ("WEATHER DATA 3D LOW RES", 1, d3, v3), ("WEATHER DATA 3D WIND", 2, dw, vw)]
    put("files/weather/DWD_ICON_EU/%s.gda" % TILE, zipped(
        [("gda.json", json.dumps({"formatVersion": 1, "contentName": "WEATHER DWD_ICON_EU"}))]
        + [("files/%s.gdf" % name, gdf(name, el, 50, 5, 1, 5, dims, vals)) for name, el, dims, vals in files]))
    put_json("files/weather/DWD_ICON_EU/meta.json", {"version": 1, "cycle": "2025-01-23T12:00:00.000",
                                                      "grid": {"lat_North": 70, "lat_South": 30, "lng_West": -20,
                                                               "lng_East": 40, "deltaLat": 5, "deltaLng": 5}})


def api():
    m = lambda icao, t, text: {"provider": "SAMPLE", "date": "2025-01-23T%s:00.000" % t, "data": text}
    put_json("api/weather.json", {
        "EDDF": {"TAF": m("EDDF", "11:00", "TAF EDDF 231100Z 2312/2418 24012KT 9999 BKN035 TEMPO 2315/2320 4000 RA BKN012"),
                 "METARs": [m("EDDF", "12:20", "METAR EDDF 231220Z 24011KT 9999 FEW030 BKN045 08/03 Q1012 NOSIG"),
                            m("EDDF", "11:50", "METAR EDDF 231150Z 24010KT 9999 BKN040 07/03 Q1012 NOSIG")]},
        "EDFE": {"METARs": [m("EDFE", "12:20", "METAR EDFE 231220Z 25009KT 9999 SCT035 08/02 Q1012")]}})
    q = "A%s/25 NOTAMN Q) EDGG/%s/IV/NBO/A/000/999/%s005 A) %s B) 2501200600 C) %s E) %s"
    n = lambda *f: {"issued": "2025-01-20T06:00:00.000", "notam": q % f, "provider": "SAMPLE"}
    put_json("api/notam.json", {
        "EDDF": [n("0101", "QMRLC", "5002N00834E", "EDDF", "2503312359", "RWY 18 CLSD FOR MAINT."),
                 n("0102", "QMXLC", "5002N00834E", "EDDF", "2502282359 EST", "TWY N2 CLSD.")],
        "EDFE": [n("0103", "QFAXX", "4958N00839E", "EDFE", "PERM", "PPR FOR ACFT ABOVE 2000KG MTOW.")]})
    put_json("api/sync.json", {"user_wp": 1000, "ac_model": 100, "route": 1000, "route_folder": 200})
    # open, with one route to plan (ORIGIN,DESTINATION) and one to rate (a route as the app stores it,
    # round EDDF by the FFM VOR: all its legs lie in the tile, as a route to rate needs)
    eddf = {"airport": {"id": "EDDF", "coords": {"x": 8.5706, "y": 50.0333}}}
    rate = json.dumps({"uid": -1, "Name": "", "legs": [eddf, {"navaid": {"id": "FFM", "coords": {"x": 8.6372, "y": 50.0536}}}, eddf]},
                      separators=(",", ":"))
    put_json("api/survey.json", {"open": True, "minimumVersion": 0, "requiredTiles": [],
                                 "settings": {"messages": {}, "routesToPlan": ["EDFE,EDDF", "EDDF,EDFE"], "routesToRate": [rate],
                                              "surveyUrl": "https://survey.example/?id={id}"}})
    for density, fill in (("mdpi", [221, 235, 247]), ("xxhdpi", [221, 247, 230])):
        for x in (268, 269):
            for y in (338, 339):      # TMS rows of zoom 9 around Frankfurt
                put("api/tiles/%s/9/%d/%d.png" % (density, x, y), png(fill, [120, 140, 160]))


if __name__ == "__main__":
    aip(), maps(), terrain(), weather(), api()
