import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's settings: one int per slot, with defaults in code, kept as one record in one RMS
 * record store. setInt writes every slot through at once.
 */
public final class Store {

	// The nine palette colours, in the order ColorPickerCanvas draws them.
	public static final int BACKGROUND_COLOR = 0;
	public static final int TEXT_COLOR = 1;
	public static final int HIGHLIGHT_COLOR = 2;
	public static final int CURRENT_COLOR = 3;
	public static final int DEFAULT_COLOR = 4;
	public static final int OUTLINE_COLOR = 5;
	public static final int SHADOW_COLOR = 6;
	public static final int GRADIENT_TOP = 7;
	public static final int GRADIENT_BOTTOM = 8;

	/** Layer bits: 1 gradient, 2 image, 4 panel, 8 banner. */
	public static final int LAYER_FLAGS = 9;
	/**
	 * This is the same slot as LAYER_FLAGS, so writing either one changes both.
	 */
	public static final int BACKGROUND_MODE = LAYER_FLAGS;
	public static final int LINE_GAP = 10;
	public static final int LATENCY = 11;
	public static final int LINE_COUNT = 12;
	public static final int EXTRA_LINES = 13;
	public static final int VERTICAL_OFFSET = 14;
	public static final int VOLUME = 15;
	public static final int STYLE_FLAGS = 16;
	/** Option flags; bit 16 turns on the character substitution of Lang. */
	public static final int OPTION_FLAGS = 17;

	/**
	 * One default per slot, in slot order. The length of 18 sets the record size: 18 four-byte
	 * ints make 72 bytes.
	 */
	private static final int[] DEFAULTS = {
		0x000000, 0xFFFFFF, 0xFFFF00, 0xFF4040, 0x909090, 0x000000, 0x202020, 0x3050A0, 0x000020,
		15, 2, 0, 1, 2, 0, 100, 0xC01, 0
	};

	public int[] values = new int[ DEFAULTS.length ];
	private RecordStore records = null;

	//- --------------------------------------------------------------------
	public Store( String name ) {
		System.arraycopy( DEFAULTS, 0, values, 0, DEFAULTS.length );

		// A missing or short record leaves the remaining slots at their defaults.
		try {
			records = RecordStore.openRecordStore( name, true );

			if ( records.getNumRecords() > 0 ) {
				// Record IDs start at 1, so the first record added is record 1.
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( records.getRecord( 1 ) ) );

				// A short record throws at the first missing int. Slots read before it keep their
				// stored values.
				for ( int i = 0; i < values.length; i++ ) values[ i ] = in.readInt();
			}
		} catch ( Exception e ) {}
	}

	//- --------------------------------------------------------------------
	public final int getInt( int slot ) {
		return values[ slot ];
	}

	//- --------------------------------------------------------------------
	public final void setInt( int slot, int value ) {
		// The value stays in memory even when writing fails, because every failure here is
		// ignored.
		values[ slot ] = value;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );

			for ( int i = 0; i < values.length; i++ ) out.writeInt( values[ i ] );

			byte[] data = bytes.toByteArray();

			// The first write adds the record, and later writes replace record 1.
			if ( records.getNumRecords() == 0 ) {
				records.addRecord( data, 0, data.length );
			} else {
				records.setRecord( 1, data, 0, data.length );
			}
		} catch ( Exception e ) {}
	}

	//- --------------------------------------------------------------------
	public final Song loadSong() {
		// The song is played from its MIDI resource; its title is the suite's name.
		return new Song( MainMIDlet.m_instance.getAppProperty( "MIDlet-Name" ),
			getClass().getResourceAsStream( "/song.lyr" ), "/song.mid" );
	}
}
