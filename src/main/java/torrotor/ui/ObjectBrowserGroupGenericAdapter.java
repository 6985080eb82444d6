/*
 * Implements every ObjectBrowserGroupEventListener callback with an empty body, so a listener
 * passed to setListener only needs to override the events it handles. The class is abstract, so it
 * must be subclassed, for example as an anonymous class.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;

public abstract class ObjectBrowserGroupGenericAdapter implements ObjectBrowserGroupGeneric.ObjectBrowserGroupEventListener
{
    /**
     * Events a subclass does not override are silently dropped.
     */
    @Override
    public void onObjectToggled(Object obj)
    {

    }

    @Override
    public void onObjectUntoggled(Object obj)
    {

    }

    @Override
    public void onObjectPropertiesEdited(Object obj)
    {

    }

    /**
     * Both single-row deletes and bulk deletes of checked rows arrive here as one list.
     */
    @Override
    public void onObjectsDeleted(ArrayList<Object> objs)
    {

    }

    @Override
    public void onObjectChecked(Object obj)
    {

    }

    @Override
    public void onObjectUnChecked(Object obj)
    {

    }

    @Override
    public void onToolBarDoubleClicked()
    {

    }

    @Override
    public void onAutoUpdate(boolean value)
    {

    }

    @Override
    public void onCreateDistanceMeasurement(ArrayList<Object> objs)
    {

    }

    @Override
    public void onObjectSetInvisible(Object obj)
    {

    }

    @Override
    public void onObjectSetVisible(Object obj)
    {

    }

    @Override
    public void onAllObjectsSetInvisible()
    {

    }

    @Override
    public void onAllObjectsSetVisible()
    {

    }

    @Override
    public void onObjectColorChanged(Object obj, Color color)
    {

    }

    @Override
    public void onSliderValueChanged(Object obj, int sliderVal)
    {

    }
}
