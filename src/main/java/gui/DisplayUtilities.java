package gui;

import java.util.Locale;

public class DisplayUtilities {

	/**
	 * Gives grouped digits, e.g. "12,345".
	 */
	public static String getFormattedNumber(int number) {
		return String.format(Locale.ENGLISH, "%,d", number);
	}

	/**
	 * Gives a one-decimal percentage, e.g. "12.5%".
	 */
	public static String getPercent(int part, int total) {
		return String.format(Locale.ENGLISH, "%.1f%%", 100.0 * part / total);
	}

}
