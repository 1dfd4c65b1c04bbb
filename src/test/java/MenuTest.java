import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends Play
{
	@Test
	public void startUpReachesTheMainMenu()
	{
		assertEquals(1, phone.phase());
		String[] items = {"Single race", "Tournament", "High scores", "Options", "Help", "About", "Exit"};
		assertEquals(items.length, phone.main.getItemCount());
		for (int i = 0; i < items.length; i++) assertEquals(items[i], Engine.keyLabel(i));
		assertEquals("Select", Engine.label(0));
		assertEquals("Exit", Engine.label(1));
	}

	@Test
	public void upAndDownMoveTheSelectionAndWrap()
	{
		phone.action(Canvas.DOWN);
		assertEquals(1, phone.main.getSelection());
		phone.action(Canvas.UP);
		phone.action(Canvas.UP);
		assertEquals(6, phone.main.getSelection());
		phone.action(Canvas.DOWN);
		assertEquals(0, phone.main.getSelection());
		phone.action(Canvas.DOWN);
		phone.action(Canvas.FIRE);
		assertEquals(11, phone.phase());
		phone.right();
		assertEquals(1, phone.phase());
	}

	@Test
	public void exitItemEndsTheGameAfterSaving()
	{
		phone.menu("Exit");
		assertEquals(25, phone.phase());
		phone.tick(4);
		assertTrue(phone.ended());
		assertNotNull(Phone.record());
	}

	@Test
	public void rightSoftKeyEndsTheGame()
	{
		phone.right();
		phone.tick(4);
		assertTrue(phone.ended());
		assertNotNull(Phone.record());
	}
}
