package cz.sylero;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
