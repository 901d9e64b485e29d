/*
 * Static stream helpers. copyTo moves bytes from an input stream to an output stream through a
 * scratch array until end of stream. The two byte-array readers build on copyTo with the 1K buffer
 * to load a whole file or stream into memory. monitorProcessStream starts a background thread that
 * reads one of a child process's output streams line by line into a logger named by the caller.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IOUtil
{
    public static final int BIG_TRANSFER_BUFFER = 128 * 1024; // 128K
    public static final int SMALL_TRANSFER_BUFFER = 1024; // 1K


    public static final int copyTo(InputStream inputStream,
                                   OutputStream outputStream) throws IOException
    {
        return copyTo(inputStream, outputStream, BIG_TRANSFER_BUFFER);
    }

    public static final int copyTo(InputStream inputStream,
                                   OutputStream outputStream, int bufSize) throws IOException
    {
        int totalBytes = 0;
        byte[] byteBuffer = new byte[bufSize];
        boolean doneCopyingFlag = false;

        // Only a read result of -1 ends the loop; a read of 0 bytes just loops again. The total is
        // an int, so a copy of more than Integer.MAX_VALUE bytes wraps to a negative count.
        while (doneCopyingFlag == false)
        {
            int bytesRead = inputStream.read(byteBuffer);
            if (bytesRead < 0)
            {
                doneCopyingFlag = true;
            }
            else
            {
                outputStream.write(byteBuffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
        }
        return totalBytes;
    }

    public static byte[] getFileDataInBytes(String file) throws IOException
    {
        byte[] data = null;
        // A null path yields null instead of an exception. Any other path must pass
        // FileUtil.isValidFilePath before a stream is opened.
        if (file == null)
        {
            return data;
        }

        if(!FileUtil.isValidFilePath(file))
        {
            throw new IOException("Invalid access to :" + file);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream fin = new FileInputStream(file);
        IOUtil.copyTo(fin, out, IOUtil.SMALL_TRANSFER_BUFFER);
        fin.close();
        data = out.toByteArray();
        return data;
    }
    
    /**
     * Reads until end of stream but leaves the stream open, so the caller must close it.
     */
    public static byte[] getByteData(InputStream in) throws IOException
    {
        byte[] data = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copyTo(in, out, IOUtil.SMALL_TRANSFER_BUFFER);
        data = out.toByteArray();
        return data;
    }

    /**
     * Reading keeps the child from stalling once its pipe buffer fills. The thread is named from
     * monitorName, a space and stdout or stderr. It ends at end of stream, or after an
     * IOException, which it logs as a warning.
     */
    public static void monitorProcessStream(final String monitorName, final Process process, final boolean stdout)
    {
        final String streamName = stdout? "stdout" : "stderr";
        final InputStream stream = stdout? process.getInputStream() : process.getErrorStream();
        final JVueLogger logger = JVueLogger.getJVueLogger(monitorName);
        (new Thread(monitorName + ' ' + streamName)
        {
            public void run()
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line = reader.readLine();
                    while (line != null)
                    {
                        if(stdout)
                        {
                            logger.error(line);
                        }
                        else
                        {
                            logger.info(line);
                        }
                        line = reader.readLine();
                    }
                }
                catch(IOException e)
                {
                    logger.warn("Stopped reading " + streamName + " for process " + process);
                }
            }
        }).start();
    }

}
