/*
 * Keeps one server's node usage statistics as a file in the bundle's state location. update
 * downloads the whole response body from the URL and overwrites the file, updateRequired stays
 * true until that file exists, and getLastUpdate reports the file's modification time. The methods
 * share only the file path, so anything that deletes or rewrites the file changes what the other
 * two report.
 */
package com.talbetia.workbench.workfloachcoach.server.data;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.Platform;
import org.knime.core.ui.workflowcoach.data.UpdatableNodeTripleProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Provides the node usage statistics of one server, downloaded into a file of its own in the
 * bundle's state location.
 */
public class ServerTripleProvider implements UpdatableNodeTripleProvider {

    /**
     * Fetched exactly as given on every update.
     */
    private final String m_url;

    private final Path m_file;

    /**
     * @param url the address of the server's node usage statistics
     * @param mountId the mount ID of the server
     */
    public ServerTripleProvider(final String url, final String mountId) {
        m_url = url;
        // The mount ID is URL-encoded to fit in a file name: "A" gives "server_A.json", a space
        // becomes "+" and a slash "%2F", so distinct IDs never share a file.
        m_file = Platform.getStateLocation(FrameworkUtil.getBundle(ServerTripleProvider.class)).toFile().toPath()
            .resolve("server_" + URLEncoder.encode(mountId, StandardCharsets.UTF_8) + ".json");
    }

    /**
     * Downloads the statistics and replaces the stored ones.
     *
     * @throws IOException if the server can't be reached or answers with an error
     */
    @Override
    public void update() throws IOException {
        // A new client per call; try-with-resources closes both the response and the client, even
        // when the status check throws.
        try (CloseableHttpClient client = HttpClientBuilder.create().build();
                CloseableHttpResponse response = client.execute(new HttpGet(m_url))) {
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted; any other code throws before writing, so the stored
            // file stays as it was.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + status + " for " + m_url);
            }
            // The body is read fully into memory, then the file is created or truncated and
            // written.
            Files.write(m_file, EntityUtils.toByteArray(response.getEntity()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateRequired() {
        // Only existence counts, not age, so an old file never asks for another update.
        return !Files.exists(m_file);
    }

    /**
     * @return the time the stored statistics were downloaded, empty if never
     */
    @Override
    public Optional<LocalDateTime> getLastUpdate() {
        try {
            // The modification time marks the last successful write, shown in the system time
            // zone.
            return Optional.of(LocalDateTime.ofInstant(Files.getLastModifiedTime(m_file).toInstant(),
                ZoneId.systemDefault()));
        } catch (IOException ex) {
            // A missing file, as before the first download, and unreadable attributes both give
            // empty.
            return Optional.empty();
        }
    }
}
