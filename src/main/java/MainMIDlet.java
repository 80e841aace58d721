/*
 * Builds the screen size, the Store and the string table once, on the first startApp, then shows a
 * four-entry menu and routes every command through commandAction. Each screen is shown by setView,
 * which strips the three shared commands off the view and adds back only those whose bits are set,
 * so a view shown again never keeps soft keys from its last call. The menu starts the karaoke
 * canvas, opens the colour editor on the nine palette slots read from the Store, hands the song's
 * website to a BrowserLauncher, or exits. Back on the colour editor writes its palette back slot
 * by slot before the menu is rebuilt.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the Store, the string table and the screen size, then shows the main menu.
 * Screens are shown through setView, whose bits pick the commands: 2 Back, 64 Stop, 256 Play.
 */
public final class MainMIDlet extends MIDlet implements CommandListener {

	/**
	 * Set in the constructor so that static helpers such as playAlertSound can reach the Display
	 * without being passed a reference.
	 */
	public static MainMIDlet m_instance = null;
	/**
	 * Filled once in startApp from a throwaway canvas, and 0 until then.
	 */
	public static int m_width = 0;
	public static int m_height = 0;

	public Store m_store = null;
	public Lang m_lang = null;

	public List menu = null;
	private Command backCommand;
	private Command stopCommand;
	private Command playCommand;

	//- --------------------------------------------------------------------
	public MainMIDlet() {
		m_instance = this;
	}

	//- --------------------------------------------------------------------
	protected final void startApp() {
		// m_store doubles as the first-start flag: startApp runs again after a pause, and this
		// block must not rebuild the Store, the strings or the commands, which setView removes by
		// identity.
		if ( m_store == null ) {
			// The drawing size of a canvas that is not full-screen.
			Canvas canvas = new Canvas() {
				protected void paint( Graphics g ) {}
			};
			m_width = canvas.getWidth();
			m_height = canvas.getHeight();

			// Lang reads the Store, so the Store comes first.
			m_store = new Store( "settings" );
			m_lang = new Lang( 0 );

			// Labels come from the loaded strings, so they follow Lang's language choice; equal
			// priorities leave placement to the command types.
			backCommand = new Command( m_lang.strings[ Lang.stringIndexBack ], Command.BACK, 1 );
			stopCommand = new Command( m_lang.strings[ Lang.stringIndexStop ], Command.STOP, 1 );
			playCommand = new Command( m_lang.strings[ Lang.stringIndexPlay ], Command.OK, 1 );
		}

		startUI();
	}

	//- --------------------------------------------------------------------
	protected final void pauseApp() {
	}

	//- --------------------------------------------------------------------
	protected final void destroyApp( boolean unconditional ) {
	}

	//- --------------------------------------------------------------------
	public final void startUI() {
		// A new List each time; commandAction compares views against this field, so it must point
		// at the menu being shown.
		menu = new List( getAppProperty( "MIDlet-Name" ), List.IMPLICIT );
		menu.append( m_lang.strings[ Lang.stringIndexPlay ], null );
		menu.append( m_lang.strings[ Lang.stringIndexColours ], null );
		menu.append( m_lang.strings[ Lang.stringIndexWebsite ], null );
		menu.append( m_lang.strings[ Lang.stringIndexExit ], null );

		// No bits set, so the menu offers no commands and selections arrive as the List's implicit
		// select command.
		setView( menu, 0L );
	}

	//- --------------------------------------------------------------------
	public final void setView( Displayable view, long commands ) {
		// Removing first makes each call replace the last: setView( canvas, 258 ) after setView(
		// canvas, 66 ) leaves Back and Play, with Stop gone.
		view.removeCommand( backCommand );
		view.removeCommand( stopCommand );
		view.removeCommand( playCommand );

		if ( ( commands & 2 ) == 2 ) view.addCommand( backCommand );
		if ( ( commands & 64 ) == 64 ) view.addCommand( stopCommand );
		if ( ( commands & 256 ) == 256 ) view.addCommand( playCommand );

		view.setCommandListener( this );
		Display.getDisplay( this ).setCurrent( view );
	}

	//- --------------------------------------------------------------------
	public static void playAlertSound( AlertType type ) {
		type.playSound( Display.getDisplay( m_instance ) );
	}

	//- --------------------------------------------------------------------
	public final void commandAction( Command command, Displayable view ) {
		// On the menu the selected index decides the action, not which command arrived.
		if ( view == menu ) {
			switch ( menu.getSelectedIndex() ) {
			case 0 : new KaraokeCanvas(); break;
			case 1 : {
				// GRADIENT_BOTTOM + 1 is 9: slots 0 to 8 are the palette colours, read from
				// BACKGROUND_COLOR onward.
				int[] palette = new int[ Store.GRADIENT_BOTTOM + 1 ];
				for ( int i = 0; i < palette.length; i++ ) palette[ i ] = m_store.getInt( Store.BACKGROUND_COLOR + i );

				// The editor gets only Back, so any command from it falls through to the final
				// else branch.
				setView( new ColorPickerCanvas( Display.getDisplay( this ).isColor(), 0x10, palette,
					m_store.getInt( Store.STYLE_FLAGS ) ), 2L );
				break;
			}
			// The song is loaded again each time this entry is chosen, just to read its website.
			case 2 : new BrowserLauncher( this ).openUrl( m_store.loadSong().website ); break;
			case 3 : notifyDestroyed(); break;
			}
		} else if ( command == playCommand ) {
			( ( KaraokeCanvas ) view ).startPlayback();
		} else if ( command == stopCommand ) {
			( ( KaraokeCanvas ) view ).finishPlayback();
		} else if ( view instanceof KaraokeCanvas ) {
			// The canvas's thread shows the menu once it has ended.
			( ( KaraokeCanvas ) view ).stop();
		} else {
			// Back on the colour editor, whose edits are already in its palette array.
			int[] palette = ( ( ColorPickerCanvas ) view ).palette;
			// Each setInt rewrites the whole record, so this loop writes it nine times; the last
			// write holds all nine colours.
			for ( int i = 0; i < palette.length; i++ ) m_store.setInt( Store.BACKGROUND_COLOR + i, palette[ i ] );

			startUI();
		}
	}
}
