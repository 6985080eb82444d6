/*
 * Groups the user and group panels of an AdminModuleRes as two sub-settings under one user
 * management entry, whose own content is an empty text node.
 */
package vallanix.admin.resource;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.text.Text;

import belsatec.iadmin.IAdminModuleSetting;
import belsatec.res.AdmText;

public class UserManagementSettings implements IAdminModuleSetting {
    
    private final List<IAdminModuleSetting> m_settings = new ArrayList<>();
    private Node m_content = new Text("");
    
    /**
     * The AdminModuleRes must have run createUI first, since its panel getters return null before
     * that.
     */
    public UserManagementSettings(AdminModuleRes oldModule) {
        // 912 and 910: permissions for the user and group admin menus
        m_settings.add(IAdminModuleSetting.createFromSwingComponent(oldModule.getUsersPanel(), AdmText.TAB_USERS, 912, "UserManagement_USERS"));
        m_settings.add(IAdminModuleSetting.createFromSwingComponent(oldModule.getGroupsPanel(), AdmText.TAB_GROUPS, 910, "UserManagement_GROUPS"));
    }

    @Override
    public List<IAdminModuleSetting> getSubSettings() {
        return m_settings;
    }

    @Override
    public Node getContent() {
        return m_content;
    }

    @Override
    public String getName() {
        return AdmText.L_USER_MANAGEMENT;
    }
    
    @Override
    public String getRobotId() {
        return "AdminModule_USER_MANAGEMENT";
    }
}
