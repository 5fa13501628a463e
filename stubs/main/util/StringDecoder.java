/*
 * Stand-in for the string-hiding runtime that TunnelRunner's literals were encoded for. That
 * runtime isn't here, and the strings that it hides stay hidden: decode gives the empty string.
 */
package util;

public class StringDecoder {
    public static String decode(long id) {
        return "";
    }
}
