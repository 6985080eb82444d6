/*
 * Wraps the Swing main panel of a PatientMergeModule as an admin setting, fetching the panel once
 * in the constructor and returning it with a fixed name and robot id.
 */
package vallanix.admin.resource;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModuleSetting;

import vallanix.res.ResResource;

public class PatientMergeSettings implements IAdminModuleSetting {
    
    private final JComponent m_swingContent;
    
    public PatientMergeSettings(PatientMergeModule oldModule) {
       m_swingContent = oldModule.getMainPanel();
    }

    @Override
    public JComponent getSwingContent() {
        return m_swingContent;
    }

    @Override
    public String getName() {
        return ResResource.T_PATIENT_MERGE;
    }

    @Override
    public String getRobotId() {
        return "AdminModule_PATIENT_MERGE";
    }

}
