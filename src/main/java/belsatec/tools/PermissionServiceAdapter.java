package belsatec.tools;

import belsatec.imodule.IRxApplication;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Permission service adapter that does no client-side permission validation
 * for any user: permission checks always succeed, and the delegating checks
 * return either no user or the current user.
 */
public class PermissionServiceAdapter implements IPermissionService {

    private IRxApplication m_app;

    public PermissionServiceAdapter(IRxApplication app) {
        m_app = app;
    }

    @Override
    public boolean checkPermission(int... permissionCode) {
        return true;
    }

    @Override
    public boolean checkPermission(CUser user, int... permissionCode) {
        return true;
    }

    @Override
    public boolean checkAllPermissionWithAuthDlg(int... permissionCodes) {
        return true;
    }

    @Override
    public CUser checkAnyPermissionWithAuthDlg(int... permissionCodes) {
        return null;
    }

    @Override
    public CUser checkAnyPermissionWithAuthDlg2(int... permissionCodes) {
        return m_app.getCurrentUser();
    }

    @Override
    public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cpatient) {
        return true;
    }

    @Override
    public boolean refreshToken(CUser cUser) {
        return true;
    }
}
