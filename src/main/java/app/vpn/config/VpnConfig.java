/*
 * Stores the VPN client's settings in the app's default SharedPreferences through one shared
 * instance, and builds OpenVPN client configuration text from them. init must run before any
 * accessor, because every getter and setter reads or writes prefs, which stays null until then.
 * getConfig passes the remote server to buildEndpointConfig, which turns it into the remote line
 * with buildServerLine and hands that to buildConfig. buildConfig adds the option block from
 * buildOvpnOptions, then the template text, then the decoded certificate data. The mode flags are
 * independent booleans, and the two builders check them in different orders.
 */
package app.vpn.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.proxy.HexCodec;
import app.proxy.StringDecoder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import util.VpnTemplates;

/**
 * VpnConfig — центральное хранилище и генератор конфигурации VPN‑подключения.
 * <p>
 * Функции:
 * <ul>
 * <li>Хранение данных (серверы, порты, имена хостов, учётные данные и т.п.)
 * в SharedPreferences с геттерами/сеттерами;</li>
 * <li>Сборка фрагментов OpenVPN‑конфигурации в зависимости от режима подключения
 * (UDP / TCP / SSL‑TLS / HTTP‑TCP / Direct);</li>
 * <li>Генерация финального текста `.ovpn` через {@link #getConfig()}, включая
 * шаблон из {@link VpnTemplates} и сертификаты из настроек.</li>
 * </ul>
 * </p>
 * <p>Пример работы с настройками:
 * <pre>{@code
 * VpnConfig cfg = VpnConfig.instance;
 * cfg.setMainServer("vpn.example.com");
 * cfg.setMainServerName("Vpn Example");
 * cfg.setOvpnTcp("1194");
 * String ovpn = cfg.getConfig();          // получить полный текст конфигурации
 * }</pre>
 * </p>
 * <p>
 * Класс использует шаблон {@link VpnTemplates#getTemplate()} и декодер строк
 * {@link StringDecoder#decode(String)}.
 * </p>
 */
public class VpnConfig {
    /**
     * Holds the one object that getInstance creates; it stays null only until the static field
     * below is initialised.
     */
    private static VpnConfig cachedInstance;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Set while the class is initialised, so the object exists before any Context does; it cannot
     * do anything until init has been called on it.
     */
    public static VpnConfig instance = VpnConfig.getInstance();

    /**
     * Creates the object only on the first call and returns the cached one after that; the field
     * initialiser above is the only caller shown.
     */
    private static VpnConfig getInstance() {
        if (VpnConfig.cachedInstance == null) {
            VpnConfig.cachedInstance = new VpnConfig();
        }
        return VpnConfig.cachedInstance;
    }

    /**
     * Calling init again replaces the preferences handle, so later reads and writes use the
     * preferences of the new Context.
     */
    public void init(Context ctx) {
        this.context = ctx;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    // =========================================================================
// =============== Хранилище базовых значений (серверы/имена/порты) ========
// =========================================================================

    /**
     * Сохраняет основной OVPN‑сервер (IP или hostname).
     */
    public void setMainServer(String server) {
        // Each setter and its getter share one string key, so renaming a key here or in the getter
        // leaves values already stored under the old key unread.
        putString("MAIN_SERVER", server);
    }

    /**
     * Возвращает основной OVPN‑сервер (IP или hostname).
     */
    public String getMainServer() {
        // Returns "" when nothing is stored, so the UDP remote line and the uni route line both
        // pass an empty host to resolveIpv4.
        return getString("MAIN_SERVER", "");
    }

    /**
     * Сохраняет имя основного сервера.
     */
    public void setMainServerName(String name) {
        putString("MAIN_SERVER_NAME", name);
    }

    /**
     * Возвращает имя основного сервера.
     */
    public String getMainServerName() {
        return getString("MAIN_SERVER_NAME", "");
    }

    /**
     * Хост сервера для режима SSL/TLS.
     */
    public void setHostServer(String host) {
        putString("HOST_SERVER", host);
    }

    /**
     * Хост сервера для режима SSL/TLS.
     */
    public String getHostServer() {
        return getString("HOST_SERVER", "");
    }

    /**
     * Удалённый сервер: хост HTTP‑прокси и адрес `remote` по умолчанию.
     */
    public void setRemoteServer(String server) {
        putString("REMOTE_SERVER", server);
    }

    /**
     * Удалённый сервер: хост HTTP‑прокси и адрес `remote` по умолчанию.
     */
    public String getRemoteServer() {
        return getString("REMOTE_SERVER", "");
    }

    /**
     * Squid/HTTP‑прокси в виде host:port.
     */
    public void setSquidProxy(String proxy) {
        putString("SQUID_PROXY", proxy);
    }

    /**
     * Squid/HTTP‑прокси в виде host:port.
     */
    public String getSquidProxy() {
        return getString("SQUID_PROXY", "");
    }

    /**
     * Хост SNI‑сервера.
     */
    public void setSniHost(String host) {
        putString("SNI_HOST", host);
    }

    /**
     * Хост SNI (только имя) без порта.
     */
    public String getSniHostName() {
        // Keeps the text before the first colon, so "sni.host:443" gives "sni.host"; a value with
        // no colon, including the "" default, is returned whole.
        return getSniHost().split(":")[0];
    }

    /**
     * Хост для HTTP‑заголовков прокси.
     */
    public void setDirectHost(String host) {
        // Stores the value unchanged; it is only read back through getDirectHostDecoded, which
        // passes it through HexCodec.decodeHex.
        putString("DIRECT_HOST", host);
    }

    public void setSquid(String value) {
        // Uses the separate key "SQUID"; getSquidHost and getSquidPort read "SQUID_PROXY" instead,
        // so this value does not affect them.
        putString("SQUID", value);
    }

    public String getSquid() {
        return getString("SQUID", "");
    }

    /**
     * Имя хоста из строки squidProxy (до двоеточия).
     */
    public String getSquidHost() {
        // Same split as getSniHostName, applied to the SQUID_PROXY string; "proxy.host:8080" gives
        // "proxy.host".
        return getSquidProxy().split(":")[0];
    }

    /**
     * Порт из строки squidProxy (после двоеточия).
     */
    public int getSquidPort() {
        // Parses the text after the first colon, so "proxy.host:8080" gives 8080. A value with no
        // colon, including the "" default, throws ArrayIndexOutOfBoundsException, and a
        // non-numeric port throws NumberFormatException; getConfig reads it only for the direct
        // and fallback modes.
        return Integer.valueOf(getSquidProxy().split(":")[1]);
    }

    /**
     * Дополнительная строка, добавляемая в конфигурацию OpenVPN.
     */
    public void setOvpnAdd(String value) {
        // Whatever is stored here is copied into the generated config as one raw line by the
        // direct and fallback option blocks.
        putString("OVPN_ADD", value);
    }

    /**
     * Дополнительная строка, добавляемая в конфигурацию OpenVPN.
     */
    public String getOvpnAdd() {
        return getString("OVPN_ADD", "");
    }

    /**
     * Значение после хоста в строке `remote` для TCP‑режимов.
     */
    public void setOvpnTcp(String value) {
        putString("OVPN_TCP", value);
    }

    /**
     * Значение после хоста в строке `remote` для TCP‑режимов.
     */
    public String getOvpnTcp() {
        return getString("OVPN_TCP", "");
    }

    /**
     * Значение после хоста в строке `remote` для UDP‑режима.
     */
    public void setOvpnUdp(String value) {
        putString("OVPN_UDP", value);
    }

    /**
     * Значение после хоста в строке `remote` для UDP‑режима.
     */
    public String getOvpnUdp() {
        return getString("OVPN_UDP", "");
    }

    /**
     * Значение после хоста в строке `remote` для SSL/TLS‑режима.
     */
    public void setOvpnSsl(String value) {
        putString("OVPN_SSL", value);
    }

    /**
     * Значение после хоста в строке `remote` для SSL/TLS‑режима.
     */
    public String getOvpnSsl() {
        return getString("OVPN_SSL", "");
    }

    public void setOvpnCustom(String value) {
        putString("OVPN_CUSTOM", value);
    }

    public String getOvpnCustom() {
        return getString("OVPN_CUSTOM", "");
    }

    // ssl/tls
    /**
     * Включить режим SSL/TLS (true) или иной способ подключения (false).
     */
    public void setUseSslTls(boolean value) {
        // Nothing clears the other mode flags when one is set. buildServerLine checks UDP, then
        // SSL/TLS, then HTTP-TCP or direct, while buildOvpnOptions checks UDP, then direct, then
        // SSL/TLS or HTTP-TCP. With both SSL/TLS and direct on, the remote line comes from the
        // SSL/TLS branch but the options come from the direct block.
        putBoolean("use_ssl_tls", value);
    }

    /**
     * Возвращает, включён ли режим SSL/TLS.
     */
    public boolean isUseSslTls() {
        return getBoolean("use_ssl_tls", false);
    }

    // udp method
    /**
     * Включить режим UDP (true) или иной способ подключения (false).
     */
    public void setUseUdpMethod(boolean value) {
        putBoolean("use_udp_method", value);
    }

    /**
     * Возвращает, включён ли режим UDP.
     */
    public boolean isUseUdpMethod() {
        return getBoolean("use_udp_method", false);
    }

    // http tcp
    /**
     * Включить режим HTTP‑TCP (через http‑proxy).
     */
    public void setUseHttpTcp(boolean value) {
        putBoolean("use_http_tcp", value);
    }

    /**
     * Возвращает, включён ли режим HTTP‑TCP.
     */
    public boolean isUseHttpTcp() {
        return getBoolean("use_http_tcp", false);
    }

    // direct method
    /**
     * Включить прямой режим.
     */
    public void setUseDirectMethod(boolean value) {
        putBoolean("use_direct_method", value);
    }

    /**
     * Возвращает, включён ли прямой режим.
     */
    public boolean isUseDirectMethod() {
        return getBoolean("use_direct_method", false);
    }

    // reconnect mode
    /**
     * Флаг режима переподключения.
     */
    public void setReconnectMode(boolean value) {
        putBoolean("reconnect_mode", value);
    }

    /**
     * Возвращает, включён ли режим переподключения.
     */
    public boolean isReconnectMode() {
        return getBoolean("reconnect_mode", false);
    }

    /**
     * Собирает адрес и порт для строки `remote` в зависимости от режима.
     */
    private String buildServerLine(String hostPort) {
        StringBuffer config = new StringBuffer();
        // UDP is checked first, so it wins over every other flag. With main server "vpn.host"
        // resolving to an IPv4 address A and OVPN_UDP "53", the result is "A 53". If resolution
        // fails, the result is "vpn.host 53".
        if (isUseUdpMethod()) {
            config.append(resolveIpv4(getMainServer()) + " " + getOvpnUdp());
        } else if (isUseSslTls()) {
            // The SSL/TLS host is used as stored, with no DNS lookup, unlike the UDP branch.
            config.append(getHostServer() + " " + getOvpnSsl());
        } else if (isUseHttpTcp() || isUseDirectMethod()) {
            // hostPort, which getConfig fills with the remote server, is resolved to IPv4 only
            // when the uni flag is on; otherwise it is used verbatim before the TCP value.
            config.append((isUni() ? resolveIpv4(hostPort) : hostPort)
                + " " + getOvpnTcp());
        } else {
            // Reached when no mode flag is set; it gives the same text as the branch above with
            // uni off, but reads the remote server directly rather than hostPort.
            config.append(getRemoteServer() + " " + getOvpnTcp());
        }
        return config.toString();
    }

    /**
     * Находит первый IPv4‑адрес из массива адресов (или {@code null}).
     */
    public static Inet4Address firstIpv4(InetAddress[] addrs) {
        // Returns the first IPv4 entry in array order, skipping IPv6 ones; an empty array or one
        // holding only IPv6 addresses gives null.
        for (InetAddress addr : addrs)
            if (addr instanceof Inet4Address)
                return (Inet4Address) addr;
        return null;
    }

    /**
     * Разрешает хост в IPv4‑адрес; при неудаче возвращает исходную строку.
     */
    public String resolveIpv4(String host) {
        // Starting from an empty array means a failed lookup leaves no addresses. firstIpv4 then
        // returns null, getHostAddress throws NullPointerException, the second catch takes it, and
        // the original host string is returned unchanged. A host that is already an IPv4 literal
        // comes back as the same address text.
        InetAddress[] ips = new InetAddress[0];
        try {
            // Blocks the calling thread until resolution finishes or fails.
            ips = InetAddress.getAllByName(host); // blocking DNS lookup
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            host = firstIpv4(ips).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * Four shapes of option block: UDP, direct, SSL/TLS or HTTP-TCP (which returns early), and a
     * fallback identical to direct. Only the direct and fallback blocks reach the two Keep-Alive
     * headers at the end.
     */
    private StringBuffer buildOvpnOptions(String hostPort, int squidPort) {
        StringBuffer config = new StringBuffer();

        // udp method
        if (isUseUdpMethod()) {
            config.append("proto udp" + "\n");
            config.append("client" + "\n");
            config.append("dev tun" + "\n");
            config.append("nobind" + "\n");
            config.append("resolv-retry infinite" + "\n");
            config.append("tun-mtu 1500" + "\n");
            config.append("tun-mtu-extra 32" + "\n");
            config.append("mssfix 1400" + "\n");
            config.append("auth-user-pass" + "\n");
            config.append("comp-lzo" + "\n");
            config.append("persist-key" + "\n");
            config.append("persist-tun" + "\n");
            config.append("script-security 2" + "\n");
            config.append("keepalive 10 120" + "\n");
            config.append("setenv CLIENT_CERT 0" + "\n");
        } else {
            // direct method
            if (isUseDirectMethod()) {
                config.append("proto tcp" + "\n");
                config.append("comp-lzo" + "\n");
                config.append("client" + "\n");
                config.append("dev tun" + "\n");
                config.append("nobind" + "\n");
                config.append("resolv-retry infinite" + "\n");
                config.append("tun-mtu 1500" + "\n");
                config.append("tun-mtu-extra 32" + "\n");
                config.append("mssfix 1400" + "\n");
                config.append("auth-user-pass" + "\n");
                config.append("comp-lzo" + "\n");
                config.append("persist-key" + "\n");
                config.append("persist-tun" + "\n");
                config.append("script-security 2" + "\n");
                config.append("keepalive 10 120" + "\n");
                config.append("setenv CLIENT_CERT 0" + "\n");
                // When OVPN_ADD is unset, this adds an empty line.
                config.append(getOvpnAdd() + "\n");

                // The proxy host comes from the remote server, but the port comes from SQUID_PROXY
                // through getSquidPort, which throws if that value holds no numeric port after a
                // colon.
                config.append("http-proxy " + getRemoteServer() + " " + getSquidPort() + "\n");
                config.append("http-proxy-retry" + "\n");
                config.append("http-proxy-timeout 5" + "\n");
                // These header values come from StringDecoder.decode and getDirectHostDecoded at
                // build time; the Host and X- headers below repeat the decoded direct host.
                config.append("http-proxy-option CUSTOM-HEADER " + StringDecoder.decode("\u76bc\u76bc\u76bc\u76bc") + "\n");
                config.append("http-proxy-option CUSTOM-HEADER " + StringDecoder.decode("\u76bc\u76bc") + getDirectHostDecoded()
                    + StringDecoder.decode("\u76bc\u76bc") + "\n");
                config.append("http-proxy-option CUSTOM-HEADER Host " + getDirectHostDecoded() + "\n");

                config.append("http-proxy-option CUSTOM-HEADER X-Online-Host " + getDirectHostDecoded() + "\n");
                config.append("http-proxy-option CUSTOM-HEADER X-Forward-Host " + getDirectHostDecoded() + "\n");
            }
            else {
                // ssl/tls
                // http tcp
                if (isUseSslTls() || isUseHttpTcp()) {
                    // With uni on, OpenVPN is pointed at a local proxy on 8080 and gets a host
                    // route that sends the main server's resolved address through net_gateway,
                    // outside the tunnel. If resolution fails, the route line carries the hostname
                    // instead. With uni off, the local proxy port is 1697, the same value getPort
                    // returns.
                    config.append(
                            (isUni())
                                    ?
                                "http-proxy 127.0.0.1 8080" + "\n" +
                                    "route " + this.resolveIpv4(getMainServer()) + " 255.255.255.255 net_gateway\n"
                                : "http-proxy 127.0.0.1 1697" + "\n"
                    );

                    config.append("proto tcp" + "\n");
                    config.append("client" + "\n");
                    config.append("dev tun" + "\n");
                    config.append("resolv-retry infinite" + "\n");
                    config.append("auth-user-pass" + "\n");
                    config.append("comp-lzo" + "\n");
                    config.append("persist-key" + "\n");
                    config.append("persist-tun" + "\n");
                    config.append("script-security 2" + "\n");
                    config.append("keepalive 10 120" + "\n");
                    config.append("setenv CLIENT_CERT 0" + "\n");
                    // Returning here skips the Keep-Alive header lines appended at the end of the
                    // outer else.
                    return config;
                }

                // Fallback when none of UDP, direct, SSL/TLS or HTTP-TCP is set; it emits the same
                // lines as the direct block.
                config.append("proto tcp" + "\n");
                config.append("client" + "\n");
                config.append("dev tun" + "\n");
                config.append("nobind" + "\n");
                config.append("resolv-retry infinite" + "\n");
                config.append("tun-mtu 1500" + "\n");
                config.append("tun-mtu-extra 32" + "\n");
                config.append("mssfix 1400" + "\n");
                config.append("auth-user-pass" + "\n");
                config.append("comp-lzo" + "\n");
                config.append("persist-key" + "\n");
                config.append("persist-tun" + "\n");
                config.append("script-security 2" + "\n");
                config.append("keepalive 10 120" + "\n");
                config.append("setenv CLIENT_CERT 0" + "\n");
                config.append(getOvpnAdd() + "\n");

                config.append("http-proxy " + getRemoteServer() + " " + getSquidPort() + "\n");
                config.append("http-proxy-retry" + "\n");
                config.append("http-proxy-timeout 5" + "\n");
                config.append("http-proxy-option CUSTOM-HEADER " + StringDecoder.decode("\u76bc\u76bc\u76bc\u76bc") + "\n");
                config.append("http-proxy-option CUSTOM-HEADER " + StringDecoder.decode("\u76bc\u76bc") + getDirectHostDecoded()
                    + StringDecoder.decode("\u76bc\u76bc") + "\n");

                config.append("http-proxy-option CUSTOM-HEADER Host " + getDirectHostDecoded() + "\n");

                config.append("http-proxy-option CUSTOM-HEADER X-Online-Host " + getDirectHostDecoded() + "\n");
                config.append("http-proxy-option CUSTOM-HEADER X-Forward-Host " + getDirectHostDecoded() + "\n");
            }

            // Only the direct and fallback branches reach these two lines.
            config.append("http-proxy-option CUSTOM-HEADER Connection Keep-Alive" + "\n");
            config.append("http-proxy-option CUSTOM-HEADER Proxy-Connection Keep-Alive" + "\n");
        }
        return config;
    }

    /**
     * Turns hostPort into the mode-specific remote line, then builds the full text from it;
     * squidPort is forwarded unchanged.
     */
    public final String buildEndpointConfig(String hostPort, int squidPort) {
        return this.buildConfig(
            this.buildServerLine(hostPort),
            squidPort
        );
    }

    /**
     * Собирает полный текст `.ovpn`, подставляя:
     * - строку REMOTE,
     * - блок опций OpenVPN,
     * - шаблон {@link VpnTemplates#getTemplate()} и сертификаты из {@link #getCertData()}.
     *
     * @param remoteLine адрес и порт для строки `remote`
     * @param port       порт, передаётся в сборку блока опций
     */
    public final String buildConfig(String remoteLine, int port) {
        // Output order is the remote line, the option block, the template, then the certificate
        // data.
        StringBuffer config = new StringBuffer();

        // remote
        config.append("remote " + remoteLine + " ");
        // The remote line ends with a space before the newline, so remoteLine "host 1194" becomes
        // "remote host 1194 " on its own line.
        config.append("\n");

        // ovpn options
        String host = remoteLine.split(" ")[0];
        config.append(this.buildOvpnOptions(host, port));

        // certificates
        config.append(VpnTemplates.getTemplate());
        config.append(getCertData());
        return config.toString();
    }

    /**
     * Декодированные сертификаты из настроек (CertData).
     */
    public final StringBuffer getCertData() {
        // Reads through the static instance rather than this, which is the same object because
        // getInstance only ever creates one; the hex decoding runs on every call.
        return new StringBuffer()
            .append(HexCodec.decodeHex(instance.getString("CertData", "")));
    }

    /**
     * Текущая конфигурация .ovpn (на основании текущих настроек).
     */
    public final String getConfig() {
        // The squid port is read only for the modes that use it; UDP, SSL/TLS and HTTP-TCP build
        // without one.
        return this.buildEndpointConfig(
            getRemoteServer(),
            isUseUdpMethod() || isUseSslTls() || isUseHttpTcp() ? 0 : getSquidPort()
        );
    }

    // LOGS & DETAILS
    /**
     * Информационный текст.
     */
    public void setInformation(String value) {
        putString("INFORMATION", value);
    }

    /**
     * Логи payload.
     */
    public void setPayloadLogs(String value) {
        putString("PAYLOAD_LOGS", value);
    }

    /**
     * SNI‑логи.
     */
    public void setSniLogs(String value) {
        putString("SNI_LOGS", value);
    }

    /**
     * Сообщения разработчика.
     */
    public String getDevMsg() {
        return getString("DEVMSG", "");
    }

    // Control
    /**
     * Признак остановки VPN.
     */
    public boolean isStopVpn() {
        return getBoolean("JX_STOPVPN", false);
    }

    public void setChange(boolean value) {
        putBoolean("JX_CHANGE", value);
    }

    public boolean isChange() {
        return getBoolean("JX_CHANGE", false);
    }

    public void setCustom(boolean value) {
        putBoolean("JX_CUSTOM", value);
    }

    public boolean isCustom() {
        return getBoolean("JX_CUSTOM", false);
    }

    public void setJxF(boolean value) {
        putBoolean("JX_F", value);
    }

    public boolean isJxF() {
        return getBoolean("JX_F", false);
    }

    public void setStc(boolean value) {
        putBoolean("JX_STC", value);
    }

    public boolean isStc() {
        return getBoolean("JX_STC", false);
    }

    public void setSi(boolean value) {
        putBoolean("JX_SI", value);
    }

    public boolean isSi() {
        return getBoolean("JX_SI", false);
    }

    public void setAuto(boolean value) {
        putBoolean("JX_AUTO", value);
    }

    public boolean isAuto() {
        return getBoolean("JX_AUTO", false);
    }

    public void setInter(boolean value) {
        putBoolean("JX_INTER", value);
    }

    /**
     * Reads as true when never set, unlike most flags here, which default to false.
     */
    public boolean isInter() {
        return getBoolean("JX_INTER", true);
    }

    public boolean isGuard() {
        return getBoolean("JX_GUARD", false);
    }

    public void setStats(boolean value) {
        putBoolean("JX_STATS", value);
    }

    public boolean isVirus() {
        return getBoolean("JX_VIRUS", false);
    }

    public void setXFirst(boolean val) {
        putBoolean("JX_XFIRST", val);
    }

    public boolean isXFirst() {
        // Also defaults to true when unset.
        return getBoolean("JX_XFIRST", true);
    }

    public void setWss(boolean val) {
        putBoolean("JX_WSS", val);
    }

    public boolean isWss() {
        return getBoolean("JX_WSS", false);
    }

    public void setXSocks(boolean val) {
        putBoolean("JX_XSOCKS", val);
    }

    public boolean isXSocks() {
        return getBoolean("JX_XSOCKS", false);
    }

    // SOCKS5 Proxy Data

    // Additional
    public void setUploadX(String val) {
        putString("UPLOADX", val);
    }

    public String getUploadX() {
        // Both this and getDownl return the string "1" when nothing is stored.
        return getString("UPLOADX", "1");
    }

    public void setDownl(String val) {
        putString("DOWNL", val);
    }

    public String getDownl() {
        return getString("DOWNL", "1");
    }

    public void setSocksUser(String val) {
        putString("SOCKSuser", val);
    }

    public String getSocksUser() {
        return this.getString("SOCKSuser", "");
    }

    public void setSocksPass(String val) {
        putString("SOCKSpass", val);
    }

    public String getSocksPass() {
        return this.getString("SOCKSpass", "");
    }

    public void setSocks5(boolean val) {
        putBoolean("JX_SOCKS5", val);
    }

    public boolean isSocks5() {
        return getBoolean("JX_SOCKS5", false);
    }

    public void setSocksValidity(String val) {
        putString("SOCKSValidity", val);
    }

    public String getSocksValidity() {
        // The default text is returned only while the key has never been written.
        return this.getString("SOCKSValidity", "Validity: -- Days Left");
    }

    public void setSocksStatus(String val) {
        putString("SOCKSTAT", val);
    }

    public String getSocksStatus() {
        return this.getString("SOCKSTAT", "Connecting");
    }

    public void setRoot(boolean root) {
        putBoolean("JXROOT", root);
    }

    public boolean isRoot() {
        return getBoolean("JXROOT", false);
    }

    public void setNotif(boolean val) {
        putBoolean("JXNOTIF", val);
    }

    public boolean isNotif() {
        return getBoolean("JXNOTIF", false);
    }

    public void setNew(boolean val) {
        putBoolean("JXNEW", val);
    }

    public boolean isNew() {
        return getBoolean("JXNEW", false);
    }

    public void setNative(boolean val) {
        putBoolean("JX_NATIVE", val);
    }

    public boolean isNative() {
        // Defaults to true when never written.
        return getBoolean("JX_NATIVE", true);
    }

    public void setUni(boolean val) {
        putBoolean("JX_UNI", val);
    }

    public boolean isUni() {
        // Read by buildServerLine and buildOvpnOptions to choose between a resolved or a literal
        // remote host, and between the 8080 or 1697 local proxy.
        return getBoolean("JX_UNI", false);
    }

    public void setRew(boolean val) {
        putBoolean("JX_REW", val);
    }

    public boolean isRew() {
        // Defaults to true when never written.
        return getBoolean("JX_REW", true);
    }

    public void setXM(String val) {
        putString("X_M", val);
    }

    public String getXM() {
        return getString("X_M", "");
    }

    public void setAdmin(String val) {
        putString("ADMIN", val);
    }

    public String getAdmin() {
        return getString("ADMIN", "");
    }

    public void setCpr(String val) {
        putString("CPR", val);
    }

    public String getCpr() {
        return getString("CPR", "");
    }

    public void setCpayload(String val) {
        putString("CPAYLOAD", val);
    }

    public String getCpayload() {
        return getString("CPAYLOAD", "");
    }

    public void setCserver(String val) {
        putString("CSERVER", val);
    }

    public String getCserver() {
        return getString("CSERVER", "");
    }

    public void setCuser(String val) {
        putString("CUSER", val);
    }

    public String getCuser() {
        return getString("CUSER", "");
    }

    public void setCpass(String val) {
        putString("CPASS", val);
    }

    public String getCpass() {
        return getString("CPASS", "");
    }

    public void setCrp(String val) {
        putString("CRP", val);
    }

    public String getCrp() {
        return getString("CRP", "");
    }

    public void setCsni(String val) {
        putString("CSNI", val);
    }

    public String getCsni() {
        return getString("CSNI", "");
    }

    public void setECat(String val) {
        putString("E_CAT", val);
    }

    public String getECat() {
        return getString("E_CAT", "auth.php");
    }

    public void setEFx(String val) {
        putString("E_FX", val);
    }

    public String getEFx() {
        return getString("E_FX", "1024");
    }

    public void setEJx(String val) {
        putString("E_JX", val);
    }

    public String getEJx() {
        return getString("E_JX", "1000902");
    }

    public int getEJxInt() {
        // Parses the stored string each call, so the default gives 1000902; a non-numeric stored
        // value throws NumberFormatException.
        return Integer.valueOf(getEJx());
    }

    public int getEFxInt() {
        // Same parsing as getEJxInt; the default "1024" gives 1024.
        return Integer.valueOf(getEFx());
    }

    public void setTimer(String val) {
        putString("E_TIMER", val);
    }

    /**
     * Таймер в секундах (строкой).
     */
    public String getTimer() {
        return getString("E_TIMER", "45");
    }

    /**
     * Таймер в миллисекундах: к строке секунд дописывается "000".
     */
    public int getTimerMillis() {
        // Turns seconds into milliseconds by appending text, not by multiplying: "45" gives 45000.
        // An empty value gives "000", which is 0. "2147484" gives "2147484000", which is over the
        // int range and throws NumberFormatException.
        return Integer.valueOf(getTimer() + "000");
    }

    public void setCountdown(String val) {
        putString("E_COUNTDOWN", val);
    }

    /**
     * Обратный отсчёт; по умолчанию равен значению таймера.
     */
    public String getCountdown() {
        // The fallback is computed from the timer on every call, so an unset countdown follows
        // later changes to the timer.
        return getString("E_COUNTDOWN", getTimer());
    }

    public String getSniHost() {
        return getString("SNI_HOST", "");
    }

    public void setRw(String val) {
        putString("RW", val);
    }

    public String getRw() {
        return getString("RW", "196608");
    }

    public void setPayload(String val) {
        putString("PAYLOAD", val);
    }

    public String getPayload() {
        return getString("PAYLOAD", "");
    }

    /**
     * Хост для HTTP‑заголовков прокси после декодирования.
     */
    public String getDirectHostDecoded() {
        // Decodes on each read; an unset key passes "" to HexCodec.decodeHex.
        return HexCodec.decodeHex(getString("DIRECT_HOST", ""));
    }

    public void setDefHost(String val) {
        putString("DEF_HOST", val);
    }

    public int getReadBufferSize() {
        // 32 * 1024 is 32768; the value is fixed and not stored in preferences.
        return 32 * 1024;
    }

    public int getWriteBufferSize() {
        // 16 * 1024 is 16384, also fixed.
        return 16 * 1024;
    }

    // CORE

    public void setConState(boolean value) {
        putBoolean("JX_CON_STATE", value);
    }

    /**
     * Порт локального HTTP‑прокси.
     */
    public int getPort() {
        // Must match the 1697 written in the non-uni http-proxy line of buildOvpnOptions, because
        // that line points OpenVPN at this local port.
        return 1697;
    }

    public boolean getBoolean(String k, boolean d) {
        // Throws NullPointerException if init has not run, since prefs is still null.
        return prefs.getBoolean(k, d);
    }

    public String getString(String k, String d) {
        return prefs.getString(k, d);
    }

    public void putBoolean(String k, boolean v) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after sees the new value.
        prefs.edit().putBoolean(k, v).apply();
    }

    public void putString(String k, String v) {
        prefs.edit().putString(k, v).apply();
    }
}
