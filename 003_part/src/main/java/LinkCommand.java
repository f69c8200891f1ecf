/*
 * Item command listener for a hyperlink item: any command on the item calls owner.openLink with
 * the url and data given at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * 하이퍼링크용 Listener.
 */
public final class LinkCommand implements ItemCommandListener {
	
	private final AppController owner;
	private final String url;
	private final String data;
	
	public LinkCommand(AppController owner, String url, String data) {
		this.owner = owner;
		this.url = url;
		this.data = data;
	}
	
	
	public final void commandAction(Command command, Item item) {
		owner.openLink(url, data);
	}
}
