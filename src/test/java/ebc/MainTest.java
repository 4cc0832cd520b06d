package ebc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import amazon.XmlService;
import com.sun.net.httpserver.HttpServer;
import thinlet.FrameLauncher;

/**
 * The jobs, each through ebc.Main in its window as the program starts it. Handlers run on the event
 * thread, as Thinlet calls them; a dialog they open is answered from the keyboard.
 */
public class MainTest {

    private static Main main;
    private static FrameLauncher frame;

    @BeforeClass
    public static void start() throws Exception {
        File[] old = new File("data").listFiles();
        for (int i = 0; (old != null) && (i < old.length); i++) {
            old[i].delete();
        }
        EventQueue.invokeAndWait(() -> frame = new FrameLauncher("test", main = new Main(), 800, 480));
        for (int i = 0; (i < 100) && (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null); i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stop() {
        frame.dispose();
    }

    @Test
    public void startMakesTheDatabaseAndAppliesTheSkin() throws Exception {
        assertEquals("Root", main.getString(main.getItems(tree())[0], "text"));
        BufferedImage window = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            Graphics g = window.getGraphics();
            g.setClip(0, 0, 800, 480);
            main.paint(g);
        });
        assertEquals(0xe8eef7, window.getRGB(1, 1) & 0xffffff);
    }

    @Test
    public void newEntrySavesTheBookInTheSelectedCategoriesOrRoot() throws Exception {
        main.setString(main.find("title"), "text", "left over");
        run(main::doNewEntry);
        assertEquals("", text("title"));
        assertTrue(main.getBoolean(main.find("editPanel"), "visible"));
        saveBook("0-306-40615-2", "Poems", "Poetry");
        saveBook("1-900012-34-0", "Rootless", null);
        click("Poetry");
        assertTrue(listed("0-306-40615-2"));
        assertFalse(listed("1-900012-34-0"));
        click("Root");
        assertTrue(listed("1-900012-34-0"));
        for (String isbn : new String[] {"", "0-306-40615-3"}) {
            run(main::doNewEntry);
            main.setString(main.find("isbn"), "text", isbn);
            assertEquals("`1You have entered invalid ISBN`0", act(main::doSave, null, KeyEvent.VK_ENTER));
        }
    }

    @Test
    public void openedBookShowsItsFieldsAndSaveUpdatesTheFilledOnes() throws Exception {
        saveBook("0-8436-1072-7", "Old Title", "Open");
        run(() -> main.doSelect("0-8436-1072-7"));
        assertEquals("Old Title", text("title"));
        assertEquals("O'Neil", text("author"));
        assertTrue(main.getBoolean(node(tree(), "Open"), "selected"));
        main.setString(main.find("title"), "text", "New Title");
        main.setString(main.find("author"), "text", "");
        run(main::doSave);
        run(() -> main.doSelect("0-8436-1072-7"));
        assertEquals("New Title", text("title"));
        assertEquals("O'Neil", text("author"));
    }

    @Test
    public void deleteRemovesTheBookAndItsMappings() throws Exception {
        saveBook("1-900098-76-8", "Gone", "Trash");
        run(() -> main.doSelect("1-900098-76-8"));
        run(main::doDelete);
        click("Trash");
        assertFalse(listed("1-900098-76-8"));
        run(main::doNewEntry);
        main.setString(main.find("isbn"), "text", "1-900098-76-8");
        assertEquals("`1Unable to delete book with ISBN #1-900098-76-8`0", act(main::doDelete, null, KeyEvent.VK_ENTER));
    }

    @Test
    public void searchFindsByEachFieldExactOrPartialOrInAllFields() throws Exception {
        run(main::doNewEntry);
        main.setString(main.find("keywords"), "text", "sea, ships");
        main.setString(main.find("year"), "text", "1987");
        saveBook("0-13-110362-8", "Sailing Home", null);
        search(true, false, false, false, true, false, "0-13-110362-8", true);
        search(false, true, false, false, false, false, "ships", true);
        search(false, false, true, false, false, false, "Neil", true);
        search(false, false, false, true, true, false, "Sailing Home", true);
        search(false, false, false, true, true, false, "Sailing", false);
        search(true, false, false, false, true, true, "1987", true);
        search(true, false, false, false, false, true, "ailing", true);
        assertEquals("`1Please fill in the search box`0",
                     act(() -> main.doSearch(true, false, false, false, false, false, ""), null, KeyEvent.VK_ENTER));
    }

    @Test
    public void categoryListsTheBooksMappedToIt() throws Exception {
        saveBook("0-201-63361-2", "Patterns", "Design");
        saveBook("190005678X", "Gardens", "Garden");
        click("Design");
        assertTrue(listed("0-201-63361-2"));
        assertFalse(listed("190005678X"));
        click("Garden");
        assertTrue(listed("190005678X"));
        assertFalse(listed("0-201-63361-2"));
    }

    @Test
    public void popupAddsRenamesAndDeletesCategoriesAndCancelChangesNothing() throws Exception {
        category("Fiction", "Root");
        category("Classics", "Fiction");
        click("Classics");
        assertEquals("Renaming 'Classics' to:", act(() -> main.doPopupCategory("rename"), "Old Classics", KeyEvent.VK_ENTER));
        Main[] restarted = new Main[1];
        run(() -> restarted[0] = new Main());
        Object fiction = node(restarted[0].getItems(restarted[0].find("catTree"))[0], "Fiction");
        assertEquals("Old Classics", restarted[0].getString(restarted[0].getItems(fiction)[0], "text"));
        click("Old Classics");
        act(() -> main.doPopupCategory("rename"), "Lost", KeyEvent.VK_ESCAPE);
        act(() -> main.doPopupCategory("delete"), null, KeyEvent.VK_ESCAPE);
        assertNotNull(node(tree(), "Old Classics"));
        assertEquals("Delete category 'Old Classics'?", act(() -> main.doPopupCategory("delete"), null, KeyEvent.VK_ENTER));
        assertNull(node(tree(), "Old Classics"));
    }

    @Test
    public void tabGoesBackToBrowsing() throws Exception {
        run(main::doNewEntry);
        run(main::doSelectTab);
        assertTrue(main.getBoolean(main.find("browsePanel"), "visible"));
        assertFalse(main.getBoolean(main.find("editPanel"), "visible"));
    }

    @Test
    public void amazonFillsTheEmptyFieldsAndTheCover() throws Exception {
        HttpServer amazon = XmlService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + amazon.getAddress().getPort());
        try {
            run(main::doNewEntry);
            Image noCover = main.getIcon(main.find("icon"), "icon");
            main.setString(main.find("isbn"), "text", "1-90005-678-X");
            main.setString(main.find("author"), "text", "Kept Author");
            run(main::doAmazon);
            assertEquals("Gardens of Stone", text("title"));
            assertEquals("Kept Author", text("author"));
            assertEquals("2003", text("year"));
            assertEquals("Hillside Books", text("publisher"));
            assertEquals("24.50", text("price"));
            assertEquals("gardens, stone, history", text("keywords"));
            assertEquals("A walk through old gardens.\nWith drawings.", text("abstract"));
            assertEquals("http://www.amazon.com/exec/obidos/ASIN/1-90005-678-X", text("url"));
            assertNotSame(noCover, main.getIcon(main.find("icon"), "icon"));
            assertTrue(new File("data/1-90005-678-X.jpg").exists());
            run(main::doSave);
            click("Root");
            assertNotSame(noCover, main.getIcon(main.find(main.find("browsePanel"), "1-90005-678-X"), "icon"));
            run(() -> main.doSelect("1-90005-678-X"));
            assertNotSame(noCover, main.getIcon(main.find("icon"), "icon"));
            assertEquals("A walk through old gardens.\nWith drawings.", text("abstract"));

            main.setString(main.find("isbn"), "text", "1-900005-678-1");
            assertEquals("`1You have entered invalid ISBN`0", act(main::doAmazon, null, KeyEvent.VK_ENTER));
            main.setString(main.find("isbn"), "text", "0-306-40615-2");
            assertTrue(act(main::doAmazon, null, KeyEvent.VK_ENTER).startsWith("`1Unable to retrive book details from Amazon!`0"));
        } finally {
            System.clearProperty("http.proxyHost");
            amazon.stop(0);
        }
    }

    private static void search(boolean isbn, boolean keywords, boolean author, boolean title, boolean exact,
                               boolean all, String text, boolean found) throws Exception {
        run(() -> main.doSearch(isbn, keywords, author, title, exact, all, text));
        assertEquals(text, found, listed("0-13-110362-8"));
    }

    /** Types a new book's ISBN, title and author, selects its category (none for Root) and saves it. */
    private static void saveBook(String isbn, String title, String category) throws Exception {
        if (category != null) {
            category(category, "Root");
        }
        run(() -> {
            if (!main.getBoolean(main.find("editPanel"), "visible")) {
                main.doNewEntry();
            }
            main.setString(main.find("isbn"), "text", isbn);
            main.setString(main.find("title"), "text", title);
            main.setString(main.find("author"), "text", "O'Neil");
            if (category != null) {
                main.setBoolean(node(tree(), category), "selected", true);
            }
            main.doSave();
        });
    }

    /** Adds a category under parent from the popup menu, where it is not there yet. */
    private static void category(String name, String parent) throws Exception {
        if (node(tree(), name) == null) {
            click(parent);
            assertEquals("New sub-category of '" + parent + "'",
                         act(() -> main.doPopupCategory("add"), name, KeyEvent.VK_ENTER));
        }
    }

    /** Clicks a category in the tree: it alone is selected, and the tree's action runs. */
    private static void click(String category) throws Exception {
        run(() -> {
            Object[] selected = main.getSelectedItems(tree());
            for (int i = 0; i < selected.length; i++) {
                main.setBoolean(selected[i], "selected", false);
            }
            main.setBoolean(node(tree(), category), "selected", true);
            main.doSelectCategory();
        });
    }

    private static Object tree() {
        return main.find("catTree");
    }

    private static Object node(Object parent, String text) {
        Object[] nodes = main.getItems(parent);
        for (int i = 0; i < nodes.length; i++) {
            Object found = text.equals(main.getString(nodes[i], "text")) ? nodes[i] : node(nodes[i], text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean listed(String isbn) {
        return main.find(main.find("browsePanel"), isbn) != null;
    }

    private static String text(String field) {
        return main.getString(main.find(field), "text");
    }

    /** Runs a handler on the event thread, and fails if it opens a dialog. */
    private static void run(Runnable handler) throws Exception {
        assertNull(act(handler, null, KeyEvent.VK_ENTER));
    }

    /**
     * Runs a handler on the event thread. A dialog that it opens gets text typed into its field, where
     * text is not null, and the key pressed. Returns the dialog's message or prompt, or null if none
     * opened.
     */
    private static String act(Runnable handler, String text, int key) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            handler.run();
            done.countDown();
        });
        String shown = null;
        long end = System.currentTimeMillis() + 20000;
        while (!done.await(50, TimeUnit.MILLISECONDS)) {
            assertTrue("the handler has not ended", System.currentTimeMillis() < end);
            Object message = main.find("message");
            Object field = (message != null) ? main.find("close") : main.find("text");
            if ((field != null) && (shown == null)) {
                shown = (message != null) ? main.getString(message, "text") : main.getString(main.getParent(field), "text");
                if (text != null) {
                    main.setString(field, "text", text);
                }
                main.requestFocus(field);
                main.getToolkit().getSystemEventQueue().postEvent(
                    new KeyEvent(main, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        }
        return shown;
    }
}
