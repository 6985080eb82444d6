/*
 * The implant library as the client holds it: library implants, fixation pins (implant type 6),
 * generic crowns, abutments and sleeves, loaded from the server through the DatabaseController and
 * grouped by "manufacturer|product line". It also keeps the implant chosen for adding (with sleeve
 * and tooth number), the default implant and the size and colour of a plain cylinder implant.
 * Listeners hear of changes: 4 implants changed, 6 abutments changed, 7 sleeves changed,
 * 8 library data stored, 9 favorites changed. Edits are stored when storeChanges is called.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.event.EventListenerList;

import belsatec.res.ResBase;
import belsatec.tools.DatabaseController;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.ImplantLib;

public class ImplantLibrary {

	/** Implant type of fixation pins. */
	private static final int TYPE_FIXATION_PIN = 6;
	/** Local setting holding the external id of the default library implant. */
	private static final int SETTING_DEFAULT_IMPLANT = 514;

	private final DatabaseController m_DatabaseController;
	private final EventListenerList m_Listeners = new EventListenerList();

	private ConcurrentHashMap<String, Vector<CImplantLib>> m_Implants = new ConcurrentHashMap<String, Vector<CImplantLib>>();
	private ConcurrentHashMap<String, Vector<CImplantLib>> m_FixationPins = new ConcurrentHashMap<String, Vector<CImplantLib>>();
	private Hashtable<String, CImplantLib> m_Crowns = new Hashtable<String, CImplantLib>();
	private ConcurrentHashMap<String, Vector<CAbutmentLib>> m_Abutments = new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
	private LinkedList<CSleeveLib> m_Sleeves = new LinkedList<CSleeveLib>();
	/** Library implants changed here (favorites, deletions) and not yet stored. */
	private final Set<CImplantLib> m_Changed = Collections.synchronizedSet(new LinkedHashSet<CImplantLib>());

	private CImplantLib m_CurrentImplant;
	private CSleeveLib m_CurrentSleeve;
	private CAbutmentLib m_CurrentAbutment;
	private int m_CurrentToothNumber;
	private CImplantLib m_DefaultImplant;

	/** Size of a plain cylinder implant in millimetres. */
	private double m_Diameter = ResBase.GENERIC_IMPLANT_DIAM;
	private double m_Length = ResBase.GENERIC_IMPLANT_LENGTH;
	private Color m_DefaultColor;

	public ImplantLibrary(DatabaseController databaseController) {
		m_DatabaseController = databaseController;
	}

	// ------------------------------------------------------------ loading

	/** Loads the library from the server and tells the listeners. */
	public synchronized void resetData() {
		ConcurrentHashMap<String, Vector<CImplantLib>> all = m_DatabaseController.getLibraryImplants();
		m_Implants = new ConcurrentHashMap<String, Vector<CImplantLib>>();
		m_FixationPins = new ConcurrentHashMap<String, Vector<CImplantLib>>();
		m_Crowns = new Hashtable<String, CImplantLib>();
		for (Map.Entry<String, Vector<CImplantLib>> e : all.entrySet()) {
			for (CImplantLib lib : e.getValue()) {
				if (lib.isGenericCrown()) {
					if (lib.getModel() != null)
						m_Crowns.put(lib.getModel(), lib);
				}
				else {
					groupOf(lib).computeIfAbsent(e.getKey(), k -> new Vector<CImplantLib>()).add(lib);
				}
			}
		}
		m_Abutments = m_DatabaseController.getLibraryAbutments();
		m_Sleeves = m_DatabaseController.getLibrarySleeves();
		m_Changed.clear();
		int defaultId = CLocalSettings.getIntVal(SETTING_DEFAULT_IMPLANT, -1);
		m_DefaultImplant = defaultId > 0 ? findByExternalId(defaultId) : null;
		fireModelChanges();
	}

	/** Tells the listeners that all library data changed. */
	public void fireModelChanges() {
		fireModelChangeEvent(4);
		fireModelChangeEvent(6);
		fireModelChangeEvent(7);
	}

	private ConcurrentHashMap<String, Vector<CImplantLib>> groupOf(CImplantLib lib) {
		return lib.getImplantType() == TYPE_FIXATION_PIN ? m_FixationPins : m_Implants;
	}

	private CImplantLib findByExternalId(int externalId) {
		for (Vector<CImplantLib> v : m_Implants.values())
			for (CImplantLib lib : v)
				if (lib.getExternalId() == externalId)
					return lib;
		return null;
	}

	// ------------------------------------------------------------ library content

	/** @param isImplants true for implants, false for fixation pins */
	public ConcurrentHashMap<String, Vector<CImplantLib>> getImplants(boolean isImplants) {
		return isImplants ? m_Implants : m_FixationPins;
	}

	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturer() {
		return prodLines(m_Implants, false);
	}

	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturerFavorite() {
		return prodLines(m_Implants, true);
	}

	public Hashtable<String, Vector<String>> getFixationPinProdLinesByManufacturer() {
		return prodLines(m_FixationPins, false);
	}

	public Hashtable<String, Vector<String>> getFixationPinProdLinesByManufacturerFavorite() {
		return prodLines(m_FixationPins, true);
	}

	/** Generic crowns by their model (the FDI tooth label). */
	public Hashtable<String, CImplantLib> getCrowns() {
		return m_Crowns;
	}

	public LinkedList<CSleeveLib> getSleeves() {
		return m_Sleeves;
	}

	public ConcurrentHashMap<String, Vector<CAbutmentLib>> getAbutments() {
		return m_Abutments;
	}

	public Hashtable<String, Vector<String>> getAbutmentProdLinesByManufacturer() {
		Hashtable<String, Vector<String>> result = new Hashtable<String, Vector<String>>();
		for (Vector<CAbutmentLib> v : m_Abutments.values())
			if (!v.isEmpty())
				addProdLine(result, v.get(0).getManufacturer(), v.get(0).getProductLine());
		sortProdLines(result);
		return result;
	}

	/** Manufacturer -> sorted product lines; with favoritesOnly only lines that hold a favorite. */
	private static Hashtable<String, Vector<String>> prodLines(ConcurrentHashMap<String, Vector<CImplantLib>> groups, boolean favoritesOnly) {
		Hashtable<String, Vector<String>> result = new Hashtable<String, Vector<String>>();
		for (Vector<CImplantLib> v : groups.values()) {
			for (CImplantLib lib : v) {
				if (!favoritesOnly || lib.isFavorite()) {
					addProdLine(result, lib.getManufacturer(), lib.getProductLine());
					break;
				}
			}
		}
		sortProdLines(result);
		return result;
	}

	private static void addProdLine(Hashtable<String, Vector<String>> map, String manufacturer, String prodLine) {
		if (manufacturer == null || prodLine == null)
			return;
		Vector<String> lines = map.computeIfAbsent(manufacturer, k -> new Vector<String>());
		if (!lines.contains(prodLine))
			lines.add(prodLine);
	}

	private static void sortProdLines(Hashtable<String, Vector<String>> map) {
		for (Vector<String> v : map.values())
			Collections.sort(v);
	}

	// ------------------------------------------------------------ editing the library

	public void addImplant(CImplantLib implant) throws Exception {
		insert(implant);
	}

	public void addFixationPin(CImplantLib implant) throws Exception {
		insert(implant);
	}

	private void insert(CImplantLib implant) throws Exception {
		if (implant == null)
			throw new IllegalArgumentException("No implant to add");
		ImplantLib inserted = m_DatabaseController.getImagingProxy().insertLibraryImplant(implant.getImplantLib());
		CImplantLib lib = inserted != null ? new CImplantLib(inserted) : implant;
		groupOf(lib).computeIfAbsent(DatabaseController.libraryKey(lib.getManufacturer(), lib.getProductLine()),
				k -> new Vector<CImplantLib>()).add(lib);
		fireModelChangeEvent(4);
	}

	public void deleteImplant(CImplantLib implant) throws Exception {
		LinkedList<CImplantLib> list = new LinkedList<CImplantLib>();
		list.add(implant);
		deleteImplants(list);
	}

	/** Deletes all implants and fixation pins of the product line (of the manufacturer when prodLn is null). */
	public void deleteImplants(String manufacturer, String prodLn) throws Exception {
		LinkedList<CImplantLib> list = new LinkedList<CImplantLib>();
		for (ConcurrentHashMap<String, Vector<CImplantLib>> groups : Arrays.asList(m_Implants, m_FixationPins))
			for (Vector<CImplantLib> v : groups.values())
				for (CImplantLib lib : v)
					if (matches(lib.getManufacturer(), lib.getProductLine(), manufacturer, prodLn))
						list.add(lib);
		deleteImplants(list);
	}

	private void deleteImplants(LinkedList<CImplantLib> list) throws Exception {
		if (list.isEmpty())
			return;
		for (CImplantLib lib : list)
			lib.setDeleted(true);
		m_DatabaseController.getImagingProxy().updateLibraryImplants(list);
		for (CImplantLib lib : list) {
			String key = DatabaseController.libraryKey(lib.getManufacturer(), lib.getProductLine());
			Vector<CImplantLib> v = groupOf(lib).get(key);
			if (v != null) {
				v.remove(lib);
				if (v.isEmpty())
					groupOf(lib).remove(key);
			}
			m_Changed.remove(lib);
			if (lib == m_DefaultImplant)
				m_DefaultImplant = null;
		}
		fireModelChangeEvent(4);
	}

	public void deleteAbutment(CAbutmentLib abutment) throws Exception {
		LinkedList<CAbutmentLib> list = new LinkedList<CAbutmentLib>();
		list.add(abutment);
		deleteAbutments(list);
	}

	/** Deletes all abutments of the product line (of the manufacturer when prodLn is null). */
	public void deleteAbutments(String manufacturer, String prodLn) throws Exception {
		LinkedList<CAbutmentLib> list = new LinkedList<CAbutmentLib>();
		for (Vector<CAbutmentLib> v : m_Abutments.values())
			for (CAbutmentLib lib : v)
				if (matches(lib.getManufacturer(), lib.getProductLine(), manufacturer, prodLn))
					list.add(lib);
		deleteAbutments(list);
	}

	private void deleteAbutments(LinkedList<CAbutmentLib> list) throws Exception {
		for (CAbutmentLib lib : list) {
			lib.setDeleted(true);
			m_DatabaseController.getImagingProxy().updateLibraryAbutment(lib.getAbutmentLib(), lib.getAbutmentLib());
			String key = DatabaseController.libraryKey(lib.getManufacturer(), lib.getProductLine());
			Vector<CAbutmentLib> v = m_Abutments.get(key);
			if (v != null) {
				v.remove(lib);
				if (v.isEmpty())
					m_Abutments.remove(key);
			}
		}
		if (!list.isEmpty())
			fireModelChangeEvent(6);
	}

	/** Stores the edited abutment on the server. */
	public void updateAbutment(CAbutmentLib abutment) throws Exception {
		m_DatabaseController.getImagingProxy().updateLibraryAbutment(abutment.getAbutmentLib(), abutment.getAbutmentLib());
		fireModelChangeEvent(6);
	}

	private static boolean matches(String manu, String prodLn, String wantedManu, String wantedProdLn) {
		return manu != null && manu.equals(wantedManu) && (wantedProdLn == null || wantedProdLn.equals(prodLn));
	}

	public void setImplantFavorite(CImplantLib implant, boolean favorite) {
		if (implant == null)
			return;
		implant.setFavorite(favorite);
		m_Changed.add(implant);
		fireModelChangeEvent(9);
	}

	/**
	 * Marks all implants (isImplants) or fixation pins of the product line (of the manufacturer
	 * when prodLn is null).
	 */
	public void setImplantsFavorite(String manufacturer, String prodLn, boolean favorite, boolean isImplants) {
		for (Vector<CImplantLib> v : getImplants(isImplants).values())
			for (CImplantLib lib : v)
				if (matches(lib.getManufacturer(), lib.getProductLine(), manufacturer, prodLn)) {
					lib.setFavorite(favorite);
					m_Changed.add(lib);
				}
		fireModelChangeEvent(9);
	}

	/**
	 * Stores on the server the library implants changed here (favorites) and the clinic's own
	 * (non-external) implants, whose properties can be edited in the library dialog.
	 */
	public void storeChanges() {
		LinkedHashSet<CImplantLib> set;
		synchronized (m_Changed) {
			set = new LinkedHashSet<CImplantLib>(m_Changed);
		}
		for (ConcurrentHashMap<String, Vector<CImplantLib>> groups : Arrays.asList(m_Implants, m_FixationPins))
			for (Vector<CImplantLib> v : groups.values())
				for (CImplantLib lib : v)
					if (!lib.external())
						set.add(lib);
		if (set.isEmpty())
			return;
		LinkedList<CImplantLib> list = new LinkedList<CImplantLib>(set);
		try {
			m_DatabaseController.getImagingProxy().updateLibraryImplants(list);
			m_Changed.removeAll(list);
			fireModelChangeEvent(8);
		}
		catch (Exception e) {
			RxLogWriter.LOG.error("ImplantLibrary.storeChanges", e);
		}
	}

	// ------------------------------------------------------------ implant chosen for adding

	public CImplantLib getCurrentImplant() {
		return m_CurrentImplant;
	}

	public void setCurrentImplant(CImplantLib implant) {
		m_CurrentImplant = implant;
	}

	public boolean currentImplantIsSet() {
		return m_CurrentImplant != null;
	}

	public CSleeveLib getCurrentSleeve() {
		return m_CurrentSleeve;
	}

	public void setCurrentSleeve(CSleeveLib sleeve) {
		m_CurrentSleeve = sleeve;
	}

	public CAbutmentLib getCurrentAbutment() {
		return m_CurrentAbutment;
	}

	public void setCurrentAbutment(CAbutmentLib abutment) {
		m_CurrentAbutment = abutment;
	}

	public int getCurrentToothNumber() {
		return m_CurrentToothNumber;
	}

	public void setCurrentToothNumber(int toothNumber) {
		m_CurrentToothNumber = toothNumber;
	}

	public void setDefaultImplant(CImplantLib implant) {
		m_DefaultImplant = implant;
	}

	public boolean defaultIsSet() {
		return m_DefaultImplant != null;
	}

	public CImplantLib getDefautlImplant() {
		return m_DefaultImplant;
	}

	// ------------------------------------------------------------ plain cylinder implant

	/** Sets the size of a plain cylinder implant, in millimetres. */
	public void setDimensions(double diameter, double length) {
		m_Diameter = diameter;
		m_Length = length;
	}

	/** @return length of a plain cylinder implant in voxels of the given size (mm) */
	public double getLength(double voxelSize) {
		return m_Length / voxelSize;
	}

	/** @return diameter of a plain cylinder implant in voxels of the given size (mm) */
	public double getDiameter(double voxelSize) {
		return m_Diameter / voxelSize;
	}

	public Color getDefaultImplantColor() {
		return m_DefaultColor != null ? m_DefaultColor : m_DatabaseController.getDefaultImplantColor();
	}

	public void setDefaultImplantColor(Color color) {
		m_DefaultColor = color;
	}

	/** Colour of the implant about to be added: the chosen library implant's, else the default. */
	public Color getImplantColor() {
		CImplantLib lib = m_CurrentImplant != null ? m_CurrentImplant : m_DefaultImplant;
		return lib != null && lib.getColor() != null ? lib.getColor() : getDefaultImplantColor();
	}

	/**
	 * Outline of the implant about to be added, in pixels: a circle of its diameter seen along its
	 * axis (horizontal), else a rectangle of diameter by length.
	 */
	public RectangularShape getImplantShape(boolean horizontal, double scale, double pixelSize) {
		if (scale <= 0)
			scale = 1.0;
		CImplantLib lib = m_CurrentImplant != null ? m_CurrentImplant : m_DefaultImplant;
		double diameter = lib != null ? lib.getDisplayDiameter() : m_Diameter;
		double length = lib != null ? lib.getLength() : m_Length;
		int width = (int) (scale * diameter / pixelSize);
		int height = (int) (scale * length / pixelSize);
		if (horizontal)
			return new Ellipse2D.Float(0.0f, 0, width - 1, width - 1);
		return new Rectangle2D.Float(0.0f, 0, width - 1, height - 1);
	}

	// ------------------------------------------------------------ listeners

	public void addModelChangeListener(ModelChangeListener l) {
		for (ModelChangeListener old : m_Listeners.getListeners(ModelChangeListener.class))
			if (old == l)
				return;
		m_Listeners.add(ModelChangeListener.class, l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_Listeners.remove(ModelChangeListener.class, l);
	}

	protected void fireModelChangeEvent(int id) {
		ModelChangeEvent event = new ModelChangeEvent(this, id);
		for (ModelChangeListener l : m_Listeners.getListeners(ModelChangeListener.class)) {
			try {
				l.modelChangePerformed(event);
			}
			catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
			}
		}
	}
}
