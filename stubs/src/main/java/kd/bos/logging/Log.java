// Stand-in for the platform: a logger; errors go to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Exception ex) {
        error(message + " (" + ex + ")");
    }
}
