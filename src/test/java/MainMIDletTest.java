/*
 * Checks the first screen and the Store's persistence, using the emulator started once for all
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MainMIDletTest {

	@Test
	public void startShowsTheMainMenuFromTheLoadedStrings() throws Exception {
		MainMIDlet midlet = Emulator.start();
		List menu = midlet.menu;

		// The title is the MIDlet-Name property, which here is the song's name.
		assertEquals( "Twinkle Twinkle Little Star", menu.getTitle() );
		String[] entries = new String[ menu.size() ];
		for ( int i = 0; i < entries.length; i++ ) entries[ i ] = menu.getString( i );
		assertArrayEquals( new String[] { "Play", "Colours", "Website", "Exit" }, entries );
		// The menu carries no commands, so the joined label list is empty.
		assertEquals( "", Emulator.commands( menu ) );
	}

	@Test
	public void aValueSetIsReadBackByANewStoreOverTheSameRecordStore() throws Exception {
		Emulator.start();
		// Written through the in-memory RMS the emulator runs with; a second Store on the same
		// name reads it back.
		new Store( "round trip" ).setInt( Store.VOLUME, 42 );

		Store again = new Store( "round trip" );
		assertEquals( 42, again.getInt( Store.VOLUME ) );
		// A slot never set keeps its default, compared against a fresh store rather than a fixed
		// number.
		assertEquals( new Store( "fresh" ).getInt( Store.LINE_GAP ), again.getInt( Store.LINE_GAP ) );
	}
}
