package com.motorola.messaging.vcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCard 2.1 and 3.0 text into VCardEntry objects: FN, N, TEL, URL and GEO, with folded
 * lines, quoted-printable and base64 values, CHARSET parameters and 3.0 escapes.
 */
public class VCardEntryConstructor {

    private final List<VCardEntry> mEntries = new ArrayList<VCardEntry>();
    private VCardEntry mCurrent;

    /**
     * Reads every card of the stream; a later call adds to the entries.
     */
    public List<VCardEntry> parse(InputStream in) throws IOException {
        String text = new String(readAll(in), StandardCharsets.ISO_8859_1);
        for (String line : unfold(text)) {
            handleLine(line);
        }
        return mEntries;
    }

    public List<VCardEntry> getEntries() {
        return mEntries;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Joins a line starting with a space or tab to the one before (3.0 folding), and a
     * quoted-printable line ending in "=" to the one after (soft line break).
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        boolean softBreak = false;
        for (String raw : text.split("\r\n|\r|\n", -1)) {
            if (current != null && softBreak) {
                current.setLength(current.length() - 1);
                current.append(raw);
            } else if (current != null && raw.length() > 0
                    && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                current.append(raw.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
            String upper = current.toString().toUpperCase(Locale.ROOT);
            int colon = current.indexOf(":");
            softBreak = colon > 0 && upper.substring(0, colon).contains("QUOTED-PRINTABLE")
                    && current.length() > 0 && current.charAt(current.length() - 1) == '=';
        }
        if (current != null && current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    private void handleLine(String line) throws UnsupportedEncodingException {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String[] nameAndParams = line.substring(0, colon).split(";");
        String name = nameAndParams[0].trim().toUpperCase(Locale.ROOT);
        // A property may carry a group prefix: "item1.TEL".
        name = name.substring(name.lastIndexOf('.') + 1);
        String rawValue = line.substring(colon + 1);

        String encoding = null;
        String charset = "UTF-8";
        List<String> types = new ArrayList<String>();
        for (int i = 1; i < nameAndParams.length; i++) {
            String param = nameAndParams[i].trim();
            int eq = param.indexOf('=');
            boolean bareEncoding = eq < 0 && (param.equalsIgnoreCase("QUOTED-PRINTABLE")
                    || param.equalsIgnoreCase("BASE64"));
            String key = bareEncoding ? "ENCODING"
                    : eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = eq < 0 ? param : param.substring(eq + 1).trim();
            if (key.equals("ENCODING")) {
                encoding = value.toUpperCase(Locale.ROOT);
            } else if (key.equals("CHARSET")) {
                charset = value;
            } else if (key.equals("TYPE")) {
                for (String type : value.split(",")) {
                    types.add(type.toUpperCase(Locale.ROOT));
                }
            }
        }

        if (name.equals("BEGIN") && rawValue.trim().equalsIgnoreCase("VCARD")) {
            mCurrent = new VCardEntry();
            return;
        }
        if (mCurrent == null) {
            return;
        }
        if (name.equals("END") && rawValue.trim().equalsIgnoreCase("VCARD")) {
            mEntries.add(mCurrent);
            mCurrent = null;
            return;
        }

        String value = decode(rawValue, encoding, charset);
        if (name.equals("FN")) {
            mCurrent.setFormattedName(unescape(value).trim());
        } else if (name.equals("N")) {
            mCurrent.setStructuredName(buildName(splitStructured(value)));
        } else if (name.equals("TEL")) {
            String number = unescape(value).trim();
            if (number.length() > 0) {
                boolean primary = types.contains("PREF");
                types.remove("PREF");
                mCurrent.addPhone(new VCardEntry.PhoneData(number,
                        types.isEmpty() ? null : types.get(0), primary));
            }
        } else if (name.equals("URL")) {
            mCurrent.addWebsite(new VCardEntry.WebsiteData(unescape(value).trim()));
        } else if (name.equals("GEO")) {
            // 3.0 separates the coordinates with ";", 2.1 with ",".
            String[] coordinates = value.split("[;,]");
            if (coordinates.length == 2) {
                mCurrent.setGeoData(new VCardEntry.GeoData(coordinates[0].trim(),
                        coordinates[1].trim()));
            }
        }
    }

    /**
     * The raw value was read as ISO-8859-1, so its chars are the bytes.
     */
    private static String decode(String rawValue, String encoding, String charset)
            throws UnsupportedEncodingException {
        byte[] bytes;
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < rawValue.length(); i++) {
                char c = rawValue.charAt(i);
                if (c == '=' && i + 3 <= rawValue.length()) {
                    try {
                        out.write(Integer.parseInt(rawValue.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    } catch (NumberFormatException e) {
                        // Not an escape: kept as it is.
                    }
                }
                out.write((byte) c);
            }
            bytes = out.toByteArray();
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            bytes = android.util.Base64.decode(rawValue, android.util.Base64.DEFAULT);
        } else {
            bytes = rawValue.getBytes(StandardCharsets.ISO_8859_1);
        }
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits a structured value on ";" that is not escaped.
     */
    private static List<String> splitStructured(String value) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                field.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                fields.add(unescape(field.toString()));
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(unescape(field.toString()));
        return fields;
    }

    /**
     * N is family;given;middle;prefix;suffix: the name reads prefix given middle family suffix.
     */
    private static String buildName(List<String> fields) {
        int[] order = {3, 1, 2, 0, 4};
        StringBuilder name = new StringBuilder();
        for (int index : order) {
            if (index < fields.size() && fields.get(index).trim().length() > 0) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(fields.get(index).trim());
            }
        }
        return name.toString();
    }

    /** Undoes the text escapes of vCard and vCalendar values: \n, \, \; and \\. */
    public static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
