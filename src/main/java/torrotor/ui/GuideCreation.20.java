/*
 * Tints each visible dental-model mesh by how its vertex normals face the insertion direction, and
 * restores the mesh afterwards. calcInsertionDirectionTriangleColoring takes a one-time backup of
 * vertex colors, appearance and material colors. It then writes a red-to-yellow-to-green color per
 * vertex and dims vertices whose selection bit is clear. setOriginalColors puts that backup back,
 * or repaints the mesh in the overlay's own color if no backup was ever taken. Both methods read
 * m_InsertionDirection, m_useInnerSurface and m_SelectedTriangles, which must be set before
 * coloring runs.
 */
package torrotor.ui;
import java.awt.Color;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBox;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.RxLogWriter;
import sellemex.tools.RxMeshTools;

public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

	JCheckBox 			m_useInnerSurface;
	RendererPanelRT		m_RendererPanel;
	/**
	 * Given in world space; each shape converts it into its own model space before use.
	 */
	Vector3d			m_InsertionDirection;	
	float[]				m_ColorBackup;

	/**
	 * Indexed by vertex number, not triangle number; bit 0x01 marks the entry as selected. When
	 * non-null it must hold at least as many entries as the mesh has vertices.
	 */
	byte[] m_SelectedTriangles;

	/**
	 * A single backup, filled only while m_OriginalAppearance is null, so it comes from the first
	 * matching shape on the first coloring call. setOriginalColors reuses the same arrays for
	 * every shape.
	 */
	Appearance m_OriginalAppearance;
	float[] m_OriginalColors;
	Color3f m_OriginalAmbientColor;
	Color3f m_OriginalDiffuseColor;
	Color3f m_OriginalSpecularColor;


	
	private void calcInsertionDirectionTriangleColoring() {
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

		for (ControlledOverlay3D c : cs) {
			RxLogWriter.LOG.debug("ControlledShape3D:" +c.getClass().getName());			

			if(c instanceof ControlledOverlay3D 
					&& (c.isDentalModel())
					&& c.isVisible()) {
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();

				if(geom instanceof IndexedTriangleArray) {
					IndexedTriangleArray ta = (IndexedTriangleArray) geom;
					
					int vc = ta.getVertexCount();
					float[] normals = getNormals(ta);
					float[] colors = new float[3 * vc];

					// The backup is never cleared here or in setOriginalColors, so later calls
					// keep the first snapshot.
					if(m_OriginalAppearance == null) {
						m_OriginalAppearance = shape.getAppearance();
						m_OriginalColors = new float[3 * vc];

						// 0x80: colors are stored by reference
						if((ta.getVertexFormat() & 0x80) > 0) {
							float[] o = ta.getColorRefFloat();
							// Copied rather than kept, because the by-reference array is replaced
							// with the new colors below.
							System.arraycopy(o, 0, m_OriginalColors, 0, o.length);
						} else {
							ta.getColors(0, m_OriginalColors);
						}
						
						m_OriginalAmbientColor = new Color3f();
						m_OriginalDiffuseColor = new Color3f();
						m_OriginalSpecularColor = new Color3f();
						
						shape.getAppearance().getMaterial().getAmbientColor(m_OriginalAmbientColor);
						shape.getAppearance().getMaterial().getDiffuseColor(m_OriginalDiffuseColor);
						shape.getAppearance().getMaterial().getSpecularColor(m_OriginalSpecularColor);
					}
					
					// Copied so that negating or transforming it never changes the shared
					// m_InsertionDirection.
					Vector3d direction = new Vector3d(m_InsertionDirection);
					 
					if(m_useInnerSurface.isSelected()) {
						direction.scale(-1.0d);
					}
					
					// The inverted overlay transform carries the direction into the mesh's own
					// coordinates, where the normals live. Transforming a Vector3d applies
					// rotation and scale but no translation.
					Transform3D xform = new Transform3D();
					c.getTransform(xform);
					xform.invert();
					xform.transform(direction);
					direction.x = -direction.x;
					direction.y = -direction.y;
					direction.z = -direction.z;

					Vector3d normal = new Vector3d();
					for(int i=0;i<vc;++i) {
						normal.x = normals[i * 3 + 0];
						normal.y = normals[i * 3 + 1];
						normal.z = normals[i * 3 + 2]; 
						
						// A dot product at or below 0 becomes 0, then is divided by pi/2 and
						// capped at 0.5. A dot of 0.5 gives about 0.318.
						double dir = direction.dot(normal);
						
						if(dir < 0.0d) {
							dir = 0.0d;
						}
						dir /= 0.5 * Math.PI;

						if(dir > 0.5) {
							dir = 0.5;
						}
						
						float fr = 0.0f;
						float fg = 1.0f;
						float fb = 0.0f;
						
						// 0 gives red (1,0,0), 0.25 gives yellow (1,1,0) and 0.5 gives green
						// (0,1,0). Worked example: 0.318 gives (0.318-0.25)*4 = 0.27, so red is
						// 0.73 and green is 1. Any dot of about 0.785 or more is pure green.
						if(dir > 0.25) {
							dir -= 0.25;
							dir *= 4.0;
							
							fr = (float) (1.0d - dir);
						} else {
							dir *= 4.0;
							
							fr = 1.0f;
							fg = (float) dir;
						}
						
						colors[i * 3 + 0] = fr;
						colors[i * 3 + 1] = fg;
						colors[i * 3 + 2] = fb;
			
						if(m_SelectedTriangles != null) {
							int tri = i;
							// Dim vertices that are not selected
							if((m_SelectedTriangles[tri] & 0x01) == 0) {
								// Dividing by 3 keeps the hue but darkens it, so pure green
								// becomes (0,0.33,0).
								colors[i * 3 + 0] /= 3.0f;
								colors[i * 3 + 1] /= 3.0f;
								colors[i * 3 + 2] /= 3.0f;
							}
						}
					}

					// If a material is present, its colors are set to fixed grays with a white
					// specular. If it is missing, a fresh appearance built from the overlay color
					// replaces it.
					Appearance a = shape.getAppearance();
					if(a != null) {
						Material m = a.getMaterial(); 
						if(m != null) {
							shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
							shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
							shape.getAppearance().getMaterial().setSpecularColor(1.0f, 1.0f, 1.0f);
						} else {
							RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Material is null!" + c.getColor());
							a = RxMeshTools.createIOScanAppearance(c.getColor());
							
							shape.setAppearance(a);
						}
					} else {
						RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Appearance is null!" + c.getColor());
						a = RxMeshTools.createIOScanAppearance(c.getColor());
						shape.setAppearance(a);
					}
						
					// The write uses the same storage mode that was tested when the backup was
					// taken.
					if((ta.getVertexFormat() & 0x80) > 0) {
						ta.setColorRefFloat(colors);
					} else {
						ta.setColors(0, colors);
					}
					
					m_ColorBackup = null;
					
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName()+":"+vc);
				} else {
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
				}
			}
		}
	}

	/**
	 * Reverses the coloring for every visible dental model. It depends on whether
	 * calcInsertionDirectionTriangleColoring ever stored a backup.
	 */
	private void setOriginalColors() {
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

		for (ControlledOverlay3D c : cs) {
			if(c instanceof ControlledOverlay3D && (c.isDentalModel()) && c.isVisible()) {
				RxLogWriter.LOG.debug("ControlledShape3D:" +c.getClass().getName());			
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();
				 
				Color orig= c.getColor();
				
				// Converts 0-255 AWT channels to the 0-1 floats used by Java 3D; for example,
				// (200,100,50) becomes (0.784,0.392,0.196).
				float or = orig.getRed() / 255.0f;
				float og = orig.getGreen() / 255.0f;
				float ob = orig.getBlue() / 255.0f;

			
				if(geom instanceof IndexedTriangleArray) {
					IndexedTriangleArray ta = (IndexedTriangleArray) geom;
					int vc = ta.getVertexCount();
					
					// Restores the saved colors, the saved appearance object and that appearance's
					// material colors.
					if(m_OriginalAppearance != null) {
						if((ta.getVertexFormat() & 0x80) > 0) {
							ta.setColorRefFloat(m_OriginalColors);
						} else {
							ta.setColors(0, m_OriginalColors);
						}
						
						shape.setAppearance(m_OriginalAppearance);
						
						shape.getAppearance().getMaterial().setAmbientColor(m_OriginalAmbientColor);
						shape.getAppearance().getMaterial().setDiffuseColor(m_OriginalDiffuseColor);
						shape.getAppearance().getMaterial().setSpecularColor(m_OriginalSpecularColor);
					} else {					
						// With no backup, every vertex gets the flat overlay color.
						float[] colors = new float[3 * vc];
						
						for(int i=0;i<vc;++i) {
							colors[i * 3 + 0] = or;
							colors[i * 3 + 1] = og;
							colors[i * 3 + 2] = ob;
						}
	
						// Ambient and diffuse both use Color.darker(), which scales each channel
						// by 0.7, with a white specular. A shape without a material keeps only the
						// vertex colors.
						Color3f ambientColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
						Color3f diffuseColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
						Color3f specularColor = new Color3f(1.0f,1.0f,1.0f);
						
						Appearance a = shape.getAppearance();
						if(a != null) {
							Material m = a.getMaterial(); 
							if(m != null) {
								shape.getAppearance().getMaterial().setAmbientColor(ambientColor);
								shape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
								shape.getAppearance().getMaterial().setSpecularColor(specularColor);
							}
						} 
						
						if((ta.getVertexFormat() & 0x80) > 0) {
							ta.setColorRefFloat(colors);
						} else {
							ta.setColors(0, colors);
						}
					}
				} else {
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
				}
			}
		}
	}
}
