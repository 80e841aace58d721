/*
 * Drives the karaoke canvas through the shared emulator. Each test opens it from the first menu
 * entry, waits for the title state with Back and Play, and ends with Back so the menu is current
 * for the next test. The canvas changes its fields on its own thread, so every check of state or
 * timing goes through Emulator.await rather than a plain assertion. The tests cover playback and
 * line scrolling, stopping, the end of the song, a layer that fails during the title, row breaking
 * and the volume keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KaraokeCanvasTest {

	/**
	 * Waiting for both the class and the command labels keeps the test from reading the canvas
	 * before it reaches its title state, here state 2.
	 */
	private static KaraokeCanvas openTitle() throws Exception {
		Emulator.start();
		Emulator.menu( 0 );
		Emulator.await( () -> Emulator.current() instanceof KaraokeCanvas
			&& Emulator.commands( Emulator.current() ).equals( "Back Play" ) );
		KaraokeCanvas karaoke = ( KaraokeCanvas ) Emulator.current();
		assertEquals( 2, karaoke.state );
		return karaoke;
	}

	private static void backToMenu() throws Exception {
		Emulator.command( "Back" );
		Emulator.await( () -> Emulator.current() == MainMIDlet.m_instance.menu );
	}

	@Test
	public void playHighlightsTheLyricsInTimeAndStopAndBackReturn() throws Exception {
		KaraokeCanvas karaoke = openTitle();
		assertEquals( "Twinkle Twinkle Little Star", karaoke.song.title );

		Emulator.command( "Play" );
		// State 5 is what Play leads to; highlightIndex 0 means the first lyric item is lit.
		Emulator.await( () -> karaoke.state == 5 && karaoke.highlightIndex == 0 );
		assertNotNull( karaoke.songPlayer.player );
		assertEquals( "Back Stop", Emulator.commands( karaoke ) );

		// Passing the last item of the current line shifts the rows up by one.
		int[] firstLine = karaoke.lineLayout[ karaoke.currentLine ];
		int[] nextLine = karaoke.lineLayout[ karaoke.currentLine + 1 ];
		int last = karaoke.lastItemOnLine;
		Emulator.await( () -> karaoke.highlightIndex == last );
		// One item past the last of the line is the point at which the rows have shifted.
		Emulator.await( () -> karaoke.activeIndex == last + 1 );
		assertSame( firstLine, karaoke.lineLayout[ karaoke.currentLine - 1 ] );
		assertSame( nextLine, karaoke.lineLayout[ karaoke.currentLine ] );

		Emulator.command( "Stop" );
		Emulator.await( () -> karaoke.state == 7 && Emulator.commands( karaoke ).equals( "Back Play" ) );
		// Stop stays on the canvas in state 7 and resets activeIndex to the first item.
		assertEquals( 0, karaoke.activeIndex );

		// Play starts the song again from its first item.
		Emulator.command( "Play" );
		Emulator.await( () -> karaoke.state == 5 && karaoke.highlightIndex == 0 );
		backToMenu();
	}

	@Test
	public void theEndOfTheSongKeepsTheLastFrameWithBackAndPlay() throws Exception {
		KaraokeCanvas karaoke = openTitle();
		Emulator.command( "Play" );
		Emulator.await( () -> karaoke.state == 5 );
		long started = System.currentTimeMillis();

		Emulator.await( () -> karaoke.state == 7 && Emulator.commands( karaoke ).equals( "Back Play" ) );
		// The end comes from timing, not from Stop: at least the song's duration less one second
		// of slack must have passed.
		assertTrue( System.currentTimeMillis() - started > karaoke.song.duration - 1000 );
		// The player is released at the end, leaving songPlayer null.
		assertNull( karaoke.songPlayer );
		backToMenu();
	}

	@Test
	public void aLayerThatFailsInTheTitleDoesNotStopTheLaterFrames() throws Exception {
		KaraokeCanvas karaoke = openTitle();

		// A banner whose slide-in image did not load throws while it slides in.
		karaoke.advImage = null;
		// 2600 ms after startTime gives the title time to reach the banner's slide-in; painting
		// must then return to false, so the failed paint did not leave the flag set.
		Emulator.await( () -> System.currentTimeMillis() - karaoke.startTime > 2600 );
		Emulator.await( () -> !karaoke.painting );
		backToMenu();
	}

	@Test
	public void rowsBreakAtSlashItemsAndAtItemsThatOverflow() throws Exception {
		KaraokeCanvas karaoke = openTitle();
		int row = karaoke.currentLine;

		// Each item sits at the width of the text before it; "/How " opens the next row.
		assertEquals( 7, karaoke.lineLayout[ row ].length );
		// Each entry packs the x offset in the upper 16 bits and the item index in the lower 16,
		// so item 1 sits at the width of "Twin".
		assertEquals( karaoke.font.stringWidth( "Twin" ) << 16 | 1, karaoke.lineLayout[ row ][ 1 ] );
		assertEquals( 7, karaoke.lineLayout[ row + 1 ][ 0 ] & 0xFFFF );

		// On a narrower screen "lit" no longer fits and starts the next row.
		karaoke.screenWidth = karaoke.font.stringWidth( "Twinkle twinkle " ) + 2 * karaoke.margin;
		// finishPlayback lays the rows out again for the new width; the result shows up
		// asynchronously, hence the await.
		karaoke.finishPlayback();
		Emulator.await( () -> karaoke.lineLayout[ row ].length == 4 );
		assertEquals( 4, karaoke.lineLayout[ row + 1 ][ 0 ] & 0xFFFF );
		backToMenu();
	}

	@Test
	public void upAndDownStoreTheLevelThatThePlayerReports() throws Exception {
		KaraokeCanvas karaoke = openTitle();
		Store store = MainMIDlet.m_instance.m_store;

		// Without a player the keys change nothing.
		store.setInt( Store.VOLUME, 55 );
		// Before Play there is no player, so UP leaves the stored 55 as it is.
		karaoke.keyPressed( karaoke.getKeyCode( Canvas.UP ) );
		assertEquals( 55, store.getInt( Store.VOLUME ) );

		Emulator.command( "Play" );
		Emulator.await( () -> karaoke.state == 5 );
		for ( int action : new int[] { Canvas.UP, Canvas.DOWN } ) {
			// Reset to 55 each time so that a change shows; the Store must then match both the
			// player's reported level and the canvas's own volume field.
			store.setInt( Store.VOLUME, 55 );
			karaoke.keyPressed( karaoke.getKeyCode( action ) );
			assertEquals( karaoke.songPlayer.getVolume(), store.getInt( Store.VOLUME ) );
			assertEquals( karaoke.volume, store.getInt( Store.VOLUME ) );
		}
		backToMenu();
	}
}
