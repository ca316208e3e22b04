package org.knime.core.util;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * Stand-in for the host application's job base class: a {@link Job} whose family is the bundle
 * that runs it.
 */
public abstract class KNIMEJob extends Job {

    private final Bundle m_bundle;

    /**
     * @param name the job's name
     * @param bundle the bundle running the job
     */
    protected KNIMEJob(final String name, final Bundle bundle) {
        super(name);
        m_bundle = bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean belongsTo(final Object family) {
        return family == m_bundle;
    }
}
