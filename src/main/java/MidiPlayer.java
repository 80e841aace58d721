/*
 * Wraps a MIDP media Player for one MIDI song and reports its start and end to the owning
 * KaraokeCanvas. Either constructor stores the source and calls open, which builds the player.
 * start registers this object as listener, starts playback and applies the volume, and the started
 * callback resets startedAt so that getElapsedMillis measures from the real start. close releases
 * the player and sets startedAt to -1, so the elapsed time reads -1 until playback starts again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {

	public KaraokeCanvas owner = null;
	public InputStream stream = null;
	public String resourceName = null;

	public long startedAt = -1; // when playback actually starts
	public Player player = null;
	public VolumeControl volumeControl = null;

	//- --------------------------------------------------------------------
	public MidiPlayer( KaraokeCanvas owner, InputStream stream ) {
		this.owner = owner;
		this.stream = stream;
		open();
	}

	//- --------------------------------------------------------------------
	public MidiPlayer( KaraokeCanvas owner, String resourceName ) {
		this.owner = owner;
		this.resourceName = resourceName;
		open();
	}

	//- --------------------------------------------------------------------
	private void open() {

		// Releases any earlier player before building a new one.
		close();

		try {
			if ( stream != null ) {
				try {
					// If the player cannot be made for audio/midi, the same stream is tried as
					// audio/x-mid.
					player = Manager.createPlayer( stream, "audio/midi" );
				} catch ( Exception e ) {
					player = Manager.createPlayer( stream, "audio/x-mid" );
				}

			} else {
				stream = this.getClass().getResourceAsStream( resourceName );

				try {
					player = Manager.createPlayer( stream, "audio/midi" );
				} catch ( Exception e ) {
					player = Manager.createPlayer( stream, "audio/x-mid" );
				}
			}
		} catch ( Exception e ) {}
	}

	//- --------------------------------------------------------------------
	public final void start( int volume ) {
		if ( player != null ) try {
			player.addPlayerListener( this );
			player.start();

			// set volume from here after the player starts
			setVolume( volume );

		} catch ( MediaException e ) {
		}

		// Set even when no player exists; the started event later replaces it with the real start
		// time.
		startedAt = System.currentTimeMillis();
	}

	//- --------------------------------------------------------------------
	public final boolean close() {

		boolean status = false;

		if ( player != null ) {
			try {
				player.removePlayerListener( this );
				player.close();
				player = null;

				System.gc();
				status = true;

			} catch ( Exception e ) {
			}
		}

		// From here on getElapsedMillis returns -1.
		startedAt = -1;

		return status;
	}

	//- --------------------------------------------------------------------
	public final void playerUpdate( Player player, String event, Object eventData ) {
		// These are the string values of PlayerListener.STARTED and END_OF_MEDIA.
		if ( event.equals( "started" ) ) {
			startedAt = System.currentTimeMillis();
			owner.onSongEvent( ( byte ) 0 );
		} else if ( event.equals( "endOfMedia" ) ) {
			owner.onSongEvent( ( byte ) 1 );
		}
	}

	//- --------------------------------------------------------------------
	private void loadVolumeControl() {
		if ( player != null )
			volumeControl = ( VolumeControl )
				player.getControl( "VolumeControl" );
	}

	//- --------------------------------------------------------------------
	public final int getVolume() {
		int i = 100;

		loadVolumeControl(); // retrieve from current player

		if ( volumeControl != null && player != null )
			i = volumeControl.getLevel();

		return i;
	}

	//- --------------------------------------------------------------------
	public final int setVolume( int i ) {
		int k = -1;

		loadVolumeControl();

		if ( volumeControl != null && player != null ) {
			// VolumeControl clamps the level to 0..100, and the level it reports back is what the
			// canvas stores.
			volumeControl.setLevel( i );
			k = volumeControl.getLevel();
		}

		// Returns -1 when there is no player or no VolumeControl.
		return k;
	}

	//- --------------------------------------------------------------------
	public final long getElapsedMillis() {
		long l = -1;
		if ( startedAt != -1 ) l = System.currentTimeMillis() - startedAt;

		return l;
	}
}
