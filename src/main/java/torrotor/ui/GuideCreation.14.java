/*
 * Turns the first visible dental-model overlay into a voxel guide volume and, in final mode, into
 * an exported triangle mesh. calcGuide converts the millimetre settings into voxel widths, resets
 * the run counters and hands the model to createGuideForModel. That method runs a fixed chain of
 * voxel steps over buffers held in one shared GuideParams, reports progress from 1 to 100, and
 * drops each buffer once the later steps no longer read it. Alongside sit a 2D region-labelling
 * routine for byte images, a writer that meshes the renderer's volume into a temporary STL file,
 * and insertSTL, which stores STL bytes as a new surface overlay.
 */
package torrotor.ui;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Holds the guide settings, the shared GuideParams and the run counters that every step below
 * reads or updates; a run starts in calcGuide.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    private ActionController m_ActionController;
    OptionsDialog m_OptionsDialog;
    Vector3d            m_InsertionDirection;
    /**
     * Thickness and gap are set in millimetres; calcGuide divides each by pixelsize to get voxel
     * widths, so these two stay the inputs and the pixel fields below are derived from them.
     */
    float               guide_thickness = 2.0f;   // in mm
    float               guide_gap = 0.13f;        // in mm
    /**
     * Overwritten on every calcGuide run: with pixelsize 0.2, gap_width becomes 0.13/0.2 = 0.65
     * and full_width becomes 2.0/0.2 + 0.65 = 10.65 voxels.
     */
    float               full_width = 16.0f;        // in pixels;
    float               gap_width  = 2.0f;         // in pixels;
    JProgressBar m_Progress;
    ProgressMonitor       m_ProgressMonitor;
    JCheckBox exportModel,allowUnconnected;
    /**
     * When set, createGuideForModel runs the extracted-area removal and passes voxelba_ext to the
     * gap drawing; otherwise the gap is drawn with null in its place.
     */
    boolean m_ExtractionInUse = false;

        float pixelsize;
        int xsize,ysize,zsize;
        /**
         * Selects final mode: only then is the voxel result handed to the ray-tracing panel and
         * converted into a mesh for export.
         */
        boolean m_FinalFlag=false;
        File       m_OutputFile=null;


     /**
      * Minimum coordinates that, together with guideParams.off and m_XOB, m_YOB and m_ZOB, place
      * the voxel buffer when collars are drawn and when offsets are computed for the panel.
      */
     float minx=1e9f;
     float miny=1e9f;
     float minz=1e9f;
        final GuideParams guideParams = new GuideParams();

     /**
      * Subtracted from the offsets given to the ray-tracing panel; at zero the offsets are just
      * -min + off + 0.5.
      */
     float m_XOB=0;
     float m_YOB=0;
     float m_ZOB=0;

        /**
         * Diagnostic counters; calcGuide zeroes them at the start of each run and
         * createGuideForModel only logs them.
         */
        int points=0,points2=0;

        int balls=0;
        int goods=0;

        int nosurf=0;
        int badnorms=0;
        int goodnorms=0;

    /**
     * Runs the whole voxel pipeline for one overlay. Every step shares guideParams, so the order
     * matters: the bulk volume and the drawn shape must exist before tracing, thickness and
     * collars, and temporary buffers are cleared only after the steps that take them have run.
     */
    private void createGuideForModel(ControlledOverlay3D co,JProgressBar progressBar) {
        Shape3D shape = co.getShape();
        Geometry geom = shape.getGeometry();
        // Only indexed triangle geometry is processed; any other geometry returns before a
        // progress monitor is created or any buffer is touched.
        if (!(geom instanceof IndexedTriangleArray)) {
            return;
        }

        guideParams.controlledOverlay = co;
        guideParams.progressBar = progressBar;
        // Both delays set to 1 ms make the monitor pop up almost at once instead of after its
        // default estimate.
        ProgressMonitor pm=new ProgressMonitor(null,ResImg3D.MSG_GUIDE_GENERATING," ",0,100);
        pm.setMillisToDecideToPopup(1);
        pm.setMillisToPopup(1);

        guideParams.progressMonitor=pm;
        setProgress(guideParams,1);

        // A false result ends the run here, before any guide volume is built.
        boolean valid = prepareForGuideCalculation(guideParams.controlledOverlay, geom, guideParams,false);
        if(!valid) return;

        createGuideBulkVolume(shape,guideParams);

        drawShapeOntoVoxelBuffers(shape,guideParams);
        

        RxLogWriter.LOG.debug("DONE DRAWING");
        setProgress(guideParams,60);

        // trace model points against insertion direction to obtain impossible to reach areas indicating there should be non-guide !

        RxLogWriter.LOG.debug("tracing points...");
        // Operates on guideParams.voxelb after the model surface has been drawn into it; the
        // nosurf count logged next covers this run only because calcGuide reset it.
        removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams,guideParams.voxelb);
        RxLogWriter.LOG.debug("No exact surface point found when tracing:"+nosurf);
        setProgress(guideParams,70);


        // A true result stops the run at 70 percent, before thickness, collars, gap and export.
        if(TESTCODE_showIntermediateResult(guideParams)) return;

      ensureCorrectGuideThickness(guideParams);

      if(m_ExtractionInUse) removeMaterialUnderExtractedArea(guideParams.voxelb,guideParams);

      // Receives the same minimum coordinates and guideParams.off that form the panel offsets
      // below, so both refer to the same voxel placement.
      drawImplantCollars(minx,miny,minz,guideParams.off,guideParams.voxelb,(m_FinalFlag)?(short)2000:(short)2000,guideParams);

        if(m_FinalFlag) {
              // In final mode voxelb, its size and the offsets below are wrapped in an
              // AltBufferInfo and given to the panel's replayRemoveUndoPoint before later steps
              // change voxelb again.
              RayTracingPanel.AltBufferInfo abi=new RayTracingPanel.AltBufferInfo();
              abi.vol=guideParams.voxelb;
              abi.sX=xsize;
              abi.sY=ysize;
              abi.sZ=zsize;
              // Adding 0.5 before the int cast rounds only for non-negative sums, since the cast
              // truncates toward zero: 3.6 + 0.5 gives 4, while -3.6 + 0.5 = -3.1 gives -3.
              abi.offsetX=(int)(-minx+guideParams.off+0.5- m_XOB);
              abi.offsetY=(int)(-miny+guideParams.off+0.5- m_YOB);
              abi.offsetZ=(int)(-minz+guideParams.off+0.5- m_ZOB);

              m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(abi,1,true);
        }

        // These references are cleared before the gap and connectivity passes, so any later step
        // that reads them through guideParams gets null.
        guideParams.voxelba=null;
        guideParams.voxelbaf      = null;
        guideParams.voxelcc       = null;
        guideParams.voxelii=null;

        removeMaterialUnderIOScan(guideParams.voxelb,guideParams);
        // calcGuide clamps gap_width at 0, so with a positive pixelsize this skips the gap only
        // when guide_gap is 0 or negative.
        if(gap_width>0) {
            if(m_ExtractionInUse)
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, guideParams.voxelba_ext);
            else
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, null);
        }

        // Cleared only after drawGuideGap2 has used them.
        guideParams.vec_vol=null;
        guideParams.voxelba_ext=null;

        RxLogWriter.LOG.debug("HIT POINTS:"+points+":POINTS2:"+points2+":BALLS:"+balls+":GOODS:"+goods);
        setProgress(guideParams,90);

        if(!m_FinalFlag) {
        }

        setProgress(guideParams,95);
        // Unless unconnected parts are allowed, keepMaxConnected runs on voxelb with 1 and 1001
        // before the shared data volume is zeroed.
        if(!allowUnconnected.isSelected()) {
            RxLogWriter.LOG.debug("Start keep max connected");
            keepMaxConnected(guideParams.voxelb,1,1001,guideParams);
            RxLogWriter.LOG.debug("End keep max connected");
        }

        // Every z slice of guideParams.data is zeroed before clearCubeBoundaryAndBlurResult, which
        // receives the same guideParams.
        for(int z=0;z<guideParams.dataZs;z++)
            Arrays.fill(guideParams.data[z],(short)0);

        clearCubeBoundaryAndBlurResult(guideParams);

        m_RendererPanel.m_RayTracingPanel.setThresholdMarked(false);

            m_RendererPanel.m_RayTracingPanel.getRayTracerData().markThreshold();

            // Mesh building and export happen only in final mode; otherwise the run ends at 100
            // percent with the result left in guideParams.
            if(m_FinalFlag) {
                      finalizeVoxelGuide(guideParams);

                      MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);

                      guideParams.vertices=mc.getVertices();
                      guideParams.indices=mc.getIndices();

                      // Lowers each vertex by the z offset scaled by pixelsize: dataZoffset 12 at
                      // pixelsize 0.2 subtracts 2.4 from z.
                      for(int i=0;i<guideParams.vertices.length;i++)
                          guideParams.vertices[i].z-=(guideParams.dataZoffset)*pixelsize;

                      // A failed check ends the run here, before cleanup, closing the monitor and
                      // export.
                      if (!checkGuideModelValidity(guideParams)) return;

                      cleanUpGuideModel(guideParams);
                      if(guideParams.progressMonitor!=null) guideParams.progressMonitor.close();

                      // All voxel buffers are released before export, so only the mesh in
                      // guideParams stays referenced while the file is written.
                      guideParams.voxelb            = null;
                      guideParams.voxelba           = null;
                      guideParams.voxelba_ext = null;
                      guideParams.voxelbaf      = null;
                      guideParams.voxelcc       = null;
                      guideParams.voxelii=null;
                      guideParams.vec_vol=null;

                      // The export checkbox is read at this point, not when the run started.
                      exportGuideModel(guideParams, exportModel.isSelected(), true, m_UI.getMainFrame());
            }
      setProgress(guideParams,100);
    }

    /**
     * Entry point for a run. pixelsize must already be set, since both widths are divided by it;
     * only the first visible dental model in the renderer's list is processed, after which the
     * loop stops.
     */
    private void calcGuide()
    {
           points=0;
           points2=0;
           balls=0;
           goods=0;

            nosurf=0;
            badnorms=0;
            goodnorms=0;

        // A negative gap setting clamps to zero, so full_width is then just the thickness in
        // voxels.
        gap_width     = guide_gap/pixelsize;
        if(gap_width<0) gap_width=0;
        full_width    = guide_thickness/pixelsize+gap_width;

        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for(ControlledOverlay3D c: cs)
        {
            if(c instanceof ControlledOverlay3D) {
                if(c.isDentalModel() && c.isVisible()) {
                  c.getImplantShape();
                  c.getShape();
                  createGuideForModel(c, m_Progress);
                  break;
                }
            }
        }
    }

          /**
           * Splint path that acts only when exactly two visible dental models are found; any other
           * count does nothing.
           */
          private void TESTCODE_generateProtoSplint() {
            Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
            Vector<ControlledOverlay3D> models =new Vector<ControlledOverlay3D>();
            for(ControlledOverlay3D c: cs) {
                        if(c instanceof ControlledOverlay3D) {
                            if(c.isDentalModel() && c.isVisible()) {
                                          models.add(c);
                            }
                    }
            }
                  if(models.size()==2) {
                      Vector3f ins1=new Vector3f(m_InsertionDirection);
                      Vector3f ins2=new Vector3f(m_InsertionDirection);
                      // scale(-1) reverses the copy, e.g. (0, 0, 1) becomes (0, 0, -1), so the
                      // second model gets the opposite insertion direction while ins1 keeps the
                      // original.
                      ins2.scale(-1.0f);
                      // The 0.13 passed here equals the default guide_gap.
                      createDentalSplintForModels(models.get(0),models.get(1),
                                  null,null,null,4f,null,1.5f,
                                  ins1,ins2,
                                  0.13f,0,0,
                                  m_ProgressMonitor,false,m_UI.getMainFrame(),true);
                  }
          }

           /**
            * Labels 4-connected regions of similar value in an sh by sw byte image read row-major
            * as image[y*sw+x]. A neighbour joins a region when it is not badmark and differs by
            * less than diff. Regions of at most holesize pixels count as small; fillHoles repaints
            * them from their neighbours, and keepOnlyMax 1 to 4 paints everything outside the
            * largest regions with badmark. Results are written back into image.
            */
           private void start2DLabeling(int sh,int sw, byte[] image, int diff,int holesize,boolean fillHoles,int keepOnlyMax,int badmark)
           {
             RxLogWriter.LOG.debug("2D Labeling start");

             // labvol codes each pixel: 1 not yet visited, 2 queued on the stack, 3 and up the
             // region number it ended in.
             short[][] labvol=new short[sh][sw];
             for(int y=0;y<sh;y++)
               for(int x=0;x<sw;x++)
                 labvol[y][x]=1;

             // areac is the next region number, starting at 3 so labels never clash with the 1 and
             // 2 states; the four pairs below hold the sizes and labels of the four largest
             // regions seen so far.
             int areac=3;
             int maxarea=0;
             int maxareac=0;
             int smaxarea=0;
             int smaxareac=0;
             int tmaxarea=0;
             int tmaxareac=0;
              int qmaxarea=0;
             int qmaxareac=0;
             LinkedList<Integer> good_areas=new LinkedList<Integer>();
             LinkedList<Integer> bad_areas=new LinkedList<Integer>();
             HashMap<Integer,LinkedList<Integer>> bad_area_pixels=new HashMap<Integer,LinkedList<Integer> >();
             // Explicit stack of (y, x) pairs; a pixel is set to 2 before it is pushed, so each
             // pixel enters at most once and 2*1024*1024 entries cover images of up to 1048576
             // pixels. Coordinates are kept as short, so each side must stay below 32768.
             short[] search_stacks=new short[1024*1024*2];

             for(int y=0;y<sh;y++)
               for(int x=0;x<sw;x++)
               {
                 if(labvol[y][x]==1)
                 {
                   // badmark pixels never seed a region and keep label 1; cv is the seed's value
                   // that neighbours are compared against.
                   int cv=((int)image[y*sw+x]) & 0xff;
                   if(cv!=badmark)
                   {
                     int stack_ptr=0;

                     // Pushed y first, then x, so each pop below reads x before y.
                     search_stacks[stack_ptr]=(short)y; stack_ptr++;
                     search_stacks[stack_ptr]=(short)x; stack_ptr++;

                     labvol[y][x]=2;

                     // Labeling

                     int marked=0;
                     LinkedList<Integer> pixels=new LinkedList<Integer>();

                     do
                     {
                       stack_ptr--;
                       short cx=search_stacks[stack_ptr];

                       stack_ptr--;
                       short cy=search_stacks[stack_ptr];

                       // Only queued pixels are labelled, which keeps a pixel from being counted
                       // twice.
                       if(labvol[cy][cx]==2)
                       {
                         // Packs x into the high 16 bits and y into the low ones: x 3, y 5 gives
                         // 3*65536 + 5 = 196613, decoded later with >>16 and &65535.
                         pixels.add(Integer.valueOf((cx<<16) | cy));

                         marked++;

                         labvol[cy][cx]=(short)areac;

                         // With keepOnlyMax above 0 each neighbour is compared with the pixel it
                         // was reached from, so a region can drift gradually; otherwise every
                         // comparison uses the seed value. With diff 10 and seed 100, a neighbour
                         // of 109 joins and one of 110 does not.
                         if(keepOnlyMax>0)
                           cv=((int)image[cy*sw+cx]) & 0xff;

                         if(cy<sh-1)
                         {
                           int v=((int)image[(cy+1)*sw+cx]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy+1][cx]==1)
                               if(d<diff)
                               {
                                 labvol[cy+1][cx]=2;

                                 search_stacks[stack_ptr]=(short)(cy+1); stack_ptr++;
                                 search_stacks[stack_ptr]=cx; stack_ptr++;
                               }
                         }

                         if(cy>0)
                         {
                           int v=((int)image[(cy-1)*sw+cx]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy-1][cx]==1)
                               if(d<diff)
                               {
                                 labvol[cy-1][cx]=2;

                                 search_stacks[stack_ptr]=(short)(cy-1); stack_ptr++;
                                 search_stacks[stack_ptr]=cx; stack_ptr++;
                               }
                         }

                         if(cx<sw-1)
                         {
                           int v=((int)image[cy*sw+cx+1]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy][cx+1]==1)
                               if(d<diff)
                               {
                                 labvol[cy][cx+1]=2;

                                 search_stacks[stack_ptr]=cy; stack_ptr++;
                                 search_stacks[stack_ptr]=(short)(cx+1); stack_ptr++;
                               }
                         }

                         if(cx>0)
                         {
                           int v=((int)image[cy*sw+cx-1]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy][cx-1]==1)
                               if(d<diff)
                               {
                                 labvol[cy][cx-1]=2;

                                 search_stacks[stack_ptr]=cy; stack_ptr++;
                                 search_stacks[stack_ptr]=(short)(cx-1); stack_ptr++;
                               }
                         }
                       }
                     } while(stack_ptr>0);

                     // Keeps a sorted top four by shifting lower entries down; ties go to the
                     // earlier region because the tests are strict. Sizes 50, 80, 30 for labels 3,
                     // 4, 5 end as largest 4, second 3, third 5.
                     if(marked>maxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=smaxareac;
                       tmaxarea=smaxarea;

                       smaxareac=maxareac;
                       smaxarea=maxarea;

                       maxareac=marked;
                       maxarea=areac;
                     }
                     else
                     if(marked>smaxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=smaxareac;
                       tmaxarea=smaxarea;

                       smaxareac=marked;
                       smaxarea=areac;
                     }
                     else
                     if(marked>tmaxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=marked;
                       tmaxarea=areac;
                     }
                     else
                     if(marked>qmaxareac)
                     {
                       qmaxareac=marked;
                       qmaxarea=areac;
                     }

                     // Only small regions keep their pixel lists, since only they are revisited by
                     // fillHoles.
                     if(marked>holesize)
                     {
                       good_areas.add(new Integer(areac));
                       RxLogWriter.LOG.debug("Added good area:"+areac+":"+marked);
                     }
                     else
                     {
                       bad_areas.add(new Integer(areac));
                       bad_area_pixels.put(areac,pixels);
                     }

                     areac++;
                   }
                 }
               }

               RxLogWriter.LOG.debug("search end:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);

               // Two passes: all small-region pixels are first set to badmark, then each takes the
               // value and label of its first non-badmark 3x3 neighbour, scanning the row above
               // first, left to right. Pixels refilled earlier in the list count as neighbours, so
               // filling spreads in list order; pixels with no such neighbour stay badmark.
               if(fillHoles)
               {
                   for(Integer area:bad_areas)
                   {
                     LinkedList<Integer> pixels=bad_area_pixels.get(area);
                     for(Integer pix:pixels)
                     {
                       int x=pix.intValue()>>16;
                       int y=pix.intValue()&65535;

                       image[y*sw+x]=(byte)badmark;
                     }
                   }


                 for(Integer area:bad_areas)
                 {
                   LinkedList<Integer> pixels=bad_area_pixels.get(area);
                   for(Integer pix:pixels)
                   {
                     int x=pix.intValue()>>16;
                     int y=pix.intValue()&65535;

                     // -9999 cannot be a pixel value (0 to 255), so it marks that no neighbour was
                     // found.
                     float repy=-9999;
                     int narea=0;
                     search:
                     for(int yy=y-1;yy<=y+1;yy++)
                       for(int xx=x-1;xx<=x+1;xx++)
                         if(yy>=0 && yy<sh)
                           if(xx>=0 && xx<sw)
                             if((image[yy*sw+xx] & 0xff)!=badmark)
                             {
                               repy=image[yy*sw+xx] & 0xff;
                               narea=labvol[yy][xx];
                               break search;
                             }

                     if(repy!=-9999)
                     {
                       image[y*sw+x]=(byte)repy;
                       labvol[y][x]=(short)narea;
                     }
                   }
                 }

                 RxLogWriter.LOG.debug("search end2");
               }

               // Second to fourth places below holesize become -1, which no label equals, so they
               // are painted out. If no region was found, maxarea stays 0 and every pixel becomes
               // badmark.
               if(keepOnlyMax>0)
               {
                 if(smaxareac<holesize) smaxarea=-1;
                 if(tmaxareac<holesize) tmaxarea=-1;
                 if(qmaxareac<holesize) qmaxarea=-1;

                 for(int yy=0;yy<sh;yy++)
                   for(int xx=0;xx<sw;xx++)
                   {
                     int c=labvol[yy][xx];

                     // keepOnlyMax picks how many of the largest regions survive; any value other
                     // than 1 to 4 leaves the image unchanged here.
                     if(keepOnlyMax==1)
                     {
                       if(c!=maxarea)
                         image[yy*sw+xx]=(byte)badmark;
                      }
                     else
                     if(keepOnlyMax==2)
                     {
                       if(c!=maxarea && c!=smaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                     else
                     if(keepOnlyMax==3)
                     {
                       if(c!=maxarea && c!=smaxarea && c!=tmaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                     else
                     if(keepOnlyMax==4)
                     {
                       if(c!=maxarea && c!=smaxarea && c!=tmaxarea && c!=qmaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                   }

                 RxLogWriter.LOG.debug("search end3");
               }

                RxLogWriter.LOG.debug("Labeling stop:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);
           }

        /**
         * Meshes the renderer's ray-tracer data at level 1010 over the full cube extent with
         * pixelsize on all three axes; the cube supplies only the dimensions. On success the STL
         * file is kept in m_OutputFile.
         */
        private void createModel() {
        GuideVoxelCube cube = getVoxelCube();
        cube.getData();
        int xs = cube.getSizeX();
        int ys = cube.getSizeY();
        int zs = cube.getSizeZ();

        try {
            MarchingCubes mc = new MarchingCubes(false,null);
            mc.GenerateSurface(m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData(),(short)1010,
                    xs,ys,zs,0,xs,0,ys,0,zs,pixelsize,pixelsize,pixelsize);
            Point3f[] vertices=mc.getVertices();
            int[] indices=mc.getIndices();

            // A missing or empty mesh shows the export error dialog and leaves m_OutputFile as it
            // was.
            if(vertices==null || indices==null || vertices.length<1 || indices.length<1) {
                if(vertices!=null) RxLogWriter.LOG.debug("vertices:"+vertices.length);
                if(indices!=null) RxLogWriter.LOG.debug("indices:"+indices.length);

                JOptionPane.showMessageDialog(
                    m_OptionsDialog,
                    ResImg3D.MSG_STLEXPORT_ERROR,
                    ResImg3D.L_STLEXPORT_ERROR,
                    JOptionPane.ERROR_MESSAGE );
                return;
            }
            // flip triangle winding order
            for(int i=0;i<indices.length;i+=3) {
                // Swapping the first and third index reverses each triangle, e.g. (0, 1, 2)
                // becomes (2, 1, 0), which flips the facing of every face.
                int i0=indices[i]; int i2=indices[i+2];
                indices[i]=i2; indices[i+2]=i0;
            }

            // createTempFile adds its own unique part between the date-time prefix and the .stl
            // suffix, so repeated exports within the same second do not collide.
            File test=File.createTempFile("RxGuide_"+RxTimeTools.getDateString()+"_"+RxTimeTools.getTimeString(),".stl");
            StlFileWriter.writeSTL(vertices,null,indices,test);
            RxLogWriter.LOG.debug("FILE NAME:"+test.getAbsolutePath());

            m_OutputFile=test;

        } catch (Exception ex) {
            // Any failure, including creating or writing the file, is only logged; m_OutputFile
            // then keeps its previous value.
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Wraps the STL bytes in a new visible surface overlay with the given color and a date-time
     * comment and stores it through the action controller as .stl. A null result is only logged,
     * so the caller gets no sign of failure.
     */
    public void insertSTL(byte[] stlbytes, int color, double length, double diam)
    {
        SurfaceOverlay simp=new SurfaceOverlay();
        simp.setModel(ResImg.L_IMPLANT_GUIDE);
        simp.setColor(color);
        simp.setOverlayType(6);

        simp.setCommentText("RxGuide "+RxTimeTools.getDateString()+" "+RxTimeTools.getTimeString());

        CSurfaceOverlay csimp=new  CSurfaceOverlay(simp);
        csimp.setVisible(true);

        SurfaceOverlayModel som = m_ActionController.addSurfaceOverlay(csimp,stlbytes,".stl");
        if(som==null) RxLogWriter.LOG.debug("Failed to store STL bytes to database");
    }

}
