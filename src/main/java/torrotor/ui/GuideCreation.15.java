/*
 * Cleans a thresholded 3D voxel volume and cuts gaps into it, with every volume stored as
 * short[z][y*xsize+x]. removeThinEdges clears voxels whose neighbourhood is sparsely filled, and
 * keepMaxConnected labels 6-connected components with an explicit-stack flood fill, then clears
 * every component except at most four large ones. drawGuideGap2 and drawGuideGapPass lower or
 * overwrite voxels around vector points or around rasterised 2D paths. The multi-threaded passes
 * split z into contiguous bands, one per params.cpus thread, and join all threads before the next
 * step. keepMaxConnected and the gap methods read the shared size and scale fields, so those must
 * be set before these methods run.
 */
package torrotor.ui;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

/**
 * Holds the volume dimensions and the width and scale settings that the private volume passes
 * below read; the listener interfaces tie it to model, draw and key events.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent>{
  
    /**
     * Scaled by gen_scale, this sets the size limit for keeping smaller components in
     * keepMaxConnected: with 16 and gen_scale 1 the limit is 16*5000 = 80000 voxels.
     */
    float full_width = 16.0F;
    /**
     * Scaled by gen_scale, this gives the gap radius in voxels in drawGuideGap2; a scaled value
     * below 1 becomes a partial removal weight instead.
     */
    float gap_width = 2.0F;
   
    /**
     * Volume dimensions read by keepMaxConnected and drawGuideGap2; removeThinEdges and
     * drawGuideGapPass take their own size parameters that shadow these.
     */
    int xsize,ysize,zsize;
  
    /**
     * Multiplies full_width and gap_width and sets the initial flood-fill stack size in
     * keepMaxConnected.
     */
    double gen_scale = 1;
    /**
     * Reset at the start of removeThinEdges, incremented by its worker threads and returned as the
     * count of cleared voxels.
     */
    int voxels_removed;

    /**
     * Builds a 0/100 copy of the volume so that the mean over a window reads directly as a fill
     * percentage, then clears each nonzero voxel whose window mean is below fill_percent.
     * Decisions read only that copy, so clearing one voxel never changes another voxel's result
     * and the order of threads does not matter. For example, thickness 3 gives a 3x3x3 window; if
     * 9 of the 27 voxels are above threshold the mean is 900/27 = 33, and with fill_percent 50 the
     * voxel is cleared.
     */
    private int removeThinEdges(final short[][] volume, final int xsize,final int ysize,final int zsize, 
            boolean neighbour_count,final int thickness,final int fill_percent,final int threshold,GuideParams params)
    {
        Thread[] threads = new Thread[params.cpus];
        // Each thread gets iistep slices and the last one also takes the remainder: zsize 100 with
        // 3 cpus gives bands 0-33, 33-66 and 66-100.
        int iistep = zsize/params.cpus;
        
        voxels_removed = 0;
        // Has the same shape as the volume; 100 marks a voxel above threshold and 0 marks one at
        // or below it.
        short[][] labvol = new short[volume.length][volume[0].length];
        
        for (int zz = 0; zz < zsize; zz++) 
            for (int yy = 0; yy < ysize; yy++) 
                for (int xx = 0; xx < xsize; xx++) 
                    if (volume[zz][yy*xsize+xx] > threshold)
                        labvol[zz][yy*xsize+xx] = 100;
                    else labvol[zz][yy*xsize+xx] = 0;


        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                           
                    int req_t = thickness;
                    // Half-width of the window, so an even thickness is widened: thickness 4 gives
                    // 2 and a 5-voxel span on each axis.
                    int req_t2 = req_t/2;
                    
                    for (int zz = starti; zz < stopi; zz++) {
                        // The window is clamped to the volume in z here and in y below, so windows
                        // at the border hold fewer voxels instead of reading outside the arrays.
                        int staz = zz-req_t2;
                        if (staz < 0) staz = 0;
                        int stoz = zz+req_t2;
                        if (stoz >= zsize) stoz = zsize-1;

                        int startz = staz, stopz = stoz;
                        for (int yy = 0; yy < ysize; yy++) {
                            
                            int stay = yy-req_t2;
                            if (stay < 0) stay = 0;
                            int stoy = yy+req_t2;
                            if (stoy >= ysize) stoy = ysize-1;
                            
                            int starty = stay, stopy = stoy;                        
                            for (int xx = 0; xx < xsize; xx++) {
                                // Any positive voxel is a candidate, including ones at or below
                                // threshold, which count as 0 in the window.
                                if (volume[zz][yy*xsize+xx] > 0){

                                    // The x range is not clamped; out-of-range columns are skipped
                                    // inside the loop so that avec counts only voxels that were
                                    // really summed.
                                    int startx = xx-req_t2;
                                    int stopx = xx+req_t2;            
                                    int ave = 0,avec = 0;
                                    for (int z = startz;z <= stopz;z++)
                                        for (int y = starty;y <= stopy;y++)
                                            for (int x = startx;x <= stopx;x++){                                
                                                if (x >= 0 && x < xsize){
                                                    ave += labvol[z][y*xsize+x];
                                                    avec++;
                                                }
                                            }
                                    // Integer division truncates, so a mean of 49.9 becomes 49 and
                                    // is compared as such.
                                    ave/=avec;
                                    if (ave < fill_percent)
                                    {
                                        // Only the original volume is changed; the labvol copy
                                        // keeps the pre-pass state for all remaining windows.
                                        volume[zz][yy*xsize+xx] = 0;
                                        voxels_removed++;
                                    }
                                }
                            }
                        }
                    }
                }
            });
            threads[t].start();
        }
        
        // Waits for every band to finish before the count is logged and returned; an interrupt is
        // swallowed and the loop moves on to the next thread.
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("GuideCreation:removeThinEdges:"+voxels_removed);
        return voxels_removed;
    }
    
    /**
     * labc counts voxels above threshold in the marking pass; notkept counts voxels cleared in the
     * final pass.
     */
    int labc = 0,notkept=0;
    /**
     * In labvol, 0 is background, 1 is unvisited foreground, 2 is pushed but not yet labelled, and
     * 3 and up are component labels. After labelling, voxels of components other than the largest
     * and up to three runners-up are set to 0 in the volume. keep_largest limits how many ranks
     * may be kept, and every runner-up must also exceed the size limit derived from full_width.
     */
    private void keepMaxConnected(final short[][] volume,int keep_largest, final int threshold,final GuideParams params)
    {
        labc = 0;
        short[][] labvol = new short[volume.length][volume[0].length];
        final int iistep = zsize/params.cpus;        
        RxLogWriter.LOG.debug("3D Labeling start:"+iistep);
        
        Thread[] threads = new Thread[params.cpus];
       
        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread marks its own z band, so the threads never write the same labvol
                    // cells.
                    for (int z = starti; z < stopi; z++)
                              for (int y = 0; y < ysize; y++)
                                for (int x = 0; x < xsize; x++){
                                    if (volume[z][y*xsize+x] > threshold){
                                        labvol[z][y*xsize+x] = 1;
                                        labc++;
                                    }
                                }
                }
            });
            threads[t].start();
        }
        
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("3D Labeling:non zeroes:"+labc);

        int stack_ptr;
        // maxarea/maxareac are the label and voxel count of the largest component, and the s, t
        // and q prefixes hold the second, third and fourth largest.
        int areac = 3,maxarea=0,maxareac=0,smaxarea =0,smaxareac =0,tmaxarea =0,tmaxareac  =0
                ,qmaxarea  =0,qmaxareac  =0;

        // Holds z,y,x triples as shorts; gen_scale is truncated to int before the multiplication.
        short[] search_stacks = new short[256*256*192*(int)gen_scale];
        // Leaves 20 slots of headroom: one visit pops 3 and pushes at most 18, so a stack pointer
        // below max_stack at the loop test cannot run past the array end during the next visit.
        int max_stack = search_stacks.length-20;

        // A raster scan seeds a new component at each voxel still marked 1; voxels reached by an
        // earlier fill are already 2 or labelled and are skipped.
        for (int z = 0; z < zsize; z++)
            for (int y = 0; y < ysize; y++)
                for (int x = 0; x < xsize; x++)
                    if (labvol[z][y*xsize+x] == 1){
                        // The seed is marked 2 on push like every neighbour, so no voxel is pushed
                        // twice and each pushed voxel is labelled exactly once when popped.
                        stack_ptr = 3;
                        search_stacks[0] = (short)z;
                        search_stacks[1] = (short)y;
                        search_stacks[2] = (short)x;
                        labvol[z][y*xsize+x] = 2;
                        int marked=0;

                        // Pops in the reverse order of the push (x, y, z), so the fill is
                        // depth-first.
                        do {
                            --stack_ptr;
                            short cx = search_stacks[stack_ptr];
                            --stack_ptr;
                            short cy = search_stacks[stack_ptr];
                            --stack_ptr;
                            short cz = search_stacks[stack_ptr];
                            if (labvol[cz][cy*xsize+cx] == 2)
                            {
                                       // Visit all neighbours.
                                marked++;
                                // Only the six face neighbours (z±1, y±1, x±1) are followed, so
                                // the components are 6-connected.
                                labvol[cz][cy*xsize+cx] = (short)areac;
                                if (cz < zsize-1)
                                {
                                    if (labvol[cz+1][cy*xsize+cx] == 1)
                                    {
                                        labvol[cz+1][cy*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)(cz+1);
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cy < ysize-1) {
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                            
                                if (cz > 0)
                                {
                                    if (labvol[cz-1][cy*xsize+cx] == 1) 
                                    {
                                        labvol[cz-1][cy*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)(cz-1);
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }

                                    if (cy < ysize-1 && cx < xsize-1) {
                                    }
                                    if (cy > 0) {
                                        if (cx < xsize-1) {
                                        }
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                            
                                // Same z.

                                if (cy < ysize-1) 
                                {
                                    if (labvol[cz][(cy+1)*xsize+cx] == 1) {labvol[cz][(cy+1)*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)(cy+1);
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }                          
                                if (cy > 0)
                                {
                                    if (labvol[cz][(cy-1)*xsize+cx] == 1)
                                    {
                                        labvol[cz][(cy-1)*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)(cy-1);
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                                
                                if (cx < xsize-1)
                                {
                                    if (labvol[cz][cy*xsize+cx+1] == 1)
                                    {
                                        labvol[cz][cy*xsize+cx+1] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)(cx+1);
                                    }
                                }
                                if (cx > 0)
                                {
                                    if (labvol[cz][cy*xsize+cx-1] == 1)
                                    {
                                        labvol[cz][cy*xsize+cx-1] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)(cx-1);
                                    }
                                }

                            }
                            // When the pointer nears the end, the stack doubles and its contents
                            // are copied, so the loop condition below stays true until the stack
                            // is empty.
                            if (stack_ptr >= max_stack)
                            {
                                RxLogWriter.LOG.debug("Growing search stack:"+search_stacks.length*2);
                                short[] newstack = new short[search_stacks.length*2];
                                max_stack = newstack.length-20;
                                System.arraycopy(search_stacks,0,newstack,0,search_stacks.length);
                                search_stacks = newstack;                       
                            }
                        } while (stack_ptr > 0 && stack_ptr < max_stack);
                                
                        // Inserts this component into the top-four ranking and shifts the lower
                        // entries down. For example, sizes 50, 80 and 30 in that order leave
                        // max=80, second=50 and third=30.
                        if (marked > maxareac)
                        {
                            qmaxareac = tmaxareac;
                            qmaxarea = tmaxarea;
                            tmaxareac = smaxareac;
                            tmaxarea = smaxarea;
                            smaxareac = maxareac;
                            smaxarea = maxarea;
                            maxareac = marked;
                            maxarea = areac;
                        }
                        else if (marked > smaxareac)
                        {
                                qmaxareac = tmaxareac;
                                qmaxarea = tmaxarea;
                                tmaxareac = smaxareac;
                                tmaxarea = smaxarea;
                                smaxareac = marked;
                                smaxarea = areac;
                        }
                        else if (marked > tmaxareac)
                        {
                                qmaxareac = tmaxareac;
                                qmaxarea = tmaxarea;
                                tmaxareac = marked;
                                tmaxarea = areac;
                        }
                        else if (marked > qmaxareac)
                        {
                                qmaxareac = marked;
                                qmaxarea = areac;
                        }

                                
                        areac++;
                        // Labels must fit in a short, so at 0x7fff the four ranked components are
                        // renumbered 3 to 6, all other labelled voxels are set to 0 and numbering
                        // restarts at 7. The stored sizes stay valid because only the label
                        // numbers change.
                        if (areac >= 0x7fff)
                        {
                            RxLogWriter.LOG.debug("Too many areas, compressing...");
                            int remo = 0;
                            for (int zz = 0; zz < zsize; zz++)
                                for (int yy = 0; yy < ysize; yy++)
                                    for (int xx = 0; xx < xsize; xx++)
                                    {
                                        if (labvol[zz][yy*xsize+xx] > 1)
                                        {
                                            if (labvol[zz][yy*xsize+xx] == maxarea) labvol[zz][yy*xsize+xx] = 3;
                                            else if (labvol[zz][yy*xsize+xx] == smaxarea) labvol[zz][yy*xsize+xx] = 4;
                                            else if (labvol[zz][yy*xsize+xx] == tmaxarea) labvol[zz][yy*xsize+xx] = 5;
                                            else if (labvol[zz][yy*xsize+xx] == qmaxarea) labvol[zz][yy*xsize+xx] = 6;
                                            else
                                            {
                                                labvol[zz][yy*xsize+xx] = 0;
                                                remo++;
                                            }
                                        }
                                    }

                                RxLogWriter.LOG.debug("Removed voxels:"+remo);                                
                                maxarea = 3;
                                smaxarea = 4;
                                tmaxarea = 5;
                                qmaxarea = 6;
                                areac = 7;

                        }
                        

                    }
            
        RxLogWriter.LOG.debug("3D Labeling stop1:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea
                    +":tmaxareac:"+tmaxareac+":qmax:"+qmaxarea+":qmaxareac:"+qmaxareac);
        
        threads = new Thread[params.cpus];
        
        // Setting a rank's label to -1 disables it, since no voxel carries that label;
        // keep_largest 0 or above 3 leaves all four ranks as candidates.
        if (keep_largest > 0){
            if (keep_largest == 1)
            {
                smaxarea = -1;
                tmaxarea = -1;
                qmaxarea = -1;
            }
            if (keep_largest == 2)
            {
                tmaxarea = -1;
                qmaxarea = -1;
            }
            if (keep_largest == 3)
            {
                qmaxarea = -1;
            }
        }

        // the minimum size of a kept smaller area is proportional to the full width

        int crad = (int)(full_width*gen_scale);

        RxLogWriter.LOG.debug("Area count limit:"+crad*5000);

        final int fmaxarea = maxarea;
        // The largest component is always kept; the other ranks survive only with more voxels than
        // crad*5000.
        final int fsmaxarea = (smaxareac > crad*5000)?smaxarea:-1;
        final int ftmaxarea = (tmaxareac > crad*5000)?tmaxarea:-1;
        final int fqmaxarea = (qmaxareac > crad*5000)?qmaxarea:-1;        
        notkept =0;

        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            // The worker threads read labvol through this final copy of the reference; each thread
            // writes only its own z band of the volume.
            final short flabvol[][] = labvol;
            
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    int v;
                    for (int zz = starti; zz < stopi; zz++)
                        for (int yy = 0; yy < ysize; yy++)
                            for (int xx = 0; xx < xsize; xx++) {
                               v = flabvol[zz][yy*xsize+xx];
                               // Any voxel with a nonzero label that matches none of the kept
                               // labels is cleared in the volume; label 0 is skipped.
                               if (v != fmaxarea && v != fsmaxarea && v != ftmaxarea && v != fqmaxarea &&
                                  v != 0){
                                   volume[zz][yy*xsize+xx] = 0;
                                   notkept++;
                               }
                            }
                }
            });
            threads[t].start();
        }
        
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("3D Labeling stop2:"+areac+":max:"+fmaxarea+":maxarec:"+maxareac+":smax:"+fsmaxarea+":smaxareac:"+smaxareac
               +":tmax:"+ftmaxarea+":tmaxareac:"+tmaxareac+":qmax:"+fqmaxarea+":qmaxareac:"+qmaxareac);
        RxLogWriter.LOG.debug("Nulling unconnected areas stop:"+notkept);

    }

    /**
    * Removes the guide gap around every vector point whose weight is at least 1.
    *
    * @param vec_vol vector points of the volume
    * @param voxelb volume from which the gap is removed
    * @param avoidArea optional volume of areas that are left untouched
    */
   private void drawGuideGap2(Vector4f[][] vec_vol,short[][] voxelb,short[][] avoidArea)
   {
       // Converts the gap width to voxels. iwe is the weight for the centre point: 1 normally, or
       // use_gap itself when it is below 1. For example, gap_width 2 with gen_scale 0.25 gives 0.5
       // for both.
       double use_gap = gap_width*gen_scale;
       double iwe = 1;
       if (use_gap < 1) iwe = use_gap;
       RxLogWriter.LOG.debug("drawGuideGap2:gap_width:"+gap_width+":use:"+use_gap+":"+(float)iwe);
       int gap_w;
       double resi;
       int zz,yy,xx;
       int iz,iy,ix,dist;
       double ww;
       
       for (int z = 0;z < zsize;z++)
            for (int y = 0;y < ysize;y++)
                for (int x = 0;x < xsize;x++){
                    // vec_vol uses the same indexing as voxelb, and a null entry means there is no
                    // point at that voxel.
                    Vector4f v = vec_vol[z][y*xsize+x];

                    if (v != null){
                        if (avoidArea != null) {
                            // The point's coordinates are rounded to the nearest voxel to look up
                            // avoidArea; values above 1500 there leave the point untouched.
                            iz = (int)(v.z+0.5);
                            iy = (int)(v.y+0.5);
                            ix = (int)(v.x+0.5);
                            if (avoidArea[iz][iy*xsize+ix] > 1500) continue;
                        }
                                   
                        if (v.w >= 1) {
                           // The weight is scaled by 1/16 and capped at 1, so w = 8 gives 0.5 and
                           // any w of 16 or more gives full weight.
                           ww = v.w / 16.;
                           if (ww > 1) ww = 1;
                           removePoint(v.x, v.y, v.z, voxelb, iwe*ww);
                           // The sphere is applied only when use_gap is strictly above 1; a value
                           // of exactly 1 affects only the centre through the call above.
                           if (use_gap > 1) {
                              // Splits the radius into whole and fractional parts: 2.5 gives gap_w
                              // 2 and resi 0.5.
                              gap_w = (int)use_gap;
                              resi = use_gap - gap_w;
                              for (zz = -gap_w; zz <= gap_w; zz++)
                                 for (yy = -gap_w; yy <= gap_w; yy++)
                                    for (xx = -gap_w; xx <= gap_w; xx++) {
                                       // The centre offset is skipped because it was handled
                                       // above. Offsets with squared distance below gap_w² use
                                       // weight ww, and the shell at exactly gap_w² uses resi*ww.
                                       // With gap_w 2, offset (1,1,0) has distance 2 and gets ww,
                                       // while (2,0,0) has distance 4 and gets resi*ww.
                                       dist = zz*zz + yy*yy + xx*xx;
                                       if (dist > 0) {
                                          if (dist < (gap_w)*(gap_w))
                                             removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, 1*ww);
                                          else if (dist == (gap_w)*(gap_w))
                                             removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, resi*ww);
                                       }
                                    }
                            }
                        }
                        
                    }
                }
    }
    
    /**
     * Initialize the mapping between the sweep direction and the slice coordinates as we sweep in different directions.
     * @param coordMapper
     * @param principleDir
     */
    private void initializeCoordinateMapper(int coordMapper[], int principleDir)
    {
       // coordMapper[0], [1] and [2] name the k1 slot (0 = z, 1 = y, 2 = x in drawGuideGapPass)
       // that receives the sweep value, the image row and the image column. Direction 1 maps the
       // sweep to y, rows to z and columns to x; direction 2 maps the sweep to x, rows to z and
       // columns to y. Any other value leaves the array unchanged.
       switch (principleDir)
       {
       case 0:
          coordMapper[0] = 0;
          coordMapper[1] = 1;
          coordMapper[2] = 2;
          break;
       case 1:
          coordMapper[0] = 1;
          coordMapper[1] = 0;
          coordMapper[2] = 2;
          break;
       case 2:
          coordMapper[0] = 2;
          coordMapper[1] = 0;
          coordMapper[2] = 1;
          break;
       default:
          break;
       }
    }
 
    /**
    * Draws each path into the slice image and marks the voxels around the drawn pixels with the gap value.
    *
    * @return the number of drawn paths
    */
   private int drawGuideGapPass(final double minDir, final double maxDir, GeneralPath[] dir_paths, final BufferedImage dir_slice,
           final double drawxoff, double minx, double miny, double minz, final int xsize, final int ysize, final int zsize,
           final int bi_zs, final int bi_xs, final double off, final int grad, final int grad2,
           final short[][] voxelba, final short gap_val, final int principleDir, final double draw_gen_scale) {
       int paths = 0;

       int[] coordMapper = new int[3];
       initializeCoordinateMapper(coordMapper, principleDir);

       double[] k1 = new double[3];

       int xx, yy, zz;

       // The sweep advances one unit per path, so dir_paths[pc] belongs to the slice at minDir +
       // pc.
       double dirVal = minDir;

       int pc = 0;
       while (dirVal < maxDir) {

           // Stops if the sweep range covers more slices than there are paths.
           if (pc >= dir_paths.length) {
               RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:pc >= dir_paths.length?:" + pc + ":" + dir_paths.length);
               break;
           }

           // A null path still advances both the sweep value and the index, so the later paths
           // stay on their own slices.
           if (dir_paths[pc] == null) {
               dirVal++;
               pc++;
               continue;
           }

           // The path is drawn in white, scaled only when draw_gen_scale is above 1 and shifted by
           // drawxoff; the graphics context is disposed before the pixels are read.
           Graphics2D g2 = dir_slice.createGraphics();
           g2.setColor(Color.WHITE);
           if (draw_gen_scale > 1) g2.scale(draw_gen_scale,draw_gen_scale);
           g2.translate(drawxoff, 0);
           g2.draw(dir_paths[pc]);
           g2.dispose();

           // Reads the image's backing bytes directly, which requires a byte-backed raster; the
           // indexing below assumes one byte per pixel with rows bi_xs long and bi_zs rows.
           byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();

           paths++;
           
           int v, kix, kiy, kiz, dist;
           for (int iy = 0; iy < bi_zs; iy++) {
               for (int ix = 0; ix < bi_xs; ix++) {

                   v = bdata[iy * bi_xs + ix] & 0xff;

                   if (v != 0) {
                       // Places the sweep value, row and column into z/y/x order, then shifts by
                       // the minima and off and rounds with +0.5. For example, with direction 0,
                       // dirVal 10, minz 4 and off 0.5, kiz = (int)(10 - 4 + 0.5 + 0.5) = 7. The x
                       // value also removes drawxoff, which was added when drawing.
                       k1[coordMapper[0]] = dirVal;
                       k1[coordMapper[1]] = iy;
                       k1[coordMapper[2]] = ix;
                       kiz = (int) (k1[0] - minz + off + 0.5);
                       kiy = (int) (k1[1] - miny + off + 0.5);
                       kix = (int) (k1[2] - minx - drawxoff + off + 0.5);

                       // Only pixels whose centre voxel lies inside the volume stamp anything; the
                       // sphere around them is clipped per voxel below.
                       if (kiz >= 0 && kiz < zsize && kiy >= 0 && kiy < ysize && kix >= 0 && kix < xsize) {
                           for (zz = kiz - grad; zz <= kiz + grad; zz++) {
                               for (yy = kiy - grad; yy <= kiy + grad; yy++) {
                                   for (xx = kix - grad; xx <= kix + grad; xx++) {
                                       if (xx >= 0 && yy >= 0 && zz >= 0 && xx < xsize && yy < ysize && zz < zsize) {

                                           dist = (xx - kix) * (xx - kix) + (yy - kiy) * (yy - kiy) + (zz - kiz) * (zz - kiz);

                                           // grad2 is a squared radius compared against the
                                           // squared distance inside the (2*grad+1)³ cube. For
                                           // example, grad 1 with grad2 1 sets 7 voxels: the
                                           // centre and its six face neighbours.
                                           if (dist <= grad2) {
                                              voxelba[zz][yy * xsize + xx] = gap_val;
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               }
           }

           // Clearing the backing array blanks the image, so the next path is drawn onto an empty
           // slice.
           Arrays.fill(bdata, (byte) 0);
           dirVal++;
           pc++;
       }

       // Counts only the paths that were drawn, so null entries are not included.
       return paths;
   }
}
