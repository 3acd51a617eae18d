package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrilin.mobilesdk.DriversLicenseCard;
import com.norvirel.idscangoifg.api.ApiClient;
import com.norvirel.idscangoifg.api.model.DriversLicenseCardJson;
import com.norvirel.idscangoifg.api.request.AddCardRequest;
import com.norvirel.idscangoifg.api.request.GetPublicKeyRequest;
import com.norvirel.idscangoifg.api.response.AddCardResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Rules of the stand-ins that the app's and SDK's job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class StubServersTest {

    @Test
    public void aamvaVersionOneFullNameAndYearFirstDates() {
        Map<String, Object> card = Aamva.licenceFields("@\n\u001e\rANSI 6360000101DL00290120DLDAQ0123456\n"
                + "DAADOE,JANE,ANN\nDBB19800214\nDAK123456789\nDBC2\r");
        assertEquals("0123456", card.get("Id"));
        assertEquals("DOE", card.get("NameLast"));
        assertEquals("JANE", card.get("NameFirst"));
        assertEquals("ANN", card.get("NameMiddle"));
        assertEquals("02-14-1980", card.get("DateOfBirth4"));
        assertEquals("12345-6789", card.get("Zip"));
        assertEquals("F", card.get("Sex"));
        assertTrue(Aamva.licenceFields("\"NA\"").isEmpty());
    }

    @Test
    public void cardApiRefusesACardWithoutTokenAndDecryptsOneWithIt() throws Exception {
        StubServers.start();
        String key = ApiClient.get().getPublicKey(new GetPublicKeyRequest(null)).execute().body().public_key;
        DriversLicenseCard licence = DriversLicenseCard.licenseCardWithJson(
                "{\"Id\":\"D1234567\",\"IsBarcodeRead\":true,\"IsIDVerified\":false,\"IsOcrRead\":false}", 0);

        AddCardResponse refused = ApiClient.get().addDriversLicenceCard(
                new AddCardRequest<>(null, new DriversLicenseCardJson(key, licence))).execute().body();
        assertFalse(refused.success);
        assertTrue(refused.message.startsWith("No token"));

        AddCardResponse kept = ApiClient.get().addDriversLicenceCard(
                new AddCardRequest<>("tok", new DriversLicenseCardJson(key, licence))).execute().body();
        // success only when every encrypted field decrypts with the server's key
        assertTrue(kept.success);
    }
}
