// Stand-in for the platform's log factory: writes to stderr, filling {} placeholders; a trailing Throwable prints its stack.
package kd.bos.logging;

public class LogFactory {

    private static final boolean DEBUG = Boolean.getBoolean("kd.log.debug");

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void debug(String msg, Object... args) {
                if (DEBUG) {
                    write("DEBUG", msg, args);
                }
            }

            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[]{e});
            }

            public void warn(Throwable e) {
                write("WARN", String.valueOf(e), new Object[]{e});
            }

            public boolean isDebugEnabled() {
                return DEBUG;
            }

            // Info logging is fixed as enabled in this stub, unlike the platform's log, whose
            // enabled levels come from its logging configuration.
            public boolean isInfoEnabled() {
                return true;
            }

            private void write(String level, String msg, Object[] args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                String text = String.valueOf(msg);
                int argIdx = 0;
                int from = 0;
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
                    sb.append(text, from, at).append(args[argIdx++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                Throwable t = args != null && args.length > argIdx && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                synchronized (System.err) {
                    System.err.println(sb);
                    if (t != null) {
                        t.printStackTrace(System.err);
                    }
                }
            }
        };
    }
}
