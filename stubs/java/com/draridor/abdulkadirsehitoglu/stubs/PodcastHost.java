package com.draridor.abdulkadirsehitoglu.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A stand-in for the podcast's web host, for tests and for running by hand. On localhost it serves
 * GET /podcast.xml (the RSS feed in stubs/podcast/podcast.xml), GET /audio/NAME (the files in
 * stubs/podcast/audio/, as audio/wav) and GET /page.html (an HTML page, for a download of an
 * unacceptable type). Any other path gets 404.
 */
public class PodcastHost
{
    public static final int PORT = 18777;

    private final File folder;
    private HttpServer server;

    /** @param folder the stubs/ folder holding podcast/podcast.xml and podcast/audio/ */
    public PodcastHost(File folder)
    {
        this.folder = folder;
    }

    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        File file = null;
        String type = "audio/wav";
        byte[] body = null;
        if ("/podcast.xml".equals(path)) {
            file = new File(folder, "podcast/podcast.xml");
            type = "application/rss+xml";
        } else if (path.startsWith("/audio/")) {
            file = new File(folder, "podcast/audio/" + path.substring("/audio/".length()));
        } else if ("/page.html".equals(path)) {
            body = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        }
        if (file != null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Serves the stubs/ folder of the working directory (the project root) until the process is killed. */
    public static void main(String[] args) throws IOException
    {
        new PodcastHost(new File("stubs")).start(PORT);
        System.out.println("Podcast host on http://localhost:" + PORT + "/podcast.xml");
    }
}
