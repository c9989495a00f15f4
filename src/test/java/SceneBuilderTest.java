/*
 * Each test gets fresh level arrays, collision maps and a fresh scene graph. It writes terrain and
 * loc bytes with small encoders, makes one or two SceneBuilder calls, and reads back heights,
 * settings, flags and what the graph kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of SceneBuilder, joined as Main joins it. Models stay loaded from one test to
 * the next, so no test asserts that a model is missing unless no other test loads it.
 */
public class SceneBuilderTest {

	/**
	 * Added to the uid where a test expects a non-interactive loc; as an int, it is the sign bit.
	 */
	private static final int NON_INTERACTIVE = 0x80000000;

	private int tileHeight[][][];
	private byte tileSettings[][][];
	private CollisionMap collisionMaps[];
	private SceneGraph sceneGraph;
	private SceneBuilder sceneBuilder;

	@Before
	public void setUp() {
		tileHeight = new int[4][105][105];
		tileSettings = new byte[4][104][104];
		collisionMaps = new CollisionMap[] {new CollisionMap(), new CollisionMap(), new CollisionMap(), new CollisionMap()};
		sceneGraph = new SceneGraph(104, 104);
		sceneBuilder = new SceneBuilder(tileHeight, tileSettings, 104, 104, 3);
		// The occluder list is static, so it is emptied here to keep one test's occluders out of
		// the next.
		SceneGraph.occluders.clear();
	}

	/** A region of 4 x 64 x 64 tiles, each a single 0 but those named as {level, x, y, opcodes...}. */
	private static byte[] terrain(int[]... tiles) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int level = 0; level < 4; level++) {
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					int opcodes[] = {0};
					for (int tile[] : tiles) {
						if (tile[0] == level && tile[1] == x && tile[2] == y) {
							opcodes = Arrays.copyOfRange(tile, 3, tile.length);
						}
					}
					for (int opcode : opcodes) {
						out.write(opcode);
					}
				}
			}
		}
		return out.toByteArray();
	}

	/** Loc data for placements {id, plane, x, y, type, rotation}, given in id and position order. */
	private static byte[] locs(int[]... placements) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int lastId = -1;
		int lastPosition = 0;
		for (int loc[] : placements) {
			if (loc[0] != lastId) {
				if (lastId != -1) {
					writeSmart(out, 0);
				}
				// Each id is written as its gap from the last id, starting from -1, so id 0 is
				// written as 1. A 0 ends each id's positions, and a final 0 ends the data.
				writeSmart(out, loc[0] - lastId);
				lastId = loc[0];
				lastPosition = 0;
			}
			// Plane is in bits 12-13, x in bits 6-11 and y in bits 0-5: plane 1 at (20, 20) is
			// 4096 + 1280 + 20 = 5396. It is written as its gap from the last position, plus one.
			int position = loc[1] << 12 | loc[2] << 6 | loc[3];
			writeSmart(out, position - lastPosition + 1);
			lastPosition = position;
			out.write(loc[4] << 2 | loc[5]);
		}
		if (lastId != -1) {
			writeSmart(out, 0);
		}
		writeSmart(out, 0);
		return out.toByteArray();
	}

	private static void writeSmart(ByteArrayOutputStream out, int value) {
		// Values of 128 and over take two bytes with 32768 added, the form readSmart undoes: 200
		// becomes 0x80C8. ByteArrayOutputStream.write keeps only the low 8 bits.
		if (value >= 128) {
			value += 32768;
			out.write(value >> 8);
		}
		out.write(value);
	}

	private static int uid(int x, int y, int locId) {
		return x + (y << 7) + (locId << 14) + 0x40000000;
	}

	private SceneGraph.Tile tileAt(int level, int x, int y) {
		for (SceneGraph.Tile tile : sceneGraph.tiles) {
			if (tile.level() == level && tile.x() == x && tile.y() == y) {
				return tile;
			}
		}
		throw new AssertionError("no tile at " + level + ", " + x + ", " + y);
	}

	private static boolean contains(List<SceneGraph.Loc> locs, int level, int x, int y, int uid) {
		for (SceneGraph.Loc loc : locs) {
			if (loc.level() == level && loc.x() == x && loc.y() == y && loc.uid() == uid) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loadTerrainDecodesHeightsFloorsAndSettings() {
		// The test expects loadTerrain to clear bit 24 and leave BLOCKED.
		collisionMaps[0].flags[8][9] = 0x1000000 | CollisionMap.BLOCKED;
		// overlay opcode 7: shape 1, rotation 1, floor 4; settings 4; underlay 2
		byte data[] = terrain(new int[] {0, 5, 6, 1, 1}, new int[] {1, 5, 6, 1, 10}, new int[] {0, 8, 9, 7, 4, 53, 83, 0});
		sceneBuilder.loadTerrain(0, data, collisionMaps, 0, 0, 0, 0);
		assertEquals(0, tileHeight[0][5][6]);
		assertEquals(-80, tileHeight[1][5][6]);
		assertTrue(tileHeight[0][7][7] >= -480 && tileHeight[0][7][7] <= -80);
		assertEquals(4, tileSettings[0][8][9]);
		assertEquals(CollisionMap.BLOCKED, collisionMaps[0].flags[8][9]);
		sceneBuilder.buildTiles(collisionMaps, sceneGraph, 0);
		SceneGraph.Tile tile = tileAt(0, 8, 9);
		// The tile reports shape 2 for the shape 1 that was read, and floor 4 is
		// OverlayDef.cache[3].
		assertEquals(2, tile.shape());
		assertEquals(1, tile.rotation());
		assertEquals(OverlayDef.cache[3].textureId, tile.texture());
		assertTrue(tile.underlayRgb() != 0);
	}

	@Test
	public void loadTerrainChunkTurnsTheChosenChunk() {
		// a tile before the chunk carries an overlay byte and a height byte; its local (1, 2) lands at (2, 6)
		byte data[] = terrain(new int[] {0, 0, 0, 2, 3, 1, 90}, new int[] {0, 9, 18, 1, 5}, new int[] {3, 63, 63, 2, 3, 1, 90});
		// Region tile (9, 18) is local (1, 2) of chunk (8, 16). Turned once, it is (2, 6), and
		// with the scene offset (40, 48) it lands at (42, 54). Tile (0, 0), outside the chunk,
		// keeps height 0.
		sceneBuilder.loadTerrainChunk(16, 0, 1, collisionMaps, 0, 8, data, 40, -1, 48);
		assertEquals(-40, tileHeight[0][42][54]);
		assertEquals(0, tileHeight[0][0][0]);
	}

	@Test
	public void decodeRegionLocationsPlacesLocsAndMarksCollision() {
		tileSettings[1][20][20] = 2;
		// Types 0, 10 and 22 go to walls, objects and ground decorations. The plane 1 loc stands
		// where level 1's settings of 2 mark a bridge.
		byte data[] = locs(new int[] {0, 0, 10, 10, 0, 0}, new int[] {3, 0, 14, 10, 22, 0}, new int[] {4, 0, 12, 10, 10, 0}, new int[] {4, 1, 20, 20, 10, 0});
		SceneBuilder.loadLocDefs(new Buffer(data, (byte) 101), 4, new ResourceProvider());
		sceneBuilder.decodeRegionLocations(data, collisionMaps, sceneGraph, 0, 0, 0);
		assertTrue(contains(sceneGraph.walls, 0, 10, 10, uid(10, 10, 0) + NON_INTERACTIVE));
		assertTrue(contains(sceneGraph.objects, 0, 12, 10, uid(12, 10, 4)));
		assertTrue(contains(sceneGraph.groundDecorations, 0, 14, 10, uid(14, 10, 3) + NON_INTERACTIVE));
		assertTrue((collisionMaps[0].flags[10][10] & CollisionMap.WALL) != 0);
		assertTrue((collisionMaps[0].flags[12][10] & CollisionMap.OCCUPIED) != 0);
		// under the bridge the loc of level 1 marks level 0
		assertTrue(contains(sceneGraph.objects, 1, 20, 20, uid(20, 20, 4)));
		assertTrue((collisionMaps[0].flags[20][20] & CollisionMap.OCCUPIED) != 0);
		assertEquals(0, collisionMaps[1].flags[20][20]);
	}

	@Test
	public void decodeLocationsTurnsTheChosenChunk() {
		// the wall at local (1, 2) of chunk (8, 16) lands at (2, 6), its west side turned north
		byte data[] = locs(new int[] {0, 0, 0, 0, 0, 0}, new int[] {0, 0, 9, 18, 0, 0});
		// Only the second wall lies in the chunk, so one wall is added. Its west side (rotation
		// 0), turned once, is north, WALL << 1; & 0xf keeps only the wall bits.
		sceneBuilder.decodeLocations(1, 1, 8, data, collisionMaps, 0, 16, sceneGraph, 40, 0, 48);
		assertEquals(1, sceneGraph.walls.size());
		assertTrue(contains(sceneGraph.walls, 0, 42, 54, uid(42, 54, 0) + NON_INTERACTIVE));
		assertEquals(CollisionMap.WALL << 1, collisionMaps[0].flags[42][54] & 0xf);
	}

	@Test
	public void validateLocationsWaitsForTheModelsThatLoadLocDefsRequests() {
		// only this test loads the roof's model
		byte data[] = locs(new int[] {6, 0, 10, 10, 12, 0});
		assertFalse(SceneBuilder.validateLocations(0, data, 0, 0));
		SceneBuilder.loadLocDefs(new Buffer(data, (byte) 101), 4, new ResourceProvider());
		assertTrue(SceneBuilder.validateLocations(0, data, 0, 0));
	}

	@Test
	public void buildTilesColoursTilesAndMergesOccluders() {
		byte data[] = terrain(new int[] {0, 19, 15, 82, 0}, new int[] {0, 20, 15, 83, 0}, new int[] {0, 10, 30, 2, 4, 0}, new int[] {0, 11, 30, 2, 5, 0}, new int[] {1, 20, 22, 51, 82, 0});
		sceneBuilder.loadTerrain(0, data, collisionMaps, 0, 0, 0, 0);
		int walls[][] = new int[8][];
		// Eight west-side walls at x = 30, running from y 10 to 17, are expected to merge into one
		// occluder.
		for (int i = 0; i < 8; i++) {
			walls[i] = new int[] {1, 0, 30, 10 + i, 0, 0};
		}
		sceneBuilder.decodeRegionLocations(locs(walls), collisionMaps, sceneGraph, 0, 0, 0);
		sceneBuilder.buildTiles(collisionMaps, sceneGraph, 0);
		// the underlay of (19, 15) is blended with its neighbour's: its hue lies between theirs
		int hue = tileAt(0, 19, 15).colours()[0] >> 10;
		assertTrue(hue > Math.min(OverlayDef.cache[0].hue, OverlayDef.cache[1].hue) / 4);
		assertTrue(hue < Math.max(OverlayDef.cache[0].hue, OverlayDef.cache[1].hue) / 4);
		assertEquals(0, tileAt(0, 10, 30).texture());
		SceneGraph.Tile hidden = tileAt(0, 11, 30);
		assertEquals(-1, hidden.texture());
		assertEquals(12345678, hidden.overlayColours()[0]);
		assertEquals(1, SceneGraph.occluders.stream().filter(occluder -> occluder.level() == 0).count());
		SceneGraph.Occluder occluder = SceneGraph.occluders.get(0);
		assertEquals(Arrays.asList(1, 30 * 128, 30 * 128, 10 * 128, 18 * 128), Arrays.asList(occluder.type(), occluder.minX(), occluder.maxX(), occluder.minY(), occluder.maxY()));
		assertTrue(sceneGraph.bridges[20][22]);
		// the bridge tile of level 1 is built, on physical level 0
		tileAt(1, 20, 22);
		// The level 1 bridge tile at (20, 22) sits on physical level 0, while (22, 20), which has
		// no bridge, stays on level 1.
		assertEquals(0, sceneGraph.physicalLevels[1][20][22]);
		assertEquals(1, sceneGraph.physicalLevels[1][22][20]);
	}

	@Test
	public void flattenTerrainCopiesEdgeHeightsAndShades() {
		byte data[] = terrain(new int[] {0, 11, 21, 82, 0}, new int[] {0, 15, 21, 82, 0});
		sceneBuilder.loadTerrain(0, data, collisionMaps, 0, 0, 0, 0);
		tileHeight[0][9][21] = -100;
		tileHeight[0][13][21] = -300;
		tileHeight[0][11][19] = -50;
		tileHeight[0][11][23] = -70;
		// Each tile just inside the flattened area is expected to take the height of its neighbour
		// just outside, in all four directions.
		sceneBuilder.flattenTerrain(-1, 2, 20, 10, 2);
		assertEquals(-100, tileHeight[0][10][21]);
		assertEquals(-300, tileHeight[0][12][21]);
		assertEquals(-50, tileHeight[0][11][20]);
		assertEquals(-70, tileHeight[0][11][22]);
		sceneBuilder.buildTiles(collisionMaps, sceneGraph, 0);
		// Bits 0-6 hold lightness / 2: the flattened tile gets 2, and the tile at (15, 21), which
		// is not flattened, gets more.
		assertEquals(2, tileAt(0, 11, 21).colours()[0] & 0x7f);
		assertTrue((tileAt(0, 15, 21).colours()[0] & 0x7f) > 2);
	}

	@Test
	public void addLocationPlacesOneLoc() {
		// A type 0 wall with rotation 2 faces east, so (30, 40) gets the east bit and (31, 40)
		// gets the west bit.
		SceneBuilder.addLocation(40, true, 0, 2, 0, tileHeight, 30, 0, 0, collisionMaps[0], sceneGraph);
		assertTrue(contains(sceneGraph.walls, 0, 30, 40, uid(30, 40, 0) + NON_INTERACTIVE));
		assertTrue((collisionMaps[0].flags[30][40] & CollisionMap.WALL << 2) != 0);
		assertTrue((collisionMaps[0].flags[31][40] & CollisionMap.WALL) != 0);
	}

	@Test
	public void isLocVisibleFoldsTypesOntoModelTypes() {
		byte data[] = locs(new int[] {4, 0, 10, 10, 11, 0}, new int[] {5, 0, 12, 10, 6, 0});
		SceneBuilder.loadLocDefs(new Buffer(data, (byte) 101), 4, new ResourceProvider());
		// Loc 5 is placed as type 6, yet types 5 to 8 all count as visible for it, while type 10
		// does not.
		assertTrue(SceneBuilder.isLocVisible(1, 4, 11));
		for (int type = 5; type <= 8; type++) {
			assertTrue(SceneBuilder.isLocVisible(1, 5, type));
		}
		assertFalse(SceneBuilder.isLocVisible(1, 5, 10));
	}

	@Test
	public void getTileLevelDropsForSettingsBit8AndBridges() {
		tileSettings[2][5][6] = 8;
		tileSettings[1][7][8] = 2;
		// The calls pass the level, 1, then y before x. Settings 8 on level 2 at (5, 6) drop that
		// tile to level 0. The bridge setting on level 1 at (7, 8) drops level 3 to 2 but leaves
		// level 0 as it is.
		assertEquals(0, sceneBuilder.getTileLevel(2, 1, 6, 5));
		assertEquals(2, sceneBuilder.getTileLevel(2, 1, 5, 6));
		assertEquals(2, sceneBuilder.getTileLevel(3, 1, 8, 7));
		assertEquals(0, sceneBuilder.getTileLevel(0, 1, 8, 7));
	}
}
