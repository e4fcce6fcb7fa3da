/*
 * Runs the title and menu canvas as a small state machine: state 0 shows splash images, 1 the main
 * menu, 2 the settings toggles, 3 the wrapped instructions, 4 the highscore and 5 level selection.
 * The constructor loads the saved highscore and starts a thread that steps through the splash
 * images and then enters state 1. Key presses go through keyPressed to handleSoftKey, which picks
 * the next state, and refreshMenu then resets the selection, menu rows or wrapped text for that
 * state and repaints; paint draws whatever the current state calls for. The best score and highest
 * level reached persist as one three-byte record.
 */
package com.talbevan.tower;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends Canvas implements Runnable {

 private boolean showMenu = true;
 private Image background;
 /**
  * Row labels for currentMenu 0 (main), 1 (settings) and 2 (levels); row 2 starts empty and is
  * rebuilt by refreshMenu for state 5, and the settings labels are rewritten by
  * updateOptionLabels.
  */
 private String[][] menu = {
     {"Start game", "Settings", "Instructions", "Highscore", "Exit"},
     {"Sounds On", "Vibration On", "Illumination On", "Back"}, {}};
 /**
  * Left and right soft key labels indexed by state - 1, so the entries cover states 1 to 5; a null
  * label leaves that corner blank.
  */
 private final String[][] softkeys = { {null, "Select"}, {"Back", "Select"}, {null, "Back"}, {null, "Back"}, {"Back", "Select"}};

 /**
  * Stays 0 until the splash thread finishes, and while it is 0 paint draws only the background.
  */
 private int state = 0;

 Thread thread;

 GameMidlet midlet;

 /**
  * Indexed like the settings rows: 0 sound, 1 vibration, 2 illumination; SPlayer reads options[0]
  * before playing anything.
  */
 public boolean[] options = new boolean[3];

 public int highscore = 0;
 /**
  * Highest level index reached; level selection offers levels 0 to maxLevel, and a value of 0
  * skips that screen.
  */
 public int maxLevel = 0;

 public MenuScreen(GameMidlet midlet) {
   this.midlet = midlet;

   setFullScreenMode(true);

   // enable all options
   options[0] = true;
   options[1] = true;
   options[2] = true;

   // load background image
   try {
     background = Image.createImage("/img/playfon.png");
   }
   catch (Exception ex) {
     System.out.println(ex);
   }

//  load highscore
   loadHighscore();

   thread = new Thread(this);
   thread.start();
 }

 /**
  * Instance initializers run before the constructor body, so these sizes come from the canvas size
  * before full-screen mode is set; for a 176x208 canvas the panel is 146x178, the text area
  * 142x175 and visibleRows 6.
  */
 private final int panelWidth = getWidth() - 30;
 private final int panelHeight = getHeight() - 30;
 private final int textWidth = panelWidth - 4;
 private final int textHeight = panelHeight - 3;

 private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                        Font.SIZE_MEDIUM);
 private int firstVisible = 0;
 private int selected = 0;
 /**
  * Menu rows are 28 pixels high, so this is how many whole rows fit in the text area.
  */
 private int visibleRows = textHeight / 28;

 private int currentMenu = 0;

 // for text wrapping
 private Vector wrappedLines = null;
 /**
  * Vertical offset of the wrapped text in pixels; it is 0 or negative and changes in steps of 10
  * as the user scrolls.
  */
 private int textScroll = 0;

 /**
  * Breaks text into lines no wider than textWidth, splitting after spaces and the punctuation
  * tested below, which stays at the end of its word; a newline always ends the line, so an empty
  * paragraph gives an empty line, and a single word wider than the area is kept whole.
  */
 private void wrapText(String text) {
   wrappedLines = null;
   wrappedLines = new Vector();
   int width = textWidth;
   String line = "";
   String word = "";
   String lastLine = "";

   for (int i = 0; i < text.length(); i++) {
     char c = text.charAt(i);
     if (c == '\n') { // new line
       lastLine += word;
       // At a newline the pending word either joins the current line or, if that would be too
       // wide, goes on a line of its own.
       if (font.stringWidth(line + lastLine) > width) {
         wrappedLines.addElement(line);
         wrappedLines.addElement(lastLine);
       }
       else
         wrappedLines.addElement(line + lastLine);
       lastLine = line = word = "";
     }
     else if (c == ' ' || c == ',' || c == ';' || c == '!' || c == '?' || c ==
              '/') {
       word += c;
       if (font.stringWidth(line + lastLine + word) <= width)
         line += lastLine + word;
       else {
         wrappedLines.addElement(line);
         line = lastLine + word;
       }
       lastLine = word = "";
     }
     else
       word += c;
   }
   // Flushes the last word, which has no delimiter after it, under the same width rule.
   lastLine += word;
   if (font.stringWidth(line + lastLine) <= width)
     wrappedLines.addElement(line + lastLine);
   else {
     wrappedLines.addElement(line);
     wrappedLines.addElement(lastLine);
   }
 }

 /**
  * Reads the first record: bytes 0 and 1 are the score's high and low byte and byte 2 the level,
  * so bytes 1 and 44 give a score of 256 + 44 = 300. Any failure is ignored and leaves both values
  * unchanged.
  */
 public final void loadHighscore() {
   try {
     RecordStore rs = RecordStore.openRecordStore("towerdb", true);
     if (rs.getNumRecords() > 0) {
       RecordEnumeration renum = rs.enumerateRecords(null, null, false);
       byte[] buffer = renum.nextRecord();
       highscore = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
       maxLevel = buffer[2];
     }
     rs.closeRecordStore();
   }
   catch (Exception ex) {}
 }

 /**
  * Keeps the larger of the stored and given value for each field and writes only when one of them
  * grows. The store is deleted and recreated so it holds just the one record loadHighscore reads;
  * a failed delete, as when no store exists yet, is ignored.
  */
 public final void saveHighscore(int score, int max) {
   if(score > highscore || max > maxLevel){
     if(score > highscore)
       highscore = score;
     if(max > maxLevel)
       maxLevel = max;

     try {
       RecordStore.deleteRecordStore("towerdb");
     }
     catch (Exception ex) {}
     try {
       RecordStore rs = RecordStore.openRecordStore("towerdb", true);
       // Big-endian two-byte score, so 300 is written as 1 and 44; two bytes hold scores up to
       // 65535.
       byte[] buffer = {
           (byte) (highscore / 256), (byte) (highscore % 256), (byte)maxLevel
       };
       rs.addRecord(buffer, 0, buffer.length);
       rs.closeRecordStore();
     }
     catch (Exception ex) {}
   }
 }

 /**
  * Brings the canvas back with the main menu shown and its first row selected, without the splash
  * sequence.
  */
 public final void show() {
   showMenu = true;
   state = 1;
   refreshMenu();
   GameMidlet.display.setCurrent(this);
 }

 public final void paint(Graphics g) {
   // The splash and the menu share this background, centered on black.
   if (background != null) {
     g.setColor(0x000000);
     g.fillRect(0, 0, getWidth(), getHeight());
     g.drawImage(background, (getWidth() - background.getWidth()) / 2,
              (getHeight() - background.getHeight()) / 2, 0);
   }
   if (state == 0)
     return;

   if (showMenu) {
     g.setColor(0xffffe9);
     g.fillRect(15, 15, panelWidth, panelHeight);
     g.setColor(0x000000);
     g.drawRect(15, 15, panelWidth, panelHeight);

     g.setFont(font);
     // List states draw up to visibleRows rows starting at firstVisible, each 28 pixels high, with
     // the selected row shaded; indexes past the end of the current menu are skipped.
     if (state == 1 || state == 2 || state == 5) {
       for (int i = firstVisible; i < firstVisible + visibleRows; i++) {
         if (menu[currentMenu].length > i) {
           if(selected == i){
             g.setColor(0xbbbbbb);
             g.fillRect(17, 17 + 28 * (i - firstVisible), textWidth, 28);
             g.setColor(0x000000);
           }
           else
             g.setColor(0x000000);
           g.drawString(menu[currentMenu][i], 17 + panelWidth / 2,
                     17 + 28 * (i - firstVisible) + (28 - font.getHeight()) / 2,
                     Graphics.TOP | Graphics.HCENTER);
         }
       }
     }
     else if (state == 3 || state == 4) {
       // Text states clip to the text area and draw a line every font height plus 2 pixels,
       // shifted by textScroll; lines wholly above the area are skipped and drawing stops at the
       // first line below it.
       g.setClip(17, 17, textWidth, textHeight);
       g.setColor(0x000000);
       if(wrappedLines != null){
         for (int i = 0; i < wrappedLines.size(); i++) {
           if(textScroll + (i + 1) * (font.getHeight() + 2) < 0)
             continue;
           else if (textScroll + i * (font.getHeight() + 2) >= textHeight)
             break;
           g.drawString( (String) wrappedLines.elementAt(i), 17 + 1, 17 +
                        textScroll + i * (font.getHeight() + 2),
                        Graphics.LEFT | Graphics.TOP);
         }
       }
     }

     // The clip is reset so the soft key labels in the bottom corners can be drawn outside the
     // text area.
     g.setClip(0, 0, getWidth(), getHeight());
     if (softkeys[state - 1][0] != null) {
       g.setColor(0xCCCCCC);
       g.fillRect(0, getHeight() - font.getHeight() -
                  2, 1 + font.stringWidth(softkeys[state - 1][0]) + 3,
                  font.getHeight() + 2);
       g.setColor(0x000000);
       // The border starts at x -1 and ends below the screen, so only its top and right edges
       // show.
       g.drawRect( -1, getHeight() - font.getHeight() -
                  2, 1 + font.stringWidth(softkeys[state - 1][0]) + 4,
                  font.getHeight() + 3);
       g.drawString(softkeys[state - 1][0], 1, getHeight() - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
     }
     if (softkeys[state - 1][1] != null) {
       g.setColor(0xCCCCCC);
       g.fillRect(getWidth() - font.stringWidth(softkeys[state - 1][1]) - 4,
                  getHeight() - font.getHeight() - 2,
                  1 + font.stringWidth(softkeys[state - 1][1]) + 3,
                  font.getHeight() + 2);
       g.setColor(0x000000);
       g.drawRect(getWidth() - font.stringWidth(softkeys[state - 1][1]) - 4,
                  getHeight() - font.getHeight() - 2,
                  1 + font.stringWidth(softkeys[state - 1][1]) + 4,
                  font.getHeight() + 3);
       g.drawString(softkeys[state - 1][1], getWidth() -
                    font.stringWidth(softkeys[state - 1][1]) - 1,
                    getHeight() - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
     }
   }
 }

 /**
  * Rewrites the first options.length settings labels as the text before their first space plus On
  * or Off, so each of those labels must contain a space; the Back row lies past the loop and is
  * left as it is.
  */
 public final void updateOptionLabels() {
   for (int i = 0; i < options.length; i++) {
     menu[1][i] = menu[1][i].substring(0, menu[1][i].indexOf(" ")) + " " +
         (options[i] ? "On" : "Off");
   }
 }

 /**
  * Prepares the state chosen by handleSoftKey, show or the splash thread: list states reset the
  * selection to the first row and text states rewrap their text and scroll to the top. Any other
  * state only repaints.
  */
 public final void refreshMenu() {
   switch (state) {
     case 1:
       selected = firstVisible = 0;
       currentMenu = 0;
       break;
     case 2:
       selected = firstVisible = 0;
       currentMenu = 1;
       updateOptionLabels();
       break;
     case 3:
       String s = "This is a full version of the Tower game. \n\nYour goal is to get to the top of the tower and kill the boss. You should avoid falling down into the water.\nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - use an elevator or enter into a door\nOK(5) - fire.\n\n To get to the top of the tower you should kill red balls on your way.\n\nEnjoy Tower on your cellular phone!\nIf you have any comments regarding our games, write us : feedback@games.example\n(C) EXAMPLE GAMES 2003";
       wrapText(s);
       textScroll = 0;
       break;
     case 4:
       s = "Highscore: " + Integer.toString(highscore);
       wrapText(s);
       textScroll = 0;
       break;
     case 5:
       // Level rows are numbered from 1 and Back sits last at index maxLevel + 1, the index
       // handleSoftKey checks; with maxLevel 2 the rows are Level 1, Level 2, Level 3 and Back.
       menu[2] = new String[maxLevel + 2];
       for (int i = 0; i <= maxLevel; i++) {
         menu[2][i] = "Level " + Integer.toString(i + 1);
       }
       menu[2][maxLevel + 1] = "Back";
       selected = firstVisible = 0;
       currentMenu = 2;
       break;
     default:
   }
   repaint();
 }

 /**
  * Splash sequence on its own thread: the image loaded by the constructor shows for 3 seconds,
  * then two more images for 2 seconds each. The last image loaded stays as the menu background,
  * and any failure cuts the sequence short and goes straight to the menu.
  */
 public final void run() {
   try{
     Thread.sleep(3000);
     background = Image.createImage("/img/logo.png");
     repaint();
     Thread.sleep(2000);
     background = Image.createImage("/img/applogo.png");
     repaint();
     Thread.sleep(2000);
   }catch(Exception e){}
   state = 1;
   refreshMenu();
 }

 /**
  * Acts on soft key 0 (left) or 1 (right, also FIRE) for the current state; paths that change
  * state break to refreshMenu, while paths that leave the menu or keep the current selection
  * return first.
  */
 public final void handleSoftKey(int key) {
   switch (state) {
     // On the main menu only the right key acts.
     case 1:
       if (key == 1) {
         // Exit returns at once: the MIDlet is destroyed, so no other screen is set up.
         if (selected == 4) {
           midlet.exit();
           return;
         }
         // Start game with maxLevel 0 begins level 0 at once, and otherwise it opens level
         // selection. The other rows map to states by position: Settings 2, Instructions 3,
         // Highscore 4.
         if (selected == 0)
           if (maxLevel == 0) {
             GameMidlet.gameScreen.startLevel(0);
             GameMidlet.display.setCurrent(GameMidlet.gameScreen);
             return;
           }
           else
             state = 5;
         else
           state = selected + 1;
       }
       else
         return;
       break;
     case 2:
       // Left, or right on the Back row, returns to the main menu; right on any other row toggles
       // that option and returns without refreshMenu, so the selection stays on the toggled row.
       if (key == 0 || key == 1 && selected == menu[1].length - 1)
         state = 1;
       else {
         options[selected] = !options[selected];
         updateOptionLabels();
         repaint();
         // Only the sound option takes effect at once, starting or stopping the looping title
         // music.
         if (selected == 0) { // sounds on/off
           if (options[selected])
             GameMidlet.gameScreen.player.startTitleMusic();
           else
             GameMidlet.gameScreen.player.stopTitleMusic();
         }
         return;
       }
       break;
     case 3:
     case 4:
       state = 1;
       break;
     case 5:
       // Left or the Back row returns to the main menu; otherwise the selected row index is the
       // level index, so Level 1 starts level 0. The state stays 5 while the game runs, until show
       // resets it.
       if (key == 0 || key == 1 && selected == maxLevel + 1) {
         state = 1;
         break;
       }
       else
         GameMidlet.gameScreen.startLevel(selected);
       GameMidlet.display.setCurrent(GameMidlet.gameScreen);
       return;
     default:
       return;
   }
   refreshMenu();
 }

 /**
  * While showMenu is false, any key just brings the menu back. Codes -6 and -7 go straight to
  * handleSoftKey; other keys become game actions, and a failing getGameAction leaves key at -1, so
  * nothing happens.
  */
 public final void keyPressed(int keyCode) {
   if (!showMenu) {
     showMenu = true;
     repaint();
     return;
   }
   // left and right soft keys
   if(keyCode == -6){ handleSoftKey(0); return; }
   if(keyCode == -7){ handleSoftKey(1); return; }
   // The numeric keys override getGameAction, which gives no action for them on some phones.
   int key = -1;
   try{
     key = getGameAction(keyCode);
   }catch (Exception e){}
   if(keyCode == KEY_NUM2) key = UP;
   if(keyCode == KEY_NUM4) key = LEFT;
   if(keyCode == KEY_NUM6) key = RIGHT;
   if(keyCode == KEY_NUM8) key = DOWN;
   if(keyCode == KEY_NUM5) key = FIRE;
   switch (key) {
     case UP:
       if ( (state == 1 || state == 2 || state == 5) &&
           selected > 0) {
         // When the selection is on the top visible row, the window scrolls up with it so the
         // selection stays in view.
         if (firstVisible == selected)
           firstVisible--;
         selected--;
         repaint();
       }
       else if (state == 3 || state == 4) {
         // Moves the text down toward its start in 10-pixel steps; since scrolling only ever steps
         // by 10 from 0, it stops exactly at 0.
         if (textScroll < 0) {
           textScroll += 10;
           repaint();
         }
       }
       break;
     case DOWN:
       if ( (state == 1 || state == 2 || state ==5) &&
           selected + 1 < menu[currentMenu].length) {
         // Scrolls the window when the new selection would fall below it: with visibleRows 6,
         // firstVisible 0 and selected 5, the next press makes firstVisible 1 and selected 6.
         if (firstVisible + visibleRows <= selected + 1)
           firstVisible++;
         selected++;
         repaint();
       }
       else if (state == 3 || state == 4) {
         // The text moves up 10 pixels only while its total height, font height plus 2 per line,
         // still reaches past the bottom of the area.
         if (textScroll +
             (wrappedLines.size() * (font.getHeight() + 2)) >
             textHeight) {
           textScroll -= 10;
         }
         repaint();
       }
       break;
     case FIRE:
       // FIRE acts like the right soft key; the fall-through into default does nothing more.
       handleSoftKey(1);
     default:;
   }
 }
}
