package hdi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers shared by the parsers; implement this interface to use them.
 */
public interface Loggers {

    /**
     * Messages about the EDI being parsed (bad envelope, unknown segments) for the user's console.
     */
    Logger ediConsoleLogger = LoggerFactory.getLogger("ediConsole");
}
