package com.license4j;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up the hardware IDs of this Linux machine. A value that cannot be found is empty, and each
 * lookup logs at FINE what it ran and what it found.
 */
public class HardwareID {

  private static final Logger LOGGER = Logger.getLogger(HardwareID.class.getName());

  /** Returns the local host name, as the hostname command prints it. */
  public static String getHostName() {
    return found("hostname", run("hostname"));
  }

  /**
   * Returns the hardware address of the first network interface, by index, that is up, is not a
   * loopback and has one, as lowercase hex bytes joined by ":".
   */
  public static String getEthernetAddress() {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
      for (NetworkInterface networkInterface : interfaces) {
        byte[] address = networkInterface.getHardwareAddress();
        if (networkInterface.isUp() && !networkInterface.isLoopback() && address != null) {
          StringJoiner mac = new StringJoiner(":");
          for (byte part : address) {
            mac.add(String.format("%02x", part));
          }
          LOGGER.fine("Network interface " + networkInterface.getName() + " is up and has a hardware address");
          return found("ethernet address", mac.toString());
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.FINE, "Could not list the network interfaces", ex);
    }
    return found("ethernet address", "");
  }

  /** Returns the UUID of the file system mounted at "/", as lsblk prints it. */
  public static String getSystemDiskVolumeUUID() {
    return found("system disk volume UUID", run("lsblk", "-ndo", "UUID", rootDevice()));
  }

  /** Returns the manufacturer serial number of the whole disk that holds "/", as lsblk prints it. */
  public static String getHDDSerialNumber() {
    // The inverse tree lists the device mounted at "/" and then each device under it down to the disk.
    for (String line : run("lsblk", "-nslo", "TYPE,SERIAL", rootDevice()).split("\n")) {
      if (line.startsWith("disk")) {
        return found("hdd manufacturer serial number", line.substring("disk".length()).trim());
      }
    }
    return found("hdd manufacturer serial number", "");
  }

  /** Returns true when lscpu names a hypervisor, that is, when the machine runs virtualized. */
  public static boolean isVirtualMachine() {
    return !getHypervisorVendor().isEmpty();
  }

  /** Returns the hypervisor vendor that lscpu names, such as KVM. */
  public static String getHypervisorVendor() {
    for (String line : run("lscpu").split("\n")) {
      if (line.startsWith("Hypervisor vendor:")) {
        return found("hypervisor vendor", line.substring("Hypervisor vendor:".length()).trim());
      }
    }
    return found("hypervisor vendor", "");
  }

  private static String rootDevice() {
    return run("findmnt", "-nvo", "SOURCE", "/");
  }

  private static String found(String name, String value) {
    LOGGER.fine("Found " + name + ": " + value);
    return value;
  }

  /** Runs a command in the C locale and returns what it prints, trimmed, or "" when it fails. */
  private static String run(String... command) {
    String commandLine = String.join(" ", command);
    try {
      ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
      builder.environment().put("LC_ALL", "C");
      Process process = builder.start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      int exitCode = process.waitFor();
      LOGGER.fine("Ran " + commandLine + " (exit status " + exitCode + "):\n" + output);
      return exitCode == 0 ? output : "";
    } catch (Exception ex) {
      LOGGER.log(Level.FINE, "Could not run " + commandLine, ex);
      return "";
    }
  }
}
