/*
 * Static helpers for the default external portal launch target. One builds a toolbar button whose
 * click passes the target to a caller-supplied action. The other opens the target's address in the
 * browser and a local folder in the file manager.
 */
package renvitec.module;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.melmetra.LaunchTarget;

public class GenericPortalExportTools {

	/**
	 * Does nothing when Desktop is unsupported. The folder opened is the parent of path when path
	 * is a file, and path itself otherwise. Any failure, including a malformed URI, is logged and
	 * shown as a warning; if browsing fails, the folder is not opened.
	 */
	public static void launchPortal(LaunchTarget m_LaunchTarget, String path) {
		try {
			if (Desktop.isDesktopSupported()) {
				URI webPageUri = new URI(m_LaunchTarget.getPath());
				Desktop.getDesktop().browse(webPageUri);
				
				File file = new File(path);
				if(file.isFile()) {
					Desktop.getDesktop().open(file.getParentFile());
				} else {
					Desktop.getDesktop().open(file);
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.catching(ex);
			String msg = ResImg.M_EXTERNAL_PORTAL_LAUNCH_ERROR + " (" + m_LaunchTarget.getPath() + "). \n" + ex.getLocalizedMessage();
			JOptionPane.showMessageDialog(null, msg, ResImg.TIP_LAUNCH_EXTERNAL_PORTAL, JOptionPane.WARNING_MESSAGE);
		}
	}

	public static AbstractButton buildGenericPortalButton(Consumer<LaunchTarget> buttonAction, IBaseProxy m_BaseProxy, IRxApplication m_App) {
		final LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 1401);
		// Without a default target no button is built, so callers must handle null.
		if(target == null) {
			return null;
		}
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A click on a target without a name does nothing. Otherwise the action receives
				// the target captured when the button was built, without a new lookup.
				if(target.getName() == null) {
					return;
				}

				buttonAction.accept(target);
			}
		};
		
		// The icon is fetched per target id and scaled to 32 by 32. Any failure, including
		// ImageIO.read returning null for unreadable data, falls back to the bundled generic icon.
		String iconImagePath = "lab_launch_icons/" + target.getLtID() + ".png";

		ImageIcon imageIcon = null;
		try {
			final byte[] imageBytes = m_App.getBaseProxy().getSysFile(iconImagePath);
			java.awt.Image resultingImage = ImageIO.read(new ByteArrayInputStream(imageBytes)).getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH );
			imageIcon = new ImageIcon(resultingImage, "");
		} catch(Exception e1) {
			imageIcon = ResImg.loadIcon("i_generic_portal_launch.png", false);
		}

		return XRayModule.createButton(action, imageIcon, imageIcon, null, ResImg.TIP_LAUNCH_EXTERNAL_PORTAL, false, false, target.getName(), "ResImg.L_TB_3DH_LAUNCH_EXTERNAL_PORTAL");
	}
}
