final class MapConstants
{
	/**
	 * Image width times 256, so 100 becomes 25600.
	 */
	final static int
		scaledWidth = Layout.imageWidth << 8;
}
