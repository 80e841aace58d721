/*
 * Holds one song's playback source and its descriptive text, filled by parsing a chunked binary
 * stream at construction. Each constructor stores either an input stream or a resource name, then
 * calls parse. parse checks a header tag, then walks chunks of tag, length and payload until the
 * timeline chunk or an exception ends it. Most text fields pass through the shared Lang instance's
 * localize, so that Lang must exist before any Song is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Song
{
  public String title = null;
  public InputStream stream = null;
  public String resourceName = null;
  public long duration = 0;

  public String composer = "";
  public String lyricist = "";
  public String album = "";
  public String artist = "";
  public String publisher = "";
  public String website = "";
  public String comment = "";
  public String lyricText = null;
  /**
   * Filled from the timeline chunk as a count followed by that many longs; it stays null if that
   * chunk is never reached.
   */
  public long[] timeline = null;

  public Song(String aTitle, InputStream lyricsStream, InputStream aStream)
  {
    title = aTitle;
    stream = aStream;

    parse(lyricsStream);
  }

  public Song(String aTitle, InputStream lyricsStream, String aResourceName)
  {
    title = aTitle;
    resourceName = aResourceName;

    parse(lyricsStream);
  }

    public final void parse(InputStream input)
  {
      try {
      DataInputStream in = new DataInputStream(input);
          int type = in.readInt();
          // The second header int is read and ignored.
          in.readInt();
          if (type != 0x6D4C5952)
          {
                // On a header mismatch every field keeps its default value.
                System.out.println("To niejest format mLYR");
                return;
          }
          for (;;) {
            type = in.readInt();
            // Known tags read their payload by type and ignore len, so len must match what they
            // read. Only unknown tags use len, through skipBytes.
            int len = in.readInt();
            if (type == 0x5449544C)
            {
              composer = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x4D555349)
            {
              lyricist = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x4C595249)
            {
              album = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x41525449) {
              artist = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x43524541)
            {
              publisher = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x56455224)
            {
              // The website is the one text field stored without localization.
              website = in.readUTF();
            } else
            if (type == 0x4E4F5445)
            {
              comment = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x4D53454B)
            {
              duration = in.readLong();
            } else
            if (type == 0x54455854) {
              lyricText = MainMIDlet.m_instance.m_lang.localize(in.readUTF());
            } else
            if (type == 0x49445853)
            {
              int vcount = in.readInt ();
              timeline = new long [vcount];
              for (int v = 0; v < timeline.length; v += 1)
              {
                timeline [v] = in.readLong ();
              }
              // The timeline chunk ends parsing, so any chunks after it are never read.
              break;
            } else
            {
              in.skipBytes(len);
            }
          }

          in.close();
      } catch (Exception e)
      {
            // A stream that ends without a timeline chunk reaches here through EOFException.
            // Fields parsed before the failure are kept.
            try { input.close(); } catch (Exception x) {}
            return;
      }
    }
}
