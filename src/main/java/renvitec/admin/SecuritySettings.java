/*
 * Wraps the admin module's existing Swing security panel as an admin setting entry, fetching the
 * panel once in the constructor and returning that same component, a localized name and a fixed
 * robot identifier.
 */
package renvitec.admin;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModuleSetting;
import belsatec.res.AdmText;

public class SecuritySettings implements IAdminModuleSetting {

    private final JComponent m_swingContent;
	
	public SecuritySettings(AdminModuleImg oldModule) {
        m_swingContent = oldModule.getSecurityPanel();
    }

	@Override
	public JComponent getSwingContent() {
		return m_swingContent;
	}
	
	@Override
	public String getName() {
		return AdmText.SECURITY;
	}

	@Override
	public String getRobotId() {
		return "AdminModule_SECURITY_SETTINGS";
	}
}
