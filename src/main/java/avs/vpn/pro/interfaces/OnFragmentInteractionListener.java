/*
 * Callback that VerifyFragment's host receives once the server accepts the PIN.
 */
package avs.vpn.pro.interfaces;

public interface OnFragmentInteractionListener {
    void successVerify();
}
