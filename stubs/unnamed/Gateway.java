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
import org.jsoup.nodes.Element;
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
      for(String name : "p ul ol table form blockquote pre dl center address figure fieldset h1 h2 h3 h4 h5 h6".split(" ")) {
         BREAKS.put(name, 86);
      }

      for(String name : "div tr dt dd section article header footer nav main aside caption legend".split(" ")) {
         BREAKS.put(name, 66);
      }

      String[] pairs = ("black 000000 white ffffff red ff0000 green 008000 blue 0000ff yellow ffff00 gray 808080 grey 808080"
            + " silver c0c0c0 maroon 800000 purple 800080 fuchsia ff00ff lime 00ff00 olive 808000 navy 000080 teal 008080"
            + " aqua 00ffff orange ffa500 brown a52a2a pink ffc0cb").split(" ");
      for(int index = 0; index < pairs.length; index += 2) {
         NAMES.put(pairs[index], Integer.parseInt(pairs[index + 1], 16));
      }
   }

   private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "gateway");
      thread.setDaemon(true);
      return thread;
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
      Gateway gateway = new Gateway();
      try {
         InetAddress local = InetAddress.getByName("127.0.0.1");
         gateway.http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
         gateway.http.createContext("/", gateway::serve);
         gateway.http.setExecutor(gateway.pool);
         gateway.fail = HttpServer.create(new InetSocketAddress(local, failPort), 50);
         gateway.fail.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
         });
         gateway.fail.setExecutor(gateway.pool);
         gateway.socket = new ServerSocket(socketPort, 50, local);
      } catch (IOException ex) {
         gateway.stop();
         throw ex;
      }

      gateway.http.start();
      gateway.fail.start();
      new Thread(gateway::accept, "gateway-socket").start();
      return gateway;
   }

   public void stop() {
      if(this.http != null) {
         this.http.stop(0);
      }

      if(this.fail != null) {
         this.fail.stop(0);
      }

      try {
         if(this.socket != null) {
            this.socket.close();
         }
      } catch (IOException ex) {
      }

      this.pool.shutdownNow();
   }

   private void serve(HttpExchange exchange) {
      try {
         byte[] body = exchange.getRequestBody().readAllBytes();
         int mode = body.length >= 2 && body[0] == 0 ? body[1] : -1;
         byte[] fields = mode == 0 ? Arrays.copyOfRange(body, 2, body.length) : null;
         if(mode == 2) {
            byte[] key = this.handshake(body);
            reply(exchange, key == null ? 400 : 200, key == null ? new byte[0] : key, "application/octet-stream");
            return;
         } else if(mode == 1) {
            fields = this.decipher(body);
            if(fields == null) {
               reply(exchange, 200, new byte[] {1}, "application/octet-stream");
               return;
            }
         } else if(mode != 0) {
            reply(exchange, 400, "Bad request".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
         }

         try {
            byte[] page = this.page(fields);
            reply(exchange, 200, mode == 1 ? Arrays.prepend(page, (byte) 0) : page, "application/octet-stream");
         } catch (Failure failure) {
            reply(exchange, 403, failure.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
         }
      } catch (Exception ex) {
         try {
            reply(exchange, 500, String.valueOf(ex).getBytes(StandardCharsets.UTF_8), "text/plain");
         } catch (IOException ignored) {
         }
      } finally {
         exchange.close();
      }
   }

   private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      if(body.length > 0) {
         exchange.getResponseBody().write(body);
      }
   }

   private void accept() {
      while(!this.socket.isClosed()) {
         try {
            Socket client = this.socket.accept();
            this.pool.execute(() -> this.talk(client));
         } catch (Exception ex) {
            if(this.socket.isClosed() || this.pool.isShutdown()) {
               return;
            }
         }
      }
   }

   private void talk(Socket client) {
      try (Socket connection = client) {
         connection.setSoTimeout(60000);
         DataInputStream in = new DataInputStream(connection.getInputStream());
         int length = in.readInt();
         if(length < 0 || length > 1 << 24) {
            return;
         }

         byte[] fields = new byte[length];
         in.readFully(fields);
         byte[] page;
         try {
            page = this.page(fields);
         } catch (Failure failure) {
            Page errorPage = new Page(new Request(new byte[0]), "", true);
            errorPage.begin("Error", "").lines(failure.getMessage());
            page = errorPage.finish("");
         }

         connection.getOutputStream().write(page);
         connection.getOutputStream().flush();
      } catch (Exception ex) {
      }
   }

   private byte[] handshake(byte[] body) {
      if(body.length < 34) {
         return null;
      }

      X25519KeyPairGenerator generator = new X25519KeyPairGenerator();
      generator.init(new X25519KeyGenerationParameters(this.random));
      AsymmetricCipherKeyPair pair = generator.generateKeyPair();
      X25519Agreement agreement = new X25519Agreement();
      agreement.init(pair.getPrivate());
      byte[] secret = new byte[32];
      try {
         agreement.calculateAgreement(new X25519PublicKeyParameters(body, 2), secret, 0);
      } catch (IllegalStateException ex) {
         return null;
      }

      Session session = new Session();
      session.engine.init(false, new ParametersWithIV(new KeyParameter(sha(secret, 'c')), new byte[12]));
      session.mac.init(new KeyParameter(sha(secret, 'm')));
      synchronized(this.sessions) {
         this.sessions.addFirst(session);
         while(this.sessions.size() > 16) {
            this.sessions.removeLast();
         }
      }

      return ((X25519PublicKeyParameters) pair.getPublic()).getEncoded();
   }

   private static byte[] sha(byte[] secret, char label) {
      SHA256Digest digest = new SHA256Digest();
      digest.update(secret, 0, secret.length);
      digest.update((byte) label);
      byte[] out = new byte[32];
      digest.doFinal(out, 0);
      return out;
   }

   private byte[] decipher(byte[] body) {
      synchronized(this.sessions) {
         for(Session session : this.sessions) {
            long position = session.engine.getPosition();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = record(session, body, 2, out);
            if(offset < 0) {
               session.engine.seekTo(position);
               continue;
            }

            while(offset > 0 && offset < body.length) {
               offset = record(session, body, offset, out);
            }

            if(offset < 0) {
               this.sessions.remove(session);
               return null;
            }

            return out.toByteArray();
         }
      }

      return null;
   }

   private static int record(Session session, byte[] body, int offset, ByteArrayOutputStream out) {
      if(body.length - offset < 35) {
         return -1;
      }

      byte[] head = new byte[3];
      session.engine.processBytes(body, offset, 3, head, 0);
      int length = (head[1] & 255) << 8 | head[2] & 255;
      if(head[0] != 4 || body.length - offset - 35 < length) {
         return -1;
      }

      byte[] data = new byte[length + 32];
      session.engine.processBytes(body, offset + 3, length + 32, data, 0);
      byte[] digest = new byte[32];
      for(int shift = 24; shift >= 0; shift -= 8) {
         session.mac.update((byte) (session.seq >>> shift));
      }

      session.mac.update(head, 0, 3);
      session.mac.update(data, 0, length);
      session.mac.doFinal(digest, 0);
      if(!Arrays.constantTimeAreEqual(32, digest, 0, data, length)) {
         return -1;
      }

      session.seq++;
      out.write(data, 0, length);
      return offset + 35 + length;
   }

   private static final class Request {
      final Map<Character, String> fields = new HashMap<>();
      final byte[] post;

      Request(byte[] bytes) {
         int start = 0;
         while(start + 1 < bytes.length && (bytes[start] | 32) >= 'a' && (bytes[start] | 32) <= 'z' && bytes[start + 1] == '=') {
            int end = start + 2;
            while(end < bytes.length && bytes[end] != 0) {
               end++;
            }

            if(end >= bytes.length) {
               break;
            }

            try {
               this.fields.put((char) bytes[start], StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, start + 2, end - start - 2)).toString());
            } catch (CharacterCodingException ex) {
               this.fields.put((char) bytes[start], new String(bytes, start + 2, end - start - 2, StandardCharsets.ISO_8859_1));
            }

            start = end + 1;
         }

         this.post = Arrays.copyOfRange(bytes, start, bytes.length);
      }

      String get(char key) {
         return this.fields.getOrDefault(key, "");
      }
   }

   private byte[] page(byte[] fields) throws IOException, Failure {
      Request request = new Request(fields);
      String address = request.get('u');
      if(address.startsWith("/obml/")) {
         address = address.substring(6);
      }

      try {
         address = URLDecoder.decode(address, StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
      }

      boolean off = request.fields.containsKey('k');
      if(address.startsWith("<imgs>")) {
         address = address.substring(6);
         off = false;
      }

      Page page = new Page(request, address, off);
      if(address.isEmpty()) {
         page.begin("Gateway", "").lines("Gateway ready");
         return page.finish("");
      } else if(request.fields.containsKey('l') && !address.startsWith("eula:")) {
         page.begin("Terms of use", "").lines("This gateway is a stand-in used for testing the browser.",
               "It fetches pages from the network and simplifies them; their content belongs to their owners.",
               "There is no warranty of any kind.");
         page.links(address.equals("pu:") ? "eula:2d5mgdfk" : "eula:" + address, "Accept");
         return page.finish("");
      } else if(address.startsWith("eula:")) {
         page.begin("Terms accepted", "").tag(42);
         page.lines("Terms accepted");
         return page.finish(address.equals("eula:2d5mgdfk") ? "" : address.substring(5));
      } else if(address.equals("server:license")) {
         page.begin("Licence", "").lines("Gateway stand-in. Free to use for testing the browser, with no warranty of any kind.",
               "Pages shown through it belong to their owners.");
         return page.finish("");
      } else if(address.startsWith("feed:start")) {
         page.begin("Start", "").links("o:r", "Search engines", "sk:select", "Skins", "server:license", "Licence",
               "http://" + this.pages + "/", "Local pages");
         return page.finish("");
      } else if(address.equals("se:")) {
         String[] engines = {"/search?q=%s", "Local", "/find?words=%s", "Local find"};
         page.begin("Search engines", "");
         for(int index = 0; index < engines.length; index += 2) {
            byte[] icon = icon(SKINS[index / 2][0]);
            page.put(103, (short) icon.length, icon, "http://" + this.pages + engines[index], engines[index + 1]);
         }

         byte[] big = logo(SKINS[0][0], 98, 24, "Local search");
         byte[] small = logo(SKINS[0][0], 70, 16, "Local");
         page.put(119, "local", (byte) 1, (short) big.length, big, (short) small.length, small);
         page.tag(35);
         return page.finish("");
      } else if(address.equals("sk:select")) {
         page.begin("Skins", "").links("sk:blue", "Blue", "sk:green", "Green");
         return page.finish("");
      } else if(address.startsWith("sk:")) {
         String name = address.substring(3);
         int[] skin = SKINS[name.equals("green") ? 1 : 0];
         page.begin("Skin " + name, "").put(110, name, (byte) 1, (short) (skin.length * 4));
         for(int colour : skin) {
            page.out.writeInt(colour);
         }

         page.lines("Skin " + name);
         return page.finish("");
      } else if(address.equals("pu:")) {
         BufferedImage image = null;
         try {
            image = ImageIO.read(new ByteArrayInputStream(request.post));
         } catch (IOException ex) {
         }

         String size = image == null ? "" : ", " + image.getWidth() + "x" + image.getHeight();
         page.begin("Photo", "").lines("Photo received: " + request.post.length + " bytes" + size);
         return page.finish("");
      }

      String url = address;
      if(!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
         if(url.contains("://")) {
            throw new Failure("Cannot open " + address + ": unsupported address");
         }

         url = "http://" + url;
      }

      String query = request.get('j');
      if(!query.isEmpty()) {
         int hash = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
         url = url.substring(0, hash) + (url.substring(0, hash).contains("?") ? "&" : "?") + query + url.substring(hash);
      }

      Connection.Response response;
      try {
         response = fetch(url, request.post.length > 0 ? request.post : null);
      } catch (IOException | IllegalArgumentException ex) {
         throw new Failure("Cannot open " + url + ": " + reason(ex));
      }

      String real = response.url().toExternalForm();
      String type = response.contentType() == null ? "text/html" : response.contentType().toLowerCase();
      page = new Page(request, real, off);
      if(type.startsWith("image/")) {
         page.begin(real, real);
         page.image(new Element("img").attr("src", real).attr("alt", "Image cannot be shown"), false);
      } else if(type.startsWith("text/plain")) {
         page.begin(real, real);
         page.pre++;
         page.text(new String(response.bodyAsBytes(), response.charset() == null ? "UTF-8" : response.charset()));
      } else {
         Document document = Jsoup.parse(new ByteArrayInputStream(response.bodyAsBytes()), response.charset(), real);
         String title = document.title().trim();
         page.begin(title.isEmpty() ? real : title, real);
         page.favicon(document.select("link[rel~=(?i)icon]").attr("abs:href"));
         if(colour(document.body().attr("bgcolor")) >= 0) {
            page.put(68, colour(document.body().attr("bgcolor")));
         }

         page.children(document.body(), 0);
      }

      String fragment = address.indexOf('#') < 0 ? "" : address.substring(address.indexOf('#'));
      return page.finish(real.indexOf('#') < 0 ? real + fragment : real);
   }

   private static String reason(Exception ex) {
      if(ex instanceof HttpStatusException) {
         return "HTTP status " + ((HttpStatusException) ex).getStatusCode();
      } else if(ex instanceof UnknownHostException) {
         return "unknown host " + ex.getMessage();
      } else if(ex instanceof SocketTimeoutException) {
         return "timed out";
      }

      return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
   }

   private static Connection.Response fetch(String url, byte[] post) throws IOException {
      Connection connection = Jsoup.connect(url).ignoreContentType(true).maxBodySize(4 << 20).timeout(20000)
            .userAgent("Mozilla/5.0 (compatible; gateway stand-in)");
      if(post != null) {
         connection.method(Connection.Method.POST).postDataCharset("ISO-8859-1").requestBody(new String(post, StandardCharsets.ISO_8859_1))
               .header("Content-Type", "application/x-www-form-urlencoded");
      }

      return connection.execute();
   }

   private static int colour(String value) {
      if(value == null || value.isBlank()) {
         return -1;
      }

      value = value.trim().toLowerCase();
      Matcher matcher = RGB.matcher(value);
      if(matcher.lookingAt()) {
         int rgb = 0;
         for(int group = 1; group <= 3; group++) {
            rgb = rgb << 8 | Math.min(255, Integer.parseInt(matcher.group(group)));
         }

         return rgb;
      }

      value = value.split("[\\s!]")[0];
      if(NAMES.containsKey(value)) {
         return NAMES.get(value);
      }

      value = value.startsWith("#") ? value.substring(1) : value;
      if(value.length() == 3) {
         value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
      }

      try {
         return value.length() == 6 ? Integer.parseInt(value, 16) : -1;
      } catch (NumberFormatException ex) {
         return -1;
      }
   }

   private static String host(String address) {
      try {
         return new URL(address).getHost();
      } catch (IOException ex) {
         return address;
      }
   }

   private static int number(String text, int otherwise) {
      Matcher matcher = SIZE.matcher(text);
      return matcher.find() ? Integer.parseInt(matcher.group(1)) : otherwise;
   }

   private static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   private static byte[] icon(int rgb) throws IOException {
      return logo(rgb, 12, 12, "");
   }

   private static byte[] logo(int rgb, int width, int height, String text) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setColor(new Color(rgb));
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(Color.WHITE);
      graphics.fillRect(3, 3, 6, height - 6);
      graphics.drawString(text, 12, height - 4);
      graphics.dispose();
      return png(image);
   }

   private static final class Img {
      int width;
      int height;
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
      int links;
      int anchors;
      int elements;
      int images;
      int sections;
      int tags;
      int chars;
      int fetches;
      long font = -1;
      long textFont;
      boolean space = true;
      boolean lineStart = true;
      boolean link;
      boolean call;
      int last = 86;
      int bold;
      int heading;
      int pre;
      int lists;
      int colour = -1;
      Element form;
      List<String> radios;

      Page(Request request, String address, boolean imagesOff) {
         this.request = request;
         this.base = address.indexOf('#') < 0 ? address : address.substring(0, address.indexOf('#'));
         this.imagesOff = imagesOff;
         Matcher matcher = Pattern.compile("(?:^|;)w:(\\d+)").matcher(request.get('d'));
         this.width = matcher.find() ? Integer.parseInt(matcher.group(1)) : 240;
      }

      Page begin(String title, String address) throws IOException {
         title = title.replaceAll("\\s+", " ").trim();
         title = title.substring(0, Math.min(500, title.length()));
         this.tag(43);
         this.put(84, title);
         this.chars += title.length();
         if(address.regionMatches(true, 0, "https://", 0, 8)) {
            this.put(38, (byte) 1, "TLS", host(address), "", "", "", "");
         }

         if(this.request.get('h').isEmpty()) {
            this.put(107, (byte) 0, "c" + Long.toHexString(Gateway.this.random.nextLong() & Long.MAX_VALUE));
         }

         return this;
      }

      void favicon(String href) {
         try {
            String address = href.isEmpty() ? new URL(new URL(this.base), "/favicon.ico").toString() : href;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(fetch(address, null).bodyAsBytes()));
            BufferedImage icon = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
            icon.createGraphics().drawImage(image, 0, 0, 12, 12, null);
            this.put(88, (short) 576);
            for(int pixel : icon.getRGB(0, 0, 12, 12, null, 0, 12)) {
               this.out.writeInt(pixel);
            }
         } catch (Exception ex) {
         }
      }

      void lines(String... lines) throws IOException {
         for(String line : lines) {
            this.text(line);
            this.brk(66, true);
         }
      }

      void links(String... links) throws IOException {
         for(int index = 0; index < links.length; index += 2) {
            this.link(links[index], links[index + 1]);
            this.brk(66, true);
         }
      }

      byte[] finish(String address) throws IOException {
         this.trim();
         this.tag(81);
         byte[] body = this.buf.toByteArray();
         int fonts = this.slots.size();
         for(int at : this.bases) {
            body[at] += fonts;
         }

         byte[] head = this.header(0, address, fonts);
         head = this.header(head.length + body.length, address, fonts);
         return Arrays.concatenate(head, body);
      }

      byte[] header(int size, String address, int fonts) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         data.writeShort(29 << 8 | 50);
         data.writeInt(size);
         data.writeInt(3000);
         for(int value : new int[] {this.links, this.anchors, this.elements, this.images, Math.min(32000, this.chars / 2 + 3 * this.tags + 100)}) {
            data.writeShort(value);
         }

         data.writeInt(2 * size + 4000);
         for(int value : new int[] {400, 1, 1, this.sections, fonts, 1}) {
            data.writeShort(value);
         }

         data.writeByte(0);
         data.writeUTF(address);
         data.writeShort(0);
         data.writeUTF("");
         return bytes.toByteArray();
      }

      void tag(int tag) throws IOException {
         this.flush();
         this.raw(tag);
      }

      void raw(int tag) throws IOException {
         this.out.writeByte(tag);
         this.tags++;
         switch(tag) {
            case 76, 80, 87, 90, 94, 109 -> this.links++;
            case 65 -> this.anchors++;
            case 37, 85, 99, 104, 105, 112, 114, 115, 117, 120 -> this.elements++;
            case 73 -> this.images++;
            case 40, 123 -> this.sections++;
            default -> {
            }
         }
      }

      Page put(int tag, Object... values) throws IOException {
         this.tag(tag);
         for(Object value : values) {
            if(value instanceof String string) {
               this.out.writeUTF(string.length() > 8000 ? string.substring(0, 8000) : string);
            } else if(value instanceof Byte byteValue) {
               this.out.writeByte(byteValue);
            } else if(value instanceof Short shortValue) {
               this.out.writeShort(shortValue);
            } else if(value instanceof Integer intValue) {
               this.out.writeInt(intValue);
            } else {
               this.out.write((byte[]) value);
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

      void text(String content) throws IOException {
         long font = this.currentFont();
         if(this.text.length() > 0 && font != this.textFont) {
            this.flush();
         }

         this.textFont = font;
         for(int index = 0; index < content.length(); index++) {
            char character = content.charAt(index);
            if(this.pre > 0 && (character == '\n' || character == '\r')) {
               if(character == '\n') {
                  this.brk(66, true);
                  this.textFont = font;
               }

               continue;
            } else if(this.pre == 0 && (character == ' ' || character == '\n' || character == '\t' || character == '\r' || character == '\f')) {
               if(this.space) {
                  continue;
               }

               this.space = true;
            } else {
               this.space = false;
            }

            this.text.append(character == '\t' || character == '\n' || character == '\r' || character == '\f' || character == '\u00a0' ? ' ' : character);
            this.lineStart = false;
         }
      }

      void flush() throws IOException {
         if(this.text.length() == 0) {
            return;
         }

         String content = this.text.toString();
         this.text.setLength(0);
         long textFont = this.textFont;
         Integer slot = this.slots.get(textFont);
         if(textFont != this.font && (textFont < 256 || slot == null && this.slots.size() >= 200)) {
            this.put(89, (byte) (textFont < 256 ? textFont : 0));
            this.bases.add(this.buf.size() - 1);
         } else if(textFont != this.font && slot != null) {
            this.put(89, (byte) (int) slot);
         } else if(textFont != this.font) {
            this.slots.put(textFont, this.slots.size());
            this.put(83, (byte) (textFont >> 24), (int) (textFont & 0xffffff));
         }

         this.font = textFont;
         for(int start = 0; start < content.length(); start += 500) {
            String chunk = content.substring(start, Math.min(content.length(), start + 500));
            this.raw(84);
            this.out.writeUTF(chunk);
            this.chars += chunk.length();
         }
      }

      void trim() {
         int length = this.text.length();
         while(length > 0 && this.text.charAt(length - 1) == ' ' && this.pre == 0) {
            length--;
         }

         this.text.setLength(length);
      }

      void brk(int tag, boolean force) throws IOException {
         this.trim();
         if(!force && this.lineStart && (tag != 86 || this.last == 86)) {
            return;
         }

         this.tag(tag);
         this.last = tag;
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

      void children(Element element, int depth) throws IOException {
         for(Node node : element.childNodes()) {
            this.walk(node, depth + 1);
         }
      }

      void walk(Node node, int depth) throws IOException {
         if(node instanceof TextNode) {
            this.text(((TextNode) node).getWholeText());
            return;
         }

         Element element = node instanceof Element ? (Element) node : null;
         String name = element == null ? "" : element.normalName();
         if(element == null || depth > 250 || SKIP.contains(name)) {
            return;
         }

         int bold = this.bold;
         int heading = this.heading;
         int colour = this.colour;
         int pre = this.pre;
         if(!element.id().isEmpty()) {
            this.put(65, element.id());
         }

         Matcher matcher = STYLE_COLOUR.matcher(element.attr("style"));
         int chosen = matcher.find() ? colour(matcher.group(1)) : -1;
         chosen = chosen < 0 && name.equals("font") ? colour(element.attr("color")) : chosen;
         this.colour = chosen >= 0 ? chosen : this.colour;
         switch(name) {
            case "br" -> this.brk(66, true);
            case "img" -> this.image(element, false);
            case "a" -> this.anchorLink(element, depth);
            case "input", "textarea", "select", "button" -> this.control(element, depth);
            case "form" -> this.form(element, depth);
            case "details" -> this.details(element, depth);
            case "hr" -> {
               this.brk(66, false);
               this.put(82, colour(element.attr("color")) >= 0 ? colour(element.attr("color")) : 0x808080);
               this.lineStart = this.space = true;
               this.last = 66;
            }
            case "iframe", "frame" -> {
               String src = this.href(element, "src");
               if(src != null && !this.link) {
                  this.brk(66, false);
                  this.link(src, "[frame]");
                  this.brk(66, false);
               }
            }
            case "li" -> {
               this.brk(66, false);
               this.put(122, (short) (8 * Math.max(1, this.lists)));
               int number = 1;
               for(Element sibling = element.previousElementSibling(); sibling != null; sibling = sibling.previousElementSibling()) {
                  number += sibling.normalName().equals("li") ? 1 : 0;
               }

               this.text(element.parent() != null && element.parent().normalName().equals("ol") ? number + ". " : "- ");
               this.children(element, depth);
               this.brk(66, false);
            }
            case "ul", "ol" -> {
               this.brk(86, false);
               this.lists++;
               this.children(element, depth);
               this.lists--;
               this.brk(86, false);
               this.put(122, (short) (8 * this.lists));
            }
            default -> {
               this.bold += name.equals("b") || name.equals("strong") || name.equals("th") ? 1 : 0;
               this.heading += name.matches("h[1-6]") ? 1 : 0;
               this.pre += name.equals("pre") || name.equals("xmp") || name.equals("listing") ? 1 : 0;
               if((name.equals("td") || name.equals("th")) && !this.lineStart) {
                  this.text(" ");
               }

               int breakTag = BREAKS.getOrDefault(name, 0);
               if(breakTag != 0) {
                  this.brk(breakTag, false);
               }

               this.children(element, depth);
               if(breakTag != 0) {
                  this.brk(breakTag, false);
               }
            }
         }

         this.bold = bold;
         this.heading = heading;
         this.colour = colour;
         this.pre = pre;
      }

      String href(Element element, String attr) {
         String value = element.attr(attr).trim();
         String lower = value.toLowerCase();
         if(value.isEmpty() || lower.startsWith("javascript:")) {
            return null;
         } else if(value.startsWith("#")) {
            return this.base + value;
         } else if(lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("mailto:")) {
            return value;
         }

         return element.absUrl(attr).isEmpty() ? value : element.absUrl(attr);
      }

      void anchorLink(Element element, int depth) throws IOException {
         String name = element.attr("name").trim();
         if(!name.isEmpty() && !name.equals(element.id())) {
            this.put(65, name);
         }

         String href = this.href(element, "href");
         if(href == null || this.link) {
            this.children(element, depth);
            return;
         }

         if(href.startsWith("tel:") && !this.call) {
            this.call = true;
            this.put(64, (byte) 0, (byte) 3, href);
         }

         this.put(76, href);
         this.link = true;
         this.children(element, depth);
         this.link = false;
         this.tag(69);
         this.lineStart = false;
      }

      Img load(Element element) {
         String src = element.attr("src").trim();
         String url = src.startsWith("data:") ? src : element.absUrl("src");
         String key = url + " " + element.attr("width") + " " + element.attr("height");
         if(url.isEmpty() || this.cache.containsKey(key)) {
            return this.cache.get(key);
         }

         Img image = null;
         try {
            byte[] data = new byte[0];
            int comma = url.indexOf(',');
            if(url.startsWith("data:") && comma > 0 && url.substring(0, comma).endsWith(";base64")) {
               data = Base64.getMimeDecoder().decode(url.substring(comma + 1));
            } else if(!url.startsWith("data:") && this.fetches++ < 60) {
               data = fetch(url, null).bodyAsBytes();
            }

            BufferedImage original = ImageIO.read(new ByteArrayInputStream(data));
            int originalWidth = original.getWidth();
            int originalHeight = original.getHeight();
            int givenWidth = number(element.attr("width"), -1);
            int givenHeight = number(element.attr("height"), -1);
            int width = givenWidth > 0 ? givenWidth : givenHeight > 0 ? Math.max(1, originalWidth * givenHeight / originalHeight) : originalWidth;
            int height = givenHeight > 0 ? givenHeight : givenWidth > 0 ? Math.max(1, originalHeight * givenWidth / originalWidth) : originalHeight;
            int max = Math.max(16, this.width - 8);
            if(width > max) {
               height = Math.max(1, height * max / width);
               width = max;
            }

            if(height > 4000) {
               throw new IOException("too tall");
            }

            image = new Img();
            image.width = width;
            image.height = height;
            if(!this.imagesOff) {
               int kind = original.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
               BufferedImage scaled = new BufferedImage(width, height, kind);
               Graphics2D graphics = scaled.createGraphics();
               graphics.drawImage(original.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
               graphics.dispose();
               byte[] png = png(scaled);
               image.png = png.length <= 65000 ? png : null;
            }
         } catch (Exception ex) {
            image = null;
         }

         this.cache.put(key, image);
         return image;
      }

      void image(Element element, boolean input) throws IOException {
         Img image = this.load(element);
         if(image != null && this.imagesOff) {
            this.put(74, (short) image.width, (short) image.height);
         } else if(image != null && image.png != null) {
            this.put(73, (short) image.width, (short) image.height, (short) image.png.length, (short) 0, image.png);
         } else if(input) {
            this.put(74, (short) number(element.attr("width"), 16), (short) number(element.attr("height"), 16));
         } else {
            this.text(element.attr("alt"));
            return;
         }

         this.lineStart = this.space = false;
      }

      void form(Element element, int depth) throws IOException {
         this.brk(86, false);
         if(this.form != null) {
            this.children(element, depth);
            return;
         }

         String action = element.attr("action").trim().isEmpty() ? this.base : element.absUrl("action");
         this.put(70, action.isEmpty() ? element.attr("action") : action, (byte) (element.attr("method").equalsIgnoreCase("post") ? 1 : 0), "");
         this.form = element;
         this.radios = new ArrayList<>();
         this.children(element, depth);
         this.trim();
         this.tag(102);
         this.form = null;
         this.brk(86, false);
      }

      void control(Element element, int depth) throws IOException {
         String kind = element.normalName();
         String type = element.attr("type").trim().toLowerCase();
         String name = element.attr("name");
         String value = element.attr("value");
         String checkValue = element.hasAttr("value") ? value : "on";
         byte checked = (byte) (element.hasAttr("checked") ? 1 : 0);
         if(this.form == null) {
            if(kind.equals("button")) {
               this.children(element, depth);
            }

            return;
         } else if(kind.equals("textarea")) {
            this.put(120, (byte) 0, name, element.val());
         } else if(kind.equals("select")) {
            Elements options = element.select("option");
            boolean multiple = element.hasAttr("multiple");
            boolean any = !element.select("option[selected]").isEmpty();
            this.put(115, name, (byte) (multiple ? 1 : 0), (short) options.size());
            for(int index = 0; index < options.size(); index++) {
               Element option = options.get(index);
               byte selected = (byte) (option.hasAttr("selected") || !any && !multiple && index == 0 ? 1 : 0);
               this.put(111, option.text().trim(), option.hasAttr("value") ? option.attr("value") : option.text().trim(), selected);
            }
         } else if(kind.equals("button")) {
            if(!type.isEmpty() && !type.equals("submit")) {
               return;
            }

            this.put(117, name, !value.isEmpty() ? value : element.text().trim().isEmpty() ? "Submit" : element.text().trim());
         } else if(type.equals("hidden")) {
            this.put(104, name, value);
            return;
         } else if(type.equals("password") || type.equals("file")) {
            this.put(type.equals("file") ? 85 : 112, name, value);
         } else if(type.equals("checkbox")) {
            this.put(99, (short) 0, name, checkValue, checked);
         } else if(type.equals("radio")) {
            if(!this.radios.contains(name)) {
               this.radios.add(name);
            }

            this.put(114, (short) this.radios.indexOf(name), name, checkValue, checked);
         } else if(type.equals("submit")) {
            this.put(117, name, value.isEmpty() ? "Submit" : value);
         } else if(type.equals("image")) {
            this.put(105, name, value);
            this.image(element, true);
         } else if(type.equals("reset") || type.equals("button")) {
            return;
         } else {
            this.put(120, (byte) 0, name, value);
         }

         this.lineStart = this.space = false;
      }

      void details(Element element, int depth) throws IOException {
         this.brk(66, false);
         Element summary = null;
         for(Element child : element.children()) {
            summary = summary == null && child.normalName().equals("summary") ? child : summary;
         }

         String label = summary == null ? "" : summary.text().trim();
         this.text(label.isEmpty() ? "Details" : label);
         this.brk(66, true);
         this.tag(element.hasAttr("open") ? 123 : 40);
         this.tag(66);
         for(Node node : element.childNodes()) {
            if(node != summary) {
               this.walk(node, depth + 1);
            }
         }

         this.trim();
         this.tag(41);
         this.tag(66);
         this.lineStart = this.space = true;
         this.last = 66;
      }
   }
}
