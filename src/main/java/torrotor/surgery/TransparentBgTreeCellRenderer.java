/*
 * Builds the row shown for each node of a tree of bone segments and their annexes (landmarks,
 * dental models, implants, teeth, nerves, roots). Each row is a transparent panel holding an
 * optional type icon and the name, then trash and eye icons, and a checkbox for bone segments
 * only. The constructor fixes the row size and the container used to find landmark owners, and
 * updateWidth changes the width for later renders. Every call builds new components, so no state
 * is shared between rows except the three fields.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;

import torrotor.ceph.CephContainer;

import cyrerex.LAFConstants;

import sellemex.surgery.SegmentAnnex;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;

public class TransparentBgTreeCellRenderer extends DefaultTreeCellRenderer  {
        
    
    /**
     * Full cell width in pixels. The name panel gets what is left after indentation and the icon
     * slots are taken out.
     */
    private int rowWidth=0;
    private int rowHeight=0;
    
    /**
     * Used only to find the segment that owns an anatomic landmark and to compare that owner with
     * the root segment.
     */
    private CephContainer container_;
    
    public TransparentBgTreeCellRenderer(int rowWidth, int rowHeight, CephContainer container) {
	setBackgroundNonSelectionColor(null);
	this.rowWidth=rowWidth;
	this.rowHeight=rowHeight;
	this.container_ = container;
    }
    
    /**
     * Only rows rendered after this call use the new width. Rows already painted keep their old
     * size until they are rendered again.
     */
    public void updateWidth(int w) {
	this.rowWidth= w;
    }
    
    @Override
    public Color getBackground() {
	// The renderer itself always reports no background colour.
	return null;
    }
    
    @Override
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean isSelected,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {
                        
	/**
	 * Get name of object
	 */
	JLabel iconLabel = null;
	// These are the defaults for any other node type: it shows its class simple name, with no
	// icons and no checkbox.
	String objName = "N/A";
	boolean addEyeIcon=false;
	boolean addDeleteIcon=false;
	boolean nonEditablePoint=false;
	boolean userDefinedPoint=false;
	boolean pointBelongsToRoot=false;
	boolean isVisible=true;
	if (value instanceof CBoneSegment) {
	    objName = ((CBoneSegment) value).toString();
	    isVisible= ((CBoneSegment) value).isVisible();
	    boolean isRootSegment=((CBoneSegment) value).isRootSegment();
	    // This result only chooses between the two icons for non-root segments.
	    boolean segmentBelongsToMandible=((CBoneSegment) value).segmentBelongsToParentCandidate(7);
	    // A root segment gets no eye icon and no type icon, only its name and the checkbox added
	    // later.
	    addEyeIcon=(!isRootSegment);
	    if(!isRootSegment) {
		if(segmentBelongsToMandible) 
		    iconLabel = new JLabel(ResImg.loadIcon( "i_seg_segment_mandible_OnDark.png" ));
		else 
		    iconLabel = new JLabel(ResImg.loadIcon( "i_seg_segment_maxilla_OnDark.png" ));
	    }
	}
	else if (value instanceof SegmentAnnex) {
	    SegmentAnnex annex= (SegmentAnnex) value;
	    objName = annex.toString();
	    if(annex.getType()==  SegmentAnnex.Type.ANATOMIC_LANDMARK) {
		AnatomicLandmark lm = annex.getAnatomicLandmark();
		if(lm.getType()==AnatomicLandmark.Type.USER_DEFINED)
		    userDefinedPoint=true; 
		// If the owner is null, pointBelongsToRoot stays false.
		CBoneSegment owner= container_.getOwnerSegmentOfAnatomicLandmark(lm);
		if(owner!=null) if(owner.equals(container_.getRootSegment()))
		    pointBelongsToRoot=true; 
		// A landmark is non-editable only when it is not user-defined and the root owns it. For
		// example, a predefined landmark on the root segment is shown with grey text and a grey
		// icon.
		if(!userDefinedPoint)
		    if(pointBelongsToRoot)
			nonEditablePoint=true; 
	    }
	    // The eye flag is set for dental model, implant, tooth, proface, roots and nerve. The
	    // delete flag is set only for implant, roots and nerve. Proface gets no type icon below.
	    if(annex.getType()==  SegmentAnnex.Type.DENTAL_MODEL)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.IMPLANT)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.SEGMENTED_TOOTH)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.PROFACE)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.ROOTS)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.NERVE)
		addEyeIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.IMPLANT)
		addDeleteIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.ROOTS)
		addDeleteIcon=true;
	    if(annex.getType()==  SegmentAnnex.Type.NERVE)
		addDeleteIcon=true;
            /** choose icon */
	    if(annex.getType()==  SegmentAnnex.Type.DENTAL_MODEL)
		    iconLabel = new JLabel(ResImg.loadIcon( "i_seg_dent_mdl_color_OnDark.png"));
	    if(annex.getType()==  SegmentAnnex.Type.IMPLANT)
		    iconLabel = new JLabel(ResImg.loadIcon( "i_seg_impl_color_OnDark.png" ));
	    if(annex.getType()==  SegmentAnnex.Type.SEGMENTED_TOOTH)
		    iconLabel = new JLabel(ResImg.loadIcon( "i_tooth_S_OnDark.png" ));
	    if(annex.getType()==  SegmentAnnex.Type.NERVE)
		    iconLabel = new JLabel(ResImg.loadIcon( "i_seg_nerve_color_OnDark.png" ));
	    if(annex.getType()==  SegmentAnnex.Type.ANATOMIC_LANDMARK)
		    iconLabel = new JLabel(ResImg.loadIcon("i_anatomical_landmark_OnDark.png"));
	    if(annex.getType()==  SegmentAnnex.Type.ROOTS)
			    iconLabel = new JLabel(ResImg.loadIcon("i_seg_roots_OnDark.png"));
	    // Visibility comes from the surface overlay first and falls back to the implant. If both
	    // are null, it stays true and the open-eye icon is shown.
	    CSurfaceOverlay csurf = annex.getSurfaceOverlay();
	    CImplant cimplant = annex.getCimplant();
	    if(csurf!=null)
		isVisible= csurf.isVisible(); 
	    else if(cimplant!=null) 
		isVisible= cimplant.isVisible(); 
	}
	else 
	    objName = value.getClass().getSimpleName();
	
	JLabel objNameLabel= new JLabel(objName);
	if (isSelected)
	    objNameLabel.setForeground(Color.GRAY);
	else
	    objNameLabel.setForeground(Color.white);
	objNameLabel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);
	// This replaces the icon chosen above. It cannot clash with the non-editable case, because
	// that case needs the point not to be user-defined.
	if(userDefinedPoint) {
	    iconLabel = new JLabel(ResImg.loadIcon("i_anatomical_landmark_own_OnDark.png"));
	}
	if(nonEditablePoint) {
	    objNameLabel.setForeground(Color.GRAY);
	    iconLabel = new JLabel(ResImg.loadIcon("i_anatomical_landmark_grey_OnDark.png"));
	}
	
	JPanel namePanel=PanelFactory.createEmptyPanel(0);
	namePanel.setOpaque(false);
	// The spacer label is added only when there is an icon to separate from the name.
	if(iconLabel!=null) {
	    namePanel.add(iconLabel);
	    namePanel.add(new JLabel(" "));
	}
	namePanel.add(objNameLabel);
	

	/**
	 * Draw "visible"-icon
	 */
	String icon_name_visible="i_eye_s_primary.png";
	String icon_name_not_visible="i_eye_d_primary.png";
	String icon_name_delete= "i_trash_s.png";
	String icon_name_not_delete= "i_trash.png";

	ImageIcon eyeIcon =null;
	ImageIcon deleteIcon =null;
	
	if(isVisible) 
	    eyeIcon = ResUI.loadIcon(icon_name_visible);
	else 
	    eyeIcon = ResUI.loadIcon(icon_name_not_visible);
	deleteIcon = ResUI.loadIcon(icon_name_not_delete);

	JLabel eyeLabel= new JLabel(eyeIcon);
	JLabel deleteLabel= new JLabel(deleteIcon);
	
	JPanel buttonPanel=PanelFactory.createEmptyPanel(0);
	buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	buttonPanel.setOpaque(false);
 	// Both button slots are sized by the eye icon's width, so the trash slot also uses this width.
 	int iconWidth=eyeIcon.getIconWidth();
	
	// The trash slot is added before the eye slot, so when both are present the trash sits to the
	// left. Each slot is preceded by a 10-pixel strut.
	if(addDeleteIcon) {
	    JPanel deletePanel=PanelFactory.createEmptyPanel(0);
	    deletePanel.setAlignmentX(0.0f);
	    deletePanel.setOpaque(false);
	    deletePanel.setMinimumSize(new Dimension(iconWidth,1) );
	    deletePanel.setPreferredSize(new Dimension(iconWidth,rowHeight) );
	    deletePanel.setMaximumSize(new Dimension(iconWidth,9999) );
	    deletePanel.add(deleteLabel);
	    buttonPanel.add(Box.createHorizontalStrut(10));
	    buttonPanel.add(deletePanel);
	}
	if(addEyeIcon) {
	    JPanel eyePanel=PanelFactory.createEmptyPanel(0);
	    eyePanel.setAlignmentX(0.0f);
	    eyePanel.setOpaque(false);
	    eyePanel.setMinimumSize(new Dimension(iconWidth,1) );
	    eyePanel.setPreferredSize(new Dimension(iconWidth,rowHeight) );
	    eyePanel.setMaximumSize(new Dimension(iconWidth,9999) );
	    eyePanel.add(eyeLabel);
	    buttonPanel.add(Box.createHorizontalStrut(10));
	    buttonPanel.add(eyePanel);
	}
	int buttonPanelWidth= buttonPanel.getPreferredSize().width; 

	
	// add alignement offset for nested items ;)
	TreePath treepath = tree.getPathForRow(row);
	// The path is null when the row has no path. The depth then counts as 0, and nothing is taken
	// off for indentation.
	Object[] path = treepath!=null ? treepath.getPath() : null;
	int pathDepth=path != null ? path.length : 0;
	
	// Each tree level takes 20 pixels. For example, rowWidth 300, depth 3 and buttons 52 wide give
	// 300 - 60 - 52 + 5 = 193.
	int namePanelW= (rowWidth -  pathDepth*20-buttonPanelWidth+5);



	/**
	 * Create "value renderer"
	 */
	JPanel cellPanel=PanelFactory.createEmptyPanel(0);
	cellPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	cellPanel.setOpaque(false);
	// Width is pinned at rowWidth while height may range from 1 to 9999, so the layout can stretch
	// the row vertically but never widen it.
	cellPanel.setMinimumSize(new Dimension(rowWidth,1));
	cellPanel.setPreferredSize(new Dimension(rowWidth,rowHeight));
	cellPanel.setMaximumSize(new Dimension(rowWidth,9999));
	
	namePanel.setMinimumSize(new Dimension(namePanelW,1));
	namePanel.setPreferredSize(new Dimension(namePanelW,rowHeight));
	namePanel.setMaximumSize(new Dimension(namePanelW,9999));
	
	cellPanel.add(namePanel);
	cellPanel.add(buttonPanel);
	
	/** add check-Box */
 	JPanel boxPanel=PanelFactory.createEmptyPanel(0);
 	boxPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
 	boxPanel.setOpaque(false);
 	JCheckBox cbox = new JCheckBox();
 	cbox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
	boxPanel.add(cbox);
 	// Only bone segments get the checkbox. It is ticked from the segment's isSelected_ field, not
 	// from the tree's selection.
 	if (value instanceof CBoneSegment) {
	 	  CBoneSegment s = (CBoneSegment)value;
	 	  if (s.isSelected_)
		     cbox.setSelected(true);
 	    cellPanel.add(Box.createHorizontalStrut(10));
 	    cellPanel.add(boxPanel);
 	}
	

	// A user-defined landmark owned by the root segment is outlined with a red border.
	if(userDefinedPoint)
	    if(pointBelongsToRoot)
		cellPanel.setBorder(BorderFactory.createLineBorder(Color.red));

	return cellPanel;
    }

    
}
