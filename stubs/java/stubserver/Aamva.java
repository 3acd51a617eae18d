// Parser of the AAMVA DL/ID card design standard's PDF417 text (versions 1 to 10), used by the stand-in
// processing and Connect services in place of the real service's barcode reading. It turns the DL or ID
// subfile's data elements into the keys that DriversLicenseCard reads (Id, NameLast, Address, DateOfBirth4...).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Aamva {

    private static final Pattern HEADER = Pattern.compile("(ANSI ?|AAMVA)(\\d{6})(\\d{2})");
    private static final Pattern ELEMENT = Pattern.compile("D[A-Z]{2}");

    private Aamva() {
    }

    /** The data elements (e.g. DAQ -> licence number) of the DL or ID subfile, or null when the text is not AAMVA. */
    static Map<String, String> elements(String text) {
        if (text == null) {
            return null;
        }
        Matcher header = HEADER.matcher(text);
        if (!header.find()) {
            return null;
        }
        int version = Integer.parseInt(header.group(3));
        // Version 1 has no jurisdiction version; then come the number of entries and 10-character
        // designators: subfile type, offset and length.
        int pos = header.end() + (version >= 2 ? 2 : 0);
        int start = -1;
        String type = null;
        if (pos + 2 <= text.length() && text.substring(pos, pos + 2).matches("\\d\\d")) {
            int entries = Integer.parseInt(text.substring(pos, pos + 2));
            pos += 2;
            for (int i = 0; i < entries && pos + 10 <= text.length(); i++, pos += 10) {
                String t = text.substring(pos, pos + 2);
                if ((t.equals("DL") || t.equals("ID")) && type == null) {
                    type = t;
                    String offset = text.substring(pos + 2, pos + 6);
                    if (offset.matches("\\d{4}")) {
                        int o = Integer.parseInt(offset);
                        // Offsets count from the compliance indicator "@"; many cards get them wrong.
                        int at = Math.max(0, text.indexOf('@'));
                        if (text.startsWith(t, at + o)) {
                            start = at + o;
                        }
                    }
                }
            }
        }
        if (type == null) {
            return null;
        }
        if (start < 0) {
            start = text.indexOf(type, pos);
            if (start < 0) {
                return null;
            }
        }
        Map<String, String> elements = new LinkedHashMap<>();
        String subfile = text.substring(start + 2);
        for (String field : subfile.split("[\\n\\r\\x1e]")) {
            field = field.trim();
            if (field.startsWith("Z")) {
                // A jurisdiction-specific subfile (ZA.., ZC..) follows; its elements are not the card's.
                break;
            }
            if (field.length() >= 3 && ELEMENT.matcher(field.substring(0, 3)).matches()) {
                elements.putIfAbsent(field.substring(0, 3), field.substring(3).trim());
            }
        }
        elements.put("subfile", type);
        return elements;
    }

    /** The DriversLicenseCard fields of an AAMVA text, or an empty map when it is not one. */
    static Map<String, Object> licenceFields(String text) {
        Map<String, Object> card = new LinkedHashMap<>();
        Map<String, String> e = elements(text);
        if (e == null) {
            return card;
        }
        put(card, "Id", e.get("DAQ"));
        String last = first(e, "DCS", "DAB");
        String firstName = first(e, "DAC", "DCT");
        String middle = e.get("DAD");
        String fullName = e.get("DAA");
        if (fullName != null && last == null) {
            // Version 1: "LAST,FIRST,MIDDLE" (or "$" separated).
            String[] parts = fullName.split("[,$]");
            last = parts[0].trim();
            firstName = parts.length > 1 ? parts[1].trim() : firstName;
            middle = parts.length > 2 ? parts[2].trim() : middle;
        }
        if (firstName != null && middle == null && e.containsKey("DCT") && !e.containsKey("DAC")) {
            // Versions 2 and 3: DCT holds the given names, first and middle.
            String[] given = firstName.split("[ ,]+", 2);
            firstName = given[0];
            middle = given.length > 1 ? given[1] : null;
        }
        put(card, "NameLast", last);
        put(card, "NameFirst", firstName);
        put(card, "NameMiddle", middle);
        put(card, "NameSuffix", first(e, "DCU", "DAE"));
        put(card, "Address", e.get("DAG"));
        put(card, "Address2", e.get("DAH"));
        put(card, "City", e.get("DAI"));
        put(card, "State", e.get("DAJ"));
        put(card, "Zip", zip(e.get("DAK")));
        put(card, "IdCountry", e.get("DCG"));
        put(card, "CountryShort", e.get("DCG"));
        date(card, "DateOfBirth", e.get("DBB"));
        date(card, "IssueDate", e.get("DBD"));
        date(card, "ExpirationDate", e.get("DBA"));
        put(card, "Sex", sex(e.get("DBC")));
        put(card, "Eyes", e.get("DAY"));
        put(card, "Hair", e.get("DAZ"));
        put(card, "Height", e.get("DAU"));
        put(card, "Weight", first(e, "DAW", "DAX"));
        put(card, "Class", first(e, "DCA", "DAR"));
        put(card, "Restriction", first(e, "DCB", "DAS"));
        put(card, "Endorsements", first(e, "DCD", "DAT"));
        put(card, "PlaceOfBirth", e.get("DCI"));
        put(card, "Audit", e.get("DCJ"));
        put(card, "DocType", e.get("subfile"));
        return card;
    }

    private static String first(Map<String, String> e, String a, String b) {
        String v = e.get(a);
        return v != null && !v.isEmpty() ? v : e.get(b);
    }

    private static void put(Map<String, Object> card, String key, String value) {
        if (value != null && !value.isEmpty()) {
            card.put(key, value);
        }
    }

    /** DBB/DBD/DBA: MMDDCCYY (US, version 2 on) or CCYYMMDD (Canada, version 1); a month never starts with 19 or 20. */
    private static void date(Map<String, Object> card, String key, String value) {
        if (value == null || !value.matches("\\d{8}")) {
            return;
        }
        boolean yearFirst = value.startsWith("19") || value.startsWith("20");
        String year = yearFirst ? value.substring(0, 4) : value.substring(4);
        String month = yearFirst ? value.substring(4, 6) : value.substring(0, 2);
        String day = yearFirst ? value.substring(6) : value.substring(2, 4);
        card.put(key + "4", month + "-" + day + "-" + year);
        card.put(key, month + "-" + day + "-" + year.substring(2));
    }

    private static String sex(String value) {
        if ("1".equals(value)) {
            return "M";
        }
        if ("2".equals(value)) {
            return "F";
        }
        return value;
    }

    /** DAK: 9 US digits become ZIP+4, without a "+4" of zeros. */
    private static String zip(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.matches("\\d{9}")) {
            return v.endsWith("0000") ? v.substring(0, 5) : v.substring(0, 5) + "-" + v.substring(5);
        }
        return v;
    }
}
