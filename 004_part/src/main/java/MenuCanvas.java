/*
 * Shows a downloaded image as a full-screen background with a title bar and a pop-up menu whose
 * commands come from the download's headers. loadContent builds the commands and image, keyPressed
 * opens and closes the menu and moves the selection, and executeCommand hands the chosen command
 * to the listener from setCommandListener. The menu is drawn closed as a small tab or open as a
 * numbered list along the bottom edge.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements ContentLoader
{
	private Vector commands = new Vector();
	private CommandListener listener;
	private String title;
	private Image backgroundImage;
	private int selectedIndex;

	private boolean menuOpen;

	public MenuCanvas(AppController screen)
	{
		setFullScreenMode(true);
	}

	/**
	 * Only MenuCommand instances are kept, by ascending priority; a new command goes before the
	 * first with a higher priority, so equal priorities keep arrival order. Example: 1, 3 plus a
	 * new 2 gives 1, 2, 3.
	 */
	public final void addCommand(Command command)
	{
		if (command instanceof MenuCommand)
		{
			MenuCommand cmd = (MenuCommand)command;

			for (int i = 0; i < commands.size(); i++)
			{
				MenuCommand com = (MenuCommand)commands.elementAt(i);

				if (com.getPriority() > cmd.getPriority())
				{
					commands.insertElementAt(cmd, i);
					return;
				}
			}

			commands.addElement(cmd);
		}
	}

	private void executeCommand(int index)
	{
		// Acts only while the menu is open and for an in-range index, so the -1 that DOWN leaves
		// on an empty list is rejected; the menu closes after dispatch.
		if (menuOpen && listener != null)
		{
			if (index >= 0 && index < commands.size())
			{
				MenuCommand cmd = (MenuCommand)commands.elementAt(index);
				listener.commandAction(cmd, this);
				menuOpen = false;
				repaint();
			}
		}
	}

	public final void loadContent(Hashtable headers, String contentType, long length, InputStream in)
	{
		// Build the menu commands from the headers; the body is the background image.
		if (contentType.startsWith("image"))
		{
			// Non-image content changes nothing. Headers Text0/Uri0 through Text9/Uri9 describe up
			// to ten commands; the first index missing either header ends the list.
			for (int i = 0; i < 10; i++)
			{
				String title = (String)headers.get("Text" + i);
				String link = (String)headers.get("Uri" + i);

				if (title == null || link == null)
				{
					break;
				}

				int type = CachedAdStore.parseIntOr((String)headers.get("Type" + i), -1);

				// A missing or unparsable type becomes -1 and, like any value outside 1 to
				// Command.ITEM, falls back to Command.ITEM.
				if (type <= 0 || type > Command.ITEM)
				{
					type = Command.ITEM;
				}

				String target = (String)headers.get("Target" + i);

				int priority = CachedAdStore.parseIntOr((String)headers.get("Priority" + i), 0);

				MenuCommand cmd = new MenuCommand(null, type, priority, link, target, title);
				addCommand(cmd);
			}

			// A missing Title header clears the title bar.
			setTitle((String)headers.get("Title"));

			try
			{
				backgroundImage = Image.createImage(in);
			}
			catch (Exception ex)
			{
				// Without a decodable image the background stays black.
			}
		}
	}

	public final void endDownload()
	{
	}

	public final void beginDownload()
	{
	}

	protected final void keyPressed(int keyCode)
	{
		// With the menu open, keys 1 to 9 pick a command by number, so KEY_NUM3 runs index 2; a
		// digit beyond the list falls through to game-action handling.
		if (menuOpen && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
		{
			int menuNum = keyCode - KEY_NUM1;

			if (menuNum >= 0 && menuNum < commands.size())
			{
				executeCommand(menuNum);
				return;
			}
		}

		switch (getGameAction(keyCode))
		{
		case UP:
			selectedIndex--;

			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}

			repaint();
			return;

		case DOWN:
			selectedIndex++;

			if (selectedIndex >= commands.size())
			{
				selectedIndex = commands.size() - 1;
			}

			repaint();
			return;

		case FIRE:
			executeCommand(selectedIndex);
			return;

		case LEFT:
		case RIGHT:
			return;
		}

		// Digits not used above are ignored, so only other keys, such as soft keys, reach the
		// toggle.
		switch (keyCode)
		{
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return;
		}

		menuOpen = !menuOpen;
		repaint();
	}

	protected final void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();

		Font font = g.getFont();
		int fontHeight = font.getHeight();

		// Title bar and closed tab share this height: the font plus 3 pixels above and below.
		int menuHeight = fontHeight + 6;

		g.setColor(0);
		g.fillRect(0, 0, width, height);

		if (backgroundImage != null)
		{
			g.drawImage(backgroundImage, (width - backgroundImage.getWidth()) / 2, (height - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}

		if (title != null)
		{
			// Draw the title bar.
			g.setColor(0x333333);
			g.fillRect(0, 0, width, menuHeight);

			int offset = font.stringWidth(title);
			g.setColor(0xffffff);

			g.drawString(title, (width - offset) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (!menuOpen)
		{
			// Draw the closed menu.
			g.setColor(0);
			g.fillRect(0, height - menuHeight, width, menuHeight);

			int menuOffset = font.stringWidth("Menu");

			g.setColor(0x333333);
			g.fillRect(0, height - menuHeight, menuOffset + 10, menuHeight);
			// Gives the tab a slanted right edge, 20 pixels wide at the bottom.
			g.fillTriangle(menuOffset + 10, height - menuHeight, menuOffset + 10, height, menuOffset + 30, height);

			g.setColor(0xffffff);
			g.drawString("Menu", 5, height - menuHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Calculate the maximum menu text width.
			int menuOffset = 0;
			int menuItemHeight = font.getHeight() + 6;

			// Every row is as wide as the widest numbered label so the list forms an even column.
			for (int i = 0; i < commands.size(); i++)
			{
				MenuCommand cmd = (MenuCommand)commands.elementAt(i);

				int offset = font.stringWidth((i + 1) + ".  " + cmd.getLabel());

				if (offset > menuOffset)
				{
					menuOffset = offset;
				}
			}

			// Draw the open menu.
			int y = height - (commands.size() * menuItemHeight);

			// Rows stack up from the bottom edge: three 20-pixel rows on a 300-pixel screen start
			// at y = 240.
			for (int i = 0; i < commands.size(); i++)
			{
				MenuCommand cmd = (MenuCommand)commands.elementAt(i);

				String menuText = (i + 1) + ".  " + cmd.getLabel();

				if (selectedIndex == i)
				{
					g.setColor(0xdddddd);
				}
				else
				{
					g.setColor(0xffffff);
				}

				g.fillRect(0, y, menuOffset + 10, menuItemHeight);

				if (selectedIndex == i)
				{
					g.setColor(0xff0000);
				}
				else
				{
					g.setColor(0x888888);
				}

				g.drawRect(0, y, menuOffset + 10, menuItemHeight - 1);

				if (selectedIndex == i)
				{
					g.setColor(0xff000000);
				}
				else
				{
					g.setColor(0);
				}

				g.drawString(menuText, 5, y + 3, Graphics.TOP | Graphics.LEFT);

				y += menuItemHeight;
			}
		}
	}

	public final void setCommandListener(CommandListener l)
	{
		// Kept because menu selections are dispatched through executeCommand rather than by the
		// platform.
		super.setCommandListener(l);
		listener = l;
	}

	public final void setTitle(String s)
	{
		// Stored for paint; the platform title is cleared so the title appears only in the drawn
		// bar.
		title = s;

		super.setTitle(null);
	}
}
