/*
 * Supplies the voxel data of implant geometries for drawing implants into 2D images. The voxel
 * file belonging to an implant's STL file is fetched through the DatabaseController; its bytes are
 * kept per file name.
 */
package belsatec.tools;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import ralradex.tools.FileTools;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

public class STLSplitter
{
	private final DatabaseController m_DatabaseController;
	/** Voxel bytes by geometry path and STL file name. */
	private final ConcurrentHashMap<String, byte[]> m_Cache = new ConcurrentHashMap<String, byte[]>();

	public STLSplitter(DatabaseController databaseController)
	{
		m_DatabaseController = databaseController;
	}

	/**
	 * @param geometryPath server folder of the STL file
	 * @param stlFile the implant's STL file name
	 * @return the voxel bytes, or null if they are not available
	 */
	public byte[] getVoxelBytes(String geometryPath, String stlFile)
	{
		if (stlFile == null)
			return null;
		String key = geometryPath + stlFile;
		byte[] bytes = m_Cache.get(key);
		if (bytes != null)
			return bytes;
		String voxFile = m_DatabaseController.getVoxFile(geometryPath, stlFile);
		if (voxFile == null)
			return null;
		try
		{
			bytes = voxFile.toLowerCase().endsWith(".voxo") ? Obfuscator.getCryptedFileAsByteArray(voxFile)
					: FileTools.readAsBytes(new File(voxFile));
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("STLSplitter: cannot read " + voxFile, e);
			bytes = null;
		}
		if (bytes != null)
			m_Cache.put(key, bytes);
		return bytes;
	}
}
