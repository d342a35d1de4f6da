/*
 * A BaseActivity subclass with no members; it is the screen a logged-in device reaches.
 */
package de.blinkt.openvpn.activities;

public class MainActivity extends BaseActivity {
}
