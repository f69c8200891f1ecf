/*
 * Text field that serves as a named form field; it starts empty and submits its current text as
 * its value.
 */
import javax.microedition.lcdui.TextField;

public final class TextInputField extends TextField implements FormField {

	private final String name;
	
	public TextInputField(String name, String label, int maxSize, int constraints) {
		super(label, "", maxSize, constraints);
		this.name = name;
	}
	
	
	public final String getName() {
		return name;
	}
	
	
	public final String getValue() {
		return this.getString();
	}
}
