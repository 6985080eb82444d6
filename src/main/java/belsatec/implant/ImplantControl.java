/*
 * Holds the implant that is currently being edited in a 2D image view and tells listeners when
 * it changes (id 1: implant data changed, 2: repaint, 5: another implant became current). Library
 * values are copied into the implant when it is matched to a library implant.
 */
package belsatec.implant;

import javax.swing.event.EventListenerList;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;

public class ImplantControl implements IImplantStateNotifier {

	protected EventListenerList m_ModelChangeListeners = new EventListenerList();

	private CImplant m_CurrentImplant;

	@Override
	public CImplant getCurrentImplant() {
		return m_CurrentImplant;
	}

	/** 2D views have no surface overlays. */
	@Override
	public CSurfaceOverlay getCurrentSurfaceOverlay() {
		return null;
	}

	@Override
	public int getImplantType() {
		return m_CurrentImplant != null ? 1 : -1;
	}

	public void setCurrentImplant(CImplant implant) {
		m_CurrentImplant = implant;
		fireModelChangeEvent(5);
	}

	/** Copies the library implant's data into the current implant. */
	public void matchCurrentImplant(CImplantLib lib, CSleeveLib sleeveLib, int toothNumber) {
		if (m_CurrentImplant == null || lib == null) {
			return;
		}
		Implant implant = m_CurrentImplant.getImplant();
		if (!m_CurrentImplant.isGenericCrown()) {
			implant.setToothNumber(toothNumber);
		}
		implant.setManufacturer(lib.getManufacturer());
		implant.setProductLine(lib.getProductLine());
		implant.setModel(lib.getModel());
		implant.setImplantLength(lib.getLength());
		implant.setCollarLength(lib.getCollarLength());
		implant.setOcclusalDiam(lib.getOcclusalDiameter());
		implant.setApicalDiam(lib.getApicalDiameter());
		implant.setDisplayDiam(lib.getDisplayDiameter());
		implant.setColor(lib.getColor().getRGB());
		implant.setImplantLibID(lib.getExternalId());
		implant.setSourceFile(lib.getSourceFile());
		implant.setTotalLength(lib.getTotalLength());
		implant.setCatalogLength(lib.getCatalogLength());
		implant.setCatalogDiam(lib.getCatalogDiameter());
		implant.setPlatformDiam(lib.getPlatformDiameter());
		implant.setImplantType(lib.getImplantType());
		if (sleeveLib == null) {
			m_CurrentImplant.setSleeve(null);
		}
		fireModelChangeEvent(1);
	}

	/** Replaces the data of the current implant and its abutment and sleeve. */
	public void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve) {
		if (m_CurrentImplant == null) {
			return;
		}
		if (implant != null) {
			m_CurrentImplant.setImplant(implant);
		}
		m_CurrentImplant.setAbutment(abutment);
		m_CurrentImplant.setSleeve(sleeve);
		fireModelChangeEvent(1);
	}

	public void addModelChangeListener(ModelChangeListener l) {
		for (ModelChangeListener old : m_ModelChangeListeners.getListeners(ModelChangeListener.class)) {
			if (old == l) {
				return;
			}
		}
		m_ModelChangeListeners.add(ModelChangeListener.class, l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_ModelChangeListeners.remove(ModelChangeListener.class, l);
	}

	/** Tells the listeners, last added first; a failing listener is logged and skipped. */
	public void fireModelChangeEvent(int id) {
		ModelChangeEvent event = new ModelChangeEvent(this, id);
		ModelChangeListener[] listeners = m_ModelChangeListeners.getListeners(ModelChangeListener.class);
		for (int i = listeners.length - 1; i >= 0; i--) {
			try {
				listeners[i].modelChangePerformed(event);
			}
			catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
			}
		}
	}
}
