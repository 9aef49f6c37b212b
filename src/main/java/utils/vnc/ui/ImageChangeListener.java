package utils.vnc.ui;

/**
 * Listen for changes in the image
 */
public interface ImageChangeListener {
    /**
     * No arguments are passed, so the listener has to re-read the image itself.
     */
    public void imageChanged();
}
