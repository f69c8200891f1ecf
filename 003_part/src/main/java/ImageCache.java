/*
 * Loads the PNG resources listed in imagePaths by index and keeps them in images, using per-index
 * reference counts: callers acquire or release an index, then loadImages or refresh apply the
 * counts by loading or dropping images. A count of -1 marks a resource that failed to load, which
 * is then never retried or counted again. unloadAll drops every image but keeps the counts, and
 * drawClipped with resetClip draw part of an image through the clip rectangle and restore the full
 * 240x320 screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{	
	private static final String[] imagePaths = {
		// 0 - Intro logo
		"/logoIP4U_loading.png",
		// 1 - Loading language: English
		"/logo_loading_en.png",
		// 2 - Loading language: French
		"/logo_loading_fr.png",
		// 3 - Loading language: Spanish
		"/logo_loading_es.png",
		// 4 - Loading language: Italian
		"/logo_loading_it.png",
		// 5 - Loading language: Portuguese
		"/logo_loading_po.png",
		// 6 - Loading language: German
		"/logo_loading_de.png",
		// 7 - Loading language: English
		"/loading_en.png",
		// 8 - Loading language: French
		"/loading_fr.png",
		// 9 - Loading language: Spanish
		"/loading_es.png",
		// 10 - Loading language: Italian
		"/loading_it.png",
		// 11 - Loading language: Portuguese
		"/loading_po.png",
		// 12 - Loading language: German
		"/loading_de.png",
		// 13 - Background 1
		"/background1.png",
		// 14 - Background 2
		"/background2.png",
		// 15 - Background 3
		"/background3.png",
		// 16
		"/tileset1.png",
		// 17
		"/tileset2.png",
		// 18
		"/tileset3.png",
		// 19
		"/barremenu.png",
		// 20
		"/curseurs.png",
		// 21
		"/window.png",
		// 22
		"/logo_icefever.png",
		// 23
		"/lose_win.png",
		// 24
		"/isles.png",
		// 25
		"/flags.png",
		// 26
		"/flag.png",
		// 27
		"/flag_a.png",
		// 28
		"/inukleft.png",
		// 29
		"/inukright.png",
		// 30 - Penguins sprites
		"/penguin_alien.png",
		// 31
		"/penguin_basic.png",
		// 32
		"/penguin_bigger.png",
		// 33
		"/penguin_bridger.png",
		// 34
		"/penguin_clown.png",
		// 35
		"/penguin_king.png",
		// 36
		"/penguin_worker.png",
		// 37
		"/penguins_brothers.png",
		// 38
		"/worker_fx.png",
		// 39
		"/penguin_alien_a.png",
		// 40
		"/penguin_basic_a.png",
		// 41
		"/penguin_bridger_a.png",
		// 42
		"/penguin_clown_a.png",
		// 43
		"/penguin_king_a.png",
		// 44
		"/end.png",
		// 45 - Medium font
		"/font_medium.png",
		// 46
		"/cinematic/ice26.png",
		// 47
		"/star.png"
	};
	
	/**
	 * One count per entry of imagePaths: above 0 means wanted, 0 means droppable by refresh, -1
	 * means loading failed.
	 */
	private static int[] loadCounts = new int[imagePaths.length];
	
	public static Image[] images = new Image[imagePaths.length];
	
	private static boolean clipping = false;

	/**
	 * Counts stack, so an image acquired twice needs two release calls before refresh drops it;
	 * indexes outside imagePaths throw.
	 */
	public static void acquire(final int id)
	{
		if(loadCounts[id] == -1)
			return;
		loadCounts[id]++;
	}

	/**
	 * Never lowers a count below 0 and leaves the failure mark -1 alone.
	 */
	public static void release(final int id)
	{
		if(loadCounts[id] <= 0)
			return;
		loadCounts[id]--;
	}

	public static void loadImages()
	{
		for(int i = 0; i < images.length; i++)
		{
			if(loadCounts[i] > 0 && images[i] == null)
			{
				try
				{
					images[i] = Image.createImage(imagePaths[i]);
				}
				catch(IOException ex)
				{
					loadCounts[i] = -1;
				}
			}
		}
	}

	/**
	 * Images with a count of 0 are dropped and garbage is collected before new ones load, so freed
	 * memory is available for them; for example, after release(19) image 19 is dropped while an
	 * acquired 45 stays loaded.
	 */
	public static void refresh()
	{
		for(int i = 0; i < images.length; i++)
		{
			if(loadCounts[i] == 0 && images[i] != null)
			{
				images[i] = null;
			}
		}
		
		System.gc();
		
		for(int i = 0; i < images.length; i++)
		{
			if(loadCounts[i] > 0 && images[i] == null)
			{
				try
				{
					images[i] = Image.createImage(imagePaths[i]);
				}
				catch(IOException ex)
				{
					loadCounts[i] = -1;
				}
			}
		}
	}

	/**
	 * Counts are not reset, so a later loadImages reloads every image that is still acquired.
	 */
	public static void unloadAll()
	{
		for(int i = 0; i < images.length; i++)
		{
			images[i] = null;
		}
		
		System.gc();
	}

	/**
	 * Shows the clipW by clipH region of img starting at (clipX, clipY) at (x, y): with clip (32,
	 * 0, 16, 16) drawn at (100, 50), the clip is set to (100, 50, 16, 16) and the image is drawn
	 * at (68, 50), so pixel (32, 0) lands on (100, 50).
	 */
	public static void drawClipped(final Graphics g, final Image img,
		final int clipX, final int clipY, final int clipW, final int clipH,
		final int x, final int y, final int anchor)
	{
		clipping = true;
		
		g.setClip(x, y, clipW, clipH);
		// Skips drawing when the region lies entirely above the top of the screen.
		if(y + 0 + clipH >= 0)
			g.drawImage(img, x + 0 - clipX, y + 0 - clipY, anchor);
		
		clipping = false;
	}

	/**
	 * Restores the full-screen clip that drawClipped leaves narrowed, unless a drawClipped call is
	 * in progress.
	 */
	public static void resetClip(final Graphics g)
	{
		if(!clipping)
			g.setClip(0, 0, 240, 320);
	}
}
