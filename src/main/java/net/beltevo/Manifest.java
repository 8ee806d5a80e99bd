/*
 * Holds the full name string of this application's C2D_MESSAGE permission.
 */
package net.beltevo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "net.beltevo.calch46x.permission.C2D_MESSAGE";
  }
}
