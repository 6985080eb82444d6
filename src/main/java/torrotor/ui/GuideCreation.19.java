/*
 * Lets the user paint areas on the dental models shown in the ray-casting renderer and records
 * per-vertex selection and extraction flags, shown by darkening or brightening vertex colours.
 * When a drawing finishes, drawingDone moves each visible model's vertices into voxel space with
 * calcTransformedCoords and then into world space. It projects them onto the view plane and
 * compares each pixel's vertex list with the painted overlay to set or clear flags. The shared
 * state (cached transformed coordinates, colour backup, selection bytes, bounding-box extremes)
 * persists between drawings, so later paints add to or subtract from earlier ones. calcInsertion
 * takes a new insertion direction from the current view and recolours the models for it.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.geom.Point2D;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxTextField;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent>
{

	RendererPanelRT m_RendererPanel = null;
	OptionsDialog m_OptionsDialog = null;

	/**
	 * Unit-length direction taken from the view by setNewInsertionDirection.
	 */
	Vector3d m_InsertionDirection;

	JCheckBox removeArea;
	JCheckBox toothExtraction;
	JCheckBox m_useInnerSurface;
	JToggleButton m_SetStrutMode;

	boolean m_ExtractionInUse = false;

	float pixelsize;
	double gen_scale = 1;
	Point3f[] transformed_coords;
	/**
	 * Copy of the model colours taken on the first drawing; each later non-fill drawing restores
	 * from it before applying the new selection.
	 */
	float[]   m_ColorBackup;
	/**
	 * One byte per colour triple, so per vertex: bit 1 marks selected, bit 2 marks extraction, and
	 * the two are set and cleared independently.
	 */
	byte[]    m_SelectedTriangles;
	boolean   m_FillMode;

	RxTextField offset;
	
	/**
	 * Bounding box of the transformed coordinates, started at huge opposite values so the first
	 * point sets every bound; they keep growing across calls unless reset.
	 */
	float minx=1000000000,maxx=-1000000000,miny=1000000000,maxy=-1000000000,minz=1000000000,maxz=-1000000000;
	
	final GuideParams guideParams = new GuideParams();

	// Offsets of the model in voxels.
	float m_XOB = 0f, m_YOB = 0f;
	float m_ZOB = 0;

	
	int points = 0;

	/**
	 * Handler for drawings in the ray casting renderer. In strut mode a strut
	 * is set; otherwise the triangles of the visible dental models that
	 * project onto the painted area are selected or deselected.
	 */
	@Override
	public void drawingDone(ArrayList<Point2D.Double> points, final Point3d eyepos,final Vector3d ray, boolean right_mouse)
	{
		// If the strut mode button is set, just set the strut and return.
		if ( m_SetStrutMode.isSelected() )
		{
			// In strut mode the ray is turned into a point and no triangle selection is touched.
			drawStrut(eyepos, new Point3d(ray));
			m_RendererPanel.update();
			return;
		}
		
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		enableModifyTools(false);
		m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
		
		for ( ControlledOverlay3D c : cs )
		{
			if ( c instanceof ControlledOverlay3D && c.isDentalModel() && c.isVisible() )
			{
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();
				if ( geom instanceof IndexedTriangleArray )
				{
					IndexedTriangleArray ta = (IndexedTriangleArray)geom;
					
					Transform3D tf = new Transform3D();
					c.getTransform(tf);

					int vc = ta.getVertexCount();
					// gen_scale of 1 keeps the transformed coordinates in plain voxel units.
					gen_scale = 1;
					
					// Only the first call fills transformed_coords; later drawings reuse the
					// cached points, so the transform is not recomputed.
					calcTransformedCoords(ta, tf, true);

					int projection_plane_w = this.m_RendererPanel.m_RayTracingPanel.getWidth();
					int projection_plane_h = this.m_RendererPanel.m_RayTracingPanel.getHeight();

					int hw = projection_plane_w / 2;
					int hh = projection_plane_h / 2;
					// Eye vectors at the centre pixel and at its right and lower neighbours; index
					// 1 of each is used as a point on the projection plane.
					Vector3d[] vecs = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw, hh, true);
					Vector3d[] vecs2 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw+1, hh, true);
					Vector3d[] vecs3 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw, hh+1, true);
					// One lazily created list of vertex indices per screen pixel, row-major by
					// [y][x].
					ArrayList<Integer>[][] indices = new ArrayList[projection_plane_h][projection_plane_w];
					
					Vector3d normal = vecs[0];
					// The step between neighbouring pixels gives the plane axes, and its length
					// becomes the world size of one pixel.
					Vector3d plane_x = vecs2[1];
					plane_x.x -= vecs[1].x;
					plane_x.y -= vecs[1].y;
					plane_x.z -= vecs[1].z;
					Vector3d plane_y = vecs3[1];
					plane_y.x -= vecs[1].x;
					plane_y.y -= vecs[1].y;
					plane_y.z -= vecs[1].z;
					double zoom_scale = plane_x.length();
					RxLogWriter.LOG.debug("NORMAL:"+normal);
					RxLogWriter.LOG.debug("PLANE_X:"+plane_x);
					RxLogWriter.LOG.debug("PLANE_Y:"+plane_y);
					plane_x.normalize();
					plane_y.normalize();
					
					Vector3d proj = new Vector3d();

					float[] colors = getColors(ta);

					RxLogWriter.LOG.debug("Vertex count:"+vc+":colors:"+colors.length+":c/3:"+colors.length/3+":transformed:"+transformed_coords.length);
					int hits = 0;
					int index = 0;
					getVoxelCube();
					double zm1 = guideParams.dataZs-1;
					int xs = guideParams.dataXs;
					int ys = guideParams.dataYs;
					int zs = guideParams.dataZs;
					double m_CenterX = xs/2.0;
					double m_CenterY = ys/2.0;
					double m_CenterZ = zs/2.0;

					// The paint overlay's raw ARGB ints; a pixel counts as painted when its low
					// byte is non-zero.
					int data[] = ((DataBufferInt)m_RendererPanel.m_RayTracingPanel.m_PaintOverlay2.getRaster().getDataBuffer() ).getData();
					// Clean up the projection plane first.
					if ( !m_FillMode )
						Arrays.fill(data, 0);
					
					Vector3d wpos = new Vector3d();
					for ( Point3f p : transformed_coords )
					{
						// Get the position in world coordinates.
						wpos.x = (p.x - m_CenterX)*pixelsize;
						wpos.y = (p.y - m_CenterY)*pixelsize;
						// zm1 - p.z undoes the Z flip made in calcTransformedCoords.
						wpos.z = (zm1-p.z - m_CenterZ)*pixelsize;

						wpos.x = wpos.x + m_XOB*pixelsize;
						wpos.y = wpos.y + m_YOB*pixelsize;
						wpos.z = wpos.z - m_ZOB*pixelsize;

						proj.x = wpos.x - vecs[1].x;
						proj.y = wpos.y - vecs[1].y;
						proj.z = wpos.z - vecs[1].z;

						// These are the projection plane coordinates.
						double x = proj.dot(plane_x);
						double y = proj.dot(plane_y);
						// These are the projection plane coordinates centered and scaled
						// so that they can be used to access the intersections buffer.
						int ix = (int)(x / zoom_scale + 0.5) + (int)(hw);
						int iy = (int)(y / zoom_scale + 0.5) + (int)(hh);
						// Vertices that project outside the panel are not recorded but still
						// advance index, so indices stay aligned with colour triples.
						if ( ix >= 0 && ix < projection_plane_w && iy >= 0 && iy < projection_plane_h )
						{
							hits++;
							if ( indices[iy][ix] == null )
								indices[iy][ix] = new ArrayList<Integer>(10);
							indices[iy][ix].add(index);
						}
						index++;
					}
					RxLogWriter.LOG.debug("HITS:"+hits);
					

					// In select mode, deselect the area, if right mouse button is pressed,
					// or if the removeArea checkbox is checked.
					boolean remove = false;
					if ( removeArea.isSelected() || right_mouse )
						remove = true;

					// The baseline is the original colour divided by 3; selecting multiplies by 3
					// to restore full brightness, so the two operations stay inverse.
					if ( m_ColorBackup != null )
					{
						if ( !m_FillMode )
						{
							// Change the real colors back to the original
							// colors.
							System.arraycopy(m_ColorBackup, 0, colors, 0,
									colors.length);
							// Darken all colors.
							for (int i = 0; i < colors.length; i++)
								colors[i] /= 3;
						}
					} // Store the colorBackup, if it does not exist.
					else
					{
						m_ColorBackup = new float[colors.length];
						System.arraycopy(colors, 0, m_ColorBackup, 0,
								colors.length);
						// Darken the colors, unless we are in remove mode or
						// extraction mode.
						if ( !remove && !toothExtraction.isSelected() )
							for (int i = 0; i < colors.length; i++)
								colors[i] /= 3;
					}

					// In fill mode the previous selection is kept.
					if ( m_FillMode )
					{
						// Fill mode keeps earlier selections and only allocates on first use;
						// otherwise each drawing starts from an empty selection.
						if ( m_SelectedTriangles == null )
						{
							m_SelectedTriangles = new byte[colors.length / 3];
							if ( remove || toothExtraction.isSelected() )
								Arrays.fill(m_SelectedTriangles, (byte) 1);
						}
					} else
						m_SelectedTriangles = new byte[colors.length / 3];

					
					
					// Go through the projection plane...
					hits = 0;
					for ( int y = 0; y < projection_plane_h; y++ )
						for ( int x = 0; x < projection_plane_w; x++ )
						{
							int offset = y * projection_plane_w + x;
							int oldv = (data[offset] & 0xff);
							// ...and use the information from the buffer to
							// adjust the colours of vertices in the indices
							// array.
							if ( oldv > 0 && indices[y][x] != null )
							{
								hits++;
								ArrayList<Integer> incs = indices[y][x];
								if ( incs != null )
								{
									for ( int ind : incs )
									{
										if ( toothExtraction.isSelected() )
										{
											// Mark for extraction.
											if ( !remove )
											{
												// Extraction divides the colour by 10 once, guarded
												// by bit 2 so repeated paints over the same vertex
												// don't darken it further.
												if ( (m_SelectedTriangles[ind] & 2) == 0 )
												{
													m_SelectedTriangles[ind] |= 2;
													colors[ind * 3 + 0] /= 10;
													colors[ind * 3 + 1] /= 10;
													colors[ind * 3 + 2] /= 10;
													m_ExtractionInUse = true;
												}
											}
											// Remove painted (deselect).
											// Do this only if we are in remove mode and have had
											// this triangle (ind) selected.
											else
											{
												if ( (m_SelectedTriangles[ind] & 2) != 0 )
												{
													// Clean the bit.
													m_SelectedTriangles[ind] &= 1;
													colors[ind * 3 + 0] *= 10;
													colors[ind * 3 + 1] *= 10;
													colors[ind * 3 + 2] *= 10;
												}
											}
										} else
										{
											// Select.
											if ( !remove )
											{
												if ( (m_SelectedTriangles[ind] & 1) == 0 )
												{
													m_SelectedTriangles[ind] |= 1;
													colors[ind * 3 + 0] *= 3;
													colors[ind * 3 + 1] *= 3;
													colors[ind * 3 + 2] *= 3;
												}
											}
											// Deselect.
											else
											{
												if ( (m_SelectedTriangles[ind] & 1) != 0 )
												{
													// &= 2 clears the selection bit and keeps the
													// extraction bit; /3 returns the vertex to the
													// darkened baseline.
													m_SelectedTriangles[ind] &= 2;
													colors[ind * 3 + 0] /= 3;
													colors[ind * 3 + 1] /= 3;
													colors[ind * 3 + 2] /= 3;
												}
											}
										}
									} // for.
								} // incs.
							} // if.
						} // x.
					// In fill mode the overlay was left intact for the scan above, so it is
					// cleared only after it has been read.
					if ( m_FillMode )
						Arrays.fill(data, 0);
					RxLogWriter.LOG.debug("HITS:"+hits);
					
					// Mid-grey lighting settings, set on every drawing.
					shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
					shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
					shape.getAppearance().getMaterial().setSpecularColor(1, 1, 1);
					
					// Set the new colours. Currently not changing
					// coords, normals and tri indices.
					if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
					{
						ta.setColorRefFloat(colors);
					} else
						ta.setColors(0, colors);

					m_RendererPanel.updateJava3D();
				}
			}
		}
	}

	/**
	 * Get the Java3D coordinates as float points, whether or not the geometry
	 * is stored by reference.
	 */
	private Point3f[] getCoordinates(GeometryArray ta)
	{
		int i = ta.getVertexCount();
		
		// Points start at the origin, so if a by-reference geometry has neither a float nor a
		// double coordinate array, all points stay at zero.
		Point3f[] coords3f = new Point3f[i];
		for ( int j=0;j<i;j++ )
		{
			coords3f[j] = new Point3f();
		}
		// By-reference data is read as a flat x,y,z array, three floats per vertex, first as
		// floats and then as doubles.
		if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
		{
			float[] ref = ta.getCoordRefFloat();
			if ( ref!=null )
			for ( int j=0;j<coords3f.length;j++ )
			{
				coords3f[j].x = ref[j*3+0];
				coords3f[j].y = ref[j*3+1];
				coords3f[j].z = ref[j*3+2];
			}
			else
			{
				double[] refd = ta.getCoordRefDouble();
				if ( refd!=null )
				for ( int j=0;j<coords3f.length;j++ )
				{
					coords3f[j].x = (float)refd[j*3+0];
					coords3f[j].y = (float)refd[j*3+1];
					coords3f[j].z = (float)refd[j*3+2];
				}
			}
		}
		else
		{
			ta.getCoordinates(0, coords3f);
		}
		return coords3f;
	}

	/**
	 * Get the Java3D normals as floats, whether or not the geometry is stored
	 * by reference.
	 */
	private float[] getNormals(GeometryArray ta)
	{
		int vc = ta.getVertexCount();

		// Three floats per vertex; the by-reference path copies values one by one and the other
		// path lets Java3D fill the array.
		float[] normals = new float[vc * 3];
		if ( ((ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0) )
		{
			float[] ref = ta.getNormalRefFloat();
			if ( ref!=null )
			for ( int j=0;j<normals.length;j++ )
			{
				normals[j] = ref[j];
			}
			else
			{
				double[] refd = ta.getCoordRefDouble();
				if ( refd!=null )
				for ( int j=0;j<normals.length;j++ )
				{
					normals[j] = (float)refd[j];
				}
			}
		}
		else
			ta.getNormals(0, normals);

		return normals;
	}

	/**
	 * Get the Java3D colors as floats, whether or not the geometry is stored
	 * by reference.
	 */
	private float[] getColors(GeometryArray ta)
	{
		int vc = ta.getVertexCount();
		// Assumes three colour components per vertex; a by-reference geometry without a float
		// colour array yields all zeros.
		float[] colors = new float[vc * 3];
		if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
		{
			float[] ref = ta.getColorRefFloat();
			if ( ref != null )
				for ( int j = 0; j < colors.length; j++ )
				{
					colors[j] = ref[j];
				}
		} else
			ta.getColors(0, colors);
		return colors;

	}

	/**
	 * Returns false only when a selection exists with no entry carrying bit 1; on success
	 * transformed_coords holds voxel coordinates scaled by gen_scale.
	 */
	private boolean calcTransformedCoords(IndexedTriangleArray ta, Transform3D tf, boolean resetExtremes)
	{
		int i = ta.getVertexCount();

		// Does nothing once transformed_coords is set, so the cached points stay until the field
		// is cleared.
		if ( transformed_coords == null )
		{
			Point3f[] coords3f = getCoordinates(ta);

			// Remove all sides that have been removed by the remove function
			// previously.
			if ( m_SelectedTriangles != null )
			{
				int nondisabled = 0;
				for ( int di = 0; di < m_SelectedTriangles.length; di++ )
					if ( (m_SelectedTriangles[di] & 1) != 0 )
						nondisabled++;

				// Keeps only entries whose selection bit is set, in their original order, using
				// the same Point3f objects as coords3f.
				Point3f[] tp = new Point3f[nondisabled];
				RxLogWriter.LOG.debug("GuideCreation:calcTransformedCoords:retaining " + nondisabled + " triangles out of original "
						+ i / 3);
				// Returning before transformed_coords is assigned leaves the cache empty, so the
				// next call tries again.
				if ( nondisabled < 1 )
					return false;

				int count = 0;
				for ( int di = 0; di < m_SelectedTriangles.length; di++ )
				{
					if ( (m_SelectedTriangles[di] & 1) != 0 )
					{
						tp[count] = coords3f[di];
						count++;
					}
				}

				transformed_coords = tp;
				// Only the retained points are transformed below.
				i = nondisabled;

				// The extremes are reset only on this subset path; the full-model path adds to
				// whatever bounds are already stored.
				if ( resetExtremes )
				{
					minx = 1000000000;
					maxx = -1000000000;
					miny = 1000000000;
					maxy = -1000000000;
					minz = 1000000000;
					maxz = -1000000000;
				}
			} else
				transformed_coords = coords3f;

			// Convert to voxel coordinates with the Z axis flipped.
			float zm1 = getVoxelCube().getSizeZ() - 1;
			for ( int j = 0; j < i; j++ )
			{
				// World to voxel: apply the model transform, divide by pixelsize, then flip Z so
				// that 0 maps to sizeZ - 1, e.g. with 256 slices z = 0 becomes 255.
				tf.transform(transformed_coords[j]);
				transformed_coords[j].z /= pixelsize;
				transformed_coords[j].y /= pixelsize;
				transformed_coords[j].x /= pixelsize;

				transformed_coords[j].z = zm1 - transformed_coords[j].z;

				// Optional scale for ray casting.
				transformed_coords[j].z *= gen_scale;
				transformed_coords[j].y *= gen_scale;
				transformed_coords[j].x *= gen_scale;

				if ( transformed_coords[j].z < minz )
				{
					minz = transformed_coords[j].z;
				}
				if ( transformed_coords[j].z > maxz )
				{
					maxz = transformed_coords[j].z;
				}
				if ( transformed_coords[j].y < miny )
				{
					miny = transformed_coords[j].y;
				}
				if ( transformed_coords[j].y > maxy )
				{
					maxy = transformed_coords[j].y;
				}
				if ( transformed_coords[j].x < minx )
				{
					minx = transformed_coords[j].x;
				}
				if ( transformed_coords[j].x > maxx )
				{
					maxx = transformed_coords[j].x;
				}
			}
			RxLogWriter.LOG.debug("BOUNDING BOX2:X:" + minx + "-" + maxx + " Y:" + miny + "-" + maxy + " Z:" + minz + "-" + maxz);
		}
		return true;
	}

	/**
	 * Recolouring always happens, while the direction and the optional inner-surface inversion are
	 * recomputed only when get_new_vec is true.
	 */
	private void calcInsertion(boolean get_new_vec)
	{
		if ( get_new_vec )
		{
			setNewInsertionDirection();
			if ( m_useInnerSurface.isSelected() )
			{
				// Shows a wait cursor on the options dialog while the model is inverted, then
				// restores the default.
				this.m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				invertModel();
				this.m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
			}

		}
		calcInsertionDirectionTriangleColoring();
	}

	private void setNewInsertionDirection()
	{
		// Takes element 0 of the eye vectors for (-1, -1) and normalises it; the log line fetches
		// the vector again rather than using this one.
		m_InsertionDirection = m_RendererPanel.m_RayTracingPanel.getEyeVector(-1, -1, true)[0];
		m_InsertionDirection.normalize();
		RxLogWriter.LOG.debug("MIDDLE RAY:" + m_RendererPanel.m_RayTracingPanel.getEyeVector(-1, -1, true)[0]);
	}
}
