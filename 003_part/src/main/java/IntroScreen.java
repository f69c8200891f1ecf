/*
 * Runs the start-up screens as a small state machine: a loading bar with the language's logo, an
 * optional language picker, a sound prompt, a title screen, a scrolling sequence, and an image
 * that slides in and settles. setScene is where scenes change: it releases the images of the scene
 * being left, acquires the next scene's images, sets the HUD texts and frame delay, then unlocks
 * input. tick advances timers and picks the next scene, paint draws the current one from cached
 * images, and handleKey reads keys per scene. The order is 1, then 3 if no save exists, 0, 2, 5
 * and finally -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
   private GameCanvas canvas;
   /**
    * Pixels per tick that image 22 moves in scene 5; set on entry to (height+24)/10+1 so nine
    * steps bring its top from minus its height to near 24.
    */
   private int bounceStep = 0;
   /**
    * Current scene; -1 is both the state before the first setScene and the finished state, in
    * which tick returns false.
    */
   private byte sceneState = -1;

   // --- Menu state fields ---
   private boolean inputPending; // cleared by clearInputPending and on language confirm
   private boolean menuOpened = false;
   private boolean holdRequested = false; // set by a confirm key while scrolling in scene 4
   private boolean showHint = false;
   /**
    * Ticks spent in the loading scene; the bar shows 6 per tick, and nothing here resets it.
    */
   private int fadeTick = 0;
   private Image[] frames = null;
   /**
    * Ticks since entering scene 4 or 5; both entry cases set it to 0, and scene 4 rewinds it to 2
    * to loop.
    */
   private int sceneTimer = 0;

   // --- Intro scroll state fields ---
   private boolean scrolling = false;
   /**
    * Y of the top of image 22, drawn with anchor 17 (top, horizontal centre) at x 120.
    */
   private int scrollOffset = 0;

   public IntroScreen(GameCanvas canvas) {
      this.canvas = canvas;
      this.canvas.setSuspended(true);
      this.setScene((byte)1);
   }
   public final void dispose() {
      // Scene 5's exit releases 46 and 0 but not 22, so 22 is released here; setScene must run
      // before canvas is cleared because it calls the canvas.
      ImageCache.release(22);
      this.setScene((byte)-1);
      this.canvas = null;
   }

   // --- State transition ---
   private void setScene(byte sceneState) {
      // Re-entering the current scene does nothing, so its images are not released and loaded
      // again.
      if (this.sceneState == sceneState) return;
      // Input stays locked and drawing stays suspended while images are swapped; both are lifted
      // at the end for every scene but -1.
      this.canvas.setInputLocked(true);
      this.canvas.setSuspended(true);
      // exit cleanup
      switch (this.sceneState) {
         case 0:
            ImageCache.release(13);
            ImageCache.release(21);
            ImageCache.release(19);
            break;
         case 1: {
            this.canvas.setInputLocked(false);
            ImageCache.release(0);
            switch (this.canvas.getLanguage()) {
               case 0: ImageCache.release(1); break;
               case 1: ImageCache.release(3); break;
               case 2: ImageCache.release(2); break;
               case 3: ImageCache.release(5); break;
               case 4: ImageCache.release(4); break;
               case 5: ImageCache.release(6); break;
            }
            // Drops the bar's reference to the logo image released just above.
            ProgressBar.setLogo(null);
         } break;
         case 2:
            ImageCache.release(46);
            break;
         case 3:
            ImageCache.release(13);
            break;
         case 4:
            for (int i = 0; i < this.frames.length - 1; i++) {
               this.frames[i] = null;
            }
            this.frames = null;
            HudMessage.setHidden(false);
            break;
         case 5:
            ImageCache.release(46);
            ImageCache.release(0);
            break;
      }

      this.sceneState = sceneState;

      // enter setup
      switch (this.sceneState) {
         case 0:
            ImageCache.acquire(13);
            ImageCache.acquire(21);
            ImageCache.acquire(19);
            ImageCache.refresh();
            HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][7], GameStrings.menuTexts[this.canvas.getLanguage()][8]);
            break;
         case 1:
            this.canvas.setInputLocked(true);
            ImageCache.acquire(0);
            switch (this.canvas.getLanguage()) {
               case 0: ImageCache.acquire(1); break;
               case 1: ImageCache.acquire(3); break;
               case 2: ImageCache.acquire(2); break;
               case 3: ImageCache.acquire(5); break;
               case 4: ImageCache.acquire(4); break;
               case 5: ImageCache.acquire(6); break;
            }
            // refresh runs before any acquired image is read, here for the logo and in scene 5 for
            // the height of image 22.
            ImageCache.refresh();
            HudMessage.clearTexts();
            switch (this.canvas.getLanguage()) {
               case 0: ProgressBar.setLogo(ImageCache.images[1]); break;
               case 1: ProgressBar.setLogo(ImageCache.images[3]); break;
               case 2: ProgressBar.setLogo(ImageCache.images[2]); break;
               case 3: ProgressBar.setLogo(ImageCache.images[5]); break;
               case 4: ProgressBar.setLogo(ImageCache.images[4]); break;
               case 5: ProgressBar.setLogo(ImageCache.images[6]); break;
            }
            ProgressBar.setProgress(0);
            // The bar starts at 0 and rises by 6 on each 115 ms tick.
            this.canvas.setFrameDelay(115L);
            break;
         case 2:
            ImageCache.acquire(46);
            ImageCache.refresh();
            HudMessage.setTexts("", "");
            // The 350 ms tick is also the blink period of the hint text.
            this.canvas.setFrameDelay(350L);
            break;
         case 3:
            ImageCache.acquire(13);
            ImageCache.refresh();
            HudMessage.setTexts("", GameStrings.menuTexts[this.canvas.getLanguage()][12]);
            break;
         case 4:
            // Scene 4 empties the image cache and hides the HUD; its exit case shows the HUD
            // again.
            ImageCache.unloadAll();
            this.scrolling = true;
            this.sceneTimer = 0;
            HudMessage.setHidden(true);
            this.canvas.setFrameDelay(100L);
            this.canvas.requestRedraw();
            break;
         case 5:
            ImageCache.acquire(46);
            ImageCache.acquire(22);
            ImageCache.refresh();
            this.sceneTimer = 0;
            // A top at minus the height puts the image wholly above the screen. For a 100 px
            // image, bounceStep is 124/10+1 = 13.
            this.scrollOffset = -ImageCache.images[22].getHeight();
            this.bounceStep = (ImageCache.images[22].getHeight() + 24) / 10 + 1;
            HudMessage.setTexts("", "");
            this.canvas.setFrameDelay(100L);
            break;
      }

      // Entering -1 leaves input locked and the canvas suspended.
      if (this.sceneState != -1) {
         this.canvas.setInputLocked(false);
         this.canvas.setSuspended(false);
      }

      // While the interruption screen is up, repaint and activation are deferred.
      if (!this.canvas.isShowingInterrupt()) {
         this.canvas.requestRepaint();
         if (!this.canvas.isActive()) {
            this.canvas.activate();
         }
      }
   }

   public final void paint(Graphics g) {
      // Layout assumes a 240x320 screen: x 120 is the centre, and anchor 33 pins an image by its
      // bottom centre at y 320.
      switch (this.sceneState) {
         case 0:
            ImageCache.resetClip(g);
            g.drawImage(ImageCache.images[13], 0, 0, 0);
            HudMessage.drawLabelBox(g, null);
            BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][0], 120, 160);
            HudMessage.paintTexts(g);
            break;
         case 1: {
            g.setColor(187, 54, 36);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(ImageCache.images[0], 85, 63, 0);
            ProgressBar.draw(g);
         } break;
         case 2:
            g.drawImage(ImageCache.images[46], 120, 320, 33);
            // showHint flips on every scene-2 tick, so the hint blinks.
            if (this.showHint) {
               BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][2], 120, 304);
            }
            break;
         case 3:
            g.drawImage(ImageCache.images[13], 0, 0, 0);

            // Rows are 25 px apart and centred as a block; with 6 languages and a 40 px strip, the
            // first row is at (320-100-60)/2 = 80, then 105, 130 and so on.
            for (byte i = 0; i < GameStrings.languageNames.length; i++) {
               if (i == this.canvas.getLanguage()) {
                  // The lower half of image 19 marks the selected language; the upper half is used
                  // for the others.
                  ImageCache.drawClipped(g, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + i * 25, 0);
               } else {
                  ImageCache.drawClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + i * 25, 0);
               }

               // The label sits a quarter strip height below its row, less 2, so in that example
               // the first label is at 88.
               BitmapFont.drawText(g, GameStrings.languageNames[i], 120, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + ImageCache.images[19].getHeight() / 4 + i * 25 - 2);
            }

            HudMessage.paintTexts(g);
            break;
         case 4:
            if (this.canvas.consumeActionFlag()) {
               for (int f = 0; f <= this.sceneTimer; f++) {
                  g.drawImage((Image) null, 120, 320, 33);
               }
               return;
            }
            if (this.sceneTimer >= this.frames.length - 1 && this.sceneTimer != this.frames.length - 1) {
               g.drawImage((Image) null, 120, 320, 33);
               g.drawImage(ImageCache.images[22], 120, this.scrollOffset, 17);
            } else {
               g.drawImage((Image) null, 120, 320, 33);
            }
            // Hint text while scrolling
            if (this.sceneTimer > 4 && this.sceneTimer <= 7 && this.scrolling) {
               BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][2], 120, 304);
            }
            break;
         case 5:
            // At timer 0, before the first tick, only the background is drawn.
            if (this.sceneTimer == 0) {
               g.drawImage(ImageCache.images[46], 120, 320, 33);
            } else {
               // Image 22 slides in over the static background (46)
               g.drawImage(ImageCache.images[46], 120, 320, 33);
               g.drawImage(ImageCache.images[22], 120, this.scrollOffset, 17);
            }
      }
   }

   /**
    * Returns false only in scene -1, after asking the canvas for its next scene with
    * setNextScene(2).
    */
   public final boolean tick() {
      // --- State logic ---
      switch (this.sceneState) {
         case -1:
            ImageCache.refresh();
            this.canvas.setNextScene(2);
            return false;
         case 0:
            this.canvas.requestRepaint();
            break;
         case 1:
            // fadeTick 0 to 26 gives progress 0 to 156, and the 27th tick leaves the scene.
            ProgressBar.setProgress(6 * this.fadeTick);
            this.canvas.requestRepaint();
            this.fadeTick++;
            if (this.fadeTick > 26) {
               // With no save, the language picker (3) comes first; otherwise the sound prompt (0)
               // does.
               if (this.canvas.isSaveMissing()) {
                  this.setScene((byte)3);
               } else {
                  this.setScene((byte)0);
               }
            }
            break;
         case 2:
            if (!this.menuOpened) {
               this.menuOpened = true;
            }
            this.showHint = !this.showHint;
            this.canvas.requestRepaint();
            break;
         case 3:
            this.canvas.requestRepaint();
            break;
         case 4:
            this.canvas.requestRepaint();
            this.sceneTimer++;
            // While scrolling, the timer loops from 3 to 8: past 7 it goes back to 2 and an action
            // poll is requested, and a pending hold stops the loop at that point.
            if (this.scrolling) {
               if (this.sceneTimer > 7) {
                  if (this.holdRequested) {
                     this.holdRequested = false;
                     this.scrolling = false;
                  }
                  this.sceneTimer = 2;
                  this.canvas.requestActionPoll();
               }
            } else if (this.sceneTimer == 2) {
               this.scrolling = true;
            } else if (this.sceneTimer > 26) {
               this.setScene((byte)5);
            }
            break;
         case 5:
            this.canvas.requestRepaint();
            this.sceneTimer++;
            // With bounceStep 13 and a 100 px image, ticks 1-9 add 13 (-100 to 17), ticks 10-11
            // subtract 6 (to 5), tick 12 holds, ticks 13-15 add 8 capped at 24 (13, 21, 24), and
            // tick 16 ends the intro.
            if (this.sceneTimer < 10) {
               this.scrollOffset += this.bounceStep;
            } else if (this.sceneTimer < 12) {
               this.scrollOffset -= this.bounceStep / 2;
            } else if (this.sceneTimer > 15) {
               this.setScene((byte)-1);
            } else if (this.sceneTimer > 12) {
               this.scrollOffset += this.bounceStep / 2 + this.bounceStep / 5;
               if (this.scrollOffset > 24) {
                  this.scrollOffset = 24;
               }
            }
      }

      return true;
   }

   // Clears the pending-input flag
   public final void clearInputPending() {
      this.inputPending = false;
   }

   /**
    * Codes 50, 53 and 56 are the Canvas keys 2, 5 and 8; game actions 1, 6 and 8 are UP, DOWN and
    * FIRE.
    */
   public final void handleKey(int keyCode) {
      switch (this.sceneState) {
         case 0:
            switch (keyCode) {
               case -7:
                  this.canvas.setSoundOn(false);
                  break;
               case -6:
                  this.canvas.setSoundOn(true);
                  break;
               // Any key other than the two soft keys leaves the prompt up.
               default:
                  return;
            }

            // The stored state is byte 0 as the sound flag (soft key -6 is on, -7 is off) and
            // byte 1 as the language index.
            byte[] states = new byte[]{0, 0};
            if (this.canvas.isSoundOn()) {
               states[0] = 1;
            } else {
               states[0] = 0;
            }

            states[1] = this.canvas.getLanguage();
            RecordStorage.writeStates(states);
            if (this.canvas.isSoundOn()) {
               this.canvas.musicPlayer.play("/audio/ice_menu.mid", -1);
            }

            this.setScene((byte)2);
            break;
         case 2:
            if (keyCode == 53) {
               this.setScene((byte)5);
            }
            break;
         case 3:
            if (keyCode == -6) {
               return;
            }

            int gameAction = 0;

            // getGameAction throws IllegalArgumentException for a key code that is not valid; the
            // action then stays 0 and only the numeric key checks apply.
            try {
               gameAction = this.canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }

            if (keyCode == 50 || gameAction == 1) {
               // Moving up from language 0 wraps to the last one; with 6 languages, 0 goes to 5,
               // and moving down from 5 goes back to 0.
               if (this.canvas.getLanguage() - 1 == -1) {
                  this.canvas.setLanguage(GameStrings.languageCount - 1);
               } else {
                  this.canvas.setLanguage(this.canvas.getLanguage() - 1);
               }

               // The right HUD text is read again so it shows in the newly chosen language.
               HudMessage.setRightText(GameStrings.menuTexts[this.canvas.getLanguage()][12]);
               this.canvas.requestRepaint();
            } else if (keyCode == 56 || gameAction == 6) {
               if (this.canvas.getLanguage() + 1 == GameStrings.languageCount) {
                  this.canvas.setLanguage(0);
               } else {
                  this.canvas.setLanguage(this.canvas.getLanguage() + 1);
               }

               HudMessage.setRightText(GameStrings.menuTexts[this.canvas.getLanguage()][12]);
               this.canvas.requestRepaint();
            } else if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
               this.inputPending = false;
               this.canvas.requestRepaint();
               // Stores sound as 0 with the chosen language; the sound prompt that follows writes
               // both again.
               byte[] languageStates = new byte[]{0, 0};
               languageStates[1] = this.canvas.getLanguage();
               RecordStorage.writeStates(languageStates);
               this.setScene((byte)0);
            }
            break;
         case 4:
            if (keyCode == -6 || keyCode == -7) {
               return;
            }

            int action = 0;

            try {
               action = this.canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }

            // A confirm key while scrolling ends the scroll loop
            if (action == 8 || keyCode == 53) {
               // The hold only takes effect in tick when the timer next passes 7; a confirm key
               // after scrolling has stopped changes nothing.
               if (this.scrolling) {
                  this.holdRequested = true;
               }
            }
      }

   }
}
