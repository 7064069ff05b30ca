// Stand-in for the SHOUTcast and file server that the app's sample tracks live on. It serves the
// files of a folder under /files/, a live stream under /stream that sends the bytes of radio.wav
// over and over as long as the client reads, and /7.html with the SHOUTcast figures computed from
// its own connections: current and peak listeners, unique client addresses, max listeners and
// bitrate from its arguments, status 1 and the title of what the stream sends.
//
// java -cp target/classes standin.StandInServer PORT FOLDER [MAX_LISTENERS] [BITRATE_KBPS] [FILE_BYTES_PER_SECOND]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer
{
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final int fileBytesPerSecond;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Map<InetAddress, AtomicInteger> listenersByAddress = new ConcurrentHashMap<>();
    private HttpServer server;

    public StandInServer(File folder, int maxListeners, int bitrate, int fileBytesPerSecond)
    {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.fileBytesPerSecond = fileBytesPerSecond;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        StandInServer standIn = new StandInServer(new File(args[1]),
                (args.length > 2) ? Integer.parseInt(args[2]) : 32,
                (args.length > 3) ? Integer.parseInt(args[3]) : 128,
                (args.length > 4) ? Integer.parseInt(args[4]) : 0);
        standIn.start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + args[1]);
    }

    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private String streamTitle()
    {
        // The title is fixed here, while a SHOUTcast server reports the song its source is
        // currently sending.
        return "Stand-in Radio - radio.wav";
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentTypeOf(name));
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[(fileBytesPerSecond > 0) ? Math.max(fileBytesPerSecond / 10, 1) : 16384];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                if (fileBytesPerSecond > 0) {
                    out.flush();
                    sleep(100);
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
        exchange.close();
    }

    private void serveStream(HttpExchange exchange) throws IOException
    {
        byte[] audio = Files.readAllBytes(new File(folder, "radio.wav").toPath());
        InetAddress address = exchange.getRemoteAddress().getAddress();
        // Listeners beyond maxListeners are still served, while a SHOUTcast server turns new
        // listeners away once it is full.
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        listenersByAddress.computeIfAbsent(address, a -> new AtomicInteger()).incrementAndGet();
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Unlike a SHOUTcast server, this ignores a client's Icy-MetaData request: it sends no
            // icy-metaint header and puts no title blocks between the audio bytes.
            exchange.getResponseHeaders().set("icy-name", streamTitle());
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(audio);
                out.flush();
                sleep(1000);
            }
        } catch (IOException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
            if (listenersByAddress.get(address).decrementAndGet() == 0) {
                listenersByAddress.remove(address);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException
    {
        // Status is always 1 here, while a SHOUTcast server reports 0 when no source is connected.
        String body = "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + listenersByAddress.size() + "," + bitrate + "," + streamTitle() + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentTypeOf(String name)
    {
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void sleep(long millis) throws IOException
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
