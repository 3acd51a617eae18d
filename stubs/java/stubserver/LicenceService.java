// Stand-in for the SDK's licence service (GET https://<norrilin.license.host>/CSSNService/CardProcessor/
// GetLicenseDetails, called by HttpValidateLicenseRequestTask). It always refuses: every key, or none, is
// answered with licence details that are not valid (JSON keys = LicenseDetails' field names; account
// inactive, key not activated, no feature allowed). It makes and accepts no key.
package stubserver;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class LicenceService extends StubServers.Handler {

    @Override
    void serve(HttpExchange exchange) throws Exception {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServers.send(exchange, 405, null, "");
            return;
        }
        String key = licenceKey(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("accountStatus", false);
        details.put("isLicenseKeyActivated", false);
        for (String feature : new String[] {"addressVerification", "barcodeAllowed", "driversLicenseAllowed",
                "insuranceAllowed", "passportAllowed", "facialAllowed", "assureIDAllowed"}) {
            details.put(feature, false);
        }
        details.put("responseCodeAuthorization", "401");
        details.put("responseMessageAuthorization", key == null || key.isEmpty()
                ? "No licence key was given." : "The licence key is not valid.");
        details.put("webResponseCode", "200");
        details.put("webResponseDescription", "OK");
        StubServers.sendJson(exchange, 200, new GsonBuilder().serializeNulls().create().toJson(details));
    }

    /** The key from "LicenseKey <base64>" (line breaks allowed), or null. */
    private static String licenceKey(String authorization) {
        if (authorization == null || !authorization.startsWith("LicenseKey ")) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(authorization.substring(11)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
