/*
 * Checks that Utf8Reader decodes multi-byte characters across buffer boundaries and across a
 * stream that briefly has nothing available. Both tests time out after 10 seconds, so a reader
 * that spins or blocks fails instead of hanging the run.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class Utf8ReaderTest {

	/**
	 * Reads with a small buffer until -1, so characters are split across calls.
	 */
	private static String readAll( InputStream in, int size ) throws Exception {
		Utf8Reader reader = new Utf8Reader( in );
		StringBuilder read = new StringBuilder();
		char[] buffer = new char[ size ];
		int count;
		while ( ( count = reader.read( buffer, 0, size ) ) != -1 ) read.append( buffer, 0, count );
		return read.toString();
	}

	@Test( timeout = 10000 )
	public void readsTwoAndThreeByteCharactersUntilTheEnd() throws Exception {
		String text = "Zażółć gęślą jaźń, 5 € (ok)";
		// An 8-char buffer splits the text into several reads; it mixes two-byte letters with the
		// three-byte euro sign.
		assertEquals( text, readAll( new ByteArrayInputStream( text.getBytes( "UTF-8" ) ), 8 ) );
	}

	@Test( timeout = 10000 )
	public void aCharacterCutByAPauseInTheStreamIsReadWholeOnTheNextCall() throws Exception {
		// "a€" arrives as "a" and the euro's first byte, then its second byte, then, after a pause
		// (nothing available), its last byte.
		final byte[][] chunks = { { 'a', (byte) 0xE2 }, { (byte) 0x82 }, { (byte) 0xAC } };
		InputStream paused = new InputStream() {
			int chunk = 0, at = 0;

			public int available() {
				// Reports only what is left of the current chunk, and 0 at a chunk's end, which is
				// how the pause shows.
				return chunk < chunks.length ? chunks[ chunk ].length - at : 0;
			}

			public int read() {
				// The next chunk starts only once the current one is used up, so bytes still
				// arrive after available() has said 0.
				if ( chunk < chunks.length && at == chunks[ chunk ].length ) { chunk++; at = 0; }
				return chunk < chunks.length ? chunks[ chunk ][ at++ ] & 0xFF : -1;
			}
		};
		// A one-char buffer makes a read meet "a" together with only part of the euro.
		assertEquals( "a€", readAll( paused, 1 ) );
	}
}
