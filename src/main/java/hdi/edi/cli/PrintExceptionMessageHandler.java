package hdi.edi.cli;

import picocli.CommandLine;

/**
 * Prints only the message of an exception thrown by the command, without its stack trace, to the
 * command's error stream, and returns the exit code for a failed execution.
 */
public class PrintExceptionMessageHandler implements CommandLine.IExecutionExceptionHandler {

    @Override
    public int handleExecutionException(Exception ex, CommandLine commandLine, CommandLine.ParseResult parseResult) {
        commandLine.getErr().println(commandLine.getColorScheme().errorText(ex.getMessage()));
        return commandLine.getCommandSpec().exitCodeOnExecutionException();
    }
}
