/*
 * Shows a connection-status indicator with a text label beside it. Each listener callback goes
 * first to the embedded NodeLinkStatusPanel, and then update() copies that panel's tooltip text
 * into the label. Once linkDead arrives, the dead flag makes later linkDown and linkOK calls
 * return at once, so the final message stays on screen.
 */
package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

//=====================================================================
public class NodeLinkStatusLabel
extends JPanel
implements NodeLinkStatusListener {
  //=====================================================================
  protected NodeLinkStatusPanel panel;
  protected JLabel label = new JLabel();
  /**
   * Set only by linkDead and never cleared.
   */
  protected boolean dead = false;
  
  //=====================================================================
  public void quit() {
    // Ends the panel's blink thread, which checks quit once per loop, so it stops within about one
    // 750 ms sleep.
    if(panel!=null)
      panel.quit = true;
  }
  
  //=====================================================================
  public NodeLinkStatusLabel() {
    panel = new NodeLinkStatusPanel();
    this.setLayout(new BorderLayout());
    // The strings are BorderLayout constraints: the indicator takes its preferred width on the
    // left and the label fills the rest.
    this.add("West", panel);
    this.add("Center", label);
    label.setText("");
  }
  
  //=====================================================================
  public NodeLinkStatusLabel(ResourceBundle resbun) {
    panel = new NodeLinkStatusPanel(resbun);
    this.setLayout(new BorderLayout());
    this.add("West", panel);
    this.add("Center", label);
    label.setText("");
  }
  
  //=====================================================================
  protected void update() {
    try {
      // For example, the tooltip "Connected OK" becomes "  (Connected OK)". Any Throwable here is
      // swallowed, so a display failure never reaches the link code.
      label.setText(
        new StringBuffer(16).append("  (").append(panel.getToolTipText()).append(')').toString());
      repaint();
    } catch(Throwable t) { }
  }

  //=====================================================================
  public void linkDown(Throwable t) {
    if(dead)
      return; // fatal error received
    // The panel is updated first so that update() reads the new tooltip.
    panel.linkDown(t);
    update();
  }

  //=====================================================================
  public void linkOK() {
    if(dead)
      return; // fatal error received
  
    panel.linkOK();
    update();
  }

  //=====================================================================
  public void linkDead(String txt) {
    dead = true;
    panel.linkDead(txt);
    update();
  }
}
