/*
 * Builds a walled, tiled floor scene and flies a camera through it: setup methods read parameters
 * through engine.getParameter and register textures, materials, a generated world mesh, four
 * lights and one camera, and animate then turns the lights and moves the camera along a looping
 * keyframe path each frame. make_world fills one engine object through add_cube, the add_square_*
 * helpers and add_point, which share the vertexCount, faceCount and objectIndex cursors.
 * mouse_move steers the view while input is recent, and animate goes back to the keyframe target
 * after 5000 ms without movement. enjy_init must run before the other setup methods, and
 * animate_init must run before animate because it allocates the keyframe arrays.
 */
import java.io.IOException;

class anfy3ds1
{
anfy3d engine;
int screenWidth = 1478;
int screenHeight = 1476;
int lastMouseX;
int lastMouseY;
/**
 * True from the first mouse_move until animate sees more than 5000 ms since lastMouseTime.
 */
boolean mouseActive = false;
long lastMouseTime;
float angleX;
float angleY;
float angleZ;
float lightAngleX;
float lightAngleY;
float lightAngleZ;
float cameraDistance;
/**
 * Reused as a scratch matrix for the world object, the loaded object and all four light matrices
 * in turn within each animate call.
 */
float[] objectMatrix = new float[12];
float[] partMatrix = new float[12];
int objectMode;
int worldObject;
int loadedObject;
float spinDamping;
float spinRateX;
float spinRateY;
float spinRateZ;
float decayRate;
float velocityDamping;
float targetOffsetX;
float pitchOffset;
float targetOffsetZ;
float yawAngle;
boolean autoRotate;
int keyframeIndex;
/**
 * Starts at -1 so that the first advanceKeyframe call never matches keyframeIndex and computes the
 * step values.
 */
int lastKeyframeIndex = -1;
/**
 * These initial values are overwritten by advanceKeyframe before animate first passes them to the
 * engine.
 */
float cameraX = 10.0F;
float cameraY = 10.0F;
float cameraZ = 10.0F;
float targetX = 100.0F;
float targetY = 100.0F;
float targetZ = 100.0F;
float stepPosX;
float stepPosY;
float stepPosZ;
float stepTargetX;
float stepTargetY;
float stepTargetZ;
int segmentFrame;
/**
 * Parallel arrays indexed by keyframe; only the first keyframeCount entries are used.
 */
float[] keyTargetX;
float[] keyTargetY;
float[] keyTargetZ;
float[] keyPosX;
float[] keyPosY;
float[] keyPosZ;
int[] keyDuration;
int keyframeCount;
int vertexCount;
int faceCount;
int objectIndex;

/**
 * Every setup method and animate dereferences engine, so this must be called first.
 */
public void enjy_init(anfy3d engine)
{
this.engine = engine;
this.engine.keyX = screenWidth;
this.engine.keyY = screenHeight;
}

public void mouse_move(int x, int y)
{
// After inactivity the stored position is reset to the current one, so the first move gives a zero
// delta instead of a jump.
if (!mouseActive)
{
lastMouseX = x;
lastMouseY = y;
}

lastMouseTime = System.currentTimeMillis();
mouseActive = true;

// Both branches add the signed delta times 0.007 per pixel; for example, moving 10 pixels down
// raises pitchOffset by 0.07, and animate later clamps it to ±0.2.
if (y > lastMouseY)
pitchOffset += (y - lastMouseY) * 0.007F;
else if (y < lastMouseY)
pitchOffset -= (lastMouseY - y) * 0.007F;

// Yaw changes by 0.02 radians per pixel; for example, 10 pixels to the right adds 0.2, and yaw is
// not clamped.
if (x > lastMouseX)
yawAngle += (x - lastMouseX) * 0.02F;
else if (x < lastMouseX)
yawAngle -= (lastMouseX - x) * 0.02F;

lastMouseX = x;
lastMouseY = y;
}

public void mouse_down(int x, int y)
{
}

public void texture_initialize()
{
int purpose = 0;

purpose = 0;
// The first texture is added even when the parameter is missing; the later ones are added only
// when their parameter is non-null.
String fileName = engine.getParameter(decryptString(""));
engine.add_texture(fileName, purpose);

purpose = 0;
fileName = engine.getParameter(decryptString(""));
if (fileName != null)
 engine.add_texture(fileName, purpose);

purpose = 0;
fileName = engine.getParameter(decryptString(""));
if (fileName != null)
 engine.add_texture(fileName, purpose);

purpose = 1;
fileName = engine.getParameter(decryptString(""));
// The index returned by add_texture is kept in the engine field only for these two purpose-1
// textures.
if (fileName != null)
engine.altTextureIndex = engine.add_texture(fileName, purpose);

purpose = 1;
fileName = engine.getParameter(decryptString(""));
if (fileName != null)
engine.envTextureIndex = engine.add_texture(fileName, purpose);
}

public void material_initialize()
{
int i = 0;
int textureID = 0;

// Integer.valueOf throws NumberFormatException if a parameter is missing or not numeric, which
// stops material setup.
i = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
textureID = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
engine.add_material(i, textureID);

i = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
textureID = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
engine.add_material(i, textureID);

i = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
textureID = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
engine.add_material(i, textureID);
engine.calc_liquid(4.0F);
}

public void object_initialize()
  throws IOException
{

// Builds the world first, so it gets the first object index the engine hands out in this class.
worldObject = make_world();

objectMode = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();

loadedObject = 0;
if (objectMode == 1)
  loadedObject = engine.load_object(decryptString(""), 2);
else if (objectMode == 2) {
  int r = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
  int g = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
  int b = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
  // Packs the components as 0xRRGGBB; for example, r=255, g=128, b=0 gives 0xFF8000. The
  // components are not masked, so each must be in 0–255 to avoid overlapping its neighbour.
  int col = r << 16 | g << 8 | b;
 for (int j = 0; j < engine.npixels; j++)
    engine.backgroundPixels[j] = col;
}

engine.add_ambient_light(0.0F, 100.0F, -40.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.02F);

engine.add_ambient_light(-60.0F, 0.0F, -40.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.02F);

engine.add_ambient_light(60.0F, 0.0F, -40.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.02F);

engine.add_ambient_light(60.0F, 0.0F, 40.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.02F);

engine.add_camera(engine.buff, engine.imgWidth, engine.imgHeight);
// Camera 0 starts at z=-40 facing +z toward the target at z=160; animate replaces both every
// frame.
engine.set_camera(0, 0.0F, 0.0F, -40.0F);
engine.set_target(0, 0.0F, 0.0F, 160.0F);
engine.set_active_camera(0);
}

public void animate_init()
{
angleX = (angleY = angleZ = 0.0F);
spinDamping = 0.0F;
lightAngleX = (lightAngleY = lightAngleZ = 0.0F);

cameraDistance = -150.0F;

pitchOffset = 0.0F; yawAngle = 0.0F;
velocityDamping = 0.9F; decayRate = -0.02F;

int blurMotion = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
engine.blur_motion(blurMotion);

int fogMode = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
// Fog distances are parsed as integers and then widened to float, so fractional values fail to
// parse.
float fogStart = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
float fogEnd = Integer.valueOf(engine.getParameter(decryptString(""))).intValue();
engine.set_fog(fogMode, fogStart, fogEnd);

String autoString = engine.getParameter(decryptString(""));
// A missing parameter throws NullPointerException here, because autoString is dereferenced without
// a check.
if (autoString.equalsIgnoreCase(decryptString("")))
  autoRotate = true;
else
  autoRotate = false;

initKeyframes();
}

private void setKeyframe(int index, int frames, float px, float py, float pz, float tx, float ty, float tz)
{
keyDuration[index] = frames;
keyPosX[index] = px; keyPosY[index] = py; keyPosZ[index] = pz;
keyTargetX[index] = tx; keyTargetY[index] = ty; keyTargetZ[index] = tz;
}

private void initKeyframes()
{
// Allocates 20 slots but then shrinks keyframeCount to the number actually filled (13), so the
// path loops over those alone.
keyframeCount = 20;
keyTargetX = new float[keyframeCount]; keyTargetY = new float[keyframeCount]; keyTargetZ = new float[keyframeCount];
keyPosX = new float[keyframeCount]; keyPosY = new float[keyframeCount]; keyPosZ = new float[keyframeCount];
keyDuration = new int[keyframeCount];

int i = 0;

setKeyframe(i++, 100,  0.0F, 200.0F,  0.0F,  20.0F, -100.0F, -160.0F);
setKeyframe(i++, 100, -250.0F, 0.0F, -185.0F,  200.0F, 0.0F, -160.0F);
setKeyframe(i++,  50, 50.0F, 0.0F, -185.0F,  50.0F, 0.0F, -160.0F);
setKeyframe(i++,  50, 50.0F, 0.0F,  0.0F, 50.0F, 0.0F, 100.0F);
setKeyframe(i++,  40, 50.0F, 0.0F, 50.0F, -75.0F, 0.0F, 100.0F);
setKeyframe(i++,  40, 0.0F, 0.0F, 100.0F, 0.0F, 0.0F, 200.0F);
setKeyframe(i++,  80, 0.0F, 0.0F, 225.0F, -400.0F, 0.0F, 202.0F);
setKeyframe(i++,  40, -170.0F, 0.0F, 225.0F, -400.0F, 0.0F, 202.0F);
setKeyframe(i++,  40, -190.0F, 0.0F, 200.0F, -179.0F, 0.0F, -200.0F);
setKeyframe(i++,  80, -190.0F, 0.0F, 0.0F, -179.0F, 0.0F, -200.0F);
setKeyframe(i++,  80, -50.0F, 100.0F, -50.0F, 495.0F, 0.0F, -200.0F);
setKeyframe(i++,  80, 250.0F, 120.0F,  190.0F, 25.0F, 0.0F, -200.0F);
setKeyframe(i++,  80,  50.0F, 120.0F, 250.0F, -240.0F, 0.0F, 200.0F);

keyframeCount = i;
keyframeIndex = 0;
}

/**
 * Moves the camera and target along a straight line from the current keyframe to the next one,
 * wrapping from the last keyframe to the first.
 */
private void advanceKeyframe()
{
if (keyframeIndex != lastKeyframeIndex)
  {
  lastKeyframeIndex = keyframeIndex;
  int nextIndex = keyframeIndex + 1;
 if (nextIndex >= keyframeCount)
    nextIndex = 0;

// The per-frame step is the difference to the next keyframe divided by this keyframe's duration,
// so every duration must be nonzero; for example, keyframe 0 goes from y=200 to y=0 in 100 frames,
// giving stepPosY=-2.
stepPosX = (keyPosX[nextIndex] - keyPosX[keyframeIndex]) / keyDuration[keyframeIndex];
stepPosY = (keyPosY[nextIndex] - keyPosY[keyframeIndex]) / keyDuration[keyframeIndex];
stepPosZ = (keyPosZ[nextIndex] - keyPosZ[keyframeIndex]) / keyDuration[keyframeIndex];
stepTargetX = (keyTargetX[nextIndex] - keyTargetX[keyframeIndex]) / keyDuration[keyframeIndex];
stepTargetY = (keyTargetY[nextIndex] - keyTargetY[keyframeIndex]) / keyDuration[keyframeIndex];
stepTargetZ = (keyTargetZ[nextIndex] - keyTargetZ[keyframeIndex]) / keyDuration[keyframeIndex];
segmentFrame = 0;
}

// Interpolated value is the start plus step times elapsed frames, so at segmentFrame 50 of
// keyframe 0 cameraY is 200 + (-2)(50) = 100.
cameraX = keyPosX[keyframeIndex] + stepPosX * segmentFrame;
cameraY = keyPosY[keyframeIndex] + stepPosY * segmentFrame;
cameraZ = keyPosZ[keyframeIndex] + stepPosZ * segmentFrame;
targetX = keyTargetX[keyframeIndex] + stepTargetX * segmentFrame;
targetY = keyTargetY[keyframeIndex] + stepTargetY * segmentFrame;
targetZ = keyTargetZ[keyframeIndex] + stepTargetZ * segmentFrame;

segmentFrame++;
// After the last frame, keyframeIndex moves on while lastKeyframeIndex keeps the old index, so the
// next call sees them differ and recomputes the steps for the new segment.
if (segmentFrame >= keyDuration[keyframeIndex])
  {
  lastKeyframeIndex = keyframeIndex;
  keyframeIndex++;
 if (keyframeIndex >= keyframeCount)
    keyframeIndex = 0;
}
}

public void animate()
{
// The world object receives a transform built from all-zero arguments, so it is not rotated or
// moved.
engine.rotate_matrix(objectMatrix, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
engine.set_object_matrix(worldObject, objectMatrix);
if (objectMode == 1)
  {
   engine.scale_matrix(objectMatrix, 2.5F, 2.5F, 2.5F);
    engine.rotate_matrix(partMatrix, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    engine.concatenate_matrix(objectMatrix, partMatrix);
    engine.set_object_matrix(loadedObject, objectMatrix);
    }

if (autoRotate)
  {
    // Auto-rotation advances the three light angles by different amounts each frame, and each
    // light matrix below combines these angles in a different order.
    lightAngleX = (float)(lightAngleX + 0.08D);
    lightAngleY = (float)(lightAngleY + 0.06D);
    lightAngleZ = (float)(lightAngleZ + 0.1D);
}

engine.rotate_matrix(objectMatrix, lightAngleX, lightAngleY, lightAngleZ, 0.0F, 0.0F, 0.0F);
engine.set_light_matrix(0, objectMatrix);

engine.rotate_matrix(objectMatrix, lightAngleY, lightAngleZ, 0.0F, 0.0F, 0.0F, 0.0F);
engine.set_light_matrix(1, objectMatrix);

engine.rotate_matrix(objectMatrix, lightAngleZ, 0.0F, lightAngleX, 0.0F, 0.0F, 0.0F);
engine.set_light_matrix(2, objectMatrix);

engine.rotate_matrix(objectMatrix, lightAngleZ, lightAngleZ, lightAngleY, 0.0F, 0.0F, 0.0F);
engine.set_light_matrix(3, objectMatrix);

advanceKeyframe();
if (System.currentTimeMillis() - lastMouseTime > 5000L)
  mouseActive = false;

// The camera is placed 10 units above the path point; targets below use the same +10 offset.
engine.set_camera(0, cameraX, cameraY + 10.0F, cameraZ);
if (!mouseActive) {
  // Without recent mouse input, yaw and pitch are reset to zero and the camera looks at the
  // keyframe target.
  yawAngle = (this.pitchOffset = 0.0F);
  engine.set_target(0, targetX, targetY + 10.0F, targetZ);
}
else if (cameraY < 1.0F)
  {
  if (pitchOffset < -0.2F) pitchOffset = -0.2F;
  if (pitchOffset > 0.2F) pitchOffset = 0.2F;
  targetOffsetX = (float)Math.sin(yawAngle);
  targetOffsetZ = (float)Math.cos(yawAngle);
  engine.set_target(0, cameraX + targetOffsetX, cameraY + 10.0F + pitchOffset, cameraZ + targetOffsetZ);
} else {
  if (pitchOffset < -0.2F) pitchOffset = -0.2F;
  if (pitchOffset > 0.2F) pitchOffset = 0.2F;
  // Above ground, the target keeps its horizontal distance from the camera but swings around it by
  // yaw; for example, with a distance of 100 and yaw 0, the target is at cameraZ+100.
  double dist = Math.sqrt((targetX - cameraX) * (targetX - cameraX) + (targetZ - cameraZ) * (targetZ - cameraZ));
  targetOffsetX = (float)(dist * Math.sin(yawAngle));
  targetOffsetZ = (float)(dist * Math.cos(yawAngle));
  engine.set_target(0, cameraX + targetOffsetX, targetY + 10.0F + pitchOffset, cameraZ + targetOffsetZ);
}

angleX += spinRateX; angleY += spinRateY; angleZ += spinRateZ;
}

/**
 * Fills one engine object with a 10×10 floor at y=0 (material 0), forty wall squares along the
 * four edges and 22 open-bottomed cubes (material 1), which comes to 100 + 40 + 110 = 250 faces.
 */
public int make_world() {
int obj = engine.add_object(2000, 2000);
// The cursors are zeroed because add_point and the add_square helpers write at these positions and
// advance them.
vertexCount = 0;
faceCount = 0;
objectIndex = obj;

for (int i = 0; i < 10; i++)
  for (int k = 0; k < 10; k++)
    add_square_y(-250 + 50 * i, 0.0F, -250 + 50 * k, 50.0F, 50.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0);
for (int i = 0; i < 10; i++) {
  add_square_x(-250.0F, 50.0F, -200 + 50 * i, -50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1);
  add_square_x(250.0F, 0.0F, -200 + 50 * i, 50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1);
  add_square_z(-250 + 50 * i, 50.0F, -250.0F, 50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1);
  add_square_z(250 - 50 * i, 50.0F, 250.0F, -50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1);
}
add_cube2(0, 2); add_cube2(1, 2); add_cube2(2, 2); add_cube2(3, 2); add_cube2(4, 2);
add_cube2(7, 2); add_cube2(8, 2); add_cube2(9, 2); add_cube2(4, 3); add_cube2(7, 3);
add_cube2(2, 4); add_cube2(3, 4); add_cube2(4, 4); add_cube2(7, 4);
add_cube2(2, 5); add_cube2(2, 6); add_cube2(2, 7);
add_cube2(7, 5); add_cube2(7, 6); add_cube2(7, 7);
add_cube2(3, 7); add_cube2(6, 7);
// The totals are written into the engine only after all geometry has been added.
engine.vertexCounts[obj] = vertexCount;
engine.faceCounts[obj] = faceCount;
engine.calc_bounding(obj);
engine.fix_material_obj(obj);
engine.calc_normals(obj);
return obj;
}

/**
 * Maps a grid cell to the centre of a 50-unit tile; for example, cell (0,2) gives centre x=-225,
 * z=-125, and y=25 puts the cube's base on the floor.
 */
public void add_cube2(int x, int z)
{
add_cube(-250 + 50 * x + 25, 25.0F, -250 + 50 * z + 25, 1);
}

/**
 * Adds five 50-unit faces around the centre: two in z planes, two in x planes and the top at
 * cy+25, with no bottom face.
 */
public void add_cube(float cx, float cy, float cz, int matIndex)
{
add_square_z(cx - 25.0F, cy + 25.0F, cz + 25.0F, 50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, matIndex);
add_square_z(cx + 25.0F, cy + 25.0F, cz - 25.0F, -50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, matIndex);
add_square_x(cx - 25.0F, cy - 25.0F, cz + 25.0F, 50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, matIndex);
add_square_x(cx + 25.0F, cy + 25.0F, cz + 25.0F, -50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, matIndex);
add_square_y(cx + 25.0F, cy + 25.0F, cz + 25.0F, -50.0F, -50.0F, 0.0F, 0.0F, 1.0F, 1.0F, matIndex);
}

/**
 * Returns the index of an existing vertex with exactly the same position and fixed-point UV, or
 * appends a new one; the scan is linear in vertexCount.
 */
public int add_point(float x, float y, float z, float uf, float vf)
{
float[] pointRow = engine.vertices[objectIndex];
int[] uvRow = engine.texCoords[objectIndex];
// UV is stored as fixed point scaled by 127×65536, so a coordinate of 1.0 becomes 8323072.
int u = (int)(uf * 127.0F * 65536.0F);
int v = (int)(vf * 127.0F * 65536.0F);
for (int i = 0; i < vertexCount; i++)
  {
  if ((pointRow[(i << 2)] != x) || (pointRow[(i << 2) + 1] != y) || (pointRow[(i << 2) + 2] != z) || (uvRow[(i << 1)] != u) || (uvRow[(i << 1) + 1] != v))
    continue;
  return i;
}
// Vertex rows use a stride of 4 floats with only three written, and UV rows use a stride of 2
// ints.
pointRow[(vertexCount << 2)] = x;
pointRow[(vertexCount << 2) + 1] = y;
pointRow[(vertexCount << 2) + 2] = z;
uvRow[(vertexCount << 1)] = u;
uvRow[(vertexCount << 1) + 1] = v;
vertexCount += 1;
return vertexCount - 1;
}

public void add_square_z(float x, float y, float z, float sx, float sy, float u, float v, float uLen, float vLen, int matIndex)
{
// Builds a quad in the plane z = constant, spanning sx along x and sy along y, with UV running
// from (u,v) to (u+uLen, v+vLen).
int v0 = add_point(x, y, z, u, v);
int v1 = add_point(x + sx, y, z, u + uLen, v);
int v2 = add_point(x + sx, y + sy, z, u + uLen, v + vLen);
int v3 = add_point(x, y + sy, z, u, v + vLen);
int[] faceRow = engine.faceVertexIndices[objectIndex];
// Corners are stored in the order v0, v3, v2, v1, the reverse of the order they were built in.
faceRow[(faceCount << 2)] = v0;
faceRow[(faceCount << 2) + 1] = v3;
faceRow[(faceCount << 2) + 2] = v2;
faceRow[(faceCount << 2) + 3] = v1;
engine.faceMaterials[objectIndex][faceCount] = matIndex;
faceCount += 1;
}

public void add_square_x(float y, float x, float z, float sx, float sy, float u, float v, float uLen, float vLen, int matIndex)
{
// The first argument stays fixed as the x coordinate; the second runs by sx in y, and the third
// runs by sy in z.
int v0 = add_point(y, x, z, u, v);
int v1 = add_point(y, x, z + sy, u + uLen, v);
int v2 = add_point(y, x + sx, z + sy, u + uLen, v + vLen);
int v3 = add_point(y, x + sx, z, u, v + vLen);
int[] faceRow = engine.faceVertexIndices[objectIndex];
faceRow[(faceCount << 2)] = v0;
faceRow[(faceCount << 2) + 1] = v3;
faceRow[(faceCount << 2) + 2] = v2;
faceRow[(faceCount << 2) + 3] = v1;
engine.faceMaterials[objectIndex][faceCount] = matIndex;
faceCount += 1;
}

public void add_square_y(float x, float y, float z, float sx, float sy, float u, float v, float uLen, float vLen, int matIndex)
{
// Builds a horizontal quad at height y, spanning sx along x and sy along z.
int v0 = add_point(x, y, z, u, v);
int v1 = add_point(x + sx, y, z, u + uLen, v);
int v2 = add_point(x + sx, y, z + sy, u + uLen, v + vLen);
int v3 = add_point(x, y, z + sy, u, v + vLen);
int[] faceRow = engine.faceVertexIndices[objectIndex];
faceRow[(faceCount << 2)] = v0;
faceRow[(faceCount << 2) + 1] = v3;
faceRow[(faceCount << 2) + 2] = v2;
faceRow[(faceCount << 2) + 3] = v1;
engine.faceMaterials[objectIndex][faceCount] = matIndex;
faceCount += 1;
}

// XOR-decodes a string with a repeating five-value key
private static String decryptString(String encoded)
  {
    char[] ca = encoded.toCharArray();
    int i = ca.length;
    int j = 0;
    for (int k = 0; k < i; k++) {
      switch (k % 5) {
      case 0:
        j = 54;

        break;
      case 1:
        j = 11;
        break;
      case 2:
        j = 76;

        break;
      case 3:
        j = 25;
        break;
      default:
        j = 118;
      }


      // Because XOR is its own inverse, running the output through this method again gives back
      // the input.
      ca[k] = ((char)(ca[k] ^ j));
    }
    return new String(ca);
  }
}
