/*
 * Robolectric tests of the WebService client against the test service started by AppTestSupport.
 * Each test calls a client method, checks the parsed result and, where useful, the request data
 * the service recorded in its purchases, devices and logs. A call that reached the service returns
 * a Boolean or a member. A failed call returns null, as the last test shows by stopping the
 * service. One test reuses a single instance to show that consecutive requests do not mix.
 */
package com.priretec.priretec.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priretec.priretec.AppTestSupport;
import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import standin.SoapService;

/** Each call takes a new WebService, as the app's callers do, except where a test reuses one. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends AppTestSupport {

    @Test
    public void membersAreFoundByNameOrEmailAndPasswordGoogleOrFacebookAndRefreshed() {
        // The arguments are name or email, password, Google id and Facebook id; a blank value
        // leaves that way of signing in unused.
        WS_Members ayse = new WebService().checkIfPatient("ayse", "ayse123", "", "");
        assertEquals(1, ayse.MemberID);
        // GetNameWithAge joins the name and the age with a comma.
        assertEquals("Ayşe, 28", ayse.GetNameWithAge());
        assertEquals(Boolean.FALSE, ayse.SettingsNot);
        // The email matches regardless of letter case.
        assertEquals(1, new WebService().checkIfPatient("AYSE@example.com", "ayse123", "", "").MemberID);
        // A wrong password gives null, as does an unknown id in refreshMember.
        assertNull(new WebService().checkIfPatient("ayse", "mehmet123", "", ""));
        assertEquals(1, new WebService().checkIfPatient("", "", "g-1001", "").MemberID);
        assertEquals(2, new WebService().checkIfPatient("", "", "", "fb-2002").MemberID);
        assertEquals("Zeynep", new WebService().refreshMember(3).Name);
        assertNull(new WebService().refreshMember(99));
    }

    @Test
    public void forgetPasswordKnowsOnlyMembersEmails() {
        // An unknown email gives FALSE, not null; null is left for calls that fail.
        assertEquals(Boolean.TRUE, new WebService().getPassword("elif@example.com"));
        assertEquals(Boolean.FALSE, new WebService().getPassword("kimse@example.com"));
    }

    @Test
    public void loginWithFacebookFindsTheMemberOrCreatesOne() {
        // A known Facebook id returns its member. A new id whose email is known is attached to
        // that member, as the later lookup by that id confirms.
        assertEquals(2, new WebService().LoginWithFacebook("fb-2002", "Mehmet", "", "", "", "", "", "", "").MemberID);
        WS_Members byEmail = new WebService().LoginWithFacebook("fb-5005", "Elif", "elif@example.com", "", "", "", "", "", "");
        assertEquals(5, byEmail.MemberID);
        assertEquals(5, new WebService().checkIfPatient("", "", "", "fb-5005").MemberID);

        // An id with an unknown email creates a member, which gets the next free id, 9.
        WS_Members created = new WebService().LoginWithFacebook("fb-9009", "Yeni Üye", "yeni@example.com", "", "", "", "", "", "");
        assertEquals(9, created.MemberID);
        assertEquals("Yeni Üye", new WebService().refreshMember(9).Name);
    }

    @Test
    public void aNewProfilePhotoIsServedAndShownOnTheMember() throws Exception {
        byte[] photo = Files.readAllBytes(SoapService.DATA.resolve("4.png"));
        // The photo is sent as Base64, and the call returns the path under which imageHost serves
        // it.
        String path = new WebService().changeProfilePhoto(1, Base64.getEncoder().encodeToString(photo));

        try (InputStream in = new URL(GlobalVariables.imageHost + path).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // The same path becomes the member's ProfileImage.
        assertEquals(path, new WebService().refreshMember(1).ProfileImage);
    }

    @Test
    public void devicesAreAddedReplacedAndRemoved() {
        assertEquals(Boolean.TRUE, new WebService().addAndroidDevice(1, "", "cihaz-1"));
        // The second argument names the device being replaced, so the old id is dropped and the
        // new one is stored.
        assertEquals(Boolean.TRUE, new WebService().addAndroidDevice(1, "cihaz-1", "cihaz-2"));
        assertFalse(service.devices.containsKey("cihaz-1"));
        assertEquals(Boolean.TRUE, new WebService().removeAndroidDevice("cihaz-2"));
        // Removing an id that is already gone gives FALSE rather than null.
        assertEquals(Boolean.FALSE, new WebService().removeAndroidDevice("cihaz-2"));
    }

    @Test
    public void aPurchaseGivesTheMembershipAndOnlyItsUnexpiredTokenChecks() {
        // Two purchases of type 3 are made: one expires far ahead, and one has already expired.
        assertEquals(Boolean.TRUE, new WebService().purchase(1, 3, "2026-12-01T10:00:00", "2099-01-01T10:00:00", null, 1, "uyelik_1ay", "token-a"));
        assertEquals(Boolean.TRUE, new WebService().purchase(1, 3, "2020-01-01T10:00:00", "2020-02-01T10:00:00", 9.99, 1, "uyelik_1ay", "token-eski"));
        assertEquals(3, new WebService().refreshMember(1).MembershipType);
        // The null cost is left out of the request; the other one is sent.
        assertFalse(service.purchases.get(0).containsKey("totalCost"));
        assertEquals("9.99", service.purchases.get(1).get("totalCost"));

        // The check passes only for the unexpired token and only for the member that owns it.
        assertEquals(Boolean.TRUE, new WebService().CheckAndroidSubscription(1L, "token-a"));
        assertEquals(Boolean.FALSE, new WebService().CheckAndroidSubscription(1L, "token-eski"));
        assertEquals(Boolean.FALSE, new WebService().CheckAndroidSubscription(2L, "token-a"));
    }

    @Test
    public void aLoggedPersonIsNotSentAgain() {
        assertEquals(Boolean.TRUE, new WebService().addMemberLog(1, 2, true));
        assertArrayEquals(new String[]{"1", "2", "true"}, service.logs.get(0));
        // After member 1 logs person 2, the first person offered is member 3, so 2 is skipped.
        assertEquals(3, new WebService().GetPeople(1L, null, null, "").get(0).MemberID);
    }

    @Test
    public void peopleComeWithDistancesFromTheGivenOrUpdatedPlace() {
        // One instance for every call: each request holds only its own method and values.
        WebService webService = new WebService();
        // From the given coordinates, member 7 is at distance 0 and the next person is about 350
        // away, within a tolerance of 5.
        ArrayList<WS_Members> people = webService.GetPeople(6L, 39.9334, 32.8597, "1,2,3,4,5");
        assertEquals(7, people.get(0).MemberID);
        assertEquals(0.0, people.get(0).Distance, 0.01);
        assertEquals(350, people.get(1).Distance, 5);
        // With null coordinates, member 6's stored location is used instead.
        assertEquals(350, webService.GetPeople(6L, null, null, "1,2,3,4,5").get(0).Distance, 5);

        // After member 6 is moved, the second person is at distance 0.
        assertEquals(Boolean.TRUE, webService.UpdateLocation(6L, 41.0430, 29.0060));
        people = webService.GetPeople(6L, null, null, "1,2,3,4,5");
        assertEquals(0.0, people.get(1).Distance, 0.01);
    }

    @Test
    public void anEmptyBatchIsAnEmptyListAndAFailureIsNull() {
        // Listing ids 2 through 8 leaves member 1 nobody, which comes back as an empty list, not
        // null.
        assertTrue(new WebService().GetPeople(1L, null, null, "2,3,4,5,6,7,8").isEmpty());
        // A null member id is left out of the request, and the call fails.
        assertNull(new WebService().GetPeople(null, null, null, ""));
    }

    @Test
    public void everyCallGivesNullWhenTheServiceIsNotRunning() {
        // Once the service is stopped, each client method here returns null rather than throwing.
        service.stop();
        assertNull(new WebService().refreshMember(1));
        assertNull(new WebService().checkIfPatient("ayse", "ayse123", "", ""));
        assertNull(new WebService().getPassword("ayse@example.com"));
        assertNull(new WebService().LoginWithFacebook("fb-2002", "", "", "", "", "", "", "", ""));
        assertNull(new WebService().changeProfilePhoto(1, ""));
        assertNull(new WebService().removeAndroidDevice("x"));
        assertNull(new WebService().addAndroidDevice(1, "", "x"));
        assertNull(new WebService().purchase(1, 3, "", "", null, 1, "", ""));
        assertNull(new WebService().addMemberLog(1, 2, false));
        assertNull(new WebService().GetPeople(1L, null, null, ""));
        assertNull(new WebService().UpdateLocation(1L, 1.0, 1.0));
        assertNull(new WebService().CheckAndroidSubscription(1L, "x"));
        assertNull(new WebService().sendContactMessage("a", "a@example.com", "b"));
    }
}
