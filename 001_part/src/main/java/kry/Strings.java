/*
 * Global game state held in statics: five-language text arrays indexed by language, a sprite
 * table, image and resource caches, sprite id fields, and the persisted settings. loadSettings and
 * saveSettings map the settings to and from a fixed 31-byte layout, storing ints big-endian
 * through readInt and writeInt. resetSettings clears only the score progress. fillScreen wraps a
 * Gfx fill and then restores a full-screen clip.
 */
package kry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Strings {
    /**
     * Index into every per-language array, in languageCodes order en, fr, de, it, es; valid values
     * are 0..4.
     */
    public static byte language;
    public static boolean loadFailed;
    /**
     * Every text array below holds five entries in this order, so a language added here needs an
     * entry at the same index in each of them.
     */
    public static final String[] languageCodes = {"en", "fr", "de", "it", "es"};
    public static final String[] languageNames = {"English", "Français", "Deutsch", "Italiano", "Español"};
    public static final String[] helpTexts = {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] highScoreTitles = {"HighScores", "HighScores", "Highscores", "Punteggi massimi", "Puntuación máxima"};
    public static final String[] playLabels = {"Play", "Jouer", "Spielen", "Gioca", "Juegar"};
    public static final String[] pauseLabels = {"Pause", "Pause", "Pause", "Pausa", "Pausa"};
    public static final String[] quitLabels = {"Quit", "Quitter", "Beenden", "Esci", "Abandonar"};
    static String[] backLabels = {"Back", "Retour", "Zurück", "Indietro", "Atrás"};
    public static final String[] pleaseWaitTexts = {"Please wait", "Veuillez patienter...", "Bitte warten...", "Attendere prego...", "Por favor, espere..."};
    public static final String[] freeMemoryTexts = {"Free some memory!", "Libérez de la mémoire!", "Sorgen Sie für mehr Speicherplatz!", "E'necessario maggior spazio di memoria!", "¡Libera algo de memoria!"};
    static String[] yesLabels = {"Yes", "Oui", "Ja", "Si", "Sí"};
    static String[] noLabels = {"No", "Non", "Nein", "No", "No"};
    static String[] okLabels = {"Ok", "Ok", "Ok", "Ok", "Ok"};
    private static String[] cancelLabels = {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"};
    public static final String[] soundLabels = {"Sound", "Son", "Sound", "Audio", "Sonido"};
    public static final String[] optionsLabels = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
    public static final String[] vibrateLabels = {"Vibrate", "Vibreur", "Vibration", "Vibratore", "Vibrar"};
    public static final String[] resetGameLabels = {"Reset Game", "Réinitialiser", "Zurücksetzen", "Ripristina", "Restablecer juego"};
    public static final String[] offLabels = {"Off", "Désactivé", "Aus", "Disattivato", "Desactivado"};
    private static String[] lowLabels = {"Low", "Bas", "Leise", "Basso", "Bajo"};
    private static String[] normalLabels = {"Normal", "Normal", "Normal", "Normale", "Normal"};
    public static final String[] onLabels = {"On", "Activé", "Ein", "Attivato", "Activado"};
    public static final String[] quitQuestions = {"Do you want to quit?", "Voulez-vous quitter?", "Möchten Sie das Spiel beenden?", "Preferisci terminare il gioco?", "¿Quieres abandonar?"};
    public static final String[] newGameLabels = {"New game", "Nouveau jeu", "Neues Spiel", "Nuova partita", "Partida nueva"};
    public static final String[] savedGameLabels = {"Saved game", "Continuer la partie", "Spiel laden", "Partita salvata", "Continuar partida"};
    public static final String[] autoFireLabels = {"Auto-Fire", "Tir automatique", "Autofeuer", "Fuoco automatico", "Autodisparo"};
    public static final String[] deleteSavesQuestions = {"Do you really want to delete all your saves?", "Voulez-vous vraiment effacer toutes vos sauvegardes?", "Möchtest du wirklich alle gespeicherten Spiele löschen?", "Eliminare tutti i dati salvati?", "¿Estás seguro que quieres borrar todos los datos?"};
    public static final String[] storyTexts = {"~Story Introduction==As a space garbage man, you have to eliminate the alien Krystaloids which generate asteroids and disrupt space journeys.=Once the Krystaloid is destroyed, you will need to destroy all remaining asteroids to access the next level.=You can shoot, put bombs, and teleport.==~Bonus List==^Bomb=^Teleport=^Shield=^Life=^Points=^New gun==~Controls==4/6: rotate the ship=2: accelerate the ship=*: teleport=0/5: shoot=#: set the bomb=9: toggle small map", "~Introduction==En tant qu'éboueur spatial, vous devez éliminer les Krystaloids extra-terrestres qui génèrent des astéroïdes et perturbent les voyages spatiaux.=Détruisez ensuite les astéroïdes restants pour accéder au niveau suivant.=Vous pouvez tirer, poser des bombes et vous téléporter.==~Bonus==^Bombe=^Téléportation=^Bouclier=^Vie=^Points=^Nouvelle arme==~Contrôles==4/6: changer de direction=2: accélérer le vaisseau=*: téléporte le vaisseau=0/5: tir=#: dépose une bombe=9: affiche ou cache la carte", "~Einführung==Als Weltraummüllmann ist es deine Aufgabe, die Krystaloids, die Asteroiden erzeugen und Weltraumreisen behindern, zu zerstören.=Sobald du den Krystaloid zerstört hast, musst du alle verbliebenen Asteroiden beseitigen, um zum nächsten Level zu gelangen.=Du kannst schießen, Bomben platzieren und dich teleportieren.==~Bonus-Liste==^Bombe=^Teleport=^Schild=^Leben=^Punkte=^Neue Waffe==~Steuerung==4/6: Schiff drehen=2: Schiff beschleunigen=*: Teleport durchführen=0/5: Schießen=#: Bombe legen=9: Minikarte anzeigen", "~Introduzione== Sei uno spazzino spaziale, incaricato di eliminare gli alieni Krystaloid, che infestano lo spazio generando asteroidi e interferendo coi viaggi interstellari.=Dopo aver distrutto i Krystaloid, per poter accedere al livello successivo dovrai eliminare tutti gli asteroidi rimasti.=Puoi sparare, piazzare bombe e teletrasportarti. ==~Bonus==^Bomba=^Teletrasporto=^Scudo=^Vita=^Punti=^Nuova arma==~Controlli==4/6: ruota la nave=2: accelera=*: esegui teletrasporto=0/5: spara=#: piazza una bomba=9: attiva/disattiva la mappa", "~Introducción==Como basurero espacial, tienes que eliminar los kristaloides alienígenas que generan los asteroides y que entorpecen los viajes espaciales.=Cuando destruyas un kristaloide, tendrás que destruir los asteroides que quedan para acceder al siguiente nivel.= Puedes disparar, poner bombas y teletransportarte.==~Lista de bonus.==^Bomba=^Teleportación=^Escudo=^Vida=^Puntos=^Nueva arma==~Controles==4/6: girar la nave =2: acelerar la nave=*: teletransportarse =0/5: disparar=#: poner una bomba=9: activar el minimapa"};
    public static final String[] timeBonusLabels = {"Time bonus", "Bonus temps", "Zeitbonus", "Tempo bonus", "Bonus de tiempo"};
    public static final String[] languageLabels = {"Language", "Langue", "Sprache", "Lingua", "Idioma"};
    public static final String[] backToMenuQuestions = {"Do you want to go back to the main menu?", "Voulez-vous revenir au menu principal?", "Möchtest du zurück ins Hauptmenü?", "Tornare al menu principale?", "¿Quieres volver al menú principal?"};
    public static final short[][] spriteTable = {
        {22, 0, 0, 23, 23, 0}, {22, 0, 23, 23, 23, 0}, {22, 23, 0, 23, 23, 0},
        {22, 0, 46, 23, 23, 0}, {22, 23, 23, 23, 23, 0}, {22, 0, 69, 23, 23, 0},
        {22, 23, 46, 23, 23, 0}, {22, 0, 92, 23, 23, 0}, {22, 23, 69, 23, 23, 0},
        {22, 0, 115, 23, 23, 0}, {22, 23, 92, 23, 23, 0}, {22, 0, 138, 23, 23, 0},
        {22, 23, 115, 23, 23, 0}, {22, 23, 138, 23, 23, 0}, {26, 0, 0, 103, 104, 0},
        {26, 0, 104, 103, 104, 0}, {26, 103, 0, 103, 104, 0}, {26, 0, 208, 103, 104, 0},
        {26, 103, 104, 103, 104, 0}, {26, 103, 208, 103, 104, 0}, {35, 114, 38, 15, 38, 0},
        {35, 114, 76, 15, 38, 0}, {35, 129, 38, 15, 38, 0}, {35, 0, 0, 38, 38, 0},
        {35, 0, 38, 38, 38, 0}, {35, 38, 0, 38, 38, 0}, {35, 76, 114, 38, 15, 0},
        {35, 114, 114, 38, 15, 0}, {35, 76, 129, 38, 15, 0}, {35, 0, 76, 38, 38, 0},
        {35, 38, 38, 38, 38, 0}, {35, 76, 0, 38, 38, 0}, {35, 129, 76, 15, 38, 0},
        {35, 144, 38, 15, 38, 0}, {35, 144, 76, 15, 38, 0}, {35, 0, 114, 38, 38, 0},
        {35, 38, 76, 38, 38, 0}, {35, 76, 38, 38, 38, 0}, {35, 114, 129, 38, 15, 0},
        {35, 76, 144, 38, 15, 0}, {35, 114, 144, 38, 15, 0}, {35, 114, 0, 38, 38, 0},
        {35, 38, 114, 38, 38, 0}, {35, 76, 76, 38, 38, 0}, {40, 0, 87, 9, 9, 0},
        {40, 9, 87, 9, 9, 0}, {40, 0, 75, 12, 12, 0}, {40, 12, 75, 12, 12, 0},
        {40, 0, 0, 25, 25, 0}, {40, 0, 25, 25, 25, 0}, {40, 0, 50, 25, 25, 0},
        {41, 0, 0, 38, 38, 0}, {41, 0, 38, 38, 38, 0}, {41, 38, 0, 38, 38, 0},
        {41, 0, 76, 38, 38, 0}, {41, 38, 38, 38, 38, 0}, {41, 0, 114, 38, 38, 0},
        {41, 38, 76, 38, 38, 0}, {41, 38, 114, 38, 38, 0}, {33, 42, 34, 10, 8, 0},
        {33, 42, 42, 10, 8, 0}, {33, 42, 50, 10, 8, 0}, {33, 52, 34, 10, 8, 0},
        {33, 52, 42, 10, 8, 0}, {33, 42, 58, 10, 8, 0}, {33, 52, 50, 10, 8, 0},
        {33, 42, 66, 10, 8, 0}, {33, 52, 58, 10, 8, 0}, {33, 52, 66, 10, 8, 0},
        {33, 0, 0, 21, 17, 0}, {33, 0, 17, 21, 17, 0}, {33, 21, 0, 21, 17, 0},
        {33, 0, 34, 21, 17, 0}, {33, 21, 17, 21, 17, 0}, {33, 42, 0, 21, 17, 0},
        {33, 0, 51, 21, 17, 0}, {33, 21, 34, 21, 17, 0}, {33, 42, 17, 21, 17, 0},
        {33, 21, 51, 21, 17, 0}, {34, 111, 0, 143, 19, 0}, {34, 0, 0, 111, 46, 0},
        {34, 212, 19, 16, 16, 0}, {34, 228, 19, 16, 16, 0}, {34, 212, 35, 7, 8, 0},
        {34, 111, 19, 101, 19, 0}, {34, 111, 38, 46, 7, 0}, {34, 244, 19, 16, 16, 0},
        {34, 157, 38, 22, 8, 0}};

    /**
     * Fixed-size caches; an index at or beyond 43, 132 or 44 respectively throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Image[] images = new Image[43];
    public static int[] refCounts = new int[132];
    public static byte[][] resourceData = new byte[44][];
    public static int currentFrame = 0;
    public static int scoreLabel;
    public static int[] digitFrames;
    public static int[] largeAsteroidFrames0;
    public static int[] mediumAsteroidFrames0;
    public static int[] smallAsteroidFrames0;
    public static int[] largeAsteroidFrames1;
    public static int[] mediumAsteroidFrames1;
    public static int[] smallAsteroidFrames1;
    public static int[] largeAsteroidFrames2;
    public static int[] mediumAsteroidFrames2;
    public static int[] smallAsteroidFrames2;
    public static int[] bombFrames;
    public static int[] dropFramesKind0;
    public static int[] dropFramesKind1;
    public static int[] dropFramesKind2;
    public static int[] dropFramesKind3;
    public static int[] dropFramesKind4;
    public static int[] dropFramesKind5;
    public static int[] bossFrames;
    public static int[] explosionFrames;
    public static int[] sparkFrames;
    public static int[] debrisFrames;
    public static int bombIcon;
    public static int shieldIcon;
    public static int energyLabel;
    public static int[][] shipFrames;
    public static int[][] shotFrames;
    public static int[] thrustFrames;
    public static int livesIcon;
    public static int[] backgroundTiles;
    public static int[] tileGrid;
    public static int backgroundTile;
    public static int mapCell;
    static { Font.getFont(0, 0, 8); }
    /**
     * In MIDP, face 0, style 0 and size 0 are FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM. The static
     * blocks on either side run in textual order around this assignment and discard their results.
     */
    public static Font font = Font.getFont(0, 0, 0);
    static { Font.getFont(0, 0, 16); }
    public static boolean paused;
    public static byte difficulty;
    public static boolean vibrationEnabled;
    /**
     * Three entries, stored at record offsets 3, 7 and 11.
     */
    public static int[] highScores = new int[3];
    public static int highScore;
    /**
     * Starts at 1, the same value loadSettings and resetSettings use for a fresh record.
     */
    public static int savedLevel = 1;
    public static boolean soundOn;
    public static int totalScore;
    public static int lastScore;
    public static boolean autoFire;
    public static boolean initialized = false;

    /**
     * Returns its argument unchanged after Gfx.preload, so it can be used inline as in field =
     * prepareValue(id).
     */
    public static int prepareValue(int value) {
        Gfx.preload(value);
        return value;
    }

    // Big-endian int encoding
    private static void writeInt(int value, byte[] buffer, int offset) {
        // The cast keeps only the low 8 bits, so the top byte needs no mask. For example,
        // 0x01020304 writes 01, 02, 03, 04, and -1 writes FF four times.
        buffer[offset + 0] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)((value >> 16) & 0xFF);
        buffer[offset + 2] = (byte)((value >> 8) & 0xFF);
        buffer[offset + 3] = (byte)(value & 0xFF);
    }

    /**
     * Inverse of writeInt and needs offset + 3 inside the buffer. Masking with 0xFF stops sign
     * extension: bytes FF FF FF FE read back as -2, not a corrupted value.
     */
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 0xFF) | (((buffer[offset + 2] & 0xFF) << 8)
                | (((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 0] & 0xFF) << 24)));
    }

    /**
     * The record is at least 31 bytes: language, difficulty and vibration at 0..2, three ints at
     * 3, 7 and 11, then high score at 15, level reached at 19, sound at 23 and total score at 27.
     */
    public static void loadSettings(byte[] data) {
        // Stored as read; only a value at or above the number of languages triggers the
        // detectLanguage check, and loadFailed is set only when that check also returns false.
        language = data[0];
        if ((language >= languageNames.length) && !App.detectLanguage()) {
            loadFailed = true;
        }
        difficulty = data[1];
        // Any nonzero byte reads as enabled.
        vibrationEnabled = data[2] != 0;
        for (int i = 0; i < 3; i++) {
            // i << 2 is i * 4, giving offsets 3, 7 and 11 for the three scores.
            highScores[i] = readInt(data, 3 + (i << 2));
        }
        highScore = readInt(data, 15);
        savedLevel = readInt(data, 19);
        // A zero level is treated as 1, so a never-written record loads like a fresh one.
        if (savedLevel == 0) {
            savedLevel = 1;
        }
        // Only the exact value 1 means on; any other int, such as 256 from bytes 00 00 01 00,
        // reads as off.
        soundOn = readInt(data, 23) == 1;
        totalScore = readInt(data, 27);
    }

    /**
     * Mirrors loadSettings offset for offset; the buffer needs at least 31 bytes, and bytes from
     * 31 on are left untouched.
     */
    public static void saveSettings(byte[] data) {
        data[0] = language;
        data[1] = difficulty;
        // Written as 1 or 0, which loadSettings reads back through its nonzero test.
        data[2] = (byte)(vibrationEnabled ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            writeInt(highScores[i], data, 3 + (i << 2));
        }
        writeInt(highScore, data, 15);
        writeInt(savedLevel, data, 19);
        // Writes exactly 0 or 1, the only values loadSettings maps back unchanged.
        writeInt(soundOn ? 1 : 0, data, 23);
        writeInt(totalScore, data, 27);
    }

    /**
     * Clears the high scores, the level reached and highScore only; language, difficulty, sound,
     * vibration and total score remain.
     */
    public static void resetSettings() {
        for (int i = 0; i < 3; i++) {
            highScores[i] = 0;
        }
        // Set to 1, not 0, so the state matches what loadSettings produces from a fresh record.
        savedLevel = 1;
        highScore = 0;
    }

    /**
     * Fills from x, y with the colour, then resets the clip to the full screen so that later
     * drawing is not clipped.
     */
    public static void fillScreen(Graphics graphics, int color, int x, int y) {
        Gfx.fill(graphics, color, x, y);
        // The restored clip is App.screenWidth by App.screenHeight from the origin, whatever clip
        // Gfx.fill left behind.
        Gfx.setClip(graphics, 0, 0, App.screenWidth, App.screenHeight);
    }
}
