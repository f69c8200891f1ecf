/**
 * Static layout tables. Three y positions are derived from the height of ImageCache.images[19]
 * around y 160, so that image must be loaded before any member is first used, including
 * charMetrics through BitmapFont. charMetrics holds (width, last glyph index) pairs that
 * BitmapFont walks for glyph widths and source x, and its first width also serves as the space
 * advance. frameSizes and spriteRects are integer tables; 312 / 10, for example, gives 31.
 */
public final class Layout {

    public static final int titleY =
            160 - ImageCache.images[19].getHeight() / 4 - 25 - 6;

    public static final int centerY =
            160 - ImageCache.images[19].getHeight() / 4 - 26 + 25;

    public static final int footerY =
            160 - ImageCache.images[19].getHeight() - 9;


    public static final int[] charMetrics = {9, 85};

    public static final int[] frameSizes = {
            26,
            8,
            6,
            6,
            8,
            5,
            5,
    };

    public static final int[][] spriteRects = {
            null,
            null,
            {
                    312 / 10,
                    0,
                    210 / 10,
                    0,
            },

            {
                    240 / 10,
                    0,
                    170 / 10,
                    0,
            },

            {
                    220 / 10,
                    150 / 10,
                    270 / 10,
                    150 / 10,
            },

            {
                    290 / 10,
                    0,
                    220 / 10,
                    0,
            },

            {
                    320 / 10,
                    0,
                    200 / 10,
                    0,
            },

            {
                    300 / 10,
                    0,
                    220 / 10,
                    0,
            },

            {
                    180 / 10,
                    0,
                    100 / 10,
                    0,
            },

    };


}
