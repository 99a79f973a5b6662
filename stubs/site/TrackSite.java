/*
 * Stand-in for the trackable site, which can't be reached here. A small HTTPS server on this
 * machine that answers /track/details.aspx?tracker=CODE with the page stored as CODE.html in its
 * folder, and with a page carrying the site's warning block for a code it has no page for. Its
 * certificate, for localhost, is made at each start. Not part of the app.
 * Run: java stubs/site/TrackSite.java PORT FOLDER
 */
package site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrackSite
{
    private static final char[] PASSWORD = "tracksite".toCharArray();

    private final HttpsServer server;
    private final KeyStore keys;

    /** Starts the site on the port of this machine's loopback; port 0 takes a free one. */
    public TrackSite(int port, File folder) throws IOException, GeneralSecurityException, InterruptedException
    {
        File keyFile = File.createTempFile("tracksite", ".p12");
        keyFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) { throw new IOException("keytool could not make the certificate"); }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) { keys.load(in, PASSWORD); }
        keyFile.delete();

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/track/details.aspx", exchange ->
        {
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("tracker=") ? query.substring(8) : "";
            File page = new File(folder, code + ".html");
            byte[] body = code.matches("[A-Za-z0-9]+") && page.isFile() ? Files.readAllBytes(page.toPath())
                    : ("<html><body><span id=\"ctl00_ContentBody_ErrorMessage\"><p class=\"Warning\">No trackable with the code "
                    + code.replaceAll("[^A-Za-z0-9]", "") + " exists.</p></span></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The address to store as "TrackUrl": the code is appended to it. */
    public String trackUrl()
    {
        return "https://localhost:" + server.getAddress().getPort() + "/track/details.aspx?tracker=";
    }

    /** A TLS context that trusts this site's certificate, for its clients. */
    public SSLContext clientContext() throws GeneralSecurityException, IOException
    {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("site", keys.getCertificate("site"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        return ssl;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception
    {
        TrackSite site = new TrackSite(Integer.parseInt(args[0]), new File(args[1]));
        // The certificate, PEM-encoded, for a device that is to trust the site.
        File pem = new File("tracksite.crt");
        Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(site.keys.getCertificate("site").getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        System.out.println("TrackUrl: " + site.trackUrl() + "\nCertificate to trust: " + pem.getAbsolutePath());
    }
}
