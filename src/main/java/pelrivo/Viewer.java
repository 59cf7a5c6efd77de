/*
 * Wraps a Screen in an internal frame and caches what the server last sent, so the screen can be
 * rebuilt each time the frame is shown. The frame's component listener calls show and hide, which
 * open or close the screen from the cached channels, rates, view and pause flag. Each public
 * update method first runs show if the frame is visible but not yet marked so, then updates the
 * cache, and forwards to the screen only while visible.
 */
package pelrivo;

import pelrivo.layout.Layout;
import pelrivo.layout.MyInternalFrame;
import pelrivo.net.Address;
import pelrivo.serial.Channel;
import pelrivo.serial.View;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Internal frame showing a screen, caching the server state so the screen can be reopened when the frame is shown.
 */
class Viewer
{
	public final JInternalFrame frame;
	public final Screen screen;
	
	/**
	 * The frame starts 512 wide and 542 tall: the square screen area plus SUPPLEMENT_HEIGHT for
	 * the frame's own decoration.
	 */
	private final int DEFAULT_WIDTH = 512;
	private final int SUPPLEMENT_HEIGHT = 30;
	
	private boolean visible = false;
	
	private Address server = null;
	/**
	 * Cache of last server channels.
	 */
	public Channel[] channels = null;
	/**
	 * Cache of last server simulation duration.
	 */
	private double duration = 0.0;
	/**
	 * Cache of last server simulation frequency.
	 */
	private double frequency = 0.0;
	/**
	 * Cache of last server sphere value.
	 */
	private double sphere = 0.0;
	/**
	 * Last view tuple received from the server.
	 */
	private View view = null;
	/**
	 * User simulation control state.
	 */
	private boolean paused = false;
	
	/**
	 * Create a new viewer.
	 * 
	 * @param screen the screen shown in the viewer's frame.
	 */
	public Viewer(Screen screen)
	{
		this.screen = screen;

		this.frame = new MyInternalFrame(Layout.getTitle(screen.getTitle()), true, true, true, false);

		this.frame.setBackground(Layout.colorSpace);
		this.frame.setForeground(Layout.colorGlobe);

		this.frame.setSize(DEFAULT_WIDTH, DEFAULT_WIDTH + SUPPLEMENT_HEIGHT);
		
		// Hiding on close, rather than disposing, lets componentHidden close the screen while the
		// frame can still be shown again; only close() disposes it.
		this.frame.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		this.frame.addComponentListener(new ComponentAdapter()
		{
		    public void componentShown(ComponentEvent e) { Viewer.this.show(); }
		    public void componentHidden(ComponentEvent e) { Viewer.this.hide(); }
		});
		this.frame.setContentPane(this.screen); 
		this.screen.setBackground(Layout.colorBackground);
	}

	public synchronized boolean visible() { return this.visible; }
	private synchronized void show()
	{
		// Focus is requested on the event thread on every show, even when the frame is already
		// marked visible.
		javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { Viewer.this.screen.requestFocus(); }});
		if(this.visible) return;
		this.visible = true;
		// With no check-in cached there is nothing to open, though the visible flag is still set.
		if(this.channels == null) return;
		screen.open(this.server, this.channels, this.frequency, this.duration, this.sphere);
		if(this.view == null) return;
		screen.view(this.view);
		if(this.paused) return;
		screen.pause(this.paused);
	}
	private synchronized void hide() {
		if(this.visible == false) return;
		this.visible = false;
		if(this.channels == null) return;
		this.screen.close();
	}
	
	public synchronized void checkin(Address host, Channel[] channels, double frequency, double duration, double sphere)
	{
		if(this.frame.isVisible() && !this.visible) this.show();
		// A new channel list first clears the previous one through checkout, closing the screen if
		// it is open.
		if(channels != null) this.checkout();
		this.server = new Address(host);
		this.channels   = channels;
		this.frequency = frequency;
		this.duration   = duration;
		this.sphere         = sphere;
		// A fresh check-in always starts paused until a pause(false) arrives.
		this.paused   = true;
		
		if(!this.visible) return;
		screen.open(host, channels, frequency, duration, sphere);
	}
	
	public synchronized void checkout()
	{ if(this.frame.isVisible() && !this.visible) this.show(); if(this.channels == null) return;
		
		this.channels = null;
		this.duration   = 0.0;
		this.view     = null;
		this.paused   = false;
		if(!this.visible) return;
		this.screen.close();
	}
	public synchronized void remove(int t, int n)
	{
		if(this.frame.isVisible() && !this.visible) this.show();
		if(channels == null) return;
		
		// Matching entries in the cached array are set to null in place, so a later show passes
		// the array with those slots empty.
		for(int i = 0; i < this.channels.length; i++)
			if(this.channels[i] != null && this.channels[i].t == t && this.channels[i].n == n)
			this.channels[i] = null;
		
		if(!this.visible) return;
		
		screen.remove(t, n);
	}
	
	public synchronized void view(View view)
	{
		if(this.frame.isVisible() && !this.visible) this.show();
		if(this.channels == null) return;
		
		this.view = view;
		
		if(!this.visible) return;
		screen.view(view);
	}
	
	public synchronized void pause(boolean pause)
	{
		if(this.frame.isVisible() && !this.visible) this.show();
		if(this.channels == null) return;
		
		this.paused = pause; 
		
		if(!this.visible) return;

		screen.pause(pause);
	}
	
	public synchronized void close()
	{
		// Clearing the cache first closes an open screen before the frame is disposed.
		this.checkout();
		this.frame.dispose();
	}
}
