// Replacement of the film-strip archive https://arch.rgdb.ru for runs and tests: a local HTTPS
// server that answers the archive paths the app asks for from the page JPEGs in a data folder
// (<dataDir>/<bookID>/NN.jpg, optional dim.txt lines "element<TAB>value" for the mets dim fields).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ArchiveServer {
    static final String HOST = "https://arch.rgdb.ru";
    static final String HANDLE = "/xmlui/handle/123456789/";
    static final String METS = "/xmlui/metadata/handle/123456789/";
    static final String BITSTREAM = "/xmlui/bitstream/handle/123456789/";
    /** url books: /newdiafilm/<id>/pages.txt is the plain page list, other files come from <dataDir>/<id>/. */
    static final String PLAIN = "/newdiafilm/";

    final HttpsServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final File dataDir;
    final Set<String> corrupted = ConcurrentHashMap.newKeySet();
    /** User-Agent of the last request, for tests. */
    public volatile String userAgent;
    final ConcurrentHashMap<String, Integer> hits = new ConcurrentHashMap<>();

    ArchiveServer(HttpsServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static ArchiveServer start(int port, File dataDir) throws Exception {
        String keystore = System.getProperty("archive.keystore");
        if (keystore == null) {
            throw new IllegalStateException("system property archive.keystore (PKCS12) is not set");
        }
        char[] password = System.getProperty("archive.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds only to the loopback address, serving the certificate of the PKCS12 keystore named
        // by archive.keystore.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ArchiveServer result = new ArchiveServer(https, dataDir);
        https.createContext("/", result::handle);
        https.setExecutor(result.executor);
        https.start();
        return result;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** From now on the file at this request path (no query) is served with one byte changed, so its MD5 no longer matches mets.xml. */
    public void corrupt(String path) {
        corrupted.add(path);
    }

    /** How many requests this path (no query) has had. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, new File(args.length > 1 ? args[1] : "stubs/archive"));
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            // Counted before any check, so paths that end in a 404, including those with "..", are
            // counted as well.
            hits.merge(path, 1, Integer::sum);
            String[] s = path.split("/");
            byte[] body = null;
            String type = "image/jpeg";
            if (path.contains("..")) {
                throw new IllegalArgumentException(path);
            }
            if (path.startsWith(METS) && path.endsWith("/mets.xml")) {
                // For /xmlui/metadata/handle/123456789/42/mets.xml the split gives "", xmlui,
                // metadata, handle, 123456789, 42, mets.xml, so s[5] is the book id 42.
                body = mets(s[5]);
                type = "text/xml; charset=utf-8";
            } else if (path.startsWith(HANDLE)) {
                body = handlePage(s[4]);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith(BITSTREAM)) {
                // a thumbnail href names the page with a second ".jpg", as the archive does
                body = file(path, new File(dataDir, s[5] + "/" + s[6].replace(".jpg.jpg", ".jpg")));
            } else if (path.startsWith(PLAIN) && path.endsWith("/pages.txt")) {
                body = pageList(s[2]);
                type = "text/plain; charset=utf-8";
            } else if (path.startsWith(PLAIN)) {
                body = file(path, new File(dataDir, path.substring(PLAIN.length())));
                if (!path.endsWith(".jpg")) {
                    type = "text/plain; charset=utf-8";
                }
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a ".." path, a path with too few segments or an unreadable
            // file, is answered with 404.
            try {
                ex.sendResponseHeaders(404, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    byte[] file(String path, File f) throws Exception {
        if (!f.isFile()) {
            return null;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        if (corrupted.contains(path)) {
            // XOR with 0x5A changes the middle byte, e.g. index 5 of a 10-byte file, so SIZE in
            // mets.xml still matches and only the MD5 differs.
            b[b.length / 2] ^= 0x5A;
        }
        return b;
    }

    List<File> pages(String id) {
        File[] files = new File(dataDir, id).listFiles((d, name) -> name.endsWith(".jpg"));
        if (files == null) {
            return null;
        }
        List<File> result = new ArrayList<>(Arrays.asList(files));
        Collections.sort(result);
        return result;
    }

    List<String[]> dim(String id) throws Exception {
        List<String[]> result = new ArrayList<>();
        File f = new File(dataDir, id + "/dim.txt");
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains("\t")) {
                    result.add(line.split("\t", 2));
                }
            }
        }
        if (result.isEmpty()) {
            // Without dim.txt, or with no tab line in it, title = book id is the only field, and
            // both the handle page and mets.xml use it.
            result.add(new String[]{"title", id});
        }
        return result;
    }

    byte[] pageList(String id) {
        List<File> pages = pages(id);
        if (pages == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (File f : pages) {
            sb.append(HOST).append(PLAIN).append(id).append('/').append(f.getName()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] handlePage(String id) throws Exception {
        if (pages(id) == null) {
            return null;
        }
        String title = esc(dim(id).get(0)[1]);
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><a href=\""
                + METS + id + "/mets.xml\">METS</a></body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    // One tag a line: OneBookDataParser steps over exactly seven events after </dim:dim>, which
    // the line breaks up to </mets:dmdSec> make up.
    byte[] mets(String id) throws Exception {
        List<File> pages = pages(id);
        if (pages == null) {
            return null;
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<mets:METS xmlns:mets=\"http://www.loc.gov/METS/\" xmlns:dim=\"http://www.dspace.org/xmlns/dspace/dim\""
                + " xmlns:xlink=\"http://www.w3.org/TR/xlink/\" OBJID=\"" + HANDLE + id + "\">\n"
                + "<mets:dmdSec ID=\"dmd_1\">\n<mets:mdWrap MDTYPE=\"OTHER\" OTHERMDTYPE=\"DIM\">\n<mets:xmlData>\n<dim:dim dspaceType=\"ITEM\">\n");
        for (String[] field : dim(id)) {
            x.append("<dim:field element=\"").append(field[0]).append("\" mdschema=\"dc\">").append(esc(field[1])).append("</dim:field>\n");
        }
        x.append("</dim:dim>\n</mets:xmlData>\n</mets:mdWrap>\n</mets:dmdSec>\n<mets:fileSec>\n");
        fileGroup(x, "CONTENT", id, pages, "");
        // Thumbnail entries list the same page files, sizes and MD5s as CONTENT, since the
        // bitstream route maps the doubled .jpg back to the page JPEG.
        fileGroup(x, "THUMBNAIL", id, pages, ".jpg");
        x.append("</mets:fileSec>\n</mets:METS>\n");
        return x.toString().getBytes(StandardCharsets.UTF_8);
    }

    void fileGroup(StringBuilder x, String use, String id, List<File> pages, String suffix) throws Exception {
        x.append("<mets:fileGrp USE=\"").append(use).append("\">\n");
        for (int i = 0; i < pages.size(); i++) {
            byte[] b = Files.readAllBytes(pages.get(i).toPath());
            StringBuilder md5 = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(b)) {
                md5.append(String.format("%02x", d));
            }
            x.append("<mets:file ID=\"").append(use).append('_').append(i + 1).append("\" MIMETYPE=\"image/jpeg\" SIZE=\"")
                    .append(b.length).append("\" CHECKSUM=\"").append(md5).append("\" CHECKSUMTYPE=\"MD5\">\n")
                    .append("<mets:FLocat LOCTYPE=\"URL\" xlink:type=\"simple\" xlink:href=\"").append(BITSTREAM).append(id)
                    .append('/').append(pages.get(i).getName()).append(suffix).append("?sequence=").append(i + 1).append("\"/>\n")
                    .append("</mets:file>\n");
        }
        x.append("</mets:fileGrp>\n");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
