package avs.vpn.pro.utils;

// The start screen's name for the one set of shared values in de.blinkt.openvpn.utils.Utils.
public class Utils extends de.blinkt.openvpn.utils.Utils {
}
