/*
 * Checks Sha1Digest against standard SHA-1 test vectors and, for a longer input, against the
 * platform's MessageDigest.
 */
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class Sha1DigestTest {

	/**
	 * Runs reset, update and finish on a new digest, then reads the digest as hex.
	 */
	private static String sha1( String message ) {
		Sha1Digest digest = new Sha1Digest();
		digest.reset();
		digest.update( message );
		digest.finish();
		return digest.toHexString();
	}

	@Test
	public void knownVectorsIncludingTheEmptyMessageAndPaddingIntoASecondBlock() throws Exception {
		assertEquals( "da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1( "" ) );
		assertEquals( "a9993e364706816aba3e25717850c26c9cd0d89d", sha1( "abc" ) );
		// 56 bytes: the padding and the length no longer fit in the first block.
		assertEquals( "84983e441c3bd26ebaae4aa1f95129e5e54670f1",
			sha1( "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq" ) );

		// 300 letters span several 64-byte blocks and end part-way through one; a to z need one
		// byte each, so ISO-8859-1 gives the same bytes.
		StringBuilder blocks = new StringBuilder();
		for ( int i = 0; i < 300; i++ ) blocks.append( (char) ( 'a' + i % 26 ) );
		StringBuilder expected = new StringBuilder();
		for ( byte b : MessageDigest.getInstance( "SHA-1" ).digest( blocks.toString().getBytes( "ISO-8859-1" ) ) )
			expected.append( String.format( "%02x", b ) );
		assertEquals( expected.toString(), sha1( blocks.toString() ) );
	}
}
