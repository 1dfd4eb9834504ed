// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.base.util.sdf;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the data items of an SD record (those after its "M  END" line). */
public final class SDFAnalyzer {

    /** A data header line: "&gt;", then anything, then the name in angle brackets. */
    private static final Pattern HEADER = Pattern.compile("^>.*?<([^>]*)>.*$");

    private SDFAnalyzer() {
    }

    /**
     * Parses one SD record.
     *
     * @param sdf the record's text (the "$$$$" line is optional)
     * @return the parsed record
     * @throws ParseException if the molfile part has no "M  END" line or a data header has no name
     */
    public static SDFBlock analyzeSDF(final String sdf) throws ParseException {
        String[] lines = sdf.split("\\r?\\n", -1);
        int end = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("M  END")) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new ParseException("No \"M  END\" line in SD record.", 0);
        }
        Map<String, DataItem> props = new LinkedHashMap<>();
        int i = end + 1;
        while (i < lines.length && !lines[i].startsWith("$$$$")) {
            String line = lines[i];
            if (!line.startsWith(">")) {
                i++;
                continue;
            }
            Matcher m = HEADER.matcher(line);
            if (!m.matches()) {
                throw new ParseException("Data header without name: " + line, i);
            }
            String name = m.group(1);
            StringBuilder value = new StringBuilder();
            i++;
            while (i < lines.length && !lines[i].isEmpty() && !lines[i].startsWith("$$$$")) {
                if (value.length() > 0) {
                    value.append('\n');
                }
                value.append(lines[i]);
                i++;
            }
            props.put(name, new DataItem(name, value.toString()));
        }
        return new SDFBlock(props);
    }
}
