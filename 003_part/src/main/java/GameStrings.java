/**
 * Holds every piece of text the game shows, one row per language, in plain static tables. An index
 * from 0 to languageCount minus one picks a row; the three text tables and languageNames all list
 * languages in the same order, so one index works for each. Menu rows are addressed by message
 * slot, so a given position means the same message in every language. Credits and help rows are
 * lists of display lines, each entry one short line of text. The tables are built once when the
 * class is initialized and never change, but their arrays stay writable by any caller.
 */
public final class GameStrings {
  /**
   * Copied once during class initialization from BaseMidlet.appVersion. Static fields initialize
   * in source order, so this field must stay above creditsTexts. If BaseMidlet.appVersion is not a
   * compile-time constant and this line moved below the table, the "V " entries would read "V
   * null".
   */
  private static final String version = BaseMidlet.appVersion;

  /**
   * Position here is the language index used by every other table. ENGLISH is 0 and DEUTSCH is 5,
   * so menuTexts[5] is the German menu row. Each name is written in its own language, so the list
   * reads correctly whatever language is currently active.
   */
  public static final String[] languageNames = { "ENGLISH", "ESPAÑOL",
      "FRANÇAIS", "PORTUGUÊS", "ITALIANO", "DEUTSCH" };
  /**
   * Derived from the array length rather than written out, so it stays 6 while the list has six
   * names. The byte cast is only exact for up to 127 names. Code that cycles through languages
   * should wrap at this count and never index past it.
   */
  public static final byte languageCount = (byte) languageNames.length;

  /**
   * Indexed as menuTexts[language][slot]. Rows are aligned by slot. For example, slot 7 holds
   * "YES", "SÍ", "OUI", "SIM", "SÌ" and "JA", and the English row has 39 slots, from 0 to 38. Some
   * words appear in more than one slot, such as "BACK" at 10, 19 and 28, or "QUIT" at 17 and 22.
   * Each copy is a separate slot and must keep its place, even where a translation is identical.
   * Some prompts span consecutive slots, one per screen line: 4 to 6 form the interruption message
   * and 34 to 36 the delete-game warning. That split must be kept in every language. Any new
   * message has to be added at the same position in all six rows, or later slots will show the
   * wrong text.
   */
  public static final String[][] menuTexts = {
      // ENGLISH
      { "ENABLE SOUNDS?", "ARE YOU SURE?", "PRESS 5", "1-MENU",
          "GAME INTERRUPTED", "PRESS 5", "TO RESUME", "YES", "NO", "OK",
          "BACK", "PUSH", "SELECT", "TAKE", "DROP", "RETRY", "NEXT", "QUIT",
          "RESUME", "BACK", "PLAY", "OPTIONS", "QUIT", "SOUND:", "ON", "OFF",
          "RULES", "ABOUT", "BACK", "LANGUAGE", "RULES", "ABOUT", "NEW GAME",
          "CONTINUE", "THE CURRENT GAME", "WILL BE DELETED.", "CONTINUE?",
          "MAP", "MAIN MENU" },
      // SPANISH
      { "¿PERMITIR SONIDOS?", "¿ESTAS SEGURO?", "PULSAR TECLA 5", "1-MENÚ",
          "PARTIDA INTERRUMPIDA", "PULSAR 5 PARA", "REANUDAR", "SÍ", "NO", "OK",
          "ATRÁS", "EMPUJAR", "SELECC.", "TOMAR", "PONER", "OTRA VEZ",
          "SEGUIDO", "SALIR", "REANUDAR", "ATRÁS", "JUGAR", "OPCIONES", "SALIR",
          "SONIDOS:", "ON", "OFF", "REGLAS", "CREDITOS", "ATRAS", "IDIOMA",
          "REGLAS", "CREDITOS", "NUEVA PARTIDA", "CONTINUAR",
          "LA PARTIDA ACTUAL", "SERÁ ELIMINADA.", "¿QUIERES CONTINUAR?",
          "MAPA", "MENÚ PRINCIPAL" },
      // FRENCH
      { "ACTIVER LES SONS ?", "ÊTES VOUS SÛR ?", "APPUYER SUR 5", "1-MENU",
          "JEU INTERROMPU", "APPUYEZ SUR 5", "POUR REPRENDRE", "OUI", "NON",
          "OK", "RETOUR", "POUSSER", "VALIDER", "PRENDRE", "POSER", "ENCORE",
          "SUIVANT", "QUITTER", "REPRENDRE", "RETOUR", "JOUER", "OPTIONS",
          "QUITTER", "SONS:", "OUI", "NON", "RÈGLES", "CREDITS", "RETOUR",
          "LANGUE", "RÈGLES", "CREDITS", "NOUVELLE PARTIE", "CONTINUER",
          "LA PARTIE EN COURS", "SERA SUPPRIMÉE.", "CONTINUER ?", "CARTE",
          "MENU PRINCIPAL" },
      // PORTUGUESE
      { "ACTIVAR O SOM?", "TENS A CERTEZA?", "PRIMAR TECLA 5", "1-MENU",
          "JOGO INTERROMPIDO", "PRIMAR 5 PARA", "CONTINUAR", "SIM", "NÃO", "OK",
          "ATRAS", "EMPURRAR", "SELECC.", "PEGAR", "PÔR", "OUTRA VEZ",
          "SEGUIDO", "SAIR", "CONTINUAR", "ATRAS", "JOGAR", "OPÇÕES", "SAIR",
          "SOM:", "ON", "OFF", "REGRAS", "CRÉDITOS", "VOLTAR", "LÍNGUA",
          "REGRAS", "CRÉDITOS", "NOVO JOGO", "CONTINUAR", "O JOGO ACTUAL",
          "SERÁ SUPRIMIDO.", "CONTINUAR?", "MAPA", "MENU PRINCIPAL" },
      // ITALIAN
      { "ATTIVARE IL SUONO?", "SEI SICURO?", "PREMI 5", "1-MENU",
          "GIOCO INTERROTTO", "PREMI 5 PER", "CONTINUARE", "SÌ", "NO", "OK",
          "INDIETRO", "SPINGI", "SCEGLI", "PRENDI", "POSA", "ANCORA", "SUCC.",
          "ESCI", "CONTINUA", "INDIETRO", "GIOCA", "OPZIONI", "ESCI", "SUONO:",
          "ON", "OFF", "REGOLE", "CREDITI", "INDIETRO", "LINGUA", "REGOLE",
          "CREDITI", "NUOVA PARTITA", "CONTINUA", "LA PARTITA IN CORSO",
          "SARÀ ANNULLATA.", "VUOI CONTINUARE?", "CARTA", "MENU PRINCIPALE" },
      // DEUTSCH
      { "SOUND AKTIVIEREN?", "BIST DU SICHER?", "TASTE 5 DRÜCKEN", "1-MENÜ",
          "SPIEL UNTERBROCHEN,", "ZUM FORTSETZEN", "5 DRÜCKEN", "JA", "NEIN",
          "OK", "ZURÜCK", "DRÜCK.", "AUSWAHL", "NEHM.", "STELL.", "NOCHMAL",
          "NÄCHSTES", "BEENDEN", "WEITER", "ZURÜCK", "SPIELEN", "OPTIONEN",
          "BEENDEN", "SOUND:", "AN", "AUS", "REGELN", "CREDITS", "ZURÜCK",
          "SPRACHE", "REGELN", "CREDITS", "NEUES SPIEL", "WEITER",
          "DAS AKTUELLE SPIEL", "WIRD GELÖSCHT,", "FORTFAHREN?", "KARTE",
          "HAUPTMENÜ" }
      };

  /**
   * Each row is a sequence of display lines, drawn one after another. An empty string gives a
   * blank spacer line, and labels wrapped in dashes head each group of lines. Lines are not
   * aligned by message across languages. For example, English puts the rights notice on one line
   * followed by a blank, while Spanish splits it over two lines. Those two entries still fill the
   * same two positions, so the rows run in step there. The first two entries of each row are the
   * title and "V " plus the version, so the version string appears in every language.
   */
  public static final String[][] creditsTexts = {
      // ENGLISH
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-PUBLISHED BY-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-DEVELOPED BY-", "ACME STUDIO", "", "ALL RIGHTS RESERVED", "", "",
          "-PRODUCER-", "", "ALEX MARTIN", "", "-LEAD MANAGER-",
          "BRUNO LEROY", "", "-PROJECT MANAGER-", "CHARLES DUPUIS",
          "-GAME DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-LEAD DEVELOPER-", "ERIC BLANC",
          "-DEVELOPERS-", "FRANCK GIRARD", "GUY FONTAINE",
          "-LEAD ARTIST-", "HENRI CARON", "-ARTISTS-", "IRENE LAMBERT",
          "JULIE ROUX", "-3D ARTISTS-", "KEVIN FAURE",
          "LUC MERCIER", "-SOUND AND MUSIC-", "EXAMPLE AUDIO", "",
          "-QA MANAGER-", "", "CHARLES DUPUIS", "", "-TESTERS-",
          "MARC BONNET", "NOEL PERRIN", "OLIVIER ROCHE", "" },
      // SPANISH
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-PUBLICADO POR-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-ELABORADO POR-", "ACME STUDIO", "", "TODOS DERECHOS", "RESERVADOS", "",
          "-PRODUCTOR-", "", "ALEX MARTIN", "", "-LÍDER JEFE DE PROYECTO-",
          "BRUNO LEROY", "", "-JEFE DE PROYECTO-", "CHARLES DUPUIS",
          "-GAME DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-LÍDER DESARROLLADOR-", "ERIC BLANC",
          "-DESARROLLADORES-", "FRANCK GIRARD", "GUY FONTAINE",
          "-DIRECTOR ARTISTICO-", "HENRI CARON", "-ARTISTAS-", "IRENE LAMBERT",
          "JULIE ROUX", "-ARTISTAS 3D-", "KEVIN FAURE",
          "LUC MERCIER", "-SONIDOS Y MUSICA-", "EXAMPLE AUDIO", "",
          "-AQ DIRECTOR-", "", "CHARLES DUPUIS", "", "-PROBADORES-",
          "MARC BONNET", "NOEL PERRIN", "OLIVIER ROCHE", "" },
      // FRENCH
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-PUBLIÉ PAR-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-DEVELOPPÉ PAR-", "ACME STUDIO", "", "TOUS DROITS RÉSERVÉS", "", "",
          "-PRODUCTEUR-", "", "ALEX MARTIN", "", "-LEAD MANAGER-",
          "BRUNO LEROY", "", "-CHEF DE PROJET-", "CHARLES DUPUIS",
          "-GAME DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-LEAD DEVELOPER-", "ERIC BLANC",
          "-DEVELOPPEURS-", "FRANCK GIRARD", "GUY FONTAINE",
          "-DIR. ARTISTIQUE-", "HENRI CARON", "-ARTISTES-", "IRENE LAMBERT",
          "JULIE ROUX", "-ARTISTES 3D-", "KEVIN FAURE",
          "LUC MERCIER", "-SON ET MUSIQUE-", "EXAMPLE AUDIO", "",
          "-DIRECTEUR AQ-", "", "CHARLES DUPUIS", "", "-TESTEURS-",
          "MARC BONNET", "NOEL PERRIN", "OLIVIER ROCHE", "" },
      // PORTUGUESE
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-PUBLICADO POR-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-CRIADO POR-", "ACME STUDIO", "", "TODOS OS DIREITOS", "RESERVADOS", "",
          "-PRODUCTOR-", "", "ALEX MARTIN", "", "-LÍDER DO PROJECTO-",
          "BRUNO LEROY", "", "-CHEFE DO PROJECTO-", "CHARLES DUPUIS",
          "-GAME DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-LÍDER PROGRAMADOR-", "ERIC BLANC",
          "-PROGRAMADORES-", "FRANCK GIRARD", "GUY FONTAINE",
          "-DIRECTOR ARTÍSTICO-", "HENRI CARON", "-INFOGRAFISTAS-",
          "IRENE LAMBERT", "JULIE ROUX", "-INFOGRAFISTAS 3D-",
          "KEVIN FAURE", "LUC MERCIER", "-SOM E MÚSICA-",
          "EXAMPLE AUDIO", "", "-CHEFE DE TESTES-", "", "CHARLES DUPUIS",
          "", "-TESTADO POR-", "MARC BONNET", "NOEL PERRIN",
          "OLIVIER ROCHE", "" },
      // ITALIAN
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-PUBBLICATO DA-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-SVILUPPATO DA-", "ACME STUDIO", "", "TUTTI I DIRITTI", "RISERVATI", "",
          "-PRODOTTO DA-", "", "ALEX MARTIN", "", "-CAPO PROGETTO-",
          "BRUNO LEROY", "", "-RESP. PROGETTO-", "CHARLES DUPUIS",
          "-GAME DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-SVILUPPAT. CAPO-", "ERIC BLANC",
          "-SVILUPPATORI-", "FRANCK GIRARD", "GUY FONTAINE",
          "-DIR. ARTISTICO-", "HENRI CARON", "-GRAFICI-", "IRENE LAMBERT",
          "JULIE ROUX", "-GRAFICI 3D-", "KEVIN FAURE",
          "LUC MERCIER", "-SUONI E MUSICA-", "EXAMPLE AUDIO", "",
          "-QA MANAGER-", "", "CHARLES DUPUIS", "", "-COLLAUDATORI-",
          "MARC BONNET", "NOEL PERRIN", "OLIVIER ROCHE", "" },
      // DEUTSCH
      { "PENGUIN FEVER", "V " + version, "", "WWW.STUDIO.EXAMPLE", "©ACME STUDIO 2006",
          "-HERAUSGEGEBEN VON-", "EXAMPLE PUBLISHING", "", "WWW.PUBLISHER.EXAMPLE", "",
          "-ENTWICKL.-", "ACME STUDIO", "", "ALLE RECHTE", "VORBEHALTEN", "",
          "-PRODUZENT-", "", "ALEX MARTIN", "", "-PRO. LEIT.-",
          "BRUNO LEROY", "", "-MANAGER-", "CHARLES DUPUIS",
          "-DESIGNERS-", "CHARLES DUPUIS", "BRUNO LEROY",
          "DAVID MOREAU", "", "-ENTW. LEIT.-", "ERIC BLANC",
          "-ENTWICKLER-", "FRANCK GIRARD", "GUY FONTAINE",
          "-KÜNST. LEIT.-", "HENRI CARON", "-KÜNSTLER-", "IRENE LAMBERT",
          "JULIE ROUX", "-3D KÜNSTLER-", "KEVIN FAURE",
          "LUC MERCIER", "-SOUND UND MUSIK-", "EXAMPLE AUDIO", "",
          "-QA-MANAGER-", "", "CHARLES DUPUIS", "", "-TESTERS-",
          "MARC BONNET", "NOEL PERRIN", "OLIVIER ROCHE", "" }
  };

  /**
   * Rules text, already broken into short lines for display, with one entry per screen line.
   * Wording and line breaks differ between languages, so an index does not map to the same
   * sentence in each row. In each row the English and Spanish rows both have 20 entries. The last
   * five entries, starting at index 15, list the controls as pairs of key and action, e.g.
   * "2,4,6,8 OR D-PAD:" followed by "MOVE". Where a text runs short, an empty entry fills out the
   * count, as at English index 14. Some entries keep a leading or trailing space, so any centring
   * code will count that space.
   */
  public static final String[][] helpTexts = {
      // ENGLISH
      { "HELP INUK FIND", "HIS WAY HOME.", "PUSH EVERY PENGUIN",
          "BUT THE LARGE ONES", "TO FINISH A LEVEL.", "MOVE THEM AS YOU",
          "WANT BUT PUSH ONLY ONCE.", "THE KING MUST BE",
          "THE LAST ONE", "TO FALL.", "BE CAREFUL AS",
          "EVERY TYPE OF", "PENGUIN HAS ITS", "OWN BEHAVIOUR.", "",
          "2,4,6,8 OR D-PAD:", "MOVE", "PUSH: PUSH", "TAKE-DROP, 5:",
          "TAKE-DROP" },
      // SPANISH
      { "AYUDE INUK PARA", "ENCONTRAR SU", "CAMINO. EMPUJE CADA",
          "PINGUINO EXCEPTUANDO", "LOS GORDOS PARA", "TERMINAR UN NIVEL.",
          "MUEVALOS COMO LO", "QUE QUIERE PERO", "SOLAMENTE UNA VEZ.",
          "EL REY TIENE QUE", "SER EL ÚLTIMO EN", "CAER. CUIDADO CADA",
          "PINGUINO TIENE SU", "PROPIA", "PERSONALIDAD.", "2,4,6,8 O D-PAD :",
          "MOVERSE", "EMPUJAR : EMPUJAR", "TOMAR-PONER, 5 :", "TOMAR-PONER" },
      // FRENCH
      { "AIDEZ INUK À", "RETOURNER CHEZ LUI.", "POUSSEZ TOUS LES",
          "PINGOUINS SAUF LES", "GROS.", "LE ROI DOIT TOMBER",
          "EN DERNIER ET ON", "NE PEUT POUSSER", "QU'UNE SEULE FOIS",
          "PAR NIVEAU.", "ATTENTION !", "LES PINGOUINS",
          "N'ONT PAS TOUS", "LE MÊME", "COMPORTEMENT.", "2,4,6,8 OU D-PAD :",
          "SE DÉPLACER", "POUSSER : POUSSER", "PRENDRE-POSER, 5 :",
          "PRENDRE-POSER" },
      // PORTUGUESE
      { "AJUDA INUK PARA", "ENCONTRAR O SEU", "CAMINHO. EMPURRA",
          "TODOS OS PINGUINS", "EXCETO OS GORDOS.", "PARA TERMINAR UM",
          "NÍVEL. TEM A DIREITA", "DE EMPURRAR", "SOMENTE UMA VEZ.",
          "O REI DEVE SER EL ", "ÚLTIMO A CAIR.", "ATENÇÃO CADA",
          "PINGUIM TEM SEU", "PRÓPRIO", "COMPORTAMENTO.", "2,4,6,8 O D-PAD :",
          "MOVER-SE", "EMPURRAR : EMPURRAR", "PEGAR-PÔR, 5 :", "PEGAR-PÔR" },
      // ITALIAN
      { "AIUTATE INUK A", "TORNARE A CASA.", "SPINGETE TUTTI I",
          "PINGUINI, TRANNE", "QUELLI GROSSI.", "IL RE DEVE CADERE ",
          "PER ULTIMO E", "SI PUÒ SPINGERE", "UN'UNICA VOLTA",
          "PER LIVELLO.", "ATTENZIONE !", "I PINGUINI",
          "NON HANNO TUTTI", "LO STESSO", "COMPORTAMENTO.", "2,4,6,8 O D-PAD :",
          "SPOSTARTI", "SPINGI : SPINGERE", "PRENDI-POSA, 5 :",
          "PRENDERE-POSARE" },
      // DEUTSCH
      { "HILF INUK, DEN WEG", "NACH HAUSE ZU FINDEN.",
          "DAZU MUSST DU ALLE ", "PINGUINE AUSSER DEN",
          " GROSSEN WEGPUSHEN.", "DER KÖNIG MUSS", "ZULETZT FALLEN UND ",
          "AUF JEDER STUFE", "KANN MAN NUR", "EINMAL PUSHEN. ",
          "AUFPASSEN,", "DENN DIE PINGUINE", "VERHALTEN SICH",
          "NICHT ALLE GLEICH.", "", "2,4,6,8 ODER D-PAD :", "BEWEGEN",
          "DRÜCK. : PUSHEN", "NEHM./STELL., 5 : ", "NEHMEN-STELLEN" }
      };

}
