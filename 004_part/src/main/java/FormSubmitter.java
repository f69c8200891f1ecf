/*
 * Holds a form's items and, when any item command fires, joins each FormField's name and value
 * into one string via AppController.appendField, skipping other elements. The owner's screen then
 * shows a wait message and the string is posted as the body when the method is post in any case,
 * otherwise appended after ? to the URL, including for a null method.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitter extends Vector implements ItemCommandListener
{
	private final String formUrl;
	private final String method;
	private final AppController owner;

	public FormSubmitter(AppController screen, String method, String url)
	{
		this.owner = screen;
		this.method = method;
		this.formUrl = url;
	}

	public final void commandAction(Command command, Item item)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < size(); i++)
		{
			Object obj = elementAt(i);

			if (obj instanceof FormField)
			{
				FormField formField = (FormField)obj;
				AppController.appendField(buffer, formField.getName(), formField.getValue());
			}
		}

		owner.deleteAll();

		owner.append("Please wait.");

		if (method != null && method.toLowerCase().equals("post"))
		{
			owner.postForm(formUrl, buffer.toString());
		}
		else
		{
			owner.fetchUrl(formUrl + "?" + buffer.toString());
		}
	}
}
