/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): an applet failure carrying an AECodes name.
 */
package kz.gov.pki.knca.applet.exception;

public class AppletException extends Exception {

    public AppletException(String code) {
        super(code);
    }
}
