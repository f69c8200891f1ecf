/*
 * Drives the whole game from one canvas: a thread started by the constructor runs a frame loop
 * that ticks the scene chosen by sceneId, and swaps scenes once that scene reports it is done and
 * a next one has been queued with setNextScene. Painting and key events come from the platform's
 * event thread and are routed to the same scene by sceneId, so scene fields are nulled and rebuilt
 * only while paintEnabled is false and transitioning is true. Key handling tracks one key at a
 * time: keyPressed records it and keyReleased acts only on its release. hideNotify switches to a
 * pause screen that only key 5 leaves, and sceneId -1 stops the loop, frees everything and passes
 * the MIDlet to WRAPPER.launch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	// Déclare un attribut : le MIDlet
	private MIDlet midlet;
	
	// Déclare un attribut : l'intro
	private IntroScreen introScene = null;
	// Déclare un attribut : le menu
	private MenuScreen menuScene = null;
	// Déclare un attribut : la carte de jeu
	private GameScreen gameScene = null;
	/**
	 * Scene for sceneId 4; each scene field is built when its scene is entered and set to null
	 * when it is left.
	 */
	private LevelScreen levelScene = null;
	// Déclare un attribut : le cinématique
	private CreditsScreen cinematicScene = null;
	
	// Déclare un attribut : le lecteur de musique
	public MusicPlayer musicPlayer = null;
	
	// Déclare un attribut : l'identifiant de la scène
	private int sceneId = 0;
	// Déclare un attribut : l'identifiant de la scène suivante
	private int nextSceneId = -2;
	
	// Déclare un attribut : la scène courante a terminé
	private boolean sceneReady = false;
	/**
	 * Set through setSuspended; while true, requestRepaint and paint draw nothing and keyPressed
	 * and keyReleased ignore input.
	 */
	private boolean suspended = false;
	/**
	 * True while run swaps scenes, so key handlers ignore input and hideNotify skips the scene
	 * pause calls; it stays true after switching to scene -1.
	 */
	private boolean transitioning = false;
	
	// Déclare un attribut : redessin requis
	private boolean needsRedraw = false;
	// Déclare un attribut : action en attente
	private boolean actionPending = false;
	
	/**
	 * False during a scene swap so paint never reaches a scene field that has just been set to
	 * null.
	 */
	private boolean paintEnabled = true;
	
	// Déclare un attribut : arrêté
	private boolean stopped = false;
	
	// Déclare un attribut : l'écran de pause est affiché
	private boolean showingInterrupt = false;
	
	// Déclare un attribut : il n'y a pas de sauvegarde
	private boolean saveMissing = false;
	
	// Déclare un attribut : son activé
	private boolean soundOn = false;
	
	// Déclare un attribut : le code de triche est activé
	private boolean cheatUnlocked = false;
	
	// Déclare un attribut : saisie du code en cours
	private boolean codeEntry = false;
	// Déclare un attribut : le code saisi
	private String enteredCode = "";
	
	// Déclare un attribut : la langue sélectionnée
	private byte language = 0;
	
	// Déclare un attribut : la touche est actuellement pressée
	private boolean keyHeld = false;
	// Déclare un attribut : la dernière touche
	public int lastKey = 0;
	// Déclare un attribut : une action est en attente
	private boolean pendingAction = false;
	// Déclare un attribut : une action de confirmation est en attente
	private boolean pendingConfirm = false;
	// Déclare un attribut : les inputs sont verrouillés
	private boolean inputLocked = false;
	
	// Déclare un attribut : thread séparé pour faire tourner le jeu
	private Thread gameThread = null;
	// Déclare un attribut : l'autre thread est actif
	private boolean active = true;
	/**
	 * True at start and after deactivate, so the first frame after the loop (re)starts runs
	 * without sleeping.
	 */
	private boolean skipSleep = true;
	// Déclare un attribut : durée visée d'une image
	private long frameDelay = 0;
	/**
	 * Index 0 holds the start time of the current frame and index 1 how long the last frame's work
	 * took, which run subtracts from frameDelay to size the next sleep.
	 */
	private long[] frameTimes = {0, 0, 0};
	/**
	 * Set when key 5 is pressed or released on the pause screen; the frame loop then hides the
	 * pause screen, repaints and resumes music.
	 */
	private boolean resumePending = false;
	
	/**
	 * Resetting keyHeld and lastKey means keyReleased ignores the release of any key pressed
	 * before this call, and the next press is accepted at once.
	 */
	public final void clearInput()
	{
		lastKey = 9999;
		inputLocked = false;
		pendingAction = false;
		pendingConfirm = false;
		keyHeld = false;
	}

	public final void setLanguage(final int lang)
	{
		language = (byte) lang;
	}

	/**
	 * Creates the player when sound is turned on and stops it when turned off. Repeating the
	 * current state does nothing.
	 */
	public final void setSoundOn(final boolean enable)
	{
		if(soundOn == enable)
			return;
		
		soundOn = enable;
		
		if(soundOn)
		{
			musicPlayer = new MusicPlayer();
		}
		else if(musicPlayer != null)
		{
			musicPlayer.stop();
			musicPlayer = null;
		}
	}

	/**
	 * Queues the scene to switch to; run switches only after the current scene's tick or update
	 * returns false, then resets this to -2, meaning nothing is queued.
	 */
	public final void setNextScene(final int scene)
	{
		nextSceneId = scene;
	}

	public final void markSaveFound(final boolean found)
	{
		saveMissing = !found;
	}

	/**
	 * Suspending also drops the held key and both pending flags, so keyReleased ignores the
	 * release of a key pressed before the suspension.
	 */
	public final void setSuspended(final boolean suspend)
	{
		HudMessage.setHidden(suspend);
		
		suspended = suspend;
		
		if(suspended)
		{
			keyHeld = false;
			pendingAction = false;
			pendingConfirm = false;
			lastKey = 9999;
		}
	}

	/**
	 * keyPressed ignores new presses while this flag is set, so the action must be taken with
	 * consumeAction before more input is read; an idle game thread is woken.
	 */
	public final void queueAction()
	{
		pendingAction = true;
		if(!active)
			activate();
	}

	public final void queueSelect()
	{
		pendingConfirm = true;
		if(!active)
			activate();
	}

	public final void setInputLocked(final boolean locked)
	{
		inputLocked = locked;
	}

	public final byte getLanguage()
	{
		return language;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final boolean isSaveMissing()
	{
		return saveMissing;
	}

	public final boolean isSoundOn()
	{
		return soundOn;
	}

	public final void requestRedraw()
	{
		needsRedraw = true;
	}

	public final void requestActionPoll()
	{
		actionPending = true;
	}

	/**
	 * Read-and-clear: returns true once per requestActionPoll or showNotify, then false until the
	 * flag is set again.
	 */
	public final boolean consumeActionFlag()
	{
		if(!actionPending)
			return false;
		
		actionPending = false;
		return true;
	}

	public final boolean isCheatUnlocked()
	{
		return cheatUnlocked;
	}

	public final boolean isShowingInterrupt()
	{
		return showingInterrupt;
	}

	public final boolean consumeAction()
	{
		if(pendingAction)
		{
			pendingAction = false;
			return true;
		}
		
		return false;
	}

	public final boolean consumeSelect()
	{
		if(pendingConfirm)
		{
			pendingConfirm = false;
			return true;
		}
		
		return false;
	}

	/**
	 * repaint followed by serviceRepaints makes paint run before this returns, so the calling
	 * thread sees the frame drawn; nothing happens while painting is disabled or the canvas is
	 * suspended.
	 */
	public final void requestRepaint()
	{
		if(!paintEnabled)
			return;
		
		if(suspended)
			return;
		
		repaint();
		serviceRepaints();
	}

	public final void paint(final Graphics g)
	{
		if(!paintEnabled)
			return;
		
		if(suspended)
			return;
		
		if(!suspended)
		{
			// Pause screen: a title at y 86, then three lines centred on y 160; with a character
			// height of 12 they sit at 142, 154 and 166, all centred on x 120 of the 240-pixel
			// width.
			if(showingInterrupt)
			{
				ImageCache.resetClip(g);
				g.setColor(116, 181, 253);
				g.fillRect(0, 0, 240, 320);
				BitmapFont.setAlign(3, 3);
				BitmapFont.drawText(g, GameStrings.menuTexts[language][33],
					120, 86);
				// The previous flipped state is kept and restored so the scene drawing that
				// follows is not affected.
				final boolean prevFlipped = BitmapFont.setFlipped(true);
				BitmapFont.drawText(g, GameStrings.menuTexts[language][4],
					120,
					(160 - BitmapFont.getCharHeight()) -
						BitmapFont.getCharHeight() / 2);
				BitmapFont.drawText(g, GameStrings.menuTexts[language][5],
					120, 160 - BitmapFont.getCharHeight() / 2);
				BitmapFont.drawText(g, GameStrings.menuTexts[language][6],
					120,
					(160 + BitmapFont.getCharHeight()) -
						BitmapFont.getCharHeight() / 2);
				BitmapFont.setFlipped(prevFlipped);
				
				return;
			}
			
			switch(sceneId)
			{
			case 0:
				break;
				
			case 1:
				introScene.paint(g);
				break;
				
			case 2:
				menuScene.paint(g);
				break;
				
			case 3:
				gameScene.paint(g);
				break;
				
			case 4:
				levelScene.paint(g);
				break;
				
			case 5:
				cinematicScene.paint(g);
				break;
			}
			
			if(needsRedraw)
				needsRedraw = false;
		}
		
		if(!cheatUnlocked)
		{
		}
	}

	public final void run()
	{
		while(!stopped)
		{
			// Runs while active; after deactivate, the outer loop keeps calling requestRepaint
			// until activate sets active again or shutdown sets stopped.
			while(active)
			{
				if(resumePending)
				{
					HudMessage.setHidden(false);
					showingInterrupt = false;
					requestRepaint();
					activate();
					if(soundOn && (sceneId == 1 || sceneId == 2))
						musicPlayer.resume();
					resumePending = false;
				}
				
				System.currentTimeMillis();
				
				// Each frame sleeps frameDelay minus the previous frame's work time, but at least
				// 10 ms: with frameDelay 50, a frame that took 35 ms gives a 15 ms sleep and one
				// that took 45 ms gives 10.
				if(skipSleep)
				{
					skipSleep = false;
				}
				else
				{
					try
					{
						Thread.sleep(Math.max(10,
							frameDelay - frameTimes[1]));
					}
					catch(InterruptedException ex)
					{
					}
				}
				
				frameTimes[0] = System.currentTimeMillis();
				
				switch(sceneId)
				{
				// Shutdown: clearing active and stopped ends both loops, so this is the last
				// frame; the music stops and every scene and image is released before run hands
				// off the MIDlet.
				case -1:
					active = false;
					stopped = true;
					if(musicPlayer != null)
					{
						musicPlayer.stop();
						musicPlayer = null;
					}
					introScene = null;
					menuScene = null;
					gameScene = null;
					levelScene = null;
					cinematicScene = null;
					ImageCache.unloadAll();
					break;
					
				// Start-up state: builds the intro and moves to scene 1 without going through the
				// transition block.
				case 0:
					introScene = new IntroScreen(this);
					sceneId = 1;
					break;
					
				case 1:
					if(!introScene.tick())
						sceneReady = true;
					break;
					
				case 2:
					if(!menuScene.tick())
						sceneReady = true;
					break;

				case 3:
					if(!gameScene.update())
						sceneReady = true;
					break;
					
				case 4:
					if(!levelScene.tick())
						sceneReady = true;
					break;
					
				case 5:
					if(!cinematicScene.update())
						sceneReady = true;
					break;
				}
				
				// Switches only when the current scene has finished, a next scene is queued (-2
				// means none) and it differs from the current one; if a scene finishes first, the
				// switch happens on the first frame after setNextScene is called.
				if(sceneReady && nextSceneId != -2 &&
					sceneId != nextSceneId)
				{
					// Painting and input are disabled and key state is dropped first, so neither
					// the event thread nor a key still held from the old scene touches the scene
					// fields while they are replaced.
					paintEnabled = false;
					transitioning = true;
					keyHeld = false;
					pendingAction = false;
					pendingConfirm = false;
					lastKey = 9999;
					
					// Each scene is released through its own method, for scenes 4 and 5 a static
					// one, before its reference is set to null.
					switch(sceneId)
					{
					case 0:
						break;
						
					case 1:
						introScene.dispose();
						introScene = null;
						break;
						
					case 2:
						menuScene.release();
						menuScene = null;
						break;
						
					case 3:
						gameScene.leave();
						gameScene = null;
						break;
					
					case 4:
						LevelScreen.releaseSprites();
						levelScene = null;
						break;
						
					case 5:
						CreditsScreen.releaseResources();
						cinematicScene = null;
						break;
					}
					
					sceneId = nextSceneId;
					nextSceneId = -2;
					sceneReady = false;
					
					switch(sceneId)
					{
					case 0:
						break;
						
					case 1:
						introScene = new IntroScreen(this);
						break;
						
					case 2:
						menuScene = new MenuScreen(this, false);
						break;
						
					case 3:
						gameScene = new GameScreen();
						break;
						
					case 4:
						levelScene = new LevelScreen(this);
						break;
						
					case 5:
						cinematicScene = new CreditsScreen(this);
						break;
					}
					
					// When the new scene is -1, painting and input stay disabled and the next
					// frame runs the shutdown case.
					if(sceneId != -1)
					{
						paintEnabled = true;
						transitioning = false;
					}
					
					requestRepaint();
				}
				
				frameTimes[1] = System.currentTimeMillis() - frameTimes[0];
			}
			
			requestRepaint();
		}
		
		// Reached only after scene -1 has set stopped, once the outer loop exits.
		WRAPPER.launch(midlet);
	}

	public final void setFrameDelay(final long delay)
	{
		frameDelay = delay;
	}

	/**
	 * Does nothing after shutdown, so stopped never becomes false again once set.
	 */
	public final void activate()
	{
		if(!active && !stopped)
		{
			active = true;
			return;
		}
	}

	// Constructeur
	public GameCanvas(final MIDlet midlet)
	{
		this.midlet = midlet;
		
		// No saved states marks the save as missing and keeps language 0; otherwise the language
		// is taken from index 1 of the saved states.
		final byte[] states = RecordStorage.readStates();
		if(states == null)
		    saveMissing = true;
		else
		    language = states[1];

		// Images 19 and 45 are counted and loaded here because image 45 is set as the font right
		// after.
		ImageCache.acquire(19);
		ImageCache.acquire(45);
		ImageCache.loadImages();
		BitmapFont.setFontImage(ImageCache.images[45], true, 3);
		BitmapFont.setAlign(3, 3);
		
		GameData.init((byte) 1);
		GameData.select((byte) 1);
		
		// The thread starts last, so run sees every field set above.
		gameThread = new Thread(this);
		gameThread.start();
		
		System.currentTimeMillis();
	}
	
	/**
	 * Accepts #, keys 1 to 9 and the three listed negative codes directly; any other key counts
	 * only if getGameAction maps it to a direction, and a code it rejects leaves gameAction at 0,
	 * which returns false.
	 */
	private boolean isGameKey(final int keyCode)
	{
		switch(keyCode)
		{
		case -7:
		case -6:
		case -5:
		case KEY_POUND:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return true;
			
		default:
			{
				int gameAction = 0;
				
				try
				{
					gameAction = getGameAction(keyCode);
				}
				catch(IllegalArgumentException ex)
				{
				}
				
				switch(gameAction)
				{
				case UP:
				case DOWN:
				case LEFT:
				case RIGHT:
					return true;
					
				default:
					return false;
				}
			}
		}
	}

	protected final void keyPressed(final int keyCode)
	{
		// While paused every key is swallowed; key 5 schedules the resume that run carries out.
		if(showingInterrupt)
		{
			if(keyCode == Canvas.KEY_NUM5)
			{
				HudMessage.setHidden(false);
				BitmapFont.setAlign(3, 3);
				showingInterrupt = false;
				System.currentTimeMillis();
				resumePending = true;
			}
			
			return;
		}

		if(inputLocked)
			return;
		
		if(transitioning || suspended)
			return;
		
		// Only one key is tracked: a new press is ignored until the held key is released or a
		// queued action or selection is consumed.
		if(keyHeld || pendingAction || pendingConfirm)
			return;
		
		if(!isGameKey(keyCode))
			return;
		
		keyHeld = true;
		lastKey = keyCode;
		
		// Code entry appends one digit per key up to four; a fifth digit or any other key ends
		// entry without checking, and # checks the digits, so # 3 3 7 6 # on the menu flips
		// cheatUnlocked.
		if(codeEntry)
		{
			switch(keyCode)
			{
			case KEY_POUND:
				// Le code 3376 active ou désactive la triche
				if(enteredCode.equals("3376"))
					cheatUnlocked = !cheatUnlocked;
				codeEntry = false;
				break;
				
			case KEY_NUM0:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("0").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM1:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("1").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM2:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("2").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM3:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("3").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM4:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("4").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM5:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("5").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM6:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("6").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM7:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("7").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM8:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("8").toString();
				else
					codeEntry = false;
				break;
				
			case KEY_NUM9:
				if(enteredCode.length() != 4)
					enteredCode = new StringBuffer().append(enteredCode)
						.append("9").toString();
				else
					codeEntry = false;
				break;
				
			default:
				codeEntry = false;
			}
			
			requestRepaint();
		}
		else if(sceneId == 2 && keyCode == KEY_POUND)
		{
			codeEntry = true;
			enteredCode = "";
		}
		
		// When HudMessage.pressKey returns true, the key stops here if the message is hidden, and
		// forces a repaint if the game thread is idle.
		if(HudMessage.pressKey(keyCode))
		{
			if(HudMessage.isHidden())
				return;
			
			if(!active)
				requestRepaint();
		}
		
		if(showingInterrupt)
			return;
		
		switch(sceneId)
		{
			// Si on est dans l'intro
			case 1:
				break;
			
			// Si on est dans le menu
			case 2:
				menuScene.onKeyPressed(keyCode);
				break;

			// Si on est dans la carte de jeu
			case 3:
			gameScene.keyPressed(keyCode);
				break;
			
			case 4:
			levelScene.onKeyPressed(keyCode);
				break;
			
			// Si on est dans le cutscene
			case 5:
				break;
		}
	}

	protected final void keyReleased(final int keyCode)
	{
		if(inputLocked)
			return;
		if(transitioning || suspended)
			return;
		// Acts only on the release of the same key keyPressed recorded and not while a selection
		// is pending; intro and cinematic scenes receive keys only here, on release.
		if(!keyHeld || lastKey != keyCode || pendingConfirm)
			return;
		
		if(HudMessage.releaseKey(keyCode))
		{
			if(HudMessage.isHidden())
				return;
			
			if(!active)
				requestRepaint();
		}
		
		if(showingInterrupt)
		{
			if(keyCode == Canvas.KEY_NUM5)
			{
				resumePending = true;
				System.currentTimeMillis();
			}
		}
		else
		{
			switch(sceneId)
			{
			case 1:
				introScene.handleKey(keyCode);
				break;
				
			case 2:
				menuScene.onKeyReleased(keyCode);
				break;
				
			case 3:
				gameScene.keyReleased(keyCode);
				break;
				
			case 4:
				levelScene.onKeyReleased(keyCode);
				break;
				
			case 5:
				cinematicScene.onKeyPressed(keyCode);
				break;
			}
		}
		
		// Clearing keyHeld is what lets keyPressed accept the next key.
		keyHeld = false;
	}

	/**
	 * Runs when the canvas is hidden: drops key state, shows the pause screen and lets the current
	 * scene pause, unless a scene swap is under way; music is non-null whenever sound is on,
	 * because setSoundOn creates it.
	 */
	protected final void hideNotify()
	{
		if(stopped)
			return;
		
		if(showingInterrupt)
			return;
		
		pendingAction = false;
		pendingConfirm = false;
		keyHeld = false;
		lastKey = 9999;
		HudMessage.setHidden(true);
		showingInterrupt = true;
		
		if(!transitioning)
		{
			switch(sceneId)
			{
			case 1:
				introScene.clearInputPending();
				break;
				
			case 2:
				menuScene.resetPress();
				break;
				
			case 3:
				gameScene.clearKey();
				break;
				
			case 4:
				levelScene.pause();
				break;
				
			case 5:
				cinematicScene.onPause();
				break;
			}
		}
		
		if(soundOn)
			musicPlayer.pause();
	}

	/**
	 * Sets both flags so code polling requestRedraw's flag or consumeActionFlag sees that the
	 * canvas came back into view.
	 */
	protected final void showNotify()
	{
		needsRedraw = true;
		actionPending = true;
	}

	/**
	 * Ends the inner frame loop after the current frame; skipSleep makes the first frame after
	 * activate run at once.
	 */
	public final void deactivate()
	{
		active = false;
		skipSleep = true;
	}
}
