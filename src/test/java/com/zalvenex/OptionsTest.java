/*
 * These tests cover the options form and the language files. The form's flags and gauge survive a
 * simulated restart, a language choice relabels the form, and every language file holds every
 * label. The app is started once and taken to the grid before all tests, so they share one app and
 * its stored settings.
 */
package com.zalvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.LanguageLabels;
import unnamed.SettingsStore;
import unnamed.Utils;

public class OptionsTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.start();
		Phone.toGrid(app);
	}

	@Test
	public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
		app.commandAction(app.optionsCommand, app.mapCanvas.getCanvas());
		ChoiceGroup options = (ChoiceGroup) app.optionsForm.get(0);
		// Every flag is inverted, so the comparison below fails if any one option is not stored,
		// whatever its default was.
		boolean[] flags = new boolean[options.size()];
		options.getSelectedFlags(flags);
		for (int i = 0; i < flags.length; i++) {
			flags[i] = !flags[i];
		}
		options.setSelectedFlags(flags);
		((Gauge) app.optionsForm.get(1)).setValue(75);
		app.commandAction(app.okCommand, app.optionsForm);

		// A new start: the settings read again from their record store, then applied by initUi
		Field instance = SettingsStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app.settings = SettingsStore.getInstance(app, "GPS Recorder");
		// initUi applies the settings just read, and showParam then fills the form from them.
		app.initUi();

		app.showParam();
		boolean[] restored = new boolean[flags.length];
		((ChoiceGroup) app.optionsForm.get(0)).getSelectedFlags(restored);
		assertArrayEquals(flags, restored);
		assertEquals(75, ((Gauge) app.optionsForm.get(1)).getValue());
	}

	@Test
	public void languageSwitchShowsThatLanguage() throws Exception {
		app.showParam();
		((ChoiceGroup) app.optionsForm.get(2)).setSelectedIndex(1, true); // Francais
		app.commandAction(app.okCommand, app.optionsForm);

		app.showParam();
		assertEquals("Langue", ((ChoiceGroup) app.optionsForm.get(2)).getLabel());
	}

	/** Each language has every label; the split ones give as many choices as the code has values. */
	@Test
	public void everyLanguageHasEveryLabel() {
		for (String code : new String[] { "EN", "FR", "RU", "ZH" }) {
			LanguageLabels labels = new LanguageLabels("/lang/Engine_" + code + ".csv");
			// Each file must hold 138 labels, the count the split and lookup checks rely on.
			assertEquals(code, 138, labels.labels.size());
			assertEquals(code, 5, Utils.splitOn(labels.lookup(81), ',').length);
			assertEquals(code, 4, Utils.split(labels.lookup(97)).length);
			assertNotEquals(code, labels.lookup(100), labels.lookup(101));
		}
	}

	/** A language without its file falls back to English; a file whose last line has no newline keeps that label */
	@Test
	public void labelsOfAMissingLanguageAndOfALastLineWithoutNewline() throws Exception {
		// With no XX file the English labels load, all 138 of them. readLabels then replaces them,
		// so "OK\nBack" gives two labels, and the line with no newline still becomes index 1.
		LanguageLabels labels = new LanguageLabels("/lang/Engine_XX.csv");
		assertEquals(138, labels.labels.size());
		labels.readLabels(new ByteArrayInputStream("OK\nBack".getBytes("UTF-8")));
		assertEquals(2, labels.labels.size());
		assertEquals("Back", labels.lookup(1));
	}
}
