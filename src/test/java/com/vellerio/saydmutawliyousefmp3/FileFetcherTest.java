/*
 * Checks two paths of FileFetcher.fetch against a LocalServer that serves a temporary folder:
 * redirects, including one that points back at itself, and a response whose body ends before its
 * declared length. Each test registers a handler for a path and fetches into a file under a dl
 * folder. It then either compares the bytes with the served file or expects an IOException and an
 * empty dl folder. The listener reads in 1024-byte buffers, so the 3000-byte file takes several
 * reads, and its onProgress returns false on every call.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** The rules of FileFetcher that the service's jobs do not reach: redirects and a download cut short. */
public class FileFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 3000 zero bytes, served as a.wav; the short-download test declares 5000 bytes and writes
     * only these, ending 2000 bytes early.
     */
    private final byte[] data = new byte[3000];
    private LocalServer server;
    private File out;
    private final FileFetcher.FetchListener listener = new FileFetcher.FetchListener() {
        @Override
        public int bufferSize() {
            return 1024;
        }

        @Override
        public boolean onProgress(long downloadedBytes) {
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }
    };

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("www");
        Files.write(new File(folder, "a.wav").toPath(), data);
        server = new LocalServer(0, folder);
        // refused() lists out's parent after the attempt, so it expects that folder to exist by
        // then even when the fetch fails.
        out = new File(tmp.getRoot(), "dl/a.wav");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void redirect(String path, final String location, final int code) {
        server.handle(path, ex -> {
            ex.getResponseHeaders().set("Location", location);
            // Length -1 sends no body, so the response is only the status line and the Location
            // header.
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
    }

    /** Fetches and expects an IOException with the message, leaving no file behind. */
    private void refused(String path, String message) {
        try {
            FileFetcher.fetch(server.url() + path, out, "audio/*", null, listener);
            // Reaching here means fetch returned normally, which counts as a failure for a
            // refusal.
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
        // An empty folder shows that no partial file was left after the failure.
        assertEquals(0, out.getParentFile().list().length);
    }

    @Test
    public void followsRedirectsAcrossLocationsUpToFiveHops() throws Exception {
        redirect("/r1", "/r2", 302);
        redirect("/r2", server.url() + "/a.wav", 307);
        FileFetcher.fetch(server.url() + "/r1", out, "audio/*", null, listener);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertTrue(out.delete());

        // The relative Location "loop" resolves back to /loop, so no hop ever reaches a file; once
        // the allowed hops are used up, the last 301 status becomes the exception message.
        redirect("/loop", "loop", 301);
        refused("/loop", "HTTP 301 Moved Permanently");
    }

    @Test
    public void downloadCutShortIsRefusedWithoutPartialFile() throws Exception {
        server.handle("/short.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 5000 bytes but writes only the 3000 in data.
            ex.sendResponseHeaders(200, 5000);
            OutputStream body = ex.getResponseBody();
            body.write(data);
            body.close(); // closes the connection 2000 bytes early
        });
        refused("/short.wav", "incomplete download");
    }
}
