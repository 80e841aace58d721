/*
 * Loads one language's interface strings into an array indexed by the byte constants, and can
 * rewrite characters in them through a per-language substitution table. Class initialization gives
 * each constant the next value of a shared counter, in textual order. The static blocks bump the
 * counter without naming a slot, and the final count sizes the strings array. The constructor
 * reads the language list, picks a language, opens its resource and reads one UTF record per slot
 * in index order. localize later applies the same character substitution to text loaded elsewhere,
 * and both paths test bit value 16 of the stored option flags.
 */
import java.io.DataInputStream;

public class Lang
{
    /**
     * The counter ends at 82 after class initialization: 30 named, 3 skipped, 19 named, 2 skipped
     * and 28 named. Being a byte, it would wrap to -128 if more than 127 slots were ever declared.
     */
    public static byte nextIndex = 0;

    // Indices into the localized string table
    public final static byte     stringIndexPlay = nextIndex++;
    public final static byte     stringIndexColours = nextIndex++;
    public final static byte     stringIndexWebsite = nextIndex++;
    public final static byte     stringIndexExit = nextIndex++;
    public final static byte     stringIndexBack = nextIndex++;
    public final static byte     stringIndexStop = nextIndex++;
    /**
     * Values start at 0 with stringIndexPlay, so the numeric suffixes run one ahead of the value;
     * for example, stringIndex7 holds 6.
     */
    public final static byte     stringIndex7 = nextIndex++;
    public final static byte     stringIndex8 = nextIndex++;
    public final static byte     stringIndex9 = nextIndex++;
    public final static byte     stringIndex10 = nextIndex++;
    public final static byte     stringIndex11 = nextIndex++;
    public final static byte     stringIndex12 = nextIndex++;
    public final static byte     stringIndex13 = nextIndex++;
    public final static byte     stringIndex14 = nextIndex++;
    public final static byte     stringIndex15 = nextIndex++;
    public final static byte     stringIndex16 = nextIndex++;
    public final static byte     stringIndex17 = nextIndex++;
    public final static byte     stringIndex18 = nextIndex++;
    public final static byte     stringIndex19 = nextIndex++;
    public final static byte     stringIndex20 = nextIndex++;
    public final static byte     stringIndex21 = nextIndex++;
    public final static byte     stringIndex22 = nextIndex++;
    public final static byte     stringIndex23 = nextIndex++;
    public final static byte     stringIndex24 = nextIndex++;
    public final static byte     stringIndex25 = nextIndex++;
    public final static byte     stringIndex26 = nextIndex++;
    public final static byte     stringIndex27 = nextIndex++;
    public final static byte     stringIndex28 = nextIndex++;
    public final static byte     stringIndex29 = nextIndex++;
    public final static byte     stringIndex30 = nextIndex++;

    // Three unnamed slots
    static
    {
        // These three increments skip values 30, 31 and 32, but the constructor still reads
        // records for them, so the resource must hold records at those positions.
        nextIndex++;
        nextIndex++;
        nextIndex++;
    }

    /**
     * Resumes at 33 after the skipped values.
     */
    public final static byte     stringIndex34 = nextIndex++;
    public final static byte     stringIndex35 = nextIndex++;
    public final static byte     stringIndex36 = nextIndex++;
    public final static byte     stringIndexTextColor = nextIndex++;
    public final static byte     stringIndexHighlightColor = nextIndex++;
    public final static byte     stringIndexCurrentColor = nextIndex++;
    public final static byte     stringIndexDefaultColor = nextIndex++;
    public final static byte     stringIndex41 = nextIndex++;
    public final static byte     stringIndex42 = nextIndex++;
    public final static byte     stringIndex43 = nextIndex++;
    public final static byte     stringIndex44 = nextIndex++;
    public final static byte     stringIndex45 = nextIndex++;
    public final static byte     stringIndex46 = nextIndex++;
    public final static byte     stringIndex47 = nextIndex++;
    public final static byte     stringIndex48 = nextIndex++;
    public final static byte     stringIndex49 = nextIndex++;
    public final static byte     stringIndex50 = nextIndex++;
    public final static byte     stringIndex51 = nextIndex++;
    public final static byte     stringIndex52 = nextIndex++;

    // Two unnamed slots
    static
    {
        // These two increments skip values 52 and 53.
        nextIndex++;
        nextIndex++;
    }

    public final static byte     stringIndex55 = nextIndex++;
    public final static byte     stringIndex56 = nextIndex++;
    public final static byte     stringIndex57 = nextIndex++;
    public final static byte     stringIndex58 = nextIndex++;
    public final static byte     stringIndex59 = nextIndex++;
    public final static byte     stringIndex60 = nextIndex++;
    public final static byte     stringIndex61 = nextIndex++;
    /**
     * stringIndexSubstitutionFrom is 61 and stringIndexSubstitutionTo is 62.
     */
    public final static byte     stringIndexSubstitutionFrom = nextIndex++;
    public final static byte     stringIndexSubstitutionTo = nextIndex++;
    public final static byte     stringIndex64 = nextIndex++;
    public final static byte     stringIndex65 = nextIndex++;
    public final static byte     stringIndex66 = nextIndex++;
    public final static byte     stringIndex67 = nextIndex++;
    public final static byte     stringIndex68 = nextIndex++;
    public final static byte     stringIndex69 = nextIndex++;
    public final static byte     stringIndex70 = nextIndex++;
    public final static byte     stringIndex71 = nextIndex++;
    public final static byte     stringIndex72 = nextIndex++;
    public final static byte     stringIndex73 = nextIndex++;
    public final static byte     stringIndex74 = nextIndex++;
    public final static byte     stringIndex75 = nextIndex++;
    public final static byte     stringIndex76 = nextIndex++;
    public final static byte     stringIndex77 = nextIndex++;
    public final static byte     stringIndex78 = nextIndex++;
    public final static byte     stringIndex79 = nextIndex++;
    public final static byte     stringIndex80 = nextIndex++;
    public final static byte     stringIndex81 = nextIndex++;
    public final static byte     stringIndex82 = nextIndex++;

    /**
     * Instance initializers run after class initialization, so this array always has the final
     * count of 82 entries.
     */
    public String[] strings = new String[nextIndex];
    public String language = null;

    public String[] languages = null;

    /**
     * A languageNumber of 0 picks the system locale; any other value is a 1-based index into languages.
     * Only values above languages.length reset to 0, so languages.length itself still selects the
     * last entry.
     */
    public Lang(int languageNumber)
    {
        languages = loadLanguages();

        if (languageNumber > languages.length)
				languageNumber = 0;

        if (languageNumber == 0)
        {
          // Ask the operating system what the user language is
          String systemLocale = System.getProperty("microedition.locale");

          // If the system locale has a valid 2 char language code
          if (systemLocale != null && systemLocale.length() >=2)
          {
             // For example, a locale of "pl-PL" gives "pl". The code is not checked against
             // languages here; the resource probe below falls back if no file by that name exists.
             language = systemLocale.substring(0,2);
          }
          else
          {
            // Otherwise use the first available language
            language = languages[0];
          }
        }
        else
        language = languages[languageNumber - 1];

        DataInputStream dis = null;

        try
        {

            // getResourceAsStream returns null for a missing resource, so the read below throws
            // and sends control to the fallback. A present but empty file reads -1 without
            // throwing, so it passes.
            dis = new DataInputStream( this.getClass().getResourceAsStream("/loc/" + language));
            dis.read();
            dis.close();

            // The probe read succeeded, so reopen the file for loading; on failure fall back to the first available language
            dis = new DataInputStream( this.getClass().getResourceAsStream("/loc/" + language));
        }
        catch (Exception e)
        {
            // The fallback is not probed. If its file is missing too, the first readUTF below
            // throws and the constructor returns with every string still null.
            language = languages[0];
            dis = new DataInputStream( this.getClass().getResourceAsStream("/loc/" + language));
        }

        try
        {
          // Each readUTF consumes a two-byte length and modified UTF-8 bytes, strictly in index
          // order, so record order in the file must match the constant order.
          for(int i = 0; i < strings.length; i++)
          {
            strings[i] = dis.readUTF();
          }

          // The record at stringIndexSubstitutionFrom is the source alphabet, and the record at
          // stringIndexSubstitutionTo is the replacement alphabet. They are paired by character
          // position, and both are kept as loaded, since the substitution rewrites their records
          // too.
          substitutionFrom = strings[stringIndexSubstitutionFrom];
          substitutionTo = strings[stringIndexSubstitutionTo];

          // This is the same flag bit that localize tests on each call.
          int options = MainMIDlet.m_instance.m_store.getInt(Store.OPTION_FLAGS);

          // The substitution rewrites the stored strings once, here. Clearing the flag later does
          // not restore them, although localize stops substituting at once.
          if ((options & 16) == 16) applySubstitution();
        }
        catch (Exception e)
        {
          // Any failure, such as a short file, leaves the strings filled only up to the failing
          // record; the finally block still closes the stream.
          return;
        }
        finally
        {
          try { dis.close(); } catch (Exception e) {}
        }
    }

    public final String[] loadLanguages()
    {
        // A second call returns the cached list without rereading the directory file.
        if (languages != null) return languages;

        // If /loc.dir is missing or its count can't be read, this one-entry default is what
        // remains.
        languages = new String[1];
        languages[0] = "en";

        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/loc.dir"));

        try
        {
          // The layout is a count followed by that many UTF language codes, each used as a file
          // name under /loc/.
          int qty = dis.readInt();
          languages = new String[qty];

          for(int i = 0; i < qty; i++)
          {
            languages[i] = dis.readUTF();
          }
          dis.close();
        }
        catch(Exception ioe){}

        return languages;
    }


    /**
     * Set only by the constructor after all records are read, and null until then.
     */
    public String substitutionFrom = null;
    public String substitutionTo = null;

    private void applySubstitution()
    {
      // Pairs are applied one after another, so earlier pairs feed later ones. With from "ab" and
      // to "bc", an 'a' becomes 'b' and then 'c'. The loop length comes from substitutionTo, so
      // substitutionFrom needs at least that many characters.
      for(int i=0;i<strings.length;i++)
          for(int si = 0; si < substitutionTo.length();si++)
              strings[i] = strings[i].replace(substitutionFrom.charAt(si), substitutionTo.charAt(si));
    }

    public final String localize(String orig)
    {
        // The flag is read on every call. When it is set, this relies on the alphabets the
        // constructor loaded.
        int options = MainMIDlet.m_instance.m_store.getInt(Store.OPTION_FLAGS);

        if ((options & 16) == 16)
        {

            // This is the same chained rewrite as applySubstitution. replace returns a new String
            // each time, and when the flag is clear orig itself is returned.
            String translated = orig;

            for(int si=0;si<substitutionTo.length();si++)
            translated = translated.replace(substitutionFrom.charAt(si), substitutionTo.charAt(si));
            return translated;
        }

        return orig;
    }
}
