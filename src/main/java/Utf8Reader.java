/*
 * Decodes a UTF-8 byte stream into chars, handling one-, two- and three-byte sequences. nextByte
 * pulls bytes from the source in bursts sized by available() into pending, one char per byte, and
 * hands them out one at a time. lookahead keeps the up to three bytes of the char being decoded,
 * with -2 marking an empty slot. Because of this, a read that stops mid-sequence resumes that char
 * on the next call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader
{
    public InputStream source = null;
	public StringBuffer pending = new StringBuffer();

	public Utf8Reader(InputStream in)
	{
            source = in;
            lookahead = new int[3];
            resetLookahead();
	}

	public final void close() throws IOException
	{
            if (source != null)
			source.close();
	}

	public final int read(char cbuf[], int off, int len) throws IOException
	{

		if (len == 0) return 0;
		started = true;
		int i = 0;

		while (i < len)
		{
			int b1;

			if ((b1 = nextByte(0)) < 0)
				if (b1 == -1 && i == 0) return -1;
                                else return i;

			int UCSChar = 0; // UCS-4 character
			int nExtra = 0; // extra bytes required
			switch (b1 >> 4)
			{
				case 0: // 0xxxxxxx: single byte
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					nExtra = 0;
					UCSChar = b1;
					break;

				case 12: // 110xxxxx: one continuation byte
				case 13:
					nExtra = 1;
					UCSChar = b1 & 0x1F;
					break;

				case 14: // 1110xxxx: two continuation bytes
					nExtra = 2;
					UCSChar = b1 & 0x0F;
					break;

			}

			for (int j = 1; j <= nExtra; j++)
			{
				int b2;
				if ((b2 = nextByte(j)) == -2) return i;
				// For example, bytes C3 B3 give 0x03 from the lead byte and 0x33 from the
				// continuation byte; (0x03 << 6) + 0x33 is 0xF3.
				UCSChar = (UCSChar << 6) + (b2 & 0x3F);
			}

			cbuf[off + i] = (char)UCSChar;
			i++;
			// The slots are cleared only after a whole char is stored, so bytes of a partly
			// decoded char survive an early return.
			resetLookahead();
		}
		return i;
	}

	private boolean started;
	private int[] lookahead;

	private int nextByte(int look) throws IOException
	{
		if (lookahead[look] != -2) return lookahead[look];

		// After a refill clears started, this returns -2 once the source reports nothing
		// available. That ends the current read with the chars decoded so far, even if pending
		// still holds bytes.
		if (!started && source.available() <= 0)
			return -2;
		else if (pending.length() > 0)
		{
			lookahead[look] = pending.charAt(0);
			pending.deleteCharAt(0);
			return lookahead[look];
		}

		int toread = source.available();

		int bb;
		while (-1 != (bb = source.read()))
		{
			pending.append((char)bb);

			// At least one byte is read per refill, even when available() reported 0.
			if ((--toread) <= 0) break;
		}

		if (pending.length() == 0)
			return -1;

		lookahead[look] = pending.charAt(0);
		pending.deleteCharAt(0);
		started = false;
		return lookahead[look];
	}

	private void resetLookahead()
	{
		lookahead[0] = lookahead[1] = lookahead[2] = -2;
	}
}
