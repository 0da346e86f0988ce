package unnamed;

// A plain stand-in for the browser's gateway server (the real renderer cannot be had): it fetches
// pages for real and turns a plain HTML subset into the browser's page stream.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.*;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.util.Arrays;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.*;
import org.jsoup.select.Elements;

public class Gateway {
   private static final Set<String> SKIP = Set.of("head", "title", "script", "style", "template", "svg", "math", "object",
         "embed", "audio", "video", "canvas", "noembed", "datalist", "map");
   private static final Map<String, Integer> BREAKS = new HashMap<>();
   private static final Map<String, Integer> NAMES = new HashMap<>();
   private static final Pattern STYLE_COLOUR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
   private static final Pattern RGB = Pattern.compile("rgba?\\(\\s*(\\d+)\\D+(\\d+)\\D+(\\d+)");
   private static final Pattern SIZE = Pattern.compile("^\\s*(\\d+)\\s*(px)?\\s*$");
   private static final int[][] SKINS = {
      {0x3060a0, 0x102850, 0xffffff, 0xdddddd, 0x3060a0, 0x3060a0, 0xffffff, 0x102850, 0xeeeeee, 0xffffff, 0xffffff, 0x808080},
      {0x2e7d32, 0x1b4d1e, 0xffffff, 0xdddddd, 0x2e7d32, 0x2e7d32, 0xffffff, 0x1b4d1e, 0xeeeeee, 0xffffff, 0xffffff, 0x808080}};

   static {
      for(String s : "p ul ol table form blockquote pre dl center address figure fieldset h1 h2 h3 h4 h5 h6".split(" "))
         BREAKS.put(s, 86);
      for(String s : "div tr dt dd section article header footer nav main aside caption legend".split(" "))
         BREAKS.put(s, 66);
      String[] n = ("black 000000 white ffffff red ff0000 green 008000 blue 0000ff yellow ffff00 gray 808080 grey 808080"
            + " silver c0c0c0 maroon 800000 purple 800080 fuchsia ff00ff lime 00ff00 olive 808000 navy 000080 teal 008080"
            + " aqua 00ffff orange ffa500 brown a52a2a pink ffc0cb").split(" ");
      for(int i = 0; i < n.length; i += 2) NAMES.put(n[i], Integer.parseInt(n[i + 1], 16));
   }

   private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "gateway");
      t.setDaemon(true);
      return t;
   });
   private final LinkedList<Session> sessions = new LinkedList<>();
   private final SecureRandom random = new SecureRandom();
   private final String pages = System.getProperty("gateway.pages", "127.0.0.1:8000");
   private HttpServer http;
   private HttpServer fail;
   private ServerSocket socket;

   private static final class Session {
      final ChaCha7539Engine engine = new ChaCha7539Engine();
      final HMac mac = new HMac(new SHA256Digest());
      int seq;
   }

   private static final class Failure extends Exception {
      Failure(String message) {
         super(message);
      }
   }

   public static void main(String[] args) throws IOException {
      int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
      int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
      int failPort = args.length > 2 ? Integer.parseInt(args[2]) : 8091;
      start(httpPort, socketPort, failPort);
      System.out.println("Gateway on 127.0.0.1: http " + httpPort + ", socket " + socketPort + ", failing " + failPort);
   }

   public static Gateway start(int httpPort, int socketPort, int failPort) throws IOException {
      Gateway g = new Gateway();
      try {
         InetAddress local = InetAddress.getByName("127.0.0.1");
         g.http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
         g.http.createContext("/", g::serve);
         g.http.setExecutor(g.pool);
         g.fail = HttpServer.create(new InetSocketAddress(local, failPort), 50);
         g.fail.createContext("/", ex -> {
            ex.sendResponseHeaders(502, -1);
            ex.close();
         });
         g.fail.setExecutor(g.pool);
         g.socket = new ServerSocket(socketPort, 50, local);
      } catch (IOException e) {
         g.stop();
         throw e;
      }
      g.http.start();
      g.fail.start();
      new Thread(g::accept, "gateway-socket").start();
      return g;
   }

   public void stop() {
      if(this.http != null) this.http.stop(0);
      if(this.fail != null) this.fail.stop(0);
      try {
         if(this.socket != null) this.socket.close();
      } catch (IOException e) {
      }
      this.pool.shutdownNow();
   }

   private void serve(HttpExchange ex) {
      try {
         byte[] body = ex.getRequestBody().readAllBytes();
         int mode = body.length >= 2 && body[0] == 0 ? body[1] : -1;
         byte[] fields = mode == 0 ? Arrays.copyOfRange(body, 2, body.length) : null;
         if(mode == 2) {
            byte[] key = this.handshake(body);
            reply(ex, key == null ? 400 : 200, key == null ? new byte[0] : key, "application/octet-stream");
            return;
         } else if(mode == 1) {
            fields = this.decipher(body);
            if(fields == null) {
               reply(ex, 200, new byte[] {1}, "application/octet-stream");
               return;
            }
         } else if(mode != 0) {
            reply(ex, 400, "Bad request".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
         }
         try {
            byte[] page = this.page(fields);
            reply(ex, 200, mode == 1 ? Arrays.prepend(page, (byte) 0) : page, "application/octet-stream");
         } catch (Failure f) {
            reply(ex, 403, f.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
         }
      } catch (Exception e) {
         try {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
         } catch (IOException e2) {
         }
      } finally {
         ex.close();
      }
   }

   private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      if(body.length > 0) ex.getResponseBody().write(body);
   }

   private void accept() {
      while(!this.socket.isClosed()) {
         try {
            Socket client = this.socket.accept();
            this.pool.execute(() -> this.talk(client));
         } catch (Exception e) {
            if(this.socket.isClosed() || this.pool.isShutdown()) return;
         }
      }
   }

   private void talk(Socket client) {
      try (Socket c = client) {
         c.setSoTimeout(60000);
         DataInputStream in = new DataInputStream(c.getInputStream());
         int n = in.readInt();
         if(n < 0 || n > 1 << 24) return;
         byte[] fields = new byte[n];
         in.readFully(fields);
         byte[] page;
         try {
            page = this.page(fields);
         } catch (Failure f) {
            Page p = new Page(new Request(new byte[0]), "", true);
            p.begin("Error", "").lines(f.getMessage());
            page = p.finish("");
         }
         c.getOutputStream().write(page);
         c.getOutputStream().flush();
      } catch (Exception e) {
      }
   }

   private byte[] handshake(byte[] body) {
      if(body.length < 34) return null;
      X25519KeyPairGenerator gen = new X25519KeyPairGenerator();
      gen.init(new X25519KeyGenerationParameters(this.random));
      AsymmetricCipherKeyPair pair = gen.generateKeyPair();
      X25519Agreement agreement = new X25519Agreement();
      agreement.init(pair.getPrivate());
      byte[] secret = new byte[32];
      try {
         agreement.calculateAgreement(new X25519PublicKeyParameters(body, 2), secret, 0);
      } catch (IllegalStateException e) {
         return null;
      }
      Session s = new Session();
      s.engine.init(false, new ParametersWithIV(new KeyParameter(sha(secret, 'c')), new byte[12]));
      s.mac.init(new KeyParameter(sha(secret, 'm')));
      synchronized(this.sessions) {
         this.sessions.addFirst(s);
         while(this.sessions.size() > 16) this.sessions.removeLast();
      }
      return ((X25519PublicKeyParameters) pair.getPublic()).getEncoded();
   }

   private static byte[] sha(byte[] secret, char c) {
      SHA256Digest d = new SHA256Digest();
      d.update(secret, 0, secret.length);
      d.update((byte) c);
      byte[] out = new byte[32];
      d.doFinal(out, 0);
      return out;
   }

   private byte[] decipher(byte[] body) {
      synchronized(this.sessions) {
         for(Session s : this.sessions) {
            long position = s.engine.getPosition();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int p = record(s, body, 2, out);
            if(p < 0) {
               s.engine.seekTo(position);
               continue;
            }
            while(p > 0 && p < body.length) p = record(s, body, p, out);
            if(p < 0) {
               this.sessions.remove(s);
               return null;
            }
            return out.toByteArray();
         }
      }
      return null;
   }

   private static int record(Session s, byte[] b, int p, ByteArrayOutputStream out) {
      if(b.length - p < 35) return -1;
      byte[] head = new byte[3];
      s.engine.processBytes(b, p, 3, head, 0);
      int length = (head[1] & 255) << 8 | head[2] & 255;
      if(head[0] != 4 || b.length - p - 35 < length) return -1;
      byte[] data = new byte[length + 32];
      s.engine.processBytes(b, p + 3, length + 32, data, 0);
      byte[] digest = new byte[32];
      for(int shift = 24; shift >= 0; shift -= 8) s.mac.update((byte) (s.seq >>> shift));
      s.mac.update(head, 0, 3);
      s.mac.update(data, 0, length);
      s.mac.doFinal(digest, 0);
      if(!Arrays.constantTimeAreEqual(32, digest, 0, data, length)) return -1;
      s.seq++;
      out.write(data, 0, length);
      return p + 35 + length;
   }

   private static final class Request {
      final Map<Character, String> fields = new HashMap<>();
      final byte[] post;

      Request(byte[] b) {
         int p = 0;
         while(p + 1 < b.length && (b[p] | 32) >= 'a' && (b[p] | 32) <= 'z' && b[p + 1] == '=') {
            int e = p + 2;
            while(e < b.length && b[e] != 0) e++;
            if(e >= b.length) break;
            try {
               this.fields.put((char) b[p], StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, p + 2, e - p - 2)).toString());
            } catch (CharacterCodingException x) {
               this.fields.put((char) b[p], new String(b, p + 2, e - p - 2, StandardCharsets.ISO_8859_1));
            }
            p = e + 1;
         }
         this.post = Arrays.copyOfRange(b, p, b.length);
      }

      String get(char k) {
         return this.fields.getOrDefault(k, "");
      }
   }

   private byte[] page(byte[] fields) throws IOException, Failure {
      Request r = new Request(fields);
      String address = r.get('u');
      if(address.startsWith("/obml/")) address = address.substring(6);
      try {
         address = URLDecoder.decode(address, StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
      }
      boolean off = r.fields.containsKey('k');
      if(address.startsWith("<imgs>")) {
         address = address.substring(6);
         off = false;
      }
      Page p = new Page(r, address, off);
      if(address.isEmpty()) {
         p.begin("Gateway", "").lines("Gateway ready");
         return p.finish("");
      } else if(r.fields.containsKey('l') && !address.startsWith("eula:")) {
         p.begin("Terms of use", "").lines("This gateway is a stand-in used for testing the browser.",
               "It fetches pages from the network and simplifies them; their content belongs to their owners.",
               "There is no warranty of any kind.");
         p.links(address.equals("pu:") ? "eula:2d5mgdfk" : "eula:" + address, "Accept");
         return p.finish("");
      } else if(address.startsWith("eula:")) {
         p.begin("Terms accepted", "").tag(42);
         p.lines("Terms accepted");
         return p.finish(address.equals("eula:2d5mgdfk") ? "" : address.substring(5));
      } else if(address.equals("server:license")) {
         p.begin("Licence", "").lines("Gateway stand-in. Free to use for testing the browser, with no warranty of any kind.",
               "Pages shown through it belong to their owners.");
         return p.finish("");
      } else if(address.startsWith("feed:start")) {
         p.begin("Start", "").links("o:r", "Search engines", "sk:select", "Skins", "server:license", "Licence",
               "http://" + this.pages + "/", "Local pages");
         return p.finish("");
      } else if(address.equals("se:")) {
         String[] engines = {"/search?q=%s", "Local", "/find?words=%s", "Local find"};
         p.begin("Search engines", "");
         for(int i = 0; i < engines.length; i += 2) {
            byte[] icon = icon(SKINS[i / 2][0]);
            p.put(103, (short) icon.length, icon, "http://" + this.pages + engines[i], engines[i + 1]);
         }
         byte[] big = logo(SKINS[0][0], 98, 24, "Local search"), small = logo(SKINS[0][0], 70, 16, "Local");
         p.put(119, "local", (byte) 1, (short) big.length, big, (short) small.length, small);
         p.tag(35);
         return p.finish("");
      } else if(address.equals("sk:select")) {
         p.begin("Skins", "").links("sk:blue", "Blue", "sk:green", "Green");
         return p.finish("");
      } else if(address.startsWith("sk:")) {
         String name = address.substring(3);
         int[] skin = SKINS[name.equals("green") ? 1 : 0];
         p.begin("Skin " + name, "").put(110, name, (byte) 1, (short) (skin.length * 4));
         for(int c : skin) p.out.writeInt(c);
         p.lines("Skin " + name);
         return p.finish("");
      } else if(address.equals("pu:")) {
         BufferedImage im = null;
         try {
            im = ImageIO.read(new ByteArrayInputStream(r.post));
         } catch (IOException e) {
         }
         String size = im == null ? "" : ", " + im.getWidth() + "x" + im.getHeight();
         p.begin("Photo", "").lines("Photo received: " + r.post.length + " bytes" + size);
         return p.finish("");
      }
      String url = address;
      if(!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
         if(url.contains("://")) throw new Failure("Cannot open " + address + ": unsupported address");
         url = "http://" + url;
      }
      String query = r.get('j');
      if(!query.isEmpty()) {
         int hash = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
         url = url.substring(0, hash) + (url.substring(0, hash).contains("?") ? "&" : "?") + query + url.substring(hash);
      }
      Connection.Response f;
      try {
         f = fetch(url, r.post.length > 0 ? r.post : null);
      } catch (IOException | IllegalArgumentException e) {
         throw new Failure("Cannot open " + url + ": " + reason(e));
      }
      String real = f.url().toExternalForm(), type = f.contentType() == null ? "text/html" : f.contentType().toLowerCase();
      p = new Page(r, real, off);
      if(type.startsWith("image/")) {
         p.begin(real, real);
         p.image(new Element("img").attr("src", real).attr("alt", "Image cannot be shown"), false);
      } else if(type.startsWith("text/plain")) {
         p.begin(real, real);
         p.pre++;
         p.text(new String(f.bodyAsBytes(), f.charset() == null ? "UTF-8" : f.charset()));
      } else {
         Document doc = Jsoup.parse(new ByteArrayInputStream(f.bodyAsBytes()), f.charset(), real);
         String title = doc.title().trim();
         p.begin(title.isEmpty() ? real : title, real);
         p.favicon(doc.select("link[rel~=(?i)icon]").attr("abs:href"));
         if(colour(doc.body().attr("bgcolor")) >= 0) p.put(68, colour(doc.body().attr("bgcolor")));
         p.children(doc.body(), 0);
      }
      String fragment = address.indexOf('#') < 0 ? "" : address.substring(address.indexOf('#'));
      return p.finish(real.indexOf('#') < 0 ? real + fragment : real);
   }

   private static String reason(Exception e) {
      if(e instanceof HttpStatusException) {
         return "HTTP status " + ((HttpStatusException) e).getStatusCode();
      } else if(e instanceof UnknownHostException) {
         return "unknown host " + e.getMessage();
      } else if(e instanceof SocketTimeoutException) {
         return "timed out";
      }
      return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
   }

   private static Connection.Response fetch(String url, byte[] post) throws IOException {
      Connection c = Jsoup.connect(url).ignoreContentType(true).maxBodySize(4 << 20).timeout(20000)
            .userAgent("Mozilla/5.0 (compatible; gateway stand-in)");
      if(post != null) {
         c.method(Connection.Method.POST).postDataCharset("ISO-8859-1").requestBody(new String(post, StandardCharsets.ISO_8859_1))
               .header("Content-Type", "application/x-www-form-urlencoded");
      }
      return c.execute();
   }

   private static int colour(String s) {
      if(s == null || s.isBlank()) return -1;
      s = s.trim().toLowerCase();
      Matcher m = RGB.matcher(s);
      if(m.lookingAt()) {
         int c = 0;
         for(int i = 1; i <= 3; i++) c = c << 8 | Math.min(255, Integer.parseInt(m.group(i)));
         return c;
      }
      s = s.split("[\\s!]")[0];
      if(NAMES.containsKey(s)) return NAMES.get(s);
      s = s.startsWith("#") ? s.substring(1) : s;
      if(s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
      try {
         return s.length() == 6 ? Integer.parseInt(s, 16) : -1;
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   private static String host(String address) {
      try {
         return new URL(address).getHost();
      } catch (IOException e) {
         return address;
      }
   }

   private static int number(String s, int otherwise) {
      Matcher m = SIZE.matcher(s);
      return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
   }

   private static byte[] png(BufferedImage im) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(im, "png", out);
      return out.toByteArray();
   }

   private static byte[] icon(int rgb) throws IOException {
      return logo(rgb, 12, 12, "");
   }

   private static byte[] logo(int rgb, int width, int height, String text) throws IOException {
      BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = im.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      g.setColor(Color.WHITE);
      g.fillRect(3, 3, 6, height - 6);
      g.drawString(text, 12, height - 4);
      g.dispose();
      return png(im);
   }

   private static final class Img {
      int width, height;
      byte[] png;
   }

   private final class Page {
      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(this.buf);
      final Request request;
      final String base;
      final boolean imagesOff;
      final int width;
      final List<Integer> bases = new ArrayList<>();
      final Map<Long, Integer> slots = new HashMap<>();
      final Map<String, Img> cache = new HashMap<>();
      final StringBuilder text = new StringBuilder();
      int links, anchors, elements, images, sections, tags, chars, fetches;
      long font = -1, textFont;
      boolean space = true, lineStart = true, link;
      int last = 86, bold, heading, pre, lists, colour = -1;
      Element form;
      List<String> radios;

      Page(Request request, String address, boolean imagesOff) {
         this.request = request;
         this.base = address.indexOf('#') < 0 ? address : address.substring(0, address.indexOf('#'));
         this.imagesOff = imagesOff;
         Matcher m = Pattern.compile("(?:^|;)w:(\\d+)").matcher(request.get('d'));
         this.width = m.find() ? Integer.parseInt(m.group(1)) : 240;
      }

      Page begin(String title, String address) throws IOException {
         title = title.replaceAll("\\s+", " ").trim();
         title = title.substring(0, Math.min(500, title.length()));
         this.tag(43);
         this.put(84, title);
         this.chars += title.length();
         if(address.regionMatches(true, 0, "https://", 0, 8)) this.put(38, (byte) 1, "TLS", host(address), "", "", "", "");
         if(this.request.get('h').isEmpty()) this.put(107, (byte) 0, "c" + Long.toHexString(Gateway.this.random.nextLong() & Long.MAX_VALUE));
         return this;
      }

      void favicon(String href) {
         try {
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(fetch(href.isEmpty() ? new URL(new URL(this.base), "/favicon.ico").toString() : href, null).bodyAsBytes()));
            BufferedImage icon = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
            icon.createGraphics().drawImage(im, 0, 0, 12, 12, null);
            this.put(88, (short) 576);
            for(int pixel : icon.getRGB(0, 0, 12, 12, null, 0, 12)) this.out.writeInt(pixel);
         } catch (Exception e) {
         }
      }

      void lines(String... lines) throws IOException {
         for(String s : lines) {
            this.text(s);
            this.brk(66, true);
         }
      }

      void links(String... links) throws IOException {
         for(int i = 0; i < links.length; i += 2) {
            this.link(links[i], links[i + 1]);
            this.brk(66, true);
         }
      }

      byte[] finish(String address) throws IOException {
         this.trim();
         this.tag(81);
         byte[] body = this.buf.toByteArray();
         int fonts = this.slots.size();
         for(int at : this.bases) body[at] += fonts;
         byte[] head = this.header(0, address, fonts);
         head = this.header(head.length + body.length, address, fonts);
         return Arrays.concatenate(head, body);
      }

      byte[] header(int size, String address, int fonts) throws IOException {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream o = new DataOutputStream(b);
         o.writeShort(29 << 8 | 50);
         o.writeInt(size);
         o.writeInt(3000);
         for(int v : new int[] {this.links, this.anchors, this.elements, this.images, Math.min(32000, this.chars / 2 + 3 * this.tags + 100)})
            o.writeShort(v);
         o.writeInt(2 * size + 4000);
         for(int v : new int[] {400, 1, 1, this.sections, fonts, 1}) o.writeShort(v);
         o.writeByte(0);
         o.writeUTF(address);
         o.writeShort(0);
         o.writeUTF("");
         return b.toByteArray();
      }

      void tag(int t) throws IOException {
         this.flush();
         this.raw(t);
      }

      void raw(int t) throws IOException {
         this.out.writeByte(t);
         this.tags++;
         switch(t) {
            case 76, 80, 87, 90, 94, 109 -> this.links++;
            case 65 -> this.anchors++;
            case 37, 85, 99, 104, 105, 112, 114, 115, 117, 120 -> this.elements++;
            case 73 -> this.images++;
            case 40, 123 -> this.sections++;
            default -> { }
         }
      }

      Page put(int t, Object... values) throws IOException {
         this.tag(t);
         for(Object v : values) {
            if(v instanceof String s) {
               this.out.writeUTF(s.length() > 8000 ? s.substring(0, 8000) : s);
            } else if(v instanceof Byte b) {
               this.out.writeByte(b);
            } else if(v instanceof Short h) {
               this.out.writeShort(h);
            } else if(v instanceof Integer i) {
               this.out.writeInt(i);
            } else {
               this.out.write((byte[]) v);
            }
         }
         return this;
      }

      long currentFont() {
         int style = (this.bold > 0 || this.heading > 0 ? 2 : 0) | (this.heading > 0 ? 0x10 : 0);
         if(this.link) {
            return 7;
         } else if(this.colour >= 0) {
            return 1L << 32 | (long) style << 24 | this.colour;
         }
         return this.heading > 0 ? 12 : this.bold > 0 ? 1 : 0;
      }

      void text(String s) throws IOException {
         long f = this.currentFont();
         if(this.text.length() > 0 && f != this.textFont) this.flush();
         this.textFont = f;
         for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(this.pre > 0 && (c == '\n' || c == '\r')) {
               if(c == '\n') {
                  this.brk(66, true);
                  this.textFont = f;
               }
               continue;
            } else if(this.pre == 0 && (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f')) {
               if(this.space) continue;
               this.space = true;
            } else {
               this.space = false;
            }
            this.text.append(c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u00a0' ? ' ' : c);
            this.lineStart = false;
         }
      }

      void flush() throws IOException {
         if(this.text.length() == 0) return;
         String s = this.text.toString();
         this.text.setLength(0);
         long f = this.textFont;
         Integer slot = this.slots.get(f);
         if(f != this.font && (f < 256 || slot == null && this.slots.size() >= 200)) {
            this.put(89, (byte) (f < 256 ? f : 0));
            this.bases.add(this.buf.size() - 1);
         } else if(f != this.font && slot != null) {
            this.put(89, (byte) (int) slot);
         } else if(f != this.font) {
            this.slots.put(f, this.slots.size());
            this.put(83, (byte) (f >> 24), (int) (f & 0xffffff));
         }
         this.font = f;
         for(int i = 0; i < s.length(); i += 500) {
            String chunk = s.substring(i, Math.min(s.length(), i + 500));
            this.raw(84);
            this.out.writeUTF(chunk);
            this.chars += chunk.length();
         }
      }

      void trim() {
         int n = this.text.length();
         while(n > 0 && this.text.charAt(n - 1) == ' ' && this.pre == 0) n--;
         this.text.setLength(n);
      }

      void brk(int t, boolean force) throws IOException {
         this.trim();
         if(!force && this.lineStart && (t != 86 || this.last == 86)) return;
         this.tag(t);
         this.last = t;
         this.lineStart = true;
         this.space = true;
      }

      void link(String address, String label) throws IOException {
         this.put(76, address);
         this.link = true;
         this.text(label);
         this.link = false;
         this.tag(69);
      }

      void children(Element e, int depth) throws IOException {
         for(Node n : e.childNodes()) this.walk(n, depth + 1);
      }

      void walk(Node n, int depth) throws IOException {
         if(n instanceof TextNode) {
            this.text(((TextNode) n).getWholeText());
            return;
         }
         Element e = n instanceof Element ? (Element) n : null;
         String name = e == null ? "" : e.normalName();
         if(e == null || depth > 250 || SKIP.contains(name)) return;
         int bold = this.bold, heading = this.heading, colour = this.colour, pre = this.pre;
         if(!e.id().isEmpty()) this.put(65, e.id());
         Matcher m = STYLE_COLOUR.matcher(e.attr("style"));
         int c = m.find() ? colour(m.group(1)) : -1;
         c = c < 0 && name.equals("font") ? colour(e.attr("color")) : c;
         this.colour = c >= 0 ? c : this.colour;
         switch(name) {
            case "br" -> this.brk(66, true);
            case "img" -> this.image(e, false);
            case "a" -> this.anchorLink(e, depth);
            case "input", "textarea", "select", "button" -> this.control(e, depth);
            case "form" -> this.form(e, depth);
            case "details" -> this.details(e, depth);
            case "hr" -> {
               this.brk(66, false);
               this.put(82, colour(e.attr("color")) >= 0 ? colour(e.attr("color")) : 0x808080);
               this.lineStart = this.space = true;
               this.last = 66;
            }
            case "iframe", "frame" -> {
               String src = this.href(e, "src");
               if(src != null && !this.link) {
                  this.brk(66, false);
                  this.link(src, "[frame]");
                  this.brk(66, false);
               }
            }
            case "li" -> {
               this.brk(66, false);
               this.put(122, (short) (8 * Math.max(1, this.lists)));
               int k = 1;
               for(Element s = e.previousElementSibling(); s != null; s = s.previousElementSibling())
                  k += s.normalName().equals("li") ? 1 : 0;
               this.text(e.parent() != null && e.parent().normalName().equals("ol") ? k + ". " : "- ");
               this.children(e, depth);
               this.brk(66, false);
            }
            case "ul", "ol" -> {
               this.brk(86, false);
               this.lists++;
               this.children(e, depth);
               this.lists--;
               this.brk(86, false);
               this.put(122, (short) (8 * this.lists));
            }
            default -> {
               this.bold += name.equals("b") || name.equals("strong") || name.equals("th") ? 1 : 0;
               this.heading += name.matches("h[1-6]") ? 1 : 0;
               this.pre += name.equals("pre") || name.equals("xmp") || name.equals("listing") ? 1 : 0;
               if((name.equals("td") || name.equals("th")) && !this.lineStart) this.text(" ");
               int br = BREAKS.getOrDefault(name, 0);
               if(br != 0) this.brk(br, false);
               this.children(e, depth);
               if(br != 0) this.brk(br, false);
            }
         }
         this.bold = bold;
         this.heading = heading;
         this.colour = colour;
         this.pre = pre;
      }

      String href(Element e, String attr) {
         String h = e.attr(attr).trim();
         String lower = h.toLowerCase();
         if(h.isEmpty() || lower.startsWith("javascript:")) {
            return null;
         } else if(h.startsWith("#")) {
            return this.base + h;
         } else if(lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("mailto:")) {
            return h;
         }
         return e.absUrl(attr).isEmpty() ? h : e.absUrl(attr);
      }

      void anchorLink(Element e, int depth) throws IOException {
         String name = e.attr("name").trim();
         if(!name.isEmpty() && !name.equals(e.id())) this.put(65, name);
         String href = this.href(e, "href");
         if(href == null || this.link) {
            this.children(e, depth);
            return;
         }
         this.put(76, href);
         this.link = true;
         this.children(e, depth);
         this.link = false;
         this.tag(69);
         this.lineStart = false;
      }

      Img load(Element e) {
         String src = e.attr("src").trim();
         String url = src.startsWith("data:") ? src : e.absUrl("src");
         String key = url + " " + e.attr("width") + " " + e.attr("height");
         if(url.isEmpty() || this.cache.containsKey(key)) return this.cache.get(key);
         Img im = null;
         try {
            byte[] data = new byte[0];
            int comma = url.indexOf(',');
            if(url.startsWith("data:") && comma > 0 && url.substring(0, comma).endsWith(";base64")) {
               data = Base64.getMimeDecoder().decode(url.substring(comma + 1));
            } else if(!url.startsWith("data:") && this.fetches++ < 60) {
               data = fetch(url, null).bodyAsBytes();
            }
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
            int bw = bi.getWidth(), bh = bi.getHeight(), aw = number(e.attr("width"), -1), ah = number(e.attr("height"), -1);
            int w = aw > 0 ? aw : ah > 0 ? Math.max(1, bw * ah / bh) : bw, h = ah > 0 ? ah : aw > 0 ? Math.max(1, bh * aw / bw) : bh;
            int max = Math.max(16, this.width - 8);
            if(w > max) {
               h = Math.max(1, h * max / w);
               w = max;
            }
            if(h > 4000) throw new IOException("too tall");
            im = new Img();
            im.width = w;
            im.height = h;
            if(!this.imagesOff) {
               BufferedImage scaled = new BufferedImage(w, h, bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
               Graphics2D g = scaled.createGraphics();
               g.drawImage(bi.getScaledInstance(w, h, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
               g.dispose();
               byte[] png = png(scaled);
               im.png = png.length <= 65000 ? png : null;
            }
         } catch (Exception x) {
            im = null;
         }
         this.cache.put(key, im);
         return im;
      }

      void image(Element e, boolean input) throws IOException {
         Img im = this.load(e);
         if(im != null && this.imagesOff) {
            this.put(74, (short) im.width, (short) im.height);
         } else if(im != null && im.png != null) {
            this.put(73, (short) im.width, (short) im.height, (short) im.png.length, (short) 0, im.png);
         } else if(input) {
            this.put(74, (short) number(e.attr("width"), 16), (short) number(e.attr("height"), 16));
         } else {
            this.text(e.attr("alt"));
            return;
         }
         this.lineStart = this.space = false;
      }

      void form(Element e, int depth) throws IOException {
         this.brk(86, false);
         if(this.form != null) {
            this.children(e, depth);
            return;
         }
         String action = e.attr("action").trim().isEmpty() ? this.base : e.absUrl("action");
         this.put(70, action.isEmpty() ? e.attr("action") : action, (byte) (e.attr("method").equalsIgnoreCase("post") ? 1 : 0), "");
         this.form = e;
         this.radios = new ArrayList<>();
         this.children(e, depth);
         this.trim();
         this.tag(102);
         this.form = null;
         this.brk(86, false);
      }

      void control(Element e, int depth) throws IOException {
         String kind = e.normalName(), type = e.attr("type").trim().toLowerCase(), name = e.attr("name"), value = e.attr("value");
         String checkValue = e.hasAttr("value") ? value : "on";
         byte checked = (byte) (e.hasAttr("checked") ? 1 : 0);
         if(this.form == null) {
            if(kind.equals("button")) this.children(e, depth);
            return;
         } else if(kind.equals("textarea")) {
            this.put(120, (byte) 0, name, e.val());
         } else if(kind.equals("select")) {
            Elements options = e.select("option");
            boolean multiple = e.hasAttr("multiple"), any = !e.select("option[selected]").isEmpty();
            this.put(115, name, (byte) (multiple ? 1 : 0), (short) options.size());
            for(int i = 0; i < options.size(); i++) {
               Element o = options.get(i);
               byte selected = (byte) (o.hasAttr("selected") || !any && !multiple && i == 0 ? 1 : 0);
               this.put(111, o.text().trim(), o.hasAttr("value") ? o.attr("value") : o.text().trim(), selected);
            }
         } else if(kind.equals("button")) {
            if(!type.isEmpty() && !type.equals("submit")) return;
            this.put(117, name, !value.isEmpty() ? value : e.text().trim().isEmpty() ? "Submit" : e.text().trim());
         } else if(type.equals("hidden")) {
            this.put(104, name, value);
            return;
         } else if(type.equals("password") || type.equals("file")) {
            this.put(type.equals("file") ? 85 : 112, name, value);
         } else if(type.equals("checkbox")) {
            this.put(99, (short) 0, name, checkValue, checked);
         } else if(type.equals("radio")) {
            if(!this.radios.contains(name)) this.radios.add(name);
            this.put(114, (short) this.radios.indexOf(name), name, checkValue, checked);
         } else if(type.equals("submit")) {
            this.put(117, name, value.isEmpty() ? "Submit" : value);
         } else if(type.equals("image")) {
            this.put(105, name, value);
            this.image(e, true);
         } else if(type.equals("reset") || type.equals("button")) {
            return;
         } else {
            this.put(120, (byte) 0, name, value);
         }
         this.lineStart = this.space = false;
      }

      void details(Element e, int depth) throws IOException {
         this.brk(66, false);
         Element summary = null;
         for(Element c : e.children()) summary = summary == null && c.normalName().equals("summary") ? c : summary;
         String label = summary == null ? "" : summary.text().trim();
         this.text(label.isEmpty() ? "Details" : label);
         this.brk(66, true);
         this.tag(e.hasAttr("open") ? 123 : 40);
         this.tag(66);
         for(Node n : e.childNodes()) {
            if(n != summary) this.walk(n, depth + 1);
         }
         this.trim();
         this.tag(41);
         this.tag(66);
         this.lineStart = this.space = true;
         this.last = 66;
      }
   }
}
