/*
 * Records how the user works with the program: controls register themselves with a
 * language-independent label key (e.g. "ResImg3D.L_EXPLORER") and an optional context, and each use
 * becomes an event with details. No tracking server is contacted: events go to the log. The same
 * label also names the control for UI test robots (Swing name, JavaFX id).
 */
package belsatec.tools;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumnBase;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import ralradex.tools.RxLogWriter;

public class UsageTrackingTools
{
	/** Client property / FX property under which the tracking details of a control are kept. */
	private static final String PROP_TRACKING = "UsageTrackingTools.details";

	/** Records one event without details. */
	public static void register(String event)
	{
		registerEventWithDetails(event, (Map<String, String>) null);
	}

	/** Records an event with one detail. */
	public static void register(String event, String detail)
	{
		registerEventWithDetails(event, detail);
	}

	/** Records an event with one detail. */
	public static void registerEventWithDetails(String event, String detail)
	{
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Detail", detail);
		registerEventWithDetails(event, props);
	}

	/** Records an event with its properties (may be null). */
	public static void registerEventWithDetails(String event, Map<String, String> props)
	{
		RxLogWriter.LOG.debug("Usage tracking: event " + event + (props == null || props.isEmpty() ? "" : " " + props));
	}

	/** Records that the user switched to a page (module, submodule). */
	public static void sendPageView(String page, boolean userAction)
	{
		RxLogWriter.LOG.debug("Usage tracking: page view " + page + (userAction ? "" : " (automatic)"));
	}

	/** Records that an image of the type was opened, and from where. */
	public static void imageOpened(int imageType, String source)
	{
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Image type", Integer.toString(imageType));
		props.put("Source", source);
		registerEventWithDetails("Image opened", props);
	}

	/** Puts the value under the key into props, if there is a value. */
	public static void addProperties(String key, String value, Map<String, String> props)
	{
		if (props != null && value != null && !value.isEmpty())
			props.put(key, value);
	}

	/** Names the control for test robots, without tracking its use. */
	public static void setOnlyIdForRobot(Component component, String id)
	{
		if (component != null)
			component.setName(id);
	}

	/** Names the node for test robots, without tracking its use. */
	public static void setOnlyIdForRobot(Node node, String id)
	{
		if (node != null)
			node.setId(id);
	}

	/** Names the table column for test robots, without tracking its use. */
	public static void setOnlyIdForRobot(TableColumnBase<?, ?> column, String id)
	{
		if (column != null)
			column.setId(id);
	}

	public static void register(AbstractButton button, String label)
	{
		register(button, label, null);
	}

	/**
	 * Tracks the clicks of the button as events "label" with the context as detail. Calling it again
	 * for the same button only changes the label and context.
	 */
	public static void register(AbstractButton button, String label, String context)
	{
		if (button == null)
			return;
		button.setName(robotId(label, context));
		boolean first = button.getClientProperty(PROP_TRACKING) == null;
		button.putClientProperty(PROP_TRACKING, new String[] { label, context });
		if (first)
			button.addActionListener(e -> track(button.getClientProperty(PROP_TRACKING)));
	}

	/** Tracks the end of each change of the slider. */
	public static void registerSlider(JSlider slider, String label)
	{
		if (slider == null)
			return;
		slider.setName(robotId(label, null));
		boolean first = slider.getClientProperty(PROP_TRACKING) == null;
		slider.putClientProperty(PROP_TRACKING, new String[] { label, null });
		if (first)
			slider.addChangeListener(e -> {
				if (!slider.getValueIsAdjusting())
					track(slider.getClientProperty(PROP_TRACKING));
			});
	}

	public static void register(ButtonBase button, String label)
	{
		register(button, label, null);
	}

	/** Tracks the actions of the JavaFX button; see register(AbstractButton, String, String). */
	public static void register(ButtonBase button, String label, String context)
	{
		if (button == null)
			return;
		button.setId(robotId(label, context));
		boolean first = !button.getProperties().containsKey(PROP_TRACKING);
		button.getProperties().put(PROP_TRACKING, new String[] { label, context });
		if (first)
			button.addEventHandler(ActionEvent.ACTION, e -> track(button.getProperties().get(PROP_TRACKING)));
	}

	public static void register(MenuItem item, String label)
	{
		register(item, label, null);
	}

	/** Tracks the actions of the JavaFX menu item; see register(AbstractButton, String, String). */
	public static void register(MenuItem item, String label, String context)
	{
		if (item == null)
			return;
		item.setId(robotId(label, context));
		boolean first = !item.getProperties().containsKey(PROP_TRACKING);
		item.getProperties().put(PROP_TRACKING, new String[] { label, context });
		if (first)
			item.addEventHandler(ActionEvent.ACTION, e -> track(item.getProperties().get(PROP_TRACKING)));
	}

	private static void track(Object details)
	{
		if (!(details instanceof String[]))
			return;
		String[] d = (String[]) details;
		if (d[1] == null)
			register(d[0]);
		else
			registerEventWithDetails(d[0], d[1]);
	}

	private static String robotId(String label, String context)
	{
		return context == null ? label : context + "_" + label;
	}

}
