// Stand-in for the app's card API behind IApiClient (<idscango.api.url>/apps/personal_id_api.py/...):
//   POST getpk              -> {"public_key": PEM of an RSA key pair made at start (SubjectPublicKeyInfo,
//                              as BaseCardJson parses it)}
//   POST license, passport  -> decrypts every "%enc" value that BaseCardJson encrypted with that key (PKCS#1
//                              v1.5 or raw RSA, whichever the client's "RSA" cipher did), keeps the card and
//                              answers {"success": true}; a request without a token, or with a value that
//                              does not decrypt, is refused with {"success": false, "message": ...}.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardApiService extends StubServers.Handler {

    /** The cards received so far, decrypted: {"kind": "license"|"passport", "token": ..., "card": {...}}. */
    private static final List<JsonObject> CARDS = Collections.synchronizedList(new ArrayList<>());

    private final KeyPair keys;

    CardApiService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Override
    void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServers.send(exchange, 405, null, "");
            return;
        }
        JsonElement parsed = JsonParser.parseString(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
        JsonObject request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (kind.equals("getpk")) {
            String pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPublic().getEncoded());
            answer.put("public_key", "-----BEGIN PUBLIC KEY-----\n" + pem + "\n-----END PUBLIC KEY-----\n");
        } else if (kind.equals("license") || kind.equals("passport")) {
            JsonElement token = request.get("token");
            JsonElement card = request.get("card");
            if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
                answer.put("success", false);
                answer.put("message", "No token: open the app from the invitation e-mail first.");
            } else if (card == null || !card.isJsonObject()) {
                answer.put("success", false);
                answer.put("message", "No card data.");
            } else {
                try {
                    JsonObject kept = new JsonObject();
                    kept.addProperty("kind", kind);
                    kept.add("token", token);
                    kept.add("card", decrypt(card));
                    CARDS.add(kept);
                    answer.put("success", true);
                    answer.put("message", "The card was received.");
                } catch (IllegalArgumentException e) {
                    answer.put("success", false);
                    answer.put("message", "The card data could not be decrypted.");
                }
            }
        } else {
            StubServers.send(exchange, 404, null, "");
            return;
        }
        StubServers.sendJson(exchange, 200, new Gson().toJson(answer));
    }

    /** A copy of a JSON value with every "%enc<base64>" string decrypted. */
    private JsonElement decrypt(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                out.add(e.getKey(), decrypt(e.getValue()));
            }
            return out;
        }
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray()) {
                out.add(decrypt(e));
            }
            return out;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("%enc")) {
            return new JsonPrimitive(decrypt(value.getAsString().substring(4)));
        }
        return value;
    }

    /** RSA with the private key, then PKCS#1 v1.5 type 2 padding removed if present, else the leading zeros. */
    private String decrypt(String base64) {
        RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
        int k = (key.getModulus().bitLength() + 7) / 8;
        byte[] encrypted = Base64.getDecoder().decode(base64);
        BigInteger c = new BigInteger(1, encrypted);
        if (encrypted.length != k || c.compareTo(key.getModulus()) >= 0) {
            throw new IllegalArgumentException("not encrypted with this key");
        }
        byte[] raw = c.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        byte[] block = new byte[k];
        int n = Math.min(raw.length, k);
        System.arraycopy(raw, raw.length - n, block, k - n, n);
        int start;
        if (block[0] == 0 && block[1] == 2) {
            start = 2;
            while (start < k && block[start] != 0) {
                start++;
            }
            if (start < 10 || start == k) {
                throw new IllegalArgumentException("bad padding");
            }
            start++;
        } else {
            start = 0;
            while (start < k && block[start] == 0) {
                start++;
            }
        }
        byte[] message = Arrays.copyOfRange(block, start, k);
        String text = new String(message, StandardCharsets.UTF_8);
        if (!Arrays.equals(text.getBytes(StandardCharsets.UTF_8), message)) {
            // Decrypting with another key gives random bytes, which are seldom valid UTF-8.
            throw new IllegalArgumentException("not text");
        }
        return text;
    }
}
