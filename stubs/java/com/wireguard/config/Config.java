// Stand-in for the WireGuard tunnel library's Config, written from the SDK's calls.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A WireGuard configuration in wg-quick form: one [Interface] section and any number of [Peer]
 * sections. Attribute names are matched ignoring case; values are checked and kept in a
 * normalised form, so {@link #toWgQuickString()} gives text that parses back to the same config.
 */
public final class Config {

    private enum Kind { KEY, LIST, ADDRESS_LIST, PORT, MTU, KEEPALIVE, ENDPOINT }

    private static final class Attribute {
        final String name;
        final Kind kind;

        Attribute(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }
    }

    private static final Map<String, Attribute> INTERFACE_ATTRIBUTES = attributes(
            new Attribute("Address", Kind.ADDRESS_LIST),
            new Attribute("DNS", Kind.LIST),
            new Attribute("ExcludedApplications", Kind.LIST),
            new Attribute("IncludedApplications", Kind.LIST),
            new Attribute("ListenPort", Kind.PORT),
            new Attribute("MTU", Kind.MTU),
            new Attribute("PrivateKey", Kind.KEY));

    private static final Map<String, Attribute> PEER_ATTRIBUTES = attributes(
            new Attribute("AllowedIPs", Kind.ADDRESS_LIST),
            new Attribute("Endpoint", Kind.ENDPOINT),
            new Attribute("PersistentKeepalive", Kind.KEEPALIVE),
            new Attribute("PresharedKey", Kind.KEY),
            new Attribute("PublicKey", Kind.KEY));

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]+");

    private final Map<String, String> interfaceSection;
    private final List<Map<String, String>> peerSections;

    private Config(Map<String, String> interfaceSection, List<Map<String, String>> peerSections) {
        this.interfaceSection = interfaceSection;
        this.peerSections = peerSections;
    }

    private static Map<String, Attribute> attributes(Attribute... attributes) {
        Map<String, Attribute> map = new LinkedHashMap<>();
        for (Attribute attribute : attributes) {
            map.put(attribute.name.toLowerCase(Locale.ROOT), attribute);
        }
        return map;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Map<String, String> interfaceSection = null;
        List<Map<String, String>> peerSections = new ArrayList<>();
        Map<String, String> section = null;
        Map<String, Attribute> sectionAttributes = null;
        String sectionName = null;
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (interfaceSection != null) {
                        throw new BadConfigException("Line " + lineNumber + ": more than one [Interface] section");
                    }
                    interfaceSection = new LinkedHashMap<>();
                    section = interfaceSection;
                    sectionAttributes = INTERFACE_ATTRIBUTES;
                    sectionName = "Interface";
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    section = new LinkedHashMap<>();
                    peerSections.add(section);
                    sectionAttributes = PEER_ATTRIBUTES;
                    sectionName = "Peer";
                } else {
                    throw new BadConfigException("Line " + lineNumber + ": unknown section " + line);
                }
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0) {
                throw new BadConfigException("Line " + lineNumber + ": expected 'Key = Value'");
            }
            if (section == null) {
                throw new BadConfigException("Line " + lineNumber + ": attribute outside of a section");
            }
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            Attribute attribute = sectionAttributes.get(key.toLowerCase(Locale.ROOT));
            if (attribute == null) {
                throw new BadConfigException("Line " + lineNumber + ": unknown attribute " + key + " in [" + sectionName + "]");
            }
            put(section, attribute, value, lineNumber);
        }
        if (interfaceSection == null) {
            throw new BadConfigException("Missing [Interface] section");
        }
        if (!interfaceSection.containsKey("PrivateKey")) {
            throw new BadConfigException("[Interface] has no PrivateKey");
        }
        if (interfaceSection.containsKey("IncludedApplications") && interfaceSection.containsKey("ExcludedApplications")) {
            throw new BadConfigException("[Interface] cannot have both IncludedApplications and ExcludedApplications");
        }
        for (Map<String, String> peer : peerSections) {
            if (!peer.containsKey("PublicKey")) {
                throw new BadConfigException("[Peer] has no PublicKey");
            }
        }
        return new Config(interfaceSection, peerSections);
    }

    private static void put(Map<String, String> section, Attribute attribute, String value, int lineNumber)
            throws BadConfigException {
        String where = "Line " + lineNumber + ": " + attribute.name;
        switch (attribute.kind) {
            case LIST:
            case ADDRESS_LIST: {
                List<String> items = new ArrayList<>();
                String previous = section.get(attribute.name);
                if (previous != null) {
                    items.add(previous);
                }
                for (String item : value.split(",")) {
                    item = item.trim();
                    if (item.isEmpty()) {
                        continue;
                    }
                    if (attribute.kind == Kind.ADDRESS_LIST && !isAddressWithPrefix(item)) {
                        throw new BadConfigException(where + ": invalid address " + item);
                    }
                    if (item.chars().anyMatch(Character::isWhitespace)) {
                        throw new BadConfigException(where + ": invalid value " + item);
                    }
                    items.add(item);
                }
                if (!items.isEmpty()) {
                    section.put(attribute.name, String.join(", ", items));
                }
                return;
            }
            default:
                break;
        }
        if (section.containsKey(attribute.name)) {
            throw new BadConfigException(where + " is given twice");
        }
        switch (attribute.kind) {
            case KEY:
                if (!isKey(value)) {
                    throw new BadConfigException(where + ": not a base64 32-byte key");
                }
                break;
            case PORT:
                value = String.valueOf(parseNumber(value, 0, 65535, where));
                break;
            case MTU:
                value = String.valueOf(parseNumber(value, 576, 65535, where));
                break;
            case KEEPALIVE:
                if (value.equalsIgnoreCase("off")) {
                    value = "0";
                }
                value = String.valueOf(parseNumber(value, 0, 65535, where));
                break;
            case ENDPOINT:
                if (!isEndpoint(value)) {
                    throw new BadConfigException(where + ": expected host:port, got " + value);
                }
                break;
            default:
                break;
        }
        section.put(attribute.name, value);
    }

    private static int parseNumber(String value, int min, int max, String where) throws BadConfigException {
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new BadConfigException(where + ": expected a number from " + min + " to " + max + ", got " + value);
    }

    private static boolean isKey(String value) {
        try {
            return value.length() == 44 && Base64.getDecoder().decode(value).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isAddressWithPrefix(String value) {
        int slash = value.indexOf('/');
        String address = slash < 0 ? value : value.substring(0, slash);
        int maxPrefix;
        if (IPV4.matcher(address).matches()) {
            maxPrefix = 32;
        } else if (address.indexOf(':') >= 0 && IPV6.matcher(address).matches()) {
            maxPrefix = 128;
        } else {
            return false;
        }
        if (slash < 0) {
            return true;
        }
        try {
            int prefix = Integer.parseInt(value.substring(slash + 1));
            return prefix >= 0 && prefix <= maxPrefix;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isEndpoint(String value) {
        int colon = value.lastIndexOf(':');
        if (colon <= 0) {
            return false;
        }
        String host = value.substring(0, colon);
        if (host.startsWith("[")) {
            if (!host.endsWith("]") || host.length() < 3) {
                return false;
            }
        } else if (host.indexOf(':') >= 0) {
            return false;
        }
        try {
            int port = Integer.parseInt(value.substring(colon + 1));
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The configuration as wg-quick text, attributes in a fixed order.
     */
    public String toWgQuickString() {
        StringBuilder text = new StringBuilder("[Interface]\n");
        appendSection(text, interfaceSection, INTERFACE_ATTRIBUTES);
        for (Map<String, String> peer : peerSections) {
            text.append("\n[Peer]\n");
            appendSection(text, peer, PEER_ATTRIBUTES);
        }
        return text.toString();
    }

    private static void appendSection(StringBuilder text, Map<String, String> section, Map<String, Attribute> attributes) {
        for (Attribute attribute : attributes.values()) {
            String value = section.get(attribute.name);
            if (value != null) {
                text.append(attribute.name).append(" = ").append(value).append('\n');
            }
        }
    }
}
