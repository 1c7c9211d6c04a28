package standin;

/**
 * Part of the stand-ins for the RF receiver and the central monitor (see README): reads their
 * command-line options, "--name value" pairs and "--flag" switches.
 */
public class Args {
    private final String[] args;

    public Args(String[] args) {
        this.args = args;
    }

    /** The value after the last "--name", or def. */
    public String get(String name, String def) {
        String v = def;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) v = args[i + 1];
        }
        return v;
    }

    /** Every value given after "--name", in order (an option that may repeat). */
    public java.util.List<String> all(String name) {
        java.util.List<String> v = new java.util.ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) v.add(args[i + 1]);
        }
        return v;
    }

    public int getInt(String name, int def) {
        return Integer.parseInt(get(name, Integer.toString(def)));
    }

    public double getDouble(String name, double def) {
        return Double.parseDouble(get(name, Double.toString(def)));
    }

    public boolean has(String name) {
        for (String a : args) {
            if (a.equals(name)) return true;
        }
        return false;
    }
}
