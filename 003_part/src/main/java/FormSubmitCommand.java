/*
 * Item command listener that is itself the list of a form's items. When triggered, it encodes
 * every element implementing FormField through AppController.appendParameter, replaces the owner
 * form's contents with a wait message and hands the data to the owner. The owner must also be a
 * Form, because it is cast to one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Form 제출용 명령 Listener.
 */
public final class FormSubmitCommand extends Vector implements ItemCommandListener {

    private final AppController owner;
    private final String method;
    private final String actionUrl;


    public FormSubmitCommand(AppController owner, String method, String actionUrl) {
        this.owner = owner;
        this.method = method;
        this.actionUrl = actionUrl;
    }


    public final void commandAction(Command command, Item item) {


        StringBuffer formData = new StringBuffer();

        for (int i = 0; i < size(); ++i) {
            Object formItem = null;
            // Elements that do not implement FormField add nothing to the data.
            if ((formItem = elementAt(i)) instanceof FormField) {
                FormField formField = (FormField) formItem;
                AppController.appendParameter(formData, formField.getName(), formField.getValue());
            }
        }


        ((Form) owner).deleteAll();
        ((Form) owner).append("Please wait.");

        // Only a method equal to post, ignoring case, sends the data as a POST body. A null method
        // or any other value appends "?" and the data to actionUrl and loads that URL.
        if ((method != null) && method.toLowerCase().equals("post")) {
            owner.submitPost(actionUrl, formData.toString());
        } else {
            owner.loadUrl(actionUrl + "?" + formData.toString());
        }
    }
}
