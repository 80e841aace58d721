import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM in MicroEmulator without a window, and drives its screens. */
public final class Emulator {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Headless runs once per JVM. Later calls only wait for the menu, so all tests share one
	 * MIDlet and its record stores.
	 */
	private static boolean started = false;

	public static synchronized MainMIDlet start() throws Exception {
		if ( !started ) {
			started = true;
			// Record stores live in memory only. The jad supplies properties such as MIDlet-Name.
			Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "karaoke.jad", "MainMIDlet" } );
		}
		// The menu may not be current yet when this is reached, so this waits for it.
		await( () -> MainMIDlet.m_instance != null && current() == MainMIDlet.m_instance.menu );
		return MainMIDlet.m_instance;
	}

	/** Waits for a state with a generous time-out: these machines are noisy. */
	public static void await( Condition condition ) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while ( !condition.holds() ) {
			if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out" );
			Thread.sleep( 10 );
		}
	}

	public static Displayable current() {
		return Display.getDisplay( MainMIDlet.m_instance ).getCurrent();
	}

	public static void menu( int index ) {
		MainMIDlet midlet = MainMIDlet.m_instance;
		midlet.menu.setSelectedIndex( index, true );
		// An implicit list delivers a selection as SELECT_COMMAND.
		midlet.commandAction( List.SELECT_COMMAND, midlet.menu );
	}

	/** The labels of the commands that the view offers, sorted, joined by spaces. */
	public static String commands( Displayable view ) throws Exception {
		Vector labels = new Vector();
		for ( Object command : commandList( view ) ) labels.add( ( ( Command ) command ).getLabel() );
		java.util.Collections.sort( labels );
		return String.join( " ", labels );
	}

	/** Issues the command with that label on the current view, as its soft key does. */
	public static void command( String label ) throws Exception {
		Displayable view = current();
		for ( Object command : commandList( view ) ) {
			if ( ( ( Command ) command ).getLabel().equals( label ) ) {
				MainMIDlet.m_instance.commandAction( ( Command ) command, view );
				return;
			}
		}
		throw new AssertionError( label + " is not offered" );
	}

	private static Vector commandList( Displayable view ) throws Exception {
		// getCommands is not public, so it is reached by reflection. The copy keeps later command
		// changes out of the caller's loop.
		Method method = Displayable.class.getDeclaredMethod( "getCommands" );
		method.setAccessible( true );
		return new Vector( ( Vector ) method.invoke( view ) );
	}
}
