// Stand-in for the CMS server that ExternalEditorApplet talks to, which can't be
// had here: GET on any path answers the document file, POST on any path stores
// the request body as the new document.
// Run: java stubs/CmsServer.java PORT FILE
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class CmsServer
{
    public static void main(String[] args) throws IOException
    {
        Path document = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] upload = exchange.getRequestBody().readAllBytes();
                Files.write(document, upload);
                System.out.println("POST " + exchange.getRequestURI() + ": content-type "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + ", " + upload.length + " bytes");
            } else {
                body = Files.readAllBytes(document);
            }
            exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("CMS stand-in on http://127.0.0.1:" + args[0] + "/ serving " + document);
    }
}
