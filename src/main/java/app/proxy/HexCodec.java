/*
 * Converts text to and from hex strings in which each hex digit is written as a substitute symbol.
 * encodeHex and decodeHex take their sixteen symbols from string resources through AppContext, so
 * both need the application context to be available. decodeHexSymbols does the same decoding with
 * a table written in the code. Both decoders first turn the symbols back into digits and then read
 * each two-digit pair as one character code, so every output char lies in the range 0 to 255.
 */
package app.proxy;

import dev.jx.strongholdovpn.R;
import app.AppContext;

import java.math.BigInteger;

public class HexCodec {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final byte[] ZEROS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Maps the substitute symbols from string resources back to hex digits, then decodes each pair to a char
    public static String decodeHex(String input) {
        // Each symbol is replaced in turn with plain String.replace, in the order listed;
        // characters that match no symbol are left as they are and reach the hex parser unchanged.
        String hex = input.replace(AppContext.getContext().getString(R.string._41),"f")
        .replace(AppContext.getContext().getString(R.string._44),"e")
        .replace(AppContext.getContext().getString(R.string._42),"d")
        .replace(AppContext.getContext().getString(R.string._56),"c")
        .replace(AppContext.getContext().getString(R.string._45),"b")
        .replace(AppContext.getContext().getString(R.string._48),"a")
        .replace(AppContext.getContext().getString(R.string._47),"0")
        .replace(AppContext.getContext().getString(R.string._52),"9")
        .replace(AppContext.getContext().getString(R.string._50),"8")
        .replace(AppContext.getContext().getString(R.string._49),"7")
        .replace(AppContext.getContext().getString(R.string._51),"6")
        .replace(AppContext.getContext().getString(R.string._53),"5")
        .replace(AppContext.getContext().getString(R.string._55),"4")
        .replace(AppContext.getContext().getString(R.string._54),"3")
        .replace(AppContext.getContext().getString(R.string._46),"2")
        .replace(AppContext.getContext().getString(R.string._43),"1");

        StringBuilder output = new StringBuilder();
        // Steps two characters at a time, and the bound hex.length()-1 drops an odd trailing
        // character, so "48656" yields the chars for 0x48 and 0x65 only.
        for (int i = 0; i < hex.length()-1; i += 2) {
            String str = hex.substring(i, i+2);
            // Integer.parseInt throws NumberFormatException on a pair that is not hex, and that
            // exception reaches the caller.
            output.append((char) Integer.parseInt(str, 16));
        }


        return output.toString();
    }

    // Hex-encodes the bytes, then swaps each hex digit for its substitute symbol from string resources
    public static String encodeHex(String input) {
        // With signum 1, BigInteger reads the bytes (platform default charset) as one unsigned
        // number; toString(16) writes lowercase digits, which is why the replacements below match
        // lowercase a to f.
        return new BigInteger(1, input.getBytes()).toString(16)
                .replace("1",AppContext.getContext().getString(R.string._43))
                .replace("2",AppContext.getContext().getString(R.string._46))
                .replace("3",AppContext.getContext().getString(R.string._54))
                .replace("4",AppContext.getContext().getString(R.string._55))
                .replace("5",AppContext.getContext().getString(R.string._53))
                .replace("6",AppContext.getContext().getString(R.string._51))
                .replace("7",AppContext.getContext().getString(R.string._49))
                .replace("8",AppContext.getContext().getString(R.string._50))
                .replace("9",AppContext.getContext().getString(R.string._52))
                .replace("0",AppContext.getContext().getString(R.string._47))
                .replace("a",AppContext.getContext().getString(R.string._48))
                .replace("b",AppContext.getContext().getString(R.string._45))
                .replace("c",AppContext.getContext().getString(R.string._56))
                .replace("d",AppContext.getContext().getString(R.string._42))
                .replace("e",AppContext.getContext().getString(R.string._44))
                .replace("f",AppContext.getContext().getString(R.string._41));
    }


    // Same as decodeHex, but with a fixed set of substitute symbols
    public static String decodeHexSymbols(String input) {
        // Same replacement order as decodeHex, but with symbols fixed in the code, so no Context
        // is needed.
        String hex = input.replace("\u75e5","f")
                .replace("\u8e47","e")
                .replace("\u8a82","d")
                .replace("\u1351","c")
                .replace("\u8742","b")
                .replace("\u9424","a")
                .replace("\u98bd","0")
                .replace("\u32ad","9")
                .replace("\u9739","8")
                .replace("\u8b1c","7")
                .replace("\u5d7f","6")
                .replace("\u925d","5")
                .replace("\u3949","4")
                .replace("\u2f4d","3")
                .replace("\u76bc","2")
                .replace("\u6033","1");

        StringBuilder output = new StringBuilder();
        // Same pairing as decodeHex: two digits make one char, and an odd trailing digit is
        // ignored.
        for (int i = 0; i < hex.length()-1; i += 2) {
            String str = hex.substring(i, i+2);
            output.append((char) Integer.parseInt(str, 16));
        }


        return output.toString();
    }


}
