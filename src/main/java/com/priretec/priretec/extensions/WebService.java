/*
 * Calls operations of a SOAP 1.1 web service at GlobalVariables.webServiceUrl using ksoap2. Each
 * public method sets METHODNAME, adds its parameters with addVar, sends them through makeCall and
 * reads the first property of the reply, either deserializing it with SOAPExtensions.DeSerialize
 * into WS_Members or comparing its text with "true". Errors are not thrown to the caller: each
 * public method catches them and returns null. Calls block the calling thread on network I/O and
 * share the request state of the instance, so calls on one instance must not overlap.
 */
package com.priretec.priretec.extensions;

import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;

import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * METHODNAME and webServiceVars are instance state. Each call builds its request on
 * webServiceVars, and makeCall clears it, so the next call on the instance starts a new one.
 */
public class WebService {
    /**
     * Namespace of the request element, and also the prefix of the SOAP action.
     */
    private String NAMESPACE = "http://www.mobileservice.example/";
    private String URL = GlobalVariables.webServiceUrl;
    private String METHODNAME = "";
    /**
     * Parameters of the request being built; null between calls and created by the first addVar.
     */
    private SoapObject webServiceVars = null;

    /**
     * Wraps the current parameters in a SOAP 1.1 envelope; the dotNet flag makes ksoap2 write the
     * request in the form .NET services expect.
     */
    private SoapSerializationEnvelope getEnvelope(){
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(webServiceVars);
        return envelope;
    }

    /**
     * Adds a typed parameter. Any value whose text contains "null" is left out, so a null Long
     * turned into "null" by string concatenation is not sent at all, though the request object is
     * still created.
     */
    private void addVar(String key, String value, Object type){
        // The request object takes the METHODNAME current at this moment, so METHODNAME must be
        // set before a call's first addVar.
        if(webServiceVars == null)
            webServiceVars = new SoapObject(NAMESPACE, METHODNAME);

        PropertyInfo property = new PropertyInfo();
        property.name = key;
        property.setValue(value);
        property.setType(type);
        if(!value.contains("null"))
            webServiceVars.addProperty(property);
    }

    /**
     * Adds an untyped parameter; "anyType{}", ksoap2's text for an empty element, is sent as an
     * empty string.
     */
    private void addVar(String key, String value){
        if(webServiceVars == null)
            webServiceVars = new SoapObject(NAMESPACE, METHODNAME);

        if(value.equals("anyType{}")){
            value = "";
        }

        webServiceVars.addProperty(key, value);
    }

    /**
     * Sends the built request and returns the response body, or null after an IOException or
     * XmlPullParserException.
     */
    private SoapObject makeCall(){
        SoapObject result = null;
        HttpTransportSE httpTransport = new HttpTransportSE(URL);
        try {
            httpTransport.debug = true;
            SoapSerializationEnvelope envelope = getEnvelope();
            // Clearing the parameters before sending means the next call starts a new request even
            // if this one fails; the envelope already holds this request.
            webServiceVars = null;
            // The SOAP action is the namespace followed by the operation name, such as NAMESPACE +
            // "RefreshMember".
            httpTransport.call(NAMESPACE + METHODNAME, envelope);
            // A body that is not a SoapObject makes this cast throw; that exception is not caught
            // here and reaches the caller's catch.
            result = (SoapObject) envelope.bodyIn;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches a member by id. Gives null when the reply has no first property or the call fails,
     * including when makeCall returns null and getProperty then throws.
     */
    public WS_Members refreshMember(long memberId){
        WS_Members result = null;
        try{
            METHODNAME = "RefreshMember";
            addVar("memberId", memberId+"", long.class);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) == null) return result;
            result = (WS_Members) SOAPExtensions.DeSerialize(WS_Members.class, (SoapObject)httpResponse.getProperty(0));
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Sends the username or email, password, Google id and Facebook id as untyped text, and
     * returns the member from the reply.
     */
    public WS_Members checkIfPatient(String usernameOrEmail, String password, String googleId, String facebookId){
        WS_Members result = null;
        try{
            METHODNAME = "CheckIfPatient";
            addVar("username", usernameOrEmail);
            addVar("password", password);
            addVar("googleId", googleId);
            addVar("facebookId", facebookId);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) == null) return result;
            result = (WS_Members) SOAPExtensions.DeSerialize(WS_Members.class, (SoapObject)httpResponse.getProperty(0));
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Gives true only when the reply text is exactly "true"; "True" or any other text gives false,
     * and a failed call gives null.
     */
    public Boolean getPassword(String email){
        Boolean result = null;
        try{
            METHODNAME = "ForgetPassword";
            addVar("email", email);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Sends the Facebook profile fields as untyped text and returns the member from the reply.
     */
    public WS_Members LoginWithFacebook(String facebookId, String name, String email, String birthday, String city, String country, String gender, String link, String picture){
        WS_Members result = null;
        try{
            METHODNAME = "LoginWithFacebook";
            addVar("facebookId", facebookId);
            addVar("name", name);
            addVar("email", email);
            addVar("birthday", birthday);
            addVar("city", city);
            addVar("country", country);
            addVar("gender", gender);
            addVar("link", link);
            addVar("picture", picture);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) == null) return result;
            result = (WS_Members) SOAPExtensions.DeSerialize(WS_Members.class, (SoapObject)httpResponse.getProperty(0));
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Sends the user id typed as Integer and the image as a base64 string; returns the reply text
     * unchanged.
     */
    public String changeProfilePhoto(int userId, String image64){
        String result = null;
        try{
            METHODNAME = "ChangeProfilePhoto";
            addVar("id", userId + "", Integer.class);
            addVar("base64String", image64);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString();
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Reads the reply as getPassword does.
     */
    public Boolean removeAndroidDevice(String currentId){
        Boolean result = null;
        try{
            METHODNAME = "RemoveAndroidDevice";
            addVar("currentId", currentId);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * memberId is sent under the name mid; the reply is read as in getPassword.
     */
    public Boolean addAndroidDevice(long memberId, String prevId, String currentId){
        Boolean result = null;
        try{
            METHODNAME = "AddAndroidDevice";
            addVar("mid", memberId+"", long.class);
            addVar("prevId", prevId);
            addVar("currentId", currentId);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Numbers are sent as text; cost uses its own toString, so a Double of 9.99 is sent as "9.99".
     */
    public Boolean purchase(long memberId, int memberShipType, String purchaseTime, String expiryTime, Number cost, int months, String productId, String purchaseToken){
        Boolean result = null;
        try{
            METHODNAME = "PurchaseAndroid";
            addVar("memberId", memberId+"", long.class);
            addVar("memberShipType", memberShipType+"", int.class);
            addVar("purchaseDate", purchaseTime);
            addVar("expiryDate", expiryTime);
            addVar("totalCost", cost+"", Number.class);
            addVar("months", months+"", int.class);
            addVar("sku", productId);
            addVar("token", purchaseToken);

            SoapObject httpResponse = makeCall();
            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * A null liked becomes "null" and is left out of the request.
     */
    public Boolean addMemberLog(long me, long other, Boolean liked){
        Boolean result = null;
        try{
            METHODNAME = "AddMemberLog";
            addVar("memberId", me+"", long.class);
            addVar("otherId", other+"", long.class);
            addVar("liked", liked+"", Boolean.class);

            SoapObject httpResponse = makeCall();
            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Latitude and longitude are sent only when given. Each property of the first reply element
     * becomes one member, in order; an element with no properties gives an empty list, while any
     * failure gives null, so callers can tell the two apart.
     */
    public ArrayList<WS_Members> GetPeople(Long memberId, Double lat, Double lng, String currentList){
        ArrayList<WS_Members> result = null;
        try{
            METHODNAME = "GetPeople";
            addVar("memberId", memberId+"", Long.class);
            if(lat != null)
                addVar("latitude", lat+"", Double.class);
            if(lng != null)
                addVar("longitude", lng+"", Double.class);
            addVar("currentlist", currentList);
            SoapObject httpResponse = makeCall();

            SoapObject members = (SoapObject)httpResponse.getProperty(0);
            result = new ArrayList<WS_Members>();

            for(int i=0; i<members.getPropertyCount(); i++){
                WS_Members newMember = (WS_Members) SOAPExtensions.DeSerialize(WS_Members.class, (SoapObject) members.getProperty(i));
                result.add(newMember);
            }
        }
        catch (Exception ex){
            result = null;
        }
        return result;
    }

    /**
     * Sends the same optional coordinates as GetPeople and reads the reply as getPassword does.
     */
    public Boolean UpdateLocation(Long memberId, Double lat, Double lng){
        Boolean result = null;
        try{
            METHODNAME = "UpdateLocation";
            addVar("memberId", memberId+"", Long.class);
            if(lat != null)
                addVar("latitude", lat+"", Double.class);
            if(lng != null)
                addVar("longitude", lng+"", Double.class);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * Sends the contact form. Gives true or false from the server's reply, or null if the call
     * failed.
     */
    public Boolean sendContactMessage(String name, String email, String message){
        Boolean result = null;
        try{
            METHODNAME = "SendContactMessage";
            addVar("name", name);
            addVar("email", email);
            addVar("message", message);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

    /**
     * The purchase token is sent under the name receiptData.
     */
    public Boolean CheckAndroidSubscription(Long memberId, String purchaseToken){
        Boolean result = null;
        try{
            METHODNAME = "CheckAndroidSubscription";
            addVar("memberId", memberId+"", Long.class);
            addVar("receiptData", purchaseToken);
            SoapObject httpResponse = makeCall();

            if(httpResponse.getProperty(0) != null)
                result = httpResponse.getProperty(0).toString().equals("true");
        }
        catch (Exception e){}
        return result;
    }

}
