/*
 * Shows a dialog that lets the user settle a clash between a patient already stored in the
 * database and a second patient record that carries the same external ID. The constructor keeps
 * both Person objects and builds the form: the stored patient on top, three solution radio buttons
 * in the middle, and the conflicting patient below, whose ID field is the only editable one. On OK
 * the chosen solution inserts the conflicting person under a new ID, updates the stored record
 * with the conflicting person's data, or keeps the stored patient. The caller reads the result
 * through getSolvedPatient once the dialog has closed.
 */
package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.melmetra.Person;

public class PatientIdConflictDlg extends RxDialog
{
    /**
     * Indexes into m_SolutionButtons, so they must match the order in which createSolutionPanel
     * creates the buttons.
     */
    private static final int SOL_NEW_ID         = 0;
    private static final int SOL_UPDATE_SAVED   = 1;
    private static final int SOL_USE_EXISTING   = 2;
    
    private IResourceProxy m_ResourceProxy;
    
    // Kaksi potilasta
    private Person  m_SavedPatient;
    private Person  m_ConflictingPatient;
    /**
     * Result of the dialog, set only when OK succeeds, so it stays null after Cancel.
     */
    private Person  m_SolvedPatient;
    
    /**
     * Fields for the stored patient; the ID shown here is the one a new ID must differ from.
     */
    private RxTextField     m_PersonIdField_1;
    private RxTextField     m_FirstNameField_1; 
    private RxTextField     m_LastNameField_1;
    private RxTextField     m_DateOfBirthField_1;
    
    /**
     * Fields for the conflicting patient; its ID field stays editable and is where the user types
     * the new ID for the new-ID solution.
     */
    private RxTextField     m_PersonIdField_2;
    private RxTextField     m_FirstNameField_2; 
    private RxTextField     m_LastNameField_2;
    private RxTextField     m_DateOfBirthField_2;
    
    private JRadioButton[]  m_SolutionButtons = new JRadioButton[3];
    

    public PatientIdConflictDlg(Frame owner, JComponent source, IResourceProxy resourceProxy,
            Person savedPatient, Person conflictingPatient)
    {
        super(owner, ResResource.T_PATIENT_ID_CONFLICT, true, true, false);
        
        m_ResourceProxy         = resourceProxy;
        m_SavedPatient          = savedPatient;
        m_ConflictingPatient    = conflictingPatient;
        
        // create_GUI ends with pack, so it must run before the dialog is placed relative to the
        // source component.
        create_GUI();
        
        setLocationRelativeTo(source);
    }
    
    /**
     * Returns null unless OK completed. Otherwise it is the stored patient, a patient found under
     * the new ID, or the Person the server returned after an insert or update.
     */
    public Person getSolvedPatient()
    {
        return m_SolvedPatient;
    }
    
    private void create_GUI()
    {
        m_PersonIdField_1   = new RxTextField(20);
        m_FirstNameField_1  = new RxTextField(32);
        m_LastNameField_1   = new RxTextField(32);
        m_DateOfBirthField_1    = new RxTextField(20);
        m_PersonIdField_2   = new RxTextField(20);
        m_FirstNameField_2  = new RxTextField(32);
        m_LastNameField_2   = new RxTextField(32);
        m_DateOfBirthField_2    = new RxTextField(20);
                
        // Ylempi paneeli
        boolean personIdReadOnly = true;
        JPanel personPanel_1 = createPersonPanel(
                m_PersonIdField_1, m_FirstNameField_1, m_LastNameField_1, 
                m_DateOfBirthField_1, m_SavedPatient, personIdReadOnly);
        
        personPanel_1.setBorder(BorderFactory.createTitledBorder(
                ResResource.L_PATIENT_INFO_IN_DATABASE));
        
        add(personPanel_1);
        add(PanelFactory.createFillerY());
        
        // Ratkaisut -vaihtoehdot
        JPanel solutionPanel = createSolutionPanel();
        add(solutionPanel);
        
        add(PanelFactory.createFillerY());
        
        // Alempi paneeli
        personIdReadOnly = false;
        JPanel personPanel_2 = createPersonPanel(
                m_PersonIdField_2, m_FirstNameField_2, m_LastNameField_2, 
                m_DateOfBirthField_2, m_ConflictingPatient, personIdReadOnly);
        
        personPanel_2.setBorder(BorderFactory.createTitledBorder(
                ResResource.L_CONFLICTING_PATIENT));
        
        add(personPanel_2);
        
        // Tehdaan samankokoiset
        JComponent[] panels = { personPanel_1, personPanel_2, solutionPanel };
        LayoutTools.makeSameSize(panels, (short) 1);
        
        addOkCancelPanel();
        pack();
    }
    
    /**
     * Fills the four fields from the person and wraps them in a labelled input panel, pairing
     * labels and fields by position, so both arrays must keep the same order; only the ID field
     * can stay editable, and only when personIdReadOnly is false.
     */
    private JPanel createPersonPanel(
            JTextField personIdField,
            JTextField firstNameField, 
            JTextField lastNameField,
            JTextField dateOfBirthField,
            Person person, boolean personIdReadOnly)
    {
        String[] labels = {
            ResourceLabels.L_PersonID,
            ResourceLabels.L_FirstName,
            ResourceLabels.L_LastName,
            ResourceLabels.L_DateOfBirth
        };
        
        JComponent[] fields = {
            personIdField,
            firstNameField,
            lastNameField,
            dateOfBirthField
        };

        personIdField.setText(person.getExternalID());
        firstNameField.setText(person.getFirstName());
        lastNameField.setText(person.getLastName());
        
        int dob = person.getDateOfBirth();
        // A date of birth of 1000 or less is treated as unset and leaves the field blank.
        if (dob > 1000)
        {
            String date = RxTimeTools.formatDate(dob);
            dateOfBirthField.setText(date);
        }
        if (personIdReadOnly)
        {
            personIdField.setEditable(false);
            personIdField.setFocusable(false);
        }
        
        // Nimi ja syntymaaika ovat aina read only
        firstNameField.setEditable(false);
        firstNameField.setFocusable(false);
        lastNameField.setEditable(false);
        lastNameField.setFocusable(false);
        dateOfBirthField.setEditable(false);
        dateOfBirthField.setFocusable(false);

        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        return panel;
    }

    /**
     * The button order defines the SOL_ indexes; updating the stored record is preselected, so
     * pressing OK without changing the choice runs updateExistingPatient.
     */
    private JPanel createSolutionPanel()
    {
        String caption = ResResource.L_SOLUTION;
    
        m_SolutionButtons[0] = new JRadioButton(ResResource.L_GIVE_NEW_PATIENT_ID);
        m_SolutionButtons[1] = new JRadioButton(ResResource.L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO);
        m_SolutionButtons[2] = new JRadioButton(ResResource.L_USE_EXISTING_PATIENT);
        m_SolutionButtons[1].setSelected(true);
        
        return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
    }

    @Override
    protected void onOK()
    {
        boolean rval;
        // A false result from either solver returns before dispose, so the dialog stays open for
        // the user to correct the input or pick another solution; any index other than SOL_NEW_ID
        // or SOL_UPDATE_SAVED keeps the stored patient.
        int index = UITools.getSelectedRadioButton(m_SolutionButtons);
        if (index == SOL_NEW_ID)
        {
            rval = solveWithNewID();
            if (!rval) return;
        }
        else if (index == SOL_UPDATE_SAVED)
        {
            rval = updateExistingPatient();
            if (!rval) return;
        }
        else
        {
            m_SolvedPatient = m_SavedPatient;
        }
        dispose();
    }
    
    @Override
    protected void onCancel()
    {
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 101;
    }

    /**
     * Validates the typed ID, checks whether it is already taken, then either reuses a matching
     * patient or inserts a copy of the conflicting patient under the new ID; false means the
     * dialog should stay open.
     */
    private boolean solveWithNewID()
    {
        String pid_1 = m_PersonIdField_1.getText();
        String pid_2 = m_PersonIdField_2.getText();
        
        // Rejects a missing ID, one shorter than two characters ("7" fails, "71" passes) and one
        // identical to the stored patient's ID.
        if (pid_2 == null || pid_2.length() < 2 || pid_2.equals(pid_1))
        {
            JOptionPane.showMessageDialog(this, 
                    ResResource.MSG_NEW_PATIENT_ID_REQUIRED, null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        try
        {
            LinkedList<Person> patients = 
                    ResTools.findPersonByExtID(m_ResourceProxy, pid_2, null);
            
            if (patients != null && !patients.isEmpty())
            {
                // More than one patient already holds the ID, so no single record can be reused
                // and the ID is refused.
                if (patients.size() > 1)
                {
                    String strTitle = ResResource.T_PERSON_EXISTS;
                    JOptionPane.showMessageDialog(
                            this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                Person savedPerson = patients.getFirst();
                // A single holder whose name and birth date match the conflicting patient may be
                // adopted: Yes returns it and Cancel keeps the dialog open. No, or closing the
                // prompt, falls through to inserting a new patient with this ID, as does a holder
                // that does not match.
                if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient, savedPerson))
                {
                    int ret = JOptionPane.showConfirmDialog(
                            this, ResResource.MSG_USE_EXISTING_PERSON, null, 
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                    if (ret == JOptionPane.CANCEL_OPTION)
                    {
                        return false;
                    }
                    if (ret == JOptionPane.YES_OPTION)
                    {
                        m_SolvedPatient = savedPerson;
                        return true;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // A failed lookup is logged and reported with the exception message, and the method
            // stops before any insert.
            RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);

            String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);

            return false;
        }
        
        // The copy keeps the conflicting patient's data and only takes the new ID; a missing
        // language comes from global setting 60, with a single space as the default.
        Person newPerson = new Person(m_ConflictingPatient);
        newPerson.setExternalID(pid_2);
        
        if (newPerson.getLanguageID() == null)
        {
            String strLanguage = RxSettings.getGS(60, " ");
            newPerson.setLanguageID(strLanguage);
        }
        
        CPatient cpatient = new CPatient(newPerson, null);
        try
        {
            // The server returns the inserted patient, and its Person, not newPerson, becomes the
            // result.
            cpatient = m_ResourceProxy.insertCPatient(cpatient, 
                    PermissionTokenTool.getUser().getUserToken());
            
            m_SolvedPatient = cpatient.getPerson();
        }
        catch (Throwable e)
        {
            // A failed insert is logged and shown, and m_SolvedPatient is left unchanged.
            RxLogWriter.LOG.error(ResResource.E_INSERT_PATIENT, e);
            
            String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
        return true;
    }
    
    /**
     * Rewrites the stored record with the conflicting patient's data. The conflicting Person is
     * changed in place to carry the stored external ID and person ID, so the update targets the
     * same record. It also inherits the stored language when it has none.
     */
    private boolean updateExistingPatient()
    {
        m_ConflictingPatient.setExternalID(m_SavedPatient.getExternalID());
        m_ConflictingPatient.setPersonID(m_SavedPatient.getPersonID());
        
        if (m_ConflictingPatient.getLanguageID() == null)
            m_ConflictingPatient.setLanguageID(m_SavedPatient.getLanguageID());
        
        CPatient oldPatient = new CPatient(m_SavedPatient, null);
        CPatient newPatient = new CPatient(m_ConflictingPatient, null);
        
        try
        {
            // The server receives the old and new versions with the current user's token; the
            // Person of the returned patient becomes the result.
            CPatient cpatient = m_ResourceProxy.updateCPatient(
                    oldPatient, newPatient, PermissionTokenTool.getUser().getUserToken());
            
            m_SolvedPatient = cpatient.getPerson();
        }
        catch (Throwable e)
        {
            RxLogWriter.LOG.error(ResResource.E_UPDATE_PATIENT, e);
            
            String strMsg = ResResource.E_UPDATE_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
        
        return true;
    }
}
