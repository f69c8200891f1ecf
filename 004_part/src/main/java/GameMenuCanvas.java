/*
 * Draws a full-screen game menu: a title bar, a welcome line naming the last known user, an
 * optional logo and a list of commands, running the chosen one through the owner. The title and
 * the unselected list are each rendered into off-screen images and rebuilt only when the width
 * changes; paint then redraws the selected row on top with highlight colors. Key presses either
 * move selectedIndex or scroll by scrollY, and isVisible decides which.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends Canvas
{
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final int normalColor;
	private final int selectedTextColor;
	private final int selectedBgColor;
	private final int selectedBorderColor;

	private final AppController owner;
	private final  MenuCommand[] items;
	private final  Font font;
	private final int fontHeight;
	private final int itemHeight;
	private final int topOffset;

	private Image itemsImage;
	private Image iconImage;
	private final Image logoImage;
	private int iconSize;
	private Image titleImage;

	private int selectedIndex;
	private int scrollY;

	public GameMenuCanvas(AppController owner, MenuCommand[] items)
	{
		super();

		this.setTitle("Game Menu");
		setFullScreenMode(true);

		this.owner = owner;
		this.items = items;

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.fontHeight = font.getHeight();
		this.topOffset = 0;
		// Normal and selected text share one color, so selection shows through background and
		// border.
		this.normalColor = 0x499bd5;
		this.selectedTextColor = 0x499bd5;
		this.selectedBgColor = 0x0e283a;
		this.selectedBorderColor = 0x323232;

        logoImage = loadImage("/hovr/hovr.png");

        /* try to load menu item icons */
        this.iconImage = loadImage("/hovr/icon.png");
        if (this.iconImage != null)
            this.iconSize = this.iconImage.getHeight(); //assume square
        
        // Rows fit the taller of text and icon plus a 2-pixel border each side: a 20-pixel font
        // with 16-pixel icons gives 24. Without the icon image iconSize stays 0.
        int height = fontHeight > iconSize ? fontHeight : iconSize;
        this.itemHeight = height + 2 + 2; /* add top and bottom border */
	}
    
    private void drawIcon(Graphics g, int icon, int x, int y)
    {
        if (iconImage != null)
        {
            int cx, cy, cw, ch;

            cx = g.getClipX();
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            // The icon image is a strip of square cells; clipping to one cell and shifting the
            // strip left by icon * iconSize shows that cell, e.g. cell 2 of 16-pixel icons draws
            // the strip at x - 32. The caller's clip is restored after.
            g.drawImage(iconImage, x - icon * iconSize, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }

	private Image buildMenuImage()
	{
		int width = getWidth();

		// Rebuilt only when missing or the width changed; all rows get black fill and border with
		// the normal text color.
		if (itemsImage == null || itemsImage.getWidth() != width)
		{
			this.itemsImage = Image.createImage(width, this.items.length * itemHeight);

			Graphics g = itemsImage.getGraphics();

			g.setFont(this.font);
			for (int i = 0; i < this.items.length; i++)
			{
				MenuCommand it = this.items[i];

				drawMenuItem(it, g, width, i, 0, 0, 0, this.normalColor);
			}
		}

		return this.itemsImage;
	}

	private void drawMenuItem(MenuCommand it, Graphics g, int width, int i, int offsetY, int bgColor, int borderColor, int textColor)
	{
		// offsetY lets paint redraw one row at its on-screen position with the same layout as the
		// cached image.
		int y = offsetY + this.itemHeight * i;
		int icon;
		String action;

		g.setColor(bgColor);
		g.fillRect(0, y, width, this.itemHeight);
		g.setColor(borderColor);
		g.drawRect(0, y, width, this.itemHeight);

		action = it.getAction();  /* The icon is chosen from the command's action. */

		// Unlisted actions get cell 3; cell 0 is used by the title bar.
		if ("cmd:start".equals(action))
		{
			icon = 1;
		}
		else if ("cmd:login".equals(action))
		{
			icon = 2;
		}
		else if ("cmd:exit".equals(action))
		{
			icon = 6;
		}
		else if ("cmd:help".equals(action))
		{
			icon = 4;
		}
		else if ("cmd:community".equals(action))
		{
			icon = 5;
		}
		else
		{
			icon = 3;
		}

		/* Draw icon for item. */
		drawIcon(g, icon, 6 - 1, y + (this.itemHeight - iconSize) / 2);

		g.setColor(textColor);
		// Text starts after a 6-pixel margin, the icon and a 4-pixel gap, centred vertically in
		// the row.
		g.drawString(it.getLabel(), 6 + iconSize + 4, (y + (this.itemHeight - this.fontHeight) / 2), Graphics.TOP | Graphics.LEFT);
	}

	private Image buildTitleImage()
	{
		String title = getTitle();

		if (title == null)
		{
			return null;
		}

		int width = getWidth();

		// Height is the taller of icon and font plus 3 pixels above and below.
		if (titleImage == null || titleImage.getWidth() != width)
		{
			int height = iconSize > fontHeight ? iconSize : fontHeight;

			height += 3 + 3; /* Add top/bottom padding */
			this.titleImage = Image.createImage(width, height);

			Graphics g = titleImage.getGraphics();

			g.setColor(0x282828);
			g.fillRect(0, 0, width, height);
			g.setColor(0x3b3b3b);
			g.drawLine(0, height - 1, width, height - 1);

			/* Draw icon for item. */
			drawIcon(g, 0, 4, 3);

			g.setFont(this.font);
			g.setColor(0xff9905);
			g.drawString(title, 6 + iconSize + 2, (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}

		return this.titleImage;
	}

	protected final void paint(Graphics g)
	{
        int width, height;
        int currentHeight;
        Image image;
        String userName;
        String[] strings;
        String welcomeText;
        
        width = getWidth();
        height = getHeight();

		currentHeight = 0;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		if ((image = buildTitleImage()) != null)
		{
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			currentHeight += image.getHeight();

			// Clipping off the title rows keeps scrolled content from drawing over the title.
			g.setClip(0, image.getHeight(), width, height - image.getHeight());
		}

		// Last known user name.
		g.translate(0, scrollY);
		// Everything after the translate is shifted by scrollY, which is zero or negative, so the
		// welcome line, logo and menu scroll together.
		userName = null;

		// Only a result of exactly three strings is used, the first being the user name; anything
		// else shows the unregistered text.
		if ((strings = CachedAdStore.readTocStrings()) != null && strings.length == 3)
		{
			userName = strings[0];
		}

		g.setColor(normalColor);
		g.setFont(smallFont);

		welcomeText = "Unregistered";

		if (userName != null)
		{
			welcomeText = "Welcome " + userName;
		}

		// Right-aligned with a 5-pixel margin.
		g.drawString(welcomeText, width - smallFont.stringWidth(welcomeText) - 5, currentHeight, Graphics.TOP | Graphics.LEFT);

		currentHeight += smallFont.getHeight();

		// Logo
		if ((image = logoImage) != null)
		{
			g.drawImage(image, (width - image.getWidth()) / 2, currentHeight, Graphics.TOP | Graphics.LEFT);
			currentHeight += image.getHeight();
		}

		// User option menu.
		if ((image = buildMenuImage()) != null)
		{
			g.drawImage(image, 0, currentHeight, Graphics.TOP | Graphics.LEFT);

			// Redraw the selected menu item with highlights.
			g.setFont(this.font);
			// Drawn at currentHeight, the cached image's offset, so the highlight lands over the
			// selected row.
			drawMenuItem(this.items[selectedIndex], g, width, selectedIndex, currentHeight, this.selectedBgColor, this.selectedBorderColor, this.selectedTextColor);
		}
	}

    private static Image loadImage(String imagePath)
    {
        try
        {
            return Image.createImage(imagePath);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

	protected final void keyPressed(int keyCode)
	{
		// Game actions come first; the digit keys below act only when the key maps to none of
		// these actions.
		switch (getGameAction(keyCode))
		{
		case UP:
		case LEFT:
			moveUp();
			return;

		case RIGHT:
		case DOWN:
			moveDown();
			return;

		case FIRE:
			openSelected();
			return;
		}

		switch (keyCode)
		{

		case KEY_NUM8:
			moveDown();
			return;

		case KEY_NUM2:
			moveUp();
			return;

		case KEY_NUM5:
			openSelected();
			return;
		}
	}

	private final void openSelected()
	{
		MenuCommand mi = this.items[selectedIndex];

		if (this.items != null)
		{
			owner.runCommand(mi);
		}
	}

	private final void moveDown()
	{
		// If the next row would be off screen the content scrolls up one row instead and selection
		// stays; a later press selects it once visible.
		if ((selectedIndex + 1) < this.items.length)
		{
			if (isVisible(selectedIndex + 1))
			{
				selectedIndex++;
			}
			else
			{
				scrollY -= this.itemHeight;
			}

			repaint();
		}
	}

	private final void moveUp()
	{
		if (selectedIndex - 1 >= 0)
		{
			if (isVisible(selectedIndex - 1))
			{
				selectedIndex--;
			}
			else
			{
				scrollY += itemHeight;

				if (scrollY > 0)
				{
					scrollY = 0;
				}
			}
		}
		else
		{
			// At the first row, up only scrolls back toward the top, never past scrollY 0.
			scrollY += this.itemHeight;

			if (scrollY > 0)
			{
				scrollY = 0;
			}
		}

		repaint();
	}

	private boolean isVisible(int index)
	{
		// The row's top on screen is the scroll offset plus the welcome line, title and logo
		// heights plus the rows above it.
		int y = scrollY;
		int topMargin = this.smallFont.getHeight();

		y += topMargin;

		Image image = null;

		if ((image = buildTitleImage()) != null)
		{
			y += image.getHeight();
		}

		if (this.logoImage != null)
		{
			y += logoImage.getHeight();
		}

		y += index * this.itemHeight;

		// Visible means at least one row height from the top and room for two more rows before the
		// bottom: with 24-pixel rows on a 320-pixel screen a row at 280 fails, since 280 + 48 >
		// 320.
		if (y < itemHeight)
		{
			return false;
		}

		if (y + (this.itemHeight * 2) > this.getHeight())
		{
			return false;
		}

		return true;
	}

	protected final void showNotify()
	{
		// Full-screen mode is reapplied each time the canvas is shown.
		this.setFullScreenMode(true);
	}
}
