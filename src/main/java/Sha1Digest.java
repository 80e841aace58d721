public final class Sha1Digest {
	/**
	 * Five chaining words carried from block to block; they are set only by reset, so reset must
	 * run before the first update.
	 */
	private int[] state = new int[5];
	/**
	 * Total bits fed so far, padding included.
	 */
	private long bitCount;
	public byte[] digest;
	/**
	 * Sixteen words of the 64-byte block being filled, then reused in place as the circular
	 * message schedule.
	 */
	private int[] block;
	private int blockIndex;
	public int[] work = new int[5];

	public Sha1Digest() {
		this.bitCount = 0;
		this.block = new int[16];
		this.digest = new byte[20];
	}

	private synchronized void update(byte[] a, int aOffset, int aCount) {
		for (int i = 0; i < aCount; i++)
			update(a[i + aOffset]);
	}

	private synchronized void update(byte[] a) {
		update(a, 0, a.length);
	}

	public final void update(String s) {
		for (int i = 0, len = s.length(); i < len; i++)
			update((byte) (s.charAt(i) & 255));
	}

	private static int rotateLeft(int v, int s) {
		return v << s | v >>> 32 - s;
	}

	// converts a little-endian block word to big-endian in place
	private int blockWord(int n) {
		// Bytes are packed low-first by update(byte), and this swaps each word to big-endian, e.g.
		// 0x44332211 becomes 0x11223344. It must run only once per word, since it writes back.
		int i = rotateLeft(this.block[n], 24) & 0xff00ff00 | rotateLeft(this.block[n], 8) & 0xff00ff;
		this.block[n] = i;
		return i;
	}

	// message schedule expansion over the 16-word circular buffer
	private int expandWord(int t) {
		// The indices t+13, t+8 and t+2 taken mod 16 are the words 3, 8 and 14 places back, and
		// block[t] is 16 back, so the schedule needs just 16 words.
		return this.block[t &= 0xf] = rotateLeft(
				this.block[t + 13 & 0xf] ^ this.block[t + 8 & 0xf] ^ this.block[t + 2 & 0xf] ^ this.block[t], 1);
	}

	private void roundOne(int[] a, int v, int w, int x, int y, int z, int t) {
		// The index arguments rotate each step, so the five working words take turns as the
		// accumulator without any moves between them.
		a[z] += (a[w] & (a[x] ^ a[y]) ^ a[y]) + blockWord(t) + 1518500249 + rotateLeft(a[v], 5);
		a[w] = rotateLeft(a[w], 30);
	}

	private void roundOneExpanded(int[] a, int v, int w, int x, int y, int z, int t) {
		a[z] += (a[w] & (a[x] ^ a[y]) ^ a[y]) + expandWord(t) + 1518500249 + rotateLeft(a[v], 5);
		a[w] = rotateLeft(a[w], 30);
	}

	private void roundTwo(int[] a, int v, int w, int x, int y, int z, int t) {
		a[z] += (a[w] ^ a[x] ^ a[y]) + expandWord(t) + 1859775393 + rotateLeft(a[v], 5);
		a[w] = rotateLeft(a[w], 30);
	}

	private void roundThree(int[] a, int v, int w, int x, int y, int z, int t) {
		// A bit is set when at least two of the three inputs have it set.
		a[z] += (a[w] & a[x] | (a[w] | a[x]) & a[y]) + expandWord(t) - 1894007588 + rotateLeft(a[v], 5);
		a[w] = rotateLeft(a[w], 30);
	}

	private void roundFour(int[] a, int v, int w, int x, int y, int z, int t) {
		a[z] += (a[w] ^ a[x] ^ a[y]) + expandWord(t) - 899497514 + rotateLeft(a[v], 5);
		a[w] = rotateLeft(a[w], 30);
	}

	private void transform() {
		this.work[0] = this.state[0];
		this.work[1] = this.state[1];
		this.work[2] = this.state[2];
		this.work[3] = this.state[3];
		this.work[4] = this.state[4];
		roundOne(this.work, 0, 1, 2, 3, 4, 0);
		roundOne(this.work, 4, 0, 1, 2, 3, 1);
		roundOne(this.work, 3, 4, 0, 1, 2, 2);
		roundOne(this.work, 2, 3, 4, 0, 1, 3);
		roundOne(this.work, 1, 2, 3, 4, 0, 4);
		roundOne(this.work, 0, 1, 2, 3, 4, 5);
		roundOne(this.work, 4, 0, 1, 2, 3, 6);
		roundOne(this.work, 3, 4, 0, 1, 2, 7);
		roundOne(this.work, 2, 3, 4, 0, 1, 8);
		roundOne(this.work, 1, 2, 3, 4, 0, 9);
		roundOne(this.work, 0, 1, 2, 3, 4, 10);
		roundOne(this.work, 4, 0, 1, 2, 3, 11);
		roundOne(this.work, 3, 4, 0, 1, 2, 12);
		roundOne(this.work, 2, 3, 4, 0, 1, 13);
		roundOne(this.work, 1, 2, 3, 4, 0, 14);
		roundOne(this.work, 0, 1, 2, 3, 4, 15);
		// Steps 16 to 19 keep the first-round function but need expanded words, since the 16
		// original words are used up.
		roundOneExpanded(this.work, 4, 0, 1, 2, 3, 16);
		roundOneExpanded(this.work, 3, 4, 0, 1, 2, 17);
		roundOneExpanded(this.work, 2, 3, 4, 0, 1, 18);
		roundOneExpanded(this.work, 1, 2, 3, 4, 0, 19);
		roundTwo(this.work, 0, 1, 2, 3, 4, 20);
		roundTwo(this.work, 4, 0, 1, 2, 3, 21);
		roundTwo(this.work, 3, 4, 0, 1, 2, 22);
		roundTwo(this.work, 2, 3, 4, 0, 1, 23);
		roundTwo(this.work, 1, 2, 3, 4, 0, 24);
		roundTwo(this.work, 0, 1, 2, 3, 4, 25);
		roundTwo(this.work, 4, 0, 1, 2, 3, 26);
		roundTwo(this.work, 3, 4, 0, 1, 2, 27);
		roundTwo(this.work, 2, 3, 4, 0, 1, 28);
		roundTwo(this.work, 1, 2, 3, 4, 0, 29);
		roundTwo(this.work, 0, 1, 2, 3, 4, 30);
		roundTwo(this.work, 4, 0, 1, 2, 3, 31);
		roundTwo(this.work, 3, 4, 0, 1, 2, 32);
		roundTwo(this.work, 2, 3, 4, 0, 1, 33);
		roundTwo(this.work, 1, 2, 3, 4, 0, 34);
		roundTwo(this.work, 0, 1, 2, 3, 4, 35);
		roundTwo(this.work, 4, 0, 1, 2, 3, 36);
		roundTwo(this.work, 3, 4, 0, 1, 2, 37);
		roundTwo(this.work, 2, 3, 4, 0, 1, 38);
		roundTwo(this.work, 1, 2, 3, 4, 0, 39);
		roundThree(this.work, 0, 1, 2, 3, 4, 40);
		roundThree(this.work, 4, 0, 1, 2, 3, 41);
		roundThree(this.work, 3, 4, 0, 1, 2, 42);
		roundThree(this.work, 2, 3, 4, 0, 1, 43);
		roundThree(this.work, 1, 2, 3, 4, 0, 44);
		roundThree(this.work, 0, 1, 2, 3, 4, 45);
		roundThree(this.work, 4, 0, 1, 2, 3, 46);
		roundThree(this.work, 3, 4, 0, 1, 2, 47);
		roundThree(this.work, 2, 3, 4, 0, 1, 48);
		roundThree(this.work, 1, 2, 3, 4, 0, 49);
		roundThree(this.work, 0, 1, 2, 3, 4, 50);
		roundThree(this.work, 4, 0, 1, 2, 3, 51);
		roundThree(this.work, 3, 4, 0, 1, 2, 52);
		roundThree(this.work, 2, 3, 4, 0, 1, 53);
		roundThree(this.work, 1, 2, 3, 4, 0, 54);
		roundThree(this.work, 0, 1, 2, 3, 4, 55);
		roundThree(this.work, 4, 0, 1, 2, 3, 56);
		roundThree(this.work, 3, 4, 0, 1, 2, 57);
		roundThree(this.work, 2, 3, 4, 0, 1, 58);
		roundThree(this.work, 1, 2, 3, 4, 0, 59);
		roundFour(this.work, 0, 1, 2, 3, 4, 60);
		roundFour(this.work, 4, 0, 1, 2, 3, 61);
		roundFour(this.work, 3, 4, 0, 1, 2, 62);
		roundFour(this.work, 2, 3, 4, 0, 1, 63);
		roundFour(this.work, 1, 2, 3, 4, 0, 64);
		roundFour(this.work, 0, 1, 2, 3, 4, 65);
		roundFour(this.work, 4, 0, 1, 2, 3, 66);
		roundFour(this.work, 3, 4, 0, 1, 2, 67);
		roundFour(this.work, 2, 3, 4, 0, 1, 68);
		roundFour(this.work, 1, 2, 3, 4, 0, 69);
		roundFour(this.work, 0, 1, 2, 3, 4, 70);
		roundFour(this.work, 4, 0, 1, 2, 3, 71);
		roundFour(this.work, 3, 4, 0, 1, 2, 72);
		roundFour(this.work, 2, 3, 4, 0, 1, 73);
		roundFour(this.work, 1, 2, 3, 4, 0, 74);
		roundFour(this.work, 0, 1, 2, 3, 4, 75);
		roundFour(this.work, 4, 0, 1, 2, 3, 76);
		roundFour(this.work, 3, 4, 0, 1, 2, 77);
		roundFour(this.work, 2, 3, 4, 0, 1, 78);
		roundFour(this.work, 1, 2, 3, 4, 0, 79);
		// The block's result is added into the chain, so later blocks depend on all earlier ones.
		this.state[0] += this.work[0];
		this.state[1] += this.work[1];
		this.state[2] += this.work[2];
		this.state[3] += this.work[3];
		this.state[4] += this.work[4];
	}

	public final void reset() {
		this.state[0] = 1732584193;
		this.state[1] = 0xefcdab89;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
		this.state[4] = -1009589776;
		this.bitCount = 0;
		this.digest = new byte[20];
		this.blockIndex = 0;
	}

	private synchronized void update(byte c) {
		int i = 8 * (this.blockIndex & 3);

		this.bitCount += 8;

		// Clears the old byte first, because the block words are reused from the previous block.
		this.block[this.blockIndex >> 2] &= ~(255 << i);
		this.block[this.blockIndex >> 2] |= (c & 255) << i;

		// Each full 64 bytes triggers a compression and starts a new block.
		if (++this.blockIndex == 64) {
			transform();
			this.blockIndex = 0;
		}
	}

	public final void finish() {
		// The length is captured before padding, because the padding updates below also add to
		// bitCount; it is written big-endian.
		byte[] lenBuf = new byte[8];
		for (int i = 0; i < 8; i++)
			lenBuf[i] = (byte) (bitCount >>> (7 - i) * 8 & 255);

		update((byte) 0x80);
		// Pads with zeros until 8 bytes are left in the block; if the 0x80 byte lands past byte
		// 55, this runs through a full extra block.
		while (this.blockIndex != 56)
			update((byte) 0);
		update(lenBuf);

		// Each chaining word is emitted high byte first, giving 20 bytes.
		for (int i = 0; i < 20; i++)
			this.digest[i] = (byte) (this.state[i >> 2] >> (3 - (i & 3)) * 8 & 255);
	}

	public final String toHexString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			// The byte is sign-extended, but the mask keeps one nibble: 0xAB becomes 0xFFFFFFAB,
			// and >>> 4 then & 15 gives 10, written as 'a'.
			char nibHi = (char) (this.digest[i] >>> 4 & 15);
			char nibLo = (char) (this.digest[i] & 15);

			char cHi = (char) (nibHi > 9 ? 'a' + (nibHi - 10) : '0' + nibHi);
			char cLo = (char) (nibLo > 9 ? 'a' + (nibLo - 10) : '0' + nibLo);

			sb.append(cHi);
			sb.append(cLo);
		}
		return sb.toString();
	}
}
