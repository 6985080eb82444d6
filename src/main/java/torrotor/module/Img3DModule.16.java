/*
 * Prepares a 3D image for export and supports the module's file import and progress display. The
 * main path clamps every voxel to a ceiling that leaves room above it for marker values. It then
 * writes nerves, implants, abutments and segmented teeth into the voxel frames as those values.
 * Placement follows a cube orientation picked from the export mode or the current window. Overlays
 * are projected slice by slice into one shared ARGB buffer, which is then read back as voxels.
 * Smaller helpers delete the viewer temp folder, pick files while remembering the last folder,
 * open the order form and lazily create the progress monitor.
 */
package torrotor.module;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ProModelOrderForm;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.types.RawImage;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	/* FIELDS */
	// application object.
	public IRxApplication		 m_App;
	
	// image controller.
	public ImageController		 m_ImageController;
	
	// import folder.
	private File			     m_ImportFolder;
	
	// cube orientations for Explorer window. 
	protected CrossCubeOrientation[]	m_ExplorerOrientations;
	// cube orientations for Panoramic/Curved window. 
	protected CubeOrientation[]			m_PanoramicOrientations;
	// progress monitor displayed while loading of image is done.
	public ProgressMonitor	      m_ProgressMonitor;
	// action controller.
	ActionController			  m_ActionController;
	
	/**
	 * Limits the voxel values of the image and burns nerves, implants and segmented teeth into it.
	 * @param cimage
	 * @param bitsPerVoxel
	 * @param burnNervesAndImplants
	 * @param burnTooth
	 * @param exportOriginal
	 * @param factor
	 * @param newalloc
	 */
	public void burnOverlayModels(CImage cimage, int bitsPerVoxel, boolean burnNervesAndImplants, boolean burnTooth, 
									boolean exportOriginal, int factor, boolean newalloc) 
	{ 
		try { 					
			// The fast path runs only for a non-12-bit export with nothing to burn: the data is
			// left in place and only the maximum is set.
			if (bitsPerVoxel != 12 && !burnNervesAndImplants && !burnTooth)
				cimage.getRawImage().setMaxValue(32767);
			else {
				// copy data into new RawImage
				RawImage original = cimage.getRawImage();				
				short[][] newdata = null; 
				// With newalloc set, the original frames are reused, so clamping and burning write
				// into the source arrays; otherwise fresh zeroed frames are allocated.
				if (newalloc) newdata = original.getData16();
				else newdata = new short[original.getNumFrames()][original.getWidth()*original.getHeight()];
				RawImage temp = new RawImage(original.getWidth(), original.getHeight(), original.getNumFrames(), newdata, null);			
				short[][] odata = original.getData16();
				int max = 32767;
				if (bitsPerVoxel == 12) 
				{
					max = 4095; 
				}			
			
				// find top plane orientation to be exported
				CubeOrientation orientation;
				// The orientation decides where the splines and projections land; exportOriginal
				// uses a freshly reset cube, so overlays sit in unrotated dataset space.
				if (exportOriginal) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
				}
				else if (this.getCurrentUI().getUIKey().equals("E")) {					
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
					CubeOrientation.Orientation orient = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
					orientation.setOrientation(orient.m_BaseX, orient.m_BaseY, orient.m_BaseZ, orient.getCenter(), true);
				}
				else {
					orientation = m_PanoramicOrientations[0];
				}
				
				// equalize max value
				// total count of nerves & implants
				HashMap<Integer, SplineModel> nerves = m_ImageController.getNerves();
				// One value is reserved per nerve, implant and surface overlay below the ceiling,
				// so burned markers sit above all clamped tissue. Example: 12 bits, two nerves,
				// one implant gives max 4092; the nerves become 4093 and 4094, and the implant
				// becomes 4095.
				if (burnNervesAndImplants && nerves != null && nerves.isEmpty() == false)
					max -= nerves.size();
				HashMap<Integer, ImplantModel> implants = m_ImageController.getImplants();
				if (burnNervesAndImplants && implants != null && implants.isEmpty() == false)
					max -= implants.size();
				// total count of surface overlays
				HashMap<Integer, SurfaceOverlayModel> stls = m_ImageController.getSurfaceOverlays();
				if (burnTooth && stls != null && stls.isEmpty() == false)
					max -= stls.size();
				
				// set max. value
				for (int i = 0; i < newdata.length; i++) {
					for (int j = 0; j < newdata[i].length; j++)  {
						int v = odata[i][j];
						if (v>max) v = max;
						newdata[i][j] = (short)v;
					}
				}			
				// The stored maximum stays at the full range rather than the lowered max, so the
				// marker values above max remain within it.
				if (bitsPerVoxel == 12) temp.setMaxValue(4095); else temp.setMaxValue(32767);			
				cimage.setRawImage(temp);
				
				// burn nerves & implants (& surface overlays)
				double factord = (double)factor;
				if (burnNervesAndImplants || burnTooth)
				{
					// Marker values start one above the clamped ceiling and rise by one per burned
					// object, in map iteration order.
					int cval = max + 1;
					int xOrig = original.getWidth();
					int yOrig = original.getHeight();
					int zOrig = original.getNumFrames();
					if (nerves != null && burnNervesAndImplants)
					{
						Integer key;
						for (Iterator<Integer> it = nerves.keySet().iterator(); it.hasNext(); )
						{
							key = it.next();
							// burn nerve
							SplineModel nerve = nerves.get(key);
							// The nerve radius is converted from millimetres to voxels. Example: a
							// 2 mm diameter at 0.2 mm pixels gives hdiam 5 and ir 5.
							double hdiam = nerve.getDiameter_mm()/2.0/cimage.getPixelSize_mm();
							int ir = (int)(hdiam + 0.5);
							// With a null orientation, the spline points are taken in original
							// dataset coordinates.
							Point3d[] coords = nerve.getSplineAsPoints(exportOriginal ? null : orientation);
							for (Point3d p : coords)
							{
								// Spline points are divided by factor and rounded to the nearest
								// voxel; points that fall outside the volume are skipped.
								int x = (int)(p.x/factord + 0.5);
								int y = (int)(p.y/factord + 0.5);
								int z = (int)(p.z/factord + 0.5);
								if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig) continue;
								newdata[z][y*xOrig + x] = (short)cval;
								// Only radii above one voxel get a filled sphere around the centre
								// voxel; voxels farther than hdiam, or out of bounds, are skipped.
								if (ir > 1) {
									for (int nz=z-ir; nz < z+ir; nz++)
										for (int ny=y-ir; ny < y+ir; ny++)
											for (int nx=x-ir; nx < x+ir; nx++) {
												double d = Math.sqrt((nz-z)*(nz-z) + (ny-y)*(ny-y) + (nx-x)*(nx-x));
												if (d > hdiam || nx < 0 || nx >= xOrig || ny < 0 || ny >= yOrig || nz < 0 || nz >= zOrig) continue;
												newdata[nz][ny*xOrig + nx] = (short)cval;
											}
								}
							}
							cval++;
						}
					} // end: nerves				
				
					// prepare image to draw into
					BufferedImage implant_draw = new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_ARGB);
					if (implants != null && burnNervesAndImplants)
					{
						Integer key;
						for (Iterator<Integer> it = implants.keySet().iterator(); it.hasNext(); )
						{
							key = it.next();
							// burn implants
							ImplantModel implant = implants.get(key);
							this.burnOverlayModel(implant, orientation, xOrig, yOrig, zOrig, factor, cval, newdata, implant_draw);
							cval++;					
							// burn abutment (if any)
							if (implant.hasAbutment())
							{
								this.burnOverlayModel(implant.getAbutmentModel(), orientation, xOrig, yOrig, zOrig, factor, cval, newdata, implant_draw);
								cval++;
							}
						}
					} // end: implants
				
			
					// burn Surface Overlays
					if (stls != null && burnTooth)
					{
						for (Integer sKey : stls.keySet())
						{						
							SurfaceOverlayModel stl = stls.get(sKey);
							if (stl.isSegmentedTooth()) {
								this.burnOverlayModel(stl, orientation, xOrig, yOrig, zOrig, factor, 8, newdata, implant_draw);
								cval++;
							}
						}
					} // end: surface overlays
				
				} // end if burnNervesAndImplants
			} // end else if
		} 
		catch (Throwable t)  {
			// Any Throwable is logged and shown in an error dialog instead of propagating. If it
			// happens after the raw image was replaced, the image keeps whatever was burned so
			// far.
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, t);
			msg += "\n" + t;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	/**
	 * Burns given overlay (projection) into dataset, with value cval
	 * @param implant
	 * @param orient
	 */
	private void burnOverlayModel(OverlayModel implant, CubeOrientation orient, int xOrig, int yOrig, int zOrig, int factor, int cval, short[][] newdata, BufferedImage implant_draw)
	{
		// Projects an overlay onto each export slice and writes its pixels into that frame.
		// Segmented teeth are filled whole, while other overlays get only the pixels that touch
		// the background.
		Graphics2D g2;
		Implant2D imp2;
		// The plan model and controller dimensions must be set before projecting, since the
		// projections below are computed from this model.
		implant.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		implant.setDataDimensions(this.m_ImageController.getSizeX(), this.m_ImageController.getSizeY(), this.m_ImageController.getSizeZ());
		g2 = null; imp2 = null;
		
		// segmented teeth are filled completely, other overlays only get their outline burned
		int type = (implant.isSegmentedTooth() ? 15 : 1);
		
		// Slice z is projected at controller depth z*factor, and the drawing is scaled by 1/factor
		// so that it matches the export grid.
		for (int z=0; z < zOrig; z++)
		{
			if (implant.isRealistic()) {
				// A realistic projection that yields no realistic shape falls back to the cylinder
				// projection.
				imp2 = implant.get2DPlaneRealisticProjection(orient, "CA", z*factor, null, type);
				if (imp2.hasRealisticShape() == false)
					imp2 = implant.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
			}
			else
				imp2 = implant.get2DPlaneCylinderProjection("CA", orient, z*factor, type);				
			if (imp2 != null)
			{
				// draw projected implant into buffered image
				g2 = implant_draw.createGraphics();
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, xOrig, yOrig);
				g2.dispose();
				imp2.drawOnImage(implant_draw, true, false, 1.0/(double)factor, 0, 0, false);
				// decode buffered image into voxel data
				int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();
				int black = Color.BLACK.getRGB();
				for (int by=0; by < yOrig; by++)
					for (int bx=0; bx < xOrig; bx++)
						if (datab[by*xOrig + bx] != black) 
						{
							if (type == 15)
								newdata[z][by*xOrig + bx] = (short)cval;
							else {
								// For outlines, a drawn pixel is burned only if its 3x3
								// neighbourhood, clipped at the image edges, holds at least one
								// black pixel.
								int count = 0;
								for (int bby=by-1; bby <= by+1; bby++)
									for (int bbx=bx-1; bbx <= bx+1; bbx++)
										if (bby >= 0 && bby < yOrig && bbx >= 0 && bbx < xOrig)
											if (datab[bby*xOrig + bbx] == black)
												count++;
								if (count >= 1) newdata[z][by*xOrig + bx] = (short)cval;
							}
						}
			}
		} // end: for
	}
	
	/**
	 * deleteExportTempFiles
	 */
	private void deleteExportTempFiles(){
	
		try{
			// The path is built by appending "viewer" directly to the java.io.tmpdir value. The
			// folder's files and its "jre" subfolder are cleared, and errors are only logged.
			String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			File fViewerFolder = new File(viewerFolder);
			if(fViewerFolder.exists()){
				FileTools.deleteAllFiles(fViewerFolder);
			}
			File fJre = new File(viewerFolder + "jre/");
			if(fJre.exists()){
				FileTools.deleteAllFiles(fJre);
			}
		}catch(Exception e){
			RxLogWriter.LOG.error("Img3DModule: deleteExportTempFiles: ", e);
		}
	}
	
	/**
	 * chooseDicomFiles
	 * 
	 * @param multiSelectionEnabled
	 * @return
	 */
	private File[] chooseDicomFiles(boolean multiSelectionEnabled)
	{
		Frame parentFrame = m_App.getMainFrame();
		// The chooser is shown in the system look and feel, and the application look and feel is
		// restored before the result is examined.
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null)
			chooser = new JFileChooser(m_ImportFolder);
		else chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(multiSelectionEnabled);
		boolean isDicom = true;
		
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// On approval the current directory is stored, so the next chooser opens there; cancel
			// or close returns null.
			m_ImportFolder = chooser.getCurrentDirectory();
			if (multiSelectionEnabled)
				return chooser.getSelectedFiles();
			else
			{
				File file = chooser.getSelectedFile();
				return new File[] { file };
			}
		}
		else return  null;
	}
	
	public void onCreateProModelOrder(CImage parentCimage)
	{
		// The form is given this module, the image controller and the parent image, then shown.
		ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
		pm.setVisible(true);
	}
	
	/**
	 * Initialises the progress monitor before the image loading.
	 */
	public void initialiseProgressMonitor(){
		// The monitor is created once and reused by later calls. Both popup delays are zero, so it
		// appears at once, and it starts at 1 of 100.
		if(m_ProgressMonitor == null){
			m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
	      	m_ProgressMonitor.setMillisToDecideToPopup(0);
	      	m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
		}		
	}
	
	public ProgressMonitor getProgressMonitor(){
		return m_ProgressMonitor;
	}
}
