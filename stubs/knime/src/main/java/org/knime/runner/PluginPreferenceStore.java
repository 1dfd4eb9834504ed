// Part of the KNIME stand-in (stubs/knime): the host's preference store of a plug-in, as the platform
// would give it: one store per bundle, kept in a file between runs, whose defaults are set by the
// plug-in's registered preference initializers on the first read (as Eclipse does it lazily).
package org.knime.runner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.PreferenceStore;
import org.knime.core.node.NodeLogger;

public final class PluginPreferenceStore extends PreferenceStore {

    /** System property naming the folder of the preference files; default ~/.draralin-knime. */
    public static final String DIR_PROPERTY = "draralin.knime.preferences";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(PluginPreferenceStore.class);

    private static final Map<String, PluginPreferenceStore> STORES = new HashMap<>();

    private static final Map<String, List<String>> INITIALIZERS = new HashMap<>();

    private final String m_bundle;

    private final File m_file;

    /** 0: initializers not run yet (or failed: tried again on the next read), 1: running, 2: done. */
    private int m_defaultsState;

    private PluginPreferenceStore(final String bundle, final File file) {
        super(file.getPath());
        m_bundle = bundle;
        m_file = file;
        try {
            load();
        } catch (FileNotFoundException e) {
            // first run: no stored values yet
        } catch (IOException e) {
            LOGGER.warn("Could not read preferences " + file + ": " + e.getMessage());
        }
    }

    /** Registers an initializer class (plugin.xml org.eclipse.core.runtime.preferences) of a bundle. */
    static synchronized void addInitializer(final String bundle, final String className) {
        INITIALIZERS.computeIfAbsent(bundle, b -> new ArrayList<>()).add(className);
    }

    /** The one store of the bundle with the given symbolic name. */
    public static synchronized PluginPreferenceStore forBundle(final String bundle) {
        return STORES.computeIfAbsent(bundle, b -> new PluginPreferenceStore(b, new File(dir(), b + ".prefs")));
    }

    private static File dir() {
        String d = System.getProperty(DIR_PROPERTY);
        return d != null && !d.isEmpty() ? new File(d) : new File(System.getProperty("user.home"), ".draralin-knime");
    }

    /** Saves all stores that hold unsaved values. */
    static synchronized void saveAll() {
        STORES.values().forEach(PluginPreferenceStore::saveIfNeeded);
    }

    /** @return the file the store is kept in */
    public File getFile() {
        return m_file;
    }

    /** Writes the file, making its folder first. */
    @Override
    public void save() throws IOException {
        m_file.getAbsoluteFile().getParentFile().mkdirs();
        super.save();
    }

    /** Writes the file if a value changed since it was read. */
    public void saveIfNeeded() {
        if (!needsSaving()) {
            return;
        }
        try {
            save();
        } catch (IOException e) {
            LOGGER.warn("Could not save preferences of " + m_bundle + ": " + e.getMessage());
        }
    }

    /** Runs the bundle's initializers once, before the first value is read. */
    private void defaults() {
        List<String> inits;
        synchronized (this) {
            if (m_defaultsState != 0) {
                return;
            }
            m_defaultsState = 1;
        }
        synchronized (PluginPreferenceStore.class) {
            inits = new ArrayList<>(INITIALIZERS.getOrDefault(m_bundle, List.of()));
        }
        boolean ok = true;
        for (String cls : inits) {
            try {
                ((AbstractPreferenceInitializer)Class.forName(cls).getDeclaredConstructor().newInstance())
                    .initializeDefaultPreferences();
            } catch (Exception | LinkageError e) {
                ok = false;
                LOGGER.error("Preference initializer " + cls + " failed: " + e, e);
            }
        }
        synchronized (this) {
            m_defaultsState = ok ? 2 : 0;
        }
    }

    @Override
    public boolean contains(final String name) {
        defaults();
        return super.contains(name);
    }

    @Override
    public boolean isDefault(final String name) {
        defaults();
        return super.isDefault(name);
    }

    @Override
    public String getString(final String name) {
        defaults();
        return super.getString(name);
    }

    @Override
    public int getInt(final String name) {
        defaults();
        return super.getInt(name);
    }

    @Override
    public boolean getBoolean(final String name) {
        defaults();
        return super.getBoolean(name);
    }

    @Override
    public long getLong(final String name) {
        defaults();
        return super.getLong(name);
    }

    @Override
    public double getDouble(final String name) {
        defaults();
        return super.getDouble(name);
    }

    @Override
    public float getFloat(final String name) {
        defaults();
        return super.getFloat(name);
    }

    @Override
    public String getDefaultString(final String name) {
        defaults();
        return super.getDefaultString(name);
    }

    @Override
    public int getDefaultInt(final String name) {
        defaults();
        return super.getDefaultInt(name);
    }

    @Override
    public boolean getDefaultBoolean(final String name) {
        defaults();
        return super.getDefaultBoolean(name);
    }
}
