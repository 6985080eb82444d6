/*
 * Java 3D canvas for the jaw tracking viewer that turns mouse input into view, measurement and
 * coordinate-system actions based on m_GUIMode and the pressed buttons and modifiers. In measure
 * mode, picks on the scene become measurement vertices or coordinate readouts in JawTrackingUI. In
 * view mode, while child 0 of m_MeasCoordinateSwitch is shown, presses pick an axis or arc of the
 * user coordinate system, drags translate or rotate it, and releases finish the rotation. Other
 * drags pan and tilt the view or move the centre of interest. setUI must be called before mouse
 * events arrive, since most handlers dereference m_UI.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Raster;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.renderer.RendererPanelRT;
import torrotor.tools.RotationTool3D;

/**
 * JawTracking canvas, that supports canvas operations such as panning and
 * zooming.
 * 
 */
public class JTCanvas3D extends RxCanvas3D {

  /**
   * Main UI of JawTracking viewer.
   */
  private JawTrackingUI               m_UI;



  public JTCanvas3D(GraphicsConfiguration gc) {
    super(gc);
  }



  /**
   * Change the defined JawTrackingUI.
   */
  public void setUI(JawTrackingUI ui) {
    m_UI = ui;
  }



  @Override
  public void postSwap() {
    // Runs after the buffer swap so the read gets a complete frame; clearing the flag first limits
    // each request to one capture.
    if (m_GenerateSnapshot) {
      m_GenerateSnapshot = false;
      m_Snapshot = null;
      // The scale is fixed from the pixel size at capture time; for example, a pixel size of 0.2
      // gives 200.
      m_ScaleFor2DSnapshot = 1000.0 * m_PixelSize;

      // Create a new image component from the Java 3D canvas
      ImageComponent2D readImageComponent = new ImageComponent2D(ImageComponent.FORMAT_RGB, getWidth(), getHeight());
      // The raster covers the whole canvas from its origin and reads colour data only.
      Raster readRaster = new Raster(new Point3f(0.0F, 0.0f, 0.0f), Raster.RASTER_COLOR, 0, 0, getWidth(), getHeight(),
                                     readImageComponent, null);
      GraphicsContext3D gc = getGraphicsContext3D();
      gc.readRaster(readRaster);
      BufferedImage snapshot = readRaster.getImage().getImage();

      // Add the overlay image on top of it and trim the black edges
      Graphics2D g = snapshot.createGraphics();
      // The overlay is drawn onto the captured frame so that the on-screen annotations appear in
      // the snapshot.
      g.drawImage(m_OverlayBufferedImage, 0, 0, null);
      g.dispose();
      // The composite goes to RendererPanelRT.trimEdgesOfColor with opaque black as the edge
      // colour; the returned image, not the raw capture, becomes m_Snapshot.
      m_Snapshot = RendererPanelRT.trimEdgesOfColor(snapshot, null, 0, new Color(0, 0, 0, 255).getRGB());
    }
  }



  @Override
  public void mouseClicked(MouseEvent me) {
    boolean generateSnapshot = false;
    // This reduces to Shift being held or both buttons being down; such clicks are swallowed
    // before the right-button and left-button cases.
    if (((me.isShiftDown() && !me.isControlDown()) ||
        (me.isShiftDown() && me.isControlDown())) ||
        (SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me))) {
      // Not implemented
    }
    else if (SwingUtilities.isRightMouseButton(me)) {
      // Re-centring happens only on an Alt-right-click that did not end a drag, in view or measure
      // mode.
      if (!this.m_Dragged && SwingUtilities.isRightMouseButton(me) &&
          (m_GUIMode == GUIMode.VIEW || m_GUIMode == GUIMode.MEASURE) &&
          me.isAltDown()) {
        m_PickCanvas.setShapeLocation(me);
        PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
        if (pickInfos != null && pickInfos.length > 0) {
          Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
          Node node = pickInfos[0].getNode();
          if (node != null) {
            Transform3D tfx = new Transform3D();
            // The pick gives the hit in the node's local coordinates; the local-to-world transform
            // moves it into world space before it becomes the new centre.
            node.getLocalToVworld(tfx);
            tfx.transform(intersectionPoint);
            m_X = intersectionPoint.x;
            m_Y = intersectionPoint.y;
            m_Z = intersectionPoint.z;
            updateView();
          }
        }
        else {
          // A click that hits nothing returns the centre of interest to its initial position.
          m_X = INIT_X;
          m_Y = INIT_Y;
          m_Z = INIT_Z;
          updateView();
        }
      }
    }
    else if (SwingUtilities.isLeftMouseButton(me)) {
      // Snapshot icon area in the top right corner of the overlay
      int w = m_OverlayBufferedImage.getWidth();
      // The hit box runs 16 pixels square from x = width − 26 to width − 10 and y = 16 to 32. For
      // example, on an 800-pixel overlay, x from 774 to 790 counts.
      if (me.getX() >= w - 26 && me.getX() <= w - 26 + 16 &&
          me.getY() >= 16 && me.getY() <= 32)
        generateSnapshot = true;
    }
    if (generateSnapshot) {
      fireModeChangeEvent(60, true);
    }
  }



  /**
   * Adds a measurement vertex in measure mode, or picks an axis or arc of the
   * user coordinate system in view mode. Dragging is handled in
   * {@link #mouseDragged(MouseEvent)}.
   */
  @Override
  public void mousePressed(MouseEvent me) {
    setCursor(Cursor.getDefaultCursor());
    m_Dragged = false;
    // In measure mode, a plain left press adds a vertex at the nearest surface hit together with
    // the node that was hit.
    if (m_GUIMode == GUIMode.MEASURE) {
      if (!me.isAltDown() && !me.isShiftDown() &&
          SwingUtilities.isLeftMouseButton(me)) {
        m_PickCanvas.setShapeLocation(me);
        PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
        if (pickInfos != null && pickInfos.length > 0) {
          Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
          Node node = pickInfos[0].getNode();
          if (node != null) {
            m_UI.addMeasurementVertex(intersectionPoint, node);
          }
        }
      }
    }
    else if (m_GUIMode == GUIMode.VIEW &&
        m_UI.m_MeasCoordinateSwitch.getChildMask().get(0)) {
      if (SwingUtilities.isLeftMouseButton(me)) {
        // Is the USER coordinate system selected?
        PickRay pickRay = createPickRay(this, me.getX(), me.getY());
        m_ArcClicked = false;
        if (m_UI.m_UserCoordinateSystem != null) {
          m_AxisDragDirection = m_UI.m_UserCoordinateSystem.getPickedAxis(pickRay);
          // With an axis picked, m_ArcClicked stays false, so mouseDragged translates along
          // m_AxisDragDirection.
          if (m_AxisDragDirection != RotationTool3D.PickedAxis.NONE) {
            // Yes, axis selected for translation or rotation
            if (!SwingUtilities.isLeftMouseButton(me) &&
                SwingUtilities.isRightMouseButton(me)) {
              m_UI.m_UserCoordinateSystem.startRotation(pickRay);
            }
          }
          else {
            // With no axis under the ray, the arcs are tried next; an arc starts a rotation and
            // sets m_ArcClicked so that drags rotate.
            m_AxisDragDirection = m_UI.m_UserCoordinateSystem.getPickedArc(pickRay);
            if (m_AxisDragDirection != RotationTool3D.PickedAxis.NONE) {
              // Yes, arc selected for rotation
              m_UI.m_UserCoordinateSystem.startRotation(pickRay);
              m_ArcClicked = true;
            }
          }
        }
      }
    }
    // The anchor is reset on every press so the first drag delta is measured from the press point.
    m_Anchor.x = me.getX();
    m_Anchor.y = me.getY();
  }



  /**
   * Translate or rotate the user coordinate system, move the center of
   * interest, or pan and tilt the view.
   */
  @Override
  public void mouseDragged(MouseEvent me) {
    setCursor(HAND_CURSOR);
    m_Dragged = true;
    // Deltas are measured from the previous event, since the anchor is moved at the end of each
    // drag, so every call applies only the latest increment.
    int dx = (short) (me.getX() - m_Anchor.x);
    int dy = (short) (me.getY() - m_Anchor.y);
    if ((m_GUIMode == GUIMode.VIEW &&
        m_UI.m_MeasCoordinateSwitch.getChildMask().get(0)) &&
        SwingUtilities.isLeftMouseButton(me) &&
        !SwingUtilities.isRightMouseButton(me)) {
      if (m_UI.m_UserCoordinateSystem != null) {
        // Rotation mode?
        if (m_ArcClicked) {
          // Rotation combines the ray-derived angle with the pixel deltas; dx is negated like in
          // translation.
          PickRay pickRay = createPickRay(this, me.getX(), me.getY());
          float angleDelta = m_UI.m_UserCoordinateSystem.angleDeltaForRay(pickRay);
          m_RotationAngle = m_UI.m_UserCoordinateSystem.rotatePixels(-dx, dy, m_AxisDragDirection, angleDelta);
        }
        else {
          m_TranslationLength = m_UI.m_UserCoordinateSystem.translatePixels(-dx, dy, m_AxisDragDirection);
        }
      }
    }
    else if ((m_GUIMode == GUIMode.VIEW ||
        m_GUIMode == GUIMode.MEASURE) &&
        ((SwingUtilities.isLeftMouseButton(me) &&
            SwingUtilities.isRightMouseButton(me)) ||
            (SwingUtilities.isRightMouseButton(me) &&
                me.isAltDown()))) {
      // Both buttons, or Alt with the right button, move the centre of interest instead of
      // orbiting around it.
      Transform3D CinW = getCameraInWorldTfx();

      Transform3D translate = new Transform3D();
      // The camera is shifted in its own frame by one fifth of the pixel delta. For example, a
      // 10-pixel drag to the right moves it −2 along camera x.
      translate.setTranslation(new Vector3d(-dx / 5.0, dy / 5.0, 0));
      Transform3D newCinW = new Transform3D();
      newCinW.mul(CinW, translate);

      Transform3D COIinC = new Transform3D();
      // The new centre is the point m_EyePos in front of the shifted camera along its −z axis,
      // read back as a world translation.
      COIinC.setTranslation(new Vector3d(0, 0, -m_EyePos));
      Transform3D newCOIinW = new Transform3D();
      newCOIinW.mul(newCinW, COIinC);
      newCOIinW.get(m_COIVector);
      m_X = m_COIVector.x;
      m_Y = m_COIVector.y;
      m_Z = m_COIVector.z;
      updateView();
    }
    else if ((m_GUIMode == GUIMode.VIEW &&
        (SwingUtilities.isLeftMouseButton(me) ||
            SwingUtilities.isRightMouseButton(me))) ||
            (m_GUIMode == GUIMode.MEASURE &&
                SwingUtilities.isRightMouseButton(me))) {
      // Plain drags orbit at 0.75 degrees of the view state per pixel; for example, a 20-pixel
      // horizontal drag lowers m_Pan by 15.
      m_Pan -= dx * 0.75;
      m_Tilt += dy * 0.75;
      updateView();
    }

    m_Anchor.x = me.getX();
    m_Anchor.y = me.getY();
  }



  @Override
  public void mouseMoved(MouseEvent me) {
    // Hovering in measure mode feeds the nearest hit to the coordinate readout without adding a
    // vertex.
    setCursor(Cursor.getDefaultCursor());
    m_Dragged = false;
    if (m_GUIMode == GUIMode.MEASURE) {
      if (!me.isAltDown() && !me.isShiftDown()) {
        m_PickCanvas.setShapeLocation(me);
        PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
        if (pickInfos != null && pickInfos.length > 0) {
          Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
          Node node = pickInfos[0].getNode();
          if (node != null) {
            m_UI.updateCoordinates(intersectionPoint, node);
          }
        }
      }
    }
    if (m_GUIMode == GUIMode.VIEW &&
        m_UI.m_MeasCoordinateSwitch.getChildMask().get(0)) {
      // In view mode with the coordinate system shown, every move sends the ray to pickAxisOrArc.
      PickRay pickRay = createPickRay(this, me.getX(), me.getY());
      m_UI.m_UserCoordinateSystem.pickAxisOrArc(pickRay);
    }
    m_Anchor.x = me.getX();
    m_Anchor.y = me.getY();
  }



  /**
   * Requests a clip plane update from the {@link JawTrackingUI}.
   */
  private void addClipPlaneUpdateRequest() {
    // Canvas events can arrive before setUI, hence the null check.
    if (m_UI != null) {
      m_UI.addClipPlaneUpdateRequest();
    }
  }



  /**
   * Release the mouse when rotation of coordinate system is finished and
   * update the view.
   */
  @Override
  public void mouseReleased(MouseEvent me) {
    m_Dragged = false;
    if (m_GUIMode == GUIMode.VIEW &&
        m_UI.m_MeasCoordinateSwitch.getChildMask().get(0)) {
      // Both flags are cleared so that the next drag does not continue a finished axis or arc
      // operation.
      m_ArcClicked = false;
      m_AxisClicked = false;
      m_UI.m_UserCoordinateSystem.finishRotation();
    }
    // The view and the clip plane are refreshed after every release, whatever the mode.
    updateView();

    // Renew the clip plane, if it should be moved
    addClipPlaneUpdateRequest();

    setCursor(Cursor.getDefaultCursor());
  }



  @Override
  public void componentResized(ComponentEvent e) {
    // The parent handles the resize first, so the raster offset is computed from the new size.
    super.componentResized(e);
    if (m_UI != null) {
      m_UI.updateRenderRasterOffset();
    }
  }



  @Override
  public void mouseWheelMoved(MouseWheelEvent mwe) {
    // The parent applies the wheel zoom before the clip plane update is requested.
    super.mouseWheelMoved(mwe);
    // Renew the clip plane, if it should be moved
    addClipPlaneUpdateRequest();
  }
}
