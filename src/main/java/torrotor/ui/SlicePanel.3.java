/*
 * Routes a mouse press on a 2D slice view to the tool chosen by the modifier keys or by
 * m_CurrentActionMode. handleMousePress first derives three positions from the event: one relative
 * to the border, one relative to the offsets, and an image coordinate with offsets and zoom
 * removed. Each mode then starts, extends, finishes or hit-tests an object that m_ActionController
 * creates or stores, and most modes repaint m_Painter afterwards. Multi-click tools keep their
 * drawing open across presses through m_MeasuringOn. The boolean result tells the caller whether a
 * tool consumed the press.
 */
package torrotor.ui;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;
import torrotor.module.LevelSetScreenRepaintCallback;
import torrotor.module.LevelSetSegmentation;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.tools.UserActionAdapter;

import ralradex.tools.RxLogWriter;
import sellemex.types_3d.Constant3D;

/**
 * Adds press handling on top of the inherited slice state: offsets, scale, slice index,
 * orientation, the object lists and the shared controller.
 */
public class SlicePanel extends AbstractSlicePanel {

	
	/**
	 * Press position with BORDER removed but the pan offsets kept; every press replaces it.
	 */
	protected Point         m_CurrentMousePos = new Point(0, 0); 
	
    /**
     * When this is non-null at a press in mode 21, that press deletes this marker instead of
     * adding one, and the field is then cleared.
     */
    private Point3d m_JTMarkerBeingPointed = null;
    
    /**
     * Raw event position recorded in mode 31, but only while one of p1Selected_ to p4Selected_ is
     * set; (-1, -1) means no handle was grabbed.
     */
    private Point anchor_ = new Point(-1, -1);
	
	
	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		
		// Stays false in branches that do nothing, for example a right press in length mode with
		// no measurement running, and in the rotation, translation and nerve branches.
		boolean inGear = false;
		
		/** point is the current mouse position */
		Point pnt = new Point(e.getPoint());
		
		m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);

		// Offset-relative point that is still scaled; the free-region hit test uses it and
		// receives m_ScaleFactor separately.
		pnt.x -= m_Xoffset;
		pnt.y -= m_Yoffset;
		
        Point unscaPnt = new Point(e.getPoint());
        // Removes the pan offset, then divides by the zoom; the int cast truncates, so x = 50,
        // m_Xoffset = 10 and m_ScaleFactor = 1.5 give 40 / 1.5 = 26.67, which becomes 26.
        unscaPnt.x = (int)((unscaPnt.x - m_Xoffset)/m_ScaleFactor);
        unscaPnt.y = (int)((unscaPnt.y - m_Yoffset)/m_ScaleFactor);
        
		/** store the current position for later dragging movements */
		m_LastMousePoint = e.getPoint();

		/** if mouse rotation is to be applied, store the current mouse position for every rotation module */
		if (isRotationMode(e)) {
			// Surgery modules keep their cursor while rotating.
			if (rotateCursor != null && ! Constant3D.keyOfSurgery(m_ModuleKey))
				m_Painter.setCursor(rotateCursor);
			m_LastMousePoint = e.getPoint();
		/** if translation of the volume is about to be used */
		} else if (isTranslationMode(e)) {
			if (handCursor != null)
				m_Painter.setCursor(handCursor);
			m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
					e.getPoint().y - BORDER);
		} else if (m_CurrentActionMode == 11 && e.isLeftDown() ){	// crop volume
			// When a crop resize or drag is already flagged, the drag origin is the stored handle
			// position minus BORDER rather than the press point, so the later drag is measured
			// from the handle.
			if (m_CropResize || m_CropDrag) {
				m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
						e.getPoint().y - BORDER);				   
                if(m_FirstMousePoint == null){
                    m_FirstMousePoint = new Point2D.Double();
                }
				   m_FirstMousePoint.x = m_CropResizeX - BORDER;
				   m_FirstMousePoint.y = m_CropResizeY - BORDER;
				inGear = true;
			} else {
				// Otherwise a new crop rectangle starts at the press point.
				m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
					e.getPoint().y - BORDER);
			}	
		} else if (m_CurrentActionMode == 31 && e.isLeftDown() ) {	   
			if (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_) {
			    anchor_.x = e.getX();		  
			    anchor_.y = e.getY();		  
			} else {
			    anchor_.x = -1;
			    anchor_.y = -1;
			}
		} else if (m_CurrentActionMode == 26 
				&& !AirwaysToolDialog.isRedoCase()) { //ModeAirways
			
			// Created on the first press and reused afterwards, so airway points accumulate across
			// presses.
			if (m_AirwaysTool == null)
				m_AirwaysTool = new AirwaysTool(m_Orientation);
			
			m_AirwaysTool.setDataDimensions(m_Width, m_Height);
			m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
			// The container is told about the new point afterwards, so its point count stays in
			// step.
			m_AirwaysTool.addPoint(unscaPnt, m_WDir, m_HDir, m_Slice);

			if (m_CubeContainer instanceof VoxelCubeUI){
				((VoxelCubeUI)m_CubeContainer).airwaysPointCountChanged();
			}

			/** let the screen repaint to show the newly inserted point and its road */
			m_Painter.repaint();

		} else if (m_CurrentActionMode == 4) { // length measurement
			// A first left press creates a length, adds it to m_Lengths and sets m_MeasuringOn.
			// Later presses add points. A right press or a double click stores the length and ends
			// the measurement.
			if (m_MeasuringOn) {
				if (e.isRightDown() || e.getClickCount() > 1) {
					m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
					m_MeasuringOn = false;
				} else if (m_CurrentLength != null) {
					// No point is added when the press only concludes placement of the label.
					if (!isManualLabelPlacementConclusion())
						m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
				}
				inGear = true;
			} else {
				if (e.isLeftDown()) {
					m_CurrentLength = m_ActionController.newLength(m_ModuleKey,
							                                                        m_Slice,
							                                                        m_PolyLength);
					m_CurrentLength.setDataDimensions(m_Width, m_Height,-1);
					m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
					m_Lengths.add(m_CurrentLength);
					m_MeasuringOn = true;
					inGear = true;
				}
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 3) { // angle measurement
			// Starts the same way as a length, but this branch never ends the angle: every press
			// while m_MeasuringOn is set adds a vertex.
			if (m_MeasuringOn) {
					m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
					inGear = true;
			} else {
				if (e.isLeftDown()) {
					m_CurrentAngle =  m_ActionController.newAngle(m_ModuleKey,this.m_Slice);
					m_CurrentAngle.setDataDimensions(m_Width, m_Height,-1);
					m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
					m_Angles.add(m_CurrentAngle);
					m_MeasuringOn = true;
					inGear = true;
				}
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 5 || 
			       m_CurrentActionMode == 6) { // annotation or label text
 			String[] vals = null;
 			String inputs = new String();
 			
 			// The modal dialog blocks until it is answered. A cancel (null) or blank text creates
 			// nothing, yet the press still counts as consumed.
 			String input = (String)JOptionPane.showInputDialog(m_Painter,
					null,ImagingLabels.L_AnnotationText,JOptionPane.PLAIN_MESSAGE,null,vals,inputs);
			if (input != null && !input.trim().equals("")) {
				input = UITools.limitLengthOfAnnotationText(input);
                // The mode number is passed through, so the text kind and the storeText flag match
                // mode 5 or mode 6.
                m_CurrentText = m_ActionController.newText(m_ModuleKey,this.m_Slice,
                                                   (m_CurrentActionMode == 5)?5:6);
				m_CurrentText.setValue(input);		
				m_CurrentText.setDataDimensions(m_Width,m_Height,-1);
				m_CurrentText.addPoint(unscaPnt, m_WDir, m_HDir);
				m_ActionController.storeText(m_ModuleKey,m_CurrentActionMode == 5);
			}
			m_Painter.repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 7 || 
			       m_CurrentActionMode == 8) { // 2D region of interest
			// Presses outside the image are ignored and not consumed.
			if (pointInsideImage(unscaPnt)) {
				if (m_MeasuringOn) {
					m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
				} else {
					m_Current2DROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice,
							(m_CurrentActionMode == 7)?7:8);
					m_Current2DROI.setDataDimensions(m_Width, m_Height,-1);
					m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
					m_2DROIs.add(m_Current2DROI);
					m_MeasuringOn = true;
				}
				m_Painter.repaint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 9 || 
			       m_CurrentActionMode == 10) { // points of the current 3D region of interest
			// Points are added only while a drawing is already running. The slice index fills the
			// axis normal to the view: sagittal slice 40 with image point (12, 7) gives voxel (40,
			// 12, 7). The Control key state is passed on.
			if (m_MeasuringOn && pointInsideImage(unscaPnt)) {
				if (Constant3D.sagittalModule(m_ModuleKey)) {
					int x = m_Slice;
					int y = unscaPnt.x;
					int z = unscaPnt.y;
					m_Current3DROI.addSagittalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				} else if (Constant3D.coronalModule(m_ModuleKey)) {
					int x = unscaPnt.x;
					int y = m_Slice;
					int z = unscaPnt.y;
					m_Current3DROI.addCoronalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				} else {
					int x = unscaPnt.x;
					int y = unscaPnt.y;
					int z = m_Slice;
					m_Current3DROI.addAxialPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				}
				m_Painter.repaint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 20) { // free-form region
			if (pointInsideImage(unscaPnt)) {
				// A missing region forces the start state, so a leftover m_MeasuringOn never
				// reaches a null region.
				if (m_CurrentFree2DROI == null)
					m_MeasuringOn = false;
				if (m_MeasuringOn) {
					// A right press or a double click closes the outline and stores the plane.
					if (e.isRightDown() || e.getClickCount() > 1) {
						m_CurrentFree2DROI.finish();
						m_ActionController.storeFreeRegionPlane();
						m_MeasuringOn = false;
					} else if (pointInsideImage(unscaPnt)) {
						m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
					}
				} else if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()) {
					if (m_CurrentFree2DROI.contains(pnt, m_ScaleFactor, 0))
						m_CurrentFree2DROI.setActivated(true);
				} else if (pointInsideImage(unscaPnt)) {
					// The controller may return null to refuse a new region, and the user is then
					// informed by a dialog.
					m_CurrentFree2DROI = m_ActionController.createNewFreeRegionPlane(m_ModuleKey, m_Slice);
					if (m_CurrentFree2DROI != null) {
						m_CurrentFree2DROI.setDataDimensions(m_Width, m_Height, -1);
						m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
						m_MeasuringOn = true;
					} else {
						JOptionPane.showMessageDialog(m_Painter, ResImg.E_FREE_REGION_GROW_DRAWING_PREVENT,
								ResImg.MSG_INPUT_ERROR, JOptionPane.INFORMATION_MESSAGE);
					}
				}
				m_Painter.repaint();
			}
			// Consumed even when the press lies outside the image; m_PopUp is also set.
			inGear = true;
			m_PopUp = true;
		} else if (m_CurrentActionMode == 21) { // jaw segmentation markers
			
			boolean success = false;
			
			if (m_JTMarkerBeingPointed != null) {
				m_ActionController.deleteJawSegmentationMarkerPoint(m_JTMarkerBeingPointed);
				m_JTMarkerBeingPointed = null;
			}
			else {			
				try {
					Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
					// Holding Alt forces the marker to be added.
					boolean forceAdd = e.isAltDown();
					RxLogWriter.LOG.debug("MARKER POINT: "+voxelPoint.x+" "+voxelPoint.y+" "+voxelPoint.z);
					m_ActionController.addJawSegmentationMarkerPoint(voxelPoint, forceAdd);
					inGear = true;
				}
				catch (Exception ex) {
					
				}
				inGear = true;
			}
		} else if (m_CurrentActionMode == 22) { // jaw segmentation limiting sphere
			
			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				// The controller radius for the current zoom is divided by the scale, so 20 at
				// scale 2 becomes 10 in voxel units; a right press is passed as a flag.
				double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor)/m_ScaleFactor;
				
				m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(),m_ModuleKey);
				inGear = true;
			}
			catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			inGear = true;
			
		} else if (m_CurrentActionMode == 23) { // region grow
			
			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				m_ActionController.startNewRegionGrow(voxelPoint);
				inGear = true;
			}
			catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			inGear = true;
			
		} else if (isToothSegmentationMode(e)) {

			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				LevelSetSegmentation lss = 
					m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
				
				double r = m_ActionController.getLevelSetSegmentationController().
					getControlRadius(m_ScaleFactor);
	
				// With Alt held, the control sphere is left unchanged but segmentation still
				// starts. A right press erases the sphere, any other press draws it.
				if (!e.isAltDown()) {
					if (e.isRightDown()) {
						lss.eraseControlSphere(new Vector3f(voxelPoint), r);
					} 
					else {
						lss.drawControlSphere(new Vector3f(voxelPoint), r);
					}
				}
				
				try {
					// The callback lets the segmentation repaint the view while it progresses.
					lss.startSegmentation(new Vector3f(voxelPoint), r, new LevelSetScreenRepaintCallback() {
						@Override
						public void repaintScreen() {
							m_Painter.repaint();
						}
					});					 
				}
				catch (Exception e2) {
				}	
			}
			catch (Exception ex) {
			}
			inGear = true;
		
		} else if (m_CurrentActionMode == 19) { // 3D regions of interest
            
            // A press outside the image is reported as consumed without testing any region.
            if (!pointInsideImage(unscaPnt))
            	return true;
            
			boolean hit = false;
			
			boolean none = true;
			// Each region is tested in turn and hit is reset for each one. Region-type ROIs are
			// tested against the offset-relative point in the view plane, the others against a
			// rotated voxel seed.
			Iterator<ROI3D> it = m_3DROIs.iterator();
			while (it.hasNext()) {
				hit = false;
				ROI3D m = it.next();
				if (m.regionROI()) {
					Point projPnt = e.getPoint();
					projPnt.x -= m_Xoffset;
					projPnt.y -= m_Yoffset;
					if(Constant3D.sagittalModule(m_ModuleKey) && 
						  m.sagittalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice ,true)) {
						hit = true;
						none = false;
					} 
					if (Constant3D.coronalModule(m_ModuleKey) && 
						  m.coronalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice,true)) {
						hit = true;
						none = false;
					}
					if (Constant3D.axialModule(m_ModuleKey) && 
						 m.axialContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice,true)) {
						hit = true;
						none = false;
					}
					if (hit) {
						// A hit region becomes the current model, is attached for dragging and is
						// made current in the controller by its annotation number. If several
						// regions are hit, the last one stays current.
						m_CubeContainer.setCurrentModel2D(m);
						m.setActivated(true);
						m_AttachedObject = m;
						m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey),
								m.getAnnotationNumber());
						m_Attached = true;
						m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
					} else m.setActivated(false);
				} else {
					int x, y, z;
					if (Constant3D.sagittalModule(m_ModuleKey)) {
						x = m_Slice;
						y = unscaPnt.x;
						z = unscaPnt.y;
					} else if (Constant3D.coronalModule(m_ModuleKey)) {
						x = unscaPnt.x;
						y = m_Slice;
						z = unscaPnt.y;
					} else {
						x = unscaPnt.x;
						y = unscaPnt.y;
						z = m_Slice;
					}
					Point3d seedPnt = new Point3d(x, y, z);
					
			        /** take care of the current orientation!!! */
			        seedPnt = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(seedPnt);
			        
					// The region is grown from the seed synchronously, under a wait cursor that is
					// reset once growRegion returns.
					if (m.contains(seedPnt.x, seedPnt.y, seedPnt.z)) {
						m_CubeContainer.setCurrentModel2D(m);
						none = false;
						m.setSeedPoint(seedPnt);
						m_Painter.setCursor(Cursor.getPredefinedCursor(
								Cursor.WAIT_CURSOR));
						m_ActionController.growRegion(m, null);
						m_Painter.setCursor(Cursor.getDefaultCursor());
					} else m.setActivated(false);
				}
			}
			// When no region was hit, the current model is cleared.
			if (none) m_CubeContainer.setCurrentModel2D(null);
			inGear = true;
		} else if (m_CurrentActionMode == 16) { // nerve editing
		   // A right press or a double click stops nerve drawing and turns on cube edit mode. Any
		   // other press marks the event with an extra parameter and sends the 3D point to the
		   // controller.
		   if (e.isRightDown() || e.getClickCount() > 1) {
			     	
				m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey),false);
				m_ActionController.setCubeEditMode(Constant3D.getUIKey(m_ModuleKey), true,
						                                            0);				
			} else { 
				e.setExtraParam("CALL_FROM_EXPLORER_MODULE",Boolean.TRUE);
				m_ActionController.editNervePoint(convertTo3D(unscaPnt), e);
			}
		} 
		
		return inGear;
        
    } 

    
    /**
     * Crop flags and handle position set outside this method; mode 11 reads them to choose the
     * drag origin.
     */
    boolean m_CropResize, m_CropDrag;
    double  m_CropResizeX, m_CropResizeY;
}
