// A stand-in for an IOTA node: a small in-memory node that answers the HTTP API calls the jota
// client sends for this library. It is not a real node: it has no neighbours, no ledger and
// no milestones. jota's Transaction reads the trytes and computes the hashes, and jota's PearlDiver
// does the proof of work.
package threads.iota;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.iota.jota.model.Transaction;
import org.iota.jota.pow.pearldiver.PearlDiverLocalPoW;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IotaNode {

    private static final String NINES_HASH = "9".repeat(81);
    private static final String NINES_TRANSACTION = "9".repeat(2673);
    private static final long MAX_TIMESTAMP = 7625597484986L; // (3^27 - 1) / 2

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<String> features;
    private final Map<String, String> trytesByHash = new LinkedHashMap<>();
    private final Map<String, Set<String>> hashesByAddress = new HashMap<>();

    /**
     * Starts the node on 127.0.0.1 and the given port (0 takes a free one), listing the given
     * features in getNodeInfo.
     */
    public IotaNode(int port, String... features) throws IOException {
        this.features = Arrays.asList(features);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String[] features = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[]{"RemotePOW"};
        new IotaNode(port, features);
        System.out.println("IOTA node stand-in on 127.0.0.1:" + port + ", features "
                + Arrays.toString(features));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject response;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)) {
            JsonObject request = gson.fromJson(reader, JsonObject.class);
            synchronized (this) {
                response = answer(request.get("command").getAsString(), request);
            }
        } catch (RuntimeException e) {
            status = 400;
            response = new JsonObject();
            response.addProperty("error", String.valueOf(e.getMessage()));
        }
        byte[] body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String command, JsonObject request) {
        JsonObject response = new JsonObject();
        switch (command) {
            // This stub answers only appName, appVersion and features, while a real IOTA node also
            // reports milestones, neighbours and other state.
            case "getNodeInfo":
                response.addProperty("appName", "IOTA node stand-in");
                response.addProperty("appVersion", "1.0.0");
                response.add("features", gson.toJsonTree(features));
                return response;
            case "getTransactionsToApprove":
                // Tips are picked uniformly at random from every stored transaction, or the all-9
                // hash when none is stored. A real node chooses them by its tip-selection walk.
                List<String> tips = new ArrayList<>(trytesByHash.keySet());
                response.addProperty("trunkTransaction", randomTip(tips));
                response.addProperty("branchTransaction", randomTip(tips));
                return response;
            case "attachToTangle":
                if (!features.contains("RemotePOW")) {
                    throw new IllegalArgumentException("attachToTangle is not available on this node");
                }
                response.add("trytes", gson.toJsonTree(attach(request)));
                return response;
            case "storeTransactions":
                // Any trytes that jota can parse are stored, without the validity checks a real
                // node makes before storing.
                for (String trytes : strings(request, "trytes")) {
                    Transaction transaction = new Transaction(trytes);
                    trytesByHash.put(transaction.getHash(), trytes);
                    hashesByAddress.computeIfAbsent(transaction.getAddress(),
                            address -> new LinkedHashSet<>()).add(transaction.getHash());
                }
                return response;
            case "broadcastTransactions":
                // Does nothing here because there are no neighbours; a real node sends the trytes
                // on to its neighbours.
                return response;
            case "findTransactions":
                Set<String> hashes = new LinkedHashSet<>();
                // Searches by addresses only, and a request without an addresses array fails with
                // status 400. A real node also searches by bundles, tags and approvees.
                for (String address : strings(request, "addresses")) {
                    hashes.addAll(hashesByAddress.getOrDefault(address, Set.of()));
                }
                response.add("hashes", gson.toJsonTree(hashes));
                return response;
            case "getTrytes":
                List<String> trytes = new ArrayList<>();
                for (String hash : strings(request, "hashes")) {
                    trytes.add(trytesByHash.getOrDefault(hash, NINES_TRANSACTION));
                }
                response.add("trytes", gson.toJsonTree(trytes));
                return response;
            default:
                throw new IllegalArgumentException("Command [" + command + "] is unknown");
        }
    }

    private static String randomTip(List<String> hashes) {
        return hashes.isEmpty() ? NINES_HASH : hashes.get((int) (Math.random() * hashes.size()));
    }

    // Chains the transactions as a node does: the first one given approves trunk and branch, each
    // next one approves the one before it and the trunk. The answer lists them the other way round.
    private List<String> attach(JsonObject request) {
        String trunk = request.get("trunkTransaction").getAsString();
        String branch = request.get("branchTransaction").getAsString();
        int minWeightMagnitude = request.get("minWeightMagnitude").getAsInt();
        PearlDiverLocalPoW pow = new PearlDiverLocalPoW();
        List<String> attached = new ArrayList<>();
        String previous = null;
        for (String trytes : strings(request, "trytes")) {
            Transaction transaction = new Transaction(trytes);
            transaction.setTrunkTransaction(previous == null ? trunk : previous);
            transaction.setBranchTransaction(previous == null ? branch : trunk);
            transaction.setAttachmentTimestamp(System.currentTimeMillis());
            transaction.setAttachmentTimestampLowerBound(0);
            transaction.setAttachmentTimestampUpperBound(MAX_TIMESTAMP);
            String result = pow.performPoW(transaction.toTrytes(), minWeightMagnitude);
            previous = new Transaction(result).getHash();
            attached.add(0, result);
        }
        return attached;
    }

    private List<String> strings(JsonObject request, String name) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray(name)) {
            values.add(element.getAsString());
        }
        return values;
    }
}
