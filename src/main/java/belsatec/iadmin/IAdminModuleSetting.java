/*
 * Describes one entry in the administration settings. The entry is identified by getRobotId and
 * labelled by getName, and its content is either a JavaFX node or a Swing component. Every other
 * member has a default, so an implementer supplies only what it uses.
 */
package belsatec.iadmin;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import javax.swing.JComponent;

public interface IAdminModuleSetting {

	default Node getContent() {
		return null;
	}

	default int getHelpCode() {
		return 900;
	}

	/** Key used as identifier by settings manager */
	String getRobotId();

	default JComponent getSwingContent() {
		return null;
	}
	
	default boolean setUseSelectedIcon(boolean isSelected) {
		return false;
	}
	
	default Image getIcon() {
		return null;
	};

	String getName();
	
	default List<IAdminModuleSetting> getSubSettings(){return null;};

	/**
	 * Wraps an existing Swing component as a setting with a fixed name, help code and id.
	 */
	public static IAdminModuleSetting createFromSwingComponent(JComponent component, String name, int helpCode,String robotId) {
		return new IAdminModuleSetting() {
			@Override
			public JComponent getSwingContent() {
				return component;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getHelpCode() {
				return helpCode;
			}

			@Override
			public String getRobotId() {
				return robotId;
			}
		};
	}
}
