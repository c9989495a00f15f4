import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The floor definitions, read from overlays.txt when the class loads: one floor a line, in id
 * order from 1, as its colour 0xRRGGBB, its texture id (-1 for none), and 1 or 0 for whether it
 * occludes. Floor id N is cache[N - 1].
 */
final class OverlayDef {

	static OverlayDef cache[];

	int rgb;
	int textureId;
	boolean occlude;
	/** Hue, saturation and lightness, each 0..255. */
	int hue;
	int saturation;
	int lightness;
	/** The weight of this floor's hue in a blend, its chroma plus one. */
	int blendHueMultiplier;
	/** hue * blendHueMultiplier / 256, so a blend's sum over the sum of weights, times 256, is the mean hue. */
	int blendHue;
	int minimapHsl;

	static {
		List<OverlayDef> defs = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(OverlayDef.class.getResourceAsStream("/overlays.txt")))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String fields[] = line.trim().split("\\s+");
				// A line without exactly three fields takes no id, so every later floor moves down
				// one number.
				if (fields.length == 3) {
					// Integer.decode accepts the 0x prefix.
					defs.add(new OverlayDef(Integer.decode(fields[0]), Integer.parseInt(fields[1]), fields[2].equals("1")));
				}
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		cache = defs.toArray(new OverlayDef[0]);
	}

	private OverlayDef(int rgb, int textureId, boolean occlude) {
		this.rgb = rgb;
		this.textureId = textureId;
		this.occlude = occlude;
		int red = rgb >> 16 & 0xff;
		int green = rgb >> 8 & 0xff;
		int blue = rgb & 0xff;
		int max = Math.max(red, Math.max(green, blue));
		int min = Math.min(red, Math.min(green, blue));
		int chroma = max - min;
		lightness = (max + min) / 2;
		if (chroma > 0) {
			// This is HSL saturation scaled to 0..255. chroma > 0 keeps both divisors above zero.
			saturation = chroma * 255 / (lightness < 128 ? max + min : 510 - max - min);
			double sector;
			if (max == red) {
				sector = (double) (green - blue) / chroma;
			} else if (max == green) {
				sector = (double) (blue - red) / chroma + 2;
			} else {
				sector = (double) (red - green) / chroma + 4;
			}
			// The & 0xff wraps a negative sector into range. For example, pure blue has sector 4,
			// giving hue 4 * 256 / 6 = 170.
			hue = (int) (sector * 256 / 6) & 0xff;
		}
		// A grey has chroma 0, so its hue and saturation stay 0 and its weight is 1.
		blendHueMultiplier = chroma + 1;
		blendHue = hue * blendHueMultiplier / 256;
		// Packed like the Rasterizer table: hue / 4 uses 6 bits from bit 10, saturation / 32 uses
		// 3 bits, lightness / 2 uses 7 bits.
		minimapHsl = (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
	}
}
