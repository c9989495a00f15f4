/**
 * Builds a multi-level tile scene from encoded map data. loadTerrain and loadTerrainChunk walk an
 * opcode stream through decodeTile into per-level height, underlay, overlay, shape, rotation and
 * settings arrays. decodeRegionLocations and decodeLocations walk a delta-encoded location stream
 * and hand each in-range loc to addLocObject, which adds renderables to the SceneGraph, marks
 * CollisionMap entries, and writes tileShadow and tileFlags. buildTiles then reads all of these to
 * light and colour every tile, add it to the scene, and merge the flagged edges into occluders, so
 * locs added after buildTiles do not affect that build's shading or occluders. The static helpers
 * produce procedural ground height from hashed value noise, and clipLevel, lowestLevel and
 * restrictedBuild are static, so every instance shares them.
 */
final class SceneBuilder {

	/**
	 * Light per tile vertex for the level being built. buildTiles rewrites it for each level and
	 * only writes inner vertices 1..sizeX-2 by 1..sizeY-2, computing each as the slope lighting
	 * minus a weighted blur of tileShadow.
	 */
	private int[][] vertexLight;

	/**
	 * One bit per rotation 0..3, passed to SceneGraph as the orientation mask of straight walls,
	 * of the second piece of type 2 walls, and of type 4 and 5 wall decorations. Every lookup
	 * indexes it by rotation, so a rotation outside 0..3 throws.
	 */
	private static final int[] DIRECTION_BITS = {
        0x1, 0x2, 0x4, 0x8
    };

	/**
	 * Starts in -16..16, since Math.random()*33 truncates to 0..32 before the 16 is taken off.
	 * Each buildTiles call moves it by -2..2 and clamps it back to that range. It is added only to
	 * the lightness of driftedColor.
	 */
	private static int brightnessJitter = (int) (Math.random() * 33D) - 16;

	/**
	 * Occluder bits per tile, one larger than the map on each axis. For view level L, bit 1<<3L
	 * marks an x-aligned wall, 2<<3L a y-aligned wall and 4<<3L a floor. So 0x249 sets the x-wall
	 * bit, 0x492 the y-wall bit and 0x924 the floor bit for all four view levels at once.
	 */
	private int[][][] tileFlags;

	/**
	 * Underlay id per tile, read as an unsigned byte. Zero means no underlay, and any other id n
	 * is looked up at OverlayDef.cache[n-1].
	 */
	private byte[][][] underlayIds;

	/**
	 * Paired with DIRECTION_DX, this gives a unit step per rotation: 0 is (1,0), 1 is (0,-1), 2 is
	 * (-1,0) and 3 is (0,1). Type 5 decorations multiply it by the wall offset to push the
	 * decoration off the wall.
	 */
	private static final int DIRECTION_DZ[] = {
		0, -1, 0, 1
	};

	/**
	 * With restrictedBuild on, a tile or loc is built only if its level-0 setting has bit 2, or if
	 * it lacks setting bit 0x10 and getTileLevel maps it to this level.
	 */
	static int clipLevel;

	/**
	 * Per-y sums over the rows in the current x window of the underlays found there. They hold
	 * weighted hue, saturation, lightness and hue weight, and underlayCounts holds how many tiles
	 * had an underlay. buildTiles adds and subtracts whole rows so that each step costs one row
	 * instead of a full window.
	 */
	private int[] hueSums;

	private int[] saturationSums;
	private int[] lightnessSums;
	private int[] hueMultiplierSums;

	private int[] underlayCounts;

	/**
	 * Height per tile corner, supplied by the caller and written in place by decodeTile and
	 * flattenTerrain. Values grow more negative going up: each level defaults to 240 below the one
	 * beneath it. Reads at x+1 and y+1 need the arrays to be at least sizeX+1 by sizeY+1.
	 */
	private int[][][] tileHeight;

	/**
	 * Starts in -8..8 (Math.random()*17 truncated, minus 8), then drifts by -2..2 per buildTiles
	 * call and is clamped to that range. It is added to the averaged hue before wrapping to
	 * 0..255.
	 */
	private static int hueJitter = (int) (Math.random() * 17D) - 8;

	/**
	 * Overlay id per tile, with the same 1-based, unsigned-byte convention as underlayIds.
	 */
	private byte[][][] overlayIds;

	/**
	 * Overlay rotation 0..3. decodeTile computes it as the opcode offset plus the chunk rotation,
	 * masked with & 3.
	 */
	private byte[][][] overlayRotation;

	private static int fixedLightBias = -333;

	private static final int DIRECTION_DX[] = {
		1, 0, -1, 0
	};

	/**
	 * skipTerrain makes decodeTile return at once without reading anything from the stream.
	 */
	private boolean swapLocAxes;
	private boolean skipTerrain;
	private static boolean useLocDefaults;

	/**
	 * Shadow strength per vertex. Walls write 50, large objects write up to 30, and flattenTerrain
	 * writes 127. buildTiles subtracts a weighted blur of these from each vertex's light.
	 */
	private byte[][][] tileShadow;

	private static int membersFlag;

	/**
	 * Orientation masks per rotation for the corner wall types 1 and 3. Like DIRECTION_BITS, they
	 * are indexed by rotation 0..3.
	 */
	private static final int CORNER_BITS[] = {
		16, 32, 64, 128
	};

	/**
	 * Lowest level that received a tile or loc, kept as a running minimum. The constructor resets
	 * it to 99, and because it is static it spans every instance.
	 */
	static int lowestLevel = 99;
	private int sizeX;
	private int sizeY;

	/**
	 * Overlay shape, (opcode-2)/4 for overlay opcodes 2..49, which gives 0..11. buildTiles passes
	 * shape+1 so that addTile's shape 0 stays for tiles without an overlay.
	 */
	private byte[][][] overlayShape;

	@SuppressWarnings("unused")
	private int sceneSeed;
	/**
	 * When true, tiles and locs are filtered by clipLevel and setting bit 0x10. Type 22 locs that
	 * are neither interactive nor essential are also dropped.
	 */
	static boolean restrictedBuild = true;

	private int textureScale;
	private boolean toggleFlag;

	/**
	 * Settings byte per tile, owned by the caller. Bit 1 blocks movement, bit 8 makes getTileLevel
	 * return 0, and bit 0x10 hides the tile under restrictedBuild. Bit 2 on a level-1 entry lowers
	 * that column's collision and physical level by one and sends the tile to applyBridge.
	 * decodeTile overwrites the entry for every tile it stores.
	 */
	private byte[][][] tileSettings;

	/**
	 * Gives the level a tile counts as. A tile whose own setting has bit 8 counts as 0. Otherwise,
	 * on a level above 0 whose level-1 setting has bit 2, it counts one lower. For example, level
	 * 2 with that bit set gives 1, and level 0 stays 0 because the level > 0 test guards it.
	 */
	public int getTileLevel(int level, int check, int y, int x) {
		int unusedQuotient = 63 / check;
		if ((tileSettings[level][x][y] & 8) != 0) {
			return 0;
		}
		if (level > 0 && (tileSettings[1][x][y] & 2) != 0) {
			return level - 1;
		} else {
			return level;
		}
	}

	/**
	 * Blurs the hash over a 3x3 cell block: each corner weighs 1/16, each side 1/8 and the centre
	 * 1/4, which totals 1. Each group's sum is divided as a whole, so all-255 inputs give 1020/16
	 * + 1020/8 + 255/4 = 63 + 127 + 63 = 253.
	 */
	private static final int smoothedNoise(int x, int y) {
		int corners = hashNoise(x - 1, y - 1) + hashNoise(x + 1, y - 1) + hashNoise(x - 1, y + 1) + hashNoise(x + 1, y + 1);
		int sides = hashNoise(x - 1, y) + hashNoise(x + 1, y) + hashNoise(x, y - 1) + hashNoise(x, y + 1);
		int center = hashNoise(x, y);
		return corners / 16 + sides / 8 + center / 4;
	}

	/**
	 * Keeps the hue and saturation bits (0xff80) of a packed colour and replaces its 7-bit
	 * lightness with lightness * light / 128, clamped to 2..126. For example, lightness 64 under
	 * light 96 gives 48. The no-colour value -1 maps to 12345678.
	 */
	private static final int scaleColor(int hsl, int lightness) {
		if (hsl == -1) {
			return 12345678;
		}
		lightness = lightness * (hsl & 0x7f) / 128;
		if (lightness < 2) {
			lightness = 2;
		} else if (lightness > 126) {
			lightness = 126;
		}
		return (hsl & 0xff80) + lightness;
	}

	public final void buildTiles(CollisionMap collisionMaps[], SceneGraph sceneGraph, int check) {
		// First pass marks blocked tiles, those with setting bit 1, in the collision map of their
		// level. The level drops by one when the level-1 setting has bit 2, and a level-0 tile
		// lowered to -1 gets no mark.
		for (int dz = 0; dz < 4; dz++) {
			for (int dx = 0; dx < 104; dx++) {
				for (int dy = 0; dy < 104; dy++) {
					if ((tileSettings[dz][dx][dy] & 1) == 1) {
						int collisionLevel = dz;
						if ((tileSettings[1][dx][dy] & 2) == 2) {
							collisionLevel--;
						}
						if (collisionLevel >= 0) {
							collisionMaps[collisionLevel].markBlocked((byte) -43, dy, dx);
						}
					}
				}
			}
		}
		// hue and lightness drift slightly on every rebuild
		hueJitter += (int) (Math.random() * 5D) - 2;
		if (hueJitter < -8) {
			hueJitter = -8;
		}
		if (hueJitter > 8) {
			hueJitter = 8;
		}
		brightnessJitter += (int) (Math.random() * 5D) - 2;
		if (check != 0) {
			sceneSeed = -270;
		}
		if (brightnessJitter < -16) {
			brightnessJitter = -16;
		}
		if (brightnessJitter > 16) {
			brightnessJitter = 16;
		}
		for (int dz = 0; dz < 4; dz++) {
			byte shadows[][] = tileShadow[dz];
			// Light arrives from direction (-50,-10,-50). Its length truncates to sqrt(5100) = 71,
			// so attenuatedLight is 768*71 >> 8 = 213.
			int ambient = 96;
			int attenuation = 768;
			int lightDirX = -50;
			int lightDirY = -10;
			int lightDirZ = -50;
			int lightMagnitude = (int) Math.sqrt(lightDirX * lightDirX + lightDirY * lightDirY + lightDirZ * lightDirZ);
			int attenuatedLight = attenuation * lightMagnitude >> 8;
			for (int y = 1; y < sizeY - 1; y++) {
				for (int x = 1; x < sizeX - 1; x++) {
					int dHeightX = tileHeight[dz][x + 1][y] - tileHeight[dz][x - 1][y];
					int dHeightY = tileHeight[dz][x][y + 1] - tileHeight[dz][x][y - 1];
					// The vertex normal uses the height differences across x and y, with 256 as
					// its vertical part (65536 = 256²), and each component is scaled to length
					// 256. On flat ground the normal is (0,256,0), so lighting = 96 +
					// (-10*256)/213 = 96 - 12 = 84.
					int normal = (int) Math.sqrt(dHeightX * dHeightX + 65536 + dHeightY * dHeightY);
					int normX = (dHeightX << 8) / normal;
					int normY = 65536 / normal;
					int normZ = (dHeightY << 8) / normal;
					int lighting = ambient + (lightDirX * normX + lightDirY * normY + lightDirZ * normZ) / attenuatedLight;
					// The neighbour at x-1 and y-1 weigh 1/4, those at x+1 and y+1 weigh 1/8,
					// and the centre weighs 1/2. The offsets of 1 are why the loops above skip the
					// outer ring.
					int aggregateShade = (shadows[x - 1][y] >> 2) + (shadows[x + 1][y] >> 3) + (shadows[x][y - 1] >> 2) + (shadows[x][y + 1] >> 3) + (shadows[x][y] >> 1);
					// For example, a vertex whose five sampled shadows are all 127 (from
					// flattenTerrain) loses 31+15+31+15+63 = 155, so flat light 84 drops to -71.
					vertexLight[x][y] = lighting - aggregateShade;
				}

			}

			// The column sums are rebuilt from nothing for every level, since the window below
			// only adds and removes rows.
			for (int y = 0; y < sizeY; y++) {
				hueSums[y] = 0;
				saturationSums[y] = 0;
				lightnessSums[y] = 0;
				hueMultiplierSums[y] = 0;
				underlayCounts[y] = 0;
			}

			// underlay colours are blended over a sliding 11x11 window
			for (int x = -5; x < sizeX + 5; x++) {
				for (int y = 0; y < sizeY; y++) {
					// Each step of the x loop adds row x+5 and removes row x-5, so after step x
					// the per-y sums hold rows x-4 through x+5. Starting at x = -5 fills the
					// window before the first real row needs it.
					int addRow = x + 5;
					if (addRow >= 0 && addRow < sizeX) {
						int addUnderlayId = underlayIds[dz][addRow][y] & 0xff;
						if (addUnderlayId > 0) {
							OverlayDef addDef = OverlayDef.cache[addUnderlayId - 1];
							hueSums[y] += addDef.blendHue;
							saturationSums[y] += addDef.saturation;
							lightnessSums[y] += addDef.lightness;
							hueMultiplierSums[y] += addDef.blendHueMultiplier;
							underlayCounts[y]++;
						}
					}
					int removeRow = x - 5;
					if (removeRow >= 0 && removeRow < sizeX) {
						int removeUnderlayId = underlayIds[dz][removeRow][y] & 0xff;
						if (removeUnderlayId > 0) {
							OverlayDef removeDef = OverlayDef.cache[removeUnderlayId - 1];
							hueSums[y] -= removeDef.blendHue;
							saturationSums[y] -= removeDef.saturation;
							lightnessSums[y] -= removeDef.lightness;
							hueMultiplierSums[y] -= removeDef.blendHueMultiplier;
							underlayCounts[y]--;
						}
					}
				}

				// Only inner rows 1..sizeX-2 make tiles, because the tile corners read x+1 and
				// y+1. The y loop slides the same way, adding column y+5 and removing y-5, so at y
				// the totals cover y-4 through y+5.
				if (x >= 1 && x < sizeX - 1) {
					int totalH = 0;
					int totalS = 0;
					int totalL = 0;
					int totalHueMultiplier = 0;
					int cellCount = 0;
					for (int y = -5; y < sizeY + 5; y++) {
						int addColumn = y + 5;
						if (addColumn >= 0 && addColumn < sizeY) {
							totalH += hueSums[addColumn];
							totalS += saturationSums[addColumn];
							totalL += lightnessSums[addColumn];
							totalHueMultiplier += hueMultiplierSums[addColumn];
							cellCount += underlayCounts[addColumn];
						}
						int removeColumn = y - 5;
						if (removeColumn >= 0 && removeColumn < sizeY) {
							totalH -= hueSums[removeColumn];
							totalS -= saturationSums[removeColumn];
							totalL -= lightnessSums[removeColumn];
							totalHueMultiplier -= hueMultiplierSums[removeColumn];
							cellCount -= underlayCounts[removeColumn];
						}
						// && binds tighter than ||, so a tile is built when restrictedBuild is
						// off, when the level-0 setting has bit 2, or when the tile lacks bit 0x10
						// and its getTileLevel equals clipLevel.
						if (y >= 1 && y < sizeY - 1 && (!restrictedBuild || (tileSettings[0][x][y] & 2) != 0 || (tileSettings[dz][x][y] & 0x10) == 0 && getTileLevel(dz, 571, y, x) == clipLevel)) {
							if (dz < lowestLevel) {
								lowestLevel = dz;
							}
							int underlayId = underlayIds[dz][x][y] & 0xff;
							int overlayId = overlayIds[dz][x][y] & 0xff;
							if (underlayId > 0 || overlayId > 0) {
								int heightSw = tileHeight[dz][x][y];
								int heightSe = tileHeight[dz][x + 1][y];
								int heightNe = tileHeight[dz][x + 1][y + 1];
								int heightNw = tileHeight[dz][x][y + 1];
								int lightSw = vertexLight[x][y];
								int lightSe = vertexLight[x + 1][y];
								int lightNe = vertexLight[x + 1][y + 1];
								int lightNw = vertexLight[x][y + 1];
								int underlayColor = -1;
								int driftedColor = -1;
								if (underlayId > 0) {
									// Hue is averaged with weights, totalH*256 divided by the
									// summed hue weights, while saturation and lightness are plain
									// means. cellCount is at least 1 here because the window
									// includes this tile, which has an underlay.
									int averageH = totalH * 256 / totalHueMultiplier;
									int averageS = totalS / cellCount;
									int averageL = totalL / cellCount;
									underlayColor = packHsl(averageH, averageS, averageL);
									// + binds tighter than &, so the hue is (averageH + hueJitter)
									// wrapped to 0..255. Only driftedColor gets the drift and
									// jitter; tile corners use the undrifted underlayColor.
									averageH = averageH + hueJitter & 0xff;
									averageL += brightnessJitter;
									if (averageL < 0) {
										averageL = 0;
									} else if (averageL > 255) {
										averageL = 255;
									}
									driftedColor = packHsl(averageH, averageS, averageL);
								}
								// On upper levels, a tile flat at all four corners gets floor
								// occluder bits for every view level. This is skipped when the
								// tile has no underlay and a nonzero overlay shape, or when its
								// overlay def does not occlude.
								if (dz > 0) {
									boolean occlude = true;
									if (underlayId == 0 && overlayShape[dz][x][y] != 0) {
										occlude = false;
									}
									if (overlayId > 0 && !OverlayDef.cache[overlayId - 1].occlude) {
										occlude = false;
									}
									if (occlude && heightSw == heightSe && heightSw == heightNe && heightSw == heightNw) {
										tileFlags[dz][x][y] |= 0x924;
									}
								}
								// The single-colour underlay value comes from the drifted colour
								// at fixed light 96, converted through the rasterizer's HSL-to-RGB
								// table. It stays 0 without an underlay.
								int underlayRgb = 0;
								if (underlayColor != -1) {
									underlayRgb = Rasterizer.hslToRgb[scaleColor(driftedColor, 96)];
								}
								// Without an overlay, the tile is added with shape 0, rotation 0,
								// texture -1 and zero overlay colours, lit only by the underlay
								// corner colours.
								if (overlayId == 0) {
									sceneGraph.addTile(dz, x, y, 0, 0, -1, heightSw, heightSe, heightNe, heightNw, scaleColor(underlayColor, lightSw),
											scaleColor(underlayColor, lightSe), scaleColor(underlayColor, lightNe),
											scaleColor(underlayColor, lightNw), 0, 0, 0, 0, underlayRgb, 0);
								} else {
									// Overlay shapes are passed as stored shape + 1, keeping 0 for
									// plain underlay tiles.
									int shape = overlayShape[dz][x][y] + 1;
									byte rotation = overlayRotation[dz][x][y];
									OverlayDef overlayDef = OverlayDef.cache[overlayId - 1];
									int textureId = overlayDef.textureId;
									int overlayRgb;
									int overlayColor;
									// With a texture, overlayColor is -1, so each overlay corner is
									// only 127 minus its clamped light.
									if (textureId >= 0) {
										overlayRgb = Rasterizer.getAverageTextureColor(2, textureId);
										overlayColor = -1;
									} else if (overlayDef.rgb == 16711935) {
										overlayRgb = 0;
										overlayColor = -2;
										textureId = -1;
									} else {
										overlayColor = packHsl(overlayDef.hue, overlayDef.saturation, overlayDef.lightness);
										overlayRgb = Rasterizer.hslToRgb[scaleColorOrShade(overlayDef.minimapHsl, 96)];
									}
									sceneGraph.addTile(dz, x, y, shape, rotation, textureId, heightSw, heightSe, heightNe, heightNw,
											scaleColor(underlayColor, lightSw), scaleColor(underlayColor, lightSe),
											scaleColor(underlayColor, lightNe), scaleColor(underlayColor, lightNw),
											scaleColorOrShade(overlayColor, lightSw), scaleColorOrShade(overlayColor, lightSe),
											scaleColorOrShade(overlayColor, lightNe), scaleColorOrShade(overlayColor, lightNw),
											underlayRgb, overlayRgb);
								}
							}
						}
					}

				}
			}

			// Each inner tile's physical level is recorded from getTileLevel after all of this
			// level's tiles are added.
			for (int dy = 1; dy < sizeY - 1; dy++) {
				for (int dx = 1; dx < sizeX - 1; dx++) {
					sceneGraph.setPhysicalLevel(dz, dx, dy, getTileLevel(dz, 571, dy, dx));
				}
			}
		}

		// The direction (-50,-10,-50) and the 768 match the per-vertex light computed above.
		sceneGraph.applyLighting(31183, -50, 64, -10, -50, 768);
		// The bridge pass runs once after every level is built, on each tile whose level-1 setting
		// has bit 2.
		for (int dx = 0; dx < sizeX; dx++) {
			for (int dy = 0; dy < sizeY; dy++) {
				if ((tileSettings[1][dx][dy] & 2) == 2) {
					sceneGraph.applyBridge(dx, -11026, dy);
				}
			}
		}

		// merge flagged occluder edges into larger occluding planes
		int wallXMask = 1;
		// The masks start at bits 0, 1 and 2 and shift left by 3 for each view level dz. Pass dz
		// therefore reads the bit group set by 0x249, 0x492 and 0x924 for that level, on tiles of
		// every level from 0 up to dz.
		int wallYMask = 2;
		int floorMask = 4;
		for (int dz = 0; dz < 4; dz++) {
			if (dz > 0) {
				wallXMask <<= 3;
				wallYMask <<= 3;
				floorMask <<= 3;
			}
			for (int level = 0; level <= dz; level++) {
				for (int y = 0; y <= sizeY; y++) {
					for (int x = 0; x <= sizeX; x++) {
						// An x-wall run first grows along y on its own level. It then grows down
						// and up through levels while the whole y range stays flagged, never above
						// dz. Growth stops at index sizeY, which the arrays allow since they are
						// one larger than the map.
						if ((tileFlags[level][x][y] & wallXMask) != 0) {
							int minY = y;
							int maxY = y;
							int minLevel = level;
							int maxLevel = level;
							for (; minY > 0 && (tileFlags[level][x][minY - 1] & wallXMask) != 0; minY--);
							for (; maxY < sizeY && (tileFlags[level][x][maxY + 1] & wallXMask) != 0; maxY++);
						lowerA: for (; minLevel > 0; minLevel--) {
								for (int scanY = minY; scanY <= maxY; scanY++) {
									if ((tileFlags[minLevel - 1][x][scanY] & wallXMask) == 0) {
										break lowerA;
									}
								}
							}
						raiseA: for (; maxLevel < dz; maxLevel++) {
								for (int scanY = minY; scanY <= maxY; scanY++) {
									if ((tileFlags[maxLevel + 1][x][scanY] & wallXMask) == 0) {
										break raiseA;
									}
								}
							}
							// A wall becomes an occluder only if levels times tiles reaches 8, for
							// example 2 levels by 4 tiles. Its top is the height of the highest
							// level minus 240. Its bits are then cleared so the same run is not
							// emitted again from another of its tiles.
							if ((maxLevel + 1 - minLevel) * (maxY - minY + 1) >= 8) {
								int h0 = tileHeight[maxLevel][x][minY] - 240;
								int h1 = tileHeight[minLevel][x][minY];
								SceneGraph.addOccluder(x * 128, 1, dz, maxY * 128 + 128, h1, textureScale, minY * 128, h0, x * 128);
								for (int clearLevel = minLevel; clearLevel <= maxLevel; clearLevel++) {
									for (int clearY = minY; clearY <= maxY; clearY++) {
										tileFlags[clearLevel][x][clearY] &= ~wallXMask;
									}
								}
							}
						}
						// Same merge for y-aligned walls, growing along x first and then through
						// levels.
						if ((tileFlags[level][x][y] & wallYMask) != 0) {
							int minX = x;
							int maxX = x;
							int minLevel = level;
							int maxLevel = level;
							for (; minX > 0 && (tileFlags[level][minX - 1][y] & wallYMask) != 0; minX--);
							for (; maxX < sizeX && (tileFlags[level][maxX + 1][y] & wallYMask) != 0; maxX++);
						lowerB: for (; minLevel > 0; minLevel--) {
								for (int scanX = minX; scanX <= maxX; scanX++) {
									if ((tileFlags[minLevel - 1][scanX][y] & wallYMask) == 0) {
										break lowerB;
									}
								}
							}
						raiseB: for (; maxLevel < dz; maxLevel++) {
								for (int scanX = minX; scanX <= maxX; scanX++) {
									if ((tileFlags[maxLevel + 1][scanX][y] & wallYMask) == 0) {
										break raiseB;
									}
								}
							}
							if ((maxLevel + 1 - minLevel) * (maxX - minX + 1) >= 8) {
								int h0 = tileHeight[maxLevel][minX][y] - 240;
								int h1 = tileHeight[minLevel][minX][y];
								SceneGraph.addOccluder(maxX * 128 + 128, 2, dz, y * 128, h1, textureScale, y * 128, h0, minX * 128);
								for (int clearLevel = minLevel; clearLevel <= maxLevel; clearLevel++) {
									for (int clearX = minX; clearX <= maxX; clearX++) {
										tileFlags[clearLevel][clearX][y] &= ~wallYMask;
									}
								}
							}
						}
						// A floor first grows along y in this column. It then grows in x while
						// every tile of that y range is flagged, giving a rectangle on one level.
						if ((tileFlags[level][x][y] & floorMask) != 0) {
							int minX = x;
							int maxX = x;
							int minY = y;
							int maxY = y;
							for (; minY > 0 && (tileFlags[level][x][minY - 1] & floorMask) != 0; minY--);
							for (; maxY < sizeY && (tileFlags[level][x][maxY + 1] & floorMask) != 0; maxY++);
						leftExtent: for (; minX > 0; minX--) {
								for (int scanY = minY; scanY <= maxY; scanY++) {
									if ((tileFlags[level][minX - 1][scanY] & floorMask) == 0) {
										break leftExtent;
									}
								}

							}
						rightExtent: for (; maxX < sizeX; maxX++) {
								for (int scanY = minY; scanY <= maxY; scanY++) {
									if ((tileFlags[level][maxX + 1][scanY] & floorMask) == 0) {
										break rightExtent;
									}
								}

							}
							// Floors need at least 4 tiles, for example 2 by 2. The occluder is
							// flat at the height of its minimum corner, and its floor bits are
							// cleared afterwards.
							if ((maxX - minX + 1) * (maxY - minY + 1) >= 4) {
								int h0 = tileHeight[level][minX][minY];
								SceneGraph.addOccluder(maxX * 128 + 128, 4, dz, maxY * 128 + 128, h0, textureScale, minY * 128, h0, minX * 128);
								for (int clearX = minX; clearX <= maxX; clearX++) {
									for (int clearY = minY; clearY <= maxY; clearY++) {
										tileFlags[level][clearX][clearY] &= ~floorMask;
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Works like scaleColor, with two extra colour codes. -2 always yields 12345678. -1 (a
	 * textured overlay) yields 127 minus the light clamped to 0..127, so light 84 gives 43.
	 */
	private final int scaleColorOrShade(int hsl, int lightness) {
		if (hsl == -2) {
			return 12345678;
		}
		if (hsl == -1) {
			if (lightness < 0) {
				lightness = 0;
			} else if (lightness > 127) {
				lightness = 127;
			}
			return 127 - lightness;
		}
		lightness = lightness * (hsl & 0x7f) / 128;
		if (lightness < 2) {
			lightness = 2;
		} else if (lightness > 126) {
			lightness = 126;
		}
		return (hsl & 0xff80) + lightness;
	}

	/**
	 * Reads a whole region's location stream but keeps only locs on chunkPlane inside the 8x8
	 * chunk at chunkX, chunkY. It rotates their in-chunk position by yaw, offsets the result by
	 * baseX and baseY, and places them on level rather than on their stored plane.
	 */
	public final void decodeLocations(int yaw, int check, int chunkX, byte data[], CollisionMap collisionMaps[], int chunkPlane, int chunkY, SceneGraph sceneGraph, int baseX, int level, int baseY) {
		Buffer stream = new Buffer(data, (byte) 101);
		int locId = -1;
		if (check < 1 || check > 1) {
			for (int spin = 1; spin > 0; spin++) {
			}
		}
		while (true) {
			int idDelta;
			// The stream is a list of loc ids, each an increase over the previous one from a start
			// of -1, ending with 0. Each id is followed by a position list, also delta-encoded and
			// ended by 0, and each position carries one attribute byte.
			if ((idDelta = stream.readSmart()) != 0) {
				locId += idDelta;
				int position = 0;
				while (true) {
					int positionDelta;
					if ((positionDelta = stream.readSmart()) != 0) {
						// Deltas are stored plus one so that 0 can end the list. The packed
						// position keeps y in bits 0-5, x in bits 6-11 and the plane above those.
						// For example, 4162 = 4096 + 64 + 2 decodes to plane 1, x 1, y 2.
						position += positionDelta - 1;
						int localY = position & 0x3f;
						int localX = position >> 6 & 0x3f;
						int plane = position >> 12;
						int attributes = stream.readUnsignedByte();
						// The attribute byte holds the loc type in its upper 6 bits and its
						// rotation in the lower 2.
						int type = attributes >> 2;
						int rotation = attributes & 3;
						if (plane == chunkPlane && localX >= chunkX && localX < chunkX + 8 && localY >= chunkY && localY < chunkY + 8) {
							LocDef locDef = LocDef.get(locId);
							// The loc's width and length go into the rotation, so the turned
							// position accounts for its footprint inside the 8x8 chunk.
							int x = baseX + TileRotation.rotateLocX(localY & 7, locDef.width, locDef.length, false, yaw, localX & 7);
							int y = baseY + TileRotation.rotateLocY(localY & 7, locDef.width, yaw, locDef.length, swapLocAxes, localX & 7);
							// Only tiles 1..102 on each axis are placed, since placement reads
							// heights and sets shadows or flags at x+1 and y+1.
							if (x > 0 && y > 0 && x < 103 && y < 103) {
								int collisionLevel = level;
								if ((tileSettings[1][x][y] & 2) == 2) {
									collisionLevel--;
								}
								CollisionMap collisionMap = null;
								if (collisionLevel >= 0) {
									collisionMap = collisionMaps[collisionLevel];
								}
								// + binds tighter than &, so the stored rotation and yaw are
								// summed and then wrapped, for example 3 + 2 = 5 gives 1.
								addLocObject(locId, x, (byte) 25, collisionMap, type, level, sceneGraph, y, rotation + yaw & 3);
							}
						}
						continue;
					}
					break;
				}
				continue;
			}
			break;
		}
	}

	/**
	 * Reports whether the models of every relevant loc in a region stream are ready. Each id
	 * checks only its first position that lies on tiles 1..102 and passes the type-22 filter.
	 * Further positions for that id are still read, attribute bytes included, so the stream stays
	 * aligned for the next id. ready is combined with &= so the check runs for every id even after
	 * one fails.
	 */
	public static final boolean validateLocations(int baseY, byte data[], int baseX, int check) {
		boolean ready = true;
		Buffer stream = new Buffer(data, (byte) 101);
		int locId = -1;
		if (check != 0) {
			throw new NullPointerException();
		}
		for (; ; ) {
			int idDelta;
			if ((idDelta = stream.readSmart()) != 0) {
				locId += idDelta;
				int position = 0;
				boolean skipRest = false;
				do {
					if (skipRest) {
						if (stream.readSmart() != 0) {
							stream.readUnsignedByte();
						} else {
							break;
						}
						continue;
					}
					int positionDelta;
					if ((positionDelta = stream.readSmart()) == 0) {
						break;
					}
					position += positionDelta - 1;
					int localY = position & 0x3f;
					int localX = position >> 6 & 0x3f;
					int type = stream.readUnsignedByte() >> 2;
					int x = localX + baseX;
					int y = localY + baseY;
					if (x <= 0 || y <= 0 || x >= 103 || y >= 103) {
						continue;
					}
					LocDef locDef = LocDef.get(locId);
					// Under restrictedBuild, a type 22 loc that is neither interactive nor
					// essential is never placed by addLocObject, so its models are not required
					// here.
					if (type == 22 && restrictedBuild && !locDef.interactive && !locDef.essential) {
						continue;
					}
					ready &= locDef.modelsReady(803);
					skipRest = true;
				} while (true);
				continue;
			}
			break;
		}
		return ready;
	}

	/**
	 * Interpolates between smoothed noise values at cell corners, first along x and then along y.
	 * The fractional part is taken with & (scale - 1), so scale must be a power of two. For
	 * example, x = 10 with scale 4 gives cell 2 and fraction 2.
	 */
	private static final int interpolatedNoise(int x, int y, int scale) {
		int cellX = x / scale;
		int fracX = x & scale - 1;
		int cellY = y / scale;
		int fracY = y & scale - 1;
		int sw = smoothedNoise(cellX, cellY);
		int se = smoothedNoise(cellX + 1, cellY);
		int nw = smoothedNoise(cellX, cellY + 1);
		int ne = smoothedNoise(cellX + 1, cellY + 1);
		int south = interpolate(sw, se, fracX, scale);
		int north = interpolate(nw, ne, fracX, scale);
		return interpolate(south, north, fracY, scale);
	}

	/**
	 * Walks the same id and position stream as the location decoders and asks each loc def to
	 * request its models. Positions and their attribute bytes are read only to reach the next id.
	 */
	public static final void loadLocDefs(Buffer stream, int check, ResourceProvider provider) {
		if (check != 4) {
			for (int spin = 1; spin > 0; spin++) {
			}
		}
		int locId = -1;
		for (; ; ) {
			int idDelta;
			if ((idDelta = stream.readSmart()) != 0) {
				locId += idDelta;
				LocDef.get(locId).requestModels(useLocDefaults, provider);
				while (stream.readSmart() != 0) {
					stream.readUnsignedByte();
				}
				continue;
			}
			break;
		}
	}

	/**
	 * Hashes a cell to 0..255 using int arithmetic that wraps on overflow. The & 0x7fffffff makes
	 * the value non-negative, >> 19 leaves its top 12 bits, and & 0xff keeps 8 of them.
	 */
	private static final int hashNoise(int x, int y) {
		int h = x + y * 57;
		h = h << 13 ^ h;
		return (h * (h * h * 15731 + 789221) + 1376312589 & 0x7fffffff) >> 19 & 0xff;
	}

	/**
	 * Sums three noise octaves at scales 4, 2 and 1, each centred on 128 and weighted 1, 1/2 and
	 * 1/4. The sum is scaled by 0.3 and raised by 35, then clamped to 10..60. Noise of exactly 128
	 * everywhere gives 35, which decodeTile stores as a height of -280.
	 */
	private static final int computeHeight(int x, int y) {
		int height = interpolatedNoise(x + 45365, y + 91923, 4) - 128 + (interpolatedNoise(x + 10294, y + 37821, 2) - 128 >> 1) + (interpolatedNoise(x, y, 1) - 128 >> 2);
		height = (int) (height * 0.3D) + 35;
		if (height < 10) {
			height = 10;
		} else if (height > 60) {
			height = 60;
		}
		return height;
	}

	/**
	 * Packs hue, saturation and lightness (0..255 each) into 16 bits: hue/4 in bits 10-15,
	 * saturation/32 in bits 7-9 and lightness/2 in bits 0-6. Saturation is halved once for each of
	 * the thresholds 179, 192, 217 and 243 that lightness exceeds. For example, (128,128,100)
	 * gives 32768 + 512 + 50 = 33330.
	 */
	private final int packHsl(int hue, int sat, int lum) {
		if (lum > 179) {
			sat /= 2;
		}
		if (lum > 192) {
			sat /= 2;
		}
		if (lum > 217) {
			sat /= 2;
		}
		if (lum > 243) {
			sat /= 2;
		}
		return (hue / 4 << 10) + (sat / 32 << 7) + lum / 2;
	}

	private final void decodeTile(Buffer stream, int level, int y, int rotation, boolean skip, int offsetY, int x, int offsetX) {
		if (skip) {
			return;
		}
		// Inside the map, the tile's settings are cleared and opcodes are applied until a height
		// opcode (0 or 1) ends the tile. Opcodes 2..49 carry an overlay id byte, 50..81 set
		// settings to opcode-49, and 82 and up set underlay opcode-81.
		if (x >= 0 && x < 104 && y >= 0 && y < 104) {
			tileSettings[level][x][y] = 0;
			for (; ; ) {
				int opcode = stream.readUnsignedByte();
				if (opcode == 0) {
					if (level == 0) {
						// Level 0 takes procedural height from the global position. The fixed
						// offsets and the caller's offsets keep neighbouring regions continuous.
						// Upper levels default to 240 above the level below.
						tileHeight[0][x][y] = -computeHeight(932731 + x + offsetX, 556238 + y + offsetY) * 8;
						break;
					}
					tileHeight[level][x][y] = tileHeight[level - 1][x][y] - 240;
					break;
				}
				if (opcode == 1) {
					int height = stream.readUnsignedByte();
					// An explicit height byte of 1 is read as 0. The byte is then scaled by 8 and
					// stacked on the level below, or negated on level 0.
					if (height == 1) {
						height = 0;
					}
					if (level == 0) {
						tileHeight[0][x][y] = -height * 8;
						break;
					}
					tileHeight[level][x][y] = tileHeight[level - 1][x][y] - height * 8;
					break;
				}
				if (opcode <= 49) {
					overlayIds[level][x][y] = stream.readByte();
					// For example, opcode 7 gives shape (7-2)/4 = 1 and rotation (5 + chunk
					// rotation) & 3.
					overlayShape[level][x][y] = (byte) ((opcode - 2) / 4);
					overlayRotation[level][x][y] = (byte) (opcode - 2 + rotation & 3);
				} else if (opcode <= 81) {
					tileSettings[level][x][y] = (byte) (opcode - 49);
				} else {
					underlayIds[level][x][y] = (byte) (opcode - 81);
				}
			}
			return;
		}
		// Outside the map, the same bytes are consumed without storing them, keeping the stream
		// aligned. Overlay opcodes skip their id byte, opcode 1 skips its height byte, and
		// settings or underlay opcodes carry no payload.
		do {
			int opcode = stream.readUnsignedByte();
			if (opcode == 0) {
				break;
			}
			if (opcode == 1) {
				stream.readUnsignedByte();
				break;
			}
			if (opcode <= 49) {
				stream.readUnsignedByte();
			}
		} while (true);
	}

	public final void loadTerrainChunk(int chunkY, int chunkPlane, int rotation, CollisionMap collisionMaps[], int level, int chunkX, byte data[], int baseX, int check, int baseY) {
		if (check >= 0) {
			return;
		}
		// Clears bit 24 (mask 0xfeffffff) in the collision flags of the 8x8 target tiles on this
		// level, skipping the map's outer ring.
		for (int dx = 0; dx < 8; dx++) {
			for (int dy = 0; dy < 8; dy++) {
				if (baseX + dx > 0 && baseX + dx < 103 && baseY + dy > 0 && baseY + dy < 103) {
					collisionMaps[level].flags[baseX + dx][baseY + dy] &= 0xfeffffff;
				}
			}
		}
		Buffer stream = new Buffer(data, (byte) 101);
		// The whole region stream of 4 planes by 64 by 64 tiles is decoded in the same order as
		// loadTerrain. Only the chosen chunk is stored, rotated into place on level, and every
		// other tile is read with coordinates -1 so it is consumed but dropped.
		for (int plane = 0; plane < 4; plane++) {
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					if (plane == chunkPlane && x >= chunkX && x < chunkX + 8 && y >= chunkY && y < chunkY + 8) {
						int tileY = baseY + TileRotation.rotateTileY((byte) 1, rotation, x & 7, y & 7);
						int tileX = baseX + TileRotation.rotateTileX(rotation, (byte) 36, y & 7, x & 7);
						decodeTile(stream, level, tileY, rotation, skipTerrain, 0, tileX, 0);
					} else {
						decodeTile(stream, 0, -1, 0, skipTerrain, 0, -1, 0);
					}
				}

			}

		}

	}

	/**
	 * Clears collision bit 24 for the 64x64 target area on all four levels. It then decodes every
	 * tile of the region's 4 by 64 by 64 stream at baseX+dx, baseY+dy, passing the offsets on to
	 * the procedural height.
	 */
	public final void loadTerrain(int check, byte data[], CollisionMap collisionMaps[], int offsetY, int baseY, int offsetX, int baseX) {
		for (int level = 0; level < 4; level++) {
			for (int dx = 0; dx < 64; dx++) {
				for (int dy = 0; dy < 64; dy++) {
					if (baseX + dx > 0 && baseX + dx < 103 && baseY + dy > 0 && baseY + dy < 103) {
						collisionMaps[level].flags[baseX + dx][baseY + dy] &= 0xfeffffff;
					}
				}

			}

		}
		Buffer stream = new Buffer(data, (byte) 101);
		if (check >= 0) {
			toggleFlag = !toggleFlag;
		}
		for (int level = 0; level < 4; level++) {
			for (int dx = 0; dx < 64; dx++) {
				for (int dy = 0; dy < 64; dy++) {
					decodeTile(stream, level, dy + baseY, 0, skipTerrain, offsetY, dx + baseX, offsetX);
				}

			}

		}

	}

	/**
	 * Blends a toward b with a cosine curve. The table is indexed by x*1024/range, and - binds
	 * tighter than >>, so weight is (65536 - cosine)/2. The result is a weighted by (65536 -
	 * weight)/65536 plus b weighted by weight/65536.
	 */
	private static final int interpolate(int a, int b, int x, int range) {
		int weight = 65536 - Rasterizer.cosine[x * 1024 / range] >> 1;
		return (a * (65536 - weight) >> 16) + (b * weight >> 16);
	}

	/**
	 * Places one loc from a caller-supplied height array, with the same type dispatch as
	 * addLocObject. It writes no shadows and no occluder flags, applies no restrictedBuild filter,
	 * and returns without placing anything when dynamic is false.
	 */
	public static final void addLocation(int dy, boolean dynamic, int type, int yaw, int locId, int[][][] tileHeight, int dx, int level, int dz, CollisionMap collisionMap, SceneGraph sceneGraph) {
		int wsw = tileHeight[dz][dx][dy];
		int w_se = tileHeight[dz][dx + 1][dy];
		int w_ne = tileHeight[dz][dx + 1][dy + 1];
		int w_nw = tileHeight[dz][dx][dy + 1];
		int avgHeight = wsw + w_se + w_ne + w_nw >> 2;
		LocDef locDef = LocDef.get(locId);
		if (!dynamic) {
			return;
		}
		// The uid holds x in bits 0-6, y in bits 7-13 and the loc id from bit 14, with bit 30 set.
		// A loc that is not interactive also gets bit 31, which makes the int negative. For
		// example, x 5, y 3, id 2 gives 5 + 384 + 32768 + 0x40000000.
		int packedId = dx + (dy << 7) + (locId << 14) + 0x40000000;
		if (!locDef.interactive) {
			packedId += 0x80000000;
		}
		// The info byte holds the rotation in its top 2 bits and the type in its low 6.
		byte info = (byte) ((yaw << 6) + type);
		if (type == 22) {
			Renderable groundRenderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				groundRenderable = locDef.getModel(22, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				groundRenderable = new LocEntity(22, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addGroundDecoration(info, dx, avgHeight, 5, level, dy, groundRenderable, packedId);
			if (locDef.solid && locDef.interactive) {
				collisionMap.markBlocked((byte) -43, dy, dx);
			}
			return;
		}
		if (type == 10 || type == 11) {
			Renderable objectRenderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				objectRenderable = locDef.getModel(10, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				objectRenderable = new LocEntity(10, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			if (objectRenderable != null) {
				int extra = 0;
				if (type == 11) {
					extra += 256;
				}
				int spanX;
				int spanY;
				// For rotations 1 and 3 the loc is turned a quarter, so its width and length swap
				// between the x and y spans.
				if (yaw == 1 || yaw == 3) {
					spanX = locDef.length;
					spanY = locDef.width;
				} else {
					spanX = locDef.width;
					spanY = locDef.length;
				}
				sceneGraph.addObject(extra, dx, level, info, avgHeight, spanY, packedId, objectRenderable, dy, spanX, fixedLightBias);
			}
			if (locDef.solid) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, yaw, dy, locDef.blocksProjectiles, dx);
			}
			return;
		}
		Renderable renderable;
		// Types 12 and up are single-tile objects using the model of their own type.
		if (type >= 12) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(type, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(type, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addObject(0, dx, level, info, avgHeight, 1, packedId, renderable, dy, 1, fixedLightBias);
			if (locDef.solid) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, yaw, dy, locDef.blocksProjectiles, dx);
			}
			return;
		}
		if (type == 0) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(0, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(0, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, dx, avgHeight, info, 0, level, null, DIRECTION_BITS[yaw], dy);
			if (locDef.solid) {
				collisionMap.markWall(locDef.blocksProjectiles, yaw, type, dx, 0, dy);
			}
			return;
		}
		if (type == 1) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(1, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(1, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, dx, avgHeight, info, 0, level, null, CORNER_BITS[yaw], dy);
			if (locDef.solid) {
				collisionMap.markWall(locDef.blocksProjectiles, yaw, type, dx, 0, dy);
			}
			return;
		}
		if (type == 2) {
			// Type 2 is built from two wall pieces. One uses model rotation 4+yaw with the next
			// rotation's direction bit; the other uses the next rotation (yaw+1)&3 with this
			// rotation's bit.
			int nextRot = yaw + 1 & 3;
			Renderable renderableA;
			Renderable renderableB;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderableA = locDef.getModel(2, 4 + yaw, wsw, w_se, w_ne, w_nw, -1);
				renderableB = locDef.getModel(2, nextRot, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderableA = new LocEntity(2, w_nw, true, locDef.animationId, 4 + yaw, 30744, wsw, w_ne, w_se, locId);
				renderableB = new LocEntity(2, w_nw, true, locDef.animationId, nextRot, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderableA, DIRECTION_BITS[nextRot], packedId, dx, avgHeight, info, 0, level, renderableB, DIRECTION_BITS[yaw], dy);
			if (locDef.solid) {
				collisionMap.markWall(locDef.blocksProjectiles, yaw, type, dx, 0, dy);
			}
			return;
		}
		if (type == 3) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(3, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(3, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, dx, avgHeight, info, 0, level, null, CORNER_BITS[yaw], dy);
			if (locDef.solid) {
				collisionMap.markWall(locDef.blocksProjectiles, yaw, type, dx, 0, dy);
			}
			return;
		}
		if (type == 9) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(type, yaw, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(type, w_nw, true, locDef.animationId, yaw, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addObject(0, dx, level, info, avgHeight, 1, packedId, renderable, dy, 1, fixedLightBias);
			if (locDef.solid) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, yaw, dy, locDef.blocksProjectiles, dx);
			}
			return;
		}
		// For decoration types 4..8, the corner heights are turned with the loc and the model is
		// then requested at rotation 0. For yaw 1 the new south-west corner takes the old
		// north-west height, south-east takes old south-west, north-east takes old south-east, and
		// north-west takes old north-east.
		if (locDef.adjustToTerrain) {
			// rotate the corner heights along with the loc
			if (yaw == 1) {
				int swap = w_nw;
				w_nw = w_ne;
				w_ne = w_se;
				w_se = wsw;
				wsw = swap;
			} else if (yaw == 2) {
				int swap = w_nw;
				w_nw = w_se;
				w_se = swap;
				swap = w_ne;
				w_ne = wsw;
				wsw = swap;
			} else if (yaw == 3) {
				int swap = w_nw;
				w_nw = wsw;
				wsw = w_se;
				w_se = w_ne;
				w_ne = swap;
			}
		}
		if (type == 4) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			// Type 4 decorations face rotation * 512.
			sceneGraph.addWallDecoration(0, renderable, yaw * 512, dy, DIRECTION_BITS[yaw], avgHeight, info, level, 5543, packedId, 0, dx);
			return;
		}
		if (type == 5) {
			int wallOffset = 16;
			// Type 5 decorations sit off an existing wall by that wall's loc def offset, or 16
			// when none is found. uid >> 14 & 0x7fff recovers the loc id from the packed uid, and
			// uid > 0 leaves out the negative uids of non-interactive locs.
			int wallUid = sceneGraph.getWallUid(level, dx, dy);
			if (wallUid > 0) {
				wallOffset = LocDef.get(wallUid >> 14 & 0x7fff).wallOffset;
			}
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(wallOffset * DIRECTION_DX[yaw], renderable, yaw * 512, dy, DIRECTION_BITS[yaw], avgHeight, info, level, 5543, packedId, wallOffset * DIRECTION_DZ[yaw], dx);
			return;
		}
		if (type == 6) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			// Types 6, 7 and 8 pass the raw rotation and a fixed mask of 256, 512 or 768 in place
			// of a direction bit.
			sceneGraph.addWallDecoration(0, renderable, yaw, dy, 256, avgHeight, info, level, 5543, packedId, 0, dx);
			return;
		}
		if (type == 7) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, yaw, dy, 512, avgHeight, info, level, 5543, packedId, 0, dx);
			return;
		}
		if (type == 8) {
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, yaw, dy, 768, avgHeight, info, level, 5543, packedId, 0, dx);
			return;
		} else {
			return;
		}
	}

	/**
	 * Places every loc of a region stream at baseX and baseY plus its local position, on its
	 * stored plane and with its stored rotation. The collision level drops by one under a level-1
	 * bit-2 setting, and when that gives -1 the loc is placed without collision.
	 */
	public final void decodeRegionLocations(byte data[], CollisionMap collisionMaps[], SceneGraph sceneGraph, int baseY, int check, int baseX) {
		Buffer stream = new Buffer(data, (byte) 101);
		if (check != 0) {
			return;
		}
		int locId = -1;
		for (; ; ) {
			int idDelta;
			if ((idDelta = stream.readSmart()) != 0) {
				locId += idDelta;
				int position = 0;
				do {
					int positionDelta;
					if ((positionDelta = stream.readSmart()) == 0) {
						break;
					}
					position += positionDelta - 1;
					int localY = position & 0x3f;
					int localX = position >> 6 & 0x3f;
					int plane = position >> 12;
					int attributes = stream.readUnsignedByte();
					int type = attributes >> 2;
					int rotation = attributes & 3;
					int x = localX + baseX;
					int y = localY + baseY;
					if (x > 0 && y > 0 && x < 103 && y < 103) {
						int collisionLevel = plane;
						if ((tileSettings[1][x][y] & 2) == 2) {
							collisionLevel--;
						}
						CollisionMap collisionMap = null;
						if (collisionLevel >= 0) {
							collisionMap = collisionMaps[collisionLevel];
						}
						addLocObject(locId, x, (byte) 25, collisionMap, type, plane, sceneGraph, y, rotation);
					}
				} while (true);
				continue;
			}
			break;
		}
	}

	public final void flattenTerrain(int check, int lengthY, int startY, int startX, int lengthX) {
		if (check >= 0) {
			return;
		}
		// Bounds are inclusive, so lengthX 2 covers three columns. Every covered vertex on level 0
		// gets shadow 127. Border vertices copy the height of their outside neighbour, with the y
		// checks running last so they win at corners, and inner heights are left unchanged.
		for (int y = startY; y <= startY + lengthY; y++) {
			for (int x = startX; x <= startX + lengthX; x++) {
				if (x >= 0 && x < sizeX && y >= 0 && y < sizeY) {
					tileShadow[0][x][y] = 127;
					if (x == startX && x > 0) {
						tileHeight[0][x][y] = tileHeight[0][x - 1][y];
					}
					if (x == startX + lengthX && x < sizeX - 1) {
						tileHeight[0][x][y] = tileHeight[0][x + 1][y];
					}
					if (y == startY && y > 0) {
						tileHeight[0][x][y] = tileHeight[0][x][y - 1];
					}
					if (y == startY + lengthY && y < sizeY - 1) {
						tileHeight[0][x][y] = tileHeight[0][x][y + 1];
					}
				}
			}

		}

	}

	public SceneBuilder(int tileHeight[][][], byte tileSettings[][][], int sizeX, int sizeY, int check) {
		sceneSeed = -32122;
		textureScale = 4407;
		toggleFlag = true;
		this.swapLocAxes = true;
		this.skipTerrain = false;
		lowestLevel = 99;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.tileHeight = tileHeight;
		this.tileSettings = tileSettings;
		// The per-tile arrays match the map size. The flag, shadow and light arrays are one larger
		// on each axis because they are indexed by vertex, which reaches x+1 and y+1. The height
		// and settings arrays are the caller's own, not copies.
		underlayIds = new byte[4][this.sizeX][this.sizeY];
		overlayIds = new byte[4][this.sizeX][this.sizeY];
		overlayShape = new byte[4][this.sizeX][this.sizeY];
		overlayRotation = new byte[4][this.sizeX][this.sizeY];
		tileFlags = new int[4][this.sizeX + 1][this.sizeY + 1];
		tileShadow = new byte[4][this.sizeX + 1][this.sizeY + 1];
		vertexLight = new int[this.sizeX + 1][this.sizeY + 1];
		hueSums = new int[this.sizeY];
		if (check != 3) {
			throw new NullPointerException();
		} else {
			saturationSums = new int[sizeY];
			lightnessSums = new int[sizeY];
			hueMultiplierSums = new int[sizeY];
			underlayCounts = new int[sizeY];
			return;
		}
	}

	/**
	 * Maps type 11 to 10 and types 5..8 to 4, the same model types that placement requests, and
	 * then asks the loc def whether those models are ready.
	 */
	public static final boolean isLocVisible(int divisor, int locId, int type) {
		LocDef locDef = LocDef.get(locId);
		divisor = 32 / divisor;
		if (type == 11) {
			type = 10;
		}
		if (type >= 5 && type <= 8) {
			type = 4;
		}
		return locDef.modelsReadyFor(type, membersFlag);
	}

	private final void addLocObject(int locId, int x, byte flag, CollisionMap collisionMap, int type, int level, SceneGraph sceneGraph, int y, int rotation) {
		// With restrictedBuild on, and unless the level-0 setting has bit 2, a loc is skipped when
		// its tile has setting bit 0x10 or when getTileLevel does not equal clipLevel.
		if (restrictedBuild && (tileSettings[0][x][y] & 2) == 0) {
			if ((tileSettings[level][x][y] & 0x10) != 0) {
				return;
			}
			if (getTileLevel(level, 571, y, x) != clipLevel) {
				return;
			}
		}
		if (level < lowestLevel) {
			lowestLevel = level;
		}
		int wsw = tileHeight[level][x][y];
		int w_se = tileHeight[level][x + 1][y];
		int w_ne = tileHeight[level][x + 1][y + 1];
		int w_nw = tileHeight[level][x][y + 1];
		int avgHeight = wsw + w_se + w_ne + w_nw >> 2;
		LocDef locDef = LocDef.get(locId);
		if (flag != 25) {
			toggleFlag = !toggleFlag;
		}
		int packedId = x + (y << 7) + (locId << 14) + 0x40000000;
		if (!locDef.interactive) {
			packedId += 0x80000000;
		}
		byte info = (byte) ((rotation << 6) + type);
		if (type == 22) {
			if (restrictedBuild && !locDef.interactive && !locDef.essential) {
				return;
			}
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(22, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(22, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addGroundDecoration(info, x, avgHeight, 5, level, y, renderable, packedId);
			if (locDef.solid && locDef.interactive && collisionMap != null) {
				collisionMap.markBlocked((byte) -43, y, x);
			}
			return;
		}
		if (type == 10 || type == 11) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(10, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(10, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			if (renderable != null) {
				int extra = 0;
				if (type == 11) {
					extra += 256;
				}
				int spanX;
				int spanY;
				if (rotation == 1 || rotation == 3) {
					spanX = locDef.length;
					spanY = locDef.width;
				} else {
					spanX = locDef.width;
					spanY = locDef.length;
				}
				// A ground shadow is cast only when addObject accepts the object and the def casts
				// shadows. The model is reused if the renderable already is one, and otherwise
				// fetched.
				if (sceneGraph.addObject(extra, x, level, info, avgHeight, spanY, packedId, renderable, y, spanX, fixedLightBias) && locDef.castsShadow) {
					Model model;
					if (renderable instanceof Model) {
						model = (Model) renderable;
					} else {
						model = locDef.getModel(10, rotation, wsw, w_se, w_ne, w_nw, -1);
					}
					if (model != null) {
						// darken the ground under the object based on its height
						for (int offsetX = 0; offsetX <= spanX; offsetX++) {
							for (int offsetY = 0; offsetY <= spanY; offsetY++) {
								// Shadow strength is the model height / 4, capped at 30, and it
								// only ever raises existing values. It covers (spanX+1) by
								// (spanY+1) vertices because the bounds are inclusive, so a height
								// of 100 gives 25 on a 2x2 grid for a 1x1 object.
								int shadow = model.height / 4;
								if (shadow > 30) {
									shadow = 30;
								}
								if (shadow > tileShadow[level][x + offsetX][y + offsetY]) {
									tileShadow[level][x + offsetX][y + offsetY] = (byte) shadow;
								}
							}
						}
					}
				}
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, rotation, y, locDef.blocksProjectiles, x);
			}
			return;
		}
		if (type >= 12) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(type, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(type, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addObject(0, x, level, info, avgHeight, 1, packedId, renderable, y, 1, fixedLightBias);
			// Objects of types 12 to 17 other than 13, when placed above level 0, mark their tile
			// with floor occluder bits for every view level.
			if (type >= 12 && type <= 17 && type != 13 && level > 0) {
				tileFlags[level][x][y] |= 0x924;
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, rotation, y, locDef.blocksProjectiles, x);
			}
			return;
		}
		if (type == 0) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(0, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(0, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, x, avgHeight, info, 0, level, null, DIRECTION_BITS[rotation], y);
			// A straight wall darkens the two vertices of the edge it stands on and, if it
			// occludes, sets wall bits on the tile owning that edge. Rotations 0 and 2 use the
			// edges at x and x+1 with x-wall bits, and rotations 1 and 3 the edges at y+1 and y
			// with y-wall bits.
			if (rotation == 0) {
				if (locDef.castsShadow) {
					tileShadow[level][x][y] = 50;
					tileShadow[level][x][y + 1] = 50;
				}
				if (locDef.occludes) {
					tileFlags[level][x][y] |= 0x249;
				}
			} else if (rotation == 1) {
				if (locDef.castsShadow) {
					tileShadow[level][x][y + 1] = 50;
					tileShadow[level][x + 1][y + 1] = 50;
				}
				if (locDef.occludes) {
					tileFlags[level][x][y + 1] |= 0x492;
				}
			} else if (rotation == 2) {
				if (locDef.castsShadow) {
					tileShadow[level][x + 1][y] = 50;
					tileShadow[level][x + 1][y + 1] = 50;
				}
				if (locDef.occludes) {
					tileFlags[level][x + 1][y] |= 0x249;
				}
			} else if (rotation == 3) {
				if (locDef.castsShadow) {
					tileShadow[level][x][y] = 50;
					tileShadow[level][x + 1][y] = 50;
				}
				if (locDef.occludes) {
					tileFlags[level][x][y] |= 0x492;
				}
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markWall(locDef.blocksProjectiles, rotation, type, x, 0, y);
			}
			// A wall whose offset differs from the default 16 that type 5 decorations fall back on
			// stores its own offset on the tile.
			if (locDef.wallOffset != 16) {
				sceneGraph.setWallDecorationOffset(y, x, locDef.wallOffset, (byte) 6, level);
			}
			return;
		}
		if (type == 1) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(1, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(1, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, x, avgHeight, info, 0, level, null, CORNER_BITS[rotation], y);
			// Corner walls darken only the single vertex at their corner, chosen by rotation.
			if (locDef.castsShadow) {
				if (rotation == 0) {
					tileShadow[level][x][y + 1] = 50;
				} else if (rotation == 1) {
					tileShadow[level][x + 1][y + 1] = 50;
				} else if (rotation == 2) {
					tileShadow[level][x + 1][y] = 50;
				} else if (rotation == 3) {
					tileShadow[level][x][y] = 50;
				}
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markWall(locDef.blocksProjectiles, rotation, type, x, 0, y);
			}
			return;
		}
		if (type == 2) {
			int nextRot = rotation + 1 & 3;
			Renderable renderableA;
			Renderable renderableB;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderableA = locDef.getModel(2, 4 + rotation, wsw, w_se, w_ne, w_nw, -1);
				renderableB = locDef.getModel(2, nextRot, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderableA = new LocEntity(2, w_nw, true, locDef.animationId, 4 + rotation, 30744, wsw, w_ne, w_se, locId);
				renderableB = new LocEntity(2, w_nw, true, locDef.animationId, nextRot, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderableA, DIRECTION_BITS[nextRot], packedId, x, avgHeight, info, 0, level, renderableB, DIRECTION_BITS[rotation], y);
			// A type 2 wall occludes along both of its edges. For rotation 3, both the x-wall and
			// the y-wall bits land on the same tile.
			if (locDef.occludes) {
				if (rotation == 0) {
					tileFlags[level][x][y] |= 0x249;
					tileFlags[level][x][y + 1] |= 0x492;
				} else if (rotation == 1) {
					tileFlags[level][x][y + 1] |= 0x492;
					tileFlags[level][x + 1][y] |= 0x249;
				} else if (rotation == 2) {
					tileFlags[level][x + 1][y] |= 0x249;
					tileFlags[level][x][y] |= 0x492;
				} else if (rotation == 3) {
					tileFlags[level][x][y] |= 0x492;
					tileFlags[level][x][y] |= 0x249;
				}
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markWall(locDef.blocksProjectiles, rotation, type, x, 0, y);
			}
			if (locDef.wallOffset != 16) {
				sceneGraph.setWallDecorationOffset(y, x, locDef.wallOffset, (byte) 6, level);
			}
			return;
		}
		if (type == 3) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(3, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(3, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWall(renderable, 0, packedId, x, avgHeight, info, 0, level, null, CORNER_BITS[rotation], y);
			if (locDef.castsShadow) {
				if (rotation == 0) {
					tileShadow[level][x][y + 1] = 50;
				} else if (rotation == 1) {
					tileShadow[level][x + 1][y + 1] = 50;
				} else if (rotation == 2) {
					tileShadow[level][x + 1][y] = 50;
				} else if (rotation == 3) {
					tileShadow[level][x][y] = 50;
				}
			}
			if (locDef.solid && collisionMap != null) {
				collisionMap.markWall(locDef.blocksProjectiles, rotation, type, x, 0, y);
			}
			return;
		}
		if (type == 9) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(type, rotation, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(type, w_nw, true, locDef.animationId, rotation, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addObject(0, x, level, info, avgHeight, 1, packedId, renderable, y, 1, fixedLightBias);
			if (locDef.solid && collisionMap != null) {
				collisionMap.markSolidObject(false, locDef.length, locDef.width, rotation, y, locDef.blocksProjectiles, x);
			}
			return;
		}
		if (locDef.adjustToTerrain) {
			// rotate the corner heights along with the loc
			if (rotation == 1) {
				// Turns the corner heights with the loc in the same way as addLocation, so the
				// decoration models below are requested at rotation 0.
				int swap = w_nw;
				w_nw = w_ne;
				w_ne = w_se;
				w_se = wsw;
				wsw = swap;
			} else if (rotation == 2) {
				int swap = w_nw;
				w_nw = w_se;
				w_se = swap;
				swap = w_ne;
				w_ne = wsw;
				wsw = swap;
			} else if (rotation == 3) {
				int swap = w_nw;
				w_nw = wsw;
				wsw = w_se;
				w_se = w_ne;
				w_ne = swap;
			}
		}
		if (type == 4) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, rotation * 512, y, DIRECTION_BITS[rotation], avgHeight, info, level, 5543, packedId, 0, x);
			return;
		}
		if (type == 5) {
			int wallOffset = 16;
			int wallUid = sceneGraph.getWallUid(level, x, y);
			if (wallUid > 0) {
				wallOffset = LocDef.get(wallUid >> 14 & 0x7fff).wallOffset;
			}
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			// The type 5 decoration is pushed off the wall by the wall offset times the unit step
			// for its rotation, for example 16 * (1,0) for rotation 0.
			sceneGraph.addWallDecoration(wallOffset * DIRECTION_DX[rotation], renderable, rotation * 512, y, DIRECTION_BITS[rotation], avgHeight, info, level, 5543, packedId, wallOffset * DIRECTION_DZ[rotation], x);
			return;
		}
		if (type == 6) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, rotation, y, 256, avgHeight, info, level, 5543, packedId, 0, x);
			return;
		}
		if (type == 7) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, rotation, y, 512, avgHeight, info, level, 5543, packedId, 0, x);
			return;
		}
		if (type == 8) {
			Renderable renderable;
			if (locDef.animationId == -1 && locDef.childIds == null) {
				renderable = locDef.getModel(4, 0, wsw, w_se, w_ne, w_nw, -1);
			} else {
				renderable = new LocEntity(4, w_nw, true, locDef.animationId, 0, 30744, wsw, w_ne, w_se, locId);
			}
			sceneGraph.addWallDecoration(0, renderable, rotation, y, 768, avgHeight, info, level, 5543, packedId, 0, x);
			return;
		}
	}
}
