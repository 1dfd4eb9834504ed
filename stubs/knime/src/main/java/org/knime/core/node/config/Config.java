// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.knime.core.node.InvalidSettingsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tree of typed key/value entries and nested configs, read and written in the settings
 * XML format ({@code <config key=".."><entry key=".." type="xstring" value=".."/>...</config>}).
 * Arrays are stored as a nested config holding {@code array-size} and the entries
 * {@code 0..n-1}.
 */
public abstract class Config implements ConfigRO, ConfigWO {

    /** XML name space of the settings format. */
    private static final String XML_NAMESPACE = "http://www.knime.org/2008/09/XMLConfig";

    private static final String ARRAY_SIZE = "array-size";

    /** A leaf value: type name as in the XML and its text (null for a null value). */
    private static final class Entry {
        final String m_type;
        final String m_value;

        Entry(final String type, final String value) {
            m_type = type;
            m_value = value;
        }
    }

    private final String m_key;
    private final Map<String, Object> m_map = new LinkedHashMap<>();

    /** @param key this config's key */
    protected Config(final String key) {
        m_key = key;
    }

    /** @return a new empty config of this kind with the given key */
    protected abstract Config getInstance(String key);

    @Override
    public String getKey() {
        return m_key;
    }

    @Override
    public boolean containsKey(final String key) {
        return m_map.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableSet(m_map.keySet());
    }

    // ---------------------------------------------------------------- configs

    @Override
    public Config addConfig(final String key) {
        Config c = getInstance(key);
        m_map.put(key, c);
        return c;
    }

    @Override
    public Config getConfig(final String key) throws InvalidSettingsException {
        Object o = m_map.get(key);
        if (!(o instanceof Config)) {
            throw new InvalidSettingsException("Config for key \"" + key + "\" not found.");
        }
        return (Config)o;
    }

    @Override
    public void copyTo(final ConfigWO dest) {
        if (!(dest instanceof Config)) {
            throw new IllegalArgumentException("Can't copy into " + dest);
        }
        Config d = (Config)dest;
        for (Map.Entry<String, Object> e : m_map.entrySet()) {
            if (e.getValue() instanceof Config) {
                ((Config)e.getValue()).copyTo(d.addConfig(e.getKey()));
            } else {
                d.m_map.put(e.getKey(), e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- leaves

    private void put(final String key, final String type, final Object value) {
        m_map.put(key, new Entry(type, value == null ? null : String.valueOf(value)));
    }

    private Entry entry(final String key, final String type, final String what) throws InvalidSettingsException {
        Object o = m_map.get(key);
        if (!(o instanceof Entry)) {
            throw new InvalidSettingsException(what + " for key \"" + key + "\" not found.");
        }
        Entry e = (Entry)o;
        if (!e.m_type.equals(type)) {
            throw new InvalidSettingsException("Type mismatch for key \"" + key + "\": expected " + what
                + " but found " + e.m_type + ".");
        }
        return e;
    }

    private <T> T parse(final String key, final String type, final String what, final Function<String, T> f)
        throws InvalidSettingsException {
        Entry e = entry(key, type, what);
        if (e.m_value == null) {
            throw new InvalidSettingsException(what + " for key \"" + key + "\" is null.");
        }
        try {
            return f.apply(e.m_value);
        } catch (RuntimeException ex) {
            throw new InvalidSettingsException("Can't read " + what + " for key \"" + key + "\": " + e.m_value, ex);
        }
    }

    @Override
    public void addString(final String key, final String value) {
        put(key, "xstring", value);
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException {
        return entry(key, "xstring", "String").m_value;
    }

    @Override
    public String getString(final String key, final String def) {
        try {
            return getString(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addInt(final String key, final int value) {
        put(key, "xint", value);
    }

    @Override
    public int getInt(final String key) throws InvalidSettingsException {
        return parse(key, "xint", "Int", Integer::valueOf);
    }

    @Override
    public int getInt(final String key, final int def) {
        try {
            return getInt(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addLong(final String key, final long value) {
        put(key, "xlong", value);
    }

    @Override
    public long getLong(final String key) throws InvalidSettingsException {
        return parse(key, "xlong", "Long", Long::valueOf);
    }

    @Override
    public long getLong(final String key, final long def) {
        try {
            return getLong(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addDouble(final String key, final double value) {
        put(key, "xdouble", value);
    }

    @Override
    public double getDouble(final String key) throws InvalidSettingsException {
        return parse(key, "xdouble", "Double", Double::valueOf);
    }

    @Override
    public double getDouble(final String key, final double def) {
        try {
            return getDouble(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addBoolean(final String key, final boolean value) {
        put(key, "xboolean", value);
    }

    @Override
    public boolean getBoolean(final String key) throws InvalidSettingsException {
        return parse(key, "xboolean", "Boolean", Boolean::valueOf);
    }

    @Override
    public boolean getBoolean(final String key, final boolean def) {
        try {
            return getBoolean(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addChar(final String key, final char value) {
        put(key, "xchar", value);
    }

    @Override
    public char getChar(final String key) throws InvalidSettingsException {
        return parse(key, "xchar", "Char", s -> {
            if (s.length() != 1) {
                throw new IllegalArgumentException(s);
            }
            return s.charAt(0);
        });
    }

    @Override
    public char getChar(final String key, final char def) {
        try {
            return getChar(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- arrays

    /** Stores an array as a nested config; a null array as a null entry. */
    private void putArray(final String key, final String type, final Object[] values) {
        if (values == null) {
            put(key, type, null);
            return;
        }
        Config c = addConfig(key);
        c.addInt(ARRAY_SIZE, values.length);
        for (int i = 0; i < values.length; i++) {
            c.put(Integer.toString(i), type, values[i]);
        }
    }

    /** @return the array's texts, or null for a stored null array */
    private String[] getArray(final String key, final String type, final String what)
        throws InvalidSettingsException {
        Object o = m_map.get(key);
        if (o instanceof Entry && ((Entry)o).m_value == null) {
            return null;
        }
        if (!(o instanceof Config)) {
            throw new InvalidSettingsException(what + " array for key \"" + key + "\" not found.");
        }
        Config c = (Config)o;
        int size = c.getInt(ARRAY_SIZE);
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = c.entry(Integer.toString(i), type, what).m_value;
        }
        return result;
    }

    private static Object[] box(final Object array) {
        if (array == null) {
            return null;
        }
        int n = java.lang.reflect.Array.getLength(array);
        Object[] result = new Object[n];
        for (int i = 0; i < n; i++) {
            result[i] = java.lang.reflect.Array.get(array, i);
        }
        return result;
    }

    private <A> A parseArray(final String key, final String type, final String what, final Class<?> component,
        final Function<String, Object> f) throws InvalidSettingsException {
        String[] s = getArray(key, type, what);
        if (s == null) {
            return null;
        }
        Object result = java.lang.reflect.Array.newInstance(component, s.length);
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null) {
                throw new InvalidSettingsException(what + " array for key \"" + key + "\" holds null.");
            }
            try {
                java.lang.reflect.Array.set(result, i, f.apply(s[i]));
            } catch (RuntimeException ex) {
                throw new InvalidSettingsException("Can't read " + what + " array for key \"" + key + "\"", ex);
            }
        }
        @SuppressWarnings("unchecked")
        A a = (A)result;
        return a;
    }

    @Override
    public void addStringArray(final String key, final String... values) {
        putArray(key, "xstring", values);
    }

    @Override
    public String[] getStringArray(final String key) throws InvalidSettingsException {
        return getArray(key, "xstring", "String");
    }

    @Override
    public String[] getStringArray(final String key, final String... def) {
        try {
            return getStringArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addIntArray(final String key, final int... values) {
        putArray(key, "xint", box(values));
    }

    @Override
    public int[] getIntArray(final String key) throws InvalidSettingsException {
        return parseArray(key, "xint", "Int", int.class, Integer::valueOf);
    }

    @Override
    public int[] getIntArray(final String key, final int... def) {
        try {
            return getIntArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addDoubleArray(final String key, final double... values) {
        putArray(key, "xdouble", box(values));
    }

    @Override
    public double[] getDoubleArray(final String key) throws InvalidSettingsException {
        return parseArray(key, "xdouble", "Double", double.class, Double::valueOf);
    }

    @Override
    public double[] getDoubleArray(final String key, final double... def) {
        try {
            return getDoubleArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addBooleanArray(final String key, final boolean... values) {
        putArray(key, "xboolean", box(values));
    }

    @Override
    public boolean[] getBooleanArray(final String key) throws InvalidSettingsException {
        return parseArray(key, "xboolean", "Boolean", boolean.class, Boolean::valueOf);
    }

    @Override
    public boolean[] getBooleanArray(final String key, final boolean... def) {
        try {
            return getBooleanArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public void addByteArray(final String key, final byte... values) {
        putArray(key, "xbyte", box(values));
    }

    @Override
    public byte[] getByteArray(final String key) throws InvalidSettingsException {
        return parseArray(key, "xbyte", "Byte", byte.class, Byte::valueOf);
    }

    @Override
    public byte[] getByteArray(final String key, final byte... def) {
        try {
            return getByteArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- XML

    /**
     * Writes this config as settings XML. The stream is flushed, not closed.
     * @param os where to write
     * @throws IOException if writing fails
     */
    public void saveToXML(final OutputStream os) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(XML_NAMESPACE, "config");
            doc.appendChild(root);
            writeInto(doc, root);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            t.transform(new DOMSource(doc), new StreamResult(os));
            os.flush();
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Can't write settings XML: " + e.getMessage(), e);
        }
    }

    private void writeInto(final Document doc, final Element el) {
        el.setAttribute("key", m_key);
        for (Map.Entry<String, Object> e : m_map.entrySet()) {
            if (e.getValue() instanceof Config) {
                Element sub = doc.createElementNS(XML_NAMESPACE, "config");
                el.appendChild(sub);
                ((Config)e.getValue()).writeInto(doc, sub);
            } else {
                Entry entry = (Entry)e.getValue();
                Element sub = doc.createElementNS(XML_NAMESPACE, "entry");
                sub.setAttribute("key", e.getKey());
                sub.setAttribute("type", entry.m_type);
                if (entry.m_value == null) {
                    sub.setAttribute("isnull", "true");
                    sub.setAttribute("value", "");
                } else {
                    sub.setAttribute("value", entry.m_value);
                }
                el.appendChild(sub);
            }
        }
    }

    /**
     * Parses settings XML.
     * @param is where to read from; not closed
     * @return the root {@code config} element
     * @throws IOException if the stream is not settings XML
     */
    protected static Element parseXML(final InputStream is) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new java.io.FilterInputStream(is) {
                @Override
                public void close() {
                    // leave the caller's stream open
                }
            });
            Element root = doc.getDocumentElement();
            if (!"config".equals(root.getLocalName())) {
                throw new IOException("Not a settings XML: root element <" + root.getTagName() + ">");
            }
            return root;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Can't read settings XML: " + e.getMessage(), e);
        }
    }

    /** @return the key of a parsed {@code config} element */
    protected static String getKey(final Element el) {
        return el.getAttribute("key");
    }

    /** Reads the entries and configs of a parsed {@code config} element into this (empty) config. */
    protected void readFrom(final Element el) throws IOException {
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element)n;
            String key = c.getAttribute("key");
            if ("config".equals(c.getLocalName())) {
                addConfig(key).readFrom(c);
            } else if ("entry".equals(c.getLocalName())) {
                boolean isNull = "true".equals(c.getAttribute("isnull"));
                put(key, c.getAttribute("type"), isNull ? null : c.getAttribute("value"));
            } else {
                throw new IOException("Unknown element <" + c.getTagName() + "> in settings XML");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb, 0);
        return sb.toString();
    }

    private void toString(final StringBuilder sb, final int indent) {
        String pad = "  ".repeat(indent);
        sb.append(pad).append(m_key).append(":\n");
        for (Map.Entry<String, Object> e : m_map.entrySet()) {
            if (e.getValue() instanceof Config) {
                ((Config)e.getValue()).toString(sb, indent + 1);
            } else {
                Entry entry = (Entry)e.getValue();
                sb.append(pad).append("  ").append(e.getKey()).append(" (").append(entry.m_type).append(") -> ")
                    .append(entry.m_value).append('\n');
            }
        }
    }
}
