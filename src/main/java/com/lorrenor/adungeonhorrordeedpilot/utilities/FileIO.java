/*
 * Holds one shared static reader, one static writer, and the position state used in error reports.
 * Callers open a reader from a file path or an Android raw resource, call readLine until it
 * returns null, then call closeReader. Each line read is passed to FileParser.isBracketValid,
 * which uses this class's line counter and start-bracket list to check that curly brackets nest.
 * All state is static, so only one file is tracked at a time, and opening either a reader or a
 * writer resets the shared path and counters.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class FileIO {
    private static String currentPath = "";
    private static String currentLine = "";
    private static BufferedReader reader = null;
    private static PrintStream writer = null;
    private static int currentLineNumber = -1;
    /**
     * Line numbers of still-open '{' lines, used as a stack by FileParser.isBracketValid; anything
     * left here at closeReader is logged.
     */
    private static List<Integer> startBracketLineNumbers = new ArrayList<Integer>();

    public static void openReaderToFileSystem(String path) throws FileNotFoundException {
        // An unclosed previous reader is only logged, then replaced.
        if (reader != null) {
            log("Opening file: " + path);
            log("Reader (" + currentPath + ") has not been closed: " + reader.toString());
        }

        resetFileInfo(path);
        File file = new File(currentPath);
        FileReader fileReader = new FileReader(file);
        FileIO.reader = new BufferedReader(fileReader);
    }

    public static void openReaderToResource(Resources resources, int resourceId) throws FileNotFoundException {
        if (reader != null) {
            log("Opening resource: " + resourceId);
            log("Reader (" + currentPath + ") has not been closed: " + reader.toString());
        }
        resetFileInfo("ResourceID (" + resourceId + ")");
        InputStream inputStream = resources.openRawResource(resourceId);

        FileIO.reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    public static String readLine() throws IOException {
        if (reader != null) {
            // The counter is bumped before reading, so after resetFileInfo sets it to 0 the first
            // line is numbered 1.
            FileIO.currentLineNumber++;
            FileIO.currentLine = reader.readLine();
            if (FileIO.currentLine != null) {
                // Throws IOException out of readLine when a '}' has no matching open bracket.
                FileParser.isBracketValid(FileIO.currentLine);
            }
        }

        return FileIO.currentLine;
    }

    public static void closeReader() {
        try {
            // With no reader this throws, and the catch logs it as never opened; the
            // unclosed-bracket check runs only after a successful close.
            reader.close();
            if (FileIO.startBracketLineNumbers.size() > 0) {
                log("Missing closing bracket from opening near line: " + FileIO.startBracketLineNumbers.get(FileIO.startBracketLineNumbers.size() - 1));
            }
        } catch (Exception ex) {
            log("Reader was never opened:" + currentPath);
        }
        reader = null;
        currentPath = "";

    }

    public static void openWriterToFileSystem(String path) throws FileNotFoundException {
        if (writer != null) {
            log("Writing file: " + path);
            log("Writer (" + currentPath + ") has not been closed: " + writer.toString());
        }
        resetFileInfo(path);
        FileOutputStream file = new FileOutputStream(currentPath);
        FileIO.writer = new PrintStream(file);
    }

    public static void writeLine(String line) {
        if (FileIO.writer != null) {
            // Writing advances the same counter that readLine and logError use.
            FileIO.currentLineNumber++;
            writer.println(line);
        }
    }

    public static void closeWriter() {
        try {
            FileIO.writer.close();
        } catch (Exception ex) {
            log("Writer was never opened:" + currentPath);
        }
        FileIO.writer = null;
        currentPath = "";
    }

    /**
     * Every open method calls this, so opening a writer also clears the reader's path, line
     * counter and bracket stack.
     */
    private static void resetFileInfo(String path) {
        FileIO.currentLine = "";
        FileIO.currentLineNumber = 0;
        FileIO.currentPath = path;
        FileIO.startBracketLineNumbers.clear();
    }

    private static void log(String message) {
        Log.d("ADHD FILEPARSER", message);
    }

    /**
     * Reports the path, line number and last line read; after either close method the path is
     * already cleared.
     */
    public static void logError() {
        String message = "Error in file : " + FileIO.currentPath + "\n";
        message += "Near line; " + FileIO.currentLineNumber + "\n";
        message += "Containing : " + FileIO.currentLine + "\n";
        log(message);
    }

    public static List<Integer> getStartBracketLineNumbers()
    {
        return startBracketLineNumbers;
    }

    public static int getCurrentLineNumber() {
        return currentLineNumber;
    }



}
