package util;

/**
 * The plain OpenVPN client lines that VpnConfig puts between the option block and the
 * certificates.
 */
public class VpnTemplates {
    /**
     * Every line ends with \n, so the block that follows starts on its own line.
     */
    private static final String TEMPLATE = "remote-cert-tls server\n"
            + "auth-nocache\n"
            + "verb 3\n";

    public static String getTemplate() {
        return TEMPLATE;
    }
}
