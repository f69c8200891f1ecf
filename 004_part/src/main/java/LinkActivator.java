/*
 * Forwards its URL and element to the owner's openLink whenever any command fires on its item.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkActivator implements ItemCommandListener
{
	private final String element;
	private final String url;
	private final AppController owner;

	public LinkActivator(AppController screen, String url, String element)
	{
		this.owner = screen;
		this.url = url;
		this.element = element;
	}

	public final void commandAction(Command command, Item item)
	{
		owner.openLink(url, element);
	}
}
