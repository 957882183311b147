package hw.jokebm;

import java.io.File;

/**
 * Listeners of HttpClient; each is called on the main looper.
 */
public class NetCallbacks {

    public interface ResponseListener {
        /** The request failed: the HTTP status, or -1 when no answer came. */
        void onFailure(int code, String errorMsg);

        /** The answer's body. */
        void onSuccess(String responseBody);
    }

    /**
     * Saves a download as dir/fileName.
     */
    public abstract static class FileDownloadListener {
        final String dir;
        final String fileName;

        public FileDownloadListener(String dir, String fileName) {
            this.dir = dir;
            this.fileName = fileName;
        }

        /** The download failed: the HTTP status, or -1 when no answer came. */
        public abstract void onFailure(int code, String msg);

        /** The saved file. */
        public abstract void onSuccess(File file);
    }
}
