/*
 * Builds a lyrics stream by hand to check how chunks are parsed, and checks that the shipped
 * song's duration equals its MIDI tune's length as measured by javax.sound.midi.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SongTest {

	@Test
	public void knownChunksAreReadAndAnUnknownOneIsSkippedByItsLength() throws Exception {
		Emulator.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// The stream opens with the lyrics tag and the value 1; after that each chunk is a tag, a
		// 4-byte length and a body.
		out.writeInt( 0x6D4C5952 );
		out.writeInt( 1 );
		out.writeInt( 0x56455224 ); // website
		out.writeInt( 9 );
		out.writeUTF( "http://a" );
		out.writeInt( 0x3F3F3F3F ); // unknown
		// These five bytes have to be skipped by their length; their first four repeat the
		// duration tag, so reading them as a tag would misparse the stream.
		out.writeInt( 5 );
		out.write( new byte[] { 0x4D, 0x53, 0x45, 0x4B, 0 } );
		out.writeInt( 0x4D53454B ); // duration
		out.writeInt( 8 );
		out.writeLong( 1234 );
		out.writeInt( 0x54455854 ); // lyric text
		// 4 is two length bytes plus "la".
		out.writeInt( 4 );
		out.writeUTF( "la" );
		out.writeInt( 0x49445853 ); // items
		// 20 is a 4-byte count of 2 plus two 8-byte times.
		out.writeInt( 20 );
		out.writeInt( 2 );
		out.writeLong( 7 );
		out.writeLong( 8 );

		Song song = new Song( "t", new ByteArrayInputStream( bytes.toByteArray() ), "/x.mid" );
		assertEquals( "http://a", song.website );
		assertEquals( 1234, song.duration );
		assertEquals( "la", song.lyricText );
		assertArrayEquals( new long[] { 7, 8 }, song.timeline );

		// A MIDI header instead of lyrics: nothing is read, and the fields keep null and 0.
		Song notLyrics = new Song( "t", new ByteArrayInputStream( new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0 } ), "/x.mid" );
		assertNull( notLyrics.lyricText );
		assertNull( notLyrics.timeline );
		assertEquals( 0, notLyrics.duration );
	}

	@Test
	public void theShippedSongLastsAsLongAsItsTune() throws Exception {
		Song song = Emulator.start().m_store.loadSong();

		// Microseconds divided by 1000 give milliseconds, the unit of duration.
		long tune = MidiSystem.getSequence( getClass().getResourceAsStream( song.resourceName ) ).getMicrosecondLength() / 1000;
		assertEquals( tune, song.duration );
		assertEquals( "http://karaoke.example.org/twinkle", song.website );
	}
}
