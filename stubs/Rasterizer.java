import java.awt.image.BufferedImage;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Stand-in for the renderer's rasterizer: only its colour table, its cosine table and the mean
 * colour of a texture, read from textures/ID.png. It draws nothing.
 */
final class Rasterizer {

	/** The RGB of each packed HSL: hue / 4 from bit 10, saturation / 32 in bits 7-9, lightness / 2 in bits 0-6. */
	static final int hslToRgb[] = new int[65536];
	/** 65536 * cos(i * pi / 1024). */
	static final int cosine[] = new int[2048];

	static {
		for (int hsl = 0; hsl < 65536; hsl++) {
			double hue = (hsl >> 10) / 64D;
			double saturation = (hsl >> 7 & 7) / 8D;
			double lightness = (hsl & 0x7f) / 128D;
			double q = lightness < 0.5D ? lightness * (1 + saturation) : lightness + saturation - lightness * saturation;
			double p = 2 * lightness - q;
			hslToRgb[hsl] = channel(p, q, hue + 1 / 3D) << 16 | channel(p, q, hue) << 8 | channel(p, q, hue - 1 / 3D);
		}
		for (int i = 0; i < 2048; i++) {
			cosine[i] = (int) (65536D * Math.cos(i * Math.PI / 1024D));
		}
	}

	private static int channel(double p, double q, double hue) {
		hue -= Math.floor(hue);
		double value;
		if (hue < 1 / 6D) {
			value = p + (q - p) * 6 * hue;
		} else if (hue < 1 / 2D) {
			value = q;
		} else if (hue < 2 / 3D) {
			value = p + (q - p) * (2 / 3D - hue) * 6;
		} else {
			value = p;
		}
		return (int) (value * 255);
	}

	public static int getAverageTextureColor(int check, int id) {
		BufferedImage image;
		try {
			image = ImageIO.read(Rasterizer.class.getResourceAsStream("/textures/" + id + ".png"));
		} catch (IOException e) {
			throw new IllegalStateException("texture " + id, e);
		}
		long red = 0;
		long green = 0;
		long blue = 0;
		int pixels = image.getWidth() * image.getHeight();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				red += rgb >> 16 & 0xff;
				green += rgb >> 8 & 0xff;
				blue += rgb & 0xff;
			}
		}
		return (int) (red / pixels) << 16 | (int) (green / pixels) << 8 | (int) (blue / pixels);
	}
}
