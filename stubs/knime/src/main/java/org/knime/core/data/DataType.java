// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRendererFamily;
import org.knime.core.data.renderer.DefaultDataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRendererFamily;
import org.knime.core.data.renderer.RendererRegistry;

/**
 * The type of a column: a cell class and the value classes (interfaces) its cells offer; the first value class the
 * cell class implements is the preferred one.
 */
public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<Class<? extends DataCell>, DataType> TYPES = new ConcurrentHashMap<>();

    private static final DataCell MISSING = new MissingCell();

    /** Readable names of the basic types; other types are named after their cell class. */
    private static final Map<String, String> NAMES = Map.of("org.knime.core.data.def.StringCell", "String",
        "org.knime.core.data.def.IntCell", "Number (integer)", "org.knime.core.data.def.LongCell", "Number (long)",
        "org.knime.core.data.def.DoubleCell", "Number (double)", "org.knime.core.data.def.BooleanCell", "Boolean");

    private final Class<? extends DataCell> m_cellClass;

    private final List<Class<? extends DataValue>> m_valueClasses;

    private final Class<? extends DataValue> m_preferred;

    private DataType(final Class<? extends DataCell> cellClass) {
        m_cellClass = cellClass;
        Set<Class<? extends DataValue>> values = new LinkedHashSet<>();
        for (Class<?> c = cellClass; c != null; c = c.getSuperclass()) {
            collect(c, values);
        }
        values.remove(DataValue.class);
        m_valueClasses = Collections.unmodifiableList(new ArrayList<>(values));
        m_preferred = m_valueClasses.isEmpty() ? DataValue.class : m_valueClasses.get(0);
    }

    @SuppressWarnings("unchecked")
    private static void collect(final Class<?> c, final Set<Class<? extends DataValue>> values) {
        for (Class<?> i : c.getInterfaces()) {
            if (DataValue.class.isAssignableFrom(i)) {
                values.add((Class<? extends DataValue>)i);
                collect(i, values);
            }
        }
    }

    /** @return the type of the given cell class (one instance per class) */
    public static DataType getType(final Class<? extends DataCell> cellClass) {
        if (cellClass == null) {
            throw new NullPointerException("Cell class must not be null.");
        }
        DataType t = TYPES.get(cellClass);
        if (t == null) {
            // not computeIfAbsent: making the type may initialise the cell class, whose TYPE field asks again
            t = new DataType(cellClass);
            DataType old = TYPES.putIfAbsent(cellClass, t);
            t = old == null ? t : old;
        }
        return t;
    }

    /** @return the cell that stands for a missing value */
    public static DataCell getMissingCell() {
        return MISSING;
    }

    /** @return the cell class of this type */
    public Class<? extends DataCell> getCellClass() {
        return m_cellClass;
    }

    /** @return the value class that best describes this type's cells */
    public Class<? extends DataValue> getPreferredValueClass() {
        return m_preferred;
    }

    /** @return all value classes the cells of this type offer */
    public List<Class<? extends DataValue>> getValueClasses() {
        return m_valueClasses;
    }

    /** @return whether cells of this type offer the given value class */
    public boolean isCompatible(final Class<? extends DataValue> valueClass) {
        return valueClass == DataValue.class || m_valueClasses.contains(valueClass)
            || m_valueClasses.stream().anyMatch(valueClass::isAssignableFrom);
    }

    /** @return whether cells of this type offer or can give the value class */
    public boolean isAdaptable(final Class<? extends DataValue> valueClass) {
        return isCompatible(valueClass);
    }

    /** @return a readable name of this type */
    public String getName() {
        if (m_cellClass == MissingCell.class) {
            return "Missing";
        }
        String n = NAMES.get(m_cellClass.getName());
        if (n != null) {
            return n;
        }
        n = m_cellClass.getSimpleName();
        return n.endsWith("Cell") && n.length() > 4 ? n.substring(0, n.length() - 4) : n;
    }

    /**
     * @return the renderers for this type's column: those the value classes' utility factories bring and those
     *         registered for the value classes (preferred value class first, suggested default first), that accept
     *         the column, then a default renderer
     */
    public DataValueRendererFamily getRenderer(final DataColumnSpec spec) {
        List<DataValueRenderer> renderers = new ArrayList<>();
        List<Class<? extends DataValue>> order = new ArrayList<>();
        order.add(m_preferred);
        for (Class<? extends DataValue> v : m_valueClasses) {
            if (!order.contains(v)) {
                order.add(v);
            }
        }
        for (Class<? extends DataValue> v : order) {
            DataValue.UtilityFactory u = getUtility(v);
            DataValueRendererFamily fam = u == null ? null : u.getRendererFamily(spec);
            if (fam instanceof DefaultDataValueRendererFamily) {
                renderers.addAll(((DefaultDataValueRendererFamily)fam).getRenderers());
            } else if (fam != null) {
                renderers.add(fam);
            }
            for (DataValueRendererFactory f : RendererRegistry.getFactories(v)) {
                renderers.add(f.createRenderer(spec));
            }
        }
        renderers.removeIf(r -> !r.accepts(spec));
        renderers.add(new DefaultDataValueRenderer());
        return new DefaultDataValueRendererFamily(renderers.toArray(new DataValueRenderer[0]));
    }

    /** @return the utility factory a value class declares (its UTILITY field), or null */
    public static DataValue.UtilityFactory getUtility(final Class<? extends DataValue> valueClass) {
        try {
            Object u = valueClass.getField("UTILITY").get(null);
            return u instanceof DataValue.UtilityFactory ? (DataValue.UtilityFactory)u : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataType && ((DataType)o).m_cellClass == m_cellClass;
    }

    @Override
    public int hashCode() {
        return m_cellClass.hashCode();
    }

    /** @return the name and the cell class */
    public String toPrettyString() {
        return getName() + " (" + m_cellClass.getName() + ")";
    }

    @Override
    public String toString() {
        return getName();
    }

    private Object readResolve() {
        return getType(m_cellClass);
    }

    /** The missing cell. */
    private static final class MissingCell extends DataCell {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isMissing() {
            return true;
        }

        @Override
        protected boolean equalsDataCell(final DataCell dc) {
            return true;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "?";
        }

        private Object readResolve() {
            return MISSING;
        }
    }
}
