package org.knime.core.ui.workflowcoach.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/**
 * Stand-in for the host application's source of node usage statistics.
 */
public interface NodeTripleProvider {

    /** Format of the time of the last update. */
    DateTimeFormatter LAST_UPDATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * @return the time the statistics were last updated, empty if never
     */
    Optional<LocalDateTime> getLastUpdate();
}
