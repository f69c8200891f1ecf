import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The launcher screen that runs before the game starts and after it quits. The start flow
 * downloads ads from the server named by the JAD property AdServer-URL, caches them through
 * CachedAdStore and shows those meant for the start; the exit flow shows the cached exit ads and
 * then exits. Pages, links and forms of an ad are loaded into this Form, which hands its items,
 * title and commands to the Form of the page shown: a new one for each page, since this host
 * focuses a Form's first field only the first time it shows that Form.
 *
 * A response, like a cached ad, is cacheHeader followed by parts; each part is UTF key/value
 * headers ended by an empty key, the UTF content type, the long length and the body. The body of
 * an application/vnd.hovr.binary+xhtml part is a list of elements, each a UTF tag and its UTF
 * fields, ended by an empty tag:
 * "title" text; "p" text; "a" label, url, target; "form" method, action; "input" name, label;
 * "hidden" name, value; "select" name, label, then a byte count of option label, value pairs;
 * "submit" label; "account" user name, two more account strings (kept in TOC records 1 to 3).
 * The menu options body is a byte count of game menu items, each UTF action, label and url.
 */
public class AppController extends Form implements CommandListener, ContentLoader, ResponseListener {

	/** The bytes that open every response and every cached ad. */
	public static final byte[] cacheHeader = { 'A', 'D', 0, 1 };

	/**
	 * The three content types onResponse and loadContent can handle; the menu options type comes
	 * from the TOC.
	 */
	private static final String ACCEPT = "application/vnd.hovr.menu+options, application/vnd.hovr.binary+xhtml, image/*";

	private final MIDlet midlet;
	private WRAPPER wrapper;
	private String appId;
	private String id;
	private CachedAdStore store;
	private ContentLoader loader;
	private Gauge progress;
	private boolean atStart = true;
	private byte[] adIds;
	private int adIndex;
	private Command submitCommand;
	private FormSubmitter submitter;
	/** The screen commands of the page shown, removed with it. */
	private final Vector pageCommands = new Vector();
	/** The Form of the page shown; this Form's items, title and commands are its. */
	private Form page;

	public Command gotoGameCommand = new MenuCommand("cmd:start", "Goto Game", Command.OK, 1);
	private final Command exitCommand = new MenuCommand("cmd:exit", "Exit", Command.EXIT, 1);
	private final Command menuCommand = new MenuCommand("cmd:menu", "Game Menu", Command.SCREEN, 2);

	public AppController(MIDlet midlet) {
		// The Form's own item list stays empty: every item, title and command call below is routed
		// to page.
		super("");
		this.midlet = midlet;
		newPage();
	}

	/** Starts the Form of the next page to show. */
	private void newPage() {
		page = new Form(null);
		page.setCommandListener(this);
	}

	public int append(Item item) {
		return page.append(item);
	}

	public int append(String text) {
		return page.append(text);
	}

	public void delete(int itemNum) {
		page.delete(itemNum);
	}

	public void deleteAll() {
		page.deleteAll();
	}

	public Item get(int itemNum) {
		return page.get(itemNum);
	}

	public int size() {
		return page.size();
	}

	public void setTitle(String title) {
		page.setTitle(title);
	}

	public void addCommand(Command command) {
		page.addCommand(command);
	}

	public void removeCommand(Command command) {
		page.removeCommand(command);
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	/** The app id, stored as record 1 of each ad store. */
	public final String getOwner() {
		return appId;
	}

	public final void setWrapper(WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	public final AppController getController() {
		return this;
	}

	/** The transaction id of the ad view being shown. */
	public final void setID(String id) {
		this.id = id;
	}

	public final void goToGame() {
		if (store != null) {
			// Pending ads run before the wrapper restarts the game.
			store.runPendingAds();
		}
		wrapper.restart();
	}

	/** Downloads and caches the ads, then shows those meant for the start. */
	public final void runStartFlow() {
		atStart = true;
		// A separate waiting screen while the ads download.
		Display.getDisplay(midlet).setCurrent(new Form("Please wait."));
		store = new CachedAdStore(this);
		String url = midlet.getAppProperty("AdServer-URL");
		if (url == null) {
			store.onError(new IOException("No AdServer-URL"));
			return;
		}
		fetch(url, null, store, new ChainedCallback(this, store));
	}

	/** Shows the cached exit ads, then exits; with none it exits at once. */
	public final void runExitFlow() {
		atStart = false;
		store = new CachedAdStore(this);
		// loadCache returning false means no exit ads are cached, so the app exits without showing
		// anything.
		if (!store.loadCache(this, false)) {
			wrapper.exitApp();
		}
	}

	/** Shows the given cached ads one after another; the last one's command leaves the launcher. */
	public final void showAds(byte[] ids, boolean atStart) {
		this.atStart = atStart;
		this.adIds = ids;
		this.adIndex = 0;
		showNextAd();
	}

	private void showNextAd() {
		// adIndex moves past this ad before it loads, so the continue command always refers to the
		// next ad. A null ad stops the chain here.
		Object[] ad = store.loadAd(this, "AdCache" + adIds[adIndex++]);
		if (ad == null) {
			return;
		}
		// An ad with no body is skipped; if it was the last one, the launcher is left straight
		// away.
		if (ad[1] == null) {
			if (adIndex < adIds.length) {
				showNextAd();
			} else {
				leave();
			}
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ad[1]));
			readCacheHeader(in);
			readPart(in, this);
		} catch (IOException e) {
			reportError(e);
		}
	}

	/** Goes on to the game at the start, or exits after the exit ads. */
	private void leave() {
		if (atStart) {
			goToGame();
		} else {
			wrapper.exitApp();
		}
	}

	private Command continueCommand() {
		return atStart ? gotoGameCommand : exitCommand;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// clearPage drops submitCommand, but the submitter is kept and still receives the command.
		if (command == submitCommand) {
			clearPage();
			submitter.commandAction(command, null);
		} else if ((command == gotoGameCommand || command == exitCommand) && adIds != null && adIndex < adIds.length) {
			showNextAd();
		} else if (command instanceof MenuCommand) {
			runCommand((MenuCommand) command);
		}
	}

	/**
	 * "cmd:start" starts the game, "cmd:exit" exits, "cmd:menu" shows the game menu, any other
	 * "cmd:" action loads the page at the command's detail url, and anything else is a link opened
	 * with the detail as its target.
	 */
	public final void runCommand(MenuCommand command) {
		String action = command.getAction();
		if ("cmd:start".equals(action)) {
			goToGame();
		} else if ("cmd:exit".equals(action)) {
			wrapper.exitApp();
		} else if ("cmd:menu".equals(action)) {
			showGameMenu();
		} else if (action != null && action.startsWith("cmd:")) {
			fetchUrl(command.getDetail());
		} else {
			openLink(action, command.getDetail());
		}
	}

	public final void executeCommand(LabeledCommand command) {
		runCommand(new MenuCommand(null, command.getCommandType(), command.getPriority(), command.getShortLabel(), command.getLongLabel(), command.getLabel()));
	}

	/** The game menu holds the items of the menu options kept in the TOC. */
	private MenuCommand[] readGameMenu() {
		DataInputStream in = CachedAdStore.readTocStream();
		if (in == null) {
			return null;
		}
		try {
			// The count is one unsigned byte, so there are at most 255 items. Zero items, or a TOC
			// cut short, means there is no game menu.
			MenuCommand[] items = new MenuCommand[in.readUnsignedByte()];
			for (int i = 0; i < items.length; i++) {
				String action = in.readUTF();
				String label = in.readUTF();
				items[i] = new MenuCommand(null, Command.SCREEN, i, action, in.readUTF(), label);
			}
			return items.length > 0 ? items : null;
		} catch (IOException e) {
			return null;
		}
	}

	private void showGameMenu() {
		MenuCommand[] items = readGameMenu();
		if (items != null) {
			Display.getDisplay(midlet).setCurrent(new GameMenuCanvas(this, items));
		}
	}

	public final void openLink(String url, String target) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			showError(e);
		}
	}

	public final void fetchUrl(String url) {
		fetch(url, null, this, new ChainedCallback(this, new CommandBinder(this, continueCommand())));
	}

	public final void loadUrl(String url) {
		fetchUrl(url);
	}

	public final void postForm(String url, String data) {
		fetch(url, data, this, new ChainedCallback(this, new CommandBinder(this, continueCommand())));
	}

	public final void submitPost(String url, String data) {
		postForm(url, data);
	}

	/** Runs the request on its own thread; its parts go to the loader. */
	private void fetch(final String url, final String data, ContentLoader loader, CacheListener listener) {
		// onResponse reads this field, so starting a second fetch before the first answers sends
		// both responses to the newer loader.
		this.loader = loader;
		BackgroundTask task;
		if (data == null) {
			task = new UrlFetchTask(this, url, ACCEPT);
		} else {
			task = new BackgroundTask(this) {
				protected void execute() {
					request(owner, owner, url, ACCEPT, data);
				}
			};
		}
		task.setListener(listener);
		new Thread(task).start();
	}

	public final void onResponse(int status, String reason, String contentType, InputStream in) {
		try {
			if (status != HttpConnection.HTTP_OK) {
				// Only HTTP 200 is parsed; any other status is raised as "status reason".
				throw new IOException(status + " " + reason);
			}
			DataInputStream din = new DataInputStream(in);
			readCacheHeader(din);
			loader.beginDownload();
			while (readPart(din, loader)) {
			}
			loader.endDownload();
		} catch (IOException e) {
			// Rethrown unchecked, keeping only the message text.
			throw new RuntimeException(e.toString());
		}
	}

	private static void readCacheHeader(DataInputStream in) throws IOException {
		for (int i = 0; i < cacheHeader.length; i++) {
			// The stream must open with 'A','D',0,1 byte for byte, or the whole response is
			// rejected.
			if (in.readByte() != cacheHeader[i]) {
				throw new IOException("Bad ad data");
			}
		}
	}

	/** Hands one part to the loader and skips what it left unread; false at the end of the stream. */
	private static boolean readPart(DataInputStream in, ContentLoader loader) throws IOException {
		String key;
		try {
			// End of stream at a part's first key is the normal end; end of stream anywhere later
			// in a part is an error.
			key = in.readUTF();
		} catch (EOFException e) {
			return false;
		}
		Hashtable headers = new Hashtable();
		while (key.length() > 0) {
			headers.put(key, in.readUTF());
			key = in.readUTF();
		}
		String contentType = in.readUTF();
		long length = in.readLong();
		LimitedInputStream body = new LimitedInputStream(in, length);
		loader.loadContent(headers, contentType, length, body);
		// Drains what the loader left unread so the next part starts at its first header.
		byte[] rest = new byte[256];
		while (body.read(rest, 0, rest.length) > 0) {
		}
		return true;
	}

	public final void beginDownload() {
	}

	public final void endDownload() {
	}

	/** Shows an image ad in a MenuCanvas with its link menu, or an XHTML ad or page in this Form. */
	public final void loadContent(Hashtable headers, String contentType, long length, InputStream in) throws IOException {
		if (contentType.startsWith("image")) {
			MenuCanvas canvas = new MenuCanvas(this);
			canvas.loadContent(headers, contentType, length, in);
			addLeaveCommands(canvas);
			canvas.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(canvas);
		} else if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
			// clearPage must run before newPage so that the commands it removes come off the page
			// that holds them. Content types other than image and binary+xhtml are ignored,
			// although readPart still drains them.
			clearPage();
			newPage();
			readXhtml(new DataInputStream(in));
			addLeaveCommands(this);
			Display.getDisplay(midlet).setCurrent(page);
		}
	}

	/** The command that leaves the launcher, and the game menu's when the TOC holds one. */
	private void addLeaveCommands(Displayable screen) {
		screen.addCommand(continueCommand());
		if (readGameMenu() != null) {
			screen.addCommand(menuCommand);
		}
	}

	private void clearPage() {
		deleteAll();
		for (int i = 0; i < pageCommands.size(); i++) {
			removeCommand((Command) pageCommands.elementAt(i));
		}
		pageCommands.removeAllElements();
		submitCommand = null;
	}

	/** Adds a screen command that clearPage removes with the page. */
	private void addPageCommand(Command command) {
		addCommand(command);
		pageCommands.addElement(command);
	}

	private void readXhtml(DataInputStream in) throws IOException {
		FormSubmitter form = null;
		// An unknown tag throws, so nothing after it in the body is read.
		for (String tag = in.readUTF(); tag.length() > 0; tag = in.readUTF()) {
			if (tag.equals("title")) {
				setTitle(in.readUTF());
			} else if (tag.equals("p")) {
				append(in.readUTF());
			} else if (tag.equals("a")) {
				StringItem link = new StringItem(null, in.readUTF(), Item.HYPERLINK);
				String url = in.readUTF();
				String target = in.readUTF();
				link.setDefaultCommand(new Command("Open", Command.ITEM, 1));
				link.setItemCommandListener(new LinkActivator(this, url, target));
				append(link);
				// Also a screen command, for phones that cannot focus a link; runCommand opens it.
				addPageCommand(new MenuCommand(null, Command.SCREEN, 1, url, target, link.getText()));
			} else if (tag.equals("form")) {
				String method = in.readUTF();
				// The method is read before the action. input, hidden, select and submit need an
				// earlier form element in the same body.
				form = new FormSubmitter(this, method, in.readUTF());
			} else if (tag.equals("input")) {
				// Input is limited to 64 characters.
				TextInputField field = new TextInputField(in.readUTF(), in.readUTF(), 64, TextField.ANY);
				form.addElement(field);
				append(field);
			} else if (tag.equals("hidden")) {
				form.addElement(new ConstantField(in.readUTF(), in.readUTF()));
			} else if (tag.equals("select")) {
				ChoiceField field = new ChoiceField(in.readUTF());
				field.setLabel(in.readUTF());
				// The option count is one unsigned byte; each option is read as its label, then
				// its value.
				for (int n = in.readUnsignedByte(); n > 0; n--) {
					field.appendWithValue(in.readUTF(), null, in.readUTF());
				}
				form.addElement(field);
				append(field);
			} else if (tag.equals("submit")) {
				StringItem button = new StringItem(null, in.readUTF(), Item.BUTTON);
				Command submit = new Command(button.getText(), Command.ITEM, 1);
				button.setDefaultCommand(submit);
				button.setItemCommandListener(form);
				append(button);
				// Also a screen command, for phones that cannot focus a button.
				addPageCommand(submit);
				// Only the last submit element's command and form are kept.
				submitCommand = submit;
				submitter = form;
			} else if (tag.equals("account")) {
				String name = in.readUTF();
				String second = in.readUTF();
				try {
					// writeTocEntries receives the third account string before the second.
					CachedAdStore.writeTocEntries(name, in.readUTF(), second);
				} catch (Exception e) {
					reportError(e);
				}
			} else {
				throw new IOException("Unknown element " + tag);
			}
		}
	}

	public final void showProgress() {
		// Only one gauge is ever added, however many tasks begin.
		if (progress == null) {
			progress = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			append(progress);
		}
	}

	public final void hideProgress() {
		// The gauge is found by identity; if the page has been replaced since, nothing is deleted,
		// and the field is cleared either way.
		for (int i = 0; i < size(); i++) {
			if (get(i) == progress) {
				delete(i);
				break;
			}
		}
		progress = null;
	}

	public final void beginTask() {
		showProgress();
	}

	public final void endTask() {
		hideProgress();
	}

	/** Shows the error with the command that leaves the launcher, so the game stays reachable. */
	public final void showError(Exception e) {
		clearPage();
		newPage();
		setTitle("Info");
		append(e.getMessage() != null ? e.getMessage() : e.toString());
		append("Please press " + continueCommand().getLabel() + " to continue.");
		addCommand(continueCommand());
		Display.getDisplay(midlet).setCurrent(page);
	}

	public final void handleError(Exception e) {
		showError(e);
	}

	public final void reportError(Exception e) {
		showError(e);
	}

	/** Network access was refused: the game starts without ads. */
	public final void handleSecurityError() {
		goToGame();
	}

	public static void appendField(StringBuffer buffer, String name, String value) {
		// '&' goes only between fields, never before the first one.
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		urlEncode(buffer, name);
		buffer.append('=');
		urlEncode(buffer, value);
	}

	public static void appendParameter(StringBuffer buffer, String name, String value) {
		appendField(buffer, name, value);
	}

	/**
	 * Letters, digits and - _ . * are kept as they are, a space becomes '+', and every other UTF-8
	 * byte becomes %XX. For example, "a b" gives "a+b" and "é" gives "%C3%A9".
	 */
	private static void urlEncode(StringBuffer buffer, String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			// Falls back to the platform's default encoding.
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
	}

	public static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void closeRecordStore(RecordStore store) {
		closeStore(store);
	}

	/** A GET of the url; its response goes to the listener. */
	public static void submitRequest(AppController owner, ResponseListener listener, String url, String mimeType) {
		request(owner, listener, url, mimeType, null);
	}

	/** A GET, or a form POST when data is set; IO failures come back as RuntimeException. */
	private static void request(AppController owner, ResponseListener listener, String url, String mimeType, String data) {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestProperty("Accept", mimeType);
			if (owner.getOwner() != null) {
				conn.setRequestProperty("X-App-Id", owner.getOwner());
			}
			if (data != null) {
				// Content-Length counts UTF-8 bytes, not characters.
				byte[] body = data.getBytes("UTF-8");
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", Integer.toString(body.length));
				OutputStream out = conn.openOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			in = conn.openInputStream();
			// The stream is closed once the listener returns, so the listener must read all it
			// needs during this call.
			listener.onResponse(status, conn.getResponseMessage(), conn.getType(), in);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** Reads into buffer from off until it is full or the stream ends; gives the end offset. */
	public static int readFully(InputStream in, int off, byte[] buffer) throws IOException {
		// Gives the offset reached: with a 10-byte buffer, off 4 and 3 bytes left in the stream,
		// it returns 7.
		while (off < buffer.length) {
			int n = in.read(buffer, off, buffer.length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return off;
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// Only "true" in any case, or "1", is true; every other value is false.
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	/** A random int from 0 to n-1. */
	public static int randomInt(Random random, int n) {
		// n must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}
}
