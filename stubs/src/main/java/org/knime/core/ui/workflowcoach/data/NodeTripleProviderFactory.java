package org.knime.core.ui.workflowcoach.data;

import java.util.List;

/**
 * Stand-in for the host application's provider factory, contributed to the extension point
 * {@code com.talbetia.workbench.stubs.nodeTripleProviders}.
 */
public interface NodeTripleProviderFactory {

    /**
     * @return the providers to use now
     */
    List<NodeTripleProvider> createProviders();

    /**
     * @return the id of the preference page configuring the providers
     */
    String getPreferencePageID();
}
