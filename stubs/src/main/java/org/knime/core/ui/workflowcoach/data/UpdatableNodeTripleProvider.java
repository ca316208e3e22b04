package org.knime.core.ui.workflowcoach.data;

/**
 * Stand-in for the host application's provider whose statistics are downloaded.
 */
public interface UpdatableNodeTripleProvider extends NodeTripleProvider {

    /**
     * Downloads the statistics.
     *
     * @throws Exception if the download fails
     */
    void update() throws Exception;

    /**
     * @return whether the statistics must be downloaded before they can be used
     */
    boolean updateRequired();
}
