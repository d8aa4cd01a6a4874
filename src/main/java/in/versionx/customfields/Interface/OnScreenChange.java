package in.versionx.customfields.Interface;

/**
 * Tells the host which screen of how many is shown, e.g. for a page indicator and title.
 */
public interface OnScreenChange {

    void setOnScreenChange(int screen, int screenCount);
}
