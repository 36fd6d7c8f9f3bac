import java.applet.Applet;
import java.awt.image.ImageObserver;

public class anfy3d extends Applet implements Runnable, ImageObserver {

    // Vertices hold 16.16 fixed-point x and y, then u, v and light. While stepping, u and v are
    // packed into one int (u in the high half, v in the low half) so a single add moves both.
    public void triangle8_texture_g_clip(int v0[], int v1[], int v2[], int texture[], int shade[], int dest[], int w, int h)
    {
        int x_minus = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int l_slopelong = 0;
        int y0_syst1 = v0[1] >> 16;
        int y1_syst1 = v1[1] >> 16;
        int y2_syst1 = v2[1] >> 16;
        // Three compare-and-swaps order the vertices by integer row, giving y0 <= y1 <= y2. Only
        // the local references move; the caller's arrays are not reordered.
        if(y0_syst1 > y1_syst1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y1_syst1;
            y1_syst1 = temp;
        }
        if(y0_syst1 > y2_syst1)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        if(y1_syst1 > y2_syst1)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1_syst1;
            y1_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        // v0 to v2 is the long edge covering every row; v0 to v1 and v1 to v2 are the short edges
        // above and below v1.
        int y1_y0 = y1_syst1 - y0_syst1;
        int y2_y0 = y2_syst1 - y0_syst1;
        int y2_y1 = y2_syst1 - y1_syst1;
        // A zero row count leaves that slope at 0, so flat triangles and flat halves never divide
        // by zero.
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
            l_slopelong = (v2[4] - v0[4]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_minus = (v2[0] - v1[0]) / y2_y1;
        // This is the point on the long edge at row y1, with its u, v and light. It starts the
        // lower half when the long edge is the left side.
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int l_new = y1_y0 * l_slopelong + v0[4];
        // This is the signed width, in whole pixels, of row y1 from v1 to the long edge. It is
        // negative when the long edge lies left of v1.
        int dist = (x1_new - v1[0]) >> 16;
        // If row y1 is narrower than one pixel, the whole triangle is skipped. This also keeps the
        // divisions by dist from dividing by zero.
        if(dist != 0)
        {
            // The per-pixel step across a span is taken once, at row y1 where the triangle is
            // widest, and reused on every row. Steps are packed like the coordinates, so one add
            // moves u and v together.
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            int v_local = (l_new - v1[4]) / dist;
            int w2 = w << 16;
            int ys = y0_syst1;
            int ye1 = y1_syst1;
            int ye2 = y2_syst1;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            // Bits 8..23 of the 16.16 u become an 8.8 value in bits 16..31, and the next line
            // places v the same way in bits 0..15. Example: u = 3.5 is 0x00038000 and becomes
            // 0x03800000.
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            int le;
            le = v0[4];
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                int v_t;
                // If the long edge is at or right of v1, the short edge v0 to v1 is the left side
                // and u, v and light follow it. Otherwise they follow the long edge.
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                    v_t = (v1[4] - v0[4]) / y1_y0;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                    v_t = l_slopelong;
                }
                // ps is the start of row ys in dest and can be negative for rows above the top.
                // Such rows still advance the edges but draw nothing.
                int ps = ys * w;
                // The upper loop covers rows y0 up to but not including y1. The lower loop covers
                // y1 up to but not including y2, so row y2 itself is never written.
                for(; ys < ye1; ys++)
                {
                    int pi = (xs >> 16) + ps;
                    int pe = (xe >> 16) + ps;
                    int u_l = ue;
                    int v_l = le;
                    if(ys >= 0 && ys < h)
                    {
                        // A span reaching past the right edge is cut to end at ps + w - 1. A span
                        // starting at or beyond that point draws nothing.
                        if(xe >= w2)
                            pe = (ps + w) - 1;
                        // sk counts the pixels left of column 0. u and light are stepped forward
                        // by that many pixels, so the first visible pixel samples what an
                        // unclipped span would. Example: xs at -5.0 gives sk = 5.
                        if(xs < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        // Spans are half-open: the pixel at the right edge's integer x is not
                        // written.
                        for(; pi < pe; pi++)
                        {
                            // The texture index is v * 128 + u. Bits 8..14 of u_l are the low
                            // seven integer bits of v and bits 24..30 those of u. So the texture
                            // is 128 by 128 (at least 16384 entries), and coordinates wrap every
                            // 128 texels.
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture[pix];
                            // The light's integer part, taken modulo 256, lands in bits 8..15. So
                            // shade is indexed light * 256 + texel and needs 65536 entries. Texels
                            // must stay below 256 or they overlap the light bits.
                            pix |= (v_l >> 8) & 65280;
                            dest[pi] = shade[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    // Edges and interpolants advance on every row, drawn or not, so rows after a
                    // clipped row stay in step.
                    xs += x_t;
                    xe += x_b;
                    ue += u_t;
                    le += v_t;
                    ps += w;
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                int v_t;
                int v_b;
                if(x1_new >= v1[0])
                {
                    // The lower half restarts at row y1, from v1 on the short edge and from x1_new
                    // on the long edge. u, v and light restart from whichever of the two is the
                    // left side.
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_minus;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    v_t = v1[4];
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                    v_b = (v2[4] - v1[4]) / y2_y1;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_minus;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    v_t = l_new;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                    v_b = l_slopelong;
                }
                // ye1 is the row counter from here, continuing from y1.
                int ps = ye1 * w;
                for(; ye1 < ye2; ye1++)
                {
                    int pi = (x_t >> 16) + ps;
                    int pe = (x_b >> 16) + ps;
                    int u_l = u_t;
                    int v_l = v_t;
                    if(ye1 >= 0 && ye1 < h)
                    {
                        if(x_b >= w2)
                            pe = (ps + w) - 1;
                        if(x_t < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture[pix];
                            pix |= (v_l >> 8) & 65280;
                            dest[pi] = shade[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    x_t += x_t_slope;
                    x_b += x_b_slope;
                    u_t += u_b;
                    v_t += v_b;
                    ps += w;
                }
            }
        }
    }

    // Two textures are sampled with their own packed coordinates; the pair of texels selects
    // the output colour from the blend table.
    public void triangle8_texture_dual_clip(int v0[], int v1[], int v2[], int texture1[], int texture2[], int blend[], int dest[], int w, int h)
    {
        int x_minus = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int u2_slopelong = 0;
        int v2_slopelong = 0;
        int y0_syst1 = v0[1] >> 16;
        int y1_syst1 = v1[1] >> 16;
        int y2_syst1 = v2[1] >> 16;
        if(y0_syst1 > y1_syst1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y1_syst1;
            y1_syst1 = temp;
        }
        if(y0_syst1 > y2_syst1)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        if(y1_syst1 > y2_syst1)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1_syst1;
            y1_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        int y1_y0 = y1_syst1 - y0_syst1;
        int y2_y0 = y2_syst1 - y0_syst1;
        int y2_y1 = y2_syst1 - y1_syst1;
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
            u2_slopelong = (v2[4] - v0[4]) / y2_y0;
            v2_slopelong = (v2[5] - v0[5]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_minus = (v2[0] - v1[0]) / y2_y1;
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int u2_new = y1_y0 * u2_slopelong + v0[4];
        int v2_new = y1_y0 * v2_slopelong + v0[5];
        int dist = (x1_new - v1[0]) >> 16;
        if(dist != 0)
        {
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            // The second texture's coordinates come from [4] and [5] and are packed into v_local
            // the same way as the first pair. No light value is carried.
            int v_local = ((((u2_new - v1[4]) / dist) & 0xffff00) << 8) + (((v2_new - v1[5]) / dist & 0xffff00) >> 8);
            int w2 = w << 16;
            int ys = y0_syst1;
            int ye1 = y1_syst1;
            int ye2 = y2_syst1;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            int le;
            le = v0[4];
            // Here le holds the packed second-texture coordinates, not light.
            le = (le & 0xffff00) << 8;
            le += (v0[5] & 0xffff00) >> 8;
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                int v_t;
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                    v_t = (((v1[4] - v0[4]) / y1_y0) & 0xffff00) << 8;
                    v_t += (((v1[5] - v0[5]) / y1_y0) & 0xffff00) >> 8;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                    v_t = (u2_slopelong & 0xffff00) << 8;
                    v_t += (v2_slopelong & 0xffff00) >> 8;
                }
                int ps = ys * w;
                for(; ys < ye1; ys++)
                {
                    int pi = (xs >> 16) + ps;
                    int pe = (xe >> 16) + ps;
                    int u_l = ue;
                    int v_l = le;
                    if(ys >= 0 && ys < h)
                    {
                        if(xe >= w2)
                            pe = (ps + w) - 1;
                        if(xs < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture1[pix];
                            int pix2 = v_l & 0x7f00;
                            pix2 |= (v_l >> 24) & 127;
                            pix2 = texture2[pix2];
                            // blend is indexed texel2 * 256 + texel1, so texture1 entries must
                            // stay below 256 or they spill into texture2's bits.
                            pix = pix2 << 8 | pix;
                            dest[pi] = blend[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    xs += x_t;
                    xe += x_b;
                    ue += u_t;
                    le += v_t;
                    ps += w;
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                int v_t;
                int v_b;
                if(x1_new >= v1[0])
                {
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_minus;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    v_t = (v1[4] & 0xffff00) << 8;
                    v_t += (v1[5] & 0xffff00) >> 8;
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                    v_b = (((v2[4] - v1[4]) / y2_y1) & 0xffff00) << 8;
                    v_b += (((v2[5] - v1[5]) / y2_y1) & 0xffff00) >> 8;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_minus;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    v_t = (u2_new & 0xffff00) << 8;
                    v_t += (v2_new & 0xffff00) >> 8;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                    v_b = (u2_slopelong & 0xffff00) << 8;
                    v_b += (v2_slopelong & 0xffff00) >> 8;
                }
                int ps = ye1 * w;
                for(; ye1 < ye2; ye1++)
                {
                    int pi = (x_t >> 16) + ps;
                    int pe = (x_b >> 16) + ps;
                    int u_l = u_t;
                    int v_l = v_t;
                    if(ye1 >= 0 && ye1 < h)
                    {
                        if(x_b >= w2)
                            pe = (ps + w) - 1;
                        if(x_t < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture1[pix];
                            int pix2 = v_l & 0x7f00;
                            pix2 |= (v_l >> 24) & 127;
                            pix2 = texture2[pix2];
                            pix = pix2 << 8 | pix;
                            dest[pi] = blend[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    x_t += x_t_slope;
                    x_b += x_b_slope;
                    u_t += u_b;
                    v_t += v_b;
                    ps += w;
                }
            }
        }
    }

    // multi 0 adds the texel colour to the destination with per-channel saturation,
    // multi 1 averages the two.
    public void triangle8_light_clip(int v0[], int v1[], int v2[], int texture[], int palette[], int dest[], int w, int h, int multi)
    {
        int x_minus = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int y0_syst1 = v0[1] >> 16;
        int y1_syst1 = v1[1] >> 16;
        int y2_syst1 = v2[1] >> 16;
        if(y0_syst1 > y1_syst1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y1_syst1;
            y1_syst1 = temp;
        }
        if(y0_syst1 > y2_syst1)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0_syst1;
            y0_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        if(y1_syst1 > y2_syst1)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1_syst1;
            y1_syst1 = y2_syst1;
            y2_syst1 = temp;
        }
        int y1_y0 = y1_syst1 - y0_syst1;
        int y2_y0 = y2_syst1 - y0_syst1;
        int y2_y1 = y2_syst1 - y1_syst1;
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_minus = (v2[0] - v1[0]) / y2_y1;
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int dist = (x1_new - v1[0]) >> 16;
        if(dist != 0)
        {
            // Only one packed coordinate pair is stepped; vertex entries past [3] are not read by
            // this method.
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            int w2 = w << 16;
            int ys = y0_syst1;
            int ye1 = y1_syst1;
            int ye2 = y2_syst1;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                }
                int ps = ys * w;
                // Values of multi other than 0 and 1 draw nothing, in this half and the lower one.
                if(multi == 0)
                {
                    for(; ys < ye1; ys++)
                    {
                        int pi = (xs >> 16) + ps;
                        int pe = (xe >> 16) + ps;
                        int u_l = ue;
                        if(ys >= 0 && ys < h)
                        {
                            if(xe >= w2)
                                pe = (ps + w) - 1;
                            if(xs < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                // palette turns the texel into a packed RGB colour, which is then
                                // combined with dest rather than replacing it.
                                pix = palette[pix];
                                // Each channel's low bit is cleared first, so one channel's sum is
                                // at most 254 + 254 = 508. That needs nine bits, and the ninth bit
                                // lands in the next channel's cleared low bit instead of changing
                                // its value. Example: blue 0xC8 plus 0x64 gives 0x12C.
                                int sfinal = (dest[pi] & 0xfefefe) + (pix & 0xfefefe);
                                // Bits 8, 16 and 24 now hold the carries out of blue, green and
                                // red.
                                int spill = sfinal & 0x1010100;
                                // Subtracting the carry shifted down by 8 turns each carry into
                                // 0xFF over the channel it came from: 0x100 - 0x1 = 0xFF. OR-ing
                                // that in forces the blue of the example above to 0xFF.
                                pix = spill - (spill >> 8);
                                sfinal |= pix;
                                dest[pi] = sfinal;
                                u_l += u_local;
                            }
                        }
                        xs += x_t;
                        xe += x_b;
                        ue += u_t;
                        ps += w;
                    }
                } else
                if(multi == 1)
                {
                    for(; ys < ye1; ys++)
                    {
                        int pi = (xs >> 16) + ps;
                        int pe = (xe >> 16) + ps;
                        int u_l = ue;
                        if(ys >= 0 && ys < h)
                        {
                            if(xe >= w2)
                                pe = (ps + w) - 1;
                            if(xs < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int spare = dest[pi];
                                // Masking before the shift stops each channel's low bit from
                                // sliding into the top of the channel below.
                                int q1 = spare & 0xfefefe;
                                int q2 = pix & 0xfefefe;
                                // 65793 is 0x010101. Adding back the low bits both inputs share
                                // makes each channel exactly floor((a + b) / 2). Example: channels
                                // 3 and 5 give 1 + 2 + 1 = 4.
                                int rem1 = spare & pix & 65793;
                                q1 >>= 1;
                                q2 >>= 1;
                                q1 += q2;
                                q1 += rem1;
                                dest[pi] = q1;
                                u_l += u_local;
                            }
                        }
                        xs += x_t;
                        xe += x_b;
                        ue += u_t;
                        ps += w;
                    }
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                if(x1_new >= v1[0])
                {
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_minus;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_minus;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                }
                int ps = ye1 * w;
                if(multi == 0)
                {
                    for(; ye1 < ye2; ye1++)
                    {
                        int pi = (x_t >> 16) + ps;
                        int pe = (x_b >> 16) + ps;
                        int u_l = u_t;
                        if(ye1 >= 0 && ye1 < h)
                        {
                            if(x_b >= w2)
                                pe = (ps + w) - 1;
                            if(x_t < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int sfinal = (dest[pi] & 0xfefefe) + (pix & 0xfefefe);
                                int spill = sfinal & 0x1010100;
                                pix = spill - (spill >> 8);
                                sfinal |= pix;
                                dest[pi] = sfinal;
                                u_l += u_local;
                            }
                        }
                        x_t += x_t_slope;
                        x_b += x_b_slope;
                        u_t += u_b;
                        ps += w;
                    }
                } else
                if(multi == 1)
                {
                    for(; ye1 < ye2; ye1++)
                    {
                        int pi = (x_t >> 16) + ps;
                        int pe = (x_b >> 16) + ps;
                        int u_l = u_t;
                        if(ye1 >= 0 && ye1 < h)
                        {
                            if(x_b >= w2)
                                pe = (ps + w) - 1;
                            if(x_t < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int spare = dest[pi];
                                int q1 = spare & 0xfefefe;
                                int q2 = pix & 0xfefefe;
                                int rem1 = spare & pix & 65793;
                                q1 >>= 1;
                                q2 >>= 1;
                                q1 += q2;
                                q1 += rem1;
                                dest[pi] = q1;
                                u_l += u_local;
                            }
                        }
                        x_t += x_t_slope;
                        x_b += x_b_slope;
                        u_t += u_b;
                        ps += w;
                    }
                }
            }
        }
    }

}
