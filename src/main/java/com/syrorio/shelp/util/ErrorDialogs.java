/*
 * Shows a modal error message with a bold heading, a wrapped message, hidden detail text and
 * More/Close buttons, either in a GlassDialog over a root pane or in a separate JDialog. Each
 * dialog class owns an ErrorDialogs instance whose initUI builds the panel and buttons. The
 * constructor then adds util.main to its content pane and registers itself on both buttons.
 * Callers construct the dialog, pass text through setText, then call showDialog. Pressing More
 * calls flipMoreOn to reveal the details and makes the window taller; Close hides it.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ErrorDialogs {
    /**
     * Root panel that a dialog adds to its content pane; initUI gives it a BorderLayout with the
     * optional icon on the west, the text grid in the centre and the button row on the south.
     */
    protected JPanel main = new JPanel();
    protected JButton bclose, bmore;
    protected JWrapLabel descriptionLabel;
    protected JWrapLabel titleLabel;
    protected TextAreaField moreInfo;
    /**
     * Filler placed in the grid below the detail area; it is shown while the details are hidden,
     * and flipMoreOn hides it when the text area is revealed.
     */
    private JPanel paddy;

    /**
     * Puts the error panel in a GlassDialog over the given root pane rather than in a separate
     * window.
     */
    public static class ErrorGlassDialog extends GlassDialog implements ActionListener {

        ErrorDialogs util = new ErrorDialogs();

        /**
         * Passing a null icon makes the full constructor use the plain 48-pixel error image.
         */
        public ErrorGlassDialog(RootPaneContainer rootPane, String title) {
            this(rootPane, title, null);
        }

        public ErrorGlassDialog(RootPaneContainer rootPane, String title,
                ImageIcon icon) {
            // The 480 and 140 are the same starting width and height that ErrorDialog passes to
            // setSize.
            super(rootPane, 480, 140, true, true, false);
            setModal(true);

            // With no icon the plain error image is used; otherwise ImageLoader.getOverlayedIcon
            // combines the caller's icon with the small 16-pixel error image.
            if (icon == null) {
                util.initUI(ImageLoader.getImageIcon(
                        "images/48/general/error.png"));
            } else {
                util.initUI(
                        ImageLoader.getOverlayedIcon(icon,
                                ImageLoader.getImageIcon("images/16/general/error.png")));
            }
            getContentPane().add(util.main);

            // Both buttons report to actionPerformed, which tells them apart by event source.
            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);

            setTitle(title);
        }

        public void showDialog() {
            setVisible(true);
        }

        protected void okPressed() {
            setVisible(false);
        }

        /**
         * Reveals the detail text and grows the dialog to 300 pixels high so the text area has
         * room; flipMoreOn hides the More button, so this can run only once per dialog.
         */
        protected void morePressed() {
            util.flipMoreOn();
            setHeight(300);
        }

        public void actionPerformed(ActionEvent e) {
            if(e.getSource()==util.bclose)
                okPressed();
            else if(e.getSource()==util.bmore)
                morePressed();
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        /**
         * Enter and Escape both close the dialog the same way the Close button does.
         */
        public void keyReleased(KeyEvent e) {
            if(e.getKeyCode()==KeyEvent.VK_ENTER)
                okPressed();
            else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
                okPressed();
        }

        public void setText(String heading, String message, String moreInfoText) {
            util.setText(heading, message, moreInfoText);
        }

    }

    /**
     * Same panel and button handling as ErrorGlassDialog, but in its own modal window placed
     * relative to the root pane's content pane.
     */
    public static class ErrorDialog extends JDialog implements ActionListener {

        ErrorDialogs util = new ErrorDialogs();

        public ErrorDialog(RootPaneContainer rootPane, String title) {
            this(rootPane, title, null);
        }

        public ErrorDialog(RootPaneContainer rootPane, String title,
                ImageIcon icon) {
            // The cast picks the JDialog(Frame) constructor, because a bare null would match
            // several overloads; the dialog has no owner frame.
            super((Frame) null);
            setSize(480, 140);
            setModal(true);
            setLocationRelativeTo(rootPane.getContentPane());

            if (icon == null) {
                util.initUI(ImageLoader.getImageIcon("images/48/general/error.png"));
            } else {
                util.initUI(
                        ImageLoader.getOverlayedIcon(icon,
                                ImageLoader.getImageIcon("images/16/general/error.png")));
            }

            getContentPane().add(util.main);

            // The small error image is also set as the window icon.
            SafeDialogIcon.setDialogIcon(this,
                    ImageLoader.getImageIcon("images/16/general/error.png"));
            util.bmore.addActionListener(this);
            util.bclose.addActionListener(this);

            setTitle(title);
        }

        public void showDialog() {
            setVisible(true);
        }

        public void setText(String heading, String message, String moreInfoText) {
            util.setText(heading, message, moreInfoText);
        }

        protected void okPressed() {
            setVisible(false);
        }

        protected void morePressed() {
            util.flipMoreOn();
            // Keeps the current width and changes only the height, to 300.
            setSize(getSize().width, 300);
        }

        public void actionPerformed(ActionEvent e) {
            if(e.getSource()==util.bclose)
                okPressed();
            else if(e.getSource()==util.bmore)
                morePressed();
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            if(e.getKeyCode()==KeyEvent.VK_ENTER)
                okPressed();
            else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
                okPressed();
        }

    }

    /**
     * Needs initUI to have run so moreInfo, paddy and bmore exist; it swaps the filler for the
     * detail area and removes the button that triggered it.
     */
    protected void flipMoreOn() {
        moreInfo.getComponent().setVisible(true);
        paddy.setVisible(false);
        bmore.setVisible(false);
    }

    /**
     * Padding around each cell of the text grid: 5 pixels above and below, 10 left and right.
     * Subclasses can return different insets.
     */
    protected java.awt.Insets getFieldInsets() {
        return new java.awt.Insets(5, 10, 5, 10);
    }

    /**
     * Builds every component that setText and flipMoreOn use, so those methods only work after
     * this has run. Both dialog constructors call it before they register on the buttons.
     */
    private void initUI(javax.swing.Icon icon) {
        this.main.setLayout(new java.awt.BorderLayout());

        this.descriptionLabel = new JWrapLabel();

        this.titleLabel = new JWrapLabel();
        this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.BOLD));

        this.moreInfo = new TextAreaField(null, null);
        this.paddy = new JPanel();

        GbPanel mainContent = new GbPanel(getFieldInsets());
        mainContent.setBorder(
                javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        mainContent.add(this.titleLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        mainContent.add(this.descriptionLabel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        // The GridBagConstraints-style arguments give the detail area a vertical weight of 100
        // against 1 for the filler, so once the details are shown they take nearly all the spare
        // height.
        mainContent.add(this.moreInfo.getComponent(), 0, 2, 1, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 10, 0, 10));
        mainContent.add(this.paddy, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);


        // The detail text is read-only and borderless, and it stays hidden until More is pressed.
        this.moreInfo.getTextArea().setBorder(null);
        this.moreInfo.getComponent().setVisible(false);
        this.moreInfo.getTextArea().setEditable(false);

        this.main.add(BorderLayout.CENTER, mainContent);

        // With a null icon no icon label is added, and the text grid spans the full width.
        if(icon!=null) {
            javax.swing.JLabel iconLabel = new javax.swing.JLabel(icon);
            iconLabel.setBorder(
                    javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 0));
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            this.main.add(BorderLayout.WEST, iconLabel);
        }

        this.main.add(BorderLayout.SOUTH, initButtonsPanel());
    }

    /**
     * A null heading or message hides its label instead of showing empty text. A null detail text
     * hides the More button, so the details can never be opened. Non-null strings are wrapped in
     * html tags so the labels render them as HTML, which means any markup in the caller's text is
     * interpreted.
     */
    public void setText(String heading, String message, String moreInfoText) {
        if (heading == null) {
            titleLabel.setVisible(false);
        } else {
            titleLabel.setText("<html>" + heading + "</html>");
        }

        if (message == null) {
            this.descriptionLabel.setVisible(false);
        } else {
            this.descriptionLabel.setText("<html>" + message + "</html>");
        }

        if (moreInfoText == null) {
            bmore.setVisible(false);
        } else {
            this.moreInfo.setDefaultValue(moreInfoText);
        }

    }

    /**
     * Creates both buttons with labels from Language; only Close gets the blue style.
     */
    private JPanel initButtonsPanel() {
        this.bclose = new JButton(Language.get("CLOSE"));
        this.bmore = new JButton(Language.get("MORE_DETAILS"));
        SHButtonUI.makeButtonBlue(this.bclose);

        GbPanel buttons = new GbPanel(
                new java.awt.Insets(10, 10, 10, 10));
        // More sits in the first column anchored west and Close in the second anchored east, so
        // they end up at opposite sides of the row.
        buttons.add(this.bmore, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttons.add(this.bclose, 1, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

        // Gives both buttons the size of the wider one, so they match whatever the translated
        // labels are.
        SwingUtil.setSizesToWidest(new JComponent[]{bmore, bclose});
        return buttons;
    }

}
