import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class Utf8ReaderTest {

	@Test( timeout = 10000 )
	public void readsTwoAndThreeByteCharactersUntilTheEnd() throws Exception {
		String text = "Zażółć gęślą jaźń, 5 € (ok)";
		Utf8Reader reader = new Utf8Reader( new ByteArrayInputStream( text.getBytes( "UTF-8" ) ) );

		StringBuilder read = new StringBuilder();
		char[] buffer = new char[ 8 ];
		int count;
		while ( ( count = reader.read( buffer, 0, buffer.length ) ) != -1 ) read.append( buffer, 0, count );
		assertEquals( text, read.toString() );
	}
}
