/*
 * Static HUD state and painting in fixed 240 by 320 coordinates: labels for the two soft keys at
 * the bottom, a label for key '1' and a LEVEL indicator at the top, and two centred box helpers.
 * Each label sits on a box cut from ImageCache.images[19], using the top half when not pressed and
 * the bottom half when pressed. pressKey and releaseKey change the pressed flags that the paint
 * methods read. Text goes through BitmapFont, and each label is followed by BitmapFont.setAlign(3,
 * 3), which leaves the vertical shift at minus half a glyph for later callers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * HUD 프롬프트/알림 텍스트 렌더러.
 * 하단 소프트키 텍스트, 좌상단 텍스트와 우상단 레벨 표시, 버튼 눌림 처리를 담당한다.
 */
public final class HudMessage {

    // 좌하단(왼쪽 Soft Key) 텍스트
    private static String leftText = "";
    private static boolean leftPressed = false;

    // 우하단(오른쪽 Soft Key) 텍스트
    private static String rightText = "";
    private static boolean rightPressed = false;

    // 좌상단('1' 키) 텍스트
    private static String menuText = null;
    /**
     * Set by pressKey for '1' and cleared by releaseKey or releaseMenu; setHidden leaves it alone.
     */
    private static boolean menuPressed = false;

    /**
     * Reset to zero on every showMenuText call; nothing shown here reads it.
     */
    private static int slide = 0;

    /**
     * Built by showMenuText. It is null until then, which skips the top-right box.
     */
    private static String levelText = null;

    // 하단 소프트키 텍스트 숨김
    private static boolean hidden = false;

    public static void setTexts(String left, String right) {
        HudMessage.leftText = left;
        HudMessage.rightText = right;
    }

    public static void setRightText(String text) {
        HudMessage.rightText = text;
    }

    public static void showMenuText(String text) {
        System.currentTimeMillis();
        slide = 0;
        HudMessage.menuText = text;

        // Chapter 2, stage 1 gives LEVEL 7.
        int level = (GameData.getChapter() * 3 + GameData.getStage());
        HudMessage.levelText = "LEVEL " + level;
    }

    public static void setHidden(boolean hide) {
        HudMessage.hidden = hide;
        // Clearing both pressed flags keeps a soft key from staying highlighted when its label
        // reappears.
        leftPressed = false;
        rightPressed = false;
    }

    public static boolean isHidden() {
        return HudMessage.hidden;
    }

    public static void clearTexts() {
        leftText = "";
        leftPressed = false;
        rightText = "";
        rightPressed = false;
    }

    /**
     * 상단 영역을 그린다.
     * 좌상단 텍스트와 우상단 레벨 텍스트를 배경과 함께 렌더링한다.
     */
    public static void paintTop(Graphics g) {

        // 텍스트가 없거나 배경 이미지 높이가 부족하면 그리지 않음
        if ((menuText == "") || !(0 > -(ImageCache.images[19].getHeight()) / 2)) {
            return;
        }

        // The box is ten space widths plus 5 pixels wide (95 with spacing 9) and is cut from the
        // right edge of images[19]. The source y picks the pressed or unpressed half.
        if (menuPressed) {
            ImageCache.drawClipped(g, ImageCache.images[19],
                    (ImageCache.images[19].getWidth() - (((BitmapFont.getSpacing() * 10) + 5))),
                    (ImageCache.images[19].getHeight() / 2),
                    (((BitmapFont.getSpacing() * 10) + 5)),
                    (ImageCache.images[19].getHeight()) / 2, 0, 0, 0);
        } else {
            ImageCache.drawClipped(g, ImageCache.images[19],
                    (ImageCache.images[19].getWidth() - (((BitmapFont.getSpacing() * 10) + 5))),
                    0,
                    (((BitmapFont.getSpacing() * 10) + 5)),
                    (ImageCache.images[19].getHeight()) / 2, 0, 0, 0);
        }

        // Align 1 only clears the vertical shift; drawText still centres, here on x 45 when
        // spacing is 9, the middle of the box. A null menuText passes the check above, so the box
        // is drawn and drawText skips the text.
        BitmapFont.setAlign(1, 3);
        BitmapFont.drawText(
                g, menuText,
                ((BitmapFont.getSpacing() * 10) / 2),
                0);

        BitmapFont.setAlign(3, 3);

        // 레벨 Label 배경 + 텍스트
        if ((levelText != null) && (levelText != "")) {
            // The level box always uses the unpressed half, cut from the left edge of images[19],
            // and is placed flush with the right edge at x 240 minus the box width.
            ImageCache.drawClipped(g, ImageCache.images[19],
                    0,
                    0,
                    ((BitmapFont.getSpacing() * 10) + 5),
                    (ImageCache.images[19].getHeight()) / 2,
                    240 - ((BitmapFont.getSpacing() * 10) + 5),
                    0, 0);

            BitmapFont.setAlign(1, 3);
            // y -1 raises the level text one pixel above the box top.
            BitmapFont.drawText(
                    g, levelText,
                    240 - (((BitmapFont.getSpacing() * 10) / 2)),
                    -1);

            BitmapFont.setAlign(3, 3);
        }
    }

    /**
     * HUD 텍스트들을 그린다.
     * 하단 좌우 소프트키 텍스트와 배경을 렌더링한다.
     */
    public static void paintTexts(Graphics g) {
        // Hiding affects only the soft key labels; paintTop is unaffected.
        if (hidden) {
            return;
        }

        // 좌하단(왼쪽 Soft Key) 텍스트 배경 및 Label
        if ((leftText != "") && (ImageCache.images[19] != null)) {
            if (leftPressed) {
                // The bottom boxes sit at 320 - charHeight + extraHeight, so 12-pixel glyphs give
                // 320 - 12 + 3 = 311.
                ImageCache.drawClipped(g, ImageCache.images[19],
                        (ImageCache.images[19].getWidth() - ((BitmapFont.getSpacing() * 10) + 5)),
                        (ImageCache.images[19].getHeight()) / 2,
                        ((BitmapFont.getSpacing() * 10) + 5),
                        (ImageCache.images[19].getHeight()) / 2, 0,
                        (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()),
                        0);
            } else {
                ImageCache.drawClipped(g, ImageCache.images[19],
                        (ImageCache.images[19].getWidth() - ((BitmapFont.getSpacing() * 10) + 5)),
                        0,
                        ((BitmapFont.getSpacing() * 10) + 5),
                        (ImageCache.images[19].getHeight() / 2), 0,
                        (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()),
                        0);
            }

            BitmapFont.setAlign(1, 3);
            BitmapFont.drawText(
                    g, leftText,
                    ((BitmapFont.getSpacing() * 10) / 2),
                    (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()));

            BitmapFont.setAlign(3, 3);
        }

        // 우하단(오른쪽 Soft Key) 텍스트 배경 및 Label
        if ((rightText != "") && (ImageCache.images[19] != null)) {
            // The right box is cut from the left edge of images[19] and placed at 240 minus its
            // width, mirroring the left one.
            if (rightPressed) {
                ImageCache.drawClipped(g, ImageCache.images[19],
                        0,
                        (ImageCache.images[19].getHeight()) / 2,
                        ((BitmapFont.getSpacing() * 10) + 5),
                        (ImageCache.images[19].getHeight()) / 2,
                        (240 - ((BitmapFont.getSpacing() * 10) + 5)),
                        (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()),
                        0);
            } else {
                ImageCache.drawClipped(g, ImageCache.images[19],
                        0,
                        0,
                        ((BitmapFont.getSpacing() * 10) + 5),
                        (ImageCache.images[19].getHeight()) / 2,
                        (240 - ((BitmapFont.getSpacing() * 10) + 5)),
                        (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()),
                        0);
            }

            BitmapFont.setAlign(1, 3);
            // Centred on 240 - 45 = 195 when spacing is 9.
            BitmapFont.drawText(
                    g, rightText,
                    240 - (((BitmapFont.getSpacing() * 10) / 2)),
                    (320 - BitmapFont.getCharHeight() + BitmapFont.getExtraHeight()));

            BitmapFont.setAlign(3, 3);
        }
    }


    public static void releaseMenu() {
        menuPressed = false;
    }


    public static void pressLeft() {
        leftPressed = true;
    }


    public static void releaseLeft() {
        leftPressed = false;
    }

    /**
     * HUD 버튼 눌림 처리.
     */
    public static boolean pressKey(int key) {
        // Returns true when the key has a non-empty label, so the key counts as handled even while
        // hidden. The pressed flag is set only when the labels are not hidden.
        switch (key) {
            case -7: { // 오른쪽 Soft Key: 우하단 텍스트 배경 표시
                if (rightText == "") {
                    return false;
                }
                if (!hidden) {
                    rightPressed = true;
                }
                return true;
            }

            case -6: { // 왼쪽 Soft Key: 좌하단 텍스트 배경 표시
                if (leftText == "") {
                    return false;
                }
                if (!hidden) {
                    leftPressed = true;
                }
                return true;
            }

            case 49: { // '1': 좌상단 텍스트 배경 표시
                if (menuText == "") {
                    return false;
                }
                if (!hidden) {
                    menuPressed = true;
                }
                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * HUD 버튼 떼짐 처리.
     */
    public static boolean releaseKey(int key) {
        // Returns true only when the key was pressed, so a release without a matching press is
        // passed on.
        switch (key) {
            case -7: { // 오른쪽 Soft Key 해제
                if (!rightPressed) {
                    return false;
                }
                rightPressed = false;
                return true;
            }

            case -6: { // 왼쪽 Soft Key 해제
                if (!leftPressed) {
                    return false;
                }
                leftPressed = false;
                return true;
            }

            case 49: { // '1' 해제
                if (!menuPressed) {
                    return false;
                }
                menuPressed = false;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static void drawLabelBox(Graphics g, String text) {
        if ((text != null) && (text != "")) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so both images are centred on x 120.
            // The images[19] box is drawn only when there is text, while images[21] is always
            // drawn.
            g.drawImage(ImageCache.images[19], 240 / 2, 78, 17);
        }

        g.drawImage(ImageCache.images[21], 240 / 2, 93, 17);
        if ((text != null) && (text != "")) {
            // Uses whatever alignment BitmapFont currently holds.
            BitmapFont.drawText(g, text, 240 / 2, 86);
        }
    }

    public static void drawFrame(Graphics g, String text) {
        // Shows images[21] through two windows, each two thirds of its height h. The first shows
        // rows 0 to 2h/3 starting at 93 - h/6 + h/12, and the second shows rows h/3 to h starting
        // at 93 + h/3 + h/12. With h 60: rows 0-39 at y 88 and rows 20-59 at y 118.
        g.setClip(240 / 2 - ImageCache.images[21].getWidth() / 2, 93 - ImageCache.images[21].getHeight() / 3 / 2 + ImageCache.images[21].getHeight() / 12, ImageCache.images[21].getWidth(), ImageCache.images[21].getHeight() / 3 + ImageCache.images[21].getHeight() / 3);
        g.drawImage(ImageCache.images[21], 240 / 2, 93 - ImageCache.images[21].getHeight() / 3 / 2 + ImageCache.images[21].getHeight() / 12, 17);

        g.setClip(240 / 2 - ImageCache.images[21].getWidth() / 2, 93 + ImageCache.images[21].getHeight() / 3 + ImageCache.images[21].getHeight() / 12, ImageCache.images[21].getWidth(), ImageCache.images[21].getHeight() / 3 + ImageCache.images[21].getHeight() / 3);
        // The clip is left set to the second window when this returns.
        g.drawImage(ImageCache.images[21], 240 / 2, 93 + ImageCache.images[21].getHeight() / 12, 17);
    }

}
