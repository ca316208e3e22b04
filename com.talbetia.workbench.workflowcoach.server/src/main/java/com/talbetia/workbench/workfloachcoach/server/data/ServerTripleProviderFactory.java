/*
 * Builds ServerTripleProvider instances that fetch node recommendations from a server mount's REST
 * address, with "/v4/node-recommendations" appended and the mount ID attached. createProviders
 * resolves the mounts saved in ServerRecommendationSettings and silently skips any mount that has
 * no REST address. The static createProvider throws for such a mount instead. The preference page
 * ID links the factory to the page where the selection is edited.
 */
package com.talbetia.workbench.workfloachcoach.server.data;

import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.workbench.workfloachcoach.server.prefs.ServerRecommendationSettings;
import com.talbetia.workbench.workfloachcoach.server.prefs.ServerRecommendationsPreferencePage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.knime.core.ui.workflowcoach.data.NodeTripleProvider;
import org.knime.core.ui.workflowcoach.data.NodeTripleProviderFactory;

/**
 * Creates the node recommendation provider for a certain server.
 *
 */
public class ServerTripleProviderFactory implements NodeTripleProviderFactory {

    /**
     * Create node triple provider for the given server.
     *
     * @param provider explorer server content provider
     * @return non-null
     */
    public static ServerTripleProvider createProvider(final ExplorerServerContentProvider provider) {
        Optional<URI> restAddress = provider.getRESTAddress();
        if (restAddress.isPresent()) {
            // For a REST address ending in "/rest", the endpoint becomes
            // ".../rest/v4/node-recommendations"; createProviders builds the same string.
            String serverUrl = restAddress.get().toString() + "/v4/node-recommendations";
            return new ServerTripleProvider(serverUrl, provider.getMountID());
        } else {
            // The preference page calls this for each checked server in both its update and its
            // save step, so a checked mount without a REST address makes those steps fail with
            // this exception.
            throw new IllegalArgumentException("Given server '" + provider.getMountID() + "' does not have a REST address");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<NodeTripleProvider> createProviders() {
        // The capacity of 4 is only an initial size; the list grows if more mounts are selected.
        List<NodeTripleProvider> l = new ArrayList<>(4);
        ServerRecommendationSettings prefs = ServerRecommendationSettings.getInstance();
        for (ExplorerServerContentProvider provider : prefs.getSelectedContentProviders()) {
            Optional<URI> restAddress = provider.getRESTAddress();
            // Mounts without a REST address are dropped here rather than rejected, so an empty
            // selection or one with only such mounts yields an empty list.
            if (restAddress.isPresent()) {
                String serverUrl = restAddress.get().toString() + "/v4/node-recommendations";
                l.add(new ServerTripleProvider(serverUrl, provider.getMountID()));
            }
        }
        return l;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPreferencePageID() {
        return ServerRecommendationsPreferencePage.ID;
    }

}
