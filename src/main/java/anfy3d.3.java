import java.applet.Applet;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.net.URL;

/**
* Main animation class
*
*/
public class anfy3d extends Applet implements Runnable, ImageObserver {
	anfy mim;
	MemoryImageSource pixelSource;
	boolean aniGifMode = false;
	long starttime;
	int count;
	long lasttime;
	Thread animator1;
	int nagname;
	int restartdelay;
	Lware overlay;
	anfy3ds0 enjy;
	anfy3ds1 enjy2;
	int mode;
	int[] bgA;
	int npixels;
	boolean aniWaiting = false;
	boolean hosttest = false;
	URL code;
	Frame parent_frame;
	private Image aniGif;
	int[] pixels;
	int key1;
	int key2;
	int width;
	int height;
	int ngon;
	int[] rt;
	int[] pfa;
	int[] index;
	int[] s2o;
	int bgon;
	int fog;
	int pixeln;
	int camera2;
	int objpx;
	int camera1;
	int camera3;
	int usp;
	int[] renderBuffer = new int[65536];
	int nobj;
	float[][] m1234;
	float[][] m1234b;
	float[][] shadowp2;
	int[][] pi;
	int[][] tf1234;
	int[][] tf234;
	int[][] tf34;
	int[][] tf4;
	byte[][] clipped;
	int[][] f_intersect2;
	int[][] f1234;
	int[][] matindex;
	int[] nv1;
	int[] nv2;
	byte[] nv4;
	float[][] objMatrix;
	float[][] objConcat;
	float[][] objBounds;
	int[] ni;
	int[] mstate;
	int[] obj_active;
	int ntex;
	int[][] pixle;
	int[][] ci;
	int[][] atp_fx2;
	int[][] atp_fx3;
	int dual_texture;
	int nlights;
	float[][] light1;
	int nmaterials;
	int ncams;
	int camera;
	int[][] cache2;
	int[][] cache21;

	
	/**
	* initializes the scene and runs the animation loop
	*/
	public void appletrun() {
		if (aniGif!=null){
			if(!aniWaiting)
				aniWaiting=CheckAniGIF();
		}
		starttime=System.currentTimeMillis();
		Graphics g=getGraphics();
		count=0;
		
		pixels=new int[npixels];
		for (int i=0; i<npixels;i++) pixels[i]=0;
		if (mode==0) enjy.enjy_init(this);
		else enjy2.enjy_init(this);
		verifyChecksum(key1,key2);
		System.gc();
		fog = 0;
		camera1 = 0;
		pixeln = 0;
		bgon = 0;
		initialize_managers();
		if (mode==0) {
			enjy.texture_initialize();
			enjy.material_initialize();
		}
		else {
			enjy2.texture_initialize();
			enjy2.material_initialize();
		}
		initialize_lighttables();
		try {
			if (mode==0) enjy.object_initialize();
			else enjy2.object_initialize();
		}
		catch (IOException e){
			stop();
		}
		initialize_sort(0,512);
		if (mode==0) enjy.animate_init();
		else enjy2.animate_init();
		if (code!=null) parent_frame.setCursor(Frame.HAND_CURSOR);
		else parent_frame.setCursor(Frame.DEFAULT_CURSOR);
		overlay.dr(decodeString(""),1,hosttest);
		System.gc();
		while (animator1!=null) {
			count++;
			if (bgon!=0){
				int []bgBuf=bgA;
				for (int i=0;i<npixels;i++) bgBuf[i]=(bgBuf[i]&0xfefefe)>>1;
			}
			else System.arraycopy(pixels, 0, bgA, 0, npixels);
			if (mode==0) enjy.animate();
			else enjy2.animate();
			if (pixeln!=0) {
				int npx=cache21[camera2][0]*cache21[camera2][1];
				for (int i=0;i<npx;i++) renderBuffer[i]=0x101010;
				int icam_orig=this.camera;
				int ow1=obj_active[objpx];
				set_active_camera(camera2);
				set_active_obj(objpx,0);
				handle_objects();
				render_objects();
				set_active_obj(objpx,ow1);
				set_active_camera(icam_orig);
			}
			else if (camera1!=0) {
				int npx=cache21[camera3][0]*cache21[camera3][1];
				for (int i=0;i<npx;i++) renderBuffer[i]=-1;
				int icam_orig=this.camera;
				set_active_camera(camera3);
				usp=1;
				handle_objects();
				render_shadows();
				usp=0;
				set_active_camera(icam_orig);
			}
			handle_objects();
			render_objects();
			
			nagname++;
			if (nagname==restartdelay) {
				System.gc();
				nagname=0;
			}
			try {producefixed();}
			catch(NoSuchMethodError e){}
			doublebuf(g);
			waitsync();
		}
	}
	
	/**
	* handles compatibility with the old MemoryImageSource-Class
	*/
	public final void producefixed() {
		try {
			if (aniGifMode) {
			pixelSource.newPixels();
		}
		else ((MemoryImageSource)mim).startProduction(mim.getConsumer());
		}
		catch(NoSuchMethodError e){
			}
	}

	
	/**
	* handle all objects in the scene
	*/
	public void handle_objects() {
		concatenate_objects();
		concatenate_lights();
		setup_camera();
		concatenate_camera();
		ngon=0;
		animate_light();
		ngon+=light_visibility(ngon,index,pfa);
		for (int i=0;i<nobj;i++) if (obj_active[i]!=0) {
			frustum_object(i);
			if (nv4[i]!=2) {
				project_obj(i);
				if (usp!=0) shadow_map(i);
				clear_pvisible(i);
				ngon+=faces_visibility(i,ngon,index,pfa);
				int m3=mstate[i];
				if ((m3&1<<30)==1<<30) rotnormal_obj(i);
				if ((m3&1<<29)==1<<29) calc_gouraud(i);
				if (fog==1) calc_fog(i);
				if ((m3&1<<28)==1<<28) calc_phong_env(i,0);
				if ((m3&1<<27)==1<<27) calc_phong_gauss(i);
				if ((m3&1<<26)==1<<26) calc_liquid_mapping(i);
				if ((m3&1<<25)==1<<25) calc_metal_mapping(i);
			}
		}
	}

	/**
	* Render all objects in the scene
	*/
	public void render_objects() {
		sort_z(index,pfa,ngon,rt,s2o);
		render_faces(rt,ngon,cache2[camera]);
	}
	
	/**
	* Render shadow map of a camera
	*/
	public void render_shadows() {
		sort_z(index,pfa,ngon,rt,s2o);
		render_sbuf(rt,ngon,cache2[camera]);
	}

	/**
	* Resets the texture, object, light, material and camera counters
	*/
	public void initialize_managers() {
		ntex = 0;
		nobj = 0;
		nlights = 0;
		nmaterials = 0;
		ncams = 0;
	}

	/**
	* Copy an existing object
	* @param src index of the source object
	* @return index of the copied object
	*/
	public int add_copy(int src) {
		int np=nv1[src];
		int nf=nv2[src];
		int m=add_object(np,nf);
		System.arraycopy(m1234[src],0,m1234[m],0,np*4);
		System.arraycopy(m1234b[src],0,m1234b[m],0,np*4);
		System.arraycopy(pi[src],0,pi[m],0,np*2);
		System.arraycopy(f1234[src],0,f1234[m],0,nf*4);
		System.arraycopy(matindex[src],0,matindex[m],0,nf);
		calc_bounding(m);
		fix_material_obj(m);
		return m;
	}
	
	/**
	* Add an object to the scene
	* @param np number of vertices
	* @param nf number of faces
	* @return index of the new object
	*/
	public int add_object(int np,int nf) {
		if (nobj == 0) {
			m1234 = new float[1][];
			m1234b = new float[1][];
			pi = new int[1][];
			f1234 = new int[1][];
			matindex = new int[1][];
			nv1 = new int[1];
			nv2 = new int[1];
			shadowp2=new float[1][];
			tf1234=new int[1][];
			tf234=new int[1][];
			tf34=new int[1][];
			tf4=new int[1][];
			objMatrix=new float[1][];
			objConcat=new float[1][];
			objBounds=new float[1][];
			clipped=new byte [1][];
			nv4 = new byte[1];
			f_intersect2=new int[1][];
			ni=new int[1];
			mstate=new int[1];
			obj_active=new int[1];
			nobj++;
		}
		else {
			float m1234tmp[][] = m1234;
			m1234 = new float[nobj + 1][];
			System.arraycopy(m1234tmp, 0, m1234, 0, nobj);
			float m1234btmp[][] = m1234b;
			m1234b = new float[nobj + 1][];
			System.arraycopy(m1234btmp, 0, m1234b, 0, nobj);
			float shadowp2tmp[][] = shadowp2;
			shadowp2 = new float[nobj + 1][];
			System.arraycopy(shadowp2tmp, 0, shadowp2, 0, nobj);
			int pitmp[][] = pi;
			pi = new int[nobj + 1][];
			System.arraycopy(pitmp, 0, pi, 0, nobj);
			int f1234tmp[][] = f1234;
			f1234 = new int[nobj + 1][];
			System.arraycopy(f1234tmp, 0, f1234, 0, nobj);
			int matindextmp[][] = matindex;
			matindex = new int[nobj + 1][];
			System.arraycopy(matindextmp, 0, matindex, 0, nobj);
			int nv1tmp[] = nv1;
			nv1 = new int[nobj + 1];
			System.arraycopy(nv1tmp, 0, nv1, 0, nobj);
			int nv2tmp[] = nv2;
			nv2 = new int[nobj + 1];
			System.arraycopy(nv2tmp, 0, nv2, 0, nobj);
			int tftmp1[][] = tf1234;
			tf1234 = new int[nobj + 1][];
			System.arraycopy(tftmp1, 0, tf1234, 0, nobj);
			int tftmp2[][] = tf234;
			tf234 = new int[nobj + 1][];
			System.arraycopy(tftmp2, 0, tf234, 0, nobj);
			int tftmp3[][] = tf34;
			tf34 = new int[nobj + 1][];
			System.arraycopy(tftmp3, 0, tf34, 0, nobj);
			int tftmp4[][] = tf4;
			tf4 = new int[nobj + 1][];
			System.arraycopy(tftmp4, 0, tf4, 0, nobj);
			float objMatrixtmp[][] = objMatrix;
			objMatrix = new float[nobj + 1][];
			System.arraycopy(objMatrixtmp, 0, objMatrix, 0, nobj);
			float objConcattmp[][] = objConcat;
			objConcat = new float[nobj + 1][];
			System.arraycopy(objConcattmp, 0, objConcat, 0, nobj);
			float objBoundstmp[][] = objBounds;
			objBounds = new float[nobj + 1][];
			System.arraycopy(objBoundstmp, 0, objBounds, 0, nobj);
			byte clipptemp[][] = clipped;
			clipped = new byte[nobj + 1][];
			System.arraycopy(clipptemp, 0, clipped, 0, nobj);
			byte nv4tmp[] = nv4;
			nv4 = new byte[nobj + 1];
			System.arraycopy(nv4tmp, 0, nv4, 0, nobj);
			int matftmp[][] = f_intersect2;
			f_intersect2 = new int[nobj + 1][];
			System.arraycopy(matftmp, 0, f_intersect2, 0, nobj);
			int nitmp[] = ni;
			ni = new int[nobj + 1];
			System.arraycopy(nitmp, 0, ni, 0, nobj);
			int mstatetmp[] = mstate;
			mstate = new int[nobj + 1];
			System.arraycopy(mstatetmp, 0, mstate, 0, nobj);
			int obj_active2[] = obj_active;
			obj_active = new int[nobj + 1];
			System.arraycopy(obj_active2, 0, obj_active, 0, nobj);
			nobj++;
		}
		m1234[nobj-1] = new float [np*4];
		tf4[nobj-1]=new int[np*4];
		m1234b[nobj-1] = new float [np*4];
		shadowp2[nobj-1]=new float[np*4];
		pi[nobj-1] = new int[np*2];
		tf1234[nobj-1]=new int[np*2];
		tf234[nobj-1]=new int[np*2];
		tf34[nobj-1]=new int[np];
		f1234[nobj-1] = new int[nf*4];
		matindex[nobj-1] = new int[nf];
		nv1[nobj-1] = np;
		nv2[nobj-1] = nf;
		objMatrix[nobj-1] = new float[12];
		objConcat[nobj-1] = new float[12];
		objBounds[nobj-1]= new float[6];
		clipped[nobj-1]=new byte[np];
		nv4[nobj-1] = 1;
		f_intersect2[nobj-1]=new int[np];
		ni[nobj-1] = -1;
		mstate[nobj-1]=0;
		obj_active[nobj-1] = 1;
		return nobj-1;
	}
	
	/**
	* Clears the visibility bit of every vertex of an object
	* @param mode object index
	*/
	public void clear_pvisible(int mode) {
		int nv=nv1[mode];
		int [] f=f_intersect2[mode];
		for (int i=0;i<nv;i++) f[i]=f[i]&Integer.MAX_VALUE;
	}
	
	/**
	* Add texture to system
	* @param url Location of the texture
	* @param np 0 keeps the original palette order, otherwise the palette is sorted by brightness
	* @return texture index of the new texture
	*/
	public int add_texture(String url, int np) {	

		/*
		 * initialize the list on first use, else grow it by one
		 */ 
		if (ntex == 0) {
			pixle = new int[1][];
			ci = new int[1][];
			ntex++;
		}
		else {
			int pixletmp [][] = pixle;
			int citmp [][] = ci;
			pixle = new int[ntex + 1][];
			ci = new int[ntex + 1][];
			System.arraycopy(pixletmp, 0, pixle, 0, ntex);
			System.arraycopy(citmp, 0, ci, 0, ntex);
			ntex++;
		}
		pixle[ntex-1] = new int[256*128];
		ci[ntex-1] = new int[256];
		load_GIF_texture(url, pixle[ntex-1], ci[ntex-1],np);
		return ntex-1;
	}

	/**
	* Load texture and translate into internal format
	* @param name Texture URL
	* @param pix outputfield of texture
	* @param cindex palette outputfield
	* @param np original or sorted palette
	*/
	public void load_GIF_texture(String name, int pix[], int cindex[],int np) {
		Image texture1;
		int ipixb[] = new int[128*128];
		texture1 = loadImage(name);
		grabPixels(texture1,0,0,width,height,ipixb,0,width);

		int [][] palx;
		int [][] paly;
		int [][] palz;
		palx = new int[width][height];
		paly = new int[width][height];
		palz = new int[width][height];
		int count2 = 0;
		for (int vy = 0; vy < height; vy++) {
			for (int vx = 0; vx < width; vx++) {
				palx[vx][vy] = (ipixb[count2]>>16)&255;
				paly[vx][vy] = (ipixb[count2]>>8)&255;
				palz[vx][vy] = ipixb[count2]&255;
				count2++;
			}
		}

		int palxb[] = new int[width*height];
		int palxpx[] = new int[256];
		int palxpy[] = new int[256];
		int palxpz[] = new int[256];
		count2 = 0;
		int nentry = 0;
		for (int vy = 0; vy < height; vy++) {
			for (int vx = 0; vx < width; vx++) {
				int npt = 0;
				while (npt < nentry && (palxpx[npt] != palx[vx][vy] || palxpy[npt] != paly[vx][vy] || palxpz[npt] != palz[vx][vy])) npt++;
				if (npt > 255) {
					showStatus(decodeString(""));
					stop();
				}
				palxb[count2] = npt;
				if (npt == nentry) {
					palxpx[npt] = palx[vx][vy];
					palxpy[npt] = paly[vx][vy];
					palxpz[npt] = palz[vx][vy];
					nentry++; 
				}
				count2++;
			}
		}

		int sortv[] = new int[256];
		int sort1b[] = new int[256];
		int sort2b[] = new int[256];
		for (int count3 = 0; count3 < 256; count3++) {
			int px = palxpx[count3];
			int py = palxpy[count3];
			int pz = palxpz[count3];
			cindex[count3] = ((px<<16))|((py<<8))|pz;
			sort1b[count3] = px*px + py*py + pz*pz;
			sort2b[count3] = count3; 
		}
	    if (np==0){
			if (width == 128 && height == 128) {
				for (int vy = 0; vy < 128; vy++) {
					for (int vx = 0; vx < 128; vx++) pix[((vy*256)+vx)] = palxb[vy*128+vx];
				}
			}
			else if (width == 64 && height == 64) {
				for (int vy = 0; vy < 64; vy++) {
					for (int vx = 0; vx < 64; vx++) {
						int point = palxb[vy*width+vx];
						int sx = vx<<1;
						int sy = vy<<1;
						pix[(sy*256)+sx] = point;
						pix[(sy*256)+sx+1] = point;
						pix[(sy*256)+sx+256] = point;
						pix[(sy*256)+sx+256+1] = point;
					}
				}
			}
			return;
		}
		for (int f = 256, ih = f/2; ih > 0; ih /= 2) {
			for (int vx = ih; vx < f; vx++) {
				for (int vy = vx - ih; (vy >= 0) && (sort1b[vy] > sort1b[vy + ih]); vy -= ih) {
					int sorttmp = sort1b[vy];
					sort1b[vy] = sort1b[vy + ih];
					sort1b[vy + ih] = sorttmp;
					sorttmp = cindex[vy];
					cindex[vy] = cindex[vy + ih];
					cindex[vy + ih] = sorttmp;
					sorttmp = sort2b[vy];
					sort2b[vy] = sort2b[vy + ih];
					sort2b[vy + ih] = sorttmp;
				}
			}
		}
		for (int count3 = 0; count3 < 256; count3++) sortv[sort2b[count3]] = count3;
		if (width == 128 && height == 128) {
			for (int vy = 0; vy < 128; vy++) {
				for (int vx = 0; vx < 128; vx++) pix[((vy*256)+vx)] = sortv[palxb[vy*128+vx]];
			}
		}
		else if (width == 64 && height == 64) {
			for (int vy = 0; vy < 64; vy++) {
				for (int vx = 0; vx < 64; vx++) {
					int point = sortv[palxb[vy*width+vx]];
					int sx = vx<<1;
					int sy = vy<<1;
					pix[(sy*256)+sx] = point;
					pix[(sy*256)+sx+1] = point;
					pix[(sy*256)+sx+256] = point;
					pix[(sy*256)+sx+256+1] = point;
				}
			}
		}
		return;
	}
	
	/**
	* Set up gouraud and dual textures
	*/
	public void initialize_lighttables() {
		atp_fx2 = new int[ntex][];
		for (int count2 = 0; count2 < ntex; count2++) {
			atp_fx2[count2] = new int[256*256];
			gouraud_palette(ci[count2], atp_fx2[count2]);
		}
		atp_fx3 = new int[ntex][];
		for (int count2 = 0; count2 < ntex; count2++) {
			atp_fx3[count2] = new int[256*256];
			dual_palette(ci[count2], ci[dual_texture], atp_fx3[count2]);
		}
	}

	/**
	* gouraud compute palette
	* @param pall palette
	* @param outb output table for lookup
	*/
	public void gouraud_palette(int[] pall, int[] outb) {
		for (int count = 0; count < 256; count++) {
			float r=(pall[count]>>16)&255;
			float g=(pall[count]>>8)&255;
			float b=pall[count]&255;
			for (int count2 = 0; count2 < 256; count2++) {
				outb[count2*256+count] = ((((int)r*count2/255)&255)<<16)|((((int)g*count2/255)&255)<<8)|((int)b*count2/255)&255;   
			}
		}
	}

	/**
	* compute dual texture palette
	* @param pal original palette
	* @param ref reference palette
	* @param ctmp output table for lookup
	*/
	public void dual_palette(int[] pal, int[] ref, int[] ctmp) {
		for (int count = 0; count < 256; count++) {
			float r = (pal[count]>>16)&255;
			float g = (pal[count]>>8)&255;
			float bs = pal[count]&255;
			for (int count2 = 0; count2 < 256; count2++) {
				float r2 = (ref[count2]>>16)&255;
				float g2 = (ref[count2]>>8)&255;
				float b2 = ref[count2]&255;
				ctmp[count2*256+count] = ((((int)(r+r2)/2)&255)<<16)|((((int)(g+g2)/2)&255)<<8)|((int)(bs+b2)/2)&255;
			}
		}
	}

	/**
	* loads new object transformation matrix
	* @param object index of changed object
	* @param matrix new matrix
	*/
	public void set_object_matrix(int object, float[] matrix) {
		System.arraycopy(matrix,0,objMatrix[object],0,12);
	}
	
	/**
	* loads new light transformation matrix into temporary cache
	* @param light index of changed source
	* @param matrix new matrix
	*/
	public void set_light_matrix(int light, float[] matrix) {
		System.arraycopy(matrix,0,light1[light],0,12);
	}
}
