import java.applet.Applet;
import java.awt.image.ImageObserver;

public class anfy3d
        extends Applet
        implements Runnable, ImageObserver {
  long startTime;
  long elapsedTime;

  int activeTexture;
  int[] objectVisible;

  int blurAmount;

  int mirrorX;
  int mirrorY;
  int mirrorZ;

  int camDist;
  int shadowY;
  int shadowDepth;
  int[][] paletteLookup;
  int[][] textureLookup;
  int lightCount;
  float[][] lightPositions;

  /**
   * Scratch vertices {x, y, u, v} for draw_light, overwritten on every call.
   */
  int[] buffer = new int[6];
  int[] faceDepths = new int[6];
  int[] faceIndices = new int[6];

  public void draw_light(int light, int[] target) {
    int viewWidth = this.cacheB[this.viewIndex][0];
    int viewHeight = this.cacheB[this.viewIndex][1];
    // The projection is laid out for a 320x200 reference screen. scaleY is negative so that larger
    // y moves up the screen.
    float scaleX = viewWidth / 320.0F;
    float scaleY = -viewHeight / 200.0F;
    float centerX = viewWidth / 2;
    float centerY = viewHeight / 2;
    float lightX = this.lightPositions[light][0];
    float lightY = this.lightPositions[light][1];
    float lightZ = this.lightPositions[light][2];
    // lightZ must be nonzero. For example, z = 512 gives 256 / 512 = 0.5, halving the projected x
    // and y.
    float perspective = 256.0F / lightZ;
    float projectedX = lightX * perspective * scaleX;
    float projectedY = lightY * perspective * scaleY;
    int x = (int) ((projectedX + centerX) * 65536.0F);
    int y = (int) ((projectedY + centerY) * 65536.0F);
    // The flare reaches 10 units each way from its centre and shrinks with distance. halfHeight
    // takes the negative sign of scaleY.
    int halfWidth = (int) (10.0F * perspective * scaleX * 65536.0F);
    int halfHeight = (int) (10.0F * perspective * scaleY * 65536.0F);
    int texture = this.activeTexture;
    // the flare is a quad of two triangles; 8323072 is 127 in 16.16 fixed point
    this.buffer[0] = (x - halfWidth);
    this.buffer[1] = (y - halfHeight);
    this.buffer[2] = 0;
    this.buffer[3] = 0;

    this.faceDepths[0] = (x + halfWidth);
    this.faceDepths[1] = (y - halfHeight);
    this.faceDepths[2] = 8323072;
    this.faceDepths[3] = 0;

    this.faceIndices[0] = (x + halfWidth);
    this.faceIndices[1] = (y + halfHeight);
    this.faceIndices[2] = 8323072;
    this.faceIndices[3] = 8323072;

    triangle8_light_clip(this.buffer, this.faceDepths, this.faceIndices, this.textureLookup[texture], this.paletteLookup[texture], target, viewWidth, viewHeight, 0);

    // faceDepths is rewritten only after the first triangle is drawn; both triangles share buffer
    // and faceIndices as the diagonal.
    this.faceDepths[0] = (x - halfWidth);
    this.faceDepths[1] = (y + halfHeight);
    this.faceDepths[2] = 0;
    this.faceDepths[3] = 8323072;
    triangle8_light_clip(this.buffer, this.faceDepths, this.faceIndices, this.textureLookup[texture], this.paletteLookup[texture], target, viewWidth, viewHeight, 0);
  }

  int viewIndex;
  int cameraCount;
  float[][] cameraPoses;
  int[][] cameraParents;
  float[] cameraMatrix = new float[12];
  float[] cameraTempMatrix = new float[12];
  int[][] cacheA;
  int[][] cacheB;

  /**
   * Multiplies 3x4 affine matrices in row-vector form in place, giving matrix = matrix * other.
   * Indices 0 to 8 hold the 3x3 part and 9 to 11 the translation.
   */
  public void concatenate_matrix(float[] matrix, float[] other) {
    float r0 = matrix[0] * other[0] + matrix[1] * other[3] + matrix[2] * other[6];
    float r1 = matrix[0] * other[1] + matrix[1] * other[4] + matrix[2] * other[7];
    float r2 = matrix[0] * other[2] + matrix[1] * other[5] + matrix[2] * other[8];
    float r3 = matrix[3] * other[0] + matrix[4] * other[3] + matrix[5] * other[6];
    float r4 = matrix[3] * other[1] + matrix[4] * other[4] + matrix[5] * other[7];
    float r5 = matrix[3] * other[2] + matrix[4] * other[5] + matrix[5] * other[8];
    float r6 = matrix[6] * other[0] + matrix[7] * other[3] + matrix[8] * other[6];
    float r7 = matrix[6] * other[1] + matrix[7] * other[4] + matrix[8] * other[7];
    float r8 = matrix[6] * other[2] + matrix[7] * other[5] + matrix[8] * other[8];
    // Other's translation is added unchanged, while matrix's own translation is first rotated by
    // other.
    float r9 = matrix[9] * other[0] + matrix[10] * other[3] + matrix[11] * other[6] + other[9];
    float r10 = matrix[9] * other[1] + matrix[10] * other[4] + matrix[11] * other[7] + other[10];
    float r11 = matrix[9] * other[2] + matrix[10] * other[5] + matrix[11] * other[8] + other[11];
    // All twelve results are held in locals before any are written back, because each row reads
    // three entries of matrix. This also keeps the result right when matrix and other are the same
    // array.
    matrix[0] = r0;
    matrix[1] = r1;
    matrix[2] = r2;
    matrix[3] = r3;
    matrix[4] = r4;
    matrix[5] = r5;
    matrix[6] = r6;
    matrix[7] = r7;
    matrix[8] = r8;
    matrix[9] = r9;
    matrix[10] = r10;
    matrix[11] = r11;
  }

  public void setup_camera() {
    float[] camera = this.cameraMatrix;
    float[] temp = this.cameraTempMatrix;

    int view = this.viewIndex;
    float eyeX = this.cameraPoses[view][0];
    float eyeY = this.cameraPoses[view][1];
    float eyeZ = this.cameraPoses[view][2];

    float targetX = this.cameraPoses[view][3];
    float targetY = this.cameraPoses[view][4];
    float targetZ = this.cameraPoses[view][5];

    // move the eye into its parent object's space
    if (this.cameraParents[view][0] != -1) {
      int parent = this.cameraParents[view][0];
      // The parent's matrix is read as it stands; if concatenate_camera has already run this
      // frame, it includes the camera transform.
      float m0 = this.objectMatrices2[parent][0];
      float m1 = this.objectMatrices2[parent][1];
      float m2 = this.objectMatrices2[parent][2];
      float m3 = this.objectMatrices2[parent][3];
      float m4 = this.objectMatrices2[parent][4];
      float m5 = this.objectMatrices2[parent][5];
      float m6 = this.objectMatrices2[parent][6];
      float m7 = this.objectMatrices2[parent][7];
      float m8 = this.objectMatrices2[parent][8];
      float m9 = this.objectMatrices2[parent][9];
      float m10 = this.objectMatrices2[parent][10];
      float m11 = this.objectMatrices2[parent][11];

      float x = eyeX;
      float y = eyeY;
      float z = eyeZ;

      eyeX = x * m0 + y * m3 + z * m6 + m9;
      eyeY = x * m1 + y * m4 + z * m7 + m10;
      eyeZ = x * m2 + y * m5 + z * m8 + m11;
    }
    // move the target into its parent object's space
    if (this.cameraParents[view][1] != -1) {
      int parent = this.cameraParents[view][1];
      float m0 = this.objectMatrices2[parent][0];
      float m1 = this.objectMatrices2[parent][1];
      float m2 = this.objectMatrices2[parent][2];
      float m3 = this.objectMatrices2[parent][3];
      float m4 = this.objectMatrices2[parent][4];
      float m5 = this.objectMatrices2[parent][5];
      float m6 = this.objectMatrices2[parent][6];
      float m7 = this.objectMatrices2[parent][7];
      float m8 = this.objectMatrices2[parent][8];
      float m9 = this.objectMatrices2[parent][9];
      float m10 = this.objectMatrices2[parent][10];
      float m11 = this.objectMatrices2[parent][11];

      float x = targetX;
      float y = targetY;
      float z = targetZ;

      targetX = x * m0 + y * m3 + z * m6 + m9;
      targetY = x * m1 + y * m4 + z * m7 + m10;
      targetZ = x * m2 + y * m5 + z * m8 + m11;
    }
    // If eye and target coincide, the length is zero and both pitch values become NaN.
    double dx = eyeX - targetX;
    double dy = eyeY - targetY;
    double dz = eyeZ - targetZ;

    double pitchSin = dy / Math.sqrt(dz * dz + dy * dy + dx * dx);

    double pitchCos = Math.sqrt(1.0 - pitchSin * pitchSin);
    camera[0] = 1.0F;
    camera[1] = 0.0F;
    camera[2] = 0.0F;
    camera[3] = 0.0F;
    camera[4] = 1.0F;
    camera[5] = 0.0F;
    camera[6] = 0.0F;
    camera[7] = 0.0F;
    camera[8] = 1.0F;
    // The yaw rotation is applied only when dx and dz are both nonzero, which also keeps
    // horizontal above zero.
    if ((dz != 0.0D) & (dx != 0.0D)) {
      double horizontal = Math.sqrt(dx * dx + dz * dz);
      double yawCos = dz / horizontal;
      double yawSin = dx / horizontal;
      temp[0] = ((float) -yawCos);
      temp[1] = 0.0F;
      temp[2] = ((float) -yawSin);
      temp[3] = 0.0F;
      temp[4] = 1.0F;
      temp[5] = 0.0F;
      temp[6] = ((float) yawSin);
      temp[7] = 0.0F;
      temp[8] = ((float) -yawCos);

      concatenate_matrix(camera, temp);
    }
    temp[0] = 1.0F;
    temp[1] = 0.0F;
    temp[2] = 0.0F;
    temp[3] = 0.0F;
    temp[4] = ((float) pitchCos);
    temp[5] = ((float) -pitchSin);
    temp[6] = 0.0F;
    temp[7] = ((float) pitchSin);
    temp[8] = ((float) pitchCos);
    concatenate_matrix(camera, temp);
    // The translation is the negated eye run through the final rotation, so the eye lands on the
    // origin. It must come after both rotations.
    camera[9] = (-eyeX * camera[0] - eyeY * camera[3] - eyeZ * camera[6]);
    camera[10] = (-eyeX * camera[1] - eyeY * camera[4] - eyeZ * camera[7]);
    camera[11] = (-eyeX * camera[2] - eyeY * camera[5] - eyeZ * camera[8]);
  }

  /**
   * Every per-camera array grows by one on each call, and the new camera's index is returned. Its
   * pose starts at all zeros and both parents at -1, meaning none.
   */
  public int add_camera(int[] target, int width, int height) {
    if (this.cameraCount == 0) {
      this.cameraPoses = new float[1][];
      this.cameraParents = new int[1][];
      this.cacheA = new int[1][];
      this.cacheB = new int[1][];
      this.cameraCount += 1;
    } else {
      float[][] oldPoses = this.cameraPoses;
      this.cameraPoses = new float[this.cameraCount + 1][];
      System.arraycopy(oldPoses, 0, this.cameraPoses, 0, this.cameraCount);

      int[][] oldParents = this.cameraParents;
      this.cameraParents = new int[this.cameraCount + 1][];
      System.arraycopy(oldParents, 0, this.cameraParents, 0, this.cameraCount);

      int[][] oldTargets = this.cacheA;
      this.cacheA = new int[this.cameraCount + 1][];
      System.arraycopy(oldTargets, 0, this.cacheA, 0, this.cameraCount);

      int[][] oldSizes = this.cacheB;
      this.cacheB = new int[this.cameraCount + 1][];
      System.arraycopy(oldSizes, 0, this.cacheB, 0, this.cameraCount);

      this.cameraCount += 1;
    }
    this.cameraPoses[(this.cameraCount - 1)] = new float[6];
    this.cameraParents[(this.cameraCount - 1)] = new int[2];
    this.cacheB[(this.cameraCount - 1)] = new int[2];

    this.cameraParents[(this.cameraCount - 1)][0] = -1;
    this.cameraParents[(this.cameraCount - 1)][1] = -1;

    this.cacheB[(this.cameraCount - 1)][0] = width;
    this.cacheB[(this.cameraCount - 1)][1] = height;

    // The pixel array is kept by reference, and cacheB holds width then height.
    this.cacheA[(this.cameraCount - 1)] = target;
    return this.cameraCount - 1;
  }

  public void set_active_camera(int camera) {
    this.viewIndex = camera;
  }

  public void set_camera(int camera, float x, float y, float z) {
    this.cameraPoses[camera][0] = x;
    this.cameraPoses[camera][1] = y;
    this.cameraPoses[camera][2] = z;
  }

  public void set_target(int camera, float x, float y, float z) {
    this.cameraPoses[camera][3] = x;
    this.cameraPoses[camera][4] = y;
    this.cameraPoses[camera][5] = z;
  }

  public void set_camera_parent(int camera, int parent) {
    this.cameraParents[camera][0] = parent;
  }

  public void set_target_parent(int camera, int parent) {
    this.cameraParents[camera][1] = parent;
  }

  /**
   * Composes the camera into every object and light matrix in place, so running this twice in a
   * frame applies the camera twice. clipMin is the object count here.
   */
  public void concatenate_camera() {
    for (int i = 0; i < this.clipMin; i++) {
      concatenate_matrix(this.objectMatrices2[i], this.cameraMatrix);
    }
    for (int i = 0; i < this.lightCount; i++) {
      concatenate_matrix(this.lightCache2[i], this.cameraMatrix);
    }
  }

  public void set_object_parent(int object, int parent) {
    this.objectParents[object] = parent;
  }

  public void set_light_parent(int light, int parent) {
    this.lightParents[light] = parent;
  }

  int[] liquidHeights;

  public void calc_liquid(float amount) {
    // Makes 1000 random heights in 16.16 fixed point, each in [0, amount).
    int count = 1000;
    this.liquidHeights = new int[count];
    for (int j = 0; j < count; j++) {
      this.liquidHeights[j] = ((int) (Math.random() * amount * 65536.0D));
    }
  }

  public void blur_motion(int blurAmount) {
    this.blurAmount = blurAmount;
  }

  public void set_mirror(int mirrorX, int mirrorY, int mirrorZ) {
    this.mirrorX = mirrorX;
    this.mirrorY = mirrorY;
    this.mirrorZ = mirrorZ;
  }

  public void set_active_obj(int object, int visible) {
    this.objectVisible[object] = visible;
  }

  public void set_shadow(int camDist, int shadowY, int shadowDepth) {
    this.camDist = camDist;
    this.shadowY = shadowY;
    this.shadowDepth = shadowDepth;
  }

  /**
   * Takes the first two ints of every four in faceEdges, so faceEdges needs 4 * count entries and
   * faceUv 2 * count.
   */
  public void shadow_map(int object) {
    int[] source = this.faceEdges[object];
    int[] coords = this.faceUv[object];

    int count = this.vertexCounts[object];
    int out = 0;
    int in = 0;
    // copy the first two of every four values
    for (int m = 0; m < count; m++) {
      coords[(out++)] = source[(in++)];
      coords[(out++)] = source[(in++)];

      in += 2;
    }
  }

  /**
   * Positions and normals use a stride of four floats per vertex; the fourth normal slot is left
   * at 0.
   */
  public void calc_normals(int object) {
    float[] vertices = this.matrixRows[object];
    int[] faces = this.faceVertexIndices[object];
    float[] normals = this.normalRows[object];

    int vertexCount = this.vertexCounts[object];
    int faceCount = this.faceCounts[object];

    int[] faceUses = new int[vertexCount];
    int index = 0;
    for (int m = 0; m < vertexCount; m++) {
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;

      faceUses[m] = 0;
    }
    // add each face's unit normal to its corners; the fourth index repeats the third on triangles
    for (int m = 0; m < faceCount; m++) {
      int a = faces[(m << 2)];
      int b = faces[(1 + (m << 2))];
      int c = faces[(2 + (m << 2))];
      int d = faces[(3 + (m << 2))];

      // Edges run a to b and b to c, so the normal's direction follows the corner winding. A
      // quad's normal comes from its first three corners only.
      float e1x = vertices[(b << 2)] - vertices[(a << 2)];
      float e1y = vertices[(1 + (b << 2))] - vertices[(1 + (a << 2))];

      float e1z = vertices[(2 + (b << 2))] - vertices[(2 + (a << 2))];

      float e2x = vertices[(c << 2)] - vertices[(b << 2)];

      float e2y = vertices[(1 + (c << 2))] - vertices[(1 + (b << 2))];

      float e2z = vertices[(2 + (c << 2))] - vertices[(2 + (b << 2))];

      float nx = e1y * e2z - e1z * e2y;
      float ny = e1z * e2x - e1x * e2z;
      float nz = e1x * e2y - e1y * e2x;

      // A degenerate face has length zero and adds NaN to all its corners.
      float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      nx /= length;
      ny /= length;
      nz /= length;

      normals[(a << 2)] += nx;
      normals[(1 + (a << 2))] += ny;
      normals[(2 + (a << 2))] += nz;
      faceUses[a] += 1;
      normals[(b << 2)] += nx;
      normals[(1 + (b << 2))] += ny;
      normals[(2 + (b << 2))] += nz;
      faceUses[b] += 1;
      normals[(c << 2)] += nx;
      normals[(1 + (c << 2))] += ny;
      normals[(2 + (c << 2))] += nz;
      faceUses[c] += 1;
      if (c != d) {
        normals[(d << 2)] += nx;
        normals[(1 + (d << 2))] += ny;
        normals[(2 + (d << 2))] += nz;
        faceUses[d] += 1;
      }
    }
    for (int m = 0; m < vertexCount; m++) {
      int base = m << 2;

      float sumX = normals[base];
      float sumY = normals[(base + 1)];
      float sumZ = normals[(base + 2)];
      int uses = faceUses[m];

      // A vertex used by no face divides 0 by 0 and gets NaN. Dividing by the use count does not
      // change direction, so the result is the normalized sum.
      float x = sumX / uses;
      float y = sumY / uses;
      float z = sumZ / uses;

      float length = (float) Math.sqrt(x * x + y * y + z * z);
      x /= length;
      y /= length;
      z /= length;

      normals[base] = x;
      normals[(base + 1)] = y;
      normals[(base + 2)] = z;
    }
  }

  public void triangle8_texture_clip(int[] top, int[] middle, int[] bottom, int[] texture, int[] palette, int[] target, int width, int height) {
    int edgeStep01 = 0;
    int edgeStep02 = 0;
    int edgeStep12 = 0;
    int uStep02 = 0;
    int vStep02 = 0;

    // Vertices are {x, y, u, v} in 16.16 fixed point; only whole rows of y are used.
    int y0 = top[1] >> 16;
    int y1 = middle[1] >> 16;
    int y2 = bottom[1] >> 16;
    int[] swap;
    int swapY;
    // Three compare-swaps leave y0 <= y1 <= y2. Only the local references are swapped, so the
    // caller's arrays are not changed.
    if (y0 > y1) {
      swap = top;
      top = middle;
      middle = swap;

      swapY = y0;
      y0 = y1;
      y1 = swapY;
    }
    if (y0 > y2) {
      swap = top;
      top = bottom;
      bottom = swap;

      swapY = y0;
      y0 = y2;
      y2 = swapY;
    }
    if (y1 > y2) {
      swap = middle;
      middle = bottom;
      bottom = swap;

      swapY = y1;
      y1 = y2;
      y2 = swapY;
    }
    int height01 = y1 - y0;
    int height02 = y2 - y0;
    int height12 = y2 - y1;
    // A zero-height edge keeps a step of 0 instead of dividing by zero.
    if (height02 != 0) {
      edgeStep02 = (bottom[0] - top[0]) / height02;
      uStep02 = (bottom[2] - top[2]) / height02;
      vStep02 = (bottom[3] - top[3]) / height02;
    }
    if (height01 != 0) {
      edgeStep01 = (middle[0] - top[0]) / height01;
    }
    if (height12 != 0) {
      edgeStep12 = (bottom[0] - middle[0]) / height12;
    }
    // This is the point on the long edge at the middle vertex's row, where the triangle splits
    // into an upper and a lower half.
    int splitX = height01 * edgeStep02 + top[0];
    int splitU = height01 * uStep02 + top[2];
    int splitV = height01 * vStep02 + top[3];

    int spanWidth = splitX - middle[0] >> 16;
    // A span narrower than one whole pixel at the middle row draws nothing for the whole triangle.
    if (spanWidth != 0) {
      // texture coordinates are packed with u in the top byte and v in the second byte
      int spanStep = ((splitU - middle[2]) / spanWidth & 0xFFFF00) << 8 | ((splitV - middle[3]) / spanWidth & 0xFFFF00) >> 8;
      int rightLimit = width << 16;
      int row = y0;
      int midRow = y1;
      int endRow = y2;
      int leftX = top[0];
      int rightX = leftX;
      // Packed layout: u keeps its low 8 integer bits and top 8 fraction bits in bits 16 to 31,
      // and v the same in bits 0 to 15, so one add steps both.
      int coords = (top[2] & 0xFFFF00) << 8 | (top[3] & 0xFFFF00) >> 8;
      if (height01 != 0) {
        int leftStep;
        int rightStep;
        int coordsStep;
        // When the long edge is right of the middle vertex, top to middle is the left edge.
        // Texture coordinates always follow the left edge.
        if (splitX >= middle[0]) {
          leftStep = edgeStep01;
          rightStep = edgeStep02;
          coordsStep = ((middle[2] - top[2]) / height01 & 0xFFFF00) << 8 | ((middle[3] - top[3]) / height01 & 0xFFFF00) >> 8;
        } else {
          leftStep = edgeStep02;
          rightStep = edgeStep01;
          coordsStep = (uStep02 & 0xFFFF00) << 8 | (vStep02 & 0xFFFF00) >> 8;
        }
        int rowOffset = row * width;
        for (; row < midRow; row++) {
          int pixel = (leftX >> 16) + rowOffset;
          int end = (rightX >> 16) + rowOffset;
          int coord = coords;
          // Rows above or below the view are stepped over but not drawn, so the edges stay aligned
          // for the rows that are drawn.
          if ((row >= 0) && (row < height)) {
            if (rightX >= rightLimit) {
              end = rowOffset + width - 1;
            }
            if (leftX < 0) {
              // Advances the texture coordinate by the number of pixels cut off at the left.
              coord += spanStep * (rowOffset - pixel);
              pixel = rowOffset;
            }
            while (pixel < end) {
              // 128x128 texture: u in the low 7 bits, v in bits 8 to 14
              target[(pixel++)] = palette[texture[(coord >> 24 & 0x7F | coord & 0x7F00)]];
              coord += spanStep;
            }
          }
          leftX += leftStep;
          rightX += rightStep;
          coords += coordsStep;
          rowOffset += width;
        }
      }
      if (height12 != 0) {
        int lowerLeftX;
        int lowerRightX;
        int leftStep;
        int rightStep;
        int lowerCoords;
        int coordsStep;
        // The lower half restarts its edges from the middle vertex and the split point instead of
        // carrying on from where the upper loop stopped.
        if (splitX >= middle[0]) {
          lowerLeftX = middle[0];
          lowerRightX = splitX;
          leftStep = edgeStep12;
          rightStep = edgeStep02;
          lowerCoords = (middle[2] & 0xFFFF00) << 8 | (middle[3] & 0xFFFF00) >> 8;
          coordsStep = ((bottom[2] - middle[2]) / height12 & 0xFFFF00) << 8 | ((bottom[3] - middle[3]) / height12 & 0xFFFF00) >> 8;
        } else {
          lowerLeftX = splitX;
          lowerRightX = middle[0];
          leftStep = edgeStep02;
          rightStep = edgeStep12;
          lowerCoords = (splitU & 0xFFFF00) << 8 | (splitV & 0xFFFF00) >> 8;
          coordsStep = (uStep02 & 0xFFFF00) << 8 | (vStep02 & 0xFFFF00) >> 8;
        }
        int rowOffset = midRow * width;
        for (; midRow < endRow; midRow++) {
          int pixel = (lowerLeftX >> 16) + rowOffset;
          int end = (lowerRightX >> 16) + rowOffset;
          int coord = lowerCoords;
          if ((midRow >= 0) && (midRow < height)) {
            if (lowerRightX >= rightLimit) {
              end = rowOffset + width - 1;
            }
            if (lowerLeftX < 0) {
              coord += spanStep * (rowOffset - pixel);
              pixel = rowOffset;
            }
            while (pixel < end) {
              target[(pixel++)] = palette[texture[(coord >> 24 & 0x7F | coord & 0x7F00)]];
              coord += spanStep;
            }
          }
          lowerLeftX += leftStep;
          lowerRightX += rightStep;
          lowerCoords += coordsStep;
          rowOffset += width;
        }
        return;
      }
    }
  }

  float[][] matrixRows;
  float[][] normalRows;
  int[][] faceUv;
  int[][] faceEdges;
  int[][] faceVertexIndices;
  int[] vertexCounts;
  int[] faceCounts;
  float[][] objectMatrices2;
  float[][] lightCache2;
  int clipMin;
  int[] objectParents;
  int[] lightParents;
}
