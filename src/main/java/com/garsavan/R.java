package com.garsavan;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int profile_picture___logo = 0x7f080309;

    private drawable() {}
  }
}
