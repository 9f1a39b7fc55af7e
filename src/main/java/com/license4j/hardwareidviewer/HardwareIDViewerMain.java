package com.license4j.hardwareidviewer;

import com.license4j.HardwareID;
import com.license4j.a.TextPopupMenuListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Window that lists the values returned by HardwareID with their labels. It has buttons to copy them as
 * plain text and to close the window.
 */
public class HardwareIDViewerMain extends JFrame {

  private JButton                 closeButton;
  private JButton                 copyButton;
  private JEditorPane             editorPane;
  private JMenuItem               copyMenuItem;
  private JPopupMenu              popupMenu;
  private JScrollPane             scrollPane;

/** Creates new form HardwareIDViewerMain */
  public HardwareIDViewerMain() {
    // Alias of this, so the anonymous listeners below can reach the frame's fields.
    final HardwareIDViewerMain frame = this;
    
    // The look and feel is set before any component is created, so every component is built with
    // the system UI.
    try {
      UIManager.setLookAndFeel(
              UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      // On failure the default look and feel stays and construction goes on.
      Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
    }

    frame.popupMenu = new JPopupMenu();
    frame.copyMenuItem = new JMenuItem();
    frame.scrollPane = new JScrollPane();
    frame.editorPane = new JEditorPane();
    frame.closeButton = new JButton();
    frame.copyButton = new JButton();

    frame.copyMenuItem.setText("Copy to Clipboard");
    frame.copyMenuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
        // Copies only the current selection; the right-click handler below disables this item when
        // nothing is selected.
        frame.editorPane.copy();
      }
    });

    frame.popupMenu.add(frame.copyMenuItem);

    // Closing from the window decoration ends the JVM, while the Close button only disposes the
    // frame.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("LICENSE4J Hardware IDs");
    frame.addWindowListener(new WindowAdapter() {

      @Override
      public void windowOpened(WindowEvent event) {
        // Runs once, when the window is first shown, so the placeholder set at the end of the
        // constructor is visible until the HardwareID calls return.
        StringBuilder text = new StringBuilder();

        // Each label and value sits in its own pre block, so the padding spaces survive and the
        // colons line up in a monospaced font.
        text.append("<html><head><style type=\"text/css\">PRE {font-size:11pt;}</style></head><body style=\"padding:10px;\">");

        text.append("<pre>");
        text.append("Hardware ID (hostname)                       : ");
        text.append(HardwareID.getHostName());
        text.append("</pre>");

        text.append("<pre>");
        text.append("Hardware ID (ethernet address)               : ");
        text.append(HardwareID.getEthernetAddress());
        text.append("</pre>");

        text.append("<pre>");
        text.append("Hardware ID (system disk volume UUID)        : ");
        text.append(HardwareID.getSystemDiskVolumeUUID());
        text.append("</pre>");

        text.append("<pre>");
        text.append("Hardware ID (hdd manufacturer serial number) : ");
        text.append(HardwareID.getHDDSerialNumber());
        text.append("</pre>");

        // The virtualization line appears only when HardwareID.isVirtualMachine() is true, after a blank line.
        if (HardwareID.isVirtualMachine()) {
          String osName = System.getProperty("os.name");
          String vmName = HardwareID.getHypervisorVendor();
          text.append("<br>");
          text.append("<pre>");
          text.append("Virtualized ");
          text.append(osName);
          text.append(" Operating System on ");
          text.append(vmName);
          text.append("</pre>");
        }

        text.append("</body></html>");

        // Replaces the "loading..." placeholder with the finished HTML.
        frame.editorPane.setText(text.toString());

      }
    });

    frame.editorPane.setEditable(false);
    // The HTML type is set before either setText call, so both texts are parsed as markup rather
    // than shown literally.
    frame.editorPane.setContentType("text/html");
    frame.editorPane.setFont(new Font("Tahoma", Font.PLAIN, 10));
    frame.editorPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent event) {
        // Shows the single-item menu at the click point on any right click, whatever modifier keys
        // are held.
        if (SwingUtilities.isRightMouseButton(event)) {
          if (frame.editorPane.getSelectedText() == null) {
            frame.copyMenuItem.setEnabled(false);
          } else {
            frame.copyMenuItem.setEnabled(true);
          }
          frame.popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
      }
    });
    frame.scrollPane.setViewportView(frame.editorPane);

    frame.closeButton.setText("Close");
    frame.closeButton.setPreferredSize(new Dimension(75, 23));
    frame.closeButton.addActionListener(new ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // Releases the frame rather than calling System.exit.
        frame.dispose();
      }
    });

    frame.copyButton.setText("Copy to Clipboard");
    frame.copyButton.addActionListener(new ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // Built from fresh HardwareID calls rather than from the pane's text, so the clipboard
        // gets plain lines with no markup.
        StringBuilder clipboardText = new StringBuilder();

        clipboardText.append("Hardware ID (hostname)                        : ");
        clipboardText.append(HardwareID.getHostName());
        clipboardText.append("\n");

        clipboardText.append("Hardware ID (ethernet address)                : ");
        clipboardText.append(HardwareID.getEthernetAddress());
        clipboardText.append("\n");

        clipboardText.append("Hardware ID (system disk volume UUID)         : ");
        clipboardText.append(HardwareID.getSystemDiskVolumeUUID());
        clipboardText.append("\n");

        clipboardText.append("Hardware ID (hdd manufacturer serial number)  : ");
        clipboardText.append(HardwareID.getHDDSerialNumber());
        clipboardText.append("\n");

        // As in the window, the virtualization line is only added on a virtual machine, preceded
        // by an empty line.
        if (HardwareID.isVirtualMachine()) {
          String osName = System.getProperty("os.name");
          String vmName = HardwareID.getHypervisorVendor();
          clipboardText.append("\n");
          clipboardText.append("Virtualized ");
          clipboardText.append(osName);
          clipboardText.append(" Operating System on ");
          clipboardText.append(vmName);
          clipboardText.append("\n");
        }

        StringSelection stringSelection = new StringSelection(clipboardText.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // StringSelection offers the text as a string flavor; the null owner means no callback
        // when another program takes the clipboard.
        clipboard.setContents(stringSelection, null);

      }
    });

    GroupLayout layout = new GroupLayout(frame.getContentPane());
    frame.getContentPane().setLayout(layout);
    // The scroll pane spans the full width (preferred 648) and grows with the window; the buttons
    // sit at the right edge, separated by a related gap.
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(frame.scrollPane, GroupLayout.DEFAULT_SIZE, 648, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(frame.copyButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(frame.closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
    // The scroll pane (preferred height 189) takes any extra height; the buttons share one
    // baseline, 14 pixels below it.
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(frame.scrollPane, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE).addGap(14, 14, 14).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(frame.closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(frame.copyButton)).addContainerGap()));

    // Forces both buttons to the same height, so the 23-pixel preferred height of Close and the
    // text-based height of Copy match.
    layout.linkSize(SwingConstants.VERTICAL, new Component[] {frame.closeButton, frame.copyButton});

    // pack must come first, so that centering with a null reference uses the final size.
    frame.pack();

    setLocationRelativeTo(null);

    // Placeholder shown until windowOpened replaces it.
    editorPane.setText("<div style='padding:10px 10px;font-size:14pt;'><pre>" + "loading..." + "</pre></div>");
    // This listener also reacts to right clicks, but only when no other modifier is held; because
    // the pane is not editable, its Cut and Paste items stay disabled.
    editorPane.addMouseListener(new TextPopupMenuListener());

    try {
      // Several sizes let the platform pick the closest icon; if any resource is missing or
      // unreadable, the exception skips setIconImages and the default icon stays.
      List<Image> icons = new ArrayList<Image>(6);
      icons.add(ImageIO.read(getClass().getResource("resources/16.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/20.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/32.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/40.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/64.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/128.png")));
      icons.add(ImageIO.read(getClass().getResource("resources/150.png")));
      setIconImages(icons);
    } catch (Exception ex) {
      /* chill out, no big deal */
    }
  }

  /**
   * Writes to standard error and ends the process with status 1, so an unrecognised command line
   * never falls through.
   */
  private static void printUsage() {
    System.err.println("\nCommands:");
    System.err.println("   display      Print hardware IDs to standart output.\n");
    System.err.println("   display-debug filename      Print hardware IDs and debug logs to file.\n");
    System.exit(1);
  }

  public static void main(String[] args) {
    // Dispatch is by argument count first: "display" is only accepted alone and "display-debug"
    // only with a file name; anything else prints the usage.
    if (args.length == 0) { // no arguments, use gui
      new HardwareIDViewerMain().setVisible(true);
    } else if (args.length == 1) {
      if (args[0].equals("display")) {

        String vmInfo = "";

        String hostname = "Hardware ID (hostname)                : " + HardwareID.getHostName();
        String mac = "Hardware ID (ethernet address)        : " + HardwareID.getEthernetAddress();
        String hdduuid = "Hardware ID (system disk volume UUID) : " + HardwareID.getSystemDiskVolumeUUID();
        String hddmanprod = "Hardware ID (hdd serial number)       : " + HardwareID.getHDDSerialNumber();
        if (HardwareID.isVirtualMachine()) {
          String osName = System.getProperty("os.name");
          String vmName = HardwareID.getHypervisorVendor();
          vmInfo = "Virtualized " + osName + " Operating System on " + vmName;
        }

        // The ethernet address is printed before the hostname, whatever order the strings were
        // built in; on a physical machine vmInfo stays empty and prints as a blank line.
        System.out.println("");
        System.out.println(mac);
        System.out.println(hostname);
        System.out.println(hdduuid);
        System.out.println(hddmanprod);
        System.out.println(vmInfo);
        System.out.println("");

      } else {
        printUsage();
      }
    } else if (args.length == 2) {
      if (args[0].equals("display-debug")) {

        // Logging at FINE for HardwareID's logger sends its debug output to the file named by the second
        // argument. If the file cannot be opened, the trace is printed and output still goes to
        // stdout.
        Logger logger = Logger.getLogger(HardwareID.class.getName());
        // FileHandler treats the argument as a pattern, so "%" sequences in it are expanded. If
        // the file cannot be opened, the trace is printed and output still goes to stdout.
        try {
          FileHandler fh = new FileHandler(args[1]);
          fh.setFormatter(new SimpleFormatter());
          fh.setLevel(Level.FINE);
          logger.addHandler(fh);
          // The logger's level is lowered as well as the handler's, because the logger filters
          // records before any handler sees them.
          logger.setLevel(Level.FINE);
        } catch (Exception e) {
          e.printStackTrace();
        }

        String vmInfo = "";

        String hostname = "";
        String mac = "";
        String hdduuid = "";
        String hddmanprod = "";
        

        // Each value has its own try block, so a failing call leaves only its line empty and the
        // other values are still printed.
        try {
          hostname = "Hardware ID (hostname)                : " + HardwareID.getHostName();
        } catch (Exception ex) {
          Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
        }        

        try {
          mac = "Hardware ID (ethernet address)        : " + HardwareID.getEthernetAddress();
        } catch (Exception ex) {
          Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
        }       

        try {
          hdduuid = "Hardware ID (system disk volume UUID) : " + HardwareID.getSystemDiskVolumeUUID();
        } catch (Exception ex) {
          Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
          hddmanprod = "Hardware ID (hdd serial number)       : " + HardwareID.getHDDSerialNumber();
        } catch (Exception ex) {
          Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
        }       

        try {
          if (HardwareID.isVirtualMachine()) {
            String osName = System.getProperty("os.name");
            String vmName = HardwareID.getHypervisorVendor();
            vmInfo = "Virtualized " + osName + " Operating System on " + vmName;
          }
        } catch (Exception ex) {
          Logger.getLogger(HardwareIDViewerMain.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The formatted line itself is passed as the log message, so each value also reaches the
        // debug file.
        logger.log(Level.FINE, mac, "");
        logger.log(Level.FINE, hostname, "");        
        logger.log(Level.FINE, hdduuid, "");
        logger.log(Level.FINE, hddmanprod, "");        
        logger.log(Level.FINE, vmInfo, "");

        System.out.println("");
        System.out.println(mac);
        System.out.println(hostname);
        System.out.println(hdduuid);
        System.out.println(hddmanprod);
        System.out.println(vmInfo);
        System.out.println("");

      } else {
        printUsage();
      }
    } else {
      printUsage();
    }

  }
}
