package engine;

/**
 * A screen that loads its data in the background through a {@link LoadTask}.
 */
public interface LoadingScreen extends Screen {

	/**
	 * Loads the data.
	 * @return true if the data was loaded
	 */
	boolean loadConfig();
}
