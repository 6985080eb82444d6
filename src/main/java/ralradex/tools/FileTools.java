/*
 * File helpers shared by the client: reading and writing whole files, finding files in folders by
 * extension or name prefix, deleting folders, picking a free file name, the temp and
 * application-data folders, saving streams that come from the server, gzip packing of JSON
 * texts and opening an attachment in the program the system uses for its type.
 */
package ralradex.tools;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.simpleframework.xml.core.Persister;

import ralradex.interfaces.IProgressMonitor;
import ralradex.stream.CancelPressedException;
import ralradex.stream.SerializableRmiInputStream;

public class FileTools
{
	private FileTools()
	{
	}

	public static String getFileSeparator()
	{
		return File.separator;
	}

	/** The system temp folder, ending with a separator. */
	public static String getTempDir()
	{
		String tmp = System.getProperty("java.io.tmpdir");
		return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
	}

	/**
	 * The folder where programs keep per-user data: APPDATA on Windows, Application Support on
	 * macOS, ~/.local/share elsewhere. No separator at the end.
	 */
	public static String getAppDataFolder()
	{
		if (RxTools.isWindowsOS())
			return System.getenv("APPDATA");
		String home = System.getProperty("user.home");
		if (RxTools.isMacOS())
			return home + "/Library/Application Support";
		return home + "/.local/share";
	}

	/**
	 * Checks that path is a folder; with bCreate a missing folder is made, parents included.
	 * @return true if the folder exists afterwards
	 */
	public static boolean ensureDirExists(String path, boolean bCreate)
	{
		File dir = new File(path);
		if (!dir.isDirectory() && bCreate && !dir.mkdirs())
			RxLogWriter.LOG.info("Failed to create folder " + path);
		return dir.isDirectory();
	}

	public static byte[] readAsBytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readAsBytes(String fileName) throws IOException
	{
		return readAsBytes(new File(fileName));
	}

	/**
	 * Writes data to the file, replacing it or, with bAppend, adding to its end.
	 * @return the file written
	 */
	public static File writeByteArr(String fileName, byte[] data, boolean bAppend) throws IOException
	{
		try (OutputStream out = new FileOutputStream(fileName, bAppend))
		{
			out.write(data);
		}
		return new File(fileName);
	}

	public static void copyFile(File source, File target) throws IOException
	{
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Extension of the file's name without the dot; empty when it has none. */
	public static String getExtension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	/** The same file with its extension replaced by ext (given without the dot). */
	public static File replaceExtension(File file, String ext)
	{
		return new File(file.getParentFile(), getFilenameBase(file.getName()) + "." + ext);
	}

	/** The file name of a path without folder and extension: "/a/b/scan.pts" gives "scan". */
	public static String getFilenameBase(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The MIME type of the file, from its content or else its name.
	 * @throws IOException if the type cannot be told
	 */
	public static String getFileType(File file) throws IOException
	{
		String type = Files.probeContentType(file.toPath());
		if (type == null)
			type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null)
			throw new IOException("Unknown file type: " + file.getName());
		return type;
	}

	/**
	 * A file that does not exist yet: pathWithoutExt plus the extension, with _1, _2 ... put
	 * before the extension while the name is taken. The extension may be given with or without
	 * its dot; an empty one adds none.
	 */
	public static File checkForIdenticalFilenames(String pathWithoutExt, String ext)
	{
		String suffix = (ext == null || ext.isEmpty()) ? "" : (ext.startsWith(".") ? ext : "." + ext);
		File file = new File(pathWithoutExt + suffix);
		for (int i = 1; file.exists(); i++)
			file = new File(pathWithoutExt + "_" + i + suffix);
		return file;
	}

	private static boolean hasExtension(File f, String ext)
	{
		String e = ext.startsWith(".") ? ext : "." + ext;
		return f.getName().toLowerCase().endsWith(e.toLowerCase());
	}

	private static void collect(File folder, String ext, String prefix, boolean bRecursive, LinkedList<File> out)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isDirectory())
			{
				if (bRecursive)
					collect(f, ext, prefix, true, out);
			}
			else if ((ext == null || hasExtension(f, ext)) && (prefix == null || f.getName().startsWith(prefix)))
			{
				out.add(f);
			}
		}
	}

	/** Files of the folder whose name ends with the extension (case ignored, dot optional). */
	public static LinkedList<File> findFilesFromFolder(File folder, String ext)
	{
		return findFilesFromFolder(folder, ext, false);
	}

	/** As findFilesFromFolder(folder, ext); with bRecursive subfolders are searched too. */
	public static LinkedList<File> findFilesFromFolder(File folder, String ext, boolean bRecursive)
	{
		LinkedList<File> out = new LinkedList<File>();
		collect(folder, ext, null, bRecursive, out);
		return out;
	}

	/** All files of the folder, with bRecursive also those of its subfolders. */
	public static LinkedList<File> findFilesFromFolder(File folder, boolean bRecursive)
	{
		return findFilesFromFolder(folder, null, bRecursive);
	}

	/** Absolute paths of the files findFilesFromFolder(folder, ext, bRecursive) finds. */
	public static LinkedList<String> findFileNamesFromFolder(File folder, String ext, boolean bRecursive)
	{
		LinkedList<String> names = new LinkedList<String>();
		for (File f : findFilesFromFolder(folder, ext, bRecursive))
			names.add(f.getAbsolutePath());
		return names;
	}

	/** Files of the folder (not its subfolders) whose name starts with prefix. */
	public static LinkedList<File> findFilesBeginFromFolder(File folder, String prefix)
	{
		LinkedList<File> out = new LinkedList<File>();
		collect(folder, null, prefix, false, out);
		return out;
	}

	/** Deletes the files directly in the folder; subfolders and the folder itself stay. */
	public static void deleteAllFiles(File folder)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isFile() && !f.delete())
				RxLogWriter.LOG.debug("Could not delete " + f);
		}
	}

	/** Deletes the folder with everything in it. */
	public static void deleteFolderAndContents(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					deleteFolderAndContents(f);
				else if (!f.delete())
					RxLogWriter.LOG.debug("Could not delete " + f);
			}
		}
		if (!folder.delete())
			RxLogWriter.LOG.debug("Could not delete " + folder);
	}

	/**
	 * Deletes the files in a background thread, trying each up to maxTries times a second apart,
	 * since a file may still be held open for a moment after use.
	 */
	public static void deleteCollectionOfFilesAsync(LinkedList<String> fileNames, final int maxTries)
	{
		final LinkedList<String> names = new LinkedList<String>(fileNames);
		Thread t = new Thread("DeleteFiles " + RxTimeTools.getDateTimeString())
		{
			@Override
			public void run()
			{
				for (int i = 0; i < maxTries && !names.isEmpty(); i++)
				{
					names.removeIf(n -> !new File(n).exists() || new File(n).delete());
					if (!names.isEmpty())
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
				}
				if (!names.isEmpty())
					RxLogWriter.LOG.info("Files left undeleted: " + names);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Saves the stream to the file and closes the stream.
	 * @return the file, or null when the stream is null
	 */
	public static File writeInputStreamToFile(File file, SerializableRmiInputStream in) throws IOException
	{
		if (in == null)
			return null;
		try (InputStream is = in)
		{
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/**
	 * Saves the stream to the file, telling the monitor the bytes written so far.
	 * @throws CancelPressedException when the monitor is cancelled; the partial file is deleted
	 */
	public static void downloadStreamedAttachment(String fileName, InputStream in, IProgressMonitor monitor)
			throws IOException
	{
		File file = new File(fileName);
		long total = 0;
		boolean cancelled = false;
		try (InputStream is = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = is.read(buf)) >= 0)
			{
				out.write(buf, 0, n);
				total += n;
				if (monitor != null)
				{
					monitor.setProgress(total);
					if (monitor.isCanceled())
					{
						cancelled = true;
						break;
					}
				}
			}
		}
		if (cancelled)
		{
			file.delete();
			throw new CancelPressedException("Download cancelled: " + fileName);
		}
		if (monitor != null)
			monitor.complete();
	}

	/**
	 * Unpacks the gzip file into the folder under the given name.
	 * @return the full path of the unpacked file
	 */
	public static String unZipGZipFile(String gzipFile, String folder, String outName) throws IOException
	{
		File out = new File(folder, outName);
		try (InputStream in = new GZIPInputStream(Files.newInputStream(new File(gzipFile).toPath())))
		{
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return out.getAbsolutePath();
	}

	/** The text in UTF-8, gzip packed; null for a null text or when packing fails. */
	public static byte[] convertJSONStringToZippedByteArray(String json)
	{
		if (json == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos))
		{
			gz.write(json.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.error("Failed to pack JSON", e);
			return null;
		}
		return bos.toByteArray();
	}

	/** Reverse of convertJSONStringToZippedByteArray; null when the bytes do not unpack. */
	public static String convertZippedByteArrayToJSONString(byte[] data)
	{
		if (data == null)
			return null;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.error("Failed to unpack JSON", e);
			return null;
		}
	}

	/**
	 * The object written as XML by its simple-xml annotations, in UTF-8.
	 */
	public static byte[] convertObjectToByteArray(Object obj) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			new Persister().write(obj, bos, "UTF-8");
		}
		catch (Exception e)
		{
			throw new IOException("Failed to write " + obj.getClass().getSimpleName() + " as XML", e);
		}
		return bos.toByteArray();
	}

	/**
	 * Packs volume slices with gzip: the slice count and the Y size first, then each slice as its
	 * length and its values.
	 */
	public static byte[] zipShortArray(short[][] data, int voxelsY)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bos))))
		{
			out.writeInt(data.length);
			out.writeInt(voxelsY);
			for (short[] slice : data)
			{
				out.writeInt(slice == null ? -1 : slice.length);
				if (slice != null)
					for (short v : slice)
						out.writeShort(v);
			}
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.error("Failed to pack volume data", e);
			return null;
		}
		return bos.toByteArray();
	}

	/** Reverse of zipShortArray; null when the bytes do not unpack. */
	public static short[][] unzipToShortArray(byte[] bytes)
	{
		if (bytes == null)
			return null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))))
		{
			short[][] data = new short[in.readInt()][];
			in.readInt(); // Y size, kept for the reader of the raw bytes
			for (int i = 0; i < data.length; i++)
			{
				int len = in.readInt();
				if (len < 0)
					continue;
				data[i] = new short[len];
				for (int k = 0; k < len; k++)
					data[i][k] = in.readShort();
			}
			return data;
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.error("Failed to unpack volume data", e);
			return null;
		}
	}

	/**
	 * Writes the attachment's bytes to a temp file named as the original file (path) and opens it
	 * in the program the system associates with its type.
	 */
	public static void viewAttachment(String path, byte[] data) throws IOException
	{
		String name = path == null ? "attachment" : new File(path).getName();
		File dir = Files.createTempDirectory("attachment").toFile();
		File file = new File(dir, name);
		writeByteArr(file.getAbsolutePath(), data, false);
		file.deleteOnExit();
		dir.deleteOnExit();
		if (!Desktop.isDesktopSupported())
			throw new IOException("No desktop to open " + name);
		Desktop.getDesktop().open(file);
	}
}
