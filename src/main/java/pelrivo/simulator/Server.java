package pelrivo.simulator;

import pelrivo.layout.Ansi;
import pelrivo.layout.Layout;
import pelrivo.net.Address;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.Serial;
import pelrivo.serial.US;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimerTask;

/**
Administrative network server which handles connections and dispatches them
to {@link Simulator} instances. This server may manage multiple simulators, 
distinguishing them with a 4 character hash. If none is supplied by the client
one is chosen by the server.<p>
Simulators without any clients are put in a recycle bin and discarded once
they have been there longer than {@code KEEP_IN_TRASH} milliseconds.
@version 1.4 (2021.01.28)
*/
public class Server extends pelrivo.net.Server
{
/** Active simulators. */
private Hashtable<String, Simulator> simulators = new Hashtable<>();

/** For cleaning out unused simulators. */
private Hashtable<String, Date> recycle = new Hashtable<>();

/** Time keep before discarding. */
private static long KEEP_IN_TRASH = 0;

/** Refresh timer. */
private java.util.Timer timer = null;

/** Cached host name. */
private final String canonical;

/** Print the header on the first refresh, later only on ANSI terminals. */
private boolean firsttime = true;

/** Server time stamp format. */
private SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy.MM.dd_HH:mm:ss]");

/**
Handles a new connection to this server. Opens the simulator named by the
hash of the connect message, creating it if needed, and starts the refresh
timer if it is not running.
@param address address of the connecting party.
@param message the received message.
@param socket the open socket.
*/
public void connection(Address address, String message, Socket socket)
{
    //----------
    // Add simulator for pelrivo client
    
    Serial usSerial = US.deserialize(message);
    
    if(usSerial instanceof US.Connect)
    {
        US.Connect connect = (US.Connect)usSerial;
        
        // An empty hash asks the server to pick one; drawing repeats until the hash is not held by
        // a running simulator.
        if(connect.hash.equals("")) do { connect.hash = random(); }
        while(simulators.containsKey(connect.hash));
        
        Simulator simulator = simulators.get(connect.hash);
        
        // A known hash joins the existing simulator, so clients that give the same hash share one
        // game.
        if(simulator == null)
        {
            simulator = new Simulator(this);
            simulators.put(connect.hash, simulator);
        }
        
        // A message is tried as a unit client connect and then as a control client connect;
        // whichever matches attaches the socket.
        simulator.connect(connect, address, socket);
    }
    
    //----------
    // Add simulator for control client.

    Serial csSerial = CS.deserialize(message);
    
    if(csSerial instanceof CS.Connect)
    {
        CS.Connect connect = (CS.Connect)csSerial;
        
        if(connect.hash.equals("")) do { connect.hash = random(); }
        while(simulators.containsKey(connect.hash));
        
        Simulator simulator = simulators.get(connect.hash);
        
        if(simulator == null) 
        {
            simulator = new Simulator(this);
            simulators.put(connect.hash, simulator);
        }
        
        simulator.connect(connect, address, socket);
    }

    //----------
    
    if(!simulators.isEmpty() && timer == null)
    {
        timer = new java.util.Timer("Pelrivo Server Refresh Timer");
        
        timer.schedule
        (
            new TimerTask()
            {
                private String printed = "";
                
                public void run()
                {
                    //----------
                    // Discard old entries.

                    for(String hash: new ArrayList<>(recycle.keySet()))
                    {
                        long value = recycle.get(hash).getTime();
                        
                        // An entry is discarded once its age exceeds KEEP_IN_TRASH; with the value
                        // 0, any simulator found in the bin is discarded on the next tick after it
                        // was put there.
                        if(new Date().getTime() - value > KEEP_IN_TRASH)
                        {
                            //----------
                            // Physically destroy the simulator.
                            
                            Simulator simulator = simulators.get(hash);
                            
                            // Closing runs on its own thread so that a slow close does not hold up
                            // the timer tick or the other entries.
                            new Thread("Pelrivo Server -remove- #" + hash)
                            {
                                public void run() { simulator.close(); }
                            }
                            .start();
                            
                            // Under the lock that refresh holds, so a refresh never meets a
                            // hash whose simulator is already gone.
                            synchronized(Server.this)
                            {
                                simulators.remove(hash);
                                recycle.remove(hash);
                            }
                            
                            if(simulators.isEmpty())
                            {
                                // When the last simulator is gone the timer stops itself; the next
                                // connection creates a fresh timer.
                                if(timer != null) 
                                {
                                    timer.cancel();
                                    timer.purge();
                                    timer = null;
                                    
                                    // Prints the empty "Standby." status once the timer is gone,
                                    // since no further ticks will print it.
                                    refresh();
                                }
                            }
                        }
                    }
                    
                    //----------
                    // Refresh every second.
                    
                    // The formatter is shared with refresh, so it is used under the lock refresh holds.
                    String stamp;
                    synchronized(Server.this) { stamp = dateFormat.format(new Date()); }

                    // The task fires every 100 ms, but the status is printed only when the
                    // formatted stamp changes, which happens at most once per second since the
                    // format stops at seconds.
                    if(!stamp.equals(printed)) refresh();
                    printed = stamp;
                }
            }, 0, 100
        );
        
        // Prints the status at once instead of waiting for the first tick.
        refresh();
    }
}

/**
Returns a random hash string.
@return a 4 character hash of lower case letters.
*/
private static String random()
{
    // Each character is 97 plus a value from 0 to 24, a lower case letter, so the result always
    // has 4 characters.
    return 
        ((char)(97 + (int)(Math.random() * 25.0))) + "" +
        ((char)(97 + (int)(Math.random() * 25.0))) + "" +
        ((char)(97 + (int)(Math.random() * 25.0))) + "" +
        ((char)(97 + (int)(Math.random() * 25.0))) + "";
}

/**
Creates a new server on the default port.
The refresh timer starts when the first client connects.
@exception IOException if any should occur.
*/
public Server() throws IOException
{
    this(1234);
}

/**
Creates a new server.
The refresh timer starts when the first client connects.
@param port the port number or use {@code -1} for default.
@exception IOException if any should occur.
*/
public Server(int port) throws IOException
{
    // A port of -1, as given by parse for missing or unreadable text, selects 1234.
    super(port == -1 ? 1234 : port);
    
    // Lets the base server accept more than one connection.
    this.multiple = true;
    
    //----------
    // Local host.
    
    canonical = InetAddress.getLocalHost().getCanonicalHostName();

    //----------
    // Close all simulators on shutdown.
    
    Runtime.getRuntime().addShutdownHook
    (
        new Thread("Pelrivo Bye Hook")
        {
            public void run()
            {
                // On shutdown every remaining simulator is closed before the farewell line is
                // printed.
                for(Simulator simulator: new ArrayList<>(simulators.values()))
                {
                    simulator.close();
                }
 
                System.out.println("\nBye.");
            }
        }
    );
    
    refresh();
}

/**
Creates a new server.
The refresh timer starts when the first client connects.
@param text the port number or use {@code null} for default.
@exception IOException if any should occur.
*/
public Server(String text) throws IOException
{
    this(parse(text));
}

private static int parse(String text)
{
    if(text != null && text.startsWith(":"))
    {
        // Both ":5000" and "5000" give 5000; text that is not a number gives -1, the default.
        try { return Integer.parseInt(text.substring(1)); }
        catch(NumberFormatException exception) { return -1; }
    }
    else if(text != null)
    {
        try { return Integer.parseInt(text); }
        catch(NumberFormatException exception) { return -1; }
    }
    else return -1;
}

/**
Outputs a summary of the current status of the server and its simulators.
*/
public synchronized void refresh()
{
    // Without an ANSI terminal the header is printed only once; with one, the screen is cleared
    // and the header redrawn on every refresh.
    if(firsttime || Ansi.terminal)
    {
        if(Ansi.terminal)
        {
            System.out.println(Ansi.clear() + Ansi.home());
        }
        
        Address address = getAddress();
        
        String text = address.toString();
        // Shows the cached canonical host name in place of the address's own host name.
        String temp = text.replace(address.getHostName(), canonical);
        
        System.out.println("Pelrivo Server at '" + temp + "' at " + text + "");
        System.out.println("Version 1.4 (2021.01.28)");
        System.out.println();
        System.out.println("Press 'Ctrl-C' to quit.");
        
        firsttime = false;
    }
    
    List<String> list = new ArrayList<String>(simulators.keySet());
    Collections.sort(list);
    
    if(list.isEmpty())
    {
        System.out.println();
        System.out.println("[]");
        System.out.println("Standby.");
    }
    else
    {
        System.out.println();
        System.out.println(dateFormat.format(new Date()));
        
        for(String hash : list)
        {
            Simulator simulator = simulators.get(hash);
            
            int n = simulator.getNumberOfChannels();
            int m = simulator.getNumberOfControls();
        
            if(n == 0 && m == 0)
            {
                if(!recycle.containsKey(hash))
                {
                    // The first time a simulator is seen with no unit and no control clients, it
                    // is stamped for the recycle bin; later refreshes keep the original stamp so
                    // its age keeps growing.
                    recycle.put(hash, new Date());
                }
            }
            else if(recycle.containsKey(hash))
            {
                // A simulator that regains a client leaves the bin, so it is not discarded while
                // in use.
                recycle.remove(hash);
            }
        
            int state = simulator.getState();

            double time = simulator.getTime();
            double duration = simulator.getDuration();
            double hz = simulator.getHertz();
            
            String timeString = Layout.getTimeString(time);
            
            // Checks run in order: state 0 reads "Initialized" before "Complete", and a time equal
            // to the duration reads "Complete" whatever the paused or running state.
            String text1 =
            (
                (state == 0 ? "Initialized" : (
                (time == duration ? "Complete" : (
                (state == 1 ? "Paused" : (
                (state == 2 ? "Running" : ("???")
                )))))))
            ) + " - ";
            
            String text2 = 
            (state == 0 ?
                "Game open" : (
                    timeString.substring(0, timeString.length() - 2) + " " +
                    Layout.getHertzString(hz)
                )
            );
            
            String text3 = Layout.getNumbered(n, "Unit Client");
            String text4 = Layout.getNumbered(m, "Control Client");
            
            // Each row has fixed column widths, 12 for the hash padded with dots and 17, 20 and 25
            // for the texts, so the columns line up.
            System.out.print("#" + fix(hash, 12, '.') + "   ");
            System.out.print(fix(text3, 17));
            System.out.print(fix(text4, 20));
            System.out.print(fix(text1 + text2, 25));

            System.out.println();
        }
    }
}

/**
Returns a default trace string.
@param trace array of trace elements.
@return the string version or {@code []}.
*/
static String trace(StackTraceElement[] trace)
{
    // An empty trace gives "[]"; otherwise each element is followed by a newline.
    if(trace.length == 0) return "[]";
    
    String string = "";
    
    for(int i = 0; i < trace.length; i++)
    {
        string += trace[i] + "\n";
    }
    
    return string;
}

/**
Pads or truncates a string to a particular length.
@param s the string to fix.
@param n the length to fix it to.
@return the fixed string.
*/
private static String fix(String s, int n)
{
    return fix(s, n, ' ');
}

/**
Pads or truncates a string to a particular length.
@param s the string to fix.
@param n the length to fix it to.
@param fill fill character.
@return the fixed string.
*/
private static String fix(String s, int n, char fill)
{
    // Padding n fill characters first makes the string at least n long, so the substring never
    // fails; for example "ab" with n 4 gives "ab  " and "abcdef" gives "abcd".
    for(int i = 0; i < n; i++) s += fill;
    s = s.substring(0, n);
    return s;
}

}
