import java.applet.Applet;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

public class anfy3d extends Applet implements Runnable, ImageObserver{

MemoryImageSource imageSource;
long startTime;
long elapsedTime;
int[] sortOrder;
int[] sortBuffer;
int[] sortTemp;
int[] colorTable;
int nearPlane;
int edgeCount;
int[] buffer = new int[6];
float[] frustumCorners = new float[24];
int clipMin;
float[][] matrixRows;
float[][] normalRows;
float[][] lightRows;
int[][] faceEdges;
byte[][] clipFlags;
int[][] vertexFlags;
int[][] faceVertexIndices;
int[] vertexCounts;
int[] faceCounts;
byte[] objectVisibility;
float[][] objectMatrices;
float[][] objectMatrices2;
float[][] boundingBoxes;
int[] objectParents;
int lightCount;
float[][] lightDirections;
float[][] lightColors;
float[][] lightPositions;
float[][] lightOrigins;
float[][] lightCache1;
float[][] lightCache2;
byte[] lightStates;
int[] lightParents;
int viewIndex;
int[][] cacheB;
/**
 * Fills the 12-float layout the transform loops read: elements 0, 3 and 6 form the row for x, 1, 4
 * and 7 the row for y, 2, 5 and 8 the row for z, and 9..11 the translation.
 */
public void rotate_matrix(float[] matrix, float angleX, float angleY, float angleZ, float tx, float ty, float tz){
	float a = (float) Math.sin(angleX);
	float b = (float) Math.cos(angleX);
	float c = (float) Math.sin(angleY);
	float d = (float) Math.cos(angleY);
	float e = (float) Math.sin(angleZ);
	float f = (float) Math.cos(angleZ);
	float g = a * f;
	float h = a * e;
	float m0 = d * f + h * c;
	float m1 = g * c - e * d;
	float m2 = c * b;
	float m3 = e * b;
	float m4 = b * f;
	float m5 = -a;
	float m6 = h * d - c * f;
	float m7 = c * e + g * d;
	float m8 = b * d;
	float m9 = tx;
	float m10 = ty;
	float m11 = tz;
	matrix[0] = m0;
	matrix[3] = m1;
	matrix[6] = m2;
	matrix[1] = m3;
	matrix[4] = m4;
	matrix[7] = m5;
	matrix[2] = m6;
	matrix[5] = m7;
	matrix[8] = m8;
	matrix[9] = m9;
	matrix[10] = m10;
	matrix[11] = m11;
}
/**
 * No translation: elements 9..11 are zeroed.
 */
public void scale_matrix(float[] matrix, float x, float y, float z){
	float m0 = x;
	float m1 = 0;
	float m2 = 0;
	float m3 = 0;
	float m4 = y;
	float m5 = 0;
	float m6 = 0;
	float m7 = 0;
	float m8 = z;
	float m9 = 0;
	float m10 = 0;
	float m11 = 0;
	matrix[0] = m0;
	matrix[1] = m1;
	matrix[2] = m2;
	matrix[3] = m3;
	matrix[4] = m4;
	matrix[5] = m5;
	matrix[6] = m6;
	matrix[7] = m7;
	matrix[8] = m8;
	matrix[9] = m9;
	matrix[10] = m10;
	matrix[11] = m11;
}
/**
 * Each final matrix is the object's own matrix followed by its parent's, its grandparent's and so
 * on up to a -1 parent; the chain must end at -1 or the inner loop never stops.
 */
public void concatenate_objects(){
	int i = 0;
	while(true){
		if(i >= clipMin){
			break;
		}
		int i1 = i;
		System.arraycopy(objectMatrices[i], 0, objectMatrices2[i], 0, 12);
		// walk up the parent chain, applying each ancestor's matrix
		while(true){
			if(objectParents[i1] == -1){
				break;
			}
			concatenate_matrix(objectMatrices2[i], objectMatrices[objectParents[i1]]);
			i1 = objectParents[i1];
		}
		i++;
	}
}
/**
 * This reads objectMatrices2, so it must run after concatenate_objects. A light whose parent is -1
 * keeps its own matrix.
 */
public void concatenate_lights(){
	int i = 0;
	while(true){
		if(i >= lightCount){
			break;
		}
		System.arraycopy(lightCache1[i], 0, lightCache2[i], 0, 12);
		if(lightParents[i] != -1){
			concatenate_matrix(lightCache2[i], objectMatrices2[lightParents[i]]);
		}
		i++;
	}
}
public void project_obj(int objIndex){
	float[] points = matrixRows[objIndex];
	int[] projection = faceEdges[objIndex];
	byte[] flags = clipFlags[objIndex];
	int vertexCount = vertexCounts[objIndex];
	float[] m = objectMatrices2[objIndex];
	int h = cacheB[viewIndex][0];
	int v = cacheB[viewIndex][1];
	float x_scale = ((float)(h)) / ((float)(320));
	float y_scale = ((float)(-v)) / ((float)(200));
	float x_offset = ((float)(h / 2));
	float y_offset = ((float)(v / 2));
	int ni = 0;
	float m0 = m[0];
	float m1 = m[1];
	float m2 = m[2];
	float m3 = m[3];
	float m4 = m[4];
	float m5 = m[5];
	float m6 = m[6];
	float m7 = m[7];
	float m8 = m[8];
	float m9 = m[9];
	float m10 = m[10];
	float m11 = m[11];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	float tmpz_inv;
	if(objectVisibility[objIndex] == 0){
		// object fully inside the frustum: no per-vertex clip flags needed
		for(int i = 0; i < vertexCount; i ++) {
			x = points[ni];
			y = points[ni + 1];
			z = points[ni + 2];
			tmpx = x * m0 + y * m3 + z * m6 + m9;
			tmpy = x * m1 + y * m4 + z * m7 + m10;
			tmpz = x * m2 + y * m5 + z * m8 + m11;
			// 256 / z is the perspective divide, and a z of 0 gives an infinite coordinate.
			// Example with h = 320 and v = 200: a point at (10, 5, 256) maps to x = 170, stored as
			// 170 * 65536 = 11141120 in 16.16 fixed point, and to y = 100 - 5 = 95.
			tmpz_inv = ((float)(256)) / tmpz;
			tmpx *= tmpz_inv;
			tmpx *= x_scale;
			tmpy *= tmpz_inv;
			tmpy *= y_scale;
			projection[ni] = (int) ((tmpx + x_offset) * ((float)(65536)));
			projection[ni + 1] = (int) ((tmpy + y_offset) * ((float)(65536)));
			projection[ni + 2] = (int) tmpz;
			ni += 4;
		flags[i] = 0;}
	} else {
		byte hclip;
		// Clip bits: 0x01 and 0x02 mark the two sides of the centred x range, 0x04 and 0x08 the
		// two y limits, 0x10 nearer than nearPlane + 1, and 0x20 past edgeCount - 1.
		// faces_visibility drops faces carrying 0x10 or 0x20 rather than clipping them.
		float h_near_clip = ((float)(nearPlane))+1;
		float h_far_clip = ((float)(edgeCount))-1;
		for(int i = 0; i < vertexCount; i ++) {
			x = points[ni];
			y = points[ni + 1];
			z = points[ni + 2];
			tmpx = x * m0 + y * m3 + z * m6 + m9;
			tmpy = x * m1 + y * m4 + z * m7 + m10;
			tmpz = x * m2 + y * m5 + z * m8 + m11;
			tmpz_inv = ((float)(256)) / tmpz;
			tmpx *= tmpz_inv;
			tmpx *= x_scale;
			tmpy *= tmpz_inv;
			tmpy *= y_scale;
			projection[ni] = (int) ((tmpx + x_offset) * ((float)(65536)));
			projection[ni + 1] = (int) ((tmpy + y_offset) * ((float)(65536)));
			projection[ni + 2] = (int) tmpz;
			ni += 4;
			hclip = 0x00;
			if(tmpx < -x_offset) { hclip |= 0x01; }
			if(tmpx > x_offset) { hclip |= 0x02; }
			if(tmpy < -y_offset) { hclip |= 0x04; }
			if(tmpy > y_offset) { hclip |= 0x08; }
			if(tmpz < h_near_clip) { hclip |= 0x10; }
			if(tmpz > h_far_clip) { hclip |= 0x20; }
		flags[i] = hclip;}
	}
}
public void frustum_object(int objIndex){
	float[] areas = boundingBoxes[objIndex];
	float[] box = frustumCorners;
	int dx = cacheB[viewIndex][0];
	int dy = cacheB[viewIndex][1];
	float px = ((float)(dx)) / ((float)(320));
	float py = ((float)(-dy)) / ((float)(200));
	float x_offset = ((float)(dx / 2));
	float y_offset = ((float)(dy / 2));
	int ni = 0;
	float m0 = objectMatrices2[objIndex][0];
	float m1 = objectMatrices2[objIndex][1];
	float m2 = objectMatrices2[objIndex][2];
	float m3 = objectMatrices2[objIndex][3];
	float m4 = objectMatrices2[objIndex][4];
	float m5 = objectMatrices2[objIndex][5];
	float m6 = objectMatrices2[objIndex][6];
	float m7 = objectMatrices2[objIndex][7];
	float m8 = objectMatrices2[objIndex][8];
	float m9 = objectMatrices2[objIndex][9];
	float m10 = objectMatrices2[objIndex][10];
	float m11 = objectMatrices2[objIndex][11];
	float a0 = areas[0];
	float a1 = areas[1];
	float a2 = areas[2];
	float a3 = areas[3];
	float a4 = areas[4];
	float a5 = areas[5];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	float tmpz_inv;
	// Corners 0-3 lie at z = areas[2] with half-extents areas[0] and areas[1]; corners 4-7 lie at
	// z = areas[5] with areas[3] and areas[4].
	box[0] = a0; box[1] = a1; box[2] = a2;
	box[3] = -a0; box[4] = a1; box[5] = a2;
	box[6] = -a0; box[7] = -a1; box[8] = a2;
	box[9] = a0; box[10] = -a1; box[11] = a2;
	box[12] = a3; box[13] = a4; box[14] = a5;
	box[15] = -a3; box[16] = a4; box[17] = a5;
	box[18] = -a3; box[19] = -a4; box[20] = a5;
	box[21] = a3; box[22] = -a4; box[23] = a5;
	byte hclip;
	byte a = -1;
	byte o = 0;
	float h_near_clip = ((float)(nearPlane))+1f;
	float h_far_clip = ((float)(edgeCount))-1f;
	for(int i = 0; i < 8; i ++) {
		x = box[ni++];
		y = box[ni++];
		z = box[ni++];
		tmpx = x * m0 + y * m3 + z * m6 + m9;
		tmpy = x * m1 + y * m4 + z * m7 + m10;
		tmpz = x * m2 + y * m5 + z * m8 + m11;
		tmpz_inv = ((float)(256)) / tmpz;
		tmpx *= tmpz_inv;
		tmpx *= px;
		tmpy *= tmpz_inv;
		tmpy *= py;
		hclip = 0x00;
		if(tmpx < -x_offset) { hclip |= 0x01; }
		if(tmpx > x_offset) { hclip |= 0x02; }
		if(tmpy < -y_offset) { hclip |= 0x04; }
		if(tmpy > y_offset) { hclip |= 0x08; }
		if(tmpz < h_near_clip) { hclip |= 0x10; }
		if(tmpz > h_far_clip) { hclip |= 0x20; }
		a &= hclip;
		o |= hclip;
	}
	// 2 = fully outside, 0 = fully inside, 1 = partially clipped
	if(a != 0) {
		objectVisibility[objIndex] = 2;
		return;
	}
	if(o == 0) {
		objectVisibility[objIndex] = 0;
		return;
	}
	objectVisibility[objIndex] = 1;
}
public void rotnormal_obj(int objIndex){
	float[] normals = normalRows[objIndex];
	float[] normalTarget = lightRows[objIndex];
	int normalCount = vertexCounts[objIndex];
	int[] vertexFlags = this.vertexFlags[objIndex];
	float[] m = objectMatrices2[objIndex];
	int ni = 0;
	float m0 = m[0];
	float m1 = m[1];
	float m2 = m[2];
	float m3 = m[3];
	float m4 = m[4];
	float m5 = m[5];
	float m6 = m[6];
	float m7 = m[7];
	float m8 = m[8];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	for(int i = 0; i < normalCount; i ++) {
		// Only vertices with both top flag bits set are rotated; faces_visibility sets bit 31, so
		// this must run after it each frame. Skipped entries still advance the stride of 4 and
		// keep their earlier normal.
		if((vertexFlags[i] & 0xc0000000) == 0xc0000000){
			x = normals[ni];
			y = normals[ni + 1];
			z = normals[ni + 2];
			tmpx = (x * m0) + (y * m3) + (z * m6);
			tmpy = (x * m1) + (y * m4) + (z * m7);
			tmpz = (x * m2) + (y * m5) + (z * m8);
			normalTarget[ni] = tmpx;
			normalTarget[ni + 1] = tmpy;
			normalTarget[ni + 2] = tmpz;
			ni += 4;
		} else {
			ni += 4;
		}
	}
}
public void animate_light(){
	int i = 0;
	while(true){
		if(i >= lightCount){
			break;
		}
		// Any nonzero state is transformed, but light_visibility only emits lights in state 2.
		if(lightStates[i] != 0){
			float m0 = lightCache2[i][0];
			float m1 = lightCache2[i][1];
			float m2 = lightCache2[i][2];
			float m3 = lightCache2[i][3];
			float m4 = lightCache2[i][4];
			float m5 = lightCache2[i][5];
			float m6 = lightCache2[i][6];
			float m7 = lightCache2[i][7];
			float m8 = lightCache2[i][8];
			float m9 = lightCache2[i][9];
			float m10 = lightCache2[i][10];
			float m11 = lightCache2[i][11];
			float x = lightDirections[i][0];
			float y = lightDirections[i][1];
			float z = lightDirections[i][2];
			float nx = x * m0 + y * m3 + z * m6 + m9;
			float ny = x * m1 + y * m4 + z * m7 + m10;
			float nz = x * m2 + y * m5 + z * m8 + m11;
			lightPositions[i][0] = nx;
			lightPositions[i][1] = ny;
			lightPositions[i][2] = nz;
			x = lightColors[i][0];
			y = lightColors[i][1];
			z = lightColors[i][2];
			nx = x * m0 + y * m3 + z * m6 + m9;
			ny = x * m1 + y * m4 + z * m7 + m10;
			nz = x * m2 + y * m5 + z * m8 + m11;
			lightOrigins[i][0] = nx;
			lightOrigins[i][1] = ny;
			lightOrigins[i][2] = nz;
		}
		i++;
	}
}
/**
 * Same rotation as rotate_matrix, read row-wise from locals. The indices count whole vectors, and
 * the fourth float of each output vector is left untouched.
 */
public void rotate_l(float[] vecs, float[] output, int inIndex, int outIndex, int vecCount, float angleX, float angleY, float angleZ){
	int h1;
	float m0;
	float m1;
	float m2;
	float m3;
	float m4;
	float m5;
	float m6;
	float m7;
	float m8;
	float a;
	float b;
	float c;
	float d;
	float e;
	float f;
	float g;
	float h;
	a = (float) Math.sin(angleX);
	b = (float) Math.cos(angleX);
	c = (float) Math.sin(angleY);
	d = (float) Math.cos(angleY);
	e = (float) Math.sin(angleZ);
	f = (float) Math.cos(angleZ);
	g = a * f;
	h = a * e;
	m0 = d * f + h * c;
	m1 = g * c - e * d;
	m2 = c * b;
	m3 = e * b;
	m4 = b * f;
	m5 = -a;
	m6 = h * d - c * f;
	m7 = c * e + g * d;
	m8 = b * d;
	float x;
	float y;
	float z;
	float nx;
	float ny;
	float nz;
	// vectors are stored with a stride of 4 floats
	h1 = inIndex << 2;
	int h2 = outIndex << 2;
	for(int i = 0; i < vecCount; i ++) {
	    x = vecs[h1++];
	    y = vecs[h1++];
	    z = vecs[h1++];
	    h1++;
	    nx = x * m0 + y * m1 + z * m2;
	    ny = x * m3 + y * m4 + z * m5;
	    nz = x * m6 + y * m7 + z * m8;
	    output[h2++] = nx;
	    output[h2++] = ny;
	    output[h2++] = nz;
	    h2++;
	}
}
public int faces_visibility(int objIndex, int outputOffset, int[] outIndices, int[] outZ){
	int visibleFaces = 0;
	int[] fvertices = faceVertexIndices[objIndex];
	int[] projection = faceEdges[objIndex];
	int faceCount = faceCounts[objIndex];
	byte[] clip = clipFlags[objIndex];
	int[] fclip = vertexFlags[objIndex];
	int u1;
	int v1;
	int u2;
	int v2;
	int u3;
	int n1;
	int n2;
	int n3;
	int n4;
	int averagez;
	int h_far_clip = edgeCount;
	for(int i = 0; i < faceCount; i ++) {
		n1 = fvertices[i << 2];
		n2 = fvertices[(i << 2) + 1];
		n3 = fvertices[(i << 2) + 2];
		n4 = fvertices[(i << 2) + 3];
		u1 = projection[n1 << 2];
		v1 = projection[(n1 << 2) + 1];
		u2 = projection[n2 << 2];
		v2 = projection[(n2 << 2) + 1];
		u3 = projection[n3 << 2];
		// back-face culling on the screen-space winding
		if(((u2 >> 16) - (u1 >> 16)) * ((projection[(n3 << 2) + 1] >> 16) - (v1 >> 16)) - ((u3 >> 16) - (u1 >> 16)) * ((v2 >> 16) - (v1 >> 16)) < 0) continue;
		// all vertices outside the same frustum plane
		if((clip[n1] & clip[n2] & clip[n3] & clip[n4]) != 0) continue;
		// any vertex beyond the near or far plane
		if(((clip[n1] | clip[n2] | clip[n3] | clip[n4]) & 0x30) != 0) continue;
		fclip[n1] |= 0x80000000;
		fclip[n2] |= 0x80000000;
		fclip[n3] |= 0x80000000;
		fclip[n4] |= 0x80000000;
		averagez = (projection[(n1 << 2) + 2] + projection[(n2 << 2) + 2] + projection[(n3 << 2) + 2] + projection[(n4 << 2) + 2]) >> 2;
		// The low 16 bits hold the face and the high bits the object, so a face index above 65535
		// would spill into the object number.
		outIndices[outputOffset + visibleFaces] = i | (objIndex << 16);
		// The key is edgeCount minus mean depth, so farther faces get smaller keys and sort_z,
		// which sorts ascending, returns them first. The near and far test above keeps every depth
		// inside the clip range, so the key stays within sort_z's 0..511 only while edgeCount is
		// below 512.
		outZ[outputOffset + visibleFaces] = h_far_clip - averagez;
		visibleFaces ++;
	}
	return visibleFaces;
}
public int light_visibility(int outputOffset, int[] outIndices, int[] outZ){
	int visibleLights = 0;
	float h_near_clip = ((float)(nearPlane))+1;
	float h_far_clip = ((float)(edgeCount))-1;
	float z;
	// With oz, a light's key is edgeCount minus its z, the same scale as the face keys.
	int oz = ((int)(h_far_clip))+1;
	for(int i = 0; i < lightCount; i ++) {
		if(lightStates[i] == 2){
			z = lightPositions[i][2];
			if(z > h_far_clip) continue;
			if(z < h_near_clip) continue;
			// 32767 in the high half marks a light entry rather than an object face.
			outIndices[outputOffset + visibleLights] = i | (32767 << 16);
			outZ[outputOffset + visibleLights] = oz - ((int)(z));
			visibleLights ++;
		}
	}
	return visibleLights;
}
public void initialize_sort(int nearClip, int farClip){
	int i = 0;
	int a = 0;
	while(true){
		if(i >= clipMin){
			break;
		}
		a += faceCounts[i];
		i++;
	}
	// Leaves one slot per object face and two per light. It must be rerun whenever the face or
	// light counts change, and it also sets the near and far planes used by every clip test.
	int t = a + lightCount * 2;
	sortOrder = new int[t];
	sortBuffer = new int[t];
	sortTemp = new int[t];
	colorTable = new int[512];
	nearPlane = nearClip;
	edgeCount = farClip;
}
// counting sort of input by keys in the range 0..511
public void sort_z(int[] input, int[] keys, int count, int[] output, int[] table){
	int i;
	int k;
	int len;
	int r = 0;
	for(i = 0;i < 512; i ++) {
		table[i] = 0;
	}
	for(i = 0;i < count; i ++) {
		table[keys[i]] ++;
	}
	for(i = 0;i < 512; i ++) {
		len = table[i];
		if(len != 0) {
			table[i] = r;
			r += len;
		}
	}
	for(i = 0;i < count; i ++) {
		k = keys[i];
		output[table[k]] = input[i];
		table[k] ++;
	}
}
}
