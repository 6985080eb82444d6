/*
 * Converts a CLicense to and from a line-based key=value text that is passed through Encrypter
 * over a pipe, with a second thread on the other end. Reading decrypts on a worker thread into a
 * PipedInputStream, then hands each non-empty line to parseValue until a line starting with EOF.
 * Writing renders the record with print into a pipe that an encrypter thread drains into the
 * target, then appends the readable summary from printPlain unencrypted. The field m_CLicense is
 * shared by all of these: read, readOldLicense, write and setLicense assign it, and print and
 * printPlain render it.
 */
package obrera.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Optional;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.melmetra.Feature;
import obrera.melmetra.License;
import obrera.melmetra.Module;
import obrera.melmetra.OrderNumber;

/**
 * Holds either a target file or an output stream; the file form serves reading and writing, the
 * stream form is used by writeToArray and toString.
 */
public class LicenseFile implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Source for read, readOldLicense and isOldLicenseFile, and target for write when no
     * alternative stream is set; write deletes it on failure.
     */
    private File             m_File;                              // file to read / write to
    /**
     * License last read, written or set; print and printPlain render whatever this holds at call
     * time.
     */
    private CLicense         m_CLicense;                          // license object
    /**
     * Separates the numeric key from its value on each line, and inside a key 12 value also
     * separates the feature code from its extra data.
     */
    private static final char   DELIM_EQUAL = '=';
    /**
     * Reading stops at the first line beginning with this text; print writes it twice at the end.
     */
    private static final String DELIM_EOF = "EOF";
    /**
     * CRLF line ends are accepted by BufferedReader.readLine, so written records parse back line
     * by line.
     */
    private static final String LINEBREAK = "\r\n";

    // key for license files of version >= 5 (placeholder)
    private byte[] key5 = { 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * When present, write sends its output here instead of m_File and closes it when done.
     */
    Optional<OutputStream> alternativeOutputStream = Optional.empty();
    /**
     * Set by the encrypter thread's uncaught-exception handler and read by the calling thread
     * after join.
     */
    private volatile Throwable encrypterException;

    /**
     * The alternative stream stays empty, so write targets this file.
     */
    public LicenseFile(File file) {
        m_File = file;
    }

    /**
     * Constructor for a stream to write to.
     * 
     * @param alternativeOutputStream
     */
    public LicenseFile(OutputStream alternativeOutputStream) {
        // m_File stays null here, so the failure cleanup in write has nothing to delete.
        this.alternativeOutputStream = Optional.of(alternativeOutputStream);
    }
    
    /**
     * Always returns a CLicense, never null: exceptions are printed rather than thrown, so on
     * failure the caller gets whatever fields were parsed before it, possibly none. Decrypts with
     * key5 whatever the file's version.
     */
    public CLicense read() {
        License license = new License();
        // Raw list of CModule entries; parseValue appends to it for key 9 and reads its last entry
        // for keys 10, 12 and 17.
        LinkedList modules = new LinkedList(); // type CModule

        // Assigned before parsing so the object returned is the one parseValue fills.
        m_CLicense = new CLicense(license, modules);
        BufferedReader br;
        PipedInputStream in;

        // read the file
        try {
            in = new PipedInputStream(4096);
            // Connects the pipe: bytes the decrypter writes to out become readable from in.
            PipedOutputStream out = new PipedOutputStream(in);

            // use pipes to decrypt the stream
            Thread decrypterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file stream is closed by try-with-resources once decryption ends; any
                    // error is printed and the thread ends.
                    try (FileInputStream fis = new FileInputStream(m_File)){
                        new Encrypter(key5).decrypt(fis, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            decrypterThread.start();
            // The decrypter thread finishes before this thread starts reading from the pipe.
            decrypterThread.join();

            // open for reading with UTF8 encoding
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            // get all lines
            String line = "";
            // Example: "EOF" ends the loop, "" is skipped and "7=note" goes to parseValue; the
            // second EOF line and anything after it are never read.
            while ((line = br.readLine()) != null) {
                if (line.startsWith(DELIM_EOF)) {
                    break;
                }
                if (line.equals("")) {
                    continue;
                }
                // Lines without a usable key are dropped inside parseValue.
                parseValue(line, m_CLicense);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return m_CLicense;
    }

    /**
     * @return load clicense object with old encryption mechanism for old license files from version <= 4
     */
    public CLicense readOldLicense() {
        // Same flow as read, but decrypts with the key written inline below instead of key5, and
        // decrypter errors are swallowed without output.
        License license = new License();
        LinkedList modules = new LinkedList(); // type CModule

        m_CLicense = new CLicense(license, modules);
        BufferedReader br;
        PipedInputStream in;

        // read the file
        try {
            in = new PipedInputStream(4096);
            PipedOutputStream out = new PipedOutputStream(in);

            // use pipes to decrypt the stream
            Thread decrypterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (FileInputStream fis = new FileInputStream(m_File)){
                        // Exceptions are ignored, so the reader only sees what reached the pipe
                        // before the failure.
                        new Encrypter(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}).decrypt(fis, out);
                    } catch (Exception e) {
                    }
                }
            });

            decrypterThread.start();
            decrypterThread.join();
            
            // open for reading with UTF8 encoding
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            // get all lines
            String line = "";
            // Same loop as in read: first EOF line stops it, blank lines are skipped.
            while ((line = br.readLine()) != null) {
                if (line.startsWith(DELIM_EOF)) {
                    break;
                }
                if (line.equals("")) {
                    continue;
                }
                parseValue(line, m_CLicense);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return m_CLicense;
    }

    /**
     * Returns true only when some line "16=v" has an integer v of 4 or less; a missing key 16, a
     * non-numeric version or an IOException gives false. Example: "16=4" returns true at once,
     * "16=5" keeps scanning and ends false unless a later key 16 is 4 or less.
     */
    public boolean isOldLicenseFile() {
        try {
            PipedInputStream in = new PipedInputStream(4096);
            PipedOutputStream out = new PipedOutputStream(in);

            // use pipes to decrypt the stream
            Thread decrypterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (FileInputStream fis = new FileInputStream(m_File)) {
                        new Encrypter(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }).decrypt(fis, out);
                    } catch (Exception e) {
                    }
                }
            });

            // Not joined here: lines are read while the decrypter is still writing, and the method
            // can return before decryption ends.
            decrypterThread.start();

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(DELIM_EOF)) {
                    break;
                }
                if (line.equals("")) {
                    continue;
                }

                int i = line.indexOf(DELIM_EQUAL);
                // A negative index means no '=', zero means an empty key; both lines are skipped.
                if (i <= 0) {
                    continue;
                }

                String key = line.substring(0, i);
                String value = line.substring(i + 1);

                int k, v;
                // Both sides must be integers, so text values such as names are skipped here,
                // though parseValue accepts them.
                try {
                    k = Integer.parseInt(key);
                    v = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    continue;
                }

                if (k == 16) { // version
                    // version <= 4 are encrypted with the old algorithm
                    if (v <= 4) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // Pipe or reader failures count as not old.
            return false;
        }

        return false;
    }


    /**
     * Sets m_CLicense, trims demo features, encrypts the print output into the target, then
     * appends the plain summary after the encrypted bytes. The target is closed in every case; on
     * failure a file target is deleted and the exception rethrown.
     */
    public void write(CLicense clicense) throws Exception {
        m_CLicense = clicense;

        if (m_CLicense.getCreatedAsDemoLicense()) {
            // Changes the caller's object, because m_CLicense is the same reference as clicense.
            m_CLicense.removeFeaturesForDemoLicense();  // delete unwanted features
        }

        OutputStream os;
        if(alternativeOutputStream.isPresent()) {
            os = alternativeOutputStream.get();
        } else {
            os = new FileOutputStream(m_File);
        }

        try {
            // The encrypter thread reads from in while this thread writes into out, so both run
            // together.
            final PipedInputStream in = new PipedInputStream();
            final PipedOutputStream out = new PipedOutputStream(in);
            // Cleared so an exception recorded by an earlier call cannot fail this one.
            encrypterException=null;

            Thread encrypterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                      
                        // Versions below 5 use the inline key, others key5; this matches
                        // isOldLicenseFile treating 4 or less as old.
                        if(clicense.getVersion() < 5) {
                            
                            new Encrypter(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}).encrypt(in, os);
                            
                        } else {                            
                            new Encrypter(key5).encrypt(in, os);
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrown wrapped so the uncaught-exception handler below records it for
                        // the writing thread.
                        throw new RuntimeException(e);
                    }
                }
            }, "Encrypter Thread");
            
            // Saves the thread's throwable so write can check it after join.
            encrypterThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    System.err.println(this.getClass().getSimpleName() + "::write()Thread " + t + " terminated due Exception!");
                    encrypterException = e;
                }
            });
            
            encrypterThread.start();

            // UTF-8, matching the decoder in read.
            PrintStream ps = new PrintStream(out, false, "UTF-8");

            print(ps);

            ps.flush();
            // Closing the pipe ends the stream, letting encrypt see end of input and return.
            ps.close();

            // wait for reader thread to finish, otherwise the outputstream is
            // closed too early,
            // encrypterthread will never finish
            encrypterThread.join();

            // Turns an encrypter failure into an exception here, which the catch below handles by
            // deleting the file and rethrowing.
            if(encrypterException != null) {
                throw new RuntimeException(encrypterException);
            }
            
            // Pushes the encrypted bytes out before the plain summary is appended.
            os.flush();
          
            // Closing this PrintStream also closes os, so the close in finally runs on an already
            // closed stream on success.
            ps = new PrintStream(os, false, "UTF-8");
            printPlain(ps);
            ps.flush();
            ps.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only file targets are deleted; a stream target keeps any bytes already written.
            if (m_File != null) {
                System.err.println("Caught exception when writing license file => deleting created file");
                m_File.delete(); // there were problems => don't use the file
            }
            throw ex;
        } finally {
            // Closes the file or stream whether writing succeeded or failed.
            if (os != null) {
                os.close();	
            }
            
        }

    }




    /**
     * Splits at the first '=', so values may contain '='; non-integer or unknown keys are ignored.
     * Keys 10, 12 and 17 apply to the module most recently opened by key 9, so without one getLast
     * throws and the line is only logged. Example: "12=7=ab" gives feature code 7 with extra data
     * "ab".
     */
    private void parseValue(String line, CLicense clicense) {
        String key;
        String value;
        int k;

        int i = line.indexOf(DELIM_EQUAL);
        if (i <= 0) {
            return;
        }
        key = line.substring(0,i);
        value = line.substring(i + 1);
        try {
            k = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return;
        }

        try {
            // Keys 16 and 15 use separate ifs before the else-if chain; each key number matches at
            // most one branch either way.
            if (k == 16) {
                clicense.getLicense().setVersion(Integer.parseInt(value));
            }
            if (k == 15) {
                clicense.getLicense().setSoftwareID(Integer.parseInt(value));
            }
            if (k == 1) {
                clicense.getLicense().setLicenseID(Integer.parseInt(value));
            } else if (k == 2) {
                clicense.getLicense().setName(value);
            } else if (k == 3) {
                clicense.getLicense().setEmail(value);
            } else if (k == 4) {
                clicense.getLicense().setDealer(value);
            } else if (k == 14) {
                clicense.getLicense().setCountry(value);
            } else if (k == 5) {
                clicense.getLicense().setExpiryDate(Integer.parseInt(value));
            } else if (k == 6) {
                clicense.getLicense().setNumberUsers(Integer.parseInt(value));
            } else if (k == 7) {
                clicense.getLicense().setComments(value);
            } else if (k == 19) {
                // Key 19 may repeat; every occurrence appends another order number.
                OrderNumber on = new OrderNumber();
                on.setOrderNumber(value);
                clicense.addOrderNumber(on);
            } else if (k == 18) {
                clicense.setUniqueID(value);
            } else if (k == 20) {
                clicense.getLicense().setCreationDate(Integer.parseInt(value));
            } else if (k == 21) {
                clicense.getLicense().setCreationTime(Integer.parseInt(value));
            } else if (k == 22) {
                clicense.setCreatedAsDemoLicense(Boolean.parseBoolean(value));
            } else if (k == 24) {
                clicense.setCreatedAsTestServerLicense(Boolean.parseBoolean(value));
            } else if (k == 9) {
                // Key 9 opens a new module that later 10, 12 and 17 lines attach to.
                CModule module = new CModule();
                module.getModule().setModuleCode(Integer.parseInt(value));
                clicense.getModules().addLast(module);
            } else if (k == 10) {
                CModule module = (CModule) clicense.getModules().getLast();
                module.getModule().setNumberUsers(Integer.parseInt(value));
            } else if (k == 12) {
                CModule module = (CModule) clicense.getModules().getLast();
                Feature feature = new Feature();
                
                int feIdx = value.indexOf(DELIM_EQUAL);
                // Without a second '=' (or with it first) the whole value must be the feature
                // code, e.g. "12=7".
                if (feIdx <= 0) {
                    feature.setFeatureCode(Integer.parseInt(value));
                } else {
                	String featureCode = value.substring(0, feIdx);
                	String extraData = value.substring(feIdx + 1);
                    feature.setFeatureCode(Integer.parseInt(featureCode));
                    // Example: "7=x" stores code 7 and no extra data, since a single character is
                    // not kept; "7=ab" stores "ab".
                    if (extraData.length() > 1) {	// 1 char marker
                        feature.setExtraData(extraData);
                    }
                }
                module.addFeature(feature);
            } else if (k == 17) {
                CModule module = (CModule) clicense.getModules().getLast();
                module.getModule().setExpiryDate(Integer.parseInt(value));
            } else if (k == 23) {
              clicense.getLicense().setExternalID(value);
          	}                
        } catch (Exception e) {
            // A failed parse or missing module is logged to stdout and the field keeps its
            // previous value.
            System.out.println("LicenseFile:parseValue:" + e);
            e.printStackTrace(System.out);
        }
    }

    /**
     * Writes fields in the order parseValue needs: each module's keys 9, 10 and 17 come before its
     * key 12 feature lines. Optional lines are written only when set: 23 when non-empty, 18 when
     * non-null, 20 and 21 when above zero, 22 and 24 when true. Ends with two EOF lines.
     */
    private void print(PrintStream ps) {
        License license = m_CLicense.getLicense();

        ps.print(15);
        ps.print(DELIM_EQUAL);
        ps.print(license.getSoftwareID());
        ps.print(LINEBREAK);

        ps.print(1);
        ps.print(DELIM_EQUAL);
        ps.print(license.getLicenseID());
        ps.print(LINEBREAK);

        for (OrderNumber on : m_CLicense.getOrderNumbers()) {
            ps.print(19);
            ps.print(DELIM_EQUAL);
            ps.print(on.getOrderNumber());
            ps.print(LINEBREAK);
        }

        ps.print(2);
        ps.print(DELIM_EQUAL);
        ps.print(license.getName());
        ps.print(LINEBREAK);

        ps.print(3);
        ps.print(DELIM_EQUAL);
        ps.print(license.getEmail());
        ps.print(LINEBREAK);

        ps.print(4);
        ps.print(DELIM_EQUAL);
        ps.print(license.getDealer());
        ps.print(LINEBREAK);

        ps.print(14);
        ps.print(DELIM_EQUAL);
        ps.print(license.getCountry());
        ps.print(LINEBREAK);

        ps.print(5);
        ps.print(DELIM_EQUAL);
        ps.print(license.getExpiryDate());
        ps.print(LINEBREAK);

        // Below version 5 the license-wide user count is written; newer versions carry user counts
        // only per module via key 10.
        if (license.getVersion() < 5) {
            ps.print(6);
            ps.print(DELIM_EQUAL);
            ps.print(license.getNumberUsers());
            ps.print(LINEBREAK);
        }

        ps.print(7);
        ps.print(DELIM_EQUAL);
        ps.print(license.getComments());
        ps.print(LINEBREAK);

        ps.print(16);
        ps.print(DELIM_EQUAL);
        ps.print(license.getVersion());
        ps.print(LINEBREAK);
           
        
        String externalID = license.getExternalID();
        if(externalID != null && !externalID.isEmpty()) {
            ps.print(23);
            ps.print(DELIM_EQUAL);
            ps.print(externalID);
            ps.print(LINEBREAK);
        }
        
        if (m_CLicense.getUniqueID() != null) {
            ps.print(18);
            ps.print(DELIM_EQUAL);
            ps.print(m_CLicense.getUniqueID());
            ps.print(LINEBREAK);
        }

        if (license.getCreationDate() > 0) {
            ps.print(20);
            ps.print(DELIM_EQUAL);
            ps.print(license.getCreationDate());
            ps.print(LINEBREAK);
        }

        if (license.getCreationTime() > 0) {
            ps.print(21);
            ps.print(DELIM_EQUAL);
            ps.print(license.getCreationTime());
            ps.print(LINEBREAK);
        }

        if (m_CLicense.getCreatedAsDemoLicense()) {
            ps.print(22);
            ps.print(DELIM_EQUAL);
            ps.print(Boolean.toString(m_CLicense.getCreatedAsDemoLicense()));
            ps.print(LINEBREAK);
        }

       if (m_CLicense.getCreatedAsTestServerLicense()) {
          ps.print(24);
         ps.print(DELIM_EQUAL);
         ps.print(Boolean.toString(m_CLicense.getCreatedAsTestServerLicense()));
         ps.print(LINEBREAK);
       }

        // Modules are written in list order, each followed by its own features, so reading
        // rebuilds the same nesting.
        LinkedList cmodules = m_CLicense.getModules();
        ListIterator iter = cmodules.listIterator(0);
        while (iter.hasNext()) {
            CModule cmodule = (CModule) iter.next();
            Module module = cmodule.getModule();

            ps.print(9);
            ps.print(DELIM_EQUAL);
            ps.print(module.getModuleCode());
            ps.print(LINEBREAK);

            ps.print(10);
            ps.print(DELIM_EQUAL);
            ps.print(module.getNumberUsers());
            ps.print(LINEBREAK);

            ps.print(17);
            ps.print(DELIM_EQUAL);
            ps.print(module.getExpiryDate());
            ps.print(LINEBREAK);

            LinkedList features = cmodule.getFeatures();

            ListIterator iterFeatures = features.listIterator(0);

            while (iterFeatures.hasNext()) {
                Feature feature = (Feature) iterFeatures.next();
                ps.print(12);
                ps.print(DELIM_EQUAL);
                ps.print(feature.getFeatureCode());

                // Only versions above 5 write extra data; at version 5 or lower a feature line
                // holds just its code.
                if (m_CLicense.getVersion() > 5) {
                    String extraData = feature.getExtraData();
                    if (extraData != null) {
                        ps.print(DELIM_EQUAL);
                        ps.print(extraData);
                    }
                }

                ps.print(LINEBREAK);
            }

        }

        // read and readOldLicense stop at the first of these lines.
        ps.print(DELIM_EOF);
        ps.print(LINEBREAK);
        ps.print(DELIM_EOF);
        ps.print(LINEBREAK);
    }

    /**
     * Returns only the plain summary, not the encrypted record; the LicenseFile created here
     * serves only to hold lic for printPlain.
     */
    public static String toString(CLicense lic) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        LicenseFile licenseFile2 = new LicenseFile(baos);
        licenseFile2.setLicense(lic);
        licenseFile2.printPlain(ps);
        ps.close();
        String str = baos.toString();
        return str;
    }

    /**
     * Needed before printPlain when no read or write has set m_CLicense.
     */
    public  void setLicense(CLicense lic) {
        m_CLicense = lic;
    }

    /**
     * Each entry starts on a new line with ';'. The software name is indexed by softwareID; the
     * license number appears up to version 6, the order number and user count only below 5. A
     * module prints as name[code], then (users) if above zero and ": expiry" if above zero; e.g.
     * code 3 with 10 users and expiry 0 gives "[3](10)" after its name.
     */
    protected void printPlain(PrintStream out) {
        
        out.append("\n;License for " + LicenseConstants.SOFTWARE_ARRAY[m_CLicense.getLicense().getSoftwareID()]);
        out.append("\n;License serial number: " + SerialConverter.licenseIDToSerial(m_CLicense.getLicenseID()));

        out.append("\n;License Unique ID: "+m_CLicense.getUniqueID());
        if (m_CLicense.getVersion() <= 6) {
            out.append("\n;License number: ");
            out.append(String.valueOf(m_CLicense.getLicense().getLicenseID()));
            if (m_CLicense.getVersion() < 5) {
                String orderNumber = "";
                try {
                    // Uses the first order number; a missing one leaves "" after logging to
                    // stderr.
                    orderNumber = ((OrderNumber) m_CLicense.getOrderNumbers().getFirst()).getOrderNumber();
                }
                catch(Exception e) {
                    System.err.println(this.getClass().getCanonicalName()+"::printPlain: License does not have order number!");
                    // no orderNumber
                }
                out.append("\n;Order Number: ");
                out.append(orderNumber);
            }
        }
        String externalID = m_CLicense.getLicense().getExternalID();
        if(externalID != null && !externalID.isEmpty()) {
            out.append("\n;ExternalID: ");
           out.append(externalID);
        }
        out.append("\n;Licensed to: ");
        out.append(m_CLicense.getLicense().getName());
        if (m_CLicense.getVersion() < 5) {
            out.append("\n;Number of users: ");
            out.append(String.valueOf(m_CLicense.getLicense().getNumberUsers()));
        }
        out.append("\n;Creation date: ");
      	out.append(m_CLicense.getLicense().getCreationDate() + "");

        out.append("\n;Expiry date: ");
      	out.append(m_CLicense.getLicense().getExpiryDate() + "");

        out.append("\n;Version: ");
       	out.append(m_CLicense.getLicense().getVersion() + "");
        
        if (m_CLicense.getCreatedAsDemoLicense()) {
            out.append("\n;Demo License: Yes");
        }
        if (m_CLicense.getCreatedAsTestServerLicense()) {
            out.append("\n;Test Server License: Yes");
        }

        LinkedList cmodules = m_CLicense.getModules();
        ListIterator iter = cmodules.listIterator(0);
        while (iter.hasNext()) {
            CModule cmodule = (CModule) iter.next();
            Module module = cmodule.getModule();

            out.append("\n;");
            // Unlike feature names below, a failure naming the module is not caught here and
            // leaves printPlain.
            out.append(FeatureCode.fromInt(module.getModuleCode()).toString());
            out.append("[");
            out.append(Integer.toString(module.getModuleCode()));
            out.append("]");
            if (module.getNumberUsers() > 0) {
                out.append("(");
                out.append(String.valueOf(module.getNumberUsers()));
                out.append(")");
            }
            if (module.getExpiryDate() > 0) {
                out.append(": ");
                out.append(String.valueOf(module.getExpiryDate()));
            }

            LinkedList features = cmodule.getFeatures();
            ListIterator iterFeatures = features.listIterator(0);
            while (iterFeatures.hasNext()) {
                Feature feature = (Feature) iterFeatures.next();
                		          try
     		         {
		          // Features whose code equals the module code are skipped, since the module line
		          // already shows that code.
		          if(feature.getFeatureCode()==module.getModuleCode()) continue; 
     		           String featureName = FeatureCode.fromInt(feature.getFeatureCode()).toString();

		            				                out.append("\n;");
                out.append(featureName);
                                               out.append("[");
			                         		              out.append(Integer.toString(feature.getFeatureCode()));
            		                out.append("]");
                out.append("(");
                // The count in parentheses is the module's user count.
                out.append(String.valueOf(module.getNumberUsers()));
                out.append(")");
				}				         		        catch(IllegalArgumentException ie){ System.err.println("Could not print feature name: "+feature.getFeatureCode()); }

            }
        }
    }

    /**
     * Produces the encrypted record followed by the plain summary in memory; returns null if write
     * throws, and no file is deleted since m_File is null.
     */
    public static byte[] writeToArray(CLicense clicense) {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LicenseFile licenseFile = new LicenseFile(baos);
        
        try {
            licenseFile.write(clicense );
            byte[] bytesFromBaos = baos.toByteArray();
            return bytesFromBaos;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
