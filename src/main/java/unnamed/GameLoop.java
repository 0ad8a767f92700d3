package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The menu engine. Table 1 lists the soft-key commands (id, text, icon, action, argument), table 2
 * the screens (id, kind, left command, right command, title text, next screen) and table 3 their
 * rows (screen, item id, action, argument, text). Each tick runs either the current menu screen or
 * the game.
 */
public final class GameLoop {
    // Screen kinds, column 1 of table 2.
    public static final int LIST = 0;
    public static final int DIALOG = 1;
    public static final int TEXT = 2;
    public static final int SPLASH = 3;
    public static final int GAME = 4;
    public static final int ENTRY = 5;
    public static final int LICENCE = 6;

    // Row and command actions.
    private static final int OPEN = 1;
    private static final int PLAY = 2;
    private static final int CONTINUE = 3;
    private static final int EXIT = 4;
    private static final int BACK = 5;
    private static final int CLOSE = 6;
    private static final int SELECT = 7;
    private static final int CREDITS = 8;

    private static final int MAIN_SCREEN = 37;
    private static final int GAME_SCREEN = 131;
    private static final int RESULT_SCREEN = 16;
    private static final int SCREEN_COUNT = 132;

    /** 0 while a splash shows, 1 in the menus, 2 in the game. */
    public static int displayMode;
    public static int currentScreen = -1;
    public static byte[][] currentMenu;
    /** Rows by screen: item id, action, argument, then the text id as two bytes. */
    public static byte[][][] menuTables = new byte[SCREEN_COUNT][][];
    /** Row labels set by Assets.showOptions, or title and text set by Assets.showText. */
    public static String[][] labels = new String[SCREEN_COUNT][];
    public static int selectedIndex;
    /** Vertical offset of the rows, with 10 fractional bits. */
    public static int scrollY;
    public static int menuTop;
    public static int menuHeight;
    public static int scrollUpY;
    public static int scrollDownY;
    public static int arrowSize = 6;
    public static int keyboardX;
    public static int keyboardY;
    public static int baseY;
    /** How far the hint image has slid down from the top. */
    public static int scrollOffset;

    private static int[][] screens = new int[SCREEN_COUNT][];
    private static int[][] commandActions;
    private static final Vector history = new Vector();
    private static int header = -1;
    private static boolean headerVisible;
    private static boolean gameLeft;
    private static final StringBuffer entry = new StringBuffer();
    private static String[] dialogLines = new String[0];
    private static boolean activating;

    private GameLoop() {}

    public static final void init() {
        Assets.load();
        int count = Assets.countOf(1);
        GameEngine.commandTable = new byte[Assets.readValue(1, count - 1, 0) + 1][];
        commandActions = new int[GameEngine.commandTable.length][];
        for (int row = 0; row < count; ++row) {
            int id = Assets.readValue(1, row, 0);
            int text = Assets.readValue(1, row, 1);
            GameEngine.commandTable[id] = new byte[] {(byte) (text >> 8), (byte) text, (byte) Assets.readValue(1, row, 2)};
            commandActions[id] = new int[] {Assets.readValue(1, row, 3), Assets.readValue(1, row, 4)};
        }
        for (int row = 0; row < Assets.countOf(2); ++row) {
            int[] screen = new int[5];
            for (int column = 0; column < 5; ++column) {
                screen[column] = Assets.readValue(2, row, column + 1);
            }
            screens[Assets.readValue(2, row, 0)] = screen;
        }
        for (int row = 0; row < Assets.countOf(3); ++row) {
            int screen = Assets.readValue(3, row, 0);
            int text = Assets.readValue(3, row, 4);
            addRow(screen, new byte[] {(byte) Assets.readValue(3, row, 1), (byte) Assets.readValue(3, row, 2), (byte) Assets.readValue(3, row, 3), (byte) (text >> 8), (byte) text});
        }
        GameEngine.layoutItems();
        GameController.drawBackground();
        try {
            RecordStore store = RecordStore.openRecordStore("state", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            GameBoard.pairBuffer[0] = in.readInt();
            GameBoard.pairBuffer[1] = in.readInt();
            store.closeRecordStore();
        } catch (Exception ex) {
            // First start: nothing saved yet.
        }
        showScreen(7);
    }

    private static void addRow(int screen, byte[] row) {
        byte[][] rows = menuTables[screen];
        byte[][] grown = new byte[rows == null ? 1 : rows.length + 1][];
        if (rows != null) {
            System.arraycopy(rows, 0, grown, 0, rows.length);
        }
        grown[grown.length - 1] = row;
        menuTables[screen] = grown;
    }

    public static final void start() {
        new Thread(new GameEngine()).start();
    }

    /**
     * Saves, then ends the run loop, which hands the MIDlet back to the host.
     */
    public static final void stop() {
        GameEngine.saveState();
        GameEngine.running = false;
    }

    /**
     * Writes the best per player type. A running game is left to the main menu, so that it goes on
     * from CONTINUE with its timers moved past the pause.
     */
    public static final void saveState() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(GameBoard.pairBuffer[0]);
        out.writeInt(GameBoard.pairBuffer[1]);
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("state", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
        if (displayMode == 2) {
            closeScreen(MAIN_SCREEN);
        }
    }

    public static final int getScreenMode() {
        return displayMode;
    }

    /**
     * Screen -1, like 31, is a text entry.
     */
    public static final int getScreenKind(int screen) {
        return screen < 0 ? ENTRY : screens[screen][0];
    }

    public static final int getRowHeight(byte[] item) {
        return GameController.fontForIndex(item[0]).getHeight() + 12;
    }

    /**
     * CONTINUE rows need a game that was left running; item ids 6 to 17 ask the game.
     */
    public static final boolean isItemVisible(int screen, byte[][] items, int index) {
        byte[] item = items[index];
        if (item[1] == CONTINUE && !gameLeft) {
            return false;
        }
        return item[0] < 6 || item[0] > 17 || GameController.isOptionEnabled(item[0]);
    }

    private static String label(int index) {
        String[] given = labels[currentScreen];
        if (given != null && index < given.length) {
            return given[index];
        }
        return Assets.getText(Assets.readInt(currentMenu[index], 3));
    }

    public static final int getItemHalfWidth(int index) {
        return (Assets.stringWidth(label(index), GameController.fontForIndex(currentMenu[index][0])) >> 1) + 16;
    }

    public static final void showScreen(int screen) {
        enter(screen);
    }

    public static final void pushScreen(int screen, boolean clearHistory) {
        if (clearHistory) {
            history.removeAllElements();
        }
        history.addElement(new Integer(currentScreen));
        enter(screen);
    }

    /**
     * Drops the history down to the screen and shows it.
     */
    public static final void closeScreen(int screen) {
        while (!history.isEmpty()) {
            Integer top = (Integer) history.lastElement();
            history.removeElementAt(history.size() - 1);
            if (top.intValue() == screen) {
                break;
            }
        }
        enter(screen);
    }

    private static void back() {
        if (history.isEmpty()) {
            return;
        }
        int screen = ((Integer) history.lastElement()).intValue();
        history.removeElementAt(history.size() - 1);
        if (getScreenKind(screen) == GAME) {
            continueGame();
        } else {
            enter(screen);
        }
    }

    /**
     * Switches screens without running their entry; startGame sets the game screen this way.
     */
    public static final void setScreen(int screen) {
        currentScreen = screen;
        currentMenu = menuTables[screen];
        int kind = getScreenKind(screen);
        displayMode = kind == SPLASH ? 0 : kind == GAME ? 2 : 1;
        GameEngine.clearKeys();
    }

    private static void enter(int screen) {
        if (displayMode == 2) {
            GameController.lastFrameTime = System.currentTimeMillis();
            gameLeft = true;
        }
        setScreen(screen);
        activating = false;
        selectedIndex = -1;
        if (currentMenu != null) {
            move(1);
        }
        scrollY = 0;
        scrollOffset = 0;
        if (getScreenKind(screen) == ENTRY) {
            String name = GameController.getPlayerName();
            entry.setLength(0);
            entry.append(name == null ? "" : name);
        }
        GameEngine.setSoftKeys(screens[screen][1], screens[screen][2]);
        refreshLayout();
        GameController.handleMenu(screen);
        if (currentScreen == screen && getScreenKind(screen) == LICENCE) {
            // The finished entry is taken as the licence key, and the licence screen shows again.
            if (entry.length() > 0) {
                License.key = entry.toString();
            }
            back();
            GameController.showCredits();
        }
    }

    private static void continueGame() {
        setScreen(GAME_SCREEN);
        GameController.resume(true);
        GameController.updateTimers(System.currentTimeMillis());
        GameEngine.updateTimer();
    }

    /**
     * Shows screen id as the given kind; a splash then leads to next.
     */
    public static final void showMenu(int screen, int kind, byte next) {
        screens[screen][0] = kind;
        screens[screen][4] = next;
        if (currentScreen != screen) {
            showScreen(screen);
        }
    }

    /**
     * Adds a row with this text to the screen, opening target.
     */
    public static final void showItem(int screen, int text, int target) {
        addRow(screen, new byte[] {0, OPEN, (byte) target, (byte) (text >> 8), (byte) text});
    }

    /**
     * Shows the result screen with three lines, each a text and either its string or its value,
     * and saves.
     */
    public static final void showDialog(int text1, int value1, String string1, int text2, int value2, String string2, int text3, int value3, String string3) {
        dialogLines = new String[] {line(text1, value1, string1), line(text2, value2, string2), line(text3, value3, string3)};
        closeScreen(RESULT_SCREEN);
        gameLeft = false;
        // The round has just set the best of its player type.
        GameEngine.saveState();
    }

    private static String line(int text, int value, String string) {
        return Assets.getText(text) + " " + (string != null ? string : Integer.toString(value));
    }

    /**
     * Header -1 stands for the screen's own title.
     */
    public static final void setHeader(int text, boolean visible) {
        header = text;
        headerVisible = visible;
    }

    public static final void setHeader(int text) {
        setHeader(text, false);
    }

    public static final void setSoftKeysVisible(boolean visible) {
        GameEngine.commandsHidden = !visible;
    }

    public static final void clearPending() {
        GameEngine.clearKeys();
    }

    public static final void refreshLayout() {
        int lineHeight = GameEngine.bodyFontHeight;
        baseY = GameEngine.screenHeight - 1;
        menuTop = 80;
        if (currentScreen >= 0 && getScreenKind(currentScreen) == DIALOG) {
            menuTop += dialogLines.length * (lineHeight + 8);
        }
        // The arrow zones sit just outside the rows and clear of the soft-key labels' touch area.
        scrollUpY = menuTop - arrowSize * 3;
        menuHeight = baseY - lineHeight * 3 - arrowSize * 3 - menuTop;
        scrollDownY = menuTop + menuHeight;
    }

    private static void move(int step) {
        int count = currentMenu.length;
        int index = selectedIndex;
        for (int tried = 0; tried < count; ++tried) {
            // Wraps from the last row to the first and back.
            index = (index + step + count) % count;
            if (isItemVisible(currentScreen, currentMenu, index)) {
                selectedIndex = index;
                return;
            }
        }
    }

    /**
     * The marked row acts on the next tick, so that a tap's walk over the rows ends on the screen
     * it began on.
     */
    public static final void activateSelection() {
        activating = true;
    }

    private static void act(int action, int argument) {
        switch (action) {
            case OPEN:
                pushScreen(argument, false);
                break;
            case PLAY:
                gameLeft = false;
                history.removeAllElements();
                GameController.setPlayerType(argument);
                GameController.startGame(false);
                break;
            case CONTINUE:
                continueGame();
                break;
            case EXIT:
                stop();
                break;
            case BACK:
                back();
                break;
            case CLOSE:
                closeScreen(argument);
                break;
            case SELECT:
                activateSelection();
                break;
            case CREDITS:
                history.addElement(new Integer(currentScreen));
                GameController.showCredits();
                break;
            default:
                break;
        }
    }

    public static final void tick() {
        if (displayMode == 2) {
            // In the game the soft keys carry the game's own commands.
            int events = GameEngine.takePendingEvents();
            if ((events & 131072) != 0 && GameEngine.leftCommand != -1) {
                GameController.handleCommand(GameEngine.leftCommand);
            } else if ((events & 262144) != 0 && GameEngine.rightCommand != -1) {
                GameController.handleCommand(GameEngine.rightCommand);
            }
            if (displayMode == 2) {
                GameEngine.handleMenuTouch();
                GameController.handleInput();
            }
            return;
        }
        HudOverlay.update();
        if (scrollOffset < Assets.getImageHeight(27)) {
            scrollOffset += 4;
        }
        if (GameController.processTick()) {
            return;
        }
        if (displayMode == 0) {
            // Any key or soft key ends a splash early.
            if (GameEngine.hasPendingInput()) {
                closeScreen(screens[currentScreen][4]);
            }
            return;
        }
        if (currentMenu != null) {
            if (GameEngine.consumeUp()) {
                move(-1);
            }
            if (GameEngine.consumeDown()) {
                move(1);
            }
            if (GameEngine.consumeFire()) {
                activateSelection();
            }
            if (activating) {
                activating = false;
                byte[] item = currentMenu[selectedIndex];
                act(item[1], item[2]);
                return;
            }
            followSelection();
        }
        int events = GameEngine.takePendingEvents();
        int command = (events & 131072) != 0 ? GameEngine.leftCommand : (events & 262144) != 0 ? GameEngine.rightCommand : -1;
        if (command != -1) {
            act(commandActions[command][0], commandActions[command][1]);
        }
    }

    /**
     * Moves scrollY halfway each tick towards the offset that keeps the selected row in view.
     */
    private static void followSelection() {
        int rowHeight = getRowHeight(currentMenu[0]);
        int rowTop = 0;
        for (int index = 0; index < selectedIndex; ++index) {
            if (isItemVisible(currentScreen, currentMenu, index)) {
                rowTop += rowHeight;
            }
        }
        int offset = scrollY + 512 >> 10;
        if (rowTop + offset < 0) {
            offset = -rowTop;
        } else if (rowTop + rowHeight + offset > menuHeight) {
            offset = menuHeight - rowTop - rowHeight;
        }
        scrollY += ((offset << 10) - scrollY) >> 1;
    }

    public static final void onSoftKeyTouched() {
        // The event is taken by the next tick like a soft key press; nothing else is kept.
    }

    public static final void onCharTyped() {
        char typed = GameEngine.takeTypedChar();
        if (typed != '\0' && entry.length() < 20) {
            entry.append(typed);
        }
    }

    public static final void onCheatToggled() {
        // The toggles are read by the game and the paint directly; the menus keep nothing that
        // depends on them.
    }

    public static final void drawText(Graphics g, Font font, int color, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void draw(Graphics g) {
        if (displayMode == 2) {
            GameController.render(g);
            return;
        }
        GameController.drawScreenOverlay(g, currentScreen, selectedIndex, scrollY, menuTop);
        if (displayMode == 0) {
            return;
        }
        GameController.renderBackdrop(g);
        int width = GameEngine.screenWidth;
        int centre = width >> 1;
        int kind = getScreenKind(currentScreen);
        Font font = GameController.fontForIndex(0);
        String title = header >= 0 ? Assets.getText(header) : screens[currentScreen][3] >= 0 ? Assets.getText(screens[currentScreen][3]) : null;
        if (kind == TEXT) {
            title = labels[currentScreen][0];
            drawWrapped(g, font, labels[currentScreen][1], centre, menuTop, width - 24);
        } else if (kind == DIALOG) {
            for (int line = 0; line < dialogLines.length; ++line) {
                GameController.renderPlaceholder(g, font, -1, dialogLines[line], centre, 80 + line * (font.getHeight() + 8), kind);
            }
        } else if (kind == ENTRY) {
            boolean caret = (GameEngine.getElapsedTime() / 500 & 1) == 0;
            GameController.renderPlaceholder(g, font, -1, entry.toString() + (caret ? "_" : " "), centre, keyboardY - font.getHeight() - 8, kind);
        }
        if (headerVisible && title != null) {
            g.setFont(GameEngine.titleFont);
            GameController.drawTextShadow(g, centre, 8, title, Graphics.TOP | Graphics.HCENTER);
        }
        if (currentMenu != null) {
            drawRows(g, font, centre, kind);
        }
        HudOverlay.draw(g);
    }

    private static void drawRows(Graphics g, Font font, int centre, int kind) {
        int rowHeight = getRowHeight(currentMenu[0]);
        int top = (scrollY + 512 >> 10) + menuTop;
        int row = 0;
        g.setClip(0, menuTop, GameEngine.screenWidth, menuHeight);
        for (int index = 0; index < currentMenu.length; ++index) {
            if (isItemVisible(currentScreen, currentMenu, index)) {
                int rowY = top + row * rowHeight;
                int color = GameController.tintColor(-4144960, 18);
                if (index == selectedIndex) {
                    // The selected row is marked by a bar behind its text.
                    int halfWidth = getItemHalfWidth(index);
                    g.setColor(GameController.tintColor(-3407872, 20));
                    g.fillRect(centre - halfWidth, rowY + 2, halfWidth * 2, rowHeight - 4);
                    color = GameController.tintColor(-22528, 19);
                }
                GameController.renderPlaceholder(g, font, color, label(index), centre, rowY + (rowHeight - font.getHeight() >> 1), kind);
                ++row;
            }
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (row * rowHeight > menuHeight) {
            int size = arrowSize;
            g.setColor(-1);
            g.fillTriangle(centre - size, scrollUpY + size * 2, centre + size, scrollUpY + size * 2, centre, scrollUpY + size);
            g.fillTriangle(centre - size, scrollDownY + size, centre + size, scrollDownY + size, centre, scrollDownY + size * 2);
        }
    }

    private static void drawWrapped(Graphics g, Font font, String text, int centre, int y, int width) {
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word that would overflow the line starts the next one.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                GameController.renderPlaceholder(g, font, -1, line.toString(), centre, y, TEXT);
                y += font.getHeight() + 2;
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
            start = end + 1;
        }
        GameController.renderPlaceholder(g, font, -1, line.toString(), centre, y, TEXT);
    }
}
