package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for an internet radio server, which can't be had here: a small working one on this
 * machine. GET /stream plays an endless tone (8 kHz, 8-bit mono PCM, 64 kbps) to each client;
 * GET /7.html is the SHOUTcast-style status page that the app reads:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,current song",
 * where the listeners are the clients connected to /stream now.
 *
 * Start it with: java stubs/shoutcast/StreamServer.java [port] ["song title"]
 */
public final class StreamServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;

    private final HttpServer server;
    private final String song;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private int statusRequests;

    public StreamServer(int port, String song) throws IOException {
        this.song = song;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized int statusRequests() {
        return statusRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String state() {
        statusRequests++;
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE_KBPS + "," + song;
    }

    private synchronized void listening(String client, int change) {
        current += change;
        peak = Math.max(peak, current);
        int connections = listeners.getOrDefault(client, 0) + change;
        if (connections > 0) listeners.put(client, connections); else listeners.remove(client);
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] page = ("<html><body>" + state() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        // The body is raw 8-bit samples with no WAV header, though labelled audio/x-wav; a
        // SHOUTcast server relays its source's encoded audio, usually MP3 or AAC, instead.
        exchange.sendResponseHeaders(200, 0);
        listening(client, 1);
        byte[] tone = new byte[BITRATE_KBPS * 1000 / 8 / 10];
        for (int i = 0; i < tone.length; i++) tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(tone);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listening(client, -1);
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                                               args.length > 1 ? args[1] : "Valredex - Evening Tone");
        System.out.println("Stream: http://localhost:" + server.port() + "/stream  status: http://localhost:" + server.port() + "/7.html");
    }
}
