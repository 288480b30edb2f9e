/*
 * Stand-in for the lecturer's site (UrlID.baseUrl, UrlID.metaData), which can't be had here: a small
 * HTTP server on this machine's loopback, on the JDK's own server, that serves what its data file
 * stubs/site.tsv lists: a page for each section path with that section's files as download links
 * that carry data-id, the files and cover images themselves (GET and HEAD, with Content-Length; the
 * files at the pace that a test sets, as over a slow line), and
 * /include/app/file_stat.php?id=N, the file's metadata JSON in windows-1251 (404 for an unknown id).
 *
 * The tests and the README's start command start it on a free port; by hand, from the project's root:
 *     java stubs/com/raldalin/stubs/LecturerSite.java 8080
 */
package com.raldalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LecturerSite {
    /** The section paths that DocumentType gives. */
    private static final String[] SECTIONS = {"/audio/", "/video/", "/books-and-publications/", "/faq/", "/biography/", "/wishes/"};

    private static class SiteFile {
        String id, page, path, title, section, cover;
        int size;
    }

    private final List<SiteFile> files = new ArrayList<>();
    private final HttpServer server;
    /** The bytes a second at which the files go out, as over a slow line; 0 (the default) for no limit. */
    public volatile int pace;

    private LecturerSite(int port, String data) throws IOException {
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split("\t");
            SiteFile file = new SiteFile();
            file.id = columns[0];
            file.page = columns[1];
            file.path = columns[2];
            file.size = Integer.parseInt(columns[3]);
            file.title = columns[4];
            file.section = columns[5];
            file.cover = columns[6].equals("-") ? null : columns[6];
            files.add(file);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Each request on a thread of its own, as a site answers several clients at once.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the site on the loopback; port 0 takes any free one. */
    public static LecturerSite start(int port) throws IOException {
        return new LecturerSite(port, "stubs/site.tsv");
    }

    /** The site's address, e.g. http://127.0.0.1:8080, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/include/app/file_stat.php")) {
                SiteFile file = query != null && query.startsWith("id=") ? find(query.substring(3)) : null;
                if (file == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=windows-1251", metadata(file).getBytes(Charset.forName("windows-1251")));
                }
                return;
            }
            for (String section : SECTIONS) {
                if (path.equals(section)) {
                    send(exchange, 200, "text/html; charset=utf-8", page(section).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            for (SiteFile file : files) {
                if (path.equals(file.path)) {
                    send(exchange, 200, "application/octet-stream", content(file), pace);
                    return;
                }
                if (path.equals(file.cover)) {
                    send(exchange, 200, "image/png", cover(file));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private SiteFile find(String id) {
        for (SiteFile file : files) {
            if (file.id.equals(id)) {
                return file;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        send(exchange, status, type, body, 0);
    }

    /** With a pace, the body goes out a tenth of a second's worth at a time. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, int pace) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            // The JDK's server leaves the length out of a HEAD answer unless it is set here.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        int chunk = pace > 0 ? Math.max(pace / 10, 1) : body.length;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += chunk) {
                out.write(body, at, Math.min(chunk, body.length - at));
                out.flush();
                if (pace > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
    }

    private String page(String section) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><ul>\n");
        for (SiteFile file : files) {
            if (file.page.equals(section)) {
                html.append("<li><a href=\"").append(file.path).append("\" data-id=\"").append(file.id).append("\">")
                        .append(file.title).append("</a></li>\n");
            }
        }
        return html.append("</ul></body></html>\n").toString();
    }

    private static String metadata(SiteFile file) {
        return "{\"title\": \"" + file.title + "\", "
                + (file.cover != null ? "\"img_big\": \"" + file.cover + "\", " : "")
                + "\"section\": \"" + file.section + "\"}";
    }

    /** The file's bytes: its size in a pattern made from its id. */
    private static byte[] content(SiteFile file) {
        byte[] bytes = new byte[file.size];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + Integer.parseInt(file.id));
        }
        return bytes;
    }

    /** The cover: a solid PNG in a colour made from the file's id. */
    private static byte[] cover(SiteFile file) throws IOException {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor(Integer.parseInt(file.id) / 7f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        LecturerSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Lecturer's site stand-in at " + site.url());
    }
}
