/*
 * Plug-in activator that stores itself in a static field when constructed and clears it on stop,
 * letting getPrefStore reach the preference store from static code.
 */
package com.talbetia.workbench.hubview;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin class just used to obtain preference store.
 *
 */
public final class HubViewPlugin extends AbstractUIPlugin {

    private static HubViewPlugin instance;

    /**
     * Constructor.
     */
    public HubViewPlugin() {
        instance = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        instance = null;
    }

    static IPreferenceStore getPrefStore() {
        // Needs the plug-in constructed and not yet stopped, or instance is null.
        return instance.getPreferenceStore();
    }

}
