// Part of the KNIME stand-in (stubs/knime): what the OSGi framework gives a plug-in, made by the host from
// the plug-in's folder on the class path (the folder holding its plugin.xml): the Bundle (headers from
// META-INF/MANIFEST.MF, entries resolving to the plug-in's files) and the BundleContext passed to start.
package org.knime.runner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Serves a plug-in folder as an OSGi Bundle and BundleContext through dynamic proxies, with
 * headers from the folder's manifest, ids from a counter and entries from files under the root
 * URL. Unlike an OSGi framework, classes and resources come from the host's own class loader, the
 * state is always ACTIVE, and any unlisted method throws UnsupportedOperationException.
 */
final class PluginBundle {

    private static long nextId = 1;

    final URL m_root;

    final Hashtable<String, String> m_headers = new Hashtable<>();

    final long m_id;

    final Bundle m_bundle;

    final BundleContext m_context;

    PluginBundle(final URL root) throws IOException {
        m_root = root;
        m_id = nextId++;
        URL mf = entry("META-INF/MANIFEST.MF");
        if (mf != null) {
            try (InputStream in = mf.openStream()) {
                for (Map.Entry<Object, Object> e : new Manifest(in).getMainAttributes().entrySet()) {
                    m_headers.put(((Attributes.Name)e.getKey()).toString(), e.getValue().toString());
                }
            }
        }
        m_bundle = (Bundle)Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[]{Bundle.class},
            (p, m, a) -> bundleCall(m.getName(), a));
        m_context = (BundleContext)Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[]{BundleContext.class}, (p, m, a) -> contextCall(m.getName(), a));
    }

    /** Bundle-SymbolicName without its directives (e.g. ";singleton:=true"). */
    String symbolicName() {
        String n = m_headers.get(Constants.BUNDLE_SYMBOLICNAME);
        return n == null ? null : n.split(";")[0].trim();
    }

    /** The file of the bundle at the given path, or null if it has none (as Bundle.getEntry). */
    URL entry(final String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.isEmpty()) {
            return m_root;
        }
        try {
            URL u = new URL(m_root, p);
            if ("file".equals(u.getProtocol())) {
                return new java.io.File(u.toURI()).exists() ? u : null;
            }
            u.openStream().close();
            return u;
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    private Object bundleCall(final String method, final Object[] a) throws Exception {
        switch (method) {
            case "getHeaders":
                return m_headers;
            case "getSymbolicName":
                return symbolicName();
            case "getVersion":
                String v = m_headers.get(Constants.BUNDLE_VERSION);
                return v == null ? Version.emptyVersion : Version.parseVersion(v);
            case "getEntry":
                return entry((String)a[0]);
            case "getResource":
                return getClass().getClassLoader().getResource((String)a[0]);
            case "loadClass":
                return Class.forName((String)a[0]);
            case "getBundleId":
                return m_id;
            case "getLocation":
                return m_root.toString();
            case "getState":
                return Bundle.ACTIVE;
            case "getBundleContext":
                return m_context;
            case "toString":
                return symbolicName() + " [" + m_root + "]";
            case "hashCode":
                return System.identityHashCode(this);
            case "equals":
                return a[0] == m_bundle;
            default:
                throw new UnsupportedOperationException("Bundle." + method + " is not offered by the host");
        }
    }

    private Object contextCall(final String method, final Object[] a) {
        switch (method) {
            case "getBundle":
                if (a == null) {
                    return m_bundle;
                }
                throw new UnsupportedOperationException("BundleContext.getBundle(id) is not offered by the host");
            case "getProperty":
                // Reads only system properties, where OSGi first looks at the framework's
                // properties.
                return System.getProperty((String)a[0]);
            case "toString":
                return "BundleContext of " + symbolicName();
            case "hashCode":
                return System.identityHashCode(m_context);
            case "equals":
                return a[0] == m_context;
            default:
                throw new UnsupportedOperationException("BundleContext." + method + " is not offered by the host");
        }
    }
}
