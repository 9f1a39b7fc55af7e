package com.license4j.a;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A simple MouseListener that listens for right mouse button clicks and then displays a popup menu with basic cut/copy/paste/select all
 * options based on the current editing state of the text component.
 * <p>
 * The MouseListener needs to know what the current editing state of the text component is when the popup is invoked. This information is used to
 * determine which actions should be available on the popup menu.
 */
public final class TextPopupMenuListener extends MouseAdapter {

  /** The popup menu to display if the menu trigger is detected. */
  private final JPopupMenu popupMenu = new JPopupMenu();

  /** The action to perform when the Cut menu item is selected. */
  private final Action cutAction = new AbstractAction("Cut") {

    @Override
    public final void actionPerformed(final ActionEvent event) {
      // Acts on the component from the most recent right click. mouseClicked sets textComponent
      // before the menu is shown, so the menu actions always have a target.
      textComponent.cut();
    }
  };

  /** The action to perform when the Copy menu item is selected. */
  private final Action copyAction;

  /** The action to perform when the Paste menu item is selected. */
  private final Action pasteAction;

  /** The action to perform when the Select All menu item is selected. */
  private final Action selectAllAction;

  /**
   * The text component on which the popup menu was last invoked.
   */
  JTextComponent textComponent;

  /**
   * Construct a new TextPopupMenuListener.
   */
  public TextPopupMenuListener() {
    popupMenu.add(cutAction);

    copyAction = new AbstractAction("Copy") {

      @Override
      public final void actionPerformed(final ActionEvent event) {
        textComponent.copy();
      }
    };
    popupMenu.add(copyAction);

    pasteAction = new AbstractAction("Paste") {

      @Override
      public final void actionPerformed(final ActionEvent event) {
        textComponent.paste();
      }
    };
    popupMenu.add(pasteAction);

    popupMenu.addSeparator();

    selectAllAction = new AbstractAction("Select All") {

      @Override
      public final void actionPerformed(final ActionEvent event) {
        // A plain selectAll is enough for other text components; only formatted fields need the
        // deferred path below.
        if (textComponent instanceof JFormattedTextField) {
          // Formatted fields reset the selection on focus, so select once focus has been gained.
          textComponent.addFocusListener(new FocusAdapter() {

            @Override
            public final void focusGained(final FocusEvent event) {
              // Only the focus gain that follows this Select All selects; later ones leave the caret.
              event.getComponent().removeFocusListener(this);
              // Deferring lets the field's own focus handling run first, so the selection is not
              // cleared right after it is made.
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public final void run() {
                  textComponent.selectAll();
                }
              });
            }
          });
        } else {
          textComponent.selectAll();
        }
      }
    };
    popupMenu.add(selectAllAction);
  }

  /**
   * Invoked when a mouse button is clicked (pressed and released) on a UI component.
   */
  @Override
  public final void mouseClicked(final MouseEvent event) {
    // This must equal the right-button mask exactly, so a right click with Shift, Ctrl or another
    // modifier held shows no menu.
    if (event.getModifiers() == InputEvent.BUTTON3_MASK) {
      if (!(event.getSource() instanceof JTextComponent)) {
        return;
      }
      textComponent = (JTextComponent) event.getSource();
      // Focus is requested first so the selection and clipboard actions work on the component the
      // user clicked.
      textComponent.requestFocus();

      // Determine from the current editing state of the text component which menu items should be enabled for editing.
      final boolean enabled = textComponent.isEnabled();
      final boolean editable = textComponent.isEditable();
      // Both null and "" count as empty, which disables Select All.
      final boolean emptyText = textComponent.getText() == null || textComponent.getText().equals("");
      final boolean selectedText = textComponent.getSelectedText() != null;
      // Paste is offered only when the clipboard can supply plain text.
      final boolean pastable = Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
      // Cut needs a selection and an editable, enabled component. Copy below needs only a
      // selection, so it stays available on read-only fields.
      cutAction.setEnabled(enabled && editable && selectedText);
      copyAction.setEnabled(enabled && selectedText);
      pasteAction.setEnabled(enabled && editable && pastable);
      selectAllAction.setEnabled(enabled && !emptyText);

      int x = event.getX();
      // Clicks beyond x = 500 open the menu to the left of the pointer, so it is less likely to
      // run past the component's right edge. The menu is always raised by its own height so it
      // sits above the click.
      if (x > 500) {
        x -= popupMenu.getSize().width;
      }

      // Show the popup menu.
      popupMenu.show(event.getComponent(), x, event.getY() - popupMenu.getSize().height);
    }
  }
}
