/*
 * Popup choice list used as a form field, in which each entry carries a submitted value separate
 * from its shown label. The values are kept in a Vector at the same index as their entries.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class ChoiceField extends ChoiceGroup implements FormField {

    private final String name;
    /**
     * Index i holds the value for entry i. This stays true only while entries are added through
     * append or appendWithValue.
     */
    private final Vector values = new Vector();


    public ChoiceField(String name) {
        super(null, ChoiceGroup.POPUP);
        this.name = name;
    }


    /**
     * A plain append submits the label as the value.
     */
    public final int append(String label, Image image) {
        return appendWithValue(label, image, label);
    }


    public final int appendWithValue(String label, Image image, String value) {
        // The value is stored before the entry, so both lists grow together.
        values.addElement(value);
        return super.append(label, image);
    }


    public final String getValue() {
        int selected = getSelectedIndex();

        // With nothing selected, the field submits an empty string.
        if (selected == -1) {
            return "";
        } else {
            return values.elementAt(selected).toString();
        }
    }


    public final String getName() {
        return name;
    }


}
