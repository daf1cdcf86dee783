/*
 * Drives a real SMeter window through its buttons on the Swing event thread, and answers the file
 * choosers and option panes those buttons open while they show. Each test gets a fresh window from
 * open and loses it in close, so tests share no window; the temporary folder supplies the wave
 * files that pick and Run read. press without an answer waits on the event thread until the
 * click's action returns. press with an answer clicks later instead, because a modal dialog keeps
 * doClick from returning, and polls the showing dialogs from the test thread.
 */
import static SoundStream.Waves.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window's jobs on a real SMeter, its dialogs answered while they show. */
public class SMeterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SMeter w;

    /**
     * Built inside invokeAndWait so the window and its components exist, made on the event thread,
     * before any test looks them up.
     */
    @Before public void open() throws Exception { SwingUtilities.invokeAndWait(() -> w = new SMeter()); }

    /**
     * startOpensTheTitledWindow replaces w with the window main opens, so this disposes that one.
     */
    @After public void close() throws Exception { SwingUtilities.invokeAndWait(() -> w.dispose()); }

    /** The first component of type under c, with the given text unless text is null. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        // A JMenu keeps its items in a popup rather than among its components, so its menu
        // components are searched instead; the search is depth-first and the first match in
        // component order wins.
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            // Text is read through AbstractButton, so callers pass text only with button types; a
            // null text matches any component of type.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) return t;
        }
        return null;
    }

    void press(String text) throws Exception {
        // invokeAndWait returns only after the click's action has run, so the area can be read
        // right after; an exception from the action comes back here wrapped, which the not-a-wave
        // test expects.
        SwingUtilities.invokeAndWait(find(w.getRootPane(), AbstractButton.class, text)::doClick);
    }

    /** Presses text and, while the dialog it opens shows, hands its part of type to answer. */
    <T extends Component> void press(String text, Class<T> type, Consumer<T> answer) throws Exception {
        // invokeLater, because the click opens a modal dialog whose own event loop would hold
        // invokeAndWait until the dialog closed.
        SwingUtilities.invokeLater(find(w.getRootPane(), AbstractButton.class, text)::doClick);
        long end = System.currentTimeMillis() + 20000;
        for (T part = null; part == null; Thread.sleep(50)) {
            assertTrue("no dialog for " + text, System.currentTimeMillis() < end);
            for (Window d : Window.getWindows())
                if (part == null && d instanceof Dialog && d.isShowing()) part = find(d, type, null);
            if (part != null) {
                T p = part;
                // The answer touches Swing parts, so it runs on the event thread; part is now set,
                // so the loop ends after one more sleep.
                SwingUtilities.invokeAndWait(() -> answer.accept(p));
            }
        }
        // An empty task queued behind the click runs only after the rest of the button's action,
        // past the closed dialog, has finished, so the test then sees its results.
        SwingUtilities.invokeAndWait(() -> { });
    }

    void pick(File... files) throws Exception {
        press("Pick files", JFileChooser.class, fc -> { fc.setSelectedFiles(files); fc.approveSelection(); });
    }

    void blockSize(String answer) throws Exception {
        press("BlockSize", JOptionPane.class, p -> {
            find(p, JTextField.class, null).setText(answer);
            // The button is found by the look and feel's own OK or Cancel label, so a null answer
            // cancels the pane.
            find(p, AbstractButton.class, UIManager.getString(answer == null ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText")).doClick();
        });
    }

    String text() { return find(w.getContentPane(), JTextArea.class, null).getText(); }

    File wav(String name, int sample) throws Exception {
        // 2048 frames of 16-bit stereo, both channels holding sample; at the default 1024 frames
        // per block that is two full blocks.
        return write(tmp.newFile(name), 16, 16, frames(2048, sample, sample));
    }

    @Test public void startOpensTheTitledWindow() throws Exception {
        // The window from open is closed first, since main builds its own; the loop finds it among
        // all windows and puts it in w for close.
        SwingUtilities.invokeAndWait(() -> w.dispose());
        SMeter.main(new String[0]);
        // main may show its window later, so the test polls for up to twenty seconds.
        for (long end = System.currentTimeMillis() + 20000; !w.isShowing(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            for (Window f : Window.getWindows()) if (f instanceof SMeter && f.isShowing()) w = (SMeter) f;
        }
        assertEquals("SoundMeter version 0.09 (15 March 06)", w.getTitle());
        assertEquals("File", w.getJMenuBar().getMenu(0).getText());
        for (String s : new String[] {"Run", "Clear", "Copy", "ChangeDir", "Pick files", "BlockSize", "Normalize data"})
            assertNotNull(s, find(w.getRootPane(), AbstractButton.class, s));
        assertNotNull(find(w.getContentPane(), JTextArea.class, null));
    }

    @Test public void changeDirSetsUserDirAndTheChoosersStart() throws Exception {
        File dir = tmp.newFolder();
        // ChangeDir changes the JVM-wide user.dir, so the old value is put back even when an
        // assertion fails.
        String old = System.getProperty("user.dir");
        try {
            press("ChangeDir", JFileChooser.class, fc -> { fc.setSelectedFile(dir); fc.approveSelection(); });
            assertEquals(dir.getAbsolutePath(), System.getProperty("user.dir"));
            // The window's shared chooser must start in the new folder too.
            assertEquals(dir, w.ourJFC.getCurrentDirectory());
        } finally {
            System.setProperty("user.dir", old);
        }
    }

    @Test public void pickFilesKeepsThePickedFilesAndCancelKeepsThePreviousOnes() throws Exception {
        File a = wav("a.wav", 100), b = wav("b.wav", 200);
        pick(a, b);
        // A second pick that is cancelled must leave the earlier pair in the window's list.
        press("Pick files", JFileChooser.class, JFileChooser::cancelSelection);
        assertArrayEquals(new File[] {a, b}, w.ourFileList);
    }

    @Test public void blockSizeTakesAnIntegerOnly() throws Exception {
        blockSize("2048");
        // 2048 is taken; then 2k and a cancel must both leave it at 2048.
        blockSize("2k");
        blockSize(null);
        assertEquals(2048, w.BlockSize);
        File a = wav("a.wav", 100);
        pick(a);
        press("Run");
        // The last row must equal SoundMeter's own results for this file at block size 2048.
        assertTrue(text().endsWith(new SoundMeter(a.getAbsolutePath(), 2048, false).results()));
        assertTrue(text().contains(a.getAbsolutePath() + ",2048,"));
    }

    @Test public void normalizeDataGivesDecibelsBelowFullScale() throws Exception {
        press("Normalize data");
        File a = wav("a.wav", 16384);
        pick(a);
        press("Run");
        // 16384 is half of the 16-bit full scale 32768, and 20·log10(0.5) ≈ -6.021; every block is
        // equal, so each channel gives -6.021 for min, mean and max with sd 0.
        assertTrue(text().endsWith(a.getAbsolutePath() + ",1024,-6.021,-6.021,0,-6.021,-6.021,-6.021,0,-6.021,\n"));
    }

    @Test public void runWritesVersionHeaderAndOneRowPerPickedFile() throws Exception {
        press("Run");
        // With no files picked, Run adds nothing.
        assertEquals("", text());
        File a = wav("a.wav", 100), b = wav("b.wav", -3000);
        pick(a, b);
        press("Run");
        // One version line, the two-channel header, then one row per file in pick order at the
        // default block size 1024.
        assertEquals(SoundMeter.versionInfo + "\n" + new SoundMeter().dataLabels(2)
            + new SoundMeter(a.getAbsolutePath(), 1024, false).results()
            + new SoundMeter(b.getAbsolutePath(), 1024, false).results(), text());
    }

    @Test public void runOnAFileThatIsNoWaveKeepsTheWindowAndTheRowsBeforeIt() throws Exception {
        File a = wav("a.wav", 100), bad = tmp.newFile("bad.wav");
        pick(a, bad);
        // The empty bad.wav makes Run's action throw, and press rethrows it from invokeAndWait.
        assertThrows(Exception.class, () -> press("Run"));
        assertTrue(w.isDisplayable());
        // The row for the good file, written before the failure, must still end the area.
        assertTrue(text().endsWith(new SoundMeter(a.getAbsolutePath(), 1024, false).results()));
    }

    @Test public void clearEmptiesTheArea() throws Exception {
        find(w.getContentPane(), JTextArea.class, null).setText("old rows");
        press("Clear");
        assertEquals("", text());
    }

    @Test public void copyPutsTheWholeTextOnTheClipboard() throws Exception {
        find(w.getContentPane(), JTextArea.class, null).setText("row 1\nrow 2\n");
        press("Copy");
        // The whole text must reach the clipboard, though nothing in the area is selected.
        assertEquals("row 1\nrow 2\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
