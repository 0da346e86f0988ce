package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class Code implements Runnable {
   /**
    * Set from page.v_2 in parse; progressTotal returns it in state 6, while progressDone returns
    * the bytes received so far.
    */
   public int Z;
   /**
    * Total laid-out height, which is the cumulative bottom of the last line; layoutLines and
    * setSectionExpanded refresh it.
    */
   public int J;
   /**
    * Title-bar icon, built once from iconData by icon() and then returned as is.
    */
   public Image Code;
   public int Code_3;
   /**
    * Form elements in the order handleTag met them. Each element's index field equals its slot,
    * and the array grows by ten when full.
    */
   public Element[] Code_4;
   public Screen Code_5;
   /**
    * Snapshot of the laid-out bytes taken by layoutLines. Every offset-based lookup (linkUrl,
    * byteAt, image records) reads this array, not the live buffer.
    */
   public byte[] Code_6;
   public GatewayInput gatewayInput;
   public SoftKey leftSoftKey;
   public SoftKey rightSoftKey;
   private DataOutputStream out;
   public B Code_10;
   /**
    * Current expanded state of each section, indexed like B_2 and C. Lines of a collapsed section
    * add no height and their links are skipped by nextLink and previousLink.
    */
   public boolean[] Code_11;
   /**
    * Cancel flag set by Code_4. The request, parse and run paths test it between steps and return
    * early once it is true.
    */
   public boolean Code_12;
   /**
    * Element of tag 105 waiting for the next image tag. That tag stores the image size in it and
    * stretches the element's link to cover the image.
    */
   private Element pendingElement;
   /**
    * Decoded images by image number, filled on demand by loadImage and partly cleared by B() when
    * memory runs short.
    */
   public Image[] Code_14;
   private HttpConnection connection;
   /**
    * Time of the last intermediate layout. parse re-lays out a remote page no more often than
    * every 500 ms while tags are still arriving.
    */
   private long lastRefresh;
   public static Buffer requestBuffer;
   /**
    * First byte of tag 38. The page-info page shows slots 7 and 8 only when this value is
    * positive.
    */
   public int I_2;
   /**
    * Anchor names, parallel to a_2, which holds the line on which each anchor appeared.
    */
   public String[] Code_18;
   /**
    * Counts lines that received text or an element. Tag 40 resets it, and a section of type 123
    * shows it as " [n]" when tag 41 closes it.
    */
   public int a;
   /**
    * Response stream: the HTTP input or a SocketInput. I_2 hands it to the closing task.
    */
   public InputStream Code_19;
   /**
    * Expansion state of each section at the moment it was opened; setSectionExpanded changes only
    * Code_11, never this array.
    */
   public boolean[] I_3;
   /**
    * Byte offset in the page buffer where each line starts. After parse, entry b + 1 marks the end
    * of the page; C_3 binary-searches this array.
    */
   public int[] Code_20;
   /**
    * True from the start of a section until tag 41. While it is set, endLine leaves the section's
    * first line unaligned and writeWrappedText treats that line as a title.
    */
   public boolean I_4;
   /**
    * Offset of each image record's tag byte in the page buffer; loadImage starts from here to find
    * the length and the data.
    */
   private int[] imageOffsets;
   /**
    * Height of each line: the tallest item placed on it, plus the spacing o that endLine adds.
    */
   public int[] I_5;
   /**
    * Byte offset where each link ends, set when its closing tag 69 or its element is written.
    */
   public int[] c;
   /**
    * Horizontal start of each line, chosen by endLine from the alignment and the section indent.
    */
   public int[] Z_2;
   /**
    * Starting x of the current line: 6 inside a section, otherwise 0. writeWrappedText drops a
    * leading space when d still equals this value.
    */
   public int e;
   /**
    * Cumulative bottom y of each line. Lines of a collapsed section add nothing, so they share the
    * previous line's value.
    */
   public int[] J_2;
   /**
    * When true, parse adds no closing spacer; together with f_2 it also suppresses the opening
    * spacer.
    */
   public boolean e_2;
   public boolean c_2;
   public boolean h_2;
   /**
    * First line of each section, by section index.
    */
   public int[] B_2;
   /**
    * Current x position on the line being laid out; endLine resets it to the next line's indent.
    */
   public int d;
   /**
    * Progress target, ten times the value of tag 48; progressDone moves toward it a step at a
    * time.
    */
   public int f;
   /**
    * Written as a single byte into the header by startPage. The option-list and search-engine
    * pages set it to the selected entry; allocate replaces it with page.initialLink.
    */
   public int p;
   /**
    * Last line of each section. It holds Integer.MAX_VALUE until tag 41 closes the section.
    */
   public int[] C;
   /**
    * Line index of each anchor, parallel to Code_18.
    */
   public int[] a_2;
   /**
    * True when the most recently opened section came from tag 123 rather than tag 40.
    */
   public boolean Z_3;
   /**
    * Number of sections announced by the page (page.K_2); it sizes the section arrays in allocate.
    */
   public int B_3;
   /**
    * Line of the anchor whose name matches the address fragment, or -1. layoutLines passes it to
    * the view when the view's D_2 equals B.V.
    */
   private int anchorLine;
   /**
    * Index of the innermost open link in linkStack, or -1 when none is open. Deeper than 20
    * levels, links are still counted but their ends are not recorded.
    */
   private int linkDepth;
   /**
    * Index of the section opened last, -1 before any; tag 41 closes this one.
    */
   public int C_2 = -1;
   /**
    * Icon bytes from tag 88. icon() reads them as 144 groups of four bytes.
    */
   private byte[] iconData;
   /**
    * Text after '#' in the real address. It selects the starting anchor and is appended by
    * fullUrl.
    */
   public String Code_21;
   /**
    * Referrer given to the constructor and sent as request field 102.
    */
   public String Z_5;
   /**
    * Marks that the current line received text or an element; endLine then counts the line in a.
    */
   public boolean J_3;
   /**
    * Set when a section title no longer fits its line. Further title text is dropped until endLine
    * clears the flag.
    */
   public boolean B_4;
   /**
    * Load state last set by setState. progressTotal and progressDone read it to choose what they
    * report.
    */
   public int l;
   /**
    * Set by the error page; with e_2 it stops parse from adding the opening spacer.
    */
   public boolean f_2;
   /**
    * Index of the line being laid out; endLine advances it by one.
    */
   public int b;
   private int elementCount;
   /**
    * Whether the current font has already been emitted on this line. endLine and every font change
    * reset it, so writeFontIfNeeded writes the font again.
    */
   private boolean fontWritten;
   /**
    * Start offset of each link in the page buffer. Links are appended as the buffer grows, so
    * offsets ascend and linkIndex can binary-search them.
    */
   public int[] b_2;
   /**
    * Real address reported by the page header; displayUrl prefers it over the requested address.
    */
   public String I_6;
   /**
    * Buffer being written: first the generated page, then, after allocate replaces it, the
    * laid-out page.
    */
   private Buffer pageBuffer;
   /**
    * Flag passed to load. It is sent as request field 120, and when true it keeps the fragment
    * anchor from being used.
    */
   public boolean C_3;
   /**
    * Image slot capacity. It grows by ten when a page holds more images than it announced.
    */
   public int c_3;
   /**
    * Action of the open form, or null when no form is open; writeForm relies on it to open and to
    * close.
    */
   private String formAction;
   /**
    * Slot that the next tag-83 font definition fills.
    */
   private int nextFont;
   public boolean d_2;
   public int k;
   private int currentFont = -1;
   /**
    * Colour last set on the page. endLine re-emits it at every line start, so each line carries
    * its own colour.
    */
   private int currentColor = -1;
   /**
    * Alignment from the font of the last placed text: 0 left, 1 centre, 2 right.
    */
   private int alignment;
   private int linkCount;
   /**
    * First line of each link, parallel to b_2.
    */
   public int[] d_3;
   /**
    * Last line of each link, parallel to b_2.
    */
   public int[] e_3;
   /**
    * Shared buffer for encoded text, link addresses and image copies. Records longer than its 1536
    * bytes are copied through it in chunks.
    */
   private byte[] scratch = new byte[1536];
   /**
    * Per-page slots: 0 address, 1 title, 2 icon bytes, 3 query, 4 previous address, 5 and 6 part
    * number and part count, 7 and 8 strings from tag 38, 13 post data.
    */
   public Object[] Code_22 = new Object[14];
   private int formMethod;
   private int formCount;
   private int imageCount;
   /**
    * Last index passed to loadImage; B() frees the image cache starting from a point ahead of it.
    */
   private int lastImage;
   /**
    * Progress value that progressDone moves toward f.
    */
   private int progress;
   /**
    * Link added most recently; an element's link end is written to this slot.
    */
   private int lastLink;
   private int anchorCount;
   public boolean a_3;
   public boolean confirmDelete;
   public int g_2;
   public boolean confirmCall;
   public int h_3;
   public int i_2;
   public int j;
   public boolean confirmSms;
   public boolean b_3;
   public boolean g_3;
   public boolean confirmExit;
   public boolean m;
   public int m_2;
   public int n;
   public int o;
   public boolean n_2;
   /**
    * Link numbers of the open links, innermost at linkDepth.
    */
   private int[] linkStack;
   /**
    * Slot of the first of the 13 built-in fonts in Code_25. Fonts defined by the page sit below it
    * when it is positive.
    */
   private int fontBase;
   public boolean o_2;
   /**
    * Set to 2 by generated pages, and by run while B.O is false. Tag 42 acts only when it is 2,
    * and may then reset it to 0.
    */
   public int q_2;
   public int r;
   public int t;
   public int s;
   public boolean p_2;
   /**
    * Set during the first fill of the icon cache, so that the pre-rendered pages leave soft keys
    * and view flags alone. Nothing clears it afterwards.
    */
   private boolean preloading;
   /**
    * Request fields collected by addField for one request; cleared before and after the request is
    * built.
    */
   private StringBuffer requestFields;
   /**
    * Search engines collected from tag 103 until tag 35 commits them to B.I_13.
    */
   private Vector searchEngines;
   /**
    * Fonts by slot: page-defined ones, then the 13 built-ins from fontBase.
    */
   public Font[] Code_25;
   /**
    * Colour of each font slot, as given to setFont.
    */
   public int[] f_3;
   /**
    * Alignment of each font slot (0, 1 or 2), adopted by writeWrappedText whenever text in that
    * font is placed.
    */
   private int[] fontAlign;

   static {
      MultiME.classLoaded("Code");
      requestBuffer = new Buffer();
   }

   /**
    * Sends one page request and returns a B built on the response. It returns null when cancelled,
    * on an unexpected failure while opening the connection, or when retries is negative. An
    * IOException while opening the input or reading the reply start makes it call itself with
    * retries - 1. A reply that needs a handshake repeats once, using redirectRetries. Every
    * failure leaves a code in r, which run turns into a message.
    */
   public final B Code(String path, int retries, int redirectRetries, boolean showProgress, String gateway) throws IOException {
      String cleanedUrl = "";
      // Until B.at is true, B.handshake runs first; cancelling during it ends the request.
      if(!B.at) {
         if(showProgress) {
            this.setState(12);
         }

         B.handshake();
         if(this.Code_12) {
            return null;
         }
      }

      // Runs only when B.pingFirst is set, B.Y is still false and retries is not negative.
      if(B.pingFirst && !B.Y && retries >= 0) {
         Task prompt;
         B.Code(prompt = new Task(this.Code_5, 25));
         B.Code(B.Z_12, 30000);
         B.Code(B.Z_12, 5000);
         B.Code(prompt);
         B.Code(B.Z_12, 30000);
         B.Code(B.Z_12, 5000);
      }

      // watchdog that aborts the request after four minutes
      Task watchdog = new Task(this.Code_5, 11);
      // Armed only while B.at is false and the page has no post data; the finally block cancels it
      // on every exit path.
      if(!B.at && this.Code() == null) {
         watchdog.page = this;
         this.Code_5.timer.schedule(watchdog, 240000L);
      }

      try {
         if(showProgress) {
            this.setState(1);
         }

         // Socket and SSL gateways skip the HTTP connection and request properties; SocketInput
         // sends the bytes later.
         boolean socket = gateway.startsWith("socket://") || gateway.startsWith("ssl://");
         if(!socket) {
            String address = gateway;
            try {
               // With B.ah_2 set, a cleaned form of the target address is appended to the gateway
               // address and also sent in the X-OperaMini-URL header.
               if(B.ah_2) {
                  String query = this.Z();
                  String url = B.I_4(path);
                  int secure = url.indexOf("https://");
                  int slash = url.indexOf(47, secure + 8);
                  StringBuffer buffer = new StringBuffer(url);
                  if(query != null && query.length() > 0 && secure == -1) {
                     buffer.append('?').append(query);
                  }

                  if(secure != -1 && slash != -1) {
                     buffer.delete(slash, buffer.length());
                  }

                  // drop control characters and dotted parameter values from the query part
                  boolean inValue = false;
                  boolean dotted = false;
                  // Walks backwards so that deletions do not shift positions not yet visited.
                  // Characters outside '!'..'~', spaces included, are removed anywhere. Inside the
                  // query, once a '.' and then an '=' have been passed since the last '&', that
                  // '=' and the name before it are removed. For example, host/p?a=b.c becomes
                  // host/p?b.c; the '?' sits exactly at url.length() and is kept.
                  for(int pos = buffer.length() - 1; pos > -1; pos--) {
                     char ch = buffer.charAt(pos);
                     if(ch >= '!' && ch <= '~') {
                        if(ch == '=') {
                           inValue = true;
                        } else if(ch == '&') {
                           dotted = false;
                           inValue = false;
                        }

                        if(ch == '.') {
                           dotted = true;
                        }

                        if(pos > url.length() && inValue && dotted) {
                           buffer.deleteCharAt(pos);
                        }
                     } else {
                        buffer.deleteCharAt(pos);
                     }
                  }

                  // Cuts longer text to 127 characters and pads shorter text with '\0'; trim then
                  // strips the padding, so at most 127 characters remain.
                  buffer.setLength(127);
                  cleanedUrl = buffer.toString().trim();
                  address = address + cleanedUrl;
               }

               // The third argument asks for timeout exceptions unless Screen.noTimeouts is set.
               this.connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE, !Screen.noTimeouts);
               B.wake(B.Z_12);
            } catch (SecurityException ex) {
               this.r = 1;
               throw ex;
            } catch (ConnectionNotFoundException ex) {
               this.r = 2;
               throw ex;
            } catch (InterruptedIOException ex) {
               this.r = 16;
               throw ex;
            } catch (IOException ex) {
               this.r = 3;
               throw ex;
            } catch (IllegalArgumentException ex) {
               this.r = 4;
               throw ex;
            } catch (Throwable ex) {
               this.r = 5;
               return null;
            }
         }

         // Starts the field list empty, so fields from an earlier request are never resent.
         this.requestFields = null;
         if(!socket) {
            try {
               this.connection.setRequestMethod("POST");
            } catch (IOException ex) {
               this.r = 6;
               throw ex;
            }
         }

         boolean noImages = !B.imagesEnabled;
         try {
            if(B.x || noImages) {
               this.addField(107, "image/jpeg");
            }

            if(!socket) {
               this.connection.setRequestProperty("Content-Type", "application/xml");
               if(B.ah_2) {
                  this.connection.setRequestProperty("X-OperaMini-URL", cleanedUrl);
                  this.addField(86, "1");
               }
            }

            if(this.C_3) {
               this.addField(120, "1");
            } else {
               this.addField(120, "0");
            }

            this.addField(90, "1");
            this.addField(111, String.valueOf(285));
            this.addField(117, B.Code("/obml/" + path, false, true));
            this.addField(113, B.Z_9);
            this.addField(118, B.h_4);
            this.addField(105, B.C_6);
            this.addField(115, String.valueOf(B.k_2));
            this.addField(71, B.J_2);
            if(B.M) {
               this.addField(72, "1");
            }

            if(B.T_2) {
               this.addField(109, "1");
            }

            this.addProperty(65, "microedition.configuration");
            this.addProperty(66, "microedition.profiles");
            this.addProperty(67, "microedition.platform");
            this.addProperty(68, "microedition.locale");
            this.addProperty(69, "microedition.encoding");
            // Packs screen width, height, colour count, used memory, image mode, image quality,
            // font flag, alpha levels and mobile view into one string, for example
            // "w:176;h:208;c:65536;...".
            this.addField(100, "w:" + this.Code_5.getWidth() + ";h:" + this.Code_5.getHeight() + ";c:" + this.Code_5.display.numColors() + ";m:" + (B.totalMemory - B.freeMemory) + ";i:" + (B.loadImages?1:2) + ";q:" + (B.betterImages?1:0) + ";f:" + (B.U_2?1:0) + ";l:" + this.Code_5.display.numAlphaLevels() + ";F:" + (B.mobileView?1:0));
            // Field 99 is sent only before B.at becomes true, and never for a negative retry
            // count.
            if(!B.at && retries >= 0) {
               this.addField(99, B.Code_5(1));
            }

            this.addField(104, B.Code_5(0));
            this.addField(97, B.Code_5(2));
            this.addField(102, this.Z_5);
            this.addField(106, this.Z());
            this.addField(103, "1");
            this.addField(98, B.d_4);
            this.addField(121, B.e_2);
            this.addField(116, String.valueOf(B.B_4));
            this.addField(119, (B.X_2?"1":"0") + ";" + (B.Y?"1":"0"));
            // B.ab is sent once and then cleared.
            if(B.ab) {
               this.addField(114, "1");
               B.ab = false;
            }

            this.addField(101, "def");
            if(B.B_6) {
               this.addField(75, "1");
            }

            if(!B.O) {
               this.addField(108, "1");
            }
         } catch (IOException ex) {
            this.r = 7;
            throw ex;
         }

         if(this.Code_12) {
            return null;
         }

         // The post data normally follows the field text. While B.O is false and B.f_5 is empty,
         // the data is kept in B.f_5 and removed from this page instead; tag 42 later resends it
         // through openUrl for one specific address.
         byte[] bytes = this.requestFields.toString().getBytes();
         this.requestFields = null;
         byte[] postData = this.Code();
         if(postData != null) {
            if(!B.O && B.f_5 == null) {
               B.f_5 = postData;
               this.Code_22[13] = null;
            } else {
               byte[] joined = new byte[bytes.length + postData.length];
               System.arraycopy(bytes, 0, joined, 0, bytes.length);
               System.arraycopy(postData, 0, joined, bytes.length, postData.length);
               bytes = joined;
            }
         }

         // Body layout: a 0 byte, then 0 and the plain bytes when B.at is true, or otherwise 1 and
         // the bytes written through B.encryptingStream. Write errors only set r = 3; the failure
         // shows up when the reply is read.
         if(!socket) {
            try {
               DataOutputStream stream = this.connection.openDataOutputStream();
               stream.writeByte(0);
               if(B.at) {
                  stream.writeByte(0);
                  stream.write(bytes);
               } else {
                  stream.writeByte(1);
                  OutputStream encrypted = B.encryptingStream(stream);
                  if(encrypted != null) {
                     encrypted.write(bytes);
                  }

                  B.flushEncrypted(false);
               }

               stream.close();
            } catch (Exception ex) {
               this.r = 3;
            }
         }

         try {
            if(!socket) {
               this.Code_19 = this.connection.openInputStream();
            } else {
               this.Code_19 = new SocketInput();
               ((SocketInput)this.Code_19).send(bytes, gateway);
            }
         } catch (InterruptedIOException ex) {
            this.r = 8;
            this.I_2();
            return null;
         } catch (IOException ex) {
            this.r = 3;
            if(retries > 0) {
               this.I_2();
               return this.Code(path, retries - 1, redirectRetries, showProgress, gateway);
            }

            throw ex;
         }

         // A negative count sends the request and closes the connection without reading a reply.
         if(retries < 0) {
            this.I_2();
            return null;
         }

         if(!socket) {
            try {
               this.s = this.connection.getResponseCode();
            } catch (IOException ex) {
               this.r = 9;
               throw ex;
            }
         }

         // A 502 reply leaves r = 18, which run answers by starting a gateway test.
         if(this.s == HttpConnection.HTTP_BAD_GATEWAY) {
            this.r = 18;
            throw new IOException();
         }

         // A 403 reply reads at most 127 body bytes into B.j_3 for the error page (id 70), but
         // only when the length is known and positive.
         if(this.s == HttpConnection.HTTP_FORBIDDEN) {
            this.r = 19;
            int length = (int)this.connection.getLength();
            if(this.Code_19 != null && length > 0) {
               byte[] message = new byte[127];
               new DataInputStream(this.Code_19).readFully(message, 0, Math.min(length, 127));
               B.j_3 = new String(message).trim();
            }

            throw new IOException();
         }

         if(this.Code_12) {
            return null;
         }

         if(showProgress) {
            this.setState(2);
         }

         B page;
         try {
            if(!socket) {
               this.gatewayInput = new GatewayInput(this.Code_19, 0);
               // If B.at is already true or no handshake is needed, the reply is the page.
               // Otherwise the connection is dropped and the request repeats with redirectRetries
               // as its retry count and -1 as its own, so a second handshake reply throws
               // B.Code_19.
               if(B.at || !this.gatewayInput.needsHandshake()) {
                  page = new B(this.gatewayInput);
               } else {
                  this.I_2();
                  if(redirectRetries < 0) {
                     throw B.Code_19;
                  }

                  return this.Code(path, redirectRetries, -1, showProgress, gateway);
               }
            } else {
               page = new B(this.Code_19);
            }
         } catch (IOException ex) {
            this.r = 3;
            if(retries > 0) {
               this.I_2();
               return this.Code(path, retries - 1, redirectRetries, showProgress, gateway);
            }

            throw ex;
         }

         // Both flags are set after a successful start of a reply and go out in field 119 on later
         // requests.
         B.Y = true;
         B.X_2 = true;
         if(this.Code_12) {
            return null;
         }

         if(showProgress) {
            this.setState(3);
         }

         return page;
      } finally {
         watchdog.cancel();
         watchdog.page = null;
      }
   }

   public final void B() {
      // frees half of the image cache, starting a quarter ahead of the last used image
      if(this.Code_14 != null && this.Code_14.length > 10) {
         int start;
         int index;
         // Example: with 20 slots and lastImage 12, start is 17, so slots 17 to 19 and 0 to 6 are
         // cleared. When lastImage plus a quarter passes the end, slots 0 to 9 are cleared
         // instead. Caches of ten slots or fewer are left alone.
         if((start = this.lastImage + (this.Code_14.length >> 1 >> 1)) < this.Code_14.length) {
            index = start;
         } else {
            start = 0;
            index = 0;
         }

         for(; index < start + (this.Code_14.length >> 1); index++) {
            this.Code_14[index % this.Code_14.length] = null;
         }
      }
   }

   /**
    * Writes a 12x12 icon for url. With the icon cache active, the bytes are decoded into B.Code_4
    * once, and empty data falls back to B.Code_7(5). The first 100 icons written under the cache
    * (while t is below 100) become built-in references numbered 32764 + t - 100 = 32664 + t, which
    * loadImage maps back through B.J[t]. Otherwise the bytes are written inline.
    */
   private void writeIcon(String url, byte[] data) throws IOException {
      if(B.Code_4 == null || !B.Code_4.containsKey(url)) {
         if(data == null || data.length == 0) {
            data = B.Code_7(5);
         }

         if(B.Code_4 != null) {
            B.Code_4.put(url, Image.createImage(data, 0, data.length));
         }
      }

      if(B.Code_4 != null && this.t < 100) {
         B.J[this.t] = url;
         this.writeBuiltinImage(this.t - 100, 12, 12, 0);
         this.t++;
         return;
      }

      this.writeImage(data, 12, 12, 0);
   }

   /**
    * Writes before spacer tags, three one-pixel lines and after spacers, then resets the colour to
    * white. handleTag turns each tag 118 into a line one pixel high. raised draws 0xDEDEDE,
    * 0x949494, 0xEEEEEE; the flat form draws 0xB4B4B4, 0xDEDEDE, 0xEEEEEE.
    */
   private void writeSeparator(boolean raised, int before, int after) throws IOException {
      for(int index = 0; index < before; index++) {
         this.writeByte(118);
      }

      if(raised) {
         this.newLine();
         this.writeColor(14606046);
         this.writeByte(118);
         this.newLine();
         this.writeColor(9737364);
         this.writeByte(118);
         this.newLine();
         this.writeColor(15658734);
         this.writeByte(118);
      } else {
         this.newLine();
         this.writeColor(11842740);
         this.writeByte(118);
         this.newLine();
         this.writeColor(14606046);
         this.writeByte(118);
         this.newLine();
         this.writeColor(15658734);
         this.writeByte(118);
      }

      this.writeColor(16777215);
      for(int index = 0; index < after; index++) {
         this.writeByte(118);
      }
   }

   /**
    * Adds a system property as a field only when it has a non-empty value.
    */
   private void addProperty(int key, String property) {
      if(property == null) {
         return;
      }

      String value;
      if((value = B.systemProperty(property)) != null && value.length() != 0) {
         this.addField(key, value);
      }
   }

   /**
    * Writes each list entry to its own record and stores all of them under name through
    * B.writeStore. The list eurls holds plain strings. Other lists hold Object[] items, stored as:
    * an index byte, the address, the title (the address when there is no title), a short icon
    * length followed by the icon bytes, and item[3] as a string or a single flag byte. Returns
    * whether the last write succeeded.
    */
   public static boolean saveList(String name, Vector vector) {
      boolean saved = false;
      if(name != null && vector != null) {
         boolean failed = false;
         int attempts = 0;
         // One pass normally; after a failure the limit rises to two passes, with lowMemory(1)
         // called in between.
         while(failed ? attempts < 2 : attempts < 1) {
            Vector records = new Vector(vector.size());
            try {
               for(int index = 0; index < vector.size(); index++) {
                  Buffer record = new Buffer();
                  DataOutputStream stream = new DataOutputStream(record);
                  if(name.equals("eurls")) {
                     stream.writeUTF((String)vector.elementAt(index));
                  } else {
                     Object[] item = (Object[])vector.elementAt(index);
                     // Only the low eight bits of index are stored, and loadList skips this byte
                     // on reading.
                     stream.write(index);
                     stream.writeUTF((String)item[0]);
                     stream.writeUTF(item[1] != null ? (String)item[1] : (String)item[0]);
                     byte[] icon;
                     if((icon = (byte[])item[2]) == null) {
                        stream.writeShort(0);
                     } else {
                        stream.writeShort(icon.length);
                        stream.write(icon);
                     }

                     if(item[3] == null) {
                        stream.writeUTF("");
                     } else if(item[3] instanceof String) {
                        stream.writeUTF((String)item[3]);
                     } else {
                        stream.writeByte(((Byte)item[3]).byteValue());
                     }
                  }

                  records.addElement(record.bytes());
               }

               if(!(saved = B.writeStore(name, null, records))) {
                  failed = true;
                  Screen.instance.lowMemory(1);
               }

               attempts++;
            } catch (IOException ex) {
               failed = true;
               attempts++;
            }
         }

         return saved;
      }

      return false;
   }

   /**
    * Reads a list from record store name (one record per entry) or from resource stream resource
    * (a count byte, then entries without the index byte). The h1 list reads item[3] as a string
    * into 14-slot items; other lists read a flag byte into 4-slot items. Returns null for an empty
    * store, and after a read error returns the entries read so far.
    */
   public static Vector loadList(boolean fromStore, String name, int resource) {
      Vector vector = null;
      DataInputStream stream = null;
      try {
         boolean extended = false;
         Vector records = null;
         int count;
         if(fromStore) {
            records = B.readStore(name);
            count = records.size();
            if(count == 0) {
               return null;
            }

            extended = name.equals("h1");
         } else {
            stream = B.resourceStream(resource);
            count = stream.readUnsignedByte();
         }

         vector = new Vector(count);
         for(int index = 0; index < count; index++) {
            if(fromStore) {
               stream = new DataInputStream(new ByteArrayInputStream((byte[])records.elementAt(index)));
            }

            if(fromStore && name.equals("eurls")) {
               vector.addElement(stream.readUTF());
               continue;
            }

            if(fromStore) {
               stream.read();
            }

            Object[] item = new Object[(extended ? 1 : 0) * 10 + 4];
            item[0] = stream.readUTF();
            item[1] = stream.readUTF();
            byte[] icon = new byte[stream.readShort()];
            stream.readFully(icon);
            item[2] = icon;
            if(extended) {
               item[3] = stream.readUTF();
            } else {
               item[3] = new Byte(stream.readByte());
            }

            // An entry whose title is o:X is dropped unless B.canCall, and one whose address is
            // o:u is dropped unless B.B_6. Kept entries get their title from B.I_2(102) or
            // B.I_2(146).
            if(item[1].equals("o:X")) {
               if(!B.canCall) {
                  continue;
               }

               item[1] = B.I_2(102);
            } else if(item[0].equals("o:u")) {
               if(!B.B_6) {
                  continue;
               }

               item[1] = B.I_2(146);
            }

            vector.addElement(item);
         }
      } catch (IOException ex) {
         // a damaged list keeps the entries read so far
      } finally {
         B.close(stream);
      }

      return vector;
   }

   /**
    * Decodes every image of the page in order; each one goes through loadImage's cache.
    */
   public final void loadImages() {
      for(int index = 0; index < this.imageCount; index++) {
         this.loadImage(index);
      }
   }

   /**
    * Fills font slot index. Style bit 2 makes it bold unless B.noBold is set, bit 0x10 centres it
    * and bit 0x20 right-aligns it. Every font is proportional at size B.C_3; for example, style 18
    * (0x12) is bold and centred.
    */
   private void setFont(int style, int color, int index) {
      this.f_3[index] = color;
      int fontStyle = Font.STYLE_PLAIN;
      if((style & 2) != 0 && !B.noBold) {
         fontStyle = Font.STYLE_BOLD;
      }

      this.fontAlign[index] = 0;
      if((style & 0x10) != 0) {
         this.fontAlign[index] = 1;
      } else if((style & 0x20) != 0) {
         this.fontAlign[index] = 2;
      }

      this.Code_25[index] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, B.C_3);
   }

   /**
    * Tests a bit of the Byte in item[3]. Bit 1 is the favourite flag saved by the bookmark form;
    * bit 2 disables two entries of the bookmark menu (id 68).
    */
   public static boolean hasFlag(Object[] item, int flag) {
      return (((Byte)item[3]).byteValue() & flag) != 0;
   }

   /**
    * Prepares a page for url with its referrer, query and post data; nothing is fetched until load
    * runs. The usable line width m_2 is the view's H_2 less its F_2, G_2 and B.scrollbarWidth.
    */
   public Code(Screen canvas, B view, String url, String referrer, String query, byte[] postData) {
      this.anchorLine = -1;
      this.k = -1;
      this.linkDepth = -1;
      this.linkStack = new int[20];
      // Identification strings are rebuilt from B.f_3, B.d_4 and B.e_2, with a separating space or
      // slash only before non-empty parts.
      B.i_3 = B.f_3 + " hifi" + (B.d_4.length() > 0 ? " " : "") + B.d_4 + (B.e_2.length() > 0 ? " " : "") + B.e_2 + " v. 3.1.8295, 20070611";
      B.h_4 = B.f_3 + "/3.1.8295/hifi/" + B.d_4 + "/" + B.e_2;
      this.initFonts(13);
      this.Code_5 = canvas;
      this.Code_10 = view;
      this.Z_5 = referrer;
      this.m = true;
      this.Code_22[0] = url;
      this.Code_22[3] = query;
      this.Code_22[13] = postData;
      this.m_2 = view.H_2 - view.F_2 - view.G_2 - B.scrollbarWidth;
   }

   /**
    * Starts a load. An address that B.Code_9 maps to -1 is fetched by run on a new thread at
    * priority 10, Thread.MAX_PRIORITY. Any other id selects a page generated here, which display
    * parses straight away on the calling thread. An IOException while writing a page ends quietly.
    * Running out of memory while displaying sets state 9, frees caches and page tables, and
    * cancels.
    */
   public final void load(boolean z) throws Exception {
      this.C_3 = z;
      B page = null;
      String url;
      // An empty or missing address falls back to B.g_3.
      if((url = this.Code_3()) == null || url.length() == 0) {
         url = B.g_3;
      }

      int id = B.Code_9(url);
      // The first load with icon caching on creates the cache and renders the bookmarks, history
      // and search-engine pages once, only to fill it.
      if(B.cacheIcons && B.Code_4 == null) {
         B.Code_4 = new Hashtable();
         B.J = new String[100];
         this.preloading = true;
         this.bookmarksPage();
         this.historyPage();
         this.searchEnginesPage();
      }

      // The whole cache is cleared once it holds more than 100 icons, the number of name slots in
      // B.J.
      if(B.Code_4 != null && B.Code_4.size() > 100) {
         B.Code_4.clear();
      }

      if(id == -1) {
         Thread thread = new Thread(this);
         thread.setPriority(10);
         thread.start();
         return;
      }

      // Marks this as a generated page; parse then skips memory freeing, intermediate layouts and
      // the final B.Z call.
      this.b_3 = true;
      this.m = false;
      try {
         // Start page: a search form with a URL-mode input, a bevel, the logo, a second search
         // form for engine B.l_2, favourite bookmarks and up to three history entries.
         if(id == 65) {
            this.startPage(false);
            this.writeTitle(B.f_3);
            this.p_2 = true;
            this.writeByte(70);
            this.writeUTF("goto:///");
            this.writeByte(0);
            this.writeUTF("");
            this.writeByte(120);
            this.writeByte(3);
            this.writeUTF("q");
            this.writeUTF("");
            this.writeByte(102);
            this.writeSeparator(true, 5, 3);
            int lineHeight = B.lineHeight(B.textFont, this.d_2);
            // The logo is chosen once and kept in B.I_17[0]. It is stored record B.d_2, or B.e_4
            // when lines are taller than 16 pixels. If that record does not load, both ids are
            // reset and resource image 71 (or 70 for tall lines) is used instead.
            if(B.I_17[0] == null) {
               Image logo = null;
               if(B.d_2 != -1) {
                  int record = B.d_2;
                  if(lineHeight > 16) {
                     record = B.e_4;
                  }

                  logo = B.recordImage(record);
                  if(logo == null) {
                     B.e_4 = -1;
                     B.d_2 = -1;
                     B.J_2 = "yahoo-m";
                     B.M = true;
                  }
               }

               if(logo == null) {
                  int resource = 71;
                  if(lineHeight > 16) {
                     resource = 70;
                  }

                  logo = B.resourceImage(resource);
               }

               B.I_17[0] = logo;
            }

            this.writeBuiltinImage(0, B.I_17[0].getWidth(), Math.max(lineHeight, B.I_17[0].getHeight()), 32);
            this.newLine();
            this.writeByte(118);
            this.writeByte(118);
            this.writeSearchForm(-1, false);
            this.writeSeparator(true, 5, 4);
            this.writeSearchForm(B.l_2, true);
            this.writeByte(118);
            this.writeByte(86);
            this.writeBookmarks(true);
            if(this.Code_10 != null) {
               int size = this.Code_10.Z_11.size();
               // At most three history entries, each with access key 32.
               int shown = Math.min(3, size);
               if(size > 0) {
                  this.writeByte(118);
                  this.writeByte(118);
                  this.writeByte(118);
                  this.writeHeading(B.I_2(17) + "...", B.Z(87));
                  for(int index = 0; index < shown; index++) {
                     this.writeBookmark((Object[])this.Code_10.Z_11.elementAt(index), false, 32, true);
                  }

                  this.newLine();
               }
            }

            page = this.finishPage();
         } else if(id == 114) {
            page = this.searchEnginesPage();
         } else if(id == 66) {
            this.startMenu();
            this.writeMenuItem(81, 42, 49, false);
            this.writeMenuItem(65, 49, 52, false);
            this.writeMenuItem(97, 7, 50, false);
            this.writeMenuItem(67, 37, 95, false);
            this.writeMenuItem(79, 10, 95, false);
            page = this.finishPage();
         } else if(id == 68) {
            // Bookmark menu: index is the bookmark under the view's current link. Entries 102 and
            // 100 are disabled when there is no link or the bookmark has bit 2 set, entry 98 for
            // the first bookmark, and entry 99 for the last one.
            this.startMenu();
            this.o_2 = true;
            this.writeMenuItem(101, 47, 32, false);
            int index;
            boolean locked = (index = this.Code_5.view.currentPage.linkIndex(this.Code_5.view.P_2)) != -1 && hasFlag(B.bookmark(index), 2);
            this.writeMenuItem(102, 16, 32, index == -1 || locked);
            this.writeMenuItem(100, 15, 32, index == -1 || locked);
            this.writeMenuItem(98, 31, 32, index == 0 || index == -1);
            this.writeMenuItem(99, 32, 32, B.Code_3 != null && index == B.Code_3.size() - 1 || index == -1);
            page = this.finishPage();
         } else if(id == 67) {
            this.startMenu();
            if(this.Code_5.view.canSavePage()) {
               this.writeMenuItem(83, 33, 35, false);
            }

            // The page-specific entries appear only for a page that I_3 reports as not internal.
            if(this.Code_5.view != null && this.Code_5.view.currentPage != null && !this.Code_5.view.currentPage.I_3()) {
               this.writeMenuItem(77, 48, 54, this.Code_5.view.currentPage.I_3());
               this.writeMenuItem(90, 8, 55, false);
               this.writeMenuItem(84, 5, 48, false);
            }

            this.writeMenuItem(87, 17, 53, false);
            this.writeMenuItem(73, 9, 56, false);
            this.writeMenuItem(74, 36, 95, false);
            page = this.finishPage();
         } else if(id == 70) {
            this.startPage(false);
            this.f_2 = true;
            this.writeColor(B.a_5[7]);
            this.writeText(this.Code_5.errorTitle, 6);
            this.newLine();
            this.writeColor(15132390);
            // Trimming first means the text never ends with a line break, so the loop that skips
            // runs of CR and LF always stops before the end.
            this.Code_5.errorText = this.Code_5.errorText.trim();
            int start = 0;
            // Each run of CR and LF becomes one line break; for example, "a\r\nb" writes a, a
            // break, then b.
            for(int pos = 0; pos < this.Code_5.errorText.length(); pos++) {
               if(this.Code_5.errorText.charAt(pos) == '\n' || this.Code_5.errorText.charAt(pos) == '\r') {
                  this.writeText(this.Code_5.errorText.substring(start, pos), 3);
                  this.newLine();
                  for(; this.Code_5.errorText.charAt(pos) == '\n' || this.Code_5.errorText.charAt(pos) == '\r'; pos++) {
                  }

                  start = pos;
               }
            }

            this.writeText(this.Code_5.errorText.substring(start), 3);
            // A message kept from a 403 reply is shown once, as a link of tag 94 whose address is
            // the message itself, and then cleared.
            if(B.j_3 != null && B.j_3.length() > 0) {
               this.newLine();
               this.writeByte(94);
               this.writeUTF(B.j_3);
               this.writeText(B.j_3, 7);
               this.writeByte(69);
               B.j_3 = null;
            }

            this.newLine();
            page = this.finishPage();
         } else {
            this.g_3 = true;
            if(id == 89) {
               page = this.aboutPage();
            } else if(id == 88) {
               this.leftSoftKey = Screen.softKeys[8];
               this.rightSoftKey = Screen.softKeys[4];
               // With a tno value longer than two characters, a Call prompt opens. Either way the
               // view goes back and no page is produced. Without the value, the form asks for a
               // phone-number input (mode 2).
               String number;
               if((number = Screen.queryValue(this.Z(), "tno")) != null) {
                  if(number.length() > 2) {
                     new Call(this.Code_5, B.Code(number, true, false), B.I_2(103), false).ask();
                  }

                  this.Code_10.J(false);
                  page = null;
               } else {
                  this.startPage(false);
                  this.writeTitle(B.I_2(102));
                  this.writeText(B.I_2(104), 0);
                  this.writeByte(70);
                  this.writeUTF(B.Z(88));
                  this.writeByte(0);
                  this.writeUTF("");
                  this.newLine();
                  this.writeText(B.I_2(105) + ": ", 2);
                  this.writeByte(120);
                  this.writeByte(2);
                  this.writeUTF("tno");
                  this.writeUTF("");
                  this.writeByte(102);
                  this.newLine();
                  page = this.finishPage();
               }
            } else if(id == 74) {
               this.leftSoftKey = Screen.softKeys[17];
               this.rightSoftKey = Screen.softKeys[4];
               this.c_2 = true;
               this.startPage(false);
               this.writeTitle(B.I_2(36));
               this.writeLink(B.Z(75), B.I_2(61));
               this.newLine();
               this.writeLink(B.Z(76), B.I_2(30));
               this.newLine();
               if(B.supportUrl != null && B.supportUrl.length() > 0) {
                  this.writeLink(B.supportUrl, B.I_2(19));
                  this.newLine();
               }

               if(B.feedbackUrl != null && B.feedbackUrl.length() > 0) {
                  // last visited page that is not an internal one
                  String current = "";
                  // Walks back from history position N_2 to the newest address that is not
                  // internal; the empty string is used when every entry is internal.
                  for(int index = this.Code_10.N_2; index >= 0; index--) {
                     if(B.Code_9(this.Code_10.J(index)) == -1) {
                        current = this.Code_10.J(index);
                        break;
                     }
                  }

                  // Adds screen size, used memory, B.B_4, platform, that address and the device
                  // model as query values, each passed through B.Code(..., true, true).
                  long memory = B.totalMemory - B.freeMemory;
                  StringBuffer buffer = new StringBuffer(B.feedbackUrl);
                  buffer.append("?w=").append(this.Code_5.getWidth()).append("&h=").append(this.Code_5.getHeight()).append("&m=").append(memory)
                        .append("&ma=").append(B.B_4).append("&pl=").append(B.Code(B.platform, true, true))
                        .append("&url=").append(B.Code(current, true, true)).append("&mo=")
                        .append(B.Code("device.model: " + B.systemProperty("device.model"), true, true));
                  this.writeLink(buffer.toString(), B.I_2(79));
                  this.newLine();
               }

               this.writeLink(B.Z(89), B.I_2(2));
               page = this.finishPage();
            } else if(id == 75) {
               this.leftSoftKey = Screen.softKeys[17];
               this.rightSoftKey = Screen.softKeys[4];
               this.startPage(false);
               this.writeTitle(B.I_2(61));
               this.writeHelpText();
               page = this.finishPage();
            } else if(id == 76) {
               // Compact when the page is shown in the screen's overlay. Only the group of the
               // held key (# or *) is listed, and texts are truncated to fit beside the key.
               boolean compact = this.Code_10 == this.Code_5.overlay;
               this.h_2 = compact;
               this.e_2 = compact;
               this.d_2 = compact;
               this.startPage(false);
               if(!compact) {
                  this.leftSoftKey = Screen.softKeys[17];
                  this.rightSoftKey = Screen.softKeys[4];
                  this.writeTitle(B.I_2(30));
               }

               if(!compact || this.Code_5.poundPressed) {
                  this.writeShortcut(35, 49, 42, null, compact);
                  this.writeShortcut(35, 50, 7, null, compact);
                  this.writeShortcut(35, 51, 60, null, compact);
                  this.writeShortcut(35, 52, 49, null, compact);
                  this.writeShortcut(35, 53, 17, null, compact);
                  this.writeShortcut(35, 54, 48, null, compact);
                  this.writeShortcut(35, 55, 8, null, compact);
                  this.writeShortcut(35, 56, 9, null, compact);
                  this.writeShortcut(35, 48, 5, null, compact);
                  this.writeShortcut(35, 35, 33, null, compact);
               }

               this.newLine();
               if(!compact || this.Code_5.starPressed) {
                  this.writeShortcut(42, 48, 35, null, compact);
                  // Favourites get *1, *2 and so on in list order; the key is 48 plus the running
                  // count, so a tenth favourite gets the character after '9'.
                  char key = '\0';
                  for(int index = 0; index < B.Code_3.size(); index++) {
                     Object[] item;
                     if(hasFlag(item = B.bookmark(index), 1)) {
                        String title = (String)item[1];
                        String address = (String)item[0];
                        String text = B.tidyTitle(title != null && title.length() != 0 ? title : address);
                        this.writeShortcut(42, (char)(48 + ++key), 0, text, compact);
                     }
                  }

                  this.writeShortcut(42, 42, 59, null, compact);
               }

               this.newLine();
               page = this.finishPage();
            } else if(id == 77) {
               this.leftSoftKey = Screen.softKeys[17];
               this.rightSoftKey = Screen.softKeys[4];
               Code current = this.Code_10.currentPage;
               Object[] info = this.Code_10.currentPage.Code_22;
               this.startPage(false);
               this.writeTitle(B.I_2(48));
               this.writeHeading(B.I_2(119), null);
               this.writeLink("<imgs>" + current.displayUrl(), B.I_2(118));
               this.writeHeading(B.I_2(73), null);
               this.writeLabelValue(B.I_2(87), (String)info[1]);
               this.writeLabelValue(B.I_2(82), current.displayUrl());
               byte[] icon = (byte[])info[2];
               this.writeText(B.I_2(74) + ": ", 1);
               if(icon != null) {
                  this.writeImage(icon, 12, 12, 0);
               } else {
                  this.writeText("-", 0);
               }

               this.newLine();
               this.writeLabelValue(B.I_2(75), B.formatBytes(current.Z));
               // Part number and part count from slots 5 and 6.
               this.writeLabelValue(B.I_2(76), info[5] + "/" + info[6]);
               this.writeHeading(B.I_2(77), null);
               // I_2 above 0 means tag 38 arrived; slots 7 and 8 then hold its first two strings.
               if(current.I_2 > 0) {
                  this.writeYesNo(B.I_2(78), true);
                  this.writeLabelValue(B.I_2(53), (String)info[7]);
                  String detail;
                  if((detail = (String)info[8]).length() != 0) {
                     this.writeText(detail, 0);
                     this.newLine();
                  }
               } else {
                  this.writeYesNo(B.I_2(78), false);
               }

               page = this.finishPage();
            } else if(id == 97) {
               page = this.bookmarksPage();
            } else if(id == 90) {
               // id 90 offers the current page as a new bookmark; id 101 offers the page that
               // bookmarksPage stored in Code_10.Code_14.
               page = this.bookmarkPage(this.Code_10.currentPage.Code_22, -1);
            } else if(id == 101) {
               Object[] item = null;
               if(this.Code_10.currentPage != null && this.Code_10.Code_14 != null) {
                  item = this.Code_10.Code_14;
               }

               page = this.bookmarkPage(item, -1);
            } else if(id == 102) {
               // With a query, the submitted form is saved; without one, the bookmark under the
               // current link is edited.
               if(this.Z() != null) {
                  page = this.bookmarkPage(null, -1);
               } else {
                  int index;
                  page = this.bookmarkPage(B.bookmark(index = this.Code_10.currentPage.linkIndex(this.Code_10.P_2)), index);
               }
            } else if(id == 87) {
               page = this.historyPage();
            } else if(id == 73) {
               page = this.settingsPage();
            } else if(id == 78) {
               // Re-parses the saved page bytes. With nothing saved, the null page cancels the
               // load.
               if(this.Code_5.savedPage != null) {
                  page = new B(new ByteArrayInputStream(this.Code_5.savedPage.bytes(), 0, this.Code_5.savedPage.bytes().length));
               } else {
                  page = null;
               }
            } else if(id == 106) {
               this.confirmExit = true;
               page = this.confirmPage();
            } else if(id == 103) {
               this.confirmDelete = true;
               page = this.confirmPage();
            } else if(id == 104) {
               this.confirmCall = true;
               this.leftSoftKey = Screen.softKeys[5];
               this.rightSoftKey = Screen.softKeys[6];
               this.startPage(false);
               this.writeTitle(B.f_3);
               // For tel: addresses, the text after the first ':' is shown as the number to call.
               if(this.Code_5.callUrl.substring(0, 4).equals("tel:")) {
                  this.writeText(B.text(81, this.Code_5.callUrl.substring(this.Code_5.callUrl.indexOf(58) + 1)), 0);
               } else {
                  this.writeText(B.I_2(88), 0);
               }

               this.newLine();
               page = this.finishPage();
            } else if(id == 105) {
               this.confirmSms = true;
               this.leftSoftKey = Screen.softKeys[5];
               this.rightSoftKey = Screen.softKeys[6];
               this.startPage(false);
               this.writeTitle("SMS");
               this.writeHeading("SMS", null);
               this.writeText(this.Code_5.smsText, 0);
               this.newLine();
               page = this.finishPage();
            } else if(id == 72) {
               this.q_2 = 2;
               this.o_2 = true;
               this.d_2 = true;
               this.leftSoftKey = Screen.softKeys[10];
               this.rightSoftKey = B.au ? Screen.softKeys[11] : Screen.softKeys[13];
               if(B.gatewayClosed) {
                  this.leftSoftKey = Screen.softKeys[17];
                  this.rightSoftKey = Screen.softKeys[17];
                  this.startPage(false);
                  this.writeTitle(B.f_3);
                  this.writeText(B.I_2(141), 0);
                  this.writeByte(86);
                  this.writeText(B.I_2(142), 0);
               } else {
                  this.startPage(false);
                  this.writeTitle(B.I_2(67));
                  if(B.al_2 == 3) {
                     this.writeText(B.I_2(136), 1);
                     this.writeByte(86);
                  }

                  this.writeText(B.I_2(139), 0);
                  this.writeByte(86);
                  this.writeByte(86);
                  this.writeText(B.I_2(140), 12);
               }

               page = this.finishPage();
            } else if(id == 118) {
               Element form = this.Code_10.activeSelect;
               String title = B.I_2(44);
               this.q_2 = 2;
               if(form.multiple) {
                  this.leftSoftKey = Screen.softKeys[10];
               } else {
                  this.leftSoftKey = Screen.softKeys[1];
               }

               this.rightSoftKey = Screen.softKeys[4];
               // p becomes the first selected option, or 0 when none is selected.
               this.p = 0;
               for(int index = 0; index < form.optionCount; index++) {
                  if(form.selected[index]) {
                     this.p = (byte)index;
                     break;
                  }
               }

               this.c_2 = true;
               this.a_3 = true;
               this.h_3 = 13421772;
               this.i_2 = 0;
               this.o = 4;
               this.startPage(false);
               this.writeTitle(title);
               for(int index = 0; index < form.optionCount && index <= 370; index++) {
                  String label = form.labels[index];
                  String text = label != null && label.length() != 0 ? label : "-";
                  if(form.multiple) {
                     this.writeByte(99);
                     this.writeShort((short)index);
                     this.writeUTF(form.labels[index]);
                     this.writeUTF(form.values[index]);
                     this.writeByte(form.selected[index] ? 1 : 0);
                     this.writeText(text, 0);
                     this.newLine();
                  } else {
                     this.writeByte(76);
                     this.writeUTF("fcb://" + form.index + "/" + index);
                     this.writeText(text, 0);
                     this.writeByte(69);
                     this.newLine();
                  }
               }

               page = this.finishPage();
            } else if(id == 108) {
               // Resets both byte counters before showing the about page with them.
               B.bytesSent = 0L;
               B.bytesReceived = 0L;
               B.Z();
               page = this.aboutPage();
            } else if(id == 117) {
               page = this.photoUploadPage();
            } else if(id == 80) {
               this.q_2 = 2;
               this.o_2 = true;
               this.d_2 = true;
               this.leftSoftKey = Screen.softKeys[B.al_2 != 1 ? 10 : 17];
               this.rightSoftKey = Screen.softKeys[17];
               this.startPage(false);
               this.writeTitle(B.I_2(67));
               int selected = -1;
               if(B.al_2 == 1) {
                  this.writeByte(86);
                  this.writeText(B.I_2(129), 0);
                  this.newLine();
                  this.writeText(B.I_2(130), 0);
                  this.newLine();
                  this.writeByte(86);
                  this.newLine();
                  this.writeByte(86);
                  this.writeByte(86);
                  this.writeText(B.text(131, "" + (B.testedGateway + 1) + "/" + B.Z_6.length), 12);
               } else if(B.al_2 == 2) {
                  // The last gateway with result 1 becomes B.B_2. When none passed and no gateway
                  // is set, B.Z_6[2] is used.
                  for(int index = 0; index < B.gatewayResults.length; index++) {
                     if(B.gatewayResults[index] == 1) {
                        selected = index;
                     }
                  }

                  if(selected > -1) {
                     B.B_2 = B.Z_6[selected];
                     this.writeByte(86);
                     this.writeText(B.I_2(132), 1);
                     this.newLine();
                     this.writeByte(86);
                     this.writeText(B.I_2(133), 0);
                     this.writeByte(86);
                     this.writeHeading(B.I_2(61), null);
                     this.writeHelpText();
                  } else {
                     this.leftSoftKey = Screen.softKeys[17];
                     this.rightSoftKey = B.au ? Screen.softKeys[10] : Screen.softKeys[13];
                     if(B.B_2 == null || B.B_2.length() == 0) {
                        B.B_2 = B.Z_6[2];
                     }

                     this.writeByte(86);
                     this.writeText(B.I_2(134), 1);
                     this.newLine();
                     this.writeByte(86);
                     this.writeText(B.text(135, B.supportUrl), 0);
                  }

                  B.Z();
               }

               page = this.finishPage();
            }
         }
      } catch (IOException ex) {
         return;
      }

      try {
         this.display(page, this.b_3);
      } catch (OutOfMemoryError ex) {
         this.setState(9);
         this.Code_5.freeCaches();
         this.Z_2();
         this.Code_4();
         System.gc();
      }
   }

   /**
    * With a query (the submitted settings form), applies every setting and returns null. It goes
    * back, or, when the font changed, zeroes the view's N_2 and M_2 and reopens B.g_3. Without a
    * query, it writes the form.
    */
   private B settingsPage() throws IOException {
      this.q_2 = 2;
      this.leftSoftKey = Screen.softKeys[7];
      this.rightSoftKey = Screen.softKeys[11];
      this.c_2 = true;
      String query;
      if((query = this.Z()) != null) {
         // A checkbox counts as ticked when its name is present in the query.
         B.loadImages = B.hasField(query, "I");
         boolean reload = false;
         String size;
         if((size = Screen.queryValue(query, "F")) != null) {
            int value = Integer.parseInt(size);
            // 4 stands for the small font with reduced line spacing
            boolean small = value == 4;
            // Any value other than 0, 8 or 16 becomes 8. With 4, U_2 is also set, so F=4 gives C_3
            // = 8 and U_2 = true.
            int fontSize = 8;
            if(value == 0 || value == 8 || value == 16) {
               fontSize = value;
            }

            if(B.C_3 != fontSize || B.U_2 != small) {
               reload = true;
               B.C_3 = fontSize;
               B.U_2 = small;
            }
         }

         String protocol;
         // Switching protocol picks the first B.Z_6 entry that starts with the chosen prefix and
         // gives the same B.I result as the current gateway. Nothing changes when the current
         // gateway already starts with the prefix.
         if((protocol = B.Code(Screen.queryValue(query, "c"), true, false)) != null && B.B_2 != null && !B.B_2.startsWith(protocol)) {
            boolean secure = B.I(B.B_2);
            for(int index = 0; index < B.Z_6.length; index++) {
               String server;
               if((server = B.Z_6[index]).startsWith(protocol) && secure == B.I(server)) {
                  B.B_2 = server;
                  break;
               }
            }
         }

         B.showClock = B.hasField(query, "2");
         String zone;
         if((zone = Screen.queryValue(query, "Z")) != null) {
            try {
               // the value counts half hours of the local time
               int value = Integer.parseInt(zone);
               int hour = Screen.now(false, false).get(Calendar.HOUR_OF_DAY);
               int minute = Screen.now(false, false).get(Calendar.MINUTE);
               // zoneHours is the chosen hour minus the local hour. When the half-hour bit
               // disagrees with the local minute, 30 minutes are added and, past the half hour,
               // one hour is taken off. For example, choice 29 at 12:10 gives +2:30, and choice 28
               // at 12:40 gives +1:30.
               B.zoneHours = (value >> 1) - hour;
               if((value & 1) == 0 && minute < 30 || (value & 1) == 1 && minute >= 30) {
                  B.zoneMinutes = 0;
               } else {
                  B.zoneMinutes = 30;
                  if(minute >= 30) {
                     B.zoneHours--;
                  }
               }
            } catch (NumberFormatException ex) {
            }
         }

         B.betterImages = B.hasField(query, "H");
         B.rememberAddresses = B.hasField(query, "A");
         B.applySettings();
         this.Code_5.sizeTitleBar();
         B.mobileView = B.hasField(query, "l");
         B.Z();
         this.Code_5.settingsChanged();
         // A font change rebuilds the whole display, so the view starts over from B.g_3.
         if(reload) {
            this.Code_5.freeCaches();
            this.Code_10.N_2 = 0;
            this.Code_10.M_2 = 0;
            B.I_17[0] = null;
            this.Code_10.currentPage.leftSoftKey = Screen.softKeys[17];
            this.Code_10.currentPage.rightSoftKey = Screen.softKeys[17];
            this.Code_5.applySkin();
            this.Code_5.updateSoftKeys();
            this.Code_5.open(B.g_3);
            return null;
         }

         this.Code_10.J(false);
         return null;
      }

      this.startPage(false);
      this.writeTitle(B.I_2(9));
      this.writeHeading(B.I_2(115), null);
      this.writeByte(86);
      this.writeLink("sk:select", B.I_2(113) + "...");
      this.newLine();
      this.writeByte(86);
      this.writeByte(70);
      this.writeUTF(B.Z(73));
      this.writeByte(0);
      this.writeUTF("");
      this.writeCheckbox("I", 14, B.loadImages);
      this.writeByte(86);
      this.writeCheckbox("H", 83, B.betterImages);
      this.writeText(B.I_2(84), 4);
      this.writeByte(86);
      this.writeCheckbox("l", 13, B.mobileView);
      this.writeByte(86);
      this.writeCheckbox("A", 112, B.rememberAddresses);
      // font size choices, one per byte: 4, 8, 0, 16; 0xff hides a choice
      int sizes = 268437508;
      // Hiding the tight font replaces the low byte (4) with 0xff.
      if(B.hideTightFont) {
         sizes = 0x10000804 | 0xff;
      }

      // When the medium and small system fonts are equally tall, the two high bytes (0 and 16) are
      // hidden.
      if(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
         sizes |= 0xffff0000;
      }

      // -63233 is 0xFFFF08FF, the value left when both of the above apply. With only size 8
      // remaining, the selector is left out.
      if(sizes != -63233) {
         this.writeByte(86);
         this.writeText(B.I_2(117) + ": ", 0);
         this.writeByte(62);
         this.writeByte(115);
         this.writeUTF("F");
         this.writeByte(0);
         this.writeShort(4);
         // Each option keeps its label B.I_2(108 + index) even when an earlier option is hidden.
         // With B.U_2 set, the first option is preselected; otherwise the one equal to B.C_3.
         for(int index = 0; index < 4; index++) {
            int size = sizes & 0xff;
            sizes >>= 8;
            if(size == 255) {
               continue;
            }

            this.writeByte(111);
            this.writeUTF(B.I_2(108 + index));
            this.writeUTF(String.valueOf(size));
            if(B.U_2) {
               this.writeByte(index == 0 ? 1 : 0);
            } else {
               this.writeByte(B.C_3 == size ? 1 : 0);
            }
         }

         this.newLine();
      }

      this.writeByte(86);
      this.writeHeading(B.I_2(52), null);
      this.writeByte(86);
      this.writeLink(B.Z(80), B.I_2(67) + "...");
      // The protocol selector appears only with B.J_5 set, B.A clear and B.B_4 not 7.
      if(B.J_5 && !B.A && B.B_4 != 7) {
         this.writeByte(86);
         this.writeText(B.I_2(58) + ": ", 0);
         this.writeByte(62);
         this.writeByte(115);
         this.writeUTF("c");
         this.writeByte(0);
         this.writeShort(2);
         this.writeByte(111);
         this.writeUTF("HTTP");
         this.writeUTF("http");
         this.writeByte(B.B_2.startsWith("http") ? 1 : 0);
         this.writeByte(111);
         this.writeUTF("Socket");
         this.writeUTF("socket");
         this.writeByte(B.B_2.startsWith("socket") ? 1 : 0);
         this.newLine();
      }

      this.writeByte(86);
      this.writeHeading(B.I_2(116), null);
      this.writeByte(86);
      this.writeCheckbox("2", 26, B.showClock);
      this.writeByte(86);
      this.writeText(B.I_2(85) + " ", 0);
      this.writeByte(62);
      this.writeByte(115);
      this.writeUTF("Z");
      this.writeByte(0);
      this.writeShort(48);
      String now = Screen.time(-1, true, null);
      int minute = Screen.now(false, false).get(Calendar.MINUTE);
      Calendar current = Screen.now(false, false);
      Calendar shifted = Screen.now(true, false);
      // For each of 24 hours, two options follow with values 2h and 2h + 1. Whether a label comes
      // from the shifted or the plain calendar depends on the local minute passing 30. An option
      // is preselected when its label equals the current time.
      for(int index = 0; index < 48; index += 2) {
         String time = Screen.time(index >> 1, false, minute >= 30 ? shifted : current);
         this.writeByte(111);
         this.writeUTF(time);
         this.writeUTF(String.valueOf(index));
         this.writeByte(time.equals(now) ? 1 : 0);
         String halfHour = Screen.time(index >> 1, false, minute >= 30 ? current : shifted);
         this.writeByte(111);
         this.writeUTF(halfHour);
         this.writeUTF(String.valueOf(index + 1));
         this.writeByte(halfHour.equals(now) ? 1 : 0);
      }

      this.newLine();
      this.writeByte(102);
      this.newLine();
      return this.finishPage();
   }

   /**
    * Records the state and tells the view. For the home address B.g_3, states 6, 8, 9 and 10 also
    * clear B.av.
    */
   private void setState(int state) {
      if(this.I() != null && this.I().equals(B.g_3) && (state == 10 || state == 8 || state == 6 || state == 9)) {
         B.av = false;
      }

      this.l = state;
      if(this.Code_10 != null) {
         this.Code_10.stateChanged(this);
      }
   }

   public final byte[] Code() {
      return (byte[])this.Code_22[13];
   }

   public final String Code_3() {
      return (String)this.Code_22[0];
   }

   /**
    * Cancels once: it sets the flag checked throughout loading and moves to state 10; later calls
    * do nothing.
    */
   public final void Code_4() {
      if(!this.Code_12) {
         this.Code_12 = true;
         this.setState(10);
         if(this.l == 2 || this.l == 1 || this.l == 3) {
            this.I_2();
         }
      }
   }

   public final String Z() {
      return (String)this.Code_22[3];
   }

   private void writeHelpText() throws IOException {
      this.writeText(B.I_2(68) + " " + B.I_2(69), 0);
      this.writeByte(86);
      this.writeText(B.I_2(55), 0);
      this.writeByte(86);
      this.writeText(B.text(66, B.supportUrl), 0);
   }

   public final String I() {
      return (String)this.Code_22[4];
   }

   /**
    * Prefers the real address from the header over the requested one; either is passed through
    * B.I_4.
    */
   private String displayUrl() {
      return B.I_4(this.I_6 != null && this.I_6.length() > 0 ? this.I_6 : this.Code_3());
   }

   /**
    * Rebuilds the address with or without its fragment and appends the query. For example, address
    * a.com/p, fragment top and query x=1 give a.com/p#top/x=1 with withAnchor and a.com/p/x=1
    * without. A '/' is inserted only when neither side has one at the join.
    */
   public final String fullUrl(boolean withAnchor) {
      String url = this.Code_3();
      if(!withAnchor && url != null && url.indexOf(35) != -1) {
         url = url.substring(0, url.indexOf(35));
      }

      if(withAnchor && this.Code_21 != null && url != null && url.indexOf(35) == -1) {
         url = url + "#" + this.Code_21;
      }

      String query = this.Z();
      if(url != null && query != null) {
         if(!url.endsWith("/") && !query.startsWith("/")) {
            url = url + "/";
         }

         return url + query;
      }

      return url;
   }

   /**
    * Thread body for remote pages: fetches, then displays the result. Any Exception is turned from
    * r into a message, some with the code "r.s.i" (i being the index of ':' in the gateway), and
    * the page is cancelled. Other Throwables cancel and, for out of memory, set state 9 and free
    * memory.
    */
   public final void run() {
      if(this.Code_12) {
         this.setState(10);
         return;
      }

      try {
         String url = this.Code_3();
         if(!B.O) {
            this.q_2 = 2;
         }

         B.at = false;
         String gateway = B.B_2;
         // One extra retry for socket gateways and one more with B.extraRetry, so a socket gateway
         // with both gets up to three attempts.
         int retries = 0;
         if(B.B_2.startsWith("socket")) {
            retries++;
         }

         if(B.extraRetry) {
            retries++;
         }

         this.display(this.Code(url, retries, retries, true, gateway), false);
      } catch (Exception ex) {
         if(!this.Code_12) {
            String details = "(error: " + this.r + "." + this.s + "." + B.B_2.indexOf(":") + ")";
            switch(this.r) {
               case 0:
                  // r stays 0 only for failures that set no code; B.Code_19 is the exception
                  // thrown when the handshake repeat is used up.
                  if(ex == B.Code_19) {
                     this.Code_5.showError(B.I_2(143));
                  }
                  break;
               case 1:
                  this.Code_5.showError(B.I_2(39));
                  break;
               case 2:
                  this.Code_5.showError(B.I_2(64) + " " + details);
                  break;
               // A timeout shows no message.
               case 8:
                  break;
               // A 502 reply starts a gateway test and passes a Task of kind 9 to B.Code.
               case 18:
                  B.startGatewayTest();
                  B.Code(new Task(this.Code_5, 9));
                  break;
               case 19:
                  this.Code_5.showError(B.I_2(34));
                  break;
               default:
                  this.Code_5.showError(B.text(100, B.I_2(37) + " > " + B.I_2(9)) + " " + details);
                  break;
            }

            this.Code_4();
         }
      } catch (Throwable ex) {
         this.Code_4();
         if(ex instanceof OutOfMemoryError) {
            this.setState(9);
            this.Code_5.lowMemory(1);
         }

         this.Code_5.repaint();
      } finally {
         if(this.Code_12) {
            this.setState(10);
         }
      }
   }

   /**
    * Parses the page and tells the view it is ready, unless the load was cancelled; a null page
    * cancels. Out of memory is rethrown after gc. Other errors show a message and cancel, except
    * an IOException whose message names one particular platform, which restarts the fetch through
    * run. The connection is released in every case.
    */
   private void display(B page, boolean local) {
      this.b_3 = local;
      try {
         if(page == null) {
            this.Code_4();
         } else {
            this.parse(page);
            if(!this.Code_12) {
               this.Code_10.pageReady();
            }
         }
      } catch (Throwable ex) {
         if(ex instanceof OutOfMemoryError) {
            System.gc();
            throw (OutOfMemoryError)ex;
         }

         this.Code_5.showError(B.I_2(63));
         if(ex instanceof IOException && ex.getMessage() != null && ex.getMessage().indexOf("SymbianOS") != -1) {
            this.run();
         } else {
            this.Code_4();
         }
      } finally {
         this.I_2();
      }
   }

   /**
    * Appends one field as the key character, '=', the value and a '\0' terminator. Null or empty
    * values are skipped, so addField(102, null) adds nothing.
    */
   private void addField(int key, String value) {
      if(value != null && value.length() != 0) {
         if(this.requestFields == null) {
            this.requestFields = new StringBuffer();
         }

         this.requestFields.append((char)key).append('=').append(value).append('\0');
      }
   }

   private void writeYesNo(String label, boolean value) throws IOException {
      this.writeLabelValue(label, value ? B.I_2(11) : B.I_2(12));
   }

   private void writeSearchForm(int engine, boolean inline) throws IOException {
      this.writeByte(70);
      this.writeUTF("search:///" + engine);
      this.writeByte(0);
      this.writeUTF("");
      if(inline) {
         this.writeByte(62);
      }

      this.writeByte(120);
      this.writeByte(0);
      this.writeUTF("q");
      this.writeUTF("");
      if(engine != -1) {
         this.writeByte(37);
         this.writeUTF("q");
         this.writeUTF("");
      }

      this.writeByte(102);
   }

   /**
    * Reads a name, a version byte and length-prefixed data, and stores the data through B.Code
    * into B.g_2, where -1 means failure and is reported. On success it records the name and
    * version and refreshes the screen and soft keys. Any exception leaves B.g_2 at -1.
    */
   private void readSkin(DataInput input) {
      try {
         String name = input.readUTF();
         byte version = input.readByte();
         int length;
         byte[] data = new byte[length = input.readUnsignedShort()];
         input.readFully(data, 0, length);
         B.g_2 = B.Code(B.g_2, data, "b", false);
         if(B.g_2 == -1) {
            this.Code_5.showError(B.I_2(147));
            return;
         }

         B.skinName = name;
         B.skinVersion = version;
         B.Z();
         this.Code_5.applySkin();
         this.Code_5.skinChanged();
         this.Code_5.repaint();
         this.Code_5.updateSoftKeys();
      } catch (Throwable ex) {
         B.g_2 = -1;
      }
   }

   /**
    * Closing can run after this page is gone, because the task holds its own references to the
    * three resources.
    */
   public final void I_2() {
      // closes the streams and the connection in the background
      Task closer;
      (closer = new Task(this.Code_5, 20)).toClose.addElement(this.Code_19);
      closer.toClose.addElement(this.gatewayInput);
      closer.toClose.addElement(this.connection);
      B.Code(closer);
   }

   /**
    * Without a query, writes the edit form for item at position index (-1 for a new bookmark) and
    * keeps the icon in B.g_4 until the form returns. With a query, builds a bookmark from fields
    * t, u, f and, if present, i. With i it replaces that slot; otherwise it appends only when the
    * address is not already listed. Either way the view goes back and null is returned.
    */
   private B bookmarkPage(Object[] item, int index) throws IOException {
      this.q_2 = 2;
      this.o_2 = true;
      this.leftSoftKey = Screen.softKeys[7];
      this.rightSoftKey = Screen.softKeys[11];
      String query;
      if((query = this.Z()) != null) {
         String position = Screen.queryValue(query, "i");
         String title = Screen.queryValue(query, "t");
         String address = Screen.queryValue(query, "u");
         int favourite = B.hasField(query, "f") ? 1 : 0;
         if(address != null) {
            String name;
            if(title != null && title.length() != 0) {
               name = B.Code(title, true, false);
            } else {
               name = B.I_2(107);
            }

            String url = B.Code(address, true, false);
            Object[] bookmark = new Object[4];
            bookmark[0] = url;
            bookmark[1] = name;
            bookmark[2] = B.g_4;
            bookmark[3] = new Byte((byte)favourite);
            B.g_4 = null;
            if(position != null) {
               int slot = Integer.parseInt(position);
               if(B.Code_3 != null) {
                  // For example, slot 7 in a list of 5 grows the list to 8, leaving slots 5 and 6
                  // null.
                  if(slot + 1 > B.Code_3.size()) {
                     B.Code_3.setSize(slot + 1);
                  }

                  B.Code_3.setElementAt(bookmark, slot);
                  B.saveBookmarks();
               }
            } else if(B.Code_3 != null && B.indexOf((String)bookmark[0], B.Code_3, 1) == -1) {
               B.Code_3.addElement(bookmark);
               B.saveBookmarks();
            }
         }

         this.Code_10.J(false);
         return null;
      }

      this.startPage(false);
      this.writeTitle(B.I_2(86));
      String title = item != null && item[1] != null ? (String)item[1] : "";
      String address = item != null && item[0] != null ? B.I_4((String)item[0]) : "www.";
      byte[] icon = item != null && item[2] != null ? (byte[])item[2] : null;
      // The favourite box starts ticked only for an existing bookmark that has bit 1 set.
      boolean favourite = item != null && item[3] != null && index != -1 && hasFlag(item, 1);
      this.writeHeading(B.I_2(87), null);
      this.writeByte(70);
      this.writeUTF(B.Z(101));
      this.writeByte(0);
      this.writeUTF("");
      // The position travels as tag 104, which handleTag adds as an element without a link, so it
      // cannot be focused.
      if(index != -1) {
         this.writeByte(104);
         this.writeUTF("i");
         this.writeUTF(String.valueOf(index));
      }

      this.writeByte(120);
      this.writeByte(0);
      this.writeUTF("t");
      this.writeUTF(title);
      // Internal addresses are also sent as tag 104 instead of an editable input, so they cannot
      // be changed.
      if(B.Code_9(address) == -1) {
         this.writeHeading(B.I_2(82), null);
         this.writeByte(120);
         this.writeByte(0);
      } else {
         this.writeByte(104);
      }

      this.writeUTF("u");
      this.writeUTF(address);
      this.newLine();
      this.writeByte(86);
      this.writeText(B.I_2(89) + ": ", 1);
      this.writeByte(99);
      this.writeShort(0);
      this.writeUTF("f");
      this.writeUTF("1");
      this.writeByte(favourite ? 1 : 0);
      this.writeByte(102);
      this.newLine();
      if(!this.Code_5.hasPointerEvents()) {
         this.writeByte(86);
         this.writeText(B.I_2(25), 4);
         this.newLine();
      }

      this.writeByte(86);
      B.g_4 = icon;
      return this.finishPage();
   }

   /**
    * Stores the current page's data in Code_10.Code_14 (null for internal pages) so that id 101
    * can offer it as a new bookmark. During preloading, only the list itself is written.
    */
   private B bookmarksPage() throws IOException {
      if(!this.preloading) {
         this.o = 1;
         this.c_2 = true;
         if(this.Code_10.currentPage != null && !this.Code_10.currentPage.I_3()) {
            this.Code_10.Code_14 = this.Code_10.currentPage.Code_22;
         } else {
            this.Code_10.Code_14 = null;
         }

         this.leftSoftKey = Screen.softKeys[2];
         this.rightSoftKey = Screen.softKeys[4];
      }

      this.startPage(false);
      this.writeTitle(B.I_2(7));
      this.writeBookmarks(false);
      return this.finishPage();
   }

   /**
    * Version text, licence link, byte counters with a reset link, and, with B.T_2 set, the gateway
    * address.
    */
   private B aboutPage() throws IOException {
      this.q_2 = 2;
      this.leftSoftKey = Screen.softKeys[17];
      this.rightSoftKey = Screen.softKeys[4];
      this.startPage(false);
      this.writeTitle(B.I_2(2));
      this.newLine();
      this.writeImage(B.Code_7(69), 98, 24, 1);
      this.newLine();
      this.writeByte(86);
      this.writeText(B.i_3, 0);
      this.newLine();
      this.writeByte(86);
      this.writeText("Copyright (c) 2005-2007 ", 0);
      this.writeLink("http://www.vendor.example/", "Example Vendor ");
      this.writeText(". All rights reserved.", 0);
      this.newLine();
      this.writeByte(86);
      this.writeLink("server:license", B.I_2(121));
      this.writeByte(86);
      this.writeText(B.I_2(98) + " ", 1);
      this.writeText(B.formatBytes(B.bytesReceived), 0);
      this.newLine();
      this.writeText(B.I_2(99) + " ", 1);
      this.writeText(B.formatBytes(B.bytesSent), 0);
      this.newLine();
      this.writeLink(B.Z(108), "[" + B.I_2(20) + "]");
      this.newLine();
      if(B.T_2) {
         this.writeLabelValue("P", B.B_2);
      }

      return this.finishPage();
   }

   /**
    * Spacer, line break, then a bold title or, with link, byte 160 and a font-8 link. A flat bevel
    * with two spacers follows.
    */
   private void writeHeading(String title, String link) throws IOException {
      this.writeByte(86);
      this.newLine();
      if(link != null) {
         this.writeByte(160);
         this.writeByte(76);
         this.writeUTF(link);
         this.writeText(title, 8);
         this.writeByte(69);
      } else {
         this.writeText(title, 1);
      }

      this.writeSeparator(false, 0, 2);
   }

   private void writeLink(String url, String text) throws IOException {
      this.writeByte(76);
      this.writeUTF(url);
      this.writeText(text, 7);
      this.writeByte(69);
   }

   /**
    * True for any internal page: one generated locally, an address or real address that B.Code_9
    * recognises, an address or previous address with prefix se:, sk:, <imgs>, eula:, pu: or feed:,
    * or slot 5 equal to -1.
    */
   public final boolean I_3() {
      String url = B.I_4(this.Code_3());
      String previous = this.I();
      String current = url == null ? "" : url;
      String last = previous == null ? "" : previous;
      return !(!this.b_3 && B.Code_9(this.I_6) == -1 && B.Code_9(current) == -1 && !current.startsWith("se:") && !current.startsWith("sk:")
            && !current.startsWith("<imgs>") && !current.startsWith("eula:") && !current.startsWith("pu:")
            && !current.startsWith("feed:") && !last.startsWith("se:") && !last.startsWith("sk:") && !last.startsWith("<imgs>")
            && !last.startsWith("eula:") && !last.startsWith("pu:") && !last.startsWith("feed:")
            && (this.Code_22 == null || this.Code_22[5] == null || ((Short)this.Code_22[5]).shortValue() != -1));
   }

   /**
    * Only pages that are not internal can be saved, and only once B.O is set.
    */
   public final boolean canSave() {
      return !this.I_3() && B.O;
   }

   /**
    * For example, title News with slots 5 = 2 and 6 = 5 gives "News (2/5)"; a single-part page
    * returns the plain title.
    */
   public final String title() {
      String title = (String)this.Code_22[1];
      if(this.Code_22[6] != null && ((Short)this.Code_22[6]).shortValue() > 1 && this.Code_22[1] != null) {
         return title + " (" + this.Code_22[5] + "/" + this.Code_22[6] + ")";
      }

      return title;
   }

   /**
    * When there is no photo yet and a camera exists, takes one; if that fails, the photo is
    * released, the view goes back and the error is shown. Otherwise shows the photo from built-in
    * image slot 2, with its size and, when known, its dimensions.
    */
   private B photoUploadPage() throws IOException {
      this.q_2 = 2;
      this.Code_5.j = true;
      this.leftSoftKey = Screen.softKeys[10];
      this.rightSoftKey = Screen.softKeys[11];
      this.startPage(false);
      if(this.Code_5.photo == null) {
         this.Code_5.photo = new Photo(this.Code_5, new Element(85, "photo", "", "pu:", 0, 0, 0));
      }

      if(this.Code_5.photo.data == null && Screen.camera != null) {
         this.writeTitle(B.I_2(125));
         try {
            this.Code_5.repaint();
            this.Code_5.photo.take();
         } catch (Exception ex) {
            this.Code_5.photo.release();
            this.Code_5.photo = null;
            this.Code_10.J(false);
            this.Code_5.showError(ex.getMessage());
            return null;
         }
      } else {
         this.writeTitle(B.I_2(126));
         if(B.I_17[2] == null && B.Code_27 == null) {
            // only PNG data is shown directly, anything else is converted first
            if(this.Code_5.photo.data == null || this.Code_5.photo.data[0] != -119) {
               B.Code_27 = new Task(this.Code_5, 23);
               B.Code(B.Code_27);
               this.writeByte(86);
               this.writeText(B.I_2(128), 0);
               return this.finishPage();
            }

            try {
               B.I_17[2] = Image.createImage(this.Code_5.photo.data, 0, this.Code_5.photo.data.length);
            } catch (Exception ex) {
            }
         }

         if(B.I_17[2] != null) {
            this.writeBuiltinImage(2, B.I_17[2].getWidth(), B.I_17[2].getHeight(), 1);
         } else {
            this.writeByte(86);
            this.writeText("[" + B.I_2(127) + "]", 12);
            this.writeByte(86);
         }

         this.writeText(B.formatBytes(this.Code_5.photo.data.length)
               + (this.Code_5.photo.width != 0 ? ", " + this.Code_5.photo.width + "x" + this.Code_5.photo.height : ""), 12);
         this.newLine();
         // Cleared once the photo is shown, so a later visit may convert again.
         B.Code_27 = null;
      }

      this.newLine();
      return this.finishPage();
   }

   private void newLine() throws IOException {
      this.writeByte(66);
   }

   /**
    * Maps an image number to an Image. Numbers 32764 and up are B.I_17 built-ins; 32664 to 32763
    * are cached icons named in B.J; 0 to c_3 - 1 are images of this page, decoded from their
    * record in Code_6 and kept. Other numbers give null.
    */
   public final Image loadImage(int index) {
      this.lastImage = index;
      if(index >= 32764) {
         return B.I_17[index - 32764];
      }

      if(index >= 32664) {
         String url = B.J[index - 32664];
         return (Image)B.Code_4.get(url);
      }

      if(index >= 0 && index < this.c_3) {
         if(this.Code_14 == null) {
            this.Code_14 = new Image[this.c_3];
         }

         if(this.Code_14[index] != null) {
            return this.Code_14[index];
         }

         try {
            // image record: tag, width, height, index, flags, data length, data
            int length = B.getInt(this.Code_6, this.imageOffsets[index] + 1 + 7);
            int start;
            if((start = this.imageOffsets[index] + 1 + 7 + 4) < 0 || length < 1 || start + length >= this.Code_6.length) {
               return null;
            }

            this.Code_14[index] = Task.createImage(this.Code_6, start, length);
            // A null or zero-height image is treated as a memory shortage. Other images are freed,
            // this cache is dropped, gc runs and decoding is retried; if that also fails, all
            // caches are freed for a last try.
            if(this.Code_14[index] == null || this.Code_14[index].getHeight() == 0) {
               this.Code_5.freeImages(null, true);
               this.Code_14 = new Image[this.c_3];
               System.gc();
               this.Code_14[index] = Task.createImage(this.Code_6, start, length);
               if(this.Code_14[index] == null || this.Code_14[index].getHeight() == 0) {
                  this.Code_5.freeCaches();
                  this.Code_14[index] = Task.createImage(this.Code_6, start, length);
               }
            }
         } catch (Throwable ex) {
            if(ex instanceof OutOfMemoryError) {
               this.B();
               this.Code_5.freeImages(this, true);
               this.Code_5.freeMemory(5);
            }

            return null;
         }

         return this.Code_14[index];
      }

      return null;
   }

   /**
    * Ends the line when the image would run past m_2 or is taller or wider than 38 pixels. For
    * example, 40x20 is large; 30x30 at x 150 of 170 only breaks the line. The result also makes
    * handleTag end the line after the image.
    */
   private boolean breakForImage(int height, int width) throws IOException {
      boolean large = height > 38 || width > 38;
      if(this.d + width > this.m_2 || large) {
         this.endLine();
      }

      return large;
   }

   /**
    * Registers a link starting at offset. Its first and last line begin as the current line, and
    * its end offset is filled in later. The four link arrays always grow together, by ten.
    */
   private void addLink(int offset) {
      if(this.linkCount >= this.b_2.length) {
         this.b_2 = B.Code(this.b_2, this.b_2.length + 10);
         this.d_3 = B.Code(this.d_3, this.d_3.length + 10);
         this.e_3 = B.Code(this.e_3, this.e_3.length + 10);
         this.c = B.Code(this.c, this.c.length + 10);
      }

      this.b_2[this.linkCount] = offset;
      this.d_3[this.linkCount] = this.b;
      this.e_3[this.linkCount] = this.b;
      this.lastLink = this.linkCount;
      this.linkCount = (short)(this.linkCount + 1);
   }

   /**
    * Releases the page buffer, the writer and most per-page tables to free memory. Code_6, b_2,
    * Z_2, B_2 and C are kept.
    */
   public final void Z_2() {
      this.pageBuffer = null;
      this.out = null;
      this.c = null;
      this.d_3 = null;
      this.e_3 = null;
      this.Code_18 = null;
      this.a_2 = null;
      this.Code_4 = null;
      this.Code_14 = null;
      this.imageOffsets = null;
      this.Code_20 = null;
      this.I_5 = null;
      this.J_2 = null;
      this.Code_11 = null;
      this.I_3 = null;
      System.gc();
   }

   /**
    * States 3 and 5 report on a fixed scale of 4375; state 6 reports against Z; every other state
    * reports 0.
    */
   public final int progressTotal() {
      if(this.l != 3 && this.l != 5) {
         if(this.l == 6) {
            return this.Z;
         }

         return 0;
      }

      return 4375;
   }

   /**
    * In states 3 and 5, progress closes a fifth of the gap to f on each call and adds 4 while
    * below 1000. The result is min(progress, 1000) + 250; for example, f = 500 from 0 gives 104
    * and reports 354. In state 6, the bytes received by the socket or gateway input are returned.
    */
   public final int progressDone() {
      if(this.l != 3 && this.l != 5) {
         if(this.l == 6) {
            if(this.Code_19 instanceof SocketInput) {
               return ((SocketInput)this.Code_19).received;
            }

            if(this.gatewayInput != null) {
               return this.gatewayInput.received;
            }

            return 0;
         }

         return 0;
      }

      if(this.progress < this.f) {
         this.progress += (this.f - this.progress) / 5;
      }

      if(this.progress < 1000) {
         this.progress += 4;
      }

      return Math.min(this.progress, 1000) + 250;
   }

   private void writeLabelValue(String label, String value) throws IOException {
      this.writeText(label + ": ", 1);
      this.writeText(value, 0);
      this.newLine();
   }

   /**
    * Tag 68 followed by the colour as an int in 0xRRGGBB form.
    */
   private void writeColor(int color) throws IOException {
      this.out.write(68);
      this.out.writeInt(color);
   }

   private void writeShort(int value) throws IOException {
      this.out.writeShort(value);
   }

   /**
    * Tag 75 with the size, built-in number 32764 + index and a flags byte. Negative indexes reach
    * the icon range; see writeIcon.
    */
   private void writeBuiltinImage(int index, int width, int height, int flags) throws IOException {
      this.out.write(75);
      this.out.writeShort(width);
      this.out.writeShort(height);
      this.out.writeShort(32764 + index);
      this.out.writeByte(flags);
   }

   /**
    * Starts a generated page with a fresh buffer and writer, then a fixed header. write keeps only
    * the low eight bits, so 285 goes out as 29. Menus use fixed counts. Other pages use one entry
    * per bookmark on the bookmarks page (id 97) and 25 instead of 20 on the settings page (id 73).
    */
   private void startPage(boolean menu) throws IOException {
      this.pageBuffer = new Buffer(B.bufferSize(6000));
      this.out = new DataOutputStream(this.pageBuffer);
      this.out.write(285);
      this.out.write(51);
      this.out.writeInt(10000);
      this.out.writeInt(3000);
      if(menu) {
         this.out.writeShort(30);
         this.out.writeShort(0);
         this.out.writeShort(0);
         this.out.writeShort(20);
         this.out.writeShort(3000);
         this.out.writeInt(15000);
         this.out.writeShort(20);
      } else {
         int count = 30;
         int anchors = 20;
         if(B.Code_9(this.Code_3()) == 97 && B.Code_3 != null) {
            count = B.Code_3.size();
         }

         if(B.Code_9(this.Code_3()) == 73) {
            anchors = 25;
         }

         this.out.writeShort(count);
         this.out.writeShort(5);
         this.out.writeShort(anchors);
         this.out.writeShort(count);
         this.out.writeShort(3000);
         this.out.writeInt(15000);
         this.out.writeShort(400);
      }

      this.out.writeShort(1);
      this.out.writeShort(1);
      this.out.writeShort(0);
      this.out.writeShort(0);
      this.out.writeShort(0);
      this.out.write(this.p);
      this.out.writeShort(0);
      this.out.writeShort(2);
      this.out.writeShort(0);
   }

   /**
    * Reads a name, a version and two length-prefixed images. The first is stored through B.Code
    * into B.e_4 and the second into B.d_2; the start page uses B.e_4 for lines taller than 16
    * pixels and B.d_2 otherwise. Success clears B.M and the kept logo. Any failure sets B.M and
    * both ids to -1, so the resource logo is used.
    */
   private static void readLogo(DataInput input) {
      try {
         String name = input.readUTF();
         byte version = input.readByte();
         int length;
         byte[] data = new byte[length = input.readUnsignedShort()];
         input.readFully(data, 0, length);
         B.e_4 = B.Code(B.e_4, data, "b", false);
         int length2;
         // The first array is reused when the second image has the same length.
         if((length2 = input.readUnsignedShort()) != data.length) {
            data = new byte[length2];
         }

         input.readFully(data, 0, length2);
         B.d_2 = B.Code(B.d_2, data, "b", false);
         if(B.d_2 == -1 || B.e_4 == -1) {
            throw new Exception();
         }

         B.J_2 = name;
         B.logoVersion = version;
         B.Z();
         B.M = false;
         B.I_17[0] = null;
      } catch (Throwable ex) {
         B.M = true;
         B.d_2 = -1;
         B.e_4 = -1;
      }
   }

   private void writeByte(int value) throws IOException {
      this.out.write(value);
   }

   private B confirmPage() throws IOException {
      this.q_2 = 2;
      this.leftSoftKey = Screen.softKeys[5];
      this.rightSoftKey = Screen.softKeys[6];
      this.startPage(false);
      if(this.confirmDelete) {
         this.writeTitle(B.I_2(56));
         this.writeHeading(B.I_2(57), null);
      } else if(this.confirmExit) {
         this.writeTitle(B.I_2(27));
         this.writeHeading(B.I_2(28), null);
      }

      this.newLine();
      return this.finishPage();
   }

   /**
    * Text over 512 characters goes out as consecutive 512-character pieces in the same font; for
    * example, 1100 characters become 512, 512 and 76. Each piece is a font tag 89 with font +
    * fontBase, then tag 84 and the text. Null text is written as empty.
    */
   private void writeText(String text, int font) throws IOException {
      if(text == null) {
         text = "";
      }

      for(; text.length() > 512; text = text.substring(512)) {
         this.writeText(text.substring(0, 512), font);
      }

      this.out.write(89);
      this.out.write(font + this.fontBase);
      this.out.write(84);
      this.out.writeUTF(text);
   }

   /**
    * Tag 73 image with inline data. The length is written as a short, then a zero short and the
    * flags.
    */
   private void writeImage(byte[] data, int width, int height, int flags) throws IOException {
      this.out.write(73);
      this.out.writeShort(width);
      this.out.writeShort(height);
      this.out.writeShort(data.length);
      this.out.writeShort(0);
      this.out.writeByte(flags);
      this.out.write(data);
   }

   /**
    * Built from iconData on the first call that succeeds, then returned as is. A failure returns
    * the current, still null, icon, so the next call tries again.
    */
   public final Image icon() {
      if(this.Code == null && this.iconData != null) {
         Image image;
         try {
            // 12x12 icon with one alpha and three colour values per pixel, blended with the background
            int[] pixels = new int[144];
            int offset = 0;
            // Centres the 12 pixel rows in the title bar: a title height of 20 gives row 4, so
            // pixels blend with titleColors[4] to titleColors[15].
            int row = this.Code_5.titleHeight - 12 >> 1;
            for(int index = 0; index < 144; index++) {
               int background = this.Code_5.titleColors[row + index / 12];
               // For each colour channel, B.Code combines the pixel's first byte, its channel byte
               // and the background's channel.
               pixels[index] = B.Code(this.iconData[offset] & 0xff, this.iconData[offset + 1] & 0xff, background >> 16 & 0xff) << 16
                     | B.Code(this.iconData[offset] & 0xff, this.iconData[offset + 2] & 0xff, background >> 8 & 0xff) << 8
                     | B.Code(this.iconData[offset] & 0xff, this.iconData[offset + 3] & 0xff, background & 0xff);
               offset += 4;
            }

            image = Image.createRGBImage(pixels, 12, 12, false);
         } catch (Throwable ex) {
            return this.Code;
         }

         this.Code = image;
      }

      return this.Code;
   }

   private void writeUTF(String value) throws IOException {
      this.out.writeUTF(value);
   }

   /**
    * Closes the page with tag 81 and wraps the buffer in a B built on a ByteArrayInputStream over
    * pageBuffer.bytes(), ready for parse.
    */
   private B finishPage() throws IOException {
      this.writeByte(81);
      return new B(new ByteArrayInputStream(this.pageBuffer.bytes(), 0, this.pageBuffer.size()));
   }

   /**
    * Tag 122 with a pixel width; handleTag adds that width to x.
    */
   private void writeIndent(int width) throws IOException {
      this.writeByte(122);
      this.out.writeShort(width);
   }

   /**
    * One bookmark line: indent 1, icon, indent 4, then the access-key byte (key + 192) and a link
    * in font 7, or font 8 when markVisited is set and the address was visited. Titles are cut to
    * m_2 - 28 pixels. With showPages, multi-part entries show (part/count).
    */
   private void writeBookmark(Object[] item, boolean markVisited, int accessKey, boolean showPages) throws IOException {
      String url = (String)item[0];
      String title = (String)item[1];
      if(url != null && title != null) {
         if(showPages && item[5] != null && ((Short)item[5]).shortValue() > 1) {
            title = title + " (" + item[5] + "/" + item[6] + ")";
         }

         this.writeIndent(1);
         this.writeIcon(url, (byte[])item[2]);
         this.writeIndent(4);
         int font = 7;
         if(markVisited && this.Code_5.visited(url, url) != null) {
            font = 8;
         }

         this.writeByte(accessKey + 128 + 64);
         this.writeByte(76);
         this.writeUTF(url);
         this.writeText(B.truncate(this.Code_25[font + this.fontBase], B.tidyTitle(title.length() == 0 ? url : title), this.m_2 - 12 - 12 - 4, false, null), font);
         this.writeByte(69);
         this.newLine();
      }
   }

   private void writeTitle(String title) throws IOException {
      this.writeByte(43);
      this.out.write(84);
      this.out.writeUTF(title);
   }

   /**
    * One shortcut line; a non-zero textId replaces text with B.I_2(textId). The full form writes
    * "prefix, key: " in font 3 and then the text. The compact form writes "key " in font 10 and
    * cuts the text, in font 9, to the view width left after it.
    */
   private void writeShortcut(int prefix, int key, int textId, String text, boolean compact) throws IOException {
      if(textId != 0) {
         text = B.I_2(textId);
      }

      if(compact) {
         this.writeText((char)key + " ", 10);
      } else {
         this.writeText((char)prefix + ", " + (char)key + ": ", 3);
      }

      this.writeText(compact ? B.truncate(this.Code_25[9 + this.fontBase], text,
            this.Code_10.H_2 - B.scrollbarWidth - this.Code_10.G_2 - this.Code_10.F_2
            - this.Code_25[10 + this.fontBase].stringWidth((char)key + " "), this.d_2, null)
            : text, compact ? 9 : 0);
      this.newLine();
   }

   /**
    * Returns the section opened earliest whose line range holds line, or -1; with nested ranges
    * this is the outer one.
    */
   private int findSection(int line) {
      for(int index = 0; index <= this.C_2; index++) {
         if(line >= this.B_2[index] && line <= this.C[index]) {
            return index;
         }
      }

      return -1;
   }

   public final void setSectionExpanded(int line, boolean expanded) {
      int section;
      if((section = this.findSection(line)) == -1) {
         return;
      }

      if(this.Code_11[section] == expanded) {
         return;
      }

      this.Code_11[section] = expanded;
      int last = this.C[section];
      int offset = 0;
      for(int index = this.B_2[section]; index <= this.b; index++) {
         if(index <= last) {
            if(expanded) {
               offset += this.I_5[index];
            } else {
               offset -= this.I_5[index];
            }
         }

         this.J_2[index] += offset;
      }

      this.J = this.J_2[this.b];
      // After collapsing, if fewer than Code_10.K_2 pixels remain below the top visible line, v_2
      // is pulled back to K_2 - J when the page is taller than K_2, otherwise to 0.
      if(!expanded) {
         int top = this.lineAtY(this.Code_10.v_2);
         if(top == -1 || this.J_2[this.b] - this.J_2[top] < this.Code_10.K_2) {
            if(this.J > this.Code_10.K_2) {
               this.Code_10.v_2 = this.Code_10.K_2 - this.J;
            } else {
               this.Code_10.v_2 = 0;
            }
         }
      }

      this.Code_5.repaint();
   }

   /**
    * Writes the access-key byte (key + 128), then, unless disabled, a link to the action's address
    * (B.g_3 for action 65). Disabled items use font 5 instead of 2 and have no link. Action 67
    * adds two small images.
    */
   private void writeMenuItem(int action, int textId, int accessKey, boolean disabled) throws IOException {
      this.writeByte(accessKey + 128);
      if(!disabled) {
         String url;
         if(action == 65) {
            url = B.g_3;
         } else {
            url = B.Z(action);
         }

         this.writeByte(76);
         this.writeUTF(url);
      }

      this.writeText(B.I_2(textId), (disabled ? 1 : 0) * 3 + 2);
      if(action == 67) {
         this.writeImage(B.Code_7(3), 4, 7, 20);
         this.writeImage(B.Code_7(4), 4, 7, 24);
      }

      if(!disabled) {
         this.writeByte(69);
      }

      this.newLine();
   }

   /**
    * Lists every entry of Code_10.Z_11, visited ones in font 8, and sets the view's D_2 to B.W.
    */
   private B historyPage() throws IOException {
      this.q_2 = 2;
      if(!this.preloading) {
         this.leftSoftKey = Screen.softKeys[9];
         this.rightSoftKey = Screen.softKeys[4];
         this.c_2 = true;
      }

      this.startPage(false);
      this.writeTitle(B.I_2(17));
      if(this.Code_10 != null) {
         this.Code_10.D_2 = B.W;
         int size = this.Code_10.Z_11.size();
         for(int index = 0; index < size; index++) {
            this.writeBookmark((Object[])this.Code_10.Z_11.elementAt(index), true, 32, true);
         }
      }

      return this.finishPage();
   }

   /**
    * Sizes the layout tables from the page: link arrays for links plus elements, and arrays for
    * elements, images, anchors, lines and sections, plus fontBase + 13 font slots. Returns false
    * for a null page or when memory runs out, so parse can free memory and try again.
    */
   private boolean allocate(B page) {
      if(page == null) {
         return false;
      }

      try {
         this.pageBuffer = new Buffer(B.bufferSize(page.bufferSize));
         this.out = new DataOutputStream(this.pageBuffer);
         int links = page.A_2 + page.elementCount;
         this.b_2 = new int[links];
         this.c = new int[links];
         this.d_3 = new int[links];
         this.e_3 = new int[links];
         this.p = page.initialLink;
         this.Code_4 = new Element[page.elementCount];
         this.c_3 = page.imageCount;
         this.Code_14 = new Image[this.c_3];
         this.imageOffsets = new int[this.c_3];
         this.Code_18 = new String[page.D_2];
         this.a_2 = new int[page.D_2];
         this.Code_20 = new int[page.F_2];
         this.I_5 = new int[page.F_2];
         this.Z_2 = new int[page.F_2];
         this.J_2 = new int[page.F_2];
         this.B_3 = page.K_2;
         this.Code_11 = new boolean[this.B_3];
         this.I_3 = new boolean[this.B_3];
         for(int index = 0; index < this.B_3; index++) {
            this.Code_11[index] = false;
            this.I_3[index] = false;
         }

         this.B_2 = new int[this.B_3];
         this.C = new int[this.B_3];
         this.Code_22[5] = new Short((short)page.H_2);
         this.Code_22[6] = new Short((short)page.partCount);
         this.fontBase = page.G_2;
         this.initFonts(page.G_2 + 13);
         // With page fonts (G_2 above 0), they fill slots from 0, below the built-ins; otherwise
         // numbering starts at 13.
         if(page.G_2 > 0) {
            this.nextFont = 0;
         } else {
            this.nextFont = 13;
         }

         this.Code_20[0] = this.pageBuffer.size();
      } catch (OutOfMemoryError ex) {
         return false;
      }

      this.currentColor = 16777215;
      return true;
   }

   public final int lineAtY(int y) {
      int position = Math.abs(y);
      int top = 0;
      for(int line = 0; line <= this.b; line++) {
         int bottom = this.J_2[line];
         if(position >= top && position <= bottom) {
            return line;
         }

         top = bottom;
      }

      return -1;
   }

   /**
    * Line of the first anchor with that name; -1 when there is none or the tables are released.
    */
   public final int lineOfAnchor(String name) {
      if(name != null && name.length() > 0 && this.Code_18 != null && this.a_2 != null) {
         for(int index = 0; index < this.Code_18.length; index++) {
            if(this.Code_18[index].equals(name)) {
               return this.a_2[index];
            }
         }

         return -1;
      }

      return -1;
   }

   /**
    * Decodes the address after the link tag at offset: a 2-byte length at offset + 1, then UTF-8
    * from offset + 3, as handleTag writes for tags 76, 80, 87, 90, 94 and 109. Other tags give
    * null. The lock guards the shared B.charBuffer.
    */
   public final String linkUrl(int offset) {
      if(this.Code_6 != null && offset >= 0 && offset < this.Code_6.length && (this.Code_6[offset] == 76 || this.Code_6[offset] == 87 || this.Code_6[offset] == 94
            || this.Code_6[offset] == 80 || this.Code_6[offset] == 109 || this.Code_6[offset] == 90)) {
         int length = B.getShort(this.Code_6, offset + 1);
         synchronized(B.charBuffer) {
            int count = B.decodeUtf8(this.Code_6, offset + 3, length, B.charBuffer);
            return new String(B.charBuffer, 0, count);
         }
      }

      return null;
   }

   /**
    * Binary search over the ascending start offsets in b_2 for a link starting exactly at offset.
    * For example, with 40, 90 and 150, offset 90 gives 1 and offset 100 gives -1.
    */
   public final int linkIndex(int offset) {
      if(this.Code_6 != null && offset >= 0 && offset <= this.Code_6.length) {
         int high = this.linkCount;
         int low = -1;
         while(high - low > 1) {
            int middle = high + low >>> 1;
            if(this.b_2[middle] > offset) {
               high = middle;
            } else {
               low = middle;
            }
         }

         if(low != -1 && this.b_2[low] == offset) {
            return low;
         }

         return -1;
      }

      return -1;
   }

   /**
    * Line holding offset, found by binary search over line starts Code_20[0..b]. For example, with
    * starts 0, 50 and 120 (b = 2), offset 60 gives 1 and offset 130 gives 2.
    */
   public final int C_3(int offset) {
      int low = 0;
      int high = this.b;
      while(high - low > 1) {
         int middle = high + low >>> 1;
         if(this.Code_20[middle] < offset) {
            low = middle;
         } else {
            high = middle;
         }
      }

      if(this.Code_20[high] < offset) {
         return high;
      }

      return low;
   }

   /**
    * A line outside every section is always visible; inside one, it follows the section's expanded
    * flag.
    */
   public final boolean Code_13(int line) {
      int section;
      if((section = this.findSection(line)) == -1) {
         return true;
      }

      return this.Code_11[section];
   }

   /**
    * With favouritesOnly, writes a heading link to the bookmarks page, a feed entry with key 48
    * whose address carries the current time (so each rendering differs), and then only favourites.
    * The first nine favourites get keys 49 to 57; all other entries get 32.
    */
   private void writeBookmarks(boolean favouritesOnly) throws IOException {
      if(favouritesOnly) {
         this.writeHeading(B.I_2(7) + "...", B.Z(97));
      }

      this.newLine();
      int shortcut = 0;
      if(favouritesOnly) {
         B.I_16[0] = "feed:start//" + System.currentTimeMillis();
         B.I_16[1] = B.I_2(35);
         this.writeBookmark(B.I_16, false, 48, false);
      }

      for(int index = 0; index < B.Code_3.size(); index++) {
         Object[] item;
         boolean favourite = hasFlag(item = B.bookmark(index), 1);
         if(!favouritesOnly || favourite) {
            this.writeBookmark(item, false, favourite && shortcut < 9 ? 49 + shortcut : 32, false);
            if(favourite) {
               shortcut++;
            }
         }
      }
   }

   /**
    * Menu page: menu header, highlight colours from B.a_5[7] and B.a_5[9], spacing 4 and a light
    * grey text colour.
    */
   private void startMenu() throws IOException {
      this.startPage(true);
      this.q_2 = 2;
      this.a_3 = true;
      this.d_2 = true;
      this.e_2 = true;
      this.h_3 = B.a_5[7];
      this.i_2 = B.a_5[9];
      this.o = 4;
      this.h_2 = true;
      this.c_2 = true;
      this.writeColor(15132390);
   }

   private B searchEnginesPage() throws IOException {
      if(!this.preloading) {
         this.p = (byte)B.l_2;
         this.leftSoftKey = Screen.softKeys[1];
         this.rightSoftKey = Screen.softKeys[4];
         this.a_3 = true;
         this.c_2 = true;
         this.h_3 = 13421772;
         this.i_2 = 0;
         this.o = 4;
      }

      this.startPage(false);
      this.writeTitle(B.I_2(44));
      for(int index = 0; index < B.I_13.size(); index++) {
         this.writeByte(76);
         String url = "setsrh:///" + index;
         this.writeUTF(url);
         this.writeIndent(1);
         this.writeIcon(url, (byte[])B.engineField(index, 2));
         this.writeIndent(5);
         this.writeText((String)B.engineField(index, 1), 0);
         this.writeByte(69);
         this.newLine();
      }

      this.newLine();
      this.writeByte(86);
      this.writeLink("se:", B.I_2(114));
      return this.finishPage();
   }

   /**
    * Tag 99 element with index 0, the given name, value 1 and the checked state, followed by its
    * label and a line break.
    */
   private void writeCheckbox(String name, int textId, boolean checked) throws IOException {
      this.writeByte(99);
      this.writeShort(0);
      this.writeUTF(name);
      this.writeUTF("1");
      this.writeByte(checked ? 1 : 0);
      this.writeText(B.I_2(textId), 0);
      this.newLine();
   }

   /**
    * Recomputes cumulative bottoms from line heights, skipping collapsed sections. It then takes a
    * fresh snapshot into Code_6, so the view can draw whatever has been parsed so far. The view's
    * A_2 gets g_2 (the line of tag 36) when its D_2 is B.U, or the fragment anchor line when it is
    * B.V.
    */
   private void layoutLines() {
      int y = 0;
      for(int line = 0; line <= this.b; line++) {
         if(this.Code_13(line)) {
            y += this.I_5[line];
         }

         this.J_2[line] = y;
      }

      this.J = this.J_2[this.b];
      this.Code_6 = this.pageBuffer.bytes();
      if(this.Code_10 != null && this.Code_10.D_2 == B.U) {
         this.Code_10.A_2 = this.g_2;
      } else if(this.Code_10 != null && this.Code_10.D_2 == B.V) {
         this.Code_10.A_2 = this.anchorLine;
      }

      this.Code_5.repaint();
      this.lastRefresh = System.currentTimeMillis();
   }

   public final int linkLastLine(int link) {
      if(link <= this.linkCount && link >= 0) {
         return this.e_3[link];
      }

      return -1;
   }

   public final int linkFirstLine(int link) {
      if(link <= this.linkCount && link >= 0) {
         return this.d_3[link];
      }

      return -1;
   }

   /**
    * Emits the current font once per line: tag 89 with a byte for slots up to 255, tag 121 with a
    * short above that.
    */
   private void writeFontIfNeeded() throws IOException {
      if(this.currentFont != -1 && !this.fontWritten) {
         if(this.currentFont <= 255) {
            this.out.write(89);
            this.out.writeByte(this.currentFont);
         } else {
            this.out.write(121);
            this.out.writeShort(this.currentFont);
         }

         this.fontWritten = true;
      }
   }

   private void addBreak(B page) throws IOException {
      page.M_2 = 86;
      page.ag = false;
      this.handleTag(page);
   }

   /**
    * Width in the current font; 0 while no font is set.
    */
   private int textWidth(char[] text, int start, int length) {
      if(this.currentFont != -1 && this.Code_25 != null && this.Code_25[this.currentFont] != null) {
         return B.Code(this.Code_25[this.currentFont], text, start, length, this.d_2);
      }

      return 0;
   }

   /**
    * Reads the whole page from B and writes its laid-out form. Tags before 50 or 51 only set the
    * progress target. After the header, the tables are allocated, and every later tag goes to
    * handleTag or to one of the special cases here. Laying out ends with a final layout and state
    * 8.
    */
   private void parse(B page) throws IOException {
      boolean ready = false;
      while(!ready) {
         page.f();
         switch(page.M_2) {
            case 48:
               this.f = page.N_2 * 10;
               break;
            case 50:
            case 51:
               ready = true;
               break;
            default:
               break;
         }

         if(this.Code_12) {
            return;
         }
      }

      page.readHeader();
      this.I_6 = page.realAddress;
      // A real address replaces the requested one: the old address moves to slot 4 and the query
      // is dropped.
      if(this.I_6 != null && this.I_6.length() > 0) {
         this.Code_22[4] = this.Code_22[0];
         this.Code_22[0] = this.I_6;
         this.Code_22[3] = null;
      }

      this.setState(5);
      if(page.L_2 == 0) {
         this.m = false;
      }

      int hash;
      if(this.I_6 != null && (hash = this.I_6.indexOf(35)) != -1 && this.I_6.length() > hash + 1) {
         this.Code_21 = this.I_6.substring(hash + 1);
      }

      this.Z = page.v_2;
      // Remote pages first try to free four times the announced buffer size.
      if(!this.b_3) {
         this.Code_16(page.bufferSize << 2);
      }

      if(!this.b_3) {
         this.setState(6);
      }

      boolean allocated = false;
      // Up to four allocation attempts, releasing the page tables and calling lowMemory with
      // levels 0 to 3 in between. If all fail, an OutOfMemoryError is raised.
      for(int attempt = 0; attempt <= 3 && !(allocated = this.allocate(page)); attempt++) {
         this.Z_2();
         this.Code_5.lowMemory(attempt);
      }

      if(!allocated) {
         throw new OutOfMemoryError();
      }

      this.Code_5.repaint();
      this.lastRefresh = System.currentTimeMillis();
      if(!this.e_2 && !this.f_2) {
         this.addBreak(page);
      }

      while(page.moreTags) {
         try {
            // A read error ends the page with a message, which differs for a cut-off stream.
            // Running out of memory while reading sets state 9 and continues with the next tag.
            page.f();
         } catch (IOException ex) {
            if(!this.Code_12) {
               if(ex instanceof EOFException) {
                  this.Code_5.showError(B.I_2(40));
                  break;
               }

               this.Code_5.showError(B.I_2(41));
            }

            break;
         } catch (OutOfMemoryError ex) {
            this.setState(9);
            continue;
         }

         if(this.Code_12) {
            return;
         }

         // Text read while page.ag is set becomes the title rather than page content.
         if(page.ag && page.M_2 == 84) {
            this.Code_22[1] = new String(page.textChars, 0, page.textLength);
            continue;
         }

         if(page.M_2 == 110) {
            this.readSkin(page.Code_17);
            continue;
         }

         if(page.M_2 == 119) {
            readLogo(page.Code_17);
            continue;
         }

         // Tag 126 marks the screen and the view and sends the view back; the remaining tags are
         // still read.
         if(page.M_2 == 126) {
            this.Code_5.j = true;
            this.Code_10.ag = true;
            this.Code_10.J(false);
            continue;
         }

         if(page.M_2 != 0) {
            try {
               this.handleTag(page);
            } catch (OutOfMemoryError ex) {
               this.Code_5.lowMemory(0);
               this.setState(9);
               break;
            }

            // For remote pages the layout is refreshed at most every 500 ms, so the page appears
            // while it loads.
            if(System.currentTimeMillis() - this.lastRefresh > 500 && !this.b_3) {
               this.layoutLines();
               this.lastRefresh = System.currentTimeMillis();
            }
         }
      }

      if(!this.e_2) {
         this.addBreak(page);
      }

      this.layoutLines();
      // The entry after the last line marks the end of the page's bytes.
      this.Code_20[this.b + 1] = this.pageBuffer.size();
      this.setState(8);
      if(!this.b_3) {
         B.Z();
      }
   }

   /**
    * Writes the laid-out form of the tag page has just read and updates the line, link, element,
    * image, anchor and section tables. The tag is kept in B.ak_2 so the next call can tell what
    * came before. The early returns for tag 85 and for title images skip that update.
    */
   private void handleTag(B page) throws IOException {
      // Below 15000 free bytes, generated pages only run gc, once per address (tracked in B.k_3);
      // other pages free memory until 15000 bytes are free.
      if(!B.skipMemoryCheck && Runtime.getRuntime().freeMemory() < 15000 && this.Code_10 != null) {
         String url;
         if((url = this.Code_3()) == null) {
            url = "";
         }

         if(this.b_3 && !url.equals(B.k_3)) {
            B.k_3 = url;
            System.gc();
         } else {
            this.Code_16(15000);
         }
      }

      if(this.pageBuffer == null || this.out == null || page == null) {
         return;
      }

      if(page.ag) {
         this.out.write(43);
      }

      int elementFlags = 0;
      boolean startsSection = false;
      boolean addsElement = false;
      switch(page.M_2) {
         // Commits the collected engines. An empty list sets B.l_2 to -2. The list is saved as se,
         // the icon cache is cleared and the view goes back.
         case 35: {
            if(this.searchEngines == null) {
               this.searchEngines = new Vector();
            }

            B.I_13 = this.searchEngines;
            if(B.I_13.size() == 0) {
               B.l_2 = -2;
               B.Z();
            }

            this.searchEngines = null;
            saveList("se", B.I_13);
            if(B.Code_4 != null) {
               B.Code_4.clear();
            }

            this.Code_10.J(false);
            break;
         }
         case 36:
            // Remembers the current line; layoutLines passes it to the view when the view's D_2 is
            // B.U.
            this.g_2 = this.b;
            break;
         case 37:
         case 85:
         case 99:
         case 104:
         case 105:
         case 114:
         case 115:
         case 117:
            addsElement = true;
            break;
         // Reads a byte and six strings, of which only the first two are kept.
         case 38: {
            this.I_2 = page.Code_17.readByte();
            this.Code_22[7] = page.Code_17.readUTF();
            this.Code_22[8] = page.Code_17.readUTF();
            page.Code_17.readUTF();
            page.Code_17.readUTF();
            page.Code_17.readUTF();
            page.Code_17.readUTF();
            break;
         }
         case 40:
            startsSection = true;
            break;
         // Closes the current section at this line. For a section opened by tag 123, appends "
         // [a]" as a text record with its measured width.
         case 41:
            this.C[this.C_2] = this.b;
            if(this.Z_3) {
               String count = " [" + this.a + "]";
               this.out.write(89);
               // light text on dark backgrounds
               if((this.currentColor & 0xff0000) < 8388608 && (this.currentColor & 0xff00) < 32768) {
                  this.out.write(6 + this.fontBase);
               } else {
                  this.out.write(1 + this.fontBase);
               }

               this.out.write(84);
               // Written as the width-then-UTF form that later text records use; font 6 is bold
               // white and font 1 bold black, so dark colours such as 0x303030 get the white one.
               this.out.writeShort(this.textWidth(count.toCharArray(), 0, count.length()));
               this.out.writeUTF(count);
            }

            this.I_4 = false;
            break;
         case 42:
            // Sets B.O. On a remote page still marked with q_2 2, it either resends the held post
            // data B.f_5 to pu: for one specific address, or reloads the page at its real address.
            B.O = true;
            if(!this.b_3 && this.q_2 == 2) {
               if(this.Code_3().endsWith("eula:2d5mgdfk") && B.f_5 != null) {
                  this.Code_10.openUrl("pu:", false, true, "", "", B.f_5);
                  B.f_5 = null;
               } else {
                  this.q_2 = 0;
                  this.Code_22[4] = this.I_6;
                  this.Code_22[0] = this.I_6;
                  this.Code_22[3] = null;
                  this.Code_10.reload(false);
               }
            }
            break;
         case 64: {
            SoftKey command;
            // O_2 picks the command; choice 3 also arms the call confirmation with the tag's first
            // text as the call address. N_2 equal to 1 sets the right key, anything else the left.
            switch(page.O_2) {
               case 1:
                  command = Screen.softKeys[7];
                  break;
               case 2:
                  command = Screen.softKeys[11];
                  break;
               case 3:
                  command = Screen.softKeys[5];
                  this.confirmCall = true;
                  this.Code_5.callUrl = page.firstText;
                  break;
               case 4:
                  command = Screen.softKeys[6];
                  break;
               default:
                  command = Screen.softKeys[17];
                  break;
            }

            if(page.N_2 == 1) {
               this.rightSoftKey = command;
            } else {
               this.leftSoftKey = command;
            }
            break;
         }
         // Records the anchor's line. A name matching the address fragment becomes the starting
         // anchor, unless C_3 is set, and the view's D_2 is set to B.V if it was still 0.
         case 65:
            this.a_2[this.anchorCount] = this.b;
            this.Code_18[this.anchorCount] = page.secondText;
            if(page.secondText != null && this.Code_10 != null && page.secondText.equals(this.Code_21) && !this.C_3) {
               this.anchorLine = this.b;
               if(this.Code_10.D_2 == 0) {
                  this.Code_10.D_2 = B.V;
               }
            }

            this.anchorCount = (short)(this.anchorCount + 1);
            break;
         case 66:
            this.out.write(66);
            this.endLine();
            break;
         case 68:
            this.out.write(68);
            this.out.writeInt(page.N_2);
            this.currentColor = page.N_2;
            break;
         // Closes the innermost open link. Its last line is this line, or the previous one when
         // the close comes right after a line break (d == 0), and its end offset is the current
         // size.
         case 69:
            this.out.write(69);
            if(this.linkDepth >= 0 && this.linkDepth < this.linkStack.length) {
               this.e_3[this.linkStack[this.linkDepth]] = this.b;
               if(this.d == 0) {
                  this.e_3[this.linkStack[this.linkDepth]]--;
               }

               this.c[this.linkStack[this.linkDepth]] = this.pageBuffer.size();
               this.linkDepth--;
            }
            break;
         case 70:
            this.formAction = page.firstText;
            this.formMethod = page.N_2;
            this.formCount++;
            this.writeForm(true);
            break;
         // Both tags carry an icon, an address and a title; only tag 103 keeps them, as a search
         // engine.
         case 71:
         case 103: {
            byte[] icon = new byte[page.Code_17.readUnsignedShort()];
            page.Code_17.readFully(icon);
            String url = page.Code_17.readUTF();
            String title = page.Code_17.readUTF();
            Object[] item = new Object[4];
            item[2] = icon;
            item[1] = title;
            item[0] = url;
            if(page.M_2 == 103) {
               if(this.searchEngines == null) {
                  this.searchEngines = new Vector();
               }

               this.searchEngines.addElement(item);
            }
            break;
         }
         case 73:
         case 74: {
            int height = page.O_2;
            int width = page.N_2;
            try {
               int large = this.breakForImage(height, width) ? 1 : 0;
               // 1 when the image starts a line outside any link.
               int lineStart = this.d == 0 && this.linkDepth < 0 ? 1 : 0;
               if(this.pendingElement != null) {
                  this.pendingElement.imageWidth = page.N_2;
                  this.pendingElement.imageHeight = page.O_2;
                  this.e_3[this.pendingElement.link] = this.b;
                  this.c[this.pendingElement.link] = this.pageBuffer.size();
                  this.pendingElement = null;
               }

               if(page.M_2 == 73) {
                  byte flags = 0;
                  // Generated pages carry a flags byte that is combined into the record.
                  if(B.Code_9(this.Code_3()) != -1) {
                     flags = page.Code_17.readByte();
                  }

                  // More images than announced: both arrays grow by ten.
                  if(this.imageCount >= this.Code_14.length || this.imageCount >= this.imageOffsets.length) {
                     this.c_3 += 10;
                     Image[] images = new Image[this.c_3];
                     System.arraycopy(this.Code_14, 0, images, 0, this.Code_14.length);
                     this.Code_14 = images;
                     this.imageOffsets = B.Code(this.imageOffsets, this.c_3);
                  }

                  this.imageOffsets[this.imageCount] = this.pageBuffer.size();
                  if(!page.ag) {
                     this.out.write(73);
                     this.out.writeShort(page.N_2);
                     this.out.writeShort(page.O_2);
                     this.out.writeShort(this.imageCount);
                     this.out.write(large | lineStart << 1 | flags);
                     this.out.writeInt(page.P_2);
                  }

                  // With page.ag set, the image data becomes the page icon in slot 2, and no
                  // record is written.
                  if(page.ag) {
                     byte[] data = new byte[page.P_2];
                     page.Code_17.readFully(data);
                     this.Code_22[2] = data;
                     this.imageCount++;
                     return;
                  }

                  int read;
                  // Copies the data through scratch in chunks of up to 1536 bytes.
                  for(int remaining = page.P_2; remaining > 0; remaining -= read) {
                     read = page.Code_17.read(this.scratch, 0, Math.min(remaining, this.scratch.length));
                     this.out.write(this.scratch, 0, read);
                  }

                  this.imageCount++;
               } else {
                  // Tag 74 reserves the image's space without any data.
                  this.out.write(74);
                  this.out.writeShort(page.N_2);
                  this.out.writeShort(page.O_2);
               }

               this.growLine((short)page.O_2);
               // An image that starts a line does not count the view's F_2 towards x.
               this.d += page.N_2 - (lineStart != 0 ? this.Code_10.F_2 : 0);
               if(large != 0) {
                  this.endLine();
               }
            } catch (Throwable ex) {
               if(ex instanceof OutOfMemoryError) {
                  this.Code_5.freeMemory(1);
               }
            }
            break;
         }
         // Built-in image: writes size, number and flags; x advances by width + 4, or by the width
         // alone at a line start.
         case 75: {
            byte flags = 0;
            if(B.Code_9(this.Code_3()) != -1) {
               flags = page.Code_17.readByte();
            }

            int large = this.breakForImage(page.O_2, page.N_2) ? 1 : 0;
            this.out.write(75);
            this.out.writeShort(page.N_2);
            this.out.writeShort(page.O_2);
            this.out.writeShort(page.P_2);
            int lineStart = this.d == 0 && this.linkDepth < 0 ? 1 : 0;
            this.growLine((short)page.O_2);
            this.d += page.N_2 + 4 + lineStart * -4;
            this.out.write(large | lineStart << 1 | flags);
            if(large != 0) {
               this.endLine();
            }
            break;
         }
         // Opens a link: pushes it, registers its start, then writes the tag, a 2-byte length and
         // the UTF-8 address.
         case 76:
         case 80:
         case 87:
         case 90:
         case 94:
         case 109: {
            this.linkDepth++;
            if(this.linkDepth >= 0 && this.linkDepth < this.linkStack.length) {
               this.linkStack[this.linkDepth] = this.linkCount;
            }

            this.addLink(this.pageBuffer.size());
            this.out.write(page.M_2);
            // The address is encoded from byte 2 of scratch, and the length goes in front, in
            // bytes 0 and 1.
            int length = B.encodeUtf8(page.textChars, 0, page.textLength, this.scratch, 2, false);
            B.Code((short)length, this.scratch, 0);
            this.out.write(this.scratch, 0, length + 2);
            break;
         }
         case 77:
            this.Code_5.notice(1, page.firstText, page.secondText);
            break;
         case 81:
            this.out.write(81);
            break;
         // Stands on a line of its own, 3 pixels high, carrying its int value.
         case 82:
            this.endLine();
            this.out.write(82);
            this.out.writeInt(page.N_2);
            this.d++;
            this.growLine(3);
            this.endLine();
            break;
         // Defines the next font slot and makes it current, to be emitted before the next text.
         case 83:
            this.setFont(page.fontStyle, page.fontColor, this.nextFont);
            this.currentFont = this.nextFont;
            this.fontWritten = false;
            this.nextFont++;
            break;
         case 84:
            this.writeWrappedText(page.M_2, page.textChars, 0, page.textLength, true);
            break;
         case 86:
            this.endLine();
            this.d++;
            this.growLine(5);
            this.endLine();
            break;
         case 88: {
            byte[] data = new byte[page.P_2];
            page.Code_17.readFully(data);
            this.iconData = data;
            break;
         }
         case 89:
         case 121:
            // Switches to an existing slot; out-of-range numbers are ignored.
            if(page.P_2 < this.Code_25.length) {
               this.currentFont = page.P_2;
               this.fontWritten = false;
            }
            break;
         case 102:
            this.writeForm(false);
            break;
         // Stores the value in B.Code_13[index] only when it changed; changes to index 0 or 1 also
         // call B.Z().
         case 107: {
            int index = page.N_2;
            String value = page.firstText;
            if(index < 0 || index >= B.Code_13.length) {
               break;
            }

            if(B.Code_13[index] != null && B.Code_13[index].equals(value)) {
               break;
            }

            B.Code_13[index] = value;
            if(index < 2) {
               B.Z();
            }
            break;
         }
         // Adds an option to the element created last.
         case 111:
            this.Code_4[this.elementCount - 1].addOption(page.firstText, page.secondText, page.flag);
            break;
         case 112:
            elementFlags = TextField.PASSWORD;
            addsElement = true;
            break;
         case 118:
            this.d++;
            this.growLine(1);
            this.endLine();
            break;
         // Input modes map to TextField.ANY, NUMERIC, PHONENUMBER and URL. Other values keep the
         // default 0.
         case 120:
            switch(page.N_2) {
               case 0:
                  elementFlags = 0;
                  break;
               case 1:
                  elementFlags = 2;
                  break;
               case 2:
                  elementFlags = 3;
                  break;
               case 3:
                  elementFlags = 4;
                  break;
               default:
                  break;
            }

            addsElement = true;
            break;
         // Indent: x advances and the tag is written on.
         case 122:
            this.d += page.N_2;
            this.writeIndent(page.N_2);
            break;
         // Opens an expanded section. A section ending on this line is finished first, and the
         // width of " [mmmm]" in font 1 is reserved on the line.
         case 123:
            if(this.C_2 >= 0 && this.b == this.C[this.C_2]) {
               if(this.d < 1) {
                  this.d = 1;
               }

               this.endLine();
            }

            this.d += B.Code(this.Code_25[this.fontBase + 1], " [mmmm]".toCharArray(), 0, 7, this.d_2);
            startsSection = true;
            break;
         default:
            this.out.write(page.M_2);
            break;
      }

      // The section starts on the current line and stays open until tag 41; x advances by 6.
      if(startsSection) {
         // 123 opens an expanded section, 40 a collapsed one
         this.C_2++;
         this.B_2[this.C_2] = this.b;
         this.C[this.C_2] = Integer.MAX_VALUE;
         boolean expanded = page.M_2 == 123;
         this.Code_11[this.C_2] = expanded;
         this.I_3[this.C_2] = expanded;
         this.Z_3 = page.M_2 == 123;
         this.I_4 = true;
         if(page.M_2 == 40) {
            this.a = 0;
         }

         this.d += 6;
      } else if(addsElement) {
         // Tag 85 is dropped entirely unless B.B_6 is set.
         if(page.M_2 == 85 && !B.B_6) {
            return;
         }

         // Inputs and tags 115 and 85 start a new line unless the previous tag was 62 or 60.
         // Inputs and tag 117 also reserve their label width first, breaking the line when it does
         // not fit, unless they follow 62.
         if((page.M_2 == 120 || page.M_2 == 115 || page.M_2 == 85) && B.ak_2 != 62 && B.ak_2 != 60) {
            this.endLine();
         }

         if((page.M_2 == 120 || page.M_2 == 117) && B.ak_2 != 62) {
            Font font;
            int labelWidth = (font = B.elementFont) != null && page.secondText != null ? font.stringWidth(page.secondText) : 0;
            if(this.d + labelWidth <= this.m_2) {
               this.d += labelWidth;
            } else {
               this.endLine();
            }
         }

         // After tag 62, an element gets the rest of the line when more than half of it is left;
         // otherwise it gets the full width. For example, m_2 200 at x 60 gives 140.
         int remaining = this.m_2 - this.d;
         int width = B.ak_2 == 62 && remaining > this.m_2 >> 1 ? remaining : this.m_2;
         Element element;
         if(page.M_2 != 99 && page.M_2 != 114) {
            if(page.M_2 == 115) {
               element = new Element(page.M_2, page.firstText, page.secondText, this.formAction, this.formCount, width, page.flag, page.N_2);
            } else {
               element = new Element(page.M_2, page.firstText, page.secondText, this.formAction, this.formCount, width, elementFlags);
            }
         } else {
            element = new Element(page.M_2, page.firstText, page.secondText, this.formAction, page.flag, this.formCount, width, (short)page.N_2);
         }

         element.Z_2 = page.ae_2;
         if(this.d + element.width(false) > this.m_2 && this.d > 0) {
            this.endLine();
         }

         if(page.M_2 == 105) {
            this.pendingElement = element;
         }

         // Tag 104 elements get no link, so navigation never stops on them.
         if(element.tag != 104) {
            element.link = this.linkCount;
            this.addLink(this.pageBuffer.size());
         }

         if(this.elementCount >= this.Code_4.length) {
            Element[] elements = new Element[this.Code_4.length + 10];
            System.arraycopy(this.Code_4, 0, elements, 0, this.Code_4.length);
            this.Code_4 = elements;
         }

         this.Code_4[this.elementCount] = element;
         element.index = this.elementCount;
         this.out.write(page.M_2);
         this.out.writeShort(this.elementCount);
         this.elementCount++;
         this.growLine(element.height());
         this.d += element.width(false);
         // An input ends its line unless p_2 is set, as it is on the start page.
         if(page.M_2 == 120 && !this.p_2) {
            this.endLine();
         }

         if(element.tag != 104) {
            this.e_3[this.lastLink] = this.b;
            this.c[this.lastLink] = this.pageBuffer.size();
         }

         if(page.M_2 != 104) {
            this.J_3 = true;
         }
      }

      B.ak_2 = page.M_2;
   }

   /**
    * Finishes the current line; it returns at once when the line is empty (d == 0). It adds
    * spacing o, sets x from the alignment, advances b, records where the next line starts and
    * writes font and colour again, so any line can be drawn on its own.
    */
   private void endLine() throws IOException {
      if(this.d == 0) {
         return;
      }

      int indent = 0;
      int nextIndent = 0;
      int sectionStart = this.C_2 >= 0 ? this.B_2[this.C_2] : Integer.MAX_VALUE;
      int sectionEnd = this.C_2 >= 0 ? this.C[this.C_2] : -1;
      // Lines after a section's first line and up to its end are indented by 6, and the next line
      // starts at 6.
      if(this.b > sectionStart && this.b <= sectionEnd && sectionStart != sectionEnd) {
         indent = 6;
         nextIndent = 6;
      }

      if(this.d > this.n) {
         this.n = this.d;
      }

      this.fontWritten = false;
      this.I_5[this.b] += this.o;
      if(!this.I_4 || this.b > sectionStart) {
         // Centring: with m_2 200, width 80 and indent 0, the line starts at (200 - 80) >> 1 = 60;
         // right alignment gives 120.
         switch(this.alignment) {
            case 0:
               this.Z_2[this.b] = indent;
               break;
            case 1:
               this.Z_2[this.b] = (short)(this.m_2 - this.d - indent >> 1) + indent;
               break;
            case 2:
               this.Z_2[this.b] = (short)(this.m_2 - this.d);
               break;
            default:
               break;
         }
      }

      this.e = nextIndent;
      this.d = this.e;
      // The first line of a nested 123 section makes the height of the enclosing section's first
      // line equal to its own.
      if(this.C_2 > 0 && this.b == this.B_2[this.C_2] && this.Z_3) {
         this.I_5[this.B_2[this.C_2 - 1]] += this.I_5[this.b] - this.I_5[this.B_2[this.C_2 - 1]];
      }

      this.b++;
      this.Code_20[this.b] = this.pageBuffer.size();
      if(this.J_3) {
         this.a++;
      }

      this.J_3 = false;
      this.B_4 = false;
      this.writeFontIfNeeded();
      if(this.out != null) {
         this.out.write(68);
         this.out.writeInt(this.currentColor);
      }
   }

   /**
    * Runs gc, then frees memory until needed bytes are free or Code_5.freeMemory(1) returns false.
    */
   public final void Code_16(int needed) {
      System.gc();
      long free = Runtime.getRuntime().freeMemory();
      for(boolean more = true; more && free < needed; more = this.Code_5.freeMemory(1), free = Runtime.getRuntime().freeMemory()) {
      }
   }

   /**
    * Creates count slots and fills the 13 built-ins from fontBase: 0 plain and 1 bold black; 2 and
    * 3 the same; 4 and 5 plain 0x808080 and 0x999999; 6 bold white; 7 plain and 8 bold 0x0049AA; 9
    * plain white; 10 bold 0xFF0000; 11 bold 0x00DD00; 12 bold centred black.
    */
   private void initFonts(int count) {
      this.f_3 = new int[count];
      this.fontAlign = new int[count];
      this.Code_25 = new Font[count];
      this.setFont(0, 0, this.fontBase);
      this.setFont(2, 0, 1 + this.fontBase);
      this.setFont(0, 0, 2 + this.fontBase);
      this.setFont(2, 0, 3 + this.fontBase);
      this.setFont(0, 8421504, 4 + this.fontBase);
      this.setFont(0, 10066329, 5 + this.fontBase);
      this.setFont(2, 16777215, 6 + this.fontBase);
      this.setFont(0, 18858, 7 + this.fontBase);
      this.setFont(2, 18858, 8 + this.fontBase);
      this.setFont(0, 16777215, 9 + this.fontBase);
      this.setFont(2, 16711680, 10 + this.fontBase);
      this.setFont(2, 56576, 11 + this.fontBase);
      this.setFont(18, 0, 12 + this.fontBase);
   }

   /**
    * Places as many words as fit between d and m_2 and writes them as one record: tag, 2-byte
    * pixel width, 2-byte byte length, UTF-8. When not all of the text fits, it recurses on the
    * rest, ending the line first when nothing fitted.
    */
   private void writeWrappedText(int tag, char[] text, int start, int length, boolean first) throws IOException {
      boolean sectionTitle = this.Z_3 && this.I_4 && this.b == this.B_2[this.C_2];
      if(this.B_4) {
         return;
      }

      // A space at the start of a line is dropped.
      if(this.d == this.e && text[start] == ' ') {
         start++;
         length--;
      }

      // number of characters that fit on the current line
      int fitted;
      if(this.d < this.m_2) {
         fitted = length;
         int remaining = length;
         int pos = start;
         while(remaining > 0) {
            int word;
            if(text[pos] == ' ') {
               word = 1;
            } else {
               word = 0;
            }

            // A word runs to the next space or through a hyphen; for example, "well-known" is
            // measured as "well-" and then "known".
            for(; word < remaining && text[pos + word] != ' '; word++) {
               if(text[pos + word] == '-') {
                  word++;
                  break;
               }
            }

            int wordWidth = this.textWidth(text, pos, word);
            this.d += wordWidth;
            if(this.d > this.m_2) {
               // A word wider than a whole line is cut. With m_2 100, x 0 and a 20-character word
               // 250 wide, the first guess is 20 * 40 / 100 = 8 characters, then it is adjusted
               // one character at a time until it just fits.
               if(this.e + wordWidth > this.m_2) {
                  // the word is wider than a line, so it is split
                  this.d -= wordWidth;
                  int chars = word * (this.m_2 * 100 / wordWidth) / 100;
                  int charsWidth = this.textWidth(text, pos, chars);
                  while(this.d + charsWidth < this.m_2) {
                     charsWidth += this.textWidth(text, pos + chars, 1);
                     chars++;
                  }

                  for(; this.d + charsWidth > this.m_2; charsWidth -= this.textWidth(text, pos + chars, 1)) {
                     chars--;
                  }

                  this.d += charsWidth;
                  fitted = length - remaining + chars;
               } else {
                  // The word fits on a fresh line, so placement stops before it.
                  this.d -= wordWidth;
                  fitted = length - remaining;
               }

               break;
            }

            remaining -= word;
            pos += word;
         }
      } else {
         fitted = 0;
      }

      if(fitted > 0) {
         this.J_3 = true;
      }

      // Nothing fits: a section title stops taking text, and anything else moves to a new line and
      // tries again.
      if(fitted == 0) {
         if(sectionTitle) {
            this.B_4 = true;
            return;
         }

         this.endLine();
      } else {
         if(this.currentFont != -1 && this.Code_25 != null && this.Code_25[this.currentFont] != null) {
            this.growLine(B.lineHeight(this.Code_25[this.currentFont], this.d_2));
            this.alignment = this.fontAlign[this.currentFont];
         }

         // Only the first piece emits the font; endLine writes it again for the following lines.
         if(first) {
            this.writeFontIfNeeded();
         }

         this.out.write(tag);
         int bytes = B.encodeUtf8(text, start, fitted, this.scratch, 4, false);
         B.Code((short)this.textWidth(text, start, fitted), this.scratch, 0);
         B.Code((short)bytes, this.scratch, 2);
         this.out.write(this.scratch, 0, bytes + 4);
         start += fitted;
      }

      if(fitted < length && !sectionTitle) {
         this.writeWrappedText(tag, text, start, length - fitted, false);
      }
   }

   /**
    * The line keeps the tallest height placed on it.
    */
   private void growLine(int height) {
      this.I_5[this.b] = Math.max(this.I_5[this.b], (short)height);
   }

   /**
    * Opening writes tag 70 with action and method only when an action is set; closing writes tag
    * 102 only when a form is open, then clears the action.
    */
   private void writeForm(boolean open) throws IOException {
      if(open && this.formAction != null) {
         this.out.write(70);
         this.out.writeUTF(this.formAction);
         this.out.write(this.formMethod);
         return;
      }

      if(!open && this.formAction != null) {
         this.out.write(102);
         this.formAction = null;
      }
   }

   /**
    * Splits data into records of at most 2048 bytes. Each record starts with the counter B.t_2 (4
    * bytes), the value 4 and a 2-byte length; the digest covers all seven header bytes and the
    * data, but only bytes 4 to 6 of the header are sent. Each part passes through B.C_4.Code
    * before B.Code_9.write. For example, 5000 bytes go as 2048, 2048 and 904 and advance B.t_2 by
    * three.
    */
   public static void Code(byte[] data, int offset, int length) throws IOException {
      if(length == 0) {
         return;
      }

      // sent in records of at most 2048 bytes, each followed by a 32-byte digest
      if(length > 2048) {
         Code(data, offset, 2048);
         Code(data, offset + 2048, length - 2048);
         return;
      }

      byte[] header;
      (header = new byte[32])[0] = (byte)(B.t_2 >> 24);
      header[1] = (byte)(B.t_2 >> 16);
      header[2] = (byte)(B.t_2 >> 8);
      header[3] = (byte)B.t_2;
      B.t_2++;
      header[4] = 4;
      header[5] = (byte)(length >> 8);
      header[6] = (byte)length;
      B.requestDigest.updateDigest(header, 0, 7);
      B.C_4.Code(header, 4, 3);
      B.Code_9.write(header, 4, 3);
      B.requestDigest.updateDigest(data, offset, length);
      B.C_4.Code(data, offset, length);
      B.Code_9.write(data, offset, length);
      B.requestDigest.finishDigest(header, 0);
      B.C_4.Code(header, 0, 32);
      B.Code_9.write(header);
   }

   /**
    * Signed byte at offset in the snapshot, or -1 outside it.
    */
   public final int byteAt(int offset) {
      if(this.Code_6 != null && offset >= 0 && offset < this.Code_6.length) {
         return this.Code_6[offset];
      }

      return -1;
   }

   /**
    * First link after offset whose line is visible. With wrap, it searches once more from the
    * start of the page.
    */
   public final int nextLink(int offset, boolean wrap) {
      if(this.c == null) {
         return -1;
      }

      for(int index = 0; index < this.linkCount; index++) {
         int link;
         if((link = this.b_2[index]) > offset && this.Code_13(this.C_3(link))) {
            return link;
         }
      }

      if(wrap) {
         return this.nextLink(0, false);
      }

      return -1;
   }

   /**
    * Last link before offset whose line is visible. With wrap, it searches once more from the end
    * of the snapshot.
    */
   public final int previousLink(int offset, boolean wrap) {
      for(int index = this.linkCount - 1; index >= 0; index--) {
         int link;
         if((link = this.b_2[index]) < offset && this.Code_13(this.C_3(link))) {
            return link;
         }
      }

      if(wrap && this.Code_6 != null) {
         return this.previousLink(this.Code_6.length, false);
      }

      return -1;
   }

   /**
    * Repeats the static initialiser's steps.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("Code");
      requestBuffer = new Buffer();
   }

   /**
    * Releases the shared buffer.
    */
   public static void staticSuperCleaningRoutine() {
      requestBuffer = null;
   }
}
