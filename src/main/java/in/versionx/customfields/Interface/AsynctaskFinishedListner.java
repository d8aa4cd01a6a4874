package in.versionx.customfields.Interface;

/**
 * Listener a NetworkingApiConnect task keeps; the task never calls back, so it declares nothing.
 */
public interface AsynctaskFinishedListner {
}
