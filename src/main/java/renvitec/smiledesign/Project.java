/*
 * Keeps the ordered list of shells in a smile-design project and tracks which shell is selected.
 * Creating, choosing, deleting and sorting shells all keep that selection valid. Selection and
 * image events go to the SmileDesignUI parent, but only while one is set. Each project gets a
 * random UUID as its id.
 */
package renvitec.smiledesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.melmetra.ImageInfo;

public class Project implements IProject
{
	ArrayList<IShell> m_Shells;
	SmileDesignUI m_Parent;
	/**
	 * May be null only when there are no shells or the project has been cleaned up; getShell fills
	 * it in when it is requested.
	 */
	private Shell m_SelectedShell = null;
	String m_Id = "";
	
	public Project() {
		m_Shells = new ArrayList<IShell>();
		m_Id = UUID.randomUUID().toString();
		RxLogWriter.LOG.debug("Project::Project() id:" + m_Id);
	}

	public Project(SmileDesignUI module) {
		this();
		m_Parent = module;
	}
	
	@Override
	public ArrayList<IShell> getItems() {
		return m_Shells;
	}

	@Override
	public void setItems(ArrayList <IShell> items) {
		// The old list is cleared and each shell is re-parented to this project. Every item must
		// be a Shell, or the cast below throws when the first one is selected.
		m_Shells.clear();
		for (IShell s : items) {
			s.setParent(this);
			m_Shells.add(s);
		}
		m_SelectedShell = m_Shells.isEmpty() ? null : (Shell)m_Shells.get(0);
	}

	@Override
	public IShell createShell() {
		Shell shell = new Shell(this);
		m_Shells.add(shell);
		m_SelectedShell = shell;
		return m_SelectedShell;
	}

	public IImage getSelectedImage() {
		if (m_SelectedShell != null)
			return m_SelectedShell.getSelectedImage();
		return null;
	}
	
	/**
	 * Never returns null: it creates a first shell if the list is empty, or falls back to the
	 * first shell.
	 */
	public IShell getShell() {
		if (m_SelectedShell != null)
			return m_SelectedShell;
		else if (m_Shells.isEmpty()) {
			return createShell();
		}
		else {
			m_SelectedShell = (Shell)m_Shells.get(0);
			return m_SelectedShell;
		}
	}
	
	public void setShell(Shell shell) {
		RxLogWriter.LOG.debug("Project::setShell(): " + shell.getId());
		if (m_Parent != null) {
			// The parent finishes its current control and closes the old shell before the
			// selection changes. It is told about the new shell only after it has been selected
			// and added to the list.
			m_Parent.finishCurrentControl();
			m_Parent.onCloseShell();
		}
		m_SelectedShell = shell;
		if (!m_Shells.contains(shell))
			m_Shells.add(shell);
		if (m_Parent != null) {
			m_Parent.onShellChanged(shell); 
		}
	}

	public SmileDesignUI getParent() {
		return m_Parent;
	}

	public void setParent(SmileDesignUI module) {
		m_Parent = module;
	}

	public void onSelectImage(Shell shell, IImage image) {
		RxLogWriter.LOG.debug("Project::onSelectImage() shellId: " + shell.getId() + " imageId: " + image.getId());
		// onCloseShell is sent only when the image belongs to a different shell; choosing another
		// image in the same shell keeps that shell open.
		if (m_SelectedShell != shell) {
			if (m_Parent != null)
				m_Parent.onCloseShell();
		}

		m_SelectedShell = shell;
		shell.setSelectedImage(image);
		if (m_Parent != null) {
			m_Parent.onSelectImage(shell);
			m_Parent.updateUI();
		}
	}

	public void onDeactivateImage(Shell shell, IImage image) {
		if (m_Parent != null) {
			m_Parent.onDeactivateImage(shell, image);
		}
	}

	public void onAssignPhoto(Shell shell, IImage image) {
		if (m_Parent != null) {
			m_Parent.onAssignPhoto(shell, image);
		}
	}

	public void cleanup() {
		// The parent is cleared first, so this project sends no more UI callbacks while its shells
		// are cleaned up.
		m_Parent = null;
		if (m_Shells != null) {
			for (IShell shell : m_Shells) {
				if (shell != null)
					((Shell)shell).cleanup();
			}
			m_Shells.clear();
		}
		m_SelectedShell = null;
	}

	public void deleteShell(Shell shell) {
		if (m_Shells != null) {
			int shellIndex = m_Shells.indexOf(shell);
			boolean bCurrentShellDeleted = (shell == m_SelectedShell);
			
			boolean bRemoved = m_Shells.remove(shell);
			if (!bRemoved)
				return;
			if (!m_Shells.isEmpty()) {
				// Select the shell that took the deleted one's place, or the last one
				if (bCurrentShellDeleted) {
					if (shellIndex > m_Shells.size() - 1)
						shellIndex = m_Shells.size() - 1;
					m_SelectedShell = (Shell)m_Shells.get(shellIndex);
					// setShell is called again so the parent closes its shell and gets
					// onShellChanged for the new selection.
					setShell((Shell) m_SelectedShell);
				}
			}
			else
				m_SelectedShell = null;
		}
	}

	public boolean containsImage(CDecodedImage cd) {
		for (IShell s : m_Shells) {
			Shell shell = (Shell)s;
			if (shell.contains(cd))
				return true;
		}
		return false;
	}

	public void sortAllByDateDesc() {
		RxLogWriter.LOG.debug("Project::sortAllByDateDesc()");
		// Sorts the list in place, newest first, using each shell's face image.
		m_Shells = sortByDate(m_Shells);
	}
	
	public static ArrayList<IImage> sortByDate(IShell  shell) {
		Shell s = (Shell)shell;
		// The list returned by getImages is sorted in place and then returned. Every item must be
		// a LayerImage.
		ArrayList <IImage> list = s.getImages();
		Collections.sort(list, new Comparator<IImage>() {
			public int compare(IImage e1, IImage e2) {
				LayerImage a = (LayerImage )e1;
				ImageInfo ai = a.getDecodedImage().getImageInfo();
				LayerImage b = (LayerImage )e2;
				ImageInfo bi = b.getDecodedImage().getImageInfo();
				// The later date comes first: dates 5 and 7 give 7-5=2, so the second image goes
				// ahead. Time breaks ties in the same way.
				int diff = bi.getImageDate() - ai.getImageDate();
				if (diff == 0)
					return bi.getImageTime() - ai.getImageTime();
				else
					return diff;
			}
		});		
		return list;
	}
	
	public static ArrayList<IShell> sortByDate(ArrayList <IShell> list) {
		Collections.sort(list, new Comparator<IShell>() {
			public int compare(IShell e1, IShell e2) {
				// Null shells, and shells whose face image or image info is missing, are put after
				// all the dated shells.
				if (e1 == null) {
					return 1;
				}
				if (e2 == null) {
					return -1;
				}
				LayerImage a = null;
				ImageInfo ai = null;
				LayerImage b = null;
				ImageInfo bi = null;
				a = (LayerImage) ((Shell)e1).getFaceImage();
				b = (LayerImage) ((Shell)e2).getFaceImage();
				if (a == null || a.getDecodedImage() == null || a.getDecodedImage().getImageInfo() == null) {
					return 1;
				}
				if (b == null || b.getDecodedImage() == null || b.getDecodedImage().getImageInfo() == null) {
					return -1;
				}
				
				ai = a.getDecodedImage().getImageInfo();
				bi = b.getDecodedImage().getImageInfo();
				int diff = bi.getImageDate() - ai.getImageDate();
				if (diff == 0)
					return bi.getImageTime() - ai.getImageTime();
				else
					return diff;
			}
		});		
		return list;
	}
	
	public int getShellCount() {
		return m_Shells.size();
	}
	
	public String getId() {
		return m_Id;
	}
}
