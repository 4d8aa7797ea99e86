// Stands in for the bank's server (access API, payment API, bills) for runs and tests; it is not the bank's code.
package bankstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working bank server for the app: state is loaded from a seed file at each start, kept in
 * memory, and changed by the requests. Run it with {@code java -cp gson.jar BankStub.java PORT [seed]}
 * or, in tests, {@code BankStub.start(0, Paths.get("stubs/seed.json"))}.
 */
public final class BankStub {

    static final String ACCESS = "/v3/007/cb-vas/api/access/";
    static final String PAYMENT = "/v3/007/payment-api/";
    static final String PROVIDER = "ENEO";
    static final String GUICHET = "Business_Libelle_ModeRestitution_Guichet";
    static final String EXPEDIER = "Business_Libelle_ModeRestitution_Expedier";
    static final Set<String> ACCESS_GETS = Set.of("setAccount", "Balance", "statement", "GetAgencies",
            "virement", "envoiMAD", "demandeChequier", "oppositeCheque", "Logout");
    /** The calls that carry a password take it from a form body, never from the URL. */
    static final Set<String> ACCESS_FORMS = Set.of("signin", "updatePassword", "ChangePassword");
    static final Set<String> ACCESS_POSTS = Set.of("bill-search", "billPaymentRequest");
    static final Set<String> PAYMENT_POSTS = Set.of("transfer", "holder", "otpRequest");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final Gson GSON = new Gson();

    // ---- State, read from the seed by Gson (transient fields are the stub's own bookkeeping) ----

    static class Operation {
        String date, ref, label, sens;
        long amount;
    }

    static class Account {
        String accountNo, intitule, rib;
        long balance;
        boolean blocked;
        List<Operation> operations = new ArrayList<>();
        transient User owner;
        transient List<long[]> stoppedCheques = new ArrayList<>();
        transient List<String[]> chequeBookRequests = new ArrayList<>();
    }

    static class User {
        String login, password, firstName, lastName, telephone;
        boolean locked, otpBlocked;
        List<Account> accounts = new ArrayList<>();
        transient List<String> otpCodes = new ArrayList<>();
    }

    static class Wallet {
        String number, operator, name;
        long balance;
        boolean unavailable;
    }

    /** Serialized as is in bill-search answers: exactly the keys of the app's Bill model. */
    static class Bill {
        String customerId, billId, billType, ref4, billNumber, customerName, meterNumber, agence, billStatus,
                billGenerationDate, billDueDate;
        long billAmount, fees, tax;
    }

    static class Seed {
        List<User> users = new ArrayList<>();
        List<List<String>> agencies = new ArrayList<>();
        List<Wallet> wallets = new ArrayList<>();
        List<Bill> bills = new ArrayList<>();
    }

    static class Session {
        final String id;
        final User user;
        Account active;

        Session(String id, User user, Account active) {
            this.id = id;
            this.user = user;
            this.active = active;
        }
    }

    record MoneyOrder(String fromAccount, String phone, String name, String agency, long amount, String message,
                      String code) {
    }

    record Reply(int status, String contentType, String body, String cookie) {
    }

    private final Seed seed;
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<MoneyOrder> moneyOrders = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long sequence;
    private HttpServer server;
    private ExecutorService pool;

    private BankStub(Seed seed) {
        this.seed = seed;
        for (User u : seed.users) {
            usersByLogin.put(u.login, u);
            for (Account a : u.accounts) {
                a.owner = u;
                accounts.put(a.accountNo, a);
            }
        }
        for (Wallet w : seed.wallets) wallets.put(w.number, w);
    }

    // ---- Life cycle ----

    /** Loads the seed, binds 127.0.0.1 on the port (0 = any free port) and starts serving. */
    public static BankStub start(int port, Path seedFile) {
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            BankStub stub = new BankStub(GSON.fromJson(r, Seed.class));
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            stub.pool = Executors.newCachedThreadPool();
            stub.server.setExecutor(stub.pool);
            stub.server.createContext("/", stub::exchange);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BankStub stub = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/seed.json"));
        System.out.println("Bank stub on " + stub.url());
    }

    // ---- Read-only views for tests ----

    public synchronized long balance(String accountNo) {
        Account a = accounts.get(accountNo);
        if (a == null) throw new IllegalArgumentException("no account " + accountNo);
        return a.balance;
    }

    /** The user's current password, or null for an unknown login. */
    public synchronized String password(String login) {
        User u = usersByLogin.get(login);
        return u == null ? null : u.password;
    }

    public synchronized boolean signedIn(String login) {
        User u = usersByLogin.get(login);
        return u != null && sessionOf(u) != null;
    }

    /** "PAID" or "UNPAID", or null for an unknown bill number. */
    public synchronized String billStatus(String billNumber) {
        Bill b = bill(billNumber);
        return b == null ? null : b.billStatus;
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            try {
                reply = route(method, path, ex.getRequestURI().getRawQuery(), body,
                        ex.getRequestHeaders().get("Cookie"));
            } catch (RuntimeException e) {
                reply = new Reply(500, "text/plain; charset=utf-8", "INTERNAL_ERROR", null);
            }
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            if (reply.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + reply.cookie() + "; Path=/");
            ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private synchronized Reply route(String method, String path, String query, String body, List<String> cookies) {
        Session session = liveSession(cookies);
        if (path.startsWith(ACCESS)) {
            String name = path.substring(ACCESS.length());
            boolean post = method.equals("POST");
            if (method.equals("GET") && ACCESS_GETS.contains(name) || post && ACCESS_FORMS.contains(name)) {
                Map<String, String> q = form(post ? body : query);
                if (name.equals("signin")) return signin(q, session);
                if (session == null) return json(List.of("error", "failed"));
                return access(name, q, session);
            }
            if (post && ACCESS_POSTS.contains(name)) {
                Map<String, String> f = form(body);
                return name.equals("bill-search") ? billSearch(f) : billPayment(f);
            }
        } else if (path.startsWith(PAYMENT) && method.equals("POST")) {
            String name = path.substring(PAYMENT.length());
            if (PAYMENT_POSTS.contains(name)) {
                if (!name.equals("holder") && session == null) return json(401, obj("error", "unauthorized"));
                JsonObject in;
                try {
                    JsonElement e = JsonParser.parseString(body);
                    if (!e.isJsonObject()) return text(400, "INTERNAL_ERROR");
                    in = e.getAsJsonObject();
                } catch (RuntimeException e) {
                    return text(400, "INTERNAL_ERROR");
                }
                switch (name) {
                    case "transfer": return transfer(in, session);
                    case "holder": return holder(in);
                    default: return otpRequest(in);
                }
            }
        }
        return json(404, obj("error", "not_found"));
    }

    private Reply access(String name, Map<String, String> q, Session s) {
        switch (name) {
            case "setAccount": {
                Account a = accounts.get(q.get("accountNumber"));
                if (a == null || a.owner != s.user) return json(List.of("error"));
                s.active = a;
                return json(List.of("ok"));
            }
            case "Balance":
                return json(List.of("ok", String.valueOf(s.active.balance)));
            case "statement": {
                long n = positive(q.get("nblines"));
                if (n <= 0) return error("missing_arguments");
                List<Operation> ops = s.active.operations;
                List<List<String>> rows = new ArrayList<>();
                for (int i = ops.size() - 1; i >= 0 && rows.size() < n; i--) {
                    Operation o = ops.get(i);
                    rows.add(List.of(o.date, o.ref, o.label, o.sens, String.valueOf(o.amount)));
                }
                return json(rows);
            }
            case "GetAgencies":
                return json(seed.agencies);
            case "updatePassword":
            case "ChangePassword": {
                String oldPw = q.get("oldPassword"), newPw = q.get("newPassword");
                if (empty(oldPw) || empty(newPw)) return error("missing_arguments");
                if (!oldPw.equals(s.user.password)) return error("failed");
                s.user.password = newPw;
                return json(List.of("ok", "password_updated"));
            }
            case "virement":
                return virement(q, s);
            case "envoiMAD":
                return moneyOrder(q, s);
            case "demandeChequier": {
                long count = positive(q.get("checkNumber"));
                if (count <= 0) return error("missing_arguments");
                String canal = q.get("canal"), address = q.getOrDefault("adresseExp", "");
                if (!GUICHET.equals(canal) && !EXPEDIER.equals(canal)) return error("operation_failed");
                if (EXPEDIER.equals(canal) && address.isBlank()) return error("missing_arguments");
                s.active.chequeBookRequests.add(new String[]{String.valueOf(count), canal, address, today()});
                return json(List.of("ok", "demande_enregistree"));
            }
            case "oppositeCheque": {
                String from = q.get("numeroDeb"), to = q.get("numeroFin");
                if (empty(from) || empty(to)) return error("missing_arguments");
                if (!from.matches("\\d{1,15}") || !to.matches("\\d{1,15}")) return error("operation_failed");
                long deb = Long.parseLong(from), fin = Long.parseLong(to);
                if (deb > fin) return error("operation_failed");
                for (long[] r : s.active.stoppedCheques) {
                    if (deb <= r[1] && r[0] <= fin) return error("operation_failed");
                }
                s.active.stoppedCheques.add(new long[]{deb, fin});
                return json(List.of("ok", "opposition_enregistree"));
            }
            default: // Logout
                sessions.remove(s.id);
                return json(List.of("ok", "logout_success"));
        }
    }

    // ---- Access API ----

    private Reply signin(Map<String, String> q, Session cookieSession) {
        String login = q.get("login"), password = q.get("password");
        if (empty(login) || empty(password)) return json(List.of(List.of("error", "missing_parameter")));
        User u = usersByLogin.get(login);
        if (u == null || !u.password.equals(password)) return json(List.of(List.of("error", "login_failed")));
        if (u.locked || u.accounts.isEmpty()) return json(List.of(List.of("error", "failed")));
        Session live = sessionOf(u);
        if (live != null && live != cookieSession) return json(List.of(List.of("error", "user_already_connect")));
        if (cookieSession != null) sessions.remove(cookieSession.id); // this client's earlier session ends
        Session s = new Session(newSessionId(), u, u.accounts.get(0));
        sessions.put(s.id, s);
        List<List<String>> list = new ArrayList<>();
        for (Account a : u.accounts) list.add(List.of(a.accountNo, a.intitule, a.rib));
        Map<String, Object> out = obj("firstName", u.firstName, "lastName", u.lastName, "telephone", u.telephone,
                "accounts", list);
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(out), s.id);
    }

    private Reply virement(Map<String, String> q, Session s) {
        String to = q.get("toNumber"), amountText = q.get("montant"), motif = q.get("motif"), key = q.get("keyNumber");
        if (empty(to) || empty(amountText) || empty(motif) || empty(key)) return error("missing_arguments");
        long amount = positive(amountText);
        Account target = accounts.get(to);
        Account from = s.active;
        if (amount <= 0 || target == null || !key.equals(target.rib) || target == from || from.balance < amount) {
            return error("operation_failed");
        }
        from.balance -= amount;
        target.balance += amount;
        String ref = newRef("VIR");
        record(from, ref, "Virement " + motif, "D", amount);
        record(target, ref, "Virement " + motif, "C", amount);
        return json(List.of("ok", "virement_success"));
    }

    private Reply moneyOrder(Map<String, String> q, Session s) {
        String phone = q.get("phoneBen"), name = q.get("nomBen"), agency = q.get("agencyBenefId");
        String amountText = q.get("montantMad"), password = q.get("motDePasse");
        if (empty(phone) || empty(name) || empty(agency) || empty(amountText) || empty(password)) {
            return error("missing_arguments");
        }
        long amount = positive(amountText);
        boolean agencyKnown = seed.agencies.stream().anyMatch(a -> !a.isEmpty() && a.get(0).equals(agency));
        if (!agencyKnown || amount <= 0 || s.active.balance < amount) return error("operation_failed");
        s.active.balance -= amount;
        record(s.active, newRef("MAD"), "Mise a disposition " + name, "D", amount);
        String code = password; // motDePasse: the secret code the sender gives the beneficiary to withdraw with
        moneyOrders.add(new MoneyOrder(s.active.accountNo, phone, name, agency, amount,
                q.getOrDefault("messageBen", ""), code));
        return json(List.of("ok", code));
    }

    // ---- Bills (form POST on the access base, no session) ----

    private Reply billSearch(Map<String, String> f) {
        String account = f.get("account"), key = f.get("key"), provider = f.get("billProviderCode"),
                customer = f.get("billCustomerId");
        if (empty(account) || empty(key) || empty(provider) || empty(customer)) return billError("missing_parameter");
        if (owner(account, key) == null) return billError("login_failed");
        if (!PROVIDER.equals(provider)) return billError("prestataire_introuvable");
        List<Bill> unpaid = new ArrayList<>();
        for (Bill b : seed.bills) {
            if (b.customerId.equals(customer.trim()) && "UNPAID".equals(b.billStatus)) unpaid.add(b);
        }
        if (unpaid.isEmpty()) return billError("no_bill_found");
        return json(obj("statusCode", "ok", "data", obj("bills", unpaid)));
    }

    private Reply billPayment(Map<String, String> f) {
        for (String k : List.of("account", "key", "montant", "billNumber", "billProviderCode", "billCustomerId", "email")) {
            if (empty(f.get(k))) return billError("missing_parameter");
        }
        Account a = owner(f.get("account"), f.get("key"));
        if (a == null) return billError("login_failed");
        if (a.blocked) return billError("account_blocked");
        if (!PROVIDER.equals(f.get("billProviderCode"))) return billError("prestataire_introuvable");
        Bill b = bill(f.get("billNumber").trim());
        if (b == null || !b.customerId.equals(f.get("billCustomerId").trim())) return billError("no_bill_found");
        if ("PAID".equals(b.billStatus)) return billError("bill_already_paid");
        try {
            if (Double.parseDouble(f.get("montant").trim()) != b.billAmount) return billError("invalid_amount");
        } catch (NumberFormatException notANumber) {
            return billError("invalid_amount");
        }
        long total = b.billAmount + b.fees + b.tax;
        if (a.balance < total) return billError("insufficient_funds");
        b.billStatus = "PAID";
        a.balance -= total;
        record(a, newRef("FAC"), "Facture ENEO " + b.billNumber, "D", total);
        return json(obj("statusCode", "ok"));
    }

    // ---- Payment API (JSON POST) ----

    private Reply transfer(JsonObject in, Session s) {
        boolean fromBank = "cb".equals(str(in, "senderOperator"));
        boolean toBank = "cb".equals(str(in, "recipientOperator"));
        if (fromBank == toBank) return json(404, obj("error", "not_found"));
        String bankNumber = str(in, fromBank ? "sender" : "recipient");
        String walletNumber = str(in, fromBank ? "recipient" : "sender");
        String operator = str(in, fromBank ? "recipientOperator" : "senderOperator");
        Account account = null;
        for (Account a : s.user.accounts) {
            if ((a.accountNo + a.rib).equals(bankNumber)) account = a;
        }
        Wallet wallet = walletNumber == null ? null : wallets.get(walletNumber);
        if (account == null || wallet == null || !wallet.operator.equals(operator)) {
            return json(404, obj("error", "not_found"));
        }
        if (wallet.unavailable) return json(503, obj("displayMessage", "Service momentanement indisponible"));
        long amount = positive(str(in, "amount"));
        if (amount <= 0) return text(400, "INTERNAL_ERROR");
        if ((fromBank ? account.balance : wallet.balance) < amount) return text(500, "INTERNAL_ERROR");
        account.balance += fromBank ? -amount : amount;
        wallet.balance += fromBank ? amount : -amount;
        String reference = str(in, "reference");
        String id = newRef("MOMO");
        record(account, id, "Mobile money " + (reference == null ? "" : reference), fromBank ? "D" : "C", amount);
        return json(obj("status", "SUCCESSFUL", "transactionId", id));
    }

    private Reply holder(JsonObject in) {
        String number = str(in, "accountNumber");
        Wallet w = number == null ? null : wallets.get(number);
        if (w == null) return json(404, obj("error", "not_found"));
        if (w.unavailable) return json(503, obj("displayMessage", "Service momentanement indisponible"));
        if (!w.operator.equals(str(in, "operator"))) return json(561, obj("error", "wrong_operator"));
        return json(obj("accountName", w.name));
    }

    private Reply otpRequest(JsonObject in) {
        if (!"007".equals(str(in, "emfCode"))) return json(404, obj("error", "not_found"));
        String login = str(in, "login");
        User user = null;
        for (User u : seed.users) {
            if (u.login.equals(login) || u.telephone.equals(login)) user = u;
        }
        if (user == null) return json(404, obj("error", "not_found"));
        if (user.otpBlocked) return json(403, obj("error", "otp_blocked"));
        if (user.otpCodes.size() >= 3) return json(470, obj("error", "too_many_codes"));
        user.otpCodes.add(sixDigits());
        return json(obj("status", "OTP_SENT"));
    }

    // ---- Helpers ----

    private Session liveSession(List<String> cookieHeaders) {
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private Session sessionOf(User u) {
        for (Session s : sessions.values()) {
            if (s.user == u) return s;
        }
        return null;
    }

    /** The account, if it exists and the key is its owner's password. */
    private Account owner(String accountNo, String key) {
        Account a = accounts.get(accountNo.trim());
        return a != null && a.owner.password.equals(key) ? a : null;
    }

    private Bill bill(String number) {
        for (Bill b : seed.bills) {
            if (b.billNumber.equals(number)) return b;
        }
        return null;
    }

    private void record(Account a, String ref, String label, String sens, long amount) {
        Operation o = new Operation();
        o.date = today();
        o.ref = ref;
        o.label = label;
        o.sens = sens;
        o.amount = amount;
        a.operations.add(o);
    }

    private String newSessionId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private String newRef(String prefix) {
        return prefix + String.format("%08d", ++sequence);
    }

    private String sixDigits() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static String today() {
        return LocalDate.now().format(DAY);
    }

    /** A positive whole number, or -1. */
    private static long positive(String s) {
        if (s == null || !s.trim().matches("\\d{1,15}")) return -1;
        long n = Long.parseLong(s.trim());
        return n > 0 ? n : -1;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** Decodes "a=1&b=x+y" (URL-encoded, '+' for spaces); the first value of a name wins. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                m.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException badEscape) {
                // a malformed %-escape: the parameter is ignored
            }
        }
        return m;
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body), null);
    }

    private static Reply error(String code) {
        return json(List.of("error", code));
    }

    private static Reply billError(String message) {
        return json(obj("statusCode", "error", "message", message));
    }

    /** A JSON object with its keys in the given order: obj("k1", v1, "k2", v2, ...). */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body, null);
    }
}
