/*
 * Shows a dialog for an ID that is already stored for one patient but has been given to a person
 * with different data, and lets the user either keep the stored patient or create a new patient
 * under a different ID. The constructor builds the stored patient's read-only details on top and
 * two solution radio buttons below them. Under those sits a panel with the conflicting ID, which
 * is read only, and an empty field for a new ID. On OK the dialog either hands back the stored
 * patient or validates the new ID and inserts the conflicting person under it. The caller reads
 * the outcome through getSolvedPatient.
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

/**
 * Tama dialogi nayttaa, ettei kayttaja ole vaihtanut potilaalle nimeä,
 * vaan antanut saman ID:n eri henkilölle.
 */
public class PatientNameConflictDlg extends RxDialog
{
    private IResourceProxy m_ResourceProxy;
    
    // Kaksi potilasta
    private Person  m_SavedPatient;
    private Person  m_ConflictingPatient;
    /**
     * Set only when OK succeeds; null after Cancel.
     */
    private Person  m_SolvedPatient;
    
    private RxTextField     m_PersonIdField_1;
    private RxTextField     m_FirstNameField; 
    private RxTextField     m_LastNameField;
    private RxTextField     m_DateOfBirthField;
    
    /**
     * Shows the conflicting ID for reference only; the new ID is read from m_NewPersonIdField.
     */
    private RxTextField     m_PersonIdField_2;
    private RxTextField     m_NewPersonIdField;
    
    private JRadioButton[]  m_SolutionButtons = new JRadioButton[2];
    
    /**
     * Indexes into m_SolutionButtons, matching the order in which createSolutionPanel creates the
     * buttons.
     */
    private static final int SOL_USE_EXISTING   = 0;
    private static final int SOL_NEW_ID         = 1;
    
    public PatientNameConflictDlg(Frame owner, JComponent source, IResourceProxy resourceProxy,
            Person savedPatient, Person conflictingPatient)
    {
        super(owner, ResResource.T_PATIENT_ID_MISMATCH, true, true, false);
        
        m_ResourceProxy         = resourceProxy;
        m_SavedPatient          = savedPatient;
        m_ConflictingPatient    = conflictingPatient;
        
        // create_GUI ends with pack, so it must run before the dialog is placed relative to the
        // source component.
        create_GUI();
        
        setLocationRelativeTo(source);
    }
    
    public Person getSolvedPatient()
    {
        return m_SolvedPatient;
    }
    
    @Override
    protected int getHelpCode()
    {
        return 102;
    }
    
    private void create_GUI()
    {
        m_PersonIdField_1   = new RxTextField(20);
        m_FirstNameField    = new RxTextField(32);
        m_LastNameField     = new RxTextField(32);
        m_DateOfBirthField  = new RxTextField(20);
        m_PersonIdField_2   = new RxTextField(20);
        m_NewPersonIdField  = new RxTextField(20);
        
        // Made read-only here because this field never goes through createPersonPanel, where the
        // other ID field gets its read-only setting.
        m_PersonIdField_2.setEditable(false);
        m_PersonIdField_2.setFocusable(false);
            
        // Ylempi paneeli
        boolean personIdReadOnly = true;
        JPanel personPanel_1 = createPersonPanel(
                m_PersonIdField_1, m_FirstNameField, m_LastNameField, 
                m_DateOfBirthField, m_SavedPatient, personIdReadOnly);
        
        personPanel_1.setBorder(BorderFactory.createTitledBorder(
                ResResource.L_PATIENT_INFO_IN_DATABASE));
        
        add(personPanel_1);
        add(PanelFactory.createFillerY());
        
        JPanel solutionPanel = createSolutionPanel();
        add(solutionPanel);
        
        add(PanelFactory.createFillerY());
        
        personIdReadOnly = false;
        JComponent[] fields2 = { 
                m_PersonIdField_2,
                m_NewPersonIdField
        };
        
        // Labels pair with fields2 by position; each one joins a prefix resource to the person ID
        // label.
        String[] labels2 = {
                ResResource.L_CONFLICTING + ResourceLabels.L_PersonID,
                ResResource.L_NEW + ResourceLabels.L_PersonID
                };
        
        JPanel personPanel_2 = PanelFactory.createInputPanel(labels2, fields2, null);
        
        personPanel_2.setBorder(BorderFactory.createTitledBorder(
                ResResource.L_CONFLICTING_ID));
        
        add(personPanel_2);
        
        // Tehdaan samankokoiset
        JComponent[] panels = { personPanel_1, personPanel_2, solutionPanel };
        LayoutTools.makeSameSize(panels, (short) 1);
        
        String h = ResResource.MSG_MISMATCH_HELP;
        // Help text is set only when the resource has more than one character after trimming, so a
        // blank or one-character resource is skipped.
        if (h != null && h.trim().length() > 1)
        {
            setHelpText(h);
        }
        
        addOkCancelPanel();
        pack();
    }
    
    /**
     * Called here only for the stored patient, with the ID read only; labels and fields pair by
     * position.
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

    private JPanel createSolutionPanel()
    {
        String caption = ResResource.L_SOLUTION;
    
        m_SolutionButtons[0] = new JRadioButton(ResResource.L_USE_EXISTING_PATIENT_ID);
        m_SolutionButtons[1] = new JRadioButton(ResResource.L_CREATE_NEW_PATIENT_WITH_NEW_ID);
        // Keeping the stored patient is preselected, so pressing OK without another choice closes
        // the dialog with m_SavedPatient as the result.
        m_SolutionButtons[0].setSelected(true);
        
        return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
    }

    @Override
    protected void onOK()
    {
        boolean rval;
        
        // Only a false result from solveWithNewID keeps the dialog open; every other index keeps
        // the stored patient.
        int index = UITools.getSelectedRadioButton(m_SolutionButtons);
        if (index == SOL_NEW_ID)
        {
            rval = solveWithNewID();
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

    /**
     * Follows the same flow as in the ID-conflict dialog, but the new ID comes from the separate
     * new-ID field and is compared with the stored patient's ID.
     */
    private boolean solveWithNewID()
    {
        String pid_1 = m_PersonIdField_1.getText();
        String pid_2 = m_NewPersonIdField.getText();
        
        // For example, an empty field, "5" or the stored ID itself brings up the warning and keeps
        // the dialog open.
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
                // Several holders of the ID means none can be picked, so the ID is refused.
                if (patients.size() > 1)
                {
                    String strTitle = ResResource.T_PERSON_EXISTS;
                    JOptionPane.showMessageDialog(
                            this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                Person savedPerson = patients.getFirst();
                // A single holder matching by name and birth date may be adopted: Yes returns it
                // and Cancel keeps the dialog open. No, or closing the prompt, goes on to insert a
                // new patient under this ID, as does a holder that does not match.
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
            // Any lookup failure is logged and shown, and nothing is inserted.
            RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);

            String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);

            return false;
        }
        
        // The new patient copies the conflicting person and takes the new ID; a missing language
        // is filled from global setting 60, defaulting to a single space.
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
            // The Person of the patient the server returns, not the local copy, becomes the
            // result.
            cpatient = m_ResourceProxy.insertCPatient(cpatient, 
                    PermissionTokenTool.getUser().getUserToken());
            
            m_SolvedPatient = cpatient.getPerson();
        }
        catch (Throwable e)
        {
            // An insert failure is logged and shown, and the false result keeps the dialog open.
            RxLogWriter.LOG.error(ResResource.E_INSERT_PATIENT, e);
            
            String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
        
        return true;
    }
    
    
}
