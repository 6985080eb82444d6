package telravex.proxy;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import belsatec.tools.DbTools;
import ralradex.melmetra.LocalSetting;
import ralradex.types.CLocalSettings;
import telravex.model.ViewerData;

/**
 * A setting that a module changes in the viewer (DbTools.updateSettingN, as the patient panel
 * stores its view size) is kept in the viewer's store as one row per key and workstation.
 */
public class BaseProxyAdapterTest {

	@Test
	public void changedSettingIsStoredOnceWithItsLatestValue() throws Exception {
		int key = 98761;
		BaseProxyAdapter proxy = new BaseProxyAdapter(new ViewerData());

		DbTools.updateSettingN(proxy, 3, key, 4);
		DbTools.updateSettingN(proxy, 3, key, 9);

		LocalSetting query = new LocalSetting();
		query.setSKey(key);
		LinkedList<LocalSetting> stored = proxy.selectLocalSettings(query);
		assertEquals(1, stored.size());
		assertEquals(9, stored.getFirst().getIntValue());
		assertEquals(9, CLocalSettings.getIntVal(key));
	}
}
