/*
 * Turns an encoded string into plain text in two passes: every resource-defined token is first
 * replaced by one hex digit, then the resulting hex text is read two digits at a time, each pair
 * becoming one character. The tokens are read through the app context on every call, so that
 * context must be available before decode runs.
 */
package app.proxy;

import app.AppContext;
import dev.jx.strongholdovpn.R;

public class StringDecoder {
    public static String decode(String encoded)
    {
        // Map the resource tokens back to hex digits
        encoded = encoded.replace(AppContext.getContext().getString(R.string._17),"f");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._18),"e");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._19),"d");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._20),"c");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._21),"b");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._22),"a");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._23),"0");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._24),"9");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._25),"8");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._26),"7");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._27),"6");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._28),"5");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._29),"4");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._30),"3");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._31),"2");
        encoded = encoded.replace(AppContext.getContext().getString(R.string._32),"1");

        // Hex decode
        StringBuilder sb = new StringBuilder();
        // Stepping by two while i < length - 1 drops a trailing odd digit: "4142" yields the pairs
        // "41" and "42", while "414" yields only "41".
        for (int i = 0; i < encoded.length() - 1; i += 2)
        {
            String output = encoded.substring(i, (i + 2));
            // Any character left that is not a hex digit makes parseInt throw
            // NumberFormatException, which decode does not catch; "41" parses to 65.
            int decimal = Integer.parseInt(output, 16);
            // Each pair gives a value from 0 to 255, so every output char falls in that range and
            // multi-byte text is not reassembled.
            sb.append((char)decimal);
        }
        return sb.toString();
    }
}
