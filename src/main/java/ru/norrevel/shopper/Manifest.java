/*
 * Declares the name of the app's C2D_MESSAGE permission as a string constant.
 */
package ru.norrevel.shopper;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.norrevel.shopper.permission.C2D_MESSAGE";
  }
}
