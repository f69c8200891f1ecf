import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's data: its tables of sprites, animations, groups and text boxes, its texts in every
 * language, the names of its resources, the caches of what is loaded, and the settings kept in
 * record 1 of the "GameTest" record store.
 *
 * Item ids: below 56 an image, 56-201 a sprite (imageSpecs row id - 56: image, srcX, srcY, w, h,
 * flags[, dx, dy]; w or h -1 is the whole image), 202-279 an animation (animFrames row id - 202:
 * frames of sprite, duration, dx, dy), 280-394 a group (animGroups row id - 280: item ids), 395
 * and up a text box (itemTable row id - 395: textId, w, h, boxColour, textColour[, dx, dy]).
 *
 * Groups 280-295 are tile types 0-15 (by cost, then by variant through groups 300-315: the tile's
 * animation 203-218 and its one-shot 219-234 when an actor touches it, drawn
 * whole, so a touched floor never looks like a gap); groups 320-327 are actor kinds 40-47 (by pose
 * 0-5, then by facing through groups 330-377; pose 5 is the kind's own frame, and the other
 * actors of the levels, kinds 43-45, take theirs from images 12-14). Tile types 6 and 7 are the
 * switch and the belt of level 7. Texts 0-11 name the twelve levels, texts 12-23 are
 * the levels' hints, which each level's script shows as the level starts, and text 24 is what the
 * switch of level 7 shows.
 *
 * Resource i is "/" + resourceNames[i]: 0-37 the images, 38-41 the music, 42 and up data, each
 * held as a 4-byte big-endian length and then that many bytes.
 */
public final class Display {
    /**
     * The one font every text box and menu is measured and drawn with. Changing it changes how
     * text boxes wrap.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The order here is the language index. Column i of textTable and entry i of every
     * per-language String[] below must be in this language.
     */
    public static final String[] localeCodes = {"en", "fr"};
    /**
     * Indexes every text array. applySettings forces it into 0 to localeCodes.length - 1, so a bad
     * saved byte cannot make a text lookup throw.
     */
    public static byte languageIndex;
    /** The language names, in the order of localeCodes. */
    public static final String[] languageNames = {"English", "Fran\u00e7ais"};

    /**
     * Saved as bytes 1 to 3 of record 1; any non-zero byte reads back as true.
     */
    public static boolean firstRun;
    public static boolean musicOn;
    public static boolean vibrateOn;
    /**
     * Byte 4 of record 1. It is stored and read back as is, with no range check here.
     */
    public static byte volume;

    /** The three best results, highest first, and the same as text for the table. */
    private static int[] bestScores = new int[3];
    /**
     * Rebuilt from bestScores by updateLabels after every change to the scores, so the table never
     * shows stale numbers.
     */
    public static String[] bestScoreTexts = new String[3];

    /**
     * Filled by the static block below: 0-37 become "tpm/i<n>.png" and 38-67 "tpm/d<n>.bin". For
     * example, 5 gives "tpm/i5.png" and 40 gives "tpm/d40.bin".
     */
    public static final String[] resourceNames = new String[68];
    /**
     * Indexed by resource number like resourceNames, null until loaded. resetLevels nulls every
     * slot.
     */
    public static byte[][] dataBlocks = new byte[resourceNames.length][];
    /**
     * One slot per image resource 0-37, which are also item ids below 56. imageRefCounts is
     * indexed the same way.
     */
    public static Image[] images = new Image[38];
    public static int[] imageRefCounts = new int[38];

    /**
     * Row id - 56, for ids 56-201, 146 rows. Example: id 73 is row 17, image 1 cut at x 25, y 0,
     * 25 by 25, drawn offset by 12, 12. Flags 1 marks the mirrored frame. Keep the row count in
     * step with the id ranges in the class comment, since imageLocked takes its length from here.
     */
    public static final short[][] imageSpecs = {
        {0, 0, 0, 25, 25, 0},                        // 56 tile 0
        {0, 25, 0, 25, 25, 0},                       // 57 tile 1
        {0, 50, 0, 25, 25, 0},                       // 58 tile 2
        {0, 75, 0, 25, 25, 0},                       // 59 tile 3
        {0, 100, 0, 25, 25, 0},                      // 60 tile 4
        {0, 125, 0, 25, 25, 0},                      // 61 tile 5
        {0, 150, 0, 25, 25, 0},                      // 62 tile 6
        {0, 175, 0, 25, 25, 0},                      // 63 tile 7
        {0, 0, 25, 25, 25, 0},                       // 64 tile 8
        {0, 25, 25, 25, 25, 0},                      // 65 tile 9
        {0, 50, 25, 25, 25, 0},                      // 66 tile 10
        {0, 75, 25, 25, 25, 0},                      // 67 tile 11
        {0, 100, 25, 25, 25, 0},                     // 68 tile 12
        {0, 125, 25, 25, 25, 0},                     // 69 tile 13
        {0, 150, 25, 25, 25, 0},                     // 70 tile 14
        {0, 175, 25, 25, 25, 0},                     // 71 tile 15
        {1, 0, 0, 25, 25, 0, 12, 12},                // 72 actor frame 0
        {1, 25, 0, 25, 25, 0, 12, 12},               // 73 actor frame 1
        {1, 50, 0, 25, 25, 0, 12, 12},               // 74 actor frame 2
        {1, 75, 0, 25, 25, 0, 12, 12},               // 75 actor frame 3
        {1, 0, 25, 25, 25, 0, 12, 12},               // 76 actor frame 4
        {1, 25, 25, 25, 25, 0, 12, 12},              // 77 actor frame 5
        {1, 50, 25, 25, 25, 0, 12, 12},              // 78 actor frame 6
        {1, 75, 25, 25, 25, 0, 12, 12},              // 79 actor frame 7
        {1, 0, 0, 25, 25, 1, 12, 12},                // 80 actor frame 0, mirrored
        {2, 0, 0, -1, -1, 0},                        // 81 HUD counter box
        {19, 0, 0, -1, -1, 0, 100, 0},               // 82 menu panel, hung from its top centre
        {18, 0, 0, -1, -1, 0},                       // 83 spare
        {12, 0, 0, -1, -1, 0, 8, 8},                 // 84 actor kind 43: the path follower
        {13, 0, 0, -1, -1, 0, 8, 8},                 // 85 actor kind 44: the walker
        {14, 0, 0, -1, -1, 0, 8, 8},                 // 86 actor kind 45: the nest
        {3, 0, 0, -1, -1, 0},                        // 87 tally icon, moves
        {16, 0, 0, -1, -1, 0},                       // 88 spare
        {17, 0, 0, -1, -1, 0},                       // 89 spare
        {18, 0, 0, -1, -1, 0},                       // 90 spare
        {12, 0, 0, -1, -1, 0},                       // 91 spare
        {5, 0, 0, 200, 40, 0},                       // 92 menu title
        {14, 0, 0, -1, -1, 0},                       // 93 spare
        {15, 0, 0, -1, -1, 0},                       // 94 spare
        {16, 0, 0, -1, -1, 0},                       // 95 spare
        {17, 0, 0, -1, -1, 0},                       // 96 spare
        {18, 0, 0, -1, -1, 0},                       // 97 spare
        {12, 0, 0, -1, -1, 0},                       // 98 spare
        {13, 0, 0, -1, -1, 0},                       // 99 spare
        {14, 0, 0, -1, -1, 0},                       // 100 spare
        {15, 0, 0, -1, -1, 0},                       // 101 spare
        {16, 0, 0, -1, -1, 0},                       // 102 spare
        {17, 0, 0, -1, -1, 0},                       // 103 spare
        {18, 0, 0, -1, -1, 0},                       // 104 spare
        {12, 0, 0, -1, -1, 0},                       // 105 spare
        {13, 0, 0, -1, -1, 0},                       // 106 spare
        {14, 0, 0, -1, -1, 0},                       // 107 spare
        {15, 0, 0, -1, -1, 0},                       // 108 spare
        {16, 0, 0, -1, -1, 0},                       // 109 spare
        {17, 0, 0, -1, -1, 0},                       // 110 spare
        {18, 0, 0, -1, -1, 0},                       // 111 spare
        {12, 0, 0, -1, -1, 0},                       // 112 spare
        {13, 0, 0, -1, -1, 0},                       // 113 spare
        {14, 0, 0, -1, -1, 0},                       // 114 spare
        {15, 0, 0, -1, -1, 0},                       // 115 spare
        {16, 0, 0, -1, -1, 0},                       // 116 spare
        {17, 0, 0, -1, -1, 0},                       // 117 spare
        {18, 0, 0, -1, -1, 0},                       // 118 spare
        {12, 0, 0, -1, -1, 0},                       // 119 spare
        {13, 0, 0, -1, -1, 0},                       // 120 spare
        {14, 0, 0, -1, -1, 0},                       // 121 spare
        {15, 0, 0, -1, -1, 0},                       // 122 spare
        {16, 0, 0, -1, -1, 0},                       // 123 spare
        {17, 0, 0, -1, -1, 0},                       // 124 spare
        {4, 0, 0, -1, -1, 0},                        // 125 tally icon, coins
        {12, 0, 0, -1, -1, 0},                       // 126 spare
        {13, 0, 0, -1, -1, 0},                       // 127 spare
        {14, 0, 0, -1, -1, 0},                       // 128 spare
        {15, 0, 0, -1, -1, 0},                       // 129 spare
        {16, 0, 0, -1, -1, 0},                       // 130 spare
        {17, 0, 0, -1, -1, 0},                       // 131 spare
        {18, 0, 0, -1, -1, 0},                       // 132 spare
        {12, 0, 0, -1, -1, 0},                       // 133 spare
        {13, 0, 0, -1, -1, 0},                       // 134 spare
        {14, 0, 0, -1, -1, 0},                       // 135 spare
        {15, 0, 0, -1, -1, 0},                       // 136 spare
        {16, 0, 0, -1, -1, 0},                       // 137 spare
        {17, 0, 0, -1, -1, 0},                       // 138 spare
        {18, 0, 0, -1, -1, 0},                       // 139 spare
        {12, 0, 0, -1, -1, 0},                       // 140 spare
        {13, 0, 0, -1, -1, 0},                       // 141 spare
        {14, 0, 0, -1, -1, 0},                       // 142 spare
        {15, 0, 0, -1, -1, 0},                       // 143 spare
        {16, 0, 0, -1, -1, 0},                       // 144 spare
        {17, 0, 0, -1, -1, 0},                       // 145 spare
        {18, 0, 0, -1, -1, 0},                       // 146 spare
        {12, 0, 0, -1, -1, 0},                       // 147 spare
        {13, 0, 0, -1, -1, 0},                       // 148 spare
        {14, 0, 0, -1, -1, 0},                       // 149 spare
        {15, 0, 0, -1, -1, 0},                       // 150 spare
        {16, 0, 0, -1, -1, 0},                       // 151 spare
        {17, 0, 0, -1, -1, 0},                       // 152 spare
        {18, 0, 0, -1, -1, 0},                       // 153 spare
        {12, 0, 0, -1, -1, 0},                       // 154 spare
        {13, 0, 0, -1, -1, 0},                       // 155 spare
        {14, 0, 0, -1, -1, 0},                       // 156 spare
        {15, 0, 0, -1, -1, 0},                       // 157 spare
        {16, 0, 0, -1, -1, 0},                       // 158 spare
        {17, 0, 0, -1, -1, 0},                       // 159 spare
        {18, 0, 0, -1, -1, 0},                       // 160 spare
        {12, 0, 0, -1, -1, 0},                       // 161 spare
        {13, 0, 0, -1, -1, 0},                       // 162 spare
        {14, 0, 0, -1, -1, 0},                       // 163 spare
        {15, 0, 0, -1, -1, 0},                       // 164 spare
        {16, 0, 0, -1, -1, 0},                       // 165 spare
        {17, 0, 0, -1, -1, 0},                       // 166 spare
        {18, 0, 0, -1, -1, 0},                       // 167 spare
        {12, 0, 0, -1, -1, 0},                       // 168 spare
        {13, 0, 0, -1, -1, 0},                       // 169 spare
        {14, 0, 0, -1, -1, 0},                       // 170 spare
        {15, 0, 0, -1, -1, 0},                       // 171 spare
        {16, 0, 0, -1, -1, 0},                       // 172 spare
        {17, 0, 0, -1, -1, 0},                       // 173 spare
        {18, 0, 0, -1, -1, 0},                       // 174 spare
        {12, 0, 0, -1, -1, 0},                       // 175 spare
        {13, 0, 0, -1, -1, 0},                       // 176 spare
        {14, 0, 0, -1, -1, 0},                       // 177 spare
        {15, 0, 0, -1, -1, 0},                       // 178 spare
        {16, 0, 0, -1, -1, 0},                       // 179 spare
        {17, 0, 0, -1, -1, 0},                       // 180 spare
        {18, 0, 0, -1, -1, 0},                       // 181 spare
        {6, 0, 0, 5, 8, 0},                          // 182 HUD digit 0
        {6, 5, 0, 5, 8, 0},                          // 183 HUD digit 1
        {6, 10, 0, 5, 8, 0},                         // 184 HUD digit 2
        {6, 15, 0, 5, 8, 0},                         // 185 HUD digit 3
        {6, 20, 0, 5, 8, 0},                         // 186 HUD digit 4
        {6, 25, 0, 5, 8, 0},                         // 187 HUD digit 5
        {6, 30, 0, 5, 8, 0},                         // 188 HUD digit 6
        {6, 35, 0, 5, 8, 0},                         // 189 HUD digit 7
        {6, 40, 0, 5, 8, 0},                         // 190 HUD digit 8
        {6, 45, 0, 5, 8, 0},                         // 191 HUD digit 9
        {15, 0, 0, -1, -1, 0},                       // 192 spare
        {7, 0, 0, 100, 20, 0},                       // 193 hint: go
        {17, 0, 0, -1, -1, 0},                       // 194 spare
        {18, 0, 0, -1, -1, 0},                       // 195 spare
        {7, 0, 20, 100, 20, 0},                      // 196 hint: get ready
        {13, 0, 0, -1, -1, 0},                       // 197 spare
        {8, 0, 0, -1, -1, 0},                        // 198 menu row marker
        {9, 0, 0, -1, -1, 0, 8, 8},                  // 199 menu cursor
        {11, 0, 0, -1, -1, 0},                       // 200 popup icon
        {17, 0, 0, -1, -1, 0}                        // 201 spare
    };
    /**
     * One flag per sprite row, not per image, so its length follows imageSpecs.
     */
    public static boolean[] imageLocked = new boolean[imageSpecs.length];

    /**
     * Row id - 202. Each frame is {item, duration, dx, dy}, and item -1 is a blank frame. Example:
     * 202 shows sprite 81 for 150, then nothing for 150, which makes the flash. A frame may also
     * name another item, as the spare rows name animation 247.
     */
    public static final short[][][] animFrames = {
        {{81, 150, 0, 0}, {-1, 150, 0, 0}},          // 202 HUD counter flash
        {{56, 1000, 0, 0}},                          // 203 tile 0
        {{57, 1000, 0, 0}},                          // 204 tile 1
        {{58, 1000, 0, 0}},                          // 205 tile 2
        {{59, 1000, 0, 0}},                          // 206 tile 3
        {{60, 1000, 0, 0}},                          // 207 tile 4
        {{61, 1000, 0, 0}},                          // 208 tile 5
        {{62, 1000, 0, 0}},                          // 209 tile 6
        {{63, 1000, 0, 0}},                          // 210 tile 7
        {{64, 1000, 0, 0}},                          // 211 tile 8
        {{65, 1000, 0, 0}},                          // 212 tile 9
        {{66, 1000, 0, 0}},                          // 213 tile 10
        {{67, 1000, 0, 0}},                          // 214 tile 11
        {{68, 1000, 0, 0}},                          // 215 tile 12
        {{69, 1000, 0, 0}},                          // 216 tile 13
        {{70, 1000, 0, 0}},                          // 217 tile 14
        {{71, 1000, 0, 0}},                          // 218 tile 15
        {{56, 300, 0, 0}},                           // 219 tile 0, one-shot when touched
        {{57, 300, 0, 0}},                           // 220 tile 1, one-shot when touched
        {{58, 300, 0, 0}},                           // 221 tile 2, one-shot when touched
        {{59, 300, 0, 0}},                           // 222 tile 3, one-shot when touched
        {{60, 300, 0, 0}},                           // 223 tile 4, one-shot when touched
        {{61, 300, 0, 0}},                           // 224 tile 5, one-shot when touched
        {{62, 300, 0, 0}},                           // 225 tile 6, one-shot when touched
        {{63, 300, 0, 0}},                           // 226 tile 7, one-shot when touched
        {{64, 300, 0, 0}},                           // 227 tile 8, one-shot when touched
        {{65, 300, 0, 0}},                           // 228 tile 9, one-shot when touched
        {{66, 300, 0, 0}},                           // 229 tile 10, one-shot when touched
        {{67, 300, 0, 0}},                           // 230 tile 11, one-shot when touched
        {{68, 300, 0, 0}},                           // 231 tile 12, one-shot when touched
        {{69, 300, 0, 0}},                           // 232 tile 13, one-shot when touched
        {{70, 300, 0, 0}},                           // 233 tile 14, one-shot when touched
        {{71, 300, 0, 0}},                           // 234 tile 15, one-shot when touched
        {{72, 200, 0, 0}},                           // 235 actor frame 0
        {{73, 200, 0, 0}},                           // 236 actor frame 1
        {{74, 200, 0, 0}},                           // 237 actor frame 2
        {{84, 200, 0, 0}},                           // 238 kind 43's own frame
        {{85, 200, 0, 0}},                           // 239 kind 44's own frame
        {{86, 200, 0, 0}},                           // 240 kind 45's own frame
        {{78, 200, 0, 0}},                           // 241 actor frame 6
        {{79, 200, 0, 0}},                           // 242 actor frame 7
        {{72, 150, 0, 0}, {73, 150, 0, 0}, {74, 150, 0, 0}, {75, 150, 0, 0}}, // 243 walk
        {{76, 300, 0, 0}},                           // 244 jump
        {{77, 200, 0, 0}, {78, 200, 0, 0}},          // 245 climb
        {{79, 300, 0, 0}},                           // 246 fall
        {{72, 500, 0, 0}},                           // 247 stand
        {{247, 500, 0, 0}},                          // 248 spare: stand
        {{247, 500, 0, 0}},                          // 249 spare: stand
        {{247, 500, 0, 0}},                          // 250 spare: stand
        {{247, 500, 0, 0}},                          // 251 spare: stand
        {{247, 500, 0, 0}},                          // 252 spare: stand
        {{200, 250, 0, 0}, {-1, 250, 0, 0}},         // 253 countdown tile highlight
        {{199, 100, 0, 0}},                          // 254 menu cursor, moving
        {{199, 400, 0, 0}, {-1, 100, 0, 0}},         // 255 menu cursor, arrived
        {{199, 150, 0, 0}, {199, 150, 4, 0}},        // 256 menu cursor, marked row
        {{247, 500, 0, 0}},                          // 257 spare: stand
        {{247, 500, 0, 0}},                          // 258 spare: stand
        {{247, 500, 0, 0}},                          // 259 spare: stand
        {{247, 500, 0, 0}},                          // 260 spare: stand
        {{247, 500, 0, 0}},                          // 261 spare: stand
        {{247, 500, 0, 0}},                          // 262 spare: stand
        {{247, 500, 0, 0}},                          // 263 spare: stand
        {{247, 500, 0, 0}},                          // 264 spare: stand
        {{247, 500, 0, 0}},                          // 265 spare: stand
        {{247, 500, 0, 0}},                          // 266 spare: stand
        {{247, 500, 0, 0}},                          // 267 spare: stand
        {{247, 500, 0, 0}},                          // 268 spare: stand
        {{247, 500, 0, 0}},                          // 269 spare: stand
        {{247, 500, 0, 0}},                          // 270 spare: stand
        {{247, 500, 0, 0}},                          // 271 spare: stand
        {{247, 500, 0, 0}},                          // 272 spare: stand
        {{247, 500, 0, 0}},                          // 273 spare: stand
        {{247, 500, 0, 0}},                          // 274 spare: stand
        {{247, 500, 0, 0}},                          // 275 spare: stand
        {{247, 500, 0, 0}},                          // 276 spare: stand
        {{247, 500, 0, 0}},                          // 277 spare: stand
        {{247, 500, 0, 0}},                          // 278 spare: stand
        {{247, 500, 0, 0}}                           // 279 spare: stand
    };

    /**
     * Row id - 280, and a group holds item ids of any kind. Example, tile type 5: group 285 picks
     * 305 for both costs, 305 picks 208 or its one-shot 224, and 208 shows sprite 61, image 0 at x
     * 125. Example, actor kind 43: group 323, pose 5 is group 353, which plays 238, sprite 84,
     * image 12.
     */
    public static final short[][] animGroups = {
        {300, 300},                                  // 280 tile type 0: by cost
        {301, 301},                                  // 281 tile type 1: by cost
        {302, 302},                                  // 282 tile type 2: by cost
        {303, 303},                                  // 283 tile type 3: by cost
        {304, 304},                                  // 284 tile type 4: by cost
        {305, 305},                                  // 285 tile type 5: by cost
        {306, 306},                                  // 286 tile type 6: by cost
        {307, 307},                                  // 287 tile type 7: by cost
        {308, 308},                                  // 288 tile type 8: by cost
        {309, 309},                                  // 289 tile type 9: by cost
        {310, 310},                                  // 290 tile type 10: by cost
        {311, 311},                                  // 291 tile type 11: by cost
        {312, 312},                                  // 292 tile type 12: by cost
        {313, 313},                                  // 293 tile type 13: by cost
        {314, 314},                                  // 294 tile type 14: by cost
        {315, 315},                                  // 295 tile type 15: by cost
        {247},                                       // 296 spare
        {247},                                       // 297 spare
        {247},                                       // 298 spare
        {247},                                       // 299 spare
        {203, 219},                                  // 300 tile 0: by variant
        {204, 220},                                  // 301 tile 1: by variant
        {205, 221},                                  // 302 tile 2: by variant
        {206, 222},                                  // 303 tile 3: by variant
        {207, 223},                                  // 304 tile 4: by variant
        {208, 224},                                  // 305 tile 5: by variant
        {209, 225},                                  // 306 tile 6: by variant
        {210, 226},                                  // 307 tile 7: by variant
        {211, 227},                                  // 308 tile 8: by variant
        {212, 228},                                  // 309 tile 9: by variant
        {213, 229},                                  // 310 tile 10: by variant
        {214, 230},                                  // 311 tile 11: by variant
        {215, 231},                                  // 312 tile 12: by variant
        {216, 232},                                  // 313 tile 13: by variant
        {217, 233},                                  // 314 tile 14: by variant
        {218, 234},                                  // 315 tile 15: by variant
        {247},                                       // 316 spare
        {247},                                       // 317 spare
        {247},                                       // 318 spare
        {247},                                       // 319 spare
        {330, 331, 332, 333, 334, 335},              // 320 actor kind 40: poses
        {336, 337, 338, 339, 340, 341},              // 321 actor kind 41: poses
        {342, 343, 344, 345, 346, 347},              // 322 actor kind 42: poses
        {348, 349, 350, 351, 352, 353},              // 323 actor kind 43: poses
        {354, 355, 356, 357, 358, 359},              // 324 actor kind 44: poses
        {360, 361, 362, 363, 364, 365},              // 325 actor kind 45: poses
        {366, 367, 368, 369, 370, 371},              // 326 actor kind 46: poses
        {372, 373, 374, 375, 376, 377},              // 327 actor kind 47: poses
        {247},                                       // 328 spare
        {247},                                       // 329 spare
        {247, 247},                                  // 330 kind 40 pose 0: facings
        {243, 243},                                  // 331 kind 40 pose 1: facings
        {244, 244},                                  // 332 kind 40 pose 2: facings
        {245, 245},                                  // 333 kind 40 pose 3: facings
        {246, 246},                                  // 334 kind 40 pose 4: facings
        {235, 235},                                  // 335 kind 40 pose 5: facings
        {247, 247},                                  // 336 kind 41 pose 0: facings
        {243, 243},                                  // 337 kind 41 pose 1: facings
        {244, 244},                                  // 338 kind 41 pose 2: facings
        {245, 245},                                  // 339 kind 41 pose 3: facings
        {246, 246},                                  // 340 kind 41 pose 4: facings
        {236, 236},                                  // 341 kind 41 pose 5: facings
        {247, 247},                                  // 342 kind 42 pose 0: facings
        {243, 243},                                  // 343 kind 42 pose 1: facings
        {244, 244},                                  // 344 kind 42 pose 2: facings
        {245, 245},                                  // 345 kind 42 pose 3: facings
        {246, 246},                                  // 346 kind 42 pose 4: facings
        {237, 237},                                  // 347 kind 42 pose 5: facings
        {247, 247},                                  // 348 kind 43 pose 0: facings
        {243, 243},                                  // 349 kind 43 pose 1: facings
        {244, 244},                                  // 350 kind 43 pose 2: facings
        {245, 245},                                  // 351 kind 43 pose 3: facings
        {246, 246},                                  // 352 kind 43 pose 4: facings
        {238, 238},                                  // 353 kind 43 pose 5: facings
        {247, 247},                                  // 354 kind 44 pose 0: facings
        {243, 243},                                  // 355 kind 44 pose 1: facings
        {244, 244},                                  // 356 kind 44 pose 2: facings
        {245, 245},                                  // 357 kind 44 pose 3: facings
        {246, 246},                                  // 358 kind 44 pose 4: facings
        {239, 239},                                  // 359 kind 44 pose 5: facings
        {247, 247},                                  // 360 kind 45 pose 0: facings
        {243, 243},                                  // 361 kind 45 pose 1: facings
        {244, 244},                                  // 362 kind 45 pose 2: facings
        {245, 245},                                  // 363 kind 45 pose 3: facings
        {246, 246},                                  // 364 kind 45 pose 4: facings
        {240, 240},                                  // 365 kind 45 pose 5: facings
        {247, 247},                                  // 366 kind 46 pose 0: facings
        {243, 243},                                  // 367 kind 46 pose 1: facings
        {244, 244},                                  // 368 kind 46 pose 2: facings
        {245, 245},                                  // 369 kind 46 pose 3: facings
        {246, 246},                                  // 370 kind 46 pose 4: facings
        {241, 241},                                  // 371 kind 46 pose 5: facings
        {247, 247},                                  // 372 kind 47 pose 0: facings
        {243, 243},                                  // 373 kind 47 pose 1: facings
        {244, 244},                                  // 374 kind 47 pose 2: facings
        {245, 245},                                  // 375 kind 47 pose 3: facings
        {246, 246},                                  // 376 kind 47 pose 4: facings
        {242, 242},                                  // 377 kind 47 pose 5: facings
        {247},                                       // 378 spare
        {247},                                       // 379 spare
        {247},                                       // 380 spare
        {247},                                       // 381 spare
        {247},                                       // 382 spare
        {82, 397},                                   // 383 menu panel below the scroll marker
        {247},                                       // 384 spare
        {247},                                       // 385 spare
        {247},                                       // 386 spare
        {247},                                       // 387 spare
        {247},                                       // 388 spare
        {247},                                       // 389 spare
        {255},                                       // 390 menu cursor, arrived
        {199},                                       // 391 menu row icon
        {19},                                        // 392 menu panel
        {254},                                       // 393 menu cursor, moving
        {256}                                        // 394 menu cursor, marked row
    };

    /**
     * Row id - 395. Colours are 0xRRGGBB with no alpha, and textId -1 is a box with no text.
     * Example: 397 is a 10 by 24 box of 0xffc000 with black text, offset 5, 0.
     */
    public static final int[][] itemTable = {
        {-1, 240, 20, 0x202020, 0xffffff},                  // 395 plain bar
        {-1, 16, 16, 0x000000, 0xffffff},                   // 396 plain square
        {-1, 10, 24, 0xffc000, 0x000000, 5, 0}              // 397 menu scroll marker
    };
    /** The wrapped lines of each text box while it is loaded, else null. */
    public static String[][] itemTextLines = new String[itemTable.length][];

    /**
     * Row is the text id and column is languageIndex. Rows 0-11, 12-23 and 24 keep the meanings in
     * the class comment, so a new text goes at the end.
     */
    public static final String[][] textTable = {
        {"Level 1", "Niveau 1"},
        {"Level 2", "Niveau 2"},
        {"Level 3", "Niveau 3"},
        {"Level 4", "Niveau 4"},
        {"Level 5", "Niveau 5"},
        {"Level 6", "Niveau 6"},
        {"Level 7", "Niveau 7"},
        {"Level 8", "Niveau 8"},
        {"Level 9", "Niveau 9"},
        {"Level 10", "Niveau 10"},
        {"Level 11", "Niveau 11"},
        {"Level 12", "Niveau 12"},
        {"Walk to the exit.", "Marche jusqu'\u00e0 la sortie."},
        {"Jump over the gaps.", "Saute par-dessus les trous."},
        {"Climb the ladders.", "Grimpe aux \u00e9chelles."},
        {"Collect the fish on your way.", "Ramasse les poissons en chemin."},
        {"Mind the clock.", "Surveille le temps."},
        {"Walkers drop from the nest.", "Des marcheurs tombent du nid."},
        {"Find the switch.", "Trouve l'interrupteur."},
        {"Look ahead before you jump.", "Regarde avant de sauter."},
        {"Few steps, big bonus.", "Peu de pas, gros bonus."},
        {"The long way round.", "Le long d\u00e9tour."},
        {"Almost there.", "Presque arriv\u00e9."},
        {"The last climb.", "La derni\u00e8re mont\u00e9e."},
        {"A switch clicks.", "Un d\u00e9clic."}
    };

    // Texts of the menus and the HUD, one per language
    public static final String[] splashText = {"Loading...", "Chargement..."};
    /**
     * Each of these arrays holds one entry per language, in localeCodes order. Adding a language
     * means adding an entry to every one, or the lookup throws for that index.
     */
    public static final String[] pausedText = {"Paused", "Pause"};
    public static final String[] lookText = {"Look", "Regarder"};
    public static final String[] yesLabel = {"Yes", "Oui"};
    public static final String[] noLabel = {"No", "Non"};
    public static final String[] selectLabel = {"Select", "Choisir"};
    public static final String[] backLabel = {"Back", "Retour"};
    public static final String[] exitLabel = {"Exit", "Sortir"};
    public static final String[] creditsLabel = {"Credits", "Cr\u00e9dits"};
    public static final String[] mainPlay = {"Play", "Jouer"};
    public static final String[] mainMoreGames = {"More games", "Plus de jeux"};
    public static final String[] mainBestResults = {"Best results", "Meilleurs r\u00e9sultats"};
    public static final String[] mainOptions = {"Options", "Options"};
    public static final String[] mainAbout = {"About", "\u00c0 propos"};
    public static final String[] mainCredits = {"Credits", "Cr\u00e9dits"};
    public static final String[] mainQuit = {"Quit", "Quitter"};
    public static final String[] optionSound = {"Sound", "Son"};
    public static final String[] optionVibration = {"Vibration", "Vibreur"};
    public static final String[] optionLanguage = {"Language", "Langue"};
    public static final String[] optionReset = {"Reset progress", "Effacer la progression"};
    public static final String[] offLabel = {"Off", "Non"};
    public static final String[] quietLabel = {"Quiet", "Doux"};
    public static final String[] loudLabel = {"Loud", "Fort"};
    public static final String[] onLabel = {"On", "Oui"};
    public static final String[] aboutHowToPlay = {"How to play", "Comment jouer"};
    public static final String[] aboutGame = {"About", "\u00c0 propos"};
    public static final String[] howToPlayText = {
        "Lead the penguin to the exit of each level before the clock runs out.==Left and right walk, fire jumps, up and down climb. Hold up or down to look ahead. The left soft key looks around the level, the right soft key opens the game menu.",
        "Conduis le pingouin jusqu'\u00e0 la sortie de chaque niveau avant la fin du temps.==Gauche et droite pour marcher, feu pour sauter, haut et bas pour grimper. Maintiens haut ou bas pour regarder plus loin. La touche gauche montre le niveau, la touche droite ouvre le menu du jeu."};
    public static final String[] aboutText = {
        "A platform puzzle game in twelve levels.==Every finished level unlocks the next one. Unused moves and time left are added to your score.",
        "Un jeu de plates-formes et de r\u00e9flexion en douze niveaux.==Chaque niveau termin\u00e9 ouvre le suivant. Les pas et le temps restants s'ajoutent \u00e0 ton score."};
    public static final String[] resetConfirmText = {
        "Reset progress?==All levels but the first are locked again and the best results are cleared.",
        "Effacer la progression ?==Tous les niveaux sauf le premier sont de nouveau ferm\u00e9s et les meilleurs r\u00e9sultats sont effac\u00e9s."};
    public static final String[] quitConfirmText = {"Quit the game?", "Quitter le jeu ?"};
    public static final String[] endGameConfirmText = {"End this game?", "Terminer la partie ?"};
    public static final String[] newBestText = {"New best result!==$ points", "Nouveau record !==$ points"};
    public static final String[] levelLabel = {"Level ", "Niveau "};
    public static final String[] levelDoneLabel = {"Level $ done", "Niveau $ termin\u00e9"};
    public static final String[] timeLabel = {"Time", "Temps"};
    public static final String[] totalLabel = {"Total", "Total"};
    public static final String[] scoreLabel = {"Score", "Score"};
    public static final String[] pointsLabel = {"points", "points"};
    public static final String[] errorMessages = {"Not enough memory to save.", "M\u00e9moire insuffisante pour sauvegarder."};

    static {
        // This block runs after every field above is set, so bestScores and bestScoreTexts already
        // exist when resetState fills them.
        for (int i = 0; i < resourceNames.length; i++) {
            resourceNames[i] = i < 38 ? "tpm/i" + i + ".png" : "tpm/d" + i + ".bin";
        }
        resetState();
    }

    /** Fills the whole screen with one colour. */
    public static void setBackdrop(Graphics g, int red, int green, int blue) {
        g.setColor(red, green, blue);
        // Covers the whole screen as Engine sizes it, so the screen size must be set before this
        // is called.
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    /** Empties the caches: images, locks, wrapped text box lines and data blocks. */
    public static void resetLevels() {
        // This also drops the image locks. After it, every image, text box and data block has to
        // be loaded again.
        DataReader.releaseAllImages();
        for (int i = 0; i < itemTextLines.length; i++) {
            itemTextLines[i] = null;
        }
        for (int i = 0; i < dataBlocks.length; i++) {
            dataBlocks[i] = null;
        }
    }

    /** True when the score would enter the table of best results. */
    public static boolean isHighScore(int score) {
        // The test is strict. A score only equal to the third best does not enter, and with an
        // empty table of zeros, 0 never enters.
        return score > bestScores[bestScores.length - 1];
    }

    /** Puts the score into the table of best results, in its place, and saves the table. */
    public static void showResults(int score) {
        if (!isHighScore(score)) {
            return;
        }
        // The loop shifts lower results down until it finds one that is not below the score.
        // Example: {500, 300, 100} with 400 becomes {500, 400, 300}, and the 100 drops out. An
        // equal score stays ahead of the new one.
        int i = bestScores.length - 1;
        for (; i > 0 && bestScores[i - 1] < score; i--) {
            bestScores[i] = bestScores[i - 1];
        }
        bestScores[i] = score;
        updateLabels();
        // The labels are updated first, then the table is saved, so what is shown and what is
        // stored agree.
        DataReader.saveRecordStore();
    }

    /** Locks every level but the first again and clears the best results. */
    public static void resetProgress() {
        // Nothing is saved here; a caller that wants the reset kept must save afterwards.
        Engine.unlockedLevel = 0;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        updateLabels();
    }

    private static void updateLabels() {
        for (int i = 0; i < bestScores.length; i++) {
            bestScoreTexts[i] = "" + bestScores[i];
        }
    }

    /** The settings as they are with no save: first run, sound and vibration on. */
    public static void resetState() {
        // Volume 0 is the starting level. resetProgress also rebuilds the score labels.
        languageIndex = 0;
        firstRun = true;
        musicOn = true;
        vibrateOn = true;
        volume = 0;
        resetProgress();
    }

    /**
     * Record 1 holds 19 bytes: language, first run, sound, vibration, volume, unlocked level, then
     * the three best results as big-endian ints and one spare byte.
     */
    public static void applySettings(byte[] data) {
        // data must hold at least 18 bytes. Only the language is range-checked; every other field
        // is taken as stored.
        languageIndex = data[0];
        if (languageIndex < 0 || languageIndex >= localeCodes.length) {
            languageIndex = 0;
        }
        firstRun = data[1] != 0;
        musicOn = data[2] != 0;
        vibrateOn = data[3] != 0;
        volume = data[4];
        // A byte is sign-extended here, so only 0-127 come back as written by fillSettings, which
        // keeps the low 8 bits.
        Engine.unlockedLevel = data[5];
        for (int i = 0; i < bestScores.length; i++) {
            // The results sit at offsets 6, 10 and 14, four bytes each, which leaves byte 18 as
            // the spare.
            bestScores[i] = readInt(data, 6 + (i << 2));
        }
        updateLabels();
    }

    /**
     * data must hold at least 19 bytes. It writes exactly the layout applySettings reads back.
     */
    public static void fillSettings(byte[] data) {
        data[0] = languageIndex;
        data[1] = (byte) (firstRun ? 1 : 0);
        data[2] = (byte) (musicOn ? 1 : 0);
        data[3] = (byte) (vibrateOn ? 1 : 0);
        data[4] = volume;
        data[5] = (byte) Engine.unlockedLevel;
        for (int i = 0; i < bestScores.length; i++) {
            int value = bestScores[i];
            int pos = 6 + (i << 2);
            // Each cast keeps the low 8 bits of the shifted value. Example: 300 is written as 0,
            // 0, 1, 44.
            data[pos] = (byte) (value >> 24);
            data[pos + 1] = (byte) (value >> 16);
            data[pos + 2] = (byte) (value >> 8);
            data[pos + 3] = (byte) value;
        }
        // The spare byte is always written as 0.
        data[18] = 0;
    }

    /** Big-endian: bytes 0, 0, 1, 44 give 300. */
    public static int readInt(byte[] data, int pos) {
        // The & 0xff masks are needed because Java bytes are signed. Without them, a byte of -1
        // would widen to 0xffffffff and set every higher bit.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }

    /** Big-endian: bytes 1, 44 give 300. */
    public static short readShortAt(byte[] data, int pos) {
        // The cast back to short keeps the sign: bytes 0xff, 0xff give -1, not 65535.
        return (short) ((data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff));
    }
}
