// Part of the KNIME stand-in (stubs/knime): host-side registry of the renderer factories that plug-ins register
// (plugin.xml, extension point org.knime.core.DataValueRenderer) per value class.
package org.knime.core.data.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.core.data.DataValue;

/** Renderer factories per value class; a suggested default is put first. */
public final class RendererRegistry {

    private static final Map<Class<? extends DataValue>, List<DataValueRendererFactory>> FACTORIES =
        new ConcurrentHashMap<>();

    private RendererRegistry() {
    }

    /** Registers a factory for the value class (the host calls this while reading plugin.xml). */
    public static synchronized void register(final Class<? extends DataValue> valueClass,
        final DataValueRendererFactory factory, final boolean suggestAsDefault) {
        List<DataValueRendererFactory> list = FACTORIES.computeIfAbsent(valueClass, k -> new ArrayList<>());
        list.removeIf(f -> f.getId().equals(factory.getId()));
        if (suggestAsDefault) {
            list.add(0, factory);
        } else {
            list.add(factory);
        }
    }

    /** @return the factories registered for exactly this value class, the suggested default first */
    public static synchronized List<DataValueRendererFactory> getFactories(final Class<? extends DataValue> valueClass) {
        List<DataValueRendererFactory> list = FACTORIES.get(valueClass);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
