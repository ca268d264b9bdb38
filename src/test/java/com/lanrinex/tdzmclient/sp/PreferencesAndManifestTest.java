package com.lanrinex.tdzmclient.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.lanrinex.tdzmclient.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndManifestTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesRoundTripTheirTypes() {
		assertTrue(PreferencesUtil.putString(app, "f", "s", "text"));
		assertTrue(PreferencesUtil.putInt(app, "f", "i", 7));
		assertTrue(PreferencesUtil.putBoolean(app, "f", "b", true));
		assertTrue(PreferencesUtil.putFloat(app, "f", "x", 1.5f));
		assertTrue(PreferencesUtil.putLong(app, "f", "l", 1L << 40));
		assertEquals("text", PreferencesUtil.getString(app, "f", "s", null));
		assertEquals(7, PreferencesUtil.getInt(app, "f", "i", 0));
		assertTrue(PreferencesUtil.getBoolean(app, "f", "b", false));
		assertEquals(1.5f, PreferencesUtil.getFloat(app, "f", "x", 0f), 0f);
		assertEquals(1L << 40, PreferencesUtil.getLong(app, "f", "l", 0L));
		assertEquals(5, PreferencesUtil.getMap(app, "f").size());
	}

	@Test
	public void mismatchedOrMissingKeysGiveTheDefault() {
		PreferencesUtil.putLong(app, "f", "l", 3L);
		assertEquals(9, PreferencesUtil.getInt(app, "f", "l", 9));
		assertEquals(2f, PreferencesUtil.getFloat(app, "f", "l", 2f), 0f);
		assertEquals("d", PreferencesUtil.getString(app, "f", "l", "d"));
		assertFalse(PreferencesUtil.getBoolean(app, "f", "none", false));
		// a null Boolean writes nothing and reports the failure
		assertFalse(PreferencesUtil.putBoolean(app, "f", "b", null));
	}

	@Test
	public void mapWritesItsKnownTypesInOneBatchAndClearEmptiesTheFile() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("i", 7);
		map.put("b", true);
		map.put("x", 1.5f);
		map.put("l", 8L);
		map.put("s", "text");
		map.put("d", 2.5d);
		assertTrue(PreferencesUtil.putMap(app, "m", map));
		map.remove("d");
		assertEquals(map, PreferencesUtil.getMap(app, "m"));
		assertFalse(PreferencesUtil.putMap(app, "m", null));
		assertTrue(PreferencesUtil.clear(app, "m"));
		assertTrue(PreferencesUtil.getMap(app, "m").isEmpty());
	}

	@Test
	public void manifestMetaDataIsReadByTypeWithDefaults() {
		Bundle meta = GameRun.installed().applicationInfo.metaData;
		meta.putString("number", "12");
		meta.putInt("count", 5);
		meta.putBoolean("flag", true);
		assertEquals("zh-CN", ManifestUtil.getString(app, "language", "d"));
		assertEquals("5", ManifestUtil.getString(app, "count", "d"));
		assertEquals("true", ManifestUtil.getString(app, "flag", "d"));
		assertEquals("d", ManifestUtil.getString(app, "nano_privacy_url", "d"));
		assertEquals(12, ManifestUtil.getInt(app, "number", 0));
		assertEquals(5, ManifestUtil.getInt(app, "count", 0));
		assertEquals(3, ManifestUtil.getInt(app, "language", 3));
		assertEquals(3, ManifestUtil.getInt(app, "missing", 3));
		assertTrue(ManifestUtil.getBoolean(app, "flag", false));
		assertFalse(ManifestUtil.getBoolean(app, "language", true));
		assertTrue(ManifestUtil.getBoolean(app, "missing", true));
		assertEquals("vv", ManifestUtil.getObj(app, "spid"));
		assertNull(ManifestUtil.getObj(app, "missing"));
	}
}
