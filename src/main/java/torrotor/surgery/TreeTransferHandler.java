/*
 * Drives drag and drop inside the surgery segment tree and moves tree elements between bone
 * segments. createTransferable packs the selected elements, canImport vets the drop, and
 * importData passes each dropped element to moveObjectToTargetSegment. Moving an annex copies it
 * with cleared identifiers, detaches the original through the segment tree model, attaches the
 * copy to the target segment, and swaps any rendering model held by the ActionController over to
 * the copy. Segment moves go through moveSegmentToTargetSegment, which may first push a childless
 * target's voxel data into a new leaf. The flavor, controller, UI and tree panel are set once in
 * the constructor and shared by every call.
 */
package torrotor.surgery;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Shape3D;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3i;

import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.surgery.ITreeTransferHandler;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentTreeModel;
import sellemex.tools.MeshObject;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public class TreeTransferHandler extends TransferHandler implements ITreeTransferHandler {

	/**
	 * JVM-local flavor, so the array object itself is handed over within the process; importData
	 * casts the result to ISegmentTreeElem[].
	 */
	DataFlavor nodesFlavor;
	/**
	 * Single-slot array filled in the constructor and returned by
	 * NodesTransferable.getTransferDataFlavors.
	 */
	DataFlavor[] flavors = new DataFlavor[1];
	/**
	 * Set by createTransferable or setNodesToRemoveFromOutside and reset to null by
	 * clearNodesToRemove.
	 */
	ISegmentTreeElem[] nodesToRemove;
	ActionController m_Controller;
	SurgeryUI m_SurgeryUI;
	SegmentTreePanel segmentTreePanel_;
	SurgeryContainer m_SurgeryContainer;

	/**
	 * surgeryUI must be non-null because its tree panel is read at once; if the flavor class
	 * cannot be resolved only a debug line is logged and nodesFlavor stays null.
	 */
	public TreeTransferHandler(ActionController controller, SurgeryUI surgeryUI, SurgeryContainer surgeryContainer) {
		try {
			m_Controller = controller;
			m_SurgeryUI = surgeryUI;
			m_SurgeryContainer = surgeryContainer;
			segmentTreePanel_ = m_SurgeryUI.getSegmentTreePanel();
			// Builds a MIME string of the form
			// javaJVMLocalObjectMimeType;class="[Ljavax.swing.tree.DefaultMutableTreeNode;" using
			// the array class name.
			String mimeType = DataFlavor.javaJVMLocalObjectMimeType+";class=\""+javax.swing.tree.DefaultMutableTreeNode[].class.getName()+"\"";
			nodesFlavor = new DataFlavor(mimeType);
			flavors[0] = nodesFlavor;
		} catch (ClassNotFoundException e) {
			RxLogWriter.LOG.debug("ClassNotFound: "+e.getMessage());
		}
	}

	/**
	 * Rejects clipboard pastes, foreign flavors and drops onto a selected row; MOVE drops are then
	 * decided by allowMovingObjectInTree, and other actions by the level rule below. importData
	 * runs this again before moving anything.
	 */
	public boolean canImport(TransferSupport support) {
		if (!support.isDrop()) {
			return false;
		}

		support.setShowDropLocation(true);
		if (!support.isDataFlavorSupported(nodesFlavor)) {
			return false;
		}
        
		// Do not allow a drop on the drag source selections.
		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		JTree tree = (JTree)support.getComponent();
		int dropRow = tree.getRowForPath(dl.getPath());
		int[] selRows = tree.getSelectionRows();
		for (int i = 0; i < selRows.length; i++) {
			if (selRows[i] == dropRow) {
				return false;
			}
		}

		// MOVE-action drops depend on whether the selected object may be moved.
		int action = support.getDropAction();
		if (action == MOVE) {
			return allowMovingObjectInTree(tree);
		}

		// Do not allow a non-leaf node to be copied to a level
		// which is less than its source level.
		TreePath dest = dl.getPath();
		DefaultMutableTreeNode target = (DefaultMutableTreeNode)dest.getLastPathComponent();
		// Only the first selected row is checked for the level rule.
		TreePath path = tree.getPathForRow(selRows[0]);
		DefaultMutableTreeNode firstNode = (DefaultMutableTreeNode)path.getLastPathComponent();
		// Example: a first node at level 2 with children dropped on a level-1 target is refused,
		// while a leaf at level 2 may go anywhere.
		if (firstNode.getChildCount() > 0 && target.getLevel() < firstNode.getLevel()) {
			return false;
		}

		return true;
	}

	private boolean haveCompleteNode(JTree tree) {
		return true;
	}

	/**
	 * Looks only at the first selected row: a CBoneSegment may be moved only when the
	 * KEY_B_IS_SURGERY_DEV property is true, and every other element may always be moved.
	 */
	private boolean allowMovingObjectInTree(JTree tree) {
		int[] selRows = tree.getSelectionRows();
		TreePath path = tree.getPathForRow(selRows[0]);
		ISegmentTreeElem node = (ISegmentTreeElem)path.getLastPathComponent();
		if (node instanceof CBoneSegment) {
			// Segments can be dragged only in the surgery development environment
			boolean surgeryDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_SURGERY_DEV);
			if (!surgeryDevEnv)
				return false;
		}
		return true;
	}

	/**
	 * Transfers the tree elements themselves, in selection order, and records the same elements in
	 * nodesToRemove. Returning null when nothing is selected means no transfer is started.
	 */
	protected Transferable createTransferable(JComponent c) {
		JTree tree = (JTree)c;        
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			// Collect the selected nodes for transfer.
			List<ISegmentTreeElem> copies = new ArrayList<ISegmentTreeElem>();
			List<ISegmentTreeElem> toRemove = new ArrayList<ISegmentTreeElem>();
			ISegmentTreeElem node = (ISegmentTreeElem)paths[0].getLastPathComponent();
			ISegmentTreeElem copy = node; 
			copies.add(copy);
			toRemove.add(node);
			for (int i = 1; i < paths.length; i++) {
				ISegmentTreeElem next = (ISegmentTreeElem)paths[i].getLastPathComponent();
				copies.add(next);
				toRemove.add(next);
			}
			ISegmentTreeElem[] nodes = copies.toArray(new ISegmentTreeElem[copies.size()]);
			nodesToRemove = toRemove.toArray(new ISegmentTreeElem[toRemove.size()]);
			return new NodesTransferable(nodes);
		}
		return null;
	}

	private DefaultMutableTreeNode copy(TreeNode node) {        
		return new DefaultMutableTreeNode(node);
	}

	protected void exportDone(JComponent source, Transferable data, int action) {
	}

	/**
	 * Both actions are offered; importData handles copy and move the same way.
	 */
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	/**
	 * After the data is extracted, each element is moved under the drop target. Extraction errors
	 * are only logged, which leaves nodes null; the method then logs again and still returns true.
	 */
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
        
		// Extract transfer data.
		ISegmentTreeElem[] nodes = null;
		try {
			Transferable t = support.getTransferable();
			nodes = (ISegmentTreeElem[])t.getTransferData(nodesFlavor);
		} catch (UnsupportedFlavorException ufe) {
			RxLogWriter.LOG.debug("UnsupportedFlavor: "+ufe.getMessage());
		} catch (IOException ioe) {
			RxLogWriter.LOG.debug("I/O error: "+ioe.getMessage());
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Gen error: "+e.getMessage());
		}        

		// Get drop location info.
		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		int childIndex = dl.getChildIndex();
		TreePath dest = dl.getPath();
		ISegmentTreeElem parent = (ISegmentTreeElem)dest.getLastPathComponent();

		// Configure for drop mode.
		int index = childIndex;    							//DropMode.INSERT
		// A drop ON a node reports childIndex -1, so index becomes the end of its children, e.g. 3
		// children give index 3.
		if (childIndex == -1) {     						//DropMode.ON
			index = parent.getChildren().size();
		}

		//Here move the nodes to the target component
		if (nodes != null && nodes.length > 0) {
			for (int i=0; i < nodes.length; i++) {
				ISegmentTreeElem obj = nodes[i];
				moveObjectToTargetSegment(parent, obj);				
			}
		} else {
			RxLogWriter.LOG.debug("DEBUG: no objs in tree...");
		}

		return true;
	}

	/**
	 * Only bone segments accept drops. Dropped segments are refused with an error log, annexes are
	 * moved and the panel is rebuilt from the selected segments, and any other element is only
	 * logged. The tree refresh and visibility event below run in every case, including refusals.
	 */
	public void moveObjectToTargetSegment(ISegmentTreeElem target, ISegmentTreeElem obj) {
		if (target instanceof CBoneSegment) {
			CBoneSegment targetSegment = (CBoneSegment) target;
			if (obj instanceof CBoneSegment) {
				RxLogWriter.LOG.error("DEBUG: Prevented segment movements in current version.");
			} else if (obj instanceof SegmentAnnex) {
				RxLogWriter.LOG.debug("Moving node of type: "+obj.getClass());
				SegmentAnnex movedLeaf = (SegmentAnnex) obj;
				moveSegmentAnnexToTargetSegment(targetSegment, movedLeaf);
				segmentTreePanel_.updateTreeViewBySelectedSegments();
			} else {				
				RxLogWriter.LOG.debug("Unexpected tree element: "+obj.getClass());
			}
		} else {
			RxLogWriter.LOG.debug("Unexpected tree target: "+target.getClass());
		}
		m_SurgeryUI.refreshTreeNow();
		m_Controller.boneSegmentVisbilityChanged();
	}

	/**
	 * Dispatches on annex type. Each branch builds a copy whose image ID and update date and time
	 * are zeroed and whose status is 1, removes the original from its current parent, and adds the
	 * copy to targetSegment. Annex types not listed here are left untouched.
	 */
	public void moveSegmentAnnexToTargetSegment(CBoneSegment targetSegment, SegmentAnnex movedLeaf) {
		if (movedLeaf.getType() == SegmentAnnex.Type.ANNOTATION) {
			CAnnotation canno = new CAnnotation(movedLeaf.getCannotation());
			canno.getAnnotation().setAnnotationID(0);
			canno.getAnnotation().setImageID(0);
			canno.getAnnotation().setUpdatedDate(0);
			canno.getAnnotation().setUpdatedTime(0);
			canno.getAnnotation().setStatus(1);
			removeNodeFromCurrentParent(movedLeaf);
			targetSegment.addAnnotation(canno);
		} else if (movedLeaf.getType() == SegmentAnnex.Type.DENTAL_MODEL || movedLeaf.getType() == SegmentAnnex.Type.PROFACE || movedLeaf.getType() == SegmentAnnex.Type.ROOTS  || movedLeaf.getType() == SegmentAnnex.Type.NERVE) {
			// Unlike annotations and implants, the overlay keeps a nonzero ID: the copy's getId
			// value is written back as its surface overlay ID.
			CSurfaceOverlay surf = new CSurfaceOverlay(movedLeaf.getSurfaceOverlay(), true);
			int surfInt = surf.getId();
			surf.getSurfaceOverlay().setSurfaceOverlayID(surfInt);
			surf.getSurfaceOverlay().setImageID(0);
			surf.getSurfaceOverlay().setUpdatedDate(0);
			surf.getSurfaceOverlay().setUpdatedTime(0);
			surf.getSurfaceOverlay().setStatus(1);
					
			boolean isRoot = targetSegment.isRootSegment();
			// The root flag follows the target, so moving under the root segment marks the overlay
			// as belonging to the root.
			surf.setBelongsToRoot(isRoot);

			// Surface overlay must be removed first from the rendering
			HashMap<Integer, SurfaceOverlayModel> somsMap = m_Controller.getSurfaceOverlayModels();
			// Looks up the rendering model by equality with the original overlay and removes it
			// from the controller. If found, the same model object is pointed at the copy and
			// added back; otherwise a new model is built for the target segment.
			SurfaceOverlayModel newSom = removeCSurfaceOverlayFromRendering(somsMap, true, movedLeaf.getSurfaceOverlay());
			// Add dragged model to view
			if (newSom != null) {
				newSom.setSurfaceOverlay(surf);
				m_Controller.addSurfaceOverlay(newSom, true);
			} else {
				RxLogWriter.LOG.debug("'TreeTransferHandler.moveObjectToTargetSegment' old model not in view -> adding model to view as new SurfaceOverlayModel");
				newSom = addSurfaceOverlayModelToView(targetSegment, surf);
			}
			// The target segment listens to the model; the old parent stops listening only when it
			// differs from the target, otherwise the listener just added would be removed again.
			targetSegment.addListenerObject(newSom);
			CBoneSegment currentParent = removeNodeFromCurrentParent(movedLeaf);
			if (currentParent != null && !targetSegment.equals(currentParent))
				currentParent.removeListenerObject(newSom);

			targetSegment.addSurfaceOverlay(surf);
		} else if (movedLeaf.getType() == SegmentAnnex.Type.IMPLANT) {							
			CImplant cimplant = new CImplant(movedLeaf.getCimplant(), true);
			// Reset the identifiers of the copied implant
			cimplant.getImplant().setImplantID(0);
			cimplant.getImplant().setImageID(0);
			cimplant.getImplant().setUpdatedDate(0);
			cimplant.getImplant().setUpdatedTime(0);
			cimplant.getImplant().setStatus(1);
			// Matrix links to the old image, implant and overlay are cleared so the copy
			// references no stored record.
			ArrayList<CRxMatrix4d> crxMatrices = cimplant.getCRxMatrices();
			for (CRxMatrix4d crxMatrix : crxMatrices) {
				crxMatrix.getRxMatrix().setMatrixID(0);
				crxMatrix.setImageId(0);
				crxMatrix.setImplantId(0);
				crxMatrix.setSurfaceOverlayId(0);
			}

			// Implant must be removed first from the rendering
			ImplantModel newImpl = null;
			HashMap<Integer, ImplantModel> implantsMap = m_Controller.getImplantModels();
			if (implantsMap != null && implantsMap.values() != null) {
				for (ImplantModel impl : implantsMap.values()) {
					if (impl.getImplant().equals(movedLeaf.getCimplant())) {
						newImpl = impl;
						break;
					}
				}
				if (newImpl != null) {
					m_Controller.removeImplant(newImpl);
					newImpl.setImplant(cimplant);
					m_Controller.addImplantModel(newImpl);
					targetSegment.addListenerObject(newImpl);
				}
			}

			CBoneSegment currentParent = removeNodeFromCurrentParent(movedLeaf);
			if (currentParent != null && !targetSegment.equals(currentParent))
				currentParent.removeListenerObject(newImpl);
			targetSegment.addImplant(cimplant);
		} else if (movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
			// The landmark leaf is detached first. If it carries a landmark, a fresh annotation
			// made from it is tied to the target's image ID, and the ceph objects and landmark
			// listeners are updated; with no landmark the leaf is removed and nothing is added.
			removeNodeFromCurrentParent(movedLeaf);
			AnatomicLandmark landmark = movedLeaf.getAnatomicLandmark();
			if (landmark != null) {
				CAnnotation newAnno = landmark.createNewCAnnotation();
				targetSegment.addAnnotation(newAnno);
				newAnno.getAnnotation().setImageID(targetSegment.getImageID());
				m_Controller.getCephContainer().updateCephPointRelatedObjects(landmark);
				m_Controller.fireAnatomicLandmarkCollectionChangedEvent();
			}
		}
	}

	/**
	 * Same move with joinSegments set to true.
	 */
	public void moveSegmentToTargetSegment(CBoneSegment targetSegment, CBoneSegment movedSegment, boolean useRamusFix, boolean updateViews) { 

		moveSegmentToTargetSegment(targetSegment, movedSegment, useRamusFix, updateViews, true);		
	}

	/**
	 * Detaches movedSegment first. A target with no child segments first gets its voxel data moved
	 * into a new leaf, so movedSegment becomes that leaf's sibling. The moved segment's corner is
	 * then rebased onto the target, and the previous parent may be merged back into one segment.
	 */
	public void moveSegmentToTargetSegment(CBoneSegment targetSegment, CBoneSegment movedSegment, boolean useRamusFix, boolean updateViews, boolean joinSegments) { 

		RxLogWriter.LOG.debug("Moving segment: "+movedSegment.getClass());
		removeNodeFromCurrentParent(movedSegment);
		if (targetSegment.getChildSegments(true).size() == 0) {

			// need to move all the data from the target segment to the leaf
			CBoneSegment targetToChildSegment = moveCurrentSegmentDataToLeaf(targetSegment);

			ArrayList<ISegmentTreeElem> elements = targetToChildSegment.getChildren();				
			if (elements != null && !elements.isEmpty()) {
				// Each annex listed under the new leaf is run through moveObjectToTargetSegment
				// with the leaf as target, which rebuilds its copy and rendering for the leaf.
				for (ISegmentTreeElem elem : elements) {
					if (elem instanceof SegmentAnnex) {
						SegmentAnnex annex = (SegmentAnnex) elem;
						moveObjectToTargetSegment(targetToChildSegment, annex);
					}
				}
			}
		}

		// Here calculate the position of the new corner point before adding the target segment
		CBoneSegment previousParent = movedSegment.getParent();
		// getParent is read after detaching in the tree model; the corner is rebased only when it
		// still returns a segment. Example: moved corner (40,10,5) and target corner (30,0,5) give
		// a sub-segment corner of (10,10,0).
		if (previousParent != null) {
			Point3i segmentPointAbsoluteLocation = movedSegment.getSegmentCornerRecursively();
			Point3i targetPointAbsoluteLocation = targetSegment.getSegmentCornerRecursively();
			Point3i segmentOffsetPoint = new Point3i(segmentPointAbsoluteLocation);
			segmentOffsetPoint.sub(targetPointAbsoluteLocation);
			movedSegment.setSubSegmentCorner(segmentOffsetPoint);
		}
		targetSegment.addChildSegment(movedSegment);
		movedSegment.setParent(targetSegment);
		// If only one child segment remained in the previous parent, join the sub segments as one, if needed
		if (previousParent != null && previousParent.getChildSegments(true).size() == 1 && joinSegments) {
			try {
				segmentTreePanel_.joinSubSegmentsAsOne(previousParent, useRamusFix, updateViews, false);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

	}

	/**
	 * Moves every annex child of source to target one by one. Unlike moveObjectToTargetSegment, it
	 * neither refreshes the tree nor fires the visibility event.
	 */
	public void moveAllSegmentAnnexesToTargetSegment(CBoneSegment source, CBoneSegment target) {
		ArrayList<ISegmentTreeElem> elements = source.getChildren();
		if (elements != null && !elements.isEmpty()) {
			for (ISegmentTreeElem elem : elements) {
				if (elem instanceof SegmentAnnex) {
					SegmentAnnex annex = (SegmentAnnex) elem;
					moveSegmentAnnexToTargetSegment(target, annex);
				}
			}
		}
	}

	/**
	 * Creates a child through CBoneSegment(targetSegment, 0) and copies the first sizeX*sizeY
	 * values of each z slice into new arrays (a 100x80 slice gives 8000 shorts). getData must hold
	 * at least sizeZ rows of that length, or arraycopy throws. The child is attached, shown and
	 * given a reset corner; the parent is hidden.
	 */
	public static CBoneSegment moveCurrentSegmentDataToLeaf(CBoneSegment targetSegment) {
		CBoneSegment targetToChildSegment = new CBoneSegment(targetSegment, 0);
		short[][] data_a = targetSegment.getData();
		short[][] data_new = new short[targetSegment.getSizeZ()][targetSegment.getSizeX()*targetSegment.getSizeY()];
		for(int z=0; z < targetSegment.getSizeZ(); z++) {
			short[] temp = data_a[z];
			System.arraycopy(temp, 0, data_new[z], 0, targetSegment.getSizeX()*targetSegment.getSizeY());
			System.arraycopy(temp, 0, data_new[z], 0, targetSegment.getSizeX()*targetSegment.getSizeY());
		}
		targetToChildSegment.generateRawImage(targetToChildSegment.getXS(), targetToChildSegment.getYS(), targetToChildSegment.getZS(), data_new);
		targetSegment.addChildSegment(targetToChildSegment);
		targetToChildSegment.setParent(targetSegment);
		targetToChildSegment.setVisible(true);
		targetToChildSegment.resetSegmentCorner();
		targetSegment.setVisible(false);
		// A non-root parent's image is replaced by a single zero voxel (1x1x1); the root keeps its
		// full data.
		if (!targetSegment.isRootSegment()) {
			targetSegment.resetImageData();
			short[][] data_s = new short[1][1];
			for (short[] row: data_s)
				Arrays.fill(row, (short) 0);
			targetSegment.generateRawImage(1, 1, 1, data_s);
		}
		return targetToChildSegment;
	}

	/**
	 * Public entry point that uses the controller's current model map; returns the removed model,
	 * or null when the overlay is not rendered.
	 */
	public ISegmentChangeListener removeCSurfaceOverlayFromRendering(CSurfaceOverlay cso, boolean refreshListeners) {
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_Controller.getSurfaceOverlayModels();
		return removeCSurfaceOverlayFromRendering(somsMap, refreshListeners, cso);
	}

	/**
	 * Takes the first model whose overlay equals cso and removes it from the controller, passing
	 * refreshListeners through. The model is returned so the caller can reuse it.
	 */
	private SurfaceOverlayModel removeCSurfaceOverlayFromRendering(HashMap<Integer, SurfaceOverlayModel> somsMap, boolean refreshListeners, CSurfaceOverlay cso) {
		SurfaceOverlayModel oldSom = null;
		if (somsMap != null && somsMap.values() != null) {
			for (SurfaceOverlayModel som : somsMap.values()) {
				if (som.getSurfaceOverlay().equals(cso)) {
					oldSom = som;
					break;
				}
			}
		}
		if (oldSom != null)
			m_Controller.removeSurfaceOverlay(oldSom, refreshListeners);
		return oldSom;
	}

	/**
	 * Builds and registers a rendering model from the segment's pixel size and slice count. The
	 * mesh and vertex fit get zSize-1, e.g. 200 slices give 199, and data dimensions come from the
	 * root sizes.
	 */
	public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso) {

		double pixelSize = selected_segment.getPixelSizeMM();
		int zSize = selected_segment.getSizeZ();

		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);
		surfModel.setImplantPlanModel(m_Controller.getImplantPlanModel());
		MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());			
		surfModel.convertVerticesToFittingPosition(zSize-1, pixelSize, meshobj, true, true);
		Shape3D shape = surfModel.createSurgeryShape3D();
		surfModel.setInitValues(shape, meshobj);							
		surfModel.set3DShape(shape);
		surfModel.setDataDimensions(selected_segment.getRootSizeX(), selected_segment.getRootSizeY(), selected_segment.getRootSizeZ());
		RxLogWriter.LOG.error("addSurfaceOverlayModelToView: belongToRoot?: "+surfModel.getSurfaceOverlay().belongsToRoot());

		m_Controller.addSurfaceOverlay(surfModel, true);
		return surfModel;
	}

	/**
	 * Delegates to the container's segment tree model; callers treat the returned segment as the
	 * former parent and check it for null.
	 */
	public CBoneSegment removeNodeFromCurrentParent(ISegmentTreeElem obj) {
		SegmentTreeModel model = m_SurgeryUI.getSurgeryContainer().getSegmentTreeModel();
		return model.removeNodeFromParent(obj);
	}

	/**
	 * Lets outside code replace the element list otherwise filled by createTransferable.
	 */
	public void setNodesToRemoveFromOutside(ISegmentTreeElem[] nodes) {
		this.nodesToRemove = nodes;		
	}

	public void clearNodesToRemove() {
		this.nodesToRemove = null;
	}

	public String toString() {
		return getClass().getName();
	}

	/**
	 * Wraps the array as is. Only nodesFlavor is accepted; getTransferData throws
	 * UnsupportedFlavorException for any other flavor, and the flavor list is shared with the
	 * enclosing handler.
	 */
	public class NodesTransferable implements Transferable {
		ISegmentTreeElem[] nodes;

		public NodesTransferable(ISegmentTreeElem[] nodes) {
			this.nodes = nodes;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return nodes;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return nodesFlavor.equals(flavor);
		}
	}    
}
