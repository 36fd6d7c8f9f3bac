import java.applet.Applet;
import java.awt.image.ImageObserver;

public class anfy3d extends Applet implements Runnable, ImageObserver {
	boolean running;
	int fogColor;
	float fogStart;
	float fogEnd;
	int shadowDepth;
	/**
	 * Scratch vertex layout is screen x, screen y, two texture coordinates, then slots 4 and 5 for
	 * a shade value or a second coordinate pair. These arrays are shared across faces. Slots 4 and
	 * 5 keep the previous face's values unless the current material writes them.
	 */
	int[] vertexA = new int[6];
	int[] vertexB = new int[6];
	int[] vertexC = new int[6];
	int[] shadowBuffer = new int[65536];
	float[][] vertexNormals;
	int[][] texCoords;
	int[][] envCoords;
	int[][] shadowCoords;
	int[][] gouraudValues;
	int[][] screenVertices;
	int[][] vertexFlags;
	int[][] faceVertices;
	int[][] faceMaterials;
	int[] vertexCounts;
	int[][] textures;
	int[][] palettes;
	int[][] shadePalettes;
	int[][] dualPalettes;
	int envTextureIndex;
	int altTextureIndex;
	int lightCount;
	float[][] lightPositions;
	float[][] lightTargets;
	float[] lightIntensities;
	byte[] lightTypes;
	int[][] materials;
	int currentView;
	int[][] viewSizes;

	/**
	 * 描画 (z-sort 済みの面を順に描く)
	 * @param sortedFaces z-sort 済みバッファー (上位16bit: オブジェクト番号, 下位16bit: 面番号)
	 * @param faceCount バッファのデータ数
	 * @param pixels 描画先
	 */
	public void render_faces(int[] sortedFaces, int faceCount, int[] pixels) {
		int width = viewSizes[currentView][0];
		int height = viewSizes[currentView][1];
		int shadowDepth = this.shadowDepth;
		int[] vertexA = this.vertexA;
		int[] vertexB = this.vertexB;
		int[] vertexC = this.vertexC;
		int[] envTexture = textures[envTextureIndex];
		int[] altTexture = textures[altTextureIndex];
		for (int n = 0; n < faceCount; n++) {
			int key = sortedFaces[n];
			int object = key >> 16;
			int face = key & 0xffff;
			// An upper half of 32767 marks a light entry, not an object face. The lower 16 bits go
			// to draw_light.
			if (object == 32767) {
				// 光源
				draw_light(face, pixels);
			} else {
				int[] faces = faceVertices[object];
				int[] mats = faceMaterials[object];
				int[] screen = screenVertices[object];
				int[] uv = texCoords[object];
				int material = mats[face];
				// Each face stores four vertex indices. A triangle repeats its third index as the
				// fourth.
				int v0 = faces[face << 2];
				int v1 = faces[(face << 2) + 1];
				int v2 = faces[(face << 2) + 2];
				int v3 = faces[(face << 2) + 3];
				// Screen vertices take four ints each and texture coordinates take two, hence the
				// shifts by 2 and 1.
				vertexA[0] = screen[v0 << 2];
				vertexA[1] = screen[(v0 << 2) + 1];
				vertexA[2] = uv[v0 << 1];
				vertexA[3] = uv[(v0 << 1) + 1];
				vertexB[0] = screen[v1 << 2];
				vertexB[1] = screen[(v1 << 2) + 1];
				vertexB[2] = uv[v1 << 1];
				vertexB[3] = uv[(v1 << 1) + 1];
				vertexC[0] = screen[v2 << 2];
				vertexC[1] = screen[(v2 << 2) + 1];
				vertexC[2] = uv[v2 << 1];
				vertexC[3] = uv[(v2 << 1) + 1];
				int texture = materials[material][1];
				// v2 != v3 のときは四角形なので、二つ目の三角形も描く
				switch (materials[material][0]) {
					case 0:
						triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
						// The second triangle is v0, v3, v2. Only vertexB is overwritten, so this
						// must come after the first draw. vertexA and vertexC keep their values.
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
						}
						break;
					case 1:
						{
							int[] shade = gouraudValues[object];
							vertexA[4] = shade[v0];
							vertexB[4] = shade[v1];
							vertexC[4] = shade[v2];
							triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = shade[v3];
								triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 2:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							}
							break;
						}
					case 3:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], altTexture, shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], altTexture, shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 4:
					case 5:
						// Materials 4 and 5 differ only in the last argument, 0 or 1.
						triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, materials[material][0] - 4);
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, materials[material][0] - 4);
						}
						break;
					case 6:
						{
							int[] coords = shadowCoords[object];
							// Materials 6 to 9 fill slots 2 and 3 from shadowCoords instead of
							// texCoords, including for the fourth vertex.
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							}
							break;
						}
					case 7:
						{
							int[] coords = shadowCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							int[] shade = gouraudValues[object];
							vertexA[4] = shade[v0];
							vertexB[4] = shade[v1];
							vertexC[4] = shade[v2];
							triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								vertexB[4] = shade[v3];
								triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 8:
						{
							int[] coords = shadowCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							int[] secondCoords = envCoords[object];
							vertexA[4] = secondCoords[v0 << 1];
							vertexA[5] = secondCoords[(v0 << 1) + 1];
							vertexB[4] = secondCoords[v1 << 1];
							vertexB[5] = secondCoords[(v1 << 1) + 1];
							vertexC[4] = secondCoords[v2 << 1];
							vertexC[5] = secondCoords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								vertexB[4] = secondCoords[v3 << 1];
								vertexB[5] = secondCoords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							}
							break;
						}
					case 9:
						{
							int[] coords = shadowCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, 1);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, 1);
							}
							break;
						}
					case 10:
						// shadowBuffer is read here as the 32-bit source image.
						triangle32_texture_clip(vertexA, vertexB, vertexC, shadowBuffer, pixels, width, height);
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle32_texture_clip(vertexA, vertexB, vertexC, shadowBuffer, pixels, width, height);
						}
						break;
					case 11:
						{
							// 面の重心に点を打ち、周囲 4 点を明るくする (飽和加算)
							int sumX = vertexA[0] + vertexB[0] + vertexC[0];
							int sumY = vertexA[1] + vertexB[1] + vertexC[1];
							int totalX;
							int totalY;
							if (v2 == v3) {
								totalX = sumX + vertexC[0];
								totalY = sumY + vertexC[1];
							} else {
								totalX = sumX + screen[v3 << 2];
								totalY = sumY + screen[(v3 << 2) + 1];
							}
							// Four screen positions are summed, so shifting by 18 divides by 4 and
							// drops 16 fraction bits. Four x values of 100<<16 sum to 400<<16, and
							// >>18 gives 100. A triangle counts vertexC twice.
							int px = totalX >> 18;
							int py = totalY >> 18;
							// The border row and column are excluded so that all four neighbours
							// stay inside pixels.
							if (px > 0 && px < width - 1 && py > 0 && py < height - 1) {
								int offset = py * width + px;
								pixels[offset] = 16777215;
								// Masking with 0xfefefe clears each channel's low bit, so adding
								// 0x606060 carries into bits 8, 16 and 24 instead of spilling into
								// the next channel.
								int right = (pixels[offset + 1] & 0xfefefe) + 6316128;
								int rightCarry = right & 0x1010100;
								// A carry bit minus itself shifted by 8 fills that channel with
								// 0xff, so an overflowing channel saturates. For example, 0xc0 +
								// 0x60 = 0x120 becomes 0xff.
								pixels[offset + 1] = rightCarry - (rightCarry >> 8) | right;
								int left = (pixels[offset - 1] & 0xfefefe) + 6316128;
								int leftCarry = left & 0x1010100;
								pixels[offset - 1] = leftCarry - (leftCarry >> 8) | left;
								int below = (pixels[offset + width] & 0xfefefe) + 6316128;
								int belowCarry = below & 0x1010100;
								pixels[offset + width] = belowCarry - (belowCarry >> 8) | below;
								int above = (pixels[offset - width] & 0xfefefe) + 6316128;
								int aboveCarry = above & 0x1010100;
								pixels[offset - width] = aboveCarry - (aboveCarry >> 8) | above;
							}
							break;
						}
					case 12:
						{
							int[] coords = shadowCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							// The face key is passed together with shadowBuffer. It is the same
							// key that render_sbuf draws.
							triangle8_texture_shadow_clip(vertexA, vertexB, vertexC, textures[texture], shadowBuffer, palettes[texture], pixels, width, height, key, shadowDepth);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_shadow_clip(vertexA, vertexB, vertexC, textures[texture], shadowBuffer, palettes[texture], pixels, width, height, key, shadowDepth);
							}
							break;
						}
					case 13:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 14:
						{
							int[] coords = envCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							}
							break;
						}
					// Unknown material numbers draw nothing.
					default:
						break;
				}
			}
		}
	}

	/**
	 * 影バッファーへ面番号を描く
	 * @param sortedFaces z-sort 済みバッファー
	 * @param faceCount バッファのデータ数
	 * @param buffer 描画先
	 */
	public void render_sbuf(int[] sortedFaces, int faceCount, int[] buffer) {
		int width = viewSizes[currentView][0];
		int height = viewSizes[currentView][1];
		int[] vertexA = this.vertexA;
		int[] vertexB = this.vertexB;
		int[] vertexC = this.vertexC;
		for (int n = 0; n < faceCount; n++) {
			int key = sortedFaces[n];
			int object = key >> 16;
			int face = key & 0xffff;
			// Lights are skipped. Every other face is drawn with its key, whatever its material.
			if (object != 32767) {
				int[] faces = faceVertices[object];
				int[] mats = faceMaterials[object];
				int[] screen = screenVertices[object];
				int[] uv = texCoords[object];
				int material = mats[face];
				int v0 = faces[face << 2];
				int v1 = faces[(face << 2) + 1];
				int v2 = faces[(face << 2) + 2];
				int v3 = faces[(face << 2) + 3];
				vertexA[0] = screen[v0 << 2];
				vertexA[1] = screen[(v0 << 2) + 1];
				vertexA[2] = uv[v0 << 1];
				vertexA[3] = uv[(v0 << 1) + 1];
				vertexB[0] = screen[v1 << 2];
				vertexB[1] = screen[(v1 << 2) + 1];
				vertexB[2] = uv[v1 << 1];
				vertexB[3] = uv[(v1 << 1) + 1];
				vertexC[0] = screen[v2 << 2];
				vertexC[1] = screen[(v2 << 2) + 1];
				vertexC[2] = uv[v2 << 1];
				vertexC[3] = uv[(v2 << 1) + 1];
				triangle8_shadow_clip(vertexA, vertexB, vertexC, key, buffer, width, height);
				if (v2 != v3) {
					vertexB[0] = screen[v3 << 2];
					vertexB[1] = screen[(v3 << 2) + 1];
					vertexB[2] = uv[v3 << 1];
					vertexB[3] = uv[(v3 << 1) + 1];
					triangle8_shadow_clip(vertexA, vertexB, vertexC, key, buffer, width, height);
				}
			}
		}
	}

	/**
	 * 頂点ごとの gouraud 値を光源から計算
	 * @param object オブジェクト番号
	 */
	public void calc_gouraud(int object) {
		float[] normals = vertexNormals[object];
		int[] shade = gouraudValues[object];
		int count = vertexCounts[object];
		int[] flags = vertexFlags[object];
		float[] lightIntensities = this.lightIntensities;
		byte[] lightTypes = this.lightTypes;
		int lightCount = this.lightCount;
		int total = 0;
		for (int v = 0; v < count; v++) {
			// -1610612736 is 0xa0000000, so only vertices with both bit 31 and bit 29 set are
			// reset and lit. All other vertices keep their previous shade.
			if ((flags[v] & 0xa0000000) == -1610612736) {
				shade[v] = 131072;
			}
		}
		for (int l = 0; l < lightCount; l++) {
			if (lightTypes[l] == 1) {
				double intensity = lightIntensities[l];
				if (intensity != 0.0) {
					float[] position = lightPositions[l];
					float[] target = lightTargets[l];
					double dx = position[0] - target[0];
					double dy = position[1] - target[1];
					double dz = position[2] - target[2];
					// If position equals target, 0/0 gives NaN. The dot > 0 test then fails and
					// this light adds nothing.
					double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
					double nx = dx / sqrt;
					double ny = dy / sqrt;
					double nz = dz / sqrt;
					for (int v = 0; v < count; v++) {
						if ((flags[v] & 0xa0000000) == -1610612736) {
							// Normals are stored four floats per vertex.
							double dot = normals[v << 2] * nx + normals[(v << 2) + 1] * ny + normals[(v << 2) + 2] * nz;
							if (dot > 0.0) {
								// Shade has 16 fraction bits. A light of intensity 1 facing
								// straight along the normal adds 256<<16 = 16777216. Normals
								// facing away add nothing.
								shade[v] += (int) (intensity * dot * 256.0 * 65536.0);
							}
						}
					}
				}
			}
		}
		for (int v = 0; v < count; v++) {
			// 16580607 is 0xfcffff, which caps the integer part of the shade at 252.
			if (shade[v] > 16580607 && (flags[v] & 0xa0000000) == -1610612736) {
				shade[v] = 16580607;
			}
		}
	}

	public void set_fog(int fogColor, float fogStart, float fogEnd) {
		this.fogColor = fogColor;
		this.fogStart = fogStart;
		this.fogEnd = fogEnd;
	}

	/**
	 * 奥行きに応じて gouraud 値を減衰させる
	 * @param object オブジェクト番号
	 */
	public void calc_fog(int object) {
		int[] screen = screenVertices[object];
		int[] shade = gouraudValues[object];
		int count = vertexCounts[object];
		int[] flags = vertexFlags[object];
		float fogStart = this.fogStart;
		float fogEnd = this.fogEnd;
		// Adding 1 keeps range positive when fogStart equals fogEnd. With start 100 and end 199,
		// range is 100, so z = 150 scales shade by 49/100. At z = fogEnd the factor is 0.
		float range = fogEnd - fogStart + 1.0F;
		for (int v = 0; v < count; v++) {
			// Only bit 31 is tested here, unlike the 0xa0000000 test in calc_gouraud.
			if ((flags[v] & 0x80000000) != 0) {
				float z = screen[(v << 2) + 2];
				if (z > fogStart) {
					if (z > fogEnd) {
						// Beyond fogEnd the shade is set to the same 131072 base that calc_gouraud
						// starts from. calc_gouraud resets flagged vertices, so running it after
						// this method discards the fog.
						shade[v] = 131072;
					} else {
						shade[v] = (int) (shade[v] * (fogEnd - z) / range);
					}
				}
			}
		}
	}
}
