/*
 * Tests Printer3DSettings against a proxy server that records each inserted or replaced global
 * setting row and returns it, and throws on any other call. Global settings are cleared before and
 * after each test, so each starts with no stored list. The cases cover the first read setting up
 * the factory printers, adding and deleting user printers, and the limit on how many user printers
 * are saved.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralradex.iserver.IBaseProxy;
import ralradex.melmetra.GlobalSetting;
import ralradex.tools.Printer3DSettings.Printer3D;
import ralradex.types.RxSettings;

/**
 * The 3D printer list of the guide designer, kept as JSON in numbered global settings and
 * written through the server.
 */
public class Printer3DSettingsTest {

	/** Rows the server was asked to store, in order. */
	private final List<GlobalSetting> written = new ArrayList<>();

	/** A server that stores every global setting row it is given and answers with it. */
	private final IBaseProxy server = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IBaseProxy.class }, (p, m, args) -> {
				if (m.getName().equals("insertGlobalSettingValue") || m.getName().equals("replaceGlobalSettingValue")) {
					written.add((GlobalSetting) args[0]);
					return args[0];
				}
				throw new UnsupportedOperationException(m.getName());
			});

	@Before
	@After
	public void clearSettings() {
		RxSettings.setGlobalSettings(null);
	}

	private static List<String> names(Printer3D[] printers) {
		List<String> names = new ArrayList<>();
		for (Printer3D p : printers)
			names.add(p.name);
		return names;
	}

	@Test
	public void firstUseStoresTheFactoryPrintersAndAUserPrinterComesFirst() {
		Printer3D[] factory = Printer3DSettings.get3DPrinters(server);
		assertNotNull(factory);
		assertEquals(4, factory.length);
		assertTrue(factory[0].isFactory);
		// The first read on empty settings yields four factory printers and also writes setting
		// 2400.
		assertEquals("28.3.2018", RxSettings.getGS(2400, null));

		Printer3D mine = new Printer3D();
		mine.name = "Formlabs Form 2";
		mine.thickness = 2.5;
		assertTrue(Printer3DSettings.addNewUserdefPrinter(mine, server));

		written.clear();
		Printer3D[] all = Printer3DSettings.get3DPrinters(server);
		assertTrue("the stored list is current, so reading writes nothing", written.isEmpty());
		assertEquals(5, all.length);
		assertFalse(all[0].isFactory);
		assertEquals(2.5, all[0].thickness, 0);
		// A user printer whose name matches a factory one keeps it and the factory printer gets
		// the suffix " (2)"; user printers come before factory ones.
		assertEquals("the user's printer keeps its name; the factory one is renamed",
				List.of("Formlabs Form 2", "Taltalor Creo", "Formlabs Form 2 (2)", "Stratasys OBJET EDEN260VS", "SprintRay"),
				names(all));
	}

	@Test
	public void deletedPrinterIsGoneAndLaterPrintersMoveUp() {
		for (String n : new String[] { "A", "B", "C" }) {
			Printer3D p = new Printer3D();
			p.name = n;
			Printer3DSettings.addNewUserdefPrinter(p, server);
		}
		// The name is matched regardless of case, so "b" removes B; newest additions come first,
		// leaving C then A ahead of the four factory printers.
		Printer3DSettings.deletePrinterNamed("b", server);

		List<String> names = names(Printer3DSettings.get3DPrinters(server));
		assertEquals(List.of("C", "A"), names.subList(0, 2));
		assertEquals(6, names.size());
	}

	@Test
	public void moreThanSeventyUserPrintersAreNotAllSaved() {
		Printer3D[] many = new Printer3D[71];
		for (int i = 0; i < many.length; i++) {
			many[i] = new Printer3D();
			many[i].name = "P" + i;
			many[i].isFactory = false;
		}
		// 71 user printers exceed the 70 kept, so saving reports false, yet the first 70 are
		// stored: index 69 holds P69 and index 70 is already a factory printer.
		assertFalse(Printer3DSettings.saveAllPrinters(many, server));

		Printer3D extra = new Printer3D();
		extra.name = "one too many";
		// With 70 user printers stored, adding one more is refused.
		assertFalse(Printer3DSettings.addNewUserdefPrinter(extra, server));
		Printer3D[] all = Printer3DSettings.get3DPrinters(server);
		assertEquals("P69", all[69].name);
		assertTrue("the 71st was dropped", all[70].isFactory);
	}
}
