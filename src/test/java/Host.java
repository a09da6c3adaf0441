import org.microemu.app.Headless;

/**
 * Brings MicroEmulator's device up headless, as its Headless launcher does, so that Image and
 * Graphics work without a display. The MIDlet classes come from the tests' own class loader.
 */
public final class Host
{
	public static void start( String midlet )
	{
		// --usesystemclassloader has the MIDlet classes come from the test class path.
		Headless.main( midlet == null ? new String[] { "--usesystemclassloader" } : new String[] { "--usesystemclassloader", midlet } );
	}
}
