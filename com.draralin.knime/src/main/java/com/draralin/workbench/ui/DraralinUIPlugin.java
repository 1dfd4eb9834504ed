/*
 * Activator that on start records the bundle version, caches the preference store, starts the
 * Python service and warns about stray draralin.hosts files, and on stop undoes this. The static
 * preference helpers all go through prefStore, which is set only in start, so they need the
 * plug-in to have started first. validatePreferences applies system-property overrides and falls
 * back to localhost, while setSystemProperties writes preferences back out under the same property
 * names. License listeners are kept in a shared Vector and are called with a null event by
 * fireLicenseListeners.
 */
package com.draralin.workbench.ui;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle. It also keeps the
 * listeners that are notified once a Draralin license has been checked out.
 */
public class DraralinUIPlugin extends AbstractUIPlugin {
	/** Logger */
	public static NodeLogger logger = NodeLogger.getLogger( DraralinUIPlugin.class );
	/** Draralin UI Plugin ID */
	public static final String PLUGIN_ID = "com.draralin.workbench.ui";
	/** Default instance of the plugin */
	private static DraralinUIPlugin plugin;
	/** Preference store of the plugin */
	public static IPreferenceStore prefStore;
	/** Plugin version */
	public static String draralinPluginVersion;
	
	/** Plugin license listeners */
	private static Vector<ActionListener> licenseListeners = new Vector<ActionListener>();

	/**
	 * Add a licenseListener.
	 * Listeners are notified when a license has been obtained.
	 * @param al
	 */
	public static void addLicenseListener(ActionListener al) {
		// Vector allows duplicates, so a listener added twice is called twice per firing.
		licenseListeners.add(al);
	}

	public static void removeLicenseListener(ActionListener al) {
		// Removes only the first matching occurrence.
		licenseListeners.remove(al);
	}

	/**
	 * Fire all the license listeners.
	 */
	public static void fireLicenseListeners() {
		Enumeration<ActionListener> en = licenseListeners.elements();
		while (en.hasMoreElements()) {
			ActionListener al = en.nextElement();
			// Listeners always get a null event, so they must not read from it.
			al.actionPerformed(null);			
		}
	}

	/** Has license checked out */
	public static boolean getHasLicense(){
		// Asks PythonUtils on each call; nothing is cached here.
		return PythonUtils.hasLicense();
	}
	
	public DraralinUIPlugin() {
      // Records the singleton that getDefault returns.
      plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start( context );
		
		// Reads the Bundle-Version manifest header into the static field.
		draralinPluginVersion = getDefault().getBundle().getHeaders().get( "Bundle-Version" );
		// Must precede checkSchrodHostsFileInTempdir, which reads "temp.dir" through prefStore.
		prefStore = getDefault().getPreferenceStore();	
		PythonService.start();
		checkSchrodHostsFileInTempdir();
	}

	public void checkLicense() {
		PythonUtils.checkoutLicense();
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing plugin last means getDefault returns null after stop.
		super.stop( context );
		PythonService.stop();
		plugin = null;
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static DraralinUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Get the preferences for the plug-in.
	 * 
	 * @param prefName
	 * @return the preference value
	 */
	public static String getPreference(String prefName) {
		String prefValue = null;
		prefValue = prefStore.getString( prefName );
		if (prefValue == null){
			logger.fatal( "Could not get preference value for: " + prefName );
		}
		
		// A stored value naming a host slot is expanded to host and CPU count, e.g.
		// PRIMARY_HOST=node1 with PRIMARY_HOST_CPUS=4 gives "node1 (4)".
		if ( prefValue.equals( "PRIMARY_HOST" ) ) {
			prefValue = String.format( "%s (%d)", prefStore.getString( "PRIMARY_HOST" ), prefStore.getInt( "PRIMARY_HOST_CPUS" ) );
		}
		else if ( prefValue.equals( "SECONDARY_HOST" ) ) {
			prefValue = String.format( "%s (%d)", prefStore.getString( "SECONDARY_HOST" ), prefStore.getInt( "SECONDARY_HOST_CPUS" ) );
		}
		
		return prefValue;
	}
	
	/**
	 * Set the preference for the plug-in.
	 * 
	 * @param key
	 * @param value
	 */
	public static void setPreference(String key, String value) {
		prefStore.setValue( key, value );
	}
	
	/**
	 * Use the preference stored in the plug-in properties to determine if the
	 * temp files need to be deleted. 
	 * 
	 */
	public static boolean deleteTempFiles() {
		// JFace returns false for an unset boolean key, so temp files are kept unless
		// "delete.temp" is set.
		return prefStore.getBoolean( "delete.temp" );
	}

    /** Warn when a draralin.hosts file lies in one of the temporary directories */
    private void checkSchrodHostsFileInTempdir() {
        String schrodTempDir = getPreference( "temp.dir" );
        String knimeTmpDir = System.getProperty( "java.io.tmpdir" );
        boolean schrodTmpHosts = false;
        boolean knimeTmpHosts = false;
        File hostsFile = null;
        
        // Builds the path with the platform separator; both temp directories are checked
        // independently.
        hostsFile = new File(schrodTempDir + System.getProperty( "file.separator" ) + "draralin.hosts");
        if ( hostsFile.exists() ) schrodTmpHosts = true;
        
        hostsFile = new File(knimeTmpDir + System.getProperty( "file.separator" ) + "draralin.hosts");
        if ( hostsFile.exists() ) knimeTmpHosts = true;
        
        // At most one warning is logged, naming both directories when both hold the file; nothing
        // is logged when neither does.
        if ( schrodTmpHosts && knimeTmpHosts ) {
            logger.warn( "draralin.hosts file found in Draralin temporary directory (" + schrodTempDir + ") and KNIME temporary directory (" + knimeTmpDir + ")" );
        }
        else if ( schrodTmpHosts ) {
            logger.warn( "draralin.hosts file found in Draralin temporary directory (" + schrodTempDir + ")" );
        }
        else if ( knimeTmpHosts ) {
            logger.warn( "draralin.hosts file found in KNIME temporary directory (" + knimeTmpDir + ")" );
        }
    }

    /** Set selected properties as system properties */
	public static void setSystemProperties() {
		// The tempDir, defaultHost, primaryHost and secondaryHost names match those
		// validatePreferences reads back.
		System.setProperty( "com.draralin.knime.pref.tempDir", prefStore.getString( "temp.dir" ) );
      System.setProperty( "com.draralin.knime.pref.defaultHost", prefStore.getString( "default.host" ) );
      System.setProperty( "com.draralin.knime.pref.primaryHost", prefStore.getString( "PRIMARY_HOST" ) );
      System.setProperty( "com.draralin.knime.pref.secondaryHost", prefStore.getString( "SECONDARY_HOST" ) );
		System.setProperty( "com.draralin.knime.pref.deleteTempFiles", prefStore.getString( "delete.temp" ) );
		System.setProperty( "com.draralin.knime.pref.ooCmd", prefStore.getString( "ooffice.calccmdline" ) );
		System.setProperty( "com.draralin.knime.pref.outputColumnStruct", prefStore.getString( "output.column.structure" ) );
		System.setProperty( "com.draralin.knime.pref.draralin", prefStore.getString( "draralin" ) );
      System.setProperty( "com.draralin.knime.pref.pymol4maestro", prefStore.getString( "pymol4maestro" ) );
      System.setProperty( "com.draralin.knime.pref.ldhost", prefStore.getString( "ld.host" ) );
	}

    public static void validatePreferences() {
        // Defaults are set first and system-property overrides applied after, so an override wins
        // over the default.
        String sysPropTmpdir = System.getProperty( "com.draralin.knime.pref.tempDir" );
        prefStore.setDefault("temp.dir", JobHostManager.tmpdir());
        // The temp-dir override is used only if that path exists; otherwise the JobHostManager
        // default stays.
        if ( sysPropTmpdir != null  && new File(sysPropTmpdir).exists())
            prefStore.setValue("temp.dir", sysPropTmpdir);

        // The default host falls back to the localhost job host's string form, only if
        // JobHostManager knows it.
        JobHostManager.getJobHost("localhost").ifPresent(
                jHost -> prefStore.setDefault("default.host", jHost.toString()));

        String defaultHostProp = System.getProperty( "com.draralin.knime.pref.defaultHost" );
        // A blank or unknown default-host property is ignored; a known one is stored as the job
        // host's toString form.
        if ( defaultHostProp != null  && !defaultHostProp.trim().isEmpty() )
            JobHostManager.getJobHost(defaultHostProp).ifPresent(
                    jHost -> prefStore.setValue("default.host", jHost.toString()));

        String primHostProp = System.getProperty( "com.draralin.knime.pref.primaryHost" );
        // Unlike the default host, the raw property text is stored here, once it resolves to a
        // known job host.
        if ( primHostProp != null  && !primHostProp.trim().isEmpty() )
            JobHostManager.getJobHost(primHostProp).ifPresent(
                    jHost -> prefStore.setValue("PRIMARY_HOST", primHostProp));

        String secHostProp = System.getProperty( "com.draralin.knime.pref.secondaryHost" );
        if ( secHostProp != null  && !secHostProp.trim().isEmpty() )
            JobHostManager.getJobHost(secHostProp).ifPresent(
                    jHost -> prefStore.setValue("SECONDARY_HOST", secHostProp));

        String host = prefStore.getString("PRIMARY_HOST");
        // Any primary host unknown to JobHostManager, including a stored one, is reset to
        // localhost with 2 CPUs; a known host keeps its CPU count.
        if (!JobHostManager.hasHost(host)) {
            prefStore.setValue("PRIMARY_HOST", "localhost");
            prefStore.setValue("PRIMARY_HOST_CPUS", 2);
        }

        host = prefStore.getString("SECONDARY_HOST");
        // Same fallback as for the primary host, applied to the secondary slot.
        if (!JobHostManager.hasHost(host)) {
            prefStore.setValue("SECONDARY_HOST", "localhost");
            prefStore.setValue("SECONDARY_HOST_CPUS", 2);
        }
    }
}
