package cbsw.gui;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

// Stores the frame's screen position in the preferences, keyed by the frame name
public class FrameMovedListener extends ComponentAdapter
{
    Preferences prefs;
  
    public FrameMovedListener(Preferences prefs)
    {
        this.prefs = prefs;

    }// FrameMovedListener(Preferences)
    
    @Override
    public void componentMoved(ComponentEvent e)
    {
        // Without preferences, moves are not recorded.
        if(this.prefs == null) return;
        // Only frames can be tracked; any other component fails this cast.
        JFrame frame = (JFrame) e.getComponent();
        Point framePos = frame.getLocationOnScreen();
        String name = frame.getName();
        // The frame name forms the key, so unnamed frames are not stored.
        if(name == null) return;
        // For example, a frame named "main" is saved under "main.x" and "main.y".
        this.prefs.putInt(name+".x",framePos.x); 
        this.prefs.putInt(name+".y",framePos.y);
    }//componentMoved(ComponentEvent) 
}//class FrameMovedListener
