/*
 * Tests ReslicerPresetSettings with a proxy server that accepts global setting inserts and
 * replaces by returning the given row and throws on any other call. Presets are built from a name
 * and a cP list of Points, so a long list gives JSON that must span several setting rows. Global
 * settings are cleared around each test because RxSettings holds them statically.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;

import ralradex.iserver.IBaseProxy;
import ralradex.melmetra.GlobalSetting;
import ralradex.tools.ReslicerPresetSettings.ReslicerPreset;
import ralradex.types.RxSettings;

/**
 * The reslicer's saved presets: each preset's JSON is spread over four global setting rows of at
 * most GlobalSetting.LEN_StringValue characters, and an end marker closes the list.
 */
public class ReslicerPresetSettingsTest {

	private final IBaseProxy server = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IBaseProxy.class }, (p, m, args) -> {
				if (m.getName().equals("insertGlobalSettingValue") || m.getName().equals("replaceGlobalSettingValue"))
					return args[0];
				throw new UnsupportedOperationException(m.getName());
			});

	@Before
	@After
	public void clearSettings() {
		RxSettings.setGlobalSettings(null);
	}

	private static ReslicerPreset preset(String name, int points) {
		ReslicerPreset p = new ReslicerPreset();
		p.name = name;
		p.cP = new LinkedList<>();
		for (int i = 0; i < points; i++)
			p.cP.add(new Point(1000 + i, 2000 + i));
		return p;
	}

	@Test
	public void presetLongerThanOneSettingRowIsReadBackWhole() {
		ReslicerPreset big = preset("Mandible", 250);
		// 250 points make the JSON longer than two rows, so reading it back whole shows the split
		// and rejoin work; with nothing stored the read returns null, and the preset added last
		// comes first in the result.
		assertTrue(new Gson().toJson(big).length() > 2 * GlobalSetting.LEN_StringValue);
		assertNull(ReslicerPresetSettings.getReslicerPresets(server));

		assertTrue(ReslicerPresetSettings.addNewUserdefPreset(preset("Maxilla", 3), server, 7));
		assertTrue(ReslicerPresetSettings.addNewUserdefPreset(big, server, 7));

		ReslicerPreset[] read = ReslicerPresetSettings.getReslicerPresets(server);
		assertEquals(2, read.length);
		assertEquals("Mandible", read[0].name);
		assertEquals(big.cP, read[0].cP);
		assertEquals("Maxilla", read[1].name);
		assertEquals(7, RxSettings.getGlobalSetting(3200).getUpdatedBy());
	}

	@Test
	public void deletedPresetIsGoneAndTwinNamesAreTold() {
		ReslicerPresetSettings.addNewUserdefPreset(preset("A", 1), server, 1);
		ReslicerPresetSettings.addNewUserdefPreset(preset("B", 200), server, 1);
		// A second preset named A is accepted; on read it comes back as "A (2)", and deleting "b"
		// removes B regardless of case.
		ReslicerPresetSettings.addNewUserdefPreset(preset("A", 1), server, 1);

		ReslicerPresetSettings.deletePresetNamed("b", server, 1);
		ReslicerPreset[] read = ReslicerPresetSettings.getReslicerPresets(server);

		assertEquals(2, read.length);
		assertEquals("A", read[0].name);
		assertEquals("A (2)", read[1].name);
	}
}
