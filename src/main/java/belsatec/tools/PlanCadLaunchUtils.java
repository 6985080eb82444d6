/*
 * Builds the folder paths, patient names and executable names used when launching the CAD
 * applications, and finds and caches their two launch targets. Launch targets are looked up by
 * fixed names through DbTools and kept in static fields once found, so later calls reuse them. A
 * working folder comes from a "-pdpath=" argument in a target's command line when one is set;
 * otherwise it comes from a default under the app-data or ProgramData folder. Patient folders then
 * add the person ID, a sanitized patient name and the restorations folder. Process checks and
 * kills match on the file name of the target's executable.
 */
package belsatec.tools;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Pattern;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.melmetra.LaunchTarget;

import solmetra.types.CPatient;

public class PlanCadLaunchUtils {
    
    private static final String FOLDER_TALTALOR = "Taltalor";
    private static final String FOLDER_ROMEXIS = "Romexis";

    public static final String CADCAM_TEMP = "CadCamTemp";
    public static final String PLANCAD7_TEMP = "PlanCad7";
    
    public static final String RESTORATIONS = "restorations";
    
    /**
     * Matched exactly against LaunchTarget.getName() by getLaunchTarget.
     */
    private static String PLANCAD6_TARGET = "PRESET_PLANCAD";
    private static String PLANCAD7_TARGET = "PRESET_PLANCAD7";
    
    /**
     * Cached lookup results shared by every caller. They stay null until a lookup finds a match,
     * so a missing target is queried again on each call.
     */
    private static LaunchTarget m_cadcamLaunchTarget;
    private static LaunchTarget m_planCad7LaunchTarget;
    
    /**
     * Removes one leading and one trailing double quote, because a configured path may be quoted,
     * then resolves the rest to an absolute path. For example "\"C:\\App\\x.exe\"" becomes
     * C:\App\x.exe.
     */
    public static String getExePath(LaunchTarget lt) {
        String path = lt.getPath();
        if (path.startsWith("\"")) {
            path = path.substring(1, path.length());
        }
        if (path.endsWith("\"")) {
            path = path.substring(0, path.length()-1);            
        }
        
        File exef = new File(path);
        return exef.getAbsolutePath();
    }
    
    /**
     * Gets the patient name in format accepted by PlanCAD.<br>
     * The name is upper-cased, has leading and trailing spaces removed, is converted
     * to ASCII and is in reverse order (surname first, then givenname), separated
     * by a space. Disallowed characters are removed and multiple consecutive
     * spaces are replaced with a single space.<br>
     *
     * @param patient The patient to get name for
     * @return The converted name. If patient is null, then this returns "". If
     * the original name is empty, then "name_not_found" is used; if the result
     * would be empty, then this returns "noname".
     */
    public static String getPlanCadCompliantPatientName(CPatient patient) {
        if (patient == null) {
            return "";
        }
        String name = "";
        if(patient.getLastName() != null){
            // The trailing space separates surname and given name. If the first name is null, that
            // space is removed by the later trim and by validateAllowedChars.
            name = patient.getLastName().toUpperCase().trim() + " ";
        }
        if(patient.getFirstName() != null){
            name += patient.getFirstName().toUpperCase().trim();
            
        }   
        // A blank or all-space name is replaced before the character mapping, so a patient with no
        // name still gets a folder name.
        if (name.trim().length() < 1){
            name = "name_not_found";
        }
        // The input is already upper-cased, so mainly the upper-case replacements apply. For
        // example "MÜLLER ÅSA" becomes "MULLER ASA".
        name = name.replace("ä", "a").replace("ö","o").replace("å", "a").replace("ü", "u");
        name = name.replace("Ä", "A").replace("Ö","O").replace("Å", "A").replace("Ü", "U");
        // Any other non-ASCII character is dropped rather than mapped. For example "ÉMILE" becomes
        // "MILE".
        name = name.replaceAll("[^\\x00-\\x7F]", "");
        name = new String(name.getBytes()).trim();
        name = validateAllowedChars(name);
        return name;
    }

    /**
     * Strips the listed punctuation, collapses every whitespace run into one space and trims the
     * result. For example "O'BRIEN,  JOHN" becomes "OBRIEN JOHN". The result is never empty.
     */
    public static String validateAllowedChars(String nameStr){
        //Remove special chars...
        nameStr = nameStr.replaceAll("[/\\*\\[\\]\\\\'´‘<>|?\":(),.;]","");
        
        //Remove multiple spaces and replace them with single space...
        nameStr = nameStr.replaceAll("\\s+", " ");
        nameStr = nameStr.trim();
        
        //Dont allow empty names because then we could generate files without parent folders
        if (nameStr.isEmpty()) nameStr = "noname";
        return nameStr;
    }
    
    /**
     * The returned path always ends with a separator, so callers append folder names directly. A
     * configured -pdpath value takes priority over the default.
     */
    public static String getLocalCacheFolderPath(LaunchTarget launchTarget) {
        String configuredLocalCacheFolderPath =
                getConfiguredPlanCadWorkingFolderPath(launchTarget);
        StringBuilder sb = new StringBuilder(256);
        if (configuredLocalCacheFolderPath == null) {
            sb.append(getDefaultLocalCacheFolderPath());
        } else {
            sb.append(configuredLocalCacheFolderPath);
            if (!configuredLocalCacheFolderPath.endsWith(FileTools.getFileSeparator())) {
                sb.append(FileTools.getFileSeparator());
            }            
        }
        return sb.toString();
    }

    /**
     * Default cache is the CADCAM base folder plus "patients", e.g.
     * <appdata>\...\CadCamTemp\patients\.
     */
    public static String getDefaultLocalCacheFolderPath() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(getWinBaseDirCADCAM());
        sb.append("patients");
        sb.append(FileTools.getFileSeparator());
        return sb.toString();
    }
    
    /**
     * Returns path of the local base folder. Finds the AppData-folder (or the
     * ProgramData-folder) and appends the sub folder path Taltalor/Romexis/CadCamTemp.
     *
     * @return Path to base folder
     */
    public static String getWinBaseDirCADCAM() {
        // Fallback chain: the FileTools app-data folder, then the ProgramData environment
        // variable, then a ProgramData folder at the root of the current drive.
        String folderProgramData = FileTools.getAppDataFolder();
        if (folderProgramData == null ||
                folderProgramData.isEmpty()){
            folderProgramData = System.getenv("ProgramData"); // WIN
        }
        if (folderProgramData == null ||
                folderProgramData.isEmpty()) {
            folderProgramData = File.separator + "ProgramData"; // WIN        
        }
        String fileSeparator = FileTools.getFileSeparator();
        // Adds a trailing separator so the fixed folder names can be concatenated without a
        // doubled or missing separator.
        if (!folderProgramData.endsWith(fileSeparator)){
            folderProgramData += fileSeparator;
        }
        String winBaseDirCADCAM = folderProgramData
                + FOLDER_TALTALOR
                + fileSeparator   
                + FOLDER_ROMEXIS
                + fileSeparator
                + CADCAM_TEMP 
                + fileSeparator;
        return winBaseDirCADCAM;
    }
    
    /**
     * Uses the same fallback chain as getWinBaseDirCADCAM but ends in PLANCAD7_TEMP, so the two
     * copies must be changed together.
     */
    public static String getDefaultPlanCad7WorkingFolderRoot() {
        String folderProgramData = FileTools.getAppDataFolder();
        if (folderProgramData == null ||
                folderProgramData.isEmpty()){
            folderProgramData = System.getenv("ProgramData"); // WIN
        }
        if (folderProgramData == null ||
                folderProgramData.isEmpty()) {
            folderProgramData = File.separator + "ProgramData"; // WIN        
        }
        String fileSeparator = FileTools.getFileSeparator();
        if (!folderProgramData.endsWith(fileSeparator)){
            folderProgramData += fileSeparator;
        }
        String root = folderProgramData
                + FOLDER_TALTALOR
                + fileSeparator   
                + FOLDER_ROMEXIS
                + fileSeparator
                + PLANCAD7_TEMP
                + fileSeparator; 
        return root;
    }
    
    /**
     * Generates the patient folder path in the local cache folder
     */
    public static String generatePatientIdPath(CPatient patient, LaunchTarget launchTarget) {
        // A null patient throws here, whereas getPlanCadCompliantPatientName returns "" for null.
        if (patient == null) {
            throw new NullPointerException();
        }
        String path = getLocalCacheFolderPath(launchTarget);
        if (path != null) {
            // For example, cache folder C:\cache\ and person ID 42 give C:\cache\42\.
            path = path + Integer.toString(patient.getPersonID()) + FileTools.getFileSeparator();
        }
        return path;
    }
    
    /**
     * Extends the ID folder with the sanitized name and RESTORATIONS, e.g. C:\cache\42\MULLER
     * ASA\restorations\.
     */
    public static String generatePatientRestorationsFolderPath(CPatient patient, LaunchTarget launchTarget) {
        String path = generatePatientIdPath(patient, launchTarget);
        if (path != null) {
            path += PlanCadLaunchUtils.getPlanCadCompliantPatientName(patient) + FileTools.getFileSeparator();
            path += PlanCadLaunchUtils.RESTORATIONS + FileTools.getFileSeparator();
        }
        return path;
    }
    
    /**
     * Appends a separator and RESTORATIONS to the given path and returns only its direct
     * subdirectories. If the folder is missing or is not a directory, the list is empty.
     */
    public static List<File> getFoldersInPatientsRestorationsFolder(String pathToPatientFolder) {
        List<File> folders = new ArrayList<>();
        String restorationsPath = pathToPatientFolder + FileTools.getFileSeparator() + RESTORATIONS;
        File restorationsDir = new File(restorationsPath);
        if (restorationsDir.exists() && restorationsDir.isDirectory()) {
            for (File f : restorationsDir.listFiles()) {
                if (f.isDirectory()) {
                    folders.add(f);
                }
            }
        }
        return folders;
    }
    
    /**
     * Lazy lookup: the database is queried only while the cached value is null.
     */
    public static LaunchTarget getCadCamLaunchTarget(IBaseProxy baseProxy) {
        if (m_cadcamLaunchTarget == null) {
            m_cadcamLaunchTarget = getLaunchTarget(PLANCAD6_TARGET, baseProxy);
        }
        return m_cadcamLaunchTarget;
    }
    
    public static LaunchTarget getPlanCad7LaunchTarget(IBaseProxy baseProxy) {
        if (m_planCad7LaunchTarget == null) {
            m_planCad7LaunchTarget = getLaunchTarget(PLANCAD7_TARGET, baseProxy);
        }
        return m_planCad7LaunchTarget;
    }
    
    /**
     * Returns false both when the process is not running and when no launch target exists; the
     * latter case is only logged.
     */
    public static boolean isPlanCad7ProcessRunning(IBaseProxy baseProxy) {
        LaunchTarget lt = getPlanCad7LaunchTarget(baseProxy);
        if (lt == null) {
            RxLogWriter.LOG.warn("Cannot check if PlanCAD is running, launch target not found");
            return false;
        }
        return ProcessTools.isProcessRunning(getExecutableName(lt));
    }
    
    public static void killPlanCad7Process(IBaseProxy baseProxy) {
        LaunchTarget lt = getPlanCad7LaunchTarget(baseProxy);
        if (lt == null) {
            RxLogWriter.LOG.warn("Cannot kill PlanCAD process, launch target not found");
            return;
        }
        ProcessTools.killProcess(getExecutableName(lt));
    }
    
    /**
     * Keeps only the file name, e.g. C:\App\cad.exe gives cad.exe. Any exception while building
     * the path is logged and yields "".
     */
    private static String getExecutableName(LaunchTarget lt) {
        try {
            return Paths.get(getExePath(lt)).getFileName().toString();
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            return "";
        }
    }
    
    /**
     * Returns the first target whose name equals targetName exactly. It returns null when
     * baseProxy is null or nothing matches.
     */
    private static LaunchTarget getLaunchTarget(String targetName, IBaseProxy baseProxy) {
        if (baseProxy != null) {
            LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(baseProxy, 0);
            for (LaunchTarget t : targets) {
                if (targetName.equals(t.getName())) {
                    return t;
                }
            }
        }
        return null;
    }
    
    /**
     * Tokenizes the command line with a pattern that matches either a double-quoted run or a run
     * of non-whitespace, so a quoted argument with spaces stays one token. Every token containing
     * "-pdpath" (case-insensitive) and an '=' overwrites the result, so the last one wins. For
     * example, app.exe "-pdpath=C:\Data Dir" gives the token "\"-pdpath=C:\Data Dir\"". Its second
     * '='-part is C:\Data Dir" and loses the trailing quote below.
     */
    public static String getConfiguredPlanCadWorkingFolderPath(LaunchTarget launchTarget) {
        String cmdLine = null;
        if (launchTarget != null) {
            cmdLine = launchTarget.getCommandLine();
        }
        String configuredLocalCacheFolderPath = null;
        if (cmdLine != null) {
            Scanner sc = new Scanner(cmdLine);
            Pattern pattern =
                    Pattern.compile("\"([^\"]*)\"|(\\S+)"); // Regex for matching all strings inside quotes and without quotes

            String token;
            while ((token = sc.findInLine(pattern)) != null) {
                if (token.toLowerCase().contains("-pdpath")) {
                    String[] tokenParts = token.split("="); // Get value after =
                    if (tokenParts != null && tokenParts.length > 1) {
                        configuredLocalCacheFolderPath = tokenParts[1];
                    }
                }
            }
            // Quotes left on the value are removed from each end independently.
            if (configuredLocalCacheFolderPath != null) {
                if (configuredLocalCacheFolderPath.startsWith("\"")) {
                    configuredLocalCacheFolderPath =
                            configuredLocalCacheFolderPath.substring(1, configuredLocalCacheFolderPath.length());
                }
                if (configuredLocalCacheFolderPath.endsWith("\"")) {
                    configuredLocalCacheFolderPath =
                            configuredLocalCacheFolderPath.substring(0, configuredLocalCacheFolderPath.length() - 1);
                }
                // An empty value counts as not configured, so callers fall back to their default
                // folder.
                if (configuredLocalCacheFolderPath.length() == 0) {
                    return null;
                }
            }
        }
        return configuredLocalCacheFolderPath;
    }
    
    /**
     * The configured path is joined directly with caseId, with no separator added. Only the
     * default root is guaranteed to end in a separator.
     */
    public static String generatePlanCad7dataFolderPath(LaunchTarget lt, String caseId) {
        String path = getConfiguredPlanCadWorkingFolderPath(lt);
        if (path == null) {
            path = getDefaultPlanCad7WorkingFolderRoot();
        }
        return path + caseId + File.separator;
    }
    
    /**
     * True only when the path exists and is a directory.
     */
    public static boolean planCad7dataForderExists(LaunchTarget lt, String caseId) {
        String path = generatePlanCad7dataFolderPath(lt, caseId);
        return new File(path).isDirectory();
    }
    
    /**
     * A random UUID string, e.g. of the form xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
     */
    public static String generateUniqueCaseId() {
        return UUID.randomUUID().toString();
    }
    
    public static String getToothNumberSystem() {
        // A setting value of 1 gives "ada"; any other value, including the default 0, gives "fdi".
        int defaultToothNumbering = RxSettings.getGN(100, 0);
        return defaultToothNumbering == 1 ? "ada" : "fdi";
    }
    
}
