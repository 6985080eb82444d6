/*
 * File filter of the file choosers: accepts folders and the files whose extension is one of a
 * list, compared without regard to case, and shows a description (by default the list of
 * extensions) in the chooser.
 */
package belsatec.uikit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;

public class RxFileFilter extends FileFilter {

	private final List<String> m_Extensions = new ArrayList<>();
	private String m_Description = null;

	public RxFileFilter() {
	}

	public RxFileFilter(String[] extensions) {
		for (String ext : extensions)
			addExtension(ext);
	}

	/** Adds an extension, given without the dot, such as "png". */
	public void addExtension(String extension) {
		m_Extensions.add(extension.toLowerCase(Locale.ROOT));
	}

	public void setDescription(String description) {
		m_Description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 && m_Extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	@Override
	public String getDescription() {
		if (m_Description != null)
			return m_Description;
		StringBuilder sb = new StringBuilder();
		for (String ext : m_Extensions)
			sb.append(sb.length() > 0 ? ", *." : "*.").append(ext);
		return sb.toString();
	}

	/** The same filter for a JavaFX file chooser. */
	FileChooser.ExtensionFilter toFxExtensionFilter() {
		List<String> patterns = new ArrayList<>();
		for (String ext : m_Extensions)
			patterns.add("*." + ext);
		if (patterns.isEmpty())
			patterns.add("*.*");
		return new FileChooser.ExtensionFilter(getDescription(), patterns);
	}
}
