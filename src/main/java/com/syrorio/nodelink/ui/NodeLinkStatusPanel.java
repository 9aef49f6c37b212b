/*
 * Draws a small status box whose colour shows the link state, with a tooltip describing it that
 * can be localised through a ResourceBundle. linkOK, linkDown and linkDead set the ok, dead and
 * established flags and the tooltip, then request a repaint, and paint picks a colour from those
 * flags. A daemon thread started by the constructor flips state every 750 ms and repaints, so a
 * link that was established but is now down blinks between two amber shades. After linkDead,
 * linkDown and linkOK are ignored.
 */
package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

//=====================================================================
public class NodeLinkStatusPanel
  extends JPanel
  implements NodeLinkStatusListener,Runnable {
  //=====================================================================
  boolean quit = false;
  boolean square = true;
  public boolean dead = false;
  public boolean ok = false;
  /**
   * Becomes true on the first linkOK and is never reset. Until then paint uses the background
   * colour, so the indicator is invisible.
   */
  public boolean established = false;
  Object LOCK = new Object();
  /**
   * Toggled under LOCK by the blink thread; paint reads it without taking the lock.
   */
  boolean state = true;
  ResourceBundle lang;
  
  //=====================================================================
  public Dimension getMinimumSize() {
    return new Dimension(4,4);
  }

  //=====================================================================
  public NodeLinkStatusPanel() {
    this(true);
  }

  //=====================================================================
  public NodeLinkStatusPanel(ResourceBundle resbun) {
    this(true,resbun);
  }

  //=====================================================================
  public NodeLinkStatusPanel(boolean square) {
    this.square = square;
    setToolTipText("");
    Thread t;
    (t=new Thread(this,"NodeLinkStatusPanel")).setName("NodeLinkStatusPanel");
    // A daemon thread, so the blinker does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  //=====================================================================
  public NodeLinkStatusPanel(boolean square, ResourceBundle resbun) {
    this(square);
    lang = resbun;
  }

  //=====================================================================
  public void linkDown(Throwable t) {
    if(dead)
      return; // fatal error received

    try {
      ok = false;
      if(lang==null)
        setToolTipText("Network link broken, trying to reconnect");
      else
        setToolTipText(lang.getString("NLNK_RECONNECTING"));

      repaint();
    } catch(Throwable pt) { }
  }

  //=====================================================================
  public void linkOK() {
    // A repeated linkOK returns early, so the tooltip and repaint change only on the transition
    // into the ok state.
    if(ok)
      return;
    if(dead)
      return; // fatal error received

    try {
      established = true;
      
      ok = true;
      dead = false;

      if(lang==null)
        setToolTipText("Connected OK");
      else
        setToolTipText(lang.getString("NLNK_CONNECTED"));
      repaint();
    } catch(Throwable pt) { }
  }

  //=====================================================================
  public void linkDead(String txt) {
    try {
      ok = false;
      dead = true;
  
      if(txt==null)
        txt = "";
      // A null or empty txt gives the plain finished message; otherwise txt follows ", ", as in
      // "Connection finished, server closed".
      if(txt.length() > 0)
        if(lang==null)
          setToolTipText(new StringBuffer().append("Connection finished, ").append(txt).toString());
        else
          setToolTipText(new StringBuffer().append(lang.getString("NLNK_FINISHED")).append(", ").append(txt).toString());
      else
        if(lang==null)
          setToolTipText("Connection finished");
        else
          setToolTipText(lang.getString("NLNK_FINISHED"));
      repaint();
    } catch(Throwable t) { }
  }

  //=====================================================================
  public void paint(Graphics g2) {
    super.paint(g2);
    Graphics2D g = (Graphics2D)g2;

    Color outline = new Color(0, 0, 0, 200);

    g.setColor(getBackground());
    g.fill(g.getClip());

    // Colour precedence: dead is dark red, not yet established matches the background (outline
    // included), ok is green, and any other state alternates orange and yellow with state.
    if(dead)
      g.setColor(new Color(90,10,10));
    else if(!established) {
      g.setColor(getBackground());
      outline = getBackground();
    } else if(ok)
      g.setColor(new Color(70, 190, 70));
    else if(state)
      g.setColor(new Color(200,140,40));
    else
      g.setColor(new Color(235, 220, 30));
    Rectangle r = g.getClipBounds();
    if(square) {
      // Centres a square in the clip. For width 20 and height 10, off = (20-10+1)/2 = 5, giving x
      // = 5 and width 10; r.x is replaced by off, not added to it.
      if(r.width > r.height) {
        int off = (r.width-r.height+1) / 2;
        r.width = r.height;
        r.x = off;
      } else
      if(r.height > r.width) {
        int off = (r.height-r.width+1) / 2;
        r.height = r.width;
        r.y = off;
      }
      // Shrinks by one because draw() outlines width+1 by height+1 pixels, and this keeps the
      // outline inside the fill area.
      r.width--;
      r.height--;
    }
    g.fill(r);
    if(square) {
      g.setColor(outline);
      g.draw(r);
      g.setColor(new Color(0, 0, 0, 100));
      // An inner dark ring and a 2x2 light dot near the top-left give the square a bevelled look.
      g.draw(new Rectangle(r.x+1, r.y+1, r.width - 2, r.height - 2));
      g.setColor(new Color(255, 255, 255, 100));
      g.draw(new Rectangle(r.x + 2, r.y + 2, 1, 1));
    }
    else {
      g.setColor(new Color(0, 0, 0, 100));
      g.draw(r);
      g.setColor(new Color(255, 255, 255, 100));
      g.draw(new Rectangle(r.x + 1, r.y + 1, 1, 1));
    }
  }

  //=====================================================================
  public void run() {
    InfiniteLoop il = new InfiniteLoop();
    while(!quit) {
      il.LOOP();
      try {
        synchronized(LOCK) {
          state = !state;
        }
        // An interrupt is caught and ignored here, so only quit ends the loop.
        Thread.sleep(750);
      } catch(Exception x) { }
      try {
        repaint();
      } catch(Exception x) { }
    }
  }
}
