/*
 * Command-line tool that takes a DICOM source, either one file or every file in a directory, and
 * writes one UTF-8 text file of patient and image fields per image into an info directory. main
 * checks the arguments and picks candidate files. It skips any file whose matching .txt already
 * exists in the source directory. Each remaining file is read as a DICOMDIR through
 * readPatientInfoFromDICOMDIR or as an image through DcmImage. removeExtension supplies the base
 * names used both for the skip check and for naming the output files, and of a numbered
 * single-frame series only the first frame is processed.
 */
package telravex.tools;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class DcmReader
{

	public static void main(String[] args)
	{
		// Launcher flags equal to -dcmreader or starting with -psn are dropped case-insensitively;
		// the first two remaining arguments are the source and the info directory, and any further
		// ones are ignored.
		List<String> argsList = new LinkedList<>();
		for(String arg : args) 
		{
		    if (!arg.toLowerCase().equals("-dcmreader") && !arg.toLowerCase().startsWith("-psn")) 
		      argsList.add(arg);
		}
		// Lists the .txt files already present in the source directory; an image counts as done
		// when one of them shares its base name.
		FilenameFilter txtFilter = new FilenameFilter()
		{
		    public boolean accept(File dir, String name) 
		    {
		        if (name.toLowerCase().endsWith(".txt")) 
		        	return true;
		        else 
		        	return false;
		    }
		};
		RxLogWriter.LOG.debug("Starting");
		// Fewer than two usable arguments logs the usage text and exits with status 1.
		if (argsList.isEmpty() || argsList.size() < 2)
		{
			RxLogWriter.LOG.debug("Usage:");
			RxLogWriter.LOG.debug("source_directory info_directory");
			RxLogWriter.LOG.debug("source_file info_directory");
			RxLogWriter.LOG.debug("\n---Example---");
			RxLogWriter.LOG.debug("../images %temp%/infos");
			System.exit(1);
		}
		File sourceDir = null;
		File sourceFile = null;
		File src = new File(argsList.get(0));
		try
		{
			// A missing source, or a SecurityException while probing it, ends the run with status
			// 1; otherwise exactly one of sourceDir or sourceFile is set.
			if (!src.exists())
			{
				RxLogWriter.LOG.debug("Source file does not exist!");
				System.exit(1);
			}
			if (src.isDirectory()) {
				sourceDir = src;}
			else{
				sourceFile = src;}
		}catch (SecurityException e){
			
			RxLogWriter.LOG.debug("Source cannot be read");
			System.exit(1);
		}
		String tempDir = "";
		tempDir = argsList.get(1);
		// The trailing slash is needed because output paths are built by plain concatenation, e.g.
		// infos plus scan.txt becomes infos/scan.txt.
		if (!tempDir.endsWith("/")){
			tempDir += "/";}
		RxLogWriter.LOG.debug("Info path: " + tempDir);
		RxLogWriter.LOG.debug("Image path: " + src);
		String[] fileList = null;
		String[] txtList = {""};
		if (sourceDir != null) {
			// list returns null when the directory cannot be read, and the run then stops with
			// status 0.
			fileList = sourceDir.list();
			txtList = sourceDir.list(txtFilter);
			if (fileList == null)
			{
				RxLogWriter.LOG.debug("filesList == Null! SourceDir was: " + sourceDir.getPath());
				System.exit(0);
			}
		}
		if (sourceFile != null)
		{
			// In single-file mode the loop sees only this one name and no .txt listing is taken.
			fileList = new String[] { sourceFile.getName() };
		}
		// Creates the info directory and any missing parents before any output file is opened.
		new File(tempDir).mkdirs();
		for (String fileName:fileList)
		{
			boolean found = false;
			File sourceImage = null;
			boolean isSingleFrame = false;
			String dcmWithoutExtension = "";
			String dcmName = fileName.toLowerCase();
			// Any run of three digits in the name marks a frame of a numbered single-frame series,
			// e.g. img_002.dcm.
			if (dcmName.matches(".*\\d{3}.*"))
				isSingleFrame = true;
			// Side files with these extensions are never treated as images.
			if (!dcmName.endsWith(".txt") && !dcmName.endsWith(".xml") && !dcmName.endsWith(".pro") && !dcmName.endsWith(".stl") && !dcmName.endsWith(".jar") && !dcmName.endsWith(".bat"))
			{
				// Of a numbered series only a name containing 001 goes on: img_001.dcm is kept,
				// img_002.dcm is skipped, and img_1001.dcm or dcm2001 are skipped because a
				// nonzero digit sits right before 001 after an underscore or after dcm.
				if (isSingleFrame && !(isSingleFrame && (
                                                         (dcmName.matches(".*001.*") && !dcmName.matches(".*_[1-9]001.*") && !dcmName.matches(".*dcm[1-9]001.*")))))
					continue;//If image is singleframe Dicom but not the first image
				// A single-frame name not ending in .dcm keeps its whole lowercased name as the
				// key, so img.001 stays img.001; any other name loses its last extension, so
				// img_001.dcm becomes img_001.
				if (isSingleFrame && !(isSingleFrame && dcmName.endsWith(".dcm")))
					dcmWithoutExtension = dcmName;
				else
					dcmWithoutExtension = removeExtension(dcmName);
				// Stops at the first .txt whose base name equals the key; a match means an info
				// file already exists, so this image is skipped.
				for (int i = 0; i < txtList.length;i++)
				{
					if (removeExtension(txtList[i].toLowerCase()).equals(dcmWithoutExtension))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					RxLogWriter.LOG.debug("Reading file: " + fileName);
					if (sourceDir != null)
						try
					{
							// The full path is built from the canonical directory path; failing to
							// resolve it ends the run with status 1.
							sourceImage =new File(sourceDir.getCanonicalPath() + FileTools.getFileSeparator() + fileName);
					}
					catch (IOException e){
						RxLogWriter.LOG.debug("Could not parse canonical path from sourcedir");
						System.exit(1);
					}
					else if (sourceFile != null)
						sourceImage = sourceFile;
					CPatient patientInfo = null;
					ImageInfo imgInfo = null;
					// The name DICOMDIR is matched case-insensitively and read as a directory
					// index; with no patient record the file is skipped, otherwise fixed image
					// values are used because no image is loaded.
					if (fileName.toUpperCase(Locale.ROOT).equals("DICOMDIR"))
					{
						patientInfo = readPatientInfoFromDICOMDIR(sourceImage);
						if (patientInfo == null)
							continue;
						imgInfo = new ImageInfo();
						imgInfo.setImageDate(0);
						imgInfo.setImageType(7);
						imgInfo.setImageSubType(0);
						imgInfo.setImageFormat("DICOMDIR");
					}
					else
					{
						// A load failure is only logged, and the patient is still taken from
						// whatever attribute list the image holds; when getCDImage returns null,
						// imgInfo stays null.
						DcmImage infoImage = new DcmImage(true);
						try
						{
							infoImage.loadFile(sourceImage);
						}
						catch (Exception e)
						{
							RxLogWriter.LOG.debug("LoadFile error: " + fileName);
						}
						patientInfo = StorageMsgIn.patientFromAttribList(infoImage.getAttributeList());
						if (infoImage.getCDImage() != null)
						{
							try
							{
								imgInfo = infoImage.getCDImage().getImageInfo();
							}
							catch (Exception e)
							{
								RxLogWriter.LOG.debug("Error getting image info: " + e.toString());
								// An image whose info cannot be read gets no text file.
								continue;
							}
						}
					}
					try
					{
						// The output is named after the base name, e.g. scan.dcm gives scan.txt,
						// and holds key=value lines under [PATIENT] and [IMAGE] headers; any error
						// is logged and the loop moves on to the next file.
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempDir + removeExtension(fileName) + ".txt"), "UTF8"));
						RxLogWriter.LOG.debug(patientInfo.getFirstName());
						out.write("[PATIENT]\n");
						out.write("PATIENT_ID=" + patientInfo.getPersonID() + "\n");
						out.write("FIRST_NAME=" + patientInfo.getFirstName() + "\n");
						out.write("FAMILYNAME=" + patientInfo.getLastName() + "\n");
						out.write("EXTERNAL_ID=" + patientInfo.getExternalID() + "\n\n");
						out.write("[IMAGE]\n");
						out.write("DATE=" + imgInfo.getImageDate() + "\n");
						out.write("IMAGE_TYPE=" + imgInfo.getImageType() + "\n");
						out.write("IMAGE_SUBTYPE=" + imgInfo.getImageSubType() + "\n");
						out.write("IMAGE_FORMAT=" + imgInfo.getImageFormat() + "\n");
						if (isSingleFrame)
							out.write("IMAGE_IS_SINGLEFRAME=1\n");
						out.close();
					}
					catch (Exception e)
					{
							RxLogWriter.LOG.error("Error: " + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Walks the DICOMDIR directory records and keeps only PATIENT records that have a patient
	 * name. The first name builds the result from its record. Later records with that same name
	 * are ignored, while a different name replaces the result with a placeholder patient named
	 * Multiple Patients. Returns null when no patient record is found or reading throws.
	 */
	private static CPatient readPatientInfoFromDICOMDIR(File sourceFile)
	{
		try (FileInputStream fis = new FileInputStream(sourceFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DicomInputStream dis = new DicomInputStream(bis))
		{
			AttributeList attrList = new AttributeList();
			// Reading stops at the PixelData tag, so pixel data is never loaded.
			attrList.read(dis, TagFromName.PixelData);
			CPatient result = null;
			String sCachedName = null;
			for (Object obj: attrList.values())
			{
				Attribute attr = (Attribute)obj;
				if (attr.getTag().equals(TagFromName.DirectoryRecordSequence))
				{
					SequenceAttribute seqAttr = (SequenceAttribute)attr;
					Iterator seqItemIt = seqAttr.iterator();
					while (seqItemIt.hasNext())
					{
						SequenceItem seqItem = (SequenceItem) seqItemIt.next();
						AttributeList seqItemAttrList = seqItem.getAttributeList();
						Attribute attrRecordType = seqItemAttrList.get(TagFromName.DirectoryRecordType);
						if (attrRecordType == null)
							continue;
						String type = attrRecordType.getSingleStringValueOrEmptyString();
						if (!type.trim().toUpperCase(Locale.ROOT).equals("PATIENT"))
							continue;
						Attribute attrSOPInstanceUID = seqItemAttrList.get(TagFromName.PatientName);
						if (attrSOPInstanceUID == null)
							continue;
						String sName = attrSOPInstanceUID.getSingleStringValueOrNull();
						if (sName == null)
							continue;
						// sCachedName keeps the first name for good, so after the placeholder is
						// set, records matching the first name are still skipped and any other
						// name only rebuilds the placeholder.
						if (sCachedName != null)
						{
							if (sName.equals(sCachedName))
								continue;
							else
							{
								Person person = new Person();
								person.setFirstName("Multiple");
								person.setLastName("Patients");
								result = new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
								continue;
							}
						}
						else
						{
							sCachedName = sName;
							result = StorageMsgIn.patientFromAttribList(seqItemAttrList);
						}
					}
				}
			}
			if (result == null)
				RxLogWriter.LOG.info("No patient info was read from file: " + sourceFile.getCanonicalPath());
			return result;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}
	
	/**
	 * Drops any directory part found with the platform separator, then cuts at the last dot: on a
	 * slash platform a/b/scan.tar.gz gives scan.tar, and a name without a dot comes back
	 * unchanged.
	 */
	public static String removeExtension(String str)
	{
		String separator = System.getProperty("file.separator");
		int lastSeparatorIndex = str.lastIndexOf(separator);
		String filename;
     
		if (lastSeparatorIndex == -1) {
			filename = str;
		} else {
			filename = str.substring(lastSeparatorIndex + 1);
		}
     
		// Remove the extension.
		int extensionIndex = filename.lastIndexOf('.');
     
		if (extensionIndex == -1){
			return filename;}
		return filename.substring(0, extensionIndex);
	}
}
