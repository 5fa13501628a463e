/*
 * Checks the OpenVPN profile text that VpnConfig.getConfig builds from the shared singleton's
 * settings. The @Before method sets the hosts and ports; each test then switches modes with the
 * UDP, SSL/TLS, HTTP/TCP and Uni flags and checks the opening lines, the absence of certain lines,
 * or the ending.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.proxy.HexCodec;
import app.vpn.config.VpnConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.VpnTemplates;

@RunWith(RobolectricTestRunner.class)
public class VpnConfigTest {
    /**
     * This is the same instance the app code reads, so the settings made here are what getConfig
     * uses.
     */
    private final VpnConfig config = VpnConfig.instance;

    @Before
    public void servers() {
        config.setSquidProxy("proxy.test:3128");
        config.setMainServer("localhost");
        config.setRemoteServer("localhost");
        config.setHostServer("vpn.test");
        config.setOvpnUdp("1194");
        config.setOvpnSsl("443");
        config.setOvpnTcp("80");
    }

    @Test
    public void udpResolvesTheMainServerWinsOverTheOtherModesAndEndsWithTheCertificates() {
        config.setUseUdpMethod(true);
        config.setUseSslTls(true);
        config.setUseHttpTcp(true);
        // The certificate data is stored hex-encoded, and the expected ending shows it decoded and
        // appended after the template.
        config.putString("CertData", HexCodec.encodeHex("<ca>\nMIIB\n</ca>\n"));
        String ovpn = config.getConfig();
        // UDP takes the resolved main server and the UDP port (note the space after 1194), and it
        // wins even though the other two modes are on.
        assertTrue(ovpn, ovpn.startsWith("remote 127.0.0.1 1194 \nproto udp\nclient\n"));
        assertFalse(ovpn, ovpn.contains("http-proxy"));
        assertTrue(ovpn, ovpn.endsWith("setenv CLIENT_CERT 0\n" + VpnTemplates.getTemplate() + "<ca>\nMIIB\n</ca>\n"));
    }

    @Test
    public void sslTlsPointsTheHttpProxyAtTheTunnelOrWithUniAtPort8080() {
        config.setUseSslTls(true);
        String ovpn = config.getConfig();
        // SSL/TLS uses the host server with the SSL port and routes through the local tunnel on
        // 1697.
        assertTrue(ovpn, ovpn.startsWith("remote vpn.test 443 \nhttp-proxy 127.0.0.1 1697\nproto tcp\n"));
        assertFalse(ovpn, ovpn.contains("Keep-Alive"));

        config.setUni(true);
        assertTrue(config.getConfig().startsWith("remote vpn.test 443 \nhttp-proxy 127.0.0.1 8080\n"
                + "route 127.0.0.1 255.255.255.255 net_gateway\nproto tcp\n"));
    }

    @Test
    public void httpTcpPointsTheHttpProxyAtTheTunnelAndWithUniResolvesTheRemote() {
        config.setUseHttpTcp(true);
        // HTTP/TCP keeps the remote server unresolved as "localhost" until Uni is set.
        assertTrue(config.getConfig().startsWith("remote localhost 80 \nhttp-proxy 127.0.0.1 1697\nproto tcp\n"));

        config.setUni(true);
        assertTrue(config.getConfig().startsWith("remote 127.0.0.1 80 \nhttp-proxy 127.0.0.1 8080\n"
                + "route 127.0.0.1 255.255.255.255 net_gateway\n"));
    }

    @Test
    public void udpNeedsNoSquidPort() {
        config.setUseUdpMethod(true);
        // A squid proxy without a port does not change the UDP output.
        config.setSquidProxy("proxy.test");
        assertTrue(config.getConfig().startsWith("remote 127.0.0.1 1194 \nproto udp\n"));
    }
}
