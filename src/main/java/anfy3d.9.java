import java.applet.Applet;
import java.awt.image.ImageObserver;

public class anfy3d extends Applet implements Runnable, ImageObserver {

    /**
     * Draws an affinely textured triangle into dest, a row-major buffer destoffs pixels wide. Each
     * vertex holds x, y, u, v in 16.16 fixed point at indices 0 to 3. Rows from clipy2 down and
     * columns outside 0..destoffs-1 are not drawn.
     */
    public void triangle32_texture_clip(int vert0[],int vert1[],int vert2[],int texture[],int dest[],int destoffs,int clipy2)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;
        int id_du20=0;
        int id_dv20=0;

        int tmpvect[];

        // Only the integer part of y is used, for sorting and for the scanline ranges.
        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        // These three swaps sort the vertices so y0<=y1<=y2; both halves below rely on vert0 being
        // the top vertex and vert2 the bottom.
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        // Slopes are per scanline in 16.16. A zero height leaves the slope at 0 instead of
        // dividing by zero.
        if (dy20!=0)
        {
            id_dx20=(vert2[0]-vert0[0])/dy20;
            id_du20=(vert2[2]-vert0[2])/dy20;
            id_dv20=(vert2[3]-vert0[3])/dy20;
        }
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        // Point on the long edge 0->2 at row y1; with vert1 it bounds the widest span.
        int xpos1=vert0[0]+dy10*id_dx20;
        int upos1=vert0[2]+dy10*id_du20;
        int vpos1=vert0[3]+dy10*id_dv20;
        // Integer width of the span at row y1, negative when the long edge lies left of vert1.
        // When it is 0 the whole triangle draws nothing, which also keeps the division below from
        // being by zero.
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0)
        {
            // u and v are packed into one int: u in the high half, v in the low half
            int dudx=((upos1-vert1[2])/dxid&0xffff00)<<8 | ((vpos1-vert1[3])/dxid&0xffff00)>>8;
            int dvdx;
            // Right clip limit in 16.16, compared against x2 directly.
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int udx1,udx2;
            // Packed layout: bits 24-31 integer u, 16-23 its fraction, 8-15 integer v, 0-7 its
            // fraction, so one add steps both. For u=5.5 (0x58000) and v=3.25 (0x34000) this gives
            // 0x05800340.
            int u=(vert0[2]&0xffff00)<<8 | (vert0[3]&0xffff00)>>8;
            if (dy10!=0)
            {
                // True when vert1 lies left of the long edge. The left edge is then 0->1 and u
                // must step along it; otherwise the left edge is the long edge.
                if (xpos1>=vert1[0])
                {
                    udx1=id_dx10;
                    udx2=id_dx20;
                    dvdx=((vert1[2]-vert0[2])/dy10&0xffff00)<<8 | ((vert1[3]-vert0[3])/dy10&0xffff00)>>8;
                }
                else
                {
                    udx1=id_dx20;
                    udx2=id_dx10;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                }
                // offs is the dest index of the start of row y.
                offs=y0*destoffs;
                // The top half covers rows y0..y1-1 and the bottom half starts at y1, so no row is
                // drawn twice and row y2 itself is never drawn.
                for (y=y0;y<y1;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    int uu=u;
                    // Rows outside 0..clipy2-1 skip drawing, but the edges still step below so
                    // later rows start at the right place.
                    if ((y>=0)&&(y<clipy2))
                    {
                        int ulen;
                        // Clamp the right end to the last pixel of this row.
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        // Clip the left end to column 0 and advance the texture coordinate by the
                        // same number of skipped pixels, -(x1>>16), so the visible part keeps its
                        // mapping.
                        if (x1<0)
                        {
                            ulen=offs-xx1;
                            uu+=dudx*ulen;
                            xx1=offs;
                        }
                        // The right end pixel is excluded.
                        while (xx1<xx2) {
                            // Index is (v mod 128)*128 + (u mod 128), so coordinates wrap on a
                            // 128x128 texture. Packed 0x05800340 reads index 3*128+5 = 389.
                            dest[xx1]=texture[(uu>>24 & 0x7f) | ((uu & 0x7f00)>>1)];
                            xx1++;
                            uu+=dudx;
                        }
                    }
                    x1+=udx1;
                    x2+=udx2;
                    // Texture coordinate at the left end, stepped along the same edge as x1.
                    u+=dvdx;
                    offs+=destoffs;
                }
            }
            if (dy21!=0)
            {
                // For the bottom half the left edge starts at vert1 when vert1 is left of the long
                // edge, otherwise at xpos1, whose u and v were interpolated above.
                if (xpos1>=vert1[0]) {
                    x1=vert1[0];
                    x2=xpos1;
                    u=(vert1[2]&0xffff00)<<8 | (vert1[3]&0xffff00)>>8;
                    udx2=id_dx20;
                    udx1=id_dx21;
                    dvdx=((vert2[2]-vert1[2])/dy21&0xffff00)<<8 | ((vert2[3]-vert1[3])/dy21&0xffff00)>>8;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    u=(upos1&0xffff00)<<8 | (vpos1&0xffff00)>>8;
                    udx1=id_dx20;
                    udx2=id_dx21;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                }
                offs=y1*destoffs;
                for (y=y1;y<y2;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    int uu=u;
                    if ((y>=0)&&(y<clipy2))
                    {
                        int ulen;
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                        {
                            ulen=offs-xx1;
                            uu+=dudx*ulen;
                            xx1=offs;
                        }
                        while (xx1<xx2)
                        {
                            dest[xx1]=texture[(uu>>24 & 0x7f) | ((uu & 0x7f00)>>1)];
                            xx1++;
                            uu+=dudx;
                        }
                    }
                    x1+=udx1;
                    x2+=udx2;
                    u+=dvdx;
                    offs+=destoffs;
                }
            }
        }
    }

    /**
     * Fills a triangle with one color. It uses the same vertex layout for x and y, the same
     * sorting and the same clipping as the textured version, but its spans include their right end
     * pixel.
     */
    public void triangle8_shadow_clip(int vert0[],int vert1[],int vert2[],
                                      int color,int dest[],int destoffs,int clipy2)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;

        int tmpvect[];

        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        if (dy20!=0)
            id_dx20=(vert2[0]-vert0[0])/dy20;
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        int xpos1=vert0[0]+dy10*id_dx20;
        // A span width under one pixel at row y1 skips the whole triangle.
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0) {
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int dx1,dx2;
            if (dy10!=0)
            {
                if (xpos1>=vert1[0])
                {
                    dx1=id_dx10;
                    dx2=id_dx20;
                }
                else
                {
                    dx1=id_dx20;
                    dx2=id_dx10;
                }
                offs=y0*destoffs;
                for (y=y0;y<y1;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    if ((y>=0)&&(y<clipy2))
                    {
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                            xx1=offs;
                        // Inclusive, unlike the textured spans.
                        while (xx1<=xx2)
                            dest[xx1++]=color;
                    }
                    x1+=dx1;
                    x2+=dx2;
                    offs+=destoffs;
                }
            }
            if (dy21!=0)
            {
                if (xpos1>=vert1[0])
                {
                    x1=vert1[0];
                    x2=xpos1;
                    dx2=id_dx20;
                    dx1=id_dx21;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    dx1=id_dx20;
                    dx2=id_dx21;
                }
                offs=y1*destoffs;
                for (y=y1;y<y2;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    if ((y>=0)&&(y<clipy2))
                    {
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                            xx1=offs;
                        while (xx1<=xx2)
                            dest[xx1++]=color;
                    }
                    x1+=dx1;
                    x2+=dx2;
                    offs+=destoffs;
                }
            }
        }
    }

    /**
     * Textured triangle whose pixels are halved in brightness wherever the lightmap entry differs
     * from light. Vertices add lightmap coordinates s and t at indices 4 and 5. texture holds
     * palette indices, and palette holds the RGB colors written to dest.
     */
    public void triangle8_texture_shadow_clip(int vert0[],int vert1[],int vert2[],int texture[],int lightmap[],int palette[],int dest[],int destoffs,int clipy2,int light,int void_color)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;
        int id_du20=0;
        int id_dv20=0;
        int id_ds20=0;
        int id_dt20=0;

        int tmpvect[];

        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        // Keep only the integer part, matching lightmap entries, which are also shifted right by
        // 16 before comparing.
        light>>=16;
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        if (dy20!=0)
        {
            id_dx20=(vert2[0]-vert0[0])/dy20;
            id_du20=(vert2[2]-vert0[2])/dy20;
            id_dv20=(vert2[3]-vert0[3])/dy20;
            id_ds20=(vert2[4]-vert0[4])/dy20;
            id_dt20=(vert2[5]-vert0[5])/dy20;
        }
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        int xpos1=vert0[0]+dy10*id_dx20;
        int upos1=vert0[2]+dy10*id_du20;
        int vpos1=vert0[3]+dy10*id_dv20;
        int spos1=vert0[4]+dy10*id_ds20;
        int tpos1=vert0[5]+dy10*id_dt20;
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0) {
            // texture (u,v) and lightmap (s,t) coordinates are each packed into one int,
            // the first coordinate in the high half, the second in the low half
            int dudx=((upos1-vert1[2])/dxid&0xffff00)<<8 | ((vpos1-vert1[3])/dxid&0xffff00)>>8;
            int dsdx=((spos1-vert1[4])/dxid&0xffff00)<<8 | ((tpos1-vert1[5])/dxid&0xffff00)>>8;
            int dvdx;
            int dtdx;
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int udx1,udx2;
            int u=(vert0[2]&0xffff00)<<8 | (vert0[3]&0xffff00)>>8;
            // s and t use the same packed layout as u and v.
            int s=(vert0[4]&0xffff00)<<8 | (vert0[5]&0xffff00)>>8;
            if (dy10!=0)
            {
                if (xpos1>=vert1[0])
                {
                    udx1=id_dx10;
                    udx2=id_dx20;
                    dvdx=((vert1[2]-vert0[2])/dy10&0xffff00)<<8 | ((vert1[3]-vert0[3])/dy10&0xffff00)>>8;
                    dtdx=((vert1[4]-vert0[4])/dy10&0xffff00)<<8 | ((vert1[5]-vert0[5])/dy10&0xffff00)>>8;
                }
                else
                {
                    udx1=id_dx20;
                    udx2=id_dx10;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                    dtdx=(id_ds20&0xffff00)<<8 | (id_dt20&0xffff00)>>8;
                }
                offs=y0*destoffs;
                // void_color selects the lightmap addressing. When it is 0, s and t wrap at 256 on
                // a 256-wide lightmap; otherwise they wrap at 128 on a 128-wide one.
                if (void_color==0) {
                    for (y=y0;y<y1;y++)
                    {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2))
                        {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0)
                            {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int shade=lightmap[ss>>24 & 0xff | ss & 0xff00]>>16;
                                // Texture index is (v mod 128)*256 + (u mod 128), a row stride of
                                // 256 rather than the 128 used by triangle32_texture_clip.
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (shade!=light)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
                else {
                    for (y=y0;y<y1;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                // Lightmap index here is (t mod 128)*128 + (s mod 128).
                                int shade=lightmap[ss>>24 & 0x7f | (ss & 0x7f00)>>1]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (shade!=light)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
            }
            if (dy21!=0)
            {
                if (xpos1>=vert1[0])
                {
                    x1=vert1[0];
                    x2=xpos1;
                    u=(vert1[2]&0xffff00)<<8 | (vert1[3]&0xffff00)>>8;
                    s=(vert1[4]&0xffff00)<<8 | (vert1[5]&0xffff00)>>8;
                    udx2=id_dx20;
                    udx1=id_dx21;
                    dvdx=((vert2[2]-vert1[2])/dy21&0xffff00)<<8 | ((vert2[3]-vert1[3])/dy21&0xffff00)>>8;
                    dtdx=((vert2[4]-vert1[4])/dy21&0xffff00)<<8 | ((vert2[5]-vert1[5])/dy21&0xffff00)>>8;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    u=(upos1&0xffff00)<<8 | (vpos1&0xffff00)>>8;
                    s=(spos1&0xffff00)<<8 | (tpos1&0xffff00)>>8;
                    udx1=id_dx20;
                    udx2=id_dx21;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                    dtdx=(id_ds20&0xffff00)<<8 | (id_dt20&0xffff00)>>8;
                }
                offs=y1*destoffs;
                // Same lightmap addressing choice as in the top half.
                if (void_color==0) {
                    for (y=y1;y<y2;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int shade=lightmap[ss>>24 & 0xff | ss & 0xff00]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (shade!=light)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
                else
                {
                    for (y=y1;y<y2;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int shade=lightmap[ss>>24 & 0x7f | (ss & 0x7f00)>>1]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (shade!=light)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
            }
        }
    }

}
