/**
 * Where a tile or a loc of an 8x8 chunk lands when the chunk is turned rotation (0..3) quarter
 * turns clockwise: rotation 1 sends (x, y) to (y, 7 - x). A loc is anchored at the lowest corner
 * of its width by length footprint, which stays inside the chunk.
 */
final class TileRotation {

	public static final int rotateTileX(int rotation, byte check, int y, int x) {
		if (rotation == 0) {
			return x;
		}
		if (rotation == 1) {
			return y;
		}
		if (rotation == 2) {
			return 7 - x;
		}
		// Any rotation other than 0, 1 or 2 is treated as 3.
		return 7 - y;
	}

	public static final int rotateTileY(byte check, int rotation, int x, int y) {
		if (rotation == 0) {
			return y;
		}
		if (rotation == 1) {
			return 7 - x;
		}
		if (rotation == 2) {
			return 7 - y;
		}
		return x;
	}

	public static final int rotateLocX(int y, int width, int length, boolean check, int rotation, int x) {
		if (rotation == 0) {
			return x;
		}
		if (rotation == 1) {
			return y;
		}
		if (rotation == 2) {
			// Subtracting the size moves the anchor to the new lowest corner. For example, a 2 x 3
			// loc at (1, 2) turned twice lands at (5, 3).
			return 7 - x - (width - 1);
		}
		return 7 - y - (length - 1);
	}

	public static final int rotateLocY(int y, int width, int rotation, int length, boolean check, int x) {
		if (rotation == 0) {
			return y;
		}
		if (rotation == 1) {
			return 7 - x - (width - 1);
		}
		if (rotation == 2) {
			return 7 - y - (length - 1);
		}
		return x;
	}
}
