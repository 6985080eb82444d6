/*
 * Sends mail two ways: through Apache Commons Email over the SMTP host given to the constructor,
 * or through native methods in a DLL loaded from the working directory. main picks the mode by
 * argument count. With more than one argument it sends a fixed HTML test message over SMTP and
 * exits. Otherwise it reads a file of hex text, decodes and deserializes it into a String array of
 * file paths, loads and initializes the native library, and passes the array to the native send.
 * With no arguments it first writes such a file itself.
 */
package ralradex.tools;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class CEmail {
	private String m_stmpServer = "";

	/**
	 * Builds an absolute path from user.dir with a backslash separator and picks the _64 DLL only
	 * in a 64-bit Windows process; Runtime.load needs a full path, and a failure throws
	 * UnsatisfiedLinkError, which is not caught here.
	 */
	public void loadLibrary() {
		String libName = "PmMail";
		
		if (RxTools.is64bitWindowsProcess()) {
			libName =  "PmMail_64";
		}
		
		String path = System.getProperty("user.dir");
		String libPathName = path + "\\" + libName + ".dll";
		RxLogWriter.LOG.debug("Mail DLL path =" + libPathName);
		Runtime.getRuntime().load(libPathName);
	}
	
	/**
	 * Native entry points bound by loadLibrary; calling any of them before it has run throws
	 * UnsatisfiedLinkError.
	 */
	public static native boolean InitLib();
	public static native boolean IsLoaded();
	public static native int SendMmail(String subjectW, String[] mediatypeArr);

	/**
	* Error codes for the Simple MAPI API
	*/
	public final static int SUCCESS_SUCCESS = 0;
	public final static int MAPI_USER_ABORT = 1; 
	public final static int MAPI_E_USER_ABORT = MAPI_USER_ABORT; 
	public final static int MAPI_E_FAILURE = 2; 
	public final static int MAPI_E_LOGON_FAILURE = 3; 
	public final static int MAPI_E_LOGIN_FAILURE = MAPI_E_LOGON_FAILURE; 
	public final static int MAPI_E_DISK_FULL = 4; 
	public final static int MAPI_E_INSUFFICIENT_MEMORY = 5; 
	public final static int MAPI_E_ACCESS_DENIED = 6; 
	public final static int MAPI_E_TOO_MANY_SESSIONS = 8; 
	public final static int MAPI_E_TOO_MANY_FILES = 9; 
	public final static int MAPI_E_TOO_MANY_RECIPIENTS = 10; 
	public final static int MAPI_E_ATTACHMENT_NOT_FOUND = 11; 
	public final static int MAPI_E_ATTACHMENT_OPEN_FAILURE = 12; 
	public final static int MAPI_E_ATTACHMENT_WRITE_FAILURE = 13; 
	public final static int MAPI_E_UNKNOWN_RECIPIENT = 14; 
	public final static int MAPI_E_BAD_RECIPTYPE = 15; 
	public final static int MAPI_E_NO_MESSAGES = 16; 
	public final static int MAPI_E_INVALID_MESSAGE = 17; 
	public final static int MAPI_E_TEXT_TOO_LARGE = 18; 
	public final static int MAPI_E_INVALID_SESSION = 19; 
	public final static int MAPI_E_TYPE_NOT_SUPPORTED = 20; 
	public final static int MAPI_E_AMBIGUOUS_RECIPIENT = 21; 
	public final static int MAPI_E_AMBIG_RECIP = MAPI_E_AMBIGUOUS_RECIPIENT; 
	public final static int MAPI_E_MESSAGE_IN_USE = 22; 
	public final static int MAPI_E_NETWORK_FAILURE = 23; 
	public final static int MAPI_E_INVALID_EDITFIELDS = 24; 
	public final static int MAPI_E_INVALID_RECIPS = 25; 
	public final static int MAPI_E_NOT_SUPPORTED = 26;
	
	
	//1 means mail has been sent, 0 means failure
	private int htmlmail(String mailfrom, String mailto, String subject, String message, String[] filepathArrr){
		
		// Returns 0 as soon as setFrom, addTo or setHtmlMsg fails, so nothing is sent; nRet
		// becomes 1 only after send() returns normally.
		int nRet = 0;
		HtmlEmail emailhtm = new HtmlEmail();

		emailhtm.setHostName(m_stmpServer);

		try {
			emailhtm.setFrom(mailfrom);
		} catch ( EmailException e2 ) {
			RxLogWriter.LOG.error(e2);	
			return nRet;
		}

		try {
			emailhtm.addTo(mailto);
		} catch ( EmailException e2 ) {
			RxLogWriter.LOG.error(e2);	
			return nRet;
		}

		emailhtm.setSubject(subject);

		try {
			emailhtm.setHtmlMsg(message);
		} catch ( EmailException e2 ) {
			RxLogWriter.LOG.error(e2);	
			return nRet;
		}

		// create the attachment
		EmailAttachment attachment = new EmailAttachment();

		// A failed attach is logged and skipped, and sending still goes ahead with whatever was
		// attached; a null array throws NullPointerException here.
		for (String path : filepathArrr) {
			attachment.setPath( path); 
			attachment.setDisposition(EmailAttachment.ATTACHMENT);
			
			try {
				emailhtm.attach(attachment);
			} catch ( EmailException e1 ) {
				RxLogWriter.LOG.error(e1);
			}
		}
		
		try {
			emailhtm.send();
			nRet = 1;
		} catch ( EmailException e ) {
			RxLogWriter.LOG.catching(e);
		}
		
		return nRet;
	}

	private void desktopmailto() {
		
		Desktop desktop = Desktop.getDesktop();
		try 
		{
		String url = "mailto:user@mail.example?subject=Romexis_Images&body=Body_text&Attachment=C://temp//3DTHUMB9.TIF";
		
		URI mailTo = new URI(url);
		desktop.mail(mailTo);
		} catch (IOException ex) {
			RxLogWriter.LOG.debug("Cannot launch mail client");

		} catch (URISyntaxException ex) {
			RxLogWriter.LOG.debug("Bad mailTo URI: "+ex.getInput());
		}
	}
	
	/**
	 * An empty address keeps the empty default host; a null address throws NullPointerException
	 * from isEmpty.
	 */
	public CEmail(String smtpServerAddress) {

		if(!smtpServerAddress.isEmpty())
			m_stmpServer = smtpServerAddress;
	}
	
	public static void main( String[] args ) {
		boolean bTest = false;
		String inFileName = "";
		
		// With exactly one argument, args[0] names the hex file; with more than one, args[0],
		// args[1] and args[2] are used as server, sender and recipient; with none, the self-test
		// below writes its own input file.
		if(args.length == 1)
			inFileName = args[0];
		else if(args.length > 1 ) {
			CEmail emailtest = new CEmail(args[0]); //smtp server

			String filePathArr[] = new String[]{ "C:/temp/3DTHUMB9.JPG", "C:/temp/3DTHUMB10.JPG"};
			String subject = "Testing Java mail";
			String message = "Here's some text to message";

			// Both outcomes exit with status 0, so only the log tells success from failure.
			if(emailtest.htmlmail(args[1], args[2], subject, message, filePathArr) == 0 ) {
			
				RxLogWriter.LOG.debug("FAILED to send mail!");
				System.exit( 0);
			}
			else {
				RxLogWriter.LOG.debug("Success. Mail sent.");
				System.exit( 0);
			}

		}
		else if(args.length == 0 )
			bTest = true;
		
		if(bTest) {
			String[] strFileNames = {"C:\\temp\\Image1.tif", "C:\\temp\\Image2.tif"};

			// Uses Java serialization, then hex-encodes the bytes so the file holds plain text;
			// each byte becomes two lowercase hex characters, e.g. byte 0x0A becomes "0a".
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				new ObjectOutputStream( out ).writeObject( strFileNames );
			}catch ( IOException e ){
				RxLogWriter.LOG.catching(e);
			}
			
			String toString = new String( Hex.encodeHex( out.toByteArray()));
			File outTextFile = null;
			String inFileNameX = "C:/temp/mailtest.txt";
			try {
			outTextFile = new File(inFileNameX);
				FileWriter fw = new FileWriter(outTextFile);
				fw.write(toString);
	            fw.close();
				} catch(IOException iox){
	                iox.printStackTrace();
			}
			// Points the read step below at the file just written, so the round trip runs end to
			// end.
			inFileName = inFileNameX;
		}

		String contents ="";
		try {
			// Reads the whole file with the platform default charset; its text must be the hex
			// form produced above.
			contents = new String( Files.readAllBytes( Paths.get( inFileName)));
		} catch ( IOException e ) {
			RxLogWriter.LOG.catching(e);	
		}
	   
		ByteArrayInputStream in = null;

		// decodeHex rejects odd-length or non-hex input with DecoderException, which is logged and
		// leaves in as null.
		try {
			in = new ByteArrayInputStream( Hex.decodeHex( contents.toCharArray()));
		}
		catch ( DecoderException e ) {
			RxLogWriter.LOG.catching(e);
		}
		
		String[] outarr = null;

		try {
			// The cast needs the serialized object to be a String array, or ClassCastException is
			// thrown.
			outarr = (String[]) new ObjectInputStream( in).readObject();
		}
		catch ( ClassNotFoundException e ) {
			RxLogWriter.LOG.catching(e);
		} catch ( IOException e ) {
			RxLogWriter.LOG.catching(e);
		}

		final CEmail email = new CEmail("");

		// The native calls depend on this load having linked the DLL; SendMmail runs only when
		// InitLib returns true.
		email.loadLibrary();

		if (InitLib() == false) {
			RxLogWriter.LOG.debug("Cannot init mail lib");
		} else {
			SendMmail("Romexis images",outarr);
		}
	}
}
