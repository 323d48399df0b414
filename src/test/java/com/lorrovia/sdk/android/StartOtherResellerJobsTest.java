package com.lorrovia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrovia.core.models.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Start for a host of another reseller than the bundled inventory's, which needs a JVM with no server yet. */
@RunWith(RobolectricTestRunner.class)
public class StartOtherResellerJobsTest {

    @Test
    public void loadsTheInventoryOfTheTokensReseller() throws Exception {
        JsonObject data = SdkTestSupport.data();
        data.getAsJsonObject("reseller").addProperty("id", 4242);
        data.getAsJsonObject("reseller").addProperty("secret_key", "loopback-secret-4242");
        for (JsonElement country : data.getAsJsonArray("countries")) {
            country.getAsJsonObject().addProperty("name", "Reseller 4242 " + country.getAsJsonObject().get("iso_code").getAsString());
        }
        Path file = Files.createTempFile("data-4242", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        System.setProperty("stubserver.data", file.toString());

        AtomManager manager = SdkTestSupport.initialize(SdkTestSupport.config());
        assertEquals(4242, manager.getResellerId());
        List<String> names = List.of("Reseller 4242 US", "Reseller 4242 DE", "Reseller 4242 GB");
        assertTrue(SdkTestSupport.waitFor(() -> names.equals(SdkTestSupport.<Country>list(manager::getCountries)
                .stream().map(Country::getName).collect(Collectors.toList())), 25000));
    }
}
