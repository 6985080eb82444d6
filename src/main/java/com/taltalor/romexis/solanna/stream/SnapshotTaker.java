/*
 * Captures still images for the stream and reports the results to Listener callbacks. Images come
 * either from an in-process image provider or from downloading each snapshot URL of a stream
 * source over HTTP. Provider snapshots are taken synchronously and saved as PNG under the temp
 * directory. They are reported twice: first with the image, then with the file name. URL snapshots
 * are started one per URL through HttpRetriever and finish in its callback, which reports success
 * or failure and counts down a latch in TakerAsyncParams. That latch lets takeFromAndWait block
 * until every URL has answered or ten seconds pass.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapshotTaker {


    /**
     * Callbacks for snapshot results. The image variant has an empty default, so listeners that
     * only handle URL snapshots need not implement it. The file name variant receives a null URL
     * for provider snapshots.
     */
    public interface Listener {

        default void snapshotTaken(SnapshotTaker parent, RenderedImage image) {
        }

        void snapshotTaken(SnapshotTaker parent,
                String snapshotUrl, String filename);

        void snapshotFailed(SnapshotTaker parent,
                String snapshotUrl, String filename,
                int responseCode, String message);
    }


    private static final Logger logger =
            LogManager.getLogger(SnapshotTaker.class);


    /**
     * Per-batch state shared between the caller and the asynchronous retrieval callbacks: a latch
     * counted down once per finished URL, and a count of URLs answered with HTTP 200.
     */
    protected class TakerAsyncParams {

        private final CountDownLatch m_urlTakingLatch;
        private int m_successCount;


        protected TakerAsyncParams(int snapshotUrlCount) {
            // The count should equal the number of callbacks expected. Otherwise await either
            // returns before all are done or waits for the full timeout.
            m_urlTakingLatch = new CountDownLatch(snapshotUrlCount);
            m_successCount = 0;
        }

        protected CountDownLatch latch() {
            return m_urlTakingLatch;
        }

        protected void incrementSuccessCount() {
            ++m_successCount;
        }

        protected boolean anySuccess() {
            return m_successCount > 0;
        }
    }


    /**
     * Image listeners are called inside takeWithoutSavingFrom before the PNG is written. The file
     * name callbacks run only after storeImage returns. A null image from the provider ends the
     * call with no callbacks at all.
     */
    public void takeFrom(RenderedImageProvider provider, Listener... listeners) {
        RenderedImage image = takeWithoutSavingFrom(provider, listeners);
        if (image == null) {
            return;
        }
        // If no exception was raised, store the image...
        String filename = defaultFilename("stream", "png");
        storeImage(image, filename);
        // ... and inform listener about success:
        for (Listener l : listeners) {
            l.snapshotTaken(this, null, filename);
        }
    }

    public RenderedImage takeWithoutSavingFrom(RenderedImageProvider provider,
            Listener... listeners) {
        RenderedImage image = provider.provide();
        if (image == null) {
            logger.debug("Unable to take stream snapshot--no image");
            return null;
        }
        // If no exception was raised, inform listener about success:
        for (Listener l : listeners) {
            l.snapshotTaken(this, image);
        }
        return image;
    }

    /**
     * Starts one asynchronous retrieval per snapshot URL and passes the list position as the
     * camera index, so files are tagged cam0, cam1 and so on. A null source or an empty list
     * returns without touching the latch.
     */
    protected void takeFrom(StreamSource source,
            TakerAsyncParams params, Listener... listeners) {
        if (source == null) {
            return;
        }
        List<String> snapshotUrls = source.getSnapshotUrls();
        if (snapshotUrls == null || snapshotUrls.size() == 0) {
            logger.debug("Unable to take snapshot--no snapshot urls found");
            return;
        }
        // Take from all sources, but get result asynchronously:
        for (int i = 0; i < snapshotUrls.size(); ++i) {
            takeFrom(snapshotUrls.get(i), i, params, listeners);
        }
    }

    /**
     * Sizes the latch to the URL count, starts all retrievals, then blocks for up to 10 seconds.
     * After a timeout or an interrupt it still returns the current result: true when at least one
     * URL has returned HTTP 200 so far. Callbacks that arrive later still notify listeners.
     */
    public boolean takeFromAndWait(StreamSource source, Listener... listeners) {
        TakerAsyncParams params = new TakerAsyncParams(
                source.getSnapshotUrls().size());
        takeFrom(source, params, listeners);
        try {
            final long timeout = 10L;
            boolean ok = params.latch().await(timeout, TimeUnit.SECONDS);
            if (ok == false) {
                logger.debug("Timed out waiting for snapshot image(s)");
            }
        } catch (InterruptedException e) {
            // Just allow method to return
        }
        return params.anySuccess();
    }


    protected void takeFrom(
                String snapshotUrl, int cameraIndex, TakerAsyncParams params,
                Listener... listeners) {
        HttpRetriever ret = new HttpRetriever();
        ret.setForceLocalFilename(true);
        ret.setDeleteAfterwards(true);
        ret.setListener(new HttpRetriever.Listener() {
            @Override
            public void retrieveComplete(int responseCode, String message,
                    String filename) {
                // Only HTTP 200 counts as success. Any other code, including other 2xx codes, goes
                // to snapshotFailed.
                boolean success = (responseCode == HttpURLConnection.HTTP_OK);
                if (success) {
                    params.incrementSuccessCount();
                }
                for (Listener l : listeners) {
                    if (success) {
                        l.snapshotTaken(SnapshotTaker.this,
                                snapshotUrl, filename);
                    }
                    else {
                        l.snapshotFailed(SnapshotTaker.this,
                                snapshotUrl, filename, responseCode, message);
                    }
                }
                // Counted down after all listeners have run, so a caller released by the latch
                // knows every listener was notified for this URL.
                params.latch().countDown();
            }
        });
        try {
            // A negative index, as passed by the single-URL overload, gives the plain tag cam
            // instead of a numbered one.
            String camTag = cameraIndex < 0
                    ? "cam" : ("cam" + cameraIndex);
            ret.retrieve(snapshotUrl, defaultFilename(camTag,
                    pickFileExtension(snapshotUrl, "jpg")));
        }
        catch (IOException e) {
            logger.catching(e);
        }
    }

    public void takeFrom(String snapshotUrl, Listener... listeners) {
        TakerAsyncParams params = new TakerAsyncParams(listeners.length);
        // Index -1 yields the untagged cam file name. The latch is local here and nothing awaits
        // it.
        takeFrom(snapshotUrl, -1, params, listeners);
    }

    protected void takeFrom(StreamSource source, Listener... listeners) {
        TakerAsyncParams params = new TakerAsyncParams(listeners.length);
        takeFrom(source, params, listeners);
    }

    protected void storeImage(RenderedImage image, String filename) {
        try {
            // Always written as PNG, whatever extension the name has; write failures are only
            // logged.
            ImageIO.write(image, "png", new File(filename));
        } catch (IOException e) {
            logger.catching(e);
        }
    }


    /**
     * Builds the temp directory, then PmSolanna-, the given part, a dash, eight date digits, a
     * dash, six time digits and an optional extension. Calendar.MONTH is zero-based, hence the +1.
     * A null or empty extension leaves the name without a dot, while part cam0 with extension jpg
     * ends in .jpg.
     */
    public static String defaultFilename(String modifiablePart, String extension) {
        Calendar c = Calendar.getInstance();
        String dotExtension = "";
        if (extension != null && extension.isEmpty() == false) {
            dotExtension = String.format(".%s", extension);
        }
        String fname = String.format("%sPmSolanna-%s-%04d%02d%02d-%02d%02d%02d%s",
                getTempDir(), modifiablePart,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                dotExtension);
        return fname;
    }

    public static String getTempDir() {
        String path = System.getProperty("java.io.tmpdir");
        String separator = System.getProperty("file.separator");

        // Checking both the platform separator and a forward slash avoids doubling the separator
        // when the property already ends with either one. For example, C:\Temp becomes C:\Temp\ on
        // Windows.
        if (!path.endsWith(separator) && !path.endsWith("/")) {
            path += separator;
        }

        return path;
    }

    /**
     * Returns the text after the last dot of the URL, ignoring the query string. For
     * cam/snap.png?size=2 the query is cut, the last dot lies after the last slash, and png is
     * returned. For cam.d/snap the last slash follows the last dot, so the default is used, as it
     * is for null, empty or dot-ending URLs.
     */
    protected static String pickFileExtension(String url, String defaultExtension) {
        if (url == null) {
            return defaultExtension;
        }
        // Cut URL params:
        int questionMarkIndex = url.indexOf('?');
        if (questionMarkIndex >= 0) {
            url = url.substring(0, questionMarkIndex);
        }
        // Check that is not an empty URL or ends with period:
        if (url.isEmpty() || url.endsWith(".")) {
            return defaultExtension;
        }
        // Check if url path has period:
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex < 0) {
            return defaultExtension;
        }
        // Check if we find slash from path after dotIndex:
        int slashIndex = url.lastIndexOf('/');
        if (slashIndex > dotIndex) {
            return defaultExtension;
        }
        // Final case: return the path extension:
        return url.substring(dotIndex + 1);
    }
}
