package org.knime.core.node;

import org.eclipse.core.runtime.ILog;

/**
 * Stand-in for the host application's logger: writes the messages to the workbench log.
 */
public final class NodeLogger {

    private final ILog m_log;

    private NodeLogger(final Class<?> c) {
        m_log = ILog.of(c);
    }

    /**
     * @param c the class that logs
     * @return a logger writing to the log of the bundle holding the class
     */
    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c);
    }

    /**
     * @param message the error message
     */
    public void error(final Object message) {
        m_log.error(String.valueOf(message));
    }

    /**
     * @param message the error message
     * @param cause the cause of the error
     */
    public void error(final Object message, final Throwable cause) {
        m_log.error(String.valueOf(message), cause);
    }

    /**
     * @param message the warning message
     * @param cause the cause of the warning
     */
    public void warn(final Object message, final Throwable cause) {
        m_log.warn(String.valueOf(message), cause);
    }
}
