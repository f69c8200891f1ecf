/*
 * Plays the game's ending sequence and then the scrolling credits. The scene is first drawn once
 * into an off-screen buffer. Two dark bars that start out covering the screen shrink away. Sprite
 * animations then play over the scene, the screen is cleared, and the credits text scrolls up
 * before scene 2 is requested. update() drives a numbered state machine in state and, in states 3
 * and 4, a phase counter that steps the animations through advanceAnimation every 125 ms; paint()
 * reads the same fields to draw. update() returns false once finished is set, and
 * releaseResources() frees the images 29, 33 and 41 that the constructor acquired.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CreditsScreen {
   private GameCanvas game;
   // 11 x 11 tile map of the background scene
   private static byte[] TILE_INDEXES = new byte[]{
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 3, 2, 5,
      0, 1, 2, 3, 5, 7, 8, 8, 0, 0,
      0, 0, 0, 0, 0, 0, 17, 19, 32, 0,
      0, 0, 0, 0, 0, 0, 7, 33, 19, 34,
      23, 24, 25, 23, 24, 25, 25, 27, 18, 29,
      38
   };
   /**
    * Height of each dark bar that paint draws at the top and bottom. 172 is more than half of the
    * 320-pixel screen, so the two bars overlap and hide everything until state 2 shrinks them.
    */
   private int bannerHeight = 172;
   /**
    * Step of the sequence: 0 waits, 2 opens the bars, 4 and 3 play the sprite animations, 1
    * pauses, 5 clears, 6 scrolls the credits, and 7 pauses between animations.
    */
   private int state;
   private boolean finished = false;
   /**
    * Countdown used only in state 3. It starts at 400 and drops 5 per update, holds at 22 while
    * animation 3 plays, then drops again until 0 or less moves to state 1.
    */
   private int slideOffset = 0;
   private boolean sliding = false;
   /**
    * Set when animation 3 ends, so that state 3 does not start it a second time.
    */
   private boolean slideDone = false;
   /**
    * A 240x320 image holding the prerendered scene; state 5 overwrites it with the background
    * colour for the credits.
    */
   private Image buffer = null;
   private Graphics bufferGraphics = null;
   /**
    * Wall-clock time of the previous update. Zero means there was no previous tick, so that update
    * adds nothing to elapsed.
    */
   private long lastTickTime = 0L;
   private long elapsed = 0L;
   /**
    * 0 walks the selector, 2 plays animation 2 together with the top frame's move, and 3 walks the
    * selector again. There is no phase 1, because state 7 jumps from 0 straight to 2.
    */
   private int phase;
   /**
    * Rows are indexed by animIndex. Rows 0 to 3 hold 1-based frame numbers into the 22-pixel-wide
    * strip of image 29. Row 4 only supplies its length, 3, as the number of blink frames, and row
    * 5 holds x,y pixel offset pairs for the top frame's move.
    */
   private static final int[][] ANIM_FRAMES = new int[][]{
      {1},
      {2, 3, 4, 5},
      {17, 18, 19, 18, 17},
      {6, 8, 6, 8, 6, 8, 6, 7, 14, 15, 16, 15, 14, 15, 16, 15, 14, 15, 16, 6, 5, 4, 3, 2, 1, 5, 4, 3, 2, 1, 17, 18, 3, 18, 17, 17, 18, 3, 18, 17, 6},
      {1, 2, 3},
      {0, 0, 7, 0, 14, 0, 22, 0, 0, 7, 0, 14, 0, 22}
   };
   /**
    * 1-based position in the current ANIM_FRAMES row.
    */
   private int frameIndex = 1;
   private int animIndex = 0;
   /**
    * Grid column of the selector. It starts at -1, and each completed pass of animation 1 moves it
    * one 22-pixel column to the right.
    */
   private int slotX = -1;
   private int slotOffset = 0;
   private boolean animRunning = false;
   private int repeatsLeft = 0;
   /**
    * 0 draws image 33 whole; 1 to 3 select the matching column of image 41.
    */
   private int blinkFrame = 0;
   /**
    * Even index into ANIM_FRAMES[5], naming the current offset pair.
    */
   private int fxIndex = 0;
   /**
    * Grid column of the top frame. It is bumped when fxIndex reaches 8, so x stays put while the
    * offset drops from 22 to 0: 2*22-1+22 = 3*22-1+0 = 65.
    */
   private int pulseCount = 2;
   private boolean fxPending = false;
   /**
    * Milliseconds until the next blink step, counted down against lastMillis.
    */
   private int timer = 0;
   private long lastMillis = 0L;
   /**
    * At 160, "THE END" sits at y 160, mid-screen, and the first credits line starts just below the
    * 320-pixel screen.
    */
   private int scrollY = 160;
   private int scrollLimit = 0;
   /**
    * Milliseconds the credits stay on "THE END" before scrolling starts.
    */
   private long holdTime = 5000L;

   public CreditsScreen(GameCanvas game) {
      HudMessage.setTexts("", "");
      this.game = game;
      // Rendering stays suspended while fields and images are set up, and is resumed at the end of
      // the constructor.
      this.game.setSuspended(true);
      this.state = 0;
      this.phase = 0;
      this.lastTickTime = 0L;
      this.elapsed = 0L;
      this.frameIndex = 1;
      this.animIndex = 0;
      this.slotX = -1;
      this.slotOffset = 0;
      this.animRunning = false;
      this.bannerHeight = 172;
      this.blinkFrame = 0;
      this.pulseCount = 2;
      this.fxIndex = 0;
      this.fxPending = false;
      // First blink delay, a whole number of seconds from ProgressBar.randomUpTo(3).
      this.timer = ProgressBar.randomUpTo(3) * 1000;
      this.lastMillis = System.currentTimeMillis();
      this.slideOffset = 400;
      // With n credit lines of height h the limit is (n+5)*h+480. Past it, the last line, drawn at
      // 480+h/2+h*(n-1)-scrollY, is about six line heights above the top, leaving blank-line and
      // heading offsets aside.
      this.scrollLimit = GameStrings.creditsTexts[this.game.getLanguage()].length + 5;
      this.scrollLimit *= BitmapFont.getCharHeight();
      this.scrollLimit += 480;
      // loadImages releases its own images once they are baked into the buffer, while 29, 33 and
      // 41 stay loaded for drawSelector and drawTopFrame.
      this.loadImages();
      ImageCache.acquire(29);
      ImageCache.acquire(33);
      ImageCache.acquire(41);
      ImageCache.loadImages();
      this.game.requestRepaint();
      this.finished = false;
      this.game.setFrameDelay(20L);
      this.game.setSuspended(false);
      this.game.setInputLocked(false);
   }

   /**
    * Restamps lastTickTime, so the next update measures elapsed time from this call rather than
    * from the last tick.
    */
   public final void onPause() {
      this.game.clearInput();
      this.lastTickTime = System.currentTimeMillis();
   }

   /**
    * Releases data slot 1, resets the game record and frees the three sprite images acquired in
    * the constructor.
    */
   public static void releaseResources() {
      GameData.releaseData((byte)1);
      GameData.resetData((byte)1);
      RecordStorage.resetGame();
      ImageCache.release(29);
      ImageCache.release(33);
      ImageCache.release(41);
      ImageCache.refresh();
   }

   /**
    * States 0, 1 and 5 draw only the bars.
    */
   public final void paint(Graphics g) {
      switch (this.state) {
         case 2:
            g.drawImage(this.buffer, 0, 0, 0);
            this.drawTopFrame(g);
            this.drawSelector(g);
            ImageCache.resetClip(g);
            break;
         case 3:
            g.drawImage(this.buffer, 0, 0, 0);
            this.drawTopFrame(g);
            this.drawSelector(g);
            break;
         case 4:
            g.drawImage(this.buffer, 0, 0, 0);
            this.drawTopFrame(g);
            this.drawSelector(g);
            ImageCache.resetClip(g);
            break;
         case 5:
         default:
            break;
         case 6:
            g.drawImage(this.buffer, 0, 0, 0);
            BitmapFont.drawText(g, "THE END", 120, 320 - this.scrollY);
            // Running correction to the y position, lowered for skipped blank lines and raised for
            // heading lines.
            int offset = 0;

            for (int i = 0; i < GameStrings.creditsTexts[this.game.getLanguage()].length; i++) {
               if (i < GameStrings.creditsTexts[this.game.getLanguage()].length - 1) {
                  // Blank lines take no space. Each one skipped subtracts a line height, so the
                  // next text line lands where the blank would have been.
                  while (GameStrings.creditsTexts[this.game.getLanguage()][i].length() == 0) {
                     i++;
                     offset -= BitmapFont.getCharHeight();
                  }

                  // Lines starting with '-' or 'W' get one extra line height of space above them.
                  if (GameStrings.creditsTexts[this.game.getLanguage()][i].length() > 0
                     && (GameStrings.creditsTexts[this.game.getLanguage()][i].charAt(0) == '-' || GameStrings.creditsTexts[this.game.getLanguage()][i].charAt(0) == 'W')) {
                     offset += BitmapFont.getCharHeight();
                  }
               }

               BitmapFont.drawText(
                  g,
                  GameStrings.creditsTexts[this.game.getLanguage()][i],
                  120,
                  480 + BitmapFont.getCharHeight() / 2 + BitmapFont.getCharHeight() * i - this.scrollY + offset
               );
            }
            break;
         case 7:
            g.drawImage(this.buffer, 0, 0, 0);
            this.drawTopFrame(g);
            this.drawSelector(g);
      }

      // The bars are drawn last so they cover whatever the state drew. With bannerHeight 0 the top
      // bar has no height and the bottom one starts at y 320, so neither is visible.
      g.setColor(20, 28, 74);
      g.fillRect(0, 0, 240, this.bannerHeight);
      g.fillRect(0, 320 - this.bannerHeight, 240, 320);
   }

   /**
    * Bakes the static scene into buffer: backdrop image 13, the 11x11 tile map drawn from image
    * 16, and image 44 right-aligned on top.
    */
   private void loadImages() {
      ImageCache.acquire(13);
      ImageCache.acquire(16);
      ImageCache.acquire(44);
      ImageCache.loadImages();
      this.buffer = Image.createImage(240, 320);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.drawImage(ImageCache.images[13], 0, 0, 0);
      TileMap.setTileImage(ImageCache.images[16]);

      for (byte row = 0; row < 11; row++) {
         for (byte col = 0; col < 11; col++) {
            TileMap.drawTile(this.bufferGraphics, TILE_INDEXES[row * 11 + col], col, row, -1, 80);
         }
      }

      ImageCache.resetClip(this.bufferGraphics);
      // 212-(height-22) puts the image's bottom edge at y 234, the foot of the 22-pixel row that
      // begins at 212; the sprite draws use the same rule.
      this.bufferGraphics
         .drawImage(
            ImageCache.images[44], 240 - ImageCache.images[44].getWidth(), 212 - (ImageCache.images[44].getHeight() - 22), 0
         );
      ImageCache.release(13);
      ImageCache.release(16);
      ImageCache.release(44);
      ImageCache.refresh();
   }

   /**
    * Places the top frame at column pulseCount, shifted by the current ANIM_FRAMES[5] pair. While
    * blinking, it cuts frame blinkFrame-1 of image 41, sized like image 33, in place of image 33.
    */
   private void drawTopFrame(Graphics g) {
      if (this.blinkFrame == 0) {
         ImageCache.drawClipped(
            g,
            ImageCache.images[33],
            0,
            0,
            ImageCache.images[33].getWidth(),
            ImageCache.images[33].getHeight(),
            this.pulseCount * 22 - 1 + ANIM_FRAMES[5][this.fxIndex],
            212 - (ImageCache.images[33].getHeight() - 22) + ANIM_FRAMES[5][this.fxIndex + 1],
            20
         );
      } else {
         ImageCache.drawClipped(
            g,
            ImageCache.images[41],
            (this.blinkFrame - 1) * ImageCache.images[33].getWidth(),
            0,
            ImageCache.images[33].getWidth(),
            ImageCache.images[33].getHeight(),
            this.pulseCount * 22 - 1 + ANIM_FRAMES[5][this.fxIndex],
            212 - (ImageCache.images[33].getHeight() - 22) + ANIM_FRAMES[5][this.fxIndex + 1],
            20
         );
      }
   }

   /**
    * Cuts a 22x34 frame from image 29 starting at (frame number-1)*22, so frame 3 starts at x 44,
    * and places it at column slotX plus slotOffset.
    */
   private void drawSelector(Graphics g) {
      ImageCache.drawClipped(
         g,
         ImageCache.images[29],
         (ANIM_FRAMES[this.animIndex][this.frameIndex - 1] - 1) * 22,
         0,
         22,
         34,
         this.slotX * 22 - 1 + this.slotOffset,
         212 - (ImageCache.images[29].getHeight() - 22),
         20
      );
      ImageCache.resetClip(g);
   }

   public final boolean update() {
      // While an interrupt is showing, nothing advances and true is returned.
      if (this.game.isShowingInterrupt()) {
         return true;
      } else {
         if (this.lastTickTime != 0L) {
            this.elapsed = this.elapsed + (System.currentTimeMillis() - this.lastTickTime);
         }

         this.lastTickTime = System.currentTimeMillis();
         // only states 3 and 4 leave the switch normally and go on to the animation phases
         animation:
         {
            switch (this.state) {
               case 0:
                  // Holds the fully covered screen for 2 seconds.
                  if (this.elapsed >= 2000L) {
                     this.elapsed = 0L;
                     this.state = 2;
                  }
                  break animation;
               case 1:
                  if (this.elapsed >= 1000L) {
                     this.elapsed = 0L;
                     this.state = 5;
                  }
                  break animation;
               case 2:
                  // Bars shrink one pixel per update, so from 172 it takes 173 updates to pass
                  // below 0 and hand over to state 4.
                  if (this.bannerHeight < 0) {
                     this.state = 4;
                  } else {
                     this.bannerHeight--;
                  }
                  break animation;
               case 3:
                  // Once the countdown reaches 22 it is pinned there and animation 3 starts.
                  // sliding stops the countdown until advanceAnimation clears it at the end of the
                  // 41-frame sequence.
                  if (this.slideOffset <= 22 && !this.sliding && !this.slideDone) {
                     this.slideOffset = 22;
                     this.sliding = true;
                     this.frameIndex = 1;
                     this.animRunning = true;
                     this.animIndex = 3;
                  }

                  // After animation 3, the countdown runs 22, 17, 12, 7, 2, -3, and the next
                  // update switches to state 1.
                  if (this.slideOffset <= 0 && !this.sliding) {
                     this.state = 1;
                  } else {
                     if (!this.sliding) {
                        this.slideOffset -= 5;
                     }
                  }
                  break;
               case 4:
                  break;
               case 5:
                  // The buffer is replaced with the background colour and the bars are removed, so
                  // the credits draw on a plain screen.
                  this.bufferGraphics.setClip(0, 0, 240, 320);
                  this.bufferGraphics.setColor(20, 28, 74);
                  this.bufferGraphics.fillRect(0, 0, 240, 320);
                  this.bannerHeight = 0;
                  this.state = 6;
                  break animation;
               case 6:
                  // Time is taken in chunks over 100 ms. holdTime is used up first, and then each
                  // chunk moves the credits 3 pixels whatever its length.
                  if (this.elapsed > 100L) {
                     if (this.holdTime > 0L) {
                        this.holdTime -= this.elapsed;
                     } else {
                        this.scrollY += 3;
                        if (this.scrollY > this.scrollLimit) {
                           this.game.setNextScene(2);
                           this.finished = true;
                        }
                     }

                     this.elapsed = 0L;
                  }
                  break animation;
               case 7:
                  // Adds one per update on top of the measured wall-clock time.
                  this.elapsed++;
                  if (this.elapsed >= 1000L) {
                     this.elapsed = 0L;
                     this.frameIndex = 1;
                     this.state = 4;
                     this.phase = 2;
                  }
                  break animation;
               default:
                  break animation;
            }

            // Animations step only after more than 125 ms have built up since the last step.
            if (this.elapsed > 125L) {
               this.elapsed = 0L;
               switch (this.phase) {
                  case 0:
                     // Two passes of animation 1 move the selector from column -1 to column 1,
                     // after which state 7 pauses about a second.
                     if (!this.animRunning) {
                        this.repeatsLeft = 2;
                        this.animIndex = 1;
                        this.animRunning = true;
                     }

                     if (!this.advanceAnimation()) {
                        this.animRunning = false;
                        this.elapsed = 0L;
                        this.state = 7;
                     }
                     break;
                  case 2:
                     if (!this.animRunning) {
                        this.animIndex = 2;
                        this.animRunning = true;
                     }

                     // advanceAnimation sets fxPending when animation 2 reaches frame 3, which
                     // starts the top frame's move.
                     boolean animDone = !this.advanceAnimation();
                     boolean fxDone = true;
                     if (this.fxPending) {
                        this.fxIndex += 2;
                        if (this.fxIndex == 8) {
                           this.pulseCount++;
                        }

                        // Reaching 14 steps back to 12, so drawTopFrame keeps the last pair (0,22)
                        // and fxIndex+1 stays within the 14 entries.
                        if (this.fxIndex == ANIM_FRAMES[5].length) {
                           this.fxIndex -= 2;
                           this.fxPending = false;
                           fxDone = true;
                        } else {
                           fxDone = false;
                        }
                     } else {
                        fxDone = true;
                     }

                     // Phase 3 begins only when both animation 2 and the top frame's move have
                     // finished.
                     if (animDone & fxDone) {
                        this.animRunning = false;
                        this.phase++;
                     }
                     break;
                  case 3:
                     // The four-pass walk is started only in state 4. Once state 3 begins,
                     // advanceAnimation instead runs the animation 3 that state 3 started.
                     if (!this.animRunning && this.state == 4) {
                        this.repeatsLeft = 4;
                        this.animIndex = 1;
                        this.animRunning = true;
                     }

                     if (!this.advanceAnimation()) {
                        this.animRunning = false;
                     }

                     if (this.repeatsLeft == 0) {
                        this.state = 3;
                     }
               }
            }
         }

         // The blink timer runs only while the scene is visible with sprites.
         switch (this.state) {
            case 2:
            case 3:
            case 4:
               this.timer = (int)(this.timer - (System.currentTimeMillis() - this.lastMillis));
               this.lastMillis = System.currentTimeMillis();
               // A blink frame is stepped once the countdown passes -100 ms. After frame 3 the
               // frame returns to 0 and a new delay of ProgressBar.randomUpTo(5) seconds begins.
               if (this.timer < -100) {
                  this.timer = 0;
                  this.blinkFrame++;
                  if (this.blinkFrame > ANIM_FRAMES[4].length) {
                     this.blinkFrame = 0;
                     this.timer = ProgressBar.randomUpTo(5) * 1000;
                  }
               }
         }

         this.game.requestRepaint();
         return !this.finished;
      }
   }

   public final void onKeyPressed(int keyCode) {
      // 53 is the MIDP key code for the 5 key; during the scroll it skips to scene 2 and locks
      // input.
      if (this.state == 6 && keyCode == 53) {
         this.game.setNextScene(2);
         this.game.setInputLocked(true);
         this.finished = true;
      }
   }

   /**
    * Steps the current ANIM_FRAMES row by one frame and returns false when idle or once the row
    * has ended, putting animIndex back to 0 and frameIndex back to 1.
    */
   private boolean advanceAnimation() {
      if (!this.animRunning) {
         return false;
      } else {
         switch (this.animIndex) {
            case 0:
               return false;
            case 1:
               // With repeatsLeft 2 this takes nine calls: four frames per pass, each wrap moving
               // slotX by one, then one call that ends the animation.
               if (this.repeatsLeft == 0) {
                  this.animIndex = 0;
                  this.frameIndex = 1;
                  this.slotOffset = 0;
                  return false;
               } else {
                  this.frameIndex++;
                  if (this.frameIndex > ANIM_FRAMES[this.animIndex].length) {
                     this.frameIndex = 1;
                     this.repeatsLeft--;
                     this.slotX++;
                  }

                  // 22/4 is 5 in integer division, so the selector steps 0, 5, 10 and 15 pixels
                  // across a column before the wrap moves it to the next column at offset 0.
                  this.slotOffset = 22 / ANIM_FRAMES[this.animIndex].length * (this.frameIndex - 1);
                  return true;
               }
            case 2:
               this.frameIndex++;
               if (this.frameIndex == 3) {
                  this.fxPending = true;
               }

               if (this.frameIndex > ANIM_FRAMES[this.animIndex].length) {
                  this.animIndex = 0;
                  this.frameIndex = 1;
                  return false;
               }

               return true;
            case 3:
               this.frameIndex++;
               if (this.frameIndex > ANIM_FRAMES[this.animIndex].length) {
                  // Clears sliding so the state 3 countdown resumes, and sets slideDone so the
                  // animation is not restarted.
                  this.sliding = false;
                  this.slideDone = true;
                  this.animIndex = 0;
                  this.frameIndex = 1;
                  return false;
               }

               return true;
            default:
               return false;
         }
      }
   }
}
