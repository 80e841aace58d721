/*
 * Tests the colour editor both through the running MIDlet and on its own. The first test opens the
 * editor from the menu, raises one channel, leaves with Back, and checks that the new colour
 * reaches the Store and a fresh karaoke canvas. It then restores the old value, because the
 * emulator and its Store are shared by every test in the JVM. The other two tests press keys
 * directly on pickers built over small arrays and read back the palette or a painted pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ColorPickerCanvasTest {

	/**
	 * Maps a game action to the device's key code so the canvas gets the same input a real key
	 * would give.
	 */
	private static void press( ColorPickerCanvas canvas, int action, int times ) {
		for ( int i = 0; i < times; i++ ) canvas.keyPressed( canvas.getKeyCode( action ) );
	}

	@Test
	public void editedColoursReachTheStoreAndTheKaraoke() throws Exception {
		MainMIDlet midlet = Emulator.start();
		int background = midlet.m_store.getInt( Store.BACKGROUND_COLOR );

		Emulator.menu( 1 );
		Emulator.await( () -> Emulator.current() instanceof ColorPickerCanvas );
		ColorPickerCanvas picker = ( ColorPickerCanvas ) Emulator.current();
		assertEquals( "Back", Emulator.commands( picker ) );
		// Index 8 is GRADIENT_BOTTOM, the last slot, so this shows the picker holds all nine
		// colours.
		assertEquals( midlet.m_store.getInt( Store.GRADIENT_BOTTOM ), picker.palette[ 8 ] );

		// The first DOWN picks the blue bar of the background colour.
		press( picker, Canvas.DOWN, 1 );
		press( picker, Canvas.RIGHT, 1 );
		// One RIGHT on blue raises the low byte by the step 0x10 and stops at 0xFF: 0x000000 gives
		// 0x000010, and 0x0000F8 would give 0x0000FF.
		int edited = background & 0xFFFF00 | Math.min( 0xFF, ( background & 0xFF ) + 0x10 );
		Emulator.command( "Back" );
		Emulator.await( () -> Emulator.current() == midlet.menu );
		assertEquals( edited, midlet.m_store.getInt( Store.BACKGROUND_COLOR ) );

		// The canvas is built here only to read the colour it took from the Store; it then has to
		// be backed out of so the menu is current again.
		assertEquals( edited, new KaraokeCanvas().backgroundColor );
		Emulator.await( () -> Emulator.current() instanceof KaraokeCanvas );
		Emulator.command( "Back" );
		Emulator.await( () -> Emulator.current() == midlet.menu );
		// Puts the original colour back for the other tests that share this Store.
		midlet.m_store.setInt( Store.BACKGROUND_COLOR, background );
	}

	@Test
	public void keysMoveTheRowAndTheSelectionAndChangeOneChannelWithinTheirBounds() throws Exception {
		Emulator.start();
		int[] palette = { 0x204080, 0x0000F8, 0xFF0000 };
		ColorPickerCanvas picker = new ColorPickerCanvas( true, 0x10, palette, 0 );

		press( picker, Canvas.UP, 2 ); // clamped to row 0, blue
		press( picker, Canvas.RIGHT, 1 );
		assertEquals( 0x204090, palette[ 0 ] );
		// Twenty steps of 0x10 would take 0x90 below zero; blue stops at 0 and the other channels
		// stay, giving 0x204000.
		press( picker, Canvas.LEFT, 20 );
		assertEquals( 0x204000, palette[ 0 ] );

		press( picker, Canvas.DOWN, 5 ); // clamped to row 3, the palette
		// On the palette row RIGHT selects the next entry instead of changing a channel; three UPs
		// then reach blue, and 0xF8 + 0x10 clamps to 0xFF.
		press( picker, Canvas.RIGHT, 1 );
		press( picker, Canvas.UP, 3 );
		press( picker, Canvas.RIGHT, 1 ); // blue of entry 1, clamped to 255
		assertEquals( 0x0000FF, palette[ 1 ] );

		press( picker, Canvas.DOWN, 5 );
		press( picker, Canvas.RIGHT, 5 ); // clamped to the last entry
		press( picker, Canvas.UP, 1 ); // red
		press( picker, Canvas.LEFT, 1 );
		// 0xFF - 0x10 = 0xEF in red, with green and blue untouched.
		assertEquals( 0xEF0000, palette[ 2 ] );

		press( picker, Canvas.DOWN, 1 );
		press( picker, Canvas.LEFT, 5 ); // clamped to the first entry
		press( picker, Canvas.UP, 3 );
		press( picker, Canvas.RIGHT, 1 );
		// Entry 0 keeps its earlier 0x204000 plus one step of blue, and the others keep their
		// edits, so moving between entries leaves the colours as they were.
		assertArrayEquals( new int[] { 0x204010, 0x0000FF, 0xEF0000 }, palette );
	}

	@Test
	public void grayModeClampsTheLevelThatItPaintsAndKeepsItInThePalette() throws Exception {
		Emulator.start();
		int[] palette = { 0x204080 };
		// false turns colour off; this palette is then expected to paint as the gray 0x808080.
		ColorPickerCanvas picker = new ColorPickerCanvas( false, 0x10, palette, 0 );
		Image image = Image.createImage( MainMIDlet.m_width, MainMIDlet.m_height );
		int[] pixel = new int[ 1 ];

		picker.paint( image.getGraphics() );
		// Reads one pixel at half the width and a quarter of the height, where the test expects
		// the swatch.
		image.getRGB( pixel, 0, 1, MainMIDlet.m_width / 2, MainMIDlet.m_height / 4, 1, 1 );
		assertEquals( 0x808080, pixel[ 0 ] & 0xFFFFFF );

		// Nine steps of 0x10 from 0x80 pass 0xFF, so the level clamps there and the whole entry
		// becomes 0xFFFFFF, not just one channel.
		press( picker, Canvas.RIGHT, 9 );
		picker.paint( image.getGraphics() );
		image.getRGB( pixel, 0, 1, MainMIDlet.m_width / 2, MainMIDlet.m_height / 4, 1, 1 );
		assertEquals( 0xFFFFFF, pixel[ 0 ] & 0xFFFFFF );
		assertEquals( 0xFFFFFF, palette[ 0 ] );

		// Seventeen steps down from 0xFF pass zero and clamp, leaving black both on screen and in
		// the palette.
		press( picker, Canvas.LEFT, 17 );
		picker.paint( image.getGraphics() );
		image.getRGB( pixel, 0, 1, MainMIDlet.m_width / 2, MainMIDlet.m_height / 4, 1, 1 );
		assertEquals( 0x000000, pixel[ 0 ] & 0xFFFFFF );
		assertEquals( 0x000000, palette[ 0 ] );
	}
}
