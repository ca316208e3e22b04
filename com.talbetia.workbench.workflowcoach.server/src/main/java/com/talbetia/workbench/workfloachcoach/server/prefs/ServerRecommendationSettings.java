/*
 * Persists which server mounts feed the node recommendations as one string of mount IDs joined by
 * "###" in this bundle's instance-scope preferences, and resolves the IDs back into mounted server
 * content providers when reading. A static initializer listens on both the instance and the
 * default scope node, so any change to that key makes NodeRecommendationManager reload its
 * recommendations. The singleton also serves as the preference initializer, setting the default
 * selection to an empty string, which means no server.
 */
package com.talbetia.workbench.workfloachcoach.server.prefs;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.workflowcoach.NodeRecommendationManager;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Stores the selected mounts to use for node recommendations.
 *
 */
public class ServerRecommendationSettings extends AbstractPreferenceInitializer {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerRecommendationSettings.class);
    /** Preference key: Separated list of mount IDs to use for node recommendations. */
    private static final String P_SERVER_NODE_TRIPLE_PROVIDERS = "server_node_triple_providers";

    private static final ServerRecommendationSettings INSTANCE = new ServerRecommendationSettings();
    private static final String PREF_STORE_NAME = FrameworkUtil.getBundle(ServerRecommendationSettings.class)
            .getSymbolicName();

    /** Instance scoped preference store of this bundle. */
    private static final ScopedPreferenceStore PREFS =
        new ScopedPreferenceStore(InstanceScope.INSTANCE, PREF_STORE_NAME);

    static {
        // Reacts only to the selection key, so other preferences in the same node never trigger a
        // reload.
        IEclipsePreferences.IPreferenceChangeListener l = (event) -> {
            if (P_SERVER_NODE_TRIPLE_PROVIDERS.equals(event.getKey())) {
                // Reload failures are logged, not rethrown, so a bad server does not break the
                // preference write that fired the event.
                try {
                    NodeRecommendationManager.getInstance().loadRecommendations();
                } catch (Exception ex) {
                    LOGGER.error("Can't load the requested node recommendations: <" + ex.getMessage() + ">", ex);
                }
            } // else ignore
        };

        // Listening on both scopes means a change to the stored selection or to the default value
        // starts a reload.
        InstanceScope.INSTANCE.getNode(PREF_STORE_NAME).addPreferenceChangeListener(l);
        DefaultScope.INSTANCE.getNode(PREF_STORE_NAME).addPreferenceChangeListener(l);
    }

    /**
     * @return the singleton instance of the settings
     */
    public static ServerRecommendationSettings getInstance() {
        return INSTANCE;
    }

    /**
     * @return list with mount IDs to use
     */
    public String[] getSelectedMountIDs() {
        String s = PREFS.getString(P_SERVER_NODE_TRIPLE_PROVIDERS);
        // Example: "a###b" gives {"a", "b"}; IDs that match no mounted server are removed later in
        // getSelectedProviders.
        return s.split("###");
    }

    /**
     * @return list of checked mount points to use
     */
    public List<ExplorerServerContentProvider> getSelectedContentProviders() {
        return getSelectedProviders(getSelectedMountIDs());
    }

    /**
     * @return list of (default) checked mount points
     */
    public List<ExplorerServerContentProvider> getDefaultSelectedContentProviders() {
        // Reads the default scope directly rather than PREFS, so it returns the initializer's
        // value whatever the user has saved.
        IEclipsePreferences prefs = DefaultScope.INSTANCE.getNode(
            FrameworkUtil.getBundle(getClass()).getSymbolicName());
        String s = prefs.get(P_SERVER_NODE_TRIPLE_PROVIDERS, "");
        return getSelectedProviders(s.split("###"));
    }

    /**
     * Keeps the order of the given IDs and drops any ID whose mount is missing or is not a server
     * mount; the instanceof test also covers a null lookup result. A repeated ID yields a repeated
     * entry.
     */
    private static List<ExplorerServerContentProvider> getSelectedProviders(final String[] mountIDs) {
        List<ExplorerServerContentProvider> providers = new ArrayList<>(4);

        @SuppressWarnings("deprecation")
        Map<String, AbstractContentProvider> mounted = ExplorerMountTable.getMountedContent();

        for (String id : mountIDs) {
            AbstractContentProvider provider = mounted.get(id);

            if (provider instanceof ExplorerServerContentProvider) {
                providers.add((ExplorerServerContentProvider)provider);
            } // else not a server mount
        }
        return providers;
    }

    /**
     * Saves the given mounts to use for node recommendations.
     *
     * @param providers mounts to use
     */
    public void setSelectedContentProviders(final Collection<ExplorerServerContentProvider> providers) {
        // Mounts "a" and "b" are stored as "a###b"; an empty collection is stored as "", which
        // reads back as no server.
        String s = providers.stream()
                .map(AbstractContentProvider::getMountID)
                .collect(Collectors.joining("###"));
        // Writing a changed value to the instance node fires the listener registered in the static
        // block, which reloads the recommendations.
        PREFS.setValue(P_SERVER_NODE_TRIPLE_PROVIDERS, s);

        try {
            // If saving fails, the error is only logged, so the new value stays in memory for this
            // session but may not survive a restart.
            PREFS.save();
        } catch (IOException ex) {
            NodeLogger.getLogger(getClass())
                .error("Could not persist workflow coach preferences: " + ex.getMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void initializeDefaultPreferences() {
        IEclipsePreferences prefs = DefaultScope.INSTANCE.getNode(
            FrameworkUtil.getBundle(getClass()).getSymbolicName());

        // The empty default means no server is selected until the user checks one.
        prefs.put(P_SERVER_NODE_TRIPLE_PROVIDERS, "");
    }
}
