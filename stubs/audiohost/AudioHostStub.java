/*
 * Serves generated audio rather than recorded files: each /stream connection gets one-second
 * 8-bit, 330 Hz WAV chunks, each a complete file with its own header, and each chunk is followed
 * by a pause of its bit count divided by the bitrate. The status page's second field is always 1,
 * and its last field is the stream name.
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the audio host the app's playlists name (the stream server, its status page, the
 * podcast feed and the files it serves), which is not on this machine. It listens on localhost:
 * <ul>
 * <li>/stream: a live stream of generated audio, paced at its bitrate, endless while a listener
 * stays; each connection counts as a listener.</li>
 * <li>/7.html: the stream server's status page, computed from its own state:
 * "current,status,peak,max,unique,bitrate,name".</li>
 * <li>/podcast.xml: an RSS feed whose items are the episodes below.</li>
 * <li>/episodes/N.wav (N = 1..EPISODES): a generated tone, N tenths of a second long.</li>
 * </ul>
 * Start: java stubs/audiohost/AudioHostStub.java [port]  (8766, the app's audio_host setting).
 */
public final class AudioHostStub {
    public static final int DEFAULT_PORT = 8766;
    static final int EPISODES = 3;
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final String streamName;
    private final int bitrate;
    private final int maxListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public AudioHostStub(int port, String streamName, int bitrate, int maxListeners) throws IOException {
        this.streamName = streamName;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new AudioHostStub(port, "Mivorio Live", 64, 100).start();
        System.out.println("audio host stand-in on http://localhost:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/podcast.xml")) {
                send(exchange, "application/rss+xml", feed(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/episodes/[1-9][0-9]*\\.wav")
                    && Integer.parseInt(path.replaceAll("\\D", "")) <= EPISODES) {
                int episode = Integer.parseInt(path.replaceAll("\\D", ""));
                send(exchange, "audio/wav", wav(SAMPLE_RATE * episode / 10, 440 * episode));
            } else {
                send(exchange, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), 404);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + streamName;
    }

    private String feed(HttpExchange exchange) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder items = new StringBuilder();
        for (int episode = 1; episode <= EPISODES; episode++) {
            items.append("<item><title>Episode ").append(episode).append("</title>")
                    .append("<description>").append(streamName).append(", episode ").append(episode).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/episodes/").append(episode)
                    .append(".wav\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + streamName
                + "</title>" + items + "</channel></rss>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", streamName);
        exchange.sendResponseHeaders(200, 0);
        byte[] second = wav(SAMPLE_RATE, 330);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(Math.max(1, second.length * 8L / bitrate));
            }
        } catch (IOException e) {
            // The listener hung up.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** An 8-bit mono WAV of a sine tone. */
    static byte[] wav(int samples, int frequency) {
        byte[] wav = new byte[44 + samples];
        String riff = "RIFF....WAVEfmt ";
        for (int i = 0; i < riff.length(); i++) {
            wav[i] = (byte) riff.charAt(i);
        }
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE);
        wav[32] = 1;
        wav[34] = 8;
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        putInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return wav;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, type, body, 200);
    }

    private static void send(HttpExchange exchange, String type, byte[] body, int code) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
