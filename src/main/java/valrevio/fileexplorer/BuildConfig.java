package valrevio.fileexplorer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
