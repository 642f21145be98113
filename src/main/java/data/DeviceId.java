package data;

/** The device's uuid, as MainActivity stores it; crash reports and device info read it. */
public class DeviceId {
	public static String uuid;
}
