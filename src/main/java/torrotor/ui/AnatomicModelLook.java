/*
 * Switches segmented surface models in the 3D view between their normal look and an "anatomic"
 * look tied to the ray-traced volume. colorModels first indexes the visible active overlays by
 * overlay ID, then maps IO scan and tooth mesh vertices into voxel coordinates of the loaded
 * volume. Next it walks the renderer's controlled shapes: bone and airway models either get their
 * stored appearance and colors back or get volume-sampled per-vertex colors plus a GLSL shader
 * appearance, and segmented teeth get a bright material. setColors writes each color array into
 * the indexed geometry. The background color and a Java3D or ray-tracing refresh follow, so the
 * steps must run in this order.
 */
package torrotor.ui;

import com.sun.j3d.utils.shader.StringIO;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttribute;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import belsatec.ui.QuickColorChooser;

import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;

public class AnatomicModelLook {

	/**
	 * Returns false only when switching on finds no visible overlay whose comment text starts with
	 * "maxillary" or "mandible", after showing an information dialog; every other path returns
	 * true. Turning off (on == false) never needs such a model.
	 */
	public static boolean colorModels(RendererPanelRT rendererPanel, ImplantPlanModel planModel, ImageController controller, CubeRenderer cubeRenderer,  boolean on) {

		// get all active overlays 
		HashMap<Integer, String> types = new HashMap<>();
		// Keeps each visible overlay model by ID so that turning off can rebuild its appearance
		// and colors later in the loop.
		HashMap<Integer, SurfaceOverlayModel> overlays = new HashMap<>();
		// Holds voxel-space vertex arrays keyed by overlay ID, filled from the IO scan and tooth
		// switches below and read when bone and airway vertices are sampled.
		HashMap<Integer, Point3f[]> coords = new HashMap<>();
		
		boolean has_models = false;
		HashMap<Integer,SurfaceOverlayModel> models = planModel.getActiveSurfaceOverlaysOnly();			
		for (SurfaceOverlayModel implant: models.values()) {
			if (implant.isVisible()) {
				implant.getSurfaceOverlay().getOverlayType();
				
				int overlay_id = implant.getSurfaceOverlay().getSurfaceOverlay().getSurfaceOverlayID();
				types.put(overlay_id, implant.getCommentText());
				overlays.put(overlay_id, implant);
				// The match is a case-insensitive prefix on the comment text; overlays with null
				// text are still indexed but never count as models.
				if (implant.getCommentText()!=null && (implant.getCommentText().toLowerCase().startsWith("maxillary") || implant.getCommentText().toLowerCase().startsWith("mandible")))
					has_models = true;
			}
		}

		// The check only blocks enabling; disabling continues even with no segmented model, so
		// colors can still be restored.
		if (!has_models && on) {
			JOptionPane.showMessageDialog(null,"Anatomic Rendering Mode is only available with segmented models. \nPlease segment volume first with Romexis Smart Tools." ,"", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		Vector<ControlledOverlay3D> cs = rendererPanel.getCubeRenderer().getControlledShapes();
		// When no volume data is loaded, voxel size and dimensions fall back to 0.0 instead of
		// being read from the ray tracer data.
		short[][] data = rendererPanel.m_RayTracingPanel.getData();

		
		double ps = data!=null ? rendererPanel.m_RayTracingPanel.getRayTracerData().m_VoxelSize : 0.0;
		double xsize =  data!=null ? 	rendererPanel.m_RayTracingPanel.getRayTracerData().m_VoxelsX : 0.0;
		double ysize =  data!=null ?			rendererPanel.m_RayTracingPanel.getRayTracerData().m_VoxelsY : 0.0;
		double zsize =  data!=null ?			rendererPanel.m_RayTracingPanel.getRayTracerData().m_VoxelsZ : 0.0;

		
		// Both ray tracer effects follow the requested mode directly, so they are set before any
		// shape is touched.
		rendererPanel.m_RayTracingPanel.m_DoDistanceBlur = on;
		rendererPanel.m_RayTracingPanel.getRayTracer().m_LightBump = on;
		

		
		// transform IO scan and tooth coordinates into voxel space
		CubeRenderer cr = rendererPanel.getCubeRenderer();
		
		// fix IOScan
		Switch s = cr.getIOScanSwitch();
		if (s!=null) {
			Enumeration<Node> e =s.getAllChildren();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o==null) continue;
				if (o instanceof BranchGroup) {
					BranchGroup bg = (BranchGroup)o;
					if (bg.getChild(0)!=null && bg.getChild(0) instanceof TransformGroup) {
						// The first child is treated as a ControlledOverlay3D so that both its
						// world transform and its overlay ID can be read.
						ControlledOverlay3D tg = (ControlledOverlay3D)bg.getChild(0);
						Transform3D tfidms = new Transform3D();
						tg.getTransform(tfidms);
						
						Shape3D overlayShape = tg.getShape();

						GeometryArray g = (GeometryArray)overlayShape.getGeometry();
						
						int vc = g.getVertexCount();
						Point3f[] coords3f = new Point3f[vc];
						for (int i=0; i<vc; i++) {
							coords3f[i] = new Point3f();
						}
						
						// By-reference geometry exposes its coordinate array as packed x,y,z
						// floats, read three per vertex; otherwise the coordinates are copied into
						// the preallocated points.
						if ((g.getVertexFormat() & GeometryArray.BY_REFERENCE)>0) {
							float[] cc = g.getCoordRefFloat();
							for (int i=0; i<vc; i++) {
								coords3f[i].x = cc[i*3+0];
								coords3f[i].y = cc[i*3+1];
								coords3f[i].z = cc[i*3+2];
							}
						}
						else {
							g.getCoordinates(0, coords3f); // in 3d
						}
						
						// convert to voxel space
						if (coords3f!=null)
						for (int j=0; j<coords3f.length; j++) {
							// Applies the overlay transform, divides by the voxel size, then flips
							// z. Example: with voxel size 0.2 and zsize 400, a transformed z of 10
							// becomes voxel 50, then 399 - 50 = 349.
							tfidms.transform(coords3f[j]);
							coords3f[j].z = coords3f[j].z / (float)ps;
							coords3f[j].y = coords3f[j].y / (float)ps;
							coords3f[j].x = coords3f[j].x / (float)ps;
							coords3f[j].z = (float)(zsize-1.0) - coords3f[j].z; // flip z inner	
						}
						
						int oid= tg.getOverlayID();
						coords.put(oid, coords3f);
						
					}
				}
			}
		}
		
		// fix teeth
		s = cr.getToothSwitch();
		if (s!=null) {
			Enumeration<Node> e =s.getAllChildren();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o==null) continue;
				if (o instanceof BranchGroup) {
					BranchGroup bg = (BranchGroup)o;
					if (bg.getChild(0)!=null && bg.getChild(0) instanceof TransformGroup) {
						ControlledOverlay3D tg = (ControlledOverlay3D)bg.getChild(0);
						Transform3D tfitms = new Transform3D();
						tg.getTransform(tfitms);
						
						Shape3D overlayShape = tg.getShape();

						GeometryArray g = (GeometryArray)overlayShape.getGeometry();

						// The helper may return null; such a tooth then gets no voxel-space entry
						// in coords.
						Point3f[] coords3f = RxMeshTools.getCoordinateArray(g);
						
						// convert to voxel space
						if (coords3f!=null) {
							for (int j=0; j<coords3f.length; j++) {
								tfitms.transform(coords3f[j]);
								coords3f[j].z = coords3f[j].z / (float)ps;
								coords3f[j].y = coords3f[j].y / (float)ps;
								coords3f[j].x = coords3f[j].x / (float)ps;
								coords3f[j].z = (float)(zsize-1.0) - coords3f[j].z; // flip z inner	
							}
							
							int oid= tg.getOverlayID();
							coords.put(oid, coords3f);
						}
						
					}
				}
			}
		}

		
		// Every controlled shape is visited; visible non-tooth shapes go through bone/airway
		// handling, and segmented teeth go through the separate branch further down.
		for (ControlledOverlay3D c : cs) {
			if (c instanceof ControlledOverlay3D) {
				if (c.isVisible() && !c.isSegmentedTooth()) {
					Shape3D shape = c.getShape();
					Geometry geom = shape.getGeometry();
					c.getColor();
					
					int oid = c.getOverlayID();
					String type = types.get(oid);
					boolean isAirways = false;
					boolean isBoneModel = false;
					
					if (type!=null) {
						// Classification comes only from the overlay's comment text. Airways are
						// "airway…", anything containing "sinus", or "soft tissue…"; bone is
						// "maxilla…", "mandible…" or "skull…". All other shapes are left
						// untouched.
						isAirways = type.toLowerCase().startsWith("airway") || type.toLowerCase().contains("sinus") || type.toLowerCase().startsWith("soft tissue");
						isBoneModel = type.toLowerCase().startsWith("maxilla") || type.toLowerCase().startsWith("mandible") || type.toLowerCase().startsWith("skull");
					}

					if (!isAirways && !isBoneModel)
						continue;
					
					int vc = ((GeometryArray)geom).getVertexCount();
					if (!on) {
						// restore color
						// appearance
						SurfaceOverlayModel som = overlays.get(oid);
						// Restores the overlay's standard appearance built from its own color,
						// replacing any shader appearance set while the mode was on.
						Appearance appearance = som.getAppearance(som.getColor());
						shape.setAppearance(appearance);
						
						// Without stored per-vertex surface colors, every vertex gets the
						// overlay's single color, repeated vc times as r,g,b.
						if (som.getSurfaceOverlay().getSurfaceColorsF()==null) {
							// set color
							float[] colors = new float[vc * 3];
							Color3f surfaceColor = new Color3f(som.getColor());
							for (int i = 0; i < colors.length / 3; i++) {								
								colors[3 * i] = surfaceColor.x;
								colors[3 * i + 1] = surfaceColor.y;
								colors[3 * i + 2] = surfaceColor.z;
							}

							setColors(geom, colors);
						}
						else
							setColors(geom, som.getSurfaceOverlay().getSurfaceColorsF());
					}
					
					if (on)
					{
						float[] colors = null;
								
						int indices_count = 0;
						int[] indices =  null;
						// Only the two indexed triangle types supply indices. Any other geometry
						// keeps indices_count at 0 and is just logged below.
						if (geom instanceof IndexedTriangleStripArray) {
							IndexedTriangleStripArray ta = (IndexedTriangleStripArray)geom;
							vc = ta.getVertexCount();
							 indices_count = ta.getIndexCount();
							 indices = new int[indices_count];
							ta.getCoordinateIndices(0, indices);
						}
						if (geom instanceof IndexedTriangleArray) {
							IndexedTriangleArray ta = (IndexedTriangleArray)geom;
							vc = ta.getVertexCount();
							 indices_count = ((IndexedGeometryArray) geom).getIndexCount();
							 indices = new int[indices_count];
							((IndexedGeometryArray) geom).getCoordinateIndices(0, indices);
						}
						
						if (indices_count>0) {
							// sample voxel values at the model vertices
							double minx = 99999;
							double miny = 99999;
							double minz = 99999;
							double maxx = -99999;
							double maxy = -99999;
							double maxz = -99999;
							// Values are written per vertex index, so a vertex shared by several
							// triangles is simply re-sampled to the same value. The bounding
							// min/max values are gathered but not used afterwards.
							Point3f[] coords_model = coords.get(oid);							
							float[] modulos = new float[vc];
							for (int v=0; v<indices.length; v++) {
								int indi = indices[v];
								Point3f p = coords_model[indices[v]];
								double x = p.x;
								double y = p.y;
								double z = p.z;
								
								if (x<minx) minx = x;
								if (x>maxx) maxx = x;
								if (y<miny) miny = y;
								if (y>maxy) maxy = y;
								if (z<minz) minz = z;
								if (z>maxz) maxz = z;
								
								// Sampling needs a one-voxel margin on every axis so interpolation
								// stays inside the data array. The sampled value is divided by
								// 1024, so a sample of 512 gives a gray level of 0.5.
								if (x>=1 && x<xsize-1 && y>=1 && y<ysize-1 && z>=1 && z<zsize-1) {
									int ix = (int)x;
									int iy = (int)y;
									int iz = (int)z;
									double vv = StitchDialog.interpBIL(x, y, z, (int)xsize, (int)ysize, data);
									
									modulos[indi] = ((float)vv)/1024;
								}
								else {
									// Vertices outside the volume margin get 1, i.e. full white in
									// the gray colors below.
									modulos[indi] = 1; // outside the volume
								}
							}
							
							colors = new float[3 * vc]; 
							for ( int i = 0; i < vc; i++) {								
								// Airway models ignore the sampled values and use a fixed bluish
								// color whose blue part exceeds 1; bone models use the sampled
								// gray level on all three channels.
								if (isAirways) {
									colors[i * 3 + 0] = 0.6f;
									colors[i * 3 + 1] = 0.6f;
									colors[i * 3 + 2] = 1.1f;
								}
								else {
									colors[i * 3 + 0] = modulos[i];
									colors[i * 3 + 1] = modulos[i];
									colors[i * 3 + 2] = modulos[i];
								}
							}

							
							
							
							ShaderAppearance sApp = null;
							
							String vertexProgram = null;
							String fragmentProgram = null;
							
							GLSLShaderProgram anatomicSP = null;
							Color3f eColor = new Color3f(0,0,0);
							Color3f sColor = new Color3f(1f, 0.9f, 0.8f);
							Color3f objColor = new Color3f(0.8f, 0.7f, 0.6f);
							
							// Passed to the shader as the "cloudFactor" attribute: 1 for bone, 0.4
							// for airways. Airways also get bluish specular and white object
							// colors.
							Float test_v = 1f;
							
							if(isAirways) {
								test_v = 0.4f;
								sColor = new  Color3f(0.6f, 0.6f,  1f);
								objColor = new Color3f(1f, 1f,1f);
							}
													
							sApp = new ShaderAppearance();					
							
							sApp.setCapability(23);

							
							Material ma = new Material(objColor,eColor,objColor, sColor,  2f);					
							
							sApp.setMaterial(ma);

							
							
							SourceCodeShader[] shaders = new SourceCodeShader[2];
							try {
								// Shader sources are read from resources on every call for every
								// matching shape; a read failure is rethrown unchecked and aborts
								// the whole method.
								vertexProgram = StringIO.readFully(ResImg3D.class.getResource("glsl_shader/anatomic.vert"));
								fragmentProgram = StringIO.readFully(ResImg3D.class.getResource("glsl_shader/anatomic.frag"));
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
							shaders[0] = new SourceCodeShader(SourceCodeShader.SHADING_LANGUAGE_GLSL, SourceCodeShader.SHADER_TYPE_VERTEX, vertexProgram);
							shaders[1] = new SourceCodeShader(SourceCodeShader.SHADING_LANGUAGE_GLSL, SourceCodeShader.SHADER_TYPE_FRAGMENT, fragmentProgram);

							anatomicSP = new GLSLShaderProgram();
							anatomicSP.setShaders(shaders);
							sApp.setShaderProgram(anatomicSP);
							
							

							String[] shaderAttrNames = {"cloudFactor"};
							Object[] shaderAttrValues = {test_v};
							// Attribute names are registered on the program, and values with the
							// same names are then supplied through the appearance's attribute set.
							anatomicSP.setShaderAttrNames(shaderAttrNames);

							ShaderAttributeSet shaderAttributeSet = new ShaderAttributeSet();
							for (int i=0; i<shaderAttrNames.length; i++) {
								ShaderAttribute shaderAttribute =
										new ShaderAttributeValue(shaderAttrNames[i], shaderAttrValues[i]);
								shaderAttributeSet.put(shaderAttribute);
							}
							sApp.setShaderAttributeSet(shaderAttributeSet);
							
							// Both bone and airway shapes become half transparent with blended
							// transparency.
							TransparencyAttributes tat = new TransparencyAttributes();
							tat.setTransparency( 0.5f);
							tat.setTransparencyMode( TransparencyAttributes.BLENDED);
							
							sApp.setTransparencyAttributes(tat);
							
							shape.setAppearance(sApp);
							
							

							// set color
														
							setColors(geom, colors);
						}
						else 
							RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
					}
				}
				// This check is separate from the branch above, so teeth are handled whether or
				// not they are visible.
				if (c.isSegmentedTooth()) { // different material and lights fix for the tooth model

					int oid = c.getOverlayID();
					Shape3D shape = c.getShape();
					Geometry geom = shape.getGeometry();
					int vc = ((GeometryArray)geom).getVertexCount();
					if (!on) {
						// restore color
						// appearance
						SurfaceOverlayModel som = overlays.get(oid);
						// A tooth may be missing from the visible active overlays; such a tooth
						// keeps its current look when the mode is turned off.
						if (som!=null) {
							Appearance appearance = som.getAppearance(som.getColor());
							shape.setAppearance(appearance);

							// set color
							float[] colors = new float[vc * 3];
							Color3f surfaceColor = new Color3f(som.getColor());
							for (int i = 0; i < colors.length / 3; i++) {								
								colors[3 * i] = surfaceColor.x;
								colors[3 * i + 1] = surfaceColor.y;
								colors[3 * i + 2] = surfaceColor.z;
							}

							setColors(geom, colors);
						}
						// In off mode a tooth only gets its colors restored; the bright-material
						// setup below is skipped.
						continue;
					}
					
					if (geom instanceof IndexedTriangleArray) {
						IndexedTriangleArray ta = (IndexedTriangleArray)geom;
						vc = ta.getVertexCount();
					}
					if (geom instanceof IndexedTriangleStripArray) {
						IndexedTriangleStripArray ta = (IndexedTriangleStripArray)geom;
						vc = ta.getVertexCount();
					}
					// Changes the material already on the shape in place. With AMBIENT_AND_DIFFUSE
					// as color target, the per-vertex value 1.45 drives both ambient and diffuse
					// lighting.
					if (vc>0) {						
						Color3f ambientColor = new Color3f(0.9f, 0.9f, 0.9f );
						Color3f diffuseColor = new Color3f(1f, 1f, 1f );
						Color3f specularColor = new Color3f(2f, 2f, 2f );
						Appearance a = shape.getAppearance();
						Material m = a.getMaterial();
						m.setAmbientColor(ambientColor);
						m.setDiffuseColor(diffuseColor);
						m.setSpecularColor(specularColor);
						m.setShininess(16f);
						m.setColorTarget(Material.AMBIENT_AND_DIFFUSE );
						float[] colors = new float[3 * vc]; 
						for ( int i = 0; i < vc; i++) {								
							colors[i * 3 + 0] = 1.45f;
							colors[i * 3 + 1] = 1.45f;
							colors[i * 3 + 2] = 1.45f;
						}

						setColors(geom, colors);
					}
					
				}
			}
		}

		// The ray-tracing background uses the dark-mode color while the mode is on and black
		// otherwise.
		rendererPanel.getRayTracingPanel().m_BGColor = on ? QuickColorChooser.DARK_MODE : Color.BLACK;

		// Enabling refreshes Java3D at once, then again from a background thread once the cube
		// renderer has a depth raster.
		if (on) {
			rendererPanel.updateJava3D();

			// wait for the depth raster before refreshing the Java3D view again
			Thread waiter = new Thread(() -> {
				// Polls every 100 ms with no timeout, so the second refresh happens only if the
				// depth raster ever becomes non-null.
				while(cubeRenderer.m_DepthRaster==null)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				rendererPanel.updateJava3D();

			});

			waiter.start();
		}
		else
			rendererPanel.updateRaytracing();
				
			
		return true;
	}

	/**
	 * Writes a packed r,g,b array, expected to hold three floats per vertex, into indexed triangle
	 * or strip geometry. Other geometry types are silently ignored.
	 */
	private static void setColors(Geometry geom, float[] colors) {
		if (geom instanceof IndexedTriangleStripArray) {
			IndexedTriangleStripArray ta = (IndexedTriangleStripArray)geom;
			// By-reference geometry takes the array itself as its color buffer; otherwise the
			// colors are copied starting at vertex 0.
			if ((ta.getVertexFormat() & IndexedTriangleStripArray.BY_REFERENCE)>0) {
				ta.setColorRefFloat(colors);
			}
			else {
				ta.setColors(0, colors);
			}
		}
		if (geom instanceof IndexedTriangleArray) {
			IndexedTriangleArray ta = (IndexedTriangleArray)geom;

			// BY_REFERENCE is the same flag inherited from GeometryArray, so testing it through
			// the strip class works for triangle arrays too.
			if ((ta.getVertexFormat() & IndexedTriangleStripArray.BY_REFERENCE)>0) {
				ta.setColorRefFloat(colors);
			}
			else {
				ta.setColors(0, colors);
			}
		}
	}

}
