/*
 * Stand-in for the app store API (api.gfan.com) that the store pages (mx://market) use, answering
 * from the catalogue stubs/data/store/catalogue.xml.
 * - POST /market/api/<name>: the body is Base64(TEA(gzip(<request> XML))), each request field a
 *   child element; the reply is a <response> document framed the same way. TEA is the app's own
 *   com.gfan.demo.TEA with the key the app uses. Names: getCategory (category_cord app|game|ebook),
 *   getTopic, getProducts (category_id, orderby 1 most downloaded | 2 newest, start_position,
 *   size), getRecommendProducts (type = topic id), search (keyword in a name or short
 *   description), getProductDetail and getDownloadUrl (p_id). A request without a User-Agent is
 *   refused with 421, one that does not decode with 427, an unknown product or field with 423.
 * - GET /market/images/<file>: icons, topic banners and screenshots (stubs/data/store/images).
 * - GET /market/download/<p_id>.apk: the package, a zip holding the product's manifest data.
 * The store sells nothing: every product answers as free (pay_category 1, price 0).
 * Each decoded request is kept in REQUESTS (its name under "api"), each file served in SERVED.
 */
package stubs;

import com.gfan.demo.TEA;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each request is routed by its path. API posts go to api, which refuses one without a User-Agent.
 * It then undoes the Base64, TEA and gzip framing and flattens the root element's child elements
 * into a field map. It records that map and frames the text from reply the same way on the way
 * back. Category, topic, list, detail and download answers all read the catalogue, which is parsed
 * on first use and kept in a static field shared by every request under a lock. getDownloadUrl
 * computes its MD5 over the same bytes that apk builds for the download path. The zip entry's time
 * is fixed at zero, so repeated builds give identical bytes and the MD5 matches the file later
 * served.
 */
public final class StoreStub implements HttpHandler {

    public static final String HOST = "api.gfan.com";

    private static final String BASE = "http://" + HOST + "/market/";
    private static final byte[] KEY = "TEA_KEY_16_BYTES".getBytes(StandardCharsets.US_ASCII);
    private static final File DIR = new File(StubServer.DATA, "store");

    /** Every decoded request: its fields, and its API name under "api". */
    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<Map<String, String>>();
    /** The path of every image or package served, in order. */
    public static final List<String> SERVED = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/market/api/") && ex.getRequestMethod().equals("POST")) {
            api(ex, path.substring("/market/api/".length()));
        } else if (path.startsWith("/market/images/") && !path.contains("..")) {
            File f = new File(DIR, "images/" + path.substring("/market/images/".length()));
            if (!f.isFile()) {
                StubServer.send(ex, 404, "text/plain", "not found");
                return;
            }
            SERVED.add(path);
            StubServer.send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        } else if (path.startsWith("/market/download/") && path.endsWith(".apk")) {
            Element p = product(path.substring("/market/download/".length(), path.length() - 4));
            if (p == null) {
                StubServer.send(ex, 404, "text/plain", "not found");
                return;
            }
            SERVED.add(path);
            StubServer.send(ex, 200, "application/vnd.android.package-archive", apk(p));
        } else {
            StubServer.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    private void api(HttpExchange ex, String name) throws IOException {
        if (ex.getRequestHeaders().getFirst("User-Agent") == null) {
            StubServer.send(ex, 421, "text/plain", "");
            return;
        }
        Map<String, String> req = new LinkedHashMap<String, String>();
        try {
            byte[] xml = gunzip(new TEA().decrypt(Base64.getMimeDecoder().decode(StubServer.body(ex)), KEY));
            NodeList fields = parse(xml).getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                if (fields.item(i) instanceof Element) {
                    req.put(fields.item(i).getNodeName(), fields.item(i).getTextContent());
                }
            }
        } catch (Exception e) {
            StubServer.send(ex, 427, "text/plain", "");
            return;
        }
        req.put("api", name);
        REQUESTS.add(req);
        String reply;
        try {
            reply = reply(name, req);
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            StubServer.send(ex, 423, "text/plain", "");
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + reply + "</response>")
                .getBytes(StandardCharsets.UTF_8));
        gz.close();
        StubServer.send(ex, 200, "text/plain", Base64.getEncoder().encode(new TEA().encrypt(zipped.toByteArray(), KEY)));
    }

    /** The <response> content for the request, or null when it names nothing the store has. */
    private String reply(String name, Map<String, String> req) throws IOException {
        StringBuilder sb = new StringBuilder();
        switch (name) {
        case "getCategory": {
            String group = req.get("category_cord");
            sb.append("<categorys category_id=\"").append(group.hashCode() & 0xffff).append("\">");
            for (Element c : elements("category")) {
                if (c.getAttribute("group").equals(group)) {
                    sb.append("<category category_id=\"").append(c.getAttribute("id")).append("\" category_name=\"")
                            .append(attr(c.getAttribute("name"))).append("\"/>");
                }
            }
            return sb.append("</categorys>").toString();
        }
        case "getTopic":
            sb.append("<topics>");
            for (Element t : elements("topic")) {
                sb.append("<topic id=\"").append(t.getAttribute("id")).append("\" name=\"").append(attr(t.getAttribute("name")))
                        .append("\" icon_url=\"").append(BASE).append("images/").append(t.getAttribute("icon")).append("\"/>");
            }
            return sb.append("</topics>").toString();
        case "getProducts":
        case "getRecommendProducts":
        case "search": {
            List<Element> found = new ArrayList<Element>();
            String keyword = req.containsKey("keyword") ? req.get("keyword").toLowerCase(Locale.ROOT) : null;
            for (Element p : elements("product")) {
                if (name.equals("getProducts") ? p.getAttribute("category").equals(req.get("category_id"))
                        : name.equals("search") ? (p.getAttribute("name") + " " + p.getAttribute("short"))
                                .toLowerCase(Locale.ROOT).contains(keyword)
                        : ("," + p.getAttribute("topics") + ",").contains("," + req.get("type") + ",")) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparing((Element p) -> "2".equals(req.get("orderby")) ? p.getAttribute("published")
                    : String.format("%012d", Long.parseLong(p.getAttribute("downloads")))).reversed());
            int start = Integer.parseInt(req.get("start_position"));
            int end = Math.min(found.size(), start + Integer.parseInt(req.get("size"))) - 1;
            sb.append("<products total_size=\"").append(found.size()).append("\" end_position=\"").append(end).append("\">");
            for (int i = start; i <= end; i++) {
                product(sb, found.get(i), false);
            }
            return sb.append("</products>").toString();
        }
        case "getProductDetail": {
            Element p = product(req.get("p_id"));
            return p == null ? null : product(sb, p, true).toString();
        }
        case "getDownloadUrl": {
            Element p = product(req.get("p_id"));
            if (p == null) {
                return null;
            }
            String md5 = "";
            try {
                for (byte b : MessageDigest.getInstance("MD5").digest(apk(p))) {
                    md5 += String.format("%02x", b);
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            return "<download_info url=\"" + BASE + "download/" + p.getAttribute("p_id") + ".apk\" filemd5=\"" + md5
                    + "\" p_id=\"" + p.getAttribute("p_id") + "\"/>";
        }
        default:
            return null;
        }
    }

    /** A <product> element of a list, or with detail the whole record. */
    private StringBuilder product(StringBuilder sb, Element p, boolean detail) throws IOException {
        String group = "app";
        for (Element c : elements("category")) {
            if (c.getAttribute("id").equals(p.getAttribute("category"))) {
                group = c.getAttribute("group");
            }
        }
        sb.append("<product p_id=\"").append(p.getAttribute("p_id")).append("\" product_type=\"").append(group)
                .append("\" name=\"").append(attr(p.getAttribute("name"))).append("\" price=\"0\" pay_category=\"1\"")
                .append(" rating=\"").append(p.getAttribute("rating")).append("\" ratings_count=\"").append(p.getAttribute("ratings"))
                .append("\" icon_url=\"").append(BASE).append("images/").append(p.getAttribute("icon"))
                .append("\" short_description=\"").append(attr(p.getAttribute("short"))).append("\" app_size=\"")
                .append(p.getAttribute("size")).append("\" source_type=\"1\" author_name=\"").append(attr(p.getAttribute("author")))
                .append('"');
        if (detail) {
            sb.append(" long_description=\"").append(attr(p.getAttribute("long"))).append("\" version_code=\"")
                    .append(p.getAttribute("version_code")).append("\" version_name=\"").append(p.getAttribute("version"))
                    .append("\" packagename=\"").append(p.getAttribute("package")).append("\" download_count=\"")
                    .append(p.getAttribute("downloads")).append("\" comments_count=\"0\" publish_time=\"")
                    .append(p.getAttribute("published")).append("\" uses_permission=\"").append(p.getAttribute("permissions"))
                    .append('"');
            String[] shots = p.getAttribute("screenshots").split(",");
            for (int i = 0; i < shots.length && shots[i].length() > 0; i++) {
                sb.append(" screenshot_").append(i + 1).append("=\"").append(BASE).append("images/").append(shots[i])
                        .append("\" ldpi_screenshot_").append(i + 1).append("=\"").append(BASE).append("images/")
                        .append(shots[i]).append('"');
            }
        }
        return sb.append("/>");
    }

    /** The package: a zip with the product's manifest data. */
    private static byte[] apk(Element p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // A real Android package holds a binary compiled manifest, dex code and a signature. This
        // zip holds only a plain-text XML manifest, so it serves download and checksum checks but
        // cannot be installed.
        ZipEntry entry = new ZipEntry("AndroidManifest.xml");
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(("<manifest package=\"" + p.getAttribute("package") + "\" versionCode=\"" + p.getAttribute("version_code")
                + "\" versionName=\"" + p.getAttribute("version") + "\"/>\n").getBytes(StandardCharsets.UTF_8));
        zip.close();
        return out.toByteArray();
    }

    private Element product(String id) throws IOException {
        for (Element p : elements("product")) {
            if (p.getAttribute("p_id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The catalogue, read once. */
    private static Element sCatalogue;

    private static synchronized List<Element> elements(String tag) throws IOException {
        if (sCatalogue == null) {
            sCatalogue = parse(Files.readAllBytes(new File(DIR, "catalogue.xml").toPath()));
        }
        NodeList nodes = sCatalogue.getElementsByTagName(tag);
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element parse(byte[] xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    private static String attr(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
