/*
 * Checks that PasswordEncoder.encode returns the lowercase hexadecimal MD5 digest of its input,
 * for an empty string, a three-letter string and an eighty-character string.
 */
package com.zalvenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.PasswordEncoder;

public class PasswordEncoderTest {
	@Test
	public void encodesAsMd5Hex() {
		// RFC 1321's test suite; the last one spans two blocks
		assertEquals("d47674ac2c7e54972b55dccb0338e717", PasswordEncoder.encode(""));
		assertEquals("9098b617171e5464c43a69093fed6963", PasswordEncoder.encode("abc"));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				PasswordEncoder.encode("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}
}
