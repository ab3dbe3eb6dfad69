package cn.tsa.utils;

/**
 * Stand-in for the Base64 helper of the maker's timestamp kit, which can't be had. It decodes the
 * Base64 text that the certificate server answers, handing on to java.util.Base64's MIME decoder.
 */
public class Base64 {

	public static byte[] decodeToByte(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
