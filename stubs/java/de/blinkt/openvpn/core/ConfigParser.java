// Stand-in for the OpenVPN library's ConfigParser, written from the SDK's calls.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads an OpenVPN configuration (.ovpn text) and turns it into a VpnProfile. It takes the
 * directives the SDK reads back: remote, port, proto, ca and auth-user-pass. Other directives are
 * kept by name but not used.
 */
public class ConfigParser {

    /** The port and protocol OpenVPN uses when a configuration names none. */
    private static final String DEFAULT_PORT = "1194";
    private static final String DEFAULT_PROTO = "udp";

    private final List<List<String>> directives = new ArrayList<>();
    private final Map<String, String> inlineBlocks = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                inlineBlocks.put(tag, readInlineBlock(lines, tag));
                continue;
            }
            directives.add(splitArguments(line));
        }
    }

    public VpnProfile convertProfile() throws IOException {
        VpnProfile profile = new VpnProfile(null);
        List<String> port = last("port");
        String defaultPort = port != null && port.size() > 1 ? port.get(1) : DEFAULT_PORT;
        List<String> proto = last("proto");
        boolean defaultUdp = isUdp(proto != null && proto.size() > 1 ? proto.get(1) : DEFAULT_PROTO);

        List<Connection> connections = new ArrayList<>();
        for (List<String> directive : directives) {
            if (!directive.get(0).equals("remote")) {
                continue;
            }
            if (directive.size() < 2) {
                throw new IOException("remote without a server");
            }
            Connection connection = new Connection();
            connection.mServerName = directive.get(1);
            connection.mServerPort = directive.size() > 2 ? directive.get(2) : defaultPort;
            connection.mUseUdp = directive.size() > 3 ? isUdp(directive.get(3)) : defaultUdp;
            connections.add(connection);
        }
        if (connections.isEmpty()) {
            // Without a remote the profile still has one entry, for the server to be set later.
            Connection connection = new Connection();
            connection.mServerPort = defaultPort;
            connection.mUseUdp = defaultUdp;
            connections.add(connection);
        }
        profile.mConnections = connections.toArray(new Connection[0]);
        profile.mServerName = profile.mConnections[0].mServerName;
        profile.mServerPort = profile.mConnections[0].mServerPort;
        profile.mUseUdp = profile.mConnections[0].mUseUdp;

        if (inlineBlocks.containsKey("ca")) {
            profile.mCaFilename = "[[INLINE]]" + inlineBlocks.get("ca");
        } else if (last("ca") != null && last("ca").size() > 1) {
            profile.mCaFilename = last("ca").get(1);
        }
        profile.mAuthUserPass = last("auth-user-pass") != null;
        return profile;
    }

    private List<String> last(String name) {
        List<String> found = null;
        for (List<String> directive : directives) {
            if (directive.get(0).equals(name)) {
                found = directive;
            }
        }
        return found;
    }

    private static boolean isUdp(String proto) throws IOException {
        String value = proto.toLowerCase(Locale.ROOT);
        if (value.startsWith("udp")) {
            return true;
        }
        if (value.startsWith("tcp")) {
            return false;
        }
        throw new IOException("Unsupported proto: " + proto);
    }

    private static String readInlineBlock(BufferedReader lines, String tag) throws IOException {
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.trim().equals("</" + tag + ">")) {
                return content.toString();
            }
            content.append(line).append('\n');
        }
        throw new IOException("Missing </" + tag + ">");
    }

    /**
     * Splits a directive line into its words. Quotes group words with spaces, a backslash escapes
     * the next character inside double quotes, and a # or ; outside quotes starts a comment.
     */
    private static List<String> splitArguments(String line) throws IOException {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else if (c == '\\' && quote == '"' && i + 1 < line.length()) {
                    current.append(line.charAt(++i));
                } else {
                    current.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (current != null) {
                    arguments.add(current.toString());
                    current = null;
                }
            } else if ((c == '#' || c == ';') && current == null) {
                break;
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                if (c == '"' || c == '\'') {
                    quote = c;
                } else {
                    current.append(c);
                }
            }
        }
        if (quote != 0) {
            throw new IOException("Unclosed quote in: " + line);
        }
        if (current != null) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
