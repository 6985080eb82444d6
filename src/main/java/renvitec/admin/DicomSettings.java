/*
 * Exposes the DICOM panel of AdminModuleImg as an admin setting with a fixed name, help code 941
 * and robot id. The panel is captured at construction, so createUI must have run first or the
 * content stays null.
 */
package renvitec.admin;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModuleSetting;
import belsatec.res.AdmText;

public class DicomSettings implements IAdminModuleSetting {

    private JComponent m_swingContent;
    
    public DicomSettings(AdminModuleImg oldModule) {
        m_swingContent = oldModule.getDicomPanel();
    }
    
    @Override
    public JComponent getSwingContent() {
        return m_swingContent;
    }
    
    @Override
    public String getName() {
        return AdmText.DICOM;
    }

    @Override
    public int getHelpCode() {
        return 941;
    }
 
    @Override
    public String getRobotId() {
        return "AdminModule_DICOM";
    }
}
