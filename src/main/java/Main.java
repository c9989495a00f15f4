/*
 * Builds one region in a fresh scene by calling SceneBuilder in a fixed order: terrain, then loc
 * definitions and their models, a check that those models are loaded, then the locs, and last the
 * tiles. Every step shares the same height and settings arrays and the four collision maps.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Loads one map region from its terrain and loc files into a 104 x 104 scene, with the region at
 * scene position (0, 0), and prints what each level got.
 */
final class Main {

	public static void main(String args[]) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -jar scene.jar TERRAIN_FILE LOC_FILE");
			System.exit(1);
		}
		byte terrain[] = Files.readAllBytes(Paths.get(args[0]));
		byte locs[] = Files.readAllBytes(Paths.get(args[1]));
		// Heights are 105 a side, one more than the 104 tiles.
		int tileHeight[][][] = new int[4][105][105];
		byte tileSettings[][][] = new byte[4][104][104];
		CollisionMap collisionMaps[] = new CollisionMap[4];
		for (int level = 0; level < 4; level++) {
			collisionMaps[level] = new CollisionMap();
		}
		SceneGraph sceneGraph = new SceneGraph(104, 104);
		SceneBuilder sceneBuilder = new SceneBuilder(tileHeight, tileSettings, 104, 104, 3);
		sceneBuilder.loadTerrain(0, terrain, collisionMaps, 0, 0, 0, 0);
		SceneBuilder.loadLocDefs(new Buffer(locs, (byte) 101), 4, new ResourceProvider());
		// This check can pass only after loadLocDefs has requested the models, and
		// ResourceProvider loads each model as soon as it is requested.
		if (!SceneBuilder.validateLocations(0, locs, 0, 0)) {
			System.err.println("a model that the region's locs use is missing");
			System.exit(1);
		}
		sceneBuilder.decodeRegionLocations(locs, collisionMaps, sceneGraph, 0, 0, 0);
		sceneBuilder.buildTiles(collisionMaps, sceneGraph, 0);
		for (int level = 0; level < 4; level++) {
			int tiles = 0;
			// Tiles are counted by the level they were built for, not by their physical level.
			for (SceneGraph.Tile tile : sceneGraph.tiles) {
				if (tile.level() == level) {
					tiles++;
				}
			}
			int occluders = 0;
			// SceneGraph.occluders is static, so it holds every scene's occluders for the level;
			// here only one scene is built.
			for (SceneGraph.Occluder occluder : SceneGraph.occluders) {
				if (occluder.level() == level) {
					occluders++;
				}
			}
			int blocked = 0;
			for (int flags[] : collisionMaps[level].flags) {
				for (int flag : flags) {
					if ((flag & CollisionMap.BLOCKED) != 0) {
						blocked++;
					}
				}
			}
			System.out.println("level " + level + ": " + tiles + " tiles, " + count(sceneGraph.objects, level) + " objects, " + count(sceneGraph.walls, level) + " walls, " + count(sceneGraph.wallDecorations, level) + " wall decorations, " + count(sceneGraph.groundDecorations, level) + " ground decorations, " + occluders + " occluders, " + blocked + " blocked tiles");
		}
	}

	private static int count(List<SceneGraph.Loc> locs, int level) {
		int count = 0;
		for (SceneGraph.Loc loc : locs) {
			if (loc.level() == level) {
				count++;
			}
		}
		return count;
	}
}
