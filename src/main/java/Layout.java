final class Layout
{
	static final int viewHeight = Main.layoutHeight(1355944);
	/**
	 * The slope image is as wide as the race view and 50 pixels taller.
	 */
	static final int
		viewWidth = Main.layoutWidth(1355944),
		imageHeight = viewHeight + 50,
		imageWidth = viewWidth;
}
