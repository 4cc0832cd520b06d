/*
 * Drives the book catalogue end to end through one Main that is started once in a frame after the
 * data folder is emptied. Every test shares that instance, so books and categories saved by one
 * test remain for the next. For that reason, helpers such as category and saveBook create only
 * what is missing instead of assuming a clean state. Each action goes through run or act, which
 * post a handler to the AWT event thread and wait for it to return. act also answers a dialog the
 * handler opens, by filling its field and posting a key press.
 */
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
import java.util.ArrayList;
import java.util.List;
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

    /**
     * Assigned on the event thread inside start; all tests and static helpers read it afterwards.
     */
    private static Main main;
    /**
     * Kept only so that stop can dispose the window.
     */
    private static FrameLauncher frame;

    @BeforeClass
    public static void start() throws Exception {
        // a first start: no database yet
        File[] old = new File("data").listFiles();
        // listFiles gives null when the folder does not exist, hence the null test in the loop
        // condition; emptying it lets startMakesTheDatabase expect a fresh "Root".
        for (int i = 0; (old != null) && (i < old.length); i++) {
            old[i].delete();
        }
        // invokeAndWait builds Main and its frame on the event thread and returns only once both
        // exist.
        EventQueue.invokeAndWait(() -> frame = new FrameLauncher("test", main = new Main(), 800, 480));
        // Polls every 50 ms, at most 100 times (about 5 seconds), until some component owns
        // keyboard focus, and carries on even if none ever does.
        for (int i = 0; (i < 100) && (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null); i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Going through run also fails the class if disposing opens a dialog.
        run(frame::dispose);
    }

    @Test
    public void startMakesTheDatabaseAndAppliesTheSkin() throws Exception {
        assertEquals("Root", main.getString(main.getItems(tree())[0], "text"));
        // Paints into an off-screen RGB image on the event thread; the mask drops the alpha byte
        // that getRGB returns, leaving only the colour compared.
        BufferedImage window = new BufferedImage(main.getWidth(), main.getHeight(), BufferedImage.TYPE_INT_RGB);
        run(() -> draw(window.getGraphics()));
        assertEquals(0xe8eef7, window.getRGB(1, 1) & 0xffffff);
    }

    @Test
    public void newEntrySavesTheBookInTheSelectedCategoriesOrRoot() throws Exception {
        // Text left in a field beforehand lets the next assert prove that "new" clears the form.
        type("title", "left over");
        run(press("new"));
        assertEquals("", text("title"));
        assertTrue(main.getBoolean(main.find("editPanel"), "visible"));
        saveBook("0-306-40615-2", "Poems", "Poetry");
        // With a null category no node is selected, and the test expects the book under Root but
        // not under Poetry.
        saveBook("1-900012-34-0", "Rootless", null);
        click("Poetry");
        assertTrue(listed("0-306-40615-2"));
        assertFalse(listed("1-900012-34-0"));
        click("Root");
        assertTrue(listed("1-900012-34-0"));
        // An empty ISBN and one differing from a saved one only in its last digit must both be
        // refused; Enter closes the error dialog so the loop goes on.
        for (String isbn : new String[] {"", "0-306-40615-3"}) {
            run(press("new"));
            type("isbn", isbn);
            assertEquals("`1You have entered invalid ISBN`0", act(press("save"), null, KeyEvent.VK_ENTER));
        }
    }

    @Test
    public void openedBookShowsItsFieldsAndSaveUpdatesTheFilledOnes() throws Exception {
        saveBook("0-8436-1072-7", "Old Title", "Open");
        click("Open");
        // The book's entry in the browse list is found by its ISBN name and pressed to open it.
        run(press(main.find(main.find("browsePanel"), "0-8436-1072-7")));
        assertEquals("Old Title", text("title"));
        assertEquals("O'Neil", text("author"));
        assertTrue(main.getBoolean(node(tree(), "Open"), "selected"));
        type("title", "New Title");
        // The author is emptied before saving, and the test expects the stored author to survive,
        // since save is expected to write only filled fields.
        type("author", "");
        run(press("save"));
        // Selecting the book again by ISBN makes the asserts read what the form shows for it after
        // the save.
        run(() -> main.doSelect("0-8436-1072-7"));
        assertEquals("New Title", text("title"));
        assertEquals("O'Neil", text("author"));
    }

    @Test
    public void deleteRemovesTheBookAndItsMappings() throws Exception {
        saveBook("1-900098-76-8", "Gone", "Trash");
        run(() -> main.doSelect("1-900098-76-8"));
        run(press("delete"));
        click("Trash");
        assertFalse(listed("1-900098-76-8"));
        // A second delete of the same ISBN has nothing to remove, and an error dialog naming that
        // ISBN is expected.
        assertEquals("`1Unable to delete book with ISBN #1-900098-76-8`0", act(press("delete"), null, KeyEvent.VK_ENTER));
    }

    @Test
    public void searchFindsByEachFieldExactOrPartialOrInAllFields() throws Exception {
        // The form is opened here so that saveBook, which presses "new" only while the form is
        // hidden, keeps the keywords and year typed below.
        run(press("new"));
        type("keywords", "sea, ships");
        type("year", "1987");
        saveBook("0-13-110362-8", "Sailing Home", null);
        search("byIsbn", true, false, "0-13-110362-8", true);
        search("byKeywords", false, false, "ships", true);
        // A partial author search: "Neil" lies inside "O'Neil".
        search("byAuthor", false, false, "Neil", true);
        search("byTitle", true, false, "Sailing Home", true);
        // An exact title search on the prefix "Sailing" must not match "Sailing Home".
        search("byTitle", true, false, "Sailing", false);
        // Searching all fields lets "1987" match the year, although the field picked is title.
        search("byTitle", true, true, "1987", true);
        search("byTitle", false, true, "ships", true);
        type("searchText", "");
        assertEquals("`1Please fill in the search box`0", act(press("search"), null, KeyEvent.VK_ENTER));
    }

    @Test
    public void categoryListsTheBooksMappedToIt() throws Exception {
        saveBook("0-201-63361-2", "Patterns", "Design");
        saveBook("190005678X", "Gardens", "Garden");
        click("Design");
        assertTrue(listed("0-201-63361-2"));
        // The entry named by the ISBN sits in a container whose second item holds the summary text
        // checked below.
        Object result = main.getParent(main.find(main.find("browsePanel"), "0-201-63361-2"));
        assertEquals("Patterns\nBy O'Neil\nISBN: 0-201-63361-2\n\n<- Click to open details",
                     main.getString(main.getItems(result)[1], "text"));
        assertFalse(listed("190005678X"));
        click("Garden");
        assertTrue(listed("190005678X"));
        assertFalse(listed("0-201-63361-2"));
    }

    @Test
    public void popupAddsRenamesAndDeletesCategoriesAndCancelChangesNothing() throws Exception {
        // Classics is created under Fiction, so the rename below acts on a nested node.
        category("Fiction", "Root");
        category("Classics", "Fiction");
        click("Classics");
        // The rename prompt is answered with the new name and Enter.
        assertEquals("Renaming 'Classics' to:", act(() -> main.doPopupCategory("rename"), "Old Classics", KeyEvent.VK_ENTER));
        Main[] restarted = new Main[1];
        // A second Main, built on the event thread, reads the categories back; finding the new
        // name under Fiction there shows the rename was stored, not only shown.
        run(() -> restarted[0] = new Main());
        Object fiction = node(restarted[0].getItems(restarted[0].find("catTree"))[0], "Fiction");
        assertEquals("Old Classics", restarted[0].getString(restarted[0].getItems(fiction)[0], "text"));
        click("Old Classics");
        // Escape cancels both the rename and the delete, so the next assert finds the node
        // unchanged.
        act(() -> main.doPopupCategory("rename"), "Lost", KeyEvent.VK_ESCAPE);
        act(() -> main.doPopupCategory("delete"), null, KeyEvent.VK_ESCAPE);
        assertNotNull(node(tree(), "Old Classics"));
        assertEquals("Delete category 'Old Classics'?", act(() -> main.doPopupCategory("delete"), null, KeyEvent.VK_ENTER));
        assertNull(node(tree(), "Old Classics"));
    }

    @Test
    public void tabGoesBackToBrowsing() throws Exception {
        run(press("new"));
        assertTrue(main.getBoolean(main.find("editPanel"), "visible"));
        // The Right key on the tabbed pane is expected to bring back the browse panel and hide the
        // form.
        run(press(main.find("tabbedpane"), KeyEvent.VK_RIGHT));
        assertTrue(main.getBoolean(main.find("browsePanel"), "visible"));
        assertFalse(main.getBoolean(main.find("editPanel"), "visible"));
    }

    @Test
    public void amazonFillsTheEmptyFieldsAndTheCover() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        HttpServer amazon = XmlService.start(0);
        // These standard JVM properties send the program's plain HTTP requests through the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + amazon.getAddress().getPort());
        try {
            run(press("new"));
            // The placeholder icon is kept so the asserts can show that a cover replaced it.
            Image noCover = main.getIcon(main.find("icon"), "icon");
            type("isbn", "1-90005-678-X");
            // The author is typed before the lookup, and the test expects the lookup to leave a
            // filled field alone while filling the empty ones.
            type("author", "Kept Author");
            run(press("amazon"));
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
            run(press("save"));
            click("Root");
            // After saving, the browse entry for the book is also expected to carry the cover, not
            // the placeholder.
            assertNotSame(noCover, main.getIcon(main.find(main.find("browsePanel"), "1-90005-678-X"), "icon"));
            run(() -> main.doSelect("1-90005-678-X"));
            assertNotSame(noCover, main.getIcon(main.find("icon"), "icon"));
            assertEquals("A walk through old gardens.\nWith drawings.", text("abstract"));

            type("isbn", "1-90005-678-1");
            // An invalid ISBN gives the same invalid-ISBN dialog that saving gives.
            assertEquals("`1You have entered invalid ISBN`0", act(press("amazon"), null, KeyEvent.VK_ENTER));
            type("isbn", "0-306-40615-2");
            // Only the start of the message is compared, so any text after it is allowed.
            assertTrue(act(press("amazon"), null, KeyEvent.VK_ENTER).startsWith("`1Unable to retrive book details from Amazon!`0"));
        } finally {
            // Without http.proxyHost, Java sends HTTP requests directly, so later tests no longer
            // use the stopped server.
            System.clearProperty("http.proxyHost");
            amazon.stop(0);
        }
    }

    /** Picks the field to search by, exact or not, in all fields or not, and searches for text. */
    private static void search(String by, boolean exact, boolean all, String text, boolean found) throws Exception {
        run(press(by));
        main.setBoolean(main.find("exactSearch"), "selected", exact);
        main.setBoolean(main.find("searchAll"), "selected", all);
        type("searchText", text);
        run(press("search"));
        // The search text is the assert's message, so a failure names the search that went wrong.
        assertEquals(text, found, listed("0-13-110362-8"));
    }

    /** Types a book's ISBN, title and author into the form, selects its category (none for Root) and saves it. */
    private static void saveBook(String isbn, String title, String category) throws Exception {
        if (category != null) {
            category(category, "Root");
        }
        // The form is opened only when hidden, so that fields typed before the call, as in the
        // search test, are kept.
        if (!main.getBoolean(main.find("editPanel"), "visible")) {
            run(press("new"));
        }
        type("isbn", isbn);
        type("title", title);
        type("author", "O'Neil");
        if (category != null) {
            // Ticking the category's node is what files the book under that category.
            main.setBoolean(node(tree(), category), "selected", true);
        }
        run(press("save"));
    }

    /** Adds a category under parent from the popup menu, where it is not there yet. */
    private static void category(String name, String parent) throws Exception {
        // Nothing is done for a category that already exists, so several tests can share one.
        if (node(tree(), name) == null) {
            click(parent);
            // The add dialog's prompt is checked before it is answered with the name and Enter.
            assertEquals("New sub-category of '" + parent + "'",
                         act(() -> main.doPopupCategory("add"), name, KeyEvent.VK_ENTER));
        }
    }

    /** Goes to a category in the tree from the keyboard, Home and then Down to it, each key running the tree's action. */
    private static void click(String category) throws Exception {
        // The rows list assumes every node is shown in this depth-first order: for rows Root,
        // Poetry, Open, click("Open") presses Home, then Down twice. Root (index 0) or a missing
        // name (-1) gives no Down press, and a missing name then fails the assert below.
        List<String> rows = new ArrayList<>();
        rows(tree(), rows);
        run(press(tree(), KeyEvent.VK_HOME));
        for (int i = rows.indexOf(category); i > 0; i--) {
            run(press(tree(), KeyEvent.VK_DOWN));
        }
        assertEquals(category, main.getString(main.getSelectedItem(tree()), "text"));
    }

    /**
     * Adds each node's text before those of its children, walking the whole subtree depth first.
     */
    private static void rows(Object parent, List<String> rows) {
        Object[] nodes = main.getItems(parent);
        for (int i = 0; i < nodes.length; i++) {
            rows.add(main.getString(nodes[i], "text"));
            rows(nodes[i], rows);
        }
    }

    private static Runnable press(String button) {
        return press(main.find(button));
    }

    private static Runnable press(Object button) {
        return press(button, KeyEvent.VK_SPACE);
    }

    /**
     * Presses a key on a control, as a user who tabbed to it: the space bar types, other keys do not.
     * The window is drawn first, as a user sees it before pressing.
     */
    private static Runnable press(Object control, int key) {
        // Only builds the action; run or act later executes it on the event thread.
        return () -> {
            draw(main.getGraphics());
            // Focus is moved to the control first, so the key event is handled by it.
            main.requestFocus(control);
            // dispatchEvent delivers the event synchronously, so the control's handler has run
            // before this Runnable returns. Space is sent as a typed ' ' with no key code; other
            // keys are sent as presses with no character.
            main.dispatchEvent((key == KeyEvent.VK_SPACE)
                ? new KeyEvent(main, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' ')
                : new KeyEvent(main, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        };
    }

    /** Draws the whole window on g, as a repaint does. */
    private static void draw(Graphics g) {
        // The clip covers the full window, so a fresh Graphics, such as one from a BufferedImage,
        // gets the whole window drawn.
        g.setClip(0, 0, main.getWidth(), main.getHeight());
        main.paint(g);
    }

    private static Object tree() {
        return main.find("catTree");
    }

    /**
     * Depth-first search that returns the first node at any depth whose text matches, or null when
     * none does; with duplicate names, the earlier one in the walk wins.
     */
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

    /**
     * A book counts as listed when the browse panel holds a component named by its ISBN.
     */
    private static boolean listed(String isbn) {
        return main.find(main.find("browsePanel"), isbn) != null;
    }

    /**
     * Sets the text through the Thinlet API rather than by keystrokes.
     */
    private static void type(String field, String text) {
        main.setString(main.find(field), "text", text);
    }

    private static String text(String field) {
        return main.getString(main.find(field), "text");
    }

    /** Runs a handler on the event thread, and fails if it opens a dialog. */
    private static void run(Runnable handler) throws Exception {
        // A dialog is still answered with Enter so the handler can return; the assert then fails.
        assertNull(act(handler, null, KeyEvent.VK_ENTER));
    }

    /**
     * Runs a handler on the event thread. A dialog that it opens gets text typed into its field, where
     * text is not null, and the key pressed, from a runnable posted while the dialog is open. Returns
     * the dialog's message or prompt, or null if none opened.
     */
    private static String act(Runnable handler, String text, int key) throws Exception {
        // The latch is counted down in finally, so a handler that throws still ends the wait; its
        // throwable is kept and rethrown on the test thread.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        EventQueue.invokeLater(() -> {
            try {
                handler.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        String shown = null;
        // The handler gets 20 seconds in all; the latch is checked every 50 ms, and each check
        // also looks for a dialog.
        long end = System.currentTimeMillis() + 20000;
        while (!done.await(50, TimeUnit.MILLISECONDS)) {
            assertTrue("the handler has not ended: " + shown, System.currentTimeMillis() < end);
            Object message = main.find("message");
            // A message dialog is recognised by a component named "message" and answered through
            // its "close" button; a prompt is recognised by its "text" field.
            Object field = (message != null) ? main.find("close") : main.find("text");
            // Only the first dialog is answered; a second one would stay open until the deadline
            // fails the test.
            if ((field != null) && (shown == null)) {
                // For a prompt, the text returned is that of the field's parent.
                shown = (message != null) ? main.getString(message, "text") : main.getString(main.getParent(field), "text");
                EventQueue.invokeLater(() -> {
                    if (text != null) {
                        main.setString(field, "text", text);
                    }
                    main.requestFocus(field);
                    // The key is posted to the system queue rather than dispatched here, so it is
                    // processed as a normal event once the field has focus.
                    main.getToolkit().getSystemEventQueue().postEvent(
                        new KeyEvent(main, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
                });
            }
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        return shown;
    }
}
