// Stands in for the app's own server and file storage: the Qiniu-style object store that
// qiniu-android-sdk 7.3.15 uploads to (form upload, mkblk/bput/mkfile) and that serves the objects
// back by GET. Bytes stay in memory.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps uploaded objects in memory, keyed by object key, along with the id of the user who owns
 * each one. checkToken verifies up-tokens made by upToken using an HMAC over a secret drawn at
 * construction, so a token is accepted only by the same instance. upload takes either the one-shot
 * form upload or the chunked sequence: mkblk opens a block under a random ctx, bput appends to it,
 * and mkfile joins the listed contexts and stores the result through stored.
 */
final class FileStore {
    static final int BLOCK = 4 * 1024 * 1024;
    private static final String BUCKET = "photoalbum";
    private static final String ACCESS_KEY = "local";

    /** An upload the store turns down: HTTP status and Qiniu's "error" text. */
    static final class Reject extends Exception {
        final int status;

        Reject(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private static final class Block {
        byte[] data = new byte[0];
        int len;
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, Integer> owners = new HashMap<>();
    private final Map<String, Block> blocks = new HashMap<>();

    FileStore() {
        random.nextBytes(secret);
    }

    /** accessKey:encodedSign:encodedPutPolicy, as UpToken.parse reads it; endUser names the owner. */
    String upToken(int userId, long deadlineSec) {
        String policy = "{\"scope\":\"" + BUCKET + "\",\"deadline\":" + deadlineSec + ",\"endUser\":\"" + userId + "\"}";
        String encoded = b64(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + b64(hmac(encoded)) + ":" + encoded;
    }

    /** Checks an up-token (and the key against its scope) and returns the owner's user id. */
    int checkToken(String token, String key) throws Reject {
        String[] p = token == null ? new String[0] : token.trim().split(":");
        if (p.length != 3 || !p[1].equals(b64(hmac(p[2])))) {
            throw new Reject(401, "bad token");
        }
        String policy = new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8);
        if (Long.parseLong(field(policy, "deadline")) < System.currentTimeMillis() / 1000) {
            throw new Reject(401, "expired token");
        }
        String scope = field(policy, "scope");
        if (scope.contains(":") && !scope.equals(BUCKET + ":" + key)) {
            throw new Reject(403, "key doesn't match with scope");
        }
        return Integer.parseInt(field(policy, "endUser"));
    }

    synchronized void put(String key, byte[] data, int owner) {
        // An existing key is overwritten whatever the token's scope, unlike Qiniu, which refuses
        // to overwrite an existing key under a bucket-only scope (error 614).
        objects.put(key, data);
        owners.put(key, owner);
    }

    synchronized byte[] get(String key) {
        return objects.get(key);
    }

    synchronized boolean ownedBy(String key, int userId) {
        Integer owner = owners.get(key);
        return owner != null && owner == userId;
    }

    synchronized void remove(String key) {
        objects.remove(key);
        owners.remove(key);
    }

    /**
     * Finds the object a download URL names. The app downloads AppUtils.cleanUrl(url), which drops
     * a 16-char run from a long last "_" segment, so a key whose URL it shortened is found too.
     */
    synchronized byte[] find(String key, String fileBase) {
        byte[] data = objects.get(key);
        if (data != null) {
            return data;
        }
        for (Map.Entry<String, byte[]> e : objects.entrySet()) {
            if (cleanUrl(fileBase + e.getKey()).equals(fileBase + key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String cleanUrl(String url) {
        int idx = url.lastIndexOf('_');
        if (idx >= 0 && url.length() - idx - 1 >= 32) {
            String tail = url.substring(idx + 1);
            int keep = url.contains("DD.320") ? 19 : 16;
            url = url.substring(0, idx) + tail.substring(0, keep) + tail.substring(keep + 16);
        }
        idx = url.lastIndexOf('?');
        return idx < 0 ? url : url.substring(0, idx);
    }

    /**
     * One upload call of the SDK: POST / (multipart form: token, key, file[, crc32]),
     * /mkblk/{blockSize}, /bput/{ctx}/{offset} and /mkfile/{size}/key/{b64}/... with the header
     * "Authorization: UpToken ...". Returns the JSON reply; a refusal throws Reject.
     */
    String upload(String path, String contentType, String auth, byte[] body, String host) throws Reject {
        if (path.equals("/") || path.isEmpty()) {
            Map<String, byte[]> form = multipart(contentType, body);
            String key = form.containsKey("key") ? text(form.get("key")) : null;
            int owner = checkToken(text(form.get("token")), key);
            byte[] data = form.get("file");
            if (data == null) {
                throw new Reject(400, "file is empty");
            }
            if (form.containsKey("crc32") && Long.parseLong(text(form.get("crc32")).trim()) != crc32(data, 0, data.length)) {
                throw new Reject(406, "crc32 not match");
            }
            return stored(key, data, owner);
        }
        String token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null;
        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("mkblk") && seg.length == 2) {
            checkToken(token, null);
            Block b = new Block();
            // Any declared block size is accepted here, unlike Qiniu, which caps a block at 4 MB.
            b.data = new byte[Integer.parseInt(seg[1])];
            String ctx = newId();
            synchronized (this) {
                blocks.put(ctx, b);
            }
            return chunk(ctx, b, 0, body, host);
        }
        if (seg[0].equals("bput") && seg.length == 3) {
            checkToken(token, null);
            Block b;
            synchronized (this) {
                b = blocks.get(seg[1]);
            }
            int offset = Integer.parseInt(seg[2]);
            if (b == null || offset > b.len) {
                throw new Reject(701, "invalid context or offset");
            }
            return chunk(seg[1], b, offset, body, host);
        }
        if (seg[0].equals("mkfile") && seg.length >= 2) {
            String key = null;
            for (int i = 2; i + 1 < seg.length; i += 2) {
                if (seg[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
                }
            }
            int owner = checkToken(token, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (this) {
                for (String ctx : text(body).split(",")) {
                    Block b = blocks.get(ctx.trim());
                    if (b == null) {
                        throw new Reject(701, "invalid context");
                    }
                    out.write(b.data, 0, b.len);
                }
                if (out.size() != Long.parseLong(seg[1])) {
                    throw new Reject(400, "file size mismatch");
                }
                for (String ctx : text(body).split(",")) {
                    blocks.remove(ctx.trim());
                }
            }
            return stored(key, out.toByteArray(), owner);
        }
        throw new Reject(404, "no such api");
    }

    private String chunk(String ctx, Block b, int offset, byte[] body, String host) throws Reject {
        synchronized (this) {
            if (offset + body.length > b.data.length) {
                throw new Reject(400, "chunk exceeds block size");
            }
            System.arraycopy(body, 0, b.data, offset, body.length);
            b.len = offset + body.length;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ctx", ctx);
        r.put("checksum", b64(digest(body)));
        r.put("crc32", crc32(body, 0, body.length));
        r.put("offset", b.len);
        r.put("host", host);
        // Nothing enforces this expiry, unlike Qiniu, which rejects expired contexts: a context
        // stays in blocks until an mkfile that lists it succeeds, and one that is never listed
        // stays for the store's lifetime.
        r.put("expired_at", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        return AppServer.json(r);
    }

    private String stored(String key, byte[] data, int owner) {
        String hash = etag(data);
        if (key == null) {
            key = hash;
        }
        put(key, data, owner);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hash", hash);
        r.put("key", key);
        return AppServer.json(r);
    }

    /** Qiniu's etag: 0x16 + SHA-1 of a file up to 4 MB, else 0x96 + SHA-1 of the blocks' SHA-1s. */
    static String etag(byte[] data) {
        byte[] sha;
        byte prefix = 0x16;
        if (data.length <= BLOCK) {
            sha = digest(data);
        } else {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += BLOCK) {
                byte[] part = new byte[Math.min(BLOCK, data.length - off)];
                System.arraycopy(data, off, part, 0, part.length);
                all.write(digest(part), 0, 20);
            }
            sha = digest(all.toByteArray());
            prefix = (byte) 0x96;
        }
        byte[] out = new byte[21];
        out[0] = prefix;
        System.arraycopy(sha, 0, out, 1, 20);
        return b64(out);
    }

    /** Parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) throws Reject {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new Reject(400, "multipart body expected");
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (n.find()) {
                    byte[] value = new byte[Math.max(0, next - 2 - (headEnd + 4))];
                    System.arraycopy(body, headEnd + 4, value, 0, value.length);
                    parts.put(n.group(1), value);
                }
            }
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

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static long crc32(byte[] b, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, off, len);
        return crc.getValue();
    }

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }
}
