/*
 * Base of the controllers that read and write image data through the server: it holds the parent
 * frame and the imaging and base proxies, and fetches the implant and sleeve geometry files
 * (STL and voxel files) from the server's sys folder into a local cache folder, whose paths the
 * renderers load.
 */
package belsatec.tools;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.AbutmentLib;

public class DatabaseController
{
	/** Local folder under the temp folder where geometry files are cached. */
	private static final String CACHE_FOLDER = "rx_geometries";
	/** Server files fetched in this session; later calls use the cached copy. */
	private static final Set<String> s_Fetched = Collections.synchronizedSet(new HashSet<String>());

	protected Frame m_Frame;
	protected IImagingProxy m_ImagingProxy;
	protected IBaseProxy m_BaseProxy;

	public DatabaseController(Frame frame, IImagingProxy imagingProxy, IBaseProxy baseProxy)
	{
		m_Frame = frame;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
	}

	/** @return true if the server can be reached through the proxies */
	public boolean DBConnection()
	{
		return m_ImagingProxy != null && m_BaseProxy != null;
	}

	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}

	/**
	 * The implant library of the server, grouped by "manufacturer|product line".
	 * @return the groups; empty without server connection or on error
	 */
	public ConcurrentHashMap<String, Vector<CImplantLib>> getLibraryImplants()
	{
		ConcurrentHashMap<String, Vector<CImplantLib>> result = new ConcurrentHashMap<String, Vector<CImplantLib>>();
		if (!DBConnection())
			return result;
		try
		{
			LinkedList<CImplantLib> list = m_ImagingProxy.getLibraryImplants();
			if (list != null)
				for (CImplantLib lib : list)
					result.computeIfAbsent(libraryKey(lib.getManufacturer(), lib.getProductLine()), k -> new Vector<CImplantLib>()).add(lib);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DatabaseController.getLibraryImplants", e);
		}
		return result;
	}

	/**
	 * The abutment library of the server, grouped by "manufacturer|product line".
	 * @return the groups; empty without server connection or on error
	 */
	public ConcurrentHashMap<String, Vector<CAbutmentLib>> getLibraryAbutments()
	{
		ConcurrentHashMap<String, Vector<CAbutmentLib>> result = new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
		if (!DBConnection())
			return result;
		try
		{
			LinkedList<AbutmentLib> list = m_ImagingProxy.getLibraryAbutments();
			if (list != null)
				for (AbutmentLib a : list)
				{
					CAbutmentLib lib = new CAbutmentLib(a);
					result.computeIfAbsent(libraryKey(lib.getManufacturer(), lib.getProductLine()), k -> new Vector<CAbutmentLib>()).add(lib);
				}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DatabaseController.getLibraryAbutments", e);
		}
		return result;
	}

	/** @return the sleeves of the library; empty without server connection or on error */
	public LinkedList<CSleeveLib> getLibrarySleeves()
	{
		if (DBConnection())
		{
			try
			{
				LinkedList<CSleeveLib> list = m_ImagingProxy.getLibrarySleeves();
				if (list != null)
					return list;
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.error("DatabaseController.getLibrarySleeves", e);
			}
		}
		return new LinkedList<CSleeveLib>();
	}

	/** Key of a library group: "manufacturer|product line". */
	public static String libraryKey(String manufacturer, String productLine)
	{
		return manufacturer + "|" + productLine;
	}

	/** Colour of new implants, local setting 512. */
	public Color getDefaultImplantColor()
	{
		return new Color(CLocalSettings.getIntVal(512, Color.BLUE.getRGB()));
	}

	/**
	 * Gets the STL file of an implant, abutment or sleeve.
	 * @param geometryPath server folder, e.g. IBaseProxy.FOLDER_IMPLANT
	 * @param file file name in that folder
	 * @return path of the local copy, or null if the file is not available
	 */
	public String getStlFile(String geometryPath, String file)
	{
		return getGeometryFile(geometryPath, file);
	}

	/**
	 * Gets the voxel file that belongs to an STL file (same name, extension .vox for .stl and
	 * .voxo for .stlo).
	 * @return path of the local copy, or null if the file is not available
	 */
	public String getVoxFile(String geometryPath, String stlFile)
	{
		if (stlFile == null)
			return null;
		int dot = stlFile.lastIndexOf('.');
		String ext = dot < 0 ? "" : stlFile.substring(dot + 1);
		String voxExt = ext.toLowerCase().endsWith("o") ? "voxo" : "vox";
		return getGeometryFile(geometryPath, (dot < 0 ? stlFile : stlFile.substring(0, dot)) + "." + voxExt);
	}

	/** Fetches the file from the server once per session and returns its local path. */
	protected String getGeometryFile(String geometryPath, String file)
	{
		if (file == null || file.trim().isEmpty())
			return null;
		String serverPath = (geometryPath == null ? "" : geometryPath) + file;
		File local = new File(FileTools.getTempDir() + CACHE_FOLDER, serverPath.replace('/', File.separatorChar));
		if (local.isFile() && s_Fetched.contains(serverPath))
			return local.getPath();
		if (!DBConnection())
			return local.isFile() ? local.getPath() : null;
		try
		{
			byte[] data = m_BaseProxy.getSysFile(serverPath);
			if (data == null)
			{
				RxLogWriter.LOG.debug("DatabaseController: geometry file not found on server: " + serverPath);
				return null;
			}
			FileTools.ensureDirExists(local.getParent(), true);
			FileTools.writeByteArr(local.getPath(), data, false);
			s_Fetched.add(serverPath);
			return local.getPath();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DatabaseController: cannot get geometry file " + serverPath, e);
			return local.isFile() ? local.getPath() : null;
		}
	}
}
