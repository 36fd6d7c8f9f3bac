/*
 * Builds and animates a 3D scene on the anfy3d engine from named parameters read through
 * engine.getParameter: textures, materials, an optional group of tori or model copies, a main
 * object that is either loaded or a generated waving sheet, an extra model or solid background,
 * lights, cameras, and a shadow or mirror effect. The setup methods depend on fields filled by
 * earlier ones: texture_initialize sets mirrorMode, material_initialize reads it and sets
 * shadowMode and mirrorMaterial, object_initialize uses all three, and animate_init uses
 * shadowMode and mirrorObject. animate then runs per frame, advancing rotation, wave, scale and
 * camera state kept in fields, while mouse_move can pause the automatic spin.
 */
import java.io.IOException;

class anfy3ds0 {
  anfy3d engine;
  int viewWidth = 1478;
  int viewHeight = 1476;
  /**
   * Main rotation angles, used by the main object and the object layouts; animate adds the spin
   * speeds each frame unless a recent mouse move paused it, and mouse_move changes them directly.
   */
  float rotationX, rotationY, rotationZ;
  /**
   * Angles that drive the lights and the secondary object; they grow by fixed steps every frame
   * whatever the mouse does.
   */
  float spinAngleX, spinAngleY, spinAngleZ;
  /**
   * Z position of camera 0; animate_init sets -150 and animate adds 1 per frame until it reaches
   * -30, so the approach takes 120 frames.
   */
  float cameraZ;
  /**
   * Twelve-float matrices filled by engine.rotate_matrix and scale_matrix; scratchMatrix receives
   * the scale-times-rotation product so matrix can be refilled for the next object.
   */
  float[] matrix = new float[12];
  float[] scratchMatrix = new float[12];
  int mainObjectType, secondaryObjectType, objectLayout;
  int shadowMode, lightCount;
  int mainObject, secondaryObject;
  int mirrorMaterial, mirrorObject, mirrorMode;
  /**
   * Grid size and object index of the generated sheet, written by make_lenzuolo and read every
   * frame by anim_lenzuolo and norm_lenzuolo.
   */
  int gridWidth, gridHeight, clothObject;
  float wavePhase, spinSpeedX, spinSpeedY, spinSpeedZ, clothWidth, clothHeight;
  int segmentsU, segmentsV, waveType;
  float waveSpeed, waveAmplitude, waveFreqU, waveFreqV, scaleStep, scale;
  int lastMouseX, lastMouseY;
  /**
   * Set by mouse_move and cleared by animate once 5000 ms pass with no move; while set, the
   * automatic spin is paused.
   */
  boolean mouseActive = false;
  long lastMouseTime;
  public static int counter;

  public void enjy_init(anfy3d engine) {
    this.engine = engine;
    this.engine.keyX = viewWidth;
    this.engine.keyY = viewHeight;
  }

  public void texture_initialize() {
    String name;

    name = engine.getParameter(decodeString(""));
    engine.add_texture(name, 0);
    name = engine.getParameter(decodeString(""));
    if (name != null) engine.add_texture(name, 0);
    name = engine.getParameter(decodeString(""));
    if (name != null) engine.add_texture(name, 0);
    name = engine.getParameter(decodeString(""));
    if (name != null) engine.altTextureIndex = engine.add_texture(name, 1);
    name = engine.getParameter(decodeString(""));
    if (name != null) engine.envTextureIndex = engine.add_texture(name, 1);
    // Must be read here, before material_initialize and object_initialize branch on it; a missing
    // or non-numeric parameter makes Integer.valueOf throw NumberFormatException.
    mirrorMode = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
  }

  public void material_initialize() {
    int a, s;

    // With shadowMode 0 the three (a, s) pairs are used as given and, when mirrorMode is 1, an
    // extra fixed material is added whose index the mirror object later uses; any other shadowMode
    // never creates that material.
    shadowMode = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    if (shadowMode == 0) {
      a = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(a, s);
      a = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(a, s);
      a = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(a, s);
      if (mirrorMode==1) mirrorMaterial = engine.add_material(10, 0);
    }
    else {
      // the first value of each pair is read but not used; material type 12 is fixed
      Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(12, s);
      Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(12, s);
      Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      s = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      engine.add_material(12, s);

    }
    engine.calc_liquid(4);
  }

  public void object_initialize() throws IOException {
    int i,j;

    // Layout 1 builds three tori and parents the two smaller ones to the first; layouts 2 and 3
    // load one model and copy it into four or six objects parented to index 4 or 6; other values
    // add nothing, and animate skips them as well.
    objectLayout = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    if (objectLayout==1) {
      // Arguments: ring radius 70, tube radius 10, 25 rings, 6 points per tube ring, material 1.
      make_torus(70,10,25,6,1);
      make_torus(40,10,15,6,1);
      make_torus(40,10,15,6,1);
      engine.set_object_parent(1,0);
      engine.set_object_parent(2,0);
    }
    else if (objectLayout==2){
      engine.load_object(decodeString(""),1);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.set_object_parent(0,4);
      engine.set_object_parent(1,4);
      engine.set_object_parent(2,4);
      engine.set_object_parent(3,4);
    }
    else if (objectLayout==3){
      engine.load_object(decodeString(""),1);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.add_copy(0);
      engine.set_object_parent(0,6);
      engine.set_object_parent(1,6);
      engine.set_object_parent(2,6);
      engine.set_object_parent(3,6);
      engine.set_object_parent(4,6);
      engine.set_object_parent(5,6);
    }

    // main object ---------------------------------------------------------
    mainObjectType = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();

    // external object
    if (mainObjectType==0) {
      // Types 0 and 2 both load a model; they differ only in animate, where type 2 is also scaled
      // by 1.4.
      mainObject = engine.load_object(decodeString(""), 0);
    }
    // sheet (lenzuolo)
    else if (mainObjectType==1) {
      // Width, height and segment counts shape the grid built by make_lenzuolo; the wave values
      // are kept for anim_lenzuolo each frame.
      clothWidth = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      clothHeight = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      waveSpeed = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      waveAmplitude = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      waveFreqU = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      waveFreqV = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
      segmentsU = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      segmentsV = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      waveType = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
      mainObject = make_lenzuolo(clothWidth, clothHeight, segmentsU, segmentsV, 0);
    }
    else if (mainObjectType==2) {
      mainObject = engine.load_object(decodeString(""), 0);
    }

    // object additional --------------------------------------------------
    secondaryObjectType = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    // Defaults to 0 when no extra model is loaded; animate reads secondaryObject only when
    // secondaryObjectType is 1.
    secondaryObject = 0;

    // external object 2
    if (secondaryObjectType==1) {
      secondaryObject = engine.load_object(decodeString(""), 2);
    }
    // background color
    else if (secondaryObjectType==2) {
      // Packs three values into bits 16-23, 8-15 and 0-7, e.g. 255, 128, 0 gives 0xFF8000
      // (16744448); values above 255 spill into the neighbouring field.
      i = (Integer.valueOf(engine.getParameter(decodeString(""))).intValue()<<16)|
          (Integer.valueOf(engine.getParameter(decodeString(""))).intValue()<<8)|
          (Integer.valueOf(engine.getParameter(decodeString(""))).intValue());
      // Every one of engine.npixels entries gets the same packed value.
      for (j=0; j<engine.npixels; j++) engine.backgroundPixels[j] = i;
    }

    // mirror object
    if (mirrorMode==1) mirrorObject = engine.load_object(decodeString(""), mirrorMaterial);

    // ambient light -------------------------------------------------------
    engine.add_ambient_light(0,  0,  -40,  0,  0,  0,  1.00f,  0.02f);
    engine.add_ambient_light(-60,  0,  -40,  0,  0,  0,  0.50f,  0.02f);
    engine.add_ambient_light(60,  0,  -40,  0,  0,  0,  0.50f,  0.02f);

    // direction light ----------------------------------------------------
    lightCount = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    // Cases have no break, so lightCount N adds the last N of the six lights listed: 1 adds only
    // the light at (0, 120, 0), 6 adds all; values outside 1 to 6 add none. Each light is parented
    // to mainObject so it follows its matrix.
    switch (lightCount)  {
      case 6:
        engine.set_light_parent(
          engine.add_dinamic_light( 0,  0, -120, 0.5f, 0.02f),
          mainObject);
      case 5:
        engine.set_light_parent(
          engine.add_dinamic_light(-120,  0,  0, 0, 0.02f),
          mainObject);
      case 4:
        engine.set_light_parent(
          engine.add_dinamic_light(120,  0,  0, 0, 0.02f),
          mainObject);
      case 3:
        engine.set_light_parent(
          engine.add_dinamic_light(-40,  0,  90, 0, 0.02f),
          mainObject);
      case 2:
        engine.set_light_parent(
          engine.add_dinamic_light(70,  -90,  0, 0, 0.02f),
          mainObject);
      case 1:
        engine.set_light_parent(
          engine.add_dinamic_light( 0,  120,  0, 1.0f, 0.02f),
          mainObject);
    }

    // camera --------------------------------
    engine.add_camera(engine.buff, engine.imgWidth, engine.imgHeight);
    // Camera 0 sits at z -40 aimed at z 160, the depth passed to rotate_matrix for the main object
    // in animate.
    engine.set_camera(0,  0,  0,  -40);
    engine.set_target(0,  0,  0,  160);
    engine.set_active_camera(0);

    // Camera 1 renders into shadowBuffer; shadow modes 1 and 2 differ only in resolution, and the
    // mirror camera is built only when shadowMode is neither 1 nor 2.
    if (shadowMode==1) {
      engine.add_camera(engine.shadowBuffer, 256, 256);
      engine.set_camera(1,  60,  0,  -40);
      engine.set_target(1,  0, 0, 160);
    }
    else if (shadowMode==2){
      engine.add_camera(engine.shadowBuffer, 128, 128);
      engine.set_camera(1,  60,  0,  -40);
      engine.set_target(1,  0, 0, 160);
    }
    else if (mirrorMode==1){
      engine.add_camera(engine.shadowBuffer, 128, 128);
      engine.set_camera(1,  0,  0,  80);
      engine.set_target(1,  0, 0, 0);
      // Parenting both camera and target to the mirror object makes this view follow the matrix
      // animate gives the mirror each frame.
      engine.set_camera_parent(1, mirrorObject);
      engine.set_target_parent(1, mirrorObject);
    }
  }

  public void animate_init() {
    int i;

    // initialize matrix settings
    rotationX = 0;
    rotationY = 0;
    rotationZ = 0;
    wavePhase = 0;
    spinAngleX = 0;
    spinAngleY = 0;
    spinAngleZ = 0;
    cameraZ = -150;
    scale = 0.90f;
    // Per-frame change of scale for layout 2; animate flips its sign at the ends of the range.
    scaleStep	= -0.02f;

    // blur motion
    i = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    engine.blur_motion(i);

    // fog initialize
    i = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    // Fog distances are parsed as integers and widened to float before set_fog.
    float fogStart = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    float fogEnd = Integer.valueOf(engine.getParameter(decodeString(""))).intValue();
    engine.set_fog(i, fogStart, fogEnd);

    // shadow
    if (shadowMode==1) engine.set_shadow(1,1,0);
    else if (shadowMode==2) engine.set_shadow(1,1,1);
    // mirror
    else if (mirrorMode==1) engine.set_mirror(1,1,mirrorObject);

    // animation initialize
    spinSpeedX = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
    spinSpeedY = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
    spinSpeedZ = Float.valueOf(engine.getParameter(decodeString(""))).floatValue();
  }

  public void animate() {
    // rotation animation --------
    if (mainObjectType==0) {
      engine.rotate_matrix(matrix, rotationX, rotationY, rotationZ,   0, 0, 160);
      engine.set_object_matrix(mainObject, matrix);
    }
    // sheet animation ------------
    else if (mainObjectType==1) {
      engine.rotate_matrix(matrix, rotationX, rotationY, rotationZ,   0, 0, 160);
      engine.set_object_matrix(mainObject, matrix);
      // Z values are rewritten first and normals rebuilt from the new positions, then the phase
      // advances by waveSpeed for the next frame.
      anim_lenzuolo(wavePhase);
      norm_lenzuolo();
      wavePhase += waveSpeed;
    }
    else if (mainObjectType==2) {
      engine.rotate_matrix(matrix, rotationX, rotationY, rotationZ,   0, 0, 160);
      // scratchMatrix becomes a 1.4 uniform scale combined with the rotation, leaving matrix free
      // for the layouts below.
      engine.scale_matrix(scratchMatrix, 1.4f, 1.40f, 1.40f);
      engine.concatenate_matrix(scratchMatrix, matrix);
      engine.set_object_matrix(mainObject, scratchMatrix);
    }

    if (objectLayout==1) {
      // The layout's parent uses rotationY and rotationX swapped relative to the main object;
      // children 1 and 2 get no rotation, only offsets of +50 and -50 passed to rotate_matrix.
      engine.rotate_matrix(matrix, rotationY, rotationX, rotationZ,   0, 0, 160);
      engine.set_object_matrix(0,matrix);
      engine.rotate_matrix(matrix, 0,0,0, 0,50,0);
      engine.set_object_matrix(1,matrix);
      engine.rotate_matrix(matrix, 0,0,0, 0,-50,0);
      engine.set_object_matrix(2,matrix);
    }
    else if (objectLayout==2) {
      engine.rotate_matrix(matrix, rotationY, rotationX, rotationZ,   0, 0, 80);
      engine.scale_matrix(scratchMatrix, scale, scale, scale);
      engine.concatenate_matrix(scratchMatrix, matrix);
      engine.set_object_matrix(0,scratchMatrix);
      engine.rotate_matrix(matrix, rotationY, rotationX, rotationZ,   0, 80, 0);
      engine.scale_matrix(scratchMatrix, scale, 0.5f, 0.5f);
      engine.concatenate_matrix(scratchMatrix, matrix);
      engine.set_object_matrix(1,scratchMatrix);
      engine.rotate_matrix(matrix, rotationY, rotationX, rotationZ,   0, -80, 0);
      engine.scale_matrix(scratchMatrix, scale, scale, 0.5f);
      engine.concatenate_matrix(scratchMatrix, matrix);
      engine.set_object_matrix(2,scratchMatrix);
      engine.rotate_matrix(matrix, rotationY, rotationX, rotationZ,   0, 0, -80);
      engine.scale_matrix(scratchMatrix, scale, scale, 0.5f);
      engine.concatenate_matrix(scratchMatrix, matrix);
      engine.set_object_matrix(3,scratchMatrix);
      // From 0.90 the scale drops by 0.02 per frame; once below 0.3 the step turns positive and
      // once above 0.9 negative, so it swings between about 0.28 and 0.92.
      scale +=  scaleStep;
      if (scale<0.3) scaleStep = 0.02f;
      if (scale>0.9) scaleStep = -0.02f;
    }
    else if (objectLayout==3) {
      // Six copies placed at ±90 on each axis, turned by about a quarter or half turn (1.57, 3.14)
      // so each faces a different way.
      engine.rotate_matrix(matrix, 0,0,0, 0,0,90);
      engine.set_object_matrix(0,matrix);
      engine.rotate_matrix(matrix, 3.14f,0,0, 0,0,-90);
      engine.set_object_matrix(1,matrix);
      engine.rotate_matrix(matrix, -1.57f,0,0, 0,90,0);
      engine.set_object_matrix(2,matrix);
      engine.rotate_matrix(matrix, 1.57f,0,0, 0,-90,0);
      engine.set_object_matrix(3,matrix);
      engine.rotate_matrix(matrix, 0,1.57f,0, 90,0,0);
      engine.set_object_matrix(4,matrix);
      engine.rotate_matrix(matrix, 0,-1.57f,0, -90,0,0);
      engine.set_object_matrix(5,matrix);
    }

    // object secondary animation ----------------------------------------
    if (secondaryObjectType==1) {
      // The extra model turns only about its y angle, driven by spinAngleX, so it keeps moving
      // while the mouse holds the main rotation.
      engine.rotate_matrix(matrix, 0, spinAngleX, 0,   0, 0, 160);
      engine.set_object_matrix(secondaryObject, matrix);
    }

    // mirror animation ---------------------------------------------------
    if (mirrorMode==1) {
      // The mirror gets the same fixed matrix every frame; its camera and target, parented to it,
      // follow.
      engine.rotate_matrix(matrix, 0, -0.80f, 0, -80, 0, 190);
      engine.set_object_matrix(mirrorObject, matrix);
    }

    // light animation ---------------------------------------------------
    engine.rotate_matrix(matrix,   spinAngleY, rotationX, rotationY,   0, 0, 0);
    engine.set_light_matrix(0, matrix);
    engine.rotate_matrix(matrix,   0, 0, 0,   0, 0, 0);
    engine.set_light_matrix(1, matrix);
    engine.set_light_matrix(2, matrix);
    // Falls through like the switch in object_initialize: lightCount N updates N matrices counting
    // up from index 3, so 6 reaches index 8.
    switch (lightCount)  {
      case 6:
        engine.rotate_matrix(matrix,   0, 0, spinAngleZ,   0, 0, 0);
        engine.set_light_matrix(8, matrix);
      case 5:
        engine.rotate_matrix(matrix,   spinAngleX, spinAngleY, spinAngleZ,   0, 0, 0);
        engine.set_light_matrix(7, matrix);
      case 4:
        engine.rotate_matrix(matrix,   spinAngleX, spinAngleY, spinAngleZ,   0, 0, 0);
        engine.set_light_matrix(6, matrix);
      case 3:
        engine.rotate_matrix(matrix,   spinAngleX, spinAngleY, spinAngleZ,   0, 0, 0);
        engine.set_light_matrix(5, matrix);
      case 2:
        engine.rotate_matrix(matrix,   spinAngleX, spinAngleY, spinAngleZ,   0, 0, 0);
        engine.set_light_matrix(4, matrix);
      case 1:
        engine.rotate_matrix(matrix,   0, spinAngleY, 0,   0, 0, 0);
        engine.set_light_matrix(3, matrix);
    }

    // camera animation --------
    engine.set_camera(0, 0, 0, cameraZ);
    // Camera 1 moves only in the shadow modes; the mirror camera keeps its place relative to the
    // mirror object.
    if (shadowMode!=0) engine.set_camera(1, 100, 0, cameraZ);

    // spinning ----------------
    if ((System.currentTimeMillis()-lastMouseTime)>5000) mouseActive=false;
    if (!mouseActive) {
      rotationX += spinSpeedX;
      rotationY += spinSpeedY;
      rotationZ += spinSpeedZ;
    }
    spinAngleX += 0.08;
    spinAngleY += 0.06;
    spinAngleZ += 0.1;
    // Moves the camera from -150 toward -30 one unit per frame, then stops.
    if (cameraZ<-30) cameraZ++;
  }

  // make a torus
  public int make_torus(float r1,float r2, int steps, int fill, int materialIndex) {
    double u,v,cx,cy,dx,dy,dz,dd;
    int n,i,id,pp,pv,pn,pf,pa;
    float[] vertices,normals;
    int[] uv, faces;
    int[] materials;

    // get data buffer
    id = engine.add_object(steps*fill, steps*fill);
    vertices = engine.vertices[id];
    normals = engine.normals[id];
    uv = engine.texCoords[id];
    faces = engine.faceVertexIndices[id];
    materials = engine.faceMaterials[id];

    // make torus matrix
    pp=0;
    pv=0;
    pn=0;
    for (n=0; n<steps; n++) {
      // Dividing by steps-1 puts the last ring at a full turn, the same place as ring 0; with
      // steps 25 each ring is 15 degrees apart.
      cx = r1*Math.cos(Math.PI*2/(steps-1)*n);
      cy = r1*Math.sin(Math.PI*2/(steps-1)*n);
      for (i=0; i<fill; i++) {
        // Tube angle steps by a full turn over fill points (60 degrees for fill 6), offset by
        // about half a turn.
        u = r2*Math.cos(Math.PI*2/fill*i+3.14);
        v = r2*Math.sin(Math.PI*2/fill*i+3.14);
        dx = u*Math.cos(Math.PI*2/(steps-1)*n) + cx;
        dy = v;
        dz = u*Math.sin(Math.PI*2/(steps-1)*n) + cy;
        vertices[pp++] = (float)dx;
        vertices[pp++] = (float)dy;
        vertices[pp++] = (float)dz;
        pp++;
        // Coordinates are fixed point where 0x10000*128 = 8388608 spans the full texture; n 12 of
        // 25 gives 0.48*8388608 = 4026531.
        uv[pv++] = (int)(n/(double)steps*0x10000*128);
        uv[pv++] = (int)(i/(double)fill*0x10000*128);
        // The normal is the direction from the ring centre (cx, 0, cy) to the vertex; its length
        // dd equals r2, so it is zero only when r2 is 0.
        dx -= cx;
        dy -= 0;
        dz -= cy;
        dd = Math.sqrt(dx*dx + dy*dy + dz*dz);
        normals[pn++] = (float)(dx / dd);
        normals[pn++] = (float)(dy / dd);
        normals[pn++] = (float)(dz / dd);
        pn++;
      }
    }
    // make torus polygon
    pf=0;
    pa=0;
    // Each quad joins ring n to ring n+1, so the loop stops one ring short for ring n+1 to exist.
    for (n=0; n<steps-1; n++) {
      for (i=0; i<fill-1; i++) {
        faces[pf++] = n*fill+i;  // pf = n*fill*4 + i*4 + 0;
        faces[pf++] = n*fill+i+1;       //"     " + 1
        faces[pf++] = (n+1)*fill+i+1;   //"     " + 2
        faces[pf++] = (n+1)*fill+i;     //"     " + 3
        materials[pa++] = materialIndex;
      }
      // closing face joins the last ring segment back to the first
      faces[pf++] = n*fill+i;   // pf = n*fill*4 + i*4 + 0;
      faces[pf++] = n*fill;     //"     " + 1
      faces[pf++] = (n+1)*fill; //"     " + 2
      faces[pf++] = (n+1)*fill+i;  //"     " + 3
      materials[pa++] = materialIndex;
    }
    engine.calc_bounding(id);
    engine.fix_material_obj(id);
    return id;
  }

  // 法線を計算
  public void norm_lenzuolo() {
    // Sets each sheet normal to the unit vector from the object origin to the vertex, using the
    // four-float stride of the vertex array; vertices at the origin keep their previous normal.
    int id,vercount,i,p;
    float x,y,z,d;
    float[] vertices;
    float[] normals;

    // get data buffer
    id = clothObject;
    vercount = engine.vertexCounts[id];
    normals = engine.normals[id];
    vertices = engine.vertices[id];

    p=0;
    for (i=0; i<vercount; i++) {
      x = vertices[p]; y = vertices[p+1];
      z = vertices[p+2]; d = (float)Math.sqrt(x*x+y*y+z*z);
      // Zero length would divide by zero, so the vertex is skipped while p still advances by the
      // stride.
      if (d == 0) { p+=4; continue; }
      normals[p]   = x / d;
      normals[p+1] = y / d;
      normals[p+2] = z / d; p+=4;
    }
  }

  // 布のアニメーション
  public void anim_lenzuolo(float phase) {
    // Writes only the z component of each sheet vertex; index (x*h+y)*4 matches the i1*fill+i2
    // layout of make_lenzuolo, with gridWidth as steps and gridHeight as fill.
    int w,h,x,y,id;
    float[] vertices;
    float u,v,vv;

    // get data buffer
    w = gridWidth;
    h = gridHeight;
    id = clothObject;
    vertices = engine.vertices[id];
    u = waveFreqU;
    v = waveFreqV;
    vv = waveAmplitude;

    if (waveType==0) {
      for(x=0; x<w; x++) {
        for(y=0; y<h; y++) {
          // Travelling wave with height between -vv and vv; e.g. phase 0, u 3.14, x = w/2, y 0
          // gives sin(1.57), about 1, so z is about vv.
          vertices[(x*h+y)*4+2] = (float)(vv*Math.sin(phase + u*x/w + v*y/h));
        }
      }
    }
    else if (waveType==1) {
      for(x=0; x<w; x++) {
        for(y=0; y<h; y++) {
          // Product of two sines, still within -vv to vv, giving a checkerboard of peaks and
          // troughs.
          vertices[(x*h+y)*4+2] = (float)(vv*Math.sin(phase + u*x/w) * Math.sin(phase + v*y/h));
        }
      }
    }
    else if (waveType==2) {
      for(x=0; x<w; x++) {
        for(y=0; y<h; y++) {
          // Sum of two sines, so heights range from -2vv to 2vv; waveType values other than 0, 1
          // and 2 leave the sheet unchanged.
          vertices[(x*h+y)*4+2] = (float)(vv*Math.sin(phase + u*x/w) + vv*Math.sin(phase + v*y/h));
        }
      }
    }
  }

  // make a sheet model
  public int make_lenzuolo(float width,float height, int steps, int fill, int materialIndex) {
    // Builds a flat grid of steps by fill vertices at z 0 with normals along +z, then two quads
    // per cell, one per side; steps 10 and fill 10 give 81 quads per side, 162 faces.
    int id,pv,pf;
    float[] vertices, normals;
    int[] uv, faces;
    int[] materials;
    int i2;

    // get data buffer
    id = engine.add_object(steps*fill, (steps-1)*(fill-1)*2);
    // Saved so anim_lenzuolo and norm_lenzuolo can index this object's vertices each frame.
    gridWidth = steps;
    gridHeight = fill;
    clothObject = id;
    vertices = engine.vertices[id];
    normals = engine.normals[id];
    uv = engine.texCoords[id];
    faces = engine.faceVertexIndices[id];
    materials = engine.faceMaterials[id];

    // make sheet matrix
    for (int i1=0; i1<steps; i1++) {
      for (i2=0; i2<fill; i2++) {
        // Coordinates stop one cell short of full size: height 100 with fill 10 puts x at 0, 10,
        // ..., 90.
        vertices[(i1*fill+i2)*4] = height*i2/fill;
        vertices[(i1*fill+i2)*4+1] = width*i1/steps;
        vertices[(i1*fill+i2)*4+2] = 0;
        normals[(i1*fill+i2)*4] = 0;
        normals[(i1*fill+i2)*4+1] = 0;
        normals[(i1*fill+i2)*4+2] = 1;
        // The product is int arithmetic before the division, so it stays in range only while i2
        // and i1 are at most 255.
        uv[(i1*fill+i2)*2] = 128*0x10000*i2/fill;
        uv[(i1*fill+i2)*2+1] = 128*0x10000*i1/steps;
      }
    }

    // make polygon (front faces, then back faces with reversed winding)
    pf=0;
    pv=0;
    for (int i1=0; i1<steps-1; i1++) {
      for (i2=0; i2<fill-1; i2++) {
        faces[pf++] = i1*fill+i2;
        faces[pf++] = i1*fill+i2+1;
        faces[pf++] = (i1+1)*fill+i2+1;
        faces[pf++] = (i1+1)*fill+i2;
        materials[pv++] = materialIndex;
      }
    }
    for (int i1=0; i1<steps-1; i1++) {
      for (i2=0; i2<fill-1; i2++) {
        // Same quad with reversed vertex order so the sheet shows from the back as well.
        faces[pf++] = i1*fill+i2;
        faces[pf++] = (i1+1)*fill+i2;
        faces[pf++] = (i1+1)*fill+i2+1;
        faces[pf++] = i1*fill+i2+1;
        materials[pv++] = materialIndex;
      }
    }

    engine.calc_bounding(id);
    engine.fix_material_obj(id);
    return id;
  }

  // receive mouse event from applet
  public void mouse_move(int x, int y) {
    if (!mouseActive) {
      lastMouseX = x;
      lastMouseY = y;
    }
    lastMouseTime = System.currentTimeMillis();
    mouseActive = true;
    // Both branches amount to rotationX -= 0.01*(y - lastMouseY); moving y from 40 to 50 lowers
    // rotationX by 0.1.
    if (y>lastMouseY) rotationX -= 0.01f * (y - lastMouseY);
    else if (y<lastMouseY) rotationX += 0.01f * (lastMouseY - y);
    if (x>lastMouseX) rotationY -= 0.01f * (x - lastMouseX);
    else if (x<lastMouseX) rotationY += 0.01f * (lastMouseX - x);
    lastMouseX = x;
    lastMouseY = y;
  }

  public void mouse_down(int x,int y) {
  }

  
  /**
   * XORs each character with one of five key values chosen by index mod 5 (indexes 2 and 4 share a
   * key); XOR undoes itself, so applying it twice returns the input.
   */
  private static String decodeString(String s) {
      char[] charArray = s.toCharArray();
      for (int i = 0; i < charArray.length; i++) {
          int a;
          switch(i % 5) {
              case 3: a = 35; break;
              case 1: a = 102; break;
              case 0: a = 47; break;
              case 2: a = 43; break;
              default: a = 43;
          }
          charArray[i] ^= a;
      }
      return new String(charArray);
  }
}
