/*
 * Settings entry for the IoT connection page. It holds the JavaFX node to display, taken from the
 * view when built, and the base proxy that TaltalorIotSettingsController uses for every server
 * call.
 */
package renvitec.admin;

import javafx.scene.Node;

import belsatec.iadmin.IAdminModuleSetting;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;

public class TaltalorIotSettings implements IAdminModuleSetting {

    private Node m_content;
    private TaltalorIotSettingsView m_view;
    private IBaseProxy m_baseProxy;

    public TaltalorIotSettings(IBaseProxy baseProxy, TaltalorIotSettingsView view) {
        m_baseProxy = baseProxy;
        m_view = view;
        // The node is read once here; setContent can replace it later without touching m_view.
        this.setContent(m_view.getContent());
    }

    @Override
    public Node getContent() {
        return m_content;
    }

    public void setContent(Node content) {
        m_content = content;
    }

    @Override
    public String getRobotId() {
        return "AdminModule_TALTALOR_IOT";
    }

    @Override
    public String getName() {
        return RxText.L_CONNECT_TO_TALTALOR_IOT;
    }

    @Override
    public int getHelpCode() {
        return 960;
    }

    public IBaseProxy getBaseProxy() {
        return m_baseProxy;
    }
}
