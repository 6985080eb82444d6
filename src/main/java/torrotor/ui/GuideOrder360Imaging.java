/*
 * Order form for a guide lab that plans the implants itself: the order may be sent without
 * planned implants, and the package holds the volume and the surface scans for the lab's
 * planning. Otherwise it is the guide order form (recipient 2).
 */
package torrotor.ui;

import java.awt.Frame;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

public class GuideOrder360Imaging extends GuideOrder
{
	private static final long serialVersionUID = 1L;

	public GuideOrder360Imaging(Frame owner, Img3DModule module, ImageController imageController, ActionController controller)
	{
		super(owner, module, imageController, controller, 2);
		setTitle(ResImg3D.TIP_ORDER_GUIDE_360IMAGING);
		if (m_Implants.getText().isEmpty())
			m_Implants.setText("-");
	}

	@Override
	protected String getOrderName()
	{
		return super.getOrderName().replace("GuideOrder_", "PlanningOrder_");
	}
}
