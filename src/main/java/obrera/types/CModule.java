/*
 * Holds one module record together with its list of feature records, and answers questions across
 * both, such as whether anything has unsaved changes, which feature has a given code, and which
 * distinct codes the module covers. The class is marked Serializable. Integer codes are turned
 * into FeatureCode values through FeatureCode.fromInt, which can throw IllegalArgumentException.
 */
package obrera.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;

import obrera.melmetra.Feature;
import obrera.melmetra.Module;

public class CModule implements Serializable 
{
	private static final long serialVersionUID = 1;
	private Module m_Module;
	private LinkedList<Feature> m_Features;
	
	public CModule()
	{
		m_Module = new Module();
		m_Features = new LinkedList<>();
	}
	
	/**
	 * Stores the given objects as they are, without copying. A null features list is tolerated by
	 * getFeature and addFeature, but not by the copy constructor, getFeatureCodes or
	 * removeFeatureCode.
	 */
	public CModule(Module module, LinkedList<Feature> features)
	{
		m_Module = module;
		m_Features = features;
	}
	
	/**
	 * Deep-copies the source so that edits to this copy do not reach it: a new Module, and a new
	 * Feature for each source feature.
	 */
	public CModule(CModule cmodule) 
	{
		m_Module = new Module(cmodule.getModule());
		m_Features = new LinkedList<>();
		for(Feature feature : cmodule.getFeatures())
		{
			m_Features.add(new Feature(feature));
		}
	}

	/**
	 * Checks the module first and stops at the first dirty feature. A null feature list counts as
	 * clean.
	 */
	public boolean isDirty() 
	{
		boolean bDirty = m_Module.isDirty();
		if (m_Features != null && !bDirty) 
		{
			for (Feature lf : m_Features)
				if (lf.isDirty()) 
				{
					bDirty = true;
					break;
				}
		}
		return bDirty;
	}

	public Module getModule() {
		return m_Module;
	}

	public int getModuleID() {
		return m_Module.getModuleID();
	}

	public FeatureCode getModuleCode() throws IllegalArgumentException {
		return FeatureCode.fromInt(m_Module.getModuleCode());
	}
	
	public int getModuleCodeInt() 
	{
		return m_Module.getModuleCode();
	}
	
	public int getNumberUsers() {
		return m_Module.getNumberUsers();
	}

	public int getExpiryDate() {
		return m_Module.getExpiryDate();
	}

	public void setModuleID(int id) {
		m_Module.setModuleID(id);
	}

	public void setModuleCode(FeatureCode code) {
		m_Module.setModuleCode(code.intValue());
	}

	public LinkedList<Feature> getFeatures() {
		return m_Features;
	}

	public void setFeatures(LinkedList<Feature> features) {
		m_Features = features;
	}

	/**
	 * Returns the first feature whose code matches. Returns null when there is no match or the
	 * list is null.
	 */
	public Feature getFeature(int code) 
	{
		if (m_Features != null) 
		{
			for (Feature f : m_Features)
				if (f.getFeatureCode() == code)
					return f;
		}
		return null;
	}

	public void addFeature(Feature feature) 
	{
		if (m_Features == null)
			m_Features = new LinkedList<>();
		m_Features.add(feature);
	}

	/**
	 * Puts the module's own code first, then each feature code not seen before. Example: module
	 * 100 with features 100, 125, 100 gives [100, 125]. If fromInt throws, the error is logged and
	 * the codes gathered so far are returned.
	 */
	public LinkedList<FeatureCode> getFeatureCodes() 
	{
		LinkedList<FeatureCode> codes = new LinkedList<>();
		LinkedList<Integer> alreadyAdded = new LinkedList<>();
		try 
		{
			codes.add(FeatureCode.fromInt(m_Module.getModuleCode()));
			alreadyAdded.add(m_Module.getModuleCode());

			for (Feature feature : m_Features) 
			{
				if (alreadyAdded.contains(feature.getFeatureCode()))
					continue;

				codes.add(FeatureCode.fromInt(feature.getFeatureCode()));
				alreadyAdded.add(feature.getFeatureCode());
			}
		} catch (IllegalArgumentException e) 
		{
			RxLogWriter.LOG.catching(e);
		}
		return codes;
	}

	@Override
	public String toString() 
	{
		try {
		return m_Module.getModuleCode() + ": " + FeatureCode.getText(m_Module.getModuleCode());
		}
		catch(NullPointerException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return "NullPointerException";
	}

	/**
	 * Gathers the matches into a separate list before removing them, because removing from
	 * m_Features while streaming over it would fail.
	 */
	public void removeFeatureCode(int featureCode) 
	{
		Collection<Feature> toDelete = m_Features.stream()
                .filter(feature -> featureCode == feature.getFeatureCode())
                .collect(Collectors.toCollection(ArrayList::new));
		toDelete.forEach(f -> m_Features.remove(f));
	}

}
