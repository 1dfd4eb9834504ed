// Part of the KNIME stand-in (stubs/knime): a plain Eclipse UI plug-in base class. The real one needs a
// running Eclipse platform (its superclass and its preference store come from the platform's runtime);
// here the bundle comes from the host's BundleContext and the store is the host's file-backed store.
package org.eclipse.ui.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.knime.runner.PluginPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin implements BundleActivator {

    private Bundle bundle;

    private IPreferenceStore preferenceStore;

    public AbstractUIPlugin() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        bundle = context.getBundle();
    }

    /** Saves the preference store, as the platform does when a plug-in stops. */
    @Override
    public void stop(BundleContext context) throws Exception {
        if (preferenceStore instanceof PluginPreferenceStore) {
            ((PluginPreferenceStore)preferenceStore).saveIfNeeded();
        }
    }

    public final Bundle getBundle() {
        return bundle;
    }

    /** One store per plug-in, made on first use; its defaults come from the plug-in's initializers. */
    public IPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = PluginPreferenceStore.forBundle(bundle.getSymbolicName());
        }
        return preferenceStore;
    }
}
