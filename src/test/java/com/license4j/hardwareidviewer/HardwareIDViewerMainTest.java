/*
 * Tests HardwareIDViewerMain end to end, in two ways. The command-line modes run in a child JVM
 * started from target/classes, and their output is compared line by line with values the test
 * reads from this machine using hostname, ip, findmnt, lsblk and lscpu. The window runs in this
 * JVM and is driven through a Robot, plus reflection on its private fields. The tests therefore
 * need the compiled classes, those Linux tools, a display and a system clipboard.
 */
package com.license4j.hardwareidviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.license4j.a.TextPopupMenuListener;

/** Runs the commands in a child JVM and the window in this one, as a user starts them. */
class HardwareIDViewerMainTest {

  /** Runs a shell command and returns its standard output, trimmed. */
  private static String sh(String command) throws Exception {
    // sh -c lets one string hold a whole pipeline. Standard error is not read and the exit status
    // is ignored, so a failing tool yields "" rather than an exception.
    Process process = new ProcessBuilder("sh", "-c", command).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    process.waitFor();
    return output;
  }

  /** Runs the program with these arguments; returns its exit status, standard output and error. */
  private static String[] run(String... args) throws Exception {
    // Uses the java launcher of the JVM running the test, and a classpath relative to the working
    // directory, so the tests must run from the project root after compiling.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", HardwareIDViewerMain.class.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Standard output is read to its end before standard error. The returned array holds the exit
    // status as a string at index 0, standard output at 1 and standard error at 2.
    String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[] {String.valueOf(process.waitFor()), out, err};
  }

  /** The result lines, with the values read from this machine by other tools. */
  private static List<String> expectedLines() throws Exception {
    // sed -n with the p flag prints only the text after "Hypervisor vendor:", so the result is ""
    // when lscpu names no hypervisor.
    String vendor = sh("lscpu | sed -n 's/^Hypervisor vendor: *//p'");
    // The list is compared whole, so the leading and trailing blank lines, the label padding and
    // the order must match the program's output exactly. The virtualization line is "" on bare
    // metal.
    return List.of("",
            "Hardware ID (ethernet address)        : "
                    + sh("ip -o link show up | grep -v LOOPBACK | grep -o 'link/ether [0-9a-f:]*' | head -n 1 | cut -d ' ' -f 2"),
            "Hardware ID (hostname)                : " + sh("hostname"),
            "Hardware ID (system disk volume UUID) : " + sh("findmnt -nvo UUID /"),
            "Hardware ID (hdd serial number)       : "
                    + sh("lsblk -ndo SERIAL \"$(lsblk -nslpo TYPE,NAME \"$(findmnt -nvo SOURCE /)\" | awk '$1 == \"disk\" {print $2; exit}')\""),
            vendor.isEmpty() ? "" : "Virtualized " + System.getProperty("os.name") + " Operating System on " + vendor,
            "");
  }

  @Test
  void displayPrintsTheHardwareIds() throws Exception {
    String[] result = run("display");
    // The exit status is compared as a string, because run returns it as text.
    assertEquals("0", result[0]);
    assertEquals(expectedLines(), result[1].lines().toList());
  }

  @Test
  void displayDebugAlsoWritesResultAndDebugLinesToTheFile(@TempDir Path dir) throws Exception {
    List<String> expected = expectedLines();
    Path file = dir.resolve("debug.log");
    String[] result = run("display-debug", file.toString());
    assertEquals("0", result[0]);
    assertEquals(expected, result[1].lines().toList());
    String log = Files.readString(file);
    // Indices 1 to 5 are the four IDs and the virtualization line. On bare metal index 5 is "", so
    // that check looks for "FINE: " followed by a newline.
    for (String line : expected.subList(1, 6)) {
      assertTrue(log.contains("FINE: " + line + "\n"), line);
    }
    // Also checks that HardwareID's own FINE records (the found and ran messages) reach the same
    // file.
    assertTrue(log.contains("FINE: Found hostname: " + sh("hostname") + "\n"), log);
    assertTrue(log.contains("FINE: Ran lscpu"), log);

    // A file that cannot be opened is reported, and the IDs are still printed.
    result = run("display-debug", dir.resolve("missing").resolve("debug.log").toString());
    assertEquals("0", result[0]);
    assertEquals(expected, result[1].lines().toList());
    // The parent directory does not exist, so opening the file fails. The error goes to standard
    // error while the exit status and printed IDs stay unchanged.
    assertTrue(result[2].contains("NoSuchFileException"), result[2]);
  }

  @Test
  void wrongCommandLinesPrintTheUsageAndExitWithOne() throws Exception {
    // Cases: an unknown command, display with an extra argument, and display-debug with one
    // argument too many.
    for (String[] args : new String[][] {{"show"}, {"display", "file"}, {"display-debug", "file", "more"}}) {
      String[] result = run(args);
      assertEquals("1", result[0]);
      assertEquals("", result[1]);
      assertTrue(result[2].contains("display-debug filename      Print hardware IDs and debug logs to file."), result[2]);
    }
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
    // would not be found.
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static String clipboard() throws Exception {
    // Throws if the clipboard holds nothing that converts to a string.
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  /** Reads the pane's text on the event thread, where the window sets it. */
  private static String text(JEditorPane pane) throws Exception {
    // A one-element array lets the lambda hand its result back out of invokeAndWait.
    String[] text = new String[1];
    SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
    return text[0];
  }

  /** Right-clicks the middle of the pane and returns the items of the menu left on screen. */
  private static Map<String, Boolean> rightClick(Robot robot, JTextComponent pane) throws Exception {
    // Closes any menu left open by an earlier click, so the selected path afterwards holds only
    // the new popup.
    SwingUtilities.invokeAndWait(MenuSelectionManager.defaultManager()::clearSelectedPath);
    Point point = pane.getLocationOnScreen();
    robot.mouseMove(point.x + pane.getWidth() / 2, point.y + pane.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
    // Waits until the popup is on screen before its menu path is read.
    robot.waitForIdle();
    Map<String, Boolean> items = new LinkedHashMap<>();
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
      // Only visible popups count, so a menu that was shown and then replaced is skipped.
      if (element instanceof JPopupMenu popup && popup.isVisible()) {
        for (MenuElement item : popup.getSubElements()) {
          // Maps each item's text to whether it is enabled. The cast requires every sub-element to
          // be a JMenuItem.
          items.put(((JMenuItem) item).getText(), ((JMenuItem) item).isEnabled());
        }
      }
    }
    return items;
  }

  @Test
  void windowShowsCopiesAndCloses() throws Exception {
    HardwareIDViewerMain.main(new String[0]);
    HardwareIDViewerMain frame = (HardwareIDViewerMain) Arrays.stream(Frame.getFrames())
            .filter(HardwareIDViewerMain.class::isInstance).findFirst().orElseThrow();
    JEditorPane pane = (JEditorPane) field(frame, "editorPane");
    Robot robot = new Robot();
    // Polls up to 100 times, 100 ms apart, so it waits about 10 seconds at most for the text to
    // load.
    for (int i = 0; i < 100 && text(pane).contains("loading..."); i++) {
      robot.delay(100);
    }
    // Without a window manager Java may keep a place for the window other than the one X shows it
    // at; centering it again makes the two agree for the robot's clicks.
    SwingUtilities.invokeAndWait(() -> frame.setLocationRelativeTo(null));
    String hostname = sh("hostname");
    String shown = text(pane);
    // The pane pads the labels wider than the console output does.
    assertTrue(shown.contains("Hardware ID (hostname)                       : " + hostname), shown);
    assertEquals(7, frame.getIconImages().size());

    SwingUtilities.invokeAndWait(((JButton) field(frame, "copyButton"))::doClick);
    String copied = clipboard();
    // The copy button's text uses one more space of padding than the pane and begins with the
    // hostname line.
    assertTrue(copied.startsWith("Hardware ID (hostname)                        : " + hostname + "\n"), copied);

    // The window's menu is shown first and TextPopupMenuListener's replaces it.
    JMenuItem copyMenuItem = (JMenuItem) field(frame, "copyMenuItem");
    // Map equality ignores order. With nothing selected only Select All is enabled, and the
    // window's own copy item is disabled too.
    assertEquals(Map.of("Cut", false, "Copy", false, "Paste", false, "Select All", true), rightClick(robot, pane));
    assertFalse(copyMenuItem.isEnabled());

    SwingUtilities.invokeAndWait(pane::selectAll);
    // After selectAll, Copy becomes enabled both in the popup and in the window's menu item.
    assertEquals(Map.of("Cut", false, "Copy", true, "Paste", false, "Select All", true), rightClick(robot, pane));
    assertTrue(copyMenuItem.isEnabled());
    SwingUtilities.invokeAndWait(copyMenuItem::doClick);
    copied = clipboard();
    assertTrue(copied.contains("Hardware ID (hostname)                       : " + hostname), copied);

    SwingUtilities.invokeAndWait(((JButton) field(frame, "closeButton"))::doClick);
    // After the close button is clicked, the frame is no longer displayable.
    assertFalse(frame.isDisplayable());
  }

  @Test
  void selectAllOnAFormattedFieldSelectsOnlyThatOnce() throws Exception {
    JFormattedTextField field = new JFormattedTextField("some text");
    JTextField other = new JTextField();
    JFrame frame = new JFrame();
    SwingUtilities.invokeAndWait(() -> {
      field.addMouseListener(new TextPopupMenuListener());
      frame.add(field, BorderLayout.NORTH);
      frame.add(other, BorderLayout.SOUTH);
      frame.pack();
      frame.setVisible(true);
    });
    Robot robot = new Robot();
    robot.waitForIdle();
    rightClick(robot, field);
    // Clicks 5 pixels inside the popup's fifth component, which this test expects to select the
    // whole text.
    Point item = ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getComponent(4).getLocationOnScreen();
    robot.mouseMove(item.x + 5, item.y + 5);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    assertEquals("some text", field.getSelectedText());

    // A later focus gain leaves the caret where it is.
    SwingUtilities.invokeAndWait(() -> field.select(0, 0));
    SwingUtilities.invokeAndWait(other::requestFocusInWindow);
    robot.waitForIdle();
    SwingUtilities.invokeAndWait(field::requestFocusInWindow);
    robot.waitForIdle();
    // null means no text is selected.
    assertEquals(null, field.getSelectedText());
    SwingUtilities.invokeAndWait(frame::dispose);
  }
}
