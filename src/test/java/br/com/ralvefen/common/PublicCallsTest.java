/*
 * Drives the app's web service singletons against the test service held in `service` and checks
 * the models each call parses. Each test makes a `Result` and passes it one of the three callback
 * adapters (`resource`, `list` or `empty`). It then calls `get()`, which blocks until the
 * asynchronous callback has stored its answer. Calls that act for a user run after the inherited
 * `signIn`. The read-flag test first patches the JDK's list of HTTP methods so that PATCH requests
 * can be sent.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.models.Product;
import br.com.ralvefen.appricot.models.ProductCategory;
import br.com.ralvefen.appricot.webservices.ProductWebService;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.webservices.LoyaltyCardWebService;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.Brand;
import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.BrandWebService;
import br.com.ralvefen.common.webservices.EventLogWebService;
import br.com.ralvefen.common.webservices.NotificationWebService;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;

/** Public service calls that no screen makes, and the password sign-in. */
public class PublicCallsTest extends ServiceTestCase {

    /**
     * Account used by the password grants; its password in the test service is the one passed to
     * every `signIn` below.
     */
    private static final String ANA = "ana.souza@example.com";

    @Test
    public void passwordSignInGivesATokenAndRefusesAWrongPassword() {
        AuthWebService auth = AuthWebService.getInstance();
        Result<TokenAPI> token = new Result<>();
        // The right password yields a `TokenAPI` with an access token. A wrong one still completes
        // the callback, so `get()` returns null instead of waiting, and the error is a
        // `VolleyError` carrying the HTTP response.
        auth.signIn(ANA, "segredo123", token.resource());
        assertNotNull(token.get().getAccessToken());
        Result<TokenAPI> refused = new Result<>();
        auth.signIn(ANA, "errada", refused.resource());
        assertNull(refused.get());
        assertEquals(400, ((VolleyError) refused.error).networkResponse.statusCode);

        // The password grant sends four form fields and the Facebook grant three, each with its
        // own `client_id`; `Map.of` equality ignores field order.
        assertEquals(Map.of("client_id", "appricot-password", "grant_type", "password", "username", ANA, "password", "segredo123"),
                auth.buildParamsForPasswordGrant(ANA, "segredo123"));
        assertEquals(Map.of("client_id", "appricot-facebook", "grant_type", "facebook", "access_token", "fb-token-ana-souza"),
                auth.buildParamsForFacebookGrant("fb-token-ana-souza"));
    }

    @Test
    public void appUserCallsRegisterTheDeviceAndCreateAUserWhoCanSignIn() {
        // Typed as `Exception` because an empty callback stores its error as the value, so null
        // here means the call succeeded.
        Result<Exception> device = new Result<>();
        AppUserWebService.getInstance().addDeviceToken("apa91-aparelho", device.empty());
        assertNull(device.get());
        // The service records each registration; the first record holds the token text and the
        // fixed device type "gcm".
        assertEquals("apa91-aparelho", service.getDeviceTokens().get(0).get("token").getAsString());
        assertEquals("gcm", service.getDeviceTokens().get(0).get("device_type").getAsString());

        // `getFullName` joins first and last name with a space, giving "Carla Dias" for this JSON.
        AppUser carla = Model.fromJSON("{\"email\":\"carla.dias@example.com\",\"password\":\"pao2025\",\"first_name\":\"Carla\",\"last_name\":\"Dias\"}", AppUser.class);
        Result<AppUser> created = new Result<>();
        AppUserWebService.getInstance().createUser(carla, created.resource());
        assertEquals("Carla Dias", created.get().getFullName());
        // Signing in with the new e-mail and password proves the created account kept its
        // password.
        signIn("carla.dias@example.com", "pao2025");
    }

    @Test
    public void readFlagsAndEventLogReachTheService() throws Exception {
        // Must run before `markAsRead`, whose PATCH request `HttpURLConnection` would otherwise
        // refuse.
        allowPatch();
        Notification second = new Notification();
        second.setId(2);
        Result<Exception> read = new Result<>();
        NotificationWebService.getInstance().markAsRead(second, true, read.empty());
        assertNull(read.get());
        // Of the three messages only id 2 changes. The `EventLogWebService` call then sets it back
        // to unread, so both services change the same flag.
        assertEquals(List.of(false, true, false), readFlags());
        Result<Exception> unread = new Result<>();
        EventLogWebService.getInstance().markAsRead(second, false, unread.empty());
        assertNull(unread.get());
        assertEquals(List.of(false, false, false), readFlags());

        signIn(ANA, "segredo123");
        Result<List<Notification>> log = new Result<>();
        // The event log, fetched once a user is signed in, lists notifications 1 to 3 in that
        // order.
        NotificationWebService.getInstance().getEventLog(log.list());
        assertEquals(List.of(1, 2, 3), map(log.get(), Notification::getId));
    }

    @Test
    public void loyaltyCardCallsAnswerWithTheUsersBalances() {
        signIn(ANA, "segredo123");
        Result<List<LoyaltyCard>> mine = new Result<>();
        LoyaltyCardWebService.getInstance().getMyCardsList(mine.list());
        // One balance per card, in the order the service returns the cards.
        assertEquals(List.of(60.0, 10.0), map(mine.get(), LoyaltyCard::getBalance));

        // A store with only its id set is enough; `getLoyaltyCards` answers with the cards valid
        // at store 3.
        Store moema = new Store();
        moema.setId(3);
        Result<List<LoyaltyCard>> atStore = new Result<>();
        LoyaltyCardWebService.getInstance().getLoyaltyCards(moema, atStore.list());
        assertEquals(List.of("Cartão Padaria"), map(atStore.get(), LoyaltyCard::getTitle));

        Result<LoyaltyCard> card = new Result<>();
        // `mine.value` is read directly because `mine.get()` has already waited. The first card's
        // resource URI fetches it in full, including the stores where it is valid.
        LoyaltyCardWebService.getInstance().getLoyaltyCard(mine.value.get(0).getResourceUri(), card.resource());
        assertEquals("Cartão Fidelidade Café", card.get().getTitle());
        assertEquals(List.of(1, 2, 4), map(card.value.getValidStores(), Store::getId));
    }

    @Test
    public void catalogueBrandAndStoreCallsAnswerFromTheData() {
        Result<ProductCategory> category = new Result<>();
        // Category 1 arrives with its subcategories, and product 102 with a breadcrumb running
        // from category to subcategory.
        ProductWebService.getInstance().getCategory(1, category.resource());
        assertEquals(List.of("Espressos", "Coados"), map(category.get().getSubcategories(), ProductCategory::getName));
        Result<Product> product = new Result<>();
        ProductWebService.getInstance().getProduct(102, product.resource());
        assertEquals("Cappuccino", product.get().getTitle());
        assertEquals(List.of("Cafés", "Espressos"), product.value.getBreadcrumb());

        // As with the store above, a brand with only its id set can be asked for its information.
        Brand brand = new Brand();
        brand.setId(1);
        Result<Brand> info = new Result<>();
        BrandWebService.getInstance().getInformations(brand, info.resource());
        assertEquals(1, info.get().getId());

        Result<Store> store = new Result<>();
        StoreWebService.getInstance().getStoreById(4, store.resource());
        assertEquals("Casa Aroma Entregas", store.get().getTitle());
        Result<List<Store>> stores = new Result<>();
        StoreWebService.getInstance().getStoreList(stores.list());
        // The store list returns all four stores, ordered by id.
        assertEquals(List.of(1, 2, 3, 4), map(stores.get(), Store::getId));
    }

    /** The JDK's HttpURLConnection (under Volley's HurlStack here) refuses PATCH, which Android's accepts. */
    static void allowPatch() throws Exception {
        // Reads the private static `methods` array that `setRequestMethod` checks against.
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        // `Arrays.asList` writes through to the array, so `replaceAll` changes it in place. The
        // change lasts for the rest of the JVM, and TRACE is refused from then on.
        Collections.replaceAll(Arrays.asList(methods), "TRACE", "PATCH");
    }

    /**
     * Fetches all messages and keeps only each one's read flag, in service order.
     */
    private List<Boolean> readFlags() {
        Result<List<Notification>> messages = new Result<>();
        NotificationWebService.getInstance().getMessages(messages.list());
        return map(messages.get(), Notification::isRead);
    }

    /**
     * Applies `f` to each element and collects the results into a new list in the same order.
     */
    private static <T, R> List<R> map(List<T> list, Function<T, R> f) {
        return list.stream().map(f).collect(Collectors.toList());
    }

    /** What a service callback handed back (an empty callback's error as value); get() waits for it. */
    private static class Result<T> {
        /**
         * Volatile because the callback may run on another thread than the waiting test. `value`
         * and `error` are written before `mDone`, so a reader that sees `mDone` true also sees
         * them.
         */
        private volatile boolean mDone;
        T value;
        Exception error;

        /**
         * Returns only after some callback has called `set`; later calls return the same value
         * without waiting again.
         */
        T get() { waitUntil(() -> mDone); return value; }

        /**
         * One `set` serves all three adapters, hence the unchecked cast. A wrong type would only
         * fail where `value` is used.
         */
        @SuppressWarnings("unchecked")
        private void set(Object value, Exception error) { this.value = (T) value; this.error = error; mDone = true; }

        <R> WebServiceResourceCallback<R> resource() {
            // Each call makes a new callback bound to this `Result`; if it completes twice, the
            // second answer overwrites the first.
            return new WebServiceResourceCallback<R>() { @Override public void onComplete(R o, Exception e) { set(o, e); } };
        }

        <R> WebServiceArrayCallback<R> list() {
            return new WebServiceArrayCallback<R>() { @Override public void onComplete(List<R> o, Exception e) { set(o, e); } };
        }

        WebServiceEmptyCallback empty() {
            // Passing `e` as both value and error is why empty-callback results are declared as
            // `Result<Exception>`.
            return new WebServiceEmptyCallback() { @Override public void onComplete(Exception e) { set(e, e); } };
        }
    }
}
