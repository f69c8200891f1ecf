/*
 * Plays a short one-shot sprite effect over one grid cell of a LevelScreen. It uses three frames
 * cut from a sprite strip shared by every instance, at 100 ms each. update() adds up wall-clock
 * time, advances the frame, and asks the owner to redraw the cell below on the first step; it
 * returns true once the frame count is reached. paint() clips to one frame-sized window and shifts
 * the strip so the current frame shows through it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorkerEffect {
    private byte column;
    private byte row;
    private int state = 0;
    /**
     * Previous tick time, current tick time, and time accumulated toward the next frame.
     */
    private long[] times = new long[]{0L, 0L, 0L};
    private Image image;
    private byte period;
    private int frameWidth;
    private int frameHeight;
    private byte frame = 0;
    private byte frameCount;
    private LevelScreen owner;
    private static Image sharedSprite = null;

    public WorkerEffect(LevelScreen screen, byte type, byte column, byte row) {
        this.column = column;
        this.row = row;
        this.owner = screen;
        frame = 0;

        if (sharedSprite == null) {
            try {
                sharedSprite = Image.createImage("/worker_fx.png");
            } catch (IOException e) {
            }
        }

        // only one effect kind exists, so the type argument is not consulted
        int effectType = 0;
        switch (effectType) {
            case 0:
                this.period = 100;
                this.frameWidth = sharedSprite.getWidth() / 3;
                this.frameHeight = sharedSprite.getHeight();
                this.frameCount = 3;
                this.image = sharedSprite;
                break;
            default:
                break;
        }

        times[1] = System.currentTimeMillis();
    }

    public final boolean update() {
        times[0] = times[1];
        times[1] = System.currentTimeMillis();
        times[2] = times[2] + (times[1] - times[0]);

        // Leftover time past the 100 ms period is discarded when the accumulator resets.
        if (times[2] >= this.period) {
            frame++;
            times[2] = 0L;
            switch (state) {
                case 0:
                    if (frame == 1) {
                        owner.redrawCell(column, (byte) (row + 1));
                    }
            }

            if (frame == frameCount) {
                return true;
            }
        }

        return false;
    }

    public final void paint(Graphics g) {
        Runtime.getRuntime().gc();

        // Window is one frame wide, centred on the cell, with its bottom at row*22+80. With column
        // 2 and a 30-pixel frame, x = 44-1+11-15 = 39.
        g.setClip(
            column * 22 - 1 + 22 / 2 - frameWidth / 2,
            row * 22 + 80 - frameHeight,
            frameWidth,
            frameHeight
        );
        // Anchor 36 is BOTTOM|LEFT. Moving the strip left by frame*frameWidth shows frame 1 as
        // pixels 30 to 59 of the strip in the 30-pixel example.
        g.drawImage(
            image, column * 22 - 1 + 22 / 2 - frameWidth / 2 - frame * frameWidth, row * 22 + 80, 36
        );
    }
}
