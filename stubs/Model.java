import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the renderer's model. It reads models/ID.txt, one vertex "x y z" a line, y
 * negative upward, and keeps only how far the highest vertex rises. It keeps which ids are
 * loaded.
 */
final class Model extends Renderable {

	private static final Map<Integer, Model> loaded = new HashMap<>();

	int height;

	static final Model get(int id) {
		return loaded.get(id);
	}

	/** Loads models/ID.txt; an id without a file stays unloaded. */
	static final void load(int id) {
		InputStream in = Model.class.getResourceAsStream("/models/" + id + ".txt");
		if (in == null) {
			return;
		}
		Model model = new Model();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String vertex[] = line.trim().split("\\s+");
				if (vertex.length == 3) {
					model.height = Math.max(model.height, -Integer.parseInt(vertex[1]));
				}
			}
		} catch (IOException e) {
			return;
		}
		loaded.put(id, model);
	}
}
