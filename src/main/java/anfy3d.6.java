import java.applet.Applet;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver {

  anfy engine;

  boolean aniGifMode = false;
  boolean running;
  long startTime;

  int[] check_seq = {};
  int key_x;
  int key_y;
  int[] edge_table = {};
  int[] face_table = {};

  int[] liquidHeights;
  int liquidPosU;
  int liquidPosV = 500;

  // ★★★★★对象的各种数据成员

  float[][] m_matrix; // 顶点数据
  float[][] m_normal; // 法线数据
  float[][] m_light;
  int[][] m_u_v; // 映射数据
  int[][] m_u_v_sys;
  int[][] m_u_v_liquid;
  int[][] m_flags;
  int[][] m_idx; // 面索引数据
  int[][] m_tex_idx; // 材质索引数据
  int[] m_vnum; // 顶点数
  int[] m_inum; // 索引数
  float[][] m_bounding;
  int[] m_use_flag;

  int lightCount;
  float[][] lightDirections;
  float[][] lightColors;
  float[][] lightPositions;
  float[][] lightOrigins;
  float[][] lightCache1;
  float[][] lightCache2;
  float[] lightIntensity;
  float[] lightExponent;
  byte[] lightStates;
  int[] lightParents;

  int materialCount;
  int[][] faceTypes;

  public void calc_liquid_mapping(int i)
  {
    int[] map = this.m_u_v_liquid[i];
    int[] base = this.m_u_v[i];
    int info_size = this.m_vnum[i];
    int[] stream = this.m_flags[i];
    int[] vsys = this.liquidHeights;
    int vnum = 0;
    int index = this.liquidPosU;
    int idxs = this.liquidPosV;
    int j;
    for (j = 0; j < info_size; j++) {
      if ((stream[j] & 0x84000000) != -2080374784/* 0x84000000 */) {
        vnum += 2;
      } else {
        map[vnum] = base[vnum] + vsys[(index++)] & 0x7FFFFF;
        map[(vnum + 1)] = base[(vnum + 1)] + vsys[(idxs++)] & 0x7FFFFF;
        vnum += 2;
        if (index > 999) {
          index = 0;
        }
        if (idxs > 999) {
          idxs = 0;
        }
      }
    }
    this.liquidPosU = index;
    this.liquidPosV = idxs;
  }
  
  public void calc_metal_mapping(int i)
  {
    float[] stream = this.m_light[i];
    int[] map = this.m_u_v_sys[i];
    int info_size = this.m_vnum[i];
    int[] idx0 = this.m_flags[i];
    int vnum = 0;
    int vsys = 0;
    for (int j = 0; j < info_size; j++) {
      if ((idx0[j] & 0x82000000) != -2113929216/* 0x82000000 */) {
        vnum += 4;
        vsys += 2;
      } else {
        float vec = stream[vnum];
        float vec2 = stream[(vnum + 1)];
        vnum += 4;
        map[(vsys++)] = (int)((1.0F + vec) * 64.0D * 65536.0D) & 0xFFFFFF;
        map[(vsys++)] = (int)((1.0F + vec2) * 64.0D * 65536.0D) & 0xFFFFFF;
      }
    }
  }
  
  public void calc_phong_env(int code0, int code1)
  {
    int vsys = 0;
    if (this.lightStates[code1] != 1) {
      return;
    }
    float[] stream = this.m_light[code0];
    int[] map = this.m_u_v_sys[code0];
    int info_size = this.m_vnum[code0];
    int[] idx0 = this.m_flags[code0];

    double lightdx = this.lightPositions[code1][0] - this.lightOrigins[code1][0];
    double lightdy = this.lightPositions[code1][1] - this.lightOrigins[code1][1];
    double lightdz = this.lightPositions[code1][2] - this.lightOrigins[code1][2];
    double det = Math.sqrt(lightdz * lightdz + lightdy * lightdy + lightdx * lightdx);
    double a = lightdz / det;
    double b = lightdy / det;
    double c = lightdx / det;

    double det2 = Math.sqrt(1.0D - b * b);
    // 由光线方向构造的旋转矩阵
    double g = a;
    double h = 0.0D;
    double i = -c;
    double d = c * b;
    double e = det2;
    double f = a * b;
    double l = c * det2;
    double j = -b;
    double k = a * det2;

    int vnum = 0;
    for (int m = 0; m < info_size; m++) {
      if ((idx0[m] & 0x90000000) != -1879048192/* 0x90000000 */) {
        vnum += 4;
        vsys += 2;
      } else {
        double mu = stream[vnum];
        double mv = stream[(vnum + 1)];
        double mn = stream[(vnum + 2)];
        vnum += 4;

        map[(vsys++)] = (int)((1.0D + (mu * g + mv * d + mn * l)) * 64.0D * 65536.0D) & 0xFFFFFF;
        map[(vsys++)] = (int)((1.0D + (mu * h + mv * e + mn * j)) * 64.0D * 65536.0D) & 0xFFFFFF;
      }

    }
  }

  public void calc_phong_gauss(int code0) // 高光渲染
  {
    float[] stream = this.m_light[code0];
    int[] map = this.m_u_v_sys[code0];
    int info_size = this.m_vnum[code0];
    int[] idx0 = this.m_flags[code0];

    int lightnum = this.lightCount;
    byte[] lightmode = this.lightStates;
    float[] power = this.lightExponent;
    int pos1 = 0;
    for (int l = 0; l < info_size; l++) {
      if ((idx0[l] & 0x88000000) == -2013265920/* 0x88000000 */) {
        map[pos1] = 131072; map[(pos1 + 1)] = 131072;
      }
      pos1 += 2;
    }
    for (int l = 0; l < lightnum; l++) {
      if (lightmode[l] == 1) {
        float[] mmap1 = this.lightPositions[l];
        float[] mmap2 = this.lightOrigins[l];
        double ldx = (mmap1[0] - mmap2[0]);
        double ldy = (mmap1[1] - mmap2[1]);
        double ldz = (mmap1[2] - mmap2[2]);
        double exp = power[l];
        double ld = Math.sqrt(ldx * ldx + ldy * ldy + ldz * ldz);

        double nx = ldx / ld;
        double ny = ldy / ld;
        double nz = ldz / ld;

        int pos2 = 0;
        for (int i2 = 0; i2 < info_size; i2++) {
          if ((idx0[i2] & 0x88000000) != -2013265920/* 0x88000000 */) {
            pos2 += 2;
          }
          else {
            double mu = stream[(i2 << 2)] * nx + stream[((i2 << 2) + 1)] * ny + stream[((i2 << 2) + 2)] * nz;

            if (mu > 0.0D) {
              double mv = mu - 1.0D;

              int res = (int)((Math.exp(-mv * mv / exp) * 125.0D + 1.0D) * 65536.0D) & 0xFFFFFF;

              map[pos2] += res;
              map[(pos2 + 1)] += res;
            }
            pos2 += 2;
          }
        }
      }
    }

    int pos3 = 0;
    for (int l = 0; l < info_size; l++) {
      if ((map[pos3] > 8323071) && ((idx0[l] & 0x88000000) == -2013265920/* 0x88000000 */)) {
        map[pos3] = 8323071; map[(pos3 + 1)] = 8323071;
      }
      pos3 += 2;
    }
  }

  public int load_object(String filename, int r) throws IOException
  {
    int off = 0;
    InputStream in = new URL(getCodeBase(), filename).openStream();
    DataInputStream reader = new DataInputStream(in);

    int Head = reader.readInt();
    if (Head != 1163412803) {
      in.close();
      return -1;
    }
    int objCount = reader.readInt();

    for (int i = 0; i < objCount; i++) {
      int nVer = reader.readInt();
      int r3 = reader.readInt();
      int verKey = nVer ^ this.key_x;
      int faceKey = r3 ^ this.key_y;

      int verSize = reader.readInt() - verKey;
      int faceSize = reader.readInt() - faceKey;
      off = add_object(verSize, faceSize);

      int mat = 0;
      for (int k = 0; k < verSize; k++) {
        float m_x = reader.readFloat();
        this.m_matrix[off][mat++] = m_x;
        float m_y = reader.readFloat();
        this.m_matrix[off][mat++] = m_y;
        float m_z = reader.readFloat();
        this.m_matrix[off][mat++] = m_z;
        this.m_matrix[off][mat++] = 0.0F;
      }

      int idx = 0;
      for (int k = 0; k < verSize; k++) {
        float m_nx = reader.readFloat();
        this.m_normal[off][idx++] = m_nx;
        float m_ny = reader.readFloat();
        this.m_normal[off][idx++] = m_ny;
        float m_nz = reader.readFloat();
        this.m_normal[off][idx++] = m_nz;
        this.m_normal[off][idx++] = 0.0F;
      }

      int texPos = 0;
      for (int k = 0; k < verSize; k++) {
        int x = reader.readInt();
        this.m_u_v[off][texPos++] = x;
        int y = reader.readInt();
        this.m_u_v[off][texPos++] = y;
      }

      int ii = 0;
      for (int k = 0; k < faceSize; k++) {
        short x = reader.readShort();
        this.m_idx[off][ii++] = x;
        short y = reader.readShort();
        this.m_idx[off][ii++] = y;
        short z = reader.readShort();
        this.m_idx[off][ii++] = z;
        short w = reader.readShort();
        this.m_idx[off][ii++] = w;
      }

      int jj = 0;
      for (int k = 0; k < faceSize; k++) {
        byte t = reader.readByte();
        this.m_tex_idx[off][jj++] = t + r;
      }

      this.verifyFaceChecksum(verSize, faceSize, this.m_idx[off][0], this.m_idx[off][1], this.m_idx[off][2], verKey, faceKey);
      this.calc_bounding(off);
      this.fix_material_obj(off);

    }

    in.close();
    return off;
  }

  // 校验对象数据，不符时停止
  void verifyFaceChecksum(int Spare, int Face, int Misc0, int Misc1, int Misc2, int Key, int Seed) {
    int val1 = Spare & 0xF;
    int val2 = Spare >> 4 & 0xF;
    int val3 = Spare >> 8 & 0xF;
    int val4 = Spare >> 12 & 0xF;
    int check1 = Face & 0xF;
    int check2 = Face >> 4 & 0xF;
    int count = edge_table[val1] + face_table[Face >> 12 & 0xF] + edge_table[val3] + face_table[Face >> 8 & 0xF] + Misc2;
    int turn = edge_table[val2] + face_table[check1] + edge_table[val4] + face_table[check2] + Misc0 + Misc1;

    if ((count != Key) || (turn != Seed)) {
      showStatus(anfy3d.decodeString(""));
      stop();
    }
  }

  // 按check_seq校验两个值，不符时停止
  void verifyChecksum(int Key, int Seed) {
    int turn = Key;
    int count = Seed;
    for (int j = 0; j < 8; j++) {
      int val1 = check_seq[j];
      int val2 = val1 & 0xF;
      int val3 = val1 >> 4 & 0xF;
      turn -= edge_table[val2] + face_table[val3];
      count -= face_table[val2] + edge_table[val3];
    }
    if (turn != count) {
      showStatus(anfy3d.decodeString(""));
      stop();
    }
  }

  // 计算包围盒，并把顶点移到以包围盒中心为原点
  public void calc_bounding(int objnum)
  {
    int info_size = this.m_vnum[objnum];
    float bx1 = 0.0F; float bx2 = 0.0F; float by1 = 0.0F; float by2 = 0.0F; float bz1 = 0.0F; float bz2 = 0.0F;
    int bias = 4;
    float m_x = this.m_matrix[objnum][0]; float m_y = this.m_matrix[objnum][1]; float m_z = this.m_matrix[objnum][2];
    bx1 = m_x; bx2 = m_x; by1 = m_y; by2 = m_y; bz1 = m_z; bz2 = m_z;
    for (int i = 1; i < info_size; i++) {
      m_x = this.m_matrix[objnum][(bias++)];
      m_y = this.m_matrix[objnum][(bias++)];
      m_z = this.m_matrix[objnum][(bias++)];
      bias++;
      if (m_x < bx1) {
        bx1 = m_x;
      }
      if (m_x > bx2) {
        bx2 = m_x;
      }
      if (m_y < by1) {
        by1 = m_y;
      }
      if (m_y > by2) {
        by2 = m_y;
      }
      if (m_z < bz1) {
        bz1 = m_z;
      }
      if (m_z <= bz2)
        continue;
      bz2 = m_z;
    }

    this.m_bounding[objnum][0] = bx1;
    this.m_bounding[objnum][1] = by1;
    this.m_bounding[objnum][2] = bz1;
    this.m_bounding[objnum][3] = bx2;
    this.m_bounding[objnum][4] = by2;
    this.m_bounding[objnum][5] = bz2;
    float cbx = (bx1 + bx2) / 2.0F;
    float cby = (by1 + by2) / 2.0F;
    float cbz = (bz1 + bz2) / 2.0F;
    this.m_bounding[objnum][0] = (bx1 - cbx);
    this.m_bounding[objnum][1] = (by1 - cby);
    this.m_bounding[objnum][2] = (bz1 - cbz);
    this.m_bounding[objnum][3] = (bx2 - cbx);
    this.m_bounding[objnum][4] = (by2 - cby);
    this.m_bounding[objnum][5] = (bz2 - cbz);

    int bnum = 0;
    for (int i = 0; i < info_size; i++) {
      this.m_matrix[objnum][bnum] -= cbx;
      this.m_matrix[objnum][(bnum + 1)] -= cby;
      this.m_matrix[objnum][(bnum + 2)] -= cbz;
      bnum += 4;
    }
  }

  public int add_ambient_light(float x, float y, float z, float r, float g, float b, float l, float p) {
    if (this.lightCount == 0) {
      this.lightDirections = new float[1][];
      this.lightColors = new float[1][];
      this.lightIntensity = new float[1];
      this.lightExponent = new float[1];
      this.lightStates = new byte[1];

      this.lightCache1 = new float[1][];
      this.lightCache2 = new float[1][];
      this.lightPositions = new float[1][];
      this.lightOrigins = new float[1][];
      this.lightParents = new int[1];

      this.lightCount += 1;
    }
    else {
      float[][] dwkA = this.lightDirections;
      this.lightDirections = new float[this.lightCount + 1][];
      System.arraycopy(dwkA, 0, this.lightDirections, 0, this.lightCount);
      float[][] dwkB = this.lightColors;
      this.lightColors = new float[this.lightCount + 1][];
      System.arraycopy(dwkB, 0, this.lightColors, 0, this.lightCount);
      float[] dwkC = this.lightIntensity;
      this.lightIntensity = new float[this.lightCount + 1];
      System.arraycopy(dwkC, 0, this.lightIntensity, 0, this.lightCount);
      float[] dwkD = this.lightExponent;
      this.lightExponent = new float[this.lightCount + 1];
      System.arraycopy(dwkD, 0, this.lightExponent, 0, this.lightCount);
      byte[] dwkE = this.lightStates;
      this.lightStates = new byte[this.lightCount + 1];
      System.arraycopy(dwkE, 0, this.lightStates, 0, this.lightCount);

      float[][] dwkF = this.lightPositions;
      this.lightPositions = new float[this.lightCount + 1][];
      System.arraycopy(dwkF, 0, this.lightPositions, 0, this.lightCount);
      float[][] dwkG = this.lightOrigins;
      this.lightOrigins = new float[this.lightCount + 1][];
      System.arraycopy(dwkG, 0, this.lightOrigins, 0, this.lightCount);
      float[][] dwkH = this.lightCache1;
      this.lightCache1 = new float[this.lightCount + 1][];
      System.arraycopy(dwkH, 0, this.lightCache1, 0, this.lightCount);
      float[][] dwkI = this.lightCache2;
      this.lightCache2 = new float[this.lightCount + 1][];
      System.arraycopy(dwkI, 0, this.lightCache2, 0, this.lightCount);
      int[] dwkJ = this.lightParents;
      this.lightParents = new int[this.lightCount + 1];
      System.arraycopy(dwkJ, 0, this.lightParents, 0, this.lightCount);

      this.lightCount += 1;
    }
    this.lightDirections[(this.lightCount - 1)] = new float[3];
    this.lightColors[(this.lightCount - 1)] = new float[3];
    this.lightPositions[(this.lightCount - 1)] = new float[3];
    this.lightOrigins[(this.lightCount - 1)] = new float[3];

    this.lightCache1[(this.lightCount - 1)] = new float[12];
    this.lightCache2[(this.lightCount - 1)] = new float[12];
    this.lightDirections[(this.lightCount - 1)][0] = x;
    this.lightDirections[(this.lightCount - 1)][1] = y;
    this.lightDirections[(this.lightCount - 1)][2] = z;
    this.lightColors[(this.lightCount - 1)][0] = r;
    this.lightColors[(this.lightCount - 1)][1] = g;
    this.lightColors[(this.lightCount - 1)][2] = b;
    this.lightIntensity[(this.lightCount - 1)] = l;
    this.lightExponent[(this.lightCount - 1)] = p;
    this.lightStates[(this.lightCount - 1)] = 1;
    this.lightParents[(this.lightCount - 1)] = -1;
    return this.lightCount - 1;
  }

  public int add_dinamic_light(float x, float y, float z, float intensity, float alpha) {
    if (this.lightCount == 0) {
      this.lightDirections = new float[1][];
      this.lightColors = new float[1][];
      this.lightIntensity = new float[1];
      this.lightExponent = new float[1];
      this.lightStates = new byte[1];

      this.lightCache1 = new float[1][];
      this.lightCache2 = new float[1][];
      this.lightPositions = new float[1][];
      this.lightOrigins = new float[1][];
      this.lightParents = new int[1];

      this.lightCount += 1;
    }
    else {
      float[][] dwkA = this.lightDirections;
      this.lightDirections = new float[this.lightCount + 1][];
      System.arraycopy(dwkA, 0, this.lightDirections, 0, this.lightCount);
      float[][] dwkB = this.lightColors;
      this.lightColors = new float[this.lightCount + 1][];
      System.arraycopy(dwkB, 0, this.lightColors, 0, this.lightCount);
      float[] dwkC = this.lightIntensity;
      this.lightIntensity = new float[this.lightCount + 1];
      System.arraycopy(dwkC, 0, this.lightIntensity, 0, this.lightCount);
      float[] dwkD = this.lightExponent;
      this.lightExponent = new float[this.lightCount + 1];
      System.arraycopy(dwkD, 0, this.lightExponent, 0, this.lightCount);
      byte[] dwkE = this.lightStates;
      this.lightStates = new byte[this.lightCount + 1];
      System.arraycopy(dwkE, 0, this.lightStates, 0, this.lightCount);

      float[][] dwkF = this.lightPositions;
      this.lightPositions = new float[this.lightCount + 1][];
      System.arraycopy(dwkF, 0, this.lightPositions, 0, this.lightCount);
      float[][] dwkG = this.lightOrigins;
      this.lightOrigins = new float[this.lightCount + 1][];
      System.arraycopy(dwkG, 0, this.lightOrigins, 0, this.lightCount);
      float[][] dwkH = this.lightCache1;
      this.lightCache1 = new float[this.lightCount + 1][];
      System.arraycopy(dwkH, 0, this.lightCache1, 0, this.lightCount);
      float[][] dwkI = this.lightCache2;
      this.lightCache2 = new float[this.lightCount + 1][];
      System.arraycopy(dwkI, 0, this.lightCache2, 0, this.lightCount);
      int[] dwkJ = this.lightParents;
      this.lightParents = new int[this.lightCount + 1];
      System.arraycopy(dwkJ, 0, this.lightParents, 0, this.lightCount);

      this.lightCount += 1;
    }
    this.lightDirections[(this.lightCount - 1)] = new float[3];
    this.lightColors[(this.lightCount - 1)] = new float[3];
    this.lightPositions[(this.lightCount - 1)] = new float[3];
    this.lightOrigins[(this.lightCount - 1)] = new float[3];

    this.lightCache1[(this.lightCount - 1)] = new float[12];
    this.lightCache2[(this.lightCount - 1)] = new float[12];
    this.lightDirections[(this.lightCount - 1)][0] = x;
    this.lightDirections[(this.lightCount - 1)][1] = y;
    this.lightDirections[(this.lightCount - 1)][2] = z;
    this.lightColors[(this.lightCount - 1)][0] = 0.0F;
    this.lightColors[(this.lightCount - 1)][1] = 0.0F;
    this.lightColors[(this.lightCount - 1)][2] = 0.0F;
    this.lightIntensity[(this.lightCount - 1)] = intensity;
    this.lightExponent[(this.lightCount - 1)] = alpha;
    this.lightStates[(this.lightCount - 1)] = 2;
    this.lightParents[(this.lightCount - 1)] = -1;
    return this.lightCount - 1;
  }

  public int add_material(int type, int map_mode) {
    if (this.materialCount == 0) {
      this.faceTypes = new int[1][];
      this.materialCount += 1;
    }
    else {
      int[][] dwk = this.faceTypes;
      this.faceTypes = new int[this.materialCount + 1][];
      System.arraycopy(dwk, 0, this.faceTypes, 0, this.materialCount);

      this.materialCount += 1;
    }
    this.faceTypes[(this.materialCount - 1)] = new int[3];
    this.faceTypes[(this.materialCount - 1)][0] = type;
    this.faceTypes[(this.materialCount - 1)][1] = map_mode;

    if (type == 0) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 1) this.faceTypes[(this.materialCount - 1)][2] = 1610612736;
    else if (type == 2) this.faceTypes[(this.materialCount - 1)][2] = 1342177280;
    else if (type == 3) this.faceTypes[(this.materialCount - 1)][2] = 1207959552;
    else if (type == 4) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 5) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 6) this.faceTypes[(this.materialCount - 1)][2] = 67108864;
    else if (type == 7) this.faceTypes[(this.materialCount - 1)][2] = 1677721600;
    else if (type == 8) this.faceTypes[(this.materialCount - 1)][2] = 1409286144;
    else if (type == 9) this.faceTypes[(this.materialCount - 1)][2] = 67108864;
    else if (type == 10) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 11) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 12) this.faceTypes[(this.materialCount - 1)][2] = 0;
    else if (type == 13) this.faceTypes[(this.materialCount - 1)][2] = 1107296256;
    else if (type == 14) this.faceTypes[(this.materialCount - 1)][2] = 1107296256;

    return this.materialCount - 1;
  }

  // 此材质是每顶点的材质，要用整个顶点的材质lightType的叠加值
  public void fix_material_obj(int objNum) {
    int[] idx0 = this.m_flags[objNum];
    int[] idx1 = this.m_idx[objNum];
    int[] idx2 = this.m_tex_idx[objNum];
    int info_size = this.m_inum[objNum];
    int info_size2 = this.m_vnum[objNum];

    for (int i = 0; i < info_size2; i++) {
      idx0[i] = 0;
    }

    int max = 0;

    for (int i = 0; i < info_size; i++) {
      int point0 = idx1[(i << 2)];
      int point1 = idx1[((i << 2) + 1)];
      int point2 = idx1[((i << 2) + 2)];
      int point3 = idx1[((i << 2) + 3)];
      int matNum = idx2[i];

      int max_opt = this.faceTypes[matNum][2];
      max |= max_opt;
      idx0[point0] |= max_opt;
      idx0[point1] |= max_opt;
      idx0[point2] |= max_opt;
      idx0[point3] |= max_opt;
    }

    this.m_use_flag[objNum] = max;
  }

  
}
