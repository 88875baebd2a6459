package com.welririo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for the management server (discovery service and gateway) that the client talks to. It is not the real
 * server: a small HTTPS server on 127.0.0.1 for tests and local runs, speaking the client's side of the protocol:
 * <ul>
 * <li>GET  /DiscoveryService/android.ashx: checks the "Credentials" header against the user name and password it was
 * given and answers with the enrolment headers (403 on wrong credentials).</li>
 * <li>POST /DiscoveryService/android.ashx: takes the multipart log upload of DefaultLogSender.</li>
 * <li>POST /&lt;instanceGuid&gt;/android.ashx: the gateway. Checks the request's signature (HMAC-SHA256 with the
 * registration key or the symmetric key it handed out, SHA1withRSA for RenewKey), answers Register with a
 * RegistrationResponse (symmetric key encrypted to the client's RSA key with OAEP), RenewKey with a RenewKeyResponse,
 * Query with the next queued server message (Acknowledge when the queue is empty) and every other message with
 * Acknowledge. A wrong or missing signature is answered with an authentication Error.</li>
 * <li>GET /files/&lt;name&gt;: serves a file put in with {@link #serveFile}.</li>
 * </ul>
 * {@link #start()} makes this process trust the server's self-signed certificate (HttpsURLConnection default) and
 * points the client at it through the system property "com.welririo.gateway" read by Utils.getGatewayUrl() and
 * Utils.getDiscoveryUrl().
 */
public class ManagementServerStandIn {

    /** The system property that Utils reads for the scheme and host of the server. */
    public static final String GATEWAY_PROPERTY = "com.welririo.gateway";

    /** One client request as the server received it. */
    public static class Request {
        public final String messageType;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;
        /** True when the signature matched the key the server handed out for this request. */
        public final boolean signatureValid;

        Request(String aMessageType, Map<String, String> aHeaders, String aBody, boolean aSignatureValid) {
            messageType = aMessageType;
            headers = aHeaders;
            body = aBody;
            signatureValid = aSignatureValid;
        }

        /** Text of the first element with the given name in the body, or null. */
        public String get(String aElement) {
            return elementText(body, aElement);
        }
    }

    private final String userName;
    private final String password;
    public final String enrollmentKey = UUID.randomUUID().toString();
    public final String instanceGuid = UUID.randomUUID().toString();
    public final byte[] registrationKey = randomBytes(32);
    public String companyName = "Stand-in Company";
    public Boolean deviceAdminNeeded = Boolean.TRUE;
    /** Set to a reason to deny registrations. */
    public volatile String denyReason;

    private final ConcurrentLinkedQueue<String[]> serverMessages = new ConcurrentLinkedQueue<>();
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final List<Request> allRequests = new ArrayList<>();
    private final List<byte[]> uploadedLogs = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String clientGuid;
    private volatile byte[] symmetricKey;
    private volatile PublicKey clientPublicKey;
    private HttpsServer server;

    public ManagementServerStandIn(String aUserName, String aPassword) {
        userName = aUserName;
        password = aPassword;
    }

    /** Starts on a free port of 127.0.0.1. */
    public ManagementServerStandIn start() throws Exception {
        return start(0);
    }

    public ManagementServerStandIn start(int aPort) throws Exception {
        SSLContext sslContext = createSslContext();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        System.setProperty(GATEWAY_PROPERTY, getBaseUrl());
        return this;
    }

    public void stop() {
        System.clearProperty(GATEWAY_PROPERTY);
        server.stop(0);
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues a server message (type = the Android-MessageType header, e.g. "PolicyDeployment") for the next Query. */
    public void enqueue(String aMessageType, String aXmlBody) {
        serverMessages.add(new String[]{aMessageType, aXmlBody});
    }

    /** Queues an Error message (ErrorType, ErrorCode as in Constants) for the next Query. */
    public void enqueueError(int aErrorType, int aErrorCode) {
        enqueue("Error", "<Message><ErrorCode>" + aErrorCode + "</ErrorCode><ErrorType>" + aErrorType
                + "</ErrorType><ErrorMessage>stand-in error</ErrorMessage></Message>");
    }

    /** Serves aContent at the returned URL. */
    public String serveFile(String aName, byte[] aContent) {
        files.put(aName, aContent);
        return getBaseUrl() + "/files/" + aName;
    }

    /** Waits up to aTimeoutMs for the next client request on the gateway; null on time-out. */
    public Request takeRequest(long aTimeoutMs) throws InterruptedException {
        return requests.poll(aTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(allRequests);
    }

    public synchronized List<byte[]> getUploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public byte[] getSymmetricKey() {
        return symmetricKey;
    }

    private void handle(HttpExchange aExchange) throws IOException {
        try {
            String path = aExchange.getRequestURI().getPath();
            byte[] body = readAll(aExchange.getRequestBody());
            if (path.equals("/DiscoveryService/android.ashx")) {
                if ("GET".equals(aExchange.getRequestMethod())) {
                    discover(aExchange);
                } else {
                    synchronized (this) {
                        uploadedLogs.add(multipartContent(body));
                    }
                    respond(aExchange, 200, new byte[0]);
                }
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                respond(aExchange, 200, files.get(path.substring(7)));
            } else if (path.equals("/" + instanceGuid + "/android.ashx")) {
                gateway(aExchange, body);
            } else {
                respond(aExchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(aExchange, 500, new byte[0]);
        }
    }

    private void discover(HttpExchange aExchange) throws IOException {
        String expected = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(aExchange.getRequestHeaders().getFirst("Credentials"))) {
            respond(aExchange, 403, new byte[0]);
            return;
        }
        aExchange.getResponseHeaders().add("EnrollmentKey", enrollmentKey);
        aExchange.getResponseHeaders().add("InstanceGuid", instanceGuid);
        aExchange.getResponseHeaders().add("RegistrationKey", Base64.getEncoder().encodeToString(registrationKey));
        if (deviceAdminNeeded != null) {
            aExchange.getResponseHeaders().add("Android-DeviceAdminNeeded", deviceAdminNeeded.toString());
        }
        if (companyName != null) {
            aExchange.getResponseHeaders().add("Android-CompanyName",
                    Base64.getEncoder().encodeToString(companyName.getBytes(StandardCharsets.UTF_8)));
        }
        respond(aExchange, 200, new byte[0]);
    }

    private void gateway(HttpExchange aExchange, byte[] aBody) throws Exception {
        String type = aExchange.getRequestHeaders().getFirst("Android-MessageType");
        Map<String, String> headers = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<String>> header : aExchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        boolean valid = checkSignature(type, headers, aBody);
        String text = new String(aBody, StandardCharsets.UTF_8);
        Request request = new Request(type, headers, text, valid);
        synchronized (this) {
            allRequests.add(request);
        }
        requests.add(request);

        String answerType;
        String answer;
        if (!valid) {
            answerType = "Error";
            answer = "<Message><ErrorCode>" + (headers.containsKey("android-authsignature") ? 4 : 1)
                    + "</ErrorCode><ErrorType>1</ErrorType><ErrorMessage>Authentication failed</ErrorMessage></Message>";
        } else if ("Register".equals(type)) {
            answerType = "RegistrationResponse";
            if (denyReason != null) {
                answer = "<Message><Status>2</Status><DenyReason>" + denyReason + "</DenyReason></Message>";
            } else {
                clientPublicKey = readPublicKey(request.get("PublicKey"));
                clientGuid = UUID.randomUUID().toString();
                answer = "<Message><Status>1</Status><ClientGUID>" + clientGuid + "</ClientGUID><SymmetricKey>"
                        + newEncryptedSymmetricKey() + "</SymmetricKey></Message>";
            }
        } else if ("RenewKey".equals(type)) {
            answerType = "RenewKeyResponse";
            clientPublicKey = readPublicKey(request.get("PublicKey"));
            answer = "<Message><SymmetricKey>" + newEncryptedSymmetricKey() + "</SymmetricKey></Message>";
        } else if ("Query".equals(type) && !serverMessages.isEmpty()) {
            String[] next = serverMessages.poll();
            answerType = next[0];
            answer = next[1];
        } else {
            answerType = "Acknowledge";
            answer = "<Message/>";
        }
        aExchange.getResponseHeaders().add("Android-MessageType", answerType);
        aExchange.getResponseHeaders().add("Android-RequestID", String.valueOf(headers.get("android-requestid")));
        respond(aExchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The header map keys are in lower case. */
    private boolean checkSignature(String aType, Map<String, String> aHeaders, byte[] aBody) throws Exception {
        String signature = aHeaders.get("android-authsignature");
        String authId = aHeaders.get("android-authid");
        if (signature == null || authId == null) {
            return false;
        }
        byte[] signatureBytes = Base64.getDecoder().decode(signature);
        if ("RenewKey".equals(aType)) {
            if (clientPublicKey == null || !authId.equals(clientGuid)) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(clientPublicKey);
            verifier.update(aBody);
            return verifier.verify(signatureBytes);
        }
        byte[] key;
        if (symmetricKey != null && authId.equals(clientGuid)) {
            key = symmetricKey;
        } else if (authId.equals(enrollmentKey) || authId.equals(instanceGuid)) {
            key = registrationKey;
        } else {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return MessageDigest.isEqual(mac.doFinal(aBody), signatureBytes);
    }

    private String newEncryptedSymmetricKey() throws Exception {
        symmetricKey = randomBytes(32);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, clientPublicKey, new OAEPParameterSpec("SHA-1", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(cipher.doFinal(symmetricKey));
    }

    private static PublicKey readPublicKey(String aPem) throws Exception {
        String base64 = aPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String elementText(String aXml, String aElement) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(aXml.getBytes(StandardCharsets.UTF_8)));
            NodeList nodes = document.getElementsByTagName(aElement);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a client message: " + aXml, e);
        }
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private static byte[] multipartContent(byte[] aBody) {
        String text = new String(aBody, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static SSLContext createSslContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=127.0.0.1, O=Management server stand-in");
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificateGenerator.setIssuerDN(name);
        certificateGenerator.setSubjectDN(name);
        certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
        certificateGenerator.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), new SecureRandom());

        char[] secret = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), secret, new X509Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, secret);
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());
        return context;
    }

    private static void respond(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
        aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
        try (OutputStream output = aExchange.getResponseBody()) {
            output.write(aBody);
        }
    }

    private static byte[] readAll(InputStream aInput) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int length;
        while ((length = aInput.read(chunk)) != -1) {
            buffer.write(chunk, 0, length);
        }
        return buffer.toByteArray();
    }

    private static byte[] randomBytes(int aLength) {
        byte[] result = new byte[aLength];
        new SecureRandom().nextBytes(result);
        return result;
    }

    /** For local runs: java ... ManagementServerStandIn USER PASSWORD PORT; prints what a client needs. */
    public static void main(String[] args) throws Exception {
        ManagementServerStandIn standIn = new ManagementServerStandIn(args[0], args[1]).start(Integer.parseInt(args[2]));
        System.out.println("Management server stand-in at " + standIn.getBaseUrl() + " (set -D" + GATEWAY_PROPERTY + "="
                + standIn.getBaseUrl() + "), instance " + standIn.instanceGuid);
    }
}
