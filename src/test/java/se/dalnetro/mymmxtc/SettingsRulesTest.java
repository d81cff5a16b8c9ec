/*
 * Checks the rules under the settings: how codec lists merge the server's order with saved picks,
 * a full save and load through Preferences, the text size steps, visible tab order with the start
 * tab, and typed preference reads. setUp resets and initializes the app and takes Core's own
 * Settings, so changes reach the engine shadowed by ShadowCore. reloadPreferences writes the
 * preferences, empties their in-memory map, and reads them back through the private load method,
 * standing in for a new start.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dalnetro.mymmxtc.base.CodecSettingItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The rules the settings rest on: codec lists, save and load, text sizes, tab order, typed preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	/**
	 * Core's own Settings instance after a fresh init, shared with the engine calls.
	 */
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		((myMMXtcApplication) RuntimeEnvironment.getApplication()).init();
		settings = Core.getInstance().getSettings();
	}

	private static String names(List<CodecSettingItem> list) {
		// Each item prints as its name followed by "+" when checked or "-" when not; the last
		// space is trimmed, and an empty list gives "".
		StringBuilder s = new StringBuilder();
		for (CodecSettingItem item : list) {
			s.append(item.getName()).append(item.isChecked() ? "+ " : "- ");
		}
		return s.toString().trim();
	}

	private static List<CodecSettingItem> items(Object... nameAndCheck) {
		List<CodecSettingItem> list = new ArrayList<CodecSettingItem>();
		// Arguments come in pairs of name and Boolean, so their length must be even.
		for (int i = 0; i < nameAndCheck.length; i += 2) {
			list.add(new CodecSettingItem((String) nameAndCheck[i], (Boolean) nameAndCheck[i + 1]));
		}
		return list;
	}

	/** Writes the preferences to their file, forgets them, and reads the file back, as a new start does. */
	private static void reloadPreferences() throws Exception {
		Preferences.save();
		((Map<?, ?>) AppRun.getStatic(Preferences.class, "values")).clear();
		Method load = Preferences.class.getDeclaredMethod("load");
		load.setAccessible(true);
		load.invoke(null);
	}

	@Test
	public void codecListsFollowTheServersOrderKeepTheirStateAndTakeUnknownNamesChecked() {
		settings.setVisibleAudioCodecs(Arrays.asList("A", "B"));
		assertEquals("A+ B+", names(settings.getSavedAudioCodecs()));
		settings.setSavedAudioCodecs(items("A", false, "B", true));
		// a new server list: its order first, unknown names checked, names it leaves out kept at the end
		settings.setVisibleAudioCodecs(Arrays.asList("C", "A"));
		assertEquals("C+ A- B+", names(settings.getSavedAudioCodecs()));
		// a pick: states overwritten, an unknown name added, the others kept after it
		CodecSettingItem b = settings.getSavedAudioCodecs().get(2);
		// The picked names come first in the given order with their states, unknown D is added,
		// and C and A follow with their own states; B stays the same object.
		settings.setSavedAudioCodecs(items("B", false, "D", false));
		assertEquals("B- D- C+ A-", names(settings.getSavedAudioCodecs()));
		assertTrue(b == settings.getSavedAudioCodecs().get(0));
		// Audio picks leave the video list untouched.
		assertEquals("", names(settings.getSavedVideoCodecs()));

		// the engine gets the checked ones in the visible order; a visible one never saved stays out
		Core.getInstance().applyCodecs(1, Arrays.asList("A", "C", "E", "D", "B"), settings.getSavedAudioCodecs());
		assertEquals("[C]", ShadowCore.engine().codecs.get(1).toString());
	}

	@Test
	public void saveAndLoadRoundTripAndVersionMismatch() throws Exception {
		settings.setAlwaysSaveTextConversations(true);
		settings.setMediaPortIntervalMin(9000);
		settings.setMediaPortIntervalMax(9100);
		settings.setSipRoute("sip:proxy.example.net");
		settings.setSentTextColor(Color.RED);
		settings.setReceivedBackgroundColor(Color.BLUE);
		settings.setReceivedTextSize(3);
		settings.setUseAudio(false);
		settings.setEchoCancelation(false);
		settings.setUseFlash(false);
		settings.setUseAutomaticNetworkSettings(false);
		settings.setVisibleTextCodecs(Arrays.asList("t140", "red"));
		settings.setSavedTextCodecs(items("t140", true, "red", false));
		settings.save();
		reloadPreferences();

		// A new Settings reads only from the reloaded preferences, not from the object that saved
		// them.
		Settings loaded = new Settings();
		loaded.load();
		assertFalse(loaded.isInvalidVersion());
		assertTrue(loaded.isAlwaysSaveTextConversations());
		assertEquals(9000, loaded.getMediaPortIntervalMin());
		assertEquals(9100, loaded.getMediaPortIntervalMax());
		// the route is stored with its prefix, which is not added twice
		assertEquals("sip:proxy.example.net", loaded.getSipRoute());
		assertEquals(Color.RED, loaded.getSentTextColor());
		assertEquals(Color.BLUE, loaded.getReceivedBackgroundColor());
		assertEquals(3, loaded.getReceivedTextSize());
		assertFalse(loaded.isUseAudio() || loaded.isEchoCancelation() || loaded.isUseFlash() || loaded.getUseAutomaticNetworkSettings());
		assertEquals("t140+ red-", names(loaded.getSavedTextCodecs()));
		// loading hands the values to the engine
		ShadowCore.Engine engine = ShadowCore.engine();
		assertFalse(engine.useAudio || engine.echoCancellation);
		assertEquals("sip:proxy.example.net", engine.route);

		// another version's settings are not read: all stay as they start
		Preferences.put("SettingsVersion", 2);
		Settings other = new Settings();
		other.load();
		assertTrue(other.isInvalidVersion());
		assertFalse(other.isAlwaysSaveTextConversations());
		// The starting values: 8000 for the port minimum, white sent text and no text codecs.
		assertEquals(8000, other.getMediaPortIntervalMin());
		assertEquals(Color.WHITE, other.getSentTextColor());
		assertTrue(other.getSavedTextCodecs().isEmpty());
		// saving writes this version again
		other.save();
		assertFalse(other.isInvalidVersion());
		assertEquals(1, Preferences.get("SettingsVersion", -1));
	}

	@Test
	public void textSizeIndexMapping() {
		// Indexes 0 to 3 map to sizes 14, 20, 26 and 32, and back.
		float[] sizes = { 14, 20, 26, 32 };
		for (int i = 0; i < 4; i++) {
			assertEquals(sizes[i], settings.getTextSize(i), 0);
			assertEquals(i, Settings.getTextSizeIndex(sizes[i]));
		}
		// Out-of-range indexes, below or above, give the largest size.
		assertEquals(32, settings.getTextSize(-1), 0);
		assertEquals(32, settings.getTextSize(4), 0);
		// sizes between steps go up to the next one
		assertEquals(0, Settings.getTextSizeIndex(8));
		assertEquals(1, Settings.getTextSizeIndex(15));
		assertEquals(2, Settings.getTextSizeIndex(20.5f));
		assertEquals(3, Settings.getTextSizeIndex(27));
	}

	@Test
	public void visibleTabsTakeTheBottomBarOrderAndStartTabItsRank() {
		Core core = Core.getInstance();
		core.setVisibleTabs("dialer,history,foo,contacts");
		// Known tabs take the bottom bar's order, history, contacts, dialer, messages, whatever
		// order the string gives; foo is unknown and goes last.
		assertEquals("[history, contacts, dialer, foo]", core.getVisibleTabs().toString());
		// Spaces around names are trimmed and empty entries dropped.
		core.setVisibleTabs(" messages ,,settings,Dialer,history");
		// unknown names, and names in another case, keep their order at the end
		assertEquals("[history, messages, settings, Dialer]", core.getVisibleTabs().toString());
		// An empty or null string gives the four known tabs in bar order.
		core.setVisibleTabs("");
		assertEquals("[history, contacts, dialer, messages]", core.getVisibleTabs().toString());
		core.setVisibleTabs(null);
		assertEquals("[history, contacts, dialer, messages]", core.getVisibleTabs().toString());

		// the start tab is kept as its rank in the bottom bar, whatever tabs are visible
		core.setVisibleTabs("contacts,dialer");
		// Matching ignores case, and dialer is stored as rank 2 in the bar although it is second
		// among the visible tabs.
		assertTrue(core.setStartTab("DIALER"));
		assertEquals(2, core.getDesiredStartTab());
		assertEquals(2, core.getDefaultStartTab());
		// History is not visible here, so the call returns false and the start tab stays at 2.
		assertFalse(core.setStartTab("history"));
		assertEquals(2, core.getDesiredStartTab());
	}

	@Test
	public void preferencesTypedReads() throws Exception {
		// After the reload a value can be read as another type: the boolean reads as the string
		// "true" and the number as "12".
		Preferences.put("flag", true);
		Preferences.put("number", 12);
		Preferences.put("TRUE", "TRUE");
		Preferences.put("one", "1");
		Preferences.put("word", "12a");
		reloadPreferences();
		assertTrue(Preferences.get("flag", false));
		assertEquals("true", Preferences.get("flag", "x"));
		assertEquals(12, Preferences.get("number", -1));
		assertEquals("12", Preferences.get("number", "x"));
		// only "true" is true; any other value is false, not the default
		assertFalse(Preferences.get("TRUE", true));
		assertFalse(Preferences.get("one", true));
		// a value that is no number gives the default
		assertEquals(-1, Preferences.get("word", -1));
		assertEquals(-1, Preferences.get("flag", -1));
		// missing keys give the defaults
		assertTrue(Preferences.get("missing", true));
		assertEquals(7, Preferences.get("missing", 7));
		assertEquals("d", Preferences.get("missing", "d"));
	}
}
