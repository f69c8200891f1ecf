import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static loading bar drawn near the bottom of a 240-pixel-wide screen, with an optional logo
 * centred above it.
 */
public final class ProgressBar
{
	private static int barLeft = 30;
	private static int barTop = 300;
	private static int borderWidth = 1;
	private static int barWidth = 179;
	private static int barHeight = 6;
	
	private static int[] borderColor = {249, 213, 106};
	private static int[] trackColor =  {187, 54, 36};
	private static int[] fillColor  =  {228, 154, 31};
	
	private static int progress = 0;
	
	private static Image logoImage;
	
	private static Random random = new Random();

	/**
	 * Définit l'image du logo à afficher au-dessus de la barre de chargement.
	 */
	public static void setLogo(final Image logo)
	{
		// Définit le logo
		logoImage = logo;
	}

	/**
	 * Définit la couleur de la bordure.
	 */
	public static void setBorderColor(final int r, final int g, final int b)
	{
		borderColor[0] = r;
		borderColor[1] = g;
		borderColor[2] = b;
	}

	/**
	 * Définit la couleur de la barre vide.
	 */
	public static void setTrackColor(final int r, final int g, final int b)
	{
		trackColor[0] = r;
		trackColor[1] = g;
		trackColor[2] = b;
	}

	/**
	 * Définit la couleur de la barre de remplissage.
	 */
	public static void setFillColor(final int r, final int g, final int b)
	{
		fillColor[0] = r;
		fillColor[1] = g;
		fillColor[2] = b;
	}

	/**
	 * Définit la progression (de 0 à 100).
	 */
	public static void setProgress(final int p)
	{
		// Clamps the value into 0 to 100, so a later draw never overflows the bar.
		if(p < 0)
			progress = 0;
		else if(p > 100)
			progress = 100;
		else
			progress = p;
	}

	/**
	 * Dessine la barre de chargement.
	 */
	public static void draw(final Graphics g)
	{
		// Dessine le logo si un logo est défini
		if(logoImage != null)
		{
			// Centres the logo horizontally and places its bottom 2 pixels above the top border.
			g.drawImage(logoImage,
				(0 * 2 + 240 - logoImage.getWidth()) / 2,
					((barTop + 0 * 2) - logoImage.getHeight() - borderWidth) - 2,
						0);
		}
		
		g.setColor(borderColor[0], borderColor[1], borderColor[2]);
		// The border is a rectangle grown by borderWidth on every side, and the track covers its
		// inside.
		g.fillRect((barLeft + 0 * 2) - borderWidth, (barTop + 0 * 2) - borderWidth,
			barWidth + (borderWidth << 1), barHeight + (borderWidth << 1));
			
		g.setColor(trackColor[0], trackColor[1], trackColor[2]);
		g.fillRect(barLeft + 0 * 2, barTop + 0 * 2, barWidth, barHeight);
		
		g.setColor(fillColor[0], fillColor[1], fillColor[2]);
		// Fill width scales with progress. For example, 50% of 179 gives 89 pixels, because
		// integer division rounds down.
		g.fillRect(barLeft + 0 * 2, barTop + 0 * 2, barWidth * progress / 100, barHeight);
	}

	/**
	 * Retourne un nombre aléatoire entre 0 (inclus) et l'entier fourni (inclus).
	 */
	public static int randomUpTo(final int max)
	{
		// The remainder lies strictly between -(max+1) and max+1, so its absolute value falls
		// between 0 and max.
		return Math.abs(random.nextInt() % (max + 1));
	}
}
