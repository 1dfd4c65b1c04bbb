final class Layout
{
	static final int menuHeight = Main.packBlue(1355944);
	/**
	 * Box size takes the menu size crossed over: width from height plus 50, height from width.
	 */
	static final int
		menuWidth = Main.packGreen(1355944),
		boxWidth = menuHeight + 50,
		boxHeight = menuWidth;
}
