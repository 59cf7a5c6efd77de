/*
 * Wraps an inner simulator, fixing its address and optional frame at construction and forwarding
 * queries, options and state changes to it. A port given as ":n" or "n" selects that port, and
 * anything else leaves the choice to the inner simulator. main runs a standalone simulator that is
 * headless when no display exists, with a shutdown hook that closes it.
 */
package pelrivo;

import pelrivo.layout.About;
import pelrivo.net.Address;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JInternalFrame;

/**
 * <b>Simulator</b> is a wrapper for the
 * pelrivo.simulator.Simulator class.
 */
public final class Simulator{
	/**
	 * Set to the most recently constructed simulator that has no frame.
	 */
	static Simulator headless_simulator=null;

	/**
	 * Cleared by main when the environment is headless, which suppresses window setup and enables
	 * console output.
	 */
	private static boolean VISIBLE=true;

	pelrivo.simulator.Simulator simulator=null;

	public static final int DEFAULT_PORT=1234;

	public final String address;

	/**
	 * May contain the <b>frame</b> object.
	 */
	final JInternalFrame frame;

	public static void main(String[] args){
		VISIBLE=!GraphicsEnvironment.isHeadless();
		if(VISIBLE){
			Application.setTitle("Pelrivo");
			Application.setBounds();
		}

		final String arg=About.arg(args);
		// With no arguments null is passed, so parse returns −1 and the inner simulator picks its
		// own port.
		final Simulator simulator=new Simulator(args.length==0?null:arg,VISIBLE);
		// The hook closes the simulator on any JVM exit, including Ctrl-C.
		Runtime.getRuntime().addShutdownHook(new Thread("Pelrivo Bye Hook"){
			public void run(){
				simulator.close();
				if(!VISIBLE) System.out.println("\nBye.");
			}
		});

		if(!VISIBLE){
			final String address=simulator.address;
			String hostname="";
			try{ hostname=InetAddress.getLocalHost().getCanonicalHostName(); }
			catch(UnknownHostException e){ /* ignore */}
			// Swaps the host part of the address for the local canonical host name for display.
			final String pelrivo_address=address.replace(new Address(address).getHostName(),hostname);
			System.out.println("Pelrivo Simulator at '"+pelrivo_address+"' at "+address+"");
			System.out.println("Version 1.4 (2021.01.28)");
			System.out.println();
			System.out.println("Press 'Ctrl-C' to quit.");
		}

		if(simulator.frame!=null) simulator.frame.setVisible(true);
	}

	/**
	 * A port of −1 means no explicit port.
	 */
	public Simulator(){ this(-1,true); }
	public Simulator(int port){ this(port,true); }
	public Simulator(boolean visible){ this(-1,visible); }

	/**
	 * @param port The port number
	 */
	public Simulator(int port,boolean visible){
		// The int is turned into text and parsed again, so −1 gives "-1", which parse returns as
		// −1, the default.
		this(""+port,visible);
		if(this.frame!=null) this.frame.setVisible(visible);
	}

	/**
	 * A negative port from parse selects the inner simulator's constructor without a port.
	 */
	Simulator(String ip_port,boolean visible){
		final int port=parse(ip_port);
		if(port<0)
			this.simulator=new pelrivo.simulator.Simulator(visible);
			else this.simulator=new pelrivo.simulator.Simulator(visible,port);
		this.address=simulator.address;
		this.frame=simulator.frame;
		if(frame==null) headless_simulator=this;
	}

	/**
	 * Examples: ":1234" and "1234" give 1234; "host:1234", non-numeric text or null give −1.
	 */
	private static int parse(String ip_port){
		if(ip_port!=null && ip_port.startsWith(":"))
			try{ return Integer.parseInt(ip_port.substring(1)); }
			catch(NumberFormatException n_f_e){ return -1; }
		else if(ip_port!=null)
			try{ return Integer.parseInt(ip_port); }
			catch(NumberFormatException n_f_e){ return -1; }
		return -1;
	}

	int getNumberOfChannels(){ return simulator.getNumberOfChannels(); }

	int getNumberOfControls(){ return simulator.getNumberOfControls(); }

	int getState(){ return simulator.getState(); }

	double getTime(){ return simulator.getTime(); }

	double getDuration(){ return simulator.getDuration(); }

	double getHertz(){ return simulator.getHertz(); }

	public void set(String option_key,String option_value){ this.simulator.set(option_key,option_value); }

	/**
	 * Whole numbers are sent without a fraction, so 2.0 becomes "2" while 2.5 stays "2.5".
	 */
	public void set(String option_key,double value){ this.simulator.set(option_key,value==Math.round(value)?""+(int)value : ""+value); }

	public String get(String option_key){ return this.simulator.get(option_key); }

	public double option(String option_key){ return this.simulator.option(option_key); }

	public void state(int state){ this.simulator.state(state); }

	public void close(){ this.simulator.close(); }

	/**
	 * Does nothing for a headless simulator that has no frame.
	 */
	public void locate(int x,int y){ if(frame!=null) frame.setLocation(x,y); }

	public int state(){ return this.simulator.state(); }

	public double time(){ return this.simulator.time(); }

	public boolean complete(){ return this.simulator.complete(); }
}
