final class MapConstants
{
	/**
	 * Box height times 256, so 100 becomes 25600.
	 */
	final static int
		scaledWidth = Layout.boxHeight << 8;
}
