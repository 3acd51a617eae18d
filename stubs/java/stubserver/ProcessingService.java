// Stand-in for the SDK's image-processing service (POST <norrilin.process.url>?<ProcessImageRequestOptions>,
// called by HttpProcessImageRequestTask). It reads what the task sends: the query string (norrilinCardType
// 0 driver's licence, 1 medical card, 2 passport, 3 facial match; reformatImage, DPI, faceDetec, signDetec)
// and the body (multipart parts "file"/"file2", images or the PDF417 text, or the raw front image).
// - Driver's licence: the PDF417 text (AAMVA) is parsed for real into DriversLicenseCard's fields; the
//   card's images are made from the images sent: the reformatted front (and back), and the face and
//   signature regions cut from the front where the AAMVA card design puts them.
// - Passport and medical card: the images are made from the input in the same way, but their text fields
//   stay empty, because reading printed text off a card image needs OCR, which no package served here
//   does within reason.
// - Facial match: the two images sent are compared (correlation of their grey thumbnails) and the score
//   computed from them is returned.
// Errors: an image that cannot be decoded is answered 500; processing that takes as long as the limit in
// the system property stubserver.process.timeout.ms (default 20000) or longer is answered 504 Gateway
// Timeout, as a gateway in front of a slow processor would. The licence key in the Authorization header is
// not judged here (that is the licence service's job, and it always refuses).
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class ProcessingService extends StubServers.Handler {

    /** ID-1 (licence, health card) and TD3 (passport page) sizes in inches, for reformatting at a DPI. */
    private static final double[] ID1 = {3.370, 2.125};
    private static final double[] TD3 = {4.921, 3.465};
    /** Regions as fractions (left, top, right, bottom) of the front. */
    private static final double[] LICENCE_FACE = {0.03, 0.22, 0.33, 0.82};
    private static final double[] LICENCE_SIGNATURE = {0.03, 0.82, 0.40, 0.97};
    private static final double[] PASSPORT_FACE = {0.03, 0.18, 0.32, 0.75};

    static final class Part {
        final String name;
        final String contentType;
        final byte[] bytes;

        Part(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType == null ? "" : contentType;
            this.bytes = bytes;
        }
    }

    static final class BadRequest extends Exception {
        final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    void serve(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServers.send(exchange, 405, null, "");
            return;
        }
        Instant start = Instant.now();
        long limit = Long.getLong("stubserver.process.timeout.ms", 20000L);
        Map<String, String> options = StubServers.query(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = parts(StubServers.body(exchange), contentType);
        String json;
        try {
            json = process(options, parts);
        } catch (BadRequest e) {
            StubServers.send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage());
            return;
        }
        // java.time rather than System.nanoTime: the wall clock, also when Robolectric fakes the latter.
        if (Duration.between(start, Instant.now()).toMillis() >= limit) {
            StubServers.send(exchange, 504, "text/plain; charset=utf-8", "Gateway Timeout: processing took longer than " + limit + " ms");
            return;
        }
        StubServers.sendJson(exchange, 200, json);
    }

    static String process(Map<String, String> options, List<Part> parts) throws BadRequest, IOException {
        String type = options.get("norrilinCardType");
        if (type == null) {
            throw new BadRequest(400, "norrilinCardType is missing");
        }
        boolean reformat = Boolean.parseBoolean(options.get("reformatImage"));
        int dpi = number(options.get("DPI"));
        boolean face = Boolean.parseBoolean(options.get("faceDetec"));
        boolean signature = Boolean.parseBoolean(options.get("signDetec"));
        Part filePart = part(parts, "file");
        Part file2Part = part(parts, "file2");
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (type) {
            case "0": {
                BufferedImage front = image(filePart, "front");
                String barcode = null;
                BufferedImage back = null;
                if (file2Part != null && file2Part.contentType.startsWith("text/")) {
                    barcode = new String(file2Part.bytes, StandardCharsets.UTF_8);
                } else if (file2Part != null) {
                    back = image(file2Part, "back");
                }
                Map<String, Object> fields = Aamva.licenceFields(barcode);
                answer.putAll(fields);
                answer.put("IsBarcodeRead", !fields.isEmpty());
                answer.put("IsOcrRead", false);
                answer.put("IsIDVerified", false);
                images(answer, front, back, ID1, reformat, dpi);
                if (face) {
                    answer.put("FaceImage", jpeg(crop(front, LICENCE_FACE)));
                }
                if (signature) {
                    answer.put("SignImage", jpeg(crop(front, LICENCE_SIGNATURE)));
                }
                break;
            }
            case "1": {
                BufferedImage front = image(filePart, "front");
                BufferedImage back = file2Part == null ? null : image(file2Part, "back");
                for (String key : new String[] {"FirstName", "MiddleName", "LastName", "MemberId", "GroupNumber",
                        "PlanProvider", "PlanType", "CopayOv", "CopaySp", "FullAddress", "WebAddress", "PhoneNumber",
                        "Employer", "IssuerNumber", "RxBin"}) {
                    answer.put(key, "");
                }
                images(answer, front, back, ID1, reformat, dpi);
                break;
            }
            case "2": {
                BufferedImage front = image(filePart, "passport page");
                for (String key : new String[] {"NameFirst", "NameMiddle", "NameLast", "NameFirst_NonMRZ",
                        "NameLast_NonMRZ", "PassportNumber", "PersonalNumber", "Sex", "Country", "CountryLong",
                        "Nationality", "NationalityLong", "DateOfBirth", "DateOfBirth4", "IssueDate", "IssueDate4",
                        "ExpirationDate", "ExpirationDate4", "End_POB", "Address2", "Address3", "AuthenticationObject",
                        "AuthenticationResult"}) {
                    answer.put(key, "");
                }
                answer.put("AuthenticationResultSummary", new String[0]);
                images(answer, front, null, TD3, reformat, dpi);
                if (face) {
                    answer.put("FaceImage", jpeg(crop(front, PASSPORT_FACE)));
                }
                break;
            }
            case "3": {
                int score = similarity(image(filePart, "live face"), image(file2Part, "card face"));
                answer.put("FacialMatch", score >= 70);
                answer.put("FacialMatchConfidenceRating", String.valueOf(score));
                break;
            }
            default:
                throw new BadRequest(400, "unknown norrilinCardType " + type);
        }
        answer.put("TransactionId", UUID.randomUUID().toString());
        return new Gson().toJson(answer);
    }

    private static void images(Map<String, Object> answer, BufferedImage front, BufferedImage back, double[] inches,
                               boolean reformat, int dpi) throws IOException {
        answer.put("ReformattedImage", jpeg(reformat(front, inches, reformat, dpi)));
        if (back != null) {
            answer.put("ReformattedImageTwo", jpeg(reformat(back, inches, reformat, dpi)));
        }
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Part part(List<Part> parts, String name) {
        for (Part p : parts) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The multipart parts of a body, or the whole body as the part "file". */
    static List<Part> parts(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher boundary = contentType == null ? null
                : Pattern.compile("multipart/.*boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary == null || !boundary.find()) {
            parts.add(new Part("file", contentType, body));
            return parts;
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            // The part ends at the CRLF before the next delimiter.
            byte[] content = Arrays.copyOfRange(body, headersEnd + blank.length, Math.max(headersEnd + blank.length, next - 2));
            parts.add(new Part(name.find() ? name.group(1) : "", type.find() ? type.group(1).trim() : null, content));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Decodes an image part as RGB; a missing, empty or undecodable one is a 500. */
    static BufferedImage image(Part part, String what) throws BadRequest, IOException {
        BufferedImage read = part == null || part.bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(part.bytes));
        if (read == null) {
            throw new BadRequest(500, "The " + what + " image could not be decoded");
        }
        return scaled(read, read.getWidth(), read.getHeight());
    }

    private static BufferedImage reformat(BufferedImage image, double[] inches, boolean reformat, int dpi) {
        if (!reformat || dpi <= 0) {
            return image;
        }
        return scaled(image, (int) Math.round(inches[0] * dpi), (int) Math.round(inches[1] * dpi));
    }

    private static BufferedImage crop(BufferedImage image, double[] region) {
        int x = (int) (region[0] * image.getWidth());
        int y = (int) (region[1] * image.getHeight());
        int w = Math.max(1, (int) (region[2] * image.getWidth()) - x);
        int h = Math.max(1, (int) (region[3] * image.getHeight()) - y);
        return scaled(image.getSubimage(x, y, w, h), w, h);
    }

    private static BufferedImage scaled(java.awt.Image image, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** 0..100: the correlation of the two images' 32x32 grey thumbnails (negative counts as 0). */
    static int similarity(BufferedImage a, BufferedImage b) {
        double[] x = grey(a);
        double[] y = grey(b);
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += x[i] * y[i];
            sxx += x[i] * x[i];
            syy += y[i] * y[i];
        }
        double r = sxx == 0 || syy == 0 ? (sxx == syy ? 1 : 0) : sxy / Math.sqrt(sxx * syy);
        return (int) Math.round(100 * Math.max(0, r));
    }

    /** Grey levels of a 32x32 thumbnail, minus their mean. */
    private static double[] grey(BufferedImage image) {
        BufferedImage small = scaled(image, 32, 32);
        double[] v = new double[32 * 32];
        double mean = 0;
        for (int i = 0; i < v.length; i++) {
            int rgb = small.getRGB(i % 32, i / 32);
            v[i] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
            mean += v[i] / v.length;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] -= mean;
        }
        return v;
    }
}
