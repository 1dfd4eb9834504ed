// Part of the KNIME stand-in (stubs/knime): the host's start of the plug-ins, as KNIME's platform does it.
// Every plugin.xml on the class path is a plug-in (its bundle root is the folder holding it, its
// META-INF/MANIFEST.MF gives the bundle headers); the host registers what its extensions offer (nodes,
// node sets, preference pages and initializers, cell types, renderers) and starts its Bundle-Activator.
package org.knime.runner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.knime.core.data.DataValue;
import org.knime.core.data.renderer.DataValueRendererFactory;
import org.knime.core.data.renderer.RendererRegistry;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSetFactory;
import org.knime.core.node.config.ConfigRO;
import org.osgi.framework.BundleActivator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The plug-ins found on the class path, started once; the nodes they offer. */
public final class Host {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Host.class);

    /** A node a plug-in offers: a factory class, or a node of a node set. */
    public static final class RegisteredNode {

        /** The factory class name, or the id of a node-set node. */
        public final String id;

        /** The category path the plug-in gives. */
        public final String category;

        final Class<? extends NodeFactory<? extends NodeModel>> m_factoryClass;

        final ConfigRO m_additionalSettings;

        RegisteredNode(final String id, final String category,
            final Class<? extends NodeFactory<? extends NodeModel>> factoryClass, final ConfigRO additional) {
            this.id = id;
            this.category = category;
            m_factoryClass = factoryClass;
            m_additionalSettings = additional;
        }

        /** @return the factory class name */
        public String factoryClass() {
            return m_factoryClass.getName();
        }

        /** @return a new node of this kind (a new factory, its node-set settings loaded, and its model) */
        public Node createNode() throws Exception {
            return new Node(Node.createFactory(m_factoryClass, m_additionalSettings));
        }
    }

    private static boolean started;

    private static final List<PluginBundle> BUNDLES = new ArrayList<>();

    private static final Map<String, RegisteredNode> NODES = new LinkedHashMap<>();

    /** Preference pages: class name, page name. */
    static final Map<String, String> PREFERENCE_PAGES = new LinkedHashMap<>();

    private Host() {
    }

    /** Finds and starts all plug-ins on the class path; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        List<Document> xmls = new ArrayList<>();
        try {
            for (URL xml : Collections.list(Host.class.getClassLoader().getResources("plugin.xml"))) {
                String s = xml.toString();
                URL root = new URL(s.substring(0, s.length() - "plugin.xml".length()));
                PluginBundle b = new PluginBundle(root);
                // the Eclipse platform's own bundles (jface, workbench, equinox, ...) serve as plain libraries:
                // the host plays their part, so they are neither started nor read
                String name = b.symbolicName();
                if (name != null && (name.startsWith("org.eclipse.") || name.startsWith("org.osgi."))) {
                    continue;
                }
                // a plug-in on the class path twice (its resources folder and its build output): the first counts
                if (name != null && BUNDLES.stream().anyMatch(o -> name.equals(o.symbolicName()))) {
                    continue;
                }
                try (InputStream in = xml.openStream()) {
                    xmls.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
                }
                BUNDLES.add(b);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Could not read the plug-ins' plugin.xml: " + ex, ex);
        }
        // preference initializers first: a plug-in's store reads them when it is first read
        for (int i = 0; i < BUNDLES.size(); i++) {
            for (Element el : elements(xmls.get(i), "org.eclipse.core.runtime.preferences", "initializer")) {
                PluginPreferenceStore.addInitializer(BUNDLES.get(i).symbolicName(), el.getAttribute("class"));
            }
        }
        List<PluginBundle> startedBundles = new ArrayList<>();
        for (PluginBundle b : BUNDLES) {
            startBundle(b, startedBundles);
        }
        for (int i = 0; i < BUNDLES.size(); i++) {
            register(BUNDLES.get(i), xmls.get(i));
        }
    }

    /** Starts the bundles the given one requires (Require-Bundle), then its activator. */
    private static void startBundle(final PluginBundle b, final List<PluginBundle> done) {
        if (done.contains(b)) {
            return;
        }
        done.add(b);
        String req = b.m_headers.get("Require-Bundle");
        if (req != null) {
            for (String r : req.split(",")) {
                String name = r.split(";")[0].trim();
                BUNDLES.stream().filter(o -> name.equals(o.symbolicName())).forEach(o -> startBundle(o, done));
            }
        }
        String act = b.m_headers.get("Bundle-Activator");
        if (act == null) {
            return;
        }
        try {
            BundleActivator a = (BundleActivator)Class.forName(act.trim()).getDeclaredConstructor().newInstance();
            a.start(b.m_context);
        } catch (Exception | LinkageError ex) {
            LOGGER.error("Could not start plug-in " + b.symbolicName() + " (" + act + "): " + ex, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static void register(final PluginBundle b, final Document xml) {
        for (Element el : elements(xml, "org.knime.workbench.repository.nodes", "node")) {
            String cls = el.getAttribute("factory-class");
            try {
                NODES.put(cls, new RegisteredNode(cls, el.getAttribute("category-path"),
                    (Class<? extends NodeFactory<? extends NodeModel>>)Class.forName(cls), null));
            } catch (Exception | LinkageError ex) {
                LOGGER.error("Could not load node factory " + cls + ": " + ex);
            }
        }
        for (Element el : elements(xml, "org.knime.workbench.repository.nodesets", "nodeset")) {
            String cls = el.getAttribute("factory-class");
            try {
                NodeSetFactory set = (NodeSetFactory)Class.forName(cls).getDeclaredConstructor().newInstance();
                for (String id : set.getNodeFactoryIds()) {
                    NODES.put(id, new RegisteredNode(id, set.getCategoryPath(id), set.getNodeFactory(id),
                        set.getAdditionalSettings(id)));
                }
            } catch (Exception | LinkageError ex) {
                LOGGER.error("Could not load node set " + cls + ": " + ex, ex);
            }
        }
        for (Element el : elements(xml, "org.eclipse.ui.preferencePages", "page")) {
            PREFERENCE_PAGES.put(el.getAttribute("class"), el.getAttribute("name"));
        }
        for (Element v : elements(xml, "org.knime.core.DataValueRenderer", "dataValue")) {
            NodeList rs = v.getElementsByTagName("renderer");
            for (int j = 0; j < rs.getLength(); j++) {
                Element r = (Element)rs.item(j);
                String cls = r.getAttribute("rendererFactoryClass");
                try {
                    RendererRegistry.register((Class<? extends DataValue>)Class.forName(v.getAttribute("valueClass")),
                        (DataValueRendererFactory)Class.forName(cls).getDeclaredConstructor().newInstance(),
                        Boolean.parseBoolean(r.getAttribute("suggestAsDefault")));
                } catch (Exception | LinkageError ex) {
                    LOGGER.error("Could not register renderer " + cls + ": " + ex);
                }
            }
        }
    }

    /** The child elements with the given name of every extension at the given point. */
    private static List<Element> elements(final Document xml, final String point, final String name) {
        List<Element> res = new ArrayList<>();
        NodeList exts = xml.getElementsByTagName("extension");
        for (int i = 0; i < exts.getLength(); i++) {
            Element ext = (Element)exts.item(i);
            if (point.equals(ext.getAttribute("point"))) {
                NodeList l = ext.getElementsByTagName(name);
                for (int j = 0; j < l.getLength(); j++) {
                    res.add((Element)l.item(j));
                }
            }
        }
        return res;
    }

    /** @return the registered nodes by id (factory class name or node-set node id), after {@link #start()} */
    public static synchronized Map<String, RegisteredNode> nodes() {
        start();
        return Collections.unmodifiableMap(NODES);
    }

    /** Runs a workflow file (format: see {@link Main}) and returns each node's result, in file order. */
    public static List<Workflow.Result> runWorkflow(final File workflow) throws IOException {
        start();
        return Workflow.read(workflow).run();
    }

    /** Writes changed preferences to their files. */
    public static void savePreferences() {
        PluginPreferenceStore.saveAll();
    }
}
