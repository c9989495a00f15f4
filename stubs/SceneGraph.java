import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the renderer's scene graph. It draws nothing: it keeps what SceneBuilder hands
 * it, so that a caller can read it back.
 */
final class SceneGraph {

	/** Corner values run south-west, south-east, north-east, north-west. */
	record Tile(int level, int x, int y, int shape, int rotation, int texture, int[] heights, int[] colours, int[] overlayColours, int underlayRgb, int overlayRgb) {
	}

	record Loc(int level, int x, int y, int uid, Renderable renderable) {
	}

	record Occluder(int level, int type, int minX, int maxX, int minY, int maxY, int top, int bottom) {
	}

	/** Every scene's occluders, each with the level it was built for. */
	static final List<Occluder> occluders = new ArrayList<>();

	private final int sizeX;
	private final int sizeY;
	final List<Tile> tiles = new ArrayList<>();
	final List<Loc> objects = new ArrayList<>();
	final List<Loc> walls = new ArrayList<>();
	final List<Loc> wallDecorations = new ArrayList<>();
	final List<Loc> groundDecorations = new ArrayList<>();
	final int physicalLevels[][][];
	final int wallDecorationOffsets[][][];
	final boolean bridges[][];
	/** lightX, ambient, lightY, lightZ and intensity, as applyLighting got them. */
	int lighting[];

	public SceneGraph(int sizeX, int sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		physicalLevels = new int[4][sizeX][sizeY];
		wallDecorationOffsets = new int[4][sizeX][sizeY];
		bridges = new boolean[sizeX][sizeY];
	}

	public void addTile(int level, int x, int y, int shape, int rotation, int texture, int heightSw, int heightSe, int heightNe, int heightNw, int colourSw, int colourSe, int colourNe, int colourNw, int overlaySw, int overlaySe, int overlayNe, int overlayNw, int underlayRgb, int overlayRgb) {
		tiles.add(new Tile(level, x, y, shape, rotation, texture, new int[] {heightSw, heightSe, heightNe, heightNw}, new int[] {colourSw, colourSe, colourNe, colourNw}, new int[] {overlaySw, overlaySe, overlayNe, overlayNw}, underlayRgb, overlayRgb));
	}

	/** Keeps nothing and answers false where the span leaves the scene. */
	public boolean addObject(int extra, int x, int level, byte info, int height, int spanY, int uid, Renderable renderable, int y, int spanX, int check) {
		if (x + spanX > sizeX || y + spanY > sizeY) {
			return false;
		}
		objects.add(new Loc(level, x, y, uid, renderable));
		return true;
	}

	public void addWall(Renderable primary, int secondaryOrientation, int uid, int x, int height, byte info, int check, int level, Renderable secondary, int primaryOrientation, int y) {
		walls.add(new Loc(level, x, y, uid, primary));
	}

	public void addWallDecoration(int offsetX, Renderable renderable, int orientation, int y, int orientationMask, int height, byte info, int level, int check, int uid, int offsetY, int x) {
		wallDecorations.add(new Loc(level, x, y, uid, renderable));
	}

	public void addGroundDecoration(byte info, int x, int height, int check, int level, int y, Renderable renderable, int uid) {
		groundDecorations.add(new Loc(level, x, y, uid, renderable));
	}

	/** The uid of the wall added at the tile, 0 where there is none. */
	public int getWallUid(int level, int x, int y) {
		for (Loc wall : walls) {
			if (wall.level() == level && wall.x() == x && wall.y() == y) {
				return wall.uid();
			}
		}
		return 0;
	}

	public void setWallDecorationOffset(int y, int x, int offset, byte check, int level) {
		wallDecorationOffsets[level][x][y] = offset;
	}

	public void setPhysicalLevel(int level, int x, int y, int physicalLevel) {
		physicalLevels[level][x][y] = physicalLevel;
	}

	public void applyLighting(int check, int lightX, int ambient, int lightY, int lightZ, int intensity) {
		lighting = new int[] {lightX, ambient, lightY, lightZ, intensity};
	}

	public void applyBridge(int x, int check, int y) {
		bridges[x][y] = true;
	}

	public static void addOccluder(int maxX, int type, int level, int maxY, int bottom, int check, int minY, int top, int minX) {
		occluders.add(new Occluder(level, type, minX, maxX, minY, maxY, top, bottom));
	}
}
