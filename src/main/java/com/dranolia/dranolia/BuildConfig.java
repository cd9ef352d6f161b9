package com.dranolia.dranolia;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
