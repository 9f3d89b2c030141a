/*
 * Checks that parseIatResult keeps only each entry's first candidate, and that it gives "" for
 * text that is not result JSON.
 */
package me.gamelink;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonParserTest {
	
	@Test
	public void joinsTheFirstWordOfEachEntry() {
		String result = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"hello\",\"sc\":0},{\"w\":\"hollow\",\"sc\":0}]},"
				+ "{\"cw\":[{\"w\":\" world\",\"sc\":0}]}]}";
		// "hollow" is the second candidate and is dropped. The leading space in " world" supplies
		// the gap.
		assertEquals("hello world", JsonParser.parseIatResult(result));
	}
	
	@Test
	public void givesNothingForTextThatIsNotAResult() {
		assertEquals("", JsonParser.parseIatResult("hello world"));
		// JSON without a "ws" array fails the same way as non-JSON text.
		assertEquals("", JsonParser.parseIatResult("{\"sn\":1}"));
	}
	
}
