/*
 * Collects static helpers for DIDAPI image capture: reading parameters back from a connected
 * DidapiWrapper into ImageParam lists, checking a captured image's program parameter, mapping type
 * and subtype codes to local settings keys, encoding and encrypting patient name and ID through
 * the wrapper, and turning DIDAPI error codes into resource messages. The helpers share no state,
 * and each call stands alone. The helpers that take a wrapper expect it to be connected already.
 * Unknown input gives a -1 key or a null result rather than an exception, so callers must check
 * for those values.
 */
package renvitec.capture;

import java.nio.charset.Charset;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.melmetra.ImageParam;

import solmetra.types.CPatient;

import romexisdidapiw.DidapiWrapper;

/**
 * Gathering DIDAPI related utility methods in the same place.
 *
 */
public class DidapiTools {
	
	/**
	 * Utilities class, no instances
	 */
	private DidapiTools() {
		
	}

	/**
	 * Method for checking if a captured image is bitewing program.
	 * This is done by reading the DIDAPI program image type parameter (1000)
	 * and checking if its value is the bitewing value (4000).
	 * @param capturedImage Image to check
	 * @return True if image was taken using bitewing program
	 */
	public static boolean isBitewingProgram(CImage capturedImage) {
		// Stays false when the image has no parameter 1000, so a missing program parameter reads
		// as not bitewing; capturedImage itself must be non-null.
		boolean isBitewing = false;
				
		ImageParam program = capturedImage.getImageParam(1000);		
		if(program != null) {
			// The cast truncates toward zero, so a stored 4000.9 still matches while 3999.9
			// becomes 3999 and does not.
			int value = (int)program.getDoubleValue();
			
			if(value == 4000 ||
				value == 4000) {
				isBitewing = true;
			}
		}
		
		return isBitewing;
	}
	
	/**
	 * Returns the local settings key for acquisition type specific bit depth
	 * @param imgType Acquisition type (1, 2 or 3)
	 * @return Settings key for the given type, or -1 for an unknown type
	 */
	public static int getBitDepthKey(int imgType) {
		// Any type other than 1, 2 or 3, including 0 or a negative value, falls through to -1,
		// which callers must check before using it as a settings key.
		if (imgType == 1) {
			return 110;
		}
		else if (imgType == 2) {
			return 125;
		}
		else if (imgType == 3) {
			return 140;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Returns the local setting key for image type dependent custom preprocessing
	 * @param imgType Image type (1, 2 or 3)
	 * @param subType Image subtype
	 * @return Setting key, or -1 for an unknown image type
	 */
	public static int getCustomPreprocessingEnabledSettingsKey(int imgType, int subType) {
		// Type 1 splits on subtype 20 only: (1, 20) gives 1303, and any other subtype such as (1,
		// 5) gives 1300.
		if (imgType == 1) {
			if(subType == 20) {
				return 1303;
			}
			else {
				return 1300;
			}
		}
		else if (imgType == 2) {
			// Type 2 ignores the subtype, so (2, 20) and (2, 50) both give 1302.
			return 1302;
		}
		else if (imgType == 3) {
			if(subType == 50) {
				return 1304;
			}
			else if(subType == 52) {
				return 1305;
			}
			else if(subType == 51) {
				return 1306;
			}
			// Reached for type 3 with a subtype other than 50, 51 or 52: (3, 52) returns 1305
			// above, while (3, 7) ends here with 1301.
			return 1301;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Returns a list of DIDAPI parameters which have a value and which can be read
	 * using the given connected DIDAPI instance
	 * @param didapi DIDAPI to read from, must be connected and initialized
	 * @return List of DIDAPI image parameters.
	 */
	public static LinkedList<ImageParam> getParamsFromDidapi(DidapiWrapper didapi) {
		// A null wrapper yields an empty list rather than null, so callers can iterate the result
		// without a check.
		if(didapi == null) {
			return new LinkedList<ImageParam>();
		}
		
		int maxParam = didapi.GetMaxParam();
		// The one-element arrays act as out-parameters and are reused on every iteration. Each
		// value is copied into a new ImageParam before the next read overwrites it.
		double dval[] = new double[1];
		short retval[] = new short[1];
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		
		
		// The loop index is stored directly as the parameter number; a maxParam of zero or less
		// leaves the list empty.
		for(int n=0; n<maxParam; n++) {
			int type = didapi.GetParamType(n);
			
			// 0 = double, 1 = string, 2 = buffer (only parameter 508 is read as a double)
			if(type == 0) {
				// Only a return of 1 counts as a successful read, so parameters that fail to read
				// are left out of the list.
				if(didapi.GetDParam(n, dval) == 1) {
					ImageParam param = new ImageParam();
					param.setParamNumber(n);
					param.setDoubleValue(dval[0]);
					imageParams.add(param);
				}
			}
			else if(type == 1) {
				String sval = didapi.GetSParam(n, retval);
				
				// For strings, the status comes back through retval[0], because the return value
				// carries the string itself.
				if(retval[0] == 1) {
					ImageParam param = new ImageParam();
					param.setParamNumber(n);
					param.setStringValue(sval);
					imageParams.add(param);
				}
			}
			else if(type == 2) {
				// Parameter 508 is the only buffer parameter kept, and it is read as a double.
				// Other type-2 parameters are skipped, as is any type code other than 0, 1 or 2.
				if(n == 508) {
					if(didapi.GetDParam(n, dval) == 1) {
						ImageParam param = new ImageParam();
						param.setParamNumber(n);
						param.setDoubleValue(dval[0]);
						imageParams.add(param);
					}
				}
			}
		}
		
		return imageParams;
	}
	
	/**
	 * Get byte arrays for patient name and ID in correct byte order
	 * @param patient Patient to create bytes for
	 * @return Returns byte arrays for patient name and ID: {name bytes, id bytes}
	 */
	public static byte[][] getBytesForPatientNameAndID(CPatient patient) {
		String firstname = patient.getFirstName();
		String lastname = patient.getLastName();
		String id = patient.getExternalID();
		
		// The name is last name, one space, then first name, so "A" and "B" give "A B". A null
		// part appears as the text "null".
		String name = lastname + " " + firstname;
		byte ret[][] = new byte[2][];
		// Java's "UTF-16" charset encodes big-endian with a leading two-byte byte order mark, so
		// "A B" becomes 8 bytes.
		ret[0] = name.getBytes(Charset.forName("UTF-16"));
		// The external ID must be non-null, since getBytes is called on it directly.
		ret[1] = id.getBytes(Charset.forName("UTF-16"));
		return ret;
	}
	
	/**
	 * Encrypts patient ID and name using given instance
	 * of connected DIDAPI
	 * @param didapi Connected DIDAPI instance
	 * @param patient Patient whose name and ID are encrypted
	 * @return byte[][] array with {encrypted patient name, encrypted ID}, or null on error
	 */
	public static byte[][] encryptPatientId(DidapiWrapper didapi, CPatient patient) {
		// Encoding runs outside the try block, so an exception raised while reading the patient
		// reaches the caller instead of becoming a null result.
		byte[][] src = getBytesForPatientNameAndID(patient);
		// One status array serves both pn calls, so it is checked right after each call, before
		// the next call reuses it.
		short retval[] = new short[1];
		byte result[][] = new byte[2][];
		try {
			// A failure on the name returns null before the ID is sent, so the result is either
			// both arrays or null.
			result[0] = didapi.pn(1, src[0], retval);
			if(retval[0] != 1) {
				RxLogWriter.LOG.debug("DidapiTools:pn ERROR code:" + retval[0]);
				return null;
			}
			
			result[1] = didapi.pn(1, src[1], retval);
			if(retval[0] != 1) {
				RxLogWriter.LOG.debug("DidapiTools:pn ERROR code:" + retval[0]);
				return null;
			}
			
			return result;
		}
		catch(java.lang.UnsatisfiedLinkError e) {
			RxLogWriter.LOG.debug("DIDAPI or DIDAPIJ too old");
			return null;
		}
		catch(Throwable t) {
			// Any other failure from the wrapper is logged and also mapped to null, so nothing
			// thrown inside the try reaches the caller.
			RxLogWriter.LOG.error(t);
			return null;
		}
	}
	
	/**
	 * Returns a human readable error message for the given error code.
	 * @param nErrCode DIDAPI error code
	 * @return Error message, or null for an unknown code
	 */
	public static String getErrorMsg(int nErrCode) {
        // Stays null for any code without a case, such as 0, 1, 11, or anything above 42 except
        // 100.
        String msg = null;

        switch(nErrCode) {
            case 2:
                msg = ResImg.E_MSG_DIDAPI_DEV_NOT_PRESENT;
                break;
            case 3:
                msg = ResImg.E_MSG_DIDAPI_NOT_INITIALIZED;
                break;
            case 4:
                msg = ResImg.E_MSG_DIDAPI_OS_ERROR;
                break;
            case 5:
                msg = ResImg.E_MSG_DIDAPI_GRAB_TIMEOUT;
                break;
            case 6:
                msg = ResImg.E_MSG_DIDAPI_TRANSFER_ERROR;
                break;
            case 7:
                msg = ResImg.E_MSG_DIDAPI_GRAB_NOT_READY;
                break;
            case 8:
                msg = ResImg.E_MSG_DIDAPI_GRAB_BUSY;
                break;
            case 9:
                msg = ResImg.E_MSG_DIDAPI_GRAB_DONE;
                break;
            case 10:
                msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_INDEX;
                break;
            case 12:
                msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_OPERATION;
                break;
            case 13:
                msg = ResImg.E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS;
                break;
            case 14:
                msg = ResImg.E_MSG_DIDAPI_DEV_NOT_CALIBRATED;
                break;
            case 15:
                msg = ResImg.E_MSG_DIDAPI_CALIB_FAILURE;
                break;
            case 16:
                msg = ResImg.E_MSG_DIDAPI_FILE_NOT_OPENED;
                break;
            case 17:
                msg = ResImg.E_MSG_DIDAPI_FILE_WRITE_FAILURE;
                break;
            case 18:
                msg = ResImg.E_MSG_DIDAPI_HW_NOT_PRESENT;
                break;
            case 19:
                msg = ResImg.E_MSG_DIDAPI_BAD_MODE;
                break;
            case 20:
                msg = ResImg.E_MSG_DIDAPI_BAD_PROG;
                break;
            case 21:
                msg = ResImg.E_MSG_DIDAPI_IMAGE_UNFINISHED;
                break;
            case 22:
                msg = ResImg.E_MSG_DIDAPI_OUT_OF_MEMORY;
                break;
            case 23:
                msg = ResImg.E_MSG_DIDAPI_MISSING_TEMP_DIR;
                break;
            case 24:
                msg = ResImg.E_MSG_DIDAPI_NO_IMAGE_DATA;
                break;
            case 25:
                msg = ResImg.E_MSG_DIDAPI_WARNING_OLD_CAL_FILE;
                break;
            case 26:
                msg = ResImg.E_MSG_DIDAPI_INCORRECT_PASSWORD;
                break;

            case 100:
            	msg = ResImg.E_MSG_DIDAPI_BAD_PARAM_VALUE;
                break;
            case 27:
            	msg = ResImg.E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED;
            	 break;
            case 28:
            	msg = ResImg.E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED;
            	break;
            case 29:
            	msg = ResImg.E_MSG_DIDAPI_XRAY_BUSY;
            	break;
            case 30:
            	msg = ResImg.E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY;
            	break;
            case 31:
            	msg = ResImg.E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME;
            	break;
            case 32:
            	msg = ResImg.E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION;
            	break;
            case 33:
            	msg = ResImg.E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD;
            	break;
            case 34:
            	msg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS;
            	break;
            case 35:
            	msg = ResImg.E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA;
            	break;
            case 36:
            	msg = ResImg.E_MSG_DIDAPI_VALUE_NOT_AVAILABLE;
            	break;
            case 37:
            	msg = ResImg.E_MSG_DIDAPI_CANNOT_SET_PARAMETER;
            	break;
            case 38:
            	msg = ResImg.E_MSG_DIDAPI_DEVICE_NOT_SELECTED;
            	break;
            case 39:
            	msg = ResImg.E_MSG_DIDAPI_INVALID_PARAMETER_VALUE;
            	break;
            case 40:
            	msg = ResImg.E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY;
            	break;
            case 41:
            	msg = ResImg.E_MSG_DIDAPI_REMOVE_3D_SENSOR;
            	break;
            case 42:
            	msg = ResImg.E_MSG_DIDAPI_TOO_OLD_DEVICE_SW;
            	break;
            }

            return msg;
    }

}
