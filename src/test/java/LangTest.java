/*
 * Checks the language choice made from the microedition.locale property, the option bit that swaps
 * accented letters for plain ones, and the website entry. Each test restores the property and the
 * option flag, because every test runs in the same emulator JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LangTest {

	@Test
	public void theLocaleChoosesTheFileAndAMissingOneFallsBackToTheFirstLanguage() throws Exception {
		Emulator.start();
		String locale = System.getProperty( "microedition.locale" );
		try {
			// en-GB, an unknown locale and no locale at all must each give English; the locale is
			// the assertion message, so a failure names its case.
			for ( String each : new String[] { "en-GB", "xx-XX", null } ) {
				if ( each == null ) System.clearProperty( "microedition.locale" );
				else System.setProperty( "microedition.locale", each );

				Lang lang = new Lang( 0 );
				assertEquals( each, "en", lang.language );
				assertEquals( each, "Play", lang.strings[ Lang.stringIndexPlay ] );
			}
		} finally {
			if ( locale == null ) System.clearProperty( "microedition.locale" );
			else System.setProperty( "microedition.locale", locale );
		}
	}

	@Test
	public void bit16OfTheOptionsSubstitutesTheLettersInTheStringsAndInLocalize() throws Exception {
		MainMIDlet midlet = Emulator.start();
		String locale = System.getProperty( "microedition.locale" );
		try {
			// Each Lang reads the option flags when it is built, so the flag is set before
			// building one.
			midlet.m_store.setInt( Store.OPTION_FLAGS, 16 );
			Lang plain = new Lang( 0 );
			// With bit 16 set, the record holding the accented alphabet is substituted like every
			// other string.
			assertEquals( "ACELNOSZZacelnoszz", plain.strings[ Lang.stringIndexSubstitutionFrom ] );
			assertEquals( "Zolw z Lodzi", plain.localize( "Żółw z Łodzi" ) );

			midlet.m_store.setInt( Store.OPTION_FLAGS, 0 );
			Lang polish = new Lang( 0 );
			assertEquals( "ĄĆĘŁŃÓŚŹŻąćęłńóśźż", polish.strings[ Lang.stringIndexSubstitutionFrom ] );
			assertEquals( "Żółw z Łodzi", polish.localize( "Żółw z Łodzi" ) );

			// In /loc/zz (test data) "ab" becomes "ca" and the next record is "b": the alphabet
			// stays as loaded although the substitution rewrites its own record.
			midlet.m_store.setInt( Store.OPTION_FLAGS, 16 );
			System.setProperty( "microedition.locale", "zz" );
			Lang shared = new Lang( 0 );
			assertEquals( "a", shared.strings[ Lang.stringIndex64 ] );
			assertEquals( "a", shared.localize( "b" ) );
		} finally {
			midlet.m_store.setInt( Store.OPTION_FLAGS, 0 );
			if ( locale == null ) System.clearProperty( "microedition.locale" );
			else System.setProperty( "microedition.locale", locale );
		}
	}

	@Test
	public void websiteHandsTheSongsAddressToThePlatform() throws Exception {
		MainMIDlet midlet = Emulator.start();
		assertTrue( new BrowserLauncher( midlet ).openUrl( midlet.m_store.loadSong().website ) );
	}
}
