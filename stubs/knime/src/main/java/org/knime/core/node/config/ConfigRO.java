// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.config;

import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

/** Read access to a tree of typed key/value settings. */
public interface ConfigRO {

    String getKey();

    boolean containsKey(String key);

    Set<String> keySet();

    Config getConfig(String key) throws InvalidSettingsException;

    void copyTo(ConfigWO dest);

    String getString(String key) throws InvalidSettingsException;
    String getString(String key, String def);
    int getInt(String key) throws InvalidSettingsException;
    int getInt(String key, int def);
    long getLong(String key) throws InvalidSettingsException;
    long getLong(String key, long def);
    double getDouble(String key) throws InvalidSettingsException;
    double getDouble(String key, double def);
    boolean getBoolean(String key) throws InvalidSettingsException;
    boolean getBoolean(String key, boolean def);
    char getChar(String key) throws InvalidSettingsException;
    char getChar(String key, char def);

    String[] getStringArray(String key) throws InvalidSettingsException;
    String[] getStringArray(String key, String... def);
    int[] getIntArray(String key) throws InvalidSettingsException;
    int[] getIntArray(String key, int... def);
    double[] getDoubleArray(String key) throws InvalidSettingsException;
    double[] getDoubleArray(String key, double... def);
    boolean[] getBooleanArray(String key) throws InvalidSettingsException;
    boolean[] getBooleanArray(String key, boolean... def);
    byte[] getByteArray(String key) throws InvalidSettingsException;
    byte[] getByteArray(String key, byte... def);
}
