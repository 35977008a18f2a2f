/*
 * Holds one timed clip entry, with begin and end time strings and the millisecond values that
 * updateMillis derives from them.
 */
package com.syrevan.epub_desktop;

class CueEntry {
	String clipId = new String();
	String clipSource = new String();
	String clipPath = new String();

	String beginTime = new String();
	String endTime = new String();
	int beginMillis;
	int endMillis;

	/**
	 * Without a colon the string is read as seconds, so "3.25" gives 3250. Otherwise it needs
	 * hours:minutes:seconds, so "00:01:02.5" gives 60000 + 2500 = 62500. Sub-millisecond fractions
	 * are truncated.
	 */
	private static int parseTimeToMillis(String beginTime) {
		// a format is 00:00:03.000
		int millis = 0;
		if (beginTime.indexOf(":") == -1) {
			// there is only sec.millis
			float sec = Float.parseFloat(beginTime);
			millis = (int) (sec * 1000);
		} else {
			String[] timeBlocks = beginTime.split(":"); // 00, 00, 01.5034
			millis = (Integer.parseInt(timeBlocks[0]) * 3600 + Integer.parseInt(timeBlocks[1]) * 60) * 1000;
			millis += (int) (Float.parseFloat(timeBlocks[2]) * 1000);
		}

		return millis;
	}

	
	/**
	 * Call this after both time strings are set, because Float.parseFloat throws on the default
	 * empty strings.
	 */
	public final void updateMillis()
	{
		beginMillis = parseTimeToMillis(beginTime);
		endMillis = parseTimeToMillis(endTime);

	}
	
	
	static void log(String tag, String s)
	{
		System.out.println(tag + "  " + s);
	}
	
}
