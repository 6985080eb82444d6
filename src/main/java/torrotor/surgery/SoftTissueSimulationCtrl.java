/*
 * Runs a soft tissue simulation on a background thread and stores the deformed surfaces as
 * overlays in the current operation step. startSoftTissueSimulation builds a coarse simulation
 * volume from the image data and the labeled tissue volume. It sorts labels into fixed and moving
 * by whether their matrix is the identity, passes every label's matrix to the simulation, then
 * deforms each active proface surface and a body surface. The body surface comes from
 * generateBodyMesh, which chains downsample, extractBody (a per-slice flood fill refined with
 * dilate and erode) and marching cubes. createNewOverlay wraps each resulting mesh, colouring it
 * from per-vertex distances when they are given.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.media.j3d.Transform3D;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.MarchingCubes;
import torrotor.soft_tissue_simulation.SoftTissueSimulation;
import torrotor.soft_tissue_simulation.SoftTissueSimulationVolume;
import torrotor.tools.SimpleHeatmap;

import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.LabeledTissueContainer;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.SurfaceParams;

/**
 * Holds only the collaborators passed to the constructor; all per-run state lives inside the
 * worker thread of startSoftTissueSimulation.
 */
public class SoftTissueSimulationCtrl {
	private SurgeryUI m_surgeryUI;
	private SurgeryContainer m_surgeryContainer;
	private ImageController m_ImageController;	
	private Img3DModule m_Img3DModule;
	private ActionController m_Controller;
	
	public SoftTissueSimulationCtrl(SurgeryUI surgeryUI, SurgeryContainer surgeryContainer, ImageController imageController, Img3DModule img3DModule, ActionController controller) {
		m_surgeryUI = surgeryUI;
		m_surgeryContainer = surgeryContainer;
		m_ImageController = imageController;	
		m_Img3DModule = img3DModule;
		m_Controller = controller;
	}

	/**
	 * Main interface for starting the Soft Tissue Simulation
	 * @return true if simulation sucessfully started
	 */
	public boolean startSoftTissueSimulation() {
		// Returns false without starting anything when the simulation component is missing;
		// otherwise true is returned as soon as the worker starts, before any result exists.
		if (!SoftTissueSimulation.isInstalled()) {
			return false;
		}
		
		final ProgressMonitor progressMonitor = new ProgressMonitor(m_surgeryUI,"Soft Tissue Simulation in Progress","Please Wait",0,100);
		progressMonitor.setNote("");
		// A zero delay lets the monitor decide at once whether to pop up, instead of after Swing's
		// default wait.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setProgress(0);
		
		// All work runs on this thread and the caller returns immediately; the finally block
		// closes the monitor and releases the simulation on every exit path, including exceptions.
		Thread t = new Thread(() -> {
			SoftTissueSimulation sts = null;
			boolean goSimulate = true; 
			try {			
				LabeledTissueContainer ltc = m_surgeryContainer.generateLabeledVolumeDataForTissueSimulation();

				byte[] labels = ltc.getFullTissueArray();
				
				progressMonitor.setProgress(5);
				
				short[][] image = m_ImageController.getData();
				int 	  xs 	= m_ImageController.getSizeX();
				int 	  ys 	= m_ImageController.getSizeY();
				int 	  zs 	= m_ImageController.getSizeZ();
				float 	  pixelSize = (float) m_ImageController.getPixelSizeMM();
				// Cell size in millimetres, independent of the scan; e.g. at 0.2 mm voxels one 4
				// mm cell spans 20 voxels per axis.
				float 	  simulationRes = 4.0f; //Simulation resolution in mm
	
				SoftTissueSimulationVolume sv = new SoftTissueSimulationVolume(
					image, labels, xs, ys, zs, pixelSize, pixelSize, pixelSize, simulationRes
				);
				
				progressMonitor.setProgress(10);
				
				List<Integer> fixedLabels = new ArrayList<>();
				List<Integer> movingLabels = new ArrayList<>();
				
				// A label counts as fixed when its matrix differs from identity by under 1e-6 in
				// summed absolute entries; every other label is moving.
				for (Map.Entry<Integer,Matrix4d> labelAndMatrix : ltc.getMatrices().entrySet()) {
					if (isIdentity(labelAndMatrix.getValue())) {
						fixedLabels.add(labelAndMatrix.getKey());
					}
					else {
						movingLabels.add(labelAndMatrix.getKey());
					}
				}
	
				// Each moving label is separated from each fixed label pairwise, so m moving and f
				// fixed labels give m*f calls; the casts keep only the low 8 bits of each key.
				for (int movingLabel : movingLabels) {
					for (int fixedLabel : fixedLabels) {
						sv.separateLabels((byte)movingLabel, (byte)fixedLabel);
					}
				}
				
				progressMonitor.setProgress(15);

				if (goSimulate) {
					sts = new SoftTissueSimulation(sv);

					// Every label gets its matrix, identity ones included, before any update pass
					// runs.
					for (Map.Entry<Integer,Matrix4d> labelAndMatrix : ltc.getMatrices().entrySet()) {
						sts.setLabelTransformation((byte)(int)labelAndMatrix.getKey(), labelAndMatrix.getValue());
					}
							
					// Four update passes, with progress set to 20, 35, 50 and 65 before each.
					for (int i = 0; i < 4; i++){
						progressMonitor.setProgress(20+15*i);
						sts.updateSimulation();
					}
				}
				
				progressMonitor.setProgress(70);

				/*Simulate and render the proface mesh*/
				boolean createdDeformedProface = false;
				// Half the image width in millimetres, e.g. 500 voxels at 0.2 mm gives 50 mm; the
				// same value is added to all three translation components.
				float imageXSMM = (float)(m_ImageController.getSizeX()* m_ImageController.getPixelSizeMM()) * 0.5f;
				float imageYSMM = imageXSMM;
				float imageZSMM = imageXSMM;
				ArrayList<CImage> profaceImages = m_Img3DModule.getProfaceCImages();
				for(CImage proface: profaceImages){
					// M starts as the image's stored Euler rotation and offset translation; the
					// surface placement below is right-multiplied, so a vertex gets the placement
					// first and the image orientation second.
					javax.vecmath.Matrix4d M = new javax.vecmath.Matrix4d();
					M.setIdentity();
					{
						Transform3D orientationTfx = new Transform3D();
						orientationTfx.setIdentity();
							
						orientationTfx.setEuler(new Vector3d(
								proface.getDoubleAttrib(304),
								proface.getDoubleAttrib(305),
								proface.getDoubleAttrib(306)));
						orientationTfx.setTranslation(new Vector3d(
								proface.getDoubleAttrib(301) + imageXSMM,
								proface.getDoubleAttrib(302) + imageXSMM,
								proface.getDoubleAttrib(303) + imageXSMM));
		
						orientationTfx.get(M);
					}
					
					//only use the first surface position saved for this image
					for(SurfaceParams p : proface.getSurfaceParamsList()){
						// Placements saved for other images are skipped.
						if(proface.getImageID() != p.getImageID())
							continue;
						
						{
							Transform3D orientationTfx = new Transform3D();
							orientationTfx.setIdentity();
								
							orientationTfx.setEuler(new Vector3d(
									p.getRotX(),
									p.getRotY(),
									p.getRotZ()));
							orientationTfx.setTranslation(new Vector3d(
									p.getX(),
									p.getY(),
									p.getZ()));
		
							Matrix4d temp = new Matrix4d();
							orientationTfx.get(temp);
							M.mul(temp);
						}
						break;
					}
	
					// Each active overlay yields its own deformed overlay that keeps the source
					// texture coordinates, texture image and texture file.
					for(CSurfaceOverlay s : proface.getActiveCSurfaceOverlays()){
						float [] verticesOut = new float[s.getVerticesF().length];
						float [] verticesIn  = new float[verticesOut.length];

						Point3f[] vertices = s.getVerticesAsPoint3f();
						// Vertices are copied into new points before transforming, so the source
						// overlay keeps its coordinates; verticesIn is laid out as x, y, z per
						// vertex.
						for(int i=0;i<vertices.length;i++){			
							Point3f p = new Point3f(vertices[i]);	
							M.transform(p);		
							verticesIn[(i*3+0)]=p.x;
							verticesIn[(i*3+1)]=p.y;
							verticesIn[(i*3+2)]=p.z;
						}						
						
						// Cloned so the new overlay does not share the source overlay's index
						// array.
						int [] indices = s.getAllIndices().clone();
						
						float [] distancesOut = new float[verticesOut.length/3];
						Color color = new Color(255, 255, 255);
					
						// Fills verticesOut with deformed positions and distancesOut with one
						// value per vertex.
						sts.transformMesh(verticesIn, indices, verticesOut, distancesOut);
							
						// Null distances mean no heat-map colours are set, so the copied texture
						// is what shows.
						CSurfaceOverlay deformedProface = createNewOverlay(verticesOut, null, indices, color, null, null);
						deformedProface.setTexCoordsF(s.getTexCoordsF().clone());
						deformedProface.setTextureImage(s.getTextureImage().clone());
						deformedProface.getSurfaceOverlay().setTextureFile(s.getSurfaceOverlay().getTextureFile());
							
		        		CBoneSegment targetSegment = m_surgeryContainer.getRootSegment();
		        		// Saved against the root segment; the tree and browser are refreshed
		        		// before the model is told about the segment transform.
		        		SurfaceOverlayModel surfModel = m_surgeryContainer.saveTissueSimulationToOpStep(deformedProface, 17, "RxSoftTissueSimulation_", true, targetSegment);

		        		m_surgeryUI.refreshTreeNow();		        		
		        		m_surgeryUI.updateOperationStepObjectBrowser();	
		        		
			        	surfModel.segmentTransformChanged(targetSegment);
			        	createdDeformedProface = true;
				    }
				}
				progressMonitor.setProgress(80);

				MarchingCubes mc = generateBodyMesh(labels);
				
				progressMonitor.setProgress(90);

				// A copy, so verticesIn keeps the undeformed positions for the winding check
				// below.
				float []  verticesIn     = mc.getVerticesFloatCopy();
				int []	  indices        = mc.getIndices();
				
				float []  verticesOut    = new float[verticesIn.length];
				float []  distancesOut   = new float[verticesOut.length/3];
				
				if (goSimulate) {
					sts.transformMesh(verticesIn, indices, verticesOut, distancesOut);
				}
				else {
					verticesOut = mc.getVerticesFloatCopy();
					distancesOut = null;
				}

				// A triangle whose face normal points the other way after deformation (negative
				// dot product) has its first and third indices swapped, e.g. (a, b, c) becomes (c,
				// b, a), keeping winding consistent with the undeformed mesh.
				for (int i = 0; i < indices.length; i+=3) {
					int a = indices[i];
					int b = indices[i+1];
					int c = indices[i+2];
					Vector3f n0 = getNormal(verticesIn, a, b, c);
					Vector3f n1 = getNormal(verticesOut, a, b, c);
					
					if (n0.dot(n1) < 0.0f) {
						indices[i] = c;
						indices[i+2] = a;
					}
				}
				
				Color   color = new Color(255,255,255);
				// Distances are passed here, so the body surface gets heat-map colours.
				CSurfaceOverlay tissueCSurf = createNewOverlay(verticesOut, null, indices, color, distancesOut, null);

        		CBoneSegment targetSegment = m_surgeryContainer.getRootSegment();
        		SurfaceOverlayModel surfModel = m_surgeryContainer.saveTissueSimulationToOpStep(tissueCSurf, 16, "RxSoftTissueSimulation_", true, targetSegment);

        		m_surgeryUI.refreshTreeNow();
        		m_surgeryUI.updateOperationStepObjectBrowser();
        		surfModel.segmentTransformChanged(targetSegment);

				progressMonitor.setProgress(100);
			} catch(Exception e) {
			}
			finally {
				progressMonitor.close();
				if (sts != null) {
					sts.release();
				}
			}
		});
		t.start();
		
		return true;
	}
	
	/**
	 * Halves each dimension by averaging 2x2x2 blocks; e.g. 400 voxels per axis give 200. Result
	 * indices 0 and low-1 on every axis are never written and stay zero, and an odd last source
	 * row, column or slice is dropped.
	 */
	private static short[][] downsample(short[][] image, int xs, int ys, int zs) {
		int lowXS = xs / 2;
		int lowYS = ys / 2;
		int lowZS = zs / 2;
		short[][] temp = new short[lowZS][lowXS * lowYS];
	
		for (int z = 1; z < lowZS-1; z++) {
			for (int y = 1; y < lowYS-1; y++) {
				for (int x = 1; x < lowXS-1; x++) {
					int ix = xs*(y*2)+(x*2);
	
					// Eight short values summed in an int cannot overflow; the division by 8
					// truncates toward zero.
					int sum = image[z*2][ix] + image[z*2][ix+1] + image[z*2][ix+xs] + image[z*2][ix+xs+1];
					sum += image[z*2+1][ix] + image[z*2+1][ix+1] + image[z*2+1][ix+xs] + image[z*2+1][ix+xs+1];
					sum /= 8;
	
					temp[z][lowXS*y+x] = (short) sum;
				}
			}
		}
		
		return temp;
	}

	/**
	 * Builds an overlay from flat x, y, z arrays; normals, distances and original colours are each
	 * optional and skipped when null.
	 */
	public CSurfaceOverlay createNewOverlay(float[] vertices, float[] normals, int[] indices, Color color, float[] distanceMap, float[] origColors) {
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());

		surfaceOverlay.setVerticesF(vertices);
		surfaceOverlay.setAllIndices(indices);
		surfaceOverlay.setColor(color);
		surfaceOverlay.getSurfaceOverlay().setOverlayType(4);
		surfaceOverlay.getSurfaceOverlay().setModel("Simulated facial surface");
		surfaceOverlay.getSurfaceOverlay().setDataPosition(1);
		surfaceOverlay.getSurfaceOverlay().setCommentText("Simulated facial surface");

		if (distanceMap != null) {
			float[] surfaceColors = new float[vertices.length];
			
			Color3f[] heatMap = SimpleHeatmap.getHeatmap(1024);
			// Entry 0 becomes mid grey, the fallback colour for near-zero distances.
			heatMap[0] = new Color3f(0.5f, 0.5f, 0.5f);
	
			// Distances map linearly onto the 1024 entries over 0 to 10: e.g. 2.5 gives ix = 1024
			// * 2.5 * 0.1 = 256; 10 or more clamps to 1023 and negatives clamp to 0.
			float maxDist = 10.0f;
			float onePerMaxDist = 1.0f / maxDist;

			for (int i = 0; i < distanceMap.length; i++) {
				int ix = (int) (heatMap.length * distanceMap[i] * onePerMaxDist);
				if (ix >= heatMap.length) {
					ix = heatMap.length - 1;
				}
				if (ix < 0) {
					ix = 0;
				}
				Color3f c = heatMap[ix];
				// Indices below 5, i.e. distances under about 0.049, take the original vertex
				// colour when given, else grey.
				if (ix < 5) {
					if (origColors != null){
						c.x = origColors[3*i];
						c.y = origColors[3*i+1];
						c.z = origColors[3*i+2];
					}
					else{
						c = heatMap[0];
					}
				}
				surfaceColors[i*3] = c.x;
				surfaceColors[i*3+1] = c.y;
				surfaceColors[i*3+2] = c.z;
			}
			surfaceOverlay.setSurfaceColorsF(surfaceColors);
		}
		
		if (normals != null) {
			surfaceOverlay.setNormalsF(normals);
		}
		
		return surfaceOverlay;
	}

	/**
	 * For each interior voxel equal to 0, writes 0 into its eight diagonal neighbours (offset ±1
	 * on all three axes); reads come from the input and writes go to a copy, so zeros spread one
	 * step per call.
	 */
	byte[][] erode(byte[][] image, int xs, int ys, int zs) {
		byte[][] output = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			output[z] = (byte[])image[z].clone();
		}
	
		for (int z = 1; z < zs-1; z++) {
			for (int y = 1; y < ys-1; y++) {
				for (int x = 1; x < xs-1; x++) {
					boolean IHaveABlackNeighbour = (image[z][xs*y+x] == 0);
					if (IHaveABlackNeighbour) {
						for (int k = -1; k <= 1; k+=2) {
							for (int j = -1; j <= 1; j+=2) {
								for (int i = -1; i <= 1; i+=2) {
									output[z+k][xs*(y+j)+(x+i)]=0;
								}
							}
						}
					}
				}
			}
		}
		return output;
	}

	/**
	 * For each interior voxel equal to 1, writes 1 into its full 3x3x3 neighbourhood; reads come
	 * from the input and writes to a copy, so marks made in this pass do not spread further within
	 * it.
	 */
	byte[][] dilate(byte[][] image, int xs, int ys, int zs) {
		byte[][] output = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			output[z] = (byte[])image[z].clone();
		}
	
		for (int z = 1; z < zs-1; z++) {
			for (int y = 1; y < ys-1; y++) {
				for (int x = 1; x < xs-1; x++) {
					boolean IHaveAWhiteNeighbour = (image[z][xs*y+x] == 1);
					if (IHaveAWhiteNeighbour) {
						for (int k = -1; k <= 1; k++) {
							for (int j = -1; j <= 1; j++) {
								for (int i = -1; i <= 1; i++) {
									output[z+k][xs*(y+j)+(x+i)]=1;
								}
							}
						}
					}
				}
			}
		}
	
		return output;		
	}

	/**
	 * Keeps the head while clearing the air around it: a per-slice flood fill marks background
	 * connected to corner (0, 0), and voxels outside that background are copied. Enclosed values
	 * below 600 become 1000, so marching cubes at 600 treats interior cavities as solid.
	 */
	short[][] extractBody(short[][] image, int xs, int ys, int zs) {
		short[][] body;
		byte[][] visz;
		short threshold = 600;
	
		body = new short[zs][];
		visz = new byte[zs][];
		for (int z = 0; z < zs; z++) {
			body[z] = new short[xs * ys];
			visz[z] = new byte[xs * ys];
		}

		for (int z = 0; z < zs; z++) {
			// Parallel stacks hold pending x and y; a pixel is marked visited when pushed, so none
			// is pushed twice.
			Stack<Integer> xStack = new Stack<Integer>();
			Stack<Integer> yStack = new Stack<Integer>();
	
			xStack.push(0);
			yStack.push(0);
			visz[z][0] = 1;
	
			while (!xStack.empty()) {
	
				int x = xStack.pop();
				int y = yStack.pop();
	
				// Eight-connected fill: only pixels below the threshold that lie inside the slice
				// are visited.
				for (int j = -1; j <= 1; j++) {
					for (int i = -1; i <= 1; i++) {
						if ((i != 0) || (j != 0)) {
							int x_n = x + i;
							int y_n = y + j;
	
							if ((x_n >= 0) && (x_n < xs) && (y_n >= 0) && (y_n < ys)) {
								if ((visz[z][xs * y_n + x_n] == 0)
										&& (image[z][xs * y_n + x_n] < threshold)) {
									visz[z][xs * y_n + x_n] = 1;
									xStack.push(x_n);
									yStack.push(y_n);
								}
							}
						}
					}
				}
			}
		}
	
		// visz is promising now except for small holes below the facial features
		visz = dilate(visz, xs, ys, zs);
	
		for (int z = 0; z < zs; z++) {
			for (int i = 0; i < xs * ys; i++) {
				if (visz[z][i] == 0) {
					short val = image[z][i];
					// white out blue so it doesn't get downsampled to dark.
					// otherwise it will make holes in the body surface
					if (val < threshold) {
						val = 1000;
					}
					body[z][i] = val;
				}
			}
		}
	
		//
		// extract the head once again using visz
	
		visz = erode(visz, xs, ys, zs);
		visz = erode(visz, xs, ys, zs);
	
		for (int z = 0; z < zs; z++) {
			for (int i = 0; i < xs * ys; i++) {
				// Only voxels still 0 are filled, so this pass adds the band between the dilated
				// and eroded background with raw values, keeping values under 600 unchanged.
				if (body[z][i] == 0 && visz[z][i] == 0) {
					short val = image[z][i];
	
					body[z][i] = val;
				}
			}
		}
	
		return body;
	}

	/**
	 * Downsamples, extracts the body and runs marching cubes at iso level 600 with voxel size
	 * doubled to match the half-resolution grid; returns null when no triangle is produced.
	 */
	private MarchingCubes generateBodyMesh(byte[] labels) {
		short[][] image = m_ImageController.getData();
		int 	  xs 	= m_ImageController.getSizeX();
		int 	  ys 	= m_ImageController.getSizeY();
		int 	  zs 	= m_ImageController.getSizeZ();
		double 	  pixelSize = m_ImageController.getPixelSizeMM();

		short[][] temp = downsample(image, xs, ys, zs);
		short[][] body = extractBody(temp, xs/2, ys/2, zs/2);
		
		MarchingCubes mc = new MarchingCubes(false, null);

		mc.GenerateSurface(body, (short)600, xs/2, ys/2, zs/2, 0, xs/2, 0, ys/2, 0, zs/2, (float)pixelSize*2, (float)pixelSize*2,(float) pixelSize*2);

		float[] vertices = mc.getVerticesFloatCopy();
		float offset = (float)(pixelSize*1.0);
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] += offset;
		}
		Color   color = new Color(153,153,153);

		if (mc.getIndices().length == 0) {
			return null;
		}
		return mc;
	}

	/**
	 * Vertex indices are scaled by 3 to reach x, y, z in the flat array; the result is (b - a) x
	 * (c - a) normalised, so its direction follows the triangle's winding.
	 */
	private Vector3f getNormal(float[] vertices, int a, int b, int c) {
		Vector3f ab = new Vector3f();
		Vector3f ac = new Vector3f();
	
		a *= 3;
		b *= 3;
		c *= 3;
	
		ab.x = vertices[b] - vertices[a];
		ab.y = vertices[b + 1] - vertices[a + 1];
		ab.z = vertices[b + 2] - vertices[a + 2];
	
		ac.x = vertices[c] - vertices[a];
		ac.y = vertices[c + 1] - vertices[a + 1];
		ac.z = vertices[c + 2] - vertices[a + 2];
	
		Vector3f n = new Vector3f();
		n.cross(ab, ac);
		// For a degenerate triangle the cross product is zero and normalising yields NaN
		// components, so the caller's dot test is false and the indices stay as they are.
		n.normalize();
	
		return n;
	}
	
	/**
	 * Sums absolute differences from identity over all 16 entries; e.g. a pure translation of
	 * 0.001 gives 0.001, far above 1e-6, so the matrix is not identity.
	 */
	private boolean isIdentity(Matrix4d M) {
		Matrix4d I = new Matrix4d();
		I.setIdentity();
		I.sub(M);
		
		double sum = 0.0;
		
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 4; i++) {
				sum += Math.abs(I.getElement(i, j));
			}
		}
		
		return (sum < 1.0e-6);
	}
}
