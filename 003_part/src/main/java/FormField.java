/**
 * A form item that submits its value under a name.
 */
public interface FormField {

	/**
	 * The key under which the value from getValue is submitted.
	 */
	public String getName();


	public String getValue();
}
