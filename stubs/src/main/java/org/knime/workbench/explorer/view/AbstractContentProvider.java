package org.knime.workbench.explorer.view;

import org.eclipse.swt.graphics.Image;

/**
 * Stand-in for the host application's content of one mount point.
 */
public abstract class AbstractContentProvider {

    private final String m_mountID;

    /**
     * @param mountID the ID the content is mounted under
     */
    protected AbstractContentProvider(final String mountID) {
        m_mountID = mountID;
    }

    /**
     * @return the ID the content is mounted under
     */
    public String getMountID() {
        return m_mountID;
    }

    /**
     * @return the icon of the mount point
     */
    public abstract Image getImage();
}
