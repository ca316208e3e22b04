package org.knime.workbench.explorer;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * Stand-in for the host application's mount point: the content mounted under one ID.
 */
public final class MountPoint {

    private final AbstractContentProvider m_provider;

    MountPoint(final AbstractContentProvider provider) {
        m_provider = provider;
    }

    /**
     * @return the mounted content
     */
    public AbstractContentProvider getProvider() {
        return m_provider;
    }
}
