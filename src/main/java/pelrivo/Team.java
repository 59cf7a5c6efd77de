/*
 * A hovlet that groups units, shows an icon in the average of their colours, and lists a banner, a
 * details header and up to a limit of unit rows. add tags each added unit with the team title,
 * recomputes the colour and appends a row. Clicking the icon flips the debug state of every unit
 * that reports one. owns asks each unit in turn.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.net.Address;
import pelrivo.serial.Channel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Team extends Hovlet{
	/**
	 * Icon size shared by the team header, unit rows and the session's rows.
	 */
	static final Dimension iconsize=new Dimension(20,11);

	static final int padx=12;
	static final int tabx=30;
	static final int sepy=4;

	private static final int UNIT_DISPLAY_MAX=5;

	/**
	 * Version
	 */
	public final String version;

	/**
	 * Author
	 */
	public final String author;

	/**
	 * Comment
	 */
	public final String comment;

	/**
	 * Stays null until a Unit is added; after that it is the average of the unit colours.
	 */
	Color color=null;

	private final JPanel icon_;

	private final JPanel main_;

	public Team(final String name){ this(name,null,null,null); }

	public Team(final String name,String team_version,String team_author,String team_comment){
		super(name,true,true);

		this.version=team_version;
		this.author=team_author;
		this.comment=team_comment;

		icon.add(icon_=new JPanel(){
			public void paintComponent(Graphics g){
				Dimension size=getSize();
				Layout.drawIcon(g,null,size,color);
			}
		},BorderLayout.CENTER);
		icon_.setToolTipText("Debug " + name);
		icon_.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// debug_state stays true only if every unit with a non-null state is in debug. All
				// such units are then set to its opposite: with one on and one off, all turn on;
				// with all on, all turn off. Units reporting null are skipped in both passes.
				boolean debug_state=true;
				for(int i=0;i<hovlets.length;++i){
					if(hovlets[i] instanceof Unit){
						Boolean b=((Unit)hovlets[i]).getDebugState();
						if(b==null) continue;
							else debug_state=debug_state && b;
					}
				}
				for(int i=0;i<hovlets.length;++i){
					if(hovlets[i] instanceof Unit){
						Unit unit=(Unit)hovlets[i];
						if(unit.getDebugState()==null) continue;
							else unit.setDebugState(!debug_state);
					}
				}
			}
		});

		// Preferred height is the sum of the child heights, as in Session's list panel.
		main_=new JPanel(new GridBagLayout()){
			public Dimension getPreferredSize(){
				final Dimension d=new Dimension();
				for(int i=0;i<getComponentCount();++i)
					d.height+=getComponent(i).getPreferredSize().height;
				return d;
			}
		};

		main_.add(new Banner(),new Constraints(0,0,1,1,1.0,0.0,null));
		// The details header sits in row 1; unit rows start at row 2 + hovlets.length.
		main_.add(new Team_(),new Constraints(0,1,1,1,1.0,0.0,null));

		main_.setOpaque(false);

	/* The sub-panel */
        main.setLayout(new GridBagLayout());
        main.add(main_,new Constraints(0,0,1,1,1.0,1.0,null,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL));
	}

	public boolean add(Hovlet hovlet){
		final boolean added=super.add(hovlet);
		if(!(hovlet instanceof Unit)) return added;

		Unit unit=(Unit)hovlet;
		// Writes the team title into the unit's connect data.
		unit.connect.team=""+title;

	/* Recalculate the color */
		int unit_counter=0,r=0,gr=0,b=0;
		// Integer average of the channels: red (255,0,0) and blue (0,0,255) give (127,0,127).
		for(int i=0;i<hovlets_.length;++i){
			if(hovlets_[i] instanceof Unit){
				Unit u=(Unit)hovlets_[i];
				r+=new Color(u.connect.color).getRed();
				gr+=new Color(u.connect.color).getGreen();
				b+=new Color(u.connect.color).getBlue();
				++unit_counter;
			}
		}
		if(unit_counter>0)
			color=new Color(r/unit_counter,gr/unit_counter,b/unit_counter);
		// A row is added only while there are at most UNIT_DISPLAY_MAX units.
		if(unit_counter<=UNIT_DISPLAY_MAX) main_.add(new Unit_(unit),new Constraints(0,2 + hovlets.length,1,1,1.0,0.0,null));
		return added;
	}


	/**
	 * True as soon as any unit owns the address and channel.
	 */
	boolean owns(Address address,Channel channel){
		for(int i=0;i<hovlets_.length;++i)
			if(hovlets_[i] instanceof Unit && ((Unit)hovlets_[i]).owns(address,channel)) return true;
		return false;
	}

	/**
	 * A real simple header for an internal frame
	 */
	private class Banner extends JLabel{
		Banner(){ setPreferredSize(new Dimension(0,52)); }
	}

	/**
	 * A simple header for the team's color, version, author and comment.
	 */
	private class Team_ extends JPanel{
		final String VERSION = "Version:";
		final String AUTHOR = "Author:";
		final String COMMENT = "Comment:";

		final boolean hasDetails;

		final Dimension icon=Team.iconsize;

		final int padx=12;
		final int tabx=30;

		/**
		 * X offset of the value column from the label column: the label width plus 14.
		 */
		final int tab2;

		final int pady=16;
		final int taby=16;
		final int sepy=2;
		final int tabysuppl=8;

		public Team_(){
			// Without version, author and comment, the header shows only the title.
			this.hasDetails=Team.this.version!=null || Team.this.author!=null || Team.this.comment!=null;
			final FontMetrics fm_bold=Team.this.main.getFontMetrics(Layout.fontMainBold);
			final FontMetrics fm=Team.this.main.getFontMetrics(Layout.fontMain);
			int tab2_width=0;
			int height=0;
		/* Height only: The first line */
			height+=Team.sepy + this.icon.height - 1;
		/* Heights */
			if(Team.this.version!=null){ height+=this.taby; tab2_width=fm_bold.stringWidth(VERSION); }
			// Each present label overwrites tab2_width, so the last present label, in the order
			// version, author, comment, sets the value column.
			if(Team.this.author!=null){ height+=this.taby; tab2_width=fm_bold.stringWidth(AUTHOR); }
			// A comment adds 16 px plus one font height for each line beyond the first.
			if(Team.this.comment!=null){ height+=this.taby + (Layout.lines(Team.this.comment).length - 1)*fm.getHeight(); tab2_width=fm_bold.stringWidth(COMMENT); }
			if(hasDetails){
				// With only a version the height is 4 + 10 + 16 − 8 + 4 = 26.
				height-=this.tabysuppl;
			}
			height+=Team.sepy;

			this.tab2=tab2_width + 14;
			setPreferredSize(new Dimension(0,height));
			setOpaque(false);
		}

		public void paintComponent(Graphics g){
			super.paintComponent(g);

			// The icon is drawn at the same spot as the row icons.
			Layout.drawIcon(g,padx,Team.sepy,icon.width,icon.height,color);

			Font fb=Layout.fontMainBold;
			Font f=Layout.fontMain;

			int y=Team.sepy + icon.height - 1;
			if(!hasDetails){
				g.setFont(f);
				g.drawString(title,padx + tabx,y);
			}
				else{
					if(Team.this.version!=null){
						g.setFont(fb);
						g.drawString(VERSION,padx + tabx,y);

						g.setFont(f);
						g.drawString(Team.this.version,padx + tabx + tab2,y);
						y+=this.taby;
					}
					if(Team.this.author!=null){
						g.setFont(fb);
						g.drawString(AUTHOR,padx + tabx,y);

						g.setFont(f);
						g.drawString(Team.this.author,padx + tabx + tab2,y);
						y+=this.taby;
					}
					if(Team.this.comment!=null){
						g.setFont(fb);
						g.drawString(COMMENT,padx + tabx,y);

						g.setFont(f);
						Layout.drawText(g,Team.this.comment,padx + tabx + tab2,y);
						y+=this.taby;
					}
				}
		}
	}


	/**
	 * An entry showing a unit; clicking it shows the unit.
	 */
	private class Unit_ extends JPanel{
		final Unit unit;
		final Dimension icon=Team.iconsize;
		final int padx=12;
		final int tabx=30;
		final int sepy=4;

		public Unit_(final Unit unit){
			this.unit=unit;
			addMouseListener(new MouseAdapter(){
				public void mouseEntered(MouseEvent e){
					setBackground(Layout.colorBackgroundActive);
					setForeground(Layout.colorForegroundActive);
					setOpaque(true);
				}
				public void mouseExited(MouseEvent e){
					// Restores main_'s colours, which the row sits in.
					setBackground(getParent().getBackground());
					setForeground(getParent().getForeground());
					setOpaque(false);
				}
				public void mouseClicked(MouseEvent e){ unit.show(); }
			});

			setPreferredSize(new Dimension(0,sepy + icon.height - 1 + sepy));
			setFont(Layout.fontMain);
			setOpaque(false);
		}

		public void paintComponent(Graphics g){
			super.paintComponent(g);
			// The unit icon is indented by tabx to x = 42, and its title starts at x = 72.
			Layout.drawIcon(g,padx + tabx,sepy,icon.width,icon.height,new Color(unit.connect.color));
			int y=sepy + icon.height - 1;

			g.drawString(unit.title,padx + tabx + tabx,y);
		}
	}
}
