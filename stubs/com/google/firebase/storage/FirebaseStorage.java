// Stand-in for Firebase Storage's FirebaseStorage (not on Maven Central; the real one needs Google's
// servers). Objects are files under the folder named by the system property standin.storage.dir (else
// a new temp folder); download URLs are loopback http URLs served by a small HTTP server that starts
// on first use, on the port named by standin.storage.port (else any free port).
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private File dir;
    private HttpServer server;

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    // Takes a download URL handed out by getDownloadUrl.
    public StorageReference getReferenceFromUrl(String url) {
        URI uri = URI.create(url);
        if (!"http".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a storage download URL: " + url);
        }
        return new StorageReference(this, uri.getPath());
    }

    synchronized File file(String path) throws IOException {
        if (dir == null) {
            String named = System.getProperty("standin.storage.dir");
            dir = named != null ? new File(named) : Files.createTempDirectory("standin-storage").toFile();
        }
        File file = new File(dir, path).getCanonicalFile();
        if (!file.toPath().startsWith(dir.getCanonicalFile().toPath())) {
            throw new IOException("Outside the storage folder: " + path);
        }
        return file;
    }

    synchronized String url(String path) throws IOException, URISyntaxException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.storage.port", 0)), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File file = file(exchange.getRequestURI().getPath());
                    if (!file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                }
            });
            // Started from a daemon thread, so that the server's own thread is a daemon too.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new URI("http", null, loopback.getHostAddress(), server.getAddress().getPort(), "/" + path, null, null).toASCIIString();
    }

    // A Task that completes on the main looper, with the result or, when error is set, with the error.
    static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
