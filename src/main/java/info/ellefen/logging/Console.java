package info.ellefen.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands and returns their exit code and output.
 */
public final class Console {
    private Console() { }

    /** What a finished shell left: its exit code, standard output and error output. */
    public static final class Result {
        public int exitCode;
        public String output;
        public String error;
    }

    public static final class Runner {
        private Runner() { }

        /** Runs one command line through "sh -c". */
        public static Result exec(String cmd) throws IOException, InterruptedException {
            // "sh -c" runs the whole line as one shell script, so pipes and redirections in cmd
            // work. No input is given, so stdin is closed at once.
            return run(new ProcessBuilder("sh", "-c", cmd), null);
        }

        /**
         * Runs the commands one after another in a single root shell ("su"). Without su the
         * IOException of the start is thrown.
         */
        public static Result exec(String[] cmds) throws IOException, InterruptedException {
            // Each command goes on its own line, so they run one after another in the same root
            // shell. An empty array sends only "exit".
            StringBuilder script = new StringBuilder();
            for (String cmd : cmds) {
                script.append(cmd).append('\n');
            }
            // Without an argument, exit ends su with the status of the last command run, and that
            // becomes Result.exitCode.
            script.append("exit\n");
            return run(new ProcessBuilder("su"), script.toString());
        }

        /** Starts the process, writes input to its stdin, reads stdout and stderr fully and waits for the exit code. */
        private static Result run(ProcessBuilder builder, String input) throws IOException, InterruptedException {
            // Read once per run. While it is null (before Environment.init()), the process keeps
            // the PATH it inherits.
            String path = Environment.path;
            if (path != null) {
                builder.environment().put("PATH", path);
            }
            // Throws IOException when the program cannot be started, for example when there is no
            // su on the PATH.
            final Process process = builder.start();
            final ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
            // stderr is read on its own thread, so a full pipe cannot block the process
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(process.getErrorStream(), errorBytes);
                    } catch (IOException ignored) {
                        // the stream closes with the process; what was read is kept
                    }
                }
            });
            errorReader.start();
            try {
                OutputStream stdin = process.getOutputStream();
                try {
                    if (input != null) {
                        stdin.write(input.getBytes(StandardCharsets.UTF_8));
                        stdin.flush();
                    }
                    // Closing stdin gives the shell end of input. Without it, a shell that reads
                    // its commands from stdin would wait forever, and the read of stdout below
                    // would never end.
                    stdin.close();
                } catch (IOException closedEarly) {
                    // the shell ended before taking its input (e.g. su refused): its exit code and
                    // error output below tell why
                }
                ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
                // Reads until the process closes stdout. Only after that does waitFor run.
                copy(process.getInputStream(), outputBytes);
                Result result = new Result();
                result.exitCode = process.waitFor();
                // The join comes after waitFor, so errorBytes holds all of stderr and the reader's
                // writes are visible here before they are decoded.
                errorReader.join();
                result.output = new String(outputBytes.toByteArray(), StandardCharsets.UTF_8);
                result.error = new String(errorBytes.toByteArray(), StandardCharsets.UTF_8);
                return result;
            } finally {
                // Runs on every path: after a normal return, and when waitFor is interrupted or
                // the read fails.
                process.destroy();
            }
        }

        /**
         * Copies until end of stream and always closes in, even when a read fails.
         */
        private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
    }
}
