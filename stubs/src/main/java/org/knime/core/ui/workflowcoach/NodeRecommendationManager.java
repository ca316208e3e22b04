package org.knime.core.ui.workflowcoach;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.workflowcoach.data.NodeTripleProvider;
import org.knime.core.ui.workflowcoach.data.NodeTripleProviderFactory;

/**
 * Stand-in for the host application's recommendation manager: holds the providers of every
 * factory registered at the extension point {@code com.talbetia.workbench.stubs.nodeTripleProviders}.
 */
public final class NodeRecommendationManager {

    private static final String EXTENSION_POINT_ID = "com.talbetia.workbench.stubs.nodeTripleProviders";

    private static NodeRecommendationManager instance;

    private static List<NodeTripleProvider> providers = List.of();

    private NodeRecommendationManager() {
    }

    /**
     * @return the manager, whose providers are loaded on the first call
     */
    public static synchronized NodeRecommendationManager getInstance() {
        if (instance == null) {
            instance = new NodeRecommendationManager();
            instance.loadRecommendations();
        }
        return instance;
    }

    /**
     * Asks every registered factory for its providers again.
     */
    public void loadRecommendations() {
        List<NodeTripleProvider> loaded = new ArrayList<>();
        for (IConfigurationElement e : Platform.getExtensionRegistry()
            .getConfigurationElementsFor(EXTENSION_POINT_ID)) {
            try {
                loaded.addAll(((NodeTripleProviderFactory)e.createExecutableExtension("class")).createProviders());
            } catch (CoreException ex) {
                NodeLogger.getLogger(getClass()).error("Could not create " + e.getAttribute("class"), ex);
            }
        }
        providers = List.copyOf(loaded);
    }

    /**
     * @return the providers loaded last
     */
    public static List<NodeTripleProvider> getNodeTripleProviders() {
        return providers;
    }
}
