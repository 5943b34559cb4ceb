#!/usr/bin/env python3
"""Writes the app's bundled assets (made for this project, deterministic):
    python3 build/make_assets.py
src/main/assets/world.mbtiles: the world map WorldMap copies on first start, zoom 0-3 (a phone screen needs zoom 3 to be filled), land and sea
  in two colours from the coarse coastlines below (not for navigation);
src/main/assets/world/index.json, aip/index.json: the seed indices MapIndex and the AIP code copy
  before the first index update from the data server (grid and version, no tiles yet)."""
import json, math, os, sqlite3, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
WORLD = {"lat_North": 90, "lat_South": -90, "lng_West": -180, "lng_East": 180}
SEA, LAND = [170, 211, 223], [242, 239, 233]
# (lng, lat) rings, filled even-odd: the inland seas toggle back to sea
RINGS = [
    [(-168, 66), (-162, 70), (-156, 71.5), (-140, 70), (-128, 70), (-110, 73), (-95, 72), (-82, 73), (-80, 63), (-92, 57),
     (-82, 52), (-78, 58), (-70, 60), (-64, 60), (-55, 52), (-60, 47), (-67, 44), (-70, 41), (-76, 37), (-76, 35), (-81, 31),
     (-80, 25), (-83, 29), (-90, 30), (-97, 27), (-97, 22), (-91, 19), (-87, 21), (-88, 16), (-83, 15), (-83, 10), (-78, 8),
     (-80, 7), (-86, 11), (-92, 15), (-105, 20), (-110, 24), (-112, 30), (-117, 32), (-124, 40), (-124, 48), (-130, 55),
     (-138, 59), (-150, 60), (-158, 57), (-165, 55), (-158, 59), (-165, 62)],
    [(-78, 8), (-72, 12), (-62, 10), (-52, 5), (-50, 0), (-35, -5), (-39, -13), (-41, -22), (-48, -26), (-53, -34), (-58, -38),
     (-65, -41), (-65, -45), (-68, -50), (-68, -55), (-73, -53), (-75, -45), (-73, -37), (-71, -30), (-70, -18), (-76, -14),
     (-81, -6), (-80, -1), (-77, 4)],
    [(-17, 21), (-13, 28), (-6, 36), (10, 37), (11, 33), (20, 31), (32, 31), (34, 28), (43, 12), (51, 12), (51, 10), (40, -2),
     (40, -15), (35, -24), (32, -29), (27, -34), (20, -35), (18, -32), (12, -18), (13, -7), (9, -1), (9, 4), (4, 6), (-8, 4),
     (-13, 8), (-17, 14)],
    [(-5, 36), (-9, 37), (-9, 43), (-2, 43.5), (-1, 46), (-4.5, 48), (-1, 49.5), (2, 51), (4, 52), (8, 53.5), (8.5, 57),
     (10.5, 57.5), (10, 54), (14, 54), (21, 55), (21, 57), (24, 59), (30, 60), (23, 60), (21, 61), (22, 65), (25, 65.5),
     (21, 64), (17, 61), (19, 60), (16, 57), (14, 55.5), (12, 56), (11, 59), (5, 58.5), (5, 62), (14, 67), (20, 70), (30, 70),
     (41, 67), (44, 68), (60, 69), (68, 72), (80, 73), (100, 77), (112, 74), (130, 71), (140, 72), (160, 70), (180, 69),
     (180, 65), (178, 64), (163, 60), (157, 51), (155, 59), (142, 59), (135, 54), (140, 48), (129, 42), (129, 35), (127, 39),
     (122, 40), (117, 39), (122, 37), (120, 31), (122, 29), (111, 21), (106, 20), (109, 12), (105, 9), (100, 13), (103, 1.5),
     (98, 8), (98, 16), (94, 16), (92, 22), (87, 21), (80, 15), (77, 8), (73, 17), (69, 22), (67, 25), (61, 25), (57, 25.5),
     (56, 27), (51, 28), (48, 30), (50, 26), (51, 24), (56, 26), (59, 22.5), (55, 17), (52, 16), (45, 13), (43, 13), (39, 21),
     (35, 28), (32.5, 30), (32, 31), (35, 33), (36, 36), (30, 36.5), (27, 37), (26, 40), (23, 40), (23, 37.5), (21.5, 37),
     (20, 40), (19.5, 42), (15, 45), (13.5, 45.5), (12.3, 44.5), (14, 42), (16, 41.8), (18.5, 40.2), (16, 38), (15.6, 40),
     (12, 42), (10.5, 43), (9, 44.3), (7.5, 43.8), (4, 43.5), (3, 42), (0, 40), (-1, 37.6)],
    [(28, 42), (28, 45), (31, 46.5), (37, 47), (39, 44.5), (41.5, 41.5), (36, 41.5), (29, 41)],
    [(47, 45), (53, 47), (55, 41), (54, 37), (49, 37), (49, 41)],
    [(-73, 78), (-60, 82), (-30, 83.5), (-20, 80), (-18, 75), (-22, 70), (-32, 68), (-40, 65), (-43, 60), (-50, 62),
     (-53, 67), (-55, 71), (-58, 76), (-68, 77)],
    [(114, -22), (114, -34), (118, -35), (124, -33.5), (131, -31.5), (138, -35), (141, -38), (147, -39), (150, -37),
     (153, -32), (153, -25), (146, -19), (142, -11), (141, -17), (136, -15), (137, -12), (131, -11), (126, -14), (122, -18)],
    [(-180, -90), (-180, -78), (-150, -76), (-100, -73), (-70, -70), (-58, -63), (-60, -75), (-30, -78), (0, -70),
     (60, -67), (90, -66), (140, -66), (170, -72), (180, -78), (180, -90)],
    [(-5.5, 50), (1.5, 51), (1.8, 52.8), (0, 53.5), (-2, 56), (-1.8, 57.6), (-3.3, 58.6), (-5, 58.6), (-6, 56.5), (-5, 55),
     (-3, 54.5), (-4.5, 53.3), (-5.2, 51.7)],
    [(-6, 52), (-6, 54), (-8, 55.2), (-10, 54), (-10, 51.6)],
    [(-24, 65.5), (-22, 66.4), (-15, 66.5), (-13.5, 65), (-18, 63.4), (-22.5, 63.8)],
    [(130, 31), (131, 34), (135, 35), (140, 41), (141.5, 45.5), (145.5, 43.3), (142, 42), (141, 38), (140, 35), (136, 33.5),
     (131, 33)],
    [(44, -25), (47, -25), (50, -15), (49.3, -12), (44, -16), (43.3, -22)],
    [(95, 5.5), (98, 4), (106, -6), (104, -5.5), (100, -1)],
    [(109, 2), (117, 7), (119, 5), (116, -4), (110, -3)],
    [(105, -6.5), (114, -7.7), (114, -8.7), (106, -7.5)],
    [(131, -1.5), (141, -2.5), (150, -10), (143, -9), (138, -8), (132, -4)],
    [(172.5, -34.5), (178.5, -37.7), (175, -41.6), (174.5, -39)],
    [(172.5, -40.5), (174, -41.5), (171, -44), (166.5, -46), (168, -46.7), (172, -43.7)],
]


def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data.encode() if isinstance(data, str) else data)


def tile(z, x, y):
    """256 x 256 one-bit PNG of tile x, y (rows from the north) at zoom z: sea 0, land 1."""
    n, raw = 256 * 2 ** z, b""
    for py in range(256):
        lat = math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * (y * 256 + py + 0.5) / n))))
        cross = sorted(a[0] + (lat - a[1]) * (b[0] - a[0]) / (b[1] - a[1])
                       for ring in RINGS for a, b in zip(ring, ring[1:] + ring[:1]) if (a[1] > lat) != (b[1] > lat))
        row = bytearray(32)
        for px in range(256):
            lng = (x * 256 + px + 0.5) / n * 360 - 180
            if sum(c < lng for c in cross) % 2:
                row[px >> 3] |= 0x80 >> (px & 7)
        raw += b"\0" + bytes(row)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(SEA + LAND)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def world():
    path = os.path.join(OUT, "world.mbtiles")
    os.makedirs(OUT, exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("PRAGMA page_size=1024; CREATE TABLE metadata (name TEXT, value TEXT);"
                     "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);"
                     "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);")
    meta = {"name": "world", "type": "baselayer", "version": "1", "description": "world map", "format": "png",
            "bounds": "-180,-85.0511,180,85.0511", "minzoom": "0", "maxzoom": "3"}
    db.executemany("INSERT INTO metadata VALUES (?, ?)", sorted(meta.items()))
    for z in range(4):
        for x in range(2 ** z):
            for y in range(2 ** z):
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, x, 2 ** z - 1 - y, tile(z, x, y)))   # TMS rows
    db.commit()
    db.execute("VACUUM")
    db.close()


def indices():
    put("world/index.json", json.dumps({"meta": {"version": 1, "bounding_box": WORLD, "delta_lat": 5, "delta_lng": 5,
                                                 "tile_count": 0, "layer_count": 0, "zoom_min": 0, "zoom_max": 0},
                                        "layers": [], "tiles": []}, indent=1) + "\n")
    put("aip/index.json", json.dumps({"meta": {"version": 18, "cycle": "1.1.2025", "bounding_box": WORLD,
                                               "tile_count": 0, "delta_lat": 5, "delta_lng": 5},
                                      "tiles": []}, indent=1) + "\n")


if __name__ == "__main__":
    world(), indices()
