package com.rensatec.arch.netty.context.logger;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * This class represents an output stream that buffers written bytes before printing them via the provided logger (flushing the buffer if new line character has been received).
 */
public class LoggerOutputStream extends OutputStream {

    /**
     * Holds a reference to the logger that is used to print the buffered bytes.
     */
    private final Logger logger;

    /**
     * Holds a reference to the log level used to log the buffered bytes.
     */
    private final Level level;

    /**
     * Holds the current contents of the buffer that is printed to the log when flushing.
     */
    private StringBuilder currentLine;

    public LoggerOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;

        currentLine = new StringBuilder();
    }

    @Override
    public void write(int b) throws IOException {
        // Each byte becomes one char, so only single-byte characters come out as written.
        final char newChar = (char) (b & 0xFF);
        if (newChar == '\n') {
            // The newline itself is never stored; a carriage return before it stays in the line.
            flush();
        } else {
            currentLine.append(newChar);
        }
    }

    @Override
    public void flush() throws IOException {
        // Logs even an empty buffer, so a flush straight after a newline writes an empty entry.
        logger.log(level, currentLine.toString());
        currentLine = new StringBuilder();
    }
}
