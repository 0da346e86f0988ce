/*
 * Holds the browser's global settings and traffic counters as static fields. Each instance plays
 * one of three roles, fixed by the constructor used: a reader of a tagged binary page stream, a
 * view that keeps history, selection and scroll over loaded Code pages, or a holder of the HMAC or
 * ChaCha state that handshake sets up. In the view, open starts a Code page, and pageReady later
 * pushes or replaces a back-list entry and restores selection and scroll. paint and the key
 * handlers walk the page's tagged byte buffer record by record with skip. Static helpers cover
 * UTF-8 and percent coding, record stores, resources, the numbered string table and the settings
 * record, where Z and load must use the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator;

/**
 * Final, and its no-argument constructor is private, so only handshake can create the digest and
 * cipher holders; the other two constructors build the stream reader and the view.
 */
public final class B {
   public static boolean A;
   public static boolean B_6;
   /**
    * When true, go records each typed address in store "eurls", newest first, keeping at most 10.
    */
   public static boolean rememberAddresses = true;
   /**
    * applySettings copies loadImages into this flag.
    */
   public static boolean imagesEnabled = true;
   public static boolean hideTightFont;
   public static boolean cacheIcons = true;
   public static boolean J_5 = true;
   public static boolean noBold;
   public static boolean M = true;
   public static boolean O;
   public static boolean mobileView;
   public static boolean loadImages = true;
   public static boolean T_2;
   public static boolean U_2;
   public static boolean showClock;
   public static boolean X_2;
   public static boolean Y;
   public static boolean canCall = true;
   public static boolean betterImages;
   public static boolean ab;
   public static boolean gatewayClosed;
   public static boolean ah_2;
   public static boolean at;
   public static boolean au;
   public static boolean av;
   public static boolean extraRetry;
   public static boolean pingFirst;
   public static boolean skipMemoryCheck;
   public static boolean x;
   public static int B_4;
   /**
    * applySettings passes this as the font size to Font.getFont; Z and load persist it.
    */
   public static int C_3;
   /**
    * pageReady compares D_2 against U and V to choose how to place the view on a freshly loaded
    * page, and back sets D_2 to U before re-fetching.
    */
   public static final int U = 1;
   public static final int V = 2;
   public static final int W = 3;
   /**
    * paint keeps this many pixels free at the right edge for the scrollbar and clips page content
    * short of it.
    */
   public static int scrollbarWidth = 4;
   public static int ak_2;
   public static int al_2;
   public static int testedGateway;
   /**
    * These three default to -1 and are written and read back as ints by Z and load.
    */
   public static int d_2 = -1;
   public static int e_4 = -1;
   public static int g_2 = -1;
   public static int zoneHours;
   public static int zoneMinutes;
   public static int k_2;
   public static int l_2;
   public static int t_2;
   public static byte logoVersion;
   public static byte skinVersion;
   public static long totalMemory;
   public static long freeMemory;
   /**
    * handshake adds 66 to bytesSent: the 2 header bytes and the 32-byte key it writes, plus the
    * 32-byte key it reads. flushEncrypted adds each payload plus 35 bytes for every started
    * 2048-byte block.
    */
   public static long bytesSent;
   public static long bytesReceived;
   /**
    * Gateway address: handshake runs only when it starts with "http". Z and load persist it.
    */
   public static String B_2;
   public static String[] Z_6;
   /**
    * Z and load persist slots 0 and 1; Code_5 returns any slot by index.
    */
   public static String[] Code_13 = new String[3];
   public static String C_6;
   public static String platform;
   public static String skinName;
   public static String J_2;
   public static String Z_9;
   public static String d_4 = "";
   public static String e_2 = "";
   public static String f_3 = "Browser";
   /**
    * An internal address of the form Z(id) builds and Code_9 recognises.
    */
   public static String g_3 = "o:A";
   public static String h_4;
   public static String i_3;
   public static String j_3;
   public static String k_3;
   public static String feedbackUrl;
   public static String supportUrl;
   public static String[] J = new String[100];
   /**
    * Bookmark list of Object[] entries. bookmark(n) reads an entry, follow swaps entries to
    * reorder them, yes removes them, and saveBookmarks writes the list to "bookmarks".
    */
   public static Vector Code_3 = new Vector();
   /**
    * Search engine entries are Object[]; engineField reads a slot, and submit treats slot 0 as a
    * URL template that contains "%s".
    */
   public static Vector I_13 = new Vector();
   public static Hashtable Code_4;
   public static Object[] I_16 = new Object[7];
   public static Image[] I_17 = new Image[3];
   public static Font textFont;
   public static Font elementFont;
   /**
    * Shared scratch buffer for decoding text runs in paint, locked through
    * synchronized(charBuffer); decodeUtf8 stops at its 8192-char capacity.
    */
   public static char[] charBuffer = new char[8192];
   public static Object Z_12 = new Object();
   /**
    * Colour table as 0xRRGGBB ints. paint takes slots 3 and 4 for the scrollbar track and thumb, 5
    * and 6 for the selection, and 7 for the overlay background.
    */
   public static int[] a_5 = {0x3060a0, 0x102850, 0xffffff, 0xdddddd, 0x3060a0, 0x3060a0, 0xffffff, 0x102850, 0xeeeeee, 0xffffff, 0xffffff, 0x808080};
   /**
    * startGatewayTest reallocates this with one slot per entry of Z_6.
    */
   public static int[] gatewayResults = new int[0];
   public static byte[] f_5;
   public static byte[] g_4;
   public static final IOException Code_19 = new IOException();
   public static Task Code_27;
   /**
    * Set only by handshake. Once it is non-null, later handshake calls return at once, and C_4
    * holds the matching cipher.
    */
   public static B requestDigest;
   public static B C_4;
   /**
    * encryptingStream records the caller's stream here.
    */
   public static OutputStream Code_9;
   /**
    * Filled lazily by I_2 from resource 0, with 150 slots indexed by the number that opens each
    * line.
    */
   private static String[] strings;

   // page stream
   public int M_2;
   /**
    * In the stream role, f and readHeader fill these fields. The view reuses M_2 for the history
    * size, N_2 for the history position, P_2 for the selected link's buffer offset (-1 when none)
    * and v_2 for the scroll offset, which is zero or negative.
    */
   public int N_2;
   public int O_2;
   public int P_2;
   public int textLength;
   public int fontColor;
   public int fontStyle;
   public String firstText;
   public String secondText;
   /**
    * Holds the textLength valid chars of the last text tag. f grows it to the text length plus 64
    * when a text is longer.
    */
   public char[] textChars = new char[64];
   public int ae_2;
   public boolean flag;
   public boolean ag;
   /**
    * True from construction until f reads tag 81, so a reading loop can stop on it.
    */
   public boolean moreTags;
   public DataInputStream Code_17;
   public int v_2;
   public int bufferSize;
   public int A_2;
   public int D_2;
   public int elementCount;
   public int imageCount;
   public int F_2;
   public int K_2;
   /**
    * The view constructor sets H_2 and K_2 to the screen width and height, and F_2 and G_2 to a
    * 2-pixel margin; paint starts each line at x = F_2.
    */
   public int G_2;
   public int H_2;
   public int partCount;
   public int L_2;
   public int initialLink;
   public String realAddress;

   // view
   public Code currentPage;
   public Object[] Code_14;
   public Element activeSelect;
   /**
    * Visited-page history, newest first, at most 30 entries, saved as "h1" by visited.
    */
   public Vector Z_11 = new Vector();
   private Screen canvas;
   /**
    * The page currently being fetched. pageReady, back and stateChanged clear it, and open cancels
    * it through Code_4 when a new load starts.
    */
   private Code loading;
   /**
    * Each entry is Object[]{page, selection Integer, scroll Integer}; slots 1 and 2 stay null
    * until pageReady records them when the user leaves the page.
    */
   Vector backList = new Vector();
   /**
    * Load mode for pageReady: 0 pushes a new entry, 1 (back) and 2 (reload or in-place refresh)
    * replace the entry at N_2, and mode 1 also skips the visited history.
    */
   private int mode;
   /**
    * back and reload store the selection and scroll here so that pageReady can reapply them after
    * the page reloads.
    */
   private int restoreSelection;
   private int restoreScroll;

   // digest and cipher
   private HMac digest;
   private ChaCha7539Engine cipher;

   private B() {
   }

   /**
    * Stream-reader role: moreTags starts true so that a reading loop runs until f meets tag 81.
    */
   public B(InputStream in) {
      this.Code_17 = new DataInputStream(in);
      this.moreTags = true;
   }

   /**
    * View role: P_2 = -1 starts with no link selected.
    */
   public B(Screen canvas, int width, int height) {
      this.canvas = canvas;
      this.H_2 = width;
      this.K_2 = height;
      this.F_2 = 2;
      this.G_2 = 2;
      this.P_2 = -1;
   }

   /**
    * Reads one tag record from Code_17 into the reader fields. A leading byte 43 sets ag and the
    * real tag follows. firstText, secondText, flag and ag are reset on every call, but N_2, O_2,
    * P_2 and the font fields keep their old values unless the tag writes them, so callers should
    * read only the fields that the tag sets. An unknown tag consumes just its tag byte.
    */
   public final void f() throws IOException {
      DataInputStream in = this.Code_17;
      this.firstText = null;
      this.secondText = null;
      this.flag = false;
      this.ag = false;
      int tag = in.readUnsignedByte();
      if(tag == 43) {
         this.ag = true;
         tag = in.readUnsignedByte();
      }

      this.M_2 = tag;
      switch(tag) {
         case 48:
            this.N_2 = in.readUnsignedByte();
            break;
         case 76:
         case 80:
         case 84:
         case 87:
         case 90:
         case 94:
         case 109:
            String text = in.readUTF();
            this.textLength = text.length();
            // Example: a 100-char text with a 64-char buffer allocates 164 chars, which leaves
            // room for later texts.
            if(this.textChars.length < this.textLength) {
               this.textChars = new char[this.textLength + 64];
            }

            text.getChars(0, this.textLength, this.textChars, 0);
            break;
         case 89:
            // The one-byte form reads unsigned (0..255) and the two-byte form at 121 reads a
            // signed short.
            this.P_2 = in.readUnsignedByte();
            break;
         case 121:
            this.P_2 = in.readShort();
            break;
         case 68:
         case 82:
            this.N_2 = in.readInt();
            break;
         case 70:
            this.firstText = in.readUTF();
            this.N_2 = in.readByte();
            this.secondText = in.readUTF();
            break;
         case 120:
            this.N_2 = in.readByte();
            this.firstText = in.readUTF();
            this.secondText = in.readUTF();
            break;
         case 99:
         case 114:
            this.N_2 = in.readShort();
            this.firstText = in.readUTF();
            this.secondText = in.readUTF();
            this.flag = in.readByte() != 0;
            break;
         case 115:
            this.firstText = in.readUTF();
            this.flag = in.readByte() != 0;
            this.N_2 = in.readShort();
            break;
         case 111:
            this.firstText = in.readUTF();
            this.secondText = in.readUTF();
            this.flag = in.readByte() != 0;
            break;
         case 37:
         case 77:
         case 85:
         case 104:
         case 105:
         case 112:
         case 117:
            this.firstText = in.readUTF();
            this.secondText = in.readUTF();
            break;
         case 73:
            this.N_2 = in.readShort();
            this.O_2 = in.readShort();
            this.P_2 = in.readUnsignedShort();
            // The fourth short is read and dropped only to keep the stream aligned for the next
            // tag.
            in.readShort();
            break;
         case 74:
         case 75:
            this.N_2 = in.readShort();
            this.O_2 = in.readShort();
            if(tag == 75) {
               this.P_2 = in.readUnsignedShort();
            }
            break;
         case 122:
            this.N_2 = in.readShort();
            break;
         case 83:
            this.fontStyle = in.readByte();
            this.fontColor = in.readInt();
            break;
         case 64:
            this.N_2 = in.readByte();
            this.O_2 = in.readByte();
            this.firstText = in.readUTF();
            break;
         case 65:
            this.secondText = in.readUTF();
            break;
         case 88:
            this.P_2 = in.readUnsignedShort();
            break;
         case 107:
            this.N_2 = in.readByte();
            this.firstText = in.readUTF();
            break;
         case 81:
            this.moreTags = false;
            break;
         default:
            break;
      }
   }

   /**
    * Reads the fixed page header field by field. The discarded reads must stay where they are,
    * because every later field is found only by its position.
    */
   public final void readHeader() throws IOException {
      DataInputStream in = this.Code_17;
      this.v_2 = in.readInt();
      in.readInt();
      this.A_2 = in.readUnsignedShort();
      this.D_2 = in.readUnsignedShort();
      this.elementCount = in.readUnsignedShort();
      this.imageCount = in.readUnsignedShort();
      this.F_2 = in.readUnsignedShort();
      this.bufferSize = in.readInt();
      in.readShort();
      this.H_2 = in.readShort();
      this.partCount = in.readShort();
      this.K_2 = in.readUnsignedShort();
      this.G_2 = in.readUnsignedShort();
      this.L_2 = in.readShort();
      this.initialLink = in.readUnsignedByte();
      this.realAddress = in.readUTF();
      in.readShort();
      in.readUTF();
   }

   public final void stateChanged(Code page) {
      // Only the page being loaded frees the loading slot, and only when its l equals 10; every
      // call refreshes the soft keys and repaints.
      if(page == this.loading && page.l == 10) {
         this.loading = null;
      }

      this.canvas.updateSoftKeys();
      this.canvas.repaint();
   }

   public final void openUrl(String url, boolean back, boolean reload, String referrer, String query, byte[] postData) {
      // back selects mode 1, so pageReady replaces the current history entry instead of pushing a
      // new one.
      this.open(url, back ? 1 : 0, reload, referrer, query, postData);
   }

   private void open(String url, int mode, boolean reload, String referrer, String query, byte[] postData) {
      // An earlier load still in flight is cancelled first, so at most one page is pending.
      if(this.loading != null) {
         this.loading.Code_4();
      }

      Code page = new Code(this.canvas, this, url, referrer, query, postData);
      this.loading = page;
      // mode is stored before load starts, because pageReady reads it when the page completes.
      this.mode = mode;
      try {
         page.load(reload);
      } catch (Exception ex) {
         // A failure is reported with string 63 for every address except the internal one whose
         // Code_9 id is 70.
         if(Code_9(url) != 70) {
            this.canvas.showError(B.I_2(63));
         }
      }

      this.canvas.repaint();
   }

   /**
    * Makes the pending page current. It saves the outgoing page's selection and scroll into its
    * entry, updates the back list according to mode, records the visit, and then places the
    * selection and scroll.
    */
   public final void pageReady() {
      Code page = this.loading;
      if(page == null) {
         return;
      }

      this.loading = null;
      // The position is saved only if the entry at N_2 still holds the current page.
      if(this.currentPage != null && this.N_2 < this.backList.size()) {
         Object[] entry = (Object[])this.backList.elementAt(this.N_2);
         if(entry[0] == this.currentPage) {
            entry[1] = new Integer(this.P_2);
            entry[2] = new Integer(this.v_2);
         }
      }

      int selection = this.restoreSelection;
      int scroll = this.restoreScroll;
      if(this.mode == 0) {
         // Mode 0 drops forward history. Example: with 5 entries and N_2 = 2, keep is 3, the list
         // is cut to 3 entries, the new page is appended, and N_2 becomes 3. When M_2 is 0, the
         // list is emptied first.
         int keep = this.M_2 == 0 ? 0 : this.N_2 + 1;
         this.backList.setSize(Math.min(keep, this.backList.size()));
         this.backList.addElement(new Object[]{page, null, null});
         this.N_2 = this.backList.size() - 1;
      } else {
         this.backList.setElementAt(new Object[]{page, null, null}, this.N_2);
      }

      if(this.mode != 1 && !page.I_3()) {
         this.visited(page);
      }

      this.M_2 = this.backList.size();
      this.currentPage = page;
      this.v_2 = 0;
      // The default selection is the first link, then nextLink is applied page.p more times,
      // stopping early if it returns -1.
      this.P_2 = page.nextLink(-1, false);
      for(int index = 0; index < page.p && this.P_2 != -1; index++) {
         this.P_2 = page.nextLink(this.P_2, false);
      }

      page.loadImages();
      // A back or reload restores the saved position when the saved offset is still a link, unless
      // D_2 is U and page.g_2 is positive.
      if(this.mode != 0 && !(this.D_2 == U && page.g_2 > 0) && page.linkIndex(selection) != -1) {
         this.v_2 = scroll;
         this.P_2 = selection;
      } else if((this.D_2 == U || this.D_2 == V) && this.A_2 >= 0 && this.A_2 <= page.b) {
         // Otherwise, when D_2 asks for a line, the top of line A_2 (J_2 minus I_5, since paint
         // puts the line bottom at J_2) is scrolled to, clamped to the page height minus the
         // screen height. Example: line top 500, page.J 600, K_2 300 gives v_2 = -300.
         this.v_2 = -Math.min(page.J_2[this.A_2] - page.I_5[this.A_2], Math.max(0, page.J - this.K_2));
         this.P_2 = page.nextLink(page.Code_20[this.A_2] - 1, false);
      }

      // D_2 and A_2 are one-shot requests and are cleared here, so the next load starts from the
      // defaults.
      this.D_2 = 0;
      this.A_2 = 0;
      this.canvas.updateSoftKeys();
      this.canvas.repaint();
   }

   /**
    * Moves the page to the front of the visited list. Any entries with the same full URL are
    * removed first, so each URL appears once.
    */
   private void visited(Code page) {
      String url = page.fullUrl(false);
      for(int index = this.Z_11.size() - 1; index >= 0; index--) {
         if(url.equals(((Object[])this.Z_11.elementAt(index))[0])) {
            this.Z_11.removeElementAt(index);
         }
      }

      Object[] item = new Object[14];
      item[0] = url;
      // The title falls back to the URL when page.title() returns null.
      item[1] = page.title() == null ? url : (String)page.Code_22[1];
      item[2] = page.Code_22[2];
      item[3] = "";
      item[5] = page.Code_22[5];
      item[6] = page.Code_22[6];
      this.Z_11.insertElementAt(item, 0);
      this.Z_11.setSize(Math.min(this.Z_11.size(), 30));
      Code.saveList("h1", this.Z_11);
   }

   /**
    * Returns the address of the page at a history index, or "" when the index is out of range.
    */
   public final String J(int index) {
      if(index < 0 || index >= this.backList.size()) {
         return "";
      }

      return ((Code)((Object[])this.backList.elementAt(index))[0]).Code_3();
   }

   /**
    * Ignores its argument and goes back, re-fetching internal pages.
    */
   public final void J(boolean unused) {
      this.back(true);
   }

   /**
    * Steps one entry back in history; nothing happens at the first entry or when N_2 is past the
    * end. The saved selection and scroll come from the entry, defaulting to -1 and 0.
    */
   private void back(boolean regenerate) {
      if(this.N_2 <= 0 || this.N_2 >= this.backList.size()) {
         return;
      }

      if(this.loading != null) {
         this.loading.Code_4();
         this.loading = null;
      }

      this.N_2--;
      Object[] entry = (Object[])this.backList.elementAt(this.N_2);
      Code page = (Code)entry[0];
      this.restoreSelection = entry[1] == null ? -1 : ((Integer)entry[1]).intValue();
      this.restoreScroll = entry[2] == null ? 0 : ((Integer)entry[2]).intValue();
      // The page is fetched again in mode 1 (with D_2 = U, so pageReady restores the position)
      // when ag is set, when the cached page has no buffer, or when regenerate is set and the
      // address is internal. Otherwise the cached page is shown directly, without pageReady.
      if(this.ag || page.Code_6 == null || regenerate && B.Code_9(page.Code_3()) != -1) {
         this.ag = false;
         this.D_2 = U;
         this.open(page.Code_3(), 1, false, page.Z_5, null, null);
         return;
      }

      this.currentPage = page;
      this.P_2 = this.restoreSelection;
      this.v_2 = this.restoreScroll;
      this.canvas.updateSoftKeys();
      this.canvas.repaint();
   }

   public final void reload(boolean reload) {
      // Reloads the page still loading if there is one, otherwise the current page, so one of the
      // two must be non-null. Mode 2 replaces the current entry, and the saved position is
      // reapplied in pageReady.
      Code page = this.loading != null ? this.loading : this.currentPage;
      this.restoreSelection = this.P_2;
      this.restoreScroll = this.v_2;
      this.open(page.Code_3(), 2, reload, page.Z_5, page.Z(), page.Code());
   }

   public final boolean canSavePage() {
      return this.currentPage != null && this.currentPage.canSave();
   }

   public final Code loading() {
      return this.loading;
   }

   public final void follow(String url) {
      // When the current page has h_2 set, the view goes back to the previous page before acting.
      if(this.currentPage != null && this.currentPage.h_2) {
         this.back(false);
      }

      Code page = this.currentPage;
      int id = Code_9(url);
      int index = page == null ? -1 : page.linkIndex(this.P_2);
      if(id == 81) {
         Vector typed = Code.loadList(true, "eurls", 0);
         if(typed == null) {
            this.canvas.edit(null);
         } else {
            this.canvas.choose(typed);
         }
      } else if(id == 84) {
         this.reload(true);
      } else if(id == 79) {
         this.openUrl(Z(106), false, false, null, null, null);
      } else if(id == 83) {
         B.Code(new Task(this.canvas, 26));
      } else if(id == 98 || id == 99) {
         // 98 moves the selected bookmark up and 99 moves it down, by swapping neighbours.
         // Example: index 3 with 98 swaps slots 3 and 2. The list is saved and redisplayed, and
         // the selection follows the moved bookmark through b_2[other].
         int other = id == 98 ? index - 1 : index + 1;
         Object bookmark = Code_3.elementAt(index);
         Code_3.setElementAt(Code_3.elementAt(other), index);
         Code_3.setElementAt(bookmark, other);
         saveBookmarks();
         this.open(Z(97), 2, false, null, null, null);
         this.P_2 = this.currentPage.b_2[other];
      } else if(id == 100) {
         this.openUrl(Z(103), false, false, null, null, null);
      } else if(url.startsWith("tel:") || url.startsWith("sms:")) {
         this.canvas.callUrl = url;
         int body = url.indexOf("body=");
         // Text after "body=" is percent-decoded, so "body=hi%20there" gives "hi there".
         this.canvas.smsText = body == -1 ? "" : Code(url.substring(body + 5), true, false);
         this.openUrl(Z(url.startsWith("tel:") ? 104 : 105), false, false, null, null, null);
      } else if(url.startsWith("fcb://")) {
         int slash = url.indexOf(47, 6);
         int option = Integer.parseInt(url.substring(slash + 1));
         for(int choice = 0; choice < this.activeSelect.optionCount; choice++) {
            this.activeSelect.selected[choice] = choice == option;
         }

         this.back(false);
      } else if(url.startsWith("setsrh:///")) {
         // The chosen engine index becomes the default search engine, and the settings are saved
         // before going back.
         l_2 = Integer.parseInt(url.substring(10));
         I_17[0] = null;
         Z();
         this.J(false);
      } else {
         this.openUrl(url, false, false, page == null ? null : page.Code_3(), null, null);
      }
   }

   /**
    * Remembers a typed address (deduplicated, newest first, at most 10) when rememberAddresses is
    * set, then opens it as a new page.
    */
   public final void go(String address) {
      if(rememberAddresses) {
         Vector typed = Code.loadList(true, "eurls", 0);
         if(typed == null) {
            typed = new Vector();
         }

         typed.removeElement(address);
         typed.insertElementAt(address, 0);
         typed.setSize(Math.min(typed.size(), 10));
         Code.saveList("eurls", typed);
      }

      this.openUrl(address, false, false, null, null, null);
   }

   /**
    * Confirms the pending action of a confirmation page.
    */
   public final void yes() {
      Code page = this.currentPage;
      if(page.confirmDelete) {
         // back must run first, because the bookmark to delete is taken from the selection
         // restored on the bookmark list page.
         this.back(false);
         int index = this.currentPage.linkIndex(this.P_2);
         if(index != -1) {
            Code_3.removeElementAt(index);
            saveBookmarks();
         }

         this.open(Z(97), 2, false, null, null, null);
      } else if(page.confirmCall || page.confirmSms) {
         try {
            // On failure the error is shown and the confirmation page stays open.
            this.canvas.midlet.platformRequest(this.canvas.callUrl);
         } catch (Exception ex) {
            this.canvas.showError(ex.getMessage());
            return;
         }

         if(Code_9(page.Code_3()) != -1) {
            this.J(false);
         }
      }
   }

   /**
    * Accepts the current internal page according to its id.
    */
   public final void ok() {
      Code page = this.currentPage;
      int id = Code_9(page.Code_3());
      if(id == 118) {
         for(int index = 0; index < this.activeSelect.optionCount; index++) {
            // Copies each checkbox state on the option page back into the select element that
            // opened it.
            this.activeSelect.selected[index] = page.Code_4[index].checked;
         }

         this.back(false);
      } else if(id == 117) {
         I_17[2] = null;
         byte[] picture = this.canvas.photo.data;
         this.canvas.photo = null;
         // Uploads the captured photo bytes as the body to "pu:", always reloading.
         this.openUrl("pu:", false, true, "", "", picture);
      } else if(id == 72 || id == 80 && al_2 == 0) {
         startGatewayTest();
         Code(new Task(this.canvas, 9));
      } else {
         al_2 = 0;
         this.J(false);
      }
   }

   /**
    * Activates the selected link: a link with an address is followed; otherwise the form element
    * whose index is stored after the tag byte at P_2 is acted on.
    */
   public final void fire() {
      Code page = this.currentPage;
      if(page == null || this.P_2 < 0 || page.Code_6 == null) {
         return;
      }

      String url = page.linkUrl(this.P_2);
      if(url != null) {
         this.follow(url);
         return;
      }

      Element element = page.Code_4[getShort(page.Code_6, this.P_2 + 1)];
      switch(element.tag) {
         case 99:
            element.checked = !element.checked;
            break;
         case 114:
            for(int index = 0; index < page.Code_4.length; index++) {
               Element other = page.Code_4[index];
               // A radio button clears every other radio with the same form and group, and only
               // the pressed one ends up checked.
               if(other != null && other.tag == 114 && other.form == element.form && other.group == element.group) {
                  other.checked = other == element;
               }
            }
            break;
         case 115:
            this.activeSelect = element;
            this.openUrl(Z(118), false, false, null, null, null);
            break;
         case 37:
         case 105:
         case 117:
            this.submit(element.form, element);
            break;
         default:
            this.canvas.edit(element);
            break;
      }

      this.canvas.repaint();
   }

   /**
    * Builds the query from every element of the given form. The action used is that of the last
    * element in the form, and the submission stops when the form has no action.
    */
   public final void submit(int form, Element pressed) {
      Code page = this.currentPage;
      StringBuffer query = new StringBuffer();
      String action = null;
      for(int index = 0; index < page.Code_4.length; index++) {
         Element element = page.Code_4[index];
         if(element != null && element.form == form) {
            element.query(query, pressed);
            action = element.action;
         }
      }

      if(action == null) {
         return;
      }

      String fields = query.toString();
      if(action.startsWith("goto:///") || action.startsWith("search:///")) {
         String words = Screen.queryValue(fields, "q");
         if(words == null || words.length() == 0) {
            return;
         }

         if(action.startsWith("goto:///")) {
            this.go(Code(words, true, false));
            return;
         }

         int engine = Integer.parseInt(action.substring(10));
         if(engine == -1) {
            engine = l_2;
         }

         if(engine < 0 || engine >= I_13.size()) {
            return;
         }

         String url = (String)engineField(engine, 0);
         int mark = url.indexOf("%s");
         // q is inserted still encoded. Example: template "x?q=%s" with q "a+b" gives "x?q=a+b".
         this.openUrl(url.substring(0, mark) + words + url.substring(mark + 2), false, false, null, null, null);
         return;
      }

      int method = 0;
      int forms = 0;
      byte[] buffer = page.Code_6;
      // Finds the form-th record with tag 70 (counting from 1). Its method byte follows the length
      // short and the string, at pos + 3 + length, which matches skip's pos + 4 + length.
      for(int pos = 0; pos < page.Code_20[page.b + 1]; pos = skip(buffer, pos)) {
         if(buffer[pos] == 70 && ++forms == form) {
            method = buffer[pos + 3 + getShort(buffer, pos + 1)];
            break;
         }
      }

      // Method 1 sends the fields as the request body; any other value appends them as a query.
      if(method == 1) {
         this.openUrl(action, false, false, page.Code_3(), null, fields.getBytes());
      } else {
         this.openUrl(action, false, false, page.Code_3(), fields, null);
      }
   }

   /**
    * Moves the selection to the next or previous link within reach, or scrolls by three quarters
    * of the screen. Example: K_2 = 320 gives a step of 240.
    */
   public final void move(boolean down) {
      Code page = this.currentPage;
      if(page == null || page.Code_6 == null) {
         return;
      }

      int step = this.K_2 * 3 / 4;
      int from = this.P_2;
      if(from < 0) {
         int line = page.lineAtY(this.v_2 - (down ? 0 : this.K_2));
         // With no selection, the search starts from the line that lineAtY returns: just before
         // its start when moving down, or at its end when moving up. When no line is found, the
         // whole buffer is searched.
         from = line == -1 ? (down ? -1 : page.Code_6.length) : page.Code_20[line + (down ? 0 : 1)] - (down ? 1 : 0);
      }

      int next = down ? page.nextLink(from, false) : page.previousLink(from, false);
      if(next != -1) {
         int line = page.C_3(next);
         int bottom = page.J_2[line] + this.v_2;
         int top = bottom - page.I_5[line];
         // The candidate is taken only if it lies within one step of the screen. The view then
         // scrolls just far enough to show its line.
         if(down ? top < this.K_2 + step : bottom > -step) {
            this.P_2 = next;
            if(bottom > this.K_2) {
               this.v_2 -= bottom - this.K_2;
            } else if(top < 0) {
               this.v_2 -= top;
            }

            this.canvas.repaint();
            return;
         }
      }

      int scroll = this.v_2 + (down ? -step : step);
      // The scroll is clamped between the page end and 0. Example: page.J 1000, K_2 320, v_2 -600
      // moving down gives -840, clamped to -680.
      this.v_2 = Math.min(0, Math.max(scroll, Math.min(0, this.K_2 - page.J)));
      if(this.P_2 != -1) {
         int line = page.C_3(this.P_2);
         // A selection whose line has left the screen is dropped.
         if(page.J_2[line] + this.v_2 < 0 || page.J_2[line] - page.I_5[line] + this.v_2 > this.K_2) {
            this.P_2 = -1;
         }
      }

      this.canvas.repaint();
   }

   /**
    * Fires the link marked with the given access key. A marker byte of 224 or more maps to value -
    * 192, and one from 160 to 223 maps to value - 128; the link must start on the byte right after
    * the marker.
    */
   public final boolean accessKey(int key) {
      Code page = this.currentPage;
      if(page == null || page.Code_6 == null) {
         return false;
      }

      byte[] buffer = page.Code_6;
      int end = page.Code_20[page.b + 1];
      for(int pos = 0; pos < end; pos = skip(buffer, pos)) {
         int value = buffer[pos] & 0xff;
         if(value >= 160 && (value >= 224 ? value - 192 : value - 128) == key) {
            int link = page.nextLink(pos, false);
            if(link == pos + 1) {
               this.P_2 = link;
               this.fire();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the offset of the record after the one at pos. Record sizes must match the page
    * buffer layout, because paint, submit and accessKey all step through it this way. Example: a
    * tag-84 text with 10 bytes of UTF-8 at 0 ends at 15 (1 tag, 2 width, 2 length, 10 data).
    * Unknown tags, including the access-key markers, take one byte.
    */
   public static int skip(byte[] buffer, int pos) {
      int tag = buffer[pos] & 0xff;
      switch(tag) {
         case 84:
            return pos + 5 + getShort(buffer, pos + 3);
         case 89:
            return pos + 2;
         case 121:
         case 122:
         case 37:
         case 85:
         case 99:
         case 104:
         case 105:
         case 112:
         case 114:
         case 115:
         case 117:
         case 120:
            return pos + 3;
         case 68:
         case 82:
         case 74:
            return pos + 5;
         case 75:
            return pos + 8;
         case 73:
            // Image records carry their data length as an int at pos + 8.
            return pos + 12 + getInt(buffer, pos + 8);
         case 76:
         case 80:
         case 87:
         case 90:
         case 94:
         case 109:
            return pos + 3 + getShort(buffer, pos + 1);
         case 70:
            return pos + 4 + getShort(buffer, pos + 1);
         default:
            return pos + 1;
      }
   }

   /**
    * Draws the visible lines of the current page below y = top, then the scrollbar. Code_20 gives
    * each line's start offset, J_2 its bottom and I_5 its height; v_2 shifts every line.
    */
   public final void paint(Graphics graphics, int top) {
      Code page = this.currentPage;
      int right = this.H_2 - scrollbarWidth;
      graphics.setColor(this == this.canvas.overlay ? a_5[7] : 0xffffff);
      graphics.fillRect(0, top, this.H_2, this.K_2);
      if(page == null || page.Code_6 == null || page.Code_20 == null) {
         return;
      }

      byte[] buffer = page.Code_6;
      int selectionEnd = -1;
      int link = page.linkIndex(this.P_2);
      if(link != -1) {
         selectionEnd = page.c[link];
      }

      for(int line = 0; line <= page.b && line + 1 < page.Code_20.length; line++) {
         int end = page.Code_20[line + 1];
         int bottom = top + this.v_2 + page.J_2[line];
         int height = page.I_5[line];
         // Lines that are empty, rejected by Code_13, above the viewport or zero high are skipped,
         // and drawing stops at the first line below the viewport.
         if(end <= page.Code_20[line] || !page.Code_13(line) || bottom < top || height == 0) {
            continue;
         }

         if(bottom - height > top + this.K_2) {
            break;
         }

         graphics.setClip(0, top, right, this.K_2);
         int x = this.F_2 + page.Z_2[line];

         Font font = textFont;
         int color = 0;
         boolean visited = false;
         // With page.a_3 set, every line spanned by the selected link is highlighted as a whole,
         // from the link's line to the line of its last byte.
         boolean wholeLine = page.a_3 && this.P_2 >= 0 && line >= page.C_3(this.P_2) && line <= page.C_3(Math.max(this.P_2, selectionEnd - 1));
         if(wholeLine) {
            graphics.setColor(page.h_3);
            graphics.fillRect(0, bottom - height, right, height);
         }

         for(int pos = page.Code_20[line]; pos < end; pos = skip(buffer, pos)) {
            int tag = buffer[pos] & 0xff;
            boolean selected = pos >= this.P_2 && pos < selectionEnd;
            int index;
            switch(tag) {
               case 89:
               case 121:
                  // A font switch picks the font and colour by a one-byte or two-byte index and is
                  // ignored when the index is out of range.
                  index = tag == 89 ? buffer[pos + 1] & 0xff : getShort(buffer, pos + 1);
                  if(index < page.Code_25.length && page.Code_25[index] != null) {
                     font = page.Code_25[index];
                     color = page.f_3[index];
                  }
                  break;
               case 68:
                  if(!wholeLine && this != this.canvas.overlay) {
                     graphics.setColor(getInt(buffer, pos + 1));
                     graphics.fillRect(x, bottom - height, this.H_2 - x, height);
                  }
                  break;
               case 76:
               case 80:
               case 87:
               case 90:
               case 94:
               case 109:
                  // A link-start tag marks the text that follows as visited when the canvas knows
                  // its address; tag 69 ends that.
                  visited = this.canvas.visited(page.linkUrl(pos), null) != null;
                  break;
               case 69:
                  visited = false;
                  break;
               case 84:
                  int width = getShort(buffer, pos + 1);
                  int count;
                  // The shared charBuffer is locked while decoding, since other callers use the
                  // same array.
                  synchronized(charBuffer) {
                     count = decodeUtf8(buffer, pos + 5, getShort(buffer, pos + 3), charBuffer);
                  }

                  if(selected && !wholeLine) {
                     graphics.setColor(a_5[5]);
                     graphics.fillRect(x, bottom - font.getHeight(), width, font.getHeight());
                  }

                  graphics.setFont(font);
                  graphics.setColor(selected ? (wholeLine ? page.i_2 : a_5[6]) : visited ? page.f_3[page.Code_25.length - 5] : color);
                  graphics.drawChars(charBuffer, 0, count, x, bottom - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                  x += width;
                  break;
               case 73:
               case 75:
                  int imageWidth = getShort(buffer, pos + 1);
                  int imageHeight = getShort(buffer, pos + 3);
                  int flags = buffer[pos + 7];
                  Image image = page.loadImage(getShort(buffer, pos + 5));
                  // Image flags: 16 right-aligns the image and leaves x unchanged, 32 centres it
                  // vertically, 4 hides it while selected, 8 shows it only while selected, and tag
                  // 75 adds a 4-pixel gap unless flag 2 is set.
                  int left = (flags & 16) != 0 ? right - imageWidth - 2 : x;
                  if(image != null && ((flags & 4) == 0 || !selected) && ((flags & 8) == 0 || selected)) {
                     graphics.drawImage(image, left, bottom - ((flags & 32) != 0 ? height + imageHeight >> 1 : imageHeight), Graphics.TOP | Graphics.LEFT);
                  }

                  if(selected && !wholeLine) {
                     graphics.setColor(a_5[5]);
                     graphics.drawRect(left, bottom - imageHeight, imageWidth - 1, imageHeight - 1);
                  }

                  if((flags & 16) == 0) {
                     x += imageWidth + (tag == 75 && (flags & 2) == 0 ? 4 : 0);
                  }
                  break;
               case 74:
                  graphics.setColor(0x808080);
                  graphics.drawRect(x, bottom - getShort(buffer, pos + 3), getShort(buffer, pos + 1) - 1, getShort(buffer, pos + 3) - 1);
                  x += getShort(buffer, pos + 1);
                  break;
               case 82:
                  graphics.setColor(getInt(buffer, pos + 1));
                  graphics.fillRect(this.F_2, bottom - 2, right - this.F_2 * 2, 1);
                  break;
               case 122:
                  x += getShort(buffer, pos + 1);
                  break;
               case 37:
               case 85:
               case 99:
               case 105:
               case 112:
               case 114:
               case 115:
               case 117:
               case 120:
                  Element element = page.Code_4[getShort(buffer, pos + 1)];
                  element.paint(graphics, x, bottom, pos == this.P_2);
                  // The clip is reset because an element may change it while painting itself.
                  graphics.setClip(0, top, right, this.K_2);
                  x += element.width(false);
                  break;
               default:
                  // Access-key markers from 225 to 249 are drawn as their key character at the
                  // right edge.
                  if(tag >= 225 && tag < 250) {
                     graphics.setFont(elementFont);
                     graphics.setColor(0x808080);
                     graphics.drawChar((char)(tag - 192), right - elementFont.charWidth('0') - 1, bottom - elementFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                  }
                  break;
            }
         }

         // Every section whose B_2 equals line + 1 gets a 4x4 box beside this line, filled when
         // its Code_11 flag is false.
         for(int section = 0; section <= page.C_2; section++) {
            if(page.B_2[section] == line + 1) {
               graphics.setColor(0x808080);
               graphics.drawRect(right - 7, bottom - height / 2 - 3, 4, 4);
               if(!page.Code_11[section]) {
                  graphics.fillRect(right - 7, bottom - height / 2 - 3, 4, 4);
               }
            }
         }
      }

      graphics.setClip(0, top, this.H_2, this.K_2);
      if(page.J > this.K_2) {
         graphics.setColor(a_5[3]);
         graphics.fillRect(right, top, scrollbarWidth, this.K_2);
         graphics.setColor(a_5[4]);
         // Thumb position and length scale with the page height. Example: K_2 300, J 1200, v_2
         // -600 puts the thumb at top + 150 with a height of 75, never less than 4.
         graphics.fillRect(right, top - this.v_2 * this.K_2 / page.J, scrollbarWidth, Math.max(4, this.K_2 * this.K_2 / page.J));
      }
   }

   // digest and cipher of the request records
   public final void updateDigest(byte[] data, int offset, int length) {
      // Valid only on the requestDigest instance from handshake.
      this.digest.update(data, offset, length);
   }

   public final void finishDigest(byte[] out, int offset) {
      this.digest.doFinal(out, offset);
   }

   public final void Code(byte[] data, int offset, int length) {
      // Encrypts in place. The ChaCha keystream advances with every call, so bytes must be passed
      // in stream order and each byte only once.
      this.cipher.processBytes(data, offset, length, data, offset);
   }

   /**
    * Runs an X25519 key exchange with the gateway once. It POSTs bytes 0 and 2 with the 32-byte
    * public key, reads the gateway's 32-byte key, and derives an HMAC-SHA256 key and a ChaCha key
    * from the shared secret. Any failure propagates and leaves requestDigest null, so the next
    * call tries again.
    */
   public static void handshake() throws IOException {
      if(requestDigest != null || !B_2.startsWith("http")) {
         return;
      }

      X25519KeyPairGenerator generator = new X25519KeyPairGenerator();
      generator.init(new X25519KeyGenerationParameters(new SecureRandom()));
      AsymmetricCipherKeyPair pair = generator.generateKeyPair();
      HttpConnection connection = (HttpConnection)Connector.open(B_2, Connector.READ_WRITE, !Screen.noTimeouts);
      DataInputStream in = null;
      try {
         connection.setRequestMethod("POST");
         DataOutputStream out = connection.openDataOutputStream();
         out.writeByte(0);
         out.writeByte(2);
         out.write(((X25519PublicKeyParameters)pair.getPublic()).getEncoded());
         out.close();
         in = connection.openDataInputStream();
         byte[] key = new byte[32];
         in.readFully(key);
         byte[] secret = new byte[32];
         X25519Agreement agreement = new X25519Agreement();
         agreement.init((X25519PrivateKeyParameters)pair.getPrivate());
         agreement.calculateAgreement(new X25519PublicKeyParameters(key, 0), secret, 0);
         B digest = new B();
         digest.digest = new HMac(new SHA256Digest());
         digest.digest.init(new KeyParameter(hash(secret, 'm')));
         B cipher = new B();
         cipher.cipher = new ChaCha7539Engine();
         cipher.cipher.init(true, new ParametersWithIV(new KeyParameter(hash(secret, 'c')), new byte[12]));
         t_2 = 0;
         // C_4 is assigned before requestDigest, so once requestDigest is set the cipher is
         // already in place.
         C_4 = cipher;
         requestDigest = digest;
         bytesSent += 66;
      } finally {
         close(in);
         connection.close();
      }
   }

   /**
    * Derives a 32-byte key as SHA-256 of the secret followed by one label byte; 'm' and 'c' give
    * separate MAC and cipher keys from the same secret.
    */
   private static byte[] hash(byte[] secret, char kind) {
      SHA256Digest sha = new SHA256Digest();
      sha.update(secret, 0, secret.length);
      sha.update((byte)kind);
      byte[] out = new byte[32];
      sha.doFinal(out, 0);
      return out;
   }

   /**
    * Records the caller's stream and hands out the shared, emptied Code.requestBuffer. The caller
    * writes into it and then calls flushEncrypted.
    */
   public static OutputStream encryptingStream(OutputStream stream) {
      Code_9 = stream;
      Code.requestBuffer.reset();
      return Code.requestBuffer;
   }

   /**
    * Passes the buffered request to Code.Code and counts the bytes. Example: 5000 bytes span 3
    * blocks of 2048, so 5000 + 105 is added.
    */
   public static void flushEncrypted(boolean unused) throws IOException {
      int size = Code.requestBuffer.size();
      Code.Code(Code.requestBuffer.bytes(), 0, size);
      bytesSent += size + (size + 2047) / 2048 * 35;
      Code.requestBuffer.reset();
   }

   /**
    * Marks a new test run and clears the per-gateway results, one slot for each entry of Z_6.
    */
   public static void startGatewayTest() {
      at = true;
      al_2 = 1;
      testedGateway = 0;
      gatewayResults = new int[Z_6.length];
   }

   /**
    * Parses resource 0 on first use. Each UTF-8 line reads "number text", so "12 Hello" stores
    * "Hello" in slot 12. Lines without a space after the number are ignored, numbers must be below
    * 150, and missing entries return "".
    */
   public static String I_2(int n) {
      if(strings == null) {
         strings = new String[150];
         byte[] data = Code_7(0);
         char[] text = new char[data.length];
         int count = decodeUtf8(data, 0, data.length, text);
         int start = 0;
         for(int pos = 0; pos <= count; pos++) {
            if(pos == count || text[pos] == '\n') {
               String line = new String(text, start, pos - start);
               int space = line.indexOf(' ');
               if(space > 0) {
                  strings[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
               }

               start = pos + 1;
            }
         }
      }

      return strings[n] == null ? "" : strings[n];
   }

   /**
    * Replaces only the first "%s" in string n.
    */
   public static String text(int n, String text) {
      String value = I_2(n);
      int mark = value.indexOf("%s");
      return mark == -1 ? value : value.substring(0, mark) + text + value.substring(mark + 2);
   }

   public static String Code_5(int n) {
      return Code_13[n];
   }

   /**
    * Builds a three-character internal address; Code_9 reverses it, so Code_9(Z(97)) is 97.
    */
   public static String Z(int id) {
      return "o:" + (char)id;
   }

   public static int Code_9(String url) {
      if(url != null && url.length() == 3 && url.startsWith("o:")) {
         return url.charAt(2);
      }

      return -1;
   }

   /**
    * Collapses each run of chars at or below space into a single space and trims the result, so "
    * a\n\n b " becomes "a b".
    */
   public static String tidyTitle(String title) {
      StringBuffer buffer = new StringBuffer();
      for(int pos = 0; pos < title.length(); pos++) {
         char ch = title.charAt(pos);
         if(ch > ' ') {
            buffer.append(ch);
         } else if(buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' ') {
            buffer.append(' ');
         }
      }

      return buffer.toString().trim();
   }

   public static String I_4(String url) {
      if(url != null && url.startsWith("http://")) {
         return url.substring(7);
      }

      return url;
   }

   /**
    * With encode set, converts the text to UTF-8 and percent-encodes it. Letters, digits and
    * "-_.~" are always kept; when value is false, other printable ASCII except '%' and '+' is kept
    * too, so "a b" becomes "a%20b". Without encode, it decodes: "%XX" becomes a byte and '+' a
    * space, so "caf%C3%A9" becomes "café". A '%' with fewer than two chars after it stays literal.
    */
   public static String Code(String text, boolean value, boolean encode) {
      if(text == null) {
         return null;
      }

      StringBuffer buffer = new StringBuffer();
      // Three bytes per char is enough in both directions, because neither path writes more than
      // three bytes for one char.
      byte[] bytes = new byte[text.length() * 3];
      if(encode) {
         char[] chars = text.toCharArray();
         int count = encodeUtf8(chars, 0, chars.length, bytes, 0, false);
         for(int pos = 0; pos < count; pos++) {
            int ch = bytes[pos] & 0xff;
            if(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || "-_.~".indexOf(ch) != -1
                  || !value && ch > ' ' && ch < 127 && ch != '%' && ch != '+') {
               buffer.append((char)ch);
            } else {
               buffer.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
            }
         }

         return buffer.toString();
      }

      int count = 0;
      for(int pos = 0; pos < text.length(); pos++) {
         char ch = text.charAt(pos);
         if(ch == '%' && pos + 2 < text.length()) {
            bytes[count++] = (byte)Integer.parseInt(text.substring(pos + 1, pos + 3), 16);
            pos += 2;
         } else if(ch == '+') {
            bytes[count++] = 32;
         } else {
            count += encodeUtf8(new char[]{ch}, 0, 1, bytes, count, false);
         }
      }

      char[] chars = new char[count];
      return new String(chars, 0, decodeUtf8(bytes, 0, count, chars));
   }

   public static boolean hasField(String query, String key) {
      return Screen.queryValue(query, key) != null;
   }

   /**
    * Returns null when reading the property throws.
    */
   public static String systemProperty(String property) {
      try {
         return System.getProperty(property);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Returns every record of the store in ascending record ID order, sorting with a selection sort
    * because the enumeration order is not defined. A missing store gives an empty vector.
    */
   public static Vector readStore(String store) {
      Vector records = new Vector();
      RecordStore records0 = null;
      try {
         records0 = RecordStore.openRecordStore(store, false);
         RecordEnumeration ids = records0.enumerateRecords(null, null, false);
         int[] order = new int[ids.numRecords()];
         for(int index = 0; index < order.length; index++) {
            order[index] = ids.nextRecordId();
         }

         for(int index = 0; index < order.length; index++) {
            int smallest = index;
            for(int other = index + 1; other < order.length; other++) {
               if(order[other] < order[smallest]) {
                  smallest = other;
               }
            }

            int id = order[smallest];
            order[smallest] = order[index];
            order[index] = id;
            records.addElement(records0.getRecord(id));
         }
      } catch (Exception ex) {
      } finally {
         close(records0);
      }

      return records;
   }

   private static void close(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Replaces the store's whole content: the old store is deleted (a missing one is ignored), then
    * the records are added in vector order, so readStore returns them in the same order.
    */
   public static boolean writeStore(String store, String unused, Vector records) {
      RecordStore records0 = null;
      try {
         try {
            RecordStore.deleteRecordStore(store);
         } catch (Exception ex) {
         }

         records0 = RecordStore.openRecordStore(store, true);
         for(int index = 0; index < records.size(); index++) {
            byte[] record = (byte[])records.elementAt(index);
            records0.addRecord(record, 0, record.length);
         }

         return true;
      } catch (Exception ex) {
         return false;
      } finally {
         close(records0);
      }
   }

   /**
    * Overwrites the record with the given ID. If that fails, the data is added as a new record and
    * its new ID is returned; -1 means the store could not be opened.
    */
   public static int Code(int record, byte[] data, String store, boolean unused) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(store, true);
         try {
            records.setRecord(record, data, 0, data.length);
            return record;
         } catch (Exception ex) {
            return records.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
         return -1;
      } finally {
         close(records);
      }
   }

   public static Image recordImage(int record) {
      byte[] data = record(record);
      return data == null ? null : Task.createImage(data, 0, data.length);
   }

   /**
    * Reads one record from store "b" and returns null on any failure.
    */
   public static byte[] record(int record) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore("b", false);
         return records.getRecord(record);
      } catch (Exception ex) {
         return null;
      } finally {
         close(records);
      }
   }

   public static DataInputStream resourceStream(int n) {
      return new DataInputStream(new ByteArrayInputStream(Code_7(n)));
   }

   /**
    * Reads the resource named "/" + n in 512-byte chunks; a read error yields the bytes gathered
    * so far.
    */
   public static byte[] Code_7(int n) {
      InputStream in = B.class.getResourceAsStream("/" + n);
      Buffer out = new Buffer();
      try {
         byte[] buffer = new byte[512];
         for(int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
         }
      } catch (Exception ex) {
      } finally {
         close(in);
      }

      return out.toByteArray();
   }

   public static Image resourceImage(int n) {
      byte[] data = Code_7(n);
      return Image.createImage(data, 0, data.length);
   }

   public static Object[] bookmark(int n) {
      return (Object[])Code_3.elementAt(n);
   }

   /**
    * Returns the first list entry whose slot 0 equals url, or -1.
    */
   public static int indexOf(String url, Vector list, int unused) {
      for(int index = 0; index < list.size(); index++) {
         if(url.equals(((Object[])list.elementAt(index))[0])) {
            return index;
         }
      }

      return -1;
   }

   public static Object engineField(int engine, int field) {
      return ((Object[])I_13.elementAt(engine))[field];
   }

   /**
    * Gives one truncated decimal place: 1536 gives "1.5 KB" and 1100 gives "1.0 KB".
    */
   public static String formatBytes(long bytes) {
      if(bytes < 1024) {
         return bytes + " B";
      }

      return bytes / 1024 + "." + bytes % 1024 * 10 / 1024 + " KB";
   }

   /**
    * Caps a requested buffer at half the free heap with a floor of 1000. Example: size 50000 with
    * 40000 free gives 20000.
    */
   public static int bufferSize(int size) {
      return (int)Math.max(1000, Math.min(size, Runtime.getRuntime().freeMemory() / 2));
   }

   /**
    * Copies into a new array of the given size, cutting or zero-filling as needed.
    */
   public static int[] Code(int[] array, int size) {
      int[] grown = new int[size];
      System.arraycopy(array, 0, grown, 0, Math.min(size, array.length));
      return grown;
   }

   public static int lineHeight(Font font, boolean tight) {
      // Adds 2 pixels of line spacing unless tight is requested or U_2 is set.
      return font.getHeight() + (tight || U_2 ? 0 : 2);
   }

   public static int Code(Font font, char[] text, int start, int length, boolean tight) {
      return font.charsWidth(text, start, length);
   }

   /**
    * Shortens the text one char at a time until it plus the suffix (default "...") fits; the
    * result may be only the suffix.
    */
   public static String truncate(Font font, String text, int width, boolean tight, String suffix) {
      if(font.stringWidth(text) <= width) {
         return text;
      }

      String end = suffix == null ? "..." : suffix;
      int length = text.length();
      while(length > 0 && font.substringWidth(text, 0, length) + font.stringWidth(end) > width) {
         length--;
      }

      return text.substring(0, length) + end;
   }

   /**
    * Writes 1 to 3 bytes per char and returns the count, so out needs 3 * length bytes of room.
    * Char 0 fails the first test and takes the two-byte form.
    */
   public static int encodeUtf8(char[] text, int start, int length, byte[] out, int offset, boolean unused) {
      int pos = offset;
      for(int index = start; index < start + length; index++) {
         char ch = text[index];
         if(ch > 0 && ch < 0x80) {
            out[pos++] = (byte)ch;
         } else if(ch < 0x800) {
            out[pos++] = (byte)(0xc0 | ch >> 6);
            out[pos++] = (byte)(0x80 | ch & 0x3f);
         } else {
            out[pos++] = (byte)(0xe0 | ch >> 12);
            out[pos++] = (byte)(0x80 | ch >> 6 & 0x3f);
            out[pos++] = (byte)(0x80 | ch & 0x3f);
         }
      }

      return pos - offset;
   }

   /**
    * A lead byte of 0xE0 or more takes two following bytes, one of 0xC0 or more takes one, and any
    * other byte is copied as is. Example: 0xC3 0xA9 gives 0xE9. Decoding stops when out is full.
    */
   public static int decodeUtf8(byte[] data, int offset, int length, char[] out) {
      int count = 0;
      for(int pos = offset; pos < offset + length && count < out.length; ) {
         int ch = data[pos++] & 0xff;
         if(ch >= 0xe0 && pos + 1 < offset + length + 1) {
            ch = (ch & 0x0f) << 12 | (data[pos++] & 0x3f) << 6 | data[pos++] & 0x3f;
         } else if(ch >= 0xc0) {
            ch = (ch & 0x1f) << 6 | data[pos++] & 0x3f;
         }

         out[count++] = (char)ch;
      }

      return count;
   }

   /**
    * Writes the short big-endian.
    */
   public static void Code(short value, byte[] data, int offset) {
      data[offset] = (byte)(value >> 8);
      data[offset + 1] = (byte)value;
   }

   /**
    * Reads an unsigned big-endian 16-bit value, 0 to 65535.
    */
   public static int getShort(byte[] data, int offset) {
      return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
   }

   public static int getInt(byte[] data, int offset) {
      return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
   }

   /**
    * Blends one colour channel: alpha 255 gives value and 0 gives background. Example: alpha 128,
    * value 255, background 0 gives 128.
    */
   public static int Code(int alpha, int value, int background) {
      return (value * alpha + background * (255 - alpha)) / 255;
   }

   public static void Code(Task task) {
      new Thread(task).start();
   }

   /**
    * Waits up to time milliseconds or until wake is called on the same lock; an interrupt just
    * ends the wait.
    */
   public static void Code(Object lock, long time) {
      synchronized(lock) {
         try {
            lock.wait(time);
         } catch (InterruptedException ex) {
         }
      }
   }

   public static void wake(Object lock) {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   public static boolean I(String gateway) {
      // A gateway counts as secure when its address starts with "https" or "ssl".
      return gateway.startsWith("https") || gateway.startsWith("ssl");
   }

   public static void close(InputStream in) {
      try {
         in.close();
      } catch (Exception ex) {
      }
   }

   public static void saveBookmarks() {
      Code.saveList("bookmarks", Code_3);
   }

   /**
    * Must run after load or after any change to the font settings, to rebuild the fonts.
    * elementFont uses the small size when U_2 is set.
    */
   public static void applySettings() {
      imagesEnabled = loadImages;
      textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, C_3);
      elementFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, U_2 ? Font.SIZE_SMALL : C_3);
   }

   /**
    * Writes all persistent settings as one record in store "s". load reads the same fields in the
    * same order, so any field must be added or moved in both. Null strings are saved as "".
    */
   public static void Z() {
      Buffer record = new Buffer();
      DataOutputStream out = new DataOutputStream(record);
      try {
         out.writeBoolean(loadImages);
         out.writeBoolean(betterImages);
         out.writeBoolean(mobileView);
         out.writeBoolean(rememberAddresses);
         out.writeBoolean(showClock);
         out.writeBoolean(U_2);
         out.writeBoolean(O);
         out.writeBoolean(M);
         out.writeInt(C_3);
         out.writeInt(zoneHours);
         out.writeInt(zoneMinutes);
         out.writeInt(l_2);
         out.writeInt(g_2);
         out.writeInt(d_2);
         out.writeInt(e_4);
         out.writeByte(logoVersion);
         out.writeByte(skinVersion);
         out.writeLong(bytesReceived);
         out.writeLong(bytesSent);
         out.writeUTF(B_2);
         out.writeUTF(Code_13[0] == null ? "" : Code_13[0]);
         out.writeUTF(Code_13[1] == null ? "" : Code_13[1]);
         out.writeUTF(skinName == null ? "" : skinName);
         out.writeUTF(J_2 == null ? "" : J_2);
         Vector records = new Vector();
         records.addElement(record.toByteArray());
         writeStore("s", null, records);
      } catch (IOException ex) {
      }
   }

   /**
    * Restores the settings record. With no store the defaults stay. If the record is shorter than
    * expected, the fields read before the end keep their new values and the rest keep their old
    * ones, since the IOException is ignored.
    */
   public static void load() {
      Vector records = readStore("s");
      if(records.size() == 0) {
         return;
      }

      DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])records.elementAt(0)));
      try {
         loadImages = in.readBoolean();
         betterImages = in.readBoolean();
         mobileView = in.readBoolean();
         rememberAddresses = in.readBoolean();
         showClock = in.readBoolean();
         U_2 = in.readBoolean();
         O = in.readBoolean();
         M = in.readBoolean();
         C_3 = in.readInt();
         zoneHours = in.readInt();
         zoneMinutes = in.readInt();
         l_2 = in.readInt();
         g_2 = in.readInt();
         d_2 = in.readInt();
         e_4 = in.readInt();
         logoVersion = in.readByte();
         skinVersion = in.readByte();
         bytesReceived = in.readLong();
         bytesSent = in.readLong();
         B_2 = in.readUTF();
         Code_13[0] = in.readUTF();
         Code_13[1] = in.readUTF();
         skinName = in.readUTF();
         J_2 = in.readUTF();
      } catch (IOException ex) {
      }
   }
}
