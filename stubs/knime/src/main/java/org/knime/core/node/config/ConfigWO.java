// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.config;

/** Write access to a tree of typed key/value settings. */
public interface ConfigWO {

    String getKey();

    ConfigWO addConfig(String key);

    void addString(String key, String value);
    void addInt(String key, int value);
    void addLong(String key, long value);
    void addDouble(String key, double value);
    void addBoolean(String key, boolean value);
    void addChar(String key, char value);

    void addStringArray(String key, String... values);
    void addIntArray(String key, int... values);
    void addDoubleArray(String key, double... values);
    void addBooleanArray(String key, boolean... values);
    void addByteArray(String key, byte... values);
}
