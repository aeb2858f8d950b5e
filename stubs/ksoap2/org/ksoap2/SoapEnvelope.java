// Stand-in for ksoap2 (no reachable registry serves it): the SOAP envelope base that WebService
// uses, written from its callers. Only SOAP 1.1 is supported.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** The object read from the reply's Body. */
    public Object bodyIn;
    /** The object written into the request's Body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
