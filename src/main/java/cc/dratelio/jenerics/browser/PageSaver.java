/*
 * Downloads a page with Jsoup and saves every http image, style sheet and script it references
 * into one folder. It rewrites those references to the bare local file names and writes the
 * changed HTML as the index file. Progress, the title and errors go out through EventCallback as
 * the work runs. cancel may be called from another thread, and resetState clears the flag and the
 * title before a PageSaver is used again.
 */
package cc.dratelio.jenerics.browser;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Saves a web page for offline reading: its HTML and the images, style sheets and scripts it
 * uses, with the page's links pointed at the local copies.
 */
public class PageSaver {

    public static class Options {
        private String userAgent;

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    private final EventCallback eventCallback;
    private final Options options = new Options();
    /**
     * Volatile so that a cancel from another thread is seen by the download loop.
     */
    private volatile boolean isCancelled;
    private String pageTitle;

    public PageSaver(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public Options getOptions() {
        return options;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }

    public void resetState() {
        isCancelled = false;
        pageTitle = null;
    }

    /**
     * Saves url as outputDirPath/indexFilename with its resources beside it. Returns false when
     * the page cannot be fetched or written, or the save was cancelled.
     */
    public boolean getPage(String url, String outputDirPath, String indexFilename) {
        File outputDir = new File(outputDirPath);
        try {
            eventCallback.onProgressMessage("Загрузка страницы");
            Document document = connect(url).get();
            pageTitle = document.title();
            eventCallback.onPageTitleAvailable(pageTitle);

            Elements resources = document.select("img[src], link[rel=stylesheet][href], script[src]");
            HashMap<String, String> savedFiles = new HashMap<String, String>();
            outputDir.mkdirs();
            // Cancellation is checked before each resource; files already downloaded stay in the
            // folder.
            for (int i = 0; i < resources.size() && !isCancelled; i++) {
                eventCallback.onProgressChanged(i, resources.size(), false);
                Element element = resources.get(i);
                String attribute = element.tagName().equals("link") ? "href" : "src";
                String resourceUrl = element.absUrl(attribute);
                // absUrl resolves relative links against the page's base and gives an empty string
                // when it cannot. Such empty results, and schemes such as data:, are skipped here,
                // while https passes the check.
                if (!resourceUrl.startsWith("http")) {
                    continue;
                }
                try {
                    // Each URL is downloaded once; later elements with the same URL reuse the
                    // saved name.
                    if (!savedFiles.containsKey(resourceUrl)) {
                        eventCallback.onProgressMessage(resourceUrl);
                        savedFiles.put(resourceUrl, download(resourceUrl, outputDir));
                    }
                    element.attr(attribute, savedFiles.get(resourceUrl));
                } catch (IOException e) {
                    // A failed resource is reported and its element keeps the remote URL; the save
                    // goes on.
                    eventCallback.onError(e);
                }
            }
            if (isCancelled) {
                return false;
            }
            // Reached only when the save was not cancelled, so a cancelled save writes no index
            // file.
            write(document.outerHtml().getBytes("UTF-8"), new File(outputDir, indexFilename));
            eventCallback.onProgressChanged(resources.size(), resources.size(), false);
            return true;
        } catch (IOException e) {
            eventCallback.onFatalError(e, url);
            return false;
        }
    }

    private Connection connect(String url) {
        Connection connection = Jsoup.connect(url);
        if (options.userAgent != null) {
            connection.userAgent(options.userAgent);
        }
        return connection;
    }

    /**
     * Downloads one resource into outputDir under a name of its own and returns that name.
     */
    private String download(String resourceUrl, File outputDir) throws IOException {
        // ignoreContentType accepts bodies that are not HTML, and maxBodySize(0) lifts Jsoup's
        // size limit.
        byte[] body = connect(resourceUrl).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes();
        // Takes the last segment of the raw path, without the query, and turns every other
        // character into an underscore. For example, /img/a%20b.png gives a_20b.png. A path of /
        // or no path at all gives an empty name.
        String name = new File(new URL(resourceUrl).getPath()).getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "resource";
        }
        File file = new File(outputDir, name);
        // A taken name gets a numeric prefix: logo.png, then 1_logo.png, then 2_logo.png.
        for (int i = 1; file.exists(); i++) {
            file = new File(outputDir, i + "_" + name);
        }
        write(body, file);
        return file.getName();
    }

    private static void write(byte[] data, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
