/*
 * Each test builds a fresh CollisionMap or Buffer, makes one call per case and compares the raw
 * flag ints or decoded values with numbers worked out by hand from the rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that SceneBuilder's jobs rest on: collision flags, chunk rotation and the byte reader.
 */
public class MapRulesTest {

	private static final int PROJECTILE = CollisionMap.PROJECTILE_SHIFT;

	@Test
	public void wallsBlockBothWays() {
		int sides[][] = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
		for (int rotation = 0; rotation < 4; rotation++) {
			CollisionMap map = new CollisionMap();
			map.markWall(false, rotation, 0, 50, 0, 60);
			// The neighbour gets the opposite side: rotation 1 (north) puts WALL << 3 (south) on
			// (50, 61).
			int back = CollisionMap.WALL << (rotation + 2 & 3);
			assertEquals(CollisionMap.WALL << rotation, map.flags[50][60]);
			assertEquals(back, map.flags[50 + sides[rotation][0]][60 + sides[rotation][1]]);
		}
		CollisionMap map = new CollisionMap();
		// a corner wall on the west and north sides, blocking projectiles too
		map.markWall(true, 0, 2, 50, 0, 60);
		int sides01 = CollisionMap.WALL | CollisionMap.WALL << 1;
		assertEquals(sides01 | sides01 << PROJECTILE, map.flags[50][60]);
		// A shift binds looser than +, so WALL << 2 + PROJECTILE is WALL << 12. The west neighbour
		// (49, 60) gets the east bit and its projectile copy, and the north neighbour (50, 61)
		// gets the south bit.
		assertEquals(CollisionMap.WALL << 2 | CollisionMap.WALL << 2 + PROJECTILE, map.flags[49][60]);
		assertEquals(CollisionMap.WALL << 3 | CollisionMap.WALL << 3 + PROJECTILE, map.flags[50][61]);
	}

	@Test
	public void cornerPiecesMarkTheDiagonalNeighbour() {
		int corners[][] = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
		for (int type = 1; type <= 3; type += 2) {
			for (int rotation = 0; rotation < 4; rotation++) {
				CollisionMap map = new CollisionMap();
				map.markWall(false, rotation, type, 50, 0, 60);
				assertEquals(CollisionMap.CORNER << rotation, map.flags[50][60]);
				assertEquals(CollisionMap.CORNER << (rotation + 2 & 3), map.flags[50 + corners[rotation][0]][60 + corners[rotation][1]]);
			}
		}
	}

	@Test
	public void solidObjectsCoverTheirTurnedFootprint() {
		CollisionMap map = new CollisionMap();
		// 3 wide and 1 long, turned once: 1 tile along x, 3 along y
		map.markSolidObject(false, 1, 3, 1, 60, true, 50);
		// A single turn swaps width and length, so the footprint runs from (50, 60) to (50, 62)
		// and (51, 60) stays clear.
		assertEquals(CollisionMap.OCCUPIED | CollisionMap.OCCUPIED << PROJECTILE, map.flags[50][62]);
		assertEquals(0, map.flags[51][60]);
		// Rotation 2 keeps the 3 tiles along x, covering (20..22, 10); with no projectile
		// blocking, only OCCUPIED is set.
		map.markSolidObject(false, 1, 3, 2, 10, false, 20);
		assertEquals(CollisionMap.OCCUPIED, map.flags[22][10]);
		assertEquals(0, map.flags[20][11]);
	}

	@Test
	public void chunkRotationTurnsClockwise() {
		// Turned once, (1, 2) goes to (y, 7 - x) = (2, 6). For the loc, rotation 2 gives x = 7 - 1
		// - (2 - 1) = 5 and y = 7 - 2 - (3 - 1) = 3.
		int tiles[][] = {{1, 2}, {2, 6}, {6, 5}, {5, 1}};
		// a 2 x 3 loc at (1, 2): its lowest corner after each turn
		int locs[][] = {{1, 2}, {2, 5}, {5, 3}, {3, 1}};
		for (int rotation = 0; rotation < 4; rotation++) {
			assertArrayEquals(tiles[rotation], new int[] {TileRotation.rotateTileX(rotation, (byte) 36, 2, 1), TileRotation.rotateTileY((byte) 1, rotation, 1, 2)});
			assertArrayEquals(locs[rotation], new int[] {TileRotation.rotateLocX(2, 2, 3, false, rotation, 1), TileRotation.rotateLocY(2, 2, rotation, 3, true, 1)});
		}
	}

	@Test
	public void readSmartTakesOneOrTwoBytes() {
		// 0x80 0x00 reads as 0x8000 - 32768 = 0, and 0xff 0xff as 65535 - 32768 = 32767. The last
		// two bytes show that readByte keeps the sign and readUnsignedByte drops it.
		Buffer buffer = new Buffer(new byte[] {127, (byte) 0x80, 0, (byte) 0xff, (byte) 0xff, (byte) 0x80, (byte) 0x80}, (byte) 101);
		assertEquals(127, buffer.readSmart());
		assertEquals(0, buffer.readSmart());
		assertEquals(32767, buffer.readSmart());
		assertEquals(-128, buffer.readByte());
		assertEquals(128, buffer.readUnsignedByte());
	}
}
