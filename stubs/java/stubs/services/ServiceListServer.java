/*
 * Stand-in for the wallet's service-list server (the list of contactless services the wallet
 * offers, and their card images). A plain file server on loopback: GET /<path> answers the file
 * <directory>/<path> (default directory stubs/data/services: services.json, the JSON array of
 * services, and images/*.png, which the list names relative to itself); anything else is 404.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ServiceListServer {

    public static final String DEFAULT_DIRECTORY = "stubs/data/services";

    private final HttpServer server;
    private final Path directory;

    private ServiceListServer(Path directory, int port) throws IOException {
        this.directory = directory.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port serving the given directory. */
    public static ServiceListServer start(Path directory) throws IOException {
        return new ServiceListServer(directory, 0);
    }

    /** Starts on a free loopback port serving stubs/data/services. */
    public static ServiceListServer start() throws IOException {
        return start(Paths.get(DEFAULT_DIRECTORY));
    }

    /** Arguments: [port [directory]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Paths.get(args.length > 1 ? args[1] : DEFAULT_DIRECTORY);
        System.out.println("Service list stand-in on " + new ServiceListServer(dir, port).getUrl());
    }

    /** The address of the service list (the services.url setting). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = directory.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(directory) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        exchange.close();
    }
}
