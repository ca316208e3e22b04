package org.knime.workbench.workflowcoach.prefs;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.workflowcoach.NodeRecommendationManager;
import org.knime.core.ui.workflowcoach.data.UpdatableNodeTripleProvider;

/**
 * Stand-in for the host application's job that downloads the statistics of providers.
 */
public final class UpdateJob extends Job {

    private final Consumer<Optional<Exception>> m_callback;

    private final List<UpdatableNodeTripleProvider> m_providers;

    private final boolean m_reloadRecommendations;

    private UpdateJob(final Consumer<Optional<Exception>> callback, final List<UpdatableNodeTripleProvider> providers,
        final boolean reloadRecommendations) {
        super("Updating node recommendations");
        m_callback = callback;
        m_providers = providers;
        m_reloadRecommendations = reloadRecommendations;
    }

    /**
     * Updates each provider in a job, then calls back with the first failure or empty.
     *
     * @param callback told the outcome
     * @param providers the providers to update
     * @param reloadRecommendations whether the recommendations are reloaded after a successful update
     */
    public static void schedule(final Consumer<Optional<Exception>> callback,
        final List<UpdatableNodeTripleProvider> providers, final boolean reloadRecommendations) {
        new UpdateJob(callback, providers, reloadRecommendations).schedule();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        Exception failure = null;
        for (UpdatableNodeTripleProvider p : m_providers) {
            try {
                p.update();
            } catch (Exception ex) {
                NodeLogger.getLogger(getClass()).warn("Could not update node statistics: " + ex.getMessage(), ex);
                if (failure == null) {
                    failure = ex;
                }
            }
        }
        if (m_reloadRecommendations && (failure == null)) {
            NodeRecommendationManager.getInstance().loadRecommendations();
        }
        m_callback.accept(Optional.ofNullable(failure));
        return Status.OK_STATUS;
    }
}
