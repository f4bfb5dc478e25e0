/*
 * Builds a list of country-only locales, one per ISO country code, ordered by the country's
 * display name.
 */
package com.quadalix.impella.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodes {

	public static List<Locale> AllLocales() {
		String[] countryCodes = Locale.getISOCountries();
		List<Locale> locales = new ArrayList<Locale>();
		for (String countryCode : countryCodes) {
			// An empty language leaves a locale that carries only the country, which is all
			// getDisplayCountry needs.
			Locale loc = new Locale("", countryCode);
			locales.add(loc);
		}
		// Names are rendered in the device's default locale, so the order changes with the device
		// language; compareTo is plain code-point order, not locale-aware collation.
		Collections.sort(locales, new Comparator<Locale>() {
			@Override
			public int compare(Locale lhs, Locale rhs) {
				return lhs.getDisplayCountry().compareTo(
						rhs.getDisplayCountry());
			}
		});
		return locales;
	}
	
}
