import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loc definitions, read from locs.txt when the class loads. One loc a line: its id, then
 * type:model pairs, the model it uses when built as that model type, then only what differs
 * from a plain loc: width=N, length=N, animation=N, offset=N, children=A,B, and the words
 * walkable, seethrough, noshadow, interactive, essential, adjust and occludes.
 */
final class LocDef {

	private static final Map<Integer, LocDef> cache = new HashMap<>();

	/** Model id by model type. */
	private final Map<Integer, Integer> models = new LinkedHashMap<>();
	int width = 1;
	int length = 1;
	boolean solid = true;
	boolean blocksProjectiles = true;
	boolean castsShadow = true;
	boolean interactive;
	boolean essential;
	boolean adjustToTerrain;
	boolean occludes;
	int wallOffset = 16;
	int animationId = -1;
	int childIds[];

	static {
		// Without locs.txt the stream is null, and the reader throws inside this initializer, so
		// the class fails to load.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(LocDef.class.getResourceAsStream("/locs.txt")))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String fields[] = line.trim().split("\\s+");
				// A blank line leaves fields[0] empty and is skipped.
				if (!fields[0].isEmpty()) {
					LocDef locDef = new LocDef();
					for (int i = 1; i < fields.length; i++) {
						locDef.decode(fields[i]);
					}
					// A repeated id replaces the earlier loc. A non-numeric id throws
					// NumberFormatException and fails class loading.
					cache.put(Integer.parseInt(fields[0]), locDef);
				}
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final void decode(String field) {
		int colon = field.indexOf(':');
		int equals = field.indexOf('=');
		// The key must not be empty. A field that starts with ':' or '=', or an unknown word or
		// key, is ignored.
		if (colon > 0) {
			// A repeated model type keeps the last model id, but in the place where that type
			// first appeared.
			models.put(Integer.parseInt(field.substring(0, colon)), Integer.parseInt(field.substring(colon + 1)));
		} else if (equals > 0) {
			String key = field.substring(0, equals);
			String value = field.substring(equals + 1);
			if (key.equals("children")) {
				childIds = Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
			} else if (key.equals("width")) {
				width = Integer.parseInt(value);
			} else if (key.equals("length")) {
				length = Integer.parseInt(value);
			} else if (key.equals("animation")) {
				animationId = Integer.parseInt(value);
			} else if (key.equals("offset")) {
				wallOffset = Integer.parseInt(value);
			}
		} else if (field.equals("walkable")) {
			solid = false;
		} else if (field.equals("seethrough")) {
			blocksProjectiles = false;
		} else if (field.equals("noshadow")) {
			castsShadow = false;
		} else if (field.equals("interactive")) {
			interactive = true;
		} else if (field.equals("essential")) {
			essential = true;
		} else if (field.equals("adjust")) {
			adjustToTerrain = true;
		} else if (field.equals("occludes")) {
			occludes = true;
		}
	}

	public static final LocDef get(int id) {
		return cache.get(id);
	}

	/**
	 * This is true for a loc with no models. It is false while any of the loc's models is
	 * unloaded, whatever type is in use.
	 */
	public final boolean modelsReady(int check) {
		for (int modelId : models.values()) {
			if (Model.get(modelId) == null) {
				return false;
			}
		}
		return true;
	}

	public final void requestModels(boolean check, ResourceProvider provider) {
		for (int modelId : models.values()) {
			// Models that are already loaded are not requested again.
			if (Model.get(modelId) == null) {
				provider.requestModel(modelId);
			}
		}
	}

	public final boolean modelsReadyFor(int type, int check) {
		// Only the type reaches the lookup. The other arguments do not change the result.
		return getModel(type, 0, 0, 0, 0, 0, -1) != null;
	}

	/**
	 * The loaded model for the model type, or null where the loc has none for it or it is not
	 * loaded yet.
	 */
	public final Model getModel(int type, int rotation, int sw, int se, int ne, int nw, int frame) {
		// Rotation, corner heights and frame are not applied: every call for a type gives the same
		// model.
		Integer modelId = models.get(type);
		if (modelId == null) {
			return null;
		}
		return Model.get(modelId);
	}
}
