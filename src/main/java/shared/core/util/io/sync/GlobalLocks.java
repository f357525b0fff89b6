package shared.core.util.io.sync;

/**
 * Process-wide lock objects; fileLock guards creating shared folders such as the CGI temp folder.
 */
public final class GlobalLocks {

	public static final Object fileLock = new Object();

	private GlobalLocks() {
	}
}
