/*
 * Stand-in for Amazon's XML web service (xml.amazon.com/onca/xml3), which cannot be reached here.
 * An HTTP server on 127.0.0.1 that the unchanged program reaches through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers an AsinSearch with the Details of
 * the book in catalogue.txt beside it, and no Details for a book it does not know, and serves the
 * cover that ImageUrlMedium names: a JPEG drawn from the catalogue entry.
 * Start: java -cp target/classes amazon.XmlService [PORT], 8089 by default.
 */
package amazon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XmlService {

    private static final String COVERS = "/images/P/";
    // the columns of catalogue.txt
    private static final int ISBN = 0, NAME = 1, DATE = 2, MANUFACTURER = 3, DESCRIPTION = 4,
                             PRICE = 5, AUTHORS = 6, PHRASES = 7;

    private final Map<String, String[]> books = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Amazon stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on a port of 127.0.0.1; 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        XmlService service = new XmlService();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/onca/xml3", service::details);
        server.createContext(COVERS, service::cover);
        server.start();
        return server;
    }

    private XmlService() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                XmlService.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.startsWith("#") && !line.isBlank()) {
                    String[] book = line.split("\t");
                    books.put(book[ISBN], book);
                }
            }
        }
    }

    private String[] find(String isbn) {
        return (isbn == null) ? null : books.getOrDefault(isbn, books.get(isbn.replace("-", "")));
    }

    private void details(HttpExchange exchange) throws IOException {
        String isbn = null;
        // Only the AsinSearch parameter is read; any other parameter the real service reads, such
        // as the response type, has no effect here.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith("AsinSearch=")) {
                isbn = URLDecoder.decode(pair.substring(11), StandardCharsets.UTF_8);
            }
        }
        String[] book = find(isbn);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ProductInfo>\n");
        if (book != null) {
            xml.append("<Details>\n");
            element(xml, "ProductName", book[NAME]);
            element(xml, "ReleaseDate", book[DATE]);
            element(xml, "Manufacturer", book[MANUFACTURER]);
            element(xml, "ProductDescription", book[DESCRIPTION]);
            element(xml, "ListPrice", book[PRICE]);
            // The cover address is built from the request's Host header, so it points back at this
            // server rather than at Amazon's own image host.
            element(xml, "ImageUrlMedium", "http://" + exchange.getRequestHeaders().getFirst("Host")
                                           + COVERS + book[ISBN] + ".jpg");
            list(xml, "Authors", "Author", book[AUTHORS]);
            list(xml, "KeyPhrases", "KeyPhrase", book[PHRASES]);
            xml.append("</Details>\n");
        }
        xml.append("</ProductInfo>\n");
        send(exchange, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void list(StringBuilder xml, String name, String item, String values) {
        xml.append('<').append(name).append(">\n");
        for (String value : values.split(";")) {
            element(xml, item, value);
        }
        xml.append("</").append(name).append(">\n");
    }

    private static void element(StringBuilder xml, String name, String text) {
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append(">\n");
    }

    private void cover(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] book = find(path.substring(COVERS.length()).replace(".jpg", ""));
        if (book == null) {
            send(exchange, "text/plain", null);
            return;
        }
        // The cover is drawn rather than fetched: a flat colour taken from the ISBN's hash, with
        // each word of the title on its own line. It is not the book's real cover photograph.
        BufferedImage image = new BufferedImage(95, 140, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((book[ISBN].hashCode() % 360) / 360f, 0.5f, 0.7f)));
        g.fillRect(0, 0, 95, 140);
        g.setColor(Color.white);
        String[] words = book[NAME].split(" ");
        for (int i = 0; i < words.length; i++) {
            g.drawString(words[i], 8, 24 + 16 * i);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, "image/jpeg", jpeg.toByteArray());
    }

    /** Sends the body, or a 404 where it is null. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
