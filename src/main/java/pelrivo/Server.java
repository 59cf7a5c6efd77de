package pelrivo;

import pelrivo.layout.About;

import java.io.IOException;

/** Starts the simulator server. */
public final class Server {
    /**
     * Passes the command line argument, if any, to the simulator server.
     */
    public static void main(String[] args) {
        // Only used when at least one argument is given; otherwise null is passed.
        String port = About.arg(args);
        try {
            new pelrivo.simulator.Server(
                    (args.length == 0) ? null : port
                 );
        } catch (IOException e) {
            // On an I/O failure the trace is printed and main returns.
            e.printStackTrace();
        }
    }
}
