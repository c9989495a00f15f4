/**
 * The walking and projectile flags of one level of the 104 x 104 scene, indexed [x][y]. A wall
 * or corner flag is set on both tiles that it parts, each facing the other. The projectile flags
 * are the walking flags shifted up by PROJECTILE_SHIFT. Bit 24 belongs to loadTerrain.
 */
final class CollisionMap {

	/** One bit a side, from 1 << rotation: west, north, east, south. */
	static final int WALL = 0x1;
	/** One bit a corner, from 0x10 << rotation: north-west, north-east, south-east, south-west. */
	static final int CORNER = 0x10;
	static final int OCCUPIED = 0x100;
	static final int BLOCKED = 0x200;
	/**
	 * Shifting by 10 puts the projectile bits at bit 10 and up, above BLOCKED (0x200), so the two
	 * sets never overlap.
	 */
	static final int PROJECTILE_SHIFT = 10;

	/**
	 * Indexed by side, the neighbour across that wall.
	 */
	private static final int EDGE_DX[] = {
		-1, 0, 1, 0
	};
	private static final int EDGE_DY[] = {
		0, 1, 0, -1
	};
	/**
	 * Indexed by corner, the diagonal neighbour that shares it.
	 */
	private static final int CORNER_DX[] = {
		-1, 1, 1, -1
	};
	private static final int CORNER_DY[] = {
		1, 1, -1, -1
	};

	int[][] flags = new int[104][104];

	public final void markBlocked(byte check, int y, int x) {
		flags[x][y] |= BLOCKED;
	}

	/**
	 * width runs along x and length along y, swapped for rotations 1 and 3.
	 */
	public final void markSolidObject(boolean check, int length, int width, int rotation, int y, boolean blocksProjectiles, int x) {
		if (rotation == 1 || rotation == 3) {
			int swap = width;
			width = length;
			length = swap;
		}
		// A footprint that reaches past index 103 throws ArrayIndexOutOfBoundsException.
		for (int tileX = x; tileX < x + width; tileX++) {
			for (int tileY = y; tileY < y + length; tileY++) {
				mark(tileX, tileY, OCCUPIED, blocksProjectiles);
			}
		}
	}

	/**
	 * Type 0 is a straight wall on the side rotation, type 2 a corner wall on sides rotation and
	 * rotation + 1, and types 1 and 3 a corner piece at corner rotation.
	 */
	public final void markWall(boolean blocksProjectiles, int rotation, int type, int x, int check, int y) {
		if (type == 0 || type == 2) {
			markSide(x, y, rotation, blocksProjectiles);
		}
		if (type == 2) {
			// The & 3 wraps 4 to 0, so a corner wall at rotation 3 takes the south and west sides.
			markSide(x, y, rotation + 1 & 3, blocksProjectiles);
		}
		if (type == 1 || type == 3) {
			mark(x, y, CORNER << rotation, blocksProjectiles);
			// (rotation + 2) & 3 is the opposite corner, so the neighbour's flag faces back at
			// this tile.
			mark(x + CORNER_DX[rotation], y + CORNER_DY[rotation], CORNER << (rotation + 2 & 3), blocksProjectiles);
		}
	}

	private final void markSide(int x, int y, int side, boolean blocksProjectiles) {
		mark(x, y, WALL << side, blocksProjectiles);
		// The neighbour gets the opposite side, so the wall blocks from both tiles.
		mark(x + EDGE_DX[side], y + EDGE_DY[side], WALL << (side + 2 & 3), blocksProjectiles);
	}

	/**
	 * Flags are ORed in, so marks from several locs on one tile add up and nothing here clears
	 * them.
	 */
	private final void mark(int x, int y, int flag, boolean blocksProjectiles) {
		flags[x][y] |= flag;
		if (blocksProjectiles) {
			flags[x][y] |= flag << PROJECTILE_SHIFT;
		}
	}
}
