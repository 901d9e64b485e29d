package com.melsanor.vuelink.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a stream of Base64 text: the {@link Base64Decoder} over the bytes of the stream read as
 * ASCII.
 */
public class Base64DecoderInputStream extends Base64Decoder {

	public Base64DecoderInputStream(InputStream in) {
		// Base64 text is pure ASCII. A non-ASCII byte is decoded to the replacement character
		// instead of failing.
		super(new InputStreamReader(in, StandardCharsets.US_ASCII));
	}
}
