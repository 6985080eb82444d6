/*
 * Base class for controllers that pairs a view factory and an application object with an FXML view
 * name, exposing the name and the application to subclasses and callers.
 */
package belsatec.ui;

import belsatec.imodule.IRxApplication;

public abstract class DDXBaseController {
	private String fxmlName;
	protected DDXViewFactory viewFactory;
	protected IRxApplication m_App;

	public DDXBaseController(DDXViewFactory viewFactory, String fxmlName, IRxApplication app) {
		this.fxmlName = fxmlName;
		this.viewFactory = viewFactory;
		m_App=app;
	}

	public String getFxmlName() {
		return fxmlName;
	}
	public IRxApplication getApp(){
		return m_App;
	}

}
