/*
 * Object browser group listing the annotations of the image shown in the selected image control:
 * the drawings (type 1) or the measurements (type 2). Each row shows the annotation's text (or,
 * for a measurement, its result) in its colour; clicking selects the annotation in the image, the
 * eye shows or hides it, the swatch changes its colour and the bin deletes it. The image control
 * is repainted after each change.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Frame;
import java.util.LinkedList;
import java.util.Vector;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;

import cyrerex.LAFConstants;

import sellemex.types.CAnnotation;

public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup
{
	private static final String GROUP_KEY = "default";

	private final int m_AnnotationTypes;
	private MainImageFrame m_MainImageFrame;
	private ImageControl m_ImageControl;
	/** The annotations listed, in row order; a row's id is its index here. */
	private final LinkedList<CAnnotation> m_Annotations = new LinkedList<CAnnotation>();

	/**
	 * @param annotationTypes 1 for the drawings, 2 for the measurements
	 */
	public AnnotationObjectBrowserGroup(Frame parent, int maxWidth, int annotationTypes, boolean dark)
	{
		super(parent, maxWidth, dark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE, dark);
		m_AnnotationTypes = annotationTypes;
		setTitle(annotationTypes == 2 ? ResImg.L_TB_V_G2 : ResImg.L_TB_V_G1);
	}

	public void setTitle(String title)
	{
		m_ToolElement.setText(title);
	}

	public void setMainImageFrame(MainImageFrame frame)
	{
		m_MainImageFrame = frame;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.showDeleteButton(false);
		m_ToolElement.createToolPanel(ResImg.L_TB_V_G1);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
	}

	/** Builds the (empty) list; the rows come with updateAnnotations. */
	public void createObjectBrowserGroup()
	{
		updateElements(false, false);
	}

	private boolean belongsHere(CAnnotation a)
	{
		if (a == null || !a.isActive() || a.isMeasurementText())
			return false;
		boolean measurement = CAnnotation.isMeasurement(a.getType());
		return m_AnnotationTypes == 2 ? measurement : !measurement && CAnnotation.isAnnotation(a.getType());
	}

	private String describe(CAnnotation a, int number)
	{
		String text = CAnnotation.isMeasurement(a.getType()) ? a.getMeasurementResult() : a.getText();
		return number + ": " + (text != null && !text.isEmpty() ? text : "-");
	}

	/** Lists the annotations of this group's kind from the control's image. */
	public void updateAnnotations(ImageControl ctrl, LinkedList<CAnnotation> annotations)
	{
		m_ImageControl = ctrl;
		m_Annotations.clear();
		if (annotations != null) {
			for (CAnnotation a : annotations) {
				if (belongsHere(a))
					m_Annotations.add(a);
			}
		}
		Vector<ObjectSelectionElement> rows = new Vector<ObjectSelectionElement>();
		for (int i = 0; i < m_Annotations.size(); i++) {
			CAnnotation a = m_Annotations.get(i);
			ObjectSelectionElement row = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
			row.showCheckBox(false);
			row.createBasicElementPanel(i, describe(a, i + 1), a.getColor());
			row.setEyeButtonSelected(a.isVisible());
			row.setBoldText(a.isSelected());
			rows.add(row);
		}
		m_ElementGroups.clear();
		if (!rows.isEmpty())
			m_ElementGroups.put(GROUP_KEY, rows);
		updateElements(false, false);
	}

	/** Refreshes the row of the annotation (text, colour, selection). */
	public void updateAnnotation(CAnnotation annotation)
	{
		int i = m_Annotations.indexOf(annotation);
		ObjectSelectionElement row = getRow(i);
		if (row != null) {
			row.setText(describe(annotation, i + 1));
			row.setElementColor(annotation.getColor());
		}
		updateSelectState(false);
	}

	/** Shows the selected annotations in bold; with clear, deselects them all first. */
	public void updateSelectState(boolean clear)
	{
		for (int i = 0; i < m_Annotations.size(); i++) {
			if (clear)
				m_Annotations.get(i).setSelected(false);
			ObjectSelectionElement row = getRow(i);
			if (row != null)
				row.setBoldText(m_Annotations.get(i).isSelected());
		}
	}

	private ObjectSelectionElement getRow(int index)
	{
		Vector<ObjectSelectionElement> rows = m_ElementGroups.get(GROUP_KEY);
		if (rows == null)
			return null;
		for (ObjectSelectionElement r : rows) {
			if (r.getId() == index)
				return r;
		}
		return null;
	}

	private CAnnotation getAnnotation(int id)
	{
		return id >= 0 && id < m_Annotations.size() ? m_Annotations.get(id) : null;
	}

	private void repaintImage()
	{
		if (m_ImageControl != null)
			m_ImageControl.repaint();
		if (m_MainImageFrame != null)
			m_MainImageFrame.repaintFrame();
	}

	@Override
	public void elementSelected(int elementId, int clickCount)
	{
		CAnnotation a = getAnnotation(elementId);
		if (a != null) {
			boolean select = !a.isSelected();
			for (CAnnotation other : m_Annotations)
				other.setSelected(false);
			a.setSelected(select);
			updateSelectState(false);
			repaintImage();
		}
		super.elementSelected(elementId, clickCount);
	}

	@Override
	public void allSelected(boolean bSelected)
	{
		super.allSelected(bSelected);
		if (!bSelected)
			updateSelectState(true);
	}

	@Override
	public void eyeSelected(int elementId, boolean on)
	{
		CAnnotation a = getAnnotation(elementId);
		if (a != null) {
			a.setVisible(on);
			repaintImage();
		}
		super.eyeSelected(elementId, on);
	}

	@Override
	public void elementColorChanged(int elementId, Color newColor, int type)
	{
		CAnnotation a = getAnnotation(elementId);
		if (a != null) {
			a.setColor(newColor);
			repaintImage();
		}
		super.elementColorChanged(elementId, newColor, type);
	}

	@Override
	public void deleteElement(int elementId, int type)
	{
		CAnnotation a = getAnnotation(elementId);
		if (a != null) {
			a.setDeleted();
			LinkedList<CAnnotation> rest = new LinkedList<CAnnotation>(m_Annotations);
			rest.remove(a);
			updateAnnotations(m_ImageControl, rest);
			repaintImage();
		}
		super.deleteElement(elementId, type);
	}
}
