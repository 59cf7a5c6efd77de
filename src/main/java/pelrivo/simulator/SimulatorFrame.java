/*
 * Shows the simulator's address, connected unit and control clients, team count, game state, time
 * and tick rate in an internal frame, and closes the simulator when the frame is disposed. The
 * simulator calls the update methods from network and timer threads. Each method posts its label
 * change with invokeLater, so the Swing components are touched only on the event thread. The
 * simulator sets duration, so the state label can show when the game is complete.
 */
package pelrivo.simulator;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyInternalFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class SimulatorFrame extends MyInternalFrame {
	
	private JLabel
	labelChannels = null,
	labelControls = null,
	labelState = null,
	labelTime = null;

	/**
	 * Game length from the simulator; a time equal to it shows as Complete.
	 */
	public double duration = 0;
	
	private final Simulator to_close;
	
	SimulatorFrame(String host, Simulator to_close) {
		super(Layout.getTitle("Simulator"), false, false, false, false);
		this.to_close = to_close;

		setSize(Layout.BROWSER_WIDTH, Layout.SIMULATOR_HEIGHT);
		
		Container c = getContentPane();
		c.setLayout(new GridBagLayout());
		
		int inset = 12, inset_left = inset + 30;
		int b = 8;
		
		JPanel p1;
		// Banner panel with a fixed preferred height of 40 pixels that redraws the title banner on
		// each paint.
		c.add(p1 = new JPanel() {
			public Dimension getPreferredSize() {
				return new Dimension(0, 40);
			}
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				Layout.drawBanner(g, getSize(), "Simulator", "Pelrivo 1.4", false);
			}
		}, new Constraints(0, 0, 2, 1, 1.0, 0, new Insets(0, 0, 10, 0)));
		p1.setSize(p1.getPreferredSize());
		
		JLabel l1 = null;
		c.add(new JLabel("Network Address:"), 
			new Constraints(0, 2, 1, 1, 0, 0, new Insets(0, inset_left, b-2, 0)));
		c.add(l1 = new JLabel(host), 
			new Constraints(1, 2, 1, 1, 0, 0, new Insets(0, inset, b-2, 0)));
		l1.setFont(Layout.fontUser);
		c.add(new JLabel("Connected:"), 
			new Constraints(0, 3, 1, 1, 0, 0, new Insets(0, inset_left, 0, 0)));
		c.add(labelChannels = new JLabel(""), 
			new Constraints(1, 3, 1, 1, 1.0, 0, new Insets(0, inset, 0, 0)));
		c.add(labelControls = new JLabel(""), 
			new Constraints(1, 4, 1, 1, 1.0, 0, new Insets(0, inset, 0, 0)));
		labelChannels.setFont(Layout.fontUser);
		labelControls.setFont(Layout.fontUser);

		
		// Empty filler label between the connection rows and the status bar.
		c.add(new JLabel(), new Constraints(0, 5, 3, 1, 0, 1, new Insets(0, 0, 0, 0)));
		
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.setOpaque(false);
		p2.add(labelState = new JLabel(),
			new Constraints(0, 0, 1, 1, 1.0, 0, new Insets(0, 0, b, 0)));
		p2.add(labelTime = new JLabel(),
			new Constraints(1, 0, 1, 1, 1.0, 0, new Insets(0, 0, b, 0)));
		labelState.setBackground(getBackground().darker());
		labelState.setForeground(Layout.colorForeground);
		labelState.setOpaque(true);
		labelState.setFont(Layout.fontBold);
		labelState.setHorizontalAlignment(SwingConstants.RIGHT);
		labelState.setPreferredSize(new Dimension(0, 20));
		labelTime.setBackground(getBackground().darker());
		labelTime.setForeground(Layout.colorForeground);
		labelTime.setOpaque(true);
		labelTime.setFont(Layout.fontBold);
		labelTime.setHorizontalAlignment(SwingConstants.LEFT);
		labelTime.setPreferredSize(new Dimension(0, 20));
		c.add(p2, new Constraints(0, 6, 3, 1, 0, 0, new Insets(0, 0, 0, 0)));
	}
	
	/**
	 * Closing the frame closes the simulator too, which says bye to every client.
	 */
	public void dispose() {
		to_close.close();
		super.dispose();
	}
	
	/**
	 * The checks run in order, so an initialized game always reads Initialized, and a paused or
	 * running game at its duration reads Complete. For example, state 2 with time 60 and duration
	 * 60 shows Complete.
	 */
	public void updateLabel(final int state, final double time, final double hertz) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				labelState.setText((
						(state == 0) ? "Initialized" :
						(time == duration) ? "Complete" :
						(state == 1) ? "Paused" :
						(state == 2) ? "Running" :
						"???") + "   -   "); 
				labelTime.setText((state == 0) ? "Game open" :
					Layout.getTimeString(time) + "    " + Layout.getHertzString(hertz));
			}
		});
	}

	/**
	 * Counts distinct team ids on the caller's thread: channels on teams 1, 1 and 2 give three
	 * unit clients and two teams.
	 */
	public void updateChannels(final Channel[] channels) {
		Vector v = new Vector();
		int teams = 0;
		for (int i = 0; i < channels.length; i++) {
			if (!(v.contains(""+channels[i].t))) {
				v.addElement(""+channels[i].t);
				teams++;
			}
		}
		final int finalTeams = teams;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				labelChannels.setText(
						Layout.getNumbered(channels.length, "Unit Client") + "  -  " +
						Layout.getNumbered(finalTeams, "Team"));
			}
		});
	}
	
	public void updateControls(final Control[] controls) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				labelControls.setText(Layout.getNumbered(controls.length, "Control Client"));
			}
		});
	}
}
