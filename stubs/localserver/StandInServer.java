/*
 * Stand-in for the remote content server that the app's playlists name at localhost:8765.
 * The real server cannot be had, so this small HTTP/1.0 server takes its place on loopback
 * (127.0.0.1): it serves the files of one folder (audio files, a podcast feed, a web page) and a
 * live MP3 stream at /live, with a Shoutcast v1 status page at /7.html whose listener counts come
 * from its own connections. Plain java.net/java.io/java.util, one thread per connection, so it
 * also runs inside an Android/Robolectric test JVM.
 */
package localserver;

import java.io.*;
import java.net.*;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    public static final int MAX_LISTENERS = 32;
    public static final String STREAM_NAME = "Stand-in Live";

    private final File root;
    private final ServerSocket serverSocket;
    private final Thread acceptThread = new Thread(this::acceptLoop, "standin-accept");
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private final Object counterLock = new Object();
    private int listeners;
    private int peakListeners;
    private volatile boolean running = true;

    private StandInServer(ServerSocket serverSocket, File root) {
        this.serverSocket = serverSocket;
        this.root = root;
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and serves root until stop(). */
    public static StandInServer start(int port, File root) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StandInServer server = new StandInServer(socket, root);
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection. Safe to call more than once. */
    public void stop() {
        running = false;
        closeQuietly(serverSocket);
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.getInteger("standin.port", 8765),
                new File(System.getProperty("standin.root", "stubs/www")));
        System.out.println("Stand-in server serving " + server.root.getAbsolutePath()
                + " and /live at http://127.0.0.1:" + server.getPort() + "/");
        server.acceptThread.join();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread worker = new Thread(() -> serve(socket), "standin-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("Stand-in server: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // Headers are read and ignored: every answer closes the connection.
            }
            boolean head = request[0].equals("HEAD");
            String path = request.length < 2 ? null : decodePath(request[1]);
            if (!head && !request[0].equals("GET")) {
                sendPage(out, 405, "Method Not Allowed", null, true);
            } else if (path == null) {
                sendPage(out, 400, "Bad Request", null, !head);
            } else if (path.contains("..")) {
                sendPage(out, 403, "Forbidden", null, !head);
            } else if (path.equals("/live")) {
                streamLive(s, out, head);
            } else if (path.equals("/7.html")) {
                sendPage(out, 200, "OK", statusLine(), !head);
            } else {
                sendFile(out, new File(root, path), head);
            }
        } catch (IOException e) {
            // The client went away or the server stopped.
        } finally {
            connections.remove(socket);
        }
    }

    /** The URL-decoded path without its query ('+' stays '+'), or null if it is malformed. */
    private static String decodePath(String target) {
        try {
            return URLDecoder.decode(target.split("\\?", 2)[0].replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    private void sendFile(OutputStream out, File file, boolean head) throws IOException {
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            sendPage(out, 404, "Not Found", null, !head);
            return;
        }
        writeHeaders(out, 200, "OK", contentType(file.getName()), "Content-Length: " + file.length());
        if (!head) {
            try (InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
        }
        out.flush();
    }

    /** Sends live.mp3 over and over, paced at its bitrate, until the client or the server stops. */
    private void streamLive(Socket socket, OutputStream out, boolean head) throws IOException {
        File file = new File(root, "audio/live.mp3");
        if (!file.isFile()) {
            sendPage(out, 404, "Not Found", null, !head);
            return;
        }
        int kbps = readBitrate(file);
        String[] icy = {"icy-name: " + STREAM_NAME, "icy-br: " + kbps, "Cache-Control: no-cache"};
        if (head) {
            writeHeaders(out, 200, "OK", "audio/mpeg", icy);
            out.flush();
            return;
        }
        synchronized (counterLock) {
            if (listeners >= MAX_LISTENERS) {
                sendPage(out, 503, "Service Unavailable", null, true);
                return;
            }
            peakListeners = Math.max(peakListeners, ++listeners);
        }
        uniqueListeners.add(socket.getInetAddress().getHostAddress());
        try {
            writeHeaders(out, 200, "OK", "audio/mpeg", icy);
            long bytesPerSecond = (kbps > 0 ? kbps : 128) * 1000L / 8;
            long started = System.currentTimeMillis();
            long sent = 0;
            byte[] buffer = new byte[4096];
            while (running) {
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; running && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                        sent += n;
                        long ahead = sent * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                        if (ahead > 0) {
                            Thread.sleep(ahead);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (counterLock) {
                listeners--;
            }
        }
    }

    /** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE, as a Shoutcast v1 server reports it. */
    private String statusLine() {
        synchronized (counterLock) {
            return listeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + readBitrate(new File(root, "audio/live.mp3")) + ","
                    + STREAM_NAME;
        }
    }

    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG-2/2.5 layer II, III
    };

    /** The kbps of the first valid MPEG audio frame header (after any ID3v2 tag), or 0. */
    static int readBitrate(File file) {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = in.readNBytes(64 * 1024);
        } catch (IOException e) {
            return 0;
        }
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0); // tag header + size (+ footer)
        }
        for (; pos + 2 < data.length; pos++) {
            int b1 = data[pos + 1] & 0xff;
            int b2 = data[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 reserved
            int layer = (b1 >> 1) & 3;   // 3 = layer I, 2 = layer II, 1 = layer III, 0 reserved
            int index = (b2 >> 4) & 0xf; // 0 = free format, 15 = invalid
            boolean sync = (data[pos] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0;
            if (sync && version != 1 && layer != 0 && index != 0 && index != 15 && ((b2 >> 2) & 3) != 3) {
                return BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][index];
            }
        }
        return 0;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp3") ? "audio/mpeg"
                : lower.endsWith(".xml") ? "application/rss+xml"
                : lower.endsWith(".html") || lower.endsWith(".htm") ? "text/html"
                : "application/octet-stream";
    }

    /** A small text/html page: the given text, or the status itself when text is null. */
    private static void sendPage(OutputStream out, int code, String reason, String text, boolean withBody)
            throws IOException {
        byte[] body = ("<html><body>" + (text != null ? text : code + " " + reason) + "</body></html>")
                .getBytes("UTF-8");
        writeHeaders(out, code, reason, "text/html", "Content-Length: " + body.length,
                code == 405 ? "Allow: GET, HEAD" : null);
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static void writeHeaders(OutputStream out, int code, String reason, String type, String... extra)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\n");
        for (String header : extra) {
            if (header != null) {
                sb.append(header).append("\r\n");
            }
        }
        out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
    }

    /** One CRLF- or LF-terminated line (ISO-8859-1, at most 8192 chars kept); "" at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r' && sb.length() < 8192) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
