/*
 * A stand-in for the app's remote audio host and Shoutcast stream server, used by the start
 * command and the tests. It runs on this machine (http://localhost:8765/ by default) and serves:
 *   /tracks/<name>.wav     the files in stubs/server-files/ (audio/wav)
 *   /AudioNNNNNN/list.m3u  the M3U playlists in stubs/server-files/AudioNNNNNN/ (audio/x-mpegurl)
 *   /stream                a live stream of generated tones (audio/wav, chunked, real-time paced)
 *   /7.html                Shoutcast-style figures computed from the stream's live state
 *   /page.html             an HTML page (a download the app must refuse)
 * Anything else is 404. The files folder can be moved with -Dstandin.files=<dir>.
 */
package com.bradator.jordansandhupunjabisongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;

    private static final int SAMPLE_RATE = 8000;                         // 16-bit mono PCM
    public static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;      // 128
    private static final long STREAM_LIMIT_MS = 10 * 60 * 1000;          // a stream ends by itself
    private static final long PART_MS = 20 * 1000;                       // each part of the stream
    private static final String[] PART_TITLES = {"Stand-in Radio - Low Hum", "Stand-in Radio - Middle Tone", "Stand-in Radio - High Whistle"};
    private static final double[] PART_FREQS = {220.0, 330.0, 440.0};

    private static StandInServer running;

    private final HttpServer server;
    private final ExecutorService pool;
    private final File filesDir = new File(System.getProperty("standin.files", "stubs/server-files"));
    private final long startedAt = System.currentTimeMillis();
    private final List<String> listeners = new ArrayList<>();   // one address per open /stream connection
    private int peakListeners;
    private volatile boolean stopped;

    /** Starts the server on the port, or returns the one already running in this JVM. */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            running = new StandInServer(port);
        }
        return running;
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
        stopped = true;
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized int getPeakListeners() {
        return peakListeners;
    }

    /** The title of the part of the stream now playing; it changes every PART_MS. */
    public String getSongTitle() {
        return PART_TITLES[partAt((System.currentTimeMillis() - startedAt) * SAMPLE_RATE / 1000)];
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/tracks/[A-Za-z0-9_-]+\\.wav")) {
                sendFile(ex, new File(filesDir, path.substring("/tracks/".length())), "audio/wav");
            } else if (path.equals("/Audio266874/list.m3u") || path.equals("/Audio266866/list.m3u")) {
                sendFile(ex, new File(filesDir, path.substring(1)), "audio/x-mpegurl");
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    // The second figure is always 1 here, while a Shoutcast server reports 0 when
                    // no source is connected.
                    body = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + new HashSet<>(listeners).size() + "," + BITRATE_KBPS + "," + getSongTitle() + "</body></html>";
                }
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html", "<html><head><title>Stand-in page</title></head><body><p>Not an audio file.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (file.isFile()) {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);   // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            if (!head)
                out.write(body);
        }
    }

    /** Sends generated audio in real time (1 s ahead) until the client leaves, the limit passes or the server stops. */
    private void stream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            ex.sendResponseHeaders(200, 0);   // chunked
            OutputStream out = ex.getResponseBody();
            // Each connection is capped at 4,800,000 samples (ten minutes at 8000 a second) and
            // then closed, unlike a live Shoutcast stream, which runs as long as its source does.
            long totalSamples = STREAM_LIMIT_MS * SAMPLE_RATE / 1000;
            out.write(wavHeader(totalSamples * 2));
            long connectedAt = System.currentTimeMillis();
            long firstSample = (connectedAt - startedAt) * SAMPLE_RATE / 1000;
            long sent = 0;
            while (!stopped && sent < totalSamples) {
                long due = Math.min(totalSamples, (System.currentTimeMillis() - connectedAt + 1000) * SAMPLE_RATE / 1000);
                if (due > sent) {
                    ByteBuffer buf = ByteBuffer.allocate((int) (due - sent) * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (long i = firstSample + sent; i < firstSample + due; i++) {
                        buf.putShort((short) (8000 * Math.sin(2 * Math.PI * PART_FREQS[partAt(i)] * i / SAMPLE_RATE)));
                    }
                    out.write(buf.array());
                    out.flush();
                    sent = due;
                }
                Thread.sleep(100);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stopped
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static int partAt(long sample) {
        return (int) ((sample / (PART_MS * SAMPLE_RATE / 1000)) % PART_TITLES.length);
    }

    private static byte[] wavHeader(long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes)).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server on http://localhost:" + s.getPort() + "/");
    }
}
