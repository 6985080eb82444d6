/*
 * Builds JavaFX navigation toolbars out of groups of buttons and lets each user choose what they
 * show. createToolBarPanel and createButtonGroup build each group as a VBox whose child 0 is the
 * title label and child 1 an HBox of per-button VBoxes (button, then text label), and record it in
 * a static map keyed by main toolbar ID and sub (group) ID. Visibility is applied in layers:
 * resetToolBars shows everything, then setting items made from the user's permissions hide parts,
 * then the user's stored setting items hide more. Context menus let the user toggle parts, and
 * closing a menu calls saveChanges, which reads the current visibility back into setting items and
 * stores them. The static methods that reach m_Instance need a constructed instance first.
 */
package belsatec.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.FxTools;
import belsatec.tools.ToolBarSettings;
import belsatec.tools.ToolBarSettings.SettingItem;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import solmetra.types.CUser;

/**
 * This class handles the javafx toolbars for navbar.
 */
public class RomexisFxToolBar {

	/**
	 * Main toolbar ID to sub (group) ID to group layout VBox, shared by all instances. Only
	 * createButtonGroup fills it, so it stays null until the first group is built, which the apply
	 * and reset methods check for.
	 */
	private static HashMap<Integer, HashMap<Integer, VBox>> m_ButtonGroups;

	private IRxApplication m_App;

	/**
	 * Static because the static reset path reads it. While it is null, resetToolbar only resets
	 * visibility and applies no settings.
	 */
	private static CUser m_User;

	private IBaseProxy m_BaseProxy;

	private ToolBarSettings m_ToolBarSettings;

	/**
	 * Each constructor call overwrites it, so the latest instance supplies the settings store to
	 * all static methods.
	 */
	static RomexisFxToolBar m_Instance;

	public RomexisFxToolBar(IRxApplication app) {
		// Registering first lets static callbacks created later reach this instance's settings
		// store.
		m_Instance = this;
		m_App = app;
		m_BaseProxy = m_App.getBaseProxy();
		m_ToolBarSettings = new ToolBarSettings(m_BaseProxy);
	}

	/**
	 * A null user only clears the user in the settings store and leaves current visibility
	 * untouched. Otherwise every toolbar is reset to fully shown, each permission is turned into a
	 * setting item and applied, and the user's stored settings are applied last, so both can only
	 * hide parts.
	 */
	public void setUser(CUser cuser) {
		m_User = cuser;
		m_ToolBarSettings.setUser(cuser);
		if (cuser == null) {
			return;
		}
		resetToolBars(-1, -1); // reset all toolbars

		for (Integer integer : m_User.getPermissions()) {
			int perm = integer;
			// A permission that cannot be turned into a setting item is printed and skipped, so
			// the remaining permissions still apply.
			try {
				// create fitting setting item out of this
				SettingItem si = ToolBarSettings.createSettingItemFromBits(perm);
				applyToolbarSettings(Arrays.asList(si));

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		resetToGlobalSettings(m_User, -1, -1);
	}

	/**
	 * Same three layers as setUser, but limited to the groups matched by main and sub, where -1
	 * matches every ID. Before an instance and a user exist, it only makes the groups fully
	 * visible.
	 */
	private static void resetToolbar(int main, int sub) throws NumberFormatException {

		resetToolBars(main, sub); // reset the given toolbar

		if (m_Instance != null && m_User != null) {

			for (Integer integer : m_User.getPermissions()) {
				int perm = integer;
				try {
					// create fitting setting item out of this
					SettingItem si = ToolBarSettings.createSettingItemFromBits(perm);
					applyToolbarSettings(Arrays.asList(si));

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (m_Instance != null && m_User != null) {
			resetToGlobalSettings(m_User, main, sub);
		}
	}

	/**
	 * Each item is matched to its built group by main and sub ID, and items for unbuilt groups are
	 * skipped. The title and all button texts follow the item, and each button box follows
	 * isPanelVisibe at its position. The whole group is hidden when no button stays visible, but
	 * it is never made visible here, so callers reset first. Example: in a three-button group
	 * where the item hides all three, the group ends up invisible.
	 */
	public static void applyToolbarSettings(List<SettingItem> settings) {

		if (m_ButtonGroups == null) {
			return;
		}

		for (SettingItem si : settings) {

			int mainID = si.getMainID();
			int subID = si.getSubID();

			HashMap<Integer, VBox> tbiss = m_ButtonGroups.get(mainID);
			if (tbiss != null) {

				// An item without button IDs is decoded first, so the per-button answers below
				// come from its decoded form.
				if (!(si.getButtonIds() != null)) {
					si.decode();
				}

				// - the same instance as in createButtonGroup 'layout'
				VBox layout = tbiss.get(subID);
				if (layout != null && layout.getChildren() != null) {

					// hide or show based on settings:
					Label title_label = (Label)layout.getChildren().get(0);
					title_label.setVisible(si.isShowGroupTitle());

					// now check weather to show button text:
					HBox buttons_node = (HBox)layout.getChildren().get(1);

					boolean all_hidden = true;
					for (int idx = 0; idx < buttons_node.getChildren().size(); idx++) {
						VBox p = (VBox)buttons_node.getChildren().get(idx);
						// idx is the button's position in the HBox, which is its order in the list
						// given when the group was built.
						boolean isPanelVisible = si.isPanelVisibe(idx);

						if (isPanelVisible) {

							all_hidden = false;
						}
						p.setVisible(isPanelVisible);
						// text
						((Node)p.getChildren().get(1)).setVisible(si.isShowButtonText());

					}
					if (all_hidden) {
						layout.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Applies the stored toolbar settings of the given user to the toolbars.
	 */
	private static void resetToGlobalSettings(CUser cuser, int mainc, int subc) throws NumberFormatException {

		// Points the store at this user before reading it. mainc and subc go to getSettingItems
		// unchanged, so they choose which stored items are applied.
		m_Instance.m_ToolBarSettings.setUser(cuser);
		LinkedList<SettingItem> settings = m_Instance.m_ToolBarSettings.getSettingItems(mainc, subc);
		applyToolbarSettings(settings);
	}

	/**
	 * First resets all toolbars to unmodified state
	 * Caller then reapplies modification based on rights and global settings
	 */
	private static void resetToolBars(int mainc, int subc) {

		if (m_ButtonGroups == null) {
			return;
		}

		for (Integer integer : m_ButtonGroups.keySet()) {
			int mainID = integer;
			if (!(mainc == -1) && mainID != mainc) {
				continue;
			}

			HashMap<Integer, VBox> sub = m_ButtonGroups.get(mainID);

			for (Integer integer1 : sub.keySet()) {
				int subID = integer1;
				if (!(subc == -1) && subID != subc) {
					continue;
				}

				final VBox layout = sub.get(subID);
				layout.setVisible(true);

				// label
				Label title_label = (Label)layout.getChildren().get(0);
				title_label.setVisible(true);

				HBox buttons_node = (HBox)layout.getChildren().get(1);

				buttons_node.setVisible(true);
				buttons_node.getChildren().forEach(c -> {

					VBox box = (VBox)c;

					box.getChildren().forEach(cc -> {
						cc.setVisible(true);
					});
					box.setVisible(true);
				});
			}
		}
	}

	/**
	 * Returns null when either level of the map lacks the IDs. It requires that at least one group
	 * has been built, because m_ButtonGroups is read without a null check.
	 */
	static VBox getButtonGroup(int mainID, int subID) {
		if (m_ButtonGroups.get(mainID) == null || m_ButtonGroups.get(mainID).get(subID) == null) {
			return null;
		}

		final VBox layout = m_ButtonGroups.get(mainID).get(subID);
		return layout;
	}

	static boolean isGroupTitleVisible(VBox layout) {
		Label title_label = (Label)layout.getChildren().get(0);
		return title_label.isVisible();
	}

	/**
	 * Equals the number of buttons the group was built with, since each button gets exactly one
	 * box.
	 */
	static int getNumberOfButtonsInGroup(VBox layout) {
		HBox buttons_node = (HBox)layout.getChildren().get(1);

		return buttons_node.getChildren().size();
	}

	static boolean isButtonVisibleInGroup(VBox layout, int index) {

		HBox buttons_node = (HBox)layout.getChildren().get(1);

		VBox button_box = (VBox)buttons_node.getChildren().get(index);

		return button_box.isVisible();
	}

	/**
	 * Only the first button's text label is read, because the menus and settings switch all labels
	 * of a group together. This requires at least one button in the group.
	 */
	static boolean isButtonTextVisible(VBox layout) {

		HBox buttons_node = (HBox)layout.getChildren().get(1);

		VBox button_box = (VBox)buttons_node.getChildren().get(0);

		return ((Node)button_box.getChildren().get(1)).isVisible();
	}

	/**
	 * For every built group, the first stored setting item is reused, or a new item is made with
	 * button indices 0..count-1 (three buttons give {0,1,2}). Title, text and per-button
	 * visibility are copied from the nodes into it, and it is put back into the store. All items
	 * are then written in one saveSettings call; a failed write is only logged.
	 */
	static void saveChanges() {
		for (Integer integer : m_ButtonGroups.keySet()) {
			int mainID = integer;

			for (Integer integer1 : m_ButtonGroups.get(mainID).keySet()) {
				int subID = integer1;

				VBox layout = getButtonGroup(mainID, subID);
				int count = getNumberOfButtonsInGroup(layout);

				LinkedList<SettingItem> settings = m_Instance.m_ToolBarSettings.getSettingItems(mainID, subID);
				SettingItem setting = null;

				if (settings != null && !settings.isEmpty()) {
					setting = settings.get(0);
				}
				else {
					int index[] = new int[count];
					for (int i = 0; i < count; i++) {
						index[i] = i;
					}
					setting = new SettingItem(mainID, subID, index);
				}

				setting.setShowGroupTitle(isGroupTitleVisible(layout));
				setting.setShowButtonText(isButtonTextVisible(layout));

				// buttons
				for (int i = 0; i < count; i++) {

					setting.setPanelVisibe(i, isButtonVisibleInGroup(layout, i));
				}

				m_Instance.m_ToolBarSettings.putSettingItem(setting);
			}
		}

		try {
			m_Instance.m_ToolBarSettings.saveSettings();
			RxLogWriter.LOG.debug("RomexisFxToolBar:saveChanges:saved succesfully:" + m_Instance.m_ToolBarSettings.getAllSettingItems().size());
		}
		catch (Exception ex) {
			RxLogWriter.LOG.info("RomexisFxToolBar:error saving changes:" + ex);
			RxLogWriter.LOG.catching(ex);
		}
	}

	/**
	 * Builds the toolbar node from the non-empty button groups and registers it as main toolbar.
	 */
	public static Node createToolBarPanel(final LinkedList<Button> groups[], final String[] labels, final int[] toolbar_ids, final int mainID, final String toolBarName) {

		final HBox toolbar_node = new HBox();
		// Indexed like groups so the menu toggles can find each group by position; entries for
		// empty groups stay null and get no toggle.
		final Node nodes[] = new Node[groups.length];
		for (int i = 0; i < groups.length; i++) {
			LinkedList<Button> buttons = groups[i];
			if (buttons.isEmpty()) {
				continue;
			}

			Node group = createButtonGroup(labels[i], buttons, mainID, toolbar_ids[i]);
			nodes[i] = group;
			// A spring follows every group to spread them out; the last one is removed after the
			// loop.
			toolbar_node.getChildren().addAll(group, FxTools.addHSpring());

			ToolBarInfo tbi = new ToolBarInfo(true);
			tbi.mainID = mainID;
			tbi.subID = toolbar_ids[i];
			tbi.title = labels[i];
			tbi.buttons = buttons;
			tbi.showTitle = true;

			// Button IDs are the identity mapping 0..n-1, the same one saveChanges uses for new
			// items.
			tbi.button_ids = new int[buttons.size()];
			for (int j = 0; j < buttons.size(); j++) {
				tbi.button_ids[j] = j;
			}

			RomexisToolBar.m_ToolbarInfos.addToolbarInfo(mainID, toolbar_ids[i], tbi);

			// Mark the stored settings of this group as not yet decoded
			LinkedList<SettingItem> settings = m_Instance.m_ToolBarSettings.getSettingItems(mainID, toolbar_ids[i]);
			for (SettingItem setting : settings) {
				setting.setDecoded(false);
			}

		}
		// drop the trailing spring
		toolbar_node.getChildren().remove(toolbar_node.getChildren().size() - 1);

		final EventHandler<MouseEvent> context = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me) {

				// a context menu is already showing
				if (toolbar_node.getUserData() != null) {
					return;
				}

				// Either a popup trigger or a single secondary click opens the menu, so a plain
				// right click works even when the click event is not flagged as a popup trigger.
				if (me.isPopupTrigger() || (me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {

					ContextMenu rowMenu = new ContextMenu();
					Menu toolbars = new Menu(ResBase.L_TOOLBAR_TOOLBARS);
					for (int i = 0; i < labels.length; i++) {
						if (!groups[i].isEmpty()) {
							String label = labels[i];
							CheckMenuItem toggle = new CheckMenuItem(label);

							final int ni = i;
							// Showing a group again also makes every button box visible, which
							// undoes individually hidden buttons in that group.
							toggle.setOnAction(event -> {
								boolean vis = !nodes[ni].isVisible();
								nodes[ni].setVisible(vis);

								HBox buttons_node = (HBox)((VBox)nodes[ni]).getChildren().get(1);
								buttons_node.getChildren().forEach(c -> {
									c.setVisible(vis);
								});
							});

							toggle.setSelected(nodes[i].isVisible());
							toolbars.getItems().add(toggle);
						}
					}

					MenuItem reset = new MenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
					reset.setOnAction(event -> {
						resetToolBars(-1, -1);
					});

					rowMenu.getItems().addAll(toolbars, new SeparatorMenuItem(), reset);
					// User data marks an open menu so further clicks don't stack menus. It is
					// cleared when the menu hides, and that is also when changes are saved.
					toolbar_node.setUserData(rowMenu);

					rowMenu.show(toolbar_node, me.getScreenX(), me.getScreenY());
					rowMenu.setOnHidden(event -> {
						toolbar_node.setUserData(null);
						saveChanges();
					});
				}
			}
		};

		toolbar_node.setOnMouseClicked(context);
		// Runs once, when the toolbar first gets a parent. The context handler moves onto the
		// parent so clicks on the surrounding area open the menu as well. Each group of this
		// toolbar is then reset on the FX thread, so permissions and stored settings apply once
		// the nodes are in place. The listener then removes itself.
		InvalidationListener il = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				if (toolbar_node.getParent() != null) {
					toolbar_node.getParent().setOnMouseClicked(context);
					Platform.runLater(() -> {

						try {
							for (int subID : toolbar_ids) {
								resetToolbar(mainID, subID);
							}
						}
						catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					});

					toolbar_node.parentProperty().removeListener(this);
				}

			}
		};
		toolbar_node.parentProperty().addListener(il);
		RomexisToolBar.registerMainToolBar(toolbar_node, mainID, toolBarName);
		return toolbar_node;

	}

	private static Node createButtonGroup(String title, LinkedList<Button> b1, int mainID, int subID) {

		final HBox buttons_node = new HBox();

		Label title_label = new Label(title);
		title_label.setId("hero-toolbar-title");
		// Binding managed to visible makes hidden parts give up their layout space instead of
		// leaving gaps.
		title_label.managedProperty().bind(title_label.visibleProperty());

		// Rebuilt on every opening, so each check mark matches the current visibility. Clicks that
		// are neither a popup trigger nor a single secondary click return at once.
		EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me) {
				if (!me.isPopupTrigger() && !(me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {
					return;
				}

				ContextMenu rowMenu = new ContextMenu();
				Menu toolbars = new Menu(ResBase.L_TOOLBAR_CUSTOMIZE);
				for (int i = 0; i < b1.size(); i++) {
					final Button b = b1.get(i);

					// Each button's user data must be its label String and its graphic an
					// ImageView; the menu shows a copy of that image at half size.
					String label = (String)b.getUserData();
					CheckMenuItem toggle = new CheckMenuItem(label);

					ImageView g = (ImageView)b.getGraphic();
					ImageView smaller = new ImageView(g.getImage());
					smaller.setFitWidth(g.getFitWidth() / 2);
					smaller.setFitHeight(g.getFitHeight() / 2);
					toggle.setGraphic(smaller);

					// Child i of the HBox is the box around button i, because the boxes are added
					// below in the same order as b1.
					Node child = buttons_node.getChildren().get(i);
					toggle.setSelected(child.isVisible());
					toggle.setOnAction(event -> {
						child.setVisible(!child.isVisible());
					});

					toolbars.getItems().add(toggle);
				}

				CheckMenuItem textLabels = new CheckMenuItem(ResBase.L_TOOLBAR_SHOW_LABELS);
				VBox layout = RomexisFxToolBar.getButtonGroup(mainID, subID);
				textLabels.setSelected(RomexisFxToolBar.isButtonTextVisible(layout));
				// Every label in all groups of this main toolbar is flipped on its own, so groups
				// in different states are each inverted rather than set to one value.
				textLabels.setOnAction(event -> {

					// toggle the button texts of all groups of this toolbar
					for (VBox group : m_ButtonGroups.get(mainID).values()) {

						HBox lbuttons_node = (HBox)group.getChildren().get(1);
						for (Node child : lbuttons_node.getChildren()) {
							VBox box = (VBox)child;

							Label t = (Label)box.getChildren().get(1);
							t.setVisible(!t.isVisible());
						}
					}

				});

				CheckMenuItem groupTitles = new CheckMenuItem(ResBase.L_TOOLBAR_SHOW_BORDERS);
				groupTitles.setSelected(RomexisFxToolBar.isGroupTitleVisible(layout));
				// As with the labels, every group title of this main toolbar is inverted on its
				// own.
				groupTitles.setOnAction(event -> {
					for (VBox group : m_ButtonGroups.get(mainID).values()) {
						Label ltitle_label = (Label)group.getChildren().get(0);
						ltitle_label.setVisible(!ltitle_label.isVisible());
					}
				});

				MenuItem reset = new MenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
				reset.setOnAction(event -> {
					resetToolBars(-1, -1);
				});
				rowMenu.getItems().addAll(textLabels, groupTitles, new SeparatorMenuItem(), toolbars, new SeparatorMenuItem(), reset);
				rowMenu.show(buttons_node, me.getScreenX(), me.getScreenY());//FX coordinates, do not relate to Swing !!!
				// Any change made through this menu is stored when it closes, even if nothing was
				// toggled.
				rowMenu.setOnHidden(event -> {
					saveChanges();
				});
			}
		};

		for (Button b : b1) {
			Label text_label = new Label((String)b.getUserData());
			text_label.setStyle("-fx-font-size: 12px;");
			text_label.managedProperty().bind(text_label.visibleProperty());

			VBox button_box = new VBox(b, text_label);
			button_box.setStyle("-fx-padding:0 4 0 4;");
			b.setAlignment(Pos.CENTER);
			text_label.setAlignment(Pos.CENTER);
			button_box.setAlignment(Pos.CENTER);
			button_box.managedProperty().bind(button_box.visibleProperty());
			buttons_node.getChildren().add(button_box);

			// A double primary click is dropped entirely. Every other click goes to the menu
			// handler first, which ignores non-menu clicks. The button's previous handler then
			// runs only for primary clicks, so a right click opens the menu but never fires the
			// button.
			@SuppressWarnings("unchecked")
			final EventHandler<MouseEvent> originalAction = (EventHandler<MouseEvent>) b.getOnMouseClicked();
			b.setOnMouseClicked(event -> {
				if (event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
					return;
				}

				handler.handle(event);

				if (originalAction != null && (event.getButton() == MouseButton.PRIMARY)) {
					originalAction.handle(event);
				}
			});
		}

		VBox layout = new VBox(title_label, buttons_node);
		layout.setStyle("-fx-padding:2 0 6 0;");
		layout.managedProperty().bind(layout.visibleProperty());

		// The map is created lazily here. A group built again with the same main and sub ID
		// replaces the earlier layout in it.
		if (m_ButtonGroups == null) {
			m_ButtonGroups = new HashMap<>();
		}
		HashMap<Integer,VBox> subToolBars = m_ButtonGroups.get(mainID);
		if (subToolBars == null) {
			subToolBars = new HashMap<>();
		}
		m_ButtonGroups.put(mainID, subToolBars);
		subToolBars.put(subID, layout);

		return layout;
	}

}
