/*
 * Debug helpers that log timestamped messages, stack traces and elapsed times, and dump or reload
 * arrays and text lines through files. Logging and timing honor the static m_enabled flag, which
 * starts true. The timer keeps one shared start time in a static field, so timerStart or
 * timerRestart must come before timerPrint, and overlapping timings overwrite each other. File
 * helpers log or drop I/O errors instead of throwing, and the binary writers and readers pair up
 * by format.
 */
package ralradex.tools;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class RxDebug {


    private RxDebug() {

    }

    /**
     * Starts true, and enableDebug only sets it true again; print(LinkedList) and the dump and
     * file methods do not check it.
     */
    private static Boolean m_enabled = true;

    public static void enableDebug() {
        m_enabled = true;
    }

    public static void print(String print) {
        if (!m_enabled)
            return;

        // A new SimpleDateFormat per call means concurrent callers never share one; the stamp has
        // millisecond precision.
        String DATE_FORMAT_NOW = "HH:mm:ss:SSS";

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

        RxLogWriter.LOG.debug("Debug " + sdf.format(cal.getTime()) + " :  " + print);
    }

    public static void print(LinkedList<Point> points) {
        // Logs one line per point regardless of m_enabled, then a newline entry.
        for (Point p : points) {
            RxLogWriter.LOG.debug(String.format(" (%d, %d)", p.x, p.y));
        }
        RxLogWriter.LOG.debug("\n");
    }

    public static void printTrace() {
        if (!m_enabled)
            return;

        try {
            // Throwing and catching a fresh exception hands the current stack trace to the
            // logger's catching method.
            throw new Exception("DEBUG");
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    private static long m_startTime;

    public static void timerStart() {
        if (!m_enabled)
            return;
        // One start time shared by all timer calls and threads.
        m_startTime = System.nanoTime();
    }

    public static void timerPrint(String msg) {
        if (!m_enabled)
            return;
        long end = System.nanoTime();

        long elapsed = end - m_startTime;
        // Integer division truncates: 2,999,999 ns logs as 2 ms.
        long ms = elapsed / 1000000;
        RxLogWriter.LOG.debug(msg + ": elapsed " + ms + " ms");
    }

    public static void timerPrint() {
        timerPrint("DebugTimer");
    }

    public static void timerRestart() {
        timerRestart("DebugTimer");
    }

    public static void timerRestart(String msg) {
        if (!m_enabled)
            return;
        // Logs the lap before resetting, so each restart reports the time since the previous start
        // or restart.
        timerPrint(msg);
        m_startTime = System.nanoTime();
    }

    public static void dumpArray(int[] data, String file, String desc) {
        PrintWriter out = null;
        try {
            // A file that cannot be opened throws FileNotFoundException, which the catch below
            // drops without logging.
            out = new PrintWriter(file);
            // An empty desc omits the BEGIN and END lines; values are written as comma-terminated
            // text on one line, and END follows directly after the last comma.
            if (!desc.isEmpty())
                out.println("-BEGIN- " + desc);
            for (int i = 0; i < data.length; ++i) {
                out.print(data[i] + ",");
            }
            if (!desc.isEmpty())
                out.println("-END- " + desc);
        } catch (IOException e) {

        } finally {
            if (out != null)
                out.close();
        }
    }

    public static void dumpArray(short[] data, String file, String desc) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            if (!desc.isEmpty())
                out.println("-BEGIN- " + desc);
            for (int i = 0; i < data.length; ++i) {
                out.print(data[i] + ",");
            }
            if (!desc.isEmpty())
                out.println("-END- " + desc);
        } catch (IOException e) {

        } finally {
            if (out != null)
                out.close();
        }

    }

    public static void dumpArray(short[][] data, String file) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            // One output line per row, each value followed by a comma.
            for (int i = 0; i < data.length; ++i) {
                short[] d = data[i];
                for (int j = 0; j < d.length; ++j) {
                    out.print(d[j] + ",");
                }
                out.println();
            }

        } catch (IOException e) {

        } finally {
            if (out != null)
                out.close();
        }

    }

    public static void writeToFile(String filename, int[] buffer) {
        FileOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " buf.length: " + buffer.length);
            out = new FileOutputStream(filename);
            for (int i = 0; i < buffer.length; ++i) {
                // write(int) stores only the low 8 bits of each value, so 300 is written as 44 and
                // the file holds one byte per element.
                out.write(buffer[i]);
            }

        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }

        try {
            if (out != null) {
                // Flush and close also run after a failed write; errors while closing are dropped.
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
        }
    }

    public static void writeToFile(String filename, byte[] buffer) {
        FileOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " buf.length: " + buffer.length);
            out = new FileOutputStream(filename);
            out.write(buffer);
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }

        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
        }
    }


    public static void writeToFile(String filename, short[] buffer) {
        ObjectOutputStream out = null;
        try {
            RxLogWriter.LOG.debug("writeToFile: " + filename + " length: " + buffer.length);
            out = new ObjectOutputStream(new FileOutputStream(filename));
            for (int i = 0; i < buffer.length; ++i) {
                // Each short is widened to a 4-byte int after the object-stream header;
                // readFromFile with a short[] reads this format back.
                out.writeInt(buffer[i]);
            }
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }

        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
        }


    }

    public static void readFromFile(String filename, int[] buffer) {
        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(new FileInputStream(filename));
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = in.readInt();
            }


        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        try {
            if (in != null)
                in.close();
        } catch (IOException ex) {
        }
    }

    public static void readFromFile(String filename, short[] buffer) {
        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(new FileInputStream(filename));
            for (int i = 0; i < buffer.length; ++i) {
                // The narrowing cast keeps the low 16 bits, restoring the values written by the
                // short[] writer.
                buffer[i] = (short) in.readInt();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }


        try {
            if (in != null)
                in.close();
        } catch (IOException ex) {
        }
    }

    public static void writeToFile(String filename, ArrayList<String> pData) {
        try {
            // Strings are written as they are, with no separator added, so readFromFile splits
            // them back only where they contain line breaks.
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            for (String s : pData) {
                out.write(s);
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    public static ArrayList<String> readFromFile(String filename) {
        ArrayList<String> pData = new ArrayList<String>();

        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));

            String line = new String();

            // readLine strips line terminators; after an error, the lines read so far are still
            // returned.
            while ((line = in.readLine()) != null) {
                pData.add(line);
            }
            in.close();
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }

        return pData;
    }


}
