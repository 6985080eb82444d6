/*
 * Holds one annotation category in the panel: its id, name and legend color, whether it is visible
 * or selected, and the annotations in it. It can be built from category data or from a single
 * annotation, and addAnnotation then fills its list.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Shape;
import java.util.LinkedList;

import sellemex.second_opinion.SecondOpinionAnnotationCategory;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.SecondOpinionAnnotation;

/**
 * Utility class to provide a handle on the categories in the panel.
 */
public class SecondOpinionAnnotationGroup{
	public int categoryID;
	public String categoryName;
	public boolean isVisible;
	public boolean isSelected;
	public Color color;
	public LinkedList<SecondOpinionAnnotation> annotations;
	
	public LinkedList<Shape> shapes;
	
	/**
	 * The hex string is turned into a Color by SecondOpinionTools.hexToColor; new groups start
	 * visible and not selected.
	 */
	public SecondOpinionAnnotationGroup(String categoryName, int categoryID, String hexColor){
		this.categoryName = categoryName;
		this.categoryID = categoryID;
		this.color = SecondOpinionTools.hexToColor(hexColor);
		this.isVisible = true;
		this.isSelected = false;
		annotations = new LinkedList<SecondOpinionAnnotation>();
	}
	
	/**
	 * Takes the category from the annotation and looks up its name through the category table by
	 * id. The annotation is not added to the list, so callers add it with addAnnotation.
	 */
	public SecondOpinionAnnotationGroup(SecondOpinionAnnotation annotation){
		this.categoryName = ((SecondOpinionAnnotationCategory) SecondOpinionTools.getCategories().get(annotation.getCategoryID())).getPlainText();
		this.categoryID = annotation.getCategoryID();
		this.color = annotation.getLegendColor();
		this.isVisible = annotation.getVisible();
		this.isSelected = false;
		annotations = new LinkedList<SecondOpinionAnnotation>();
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public void setColor(Color color){
		this.color = color;
	}
	
	/**
	 * Converts the hex string with the same helper the first constructor uses.
	 */
	public void setColor(String color){
		this.color = SecondOpinionTools.hexToColor(color);
	}
	
	public Color getColor() {
		return color;
	}
	
	public void addAnnotation(SecondOpinionAnnotation annotation){
		// annotations is public and can be set to null from outside, so the list is created again
		// here when it is null.
		if(this.annotations==null) this.annotations = new LinkedList<SecondOpinionAnnotation>();
		this.annotations.add(annotation);
	}

	public int getCategoryID() {
		return categoryID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}
