/*
 * A stored view of a volume: the View3d record, its typed attributes (per module key and
 * position), its sub views (e.g. the planar sub views) and the views of other images shown with it
 * (sub image views, e.g. a superimposed second volume). Views of one superimposition share a
 * group id, kept as an attribute. Status 3 marks a removed view.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

public class CView3d implements Serializable {

	private static final long serialVersionUID = 1L;

	/** attribute type holding the superimposition group id */
	public static final int AT_GROUP_ID = 900;
	/** view type of a sub image view */
	public static final int TYPE_SUB_IMAGE_VIEW = 12;

	private View3d m_View3d;
	private LinkedList<ViewAttrib> m_Attributes = new LinkedList<ViewAttrib>();
	private LinkedList<CView3d> m_SubViews = new LinkedList<CView3d>();
	private HashMap<Integer, CView3d> m_SubImageViews = new HashMap<Integer, CView3d>();

	public CView3d(View3d view) {
		m_View3d = view;
	}

	public View3d getView3d() { return m_View3d; }

	public int getViewID() { return m_View3d.getViewID(); }
	public int getViewType() { return m_View3d.getViewType(); }
	public void setViewType(int type) { m_View3d.setViewType(type); }
	public String getViewName() { return m_View3d.getViewName(); }
	public void setViewName(String name) { m_View3d.setViewName(name); }
	public int getViewGamma() { return m_View3d.getViewGamma(); }
	public void setViewGamma(int gamma) { m_View3d.setViewGamma(gamma); }
	public int getStatus() { return m_View3d.getStatus(); }
	public void setStatus(int status) { m_View3d.setStatus(status); }
	public void setImageID(int id) { m_View3d.setImageID(id); }
	public void setParentID(int id) { m_View3d.setParentID(id); }

	/** @return true once the view has been stored and got an id */
	public boolean storedToDB() { return m_View3d.getViewID() > 0; }

	/** Marks the view and its sub views removed. */
	public void setDeleted() {
		m_View3d.setStatus(3);
		for (CView3d v : m_SubViews)
			v.setDeleted();
	}

	// ---- attributes

	public LinkedList<ViewAttrib> getViewAttributes() { return m_Attributes; }

	public void setViewAttributes(LinkedList<ViewAttrib> attributes) {
		m_Attributes = attributes != null ? attributes : new LinkedList<ViewAttrib>();
	}

	/** @return the first attribute of the type, or null */
	public ViewAttrib getViewAttribute(int type) {
		for (ViewAttrib a : m_Attributes)
			if (a.getAttribType() == type)
				return a;
		return null;
	}

	/** @return the attribute of the type for the module, or null */
	public ViewAttrib getViewAttribute(int type, String moduleKey) {
		for (ViewAttrib a : m_Attributes)
			if (a.getAttribType() == type && Objects.equals(a.getModuleKey(), moduleKey))
				return a;
		return null;
	}

	/** @return all attributes of the type, in list order */
	public ArrayList<ViewAttrib> getViewAttributeList(int type) {
		ArrayList<ViewAttrib> l = new ArrayList<ViewAttrib>();
		for (ViewAttrib a : m_Attributes)
			if (a.getAttribType() == type)
				l.add(a);
		return l;
	}

	/** @return the superimposition group of the view, 0 for none */
	public int getGroupID() {
		ViewAttrib a = getViewAttribute(AT_GROUP_ID);
		return a != null ? a.getIntValue() : 0;
	}

	public void setGroupID(int groupID) {
		ViewAttrib a = getViewAttribute(AT_GROUP_ID);
		if (a == null) {
			a = new ViewAttrib();
			a.setAttribType(AT_GROUP_ID);
			a.setViewID(getViewID());
			m_Attributes.add(a);
		}
		a.setIntValue(groupID);
	}

	// ---- sub views

	public LinkedList<CView3d> getSubViews() { return m_SubViews; }
	public void setSubViews(LinkedList<CView3d> views) { m_SubViews = views != null ? views : new LinkedList<CView3d>(); }
	public boolean hasSubViews() { return !m_SubViews.isEmpty(); }

	public void addSubView(CView3d view) {
		view.setParentID(getViewID());
		m_SubViews.add(view);
	}

	public CView3d getSubImageView(int cube) { return m_SubImageViews.get(cube); }
	public void setSubImageView(int cube, CView3d view) { m_SubImageViews.put(cube, view); }
	public boolean hasSubImageViews(int cube) { return m_SubImageViews.get(cube) != null; }

	/** @return true when the view of the other image was saved together with this view */
	public boolean isSubImageViewOfThisView(View3d view) {
		return view.getViewType() == TYPE_SUB_IMAGE_VIEW && view.getStatus() == 1
				&& Objects.equals(view.getViewName(), getViewName());
	}

	@Override
	public String toString() {
		return getViewName();
	}
}
