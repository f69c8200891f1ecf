/*
 * Full-screen canvas menu that paints a title bar, a login line, a logo and a list of
 * LabeledCommand rows, and passes the chosen command to AppController.executeCommand. The title
 * bar and all rows are rendered once into offscreen images, which are rebuilt when the canvas
 * width changes. Each paint copies those images and then redraws only the selected row, in
 * highlight colours, on top. Key handling either moves selectedIndex or, when the next row would
 * not fit, changes scrollY instead; paint shifts the list by scrollY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 게임 메뉴를 화면에 표시하는 컴포넌트.
 * 명령들을 LabeledCommand 아이콘/Label 리스트로 그린다.
 */
public final class GameMenu extends Canvas {

	private final Font menuFont;
	private final Font smallFont = Font.getFont(0, 0, 8);

	private final LabeledCommand[] items;
	private final int itemHeight;
	/**
	 * Row pitch: the taller of font and icon plus 2 pixels above and 2 below, so an 18-pixel font
	 * with a 16-pixel icon gives 22.
	 */
	private final int rowHeight;

	private final int baseX;

	private final int normalColor;
	private final int selectedColor;
	private final int selectedBackground;
	private final int selectedBorder;

	private final Image logo;

	/**
	 * Horizontal strip of square frames, each iconSize wide. It is null when the resource fails to
	 * load; iconSize then stays 0 and no icons are drawn.
	 */
	private Image icon;
	private int iconSize;

	/**
	 * Index into items of the highlighted row; it starts at 0.
	 */
	private int selectedIndex;

	/**
	 * Vertical shift of the list, 0 or negative. moveDown lowers it, and moveUp raises it back,
	 * capped at 0.
	 */
	private int scrollY;

	/**
	 * Cached renders, rebuilt when their width no longer matches the canvas.
	 */
	private Image titleImage;
	private Image menuImage;

	private final AppController listener;


	/**
	 * Returns null instead of throwing, so a missing resource only hides that image.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}


	public GameMenu(AppController listener, LabeledCommand[] commands) {
		setTitle("Game Menu");
		setFullScreenMode(true);

		this.listener = listener;

		items = commands;

		menuFont = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				16
		);

		itemHeight = menuFont.getHeight();

		baseX = 0;

		normalColor = 4824021;
		selectedColor = 4824021;

		selectedBackground = 927802;
		selectedBorder = 3289650;

		logo = loadImage("/hovr/hovr.png");
		icon = loadImage("/hovr/icon.png");

		if (icon != null) {
			iconSize = icon.getHeight();
		}

		rowHeight = (itemHeight > iconSize ? itemHeight : iconSize) + 2 + 2;
	}


	/**
	 * Draws frame iconIndex of the strip. The clip limits drawing to one iconSize square, and the
	 * image is shifted left by iconIndex * iconSize, so frame 2 of 16-pixel icons starts 32 pixels
	 * left of x. The caller's clip is restored afterwards.
	 */
	private void drawIcon(Graphics g, int iconIndex, int x, int y) {
		if (icon != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			g.setClip(x, y, iconSize, iconSize);
			g.drawImage(icon, x - (iconIndex * iconSize), y, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}


	private Image getMenuImage() {
		int width = getWidth();

		if ((menuImage == null) || menuImage.getWidth() != width) {
			// items must be non-empty, because Image.createImage rejects a zero height.
			menuImage = Image.createImage(width, items.length * rowHeight);
			Graphics g = menuImage.getGraphics();
			g.setFont(menuFont);

			for (int i = 0; i < items.length; i++) {
				// Rows are drawn with background and border 0 and the normal text colour; paint
				// draws the selected row over them.
				drawItem(items[i], g, width, i, 0, 0, 0, normalColor);
			}
		}

		return menuImage;
	}


	private void drawItem(
			LabeledCommand item,
			Graphics g,
			int width,
			int index,
			int offsetY,
			int background,
			int border,
			int fontColor
	) {
		int y = offsetY + rowHeight * index;

		g.setColor(background);
		g.fillRect(0, y, width, rowHeight);
		g.setColor(border);
		g.drawRect(0, y, width, rowHeight);

		LabeledCommand command = item;
		String id = command.getShortLabel();

		// The frame is chosen by the command's short label. Any other label uses frame 3, and
		// frame 0 is drawn only in the title bar.
		int iconIndex = 3;
		if ("cmd:start".equals(id)) {
			iconIndex = 1;
		} else if ("cmd:login".equals(id)) {
			iconIndex = 2;
		} else if ("cmd:exit".equals(id)) {
			iconIndex = 6;
		} else if ("cmd:help".equals(id)) {
			iconIndex = 4;
		} else if ("cmd:community".equals(id)) {
			iconIndex = 5;
		}

		drawIcon(g, iconIndex, 5, y + (rowHeight - iconSize) / 2);
		g.setColor(fontColor);
		g.drawString(
				item.getLabel(),
				10 + iconSize,
				y + (rowHeight - menuFont.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT
		);
	}


	private Image getTitleImage() {
		if (getTitle() == null) {
			return null;
		}

		int width = getWidth();

		if ((titleImage == null) || (titleImage.getWidth() != width)) {
			// 3 pixels of padding above and below the taller of icon and font.
			int height = 3 + 3;

			if (iconSize > menuFont.getHeight()) {
				height += iconSize;
			} else {
				height += menuFont.getHeight();
			}

			titleImage = Image.createImage(width, height);
			Graphics g = titleImage.getGraphics();
			g.setColor(2631720);
			g.fillRect(0, 0, width, height);
			g.setColor(3881787);
			g.drawLine(0, height - 1, width, height - 1);
			drawIcon(g, 0, 4, 3);
			g.setFont(menuFont);
			g.setColor(16750853);
			g.drawString(
					getTitle(),
					8 + iconSize,
					(height - menuFont.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT
			);
		}

		return titleImage;
	}


	@Override
	protected final void paint(Graphics g) {
		int width = getWidth();

		int y = 0;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		Image title = getTitleImage();
		if (title != null) {
			g.drawImage(title, 0, 0, Graphics.TOP | Graphics.LEFT);
			y += title.getHeight();
			// Clips the list below the title so scrolled rows cannot paint over it.
			g.setClip(0, title.getHeight(), width, getHeight() - title.getHeight());
		}

		// Everything drawn after this point moves with scrollY: the login line, the logo and the
		// rows.
		g.translate(0, scrollY);

		String username = null;
		String[] credentials = CachedAdStore.readTocStrings();

		// The username is shown only when the stored strings number exactly three; otherwise the
		// line reads Unregistered.
		if ((credentials != null) && (credentials.length == 3)) {
			username = credentials[0];
		}

		g.setColor(normalColor);
		g.setFont(smallFont);

		String login = "Unregistered";
		if (username != null) {
			login = new StringBuffer().append("Welcome ").append(username).toString();
		}

		g.drawString(
				login,
				width -
						smallFont.stringWidth(login) - 5,
				y,
				Graphics.TOP | Graphics.LEFT
		);

		y += smallFont.getHeight();

		Image logoImage = logo;
		if (logoImage != null) {
			g.drawImage(
					logoImage,
					(width -
							logoImage.getWidth()) / 2,
					y,
					Graphics.TOP | Graphics.LEFT
			);

			y += logoImage.getHeight();
		}

		Image menu = getMenuImage();
		if (menu != null) {
			g.drawImage(menu, 0, y, Graphics.TOP | Graphics.LEFT);
			g.setFont(menuFont);
			// Redraws the selected row at the same offset as the cached image, so the highlight
			// lands exactly over it.
			drawItem(
					items[selectedIndex],
					g,
					width,
					selectedIndex,
					y,
					selectedBackground,
					selectedBorder,
					selectedColor
			);
		}
	}


	/**
	 * Number keys 2, 8 and 5 act as up, down and select only when the key maps to no game action
	 * handled above.
	 */
	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP:
			case LEFT:
				moveUp();
				break;

			case DOWN:
			case RIGHT:
				moveDown();
				break;

			case FIRE:
				activateSelected();
				break;

			default:
				switch (keyCode) {
					case '2':
						moveUp();
						break;

					case '5':
						activateSelected();
						break;

					case '8':
						moveDown();
						break;
				}
		}
	}


	private final void activateSelected() {
		LabeledCommand command = items[selectedIndex];

		if (items != null) {
			listener.executeCommand(command);
		}
	}


	private final void moveDown() {
		if ((selectedIndex + 1) < items.length) {
			// When the next row does not fit, the list scrolls up one row and the selection stays,
			// so a later press can select it. Example: screen height 320, row pitch 22, next row
			// top at 288; 288 + 44 > 320 fails, and after the scroll the top is 266 and 310 fits.
			if (canScrollTo(selectedIndex + 1)) {
				selectedIndex++;
			} else {
				scrollY -= rowHeight;
			}

			repaint();
		}
	}


	private final void moveUp() {
		if ((selectedIndex - 1) >= 0) {
			if (canScrollTo(selectedIndex - 1)) {
				selectedIndex--;
			} else {
				scrollY += rowHeight;

				if (scrollY > 0) {
					scrollY = 0;
				}
			}
		} else {
			// At the first row, up only scrolls back toward 0, bringing the logo and login line
			// back into view.
			scrollY += rowHeight;

			if (scrollY > 0) {
				scrollY = 0;
			}
		}

		// Unlike moveDown, this repaints even when nothing changed.
		repaint();
	}

	/**
	 * Computes the row's on-screen top from scrollY plus the login line, title and logo heights.
	 * It accepts the row only if at least one row pitch lies above it and one spare row still fits
	 * below its bottom.
	 */
	private boolean canScrollTo(int index) {
		int contentTop = scrollY + smallFont.getHeight();
		Image title;
		if ((title = getTitleImage()) != null) {
			contentTop += title.getHeight();
		}

		if (logo != null) {
			contentTop += logo.getHeight();
		}

		int itemTop = contentTop + (index * rowHeight);
		if (itemTop < rowHeight) {
			return false;
		}

		if ((itemTop + (rowHeight << 1)) > getHeight()) {
			return false;
		}

		return true;

	}


	protected final void showNotify() {
		// Full-screen mode is applied again each time the canvas is shown.
		setFullScreenMode(true);
	}
}
