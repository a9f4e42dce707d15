// The replacement of the shop's order server, a stand-in: HTTP on port 80 (/phoenix) and FTP on port 21.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.ftplet.UserManager;

/**
 * The order server the app talks to: POST /phoenix answers order requests ({@link Orders}), GET /phoenix/NAME
 * serves a file of the data folder (button images), and FTP serves the data folder read-only to user
 * "phoenix", password "phoenix" (AX.prg, AX.cfg, phoenix2.apk).
 */
public final class OrderServer {

    public static final String FTP_USER = "phoenix";

    private static final Pattern METHOD = Pattern.compile("method=\"(\\w*)\"");

    private final File dir;
    private Orders orders;
    private HttpServer http;
    private FtpServer ftp;

    public OrderServer(File dir) {
        this.dir = dir;
    }

    /** Optional argument: the data folder (default stubs/data). Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        OrderServer server = new OrderServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Order server: http://127.0.0.1/phoenix, ftp://" + FTP_USER + "@127.0.0.1, data "
                + server.dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Reads AX.prg afresh (so the tracks start empty), puts the app's resource package built by Maven in the data
     * folder as phoenix2.apk when it is missing, and opens the ports.
     */
    public void start() throws Exception {
        orders = new Orders(new File(dir, "AX.prg"));
        File apk = new File(dir, "phoenix2.apk");
        File built = new File("target/resources.apk");
        if (!apk.exists() && built.exists()) {
            Files.copy(built.toPath(), apk.toPath());
        }
        http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/phoenix", this::serve);
        http.start();

        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_USER);
        user.setHomeDirectory(dir.getAbsolutePath());
        user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0))); // no WritePermission: read-only
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        String type = "text/xml; charset=utf-8";
        if (exchange.getRequestMethod().equals("POST") && path.equals("/phoenix")) {
            // The body is "content=" and the XML as it is, not form-encoded.
            String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Orders.Reply reply;
            try {
                reply = orders.handle(content.startsWith("content=") ? content.substring(8) : content);
            } catch (Exception e) {
                reply = new Orders.Reply(400, "");
            }
            status = reply.status();
            body = reply.body().getBytes(StandardCharsets.UTF_8);
            Matcher method = METHOD.matcher(content);
            System.out.println((method.find() ? method.group(1) : "?") + " -> " + status);
        } else if (exchange.getRequestMethod().equals("GET") && path.matches("/phoenix/[\\w-]+(\\.\\w+)?")) {
            File file = new File(dir, path.substring("/phoenix/".length()));
            if (file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
                String probed = Files.probeContentType(file.toPath());
                type = probed != null ? probed : "application/octet-stream";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
