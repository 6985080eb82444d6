/*
 * Builds a dental guide or splint surface from a voxel volume with Marching Cubes, then checks the
 * mesh, reverses its triangle winding and moves it by the object offset. The mesh can then be
 * simplified, saved to the current patient's database and a temporary STL, and optionally exported
 * to a user-chosen STL with a text summary of the implants and collars. Guide mode crops and
 * resamples the data at double resolution, then blurs it before meshing; splint mode meshes the
 * data directly. `setMinAndMaxBasedOnModels` sets the shared `pixelsize` and the voxel-space
 * extremes, and the mesh steps read that `pixelsize`, so it must be called before them.
 */
package torrotor.ui;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.ImportTools;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.MarchingCubes;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.RxMeshTools;
import sellemex.types.CSleeve;

public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {


  /** Application instance. */
  IRxApplication m_App;    
  /** Options dialog, also used as parent for message dialogs. */
  OptionsDialog m_OptionsDialog;

  /**
   * Passed as the third argument to each of the three `RxMeshTools.simplifyMesh` passes in
   * `exportGuideModel`.
   */
  float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;  

  /**
   * Guide parameters in millimetres; the shown code only writes them into the text summary.
   */
  float guide_thickness = 2f;               
  float guide_gap = 0.13f;                      
  float guide_sleeve_gap = 0.07f;               // Sleeve gap

  /**
   * All six collar arrays are indexed by a counter that `writeGuideTxtFile` advances once per
   * written non-crown implant, in the iteration order of the visible-implant map; each array holds
   * 32 entries.
   */
  float[] collar_diam_inner = new float[32];    // Inner collar diameter, max. 32 implants
  float[] collar_diam_outer = new float[32];    // Outer collar diameter
  float[] collar_height = new float[32];        // Collar height
  float[] collar_height_extra = new float[32];  // Amount to reduce from collar height
  float[] collar_offset = new float[32];        // Collar offset from implant
  float[] collar_offset_extra = new float[32];  // Amount to reduce from collar offset

  JCheckBox optimizeModel;

  /**
   * Set by `setMinAndMaxBasedOnModels` and used as the voxel spacing for Marching Cubes, for
   * converting millimetres to voxels, and for scaling the object offset.
   */
  float pixelsize;                              // Pixel size in mm
  /**
   * Multiplies coordinates after they are converted to voxels and z is flipped in
   * `calculateExtremes`.
   */
  double gen_scale = 1;                         // Scale factor applied to generated coordinates

  /** Temporary STL file of the last saved guide */
  File m_OutputFile = null;
  /** Bounding extremes of the models in voxel units */
  float minx = 1e9f, maxx = -1e9f, miny = 1e9f, maxy = -1e9f, minz = 1e9f, maxz = -1e9f;
  /**
   * Chooses between the resampled guide path and the direct splint path in
   * `createGuideModelWithMarchingCubes`.
   */
  boolean m_SplintMode = false;

  /**
   * Object offset in voxels; `cleanUpGuideModel` multiplies it by `pixelsize` before subtracting
   * it from each vertex.
   */
  float m_XOB = 0.0f;
  float m_YOB = 0.0f;
  float m_ZOB = 0.0f;
  
  /** Creates guide or splint surface model by using Marching Cubes algorithm.
   * 
   * @param params Guide params.
   * @return Marching cubes instance holding the generated surface.
   */
  private MarchingCubes createGuideModelWithMarchingCubes(GuideParams params) {
    if(!this.m_SplintMode) {
      // Find the bounding box of the voxels with values above 1010.
      short[][] orig_data = params.data;
      // The minimums start at the full dimension and the maximums at -1, so any hit lowers or
      // raises them, and -1 means nothing was found.
      int minX = params.dataXs;
      int minY = params.dataYs;
      int minZ = params.dataZs;
      int maxX = -1;
      int maxY = -1;
      int maxZ = -1;
      boolean foundZ = false;
      for(int z = 0; z < params.dataZs; z++) {
        boolean foundY = false;
        int lminY = 0;
        int lmaxY = -1;
        for(int y = 0; y < params.dataYs; y++) {
          boolean foundX = false;
          int lminX = 0;
          int lmaxX = -1;
          // `lmaxX` is reset to x-1 at every voxel below 1010 after the first hit; a value of
          // exactly 1010 counts neither way. For example, the row 0,1100,1100,0,0 gives `lminX` 1
          // and `lmaxX` 3.
          for(int x = 0; x < params.dataXs; x++) {
            // Check if voxel has value higher than 1010.
            if(!foundX && (orig_data[z][y * params.dataXs + x] > 1010)) { 
              foundX = true;
              lminX = x;
            }
            if(foundX && (orig_data[z][y * params.dataXs + x] < 1010)) {
              lmaxX = x - 1;              
            }
          }
          if(foundX) {
            // No voxel below the threshold followed the hit, so the row's range runs to the last
            // column.
            if(lmaxX < 0) lmaxX = params.dataXs - 1;            
            if(lminX < minX) minX = lminX;
            if(lmaxX > maxX) maxX = lmaxX;
            if(!foundY) {
              foundY = true;
              lminY = y;
            }            
          }
          // `lmaxY` becomes each row without a hit that follows the first hit row; the z loop
          // below tracks slices the same way.
          if(foundY && !foundX) {
            lmaxY = y;
          }
        }
        if(foundY) {
          if(lmaxY < 0) lmaxY = params.dataYs - 1;
          if(lminY < minY) minY = lminY;
          if(lmaxY > maxY) maxY = lmaxY;
          if(!foundZ) {
            foundZ = true;   
            minZ = z;
          }            
        }
        if(foundZ && !foundY) {
          maxZ = z;
        }
      }
      // If nothing exceeds 1010 in any slice, `maxZ` stays -1 and `minZ` stays `dataZs`. The size
      // computed below is then negative, and the array allocation throws.
      if(foundZ && maxZ < 0) maxZ = params.dataZs - 1;

      // Resample the bounding box at twice the resolution.
      int newz = (int)((((double)(maxZ - minZ + 2))) * 2);
      int newy = (int)((((double)(maxY - minY + 2))) * 2);
      int newx = (int)((((double)(maxX - minX + 2))) * 2);
      final short[][] data = new short[newz][newy * newx];      
      // These are final copies, so the anonymous `ParallelPart` classes can capture them.
      final int fminZ = minZ, fminY = minY, fminX = minX, newy_ = newy, newx_ = newx, newz_ = newz;
      ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart(){
        public void runWithRange(int min,int max,int threadno) {
          for(int z = min; z < max; z++) {
            // Each new sample sits at half-voxel steps starting two original voxels before the
            // minimum; for example, with `fminX` 10, x=5 maps to 12.5.
            double interpz = ((double)z / 2.0) + fminZ - 2.0;
            for(int y = 0; y < newy_; y++) {
              double interpy = ((double)y / 2.0) + fminY - 2.0;
              for(int x = 0; x < newx_; x++) {
                double interpx = ((double)x / 2.0) + fminX - 2.0;
                double v = interp(interpx, interpy, interpz, orig_data, params.dataXs);
                // A negative interpolation result leaves that sample at the array's initial zero;
                // the +0.5 rounds non-negative values to the nearest short.
                if(v < 0) continue;
                data[z][y * newx_ + x] = (short)(v + 0.5);
              }
            }
          }
        }
      };
      // Each range call writes only its own z slices of `data` and reads only `orig_data`.
      ProcessTools.parallelizeThis(inner, newz);
      
      // Do smoothing
      final short[][] bdata = new short[newz][newy * newx];
      inner = new ProcessTools.ParallelPart(){
        public void runWithRange(int min,int max,int threadno) {
          for(int z = min; z < max; z++) {
            for(int y = 0; y < newy_; y++) {
              for(int x = 0; x < newx_; x++) {
                int v = 0;
                int c = 0;
                for(int zz = z - 1; zz <= z + 1; zz++) {
                  if(zz < 0 || zz >= newz_) continue;
                  for(int yy = y - 1; yy <= y + 1; yy++) {
                    if(yy < 0 || yy >= newy_) continue;
                    for(int xx = x - 1; xx <= x + 1; xx++) {
                      if(xx < 0 || xx >= newx_) continue;
                      v += data[zz][yy * newx_ + xx];
                      c++;
                    }
                  }
                }
                bdata[z][y * newx_ + x] = (short)(v / c);
              }
            }
          }
        }
      };
      ProcessTools.parallelizeThis(inner, newz);
      
      // Surface of the original data, used as reference for positioning the resampled surface
      MarchingCubes mc = new MarchingCubes(false, null);
      mc.GenerateSurface(params.data, 
          (short)1010, params.dataXs, params.dataYs, params.dataZs, 
          0, params.dataXs, 0, params.dataYs, 0, params.dataZs,
        pixelsize, pixelsize, pixelsize);   
      double middlex = 0, middley = 0, middlez = 0, maxx = 0, maxy = 0, maxz = 0, minx = 9999999, miny = 9999999, minz = 9999999;
      for(Point3f p : mc.getVertices()) {
        middlex += p.x;
        middley += p.y;
        middlez += p.z;
        if(p.x > maxx) maxx = p.x;
        if(p.y > maxy) maxy = p.y;
        if(p.z > maxz) maxz = p.z;
        if(p.x < minx) minx = p.x;
        if(p.y < miny) miny = p.y;
        if(p.z < minz) minz = p.z;
      }
      middlex /= (double)mc.getVertices().length;
      middley /= (double)mc.getVertices().length;
      middlez /= (double)mc.getVertices().length;
      // Meshes the blurred data at half spacing, because it was sampled at twice the resolution,
      // so its millimetre coordinates are comparable to the reference.
      mc = new MarchingCubes(false, null);
      mc.GenerateSurface(bdata, 
          (short)1010, newx, newy, newz, 
          0, newx, 0, newy, 0, newz,
        pixelsize/2f, pixelsize/2f, pixelsize/2f);
      double nmiddlex = 0, nmiddley = 0, nmiddlez = 0, nmaxx = 0, nmaxy = 0, nmaxz = 0, nminx = 9999999, nminy = 9999999, nminz = 9999999;
      for(Point3f p : mc.getVertices()) {
        nmiddlex += p.x;
        nmiddley += p.y;
        nmiddlez += p.z;
        if(p.x > nmaxx) nmaxx = p.x;
        if(p.y > nmaxy) nmaxy = p.y;
        if(p.z > nmaxz) nmaxz = p.z;
        if(p.x < nminx) nminx = p.x;
        if(p.y < nminy) nminy = p.y;
        if(p.z < nminz) nminz = p.z;
      }
      nmiddlex /= (double)mc.getVertices().length;
      nmiddley /= (double)mc.getVertices().length;
      nmiddlez /= (double)mc.getVertices().length;
      float diffx = (float)(nmiddlex - middlex);
      float diffy = (float)(nmiddley - middley);
      float diffz = (float)(nmiddlez - middlez);

      float diffx2 = (float)(nmaxx - maxx);
      float diffy2 = (float)(nmaxy - maxy);
      float diffz2 = (float)(nmaxz - maxz);

      float diffx3 = (float)(nminx - minx);
      float diffy3 = (float)(nminy - miny);
      float diffz3 = (float)(nminz - minz);

      // Shift the resampled surface by the mean offset of its extremes
      float fdiffx = (diffx2 + diffx3) / 2;
      float fdiffy = (diffy2 + diffy3) / 2;
      float fdiffz = (diffz2 + diffz3) / 2;
      for(Point3f p : mc.getVertices()) {        
        p.x -= fdiffx;
        p.y -= fdiffy;
        p.z -= fdiffz;
      }
      
      return mc;
    } else {
      // Splint mode meshes the input volume directly at `pixelsize` spacing, without cropping,
      // resampling or blurring.
      MarchingCubes mc = new MarchingCubes(false, null);
      mc.GenerateSurface(params.data, 
          (short)1010, params.dataXs, params.dataYs, params.dataZs, 
          0, params.dataXs, 0, params.dataYs, 0, params.dataZs,
        pixelsize, pixelsize, pixelsize);
      return mc;
    }
  }
  
  /**
   * Checks validity of structures.
   * 
   * @param params
   *          Guide params.
   * @return True if structures are valid.
   */
  private boolean checkGuideModelValidity(GuideParams params) {
    // Null or empty vertex or index arrays produce an error dialog and a false result; otherwise
    // the result is true.
    if (params.vertices == null || params.indices == null || params.vertices.length < 1
        || params.indices.length < 1) { // Something went wrong
      if (params.vertices != null) {
        RxLogWriter.LOG.debug("vertices:" + params.vertices.length);
      }
      if (params.indices != null) {
        RxLogWriter.LOG.debug("indices:" + params.indices.length);
      }
      JOptionPane.showMessageDialog(m_OptionsDialog,
          "Vertices:" + params.vertices + ":Indices:" + params.indices, ResImg3D.ERR_GUIDE_SURFACE,
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }
  
  /**
   * Flips the triangle winding and moves the guide model by the object offset.
   * 
   * @param params
   *          Guide params.
   */
  private void cleanUpGuideModel(GuideParams params) {
    // Invert triangles 1st and 3rd point    
    for(int i = 0; i < params.indices.length; i += 3) {
      int firstIndex = params.indices[i];
      int thirdIndex = params.indices[i + 2];
      params.indices[i] = thirdIndex;
      params.indices[i + 2] = firstIndex;
    }
       
    // Translate vertices by the object offset
    for(Point3f v : params.vertices) {
      v.x -= (m_XOB * pixelsize);
      v.y -= (m_YOB * pixelsize);
      v.z -= (m_ZOB * pixelsize);
    }
  }
    
  /**
   * Writes guide info to txt file.
   * 
   * @param f STL file of the guide; the txt file is written next to it.
   */
  private void writeGuideTxtFile(final File f) {
    
    try {
      // A trailing ".stl" is replaced, so /x/guide.stl becomes /x/guide.txt. The check is
      // case-sensitive, so guide.STL becomes guide.STL.txt.
      final String path = f.getCanonicalPath();
      String pathTxt = path;
      if (path != null) {
        if (path.endsWith(".stl")) {
          pathTxt = path.substring(0, path.length() - 4) + ".txt";
        } else
          pathTxt += ".txt";
      }
      final File txtFile = new File(pathTxt);      
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter( new FileWriter(txtFile));
        writer.write("GUIDE FILE: " + f.getCanonicalPath());
        writer.newLine();
        writer.write("Thickness    : " + guide_thickness + "mm");
        writer.newLine();
        writer.write("Gap to teeth : " + guide_gap + "mm");
        writer.newLine();
        writer.write("Gap to sleeve: " + guide_sleeve_gap + "mm");        
        writer.newLine();
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
        if(implants != null && !implants.isEmpty()) {
          int imp = 0;
          for(int key : implants.keySet()) {
            ImplantModel overlay = implants.get(key);
            // Generic crowns are skipped before `imp` advances, so they take no collar entry.
            if(overlay.isGenericCrown()) continue;
            // When an implant has no product line or model name, its diameter and length stand in
            // for them.
            String prod = "N/A";
            if(overlay.getProductLine() == null) {
              prod = "diameter " + overlay.getDisplayDiameter_mm() + "mm";
            } else {
              prod = overlay.getProductLine();
            }
            String mod = "N/A";
            if(overlay.getModel() == null) {
              mod = "length " + overlay.getRealLength_mm() + "mm";
            } else {
              mod = overlay.getModel();
            }
            writer.write("IMPLANT <" + prod + " : " + mod + ">");
            CSleeve sleevi = null;
            if(sleeveExistsForImplantModel(overlay)) {
              sleevi = overlay.getSleeveModel().getSleeve();
              prod = "N/A";
              if(sleevi.getProductLine() == null) {
                prod = "diameter " + sleevi.getOuterDiam() + "mm";
              } else {
                prod = sleevi.getProductLine();
              }
              mod = "N/A";
              if(sleevi.getModel() == null) {
                mod = "height " + sleevi.getTotalHeight() + "mm";
              } else {
                mod = sleevi.getModel();
              }
              writer.write(" SLEEVE <" + prod + " : " + mod + ">");
            }
            writer.newLine();
            // Wall thickness is half the difference of the two diameters; for example, 5.0 and 3.4
            // give 0.8mm.
            float wt = (float)((collar_diam_outer[imp] - collar_diam_inner[imp]) / 2);            
            writer.write("  Thickness            : " + wt + "mm");
            writer.newLine();
            writer.write("  Inner Diameter       : " + Float.toString(collar_diam_inner[imp]) + "mm");
            writer.newLine();
            // The written height and distance are the stored values minus their "extra"
            // reductions.
            writer.write("  Height               : " + Float.toString(collar_height[imp] - collar_height_extra[imp]) + "mm");
            writer.newLine();
            writer.write("  Distance from implant: " + Float.toString(collar_offset[imp] - collar_offset_extra[imp]) + "mm");
            writer.newLine();
            imp++;
          }
        }

      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
      } finally {
        try {
          writer.close();
        } catch (Exception e) {}
      }      
    } catch(Exception e) {}
  }

  /** Saves generated stl model into database and optionally exports it into a file. Also creates the
   * implant sizes txt file if such file was asked.
   * 
   * @param params Guide params holding the surface.
   */
  private void exportGuideModel(
      GuideParams params,
      boolean exportToFile,
      boolean includeAlsoTxtFile,      
      Frame frame) {
    try {
      // The date and time make the name distinct, and `createTempFile` adds its own unique part
      // between the prefix and the `.stl` suffix.
      String stl_name = "RxGuide_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
      File test = File.createTempFile(stl_name, ".stl");
      // Optimization expands the indexed mesh into one copied point per index, so every three
      // consecutive points form a triangle. After simplification the old indices no longer match
      // the points, so they are cleared to null.
      if(this.optimizeModel.isSelected()) {
        // Simplify the mesh in three passes.
        ProgressMonitor pm = new ProgressMonitor(null, ResImg3D.MSG_GUIDE_OPTIMIZING_MODEL, " ", 0, 100);
        pm.setMillisToDecideToPopup(1);
        pm.setMillisToPopup(1);
        SwingUtilities.invokeLater(() -> pm.setProgress(1));
        Point3f[] vertices_to_opt = new Point3f[params.indices.length];
        for(int i = 0; i < params.indices.length; i++) {
          Point3f p = params.vertices[params.indices[i]];
          vertices_to_opt[i] = new Point3f(p.x, p.y, p.z);
        }
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(33));
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(66));
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(100));
        params.vertices = vertices_to_opt;
        params.indices = null;
      }
      ProgressMonitor pm = new ProgressMonitor(null, ResImg3D.MSG_GUIDE_SAVING, " ", 0, 100);
      pm.setMillisToDecideToPopup(1);
      pm.setMillisToPopup(1);
      SwingUtilities.invokeLater(() -> pm.setProgress(25));
      // The same vertex and index arrays feed the database bytes, the temporary file and any
      // exported file, so all copies match.
      byte[] bytes = StlFileWriter.writeSTLtoBytes(params.vertices, null, params.indices);
      SwingUtilities.invokeLater(() -> pm.setProgress(50));
      RxLogWriter.LOG.debug("Start saving guide to the database");
      ImportTools.import3dModel(
          m_App,
          m_App.getCurrentPatient(),
          bytes,
          6,
          null,
          null,
          Optional.of(Integer.valueOf(3)));
      SwingUtilities.invokeLater(() -> pm.setProgress(99));
      bytes = null;
      SwingUtilities.invokeLater(() -> pm.setProgress(100));
      RxLogWriter.LOG.debug("Guide is saved");
      // The temporary STL is written after the database import; `m_OutputFile` changes only if
      // every earlier step succeeded.
      StlFileWriter.writeSTL(params.vertices, null, params.indices, test);
      RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());
      // Keep the temporary file so other code can get it.
      m_OutputFile = test;
      if(exportToFile) {

        File[] files = UITools.openFileChooser(
            m_OptionsDialog, // Parent
            null,
            null,
            ResImg3D.L_GUIDE_SAVE_AS_STL, // Title
            RxText.L_SAVE, // Button
            false,
            false,
            false,
            false,
            true,
            true,
            -1,
            stl_name + ".stl");

        if (files != null && files[0] != null) {
          // ".stl" is appended unless the name already ends with it in any letter case.
          if(!files[0].getName().toLowerCase().endsWith(".stl")) files[0] = new File(files[0].getAbsolutePath() + ".stl");
          // An existing file is overwritten, and the text file written, only when the user answers
          // Yes; No leaves both untouched.
          if(files[0].exists()) {
            int opt = JOptionPane.showConfirmDialog(frame,
                RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + files[0].getAbsolutePath(),
                ResImg3D.L_GUIDE_SAVE_AS_STL,
                JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION) {
              StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
              if(includeAlsoTxtFile) {
                writeGuideTxtFile(files[0]);
              }
            }
          } else {
            StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
            if(includeAlsoTxtFile) {
              writeGuideTxtFile(files[0]);
            }
          }
        } 
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      RxLogWriter.LOG.error(ex);
    }
  }  

  /** 
   * Extends the min and max extremes with the transformed vertices of the
   * given geometry, in voxel units with the z axis flipped.
   * 
   * @param ta Triangle geometry.
   * @param tf Transform applied to the vertices.
   * @param voxelZSize Z dimension of voxel data.
   */
  private void calculateExtremes(IndexedTriangleArray ta, Transform3D tf, float voxelZSize) {
    int i = ta.getVertexCount();
    Point3f[] coords3f = getCoordinates(ta);        
    // The z axis is flipped in voxel units; for example, with `voxelZSize` 200 a point at z=50
    // voxels becomes 149.
    float zm1 = voxelZSize - 1;
    

    for (int j=0; j<i; j++) {
      Point3f pnt = new Point3f(coords3f[j]);
      // Each vertex is copied before the transform, so the geometry's own coordinates stay
      // unchanged. The transform moves the point into the overlay's placed position, which is then
      // divided by `pixelsize` to get voxels.
      tf.transform(pnt);
      pnt.z /= pixelsize;
      pnt.y /= pixelsize;
      pnt.x /= pixelsize;
      pnt.z = zm1 - pnt.z;
      pnt.z *= gen_scale; 
      pnt.y *= gen_scale;
      pnt.x *= gen_scale;
      if(pnt.z < minz) minz = pnt.z;
      if(pnt.z > maxz) maxz = pnt.z;
      if(pnt.y < miny) miny = pnt.y;
      if(pnt.y > maxy) maxy = pnt.y;
      if(pnt.x < minx) minx = pnt.x;
      if(pnt.x > maxx) maxx = pnt.x;
    }      
  }  
  
  /** Set minimum and maximum values based on the geometry of the given models.
   * Models that are null are not taken into account.
   * 
   * @param c1 First object or NULL
   * @param c2 Second object or NULL
   * @param pixelSizeMM Pixel size in millimetres.
   * @param voxelZSize Z dimension of voxel data.
   */
  private void setMinAndMaxBasedOnModels(ControlledOverlay3D c1, ControlledOverlay3D c2, 
      float pixelSizeMM, int voxelZSize) {
    // Reset extremes
    minx = 1e9f; maxx = -1e9f; miny = 1e9f; maxy = -1e9f; minz = 1e9f; maxz = -1e9f;
    // This sets the shared `pixelsize` that `calculateExtremes`, `cleanUpGuideModel` and the
    // Marching Cubes spacing all read.
    pixelsize = pixelSizeMM;    

    // The extremes accumulate across both models, so the result bounds their union. A geometry
    // that is not an `IndexedTriangleArray` makes the cast throw a `ClassCastException`.
    for (int pass=0; pass<2; pass++) {     
      ControlledOverlay3D c = (pass==0) ? c1 : c2;
      if (c == null) continue;
      Geometry geom = c.getShape().getGeometry();
      IndexedTriangleArray ta = (IndexedTriangleArray)geom;        
      // Get the overlay's transform
      Transform3D xform = new Transform3D();
      c.getTransform(xform);
      calculateExtremes(ta, xform, voxelZSize);
    }      
  }
}
