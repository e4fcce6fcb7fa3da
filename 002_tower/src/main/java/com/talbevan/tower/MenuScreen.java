/*
 * A full-screen canvas that shows a timed sequence of splash images, then a framed panel with five
 * screens chosen by screenState: main menu, settings list, a fixed help text, a record text and a
 * level list. Key presses move the highlighted row or scroll the text, while soft keys and fire go
 * through handleSoftKey, which changes screenState and calls setupScreen to reset the selection,
 * build items or wrapped text, and repaint. paint draws the rows or the wrapped lines of the
 * current state, then the soft-key labels for that state. The best score and highest level persist
 * as one three-byte record, read at construction and rewritten by saveHighscore.
 */
package com.talbevan.tower;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the splash delays in run sleep on a separate thread while the constructor
 * returns at once.
 */
public class MenuScreen
extends Canvas
implements Runnable {
    /**
     * When false, paint draws only the background image, and the next key press just brings the
     * panel back.
     */
    private boolean menuVisible = true;
    private Image image;
    /**
     * Rows are picked by menuIndex: 0 main menu, 1 settings, 2 level list. Row 2 starts empty and
     * is rebuilt in setupScreen. Main-menu positions matter to handleSoftKey: item 0 starts play,
     * 4 exits, and items 1 to 3 open states 2 to 4.
     */
    private String[][] menuItems = {{"\u041d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0420\u0435\u043a\u043e\u0440\u0434\u044b", "\u0412\u044b\u0445\u043e\u0434"}, {"\u0417\u0432\u0443\u043a \u0412\u043b\u043b", "\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044f \u0412\u043a\u043b", "\u0418\u043b\u043b\u044e\u043c\u0438\u043d\u0430\u0446\u0438\u044f \u0412\u043a\u043b", "\u041d\u0430\u0437\u0430\u0434"}, new String[0]};
    /**
     * Indexed by screenState - 1, with [0] the left label and [1] the right label; a null entry
     * draws no box for that side.
     */
    private final String[][] softKeyLabels = {{null, "\u0412\u044b\u0431\u043e\u0440"}, {"\u041d\u0430\u0437\u0430\u0434", "\u0412\u044b\u0431\u043e\u0440"}, {null, "\u041d\u0430\u0437\u0430\u0434"}, {null, "\u041d\u0430\u0437\u0430\u0434"}, {"\u041d\u0430\u0437\u0430\u0434", "\u0412\u044b\u0431\u043e\u0440"}};
    /**
     * 0 splash, 1 main menu, 2 settings, 3 help text, 4 record text, 5 level list. Nothing but the
     * image is drawn or handled while it is 0.
     */
    private int screenState = 0;
    Thread thread;
    GameMidlet midlet;
    /**
     * One flag per settings row, same index; all start true in the constructor and are toggled
     * from the settings screen.
     */
    public boolean[] options = new boolean[3];
    public int highScore = 0;
    public int maxLevel = 0;
    private int menuIndex = 0;
    /**
     * The panel sits 15 px in from each edge and the text area 2 px inside it. On a 240x320 canvas
     * the panel is 210x290, the text area 206x287, and visibleItemCount is 287 / 28 = 10 rows of
     * 28 px.
     */
    private final int panelWidth = this.getWidth() - 30;
    private final int panelHeight = this.getHeight() - 30;
    private final int textWidth = this.panelWidth - 4;
    private final int textHeight = this.panelHeight - 3;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Index of the top row drawn; kept so that selectedItem stays within the visibleItemCount rows
     * starting here.
     */
    private int firstVisibleItem = 0;
    private int selectedItem = 0;
    private int visibleItemCount = this.textHeight / 28;
    /**
     * Vertical pixel offset of the wrapped text, 0 at the top and negative when scrolled; it only
     * moves in steps of 10.
     */
    private int textScroll = 0;
    private Vector wrappedLines = null;

    /**
     * The image load failure is only printed, leaving image null so paint skips the background.
     * screenState stays 0 until run finishes the splash.
     */
    public MenuScreen(GameMidlet gameMidlet) {
        this.midlet = gameMidlet;
        this.setFullScreenMode(true);
        this.options[1] = true;
        this.options[2] = true;
        this.options[0] = true;
        try {
            this.image = Image.createImage("/img/icomx.png");
        }
        catch (Exception exception) {
            System.out.println(exception);
        }
        this.loadRecords();
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Builds wrappedLines so each line fits textWidth, breaking after space, comma, semicolon, ! ,
     * ? or /, which stay at the end of their line; a newline forces a break. word collects
     * characters since the last delimiter and line holds what is already placed. A single word
     * wider than textWidth is not split. Example with textWidth 100: line "ab " is 30 px and
     * "cdef," makes 110 px, so "ab " is stored and line restarts as "cdef,".
     */
    private void wrapText(String text) {
        String line = "";
        String word = "";
        int i = 0;
        this.wrappedLines = null;
        this.wrappedLines = new Vector();
        while (i < text.length()) {
            char c = text.charAt(i);
            // With both parts empty, as for the second of two newlines, an empty string is added
            // and shows as a blank line.
            if (c == '\n') {
                if (this.font.stringWidth(line + word) > this.textWidth) {
                    this.wrappedLines.addElement(line);
                    this.wrappedLines.addElement(word);
                } else {
                    this.wrappedLines.addElement(line + word);
                }
                line = "";
                word = "";
            } else if (c == ' ' || c == ',' || c == ';' || c == '!' || c == '?' || c == '/') {
                String delimitedWord = word + c;
                if (this.font.stringWidth(line + delimitedWord) <= this.textWidth) {
                    line += delimitedWord;
                } else {
                    this.wrappedLines.addElement(line);
                    line = delimitedWord;
                }
                word = "";
            } else {
                word += c;
            }
            ++i;
        }
        // Flushes the text left after the last delimiter, splitting it the same way a newline
        // does.
        if (this.font.stringWidth(line + word) <= this.textWidth) {
            this.wrappedLines.addElement(line + word);
        } else {
            this.wrappedLines.addElement(line);
            this.wrappedLines.addElement(word);
        }
    }

    public final void loadRecords() {
        try {
            // Opening with create set to true makes the store on first run, so it is found with
            // zero records.
            RecordStore recordStore = RecordStore.openRecordStore("towerdb", true);
            // Only the first record is read, because saveHighscore keeps exactly one record. If the
            // store is empty or any step fails, highScore and maxLevel keep their current values.
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                // For a record {1, 44, 3} the next lines give highScore 1 * 256 + 44 = 300 and
                // maxLevel 3.
                byte[] record = recordEnumeration.nextRecord();
                // high score is stored as two unsigned bytes, followed by the max level
                this.highScore = (record[0] & 0xFF) * 256 + (record[1] & 0xFF);
                this.maxLevel = record[2];
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Each best value is raised on its own, and the store is written only when at least one of
     * them rises. Deleting and recreating the store leaves a single record, which is what
     * loadRecords reads.
     */
    public final void saveHighscore(int score, int level) {
        if (score > this.highScore || level > this.maxLevel) {
            if (score > this.highScore) {
                this.highScore = score;
            }
            if (level > this.maxLevel) {
                this.maxLevel = level;
            }
            try {
                // Deleting fails when no store exists yet; that is ignored and the store is
                // created below.
                RecordStore.deleteRecordStore("towerdb");
            }
            catch (Exception exception) {
            }
            try {
                RecordStore recordStore = RecordStore.openRecordStore("towerdb", true);
                // Example: highScore 300 is written as 300 / 256 = 1 and 300 % 256 = 44. The two
                // bytes hold scores from 0 to 65535 exactly.
                recordStore.addRecord(new byte[]{(byte)(this.highScore / 256), (byte)(this.highScore % 256), (byte)this.maxLevel}, 0, 3);
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Brings the main menu back with its selection reset at the top and makes this canvas the
     * current display again.
     */
    public final void show() {
        this.menuVisible = true;
        this.screenState = 1;
        this.setupScreen();
        GameMidlet.display.setCurrent(this);
    }

    public final void paint(Graphics graphics) {
        int i;
        // The screen is cleared and the image centered only when an image is loaded.
        if (this.image != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.image, (this.getWidth() - this.image.getWidth()) / 2, (this.getHeight() - this.image.getHeight()) / 2, 0);
        }
        if (this.screenState == 0) {
            return;
        }
        if (this.menuVisible) {
            graphics.setColor(16776425);
            graphics.fillRect(15, 15, this.panelWidth, this.panelHeight);
            graphics.setColor(0);
            graphics.drawRect(15, 15, this.panelWidth, this.panelHeight);
            graphics.setFont(this.font);
            if (this.screenState == 1 || this.screenState == 2 || this.screenState == 5) {
                // Draws up to visibleItemCount rows from firstVisibleItem, skipping indices past
                // the end of the list. Row text is centered vertically in its 28 px band; with
                // firstVisibleItem 2, item 3 sits at y = 17 + 28 = 45.
                for (i = this.firstVisibleItem; i < this.firstVisibleItem + this.visibleItemCount; ++i) {
                    if (this.menuItems[this.menuIndex].length <= i) continue;
                    if (this.selectedItem == i) {
                        graphics.setColor(12303291);
                        graphics.fillRect(17, 17 + 28 * (i - this.firstVisibleItem), this.textWidth, 28);
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(this.menuItems[this.menuIndex][i], 17 + this.panelWidth / 2, 17 + 28 * (i - this.firstVisibleItem) + (28 - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (this.screenState == 3 || this.screenState == 4) {
                // The clip keeps scrolled lines inside the text area.
                graphics.setClip(17, 17, this.textWidth, this.textHeight);
                graphics.setColor(0);
                if (this.wrappedLines != null) {
                    i = 0;
                    while (i < this.wrappedLines.size()) {
                        if (this.textScroll + (i + 1) * (this.font.getHeight() + 2) < 0) {
                            ++i;
                            continue;
                        }
                        if (this.textScroll + i * (this.font.getHeight() + 2) >= this.textHeight) break;
                        graphics.drawString((String)this.wrappedLines.elementAt(i), 18, 17 + this.textScroll + i * (this.font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
                        ++i;
                    }
                }
            }
            // The clip is reset so the labels along the bottom edge can draw outside the text
            // area.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // screenState is 1 to 5 here because state 0 returned early, so screenState - 1 stays
            // within softKeyLabels. The left box is anchored at the left edge and the right box at
            // the right edge, each as wide as its text plus 4 px.
            if (this.softKeyLabels[this.screenState - 1][0] != null) {
                graphics.setColor(13421772);
                graphics.fillRect(0, this.getHeight() - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][0]) + 3, this.font.getHeight() + 2);
                graphics.setColor(0);
                graphics.drawRect(-1, this.getHeight() - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][0]) + 4, this.font.getHeight() + 3);
                graphics.drawString(this.softKeyLabels[this.screenState - 1][0], 1, this.getHeight() - this.font.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            if (this.softKeyLabels[this.screenState - 1][1] != null) {
                graphics.setColor(13421772);
                graphics.fillRect(this.getWidth() - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 4, this.getHeight() - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) + 3, this.font.getHeight() + 2);
                graphics.setColor(0);
                graphics.drawRect(this.getWidth() - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 4, this.getHeight() - this.font.getHeight() - 2, 1 + this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) + 4, this.font.getHeight() + 3);
                graphics.drawString(this.softKeyLabels[this.screenState - 1][1], this.getWidth() - this.font.stringWidth(this.softKeyLabels[this.screenState - 1][1]) - 1, this.getHeight() - this.font.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Called when the settings screen opens and after each toggle so the labels show the current
     * flags.
     */
    public final void updateSettingLabels() {
        int i = 0;
        while (i < this.options.length) {
            // Keeps the label text up to its first space and replaces the rest with the on/off
            // word. Each of the first options.length labels in menuItems[1] must contain a space,
            // or substring fails. The last item of menuItems[1] is not touched.
            this.menuItems[1][i] = this.menuItems[1][i].substring(0, this.menuItems[1][i].indexOf(" ")) + " " + (this.options[i] ? "\u0412\u043a\u043b" : "\u0412\u044b\u043a\u043b");
            ++i;
        }
    }

    /**
     * Prepares the data for the current screenState and repaints. The three list screens return to
     * their first row each time they are opened.
     */
    public final void setupScreen() {
        switch (this.screenState) {
            case 1: {
                this.selectedItem = 0;
                this.firstVisibleItem = 0;
                this.menuIndex = 0;
                break;
            }
            case 2: {
                this.selectedItem = 0;
                this.firstVisibleItem = 0;
                this.menuIndex = 1;
                this.updateSettingLabels();
                break;
            }
            case 5: {
                // Builds maxLevel + 1 level entries plus a back entry at the end. With maxLevel 2
                // the list is Level 1, Level 2, Level 3 and the back item at index 3, the index
                // handleSoftKey checks.
                this.menuItems[2] = new String[this.maxLevel + 2];
                int i = 0;
                while (i <= this.maxLevel) {
                    this.menuItems[2][i] = "Level " + Integer.toString(i + 1);
                    ++i;
                }
                this.menuItems[2][this.maxLevel + 1] = "\u041d\u0430\u0437\u0430\u0434";
                this.selectedItem = 0;
                this.firstVisibleItem = 0;
                this.menuIndex = 2;
                break;
            }
            case 3: {
                this.wrapText("\u0414\u043e\u0431\u0435\u0440\u0438\u0441\u044c \u0434\u043e \u0432\u0435\u0440\u0448\u0438\u043d\u044b \u0431\u0430\u0448\u043d\u0438 \u0438 \u0438\u0441\u043f\u0435\u043f\u0435\u043b\u0438 \u0431\u043e\u0441\u0441\u0430. \u041d\u0435 \u043f\u043b\u044e\u0445\u043d\u0438\u0441\u044c \u0432 \u0432\u043e\u0434\u0443.\n\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435:\n\u0412\u041b\u0415\u0412\u041e/\u0412\u041f\u0420\u0410\u0412\u041e(4/6) - \u0438\u0434\u0442\u0438 \u0432\u043b\u0435\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e\n\u0412\u0412\u0415\u0420\u0425(2) - \u043f\u043e\u0434\u043d\u044f\u0442\u044c\u0441\u044f \u043d\u0430 \u043b\u0438\u0444\u0442\u0435, \u0432\u043e\u0439\u0442\u0438 \u0432 \u0434\u0432\u0435\u0440\u044c\nOK(5) - \u043e\u0433\u043e\u043d\u044c.\n\n\u0420\u0443\u0441\u0441\u043a\u0438\u0439 \u043f\u0435\u0440\u0435\u0432\u043e\u0434 \u0438 \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u0435\u043d\u0430 Acme Mobile.\n(C) Example Studio 2003");
                this.textScroll = 0;
                break;
            }
            case 4: {
                // The score text is rebuilt on every visit, so it reflects the highScore at that
                // moment.
                this.wrapText("\u0420\u0435\u043a\u043e\u0440\u0434: " + Integer.toString(this.highScore));
                this.textScroll = 0;
            }
        }
        this.repaint();
    }

    /**
     * Shows the constructor's image for 3 s, then two more images for 2 s each, then opens the
     * main menu. A failed load or an interrupted sleep skips the rest of the images, but the main
     * menu still opens because the catch falls through.
     */
    public final void run() {
        try {
            Thread.sleep(3000);
            this.image = Image.createImage("/img/logo.png");
            this.repaint();
            Thread.sleep(2000);
            this.image = Image.createImage("/img/applogo.png");
            this.repaint();
            Thread.sleep(2000);
        }
        catch (Exception exception) {
        }
        this.screenState = 1;
        this.setupScreen();
    }

    /**
     * key 0 is the left soft key and key 1 the right soft key or fire. State 0 matches no case, so
     * soft keys do nothing during the splash.
     */
    public final void handleSoftKey(int key) {
        switch (this.screenState) {
            case 1: {
                // The main menu has no left label, so only key 1 acts here.
                if (key != 1) break;
                // Item 4 calls exit and returns, so no other screen is set up after it.
                if (this.selectedItem == 4) {
                    this.midlet.exit();
                    return;
                }
                if (this.selectedItem == 0) {
                    // With no level beyond the first recorded, play starts at level 0 without the
                    // level list.
                    if (this.maxLevel == 0) {
                        GameMidlet.gameScreen.startLevel(0);
                        GameMidlet.display.setCurrent(GameMidlet.gameScreen);
                        return;
                    }
                    this.screenState = 5;
                    this.setupScreen();
                    return;
                }
                // Items 1, 2 and 3 open states 2, 3 and 4.
                this.screenState = this.selectedItem + 1;
                this.setupScreen();
                break;
            }
            case 2: {
                // The left key or choosing the last row returns; other rows 0 to 2 toggle the flag
                // of the same index.
                if (key == 0 || key == 1 && this.selectedItem == this.menuItems[1].length - 1) {
                    this.screenState = 1;
                    this.setupScreen();
                    return;
                }
                this.options[this.selectedItem] = !this.options[this.selectedItem];
                this.updateSettingLabels();
                this.repaint();
                // Only setting 0 is passed on to the sound object here. The other flags just
                // change state in the options array.
                if (this.selectedItem == 0) {
                    if (this.options[this.selectedItem]) {
                        GameMidlet.gameScreen.player.startTitleMusic();
                        break;
                    }
                    GameMidlet.gameScreen.player.stopTitleMusic();
                    break;
                }
                break;
            }
            // Both text screens go back to the main menu on either soft key.
            case 3: 
            case 4: {
                this.screenState = 1;
                this.setupScreen();
                break;
            }
            case 5: {
                if (key == 0 || key == 1 && this.selectedItem == this.maxLevel + 1) {
                    this.screenState = 1;
                    this.setupScreen();
                    return;
                }
                // Rows 0 to maxLevel are level indices passed unchanged to startLevel.
                GameMidlet.gameScreen.startLevel(this.selectedItem);
                GameMidlet.display.setCurrent(GameMidlet.gameScreen);
            }
        }
    }

    /**
     * Key code -6 is handled as the left label slot and -7 as the right. During state 0 every
     * branch below ends without changing anything.
     */
    public final void keyPressed(int keyCode) {
        int action = -1;
        if (!this.menuVisible) {
            this.menuVisible = true;
            this.repaint();
            return;
        }
        if (keyCode == -6) {
            this.handleSoftKey(0);
            return;
        }
        if (keyCode == -7) {
            this.handleSoftKey(1);
            return;
        }
        // The numeric keys override getGameAction, which gives no action for them on some phones.
        try {
            // getGameAction throws for a key code that is not valid; action then stays -1 unless a
            // numeric key sets it below.
            action = this.getGameAction(keyCode);
        }
        catch (Exception exception) {
        }
        if (keyCode == Canvas.KEY_NUM2) {
            action = Canvas.UP;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            action = Canvas.DOWN;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            action = Canvas.FIRE;
        }
        switch (action) {
            case Canvas.UP: {
                // On the text screens UP raises the text by 10 only while textScroll is below 0,
                // so it stops at 0, the top.
                if (this.screenState != 1 && this.screenState != 2 && this.screenState != 5) {
                    if ((this.screenState != 3 && this.screenState != 4 || this.textScroll >= 0)) break;
                    this.textScroll+=10;
                    this.repaint();
                    break;
                }
                if (this.selectedItem <= 0) break;
                // When the selection is on the top visible row, the window moves up one row with
                // it.
                if (this.firstVisibleItem == this.selectedItem) {
                    --this.firstVisibleItem;
                }
                --this.selectedItem;
                this.repaint();
                return;
            }
            case Canvas.DOWN: {
                if (this.screenState != 1 && this.screenState != 2 && this.screenState != 5) {
                    if (this.screenState != 3 && this.screenState != 4) break;
                    // Scrolls only while the last line ends below textHeight. With 20 lines of 16
                    // px (320 px) and textHeight 287, it stops at -40, where the text ends at 280.
                    if (this.textScroll + this.wrappedLines.size() * (this.font.getHeight() + 2) > this.textHeight) {
                        this.textScroll-=10;
                    }
                    this.repaint();
                    break;
                }
                if (this.selectedItem + 1 >= this.menuItems[this.menuIndex].length) break;
                // Example with 10 visible rows and firstVisibleItem 0: moving from item 9 to 10
                // gives 0 + 10 <= 10, so the window moves down one row.
                if (this.firstVisibleItem + this.visibleItemCount <= this.selectedItem + 1) {
                    ++this.firstVisibleItem;
                }
                ++this.selectedItem;
                this.repaint();
                return;
            }
            case Canvas.FIRE: {
                // Fire does the same as the right soft key.
                this.handleSoftKey(1);
            }
        }
    }
}
